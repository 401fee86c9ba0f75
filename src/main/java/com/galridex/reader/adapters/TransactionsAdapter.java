/*
 * Shows payment transactions in a RecyclerView, one inflated row per entity, and asks its listener
 * for more rows once the last row is bound. Binding a row fills the buyer, order, date and amount
 * text, loads a circular avatar through Glide, and shows exactly one of three status tags. Paging
 * runs from ItemViewHolder.bind through closeToEnd and loadMoreData, gated by the static isLoading
 * flag and the listener's skip count. The caller owns the list and must call upDateEntries after
 * changing it.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.TransactionEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;

import java.util.ArrayList;

public class TransactionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private LayoutInflater mInflater;
    private ArrayList<TransactionEntity> mItems;
    private GlideRequests mGlideRequests;
    /**
     * Status tag texts are resolved once here through ApplicationLevel rather than on every bind.
     */
    private String successLabel, failedLabel, initiatedLabel;
    /**
     * Static, so one flag is shared by every instance of this adapter; within this class it is
     * only set to true, just before a load request, and while true it blocks further requests.
     */
    public static boolean isLoading = false;
    private final TransactionListener listener;


    /**
     * Callback to the screen that owns the data: getSkipCount feeds the paging threshold and
     * loadMoreData(true) asks for the next batch.
     */
    public interface TransactionListener{
        void loadMoreData(boolean isLoadMore);
        int getSkipCount();
    }

    public TransactionsAdapter(Context context, ArrayList<TransactionEntity> mItems, TransactionListener l) {
        mInflater = LayoutInflater.from(context);
        mGlideRequests = GlideApp.with(context);
        ApplicationLevel instance = ApplicationLevel.getInstance();
        successLabel = instance.getSpString(R.string.success,"success");
        failedLabel = instance.getSpString(R.string.failed,"failed");
        initiatedLabel = instance.getSpString(R.string.initiated,"initiated");
        // The list is kept by reference, not copied, so rows the caller adds to it appear after
        // upDateEntries.
        this.mItems = mItems;
        this.listener = l;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mItemView1 = mInflater.inflate(R.layout.transaction_list_item, parent, false);
        return new ItemViewHolder(mItemView1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ItemViewHolder)holder).bind(mItems.get(position), position, listener);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Only notifies; it takes no new list because the adapter reads the caller's list directly.
     */
    public void upDateEntries(){
        notifyDataSetChanged();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView mItemsTextView;
        private TextView mOrderIdTextView;
        private TextView mDateTextView;
        private TextView mAmountTextView;
        private TextView mUserNameTextView;
        private TextView mSuccessTag;
        private TextView mFailedTag;
        private TextView mInitiatedTag;
        private ImageView mProfileImageView;

        private ItemViewHolder(View itemView) {
            super(itemView);
            this.mItemsTextView = (TextView) itemView.findViewById(R.id.transaction_items);
            this.mOrderIdTextView = (TextView) itemView.findViewById(R.id.order_id_label);
            this.mDateTextView = (TextView) itemView.findViewById(R.id.date_view);
            this.mAmountTextView = (TextView) itemView.findViewById(R.id.amount_view);
            this.mUserNameTextView = (TextView) itemView.findViewById(R.id.profile_name);
            this.mSuccessTag = (TextView) itemView.findViewById(R.id.success_label);
            this.mFailedTag = (TextView) itemView.findViewById(R.id.failed_label);
            this.mInitiatedTag = (TextView) itemView.findViewById(R.id.initiated_label);
            this.mProfileImageView = (ImageView) itemView.findViewById(R.id.profile_pic);
        }

        public void bind(final TransactionEntity entity, final int pos, final TransactionListener listener){

            // Binding the last row starts the next page request, unless one is already flagged as
            // in progress.
            if(closeToEnd(pos) && !isLoading){
                loadMoreData();
            }
            // The avatar is circle-cropped and falls back to the avatar drawable if the load
            // fails.
            if (mGlideRequests != null) {
                mGlideRequests.load(entity.getProfilePicUrl()).apply(RequestOptions.circleCropTransform()).error(R.drawable.avatar).transition(DrawableTransitionOptions.withCrossFade()).into(mProfileImageView);
            }

            mUserNameTextView.setText(entity.getUserName()+" | "+entity.getUserPhone());
            mItemsTextView.setText(entity.getItems());
            mOrderIdTextView.setText("Order Id : "+entity.getOrderId()+"("+entity.getChannel()+")");
            mDateTextView.setText(entity.getDate());
            mAmountTextView.setText(entity.getAmount());
            // Recycled rows may still show a tag from a previous entity, so all three are hidden
            // before one is shown again.
            mSuccessTag.setVisibility(View.GONE);
            mFailedTag.setVisibility(View.GONE);
            mInitiatedTag.setVisibility(View.GONE);
            // Only TXN_SUCCESS and TXN_FAILURE are matched; every other status shows the initiated
            // tag.
            if (entity.getStatus().equals("TXN_SUCCESS")) {
                mSuccessTag.setText(successLabel);
                mSuccessTag.setVisibility(View.VISIBLE);
            }else if(entity.getStatus().equals("TXN_FAILURE")) {
                mFailedTag.setText(failedLabel);
                mFailedTag.setVisibility(View.VISIBLE);
            }else{
                mInitiatedTag.setText(initiatedLabel);
                mInitiatedTag.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean closeToEnd(int index){

        // True only for the very last index, e.g. position 19 of a 20-item list.
        return mItems.size() - 1 == index;
    }

    private void loadMoreData(){
        // No request while the list holds fewer than skip count plus 12 entries: with skip 12 and
        // 20 items, 20 < 24 returns; with 24 items the load goes ahead.
        if(mItems.size() < (listener.getSkipCount() + 12)){
            return;
        }
        isLoading = true;
        listener.loadMoreData(true);

    }

}
