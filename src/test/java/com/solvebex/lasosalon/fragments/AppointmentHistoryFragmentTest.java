package com.solvebex.lasosalon.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.lasosalon.ClientsTestCase;
import com.solvebex.lasosalon.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AppointmentHistoryFragmentTest extends ClientsTestCase {

    private String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void viewAClientsAppointmentHistory() throws Exception {
        openClients();
        openClient("Elena Dumitru");
        open(R.id.appointment_history_btn, AppointmentHistoryFragment.class);
        ListView list = (ListView) view(R.id.appointment_list);
        // Newest first: a canceled one today, two services today, one a month ago: 4 cards, 6 service
        // and product rows
        waitFor(() -> list.getAdapter().getCount() == 10);
        View canceled = list.getAdapter().getView(0, null, list);
        assertEquals("Mihai Stan", rowText(canceled, R.id.stylist));
        View product = list.getAdapter().getView(5, null, list);
        assertEquals("Vopsit", rowText(product, R.id.name));
        assertEquals("Vopsea crema 6.0, Colorista", rowText(product, R.id.product_name));
        assertEquals("60 g", rowText(product, R.id.quantity));
        View visited = list.getAdapter().getView(7, null, list);
        assertEquals(R.drawable.ic_client_check,
                shadowOf(((ImageView) visited.findViewById(R.id.client_status)).getDrawable()).getCreatedFromResId());
        assertEquals(string(R.string.cost_total_bold, 150, string(R.string.currency)).replace("<b>", "").replace("</b>", ""),
                rowText(visited, R.id.spent));

        click(R.id.back_btn);
        waitFor(() -> shown() instanceof ClientDetailsFragment);
        openClient("Diana Constantin");
        open(R.id.appointment_history_btn, AppointmentHistoryFragment.class);
        waitFor(() -> view(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view(R.id.empty).getVisibility());
    }
}
