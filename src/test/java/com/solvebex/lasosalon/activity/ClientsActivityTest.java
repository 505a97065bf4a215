package com.solvebex.lasosalon.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvebex.lasosalon.ClientsTestCase;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.models.Memento;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClientsActivityTest extends ClientsTestCase {

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            names.add(row(i).getName());
        }
        return names;
    }

    private void search(String text, int count) {
        ((EditText) mActivity.findViewById(R.id.search_bar)).setText(text);
        waitFor(() -> list().getCount() == count);
    }

    private View filterPopup() {
        mActivity.findViewById(R.id.menu_filter).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }

    private void filter(int source, int count) {
        View popup = filterPopup();
        popup.findViewById(source).performClick();
        popup.findViewById(R.id.apply_filters).performClick();
        waitFor(() -> list().getCount() == count);
    }

    @Test
    public void browseSearchFilterAndSortClients() throws Exception {
        openClients();
        assertEquals(6, list().getCount());
        View first = list().getAdapter().getView(0, null, list());
        assertEquals("0722 111 222", ((TextView) first.findViewById(R.id.client_phone)).getText().toString());
        // The first client opens by itself
        assertEquals(row(0).getName(), text(R.id.client_details_name));

        search("zzzz", 0);
        search("", 6);
        filter(R.id.salon, 3);
        for (int i = 0; i < 3; i++) {
            assertEquals(Client.FROM_SALON, row(i).getFrom());
        }
        menu(R.id.menu_sort_ab);
        assertEquals(List.of("Diana Constantin", "Elena Dumitru", "Victor Marin"), names());
        filterPopup().findViewById(R.id.reset_filters).performClick();
        waitFor(() -> list().getCount() == 6);
        assertEquals(List.of("Andrei Georgescu", "Cristina Vasile", "Diana Constantin", "Elena Dumitru",
                "Maria Ionescu", "Victor Marin"), names());
        menu(R.id.menu_sort_birthday);
        assertEquals(List.of("Maria Ionescu", "Elena Dumitru", "Cristina Vasile", "Andrei Georgescu"),
                names().subList(0, 4));
        menu(R.id.menu_sort_spent);
        for (int i = 1; i < 6; i++) {
            assertTrue(row(i - 1).getSpent() >= row(i).getSpent());
        }
    }

    @Test
    public void searchAndFilterWorkTogether() throws Exception {
        openClients();
        search("in", 3);
        filter(R.id.mobile_app, 1);
        assertEquals("Cristina Vasile", row(0).getName());
        // Unticking the only box and applying acts as a reset; the search stays
        View popup = filterPopup();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.reset_filters).getVisibility());
        popup.findViewById(R.id.mobile_app).performClick();
        assertEquals(View.GONE, popup.findViewById(R.id.reset_filters).getVisibility());
        popup.findViewById(R.id.apply_filters).performClick();
        waitFor(() -> list().getCount() == 3);
        search("0755", 1);
        assertEquals("Victor Marin", row(0).getName());
    }

    @Test
    public void opensTheClientAnotherScreenSends() throws Exception {
        logIn();
        JSONArray mementos = ((JSONObject) Connection.getTabMemento(null, null).data).getJSONArray("memento");
        Memento memento = null;
        for (int i = 0; i < mementos.length(); i++) {
            Memento m = new Memento(mementos.getJSONObject(i));
            if (m.getClient().getName().equals("Elena Dumitru")) {
                memento = m;
            }
        }
        // As MementoDetails, MessageDetails, CommentDetails and the appointment's client panel send it,
        // and as it arrives after crossing to the new screen
        Intent sent = new Intent(RuntimeEnvironment.getApplication(), ClientsActivity.class)
                .putExtra("client", (Serializable) memento.getClient());
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        start(Intent.CREATOR.createFromParcel(parcel));

        assertEquals("Elena Dumitru", text(R.id.client_details_name));
        assertEquals("0744 555 666", text(R.id.client_phone_number));
        // Her row is the marked one, not that of the app client with the same id
        int marked = mActivity.getResources().getColor(R.color.selected_client_bg);
        for (int i = 0; i < list().getCount(); i++) {
            View background = list().getAdapter().getView(i, null, list()).findViewById(R.id.background);
            assertEquals(row(i).getName().equals("Elena Dumitru"),
                    ((ColorDrawable) background.getBackground()).getColor() == marked);
        }
    }
}
