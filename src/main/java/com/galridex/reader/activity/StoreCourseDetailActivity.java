package com.galridex.reader.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.CourseAdapter;
import com.galridex.reader.adapters.PricingPlansAdapter;
import com.galridex.reader.adapters.ReviewAdapter;
import com.galridex.reader.adapters.StoreCourseTocAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.entities.CourseTocParent;
import com.galridex.reader.entities.ProductVariant;
import com.galridex.reader.entities.ReviewsEntity;
import com.galridex.reader.entities.ValidityVariant;
import com.galridex.reader.fragments.StoreCourseDescriptionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.SingleClickCheckoutUtil;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store page of one course, opened with its web URL (COURSE_WEB_URL): description, pricing plans,
 * curriculum (or, for a package course, the courses it holds), reviews, and the buy button.
 * SHOW_PRODUCT_VARIANT_MESSAGE asks the user to pick a plan first.
 */
public class StoreCourseDetailActivity extends AppCompatActivity implements CourseAdapter.OnItemClickListener {

    private String mCourseWebUrl;
    private String mItemType;
    private boolean mShowProductVariantMessage;
    private boolean mIsPackageCourse;

    private ApplicationLevel mApp;
    private SessionUtility mPrefs;
    private String mCountryCode;
    private String mCurrencySymbol;
    private BookEntity mBook;

    private ProgressBar mProgressBar;
    private View mContentView;
    private ImageView mCoverImageView;
    private TextView mTitleTextView;
    private TextView mPublisherTextView;
    private TextView mMrpTextView;
    private LinearLayout mRatingContainer;
    private RatingBar mRatingBar;
    private TextView mRatingLabel;
    private TextView mVariantMessageTextView;
    private Button mBuyButton;
    private LinearLayout mPlansContainer;
    private RecyclerView mPlansRecyclerView;
    private LinearLayout mCurriculumContainer;
    private TextView mCurriculumLabel;
    private RecyclerView mCurriculumRecyclerView;
    private LinearLayout mReviewsContainer;
    private LinearLayout mWriteReviewContainer;
    private RatingBar mWriteReviewRatingBar;
    private EditText mWriteReviewEditText;
    private RecyclerView mReviewsRecyclerView;
    private TextView mNoReviewsTextView;
    private Button mSeeAllReviewsButton;

