/*
 * Loads the user's library on a background task and shows it as one list per tab in a ViewPager
 * bound to the activity's TabLayout. LoadLibraryTask calls getLibrary and parses the replies into
 * its own fields. onPostExecute then passes the task to showPages, which copies the chapter maps
 * into the fragment and builds one adapter per tab. LibraryPagerAdapter reads mPageTitles and
 * mPageAdapters by position. The click callbacks either open a book's detail screen or look a
 * chapter up in mChapters to open its tests. A new task starts each time the activity is created
 * and is cancelled when the view is destroyed.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentDetailActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.adapters.AssessmentRecentAdapter;
import com.galridex.reader.adapters.StoreItemVerticalListAdapter;
import com.galridex.reader.adapters.UpcomingAssessmentAdapter;
import com.galridex.reader.adapters.VideoListAdapter;
import com.galridex.reader.entities.AssessmentChaptersEntity;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.entities.AssessmentRecentEntity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's library on the home screen, in the home screen's tabs. TAB_TITLE "My eBooks": all
 * eBooks, then one tab per category; SEARCH_QUERY keeps the eBooks whose title holds it.
 * "My Assessments": the tests by chapter (a chapter opens its tests and goal-wise progress), the
 * recent attempts and the upcoming live tests. SUB_TAB_TITLE names the tab to open first.
 */
