package com.solvebex.lasosalon.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solvebex.lasosalon.NotificationsActivity;
import com.solvebex.lasosalon.NotificationsActivityTest;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertTrue;

public class CommentsFragmentTest extends SalonTestCase {

    @Test
    public void searchesAndFiltersBySalonStylistsAndDate() throws Exception {
        logIn();
        NotificationsActivity activity = NotificationsActivityTest.open(4);
        ListView list = (ListView) activity.findViewById(R.id.comment_list);
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("321"));

        EditText search = (EditText) ((View) list.getParent()).findViewById(R.id.search_bar);
        search.setText("maria");
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("1"));
        search.setText("");
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("321"));

        View content = NotificationsFragmentTest.openFilter(activity).getContentView();
        content.findViewById(R.id.salon_comments).performClick();
        content.findViewById(R.id.apply_filters).performClick();
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("2"));

        content = NotificationsFragmentTest.openFilter(activity).getContentView();
        content.findViewById(R.id.reset_filters).performClick();
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("321"));
        content = NotificationsFragmentTest.openFilter(activity).getContentView();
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
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("3"));

        content = NotificationsFragmentTest.openFilter(activity).getContentView();
        content.findViewById(R.id.filter_stylist).performClick();
        NotificationsFragmentTest.pickStylists(activity, "Ioana Radu", "Mihai Stan");
        content.findViewById(R.id.apply_filters).performClick();
        waitFor(() -> NotificationsFragmentTest.ids(list).isEmpty());
    }

    @Test
    public void showsACommentFromPastMidnightAt00() throws Exception {
        logIn();
        mServer.add("comments", "{\"id\": 4, \"user_id\": 1, \"type\": 1, \"entitate\": \"Salon Demo\", "
                + "\"rating\": 5, \"comment\": \"Noaptea\", \"created\": \"-1d 00:05\", \"read\": 1}");
        ListView list = (ListView) NotificationsActivityTest.open(4).findViewById(R.id.comment_list);
        waitFor(() -> NotificationsFragmentTest.ids(list).equals("3421"));
        assertTrue(NotificationsFragmentTest.date(list, 1).endsWith(" 00:05"));
    }
}
