/*
 * Checks the developer logging screens: HTTP calls and ride messages recorded while the crumb
 * service runs are listed in RecyclerView activities opened from the map's menu, and a row opens
 * its full log. Also checks that the bottom action on a list with nothing loaded leaves the
 * RecyclerView without an adapter, and that the app's shared OkHttpClient returns a photo's bytes
 * unchanged. row lays a RecyclerView out at a fixed size so the holder for a position exists, and
 * text reads a TextView from a row.
 */
package com.brivavel.shiftdriver.ui;

import static com.brivavel.shiftdriver.JobTestSupport.app;
import static com.brivavel.shiftdriver.JobTestSupport.idleUntil;
import static com.brivavel.shiftdriver.JobTestSupport.nextActivity;
import static com.brivavel.shiftdriver.JobTestSupport.service;
import static com.brivavel.shiftdriver.JobTestSupport.signedInDriver;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.JobTestSupport;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.model.aa.LoggingInterceptorEntityDao;
import com.brivavel.shiftdriver.model.aa.PubNubRideEntityDao;
import com.brivavel.shiftdriver.svc.PubNubCrumbNonStopIntentService;
import com.brivavel.stubserver.StubServer;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LoggingInterceptorRVActivityTest {

    @After
    public void tearDown() {
        JobTestSupport.stopServices();
    }

    @Test
    public void inDevModeTheHttpCallsAndRideMessagesAreListedAndARowOpensItsLog() throws Exception {
        // a sign-in address of SET_DEV_MODE_EMAILS: dev mode from the sign-in on
        long driverId = signedInDriver("dev.kilo@mail.example");
        // the device lists the app's task as running, and the crumb service starts as the map's switch starts it
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app(), MapActivity.class);
        // Lists a running task based on MapActivity, so code reading the ActivityManager's task
        // list finds the app's task.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        app().startService(new Intent(app(), PubNubCrumbNonStopIntentService.class));
        idleUntil("crumb service", () -> service(PubNubCrumbNonStopIntentService.class) != null, 20000);
        assertTrue(StubServer.awaitSubscriber(String.valueOf(driverId), 10000));
        // The offer has to produce both a stored ride message and a notification for the app to
        // confirm.
        StubServer.offerRide(driverId, "ondemand", "place-porto", "place-porto-airport");
        // the app confirms the ride message's notification to the server
        String confirm = "/notifications/confirm/" + StubServer.notifications(driverId).get(0).getAsJsonObject().get("token").getAsString();
        // Both must hold: exactly one stored ride message, and a logged call, crumbs excluded,
        // whose uri is the confirm path.
        idleUntil("stored ride message and call", () -> PubNubRideEntityDao.getAllTimestampDesc().size() == 1
                && LoggingInterceptorEntityDao.getAllTimestampDescNoCrumbs().stream().anyMatch(e -> e.uri.equals(confirm)), 10000);

        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        // The HTTP log item is visible because the sign-in address turned dev mode on.
        assertTrue(((Toolbar) map.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_log_http).isVisible());
        shadowOf(map).clickMenuItem(R.id.action_log_pubnub);
        PubNubRideEntityActivity rides = nextActivity(PubNubRideEntityActivity.class, 5000);
        // Row 0's second line, compared as it stands with two spaces.
        assertEquals("dispatched  ondemand", text(row((RecyclerView) rides.findViewById(R.id.rv), 0), android.R.id.text2));

        shadowOf(map).clickMenuItem(R.id.action_log_http);
        LoggingInterceptorRVActivity http = nextActivity(LoggingInterceptorRVActivity.class, 5000);
        RecyclerView rv = (RecyclerView) http.findViewById(R.id.rv);
        // Stays -1 when no row matches, and row(rv, -1) below then fails.
        int row = -1;
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            String call = text(row(rv, i), android.R.id.text2);
            // the sign-up came before dev mode and is not logged
            assertTrue(call, !call.contains("/auth/signup"));
            // Holds the last row whose call is the confirm POST answered with 200.
            row = call.equals("POST " + confirm + " 200") ? i : row;
        }
        row(rv, row).performClick();
        String log = text(nextActivity(LoggingInterceptorDetailActivity.class, 5000).getWindow().getDecorView(), R.id.txt_log);
        // The detail log starts with the full URL: the test endpoint host followed by the confirm
        // path.
        assertTrue(log, log.startsWith("Sending request https://driverapi.shiftdriver.test" + confirm));
        assertTrue(log, log.contains("Response Code=200"));
        assertEquals("HTTP", http.getSupportActionBar().getTitle());
    }

    @Test
    public void scrollingToTheBottomOfAnUnloadedListDoesNothing() {
        // opened without the crumbs extra, so nothing is loaded
        LoggingInterceptorRVActivity log = Robolectric.buildActivity(LoggingInterceptorRVActivity.class).setup().get();
        shadowOf(log).clickMenuItem(R.id.action_bottom);
        assertEquals(null, ((RecyclerView) log.findViewById(R.id.rv)).getAdapter());
    }

    private static View row(RecyclerView rv, int position) {
        // A detached RecyclerView has no size, so it is measured and laid out at 480x800 before it
        // creates any view holders.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        rv.scrollToPosition(position);
        // scrollToPosition takes effect only on the next layout pass, and without it
        // findViewHolderForAdapterPosition returns null for rows off screen.
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aFleetLogoPassesThroughTheSharedClientByteForByte() throws Exception {
        StubServer.ensureStarted();
        Request logo = new Request.Builder().url(app().getString(R.string.driver_api_endpoint) + "/photos/fleet-5756749483081728").build();
        // The bytes from a new OkHttpClient serve as the reference.
        byte[] sent = new OkHttpClient().newCall(logo).execute().body().bytes();
        // The same request through App's shared client must give identical bytes, so nothing it
        // adds on the way changes the body.
        assertArrayEquals(sent, App.INSTANCE.okHttpClient().newCall(logo).execute().body().bytes());
    }
}
