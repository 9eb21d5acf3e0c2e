package com.brivavel.shiftdriver.svc;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Like IntentService, it hands each start intent, one at a time, to onHandleIntent on a worker
 * thread; unlike it, it does not stop itself when the intents are done, so it keeps running until
 * stopSelf or stopService. The worker thread has a Looper, so onHandleIntent may create Handlers
 * there. After a sticky restart onHandleIntent receives null.
 */
public abstract class NonStopIntentService extends Service {

    private final String name;
    private Looper serviceLooper;
    private Handler serviceHandler;

    public NonStopIntentService(String name) {
        super();
        this.name = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HandlerThread thread = new HandlerThread("NonStopIntentService[" + name + "]");
        thread.start();

        serviceLooper = thread.getLooper();
        serviceHandler = new Handler(serviceLooper) {
            @Override
            public void handleMessage(Message msg) {
                onHandleIntent((Intent) msg.obj);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        serviceLooper.quit();

        super.onDestroy();
    }

    /**
     * Not bound by default.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the worker thread, one intent at a time.
     */
    protected abstract void onHandleIntent(Intent intent);

}
