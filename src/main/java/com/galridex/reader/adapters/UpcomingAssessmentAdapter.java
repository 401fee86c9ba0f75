/*
 * Lists upcoming assessments with title, subject, total time and a button whose text is the start
 * time. Tapping the row hands the entity to the OnItemClickListener, while tapping the button
 * starts a LoadAssessmentTask for that assessment directly. updateEntries swaps the list.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.utility.LoadAssessmentTask;

import java.util.ArrayList;

public class UpcomingAssessmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<AssessmentEntity> mAssessmentList;
    /**
     * Used for the taketest string comparison and passed to LoadAssessmentTask.
     */
    private Context context;
    private final OnItemClickListener mListener;

    /**
     * Receives the full entity when the row, not its button, is tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(AssessmentEntity entity);
    }

    public UpcomingAssessmentAdapter(Context context, ArrayList<AssessmentEntity> assessmentList, OnItemClickListener listener){
        this.mAssessmentList = assessmentList;
        this.context = context;
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.upcoming_assessment_list_item, parent, false);
        return new SpViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ((SpViewHolder)holder).bind(mAssessmentList.get(position), position, mListener);
    }

    @Override
    public int getItemCount() {
        return mAssessmentList.size();
    }

    private class SpViewHolder extends RecyclerView.ViewHolder {

        TextView titleTextView;
        TextView subTitleTextView;
        TextView totalTimeTextView;
        Button takeTestButton;
        public SpViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView)itemView.findViewById(R.id.title);
            subTitleTextView = (TextView)itemView.findViewById(R.id.sub_title);
            totalTimeTextView = (TextView)itemView.findViewById(R.id.total_time);
            takeTestButton = (Button)itemView.findViewById(R.id.take_test_button);
        }

        public void bind(final AssessmentEntity entity, int pos, final OnItemClickListener listener){

            titleTextView.setText(entity.getTitle());
            subTitleTextView.setText(entity.getSubject());
            totalTimeTextView.setText(entity.getTotalTime());
            // The button shows whatever getStartTime returns; when that text equals the taketest
            // string, ignoring case, the label is aligned to the end and centred vertically.
            takeTestButton.setText(entity.getStartTime());
            if(takeTestButton.getText().toString().equalsIgnoreCase(context.getString(R.string.taketest))) {
                takeTestButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            }
            // Listeners are set again on each bind so a recycled row acts on the entity it now
            // shows.
            itemView.setOnClickListener((View v) -> {
                listener.onItemClick(entity);
            });
            // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside other
            // AsyncTasks instead of queuing behind them on the default serial executor.
            takeTestButton.setOnClickListener((View v) -> {
                (new LoadAssessmentTask(context,entity.getTitle(),entity.getAssessmentId(),false,""))
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            });
        }
    }

    /**
     * Replaces the list reference and redraws all rows.
     */
    public void updateEntries(ArrayList<AssessmentEntity> assessmentList){
        this.mAssessmentList = assessmentList;
        notifyDataSetChanged();
    }
}
