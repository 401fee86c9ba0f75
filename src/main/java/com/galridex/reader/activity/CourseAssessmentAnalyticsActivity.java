/*
 * Shows the result of one test attempt and opens its solutions or leaderboard. If the intent
 * carries MARKS_OBTAINED, the counts come straight from the extras, with no rank and no goals.
 * Otherwise LoadReportTask fetches the user's report, and onPostExecute turns it into counts and
 * goal rows for showReport, or a message via showMessage. showReport records marks and rank for
 * openLeaderBoard. The report key found by the task (mKeyType) is reused by openSolutions for a
 * test outside a course.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.CourseGoalwiseListAdapter;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.AssessmentDataManager;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Results of a test attempt: marks, rank, counts, time taken and the goal-wise report, with links
 * to the solutions and the leaderboard. A COURSE_ID extra makes it a course test's results; an
 * SD-card course test, graded on the device, arrives with its counts in the extras (MARKS_OBTAINED
 * and the others) and its graded questions still in AssessmentDataManager. Otherwise the report
 * is read from the server; a live test whose results are not declared shows a message instead.
 */
public class CourseAssessmentAnalyticsActivity extends AppCompatActivity {

    private ApplicationLevel mApp;
    private String mAssessmentId, mAssessmentTitle, mCourseId, mCourseType, mIndex;
    private boolean isCourseDownloaded, isControlledFlow, isBookmarkSupport;
    /**
     * Empty until LoadReportTask has read the report; openSolutions passes it along when there is
     * no course id.
     */
    private String mKeyType = "";
    /**
     * Set only by showReport; openLeaderBoard sends these values, so before a report is shown they
     * are "" and 0.
     */
    private String mMarks = "";
    private int mRank;
    private ProgressBar mProgressBar;
    private View mReportContainer;
    private TextView mMessageTextView;
    private LoadReportTask mLoadReportTask;
    private LoadAssessmentTask mLoadAssessmentTask;
    /**
     * Keeps up to two decimals and drops trailing zeros: 12.0 prints as "12", 12.5 as "12.5",
     * 3.456 as "3.46".
     */
    private final DecimalFormat mNumberFormat = new DecimalFormat("0.##");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_analytics);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mApp = ApplicationLevel.getInstance();

        Intent intent = getIntent();
        mAssessmentId = intent.getStringExtra("ASSESSMENT_id");
        mAssessmentTitle = intent.getStringExtra("ASSESSMENT_TITLE");
        mCourseId = intent.getStringExtra("COURSE_ID");
        mCourseType = intent.getStringExtra("COURSE_TYPE");
        mIndex = intent.getStringExtra("INDEX");
        isCourseDownloaded = intent.getBooleanExtra("IS_COURSE_DOWNLOADED", false);
        isControlledFlow = intent.getBooleanExtra("IS_CONTROLLED_FLOW", false);
        isBookmarkSupport = intent.getBooleanExtra("BOOKMARK_SUPPORT", false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mAssessmentTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mProgressBar = findViewById(R.id.analytics_progress_bar);
        mReportContainer = findViewById(R.id.report_container);
        mMessageTextView = findViewById(R.id.analytics_message);
        Button solutionsButton = findViewById(R.id.view_solutions_button);
        solutionsButton.setText(getString(R.string.view_solutions));
        solutionsButton.setOnClickListener(v -> openSolutions());
        Button leaderboardButton = findViewById(R.id.leaderboard_button);
        leaderboardButton.setText(mApp.getSpString(R.string.leaderboard, "leaderboard"));
        leaderboardButton.setOnClickListener(v -> openLeaderBoard());

        // On-device grading gives no rank, so rank 0 hides the rank line and the leaderboard
        // button, and the goal list is empty. A missing TOTAL_MARKS shows as "0".
        if (intent.hasExtra("MARKS_OBTAINED")) {
            showReport(intent.getStringExtra("MARKS_OBTAINED"), mNumberFormat.format(intent.getDoubleExtra("TOTAL_MARKS", 0)), 0,
                    intent.getIntExtra("CORRECT_COUNT", 0), intent.getIntExtra("INCORRECT_COUNT", 0),
                    intent.getIntExtra("SKIPPED_COUNT", 0), intent.getIntExtra("TIME_TAKEN_IN_SECS", 0), new ArrayList<>());
        } else {
            mLoadReportTask = new LoadReportTask();
            mLoadReportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Cancels both tasks, so neither posts results to a destroyed activity.
        if (mLoadReportTask != null) {
            mLoadReportTask.cancel(true);
        }
        if (mLoadAssessmentTask != null) {
            mLoadAssessmentTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * The rank and the leaderboard button show only for rank above 0. The goal adapter is rebuilt
     * on each call.
     */
    private void showReport(String marks, String totalMarks, int rank, int correct, int incorrect, int skipped,
                            long timeTakenInSecs, ArrayList<AssessmentGoalsEntity> goals) {
        mMarks = marks;
        mRank = rank;
        ((TextView) findViewById(R.id.marks_text_view)).setText(mApp.getSpString(R.string.marks, "marks") + ": " + marks + " / " + totalMarks);
        TextView rankTextView = findViewById(R.id.rank_text_view);
        rankTextView.setText(mApp.getSpString(R.string.rank, "rank") + ": " + rank);
        // Any rank above 0 counts as a real rank.
        rankTextView.setVisibility(rank > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.leaderboard_button).setVisibility(rank > 0 ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.correct_count_text_view)).setText(mApp.getSpString(R.string.correct, "correct") + ": " + correct);
        ((TextView) findViewById(R.id.incorrect_count_text_view)).setText(mApp.getSpString(R.string.incorrect, "incorrect") + ": " + incorrect);
        ((TextView) findViewById(R.id.skipped_count_text_view)).setText(mApp.getSpString(R.string.skipped, "skipped") + ": " + skipped);
        ((TextView) findViewById(R.id.time_taken_text_view)).setText(getString(R.string.time_taken, timeTakenInSecs / 60, timeTakenInSecs % 60));

        RecyclerView goalsList = findViewById(R.id.goals_recycler_view);
        goalsList.setNestedScrollingEnabled(false);
        goalsList.setLayoutManager(new LinearLayoutManager(this));
        goalsList.setAdapter(new CourseGoalwiseListAdapter(goals));
        mReportContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The report and the message share the screen, so showing one hides the other.
     */
    private void showMessage(String message) {
        mReportContainer.setVisibility(View.GONE);
        mMessageTextView.setText(message);
        mMessageTextView.setVisibility(View.VISIBLE);
    }

    private void openSolutions() {
        if (getIntent().hasExtra("MARKS_OBTAINED")) {
            // graded on the device: the questions with their colours and remarks are still loaded
            AssessmentDataManager.getInstance().setSolutionMode(true);
            startActivity(new Intent(this, AssessmentPlayerActivity2.class));
            return;
        }
        // A previous load still running is cancelled, so repeated taps do not open the player
        // twice.
        if (mLoadAssessmentTask != null) {
            mLoadAssessmentTask.cancel(true);
        }
        // A course test passes its course context; a test outside a course passes the report key
        // read earlier instead.
        if (mCourseId != null) {
            mLoadAssessmentTask = new LoadAssessmentTask(this, mAssessmentTitle, mAssessmentId, mCourseId, mCourseType, true,
                    isBookmarkSupport, isCourseDownloaded, isControlledFlow, mIndex);
        } else {
            mLoadAssessmentTask = new LoadAssessmentTask(this, mAssessmentTitle, mAssessmentId, true, mKeyType);
        }
        mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void openLeaderBoard() {
        Intent intent = new Intent(this, LeaderBoardActivity.class);
        // A test outside a course sends an empty course id instead of null.
        intent.putExtra("course_id", mCourseId == null ? "" : mCourseId);
        intent.putExtra("assessment_id", mAssessmentId);
        intent.putExtra("marks", mMarks);
        intent.putExtra("rank", String.valueOf(mRank));
        SessionUtility session = SessionUtility.getInstance(this);
        intent.putExtra("name", session.getUserInfoByStringKey("fname"));
        // The profile picture's version value is appended as a query, so the address changes
        // whenever that stored version changes.
        intent.putExtra("profile_pic_url", ApiClient.BASE_URL + "profile/" + mApp.getUserId_2()
                + "/thumb?&v=" + session.getUserInfoByStringKey("profilePicVersion"));
        startActivity(intent);
    }

    /**
     * Reads the user's report of the test: the "liveReport" or "practiceReport" object, whose
     * userQuestionLevelReport[0] holds marksObtained, totalMarks, rank, totalQuestions,
     * correctQuestionIds, incorrectQuestionIds, totalTime (ms) and "objectives", the goal-wise
     * counts keyed by objective.
     */
    private class LoadReportTask extends AsyncTask<Void, Void, String> {

        /**
         * Holds the first entry of userQuestionLevelReport. It is read only in onPostExecute,
         * after doInBackground has set it.
         */
        private JSONObject report;

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (!Utility.isInternetConnected(CourseAssessmentAnalyticsActivity.this)) {
                return "no_internet";
            }
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> params = new HashMap<>();
            // Sent only for a course test; otherwise the request carries no parameters.
            if (mCourseId != null) {
                params.put("courseId", mCourseId);
            }
            try {
                response = ApiClient.doGetRequest("v1/assessments/" + mAssessmentId + "/users", params, true);
                // Trimmed before comparing, so surrounding whitespace still matches the
                // auth-mismatch text.
                if (response.getResponse().trim().equals("Auth token do not match")) {
                    return response.getResponse().trim();
                }
                if (response.getStatusCode() != 200) {
                    return "false";
                }
                JSONObject json = new JSONObject(response.getResponse());
                // liveReport wins when present. Without it the key falls back to practiceReport,
                // and without that too the results count as not declared.
                mKeyType = json.has("liveReport") ? "liveReport" : "practiceReport";
                if (!json.has(mKeyType)) {
                    return "not_declared";
                }
                report = json.getJSONObject(mKeyType).getJSONArray("userQuestionLevelReport").getJSONObject(0);
                return "true";
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
            switch (result) {
                case "true":
                    try {
                        // Parsing happens here on the main thread. Any missing key or type
                        // mismatch jumps to the catch and shows the generic message in place of
                        // the report.
                        int total = report.getInt("totalQuestions");
                        // The correct and incorrect counts are the lengths of the question-id
                        // arrays, not numeric fields.
                        int correct = report.getJSONArray("correctQuestionIds").length();
                        int incorrect = report.getJSONArray("incorrectQuestionIds").length();
                        ArrayList<AssessmentGoalsEntity> goals = new ArrayList<>();
                        JSONObject objectives = report.optJSONObject("objectives");
                        if (objectives != null) {
                            Iterator<String> keys = objectives.keys();
                            while (keys.hasNext()) {
                                String objective = keys.next();
                                JSONObject counts = objectives.getJSONObject(objective);
                                AssessmentGoalsEntity goal = new AssessmentGoalsEntity();
                                goal.setGoalTitle(objective);
                                goal.setTotalQuestions(counts.getInt("totalQuestions"));
                                goal.setCorrectQuestions(counts.getInt("correctQuestions"));
                                goal.setIncorrectQuestions(counts.getInt("incorrectQuestions"));
                                goal.setSkipped(counts.getInt("skipped"));
                                goal.setMarksObtained(counts.getDouble("marksObtained"));
                                // Objectives with no questions are left out of the goal list.
                                if (goal.getTotalQuestions() > 0) {
                                    goals.add(goal);
                                }
                            }
                        }
                        // Without totalMarks the total is taken as three per question, so 20
                        // questions give 60. Skipped is derived: 20 total, 12 correct and 5
                        // incorrect give 3. totalTime in milliseconds becomes whole seconds:
                        // 125400 ms gives 125.
                        showReport(mNumberFormat.format(report.getDouble("marksObtained")),
                                mNumberFormat.format(report.optDouble("totalMarks", total * 3)), report.optInt("rank", 0),
                                correct, incorrect, total - correct - incorrect, report.optLong("totalTime", 0) / 1000, goals);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showMessage(mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"));
                    }
                    break;
                case "not_declared":
                    // A post-submit message from the intent, when present and not empty, replaces
                    // the default text.
                    String message = getIntent().getStringExtra("POST_SUBMIT_MESSAGE");
                    showMessage(message != null && !message.isEmpty() ? message : mApp.getSpString(R.string.resultsnotdeclared, "resultsnotdeclared"));
                    break;
                case "Auth token do not match":
                    Utility.startLoginActivity(CourseAssessmentAnalyticsActivity.this);
                    finish();
                    break;
                case "no_internet":
                    Toast.makeText(CourseAssessmentAnalyticsActivity.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    showMessage(mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"));
            }
        }
    }
}
