/*
 * Tests the SMS form. The counter follows the typed text, sending shows a toast, and the card
 * returns once the server's marketing history holds the message. A client without a phone is
 * refused, an empty text is refused, and a character outside the allowed set is reported while
 * typing and at sending.
 */
package com.solvebex.lasosalon.fragments;

import android.content.DialogInterface;

import com.solvebex.lasosalon.ClientsTestCase;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.Connection;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ClientSmsFragmentTest extends ClientsTestCase {

    /**
     * Reads the first entry of the server's marketing history as type:message, so the test can
     * wait for an sms with a given text.
     */
    private static String lastSent() {
        JSONArray history = (JSONArray) Connection.getMarketingHistory().data;
        return history.optJSONObject(0).optString("type") + ":" + history.optJSONObject(0).optString("message");
    }

    @Test
    public void smsAClient() throws Exception {
        openClients();
        open(R.id.client_details_send_sms, ClientSmsFragment.class);
        type(R.id.sms_body, "Va asteptam maine.");
        // The counter shows 18 for the typed text, which is 18 characters long.
        assertEquals(string(R.string.sms_counter, 18), text(R.id.sms_counter));
        click(R.id.sms_send);
        // The toast comes right after the tap, and the history check afterwards is what confirms
        // the message reached the server.
        assertEquals(string(R.string.message_will_be_sent), toast());
        waitFor(() -> shown() instanceof ClientDetailsFragment && lastSent().equals("sms:Va asteptam maine."));
    }

    @Test
    public void needsAPhoneAndAPlainText() throws Exception {
        openClients();
        openClient("Cristina Vasile");
        // This client has no phone, so the form does not open.
        confirm(R.id.client_details_send_sms, R.string.no_sms);

        openClient("Victor Marin");
        open(R.id.client_details_send_sms, ClientSmsFragment.class);
        confirm(R.id.sms_send, R.string.message_not_set);
        type(R.id.sms_body, "ș");
        // The character is reported as soon as it is typed, listed twice around a dash.
        assertEquals(string(R.string.invalid_words_sms, "ș - ș\n"), dialog());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Still refused at sending
        confirm(R.id.sms_send, R.string.invalid_words_sms, "ș - ș\n");
    }
}
