/*
 * Robolectric tests of the screen that sends a marketing message as email, SMS or push to a list
 * of clients. Most tests put the clients into App and open the screen directly, the way the
 * marketing screen does; one test goes through the marketing screen's filters and selection. After
 * each send the tests check a toast or error dialog and whether the screen finished. The size of
 * the marketing history, read straight from Connection, shows whether a message was stored: it
 * starts at 1 and grows only when a send succeeds.
 */
package com.solvebex.lasosalon.activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MarketingNewMessageSendActivityTest extends SalonTestCase {

    /**
     * Type codes passed to getActivityIntent for the three channels.
     */
    private static final int EMAIL = 0, SMS = 1, PUSH = 2;

    /** Opens the send screen for these clients, as NewCommunicationFragment does. */
    private MarketingNewMessageSendActivity open(List<Client> clients, int type) {
        // The screen reads its clients from App rather than from the intent; a new list is passed
        // so that the caller's list, including a subList view, is not the one stored.
        App.getInstance().setClientsFromMarketing(new ArrayList<>(clients));
        Intent intent = MarketingNewMessageSendActivity.getActivityIntent(App.getInstance(), type);
        return Robolectric.buildActivity(MarketingNewMessageSendActivity.class, intent).setup().get();
    }

    private static void write(MarketingNewMessageSendActivity activity, String subject, String text) {
        ((EditText) activity.findViewById(R.id.marketing_new_message_send_subject_text)).setText(subject);
        ((EditText) activity.findViewById(R.id.marketing_new_message_send_message_text)).setText(text);
    }

    private static void send(MarketingNewMessageSendActivity activity) {
        activity.findViewById(R.id.marketing_new_message_send_ab_send_btn).performClick();
        waitFor(() -> true);
    }

    /**
     * Assumes a latest dialog with a message view exists; otherwise this throws.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The salon's clients as the marketing list gets them, unfiltered. */
    private static List<Client> clients() throws Exception {
        JSONArray array = (JSONArray) Connection.getClientsForMarketing(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0).data;
        List<Client> clients = new ArrayList<>();
        // Turns each JSON entry into a Client, keeping the server's order, so subList(3, 6) below
        // refers to the same positions.
        for (int i = 0; i < array.length(); i++) {
            clients.add(new Client(array.getJSONObject(i)));
        }
        return clients;
    }

    private static int historySize() {
        return ((JSONArray) Connection.getMarketingHistory().data).length();
    }

    @Test
    public void sendAnEmailToThePickedClients() throws Exception {
        logIn();
        MarketingActivity marketing = Robolectric.buildActivity(MarketingActivity.class).setup().get();
        ListView list = marketing.findViewById(R.id.marketing_new_message_client_list);
        // Of the 6 clients, the email filter keeps 4; the select menu item then picks them and the
        // email button opens the send screen.
        waitFor(() -> list.getAdapter().getCount() == 6);
        marketing.findViewById(R.id.market_new_message_filter_check_email).performClick();
        marketing.findViewById(R.id.marketing_new_message_filter_apply_filters).performClick();
        waitFor(() -> list.getAdapter().getCount() == 4);
        shadowOf(marketing).clickMenuItem(R.id.menu_marketing_select);
        marketing.findViewById(R.id.market_new_message_send_email).performClick();

        Intent intent = shadowOf(marketing).getNextStartedActivity();
        MarketingNewMessageSendActivity activity =
                Robolectric.buildActivity(MarketingNewMessageSendActivity.class, intent).setup().get();
        // The send screen must list the same 4 picked clients.
        assertEquals(4, ((ListView) activity.findViewById(R.id.marketing_new_message_popup_clients_list))
                .getAdapter().getCount());
        write(activity, "Oferta", "Reducere 20% la tuns.");
        send(activity);
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.email_sent), ShadowToast.getTextOfLatestToast());
        // The sent email is recorded, so the history grows from 1 to 2.
        assertEquals(2, historySize());
    }

    @Test
    public void refusesAMessageThatCannotBeSent() throws Exception {
        logIn();
        List<Client> clients = clients();

        MarketingNewMessageSendActivity email = open(clients, EMAIL);
        // An empty subject is refused first, then an empty message text, each with its own dialog.
        write(email, "", "Text");
        send(email);
        assertEquals(email.getString(R.string.marketing_new_message_send_message_toast_forgot_subject), dialogText());
        write(email, "Subiect", "");
        send(email);
        assertEquals(email.getString(R.string.marketing_new_message_send_message_toast_forgot_message), dialogText());

        MarketingNewMessageSendActivity sms = open(clients, SMS);
        TextView counter = sms.findViewById(R.id.sms_counter);
        // The SMS counter starts at 0 for empty text.
        assertEquals(sms.getString(R.string.sms_counter, 0), counter.getText().toString());
        send(sms);
        assertEquals(sms.getString(R.string.marketing_new_message_send_message_toast_forgot_message), dialogText());
        // This text is 17 characters long but the counter shows 20, so the counter does not just
        // count raw characters; a null subject sets no subject text.
        write(sms, null, "Pret {promo} ~10%");
        assertEquals(sms.getString(R.string.sms_counter, 20), counter.getText().toString());
        write(sms, null, "Mâine reduceri");
        send(sms);
        // The word with a disallowed character is rejected, and the dialog lists each offending
        // character with its word as "char - word" lines.
        assertEquals(sms.getString(R.string.invalid_words_sms, "â - Mâine\n"), dialogText());

        MarketingNewMessageSendActivity push = open(clients, PUSH);
        write(push, null, "Reduceri: vă Mâine");
        send(push);
        // For push both "â" and "ă" are flagged, and the list gives "â" before "ă" even though
        // "vă" comes first in the text.
        assertEquals(push.getString(R.string.invalid_words_push, "â - Mâine\nă - vă\n"), dialogText());

        // None of the refused screens finished, and nothing was added to the history.
        assertFalse(email.isFinishing() || sms.isFinishing() || push.isFinishing());
        assertEquals(1, historySize());
    }

    @Test
    public void tellsWhenOnlySomeClientsWereReached() throws Exception {
        logIn();
        List<Client> clients = clients();

        // Push to all clients reaches only some of them, which gives the partial-delivery toast.
        MarketingNewMessageSendActivity push = open(clients, PUSH);
        write(push, null, "Programari libere azi");
        send(push);
        waitFor(push::isFinishing);
        assertEquals(push.getString(R.string.push_sent_to_part), ShadowToast.getTextOfLatestToast());

        // Restricted to positions 3 to 5 of the list, push reaches nobody and the not-sent toast
        // appears.
        MarketingNewMessageSendActivity salonOnly = open(clients.subList(3, 6), PUSH);
        write(salonOnly, null, "Programari libere azi");
        send(salonOnly);
        waitFor(salonOnly::isFinishing);
        assertEquals(push.getString(R.string.push_not_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theClientsStayWhenTheScreenIsRecreated() throws Exception {
        logIn();
        List<Client> clients = clients();
        App.getInstance().setClientsFromMarketing(new ArrayList<>(clients));
        Intent intent = MarketingNewMessageSendActivity.getActivityIntent(App.getInstance(), SMS);
        MarketingNewMessageSendActivity activity =
                Robolectric.buildActivity(MarketingNewMessageSendActivity.class, intent).setup().recreate().get();
        assertEquals(clients.size(), ((ListView) activity.findViewById(R.id.marketing_new_message_popup_clients_list))
                .getAdapter().getCount());
    }
}
