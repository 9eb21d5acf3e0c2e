/*
 * Builds a DriverToADirectionsEvent from two Directions results, pickup-to-drop-off and
 * driver-to-pickup, plus the locations and camera flag. It always returns a non-null event: the
 * locations and flag are set first, then each route result is read only when it has at least one
 * route. Only the first route is used, and from the driver route only its first leg supplies
 * duration and distance. Any part that is missing leaves the matching field null.
 */
package com.brivavel.shiftdriver.eventbus;

import android.location.Location;

import com.brivavel.shiftdriver.model.routes.json.Leg;
import com.brivavel.shiftdriver.model.routes.json.Route;
import com.brivavel.shiftdriver.model.routes.json.Routes;

/**
 * Class builds the DriverToADirectionsEvent for binding the
 * overview polyline points of both A -> B and Driver -> A
 *
 *
 */
public class DriverToADirectionsEventFactory {

    public static DriverToADirectionsEvent
        createFromGoogleDirectionsRoutes(Routes routesStaticAToB,
                                         Routes routesDynamicDriverToA,
                                         Location pickupLocation,
                                         Location dropoffLocation,
                                         boolean moveCamera) {

        DriverToADirectionsEvent driverToADirectionsEvent = new DriverToADirectionsEvent();

        driverToADirectionsEvent.setMoveCamera(moveCamera);

        driverToADirectionsEvent.setPickupLocation(pickupLocation);

        driverToADirectionsEvent.setDropoffLocation(dropoffLocation);

        // A null Routes, a null list or an empty list skips this block and leaves the A-to-B
        // polyline null. With two routes returned, only index 0 is read.
        if(
            routesStaticAToB != null
                && routesStaticAToB.getRoutes() != null
                && routesStaticAToB.getRoutes().size() > 0) {

            Route routeStatic = routesStaticAToB.getRoutes().get(0);

            driverToADirectionsEvent
                .setOverviewPolylinePointsStaticAToB(
                    routeStatic
                        .getOverviewPolyline()
                            .getPoints());

        }

        // Handled separately from the A-to-B result, so either one can be present without the
        // other.
        if(
            routesDynamicDriverToA != null
                && routesDynamicDriverToA.getRoutes() != null
                && routesDynamicDriverToA.getRoutes().size() > 0) {

            Route routeDynamic = routesDynamicDriverToA.getRoutes().get(0);

            driverToADirectionsEvent
                .setOverviewPolylinePointsDynamicDriverToA(
                        routeDynamic
                            .getOverviewPolyline()
                                .getPoints());

            // With a route that has no legs, the polyline is still set but the duration and
            // distance stay null.
            if(
                routeDynamic.getLegs() != null
                    && routeDynamic.getLegs().size() > 0) {

                Leg leg = routeDynamic.getLegs().get(0);

                driverToADirectionsEvent
                    .setDurationDriverToA(
                        leg.getDuration().getText());

                driverToADirectionsEvent
                    .setDistanceDriverToA(
                        leg.getDistance().getText());
            }
        }

        // Returned even when both route results were empty, carrying just the locations and the
        // camera flag.
        return driverToADirectionsEvent;
    }

}
