/*
 * Tests the calendar screen on a seeded salon day and provides the helpers that the other activity
 * tests import. open sets the activity up and returns it only once the "content" fragment exists
 * and at least one block is drawn. shown, headers and tap find their views by the CalendarView's
 * child positions (0 is the block container, 2 the header bar) and convert pixels to columns and
 * quarter-hour rows. Seed data goes through Connection the way another device would send it,
 * dialogs are found through a fragment manager, and popups through Robolectric's latest popup
 * window. The tests cover day and week navigation, list mode, canceled markers, refreshes, absence
 * deletion and recycled rows.
 */
package com.solvebex.lasosalon.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.fragments.CalendarFragment;
import com.solvebex.lasosalon.fragments.ListFragment;
import com.solvebex.lasosalon.models.ExtraTime;
import com.solvebex.lasosalon.models.Stylist;
import com.solvebex.lasosalon.view.calendar.CalendarView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tall enough that the whole day (08:00 to 21:00 in the seed) is on screen. */
@Config(qualifiers = "w1280dp-h2000dp")
public class CalendarActivityTest extends SalonTestCase {

    /**
     * The hour of the grid's first row under the seed's opening hours. tap counts rows from it, so
     * it no longer matches after a test changes the salon's hours.
     */
    static final int FIRST_HOUR = 8;

    static CalendarActivity open(ActivityController<CalendarActivity> controller) {
        CalendarActivity activity = controller.setup().get();
        runStartedServices();
        // The two waits make the returned activity ready for shown and tap: a content fragment
        // exists and at least one block is drawn.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("content") != null);
        waitFor(() -> !shown(activity).isEmpty());
        return activity;
    }

    static CalendarActivity openCalendar() {
        return open(Robolectric.buildActivity(CalendarActivity.class));
    }

    static CalendarView calendar(Activity activity) {
        return activity.findViewById(R.id.calendar);
    }

