package us.zoom.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the Zoom meeting SDK's MeetingActivity (the SDK is not served): the meeting screen
 * that joining shows. No meeting is connected: it shows the user's name and the meeting number on
 * an empty video area, the tip layer (id "tipLayer") over it that apps put their own views next
 * to, and a button that leaves the meeting.
 */
public class MeetingActivity extends Activity {

    static final String EXTRA_MEETING_NO = "us.zoom.sdk.MEETING_NO";
    static final String EXTRA_DISPLAY_NAME = "us.zoom.sdk.DISPLAY_NAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout videoArea = new FrameLayout(this);
        videoArea.setBackgroundColor(Color.BLACK);

        TextView meetingInfo = new TextView(this);
        meetingInfo.setTextColor(Color.WHITE);
        meetingInfo.setGravity(Gravity.CENTER);
        meetingInfo.setText(getIntent().getStringExtra(EXTRA_DISPLAY_NAME) + "\n"
                + getIntent().getStringExtra(EXTRA_MEETING_NO));
        videoArea.addView(meetingInfo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout tipLayer = new FrameLayout(this);
        tipLayer.setId(getResources().getIdentifier("tipLayer", "id", getPackageName()));
        videoArea.addView(tipLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Button leaveButton = new Button(this);
        leaveButton.setText("Leave");
        leaveButton.setOnClickListener(v -> finish());
        videoArea.addView(leaveButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        setContentView(videoArea);
    }
}
