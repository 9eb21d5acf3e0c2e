package com.brivavel.shiftdriver.model.pubnub.affiliation.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Every field is a boxed Long, so a key missing from the JSON leaves null, and unboxing such a
 * getter into a long throws NullPointerException.
 */
public class Payload {

    @Expose
    private Long id;
    @Expose
    private Long kind;
    @Expose
    private Long type;
    /**
     * Snake_case keys map to camelCase fields only through SerializedName; default Gson does no
     * renaming, so without it the field would stay null.
     */
    @SerializedName("affiliation_id")
    @Expose
    private Long affiliationId;
    @SerializedName("selling_fleet")
    @Expose
    private Long sellingFleet;
    @SerializedName("buying_fleet")
    @Expose
    private Long buyingFleet;
    @SerializedName("invitation_status")
    @Expose
    private Long invitationStatus;

    /**
     * @return The id
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id The id
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return The kind
     */
    public Long getKind() {
        return kind;
    }

    /**
     * @param kind The kind
     */
    public void setKind(Long kind) {
        this.kind = kind;
    }

    /**
     * @return The type
     */
    public Long getType() {
        return type;
    }

    /**
     * @param type The type
     */
    public void setType(Long type) {
        this.type = type;
    }

    /**
     * @return The affiliationId
     */
    public Long getAffiliationId() {
        return affiliationId;
    }

    /**
     * @param affiliationId The affiliation_id
     */
    public void setAffiliationId(Long affiliationId) {
        this.affiliationId = affiliationId;
    }

    /**
     * @return The sellingFleet
     */
    public Long getSellingFleet() {
        return sellingFleet;
    }

    /**
     * @param sellingFleet The selling_fleet
     */
    public void setSellingFleet(Long sellingFleet) {
        this.sellingFleet = sellingFleet;
    }

    /**
     * @return The buyingFleet
     */
    public Long getBuyingFleet() {
        return buyingFleet;
    }

    /**
     * @param buyingFleet The buying_fleet
     */
    public void setBuyingFleet(Long buyingFleet) {
        this.buyingFleet = buyingFleet;
    }

    /**
     * @return The invitationStatus
     */
    public Long getInvitationStatus() {
        return invitationStatus;
    }

    /**
     * @param invitationStatus The invitation_status
     */
    public void setInvitationStatus(Long invitationStatus) {
        this.invitationStatus = invitationStatus;
    }

}
