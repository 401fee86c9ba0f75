/*
 * Video variant of the item detail page. onCreate lets the base class start the load, then wires
 * the play button and attaches the description fragment at once, using the web URL the base has
 * already read. Later, bindItem reveals the fragment container and shows the play button only when
 * the item has a video link.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.StoreItemDescriptionFragment;

/**
 * Store page of a video (VIDEO_WEB_URL): price and buy button, a play button when the server
 * gives the video's link, and the description.
 */
public class StoreVideoDetailActivity extends StoreItemDetailActivity {

    @Override
    protected String itemType() {
        return "videos";
    }

    @Override
    protected String webUrlExtra() {
        return "VIDEO_WEB_URL";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the layout and mWebUrl already exist.
        findViewById(R.id.item_open_button).setOnClickListener(view -> playVideo());

        StoreItemDescriptionFragment descriptionFragment = new StoreItemDescriptionFragment();
        Bundle args = new Bundle();
        args.putString("ITEM_TYPE", "videos");
        args.putString("ITEM_WEB_URL", mWebUrl);
        descriptionFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.item_detail_fragment_container, descriptionFragment)
                .commit();
    }

    /** YouTube links open in the web view, others in the player, as in the library's video lists. */
    private void playVideo() {
        if (mBook.getVideoUrl().contains("youtube.com")) {
            Intent intent = new Intent(this, SecondaryWebViewActivity.class);
            intent.putExtra("url_extra", mBook.getVideoUrl());
            intent.putExtra("video_id", mBook.getBookId());
            intent.putExtra("video_title", mBook.getTitle());
            intent.putExtra("video_type", mBook.getBookType());
            startActivity(intent);
        } else {
            // Other links get the session id, user id and org id appended as query parameters, in
            // the form "link?authToken=…&userId=…&orgId=…&mobile=mobile".
            startActivity(new Intent(this, VideoPlayerActivity2.class)
                    .setData(Uri.parse(mBook.getVideoUrl() + "?authToken=" + mApp.getSessionId() +
                            "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile"))
                    .putExtra("ITEM_ID", mBook.getBookId())
                    .putExtra("ITEM_TITLE", mBook.getTitle())
                    .putExtra("ITEM_TYPE", mBook.getBookType())
                    .setAction("com.google.android.exoplayer.demo.action.VIEW"));
        }
    }

    @Override
    protected void bindItem() {
        findViewById(R.id.item_detail_fragment_container).setVisibility(View.VISIBLE);
        // A null or empty link hides the play button.
        boolean playable = mBook.getVideoUrl() != null && !mBook.getVideoUrl().isEmpty();
        findViewById(R.id.item_open_button).setVisibility(playable ? View.VISIBLE : View.GONE);
    }
}
