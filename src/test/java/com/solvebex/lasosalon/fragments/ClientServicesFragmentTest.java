/*
 * Checks the services a client has had. Categories are laid out in a grid as names followed by an
 * icon, a client with none sees the no-services message, and the screen opens with no client.
 */
package com.solvebex.lasosalon.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvebex.lasosalon.ClientsTestCase;
import com.solvebex.lasosalon.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ClientServicesFragmentTest extends ClientsTestCase {

    @Test
    public void viewAClientsServices() throws Exception {
        openClients();
        openClient("Elena Dumitru");
        open(R.id.client_services_btn, ClientServicesFragment.class);
        // Each category: its services' names, then its icon
        ViewGroup grid = (ViewGroup) view(R.id.services_grid);
        // Four children are two categories, each a name followed by an icon, so the names sit at
        // positions 0 and 2.
        assertEquals(4, grid.getChildCount());
        assertEquals("Vopsit", ((TextView) grid.getChildAt(0)).getText().toString());
        assertEquals("Manichiura clasica", ((TextView) grid.getChildAt(2)).getText().toString());

        openClient("Diana Constantin");
        open(R.id.client_services_btn, ClientServicesFragment.class);
        assertEquals(View.VISIBLE, view(R.id.no_services).getVisibility());
    }

    @Test
    public void opensWithNoClient() throws Exception {
        openClients();
        // Calling the activity's listener with null opens the screen without a client, and it must
        // still show and build its view.
        mActivity.onOpenServicesListener(null);
        waitFor(() -> shown() instanceof ClientServicesFragment && shown().getView() != null);
    }
}