    static List<String> headers(Activity activity) {
        // Child 2 of the CalendarView is the header bar; each header's text is a stylist's name in
        // the day view or a date in the week view.
        ViewGroup bar = (ViewGroup) calendar(activity).getChildAt(2);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            texts.add(((TextView) bar.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }

    static int cellWidth(Activity activity) {
        View header = ((ViewGroup) calendar(activity).getChildAt(2)).getChildAt(0);
        // Every column is assumed to be as wide as the first header; 0 means there is no header or
        // no layout yet.
        return header == null ? 0 : header.getWidth();
    }

    /** "column:name" of every block drawn in the grid, canceled markers as "column:NX". */
    static List<String> shown(Activity activity) {
        List<String> shown = new ArrayList<>();
        // Returning early when the width is 0 avoids dividing by it below and lets waits keep
        // polling until layout is done.
        if (calendar(activity) == null || cellWidth(activity) == 0) {
            return shown;
        }
        ViewGroup container = (ViewGroup) calendar(activity).getChildAt(0);
        for (int i = 0; i < container.getChildCount(); i++) {
            View item = container.getChildAt(i);
            TextView text = item.findViewById(R.id.name);
            if (text == null) {
                // Blocks without a name view are canceled markers, so their count text is read
                // instead.
                text = item.findViewById(R.id.canceled_number);
            }
            // Integer division of the left edge gives the column; a block whose left edge is at
            // twice the width plus 3 yields "2:".
            shown.add(item.getLeft() / cellWidth(activity) + ":" + text.getText());
        }
        return shown;
    }

    /** A tap dx pixels into the column, in the quarter hour that holds hour:minute. */
    static void tap(Activity activity, int column, int hour, int minute, int dx) {
        CalendarView view = calendar(activity);
        View container = view.getChildAt(0);
        int cellH = activity.getResources().getDimensionPixelSize(R.dimen.calendar_cell_height);
        // x lies dx pixels right of the column's left edge.
        float x = container.getLeft() + column * cellWidth(activity) + dx;
        // Each hour spans four quarter-hour rows of cellH. For 12:15, (12−8)×4 + 15/15 = 17 rows
        // down, and the extra half cell aims at the middle of that row.
        float y = container.getTop() + ((hour - FIRST_HOUR) * 4 + minute / 15) * cellH + cellH / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart read as a tap; idling the main looper
        // then runs the handlers that the touch posted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a row of the popup menu (or stylists popup) that is showing. */
    static void pickFromPopup(int row) {
        // The popup is the last one the application showed, and the assertion fails if it is no
        // longer showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        shadowOf((ListView) popup.getContentView().findViewById(R.id.list)).performItemClick(row);
        // The popup fades out before it reports its dismissal
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Switches the calendar to its list. */
    static ListView openList(CalendarActivity activity) {
        ((Spinner) activity.findViewById(R.id.spinner_toolbar)).setSelection(0);
        // Spinner position 0 selects the list, and the wait lasts until the "content" fragment is
        // a ListFragment.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("content") instanceof ListFragment);
        return activity.findViewById(R.id.list);
    }

    /** Switches the calendar to the week list and picks Mihai Stan, the stylists popup's second row. */
    static ListView openMihaisWeekList(CalendarActivity activity) {
        openList(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_stylists);
        pickFromPopup(1);
        return activity.findViewById(R.id.list);
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.current_day)).getText().toString();
    }

    static Calendar day(int offset) {
        // Built from the current time, so the expected titles and headers follow the day the test
        // runs on; a negative offset goes back in time.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c;
    }

    static String dayTitle(int offset) {
        // Formatted in the default locale, so the expected title follows whatever locale the test
        // runs in.
        return new SimpleDateFormat("EEEE, d MMM", Locale.getDefault()).format(day(offset).getTime());
    }

    static String weekHeader(int offset) {
        // Same as dayTitle, but with the weekday and the date on two lines, as the week headers
        // show them.
        return new SimpleDateFormat("EEEE\nd MMM", Locale.getDefault()).format(day(offset).getTime());
    }

    /** An absence booked through the app's own call, as another device would. */
    static ExtraTime extraTime(long stylistId, int hour, int minutes) {
        Calendar c = Calendar.getInstance();
        // The start is today at hour:00:00, and the stop adds minutes as long milliseconds, so 60
        // minutes is 3,600,000 ms. Every absence gets the same title, so callers that need to tell
        // blocks apart set their own.
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        ExtraTime time = new ExtraTime();
        time.setStylist(App.getInstance().getDatabase().getStylist(stylistId));
        time.setTimeStart(c.getTimeInMillis());
        time.setTimeStop(c.getTimeInMillis() + minutes * 60000L);
        time.setTitle("Stand-in block");
        return time;
    }

    /** The newest alert dialog the manager shows. */
    static AlertDialog dialog(FragmentManager manager) {
        // Running pending transactions first lets a dialog that was just shown through a
        // transaction appear in the list.
        manager.executePendingTransactions();
        List<Fragment> fragments = manager.getFragments();
        // Searching from the end returns the newest AlertDialog, or null when no dialog fragment
        // holds one.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof DialogFragment
                    && ((DialogFragment) fragments.get(i)).getDialog() instanceof AlertDialog) {
                return (AlertDialog) ((DialogFragment) fragments.get(i)).getDialog();
            }
        }
        return null;
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the handlers posted by the button run before the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browseTheDayOfAllStylists() throws Exception {
        logIn();
        CalendarActivity activity = openCalendar();
        // The screen opens on today, with one column per stylist in the order the headers assert.
        assertEquals(dayTitle(0), title(activity));
        assertEquals(List.of("Ana Popescu", "Mihai Stan", "Ioana Radu"), headers(activity));
        List<String> today = shown(activity);
        // containsAll is used because the day holds more blocks than these, and the whole list
        // serves as the failure message.
        assertTrue(today.toString(), today.containsAll(List.of("0:Maria Ionescu", "0:Pauza de masa",
                "0:Elena Dumitru", "1:Victor Marin", "2:Elena Dumitru")));
        // This column-1 block belongs to tomorrow, and the test uses it throughout as the sign
        // that tomorrow is loaded.
        assertFalse(today.contains("1:Curs de formare"));

        activity.findViewById(R.id.btn_next).performClick();
        waitFor(() -> shown(activity).contains("1:Curs de formare"));
        assertEquals(dayTitle(1), title(activity));

        activity.findViewById(R.id.btn_previous).performClick();
        // Two steps back from tomorrow land on yesterday.
        activity.findViewById(R.id.btn_previous).performClick();
        waitFor(() -> dayTitle(-1).equals(title(activity)) && !shown(activity).contains("1:Curs de formare"));

        // The day button goes straight back to today, however far the view has moved.
        activity.findViewById(R.id.day_button).performClick();
        waitFor(() -> shown(activity).contains("0:Pauza de masa"));
        assertEquals(dayTitle(0), title(activity));

        // The date picker, opened from the title, moves to the day picked
        activity.findViewById(R.id.current_day).performClick();
        // The date picker is kept in the framework fragment manager, not the support one, under
        // the tag "PICKER".
        activity.getFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("PICKER");
        Calendar tomorrow = day(1);
        // Selecting the day and then pressing OK goes through the picker's own path, the same as a
        // user's choice.
        picker.onDayOfMonthSelected(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        waitFor(() -> shown(activity).contains("1:Curs de formare"));
        assertEquals(dayTitle(1), title(activity));

        // The same day as a list, sorted per stylist (C3)
        ListView list = openList(activity);
        // Tomorrow holds a single appointment, so the list has one row carrying its time, client
        // and stylist.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Andrei Georgescu", ((TextView) row.findViewById(R.id.client)).getText().toString());
        assertEquals("Mihai Stan", ((TextView) row.findViewById(R.id.stylist)).getText().toString());
        assertEquals("16:00 - 16:30", ((TextView) row.findViewById(R.id.time)).getText().toString());

        ((Spinner) activity.findViewById(R.id.spinner_toolbar)).setSelection(1);
        // Spinner position 1 brings the grid back, and it must reopen on the same day.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("content") instanceof CalendarFragment
                && shown(activity).contains("1:Curs de formare"));
    }

    @Test
    public void browseOneStylistsWeek() throws Exception {
        logIn();
        CalendarActivity activity = openCalendar();

        shadowOf(activity).clickMenuItem(R.id.menu_stylists);
        ListView stylists = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.list);
        StylistsDropdownAdapter adapter = (StylistsDropdownAdapter) stylists.getAdapter();
        // The availability line is shown only once the first-day answer has arrived, and each poll
        // builds a fresh row.
        waitFor(() -> ((TextView) adapter.getDropDownView(1, null, stylists).findViewById(R.id.availability))
                .getVisibility() == View.VISIBLE);
        String firstDay = ((TextView) adapter.getDropDownView(1, null, stylists).findViewById(R.id.availability))
                .getText().toString();
        // The stylist's first day may be today or tomorrow, depending on when the test runs.
        assertTrue(firstDay, firstDay.equals(dayTitle(0)) || firstDay.equals(dayTitle(1)));
        pickFromPopup(1);

        // Picking a stylist switches to a seven-column week for that stylist alone.
        waitFor(() -> headers(activity).size() == 7 && shown(activity).contains("1:Curs de formare"));
        assertEquals("Mihai Stan", ((Stylist) ((Spinner) activity.findViewById(R.id.stylists_spinner))
                .getSelectedItem()).getName());
        // The week starts on today.
        assertEquals(weekHeader(0), headers(activity).get(0));
        assertTrue(shown(activity).contains("1:Andrei Georgescu"));

        // The right button moves a full week ahead (offset 7), and the left button brings the
        // current week back.
        activity.findViewById(R.id.btn_nav_right).performClick();
        waitFor(() -> weekHeader(7).equals(headers(activity).get(0)));
        activity.findViewById(R.id.btn_nav_left).performClick();
        waitFor(() -> weekHeader(0).equals(headers(activity).get(0)) && shown(activity).contains("1:Curs de formare"));

        // A week column header opens that day for all stylists
        ((ViewGroup) calendar(activity).getChildAt(2)).getChildAt(1).performClick();
        // Header 1 is tomorrow, so the click opens tomorrow's day with one column for each of the
        // three stylists.
        waitFor(() -> headers(activity).size() == 3 && shown(activity).contains("1:Curs de formare"));
        assertEquals(dayTitle(1), title(activity));

        // A day column header opens that stylist's week
        ((ViewGroup) calendar(activity).getChildAt(2)).getChildAt(2).performClick();
        // Header 2 is the third stylist, and that stylist's week starts on the day being shown,
        // which is tomorrow.
        waitFor(() -> headers(activity).size() == 7 && weekHeader(1).equals(headers(activity).get(0)));
        assertEquals("Ioana Radu", ((Stylist) ((Spinner) activity.findViewById(R.id.stylists_spinner))
                .getSelectedItem()).getName());
    }

