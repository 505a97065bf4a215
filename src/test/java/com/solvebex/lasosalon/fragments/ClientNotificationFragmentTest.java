/*
 * Tests the push-notification form. A text is sent, and the card returns with a toast. A client
 * who cannot receive pushes is refused before the form opens, and an empty text is refused. A
 * character outside the allowed set is reported while typing and again at sending, and a send must
 * survive the screen turning.
 */
package com.solvebex.lasosalon.fragments;

import android.content.DialogInterface;

import com.solvebex.lasosalon.ClientsTestCase;
import com.solvebex.lasosalon.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ClientNotificationFragmentTest extends ClientsTestCase {

    @Test
    public void pushToAClient() throws Exception {
        openClients();
        open(R.id.client_details_send_push, ClientNotificationFragment.class);
        type(R.id.notification_body, "Va asteptam maine.");
        click(R.id.notification_send);
        waitFor(() -> shown() instanceof ClientDetailsFragment);
        assertEquals(string(R.string.message_sent), toast());
    }

    @Test
    public void needsTheAppAndAPlainText() throws Exception {
        openClients();
        openClient("Andrei Georgescu");
        // This client cannot receive pushes, so the button answers with no_push instead of opening
        // the form.
        confirm(R.id.client_details_send_push, R.string.no_push);

        openClient("Cristina Vasile");
        open(R.id.client_details_send_push, ClientNotificationFragment.class);
        confirm(R.id.notification_send, R.string.message_not_set);
        // A single accented letter is enough to trigger the check; the expected listing shows it
        // twice around a dash and ends with a newline.
        type(R.id.notification_body, "é");
        assertEquals(string(R.string.invalid_words_push, "é - é\n"), dialog());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Dismissing the warning leaves the text as it is, so sending is refused with the same
        // listing.
        confirm(R.id.notification_send, R.string.invalid_words_push, "é - é\n");
    }

    @Test
    public void theScreenTurnsWhileSending() throws Exception {
        openClients();
        open(R.id.client_details_send_push, ClientNotificationFragment.class);
        type(R.id.notification_body, "Va asteptam maine.");
        sendWhileTheScreenTurns(R.id.notification_send);
    }
}
