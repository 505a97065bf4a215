/*
 * Tests the client form for adding and editing. Saving a new or changed client returns to its card
 * and updates the list. Invalid fields are refused before saving, and a phone or email already on
 * file offers the existing client. Going back after a save does not show the form again, and a
 * platform user's own fields cannot be edited.
 */
package com.solvebex.lasosalon.fragments;

import android.content.DialogInterface;
import android.view.View;

import com.solvebex.lasosalon.ClientsTestCase;
import com.solvebex.lasosalon.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ClientEditFragmentTest extends ClientsTestCase {

    /**
     * Opens the form from the menu and waits until it is shown with its view built, because type()
     * and view() need its fields.
     */
    private void addClient() {
        menu(R.id.action_add_client);
        waitFor(() -> shown() instanceof ClientEditFragment && shown().getView() != null);
    }

    /**
     * Focus moves to the given field and then to the address field, so the given field loses
     * focus; that is when the duplicate check shows its dialog.
     */
    private void leave(int field) {
        view(field).requestFocus();
        view(R.id.address).requestFocus();
        waitFor(() -> true);
    }

    /** The card's own load has ended, so none of it is left running when the test ends. */
    private boolean loaded() {
        return view(R.id.progress_bar).getVisibility() == View.GONE;
    }

    @Test
    public void addAClient() throws Exception {
        openClients();
        addClient();
        type(R.id.first_name, "Ion");
        type(R.id.last_name, "Pop");
        type(R.id.phone, "0799000111");
        type(R.id.email, "ion.pop@mail.example");
        click(R.id.save);
        // Seven clients means the new one joined the six, and loaded() makes sure the new card's
        // own load has also ended.
        waitFor(() -> list().getCount() == 7 && shown() instanceof ClientDetailsFragment
                && text(R.id.client_details_name).equals("Ion Pop") && loaded());
        // Typed as ten digits, shown grouped as four, three and three.
        assertEquals("0799 000 111", text(R.id.client_phone_number));
    }

    @Test
    public void checksTheFormBeforeSaving() throws Exception {
        openClients();
        addClient();
        // With the form empty the first name is reported; with only a last name and a bad email
        // set, the email is reported instead.
        confirm(R.id.save, R.string.no_first_name);
        type(R.id.last_name, "Pop");
        type(R.id.email, "a@b");
        confirm(R.id.save, R.string.invalid_email);
        type(R.id.email, "");
        // Nine digits, one fewer than the ten-digit numbers accepted elsewhere, are refused as
        // invalid.
        type(R.id.phone, "079900011");
        confirm(R.id.save, R.string.invalid_phone);
        // None of the refused forms reached the server, so there are still six clients.
        assertEquals(6, list().getCount());
    }

    @Test
    public void offersTheClientWithTheSamePhoneOrEmail() throws Exception {
        openClients();
        addClient();
        type(R.id.first_name, "Ion");
        type(R.id.phone, "0755123123");
        // Leaving the phone field checks it against the existing clients.
        leave(R.id.phone);
        assertEquals(string(R.string.user_phone_exists), dialog());
        // Keeping the new client, the server refuses the duplicate
        answer(DialogInterface.BUTTON_NEGATIVE);
        click(R.id.save);
        // The toast shows the server's own message, so it is compared with a literal rather than a
        // string resource.
        waitFor(() -> "User exists".equals(toast()));

        // The phone is cleared so that only the email matches an existing client.
        type(R.id.phone, "");
        type(R.id.email, "elena.dumitru@mail.example");
        leave(R.id.email);
        assertEquals(string(R.string.user_email_exists), dialog());
        // Accepting opens the existing client's card instead of adding a client, so the count
        // stays six.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shown() instanceof ClientDetailsFragment
                && text(R.id.client_details_name).equals("Elena Dumitru") && loaded());
        assertEquals(6, list().getCount());
    }

    @Test
    public void editAClient() throws Exception {
        openClients();
        openClient("Elena Dumitru");
        open(R.id.client_details_edit, ClientEditFragment.class);
        assertEquals("Dumitru", text(R.id.last_name));
        type(R.id.last_name, "Dumitrescu");
        click(R.id.save);
        waitFor(() -> shown() instanceof ClientDetailsFragment
                && text(R.id.client_details_name).equals("Elena Dumitrescu") && loaded());
        // The list row updates separately from the card, so it gets its own wait.
        waitFor(() -> row(3).getName().equals("Elena Dumitrescu"));
    }

    @Test
    public void backFromTheSavedClientDoesNotShowTheForm() throws Exception {
        openClients();
        openClient("Elena Dumitru");
        // The card from before editing is kept so it can be told apart from the one shown after
        // saving.
        Object card = shown();
        open(R.id.client_details_edit, ClientEditFragment.class);
        click(R.id.save);
        waitFor(() -> shown() instanceof ClientDetailsFragment && shown() != card && loaded());
        // Back from the new card must land on a client card, not on the form it replaced.
        mActivity.onBackPressed();
        waitFor(() -> true);
        assertTrue(shown() instanceof ClientDetailsFragment);
    }

    @Test
    public void platformUsersKeepTheirOwnData() throws Exception {
        openClients();
        // No client is opened, so the form edits the first client, a platform user, and each of
        // the four fields answers with cannot_edit.
        open(R.id.client_details_edit, ClientEditFragment.class);
        for (int field : new int[] {R.id.first_name, R.id.last_name, R.id.phone, R.id.email}) {
            confirm(field, R.string.cannot_edit);
        }
    }
}
