package com.brivavel.shiftdriver.model.pubnub.driver;

import static org.junit.Assert.assertEquals;

import com.brivavel.shiftdriver.model.pubnub.driver.json.DriverPubNub;
import com.brivavel.shiftdriver.model.pubnub.driver.json.Payload;
import com.brivavel.shiftdriver.model.pubnub.driver.json.PayloadFactory;

import org.junit.Test;

/**
 * A ride message (payload kind 4) must give RideStateMachineManager.dispatchRide the token it
 * confirms, and the ride id, status and kind it switches on.
 */
public class RideOfferMessageTest {

    private static final String PAYLOAD = "{\"kind\":4,\"ride_id\":5509821075816448,"
            + "\"booking_id\":6422457602801664,\"ride_status\":\"dispatched\","
            + "\"ride_status_ongoing_stage\":\"\",\"ride_kind\":\"ondemand\"}";

    @Test
    public void pubNubRideOfferGivesWhatDispatchRideReads() {
        String message = "{\"token\":\"nt-42\",\"alert\":\"New ride\",\"aps\":{\"alert\":\"New ride\"},"
                + "\"pn_gcm\":{\"data\":{\"alert\":\"New ride\"}},\"payload\":" + PAYLOAD + "}";

        DriverPubNub driverPubNub = DriverPubNubFactory.create(message);
        Payload payload = driverPubNub.getPayload();

        assertEquals("nt-42", driverPubNub.getToken());
        assertEquals(Long.valueOf(5509821075816448L), payload.getRideId());
        assertEquals(Long.valueOf(6422457602801664L), payload.getBookingId());
        assertEquals("dispatched", payload.getRideStatus());
        assertEquals("ondemand", payload.getRideKind());
    }

    @Test
    public void gcmPayloadStringGivesTheSameRide() {
        Payload payload = PayloadFactory.create(PAYLOAD.replace("dispatched", "cancelled"));

        assertEquals(Long.valueOf(5509821075816448L), payload.getRideId());
        assertEquals("cancelled", payload.getRideStatus());
    }
}
