/*
 * Tests the client part of the appointment editor. It builds on AppointmentEditorCase's helpers
 * for opening a new or existing appointment, picking a client by search text, choosing services,
 * saving, and reading the message shown. The tests cover choosing and changing the client, keeping
 * it across recreation, reusing the last saved client, the SMS, push and email checks for each
 * client, and sending a notification. Each send is read back as the newest marketing history
 * entry.
 */
package com.solvebex.lasosalon.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.AppointmentActivity;
import com.solvebex.lasosalon.activity.AppointmentEditorCase;
import com.solvebex.lasosalon.connection.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AppointmentClientFragmentTest extends AppointmentEditorCase {

    @Test
    public void chooseTheAppointmentsClient() throws Exception {
        logIn();
        // The same start time is used after saving to find the stored appointment.
        Date start = today(15, 0);
        AppointmentActivity activity = openNew(start, 1);
        pickClient(activity, "Elena");
        assertEquals("Elena Dumitru", text(activity, R.id.client_name));
        assertEquals("Alergie la amoniac", text(activity, R.id.client_info));
        ViewFlipper bar = activity.findViewById(R.id.bar_flipper);
        // Child 1 of the bar flipper shows once a client is picked; change client returns it to
        // child 0.
        assertEquals(1, bar.getDisplayedChild());
        activity.findViewById(R.id.btn_change_client).performClick();
        assertEquals(0, bar.getDisplayedChild());
        pickClient(activity, "Victor");
        assertEquals("Victor Marin", text(activity, R.id.client_name));
        chooseServices(activity, "Tuns barbati");
        save(activity);

        // The saved appointment's "users" object holds the last client picked, with from 2 and id
        // 2.
        JSONObject client = appointmentAt(start).getJSONObject("users");
        assertEquals(2, client.getInt("from"));
        assertEquals(2, client.getLong("id"));
    }

    @Test
    public void keepsTheClientWhenTheEditorIsTurned() throws Exception {
        logIn();
        ActivityController<AppointmentActivity> editor =
                Robolectric.buildActivity(AppointmentActivity.class, openExisting(1).getIntent()).setup();
        // recreate() destroys and rebuilds the activity, as on a rotation; the client must be
        // shown again, which the test polls for.
        editor.recreate();
        waitFor(() -> "Maria Ionescu".equals(text(editor.get(), R.id.client_name))
                && editor.get().findViewById(R.id.client_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void usesThePreviousClient() throws Exception {
        logIn();
        AppointmentActivity first = openNew(today(15, 0), 1);
        first.findViewById(R.id.use_previous).performClick();
        // Before anything is saved there is no previous client.
        assertEquals(first.getString(R.string.no_recent_clients), shownMessage(first));
        pickClient(first, "Elena");
        chooseServices(first, "Tuns dama");
        save(first);

        // A second new appointment: use previous now fills in the client saved by the first,
        // loading its details, email included, asynchronously.
        AppointmentActivity next = openNew(today(17, 0), 1);
        next.findViewById(R.id.use_previous).performClick();
        waitFor(() -> "Elena Dumitru".equals(text(next, R.id.client_name))
                && next.findViewById(R.id.client_layout).getVisibility() == View.VISIBLE);
        assertEquals("elena.dumitru@mail.example", text(next, R.id.client_email));

        // A previous client the server no longer knows leaves the appointment without a client.
        App.getInstance().getPreferences().put("last_used_client_id", 99L);
        next.findViewById(R.id.use_previous).performClick();
        waitFor(() -> next.getString(R.string.error_com).equals(shownMessage(next)));
        // The failed lookup leaves the placeholder shown, so saving is refused for lacking a
        // client.
        assertEquals(View.VISIBLE, next.findViewById(R.id.client_placeholder).getVisibility());
        chooseServices(next, "Tuns dama");
        shadowOf(next).clickMenuItem(R.id.menu_save);
        assertEquals(next.getString(R.string.error_no_client), shownMessage(next));
    }

    @Test
    public void offersOnlyTheChannelsTheClientTakes() throws Exception {
        logIn();
        AppointmentActivity activity = openNew(today(15, 0), 1);
        pickClient(activity, "Diana");
        // This client takes neither SMS nor push, so each button shows a refusal instead of a
        // form; the second client lacks email.
        activity.findViewById(R.id.btn_notify_sms).performClick();
        assertEquals(activity.getString(R.string.no_sms), shownMessage(activity));
        activity.findViewById(R.id.btn_notify_push).performClick();
        assertEquals(activity.getString(R.string.no_push), shownMessage(activity));

        activity.findViewById(R.id.btn_change_client).performClick();
        pickClient(activity, "Victor");
        activity.findViewById(R.id.btn_notify_email).performClick();
        assertEquals(activity.getString(R.string.no_email), shownMessage(activity));
    }

    /** The newest message in the salon's sent history. */
    private static JSONObject lastSent() {
        // optJSONObject gives null when the history is empty, and callers would then fail with a
        // NullPointerException.
        return ((JSONArray) Connection.getMarketingHistory().data).optJSONObject(0);
    }

    private static void send(AppointmentActivity activity) {
        activity.findViewById(R.id.btn_send).performClick();
        // Waits for the status text, since the send finishes asynchronously.
        waitFor(() -> activity.getString(R.string.message_sent).equals(text(activity, R.id.status)));
    }

    @Test
    public void emailTheAppointmentsClient() throws Exception {
        logIn();
        AppointmentActivity activity = openExisting(1);
        activity.findViewById(R.id.btn_notify_email).performClick();
        // The email form is inflated after the click, so its fields are polled for.
        waitFor(() -> activity.findViewById(R.id.email_subject) != null);
        ((EditText) activity.findViewById(R.id.email_subject)).setText("Programare");
        activity.findViewById(R.id.btn_send).performClick();
        // A subject alone is refused because the body is empty.
        assertEquals(activity.getString(R.string.error_no_body), shownMessage(activity));

        ((EditText) activity.findViewById(R.id.body)).setText("Va asteptam azi la 10.");
        send(activity);
        assertEquals("email", lastSent().getString("type"));
        assertEquals("Va asteptam azi la 10.", lastSent().getString("message"));
        assertEquals(1, lastSent().getInt("number_users_sent"));
    }

    @Test
    public void keepsPushAndSmsPlainAndSmsShort() throws Exception {
        logIn();
        AppointmentActivity activity = openExisting(1);
        // The newest entry's id before sending, to show later that the refused push added no
        // entry.
        long before = lastSent().getLong("id");
        activity.findViewById(R.id.btn_notify_push).performClick();
        waitFor(() -> activity.findViewById(R.id.body) != null);
        ((EditText) activity.findViewById(R.id.body)).setText("Bună ziua");
        // Push refuses diacritics: the message lists each offending character with the word it
        // sits in, one per line, here 'ă' in 'Bună'.
        String refused = activity.getString(R.string.invalid_words_push, "ă - Bună\n");
        // The check already runs as the text changes and runs again on send; neither time is
        // anything sent.
        assertEquals(refused, shownMessage(activity));
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals(refused, shownMessage(activity));
        assertEquals(before, lastSent().getLong("id"));
        ((EditText) activity.findViewById(R.id.body)).setText("Buna ziua");
        send(activity);
        assertEquals("push", lastSent().getString("type"));

        // Cancel goes back to the channel buttons, which reappear asynchronously.
        activity.findViewById(R.id.btn_cancel).performClick();
        waitFor(() -> activity.findViewById(R.id.btn_notify_sms) != null);
        activity.findViewById(R.id.btn_notify_sms).performClick();
        waitFor(() -> activity.findViewById(R.id.sms_counter) != null);
        EditText body = activity.findViewById(R.id.body);
        body.setText("Mulțumim");
        // SMS refuses diacritics the same way, listing the character and its word.
        assertEquals(activity.getString(R.string.invalid_words_sms, "ț - Mulțumim\n"), shownMessage(activity));
        // Past 150 characters nothing more is taken in.
        body.setText(new String(new char[160]).replace('\0', 'a'));
        // The field stops at 150 characters, so the 160-character text is cut to 150 and the
        // counter shows 150.
        assertEquals(150, body.length());
        assertEquals(activity.getString(R.string.sms_counter, 150), text(activity, R.id.sms_counter));
        send(activity);
        assertEquals("sms", lastSent().getString("type"));
        // The sent SMS keeps all 150 characters.
        assertEquals(150, lastSent().getString("message").length());
    }
}
