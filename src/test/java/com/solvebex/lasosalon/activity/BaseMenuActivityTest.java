/*
 * Drives the navigation drawer and the account actions of the menu-based screens. pick opens the
 * drawer through the home item and clicks an entry, returning the activity that entry started, if
 * any; settle advances the main looper and draws so that the drawer's slide can end. The unread
 * badge is read by reflection from the toolbar's navigation icon and compared with the sum of the
 * server's four unread counters. The last two tests check that logging out, or a call answered
 * 401, clears the stored user and ends on LoginActivity.
 */
package com.solvebex.lasosalon.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.FcmBroadcastReceiver;
import com.solvebex.lasosalon.NotificationsActivity;
import com.solvebex.lasosalon.Preferences;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Message;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BaseMenuActivityTest extends SalonTestCase {

    private static Intent pick(Activity activity, int entry) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        ListView list = activity.findViewById(R.id.drawer_list);
        // A freshly inflated row is the clicked view, and the entry index serves as both position
        // and id. The next started activity is null when the entry starts nothing at once, which
        // the log-out test relies on.
        list.performItemClick(list.getAdapter().getView(entry, null, list), entry, entry);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the drawer's slide to its end (Robolectric does not draw, which drives it). */
    private static void settle(DrawerLayout drawer) {
        // A 1×1 bitmap is enough to make draw run; twenty 50 ms steps give one second of
        // main-looper time.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.getRootView().draw(canvas);
        }
    }

    private static Toolbar toolbar(View view) {
        // Depth-first search of the view tree that returns the first Toolbar found, or null when
        // there is none.
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The count drawn on the menu icon. */
    private static int badge(Activity activity) {
        // Reads the private "mCount" field of the navigation icon drawable; the reflection call
        // throws if the icon has no such field.
        return ReflectionHelpers.getField(toolbar(activity.getWindow().getDecorView()).getNavigationIcon(), "mCount");
    }

    private static int unreadOnServer() {
        // optInt yields 0 for an absent key, so a category missing from the answer adds nothing to
        // the sum.
        JSONObject counts = (JSONObject) Connection.getAllUnread().data;
        return counts.optInt("number_notifications") + counts.optInt("number_messages")
                + counts.optInt("number_memento") + counts.optInt("number_comments");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theMenuOpensEachScreen() throws Exception {
        logIn();
        CalendarActivity activity = CalendarActivityTest.openCalendar();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Two home clicks in a row must open the drawer and then close it; settling after each
        // lets the slide end before the check.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // The array index matches the drawer entry from 0 to 6; the last three entries all open
        // the web view and differ only in the extra checked below.
        Class<?>[] screens = {CalendarActivity.class, ClientsActivity.class, MarketingActivity.class,
                NotificationsActivity.class, WebViewActivity.class, WebViewActivity.class, WebViewActivity.class};
        for (int entry = 0; entry < screens.length; entry++) {
            Intent intent = pick(activity, entry);
            assertEquals(screens[entry].getName(), intent.getComponent().getClassName());
            // Entry 0 is the calendar already shown, so only the other screens are built and set
            // up from their intents.
            if (entry > 0) {
                Robolectric.buildActivity((Class<? extends Activity>) screens[entry], intent).setup();
            }
            if (entry >= 4) {
                // Entries 4, 5 and 6 carry WEBVIEW_KEY 0, 1 and 2; the default of -1 shows up when
                // the extra is missing.
                assertEquals(entry - 4, intent.getIntExtra(WebViewActivity.WEBVIEW_KEY, -1));
            }
        }
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void theMenuIconShowsTheUnreadCount() throws Exception {
        logIn();
        int unread = unreadOnServer();
        // A positive count is needed so that the later drop by one can be seen.
        assertTrue(unread > 0);
        CalendarActivity calendar = CalendarActivityTest.openCalendar();
        waitFor(() -> badge(calendar) == unread);

        // Marks notification 3 read on the server, lowering the count by one; the badge follows
        // only after the refresh item reloads it.
        Message message = new Message(new JSONObject("{\"notification\":{\"id\":3,\"type\":1,\"created\":0,\"read\":1},\"user\":{\"id\":2}}"));
        assertTrue(Connection.checkOkAnswer(Connection.updateReadNotification(message)));
        shadowOf(calendar).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> badge(calendar) == unread - 1);
        // The notifications tab marks what it shows read, then refreshes the count
        NotificationsActivity notifications = Robolectric.buildActivity(NotificationsActivity.class, pick(calendar, 3)).setup().get();
        // Entry 3 opens the notifications tab. The wait ends once the server's count has dropped
        // further and the tab's own badge matches it.
        waitFor(() -> unreadOnServer() < unread - 1 && badge(notifications) == unreadOnServer());
    }

    @Test
    public void logOutUnregistersTheDeviceAndClearsTheSession() throws Exception {
        logIn();
        // A fixed device id lets the server's device record be looked up before and after logout.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-7");
        // Delivering a new messaging token registers this device with the test server.
        Robolectric.buildService(FcmBroadcastReceiver.class).create().get().onNewToken("fcm-token-1");
        assertNotNull(mServer.getDevice("device-7"));
        ClientsActivity activity = Robolectric.buildActivity(ClientsActivity.class).setup().get();

        // The log-out entry starts nothing at once; the login screen comes once the activity
        // finishes.
        assertNull(pick(activity, 7));
        waitFor(activity::isFinishing);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(mServer.getDevice("device-7"));
        assertNull(App.getInstance().getPreferences().getLoggedInUser());
        // With the session cleared, the server answers 401 to the same call that succeeded before.
        assertEquals(401, Connection.getAllUnread().code);

        // a new start: nothing saved, the login screen stays
        assertNull(new Preferences(App.getInstance()).getLoggedInUser());
        // Built from the very intent that logout started; with no stored user, it starts no other
        // activity.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void aCallAnswered401GoesToTheLoginScreen() throws Exception {
        logIn();
        // With an unknown token, the calls the screen makes while loading are answered 401.
        Connection.setToken("expired");
        ClientsActivity activity = Robolectric.buildActivity(ClientsActivity.class).setup().get();
        // Peeking leaves the intent queued, so the next line can still read it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(App.getInstance().getPreferences().getLoggedInUser());
        // Both the app's live preferences and a fresh read from storage must have lost the user.
        assertNull(new Preferences(App.getInstance()).getLoggedInUser());
    }
}
