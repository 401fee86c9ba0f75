/*
 * Serializable option row whose checked flag is changed in place, so the list holding the rows
 * keeps the selection state. The fixed serialVersionUID keeps serialized copies readable while the
 * fields stay compatible.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One checkable option of a list: a store filter value with its item count, or a caption or
 * video quality of the player, whose URL is kept in languageKey.
 */
public class FiltersEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    private String label;
    private int count;
    /**
     * Starts false; toggleChecked flips it, so two calls restore the original state.
     */
    private boolean checked;
    /**
     * Holds either a language key or, for player options, a URL; nothing in this class tells the
     * two apart.
     */
    private String languageKey;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getLanguageKey() {
        return languageKey;
    }

    public void setLanguageKey(String languageKey) {
        this.languageKey = languageKey;
    }

    public void toggleChecked() {
        checked = !checked;
    }
}
