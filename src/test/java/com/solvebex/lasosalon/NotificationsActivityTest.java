/*
 * Drives the notifications screen against the seeded server that SalonTestCase starts, checking
 * four things: which tab opens, the unread badges on the other tabs, the error dialog when the
 * server can't be reached, and list loading after the screen is recreated. Each test logs in first
 * so the local database is filled, then opens the activity with a NOTIFICATION_VALUE extra. badge
 * and badges turn the tab layout's custom views into one comparable string, and dialogs collects
 * the messages of the AlertDialogFragments on screen. Every wait goes through waitFor, so
 * background loads can finish while the main looper keeps running.
 */
package com.solvebex.lasosalon;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.solvebex.lasosalon.fragments.MessagesFragment;
import com.solvebex.lasosalon.fragments.dialogs.AlertDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsActivityTest extends SalonTestCase {

    /** Opens the screen as a push or the menu does; tab 1 to 4 as in notification_value. */
    public static NotificationsActivity open(int tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationsActivity.class)
                .putExtra(Constants.NOTIFICATION_VALUE, tab);
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // pager and tabs exist when this returns, though the lists may still be loading.
        return Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();
    }

    /**
     * Reads the badge of the 0-based tab index from the tab's custom view. An invisible badge
     * returns the empty string, so callers can't tell a hidden badge from a visible one with empty
     * text.
     */
    private static String badge(NotificationsActivity activity, int tab) {
        View view = ((TabLayout) activity.findViewById(R.id.my_tab_layout)).getTabAt(tab).getCustomView();
        TextView badge = (TextView) view.findViewById(R.id.tab_badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static String badges(NotificationsActivity activity) {
        // Joins the four badges with '|'. For example, "2|1|1|" means tabs 0 to 2 show 2, 1 and 1
        // and tab 3 shows nothing.
        return badge(activity, 0) + "|" + badge(activity, 1) + "|" + badge(activity, 2) + "|" + badge(activity, 3);
    }

    @Test
    public void opensOnTheTabAskedForAndShowsTheOtherTabsUnreadCounts() throws Exception {
        logIn();
        NotificationsActivity activity = open(Constants.TAB_COMMENTS);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The TAB_COMMENTS value must select pager page 3, the last of the four tabs.
        assertEquals(3, pager.getCurrentItem());
        ListView comments = (ListView) activity.findViewById(R.id.comment_list);
        // Waits for the comments list to hold its three seeded rows before the badges are read.
        waitFor(() -> comments.getAdapter().getCount() == 3);
        // The shown tab's own count is left out.
        assertEquals("2|1|1|", badges(activity));

        // The custom view's parent is the tab's own view, so clicking it selects the tab as a
        // touch would.
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.my_tab_layout);
        ((View) tabs.getTabAt(0).getCustomView().getParent()).performClick();
        assertEquals(0, pager.getCurrentItem());
        // After the move to tab 0, that tab's badge empties and tab 3 now shows its count, giving
        // "|1|1|2".
        waitFor(() -> badges(activity).equals("|1|1|2"));
    }

    @Test
    public void theMessagesTabSetsTheBadgesWhenItsLoadEndsBeforeItsView() throws Exception {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationsActivity.class)
                .putExtra(Constants.NOTIFICATION_VALUE, Constants.TAB_MESSAGES);
        // create() runs only onCreate, so the activity stops before start and before the pager
        // builds its pages.
        ActivityController<NotificationsActivity> controller =
                Robolectric.buildActivity(NotificationsActivity.class, intent).create();
        // onCreate selected the tab; what it loads ends before the pager makes the tab's view.
        FutureTask<Void> afterLoad = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs tasks one at a time in order. Once this empty task is done, every
        // AsyncTask queued before it has finished its background part.
        AsyncTask.SERIAL_EXECUTOR.execute(afterLoad);
        afterLoad.get();
        // Idling runs the onPostExecute results those tasks posted to the main looper, while the
        // tab's view still doesn't exist.
        shadowOf(Looper.getMainLooper()).idle();
        // Only now does the rest of the lifecycle let the pager create the fragment views, so the
        // load's result has arrived first.
        NotificationsActivity activity = controller.start().postCreate(null).resume().visible().get();
        // The messages tab (index 1) is the one shown, so its own badge is blank.
        waitFor(() -> badges(activity).equals("2||1|2"));
    }

    /** The messages of the info dialogs on the screen. */
    private static List<String> dialogs(NotificationsActivity activity) {
        // Only AlertDialogFragments count. Each one gives the "message" argument it was created
        // with, in the fragment manager's order.
        List<String> messages = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AlertDialogFragment) {
                messages.add(fragment.getArguments().getString("message"));
            }
        }
        return messages;
    }

    @Test
    public void aTabThatCannotReachTheServerSaysSoOnce() throws Exception {
        logIn();
        // Overrides the URL startServer set, pointing the app at port 1 on the loopback address
        // instead of the started server, so its requests fail to connect; stopServer clears the
        // property afterwards.
        System.setProperty("lasosalon.url_base", "http://127.0.0.1:1/aplicatieSalon");
        NotificationsActivity activity = open(Constants.TAB_MEMENTO);
        waitFor(() -> !dialogs(activity).isEmpty());
        // A one-element list checks that the failure shows the communication error once, rather
        // than once per request.
        assertEquals(Collections.singletonList(activity.getString(R.string.error_com)), dialogs(activity));
        // The memento list stays empty after the failed load.
        assertEquals(0, ((ListView) activity.findViewById(R.id.memento_list)).getAdapter().getCount());
    }

    @Test
    public void aTabPickedAfterTheScreenIsRecreatedLoadsItsList() throws Exception {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationsActivity.class)
                .putExtra(Constants.NOTIFICATION_VALUE, Constants.TAB_NOTIFICATION);
        ActivityController<NotificationsActivity> controller =
                Robolectric.buildActivity(NotificationsActivity.class, intent).setup().recreate();
        // The new activity comes from the controller after recreation, and tab 1 is picked on it.
        NotificationsActivity activity = controller.get();
        ((TabLayout) activity.findViewById(R.id.my_tab_layout)).getTabAt(1).select();
        // If several MessagesFragments are found, the last one wins; if none is found, the getView
        // call below fails the test with a null pointer.
        MessagesFragment messages = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessagesFragment) {
                messages = (MessagesFragment) fragment;
            }
        }
        ListView list = messages.getView().findViewById(R.id.notifications_list);
        // Passes only once the restored fragment has actually loaded rows into its list.
        waitFor(() -> list.getAdapter().getCount() > 0);
    }
}
