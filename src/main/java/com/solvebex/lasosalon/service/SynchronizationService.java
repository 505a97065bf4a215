/*
 * Handles sync requests one at a time on the IntentService worker thread. start queues an intent
 * naming the list to reload, and onHandleIntent sends it to the matching loaders. It then
 * broadcasts ACTION_DONE locally, with EXTRA_SUCCESS set. Each loader checks the login, then
 * fetches its list through Connection only when its stored update time is at least a day old, its
 * table is empty or a forced sync is pending. On a 200 response the loader replaces the rows and
 * stamps the time in Preferences. The static forced-sync flag is shared across runs and cleared
 * only after a successful run.
 */
package com.solvebex.lasosalon.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.Preferences;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.DatabaseHandler;

import org.json.JSONArray;

public class SynchronizationService extends IntentService {

    /**
     * Receivers registered with LocalBroadcastManager match on this string: the canonical class
     * name plus "/done".
     */
    public static final String ACTION_DONE = SynchronizationService.class.getCanonicalName() + "/done";

    public static final String EXTRA_SUCCESS = "success";

    /**
     * Codes 0 to 3 select a branch in onHandleIntent. Any value with no case loads nothing and
     * still reports success.
     */
    public static final int ACTION_ALL = 0;
    public static final int ACTION_STYLISTS = 1;
    public static final int ACTION_SERVICES = 2;
    public static final int ACTION_PRODUCTS = 3;
    public static final int ACTION_PAYMENT_TYPE = 5;

    private static final String TAG = SynchronizationService.class.getSimpleName();
    private static final String EXTRA_ACTION = "action";
    /**
     * Equals 86,400,000 ms. It is compared with the gap between now and each list's stored update
     * time.
     */
    private static final long UPDATE_INTERVAL = 24 * 60 * 60 * 1000l; // 24 hours

    private DatabaseHandler mDatabase;
    private Preferences mPrefs;
    /**
     * Static so the flag outlives each service instance and can be set by forceSync before the
     * service exists.
     */
    private static boolean sForceSync;

    /**
     * The database and preferences come from the App singleton, so stored rows and timestamps are
     * shared with the rest of the app.
     */
    public SynchronizationService() {
        super(TAG);
        mDatabase = App.getInstance().getDatabase();
        mPrefs = App.getInstance().getPreferences();
    }

    /**
     * Each call queues its own intent and IntentService runs them in turn. Two ACTION_ALL requests
     * therefore make two passes, though the second skips lists that are still fresh.
     */
    public static void start(Context context, int action) {
        Intent intent = new Intent(context, SynchronizationService.class);
        intent.putExtra(EXTRA_ACTION, action);
        context.startService(intent);
    }

    /**
     * The next run reloads every list, whatever its age or row count. The flag is cleared after a
     * run that succeeds.
     */
    public static void forceSync() {
        sForceSync = true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // An intent without the extra is treated as ACTION_ALL.
        int action = intent.getIntExtra(EXTRA_ACTION, ACTION_ALL);
        boolean success = true;

        try {
            switch (action) {

                case ACTION_ALL:

                    // Each loader call sits before the &&, so short-circuiting never skips one.
                    // All three run, and the result is false if any of them fails.
                    boolean status = loadServices();
                    status = loadStylists() && status;
                    success = loadProducts() && status;
                    break;

                case ACTION_STYLISTS:
                    success = loadStylists();
                    break;

                case ACTION_SERVICES:
                    success = loadServices();
                    break;

                case ACTION_PRODUCTS:
                    success = loadProducts();
                    break;
            }
            // A forced sync whose loads failed stays forced for the next run.
            if (success) {
                sForceSync = false;
            }

        } catch (Exception e) {
            // An exception escaping a loader, such as one thrown inside a Connection call, fails
            // the run and forces the next run to reload every list.
            e.printStackTrace();
            success = false;
            sForceSync = true;
        }

        // The broadcast is sent whether the loads succeeded or failed, so listeners learn that the
        // request has finished.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        Intent doneIntent = new Intent(ACTION_DONE);
        doneIntent.putExtra(EXTRA_SUCCESS, success);
        manager.sendBroadcast(doneIntent);
    }

