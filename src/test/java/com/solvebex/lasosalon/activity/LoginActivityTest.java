/*
 * Robolectric tests of the login screen, started from the app's launcher intent. They cover a
 * successful login that ends on the calendar, field checks made before any request, automatic
 * login for a user saved with remember-me, and wrong credentials. They also cover password
 * recovery, which reuses the email field and switches which buttons are visible. Results are
 * asynchronous, so the tests poll the preferences, the latest dialog or the next started activity.
 */
package com.solvebex.lasosalon.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.User;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends SalonTestCase {

    private LoginActivity open() {
        // Uses the package's launch intent so the activity starts just as the app icon would start
        // it.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private void enter(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
    }

    /** Whether the latest dialog shows this message. */
    private static boolean shows(LoginActivity activity, int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Yields false when there is no dialog, when it is not showing, or when it has no message
        // view; otherwise it compares the message with the resource string.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return text != null && activity.getString(message).equals(text.getText().toString());
    }

    @Test
    public void openTheAppAndLogIn() {
        LoginActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.email).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remember_me).getVisibility());

        enter(activity, EMAIL, PASSWORD);
        activity.findViewById(R.id.btn_login).performClick();
        // Login completes in the background, so the stored logged-in flag is polled for.
        waitFor(() -> App.getInstance().getPreferences().isLoggedIn());
        // Services started by the login are then run, so that data such as the stylist table gets
        // filled before the counts are checked.
        runStartedServices();
        // Navigation happens later, so the next started activity is peeked for without being
        // consumed, and then read below.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(CalendarActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(App.getInstance().getPreferences().getLoggedInUser().getToken());
        assertTrue(App.getInstance().getDatabase().count("stylist") > 0);
    }

    @Test
    public void checksTheFieldsBeforeAsking() {
        LoginActivity activity = open();
        // An email of "abc" must set an error on the email field; then a valid email with an empty
        // password must set an error on the password field.
        enter(activity, "abc", PASSWORD);
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(activity.getString(R.string.error_email_invalid),
                ((EditText) activity.findViewById(R.id.email)).getError().toString());

        enter(activity, EMAIL, "");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(activity.getString(R.string.error_password_empty),
                ((EditText) activity.findViewById(R.id.password)).getError().toString());
        // Neither invalid attempt stores a user.
        assertNull(App.getInstance().getPreferences().getLoggedInUser());
    }

    @Test
    public void aSavedUserGoesStraightOnOnlyWithRememberMe() throws Exception {
        // Builds the user from a direct Connection.login call, so the UI is not involved.
        User user = new User((JSONObject) Connection.login(EMAIL, PASSWORD).data);
        user.setShouldSave(true);
        App.getInstance().getPreferences().setLoggedInUser(user);
        RuntimeEnvironment.getApplication().onCreate(); // a new start: Preferences reads the user file
        // The token survives the restart, and opening the screen goes straight to the calendar.
        assertEquals(user.getToken(), App.getInstance().getPreferences().getLoggedInUser().getToken());
        assertEquals(CalendarActivity.class.getName(),
                shadowOf(open()).getNextStartedActivity().getComponent().getClassName());

        // With shouldSave false, after the same kind of restart, no activity is started and the
        // login button remains visible.
        user.setShouldSave(false);
        App.getInstance().getPreferences().setLoggedInUser(user);
        RuntimeEnvironment.getApplication().onCreate();
        LoginActivity activity = open();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login).getVisibility());
    }

    @Test
    public void logInWithAWrongPassword() {
        LoginActivity activity = open();
        enter(activity, EMAIL, "wrong");
        activity.findViewById(R.id.btn_login).performClick();
        // A wrong password must end in the invalid-credentials dialog, with nothing stored and no
        // navigation.
        waitFor(() -> shows(activity, R.string.error_invalid_credentials));
        assertFalse(App.getInstance().getPreferences().isLoggedIn());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void recoverThePassword() {
        LoginActivity activity = open();
        // Forgot-password switches to recovery mode: the recover button and message appear, and
        // the password field and login button become INVISIBLE rather than GONE.
        activity.findViewById(R.id.btn_forgot_pass).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_recover).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.password).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_login).getVisibility());

        // Back in recovery mode returns to the login form instead of finishing the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_recover).getVisibility());

        activity.findViewById(R.id.btn_forgot_pass).performClick();
        ((EditText) activity.findViewById(R.id.email)).setText(EMAIL);
        activity.findViewById(R.id.btn_recover).performClick();
        waitFor(() -> shows(activity, R.string.password_sent));

        ((EditText) activity.findViewById(R.id.email)).setText("nobody@salon.example");
        activity.findViewById(R.id.btn_recover).performClick();
        waitFor(() -> shows(activity, R.string.error_user_not_found));
    }
}
