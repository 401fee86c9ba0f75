/*
 * Lists the signed-in user's past transactions twelve at a time in a RecyclerView, requesting
 * further pages when the adapter calls back through PurchaseHistoryListener. loadMoreData starts a
 * fresh LoadPurchaseHistoryTask and cancels any running one. The task moves the skip offset before
 * the request and parses the JSON page off the main thread into its own buffer. Back on the main
 * thread it appends that buffer to the shared list, rewinds the offset on failure and updates the
 * empty-state views. An auth-token mismatch sends the user to login, and tapping a row opens
 * PurchaseTransactionActivity with that transaction.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.PurchaseHistoryAdapter;
import com.galridex.reader.entities.PurchaseHistoryEntity;
import com.galridex.reader.entities.PurchaseItemEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryActivity extends AppCompatActivity implements PurchaseHistoryAdapter.PurchaseHistoryListener {

    /**
     * Backing list handed to the adapter by reference; in this class it changes only in
     * onPostExecute, on the main thread.
     */
    private ArrayList<PurchaseHistoryEntity> PURCHASE_HISTORY_LIST = new ArrayList<>();
    private PurchaseHistoryAdapter mAdapter;
    private ApplicationLevel mApp;
    private ProgressBar mProgressBar;
    /**
     * The full-screen bar shows during a first load, and the footer bar during a next-page load.
     */
    private ProgressBar mFooterProgressBar;
    private ImageView mNoContentIcon;
    private TextView mNoContentMessage;
    private String mCurrencySymbol;

    /**
     * Offset sent as the "skip" request parameter; it moves in steps of 12, matching the "limit"
     * sent with each request.
     */
    private int skip = 0;
    /**
     * True while the current task is fetching a following page rather than the first one; it is
     * reset to false once the task finishes.
     */
    private boolean mLoadMoreFlag = false;

    /**
     * At most one load runs at a time: a new load cancels the previous task, and onDestroy cancels
     * the last one.
     */
    private LoadPurchaseHistoryTask mLoadPurchaseHistoryTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_history);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        RecyclerView recycle = (RecyclerView) findViewById(R.id.recycler_view);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mFooterProgressBar = (ProgressBar) findViewById(R.id.footer_progress_bar);
        mNoContentIcon = (ImageView) findViewById(R.id.empty_list_icon);
        mNoContentMessage = (TextView) findViewById(R.id.no_purchase_message);
        setSupportActionBar(toolbar);

        mApp = ApplicationLevel.getInstance();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(mApp.getSpString(R.string.purchasehistory, "purchasehistory"));
        }

        // Here the currency symbol serves only as the fallback currency code for transactions that
        // carry none.
        mCurrencySymbol = SessionUtility.getInstance(PurchaseHistoryActivity.this).getCurrencySymbol();
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = this.getResources().getString(R.string.currency_symbol);
        }

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);

        recycle.setLayoutManager(mLayoutManager);
        mAdapter = new PurchaseHistoryAdapter(PURCHASE_HISTORY_LIST, this);
        recycle.setAdapter(mAdapter);

        // The list is freshly created on each onCreate, so the first page is requested here with
        // skip reset to 0.
        if (PURCHASE_HISTORY_LIST.size() == 0) {
            loadMoreData(false);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLoadPurchaseHistoryTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the views of a
            // destroyed activity are not touched.
            mLoadPurchaseHistoryTask.cancel(true);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onItemClick(PurchaseHistoryEntity item) {
        // The whole PurchaseHistoryEntity is passed as an extra, and PurchaseTransactionActivity
        // reads it back with getSerializableExtra under the same "Items" key.
        Intent intent = new Intent(this, PurchaseTransactionActivity.class);
        intent.putExtra("Items", item);
        startActivity(intent);
    }

    @Override
    public int getSkipCount() {
        return skip;
    }

    @Override
    public void loadMoreData(boolean status) {
        // Called with false for a first load and true for a next page; onPreExecute reads the flag
        // to decide how skip moves.
        mLoadMoreFlag = status;
        // Cancelling before starting the new task keeps two tasks from appending pages out of
        // order or twice.
        if (mLoadPurchaseHistoryTask != null) {
            mLoadPurchaseHistoryTask.cancel(true);
        }

        mLoadPurchaseHistoryTask = new LoadPurchaseHistoryTask();
        mLoadPurchaseHistoryTask.execute();
    }

    public class LoadPurchaseHistoryTask extends AsyncTask<Void, Void, String> {
        /**
         * Per-task buffer; the rows of a cancelled task are dropped with it and never reach the
         * list.
         */
        private final ArrayList<PurchaseHistoryEntity> mNewItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mNoContentMessage.setVisibility(View.GONE);

            if (mLoadMoreFlag) {
                // The offset moves forward before the request, so the second page asks for skip 12
                // and the third for skip 24; onPostExecute undoes the step if the page fails.
                skip = skip + 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            } else {
                // A first load starts again from offset 0.
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String mReturn;
            // Without a connection no request is made and the result is "no_internet", which also
            // counts as a failure for the offset rewind in onPostExecute.
            if (Utility.isInternetConnected(PurchaseHistoryActivity.this)) {
                // If doGetRequest throws, this initial response is the one whose status is checked
                // below.
                ServiceResponse mResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> reqParamMap = new HashMap<>();

                // Both values are sent as strings; the limit must stay equal to the step of 12
                // used for skip.
                reqParamMap.put("limit", "12");
                reqParamMap.put("skip", skip + "");

                try {
                    mResponse = ApiClient.doGetRequest("/users/transactions/get", reqParamMap, true);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                if (mResponse.getStatusCode() == 200) {
                    String mResponseStr = mResponse.getResponse();

                    // The server answers a rejected session with this plain-text body instead of
                    // JSON, so it is returned before parsing, and onPostExecute then sends the
                    // user to login.
                    if (mResponseStr.trim().equals("Auth token do not match")) {
                        return mResponseStr;
                    }

                    try {
                        JSONObject mResponseJson = new JSONObject(mResponseStr);
                        JSONArray mData = mResponseJson.getJSONArray("data");
                        // An empty data array still yields "true"; with no rows in the list, the
                        // no-data message is then shown.
                        if (mData.length() > 0) {
                            for (int i = 0; i < mData.length(); i++) {
                                JSONObject singleTransaction = mData.getJSONObject(i);
                                PurchaseHistoryEntity historyEntity = new PurchaseHistoryEntity();
                                // Missing optional keys fall back to "NA" for the transaction id
                                // and to empty strings for the order id and payment mode.
                                historyEntity.setTransactionId(singleTransaction.optString("TXNID", "NA"));
                                historyEntity.setOrderId(singleTransaction.optString("ORDERID", ""));
                                historyEntity.setPaymentMode(singleTransaction.optString("PAYMENTMODE", ""));

                                // A transaction without a currency code falls back to the
                                // activity's currency symbol; the value from
                                // Utility.getCurrencySymbol is put before the amount with a space.
                                String currencyCode = singleTransaction.optString("currencyCode", mCurrencySymbol);
                                String currencySymbol = Utility.getCurrencySymbol(currencyCode);
                                // TXNAMOUNT, createdDate and each item's fields use get*, so one
                                // missing key fails the whole page with "false". Rows already
                                // read from that page are still added to the list.
                                historyEntity.setAmount(currencySymbol + " " + singleTransaction.getString("TXNAMOUNT"));

                                // createdDate is a nested object whose "$date" string holds the
                                // timestamp; it is converted by Utility.stringToGalridexDate and
                                // parsed again by PurchaseTransactionActivity.
                                String mDate = singleTransaction.getJSONObject("createdDate").getString("$date");
                                historyEntity.setDate(Utility.stringToGalridexDate(mDate));

                                // promoDiscount stays unset when the key is absent; the
                                // transaction screen hides its promo rows when the discount is
                                // null or zero.
                                if (singleTransaction.has("promoDiscount")) {
                                    historyEntity.setPromoDiscount(singleTransaction.getDouble("promoDiscount"));
                                }
                                if (singleTransaction.has("promocode")) {
                                    historyEntity.setPromoCode(singleTransaction.getString("promocode"));
                                } else {
                                    historyEntity.setPromoCode("NA");
                                }

                                // Add purchased items to a list kept in the PurchaseHistoryEntity

                                ArrayList<PurchaseItemEntity> itemEntities = new ArrayList<>();
                                JSONArray itemsInTransaction = singleTransaction.getJSONArray("items");
                                // Titles are joined for the row's summary line, and each item is
                                // also kept whole for the transaction screen; a transaction with
                                // no items gets neither.
                                if (itemsInTransaction.length() > 0) {
                                    StringBuilder transactionTitles = new StringBuilder();
                                    PurchaseItemEntity item;

                                    for (int itemCount = 0; itemCount < itemsInTransaction.length(); itemCount++) {
                                        item = new PurchaseItemEntity();
                                        JSONObject temp = itemsInTransaction.getJSONObject(itemCount);

                                        // For example, titles A and B build "A, B, ", and the trim
                                        // below leaves "A, B"; the trim cannot go negative because
                                        // this block runs only with at least one item.
                                        transactionTitles.append(temp.getString("title")).append(", ");
                                        item.setType(temp.getString("type"));
                                        item.setId(temp.getString("id"));
                                        item.setTitle(temp.getString("title"));
                                        item.setQuantity(temp.getString("quantity"));
                                        item.setPrice(temp.getString("price"));
                                        item.setDiscount(temp.getDouble("discount"));
                                        item.setMrp(temp.getString("mrp"));
                                        item.setPubProductId(temp.getString("pubProductId"));
                                        // eid is optional and is left unset when the key is
                                        // absent.
                                        if (temp.has("eid")) {
                                            item.setEid(temp.getString("eid"));
                                        }

                                        itemEntities.add(item);
                                    }

                                    // Remove the trailing ", "
                                    transactionTitles.setLength(transactionTitles.length() - 2);
                                    historyEntity.setItems(transactionTitles.toString());
                                    historyEntity.setPurchasedItemsList(itemEntities);

                                }
                                // Rows are collected on the background thread and added to the
                                // list in onPostExecute, on the main thread.
                                mNewItems.add(historyEntity);
                            }


                        }

                        // The page counts as loaded only if the whole data array parsed without a
                        // JSONException.
                        mReturn = "true";

                    } catch (JSONException e) {
                        mReturn = "false";
                        e.printStackTrace();
                    }
                } else {
                    mReturn = "false";
                }
            } else {
                mReturn = "no_internet";
            }

            return mReturn;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Both progress bars are hidden whatever the result, including after an error.
            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            // Rows are appended after the earlier pages; this class never clears the list.
            PURCHASE_HISTORY_LIST.addAll(mNewItems);
            // A failed next page moves the offset back so that page is requested again.
            if (mLoadMoreFlag && !result.equals("true")) {
                skip -= 12;
            }
            mLoadMoreFlag = false;
            switch (result) {
                // Once the session is rejected, the user is sent to login and this screen is
                // closed.
                case "Auth token do not match":
                    cancel(true);
                    Utility.startLoginActivity(PurchaseHistoryActivity.this);
                    finish();
                    break;
                case "true":
                    mAdapter.notifyDataSetChanged();
                    // If the list is still empty after a successful load, the empty-state icon and
                    // message are shown; otherwise both are hidden.
                    if (mAdapter.getItemCount() == 0) {
                        mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                        mNoContentMessage.setText(mApp.getSpString(R.string.no_data_found, "no_data_found"));
                        mNoContentMessage.setVisibility(View.VISIBLE);
                        mNoContentIcon.setVisibility(View.VISIBLE);
                    } else {
                        mNoContentMessage.setVisibility(View.GONE);
                        mNoContentIcon.setVisibility(View.GONE);
                    }
                    break;
                case "no_internet":
                    Toast.makeText(PurchaseHistoryActivity.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_LONG).show();
                    return;
                default:
                    Toast.makeText(PurchaseHistoryActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                    break;
            }
            // isLoading is a static flag on the adapter class, cleared here once a load has ended.
            if (PurchaseHistoryAdapter.isLoading) {
                PurchaseHistoryAdapter.isLoading = false;
            }
        }
    }
}
