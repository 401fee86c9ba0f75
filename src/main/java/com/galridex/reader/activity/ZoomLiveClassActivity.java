/*
 * onCreate picks one of three states from the intent: ended, with the join button hidden; waiting,
 * with the button disabled under a start date or a countdown; or joinable. When the countdown
 * finishes, it moves to the joinable state through the same showJoinable used by the third case,
 * and it flags the table of contents for refresh. Joining either opens URL with ACTION_VIEW or,
 * for IS_ZOOM_NATIVE, initializes the SDK if needed and then joins. The listener callback
 * continues that same path after initialization.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;

import java.util.Locale;

import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingError;
import us.zoom.sdk.ZoomError;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKInitializeListener;

/**
 * The screen of a Zoom live class before the user joins: the class's state as its dates and flags
 * say (a countdown or the start date before the class, live or about to start, ended) with the
 * messages before and after, and a button to join. A class of the app's own Zoom account
 * (IS_ZOOM_NATIVE) is joined in the app through the meeting SDK with KEY and SECRET, which shows
 * ZoomNativeActivity; any other opens its join URL.
 */
public class ZoomLiveClassActivity extends AppCompatActivity implements ZoomSDKInitializeListener {

    private ApplicationLevel mApp;
    private TextView mTimerLabel;
    private TextView mTimerTextView;
    private Button mJoinButton;
    /**
     * Set only when a countdown runs, and onDestroy cancels it so no tick touches the views
     * afterwards.
     */
    private CountDownTimer mCountDownTimer;
    private String mCourseId;
    private String mItemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_live_class);
        mApp = ApplicationLevel.getInstance();

        Intent intent = getIntent();
        mCourseId = intent.getStringExtra("COURSE_ID");
        mItemId = intent.getStringExtra("ITEM_ID");
        // Time in seconds, since startCountDown multiplies it by 1000. A missing extra gives 0,
        // which leads to the joinable state below.
        long timeToLive = intent.getLongExtra("TIME_TO_LIVE", 0);

        mTimerLabel = findViewById(R.id.timer_label);
        mTimerTextView = findViewById(R.id.timer_text);
        TextView messageView = findViewById(R.id.message_text);
        mJoinButton = findViewById(R.id.join_class_button);
        ((TextView) findViewById(R.id.class_title)).setText(intent.getStringExtra("ITEM_TITLE"));
        mJoinButton.setText(mApp.getSpString(R.string.zoom_join_class, "zoom_join_class"));
        mJoinButton.setOnClickListener(view -> joinClass());

        // An ended class takes priority over any time left.
        if (intent.getBooleanExtra("IS_STREAM_ENDED", false)) {
            mTimerLabel.setText(mApp.getSpString(R.string.post_live_class_message, "post_live_class_message"));
            messageView.setText(intent.getStringExtra("POST_LIVE_MESSAGE"));
            mJoinButton.setVisibility(View.GONE);
        } else if (timeToLive > 0) {
            messageView.setText(intent.getStringExtra("PRE_LIVE_MESSAGE"));
            mJoinButton.setEnabled(false);
            // 86400 seconds is one day. For example, 90000 shows the start date, while 3600 shows
            // a countdown.
            if (timeToLive > 86400) { // more than 24 hrs
                mTimerLabel.setText(mApp.getSpString(R.string.live_class_timer_label, "live_class_timer_label",
                        intent.getStringExtra("START_DATE")));
            } else {
                mTimerLabel.setText(mApp.getSpString(R.string.time_to_go_live, "time_to_go_live"));
                mTimerTextView.setVisibility(View.VISIBLE);
                startCountDown(timeToLive);
            }
        } else {
            // Zero or negative time means the class is joinable now, labelled live only when
            // IS_LIVE is set.
            showJoinable(intent.getBooleanExtra("IS_LIVE", false));
            messageView.setText(intent.getStringExtra("PRE_LIVE_MESSAGE"));
        }
    }

    private void showJoinable(boolean isLive) {
        mTimerLabel.setText(isLive ? mApp.getSpString(R.string.nowlive, "nowlive")
                : mApp.getSpString(R.string.pre_live_class_message, "pre_live_class_message"));
        mTimerTextView.setVisibility(View.GONE);
        mJoinButton.setEnabled(true);
    }

    private void startCountDown(long seconds) {
        mCountDownTimer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long left = millisUntilFinished / 1000;
                // For example, 3725 seconds left gives 01h:02m:05s. Hours are not capped, but this
                // branch runs only for at most 86400 seconds, which shows as 24h:00m:00s.
                mTimerTextView.setText(String.format(Locale.US, "%02dh:%02dm:%02ds", left / 3600, left / 60 % 60, left % 60));
            }

            @Override
            public void onFinish() {
                // The static flag is set on the course table's class when the wait ends, as the
                // class becomes joinable.
                CourseTocActivity2.sRefreshItemFlag = true;
                showJoinable(false);
            }
        };
        mCountDownTimer.start();
    }

    private void joinClass() {
        Intent intent = getIntent();
        // A class not marked native is opened by its URL in whatever app handles it.
        if (!intent.getBooleanExtra("IS_ZOOM_NATIVE", false)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("URL"))));
            return;
        }
        // Disabled so that repeated taps cannot start a second join while the SDK works.
        mJoinButton.setEnabled(false);
        ZoomSDK zoomSDK = ZoomSDK.getInstance();
        if (zoomSDK.isInitialized()) {
            joinMeeting();
        } else {
            // This activity is the listener, so onZoomSDKInitializeResult resumes the join, using
            // KEY and SECRET taken straight from the intent.
            zoomSDK.initialize(this, intent.getStringExtra("KEY"), intent.getStringExtra("SECRET"), this);
        }
    }

    @Override
    public void onZoomSDKInitializeResult(int errorCode, int internalErrorCode) {
        // Any error code other than success ends in the toast and re-enables the button.
        if (errorCode == ZoomError.ZOOM_ERROR_SUCCESS) {
            joinMeeting();
        } else {
            onJoinFailed();
        }
    }

    /**
     * The meeting screen reports the time spent in the class for this item.
     */
    private void joinMeeting() {
        Intent intent = getIntent();
        // Static fields, set before the join so they are in place when the meeting screen starts.
        ZoomNativeActivity.mCourseId = mCourseId;
        ZoomNativeActivity.mItemId = mItemId;

        String name = SessionUtility.getInstance(this).getUserInfoByStringKey("fname");
        JoinMeetingParams params = new JoinMeetingParams();
        params.meetingNo = intent.getStringExtra("ZOOM_MEETING_ID");
        params.password = intent.getStringExtra("ZOOM_PASSWORD");
        // An empty first name falls back to Learner as the display name.
        params.displayName = name.isEmpty() ? "Learner" : name;
        // The button is enabled again whether the join request succeeds or fails.
        if (ZoomSDK.getInstance().getMeetingService().joinMeetingWithParams(this, params) == MeetingError.MEETING_ERROR_SUCCESS) {
            mJoinButton.setEnabled(true);
        } else {
            onJoinFailed();
        }
    }

    private void onJoinFailed() {
        mJoinButton.setEnabled(true);
        Toast.makeText(this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }
}
