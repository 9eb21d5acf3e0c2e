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
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VehiclesActivityTest {

    @After
    public void tearDown() {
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
        rows(yours(vehicles), 0);

        vehicles.findViewById(R.id.fab_add_vehicle).performClick();
        ShadowActivity.IntentForResult add = shadowOf(vehicles).getNextStartedActivityForResult();
        VehicleDetailsEditActivity edit = nextActivity(VehicleDetailsEditActivity.class, 5000);
        fillForm(edit, "Renault", "AB-123-CD");
        shadowOf(edit).clickMenuItem(R.id.action_confirm);
        assertFalse("a new vehicle needs its photo", App.INSTANCE.isProgressBarVisible());
        edit.findViewById(R.id.fab_camera).performClick();
        choosePhoto(edit);
        shadowOf(edit).clickMenuItem(R.id.action_confirm);
        waitProgress();
        shadowOf(edit).clickMenuItem(android.R.id.home);
        assertTrue(edit.isFinishing());

        controller.pause();
        shadowOf(vehicles).receiveResult(add.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        controller.resume();
        RecyclerView list = rows(yours(vehicles), 1);
        assertEquals("Renault", ((TextView) row(list).findViewById(R.id.txt_detail)).getText().toString());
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
        vehicle.setFleetId(driverId);
        long id = DriverAPI.createVehicle(app(), vehicle).getVehicleId();
        VehiclesActivity vehicles = Robolectric.buildActivity(VehiclesActivity.class).setup().get();
        final RecyclerView list = rows(yours(vehicles), 1);

        App.INSTANCE.setActiveRide(new Ride());
        row(list).findViewById(R.id.img_radial).performClick();
        MaterialDialog refused = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertEquals(app().getString(R.string.currently_on_active_ride), refused.getTitleView().getText().toString());
        assertEquals(app().getString(R.string.wait_complete_current_booking), refused.getContentView().getText().toString());
        assertEquals(0, DriverAPI.vehiclesInUse(app()).length);

        App.INSTANCE.setActiveRide(null);
        row(list).findViewById(R.id.img_radial).performClick();
        idleUntil("vehicle in use", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return App.isVehicleInUse(app()) && !App.INSTANCE.isProgressBarVisible();
            }
        }, 5000);
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(app()).getLong("VEHICLE_IN_USE", 0));
        assertEquals(id, (long) DriverAPI.vehiclesInUse(app())[0].getVehicleId());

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
        final AppIntro2LUMActivity wizard = nextActivity(AppIntro2LUMActivity.class, 5000);
        final ViewPager pager = (ViewPager) wizard.findViewById(R.id.view_pager);
        wizard.findViewById(R.id.next).performClick();
        assertEquals(1, pager.getCurrentItem());

        RecyclerView fleets = rows((RecyclerView) wizard.findViewById(R.id.rv), 3);
        row(fleets).findViewById(R.id.img_accept).performClick();
        idleUntil("request sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getCurrentItem() == 2;
            }
        }, 5000);
        assertEquals(1, DriverAPI.pendingFleets(app()).length);

        wizard.findViewById(R.id.next).performClick();
        fillForm(wizard, "Peugeot", "WZ-9");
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
                return ReflectionHelpers.getField(wizard, "filePhoto") != null;
            }
        }, 5000);
        wizard.findViewById(R.id.done).performClick();
        idleUntil("wizard done", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wizard.isFinishing();
            }
        }, 10000);
        assertNotNull(DriverAPI.driverVehicles(app())[0].getPhotoUrlBig());
    }

    /** Picks the first entry of each spinner filled from app data, and types the plate. */
    private static void fillForm(Activity activity, String make, String plate) {
        final Spinner makes = (Spinner) activity.findViewById(R.id.spinner_vehicle_manufacturer);
        final Spinner models = (Spinner) activity.findViewById(R.id.spinner_vehicle_model);
        idleUntil("app data", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return makes.getAdapter().getCount() > 1 && !App.INSTANCE.isProgressBarVisible();
            }
        }, 5000);
        for (int i = 1; i < makes.getAdapter().getCount(); i++) {
            if (make.equals(makes.getAdapter().getItem(i))) {
                makes.setSelection(i);
            }
        }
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
        assertEquals(Intent.ACTION_CHOOSER, JobTestSupport.pickGalleryPhoto(activity).getAction());
        waitProgress();
    }

    private static void waitProgress() {
        idleUntil("background work", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                JobTestSupport.idleFor(100);
                return !App.INSTANCE.isProgressBarVisible();
            }
        }, 10000);
    }

    private static RecyclerView yours(VehiclesActivity vehicles) {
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
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(0).itemView;
    }
}