    private ArrayList<ProductVariant> mPlans = new ArrayList<>();
    private ArrayList<ReviewsEntity> mReviews = new ArrayList<>();
    private ArrayList<BookEntity> mPackageCourses = new ArrayList<>();
    private ReviewAdapter mReviewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_course_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        Intent intent = getIntent();
        mCourseWebUrl = intent.getStringExtra("COURSE_WEB_URL");
        mItemType = intent.getStringExtra("ITEM_TYPE") != null ? intent.getStringExtra("ITEM_TYPE") : "courses";
        mShowProductVariantMessage = intent.getBooleanExtra("SHOW_PRODUCT_VARIANT_MESSAGE", false);
        mIsPackageCourse = intent.getBooleanExtra("IS_PACKAGE_COURSE", false);

        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }
        mCurrencySymbol = mPrefs.getCurrencySymbol();
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getString(R.string.currency_symbol);
        }

        mProgressBar = findViewById(R.id.course_detail_progress_bar);
        mContentView = findViewById(R.id.course_detail_content);
        mCoverImageView = findViewById(R.id.course_cover_image);
        mTitleTextView = findViewById(R.id.course_title);
        mPublisherTextView = findViewById(R.id.course_publisher);
        mMrpTextView = findViewById(R.id.course_mrp_text);
        mRatingContainer = findViewById(R.id.course_rating_container);
        mRatingBar = findViewById(R.id.course_rating_bar);
        mRatingLabel = findViewById(R.id.course_rating_label);
        mVariantMessageTextView = findViewById(R.id.product_variant_message);
        mBuyButton = findViewById(R.id.buy_course_button);
        mPlansContainer = findViewById(R.id.pricing_plans_container);
        mPlansRecyclerView = findViewById(R.id.pricing_plans_recyclerview);
        mCurriculumContainer = findViewById(R.id.curriculum_container);
        mCurriculumLabel = findViewById(R.id.curriculum_label);
        mCurriculumRecyclerView = findViewById(R.id.course_toc_recyclerview);
        mReviewsContainer = findViewById(R.id.reviews_container);
        mWriteReviewContainer = findViewById(R.id.write_review_container);
        mWriteReviewRatingBar = findViewById(R.id.write_review_rating_bar);
        mWriteReviewEditText = findViewById(R.id.write_review_edit_text);
        mReviewsRecyclerView = findViewById(R.id.reviews_recyclerview);
        mNoReviewsTextView = findViewById(R.id.no_reviews_text);
        mSeeAllReviewsButton = findViewById(R.id.see_all_reviews_button);

        // the lists sit in a scroll view, which does the scrolling
        for (RecyclerView list : new RecyclerView[]{mPlansRecyclerView, mCurriculumRecyclerView, mReviewsRecyclerView}) {
            list.setLayoutManager(new LinearLayoutManager(this));
            list.setNestedScrollingEnabled(false);
        }
        mBuyButton.setOnClickListener(view -> buyCourse());
        findViewById(R.id.submit_review_button).setOnClickListener(view -> submitReview());
        mSeeAllReviewsButton.setOnClickListener(view -> {
            Intent reviewsIntent = new Intent(this, ReviewDetailActivity.class);
            reviewsIntent.putExtra("COURSE_ID", mBook.getBookId());
            reviewsIntent.putExtra("COURSE_TITLE", mBook.getTitle());
            startActivity(reviewsIntent);
        });

        new LoadCourseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called by the review list once the user's review is deleted: the list is loaded again. */
    public void onReviewDeleted() {
        loadReviews();
    }

    @Override
    public void onItemClick(BookEntity item) {
        Intent intent = new Intent(this, StoreCourseDetailActivity.class);
        intent.putExtra("COURSE_WEB_URL", item.getWebUrlId());
        startActivity(intent);
    }

    /** The package's courses come in one page, so the list never asks for more. */
    @Override
    public int getSkipCount() {
        return mPackageCourses.size();
    }

    @Override
    public void loadMoreData(boolean isPaginationBtnCLick) {
        CourseAdapter.isLoading = false;
    }

    private boolean isFree(BookEntity book) {
        return book.getPrice().equals("0") || book.getMrp().equals("0");
    }

    private void bindCourse() {
        mContentView.setVisibility(View.VISIBLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mBook.getTitle());
        }
        mTitleTextView.setText(mBook.getTitle());
        mPublisherTextView.setText(mBook.getPublisher());
        GlideApp.with(this).load(mBook.getThumbnailUrl()).error(R.drawable.bg_course_cover).into(mCoverImageView);

        if (mPrefs.getBooleanFromOrgByTag("courseRatings") && mBook.isAllowReview() && mBook.getTotalRatings() > 0) {
            mRatingLabel.setText(mApp.getSpString(R.string.rating_lable, "rating_lable", mBook.getRating(), mBook.getTotalRatings()));
            mRatingBar.setRating(Float.parseFloat(mBook.getRating()));
            mRatingContainer.setVisibility(View.VISIBLE);
        } else {
            mRatingContainer.setVisibility(View.GONE);
        }

        if (isFree(mBook)) {
            mMrpTextView.setVisibility(View.GONE);
            mBuyButton.setText(mApp.getSpString(R.string.add, "add"));
        } else {
            String price = mBook.getPriceWithoutTax() != null ? mBook.getPriceWithoutTax() : mBook.getPrice();
            mBuyButton.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable", mCurrencySymbol, price));
            if (!mBook.getMrp().equals(mBook.getPrice())) {
                mMrpTextView.setText(mCurrencySymbol + mBook.getMrp());
                mMrpTextView.setPaintFlags(mMrpTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                mMrpTextView.setVisibility(View.VISIBLE);
            } else {
                mMrpTextView.setVisibility(View.GONE);
            }
        }
        mVariantMessageTextView.setVisibility(mShowProductVariantMessage ? View.VISIBLE : View.GONE);

        StoreCourseDescriptionFragment descriptionFragment = new StoreCourseDescriptionFragment();
        Bundle args = new Bundle();
        args.putString("ITEM_DESCRIPTION", mBook.getDescription());
        args.putString("COURSE_ID", mBook.getBookId());
        descriptionFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.course_description_container, descriptionFragment)
                .commitAllowingStateLoss();

        if (mIsPackageCourse || "package".equalsIgnoreCase(mBook.getCourseType())) {
            mIsPackageCourse = true;
            mCurriculumLabel.setText(R.string.store_courses_in_package);
        }
        new LoadContentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if (mBook.isAllowReview()) {
            mReviewsContainer.setVisibility(View.VISIBLE);
            loadReviews();
        }
    }

    private void loadReviews() {
        new LoadReviewsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Plans: the selected one's first validity sets the price, MRP and plan ids that go to the
     * cart (a recurring plan goes straight to billing). Without plans the course is bought as
     * listed.
     */
    private void buyCourse() {
        if (mBook == null) return;
        if (!mPlans.isEmpty()) {
            ProductVariant plan = mPlans.get(0);
            for (ProductVariant variant : mPlans) {
                if (variant.isSelected()) plan = variant;
            }
            ValidityVariant validity = plan.getValidityVariants().get(0);
            applyPlan(plan, validity);
            if (mBook.isAllowSubscription() && "RECURRING".equals(validity.getSubscriptionType())) {
                if (mPrefs.isLoggedIn()) {
                    Intent intent = new Intent(this, BillingDetailsActivity.class);
                    intent.putExtra("ITEM", mBook);
                    startActivity(intent);
                } else {
                    // asks the user to log in first
                    ShoppingCartUtil.startRecurringPayment(this, mBook);
                }
                return;
            }
            ShoppingCartUtil.addProductToCart(mBook, this, true);
        } else if (mBook.isSingleClickCheckout() && !isFree(mBook)) {
            SingleClickCheckoutUtil.startCheckOut(mBook, this, true);
        } else {
            ShoppingCartUtil.addProductToCart(mBook, this, true);
        }
    }

    private void applyPlan(ProductVariant plan, ValidityVariant validity) {
        try {
            JSONObject obj = mBook.getBookJsonObject() != null ? new JSONObject(mBook.getBookJsonObject()) : new JSONObject();
            obj.put("price", Double.parseDouble(validity.getPrice()));
            obj.put("mrp", Double.parseDouble(validity.getMrp()));
            obj.put("pid", plan.getId());
            obj.put("vid", validity.getId());
            obj.put("description", plan.getProductType() + " | " + validity.getLabel());
            mBook.setBookJsonObject(obj.toString());
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        mBook.setPrice(validity.getPrice());
        mBook.setMrp(validity.getMrp());
        mBook.setPriceWithoutTax(validity.getPriceWithoutTax());
        mBook.setFreeTrial(validity.isFreeTrial());
        mBook.setTrialDays(validity.isFreeTrial() ? validity.getTrialDays() : 0);
        mBook.setSetupFee(validity.getSetupFee());
    }

    /** A review needs a star rating and some text; otherwise the user is told and nothing is sent. */
    private void submitReview() {
        float rating = mWriteReviewRatingBar.getRating();
        String text = mWriteReviewEditText.getText().toString().trim();
        if (rating == 0) {
            Toast.makeText(this, R.string.store_review_rating_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.store_review_text_required, Toast.LENGTH_SHORT).show();
            return;
        }
        new PostReviewTask(rating, text).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static ServiceResponse getRequest(String url, Map<String, String> params) {
        ServiceResponse response = null;
        try {
            response = ApiClient.doGetRequest(url, params);
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
        }
        return response != null ? response : new ServiceResponse("", Utility.NULL_STATUS_CODE);
    }

    private static CourseTocItem parseTocItem(JSONObject obj) {
        CourseTocItem item = new CourseTocItem();
        item.setId(obj.optString("_id", ""));
        item.setType(obj.optString("type", "label"));
        item.setTitle(obj.optString("title", ""));
        item.setResourceId(item.getType().equalsIgnoreCase("label") ? R.drawable.ic_store_toc_section : R.drawable.ic_store_toc_item);
        return item;
    }

    private static ValidityVariant parseValidityVariant(JSONObject obj) {
        ValidityVariant validity = new ValidityVariant();
        validity.setId(obj.optString("_id", ""));
        validity.setLabel(obj.optString("label", ""));
        validity.setSubscriptionType(obj.optString("subscriptionType", "ONE_TIME"));
        validity.setValidityType(obj.optString("validityType", ""));
        validity.setValidityDays(obj.optInt("validityDays", 0));
        validity.setPrice(obj.optString("price", "0"));
        validity.setMrp(obj.optString("mrp", "0"));
        validity.setPriceWithoutTax(obj.has("priceWithoutTax") ? obj.optString("priceWithoutTax") : null);
        validity.setSetupFee(obj.optString("setupFee", "0"));
        validity.setFreeTrial(obj.optBoolean("freeTrial", false));
        validity.setTrialDays(obj.optInt("trialDays", 0));
        return validity;
    }

    private class LoadCourseTask extends AsyncTask<Void, Void, BookEntity> {

        @Override
        protected BookEntity doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<>();
            if (mCountryCode != null) {
                params.put("country", mCountryCode);
            }
            ServiceResponse response;
            try {
                response = getRequest(mItemType + "/description/" + URLEncoder.encode(mCourseWebUrl, "UTF-8"), params);
            } catch (IOException e) {
                return null;
            }
            if (response.getStatusCode() != 200) return null;
            try {
                JSONObject data = new JSONObject(response.getResponse()).getJSONArray("data").getJSONObject(0);
                return Utility.parseCourseResponse(mPrefs, data, mCountryCode, mPrefs.getOrgGstRate());
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(BookEntity book) {
            mProgressBar.setVisibility(View.GONE);
            if (isFinishing() || isDestroyed()) return;
            if (book == null) {
                Toast.makeText(StoreCourseDetailActivity.this, mApp.getSpString(R.string.no_data_found, "no_data_found"), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            mBook = book;
            bindCourse();
        }
    }

    /**
     * Curriculum (GET courses/{id}/curriculum: sections with their items as "children") or the
     * package's courses (GET courses/{id}/courses), and the pricing plans of a course sold in
     * variants (GET courses/{id}/productVariants).
     */
    private class LoadContentsTask extends AsyncTask<Void, Void, Void> {
        private List<CourseTocParent> mToc = new ArrayList<>();
        private ArrayList<ProductVariant> mVariants = new ArrayList<>();
        private ArrayList<BookEntity> mCourses = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            String courseId = mBook.getBookId();
            Map<String, String> params = new HashMap<>();
            if (mCountryCode != null) {
                params.put("country", mCountryCode);
            }
            try {
                if (mIsPackageCourse) {
                    ServiceResponse response = getRequest("courses/" + courseId + "/courses", params);
                    if (response.getStatusCode() == 200) {
                        JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            mCourses.add(Utility.parseCourseResponse(mPrefs, data.getJSONObject(i), mCountryCode, mPrefs.getOrgGstRate()));
                        }
                    }
                } else {
                    ServiceResponse response = getRequest("courses/" + courseId + "/curriculum", params);
                    if (response.getStatusCode() == 200) {
                        JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject section = data.getJSONObject(i);
                            List<CourseTocItem> children = new ArrayList<>();
                            JSONArray childArray = section.optJSONArray("children");
                            for (int j = 0; childArray != null && j < childArray.length(); j++) {
                                children.add(parseTocItem(childArray.getJSONObject(j)));
                            }
                            mToc.add(new CourseTocParent(parseTocItem(section), children));
                        }
                    }
                }
                if (mBook.isProductVariant()) {
                    ServiceResponse response = getRequest("courses/" + courseId + "/productVariants", params);
                    if (response.getStatusCode() == 200) {
                        JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject obj = data.getJSONObject(i);
                            List<ValidityVariant> validities = new ArrayList<>();
                            JSONArray validityArray = obj.getJSONArray("validityVariants");
                            for (int j = 0; j < validityArray.length(); j++) {
                                validities.add(parseValidityVariant(validityArray.getJSONObject(j)));
                            }
                            // a plan with no validity cannot be bought
                            if (validities.isEmpty()) continue;
                            ProductVariant variant = new ProductVariant();
                            variant.setId(obj.optString("_id", ""));
                            variant.setProductType(obj.optString("productType", ""));
                            variant.setValidityVariants(validities);
                            mVariants.add(variant);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isFinishing()) return;
            if (mIsPackageCourse && !mCourses.isEmpty()) {
                mPackageCourses = mCourses;
                mCurriculumRecyclerView.setAdapter(new CourseAdapter(StoreCourseDetailActivity.this, mPackageCourses, mCurrencySymbol, true, StoreCourseDetailActivity.this));
                mCurriculumContainer.setVisibility(View.VISIBLE);
            } else if (!mToc.isEmpty()) {
                mCurriculumRecyclerView.setAdapter(new StoreCourseTocAdapter(StoreCourseDetailActivity.this, mToc));
                mCurriculumContainer.setVisibility(View.VISIBLE);
            }
            if (!mVariants.isEmpty()) {
                mPlans = mVariants;
                mPlansRecyclerView.setAdapter(new PricingPlansAdapter(StoreCourseDetailActivity.this, mPlans, mCurrencySymbol));
                mPlansContainer.setVisibility(View.VISIBLE);
                mBuyButton.setText(R.string.store_buy_now);
            }
        }
    }

    /** First page of reviews (GET courses/{id}/reviews); the user who has none yet may write one. */
    private class LoadReviewsTask extends AsyncTask<Void, Void, ArrayList<ReviewsEntity>> {

        @Override
        protected ArrayList<ReviewsEntity> doInBackground(Void... voids) {
            return ReviewDetailActivity.fetchReviews(mBook.getBookId(), 0, ReviewDetailActivity.PAGE_SIZE);
        }

        @Override
        protected void onPostExecute(ArrayList<ReviewsEntity> reviews) {
            if (isFinishing() || reviews == null) return;
            mReviews.clear();
            mReviews.addAll(reviews);
            if (mReviewAdapter == null) {
                mReviewAdapter = new ReviewAdapter(StoreCourseDetailActivity.this, mReviews, mBook.getBookId(), false);
                mReviewsRecyclerView.setAdapter(mReviewAdapter);
            } else {
                mReviewAdapter.updateEntries();
            }
            boolean hasMyReview = false;
            for (ReviewsEntity review : mReviews) {
                if (review.isMyReview()) hasMyReview = true;
            }
            mWriteReviewContainer.setVisibility(mPrefs.isLoggedIn() && !hasMyReview ? View.VISIBLE : View.GONE);
            mNoReviewsTextView.setVisibility(mReviews.isEmpty() ? View.VISIBLE : View.GONE);
            mSeeAllReviewsButton.setVisibility(mReviews.size() >= ReviewDetailActivity.PAGE_SIZE ? View.VISIBLE : View.GONE);
        }
    }

    /** POST /courses/{id}/review with the rating and the text. */
    private class PostReviewTask extends AsyncTask<Void, Void, Boolean> {
        private final float mRating;
        private final String mText;

        PostReviewTask(float rating, String text) {
            mRating = rating;
            mText = text;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (!Utility.isInternetConnected(StoreCourseDetailActivity.this)) return false;
            Map<String, String> params = new HashMap<>();
            params.put("rating", String.valueOf(mRating));
            params.put("review", mText);
            try {
                ServiceResponse response = ApiClient.doPostRequest("/courses/" + mBook.getBookId() + "/review", params);
                return response != null && response.getStatusCode() == 200;
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean posted) {
            if (isFinishing()) return;
            if (posted) {
                Toast.makeText(StoreCourseDetailActivity.this, R.string.store_review_submitted, Toast.LENGTH_SHORT).show();
                mWriteReviewRatingBar.setRating(0);
                mWriteReviewEditText.setText("");
                loadReviews();
            } else {
                Toast.makeText(StoreCourseDetailActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
