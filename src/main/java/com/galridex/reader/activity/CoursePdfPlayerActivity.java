/*
 * Shows one encrypted course PDF page by page, overlays a randomly placed watermark, and reports
 * the reading time of the course item. onCreate resolves the file path and password from the
 * launch intent extras, loads the PDF into PDFView, and wires the page callbacks to the seek bar,
 * page label and bookmark marker. A Timer runs between onResume and onPause and reports elapsed
 * time each interval; onPause reports the remainder since the last tick. Bookmarks are loaded,
 * added and removed through AsyncTask subclasses that share the mBookMarks map, keyed by 1-based
 * page number, and the mCurrentPage field. Next and previous navigation is sent to another screen
 * as a local broadcast, and this activity then finishes.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.fragments.MyPdfBookmarks;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Spc;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reading screen for one course PDF item; every PDF, network and bookmark interaction is driven
 * from its lifecycle callbacks and its inner AsyncTask subclasses.
 */
public class CoursePdfPlayerActivity extends AppCompatActivity {

    /**
     * PDFView that renders the document; the page callbacks wired to it in onCreate keep the seek
     * bar, page label and bookmark marker in step.
     */
    private PDFView pdfView;
    /**
     * Marker shown over the page when the current page has a bookmark; its visibility is read
     * elsewhere to decide between the add and delete flows and which menu icon to show.
     */
    private ImageView mBookMarkImage;
    private AppCompatSeekBar mSeekBar;
    private TextView mPrevItemView, mNextItemView, mWatermarkTextView, mPageNumberView;
    private LinearLayout mBottomContainer, mToolBarContainer;
    private Toolbar mToolbar;
    private SessionUtility mPrefs;
    private View mAddBookmarkView;
    private ProgressBar mProgressBar;
    private ViewStub mAddBookmarkStub;
    /**
     * Either a content URI string, which onCreate reads fully into memory, or a file path; a path
     * containing "open_book" is loaded without a password and is shared as a local file instead of
     * being downloaded.
     */
    private String mFinalBookPath = "";
    /**
     * PDF password passed to PDFView, taken from the intent or from CourseDecryptManager.
     */
    String pass = "";
    String mTitle = "";
    /**
     * Position of this item in the course table of contents; "first" hides the previous link and
     * "last" hides the next link.
     */
    private String mItemIndexInToc = "";
    private ApplicationLevel mApp;
    /**
     * isCompleted is set to true in onCreate before the PDF loads; it controls enabling the item,
     * the next-item broadcast and the table-of-contents refresh flag.
     */
    private boolean isCompleted = false; private boolean allowDiscussions = true;
    /**
     * True while the toolbar and bottom bar are shown; toggleActionBar flips it on each tap on the
     * page.
     */
    public boolean sIsFullScreen = true;
    public boolean isSample = false;
    public boolean fromNotification = false; private boolean isItemDownloadable = false;
    private boolean allowWaterMark = false;
    /**
     * Bookmark menu item captured in onCreateOptionsMenu; later icon updates go through this
     * reference.
     */
    private MenuItem mBookMarkMenuItem;
    private AddBookMark mAddBookMark;

    // Variable for time tracking.
    private String mItemId = "";
    /**
     * Course and item ids from the intent; they are used in every server call and in local
     * progress tracking.
     */
    private String mCourseId = "";
    private String mCourseType;
    private int discussionCount = 0;
    /**
     * Passed back to the table-of-contents screen when this activity is the last one in the stack.
     */
    private boolean isDownloaded;
    /**
     * Timer and task created in startTimer and cancelled in stopTimerTask; a cancelled Timer
     * cannot be reused, so a new one is built on each resume.
     */
    Timer timer;
    TimerTask timerTask;
    // Variables for bookmarks of pdf.
    private boolean isBookmarkSupport = true;
    /**
     * Set when opened from the bookmarks list, so a bookmark change here asks that list to reload.
     */
    private boolean fromBookmarkPage = false;
    /**
     * Request body for time updates, reused across calls; the same two keys are overwritten each
     * time.
     */
    Map<String, String> inputMap = new HashMap<>();
    /**
     * Bookmarks of this PDF keyed by 1-based page number, so the key for the first page is 1; null
     * until a load succeeds or a first bookmark is added.
     */
    private Map<Integer, BookmarkEntity> mBookMarks;
    private RemoveBookMark mRemoveBookMark;
    /**
     * Current page, 1-based; onSaveInstanceState, GO_TO_PAGE and the page callback all use this
     * numbering, and PDFView calls subtract one.
     */
    private int mCurrentPage = 1;
    /**
     * Whether the menu offers the download or share action.
     */
    private boolean allowDownload;

    // Initialize the timer for update the time for course item
    public void startTimer() {
        // Sample items skip time tracking entirely, so no Timer is created for them.
        if (isSample) {
            //do not track the progress in the case of sample
            return;
        }
        //set a new Timer
        timer = new Timer();

        // Resetting the timestamp here means the amount reported on the next pause counts only
        // from this resume, not from time spent in the background.
        mostRecentTimeStamp = System.currentTimeMillis();
        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, after 60 seconds the TimerTask will run every 60 seconds
        timer.schedule(timerTask, Spc.DEFAULT_TIME_UPDATE_INTERVAL_MS, Spc.DEFAULT_TIME_UPDATE_INTERVAL_MS);
    }

