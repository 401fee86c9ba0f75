/*
 * Extends VideoPlayerActivity2 so that, when the layout has the chat view and IS_LIVE_CHAT is set,
 * the chat panel replaces the tabs, the pager and its divider. onCreate attaches the chat and
 * stores it in mLiveChatView. After that, both a configuration change and restUiFlags run
 * showChatInPlaceOfTabs again, once the superclass has run its own version, so this layout is
 * applied last each time.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.LiveChatView;

/**
 * The player of a live class stream: VideoPlayerActivity2 with the class chat when IS_LIVE_CHAT is
 * set (CHAT_TOKEN signs in to the chat room of ITEM_ID). In portrait the chat takes the place of
 * the discussion and description tabs; in landscape the video fills the screen.
 */
public class VideoPlayerActivity extends VideoPlayerActivity2 {

    /**
     * Null unless onCreate attached the chat, and it also serves as the switch that turns every
     * later layout pass on.
     */
    private LiveChatView mLiveChatView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        LiveChatView liveChatView = findViewById(R.id.live_chat_view);
        // A layout without the chat view, or a launch without IS_LIVE_CHAT, keeps the plain
        // superclass screen. mLiveChatView then stays null and the later hooks return at once.
        if (liveChatView == null || !intent.getBooleanExtra("IS_LIVE_CHAT", false)) {
            return;
        }
        mLiveChatView = liveChatView;
        // Without tabs VideoPlayerActivity2 keeps the video in landscape, where the chat has no room.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        mLiveChatView.attach(this, intent.getStringExtra("ITEM_ID"), intent.getStringExtra("ITEM_TITLE"),
                intent.getStringExtra("CHAT_TOKEN"));
        showChatInPlaceOfTabs();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        showChatInPlaceOfTabs();
    }

    @Override
    public void restUiFlags() {
        super.restUiFlags();
        showChatInPlaceOfTabs();
    }

    private void showChatInPlaceOfTabs() {
        if (mLiveChatView == null) {
            return;
        }
        findViewById(R.id.tabs).setVisibility(View.GONE);
        findViewById(R.id.video_item_viewpager).setVisibility(View.GONE);
        findViewById(R.id.viewpager_divider).setVisibility(View.GONE);
        // Read from the current resources rather than newConfig, so one check serves all three
        // callers: portrait shows the chat and landscape hides it.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        mLiveChatView.setVisibility(isPortrait ? View.VISIBLE : View.GONE);
    }
}
