/*
 * Tests the notifications page of NotificationsActivity, opened at page 1. Opening the page marks
 * its notifications read, both in the list and in the server's unread counter, which goes from 2
 * to 0. Rows that were unread stay bold when first drawn, and a stylist filter and a start date
 * narrow the list, each counted in the badge. The file also holds package-level helpers that the
 * memento and messages tests reuse: they read row ids and dates, open the filter popup, pick dates
 * and stylists, and clear the date filter with its box.
 */
package com.solvebex.lasosalon.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvebex.lasosalon.NotificationsActivity;
import com.solvebex.lasosalon.NotificationsActivityTest;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;
import com.solvebex.lasosalon.activity.StylistFilterActivity;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Message;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsFragmentTest extends SalonTestCase {

    /** The ids of the rows a tab shows, in order. */
    static String ids(ListView list) {
        // Ids are joined with no separator: rows 4 then 3 give "43".
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.append(list.getAdapter().getItemId(i));
        }
        return ids.toString();
    }

    /** The date a tab's row shows. */
    static String date(ListView list, int position) {
        // Builds a new row view for the position rather than reading a drawn child.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.date)).getText().toString();
    }

    static PopupWindow openFilter(Activity activity) {
        activity.findViewById(R.id.filter_button).performClick();
        // The filter button shows a PopupWindow; Robolectric's application shadow keeps the latest
        // one shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Picks a day in the date dialog the popup opened and confirms it. */
    static void pickDate(NotificationsActivity activity, Calendar day) {
        // Running the main looper lets the dialog fragment opened by the click be added before it
        // is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("date picker");
        ((DatePicker) dialog.getView().findViewById(R.id.datePicker))
                .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getView().findViewById(R.id.btn_ok).performClick();
    }

    /** Taps the stylist rows with these names in the StylistFilterActivity that was started, and accepts. */
    /** Sets a start date in the tab's filter, then clears it with the date box: texts empty, box unticked. */
    static void clearDatesWithTheBox(NotificationsActivity activity) {
        // Sets today as the start date, then taps the date box twice.
        View content = openFilter(activity).getContentView();
        content.findViewById(R.id.date_from).performClick();
        pickDate(activity, Calendar.getInstance());
        CheckBox box = (CheckBox) content.findViewById(R.id.date_filter_check);
        box.performClick();
        // After the first tap the start date text is empty.
        assertEquals("", ((TextView) content.findViewById(R.id.date_from)).getText().toString());
        box.performClick();
        // After the second tap the box is unticked.
        assertFalse(box.isChecked());
    }

    static void pickStylists(Activity activity, String... names) {
        // The stylist row tap in the popup started StylistFilterActivity; its recorded intent is
        // reused to build that activity here.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(StylistFilterActivity.class.getName(), request.getComponent().getClassName());
        StylistFilterActivity filter = Robolectric.buildActivity(StylistFilterActivity.class, request).setup().get();
        ListView list = (ListView) filter.findViewById(R.id.stylist_list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Every row whose name matches one of the given names is tapped, in list order.
            if (java.util.Arrays.asList(names).contains(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                row.performClick();
            }
        }
        filter.findViewById(R.id.accept).performClick();
        // Hands the filter's result code and intent back to the calling activity as its activity
        // result.
        shadowOf(activity).receiveResult(request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }

    private static int unreadNotifications() throws Exception {
        // Reads number_notifications from the JSON object that Connection.getAllUnread() returns.
        return ((JSONObject) Connection.getAllUnread().data).getInt("number_notifications");
    }

    @Test
    public void listsNotificationsMarksThemReadAndFiltersByStylistAndDate() throws Exception {
        logIn();
        // Two unread notifications before the page is opened.
        assertEquals(2, unreadNotifications());
        NotificationsActivity activity = NotificationsActivityTest.open(1);
        ListView list = (ListView) activity.findViewById(R.id.notifications_list);
        // Notification 4 is listed above notification 3.
        waitFor(() -> ids(list).equals("43"));
        waitFor(() -> ((Message) list.getAdapter().getItem(1)).isRead());
        // The server's unread count reaches 0 once the page has been shown; the checked exception
        // is wrapped because the condition cannot throw it.
        waitFor(() -> {
            try {
                return unreadNotifications() == 0;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        PopupWindow popup = openFilter(activity);
        View content = popup.getContentView();
        content.findViewById(R.id.filter_stylist).performClick();
        // The server takes one stylist: a second tap replaces the first.
        pickStylists(activity, "Mihai Stan", "Ioana Radu");
        assertEquals(activity.getString(R.string.selected, 1),
                ((TextView) content.findViewById(R.id.stylist_filter_selected)).getText().toString());
        content.findViewById(R.id.date_from).performClick();
        pickDate(activity, Calendar.getInstance());
        content.findViewById(R.id.apply_filters).performClick();
        waitFor(() -> ids(list).equals("4"));
        // Two active filters: the stylist and the start date.
        assertEquals("2", ((TextView) activity.findViewById(R.id.number_filters)).getText().toString());
    }

    @Test
    public void drawsTheUnreadNotificationsInBoldBeforeMarkingThemRead() throws Exception {
        logIn();
        ListView list = (ListView) NotificationsActivityTest.open(1).findViewById(R.id.notifications_list);
        // Waits until both rows are drawn and the list's first item is marked read.
        waitFor(() -> list.getChildCount() == 2 && ((Message) list.getAdapter().getItem(0)).isRead());
        for (int i = 0; i < 2; i++) {
            // Both rows keep the bold typeface they were drawn with while unread.
            assertEquals(Typeface.DEFAULT_BOLD, ((TextView) list.getChildAt(i).findViewById(R.id.message)).getTypeface());
        }
    }
}
