/*
 * Wraps a TreeStateManager and remembers the id added last, so that a flat list of ids with
 * levels, given in display order, becomes parent links by climbing back up from that id.
 */
package com.galridex.reader.customviews.treeviews;

/**
 * Fills a TreeStateManager, either node by node in display order with a level each, or by naming
 * a node's parent.
 */
public class TreeBuilder<T> {

    private final TreeStateManager<T> mManager;
    /**
     * Start point for the next sequential add; addRelation also sets it, so the two styles can be
     * mixed.
     */
    private T mLastAddedId;

    public TreeBuilder(TreeStateManager<T> manager) {
        mManager = manager;
    }

    /**
     * Adds the node after the last one added: at level 0 it is a top-level node, otherwise it goes
     * under the nearest node above it that is one level higher.
     */
    public void sequentiallyAddNextNode(T id, int level) {
        T parent = mLastAddedId;
        // Climbs ancestors until one is shallower than the new level, e.g. last added at level 2
        // and new at level 1 climbs to the level-0 ancestor, which becomes the parent.
        while (parent != null && mManager.getLevel(parent) >= level) {
            parent = mManager.getParent(parent);
        }
        if (level > 0 && parent == null) {
            throw new IllegalStateException("Node " + id + " at level " + level + " has no parent");
        }
        mManager.addChild(parent, id);
        mLastAddedId = id;
    }

    /** Adds child as the last child of parent. */
    public void addRelation(T parent, T child) {
        mManager.addChild(parent, child);
        mLastAddedId = child;
    }
}
