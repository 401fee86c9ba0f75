/*
 * Shows the visible nodes of a TreeStateManager as ListView rows, and turns taps into opening or
 * closing those nodes. The list of visible ids is fetched from the manager in the constructor and
 * fetched again after every toggle in handleItemClick. getCount, getItem, getView and
 * handleItemClick all index into that same list, so a position always refers to the row on screen
 * at the last refresh.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.treeviews.TreeStateManager;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of a book's table of contents as a tree: each visible node is indented by its level and a
 * node with children shows whether it is open. Labels come as "id#label".
 */
public class TocListAdapter extends BaseAdapter {

    /**
     * Indent per tree level in dp. getView turns it into pixels using the display density.
     */
    private static final int INDENT_DP = 20;

    private Activity mActivity;
    private TreeStateManager<Long> mManager;
    private int mNumberOfLevels;
    /**
     * Keyed by node id. Only the text after the first '#' of each value is shown.
     */
    private HashMap<Long, String> mTocList;
    private List<Long> mVisibleIds;

    public TocListAdapter(Activity activity, TreeStateManager<Long> manager, int numberOfLevels, HashMap<Long, String> tocList) {
        mActivity = activity;
        mManager = manager;
        mNumberOfLevels = numberOfLevels;
        mTocList = tocList;
        mVisibleIds = manager.getVisibleList();
    }

    @Override
    public int getCount() {
        return mVisibleIds.size();
    }

    @Override
    public Long getItem(int position) {
        return mVisibleIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The node id itself is the row id, so a row keeps its id when nodes above it open or
        // close.
        return mVisibleIds.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.toc_list_item, parent, false);
        }
        long id = mVisibleIds.get(position);
        TextView indicator = view.findViewById(R.id.toc_item_indicator);
        TextView title = view.findViewById(R.id.toc_item_title);

        String entry = mTocList.get(id);
        // Example: "12#Intro" gives indexOf 2, so the title is "Intro". A value with no '#' gives
        // -1 + 1 = 0 and shows whole. An id missing from the map shows an empty title.
        title.setText(entry == null ? "" : entry.substring(entry.indexOf('#') + 1));

        if (mManager.hasChildren(id)) {
            indicator.setText(mManager.isExpanded(id) ? "\u2212" : "+");
        } else {
            indicator.setText("");
        }
        // deeper levels than the tree was built with keep the deepest indent
        int level = Math.min(mManager.getLevel(id), mNumberOfLevels - 1);
        // Example: level 3 in a tree built with 3 levels is clamped to min(3, 2) = 2. At density
        // 2.0 the indent is 20 * 2 * 2 = 80 px.
        int indent = (int) (INDENT_DP * level * mActivity.getResources().getDisplayMetrics().density);
        // Only the left padding changes. Recycled rows carry the previous row's indent, so it must
        // be set on every bind.
        view.setPadding(indent, view.getPaddingTop(),
                view.getPaddingRight(), view.getPaddingBottom());
        return view;
    }

    /** Opens a closed node or closes an open one; leaves have nothing to toggle. */
    public void handleItemClick(int position) {
        long id = mVisibleIds.get(position);
        if (!mManager.hasChildren(id)) return;
        if (mManager.isExpanded(id)) {
            mManager.collapseChildren(id);
        } else {
            mManager.expandDirectChildren(id);
        }
        // The list is fetched again before notifyDataSetChanged, so the new count and positions
        // match the tree the manager now holds.
        mVisibleIds = mManager.getVisibleList();
        notifyDataSetChanged();
    }
}
