/*
 * Shows purchase-history records as cards and asks for the next page when the last card is bound.
 * Loading is gated by the static isLoading flag, which this class sets to true but never sets back
 * to false, so other code must clear it before another page can be requested. The listener
 * supplies the skip count used to decide whether more data can exist, receives the page request,
 * and receives card taps.
 */
package com.galridex.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.PurchaseHistoryEntity;

import java.util.ArrayList;

public class PurchaseHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<PurchaseHistoryEntity> mDataList;
    private final PurchaseHistoryListener listener;
    /**
     * Static, so it is shared by every instance of this adapter. It is public so that code outside
     * the adapter can clear it once a page has arrived.
     */
    public static boolean isLoading;
    private ApplicationLevel mApp;

    /**
     * getSkipCount feeds the paging threshold, loadMoreData receives the page request, and
     * onItemClick receives the tapped record.
     */
    public interface PurchaseHistoryListener {
        void onItemClick(PurchaseHistoryEntity purchaseHistoryEntity);
        void loadMoreData(boolean scrollingUp);
        int getSkipCount();
    }

    public PurchaseHistoryAdapter(ArrayList<PurchaseHistoryEntity> purchaseHistoryRecords, PurchaseHistoryListener listener) {
        this.listener = listener;
        this.mDataList = purchaseHistoryRecords;
        this.mApp = ApplicationLevel.getInstance();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.purchase_history_card, parent, false);
        return new PurchaseHistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((PurchaseHistoryViewHolder) holder).bind(mDataList.get(position), position);

    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public class PurchaseHistoryViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView items;
        TextView orderId;
        TextView transactionId;
        TextView date;
        TextView amount;

        PurchaseHistoryViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            items = itemView.findViewById(R.id.items_view);
            orderId = itemView.findViewById(R.id.order_id_view);
            transactionId = itemView.findViewById(R.id.transaction_id_view);
            date = itemView.findViewById(R.id.date_view);
            amount = itemView.findViewById(R.id.amount_view);
        }

        public void bind(final PurchaseHistoryEntity purchaseHistoryEntity, int position) {
            // Paging is triggered from binding, so it fires when the last record scrolls into view
            // and no load is in flight.
            if (closeToEnd(position) && !isLoading) {
                loadMoreData();
            }
            items.setText(purchaseHistoryEntity.getItems());
            orderId.setText(mApp.getSpString(R.string.order_id, "order_id",purchaseHistoryEntity.getOrderId()));
            transactionId.setText(mApp.getSpString(R.string.transaction_id, "transaction_id", purchaseHistoryEntity.getTransactionId()));
            amount.setText(purchaseHistoryEntity.getAmount());
            date.setText(purchaseHistoryEntity.getDate());
            cardView.setOnClickListener(v -> listener.onItemClick(purchaseHistoryEntity));
        }
    }

    private boolean closeToEnd(int position) {
        // True only for the final index; an empty list binds nothing, so it never triggers.
        return mDataList.size() - 1 == position;
    }

    // only request the next page when the current one was full
    private void loadMoreData() {
        // Example: skip 12 and 20 records give 20 < 24, so it returns. With 24 records a request
        // is made.
        if(mDataList.size()<listener.getSkipCount()+ 12)
            return;
        isLoading = true;
        // Always passes true as the scrolling flag.
        listener.loadMoreData(true);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
