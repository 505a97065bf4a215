/*
 * Exercises the message details screen. Messages come from the server's Messages tab list, go into
 * an Intent extra, and the screen is built from that Intent. The first test follows a client's
 * message from the unread count, through the contact details and text shown, to the result set by
 * back and the launch of the client card. The second checks that a message without a client hides
 * the client parts and offers email through a chooser instead.
 */
package com.solvebex.lasosalon.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.models.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MessageDetailsActivityTest extends SalonTestCase {

    /** The message with this id, as the Messages tab gets it. */
    private static Message message(long id) throws Exception {
        JSONArray messages = ((JSONObject) Connection.getTabMessages(null, null).data).getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            Message message = new Message(messages.getJSONObject(i));
            if (message.getId() == id) {
                return message;
            }
        }
        // Fails the test at once when the id is absent, instead of handing a null to the activity.
        throw new AssertionError("no message " + id);
    }

    private static MessageDetailsActivity open(Message message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageDetailsActivity.class)
                .putExtra("message", message);
        return Robolectric.buildActivity(MessageDetailsActivity.class, intent).setup().get();
    }

    /**
     * Rethrows any exception unchecked, so callers, the polling lambda among them, need no throws
     * clause.
     */
    private static int unreadMessages() {
        try {
            return ((JSONObject) Connection.getAllUnread().data).getInt("number_messages");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void readingAClientsMessageMarksItReadAndShowsTheClient() throws Exception {
        logIn();
        // Exactly one message is unread before the screen opens; opening it must bring the count
        // to zero.
        assertEquals(1, unreadMessages());
        MessageDetailsActivity activity = open(message(1));
        TextView name = (TextView) activity.findViewById(R.id.client_name);
        // The client's name is filled in by a later load, so it is polled for.
        waitFor(() -> name.getText().toString().equals("Maria Ionescu"));
        assertEquals("0722111222", ((TextView) activity.findViewById(R.id.client_phone_number)).getText().toString());
        assertEquals("Buna ziua, pot muta programarea la ora 12?",
                ((TextView) activity.findViewById(R.id.message_text)).getText().toString());
        // A message from a client hides the email button.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_email).getVisibility());
        // Marking the message read happens in the background, so the server's count is polled
        // until it drops.
        waitFor(() -> unreadMessages() == 0);
        activity.findViewById(R.id.back).performClick();
        // Back must leave RESULT_OK as the activity's result code.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The info button is clicked on the same instance after back; it must start the clients
        // screen with the message's client, id 1 and from value 1.
        activity.findViewById(R.id.btn_info).performClick();
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClientsActivity.class.getName(), card.getComponent().getClassName());
        Client client = (Client) card.getSerializableExtra("client");
        assertEquals(1, client.getId());
        assertEquals(1, client.getFrom());
    }

    @Test
    public void aPlatformMessageOffersAnEmailInsteadOfAClient() throws Exception {
        logIn();
        MessageDetailsActivity activity = open(message(2));
        // Message 2 has no client: the info button is GONE and the client block is INVISIBLE, so
        // it still takes its space in the layout.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_info).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.client_details).getVisibility());
        activity.findViewById(R.id.btn_email).performClick();
        // The email button wraps an ACTION_SEND intent in a chooser; the inner intent must carry
        // the single contact address as its recipient array.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"contact@salon.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
