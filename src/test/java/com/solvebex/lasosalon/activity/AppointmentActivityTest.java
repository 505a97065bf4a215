package com.solvebex.lasosalon.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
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
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.fragments.dialogs.AlertDialogFragment;
import com.solvebex.lasosalon.fragments.dialogs.TimeDialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = AppointmentActivityTest.ShadowPostedFilter.class)
public class AppointmentActivityTest extends SalonTestCase {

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

    private static Date today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** Opens the editor the way an empty calendar cell does. */
    private AppointmentActivity openNew(Date date, long stylistId) {
        Intent intent = AppointmentActivity.getActivityIntent(RuntimeEnvironment.getApplication(), date,
                App.getInstance().getDatabase().getStylist(stylistId), null);
        AppointmentActivity activity = Robolectric.buildActivity(AppointmentActivity.class, intent).setup().windowFocusChanged(true).get();
        waitFor(() -> ((Spinner) activity.findViewById(R.id.marketing)).getAdapter() != null);
        return activity;
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Types in the client search and picks the first suggestion. */
    private static void pickClient(AppointmentActivity activity, String text) {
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
    private static void chooseServices(AppointmentActivity activity, String... names) {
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
    private static void scrollToFields(AppointmentActivity activity) {
        ListView list = activity.findViewById(R.id.left_list);
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickTime(AppointmentActivity activity, int viewId, int hour, int minute) {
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

    private static void type(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the info dialog on screen, or null. */
    private static String shownMessage(AppointmentActivity activity) {
        String message = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlertDialogFragment && ((AlertDialogFragment) f).isShowing()) {
                TextView view = ((AlertDialogFragment) f).getDialog().findViewById(android.R.id.message);
                message = view.getText().toString();
            }
        }
        return message;
    }

    /** The saved appointment whose group starts at the given time, read back as the calendar reads it. */
    private static JSONObject appointmentAt(Date start) throws Exception {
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

    @Test
    public void createAnAppointmentFromAnEmptyCell() throws Exception {
        logIn();
        Date start = today(15, 0);
        AppointmentActivity activity = openNew(start, 1);
        pickClient(activity, "Elena");
        chooseServices(activity, "Tuns dama", "Coafat");
        scrollToFields(activity);
        assertEquals("15:00", ((TextView) activity.findViewById(R.id.hour_start)).getText().toString());
        assertEquals("16:25", ((TextView) activity.findViewById(R.id.hour_end)).getText().toString());

        // Products: one more unit of shampoo for the cut, on a copy until OK.
        activity.findViewById(R.id.btn_products).performClick();
        PopupWindow products = latestPopup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = products.getContentView().findViewById(R.id.list);
        assertEquals(2, rows.getChildCount());
        type((EditText) rows.getChildAt(0).findViewById(R.id.units), "30");
        products.getContentView().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format(Locale.getDefault(), "%.02f", 9f),
                ((EditText) activity.findViewById(R.id.product_cost)).getText().toString());

        pickTime(activity, R.id.hour_end, 16, 30);
        type((EditText) activity.findViewById(R.id.cost), "150");
        Spinner campaigns = activity.findViewById(R.id.marketing);
        assertEquals(activity.getString(R.string.no_marketing_campaign), campaigns.getSelectedItem().toString());
        campaigns.setSelection(1);
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        JSONObject saved = appointmentAt(start);
        assertNotNull(saved);
        assertEquals(2, saved.getJSONObject("users").getInt("from"));
        assertEquals("Elena", saved.getJSONObject("users").getString("first_name"));
        assertEquals(1, saved.getLong("marketing_campaign_id"));
        JSONObject group = saved.getJSONArray("appointments_services").getJSONObject(0);
        assertEquals(today(16, 30).getTime() / 1000, group.getLong("time_stop"));
        assertEquals(150, group.getDouble("price"), 0.001);
        assertEquals(9, group.getDouble("products_price"), 0.001);
        assertEquals("[{\"id\":11,\"products\":[{\"id\":1,\"quantity\":30}]},"
                + "{\"id\":14,\"products\":[{\"id\":3,\"quantity\":10}]}]", group.getJSONArray("services").toString());
    }
}
