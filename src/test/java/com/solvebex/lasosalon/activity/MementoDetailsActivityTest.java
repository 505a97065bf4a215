package com.solvebex.lasosalon.activity;

import android.content.Intent;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.models.Memento;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MementoDetailsActivityTest extends SalonTestCase {

    private static String text(MementoDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSpendingAndTheClient() throws Exception {
        logIn();
        JSONArray mementos = ((JSONObject) Connection.getTabMemento(null, null).data).getJSONArray("memento");
        Memento spent = null;
        for (int i = 0; i < mementos.length(); i++) {
            Memento memento = new Memento(mementos.getJSONObject(i));
            if (memento.getType() == 5) {
                spent = memento;
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MementoDetailsActivity.class)
                .putExtra("memento", spent);
        MementoDetailsActivity activity = Robolectric.buildActivity(MementoDetailsActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.amount_spent), text(activity, R.id.memento_type_text));
        assertEquals("209 lei", text(activity, R.id.memento_type_value));
        waitFor(() -> text(activity, R.id.client_name).equals("Elena Dumitru"));
        assertEquals("Alergie la amoniac", text(activity, R.id.client_info));

        activity.findViewById(R.id.btn_info).performClick();
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClientsActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(Client.FROM_SALON, ((Client) card.getSerializableExtra("client")).getFrom());
    }
}
