/*
 * Tests the email form on a client's card. A message with a subject and a body is sent, and the
 * same client's card returns with a sent toast. A client without an address, a missing subject or
 * a missing body each meets its own dialog, and a send must survive the screen turning.
 */
package com.solvebex.lasosalon.fragments;

import com.solvebex.lasosalon.ClientsTestCase;
import com.solvebex.lasosalon.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ClientEmailFragmentTest extends ClientsTestCase {

    @Test
    public void emailAClient() throws Exception {
        openClients();
        open(R.id.client_details_send_email, ClientEmailFragment.class);
        type(R.id.email_subject, "Programare");
        type(R.id.email_body, "Va asteptam maine.");
        click(R.id.send_email);
        waitFor(() -> shown() instanceof ClientDetailsFragment);
        // The toast is read once the card is back, and the card still shows the client who was
        // emailed.
        assertEquals(string(R.string.marketing_new_message_send_message_toast_email_sent), toast());
        assertEquals("Maria Ionescu", text(R.id.client_details_name));
    }

    @Test
    public void needsAnAddressASubjectAndABody() throws Exception {
        openClients();
        openClient("Cristina Vasile");
        // This client has no email address, so the form does not open at all.
        confirm(R.id.client_details_send_email, R.string.no_email);

        openClient("Elena Dumitru");
        open(R.id.client_details_send_email, ClientEmailFragment.class);
        type(R.id.email_body, "Va asteptam maine.");
        // The subject is checked with the body filled and the body with the subject filled, so
        // each dialog points at one missing part.
        confirm(R.id.send_email, R.string.email_no_subject);
        type(R.id.email_subject, "Programare");
        type(R.id.email_body, "");
        confirm(R.id.send_email, R.string.message_not_set);
    }

    @Test
    public void theScreenTurnsWhileSending() throws Exception {
        openClients();
        open(R.id.client_details_send_email, ClientEmailFragment.class);
        type(R.id.email_subject, "Programare");
        type(R.id.email_body, "Va asteptam maine.");
        // Subject and body are filled first so that the send itself passes the form checks.
        sendWhileTheScreenTurns(R.id.send_email);
    }
}
