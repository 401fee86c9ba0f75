/*
 * Shows blog items in a vertical RecyclerView and opens NewsDetailActivity for a tapped item. In
 * normal mode the list comes from the arguments. In favourites mode, set by IS_FAV, it is replaced
 * by items read from the local news database on a background task. The static refreshfavList flag
 * is shared by every instance; whichever of setUserVisibleHint or onResume sees it first in a
 * favourites instance clears it and reloads.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.adapters.BlogsListAdapter;
import com.galridex.reader.datamanagers.GalridexNewsDbHelper;
import com.galridex.reader.entities.RSSItem;

import java.util.ArrayList;

public class BlogsListFragment extends Fragment implements BlogsListAdapter.OnItemClickListener{

    private RecyclerView mNewsListView;
    private TextView noNewsTextView;
    private ImageView mNoContentIcon;
    private BlogsListAdapter mAdapter;
    private boolean isFav = false;
    private ProgressBar mFooterProgressBar;
    private ProgressBar mProgressBar;
    /**
     * Static and public, so any code can ask the favourites pages to reload; it is cleared before
     * each reload so one request triggers one load.
     */
    public static boolean refreshfavList;
    private ArrayList<RSSItem> rssItems = new ArrayList<>();


    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // The pager calls this when the page becomes current, so a favourites page reloads as it
        // is swiped into view.
        if(visible && isFav && refreshfavList){
            refreshfavList = false;
            loadOfflineBlogs();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isFav && refreshfavList){
            refreshfavList = false;
            // A visible main progress bar means a load is already running; the flag is still
            // cleared, so no second load starts.
            if(mProgressBar.getVisibility() != View.VISIBLE) {
                loadOfflineBlogs();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rss_item_list, container, false);
        mNewsListView = (RecyclerView) view.findViewById(R.id.rss_item_list);
        noNewsTextView = (TextView) view.findViewById(R.id.rss_no_news);
        mNoContentIcon = (ImageView) view.findViewById(R.id.empty_list_icon);
        mFooterProgressBar = (ProgressBar) view.findViewById(R.id.news_feed_footer_progress_bar);
        mProgressBar = (ProgressBar) view.findViewById(R.id.rss_progress_bar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();

        if(bundle != null) {
            rssItems = (ArrayList<RSSItem>) bundle.getSerializable("BLOG_ITEM_LIST");
            // getBoolean gives false when IS_FAV is absent, so a bundle without it gives a normal
            // list.
            isFav = bundle.getBoolean("IS_FAV");
            mAdapter = new BlogsListAdapter(getActivity(),rssItems,this);
            mNewsListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            mNewsListView.setAdapter(mAdapter);

        }
        // Favourites mode ignores the list from the arguments and leaves the empty state to
        // loadOfflineBlogs.
        if(isFav){
            loadOfflineBlogs();
        }else {
            if (rssItems.size() > 0) {
                noNewsTextView.setVisibility(View.GONE);
                mNoContentIcon.setVisibility(View.GONE);
            } else {
                noNewsTextView.setText(ApplicationLevel.getInstance()
                        .getSpString(R.string.no_data_message, "no_data_message"));
                noNewsTextView.setVisibility(View.VISIBLE);
                mNoContentIcon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_no_data_large));
                mNoContentIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(RSSItem item) {
        Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
        intent.putExtra("ITEM",item);
        intent.putExtra("IS_FROM_BLOG",true);
        startActivity(intent);
    }

    /**
     * Reads saved items from GalridexNewsDbHelper off the main thread, replaces the rssItems field
     * and pushes it into the existing adapter. The result string picks the view state: "true"
     * shows items, "no_data" shows the empty state, and "false" appears only when no activity was
     * available.
     */
    public void loadOfflineBlogs(){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mFooterProgressBar.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
            }
            @Override
            protected String doInBackground(Void... params) {
                if(getActivity() == null)
                    return "false";
                // The field itself is replaced, so later code in this fragment sees the database
                // list, not the one from the arguments.
                rssItems = GalridexNewsDbHelper.loadNewsFromDb(getActivity());

                if (rssItems.size() > 0){
                    return "true";
                }

                return "no_data";
            }
            @Override
            protected void onPostExecute(String val){
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.GONE);
                // An empty database list still passes this check, so the adapter is refreshed with
                // no items and the empty-state views are hidden here, then shown again by the
                // no_data branch.
                if(rssItems != null){
                    noNewsTextView.setVisibility(View.GONE);
                    mNoContentIcon.setVisibility(View.GONE);
                    mAdapter.refreshData(rssItems);
                }


                // A "false" result, from a missing activity, matches neither this branch nor an
                // empty list, so the adapter simply keeps the list it was refreshed with above.
                if (val.equals("no_data")){
                    noNewsTextView.setText( ApplicationLevel.getInstance()
                            .getSpString(R.string.no_data_message,"no_data_message"));
                    noNewsTextView.setVisibility(View.VISIBLE);
                    mNoContentIcon.setImageDrawable(mNoContentIcon.getResources()
                            .getDrawable(R.drawable.ic_no_data_large));
                    mNoContentIcon.setVisibility(View.VISIBLE);
                }
            }
        }.execute(null, null, null);

    }
}
