/*
 * Keeps a service alive while any of the app's tasks is running, and tears it down once none is.
 * onStartCommand schedules mRunnable on a single-thread executor to run at once and then every 60
 * seconds. Each run calls isAppRunning. When that returns false, the runnable marks the driver
 * unavailable in default shared preferences, stops PubNubCrumbNonStopIntentService and then stops
 * this service. onDestroy shuts the executor down so the periodic check ends with the service.
 */
package com.brivavel.shiftdriver.svc;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brivavel.shiftdriver.R;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SvcForeground extends Service {

    private static final String TAG = SvcForeground.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w(TAG,"onStartCommand");

        try {
            // Scheduling can throw, for example RejectedExecutionException once the executor has
            // been shut down; the catch lets onStartCommand still return the sticky flag.
            mScheduledExecutorService.scheduleAtFixedRate(mRunnable, 0, 60, TimeUnit.SECONDS);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        //if we get killed, restart
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.w(TAG,"onDestroy");
        // After shutdown no further periodic run starts, so the runnable never touches a destroyed
        // service.
        mScheduledExecutorService.shutdown();
    }

    /**
     * Created with each service instance, so a restarted service gets a fresh executor; its one
     * worker thread means runs never overlap.
     */
    ScheduledExecutorService mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAppRunning()) {
                Log.i(TAG, "isAppRunning=true");
            } else {
                Log.w(TAG, "isAppRunning=false.  SHUTTING DOWN SvcForeground");

                // commit writes synchronously, so the unavailable value is stored before the
                // companion service and this one are stopped.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SvcForeground.this);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("DRIVER_AVAILABLE", getString(R.string.activity_map_not_available));
                editor.commit();

                stopService(new Intent(SvcForeground.this, PubNubCrumbNonStopIntentService.class));
                // Passing true also removes the ongoing notification if this service had been
                // promoted to the foreground.
                stopForeground(true);
                stopSelf();
            }
        }
    };

    /**
     * Returns true as soon as one running task's root activity belongs to this package; an empty
     * task list gives false.
     */
    public boolean isAppRunning() {
        boolean isRunning = false;

        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(Integer.MAX_VALUE);
        Iterator<ActivityManager.RunningTaskInfo> iterator = taskInfos.iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningTaskInfo info = iterator.next();

            if (info.baseActivity.getPackageName().equals(getPackageName())) {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }
}
