package com.solvebex.lasosalon;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.lasosalon.activity.ClientsActivity;
import com.solvebex.lasosalon.fragments.ClientDetailsFragment;
import com.solvebex.lasosalon.models.Client;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** Opens the clients screen after logging in and works its views as a user does. */
public abstract class ClientsTestCase extends SalonTestCase {

    protected ClientsActivity mActivity;
    protected ActivityController<ClientsActivity> mController;

    protected void openClients() throws Exception {
        logIn();
        start(new Intent(RuntimeEnvironment.getApplication(), ClientsActivity.class));
    }

    protected void start(Intent intent) {
        mController = Robolectric.buildActivity(ClientsActivity.class, intent).setup();
        mActivity = mController.get();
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
        int i = 0;
        while (!row(i).getName().equals(name)) {
            i++;
        }
        list().performItemClick(list().getAdapter().getView(i, null, list()), i, i);
        waitFor(() -> detailsLoaded() && text(R.id.client_details_name).equals(name));
    }

    /** Taps the button and waits for the screen it opens. */
    protected void open(int button, Class<? extends Fragment> screen) {
        click(button);
        waitFor(() -> screen.isInstance(shown()) && shown().getView() != null);
    }

    /** Taps the send button, turns the screen while the send runs, and waits for the client's card. */
    protected void sendWhileTheScreenTurns(int send) {
        view(send).performClick();
        // The send ends before the turned screen's client list loads (one task after another)
        mController.recreate();
        mActivity = mController.get();
        waitFor(this::detailsLoaded);
    }

    protected View view(int id) {
        return shown().getView().findViewById(id);
    }

    protected String text(int id) {
        return text(shown().getView(), id);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        waitFor(() -> true);
    }

    protected void click(int id) {
        view(id).performClick();
        waitFor(() -> true);
    }

    /** Picks an item of the action-bar menu, submenus included. */
    protected void menu(int item) {
        ((ActionMenuView) mActivity.findViewById(R.id.menu_filter).getParent()).getMenu().performIdentifierAction(item, 0);
        waitFor(() -> true);
    }

    /** The message of the dialog on show, or null. */
    protected String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_…) of the dialog on show. */
    protected void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        waitFor(() -> true);
    }

    /** Taps the button and answers OK to the dialog it brings up, which must say the message. */
    protected void confirm(int button, int message, Object... args) {
        click(button);
        assertEquals(string(message, args), dialog());
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String string(int id, Object... args) {
        return mActivity.getString(id, args);
    }
}
