/*
 * Loads a book's bookmarks from the server, lists them in a RecyclerView and hands the chosen one
 * back to the host activity. onActivityCreated reads the book id from the arguments and starts
 * LoadAnnotationsTask unless the list already holds entries. The task fetches and parses in the
 * background into mBookMarksList, the same list the adapter holds, and onPostExecute picks a UI
 * outcome from a status string. Clicks and deletions come back through the adapter's listener
 * callbacks, and onDestroyView cancels a running task.
 */
package com.galridex.reader.fragments;

import android.content.Context;
import android.content.Intent;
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

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AnnotationsActivity2;
import com.galridex.reader.adapters.AnnotationAdapter;
import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksFragment extends Fragment implements AnnotationAdapter.OnItemClickListener {

    private AnnotationAdapter mAdapter;
    /**
     * The adapter gets this same instance in onCreateView and parseBookmarksData refills it in
     * place, so its entries outlive a recreated view for as long as the fragment lives.
     */
    private ArrayList<BookmarkEntity> mBookMarksList = new ArrayList<>();
    private LoadAnnotationsTask mLoadAnnotationsTask;
    private Context mContext;
    /**
     * Book id from the "BOOK_ID_EXIST" argument, appended to the bookmarks URL; it stays null when
     * no arguments were set.
     */
    private String mBookIdExist;
    private TextView mNoDataTextView;
    private ProgressBar mProgressBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for network checks, toasts, the layout manager and the adapter, including from
        // inside the task.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.annotations_fragment, container, false);
        mNoDataTextView = (TextView) view.findViewById(R.id.no_data_message);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.annotations_recycler_view);

        mProgressBar = (ProgressBar) view.findViewById(R.id.annotation_progress_bar);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new AnnotationAdapter(mContext, mBookMarksList, this);
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mBookIdExist = args.getString("BOOK_ID_EXIST");
        }

        // Only an empty list triggers a fetch. A recreated view with entries kept just hides the
        // spinner, since onCreateView already gave the adapter that list.
        if (mBookMarksList.size() == 0)
            loadBookmarks();
        else
            mProgressBar.setVisibility(View.GONE);

    }

    @Override
    public void onDestroyView() {
        if (mLoadAnnotationsTask != null) {
            // Cancelling means AsyncTask calls onCancelled instead of onPostExecute, so the result
            // is not applied to a destroyed view.
            mLoadAnnotationsTask.cancel(true);
        }
        super.onDestroyView();
    }

    private void loadBookmarks() {
        // An earlier task is cancelled before a new one replaces it in mLoadAnnotationsTask.
        if (mLoadAnnotationsTask != null) {
            mLoadAnnotationsTask.cancel(true);
        }
        mLoadAnnotationsTask = new LoadAnnotationsTask();
        mLoadAnnotationsTask.execute();
    }

    private class LoadAnnotationsTask extends AsyncTask<Void, Void, String> {
        /**
         * Outcome read by onPostExecute: "true", "no_data", "false", "no_internet" or the
         * auth-mismatch text.
         */
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            if (Utility.isInternetConnected(mContext)) {
                // Fallback with an empty body, so a request that throws still leaves an object to
                // inspect below.
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                final String url = "activities/bookmarks/" + mBookIdExist;
                Map<String, String> map = new HashMap<>();
                // Requests only the first page of at most 100 bookmarks.
                map.put("limit", "100");
                map.put("skip", "0");
                try {
                    serviceResponse = ApiClient.doGetRequest(url, map);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    result = "false";
                }
                // The server reports a rejected session with this exact body text; it is checked
                // before the status code and ends the task at once.
                if (serviceResponse.getResponse().equals("Auth token do not match")) {
                    result = "Auth token do not match";
                    return result;
                }
                if (serviceResponse.getStatusCode() == 200) {

                    try {
                        // A malformed body is only logged; parseBookmarksData clears the list
                        // first, so it holds whatever items were parsed before the failure.
                        parseBookmarksData(serviceResponse.getResponse());
                    } catch (JSONException jsonEx) {
                        jsonEx.printStackTrace();
                    }

                    // A 200 reply with "data": [] leaves the list empty and gives "no_data".
                    if (mBookMarksList.size() > 0) {
                        result = "true";
                    } else {
                        result = "no_data";
                    }
                } else {
                    result = "false";
                }
            } else {
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            mProgressBar.setVisibility(View.GONE);
            switch (result) {
                case "Auth token do not match":
                    // On an auth mismatch the user is sent to the login screen and the host
                    // activity is finished.
                    this.cancel(true);
                    Utility.startLoginActivity(mContext);
                    getActivity().finish();
                    break;
                case "true":
                    // updateEntries receives the same list the adapter was built with.
                    mAdapter.updateEntries(mBookMarksList);
                    setNoDataMessageVisibility();
                    break;

                case "false":
                    // Covers both a thrown request and any non-200 status.
                    Toast.makeText(mContext, getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                    break;

                case "no_data":
                    setNoDataMessageVisibility();
                    break;

                case "no_internet":
                    Toast.makeText(mContext, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    private void parseBookmarksData(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        JSONArray dataArray = jsonObject.getJSONArray("data");

        // Clearing in place keeps the adapter's reference to this list valid.
        if (mBookMarksList != null) {
            mBookMarksList.clear();
        } else {
            mBookMarksList = new ArrayList<>();
        }

        String dateString;
        // Reads timestamps with milliseconds and a literal Z as UTC;
        // Utility.getTimeDifferenceFromDate uses it to build the created-date text.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject obj = dataArray.getJSONObject(i);

            BookmarkEntity bookmarkEntity = new BookmarkEntity();

            // "_id", "documentId", "selected-text" and "createdDate.$date" are required; a missing
            // one throws JSONException and stops the loop.
            bookmarkEntity.setId(obj.getString("_id"));
            bookmarkEntity.setCourseId(obj.getString("documentId"));

            if (obj.has("segments"))
                bookmarkEntity.setItemTitle(obj.getJSONArray("segments").toString());

            bookmarkEntity.setNotes(obj.getString("selected-text"));
            dateString = obj.getJSONObject("createdDate").getString("$date");
            bookmarkEntity.setCreatedDate(Utility.getTimeDifferenceFromDate(dateString, formatter));
            mBookMarksList.add(bookmarkEntity);
        }
    }

    @Override
    public void onItemClick(BookmarkEntity entity) {
        Intent intent = new Intent();
        intent.putExtra("GO_TO_PAGE", entity.getCourseId());
        if (entity.getItemTitle() != null && !entity.getItemTitle().isEmpty()) {
            intent.putExtra("SEGMENTS", entity.getItemTitle());
        }
        getActivity().setResult(1, intent);
        getActivity().finish();
    }

    @Override
    public void checkEmptyDataList() {
        setNoDataMessageVisibility();
    }

    @Override
    public void onBookmarkDeleted(String bookmarkId) {
        // The cast throws ClassCastException if the host is not an AnnotationsActivity2.
        AnnotationsActivity2 activity2 = (AnnotationsActivity2) getActivity();
        activity2.onBookmarkDeleted(bookmarkId);
    }

    public void setNoDataMessageVisibility() {
        // The message shows when the list is null or empty and hides when it has entries.
        if (mBookMarksList != null && mBookMarksList.size() > 0)
            mNoDataTextView.setVisibility(View.GONE);
        else
            mNoDataTextView.setVisibility(View.VISIBLE);
    }
}
