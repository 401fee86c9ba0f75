/*
 * Runs one loaded assessment: onCreate reads every setting from the AssessmentDataManager
 * singleton, shows the questions in a ViewPager whose adapter calls back into this activity
 * through its data-provider interface, and sets up the buttons for one of four flows: bookmark
 * review, solution review, instant-solution test or plain test. While a test is running, onResume
 * and onPause start and stop a 30-second timer that posts answers in the background, and for
 * course quizzes a second timer that reports time spent. Submitting goes through showResultDialog,
 * then either to the server sync-and-submit task or to local scoring for SD-card-based courses,
 * and both end on the analytics screen or a confirmation dialog. Page changes update static
 * answered/skipped/unattempted counters and the left-pane fragment's static question list.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssessmentGridViewAdapter2;
import com.galridex.reader.adapters.AssessmentQuestionsViewPagerAdapter;
import com.galridex.reader.customviews.UnScrollableViewPager;
import com.galridex.reader.entities.OptionsEntity;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.fragments.AssessmentInstructionsDialogFragment;
import com.galridex.reader.fragments.AssessmentLeftFragment2;
import com.galridex.reader.fragments.ReportAbuseBottomSheet;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.AssessmentDataManager;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Spc;
import com.galridex.reader.utility.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentPlayerActivity2 extends AppCompatActivity implements AssessmentQuestionsViewPagerAdapter.dataProviderInterface, ReportAbuseBottomSheet.ReportErrorListener {

    /**
     * Status strings kept on the entries of AssessmentLeftFragment2.REVISE_QUESTIONS_LIST;
     * onPageSelected compares against not_visited and writes skipped when the user leaves a
     * question without touching it.
     */
    public static final String QUESTION_STATUS_NOT_VISITED = "not_visited";
    public static final String QUESTION_STATUS_ANSWERED = "answered";
    public static final String QUESTION_STATUS_SKIPPED = "skipped";

    private ApplicationLevel mApp;
    private DrawerLayout mDrawerLayout;
    private boolean isDrawerOpened = false;
    private ImageView mDrawerIcon, mLanguageIcon;
    private TextView mTimerTextview, mCheckAnswerButton;
    /**
     * Static, so these values outlive any one instance: onCreate resets the three counts and
     * onDestroy cancels and nulls the timer, while showResultDialog reads the counts for its
     * summary.
     */
    public static CountDownTimer countDownTimer;
    public static int unattemptedQuestionsCount, answeredQuestionsCount, skippedQuestionsCount;
    private ProgressDialog progressDialog;
    private AssessmentDataManager mDataManager;
    private UnScrollableViewPager mViewPager;
    private AssessmentQuestionsViewPagerAdapter mAssessmentQuestionsViewPagerAdapter;
    private Button mSubmitButton, mNextButton, mPrevButton;
    /**
     * totalTimeInMillis is the countdown length and a value above zero marks a timed test. The
     * other two feed SyncAnswers, which reports now minus start plus previous attempt time: a test
     * started 10 minutes ago after a 5-minute earlier attempt reports 900000 ms.
     */
    long totalTimeInMillis = 0, prevAttemptTimeInMillis = 0, startDateTimeInMillis = 0;
    /**
     * Set by the language switch so the next drawer opening refreshes the left pane even in
     * solution mode, where it would otherwise be skipped.
     */
    private boolean mRefereshLeftPaneFlag = false;

    private String assessmentType = "";
    public String assessmentTitle;
    private boolean mSolutionMode, instantSolution, mConfirmDialogFlag, bookMarkMode;
    private boolean redirectToReport = false;
    /**
     * Counts failed answer syncs; background syncs show a toast only when the count is exactly 1,
     * so repeated failures stay silent after the first.
     */
    private int mErrorCounter = 0;
    /**
     * Language of the displayed question text; "def" is the default entry of the key map, and the
     * adapter reads the value through getLanguageKey.
     */
    private String mLanguageKey = "def";
    public HashMap<String, String> mKeyLanguageMap;
    private boolean isMultilingual;
    private LinearLayout mBottomContainer;
    /**
     * currentPosition is the 1-based page last shown; previousPosition, after being decremented,
     * is used as a 0-based index into the left pane's question list.
     */
    private int currentPosition = 1,
            previousPosition = 1;
    private Spinner mObjectiveSpinner;

    private ArrayList<String> mObjectivesList;
    private String mCurrentObjective;
    private boolean isCourse = false, isCourseDownloaded = false, isControlledFlow = false;
    /**
     * True only between onResume and onPause outside solution mode; the periodic sync task and the
     * failed-submit path check it before syncing or restarting the sync timer.
     */
    private boolean mIsRunning = false;
    private SessionUtility mPrefs;
    private String assessmentId = "", mCourseId = "", mCourseType, mCourseTocItemIndex = "";
    private ReportErrorTask mReportErrorTask;
    private ReportAbuseBottomSheet mReportAbuseBottomSheet;
    Timer syncAnswerTimer;
    TimerTask syncAnswerTimerTask;
    private int mTotalQuestions;
    private UploadFileToServer mUploadFileToServer;
    private String nextBookMarkId = "";
    /**
     * Updated on every countdown tick so a failed submit can rebuild the countdown from where it
     * stopped; onFinish sets it to 0 so no restart happens after time runs out.
     */
    private long mRemainingTimeInMillis = 0;


    /**
     * Starts the course time reporter; the timestamp records when the current interval began so
     * updateTimeOnPause can report the part of an interval that had passed before the pause. The
     * first report comes after one full interval.
     */
    public void startTimer() {
        if (bookMarkMode)
            return;
        courseTimer = new Timer();
        mostRecentTimeStamp = System.currentTimeMillis();
        initializeTimerTask();
        courseTimer.schedule(timerTask, Spc.DEFAULT_TIME_UPDATE_INTERVAL_MS, Spc.DEFAULT_TIME_UPDATE_INTERVAL_MS);
    }

    /**
     * Posts the current answers every 30 seconds, first after 30 seconds; a new Timer is made on
     * each call because onPause cancels the old one.
     */
    public void startSyncAnswerTimer() {
        if (bookMarkMode)
            return;
        syncAnswerTimer = new Timer();
        initSyncAnswerTimer();
        syncAnswerTimer.schedule(syncAnswerTimerTask, 30000, 30000);
    }

    /**
     * Cancelling and nulling makes repeated stops harmless and forces the next start to build a
     * fresh Timer, since a cancelled java.util.Timer cannot schedule again.
     */
    public void stopSyncAnswerTimer() {
        if (bookMarkMode)
            return;
        if (syncAnswerTimer != null) {
            syncAnswerTimer.cancel();
            syncAnswerTimer = null;
        }
    }

    /**
     * Same cancel-and-null rule as the sync timer; the bookmark guard matches startTimer, which
     * never creates a timer in that mode.
     */
    public void stopTimerTask() {
        if (bookMarkMode)
            return;
        if (courseTimer != null) {
            courseTimer.cancel();
            courseTimer = null;
        }
    }

    /**
     * The timer thread starts a short thread that launches a non-submitting SyncAnswers only while
     * mIsRunning is true, so a tick landing right after onPause does not post answers.
     */
    public void initSyncAnswerTimer() {
        syncAnswerTimerTask = new TimerTask() {
            public void run() {
                new Thread(() -> {
                    if (mIsRunning) {
                        new SyncAnswers(false).execute();
                    }
                }).start();
            }
        };
    }

    /**
     * Reports the seconds since the last tick; the integer division truncates, so a pause 7.9 s
     * after a tick reports 7. It runs on the thread pool because updateTimeInBackground may do a
     * network post.
     */
    private void updateTimeOnPause() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                long timeDiff = System.currentTimeMillis() - mostRecentTimeStamp;
                int timeSpent = (int) (timeDiff / 1000);
                updateTimeInBackground(timeSpent);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    /**
     * Adds to timeTaken, which the minimum-submit-time check and the offline result use, then
     * records the seconds in preferences for a downloaded course or posts them to the course time
     * endpoint otherwise. A failed post is only logged, so those seconds are never resent.
     */
    private void updateTimeInBackground(int timeSpent) {
        if (isCourseDownloaded) {
            timeTaken += timeSpent;
            mPrefs.updateCourseProgress(mCourseId, assessmentId, timeSpent);
        } else {
            timeTaken += timeSpent;
            inputMap.put("itemId", assessmentId);
            inputMap.put("time", String.valueOf(timeSpent));
            try {
                ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared request map for time reports; each call overwrites the itemId and time keys rather
     * than building a new map.
     */
    Map<String, String> inputMap = new HashMap<>();
    /**
     * Seconds spent on this course quiz in this session, built from timer ticks and the partial
     * interval reported on pause.
     */
    private int timeTaken = 0;
    TimerTask timerTask;
    Timer courseTimer;
    long mostRecentTimeStamp = System.currentTimeMillis();

    /**
     * Each tick resets the interval start on the UI thread and reports a full
     * DEFAULT_TIME_UPDATE_INTERVAL through the same parameter that updateTimeOnPause fills with
     * seconds, so a pause only adds the leftover since the last tick.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {

                runOnUiThread(() -> {
                    mostRecentTimeStamp = System.currentTimeMillis();
                });
                updateTimeInBackground(Spc.DEFAULT_TIME_UPDATE_INTERVAL);

            }
        };
    }


    @Override
    public void onDestroy() {
        // Clears the id and resets the grid adapter's static flags so a later player starts from
        // these values; then all timers stop and the progress dialog is dismissed so it is not
        // left attached to a destroyed window.
        assessmentId = "";
        AssessmentGridViewAdapter2.mIsShowResult = true;
        AssessmentGridViewAdapter2.mIsPostActive = false;
        if (syncAnswerTimer != null) {
            syncAnswerTimer.cancel();
            syncAnswerTimer = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (isCourse) {
            stopTimerTask();
        }
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        if (!mSolutionMode) {
            mIsRunning = true;
            if (isCourse) {
                startTimer();
            }
            startSyncAnswerTimer();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // The time report must come before stopTimerTask, because it measures from the timestamp
        // of the last tick of the timer being stopped.
        if (!mSolutionMode) {
            mIsRunning = false;
            if (isCourse) {
                updateTimeOnPause();
                stopTimerTask();
            }
            stopSyncAnswerTimer();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the language key is saved; everything else is read again from the data manager in
        // onCreate.
        outState.putString("LANGUAGE_KEY", mLanguageKey);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_player2);
        mApp = ApplicationLevel.getInstance();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FLAG_SECURE keeps the question screens out of screenshots and the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(getResources().getColor(R.color.dark_grey));
        }
        // Removes all thread-policy limits on this thread, so disk and network calls made on the
        // main thread are not flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerIcon = findViewById(R.id.assessment_revise_icon);
        mLanguageIcon = findViewById(R.id.change_language_icon);
        ImageView reportIcon = findViewById(R.id.report_question_icon);
        mTimerTextview = findViewById(R.id.assessment_timer);
        mSubmitButton = findViewById(R.id.submit_button_main);
        mNextButton = findViewById(R.id.next_button);
        mPrevButton = findViewById(R.id.prev_button);
        mCheckAnswerButton = findViewById(R.id.check_button);
        mViewPager = findViewById(R.id.questionViewPager);
        mBottomContainer = findViewById(R.id.bottom_container);
        mObjectiveSpinner = findViewById(R.id.objective_spinner);
        mSubmitButton.setText(mApp.getSpString(R.string.submit, "submit"));
        mNextButton.setText(mApp.getSpString(R.string.next, "next"));
        mPrevButton.setText(mApp.getSpString(R.string.previous, "previous"));


        //instantiate assessment manager
        mDataManager = AssessmentDataManager.getInstance();

        // get session object
        mPrefs = SessionUtility.getInstance(this);


        if (savedInstanceState != null) {
            // A restored activity keeps the language the user had chosen; a fresh start always
            // begins in the default language.
            mLanguageKey = savedInstanceState.getString("LANGUAGE_KEY");
        } else {
            mLanguageKey = "def";
        }
        currentPosition = 1;
        previousPosition = 1;
        // Every question starts as unattempted; page changes then move questions into skipped, and
        // the counts are reset here because they are static.
        answeredQuestionsCount = skippedQuestionsCount = 0;
        unattemptedQuestionsCount = mDataManager.getTotalQuestionCount();
        // With no questions the method returns before the adapter, buttons and listeners are set
        // up, so the screen stays without any handlers.
        if (unattemptedQuestionsCount == 0) {
            Toast.makeText(this, mApp.getSpString(R.string.no_question_in_assessment_msg, "no_question_in_assessment_msg"), Toast.LENGTH_SHORT).show();
            return;
        }
        assessmentType = mDataManager.getAssessmentType();
        redirectToReport = mDataManager.isInstantReport();
        mSolutionMode = mDataManager.isSolutionMode();
        isCourse = mDataManager.isCourseQuiz();
        isCourseDownloaded = mDataManager.isCourseDownloaded();
        isControlledFlow = mDataManager.isControlledFlow();
        mCourseId = mDataManager.getCourseId();
        mCourseTocItemIndex = mDataManager.getCourseTocItemIndex();
        assessmentTitle = mDataManager.getAssessmentTitle();
        assessmentId = mDataManager.getAssessmentId();
        totalTimeInMillis = mDataManager.getAssessmentTime();
        prevAttemptTimeInMillis = mDataManager.getPreviousAttemptTime();
        startDateTimeInMillis = mDataManager.getStartDate();
        mCourseType = mDataManager.getCourseType();
        mKeyLanguageMap = mDataManager.getKeyEncodingMap();

        instantSolution = mDataManager.isInstantSolution();
        bookMarkMode = mDataManager.isBookMarkMode();
        nextBookMarkId = mDataManager.getNextBookMarkId();

        // More than one entry in the key-to-language map turns on the language switch icon.
        if (mKeyLanguageMap.size() > 1) {
            isMultilingual = true;
        }

        // The adapter gets this activity twice, as context and as the data provider that answers
        // isSolutionMode, getLanguageKey, loadResourceByUrl and the other callbacks further down.
        mAssessmentQuestionsViewPagerAdapter = new AssessmentQuestionsViewPagerAdapter(getSupportFragmentManager(), this, this);
        // create viewpager with adapter for swipable question layout
        mViewPager.setAdapter(mAssessmentQuestionsViewPagerAdapter);
        mTotalQuestions = mAssessmentQuestionsViewPagerAdapter.getCount();


        // Bookmark review shows one bookmarked question with a check-answer button; the top bar
        // stays only when a language switch is needed, the drawer is locked shut and Previous is
        // hidden.
        if (bookMarkMode) {

            if (isMultilingual) {
                mLanguageIcon.setVisibility(View.VISIBLE);
                mSubmitButton.setVisibility(View.INVISIBLE);
                mDrawerIcon.setVisibility(View.GONE);
                mTimerTextview.setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.top_container).setVisibility(View.GONE);
            }

            findViewById(R.id.divider).setVisibility(View.GONE);
            findViewById(R.id.spinner_container).setVisibility(View.GONE);
            mPrevButton.setVisibility(View.INVISIBLE);
            mNextButton.setText(mApp.getSpString(R.string.next_bookmark, "next_bookmark"));
            // Bookmark mode looks only at the first question; a subjective one gets a fixed remark
            // and the blue revise colour, since it has no options to compare.
            QuestionEntity question = mDataManager.getQuestionByIndex(0);
            if (question.getQuestionType().equals("subjective")) {
                mNextButton.setVisibility(View.VISIBLE);
                mCheckAnswerButton.setVisibility(View.GONE);
                question.setSolutionRemark(mApp.getSpString(R.string.subjective_question_remark, "subjective_question_remark"));
                question.setReviseListColor(getResources().getColor(R.color.galridex_blue));
            }
            mNextButton.setVisibility(View.GONE);
            mCheckAnswerButton.setVisibility(View.VISIBLE);
            mBottomContainer.setVisibility(View.VISIBLE);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else if (mSolutionMode) {
            // solutions mode
            mDrawerIcon.setVisibility(View.VISIBLE);
            mBottomContainer.setVisibility(View.VISIBLE);
            mSubmitButton.setVisibility(View.INVISIBLE);
            mViewPager.setPagingEnabled(true);
            updateNextPrevButtons2(0);
        } else {
            mBottomContainer.setVisibility(View.VISIBLE);
            // With a single question no page change ever fires, so submit must be shown at once;
            // otherwise it appears when the last page is reached.
            if (mTotalQuestions == 1) {
                mSubmitButton.setVisibility(View.VISIBLE);
            } else {
                mSubmitButton.setVisibility(View.INVISIBLE);
            }


            // Instant-solution tests turn off swiping and lock the drawer, so the user can only
            // move on with the buttons after checking each answer.
            if (instantSolution) {

                mDrawerIcon.setVisibility(View.INVISIBLE);
                mViewPager.setPagingEnabled(false);
                findViewById(R.id.spinner_container).setVisibility(View.GONE);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                updateNextPrevButtons(0);
            } else {
                // tests without instant solutions
                mDrawerIcon.setVisibility(View.VISIBLE);
                mViewPager.setPagingEnabled(true);

                updateNextPrevButtons2(0);
            }

        }

        mObjectivesList = mDataManager.getObjectiveList();
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mObjectivesList);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mObjectiveSpinner.setAdapter(ad);
        mObjectiveSpinner.setSelection(0);
        // Starting at the first objective makes the spinner's first selection callback, for index
        // 0, match and skip the jump.
        mCurrentObjective = mObjectivesList.get(0);

        mObjectiveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                // Choosing another objective jumps to that objective's first question; choosing
                // the current one does nothing, which also stops loops when updateObjective moves
                // the spinner.
                String objective = mObjectivesList.get(index);
                if (!objective.equalsIgnoreCase(mCurrentObjective)) {
                    mCurrentObjective = objective;
                    int pos = mDataManager.getIndexByObjective(objective);
                    jumpToQuestion(pos);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // INVISIBLE rather than GONE keeps the spinner's space in the layout when questions are
        // not arranged by sequence.
        if (!mDataManager.isArrangeBySequenceFlag()) {
            mObjectiveSpinner.setVisibility(View.INVISIBLE);
        }
        List<String> mLanguages = new ArrayList<>();
        List<String> mLanguageKeys = new ArrayList<>();
        // Builds parallel lists of keys and display names in the map's iteration order; the "def"
        // key is shown as "Default".
        for (Map.Entry<String, String> entry : mKeyLanguageMap.entrySet()) {
            String key = entry.getKey();
            mLanguageKeys.add(key);
            if (key.equals("def")) {
                mLanguages.add("Default");
            } else {
                mLanguages.add(entry.getValue());
            }
        }
        // The icon is shown for any multilingual test but enabled only when the current question
        // itself has more than one language; onPageSelected repeats this check for each page.
        if (isMultilingual) {
            mLanguageIcon.setVisibility(View.VISIBLE);
            QuestionEntity question = mDataManager.getQuestionByIndex(0);
            if (question.isMultiLangual()) {
                mLanguageIcon.setEnabled(true);
                mLanguageIcon.setAlpha(1f);
            } else {
                mLanguageIcon.setEnabled(false);
                mLanguageIcon.setAlpha(0.5f);
            }
        } else {
            mLanguageIcon.setVisibility(View.GONE);
        }

        reportIcon.setOnClickListener((v -> {
            showReportAbuseBottomSheet();
        }));

        mSubmitButton.setOnClickListener(v -> {
            showResultDialog();
        });

        mNextButton.setOnClickListener(v -> {
            // In bookmark mode Next loads the next bookmarked assessment through
            // LoadAssessmentTask instead of moving within this pager.
            if (bookMarkMode) {
                LoadAssessmentTask task = new LoadAssessmentTask(this, nextBookMarkId);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
        });


        mCheckAnswerButton.setOnClickListener((v -> {
            // In bookmark mode checking reveals the solution; once the question reports its
            // solution as shown, the check button goes and either Next appears or, when there is
            // no next bookmark id, the whole bottom bar is hidden.
            if (bookMarkMode) {
                mAssessmentQuestionsViewPagerAdapter.showSolution(mViewPager.getCurrentItem());
                QuestionEntity question = mDataManager.getQuestionByIndex(mViewPager.getCurrentItem());
                if (question.isShowInstantSolution()) {
                    mCheckAnswerButton.setVisibility(View.GONE);
                    if (nextBookMarkId.isEmpty()) {
                        mBottomContainer.setVisibility(View.GONE);
                    } else {
                        mNextButton.setVisibility(View.VISIBLE);
                    }
                }

            } else {
                // The button's text picks the action: "check answer" reveals the solution and
                // refreshes the buttons, which turns it into Next or, on the last question,
                // Submit; any other text opens the submit dialog.
                if (mCheckAnswerButton.getText().toString().equalsIgnoreCase(mApp.getSpString(R.string.check_answer, "check_answer"))) {
                    mAssessmentQuestionsViewPagerAdapter.showSolution(mViewPager.getCurrentItem());
                    updateNextPrevButtons(mViewPager.getCurrentItem());
                } else {
                    showResultDialog();
                }
            }
        }));

        mPrevButton.setOnClickListener(v -> {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        });

        //switching language
        mLanguageIcon.setOnClickListener((v -> {
            if (mLanguages.size() > 1 && isMultilingual) {

                // Toggles between the default key and the key at index 1 of the key list, swaps
                // the icon, flags the left pane for refresh and redraws the question in the new
                // language.
                if (mLanguageKey.equalsIgnoreCase("def")) {
                    mLanguageKey = mLanguageKeys.get(1);
                    mLanguageIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_translate_hi));
                } else {
                    mLanguageKey = "def";
                    mLanguageIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_translate));
                }
                mRefereshLeftPaneFlag = true;
                mAssessmentQuestionsViewPagerAdapter.refreshQuestion();
            } else {
                Toast.makeText(this, mApp.getSpString(R.string.test_single_language_message, "test_single_language_message"), Toast.LENGTH_SHORT).show();
            }
        }));

        // Tapping the timer opens the submit summary, the same dialog as the submit button.
        mTimerTextview.setOnClickListener(view -> {
            showResultDialog();
        });

        setUpDrawer();

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Keeps the objective spinner matched to the page being shown, whichever way the
                // page was reached.
                String objective = mDataManager.getObjectiveByPosition(position);
                updateObjective(objective);

                if (!mSolutionMode) {

                    if (instantSolution) {
                        updateNextPrevButtons(position);
                    } else {
                        updateNextPrevButtons2(position);
                        updateSubmitButtonVisibility(position);
                    }
                    if (isMultilingual) {
                        QuestionEntity question = mDataManager.getQuestionByIndex(position);
                        if (question.isMultiLangual()) {
                            mLanguageIcon.setEnabled(true);
                            mLanguageIcon.setAlpha(1f);
                        } else {
                            mLanguageIcon.setEnabled(false);
                            mLanguageIcon.setAlpha(0.5f);
                        }
                    }

                    // Position bookkeeping: a jump has already set currentPosition to the target,
                    // so only previousPosition moves to the page left. Example: at index 2
                    // (currentPosition 3), jumping to index 6 sets previousPosition 3 and
                    // currentPosition 7, and this branch decrements to index 2, marking it skipped
                    // if it was never visited.
                    if (currentPosition == position + 1) {
                        previousPosition--;
                        if (AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(previousPosition).getQuestionStatus().equals(QUESTION_STATUS_NOT_VISITED)) {
                            skippedQuestionsCount++;
                            unattemptedQuestionsCount--;
                            AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(previousPosition).setQuestionStatus(QUESTION_STATUS_SKIPPED);
                        }
                    } else if (currentPosition < position + 1) {
                        previousPosition = currentPosition;
                        previousPosition--;
                        if (AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(previousPosition).getQuestionStatus().equals(QUESTION_STATUS_NOT_VISITED)) {
                            skippedQuestionsCount++;
                            unattemptedQuestionsCount--;
                            AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(previousPosition).setQuestionStatus(QUESTION_STATUS_SKIPPED);
                        }
                        currentPosition++;
                    } else {

                        // Backward move: the page left is checked the same way and currentPosition
                        // drops by one, so only single steps are tracked here; larger moves come
                        // through jumpToQuestion.
                        previousPosition = currentPosition;
                        previousPosition--;
                        if (AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(previousPosition).getQuestionStatus().equals(QUESTION_STATUS_NOT_VISITED)) {
                            skippedQuestionsCount++;
                            unattemptedQuestionsCount--;
                            AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(previousPosition).setQuestionStatus(QUESTION_STATUS_SKIPPED);
                        }
                        currentPosition--;

                    }
                } else {
                    // Solution review keeps the same position bookkeeping but never changes
                    // question statuses or counts.
                    updateNextPrevButtons2(position);
                    if (currentPosition == position + 1) {
                        previousPosition--;
                    } else if (currentPosition < position + 1) {
                        previousPosition = currentPosition;
                        previousPosition--;
                        currentPosition++;
                    } else {

                        previousPosition = currentPosition;
                        previousPosition--;
                        currentPosition--;

                    }
                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        //start timer if assessment has time limit
        if (mSolutionMode) {
            // Solution review has no countdown and no submit button.
            mTimerTextview.setVisibility(View.INVISIBLE);
            mSubmitButton.setVisibility(View.GONE);

        } else {

            Boolean isTimerEnabled = false;

            // A timed test gets a one-second countdown; only the course platform starts it here,
            // while other platforms show the instructions dialog with is_timer set instead.
            if (totalTimeInMillis > 0) {
                mTimerTextview.setVisibility(View.VISIBLE);
                countDownTimer = new AssessmentTimer(totalTimeInMillis, 1000);
                isTimerEnabled = true;
                if (mPrefs.isCoursePlatform()) {
                    countDownTimer.start();
                }

            } else {
                mTimerTextview.setVisibility(View.INVISIBLE);
            }

            // the course platform does not show instructions
            if (!mPrefs.isCoursePlatform()) {
                AssessmentInstructionsDialogFragment f = new AssessmentInstructionsDialogFragment();
                Bundle args = new Bundle();
                args.putString("ASSESSMENT_INSTRUCTION", mDataManager.getAssessmentInstruction());

                if (isCourse) {
                    args.putString("COURSE_TYPE", mCourseType);
                }
                if (totalTimeInMillis > 0) {
                    isTimerEnabled = true;
                }
                args.putBoolean("is_timer", isTimerEnabled);
                f.setArguments(args);
                f.show(getSupportFragmentManager(), "");
            }

        }

        // analytics code
        FirebaseAnalytics mFirebaseAnalytics;
        // Logs a level-start event naming this screen each time the activity is created, including
        // recreation after a configuration change.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Assessment Player Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);

    }

    /**
     * Shows submit when the last page is reached and never hides it again in test mode, so it
     * stays visible after moving back.
     */
    public void updateSubmitButtonVisibility(int position) {
        if (mSolutionMode) {
            mSubmitButton.setVisibility(View.INVISIBLE);
        } else {
            if (position == mTotalQuestions - 1) {
                mSubmitButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Button layout for the paging modes: first page hides Previous, last page hides Next, and a
     * one-question set hides the whole bottom bar. Check-answer is hidden whenever per-question
     * solutions are not in use.
     */
    public void updateNextPrevButtons2(int position) {
        if (mSolutionMode || !instantSolution) {
            mCheckAnswerButton.setVisibility(View.GONE);
        }

        boolean isFirstQuestion = position == 0;
        boolean isLastQuestion = position == mTotalQuestions - 1;

        if (isFirstQuestion && isLastQuestion) {
            mBottomContainer.setVisibility(View.GONE);
        } else if (isFirstQuestion) {
            mPrevButton.setVisibility(View.INVISIBLE);
            mNextButton.setVisibility(View.VISIBLE);
        } else if (isLastQuestion) {
            mPrevButton.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.INVISIBLE);
        } else {
            mPrevButton.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Button layout for instant-solution tests: until the current question's solution has been
     * shown, Next is hidden and check-answer shows, so every question must be checked before
     * moving on. On the last question the check button's text becomes Submit once its solution is
     * shown, and the main submit button follows.
     */
    public void updateNextPrevButtons(int position) {

        QuestionEntity question = mDataManager.getQuestionByIndex(position);
        boolean isShowInstantSolution = question.isShowInstantSolution();
        boolean isFirstQuestion = position == 0;
        boolean isLastQuestion = position == mTotalQuestions - 1;

        if (isFirstQuestion && isLastQuestion) {
            mPrevButton.setVisibility(View.INVISIBLE);
            mNextButton.setVisibility(View.GONE);
            mCheckAnswerButton.setVisibility(View.VISIBLE);
            if (isShowInstantSolution) {
                mCheckAnswerButton.setText(mApp.getSpString(R.string.submit, "submit"));
            } else {
                mCheckAnswerButton.setText(mApp.getSpString(R.string.check_answer, "check_answer"));
            }
        } else if (isFirstQuestion) {
            mPrevButton.setVisibility(View.INVISIBLE);
            if (isShowInstantSolution) {
                mNextButton.setVisibility(View.VISIBLE);
                mCheckAnswerButton.setVisibility(View.GONE);
            } else {
                mNextButton.setVisibility(View.GONE);
                mCheckAnswerButton.setVisibility(View.VISIBLE);
            }
        } else if (isLastQuestion) {
            mPrevButton.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.GONE);
            mCheckAnswerButton.setVisibility(View.VISIBLE);
            if (isShowInstantSolution) {
                mCheckAnswerButton.setText(mApp.getSpString(R.string.submit, "submit"));
                mSubmitButton.setVisibility(View.VISIBLE);
            } else {
                mCheckAnswerButton.setText(mApp.getSpString(R.string.check_answer, "check_answer"));
                mSubmitButton.setVisibility(View.INVISIBLE);
            }
        } else {
            mPrevButton.setVisibility(View.VISIBLE);
            if (isShowInstantSolution) {
                mNextButton.setVisibility(View.VISIBLE);
                mCheckAnswerButton.setVisibility(View.GONE);
            } else {
                mNextButton.setVisibility(View.GONE);
                mCheckAnswerButton.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Moves the spinner to the given objective if it is in the list; mCurrentObjective is set
     * before setSelection so the spinner's listener sees no change and does not jump back.
     */
    public void updateObjective(String objective) {

        if (objective.equalsIgnoreCase(mCurrentObjective))
            return;
        int pos = -1;

        for (byte b = 0; b < mObjectivesList.size(); b++) {
            if (mObjectivesList.get(b).equalsIgnoreCase(objective)) {
                pos = b;
                break;
            }
        }
        if (pos >= 0) {
            mCurrentObjective = objective;
            mObjectiveSpinner.setSelection(pos);
        }

    }

    /**
     * Sets the position pair before changing the page so that onPageSelected finds currentPosition
     * equal to the new page and takes its jump branch.
     */
    public void jumpToQuestion(int pos) {
        previousPosition = currentPosition;
        currentPosition = pos + 1;
        mViewPager.setCurrentItem(pos);
    }

    public void showResultDialog() {

        // The timer icon switches to play while the dialog is open and back to pause when it is
        // dismissed.
        mTimerTextview.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_play), null, null, null);
        final Dialog resultDialog = new Dialog(this);
        resultDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        resultDialog.setContentView(R.layout.assessment_result_dialog);
        resultDialog.setCanceledOnTouchOutside(false);
        resultDialog.setCancelable(false);
        TextView answeredTextCount = resultDialog.findViewById(R.id.answered_text_count);
        TextView skippedTextCount = resultDialog.findViewById(R.id.skipped_text_count);
        TextView unattemptedTextCount = resultDialog.findViewById(R.id.unattempted_text_count);
        TextView notVisitedLabel = resultDialog.findViewById(R.id.not_visited_label);
        TextView answeredLabel = resultDialog.findViewById(R.id.answered_label);
        TextView timeLeftTextview = resultDialog.findViewById(R.id.time_left_textview);
        TextView skippedLabel = resultDialog.findViewById(R.id.skipped_label);
        Button continueTest = resultDialog.findViewById(R.id.continue_test);
        Button submit = resultDialog.findViewById(R.id.submit_test);
        TextView alertMsg = resultDialog.findViewById(R.id.submit_msg);
        alertMsg.setText(mApp.getSpString(R.string.assessment_result_alert, "assessment_result_alert"));
        submit.setText(mApp.getSpString(R.string.submit, "submit"));
        notVisitedLabel.setText(mApp.getSpString(R.string.notvisited, "notvisited"));
        answeredLabel.setText(mApp.getSpString(R.string.answered, "answered"));
        skippedLabel.setText(mApp.getSpString(R.string.skipped, "skipped"));

        // Instant-solution tests hide the not-visited row of the summary.
        if (instantSolution) {
            resultDialog.findViewById(R.id.not_visited_container).setVisibility(View.GONE);
        }
        // Course quizzes show the time left for a visible timed countdown and enforce a minimum
        // time before submitting: a 10-minute minimum needs timeTaken of 600 seconds, so at 420
        // seconds the submit button is hidden and the message is replaced with the minimum-time
        // alert.
        if (isCourse) {

            if (totalTimeInMillis > 0 && mTimerTextview.getVisibility() == View.VISIBLE) {
                timeLeftTextview.setVisibility(View.VISIBLE);
                timeLeftTextview.setText(mApp.getSpString(R.string.test_time_left_label, "test_time_left_label", mTimerTextview.getText().toString()));
            } else {
                timeLeftTextview.setVisibility(View.GONE);
            }
            int mTestMinimumSubmitTime = mDataManager.getMinimumSubmitTime();
            if (mTestMinimumSubmitTime > 0 && (mTestMinimumSubmitTime * 60) > timeTaken) {
                submit.setVisibility(View.GONE);
                alertMsg.setText(mApp.getSpString(R.string.test_min_time_alert, "test_min_time_alert", mTestMinimumSubmitTime));
                alertMsg.setTextColor(getResources().getColor(R.color.galridex_red_light));
            }
        }


        // Continue closes the dialog unless a timed test's clock reads zero, which leaves submit
        // as the only way out of a dialog that cannot be cancelled.
        continueTest.setOnClickListener(view -> {
            // a timed test whose time has run out cannot be continued
            if (!mTimerTextview.getText().toString().equals("00:00:00") || totalTimeInMillis <= 0) {
                resultDialog.dismiss();
            }
        });

        // SD-card-based courses are scored locally with no network; every other test posts answers
        // and submits in one SyncAnswers run.
        submit.setOnClickListener(view -> {
            resultDialog.dismiss();
            if (isCourse && Utility.isSdCardBasedCourse(mCourseType)) {
                generateAndShowOfflineTestResult();
            } else {
                new SyncAnswers(true).execute();
            }
        });
        timeLeftTextview.setText(mApp.getSpString(R.string.test_time_left_label, "test_time_left_label", mTimerTextview.getText().toString()));
        answeredTextCount.setText(String.valueOf(answeredQuestionsCount));
        skippedTextCount.setText(String.valueOf(skippedQuestionsCount));
        unattemptedTextCount.setText(String.valueOf(unattemptedQuestionsCount));
        resultDialog.setOnDismissListener(dialogInterface -> {
            mTimerTextview.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_pause), null, null, null);
        });
        resultDialog.show();

    }

    /**
     * Posts an error report; params[0] is the description and params[1] the question id. The
     * course platform identifies the question by id, others by the 1-based currentPosition. The
     * result is the string "true", "false" or "no_internet", and any exception gives "false".
     */
    public class ReportErrorTask extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {
            try {
                if (Utility.isInternetConnected(AssessmentPlayerActivity2.this)) {
                    Map<String, String> inputMap = new HashMap<>();
                    inputMap.put("title", assessmentTitle);

                    if (mPrefs.isCoursePlatform()) {
                        inputMap.put("qid", params[1]);
                    } else {
                        inputMap.put("qno", String.valueOf(currentPosition));
                    }
                    inputMap.put("description", params[0]);
                    ServiceResponse response = ApiClient.doPostRequest("/assessments/" + assessmentId + "/errorReport", inputMap);
                    if (response.getStatusCode() == 200) {
                        return "true";
                    } else {
                        return "false";
                    }
                } else {
                    return "no_internet";
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String mResult) {
            super.onPostExecute(mResult);
            // The sheet's button is re-enabled in every case; the sheet closes on success or when
            // offline but stays open on failure so the user can send again.
            if (mReportAbuseBottomSheet != null) {
                mReportAbuseBottomSheet.enableButton();
            }
            switch (mResult) {
                case "true":
                    if (mReportAbuseBottomSheet != null) {
                        mReportAbuseBottomSheet.dismiss();
                    }
                    Toast.makeText(AssessmentPlayerActivity2.this, mApp.getSpString(R.string.error_reported_msg, "error_reported_msg"), Toast.LENGTH_SHORT).show();
                    break;
                case "false":
                    Toast.makeText(AssessmentPlayerActivity2.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
                case "no_internet":
                    if (mReportAbuseBottomSheet != null) {
                        mReportAbuseBottomSheet.dismiss();
                    }
                    Toast.makeText(AssessmentPlayerActivity2.this, mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void reportError(String description) {
        // A new report replaces any running one; a cancelled AsyncTask does not run onPostExecute,
        // so only the newest report changes the sheet.
        if (mReportErrorTask != null) {
            mReportErrorTask.cancel(true);
        }
        String qId = mAssessmentQuestionsViewPagerAdapter.getQusetionId(mViewPager.getCurrentItem());
        mReportErrorTask = new ReportErrorTask();
        mReportErrorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, description, qId);
    }

    private void showReportAbuseBottomSheet() {
        mReportAbuseBottomSheet = new ReportAbuseBottomSheet();
        mReportAbuseBottomSheet.setListener(this);
        mReportAbuseBottomSheet.show(getSupportFragmentManager(), mReportAbuseBottomSheet.getTag());
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    /**
     * Opens the analytics screen for non-course assessments and finishes so Back does not return
     * to the finished test.
     */
    private void startAssessmentAnalyticsActivity() {
        Intent startAssessmentAnalytics = new Intent(this, CourseAssessmentAnalyticsActivity.class);
        startAssessmentAnalytics.putExtra("ASSESSMENT_id", assessmentId);
        startAssessmentAnalytics.putExtra("ASSESSMENT_TITLE", assessmentTitle);
        startAssessmentAnalytics.putExtra("ASSESSMENT_TYPE", assessmentType);
        startAssessmentAnalytics.putExtra("INSTANT_REPORT", redirectToReport);
        startAssessmentAnalytics.putExtra("POST_SUBMIT_MESSAGE", mDataManager.getPostSubmitMessage());
        startActivity(startAssessmentAnalytics);
        finish();
    }


    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then leaves directly in solution or bookmark mode, and
        // otherwise asks for confirmation.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            toggleLeftPanel();
        } else {
            if (mSolutionMode || mConfirmDialogFlag || bookMarkMode) {
                super.onBackPressed();
            } else {
                // The flag is reset by either dialog button; while it is set, a further Back press
                // goes straight to the default back handling.
                mConfirmDialogFlag = true;
                String alertMsg = null;
                if (isCourse) {
                    alertMsg = mApp.getSpString(R.string.cancel_test_alert_course, "cancel_test_alert_course");
                } else {
                    alertMsg = mApp.getSpString(R.string.cancel_test_alert, "cancel_test_alert");
                }
                AlertDialog mBuilder = new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                        .setTitle(mApp.getSpString(R.string.cancel_test_label, "cancel_test_label"))
                        .setMessage(alertMsg)
                        .setCancelable(false)
                        .setNegativeButton(mApp.getSpString(R.string.cancel_test_label, "cancel_test_label"), (dialog, id) -> {
                            // Cancelling a test first posts the answers given so far, except for
                            // SD-card-based courses which have no server copy. Non-live tests then
                            // drop the saved answers and close; live tests stay on this screen.
                            if (!isCourse || !Utility.isSdCardBasedCourse(mCourseType)) {
                                new SyncAnswers(false).execute();
                            }
                            dialog.dismiss();
                            mConfirmDialogFlag = false;
                            if (!assessmentType.equalsIgnoreCase("live")) {
                                mDataManager.clearUserAnswers();
                                finish();
                            }
                        })
                        .setPositiveButton(mApp.getSpString(R.string.continue_label, "continue_label"), (dialog, id) -> {
                            dialog.dismiss();
                            mConfirmDialogFlag = false;
                        })
                        .create();
                mBuilder.show();
                // The buttons exist only after show(), so their all-caps styling must be changed
                // after that call.
                Button alertPositiveButton = mBuilder.getButton(DialogInterface.BUTTON_POSITIVE);
                alertPositiveButton.setAllCaps(false);
                Button alertNegativeButton = mBuilder.getButton(DialogInterface.BUTTON_NEGATIVE);
                alertNegativeButton.setAllCaps(false);
            }
        }
    }

    /**
     * Opening the drawer refreshes the left pane's question list, which page changes update; in
     * solution mode that only happens after a language change.
     */
    public void toggleLeftPanel() {
        if (!isDrawerOpened) {
            isDrawerOpened = true;
            mDrawerLayout.openDrawer(GravityCompat.START);

            if (!mSolutionMode || mRefereshLeftPaneFlag) {
                mRefereshLeftPaneFlag = false;
                AssessmentLeftFragment2.udateReviseQuestionAdapter();
            }

        } else {
            isDrawerOpened = false;
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * The drawer listener keeps isDrawerOpened in step when the drawer is swiped open or closed,
     * so the icon toggle does not get out of phase.
     */
    private void setUpDrawer() {


        mDrawerIcon.setOnClickListener(view -> {
            toggleLeftPanel();
        });

        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                isDrawerOpened = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                isDrawerOpened = false;
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }


    /**
     * One-second countdown that writes the remaining time to the timer label and opens the submit
     * dialog when it reaches zero.
     */
    private class AssessmentTimer extends CountDownTimer {

        public AssessmentTimer(long time, long interval) {
            super(time, interval);
        }

        @Override
        public void onTick(long time) {
            // Formats as hours, minutes and seconds: 3725000 ms gives 5 seconds, 2 minutes and 1
            // hour, shown as "01:02:05". Hours always get a leading "0" and wrap at 24, so ten
            // hours shows as "010".
            mRemainingTimeInMillis = time;
            long second = (time / 1000) % 60;
            String sec = "" + second;
            long minutes = (time / (60 * 1000) % 60);
            String mins = "" + minutes;
            long hours = (time / (60 * 60 * 1000) % 24);
            if (second < 10) {
                sec = "0" + second;
            }
            if (minutes < 10) {
                mins = "0" + minutes;
            }

            mTimerTextview.setText("0" + hours + ":" + mins + ":" + sec);
        }

        @Override
        public void onFinish() {
            // Zero remaining time stops a failed submit from rebuilding the countdown, and the
            // course time timer is stopped before the result dialog opens.
            mTimerTextview.setText(getString(R.string._00_00_00));
            mRemainingTimeInMillis = 0;
            stopTimerTask();
            showResultDialog();
        }
    }


    /**
     * Posts the current answers and, when syncAndSubmit is true, then submits the assessment. The
     * result string "true", "false", "no_internet" or the server's auth-mismatch message chooses
     * the action in onPostExecute.
     */
    private class SyncAnswers extends AsyncTask<Void, Void, String> {

        long totalTimeTakenInMiliSeconds;
        boolean syncAndSubmit;
        String courseResponse;
        /**
         * The default response carries NULL_STATUS_CODE, so a post that throws leaves a non-200
         * status and is handled as a failure.
         */
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        SyncAnswers(boolean syncAndSubmit) {
            this.syncAndSubmit = syncAndSubmit;
            // Total time is fixed when the task is built, as elapsed time since the start date
            // plus the previous attempt's time.
            totalTimeTakenInMiliSeconds = new Date().getTime() - startDateTimeInMillis + prevAttemptTimeInMillis;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Before a submit the periodic sync and the countdown are stopped so neither fires
            // during the request; the progress dialog is created once and reused across submit
            // attempts.
            if (syncAndSubmit) {
                stopSyncAnswerTimer();
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(AssessmentPlayerActivity2.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(mApp.getSpString(R.string.saving, "saving"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }

            }
        }

        @Override
        protected String doInBackground(Void... params) {
            Map<String, String> inputMap = new HashMap<String, String>();
            inputMap.put("totalTime", "" + totalTimeTakenInMiliSeconds);

            if (isCourse) {
                inputMap.put("courseId", mCourseId);
            }

            // No answer object means nothing to send: a submit reports failure and a background
            // sync reports success.
            if (mDataManager.getUserAnswers() != null) {
                inputMap.put("answers", mDataManager.getUserAnswers().toString());//add all the questions attempted by user till now
                try {
                    if (isCourse && mDataManager.isHasSubjectiveQuestion()) {
                        inputMap.put("hasSubjectiveQuestions", "true");
                    }
                    response = ApiClient.doPostRequest("assessments/" + assessmentId + "/questions/attempted/update", inputMap);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                // The submit call runs only after the answers were saved, with a fresh map holding
                // only the course id and API version for course quizzes; the submit response text
                // is kept for course quizzes.
                if (response.getStatusCode() == 200) {

                    if (syncAndSubmit) {
                        inputMap.clear();
                        if (isCourse) {
                            inputMap.put("courseId", mCourseId);
                            inputMap.put("apiVersion", "2");
                        }
                        try {
                            response = ApiClient.doPostRequest("v1/assessments/" + assessmentId.trim() + "/" + "submit", inputMap);
                        } catch (IllegalStateException | IOException e) {
                            e.printStackTrace();
                        }
                        if (response.getStatusCode() == 200) {
                            if (isCourse) {
                                courseResponse = response.getResponse();
                            }
                            return "true";
                        } else {
                            return "false";
                        }

                    } else {
                        return "true";
                    }

                } else {
                    // return auth error message
                    if (response.getResponse().trim().equals("Auth token do not match")) {
                        return response.getResponse();
                    } else if (response.getStatusCode() != 200 && !Utility.isInternetConnected(AssessmentPlayerActivity2.this)) {

                        mErrorCounter++;
                        return "no_internet";
                    } else {
                        if (response.getStatusCode() != 200) {
                            mErrorCounter++;
                        }
                        return "false";
                    }
                }
            } else {
                if (syncAndSubmit) {
                    return "false";
                }
                return "true";
            }
        }


        @Override
        protected void onPostExecute(String mResult) {
            super.onPostExecute(mResult);

            // Nothing is shown once the activity is finishing, such as when a background sync
            // completes after the user left.
            if (AssessmentPlayerActivity2.this.isFinishing()) {
                return;
            }
            if (syncAndSubmit) {
                dismissProgressDialog();
                if (mResult.equals("true")) {
                    // Successful course submit: live tests and tests with subjective questions end
                    // on a confirmation dialog that destroys the data manager; others open the
                    // course analytics screen with the course, index and bookmark settings,
                    // clearing answers first.
                    if (isCourse) {
                        stopTimerTask();
                        if (assessmentType.equalsIgnoreCase("live")) {
                            String msg = (mDataManager.getPostSubmitMessage() != null) && !mDataManager.getPostSubmitMessage().isEmpty() ? mDataManager.getPostSubmitMessage() : mApp.getSpString(R.string.answerssubmitted, "answerssubmitted");
                            new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                                    .setTitle(mApp.getSpString(R.string.successfully_submitted, "successfully_submitted"))
                                    .setMessage(msg)
                                    .setCancelable(false)
                                    .setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (dialog, id) -> {
                                        mDataManager.destroyInstance();
                                        dialog.dismiss();
                                        finish();
                                    }).show();

                        } else {
                            if (mDataManager.isHasSubjectiveQuestion()) {
                                new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                                        .setTitle(mApp.getSpString(R.string.successfully_submitted, "successfully_submitted"))
                                        .setMessage(mApp.getSpString(R.string.subjective_question_on_submit_msg, "subjective_question_on_submit_msg"))
                                        .setCancelable(false)
                                        .setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (dialog, id) -> {
                                            mDataManager.destroyInstance();
                                            dialog.dismiss();
                                            finish();
                                        }).show();

                            } else {
                                Intent startCourseAssessmentAnalytics = new Intent(AssessmentPlayerActivity2.this, CourseAssessmentAnalyticsActivity.class);
                                startCourseAssessmentAnalytics.putExtra("ASSESSMENT_id", assessmentId);
                                startCourseAssessmentAnalytics.putExtra("ASSESSMENT_TITLE", assessmentTitle);
                                startCourseAssessmentAnalytics.putExtra("ASSESSMENT_TYPE", assessmentType);
                                startCourseAssessmentAnalytics.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                                startCourseAssessmentAnalytics.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
                                startCourseAssessmentAnalytics.putExtra("COURSE_ID", mCourseId);
                                startCourseAssessmentAnalytics.putExtra("COURSE_TYPE", mCourseType);
                                startCourseAssessmentAnalytics.putExtra("INDEX", mCourseTocItemIndex);
                                startCourseAssessmentAnalytics.putExtra("BOOKMARK_SUPPORT", mDataManager.isBookmarkSupport());
                                startCourseAssessmentAnalytics.putExtra("IS_LIVE_TEST", assessmentType.equals("livetest"));
                                mDataManager.clearUserAnswers();
                                startActivity(startCourseAssessmentAnalytics);
                                finish();
                            }
                        }
                    } else {
                        // remember the recently taken assessment
                        AssessmentDetailActivity.mRecentlyTakenAssessmentId = assessmentId;
                        if (assessmentType.equalsIgnoreCase("live")) {
                            String msg = (mDataManager.getPostSubmitMessage() != null) && !mDataManager.getPostSubmitMessage().isEmpty() ? mDataManager.getPostSubmitMessage() : mApp.getSpString(R.string.answerssubmitted, "answerssubmitted");
                            if (redirectToReport) {
                                startAssessmentAnalyticsActivity();
                            } else {
                                new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                                        .setTitle(mApp.getSpString(R.string.successfully_submitted, "successfully_submitted"))
                                        .setMessage(msg)
                                        .setCancelable(true)
                                        .setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (dialog, id) -> {
                                            mDataManager.destroyInstance();
                                            dialog.dismiss();
                                            finish();
                                        }).show();
                            }
                        } else {
                            startAssessmentAnalyticsActivity();
                        }
                    }
                } else {
                    // After a failed submit the periodic sync resumes if the screen is active, and
                    // the countdown is rebuilt from the remaining time, since start() on a
                    // CountDownTimer begins again from its full length.
                    Toast.makeText(AssessmentPlayerActivity2.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                    if (mIsRunning) {
                        stopSyncAnswerTimer();
                        startSyncAnswerTimer();
                    }
                    if (countDownTimer != null && mRemainingTimeInMillis > 0) {
                        countDownTimer = new AssessmentTimer(mRemainingTimeInMillis, 1000);
                        countDownTimer.start();
                    }
                }
            } else {
                // Background sync: success is silent, an auth mismatch clears answers and opens
                // login, and other failures toast only on the first error.
                if (mResult.equals("true")) {
                    return;
                } else if (mResult.equals("Auth token do not match")) {
                    cancel(true);
                    mDataManager.clearUserAnswers();
                    Utility.startLoginActivity(AssessmentPlayerActivity2.this);
                    finish();
                } else {
                    if (mErrorCounter == 1) {
                        if (mResult.equals("false")) {
                            Toast.makeText(AssessmentPlayerActivity2.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                        } else if (mResult.equals("no_internet")) {
                            Toast.makeText(AssessmentPlayerActivity2.this, mApp.getSpString(R.string.no_internet_message_while_submitting_test, "no_internet_message_while_submitting_test"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }

    }

    /**
     * Serves an image requested by a question page: the decoded path gives the file name after its
     * last slash, and the shared CourseDecryptManager returns the response if one exists.
     * Otherwise a manager is made for the course folder, found under a content tree URI by exact
     * course id or by the first child whose name contains it, or as a plain file path. Any I/O or
     * cipher exception is logged and null is returned.
     */
    @Override
    public WebResourceResponse loadResourceByUrl(String path) {
        String mImageName = URLDecoder.decode(path);
        String mImageFileName = mImageName.substring(mImageName.lastIndexOf('/') + 1);
        WebResourceResponse response = null;
        try {

            if (CourseDecryptManager.sInstance != null) {
                response = CourseDecryptManager.sInstance.getImageResponseByImageName(mImageName, assessmentId, mImageFileName);
            } else {
                String mBasePathCourse = getOfflineCoursePath();
                CourseDecryptManager mCourseDecryptManager;

                if (mBasePathCourse.startsWith("content")) {
                    DocumentFile documentFile = DocumentFile.fromTreeUri(this, Uri.parse(mBasePathCourse));
                    DocumentFile mCourseFile = documentFile.findFile(mCourseId);
                    if (mCourseFile == null) {
                        DocumentFile[] files = documentFile.listFiles();
                        if (files != null) {
                            for (DocumentFile file : files) {
                                String fileName = file.getName();
                                if (fileName.contains(mCourseId)) {
                                    mCourseFile = documentFile.findFile(fileName);
                                    break;
                                }
                            }
                        }
                    }

                    mCourseDecryptManager = CourseDecryptManager.getInstance(this, mCourseId, mCourseFile);
                } else {
                    mCourseDecryptManager = CourseDecryptManager.getInstance(mCourseId, mBasePathCourse);
                }
                response = mCourseDecryptManager.getImageResponseByImageName(mImageName, assessmentId, mImageFileName);
            }

        } catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    public boolean isOfflineCourse() {
        // Offline only when this is a course quiz and the course has been downloaded.
        return isCourse && isCourseDownloaded;
    }

    @Override
    public boolean isSolutionMode() {
        return mSolutionMode;
    }

    @Override
    public boolean isInstantSolution() {
        // Bookmark review also counts as instant solution, so the adapter shows a solution for
        // each question on request.
        return instantSolution || bookMarkMode;
    }

    @Override
    public String getAssessmentId() {
        return assessmentId;
    }

    @Override
    public String getCourseId() {
        return mCourseId;
    }

    @Override
    public String getLanguageKey() {
        return mLanguageKey;
    }

    /**
     * SD-card courses live under the SD-card base path plus course id; other downloaded courses
     * are further grouped by user id.
     */
    @Override
    public String getOfflineCoursePath() {
        String mBasePath;
        if (mCourseType.equalsIgnoreCase("sdcard")) {
            mBasePath = mPrefs.getDownloadedBooksBasePath("sdcard") + File.separator + mCourseId;
        } else {
            mBasePath = mPrefs.getDownloadedBooksBasePath("") + File.separator + mApp.getUserId_2() + File.separator + mCourseId;
        }
        return mBasePath;
    }

    @Override
    public void uploadSubjectiveQuestionFile(String questionId) {
        // The question id is stored in a field because the chosen file comes back later through
        // onActivityResult with the REQUEST_CHOOSER code.
        subjectiveQuestionId = questionId;
        Intent intent = Intent.createChooser(Utility.createGetContentIntent(), mApp.getSpString(R.string.select_file, "select_file"));
        startActivityForResult(intent, REQUEST_CHOOSER);
    }

    @Override
    public void removeSubjectiveQuestionFile(String questionId) {
        // The remove task reads the id from the same field as uploads, so a later upload or remove
        // call overwrites it.
        subjectiveQuestionId = questionId;
        new RemoveFileFromServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void saveBookMark(String position) {
        // The position is a string index into the data manager's question list, parsed inside the
        // task.
        new SaveBookMark().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
    }

    @Override
    public void deleteBookMark(String position) {
        new DeleteBookMark().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Reads the chosen file's display name and size from the content resolver; any failure,
        // including a missing result intent, shows the open-file error toast.
        if (requestCode == REQUEST_CHOOSER) {
            if (resultCode == RESULT_OK) {

                try {
                    Uri uri = data.getData();
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

                    cursor.moveToFirst();
                    long size = cursor.getLong(sizeIndex);
                    String fileName = cursor.getString(nameIndex);
                    uploadFileTask(uri, size, fileName);


                } catch (Exception e) {
                    Toast.makeText(this, mApp.getSpString(R.string.open_file_error, "open_file_error"), Toast.LENGTH_SHORT).show();
                }

            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }


    private void uploadFileTask(Uri uri, long size, String fileName) {
        // Starting an upload cancels the previous one, so only the latest chosen file is attached.
        if (mUploadFileToServer != null) {
            mUploadFileToServer.cancel(true);
        }
        mUploadFileToServer = new UploadFileToServer(uri, size, fileName);
        mUploadFileToServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }


    private static final int REQUEST_CHOOSER = 1234;
    private String subjectiveQuestionId;

    /**
     * Uploads a chosen file for a subjective question as a hand-built multipart POST. On success
     * the server's file object is stored in the data manager and the question is redrawn;
     * otherwise an error toast appears.
     */
    private class UploadFileToServer extends AsyncTask<Void, Integer, String> {

        private Uri uri;
        private long size;
        private String fileName;
        private Dialog dialog;
        private JSONObject responseObj;

        private UploadFileToServer(Uri uri, long size, String fileName) {
            this.uri = uri;
            this.size = size;
            this.fileName = fileName;
            dialog = new Dialog(AssessmentPlayerActivity2.this);
            dialog.setContentView(R.layout.upload_file_progress);
            ((TextView) dialog.findViewById(R.id.label)).setText(mApp.getSpString(R.string.uploading_file, "uploading_file"));
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(Void... params) {

            String urlString = "courses/" + mCourseId + "/assessments/" + assessmentId + "/questions/" + subjectiveQuestionId + "/mobile/upload" + "";
            // The query string carries the organisation, user, session token, the mobile flag and
            // the app version for the upload endpoint.
            String url = ApiClient.BASE_URL + urlString + "?orgId=" + mApp.getOrgId() + "&userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId() + "&mobile=mobile&version=" + mApp.getAppVersion();

            HttpsURLConnection.setFollowRedirects(false);
            HttpsURLConnection con = null;
            try {

                con = (HttpsURLConnection) new URL(url).openConnection();
                con.setRequestMethod("POST");

                String attachmentName = "fileToUpload";
                String attachmentFileName = fileName;
                String crlf = "\r\n";
                String twoHyphens = "--";
                String boundary = "---------------------------boundary";
                String endBoundary = crlf + twoHyphens + boundary + twoHyphens + crlf;

                con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                con.setDoOutput(true);

                String metaName = "metadata";
                String metaFileName = "";

                String metaData = twoHyphens + boundary + crlf + "Content-Disposition: form-data; name=\"" + metaName + "\"" + crlf + crlf + metaFileName + crlf;

                // The file part declares binary content and its own length line, the file size
                // plus the closing boundary length.
                String sHeader = twoHyphens + boundary + crlf + "Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" + attachmentFileName + "\"" + crlf + "Content-Type: application/octet-stream" + crlf + "Content-Transfer-Encoding: binary" + crlf;

                sHeader = sHeader + ("Content-length: " + (size + endBoundary.length()) + crlf);
                sHeader = sHeader + crlf;

                String postData = metaData + sHeader;

                // Fixed-length streaming needs the exact body size: the ASCII header text, the
                // file bytes and the closing boundary. writeBytes sends one byte per character, so
                // character counts equal byte counts; the int cast limits the body to the int
                // range.
                long lngRequestLength = postData.length() + size + endBoundary.length();

                con.setRequestProperty("Content-length", "" + lngRequestLength);
                con.setFixedLengthStreamingMode((int) lngRequestLength);

                con.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                con.connect();


                DataOutputStream request = new DataOutputStream(con.getOutputStream());
                request.writeBytes(postData);
                request.flush();


                // Copies the file in chunks of up to 1024 bytes, writing only the count each read
                // returned.
                byte[] data = new byte[1024];

                InputStream fileData = new BufferedInputStream(getContentResolver().openInputStream(uri));
                int health = 0;
                while ((health = fileData.read(data)) != -1) {
                    request.write(data, 0, health);
                    request.flush();
                }
                request.writeBytes(endBoundary);
                request.flush();
                request.close();
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                // The upload counts as done only when the JSON reply has response true; then the
                // "file" object is kept for onPostExecute.
                JSONObject respJson = new JSONObject(sb.toString());
                if (respJson.optBoolean("response", false)) {
                    responseObj = respJson.getJSONObject("file");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return "false";
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            return "true";

        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // A "true" result without a stored file object, meaning the server said no, still ends
            // with the error toast.
            if (s.equals("true") && responseObj != null) {
                try {
                    mDataManager.updateSubjectiveFileUploads(subjectiveQuestionId, responseObj);
                    mAssessmentQuestionsViewPagerAdapter.refreshQuestion();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(AssessmentPlayerActivity2.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }


    }


    /**
     * Deletes the uploaded file of the stored subjective question through the file delete
     * endpoint, then removes it from the data manager and redraws the question; offline and
     * failure each show their own toast.
     */
    private class RemoveFileFromServer extends AsyncTask<Void, Integer, String> {

        private Dialog dialog;

        @Override
        protected void onPreExecute() {

            dialog = new Dialog(AssessmentPlayerActivity2.this);
            dialog.setContentView(R.layout.upload_file_progress);
            ((TextView) dialog.findViewById(R.id.label)).setText(mApp.getSpString(R.string.removing_file, "removing_file"));
            dialog.show();
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(Void... params) {

            String result;
            ServiceResponse serviceResponse;
            if (Utility.isInternetConnected(AssessmentPlayerActivity2.this)) {
                String urlString = "courses/" + mCourseId + "/assessments/" + assessmentId + "/questions/" + subjectiveQuestionId + "/file/delete";
                HashMap<String, String> inputMap = new HashMap<>();
                try {
                    serviceResponse = ApiClient.doPostRequest(urlString, inputMap);
                    if (serviceResponse.getStatusCode() == 200) {
                        result = "true";
                    } else {
                        result = "false";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "false";
                }


            } else {
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (response.equals("true")) {
                mDataManager.removeSubjectiveFileUploads(subjectiveQuestionId);
                mAssessmentQuestionsViewPagerAdapter.refreshQuestion();

            } else if (response.equals("no_internet")) {
                Toast.makeText(AssessmentPlayerActivity2.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(AssessmentPlayerActivity2.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Adds a bookmark for the question at the given index; group questions send the group id as
     * questionId and their own id as subQuestionId. On success the server's bookmark id is kept on
     * the question for later deletion.
     */
    private class SaveBookMark extends AsyncTask<String, Integer, String> {

        String msg;

        @Override
        protected String doInBackground(String... params) {

            String result;
            ServiceResponse serviceResponse;
            if (Utility.isInternetConnected(AssessmentPlayerActivity2.this)) {

                QuestionEntity question = mDataManager.getQuestionByIndex(Integer.parseInt(params[0]));


                HashMap<String, String> inputMap = new HashMap<>();
                inputMap.put("courseId", mCourseId);
                inputMap.put("assessmentId", assessmentId);

                if (question.isGroupQuestion()) {
                    inputMap.put("questionId", question.getGroupId());
                    inputMap.put("subQuestionId", question.getQuestionId());
                } else {
                    inputMap.put("questionId", question.getQuestionId());
                }

                try {
                    serviceResponse = ApiClient.doPostRequest("bookmark/assessment/question/add", inputMap);

                    if (serviceResponse.getStatusCode() == 200) {
                        JSONObject respJson = new JSONObject(serviceResponse.getResponse());
                        msg = respJson.getString("message");
                        if (respJson.getBoolean("response")) {
                            question.setBookMarkId(respJson.getString("id"));
                            question.setBookmark(true);
                            result = "true";
                        } else {
                            result = "false";
                        }
                    } else {
                        result = "false";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "false";
                }

            } else {
                result = "no_internet";
            }
            return result;
        }


        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (response.equals("true")) {
                Toast.makeText(AssessmentPlayerActivity2.this, msg, Toast.LENGTH_SHORT).show();
            } else if (response.equals("no_internet")) {
                Toast.makeText(AssessmentPlayerActivity2.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            } else {
                // The server's message is shown whenever it was read, whether or not the bookmark
                // was added; the generic error only covers cases with no message.
                if (msg != null) {
                    Toast.makeText(AssessmentPlayerActivity2.this, msg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AssessmentPlayerActivity2.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * Deletes the bookmark by the id stored on the question when it was added, then marks the
     * question as not bookmarked.
     */
    private class DeleteBookMark extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {

            String result;
            ServiceResponse serviceResponse;
            if (Utility.isInternetConnected(AssessmentPlayerActivity2.this)) {

                QuestionEntity question = mDataManager.getQuestionByIndex(Integer.parseInt(params[0]));


                HashMap<String, String> inputMap = new HashMap<>();
                inputMap.put("id", question.getBookMarkId());


                try {
                    serviceResponse = ApiClient.doPostRequest("bookmark/delete", inputMap);

                    if (serviceResponse.getStatusCode() == 200) {
                        question.setBookmark(false);
                        result = "true";
                    } else {
                        result = "false";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "false";
                }

            } else {
                result = "no_internet";
            }
            return result;
        }


        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (response.equals("true")) {
                Toast.makeText(AssessmentPlayerActivity2.this, mApp.getSpString(R.string.bookmark_removed_msg, "bookmark_removed_msg"), Toast.LENGTH_SHORT).show();
            } else if (response.equals("no_internet")) {
                Toast.makeText(AssessmentPlayerActivity2.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(AssessmentPlayerActivity2.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Scores an SD-card-based course test on the device from the stored assessment JSON and the
     * user's answers, marks each question for review, and opens the analytics screen with the
     * totals. An already attempted assessment returns at once, and any JSON exception, such as a
     * question with no user answer entry, stops scoring and leaves the test open.
     */
    private void generateAndShowOfflineTestResult() {
        try {
            JSONObject assessmentJson = mDataManager.getAssessmentResource();

            if (assessmentJson.has("attempted") && assessmentJson.getBoolean("attempted")) {
                return;
            }
            JSONObject resourceJson = assessmentJson.getJSONObject("galridex:resource");
            int totalQuestions = resourceJson.getInt("galridex:totalQuestions");
            JSONObject chapterMap = new JSONObject();
            // Chapters and objectives may each be a single value or an array, so both shapes are
            // handled to build the map from trimmed objective name to chapter name.
            Object obj = resourceJson.getJSONObject("galridex:chapters").get("galridex:chapter");
            if (obj instanceof JSONArray) {
                JSONArray chaptersArray = (JSONArray) obj;
                for (int i = 0; i < chaptersArray.length(); i++) {
                    JSONObject chapterJson = chaptersArray.getJSONObject(i);
                    String chapterName = chapterJson.getString("galridex:chapter-name");
                    Object objectiveObj = chapterJson.getJSONObject("galridex:objectives").get("galridex:objective");
                    if (objectiveObj instanceof JSONArray) {
                        JSONArray objectiveArray = (JSONArray) objectiveObj;
                        for (int j = 0; j < objectiveArray.length(); j++) {
                            String objective = objectiveArray.getString(j);
                            chapterMap.put(objective.trim(), chapterName);
                        }
                    } else {
                        String objectiveName = (String) objectiveObj;
                        chapterMap.put(objectiveName.trim(), chapterName);
                    }

                }
            } else {

                JSONObject chapterJson = (JSONObject) obj;
                String chapterName = chapterJson.getString("galridex:chapter-name");
                Object objectiveObj = chapterJson.getJSONObject("galridex:objectives").get("galridex:objective");
                if (objectiveObj instanceof JSONArray) {
                    JSONArray objectiveArray = (JSONArray) objectiveObj;
                    for (int j = 0; j < objectiveArray.length(); j++) {
                        String objective = objectiveArray.getString(j);
                        chapterMap.put(objective.trim(), chapterName);
                    }
                } else {
                    String objectiveName = (String) objectiveObj;
                    chapterMap.put(objectiveName.trim(), chapterName);
                }


            }


            JSONObject answeredJson = new JSONObject();
            answeredJson.put("correct", new JSONArray());
            answeredJson.put("incorrect", new JSONArray());
            answeredJson.put("skipped", new JSONArray());
            answeredJson.put("userSelectedOptions", new JSONArray());

            JSONObject answeredMap = mDataManager.getUserAnswers();

            JSONArray answers = resourceJson.getJSONObject("galridex:answers").getJSONArray("answer");
            JSONArray freshQuestions = resourceJson.getJSONObject("galridex:questions").getJSONArray("question");

            // flatten question groups into a single list of questions
            JSONArray questions = new JSONArray();
            for (int i = 0; i < freshQuestions.length(); i++) {
                JSONObject freshQuestionObj = freshQuestions.getJSONObject(i);
                if (freshQuestionObj.has("questiongroup") && freshQuestionObj.getBoolean("questiongroup")) {
                    for (byte ia = 0; ia < freshQuestionObj.getJSONArray("question").length(); ia++) {
                        Object fobj = freshQuestionObj.getJSONArray("question").get(ia);
                        questions.put(fobj);
                    }
                } else {
                    questions.put(freshQuestionObj);
                }
            }
            int correctCount = 0;
            int skippedCount = 0;
            JSONObject counters = new JSONObject();
            JSONObject userSelectionMap = new JSONObject();
            double marksObtained = 0;
            double totalMarks = 0;
            for (int i = 0; i < answers.length(); i++) {

                // Marks default to 3 and penalties to 1 when a question gives none. Example with
                // defaults: one correct, one wrong and one skipped question give 3 - 1 = 2 marks
                // out of 9.
                double mark = questions.getJSONObject(i).optDouble("mark", 3);
                double penalty = questions.getJSONObject(i).optDouble("penalty", 1);
                JSONObject ansObj = answers.getJSONObject(i);
                String question_id = ansObj.getString("questionId");
                JSONArray res = answeredMap.getJSONArray(question_id);
                totalMarks += mark;
                JSONObject userSelected = new JSONObject();
                userSelected.put(question_id, res);
                answeredJson.getJSONArray("userSelectedOptions").put(userSelected);
                String objective = questions.getJSONObject(i).getString("galridex:objective");
                // Per-objective counters are created on the first question of an objective, with
                // its chapter looked up by trimmed name, and then grow with each further question.
                if (!counters.has(objective)) {
                    JSONObject o = new JSONObject();
                    o.put("totalQuestions", 1);
                    o.put("totalMarks", mark);
                    o.put("skipped", 0);
                    o.put("correctQuestions", 0);
                    o.put("incorrectQuestions", 0);
                    o.put("marksObtained", 0);
                    o.put("chapterName", chapterMap.getString(objective.trim()));
                    o.put("questions", new JSONArray());
                    counters.put(objective, o);
                } else {
                    counters.getJSONObject(objective).put("totalQuestions", (counters.getJSONObject(objective).getInt("totalQuestions") + 1));
                    counters.getJSONObject(objective).put("totalMarks", (counters.getJSONObject(objective).getDouble("totalMarks") + mark));
                }
                counters.getJSONObject(objective).getJSONArray("questions").put(question_id);

                JSONArray correct = new JSONArray();
                // The correct options may come as an array, an object holding an option field, or
                // a single string; all become a list of option ids.
                Object obj1 = ansObj.getJSONObject("correctOptions").get("option");
                if (obj1 instanceof JSONArray) {
                    JSONArray correctOptions = (JSONArray) obj1;

                    for (byte l = 0; l < correctOptions.length(); l++) {
                        String op = correctOptions.getString(l);
                        correct.put(op);
                    }
                } else if (obj1 instanceof JSONObject) {
                    String op = ((JSONObject) obj1).getString("option");
                    correct.put(op);
                } else {
                    String op = (String) obj1;
                    correct.put(op);
                }
                userSelectionMap.put(question_id, correct);
                // An answer is correct only when it has as many selections as the key and none of
                // them is outside the key: key ["a","c"] with answer ["c","a"] gains the mark,
                // ["a"] loses the penalty, and an empty answer is skipped with no change.
                if (res.length() > 0) {
                    if (res.length() != correct.length()) {
                        counters.getJSONObject(objective).put("incorrectQuestions", (counters.getJSONObject(objective).getInt("incorrectQuestions") + 1));
                        answeredJson.getJSONArray("incorrect").put(question_id);
                        counters.getJSONObject(objective).put("marksObtained", (counters.getJSONObject(objective).getDouble("marksObtained") - penalty));
                        marksObtained -= penalty;
                    } else {
                        // compare selection whether they match
                        // return values that are in a but not b
                        JSONArray inCloneButNotActual = removeAllFromJsonArray(res, correct);
                        if (inCloneButNotActual.length() == 0) {
                            // correct
                            counters.getJSONObject(objective).put("correctQuestions", (counters.getJSONObject(objective).getInt("correctQuestions") + 1));
                            answeredJson.getJSONArray("correct").put(question_id);
                            counters.getJSONObject(objective).put("marksObtained", (counters.getJSONObject(objective).getDouble("marksObtained") + mark));
                            correctCount = correctCount + 1;
                            marksObtained += mark;
                        } else {
                            // attempted but incorrect
                            counters.getJSONObject(objective).put("incorrectQuestions", (counters.getJSONObject(objective).getInt("incorrectQuestions") + 1));
                            counters.getJSONObject(objective).put("marksObtained", (counters.getJSONObject(objective).getDouble("marksObtained") - penalty));
                            answeredJson.getJSONArray("incorrect").put(question_id);
                            marksObtained -= penalty;
                        }
                    }

                } else {
                    counters.getJSONObject(objective).put("skipped", (counters.getJSONObject(objective).getInt("skipped") + 1));
                    answeredJson.getJSONArray("skipped").put(question_id);
                    skippedCount = skippedCount + 1;
                }
            }

            JSONArray correctQuestions = answeredJson.getJSONArray("correct");
            JSONArray incorrectQuestions = answeredJson.getJSONArray("incorrect");

            // Second pass over the data manager's questions: each gets a remark and revise colour,
            // and for objective or multichoice types the user's options are coloured green or red,
            // with the right options also shown green on wrong or skipped questions.
            for (int i = 0; i < mDataManager.getTotalQuestionCount(); i++) {
                QuestionEntity question = mDataManager.getQuestionByIndex(i);
                String questionId = question.getQuestionId();
                JSONArray userSelections = answeredMap.getJSONArray(questionId);
                JSONArray correctSelections = userSelectionMap.getJSONArray(questionId);

                String solutionRemark;
                if (checkJsonArrayContainsString(correctQuestions, questionId)) {
                    solutionRemark = mApp.getSpString(R.string.right_question_remark, "right_question_remark");
                    question.setReviseListColor(getResources().getColor(R.color.green_button));
                    if (question.getQuestionType().equals("objective") || question.getQuestionType().equals("multichoice")) {
                        try {
                            for (byte j = 0; j < userSelections.length(); j++) {
                                String userSelectedOption = userSelections.getString(j);
                                for (byte k = 0; k < question.getOptions().size(); k++) {
                                    OptionsEntity optionsEntity = question.getOptions().get(k);
                                    if (optionsEntity.getOptionId().equals(userSelectedOption)) {
                                        question.getOptions().get(k).setColor(getResources().getColor(R.color.green_button));

                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();

                        }
                    }
                } else if (checkJsonArrayContainsString(incorrectQuestions, questionId)) {
                    solutionRemark = mApp.getSpString(R.string.wrong_question_remark, "wrong_question_remark");
                    question.setReviseListColor(getResources().getColor(R.color.red));
                    if (question.getQuestionType().equals("objective") || question.getQuestionType().equals("multichoice")) {
                        try {
                            for (byte j = 0; j < userSelections.length(); j++) {
                                String userSelectedOption = userSelections.getString(j);
                                for (byte k = 0; k < question.getOptions().size(); k++) {
                                    OptionsEntity optionsEntity = question.getOptions().get(k);
                                    if (optionsEntity.getOptionId().equals(userSelectedOption)) {
                                        question.getOptions().get(k).setColor(getResources().getColor(R.color.red));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (question.getQuestionType().equals("objective") || question.getQuestionType().equals("multichoice")) {
                        for (byte j = 0; j < correctSelections.length(); j++) {
                            String userSelectedOption = correctSelections.getString(j);
                            for (byte k = 0; k < question.getOptions().size(); k++) {
                                OptionsEntity optionsEntity = question.getOptions().get(k);
                                if (optionsEntity.getOptionId().equals(userSelectedOption)) {
                                    question.getOptions().get(k).setColor(getResources().getColor(R.color.green_button));

                                }
                            }
                        }
                    }
                } else {
                    solutionRemark = mApp.getSpString(R.string.skipped_question_remark, "skipped_question_remark");
                    question.setReviseListColor(getResources().getColor(R.color.galridex_blue));
                    if (question.getQuestionType().equals("objective") || question.getQuestionType().equals("multichoice")) {
                        for (byte j = 0; j < correctSelections.length(); j++) {
                            String userSelectedOption = correctSelections.getString(j);
                            for (byte k = 0; k < question.getOptions().size(); k++) {
                                OptionsEntity optionsEntity = question.getOptions().get(k);
                                if (optionsEntity.getOptionId().equals(userSelectedOption)) {
                                    question.getOptions().get(k).setColor(getResources().getColor(R.color.green_button));

                                }
                            }
                        }
                    }
                }

                question.setSolutionRemark(solutionRemark);
            }

            // Incorrect is derived rather than counted: 10 questions with 6 correct and 1 skipped
            // give 3 incorrect.
            int incorrectCount = totalQuestions - (skippedCount + correctCount);
            // "#.00" always prints two decimals but no leading zero, so 2 becomes "2.00" and 0.5
            // becomes ".50".
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            Intent startCourseAssessmentAnalytics = new Intent(AssessmentPlayerActivity2.this, CourseAssessmentAnalyticsActivity.class);
            startCourseAssessmentAnalytics.putExtra("ASSESSMENT_id", assessmentId);
            startCourseAssessmentAnalytics.putExtra("ASSESSMENT_TITLE", assessmentTitle);
            startCourseAssessmentAnalytics.putExtra("ASSESSMENT_TYPE", assessmentType);
            startCourseAssessmentAnalytics.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
            startCourseAssessmentAnalytics.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
            startCourseAssessmentAnalytics.putExtra("COURSE_ID", mCourseId);
            startCourseAssessmentAnalytics.putExtra("COURSE_TYPE", mCourseType);
            startCourseAssessmentAnalytics.putExtra("INDEX", mCourseTocItemIndex);
            startCourseAssessmentAnalytics.putExtra("BOOKMARK_SUPPORT", mDataManager.isBookmarkSupport());
            startCourseAssessmentAnalytics.putExtra("TOTAL_QUESTION", totalQuestions);
            startCourseAssessmentAnalytics.putExtra("CORRECT_COUNT", correctCount);
            startCourseAssessmentAnalytics.putExtra("INCORRECT_COUNT", incorrectCount);
            startCourseAssessmentAnalytics.putExtra("SKIPPED_COUNT", skippedCount);
            startCourseAssessmentAnalytics.putExtra("TIME_TAKEN_IN_SECS", timeTaken);
            startCourseAssessmentAnalytics.putExtra("MARKS_OBTAINED", decimalFormat.format(marksObtained));
            startCourseAssessmentAnalytics.putExtra("TOTAL_MARKS", totalMarks);
            startActivity(startCourseAssessmentAnalytics);
            // Answers are cleared and the activity finished after the analytics screen starts, so
            // Back does not reopen the scored test.
            mDataManager.clearUserAnswers();
            finish();


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Linear scan without early exit; only String elements can match, since each element is
     * compared with equals against the string.
     */
    public boolean checkJsonArrayContainsString(JSONArray jsonArray, String str) {
        boolean found = false;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                if (jsonArray.get(i).equals(str)) {
                    found = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return found;
    }


    /**
     * Returns the elements of the first array that are absent from the second, comparing string
     * forms and removing every duplicate: ["a","b","b"] minus ["b"] gives ["a"]. A null second
     * array removes nothing, and on a JSON error the first array is returned unchanged.
     */
    public JSONArray removeAllFromJsonArray(JSONArray strFullArray, JSONArray strRemoveArray) {
        try {
            ArrayList<String> strFullLst = new ArrayList<>();
            for (int i = 0; i < strFullArray.length(); i++) {
                strFullLst.add(String.valueOf(strFullArray.get(i)));
            }

            ArrayList<String> strRemOnly = new ArrayList<>();

            if (strRemoveArray != null) {
                for (int j = 0; j < strRemoveArray.length(); j++) {
                    strRemOnly.add(String.valueOf(strRemoveArray.get(j)));
                }
            }
            strFullLst.removeAll(strRemOnly);
            strFullArray = new JSONArray(strFullLst);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strFullArray;
    }

}
