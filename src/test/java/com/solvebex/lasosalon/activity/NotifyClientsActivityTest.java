/*
 * Tests the screen that notifies the clients of a day's appointments, which is reached from the
 * calendar. The tap, pickFromPopup, openList, dialog and message helpers from CalendarActivityTest
 * choose an appointment and a popup action. The Intent the calendar then starts carries the
 * selected appointment services. Tests build NotifyClientsActivity from that Intent and check the
 * row count, the selection counter, one entry per client, row backgrounds on reused views, a push
 * send, and the refusal of an over-long SMS.
 */
package com.solvebex.lasosalon.activity;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Appointment;
import com.solvebex.lasosalon.models.AppointmentService;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static com.solvebex.lasosalon.activity.CalendarActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test runs on one fixed 1280dp by 2000dp screen, so the calendar is laid out the same way
 * for the tap coordinates.
 */
@Config(qualifiers = "w1280dp-h2000dp")
public class NotifyClientsActivityTest extends SalonTestCase {

    @Test
    public void notifyTheDaysClientsByPush() throws Exception {
        logIn();
        CalendarActivity calendar = openCalendar();
        // From Maria Ionescu's appointment: Ana's services that end at or after 10:00
        tap(calendar, 0, 10, 0, 100);
        // Picking popup entry 5 makes the calendar start the notify screen; Robolectric only
        // records that Intent, so the test builds the activity from it.
        pickFromPopup(5);
        Intent started = shadowOf(calendar).getNextStartedActivity();
        NotifyClientsActivity activity = Robolectric.buildActivity(NotifyClientsActivity.class, started).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // Two services qualify from that tap.
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        // The counter reads one of two selected, formatted through the selected_count string.
        assertEquals(activity.getString(R.string.selected_count, 1, 2),
                ((TextView) activity.findViewById(R.id.selection)).getText().toString());
        // A freshly inflated row for position 0 shows the tick, so the checked state is bound from
        // the adapter's data and not kept only in the clicked view.
        assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox)).isChecked());
        assertEquals("Maria Ionescu", activity.getClientsList().get(0).getName());

        activity.findViewById(R.id.btn_notify_push).performClick();
        // The send form arrives as a fragment; running pending transactions and idling the main
        // looper makes its views findable before the text is typed.
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.body)).setText("Programul de azi se decaleaza cu o ora.");
        activity.findViewById(R.id.btn_send).performClick();
        TextView status = activity.findViewById(R.id.status);
        // Sending is asynchronous, so the test waits until the status view becomes visible.
        waitFor(() -> status.getVisibility() == android.view.View.VISIBLE);
        assertEquals(activity.getString(R.string.message_sent), status.getText().toString());
        // The newest marketing history entry records the push, its text and one recipient.
        JSONObject sent = ((JSONArray) Connection.getMarketingHistory().data).getJSONObject(0);
        assertEquals("push", sent.getString("type"));
        assertEquals("Programul de azi se decaleaza cu o ora.", sent.getString("message"));
        assertEquals(1, sent.getInt("number_users_sent"));
    }

    @Test
    public void nothingToNotifyAfterTheLastAppointment() throws Exception {
        logIn();
        CalendarActivity calendar = openCalendar();
        // Ioana's column at 20:00: her only service today ended at 15:15
        tap(calendar, 2, 20, 0, 100);
        // After the last service of the day nothing is left, so no screen starts and a dialog
        // shows the no-appointments message instead.
        pickFromPopup(2);
        assertNull(shadowOf(calendar).getNextStartedActivity());
        assertEquals(calendar.getString(R.string.no_appointments), message(dialog(calendar.getSupportFragmentManager())));
    }

    @Test
    public void aClientInTwoSelectedAppointmentsIsNotifiedOnce() throws Exception {
        logIn();
        CalendarActivity calendar = openCalendar();
        // The day as a list; from Maria Ionescu's row, every service that starts at or after 10:00
        ListView day = openList(calendar);
        // The list adapter arrives asynchronously; the test waits for the day's four rows before
        // touching the first.
        waitFor(() -> day.getAdapter() != null && day.getAdapter().getCount() == 4);
        // Clicking a row's touch_view opens the same action popup as a tap on the calendar grid.
        day.getAdapter().getView(0, null, day).findViewById(R.id.touch_view).performClick();
        pickFromPopup(5);
        Intent started = shadowOf(calendar).getNextStartedActivity();
        NotifyClientsActivity activity = Robolectric.buildActivity(NotifyClientsActivity.class, started).setup().get();
        ListView list = activity.findViewById(R.id.list);

        // Elena Dumitru's two services, with Ana at 13:00 and with Ioana at 14:30
        shadowOf(list).performItemClick(1);
        // Two of four rows are selected, but both belong to the same client, so the client list
        // holds one entry: the counter counts services, the client list counts distinct clients.
        shadowOf(list).performItemClick(3);
        assertEquals(activity.getString(R.string.selected_count, 2, 4),
                ((TextView) activity.findViewById(R.id.selection)).getText().toString());
        assertEquals(1, activity.getClientsList().size());
        assertEquals("Elena Dumitru", activity.getClientsList().get(0).getName());
    }

    /** The day's calendar; from Maria Ionescu's appointment, Ana's services that end at or after 10:00. */
    private static Intent notifyFromAnasTen() {
        CalendarActivity calendar = openCalendar();
        tap(calendar, 0, 10, 0, 100);
        pickFromPopup(5);
        // Returns the recorded Intent without building the screen, so callers can change its
        // extras first.
        return shadowOf(calendar).getNextStartedActivity();
    }

    @Test
    public void aRecycledRowTakesTheColourOfItsOwnAppointment() throws Exception {
        logIn();
        Intent started = notifyFromAnasTen();
        // Elena Dumitru's booking at 13:00 as an inactive one, after Maria's confirmed one
        ArrayList<AppointmentService> items = started.getParcelableArrayListExtra(NotifyClientsActivity.EXTRA_APPOINTMENTS);
        // Marks the second service's appointment inactive and puts the list back into the Intent,
        // so the activity built next reads the changed status.
        items.get(1).getAppointment().setStatus(Appointment.STATUS_INACTIVE);
        started.putParcelableArrayListExtra(NotifyClientsActivity.EXTRA_APPOINTMENTS, items);
        NotifyClientsActivity activity = Robolectric.buildActivity(NotifyClientsActivity.class, started).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // Row 0 is inflated fresh, then passed as the reused view for row 1; the adapter must
        // return that same view and clear its background for the inactive appointment.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(row, list.getAdapter().getView(1, row, list));
        assertNull(row.getBackground());
    }

    @Test
    public void anSmsLongerThanTheLimitByItsDoubledCharactersIsRefused() throws Exception {
        logIn();
        NotifyClientsActivity activity = Robolectric.buildActivity(NotifyClientsActivity.class, notifyFromAnasTen()).setup().get();
        // One row is selected before the SMS form is opened.
        shadowOf((ListView) activity.findViewById(R.id.list)).performItemClick(0);
        activity.findViewById(R.id.btn_notify_sms).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // 149 characters and a brace, which counts as two: 151
        ((EditText) activity.findViewById(R.id.body)).setText("a".repeat(149) + "{");
        activity.findViewById(R.id.btn_send).performClick();
        waitFor(() -> true);
        // The refusal comes as a dialog, and the status view never becomes visible, so nothing is
        // sent.
        assertEquals(activity.getString(R.string.error_body_too_long), message(dialog(activity.getSupportFragmentManager())));
        assertFalse(activity.findViewById(R.id.status).getVisibility() == View.VISIBLE);
    }
}