    @Test
    public void showOrHideCanceledAppointments() throws Exception {
        logIn();
        CalendarActivity activity = openCalendar();
        // Canceled markers are hidden by default, and the menu offers to show them.
        assertFalse(shown(activity).contains("1:1X"));
        assertEquals(activity.getString(R.string.menu_show_canceled),
                shadowOf(activity).getOptionsMenu().findItem(R.id.menu_canceled).getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_canceled);
        waitFor(() -> shown(activity).contains("1:1X"));
        // The choice is written to preferences at once, not when the screen closes.
        assertTrue(App.getInstance().getPreferences().getShouldShowCanceledAppointments());

        // The choice is kept for the next time the calendar opens, whose menu offers to hide them
        CalendarActivity again = openCalendar();
        waitFor(() -> shown(again).contains("1:1X"));
        assertEquals(activity.getString(R.string.menu_hide_canceled),
                shadowOf(again).getOptionsMenu().findItem(R.id.menu_canceled).getTitle().toString());
        shadowOf(again).clickMenuItem(R.id.menu_canceled);
        waitFor(() -> !shown(again).contains("1:1X") && shown(again).contains("1:Victor Marin"));
        assertFalse(App.getInstance().getPreferences().getShouldShowCanceledAppointments());
    }

    @Test
    public void refreshFromTheMenuBySwipeAndOnResume() throws Exception {
        logIn();
        ActivityController<CalendarActivity> controller = Robolectric.buildActivity(CalendarActivity.class);
        CalendarActivity activity = open(controller);

        // The absence is saved for stylist 3 at 18:00 without the screen knowing; only the refresh
        // item makes it appear.
        assertTrue(Connection.checkOkAnswer(Connection.saveExtraTime(extraTime(3, 18, 60))));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> shown(activity).contains("2:Stand-in block"));

