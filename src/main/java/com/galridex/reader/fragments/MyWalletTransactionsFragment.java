/*
 * Lists the user's wallet transactions in pages of 12, fetched from the
 * users/wallet/transactions/get endpoint on a background task and appended to a shared list that
 * backs WalletTransactionAdapter. The adapter calls back into loadMoreData and getSkipCount, so
 * the fragment owns the paging offset while the adapter decides when to ask for more. Each load
 * cancels the task before it and then resets or advances skip in onPreExecute. The task parses
 * rows off the main thread into its own list and merges them into mItemsList only in
 * onPostExecute. When the IS_EXPIRING argument is set, the request is narrowed to credits still
 * unused and sorted by expiry.
 */
package com.galridex.reader.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.WalletTransactionAdapter;
import com.galridex.reader.entities.WalletTransactionEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWalletTransactionsFragment extends Fragment implements WalletTransactionAdapter.TransactionListener {
    private RecyclerView mItemsRecyclerView;
    private TextView mNoItemTextLabel;
    private ProgressBar mProgressBar;
    private WalletTransactionAdapter mAdapter;
    private ArrayList<WalletTransactionEntity> mItemsList = new ArrayList<>();
    private LoadTransactionsTask mLoadTransactionsTask;
    private ProgressBar mFooterProgressBar;
    /**
     * Offset of the first row to request; it grows by 12 per load-more and returns to 0 on a fresh
     * load.
     */
    private int skip = 0;
    /**
     * Set by loadMoreData before the task starts and read in onPreExecute to choose between paging
     * and reloading.
     */
    private boolean mLoadMoreFlag = false;
    private boolean isExpiring = false;
    private String mCreditLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.store_courses_fragment, container, false);
        mItemsRecyclerView = v.findViewById(R.id.course_items_list);
        mProgressBar = v.findViewById(R.id.course_progress_bar);
        mFooterProgressBar = v.findViewById(R.id.course_footer_progress_bar);
        mNoItemTextLabel = v.findViewById(R.id.no_data_text);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            isExpiring = args.getBoolean("IS_EXPIRING");
            mCreditLabel = args.getString("ORG_CREDIT_LABEL");
        }
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list)));
        // The adapter shares mItemsList, so the later clear and addAll calls on it, each followed
        // by notifyDataSetChanged, update the list on screen.
        mAdapter = new WalletTransactionAdapter(getActivity(), this, mItemsList, isExpiring, mCreditLabel);
        mItemsRecyclerView.setAdapter(mAdapter);
        loadMoreData(false);
    }

    @Override
    public int getSkipCount() {
        return skip;
    }

    @Override
    public void loadMoreData(boolean flag) {
        mLoadMoreFlag = flag;
        // Cancelling with true also requests an interrupt, and a cancelled AsyncTask never reaches
        // onPostExecute, so only the newest task's rows are merged into the list.
        if (mLoadTransactionsTask != null)
            mLoadTransactionsTask.cancel(true);
        mLoadTransactionsTask = new LoadTransactionsTask();
        // The thread-pool executor lets the new task start without waiting for a cancelled one
        // that is still inside doInBackground.
        mLoadTransactionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class LoadTransactionsTask extends AsyncTask<Void, String, String> {
        private final ArrayList<WalletTransactionEntity> mNewItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNoItemTextLabel.setVisibility(View.GONE);
            if (mLoadMoreFlag) {
                // Paging example: the first load asks for skip 0, the next load-more for 12, and
                // the one after that for 24.
                skip = skip + 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            } else {
                // A fresh load resets the offset and clears the rows already present.
                skip = 0;
                mItemsList.clear();
                mAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            String response = "true";
            // res starts as an empty response with Utility.NULL_STATUS_CODE and is replaced only
            // when the request returns without throwing.
            ServiceResponse res = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            Map<String, String> params = new HashMap<>();
            params.put("limit", "12");
            params.put("skip", "" + skip);
            if (isExpiring) {
                // This filter is sent as the queryData parameter and selects transactions whose
                // unused amount is above zero, and sortBy orders them by validTill.
                params.put("queryData", "{unused: {$gt: 0}}");
                params.put("sortBy", "validTill");
            }
            try {
                res = ApiClient.doGetRequest("users/wallet/transactions/get", params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            // Any non-200 status skips parsing, so mNewItems stays empty for this page.
            if (res.getStatusCode() == 200) {
                try {
                    JSONObject rootObj = new JSONObject(res.getResponse());
                    JSONArray jsonArray = rootObj.getJSONArray("data");
                    JSONObject jsonObj;
                    WalletTransactionEntity item;
                    for (byte i = 0; i < jsonArray.length(); i++) {
                        jsonObj = jsonArray.getJSONObject(i);
                        item = new WalletTransactionEntity();
                        item.setAmount(jsonObj.getLong("amount"));
                        item.setClosingBalance(jsonObj.getLong("balance"));
                        // Dates arrive as {"$date": ...} objects and are formatted by
                        // Utility.stringToGalridexDate.
                        item.setDate(Utility.stringToGalridexDate(jsonObj.getJSONObject("createdDate").getString("$date")));
                        // Rows without validTill get an empty expiry date rather than null.
                        if (jsonObj.has("validTill")) {
                            item.setExpiryDate(Utility.stringToGalridexDate(jsonObj.getJSONObject("validTill").getString("$date")));
                        } else {
                            item.setExpiryDate("");
                        }
                        item.setTitle(jsonObj.getString("message"));
                        mNewItems.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String resp) {
            // UI updates are skipped when the fragment is detached or its activity is finishing,
            // since its views may no longer be on screen.
            if (getActivity() != null && !getActivity().isFinishing()) {
                mFooterProgressBar.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                mLoadMoreFlag = false;
                ApplicationLevel app = ApplicationLevel.getInstance();
                if (resp.equals("true")) {
                    mItemsList.addAll(mNewItems);
                    mAdapter.notifyDataSetChanged();
                    // The check uses the adapter's total, so the empty label appears only when the
                    // whole list is empty, not when a later page adds nothing.
                    if (mAdapter.getItemCount() == 0) {
                        mNoItemTextLabel.setText(app.getSpString(R.string.no_transactions_found, "no_transactions_found"));
                        mNoItemTextLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(getActivity(), app.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
                // The adapter's static isLoading flag is cleared once a page has been handled.
                if (WalletTransactionAdapter.isLoading) {
                    WalletTransactionAdapter.isLoading = false;
                }
            }
        }
    }
}
