/*
 * Checks the stylists a client has visited. Their names are read from the grid in order, a client
 * with none sees the no-stylists message, and the screen opens with no client.
 */
package com.solvebex.lasosalon.fragments;

import android.view.View;
import android.view.ViewGroup;

import com.solvebex.lasosalon.ClientsTestCase;
import com.solvebex.lasosalon.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ClientStylistsFragmentTest extends ClientsTestCase {

    @Test
    public void viewTheStylistsAClientVisited() throws Exception {
        openClients();
        openClient("Elena Dumitru");
        open(R.id.client_visited_btn, ClientStylistsFragment.class);
        ViewGroup grid = (ViewGroup) view(R.id.stylists_grid);
        List<String> names = new ArrayList<>();
        // Names are gathered in grid order, so the comparison checks both which stylists appear
        // and in what order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(text(grid.getChildAt(i), R.id.client_stylist_name));
        }
        assertEquals(List.of("Ana Popescu", "Ioana Radu"), names);

        openClient("Diana Constantin");
        open(R.id.client_visited_btn, ClientStylistsFragment.class);
        // A client with no visits gets the no-stylists view.
        assertEquals(View.VISIBLE, view(R.id.no_stylists).getVisibility());
    }

    @Test
    public void opensWithNoClient() throws Exception {
        openClients();
        // Calling the activity's listener with null opens the screen without a client, and it must
        // still show and build its view.
        mActivity.onStylistsVisitedListener(null);
        waitFor(() -> shown() instanceof ClientStylistsFragment && shown().getView() != null);
    }
}
