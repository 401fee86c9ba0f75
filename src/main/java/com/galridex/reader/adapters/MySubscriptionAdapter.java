/*
 * Shows the user's subscriptions in a RecyclerView and asks the listener for the next page when
 * the last row is bound. Each row inflates the same item layout. Binding fills the title, start
 * date, plan and next billing date, then chooses the status text and background from whether the
 * status equals "Running". Paging uses the static isLoading flag together with the listener's skip
 * count. The adapter sets the flag and calls loadMoreData(true), and nothing in this class clears
 * it again.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.SubscriptionEntity;

import java.util.ArrayList;

public class MySubscriptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ApplicationLevel mApp;
    /**
     * Static, so one flag is shared by every instance of this adapter class; while it is true,
     * reaching the last row requests no further page.
     */
    public static boolean isLoading;
    private ArrayList<SubscriptionEntity> itemList;
    private final SubscriptionListener listener;

    public MySubscriptionAdapter(Context context, SubscriptionListener mListener,
                                 ArrayList<SubscriptionEntity> itemList) {
        mContext = context;
        this.itemList = new ArrayList<>();
        this.listener = mListener;
        // Keeps the caller's list object itself, so items the caller appends to it are counted and
        // bound here once the adapter is notified.
        this.itemList = itemList;
        mApp = ApplicationLevel.getInstance();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_item, parent, false);
        return new SubscriptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SubscriptionViewHolder subscriptionViewHolder = (SubscriptionViewHolder) holder;
        subscriptionViewHolder.bind(position);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    private boolean closeToEnd(int position) {
        // True only for the last index; with an empty list no position is ever bound, so no page
        // request fires.
        return itemList.size() - 1 == position;
    }

    private void loadMoreData() {
        // fewer items than a full page means there is nothing more to load
        if (itemList.size() < (listener.getSkipCount() + 12)) {
            return;
        }
        isLoading = true;
        listener.loadMoreData(true);
    }

    private class SubscriptionViewHolder extends RecyclerView.ViewHolder  {

        private TextView mTitleTextView;
        private TextView mStartDateTextView;
        private TextView mNextBillingDateTextView;
        private TextView mPlanTextView;
        private TextView mStatusTextView;
        private ImageView mIconImageView;

        public SubscriptionViewHolder(@NonNull View view) {
            super(view);
            mTitleTextView = view.findViewById(R.id.course_title);
            mStartDateTextView = view.findViewById(R.id.subscription_start_date);
            mNextBillingDateTextView = view.findViewById(R.id.next_billing_date);
            mPlanTextView = view.findViewById(R.id.subscription_plan);
            mStatusTextView = view.findViewById(R.id.status);
            mIconImageView = view.findViewById(R.id.stop_subscription_icon);
        }

        public void bind(int position) {
            // The check runs before the row is filled, so the next page is requested as soon as
            // the final row is bound; the flag stops rebinding that row from sending duplicate
            // requests.
            if (closeToEnd(position) && !isLoading) {
                loadMoreData();
            }
            SubscriptionEntity entity = itemList.get(position);
            mTitleTextView.setText(entity.getTitle());
            mStartDateTextView.setText(entity.getDate());
            mPlanTextView.setText(mContext.getString(R.string.plan, entity.getPlan()));
            mNextBillingDateTextView.setText(mContext.getString(R.string.next_billin_date, entity.getNextBillingDate()));
            // Only the exact word Running, in any letter case, counts as active; every other
            // status value takes the inactive branch.
            if (entity.getStatus().equalsIgnoreCase("Running")) {
                mStatusTextView.setText(mApp.getSpString(R.string.active, "active"));
                mStatusTextView.setBackgroundResource(R.drawable.bg_rounded_end_light_green);
                mIconImageView.setVisibility(View.VISIBLE);
            } else {
                mStatusTextView.setText(mContext.getString(R.string.inactive));
                mStatusTextView.setBackgroundResource(R.drawable.bg_expired);
                mIconImageView.setVisibility(View.GONE);
            }
            mIconImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Implemented by the owning screen: getSkipCount supplies the offset used in the page check,
     * and loadMoreData is expected to fetch and append the next page.
     */
    public interface SubscriptionListener {
        void stopSubscription(SubscriptionEntity entity);
        int getSkipCount();
        void loadMoreData(boolean loadMoreData);
    }
}
