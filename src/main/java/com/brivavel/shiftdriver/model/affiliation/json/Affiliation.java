/*
 * Gson model of an affiliation between a selling fleet and a buying fleet, both given as ids, with
 * a fare and an invitation.
 */
package com.brivavel.shiftdriver.model.affiliation.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Affiliation {

    /**
     * Expose only has an effect on a Gson built with excludeFieldsWithoutExposeAnnotation. The
     * plain Gson in AffiliationFactory reads every field regardless.
     */
    @Expose
    private Long id;
    /**
     * Kept as the raw JSON string; no date parsing happens here.
     */
    @Expose
    private String created;
    @Expose
    private String modified;
    /**
     * Maps the JSON key selling_fleet; without SerializedName, Gson would look for sellingFleet.
     */
    @SerializedName("selling_fleet")
    @Expose
    private Long sellingFleet;
    @SerializedName("buying_fleet")
    @Expose
    private Long buyingFleet;
    /**
     * A boxed Double, so a missing fare stays null rather than becoming 0.
     */
    @Expose
    private Double fare;
    @Expose
    private Invitation invitation;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public Long getSellingFleet() {
        return sellingFleet;
    }

    public void setSellingFleet(Long sellingFleet) {
        this.sellingFleet = sellingFleet;
    }

    public Long getBuyingFleet() {
        return buyingFleet;
    }

    public void setBuyingFleet(Long buyingFleet) {
        this.buyingFleet = buyingFleet;
    }

    public Double getFare() {
        return fare;
    }

    public void setFare(Double fare) {
        this.fare = fare;
    }

    public Invitation getInvitation() {
        return invitation;
    }

    public void setInvitation(Invitation invitation) {
        this.invitation = invitation;
    }

}
