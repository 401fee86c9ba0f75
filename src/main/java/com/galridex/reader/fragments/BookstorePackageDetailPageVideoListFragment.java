/*
 * Shows the videos of one store package in a grid, fetching them from the server and keeping them
 * in a static list that every instance shares. onActivityCreated builds the adapter over
 * BS_VIDEO_LIST and starts LoadPackageVideos only when that list is empty; otherwise it hides the
 * progress bar and shows what is already held. The task sends a GET with an optional country
 * parameter, parses the response's data array off the main thread, and onPostExecute appends the
 * results and refreshes the adapter. onDestroyView clears the list and cancels the task, so the
 * next view fetches again.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.adapters.VideoListAdapter;
import com.galridex.reader.entities.BookEntity;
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

public class BookstorePackageDetailPageVideoListFragment extends Fragment implements VideoListAdapter.OnItemClickListener {
    private RecyclerView bsVideosGridView;
    public Activity mActivity;
    private VideoListAdapter mAdapter;
    private SessionUtility mPrefs;
    LoadPackageVideos mLoadPackageVideos;
    /**
     * Read from the activity's static field when the fragment object is created, so the activity
     * must set packageId before this fragment is instantiated.
     */
    String packageId = StorePackageDetailActivity.packageId;
    private String mCountryCode;
    /**
     * Static, so its contents outlive any single fragment instance until onDestroyView clears
     * them.
     */
    public static ArrayList<BookEntity> BS_VIDEO_LIST = new ArrayList<BookEntity>();
    public ProgressBar mProgressBar;

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.store_videos_grid_layout, container, false);
        bsVideosGridView = (RecyclerView) rootView.findViewById(R.id.videos_gridview);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.video_progress_bar);
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        bsVideosGridView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger((R.integer.video_columns_count_extra))));

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPrefs = SessionUtility.getInstance(mActivity);
        // When the session does not require a country, mCountryCode stays null and the request
        // omits the country parameter.
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }

        mAdapter = new VideoListAdapter(mActivity, BS_VIDEO_LIST, this);
        bsVideosGridView.setAdapter(mAdapter);

        // A non-empty list means data is already loaded, so no request is made and the spinner is
        // simply hidden.
        if (BS_VIDEO_LIST.size() == 0) {
            mLoadPackageVideos = new LoadPackageVideos();
            mLoadPackageVideos.execute(packageId);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }

    }

    @Override
    public void onItemClick(BookEntity item) {

    }

    @Override
    public void onDestroyView() {
        bsVideosGridView = null;
        BS_VIDEO_LIST.clear();
        if (mLoadPackageVideos != null) {
            // cancel(true) interrupts the background fetch, and a cancelled task adds nothing
            // to the static list.
            mLoadPackageVideos.cancel(true);
        }
        super.onDestroyView();
    }

    private class LoadPackageVideos extends AsyncTask<String, Void, String> {
        private final ArrayList<BookEntity> mLoadedVideos = new ArrayList<BookEntity>();

        @Override
        protected String doInBackground(String... params) {
            // Starts with a non-200 status so that an exception from doGetRequest skips parsing
            // and the task ends with nothing loaded.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> urlParams = new HashMap<String, String>();
            if (mCountryCode != null) {
                urlParams.put("country", mCountryCode);
            }
            // For a packageId of "42" this gives "/packages/42/videos".
            String url = "/packages/" + params[0] + "/videos";
            try {
                serviceResponse = ApiClient.doGetRequest(url, urlParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (serviceResponse.getStatusCode() == 200) {
                String responseString = serviceResponse.getResponse();
                try {
                    JSONObject object = new JSONObject(responseString);
                    JSONArray jsonArray = object.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject bookJson = jsonArray.getJSONObject(i);
                        BookEntity bookEntity = Utility.parseProductResponse(bookJson, "videos", mCountryCode);
                        // Collected in a task-local list that onPostExecute moves into the
                        // static list on the main thread; a JSON error partway leaves the items
                        // parsed so far in place.
                        mLoadedVideos.add(bookEntity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The result is unused; onPostExecute reads mLoadedVideos instead.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mProgressBar.setVisibility(View.GONE);
            BS_VIDEO_LIST.addAll(mLoadedVideos);
            // With no videos loaded the spinner still hides, but the adapter is not refreshed and
            // the grid stays empty.
            if (BS_VIDEO_LIST != null && BS_VIDEO_LIST.size() > 0) {
                mAdapter.upDateEntries(BS_VIDEO_LIST);
            }
        }
    }
}
