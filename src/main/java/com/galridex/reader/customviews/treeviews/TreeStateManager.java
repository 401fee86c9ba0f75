/*
 * Contract between a tree's structure and its on-screen list: an implementation keeps parent
 * links, depths and open flags per id, and getVisibleList flattens them for display.
 */
package com.galridex.reader.customviews.treeviews;

import java.util.List;

/**
 * Holds a tree of node ids and which nodes are open; the visible list is what a tree list shows.
 */
public interface TreeStateManager<T> {

    /** Adds a node as the last child of parent; a null parent adds a top-level node. */
    void addChild(T parent, T child);

    T getParent(T id);

    /**
     * Top-level nodes are at level 0, which TreeBuilder relies on.
     */
    int getLevel(T id);

    boolean hasChildren(T id);

    boolean isExpanded(T id);

    /** Opens a node, showing its direct children as they were left. */
    void expandDirectChildren(T id);

    /** Closes a node and every node below it. */
    void collapseChildren(T id);

    /** Nodes in tree order, leaving out those under a closed node. */
    List<T> getVisibleList();
}
