/*
 * Fetches the assessments of the store package whose id is in StorePackageDetailActivity.packageId
 * and shows them in a grid. onActivityCreated binds the adapter to the static BS_ASSESSMENT_LIST
 * and starts LoadPackageAssessment only when that list is empty. The task parses into its own list
 * in the background, and onPostExecute appends those entries on the main thread and refreshes the
 * adapter. onDestroyView clears the list and cancels the task, so the next view fetches again.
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
import com.galridex.reader.adapters.StorePackageDetailPageAssessmentListAdapter;
import com.galridex.reader.entities.AssessmentEntity;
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

public class BookstorePackageDetailPageAssessmentListFragment extends Fragment {
    private StorePackageDetailPageAssessmentListAdapter mAdapter;
    public RecyclerView bsBooksGridView;
    public ProgressBar mProgressBar;

    /**
     * Static, so one list is shared by every instance of this fragment in the process.
     */
    public static ArrayList<AssessmentEntity> BS_ASSESSMENT_LIST = new ArrayList<>();
    private LoadPackageAssessment mLoadPackageAssessment;
    /**
     * Copied once when the fragment is constructed; a later change to the activity's field is not
     * seen.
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
        // Column count comes from the assessment_catagory_columns integer resource.
        bsBooksGridView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.assessment_catagory_columns)));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new StorePackageDetailPageAssessmentListAdapter(mActivity, BS_ASSESSMENT_LIST);
        bsBooksGridView.setAdapter(mAdapter);

        // A non-empty list means entries are already loaded, so only the spinner is hidden.
        if (BS_ASSESSMENT_LIST.size() == 0) {
            mLoadPackageAssessment = new LoadPackageAssessment();
            mLoadPackageAssessment.execute(packageId);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        bsBooksGridView = null;
        // Emptied here so the next onActivityCreated finds nothing and fetches again.
        BS_ASSESSMENT_LIST.clear();
        if (mLoadPackageAssessment != null) {
            mLoadPackageAssessment.cancel(true);
        }
        super.onDestroyView();
    }

    private class LoadPackageAssessment extends AsyncTask<String, Void, String> {
        private final ArrayList<AssessmentEntity> mLoadedEntries = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {

            // Fallback response used when the request throws; it then skips parsing unless its
            // status is 200.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            String url = "packages/" + params[0] + "/assessments";
            // No query parameters are sent for this endpoint.
            final Map<String, String> map = new HashMap<>();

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
                        AssessmentEntity entity = new AssessmentEntity();
                        // Each item's fields sit under its "galridex:resource" object. A missing
                        // object or title aborts parsing, and items already added are kept.
                        JSONObject obj = dataArray.getJSONObject(i).getJSONObject("galridex:resource");

                        // Id, author and thumbnail are blank and discount and price are "0"; only
                        // publisher, title and question count come from the response, publisher
                        // and count defaulting to "".
                        entity.setAssessmentId("");
                        entity.setAuthor("");
                        entity.setPublisher(obj.optString("galridex:publisher", ""));
                        entity.setTitle(obj.getString("galridex:title"));
                        entity.setThumbnailUrl("");
                        entity.setTotalQuestionCount(obj.optString("galridex:totalQuestions", ""));
                        entity.setDiscount("0");
                        entity.setMrp("0");

                        // Collected here and appended to the static list on the main thread
                        // without clearing it first.
                        mLoadedEntries.add(entity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The return value is unused; onPostExecute works only from mLoadedEntries.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            BS_ASSESSMENT_LIST.addAll(mLoadedEntries);
            mProgressBar.setVisibility(View.GONE);
            // The spinner is hidden either way, but the adapter is refreshed only when there are
            // entries, so a failed load leaves an empty grid.
            if (BS_ASSESSMENT_LIST != null && BS_ASSESSMENT_LIST.size() > 0)
                mAdapter.upDateEntries(BS_ASSESSMENT_LIST);
        }
    }
}
