/*
 * Holds the driver-side price terms of a ride as Gson reads them from JSON, and Ride keeps one in
 * its driver_fare field next to a Fare that uses the same keys. Each field is bound to its JSON
 * key by @SerializedName, and @Expose marks it for Gson instances that skip fields without that
 * annotation. No method computes a price: each getter and setter only reads or replaces one field,
 * so any arithmetic over these values is done by callers. Because the class is Serializable, the
 * objects held in its fields must be Serializable too for a whole Ride to go through Java
 * serialization.
 */
package com.brivavel.shiftdriver.model.ride.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DriverFare implements Serializable{

    /**
     * Prices are boxed Doubles, so a key that is missing or sent as null leaves the field null,
     * and unboxing it in arithmetic throws NullPointerException.
     */
    @SerializedName("minimum_price")
    @Expose
    private Double minimumPrice;
    @SerializedName("starting_price")
    @Expose
    private Double startingPrice;
    @SerializedName("per_km_price")
    @Expose
    private Double perKmPrice;
    @SerializedName("per_hour_price")
    @Expose
    private Double perHourPrice;
    @SerializedName("per_hour_waiting_price")
    @Expose
    private Double perHourWaitingPrice;
    @SerializedName("waiting_buffer")
    @Expose
    private Double waitingBuffer;
    @SerializedName("per_hour_hiring_price")
    @Expose
    private Double perHourHiringPrice;
    @SerializedName("tax")
    @Expose
    private Double tax;
    /**
     * Declared as Object, so Gson fills it with whatever generic structure the JSON holds, such as
     * a map for a JSON object or a list for an array; callers must check the runtime type before
     * casting.
     */
    @SerializedName("energy_type_markups")
    @Expose
    private Object energyTypeMarkups;
    /**
     * Starts as an empty list, so when the key is missing the getter returns an empty list rather
     * than null; an explicit JSON null or the setter can still make it null.
     */
    @SerializedName("vehicle_type_markups")
    @Expose
    private List<VehicleTypeMarkup> vehicleTypeMarkups = new ArrayList<VehicleTypeMarkup>();
    /**
     * Unlike the other keys, this one is capitalised. Gson matches names exactly, so JSON that
     * spells it cancellation would leave this field null.
     */
    @SerializedName("Cancellation")
    @Expose
    private Cancellation_ cancellation;

    /**
     * 
     * @return
     *     The minimumPrice
     */
    public Double getMinimumPrice() {
        return minimumPrice;
    }

    /**
     * 
     * @param minimumPrice
     *     The minimum_price
     */
    public void setMinimumPrice(Double minimumPrice) {
        this.minimumPrice = minimumPrice;
    }

    /**
     * 
     * @return
     *     The startingPrice
     */
    public Double getStartingPrice() {
        return startingPrice;
    }

    /**
     * 
     * @param startingPrice
     *     The starting_price
     */
    public void setStartingPrice(Double startingPrice) {
        this.startingPrice = startingPrice;
    }

    /**
     * 
     * @return
     *     The perKmPrice
     */
    public Double getPerKmPrice() {
        return perKmPrice;
    }

    /**
     * 
     * @param perKmPrice
     *     The per_km_price
     */
    public void setPerKmPrice(Double perKmPrice) {
        this.perKmPrice = perKmPrice;
    }

    /**
     * 
     * @return
     *     The perHourPrice
     */
    public Double getPerHourPrice() {
        return perHourPrice;
    }

    /**
     * 
     * @param perHourPrice
     *     The per_hour_price
     */
    public void setPerHourPrice(Double perHourPrice) {
        this.perHourPrice = perHourPrice;
    }

    /**
     * 
     * @return
     *     The perHourWaitingPrice
     */
    public Double getPerHourWaitingPrice() {
        return perHourWaitingPrice;
    }

    /**
     * 
     * @param perHourWaitingPrice
     *     The per_hour_waiting_price
     */
    public void setPerHourWaitingPrice(Double perHourWaitingPrice) {
        this.perHourWaitingPrice = perHourWaitingPrice;
    }

    /**
     * 
     * @return
     *     The waitingBuffer
     */
    public Double getWaitingBuffer() {
        return waitingBuffer;
    }

    /**
     * 
     * @param waitingBuffer
     *     The waiting_buffer
     */
    public void setWaitingBuffer(Double waitingBuffer) {
        this.waitingBuffer = waitingBuffer;
    }

    /**
     * 
     * @return
     *     The perHourHiringPrice
     */
    public Double getPerHourHiringPrice() {
        return perHourHiringPrice;
    }

    /**
     * 
     * @param perHourHiringPrice
     *     The per_hour_hiring_price
     */
    public void setPerHourHiringPrice(Double perHourHiringPrice) {
        this.perHourHiringPrice = perHourHiringPrice;
    }

    /**
     * 
     * @return
     *     The tax
     */
    public Double getTax() {
        return tax;
    }

    /**
     * 
     * @param tax
     *     The tax
     */
    public void setTax(Double tax) {
        this.tax = tax;
    }

    /**
     * 
     * @return
     *     The energyTypeMarkups
     */
    public Object getEnergyTypeMarkups() {
        return energyTypeMarkups;
    }

    /**
     * 
     * @param energyTypeMarkups
     *     The energy_type_markups
     */
    public void setEnergyTypeMarkups(Object energyTypeMarkups) {
        this.energyTypeMarkups = energyTypeMarkups;
    }

    /**
     * 
     * @return
     *     The vehicleTypeMarkups
     */
    public List<VehicleTypeMarkup> getVehicleTypeMarkups() {
        // Returns the stored list itself, so adding or removing items through the result changes
        // this DriverFare.
        return vehicleTypeMarkups;
    }

    /**
     * 
     * @param vehicleTypeMarkups
     *     The vehicle_type_markups
     */
    public void setVehicleTypeMarkups(List<VehicleTypeMarkup> vehicleTypeMarkups) {
        this.vehicleTypeMarkups = vehicleTypeMarkups;
    }

    /**
     * 
     * @return
     *     The cancellation
     */
    public Cancellation_ getCancellation() {
        return cancellation;
    }

    /**
     * 
     * @param cancellation
     *     The Cancellation
     */
    public void setCancellation(Cancellation_ cancellation) {
        // Stores the given reference as is, so later changes to that object show up through this
        // DriverFare.
        this.cancellation = cancellation;
    }

}
