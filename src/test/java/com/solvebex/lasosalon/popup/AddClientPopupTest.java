package com.solvebex.lasosalon.popup;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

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
        shadowOf(Looper.getMainLooper()).idle();
        return latestPopup();
    }

    private static void fill(PopupWindow popup, String first, String last, String phone, String email) {
        View view = popup.getContentView();
        ((EditText) view.findViewById(R.id.first_name)).setText(first);
        ((EditText) view.findViewById(R.id.last_name)).setText(last);
        ((EditText) view.findViewById(R.id.phone)).setText(phone);
        ((EditText) view.findViewById(R.id.email)).setText(email);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String clientName(AppointmentActivity activity) {
        return ((TextView) activity.findViewById(R.id.client_name)).getText().toString();
    }

    @Test
    public void quickAddAClientWhileBooking() throws Exception {
        logIn();
        Date start = today(15, 0);
        AppointmentActivity activity = openNew(start, 1);
        PopupWindow popup = openAddClient(activity);
        fill(popup, "Ioana", "Pop", "0766000111", "");
        popup.getContentView().findViewById(R.id.btn_add).performClick();
        waitFor(() -> !popup.isShowing());
        assertEquals("Ioana Pop", clientName(activity));

        chooseServices(activity, "Tuns dama");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        waitFor(activity::isFinishing);
        JSONObject client = appointmentAt(start).getJSONObject("users");
        assertEquals(2, client.getInt("from"));
        assertEquals("0766000111", client.getString("phone"));
        assertEquals(2, client.getInt("gender"));
    }

    @Test
    public void refusesWhatCannotBeAddedAndSuggestsKnownClients() throws Exception {
        logIn();
        AppointmentActivity activity = openNew(today(15, 0), 1);
        PopupWindow popup = openAddClient(activity);
        View add = popup.getContentView().findViewById(R.id.btn_add);
        add.performClick();
        assertEquals(activity.getString(R.string.error_name), shownMessage(activity));

        fill(popup, "", "Nou", "0744555666", "");
        add.performClick();
        waitFor(() -> activity.getString(R.string.error_existing_client).equals(shownMessage(activity)));
        fill(popup, "", "Nou", "", "nou@");
        add.performClick();
        waitFor(() -> activity.getString(R.string.invalid_email).equals(shownMessage(activity)));
        assertEquals(6, ((JSONArray) Connection.getClients().data).length());

        // Closed while adding: the answer that comes later chooses nobody.
        fill(popup, "Ana", "Nou", "0766000222", "");
        add.performClick();
        popup.dismiss();
        waitFor(() -> ((JSONArray) Connection.getClients().data).length() == 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.client_placeholder).getVisibility());

        // Typing a known name suggests that client; picking it books them without adding anyone.
        popup = openAddClient(activity);
        ((EditText) popup.getContentView().findViewById(R.id.last_name)).setText("Dumi");
        PopupWindow suggestions = latestPopup();
        ListView list = suggestions.getContentView().findViewById(R.id.client_list);
        waitFor(() -> list.getChildCount() == 1);
        assertTrue(suggestions.isShowing());
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
        waitFor(() -> "Elena Dumitru".equals(clientName(activity)));
        assertEquals(7, ((JSONArray) Connection.getClients().data).length());
    }
}
