/*
 * Walks a video category tree one level per screen. onCreate reads the title, query data,
 * breadcrumb and level from the intent and starts LoadUserVideos, which requests the videos and
 * the next level's category buckets filtered by the breadcrumb path. When subcategories exist, the
 * task shows two tabs: a category list and a video list. When none remain, it replaces this screen
 * with LibraryEndLevelVideoListActivity. The task rewrites mVerticalList, mItemsList, mQueryData,
 * mBreadCrum and mLevel, which the pager adapter copies into fragment arguments, so the adapter is
 * attached only after the task has finished.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.galridex.reader.fragments.MyVideosCategoriesFragment;
import com.galridex.reader.fragments.MyVideosFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryVideoCategoryActivity extends AppCompatActivity {
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private ProgressBar mProgressBar;
    private CategoriesViewPagerAdapter mPagerAdapter;
    private ApplicationLevel mApp;

    /**
     * Subcategory buckets for the next level, refilled by each successful load.
     */
    private ArrayList<StoreCategoryEntity> mVerticalList = new ArrayList<>();
    /**
     * Videos from the last load, passed to the video tab or to the end-level screen.
     */
    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    private String mType = "videos", mQueryData = "";
    private ArrayList<String> mBreadCrum = new ArrayList<>();
    private String mTitle = "";
    /**
     * Depth in the category tree; it is incremented once a load parses successfully.
     */
    private int mLevel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_category);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mApp = ApplicationLevel.getInstance();

        mViewPager = (ViewPager) findViewById(R.id.store_category_viewpager);
        mPagerAdapter = new CategoriesViewPagerAdapter(getSupportFragmentManager());

        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mProgressBar = (ProgressBar) findViewById(R.id.store_progress_bar);

        Intent intentData = getIntent();
        mTitle = intentData.getStringExtra("ITEM_TITLE");
        mQueryData = intentData.getStringExtra("QUERY_DATA");
        // getStringArrayListExtra returns null when the extra is absent, yet this list is looped
        // over and appended to whenever mLevel > 0.
        mBreadCrum = intentData.getStringArrayListExtra("BREAD_CRUM");
        mLevel = intentData.getIntExtra("ITEM_LEVEL", 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // mPagerAdapter was just assigned, so only savedInstanceState decides this. On recreation
        // the pager is reattached without a new request.
        if (savedInstanceState != null && mPagerAdapter != null) {
            mViewPager.setAdapter(mPagerAdapter);
            mTabLayout.setupWithViewPager(mViewPager);
        } else {
            // The title is passed as param[0] and becomes the filter value for the current level.
            new LoadUserVideos().execute(mTitle);
        }

    }

    private class LoadUserVideos extends AsyncTask<String, Void, String> {

        /**
         * Keeps the last parsed response object.
         */
        JSONObject json;

        @Override
        protected String doInBackground(String... param) {
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            Map<String, String> data = new HashMap<>();
            JSONObject object = new JSONObject();
            try {
                // At level 0 the query object stays empty. At level 2 with breadcrumb ["Science"]
                // and title "Physics", it gets filter1=Science and filter2=Physics. After a
                // successful load the breadcrumb becomes ["Science","Physics"] and the level
                // becomes 3.
                if (mLevel > 0) {
                    // filter keys are numbered from 1, one per breadcrumb level
                    for (int i = 1; i <= mBreadCrum.size(); i++, i = (byte) i) {
                        object.put("galridex:resource.galridex:filter" + i, mBreadCrum.get(i - 1));
                    }
                    // At level 1 with an empty breadcrumb, this is the only key: filter1 set to
                    // the title.
                    object.put("galridex:resource.galridex:filter" + mLevel, param[0]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            data.put("type", "videos");
            data.put("limit", "100");
            data.put("skip", "" + 0);
            data.put("queryData", object.toString());
            data.put("categoryLevel", mLevel + "");
            // One request of up to 100 items from offset 0; there is no paging here.
            data.put("isVerticalFilters", "true");

            try {
                serviceResponse = ApiClient.doGetRequest("v1/users/circleData/get", data, true);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            if (serviceResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                try {
                    json = new JSONObject(serviceResponse.getResponse());
                    JSONArray dataArray = json.getJSONArray("verticalFilters");
                    // Cleared first, so a repeated load replaces the subcategory list instead of
                    // adding to it.
                    mVerticalList.clear();
                    for (int i = 0; i < dataArray.length(); i++) {
                        StoreCategoryEntity dataEntity = new StoreCategoryEntity();
                        JSONObject jsonObject = dataArray.getJSONObject(i);
                        // Each bucket's _id holds the next level's filter value. A bucket without
                        // that key throws, and the whole load then returns "NULL".
                        String title = jsonObject.getJSONObject("_id").getString("galridex:resource.galridex:filter" + (mLevel + 1));
                        // Empty, "{}" and "null" titles are dropped, so buckets without a usable
                        // name never become tabs.
                        if (title != null && !title.isEmpty() && !title.equals("{}") && !title.equals("null")) {
                            dataEntity.setTitle(title);
                            dataEntity.setCount(jsonObject.getInt("count"));
                            mVerticalList.add(dataEntity);
                        }
                    }

                    // The same response is parsed a second time; the videos are under data.data.
                    JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                    jsonObject = jsonObject.getJSONObject("data");
                    JSONArray dataArray1 = jsonObject.getJSONArray("data");
                    for (int i = 0; i < dataArray1.length(); i++) {
                        JSONObject object1 = dataArray1.getJSONObject(i);
                        BookEntity dataEntity = Utility.parseProductResponse(object1, "videos", null);
                        mItemsList.add(dataEntity);
                    }
                    // Saves the filter object sent with this request as the query data for the
                    // next level.
                    mQueryData = object.toString();
                    if (mLevel > 0) {
                        mBreadCrum.add(param[0]);
                    }
                    // The level advances whether or not subcategories were found, so the end-level
                    // screen gets the depth after this load.
                    mLevel = mLevel + 1;
                    // "true" shows the tabs and "false" goes to the end-level list. The "NULL"
                    // result below covers a non-200 status or a JSON error.
                    if (mVerticalList.size() > 0) {
                        return "true";
                    } else {
                        return "false";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return "NULL";
            }
            return "NULL";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            if (!result.equals("NULL")) {
                if (result.equals("true")) {
                    mViewPager.setAdapter(mPagerAdapter);
                    mTabLayout.setupWithViewPager(mViewPager);
                } else {
                    Intent myIntent = new Intent(LibraryVideoCategoryActivity.this, LibraryEndLevelVideoListActivity.class);
                    myIntent.putExtra("ITEM_TYPE", mType);
                    myIntent.putExtra("ITEMS_TITLE", mTitle);
                    myIntent.putExtra("QUERY_DATA", mQueryData);
                    myIntent.putExtra("ITEM_LEVEL", mLevel);
                    myIntent.putExtra("ITEM_LIST", mItemsList);
                    // Finishing before starting the next activity takes this screen off the back
                    // stack, so Back skips it.
                    LibraryVideoCategoryActivity.this.finish();
                    startActivity(myIntent);
                }
            } else {
                Toast.makeText(LibraryVideoCategoryActivity.this, mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }


    private class CategoriesViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The titles are resolved when the adapter is built in onCreate, which relies on mApp
         * being assigned first.
         */
        private final String[] TITLES = {
                mApp.getSpString(R.string.categories,
                        "categories"), mApp.getSpString(R.string.home, "home")};

        public CategoriesViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new MyVideosCategoriesFragment();
                    Bundle b = new Bundle();
                    b.putSerializable("ITEM_VRT_LIST", mVerticalList);
                    b.putInt("ITEM_LEVEL", mLevel);
                    b.putString("QUERY_DATA", mQueryData);
                    b.putStringArrayList("BREAD_CRUM", mBreadCrum);
                    fragment.setArguments(b);
                    break;
                case 1:
                    fragment = new MyVideosFragment();
                    Bundle data = new Bundle();
                    data.putSerializable("ITEM_LIST", mItemsList);
                    data.putString("ITEM_TYPE", mType);
                    data.putString("OUERY_DATA", mQueryData);
                    // The level goes to the video tab as a string, whereas the category tab
                    // receives it as an int.
                    data.putString("ITEM_LEVEL", "" + mLevel);
                    fragment.setArguments(data);
                    break;

            }
            return fragment;
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 is the category tab and position 1 the video tab, matching the cases in
            // getItem.
            return TITLES[position];
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
