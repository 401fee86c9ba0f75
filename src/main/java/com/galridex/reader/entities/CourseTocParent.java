/*
 * Adapts a course table-of-contents entry to the expandable list library's Parent interface. The
 * adapter reads getChildList for the rows under the entry and isInitiallyExpanded for its opening
 * state.
 */
package com.galridex.reader.entities;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.util.List;

/**
 * One top-level entry of a course table of contents (a section or a single item) with the items
 * listed under it; the expandable lists show the children when the row is opened.
 */
public class CourseTocParent implements Parent<CourseTocItem> {

    private CourseTocItem item;
    private List<CourseTocItem> childList;

    public CourseTocParent(CourseTocItem item, List<CourseTocItem> childList) {
        this.item = item;
        // The list is kept by reference, so later changes made by the caller show up in the
        // expanded rows.
        this.childList = childList;
    }

    public CourseTocItem getItem() {
        return item;
    }

    @Override
    public List<CourseTocItem> getChildList() {
        return childList;
    }

    @Override
    public boolean isInitiallyExpanded() {
        // Every entry starts collapsed until the user opens it.
        return false;
    }
}
