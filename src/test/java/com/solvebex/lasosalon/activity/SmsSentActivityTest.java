/*
 * Follows an SMS sent from the marketing screen to the confirmation popup, and from the popup to
 * the sent history. It then checks the popup's close button on its own. Each next screen is built
 * from the Intent the previous one recorded through its Robolectric shadow, because started
 * activities are only captured, never launched.
 */
package com.solvebex.lasosalon.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SmsSentActivityTest extends SalonTestCase {

    @Test
    public void anSmsSendShowsThePopupThatOpensTheHistory() throws Exception {
        logIn();
        MarketingActivity marketing = Robolectric.buildActivity(MarketingActivity.class).setup().get();
        ListView clients = marketing.findViewById(R.id.marketing_new_message_client_list);
        // The client list loads asynchronously; the test waits for six clients before selecting
        // the first.
        waitFor(() -> clients.getAdapter().getCount() == 6);
        shadowOf(clients).performItemClick(0);
        marketing.findViewById(R.id.market_new_message_send_sms).performClick();
        MarketingNewMessageSendActivity send = Robolectric.buildActivity(MarketingNewMessageSendActivity.class,
                shadowOf(marketing).getNextStartedActivity()).setup().get();
        ((EditText) send.findViewById(R.id.marketing_new_message_send_message_text)).setText("Ne vedem sambata!");
        send.findViewById(R.id.marketing_new_message_send_ab_send_btn).performClick();
        // The send completes asynchronously, so the test waits for the screen to finish before
        // reading the Intent it started.
        waitFor(send::isFinishing);

        Intent popupIntent = shadowOf(send).getNextStartedActivity();
        assertEquals(SmsSentActivity.class.getName(), popupIntent.getComponent().getClassName());
        SmsSentActivity popup = Robolectric.buildActivity(SmsSentActivity.class, popupIntent).setup().get();
        popup.findViewById(R.id.open_button).performClick();
        // Open starts the history and finishes the popup.
        assertTrue(popup.isFinishing());

        // The history screen is built from the Intent the popup's open button started.
        MarketingActivity history = Robolectric.buildActivity(MarketingActivity.class,
                shadowOf(popup).getNextStartedActivity()).setup().get();
        ListView list = history.findViewById(R.id.fragment_marketing_historic);
        // Two entries: the new SMS at position 0, ahead of the one already there.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Ne vedem sambata!", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.message_text)).getText().toString());
    }

    @Test
    public void theCloseButtonClosesThePopup() {
        // Built without an Intent, the popup still shows its buttons.
        SmsSentActivity popup = Robolectric.buildActivity(SmsSentActivity.class).setup().get();
        popup.findViewById(R.id.close_button).performClick();
        assertTrue(popup.isFinishing());
        // Close starts nothing.
        assertEquals(null, shadowOf(popup).getNextStartedActivity());
    }
}
