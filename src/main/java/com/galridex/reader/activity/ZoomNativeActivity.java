/*
 * Extends the Zoom SDK meeting screen to block screen capture, float a watermark with the user's
 * phone and email over the meeting, and report viewing time for a course item. onStart calls
 * startTimer, which schedules a periodic time report and, when allowWaterMark is set, a second
 * timer that shows the watermark at a random spot. onStop first posts the seconds elapsed since
 * the last periodic report, then cancels both timers. The periodic task and the stop path share
 * mostRecentTimeStamp, so each stretch of time is counted once.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Spc;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import us.zoom.sdk.MeetingActivity;

public class ZoomNativeActivity extends MeetingActivity{

    /**
     * Not assigned in this class; updateTimeInBackground reads both to build the request URL and
     * the itemId field.
     */
    public static String mCourseId;
    public static String mItemId;
    public static boolean isSample = false;
    /**
     * When false, startTimer creates no watermark timer, so the watermark view stays hidden.
     */
    public static boolean allowWaterMark = true;

    /**
     * Stops a second onStart from scheduling duplicate timers before stopTimerTask has run.
     */
    private boolean isTimerRunning = false;
    Timer timer;
    Timer timer2;
    TimerTask timerTask;
    TimerTask timerTask2;
    Map<String,String> inputMap = new HashMap<>();
    /**
     * Start of the stretch not yet reported. It is reset on each periodic report and in
     * startTimer, and read in updateTimeOnPause.
     */
    long mostRecentTimeStamp = System.currentTimeMillis();
    private TextView waterMarkTextView;
    private int mVideoWatermarkDuration;
    private int mVideoWatermarkTimeInterval;
    SessionUtility mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE makes the system block screenshots and show the window blank in recordings
        // and on non-secure displays.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // The watermark is added to the parent of the SDK's tipLayer view so that it sits on top
        // of the meeting UI.
        View tipLayer = findViewById(R.id.tipLayer);
        FrameLayout frameLayout = null;

        if(tipLayer != null){
            frameLayout = (FrameLayout)tipLayer.getParent();
        }

        waterMarkTextView = new TextView(this);

        mPrefs= SessionUtility.getInstance(this);
        // With no phone number the watermark shows the email alone. Otherwise Html renders phone
        // and email on two lines.
        String mobile = mPrefs.getUserInfoByStringKey("phone");
        if(mobile.isEmpty()){
            waterMarkTextView.setText(mPrefs.getUseremailWithoutAlias());
        }else {
            String formattedString = "<p>" + mobile + "<br>" +  mPrefs.getUseremailWithoutAlias() + "</p>";
            waterMarkTextView.setText(Html.fromHtml(formattedString));
        }

        String str = mPrefs.getOrganizationInfoByString("videoWatermarkDuration");

        if(!str.isEmpty()){
            // The setting is in seconds and is converted to milliseconds, so "5" becomes 5000.
            mVideoWatermarkDuration = Integer.parseInt(str) * 1000;
        }else{
            mVideoWatermarkDuration = 10000;
        }

        String str1 = mPrefs.getOrganizationInfoByString("videoWatermarkTimeInterval");

        if(!str1.isEmpty()){
            // The period counts from one showing to the next, so it includes the visible time. For
            // example, duration "10" and interval "20" give 10000 + 20000 = 30000 ms: 10 s shown,
            // then 20 s hidden.
            mVideoWatermarkTimeInterval = mVideoWatermarkDuration+Integer.parseInt(str1) * 1000;
        }else{
            mVideoWatermarkTimeInterval = 20000;
        }

        // The view starts hidden until timer2 first fires.
        waterMarkTextView.setVisibility(View.GONE);
        frameLayout.addView(waterMarkTextView);
    }

    public void startTimer() {
        if(isTimerRunning)
            return;
        isTimerRunning = true;
        //set a new Timer
        timer = new Timer();
        // Resets the baseline so that time spent while stopped is not reported.
        mostRecentTimeStamp = System.currentTimeMillis();
        //initialize the TimerTask's job
        initializeTimerTask();

        //first run after 60 s, then every 60 s
        timer.schedule(timerTask, Spc.DEFAULT_TIME_UPDATE_INTERVAL_MS, Spc.DEFAULT_TIME_UPDATE_INTERVAL_MS);

        if(allowWaterMark) {
            timer2 = new Timer();
            initializeTimerTask2();
            // The first watermark appears after 15 s, then once every mVideoWatermarkTimeInterval
            // ms.
            timer2.schedule(timerTask2, 15000, mVideoWatermarkTimeInterval);
        }
    }

    /**
     * Cancels the time update and watermark timers.
     */
    public void stopTimerTask() {
        // A cancelled Timer cannot be scheduled again, so both are nulled here and startTimer
        // builds new ones.
        isTimerRunning = false;
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timer2 != null) {
            timer2.cancel();
            timer2 = null;
        }
    }

    private void initializeTimerTask2() {

        timerTask2 = new TimerTask() {
            public void run() {
                // TimerTask runs on the Timer's own thread, and views may only be changed on the
                // UI thread.
                runOnUiThread(() -> showWaterMark());
            }
        };
    }

    public void showWaterMark(){

        Random rand = new Random();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        // The bounds leave about 100 px below and 250 px to the right for the text. nextInt needs
        // a positive bound, so the screen must be taller than 100 px and wider than 250 px. With a
        // height of 1920, the top falls in 0..1819 and is then raised to at least 10.
        int randomHeightTop = rand.nextInt(height - 100);
        int randomWidth = rand.nextInt(width - 250);

        if(randomHeightTop < 10){
            randomHeightTop = 10;
        }

        if(randomWidth < 10){
            randomWidth = 10;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(randomWidth, randomHeightTop, 0, 0);
        waterMarkTextView.setLayoutParams(params);
        waterMarkTextView.setVisibility(View.VISIBLE);

        // This runs on the UI thread through runOnUiThread, so the Handler posts the hide back to
        // that same looper.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            // hide the watermark again after the configured duration
            waterMarkTextView.setVisibility(View.INVISIBLE);
        }, mVideoWatermarkDuration);
    }

    /**
     * Reports the partial interval since the last periodic report. For example, a report 45 s ago
     * sends "45". The network call runs on the thread pool, off the UI thread.
     */
    private void updateTimeOnPause() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Integer division drops the milliseconds left over after the whole seconds.
                int seconds = (int)((System.currentTimeMillis() - mostRecentTimeStamp) / 1000);
                updateTimeInBackground(seconds);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    /**
     * Overwrites both keys in the shared inputMap on each call. Any exception is only logged, so
     * that report is lost.
     */
    private void updateTimeInBackground(int seconds) {
        inputMap.put("itemId", mItemId);
        inputMap.put("time", String.valueOf(seconds));
        try {
            String url = "/courses/"+mCourseId+"/time/update";
            ApiClient.doPostRequest(url,inputMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tasks you want to perform at a scheduled interval
     */
    public void initializeTimerTask() {

        timerTask = new TimerTask() {
            public void run() {
                // The timer thread posts the baseline reset to the UI thread and then reports the
                // fixed DEFAULT_TIME_UPDATE_INTERVAL, not a measured value.
                runOnUiThread(() -> mostRecentTimeStamp = System.currentTimeMillis());
                updateTimeInBackground(Spc.DEFAULT_TIME_UPDATE_INTERVAL);
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        startTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must run before stopTimerTask, so the partial time is taken from the baseline the
        // periodic task left.
        updateTimeOnPause();
        stopTimerTask();
    }

}
