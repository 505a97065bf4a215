/*
 * Tests the new-message page of MarketingActivity, where a six-client list is narrowed by filters
 * before a message is sent. open() must run first: it logs in, builds the activity and waits for
 * the six clients, filling the fields every helper uses. Helpers press Apply or Reset and wait for
 * an expected client count, set spinners, and pick dates in the date dialog. A send button starts
 * MarketingNewMessageSendActivity with a MESSAGE_TYPE extra, and the chosen clients are read back
 * from App. The last two tests check that a page detached and attached again keeps its campaigns
 * and still filters, and that a filter applied just before a pause is loaded after resume.
 */
package com.solvebex.lasosalon.fragments;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;
import com.solvebex.lasosalon.activity.MarketingActivity;
import com.solvebex.lasosalon.activity.MarketingNewMessageSendActivity;
import com.solvebex.lasosalon.models.Client;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewCommunicationFragmentTest extends SalonTestCase {

    /**
     * Kept so a test can drive the activity's lifecycle, as the pause and resume test does.
     */
    private ActivityController<MarketingActivity> mController;
    private MarketingActivity mActivity;
    /**
     * Reassigned after the fragment is detached and attached, because its view is then built
     * again.
     */
    private ListView mList;

    private void open() throws Exception {
        logIn();
        mController = Robolectric.buildActivity(MarketingActivity.class).setup();
        mActivity = mController.get();
        mList = mActivity.findViewById(R.id.marketing_new_message_client_list);
        waitFor(() -> mList.getAdapter().getCount() == 6);
    }

    /**
     * Searches the whole activity and casts the result to the caller's view type.
     */
    private <T extends View> T view(int id) {
        return mActivity.findViewById(id);
    }

    /** Presses Apply and waits until the list holds the expected number of clients. */
    private void apply(int expected) {
        // Apply must already be visible, so each caller changes a filter before calling this.
        assertEquals(View.VISIBLE, view(R.id.marketing_new_message_filter_apply_filters).getVisibility());
        view(R.id.marketing_new_message_filter_apply_filters).performClick();
        waitFor(() -> mList.getAdapter().getCount() == expected);
    }

    private void reset() {
        view(R.id.marketing_new_message_filter_reset_filters).performClick();
        // Reset clears every filter, so the list goes back to all six clients.
        waitFor(() -> mList.getAdapter().getCount() == 6);
    }

    private void select(int spinnerId, int position) {
        ((Spinner) view(spinnerId)).setSelection(position);
        waitFor(() -> true);
    }

    /** Presses a send button and returns the clients handed to the send screen. */
    private List<String> send(int buttonId, int type) {
        // The clients sent are read from App.getInstance().getClientsFromMarketing(), not from the
        // intent; the type is compared with the boxed MESSAGE_TYPE extra.
        view(buttonId).performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MarketingNewMessageSendActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getSerializableExtra("MESSAGE_TYPE"));
        List<String> names = new ArrayList<>();
        for (Client client : App.getInstance().getClientsFromMarketing()) {
            names.add(client.getName());
        }
        return names;
    }

    private void pickDate(int fieldId, int daysFromToday) {
        view(fieldId).performClick();
        waitFor(() -> true);
        DialogFragment dialog = null;
        // Takes the DateDialogFragment from the fragment manager; if there are several, the last
        // one found is used.
        for (android.support.v4.app.Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof com.solvebex.lasosalon.fragments.dialogs.DateDialogFragment) {
                dialog = (DialogFragment) fragment;
            }
        }
        Calendar day = Calendar.getInstance();
        // The offset counts from today: -100 picks the day 100 days back.
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        ((DatePicker) dialog.getDialog().findViewById(R.id.datePicker)).updateDate(
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Confirming writes the date into the field that opened the dialog.
        dialog.getDialog().findViewById(R.id.btn_ok).performClick();
        waitFor(() -> true);
    }

    @Test
    public void filterAndPickClients() throws Exception {
        open();
        // With nobody selected, sending shows a toast and starts no activity.
        view(R.id.market_new_message_send_email).performClick();
        assertEquals(mActivity.getString(R.string.marketing_new_message_send_message_toast_select_clients),
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(mActivity).getNextStartedActivity());

        ((EditText) view(R.id.market_new_message_filter_number_appoints)).setText("2");
        // Typing an appointment count ticks the matching box by itself.
        assertTrue(((CheckBox) view(R.id.market_new_message_filter_check_appoints)).isChecked());
        apply(4);

        // Row 0 is tapped once and row 1 twice, which unselects it again, so only row 0's client
        // is sent, as email with type 0.
        shadowOf(mList).performItemClick(0);
        shadowOf(mList).performItemClick(1);
        shadowOf(mList).performItemClick(1);
        assertEquals(List.of(((Client) mList.getItemAtPosition(0)).getName()),
                send(R.id.market_new_message_send_email, 0));

        // The select-all menu item picks all four filtered clients, sent here as SMS with type 1.
        shadowOf(mActivity).clickMenuItem(R.id.menu_marketing_select);
        assertEquals(4, send(R.id.market_new_message_send_sms, 1).size());

        shadowOf(mActivity).clickMenuItem(R.id.menu_marketing_deselect);
        // After deselect-all, push sending starts nothing.
        view(R.id.market_new_message_send_push).performClick();
        assertEquals(null, shadowOf(mActivity).getNextStartedActivity());

        reset();
        // Reset empties the count field, unticks its box and hides the button layout.
        assertEquals("", ((EditText) view(R.id.market_new_message_filter_number_appoints)).getText().toString());
        assertFalse(((CheckBox) view(R.id.market_new_message_filter_check_appoints)).isChecked());
        assertEquals(View.GONE, view(R.id.button_layout).getVisibility());
    }

    @Test
    public void eachFilterNarrowsTheList() throws Exception {
        open();
        // Spinner position 1 leaves two of the six clients.
        select(R.id.market_new_message_filter_gender_spinner, 1);
        apply(2);
        reset();

        Calendar birthday = Calendar.getInstance();
        birthday.setTime(((Client) mList.getItemAtPosition(0)).getBirthDate());
        // Calendar months start at 0, so a January birthday selects position 1; position 0 is
        // never chosen here.
        select(R.id.market_new_message_filter_birth_month, birthday.get(Calendar.MONTH) + 1);
        apply(1);
        assertEquals("Maria Ionescu", ((Client) mList.getItemAtPosition(0)).getName());
        reset();

        // The campaign spinner fills in the background; it holds four entries once loaded.
        waitFor(() -> ((Spinner) view(R.id.market_new_message_filter_campaign_spinner)).getCount() == 4);
        select(R.id.market_new_message_filter_campaign_spinner, 2);
        apply(1);
        reset();

        select(R.id.market_new_message_filter_stylist_spinner, 3);
        apply(2);
        reset();

        // A last visit 100 days back leaves one client.
        pickDate(R.id.market_new_message_filter_last_visit, -100);
        apply(1);
        reset();

        // Clients since 20 days ago leaves three.
        pickDate(R.id.market_new_message_filter_clients_since, -20);
        apply(3);
        reset();

        // Channel boxes combine: email alone keeps 4, email and push 5; tapping email again leaves
        // push alone with 2.
        view(R.id.market_new_message_filter_check_email).performClick();
        apply(4);
        view(R.id.market_new_message_filter_check_push).performClick();
        apply(5);
        view(R.id.market_new_message_filter_check_email).performClick();
        apply(2);
        reset();

        CheckBox age = view(R.id.market_new_message_filter_check_client_age);
        ((EditText) view(R.id.market_new_message_filter_age_to)).setText("45");
        // Typing an upper age ticks and enables the age box.
        assertTrue(age.isChecked() && age.isEnabled());
        // Unticking the box clears the age fields.
        age.performClick();
        assertEquals("", ((EditText) view(R.id.market_new_message_filter_age_to)).getText().toString());
        ((EditText) view(R.id.market_new_message_filter_age_from)).setText("40");
        ((EditText) view(R.id.market_new_message_filter_age_to)).setText("60");
        // Ages 40 to 60 leave two clients.
        apply(2);
        ((EditText) view(R.id.market_new_message_filter_age_to)).setText("");
        // With only a lower age left, the box stays ticked; from 50 up one client remains.
        assertTrue(age.isChecked());
        ((EditText) view(R.id.market_new_message_filter_age_from)).setText("50");
        apply(1);
    }

    @Test
    public void aViewMadeAgainKeepsTheCampaignsAndAppliesFilters() throws Exception {
        open();
        waitFor(() -> ((Spinner) view(R.id.market_new_message_filter_campaign_spinner)).getCount() == 4);
        // What the pager does with a page it lets go and takes back
        android.support.v4.app.FragmentManager manager = mActivity.getSupportFragmentManager();
        android.support.v4.app.Fragment fragment = null;
        for (android.support.v4.app.Fragment each : manager.getFragments()) {
            if (each instanceof NewCommunicationFragment) {
                fragment = each;
            }
        }
        // Detach and attach destroy the fragment's view and build it again while keeping the same
        // fragment.
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
        mList = view(R.id.marketing_new_message_client_list);
        // The four campaigns are back at once, without waiting for another load.
        assertEquals(4, ((Spinner) view(R.id.market_new_message_filter_campaign_spinner)).getCount());
        ((EditText) view(R.id.market_new_message_filter_number_appoints)).setText("2");
        apply(4);
    }

    @Test
    public void filtersAppliedJustBeforeAPauseAreLoadedOnResume() throws Exception {
        open();
        ((EditText) view(R.id.market_new_message_filter_number_appoints)).setText("2");
        // Apply is pressed without waiting, so the load is still running when the activity pauses.
        view(R.id.marketing_new_message_filter_apply_filters).performClick();
        mController.pause().resume();
        // The filtered count of four shows after resume.
        waitFor(() -> mList.getAdapter().getCount() == 4);
    }
}
