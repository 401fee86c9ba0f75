/*
 * Keeps the tree as a map from each id to a node record with its parent, depth, ordered children
 * and open flag, under a hidden root of level -1 whose children are the top-level ids. addChild
 * grows the tree, the expand and collapse calls only flip flags, and getVisibleList walks from the
 * root to build a fresh flat list on every call.
 */
package com.galridex.reader.customviews.treeviews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree state kept in memory. A node starts open, so a new tree shows everything until its nodes
 * are collapsed.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    /**
     * Ids are map keys, so they need consistent equals and hashCode; an id added twice gets a new
     * node and is listed under both parents.
     */
    private final Map<T, Node<T>> mNodes = new HashMap<>();
    /**
     * Level -1 makes top-level nodes level 0; the root itself is never stored in mNodes.
     */
    private final Node<T> mRoot = new Node<>(null, -1);

    @Override
    public void addChild(T parent, T child) {
        // A null parent means top level; any other parent must already be added, or getNode
        // throws.
        Node<T> parentNode = parent == null ? mRoot : getNode(parent);
        // Depth is the parent's depth plus one, e.g. a child of a level-0 node gets level 1.
        Node<T> node = new Node<>(parent, parentNode.level + 1);
        mNodes.put(child, node);
        parentNode.children.add(child);
    }

    @Override
    public T getParent(T id) {
        return getNode(id).parent;
    }

    @Override
    public int getLevel(T id) {
        return getNode(id).level;
    }

    @Override
    public boolean hasChildren(T id) {
        return !getNode(id).children.isEmpty();
    }

    @Override
    public boolean isExpanded(T id) {
        return getNode(id).expanded;
    }

    @Override
    public void expandDirectChildren(T id) {
        getNode(id).expanded = true;
    }

    @Override
    public void collapseChildren(T id) {
        Node<T> node = getNode(id);
        // Closing the whole subtree means that re-expanding this node later shows only its direct
        // children, each still closed.
        node.expanded = false;
        for (T child : node.children) {
            collapseChildren(child);
        }
    }

    @Override
    public List<T> getVisibleList() {
        List<T> visible = new ArrayList<>();
        addVisible(mRoot, visible);
        return visible;
    }

    private void addVisible(Node<T> node, List<T> visible) {
        // Pre-order walk: each id is listed before its descendants, and a closed node's
        // descendants are skipped.
        for (T child : node.children) {
            visible.add(child);
            Node<T> childNode = mNodes.get(child);
            if (childNode.expanded) {
                addVisible(childNode, visible);
            }
        }
    }

    private Node<T> getNode(T id) {
        Node<T> node = mNodes.get(id);
        if (node == null) {
            throw new IllegalArgumentException("No tree node " + id);
        }
        return node;
    }

    private static class Node<T> {
        private final T parent;
        private final int level;
        private final List<T> children = new ArrayList<>();
        private boolean expanded = true;

        private Node(T parent, int level) {
            this.parent = parent;
            this.level = level;
        }
    }
}
