/*
 * Describes where a ride came from, as held in Ride's source field, using two strings and a nested
 * Dispatcher object, each bound to its JSON key by Gson annotations.
 */
package com.brivavel.shiftdriver.model.ride.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Source implements Serializable{

    @SerializedName("api")
    @Expose
    private String api;
    /**
     * Left null when the JSON has no dispatcher key, so check it before reading from it.
     */
    @SerializedName("dispatcher")
    @Expose
    private Dispatcher dispatcher;
    @SerializedName("detail")
    @Expose
    private String detail;

    /**
     * 
     * @return
     *     The api
     */
    public String getApi() {
        return api;
    }

    /**
     * 
     * @param api
     *     The api
     */
    public void setApi(String api) {
        this.api = api;
    }
    /**
     *
     * @return
     *     The detail
     */
    public String getDetail() {
        return detail;
    }

    /**
     *
     * @param detail
     *     The detail
     */
    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * 
     * @return
     *     The dispatcher
     */
    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * 
     * @param dispatcher
     *     The dispatcher
     */
    public void setDispatcher(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

}
