/*
 * Tests the history tab of MarketingActivity against the test server. One test sends a message and
 * checks that each row shows its text, receiver count, time and type icon. Others open straight on
 * the history through an intent extra and show an error dialog when a reload fails while keeping
 * the rows already shown, load the history after the activity is recreated, and let a load that
 * fails after the activity is destroyed finish on the main looper without the test failing. Two
 * small helpers read a row's text and the drawable behind its type icon.
 */
package com.solvebex.lasosalon.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;
import com.solvebex.lasosalon.activity.MarketingActivity;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MarketingHistoryFragmentTest extends SalonTestCase {

    /**
     * Reads the text of the TextView with this id inside an adapter row, so rows can be checked
     * without a window.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Robolectric records which resource a drawable was inflated from, so the icon can be
        // compared with an R.drawable constant.
        return shadowOf(row.findViewById(R.id.message_type).getBackground()).getCreatedFromResId();
    }

    @Test
    public void viewTheMarketingHistory() throws Exception {
        logIn();
        // Sent before the activity opens, to an empty client list with type 3, so the history
        // holds this message plus the one earlier entry checked below.
        Connection.sendMessageToClientList(new ArrayList<Client>(), "Program prelungit sambata", 3);
        MarketingActivity activity = Robolectric.buildActivity(MarketingActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.my_tab_layout)).getTabAt(1).select();
        ListView list = activity.findViewById(R.id.fragment_marketing_historic);
        // Two rows: the message just sent and the earlier one.
        waitFor(() -> list.getAdapter().getCount() == 2);

        // Position 0 is the message just sent; with no clients its receiver count is "0", and the
        // test expects type 3 to draw the notify icon.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Program prelungit sambata", text(newest, R.id.message_text));
        assertEquals("0", text(newest, R.id.message_number_receivers));
        assertEquals(R.drawable.ic_client_notify, icon(newest));

        View older = list.getAdapter().getView(1, null, list);
        assertEquals("Reduceri de vara: 20% la vopsit pana la sfarsitul lunii!", text(older, R.id.message_text));
        assertEquals("3", text(older, R.id.message_number_receivers));
        // Only the time suffix is asserted; the date part in front of it is not checked.
        assertTrue(text(older, R.id.message_date_time).endsWith(", 12:00"));
        assertEquals(R.drawable.ic_client_email, icon(older));
    }

    @Test
    public void opensOnTheHistoryWhenAskedAndReportsALoadFailure() throws Exception {
        logIn();
        // With this extra the pager should start on page 1 without a tab tap, as the assertion
        // below the wait confirms.
        Intent intent = new Intent().putExtra("open_history", true);
        MarketingActivity activity = Robolectric.buildActivity(MarketingActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.fragment_marketing_historic);
        // No message is sent in this test, so only the earlier entry is listed.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        // With the server stopped, the next history request fails.
        mServer.stop();
        ((TabLayout) activity.findViewById(R.id.my_tab_layout)).getTabAt(0).select();
        ((TabLayout) activity.findViewById(R.id.my_tab_layout)).getTabAt(1).select();
        // Waits for a dialog that is showing and has a message view, so the text read below is
        // there.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.marketing_history_message_error_load_messages),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The failed reload leaves the single row from the first load in place.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void theHistoryLoadsAfterTheScreenIsRecreated() throws Exception {
        logIn();
        // recreate() tears the activity down and builds it again before the history tab is first
        // opened.
        MarketingActivity activity = Robolectric.buildActivity(MarketingActivity.class).setup().recreate().get();
        ((TabLayout) activity.findViewById(R.id.my_tab_layout)).getTabAt(1).select();
        ListView list = activity.findViewById(R.id.fragment_marketing_historic);
        waitFor(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void aLoadThatFailsAfterTheScreenIsClosedIsDropped() throws Exception {
        logIn();
        // The client list has to finish loading its six rows before the server is stopped, or that
        // load would fail too.
        ActivityController<MarketingActivity> controller = Robolectric.buildActivity(MarketingActivity.class).setup();
        ListView clients = controller.get().findViewById(R.id.marketing_new_message_client_list);
        waitFor(() -> clients.getAdapter().getCount() == 6);
        mServer.stop();
        // The history load waits in the queue until the screen is gone.
        CountDownLatch hold = new CountDownLatch(1);
        // A task blocked on the latch takes AsyncTask's serial executor, so the history load
        // started by the tab tap stays queued behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        ((TabLayout) controller.get().findViewById(R.id.my_tab_layout)).getTabAt(1).select();
        // The activity is destroyed while the load is still queued.
        controller.pause().stop().destroy();
        // Releasing the latch lets the queued load run against the stopped server and fail.
        hold.countDown();
        // A no-op task queued after the load on the same serial executor; get() returns only after
        // the load's background part is done.
        FutureTask<Void> afterLoad = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(afterLoad);
        afterLoad.get();
        // Runs what the load posted to the main thread; the test passes if handling it after
        // destroy throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
