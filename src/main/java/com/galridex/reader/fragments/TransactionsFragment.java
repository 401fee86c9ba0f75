/*
 * Lists the affiliate's sales through PagedListFragment, which does the paging and loading; this
 * class supplies the path, the filters, the parsing of each sale and the views. For "date_range",
 * the two date views open pickers, and each choice reloads from the first page with the new
 * fromDate and toDate. mItemsList is shared with TransactionsAdapter, which updateList asks to
 * redraw.
 */
package com.galridex.reader.fragments;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.TransactionsAdapter;
import com.galridex.reader.entities.TransactionEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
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
public class TransactionsFragment extends PagedListFragment<TransactionEntity> implements TransactionsAdapter.TransactionListener {

    /**
     * Locale.US keeps the yyyy-MM-dd strings sent to the server in Latin digits whatever the
     * device's locale.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private TransactionsAdapter mAdapter;
    private TextView mFromDateView;
    private TextView mToDateView;
    private String mDays = "7days";
    /**
     * Both dates start as now, and mFromDate is moved a week back once. Each picker writes into
     * its own Calendar.
     */
    private final Calendar mFromDate = Calendar.getInstance();
    private final Calendar mToDate = Calendar.getInstance();
    /**
     * Keeps the week shift from repeating when the view is rebuilt while this instance, and its
     * Calendars, live on.
     */
    private boolean mFromDateSet;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.transactions_fragment, container, false);
        if (getArguments() != null) {
            // A missing DAYS keeps "7days".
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
            if (!mFromDateSet) {
                // Example: on the 15th of a month, the range starts as the 8th to the 15th.
                mFromDate.add(Calendar.DAY_OF_MONTH, -7);
                mFromDateSet = true;
            }
            mFromDateView.setOnClickListener(view -> pickDate(mFromDate));
            mToDateView.setOnClickListener(view -> pickDate(mToDate));
            showDates();
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new TransactionsAdapter(getActivity(), mItemsList, this);
        recyclerView.setAdapter(mAdapter);
        // The first load comes after the base class's views are assigned and the adapter is set,
        // because onPreExecute and updateList use them.
        loadMoreData(false);
        return v;
    }

    private void pickDate(Calendar date) {
        new DatePickerDialog(requireActivity(), (view, year, month, dayOfMonth) -> {
            // Only the date fields change; the time of day is kept, and the format leaves it out.
            date.set(year, month, dayOfMonth);
            showDates();
            // Any new date restarts the list from the first page, cancelling a load in progress.
            loadMoreData(false);
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showDates() {
        mFromDateView.setText(mDateFormat.format(mFromDate.getTime()));
        mToDateView.setText(mDateFormat.format(mToDate.getTime()));
    }

    @Override
    protected String path() {
        return "users/affiliate/sales";
    }

    @Override
    protected void putFilters(Map<String, String> params) {
        params.put("days", mDays);
        if (mDays.equals("date_range")) {
            // Both dates go out as yyyy-MM-dd; nothing here checks that the start comes before the
            // end.
            params.put("fromDate", mDateFormat.format(mFromDate.getTime()));
            params.put("toDate", mDateFormat.format(mToDate.getTime()));
        }
    }

    @Override
    protected TransactionEntity parseItem(JSONObject sale) throws JSONException {
        TransactionEntity entity = new TransactionEntity();
        entity.setOrderId(sale.optString("ORDERID"));
        entity.setChannel(sale.optString("CHANNEL_ID"));
        entity.setStatus(sale.optString("STATUS"));
        entity.setAmount(Utility.getCurrencySymbol(sale.optString("currencyCode")) + " " + sale.optString("TXNAMOUNT"));
        // createdDate must be an object with a "$date" string. Without it, getJSONObject throws
        // and the whole page fails, unlike the opt fields, which fall back to empty strings. The
        // shown time uses a 12-hour clock with AM/PM.
        entity.setDate(Utility.getDate(Utility.stringToGalridexDate(sale.getJSONObject("createdDate").getString("$date")), "dd MMM yyyy, hh:mm a"));
        StringBuilder titles = new StringBuilder();
        JSONArray items = sale.optJSONArray("items");
        // Item titles joined by ", ": items "A" and "B" give "A, B", and no items give an empty
        // string.
        for (int k = 0; items != null && k < items.length(); k++) {
            titles.append(k > 0 ? ", " : "").append(items.getJSONObject(k).optString("title"));
        }
        entity.setItems(titles.toString());
        entity.setUserName(sale.optString("name"));
        entity.setUserPhone(sale.optString("phone"));
        // The buyer's thumbnail, under the same profile/{id}/thumb path the profile screen uses.
        entity.setProfilePicUrl(ApiClient.BASE_URL + "profile/" + sale.optString("userId") + "/thumb");
        return entity;
    }

    @Override
    protected void updateList() {
        mAdapter.upDateEntries();
    }

    @Override
    protected void releaseLoading() {
        // A static flag shared by all TransactionsAdapter instances, cleared after every load so
        // that the next page can be requested.
        TransactionsAdapter.isLoading = false;
    }

    @Override
    protected String emptyMessage() {
        return ApplicationLevel.getInstance().getSpString(R.string.no_transactions_found, "no_transactions_found");
    }
}
