package com.solvebex.lasosalon.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.CalendarItemModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static com.solvebex.lasosalon.activity.CalendarActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w1280dp-h2000dp")
public class AppointmentsListActivityTest extends SalonTestCase {

    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void openASlotAsAListThenItsRows() throws Exception {
        logIn();
        // Mihai's canceled 16:00 appointment lies behind an absence booked over it
        assertTrue(Connection.checkOkAnswer(Connection.saveExtraTime(extraTime(2, 16, 60))));
        App.getInstance().getPreferences().setShouldShowCanceledAppointments(true);
        CalendarActivity calendar = openCalendar();
        waitFor(() -> shown(calendar).contains("1:1X"));

        tap(calendar, 1, 16, 0, 10);
        ShadowActivity.IntentForResult started = shadowOf(calendar).getNextStartedActivityForResult();
        assertEquals(AppointmentsListActivity.class.getName(), started.intent.getComponent().getClassName());
        List<CalendarItemModel> items = started.intent.getParcelableArrayListExtra("appointments");
        assertEquals(2, items.size());
        long appointmentServiceId = items.get(1).getId();

        AppointmentsListActivity activity = Robolectric.buildActivity(AppointmentsListActivity.class, started.intent)
                .setup().get();
        ListView list = activity.findViewById(R.id.list);
        assertEquals("16:00 - 17:00", row(list, 0, R.id.hour));
        assertEquals("Stand-in block", row(list, 0, R.id.services));
        assertEquals("Elena Dumitru", row(list, 1, R.id.client));
        assertEquals("Tuns barbati", row(list, 1, R.id.services));

        // The extra-time row deletes it once confirmed
        shadowOf(list).performItemClick(0);
        assertEquals(activity.getString(R.string.confirm_cancel_extra_time),
                message(dialog(activity.getSupportFragmentManager())));
        press(dialog(activity.getSupportFragmentManager()), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 1);

        // The appointment row opens it; a saved change closes the list and reloads the calendar
        shadowOf(list).performItemClick(0);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppointmentActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(appointmentServiceId, ((CalendarItemModel) editor.getSerializableExtra("appointment")).getId());
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        shadowOf(calendar).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> !shown(calendar).contains("1:Stand-in block") && shown(calendar).contains("1:1X"));
    }
}
