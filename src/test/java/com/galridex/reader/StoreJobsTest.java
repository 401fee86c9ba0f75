/*
 * Drives the store screens under Robolectric against the ReaderApiServer from Jobs.server(). Each
 * test signs in or stays a guest, opens the home screen's store tab or an item list, acts on its
 * views, and checks both the texts shown and the parameters of the logged subFilters/v3 requests.
 * Robolectric never runs the activities the app starts, so start() builds each one from the intent
 * that Jobs.started returns, and back() hands a finished filters screen's result to its list.
 * Views are found by their visible text through text() and itemOf(), and overflow menus through
 * the latest PopupWindow.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StoreFiltersActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.fragments.StoreFragmentV2;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/** The store tab, categories, item lists with paging, filters and sorting, and the items' overflow menu. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    @Test
    public void storeTabShowsCategoriesAndFeaturedRowsWithPrices() throws Exception {
        Jobs.signIn();
        // page() waits until the store pager's eBooks page has a view before the texts are read.
        View eBooks = page(home(), "eBooks");
        assertTrue(Jobs.waitFor(() -> Jobs.texts(eBooks).contains("Physics Formula Book")));
        List<String> texts = Jobs.texts(eBooks);
        // Passing texts.toString() as the message prints everything on the page when an expected
        // text is missing.
        assertTrue(texts.toString(), texts.containsAll(List.of("Language", "Science", "All eBooks", "Chemistry Lab Manual", "Free", "₹99", "₹79")));
        // the row is the org's "All eBooks" entry: newest first, as its url asks
        assertTrue(texts.indexOf("Chemistry Lab Manual") < texts.indexOf("Physics Formula Book"));
        // The newest eBooks request must carry sortBy=createdDate, the order just checked on
        // screen.
        ReaderApiServer.Request row = last("subFilters/v3", r -> r.get("type").equals("eBooks"));
        assertEquals("createdDate", row.get("sortBy"));
    }

    @Test
    public void categoryOpensSubcategoriesThenItemListPageByPage() throws Exception {
        Jobs.signIn();
        HomeScreenActivity home = home();
        View eBooks = page(home, "eBooks");
        assertTrue(Jobs.waitFor(() -> text(eBooks, "Language") != null));
        // Tapping a category opens StoreCategoryActivity, which lists its subcategories with their
        // item counts.
        text(eBooks, "Language").performClick();
        StoreCategoryActivity category = start(StoreCategoryActivity.class, Jobs.started(home));
        View root = category.getWindow().getDecorView();
        assertTrue(Jobs.waitFor(() -> text(root, "Reading (6)") != null));
        assertTrue(Jobs.texts(root).containsAll(List.of("Grammar (4)", "Writing (3)")));
        // the category's own items, 12 of its 13, then the rest once the grid is scrolled to its end
        RecyclerView grid = category.findViewById(R.id.store_items_list);
        // The adapter is attached asynchronously, so the wait checks for null before counting the
        // first page of 12.
        assertTrue(Jobs.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 12));
        scrollToEnd(grid);
        assertTrue(Jobs.waitFor(() -> grid.getAdapter().getItemCount() == 13));
        // The second page request for the Language category carries skip 12, the size of the first
        // page.
        ReaderApiServer.Request next = last("subFilters/v3", r -> r.get("queryData").contains("Language"));
        assertEquals("12", next.get("skip"));

        // itemOf climbs from the title to its row, and the row takes the click.
        itemOf(text(root, "Reading (6)")).performClick();
        StoreCategoryActivity reading = start(StoreCategoryActivity.class, Jobs.started(category));
        // Reading has no subcategories: it hands over to the item list
        assertTrue(Jobs.waitFor(() -> shadowOf(reading).peekNextStartedActivity() != null));
        StoreEndLevelItemListActivity list = start(StoreEndLevelItemListActivity.class, Jobs.started(reading));
        // The item list holds all 6 Reading items in one page.
        assertTrue(Jobs.waitFor(() -> count(list) == 6));
        assertTrue(Jobs.texts(list.getWindow().getDecorView()).contains("The Story of Words"));
    }

    @Test
    public void filtersAndSortingChangeTheListAndClearingRestoresIt() throws Exception {
        Jobs.signIn();
        StoreEndLevelItemListActivity list = allEBooks();
        assertTrue(Jobs.waitFor(() -> count(list) == 12));

        StoreFiltersActivity filters = openFilters(list);
        View root = filters.getWindow().getDecorView();
        assertTrue(Jobs.waitFor(() -> text(root, "Free (3)") != null));
        // Free (3) sets the price filter, and the title radio replaces the default sort by
        // createdDate.
        text(root, "Free (3)").performClick();
        ((RadioButton) filters.findViewById(R.id.sort_title)).performClick();
        filters.findViewById(R.id.filter_apply_button).performClick();
        back(list, filters);
        // Free leaves 3 items, listed by title from A to Z.
        assertTrue(Jobs.waitFor(() -> count(list) == 3));
        List<String> texts = Jobs.texts(list.getWindow().getDecorView());
        assertTrue(texts.indexOf("Chemistry Lab Manual") < texts.indexOf("Reading for Pleasure"));
        assertTrue(texts.indexOf("Reading for Pleasure") < texts.indexOf("Verb Tables"));
        ReaderApiServer.Request filtered = last("subFilters/v3", r -> r.get("type").equals("eBooks"));
        // Filters reach the server as JSON that maps a filter key to the list of chosen values.
        assertEquals(new JSONObject().put("price", new JSONArray().put("Free")).toString(), filtered.get("filters"));
        assertEquals("title", filtered.get("sortBy"));

        StoreFiltersActivity again = openFilters(list);
        assertTrue(Jobs.waitFor(() -> text(again.getWindow().getDecorView(), "Free (3)") != null));
        // Clearing and applying must send an empty filter object and put back the default
        // createdDate sort.
        again.findViewById(R.id.filter_clear_button).performClick();
        again.findViewById(R.id.filter_apply_button).performClick();
        back(list, again);
        assertTrue(Jobs.waitFor(() -> count(list) == 12));
        ReaderApiServer.Request cleared = last("subFilters/v3", r -> r.get("type").equals("eBooks"));
        assertEquals("{}", cleared.get("filters"));
        assertEquals("createdDate", cleared.get("sortBy"));
    }

    @Test
    public void coursesAndVideosTabsListItemsThatOpenTheirDetails() throws Exception {
        Jobs.signIn();
        HomeScreenActivity home = home();
        View courses = page(home, "courses");
        assertTrue(Jobs.waitFor(() -> text(courses, "Foundations of Reading") != null));
        itemOf(text(courses, "Foundations of Reading")).performClick();
        Intent course = Jobs.started(home);
        assertEquals(StoreCourseDetailActivity.class.getName(), course.getComponent().getClassName());
        // A course opens with its web url slug in COURSE_WEB_URL.
        assertEquals("foundations-of-reading", course.getStringExtra("COURSE_WEB_URL"));

        androidx.viewpager.widget.ViewPager pager = home.findViewById(R.id.store_view_pager);
        // Position 3 of the store pager is the videos page. Selecting it makes the pager create
        // that page's view.
        pager.setCurrentItem(3);
        View videos = page(home, "videos");
        assertTrue(Jobs.waitFor(() -> text(videos, "Punctuation in Five Minutes") != null));
        List<String> texts = Jobs.texts(videos);
        assertTrue(texts.indexOf("Newton's Laws Explained") < texts.indexOf("Punctuation in Five Minutes"));
        // A video opens from a tap on its image, and its slug is passed in VIDEO_WEB_URL.
        itemOf(text(videos, "Newton's Laws Explained")).findViewById(R.id.img_store_item).performClick();
        Intent video = Jobs.started(home);
        assertEquals(StoreVideoDetailActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("newtons-laws-explained", video.getStringExtra("VIDEO_WEB_URL"));
    }

    @Test
    public void overflowMenuAddsPaidItemToCartAndFreeItemToLibrary() throws Exception {
        // A new account starts with an empty library, so the free book must be the library's first
        // entry.
        String email = "store-" + UUID.randomUUID().toString().substring(0, 8) + "@galridex.example";
        Map<String, String> params = new HashMap<>();
        params.put("fname", "Store Buyer");
        params.put("email", email);
        params.put("password", Jobs.PASSWORD);
        ApiClient.doPostRequest("signup", params);
        Jobs.signIn(email, Jobs.PASSWORD);
        // The cart lives in a shared instance that outlives each activity, so it is emptied before
        // its items are counted.
        ShoppingCartFragment.getInstance().clearCart();
        HomeScreenActivity home = home();
        View eBooks = page(home, "eBooks");
        assertTrue(Jobs.waitFor(() -> text(eBooks, "Physics Formula Book") != null));

        // A paid item's first action is Buy with its price, and picking it adds the item to the
        // cart.
        assertEquals("Buy ₹ 79", menuOf(eBooks, "Physics Formula Book").getAdapter().getItem(0).toString());
        pickFirst(menuOf(eBooks, "Physics Formula Book"));
        assertEquals("book-physics-formulae", ShoppingCartFragment.getInstance().getCartItems().get(0).getItemId());

        // A free item's first action adds it to the library through the server, which the app
        // confirms with a Success dialog.
        ListView free = menuOf(eBooks, "Chemistry Lab Manual");
        assertEquals("Add To Library", free.getAdapter().getItem(0).toString());
        pickFirst(free);
        assertTrue(Jobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals("Success")));
        // The server keeps libraries keyed by user id.
        JSONArray library = Jobs.server().data.getJSONObject("libraries").getJSONArray(userId(email));
        assertEquals("book-chemistry-lab", library.getString(0));
        // The cart still holds only the paid book, because adding to the library does not touch
        // it.
        assertEquals(1, ShoppingCartFragment.getInstance().getCartItems().size());
    }

    @Test
    public void listStopsPagingAfterAShortPage() throws Exception {
        Jobs.signIn();
        // Counting the logged requests first lets skips() look only at requests this test makes.
        int before = Jobs.server().received.size();
        StoreEndLevelItemListActivity list = allEBooks();
        assertTrue(Jobs.waitFor(() -> count(list) == 12));
        RecyclerView grid = list.findViewById(R.id.store_items_list);
        scrollToEnd(grid);
        // The second page brings 3 items, short of a full 12.
        assertTrue(Jobs.waitFor(() -> count(list) == 15));
        // Scrolling to the end again after a short page must make no third request, so only skips
        // 0 and 12 are logged.
        scrollToEnd(grid);
        Jobs.settle(300);
        assertEquals(15, count(list));
        assertEquals(List.of("0", "12"), skips(before));
    }

    @Test
    public void freeItemAsksAGuestToLogInOrSignUp() throws Exception {
        // There is no sign-in here: only the org is saved to the session and its id set, as for a
        // guest.
        JSONObject org = Jobs.server().data.getJSONObject("org");
        SessionUtility.getInstance(ApplicationLevel.getInstance()).saveOrgResponse(org.toString());
        ApplicationLevel.getInstance().setOrgId(org.getString("_id"));
        int before = Jobs.server().received.size();
        StoreEndLevelItemListActivity list = allEBooks();
        assertTrue(Jobs.waitFor(() -> text(list.getWindow().getDecorView(), "Chemistry Lab Manual") != null));
        View free = itemOf(text(list.getWindow().getDecorView(), "Chemistry Lab Manual"));
        free.findViewById(R.id.store_item_overflow_menu).performClick();
        pickFirst(popupList());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("This item is free. Do you want to add it to your library?", shadowOf(dialog).getMessage().toString());
        // The neutral button is the log in or sign up choice. It opens the login screen and sends
        // no add-to-library request.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginScreenActivity.class.getName(), Jobs.started(list).getComponent().getClassName());
        List<ReaderApiServer.Request> received = new ArrayList<>(Jobs.server().received);
        // Only requests logged after the count taken before the list opened are searched.
        assertFalse(received.subList(before, received.size()).stream().anyMatch(r -> r.path.contains("bs/users/add")));
    }

    @Test
    public void filterRulesPriceTakesOneValueLanguagesManyAndAnEmptyResultSaysSo() throws Exception {
        Jobs.signIn();
        StoreEndLevelItemListActivity list = allEBooks();
        assertTrue(Jobs.waitFor(() -> count(list) == 12));
        StoreFiltersActivity filters = openFilters(list);
        View root = filters.getWindow().getDecorView();
        assertTrue(Jobs.waitFor(() -> text(root, "Paid (12)") != null));
        // Price takes a single value, so tapping Paid after Free replaces it and leaves no Free
        // tag.
        text(root, "Free (3)").performClick();
        text(root, "Paid (12)").performClick();
        ListView types = filters.findViewById(R.id.filter_types_list);
        // The filter type at position 1 switches the value list to languages, which take several
        // values at once.
        types.performItemClick(null, 1, 1);
        Jobs.settle(100);
        text(root, "English (13)").performClick();
        text(root, "Hindi (2)").performClick();
        // Each chosen value shows as a tag ending in " ×".
        assertTrue(Jobs.texts(root).containsAll(List.of("Paid ×", "English ×", "Hindi ×")));
        assertFalse(Jobs.texts(root).contains("Free ×"));
        // tapping a tag unchecks its value
        text(root, "English ×").performClick();
        filters.findViewById(R.id.filter_apply_button).performClick();
        // The result's FILTERS extra must hold price Paid and language Hindi, English having been
        // dropped when its tag was tapped.
        assertEquals(new JSONObject().put("price", new JSONArray().put("Paid")).put("language", new JSONArray().put("Hindi")).toString(),
                shadowOf(filters).getResultIntent().getStringExtra("FILTERS"));
        back(list, filters);
        // Paid books in Hindi leave 2 items.
        assertTrue(Jobs.waitFor(() -> count(list) == 2));

        // Choosing Free this time leaves nothing to match, so the list shows its empty-data text
        // and counts 0 items.
        StoreFiltersActivity none = openFilters(list);
        View noneRoot = none.getWindow().getDecorView();
        assertTrue(Jobs.waitFor(() -> text(noneRoot, "Free (3)") != null));
        text(noneRoot, "Free (3)").performClick();
        none.findViewById(R.id.filter_apply_button).performClick();
        back(list, none);
        TextView noData = list.findViewById(R.id.no_data_text);
        assertTrue(Jobs.waitFor(() -> noData.getVisibility() == View.VISIBLE));
        assertEquals("No data found", noData.getText().toString());
        assertEquals(0, count(list));
    }

    // ---- helpers

    private static HomeScreenActivity home() throws Exception {
        Jobs.server();
        return Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
    }

    /** The view of the store tab page that lists items of the type ("courses", "eBooks", "videos", ...). */
    private static View page(HomeScreenActivity home, String type) throws InterruptedException {
        // A one-element array lets the polling lambda hand back the view it found.
        View[] found = new View[1];
        Jobs.waitFor(() -> {
            Fragment store = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (!(store instanceof StoreFragmentV2)) {
                return false;
            }
            for (Fragment f : store.getChildFragmentManager().getFragments()) {
                // A pager fragment without arguments is taken to be the videos page.
                String itemType = f.getArguments() == null ? "videos" : f.getArguments().getString("ITEM_TYPE");
                if (type.equals(itemType) && f.getView() != null) {
                    found[0] = f.getView();
                }
            }
            return found[0] != null;
        });
        assertNotNull("no store page " + type, found[0]);
        return found[0];
    }

    /** The "All eBooks" list, opened with the extras that the store row's View More gives. */
    private static StoreEndLevelItemListActivity allEBooks() throws Exception {
        Jobs.server();
        // The extras are the ones the store row's View More passes, so the list requests
        // type=eBooks with queryData {} and sorts by createdDate, newest first.
        Intent intent = new Intent(ApplicationLevel.getInstance(), StoreEndLevelItemListActivity.class)
                .putExtra("HOME_ITEMS_JSON", "").putExtra("ITEMS_TYPE", "eBooks").putExtra("ITEMS_TITLE", "All eBooks")
                .putExtra("QUERY_DATA", "{}").putExtra("ITEM_LEVEL", 1).putExtra("SORT_BY", "createdDate")
                .putExtra("SORT_DIR", "desc").putExtra("FILTER_LABEL", "All eBooks");
        return start(StoreEndLevelItemListActivity.class, intent);
    }

    private static StoreFiltersActivity openFilters(StoreEndLevelItemListActivity list) {
        // The filter menu item starts StoreFiltersActivity, and start() checks that the started
        // intent names it before building it.
        shadowOf(list).clickMenuItem(R.id.store_filter_item);
        return start(StoreFiltersActivity.class, Jobs.started(list));
    }

    /** Hands the filters screen's result back to the list, as the system does when it finishes. */
    private static void back(StoreEndLevelItemListActivity list, StoreFiltersActivity filters) {
        // After apply, the filters screen must have finished itself. Its result code and intent
        // are then delivered to the list as onActivityResult would deliver them.
        assertTrue(filters.isFinishing());
        shadowOf(list).receiveResult(filters.getIntent(),
                shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
    }

    private static String userId(String email) throws Exception {
        // Looks up the user's _id by email in the server's data, failing the test if no user has
        // that email.
        JSONArray users = Jobs.server().data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equals(email)) {
                return users.getJSONObject(i).getString("_id");
            }
        }
        throw new AssertionError("no user " + email);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails clearly when nothing was started, or when the wrong screen was, before building
        // the activity from the intent.
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static int count(StoreEndLevelItemListActivity list) {
        RecyclerView grid = list.findViewById(R.id.store_items_list);
        return grid.getAdapter().getItemCount();
    }

    private static void scrollToEnd(RecyclerView grid) {
        // Scrolling to the last item and idling for 100 ms lets the grid's end-of-list check ask
        // for the next page.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The skips of the "All eBooks" list's page requests, in order. */
    private static List<String> skips(int from) throws Exception {
        List<String> skips = new ArrayList<>();
        List<ReaderApiServer.Request> received = new ArrayList<>(Jobs.server().received);
        for (ReaderApiServer.Request r : received.subList(from, received.size())) {
            // Only eBooks requests with an empty queryData are page requests of the All eBooks
            // list.
            if (r.path.endsWith("subFilters/v3") && r.get("type").equals("eBooks") && r.get("queryData").equals("{}")) {
                skips.add(r.get("skip"));
            }
        }
        return skips;
    }

    private static ReaderApiServer.Request last(String path, Predicate<ReaderApiServer.Request> test) throws Exception {
        List<ReaderApiServer.Request> received = new ArrayList<>(Jobs.server().received);
        // Searches from the newest request backwards, so the latest request that matches wins.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).path.endsWith(path) && test.test(received.get(i))) {
                return received.get(i);
            }
        }
        throw new AssertionError("no request to " + path);
    }

    /** The visible TextView showing the text, or null. */
    private static TextView text(View view, String text) {
        // Views that are not VISIBLE are skipped with their whole subtree, so a hidden copy of a
        // text never matches. The search is depth-first and returns the first match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list item (a RecyclerView's child) that holds the view. */
    private static View itemOf(View view) {
        // The row is the ancestor whose parent is the RecyclerView itself.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Opens the overflow menu of the item with the title and returns the popup's list of actions. */
    private static ListView menuOf(View page, String title) {
        itemOf(text(page, title)).findViewById(R.id.store_item_overflow_menu).performClick();
        return popupList();
    }

    private static ListView popupList() {
        // Idling lets the popup show before the latest PopupWindow is read and searched for its
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        ListView list = listIn(popup.getContentView());
        assertNotNull(list);
        return list;
    }

    private static ListView listIn(View view) {
        // A depth-first search that returns the first ListView found in the popup's views.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void pickFirst(ListView menu) throws InterruptedException {
        // Clicks position 0 without a view, then settles so the action's request and any dialog
        // can finish.
        menu.performItemClick(null, 0, 0);
        Jobs.settle(200);
    }
}
