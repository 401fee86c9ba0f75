/*
 * Robolectric tests that drive the library, bookmarks, annotations, blogs and library-video
 * screens against the server returned by Jobs.server(). Each test signs up a fresh user through
 * newUser, seeds what it needs straight into the server's data JSON under a lock, and opens real
 * activities with open or home. It then finds rows by their shown text and checks the intents they
 * start. Tests that add shared server records remove them again, and network changes are undone
 * with online, so later tests see the starting state.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AnnotationsActivity2;
import com.galridex.reader.activity.AssessmentDetailActivity;
import com.galridex.reader.activity.BlogsCategoryListActivity;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LibraryEndLevelVideoListActivity;
import com.galridex.reader.activity.LibraryVideoCategoryActivity;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.activity.SecondaryWebViewActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.datamanagers.GalridexNewsDbHelper;
import com.galridex.reader.entities.AssessmentChaptersEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.test.Jobs;
import com.galridex.stub.ReaderApiServer;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The library, bookmarks and annotations, blogs and library videos, against the reader API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    @Before
    public void resetHomeFlags() {
        // These static flags on HomeScreenActivity live as long as the class, so a value set in
        // one test could change which screen the next test's home screen opens; resetting both
        // keeps every test starting from the default.
        HomeScreenActivity.mGoToLibraryFlag = false;
        HomeScreenActivity.mActivitityRestartedFlag = false;
    }

    // ---- jobs ----

    @Test
    public void libraryShowsBooksAndTestsWithRecentUpcomingAndGoals() throws Exception {
        // The user owns b1 and book-physics-formulae, which is what makes both books appear on the
        // library pages below.
        String user = newUser("b1", "book-physics-formulae");
        submitted(user, "a3");
        HomeScreenActivity books = home(HomeScreenActivity.LIBRARY_TAB);
        assertEquals(Arrays.asList("All eBooks", "Science", "Language"), tabs(books));
        // With page 1 current, the pager holds pages 0, 1 and 2, and pageTexts returns them as a
        // set because child order need not follow page order: the all-books page lists both titles
        // and each subject page lists one.
        assertEquals(new HashSet<>(Arrays.asList(Arrays.asList("Physics Formula Book", "The Story of Words"),
                Arrays.asList("The Story of Words"), Arrays.asList("Physics Formula Book"))), pageTexts(books, 1));

        // A second home screen is opened on the tests section, so its pager is separate from the
        // books pager above.
        HomeScreenActivity tests = home(HomeScreenActivity.LIBRARY_ASSESSMENT_TAB);
        assertEquals(Arrays.asList("All", "Recent", "Upcoming"), tabs(tests));
        ViewPager pager = tests.findViewById(R.id.library_view_pager);
        // Page 1 is Recent, where the attempt seeded by submitted for a3 appears.
        pager.setCurrentItem(1);
        Jobs.settle(200);
        View recent = row(pager, "Motion Practice");
        assertEquals("Your Score : 8.00/12.0", ((TextView) recent.findViewById(R.id.asmt_score)).getText().toString());
        // 8 of 12 marks is 0.6667, shown as 66.67%.
        assertEquals("Percentage : 66.67%", ((TextView) recent.findViewById(R.id.asmt_percent)).getText().toString());
        recent.findViewById(R.id.asmt_show_report_button).performClick();
        Intent report = Jobs.started(tests);
        assertEquals(CourseAssessmentAnalyticsActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("a3", report.getStringExtra("ASSESSMENT_id"));
        // Opening the analytics screen with the captured intent gives it the same ASSESSMENT_id
        // extra a real launch would have.
        CourseAssessmentAnalyticsActivity analytics = open(CourseAssessmentAnalyticsActivity.class, report);
        assertTrue(Jobs.waitFor(() -> Jobs.texts(analytics.findViewById(R.id.goals_recycler_view)).containsAll(Arrays.asList("Speed", "Acceleration"))));

        // Page 2 is Upcoming, which lists a test the user has not attempted.
        pager.setCurrentItem(2);
        Jobs.settle(200);
        View upcoming = row(pager, "Weekly Live Test");
        assertEquals("Take Test", ((TextView) upcoming.findViewById(R.id.take_test_button)).getText().toString());
        // Tapping the row itself, not its Take Test button, starts the detail screen with the
        // whole chapter entity serialized into the intent.
        upcoming.performClick();
        Intent chapter = Jobs.started(tests);
        assertEquals(AssessmentDetailActivity.class.getName(), chapter.getComponent().getClassName());
        AssessmentChaptersEntity geometry = (AssessmentChaptersEntity) chapter.getSerializableExtra("ASSESSMENT_CHAPTER_ENTITY");
        assertEquals("Geometry", geometry.getChapterName());
        assertEquals("Triangles", geometry.getGoalList().get(0).getGoalTitle());
        assertEquals("Circles", geometry.getGoalList().get(1).getGoalTitle());
    }

    @Test
    public void bookmarksShowQuestionsPdfsAndAnnotationsThatOpenAndDelete() throws Exception {
        String user = newUser("c1");
        // An empty courseId marks a question bookmark that belongs to no course.
        post("bookmark/assessment/question/add", "assessmentId", "a3", "questionId", "a3q2", "courseId", "");
        post("bookmark/pdf/page/add", "courseId", "c1", "pdfId", "c1pdf", "pdfPage", "2", "notes", "Read again");
        // The bookmarks section reuses the blogs pager id, so home waits on that pager instead of
        // the library one.
        HomeScreenActivity home = home(HomeScreenActivity.BOOKMARKS_TAB, R.id.blogs_view_pager);
        assertEquals(Arrays.asList("Questions", "PDFs"), tabs(home));
        WebView questions = home.findViewById(R.id.webview);
        // The questions tab renders HTML into the WebView with ApiClient.BASE_URL as its base, so
        // relative links in the markup resolve against the API host.
        assertTrue(Jobs.waitFor(() -> shadowOf(questions).getLastLoadDataWithBaseURL() != null));
        assertEquals(ApiClient.BASE_URL, shadowOf(questions).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(questions).getLastLoadDataWithBaseURL().data.contains("Motion Practice"));
        assertTrue(shadowOf(questions).getLastLoadDataWithBaseURL().data.contains("The acceleration is"));
        assertTrue(Jobs.waitFor(() -> find(home.findViewById(R.id.blogs_view_pager), "Read again") != null));
        assertNotNull(find(home.findViewById(R.id.blogs_view_pager), "Course handbook"));

        // Annotation ids carry the user id, so records left in the shared server data by other
        // tests never collide with these.
        annotate(user, "n-" + user, "chapter-03.xhtml", "Plants need light.", "2025-02-01T10:00:00.000Z");
        annotate(user, "m-" + user, "chapter-07.xhtml", "Roots take up water.", "2025-02-02T10:00:00.000Z");
        AnnotationsActivity2 notes = open(AnnotationsActivity2.class, new Intent(RuntimeEnvironment.getApplication(), AnnotationsActivity2.class).putExtra("BOOK_ID_EXIST", "b1"));
        RecyclerView list = notes.findViewById(R.id.annotations_recycler_view);
        assertTrue(Jobs.waitFor(() -> list.getAdapter().getItemCount() == 2));
        // The settle lets the list lay out its rows before row searches the view tree.
        Jobs.settle(100);
        row(list, "Roots take up water.").findViewById(R.id.annotation_delete_btn).performClick();
        assertTrue(Jobs.waitFor(() -> "Bookmark removed".equals(ShadowToast.getTextOfLatestToast())));
        // The delete must reach the server: the record with this id is gone from
        // libraryAnnotations.
        assertFalse(Jobs.server().data.getJSONArray("libraryAnnotations").toString().contains("m-" + user));
        // After a delete, the screen's result tells its caller that bookmarks changed.
        assertEquals(AnnotationsActivity2.RESULT_BOOKMARKS_DELETED, shadowOf(notes).getResultCode());
        Jobs.settle(100);
        // Tapping the remaining row finishes the screen with result code 1 and the page and
        // segments to jump to in the reader; SEGMENTS is the JSON that annotate stored.
        row(list, "Plants need light.").performClick();
        assertEquals(1, shadowOf(notes).getResultCode());
        assertEquals("chapter-03.xhtml", shadowOf(notes).getResultIntent().getStringExtra("GO_TO_PAGE"));
        assertEquals("[{\"start\":4,\"end\":22}]", shadowOf(notes).getResultIntent().getStringExtra("SEGMENTS"));
        assertTrue(notes.isFinishing());
    }

    @Test
    public void blogsListCategoriesAndItemsAndKeepFavouritesOffline() throws Exception {
        newUser();
        HomeScreenActivity home = home(HomeScreenActivity.BLOGS_TAB, R.id.blogs_view_pager);
        assertEquals(Arrays.asList("Blogs", "Categories", "Favourites"), tabs(home));
        ViewPager pager = home.findViewById(R.id.blogs_view_pager);
        List<String> blogs = Jobs.texts((View) row(pager, "New physics course out now").getParent());
        // The blog titles must appear in this order within the list that holds them.
        assertTrue(blogs.indexOf("New physics course out now") < blogs.indexOf("Preparing for a live test"));
        assertTrue(blogs.indexOf("Preparing for a live test") < blogs.indexOf("Five habits of effective learners"));

        // Category rows show their item count in parentheses: News has one blog and Study tips
        // two.
        assertNotNull(find(pager, "Study tips (2)"));
        row(pager, "News (1)").performClick();
        Intent category = Jobs.started(home);
        assertEquals("News", category.getStringExtra("category"));
        BlogsCategoryListActivity news = open(BlogsCategoryListActivity.class, category);
        assertTrue(Jobs.waitFor(() -> find(news.findViewById(R.id.blogs_container), "New physics course out now") != null));
        // The News category screen lists only News items, so the other blog is absent.
        assertEquals(null, find(news.findViewById(R.id.blogs_container), "Preparing for a live test"));

        row(pager, "Preparing for a live test").performClick();
        Intent item = Jobs.started(home);
        assertEquals(NewsDetailActivity.class.getName(), item.getComponent().getClassName());
        NewsDetailActivity detail = open(NewsDetailActivity.class, item);
        assertEquals("Check the test window, read the instructions first and keep an eye on the timer.",
                ((TextView) detail.findViewById(R.id.news_description)).getText().toString().trim());
        // Marking a blog as favourite from the detail screen stores it locally as well as showing
        // the toast.
        shadowOf(detail).clickMenuItem(R.id.action_favourite);
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());

        // Offline, the Favourites page still shows the blog because it comes from the local
        // database, which holds exactly the one favourite.
        NetworkInfo network = offline();
        pager.setCurrentItem(2);
        Jobs.settle(300);
        assertNotNull(find(pager, "Preparing for a live test"));
        assertEquals(1, GalridexNewsDbHelper.loadNewsFromDb(home).size());
        online(network);
    }

    @Test
    public void libraryVideoCategoriesOpenListsAndVideosOpenInPlayerOrWebView() throws Exception {
        // A video product is appended to the shared products list under the server data lock, and
        // the finally block drops the last entry, which holds only while no other code appends to
        // that list meanwhile.
        ReaderApiServer server = Jobs.server();
        String videoUrl = ApiClient.BASE_URL + "files/forces-lecture.mp4";
        JSONObject lecture = new JSONObject().put("_id", "video-forces-lecture").put("type", "video").put("title", "Forces Lecture")
                .put("webUrl", "forces-lecture").put("videoUrl", videoUrl)
                .put("galridex:resource", new JSONObject().put("galridex:filter1", "Science").put("galridex:filter2", "Physics"));
        synchronized (server.data) {
            server.data.getJSONArray("products").put(lecture);
        }
        try {
            newUser("v1", "video-forces-lecture");
            // Level 0 with an empty breadcrumb is the top of the video category tree.
            Intent start = new Intent(RuntimeEnvironment.getApplication(), LibraryVideoCategoryActivity.class).putExtra("ITEM_TITLE", "My Videos")
                    .putExtra("QUERY_DATA", "").putExtra("ITEM_LEVEL", 0).putExtra("BREAD_CRUM", new ArrayList<Object>());
            LibraryVideoCategoryActivity top = videos(start);
            assertEquals(Arrays.asList("Categories", "Home"), tabs(top));
            ViewPager pager = top.findViewById(R.id.store_category_viewpager);
            row(pager, "Speed Reading in Practice").performClick();
            Intent web = Jobs.started(top);
            assertEquals(SecondaryWebViewActivity.class.getName(), web.getComponent().getClassName());
            // An external video row opens in the secondary web view with its address in url_extra,
            // not in the player.
            assertEquals("https://www.youtube.com/watch?v=speedreading1", web.getStringExtra("url_extra"));

            row(pager, "Science (1)").performClick();
            // Moving into a category starts a new category screen and finishes the top one.
            LibraryVideoCategoryActivity science = videos(Jobs.started(top));
            assertTrue(top.isFinishing());
            row(science.findViewById(R.id.store_category_viewpager), "Physics (1)").performClick();
            Intent end = Jobs.started(science);
            // Each step down adds one to ITEM_LEVEL: top 0, Science 1, Physics 2.
            assertEquals(2, end.getIntExtra("ITEM_LEVEL", 0));
            LibraryVideoCategoryActivity physics = open(LibraryVideoCategoryActivity.class, end);
            // At the last level the screen starts the video list by itself, with no tap, so the
            // test waits until a started activity appears.
            assertTrue(Jobs.waitFor(() -> shadowOf(physics).peekNextStartedActivity() != null));
            Intent list = Jobs.started(physics);
            assertEquals(LibraryEndLevelVideoListActivity.class.getName(), list.getComponent().getClassName());
            LibraryEndLevelVideoListActivity lectures = open(LibraryEndLevelVideoListActivity.class, list);
            assertEquals(Arrays.asList("Physics", "Forces Lecture"), Jobs.texts(lectures.getWindow().getDecorView()));
            row(lectures.findViewById(R.id.videos_gridview), "Forces Lecture").performClick();
            Intent player = Jobs.started(lectures);
            assertEquals(VideoPlayerActivity2.class.getName(), player.getComponent().getClassName());
            // The player URI adds the session id as authToken to the video address; only the text
            // before the first ampersand is compared, so later query parameters do not matter.
            assertEquals(videoUrl + "?authToken=" + ApplicationLevel.getInstance().getSessionId(), player.getData().toString().split("&")[0]);
            assertEquals("video-forces-lecture", player.getStringExtra("ITEM_ID"));
        } finally {
            synchronized (server.data) {
                JSONArray products = server.data.getJSONArray("products");
                products.remove(products.length() - 1);
            }
        }
    }

    // ---- rules and error paths ----

    @Test
    public void librarySearchKeepsMatchingBooksEmptyPagesSayNoDataAndOfflineSaysSo() throws Exception {
        newUser("b1", "book-physics-formulae");
        HomeScreenActivity home = home(HomeScreenActivity.LIBRARY_TAB);
        // Search opens an alert dialog whose text field and positive button the test drives
        // directly.
        shadowOf(home).clickMenuItem(R.id.store_search);
        android.app.AlertDialog search = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) search.findViewById(R.id.edit_text)).setText("STORY");
        search.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Jobs.waitFor(() -> ((ViewPager) home.findViewById(R.id.library_view_pager)).getAdapter() != null));
        Jobs.settle(300);
        // The lower-case match on STORY keeps only The Story of Words, and the page with no match
        // shows the empty-page message.
        assertEquals(new HashSet<>(Arrays.asList(Arrays.asList("The Story of Words"), Arrays.asList("Nothing to show here yet."))), pageTexts(home, 1));

        NetworkInfo network = offline();
        // The screen is created while offline and the network is restored right after, so the
        // message checked next must have been chosen during creation.
        HomeScreenActivity offline = open(HomeScreenActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeScreenActivity.class)
                .putExtra("GO_TO_TAB", HomeScreenActivity.LIBRARY_TAB));
        online(network);
        assertEquals("No internet connection", ((TextView) offline.findViewById(R.id.library_message)).getText().toString());
    }

    @Test
    public void liveAttemptWithoutDeclaredResultScoresOnThreeMarksAQuestionAndLeavesUpcoming() throws Exception {
        String user = newUser();
        // a2 is a live test; the attempt answers its first two questions and skips the third.
        submitted(user, "a2");
        HomeScreenActivity tests = home(HomeScreenActivity.LIBRARY_ASSESSMENT_TAB);
        ViewPager pager = tests.findViewById(R.id.library_view_pager);
        pager.setCurrentItem(2);
        Jobs.settle(200);
        View recent = row(pager, "Weekly Live Test");
        // Without a declared result the score and percentage show as asserted here, and the
        // maximum 9 is three questions at three marks each.
        assertEquals("Your Score : .00/9", ((TextView) recent.findViewById(R.id.asmt_score)).getText().toString());
        assertEquals("Percentage : 0%", ((TextView) recent.findViewById(R.id.asmt_percent)).getText().toString());
        assertEquals(View.GONE, recent.findViewById(R.id.asmt_take_test_button).getVisibility());
        // Once attempted, the live test leaves the upcoming list, so one of the attached pages
        // shows the empty message.
        assertTrue(pageTexts(tests, 2).contains(Arrays.asList("Nothing to show here yet.")));
    }

    @Test
    public void annotationsSayWhenThereAreNoneAndAFailedDeleteKeepsTheRow() throws Exception {
        String user = newUser("b1");
        AnnotationsActivity2 none = open(AnnotationsActivity2.class, new Intent(RuntimeEnvironment.getApplication(), AnnotationsActivity2.class).putExtra("BOOK_ID_EXIST", "b1"));
        assertTrue(Jobs.waitFor(() -> none.findViewById(R.id.no_data_message).getVisibility() == View.VISIBLE));

        annotate(user, "gone-" + user, "chapter-01.xhtml", "Words change over time.", "2025-02-03T10:00:00.000Z");
        AnnotationsActivity2 notes = open(AnnotationsActivity2.class, new Intent(RuntimeEnvironment.getApplication(), AnnotationsActivity2.class).putExtra("BOOK_ID_EXIST", "b1"));
        RecyclerView list = notes.findViewById(R.id.annotations_recycler_view);
        assertTrue(Jobs.waitFor(() -> list.getAdapter().getItemCount() == 1));
        Jobs.settle(100);
        // Deleting the record on the server first makes the screen's own delete fail, which must
        // show the error toast, keep the row and leave the result code cancelled.
        post("activities/gone-" + user + "/delete");
        row(list, "Words change over time.").findViewById(R.id.annotation_delete_btn).performClick();
        assertTrue(Jobs.waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(notes).getResultCode());
    }

    // ---- helpers ----

    /** Signs up a new user who owns the given products, and signs in as the login screen does; returns the user's id. */
    private static String newUser(String... owned) throws Exception {
        // Emails use eight characters of a random UUID, so each call signs up a new account.
        ReaderApiServer server = Jobs.server();
        String email = "lib-" + UUID.randomUUID().toString().substring(0, 8) + "@galridex.example";
        Map<String, String> params = new HashMap<>();
        params.put("fname", "Library Reader");
        params.put("email", email);
        params.put("password", Jobs.PASSWORD);
        assertEquals(200, ApiClient.doPostRequest("signup", params).getStatusCode());
        Jobs.signIn(email, Jobs.PASSWORD);
        // Saving the getById response into the session is what makes getUserId_2 return this
        // user's id.
        SessionUtility.getInstance(ApplicationLevel.getInstance()).saveUserInPrefs(ApiClient.doGetRequest("user/getById", new HashMap<>()).getResponse());
        String userId = ApplicationLevel.getInstance().getUserId_2();
        synchronized (server.data) {
            // The libraries map user ids to owned product ids; no arguments give an empty array,
            // so the user owns nothing.
            server.data.getJSONObject("libraries").put(userId, new JSONArray(Arrays.asList(owned)));
        }
        return userId;
    }

    /** The user's submitted attempt: the second option for the first two questions (right in a3 and a2), the third skipped. */
    private static void submitted(String userId, String testId) throws Exception {
        ReaderApiServer server = Jobs.server();
        // Answers are keyed by question id, built from the test id plus q1 to q3; an empty array
        // marks the skipped question.
        JSONObject answers = new JSONObject().put(testId + "q1", new JSONArray().put("o2")).put(testId + "q2", new JSONArray().put("o2"))
                .put(testId + "q3", new JSONArray());
        synchronized (server.data) {
            JSONObject attempts = server.data.getJSONObject("testsAttempts");
            // A test's attempt map is created on first use, so several users can hold attempts on
            // the same test.
            if (!attempts.has(testId)) attempts.put(testId, new JSONObject());
            attempts.getJSONObject(testId).put(userId, new JSONObject().put("submitted",
                    new JSONObject().put("answers", answers).put("totalTime", 300000).put("date", System.currentTimeMillis())));
        }
    }

    private static HomeScreenActivity home(String tab) throws Exception {
        // Without a pager id, the library pager is the one waited on.
        return home(tab, R.id.library_view_pager);
    }

    /** Opens the home screen on a section and waits until the section's pager has its pages. */
    private static HomeScreenActivity home(String tab, int pagerId) throws Exception {
        HomeScreenActivity home = open(HomeScreenActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeScreenActivity.class).putExtra("GO_TO_TAB", tab));
        // The pager is looked up again on every check because the section may add it after the
        // activity is set up.
        assertTrue(Jobs.waitFor(() -> home.findViewById(pagerId) != null && ((ViewPager) home.findViewById(pagerId)).getAdapter() != null));
        Jobs.settle(300);
        return home;
    }

    /** Opens a video category screen and waits for its tabs. */
    private static LibraryVideoCategoryActivity videos(Intent intent) throws InterruptedException {
        LibraryVideoCategoryActivity screen = open(LibraryVideoCategoryActivity.class, intent);
        assertTrue(Jobs.waitFor(() -> ((ViewPager) screen.findViewById(R.id.store_category_viewpager)).getAdapter() != null));
        Jobs.settle(300);
        return screen;
    }

    private static void post(String path, String... pairs) throws Exception {
        Map<String, String> params = new HashMap<>();
        // Arguments alternate key and value, so their count must be even.
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        assertEquals(200, ApiClient.doPostRequest(path, params).getStatusCode());
    }

    /** An annotation of b1 that the user made in the reader, as the server keeps it. */
    private static void annotate(String userId, String id, String document, String text, String date) throws Exception {
        ReaderApiServer server = Jobs.server();
        synchronized (server.data) {
            // All annotations are on b1 and cover characters 4 to 22; createdDate is nested under
            // a $date key.
            server.data.getJSONArray("libraryAnnotations").put(new JSONObject().put("_id", id).put("userId", userId).put("bookId", "b1")
                    .put("documentId", document).put("segments", new JSONArray().put(new JSONObject().put("start", 4).put("end", 22)))
                    .put("selected-text", text).put("createdDate", new JSONObject().put("$date", date)));
        }
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo offline() {
        // The current network info is returned so online can put the same object back; a null
        // active network is what the app reads as offline.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        return network;
    }

    private static void online(NetworkInfo network) {
        shadowOf(connectivity()).setActiveNetworkInfo(network);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume, and the settle gives its
        // loads time to finish.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Jobs.settle(300);
        return activity;
    }

    private static List<String> tabs(Activity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // String.valueOf turns a tab with no text into the string null rather than throwing.
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** Shows the given page of the library's pager and returns the texts of each page it holds. */
    private static Set<List<String>> pageTexts(Activity activity, int current) throws InterruptedException {
        ViewPager pager = activity.findViewById(R.id.library_view_pager);
        pager.setCurrentItem(current);
        Jobs.settle(200);
        Set<List<String>> pages = new HashSet<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pages.add(Jobs.texts(pager.getChildAt(i)));
        }
        return pages;
    }

    /** The list row (a RecyclerView's child) that shows the text. */
    private static View row(View root, String text) {
        TextView shown = find(root, text);
        assertNotNull("no row shows " + text, shown);
        View view = shown;
        // The climb stops at the child whose parent is a RecyclerView, so the text must sit inside
        // one; a grid or pager item is returned the same way.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static TextView find(View view, String text) {
        // Only shown TextViews whose whole text matches count, so hidden views and views on
        // detached pages are skipped; the search is depth-first and returns the first match in
        // child order.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
