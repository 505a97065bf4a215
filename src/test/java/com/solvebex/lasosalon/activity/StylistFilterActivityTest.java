/*
 * Tests the stylist filter screen. It receives an empty CommentsFragment.FilterValues, lists the
 * salon's stylists with checkboxes, and on accept returns the chosen ones in a result Intent under
 * the same key.
 */
package com.solvebex.lasosalon.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;
import com.solvebex.lasosalon.fragments.CommentsFragment;
import com.solvebex.lasosalon.models.Stylist;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StylistFilterActivityTest extends SalonTestCase {

    /**
     * Joins the ids of the ticked rows in adapter order. Each row is inflated fresh, so it shows
     * the state the adapter holds. Ids 1, 2 and 3 ticked give "123"; none ticked gives the empty
     * string.
     */
    private static String ticked(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((CheckBox) row.findViewById(R.id.selected)).isChecked()) {
                names.append(((Stylist) list.getAdapter().getItem(i)).getId());
            }
        }
        return names.toString();
    }

    @Test
    public void selectsAllDeselectsAllAndAcceptsTheChosenStylists() throws Exception {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StylistFilterActivity.class)
                .putExtra(CommentsFragment.FILTER_STYLIST_KEY, new CommentsFragment.FilterValues());
        StylistFilterActivity activity = Robolectric.buildActivity(StylistFilterActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.stylist_list);
        // Three stylists load asynchronously; with an empty filter, none starts ticked.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("", ticked(list));

        shadowOf(activity).clickMenuItem(R.id.select_all);
        assertEquals("123", ticked(list));
        shadowOf(activity).clickMenuItem(R.id.deselect_all);
        assertEquals("", ticked(list));
        // Tapping the whole row and tapping only its checkbox both toggle a selection: rows 1 and
        // 2 give ids 2 and 3, so "23".
        list.getAdapter().getView(1, null, list).performClick();
        list.getAdapter().getView(2, null, list).findViewById(R.id.selected).performClick();
        assertEquals("23", ticked(list));

        activity.findViewById(R.id.accept).performClick();
        // Accept sets RESULT_OK, puts the filter in the result Intent and finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        CommentsFragment.FilterValues filter = (CommentsFragment.FilterValues) shadowOf(activity).getResultIntent()
                .getSerializableExtra(CommentsFragment.FILTER_STYLIST_KEY);
        assertEquals(2, filter.getStylists().size());
        // contains relies on Stylist.equals, which must match on id alone for this check to pass,
        // since the name and other fields here are blank.
        assertTrue(filter.getStylists().contains(new Stylist(3, "", null, null)));
        assertTrue(activity.isFinishing());
    }
}
