/*
 * Shows the user's subscriptions in a list by filling the hooks of PagedListFragment. onCreateView
 * binds the inherited progress, footer and empty-text views. It turns ITEM_TYPE into a status
 * filter and starts the first load. After that, path, putFilters and parseItem shape each request
 * and each item. updateList, releaseLoading and emptyMessage feed the list's display back.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.MySubscriptionAdapter;
import com.galridex.reader.entities.SubscriptionEntity;
import com.galridex.reader.utility.Utility;

import java.util.Map;

import org.json.JSONObject;

/**
 * The user's subscriptions, 12 per page: all of them, or only the active or inactive ones as the
 * ITEM_TYPE argument says.
 */
public class MySubscriptionsFragment extends PagedListFragment<SubscriptionEntity> implements MySubscriptionAdapter.SubscriptionListener {

    private MySubscriptionAdapter mAdapter;
    /**
     * Empty means no status filter, so every subscription is requested.
     */
    private String mStatus = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.store_courses_fragment, container, false);
        RecyclerView recyclerView = v.findViewById(R.id.course_items_list);
        mProgressBar = v.findViewById(R.id.course_progress_bar);
        mFooterProgressBar = v.findViewById(R.id.course_footer_progress_bar);
        mNoItemTextLabel = v.findViewById(R.id.no_data_text);

        // Compared with localized resource strings, so ITEM_TYPE must carry exactly that text. Any
        // other value leaves the list unfiltered.
        String itemType = getArguments() != null ? getArguments().getString("ITEM_TYPE", "") : "";
        if (itemType.equals(getString(R.string.active))) {
            mStatus = "active";
        } else if (itemType.equals(getString(R.string.inactive))) {
            mStatus = "inactive";
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter shares mItemsList, so updateList only has to notify it about items added
        // there.
        mAdapter = new MySubscriptionAdapter(getActivity(), this, mItemsList);
        recyclerView.setAdapter(mAdapter);
        // The status must already be set by this point, since putFilters reads it when the first
        // request is built.
        loadMoreData(false);
        return v;
    }

    /**
     * The adapter keeps its stop icon hidden and never calls this, so subscriptions are not
     * cancelled from the app.
     */
    @Override
    public void stopSubscription(SubscriptionEntity entity) {
    }

    @Override
    protected String path() {
        return "users/subscriptions/get";
    }

    @Override
    protected void putFilters(Map<String, String> params) {
        // Adds "status" only for the active or inactive views.
        if (!mStatus.isEmpty()) {
            params.put("status", mStatus);
        }
    }

    @Override
    protected SubscriptionEntity parseItem(JSONObject subscription) {
        SubscriptionEntity entity = new SubscriptionEntity();
        // optString turns missing fields into empty strings rather than failing.
        entity.setTitle(subscription.optString("title"));
        entity.setPlan(subscription.optString("plan"));
        entity.setStatus(subscription.optString("status"));
        entity.setDate(readDate(subscription, "createdDate"));
        entity.setNextBillingDate(readDate(subscription, "nextBillingDate"));
        return entity;
    }

    private String readDate(JSONObject subscription, String key) {
        JSONObject date = subscription.optJSONObject(key);
        // A date arrives as an object with a "$date" field and is shown as day, short month name
        // and year. A missing object gives an empty string.
        return date == null ? "" : Utility.getDate(Utility.stringToGalridexDate(date.optString("$date")), "dd MMM yyyy");
    }

    @Override
    protected void updateList() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void releaseLoading() {
        // isLoading is a static field on the adapter class, so clearing it affects every instance.
        MySubscriptionAdapter.isLoading = false;
    }

    @Override
    protected String emptyMessage() {
        return ApplicationLevel.getInstance().getSpString(R.string.no_data_found, "no_data_found");
    }
}
