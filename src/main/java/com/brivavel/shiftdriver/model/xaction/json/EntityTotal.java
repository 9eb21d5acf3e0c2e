package com.brivavel.shiftdriver.model.xaction.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped total of one fleet (id is the fleet id). Serializable: passed as an Intent extra.
 */
public class EntityTotal implements Serializable {

	@SerializedName("id")
	@Expose
	private Long id;
	@SerializedName("total")
	@Expose
	private Double total;
	@SerializedName("currency")
	@Expose
	private String currency;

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
	 * @return
	 * The total
	 */
	public Double getTotal() {
		return total;
	}

	/**
	 * 
	 * @return
	 * The currency
	 */
	public String getCurrency() {
		return currency;
	}

}
