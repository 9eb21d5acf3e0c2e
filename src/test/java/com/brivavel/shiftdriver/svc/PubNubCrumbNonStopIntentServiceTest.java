/*
 * Tests the services that send location crumbs for an available driver, using MapActivity's
 * availability switch, direct startService and stopService calls, and a restart with no intent,
 * and reads back what StubServer received. mapScreen signs a driver in, simulates a fresh process,
 * opens the map and lists its task as running. setAvailable and background then change the switch
 * and the screen's lifecycle the way a user would. Assertions cover crumb contents, one crumb per
 * tick despite repeated start commands, a final unavailable crumb, a restart after the service is
 * stopped, location updates in the background, and how long a stop holds the test thread.
 */
package com.brivavel.shiftdriver.svc;

import static com.brivavel.shiftdriver.JobTestSupport.app;
import static com.brivavel.shiftdriver.JobTestSupport.deviceAt;
import static com.brivavel.shiftdriver.JobTestSupport.idleFor;
import static com.brivavel.shiftdriver.JobTestSupport.idleUntil;
import static com.brivavel.shiftdriver.JobTestSupport.newProcess;
import static com.brivavel.shiftdriver.JobTestSupport.nextActivity;
import static com.brivavel.shiftdriver.JobTestSupport.pump;
import static com.brivavel.shiftdriver.JobTestSupport.service;
import static com.brivavel.shiftdriver.JobTestSupport.signedInDriver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.JobTestSupport;
import com.brivavel.shiftdriver.MainActivity;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.model.vehicle.json.Vehicle;
import com.brivavel.shiftdriver.ui.MapActivity;
import com.brivavel.stubserver.StubServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PubNubCrumbNonStopIntentServiceTest {

    @After
    public void tearDown() {
        JobTestSupport.stopServices();
    }

    /** A signed-in driver's map screen, up as the device shows it: its task listed as running. */
    private static ActivityController<MapActivity> mapScreen(String email) throws Exception {
        signedInDriver(email);
        // Called before the map is built, so the map starts as after a fresh start of the app's
        // process.
        newProcess();
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app(), MapActivity.class);
        // Without a listed task the ActivityManager reports none, so code reading it would not
        // find the app's task.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        return controller;
    }

    private static void setAvailable(MapActivity activity, boolean available) {
        ((SwitchCompat) activity.findViewById(R.id.switch_available)).setChecked(available);
        // Runs the work the switch change posted, so callers see its effects as soon as this
        // returns.
        pump();
    }

    /** The user leaves the app: its screen stops, and no other one shows within Foreground's delay. */
    private static void background(ActivityController<MapActivity> controller) {
        controller.pause().stop();
        // Advances the main looper by one second so main-thread tasks delayed by the stop can run
        // while no screen is resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void availableDriverWithVehicleSendsCrumbsAtHisPositionAndALastOneWhenUnavailable() throws Exception {
        MapActivity activity = mapScreen("avail.crumbs@example.com").get();
        Context ctx = app();
        // Driver id stored at sign-in; 0 is the default when nothing was stored, and the
        // StubServer lookups below would then find no crumbs.
        final long driverId = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("auth_record_driver_id", 0);
        Vehicle vehicle = new Vehicle();
        vehicle.setMake("Renault");
        vehicle.setModel("Zoe");
        vehicle.setLicensePlate("AV-12-01");
        // Reassigned to the affiliation's answer so the vehicle id checked in the crumb is the one
        // the server issued.
        vehicle = DriverAPI.affiliateDriverToVehicle(ctx, DriverAPI.createVehicle(ctx, vehicle), driverId);
        // The position every crumb below is expected to carry, checked to within 1e-9.
        deviceAt(46.1387, 1.2075);

        setAvailable(activity, true);
        final JsonArray[] crumbs = new JsonArray[1];
        idleUntil("a crumb", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Stores the snapshot that ended the wait, so the asserts below read the same
                // crumbs.
                return (crumbs[0] = StubServer.crumbs(driverId)).size() > 0;
            }
        }, 10000);
        // Waits for a subscriber on the channel named by the driver id as text.
        assertTrue(StubServer.awaitSubscriber(String.valueOf(driverId), 10000));
        JsonObject crumb = crumbs[0].get(0).getAsJsonObject();
        assertEquals(46.1387, crumb.get("lat").getAsDouble(), 1e-9);
        assertEquals(1.2075, crumb.get("lng").getAsDouble(), 1e-9);
        assertEquals(vehicle.getVehicleId().longValue(), crumb.get("vehicle_id").getAsLong());
        assertTrue(crumb.get("driver_available").getAsBoolean());
        assertFalse(crumb.get("busy").getAsBoolean());
        // the app starts the running service again, as on a ride's return: still one crumb per 20 s
        app().startService(new Intent(ctx, PubNubCrumbNonStopIntentService.class));
        // Three seconds is well short of the 20 s tick, so a count still at one shows the repeated
        // start sent no extra crumb at once.
        idleFor(3000);
        assertEquals(1, StubServer.crumbs(driverId).size());

        // Wall-clock time, because the check is how long setAvailable blocks the test thread, pump
        // included, not simulated time.
        long stopping = System.currentTimeMillis();
        setAvailable(activity, false);
        assertTrue("the screen is not held while the service stops", System.currentTimeMillis() - stopping < 4000);
        idleUntil("the last crumb", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                JsonArray all = StubServer.crumbs(driverId);
                // Both must hold: the service is gone and the newest crumb reports unavailable;
                // all.size() - 1 is valid because the first wait already saw a crumb.
                return service(PubNubCrumbNonStopIntentService.class) == null
                        && !all.get(all.size() - 1).getAsJsonObject().get("driver_available").getAsBoolean();
            }
        }, 15000);
        JsonArray all = StubServer.crumbs(driverId);
        // The last crumb is still sent at the device's position.
        assertEquals(46.1387, all.get(all.size() - 1).getAsJsonObject().get("lat").getAsDouble(), 1e-9);
    }

    @Test
    public void signOutLeavesTheCrumbServiceStoppedEvenWhenTheServerRefusesIt() throws Exception {
        ActivityController<MapActivity> controller = mapScreen("avail.signout@example.com");
        // The channel name is the signed-in driver id as text, as in the first test.
        String driverChannel = String.valueOf(PreferenceManager.getDefaultSharedPreferences(app()).getLong("auth_record_driver_id", 0));
        deviceAt(46.1387, 1.2075);
        setAvailable(controller.get(), true);
        assertTrue(StubServer.awaitSubscriber(driverChannel, 10000));
        // the server refuses the sign-out, so the session stays on the device
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.driver_api_client_token), "stale-token").commit();

        shadowOf(controller.get()).clickMenuItem(R.id.action_sign_out);
        // Sign-out still has to reach MainActivity despite the refusal.
        nextActivity(MainActivity.class, 10000);
        // the stopped service's shutdown event has been handled by the app
        idleFor(7000);
        assertNull(service(PubNubCrumbNonStopIntentService.class));
        // Availability is cleared too, so nothing left in the app has cause to start the service
        // again.
        assertFalse(App.isDriverAvailable(app()));
    }

    @Test
    public void serviceStoppedWhileAvailableIsRestartedAndLocationStaysOnInTheBackground() throws Exception {
        ActivityController<MapActivity> controller = mapScreen("avail.restart@example.com");
        String driverChannel = String.valueOf(PreferenceManager.getDefaultSharedPreferences(app()).getLong("auth_record_driver_id", 0));
        final LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        deviceAt(46.1387, 1.2075);
        setAvailable(controller.get(), true);
        // Kept so the wait below can tell a new instance from this one by identity.
        final PubNubCrumbNonStopIntentService first = service(PubNubCrumbNonStopIntentService.class);
        assertTrue(StubServer.awaitSubscriber(driverChannel, 10000));

        // the system stops the service; the driver is still available
        app().stopService(new Intent(app(), PubNubCrumbNonStopIntentService.class));
        idleUntil("a new crumb service", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An instance that is not the first shows the app started a fresh service and did
                // not only keep the old one.
                return service(PubNubCrumbNonStopIntentService.class) != null && service(PubNubCrumbNonStopIntentService.class) != first;
            }
        }, 15000);

        background(controller);
        idleFor(4000);
        // While the driver is still available, the GPS listener stays registered four seconds
        // after the screen has stopped.
        assertFalse(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // The screen comes back first, since setAvailable works through the activity's switch
        // view.
        controller.start().resume();
        setAvailable(controller.get(), false);
        background(controller);
        // Once unavailable and backgrounded, every GPS listener is expected to be removed.
        idleUntil("location off in the background", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
            }
        }, 15000);
    }

    @Test
    public void aStickyRestartWithNoIntentStopsTheServiceAndTheAppStartsItAgain() throws Exception {
        mapScreen("avail.sticky@example.com");
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("DRIVER_AVAILABLE", app().getString(R.string.activity_map_available)).commit();
        // Only create() runs, so the call below is the instance's first start command.
        ServiceController<PubNubCrumbNonStopIntentService> restarted = Robolectric.buildService(PubNubCrumbNonStopIntentService.class).create();
        // the system recreates the killed service and hands it no intent
        restarted.get().onStartCommand(null, Service.START_FLAG_RETRY, 1);
        // isStoppedBySelf turns true once the service has called stopSelf.
        idleUntil("stopped by itself", () -> shadowOf(restarted.get()).isStoppedBySelf(), 10000);
        // Destroying the instance lets the app react to the stop; service() then has to find a
        // newly started one.
        restarted.destroy();
        idleUntil("started again", () -> service(PubNubCrumbNonStopIntentService.class) != null, 10000);
    }

    @Test
    public void theOlderCrumbServiceSendsOneCrumbPerTickAndStopsWithoutHoldingTheScreen() throws Exception {
        mapScreen("avail.oldcrumbs@example.com");
        // a crumb service an earlier test stopped posts its shutdown event 5 s later; the app
        // would start the newer crumb service for an available driver
        idleFor(6000);
        final long driverId = PreferenceManager.getDefaultSharedPreferences(app()).getLong("auth_record_driver_id", 0);
        Vehicle vehicle = new Vehicle();
        vehicle.setMake("Renault");
        vehicle.setModel("Zoe");
        // Gives the driver a vehicle, as in the first test, before crumbs are sent.
        DriverAPI.affiliateDriverToVehicle(app(), DriverAPI.createVehicle(app(), vehicle), driverId);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("DRIVER_AVAILABLE", app().getString(R.string.activity_map_available)).commit();
        deviceAt(46.1387, 1.2075);
        // The older CrumbNonStopIntentService is started directly, not through the map's switch.
        app().startService(new Intent(app(), CrumbNonStopIntentService.class));
        idleUntil("a crumb", () -> StubServer.crumbs(driverId).size() > 0, 10000);
        // a second start command, as after a sticky restart
        app().startService(new Intent(app(), CrumbNonStopIntentService.class));
        idleFor(3000);
        // Three seconds after the second start the count is still one, so that start did not add a
        // crumb.
        assertEquals(1, StubServer.crumbs(driverId).size());

        long stopping = System.currentTimeMillis();
        app().stopService(new Intent(app(), CrumbNonStopIntentService.class));
        // pump is inside the timed span, so stopping plus the work it posts must finish within 4
        // s.
        pump();
        assertTrue(System.currentTimeMillis() - stopping < 4000);
    }
}
