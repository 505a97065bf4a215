/*
 * Tests the appointment editor end to end against the seeded server. It covers creating an
 * appointment from an empty cell, the checks made before saving, editing, marking the client as
 * showed, cancelling a whole appointment or a single service, reopening a service cancelled
 * elsewhere, and showing an old appointment whose campaign is gone. Each test logs in, opens the
 * editor through AppointmentEditorCase, works its views as a user would, and reads the stored
 * appointment back with appointmentAt to check what the server holds. menu, firstProduct and group
 * are local helpers for the current menu, the products popup, and the first service group of the
 * saved JSON.
 */
package com.solvebex.lasosalon.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvebex.lasosalon.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AppointmentActivityTest extends AppointmentEditorCase {

    /** The options the editor's menu holds now. */
    private static Menu menu(AppointmentActivity activity) {
        // A fresh RoboMenu filled by onCreateOptionsMenu shows which items the editor offers in
        // its current state; for example, menu_save is gone once a cancel has finished.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Types a quantity for the first product in the products popup, then taps OK or close. */
    private static void firstProduct(AppointmentActivity activity, String quantity, int button) {
        activity.findViewById(R.id.btn_products).performClick();
        // The products button opens a popup, which Robolectric records as the latest popup window.
        PopupWindow products = latestPopup();
        // Idling lets the popup's list lay out, so row 0 exists as a child view.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = products.getContentView().findViewById(R.id.list);
        type((EditText) rows.getChildAt(0).findViewById(R.id.units), quantity);
        // btn_ok applies the typed quantity, while btn_close leaves the popup without applying it.
        products.getContentView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String group(JSONObject appointment, String key) throws Exception {
        // Reads a key of the first entry in appointments_services as text, so numbers compare as
        // strings; time_stop, for example, is seconds since the epoch.
        return appointment.getJSONArray("appointments_services").getJSONObject(0).get(key).toString();
    }

    @Test
    public void createAnAppointmentFromAnEmptyCell() throws Exception {
        logIn();
        Date start = today(15, 0);
        // Opens a new appointment at 15:00 today for stylist 1.
        AppointmentActivity activity = openNew(start, 1);
        pickClient(activity, "Elena");
        chooseServices(activity, "Tuns dama", "Coafat");
        // The editor computes the end hour from the chosen services alone.
        assertEquals("16:25", text(activity, R.id.hour_end));
        firstProduct(activity, "30", R.id.btn_ok);
        // Moves the end to 16:30, which is what must reach the server as time_stop.
        pickTime(activity, R.id.hour_end, 16, 30);
        type((EditText) activity.findViewById(R.id.cost), "150");
        Spinner campaigns = activity.findViewById(R.id.marketing);
        assertEquals(activity.getString(R.string.no_marketing_campaign), campaigns.getSelectedItem().toString());
        // Position 0 is the no-campaign entry, so position 1 is the first real campaign; it is
        // saved with id 1.
        campaigns.setSelection(1);
        save(activity);
        // save only returns once the editor is finishing, and the result must be RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        JSONObject saved = appointmentAt(start);
        assertEquals("Elena", saved.getJSONObject("users").getString("first_name"));
        assertEquals(1, saved.getLong("marketing_campaign_id"));
        // time_stop is today at 16:30 in whole seconds, with the milliseconds divided away.
        assertEquals(String.valueOf(today(16, 30).getTime() / 1000), group(saved, "time_stop"));
        assertEquals("150", group(saved, "price"));
        assertEquals("9", group(saved, "products_price"));
        // Only the first product row had its quantity typed (30); the second service's product
        // keeps a quantity the test never touched.
        assertEquals("[{\"id\":11,\"products\":[{\"id\":1,\"quantity\":30}]},"
                + "{\"id\":14,\"products\":[{\"id\":3,\"quantity\":10}]}]", group(saved, "services"));
    }

    @Test
    @Config(qualifiers = "ro-rRO")
    public void takesItsOwnCostOnARomanianDevice() throws Exception {
        // Runs under the Romanian locale, where numbers are formatted differently from the
        // default. The cost the editor itself shows must still be accepted unchanged.
        logIn();
        Date start = today(15, 0);
        AppointmentActivity activity = openNew(start, 1);
        pickClient(activity, "Elena");
        chooseServices(activity, "Tuns dama");
        // The user looks at the cost in its field and saves it as it is
        activity.findViewById(R.id.cost).requestFocus();
        save(activity);
        // No dialog may appear, and the stored price must be the service's 80.
        assertNull(shownMessage(activity));
        assertEquals("80", group(appointmentAt(start), "price"));
    }

    @Test
    public void checksTheAppointmentBeforeSaving() throws Exception {
        logIn();
        Date start = today(15, 0);
        AppointmentActivity activity = openNew(start, 1);
        // Saving with nothing filled in is rejected first for the missing client.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals(activity.getString(R.string.error_no_client), shownMessage(activity));
        pickClient(activity, "Elena");
        // With a client but no service, the message changes to the empty-appointment one.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals(activity.getString(R.string.error_cannot_save_empty), shownMessage(activity));

        chooseServices(activity, "Tuns dama");
        // An end at 14:00, before the 15:00 start, is refused, and the end hour keeps the 15:45
        // that the editor computed.
        pickTime(activity, R.id.hour_end, 14, 0);
        assertEquals(activity.getString(R.string.error_date_invalid), shownMessage(activity));
        assertEquals("15:45", text(activity, R.id.hour_end));
        // Non-numeric text in the cost field is refused when the done action runs.
        type((EditText) activity.findViewById(R.id.cost), "abc");
        assertEquals(activity.getString(R.string.error_invalid_value), shownMessage(activity));

        // The products popup works on a copy: closing it keeps the quantities.
        String productCost = text(activity, R.id.product_cost);
        // The popup is closed without OK, so the product cost must not change.
        firstProduct(activity, "50", R.id.btn_close);
        assertEquals(productCost, text(activity, R.id.product_cost));
        // None of the refused attempts may have stored an appointment on the server.
        assertNull(appointmentAt(start));
    }

    @Test
    public void editAnExistingAppointment() throws Exception {
        logIn();
        // Opens appointment-service 1, which the seed places at 10:00 today.
        AppointmentActivity activity = openExisting(1);
        assertEquals("Maria Ionescu", text(activity, R.id.client_name));
        assertEquals("Reduceri de vara", ((Spinner) activity.findViewById(R.id.marketing)).getSelectedItem().toString());
        assertEquals("11:25", text(activity, R.id.hour_end));

        ListView list = activity.findViewById(R.id.left_list);
        // The ListView only has child views for rows on screen, so it is scrolled back to the top
        // before the service rows are searched.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView service = list.getChildAt(i).findViewById(R.id.service);
            // Not every row has a service view, so rows without one are skipped.
            if (service != null && service.getText().toString().equals("Coafat")) {
                list.getChildAt(i).findViewById(R.id.btn_delete).performClick();
            }
        }
        save(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // After one service is removed, the stored end is 10:45 and only service 11 with its
        // product remains.
        JSONObject saved = appointmentAt(today(10, 0));
        assertEquals(2, saved.getInt("status"));
        assertEquals(1, saved.getLong("marketing_campaign_id"));
        assertEquals(String.valueOf(today(10, 45).getTime() / 1000), group(saved, "time_stop"));
        assertEquals("80", group(saved, "price"));
        assertEquals("4", group(saved, "products_price"));
        assertEquals("[{\"id\":11,\"products\":[{\"id\":1,\"quantity\":20}]}]", group(saved, "services"));
    }

    @Test
    public void markTheClientAsShowed() throws Exception {
        logIn();
        AppointmentActivity activity = openExisting(1);
        shadowOf(activity).clickMenuItem(R.id.menu_client_did_show);
        // The editor finishes once the server has taken the change, and the stored status_client
        // must then read 1.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, appointmentAt(today(10, 0)).getInt("status_client"));
    }

    @Test
    public void cancelTheWholeAppointment() throws Exception {
        logIn();
        AppointmentActivity activity = openExisting(1);
        shadowOf(activity).clickMenuItem(R.id.menu_cancel);
        // Cancelling first asks for confirmation.
        assertEquals(activity.getString(R.string.confirm_cancel_appointment), shownMessage(activity));
        shownDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save item disappearing from a freshly built menu is the sign that the cancel has
        // finished.
        waitFor(() -> menu(activity).findItem(R.id.menu_save) == null);
        assertEquals(-2, appointmentAt(today(10, 0)).getInt("status"));

        // Leaving through the back view after a cancel still returns RESULT_OK.
        activity.findViewById(R.id.back).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void cancelsOnlyThisServiceWhenTheAppointmentHasMore() throws Exception {
        logIn();
        // Appointment-service 1 is the only service in its appointment, so the neutral button,
        // used for cancelling just one service, is hidden.
        AppointmentActivity single = openExisting(1);
        shadowOf(single).clickMenuItem(R.id.menu_cancel);
        assertEquals(View.GONE, shownDialog(single).getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        // The negative button dismisses the dialog without cancelling: the save item stays, and
        // the stored status is still 2.
        shownDialog(single).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(menu(single).findItem(R.id.menu_save));
        assertEquals(2, appointmentAt(today(10, 0)).getInt("status"));

        // Appointment-service 2 shares its appointment with service 3. The neutral button cancels
        // only service 2, leaving service 3 as the single group.
        AppointmentActivity activity = openExisting(2);
        shadowOf(activity).clickMenuItem(R.id.menu_cancel);
        shownDialog(activity).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> menu(activity).findItem(R.id.menu_save) == null);
        JSONObject rest = appointmentAt(today(14, 30));
        assertEquals(1, rest.getInt("status"));
        assertEquals(1, rest.getJSONArray("appointments_services").length());
        assertEquals("3", group(rest, "id"));
    }

    @Test
    public void opensAServiceCanceledSinceTheCalendarWasRead() throws Exception {
        logIn();
        // Service 3 is cancelled through the neutral button in one editor.
        AppointmentActivity other = openExisting(3);
        shadowOf(other).clickMenuItem(R.id.menu_cancel);
        shownDialog(other).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> menu(other).findItem(R.id.menu_save) == null);
        // A calendar read before the cancel opens the same entry again
        AppointmentActivity stale = Robolectric.buildActivity(AppointmentActivity.class, other.getIntent())
                .setup().get();
        // A second editor built from the first editor's intent carries the service as it was read
        // before the cancel. It must still load that service's client and end hour.
        waitFor(() -> "Elena Dumitru".equals(text(stale, R.id.client_name)));
        assertEquals("15:15", text(stale, R.id.hour_end));
    }

    @Test
    public void showsAnOldAppointmentWhoseCampaignIsNoLongerOffered() throws Exception {
        logIn();
        Calendar day = Calendar.getInstance();
        day.setTime(today(0, 0));
        // 200 days back; the seeded appointment-service 9 on that day uses a campaign that is no
        // longer offered.
        day.add(Calendar.DAY_OF_YEAR, -200);
        AppointmentActivity activity = openExisting(day.getTime(), 9);
        // The spinner falls back to the no-campaign entry instead of the missing campaign.
        assertEquals(activity.getString(R.string.no_marketing_campaign),
                ((Spinner) activity.findViewById(R.id.marketing)).getSelectedItem().toString());
    }
}
