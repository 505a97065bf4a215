/*
 * Tests a client's purchase history screen, opened through ClientsTestCase helpers: one client has
 * a single purchase whose name, brand and quantity are checked, and another has none, so the empty
 * view shows once loading ends.
 */
package com.solvebex.lasosalon.fragments;

import android.view.View;
import android.widget.ListView;

import com.solvebex.lasosalon.ClientsTestCase;
import com.solvebex.lasosalon.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PurchaseHistoryFragmentTest extends ClientsTestCase {

    @Test
    public void viewAClientsPurchases() throws Exception {
        openClients();
        openClient("Elena Dumitru");
        open(R.id.products_history_btn, PurchaseHistoryFragment.class);
        ListView list = (ListView) view(R.id.purchase_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Sampon hidratant", text(row, R.id.name));
        assertEquals("Nordic Care", text(row, R.id.brand));
        // The quantity is formatted with the pieces_abbrev string, here for "1".
        assertEquals(string(R.string.pieces_abbrev, "1"), text(row, R.id.quantity));

        openClient("Diana Constantin");
        open(R.id.products_history_btn, PurchaseHistoryFragment.class);
        // The empty view is checked only after the progress bar is gone, so it is not read while
        // the list is still loading.
        waitFor(() -> view(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view(R.id.empty).getVisibility());
    }
}
