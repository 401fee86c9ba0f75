/*
 * Runs the app's main screen: a navigation drawer whose entries stand for tab title strings, a
 * content frame whose fragment selectItem swaps, and a collapsing app bar that holds an
 * auto-scrolling offers pager and a tab strip. Drawer taps, launch-intent extras and the login
 * prompts all lead into selectItem, which records the shown title in mCurrentIndex.
 * onPrepareOptionsMenu and onResume later read mCurrentIndex to choose the toolbar actions and the
 * app bar layout. Static flags such as mGoToLibraryFlag, mActivitityRestartedFlag and mRefreshTab
 * are set before another screen is started and read when this one comes back, so onRestart can
 * relaunch the screen on a chosen tab. createDrawerList decides once, from session and
 * organization settings, which drawer entries exist, and enableNavigationItem keeps the checked
 * entry in step with the shown tab.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.StoreOffersImageAdapter;
import com.galridex.reader.fragments.AboutOrganizationFragment;
import com.galridex.reader.fragments.AffiliateLinksFragment;
import com.galridex.reader.fragments.BlogContainerFragment;
import com.galridex.reader.fragments.BookmarksContainerFragment;
import com.galridex.reader.fragments.DiscussionFeedFragment;
import com.galridex.reader.fragments.HelpFragment;
import com.galridex.reader.fragments.LibraryFragment;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.fragments.NoConnectionFragment;
import com.galridex.reader.fragments.OffersFragment;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.fragments.StoreFragmentV2;
import com.galridex.reader.fragments.TransactionsFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreenActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Toolbar mToolbar;
    /**
     * Pager for the store offer images; its adapter is built in onCreate with a size factor that
     * depends on orientation.
     */
    private ViewPager mOffersPager;
    /**
     * Index of the next page the auto-advance runnable will move to. It is static, so every
     * instance of this screen shares it, and no shown code resets it when a new instance is
     * created.
     */
    private static int position = 0;
    /**
     * Schedules the auto-advance runnable; onPause removes any pending post, so the pager stops
     * moving while the screen is not in front.
     */
    private Handler swipeHandler = new Handler();
    // Auto-advances the offers pager every 4 seconds until the last page is passed
    private Runnable runnable = new Runnable() {
        // The else belongs to the inner if, so with one page or none nothing moves and nothing is
        // posted again. With three pages, the runs at position 0, 1, 2 and 3 each call
        // setCurrentItem, post themselves 4 s later and increment; the run that finds position 4
        // removes its callbacks and the chain ends.
        public void run() {
            if (mImageAdapter.getCount() > 1) if (position > mImageAdapter.getCount())
                swipeHandler.removeCallbacks(runnable);
            else {
                mOffersPager.setCurrentItem(position, true);
                swipeHandler.postDelayed(runnable, 4 * 1000);
                position++;
            }
        }
    };
    /**
     * Supplies the offer pages. Its count decides whether onCreate sets up the dot indicator and
     * the auto-advance at all.
     */
    private StoreOffersImageAdapter mImageAdapter;
    /**
     * Row that receives one dot image per offer page, filled by setUiPageViewController.
     */
    private LinearLayout pager_indicator;
    /**
     * Number of dots, equal to the adapter count when the indicator was built; onPageSelected
     * loops up to it.
     */
    private int dotsCount;
    /**
     * One ImageView per offer page, indexed like the pager pages, so a page position can be used
     * directly as an index.
     */
    private ImageView[] dots;
    private TabLayout mTabLayout;
    /**
     * Frame that holds the offers pager; the layout methods show or hide it depending on the tab
     * and on whether offer images exist.
     */
    private FrameLayout mOfferContainer;
    /**
     * App bar whose height the layout methods replace with new CoordinatorLayout params each time
     * the tab layout changes.
     */
    private AppBarLayout mAppBarLayout;
    /**
     * Pixel heights computed in onCreate. galleryHeight is the app bar height while the offers
     * gallery is shown, and mToolbarHeight is the theme's action bar size; mToolbarHeight stays 0
     * if the theme does not resolve that attribute.
     */
    private int galleryHeight = 0, mToolbarHeight = 0;
    public static final String TAG = "HomeScreenActivity";
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationView mNavigationView;
    /**
     * Title of the tab shown in the content frame. It is empty until the first selectItem call
     * sets it, and it is saved in onSaveInstanceState and restored in onCreate across recreation.
     */
    public String mCurrentIndex = "";
    /**
     * Tab titles used as keys throughout the screen: selectItem switches on them,
     * enableNavigationItem maps them to drawer items, and they travel as GO_TO_TAB extras. The
     * values must stay distinct, because the switch cases and equals checks compare exact strings.
     */
    public static final String REGISTER_TAB = "Login";
    public static final String LOGOUT_TAB = "Logout";
    public static final String REFERRERS_TAB = "Refer & Earn";
    public static final String COURSE_TAB = "My Courses";
    public static final String BLOGS_TAB = "Blog";
    public static final String LIBRARY_TAB = "My eBooks";
    public static final String ABOUT_TAB = "About";
    public static final String STORE_TAB = "Store";
    public static final String CUSTOM_TAB_ONE = "Open Demat Account";
    public static final String DISCUSSION_TAB = "Public Forum";
    public static final String HELP_TAB = "Help & Support";
    public static final String FB_TAB = "Facebook";
    public static final String INSTA_TAB = "Instagram";
    public static final String TWITTER_TAB = "twitter";
    public static final String LIBRARY_ASSESSMENT_TAB = "My Assessments";
    public static final String LIBRARY_VIDEOS_TAB = "My Videos";
    public static final String AFFILIATE_SALES_TAB = "Sales";
    public static final String AFFILIATE_LINKS_TAB = "Affiliate Links";
    public static final String AFFILIATE_CODES_TAB = "Affiliate Codes";
    public static final String BOOKMARKS_TAB = "My Bookmarks";
    /**
     * Set by showLoginAlert when a login prompt was for the library or courses. While it is set,
     * onRestart relaunches onto the course or default library tab and onResume selects the course
     * tab; the library and course branches of selectItem clear it.
     */
    public static boolean mGoToLibraryFlag = false;
    /**
     * When set, onRestart reloads the drawer avatar, but only if the user is logged in; the flag
     * is cleared only in that case, so it waits for a later restart otherwise.
     */
    public static boolean mRefreshProfilePic = false;

    /**
     * Forces selectItem to rebuild a tab that is already shown; selectItem clears it at the end of
     * every call, whichever case ran.
     */
    public static boolean mRefreshTab = false;
    /**
     * Tab to open. It defaults to the store, is overwritten by the GO_TO_TAB extra and by drawer
     * taps, and is redirected to the store when blogs are not enabled for the sidebar.
     */
    private String mGoToTab = STORE_TAB;
    /**
     * Sub-tab from the GO_TO_SUB_TAB extra, passed on to LibraryFragment as SUB_TAB_TITLE by
     * selectItem and doSearch.
     */
    private String mGoToSubTab = "";
    /**
     * Set when the user leaves for login while on the store. The next onPrepareOptionsMenu shows
     * the store actions once and then clears it.
     */
    private boolean isStoreFlag = false;
    private SessionUtility session = null;
    /**
     * Application-wide singleton that supplies localized strings through getSpString and the user
     * id used in the avatar URL.
     */
    ApplicationLevel mApp;
    public static boolean mUserProfileSkipFlag = false;
    /**
     * Text typed into the library search box. onCreate and onResume clear it, so only a search
     * started from showSearchBox carries a query into LibraryFragment.
     */
    private String mSearchQuery = "";
    /**
     * True only when the organization's androidOptions enable blogs and place them in the sidebar;
     * otherwise blog requests fall back to the store and the blog drawer entry is removed.
     */
    boolean hasBlogs = false;

    /**
     * Drawer button that lets a student become an affiliate; createDrawerList decides whether it
     * is visible and what text it shows.
     */
    private Button mBecomeAffiliate;
    private ImageView mProfilePic;
    private TextView mProfileEmail, mProfileName;
    private ProgressBar mProgressBar;
    /**
     * Set by the first back press on the root screen and cleared 2 s later, so only a second press
     * within that window closes the screen.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Last chosen entry of the transaction date spinner, -1 before any choice. The rebuilt menu
     * restores it, and the listener ignores a selection that equals it.
     */
    private int spinnerAdapterPosition = -1;
    /**
     * Static, so the after-login message is shown at most once while the process lives, even
     * across new instances of this screen.
     */
    private static boolean msgAfterLoginFlag = false;
    /**
     * Collapsing toolbar whose scroll flags the layout methods switch between
     * collapse-until-toolbar and enter-always behaviour.
     */
    CollapsingToolbarLayout collapsingToolbar;

    /**
     * When set before this screen is stopped, the next onRestart finishes it and starts a fresh
     * instance instead of resuming it.
     */
    public static boolean mActivitityRestartedFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the tab title saved in onSaveInstanceState, so the menu and layout logic know
        // which tab the restored fragment belongs to.
        if (savedInstanceState != null) {
            mCurrentIndex = savedInstanceState.getString("mCurrentIndex");
        }
        setContentView(R.layout.activity_home_screen);
        mApp = ApplicationLevel.getInstance();
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        session = SessionUtility.getInstance(HomeScreenActivity.this);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mOfferContainer = findViewById(R.id.offer_container);
        mAppBarLayout = findViewById(R.id.app_bar);
        collapsingToolbar = findViewById(R.id.toolbar_layout);
        mOffersPager = findViewById(R.id.store_offers_pager);
        pager_indicator = findViewById(R.id.viewPagerCountDots);

        // Screen size in pixels is used to size the offers gallery and, in landscape, to pass an
        // aspect factor to the adapter.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // Height divided by width; a landscape screen 1080 px high and 1920 px wide gives 0.5625.
        // Only the landscape branch uses it, and portrait passes 1 to the adapter.
        float aspectRatio = (float) screenHeight / (float) screenWidth;

        TypedValue tv = new TypedValue();
        // Resolves the theme's action bar height and converts it from a complex dimension to
        // pixels for the current display.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            mToolbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        int orientation = getResources().getConfiguration().orientation;

        // The gallery is two thirds of the shorter screen side plus two toolbar heights. For a
        // portrait screen 1080 px wide with a 168 px toolbar, that is 720 + 336 = 1056 px.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            galleryHeight = (screenWidth * 2 / 3) + (mToolbarHeight * 2);
            mImageAdapter = new StoreOffersImageAdapter(getSupportFragmentManager(), this, 1f);
        } else {
            galleryHeight = (screenHeight * 2 / 3) + (mToolbarHeight * 2);
            mImageAdapter = new StoreOffersImageAdapter(getSupportFragmentManager(), this, aspectRatio);
        }

        // The adapter must be attached before getCount is used to decide on the indicator and
        // auto-advance.
        mOffersPager.setAdapter(mImageAdapter);
        // With no offer pages, no dots are built and no runnable is posted, so
        // setUiPageViewController never indexes an empty dots array.
        if (mImageAdapter.getCount() > 0) {
            // Keeping every page as an offscreen page means no offer page is destroyed and rebuilt
            // while the pager cycles.
            mOffersPager.setOffscreenPageLimit(mImageAdapter.getCount());
            setUiPageViewController();
            // The first automatic move happens 4 s after creation; the runnable then posts itself
            // again.
            swipeHandler.postDelayed(runnable, 4000);
        }

        mSearchQuery = "";
        Intent intent = getIntent();
        // A launch intent can choose the starting tab; without the extra the store stays the
        // default.
        if (intent.hasExtra("GO_TO_TAB")) {
            mGoToTab = intent.getStringExtra("GO_TO_TAB");
        }

        if (intent.hasExtra("GO_TO_SUB_TAB")) {
            mGoToSubTab = intent.getStringExtra("GO_TO_SUB_TAB");
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mBecomeAffiliate = findViewById(R.id.become_affiliate);

        // The profile header is inflated on its own so its views can be wired up before it is
        // added to the drawer further down.
        View listHeaderView = View.inflate(HomeScreenActivity.this, R.layout.profile, null);
        mProfilePic = listHeaderView.findViewById(R.id.profile_pic);
        mProfileEmail = (TextView) listHeaderView.findViewById(R.id.profile_email);
        mProfileName = (TextView) listHeaderView.findViewById(R.id.profile_name);

        // The drawer closes first. A logged-in user sees the organization's affiliate terms, and a
        // guest gets a login prompt with an empty tab name, so the login flow sets no library
        // flags.
        mBecomeAffiliate.setOnClickListener(v -> {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
            if (session.isLoggedIn()) {
                String termsConditionText = session.getOrgSecondLevelObjectValueByKey("affiliateSettings", "termsConditions");
                showAffiliateTermsAlert(termsConditionText);
            } else {
                String message = mApp.getSpString(R.string.become_affiliate_alert, "become_affiliate_alert");
                showLoginAlert(message, "");
            }
        });

        // The email and name open the profile screen whether or not the user is logged in; only
        // the picture checks the login state.
        mProfileEmail.setOnClickListener(v -> {
            startProfileActivity();
        });


        mProfileName.setOnClickListener(v -> {
            startProfileActivity();
        });

        mProfilePic.setOnClickListener(v -> {
            if (session.isLoggedIn()) {
                startProfileActivity();
            }
        });

        // For a logged-in user the header shows the first name, the email and a drop-down marker.
        if (session.isLoggedIn()) {
            mProfileName.setText(session.getUserInfoByStringKey("fname"));
            mProfileEmail.setText(session.getUseremailWithoutAlias());
            mProfileEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_drop_down, 0);
            // The v query parameter carries profilePicVersion, so a new picture version gives a
            // different URL instead of one already loaded; on error the default avatar is shown.
            String profilePicUrl = ApiClient.BASE_URL + "profile/" + mApp.getUserId_2() + "/thumb?&v=" + session.getUserInfoByStringKey("profilePicVersion");
            GlideApp.with(HomeScreenActivity.this).load(profilePicUrl).apply(RequestOptions.circleCropTransform()).transition(DrawableTransitionOptions.withCrossFade()).error(R.drawable.avatar).into(mProfilePic);
        }

        // Enables the home button so the drawer toggle icon appears in the toolbar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Opening or closing the drawer invalidates the options menu, so onPrepareOptionsMenu runs
        // again and sets the toolbar items for the current tab.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Fades the toolbar as the drawer slides: fully closed (offset 0) gives alpha 1,
                // and fully open (offset 1) gives 0.5.
                mToolbar.setAlpha(1 - slideOffset / 2);
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Posting syncState lets it run after the drawer has been laid out, so the toggle icon
        // matches the drawer's real state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // The drawer reports item taps to onNavigationItemSelected in this activity.
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.addHeaderView(listHeaderView);
        mNavigationView.setNavigationItemSelectedListener(this);

        // Reads the organization's androidOptions. If that key is missing or the JSON cannot be
        // parsed, the exception is only logged and hasBlogs stays false.
        try {
            JSONObject androidOptionsJson = new JSONObject(session.getOrgResponseJson().getJSONObject("androidOptions").toString());
            if (androidOptionsJson.optBoolean("blog", false) && androidOptionsJson.optString("blogLocation", "").equalsIgnoreCase("sidebar")) {
                hasBlogs = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A blog start tab is only allowed when blogs live in the sidebar; otherwise the screen
        // starts on the store.
        if (mGoToTab != null && mGoToTab.equalsIgnoreCase(BLOGS_TAB) && !hasBlogs) {
            mGoToTab = STORE_TAB;
        }

        // Must run after hasBlogs is known, because createDrawerList removes the blog entry when
        // it is false.
        createDrawerList();

        // Organizations without store packages never show the tab strip or offers at start-up.
        if (!hasStorePackages()) {
            hideTabLayout();
        }

        // When the session refuses to record the open time, an error dialog is shown, but the
        // screen continues to load.
        if(!session.saveLastOpenedTime()) {
            Utility.alertdialog(HomeScreenActivity.this, mApp.getSpString(R.string.time_error_label, "time_error_label"), mApp.getSpString(R.string.time_error_message, "time_error_message"));
        }

        // Only a fresh creation selects the start tab. After recreation the fragment manager
        // restores the content fragment and the saved mCurrentIndex describes it.
        if (savedInstanceState == null && mGoToTab != null) {
            selectItem(mGoToTab);
            enableNavigationItem(mGoToTab);
        }

        // Asks the Play Core update manager whether an update is available. Only when an immediate
        // update is allowed does the organization setting decide between the screen's own
        // force-update dialog and the Play immediate update flow with request code 200.
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    if (session.getOrganizationInfoByString("androidAppUpdateType").equals("forceUpdate")) {
                        // Marks a forced update in progress; forceUpdatePopUp clears it when the
                        // user taps Update.
                        Utility.mIsForceUpdate = true;
                        forceUpdatePopUp(session.getOrganizationInfoByString("androidAppUpdateMsg"));
                    }else {
                        try {
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 200);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Shows the organization's after-login message 1.5 s after creation, for logged-in users
        // only and only once per process, because the flag is set inside the posted runnable.
        if (session.isLoggedIn() && session.getBooleanFromOrgByTag("showMsgAfterLogin") && !msgAfterLoginFlag) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    msgAfterLoginFlag = true;
                    showLoginAlert(session.getOrganizationInfoByString("msgAfterLogin"));
                }
            }, 1500);
        }
    }

    /**
     * Builds one dot per offer page and marks the first one selected; it is only called when the
     * adapter has at least one page, so dots[0] exists.
     */
    private void setUiPageViewController() {
        dotsCount = mImageAdapter.getCount();
        dots = new ImageView[dotsCount];
        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are plain pixels, 4 on each side, not density-scaled units.
            params.setMargins(4, 0, 4, 0);
            pager_indicator.addView(dots[i], params);
        }
        dots[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));

        // Whenever a page is selected, by swipe or by the auto-advance runnable, every dot is
        // reset to unselected and the dot at the same index is marked selected.
        mOffersPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int pos) {

                // Resetting every dot first keeps exactly one dot selected; for a move from page 1
                // to page 2, dot 1 returns to unselected and dot 2 becomes selected.
                for (byte i = 0; i < dotsCount; i++) {
                    dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
                }
                dots[pos].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * Opens the profile screen from the drawer header; called by the name, email and picture
     * listeners.
     */
    private void startProfileActivity() {
        Intent intent = new Intent(HomeScreenActivity.this, ProfileActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // The restart flag is cleared before finishing, so the new instance does not replace
        // itself again on its own first restart.
        if (mActivitityRestartedFlag) {
            Utility.mRestartHomeScreen = false;
            mActivitityRestartedFlag = false;
            // The current instance is finished and a new one started with NEW_TASK and CLEAR_TASK,
            // so it becomes the only screen in a new task.
            finish();
            Intent intent = new Intent(HomeScreenActivity.this, HomeScreenActivity.class);
            // After a login begun from the library or courses, the new instance opens on courses
            // when the organization supports them, otherwise on the default library tab from
            // Utility.
            if (mGoToLibraryFlag) {
                mGoToLibraryFlag = false;
                if (session.hasCourseSupport()) {
                    intent.putExtra("GO_TO_TAB", COURSE_TAB);
                } else {
                    String defaultTab = Utility.getDefaultLibraryTab(HomeScreenActivity.this);
                    intent.putExtra("GO_TO_TAB", defaultTab);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                // Any other restart opens the store.
                intent.putExtra("GO_TO_TAB", STORE_TAB);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
        } else {
            // Without a relaunch, the drawer avatar is only reloaded when another screen asked for
            // it and the user is logged in.
            if (mRefreshProfilePic) {
                if (session.isLoggedIn()) {
                    mRefreshProfilePic = false;
                    String profilePicUrl = ApiClient.BASE_URL + "profile/" + mApp.getUserId_2() + "/thumb?&v=" + session.getUserInfoByStringKey("profilePicVersion");
                    GlideApp.with(HomeScreenActivity.this).load(profilePicUrl).apply(RequestOptions.circleCropTransform()).transition(DrawableTransitionOptions.withCrossFade()).error(R.drawable.avatar).into(mProfilePic);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("mCurrentIndex", mCurrentIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSearchQuery = "";
        invalidateOptionsMenu();
        enableNavigationItem(mCurrentIndex);
        if (session.isLoggedIn()) {
            mProfileName.setText(session.getUserInfoByStringKey("fname"));
            mProfileEmail.setText(session.getUseremailWithoutAlias());
        }
        // On the store, the tab strip appears only when there is more than one tab; otherwise
        // hideStoreTabLayout shows just the offers, or nothing when there are no offer images.
        if (mCurrentIndex.equals(STORE_TAB)) {
            if (mTabLayout.getTabCount() > 1) {
                showStoreTabLayout();
            } else {
                hideStoreTabLayout();
            }
        } else if (mCurrentIndex.equals(CUSTOM_TAB_ONE) || mCurrentIndex.equals(COURSE_TAB) || mCurrentIndex.equals(AFFILIATE_SALES_TAB) || mCurrentIndex.equals(AFFILIATE_CODES_TAB) || mCurrentIndex.equals(AFFILIATE_LINKS_TAB) || mCurrentIndex.equals(ABOUT_TAB) || mCurrentIndex.equals(REFERRERS_TAB) || mCurrentIndex.equals(FB_TAB) || mCurrentIndex.equals(INSTA_TAB) || mCurrentIndex.equals(TWITTER_TAB) || (mCurrentIndex.equals(DISCUSSION_TAB) && !session.isLoggedIn())) {
            hideTabLayout();
        } else {
            showTabLayout();
        }

        // A pending library flag sends the user to courses; selectItem clears the flag once the
        // course list is shown.
        if(mGoToLibraryFlag) {
            selectItem(COURSE_TAB);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.store_actionbar_menu, menu);
        MenuItem item = menu.findItem(R.id.transaction_date_spinner);
        Spinner spinner = (Spinner) item.getActionView();
        List<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add(mApp.getSpString(R.string.last_7_days, "last_7_days"));
        spinnerArray.add(mApp.getSpString(R.string.last_30_days, "last_30_days"));
        spinnerArray.add(mApp.getSpString(R.string.date_range, "date_range"));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item_white, spinnerArray);
        spinner.setAdapter(adapter);
        // Restores the last chosen date range after the menu is rebuilt.
        if (spinnerAdapterPosition != -1) {
            spinner.setSelection(spinnerAdapterPosition);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Acts only when the chosen entry differs from the stored one. Choosing the second
                // entry stores 1, maps it to "30days" and rebuilds the transactions fragment with
                // that range.
                if (spinnerAdapterPosition != position) {
                    spinnerAdapterPosition = position;
                    String selectedItem = "7days";

                    switch (position) {
                        case 0: {
                            selectedItem = "7days";
                        }
                        break;
                        case 1: {
                            selectedItem = "30days";
                        }
                        break;
                        case 2: {
                            selectedItem = "date_range";
                        }
                        break;
                    }
                    refreshTransactionFragment(selectedItem);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        MenuItem notificationItem = menu.findItem(R.id.app_notification);
        View actionViewNotification = notificationItem.getActionView();
        TextView textViewNotification = actionViewNotification.findViewById(R.id.txtCount);

        // The notification badge is shown only for a positive count from the session, for example
        // 3 shows "3", and stays hidden for 0.
        int notificationCount = session.getUserNotificationCount();
        textViewNotification.setVisibility(View.GONE);
        if (notificationCount > 0) {
            textViewNotification.setVisibility(View.VISIBLE);
            textViewNotification.setText(String.format("%d", notificationCount));
        } else {
            textViewNotification.setVisibility(View.GONE);
        }

        // Guests get a login prompt that returns to the store; logged-in users have the badge
        // hidden and the notifications screen opened.
        actionViewNotification.setOnClickListener(arg0 -> {
            if (session.isLoggedIn()) {
                textViewNotification.setVisibility(View.GONE);
                startActivity(new Intent(HomeScreenActivity.this, NotificationActivity.class));
            } else {
                String message = mApp.getSpString(R.string.login_notification_alert, "login_notification_alert");
                showLoginAlert(message, STORE_TAB);
            }
        });

        MenuItem itemCart = menu.findItem(R.id.store_cart_item);
        View actionView = itemCart.getActionView();
        TextView textViewCart = actionView.findViewById(R.id.txtCount);

        // The cart badge reads the shared ShoppingCartFragment instance, so it reflects items
        // added from any screen that uses that instance.
        if (ShoppingCartFragment.getInstance().getCartItems().size() > 0) {
            textViewCart.setVisibility(View.VISIBLE);
            textViewCart.setText(String.format("%d", ShoppingCartFragment.getInstance().getCartItems().size()));
        } else {
            textViewCart.setVisibility(View.GONE);
        }

        // An empty cart only shows a toast; otherwise the cart is shown as a dialog fragment over
        // this screen.
        actionView.setOnClickListener(arg0 -> {
            ShoppingCartFragment scInstance = ShoppingCartFragment.getInstance();
            if (scInstance.isCartEmpty()) {
                Toast.makeText(HomeScreenActivity.this, mApp.getSpString(R.string.cartnoitems, "cartnoitems"), Toast.LENGTH_SHORT).show();
            } else {
                scInstance.show(getSupportFragmentManager(), "Order Dialog Fragment");
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem manageCart = menu.findItem(R.id.store_cart_item);
        // Returns early when the menu has not been inflated with the store items, so the findItem
        // calls below do not return null.
        if (manageCart == null)
            return super.onPrepareOptionsMenu(menu);
            menu.findItem(R.id.go_to_archive_courses).setTitle(mApp.getSpString(R.string.archived, "archived"));
        menu.findItem(R.id.go_to_library).setTitle(mApp.getSpString(R.string.library, "library"));
        menu.findItem(R.id.app_notification).setTitle(mApp.getSpString(R.string.notifications, "notifications"));
        menu.findItem(R.id.store_cart_item).setTitle(mApp.getSpString(R.string.view_cart, "view_cart"));
        menu.findItem(R.id.library_coupon_item).setTitle(mApp.getSpString(R.string.apply_access_code, "apply_access_code"));
        menu.findItem(R.id.transaction_date_spinner).setTitle(mApp.getSpString(R.string.select_date, "select_date"));

        // The store set also applies once after a login that was started from the store, through
        // isStoreFlag.
        if (mCurrentIndex.equals(STORE_TAB) || isStoreFlag) {
            isStoreFlag = false;
            menu.findItem(R.id.store_cart_item).setVisible(true);
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(false);
            menu.findItem(R.id.store_search).setVisible(true);
            menu.findItem(R.id.go_to_library).setVisible(true);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
        } else if (mCurrentIndex.equals(LIBRARY_TAB)) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(true);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.store_search).setVisible(true);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
        } else if (mCurrentIndex.equals(LIBRARY_VIDEOS_TAB) || mCurrentIndex.equals(LIBRARY_ASSESSMENT_TAB)) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(true);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.store_search).setVisible(false);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
        } else if (mCurrentIndex.equals(COURSE_TAB)) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(true);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.store_search).setVisible(false);
            menu.findItem(R.id.go_to_archive_courses).setVisible(true);
        } else if (mCurrentIndex.equals(DISCUSSION_TAB)) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(false);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.store_search).setVisible(true);
        } else if (mCurrentIndex.equals(AFFILIATE_SALES_TAB)) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(true);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(false);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(false);
            menu.findItem(R.id.store_search).setVisible(false);
        } else if (mCurrentIndex.equals(AFFILIATE_LINKS_TAB)) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(false);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(false);
            menu.findItem(R.id.store_search).setVisible(true);
        } else {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(false);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(false);
            menu.findItem(R.id.store_search).setVisible(false);
        }

        // The organization can turn off access codes; the default is true, and when they are off
        // the coupon action is hidden on every tab.
        if(!session.getBooleanFromOrgByTag("accessCodeSupport", true)) {
            menu.findItem(R.id.library_coupon_item).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Used by other screens and fragments to switch tabs: it also rebuilds the toolbar actions and
     * moves the drawer check to the new tab.
     */
    public void selectItemWithInvalidateOptionsMenu(String title) {
        selectItem(title);
        invalidateOptionsMenu();
        enableNavigationItem(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.home) {
            onBackPressed();
            return true;
        }
        // Redeeming an access code needs a logged-in user; guests are prompted, and a later login
        // returns to the library.
        if (item.getItemId() == R.id.library_coupon_item) {
            if (session.isLoggedIn()) {
                startActivity(new Intent(HomeScreenActivity.this, RedeemCouponActivity.class));
            } else {
                String message = mApp.getSpString(R.string.login_access_code_alert, "login_access_code_alert");
                showLoginAlert(message, LIBRARY_TAB);
            }
            return true;
        }
        // The library action opens courses when the organization has library courses, otherwise
        // the default library tab chosen by Utility.
        if (item.getItemId() == R.id.go_to_library) {
            if (session.getBooleanFromOrgByTag("library-courses")) {
                selectItemWithInvalidateOptionsMenu(COURSE_TAB);
            } else {
                String defaultTab = Utility.getDefaultLibraryTab(HomeScreenActivity.this);
                selectItemWithInvalidateOptionsMenu(defaultTab);
            }
            return true;
        }
        if(item.getItemId() == R.id.go_to_archive_courses) {
            Intent intent = new Intent(HomeScreenActivity.this, ArchiveCoursesActivity.class);
            startActivity(intent);
            return true;
        }
        // Outside the ebook library, search opens SearchActivity, tagged with the forum or
        // affiliate-links origin when relevant; inside the library a dialog filters the library in
        // place.
        if (item.getItemId() == R.id.store_search) {
            if (!mCurrentIndex.equals(LIBRARY_TAB)) {
                Intent intent = new Intent(HomeScreenActivity.this, SearchActivity.class);
                if (mCurrentIndex.equals(DISCUSSION_TAB)) {
                    intent.putExtra("FROM_TAB", DISCUSSION_TAB);
                    intent.putExtra("FEED_TYPE", getString(R.string.all));
                } else if (mCurrentIndex.equals(AFFILIATE_LINKS_TAB)) {
                    intent.putExtra("FROM_TAB", AFFILIATE_LINKS_TAB);
                }
                startActivity(intent);
                return true;
            } else {
                showSearchBox();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_store) {
            mGoToTab = STORE_TAB;
        } else if (id == R.id.nav_my_courses) {
            mGoToTab = COURSE_TAB;
        } else if (id == R.id.nav_my_bookmarks) {
            mGoToTab = BOOKMARKS_TAB;
        } else if (id == R.id.nav_my_books) {
            mGoToTab = LIBRARY_TAB;
        } else if (id == R.id.nav_my_videos) {
            mGoToTab = LIBRARY_VIDEOS_TAB;
        } else if (id == R.id.nav_my_assessments) {
            mGoToTab = LIBRARY_ASSESSMENT_TAB;
        } else if (id == R.id.nav_news) {
            mGoToTab = BLOGS_TAB;
        } else if (id == R.id.nav_reffer_n_earn) {
            mGoToTab = REFERRERS_TAB;
        } else if (id == R.id.nav_help) {
            mGoToTab = HELP_TAB;
        } else if (id == R.id.nav_login_logout) {
            mGoToTab = REGISTER_TAB;
        } else if (id == R.id.nav_about) {
            mGoToTab = ABOUT_TAB;
        } else if (id == R.id.nav_discussion) {
            mGoToTab = DISCUSSION_TAB;
        } else if (id == R.id.nav_affiliate_links) {
            mGoToTab = AFFILIATE_LINKS_TAB;
        } else if (id == R.id.nav_affiliate_sales) {
            mGoToTab = AFFILIATE_SALES_TAB;
        } else if (id == R.id.nav_affiliate_codes) {
            mGoToTab = AFFILIATE_CODES_TAB;
        } else if (id == R.id.nav_custom_one) {
            mGoToTab = CUSTOM_TAB_ONE;
        } else if (id == R.id.nav_fb) {
            mGoToTab = FB_TAB;
        } else if (id == R.id.nav_insta) {
            mGoToTab = INSTA_TAB;
        } else if (id == R.id.nav_twitter) {
            mGoToTab = TWITTER_TAB;
        }
        selectItem(mGoToTab);
        enableNavigationItem(mGoToTab);
        return true;
    }

    @Override
    public void onPause() {
        // Stops the pending auto-advance post while the screen is not in front.
        super.onPause();
        if(swipeHandler != null) swipeHandler.removeCallbacks(runnable);
    }

    /**
     * Hides both the tab strip and the offers and lets the app bar wrap only its remaining
     * content, the toolbar.
     */
    public void hideTabLayout() {
        mTabLayout.setVisibility(View.GONE);
        mOfferContainer.setVisibility(View.GONE);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mAppBarLayout.setLayoutParams(params);

    }

    /**
     * Store layout used when there is at most one store tab. With offer images, the offers sit one
     * toolbar height below the top and the app bar is galleryHeight minus a toolbar, for example
     * 1056 − 168 = 888 px; without images it falls back to hideTabLayout.
     */
    public void hideStoreTabLayout() {
        if (Utility.hasOfersImages(session)) {
            mTabLayout.setVisibility(View.GONE);
            mOfferContainer.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) mOfferContainer.getLayoutParams();
            containerParams.setMargins(0,mToolbarHeight,0, 0);
            mOfferContainer.setLayoutParams(containerParams);

            AppBarLayout.LayoutParams collapsingParams = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
            // Scroll plus exit-until-collapsed lets the gallery scroll away while the collapsing
            // toolbar stays at its minimum height.
            collapsingParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
            collapsingToolbar.setLayoutParams(collapsingParams);
            CoordinatorLayout.LayoutParams appbarParams = new CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, galleryHeight-mToolbarHeight);
            mAppBarLayout.setLayoutParams(appbarParams);
       } else {
            hideTabLayout();
        }
    }

    /**
     * Store layout with the tab strip visible. With offer images the app bar is the full
     * galleryHeight and collapses on scroll; without them it is two toolbar heights and re-enters
     * as soon as the user scrolls back.
     */
    private void showStoreTabLayout() {
        mTabLayout.setVisibility(View.VISIBLE);
        if (Utility.hasOfersImages(session)) {
            mOfferContainer.setVisibility(View.VISIBLE);
            AppBarLayout.LayoutParams collapsingParams = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
            collapsingParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
            collapsingToolbar.setLayoutParams(collapsingParams);
            CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, galleryHeight);
            mAppBarLayout.setLayoutParams(params);
        } else {
            mOfferContainer.setVisibility(View.GONE);
            AppBarLayout.LayoutParams collapsingParams = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
            collapsingParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            collapsingToolbar.setLayoutParams(collapsingParams);
            CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2*mToolbarHeight);
            mAppBarLayout.setLayoutParams(params);
        }
    }

    /**
     * Layout used by tabs that show the tab strip but no offers: the app bar is two toolbar
     * heights, for example 2 × 168 = 336 px, and uses enter-always scrolling.
     */
    private void showTabLayout() {
        mTabLayout.setVisibility(View.VISIBLE);
        mOfferContainer.setVisibility(View.GONE);
        AppBarLayout.LayoutParams collapsingParams = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
        collapsingParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        collapsingToolbar.setLayoutParams(collapsingParams);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2*mToolbarHeight);
        mAppBarLayout.setLayoutParams(params);
    }

    /**
     * The store carries courses when the organization enables store courses or the session is a
     * course platform.
     */
    private boolean hasStoreCourses() {
        return (session.getBooleanFromOrgByTag("storeCourses") || session.isCoursePlatform());
    }

    /**
     * Reads the organization's storePackages flag; onCreate hides the tab strip and offers when it
     * is false.
     */
    private boolean hasStorePackages() {
        return (session.getBooleanFromOrgByTag("storePackages"));
    }

    /**
     * Moves the drawer's check mark to the entry for the given tab. It returns quietly when the
     * drawer is not ready, and it null-checks every item because createDrawerList may have removed
     * it.
     */
    public void enableNavigationItem(String menuItem) {
        if (mNavigationView == null) return;
        String tempItem = menuItem;
        // A blog title while blogs are not in the sidebar is shown as the store, matching the
        // fallback used in onCreate.
        if (menuItem.equalsIgnoreCase(BLOGS_TAB) && !hasBlogs) tempItem = STORE_TAB;

        Menu navigationMenu = mNavigationView.getMenu();
        if (navigationMenu == null) return;

        // Every known entry is unchecked first, so at most one entry ends up checked.
        if (navigationMenu.findItem(R.id.nav_my_books) != null)
            navigationMenu.findItem(R.id.nav_my_books).setChecked(false);
        if (navigationMenu.findItem(R.id.nav_my_videos) != null)
            navigationMenu.findItem(R.id.nav_my_videos).setChecked(false);
        if (navigationMenu.findItem(R.id.nav_my_courses) != null)
            navigationMenu.findItem(R.id.nav_my_courses).setChecked(false);
        if (navigationMenu.findItem(R.id.nav_my_bookmarks) != null)
            navigationMenu.findItem(R.id.nav_my_bookmarks).setChecked(false);
        if (navigationMenu.findItem(R.id.nav_store) != null)
            navigationMenu.findItem(R.id.nav_store).setChecked(false);
        if (navigationMenu.findItem(R.id.nav_my_assessments) != null)
            navigationMenu.findItem(R.id.nav_my_assessments).setChecked(false);
        if (navigationMenu.findItem(R.id.nav_news) != null)
            navigationMenu.findItem(R.id.nav_news).setChecked(false);
        if (navigationMenu.findItem(R.id.nav_about) != null)
            navigationMenu.findItem(R.id.nav_about).setChecked(false);
        if (navigationMenu.findItem(R.id.nav_discussion) != null)
            navigationMenu.findItem(R.id.nav_discussion).setChecked(false);
        if (navigationMenu.findItem(R.id.nav_help) != null)
            navigationMenu.findItem(R.id.nav_help).setChecked(false);
        if (navigationMenu.findItem(R.id.nav_affiliate_sales) != null)
            navigationMenu.findItem(R.id.nav_affiliate_sales).setChecked(false);
        if (navigationMenu.findItem(R.id.nav_affiliate_links) != null)
            navigationMenu.findItem(R.id.nav_affiliate_links).setChecked(false);
        if (navigationMenu.findItem(R.id.nav_affiliate_codes) != null)
            navigationMenu.findItem(R.id.nav_affiliate_codes).setChecked(false);
        if (navigationMenu.findItem(R.id.nav_fb) != null)
            navigationMenu.findItem(R.id.nav_fb).setChecked(false);
        if (navigationMenu.findItem(R.id.nav_insta) != null)
            navigationMenu.findItem(R.id.nav_insta).setChecked(false);
        if (navigationMenu.findItem(R.id.nav_twitter) != null)
            navigationMenu.findItem(R.id.nav_twitter).setChecked(false);

        // Titles without a case, such as the login entry, the custom tab and the video library,
        // leave every entry unchecked.
        switch (tempItem) {
            case STORE_TAB: {
                if (navigationMenu.findItem(R.id.nav_store) != null)
                    navigationMenu.findItem(R.id.nav_store).setChecked(true);
            }
            break;
            case COURSE_TAB: {
                if (navigationMenu.findItem(R.id.nav_my_courses) != null)
                    navigationMenu.findItem(R.id.nav_my_courses).setChecked(true);
            }
            break;
            case BOOKMARKS_TAB: {
                if (navigationMenu.findItem(R.id.nav_my_bookmarks) != null)
                    navigationMenu.findItem(R.id.nav_my_bookmarks).setChecked(true);
            }
            break;
            case LIBRARY_TAB: {
                if (navigationMenu.findItem(R.id.nav_my_books) != null)
                    navigationMenu.findItem(R.id.nav_my_books).setChecked(true);
            }
            break;
            case LIBRARY_ASSESSMENT_TAB: {
                if (navigationMenu.findItem(R.id.nav_my_assessments) != null)
                    navigationMenu.findItem(R.id.nav_my_assessments).setChecked(true);
            }
            break;
            case BLOGS_TAB: {
                if (navigationMenu.findItem(R.id.nav_news) != null)
                    navigationMenu.findItem(R.id.nav_news).setChecked(true);
            }
            break;
            case ABOUT_TAB: {
                if (navigationMenu.findItem(R.id.nav_about) != null)
                    navigationMenu.findItem(R.id.nav_about).setChecked(true);
            }
            break;
            case DISCUSSION_TAB: {
                if (navigationMenu.findItem(R.id.nav_discussion) != null)
                    navigationMenu.findItem(R.id.nav_discussion).setChecked(true);
            }
            break;
            case HELP_TAB: {
                if (navigationMenu.findItem(R.id.nav_help) != null)
                    navigationMenu.findItem(R.id.nav_help).setChecked(true);
            }
            break;
            case REFERRERS_TAB: {
                if (navigationMenu.findItem(R.id.nav_reffer_n_earn) != null)
                    navigationMenu.findItem(R.id.nav_reffer_n_earn).setChecked(true);
            }
            break;
            case AFFILIATE_SALES_TAB: {
                if (navigationMenu.findItem(R.id.nav_affiliate_sales) != null)
                    navigationMenu.findItem(R.id.nav_affiliate_sales).setChecked(true);
            }
            break;
            case AFFILIATE_LINKS_TAB: {
                if (navigationMenu.findItem(R.id.nav_affiliate_links) != null)
                    navigationMenu.findItem(R.id.nav_affiliate_links).setChecked(true);
            }
            break;
            case AFFILIATE_CODES_TAB: {
                if (navigationMenu.findItem(R.id.nav_affiliate_codes) != null)
                    navigationMenu.findItem(R.id.nav_affiliate_codes).setChecked(true);
            }
            break;
            case FB_TAB: {
                if (navigationMenu.findItem(R.id.nav_fb) != null)
                    navigationMenu.findItem(R.id.nav_fb).setChecked(true);
            }
            break;
            case INSTA_TAB: {
                if (navigationMenu.findItem(R.id.nav_insta) != null)
                    navigationMenu.findItem(R.id.nav_insta).setChecked(true);
            }
            break;
            case TWITTER_TAB: {
                if (navigationMenu.findItem(R.id.nav_twitter) != null)
                    navigationMenu.findItem(R.id.nav_twitter).setChecked(true);
            }
            break;
        }
    }

    /**
     * Gives the drawer entries their localized titles, then removes the entries that the
     * organization settings, the user's role or the login state rule out; it runs once, from
     * onCreate.
     */
    private void createDrawerList() {
        mNavigationView.getMenu().findItem(R.id.nav_store).setTitle(mApp.getSpString(R.string.store, "store"));
        mNavigationView.getMenu().findItem(R.id.nav_library).setTitle(mApp.getSpString(R.string.mylibrary, "mylibrary"));
        mNavigationView.getMenu().findItem(R.id.nav_affiliate).setTitle(mApp.getSpString(R.string.affiliate, "affiliate"));
        mNavigationView.getMenu().findItem(R.id.nav_news).setTitle(mApp.getSpString(R.string.BLOGS_TAB, "BLOGS_TAB"));
        mNavigationView.getMenu().findItem(R.id.nav_discussion).setTitle(mApp.getSpString(R.string.publicforum, "publicforum"));
        mNavigationView.getMenu().findItem(R.id.nav_reffer_n_earn).setTitle(mApp.getSpString(R.string.referearn, "referearn"));
        mNavigationView.getMenu().findItem(R.id.nav_help).setTitle(mApp.getSpString(R.string.HELP_TAB, "HELP_TAB"));
        mNavigationView.getMenu().findItem(R.id.nav_about).setTitle(mApp.getSpString(R.string.aboutus, "aboutus"));
        mNavigationView.getMenu().findItem(R.id.nav_fb).setTitle(mApp.getSpString(R.string.facebook, "facebook"));
        mNavigationView.getMenu().findItem(R.id.nav_insta).setTitle(mApp.getSpString(R.string.instagram, "instagram"));
        mNavigationView.getMenu().findItem(R.id.nav_twitter).setTitle(mApp.getSpString(R.string.twitter, "twitter"));

        // Organizations with course support keep the store only when it carries courses; others
        // keep it only when the session is a publisher store.
        if (session.hasCourseSupport()) {
            if (!hasStoreCourses()) {
                mNavigationView.getMenu().removeItem(R.id.nav_store);
            }
        } else {
            if (!session.isPublisherStore()) {
                mNavigationView.getMenu().removeItem(R.id.nav_store);
            }
        }
        // Each library sub-entry stays only when the matching organization flag is true, so a
        // library may end up with no sub-entries at all.
        SubMenu libSubMenu = mNavigationView.getMenu().findItem(R.id.nav_library).getSubMenu();
        libSubMenu.findItem(R.id.nav_my_bookmarks).setTitle(mApp.getSpString(R.string.mybookmarks, "mybookmarks"));
        libSubMenu.findItem(R.id.nav_my_courses).setTitle(mApp.getSpString(R.string.mycourses, "mycourses"));
        libSubMenu.findItem(R.id.nav_my_books).setTitle(mApp.getSpString(R.string.MY_EBOOKS_TAB, "MY_EBOOKS_TAB"));
        libSubMenu.findItem(R.id.nav_my_assessments).setTitle(mApp.getSpString(R.string.MY_ASSESSMENTS_TAB , "MY_ASSESSMENTS_TAB"));
        libSubMenu.findItem(R.id.nav_my_videos).setTitle(mApp.getSpString(R.string.MY_VIDEOS_TAB, "MY_VIDEOS_TAB"));

        if (!session.getBooleanFromOrgByTag("library-books")) {
            libSubMenu.removeItem(R.id.nav_my_books);
        }
        if (!session.getBooleanFromOrgByTag("library-assessments")) {
            libSubMenu.removeItem(R.id.nav_my_assessments);
        }
        if (!session.getBooleanFromOrgByTag("library-videos")) {
            libSubMenu.removeItem(R.id.nav_my_videos);
        }
        if (!session.getBooleanFromOrgByTag("library-courses")) {
            libSubMenu.removeItem(R.id.nav_my_courses);
        }

        if(!session.getBooleanFromOrgByTag("bookmarkSupport")) {
            libSubMenu.removeItem(R.id.nav_my_bookmarks);
        }

        SubMenu affiliateSubMenu = mNavigationView.getMenu().findItem(R.id.nav_affiliate).getSubMenu();
        affiliateSubMenu.findItem(R.id.nav_affiliate_sales).setTitle(mApp.getSpString(R.string.sales, "sales"));
        affiliateSubMenu.findItem(R.id.nav_affiliate_links).setTitle(mApp.getSpString(R.string.affiliatelinks, "affiliatelinks"));
        affiliateSubMenu.findItem(R.id.nav_affiliate_codes).setTitle(mApp.getSpString(R.string.affiliatecodes, "affiliatecodes"));

        // For logged-in users, the affiliate section depends on role. A student in an organization
        // that allows learner affiliates keeps the section once already an affiliate, otherwise
        // the section is removed and the become-affiliate button is shown. A user with the
        // affiliate role keeps the section. Every other user and every guest loses it.
        if (session.isLoggedIn()) {
            if (session.allowLearnerAsAffiliate() && session.getUserInfoByStringKey("role").equals("student")) {
                if (session.getBooleanFromUserJson("isAffiliate")) {
                    mBecomeAffiliate.setVisibility(View.GONE);
                } else {
                    mNavigationView.getMenu().removeItem(R.id.nav_affiliate);
                    mBecomeAffiliate.setVisibility(View.VISIBLE);
                    String becomeAffiliateText = session.getOrgSecondLevelObjectValueByKey("affiliateSettings", "allowLearnerAsAffiliateButtonText");
                    // An empty organization text falls back to the localized default button label.
                    becomeAffiliateText = becomeAffiliateText.isEmpty() ? mApp.getSpString(R.string.become_affiliate, "become_affiliate") : becomeAffiliateText;
                    mBecomeAffiliate.setText(becomeAffiliateText);
                }
            } else if (session.getUserInfoByStringKey("role").equals("affiliate")) {
                mBecomeAffiliate.setVisibility(View.GONE);
            } else {
                mNavigationView.getMenu().removeItem(R.id.nav_affiliate);
                mBecomeAffiliate.setVisibility(View.GONE);
            }
        } else {
            mNavigationView.getMenu().removeItem(R.id.nav_affiliate);
            mBecomeAffiliate.setVisibility(View.GONE);
        }

        if (!hasBlogs) {
            mNavigationView.getMenu().removeItem(R.id.nav_news);
        }

        // Refer and earn needs both referral marketing and a logged-in user.
        if (!session.isReferralMarketing() || !session.isLoggedIn()) {
            mNavigationView.getMenu().removeItem(R.id.nav_reffer_n_earn);
        }

        // The same entry reads logout when logged in and login for guests; selectItem handles both
        // titles in one case.
        if (session.isLoggedIn()) {
            mNavigationView.getMenu().findItem(R.id.nav_login_logout).setTitle(mApp.getSpString(R.string.logout, "logout"));
        } else {
            mNavigationView.getMenu().findItem(R.id.nav_login_logout).setTitle(mApp.getSpString(R.string.login, "login"));
        }
        // The package name string resource controls two app-specific entries: the custom tab needs
        // a particular marker plus a logged-in user, and the forum shows for a second marker even
        // for guests.
        String packageName = getResources().getString(R.string.packageName);

        if (packageName.contains("analytics5paisa") && session.isLoggedIn()) {
            mNavigationView.getMenu().findItem(R.id.nav_custom_one).setVisible(true);
        } else {
            mNavigationView.getMenu().removeItem(R.id.nav_custom_one);
        }

        if ((session.isLoggedIn() && session.getBooleanFromOrgByTag("discussion")) || packageName.contains("suraasa")) {
            mNavigationView.getMenu().findItem(R.id.nav_discussion).setVisible(true);
        } else {
            mNavigationView.getMenu().removeItem(R.id.nav_discussion);
        }

        if (!session.hasAboutUs()) {
            mNavigationView.getMenu().removeItem(R.id.nav_about);
        }

        // isSmPage true removes the matching social entry, for the Facebook, Instagram and Twitter
        // pages alike.
        if (session.isSmPage("fbPage")) {
            mNavigationView.getMenu().removeItem(R.id.nav_fb);
        }

        if (session.isSmPage("instaPage")) {
            mNavigationView.getMenu().removeItem(R.id.nav_insta);
        }

        if (session.isSmPage("twitterPage")) {
            mNavigationView.getMenu().removeItem(R.id.nav_twitter);
        }
        // The login or logout entry is not checkable, so tapping it never leaves it highlighted in
        // place of the current tab.
        mNavigationView.getMenu().findItem(R.id.nav_login_logout).setCheckable(false);
    }

    /**
     * Central tab switch. Most cases skip work when the title is already shown and mRefreshTab is
     * false, show NoConnectionFragment with a TAB_TITLE when offline, and prompt guests to log in.
     * Some titles open another activity and leave mCurrentIndex unchanged. Every call ends by
     * closing the drawer and hiding the keyboard.
     */
    public void selectItem(String tabTitle) {

        FragmentTransaction ft;
        ft = getSupportFragmentManager().beginTransaction();

        switch (tabTitle) {
            case STORE_TAB:
                // The store is rebuilt only when it is not already shown or a refresh was asked
                // for; mCurrentIndex is set even when the connection check fails.
                if (mCurrentIndex.equals(tabTitle) && !mRefreshTab) break;
                mCurrentIndex = tabTitle;
                if (Utility.isInternetConnected(HomeScreenActivity.this)) {
                    Fragment f = new StoreFragmentV2();
                    ft.replace(R.id.content_frame, f);
                    ft.commit();
                    showStoreTabLayout();
                } else {
                    hideTabLayout();
                    Fragment cf = new NoConnectionFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("TAB_TITLE", mApp.getSpString(R.string.store, "store"));
                    cf.setArguments(bundle);
                    ft.replace(R.id.content_frame, cf);
                    ft.commit();
                }
                break;
            // Courses have no already-shown check, so each call builds a new MyCoursesFragment. A
            // logged-in user whose profile lacks the fields that courses require, and who has not
            // skipped that step, is sent to the details screen first.
            case COURSE_TAB:
                if (session.isLoggedIn()) {
                        if(isUserProfileComplete() ||  mUserProfileSkipFlag) {
                            hideTabLayout();
                            // The skip flag is used up once, so the next visit checks the profile
                            // again.
                            mUserProfileSkipFlag = false;
                            mGoToLibraryFlag = false;
                            mCurrentIndex = tabTitle;
                            Fragment mCl = new MyCoursesFragment();
                            ft.replace(R.id.content_frame, mCl);
                            ft.commit();
                        } else {
                            Intent intent = new Intent(HomeScreenActivity.this, CompleteMyCourseUserDetailsActivity.class);
                            startActivity(intent);
                        }
                } else {
                    // Guests are only prompted to log in while online; offline, the no-connection
                    // page is shown instead.
                    if (Utility.isInternetConnected(HomeScreenActivity.this)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                        String message = mApp.getSpString(R.string.login_my_course_alert, "login_my_course_alert");
                        showLoginAlert(message, COURSE_TAB);
                    } else {
                        hideTabLayout();
                        Fragment cf = new NoConnectionFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("TAB_TITLE", tabTitle);
                        cf.setArguments(bundle);
                        ft.replace(R.id.content_frame, cf);
                        ft.commit();
                    }
                }
                break;
            // Ebooks and assessments share LibraryFragment, which receives the title, the sub-tab
            // and any pending search query.
            case LIBRARY_TAB:
            case LIBRARY_ASSESSMENT_TAB:
                if (mCurrentIndex.equals(tabTitle) && !mRefreshTab) break;
                if (session.isLoggedIn()) {
                    showTabLayout();
                    mGoToLibraryFlag = false;
                    mCurrentIndex = tabTitle;
                    Fragment mCl = new LibraryFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("TAB_TITLE", tabTitle);
                    bundle.putString("SUB_TAB_TITLE", mGoToSubTab);
                    bundle.putString("SEARCH_QUERY", mSearchQuery);
                    mCl.setArguments(bundle);
                    ft.replace(R.id.content_frame, mCl);
                    ft.commit();
                } else {
                    if (Utility.isInternetConnected(HomeScreenActivity.this)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                        String message = mApp.getSpString(R.string.login_my_library_alert, "login_my_library_alert");
                        showLoginAlert(message, LIBRARY_TAB);
                    } else {
                        hideTabLayout();
                        Fragment cf = new NoConnectionFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("TAB_TITLE", tabTitle);
                        cf.setArguments(bundle);
                        ft.replace(R.id.content_frame, cf);
                        ft.commit();
                    }
                }
                break;
            // Videos open their own activity at level 0 with an empty breadcrumb list, so
            // mCurrentIndex and the content frame keep the previous tab.
            case LIBRARY_VIDEOS_TAB:
                if (session.isLoggedIn()) {
                    showTabLayout();
                    mGoToLibraryFlag = false;
                    Intent intent = new Intent(HomeScreenActivity.this, LibraryVideoCategoryActivity.class);
                    intent.putExtra("ITEM_TITLE", tabTitle);
                    intent.putExtra("QUERY_DATA", "");
                    intent.putExtra("ITEM_LEVEL", 0);
                    ArrayList<Object> array_breadCrum = new ArrayList<>();
                    intent.putExtra("BREAD_CRUM", array_breadCrum);
                    startActivity(intent);
                } else {
                    if (Utility.isInternetConnected(HomeScreenActivity.this)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                        String message = mApp.getSpString(R.string.login_my_library_alert, "login_my_library_alert");
                        showLoginAlert(message, LIBRARY_TAB);
                    } else {
                        hideTabLayout();
                        Fragment cf = new NoConnectionFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("TAB_TITLE", tabTitle);
                        cf.setArguments(bundle);
                        ft.replace(R.id.content_frame, cf);
                        ft.commit();
                    }
                }
                break;
            // Bookmarks show the tab strip before the already-shown check, so the layout is
            // refreshed even when the fragment is kept. Guests are prompted whether or not they
            // are online.
            case BOOKMARKS_TAB:
                if (session.isLoggedIn()) {
                    showTabLayout();
                    if (mCurrentIndex.equals(tabTitle) && !mRefreshTab) break;
                    mCurrentIndex = tabTitle;
                    if (Utility.isInternetConnected(HomeScreenActivity.this)) {
                        Fragment f = new BookmarksContainerFragment();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("IS_FROM_HOME", true);
                        f.setArguments(bundle);
                        ft.replace(R.id.content_frame, f);
                        ft.commit();
                    } else {
                        hideTabLayout();
                        Fragment cf = new NoConnectionFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("TAB_TITLE", mApp.getSpString(R.string.mybookmarks, "mybookmarks"));
                        cf.setArguments(bundle);
                        ft.replace(R.id.content_frame, cf);
                        ft.commit();
                    }
                } else {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                    String message = mApp.getSpString(R.string.login_my_course_alert, "login_my_course_alert");
                    showLoginAlert(message, BOOKMARKS_TAB);
                }
                break;
            // A logged-in user is logged out at once, or after confirming the organization's
            // message when showMsgBeforeLogout is set. A guest is sent to the login screen with
            // restart enabled, and leaving from the store marks isStoreFlag.
            case REGISTER_TAB:
            case LOGOUT_TAB: {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                if (session.isLoggedIn()) {
                    if(!session.getBooleanFromOrgByTag("showMsgBeforeLogout")) {
                        performLogout();
                    } else {
                        showLogoutAlert(session.getOrganizationInfoByString("msgBeforeLogout"));
                    }
                } else {
                    if (mCurrentIndex.equals(STORE_TAB)) {
                        isStoreFlag = true;
                    }
                    Utility.mRestartHomeScreen = true;
                    Intent intent = new Intent(HomeScreenActivity.this, LoginScreenActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("IS_CART_READY", "false");
                    startActivity(intent);
                }
            }
            break;
            // Blogs show the tab strip before the already-shown check; offline, the strip is
            // hidden again and the no-connection page is shown.
            case BLOGS_TAB: {
                showTabLayout();
                if (mCurrentIndex.equals(tabTitle) && !mRefreshTab) break;
                mCurrentIndex = tabTitle;
                if (Utility.isInternetConnected(HomeScreenActivity.this)) {
                    Fragment f = new BlogContainerFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("IS_FROM_HOME", true);
                    f.setArguments(bundle);
                    ft.replace(R.id.content_frame, f);
                    ft.commit();
                } else {
                    hideTabLayout();
                    Fragment cf = new NoConnectionFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("TAB_TITLE", BLOGS_TAB);
                    cf.setArguments(bundle);
                    ft.replace(R.id.content_frame, cf);
                    ft.commit();
                }

            }
            break;
            // The title is recorded before the login check, so a guest who cancels the prompt
            // still has the forum as mCurrentIndex; the nested isLoggedIn check always shows the
            // tab strip here.
            case DISCUSSION_TAB:
                if (mCurrentIndex.equals(tabTitle) && !mRefreshTab) break;
                mCurrentIndex = tabTitle;
                if (Utility.isInternetConnected(HomeScreenActivity.this)) {
                    if (session.isLoggedIn()) {
                        if(session.isLoggedIn()) showTabLayout();
                        else hideTabLayout();
                        Fragment f = new DiscussionFeedFragment();
                        ft.replace(R.id.content_frame, f);
                        ft.commit();
                    } else {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                        String message = mApp.getSpString(R.string.login_discussion_alert, "login_discussion_alert");
                        showLoginAlert(message, DISCUSSION_TAB);
                    }
                } else {
                    hideTabLayout();
                    Fragment cf = new NoConnectionFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("TAB_TITLE", tabTitle);
                    cf.setArguments(bundle);
                    ft.replace(R.id.content_frame, cf);
                    ft.commit();
                }
                break;
            // About hides the tab strip even when the page is already shown and not rebuilt.
            case ABOUT_TAB:
                hideTabLayout();
                if (mCurrentIndex.equals(tabTitle) && !mRefreshTab) break;
                mCurrentIndex = tabTitle;
                if (Utility.isInternetConnected(HomeScreenActivity.this)) {
                    Fragment f = new AboutOrganizationFragment();
                    ft.replace(R.id.content_frame, f);
                    ft.commit();
                } else {
                    Fragment cf = new NoConnectionFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("TAB_TITLE", ABOUT_TAB);
                    cf.setArguments(bundle);
                    ft.replace(R.id.content_frame, cf);
                    ft.commit();
                }
                break;
            case HELP_TAB:
                showTabLayout();
                if (mCurrentIndex.equals(tabTitle) && !mRefreshTab) break;
                mCurrentIndex = tabTitle;
                if (Utility.isInternetConnected(HomeScreenActivity.this)) {
                    Fragment f = new HelpFragment();
                    ft.replace(R.id.content_frame, f);
                    ft.commit();
                } else {
                    hideTabLayout();
                    Fragment cf = new NoConnectionFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("TAB_TITLE", HELP_TAB);
                    cf.setArguments(bundle);
                    ft.replace(R.id.content_frame, cf);
                    ft.commit();
                }
                break;
            // Refer and earn shows OffersFragment with no tab strip.
            case REFERRERS_TAB:
                hideTabLayout();
                if (mCurrentIndex.equals(tabTitle) && !mRefreshTab) break;
                mCurrentIndex = tabTitle;
                if (Utility.isInternetConnected(HomeScreenActivity.this)) {
                    Fragment f = new OffersFragment();
                    ft.replace(R.id.content_frame, f);
                    ft.commit();
                } else {
                    hideTabLayout();
                    Fragment cf = new NoConnectionFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("TAB_TITLE", REFERRERS_TAB);
                    cf.setArguments(bundle);
                    ft.replace(R.id.content_frame, cf);
                    ft.commit();
                }
                break;
            // Opens a fixed external registration page in the web view screen with an empty title;
            // mCurrentIndex is not changed.
            case CUSTOM_TAB_ONE:
                Intent intent = new Intent(HomeScreenActivity.this, WebviewActivity.class);
                intent.putExtra("TITLE", "");
                intent.putExtra("URL", "https://eaccount.broker.example/clientregistration");
                startActivity(intent);
                break;
            // The sales list starts on the seven-day range, which matches the first spinner entry.
            // The guest prompt passes COURSE_TAB, so logging in from it sets the library flags and
            // lands on courses.
            case AFFILIATE_SALES_TAB:
                if (session.isLoggedIn()) {
                    hideTabLayout();
                    mGoToLibraryFlag = false;
                    mCurrentIndex = tabTitle;
                    Fragment mCl = new TransactionsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("DAYS", "7days");
                    mCl.setArguments(bundle);
                    ft.replace(R.id.content_frame, mCl);
                    ft.commit();
                } else {
                    if (Utility.isInternetConnected(HomeScreenActivity.this)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                        String message = mApp.getSpString(R.string.login_affiliate_alert, "login_affiliate_alert");
                        showLoginAlert(message, COURSE_TAB);
                    } else {
                        hideTabLayout();
                        Fragment cf = new NoConnectionFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("TAB_TITLE", tabTitle);
                        cf.setArguments(bundle);
                        ft.replace(R.id.content_frame, cf);
                        ft.commit();
                    }
                }
                break;
            // Links and codes both use AffiliateLinksFragment; the IS_LINK argument chooses which
            // list it shows.
            case AFFILIATE_LINKS_TAB:
                if (session.isLoggedIn()) {
                    hideTabLayout();
                    mGoToLibraryFlag = false;
                    mCurrentIndex = tabTitle;
                    Fragment mCl = new AffiliateLinksFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("IS_LINK", true);
                    mCl.setArguments(bundle);
                    ft.replace(R.id.content_frame, mCl);
                    ft.commit();
                } else {
                    if (Utility.isInternetConnected(HomeScreenActivity.this)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                        String message = mApp.getSpString(R.string.login_affiliate_alert, "login_affiliate_alert");
                        showLoginAlert(message, COURSE_TAB);
                    } else {
                        hideTabLayout();
                        Fragment cf = new NoConnectionFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("TAB_TITLE", tabTitle);
                        cf.setArguments(bundle);
                        ft.replace(R.id.content_frame, cf);
                        ft.commit();
                    }
                }
                break;
            case AFFILIATE_CODES_TAB:
                if (session.isLoggedIn()) {
                    hideTabLayout();
                    mGoToLibraryFlag = false;
                    mCurrentIndex = tabTitle;
                    Fragment mCl = new AffiliateLinksFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("IS_LINK", false);
                    mCl.setArguments(bundle);
                    ft.replace(R.id.content_frame, mCl);
                    ft.commit();
                } else {
                    if (Utility.isInternetConnected(HomeScreenActivity.this)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                        String message = mApp.getSpString(R.string.login_affiliate_alert, "login_affiliate_alert");
                        showLoginAlert(message, COURSE_TAB);
                    } else {
                        hideTabLayout();
                        Fragment cf = new NoConnectionFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("TAB_TITLE", tabTitle);
                        cf.setArguments(bundle);
                        ft.replace(R.id.content_frame, cf);
                        ft.commit();
                    }
                }
                break;
            // Social tabs open the page stored under footerOptions and never change the content
            // frame or mCurrentIndex.
            case FB_TAB:
                startSmApp(session.getOrgSecondLevelObjectValueByKey("footerOptions", "fbPage"));
                break;
            case INSTA_TAB:
                startSmApp(session.getOrgSecondLevelObjectValueByKey("footerOptions", "instaPage"));
                break;
            case TWITTER_TAB:
                startSmApp(session.getOrgSecondLevelObjectValueByKey("footerOptions", "twitterPage"));
                break;
        }
        // Runs after every case, including the ones that stop early, so a refresh request never
        // carries over to the next selection.
        mRefreshTab = false;
        mDrawerLayout.closeDrawer(GravityCompat.START);
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Opens a social page in a Custom Tab when one is available, otherwise in the web view screen.
     */
    private void startSmApp(String smUrl) {
        CustomTabsIntent intent = Utility.getChromeCustomTab(HomeScreenActivity.this);
        if (intent != null) {
            intent.launchUrl(HomeScreenActivity.this, Uri.parse(smUrl));
        } else {
            // The web view screen is opened with an empty title and the page string exactly as
            // stored in the organization settings.
            Intent openURL = new Intent(HomeScreenActivity.this, WebviewActivity.class);
            openURL.putExtra("TITLE", "");
            openURL.putExtra("URL", smUrl);
            startActivity(openURL);
        }
    }

    /**
     * A profile is complete unless some userProfileFields entry with isPartOfMyCourses true names
     * a key missing from the user JSON. With fields city (part of courses) and bio (not), a user
     * without city gives false and bio is ignored; no field list, or a JSON error, gives true.
     */
    private boolean isUserProfileComplete() {
        JSONObject orgReponseJson = session.getOrgResponseJson();

        if(orgReponseJson.has("userProfileFields")) {
            try {
                JSONObject userInfoJson = new JSONObject(session.getUser());
                JSONArray userProfileFieldsArr = orgReponseJson.getJSONArray("userProfileFields");
                for(byte i=0;i<userProfileFieldsArr.length(); i++) {
                    JSONObject fieldJson = userProfileFieldsArr.getJSONObject(i);
                    if(fieldJson.optBoolean("isPartOfMyCourses", false)) {
                        if(!userInfoJson.has(fieldJson.getString("key"))) return false;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Clears the course validity data and restart flags, finishes this screen, blanks the header,
     * empties the shared cart, then asks the session to log the user out.
     */
    private void performLogout() {
        session.clearCourseValidityJson();
        mGoToLibraryFlag = false;
        mActivitityRestartedFlag = false;
        finish();
        mProfileEmail.setText("");
        mProfileName.setText("");
        mProfileEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        ShoppingCartFragment.getInstance().clearCart();

        // The session is looked up again with the application context, because this activity is
        // already finishing when logoutUser runs.
        SessionUtility session = SessionUtility.getInstance(getApplicationContext());
        session.logoutUser("");
    }

    /**
     * The organization's logout message is HTML, so it is rendered in a web view. The dialog
     * cannot be dismissed by tapping outside, and Cancel puts the drawer check back on the tab
     * still shown.
     */
    private void showLogoutAlert(String logoutHtmlMsg) {
        if (!isFinishing()) {
            LayoutInflater adbInflater = getLayoutInflater();
            View dialogLayout = adbInflater.inflate(R.layout.webview_dialog_fragment, null);
            WebView webview = dialogLayout.findViewById(R.id.dialog_webview);
            setUpWebView(webview, logoutHtmlMsg);
            new AlertDialog.Builder(HomeScreenActivity.this).setView(dialogLayout).setCancelable(false).setPositiveButton(mApp.getSpString(R.string.logout, "logout"), (di, i) -> {
                di.dismiss();
                performLogout();
            }).setNegativeButton(mApp.getSpString(R.string.cancel, "cancel"), (di, i) -> {
                enableNavigationItem(mCurrentIndex);
                di.dismiss();
            }).show();
        }
    }

    /**
     * Shows the organization's after-login HTML message with a single OK button that restores the
     * drawer check; nothing happens once the activity is finishing.
     */
    private void showLoginAlert(String message) {
        if (!isFinishing()) {
            LayoutInflater adbInflater = getLayoutInflater();
            View dialogLayout = adbInflater.inflate(R.layout.webview_dialog_fragment, null);
            WebView webview = dialogLayout.findViewById(R.id.dialog_webview);
            setUpWebView(webview, message);
            new AlertDialog.Builder(HomeScreenActivity.this).setView(dialogLayout).setCancelable(false).setNegativeButton(mApp.getSpString(R.string.ok, "ok"), (di, i) -> {
                enableNavigationItem(mCurrentIndex);
                di.dismiss();
            }).show();
        }
    }

    /**
     * Accepting the terms marks the user as an affiliate in the session first, then sends the
     * server request in the background on the thread pool executor.
     */
    private void showAffiliateTermsAlert(String message) {
        if (!isFinishing()) {
            LayoutInflater adbInflater = getLayoutInflater();
            View dialogLayout = adbInflater.inflate(R.layout.webview_dialog_fragment, null);
            WebView webview = dialogLayout.findViewById(R.id.dialog_webview);
            setUpWebView(webview, message);
            new AlertDialog.Builder(HomeScreenActivity.this).setView(dialogLayout).setCancelable(false).setPositiveButton(mApp.getSpString(R.string.accept, "accept"), (di, i) -> {
                session.setAffiliateFlagForUser();
                di.dismiss();
                new BecomeAffiliateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }).setNegativeButton(mApp.getSpString(R.string.cancel, "cancel"), (di, i) -> {
                di.dismiss();
            }).show();
        }
    }

    /**
     * Plain-text login prompt. Log in marks isStoreFlag when leaving from the store, sets the
     * restart and library flags only for the library or course tabs, and passes the tab name to
     * the login screen. Cancel restores the drawer check.
     */
    private void showLoginAlert(String message, String tabName) {
        if (!isFinishing()) {
            new AlertDialog.Builder(HomeScreenActivity.this).setMessage(message).setCancelable(false).setPositiveButton(mApp.getSpString(R.string.login, "login"), (di, i) -> {
                di.dismiss();
                if (mCurrentIndex.equals(STORE_TAB)) {
                    isStoreFlag = true;
                }
                if (tabName.equals(LIBRARY_TAB) || tabName.equals(COURSE_TAB)) {
                    Utility.mRestartHomeScreen = true;
                    mGoToLibraryFlag = true;
                } else {
                    Utility.mRestartHomeScreen = false;
                    mGoToLibraryFlag = false;
                }
                Intent intent = new Intent(HomeScreenActivity.this, LoginScreenActivity.class);
                intent.putExtra("IS_CART_READY", "false");
                intent.putExtra("GO_TO_TAB", tabName);
                startActivity(intent);
            }).setNegativeButton(mApp.getSpString(R.string.cancel, "cancel"), (di, i) -> {
                enableNavigationItem(mCurrentIndex);
                di.dismiss();
            }).show();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            FragmentManager fm = getSupportFragmentManager();

            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                if (doubleBackToExitPressedOnce) {
                    super.onBackPressed();
                    return;
                }

                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(HomeScreenActivity.this, mApp.getSpString(R.string.press_back_to_exit_msg, "press_back_to_exit_msg"), Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
            }
        }
    }

    /**
     * Collects a library search term in a dialog that cannot be dismissed by tapping outside; OK
     * stores the term and runs doSearch, and both buttons hide the soft keyboard.
     */
    private void showSearchBox() {

        final View view = LayoutInflater.from(this).inflate(R.layout.edit_text, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        EditText editTextNote = (EditText) view.findViewById(R.id.edit_text);
        editTextNote.setHint(mApp.getSpString(R.string.search_in_library, "search_in_library"));

        builder.setCancelable(false).setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (d, id) -> {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            mSearchQuery = editTextNote.getText().toString();
            doSearch();
            d.cancel();
        }).setNegativeButton(mApp.getSpString(R.string.cancel, "cancel"), (d, id) -> {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            d.cancel();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Always shows the ebook library with the current query and sub-tab and sets mCurrentIndex to
     * it, without the already-shown check in selectItem.
     */
    private void doSearch() {
        FragmentTransaction ft;
        ft = getSupportFragmentManager().beginTransaction();

        mCurrentIndex = LIBRARY_TAB;
        Fragment mCl = new LibraryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("TAB_TITLE", LIBRARY_TAB);
        bundle.putString("SUB_TAB_TITLE", mGoToSubTab);
        bundle.putString("SEARCH_QUERY", mSearchQuery);
        mCl.setArguments(bundle);
        ft.replace(R.id.content_frame, mCl);
        ft.commit();

    }

    /**
     * Called by the date spinner. It rebuilds the sales list for the given range, such as
     * "30days", and makes affiliate sales the current tab.
     */
    private void refreshTransactionFragment(String days) {
        FragmentTransaction ft;
        ft = getSupportFragmentManager().beginTransaction();
        mCurrentIndex = AFFILIATE_SALES_TAB;
        Fragment mCl = new TransactionsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("DAYS", days);
        mCl.setArguments(bundle);
        ft.replace(R.id.content_frame, mCl);
        ft.commit();
    }

    /**
     * Renders an HTML snippet in a dialog web view, with JavaScript enabled, no cache and the app
     * stylesheet inlined into the head.
     */
    private void setUpWebView(WebView mWebView, String html) {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // MIXED_CONTENT_ALWAYS_ALLOW exists only from API 21, hence the version check.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setLoadsImagesAutomatically(true);
        mWebView.setLongClickable(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient());
        String cssFile = null;
        try {
            InputStream raw = getResources().openRawResource(R.raw.course_activity_css);
            // The stylesheet is read in a single read, into a buffer sized by available().
            byte[] buffer = new byte[raw.available()];
            raw.read(buffer);
            cssFile = "<style type=\"text/css\">\n\n" + new String(buffer) + "\n\n</style>";
            // The regex matches a backslash followed by a double quote; each such pair in the
            // stylesheet becomes &quot;.
            cssFile = cssFile.replaceAll("\\\\\"", "&quot;");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String code = "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n" + cssFile + "\n</head><body>" + html + "</body></html>";

        // Using the organization's domain as base URL makes relative links and images in the
        // message resolve against that domain.
        mWebView.loadDataWithBaseURL("https://" + getString(R.string.org_domain_name), code, "text/html", "UTF-8", null);
    }

    /**
     * Sends the become-affiliate request off the main thread and shows the progress bar while it
     * runs.
     */
    private class BecomeAffiliateTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // The response starts as an empty placeholder with NULL_STATUS_CODE, so a thrown
            // IllegalStateException or IOException still reaches the status check and yields
            // "false".
            ServiceResponse mResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            HashMap<String, String> params1 = new HashMap<>();
            try {
                mResponse = ApiClient.doPostRequest("/users/becomeAffiliate", params1);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (mResponse != null) {
                int status = mResponse.getStatusCode();
                // Only HTTP 200 counts as success; any other status gives "false".
                if (status == 200) {
                    return "true";
                } else {
                    return "false";
                }
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // Success opens a confirmation dialog unless the activity is finishing; any failure
            // shows a long toast.
            if (result.equals("true")) {
                if (!isFinishing()) {
                    new AlertDialog.Builder(HomeScreenActivity.this).setMessage(mApp.getSpString(R.string.affiliate_success_message, "affiliate_success_message")).setCancelable(false).setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (di, i) -> di.dismiss()).show();
                }
            } else {
                Toast.makeText(HomeScreenActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Force-update dialog with no cancel option that cannot be dismissed by tapping outside.
     * Update clears the forced flag and opens the app's store listing.
     */
    private void forceUpdatePopUp(String msg) {
        if (!isFinishing()) {
            new AlertDialog.Builder(HomeScreenActivity.this).setTitle(mApp.getSpString(R.string.update_app, "update_app")).setMessage(Html.fromHtml(msg)).setCancelable(false).setPositiveButton(mApp.getSpString(R.string.update, "update"), (di, i) -> {
                di.dismiss();
                Utility.mIsForceUpdate = false;
                final String appPackageName = getPackageName();
                try {
                    // The market URI opens the store app when one is installed; without one,
                    // ActivityNotFoundException switches to the store web page for the same
                    // package.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }).show();
        }
    }

}
