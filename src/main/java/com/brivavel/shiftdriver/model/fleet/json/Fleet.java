package com.brivavel.shiftdriver.model.fleet.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped fleet. Serializable: passed as an Intent extra. location_lat/lng may be absent.
 */
public class Fleet implements Serializable {

    @Expose
    private Long id;
    @Expose
    private String name;
    @Expose
    private String address;
    @Expose
    private String description;
    @SerializedName("logo_url")
    @Expose
    private String logoUrl;
    @SerializedName("logo_url_small")
    @Expose
    private String logoUrlSmall;
    @SerializedName("location_lat")
    @Expose
    private Double locationLat;
    @SerializedName("location_lng")
    @Expose
    private Double locationLng;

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
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return The address
     */
    public String getAddress() {
        return address;
    }

    /**
     * @param address The address
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * @return The description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description The description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return The logoUrl
     */
    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * @param logoUrl The logo_url
     */
    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    /**
     * @return The logoUrlSmall
     */
    public String getLogoUrlSmall() {
        return logoUrlSmall;
    }

    /**
     * @param logoUrlSmall The logo_url_small
     */
    public void setLogoUrlSmall(String logoUrlSmall) {
        this.logoUrlSmall = logoUrlSmall;
    }

    /**
     * @return The locationLat
     */
    public Double getLocationLat() {
        return locationLat;
    }

    /**
     * @param locationLat The location_lat
     */
    public void setLocationLat(Double locationLat) {
        this.locationLat = locationLat;
    }

    /**
     * @return The locationLng
     */
    public Double getLocationLng() {
        return locationLng;
    }

    /**
     * @param locationLng The location_lng
     */
    public void setLocationLng(Double locationLng) {
        this.locationLng = locationLng;
    }

}
