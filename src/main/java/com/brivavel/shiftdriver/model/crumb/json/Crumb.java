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
     * @return The driverId
     */
    public Long getDriverId() {
        return driverId;
    }

    /**
     * @param driverId The driver_id
     */
    public void setDriverId(Long driverId) {
        this.driverId = driverId;
    }

    /**
     * @return The vehicleId
     */
    public Long getVehicleId() {
        return vehicleId;
    }

    /**
     * @param vehicleId The vehicle_id
     */
    public void setVehicleId(Long vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * @return The driverAvailable
     */
    public Boolean getDriverAvailable() {
        return driverAvailable;
    }

    /**
     * @param driverAvailable The driver_available
     */
    public void setDriverAvailable(Boolean driverAvailable) {
        this.driverAvailable = driverAvailable;
    }

    /**
     * @return The busy
     */
    public Boolean getBusy() {
        return busy;
    }

    /**
     * @param busy The busy
     */
    public void setBusy(Boolean busy) {
        this.busy = busy;
    }

    /**
     * @return The lat
     */
    public Double getLat() {
        return lat;
    }

    /**
     * @param lat The lat
     */
    public void setLat(Double lat) {
        this.lat = lat;
    }

    /**
     * @return The lng
     */
    public Double getLng() {
        return lng;
    }

    /**
     * @param lng The lng
     */
    public void setLng(Double lng) {
        this.lng = lng;
    }

}
