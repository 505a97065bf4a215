package com.solvebex.lasosalon.activity;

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

import java.util.Calendar;
import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the appointment editor the way the calendar does and works its views as a user does.
 */
@Config(shadows = AppointmentEditorCase.ShadowPostedFilter.class)
public abstract class AppointmentEditorCase extends SalonTestCase {

    /**
     * Filters as a device does: the results reach the main thread on a later turn of its looper, not
     * inside the call that asked for them (Robolectric's own Filter shadow answers at once).
     */
    @Implements(Filter.class)
    public static class ShadowPostedFilter {
        @RealObject
        private Filter mFilter;

        @Implementation
        protected void filter(CharSequence constraint, Filter.FilterListener listener) throws Exception {
            Class<?> type = Class.forName("android.widget.Filter$FilterResults");
            Object results = ReflectionHelpers.callInstanceMethod(mFilter, "performFiltering",
                    ReflectionHelpers.ClassParameter.from(CharSequence.class, constraint));
            new Handler(Looper.getMainLooper()).post(() -> {
                ReflectionHelpers.callInstanceMethod(mFilter, "publishResults",
                        ReflectionHelpers.ClassParameter.from(CharSequence.class, constraint),
                        ReflectionHelpers.ClassParameter.from(type, results));
                if (listener != null) {
                    listener.onFilterComplete(ReflectionHelpers.getField(results, "count"));
                }
            });
        }
    }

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
        return open(AppointmentActivity.getActivityIntent(RuntimeEnvironment.getApplication(), date,
                App.getInstance().getDatabase().getStylist(stylistId), null));
    }

    /** Opens an appointment-service of today as the calendar reads it from get_stylists_by_date. */
    protected static AppointmentActivity openExisting(long appointmentServiceId) throws Exception {
        JSONArray columns = (JSONArray) Connection.getStylists(today(0, 0)).data;
        for (int i = 0; i < columns.length(); i++) {
            Stylist stylist = new Stylist(columns.getJSONObject(i).getJSONObject("employe"));
            JSONArray appointments = columns.getJSONObject(i).getJSONArray("appointments");
            for (int j = 0; j < appointments.length(); j++) {
                for (AppointmentService service : new Appointment(appointments.getJSONObject(j)).getServices()) {
                    service.setStylist(stylist);
                    if (service.getId() == appointmentServiceId) {
                        AppointmentActivity activity = open(AppointmentActivity.getActivityIntent(
                                RuntimeEnvironment.getApplication(), null, null, service));
                        waitFor(() -> activity.findViewById(R.id.client_layout).getVisibility() == View.VISIBLE);
                        return activity;
                    }
                }
            }
        }
        throw new AssertionError("no appointment-service " + appointmentServiceId);
    }

    private static AppointmentActivity open(Intent intent) {
        AppointmentActivity activity = Robolectric.buildActivity(AppointmentActivity.class, intent)
                .setup().windowFocusChanged(true).get();
        scrollToFields(activity);
        waitFor(() -> ((Spinner) activity.findViewById(R.id.marketing)).getAdapter() != null);
        return activity;
    }

    protected static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Types in the client search and picks the first suggestion. */
    protected static void pickClient(AppointmentActivity activity, String text) {
        AutoCompleteTextView search = activity.findViewById(R.id.client_search);
        // The client list loads in the background; typing again filters once it is in.
        search.requestFocus();
        waitFor(() -> {
            search.setText(text);
            shadowOf(Looper.getMainLooper()).idle();
            return search.getAdapter().getCount() > 0;
        });
        search.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        search.setListSelection(0);
        search.performCompletion();
        waitFor(() -> activity.findViewById(R.id.client_layout).getVisibility() == View.VISIBLE);
    }

    /** Shows the popup of the first category button and ticks the named services. */
    protected static void chooseServices(AppointmentActivity activity, String... names) {
        ((ViewGroup) activity.findViewById(R.id.categories_list)).getChildAt(0).performClick();
        PopupWindow popup = latestPopup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = popup.getContentView().findViewById(R.id.list);
        for (String name : names) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                }
            }
        }
        popup.getContentView().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls the editor's list down to the row of hours, costs and campaign. */
    protected static void scrollToFields(AppointmentActivity activity) {
        ListView list = activity.findViewById(R.id.left_list);
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void pickTime(AppointmentActivity activity, int viewId, int hour, int minute) {
        activity.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimeDialogFragment dialog = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TimeDialogFragment) dialog = (TimeDialogFragment) f;
        }
        TimePicker picker = dialog.getView().findViewById(R.id.timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the info dialog on screen, or null. */
    protected static String shownMessage(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        String message = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlertDialogFragment && ((AlertDialogFragment) f).isShowing()) {
                TextView view = ((AlertDialogFragment) f).getDialog().findViewById(android.R.id.message);
                message = view.getText().toString();
            }
        }
        return message;
    }

    /** Taps a button (DialogInterface.BUTTON_...) of the alert dialog on screen. */
    protected static void clickDialogButton(FragmentActivity activity, int which) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlertDialogFragment && ((AlertDialogFragment) f).isShowing()) {
                ((AlertDialog) ((AlertDialogFragment) f).getDialog()).getButton(which).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The saved appointment whose group starts at the given time, read back as the calendar reads it. */
    protected static JSONObject appointmentAt(Date start) throws Exception {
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
