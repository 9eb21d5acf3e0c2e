package com.brivavel.shiftdriver.model.pubnub.driver.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped payload of a ride message (kind 4), from PubNub or a GCM "payload" string.
 * Distinct from the affiliation Payload.
 */
public class Payload {

    @SerializedName("ride_id")
    @Expose
    private Long rideId;
    @SerializedName("booking_id")
    @Expose
    private Long bookingId;
    @SerializedName("ride_status")
    @Expose
    private String rideStatus;
    @SerializedName("ride_status_ongoing_stage")
    @Expose
    private String rideStatusOngoingStage;
    @SerializedName("ride_kind")
    @Expose
    private String rideKind;

    /**
     * @return The rideId
     */
    public Long getRideId() {
        return rideId;
    }

    /**
     * @return The bookingId
     */
    public Long getBookingId() {
        return bookingId;
    }

    /**
     * @return The rideStatus
     */
    public String getRideStatus() {
        return rideStatus;
    }

    /**
     * @return The rideStatusOngoingStage
     */
    public String getRideStatusOngoingStage() {
        return rideStatusOngoingStage;
    }

    /**
     * @return The rideKind
     */
    public String getRideKind() {
        return rideKind;
    }

}
