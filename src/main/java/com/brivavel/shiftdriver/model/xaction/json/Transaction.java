package com.brivavel.shiftdriver.model.xaction.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Transaction {

	@SerializedName("id")
	@Expose
	private Long id;
	/**
	 * Kept as the raw JSON strings; no date parsing happens in this class.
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
	@SerializedName("ride")
	@Expose
	private Long ride;
	@SerializedName("selling_entity_kind")
	@Expose
	private Long sellingEntityKind;
	@SerializedName("selling_entity")
	@Expose
	private Long sellingEntity;
	@SerializedName("seller_is_driver")
	@Expose
	private Boolean sellerIsDriver;
	@SerializedName("buying_entity_kind")
	@Expose
	private Long buyingEntityKind;
	@SerializedName("buying_entity")
	@Expose
	private Long buyingEntity;
	@SerializedName("currency")
	@Expose
	private String currency;
	/**
	 * Double, so it is null when absent and not exact for decimal fractions. Read it together with
	 * currency.
	 */
	@SerializedName("total")
	@Expose
	private Double total;
	@SerializedName("invoice_id")
	@Expose
	private Long invoiceId;
	@SerializedName("invoice_url")
	@Expose
	private String invoiceUrl;
	@SerializedName("charge_method")
	@Expose
	private String chargeMethod;
	@SerializedName("charge_status")
	@Expose
	private String chargeStatus;
	@SerializedName("charge_paid")
	@Expose
	private Boolean chargePaid;
	@SerializedName("charge_error")
	@Expose
	private String chargeError;
	/**
	 * Nested object, null when the key is missing.
	 */
	@SerializedName("pickup_location")
	@Expose
	private PickupLocation pickupLocation;

	/**
	 * 
	 * @return
	 * The id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * 
	 * @param id
	 * The id
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * 
	 * @return
	 * The created
	 */
	public String getCreated() {
		return created;
	}

	/**
	 * 
	 * @param created
	 * The created
	 */
	public void setCreated(String created) {
		this.created = created;
	}

	/**
	 * 
	 * @return
	 * The modified
	 */
	public String getModified() {
		return modified;
	}

	/**
	 * 
	 * @param modified
	 * The modified
	 */
	public void setModified(String modified) {
		this.modified = modified;
	}

	/**
	 * 
	 * @return
	 * The booking
	 */
	public Long getBooking() {
		return booking;
	}

	/**
	 * 
	 * @param booking
	 * The booking
	 */
	public void setBooking(Long booking) {
		this.booking = booking;
	}

	/**
	 * 
	 * @return
	 * The ride
	 */
	public Long getRide() {
		return ride;
	}

	/**
	 * 
	 * @param ride
	 * The ride
	 */
	public void setRide(Long ride) {
		this.ride = ride;
	}

	/**
	 * 
	 * @return
	 * The sellingEntityKind
	 */
	public Long getSellingEntityKind() {
		return sellingEntityKind;
	}

	/**
	 * 
	 * @param sellingEntityKind
	 * The selling_entity_kind
	 */
	public void setSellingEntityKind(Long sellingEntityKind) {
		this.sellingEntityKind = sellingEntityKind;
	}

	/**
	 * 
	 * @return
	 * The sellingEntity
	 */
	public Long getSellingEntity() {
		return sellingEntity;
	}

	/**
	 * 
	 * @param sellingEntity
	 * The selling_entity
	 */
	public void setSellingEntity(Long sellingEntity) {
		this.sellingEntity = sellingEntity;
	}

	/**
	 * 
	 * @return
	 * The sellerIsDriver
	 */
	public Boolean getSellerIsDriver() {
		// May be null. Unboxing it directly in a condition would throw NullPointerException.
		return sellerIsDriver;
	}

	/**
	 * 
	 * @param sellerIsDriver
	 * The seller_is_driver
	 */
	public void setSellerIsDriver(Boolean sellerIsDriver) {
		this.sellerIsDriver = sellerIsDriver;
	}

	/**
	 * 
	 * @return
	 * The buyingEntityKind
	 */
	public Long getBuyingEntityKind() {
		return buyingEntityKind;
	}

	/**
	 * 
	 * @param buyingEntityKind
	 * The buying_entity_kind
	 */
	public void setBuyingEntityKind(Long buyingEntityKind) {
		this.buyingEntityKind = buyingEntityKind;
	}

	/**
	 * 
	 * @return
	 * The buyingEntity
	 */
	public Long getBuyingEntity() {
		return buyingEntity;
	}

	/**
	 * 
	 * @param buyingEntity
	 * The buying_entity
	 */
	public void setBuyingEntity(Long buyingEntity) {
		this.buyingEntity = buyingEntity;
	}

	/**
	 * 
	 * @return
	 * The currency
	 */
	public String getCurrency() {
		return currency;
	}

	/**
	 * 
	 * @param currency
	 * The currency
	 */
	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/**
	 * 
	 * @return
	 * The total
	 */
	public Double getTotal() {
		// May be null. Unboxing to double without a check throws NullPointerException.
		return total;
	}

	/**
	 * 
	 * @param total
	 * The total
	 */
	public void setTotal(Double total) {
		this.total = total;
	}

	/**
	 * 
	 * @return
	 * The invoiceId
	 */
	public Long getInvoiceId() {
		return invoiceId;
	}

	/**
	 * 
	 * @param invoiceId
	 * The invoice_id
	 */
	public void setInvoiceId(Long invoiceId) {
		this.invoiceId = invoiceId;
	}

	/**
	 * 
	 * @return
	 * The invoiceUrl
	 */
	public String getInvoiceUrl() {
		return invoiceUrl;
	}

	/**
	 * 
	 * @param invoiceUrl
	 * The invoice_url
	 */
	public void setInvoiceUrl(String invoiceUrl) {
		this.invoiceUrl = invoiceUrl;
	}

	/**
	 * 
	 * @return
	 * The chargeMethod
	 */
	public String getChargeMethod() {
		return chargeMethod;
	}

	/**
	 * 
	 * @param chargeMethod
	 * The charge_method
	 */
	public void setChargeMethod(String chargeMethod) {
		this.chargeMethod = chargeMethod;
	}

	/**
	 * 
	 * @return
	 * The chargeStatus
	 */
	public String getChargeStatus() {
		return chargeStatus;
	}

	/**
	 * 
	 * @param chargeStatus
	 * The charge_status
	 */
	public void setChargeStatus(String chargeStatus) {
		this.chargeStatus = chargeStatus;
	}

	/**
	 * 
	 * @return
	 * The chargePaid
	 */
	public Boolean getChargePaid() {
		// May be null, which is distinct from false.
		return chargePaid;
	}

	/**
	 * 
	 * @param chargePaid
	 * The charge_paid
	 */
	public void setChargePaid(Boolean chargePaid) {
		this.chargePaid = chargePaid;
	}

	/**
	 * 
	 * @return
	 * The chargeError
	 */
	public String getChargeError() {
		return chargeError;
	}

	/**
	 * 
	 * @param chargeError
	 * The charge_error
	 */
	public void setChargeError(String chargeError) {
		this.chargeError = chargeError;
	}

	/**
	 * 
	 * @return
	 * The pickupLocation
	 */
	public PickupLocation getPickupLocation() {
		return pickupLocation;
	}

	/**
	 * 
	 * @param pickupLocation
	 * The pickup_location
	 */
	public void setPickupLocation(PickupLocation pickupLocation) {
		this.pickupLocation = pickupLocation;
	}

}
