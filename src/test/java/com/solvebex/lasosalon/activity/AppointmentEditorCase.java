/*
 * Helpers shared by the appointment editor tests. They open AppointmentActivity with the intent
 * the calendar would build, work its client search, service popup, time dialog and text fields,
 * read its alert dialogs, and look appointments up on the server through Connection. The
 * ShadowPostedFilter shadow, installed by the class's @Config, makes each Filter deliver its
 * results on a later turn of the main looper, which is why the helpers idle the looper after each
 * action and use waitFor where background loads are involved. openNew and openExisting both end in
 * open, which lays the editor out and waits until the campaign spinner has its adapter.
 */
package com.solvebex.lasosalon.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.fragments.dialogs.AlertDialogFragment;
import com.solvebex.lasosalon.fragments.dialogs.TimeDialogFragment;
import com.solvebex.lasosalon.models.Appointment;
import com.solvebex.lasosalon.models.AppointmentService;
import com.solvebex.lasosalon.models.Stylist;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Calendar;
import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the appointment editor the way the calendar does and works its views as a user does.
 */
@Config(shadows = AppointmentEditorCase.ShadowPostedFilter.class)
public abstract class AppointmentEditorCase extends SalonTestCase {

    /** Filters as a device does: results come on a later turn of the main looper, not at once. */
    @Implements(Filter.class)
    public static class ShadowPostedFilter {
        /**
         * Robolectric injects the Filter being shadowed, so the shadow can call its own protected
         * methods.
         */
        @RealObject
        private Filter mFilter;

        @Implementation
        protected void filter(CharSequence constraint, Filter.FilterListener listener) throws Exception {
            // FilterResults is a nested class that is not public, so it is looked up by name to
            // build the typed ClassParameter that publishResults needs.
            Class<?> type = Class.forName("android.widget.Filter$FilterResults");
            Object results = ReflectionHelpers.callInstanceMethod(mFilter, "performFiltering",
                    ClassParameter.from(CharSequence.class, constraint));
            // Posting to the main looper means publishResults runs only on the next idle, so a
            // caller must idle before reading the adapter.
            new Handler(Looper.getMainLooper()).post(() -> {
                ReflectionHelpers.callInstanceMethod(mFilter, "publishResults",
                        ClassParameter.from(CharSequence.class, constraint),
                        ClassParameter.from(type, results));
                if (listener != null) {
                    // The listener receives the count field of the same results that were
                    // published.
                    listener.onFilterComplete(ReflectionHelpers.getField(results, "count"));
                }
            });
        }
    }

    /**
     * Zeroing the seconds and milliseconds makes getTime()/1000 an exact whole second that can be
     * compared with the server's times; for example, today(15, 0) is 15:00:00.000.
     */
    protected static Date today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** Opens the editor the way an empty calendar cell does. */
    protected static AppointmentActivity openNew(Date date, long stylistId) {
        // The stylist comes from the local database that logIn fills, so logIn must run first. A
        // null appointment-service makes the editor start a new appointment.
        return open(AppointmentActivity.getActivityIntent(RuntimeEnvironment.getApplication(), date,
                App.getInstance().getDatabase().getStylist(stylistId), null));
    }

    /** Opens an appointment-service of today as the calendar reads it. */
    protected static AppointmentActivity openExisting(long appointmentServiceId) throws Exception {
        // Midnight of today serves as the day whose calendar is read.
        return openExisting(today(0, 0), appointmentServiceId);
    }

