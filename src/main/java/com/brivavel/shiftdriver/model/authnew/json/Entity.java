package com.brivavel.shiftdriver.model.authnew.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped driver entity inside AuthNew, also sent as "driver" on sign-up; auth.json.Driver
 * adds logo_url_small.
 */
public class Entity {

    @Expose
    private Long id;
    @Expose
    private String name;
    @Expose
    private String email;
    @Expose
    private String address;
    @Expose
    private String city;
    @Expose
    private String country;
    @SerializedName("mobile_phone_number")
    @Expose
    private String mobilePhoneNumber;
    @Expose
    private Long size;
    @Expose
    private String state;
    @SerializedName("logo_url")
    @Expose
    private String logoUrl;
    @SerializedName("act_like_a_driver")
    @Expose
    private Boolean actLikeADriver;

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
     * @return The email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email The email
     */
    public void setEmail(String email) {
        this.email = email;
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
     * @return The city
     */
    public String getCity() {
        return city;
    }

    /**
     * @param city The city
     */
    public void setCity(String city) {
        this.city = city;
    }

    /**
     * @return The country
     */
    public String getCountry() {
        return country;
    }

    /**
     * @param country The country
     */
    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * @return The mobilePhoneNumber
     */
    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    /**
     * @param mobilePhoneNumber The mobile_phone_number
     */
    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    /**
     * @return The size
     */
    public Long getSize() {
        return size;
    }

    /**
     * @param size The size
     */
    public void setSize(Long size) {
        this.size = size;
    }

    /**
     * @return The state
     */
    public String getState() {
        return state;
    }

    /**
     * @param state The state
     */
    public void setState(String state) {
        this.state = state;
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
     * @return The actLikeADriver
     */
    public Boolean getActLikeADriver() {
        return actLikeADriver;
    }

    /**
     * @param actLikeADriver The act_like_a_driver
     */
    public void setActLikeADriver(Boolean actLikeADriver) {
        this.actLikeADriver = actLikeADriver;
    }

}
