/*
 * Each test signs a driver up on StubServer, has the server offer rides or pushes, and lets
 * JobTestSupport run the main looper and the started services until the screens, the ride fragment
 * and the server's ride status agree. The helpers chain: availableOnMap signs in and switches the
 * driver available, offer creates the ride and stores its fleet, ringing waits for the offer
 * screen, and mapAgain swaps in the map that screen opens. The fields driverId and map carry state
 * from these helpers into the tests. setUp resets the app's static location state, and tearDown
 * destroys leftover services and detaches open screens from the process-wide bus.
 */
package com.brivavel.shiftdriver.ride;

import static com.brivavel.shiftdriver.JobTestSupport.app;
import static com.brivavel.shiftdriver.JobTestSupport.idleUntil;
import static com.brivavel.shiftdriver.JobTestSupport.nextActivity;
import static com.brivavel.shiftdriver.JobTestSupport.service;
import static com.brivavel.shiftdriver.JobTestSupport.signedInDriver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.Constants;
import com.brivavel.shiftdriver.JobTestSupport;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.eventbus.DriverToADirectionsEvent;
import com.brivavel.shiftdriver.eventbus.RideCancelledEvent;
import com.brivavel.shiftdriver.model.aa.FleetEntityDao;
import com.brivavel.shiftdriver.model.ride.RideFactory;
import com.brivavel.shiftdriver.model.ride.RideStateMachineManager;
import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.brivavel.shiftdriver.svc.DriverToADirectionsNonStopIntentService;
import com.brivavel.shiftdriver.svc.DriverToBDirectionsNonStopIntentService;
import com.brivavel.shiftdriver.svc.PubNubCrumbNonStopIntentService;
import com.brivavel.shiftdriver.svc.gcm.MyGcmListenerService;
import com.brivavel.shiftdriver.ui.IncomingBookingActivity;
import com.brivavel.shiftdriver.ui.MapActivity;
import com.brivavel.shiftdriver.ui.booking.BookingDetailsActivity;
import com.brivavel.shiftdriver.ui.ride.RideAcceptedFragment;
import com.brivavel.shiftdriver.ui.ride.RideArrivedFragment;
import com.brivavel.shiftdriver.ui.ride.RidePobFragment;
import com.brivavel.shiftdriver.ui.ride.RideStartedFragment;
import com.brivavel.stubserver.StubServer;
import com.brivavel.util.MediaHelper;
import com.brivavel.util.loc.LocationGoogleApiClientManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * An on-demand offer on the driver's PubNub channel, answered and driven to its end on the map.
 * A scheduled offer on the channel; push messages (GCM) for a booking and for the heartbeat.
 */
