/*
 * Groups fetched rides into accepted, offers and completed lists, keyed by the ACCEPTED, OFFERS
 * and COMPLETED constants that both fragments use, and orders each list by pickup time.
 */
package com.brivavel.shiftdriver.ui.booking;

import android.support.v4.util.SimpleArrayMap;

import com.brivavel.shiftdriver.model.ride.RideHelper;
import com.brivavel.shiftdriver.model.ride.json.Ride;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RideRowHelper {

  public static final String ACCEPTED = "ACCEPTED";
  public static final String OFFERS = "OFFERS";
  public static final String COMPLETED = "COMPLETED";

  /**
   * Sorts each ride by status: confirmed or ongoing rides go to accepted, done or cancelled rides
   * to completed, and any other status to offers. Accepted rides and offers are kept only while
   * RideHelper.dropoffTimeNotExpired holds. The map always gets all three keys, even when a list
   * is empty. A null array or a null status throws.
   */
  public static SimpleArrayMap<String, List<RideRow>> filterAcceptedOffersCompleted (Ride[] rides) {

    SimpleArrayMap<String, List<RideRow>> mapRides = new SimpleArrayMap<>();

    List<RideRow> ridesAccepted = new ArrayList<>();
    List<RideRow> ridesOffers = new ArrayList<>();
    List<RideRow> ridesCompleted = new ArrayList<>();

    for (Ride ride : rides) {
      switch (ride.getStatus()) {
        case "confirmed":
        case "ongoing":
          if (RideHelper.dropoffTimeNotExpired(ride))
            ridesAccepted.add(new RideRow(ride));
          break;
        case "done":
        case "cancelled":
          ridesCompleted.add(new RideRow(ride));
          break;
        default:
          if (RideHelper.dropoffTimeNotExpired(ride))
            ridesOffers.add(new RideRow(ride));
          break;
      }
    }

    // Accepted rides are sorted earliest pickup first, while offers and completed rides are sorted
    // latest first.
    mapRides.put(ACCEPTED, sort(ridesAccepted, 1));
    mapRides.put(OFFERS, sort(ridesOffers, -1));
    mapRides.put(COMPLETED, sort(ridesCompleted, -1));

    return mapRides;

  }

  /**
   * Sorts the given list in place and returns that same list. The pickup-time comparison is
   * multiplied by the direction, so 1 gives ascending order and -1 gives descending order.
   */
  public static List<RideRow> sort(List<RideRow> rideRows, final int sortDirection) {

    Collections.sort(rideRows, new Comparator<RideRow>() {

      public int compare(RideRow lhs, RideRow rhs) {
        return lhs.ride.getPickup().getTime().compareTo(rhs.ride.getPickup().getTime()) * sortDirection;
      }

    });

    return rideRows;

  }

}
