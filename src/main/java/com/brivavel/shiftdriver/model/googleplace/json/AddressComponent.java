/*
 * Holds one address part of a Google Place Details answer. Gson fills it from the JSON keys
 * long_name, short_name and types; the class has only getters.
 */
package com.brivavel.shiftdriver.model.googleplace.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped entry of result.address_components.
 */
public class AddressComponent {

    @SerializedName("long_name")
    @Expose
    private String longName;
    @SerializedName("short_name")
    @Expose
    private String shortName;
    /**
     * Starts as an empty list, so getTypes() returns an empty list rather than null when the JSON
     * has no types key.
     */
    @Expose
    private List<String> types = new ArrayList<String>();

    /**
     * @return The longName
     */
    public String getLongName() {
        return longName;
    }

    /**
     * @return The shortName
     */
    public String getShortName() {
        return shortName;
    }

    /**
     * @return The types
     */
    public List<String> getTypes() {
        return types;
    }

}
