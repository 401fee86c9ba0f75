/*
 * Shows the user's bookmarks as rows with note text and creation date. A row tap goes to the
 * listener, and the row's delete button runs a background request. RemoveBookMark posts to the
 * activity delete endpoint while a progress dialog blocks input. On a 200 reply it removes the
 * row, tells the listener the id and checks for emptiness, then redraws.
 */
package com.galridex.reader.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AnnotationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<BookmarkEntity> mDataList;
    /**
     * Created lazily in onPreExecute and nulled after dismissal, so each delete builds a fresh
     * dialog.
     */
    public ProgressDialog progressDialog;

    /**
     * Holds the most recent delete task. Starting a new delete cancels the previous one.
     */
    private RemoveBookMark mRemoveBookMark;
    boolean isReflowReader = false;
    private final OnItemClickListener mListener;

    /**
     * checkEmptyDataList runs after a row is removed. onBookmarkDeleted then gets the removed id.
     */
    public interface OnItemClickListener {
        void onItemClick(BookmarkEntity item);
        void checkEmptyDataList();
        void onBookmarkDeleted(String bookmarkId);
    }
    public AnnotationAdapter(Context context, ArrayList<BookmarkEntity> dataList, OnItemClickListener listener) {
        mDataList = dataList;
        mContext = context;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.annotation_item_view, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        final BookmarkEntity item = mDataList.get(pos);

        itemHolder.mAnnotationText.setText(item.getNotes());

        itemHolder.mDateTextView.setText(item.getCreatedDate());

        itemHolder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time. The notifyDataSetChanged call after
                // each removal rebinds every row, so these captured positions are refreshed.
                removeBookMark(item.getId(),pos);
            }
        });

        itemHolder.bind(item, mListener);
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * A null or empty list is ignored and the current rows stay on screen.
     */
    public void updateEntries(ArrayList<BookmarkEntity> dataList) {
        if(dataList != null && dataList.size() > 0) {
            mDataList = dataList;
            notifyDataSetChanged();
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView mItemIconImageView;//bookmark icon
        private TextView mAnnotationText; //bookmark text set by user
        private TextView mDateTextView;
        private Button mDeleteButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mItemIconImageView = itemView.findViewById(R.id.annotation_icon);
            mAnnotationText = itemView.findViewById(R.id.annotation_text);
            mDateTextView = itemView.findViewById(R.id.annotation_date);
            mDeleteButton = itemView.findViewById(R.id.annotation_delete_btn);
        }

        /**
         * Only the row click is wired here. onBindViewHolder sets up the delete button.
         */
        public void bind(final BookmarkEntity item, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item);
                }
            });
        }
    }

    private void removeBookMark(String bookMarkId,int position){
        if(mRemoveBookMark != null){
            // cancel(true) interrupts the earlier task. AsyncTask then calls onCancelled instead
            // of onPostExecute, so that task's row is not removed.
            mRemoveBookMark.cancel(true);
        }
        mRemoveBookMark = new RemoveBookMark(position);
        mRemoveBookMark.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bookMarkId);
    }


    private class RemoveBookMark extends AsyncTask<String, Void, String>{
        String bookMarkId;
        int position;

        public RemoveBookMark(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // if progress dialog is null then we will initiate it
            if(progressDialog==null){
                progressDialog = new ProgressDialog(mContext);
                // Not cancelable by back or by an outside touch, which keeps the user from acting
                // until the request finishes.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mContext.getString(R.string.removing_bookmark_msg));

            }

            // if our progress dialog is not showing then only we will show it
            if(!progressDialog.isShowing()){
                progressDialog.show();
            } }

        @Override
        protected String doInBackground(String... params) {
            // Starts with NULL_STATUS_CODE, so a request that throws falls through to "false".
            ServiceResponse serviceresponse = new ServiceResponse("",Utility.NULL_STATUS_CODE);
            Map<String,String> inputDataMap= new HashMap<>();

            // Stored for the onBookmarkDeleted callback in onPostExecute.
            this.bookMarkId = params[0];

            try {

                String url = "activities/"+params[0]+"/delete";
                serviceresponse = ApiClient.doPostRequest(url,inputDataMap);

            } catch (IllegalStateException | IOException e2) {

                e2.printStackTrace();

            }

            // Only HTTP 200 counts as success, and the outcome is passed to onPostExecute as a
            // string flag.
            if (serviceresponse.getStatusCode() == 200) {

                return "true";
            } else {
                return "false";

            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog.isShowing() && progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if(result.equalsIgnoreCase("true")){

                // Removes by the position captured when delete was tapped.
                mDataList.remove(position);
                mListener.checkEmptyDataList();
                mListener.onBookmarkDeleted(bookMarkId);
                // Redraws all rows, which also refreshes the positions captured by the delete
                // click listeners.
                notifyDataSetChanged();
                Toast.makeText(mContext,mContext.getString(R.string.bookmark_removed_msg),Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext,mContext.getString(R.string.somethingwentwrong),Toast.LENGTH_SHORT).show();
            }
        }
    }

}
