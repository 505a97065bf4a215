package com.solvebex.lasosalon;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class NotificationsActivityTest extends SalonTestCase {

    /** Opens the screen as a push or the menu does; tab 1 to 4 as in notification_value. */
    public static NotificationsActivity open(int tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationsActivity.class)
                .putExtra(Constants.NOTIFICATION_VALUE, tab);
        return Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();
    }

    private static String badge(NotificationsActivity activity, int tab) {
        View view = ((TabLayout) activity.findViewById(R.id.my_tab_layout)).getTabAt(tab).getCustomView();
        TextView badge = (TextView) view.findViewById(R.id.tab_badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static String badges(NotificationsActivity activity) {
        return badge(activity, 0) + "|" + badge(activity, 1) + "|" + badge(activity, 2) + "|" + badge(activity, 3);
    }

    @Test
    public void opensOnTheTabAskedForAndShowsTheOtherTabsUnreadCounts() throws Exception {
        logIn();
        NotificationsActivity activity = open(Constants.TAB_COMMENTS);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getCurrentItem());
        ListView comments = (ListView) activity.findViewById(R.id.comment_list);
        waitFor(() -> comments.getAdapter().getCount() == 3);
        System.out.println(badges(activity));

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.my_tab_layout);
        ((View) tabs.getTabAt(0).getCustomView().getParent()).performClick();
        assertEquals(0, pager.getCurrentItem());
        waitFor(() -> badge(activity, 3).equals("2"));
        System.out.println(badges(activity));
    }
}
