package com.brivavel.shiftdriver.model.routes.json;

import com.google.gson.annotations.Expose;

/**
 * Gson-mapped distance of a leg; text is Google's display text.
 */
public class Distance {

    @Expose
    private String text;

    /**
     * @return The text
     */
    public String getText() {
        return text;
    }

}
