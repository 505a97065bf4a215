/*
 * Checks the screen that lists every item under one crowded calendar cell. Each test logs in,
 * seeds the server through the app's own Connection calls, opens the calendar and taps the cell,
 * then builds AppointmentsListActivity from the exact intent the calendar started for a result.
 * Rows are clicked to delete an absence or open an appointment. The list's result is then handed
 * back to the calendar through that same intent, so the calendar's reload can be checked. The tap,
 * shown, dialog, message and press helpers come from CalendarActivityTest by static import.
 */
package com.solvebex.lasosalon.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Appointment;
import com.solvebex.lasosalon.models.AppointmentService;
import com.solvebex.lasosalon.models.CalendarItemModel;
import com.solvebex.lasosalon.models.Client;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static com.solvebex.lasosalon.activity.CalendarActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen qualifier gives a display tall enough for the whole seeded day, so taps on the 16:00
 * and 17:00 rows land inside the grid.
 */
@Config(qualifiers = "w1280dp-h2000dp")
public class AppointmentsListActivityTest extends SalonTestCase {

    /**
     * Renders a row through the adapter with no recycled view and joins the fields as "hour
     * client/services". An appointment without services ends in a slash, while an absence row has
     * an empty client and shows its title after the slash.
     */
    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.hour)).getText() + " " + ((TextView) row.findViewById(R.id.client))
                .getText() + "/" + ((TextView) row.findViewById(R.id.services)).getText();
    }

    /** Books a salon client with a stylist today, as another device would. */
    private static void book(long stylistId, long clientId, int hour, int minute, int minutes) {
        // Only the client's id and its salon origin are filled in, and the stylist is read from
        // the app's local database.
        AppointmentService booked = new AppointmentService();
        booked.setAppointment(new Appointment());
        booked.getAppointment().setClient(new Client());
        booked.getAppointment().getClient().setId(clientId);
        booked.getAppointment().getClient().setFrom(Client.FROM_SALON);
        booked.setStylist(App.getInstance().getDatabase().getStylist(stylistId));
        booked.setTimeStart(AppointmentEditorCase.today(hour, minute).getTime());
        // The long literal keeps the product in long arithmetic; 45 minutes puts the stop
        // 2,700,000 ms after the start.
        booked.setTimeStop(booked.getTimeStart() + minutes * 60000L);
        // A refused booking fails the test here instead of surfacing later as a wait that never
        // ends.
        assertTrue(Connection.checkOkAnswer(Connection.saveAppointment(booked)));
    }

    private static Intent tapToList(CalendarActivity calendar, int column, int hour, int size) {
        // Taps 10 px into the column, in the first quarter hour of the given hour.
        tap(calendar, column, hour, 0, 10);
        // Reading the started intent removes it from the shadow's queue, so each call checks a
        // fresh start.
        ShadowActivity.IntentForResult started = shadowOf(calendar).getNextStartedActivityForResult();
        assertEquals(AppointmentsListActivity.class.getName(), started.intent.getComponent().getClassName());
        // The size counts absences and appointments alike, and the intent is returned so the list
        // can be built from it and its result fed back to the calendar.
        assertEquals(size, started.intent.getParcelableArrayListExtra("appointments").size());
        return started.intent;
    }

    /** Ioana's 17:00 holds an absence and three clients: more than the cell can draw. */
    private static void crowdIoanasFivePm() {
        // The absence runs 17:00 to 18:00 and the bookings run 17:00 to 17:30, 17:00 to 17:45 and
        // 17:30 to 18:00, so all four overlap the hour tapped later.
        assertTrue(Connection.checkOkAnswer(Connection.saveExtraTime(extraTime(3, 17, 60))));
        book(3, 1, 17, 0, 30);
        book(3, 2, 17, 0, 45);
        book(3, 3, 17, 30, 30);
    }

    @Test
    public void openACrowdedSlotAsAListThenItsRows() throws Exception {
        logIn();
        crowdIoanasFivePm();
        // Mihai's canceled 16:00 appointment lies behind an absence booked over it
        assertTrue(Connection.checkOkAnswer(Connection.saveExtraTime(extraTime(2, 16, 60))));
        // Set before the calendar opens, so the first load already draws canceled markers such as
        // the one in column 1.
        App.getInstance().getPreferences().setShouldShowCanceledAppointments(true);
        CalendarActivity calendar = openCalendar();
        // Waits for both the canceled marker in column 1 and the 17:30 booking in column 2, so no
        // tap lands on a grid that is still empty.
        waitFor(() -> shown(calendar).contains("1:1X") && shown(calendar).contains("2:Diana Constantin"));

        // A tap on the canceled marker lists both layers
        tapToList(calendar, 1, 16, 2);

        // The 17:00 cell of column 2 holds the absence plus the three bookings, four items in all.
        Intent started = tapToList(calendar, 2, 17, 4);
        AppointmentsListActivity activity = Robolectric.buildActivity(AppointmentsListActivity.class, started)
                .setup().get();
        ListView list = activity.findViewById(R.id.list);
        // The expected order is by start time and, among the three 17:00 rows, by end time: 17:30,
        // then 17:45, then the absence's 18:00.
        assertEquals(List.of("17:00 - 17:30 Elena Dumitru/", "17:00 - 17:45 Victor Marin/",
                "17:00 - 18:00 /Stand-in block", "17:30 - 18:00 Diana Constantin/"),
                List.of(row(list, 0), row(list, 1), row(list, 2), row(list, 3)));
        // Read before the deletion; the deleted row is index 2, so index 1 still names the same
        // appointment when the editor's extra is checked against it.
        long appointmentServiceId = list.getAdapter().getItemId(1);

        // The extra-time row deletes it once confirmed
        shadowOf(list).performItemClick(2);
        // The confirmation comes from the list activity's own fragment manager, and nothing is
        // removed until the positive button is pressed.
        assertEquals(activity.getString(R.string.confirm_cancel_extra_time),
                message(dialog(activity.getSupportFragmentManager())));
        press(dialog(activity.getSupportFragmentManager()), AlertDialog.BUTTON_POSITIVE);
        // Three rows remain once the server has deleted the absence and the list has reloaded.
        waitFor(() -> list.getAdapter().getCount() == 3);

        // An appointment row opens it; a saved change closes the list and reloads the calendar
        shadowOf(list).performItemClick(1);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppointmentActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(appointmentServiceId, ((CalendarItemModel) editor.getSerializableExtra("appointment")).getId());
        // Feeding RESULT_OK back as the editor's answer makes the list finish itself and pass
        // RESULT_OK on.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The calendar gets the list's RESULT_OK on the intent it started and reloads. The wait
        // also requires the 17:30 booking, so a grid caught mid-reload does not pass.
        shadowOf(calendar).receiveResult(started, Activity.RESULT_OK, null);
        waitFor(() -> !shown(calendar).contains("2:Stand-in block") && shown(calendar).contains("2:Diana Constantin"));
    }

    @Test
    public void closingTheListAfterDeletingAnExtraTimeRedrawsTheCalendar() throws Exception {
        logIn();
        crowdIoanasFivePm();
        CalendarActivity calendar = openCalendar();
        waitFor(() -> shown(calendar).contains("2:Stand-in block"));
        Intent started = tapToList(calendar, 2, 17, 4);
        AppointmentsListActivity activity = Robolectric.buildActivity(AppointmentsListActivity.class, started)
                .setup().get();
        ListView list = activity.findViewById(R.id.list);
        shadowOf(list).performItemClick(2);
        press(dialog(activity.getSupportFragmentManager()), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 3);

        // The action bar's custom view serves as the way back. The result code is read from the
        // shadow and forwarded unchanged, so the test only requires that the calendar redraws
        // without the deleted absence.
        activity.getSupportActionBar().getCustomView().performClick();
        assertTrue(activity.isFinishing());
        shadowOf(calendar).receiveResult(started, shadowOf(activity).getResultCode(), null);
        waitFor(() -> !shown(calendar).contains("2:Stand-in block") && shown(calendar).contains("2:Diana Constantin"));
    }
}
