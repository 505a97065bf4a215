package com.solvebex.lasosalon.fragments;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.AppointmentActivity;
import com.solvebex.lasosalon.activity.AppointmentEditorCase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AppointmentClientFragmentTest extends AppointmentEditorCase {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void save(AppointmentActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        waitFor(activity::isFinishing);
    }

    @Test
    public void chooseTheAppointmentsClient() throws Exception {
        logIn();
        Date start = today(15, 0);
        AppointmentActivity activity = openNew(start, 1);
        ViewFlipper bar = activity.findViewById(R.id.bar_flipper);
        assertEquals(0, bar.getDisplayedChild());
        pickClient(activity, "Elena");
        assertEquals("Elena Dumitru", text(activity, R.id.client_name));
        assertEquals("0744555666", text(activity, R.id.client_telephone));
        assertEquals("Alergie la amoniac", text(activity, R.id.client_info));
        assertEquals(activity.getString(R.string.female), text(activity, R.id.client_sex));
        assertEquals(1, bar.getDisplayedChild());

        activity.findViewById(R.id.btn_change_client).performClick();
        assertEquals(0, bar.getDisplayedChild());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_cancel).getVisibility());
        pickClient(activity, "Victor");
        assertEquals("Victor Marin", text(activity, R.id.client_name));
        chooseServices(activity, "Tuns barbati");
        save(activity);

        JSONObject client = appointmentAt(start).getJSONObject("users");
        assertEquals(2, client.getInt("from"));
        assertEquals(2, client.getLong("id"));
    }

    @Test
    public void usesThePreviousClient() throws Exception {
        logIn();
        AppointmentActivity first = openNew(today(15, 0), 1);
        first.findViewById(R.id.use_previous).performClick();
        assertEquals(first.getString(R.string.no_recent_clients), shownMessage(first));
        pickClient(first, "Elena");
        chooseServices(first, "Tuns dama");
        save(first);

        AppointmentActivity next = openNew(today(17, 0), 1);
        next.findViewById(R.id.use_previous).performClick();
        waitFor(() -> "Elena Dumitru".equals(text(next, R.id.client_name))
                && next.findViewById(R.id.client_layout).getVisibility() == View.VISIBLE);
        assertEquals("elena.dumitru@mail.example", text(next, R.id.client_email));

        // A previous client the server no longer knows leaves the appointment without a client.
        App.getInstance().getPreferences().put("last_used_client_id", 99L);
        next.findViewById(R.id.use_previous).performClick();
        waitFor(() -> next.getString(R.string.error_com).equals(shownMessage(next)));
        assertEquals(View.VISIBLE, next.findViewById(R.id.client_placeholder).getVisibility());
        chooseServices(next, "Tuns dama");
        shadowOf(next).clickMenuItem(R.id.menu_save);
        assertEquals(next.getString(R.string.error_no_client), shownMessage(next));
    }
}
