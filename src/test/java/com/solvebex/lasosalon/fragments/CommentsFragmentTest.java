/*
 * Tests the comments list of the notifications screen. It covers the search bar, filters by salon,
 * start date and stylists applied from a popup, resetting the filters, a comment from just past
 * midnight, clearing dates, and a stylist result arriving after the activity is recreated. Helpers
 * on NotificationsFragmentTest read the shown ids, open the filter popup and pick dates or
 * stylists. The list is compared as a string of ids in list order, so "321" means comments 3, 2
 * and 1.
 */
package com.solvebex.lasosalon.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solvebex.lasosalon.Constants;

import com.solvebex.lasosalon.NotificationsActivity;
import com.solvebex.lasosalon.NotificationsActivityTest;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommentsFragmentTest extends SalonTestCase {

    @Test
    public void searchesAndFiltersBySalonStylistsAndDate() throws Exception {
        logIn();
        NotificationsActivity activity = NotificationsActivityTest.open(4);
        ListView list = (ListView) activity.findViewById(R.id.comment_list);
        // The three comments from the test server fill the list as 3, 2, 1, and each step below
        // waits for its next ids string.
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("321"));

        EditText search = (EditText) ((View) list.getParent()).findViewById(R.id.search_bar);
        search.setText("maria");
        // Typing a search leaves only comment 1, and clearing it brings all three back.
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("1"));
        search.setText("");
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("321"));

        View content = NotificationsFragmentTest.openFilter(activity).getContentView();
        // Ticking salon comments and applying leaves only comment 2.
        content.findViewById(R.id.salon_comments).performClick();
        content.findViewById(R.id.apply_filters).performClick();
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("2"));

        content = NotificationsFragmentTest.openFilter(activity).getContentView();
        // Reset brings back all three without pressing apply.
        content.findViewById(R.id.reset_filters).performClick();
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("321"));
        content = NotificationsFragmentTest.openFilter(activity).getContentView();
        // The date field opens a picker, which is set to three days before today; applying that
        // start date drops comment 1.
        content.findViewById(R.id.date_from).performClick();
        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DAY_OF_MONTH, -3);
        NotificationsFragmentTest.pickDate(activity, threeDaysAgo);
        content.findViewById(R.id.apply_filters).performClick();
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("32"));

        content = NotificationsFragmentTest.openFilter(activity).getContentView();
        content.findViewById(R.id.filter_stylist).performClick();
        NotificationsFragmentTest.pickStylists(activity, "Ioana Radu");
        content.findViewById(R.id.apply_filters).performClick();
        // Without a reset, the date filter still holds, so picking one stylist narrows the list to
        // comment 3.
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("3"));

        content = NotificationsFragmentTest.openFilter(activity).getContentView();
        content.findViewById(R.id.filter_stylist).performClick();
        NotificationsFragmentTest.pickStylists(activity, "Ioana Radu", "Mihai Stan");
        content.findViewById(R.id.apply_filters).performClick();
        // With two stylists chosen on top of the date filter, no comment is left.
        waitFor(() -> NotificationsFragmentTest.ids(list).isEmpty());
    }

    @Test
    public void showsACommentFromPastMidnightAt00() throws Exception {
        logIn();
        // A comment created at 00:05 on the day before is added to the test server, with the
        // created field in its relative form.
        mServer.add("comments", "{\"id\": 4, \"user_id\": 1, \"type\": 1, \"entitate\": \"Salon Demo\", "
                + "\"rating\": 5, \"comment\": \"Noaptea\", \"created\": \"-1d 00:05\", \"read\": 1}");
        ListView list = (ListView) NotificationsActivityTest.open(4).findViewById(R.id.comment_list);
        // It lands second in the list, and its shown time ends in 00:05.
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("3421"));
        assertTrue(NotificationsFragmentTest.date(list, 1).endsWith(" 00:05"));
    }

    @Test
    public void clearingTheDatesUnticksTheBoxAndEmptiesThem() throws Exception {
        logIn();
        NotificationsActivity activity = NotificationsActivityTest.open(4);
        ListView list = (ListView) activity.findViewById(R.id.comment_list);
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("321"));
        // The list is loaded first; the shared helper then clears the dates with the checkbox and
        // checks the result.
        NotificationsFragmentTest.clearDatesWithTheBox(activity);
    }

    @Test
    public void stylistsPickedWhileTheScreenTurnedArrive() throws Exception {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationsActivity.class)
                .putExtra(Constants.NOTIFICATION_VALUE, 4);
        // The activity is built through its own controller here so that it can be recreated
        // mid-test.
        ActivityController<NotificationsActivity> controller = Robolectric.buildActivity(NotificationsActivity.class, intent).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.comment_list);
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("321"));
        View content = NotificationsFragmentTest.openFilter(controller.get()).getContentView();
        content.findViewById(R.id.filter_stylist).performClick();
        // The stylist picker request is captured before the recreate so that its request code can
        // be replayed to the new activity.
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        controller.recreate();
        // A result carrying FilterValues goes to the recreated activity, and the test only
        // requires that handling it does not throw.
        shadowOf(controller.get()).callOnActivityResult(request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(CommentsFragment.FILTER_STYLIST_KEY, new CommentsFragment.FilterValues()));
        waitFor(() -> true);
    }
}