public class LibraryFragment extends Fragment implements VideoListAdapter.OnItemClickListener,
        StoreItemVerticalListAdapter.OnItemClickListener, UpcomingAssessmentAdapter.OnItemClickListener {

    /**
     * Sent as the filter field of each category request and read back from each vertical filter's
     * "_id".
     */
    private static final String FILTER_KEY = "galridex:resource.galridex:filter1";
    private Activity mActivity;
    private ApplicationLevel mApp;
    private ViewPager mViewPager;
    private TabLayout mTabs;
    private ProgressBar mProgressBar;
    private TextView mMessageTextView;
    /**
     * Set once from TAB_TITLE. It decides the request type, the tabs built, the adapters and the
     * layout manager.
     */
    private boolean isAssessments;
    /**
     * Matched against the tab titles, ignoring case, once the pages are shown.
     */
    private String mSubTabTitle = "";
    private String mSearchQuery = "";
    private LoadLibraryTask mLoadLibraryTask;
    /**
     * Parallel lists: the same index is the same tab. showPages always clears and refills them
     * together.
     */
    private final ArrayList<String> mPageTitles = new ArrayList<>();
    private final ArrayList<RecyclerView.Adapter<?>> mPageAdapters = new ArrayList<>();
    /** Chapters by their shown title, and the chapter title of each test id. */
    private final LinkedHashMap<String, ChapterTests> mChapters = new LinkedHashMap<>();
    /**
     * Filled only for assessments. It lets a click on an upcoming test find its chapter; an
     * unknown id gives null, and openChapter then does nothing.
     */
    private final HashMap<String, String> mChapterOfAssessment = new HashMap<>();

    /**
     * Groups the tests that share a shown chapter title. The chapter entity also collects their
     * distinct goals.
     */
    private static class ChapterTests {
        String subject;
        AssessmentChaptersEntity chapter = new AssessmentChaptersEntity();
        ArrayList<AssessmentEntity> tests = new ArrayList<>();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.library_fragment, container, false);
        mViewPager = view.findViewById(R.id.library_view_pager);
        mProgressBar = view.findViewById(R.id.library_progress_bar);
        mMessageTextView = view.findViewById(R.id.library_message);
        // The tabs belong to the activity, so onAttach must already have set mActivity.
        mTabs = mActivity.findViewById(R.id.tabs);

        Bundle args = getArguments();
        if (args != null) {
            // Any other TAB_TITLE, or no arguments at all, shows the eBook library.
            isAssessments = HomeScreenActivity.LIBRARY_ASSESSMENT_TAB.equals(args.getString("TAB_TITLE"));
            mSubTabTitle = args.getString("SUB_TAB_TITLE", "");
            mSearchQuery = args.getString("SEARCH_QUERY", "");
        }
        mActivity.setTitle(isAssessments ? mApp.getSpString(R.string.MY_ASSESSMENTS_TAB, "MY_ASSESSMENTS_TAB")
                : mApp.getSpString(R.string.MY_EBOOKS_TAB, "MY_EBOOKS_TAB"));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cancels an earlier load before starting over, so two tasks never fill the pages.
        if (mLoadLibraryTask != null) {
            mLoadLibraryTask.cancel(true);
        }
        mLoadLibraryTask = new LoadLibraryTask();
        // Runs on the thread pool rather than AsyncTask's default serial executor, so it does not
        // wait behind other tasks.
        mLoadLibraryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroyView() {
        if (mLoadLibraryTask != null) {
            // A cancelled AsyncTask does not call onPostExecute, so no results reach the views
            // after this point.
            mLoadLibraryTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(BookEntity book) {
        Intent intent = new Intent(mActivity, StoreBookDetailActivity.class);
        intent.putExtra("BOOK_WEB_URL", book.getWebUrlId());
        startActivity(intent);
    }

    @Override
    public void onItemClick(StoreCategoryEntity chapter) {
        // Chapter rows use the mChapters key as their title, so this lookup finds the chapter.
        openChapter(chapter.getTitle());
    }

    @Override
    public void onItemClick(AssessmentEntity entity) {
        openChapter(mChapterOfAssessment.get(entity.getAssessmentId()));
    }

    /**
     * An unknown or null title returns without opening anything.
     */
    private void openChapter(String title) {
        ChapterTests chapter = mChapters.get(title);
        if (chapter == null) return;
        Intent intent = new Intent(mActivity, AssessmentDetailActivity.class);
        intent.putExtra("SUBJECT_NAME", chapter.subject);
        intent.putExtra("CHAPTER_ASSESSMENTS", chapter.tests);
        intent.putExtra("ASSESSMENT_CHAPTER_ENTITY", chapter.chapter);
        startActivity(intent);
    }

    private void showMessage(String message) {
        mMessageTextView.setText(message);
        mMessageTextView.setVisibility(View.VISIBLE);
    }

    /**
     * One page of the user's library ("v1/users/circleData/get"), or null when the session has
     * expired. The eBook categories come as "verticalFilters" when asked for.
     */
    private static JSONObject getLibrary(String type, String queryData, boolean verticalFilters) throws IOException, JSONException {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("queryData", queryData);
        // Every request asks for at most 500 items from the start, with no further pages.
        data.put("categoryLevel", "1");
        data.put("isVerticalFilters", String.valueOf(verticalFilters));
        data.put("limit", "500");
        data.put("skip", "0");
        ServiceResponse response = ApiClient.doGetRequest("v1/users/circleData/get", data, true);
        // The expired-session text is checked before the status code, so that reply returns null
        // whatever its status.
        if (response.getResponse().trim().equals("Auth token do not match")) {
            return null;
        }
        if (response.getStatusCode() != 200) {
            // Caught in doInBackground and reported as "false".
            throw new IOException("library request failed: " + response.getStatusCode());
        }
        return new JSONObject(response.getResponse());
    }

    /**
     * Collects everything into its own fields so the fragment is not touched off the main thread.
     * The returned string picks the outcome in onPostExecute.
     */
    private class LoadLibraryTask extends AsyncTask<Void, Void, String> {

        private final ArrayList<String> titles = new ArrayList<>();
        private final ArrayList<ArrayList<BookEntity>> bookPages = new ArrayList<>();
        private final LinkedHashMap<String, ChapterTests> chapters = new LinkedHashMap<>();
        private final HashMap<String, String> chapterOfAssessment = new HashMap<>();
        private final ArrayList<AssessmentRecentEntity> recent = new ArrayList<>();
        private final ArrayList<AssessmentEntity> upcoming = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            mMessageTextView.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (!Utility.isInternetConnected(mActivity)) {
                return "no_internet";
            }
            try {
                // Assessments are fetched without categories; books ask for them so the category
                // tabs can be built.
                JSONObject json = getLibrary(isAssessments ? "assessments" : "books", "{}", !isAssessments);
                if (json == null) {
                    return "Auth token do not match";
                }
                if (isAssessments) {
                    parseAssessments(json.getJSONObject("data").getJSONArray("data"));
                    return "true";
                }
                // The first eBook tab is always the full list, whatever categories follow.
                titles.add(mApp.getSpString(R.string.all_ebooks, "all_ebooks"));
                bookPages.add(parseBooks(json));
                JSONArray categories = json.optJSONArray("verticalFilters");
                // Fetches one extra request per category, one after another, and stops early if
                // the task is cancelled.
                for (int i = 0; categories != null && i < categories.length() && !isCancelled(); i++) {
                    String category = categories.getJSONObject(i).getJSONObject("_id").optString(FILTER_KEY, "");
                    // Skips entries with no usable category name.
                    if (category.isEmpty() || category.equals("null")) continue;
                    // queryData is a JSON object holding the category under FILTER_KEY, which
                    // limits the reply to that category.
                    JSONObject categoryJson = getLibrary("books", new JSONObject().put(FILTER_KEY, category).toString(), false);
                    // An expired session during any category request abandons the whole load.
                    if (categoryJson == null) {
                        return "Auth token do not match";
                    }
                    titles.add(category);
                    bookPages.add(parseBooks(categoryJson));
                }
                return "true";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return "false";
            }
        }

        private ArrayList<BookEntity> parseBooks(JSONObject json) throws JSONException {
            ArrayList<BookEntity> books = new ArrayList<>();
            JSONArray items = json.getJSONObject("data").getJSONArray("data");
            // Both sides are lower-cased with the default locale. An empty query matches every
            // title, since every string contains "". For example, "bio" keeps "Biology Basics".
            String query = mSearchQuery.trim().toLowerCase(Locale.getDefault());
            for (int i = 0; i < items.length(); i++) {
                BookEntity book = Utility.parseProductResponse(items.getJSONObject(i), "books", null);
                if (book.getTitle().toLowerCase(Locale.getDefault()).contains(query)) {
                    books.add(book);
                }
            }
            return books;
        }

        /**
         * Each test: "_id", "title", "type" (practice or live), "subject", "chapter", "objectives"
         * (its goals), "totalQuestions", "totalTime" (minutes), "startTime" and "endTime" (ms) of a
         * live test, and once attempted: "attempted", "marksObtained", "totalMarks" when the test
         * sets one, "attemptedDate" (ms).
         */
        private void parseAssessments(JSONArray items) throws JSONException {
            ArrayList<JSONObject> attempted = new ArrayList<>();
            ArrayList<JSONObject> live = new ArrayList<>();
            // One timestamp for the whole parse, so the live-test filter and the start labels
            // agree.
            long now = System.currentTimeMillis();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                AssessmentEntity test = toAssessment(item);
                String chapterName = item.optString("chapter", "");
                // Subject "Physics" and chapter "Optics" give "Physics - Optics"; with no subject
                // the key is just "Optics". Tests with the same key share one chapter.
                String title = test.getSubject().isEmpty() ? chapterName : test.getSubject() + " - " + chapterName;
                ChapterTests chapter = chapters.get(title);
                if (chapter == null) {
                    chapter = new ChapterTests();
                    chapter.subject = test.getSubject();
                    chapter.chapter.setChapterName(chapterName);
                    chapter.chapter.setGoalList(new ArrayList<>());
                    chapters.put(title, chapter);
                }
                chapter.tests.add(test);
                // A repeated test id maps to the chapter of its last occurrence.
                chapterOfAssessment.put(test.getAssessmentId(), title);
                JSONArray objectives = item.optJSONArray("objectives");
                for (int j = 0; objectives != null && j < objectives.length(); j++) {
                    // Goals are gathered across all of a chapter's tests, without duplicates.
                    addGoal(chapter.chapter.getGoalList(), objectives.getString(j));
                }
                // Attempted tests go to the recent list even when live. Unattempted live tests
                // count only while their end time is still ahead. Unattempted practice tests
                // appear only under their chapter.
                if (item.optBoolean("attempted", false)) {
                    attempted.add(item);
                } else if (test.getType().equals("live") && item.optLong("endTime", 0) > now) {
                    live.add(item);
                }
            }

            // Newest attempt first. A missing attemptedDate counts as 0 and sorts last.
            Collections.sort(attempted, (a, b) -> Long.compare(b.optLong("attemptedDate", 0), a.optLong("attemptedDate", 0)));
            for (JSONObject item : attempted) {
                AssessmentRecentEntity entity = new AssessmentRecentEntity();
                entity.setAssessmentId(item.getString("_id"));
                entity.setAssessmentTitle(item.optString("title", ""));
                entity.setAssessmentType(item.optString("type", "practice"));
                entity.setTotalQuestions(item.optInt("totalQuestions", 0));
                entity.setMarksObtained(item.optDouble("marksObtained", 0));
                // Total marks are set only when the test defines them, so the entity keeps its own
                // default otherwise.
                if (item.has("totalMarks")) {
                    entity.setAssessmentTotalMarks(item.getDouble("totalMarks"));
                }
                recent.add(entity);
            }

            // Earliest start first.
            Collections.sort(live, (a, b) -> Long.compare(a.optLong("startTime", 0), b.optLong("startTime", 0)));
            for (JSONObject item : live) {
                // Builds a fresh entity, so the label changes below do not alter the copy held in
                // the chapter's test list.
                AssessmentEntity test = toAssessment(item);
                // Replaces the raw minutes with the localized minutes text.
                test.setTotalTime(mApp.getSpString(R.string.time_in_minutes, "time_in_minutes", test.getTotalTime()));
                long startTime = item.optLong("startTime", 0);
                // A test that has started but not ended shows the take-test label; one not yet
                // started shows its formatted start time.
                test.setStartTime(startTime <= now ? mActivity.getString(R.string.taketest)
                        : mApp.getSpString(R.string.starts_on, "starts_on", Utility.getDate(startTime, "dd/MM/yyyy hh:mm aaa")));
                upcoming.add(test);
            }
        }

        private AssessmentEntity toAssessment(JSONObject item) throws JSONException {
            AssessmentEntity test = new AssessmentEntity();
            test.setAssessmentId(item.getString("_id"));
            test.setTitle(item.optString("title", ""));
            test.setType(item.optString("type", "practice"));
            test.setSubject(item.optString("subject", ""));
            // Read as strings, so a numeric JSON value is stored as its text.
            test.setTotalQuestionCount(item.optString("totalQuestions", "0"));
            test.setTotalTime(item.optString("totalTime", "0"));
            test.setIsAttempted(String.valueOf(item.optBoolean("attempted", false)));
            return test;
        }

        /**
         * A linear search keeps the goals in first-seen order and adds each title only once.
         */
        private void addGoal(ArrayList<AssessmentGoalsEntity> goals, String goalTitle) {
            for (AssessmentGoalsEntity goal : goals) {
                if (goal.getGoalTitle().equals(goalTitle)) return;
            }
            AssessmentGoalsEntity goal = new AssessmentGoalsEntity();
            goal.setGoalTitle(goalTitle);
            goals.add(goal);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs before the attachment check, so the spinner is hidden in every case.
            mProgressBar.setVisibility(View.GONE);
            // Drops the result if the fragment is no longer attached, since showing pages or
            // messages needs its views and resources.
            if (!isAdded()) return;
            switch (result) {
                case "true":
                    showPages(this);
                    break;
                case "Auth token do not match":
                    Utility.startLoginActivity(mActivity);
                    break;
                case "no_internet":
                    showMessage(mApp.getSpString(R.string.nointernet, "nointernet"));
                    break;
                default:
                    showMessage(mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"));
            }
        }
    }

    /**
     * Rebuilds every tab from the task's results, replacing any earlier pages.
     */
    private void showPages(LoadLibraryTask task) {
        mPageTitles.clear();
        mPageAdapters.clear();
        if (isAssessments) {
            mChapters.clear();
            mChapters.putAll(task.chapters);
            mChapterOfAssessment.clear();
            mChapterOfAssessment.putAll(task.chapterOfAssessment);
            ArrayList<StoreCategoryEntity> chapterRows = new ArrayList<>();
            // Rows follow the order in which chapters first appeared. Each row's count is the
            // number of tests in that chapter.
            for (Map.Entry<String, ChapterTests> entry : mChapters.entrySet()) {
                StoreCategoryEntity row = new StoreCategoryEntity();
                row.setTitle(entry.getKey());
                row.setCount(entry.getValue().tests.size());
                chapterRows.add(row);
            }
            mPageTitles.add(mApp.getSpString(R.string.all, "all"));
            mPageAdapters.add(new StoreItemVerticalListAdapter(chapterRows, this));
            mPageTitles.add(mApp.getSpString(R.string.recent, "recent"));
            mPageAdapters.add(new AssessmentRecentAdapter(mActivity, task.recent));
            mPageTitles.add(mApp.getSpString(R.string.upcoming, "upcoming"));
            mPageAdapters.add(new UpcomingAssessmentAdapter(mActivity, task.upcoming, this));
        } else {
            // Titles and book pages were appended in step, so the index of each title matches its
            // adapter.
            mPageTitles.addAll(task.titles);
            for (ArrayList<BookEntity> books : task.bookPages) {
                mPageAdapters.add(new VideoListAdapter(mActivity, books, this));
            }
        }
        // A new pager adapter is set on every load rather than notifying the old one.
        mViewPager.setAdapter(new LibraryPagerAdapter());
        mTabs.setupWithViewPager(mViewPager);
        // There is no break, so the last title that matches wins. If none matches, the first tab
        // stays selected.
        for (int i = 0; i < mPageTitles.size(); i++) {
            if (mPageTitles.get(i).equalsIgnoreCase(mSubTabTitle)) {
                mViewPager.setCurrentItem(i);
            }
        }
    }

    /**
     * A list per tab, with the no-data message when the list is empty.
     */
    private class LibraryPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPageTitles.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page object is its own view, as returned by instantiateItem.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The page view is rebuilt every time, but its adapter comes from mPageAdapters, so
            // the list data survives when pages are destroyed and recreated.
            View page = LayoutInflater.from(mActivity).inflate(R.layout.library_page, container, false);
            RecyclerView list = page.findViewById(R.id.library_page_list);
            list.setLayoutManager(isAssessments ? new LinearLayoutManager(mActivity)
                    : new GridLayoutManager(mActivity, getResources().getInteger(R.integer.video_columns_count_extra)));
            RecyclerView.Adapter<?> adapter = mPageAdapters.get(position);
            list.setAdapter(adapter);
            TextView noData = page.findViewById(R.id.library_page_no_data);
            noData.setText(mApp.getSpString(R.string.no_data_message, "no_data_message"));
            // Decided from the item count when the page is built; later changes to the adapter do
            // not update it.
            noData.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes exactly the view that instantiateItem added.
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mPageTitles.get(position);
        }
    }
}
