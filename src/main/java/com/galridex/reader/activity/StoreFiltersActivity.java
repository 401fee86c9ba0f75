/*
 * Lets the user pick filter values and a sort order for a store list, and hands them back to the
 * caller as activity result extras. onCreate reads the current query and selection from the
 * intent, checks the matching sort button and starts LoadFiltersTask. That task fetches every
 * filter type with its values and marks the ones already in mSelectedFilters. Tapping a type shows
 * its values in the adapter, and checking a value calls back into addRemoveTags, which rewrites
 * mSelectedFilters and redraws the tags. mSelectedFilters alone feeds the result, while the
 * FiltersEntity checked flags drive the list and the tags, so the two are always changed together.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.StoreFilterListAdapter;
import com.galridex.reader.entities.FiltersEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filters and sorting of a store item list. The filter values of the list's query come from the
 * server with their item counts; the checked ones show as tags. Apply returns FILTERS (a JSON
 * object of filter type to checked labels) and, when one is chosen, SORT_BY and SORT_DIR.
 */
public class StoreFiltersActivity extends AppCompatActivity {

    /**
     * Parallel arrays read at the same index: entry i is the radio button, sort field and
     * direction of one option. Both price options share the field and differ only in direction, so
     * a match needs both values, as checkSortOption does.
     */
    private static final int[] SORT_OPTION_IDS = {R.id.sort_newest, R.id.sort_price_low, R.id.sort_price_high, R.id.sort_title};
    private static final String[] SORT_BY = {"createdDate", "price", "price", "title"};
    private static final String[] SORT_DIR = {"-1", "1", "-1", "1"};

