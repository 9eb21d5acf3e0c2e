package com.brivavel.shiftdriver.model.vehicle.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped vehicle. Serializable: passed as an Intent extra and held by VehicleRow.
 * type, size_type and energy_type are app-data ids; color is the label.
 */
public class Vehicle implements Serializable {

    @SerializedName("vehicle_id")
    @Expose
    private Long vehicleId;
    @SerializedName("fleet_id")
    @Expose
    private Long fleetId;
    @Expose
    private String make;
    @Expose
    private String model;
    @Expose
    private Long type;
    @SerializedName("size_type")
    @Expose
    private Long sizeType;
    @SerializedName("energy_type")
    @Expose
    private Long energyType;
    @Expose
    private String color;
    @Expose
    private String vin;
    @SerializedName("license_plate")
    @Expose
    private String licensePlate;
    @Expose
    private Long year;
    @Expose
    private Long capacity;
    @SerializedName("photo_url_small")
    @Expose
    private String photoUrlSmall;
    @SerializedName("photo_url_medium")
    @Expose
    private String photoUrlMedium;
    @SerializedName("photo_url_big")
    @Expose
    private String photoUrlBig;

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
     * @param fleetId The fleet_id
     */
    public void setFleetId(Long fleetId) {
        this.fleetId = fleetId;
    }

    /**
     * @return The make
     */
    public String getMake() {
        return make;
    }

    /**
     * @param make The make
     */
    public void setMake(String make) {
        this.make = make;
    }

    /**
     * @return The model
     */
    public String getModel() {
        return model;
    }

    /**
     * @param model The model
     */
    public void setModel(String model) {
        this.model = model;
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
     * @return The sizeType
     */
    public Long getSizeType() {
        return sizeType;
    }

    /**
     * @param sizeType The size_type
     */
    public void setSizeType(Long sizeType) {
        this.sizeType = sizeType;
    }

    /**
     * @return The energyType
     */
    public Long getEnergyType() {
        return energyType;
    }

    /**
     * @param energyType The energy_type
     */
    public void setEnergyType(Long energyType) {
        this.energyType = energyType;
    }

    /**
     * @return The color
     */
    public String getColor() {
        return color;
    }

    /**
     * @param color The color
     */
    public void setColor(String color) {
        this.color = color;
    }

    /**
     * @return The vin
     */
    public String getVin() {
        return vin;
    }

    /**
     * @param vin The vin
     */
    public void setVin(String vin) {
        this.vin = vin;
    }

    /**
     * @return The licensePlate
     */
    public String getLicensePlate() {
        return licensePlate;
    }

    /**
     * @param licensePlate The license_plate
     */
    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    /**
     * @return The year
     */
    public Long getYear() {
        return year;
    }

    /**
     * @param year The year
     */
    public void setYear(Long year) {
        this.year = year;
    }

    /**
     * @return The capacity
     */
    public Long getCapacity() {
        return capacity;
    }

    /**
     * @param capacity The capacity
     */
    public void setCapacity(Long capacity) {
        this.capacity = capacity;
    }

    /**
     * @return The photoUrlSmall
     */
    public String getPhotoUrlSmall() {
        return photoUrlSmall;
    }

    /**
     * @return The photoUrlMedium
     */
    public String getPhotoUrlMedium() {
        return photoUrlMedium;
    }

    /**
     * @return The photoUrlBig
     */
    public String getPhotoUrlBig() {
        return photoUrlBig;
    }

}
