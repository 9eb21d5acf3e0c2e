/*
 * Drives the sign-in preload and active-ride flows under Robolectric against StubServer, checking
 * what ends up in the DAOs, the App singleton and the default shared preferences. The first test
 * signs in through MainActivity and waits until the map has opened, the fleet and app data are
 * stored, the leftover ride is cleared, and both the preload and active-ride services have
 * finished. It then offers a ride and expects the map to open again carrying that ride. The second
 * test checks that an unusable app-data answer does not overwrite app data already stored.
 * tearDown stops the services each test leaves running.
 */
package com.brivavel.shiftdriver.svc;

import static com.brivavel.shiftdriver.JobTestSupport.app;
import static com.brivavel.shiftdriver.JobTestSupport.idleUntil;
import static com.brivavel.shiftdriver.JobTestSupport.service;
import static com.brivavel.shiftdriver.JobTestSupport.signedInDriver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.JobTestSupport;
import com.brivavel.shiftdriver.MainActivity;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.model.aa.AppDataEntityDao;
import com.brivavel.shiftdriver.model.aa.FleetEntityDao;
import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.brivavel.shiftdriver.model.vehicle.json.Vehicle;
import com.brivavel.shiftdriver.ui.MapActivity;
import com.brivavel.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PreloadDataIntentServiceTest {
    /**
     * Fleet id the driver is affiliated with and later looked up by in FleetEntityDao; used only
     * as a key.
     */
    private static final long LIMOUSIN_TAXIS = 5756749483081728L;

    @After
    public void tearDown() {
        // Services started by one test can outlive it, and a later test's service(...) == null
        // checks would then never pass.
        JobTestSupport.stopServices();
    }

    /** The next screen the app opened, if it is the map. */
    private static Intent mapStarted() {
        // Each getNextStartedActivity call consumes one queued intent, so intents for other
        // screens are dropped for good, and null means the queue ran out before a map intent
        // appeared.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (intent != null && !intent.getComponent().getClassName().equals(MapActivity.class.getName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void signInPreloadsFleetsAppDataAndVehicleThenAnActiveRideReopensTheMap() throws Exception {
        final long driverId = signedInDriver("avail.preload@example.com");
        final Context ctx = app();
        DriverAPI.createAffiliation(ctx, LIMOUSIN_TAXIS);
        // Makes StubServer answer this driver's affiliation to the fleet; the trailing 1 is passed
        // as it stands.
        StubServer.answerAffiliation(driverId, LIMOUSIN_TAXIS, 1);
        Vehicle vehicle = new Vehicle();
        vehicle.setMake("Peugeot");
        vehicle.setModel("308");
        // The vehicle id from the affiliation is the value the preload must later store under
        // VEHICLE_IN_USE.
        final long vehicleId = DriverAPI.affiliateDriverToVehicle(ctx, DriverAPI.createVehicle(ctx, vehicle), driverId).getVehicleId();
        // a device that has not stored the vehicle yet, and a ride left over from an earlier session
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove("VEHICLE_IN_USE").commit();
        // An empty Ride puts the app on a ride, so the wait below also needs onActiveRide() to
        // have turned false.
        App.INSTANCE.setActiveRide(new Ride());

        // setup() runs create, start and resume, which sets off the preload.
        Robolectric.buildActivity(MainActivity.class).setup();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(ctx, MainActivity.class);
        // Lists a running task whose base activity is MainActivity, so code reading the
        // ActivityManager's task list finds the app's task.
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // One-element holder so the Callable keeps the map intent across polls; once found it is
        // kept, because each mapStarted call consumes queue entries.
        final Intent[] map = new Intent[1];
        idleUntil("preload and the map", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                map[0] = map[0] != null ? map[0] : mapStarted();
                // Every condition must hold in the same poll, so the asserts below run only after
                // both services are gone.
                return map[0] != null && FleetEntityDao.getByFleetId(LIMOUSIN_TAXIS) != null && AppDataEntityDao.get() != null
                        && !App.INSTANCE.onActiveRide() && service(PreloadDataIntentService.class) == null
                        && service(ActiveRideIntentService.class) == null;
            }
        }, 10000);
        assertTrue(map[0].getBooleanExtra("signin", false));
        assertEquals(1, FleetEntityDao.fleets().size());
        assertTrue(App.INSTANCE.appData().vehicleManufacturersList().contains("Peugeot"));
        // 0 is the default for an absent key, so this fails when the preload did not store the
        // vehicle.
        assertEquals(vehicleId, PreferenceManager.getDefaultSharedPreferences(ctx).getLong("VEHICLE_IN_USE", 0));

        // Cleared so the next wait accepts only a map intent started after this point.
        map[0] = null;
        final long rideId = StubServer.offerRide(driverId, "ondemand", "place-rancon", "place-chateauponsac");
        ctx.startService(new Intent(ctx, ActiveRideIntentService.class).setAction(ActiveRideIntentService.ACTION_FOO));
        idleUntil("the map with the ride", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                map[0] = map[0] != null ? map[0] : mapStarted();
                // Waits for the crumb service as well as for the map.
                return map[0] != null && service(PubNubCrumbNonStopIntentService.class) != null;
            }
        }, 10000);
        assertEquals(rideId, ((Ride) map[0].getSerializableExtra("ride")).getId().longValue());
    }

    @Test
    public void appDataTheServerAnswersWronglyLeavesTheStoredAppData() throws Exception {
        signedInDriver("avail.preload.bad@example.com");
        // Fetches app data through the API so that stored JSON is a real answer.
        final String stored = DriverAPI.appDataAll(app());
        AppDataEntityDao.save(stored);
        // The next app-data answer holds only a status, which the preload must not store.
        StubServer.nextAppData("{\"status\":\"maintenance\"}");

        app().startService(new Intent(app(), PreloadDataIntentService.class).setAction(PreloadDataIntentService.ACTION_FOO));
        // The service no longer running marks the end of the preload.
        idleUntil("preload done", () -> service(PreloadDataIntentService.class) == null, 10000);
        // Compared as a JSON string, so any rewrite of the stored data fails the test.
        assertEquals(stored, AppDataEntityDao.get().json);
    }
}
