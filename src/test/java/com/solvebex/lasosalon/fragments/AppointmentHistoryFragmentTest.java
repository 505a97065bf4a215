/*
 * Checks a client's appointment history screen. For a client with past visits, it waits until the
 * list holds ten rows, then reads the stylist, a service row with its product and quantity, and
 * the check icon of a status row. For a client with no visits, it waits for the load to end and
 * expects the empty view.
 */
package com.solvebex.lasosalon.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.solvebex.lasosalon.ClientsTestCase;
import com.solvebex.lasosalon.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AppointmentHistoryFragmentTest extends ClientsTestCase {

    @Test
    public void viewAClientsAppointmentHistory() throws Exception {
        openClients();
        openClient("Elena Dumitru");
        open(R.id.appointment_history_btn, AppointmentHistoryFragment.class);
        ListView list = (ListView) view(R.id.appointment_list);
        // Newest first: a canceled one today, two services today, one a month ago: 4 cards, 6 service
        // and product rows
        waitFor(() -> list.getAdapter().getCount() == 10);
        assertEquals("Mihai Stan", text(list.getAdapter().getView(0, null, list), R.id.stylist));
        // Row 5 is one of the service and product rows, so it carries both the service name and
        // the product line with its quantity.
        View product = list.getAdapter().getView(5, null, list);
        assertEquals("Vopsit", text(product, R.id.name));
        assertEquals("Vopsea crema 6.0, Colorista", text(product, R.id.product_name));
        assertEquals("60 g", text(product, R.id.quantity));
        ImageView visited = list.getAdapter().getView(7, null, list).findViewById(R.id.client_status);
        assertEquals(R.drawable.ic_client_check, shadowOf(visited.getDrawable()).getCreatedFromResId());

        openClient("Diana Constantin");
        open(R.id.appointment_history_btn, AppointmentHistoryFragment.class);
        // The empty view is checked only after the progress bar is gone, because before that the
        // load may still be running.
        waitFor(() -> view(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view(R.id.empty).getVisibility());
    }
}
