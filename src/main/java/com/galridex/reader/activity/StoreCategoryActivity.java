package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.fragments.StoreCategoriesFragment;
import com.galridex.reader.fragments.StoreEndLevelItemsFragment;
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

/**
 * One store category. A category with subcategories shows two tabs: its subcategories and the
 * first page of its items. A category without any opens StoreEndLevelItemListActivity in its place.
 */
public class StoreCategoryActivity extends AppCompatActivity {
    private static final String FILTER_KEY = "galridex:resource.galridex:filter";

    private ApplicationLevel mApp;
    private SessionUtility mPrefs;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private ProgressBar mProgressBar;

    private ArrayList<StoreCategoryEntity> mSubCategories = new ArrayList<>();
    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    private ArrayList<String> mBreadCrum;
    private String mType, mTitle, mQueryData, mCountryCode;
    private int mLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_category);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mViewPager = (ViewPager) findViewById(R.id.store_category_viewpager);
        mProgressBar = (ProgressBar) findViewById(R.id.store_progress_bar);

        Intent intent = getIntent();
        mType = intent.getStringExtra("ITEM_TYPE");
        mTitle = intent.getStringExtra("ITEM_TITLE");
        // The store screens send the level as an int, notifications as a string.
        mLevel = Integer.parseInt(String.valueOf(intent.getExtras().get("ITEM_LEVEL")));
        mBreadCrum = intent.getStringArrayListExtra("BREAD_CRUM");
        if (mBreadCrum == null) {
            mBreadCrum = new ArrayList<>();
        }
        // The query of this category is the query of its parents plus its own title at its level.
        try {
            String parentQuery = intent.getStringExtra("QUERY_DATA");
            JSONObject query = TextUtils.isEmpty(parentQuery) ? new JSONObject() : new JSONObject(parentQuery);
            query.put(FILTER_KEY + mLevel, mTitle);
            mQueryData = query.toString();
        } catch (JSONException e) {
            mQueryData = new JSONObject().toString();
        }
        mBreadCrum.add(mTitle);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitle);
            getSupportActionBar().setSubtitle(TextUtils.join(" > ", mBreadCrum));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        new LoadCategoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the subcategories (the filter values one level down) and, when there are any, the
     * first page of the category's items. Returns null when a request fails.
     */
    private class LoadCategoryTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> params = new HashMap<>();
            params.put("type", mType);
            params.put("queryData", mQueryData);
            params.put("level", mLevel + "");
            try {
                response = ApiClient.doGetRequest("bs/organizations/" + mApp.getOrgId() + "/categories/level/v2", params);
                if (response.getStatusCode() != 200) {
                    return null;
                }
                JSONArray categories = new JSONArray(response.getResponse());
                for (int i = 0; i < categories.length(); i++) {
                    String title = categories.getJSONObject(i).getJSONObject("_id").optString(FILTER_KEY + (mLevel + 1));
                    if (title.isEmpty() || title.equals("{}") || title.equals("null"))
                        continue;
                    StoreCategoryEntity entity = new StoreCategoryEntity();
                    entity.setTitle(title);
                    entity.setCount(categories.getJSONObject(i).getInt("count"));
                    entity.setLevel(mLevel + 1);
                    entity.setQueryData(mQueryData);
                    entity.setBreadCrum(mBreadCrum);
                    mSubCategories.add(entity);
                }
                if (mSubCategories.size() == 0) {
                    return false;
                }

                Map<String, String> itemParams = new HashMap<>();
                itemParams.put("type", mType);
                itemParams.put("limit", "12");
                itemParams.put("skip", "0");
                itemParams.put("isVerticalFilters", "false");
                itemParams.put("queryData", mQueryData);
                itemParams.put("categoryLevel", mLevel + "");
                itemParams.put("apiVersion", "6");
                if (mCountryCode != null) {
                    itemParams.put("country", mCountryCode);
                }
                response = ApiClient.doGetRequest("bs/organizations/" + mApp.getOrgId() + "/subFilters/v3", itemParams);
                if (response.getStatusCode() != 200) {
                    return null;
                }
                JSONArray data = new JSONObject(response.getResponse()).getJSONObject("sub-home").getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    if (mType.equalsIgnoreCase("courses"))
                        mItemsList.add(Utility.parseCourseResponse(mPrefs, data.getJSONObject(i), mCountryCode, mPrefs.getOrgGstRate()));
                    else
                        mItemsList.add(Utility.parseProductResponse(data.getJSONObject(i), mType, mCountryCode));
                }
                return true;
            } catch (IllegalStateException | IOException | JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean hasSubCategories) {
            if (isFinishing()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            if (hasSubCategories == null) {
                Toast.makeText(StoreCategoryActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            } else if (hasSubCategories) {
                mViewPager.setAdapter(new CategoryPagerAdapter(getSupportFragmentManager()));
                mTabLayout.setupWithViewPager(mViewPager);
            } else {
                Intent intent = new Intent(StoreCategoryActivity.this, StoreEndLevelItemListActivity.class);
                intent.putExtra("ITEMS_TYPE", mType);
                intent.putExtra("ITEMS_TITLE", mTitle);
                intent.putExtra("QUERY_DATA", mQueryData);
                intent.putExtra("ITEM_LEVEL", mLevel);
                finish();
                startActivity(intent);
            }
        }
    }

    private class CategoryPagerAdapter extends FragmentStatePagerAdapter {
        private final String[] TITLES = {mApp.getSpString(R.string.categories, "categories"),
                mApp.getSpString(R.string.home, "home")};

        CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", mType);
            Fragment fragment;
            if (position == 0) {
                fragment = new StoreCategoriesFragment();
                args.putSerializable("ITEM_VRT_LIST", mSubCategories);
                args.putInt("ITEM_LEVEL", mLevel + 1);
                args.putString("QUERY_DATA", mQueryData);
                args.putStringArrayList("BREAD_CRUM", mBreadCrum);
            } else {
                fragment = new StoreEndLevelItemsFragment();
                args.putSerializable("ITEM_LIST", mItemsList);
                // StoreEndLevelItemsFragment reads the query under this spelling and the level as
                // a string.
                args.putString("OUERY_DATA", mQueryData);
                args.putString("ITEM_LEVEL", "" + mLevel);
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
    }
}
