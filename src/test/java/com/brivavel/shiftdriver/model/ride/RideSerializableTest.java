/*
 * Writes the test dispatch to an in-memory ObjectOutputStream and reads it back, then checks
 * fields on the copy. Any nested object that is not Serializable makes writeObject throw
 * NotSerializableException and fails the test.
 */
package com.brivavel.shiftdriver.model.ride;

import static org.junit.Assert.assertEquals;

import com.brivavel.shiftdriver.model.ride.json.Ride;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * A Ride travels as a Serializable Intent extra, so every nested type must serialize, and the
 * ride's pickup, dropoff and passenger must survive it.
 */
public class RideSerializableTest {

    @Test
    public void testDispatchSurvivesJavaSerialization() throws Exception {
        Ride ride = RideFactory.createTestDispatch();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(ride);
        out.close();
        Ride copy = (Ride) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // The expected values are those createTestDispatch builds. A delta of 0 demands exact
        // doubles, which holds because Java serialization keeps a double's exact bits.
        assertEquals(Long.valueOf(5509821075816448L), copy.getId());
        assertEquals(46.138714, copy.getPickup().getLat(), 0);
        assertEquals("2015-08-08T13:41:05.979Z", copy.getPickup().getTime());
        assertEquals("Rancon, France", copy.getPickup().getLocation());
        assertEquals(1.2328149, copy.getDropoff().getLng(), 0);
        assertEquals("Test Passenger", copy.getTakenBy().getFullName());
    }
}
