package com.brivavel.shiftdriver.model.pubnub.affiliation.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AffiliationPubNub {

    @Expose
    private String token;
    @Expose
    private String alert;
    @Expose
    private Aps aps;
    /**
     * The JSON key is "pn_gcm"; the field can be renamed freely because SerializedName fixes the
     * key.
     */
    @SerializedName("pn_gcm")
    @Expose
    private PnGcm pnGcm;
    @Expose
    private Payload payload;

    /**
     * @return The token
     */
    public String getToken() {
        return token;
    }

    /**
     * @param token The token
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * @return The alert
     */
    public String getAlert() {
        return alert;
    }

    /**
     * @param alert The alert
     */
    public void setAlert(String alert) {
        this.alert = alert;
    }

    /**
     * @return The aps
     */
    public Aps getAps() {
        return aps;
    }

    /**
     * @param aps The aps
     */
    public void setAps(Aps aps) {
        this.aps = aps;
    }

    /**
     * @return The pnGcm
     */
    public PnGcm getPnGcm() {
        return pnGcm;
    }

    /**
     * @param pnGcm The pn_gcm
     */
    public void setPnGcm(PnGcm pnGcm) {
        this.pnGcm = pnGcm;
    }

    /**
     * @return The payload
     */
    public Payload getPayload() {
        return payload;
    }

    /**
     * @param payload The payload
     */
    public void setPayload(Payload payload) {
        this.payload = payload;
    }
}
