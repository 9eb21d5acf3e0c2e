/*
 * One entry in the vehicle_type_markups list of a Fare or DriverFare, pairing a vehicle type id
 * with a markup value read from JSON by Gson.
 */
package com.brivavel.shiftdriver.model.ride.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VehicleTypeMarkup implements Serializable{

    /**
     * A boxed Long, like Ride's vehicle_type, so compare the two with equals, since == on Long
     * objects tests identity.
     */
    @SerializedName("vehicle_type")
    @Expose
    private Long vehicleType;
    @SerializedName("markup")
    @Expose
    private Double markup;

    /**
     * 
     * @return
     *     The vehicleType
     */
    public Long getVehicleType() {
        return vehicleType;
    }

    /**
     * 
     * @param vehicleType
     *     The vehicle_type
     */
    public void setVehicleType(Long vehicleType) {
        this.vehicleType = vehicleType;
    }

    /**
     * 
     * @return
     *     The markup
     */
    public Double getMarkup() {
        return markup;
    }

    /**
     * 
     * @param markup
     *     The markup
     */
    public void setMarkup(Double markup) {
        this.markup = markup;
    }

}