@RunWith(RobolectricTestRunner.class)
public class RideJobsTest {
    /**
     * Set by signedInDriver, either directly or through availableOnMap; offer and the heartbeat
     * test read it, so they must run after sign-in.
     */
    private long driverId;
    /**
     * The first map's controller, kept so ringing can pause it and mapAgain can stop and destroy
     * it.
     */
    private ActivityController<MapActivity> map;
    /**
     * Every activity a test opens, so tearDown can unregister any that is still on the bus.
     */
    private final List<Activity> shown = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Must come first, so this test's app builds its own location client and does not reuse
        // one bound to an earlier app.
        JobTestSupport.newProcess();
        // the device plays the app's sounds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // Services go first, so none of them posts into screens while those screens are being
        // unregistered.
        JobTestSupport.stopServices();
        // the bus outlives the test: screens left open must not take the next test's events
        for (Activity a : shown) {
            // Only activities still registered are unregistered; some will already have left the
            // bus on their own.
            if (EventBus.getDefault().isRegistered(a)) {
                EventBus.getDefault().unregister(a);
            }
        }
    }

    @Test
    public void aRideReopenedOnItsWayToThePickupIsTheActiveRide() {
        // Turns the test dispatch into a scheduled ride at the ongoing "start" stage, the state of
        // a ride the driver has already set out for.
        Ride ride = RideFactory.createTestDispatch();
        ride.setDispatchType("scheduled");
        ride.setStatus("ongoing");
        ride.setStatusOngoingStage("start");
        // Cleared first, so a true onActiveRide can only come from handleActiveRide.
        App.INSTANCE.clearActiveRide();
        RideStateMachineManager.handleActiveRide(JobTestSupport.app(), ride);
        assertTrue("crumbs report the driver busy", App.INSTANCE.onActiveRide());
    }

    @Test
    public void acceptedOfferRunsThroughEveryStageToComplete() throws Exception {
        // Signs up, goes available on the map, and has the server offer an on-demand ride; the
        // returned id is the server's ride id.
        long rideId = offerOnDemand("rides.flow@example.com");
        IncomingBookingActivity offer = ringing();
        // The expected texts come from the server's own record of the ride, not from hard-coded
        // values.
        JsonObject ride = serverRide(rideId);
        assertEquals(ride.getAsJsonObject("pickup").get("location").getAsString(), text(offer, R.id.txt_pickup));
        assertEquals(FleetEntityDao.getByFleetId(ride.get("fleet").getAsLong()).fleetName, text(offer, R.id.txt_fleet_name));
        // estimated_distance is divided by 1000 and formatted with one decimal: 6225 gives 6.225,
        // shown as "6.2km". String.format uses the default locale, so the decimal separator
        // follows it.
        assertEquals(String.format("%.1fkm", ride.get("estimated_distance").getAsDouble() / 1000d), text(offer, R.id.txt_journey_distance));

        offer.findViewById(R.id.btn_accept).performClick();
        MapActivity map = mapAgain();
        // Waits until the accepted fragment is shown and the server also reports "confirmed".
        stage(map, RideAcceptedFragment.class, "confirmed", rideId);
        assertEquals(ride.getAsJsonObject("pickup").get("location").getAsString(), text(map, R.id.txt_pickup));
        // The sticky driver-to-pickup directions event must exist before the driver starts, so the
        // route is ready on the map.
        idleUntil("driver to pickup route", () -> EventBus.getDefault().getStickyEvent(DriverToADirectionsEvent.class) != null, 10000);

        tap(map, R.id.btn_start);
        stage(map, RideStartedFragment.class, "ongoing/start", rideId);
        tap(map, R.id.btn_arrived);
        stage(map, RideArrivedFragment.class, "ongoing/pickup", rideId);
        // At the pickup the pickup-route service is gone and the drop-off-route service runs: the
        // route switches from the pickup to the drop-off.
        assertTrue(service(DriverToADirectionsNonStopIntentService.class) == null && service(DriverToBDirectionsNonStopIntentService.class) != null);
        tap(map, R.id.btn_pob);
        stage(map, RidePobFragment.class, "ongoing/pob", rideId);
        assertEquals(ride.getAsJsonObject("dropoff").get("location").getAsString(), text(map, R.id.txt_dropoff));
        tap(map, R.id.btn_complete);
        // A null fragment means the ride container is empty once the ride is done.
        stage(map, null, "done", rideId);
        assertFalse(App.INSTANCE.onActiveRide());
        // the service is stopped after the complete event, on the app's worker thread
        idleUntil("drop-off directions stopped", () -> service(DriverToBDirectionsNonStopIntentService.class) == null, 10000);
    }

    @Test
    public void rejectedOfferIsCancelledOnTheServerAndCloses() throws Exception {
        long rideId = offerOnDemand("rides.reject@example.com");
        IncomingBookingActivity offer = ringing();
        offer.findViewById(R.id.btn_reject).performClick();
        // Each round moves the main looper's clock on by one second, so delayed tasks such as a
        // delayed finish come due; pump alone only runs tasks that are due now.
        idleUntil("closed", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return offer.isFinishing();
        }, 10000);
        // Rejecting cancels the ride on the server, not just on the device.
        assertEquals("cancelled", StubServer.rideStatus(rideId));
        assertFalse(App.INSTANCE.onActiveRide());
    }

    @Test
    public void anOfferThatCannotBeLoadedClosesWithItsErrorDialog() throws Exception {
        signedInDriver("rides.unknown@example.com");
        // Built directly, without any offer from the server, so the id 1 in the extra names no
        // ride this test created.
        IncomingBookingActivity offer = Robolectric.buildActivity(IncomingBookingActivity.class,
                new Intent(app(), IncomingBookingActivity.class).putExtra("rideId", 1L)).setup().get();
        shown.add(offer);
        idleUntil("the error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        // Dismissing the dialog is what lets the screen finish, which the next wait checks.
        ShadowDialog.getLatestDialog().dismiss();
        idleUntil("closed", offer::isFinishing, 5000);
    }

    @Test
    public void unansweredOfferClosesWhenTheCountdownEnds() throws Exception {
        long rideId = offerOnDemand("rides.countdown@example.com");
        IncomingBookingActivity offer = ringing();
        // Nothing is pressed; the 25-second limit leaves room for the countdown to run out.
        idleUntil("countdown", offer::isFinishing, 25000);
        // One more round, so the final countdown update reaches the text view before it is read.
        JobTestSupport.pump();
        assertEquals("0", text(offer, R.id.progress_bar_text));
        // Unlike a reject, an offer that runs out stays "dispatched" on the server.
        assertEquals("dispatched", StubServer.rideStatus(rideId));
    }

    @Test
    public void cancelOnTheArrivedStageIsANoShowByDefault() throws Exception {
        long rideId = offerOnDemand("rides.noshow@example.com");
        ringing().findViewById(R.id.btn_accept).performClick();
        MapActivity map = mapAgain();
        stage(map, RideAcceptedFragment.class, "confirmed", rideId);
        tap(map, R.id.btn_start);
        stage(map, RideStartedFragment.class, "ongoing/start", rideId);
        tap(map, R.id.btn_arrived);
        stage(map, RideArrivedFragment.class, "ongoing/pickup", rideId);

        // Cancel opens a MaterialDialog; its positive button confirms without changing the default
        // reason.
        map.findViewById(R.id.btn_cancel).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        stage(map, null, "cancelled", rideId);
        // The ongoing stage on the server records why the ride was cancelled: a passenger no-show
        // unless the driver picks otherwise.
        assertEquals("noshow_passenger", serverRide(rideId).get("status_ongoing_stage").getAsString());
        assertFalse(App.INSTANCE.onActiveRide());
    }

    @Test
    public void passengerCancelClearsTheAcceptedRide() throws Exception {
        long rideId = offerOnDemand("rides.passenger@example.com");
        ringing().findViewById(R.id.btn_accept).performClick();
        MapActivity map = mapAgain();
        stage(map, RideAcceptedFragment.class, "confirmed", rideId);

        // The cancel comes from the server's side and not from a button in the app, so the wait
        // covers both the active-ride flag and the fragment leaving.
        StubServer.cancelRideAsPassenger(rideId);
        idleUntil("ride cleared", () -> !App.INSTANCE.onActiveRide() && rideFragment(map) == null, 10000);
        assertNull(service(DriverToADirectionsNonStopIntentService.class));
        // A leftover sticky event would be delivered to the next sticky subscriber, so it must be
        // gone once the cancel is handled.
        assertNull(EventBus.getDefault().getStickyEvent(RideCancelledEvent.class));
    }

    @Test
    public void scheduledOfferOnTheChannelIsConfirmedAndToasted() throws Exception {
        // A scheduled offer opens no offer screen; the app only shows a toast.
        availableOnMap("rides.scheduled@example.com");
        long rideId = offer("scheduled");
        idleUntil("toast", () -> app().getString(R.string.new_scheduled_ride).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The last notification record the server holds for this driver must carry confirmed set
        // to true.
        JsonArray sent = StubServer.notifications(driverId);
        assertTrue(sent.get(sent.size() - 1).getAsJsonObject().get("confirmed").getAsBoolean());
        // Confirming a scheduled offer leaves the ride's server status at "dispatched".
        assertEquals("dispatched", StubServer.rideStatus(rideId));
    }

    @Test
    public void bookingPushNotifiesAndItsTapOpensTheBooking() throws Exception {
        // No map here: the booking arrives only as a push to the GCM listener service.
        driverId = signedInDriver("rides.push@example.com");
        long rideId = offer("scheduled");
        String alert = "New ride: Rancon, France";
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        push(alert, rideId, "dispatched");
        // The app posts its notification with id 0; the wait ends when that id exists.
        idleUntil("notification", () -> shadowOf(nm).getNotification(0) != null, 10000);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals(alert, n.extras.getString(Notification.EXTRA_TEXT));
        // The summary line carries the name of the ride's fleet.
        assertEquals(FleetEntityDao.getByFleetId(serverRide(rideId).get("fleet").getAsLong()).fleetName,
                n.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        // Sending the content intent records an activity start, which nextActivity then picks up
        // and creates.
        n.contentIntent.send();
        BookingDetailsActivity booking = nextActivity(BookingDetailsActivity.class, 5000);
        shown.add(booking);
        String pickup = serverRide(rideId).getAsJsonObject("pickup").get("location").getAsString();
        idleUntil("booking shown", () -> pickup.equals(text(booking, R.id.txt_field_pick_up)), 5000);

        StubServer.cancelRideAsPassenger(rideId);
        push("Ride cancelled by the passenger", rideId, "cancelled");
        // The cancel push replaces notification 0, so its text changes to the cancelled string
        // resource and not the alert passed in.
        idleUntil("cancelled notification", () -> app().getString(R.string.gcm_context_text_cancelled)
                .equals(shadowOf(nm).getNotification(0).extras.getString(Notification.EXTRA_TEXT)), 10000);
    }

    @Test
    public void heartbeatPushReachesSlackThroughTheCrumbService() throws Exception {
        availableOnMap("rides.heartbeat@example.com");
        // Waits until the crumb service is subscribed on the bus, so the heartbeat push is started
        // only after it can be received.
        idleUntil("crumb service listening", () -> EventBus.getDefault().isRegistered(service(PubNubCrumbNonStopIntentService.class)), 10000);
        app().startService(new Intent(app(), MyGcmListenerService.class)
                .putExtra("from", "/topics/pubnubcrumbservice-heartbeat").putExtra("driverId", String.valueOf(driverId)));
        idleUntil("slack report", () -> {
            for (JsonElement post : StubServer.slackPosts()) {
                String text = post.getAsJsonObject().get("text").getAsString();
                // The report must start with the heartbeat topic text and contain "driverId=<id>"
                // followed by a newline; the newline keeps driver 12 from matching a report for
                // driver 123.
                if (text.startsWith("Android GCM pubnubcrumbservice-heartbeat") && text.contains("driverId=" + driverId + "\n")) {
                    return true;
                }
            }
            return false;
        }, 10000);
    }

    /** What GCM hands the app for a PubNub push of the ride's message. */
    private void push(String alert, long rideId, String status) {
        // The ride message travels as a JSON string in the "payload" extra, next to the alert
        // text.
        JsonObject payload = new JsonObject();
        payload.addProperty("kind", Constants.PUBNUB_PAYLOAD_KIND_RIDE);
        payload.addProperty("ride_id", rideId);
        payload.addProperty("ride_status", status);
        payload.addProperty("ride_kind", "scheduled");
        app().startService(new Intent(app(), MyGcmListenerService.class)
                .putExtra("from", app().getString(R.string.gcm_defaultSenderId)).putExtra("alert", alert).putExtra("payload", payload.toString()));
    }

    private long offerOnDemand(String email) throws Exception {
        availableOnMap(email);
        return offer("ondemand");
    }

    /** A signed-in driver, located at Rancon, switches available on the map: the crumb service listens on his channel. */
    private void availableOnMap(String email) throws Exception {
        driverId = signedInDriver(email);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app(), MapActivity.class);
        // A running task whose base is MapActivity, so code that looks at the app's tasks finds
        // the map open, as on a device.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        map = Robolectric.buildActivity(MapActivity.class).setup();
        shown.add(map.get());
        ((SwitchCompat) map.get().findViewById(R.id.switch_available)).setChecked(true);
        idleUntil("crumb service", () -> service(PubNubCrumbNonStopIntentService.class) != null, 5000);
        // deviceAt first waits for a GPS listener and then reports this position.
        JobTestSupport.deviceAt(46.1401, 1.2050);
        // The server must see a subscriber on the channel named after the driver's id within 10
        // seconds before any offer is sent.
        assertTrue(StubServer.awaitSubscriber(String.valueOf(driverId), 10000));
    }

    /** The server offers the driver a ride at Rancon; his fleets are known, as after joining. */
    private long offer(String kind) throws Exception {
        long rideId = StubServer.offerRide(driverId, kind, "place-rancon", "place-chateauponsac");
        // The fleet is stored locally, so FleetEntityDao lookups by the ride's fleet id find a
        // name.
        FleetEntityDao.save(DriverAPI.fleet(app(), serverRide(rideId).get("fleet").getAsLong()));
        return rideId;
    }

    /** The offer screen, once it shows the ride; the map behind it is paused as it would be. */
    private IncomingBookingActivity ringing() {
        // The offer comes over the driver's channel and opens the offer screen.
        IncomingBookingActivity offer = nextActivity(IncomingBookingActivity.class, 10000);
        shown.add(offer);
        map.pause();
        // The accept button becomes visible only once the ride's details have loaded, so
        // visibility, not its presence, marks the screen as ready.
        idleUntil("offer details", () -> offer.findViewById(R.id.btn_accept).getVisibility() == View.VISIBLE, 10000);
        return offer;
    }

    /** The map the offer screen opens (CLEAR_TOP: the old one goes). */
    private MapActivity mapAgain() {
        MapActivity next = nextActivity(MapActivity.class, 10000);
        shown.add(next);
        // The old map is stopped and destroyed, so only one map is live and receiving events.
        map.stop().destroy();
        return next;
    }

    private static void stage(MapActivity map, Class<? extends Fragment> shown, String status, long rideId) {
        idleUntil(status, () -> {
            Fragment f = rideFragment(map);
            // A null class means the ride container must be empty; status uses the strings
            // StubServer.rideStatus returns, such as "ongoing/pickup".
            return (shown == null ? f == null : shown.isInstance(f)) && status.equals(StubServer.rideStatus(rideId));
        }, 10000);
    }

    /** The stage's button, whole on the screen as the driver sees it, pressed. */
    private static void tap(MapActivity map, int id) {
        // getGlobalVisibleRect is false when the button is entirely off screen; equal heights also
        // rule out a button partly clipped, and a positive height rules out one never laid out.
        View button = map.findViewById(id);
        Rect seen = new Rect();
        assertTrue(button.getGlobalVisibleRect(seen) && button.getHeight() > 0 && seen.height() == button.getHeight());
        button.performClick();
    }

    private static Fragment rideFragment(MapActivity map) {
        // The fragment now in the ride container, or null when it is empty.
        return map.getSupportFragmentManager().findFragmentById(R.id.ride_fragment_container);
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static JsonObject serverRide(long rideId) {
        // Reads the ride's full server record through the admin endpoint and parses it as a JSON
        // object.
        return new JsonParser().parse(StubServer.admin("rides/get", "ride", rideId)).getAsJsonObject();
    }

    @Test
    public void directionsToThePickupFollowANewRideToItsOwnDropoff() throws Exception {
        driverId = signedInDriver("rides.tworoutes@example.com");
        // Two rides with the same pickup and different drop-offs, fetched as the app would receive
        // them.
        Ride first = DriverAPI.ride(app(), StubServer.offerRide(driverId, "ondemand", "place-rancon", "place-chateauponsac"));
        Ride second = DriverAPI.ride(app(), StubServer.offerRide(driverId, "ondemand", "place-rancon", "place-paris"));
        // The location client must be connecting before deviceAt waits for a GPS listener.
        LocationGoogleApiClientManager.getInstance().requestConnection();
        JobTestSupport.deviceAt(46.1401, 1.2050);
        for (Ride ride : new Ride[]{first, second}) {
            // Removed before each run, so the wait sees only the event this run posts.
            EventBus.getDefault().removeStickyEvent(DriverToADirectionsEvent.class);
            app().startService(new Intent(app(), DriverToADirectionsNonStopIntentService.class).putExtra("ride", ride));
            idleUntil("route to the ride's dropoff", () -> {
                DriverToADirectionsEvent e = EventBus.getDefault().getStickyEvent(DriverToADirectionsEvent.class);
                // Matching the drop-off latitude proves that the second run routes to the second
                // ride's drop-off and not the first's; exact == works because both values come
                // from the same ride.
                return e != null && e.getDropoffLocation().getLatitude() == ride.getDropoff().getLat();
            }, 10000);
        }
    }

    @Test
    public void pushesWithNoRideStatusOrNoRideKindStillNotify() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // With a null status Gson adds a JSON null; neither payload has a ride_id or ride_kind.
        for (String status : new String[]{null, "dispatched"}) {
            // Cleared each round, so the wait sees a notification posted by this round's push.
            nm.cancelAll();
            JsonObject payload = new JsonObject();
            payload.addProperty("kind", Constants.PUBNUB_PAYLOAD_KIND_RIDE);
            payload.addProperty("ride_status", status);
            app().startService(new Intent(app(), MyGcmListenerService.class)
                    .putExtra("from", app().getString(R.string.gcm_defaultSenderId)).putExtra("alert", "Ride news").putExtra("payload", payload.toString()));
            idleUntil("notification", () -> shadowOf(nm).getNotification(0) != null, 10000);
        }
    }

    @Test
    public void theTimedSoundReleasesItsPlayer() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of each player the app creates, so every one can be checked
        // afterwards.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MediaHelper.playMp3Sound(app(), R.raw.bingbong, 5);
        // Moves the main looper's clock on five seconds, so tasks the call posted for that span
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(players.isEmpty());
        for (ShadowMediaPlayer player : players) {
            // END is the state a player reaches after release().
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }
}
