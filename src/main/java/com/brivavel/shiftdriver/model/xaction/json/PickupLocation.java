package com.brivavel.shiftdriver.model.xaction.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped pickup_location of a Transaction; location is the address text.
 */
public class PickupLocation {

	@SerializedName("location")
	@Expose
	private String location;

	/**
	 * 
	 * @return
	 * The location
	 */
	public String getLocation() {
		return location;
	}

}
