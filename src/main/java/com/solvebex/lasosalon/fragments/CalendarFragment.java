/*
 * Shows a schedule grid in a CalendarView and turns taps on it into appointment actions. In day
 * mode each column is one stylist on mCurrentDate; in week mode each column is one day for a
 * single stylist. The two parse methods turn server JSON into a List<Model> that they put in
 * response.data, and they also set mFirstHour and mLastHour. refreshScreen copies that list into
 * mData, pushes the hour range and notifies CalendarAdapter, which reads mData for headers and
 * columns. Cell taps open one MenuPopup at a time, and navigation buttons and week flings shift
 * the date through the hosting activity.
 */
package com.solvebex.lasosalon.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.AppointmentActivity;
import com.solvebex.lasosalon.activity.AppointmentsListActivity;
import com.solvebex.lasosalon.activity.CalendarActivity;
import com.solvebex.lasosalon.activity.ExtraTimeActivity;
import com.solvebex.lasosalon.activity.NotifyClientsActivity;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.fragments.dialogs.AlertDialogFragment;
import com.solvebex.lasosalon.fragments.dialogs.BaseDialogFragment;
import com.solvebex.lasosalon.models.Appointment;
import com.solvebex.lasosalon.models.AppointmentService;
import com.solvebex.lasosalon.models.CalendarColumn;
import com.solvebex.lasosalon.models.CalendarItemModel;
import com.solvebex.lasosalon.models.ExtraTime;
import com.solvebex.lasosalon.models.Stylist;
import com.solvebex.lasosalon.popup.MenuPopup;
import com.solvebex.lasosalon.view.calendar.CalendarView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click listener for the two navigation buttons built by getNavigationView, and as the
 * CalendarView listener for flings and cell taps. mCurrentDate, mCurrentPeriod, mRefreshLayout,
 * mShouldShowCanceledAppointments and the cancel task fields are inherited from
 * BaseAppointmentFragment.
 */
public class CalendarFragment extends BaseAppointmentFragment implements View.OnClickListener, CalendarView.CalendarViewListener {

