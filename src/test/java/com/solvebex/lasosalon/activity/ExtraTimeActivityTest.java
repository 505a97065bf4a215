/*
 * Robolectric tests of the extra-time form. Each test reaches the form from the calendar screen by
 * tapping an empty cell and picking popup entry 1, then starts it from the captured for-result
 * intent, using calendar helpers statically imported from CalendarActivityTest. The tests change
 * the start and end through the time dialog, save, and check both the form's result and what the
 * calendar shows once that result is fed back. The second test covers how the start and end limit
 * each other and the clash check between an absence and an existing appointment.
 */
package com.solvebex.lasosalon.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;
import com.solvebex.lasosalon.fragments.dialogs.TimeDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static com.solvebex.lasosalon.activity.CalendarActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test runs on a 1280dp by 2000dp screen configuration.
 */
@Config(qualifiers = "w1280dp-h2000dp")
public class ExtraTimeActivityTest extends SalonTestCase {

    /** Picks hour:minute in the time dialog that the field opens. */
    private static void pickTime(ExtraTimeActivity activity, int field, int hour, int minute) {
        activity.findViewById(field).performClick();
        // Flushes the dialog fragment's transaction so the fragment is attached before the
        // fragment list is searched.
        activity.getSupportFragmentManager().executePendingTransactions();
        TimeDialogFragment dialog = null;
        // Keeps the last TimeDialogFragment found; if none is attached, dialog stays null and the
        // getView call below throws.
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TimeDialogFragment) {
                dialog = (TimeDialogFragment) f;
            }
        }
        TimePicker picker = dialog.getView().findViewById(R.id.timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        // Flushes again after OK so the dialog's dismissal and the field update are applied before
        // the caller reads the field.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** From an empty cell of Ana's column at 19:00: the extra-time form for her. */
    private ShadowActivity.IntentForResult startFromEmptyCell(CalendarActivity calendar) {
        // The chosen popup entry starts the form for a result, and that intent is returned so the
        // test can build the form from it and later feed the result back to the calendar.
        tap(calendar, 0, 19, 0, 100);
        pickFromPopup(1);
        return shadowOf(calendar).getNextStartedActivityForResult();
    }

    @Test
    public void addExtraTimeFromAnEmptyCell() throws Exception {
        logIn();
        CalendarActivity calendar = openCalendar();
        ShadowActivity.IntentForResult started = startFromEmptyCell(calendar);
        ExtraTimeActivity activity = Robolectric.buildActivity(ExtraTimeActivity.class, started.intent).setup().get();
        assertEquals("Ana Popescu", text(activity, R.id.name));
        // Both the start and the end begin at the tapped hour, 19:00.
        assertEquals("19:00", text(activity, R.id.from_hour));
        assertEquals("19:00", text(activity, R.id.to_hour));

        // Moving the end to 20:30 gives a 19:00–20:30 block.
        pickTime(activity, R.id.to_hour, 20, 30);
        ((EditText) activity.findViewById(R.id.name_edit)).setText("Curs de vopsit");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Hands RESULT_OK back to the calendar, which must then show the new entry among what it
        // displays.
        shadowOf(calendar).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> shown(calendar).contains("0:Curs de vopsit"));
    }

    @Test
    public void startAndEndStayInOrderAndAnAbsenceMayNotCoverAnAppointment() throws Exception {
        logIn();
        CalendarActivity calendar = openCalendar();
        ExtraTimeActivity activity = Robolectric.buildActivity(ExtraTimeActivity.class,
                startFromEmptyCell(calendar).intent).setup().get();

        // An end before the start drags the start back with it; a start after the end drags the end
        pickTime(activity, R.id.to_hour, 10, 0);
        // Start was 19:00; an end of 10:00 pulls the start down to 10:00, and then a start of
        // 11:00 pushes the end up to 11:00.
        assertEquals("10:00", text(activity, R.id.from_hour));
        pickTime(activity, R.id.from_hour, 11, 0);
        assertEquals("11:00", text(activity, R.id.to_hour));

        // Absent over Maria Ionescu's 10:00 appointment: refused
        pickTime(activity, R.id.from_hour, 10, 0);
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        waitFor(() -> dialog(activity.getSupportFragmentManager()) != null);
        assertEquals(activity.getString(R.string.error_existing_appointment),
                message(dialog(activity.getSupportFragmentManager())));
        // After the refusal the form stays open.
        assertFalse(activity.isFinishing());

        // Present over it is extra working time, and is accepted
        ((RadioButton) activity.findViewById(R.id.is_present)).setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        waitFor(activity::isFinishing);
        assertTrue(shadowOf(activity).getResultCode() == Activity.RESULT_OK);
    }
}
