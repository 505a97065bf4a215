/*
 * Robolectric test of the comment details screen. It takes the newest comment straight from
 * Connection, opens the screen with it as an extra, checks the comment fields and the client panel
 * that loads later, then follows the info button to the clients screen. The test runs while logged
 * in, because the comment is fetched only after logIn.
 */
package com.solvebex.lasosalon.activity;

import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.models.Comment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommentDetailsActivityTest extends SalonTestCase {

    /**
     * Reads a TextView's text as a plain String for comparison.
     */
    private static String text(CommentDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCommentAndItsClient() throws Exception {
        logIn();
        // Newest first: the comment on Ioana Radu
        Comment comment = new Comment(((JSONObject) Connection.getTabComments(null, null).data)
                .getJSONArray("comments").getJSONObject(0));
        // The comment is passed as the "comment_details" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentDetailsActivity.class)
                .putExtra("comment_details", comment);
        CommentDetailsActivity activity = Robolectric.buildActivity(CommentDetailsActivity.class, intent).setup().get();
        // Only the suffix " <comment_for> Ioana Radu" is checked, so the date text in front of it
        // is not constrained.
        assertTrue(text(activity, R.id.comment_date).endsWith(" " + activity.getString(R.string.comment_for) + " Ioana Radu"));
        assertEquals(3f, ((RatingBar) activity.findViewById(R.id.rating)).getRating(), 0f);
        assertEquals("Oja s-a cojit dupa o saptamana.", text(activity, R.id.comment_content));
        // The client panel fills in after setup, so its name is polled for rather than asserted at
        // once.
        waitFor(() -> text(activity, R.id.client_name).equals("Cristina Vasile"));
        assertEquals("cristina.vasile@mail.example", text(activity, R.id.client_email));

        // The info button must start ClientsActivity with the comment's client, id 3, as the
        // Serializable "client" extra.
        activity.findViewById(R.id.btn_info).performClick();
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClientsActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(3, ((Client) card.getSerializableExtra("client")).getId());
    }
}
