/*
 * Base class for the Robolectric tests. Before each test it starts a StandInServer with port 0,
 * reads back the port it got, and sets the lasosalon.url_base system property to it; after each
 * test it stops the server and clears the property. logIn calls the server's login, stores the
 * user as the logged-in one, and starts a full synchronization, which runStartedServices then runs
 * to completion. waitFor is the shared wait: it idles the main looper and sleeps until a condition
 * holds, failing after ten seconds.
 */
package com.solvebex.lasosalon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.User;
import com.solvebex.lasosalon.service.SynchronizationService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.function.BooleanSupplier;

import salon.standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a freshly seeded stand-in server on 127.0.0.1, with the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SalonTestCase {

    /**
     * Credentials of the account the server is seeded with; logIn sends them.
     */
    protected static final String EMAIL = "staff@salon.example";
    protected static final String PASSWORD = "parola123";

    /**
     * A new server is started for every test, so data written by one test is gone in the next.
     */
    protected StandInServer mServer;

    static {
        // Robolectric otherwise calls onItemSelected inside setSelection; a device does it at layout.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @Before
    public void startServer() {
        mServer = StandInServer.start(0);
        // Every Connection call made during the test goes to this address until stopServer clears
        // it.
        System.setProperty("lasosalon.url_base", "http://127.0.0.1:" + mServer.getPort() + "/aplicatieSalon");
    }

    @After
    public void stopServer() {
        mServer.stop();
        // Clearing the property keeps a URL, including one a test overrode, from leaking into
        // later tests.
        System.clearProperty("lasosalon.url_base");
    }

    /** Logs in as the seeded staff account, as LoginActivity does, and fills the local database. */
    protected User logIn() throws Exception {
        // The response's data holds the user JSON that the User model is built from.
        ApiResponse response = Connection.login(EMAIL, PASSWORD);
        User user = new User((JSONObject) response.data);
        user.setPassword(PASSWORD);
        user.setShouldSave(true);
        App.getInstance().getPreferences().setLoggedInUser(user);
        SynchronizationService.forceSync();
        // This only records a start request with Robolectric; runStartedServices is what actually
        // runs the sync.
        SynchronizationService.start(RuntimeEnvironment.getApplication(), SynchronizationService.ACTION_ALL);
        // Returns only after every synchronization started so far has broadcast that it is done,
        // so the local database is filled when logIn returns.
        runStartedServices();
        return user;
    }

    /** Does what the system does with the services the app started: runs them. */
    protected static void runStartedServices() {
        // ShadowApplication keeps a queue of the intents passed to startService;
        // getNextStartedService removes them in order and returns null once the queue is empty.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            // Only SynchronizationService intents are run; any other started intent is taken off
            // the queue and dropped. Services started during a sync join the queue and are run by
            // the same loop.
            if (SynchronizationService.class.getName().equals(intent.getComponent().getClassName())) {
                // A one-element array lets the anonymous receiver set a flag that the lambda below
                // reads.
                final boolean[] done = {false};
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        done[0] = true;
                    }
                };
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
                // The receiver is registered before the service starts, so its ACTION_DONE
                // broadcast can't be missed.
                manager.registerReceiver(receiver, new IntentFilter(SynchronizationService.ACTION_DONE));
                // onStartCommand of an IntentService hands the intent to its worker thread, so the
                // sync runs in the background and this call returns at once.
                Robolectric.buildIntentService(SynchronizationService.class, intent).create().get()
                        .onStartCommand(intent, 0, 1);
                // LocalBroadcastManager delivers through the main looper, which waitFor keeps
                // idling until the done flag is set.
                waitFor(() -> done[0]);
                // Unregistering keeps receivers from piling up across the queued services.
                manager.unregisterReceiver(receiver);
            }
        }
    }

    /** Runs the main looper until the condition holds, while background calls go on. */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten-second deadline measured by the wall clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs whatever background work has posted to the main looper, and the short
            // sleep gives background threads time to progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle and check catches a condition that turned true during the final sleep;
        // otherwise the assertion fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
