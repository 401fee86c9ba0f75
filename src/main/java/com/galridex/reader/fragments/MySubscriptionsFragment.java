package com.galridex.reader.fragments;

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
import com.galridex.reader.adapters.MySubscriptionAdapter;
import com.galridex.reader.entities.SubscriptionEntity;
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

/**
 * The user's subscriptions, 12 per page: all of them, or only the active or inactive ones as the
 * ITEM_TYPE argument says.
 */
public class MySubscriptionsFragment extends Fragment implements MySubscriptionAdapter.SubscriptionListener {

    private final ArrayList<SubscriptionEntity> mItemsList = new ArrayList<>();
    private MySubscriptionAdapter mAdapter;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    private TextView mNoItemTextLabel;
    private LoadSubscriptionsTask mLoadSubscriptionsTask;
    private String mStatus = "";
    private int skip = 0;
    private boolean mLoadMoreFlag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.store_courses_fragment, container, false);
        RecyclerView recyclerView = v.findViewById(R.id.course_items_list);
        mProgressBar = v.findViewById(R.id.course_progress_bar);
        mFooterProgressBar = v.findViewById(R.id.course_footer_progress_bar);
        mNoItemTextLabel = v.findViewById(R.id.no_data_text);

        String itemType = getArguments() != null ? getArguments().getString("ITEM_TYPE", "") : "";
        if (itemType.equals(getString(R.string.active))) {
            mStatus = "active";
        } else if (itemType.equals(getString(R.string.inactive))) {
            mStatus = "inactive";
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new MySubscriptionAdapter(getActivity(), this, mItemsList);
        recyclerView.setAdapter(mAdapter);
        loadMoreData(false);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mLoadSubscriptionsTask != null) {
            mLoadSubscriptionsTask.cancel(true);
        }
    }

    /**
     * The adapter keeps its stop icon hidden and never calls this, so subscriptions are not
     * cancelled from the app.
     */
    @Override
    public void stopSubscription(SubscriptionEntity entity) {
    }

    @Override
    public int getSkipCount() {
        return skip;
    }

    @Override
    public void loadMoreData(boolean loadMoreData) {
        mLoadMoreFlag = loadMoreData;
        if (mLoadSubscriptionsTask != null) {
            mLoadSubscriptionsTask.cancel(true);
        }
        mLoadSubscriptionsTask = new LoadSubscriptionsTask();
        mLoadSubscriptionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadSubscriptionsTask extends AsyncTask<Void, Void, String> {

        private final Context context = requireContext().getApplicationContext();
        private final Map<String, String> params = new HashMap<>();
        private final ArrayList<SubscriptionEntity> page = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            mNoItemTextLabel.setVisibility(View.GONE);
            if (mLoadMoreFlag) {
                skip = skip + 12;
                mFooterProgressBar.setVisibility(View.VISIBLE);
            } else {
                skip = 0;
                mItemsList.clear();
                mAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.VISIBLE);
            }
            params.put("limit", "12");
            params.put("skip", "" + skip);
            if (!mStatus.isEmpty()) {
                params.put("status", mStatus);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (!Utility.isInternetConnected(context)) {
                return "no_internet";
            }
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            try {
                response = ApiClient.doGetRequest("users/subscriptions/get", params, true);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() != 200) {
                return "false";
            }
            try {
                JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject subscription = data.getJSONObject(i);
                    SubscriptionEntity entity = new SubscriptionEntity();
                    entity.setTitle(subscription.optString("title"));
                    entity.setPlan(subscription.optString("plan"));
                    entity.setStatus(subscription.optString("status"));
                    entity.setDate(readDate(subscription, "createdDate"));
                    entity.setNextBillingDate(readDate(subscription, "nextBillingDate"));
                    page.add(entity);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "false";
            }
            return "true";
        }

        private String readDate(JSONObject subscription, String key) {
            JSONObject date = subscription.optJSONObject(key);
            return date == null ? "" : Utility.getDate(Utility.stringToGalridexDate(date.optString("$date")), "dd MMM yyyy");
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
                mAdapter.notifyDataSetChanged();
                if (mItemsList.isEmpty()) {
                    mNoItemTextLabel.setText(app.getSpString(R.string.no_data_found, "no_data_found"));
                    mNoItemTextLabel.setVisibility(View.VISIBLE);
                }
            } else if (result.equals("no_internet")) {
                Toast.makeText(getActivity(), app.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), app.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
            MySubscriptionAdapter.isLoading = false;
        }
    }
}
