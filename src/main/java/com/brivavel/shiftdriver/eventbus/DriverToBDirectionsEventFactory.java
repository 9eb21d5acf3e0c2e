/*
 * Turns one Directions result into a DriverToBDirectionsEvent, always returning a non-null event.
 * The polyline comes from the first route and the duration and distance from that route's first
 * leg, and each is set only when the list it comes from is non-null and non-empty.
 */
package com.brivavel.shiftdriver.eventbus;

import com.brivavel.shiftdriver.model.routes.json.Leg;
import com.brivavel.shiftdriver.model.routes.json.Route;
import com.brivavel.shiftdriver.model.routes.json.Routes;

/**
 * Class builds the {@link DriverToBDirectionsEvent} for binding overview polyline and distance
 * from Driver -> B.
 *
 *
 */
public class DriverToBDirectionsEventFactory {

    public static DriverToBDirectionsEvent
        createFromGoogleDirectionsRoutes(Routes routesDynamicDriverToB) {

        DriverToBDirectionsEvent driverToBDirectionsEvent = new DriverToBDirectionsEvent();

        // Null or empty input leaves all three fields null instead of returning null.
        if(
                routesDynamicDriverToB != null
                        && routesDynamicDriverToB.getRoutes() != null
                        && routesDynamicDriverToB.getRoutes().size() > 0) {

            Route routeStatic = routesDynamicDriverToB.getRoutes().get(0);

            driverToBDirectionsEvent
                    .setOverviewPolylinePointsStaticDriverToB(
                            routeStatic
                                    .getOverviewPolyline()
                                    .getPoints());

            // With no legs, only the polyline is set.
            if(
                routeStatic.getLegs() != null
                    && routeStatic.getLegs().size() > 0) {

                Leg leg = routeStatic.getLegs().get(0);

                driverToBDirectionsEvent
                    .setDurationDriverToB(
                        leg.getDuration().getText());

                driverToBDirectionsEvent
                    .setDistanceDriverToB(
                        leg.getDistance().getText());

            }
        }

        return driverToBDirectionsEvent;
    }

}
