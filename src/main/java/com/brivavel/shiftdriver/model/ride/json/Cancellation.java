package com.brivavel.shiftdriver.model.ride.json;

import java.io.Serializable;

/**
 * Gson type of Fare's "Cancellation" object. No member is read by the app; it must stay
 * Serializable for a Ride to serialize.
 */
public class Cancellation implements Serializable {

}
