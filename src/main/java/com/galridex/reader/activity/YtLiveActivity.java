/*
 * Overrides only the part under the player. With IS_LIVE_CHAT set, the live chat view is attached
 * in place of the discussion fragment; otherwise the YouTube player's own discussion logic runs
 * unchanged.
 */
package com.galridex.reader.activity;

import android.content.Intent;

import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.LiveChatView;

/**
 * A YouTube live class: the YouTube player with the class chat under it when IS_LIVE_CHAT is set
 * (CHAT_TOKEN signs in to the chat room of ITEM_ID), in place of the discussions.
 */
public class YtLiveActivity extends YouTubePlayerActivity {

    @Override
    protected void showBelowPlayer() {
        Intent intent = getIntent();
        // Called from the superclass's onCreate, so the intent and the layout are already in
        // place.
        if (!intent.getBooleanExtra("IS_LIVE_CHAT", false)) {
            super.showBelowPlayer();
            return;
        }
        LiveChatView liveChatView = findViewById(R.id.live_chat_view);
        liveChatView.attach(this, intent.getStringExtra("ITEM_ID"), intent.getStringExtra("ITEM_TITLE"),
                intent.getStringExtra("CHAT_TOKEN"));
    }
}