    private ApplicationLevel mApp;
    private ProgressBar mProgressBar;
    private RadioGroup mSortGroup;
    private LinearLayout mTagsContainer;
    private ListView mFilterTypesList;
    private StoreFilterListAdapter mAdapter;
    /**
     * Values per filter type in insertion order. LoadFiltersTask fills it before the UI reads it,
     * and the tags follow the order of mFilterTypes.
     */
    private LinkedHashMap<String, ArrayList<FiltersEntity>> mFilters = new LinkedHashMap<>();
    private ArrayList<String> mFilterTypes = new ArrayList<>();
    /**
     * Maps a filter type to a JSONArray of checked labels. A type with no checked label is
     * removed, never left as an empty array.
     */
    private JSONObject mSelectedFilters;
    private String mType, mQueryData, mCountryCode;
    private int mLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_filters);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mApp = ApplicationLevel.getInstance();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mApp.getSpString(R.string.store_filter_and_sort, "store_filter_and_sort"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        mType = intent.getStringExtra("ITEM_TYPE");
        mQueryData = intent.getStringExtra("QUERY_DATA");
        mLevel = intent.getIntExtra("ITEM_LEVEL", 1);
        try {
            // Text that does not parse as JSON starts the screen with nothing selected instead of
            // failing.
            mSelectedFilters = new JSONObject(intent.getStringExtra("FILTERS"));
        } catch (JSONException e) {
            mSelectedFilters = new JSONObject();
        }
        SessionUtility prefs = SessionUtility.getInstance(this);
        // mCountryCode stays null unless a country code is required, and then the country
        // parameter is left out of the request.
        if (prefs.isCountryCodeRequired()) {
            mCountryCode = prefs.getCountryCode();
        }

        mProgressBar = (ProgressBar) findViewById(R.id.store_progress_bar);
        mTagsContainer = (LinearLayout) findViewById(R.id.filter_tags_container);
        mSortGroup = (RadioGroup) findViewById(R.id.store_sort_group);
        // Restores the caller's sort. If SORT_BY or SORT_DIR is missing or names no known option,
        // no button is checked.
        checkSortOption(intent.getStringExtra("SORT_BY"), intent.getStringExtra("SORT_DIR"));

        RecyclerView valuesList = (RecyclerView) findViewById(R.id.filter_values_list);
        valuesList.setLayoutManager(new LinearLayoutManager(this));
        // Starts with no values; the first type's values are shown once loading finishes.
        mAdapter = new StoreFilterListAdapter(this, null, "");
        valuesList.setAdapter(mAdapter);

        mFilterTypesList = (ListView) findViewById(R.id.filter_types_list);
        // The position indexes mFilterTypes, the same list the ArrayAdapter shows, so the tapped
        // row and the type stay in step.
        mFilterTypesList.setOnItemClickListener((parent, view, position, id) -> {
            String type = mFilterTypes.get(position);
            mAdapter.updateData(mFilters.get(type), type);
        });

        Button clearButton = (Button) findViewById(R.id.filter_clear_button);
        clearButton.setText(mApp.getSpString(R.string.store_clear_filters, "store_clear_filters"));
        clearButton.setOnClickListener(v -> clearFilters());
        Button applyButton = (Button) findViewById(R.id.filter_apply_button);
        applyButton.setText(mApp.getSpString(R.string.store_apply_filters, "store_apply_filters"));
        applyButton.setOnClickListener(v -> applyFilters());

        new LoadFiltersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called by StoreFilterListAdapter when a value is checked or unchecked. Price takes one value
     * only, so checking a price replaces the one checked before.
     */
    public void addRemoveTags(String type, String label, boolean isChecked, int position) {
        try {
            // Takes the type's current labels, drops any copy of this label, then adds it back at
            // the end when checked, so a label appears at most once.
            JSONArray labels = mSelectedFilters.optJSONArray(type);
            // For price the old labels are ignored, so the result holds only the newly checked
            // value, or nothing when unchecking. For example, checking "Paid" after "Free" leaves
            // ["Paid"].
            if (labels == null || type.equals("price")) {
                labels = new JSONArray();
            }
            JSONArray updated = new JSONArray();
            for (int i = 0; i < labels.length(); i++) {
                if (!labels.getString(i).equals(label))
                    updated.put(labels.getString(i));
            }
            if (isChecked)
                updated.put(label);
            // An empty list removes the type from the JSON, so the result never carries empty
            // filters.
            if (updated.length() > 0)
                mSelectedFilters.put(type, updated);
            else
                mSelectedFilters.remove(type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The tags are rebuilt after every change, even when a JSONException stopped the update.
        showTags();
    }

    /**
     * One tag per checked value; tapping a tag unchecks its value.
     */
    private void showTags() {
        // Rebuilt from scratch from the checked flags, in type order and then in value order.
        mTagsContainer.removeAllViews();
        for (String type : mFilterTypes) {
            for (FiltersEntity filter : mFilters.get(type)) {
                if (!filter.isChecked())
                    continue;
                TextView tag = (TextView) getLayoutInflater().inflate(R.layout.store_category_tags_view, mTagsContainer, false);
                tag.setText(mApp.getSpString(R.string.store_filter_tag, "store_filter_tag", filter.getLabel()));
                // Clears the flag first so the adapter and the rebuilt tags agree, then updates
                // the JSON through the same path a checkbox uses.
                tag.setOnClickListener(v -> {
                    filter.setChecked(false);
                    mAdapter.notifyDataSetChanged();
                    addRemoveTags(type, filter.getLabel(), false, 0);
                });
                mTagsContainer.addView(tag);
            }
        }
    }

    private void checkSortOption(String sortBy, String sortDir) {
        for (int i = 0; i < SORT_OPTION_IDS.length; i++) {
            // For example, sortBy "price" with sortDir "-1" matches only index 2 and checks
            // sort_price_high.
            if (SORT_BY[i].equals(sortBy) && SORT_DIR[i].equals(sortDir))
                mSortGroup.check(SORT_OPTION_IDS[i]);
        }
    }

    /**
     * Resets the checked flags, the JSON selection and the sort together. The caller gets nothing
     * until Apply is pressed.
     */
    private void clearFilters() {
        for (ArrayList<FiltersEntity> values : mFilters.values()) {
            for (FiltersEntity filter : values) {
                filter.setChecked(false);
            }
        }
        mSelectedFilters = new JSONObject();
        mSortGroup.clearCheck();
        mAdapter.notifyDataSetChanged();
        showTags();
    }

    private void applyFilters() {
        Intent result = new Intent();
        result.putExtra("FILTERS", mSelectedFilters.toString());
        for (int i = 0; i < SORT_OPTION_IDS.length; i++) {
            // With no button checked the id is -1, which matches none, so the result carries
            // FILTERS only and no sort extras.
            if (mSortGroup.getCheckedRadioButtonId() == SORT_OPTION_IDS[i]) {
                result.putExtra("SORT_BY", SORT_BY[i]);
                result.putExtra("SORT_DIR", SORT_DIR[i]);
            }
        }
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leaves the same way Back does, with no result set, so the caller receives no
            // filters.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the filter types of the list's query, each with its values and their item counts:
     * {"price": [{"label": "Free", "count": 3}, ...], "language": [...]}.
     */
    private class LoadFiltersTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Starts with Utility.NULL_STATUS_CODE, so a request that throws falls through to the
            // status check and returns false.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> qsParams = new HashMap<>();
            qsParams.put("type", mType);
            // A missing or empty query is sent as an empty JSON object, "{}".
            qsParams.put("queryData", mQueryData == null || mQueryData.isEmpty() ? new JSONObject().toString() : mQueryData);
            // The level is 1 when the ITEM_LEVEL extra was absent.
            qsParams.put("categoryLevel", mLevel + "");
            if (mCountryCode != null) {
                qsParams.put("country", mCountryCode);
            }
            try {
                response = ApiClient.doGetRequest("bs/organizations/" + mApp.getOrgId() + "/filters", qsParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() != 200) {
                return false;
            }
            try {
                JSONObject filtersJson = new JSONObject(response.getResponse());
                // names() is null for an empty object, and the loop condition treats that as no
                // types. Types are stored in the order names() returns them.
                JSONArray types = filtersJson.names();
                for (int i = 0; types != null && i < types.length(); i++) {
                    String type = types.getString(i);
                    JSONArray values = filtersJson.getJSONArray(type);
                    // Values the caller had already selected are marked checked here, so the list
                    // opens with them ticked.
                    JSONArray checkedLabels = mSelectedFilters.optJSONArray(type);
                    ArrayList<FiltersEntity> filters = new ArrayList<>();
                    for (int j = 0; j < values.length(); j++) {
                        FiltersEntity filter = new FiltersEntity();
                        filter.setLabel(values.getJSONObject(j).getString("label"));
                        // optInt gives 0 when a value has no count.
                        filter.setCount(values.getJSONObject(j).optInt("count"));
                        for (int k = 0; checkedLabels != null && k < checkedLabels.length(); k++) {
                            if (checkedLabels.getString(k).equals(filter.getLabel()))
                                filter.setChecked(true);
                        }
                        filters.add(filter);
                    }
                    mFilters.put(type, filters);
                    // mFilters and mFilterTypes are filled on the worker thread and are only read
                    // by the UI from onPostExecute on.
                    mFilterTypes.add(type);
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            // Nothing is touched once the activity is finishing.
            if (isFinishing()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            if (!loaded) {
                Toast.makeText(StoreFiltersActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                return;
            }
            // The type list appears only after a successful load. On failure it stays empty and
            // only the toast shows.
            mFilterTypesList.setAdapter(new ArrayAdapter<>(StoreFiltersActivity.this, android.R.layout.simple_list_item_1, mFilterTypes));
            if (mFilterTypes.size() > 0) {
                // Opens on the first type's values.
                mAdapter.updateData(mFilters.get(mFilterTypes.get(0)), mFilterTypes.get(0));
            }
            showTags();
        }
    }
}
