package com.brivavel.shiftdriver.model.ride.json;

import java.io.Serializable;

/**
 * Gson type of Source's "dispatcher" object. No member is read by the app; it must stay
 * Serializable for a Ride to serialize.
 */
public class Dispatcher implements Serializable {

}
