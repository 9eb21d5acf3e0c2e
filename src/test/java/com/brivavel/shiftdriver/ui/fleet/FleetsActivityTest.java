/*
 * Exercises the fleet screens against the stub server: the three-tab fleets list, the fleet
 * details, the driver pool screen, the wizard's fleet page, and the join request through to the
 * server's answer. Tabs are read through list, rows and row, which wait for a fragment's view, for
 * its dirty flag to clear and for an exact row count, and lay the RecyclerView out so that view
 * holders exist. Answers reach the app through the crumb service, which listeningDriverWhoAsked
 * starts and waits to subscribe. The last test calls DriverAPIOKHttp.availFleets directly to see
 * what its failure callback receives.
 */
package com.brivavel.shiftdriver.ui.fleet;

import static com.brivavel.shiftdriver.JobTestSupport.app;
import static com.brivavel.shiftdriver.JobTestSupport.idleUntil;
import static com.brivavel.shiftdriver.JobTestSupport.nextActivity;
import static com.brivavel.shiftdriver.JobTestSupport.service;
import static com.brivavel.shiftdriver.JobTestSupport.signedInDriver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.JobTestSupport;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.api.DriverAPIOKHttp;
import com.brivavel.shiftdriver.model.aa.FleetEntityDao;
import com.brivavel.shiftdriver.svc.PubNubCrumbNonStopIntentService;
import com.brivavel.shiftdriver.ui.MapActivity;
import com.brivavel.shiftdriver.ui.wiz.register.AppIntro2LUMActivity;
import com.brivavel.stubserver.StubServer;
import com.squareup.okhttp.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FleetsActivityTest {

    /**
     * Id of the fleet that listeningDriverWhoAsked asks to join and that the server's answers
     * refer to; the assertions expect it listed as "Limousin Taxis".
     */
    private static final long LIMOUSIN = 5756749483081728L;

    @After
    public void tearDown() {
        JobTestSupport.stopServices();
    }

    @Test
    public void tabsListTheServersFleetsAndTheAcceptIconSendsAJoinRequest() throws Exception {
        signedInDriver("fleets.tabs@example.com");
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        shadowOf(map).clickMenuItem(R.id.action_fleets);
        FleetsActivity fleets = nextActivity(FleetsActivity.class, 5000);
        // Tab 0 holds the joined fleets, empty for a new driver; tab 1 holds the three fleets the
        // driver can join.
        list(fleets, 0, 0);
        RecyclerView avail = list(fleets, 1, 3);

        String name = text(row(avail, 0), R.id.txt_title);
        row(avail, 0).findViewById(R.id.img_accept).performClick();
        // Tab 1 drops from three rows to two. The pager is then moved to tab 2 before its list is
        // read, and the fleet appears there as the single pending row.
        rows(avail, 2);
        ((ViewPager) fleets.findViewById(R.id.viewpager)).setCurrentItem(2);
        assertEquals(name, text(row(list(fleets, 2, 1), 0), R.id.txt_title));
    }

    @Test
    public void joinFromDetailsReachesTheServerAndReturnsDirtySoTheListsReload() throws Exception {
        signedInDriver("fleets.details@example.com");
        ActivityController<FleetsActivity> controller = Robolectric.buildActivity(FleetsActivity.class).setup();
        FleetsActivity fleets = controller.get();
        View row = row(list(fleets, 1, 3), 1);
        String name = text(row, R.id.txt_title);
        row.performClick();
        // Pausing the list now and resuming it after the result mirrors the details screen being
        // on top, so the result is handled the way a real return would be.
        controller.pause();
        final FleetDetailsActivity details = nextActivity(FleetDetailsActivity.class, 5000);

        details.findViewById(R.id.fab_fleet_join).performClick();
        idleUntil("request sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll also advances the main looper's clock by a second, so delayed work
                // posted by the details screen can run before isFinishing is checked.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return details.isFinishing();
            }
        }, 10000);
        // Robolectric does not hand a finished activity's result to its caller, so it is passed to
        // the list by hand, keyed by the intent that started the details.
        shadowOf(fleets).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        controller.resume();
        // After the resume the available tab is reloaded with one fleet fewer.
        list(fleets, 1, 2);
        ((ViewPager) fleets.findViewById(R.id.viewpager)).setCurrentItem(2);
        assertEquals(name, text(row(list(fleets, 2, 1), 0), R.id.txt_title));
    }

    @Test
    public void anAcceptedRequestStoresTheFleetAndShowsItJoined() throws Exception {
        long driverId = listeningDriverWhoAsked("fleets.accepted@example.com");
        FleetsActivity fleets = Robolectric.buildActivity(FleetsActivity.class).setup().get();
        list(fleets, 0, 0);
        // The server now answers the request, and the crumb service hears it on the driver's
        // channel.
        StubServer.answerAffiliation(driverId, LIMOUSIN, 1);

        assertEquals("Limousin Taxis", text(row(list(fleets, 0, 1), 0), R.id.txt_title));
        // An accepted fleet is also stored locally.
        assertNotNull(FleetEntityDao.getByFleetId(LIMOUSIN));
        // the crumb service shows the toast from its own thread, in no order with the list
        final String toast = app().getString(R.string.fleet_accepted, "Limousin Taxis");
        idleUntil("toast", () -> toast.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void aRejectionInTheBackgroundIsANotificationAndStoresNothing() throws Exception {
        long driverId = listeningDriverWhoAsked("fleets.rejected@example.com");
        StubServer.answerAffiliation(driverId, LIMOUSIN, 2);
        final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification[] shown = new Notification[1];
        // The notification is found by its title. The array holds the match because the anonymous
        // Callable can only capture final locals.
        idleUntil("notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Notification n : shadowOf(nm).getAllNotifications()) {
                    if (app().getString(R.string.fleet_request).equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                        shown[0] = n;
                    }
                }
                return shown[0] != null;
            }
        }, 10000);
        assertEquals(app().getString(R.string.fleet_rejected, "Limousin Taxis"), shown[0].extras.getString(Notification.EXTRA_TEXT));
        // A rejection leaves no stored fleet.
        assertNull(FleetEntityDao.getByFleetId(LIMOUSIN));
    }

    @Test
    public void thePartnerFleetScreenSendsAJoinRequestAndThenShowsItPending() throws Exception {
        signedInDriver("fleets.pool@example.com");
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        shadowOf(map).clickMenuItem(R.id.action_driver_pool);
        final FleetDriverPoolActivity pool = nextActivity(FleetDriverPoolActivity.class, 5000);
        final TextView name = (TextView) pool.findViewById(R.id.txt_fleet_name_driver_pool);
        idleUntil("fleet shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.getText().toString().equals("Join Driver Pool");
            }
        }, 5000);
        pool.findViewById(R.id.fab_fleet_join).performClick();
        idleUntil("request sent", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return DriverAPI.pendingFleets(app()).length == 1;
            }
        }, 5000);
        // The request went to the fleet with this id on the stub server.
        assertEquals(5730082031140864L, DriverAPI.pendingFleets(app())[0].getId().longValue());

        // A freshly created screen, not the one that sent the request, must show the pending
        // banner, so the state comes from what the new instance loads.
        final View banner = Robolectric.buildActivity(FleetDriverPoolActivity.class).setup().get()
                .findViewById(R.id.txt_fleet_request_status_driver_pool);
        idleUntil("pending banner", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return banner.getVisibility() == View.VISIBLE;
            }
        }, 5000);
        assertEquals(app().getString(R.string.activity_fleets_request_pending), ((TextView) banner).getText().toString());
    }

    @Test
    public void rowsAcceptedQuicklyAreEachRemovedAndListedPending() throws Exception {
        signedInDriver("fleets.quick@example.com");
        FleetsActivity fleets = Robolectric.buildActivity(FleetsActivity.class).setup().get();
        RecyclerView avail = list(fleets, 1, 3);
        // All three accept icons are looked up before any click, so each click goes to a different
        // original row even as rows are removed.
        View[] accept = {row(avail, 0).findViewById(R.id.img_accept), row(avail, 1).findViewById(R.id.img_accept),
                row(avail, 2).findViewById(R.id.img_accept)};
        for (View v : accept) {
            v.performClick();
        }
        // All three rows leave the available tab, and all three fleets end up pending.
        rows(avail, 0);
        ((ViewPager) fleets.findViewById(R.id.viewpager)).setCurrentItem(2);
        list(fleets, 2, 3);
    }

    @Test
    public void inTheWizardRowsAcceptedQuicklyAreEachRemovedAndATapOnARemovedRowDoesNothing() throws Exception {
        signedInDriver("fleets.wizard@example.com");
        AppIntro2LUMActivity wizard = Robolectric.buildActivity(AppIntro2LUMActivity.class).setup().get();
        // Next brings up the wizard page whose list shows three fleets with accept icons.
        wizard.findViewById(R.id.next).performClick();
        RecyclerView tour = rows((RecyclerView) wizard.findViewById(R.id.rv), 3);
        View[] accept = {row(tour, 0).findViewById(R.id.img_accept), row(tour, 1).findViewById(R.id.img_accept),
                row(tour, 2).findViewById(R.id.img_accept)};
        for (View v : accept) {
            v.performClick();
        }
        rows(tour, 0);
        // A second tap on a removed row's icon sends nothing: the server still lists three pending
        // requests.
        accept[0].performClick();
        assertEquals(3, DriverAPI.pendingFleets(app()).length);
    }

    @Test
    public void aRequestThatFailsAfterTheDriverLeftTheListIsDropped() throws Exception {
        signedInDriver("fleets.leave@example.com");
        ActivityController<FleetsActivity> controller = Robolectric.buildActivity(FleetsActivity.class).setup();
        RecyclerView avail = list(controller.get(), 1, 3);
        // the server refuses a second request to the same fleet
        DriverAPI.createAffiliation(app(), ((FleetsAvailFragment.RVAdapter) avail.getAdapter()).fleetRows.get(0).getFleet().getId());
        row(avail, 0).findViewById(R.id.img_accept).performClick();
        // The list is torn down before the failure arrives. The wait passes once the progress bar
        // is hidden, which the failing request's handling must do even with the list gone.
        controller.pause().stop().destroy();
        idleUntil("request failed", () -> !App.INSTANCE.isProgressBarVisible(), 5000);
    }

    @Test
    public void aRotationKeepsTheDetailsAndTheTabsTheScreenShows() throws Exception {
        signedInDriver("fleets.rotate@example.com");
        // Details opened with a pending status extra must still show the pending banner after
        // recreate.
        Intent intent = new Intent(app(), FleetDetailsActivity.class)
                .putExtra("fleet", DriverAPI.availFleets(app())[0]).putExtra("requestStatus", "pending");
        FleetDetailsActivity details = Robolectric.buildActivity(FleetDetailsActivity.class, intent).setup().recreate().get();
        assertEquals(View.VISIBLE, details.findViewById(R.id.txt_fleet_request_status).getVisibility());

        ActivityController<FleetsActivity> controller = Robolectric.buildActivity(FleetsActivity.class).setup();
        list(controller.get(), 1, 3);
        // recreate destroys the activity and builds a new one, so the list is looked up again on
        // the new instance before the accept icon is tapped.
        FleetsActivity fleets = controller.recreate().get();
        RecyclerView avail = list(fleets, 1, 3);
        row(avail, 0).findViewById(R.id.img_accept).performClick();
        rows(avail, 2);
        ((ViewPager) fleets.findViewById(R.id.viewpager)).setCurrentItem(2);
        list(fleets, 2, 1);
    }

    /** A driver who asked to join LIMOUSIN, with the crumb service listening on his channel (started as the map's switch does). */
    private static long listeningDriverWhoAsked(String email) throws Exception {
        long driverId = signedInDriver(email);
        // The request is sent before the service starts, so the service only has to wait for the
        // answer.
        DriverAPI.createAffiliation(app(), LIMOUSIN);
        // the device lists the app's task as running (the map below the other screens)
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app(), MapActivity.class);
        // The running tasks are set on the shadow ActivityManager so that code asking for them
        // finds the app's task.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        app().startService(new Intent(app(), PubNubCrumbNonStopIntentService.class));
        idleUntil("crumb service", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service(PubNubCrumbNonStopIntentService.class) != null;
            }
        }, 5000);
        // Fails unless the service subscribes to the channel named by the driver's id within 10 s,
        // so answers sent afterwards are not missed.
        assertTrue(StubServer.awaitSubscriber(String.valueOf(driverId), 10000));
        return driverId;
    }

    /** The list of tab `tab`, once it holds `count` rows. */
    private static RecyclerView list(FleetsActivity fleets, int tab, int count) {
        ViewPager pager = (ViewPager) fleets.findViewById(R.id.viewpager);
        // The adapter must hand back the fragment the pager shows; otherwise getView stays null
        // and the wait times out.
        final Fragment f = ((FleetsActivity.Adapter) pager.getAdapter()).getItem(tab);
        idleUntil("tab " + tab + " loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Passes once the view exists and the fragment's dirty flag is cleared. Any
                // fragment that is neither joined nor available is cast to the pending type, so
                // any other type would throw ClassCastException.
                return f.getView() != null && !(f instanceof FleetsJoinedFragment ? ((FleetsJoinedFragment) f).dirty
                        : f instanceof FleetsAvailFragment ? ((FleetsAvailFragment) f).dirty : ((FleetsPendingFragment) f).dirty);
            }
        }, 5000);
        return rows((RecyclerView) f.getView().findViewById(R.id.rv), count);
    }

    private static RecyclerView rows(final RecyclerView rv, final int count) {
        idleUntil(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count must match exactly, so an extra row fails the wait just as a missing
                // one does.
                return rv.getAdapter().getItemCount() == count;
            }
        }, 5000);
        return rv;
    }

    private static View row(RecyclerView rv, int position) {
        // An explicit 480 × 800 measure and layout makes the RecyclerView bind holders for its
        // current data. A position that does not fit in that height still gives null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theAvailableFleetsCallReportsARefusalAndANetworkError() {
        StubServer.ensureStarted();
        // signed out: the server refuses the call
        Object[] failure = availFleetsFailure();
        // With no driver signed in, the server answers 401, and that response is passed to
        // onFailure.
        assertEquals(401, ((Response) failure[0]).code());
        // the connection drops
        App.INSTANCE.okHttpClient().interceptors().add(chain -> {
            throw new IOException("connection reset");
        });
        failure = availFleetsFailure();
        // A dropped connection gives no response, only the error.
        assertNull(failure[0]);
        assertTrue(failure[1] instanceof IOException);
    }

    /** What DriverAPIOKHttp.availFleets hands its callback's onFailure, once it is called. */
    private static Object[] availFleetsFailure() {
        // The callback may run on another thread; AtomicReference makes its value visible to the
        // waiting test thread.
        final AtomicReference<Object[]> failure = new AtomicReference<>();
        DriverAPIOKHttp.availFleets(app(), new DriverAPIOKHttp.HttpCallback() {
            @Override
            public void onFailure(Response response, Throwable error) {
                failure.set(new Object[]{response, error});
            }

            @Override
            public void onSuccess(Object response) {
            }
        });
        idleUntil("the call's failure", () -> failure.get() != null, 10000);
        return failure.get();
    }
}
