/*
 * The view reads ITEM_TYPE, binds a StorePackageDetailPageBookListAdapter to BS_BOOK_LIST and,
 * when the list is empty, runs LoadPackageBooks with the package id copied from
 * StorePackageDetailActivity.packageId. The task chooses the courses or books endpoint from the
 * type and parses each item into a BookEntity in the background. onPostExecute then adds those
 * entities to the list on the main thread and refreshes the adapter, and onDestroyView cancels a
 * running task.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.adapters.StorePackageDetailPageBookListAdapter;
import com.galridex.reader.entities.BookEntity;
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
 * Shows a package's courses or eBooks in a grid, chosen by the ITEM_TYPE argument. Entries live in
 * a list of each instance, cleared on view destruction.
 */
public class BookstorePackageDetailPageBookListFragment extends Fragment {
    private StorePackageDetailPageBookListAdapter mAdapter;
    public RecyclerView bsBooksGridView;
    public ProgressBar mProgressBar;
    /**
     * Compared ignoring case against "courses" and "eBooks"; null when the argument is missing.
     */
    private String mType;

    /**
     * Despite the constant-style name this is an ordinary field of each instance.
     */
    public ArrayList<BookEntity> BS_BOOK_LIST = new ArrayList<>();
    LoadPackageBooks mLoadPackageBooks;
    /**
     * Copied once when the fragment is constructed, from the activity's static field.
     */
    String packageId = StorePackageDetailActivity.packageId;

    public Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookstore_books_fragment, container, false);
        bsBooksGridView = (RecyclerView) view.findViewById(R.id.bs_books_gridview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.bookstore_progress_bar);
        // Uses the same column-count resource as the assessment grid.
        bsBooksGridView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.assessment_catagory_columns)));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("ITEM_TYPE")) {
            mType = args.getString("ITEM_TYPE");
        }
        // The adapter also receives the type.
        mAdapter = new StorePackageDetailPageBookListAdapter(mActivity, BS_BOOK_LIST, mType);
        bsBooksGridView.setAdapter(mAdapter);

        // A fresh view fetches only when the list is empty. onDestroyView normally
        // guarantees that.
        if (BS_BOOK_LIST.size() == 0) {
            mLoadPackageBooks = new LoadPackageBooks();
            mLoadPackageBooks.execute(packageId);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        bsBooksGridView = null;
        BS_BOOK_LIST.clear();
        // Cancelling keeps onPostExecute from adding entries to the just-cleared list.
        if (mLoadPackageBooks != null) {
            mLoadPackageBooks.cancel(true);
        }
        super.onDestroyView();
    }

    private class LoadPackageBooks extends AsyncTask<String, Void, String> {
        private final ArrayList<BookEntity> mLoaded = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {

            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            String url = null;
            final Map<String, String> map = new HashMap<>();

            // Endpoint by type: for package p1, "courses" gives "/packages/p1/courses" and
            // "eBooks" gives "/packages/p1/books".
            if (mType.equalsIgnoreCase("courses"))
                url = "/packages/" + params[0] + "/courses";
            else if (mType.equalsIgnoreCase("eBooks"))
                url = "/packages/" + params[0] + "/books";

            // Request failures are only logged; the fallback response's status then decides
            // whether parsing runs.
            try {
                serviceResponse = ApiClient.doGetRequest(url, map);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                    JSONArray dataArray = jsonObject.getJSONArray("data");

                    for (int i = 0; i < dataArray.length(); i++) {
                        BookEntity entity = new BookEntity();
                        JSONObject obj = dataArray.getJSONObject(i);
                        // Titles and metadata come from "galridex:resource". Ids come from the outer
                        // object for courses and from the resource's "id" for eBooks.
                        JSONObject subObj = obj.getJSONObject("galridex:resource");

                        // A missing resource object or title throws JSONException and ends the
                        // loop; entities already collected in mLoaded are kept.
                        entity.setTitle(subObj.getString("galridex:title"));
                        if (mType.equalsIgnoreCase("courses")) {
                            // Courses take their id from the outer "_id" and put the subject
                            // category in the publisher slot.
                            entity.setBookId(obj.getString("_id"));
                            entity.setPublisher(subObj.optString("galridex:subject-category", ""));
                            // Cover URL is built from the id, e.g. id abc gives BASE_URL +
                            // "courses/abc/cover".
                            entity.setThumbnailUrl(ApiClient.BASE_URL + "courses/" + obj.getString("_id") + "/cover");
                        } else if (mType.equalsIgnoreCase("eBooks")) {
                            entity.setBookId(subObj.getString("id"));
                            entity.setAuthor(subObj.optString("galridex:authors", ""));
                            entity.setPublisher(subObj.optString("galridex:publisher", ""));
                            // eBook covers follow the same pattern under "books/".
                            entity.setThumbnailUrl(ApiClient.BASE_URL + "books/" + subObj.getString("id") + "/cover");
                        }

                        // Every entry is priced "0".
                        entity.setPrice("0");
                        // Collected in the task's own list; onPostExecute adds them to BS_BOOK_LIST
                        // on the main thread.
                        mLoaded.add(entity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The return value is unused; onPostExecute reads only mLoaded.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            BS_BOOK_LIST.addAll(mLoaded);
            mProgressBar.setVisibility(View.GONE);
            // The spinner is hidden regardless, and the adapter is refreshed only when the list
            // holds entries.
            if (BS_BOOK_LIST != null && BS_BOOK_LIST.size() > 0)
                mAdapter.upDateEntries(BS_BOOK_LIST);
        }
    }
}
