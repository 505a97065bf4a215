package com.solvebex.lasosalon;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.lasosalon.activity.ClientsActivity;
import com.solvebex.lasosalon.fragments.ClientDetailsFragment;
import com.solvebex.lasosalon.models.Client;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Opens the clients screen after logging in and works its views as a user does. */
public abstract class ClientsTestCase extends SalonTestCase {

    protected ClientsActivity mActivity;

    protected void openClients() throws Exception {
        logIn();
        start(new Intent(RuntimeEnvironment.getApplication(), ClientsActivity.class));
    }

    protected void start(Intent intent) {
        mActivity = Robolectric.buildActivity(ClientsActivity.class, intent).setup().get();
        waitFor(() -> list().getCount() > 0 && detailsLoaded());
    }

    protected ListView list() {
        return mActivity.findViewById(R.id.client_list);
    }

    protected Client row(int position) {
        return (Client) list().getAdapter().getItem(position);
    }

    protected Fragment shown() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_clients);
    }

    private boolean detailsLoaded() {
        return shown() instanceof ClientDetailsFragment && shown().getView() != null
                && view(R.id.progress_bar).getVisibility() == View.GONE;
    }

    /** Taps the client's row and waits for its card. */
    protected void openClient(String name) {
        for (int i = 0; i < list().getCount(); i++) {
            if (row(i).getName().equals(name)) {
                list().performItemClick(list().getAdapter().getView(i, null, list()), i, i);
                waitFor(() -> detailsLoaded() && text(R.id.client_details_name).equals(name));
                return;
            }
        }
        throw new AssertionError("no client " + name);
    }

    /** Opens the card's screen behind the given button and waits for it. */
    protected <T extends Fragment> T open(int button, Class<T> screen) {
        click(button);
        waitFor(() -> screen.isInstance(shown()) && shown().getView() != null);
        return screen.cast(shown());
    }

    protected View view(int id) {
        return shown().getView().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        waitFor(() -> true);
    }

    protected void click(int id) {
        view(id).performClick();
        waitFor(() -> true);
    }

    /** The message of the dialog shown last, or null when none is showing. */
    protected String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_…) of the dialog shown last. */
    protected void answer(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        waitFor(() -> true);
    }

    /** Picks an item of the screen's action-bar menu, submenus included. */
    protected void menu(int item) {
        ((android.support.v7.widget.ActionMenuView) mActivity.findViewById(R.id.menu_filter).getParent()).getMenu()
                .performIdentifierAction(item, 0);
        waitFor(() -> true);
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String string(int id, Object... args) {
        return mActivity.getString(id, args);
    }
}
