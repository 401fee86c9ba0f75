/*
 * Drives the store's detail screens under Robolectric against the local ReaderApiServer and checks
 * what the user sees and what the server ends up holding. Each test signs in, either as the shared
 * user or as a newly signed-up one, then opens a screen with its web-URL extra. It waits with
 * Jobs.waitFor for the background load to fill the views, clicks through the UI and checks the
 * next started intent, the cart, toasts or the server's data. Tests that read or change
 * server.data lock on it, and a test that adds its own product removes it again in a finally
 * block.
 */
package com.galridex.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.ReviewDetailActivity;
import com.galridex.reader.activity.SecondaryWebViewActivity;
import com.galridex.reader.activity.SingleClickCheckoutActivity;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDescriptionDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreBookTocDetailActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.customviews.treeviews.TreeViewList;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.BookstorePackageDetailPageBookListFragment;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.Utility;
import com.galridex.stub.ReaderApiServer;
import com.galridex.test.Jobs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The store's detail screens of courses, books, packages, tests and videos. */
@RunWith(RobolectricTestRunner.class)
public class StoreDetailJobsTest {

    @Test
    public void courseDetailShowsDescriptionCurriculumReviewsAndPlansAndTheChosenPlanGoesToTheCart() throws Exception {
        // The cart is emptied first so cartItem finds only what this test adds.
        Jobs.signIn();
        ShoppingCartFragment cart = emptyCart();
        StoreCourseDetailActivity activity = open(StoreCourseDetailActivity.class, "COURSE_WEB_URL", "grammar-refresher");
        RecyclerView plans = loadedCourse(activity);
        List<String> texts = Jobs.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Grammar refresher", "Sentences", "Short videos, useful quizzes.", "Standard", "Subscription")));
        assertTrue(webData(activity.findViewById(R.id.webview)).contains("Sentence parts and clauses"));

        // The second plan is chosen and then the first, so the assertions show that the last
        // choice is the one that reaches the cart.
        click(plans.getChildAt(1));
        click(plans.getChildAt(0));
        click(buyButton(activity));
        ShoppingCartOrderEntity item = cartItem(cart, "c4");
        // Plan 0 is the one with subtotal 299 and validity "validity-6m", stored in the item's
        // JSON as "vid".
        assertEquals("299", item.getSubTotal());
        assertEquals("validity-6m", new JSONObject(item.getItemJsonObject()).getString("vid"));
    }

    @Test
    public void aRecurringPlanGoesToBillingWithItsPrice() throws Exception {
        Jobs.signIn();
        StoreCourseDetailActivity activity = open(StoreCourseDetailActivity.class, "COURSE_WEB_URL", "grammar-refresher");
        RecyclerView plans = loadedCourse(activity);
        // Plan 1 is recurring, so buying it starts BillingDetailsActivity with a BookEntity
        // instead of adding it to the cart.
        click(plans.getChildAt(1));
        click(buyButton(activity));
        Intent billing = Jobs.started(activity);
        assertEquals(BillingDetailsActivity.class.getName(), billing.getComponent().getClassName());
        BookEntity item = (BookEntity) billing.getSerializableExtra("ITEM");
        assertEquals("149", item.getPrice());
        assertEquals("validity-monthly", new JSONObject(item.getBookJsonObject()).getString("vid"));
    }

