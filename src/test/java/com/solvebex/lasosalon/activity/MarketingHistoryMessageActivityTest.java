/*
 * Robolectric tests of the screen that shows one sent marketing message and its receivers. The
 * first test reaches the screen by clicking the only entry in the marketing history tab and checks
 * the message text, the type label and each receiver row. The other two tests build the intent
 * through getActivityIntent, one with the server stopped so that loading fails and an error dialog
 * appears, one with a null date. Receivers load after setup, so the row count is polled.
 */
package com.solvebex.lasosalon.activity;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MarketingHistoryMessageActivityTest extends SalonTestCase {

    /**
     * Takes a View so it can read either from the window's decor view or from an adapter row.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void viewWhoGotAMessage() throws Exception {
        logIn();
        MarketingActivity marketing = Robolectric.buildActivity(MarketingActivity.class).setup().get();
        ((TabLayout) marketing.findViewById(R.id.my_tab_layout)).getTabAt(1).select();
        ListView history = marketing.findViewById(R.id.fragment_marketing_historic);
        waitFor(() -> history.getAdapter().getCount() == 1);
        // Clicking that entry starts the details screen, whose intent is captured and then used to
        // build the activity.
        shadowOf(history).performItemClick(0);

        Intent intent = shadowOf(marketing).getNextStartedActivity();
        MarketingHistoryMessageActivity activity =
                Robolectric.buildActivity(MarketingHistoryMessageActivity.class, intent).setup().get();
        assertEquals("Reduceri de vara: 20% la vopsit pana la sfarsitul lunii!",
                text(activity.getWindow().getDecorView(), R.id.message_history_popup_text));
        assertEquals(activity.getString(R.string.marketing_history_message_type_email),
                text(activity.getWindow().getDecorView(), R.id.message_history_popup_type));
        ListView list = activity.findViewById(R.id.message_history_popup_clients_list);
        waitFor(() -> list.getAdapter().getCount() == 5);

        String[] names = {"Maria Ionescu", "Andrei Georgescu", "Elena Dumitru", "Cristina Vasile", "Victor Marin"};
        // The received indicator is fully opaque for the first three receivers and set to alpha
        // 0.3 for the last two, compared with a tolerance of 0.001.
        float[] alpha = {1f, 1f, 1f, 0.3f, 0.3f};
        for (int i = 0; i < names.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], text(row, R.id.message_history_popup_client_name));
            assertEquals(alpha[i], row.findViewById(R.id.message_history_popup_received).getAlpha(), 0.001f);
        }
        // Row 4, Victor Marin, also shows his phone number.
        assertEquals("0755123123", text(list.getAdapter().getView(4, null, list), R.id.message_history_popup_phone));
    }

    @Test
    public void reportsWhenTheReceiversCannotBeLoaded() throws Exception {
        logIn();
        // The server is stopped before the screen opens, so the request for the receivers cannot
        // succeed.
        mServer.stop();
        // A type argument of 1 gives the SMS type label, as asserted below.
        Intent intent = MarketingHistoryMessageActivity.getActivityIntent(
                RuntimeEnvironment.getApplication(), 1, new Date(), "Text", 1);
        MarketingHistoryMessageActivity activity =
                Robolectric.buildActivity(MarketingHistoryMessageActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.marketing_history_message_type_sms),
                text(activity.getWindow().getDecorView(), R.id.message_history_popup_type));
        // Polls until a dialog with a message view exists, since the error dialog appears only
        // after the failed load.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.marketing_history_message_error_load_message_receivers),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void opensForAMessageWithoutADate() throws Exception {
        logIn();
        // With a null date, the sent-date field must be empty while the receivers still load all
        // 5.
        Intent intent = MarketingHistoryMessageActivity.getActivityIntent(
                RuntimeEnvironment.getApplication(), 1, null, "Text", 0);
        MarketingHistoryMessageActivity activity =
                Robolectric.buildActivity(MarketingHistoryMessageActivity.class, intent).setup().get();
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.message_history_popup_sent_date));
        ListView list = activity.findViewById(R.id.message_history_popup_clients_list);
        waitFor(() -> list.getAdapter().getCount() == 5);
    }
}