        // A real pull down on the calendar
        assertTrue(Connection.checkOkAnswer(Connection.deleteExtraTime(4)));
        // The absence was deleted on the server before the pull, and the test expects id 4 to be
        // the one just saved, so only a reload can remove it from column 2.
        View swipe = activity.findViewById(R.id.refresh_layout);
        long down = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 600, 200, 0));
        // Thirty moves 20 px apart take the finger from y 200 to 800, far enough for the layout to
        // start refreshing, as the assertion below checks.
        for (int y = 220; y <= 800; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 600, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + 900, MotionEvent.ACTION_UP, 600, 800, 0));
        assertTrue(((SwipeRefreshLayout) swipe).isRefreshing());
        // The spinner's move into place ends as it would on a device's screen; then the reload runs.
        // (Robolectric runs view animations without calling View.onAnimationEnd.)
        ReflectionHelpers.callInstanceMethod(((ViewGroup) swipe).getChildAt(1), "onAnimationEnd");
        waitFor(() -> !shown(activity).contains("2:Stand-in block"));

        // Coming back to the calendar starts a sync of the local lists
        controller.pause().resume();
        // The service started by the resume is identified by its class name.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.solvebex.lasosalon.service.SynchronizationService", sync.getComponent().getClassName());
    }

    @Test
    public void deleteExtraTimeFromItsMenu() throws Exception {
        logIn();
        CalendarActivity activity = openCalendar();
        // A tap at 12:15 in column 0, 100 px in, hits the seeded absence there; popup row 0 is its
        // delete entry.
        tap(activity, 0, 12, 15, 100);
        pickFromPopup(0);
        // The calendar's dialogs live in the content fragment's child manager, unlike those of the
        // appointments list screen.
        FragmentManager manager = activity.getSupportFragmentManager().findFragmentByTag("content")
                .getChildFragmentManager();
        assertEquals(activity.getString(R.string.confirm_cancel_extra_time), message(dialog(manager)));

        // "No" leaves it
        press(dialog(manager), AlertDialog.BUTTON_NEGATIVE);
        // After "No", the block is still drawn without any wait.
        assertTrue(shown(activity).contains("0:Pauza de masa"));

        tap(activity, 0, 12, 15, 100);
        pickFromPopup(0);
        press(dialog(manager), AlertDialog.BUTTON_POSITIVE);
        // The wait also requires another column-0 block, so a grid that is not drawn yet does not
        // pass.
        waitFor(() -> !shown(activity).contains("0:Pauza de masa") && shown(activity).contains("0:Maria Ionescu"));
    }

    @Test
    public void aLoadCutShortByAPauseRunsAgainOnResume() throws Exception {
        logIn();
        ActivityController<CalendarActivity> controller = Robolectric.buildActivity(CalendarActivity.class);
        CalendarActivity activity = open(controller);
        // The screen goes to the background before tomorrow's day has come in
        activity.findViewById(R.id.btn_next).performClick();
        // Pausing right after the move interrupts tomorrow's load. After the resume, the title
        // already shows tomorrow, and its blocks must still arrive.
        controller.pause().resume();
        assertEquals(dayTitle(1), title(activity));
        waitFor(() -> shown(activity).contains("1:Curs de formare"));
    }

    @Test
    public void aTappedAppointmentIsOutlinedAtOnce() throws Exception {
        logIn();
        CalendarActivity activity = openCalendar();
        ViewGroup container = (ViewGroup) calendar(activity).getChildAt(0);
        View maria = null;
        // The loop keeps the last block with that name, which is the one the 10:00 tap in column 0
        // lands on.
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView name = container.getChildAt(i).findViewById(R.id.name);
            if (name != null && "Maria Ionescu".contentEquals(name.getText())) {
                maria = container.getChildAt(i);
            }
        }
        // Clearing the flag makes only an invalidation caused by the tap count.
        shadowOf(maria).clearWasInvalidated();
        tap(activity, 0, 10, 0, 100);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // The block must already be marked for redraw when the popup shows.
        assertTrue(shadowOf(maria).wasInvalidated());
    }

    @Test
    public void theWeekListHidesCanceledAppointments() throws Exception {
        logIn();
        CalendarActivity activity = openCalendar();
        // Mihai's week: Elena Dumitru's canceled 16:00 today is hidden, as in the grid
        ListView list = openMihaisWeekList(activity);
        List<String> clients = new ArrayList<>();
        // The list is cleared on each poll, so rows from an earlier attempt do not pile up.
        waitFor(() -> {
            clients.clear();
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                clients.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.client))
                        .getText().toString());
            }
            return clients.contains("Andrei Georgescu");
        });
        // The canceled booking must be missing, while an active booking from the same week is
        // present.
        assertTrue(clients.toString(), clients.contains("Victor Marin"));
        assertFalse(clients.toString(), clients.contains("Elena Dumitru"));
    }

    @Test
    public void aStylistWithoutAFirstDayShowsNoDateInARecycledRow() throws Exception {
        logIn();
        CalendarActivity activity = openCalendar();
        // A stylist synced in that the first-day answer does not list
        App.getInstance().getDatabase().setStylists(new JSONArray(
                "[{\"id\": 1, \"name\": \"Ana Popescu\"}, {\"id\": 9, \"name\": \"Dana Pop\"}]"));
        // Stylist id 9 has no entry in the first-day answer, so its row is expected to show no
        // date.
        shadowOf(activity).clickMenuItem(R.id.menu_stylists);
        ListView stylists = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.list);
        StylistsDropdownAdapter adapter = (StylistsDropdownAdapter) stylists.getAdapter();
        // Waiting until row 0 shows its date ensures that the first-day answer has arrived.
        waitFor(() -> adapter.getDropDownView(0, null, stylists).findViewById(R.id.availability)
                .getVisibility() == View.VISIBLE);
        View row = adapter.getDropDownView(0, null, stylists);
        // Row 0's view, with its date visible, is passed back as the recycled view for row 1,
        // which must hide the date instead of keeping it.
        assertEquals(View.GONE, adapter.getDropDownView(1, row, stylists).findViewById(R.id.availability).getVisibility());
    }

    @Test
    public void anAbsenceOverTwoOthersKeepsWhatItLeavesOfBoth() throws Exception {
        logIn();
        // For stylist 2 (column 1), the early absence runs 13:00 to 14:00 and the late one 17:00
        // to 18:00.
        ExtraTime early = extraTime(2, 13, 60);
        early.setTitle("Early block");
        ExtraTime late = extraTime(2, 17, 60);
        late.setTitle("Late block");
        // 13:30 to 17:30, over the end of the first and the start of the second
        ExtraTime over = extraTime(2, 13, 270);
        // Only the start moves, because the stop was already set to 13:00 plus 270 minutes; the
        // result is 13:30 to 17:30.
        over.setTimeStart(over.getTimeStart() + 30 * 60000L);
        for (ExtraTime time : List.of(early, late, over)) {
            // Saved in this order, so the long absence reaches the server last, after both of the
            // absences it covers.
            assertTrue(Connection.checkOkAnswer(Connection.saveExtraTime(time)));
        }
        CalendarActivity activity = openCalendar();
        waitFor(() -> shown(activity).contains("1:Stand-in block"));
        // The parts of both earlier blocks that the long absence leaves must still be drawn beside
        // it.
        assertTrue(shown(activity).toString(), shown(activity).containsAll(List.of("1:Early block", "1:Late block")));
    }

    @Test
    public void anEmptyDayInTheWeekListShowsNoTimeOrClientOfARecycledRow() throws Exception {
        logIn();
        CalendarActivity activity = openCalendar();
        // Mihai's week: Victor Marin today, Andrei Georgescu tomorrow, then five days without
        ListView list = openMihaisWeekList(activity);
        // There are seven rows, one per day of the week, and the first holds today's booking.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7 && "Victor Marin".contentEquals(
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.client)).getText()));
        View row = list.getAdapter().getView(0, null, list);
        // Row 0, filled with a client and a time, is recycled for row 6, an empty day, so both
        // fields must be blanked.
        row = list.getAdapter().getView(6, row, list);
        assertEquals(activity.getString(R.string.no_appointments_this_day),
                ((TextView) row.findViewById(R.id.services)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.client)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.time)).getText().toString());
    }

    @Test
    public void theWeekCalendarShownAgainTakesATouch() throws Exception {
        logIn();
        CalendarActivity activity = openCalendar();
        Spinner mode = activity.findViewById(R.id.spinner_toolbar);
        // The list mode is used to pick the stylist, and then the grid comes back in its week
        // layout.
        mode.setSelection(0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("content") instanceof ListFragment);
        shadowOf(activity).clickMenuItem(R.id.menu_stylists);
        pickFromPopup(1);
        mode.setSelection(1);
        waitFor(() -> shown(activity).contains("1:Curs de formare") && headers(activity).size() == 7);

        // A tap on day 5 at 08:00, as the screen delivers it: through the pull-to-refresh layout
        View container = calendar(activity).getChildAt(0);
        // Column 4 is the fifth day, and 10 px below the container's top falls in the first
        // quarter-hour row.
        float x = container.getLeft() + 4 * cellWidth(activity) + 10;
        float y = container.getTop() + 10;
        View swipe = activity.findViewById(R.id.refresh_layout);
        long now = SystemClock.uptimeMillis();
        // The touch is sent to the pull-to-refresh layout that holds the calendar, so it has to
        // reach the grid through that layout to open the popup.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void theGridTakesBackTheDefaultHours() throws Exception {
        logIn();
        CalendarActivity activity = openCalendar();
        int cellH = activity.getResources().getDimensionPixelSize(R.dimen.calendar_cell_height);
        ViewGroup container = (ViewGroup) calendar(activity).getChildAt(0);
        // The salon's hours go from the seed's 8 to 21 back to the default 7 to 23
        mServer.setHours(7, 23);
        // The refresh item reloads the hours as well as the blocks, which the wait below depends
        // on.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Maria Ionescu's 10:00 then lies three hours below the grid's top
        waitFor(() -> {
            for (int i = 0; i < container.getChildCount(); i++) {
                TextView name = container.getChildAt(i).findViewById(R.id.name);
                if (name != null && "Maria Ionescu".contentEquals(name.getText())) {
                    // With the first hour now 7, the 10:00 block lies (10−7)×4 = 12 rows down.
                    return container.getChildAt(i).getTop() == 3 * 4 * cellH;
                }
            }
            // Returning false keeps the wait going while the block is not drawn.
            return false;
        });
    }
}
