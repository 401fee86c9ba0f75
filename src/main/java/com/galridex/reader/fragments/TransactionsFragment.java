package com.galridex.reader.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.TransactionsAdapter;
import com.galridex.reader.entities.TransactionEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The affiliate's sales of a period, 12 per page. The DAYS argument names the period: "7days",
 * "30days" or "date_range", for which the user picks the first and last day (the last week at
 * first).
 */
public class TransactionsFragment extends Fragment implements TransactionsAdapter.TransactionListener {

    private final ArrayList<TransactionEntity> mItemsList = new ArrayList<>();
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private TransactionsAdapter mAdapter;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    private TextView mNoItemTextLabel;
    private TextView mFromDateView;
    private TextView mToDateView;
    private LoadTransactionsTask mLoadTransactionsTask;
    private String mDays = "7days";
    private final Calendar mFromDate = Calendar.getInstance();
    private final Calendar mToDate = Calendar.getInstance();
    private int skip = 0;
    private boolean mLoadMoreFlag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.transactions_fragment, container, false);
        if (getArguments() != null) {
            mDays = getArguments().getString("DAYS", mDays);
        }
        RecyclerView recyclerView = v.findViewById(R.id.transactions_list);
        mProgressBar = v.findViewById(R.id.progress_bar);
        mFooterProgressBar = v.findViewById(R.id.footer_progress_bar);
        mNoItemTextLabel = v.findViewById(R.id.no_data_text);
        mFromDateView = v.findViewById(R.id.from_date);
        mToDateView = v.findViewById(R.id.to_date);

        if (mDays.equals("date_range")) {
            v.findViewById(R.id.date_range_container).setVisibility(View.VISIBLE);
            mFromDate.add(Calendar.DAY_OF_MONTH, -7);
            mFromDateView.setOnClickListener(view -> pickDate(mFromDate));
            mToDateView.setOnClickListener(view -> pickDate(mToDate));
            showDates();
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new TransactionsAdapter(getActivity(), mItemsList, this);
        recyclerView.setAdapter(mAdapter);
        loadMoreData(false);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mLoadTransactionsTask != null) {
            mLoadTransactionsTask.cancel(true);
        }
    }

    private void pickDate(Calendar date) {
        new DatePickerDialog(requireActivity(), (view, year, month, dayOfMonth) -> {
            date.set(year, month, dayOfMonth);
            showDates();
            loadMoreData(false);
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showDates() {
        mFromDateView.setText(mDateFormat.format(mFromDate.getTime()));
        mToDateView.setText(mDateFormat.format(mToDate.getTime()));
    }

    @Override
    public int getSkipCount() {
        return skip;
    }

    @Override
    public void loadMoreData(boolean isLoadMore) {
        mLoadMoreFlag = isLoadMore;
        if (mLoadTransactionsTask != null) {
            mLoadTransactionsTask.cancel(true);
        }
        mLoadTransactionsTask = new LoadTransactionsTask();
        mLoadTransactionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadTransactionsTask extends AsyncTask<Void, Void, String> {

        private final Context context = requireContext().getApplicationContext();
        private final Map<String, String> params = new HashMap<>();
        private final ArrayList<TransactionEntity> page = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            mNoItemTextLabel.setVisibility(View.GONE);
            if (mLoadMoreFlag) {
                skip = skip + 12;
                mFooterProgressBar.setVisibility(View.VISIBLE);
            } else {
                skip = 0;
                mItemsList.clear();
                mAdapter.upDateEntries();
                mProgressBar.setVisibility(View.VISIBLE);
            }
            params.put("limit", "12");
            params.put("skip", "" + skip);
            params.put("days", mDays);
            if (mDays.equals("date_range")) {
                params.put("fromDate", mDateFormat.format(mFromDate.getTime()));
                params.put("toDate", mDateFormat.format(mToDate.getTime()));
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (!Utility.isInternetConnected(context)) {
                return "no_internet";
            }
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            try {
                response = ApiClient.doGetRequest("users/affiliate/sales", params, true);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() != 200) {
                return "false";
            }
            try {
                JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject sale = data.getJSONObject(i);
                    TransactionEntity entity = new TransactionEntity();
                    entity.setOrderId(sale.optString("ORDERID"));
                    entity.setChannel(sale.optString("CHANNEL_ID"));
                    entity.setStatus(sale.optString("STATUS"));
                    entity.setAmount(Utility.getCurrencySymbol(sale.optString("currencyCode")) + " " + sale.optString("TXNAMOUNT"));
                    entity.setDate(Utility.getDate(Utility.stringToGalridexDate(sale.getJSONObject("createdDate").getString("$date")), "dd MMM yyyy, hh:mm a"));
                    StringBuilder titles = new StringBuilder();
                    JSONArray items = sale.optJSONArray("items");
                    for (int k = 0; items != null && k < items.length(); k++) {
                        titles.append(k > 0 ? ", " : "").append(items.getJSONObject(k).optString("title"));
                    }
                    entity.setItems(titles.toString());
                    entity.setUserName(sale.optString("name"));
                    entity.setUserPhone(sale.optString("phone"));
                    entity.setProfilePicUrl(ApiClient.BASE_URL + "profile/" + sale.optString("userId") + "/thumb");
                    page.add(entity);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "false";
            }
            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            if (!isAdded()) return;
            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);
            mLoadMoreFlag = false;
            ApplicationLevel app = ApplicationLevel.getInstance();
            if (result.equals("true")) {
                mItemsList.addAll(page);
                mAdapter.upDateEntries();
                if (mItemsList.isEmpty()) {
                    mNoItemTextLabel.setText(app.getSpString(R.string.no_transactions_found, "no_transactions_found"));
                    mNoItemTextLabel.setVisibility(View.VISIBLE);
                }
            } else if (result.equals("no_internet")) {
                Toast.makeText(getActivity(), app.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), app.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
            TransactionsAdapter.isLoading = false;
        }
    }
}
