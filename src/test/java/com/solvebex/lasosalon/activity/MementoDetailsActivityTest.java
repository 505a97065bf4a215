/*
 * Drives the reminder details screen under Robolectric. Reminders are read from the server's
 * Memento tab list and put into an Intent extra, and the activity is built and set up from that
 * Intent. One test checks the labels, the client card that loads later and the info button's
 * launch of the clients screen. The other pins Joda's clock to check the elapsed-time text. Each
 * test logs in before fetching anything through Connection.
 */
package com.solvebex.lasosalon.activity;

import android.content.Intent;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.models.Memento;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MementoDetailsActivityTest extends SalonTestCase {

    /**
     * Reads a view's current text as a String; throws ClassCastException if the id does not belong
     * to a TextView.
     */
    private static String text(MementoDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The Memento tab's reminder of this type, as the server lists it. */
    private static Memento memento(int type) throws Exception {
        // Passes null for both arguments and casts the response data to a JSONObject whose
        // "memento" array holds the reminders in server order.
        JSONArray mementos = ((JSONObject) Connection.getTabMemento(null, null).data).getJSONArray("memento");
        for (int i = 0; i < mementos.length(); i++) {
            Memento memento = new Memento(mementos.getJSONObject(i));
            if (memento.getType() == type) {
                return memento;
            }
        }
        // Returns null rather than failing when no reminder has the type, and callers hand the
        // result to open() unchecked.
        return null;
    }

    private static MementoDetailsActivity open(Memento memento) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MementoDetailsActivity.class)
                .putExtra("memento", memento);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be read at once.
        return Robolectric.buildActivity(MementoDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheSpendingAndTheClient() throws Exception {
        logIn();
        MementoDetailsActivity activity = open(memento(5));
        assertEquals(activity.getString(R.string.amount_spent), text(activity, R.id.memento_type_text));
        assertEquals("209 lei", text(activity, R.id.memento_type_value));
        // The client's name arrives from a later fetch, so the test polls for it and only then
        // checks the info line under it.
        waitFor(() -> text(activity, R.id.client_name).equals("Elena Dumitru"));
        assertEquals("Alergie la amoniac", text(activity, R.id.client_info));

        activity.findViewById(R.id.btn_info).performClick();
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClientsActivity.class.getName(), card.getComponent().getClassName());
        // The card must carry the reminder's Client, marked as coming from the salon.
        assertEquals(Client.FROM_SALON, ((Client) card.getSerializableExtra("client")).getFrom());
    }

    @Test
    public void countsTheTimeSinceInMonthsAndDaysOnly() throws Exception {
        logIn();
        Memento spent = memento(5);
        Memento lastVisit = memento(6);
        Date visit = new Client((JSONObject) Connection.getClientDetailsFull(lastVisit.getClient()).data).getLastAppointment();
        try {
            // Fixes Joda's current time at the spend date plus 6 months and 16 days, so the long
            // text must end in exactly that span.
            DateTimeUtils.setCurrentMillisFixed(new DateTime(spent.getDateSpent()).plusMonths(6).plusDays(16).getMillis());
            assertTrue(text(open(spent), R.id.memento_type_long_text).endsWith(" 6 luni si 16 zile"));

            // One year, one month and 16 days after the client's last appointment: the expected
            // text folds the year into months, 12 + 1 = 13 months, with the days unchanged.
            DateTimeUtils.setCurrentMillisFixed(new DateTime(visit).plusYears(1).plusMonths(1).plusDays(16).getMillis());
            MementoDetailsActivity activity = open(lastVisit);
            // This reminder type needs the client's details before the text is complete, so the
            // test polls instead of asserting once.
            waitFor(() -> text(activity, R.id.memento_type_long_text).endsWith(" 13 luni si 16 zile"));
        } finally {
            // Restores the system clock even when an assertion fails, so later tests do not run at
            // a frozen time.
            DateTimeUtils.setCurrentMillisSystem();
        }
    }
}
