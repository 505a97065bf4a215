package com.solvebex.lasosalon.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvebex.lasosalon.ClientsTestCase;
import com.solvebex.lasosalon.R;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

public class ClientServicesFragmentTest extends ClientsTestCase {

    @Test
    public void viewAClientsServices() throws Exception {
        openClients();
        openClient("Elena Dumitru");
        open(R.id.client_services_btn, ClientServicesFragment.class);
        ViewGroup grid = (ViewGroup) view(R.id.services_grid);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof TextView) {
                names.add(((TextView) grid.getChildAt(i)).getText().toString());
            }
        }
        assertEquals(Set.of("Vopsit", "Manichiura clasica"), names);
        // one category icon per category
        assertEquals(4, grid.getChildCount());

        click(R.id.back_btn);
        waitFor(() -> shown() instanceof ClientDetailsFragment);
        openClient("Diana Constantin");
        open(R.id.client_services_btn, ClientServicesFragment.class);
        assertEquals(View.VISIBLE, view(R.id.no_services).getVisibility());
    }
}
