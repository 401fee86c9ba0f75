/*
 * Shows quiz instructions in a WebView and starts the assessment when the button is tapped. The
 * HTML is built from a swipe hint, four optional default numbered instructions, and the
 * assessment-specific body passed in the intent, in that order. All intent extras are stored in
 * fields during onCreate, and the click handler passes them to LoadAssessmentTask, which loads the
 * assessment.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.LoadAssessmentTask;

public class AssessmentInstructionActivity extends AppCompatActivity {
    private String mAssessmentId;
    private LoadAssessmentTask mLoadAssessmentTask;
    private String mCourseId;
    private String mTitle;
    private String mCourseType;
    private String mIndex ;
    private boolean isDownloaded = false;
    private boolean isSolutionMode;
    private boolean isControlledFlow;
    private boolean showDefaultInstructions = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_assessment_instruction);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.instructions));
        }

        WebView webViewInstructions = (WebView) findViewById(R.id.assessment_instruction_web_view);
        TextView dialogButton = (TextView) findViewById(R.id.assessment_instruction_diaog_button);

        Intent intent = getIntent();
        mAssessmentId = intent.getStringExtra("ITEM_ID");
        mCourseId = intent.getStringExtra("COURSE_ID");
        mTitle = intent.getStringExtra("TITLE");
        mCourseType = intent.getStringExtra("COURSE_TYPE");
        mIndex = intent.getStringExtra("INDEX");
        String msgBody = intent.getStringExtra("ASSESSMENT_INSTRUCTION");
        isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
        isSolutionMode = intent.getBooleanExtra("SOLUTION_MODE", false);
        isControlledFlow = intent.getBooleanExtra("IS_CONTROLLED_FLOW", false);
        // When the extra is missing, the default instructions are shown.
        showDefaultInstructions = intent.getBooleanExtra("SHOW_DEFAULT_INSTRUCTIONS", true);
        boolean isBookmarkSupport = intent.getBooleanExtra("BOOKMARK_SUPPORT", false);
      	String htmlData = "";
        String strSwipeNextQuestion = "<div><center><img src=\"file:///android_asset/swipe.gif\"></br><b>"+getString(R.string.quiz_instructions_next_question)+"</b></center></div>";
        String htmlDefaultInstructions = "<br/><div><b>1.</b>"+getString(R.string.quiz_instructions1)+" <br/><br/><b>2.</b>"+getString(R.string.quiz_instructions2)+"<br/><br/><b>3.</b>"+getString(R.string.quiz_instructions3)+"<br/><br/><b>4.</b>"+getString(R.string.quiz_instructions4)+"</div>";
        String htmlInstuctionsMsgBody = msgBody;

        if (!showDefaultInstructions)
            htmlDefaultInstructions = "";

        // If ASSESSMENT_INSTRUCTION is absent, msgBody is null and string concatenation adds the
        // text "null" at the end.
        htmlData = strSwipeNextQuestion + htmlDefaultInstructions + htmlInstuctionsMsgBody;

        WebSettings webSettings = webViewInstructions.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);

        // setMixedContentMode exists only from API 21 onward, so it is called only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        webSettings.setLoadsImagesAutomatically(true);
        webViewInstructions.setLongClickable(false);
        webViewInstructions.loadDataWithBaseURL(ApiClient.BASE_URL, htmlData, "text/html", "UTF-8", null);

        // isBookmarkSupport is a local, so the anonymous listener captures it through a final
        // copy; the other values are fields and are read when the button is clicked.
        final boolean finalIsBookmarkSupport = isBookmarkSupport;
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap creates and starts a new task, and the field keeps only the most recent
                // one.
                mLoadAssessmentTask = new LoadAssessmentTask(AssessmentInstructionActivity.this, mTitle, mAssessmentId, mCourseId, mCourseType, isSolutionMode, finalIsBookmarkSupport, isDownloaded, isControlledFlow, mIndex);
                mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
	}

    /**
     * Triggered when user perform any action on ActionBar.
     *
     * @param item {@link MenuItem}
     * @return {@link Boolean}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource, so the options menu has no items; the
        // home-as-up action is handled in onOptionsItemSelected.
        return true;

    }

}
