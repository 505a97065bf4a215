/*
 * Tests the reminders page of NotificationsActivity, opened at page 3. It checks search by name or
 * phone and clearing the search, the type and date filters and the badge that counts them, the
 * 00:00 time shown for a reminder due at midnight, clearing the dates with the date box, and that
 * an unreachable server produces a single error dialog. Rows are compared through
 * NotificationsFragmentTest.ids, which joins the row ids, so "123" means rows 1, 2 and 3 in that
 * order.
 */
package com.solvebex.lasosalon.fragments;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.lasosalon.NotificationsActivity;
import com.solvebex.lasosalon.NotificationsActivityTest;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MementoFragmentTest extends SalonTestCase {

    @Test
    public void searchesByNameOrPhoneAndFiltersByTypeAndDate() throws Exception {
        logIn();
        NotificationsActivity activity = NotificationsActivityTest.open(3);
        ListView list = (ListView) activity.findViewById(R.id.memento_list);
        // All three seeded reminders are listed before any search.
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("123"));

        EditText search = (EditText) ((View) list.getParent()).findViewById(R.id.search_bar);
        // Searching by name leaves only reminder 3.
        search.setText("andrei");
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("3"));
        // A phone prefix leaves only reminder 2.
        search.setText("0744");
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("2"));
        ((View) list.getParent()).findViewById(R.id.search_bar_erase).performClick();
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("123"));

        View content = NotificationsFragmentTest.openFilter(activity).getContentView();
        // Taps the birthdays and last-visit type boxes in the filter popup.
        content.findViewById(R.id.birthdays).performClick();
        content.findViewById(R.id.last_visit).performClick();
        content.findViewById(R.id.apply_filters).performClick();
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("2"));
        // The badge counts the type choice as one filter, though two boxes were tapped.
        assertEquals("1", ((TextView) activity.findViewById(R.id.number_filters)).getText().toString());

        content = NotificationsFragmentTest.openFilter(activity).getContentView();
        content.findViewById(R.id.spent).performClick();
        content.findViewById(R.id.date_from).performClick();
        // Today becomes the start date, picked through the date dialog the popup opens.
        Calendar today = Calendar.getInstance();
        NotificationsFragmentTest.pickDate(activity, today);
        content.findViewById(R.id.apply_filters).performClick();
        // No type ticked filters no type: the date range alone leaves today's and later reminders.
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("12"));
    }

    @Test
    public void showsAMidnightReminderAt00() throws Exception {
        logIn();
        ListView list = (ListView) NotificationsActivityTest.open(3).findViewById(R.id.memento_list);
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("123"));
        // The seed's reminder 1 is due at midnight.
        assertTrue(NotificationsFragmentTest.date(list, 0).endsWith(" 00:00"));
    }

    @Test
    public void clearingTheDatesUnticksTheBoxAndEmptiesThem() throws Exception {
        logIn();
        NotificationsActivity activity = NotificationsActivityTest.open(3);
        ListView list = (ListView) activity.findViewById(R.id.memento_list);
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("123"));
        // The helper does its own assertions: the date text is emptied and the box ends unticked.
        NotificationsFragmentTest.clearDatesWithTheBox(activity);
    }

    @Test
    public void anUnreachableServerIsSaidOnce() throws Exception {
        logIn();
        // Port 1 on the loopback address has nothing listening, so every request from the activity
        // opened next fails to connect.
        System.setProperty("lasosalon.url_base", "http://127.0.0.1:1/aplicatieSalon");
        NotificationsActivity activity = NotificationsActivityTest.open(3);
        String error = activity.getString(R.string.error_com);
        // Waits for the first error dialog, then requires that it is the only one with that text.
        waitFor(() -> shown(error) > 0);
        assertEquals(1, shown(error));
    }

    /** How many dialogs with this message were put on the screen. */
    private static int shown(String message) {
        int count = 0;
        // Goes over every dialog shown so far in the test, not only the one on screen now.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs without a standard message view are skipped.
            TextView text = (TextView) dialog.findViewById(android.R.id.message);
            if (text != null && message.equals(text.getText().toString())) {
                count++;
            }
        }
        return count;
    }
}
