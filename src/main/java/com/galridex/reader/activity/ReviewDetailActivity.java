/*
 * Pages a course's reviews from the server into a list, twelve per request, appending each page to
 * mReviews, which the adapter shares. The next page's offset is always the number of reviews held,
 * and mSkip records the offset of the last page that arrived, for the adapter to read through
 * getSkip. fetchReviews and parseReviews are static and do the network call and JSON mapping on
 * the worker thread; LoadReviewsTask applies the result on the main thread and clears the
 * adapter's static loading flag.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.ReviewAdapter;
import com.galridex.reader.entities.ReviewsEntity;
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
 * All reviews of a course (extra COURSE_ID, title in COURSE_TITLE), loaded 12 at a time as the
 * list is scrolled to its end.
 */
public class ReviewDetailActivity extends AppCompatActivity {

    /**
     * Sent as the request's limit; each call asks for at most this many reviews.
     */
    public static final int PAGE_SIZE = 12;

    private String mCourseId;
    /**
     * Passed by reference to the adapter; grown only in onPostExecute.
     */
    private ArrayList<ReviewsEntity> mReviews = new ArrayList<>();
    private ReviewAdapter mAdapter;
    private ProgressBar mProgressBar;
    private TextView mNoReviewsTextView;
    /** Offset of the last page requested. */
    private int mSkip = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Concatenated into the request path as given; a missing extra puts "null" in the path.
        mCourseId = getIntent().getStringExtra("COURSE_ID");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("COURSE_TITLE"));
        }
        mProgressBar = findViewById(R.id.reviews_progress_bar);
        mNoReviewsTextView = findViewById(R.id.no_reviews_text);
        RecyclerView recyclerView = findViewById(R.id.reviews_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ReviewAdapter(this, mReviews, mCourseId);
        recyclerView.setAdapter(mAdapter);
        loadReviews();
    }

    public int getSkip() {
        // The offset of the last page that arrived, not the number held: after pages at 0 and 12
        // it is 12 while 24 reviews are held.
        return mSkip;
    }

    /** Loads the page after the reviews listed so far. */
    public void loadReviews() {
        // The offset is the current list size, so after a failed page the next call asks again
        // from the same point; with 12 held it asks for skip 12.
        new LoadReviewsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mReviews.size());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the reviews of a {"data": [...]} response; the user's own review is the one whose
     * ownerId is the logged-in user. Throws on a body that is not such an object.
     */
    private static ArrayList<ReviewsEntity> parseReviews(String response) throws JSONException {
        ArrayList<ReviewsEntity> reviews = new ArrayList<>();
        // Read once per page so every row is compared against the same id; a null or empty id
        // marks no review as the user's.
        String userId = ApplicationLevel.getInstance().getUserId_2();
        JSONArray data = new JSONObject(response).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            ReviewsEntity review = new ReviewsEntity();
            // "_id" is required: getString throws when it is missing, and the whole page then
            // fails to parse.
            review.setId(obj.getString("_id"));
            review.setOwnerName(obj.optString("ownerName", ""));
            review.setProfileImageUrl(obj.optString("profilePic", ""));
            review.setReviewText(obj.optString("review", ""));
            // The other fields are optional with defaults, such as empty text, rating 0 and a
            // createdAt of 0 passed to getDate.
            review.setRating((float) obj.optDouble("rating", 0));
            review.setCreatedDate(Utility.getDate(obj.optLong("createdAt", 0), "dd MMM yyyy"));
            review.setFeatured(obj.optBoolean("featured", false));
            review.setVerifiedPurchase(obj.optBoolean("verifiedPurchase", false));
            review.setMyReview(userId != null && !userId.isEmpty() && userId.equals(obj.optString("ownerId")));
            reviews.add(review);
        }
        return reviews;
    }

    /**
     * Fetches one page of reviews for a course: GET courses/{id}/reviews with skip and limit.
     * Returns null when the request fails.
     */
    public static ArrayList<ReviewsEntity> fetchReviews(String courseId, int skip, int limit) {
        // Pre-set so the status check below runs on a non-null object when the request throws;
        // only IllegalStateException and IOException are caught.
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        Map<String, String> params = new HashMap<>();
        params.put("skip", String.valueOf(skip));
        params.put("limit", String.valueOf(limit));
        try {
            response = ApiClient.doGetRequest("courses/" + courseId + "/reviews", params);
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
        }
        // Any non-200 status yields null, which the task treats as no page.
        if (response == null || response.getStatusCode() != 200) return null;
        try {
            return parseReviews(response.getResponse());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private class LoadReviewsTask extends AsyncTask<Integer, Void, ArrayList<ReviewsEntity>> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the value written
         * on the worker visible on the main thread.
         */
        private int mRequestedSkip;

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<ReviewsEntity> doInBackground(Integer... skip) {
            mRequestedSkip = skip[0];
            return fetchReviews(mCourseId, mRequestedSkip, PAGE_SIZE);
        }

        @Override
        protected void onPostExecute(ArrayList<ReviewsEntity> page) {
            mProgressBar.setVisibility(View.GONE);
            if (page != null) {
                // mSkip and the list change only when a page arrives; a failure leaves both as
                // they were.
                mSkip = mRequestedSkip;
                mReviews.addAll(page);
                mAdapter.updateEntries();
            }
            // The label shows only when nothing at all is held, not when a later page comes back
            // empty.
            mNoReviewsTextView.setVisibility(mReviews.isEmpty() ? View.VISIBLE : View.GONE);
            // Cleared on success and failure alike, so scrolling to the end can ask again.
            ReviewAdapter.isLoading = false;
        }
    }
}
