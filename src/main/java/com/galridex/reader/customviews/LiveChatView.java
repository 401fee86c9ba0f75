/*
 * Inflates the chat layout, hosts a ChatFragment in R.id.chat_container and acts as that
 * fragment's ChatListener. attach must run before the send button is tapped, because the click
 * handler calls mChatFragment directly. The fragment reports blocking and the admin switch through
 * the two callbacks. Both store a flag and call updateInput, which swaps the input row for a
 * status note.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.ChatFragment;
import com.galridex.reader.utility.SessionUtility;

/**
 * The chat of a live class, under its video: the messages (ChatFragment) and a box to write one.
 * The box gives way to a note while the user is blocked or the admin has turned the chat off.
 */
public class LiveChatView extends LinearLayout implements ChatFragment.ChatListener {

    private final View mInputRow;
    private final EditText mInput;
    private final TextView mStatusView;
    private ChatFragment mChatFragment;
    /**
     * Starts false and mChatEnabled starts true, so the input shows until the fragment reports
     * otherwise.
     */
    private boolean mBlocked;
    private boolean mChatEnabled = true;

    public LiveChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.live_chat_view, this);
        mInputRow = findViewById(R.id.chat_input_row);
        mInput = findViewById(R.id.chat_input);
        mStatusView = findViewById(R.id.chat_status_text);
        mInput.setHint(ApplicationLevel.getInstance().getSpString(R.string.enter_chat_hint, "enter_chat_hint"));
        findViewById(R.id.chat_send_button).setOnClickListener(view -> {
            // The text is trimmed before sending, and the box is cleared whatever insertNewMessage
            // does with it.
            mChatFragment.insertNewMessage(mInput.getText().toString().trim());
            mInput.setText("");
        });
    }

    /**
     * Shows the chat room of the live class. A screen that is made again keeps its chat fragment.
     */
    public void attach(FragmentActivity activity, String itemId, String itemTitle, String chatToken) {
        setVisibility(VISIBLE);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // After the screen is recreated, the FragmentManager restores the old fragment in the
        // container. Reusing it avoids stacking a second one, and in that case the arguments below
        // are not built.
        mChatFragment = (ChatFragment) fragmentManager.findFragmentById(R.id.chat_container);
        if (mChatFragment == null) {
            Bundle args = new Bundle();
            args.putString("ITEM_ID", itemId);
            args.putString("ITEM_TITLE", itemTitle);
            args.putString("FNAME", SessionUtility.getInstance(activity).getUserInfoByStringKey("fname"));
            args.putString("CHAT_TOKEN", chatToken);
            mChatFragment = new ChatFragment();
            mChatFragment.setArguments(args);
            fragmentManager.beginTransaction().add(R.id.chat_container, mChatFragment).commit();
        }
        // Set on both paths, so this view instance receives the callbacks even when the fragment
        // was restored.
        mChatFragment.setChatListener(this);
    }

    @Override
    public void updateBlockedUserView(boolean isBlocked) {
        mBlocked = isBlocked;
        updateInput();
    }

    @Override
    public void disableChatByAdmin(boolean enableChat) {
        mChatEnabled = enableChat;
        updateInput();
    }

    private void updateInput() {
        ApplicationLevel app = ApplicationLevel.getInstance();
        // The user can write only while the chat is on and they are not blocked.
        boolean canWrite = mChatEnabled && !mBlocked;
        mInputRow.setVisibility(canWrite ? VISIBLE : GONE);
        mStatusView.setVisibility(canWrite ? GONE : VISIBLE);
        // When both apply, the blocked note wins. The text is also set while the note is hidden.
        mStatusView.setText(mBlocked ? app.getSpString(R.string.live_chat_blocked, "live_chat_blocked")
                : app.getSpString(R.string.live_chat_disabled, "live_chat_disabled"));
    }
}
