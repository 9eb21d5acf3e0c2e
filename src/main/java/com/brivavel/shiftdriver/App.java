/*
 * Process-wide application object that publishes itself through the static INSTANCE when created.
 * On creation it starts crash reporting, the ActiveAndroid database with its model classes,
 * foreground tracking and an EventBus subscription. Other code then reaches shared state through
 * INSTANCE: a lazily built OkHttpClient with the logging interceptor, app data cached from the
 * database, the active ride and a single progress dialog. Preference checks report driver
 * availability, vehicle use and developer mode. Going to the background schedules a delayed check
 * that may disconnect location, and a background EventBus handler restarts the crumb service while
 * the driver is available.
 */
package com.brivavel.shiftdriver;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brivavel.io.okhttp.LoggingInterceptor;
import com.brivavel.shiftdriver.eventbus.CrumbShutdownEvent;
import com.brivavel.shiftdriver.model.aa.AppDataEntity;
import com.brivavel.shiftdriver.model.aa.AppDataEntityDao;
import com.brivavel.shiftdriver.model.aa.FleetEntity;
import com.brivavel.shiftdriver.model.aa.LoggingInterceptorDetailEntity;
import com.brivavel.shiftdriver.model.aa.LoggingInterceptorEntity;
import com.brivavel.shiftdriver.model.aa.PubNubRideEntity;
import com.brivavel.shiftdriver.model.aa.RideStateEntity;
import com.brivavel.shiftdriver.model.appdata.AppDataFactory;
import com.brivavel.shiftdriver.model.appdata.json.AppData;
import com.brivavel.shiftdriver.model.authnew.json.AuthNew;
import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.brivavel.shiftdriver.svc.PubNubCrumbNonStopIntentService;
import com.brivavel.shiftdriver.ui.util.Foreground;
import com.brivavel.util.loc.LocationGoogleApiClientManager;
import com.crashlytics.android.Crashlytics;
import com.squareup.okhttp.OkHttpClient;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class App extends Application implements Foreground.Listener {
    private final static String TAG = App.class.getSimpleName();
    /**
     * Assigned in onCreate and read by other classes such as the logging interceptor, so it is
     * null until the application has been created.
     */
    public static App INSTANCE;
    private MaterialDialog dialog;
    private Ride activeRide;
    /**
     * volatile is needed by the double-checked locking in okHttpClient(), so a thread that sees a
     * non-null client also sees the interceptor already added.
     */
    private volatile OkHttpClient okHttpClient;
    /**
     * A single thread runs the delayed background checks, so they execute in the order they were
     * scheduled.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    private AppData appData;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the rest of setup, so anything run during initialisation can already reach
        // the application through INSTANCE.
        INSTANCE = this;

        Fabric.with(this, new Crashlytics());

        PreferenceManager.getDefaultSharedPreferences(this).getString(Constants.AUTH_ORIGIN_EMAIL, null);

        Configuration.Builder configurationBuilder = new Configuration.Builder(this);
        // Model classes must be registered before ActiveAndroid.initialize; the logging entities
        // saved by LoggingInterceptor and the AppDataEntity read by appData() are among them.
        configurationBuilder.addModelClass(LoggingInterceptorEntity.class);
        configurationBuilder.addModelClass(LoggingInterceptorDetailEntity.class);
        configurationBuilder.addModelClass(PubNubRideEntity.class);
        configurationBuilder.addModelClass(RideStateEntity.class);
        configurationBuilder.addModelClass(AppDataEntity.class);
        configurationBuilder.addModelClass(FleetEntity.class);

        ActiveAndroid.initialize(configurationBuilder.create(), true);
        Log.i(TAG, "ActiveAndroid initialize done App onCreate");
        Foreground.init(this);
        Foreground.get().addListener(this);

        // EventBus rejects registering the same subscriber twice, hence the isRegistered check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        EventBus.getDefault().unregister(this);
    }

    /**
     * The second null check inside the lock stops two threads from each building a client, and the
     * field is assigned only after the interceptor has been added.
     */
    public OkHttpClient okHttpClient() {
        if (okHttpClient == null) {
            synchronized (this) {
                if (okHttpClient == null) {
                    OkHttpClient client = new OkHttpClient();
                    client.interceptors().add(new LoggingInterceptor());
                    okHttpClient = client;
                }
            }
        }
        return okHttpClient;
    }

    /**
     * Only one dialog reference is kept, so a second call replaces it and stopProgressBar can
     * dismiss only the latest dialog.
     */
    public void startProgressBar(Context ctx) {
        String manufacturer = android.os.Build.MANUFACTURER;
        // Samsung devices get the please-wait content text and a different progress style; other
        // devices get a dialog with no content text.
        if (manufacturer.toLowerCase().contains("samsung")) {
            dialog = new MaterialDialog.Builder(ctx)
                    .progress(true, 0)
                    .content(R.string.please_wait)
                    .widgetColorRes(android.R.color.holo_blue_dark)
                    .progressIndeterminateStyle(false)
                    .build();
        } else {
            dialog = new MaterialDialog.Builder(ctx)
                    .progress(true, 0)
                    .progressIndeterminateStyle(true)
                    .widgetColorRes(android.R.color.holo_blue_dark)
                    .build();
        }
        dialog.show();
    }

    public void stopProgressBar() {
        // Any Throwable raised while dismissing is printed and swallowed, so callers never fail
        // here.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void dialogThisShouldNotOccur(Context ctx, String message) {
        // The message is reported to Crashlytics as a non-fatal exception before the dialog is
        // shown.
        Exception exception = new Exception(String.format("dialogThisShouldNotOccur %s", message));
        Crashlytics.logException(exception);

        new MaterialDialog.Builder(ctx)
                .title("THIS SHOULD NOT OCCUR")
                .content(message)
                .positiveText(android.R.string.ok)
                .show();
    }

    public boolean isProgressBarVisible() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Builds app data lazily from the stored entity's JSON; if there is no stored entity it
     * returns null and asks the database again on the next call.
     */
    public AppData appData() {
        if (appData == null) {
            AppDataEntity appDataEntity = AppDataEntityDao.get();
            if (appDataEntity != null) {
                this.appData = AppDataFactory.create(appDataEntity.json);
            }
        }
        return appData;
    }

    /**
     * Replaces only the in-memory cache; nothing is written to the database here.
     */
    public void setAppData(AppData appData) {
        this.appData = appData;
    }

    public void clearActiveRide() {
        Log.d(TAG, "clearActiveRide");
        activeRide = null;
    }

    public void setActiveRide(Ride ride) {
        activeRide = ride;
    }

    /**
     * Returns Long.MIN_VALUE rather than null when there is no active ride.
     */
    public Long activeRideId() {
        return activeRide != null ? activeRide.getId() : Long.valueOf(Long.MIN_VALUE);
    }

    public boolean onActiveRide() {
        return activeRide != null;
    }

    @Override
    public void onBecameForeground() {

    }

    @Override
    public void onBecameBackground() {
        Log.i(TAG, "onBecameBackground");
        // Runs 3 seconds later; because of the isBackground recheck, an app that returns to the
        // foreground within that delay keeps its location connection.
        scheduledExecutorService.schedule(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "onBecameBackground scheduledExecutorService Runnable");
                // A missing preference defaults to the not-available label, so it counts as
                // unavailable; only an exact match with the available label keeps the connection.
                String driverAvailStr = PreferenceManager.getDefaultSharedPreferences(App.this).getString(Constants.DRIVER_AVAILABLE, getString(R.string.activity_map_not_available));
                boolean driverAvail = driverAvailStr.equals(getString(R.string.activity_map_available));

                if (!driverAvail && Foreground.get().isBackground()) {
                    LocationGoogleApiClientManager.getInstance().requestDisconnection();
                }
            }
        }, 3, TimeUnit.SECONDS);
    }

    public static boolean isDriverAvailable(final Context ctx) {
        // Availability is stored as the label text itself; with the default set to the
        // not-available label, an unset preference gives false.
        String driverAvailStr = PreferenceManager.getDefaultSharedPreferences(ctx).getString(Constants.DRIVER_AVAILABLE, ctx.getString(R.string.activity_map_not_available));
        return driverAvailStr.equals(ctx.getString(R.string.activity_map_available));
    }

    public static boolean isVehicleInUse(final Context ctx) {
        // Long.MIN_VALUE marks no vehicle, so any stored id above it, 0 or a negative id included,
        // counts as in use.
        Long vehicleInUseId = PreferenceManager.getDefaultSharedPreferences(ctx).getLong(Constants.VEHICLE_IN_USE, Long.MIN_VALUE);
        return vehicleInUseId > Long.MIN_VALUE;
    }

    /**
     * Returns the manifest versionName, or "na" when the package lookup throws
     * NameNotFoundException.
     */
    public String getVersionNumber() {
        String s = "na";
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            s = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return s;
    }

    /**
     * True when the signed-in email is in Constants.SET_DEV_MODE_EMAILS or the package name equals
     * the dev package. An unset email reads as empty and can match only through the package check.
     * LoggingInterceptor calls this on every response, so preferences are read each time.
     */
    public boolean devMode() {
        Context context = App.this;
        String email = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.AUTH_ORIGIN_EMAIL, "");
        return Constants.SET_DEV_MODE_EMAILS.contains(email) || getPackageName().equals("com.move.withmove_dev");
    }

    /**
     * A narrower check than devMode: it matches exactly two fixed email addresses and ignores the
     * package name.
     */
    public boolean me() {
        Context context = App.this;
        String email = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.AUTH_ORIGIN_EMAIL, "");
        return email.equals("dev.bravo@mail.example") || email.equals("dev.alpha@mail.example");
    }

    /**
     * EventBus delivers this on a background thread because of the method name; the service is
     * restarted only while the driver is marked available.
     */
    public void onEventBackgroundThread(CrumbShutdownEvent event) {
        Log.e(TAG, String.format("onEventBackgroundThread CrumbShutdownEvent driverAvail=%s", isDriverAvailable(this)));
        if (isDriverAvailable(this)) {
            Log.e(TAG, "driverAvail=TRUE restarting service");
            startService(new Intent(this, PubNubCrumbNonStopIntentService.class));
        }
    }

    /**
     * Compares the fully qualified class name against every running service the system reports and
     * returns true at the first match.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when some running task's base activity belongs to this package; the loop stops at the
     * first match.
     */
    public boolean isAppRunning() {
        boolean ret = false;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo t : taskInfo) {
            if (t.baseActivity.getPackageName().equals(getPackageName())) {
                ret = true;
                break;
            }
        }

        return ret;
    }


    /**
     * Builds multi-line sign-in text: email and driver id, package and version, device, SDK level,
     * locale and sign-in method. It reads App.INSTANCE, so it needs the application to have been
     * created.
     */
    public static String slackWebhookStrSignin(AuthNew authNew, String signinMethod) {
        String device = Build.MANUFACTURER + "  " + Build.MODEL;
        String osversion = String.valueOf(Build.VERSION.SDK_INT);

        StringBuilder sb = new StringBuilder();
        sb.append(authNew.getEntity().getEmail()).append("  driverId=").append(authNew.getEntity().getId());
        sb.append("\n");
        sb.append(App.INSTANCE.getPackageName()).append("   versionNumber=").append(App.INSTANCE.getVersionNumber());
        sb.append("\n");
        sb.append("device=").append(device);
        sb.append("\n");
        sb.append("osversion=").append(osversion);
        sb.append("\n");
        sb.append("locale=").append(Locale.getDefault());
        sb.append("\n");
        sb.append("signinMethod=").append(signinMethod);

        return sb.toString();
    }
}
