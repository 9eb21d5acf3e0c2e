package com.brivavel.shiftdriver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.eventbus.LocationEvent;
import com.brivavel.shiftdriver.model.authnew.json.Entity;
import com.brivavel.stubserver.StubServer;
import com.brivavel.util.loc.LocationGoogleApiClientManager;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What the device would do for the app under Robolectric (the host): run the services and
 * activities the app starts, and let the main looper and the app's threads work until a condition
 * holds. Also signs a driver up on the replacement server through the app's own DriverAPI.
 */
public final class JobTestSupport {

    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    private JobTestSupport() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and the services the app starts or stops until cond holds. */
    public static void idleUntil(String what, Callable<Boolean> cond, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (true) {
                pump();
                if (cond.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(30);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the app work for the given time (the main looper's clock follows). */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            SystemClock.sleep(0);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** One round: main looper tasks due now, then started and stopped services. */
    @SuppressWarnings("unchecked")
    public static void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            destroy(intent.getComponent());
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            ComponentName cn = intent.getComponent();
            if (cn == null) {
                continue; // an implicit service intent: the device starts none
            }
            ServiceController<? extends Service> controller = services.get(cn.getClassName());
            if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
                destroy(cn); // it stopped itself: the device would create a new one
                controller = null;
            }
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(cn.getClassName()), intent).create();
                    services.put(cn.getClassName(), controller);
                }
                controller.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        for (ServiceController<? extends Service> controller : services.values().toArray(new ServiceController[0])) {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                destroy(new ComponentName(app(), controller.get().getClass()));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void destroy(ComponentName cn) {
        ServiceController<? extends Service> controller = services.remove(cn.getClassName());
        if (controller != null) {
            controller.destroy();
        }
    }

    /** The running instance of a service the app started, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Destroys every service still running, so the next test starts clean. */
    public static void stopServices() {
        for (String name : services.keySet().toArray(new String[0])) {
            try {
                destroy(new ComponentName(app().getPackageName(), name));
            } catch (RuntimeException e) {
                // a test may end while a service is still starting up on its worker thread
                System.out.println("stopServices: " + name + " " + e);
            }
        }
    }

    /** Waits until the app starts an activity of the given class, then creates and shows it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T nextActivity(final Class<T> cls, long millis) {
        final Intent[] found = new Intent[1];
        idleUntil("start of " + cls.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent;
                while (found[0] == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                        found[0] = intent;
                    }
                }
                return found[0] != null;
            }
        }, millis);
        return (T) Robolectric.buildActivity(cls, found[0]).setup().get();
    }

    /**
     * Signs a driver up by e-mail and confirms the PIN the server mailed, through the app's
     * DriverAPI, which stores the session in the preferences as the sign-in screens leave it.
     * Returns the driver id.
     */
    public static long signedInDriver(String email) throws Exception {
        StubServer.ensureStarted();
        Context ctx = app();
        Entity entity = new Entity();
        entity.setName("Test Driver");
        entity.setEmail(email);
        entity.setMobilePhoneNumber("+15550100");
        entity.setAddress("Lyon, France");
        entity.setActLikeADriver(true);
        DriverAPI.authSignupEmail(ctx, email, "Test", "Driver", ctx.getString(R.string.auth_domain), entity);
        assertNotNull(DriverAPI.authConfirmPin(ctx, email, StubServer.lastPin(email)));
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("auth_origin_name", ctx.getString(R.string.email)).commit();
        long driverId = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("auth_record_driver_id", 0L);
        assertTrue(driverId > 0);
        return driverId;
    }

    /**
     * The app's statics outlive a test here, unlike a process on the device: drops the location
     * client an earlier test's app built (bound to that app's LocationManager) and its last location.
     * The user granted the location permissions the manifest asks for.
     */
    public static void newProcess() throws Exception {
        for (String name : new String[]{"GOOGLE_CLIENT", "LOC_REQUEST", "mCurrentLocation"}) {
            Field field = LocationGoogleApiClientManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        EventBus.getDefault().removeStickyEvent(LocationEvent.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The device's GPS reports this position once the app listens for locations. */
    public static void deviceAt(double lat, double lng) {
        final LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        idleUntil("location updates", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
            }
        }, 5000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        pump();
    }

    /**
     * Answers the photo chooser the app just opened as the gallery does: a media store Uri of a
     * small image. Returns the chooser's intent.
     */
    public static Intent pickGalleryPhoto(Activity activity) throws Exception {
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        File file = new File(app().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = file.getPath();
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        return chooser.intent;
    }

    /** The device's media store, as far as the gallery's answer needs: the picked image's file. */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
