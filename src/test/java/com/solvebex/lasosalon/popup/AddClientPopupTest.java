/*
 * Robolectric UI tests of the popup that adds a client from the appointment editor. Each test logs
 * in through the shared case, opens a new appointment at 15:00, clicks add_client to show the
 * popup, and types into its four fields. The first test checks the happy path: the added client is
 * chosen for the appointment and saved with it as from 2 with the typed phone. The second checks
 * the refusals: the error for a missing name, a phone already in use and a malformed e-mail. It
 * also checks that picking a suggested known client fills the appointment without adding a client.
 */
package com.solvebex.lasosalon.popup;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.AppointmentActivity;
import com.solvebex.lasosalon.activity.AppointmentEditorCase;
import com.solvebex.lasosalon.connection.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddClientPopupTest extends AppointmentEditorCase {

    private static PopupWindow openAddClient(AppointmentActivity activity) {
        activity.findViewById(R.id.add_client).performClick();
        // Idling the main looper runs the work posted by the click, so the popup is already shown
        // when latestPopup looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        return latestPopup();
    }

    private static void fill(PopupWindow popup, String first, String last, String phone, String email) {
        View view = popup.getContentView();
        // Field ids and values are paired by index; an empty string clears that field.
        int[] ids = {R.id.first_name, R.id.last_name, R.id.phone, R.id.email};
        String[] values = {first, last, phone, email};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) view.findViewById(ids[i])).setText(values[i]);
        }
        // Idling lets any work posted by the text changes run before the test clicks or asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void quickAddAClientWhileBooking() throws Exception {
        logIn();
        Date start = today(15, 0);
        AppointmentActivity activity = openNew(start, 1);
        PopupWindow popup = openAddClient(activity);
        fill(popup, "Ioana", "Pop", "0766000111", "");
        popup.getContentView().findViewById(R.id.btn_add).performClick();
        // The popup closes once the add has gone through, so the test waits for that before
        // reading the chosen client's name.
        waitFor(() -> !popup.isShowing());
        assertEquals("Ioana Pop", text(activity, R.id.client_name));

        chooseServices(activity, "Tuns dama");
        save(activity);
        JSONObject client = appointmentAt(start).getJSONObject("users");
        // The client saved with the appointment carries from 2 and the typed phone, which shows
        // the booking used the newly added client.
        assertEquals(2, client.getInt("from"));
        assertEquals("0766000111", client.getString("phone"));
    }

    @Test
    public void refusesWhatCannotBeAddedAndSuggestsKnownClients() throws Exception {
        logIn();
        AppointmentActivity activity = openNew(today(15, 0), 1);
        PopupWindow popup = openAddClient(activity);
        // With every field empty, add shows error_name and the popup stays open, so the same popup
        // is filled next.
        popup.getContentView().findViewById(R.id.btn_add).performClick();
        assertEquals(activity.getString(R.string.error_name), shownMessage(activity));
        // Closed while adding: the answer, whenever it comes, chooses nobody.
        fill(popup, "Ana", "Nou", "0766000222", "");
        popup.getContentView().findViewById(R.id.btn_add).performClick();
        // Dismissing right after the click is what makes the placeholder check below meaningful:
        // no client may be chosen once the popup is gone.
        popup.dismiss();

        popup = openAddClient(activity);
        View add = popup.getContentView().findViewById(R.id.btn_add);
        // This phone is expected to belong to a known client, so the add is refused with
        // error_existing_client and the appointment still shows its placeholder.
        fill(popup, "", "Nou", "0744555666", "");
        add.performClick();
        waitFor(() -> activity.getString(R.string.error_existing_client).equals(shownMessage(activity)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.client_placeholder).getVisibility());
        // "nou@" has nothing after the at sign, so the e-mail check refuses it.
        fill(popup, "", "Nou", "", "nou@");
        add.performClick();
        waitFor(() -> activity.getString(R.string.invalid_email).equals(shownMessage(activity)));

        // A known name is suggested; picking it adds nobody.
        int clients = ((JSONArray) Connection.getClients().data).length();
        ((EditText) popup.getContentView().findViewById(R.id.last_name)).setText("Dumi");
        // Typing part of a last name opens a suggestions popup. The client count read just before
        // lets the final assertion prove that picking a suggestion adds no one.
        PopupWindow suggestions = latestPopup();
        ListView list = suggestions.getContentView().findViewById(R.id.client_list);
        waitFor(() -> list.getChildCount() == 1);
        assertTrue(suggestions.isShowing());
        // Clicking the only row chooses that client; the add popup closes with it.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
        waitFor(() -> "Elena Dumitru".equals(text(activity, R.id.client_name)));
        assertEquals(clients, ((JSONArray) Connection.getClients().data).length());
    }
}
