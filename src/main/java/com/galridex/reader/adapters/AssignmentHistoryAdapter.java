/*
 * Lists the history entries of an assignment, each with a message, a date, a coloured status tag,
 * an optional attached file and an optional notes button. Tapping the file hands its path and name
 * to the OnItemClickListener given by the caller. Tapping view notes opens a dialog showing the
 * notes, which only its OK button closes. Each bind sets the status tag's background and
 * visibility, the notes button's visibility and listener, and the file row's text and listener, so
 * recycled rows keep none of these from an earlier entry.
 */
package com.galridex.reader.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.AssignmentHistoryEntity;

import java.util.ArrayList;

public class AssignmentHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<AssignmentHistoryEntity> itemList;
    private Context mContext;
    /**
     * Receives file taps with the file's path and name; what is done with the file is left to the
     * caller.
     */
    private OnItemClickListener mListener;
    private ApplicationLevel mApp;


    public interface OnItemClickListener {
        void onItemClick(String url, String fileName);
    }

    public AssignmentHistoryAdapter (Context con, ArrayList<AssignmentHistoryEntity> assignmentHistoryList, OnItemClickListener listener) {
        itemList = assignmentHistoryList;
        mContext = con;
        mListener = listener;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.assignment_history_item, parent, false);
        return new AssignmentHistoryViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ((AssignmentHistoryViewHolder)holder).bind(position);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    private class AssignmentHistoryViewHolder extends RecyclerView.ViewHolder {
        private TextView mMessageTextView;
        private TextView mDateTextView;
        private TextView mStatusTextView;
        private TextView mFileNameTextView;
        private Button mViewNotes;

        public AssignmentHistoryViewHolder(View itemView) {
            super(itemView);
            mMessageTextView = (TextView)itemView.findViewById(R.id.message_text_view);
            mDateTextView = (TextView)itemView.findViewById(R.id.date_text_view);
            mStatusTextView = (TextView) itemView.findViewById(R.id.status_tag_text);
            mFileNameTextView = (TextView)itemView.findViewById(R.id.file_text_view);
            mViewNotes = itemView.findViewById(R.id.view_notes_button);
        }

        public void bind(int position) {
            final AssignmentHistoryEntity entity = itemList.get(position);
            mMessageTextView.setText(entity.getMessage());
            mDateTextView.setText(entity.getDate());
            final String status = entity.getStatus();
            mStatusTextView.setText(entity.getStatus());
            mViewNotes.setText(mApp.getSpString(R.string.view_notes, "view_notes"));
            // The notes button is hidden when the notes are empty. getNotes must return a non-null
            // string, since isEmpty is called on it.
            if (entity.getNotes().isEmpty()) {
                mViewNotes.setVisibility(View.GONE);
            } else {
                mViewNotes.setVisibility(View.VISIBLE);
            }
            // Status is matched ignoring case against three values, each giving its own background
            // with the tag shown. Any other status hides the tag entirely.
            if (status.equalsIgnoreCase("rejected")) {
                mStatusTextView.setBackground(mContext.getResources().getDrawable(R.drawable.bg_rounded_end_red));
                mStatusTextView.setVisibility(View.VISIBLE);
            } else if (status.equalsIgnoreCase("reviewed")) {
                mStatusTextView.setBackground(mContext.getResources().getDrawable(R.drawable.bg_rounded_end_light_green));
                mStatusTextView.setVisibility(View.VISIBLE);
            } else if (status.equalsIgnoreCase("under review")) {
                mStatusTextView.setBackground(mContext.getResources().getDrawable(R.drawable.bg_rounded_end_yellow));
                mStatusTextView.setVisibility(View.VISIBLE);
            } else {
                mStatusTextView.setBackground(mContext.getResources().getDrawable(R.drawable.bg_rounded_end_yellow));
                mStatusTextView.setVisibility(View.GONE);
            }

            // When the file name is empty, the text and click listener are cleared so a recycled
            // row does not keep the previous file's link.
            if (!entity.getFileName().isEmpty()) {
                // Shows the name and size as stored, for example a name "report.pdf" with size "2
                // MB" displays "report.pdf (2 MB)".
                mFileNameTextView.setText(entity.getFileName()+" ("+entity.getFileSize()+")");
                mFileNameTextView.setOnClickListener(view->mListener.onItemClick(entity.getFilePath(), entity.getFileName()));
            } else {
                mFileNameTextView.setText("");
                mFileNameTextView.setOnClickListener(null);
            }
            // setCancelable(false) keeps back presses and outside taps from closing the dialog, so
            // only the OK button, through dismiss, closes it.
            mViewNotes.setOnClickListener(view->
                new AlertDialog.Builder(mContext)
                        .setMessage(entity.getNotes())
                        .setCancelable(false)
                        .setPositiveButton(ApplicationLevel.getInstance().getSpString(R.string.ok, "ok"), ((dialog, which) -> dialog.dismiss())).show());
        }
    }
}
