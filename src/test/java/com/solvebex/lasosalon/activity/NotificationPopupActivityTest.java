package com.solvebex.lasosalon.activity;

import android.content.Intent;
import android.widget.TextView;

import com.solvebex.lasosalon.Constants;
import com.solvebex.lasosalon.NotificationsActivity;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationPopupActivityTest extends SalonTestCase {

    private static Intent alert(String text, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationPopupActivity.class);
        intent.putExtra(Constants.NOTIFICATION_ALERT, text);
        intent.putExtra(Constants.NOTIFICATION_TYPE, type);
        if (type == 1) {
            intent.putExtra(Constants.NOTIFICATION_VALUE, 3);
        } else {
            intent.putExtra(Constants.NOTIFICATION_VALUE, 1700000000L);
        }
        return intent;
    }

    @Test
    public void showsTheAlertsAndOpensTheTab() {
        ActivityController<NotificationPopupActivity> controller =
                Robolectric.buildActivity(NotificationPopupActivity.class, alert("Mesaj nou", 2)).setup();
        NotificationPopupActivity popup = controller.get();
        TextView text = popup.findViewById(R.id.notification_title);
        assertEquals("Mesaj nou", text.getText().toString());

        controller.newIntent(alert("Memento azi", 1));
        assertEquals("Mesaj nou\nMemento azi", text.getText().toString());

        popup.findViewById(R.id.open_button).performClick();
        Intent open = shadowOf(popup).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra(Constants.NOTIFICATION_VALUE, 0));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void openGoesToTheDayAndCloseCloses() {
        NotificationPopupActivity popup =
                Robolectric.buildActivity(NotificationPopupActivity.class, alert("Programare", 2)).setup().get();
        popup.findViewById(R.id.open_button).performClick();
        Intent open = shadowOf(popup).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1700000000L, open.getLongExtra(Constants.NOTIFICATION_VALUE, 0));

        popup = Robolectric.buildActivity(NotificationPopupActivity.class, alert("Programare", 2)).setup().get();
        popup.findViewById(R.id.close_button).performClick();
        assertTrue(popup.isFinishing());
        assertEquals(null, shadowOf(popup).getNextStartedActivity());
    }
}