    @Test
    public void aPackageCourseListsItsCoursesAndIsBoughtInOneClick() throws Exception {
        Jobs.signIn();
        StoreCourseDetailActivity activity = open(StoreCourseDetailActivity.class, "COURSE_WEB_URL", "reading-bundle");
        View curriculum = activity.findViewById(R.id.curriculum_container);
        // A course that is a package shows its courses in the curriculum container.
        assertTrue(Jobs.waitFor(() -> curriculum.getVisibility() == View.VISIBLE));
        List<String> texts = Jobs.texts(curriculum);
        assertTrue(texts.toString(), texts.containsAll(List.of(activity.getString(R.string.store_courses_in_package), "Phonics basics", "Grammar refresher")));
        // Buying the package starts SingleClickCheckoutActivity directly with an order for item c2
        // at 599.
        click(buyButton(activity));
        Intent checkout = Jobs.started(activity);
        assertEquals(SingleClickCheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        ShoppingCartOrderEntity order = (ShoppingCartOrderEntity) checkout.getSerializableExtra("ITEM");
        assertEquals("c2", order.getItemId());
        assertEquals("599", order.getSubTotal());
    }

    @Test
    public void allReviewsArePagedTwelveAtATime() throws Exception {
        Jobs.signIn();
        ReaderApiServer server = Jobs.server();
        // A random id keeps this product and its reviews apart from the shared seed data and from
        // other runs.
        String id = "course-" + UUID.randomUUID();
        JSONArray reviews = new JSONArray();
        // Thirteen reviews make one full page of 12 plus a page of 1; createdAt falls with i, so
        // review 1 is the newest.
        for (int i = 1; i <= 13; i++) {
            reviews.put(new JSONObject().put("_id", id + "-r" + i).put("ownerId", "reader-" + i).put("ownerName", "Reader " + i)
                    .put("rating", 4).put("review", "Review number " + i).put("createdAt", 1700000000000L - i));
        }
        synchronized (server.data) {
            server.data.getJSONArray("products").put(new JSONObject().put("_id", id).put("type", "course").put("title", "Much reviewed")
                    .put("webUrl", id).put("price", 0).put("mrp", 0).put("allowReview", true));
            server.data.getJSONObject("shopReviews").put(id, reviews);
        }
        try {
            StoreCourseDetailActivity course = open(StoreCourseDetailActivity.class, "COURSE_WEB_URL", id);
            View seeAll = course.findViewById(R.id.see_all_reviews_button);
            assertTrue(Jobs.waitFor(() -> seeAll.getVisibility() == View.VISIBLE));
            click(seeAll);
            ReviewDetailActivity all = Robolectric.buildActivity(ReviewDetailActivity.class, Jobs.started(course)).setup().get();
            RecyclerView list = all.findViewById(R.id.reviews_recyclerview);
            // The all-reviews screen first shows exactly one page of 12.
            assertTrue(Jobs.waitFor(() -> list.getAdapter().getItemCount() == 12));
            // Scrolling to the 12th row triggers the next page, which brings the 13th review.
            list.scrollToPosition(11);
            assertTrue(Jobs.waitFor(() -> list.getAdapter().getItemCount() == 13));
            // Scrolling to the last row must not ask for another page after the short page of 1.
            list.scrollToPosition(12);
            Jobs.settle(500);
            assertEquals(13, list.getAdapter().getItemCount());
            List<String> skips = new ArrayList<>();
            for (ReaderApiServer.Request request : new ArrayList<>(server.received)) {
                if (request.path.equals("courses/" + id + "/reviews")) skips.add(request.get("skip"));
            }
            // Exactly three review requests are expected on this path: two at offset 0 and one at
            // 12.
            assertEquals(List.of("0", "0", "12"), skips);
        } finally {
            synchronized (server.data) {
                JSONArray products = server.data.getJSONArray("products");
                // The loop walks backwards so that remove(i) does not shift indices that are still
                // to be checked.
                for (int i = products.length() - 1; i >= 0; i--) {
                    if (products.getJSONObject(i).getString("_id").equals(id)) products.remove(i);
                }
                server.data.getJSONObject("shopReviews").remove(id);
            }
        }
    }

    @Test
    public void aReviewIsWrittenAndDeleted() throws Exception {
        // A new user has no review yet, so the write-review form is shown.
        String userId = freshUser();
        StoreCourseDetailActivity activity = open(StoreCourseDetailActivity.class, "COURSE_WEB_URL", "phonics-basics");
        View writeReview = activity.findViewById(R.id.write_review_container);
        assertTrue(Jobs.waitFor(() -> writeReview.getVisibility() == View.VISIBLE));
        ((RatingBar) activity.findViewById(R.id.write_review_rating_bar)).setRating(4);
        ((EditText) activity.findViewById(R.id.write_review_edit_text)).setText("Clear and short lessons.");
        click(activity.findViewById(R.id.submit_review_button));
        // Waits until the latest toast is the "submitted" message.
        assertTrue(Jobs.waitFor(() -> activity.getString(R.string.store_review_submitted).equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertTrue(Jobs.waitFor(() -> writeReview.getVisibility() == View.GONE));
        // The review is checked on the server as well as in the UI.
        assertNotNull(review("c3", userId));
        List<String> texts = Jobs.texts(activity.findViewById(R.id.reviews_recyclerview));
        assertTrue(texts.toString(), texts.containsAll(List.of("Clear and short lessons.", activity.getString(R.string.my_review))));

        RecyclerView reviews = activity.findViewById(R.id.reviews_recyclerview);
        View mine = null;
        // Only the user's own review row shows its delete button; if several did, the last one
        // found would be used.
        for (int i = 0; i < reviews.getChildCount(); i++) {
            if (reviews.getChildAt(i).findViewById(R.id.delete_btn).getVisibility() == View.VISIBLE) mine = reviews.getChildAt(i);
        }
        click(mine.findViewById(R.id.delete_btn));
        assertTrue(Jobs.waitFor(() -> review("c3", userId) == null));
        // Deleting the review shows the write form again.
        assertTrue(Jobs.waitFor(() -> writeReview.getVisibility() == View.VISIBLE));
        assertFalse(Jobs.texts(reviews).contains("Clear and short lessons."));
    }

    @Test
    public void aReviewWithoutRatingOrTextIsRefused() throws Exception {
        freshUser();
        StoreCourseDetailActivity activity = open(StoreCourseDetailActivity.class, "COURSE_WEB_URL", "phonics-basics");
        assertTrue(Jobs.waitFor(() -> activity.findViewById(R.id.write_review_container).getVisibility() == View.VISIBLE));
        // Requests sent before the submit attempts are skipped by the check below.
        int sent = Jobs.server().received.size();
        ((EditText) activity.findViewById(R.id.write_review_edit_text)).setText("No stars given.");
        click(activity.findViewById(R.id.submit_review_button));
        assertEquals(activity.getString(R.string.store_review_rating_required), ShadowToast.getTextOfLatestToast());
        ((RatingBar) activity.findViewById(R.id.write_review_rating_bar)).setRating(3);
        ((EditText) activity.findViewById(R.id.write_review_edit_text)).setText("   ");
        click(activity.findViewById(R.id.submit_review_button));
        // A blank-only text counts as empty once a rating is given.
        assertEquals(activity.getString(R.string.store_review_text_required), ShadowToast.getTextOfLatestToast());
        // Waits so that any request started by the submit clicks would have reached the server
        // before the check.
        Jobs.settle(300);
        for (ReaderApiServer.Request request : new ArrayList<>(Jobs.server().received).subList(sent, Jobs.server().received.size())) {
            // No request to a path ending in "/review" may have been sent by either refused
            // submit.
            assertFalse(request.path, request.path.endsWith("/review"));
        }
    }

    @Test
    public void bookDetailShowsDescriptionAndATocTreeThatOpensAndCloses() throws Exception {
        Jobs.signIn();
        StoreBookDetailActivity activity = open(StoreBookDetailActivity.class, "BOOK_WEB_URL", "story-of-words");
        assertTrue(Jobs.waitFor(() -> activity.findViewById(R.id.book_detail_content).getVisibility() == View.VISIBLE));
        assertTrue(Jobs.texts(activity.getWindow().getDecorView()).contains("The Story of Words"));
        assertEquals("The Story of Words from Galridex Press.", ((TextView) activity.findViewById(R.id.book_description_preview)).getText().toString().trim());

        click(activity.findViewById(R.id.book_read_more_button));
        Activity description = Robolectric.buildActivity(StoreBookDescriptionDetailActivity.class, Jobs.started(activity)).setup().get();
        String html = webData(description.findViewById(R.id.book_description_webview));
        assertTrue(html, html.contains("The Story of Words from Galridex Press.") && html.contains("Read one chapter a day"));

        click(activity.findViewById(R.id.book_toc_button));
        Activity toc = Robolectric.buildActivity(StoreBookTocDetailActivity.class, Jobs.started(activity)).setup().get();
        TreeViewList tree = toc.findViewById(R.id.store_main_tree_view);
        // The tree starts collapsed, showing only the two top chapters.
        assertEquals(List.of("Where words come from", "How meanings change"), rows(tree));
        // Clicking row 0 expands its two children below it, and clicking it again collapses them.
        tree.performItemClick(null, 0, 0);
        assertEquals(List.of("Where words come from", "Old roots", "Borrowed words", "How meanings change"), rows(tree));
        tree.performItemClick(null, 0, 0);
        assertEquals(List.of("Where words come from", "How meanings change"), rows(tree));
    }

    @Test
    public void aBookWithoutDescriptionOrTocSaysSoAndHidesTheTocButton() throws Exception {
        Jobs.signIn();
        StoreBookDetailActivity activity = open(StoreBookDetailActivity.class, "BOOK_WEB_URL", "reading-for-pleasure");
        assertTrue(Jobs.waitFor(() -> activity.findViewById(R.id.book_detail_content).getVisibility() == View.VISIBLE));
        assertEquals(activity.getString(R.string.nodescavailable), ((TextView) activity.findViewById(R.id.book_description_preview)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.book_toc_button).getVisibility());
        // This free book's buy button reads add-to-cart.
        assertEquals(activity.getString(R.string.add_to_cart), ((TextView) activity.findViewById(R.id.buy_book_button)).getText().toString());
    }

    @Test
    public void anUnknownItemIsReportedAndItsScreenCloses() throws Exception {
        Jobs.signIn();
        StoreCourseDetailActivity activity = open(StoreCourseDetailActivity.class, "COURSE_WEB_URL", "no-such-course");
        // The screen finishes itself after the failed load and leaves a no-data toast.
        assertTrue(Jobs.waitFor(activity::isFinishing));
        assertEquals(activity.getString(R.string.no_data_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void packageDetailShowsItsBooksTestsAndVideosInTabs() throws Exception {
        Jobs.signIn();
        StorePackageDetailActivity activity = open(StorePackageDetailActivity.class, "PACKAGE_URL", "reading-starter-pack");
        View pager = activity.findViewById(R.id.item_detail_viewpager);
        assertTrue(Jobs.waitFor(() -> pager.getVisibility() == View.VISIBLE));
        List<String> wanted = List.of("Close Reading Guide", "Short Stories to Read Aloud", "Reading Comprehension Quiz", "Punctuation in Five Minutes");
        // Waits until the pager shows all four titles, which may load after the pager becomes
        // visible.
        Jobs.waitFor(() -> Jobs.texts(pager).containsAll(wanted));
        List<String> texts = Jobs.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(wanted));
        assertTrue(texts.toString(), texts.containsAll(List.of(activity.getString(R.string.ebooks), activity.getString(R.string.STORE_ASSESSMENTS_TAB), activity.getString(R.string.videos))));
    }

    @Test
    public void aPackagesCourseAndBookTabsEachListTheirOwnItems() throws Exception {
        Jobs.signIn();
        StorePackageDetailActivity activity = open(StorePackageDetailActivity.class, "PACKAGE_URL", "reading-starter-pack");
        View pager = activity.findViewById(R.id.item_detail_viewpager);
        assertTrue(Jobs.waitFor(() -> Jobs.texts(pager).containsAll(List.of("Phonics basics", "Close Reading Guide"))));
        // Gives the remaining tabs time to load before their fragments are read.
        Jobs.settle(300);
        Map<String, List<String>> tabs = new HashMap<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BookstorePackageDetailPageBookListFragment) {
                // Each list fragment is keyed by its ITEM_TYPE argument, so every tab can be
                // checked separately.
                tabs.put(fragment.getArguments().getString("ITEM_TYPE"), Jobs.texts(fragment.getView()));
            }
        }
        assertTrue(tabs.toString(), tabs.get("courses").contains("Phonics basics") && !tabs.get("courses").contains("Close Reading Guide"));
        assertTrue(tabs.toString(), tabs.get("eBooks").containsAll(List.of("Close Reading Guide", "Short Stories to Read Aloud")) && !tabs.get("eBooks").contains("Phonics basics"));
    }

    @Test
    public void testAndVideoDetailsShowTheirDescriptionAndBuyOrOpenActions() throws Exception {
        Jobs.signIn();
        // The test screen receives a parsed BookEntity in the "BOOK_Entity" extra instead of a web
        // URL.
        BookEntity test = Utility.parseProductResponse(product("a1"), "assessments", null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreAssessmentDetailActivity.class).putExtra("BOOK_Entity", test);
        Activity testScreen = Robolectric.buildActivity(StoreAssessmentDetailActivity.class, intent).setup().get();
        WebView testDescription = testScreen.findViewById(R.id.bookstore_book_description_textview);
        assertTrue(Jobs.waitFor(() -> webData(testDescription).contains("Twenty questions in thirty minutes.")));
        List<String> texts = Jobs.texts(testScreen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Grammar Mock Test", testScreen.getString(R.string.questionscount, "20"), testScreen.getString(R.string.buy_button_lable, "₹", "99"))));

        Intent videoIntent = new Intent(RuntimeEnvironment.getApplication(), StoreVideoDetailActivity.class).putExtra("VIDEO_WEB_URL", "speed-reading-in-practice");
        // recreate() rebuilds the activity as a rotation would, while its load may still be
        // running.
        StoreVideoDetailActivity video = Robolectric.buildActivity(StoreVideoDetailActivity.class, videoIntent).setup().recreate().get(); // rotated while loading
        WebView videoDescription = video.findViewById(R.id.bookstore_book_description_textview);
        assertTrue(Jobs.waitFor(() -> video.findViewById(R.id.item_open_button).getVisibility() == View.VISIBLE
                && webData(videoDescription).contains("A forty-minute guided session.")));
        assertTrue(Jobs.texts(video.getWindow().getDecorView()).contains(video.getString(R.string.buy_button_lable, "₹", "199")));
        // The open button starts SecondaryWebViewActivity with the video's YouTube URL in
        // "url_extra".
        click(video.findViewById(R.id.item_open_button));
        Intent player = Jobs.started(video);
        assertEquals(SecondaryWebViewActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://www.youtube.com/watch?v=speedreading1", player.getStringExtra("url_extra"));
    }

    @Test
    public void aFreeItemGoesToTheLibraryAndAPaidOneToTheCart() throws Exception {
        String userId = freshUser();
        ShoppingCartFragment cart = emptyCart();
        StoreVideoDetailActivity free = open(StoreVideoDetailActivity.class, "VIDEO_WEB_URL", "punctuation-in-five-minutes");
        assertTrue(Jobs.waitFor(() -> free.findViewById(R.id.item_detail_content).getVisibility() == View.VISIBLE));
        // A free video bought from its screen goes to the user's library and a success dialog
        // shows, while the cart stays empty.
        click(free.findViewById(R.id.item_buy_button));
        assertTrue(Jobs.waitFor(() -> library(userId).toString().contains("video-punctuation")));
        assertTrue(Jobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(free.getString(R.string.success), shadowOf(dialog).getTitle().toString());
        assertTrue(cart.isCartEmpty());

        StoreBookDetailActivity paid = open(StoreBookDetailActivity.class, "BOOK_WEB_URL", "close-reading-guide");
        assertTrue(Jobs.waitFor(() -> paid.findViewById(R.id.book_detail_content).getVisibility() == View.VISIBLE));
        // A paid book goes to the cart at 149 and does not appear in the library.
        click(paid.findViewById(R.id.buy_book_button));
        assertEquals("149", cartItem(cart, "book-close-reading").getSubTotal());
        assertFalse(library(userId).toString().contains("book-close-reading"));
    }

    // ---- helpers

    private static <T extends Activity> T open(Class<T> type, String extra, String value) throws Exception {
        // Jobs.server() is called before the activity is built, so the server is in place before
        // the screen's first request.
        Jobs.server();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(extra, value);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until the course's plans and reviews are listed; answers the plans list. */
    private static RecyclerView loadedCourse(StoreCourseDetailActivity activity) throws Exception {
        RecyclerView plans = activity.findViewById(R.id.pricing_plans_recyclerview);
        RecyclerView reviews = activity.findViewById(R.id.reviews_recyclerview);
        assertTrue(Jobs.waitFor(() -> plans.getChildCount() == 2 && reviews.getChildCount() > 0));
        return plans;
    }

    /** The screen's own buy button: a package's course rows hold buttons of the same id. */
    private static View buyButton(StoreCourseDetailActivity activity) {
        // The content view's first child is the screen's root layout, and the screen's own buy
        // button is its last child.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View button = root.getChildAt(root.getChildCount() - 1);
        assertEquals(R.id.buy_course_button, button.getId());
        return button;
    }

    private static void click(View view) throws Exception {
        assertTrue(view.performClick());
        Jobs.settle(100);
    }

    private static String webData(WebView view) {
        // A WebView that has not loaded any data yet gives "".
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    private static List<String> rows(TreeViewList tree) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = tree.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated through the adapter and read from its title view, so only rows
            // the adapter currently holds are listed.
            rows.add(((TextView) adapter.getView(i, null, tree).findViewById(R.id.toc_item_title)).getText().toString());
        }
        return rows;
    }

    /** An empty cart that is not showing, as a new session has. */
    private static ShoppingCartFragment emptyCart() throws Exception {
        ShoppingCartFragment cart = ShoppingCartFragment.getInstance();
        // A cart left on screen by an earlier test is dismissed and allowed to settle before it is
        // cleared.
        if (cart.isAdded()) {
            cart.dismissAllowingStateLoss();
            Jobs.settle(100);
        }
        cart.clearCart();
        return cart;
    }

    private static ShoppingCartOrderEntity cartItem(ShoppingCartFragment cart, String itemId) {
        // Searches the ShoppingCartFragment instance by item id and fails the test if nothing
        // matches.
        for (ShoppingCartOrderEntity item : ShoppingCartFragment.getInstance().getCartItems()) {
            if (item.getItemId().equals(itemId)) return item;
        }
        throw new AssertionError("not in the cart: " + itemId);
    }

    /** Signs up a new user through the stand-in and signs in as the login screen does; answers the user id. */
    private static String freshUser() throws Exception {
        Jobs.server();
        // Eight characters of a random UUID make the email unique, so the new user owns no reviews
        // or library items.
        String email = "detail-" + UUID.randomUUID().toString().substring(0, 8) + "@galridex.example";
        Map<String, String> params = new HashMap<>();
        params.put("fname", "Reviewer");
        params.put("email", email);
        params.put("password", Jobs.PASSWORD);
        ApiClient.doPostRequest("signup", params);
        Jobs.signIn(email, Jobs.PASSWORD);
        // The id of the user just signed in, as used in the server's review and library data.
        return com.galridex.applicationlevel.ApplicationLevel.getInstance().getUserId_2();
    }

    private static JSONObject product(String id) throws Exception {
        // Looks a product up by "_id" in the server's seed data; a missing id fails the test with
        // that id as the message.
        JSONArray products = Jobs.server().data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("_id").equals(id)) return products.getJSONObject(i);
        }
        throw new AssertionError(id);
    }

    private static JSONObject review(String courseId, String userId) {
        try {
            // The lock on server.data keeps the server from changing it while it is read.
            synchronized (Jobs.server().data) {
                JSONArray reviews = Jobs.server().data.getJSONObject("shopReviews").optJSONArray(courseId);
                // A course without a review array, or without this user's review, gives null.
                for (int i = 0; reviews != null && i < reviews.length(); i++) {
                    if (reviews.getJSONObject(i).optString("ownerId").equals(userId)) return reviews.getJSONObject(i);
                }
                return null;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray library(String userId) {
        try {
            synchronized (Jobs.server().data) {
                JSONArray owned = Jobs.server().data.getJSONObject("libraries").optJSONArray(userId);
                // The array is copied through toString so the caller reads a snapshot outside the
                // lock; a user without a library gets an empty array.
                return owned == null ? new JSONArray() : new JSONArray(owned.toString());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