    // Stop the timer
    public void stopTimerTask() {

        //stop the timer, if it's not already null
        if (isSample) {
            //do not track the progress in the case of sample
            return;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Time of the last reported tick or resume; the pause report sends the seconds since this
     * value, so each period is counted once.
     */
    long mostRecentTimeStamp = System.currentTimeMillis();

    // Update time on pause.
    private void updateTimeOnPause() {

        // Runs on the thread pool because updateTimeInBackground can perform a blocking network
        // request.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {
                // Integer division truncates to whole seconds; a pause 25,900 ms after the last
                // tick reports 25.
                int timeInSeconds = (int) ((System.currentTimeMillis() - mostRecentTimeStamp) / 1000);
                updateTimeInBackground(timeInSeconds);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

    }

    /**
     * Offline, the seconds are added to locally stored progress, plus the analytics session time
     * for non-sample items; online, they are posted to the course time endpoint, and a failed
     * request is only printed.
     */
    private void updateTimeInBackground(int timeInSeconds) {
        if (!Utility.isInternetConnected(this)) {
            mPrefs.updateCourseProgress(mCourseId, mItemId, timeInSeconds);
            if (!isSample)
                mPrefs.updateCourseAnalyticsSessionTime(mCourseId, timeInSeconds);
        } else {
            inputMap.put("itemId", mItemId);
            inputMap.put("time", String.valueOf(timeInSeconds));
            try {
                // A failed post is not stored locally, so those seconds are not kept.
                ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
            } catch (IllegalStateException | IOException ignored) {
                ignored.printStackTrace();
            }
        }

    }

    /**
     * Builds the periodic job that startTimer schedules; it must run before timer.schedule because
     * schedule uses the timerTask field.
     */
    public void initializeTimerTask() {

        timerTask = new TimerTask() {
            // Runs on the Timer thread; the timestamp reset is posted to the UI thread, while the
            // fixed interval is reported directly from this thread.
            public void run() {

                // Record the time of this update on the UI thread
                runOnUiThread(() -> mostRecentTimeStamp = System.currentTimeMillis());
                // Push update to server in the background thread
                updateTimeInBackground(Spc.DEFAULT_TIME_UPDATE_INTERVAL);
            }
        };
    }

    /**
     * Moves the watermark to a random spot each time it is called, which happens once at start and
     * again on every page change.
     */
    public void showWaterMark() {
        if (allowWaterMark) {
            Random random = new Random();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // x falls in the left two thirds of the screen: on a 1080-pixel-wide display the
            // margin is between 0 and 719.
            int x = random.nextInt((metrics.widthPixels * 2) / 3);
            // Keeps the top margin 65 pixels short of the screen height; on a 1920-pixel display y
            // is between 0 and 1854.
            int y = random.nextInt((metrics.heightPixels) - 65);
            if (y < 0) {
                y = 10;
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Only the left and top margins are set, so the watermark is positioned from the
            // top-left corner of its RelativeLayout parent.
            params.setMargins(x, y, 0, 0);
            mWatermarkTextView.setLayoutParams(params);
            mWatermarkTextView.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // PDFView reports zero-based pages, hence the added one.
        if (pdfView != null) {
            // Saved 1-based, as onCreate reads it back into mCurrentPage.
            savedInstanceState.putInt("current_page", pdfView.getCurrentPage() + 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays, and
        // FLAG_KEEP_SCREEN_ON stops the screen from dimming while reading.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_course_pdf_player);

        mApp = ApplicationLevel.getInstance();

        Intent launchIntent = getIntent();

        // Bookmarks variables
        isBookmarkSupport = launchIntent.getBooleanExtra("BOOKMARK_SUPPORT", false);
        mItemId = launchIntent.getStringExtra("ITEM_ID");
        mCourseId = launchIntent.getStringExtra("COURSE_ID");

        fromBookmarkPage = launchIntent.getBooleanExtra("FROM_BOOKMARKS", false);
        // GO_TO_PAGE is 1-based; without it reading starts on page 1.
        if (launchIntent.hasExtra("GO_TO_PAGE")) {
            mCurrentPage = launchIntent.getIntExtra("GO_TO_PAGE", 1);
        }

        // Bookmarks need the server, so they are turned off when offline at launch.
        if (!Utility.isInternetConnected(this)) {
            isBookmarkSupport = false;
        }

        // The load starts before the views are found, but its onPostExecute runs on the main
        // thread only after onCreate returns, so the views and pdfView exist by then.
        if (isBookmarkSupport) {
            loadBookMarkdata();
        }

        pdfView = findViewById(R.id.pdfView);
        View mEndSeparator = findViewById(R.id.view_seperator);
        mNextItemView = findViewById(R.id.next_item_label);
        mPrevItemView = findViewById(R.id.prev_item_label);
        mWatermarkTextView = findViewById(R.id.water_mark_text_view);
        mToolbar = findViewById(R.id.toolbar);
        mBottomContainer = findViewById(R.id.bottom_container);
        mToolBarContainer = findViewById(R.id.toolbar_container);
        mBookMarkImage = findViewById(R.id.bookmark_image);
        mSeekBar = findViewById(R.id.pdf_reader_seek_bar);
        mProgressBar = findViewById(com.facebook.R.id.progress_bar);
        mPageNumberView = (TextView) findViewById(R.id.pageNumber);
        mPageNumberView.setVisibility(View.INVISIBLE);
        mAddBookmarkStub = findViewById(R.id.stub_notes);

        // A restored page from a configuration change takes precedence over GO_TO_PAGE.
        if (savedInstanceState != null) {
            mCurrentPage = savedInstanceState.getInt("current_page");
        }


        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mNextItemView.setText(mApp.getSpString(R.string.next_item, "next_item"));
        mPrevItemView.setText(mApp.getSpString(R.string.prev_item, "prev_item"));

        // From a notification there is no table of contents to drive navigation, so next and
        // previous just go back; otherwise the broadcast asks the receiver to open the
        // neighbouring item and this screen closes.
        mNextItemView.setOnClickListener(view -> {
            if (fromNotification) {
                onBackPressed();
            } else {
                openCourseItem(mItemId, "next", isCompleted);
                stopTimerTask();
                finish();
            }
        });

        mPrevItemView.setOnClickListener(view -> {
            if (fromNotification) {
                onBackPressed();
            } else {
                openCourseItem(mItemId, "prev", false);
                stopTimerTask();
                finish();
            }
        });

        // mPrefs must be set before the watermark color, login checks and path resolution below
        // use it.
        mPrefs = SessionUtility.getInstance(this);
        String waterMarkColor = mPrefs.getOrganizationInfoByString("pdfWatermarkColor");
        // An organization without a configured watermark color gets a grey default.
        if (waterMarkColor.isEmpty()) {
            waterMarkColor = "#5d5d5d";
        }

        // When the launcher passes an error, only the dialog is shown and the PDF is never loaded;
        // OK behaves like Back.
        if (launchIntent.hasExtra("ERROR_MESSAGE")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(launchIntent.getStringExtra("ERROR_MESSAGE"))
                    .setCancelable(true)
                    .setPositiveButton(mApp.getSpString(R.string.ok, "ok"),
                            (dialog, which) -> {
                                // Action for 'Yes' Button
                                dialog.dismiss();
                                onBackPressed();
                            });

            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        // The watermark shows the signed-in user's phone and email on two lines through an HTML
        // line break, or just the email if no phone is stored.
        if (mPrefs.isLoggedIn()) {
            String phoneNumber = mPrefs.getUserInfoByStringKey("phone");
            if (phoneNumber.isEmpty()) {
                mWatermarkTextView.setText(mPrefs.getUseremailWithoutAlias());
            } else {
                String user = "<p>" + phoneNumber + "<br>" + mPrefs.getUseremailWithoutAlias()
                        + "</p>";
                mWatermarkTextView.setText(Html.fromHtml(user));
            }

            mWatermarkTextView.setTextColor(Color.parseColor(waterMarkColor));
            // showWaterMark only places the view when ALLOW_WATER_MARK is set, but allowWaterMark
            // is read from the intent further down, so at this point it still holds its field
            // default.
            showWaterMark();

        }

        mTitle = launchIntent.getStringExtra("TITLE");
        getSupportActionBar().setTitle(mTitle);

        mItemIndexInToc = launchIntent.getStringExtra("INDEX");
        isDownloaded = launchIntent.getBooleanExtra("IS_DOWNLOADED", false);
        // These values must be read before path resolution and before onResume, where startTimer
        // checks isSample.
        isSample = launchIntent.getBooleanExtra("IS_SAMPLE", false);
        allowWaterMark = launchIntent.getBooleanExtra("ALLOW_WATER_MARK", false);
        if (launchIntent.hasExtra("ALLOW_DISCUSSION")) {
            allowDiscussions = launchIntent.getBooleanExtra("ALLOW_DISCUSSION", true);
        }
        isCompleted = true;
        if (launchIntent.hasExtra("FROM_NOTIFICATION")) {
            fromNotification = true;

        }
        mCourseType = launchIntent.getStringExtra("COURSE_TYPE");
        if (launchIntent.hasExtra("IS_ITEM_DOWNLOADABLE")) {
            isItemDownloadable = launchIntent.getBooleanExtra("IS_ITEM_DOWNLOADABLE", false);
        }
        // Three ways to get the file and password: a notification launch with PASS uses the intent
        // extras and, when PATH is empty, builds the downloaded-book path from the course type,
        // user id and item id; a notification launch without PASS asks CourseDecryptManager for
        // the course at COURSE_PATH; a normal launch takes PASS, PATH and ALLOW_DOWNLOAD straight
        // from the intent.
        if (launchIntent.hasExtra("FROM_NOTIFICATION")) {
            pass = launchIntent.getStringExtra("PASS");
            if (!pass.isEmpty()) {
                mFinalBookPath = launchIntent.getStringExtra("PATH");
                allowDownload = launchIntent.getBooleanExtra("ALLOW_DOWNLOAD", false);
                if (mFinalBookPath.isEmpty()) {
                    mFinalBookPath = mPrefs.getDownloadedBooksBasePath(mCourseType) + "/" + mApp.getUserId_2() + "/" + mItemId + ".pdf";
                }
            } else {
                String course_path = launchIntent.getStringExtra("COURSE_PATH");
                CourseDecryptManager courseDecryptManager = CourseDecryptManager.getInstance(mCourseId, course_path);
                pass = courseDecryptManager.getPdfPasswordById(mItemId);
                allowDownload = courseDecryptManager.isAllowDownLoad(mItemId);
                mFinalBookPath = courseDecryptManager.getPdfFilePathById(mItemId);
            }

        } else {
            pass = launchIntent.getStringExtra("PASS");
            mFinalBookPath = launchIntent.getStringExtra("PATH");
            allowDownload = launchIntent.getBooleanExtra("ALLOW_DOWNLOAD", false);
        }

        //enable course item
        if (isCompleted) {
            // Marks this item as enabled in local progress, which lets the table of contents
            // unlock it.
            mPrefs.enableCourseItem(mCourseId, mItemId);
        }

        if (mItemIndexInToc.equals("first")) {
            mPrevItemView.setVisibility(View.GONE);
            mEndSeparator.setVisibility(View.GONE);
        } else if (mItemIndexInToc.equals("last")) {
            mNextItemView.setVisibility(View.GONE);
            mEndSeparator.setVisibility(View.GONE);
        }
        try {
            // Content URIs cannot be opened as a File, so the whole document is read into a byte
            // array through its file descriptor and loaded from memory.
            if (mFinalBookPath.startsWith("content")) {
                try {
                    ParcelFileDescriptor input = getContentResolver().openFileDescriptor(Uri.parse(mFinalBookPath), "rw");
                    final byte[] sJPGFileBytes = IOUtils.toByteArray(new FileInputStream(input.getFileDescriptor()));
                    // defaultPage takes a zero-based index; a saved page of 5 opens index 4.
                    pdfView.fromBytes(sJPGFileBytes)
                            .password(pass)
                            .enableSwipe(true)
                            .swipeHorizontal(true)
                            .enableDoubletap(true)
                            .swipeHorizontal(true) // set the pages to scroll horizontal
                            .pageSnap(true)
                            .autoSpacing(true)
                            .pageFling(true)
                            .defaultPage(mCurrentPage - 1)
                            .enableDoubletap(true)
                            .enableAnnotationRendering(true)
                            .linkHandler(hit -> {
                                // A link with a URI opens outside the reader; a link with only a
                                // destination page jumps inside the document.
                                String uri = hit.getLink().getUri();
                                Integer page = hit.getLink().getDestPageIdx();
                                if (uri != null && !uri.isEmpty()) {
                                    handleUri(uri);
                                } else if (page != null) {
                                    pdfView.jumpTo(page);
                                }
                            })
                            .onPageChange((page, pageCount) -> {
                                // page is zero-based, so the seek bar progress matches PDFView's
                                // index while the label shows page + 1; on the first of 10 pages
                                // the bar reads 0 of 10 and the label "1 / 10".
                                updatePageNumView(page);
                                mSeekBar.setMax(pageCount);
                                mSeekBar.setProgress(page);
                                showWaterMark();
                            })
                            .onTap(e -> {
                                // Returning false reports the tap as not consumed to PDFView.
                                toggleActionBar();
                                return false;
                            })
                            .load();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Local files are opened directly; "open_book" paths get no password.
                PDFView.Configurator onPageChange = pdfView.fromFile(new File(mFinalBookPath));
                if (!mFinalBookPath.contains("open_book")) {
                    onPageChange.password(pass);
                }
                onPageChange.enableSwipe(true)
                        .swipeHorizontal(true)
                        .enableDoubletap(true)
                        .swipeHorizontal(true) // set the pages to scroll horizontal
                        .pageSnap(true)
                        .autoSpacing(true)
                        .pageFling(true)
                        .defaultPage(mCurrentPage - 1)
                        .enableDoubletap(true)
                        .enableAnnotationRendering(true)
                        .linkHandler(hit -> {
                            String uri = hit.getLink().getUri();
                            Integer page = hit.getLink().getDestPageIdx();
                            if (uri != null && !uri.isEmpty()) {
                                handleUri(uri);
                            } else if (page != null) {
                                pdfView.jumpTo(page);
                            }
                        })
                        .onPageChange((page, pageCount) -> {
                            updatePageNumView(page);
                            mSeekBar.setMax(pageCount);
                            mSeekBar.setProgress(page);
                            showWaterMark();
                        })
                        .onTap(e -> {
                            toggleActionBar();
                            return false;
                        })
                        .load();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // While the user drags, only the label and bookmark marker follow the thumb; the PDF jumps
        // once, on release.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    updatePageNumView(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {


            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                goToPage(seekBar.getProgress());
            }
        });

        // The discussion badge count is fetched only when it can be shown and the server is
        // reachable.
        if (mPrefs.isLoggedIn() && Utility.isInternetConnected(this) && allowDiscussions) {
            getDiscussionCountInBackground();
        }

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Course Pdf player");

        // Logs one analytics LEVEL_START event per creation of this screen, with the item name
        // fixed to the player.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);

    }

    // Opens a link tapped in the PDF.
    private void handleUri(String uri) {
        // Prefers a Chrome Custom Tab; without one, the URI is offered to any app that can view
        // it, and if none can, the link is only logged.
        CustomTabsIntent customTabsIntent = Utility.getChromeCustomTab(this);
        if (customTabsIntent != null) {
            customTabsIntent.launchUrl(this, Uri.parse(uri));
        } else {
            // Attempt to handle generic URIs
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // Checking resolveActivity first avoids the ActivityNotFoundException that
            // startActivity would throw when nothing handles the URI.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                GalridexLogger.debug("CoursePdfPlayerActivity", "No activity found for URI: " + uri);
            }
        }
    }

    /**
     * Runs on the thread pool so the load does not wait behind other AsyncTasks on the serial
     * executor.
     */
    private void loadBookMarkdata() {
        new LoadBookMarkData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Requests one activity record only, since just the "total" field of the response is used to
     * set the badge count.
     */
    private void getDiscussionCountInBackground() {
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputParams = new HashMap<String, String>();
                inputParams.put("limit", "1");
                inputParams.put("skip", "0");
                inputParams.put("courseId", mCourseId);
                inputParams.put("courseItemId", mItemId);
                try {
                    serviceResponse = ApiClient.doGetRequest("activities/organization/" + mApp.getOrgId(), inputParams, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Any non-200 status, including the initial null-status placeholder left after a
                // thrown exception, leaves discussionCount unchanged.
                if (serviceResponse.getStatusCode() == 200) {

                    try {

                        JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                        discussionCount = jsonObject.optInt("total", 0);
                        return "true";

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result != null && result.equalsIgnoreCase("true")) {
                    // Rebuilding the menu makes onPrepareOptionsMenu draw the new count on the
                    // discussion badge.
                    invalidateOptionsMenu();
                }

            }

        };

        // execute uses AsyncTask's serial executor, unlike the other tasks here that use the
        // thread pool.
        asyncTask.execute(null, null, null);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The download/print action appears only when the item allows download.
        if (allowDownload)
            menu.findItem(R.id.print_pdf).setVisible(true);
        else
            menu.findItem(R.id.print_pdf).setVisible(false);
        if (allowDiscussions) {
            menu.findItem(R.id.discussion_action_button).setVisible(true);
            View actionView = menu.findItem(R.id.discussion_action_button).getActionView();
            TextView discussionCountTextView = (TextView) actionView.findViewById(R.id.discussion_count);
            // A zero count hides the badge instead of showing "0".
            if (discussionCount > 0) {
                discussionCountTextView.setVisibility(View.VISIBLE);
                discussionCountTextView.setText(String.valueOf(discussionCount));
            } else {
                discussionCountTextView.setVisibility(View.GONE);
            }

            actionView.setOnClickListener(view -> {
                Intent intent = new Intent(CoursePdfPlayerActivity.this, CourseItemDiscussionActivity.class);
                intent.putExtra("ITEM_ID", mItemId);
                intent.putExtra("ITEM_TITLE", mTitle);
                intent.putExtra("COURSE_ID", mCourseId);
                intent.putExtra("IS_SAMPLE", isSample);
                startActivity(intent);
                // override the slide in and out animation of the next and the current activity to make the transition smooth.
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            });
        } else {
            menu.findItem(R.id.discussion_action_button).setVisible(false);
        }
        // The menu icon mirrors the marker view: filled when the current page is bookmarked,
        // outline otherwise.
        if (isBookmarkSupport) {
            if (mBookMarkImage.getVisibility() == View.VISIBLE) {
                mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark);
            } else {
                mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark_outline);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // mBookMarkMenuItem is captured here; later icon updates in handleBookMark and the
        // bookmark dialogs use this reference.
        getMenuInflater().inflate(R.menu.course_pdf_player_menu, menu);
        mBookMarkMenuItem = menu.findItem(R.id.bookmark);

        if (isBookmarkSupport) {
            // setVisible returns the same MenuItem, so the field still points at the bookmark
            // item.
            mBookMarkMenuItem = menu.findItem(R.id.bookmark).setVisible(true);
        } else {
            mBookMarkMenuItem = menu.findItem(R.id.bookmark).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.print_pdf:
                // Protected PDFs are downloaded through a server-issued URL; "open_book" files are
                // shared directly from local storage.
                if (!mFinalBookPath.contains("open_book")) {
                    GetItemUrlFromServer getUrlTask = new GetItemUrlFromServer();
                    getUrlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    File filePath = new File(mFinalBookPath);
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    if (filePath.exists()) {
                        sendIntent.setType("application/pdf");
                        // The FileProvider authority is the package name plus ".provider"; if the
                        // file is missing, nothing is shared.
                        Uri fileWithinMyDir = FileProvider.getUriForFile(this,
                                getApplicationContext().getPackageName() + ".provider", filePath);
                        sendIntent.putExtra(Intent.EXTRA_STREAM, fileWithinMyDir);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, mTitle);
                        startActivity(Intent.createChooser(sendIntent, "Share File"));
                    }
                }
                return true;
            case R.id.bookmark:
                // Both adding and removing a bookmark call the server, so offline use only shows a
                // toast.
                if (Utility.isInternetConnected(this)) {
                    if (fromBookmarkPage) {
                        MyPdfBookmarks.reloadBookmarksFlag = true;
                    }
                    // A visible marker means the current page already has a bookmark, so the tap
                    // offers deletion; otherwise it opens the note panel.
                    if (mBookMarkImage.getVisibility() == View.VISIBLE) {
                        showDeleteBookMarkPopup();
                    } else {
                        showAddBookMarkStub();
                    }
                } else {
                    Toast.makeText(this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT)
                            .show();
                }
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A bookmark without a note gets a plain delete confirmation; one with a note shows the note
     * and offers deleting both or only the note.
     */
    private void showDeleteBookMarkPopup() {

        String note = getCurrentPageBookmarkNote();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        if (note.isEmpty()) {
            builder.setMessage(mApp.getSpString(R.string.delete_bookmark_confirmation_msg, "delete_bookmark_confirmation_msg"))
                    .setPositiveButton(mApp.getSpString(R.string.delete, "delete"),
                            (dialog, which) -> {
                                // Action for 'Yes' Button
                                dialog.dismiss();
                                // The marker and icon change at once, before the server answers;
                                // RemoveBookMark shows them again if the request fails.
                                removeBookMark(false);
                                mBookMarkImage.setVisibility(View.GONE);
                                mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark_outline);
                            })
                    .setNegativeButton(mApp.getSpString(R.string.cancel, "cancel"), (dialog, which) -> {
                        // If user click no then dialog box is canceled.
                        dialog.dismiss();
                    });
        } else {
            builder.setMessage(note)
                    .setPositiveButton(mApp.getSpString(R.string.delete_note_and_bookmark, "delete_note_and_bookmark"),
                            (dialog, which) -> {
                                dialog.dismiss();
                                removeBookMark(false);
                                mBookMarkImage.setVisibility(View.GONE);
                                mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark_outline);

                            })
                    .setNegativeButton(
                            mApp.getSpString(R.string.delete_note, "delete_note"),
                            (dialog, which) -> {
                                // Delete only the note and keep the bookmark.
                                dialog.dismiss();
                                // Only the note is cleared, so the marker and filled icon stay.
                                removeBookMark(true);
                                mBookMarkImage.setVisibility(View.VISIBLE);
                                mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark);

                            });
        }

        AlertDialog alert = builder.create();
        alert.show();

        // AlertDialog creates its buttons during show, so the button styling has to come after
        // alert.show().
        Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setAllCaps(false);
        b = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        b.setAllCaps(false);
    }

    private void showAddBookMarkStub() {

        // The ViewStub can be inflated only once; later calls just show the view it produced.
        if (mAddBookmarkView == null) {
            mAddBookmarkView = mAddBookmarkStub.inflate();
        } else {
            mAddBookmarkView.setVisibility(View.VISIBLE);
        }
        Button cancel = mAddBookmarkView.findViewById(com.facebook.R.id.cancel_button);
        Button addBookMark = mAddBookmarkView.findViewById(R.id.submit_button);
        TextView view_note = mAddBookmarkView.findViewById(R.id.view_note_text_view);
        EditText write_note = mAddBookmarkView.findViewById(R.id.notes_edittext);

        write_note.setText(mApp.getSpString(R.string.write_note_hint, "write_note_hint"));
        cancel.setText(mApp.getSpString(R.string.cancel, "cancel"));
        addBookMark.setText(mApp.getSpString(R.string.add_bookmark, "add_bookmark"));

        write_note.setVisibility(View.VISIBLE);
        view_note.setVisibility(View.GONE);
        addBookMark.setVisibility(View.VISIBLE);
        write_note.setText("");
        // Focuses the note field and asks for the soft keyboard so the user can type right away.
        write_note.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(write_note, InputMethodManager.SHOW_IMPLICIT);

        cancel.setOnClickListener(v -> hideAddBookmarkStub());

        // The marker is shown before the server confirms; AddBookMark stores the bookmark in
        // mBookMarks only on success.
        addBookMark.setOnClickListener(v -> {
            addBookMark(write_note.getText().toString());
            mBookMarkImage.setVisibility(View.VISIBLE);
            mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark);
            hideAddBookmarkStub();
        });
    }

    private void hideAddBookmarkStub() {
        // The keyboard is hidden using the panel's window token before the panel goes away.
        if (mAddBookmarkView != null && mAddBookmarkView.getVisibility() == View.VISIBLE) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mAddBookmarkView.getWindowToken(), 0);
            mAddBookmarkView.setVisibility(View.GONE);
        }
    }

    /**
     * Broadcasts within the app; a receiver registered for "OPEN_COURSE_ITEM" decides which item
     * to open from the current item id and the "next" or "prev" action.
     */
    private void openCourseItem(String currentItemId, String action, boolean markComplete) {
        Intent openItemIntent = new Intent("OPEN_COURSE_ITEM");
        openItemIntent.putExtra("CURRENT_ITEM_ID", currentItemId);
        openItemIntent.putExtra("ACTION", action);
        openItemIntent.putExtra("ENABLE_NEXT_ITEM", markComplete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(openItemIntent);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open note panel without leaving the screen.
        if (mAddBookmarkView != null && mAddBookmarkView.getVisibility() == View.VISIBLE) {
            mAddBookmarkView.setVisibility(View.GONE);
            return;
        }
        if (isCompleted) {
            // Asks the table-of-contents screen to refresh its item states.
            CourseTocActivity2.sRefreshItemFlag = true;
        }
        stopTimerTask();
        // When nothing is below this screen in the task, the table of contents for this course is
        // started so Back does not leave the app.
        if (Utility.isLastActivityInStack(this)) {
            Intent intent = new Intent(this, CourseTocActivity2.class);
            intent.putExtra("IS_DOWNLOADED", isDownloaded);
            intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
            intent.putExtra("TITLE", "");
            intent.putExtra("COURSE_ID", mCourseId);
            intent.putExtra("COURSE_TYPE", mCourseType);
            intent.putExtra("IS_SAMPLE", false);
            startActivity(intent);
            finish();
        }

        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The remaining seconds are sent before the timer is cancelled, since the timer would
        // otherwise report them only at its next tick.
        updateTimeOnPause();
        stopTimerTask();
        // Removes the keep-screen-on flag that onCreate added, so the device can sleep while this
        // screen is paused.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts tracking and resets the timestamp, so the time spent paused is not counted.
        startTimer();
    }

    @Override
    public void onDestroy() {
        stopTimerTask();
        super.onDestroy();
    }

    private void updatePageNumView(int pageNumber) {
        // Converts PDFView's zero-based index to the 1-based page used by bookmarks; index 2 of 10
        // gives mCurrentPage 3 and the label "3 / 10".
        mCurrentPage = pageNumber + 1;
        if (pdfView == null) {
            return;
        }
        mPageNumberView.setText(String.format("%d / %d", mCurrentPage, pdfView.getPageCount()));
        // Refreshes the bookmark marker for the new page.
        handleBookMark(mCurrentPage);
    }

    private void goToPage(int pageNumber) {

        if (pdfView == null) {
            return;
        }

        // pageNumber is a zero-based seek bar value; values from 0 to the page count are accepted,
        // and the jump is animated.
        if (pageNumber >= 0 && pageNumber <= pdfView.getPageCount()) {
            mSeekBar.setProgress(pageNumber);
            pdfView.jumpTo(pageNumber, true);
        }
    }

    /**
     * Each tap on the page alternates between hiding and showing the top and bottom bars.
     */
    public void toggleActionBar() {
        if (sIsFullScreen) {
            sIsFullScreen = false;
            hide();
        } else {
            sIsFullScreen = true;
            show();
        }
    }

    public void hide() {
        if (getSupportActionBar() != null) {

            // Returns early if the toolbar is already hidden, so the slide-out does not run a
            // second time.
            if (mToolBarContainer.getVisibility() == View.INVISIBLE)
                return;

            // Slides the toolbar up by its own height over 200 ms, then makes it invisible so it
            // no longer takes touches.
            Animation hideTopAnim = new TranslateAnimation(0, 0, 0, -mToolBarContainer.getHeight());
            hideTopAnim.setDuration(200);
            hideTopAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mToolBarContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mToolBarContainer.startAnimation(hideTopAnim);

            // Slides the bottom bar down by its height; the page label disappears when the slide
            // begins.
            Animation hideBottomAnim = new TranslateAnimation(0, 0, 0, mBottomContainer.getHeight());
            hideBottomAnim.setDuration(200);
            hideBottomAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mPageNumberView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mSeekBar.setVisibility(View.INVISIBLE);
                    mBottomContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mBottomContainer.startAnimation(hideBottomAnim);
        }
    }

    public void show() {
        if (getSupportActionBar() != null) {
            // Visibility is restored when each slide starts, so the bars are seen moving back into
            // place.
            Animation showToolBarAnimation = new TranslateAnimation(0, 0, -mToolBarContainer.getHeight(), 0);
            showToolBarAnimation.setDuration(200);
            showToolBarAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mToolBarContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mToolBarContainer.startAnimation(showToolBarAnimation);

            Animation showBottomToolBarAnimation = new TranslateAnimation(0, 0, mBottomContainer.getHeight(), 0);
            showBottomToolBarAnimation.setDuration(200);
            showBottomToolBarAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mBottomContainer.setVisibility(View.VISIBLE);
                    mSeekBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The page label returns only after the bottom bar has finished sliding in.
                    mPageNumberView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mBottomContainer.startAnimation(showBottomToolBarAnimation);

            // Re-syncs the bookmark icon with the marker, since the page may have changed while
            // the bars were hidden.
            if (isBookmarkSupport) {
                if (mBookMarkImage.getVisibility() == View.VISIBLE) {
                    mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark);
                } else {
                    mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark_outline);
                }
            }

        }
    }

    /**
     * currentPage is 1-based, matching the map keys: with a bookmark stored under 3, showing the
     * third page displays the marker and filled icon.
     */
    public void handleBookMark(int currentPage) {
        // With no bookmark data loaded, no page shows a marker.
        if (mBookMarks == null) {
            mBookMarkImage.setVisibility(View.GONE);
            return;
        }
        if (mBookMarks.containsKey(currentPage)) {
            mBookMarkImage.setVisibility(View.VISIBLE);
            mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark);
        } else {
            mBookMarkImage.setVisibility(View.GONE);
            mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark_outline);
        }
    }

