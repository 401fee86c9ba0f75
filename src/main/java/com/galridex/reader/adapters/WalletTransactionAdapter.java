/*
 * Lists wallet transactions in one of two layouts, chosen by isExpiring at construction. Expiring
 * credits show only title, expiry and amount with the credit label. Regular entries also show the
 * date, the closing balance and a direction icon next to a signed amount. Binding the last row
 * asks the TransactionListener for more data, gated by the static isLoading flag and the
 * listener's skip count.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.WalletTransactionEntity;

import java.util.ArrayList;

public class WalletTransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private ArrayList<WalletTransactionEntity> itemList;
    private Context mContext;
    /**
     * Static, so one flag is shared by every instance of this adapter; within this class it is
     * only set to true, just before listener.loadMoreData is called.
     */
    public static boolean isLoading = false;
    private final TransactionListener listener;
    /**
     * Appended after the amount on expiring rows only.
     */
    private String  mCreditLabel;
    /**
     * Assigned only in the constructor, so every row of one adapter uses the same layout and the
     * same branch of bind.
     */
    private boolean isExpiring;
    private ApplicationLevel mApp;


    public interface TransactionListener {
        void loadMoreData(boolean isLoadMore);

        int getSkipCount();
    }

    public WalletTransactionAdapter(Context context, TransactionListener l, ArrayList<WalletTransactionEntity> itemList, boolean isExpiring, String creditLabel) {
        this.mContext = context;
        this.itemList = new ArrayList<>();
        this.listener = l;
        this.itemList = itemList;
        this.isExpiring = isExpiring;
        mCreditLabel = creditLabel;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView;

        // The layout is picked per adapter, not per row; viewType is not consulted.
        if (isExpiring) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.expiring_wallet_transaction_item, parent, false);

        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wallet_transaction_item, parent, false);
        }
        return new TransactionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ((TransactionViewHolder) holder).bind(position);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    private class TransactionViewHolder extends RecyclerView.ViewHolder {

        private TextView mTitleTextView;
        private TextView mDateTextView;
        private TextView mClosingBalanceTextView;
        private TextView mAmountTextView;
        private TextView mExpiryDateTextView;
        private ImageView mIconImageView;

        public TransactionViewHolder(View itemView) {
            super(itemView);
            this.mTitleTextView = (TextView) itemView.findViewById(R.id.transaction_title);
            this.mDateTextView = (TextView) itemView.findViewById(R.id.transaction_date);
            this.mClosingBalanceTextView = (TextView) itemView.findViewById(R.id.closing_balance);
            this.mAmountTextView = (TextView) itemView.findViewById(R.id.transaction_amount);
            this.mExpiryDateTextView = (TextView) itemView.findViewById(R.id.expiry_date);
            this.mIconImageView = (ImageView) itemView.findViewById(R.id.transaction_type_icon);

        }

        public void bind(int pos) {
            // The paging check runs before the row is filled, as the last row binds.
            if (closeToEnd(pos) && !isLoading) {
                loadMoreData();
            }
            final WalletTransactionEntity entity = itemList.get(pos);

            mTitleTextView.setText(entity.getTitle());
            mDateTextView.setText(entity.getDate());
            // An empty expiry date hides the line; otherwise the text comes from the expires_on
            // string with the date as its argument.
            if (entity.getExpiryDate().isEmpty()) {
                mExpiryDateTextView.setVisibility(View.GONE);
            } else {
                mExpiryDateTextView.setText(mApp.getSpString(R.string.expires_on, "expires_on", entity.getExpiryDate()));
                mExpiryDateTextView.setVisibility(View.VISIBLE);
            }
            // Expiring rows hide the date, balance and icon; because isExpiring never changes,
            // this adapter never shows those views again.
            if (isExpiring) {
                mClosingBalanceTextView.setVisibility(View.GONE);
                mDateTextView.setVisibility(View.GONE);
                mIconImageView.setVisibility(View.GONE);
                mAmountTextView.setText(entity.getAmount() + " " + mCreditLabel);
            } else {
                mClosingBalanceTextView.setText(mApp.getSpString(R.string.closing_balance, "closing_balance", entity.getClosingBalance()));


                // Positive amounts get the wallet icon and a + prefix, so 50 shows "+50". Zero and
                // negative amounts get walletr and the plain value, so -20 shows "-20" and 0 shows
                // "0".
                if (entity.getAmount() > 0) {
                    mIconImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.wallet));
                    mAmountTextView.setText("+" + entity.getAmount());
                } else {
                    mIconImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.walletr));
                    mAmountTextView.setText(String.valueOf(entity.getAmount()));
                }
            }
        }
    }

    private boolean closeToEnd(int index) {

        return itemList.size() - 1 == index;
    }

    private void loadMoreData() {
        // No request while the list holds fewer than skip count plus 12 entries: with skip 0 and 7
        // items, 7 < 12 returns; with 12 items the load goes ahead.
        if (itemList.size() < (listener.getSkipCount() + 12)) {
            return;
        }
        isLoading = true;
        listener.loadMoreData(true);

    }
}
