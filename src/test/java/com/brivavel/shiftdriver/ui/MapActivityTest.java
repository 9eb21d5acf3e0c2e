package com.brivavel.shiftdriver.ui;

import static com.brivavel.shiftdriver.JobTestSupport.idleUntil;
import static com.brivavel.shiftdriver.JobTestSupport.service;
import static com.brivavel.shiftdriver.JobTestSupport.signedInDriver;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;
import android.widget.LinearLayout;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.JobTestSupport;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.svc.PubNubCrumbNonStopIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @After
    public void tearDown() {
        JobTestSupport.stopServices();
    }

    @Test
    public void signedInDriverSeesTheMapAndTheSwitchMakesHimAvailable() throws Exception {
        signedInDriver("map.driver@example.com");
        final MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();

        final LinearLayout mapLayout = (LinearLayout) activity.findViewById(R.id.mapLinearLayout);
        idleUntil("map view", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mapLayout.getChildCount() > 1;
            }
        }, 5000);
        assertFalse(App.isDriverAvailable(activity));

        ((SwitchCompat) activity.findViewById(R.id.switch_available)).setChecked(true);
        idleUntil("crumb service", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service(PubNubCrumbNonStopIntentService.class) != null;
            }
        }, 5000);
        assertTrue(App.isDriverAvailable(activity));

        ((SwitchCompat) activity.findViewById(R.id.switch_available)).setChecked(false);
        idleUntil("crumb service stopped", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service(PubNubCrumbNonStopIntentService.class) == null;
            }
        }, 10000);
        assertFalse(App.isDriverAvailable(activity));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("map"));
    }
}
