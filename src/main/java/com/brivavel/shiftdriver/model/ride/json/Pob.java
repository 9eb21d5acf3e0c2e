package com.brivavel.shiftdriver.model.ride.json;

import java.io.Serializable;

/**
 * Gson type of a ride's "pob" (passenger on board) object. No member is read by the app;
 * it must stay Serializable for a Ride to serialize.
 */
public class Pob implements Serializable {

}
