/*
 * Drives the home screen through Robolectric: each test saves a signed-in user or organisation
 * settings into SessionUtility and ApplicationLevel, opens HomeScreenActivity on a chosen tab,
 * then taps drawer or toolbar items and checks the fragment in content_frame, the visible texts,
 * dialogs, toasts and the requests the ReaderApiServer recorded. Static flags on
 * HomeScreenActivity and Utility are shared between tests, so they are cleared before each one.
 * Helpers at the end wrap the common steps: opening an activity and letting it settle, tapping a
 * drawer item, reading drawer titles, redeeming a code, and switching the connection off and back
 * on.
 */
package com.galridex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.ArchiveCoursesActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.SearchActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.fragments.AboutOrganizationFragment;
import com.galridex.reader.fragments.AffiliateLinksFragment;
import com.galridex.reader.fragments.ContactUsFragment;
import com.galridex.reader.fragments.DiscussionFeedFragment;
import com.galridex.reader.fragments.FaqFragment;
import com.galridex.reader.fragments.HelpFragment;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.fragments.NoConnectionFragment;
import com.galridex.reader.fragments.OffersFragment;
import com.galridex.reader.fragments.StoreFragmentV2;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.galridex.stub.ReaderApiServer;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The home screen, its drawer and its simple sections, against the reader API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Title of an affiliate link the server holds for the user; a search for "Words" must leave it
     * out, since the title does not contain that word.
     */
    private static final String LINK_TITLE = "Foundations of Reading";

    /**
     * Static fields keep their values between tests in the same JVM, so these are reset before
     * each test and no test starts with a flag another one set.
     */
    @Before
    public void resetHomeFlags() {
        HomeScreenActivity.mGoToLibraryFlag = false;
        HomeScreenActivity.mActivitityRestartedFlag = false;
        Utility.mRestartHomeScreen = false;
    }

    // ---- jobs ----

    @Test
    public void homeOpensAfterSignInWithTheAllowedDrawerItemsAndTheOffers() throws Exception {
        // Saves the ReaderApiServer's own organisation settings before any screen reads them; no
        // user is saved here, the login below provides one.
        useOrg(null);
        // Grants these permissions before the login screen is built, so a runtime check for them
        // passes without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        LoginScreenActivity login = Robolectric.buildActivity(LoginScreenActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.emailId)).setText(Jobs.EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(Jobs.PASSWORD);
        // The login request runs in the background, so the test waits until the login screen has
        // started its next activity rather than after a fixed delay.
        login.findViewById(R.id.loginButton).performClick();
        Jobs.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = Jobs.started(login);
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());

        // Opens the home screen with the very intent login produced, so any extras it set reach
        // HomeScreenActivity.
        HomeScreenActivity home = open(HomeScreenActivity.class, next);
        // A signed-in affiliate sees the Affiliate group with its sub-items listed right after it,
        // because drawer adds a submenu after its parent; Logout takes the place a guest's Login
        // has.
        assertEquals(Arrays.asList("Store", "My Library", "My Courses", "My eBooks", "My Videos", "My Tests", "My Bookmarks",
                "Affiliate", "Sales", "Affiliate Links", "Affiliate Codes", "Blogs", "Public Forum", "Refer & Earn", "Help",
                "About Us", "Facebook", "Instagram", "Logout"), drawer(home));
        // The store is the section shown first after login, and its offers pager holds two pages.
        assertTrue(section(home) instanceof StoreFragmentV2);
        assertEquals(View.VISIBLE, home.findViewById(R.id.offer_container).getVisibility());
        assertEquals(2, ((ViewPager) home.findViewById(R.id.store_offers_pager)).getAdapter().getCount());
    }

    @Test
    public void drawerItemsShowTheirSectionsGuestsLogInAndOfflineShowsNoConnection() throws Exception {
        // Compared with the signed-in drawer, the Affiliate group, Public Forum and Refer & Earn
        // are missing and Login stands where Logout was.
        useOrg(null);
        HomeScreenActivity guest = home(HomeScreenActivity.STORE_TAB);
        assertEquals(Arrays.asList("Store", "My Library", "My Courses", "My eBooks", "My Videos", "My Tests", "My Bookmarks",
                "Blogs", "Help", "About Us", "Facebook", "Instagram", "Login"), drawer(guest));
        // A guest tapping My Courses gets a login prompt; accepting it starts the login screen
        // with COURSE_TAB in its GO_TO_TAB extra.
        tap(guest, R.id.nav_my_courses);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please log in to see your courses.", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the click's work a short time to run before the started intent is read.
        Jobs.settle(100);
        Intent login = Jobs.started(guest);
        assertEquals(LoginScreenActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(HomeScreenActivity.COURSE_TAB, login.getStringExtra("GO_TO_TAB"));

        // offline keeps the active network so online can put the same one back; while there is
        // none, About Us is replaced by NoConnectionFragment and its message.
        NetworkInfo network = offline();
        tap(guest, R.id.nav_about);
        assertTrue(section(guest) instanceof NoConnectionFragment);
        assertTrue(Jobs.texts(guest.getWindow().getDecorView()).contains("Please check your internet connection."));
        online(network);

        // Signing in before opening a new home screen means it is built with a user, so the
        // signed-in drawer items exist to be tapped.
        signIn();
        HomeScreenActivity home = home(HomeScreenActivity.STORE_TAB);
        // Each pair is a drawer item id and the fragment class that must fill content_frame after
        // tapping it; the list ends on Store, the section shown on opening.
        Object[][] sections = {{R.id.nav_help, HelpFragment.class}, {R.id.nav_about, AboutOrganizationFragment.class},
                {R.id.nav_discussion, DiscussionFeedFragment.class}, {R.id.nav_reffer_n_earn, OffersFragment.class},
                {R.id.nav_my_courses, MyCoursesFragment.class}, {R.id.nav_affiliate_codes, AffiliateLinksFragment.class},
                {R.id.nav_store, StoreFragmentV2.class}};
        for (Object[] pair : sections) {
            tap(home, (Integer) pair[0]);
            assertEquals(pair[1], section(home).getClass());
            // The tapped item must also be marked checked, so the drawer highlights the section on
            // screen.
            assertTrue(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem((Integer) pair[0]).isChecked());
        }
    }

    @Test
    public void helpShowsTheFaqAndContactPagesAndAboutTheOrganisationsPage() throws Exception {
        signIn();
        HomeScreenActivity home = home(HomeScreenActivity.STORE_TAB);
        tap(home, R.id.nav_help);
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("FAQs", tabs.getTabAt(0).getText().toString());
        assertEquals("Contact Us", tabs.getTabAt(1).getText().toString());
        List<String> pages = new ArrayList<>();
        // The FAQ and contact pages are child fragments of the help section, not of the activity,
        // so they are read from its child fragment manager.
        for (Fragment page : section(home).getChildFragmentManager().getFragments()) {
            // Each page is recorded as class name plus the last URL its WebView loaded, so one
            // string checks both which page it is and what it shows.
            pages.add(page.getClass().getSimpleName() + " " + loaded(page));
        }
        // Pages load the organisation's site with a ?mobile suffix; pages.toString() is the
        // failure message, so a mismatch shows everything that was loaded.
        assertTrue(pages.toString(), pages.contains(FaqFragment.class.getSimpleName() + " https://www.galridex.example/faqs?mobile"));
        assertTrue(pages.toString(), pages.contains(ContactUsFragment.class.getSimpleName() + " https://www.galridex.example/contact-us?mobile"));

        tap(home, R.id.nav_about);
        assertEquals("About Us", home.getTitle().toString());
        assertEquals("https://www.galridex.example/about-us?mobile", loaded(section(home)));
    }

    @Test
    public void affiliateLinksAndCodesListWhatTheServerHoldsForTheUser() throws Exception {
        signIn();
        HomeScreenActivity home = home(HomeScreenActivity.STORE_TAB);
        // The links arrive over the network after the tap, so the test waits for a known title
        // before reading all texts.
        tap(home, R.id.nav_affiliate_links);
        Jobs.waitFor(() -> Jobs.texts(home.getWindow().getDecorView()).contains(LINK_TITLE));
        List<String> texts = Jobs.texts(home.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(LINK_TITLE));
        // Each link is a store course URL with affiliateId=u1 appended; only prefix and suffix are
        // checked, leaving the course part free.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("https://www.galridex.example/s/store/courses/") && t.endsWith("?affiliateId=u1")));

        tap(home, R.id.nav_affiliate_codes);
        Jobs.waitFor(() -> Jobs.texts(home.getWindow().getDecorView()).contains("LENA-WORDS10"));
        texts = Jobs.texts(home.getWindow().getDecorView());
        // Both products' titles and both of their codes must appear in the section.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Reading Fundamentals", "LENA-READ10", "The Story of Words", "LENA-WORDS10")));
    }

    @Test
    public void searchFromTheToolbarShowsStoreItemsDiscussionsAndAffiliateLinks() throws Exception {
        signIn();
        // The tab the home screen shows decides what the toolbar search covers: the store tab
        // searches courses, the discussion tab the forum, the affiliate-links tab the links.
        SearchActivity store = search(home(HomeScreenActivity.STORE_TAB), "Phonics");
        TabLayout tabs = store.findViewById(R.id.search_tabs);
        assertEquals("Courses", tabs.getTabAt(0).getText().toString());
        assertTrue(Jobs.waitFor(() -> Jobs.texts(store.getWindow().getDecorView()).contains("Phonics basics")));

        SearchActivity forum = search(home(HomeScreenActivity.DISCUSSION_TAB), "factorise");
        assertTrue(Jobs.waitFor(() -> Jobs.texts(forum.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("How do I factorise"))));
        // The forum results must be filtered: a post that does not match "factorise" stays hidden.
        assertFalse(Jobs.texts(forum.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("geometry puzzle")));

        SearchActivity links = search(home(HomeScreenActivity.AFFILIATE_LINKS_TAB), "Words");
        assertTrue(Jobs.waitFor(() -> Jobs.texts(links.getWindow().getDecorView()).contains("The Story of Words")));
        assertFalse(Jobs.texts(links.getWindow().getDecorView()).contains(LINK_TITLE));
    }

    @Test
    public void redeemAcceptsAValidCodeAndRefusesAnEmptyOrUnknownOne() throws Exception {
        ReaderApiServer server = signIn();
        String code = ownAccessCode(server);
        RedeemCouponActivity redeem = redeemScreen(home(HomeScreenActivity.COURSE_TAB));
        // A code of only a space counts as empty, and an unknown code gets its own message; redeem
        // returns the field error each leaves.
        assertEquals("Please enter a coupon code.", redeem(redeem, " "));
        assertEquals("This access code is not valid.", redeem(redeem, "NO-SUCH-CODE"));

        redeem(redeem, code);
        AlertDialog applied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your access code has been applied. The items are now in your library.", shadowOf(applied).getMessage().toString());
        // The server records the redeeming user's id in redeemedBy, which shows the request
        // reached it and was not only reported by the dialog.
        assertEquals("u1", codeEntry(server, code).getJSONArray("redeemedBy").getString(0));
        // Confirming the success dialog finishes the redeem screen.
        applied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.settle(100);
        assertTrue(redeem.isFinishing());
    }

    @Test
    public void archivedCoursesListTheUsersArchivedCourses() throws Exception {
        signIn();
        // Archives course c1 for user u1 in the local session, so its title must be listed in the
        // archive and Phonics basics must not.
        SessionUtility.getInstance(ApplicationLevel.getInstance()).addCourseToArchiveCourseList("u1", "c1");
        HomeScreenActivity home = home(HomeScreenActivity.COURSE_TAB);
        shadowOf(home).clickMenuItem(R.id.go_to_archive_courses);
        ArchiveCoursesActivity archive = open(ArchiveCoursesActivity.class, Jobs.started(home));
        assertTrue(Jobs.waitFor(() -> Jobs.texts(archive.getWindow().getDecorView()).contains("Foundations of Reading")));
        assertFalse(Jobs.texts(archive.getWindow().getDecorView()).contains("Phonics basics"));
    }

    @Test
    public void socialDrawerItemsOpenTheirPagesInTheWebViewScreen() throws Exception {
        useOrg(null);
        HomeScreenActivity home = home(HomeScreenActivity.STORE_TAB);
        // Facebook opens WebviewActivity, checked by the URL its WebView loaded; for Instagram
        // only the URL extra of the started intent is read.
        tap(home, R.id.nav_fb);
        Intent page = Jobs.started(home);
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        WebviewActivity web = open(WebviewActivity.class, page);
        assertEquals("https://www.facebook.com/galridex.example", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        tap(home, R.id.nav_insta);
        assertEquals("https://www.instagram.com/galridex.example", Jobs.started(home).getStringExtra("URL"));
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        // the custom item belongs to one other build, and the org has no twitter page
        assertNull(drawer.findItem(R.id.nav_custom_one));
        assertNull(drawer.findItem(R.id.nav_twitter));
    }

    // ---- rules and error paths ----

    @Test
    public void orgSettingsHideDrawerItemsTheBlogAndTheOffersGallery() throws Exception {
        // Copies the server's organisation through a string, so the edits below change only this
        // copy and not the server's data.
        JSONObject org = new JSONObject(Jobs.server().data.getJSONObject("org").toString());
        // Between them these settings remove My eBooks, My Bookmarks, Blogs, About Us and Facebook
        // from the guest drawer and leave the offers gallery empty.
        org.put("aboutUs", "").put("storeOffers", new JSONArray()).put("discussion", false);
        org.getJSONObject("androidOptions").put("blogLocation", "home");
        org.getJSONObject("footerOptions").put("fbPage", "");
        org.getJSONObject("referEarnSettings").put("enabled", false);
        org.put("library-books", false).put("bookmarkSupport", false);
        useOrg(org);
        // BLOGS_TAB is asked for but not honoured here: mCurrentIndex ends on STORE_TAB and the
        // store fills content_frame.
        HomeScreenActivity home = home(HomeScreenActivity.BLOGS_TAB);
        assertEquals(Arrays.asList("Store", "My Library", "My Courses", "My Videos", "My Tests", "Help", "Instagram", "Login"), drawer(home));
        assertEquals(HomeScreenActivity.STORE_TAB, home.mCurrentIndex);
        assertTrue(section(home) instanceof StoreFragmentV2);
        assertEquals(View.GONE, home.findViewById(R.id.offer_container).getVisibility());
    }

    @Test
    public void learnerBecomesAnAffiliateAfterAcceptingTheTerms() throws Exception {
        ReaderApiServer server = signIn();
        SessionUtility session = SessionUtility.getInstance(ApplicationLevel.getInstance());
        // Rewrites only the saved profile with isAffiliate false, so the home screen is built for
        // a non-affiliate while the server's user stays as it is.
        session.saveUserInPrefs(new JSONObject(session.getUser()).put("isAffiliate", false).toString());
        HomeScreenActivity home = home(HomeScreenActivity.STORE_TAB);
        assertFalse(drawer(home).contains("Affiliate"));
        TextView become = home.findViewById(R.id.become_affiliate);
        assertEquals(View.VISIBLE, become.getVisibility());
        assertEquals("Become an affiliate", become.getText().toString());
        become.performClick();
        // The request count is taken before confirming, so only requests sent after the positive
        // button are searched for becomeAffiliate.
        int before = server.received.size();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> received(server, before, "users/becomeAffiliate"));
        assertTrue(received(server, before, "users/becomeAffiliate"));
        // String.valueOf turns a missing message into "null", so the check simply fails until the
        // success dialog is shown.
        Jobs.waitFor(() -> "Your affiliate request has been submitted.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals("Your affiliate request has been submitted.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the request the saved profile carries isAffiliate true.
        assertTrue(session.getBooleanFromUserJson("isAffiliate"));
    }

    @Test
    public void affiliateLinksArePagedByTwelveUntilAShortPage() throws Exception {
        ReaderApiServer server = signIn();
        int before = server.received.size();
        HomeScreenActivity home = home(HomeScreenActivity.AFFILIATE_LINKS_TAB);
        RecyclerView list = section(home).getView().findViewById(R.id.affiliate_items_list);
        // total is the number of products on the server; the links list must reach it in pages of
        // twelve.
        int total = server.data.getJSONArray("products").length();
        Jobs.waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals(12, list.getAdapter().getItemCount());
        // a next page that fails is asked for again when the list reaches its end once more
        server.maintenance = true;
        // Scrolling to the twelfth item reaches the end and asks for the next page, which fails
        // during maintenance and shows the error toast.
        list.scrollToPosition(11);
        Jobs.waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        server.maintenance = false;
        // Scrolling far back up lets the next scroll to the end count as reaching it again, which
        // is what asks for the page once more.
        list.scrollBy(0, -100000);
        Jobs.settle(100);
        // Each pass scrolls to the last item and expects min(total, shown + 12) items: with, say,
        // 30 products that is 24 and then 30, after which shown equals total and the loop stops.
        for (int shown = 12; shown < total; ) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            int expected = Math.min(total, shown + 12);
            Jobs.waitFor(() -> list.getAdapter().getItemCount() == expected);
            assertEquals(expected, list.getAdapter().getItemCount());
            shown = expected;
        }
        // One more scroll to the end after a short page must ask for nothing; the settle gives any
        // such request time to appear in received.
        list.scrollToPosition(total - 1);
        Jobs.settle(500);
        List<String> skips = new ArrayList<>();
        // received is copied before taking the sublist, so requests arriving during the loop
        // cannot change the list being read.
        for (ReaderApiServer.Request request : new ArrayList<>(server.received).subList(before, server.received.size())) {
            if (request.path.equals("affiliates/links")) {
                skips.add(request.get("skip") + "/" + request.get("limit"));
            }
        }
        // The first page, the failed second page, its retry and the third page; nothing is asked
        // for after the short page.
        assertEquals(Arrays.asList("0/12", "12/12", "12/12", "24/12"), skips);
    }

    @Test
    public void aNonAffiliateIsRefusedAffiliateCodes() throws Exception {
        // Signs in as a different user; the codes request is refused, so the section shows the
        // error toast and its empty state while keeping its title.
        signIn("tutor@galridex.example");
        HomeScreenActivity home = home(HomeScreenActivity.AFFILIATE_CODES_TAB);
        TextView noData = section(home).getView().findViewById(R.id.no_data_text);
        Jobs.waitFor(() -> noData.getVisibility() == View.VISIBLE);
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("No data found", noData.getText().toString());
        assertEquals("Affiliate Codes", home.getTitle().toString());
    }

    @Test
    public void redeemRefusesAUsedUpCodeAndACodeRedeemedTwice() throws Exception {
        ReaderApiServer server = signIn();
        String code = ownAccessCode(server);
        RedeemCouponActivity redeem = redeemScreen(home(HomeScreenActivity.COURSE_TAB));
        // TEST-PACK-1 is a code the server already has at its redemption limit.
        assertEquals("This access code has been used up.", redeem(redeem, "TEST-PACK-1"));
        redeem(redeem, code);
        // The dialog is dismissed rather than confirmed, since confirming finishes the redeem
        // screen and the second attempt needs it open.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals("You have redeemed this access code already.", redeem(redeem, code));
    }

    @Test
    public void noConnectionRetriesTheSectionOnceTheConnectionIsBack() throws Exception {
        signIn();
        HomeScreenActivity home = home(HomeScreenActivity.STORE_TAB);
        NetworkInfo network = offline();
        tap(home, R.id.nav_help);
        assertTrue(section(home) instanceof NoConnectionFragment);
        // While NoConnectionFragment is shown, the title still names the tapped section, which
        // equals HELP_TAB.
        assertEquals(HomeScreenActivity.HELP_TAB, home.getTitle().toString());
        // Retrying while offline only shows a toast and keeps the no-connection page.
        home.findViewById(R.id.retry_button).performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertTrue(section(home) instanceof NoConnectionFragment);
        online(network);
        // Once online, retry loads the section that was tapped, not the store.
        home.findViewById(R.id.retry_button).performClick();
        Jobs.settle(300);
        assertTrue(section(home) instanceof HelpFragment);
    }

    // ---- helpers ----

    /** Keeps the organisation's settings as the splash screen does; null: the stand-in's own. */
    private static void useOrg(JSONObject org) throws Exception {
        // With null the server's organisation is used as is; either way _id becomes the app's org
        // id, so the settings must carry one or getString throws.
        JSONObject settings = org != null ? org : Jobs.server().data.getJSONObject("org");
        SessionUtility.getInstance(ApplicationLevel.getInstance()).saveOrgResponse(settings.toString());
        ApplicationLevel.getInstance().setOrgId(settings.getString("_id"));
    }

    private static ReaderApiServer signIn() throws Exception {
        return signIn(Jobs.EMAIL);
    }

    /** Signs in as Jobs does, then keeps the user's profile as the login screen does. */
    private static ReaderApiServer signIn(String email) throws Exception {
        Jobs.signIn(email, Jobs.PASSWORD);
        // Fetches the user's profile from the server; parsing it through JSONObject makes a
        // response that is not a JSON object fail here instead of being saved.
        String user = ApiClient.doGetRequest("user/getById", new HashMap<>()).getResponse();
        SessionUtility.getInstance(ApplicationLevel.getInstance()).saveUserInPrefs(new JSONObject(user).toString());
        return Jobs.server();
    }

    private static HomeScreenActivity home(String tab) throws Exception {
        // GO_TO_TAB names the section HomeScreenActivity opens on, the same extra the login screen
        // passes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeScreenActivity.class).putExtra("GO_TO_TAB", tab);
        return open(HomeScreenActivity.class, intent);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        // setup runs the activity through create, start, resume and visible; the settle after it
        // gives loads started in those steps time to finish before the caller checks the screen.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Jobs.settle(500);
        return activity;
    }

    /** Taps a drawer item as the navigation view passes it on. */
    private static void tap(HomeScreenActivity home, int itemId) throws InterruptedException {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // Gives the section fragment time to be swapped in and start its loads.
        Jobs.settle(500);
    }

    private static Fragment section(HomeScreenActivity home) {
        // The current section is the fragment filling content_frame; this is null while none has
        // been added.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The drawer's visible item titles, sub-items after their parent. */
    private static List<String> drawer(HomeScreenActivity home) {
        List<String> titles = new ArrayList<>();
        addTitles(((NavigationView) home.findViewById(R.id.nav_view)).getMenu(), titles);
        return titles;
    }

    /**
     * Depth first: a visible item's title is added, then those of its submenu; a hidden item is
     * skipped with its whole submenu, so a hidden group drops its children too.
     */
    private static void addTitles(Menu menu, List<String> titles) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                titles.add(item.getTitle().toString());
                if (item.hasSubMenu()) {
                    addTitles(item.getSubMenu(), titles);
                }
            }
        }
    }

    private static String loaded(Fragment page) {
        // Fails if the page has no view yet or no WebView with id webview.
        return shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static SearchActivity search(HomeScreenActivity home, String query) throws InterruptedException {
        // store_search starts SearchActivity, which is then opened from that intent; setQuery with
        // true also submits the query.
        shadowOf(home).clickMenuItem(R.id.store_search);
        SearchActivity search = open(SearchActivity.class, Jobs.started(home));
        ((SearchView) search.findViewById(R.id.search_view)).setQuery(query, true);
        Jobs.settle(500);
        return search;
    }

    private static RedeemCouponActivity redeemScreen(HomeScreenActivity home) throws InterruptedException {
        shadowOf(home).clickMenuItem(R.id.library_coupon_item);
        return open(RedeemCouponActivity.class, Jobs.started(home));
    }

    /** Submits a code and returns the error the field then shows (null when none). */
    private static String redeem(RedeemCouponActivity redeem, String code) throws InterruptedException {
        EditText field = redeem.findViewById(R.id.access_code_edit_text);
        // Clearing the error first keeps a message left from an earlier attempt from being read as
        // this one's result.
        field.setError(null);
        field.setText(code);
        redeem.findViewById(R.id.redeem_button).performClick();
        // The request is over once the button is enabled again and the progress bar is no longer
        // visible.
        Jobs.waitFor(() -> redeem.findViewById(R.id.redeem_button).isEnabled() && redeem.findViewById(R.id.redeem_progress_bar).getVisibility() != View.VISIBLE);
        Jobs.settle(100);
        return field.getError() == null ? null : field.getError().toString();
    }

    /** An access code of this test's own, for a course the user already owns, so the library stays as it is. */
    private static String ownAccessCode(ReaderApiServer server) throws Exception {
        // nanoTime makes a new code for each call, so no earlier redemption can count against it.
        String code = "HOME-" + System.nanoTime();
        // Added straight to the server's data for product c1, allowing five redemptions with none
        // used.
        server.data.getJSONArray("accountAccessCodes").put(new JSONObject().put("code", code).put("productIds", new JSONArray().put("c1"))
                .put("maxRedemptions", 5).put("redeemedBy", new JSONArray()));
        return code;
    }

    /**
     * Returns the server's entry for the code, or null when it has none.
     */
    private static JSONObject codeEntry(ReaderApiServer server, String code) throws Exception {
        JSONArray codes = server.data.getJSONArray("accountAccessCodes");
        for (int i = 0; i < codes.length(); i++) {
            if (codes.getJSONObject(i).getString("code").equals(code)) {
                return codes.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean received(ReaderApiServer server, int from, String path) {
        // Only requests from index from onward are searched; copying received first keeps the loop
        // off a list that may grow meanwhile.
        for (ReaderApiServer.Request request : new ArrayList<>(server.received).subList(from, server.received.size())) {
            if (request.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Asserts there is an active network first, so online later gets back a real one; setting it
     * to null is what makes the home screen show NoConnectionFragment.
     */
    private static NetworkInfo offline() {
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        assertNotNull(network);
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        return network;
    }

    private static void online(NetworkInfo network) {
        // Restores the network that offline returned.
        shadowOf(connectivity()).setActiveNetworkInfo(network);
    }
}
