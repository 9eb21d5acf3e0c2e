/*
 * Turns a Directions result into a RouteEvent holding the first route's polyline and its first
 * leg's duration and distance texts. Unlike the driver-to-A and driver-to-B factories, it returns
 * null when there is no route at all.
 */
package com.brivavel.shiftdriver.eventbus;

import com.brivavel.shiftdriver.model.routes.json.Leg;
import com.brivavel.shiftdriver.model.routes.json.Route;
import com.brivavel.shiftdriver.model.routes.json.Routes;

/**
 * Class builds the {@link RouteEvent} from the Google Directions API response.
 *
 *
 */
public class RouteEventFactory {

    public static RouteEvent
        createFromGoogleDirectionsRoutes(Routes routes) {

        // Stays null unless at least one route exists, so callers must check the result for null.
        RouteEvent routeEvent = null;

        if(
            routes != null
                && routes.getRoutes() != null
                    && routes.getRoutes().size() > 0) {

            routeEvent = new RouteEvent();

            Route route = routes.getRoutes().get(0);

            routeEvent.
                setOverviewPolylinePoints(
                    route
                        .getOverviewPolyline()
                            .getPoints());

            // A route with no legs yields an event that has a polyline but null duration and
            // distance.
            if(route.getLegs() != null
                && route.getLegs().size() > 0) {

                Leg leg = route.getLegs().get(0);

                routeEvent.setDuration(leg.getDuration().getText());

                routeEvent.setDistance(leg.getDistance().getText());

            }
        }

        return routeEvent;
    }

}
