package com.solvebex.lasosalon.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends SalonTestCase {

    private LoginActivity open() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private void enter(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
    }

    @Test
    public void openTheAppAndLogIn() {
        LoginActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.email).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remember_me).getVisibility());

        enter(activity, EMAIL, PASSWORD);
        activity.findViewById(R.id.btn_login).performClick();
        waitFor(() -> App.getInstance().getPreferences().isLoggedIn());
        runStartedServices();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(CalendarActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(App.getInstance().getPreferences().getLoggedInUser().getToken());
        assertTrue(App.getInstance().getDatabase().count("stylist") > 0);
    }

    @Test
    public void checksTheFieldsBeforeAsking() {
        LoginActivity activity = open();
        enter(activity, "abc", PASSWORD);
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(activity.getString(R.string.error_email_invalid),
                ((EditText) activity.findViewById(R.id.email)).getError().toString());

        enter(activity, EMAIL, "");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(activity.getString(R.string.error_password_empty),
                ((EditText) activity.findViewById(R.id.password)).getError().toString());
        assertNull(App.getInstance().getPreferences().getLoggedInUser());
    }
}
