/*
 * Tests the map fragment inside MapActivity in two cases: a camera action on a fragment whose map
 * never became ready, and the driver marker and camera following the device's location. The
 * location test gets the GoogleMap through the MapView's own getMapAsync. It then reads the camera
 * position, and the fragment's private driverMarker field by reflection.
 */
package com.brivavel.shiftdriver.ui.fragment;

import static com.brivavel.shiftdriver.JobTestSupport.deviceAt;
import static com.brivavel.shiftdriver.JobTestSupport.idleUntil;
import static com.brivavel.shiftdriver.JobTestSupport.newProcess;
import static com.brivavel.shiftdriver.JobTestSupport.pump;
import static com.brivavel.shiftdriver.JobTestSupport.signedInDriver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.LinearLayout;

import com.brivavel.shiftdriver.JobTestSupport;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.model.ride.RideFactory;
import com.brivavel.shiftdriver.ui.MapActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MapMainFragmentTest {

    @After
    public void tearDown() {
        JobTestSupport.stopServices();
    }

    @Test
    public void aCameraButtonBeforeTheMapIsReadyDoesNothing() {
        // A fragment created with new and never attached has no map. The test passes as long as
        // this call throws nothing.
        new MapMainFragment().onFABActionClick("A", RideFactory.createTestDispatch());
    }

    @Test
    public void deviceLocationPutsTheDriverMarkerOnTheMapAndTheCameraOnHim() throws Exception {
        signedInDriver("avail.map@example.com");
        newProcess();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        LinearLayout mapLayout = (LinearLayout) activity.findViewById(R.id.mapLinearLayout);
        // The MapView is taken to be the layout's last child. The array lets the callback hand the
        // map out of the anonymous class.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) mapLayout.getChildAt(mapLayout.getChildCount() - 1)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // pump is called so that the ready callback has delivered the map before the location
        // comes in.
        pump();

        deviceAt(41.1579, -8.6291);
        idleUntil("the camera on the driver", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exact equality: the camera's target must be the reported latitude itself.
                return map[0].getCameraPosition().target.latitude == 41.1579;
            }
        }, 5000);
        assertEquals(-8.6291, map[0].getCameraPosition().target.longitude, 1e-9);
        // The camera also zooms to level 15 on the driver.
        assertEquals(15, map[0].getCameraPosition().zoom, 0);
        Field driverMarker = MapMainFragment.class.getDeclaredField("driverMarker");
        driverMarker.setAccessible(true);
        // The fragment is found by its tag "map"; a non-null driverMarker shows that the marker
        // was added.
        assertNotNull(driverMarker.get(activity.getSupportFragmentManager().findFragmentByTag("map")));
    }
}
