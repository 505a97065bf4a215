/*
 * Tests the messages page of NotificationsActivity, opened at page 2. It lists two messages,
 * narrows them with a start date and checks the filter badge, and taps a row to start
 * MessageDetailsActivity with the message attached. An OK result from that screen should mark the
 * message held by the list as read. A second test adds a message created at 00:05 and checks its
 * time is shown as 00:05.
 */
package com.solvebex.lasosalon.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.lasosalon.NotificationsActivity;
import com.solvebex.lasosalon.NotificationsActivityTest;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;
import com.solvebex.lasosalon.activity.MessageDetailsActivity;
import com.solvebex.lasosalon.models.Message;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesFragmentTest extends SalonTestCase {

    @Test
    public void listsMessagesFiltersByDateAndOpensOne() throws Exception {
        logIn();
        NotificationsActivity activity = NotificationsActivityTest.open(2);
        ListView list = (ListView) activity.findViewById(R.id.notifications_list);
        // Messages 1 and 2, in that order.
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("12"));

        View content = NotificationsFragmentTest.openFilter(activity).getContentView();
        content.findViewById(R.id.date_from).performClick();
        Calendar twoDaysAgo = Calendar.getInstance();
        // Two days before today; only message 1 is dated on or after it.
        twoDaysAgo.add(Calendar.DAY_OF_MONTH, -2);
        NotificationsFragmentTest.pickDate(activity, twoDaysAgo);
        content.findViewById(R.id.apply_filters).performClick();
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("1"));
        assertEquals("1", ((TextView) activity.findViewById(R.id.number_filters)).getText().toString());
        Message message = (Message) list.getAdapter().getItem(0);
        // The message is unread before it is opened.
        assertFalse(message.isRead());

        list.getAdapter().getView(0, null, list).performClick();
        // The row tap starts MessageDetailsActivity; Robolectric records the intent instead of
        // launching it.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageDetailsActivity.class.getName(), request.getComponent().getClassName());
        // The message travels as a Serializable extra, so this checks a copy with id 1.
        assertEquals(1, ((Message) request.getSerializableExtra("message")).getId());
        // MessageDetailsActivity answers RESULT_OK once the message is read
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        // The check is on the object the adapter holds, not on the copy in the intent.
        assertTrue(message.isRead());
    }

    @Test
    public void showsAMessageFromPastMidnightAt00() throws Exception {
        logIn();
        // Adds message 5 to the test server, with "-1d 00:05" as its created field and marked
        // read.
        mServer.add("messages", "{\"id\": 5, \"kind\": \"message\", \"type\": 3, \"text\": \"Noaptea\", "
                + "\"created\": \"-1d 00:05\", \"read\": 1}");
        ListView list = (ListView) NotificationsActivityTest.open(2).findViewById(R.id.notifications_list);
        // "152" places message 5 between messages 1 and 2.
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("152"));
        // Position 1 is message 5.
        assertTrue(NotificationsFragmentTest.date(list, 1).endsWith(" 00:05"));
    }
}
