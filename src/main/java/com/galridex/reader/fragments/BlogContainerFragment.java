/*
 * Fetches a blog list and its category counts with one GET request on a background task, then
 * builds a three-page pager of all blogs, categories and favourites. The task fills the rssItems
 * and mCategories fields, and the pager adapter later hands those same fields to its pages through
 * argument bundles. The tab strip is either the host activity's or the fragment's own, depending
 * on an argument. When the fragment's view is rebuilt and the blog list is already filled, no
 * request is made and the pager is set up again from the data it holds.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogContainerFragment extends Fragment {

    private ViewPager mViewPager;
    private TabLayout tabs;
    private Activity mActivity;
    private ApplicationLevel mApp;
    private ProgressBar mProgressBar;
    /**
     * Public so the current load can be reached from outside; onActivityCreated cancels it before
     * starting a new one.
     */
    public LoadBlogsTask mLoadBlogsTask;
    /**
     * Written by LoadBlogsTask.doInBackground and read by pages 0 and 2 of the pager; being
     * non-empty is what skips a new request.
     */
    ArrayList<RSSItem> rssItems = new ArrayList<>();
    private ArrayList<StoreCategoryEntity> mCategories = new ArrayList<>();

    /**
     * Keeps the host activity so onCreateView can reach the activity-level TabLayout and set its
     * title.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.blog_container_fragment, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.rss_progress_bar);
        mViewPager = (ViewPager) view.findViewById(R.id.blogs_view_pager);

        mApp = ApplicationLevel.getInstance();
        Bundle bundle = getArguments();
        // Only an explicit true for IS_FROM_HOME uses the activity's tabs; a missing key, false or
        // no arguments falls back to the fragment's own scrollable strip.
        if(bundle != null && bundle.containsKey("IS_FROM_HOME") && bundle.getBoolean("IS_FROM_HOME")){
            tabs = (TabLayout) mActivity.findViewById(R.id.tabs);
            view.findViewById(R.id.tabScrollable).setVisibility(View.GONE);
            mActivity.setTitle(mApp.getSpString(R.string.BLOGS_TAB,"BLOGS_TAB"));
        } else {
            tabs = (TabLayout) view.findViewById(R.id.tabScrollable);
        }

        // Whichever TabLayout was chosen is made visible; in the home case the fragment's own
        // strip stays gone.
        tabs.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // An empty list means nothing has been loaded yet; a filled list goes straight to setupUI
        // without a network call.
        if(rssItems.size() == 0) {
            if (mLoadBlogsTask != null) {
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older
                // task cannot set up the UI after this one starts.
                mLoadBlogsTask.cancel(true);
            }
            mLoadBlogsTask = new LoadBlogsTask();
            // The thread-pool executor lets this load run alongside other AsyncTasks instead of
            // queuing on the default serial executor.
            mLoadBlogsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            setupUI();
        }
    }

    public class LoadBlogsTask extends AsyncTask<Void , String, String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String isSuccess = "false";
            String errorResult = "";
            // Keeps response non-null when the request throws, so the checks below still run on an
            // empty body.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String , String> queryParams = new HashMap<>();
            queryParams.put("limit","100");
            queryParams.put("skip","0");

            try {
                response = ApiClient.doGetRequest("blogslist/get", queryParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                errorResult = "false";
            } catch (IOException e) {
                e.printStackTrace();
                errorResult = "false";
            }
            // This body text is passed back as the result; onPostExecute treats anything other
            // than "true" as a failure and shows the generic toast.
            if(response.getResponse().equals("Auth token do not match")){
                return "Auth token do not match";
            }
            // The expected body holds blogs.data as an array of items and categories as an array
            // of objects with _id.filter and count.
            if(response.getStatusCode() == 200){
                try {
                    JSONObject jsonObj = new JSONObject(response.getResponse());
                    jsonObj = jsonObj.getJSONObject("blogs");
                    JSONArray jsonArr = jsonObj.getJSONArray("data");
                    // The list is cleared only after blogs.data has been found; a JSONException
                    // while reading an item leaves what was added so far, and the result stays
                    // "false".
                    rssItems.clear();

                    for (int i=0 ; i< jsonArr.length() ; i++){
                        rssItems.add(getBlogItem(jsonArr.getJSONObject(i)));
                    }

                    // The body is parsed again because jsonObj now points at the inner blogs
                    // object, not the root.
                    jsonArr = new JSONObject(response.getResponse()).getJSONArray("categories");
                    mCategories.clear();

                    for (int i=0 ; i< jsonArr.length() ; i++){
                        StoreCategoryEntity category = new StoreCategoryEntity();
                        category.setTitle(jsonArr.getJSONObject(i).getJSONObject("_id").getString("filter"));
                        category.setCount(jsonArr.getJSONObject(i).getInt("count"));
                        mCategories.add(category);
                    }

                    isSuccess = "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // A thrown request gives "false" here; a non-200 status without an exception gives
                // "", which onPostExecute also handles as a failure.
                isSuccess = errorResult;
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(String aBoolean) {
            mProgressBar.setVisibility(View.GONE);
            if(aBoolean.equalsIgnoreCase("true")) {
                setupUI();
            }else{
                // getActivity is null once the fragment is detached, so the toast is shown only
                // while it is added.
                if (isAdded())
                    Toast.makeText(getActivity(),
                            mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"),Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Builds a new pager adapter over the child fragment manager and links the tabs to it. When
     * the fragment is not yet added, it waits 100 ms on the calling thread and checks once more;
     * if the fragment is still not added, the pager is left without an adapter.
     */
    private void setupUI() {
        if(!isAdded()) {
            // Give the fragment a moment to attach before retrying
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(isAdded()) {
                BlogsPagerAdapter blogsPagerAdapter = new BlogsPagerAdapter(getChildFragmentManager());
                mViewPager.setAdapter(blogsPagerAdapter);
                tabs.setupWithViewPager(mViewPager);
            }
        }else{
            BlogsPagerAdapter blogsPagerAdapter = new BlogsPagerAdapter(getChildFragmentManager());
            mViewPager.setAdapter(blogsPagerAdapter);
            tabs.setupWithViewPager(mViewPager);
        }

    }

    /**
     * "galridex:resource" and "createdDate.$date" are required and throw; the other fields fall back
     * to "", false or the given sizes.
     */
    private RSSItem getBlogItem(JSONObject jsonObject) throws JSONException {
        RSSItem item = new RSSItem();
        JSONObject jsonItem = jsonObject.getJSONObject("galridex:resource");
        item.setId(jsonObject.getString("_id"));
        item.setAuthor(jsonItem.optString("galridex:author",""));
        item.setDescription(jsonItem.optString("galridex:text",""));
        item.setLink(jsonItem.optString("galridex:url",""));
        item.setTitle(jsonItem.optString("galridex:title",""));
        item.setDeepLink(jsonItem.optString("galridex:appDeepLink",""));
        item.setCover(jsonItem.optBoolean("galridex:cover",false));
        if(item.isCover()) {
            item.setImgHeight(jsonItem.optInt("galridex:coverHeight", 600));
            item.setImgWidth(jsonItem.optInt("galridex:coverWidth", 400));
        }

        JSONObject dateObject = jsonObject.getJSONObject("createdDate");
        item.setPubdate(Utility.stringToGalridexDate(dateObject.getString("$date")));

        return item;
    }

    /**
     * Serves three pages. Position 0 is the full blog list with IS_FAV false and position 1 is the
     * category list. Any other position, which is only 2 given getCount, is a blog list with
     * IS_FAV true, and BlogsListFragment replaces that list with items loaded from its local
     * database.
     */
    private class BlogsPagerAdapter extends FragmentPagerAdapter {
        public BlogsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Bundle bundle;

            switch (position) {
                case 0:
                    fragment = new BlogsListFragment();
                    bundle = new Bundle();
                    bundle.putSerializable("BLOG_ITEM_LIST",rssItems);
                    bundle.putBoolean("IS_FAV",false);
                    fragment.setArguments(bundle);
                    break;

                case 1:
                    fragment = new BlogsCategoryListFragment();
                    bundle = new Bundle();
                    bundle.putSerializable("BLOG_CATEGORIES_LIST",mCategories);
                    fragment.setArguments(bundle);
                    break;

                default:
                    fragment = new BlogsListFragment();
                    bundle = new Bundle();
                    bundle.putSerializable("BLOG_ITEM_LIST",rssItems);
                    bundle.putBoolean("IS_FAV",true);
                    fragment.setArguments(bundle);
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 0:
                        return mApp.getSpString(R.string.BLOGS_TAB,"BLOGS_TAB");
                    case 1:
                        return mApp.getSpString(R.string.categories,"categories");
                }
            return mApp.getSpString(R.string.favourites,"favourites");

        }
    }
}
