/*
 * Drives FcmBroadcastReceiver under Robolectric by handing it RemoteMessages directly. Each
 * message carries a JSON "body" whose "alert" and "payload" fields shape the posted notification.
 * The checks go through the shadow NotificationManager and the intents saved inside the
 * notifications' PendingIntents. In the tests, a payload beginning with 1 opens
 * NotificationsActivity, and one beginning with 2 opens CalendarActivity with a day value. A popup
 * activity starts only while a ForegroundService instance is created and not yet destroyed. A new
 * token is both sent to the test server and stored locally.
 */
package com.solvebex.lasosalon;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.solvebex.lasosalon.activity.CalendarActivity;
import com.solvebex.lasosalon.activity.NotificationPopupActivity;
import com.solvebex.lasosalon.service.ForegroundService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class FcmBroadcastReceiverTest extends SalonTestCase {

    /**
     * Builds a new receiver for every push and calls onMessageReceived directly, skipping FCM
     * delivery.
     */
    private static void push(String body) {
        Robolectric.buildService(FcmBroadcastReceiver.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("salon").addData("body", body).build());
    }

    /**
     * Lists every notification posted so far in this test, in posting order.
     */
    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void aPushShowsANotificationThatOpensTheTab() throws Exception {
        logIn();
        push("{\"alert\":\"Mesaj nou\",\"payload\":\"1|2|Salon\"}");

        Notification notification = notifications().get(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.default_notification_channel_id),
                notification.getChannelId());
        assertEquals("Salon", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mesaj nou", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is what the notification would start when tapped.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra(Constants.NOTIFICATION_VALUE, 0));
        // in the background no popup
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class, open).setup().get();
        // The payload value 2 leads the opened screen to pager index 1.
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void inTheForegroundAPopupShowsTooEachNotificationKeepsItsDayAndBadBodiesAreDropped() {
        ServiceController<ForegroundService> foreground = Robolectric.buildService(ForegroundService.class).create();
        try {
            push("{\"alert\":\"Programare noua\",\"payload\":\"2|1700000000\"}");
        } finally {
            // Runs even if the push throws, so the service's unbind step always follows the
            // foreground push.
            foreground.get().onUnbind(null);
        }
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(CalendarActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1700000000L, open.getLongExtra(Constants.NOTIFICATION_VALUE, 0));
        // Only the first push happened while the service was bound, so this started activity is
        // its popup.
        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationPopupActivity.class.getName(), popup.getComponent().getClassName());

        push("{\"alert\":\"Alt mesaj\",\"payload\":\"2|1800000000\"}");
        // each notification opens its own day
        Set<Long> days = new HashSet<>();
        for (Notification notification : notifications()) {
            // If the two notifications shared one intent's extras, this set would hold a single
            // day instead of two.
            days.add(shadowOf(notification.contentIntent).getSavedIntent().getLongExtra(Constants.NOTIFICATION_VALUE, 0));
        }
        assertEquals(Set.of(1700000000L, 1800000000L), days);
        // A body that is not JSON posts nothing, so the count stays at the two from before.
        push("not json");
        assertEquals(2, notifications().size());
    }

    @Test
    public void onceTheForegroundServiceIsDestroyedNoPopupShows() {
        // Creates and then destroys the service, so the push below counts as background.
        Robolectric.buildService(ForegroundService.class).create().destroy();
        push("{\"alert\":\"Programare noua\",\"payload\":\"2|1700000000\"}");
        assertEquals(1, notifications().size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aNewTokenIsStoredAndRegistered() throws Exception {
        logIn();
        // A fixed ANDROID_ID gives the test server a known key to look the device up by.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-7");
        Robolectric.buildService(FcmBroadcastReceiver.class).create().get().onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", mServer.getDevice("device-7").get("devicetoken"));
        assertEquals("android", mServer.getDevice("device-7").get("platform"));
        // The token is also kept in the "LoginActivity" preferences under registration_id.
        assertEquals("fcm-token-1", RuntimeEnvironment.getApplication()
                .getSharedPreferences("LoginActivity", Context.MODE_PRIVATE).getString("registration_id", null));
    }
}
