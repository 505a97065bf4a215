/*
 * Tests of SynchronizationService started the way the app starts it. sync registers a local
 * broadcast receiver for ACTION_DONE, starts the service with an action, runs the started services
 * and returns the one EXTRA_SUCCESS it received. The first test compares the stored stylists,
 * service categories and products with what Connection fetches directly. The others check when a
 * run refetches: a fresh, non-empty list is kept, while a list older than a day, an empty list or
 * a forceSync call makes it fetch again. They also check that a logged-out run fails and that a
 * forced sync stays forced after a failed run.
 */
package com.solvebex.lasosalon.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.Preferences;
import com.solvebex.lasosalon.SalonTestCase;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.DatabaseHandler;
import com.solvebex.lasosalon.models.Service;
import com.solvebex.lasosalon.models.Stylist;
import com.solvebex.lasosalon.models.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SynchronizationServiceTest extends SalonTestCase {

    /** Starts the service as the app does, runs it, and returns the success its ACTION_DONE carries. */
    private static boolean sync(int action) {
        // The anonymous receiver can only add to an effectively final holder, hence the list.
        // Asserting exactly one entry catches a run that broadcasts ACTION_DONE twice or not at
        // all.
        final List<Boolean> success = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra counts as a failure, because the default is false.
                success.add(intent.getBooleanExtra(SynchronizationService.EXTRA_SUCCESS, false));
            }
        };
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        manager.registerReceiver(receiver, new IntentFilter(SynchronizationService.ACTION_DONE));
        SynchronizationService.start(RuntimeEnvironment.getApplication(), action);
        // The started service runs before the receiver is removed, so its ACTION_DONE broadcast is
        // counted.
        runStartedServices();
        manager.unregisterReceiver(receiver);
        assertEquals(1, success.size());
        return success.get(0);
    }

    private static List<Long> stylistIds() {
        List<Long> ids = new ArrayList<>();
        for (Stylist stylist : App.getInstance().getDatabase().getStylists()) {
            ids.add(stylist.getId());
        }
        return ids;
    }

    @Test
    public void syncStoresTheServersLists() throws Exception {
        // A logged-in user must be stored before syncing; the logged-out case at the end of the
        // next test expects failure without one.
        App.getInstance().getPreferences().setLoggedInUser(
                new User((JSONObject) Connection.login(EMAIL, PASSWORD).data));
        assertTrue(sync(SynchronizationService.ACTION_ALL));

        DatabaseHandler db = App.getInstance().getDatabase();
        JSONArray stylists = (JSONArray) Connection.getStylists().data;
        List<Long> expected = new ArrayList<>();
        // The expected ids keep the server's order, and stylistIds is compared as a list, so the
        // stored stylists must come back in that order.
        for (int i = 0; i < stylists.length(); i++) {
            expected.add(stylists.getJSONObject(i).getLong("id"));
        }
        assertEquals(expected, stylistIds());

        JSONArray categories = (JSONArray) Connection.getServices().data;
        assertEquals(categories.length(), db.count("service_category"));
        for (int i = 0; i < categories.length(); i++) {
            JSONArray services = categories.getJSONObject(i).getJSONArray("services");
            for (int j = 0; j < services.length(); j++) {
                JSONObject json = services.getJSONObject(j);
                Service service = db.getService(json.getLong("id"));
                assertEquals(categories.getJSONObject(i).getString("name"), service.getCategoryName());
                // Each service must keep as many default products as the reply lists, so every
                // product the server names has to end up in the product table.
                assertEquals(json.getJSONArray("products").length(), service.getProductsList().size());
            }
        }
        assertEquals(((JSONArray) Connection.getProducts().data).length(), db.count("product"));
    }

    @Test
    public void refetchesOnlyStaleEmptyOrForcedListsAndFailsLoggedOut() throws Exception {
        logIn();
        DatabaseHandler db = App.getInstance().getDatabase();
        Preferences prefs = App.getInstance().getPreferences();
        List<Long> serverIds = stylistIds();
        // A single stylist with id 99 marks local rows, so each check can tell whether a sync
        // replaced them.
        JSONArray local = new JSONArray("[{\"id\": 99, \"name\": \"Local\"}]");

        db.setStylists(local);
        // The stylist list counts as fresh here, so ACTION_STYLISTS reports success without
        // refetching and id 99 stays.
        assertTrue(sync(SynchronizationService.ACTION_STYLISTS));
        assertEquals(List.of(99L), stylistIds());

        // Dating the last update a day and a second back (86,400,000 ms + 1,000 ms) makes the
        // stylists stale, so ACTION_ALL refetches them.
        prefs.put(Preferences.KEY_LAST_STYLISTS_UPDATE, System.currentTimeMillis() - 24 * 60 * 60 * 1000L - 1000);
        assertTrue(sync(SynchronizationService.ACTION_ALL));
        assertEquals(serverIds, stylistIds());

        db.setStylists(local);
        // forceSync makes the next run refetch even though the local list was just written.
        SynchronizationService.forceSync();
        assertTrue(sync(SynchronizationService.ACTION_STYLISTS));
        assertEquals(serverIds, stylistIds());

        // An empty product table is refetched however recent its last update.
        db.setProducts(new JSONArray());
        assertTrue(sync(SynchronizationService.ACTION_PRODUCTS));
        assertTrue(db.count("product") > 0);

        // With no logged-in user, the run reports failure.
        prefs.setLoggedInUser(null);
        assertFalse(sync(SynchronizationService.ACTION_ALL));
    }

    @Test
    public void aForcedSyncStaysForcedUntilARunSucceeds() throws Exception {
        logIn();
        List<Long> serverIds = stylistIds();
        SynchronizationService.forceSync();
        // The base URL property is saved and then restored. Nothing listens on port 1 of the
        // loopback address, so the fetch fails and the run reports false.
        String server = System.getProperty("lasosalon.url_base");
        System.setProperty("lasosalon.url_base", "http://127.0.0.1:1/aplicatieSalon");
        assertFalse(sync(SynchronizationService.ACTION_STYLISTS));
        System.setProperty("lasosalon.url_base", server);

        // The fresh local list is replaced here only because the failed run left the forced flag
        // set.
        App.getInstance().getDatabase().setStylists(new JSONArray("[{\"id\": 99, \"name\": \"Local\"}]"));
        assertTrue(sync(SynchronizationService.ACTION_STYLISTS));
        assertEquals(serverIds, stylistIds());
    }
}
