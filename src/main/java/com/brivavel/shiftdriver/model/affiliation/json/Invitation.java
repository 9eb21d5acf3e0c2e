/*
 * Gson model of the invitation inside an affiliation: who it was sent to and a numeric status.
 */
package com.brivavel.shiftdriver.model.affiliation.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Invitation {

    /**
     * Reads the JSON key sent_to.
     */
    @SerializedName("sent_to")
    @Expose
    private SentTo sentTo;
    /**
     * Kept as a raw number; its meaning is not defined here.
     */
    @Expose
    private Long status;

    public SentTo getSentTo() {
        return sentTo;
    }

    public void setSentTo(SentTo sentTo) {
        this.sentTo = sentTo;
    }

    public Long getStatus() {
        return status;
    }

    public void setStatus(Long status) {
        this.status = status;
    }

}
