/*
 * Extends ListView with one click listener, set in the constructor, that forwards the tapped
 * position to the adapter only while the collapsible flag is on and the adapter is a
 * TocListAdapter.
 */
package com.galridex.reader.customviews.treeviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.galridex.reader.adapters.TocListAdapter;

/**
 * List that shows a tree through a TocListAdapter; when collapsible, tapping a node with children
 * opens or closes it.
 */
public class TreeViewList extends ListView {

    /**
     * Defaults to false, so taps are not forwarded until setCollapsible(true).
     */
    private boolean mCollapsible;

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener((parent, view, position, id) -> {
            if (mCollapsible && getAdapter() instanceof TocListAdapter) {
                ((TocListAdapter) getAdapter()).handleItemClick(position);
            }
        });
    }

    public void setCollapsible(boolean collapsible) {
        mCollapsible = collapsible;
    }
}
