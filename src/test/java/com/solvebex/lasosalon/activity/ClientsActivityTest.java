/*
 * Robolectric tests of the clients screen. They drive its search bar, filter popup and sort menu
 * items, then check the list rows and the details panel. The search and filter helpers change the
 * input and then poll until the list reaches an expected row count, so later assertions read the
 * refreshed list. The last test builds the launching intent by hand and sends it through a Parcel
 * before starting the screen, so the client extra arrives in serialized form.
 */
package com.solvebex.lasosalon.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;

import com.solvebex.lasosalon.ClientsTestCase;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.models.Memento;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClientsActivityTest extends ClientsTestCase {

    /**
     * Sets the query, then polls on the row count, which shows the list has been refiltered; for
     * example "zzzz" must leave 0 rows and "" must bring back all 6.
     */
    private void search(String text, int count) {
        ((EditText) mActivity.findViewById(R.id.search_bar)).setText(text);
        waitFor(() -> list().getCount() == count);
    }

    /**
     * Opens the filter popup, clicks the given source box to tick or untick it, applies the
     * filters and waits for the expected row count.
     */
    private void filter(int source, int count) {
        mActivity.findViewById(R.id.menu_filter).performClick();
        // The popup is a separate window outside the activity's view tree, so it is reached
        // through the application shadow's latest popup window.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(source).performClick();
        popup.findViewById(R.id.apply_filters).performClick();
        waitFor(() -> list().getCount() == count);
    }

    @Test
    public void browseSearchFilterAndSortClients() throws Exception {
        openClients();
        // Row 0's phone is read through the adapter's own getView, so the check covers how the row
        // is bound and not just the data.
        assertEquals("0722 111 222", text(list().getAdapter().getView(0, null, list()), R.id.client_phone));
        // The first client opens by itself
        assertEquals(row(0).getName(), text(R.id.client_details_name));

        search("zzzz", 0);
        search("", 6);
        // Ticking the salon source narrows the 6 clients to 3, and row 2 must then come from the
        // salon.
        filter(R.id.salon, 3);
        assertEquals(Client.FROM_SALON, row(2).getFrom());
        // Alphabetical sort applied to the 3 salon clients puts Diana Constantin first.
        menu(R.id.menu_sort_ab);
        assertEquals("Diana Constantin", row(0).getName());
        // Unticking the only box and applying acts as a reset
        filter(R.id.salon, 6);
        assertEquals("Andrei Georgescu", row(0).getName());
        assertEquals("Victor Marin", row(5).getName());
        menu(R.id.menu_sort_birthday);
        // Compares the first four rows through their string form in birthday order, as one joined
        // string.
        assertEquals("Maria Ionescu Elena Dumitru Cristina Vasile Andrei Georgescu",
                row(0) + " " + row(1) + " " + row(2) + " " + row(3));
        // Sorting by amount spent must give a non-increasing sequence over all 6 rows, checked
        // pair by pair.
        menu(R.id.menu_sort_spent);
        for (int i = 1; i < 6; i++) {
            assertTrue(row(i - 1).getSpent() >= row(i).getSpent());
        }
    }

    @Test
    public void searchIgnoresTheCaseOfTheQuery() throws Exception {
        openClients();
        search("MARIN", 1);
        assertEquals("Victor Marin", row(0).getName());
        search("Ionescu", 1);
    }

    @Test
    public void opensTheClientAnotherScreenSends() throws Exception {
        logIn();
        // Reads the memento tab straight from Connection, bypassing the UI, to get the same client
        // object another screen would send; entry 1 is Elena Dumitru.
        JSONObject tab = (JSONObject) Connection.getTabMemento(null, null).data;
        Memento memento = new Memento(tab.getJSONArray("memento").getJSONObject(1));
        assertEquals("Elena Dumitru", memento.getClient().getName());
        // As the details screens and the appointment's client panel send it, and as it arrives
        Intent sent = new Intent(RuntimeEnvironment.getApplication(), ClientsActivity.class)
                .putExtra("client", (Serializable) memento.getClient());
        // Writing the intent to a Parcel, rewinding and reading it back makes the Serializable
        // client go through serialization, as on a real activity start.
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        start(Intent.CREATOR.createFromParcel(parcel));

        assertEquals("Elena Dumitru", text(R.id.client_details_name));
        assertEquals("0744 555 666", text(R.id.client_phone_number));
        // Her row is the marked one, not that of the app client with the same id (Maria, row 0)
        int marked = mActivity.getResources().getColor(R.color.selected_client_bg);
        // Only rows 0 and 3 are checked: the marked colour must be present exactly when i is 3.
        for (int i : new int[] {0, 3}) {
            View row = list().getAdapter().getView(i, null, list()).findViewById(R.id.background);
            assertEquals(i == 3, ((ColorDrawable) row.getBackground()).getColor() == marked);
        }
    }
}
