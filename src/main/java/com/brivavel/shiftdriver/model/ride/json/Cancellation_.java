package com.brivavel.shiftdriver.model.ride.json;

import java.io.Serializable;

/**
 * Gson type of DriverFare's "Cancellation" object, a twin of Cancellation. No member is read by
 * the app; it must stay Serializable for a Ride to serialize.
 */
public class Cancellation_ implements Serializable {

}
