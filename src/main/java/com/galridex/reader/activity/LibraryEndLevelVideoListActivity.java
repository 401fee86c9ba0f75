/*
 * Shows a grid of videos handed over by the launching intent and opens whichever one is tapped.
 * onCreate takes the item list, type and title from the intent and gives the list to
 * VideoListAdapter, with this activity as its click listener. onItemClick sends YouTube URLs to a
 * web view activity and every other URL to the video player, appending the session, user and org
 * ids as query parameters.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.VideoListAdapter;
import com.galridex.reader.entities.BookEntity;

import java.util.ArrayList;

public class LibraryEndLevelVideoListActivity extends AppCompatActivity implements VideoListAdapter.OnItemClickListener {

    /**
     * Static, so every instance shares it and each onCreate replaces it with the list from its own
     * intent.
     */
    public static ArrayList<BookEntity> mItemsList = new ArrayList<>();
    public ProgressBar mProgressBar;
    public String mType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_end_level_video_list);
        RecyclerView gridView = (RecyclerView) findViewById(R.id.videos_gridview);
        mProgressBar = (ProgressBar) findViewById(R.id.video_progress_bar);
        // Hidden at once because nothing is loaded here; the items arrive complete in the intent.
        mProgressBar.setVisibility(View.GONE);
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        GridLayoutManager manager = new GridLayoutManager(this, getResources().getInteger(R.integer.video_columns_count_extra));
        gridView.setLayoutManager(manager);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        Intent intentData = getIntent();
        // Unchecked cast of the serialized extra; getSerializableExtra returns null when
        // "ITEM_LIST" is absent.
        mItemsList = (ArrayList<BookEntity>) intentData.getSerializableExtra("ITEM_LIST");
        mType = intentData.getStringExtra("ITEM_TYPE");
        String title = intentData.getStringExtra("ITEMS_TITLE");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        VideoListAdapter adapter = new VideoListAdapter(this, mItemsList, this);
        gridView.setAdapter(adapter);

    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(BookEntity bookEntity) {
        // This is a substring test, so a URL with youtube.com anywhere in it, even in a query
        // parameter, takes the web view branch.
        if (bookEntity.getVideoUrl().contains("youtube.com")) {
            Intent mIntent = new Intent(this, SecondaryWebViewActivity.class);
            mIntent.putExtra("url_extra", bookEntity.getVideoUrl());
            mIntent.putExtra("video_id", bookEntity.getBookId());
            mIntent.putExtra("video_title", bookEntity.getTitle());
            mIntent.putExtra("video_type", bookEntity.getBookType());
            startActivity(mIntent);
        } else {
            ApplicationLevel app = ApplicationLevel.getInstance();

            // The player receives the video URL with authToken, userId and orgId appended, plus
            // the item's id, title and type and the player's view action.
            Intent studentdataplayer = new Intent(this, VideoPlayerActivity2.class)
                    .setData(Uri.parse(bookEntity.getVideoUrl() +
                            "?authToken=" + app.getSessionId() + "&userId=" + app.getUserId_2()
                            + "&orgId=" + app.getOrgId()))
                    .putExtra("ITEM_ID", bookEntity.getBookId())
                    .putExtra("ITEM_TITLE", bookEntity.getTitle())
                    .putExtra("ITEM_TYPE", bookEntity.getBookType())
                    .setAction("com.google.android.exoplayer.demo.action.VIEW");
            startActivity(studentdataplayer);
        }
    }
}
