/*
 * Refreshes locally stored reference data from the server when started with ACTION_FOO: first the
 * affiliated fleets, then the app data, both on the service's worker thread. Each server call is
 * tried twice before giving up, and the stored copy is replaced only when the response holds
 * usable data, so a failed or empty fetch keeps the previous copy.
 */
package com.brivavel.shiftdriver.svc;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.model.aa.AppDataEntityDao;
import com.brivavel.shiftdriver.model.aa.FleetEntityDao;
import com.brivavel.shiftdriver.model.appdata.AppDataFactory;
import com.brivavel.shiftdriver.model.appdata.json.AppData;
import com.brivavel.shiftdriver.model.fleet.json.Fleet;

/*
Preloads data from server: app data and affiliated fleets
 */
public class PreloadDataIntentService extends IntentService {
    private static final String TAG = PreloadDataIntentService.class.getSimpleName();

    public static final String ACTION_FOO = "com.brivavel.shiftdriver.svc.action.FOO";
    private static final String ACTION_BAZ = "com.brivavel.shiftdriver.svc.action.BAZ";

    private static final String EXTRA_PARAM1 = "com.brivavel.shiftdriver.svc.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "com.brivavel.shiftdriver.svc.extra.PARAM2";

    public PreloadDataIntentService() {
        super("PreloadDataIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action, or none, are ignored.
            if (ACTION_FOO.equals(action)) {
                handleActionFoo();
            }
        }
    }

    private void handleActionFoo() {
        affiliatedfleets();
        appData();
    }

    private void affiliatedfleets() {
        // Starting from an empty array means that two failed calls fall through to the length
        // check and leave the stored fleets as they are.
        Fleet[] fleets = new Fleet[0];

        try {
            fleets = DriverAPI.affiliatedFleets(this);
        } catch (Throwable ignored) {
            // A single retry follows the first failure; only the retry's exception is logged.
            try {
                fleets = DriverAPI.affiliatedFleets(this);
            } catch (Throwable e) {
                Log.e(TAG, "affiliatedFleets", e);
            }
        }

        // Old fleets are removed only when the new list is non-empty, so an empty server reply
        // never wipes the table.
        if (fleets.length > 0) {
            FleetEntityDao.deleteAll();
            FleetEntityDao.save(fleets);
        }
    }

    private void appData() {
        String jsonstr = null;

        try {
            jsonstr = DriverAPI.appDataAll(this);
        } catch (Throwable ignored) {
            try {
                jsonstr = DriverAPI.appDataAll(this);
            } catch (Throwable e) {
                Log.e(TAG, "appDataAll", e);
            }
        }

        // A null or empty response, or one that is not app data, leaves both the stored and the
        // in-memory app data unchanged.
        if (!TextUtils.isEmpty(jsonstr)) {
            try {
                AppData appData = AppDataFactory.create(jsonstr);

                AppDataEntityDao.deleteAll();
                App.INSTANCE.setAppData(appData);

                AppDataEntityDao.save(jsonstr);
            } catch (IllegalStateException e) {
                Log.e(TAG, "appDataAll", e);
            }
        }
    }
}
