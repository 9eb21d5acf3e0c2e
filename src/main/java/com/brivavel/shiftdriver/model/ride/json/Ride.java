package com.brivavel.shiftdriver.model.ride.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped ride as sent by the server. Java serialization writes the whole object graph, so
 * every nested type held here must stay Serializable, or writing a Ride throws
 * NotSerializableException. All fields are boxed and stay null when their key is absent.
 */
public class Ride implements Serializable {

    /**
     * Ids are Long. A missing key gives null, and a fractional JSON number fails parsing for the
     * whole Ride.
     */
    @SerializedName("id")
    @Expose
    private Long id;
    @SerializedName("fleet")
    @Expose
    private Long fleet;
    @SerializedName("handling_fleet")
    @Expose
    private Long handlingFleet;
    /**
     * Timestamps are kept as the raw server strings. No parsing or time zone handling happens in
     * this class.
     */
    @SerializedName("created")
    @Expose
    private String created;
    @SerializedName("modified")
    @Expose
    private String modified;
    @SerializedName("booking")
    @Expose
    private Long booking;
    @SerializedName("source")
    @Expose
    private Source source;
    /**
     * dispatchType, productType, status and statusOngoingStage are free strings. Their values are
     * not checked against any fixed set here, so comparisons elsewhere must match the server's
     * spelling exactly.
     */
    @SerializedName("dispatch_type")
    @Expose
    private String dispatchType;
    @SerializedName("product_type")
    @Expose
    private String productType;
    @SerializedName("search_id")
    @Expose
    private Long searchId;
    @SerializedName("energy_type")
    @Expose
    private Long energyType;
    @SerializedName("vehicle_type")
    @Expose
    private Long vehicleType;
    @SerializedName("flight_number")
    @Expose
    private String flightNumber;
    /**
     * This field is a Boolean object, not a primitive. Using a null value in a condition unboxes
     * it and throws NullPointerException, so handle a missing "hiring" key first.
     */
    @SerializedName("hiring")
    @Expose
    private Boolean hiring;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("status_ongoing_stage")
    @Expose
    private String statusOngoingStage;
    /**
     * Defaults to an empty list when the key is absent. An explicit JSON null replaces it with
     * null.
     */
    @SerializedName("carried_out_by")
    @Expose
    private List<Long> carriedOutBy = new ArrayList<Long>();
    @SerializedName("taken_by")
    @Expose
    private TakenBy takenBy;
    @SerializedName("pickup")
    @Expose
    private Pickup pickup;
    @SerializedName("pob")
    @Expose
    private Pob pob;
    @SerializedName("dropoff")
    @Expose
    private Dropoff dropoff;
    /**
     * Actual and estimated distance and duration are separate keys. None is derived from another
     * in this class, so any of them can be null on its own.
     */
    @SerializedName("distance")
    @Expose
    private Double distance;
    @SerializedName("estimated_distance")
    @Expose
    private Double estimatedDistance;
    @SerializedName("duration")
    @Expose
    private Double duration;
    @SerializedName("estimated_duration")
    @Expose
    private Double estimatedDuration;
    /**
     * fare and driverFare are separate objects read from their own keys. This class does not
     * derive one from the other.
     */
    @SerializedName("fare")
    @Expose
    private Fare fare;
    @SerializedName("driver_fare")
    @Expose
    private DriverFare driverFare;
    /**
     * The currency travels beside the amounts as a plain string. total and driverTotal are bare
     * numbers with no currency of their own.
     */
    @SerializedName("currency")
    @Expose
    private String currency;
    /**
     * driverTotal and total are stored as sent. Nothing here recomputes them from the fare fields,
     * so they can differ from a total computed on the client.
     */
    @SerializedName("driver_total")
    @Expose
    private Double driverTotal;
    @SerializedName("total")
    @Expose
    private Double total;

    /**
     * 
     * @return
     *     The id
     */
    public Long getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The fleet
     */
    public Long getFleet() {
        return fleet;
    }

    /**
     * 
     * @param fleet
     *     The fleet
     */
    public void setFleet(Long fleet) {
        this.fleet = fleet;
    }

    /**
     * 
     * @return
     *     The handlingFleet
     */
    public Long getHandlingFleet() {
        return handlingFleet;
    }

    /**
     * 
     * @param handlingFleet
     *     The handling_fleet
     */
    public void setHandlingFleet(Long handlingFleet) {
        this.handlingFleet = handlingFleet;
    }

    /**
     * 
     * @return
     *     The created
     */
    public String getCreated() {
        return created;
    }

    /**
     * 
     * @param created
     *     The created
     */
    public void setCreated(String created) {
        this.created = created;
    }

    /**
     * 
     * @return
     *     The modified
     */
    public String getModified() {
        return modified;
    }

    /**
     * 
     * @param modified
     *     The modified
     */
    public void setModified(String modified) {
        this.modified = modified;
    }

    /**
     * 
     * @return
     *     The booking
     */
    public Long getBooking() {
        return booking;
    }

    /**
     * 
     * @param booking
     *     The booking
     */
    public void setBooking(Long booking) {
        this.booking = booking;
    }

    /**
     * 
     * @return
     *     The source
     */
    public Source getSource() {
        return source;
    }

    /**
     * 
     * @param source
     *     The source
     */
    public void setSource(Source source) {
        this.source = source;
    }

    /**
     * 
     * @return
     *     The dispatchType
     */
    public String getDispatchType() {
        return dispatchType;
    }

    /**
     * 
     * @param dispatchType
     *     The dispatch_type
     */
    public void setDispatchType(String dispatchType) {
        this.dispatchType = dispatchType;
    }