    private boolean loadServices() {
        // When logged out, no request is made and the list counts as failed. In ACTION_ALL this
        // makes the whole run fail and leaves any forced sync pending.
        if (!mPrefs.isLoggedIn()) {
            return false;
        }

        // A missing timestamp reads as 0. The gap is then the whole current epoch time, so a
        // reload happens.
        long lastTime = mPrefs.getLong("last_services", 0l);
        long currentTime = System.currentTimeMillis();
        // Example: last update 23 hours ago, rows present and no forced sync. The gap is under the
        // interval, so nothing is fetched and the load still succeeds.
        long count = mDatabase.count("service_category");

        // Reload when the data is stale, missing, or a sync was forced
        if ((currentTime - lastTime) >= UPDATE_INTERVAL || count == 0
                || sForceSync) {
            Log.d (TAG, "Getting services");
            ApiResponse response = Connection.getServices();

            if (response.code == 200) {

                try {
                    // The cast or the database write may throw. The timestamp is written only
                    // after storage succeeds, so a failed write leaves the list stale and it is
                    // retried on the next run.
                    JSONArray serviceCategory = (JSONArray) response.data;
                    mDatabase.setServiceCategories(serviceCategory);
                    mPrefs.put("last_services", System.currentTimeMillis());
                    Log.d(TAG, "Getting services done");

                } catch (Exception e) {
                    Log.w(TAG, "Get ServiceCategories error:");
                    e.printStackTrace();
                    return false;
                }

            } else {
                // A non-200 code fails the load and leaves both the stored rows and the timestamp
                // untouched.
                Log.w(TAG, "Get ServiceCategories status code: " + response.code);
                return false;
            }
        }

        return true;
    }

    private boolean loadProducts() {
        if (!mPrefs.isLoggedIn()) {
            return false;
        }

        // Follows the same flow as loadServices, but with its own timestamp key and the product
        // table, so each list ages on its own.
        long lastTime = mPrefs.getLong("last_products_update", 0l);
        long currentTime = System.currentTimeMillis();
        long count = mDatabase.count("product");

        if ((currentTime - lastTime) >= UPDATE_INTERVAL || count == 0
                || sForceSync) {
            Log.d (TAG, "Getting products");
            ApiResponse response = Connection.getProducts();

            if (response.code == 200) {

                try {
                    JSONArray products = (JSONArray) response.data;
                    mDatabase.setProducts(products);
                    mPrefs.put("last_products_update", System.currentTimeMillis());
                    Log.d(TAG, "Getting products done");

                } catch (Exception e) {
                    Log.w(TAG, "Get Products error:");
                    e.printStackTrace();
                    return false;
                }

            } else {
                Log.w(TAG, "Get Products status code: " + response.code);
                return false;
            }
        }

        return true;
    }

    private boolean loadStylists() {
        if (!mPrefs.isLoggedIn()) {
            return false;
        }

        // Stylists use their own key and table. A stale or empty stylist list triggers a fetch
        // even when the other lists are fresh.
        long lastTime = mPrefs.getLong("last_stylists_update", 0l);
        long currentTime = System.currentTimeMillis();
        long count = mDatabase.count("stylist");

        if ((currentTime - lastTime) >= UPDATE_INTERVAL || count == 0
                || sForceSync) {
            Log.d(TAG, "Getting stylists");
            ApiResponse response = Connection.getStylists();

            if (response.code == 200) {
                try {
                    JSONArray stylists = (JSONArray) response.data;
                    mDatabase.setStylists(stylists);
                    mPrefs.put("last_stylists_update", System.currentTimeMillis());
                    Log.d(TAG, "Getting stylists done");

                } catch (Exception e) {
                    Log.w(TAG, "Get Sylists error:");
                    e.printStackTrace();
                    return false;
                }

            } else {
                Log.w(TAG, "Get Stylists status code: " + response.code);
                return false;
            }
        }

        return true;
    }
}
