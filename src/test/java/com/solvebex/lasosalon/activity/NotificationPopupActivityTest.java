/*
 * Checks the in-app popup shown for pushes that arrive while the app is in the foreground. push()
 * hands a RemoteMessage to the FCM receiver service while a ForegroundService exists, and returns
 * the Intent the receiver started. The tests build the popup from that Intent. The payload is a
 * pipe-separated string: in these tests its leading field picks the screen the open button
 * launches, and its second field becomes the extra passed to that screen.
 */
package com.solvebex.lasosalon.activity;

import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.solvebex.lasosalon.Constants;
import com.solvebex.lasosalon.FcmBroadcastReceiver;
import com.solvebex.lasosalon.NotificationsActivity;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;
import com.solvebex.lasosalon.service.ForegroundService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationPopupActivityTest extends SalonTestCase {

    /** A push received while the app is in the foreground: the popup the receiver starts. */
    private static Intent push(String alert, String payload) {
        // The ForegroundService exists only for the duration of the delivery, and the finally
        // block unbinds it even if delivery throws.
        ServiceController<ForegroundService> foreground = Robolectric.buildService(ForegroundService.class).create();
        try {
            // The alert and payload are spliced into the JSON body unescaped, so they must not
            // contain quotes or backslashes.
            Robolectric.buildService(FcmBroadcastReceiver.class).create().get().onMessageReceived(
                    new RemoteMessage.Builder("salon").addData("body",
                            "{\"alert\":\"" + alert + "\",\"payload\":\"" + payload + "\"}").build());
        } finally {
            foreground.get().onUnbind(null);
        }
        // Robolectric records started activities instead of launching them; this takes the
        // receiver's from the application shadow, or null if it started none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showsTheAlertsAndOpensTheTab() {
        ActivityController<NotificationPopupActivity> controller = Robolectric.buildActivity(
                NotificationPopupActivity.class, push("Programare noua", "2|1700000000|Salon")).setup();
        NotificationPopupActivity popup = controller.get();
        TextView text = popup.findViewById(R.id.notification_title);
        assertEquals("Programare noua", text.getText().toString());

        // A second push delivered to the same popup through a new Intent appends its alert on a
        // new line instead of replacing the first one.
        controller.newIntent(push("Mesaj nou", "1|3|Salon"));
        assertEquals("Programare noua\nMesaj nou", text.getText().toString());

        // Open acts on the latest push: payload "1|3|Salon" leads to the notifications screen with
        // 3 as an int extra, and the popup finishes.
        popup.findViewById(R.id.open_button).performClick();
        Intent open = shadowOf(popup).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra(Constants.NOTIFICATION_VALUE, 0));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void openGoesToTheDayAndCloseCloses() {
        // A payload with only two fields still works; its second field reaches the calendar as a
        // long extra.
        Intent alert = push("Programare anulata", "2|1700000000");
        NotificationPopupActivity popup = Robolectric.buildActivity(NotificationPopupActivity.class, alert).setup().get();
        popup.findViewById(R.id.open_button).performClick();
        Intent open = shadowOf(popup).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1700000000L, open.getLongExtra(Constants.NOTIFICATION_VALUE, 0));

        // A fresh popup from the same Intent, because the first one is already finishing.
        popup = Robolectric.buildActivity(NotificationPopupActivity.class, alert).setup().get();
        popup.findViewById(R.id.close_button).performClick();
        assertTrue(popup.isFinishing());
        // Close launches nothing.
        assertNull(shadowOf(popup).getNextStartedActivity());
    }
}
