/*
 * Shows the videos passed in through the fragment's arguments as a grid and opens each tapped
 * video in one of two players. Links to youtube.com pages go to SecondaryWebViewActivity. Any
 * other URL is played in VideoPlayerActivity2, with the user's session credentials appended as
 * query parameters. The fragment keeps the activity from onAttach for building the adapter and the
 * intents, and it keeps its instance across configuration changes.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.SecondaryWebViewActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.adapters.VideoListAdapter;
import com.galridex.reader.entities.BookEntity;

import java.util.ArrayList;

public class MyVideosFragment extends Fragment implements VideoListAdapter.OnItemClickListener {

    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    private ProgressBar mProgressBar;
    private Activity mActivity;
    private RecyclerView bsVideosGridView;
    private VideoListAdapter mAdapter;
    private String mQueryData = "";
    private Bundle args;
    private String mLevel = "";
    private String mType = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this fragment object, and so its fields including the video
        // list, across configuration changes instead of recreating it.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.store_videos_grid_layout, container, false);
        bsVideosGridView = v.findViewById(R.id.videos_gridview);
        mProgressBar = v.findViewById(R.id.video_progress_bar);
        mProgressBar.setVisibility(View.GONE);
        // The column count comes from an integer resource, so it can differ per screen
        // configuration.
        bsVideosGridView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.video_columns_count_extra)));
        args = getArguments();
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (args != null) {
            // Without an ITEM_LIST key no adapter is set and the grid stays empty, while the other
            // fields keep their defaults.
            if (args.containsKey("ITEM_LIST")) {
                mItemsList = (ArrayList<BookEntity>) args.getSerializable("ITEM_LIST");
                mType = args.getString("ITEM_TYPE");
                mQueryData = args.getString("OUERY_DATA");
                mLevel = args.getString("ITEM_LEVEL");
                mAdapter = new VideoListAdapter(mActivity, mItemsList, this);
                bsVideosGridView.setAdapter(mAdapter);
            }
        }
    }

    @Override
    public void onItemClick(BookEntity item) {

        // Any URL containing youtube.com anywhere, including in its query, takes the web view
        // path.
        if (item.getVideoUrl().contains("youtube.com")) {
            Intent intent = new Intent(mActivity, SecondaryWebViewActivity.class);
            intent.putExtra("url_extra", item.getVideoUrl());
            intent.putExtra("video_id", item.getBookId());
            intent.putExtra("video_title", item.getTitle());
            intent.putExtra("video_type", item.getBookType());
            startActivity(intent);
        } else {
            ApplicationLevel app = ApplicationLevel.getInstance();
            // The playback URI appends four parameters after a '?', so a video URL U becomes
            // U?authToken=<session>&userId=<user>&orgId=<org>&mobile=mobile. The action string is
            // set on the intent alongside the item's id, title and type extras.
            startActivity(new Intent(mActivity, VideoPlayerActivity2.class)
                    .setData(Uri.parse(item.getVideoUrl() + "?authToken=" + app.getSessionId() +
                            "&userId=" + app.getUserId_2() + "&orgId=" + app.getOrgId() + "&mobile=mobile"))
                    .putExtra("ITEM_ID", item.getBookId())
                    .putExtra("ITEM_TITLE", item.getTitle())
                    .putExtra("ITEM_TYPE", item.getBookType())
                    .setAction("com.google.android.exoplayer.demo.action.VIEW"));
        }
    }
}
