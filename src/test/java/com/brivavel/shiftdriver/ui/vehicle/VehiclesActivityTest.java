/*
 * Robolectric tests that drive a signed-in driver's vehicle screens against the stub server, then
 * check both the views and what DriverAPI reads back from the server. Activities start directly or
 * from MapActivity's menu. Each wait for background work goes through idleUntil, polling a row
 * count, a pager position or the progress bar on App.INSTANCE. The helpers at the end find a list,
 * wait for its row count and lay it out so row 0 exists; others fill the vehicle form and answer
 * the photo chooser. tearDown clears the active ride on App.INSTANCE so it does not carry into the
 * next test.
 */
package com.brivavel.shiftdriver.ui.vehicle;

import static com.brivavel.shiftdriver.JobTestSupport.app;
import static com.brivavel.shiftdriver.JobTestSupport.idleUntil;
import static com.brivavel.shiftdriver.JobTestSupport.nextActivity;
import static com.brivavel.shiftdriver.JobTestSupport.signedInDriver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.JobTestSupport;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.brivavel.shiftdriver.model.vehicle.json.Vehicle;
import com.brivavel.shiftdriver.ui.MapActivity;
import com.brivavel.shiftdriver.ui.fleet.FleetsActivity;
import com.brivavel.shiftdriver.ui.wiz.register.AppIntro2LUMActivity;
import com.brivavel.shiftdriver.ui.wiz.register.AppIntroRegister;
import com.brivavel.stubserver.StubServer;
import com.squareup.okhttp.Interceptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VehiclesActivityTest {

    /**
     * Fleet id that the register-wizard test affiliates the driver with and has the stub server
     * answer, so that this fleet's vehicle appears on the wizard's list.
     */
    private static final long RIDE_TWO_CABS = 5089770455695360L;

    @After
    public void tearDown() {
        // The toggle test sets an active ride on the App.INSTANCE singleton; clearing it keeps the
        // toggle in later tests from being refused.
        App.INSTANCE.setActiveRide(null);
        JobTestSupport.stopServices();
    }

    @Test
    public void aVehicleAddedWithItsPhotoReachesTheServerAndShowsInTheList() throws Exception {
        signedInDriver("vehicles.add@example.com");
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        shadowOf(map).clickMenuItem(R.id.action_vehicles);
        Intent open = shadowOf(map).getNextStartedActivity();
        assertEquals(VehiclesActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<VehiclesActivity> controller = Robolectric.buildActivity(VehiclesActivity.class, open).setup();
        VehiclesActivity vehicles = controller.get();
        // A new driver has no vehicles. Because rows waits for an exact count, 0 holds at once,
        // even while the list has not loaded yet.
        rows(yours(vehicles), 0);

        vehicles.findViewById(R.id.fab_add_vehicle).performClick();
        // Kept so that its intent can be handed back to receiveResult below, which matches the
        // editor's result to this request.
        ShadowActivity.IntentForResult add = shadowOf(vehicles).getNextStartedActivityForResult();
        VehicleDetailsEditActivity edit = nextActivity(VehicleDetailsEditActivity.class, 5000);
        fillForm(edit, "Renault", "AB-123-CD");
        shadowOf(edit).clickMenuItem(R.id.action_confirm);
        // Confirming before a photo is chosen must not start any save, so the progress bar stays
        // hidden.
        assertFalse("a new vehicle needs its photo", App.INSTANCE.isProgressBarVisible());
        edit.findViewById(R.id.fab_camera).performClick();
        choosePhoto(edit);
        shadowOf(edit).clickMenuItem(R.id.action_confirm);
        // Waits for the save and the photo upload to finish before leaving the editor.
        waitProgress();
        shadowOf(edit).clickMenuItem(android.R.id.home);
        assertTrue(edit.isFinishing());

        // Pause, deliver the editor's result, then resume, in the order Android uses when
        // returning to an activity; after resume the list must show the new vehicle.
        controller.pause();
        shadowOf(vehicles).receiveResult(add.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        controller.resume();
        RecyclerView list = rows(yours(vehicles), 1);
        assertEquals("Renault", ((TextView) row(list).findViewById(R.id.txt_detail)).getText().toString());
        // The server copy must hold the plate typed into the form and a photo URL, which shows
        // that the photo was uploaded too.
        Vehicle[] onServer = DriverAPI.driverVehicles(app());
        assertEquals(1, onServer.length);
        assertEquals("AB-123-CD", onServer[0].getLicensePlate());
        assertNotNull(onServer[0].getPhotoUrlBig());
    }

    @Test
    public void theToggleTakesAVehicleIntoUseOnlyOutsideARide() throws Exception {
        long driverId = signedInDriver("vehicles.inuse@example.com");
        Vehicle vehicle = new Vehicle();
        vehicle.setMake("Toyota");
        vehicle.setModel("Prius");
        vehicle.setLicensePlate("PR-1");
        // Created straight on the server, so the list starts with one row without going through
        // the editor.
        vehicle.setFleetId(driverId);
        long id = DriverAPI.createVehicle(app(), vehicle).getVehicleId();
        VehiclesActivity vehicles = Robolectric.buildActivity(VehiclesActivity.class).setup().get();
        final RecyclerView list = rows(yours(vehicles), 1);

        // With a ride active, tapping the toggle must only show a refusal dialog and leave the
        // server with no vehicle in use.
        App.INSTANCE.setActiveRide(new Ride());
        row(list).findViewById(R.id.img_radial).performClick();
        MaterialDialog refused = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertEquals(app().getString(R.string.currently_on_active_ride), refused.getTitleView().getText().toString());
        assertEquals(app().getString(R.string.wait_complete_current_booking), refused.getContentView().getText().toString());
        assertEquals(0, DriverAPI.vehiclesInUse(app()).length);

        App.INSTANCE.setActiveRide(null);
        row(list).findViewById(R.id.img_radial).performClick();
        // The progress bar check makes sure the request has finished, not only that the app flag
        // is set.
        idleUntil("vehicle in use", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return App.isVehicleInUse(app()) && !App.INSTANCE.isProgressBarVisible();
            }
        }, 5000);
        // The vehicle in use is also kept in the default shared preferences under VEHICLE_IN_USE;
        // 0 is the fallback read when the key is absent.
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(app()).getLong("VEHICLE_IN_USE", 0));
        assertEquals(id, (long) DriverAPI.vehiclesInUse(app())[0].getVehicleId());

        // Tapping the same toggle again releases the vehicle, both in the app and on the server.
        row(list).findViewById(R.id.img_radial).performClick();
        idleUntil("vehicle released", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !App.isVehicleInUse(app());
            }
        }, 5000);
        assertEquals(0, DriverAPI.vehiclesInUse(app()).length);
    }

    @Test
    public void theWizardJoinsAFleetSavesTheVehicleAndUploadsItsPhoto() throws Exception {
        signedInDriver("vehicles.wizard@example.com");
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        shadowOf(map).clickMenuItem(R.id.action_wizard);
        // at first no network for the app data of the vehicle slide
        AtomicInteger refused = new AtomicInteger();
        // Fails only requests whose URL ends with appdata/all, counting each one, and lets every
        // other request through, so fleets can load while app data cannot.
        Interceptor offline = chain -> {
            if (chain.request().urlString().endsWith("appdata/all")) {
                refused.incrementAndGet();
                throw new IOException("offline");
            }
            return chain.proceed(chain.request());
        };
        // Added to the shared OkHttp client of App.INSTANCE, so it must be removed below or later
        // app data requests would keep failing.
        App.INSTANCE.okHttpClient().interceptors().add(offline);
        ActivityController<AppIntro2LUMActivity> controller = Robolectric.buildActivity(AppIntro2LUMActivity.class, shadowOf(map).getNextStartedActivity()).setup();
        final AppIntro2LUMActivity wizard = controller.get();
        final ViewPager pager = (ViewPager) wizard.findViewById(R.id.view_pager);
        // Moves from the first slide to the second, where the fleets are listed.
        wizard.findViewById(R.id.next).performClick();
        assertEquals(1, pager.getCurrentItem());

        // The stub server offers three fleets. Accepting the first sends a join request and moves
        // the pager to slide 2.
        RecyclerView fleets = rows((RecyclerView) wizard.findViewById(R.id.rv), 3);
        row(fleets).findViewById(R.id.img_accept).performClick();
        idleUntil("request sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getCurrentItem() == 2;
            }
        }, 5000);
        assertEquals(1, DriverAPI.pendingFleets(app()).length);
        // the vehicle slide, next in line, gave up on its app data; it asks again on resume
        idleUntil("app data failed", () -> refused.get() == 1 && !App.INSTANCE.isProgressBarVisible(), 5000);
        App.INSTANCE.okHttpClient().interceptors().remove(offline);
        controller.pause().resume();

        wizard.findViewById(R.id.next).performClick();
        fillForm(wizard, "Peugeot", "WZ-9");
        // Slide 3 holds the vehicle form. Next saves the vehicle, and the pager then reaches slide
        // 4 for the photo.
        wizard.findViewById(R.id.next).performClick();
        idleUntil("photo slide", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getCurrentItem() == 4;
            }
        }, 5000);
        assertEquals("Peugeot", DriverAPI.driverVehicles(app())[0].getMake());

        wizard.findViewById(R.id.btn_choose_photo).performClick();
        choosePhoto(wizard);
        idleUntil("photo picked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The picked file is held in the wizard's private filePhoto field and read by
                // reflection; a non-null value means the pick was handled.
                return ReflectionHelpers.getField(wizard, "filePhoto") != null;
            }
        }, 5000);
        // Done uploads the photo and finishes the wizard, hence the longer timeout; the upload
        // itself is checked on the server afterwards.
        wizard.findViewById(R.id.done).performClick();
        idleUntil("wizard done", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wizard.isFinishing();
            }
        }, 10000);
        assertNotNull(DriverAPI.driverVehicles(app())[0].getPhotoUrlBig());
    }

    @Test
    public void anOwnVehicleKeepsItsDetailsOnRotationItsToggleOnBackAndItsModelInTheEditor() throws Exception {
        long driverId = signedInDriver("vehicles.details@example.com");
        Vehicle vehicle = new Vehicle();
        vehicle.setMake("Renault");
        vehicle.setModel("Megane");
        vehicle.setLicensePlate("MG-2");
        // Every field is set, so the details and editor screens have a value for each spinner and
        // text.
        vehicle.setType(1L);
        vehicle.setSizeType(2L);
        vehicle.setEnergyType(3L);
        vehicle.setColor("White");
        vehicle.setYear(2018L);
        vehicle.setCapacity(4L);
        vehicle.setFleetId(driverId);
        vehicle = DriverAPI.createVehicle(app(), vehicle);
        // as the list of your vehicles opens it
        Intent open = new Intent(app(), VehicleDetailsActivity.class)
                .putExtra("vehicle", vehicle).putExtra("inUse", false).putExtra("isFleetVehicle", false);
        ActivityController<VehicleDetailsActivity> controller = Robolectric.buildActivity(VehicleDetailsActivity.class, open).setup();
        final Button use = (Button) controller.get().findViewById(R.id.btn_vehicle_use);
        // The button label flips to the stop-using text once the vehicle is in use.
        use.performClick();
        idleUntil("in use", () -> use.getText().toString().equals(app().getString(R.string.activity_vehicles_stop_using)), 5000);

        // recreate mimics a rotation: the new instance must still show the vehicle's details and
        // the in-use label.
        controller.recreate();
        VehicleDetailsActivity details = controller.get();
        assertEquals("Renault", ((TextView) details.findViewById(R.id.txt_field_manufacturer)).getText().toString());
        assertEquals(app().getString(R.string.activity_vehicles_stop_using), ((Button) details.findViewById(R.id.btn_vehicle_use)).getText().toString());
        // The toggle was pressed on the instance before recreate, yet back still reports RESULT_OK
        // with action DIRTY, so that state survived the recreate too.
        details.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertEquals("DIRTY", shadowOf(details).getResultIntent().getAction());

        VehicleDetailsEditActivity edit = Robolectric.buildActivity(VehicleDetailsEditActivity.class,
                new Intent(app(), VehicleDetailsEditActivity.class).putExtra("vehicle", vehicle)).setup().get();
        final Spinner makes = (Spinner) edit.findViewById(R.id.spinner_vehicle_manufacturer);
        // Waits until the make spinner shows the vehicle's own make and no load is running.
        idleUntil("app data", () -> "Renault".equals(makes.getSelectedItem()) && !App.INSTANCE.isProgressBarVisible(), 5000);
        // The model spinner fills after the make is set, so this short idle gives it time before
        // Megane is checked.
        JobTestSupport.idleFor(200);
        assertEquals("Megane", ((Spinner) edit.findViewById(R.id.spinner_vehicle_model)).getSelectedItem());
    }

    @Test
    public void aFleetVehicleTakenIntoUseOnTheRegisterWizardOutlivesTheWizard() throws Exception {
        long driverId = signedInDriver("vehicles.register@example.com");
        // The affiliation is requested and then answered by the stub server with 1, after which
        // the test expects this fleet's one vehicle on the wizard.
        DriverAPI.createAffiliation(app(), RIDE_TWO_CABS);
        StubServer.answerAffiliation(driverId, RIDE_TWO_CABS, 1);
        ActivityController<AppIntroRegister> controller = Robolectric.buildActivity(AppIntroRegister.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.view_pager)).setCurrentItem(3, false);
        RecyclerView fleetVehicles = rows((RecyclerView) controller.get().findViewById(R.id.rv), 1);
        // the vehicle form's app data is in before the wizard goes, so no answer lands after it
        final Spinner makes = (Spinner) controller.get().findViewById(R.id.spinner_vehicle_manufacturer);
        idleUntil("app data", () -> makes.getAdapter().getCount() > 1, 5000);

        // the toggle's request waits behind other work until the wizard is gone
        CountDownLatch busy = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in submission order, so while this task waits on
        // the latch, the toggle's AsyncTask queues behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        row(fleetVehicles).findViewById(R.id.img_radial).performClick();
        // The wizard goes through pause, stop and destroy before its request can run.
        controller.pause().stop().destroy();
        busy.countDown();
        // A no-op queued last completes only after every earlier task, so last.get() returns once
        // the toggle's background work is done.
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get();
        JobTestSupport.pump();
        // The vehicle is in use on the server even though the wizard that sent the request is
        // gone.
        assertEquals(1, DriverAPI.vehiclesInUse(app()).length);
    }

    /** Picks the first entry of each spinner filled from app data, and types the plate. */
    private static void fillForm(Activity activity, String make, String plate) {
        final Spinner makes = (Spinner) activity.findViewById(R.id.spinner_vehicle_manufacturer);
        final Spinner models = (Spinner) activity.findViewById(R.id.spinner_vehicle_model);
        idleUntil("app data", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Index 0 is skipped throughout, so more than one entry means app data has
                // arrived.
                return makes.getAdapter().getCount() > 1 && !App.INSTANCE.isProgressBarVisible();
            }
        }, 5000);
        // Selects the entry equal to make. With no match the selection stays as it was; with
        // duplicates the last match wins.
        for (int i = 1; i < makes.getAdapter().getCount(); i++) {
            if (make.equals(makes.getAdapter().getItem(i))) {
                makes.setSelection(i);
            }
        }
        // Model entries arrive after the make is set, so they get their own wait.
        idleUntil("models", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return models.getAdapter().getCount() > 1;
            }
        }, 5000);
        for (int id : new int[]{R.id.spinner_vehicle_type, R.id.spinner_vehicle_size, R.id.spinner_vehicle_energy,
                R.id.spinner_vehicle_color, R.id.spinner_vehicle_year, R.id.spinner_vehicle_capacity}) {
            ((Spinner) activity.findViewById(id)).setSelection(1);
        }
        ((EditText) activity.findViewById(R.id.edittext_vehicle_license_plate)).setText(plate);
    }

    /** Answers the photo chooser as the gallery does: a media store Uri of a small image. */
    private static void choosePhoto(Activity activity) throws Exception {
        // The activity must have opened a chooser; waitProgress then lets the picked image be
        // handled.
        assertEquals(Intent.ACTION_CHOOSER, JobTestSupport.pickGalleryPhoto(activity).getAction());
        waitProgress();
    }

    private static void waitProgress() {
        idleUntil("background work", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Idling 100 before each check gives work started by the last click time to show
                // the progress bar, so the wait does not pass before that work has begun.
                JobTestSupport.idleFor(100);
                return !App.INSTANCE.isProgressBarVisible();
            }
        }, 10000);
    }

    private static RecyclerView yours(VehiclesActivity vehicles) {
        // Page 0 of the pager is the list of the driver's own vehicles; its fragment's view may
        // not exist yet, so it is waited for before the list is read.
        final Fragment f = ((FleetsActivity.Adapter) ((ViewPager) vehicles.findViewById(R.id.viewpager)).getAdapter()).getItem(0);
        idleUntil("list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return f.getView() != null;
            }
        }, 5000);
        return (RecyclerView) f.getView().findViewById(R.id.rv);
    }

    private static RecyclerView rows(final RecyclerView rv, final int count) {
        idleUntil(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rv.getAdapter().getItemCount() == count;
            }
        }, 5000);
        return rv;
    }

    private static View row(RecyclerView rv) {
        // A fixed 480 by 800 measure and layout makes the RecyclerView bind its visible rows;
        // without a layout, findViewHolderForAdapterPosition finds no holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(0).itemView;
    }
}