    /**
     * Cancels any earlier pending add so that its onPostExecute is replaced by onCancelled and it
     * cannot also insert into mBookMarks; the notes text is passed as the task parameter.
     */
    private void addBookMark(String notes) {
        if (mAddBookMark != null) {
            mAddBookMark.cancel(true);
        }
        mAddBookMark = new AddBookMark();
        mAddBookMark.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, notes);

    }

    /**
     * true removes only the note and false removes the whole bookmark; as with adding, any earlier
     * pending removal is cancelled first.
     */
    private void removeBookMark(boolean flag) {
        if (mRemoveBookMark != null) {
            mRemoveBookMark.cancel(true);
        }
        mRemoveBookMark = new RemoveBookMark();
        mRemoveBookMark.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, flag);
    }

    /**
     * Returns null when the current page has no bookmark; RemoveBookMark then skips the request
     * and reports failure.
     */
    private String getCurrentPageBookMarkId() {

        if (mBookMarks != null && mBookMarks.containsKey(mCurrentPage)) {
            return mBookMarks.get(mCurrentPage).getId();
        }
        return null;
    }

    /**
     * An empty string means either no bookmark or a bookmark without a note, and both lead to the
     * plain delete dialog.
     */
    private String getCurrentPageBookmarkNote() {

        if (mBookMarks != null && mBookMarks.containsKey(mCurrentPage)) {
            return mBookMarks.get(mCurrentPage).getNotes();
        }
        return "";
    }

    /**
     * Deletes the current page's bookmark or only its note on the server, then updates mBookMarks
     * on the main thread.
     */
    private class RemoveBookMark extends AsyncTask<Boolean, Void, String> {
        boolean deleteNoteFlag = false;
        int page;
        String bookMarkid;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The page and its bookmark are read on the main thread when the task starts, so a
            // page change after the tap does not decide which bookmark is targeted.
            page = mCurrentPage;
            bookMarkid = getCurrentPageBookMarkId();
        }

        @Override
        protected String doInBackground(Boolean... strings) {
            // The single Boolean parameter selects between the note-only endpoint and the full
            // delete endpoint.
            deleteNoteFlag = strings[0];
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputParams = new HashMap<>();
            // No bookmark id for the captured page means nothing to delete, so the task fails
            // without a request.
            if (bookMarkid == null) {
                return "false";
            }
            inputParams.put("id", bookMarkid);
            try {
                if (deleteNoteFlag) {
                    serviceResponse = ApiClient.doPostRequest("bookmark/delNote", inputParams);
                } else {
                    serviceResponse = ApiClient.doPostRequest("bookmark/delete", inputParams);
                }

            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            // Only HTTP 200 counts as success; a thrown exception leaves the null-status
            // placeholder and gives "false".
            if (serviceResponse.getStatusCode() == 200) {
                return "true";
            } else {
                return "false";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equalsIgnoreCase("true")) {

                if (deleteNoteFlag) {
                    // The page recorded when the task started is used, so the entry updated is
                    // the one the request was for.
                    mBookMarks.get(page).setNotes("");
                    Toast.makeText(CoursePdfPlayerActivity.this, mApp.getSpString(R.string.note_removed, "note_removed"),
                            Toast.LENGTH_SHORT).show();
                } else {
                    mBookMarks.remove(page);
                    Toast.makeText(CoursePdfPlayerActivity.this, mApp.getSpString(R.string.bookmark_removed_msg, "bookmark_removed_msg"),
                            Toast.LENGTH_SHORT).show();
                }

            } else {
                // On failure the marker and icon that the dialog had hidden are shown again, with
                // an error toast.
                mBookMarkImage.setVisibility(View.VISIBLE);
                mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark);
                Toast.makeText(CoursePdfPlayerActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts a bookmark for the page captured at start, then adds it to mBookMarks on the main
     * thread if the server accepts it.
     */
    private class AddBookMark extends AsyncTask<String, Void, String> {
        private BookmarkEntity bookMark;
        private int page;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Captured on the main thread when the task starts, so the bookmark goes to the page
            // the user was on when tapping add.
            page = mCurrentPage;
        }

        @Override
        protected String doInBackground(String... strings) {

            bookMark = new BookmarkEntity();
            // Formats the current time as an ISO-8601 UTC timestamp with a literal Z, the same
            // pattern used when loading bookmarks, and turns it into the displayed created date.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = new Date();
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputParams = new HashMap<>();
            inputParams.put("courseId", mCourseId);
            inputParams.put("pdfId", mItemId);
            // The page is sent 1-based, the same numbering the load task reads back from
            // "pdfPage".
            inputParams.put("pdfPage", page + "");
            inputParams.put("notes", strings[0]);
            bookMark.setCreatedDate(Utility.getTimeDifferenceFromDate(dateFormat.format(date), dateFormat));
            bookMark.setNotes(strings[0]);
            bookMark.setPageNumber(page);
            try {
                serviceResponse = ApiClient.doPostRequest("bookmark/pdf/page/add", inputParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            // Success needs HTTP 200 and "response": true; the server's "id" is stored so the
            // bookmark can be deleted later.
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                    if (jsonObject.optBoolean("response", false)) {
                        bookMark.setId(jsonObject.getString("id"));
                        // The bookmark is stored in mBookMarks on the main thread in onPostExecute.
                        return "true";
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                // The map may still be null if the initial load failed or never ran, so the first
                // added bookmark creates it.
                if (mBookMarks == null) {
                    mBookMarks = new HashMap<>();
                }
                // A second bookmark for the same page replaces the earlier entry in the map.
                mBookMarks.put(page, bookMark);
                Toast.makeText(CoursePdfPlayerActivity.this, mApp.getSpString(R.string.bookmark_added, "bookmark_added"),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CoursePdfPlayerActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches every bookmark of this PDF and rebuilds mBookMarks from the response, keyed by each
     * item's "pdfPage".
     */
    private class LoadBookMarkData extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputParams = new HashMap<String, String>();
            inputParams.put("courseId", mCourseId);
            inputParams.put("pdfId", mItemId);
            try {
                serviceResponse = ApiClient.doGetRequest("bookmark/pdf/page/getAllByPdfId", inputParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            if (serviceResponse.getStatusCode() == 200) {

                try {
                    JSONArray jsonArray = new JSONArray(serviceResponse.getResponse());


                    // Clearing or creating the map replaces all earlier entries with the server's
                    // list.
                    if (mBookMarks != null) {
                        mBookMarks.clear();
                    } else
                        mBookMarks = new HashMap<>();

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        BookmarkEntity bookMark = new BookmarkEntity();
                        bookMark.setId(item.getString("_id"));
                        bookMark.setNotes(item.getString("notes"));
                        bookMark.setPageNumber(item.getInt("pdfPage"));
                        // createdDate arrives as an object whose "$date" string is parsed with the
                        // UTC pattern above.
                        bookMark.setCreatedDate(Utility.getTimeDifferenceFromDate(item.getJSONObject("createdDate").getString("$date"), dateFormat));
                        // Several bookmarks with the same page leave only the last one in the map.
                        mBookMarks.put(item.getInt("pdfPage"), bookMark);
                    }

                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A parse error partway through leaves the map holding only the entries read
                // before it, and the task reports failure.
                return "false";
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Any failure turns the bookmark feature off, so onPrepareOptionsMenu and show stop
            // updating the bookmark icon.
            if (result.equalsIgnoreCase("false")) {
                isBookmarkSupport = false;
            } else if (result.equalsIgnoreCase("true")
                    && pdfView != null
                    && mCurrentPage > 0
                    && mCurrentPage <= pdfView.getPageCount()) {
                // The marker is updated only when the current page is within the loaded document;
                // before the PDF has loaded, the page count check prevents it.
                handleBookMark(mCurrentPage);
            }
        }
    }

    /**
     * Fetches a download URL for the PDF from the server and opens it in whatever app can view it,
     * showing the progress bar meanwhile.
     */
    private class GetItemUrlFromServer extends AsyncTask<Void, Void, String> {

        /**
         * Download URL read from the response; set in the background and used in onPostExecute.
         */
        String url2;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            HashMap<String, String> inputParams = new HashMap<>();
            String url = "courses/" + mCourseId + "/pdfs/" + mItemId + "/download";
            try {
                serviceResponse = ApiClient.doGetRequest(url, inputParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                    // A 200 response without a "url" field throws here and reports failure.
                    url2 = jsonObject.getString("url");
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The progress bar is hidden on both success and failure.
            mProgressBar.setVisibility(View.GONE);
            if (s.equals("true")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url2));
                // The download link is handed to the system with ACTION_VIEW, so an installed
                // browser or viewer decides how to fetch it.
                startActivity(intent);
            } else {
                Toast.makeText(CoursePdfPlayerActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }

        }
    }
}
