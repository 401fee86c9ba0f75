/*
 * Lets the user type a query and shows the results in tabbed pages whose kind depends on the
 * FROM_TAB extra. The SearchView's submit callback trims the query and hands it to showResults. On
 * the first non-empty query, showResults builds the pager adapter and wires the ViewPager and
 * TabLayout once; after that it only passes each new query to that adapter. mFromTab and the
 * intent's FEED_TYPE take effect only when the adapter is first made.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.SearchResultPagerAdapter;
import com.google.android.material.tabs.TabLayout;

/**
 * Search from the home screen's toolbar. FROM_TAB picks what is searched: the public forum (with
 * its FEED_TYPE), the affiliate links, or, by default, the store, one tab per item type.
 */
public class SearchActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private SearchResultPagerAdapter mPagerAdapter;
    private String mFromTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        mViewPager = findViewById(R.id.search_view_pager);
        mTabLayout = findViewById(R.id.search_tabs);
        // Falls back to an empty string so the equalsIgnoreCase check in showResults never runs on
        // null.
        mFromTab = getIntent().hasExtra("FROM_TAB") ? getIntent().getStringExtra("FROM_TAB") : "";

        SearchView searchView = findViewById(R.id.search_view);
        // Opens the search field expanded so the user can type at once.
        searchView.setIconified(false);
        searchView.setQueryHint(ApplicationLevel.getInstance().getSpString(R.string.search_hint, "search_hint"));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Dropping focus lets the keyboard close before the results appear.
                searchView.clearFocus();
                showResults(query.trim());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView; results change only on submit.
                return false;
            }
        });
    }

    /**
     * The pages are made on the first search; later searches refresh them with the new query.
     */
    private void showResults(String query) {
        // A query that was blank or only spaces arrives here empty after trimming and is ignored,
        // so no empty pages are built.
        if (query.isEmpty()) return;
        if (mPagerAdapter != null) {
            mPagerAdapter.updateSearchQuery(query);
            return;
        }
        mPagerAdapter = new SearchResultPagerAdapter(getSupportFragmentManager(), this, query, mFromTab);
        // The discussion arguments are set before setAdapter so that the pages see FEED_TYPE when
        // they are made.
        if (mFromTab.equalsIgnoreCase(HomeScreenActivity.DISCUSSION_TAB)) {
            Bundle discussionArgs = new Bundle();
            discussionArgs.putString("FEED_TYPE", getIntent().getStringExtra("FEED_TYPE"));
            mPagerAdapter.setDiscussionArgs(discussionArgs);
        }
        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        // With a single page the tab strip is hidden; with two or more it shows.
        mTabLayout.setVisibility(mPagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
