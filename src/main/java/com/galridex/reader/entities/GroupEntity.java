/*
 * Serializable holder of a group's id, name and active flag. Each instance keeps its own flag, and
 * no method here ensures that only one group is active at a time.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A discussion group (circle) or a feed filter tag; the active one is the current filter.
 */
public class GroupEntity implements Serializable {

    private String groupId;
    private String groupName;
    /**
     * Defaults to false; it is written through setIsActive and read through isActive.
     */
    private boolean isActive;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean active) {
        isActive = active;
    }
}
