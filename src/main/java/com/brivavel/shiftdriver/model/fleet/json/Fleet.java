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
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * @return The address
     */
    public String getAddress() {
        return address;
    }

    /**
     * @return The description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return The logoUrl
     */
    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * @return The logoUrlSmall
     */
    public String getLogoUrlSmall() {
        return logoUrlSmall;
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
