/*
 * Wraps one Ride as a list row; the adapters read its ride field directly.
 */
package com.brivavel.shiftdriver.ui.booking;

import com.brivavel.shiftdriver.model.ride.json.Ride;

public class RideRow {

  Ride ride;

  public RideRow(Ride ride) {
    this.ride = ride;
  }

}
