package com.brivavel.shiftdriver.model.routes.json;

import com.google.gson.annotations.Expose;

/**
 * Gson-mapped duration of a leg; text is Google's display text.
 */
public class Duration {

    @Expose
    private String text;

    /**
     * @return The text
     */
    public String getText() {
        return text;
    }

}