    private CalendarView mCalendarView;
    /**
     * One Model per grid column, in column order. Adapter calls and the tap helpers look up
     * entries by column index, so the order must match what the view draws. The list object is
     * never replaced, only cleared and refilled.
     */
    private List<Model> mData;
    /**
     * Non-null while a popup is showing. onCellClick returns early while it is set, and each
     * popup's dismiss listener clears it again.
     */
    private MenuPopup mMenu;
    private CalendarAdapter mAdapter;
    /**
     * Week-mode header text: the weekday name on one line, then the day and short month, in the
     * default locale.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("EEEE\nd MMM", Locale.getDefault());
    /**
     * Hour range for the grid, written by the parse methods from the server's "first_hour" and
     * "last_hour" (defaults 7 and 23) and read by refreshScreen.
     */
    int mFirstHour = 7;
    int mLastHour = 23;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view starts at the fixed 7–23 range, matching the field defaults, until the first
        // refreshScreen applies the parsed range.
        View root = inflater.inflate(R.layout.fragment_calendar, container, false);
        mRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_layout);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.actionbar_background),getResources().getColor(R.color.pink_text),
                getResources().getColor(R.color.actionbar_background),getResources().getColor(R.color.pink_text));
        mCalendarView = (CalendarView) root.findViewById(R.id.calendar);
        mCalendarView.setHourRange(7, 23);
        mCalendarView.setCalendarViewListener(this);
        // The adapter reads mData by reference, so later clear and addAll calls show up after
        // notifyDataSetChanged without rebinding the adapter.
        mData = new ArrayList<>();
        mAdapter = new CalendarAdapter();
        mCalendarView.setAdapter(mAdapter);
        return root;
    }

    @Override
    protected void clearScreen() {
        // Empties the columns; the hour range and scroll position are left as they were.
        mData.clear();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void refreshScreen(Object data) {
        // The range of the last parse is pushed to the view, also when it is back to 7–23.
        mCalendarView.setHourRange(this.mFirstHour, this.mLastHour);
        // With null data the previous columns stay, but the hour range and scroll reset are still
        // applied.
        if (data != null) {
            // Unchecked cast: data is expected to be the List<Model> that a parse method stored in
            // response.data.
            List<Model> list = (List<Model>) data;
            mData.clear();
            mData.addAll(list);
        }
        mCalendarView.resetScroll();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Parses a day response: a JSON array with one object per stylist, each becoming one column.
     * Only code 200 is parsed. Any exception escaping the loop sets code to 0 and leaves
     * response.data as the original array, because the list is only assigned after the loop
     * completes.
     */
    @Override
    protected ApiResponse processDayProgramInBackground(ApiResponse response, Date date) {
        if (response.code == 200) {
            try {
                JSONArray array = (JSONArray) response.data;
                List<Model> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jStylistObject = array.getJSONObject(i);
                    // The stylist object sits under the "employe" key; getJSONObject throws if it
                    // is absent, which fails the whole response.
                    Stylist stylist = new Stylist(jStylistObject.getJSONObject("employe"));

                    JSONArray jAppointments = jStylistObject.getJSONArray("appointments");
                    List<CalendarItemModel> items = new ArrayList<>();
                    for (int j = 0; j < jAppointments.length(); j++) {
                        Appointment appointment = new Appointment(jAppointments.getJSONObject(j));
                        // Canceled appointments are dropped unless mShouldShowCanceledAppointments
                        // is set. Each service becomes its own grid item carrying the column's
                        // stylist, so an appointment with three services adds three items.
                        if (!appointment.isCanceled() || mShouldShowCanceledAppointments) {
                            for (AppointmentService service : appointment.getServices()) {
                                service.setStylist(stylist);
                                items.add(service);
                            }
                        }
                    }
                    // This runs for every stylist object, so after the loop mFirstHour and
                    // mLastHour hold the last object's values, or 7 and 23 if it lacks the keys.
                    // An empty array leaves the previous values.
                    if (jStylistObject.optInt("first_hour", 7) != mFirstHour) {
                        mFirstHour = jStylistObject.optInt("first_hour", 7);
                    }
                    if (jStylistObject.optInt("last_hour", 23) != mLastHour) {
                        mLastHour = jStylistObject.optInt("last_hour", 23);
                    }
                    // Extra-time blocks are merged by parseExtraTime and appended after all the
                    // services.
                    items.addAll(parseExtraTime(jStylistObject.getJSONArray("additional_time")));
                    CalendarColumn column = new CalendarColumn();
                    column.setItems(items);
                    // Every stylist column gets the same day, mCurrentDate.
                    column.setTimeOfDay(mCurrentDate.getTime());
                    // HH:mm strings parse to a date on the epoch day, and only hour and minute are
                    // read from it. For example, "09:30" gives start hour 9 and start minute 30.
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    Calendar c = Calendar.getInstance();
                    JSONObject jDaySchedule = jStylistObject.getJSONObject("employee_schedule");
                    String hourStart = jDaySchedule.getString("hour_start");
                    try {
                        // Unlike the week parser, there is no "null" check here. A failed parse is
                        // caught and leaves that bound as CalendarColumn set it, while the rest of
                        // the column is still built.
                        c.setTime(format.parse(hourStart));
                        column.setStartHour(c.get(Calendar.HOUR_OF_DAY));
                        column.setStartMinute(c.get(Calendar.MINUTE));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String hourStop = jDaySchedule.getString("hour_stop");
                    try {
                        c.setTime(format.parse(hourStop));
                        column.setEndHour(c.get(Calendar.HOUR_OF_DAY));
                        column.setEndMinute(c.get(Calendar.MINUTE));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Model model = new Model();
                    model.column = column;
                    model.date = mCurrentDate;
                    model.stylist = stylist;
                    list.add(model);
                }
                // On success the raw JSON is replaced by the Model list that refreshScreen
                // expects.
                response.data = list;
            } catch (Exception e) {
                e.printStackTrace();
                response.code = 0;
            }
        }
        return response;
    }

    /**
     * Merges the JSON extra-time entries so a later entry takes precedence over earlier ones it
     * overlaps. A malformed entry throws JSONException and is skipped alone. Entries without
     * overlap are appended as they are. Pieces from splits are appended at the end, so the result
     * is not sorted by time.
     */
    private List<ExtraTime> parseExtraTime(JSONArray jExtraTimes) {
        ExtraTime et;
        List<ExtraTime> times = new ArrayList<>();
        for (int i = 0; i < jExtraTimes.length(); i++) {
            try {
                et = new ExtraTime(jExtraTimes.getJSONObject(i));
                // The first entry has nothing to compare with, so it is kept as is.
                if (i == 0) {
                    times.add(et);
                } else {
                    List<ExtraTime> extraTimes = null;
                    Iterator<ExtraTime> it = times.iterator();
                    while (it.hasNext()) {
                        ExtraTime time = it.next();
                        // Intervals that only touch count as overlapping, because both comparisons
                        // are inclusive. Each earlier entry that overlaps is removed and replaced
                        // by the pieces addExtraTimes returns; each call also returns a copy of et,
                        // so the copy from an earlier overlap is dropped.
                        if (et.getTimeStart() <= time.getTimeStop() && et.getTimeStop() >= time.getTimeStart()) {
                            if (extraTimes == null) {
                                extraTimes = new ArrayList<>();
                            } else {
                                extraTimes.remove(et);
                            }
                            // Example with start/stop numbers: existing 10–12 and new 11–13 gives
                            // pieces 10–11 and 11–13. The existing 10–12 is removed through the
                            // iterator so the list is not modified during iteration.
                            Collections.addAll(extraTimes, addExtraTimes(time, et));
                            it.remove();
                        }
                    }
                    if (extraTimes == null) {
                        times.add(et);
                    } else {
                        times.addAll(extraTimes);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return times;
    }

    // Splits the existing time1 around the overlapping time2; time2 is kept whole.
    private ExtraTime[] addExtraTimes(ExtraTime time1, ExtraTime time2) {
        ExtraTime[] times;
        // Case where time1 starts first. If it also stops first, the result is its head up to
        // time2's start plus time2; for example, 10–12 with 11–13 gives 10–11 and 11–13. Otherwise
        // time2 sits inside it, so the result is head, time2 and tail; for example, 10–14 with
        // 11–12 gives 10–11, 11–12 and 12–14.
        if (time1.getTimeStart() < time2.getTimeStart()) {
            if (time1.getTimeStop() < time2.getTimeStop()) {
                // Setters are only called on newly constructed ExtraTime objects, never on time1
                // or time2 themselves.
                ExtraTime start = new ExtraTime(time1);
                start.setTimeStop(time2.getTimeStart());
                times = new ExtraTime[2];
                times[0] = start;
                times[1] = new ExtraTime(time2);
            } else {
                ExtraTime start = new ExtraTime(time1);
                start.setTimeStop(time2.getTimeStart());
                ExtraTime end = new ExtraTime(time1);
                end.setTimeStart(time2.getTimeStop());
                times = new ExtraTime[3];
                times[0] = start;
                times[1] = new ExtraTime(time2);
                times[2] = end;
            }
        } else if (time1.getTimeStart() == time2.getTimeStart()) {
            if (time1.getTimeStop() > time2.getTimeStop()) {
                ExtraTime copy = new ExtraTime(time2);
                ExtraTime copy2 = new ExtraTime(time1);
                copy2.setTimeStart(time2.getTimeStop());
                times = new ExtraTime[2];
                times[0] = copy;
                times[1] = copy2;
            } else {
                times = new ExtraTime[1];
                times[0] = new ExtraTime(time2);
            }
        } else {
            if (time1.getTimeStop() > time2.getTimeStop()) {
                ExtraTime copy = new ExtraTime(time2);
                ExtraTime copy2 = new ExtraTime(time1);
                copy2.setTimeStart(copy.getTimeStop());
                times = new ExtraTime[2];
                times[0] = copy;
                times[1] = copy2;
            } else {
                times = new ExtraTime[1];
                times[0] = new ExtraTime(time2);
            }
        }
        return times;
    }

    @Override
    protected ApiResponse processWeekProgramInBackground(ApiResponse response, Stylist stylist, Date anchorDate) {
        if (response.code == 200) {
            try {
                JSONObject jObject = (JSONObject) response.data;
                List<Model> list = new ArrayList<>();
                // Seconds are converted to milliseconds. The multiplication is done in long, since
                // getLong returns a long.
                Date serverDate = new Date(jObject.getLong("server_date") * 1000);
                Calendar c = Calendar.getInstance();
                // Here the hour bounds are read once from the top-level object rather than per
                // column.
                if (jObject.optInt("first_hour", 7) != mFirstHour) {
                    mFirstHour = jObject.optInt("first_hour", 7);
                }
                if (jObject.optInt("last_hour", 23) != mLastHour) {
                    mLastHour = jObject.optInt("last_hour", 23);
                }
                JSONArray jSchedules = jObject.getJSONArray("week_schedule");
                for (int i = 0; i < jSchedules.length(); i++) {
                    // c is reset each day because the hour parsing below reuses it. Column i is
                    // server_date plus i days; for example, i = 3 falls three days after the
                    // server date, at the same time of day.
                    c.setTime(serverDate);
                    c.add(Calendar.DAY_OF_WEEK, i);
                    Date date = c.getTime();
                    JSONObject jSchedule = jSchedules.getJSONObject(i);
                    JSONArray jAppointments = jSchedule.getJSONArray("appointments");
                    List<CalendarItemModel> items = new ArrayList<>();
                    for (int j = 0; j < jAppointments.length(); j++) {
                        Appointment appointment = new Appointment(jAppointments.getJSONObject(j));
                        if (!appointment.isCanceled() || mShouldShowCanceledAppointments) {
                            for (AppointmentService service : appointment.getServices()) {
                                // All services in the week view are tagged with the single stylist
                                // passed in.
                                service.setStylist(stylist);
                                items.add(service);
                            }
                        }
                    }
                    items.addAll(parseExtraTime(jSchedule.getJSONArray("additional_time")));
                    CalendarColumn column = new CalendarColumn();
                    column.setItems(items);
                    column.setTimeOfDay(date.getTime());
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    String hourStart = jSchedule.getString("hour_start");
                    // org.json's getString returns "null" for a JSON null, so a day without hours
                    // leaves that column's bounds unset instead of logging a parse failure.
                    if (!hourStart.equals("null")) {
                        try {
                            c.setTime(format.parse(hourStart));
                            column.setStartHour(c.get(Calendar.HOUR_OF_DAY));
                            column.setStartMinute(c.get(Calendar.MINUTE));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    String hourStop = jSchedule.getString("hour_stop");
                    if (!hourStop.equals("null")) {
                        try {
                            c.setTime(format.parse(hourStop));
                            column.setEndHour(c.get(Calendar.HOUR_OF_DAY));
                            column.setEndMinute(c.get(Calendar.MINUTE));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Model model = new Model();
                    model.column = column;
                    model.date = date;
                    model.stylist = stylist;
                    list.add(model);
                }
                response.data = list;
            } catch (Exception e) {
                e.printStackTrace();
                response.code = 0;
            }
        }
        return response;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_nav_left:
                offsetPeriod(-1);
                break;
            case R.id.btn_nav_right:
                offsetPeriod(1);
                break;
        }
    }

    /**
     * Moves mCurrentDate by 7 days in week mode and 1 day otherwise; only the sign of direction
     * matters. For example, week mode with -1 on a Wednesday asks for the Wednesday a week
     * earlier. Reloading is left to the activity's changeDate.
     */
    private void offsetPeriod(int direction) {
        int days;
        if (mCurrentPeriod == CalendarActivity.Period.WEEK) {
            days = 7;
        } else {
            days = 1;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(mCurrentDate);
        if (direction < 0) {
            c.add(Calendar.DAY_OF_MONTH, -days);
        } else {
            c.add(Calendar.DAY_OF_MONTH, days);
        }
        getCalendarActivity().changeDate(c.getTime());
    }

    @Override
    public void onHorizontalFling(boolean left) {
        if (mCurrentPeriod == CalendarActivity.Period.WEEK) {
            offsetPeriod(left ? 1 : -1);
        }
    }

    @Override
    public void onCellClick(final int column, int row, final long millisFromMidnight, final List<CalendarItemModel> items, final int foregroundIndex,
                            final List<CalendarItemModel> backgroundItems, boolean isBackground, final Point point) {
        // Ignores taps while a popup is open, so at most one menu exists at a time.
        if (mMenu != null) {
            return;
        }
        if (!isBackground) {
            // The item is passed only when foregroundIndex is a valid index; otherwise the cell
            // itself is selected with no item.
            mCalendarView.selectItem(column, row, foregroundIndex >= 0 && foregroundIndex < items.size() ? items.get(foregroundIndex) : null);
            if (foregroundIndex >= 0) {
                // A crowded cell with more than three items opens the list activity, dated by the
                // first item's start, instead of a menu. The selection is cleared at once because
                // no popup will dismiss it.
                if (items.size() > 3) {
                    Intent i = new Intent(getActivity(), AppointmentsListActivity.class);
                    i.putExtra("date", new Date(items.get(0).getTimeStart()));
                    i.putExtra("appointments", new ArrayList<>(items));
                    startActivityForResult(i, REQUEST_APPOINTMENT);
                    mCalendarView.clearSelection();
                } else {
                    final CalendarItemModel model = items.get(foregroundIndex);
                    // Only appointment and extra-time items get a menu here.
                    switch (model.getItemType()) {
                        case CalendarItemModel.TYPE_APPOINTMENT:
                            final AppointmentService app = (AppointmentService) model;
                            mMenu = new MenuPopup(getActivity(), R.array.calendar_appointment_menu);
                            mMenu.setOnItemSelectedListener(new MenuPopup.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(MenuPopup menuPopup, int index) {
                                    // Menu positions follow the calendar_appointment_menu array: 0
                                    // opens the appointment, 1 starts a new appointment at the
                                    // tapped time, 2 and 3 set the client status, 4 cancels, and 5
                                    // opens client notification.
                                    switch (index) {
                                        case 0:
                                            Intent intent = AppointmentActivity.getActivityIntent(getActivity(), null, null, app);
                                            startActivityForResult(intent, REQUEST_APPOINTMENT);
                                            break;
                                        case 1:
                                            addAppointment(column, millisFromMidnight);
                                            break;
                                        case 2:
                                            // The status request is only sent when the status
                                            // actually changes.
                                            if (app.getAppointment().getClientStatus() != Appointment.CLIENT_STATUS_DID_SHOW) {
                                                changeAppointmentClientStatus(app.getAppointment(), Appointment.CLIENT_STATUS_DID_SHOW);
                                            }
                                            break;
                                        case 3:
                                            if (app.getAppointment().getClientStatus() != Appointment.CLIENT_STATUS_DID_NOT_SHOW) {
                                                changeAppointmentClientStatus(app.getAppointment(), Appointment.CLIENT_STATUS_DID_NOT_SHOW);
                                            }
                                            break;
                                        case 4:
                                            final AlertDialogFragment cancel;
                                            // Appointments with more than one group get a third
                                            // button, which cancels only this service through the
                                            // neutral choice.
                                            if (app.getAppointment().getNumberOfGroups() > 1) {
                                                cancel = AlertDialogFragment.newInstance(0, null, getString(R.string.confirm_cancel_appointment),
                                                        getString(R.string.yes), getString(R.string.no), getString(R.string.cancel_current_appointment));
                                            } else {
                                                cancel = AlertDialogFragment.newInstance(0, null, getString(R.string.confirm_cancel_appointment),
                                                        getString(R.string.yes), getString(R.string.no));

                                            }
                                            cancel.setOnDismissListener(new BaseDialogFragment.OnDismissListener() {
                                                @Override
                                                public void onDialogDismiss(int requestCode, int which) {
                                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                                        // A running cancel task of the same kind is
                                                        // cancelled without interrupting, and the field then
                                                        // holds the new task.
                                                        if (mCancelAppointmentTask != null) {
                                                            mCancelAppointmentTask.cancel(false);
                                                        }
                                                        mCancelAppointmentTask = new CancelAppointmentTask(app.getAppointment());
                                                        mCancelAppointmentTask.execute();
                                                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                                                        if (mCancelAppointmentServiceTask != null) {
                                                            mCancelAppointmentServiceTask.cancel(false);
                                                        }
                                                        mCancelAppointmentServiceTask = new CancelAppointmentServiceTask(app);
                                                        mCancelAppointmentServiceTask.execute();
                                                    }
                                                }
                                            });
                                            cancel.show(getChildFragmentManager(), null);
                                            break;
                                        case 5:
                                            notifyClients(column, millisFromMidnight);
                                            break;
                                    }
                                }
                            });
                            // Dismissing clears the grid selection and mMenu, which lets the next
                            // tap open a menu again. Every popup branch installs the same
                            // listener.
                            mMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    mCalendarView.clearSelection();
                                    mMenu = null;
                                }
                            });
                            mMenu.showAtLocation(mCalendarView, Gravity.NO_GRAVITY, point.x, point.y);
                            break;
                        case CalendarItemModel.TYPE_EXTRA_TIME:
                            final ExtraTime time = (ExtraTime) model;
                            mMenu = new MenuPopup(getActivity(), R.array.calendar_extra_time_menu);
                            mMenu.setOnItemSelectedListener(new MenuPopup.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(MenuPopup menuPopup, int index) {
                                    // The extra-time menu has one action at index 0: confirm, then
                                    // cancel the block by its id.
                                    if (index == 0) {
                                        AlertDialogFragment cancel = AlertDialogFragment.newInstance(0, null, getString(R.string.confirm_cancel_extra_time),
                                                getString(R.string.yes), getString(R.string.no));
                                        cancel.setOnDismissListener(new BaseDialogFragment.OnDismissListener() {
                                            @Override
                                            public void onDialogDismiss(int requestCode, int which) {
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    if (mCancelTimeTask != null) {
                                                        mCancelTimeTask.cancel(false);
                                                    }
                                                    mCancelTimeTask = new CancelExtraTimeTask(time.getId());
                                                    mCancelTimeTask.execute();
                                                }
                                            }
                                        });
                                        cancel.show(getChildFragmentManager(), null);
                                    }
                                }
                            });
                            mMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    mCalendarView.clearSelection();
                                    mMenu = null;
                                }
                            });
                            mMenu.showAtLocation(mCalendarView, Gravity.NO_GRAVITY, point.x, point.y);
                            break;
                    }
                }
            } else {
                // Empty-cell menu: 0 adds an appointment, 1 adds extra time, and 2 notifies
                // clients, all at the tapped time.
                mMenu = new MenuPopup(getActivity(), R.array.calendar_empty_menu);
                mMenu.setOnItemSelectedListener(new MenuPopup.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(MenuPopup menuPopup, int index) {
                        switch (index) {
                            case 0:
                                addAppointment(column, millisFromMidnight);
                                break;
                            case 1:
                                addExtraTime(column, millisFromMidnight);
                                break;
                            case 2:
                                notifyClients(column, millisFromMidnight);
                                break;
                        }
                    }
                });
                mMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        mCalendarView.clearSelection();
                        mMenu = null;
                    }
                });
                mMenu.showAtLocation(mCalendarView, Gravity.NO_GRAVITY, point.x, point.y);
            }
        } else {
            final Intent i = new Intent(getActivity(), AppointmentsListActivity.class);
            // This appends the background items into the list the view passed in. items must be
            // non-empty, because its first element dates the list.
            items.addAll(backgroundItems);
            i.putExtra("date", new Date(items.get(0).getTimeStart()));
            i.putExtra("appointments", new ArrayList<>(items));
            startActivityForResult(i, REQUEST_APPOINTMENT);
            mCalendarView.clearSelection();
        }
    }

    /**
     * The start time is the column's date reset to local midnight plus the tapped offset. For
     * example, 34,200,000 ms gives 09:30 on that day. The int cast holds because a day is
     * 86,400,000 ms, well under Integer.MAX_VALUE.
     */
    private void addExtraTime(int column, long millisFromMidnight) {
        Model model = mData.get(column);
        Calendar c = Calendar.getInstance();
        c.setTime(model.date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MILLISECOND, (int) millisFromMidnight);
        Intent i = ExtraTimeActivity.getActivityIntent(getActivity(), c.getTime(), model.stylist, null);
        startActivityForResult(i, REQUEST_EXTRA_TIME);
    }

    /**
     * Builds the time the same way as addExtraTime and pre-fills the column's stylist. In week
     * mode that is the same stylist for every column.
     */
    private void addAppointment(int column, long millisTime) {
        Model model = mData.get(column);
        Calendar c = Calendar.getInstance();
        c.setTime(model.date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MILLISECOND, (int) millisTime);
        Intent i = AppointmentActivity.getActivityIntent(getActivity(), c.getTime(), model.stylist, null);
        startActivityForResult(i, REQUEST_APPOINTMENT);
    }

    /**
     * Collects the column's appointment services that end at or after the tapped time. For a tap
     * at 14:00, a 13:00–14:30 service and one ending exactly at 14:00 are included, but
     * 12:00–13:30 is not. If nothing matches, an info dialog is shown instead of opening the
     * notify screen.
     */
    private void notifyClients(int column, long millisTime) {
        Model model = mData.get(column);
        Calendar c = Calendar.getInstance();
        c.setTime(model.date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MILLISECOND, (int) millisTime);
        ArrayList<AppointmentService> services = new ArrayList<>();
        for (CalendarItemModel item : model.column.getItems()) {
            // The cast is only reached after the type check, so it only applies to appointment
            // items.
            if (item.getItemType() == CalendarItemModel.TYPE_APPOINTMENT && item.getTimeStop() >= c.getTimeInMillis()) {
                services.add(((AppointmentService) item));
            }
        }
        if (services.isEmpty()) {
            showInfoDialog(getString(R.string.no_appointments));
        } else {
            startActivity(NotifyClientsActivity.getIntent(getActivity(), c.getTime(), services));
        }
    }

    /**
     * One grid column: the day it shows, its items and working hours, and the stylist used when
     * creating items from it.
     */
    private static class Model {
        public Date date;
        CalendarColumn column;
        public Stylist stylist;
    }

    private View.OnClickListener mHeaderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HeaderViewHolder holder = (HeaderViewHolder) v.getTag();
            if (mCurrentPeriod == CalendarActivity.Period.DAY) {
                getCalendarActivity().selectStylist(holder.model.stylist);
            } else {
                getCalendarActivity().changePeriod(CalendarActivity.Period.DAY);
                getCalendarActivity().changeDate(holder.model.date);
            }
        }
    };

    /**
     * Stored as the header view's tag. model is rebound on every getHeaderView call, so a recycled
     * header acts on the column it currently shows.
     */
    private static class HeaderViewHolder {
        public ImageView icon;
        public TextView text;
        Model model;
    }

    /**
     * Reads mData live on every call, so it reflects the list only as of the last
     * notifyDataSetChanged.
     */
    private class CalendarAdapter extends CalendarView.Adapter {

        @Override
        public int getColumnsCount() {
            return mData.size();
        }

        @Override
        public View getHeaderView(int index, View convertView, ViewGroup parent) {
            // Indexes past the data get no header.
            if (index < mData.size()) {
                if (convertView == null) {
                    FragmentActivity activity = getActivity();
                    // A fragment detached from its activity cannot inflate, so no header is
                    // returned.
                    if (activity == null) {
                        return null;
                    }
                    convertView = activity.getLayoutInflater().inflate(R.layout.calendar_header_item, parent, false);
                    HeaderViewHolder holder = new HeaderViewHolder();
                    convertView.setTag(holder);
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    holder.text = (TextView) convertView.findViewById(R.id.text);
                    convertView.setOnClickListener(mHeaderClickListener);
                }
                if (convertView != null) {
                    HeaderViewHolder holder = (HeaderViewHolder) convertView.getTag();
                    Model model = mData.get(index);
                    holder.model = model;
                    switch (mCurrentPeriod) {
                        case DAY:
                            holder.icon.setVisibility(View.VISIBLE);
                            // A missing image can be either Java null or the "null" string from
                            // the JSON; both show the default picture.
                            if (model.stylist.getImage() == null || model.stylist.getImage().equals("null")) {
                                holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.stilist_default_image));
                            } else {
                                ImageLoader.getInstance().displayImage(model.stylist.getImage(), holder.icon);
                            }
                            holder.text.setText(model.stylist.getName());
                            break;
                        case WEEK:
                            holder.icon.setVisibility(View.GONE);
                            // The bitmap is cleared so a recycled header does not keep a stylist
                            // photo while hidden in week mode.
                            holder.icon.setImageBitmap(null);
                            holder.text.setText(mDateFormat.format(model.date));
                            break;
                    }
                    convertView.invalidate();
                }
                return convertView;
            }
            return null;
        }

        @Override
        public CalendarColumn getElementsForColumn(int index) {
            // No bounds check here: index must be below getColumnsCount.
            return mData.get(index).column;
        }

        @Override
        public View getNavigationView(ViewGroup parent) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return null;
            }
            View view = activity.getLayoutInflater().inflate(R.layout.calendar_navigation, parent, false);
            view.findViewById(R.id.btn_nav_left).setOnClickListener(CalendarFragment.this);
            view.findViewById(R.id.btn_nav_right).setOnClickListener(CalendarFragment.this);
            return view;
        }
    }
}
