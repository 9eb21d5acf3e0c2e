/*
 * Parses hand-written Directions JSON with RoutesFactory and passes the result to the two event
 * factories, then reads back the fields each event exposes. The second case gives a ZERO_RESULTS
 * answer with an empty routes array, and the factory must cope with it without throwing.
 */
package com.brivavel.shiftdriver.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivavel.shiftdriver.model.routes.RoutesFactory;
import com.brivavel.shiftdriver.model.routes.json.Routes;

import org.junit.Test;

/**
 * A Google Directions answer must reach the map events as the first route's overview polyline and
 * the first leg's distance and duration texts.
 */
public class DirectionsAnswerTest {

    /**
     * The polyline is kept in one constant, so the assertions compare against exactly the string
     * embedded in ANSWER.
     */
    private static final String POINTS = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";

    /**
     * A second route with another polyline and no legs follows the first, so a factory reading any
     * route but the first fails the equality checks.
     */
    private static final String ANSWER = "{\"geocoded_waypoints\":[],\"routes\":[{\"summary\":\"D1\","
            + "\"overview_polyline\":{\"points\":\"" + POINTS + "\"},"
            + "\"legs\":[{\"distance\":{\"text\":\"6.2 km\",\"value\":6225},"
            + "\"duration\":{\"text\":\"14 mins\",\"value\":840},\"steps\":[]}]},"
            + "{\"overview_polyline\":{\"points\":\"other\"},\"legs\":[]}],\"status\":\"OK\"}";

    @Test
    public void firstRouteAndLegReachTheDriverToAEvent() {
        Routes routes = RoutesFactory.create(ANSWER);

        // The same Routes is passed for both route arguments, which is why the static A-to-B and
        // the dynamic driver-to-A polylines both expect POINTS.
        DriverToADirectionsEvent event = DriverToADirectionsEventFactory
                .createFromGoogleDirectionsRoutes(routes, routes, null, null, true);

        assertEquals(POINTS, event.getOverviewPolylinePointsStaticAToB());
        assertEquals(POINTS, event.getOverviewPolylinePointsDynamicDriverToA());
        assertEquals("6.2 km", event.getDistanceDriverToA());
        assertEquals("14 mins", event.getDurationDriverToA());
    }

    @Test
    public void noRouteLeavesTheDriverToBEventEmpty() {
        Routes routes = RoutesFactory.create("{\"geocoded_waypoints\":[],\"routes\":[],\"status\":\"ZERO_RESULTS\"}");

        DriverToBDirectionsEvent event = DriverToBDirectionsEventFactory.createFromGoogleDirectionsRoutes(routes);

        assertNull(event.getOverviewPolylinePointsStaticDriverToB());
        assertNull(event.getDistanceDriverToB());
    }
}
