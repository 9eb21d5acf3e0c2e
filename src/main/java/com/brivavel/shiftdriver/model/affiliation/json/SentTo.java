/*
 * Gson model holding the Long fleet value of an invitation's recipient.
 */
package com.brivavel.shiftdriver.model.affiliation.json;

import com.google.gson.annotations.Expose;

public class SentTo {

    @Expose
    private Long fleet;

    public Long getFleet() {
        return fleet;
    }

    public void setFleet(Long fleet) {
        this.fleet = fleet;
    }

}