    /**
     * 
     * @return
     *     The productType
     */
    public String getProductType() {
        return productType;
    }

    /**
     * 
     * @param productType
     *     The product_type
     */
    public void setProductType(String productType) {
        this.productType = productType;
    }

    /**
     * 
     * @return
     *     The searchId
     */
    public Long getSearchId() {
        return searchId;
    }

    /**
     * 
     * @param searchId
     *     The search_id
     */
    public void setSearchId(Long searchId) {
        this.searchId = searchId;
    }

    /**
     * 
     * @return
     *     The energyType
     */
    public Long getEnergyType() {
        return energyType;
    }

    /**
     * 
     * @param energyType
     *     The energy_type
     */
    public void setEnergyType(Long energyType) {
        this.energyType = energyType;
    }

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
     *     The flightNumber
     */
    public String getFlightNumber() {
        return flightNumber;
    }

    /**
     * 
     * @param flightNumber
     *     The flight_number
     */
    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    /**
     * 
     * @return
     *     The hiring
     */
    public Boolean getHiring() {
        return hiring;
    }

    /**
     * 
     * @param hiring
     *     The hiring
     */
    public void setHiring(Boolean hiring) {
        this.hiring = hiring;
    }

    /**
     * 
     * @return
     *     The status
     */
    public String getStatus() {
        return status;
    }

    /**
     * 
     * @param status
     *     The status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * 
     * @return
     *     The statusOngoingStage
     */
    public String getStatusOngoingStage() {
        return statusOngoingStage;
    }

    /**
     * 
     * @param statusOngoingStage
     *     The status_ongoing_stage
     */
    public void setStatusOngoingStage(String statusOngoingStage) {
        this.statusOngoingStage = statusOngoingStage;
    }

    /**
     * 
     * @return
     *     The carriedOutBy
     */
    public List<Long> getCarriedOutBy() {
        // Returns the held list itself, so changes by the caller alter this ride.
        return carriedOutBy;
    }

    /**
     * 
     * @param carriedOutBy
     *     The carried_out_by
     */
    public void setCarriedOutBy(List<Long> carriedOutBy) {
        this.carriedOutBy = carriedOutBy;
    }

    /**
     * 
     * @return
     *     The takenBy
     */
    public TakenBy getTakenBy() {
        return takenBy;
    }

    /**
     * 
     * @param takenBy
     *     The taken_by
     */
    public void setTakenBy(TakenBy takenBy) {
        this.takenBy = takenBy;
    }

    /**
     * 
     * @return
     *     The pickup
     */
    public Pickup getPickup() {
        return pickup;
    }

    /**
     * 
     * @param pickup
     *     The pickup
     */
    public void setPickup(Pickup pickup) {
        this.pickup = pickup;
    }

    /**
     * 
     * @return
     *     The pob
     */
    public Pob getPob() {
        return pob;
    }

    /**
     * 
     * @param pob
     *     The pob
     */
    public void setPob(Pob pob) {
        this.pob = pob;
    }

    /**
     * 
     * @return
     *     The dropoff
     */
    public Dropoff getDropoff() {
        return dropoff;
    }

    /**
     * 
     * @param dropoff
     *     The dropoff
     */
    public void setDropoff(Dropoff dropoff) {
        this.dropoff = dropoff;
    }

    /**
     * 
     * @return
     *     The distance
     */
    public Double getDistance() {
        return distance;
    }

    /**
     * 
     * @param distance
     *     The distance
     */
    public void setDistance(Double distance) {
        this.distance = distance;
    }

    /**
     * 
     * @return
     *     The estimatedDistance
     */
    public Double getEstimatedDistance() {
        return estimatedDistance;
    }

    /**
     * 
     * @param estimatedDistance
     *     The estimated_distance
     */
    public void setEstimatedDistance(Double estimatedDistance) {
        this.estimatedDistance = estimatedDistance;
    }

    /**
     * 
     * @return
     *     The duration
     */
    public Double getDuration() {
        return duration;
    }

    /**
     * 
     * @param duration
     *     The duration
     */
    public void setDuration(Double duration) {
        this.duration = duration;
    }

    /**
     * 
     * @return
     *     The estimatedDuration
     */
    public Double getEstimatedDuration() {
        return estimatedDuration;
    }

    /**
     * 
     * @param estimatedDuration
     *     The estimated_duration
     */
    public void setEstimatedDuration(Double estimatedDuration) {
        this.estimatedDuration = estimatedDuration;
    }

    /**
     * 
     * @return
     *     The fare
     */
    public Fare getFare() {
        return fare;
    }

    /**
     * 
     * @param fare
     *     The fare
     */
    public void setFare(Fare fare) {
        this.fare = fare;
    }

    /**
     * 
     * @return
     *     The driverFare
     */
    public DriverFare getDriverFare() {
        return driverFare;
    }

    /**
     * 
     * @param driverFare
     *     The driver_fare
     */
    public void setDriverFare(DriverFare driverFare) {
        this.driverFare = driverFare;
    }

    /**
     * 
     * @return
     *     The currency
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * 
     * @param currency
     *     The currency
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * 
     * @return
     *     The driverTotal
     */
    public Double getDriverTotal() {
        return driverTotal;
    }

    /**
     * 
     * @param driverTotal
     *     The driver_total
     */
    public void setDriverTotal(Double driverTotal) {
        this.driverTotal = driverTotal;
    }

    /**
     * 
     * @return
     *     The total
     */
    public Double getTotal() {
        return total;
    }

    /**
     * 
     * @param total
     *     The total
     */
    public void setTotal(Double total) {
        this.total = total;
    }
}
