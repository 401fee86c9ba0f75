/*
 * Serializable holder of one answer option. The fixed serialVersionUID keeps serialized copies
 * readable while the fields stay the same.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One option of a question: its id, its content keyed by language, and the colour it is shown
 * with (green for a correct choice, red for a wrong one).
 */
public class OptionsEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    private String optionId;
    /**
     * Maps a language key to that language's text. The getter returns this same map, so edits
     * through it change the option.
     */
    private HashMap<String, String> content;
    /**
     * Colour as an int; 0 until set.
     */
    private int color;

    public String getOptionId() {
        return optionId;
    }

    public void setOptionId(String optionId) {
        this.optionId = optionId;
    }

    public HashMap<String, String> getContent() {
        return content;
    }

    public void setContent(HashMap<String, String> content) {
        this.content = content;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