    /** Opens an appointment-service of that day as the calendar reads it. */
    protected static AppointmentActivity openExisting(Date day, long appointmentServiceId) throws Exception {
        AppointmentService found = null;
        // The calendar for a day is a list of stylist columns, each with an "employe" object and
        // its "appointments".
        JSONArray columns = (JSONArray) Connection.getStylists(day).data;
        for (int i = 0; i < columns.length(); i++) {
            JSONArray appointments = columns.getJSONObject(i).getJSONArray("appointments");
            for (int j = 0; j < appointments.length(); j++) {
                for (AppointmentService service : new Appointment(appointments.getJSONObject(j)).getServices()) {
                    service.setStylist(new Stylist(columns.getJSONObject(i).getJSONObject("employe")));
                    // Each service gets the stylist of its column, as the calendar sets it. The
                    // last service with the matching id is kept, and found stays null if none
                    // matches.
                    found = service.getId() == appointmentServiceId ? service : found;
                }
            }
        }
        AppointmentActivity activity = open(AppointmentActivity.getActivityIntent(
                RuntimeEnvironment.getApplication(), null, null, found));
        // The client layout becomes visible once the editor has filled in the existing
        // appointment's client.
        waitFor(() -> activity.findViewById(R.id.client_layout).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static AppointmentActivity open(Intent intent) {
        AppointmentActivity activity = Robolectric.buildActivity(AppointmentActivity.class, intent)
                .setup().windowFocusChanged(true).get();
        scrollToFields(activity);
        // The campaign spinner gets its adapter only when the campaigns have loaded; until then
        // the editor isn't ready to be worked.
        waitFor(() -> ((Spinner) activity.findViewById(R.id.marketing)).getAdapter() != null);
        return activity;
    }

    protected static void save(AppointmentActivity activity) {
        // clickMenuItem goes through the activity's menu handling. Waiting for isFinishing means a
        // save that the editor refuses times out and fails the test.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        waitFor(activity::isFinishing);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static PopupWindow latestPopup() {
        // Returns the most recent popup window shown anywhere in the application, which is the one
        // the last click opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Types in the client search and picks the first suggestion. */
    protected static void pickClient(AppointmentActivity activity, String text) {
        // The search field is focused first, so the dropdown can show for it.
        AutoCompleteTextView search = activity.findViewById(R.id.client_search);
        // The client list loads in the background: type again until it is in.
        search.requestFocus();
        // Each round sets the text again, which starts a new filter, and idles so its posted
        // results reach the adapter. This repeats until a client matches.
        waitFor(() -> {
            search.setText(text);
            shadowOf(Looper.getMainLooper()).idle();
            return search.getAdapter().getCount() > 0;
        });
        // The dropdown is shown, and the looper idled so its list lays out, before row 0 is
        // selected and completed as a tap on it would be.
        search.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        search.setListSelection(0);
        search.performCompletion();
        // Picking a client makes the client layout visible; the wait covers any delay in that
        // update.
        waitFor(() -> activity.findViewById(R.id.client_layout).getVisibility() == View.VISIBLE);
    }

    /** Ticks the named services in the popup of the first category, then shows the fields row. */
    protected static void chooseServices(AppointmentActivity activity, String... names) {
        ((ViewGroup) activity.findViewById(R.id.categories_list)).getChildAt(0).performClick();
        // Clicking the first category opens a popup, and the shown popup is the latest one.
        PopupWindow popup = latestPopup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = popup.getContentView().findViewById(R.id.list);
        for (String name : names) {
            // Only rows currently laid out as children are searched, so a name that is not on
            // screen is silently not ticked.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                    // performItemClick passes the row's position and id, as a tap would.
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                }
            }
        }
        popup.getContentView().findViewById(R.id.btn_ok).performClick();
        // The list can grow with the chosen services, so it is scrolled to the fields row again.
        scrollToFields(activity);
    }

    /** Scrolls the editor's list down to the row of hours, costs and campaign. */
    private static void scrollToFields(AppointmentActivity activity) {
        ListView list = activity.findViewById(R.id.left_list);
        // The last row of the list is the one with the hours, costs and campaign fields.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void pickTime(AppointmentActivity activity, int viewId, int hour, int minute) {
        // Clicking an hour view opens a TimeDialogFragment; idling lets it be added before the
        // fragments are searched. If no dialog opened, nothing is set.
        activity.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TimeDialogFragment) {
                TimePicker picker = f.getView().findViewById(R.id.timePicker);
                picker.setHour(hour);
                picker.setMinute(minute);
                f.getView().findViewById(R.id.btn_ok).performClick();
            }
        }
    }

    protected static void type(EditText field, String text) {
        // The IME done action runs the field's editor-action handling as a keyboard would, which
        // is where the editor reads and checks the value.
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alert dialog on screen, or null. */
    protected static AlertDialog shownDialog(FragmentActivity activity) {
        // Idling first lets a dialog shown by the last action be added to the fragment manager.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only a dialog fragment that is showing counts, so dismissed ones left in the manager
            // are skipped.
            if (f instanceof AlertDialogFragment && ((AlertDialogFragment) f).isShowing()) {
                return (AlertDialog) ((AlertDialogFragment) f).getDialog();
            }
        }
        return null;
    }

    protected static String shownMessage(FragmentActivity activity) {
        AlertDialog dialog = shownDialog(activity);
        // Returns the dialog's standard message text, or null when no dialog is showing.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The details of the appointment that starts then, found in that day's calendar. */
    protected static JSONObject appointmentAt(Date start) throws Exception {
        // Walks every stylist column of that day, matching the first service group's time_start in
        // seconds against the start time. It fetches the full details of the first appointment
        // that matches, and returns null if none starts then.
        JSONArray columns = (JSONArray) Connection.getStylists(start).data;
        for (int i = 0; i < columns.length(); i++) {
            JSONArray appointments = columns.getJSONObject(i).getJSONArray("appointments");
            for (int j = 0; j < appointments.length(); j++) {
                JSONObject group = appointments.getJSONObject(j).getJSONArray("appointments_services").getJSONObject(0);
                if (group.getLong("time_start") == start.getTime() / 1000) {
                    return (JSONObject) Connection.getAppointmentDetails(appointments.getJSONObject(j).getLong("id")).data;
                }
            }
        }
        return null;
    }
}
