/*
 * Holds the result object of a Place Details answer, whose address_components array Gson maps to
 * AddressComponent entries.
 */
package com.brivavel.shiftdriver.model.googleplace.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped "result" of a Place Details answer.
 */
public class Result {

    /**
     * Starts empty, so getAddressComponents() returns an empty list when the key is absent.
     */
    @SerializedName("address_components")
    @Expose
    private List<AddressComponent> addressComponents = new ArrayList<AddressComponent>();

    /**
     * @return The addressComponents
     */
    public List<AddressComponent> getAddressComponents() {
        return addressComponents;
    }

}
