package com.brivavel.shiftdriver.model.crumb.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped location breadcrumb POSTed to /crumbs/new.
 */
public class Crumb {

    @SerializedName("driver_id")
    @Expose
    private Long driverId;
    @SerializedName("vehicle_id")
    @Expose
    private Long vehicleId;
    @SerializedName("driver_available")
    @Expose
    private Boolean driverAvailable;
    @Expose
    private Boolean busy;
    @Expose
    private Double lat;
    @Expose
    private Double lng;

    /**
     * @param driverId The driver_id
     */
    public void setDriverId(Long driverId) {
        this.driverId = driverId;
    }

    /**
     * @param vehicleId The vehicle_id
     */
    public void setVehicleId(Long vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * @param driverAvailable The driver_available
     */
    public void setDriverAvailable(Boolean driverAvailable) {
        this.driverAvailable = driverAvailable;
    }

    /**
     * @param busy The busy
     */
    public void setBusy(Boolean busy) {
        this.busy = busy;
    }

    /**
     * @param lat The lat
     */
    public void setLat(Double lat) {
        this.lat = lat;
    }

    /**
     * @param lng The lng
     */
    public void setLng(Double lng) {
        this.lng = lng;
    }

}
