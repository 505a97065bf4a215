/*
 * Shows the calendar's appointments as a scrolling list, either one day for every stylist or one
 * week for a single stylist grouped by day. The overridden processDayProgramInBackground and
 * processWeekProgramInBackground turn the server JSON into a flat list of Model rows and store it
 * back in the response. refreshScreen then copies that list into mAppointments, which ListAdapter
 * reads directly to bind each row. Tapping a row records the touch point, converts it to list
 * coordinates and opens a MenuPopup; its actions start the appointment editor, change the client's
 * attendance, run the cancel tasks or open client notification. A mostly horizontal fling asks the
 * activity to move the date back or forward by one day or seven days.
 */
package com.solvebex.lasosalon.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.AppointmentActivity;
import com.solvebex.lasosalon.activity.CalendarActivity;
import com.solvebex.lasosalon.activity.NotifyClientsActivity;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.fragments.dialogs.AlertDialogFragment;
import com.solvebex.lasosalon.fragments.dialogs.BaseDialogFragment;
import com.solvebex.lasosalon.models.Appointment;
import com.solvebex.lasosalon.models.AppointmentService;
import com.solvebex.lasosalon.models.Service;
import com.solvebex.lasosalon.models.Stylist;
import com.solvebex.lasosalon.popup.MenuPopup;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List view of the calendar; loading, refresh and the cancel and status tasks come from
 * BaseAppointmentFragment, and this class only parses, stores and draws rows.
 */
public class ListFragment extends BaseAppointmentFragment {

    /**
     * Rows currently shown; the adapter reads this list directly, so it is refilled in place with
     * clear and addAll rather than replaced.
     */
    private List<Model> mAppointments = new ArrayList<>();

    /**
     * A new adapter is also made in onCreateView, and that is the instance bound to the list.
     */
    private ListAdapter mAdapter = new ListAdapter();

    private ListView mListView;
    private View mEmptyView;

    /**
     * Day header for week rows: full weekday name, two-digit day and short month, for example
     * "Monday, 05 Mar" in an English locale.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("EEEE, dd MMM", Locale.getDefault());
    /**
     * The popup now open; while it is non-null, onCellClick ignores taps, and each popup's dismiss
     * listener sets it back to null.
     */
    private MenuPopup mMenu;
    private GestureDetector mGestureDetector;
    /**
     * Last touch-down position, written by the gesture detector and by each row's touch listener
     * and read by the row click handler; it is final and changed in place.
     */
    private final Point mLastPoint = new Point();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        // The refresh layout field is inherited; this fragment is its refresh listener, so a
        // pull-down triggers a reload of the current period.
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        mRefreshLayout.setOnRefreshListener(this);
        // The spinner cycles through two colours, each given twice.
        mRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.actionbar_background),
                getResources().getColor(R.color.pink_text),
                getResources().getColor(R.color.actionbar_background),
                getResources().getColor(R.color.pink_text));

        mListView = (ListView) view.findViewById(R.id.list);
        mEmptyView = view.findViewById(R.id.empty);

        mGestureDetector = new GestureDetector(container.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mLastPoint.set((int) e.getX(), (int) e.getY());
                return super.onDown(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A mostly horizontal swipe moves to the previous or next day/week
                if (Math.abs(velocityX) > Math.abs(velocityY * 2)) {
                    int step = 1;
                    // Week view jumps a whole week, so the new date falls in the next or previous
                    // week.
                    if (mCurrentPeriod == CalendarActivity.Period.WEEK)
                        step = 7;

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(mCurrentDate);
                    // Positive vx means the finger moved right, which goes back in time; a right
                    // swipe in week view from the 10th lands on the 3rd.
                    if (velocityX > 0)
                        calendar.add(Calendar.DATE, -step);
                    else
                        calendar.add(Calendar.DATE, step);
                    // The fragment does not change mCurrentDate itself; the activity receives the
                    // new date and is expected to reload.
                    getCalendarActivity().changeDate(calendar.getTime());
                    return true;
                }
                return false;
            }
        });
        // Touches go to the detector first; it reports true when a fling changes the date, which
        // keeps that event from the list, and false otherwise so scrolling works as usual.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        mAdapter = new ListAdapter();
        mListView.setAdapter(mAdapter);

        return view;
    }

    @Override
    protected void clearScreen() {
        // Can be called before the view exists, hence the null check on the list view.
        mAppointments.clear();
        mAdapter.notifyDataSetChanged();
        if (mListView != null)
            mListView.invalidateViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        switch (mCurrentPeriod) {
            case DAY:
                break;
            case WEEK:
                break;
        }
    }

    /**
     * Picks one of three menus: a placeholder row of an empty week day, a service of a canceled
     * appointment, or any other service. Only one popup can be open at a time, and the tapped cell
     * stays highlighted until it closes.
     */
    private void onCellClick(final Model data, final View v, Point point) {
        final AppointmentService app = data.mAppointment;

        if (mMenu != null)
            return;

        // Only the empty-day placeholders built in processWeekProgramInBackground have no service,
        // so this branch is reached only in week view.
        if (app == null) {
            mMenu = new MenuPopup(getActivity(), R.array.calendar_week_list_empty);
            mMenu.setOnItemSelectedListener(new MenuPopup.OnItemSelectedListener() {
                @Override
                public void onItemSelected(MenuPopup menu, int position) {
                    // Item 0 starts a new appointment on that row's day for that row's stylist;
                    // only the hour is set to 9, and the other fields come from the row's date.
                    if (position == 0) {
                        Calendar calendar = new GregorianCalendar();
                        calendar.setTime(data.getDate());
                        calendar.set(Calendar.HOUR_OF_DAY, 9);
                        Intent intent = AppointmentActivity.getActivityIntent(getActivity(),
                                calendar.getTime(),
                                data.getStylist(),
                                null);
                        startActivityForResult(intent, REQUEST_APPOINTMENT);
                    }
                }
            });
            mMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Clearing mMenu here is what lets the next tap open a menu again.
                    v.setBackground(null);
                    mMenu = null;
                }
            });
            v.setBackgroundResource(R.drawable.calendar_selection);
            mMenu.showAtLocation(mListView, Gravity.NO_GRAVITY, point.x, point.y);
        } else if (app.getAppointment().getStatus() == Appointment.STATUS_CANCELED_BY_CLIENT ||
                app.getAppointment().getStatus() == Appointment.STATUS_CANCELED_BY_SALON) {
            // A canceled appointment offers a single action: mark the client as having shown.
            mMenu = new MenuPopup(getActivity(), R.array.calendar_week_canceled_appointment);
            mMenu.setOnItemSelectedListener(new MenuPopup.OnItemSelectedListener() {
                @Override
                public void onItemSelected(MenuPopup menu, int position) {
                    switch (position) {
                        case 0:
                            changeAppointmentClientStatus(app.getAppointment(), Appointment.CLIENT_STATUS_DID_SHOW);
                            break;
                    }
                }
            });
            mMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    v.setBackground(null);
                    mMenu = null;
                }
            });
            v.setBackgroundResource(R.drawable.calendar_selection);
            mMenu.showAtLocation(mListView, Gravity.TOP | Gravity.START, point.x, point.y);
        } else {
            // Menu for live appointments: 0 edit, 1 book right after, 2 showed, 3 did not show, 4
            // cancel, 5 notify clients.
            mMenu = new MenuPopup(getActivity(), R.array.calendar_appointment_menu);
            mMenu.setOnItemSelectedListener(new MenuPopup.OnItemSelectedListener() {
                @Override
                public void onItemSelected(MenuPopup menu, int position) {
                    switch (position) {
                        case 0:
                            // Passing only the service opens the editor on the existing booking.
                            Intent intent = AppointmentActivity.getActivityIntent(getActivity(),
                                    null,
                                    null,
                                    app);
                            startActivityForResult(intent, REQUEST_APPOINTMENT);
                            break;
                        case 1:
                            // Books a new appointment that starts when this service ends, for the
                            // same stylist, so it follows on directly.
                            intent = AppointmentActivity.getActivityIntent(getActivity(),
                                    new Date(app.getTimeStop()),
                                    app.getStylist(),
                                    null);
                            startActivityForResult(intent, REQUEST_APPOINTMENT);
                            break;

                        case 2:
                            // Sends the change only when the status differs, so choosing the
                            // current status makes no request.
                            if (app.getAppointment().getClientStatus() != Appointment.CLIENT_STATUS_DID_SHOW)
                                changeAppointmentClientStatus(app.getAppointment(), Appointment.CLIENT_STATUS_DID_SHOW);
                            break;
                        case 3:
                            if (app.getAppointment().getClientStatus() != Appointment.CLIENT_STATUS_DID_NOT_SHOW)
                                changeAppointmentClientStatus(app.getAppointment(), Appointment.CLIENT_STATUS_DID_NOT_SHOW);
                            break;
                        case 4: {
                            AlertDialogFragment dialog;
                            // With more than one group the dialog gets a third, neutral button to
                            // cancel only this service; a single group gets yes and no only.
                            if (app.getAppointment().getNumberOfGroups() > 1) {
                                dialog = AlertDialogFragment.newInstance(0, null,
                                        getString(R.string.confirm_cancel_appointment),
                                        getString(R.string.yes), getString(R.string.no),
                                        getString(R.string.cancel_current_appointment));
                            } else
                                dialog = AlertDialogFragment.newInstance(0, null,
                                        getString(R.string.confirm_cancel_appointment),
                                        getString(R.string.yes), getString(R.string.no));

                            dialog.setOnDismissListener(new BaseDialogFragment.OnDismissListener() {
                                @Override
                                public void onDialogDismiss(int requestCode, int which) {
                                    // The positive button cancels the whole appointment and the
                                    // neutral one only this service. Any other result does nothing.
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // A running cancel task is told to stop without
                                            // interruption and replaced, so the field always
                                            // refers to the latest request.
                                            if (mCancelAppointmentTask != null)
                                                mCancelAppointmentTask.cancel(false);
                                            mCancelAppointmentTask = new CancelAppointmentTask(app.getAppointment());
                                            mCancelAppointmentTask.execute();
                                            break;
                                        case DialogInterface.BUTTON_NEUTRAL:
                                            if (mCancelAppointmentServiceTask != null)
                                                mCancelAppointmentServiceTask.cancel(false);
                                            mCancelAppointmentServiceTask = new CancelAppointmentServiceTask(app);
                                            mCancelAppointmentServiceTask.execute();
                                            break;
                                    }
                                }
                            });
                            // The fragment manager is null once the fragment is detached; then no
                            // dialog is shown.
                            if (getFragmentManager() != null)
                                dialog.show(getFragmentManager(), null);
                            break;
                        }
                        case 5:
                            // Collects every service row starting at or after the tapped one, the
                            // tapped one included; with rows at 9:00, 10:00 and 11:30 and a tap on
                            // 10:00, the list holds 10:00 and 11:30. In day view this covers all
                            // stylists.
                            ArrayList<AppointmentService> list = new ArrayList<>();
                            for (Model model : mAppointments)
                                if (model.getAppointment() != null
                                        && model.getAppointment().getTimeStart() >= app.getTimeStart())
                                    list.add(model.getAppointment());
                            if (!list.isEmpty()) {
                                intent = NotifyClientsActivity.getIntent(getActivity(), new Date(app.getTimeStart()), list);
                                startActivity(intent);
                            } else
                                showInfoDialog(getString(R.string.no_appointments));
                            break;
                    }
                }
            });
            mMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    v.setBackground(null);
                    mMenu = null;
                }
            });
            v.setBackgroundResource(R.drawable.calendar_selection);
            mMenu.showAtLocation(mListView, Gravity.TOP | Gravity.START, point.x, point.y);
        }
    }

    @Override
    protected void refreshScreen(Object result) {
        // A null result keeps the previous rows, but the list is still rebuilt and the empty view
        // updated.
        if (result != null) {
            List<Model> data = (List<Model>) result;
            mAppointments.clear();
            mAppointments.addAll(data);
        }

        // Resetting the adapter drops recycled row views; getView picks the day or week layout
        // only when inflating, so after a period change reused views would otherwise keep the
        // other period's layout.
        mListView.setAdapter(null);
        mListView.setAdapter(mAdapter);

        mEmptyView.setVisibility(mAppointments.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected ApiResponse processDayProgramInBackground(ApiResponse response, Date date) {
        // Failed responses pass through untouched, so the caller still sees the HTTP code.
        if (response.code != HttpURLConnection.HTTP_OK)
            return response;

        try {
            // Expected shape: an array with one object per stylist, each holding an "employe"
            // object and an "appointments" array.
            JSONArray stylists = (JSONArray) response.data;
            List<Model> list = new ArrayList<>();

            for (int i = 0; i < stylists.length(); i++) {
                JSONObject stylistObj = stylists.getJSONObject(i);
                Stylist stylist = new Stylist(stylistObj.getJSONObject("employe"));
                JSONArray array = stylistObj.getJSONArray("appointments");

                List<Model> stylistAppointments = new ArrayList<>();

                for (int appointmentIndex = 0; appointmentIndex < array.length(); appointmentIndex++) {
                    Appointment appointment = new Appointment(array.getJSONObject(appointmentIndex));
                    // Canceled appointments are dropped unless the shared setting asks to show
                    // them.
                    if (appointment.isCanceled() && !mShouldShowCanceledAppointments)
                        continue;
                    AppointmentService[] services = appointment.getServices();
                    for (int serviceIndex = 0; serviceIndex < services.length; serviceIndex++) {
                        AppointmentService service = services[serviceIndex];
                        service.setStylist(stylist);
                        // One row per service. The first and last flags follow the server order
                        // before sorting, and only the week binding reads them.
                        stylistAppointments.add(new Model(appointmentIndex == 0 && serviceIndex == 0,
                                appointmentIndex == array.length() - 1 && serviceIndex == services.length - 1,
                                date, service, stylist));
                    }
                }
                // Sorting within each stylist keeps stylists in server order while ordering their
                // services by AppointmentService.compareTo.
                Collections.sort(stylistAppointments);
                list.addAll(stylistAppointments);
            }

            // The raw JSON is replaced by the List of Model that refreshScreen casts back.
            response.data = list;
            return response;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Code 0 marks a parse failure; data still holds the raw JSON.
        response.code = 0;

        return response;
    }

    @Override
    protected ApiResponse processWeekProgramInBackground(ApiResponse response, Stylist stylist, Date date) {
        if (response.code != HttpURLConnection.HTTP_OK)
            return response;

        try {
            JSONObject data = (JSONObject) response.data;
            List<Model> list = new ArrayList<>();

            // server_date is in seconds and is taken as the first day of the week; 1700000000
            // becomes 1700000000000 ms.
            Date weekBegin = new Date(data.getLong("server_date") * 1000);
            Calendar calendar = Calendar.getInstance();

            JSONArray weekSchedule = data.getJSONArray("week_schedule");
            for (int day = 0; day < weekSchedule.length(); day++) {
                // Reset on each pass so the offset counts from the week start rather than adding
                // up: day 3 is always the start plus three days.
                calendar.setTime(weekBegin);
                calendar.add(Calendar.DAY_OF_WEEK, day);

                Date currentDate = calendar.getTime();
                JSONArray dayAppointments = weekSchedule.getJSONObject(day).getJSONArray("appointments");

                List<Model> dayData = new ArrayList<>();
                for (int i = 0; i < dayAppointments.length(); i++) {
                    Appointment appointment = new Appointment(dayAppointments.getJSONObject(i));
                    if (appointment.isCanceled() && !mShouldShowCanceledAppointments)
                        continue;
                    for (AppointmentService service : appointment.getServices()) {
                        service.setStylist(stylist);
                        // Flags start false and are set after sorting, when the real first and
                        // last rows are known.
                        dayData.add(new Model(false, false, currentDate, service, stylist));
                    }
                }
                Collections.sort(dayData);
                // A day with no services gets one placeholder row with no service and both flags
                // true, so each day in week_schedule shows a header row.
                if (!dayData.isEmpty()) {
                    dayData.get(0).setFirstInDay(true);
                    dayData.get(dayData.size() - 1).setLastInDay(true);
                } else
                    dayData.add(new Model(true, true, currentDate, null, stylist));
                list.addAll(dayData);
            }

            response.data = list;
            return response;
        } catch (Exception e) {
            e.printStackTrace();
        }

        response.code = 0;

        return response;
    }

    /**
     * One list row: a single appointment service with its stylist and day, or an empty-day
     * placeholder when the service is null. Labels are built once here, not on each bind.
     */
    private static class Model implements Comparable<Model> {
        private boolean mIsFirstInDay;
        private Stylist mStylist;
        private AppointmentService mAppointment;
        private Date mDate;
        private String mHourRange;
        private boolean mIsLastInDay;
        private String mServicesLabel;

        Model(boolean isFirstInDay, boolean isLastInDay, Date date, AppointmentService appointment, Stylist stylist) {
            super();

            mIsFirstInDay = isFirstInDay;
            mStylist = stylist;
            mAppointment = appointment;
            mDate = date;
            mIsLastInDay = isLastInDay;

            // Joins service names with ", ", skipping null entries; "Cut" and "Color" give "Cut,
            // Color, ", which the next step trims to "Cut, Color".
            StringBuilder builder = new StringBuilder();
            if (appointment != null)
                for (Service service : appointment.getServices()) {
                    if (service == null)
                        continue;
                    builder.append(service.getName());
                    builder.append(", ");
                }

            // Removes only the trailing separator; when no name was appended the label stays
            // empty.
            if (builder.length() > 2)
                builder.delete(builder.length() - 2, builder.length());

            mServicesLabel = builder.toString();

            // Placeholders get no hour range; rows with a service get "HH:mm - HH:mm", for example
            // "09:30 - 10:15".
            if (appointment != null) {
                SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
                mHourRange = format.format(new Date(appointment.getTimeStart())) +
                        " - " + format.format(new Date(appointment.getTimeStop()));
            }
        }

        @Override
        public int compareTo(@NonNull Model another) {
            // Rows with services order by AppointmentService.compareTo; if either row is a
            // placeholder they count as equal, and the stable sort leaves them where they were.
            if (getAppointment() != null && another.getAppointment() != null)
                return getAppointment().compareTo(another.getAppointment());

            return 0;
        }

        public AppointmentService getAppointment() {
            return mAppointment;
        }

        public Stylist getStylist() {
            return mStylist;
        }

        public Date getDate() {
            return mDate;
        }

        String getHourRange() {
            return mHourRange;
        }

        boolean isFirstInDay() {
            return mIsFirstInDay;
        }

        void setFirstInDay(boolean firstInDay) {
            mIsFirstInDay = firstInDay;
        }

        boolean isLastInDay() {
            return mIsLastInDay;
        }

        void setLastInDay(boolean lastInDay) {
            mIsLastInDay = lastInDay;
        }

        String getServicesLabel() {
            return mServicesLabel;
        }
    }

    /**
     * Child views cached per inflated row, plus the model now bound to it; the click listener is
     * created once per view and reads the model from here, so a recycled row acts on its current
     * data.
     */
    private static class ViewHolder {
        TextView day;
        public TextView client;
        public TextView time;
        public TextView services;
        public TextView stylist;
        Model model;
    }

    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAppointments.size();
        }

        @Override
        public Object getItem(int position) {
            return mAppointments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Placeholder rows have no service, so they all report id 0.
            return mAppointments.get(position).getAppointment() == null
                    ? 0 : mAppointments.get(position).getAppointment().getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // The layout is chosen only when inflating; refreshScreen discards recycled views
                // so the two layouts are not mixed.
                int layoutResource = mCurrentPeriod == CalendarActivity.Period.DAY
                        ? R.layout.calendar_list_item_day : R.layout.calendar_list_item_week;

                FragmentActivity activity = getActivity();
                // With no activity (fragment detached) nothing is inflated and null is returned.
                if (activity != null) {
                    view = activity.getLayoutInflater().inflate(layoutResource, parent, false);
                    ViewHolder holder = new ViewHolder();
                    view.setTag(holder);
                    holder.day = (TextView) view.findViewById(R.id.day);
                    holder.client = (TextView) view.findViewById(R.id.client);
                    holder.time = (TextView) view.findViewById(R.id.time);
                    holder.services = (TextView) view.findViewById(R.id.services);
                    holder.stylist = (TextView) view.findViewById(R.id.stylist);

                    View touchView = view.findViewById(R.id.touch_view);
                    // The touch view carries the same holder so its click handler can find the
                    // row's model.
                    touchView.setTag(holder);
                    touchView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only records where the finger went down; returning false lets the
                            // click still fire.
                            if (event.getAction() == MotionEvent.ACTION_DOWN)
                                mLastPoint.set((int) event.getX(), (int) event.getY());
                            return false;
                        }
                    });
                    touchView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Read at click time rather than captured, because the view may since
                            // have been rebound to another row.
                            final Model data = ((ViewHolder) v.getTag()).model;

                            int[] xy = new int[2];

                            // Convert the touch point from cell coordinates to list coordinates
                            Point point = new Point(mLastPoint.x, mLastPoint.y);
                            v.getLocationOnScreen(xy);
                            // Example: a touch at (40, 10) inside a cell on screen at (0, 300),
                            // with the list on screen at (0, 200), becomes (40, 110) in the list.
                            point.offset(xy[0], xy[1]);
                            mListView.getLocationOnScreen(xy);
                            point.offset(-xy[0], -xy[1]);
                            onCellClick(data, v, point);
                        }
                    });
                }
            }
            if (view != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                Model appointment = (Model) getItem(position);

                holder.model = appointment;

                // Row colour by status: either cancel status is red, active is blue, confirmed is
                // green, anything else grey.
                if (appointment.getAppointment() != null) {
                    int bgColorRes;
                    switch (appointment.getAppointment().getAppointment().getStatus()) {
                        case Appointment.STATUS_CANCELED_BY_SALON:
                        case Appointment.STATUS_CANCELED_BY_CLIENT:
                            bgColorRes = R.color.list_red;
                            break;

                        case Appointment.STATUS_ACTIVE:
                            bgColorRes = R.color.list_blue;
                            break;

                        case Appointment.STATUS_CONFIRMED:
                            bgColorRes = R.color.list_green;
                            break;

                        default:
                            bgColorRes = R.color.list_grey;
                    }
                    // Day rows also show the stylist, since several stylists share the list; week
                    // rows show one stylist and a day header instead.
                    switch (mCurrentPeriod) {
                        case DAY:
                            holder.time.setText(appointment.getHourRange());
                            holder.time.setBackgroundResource(bgColorRes);
                            holder.services.setText(appointment.getServicesLabel());
                            holder.services.setBackgroundResource(bgColorRes);
                            holder.client.setText(appointment.getAppointment().getAppointment().getClient().getName());
                            holder.client.setBackgroundResource(bgColorRes);
                            holder.stylist.setText(appointment.getStylist().getName());
                            holder.stylist.setBackgroundResource(bgColorRes);
                            break;

                        case WEEK:
                            // Only a day's first row shows the date; the others clear the text,
                            // because a recycled row may still hold an old header.
                            holder.day.setText(appointment.isFirstInDay() ? mDateFormat.format(appointment.getDate()) : null);
                            holder.day.setBackgroundResource(R.color.list_grey);
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.day.getLayoutParams();
                            // Only the day's last row gets a bottom margin, which draws the gap
                            // between days.
                            params.bottomMargin = appointment.isLastInDay() ? getResources().getDimensionPixelSize(R.dimen.calendar_list_item_border) : 0;
                            holder.day.setLayoutParams(params);
                            holder.time.setText(appointment.getHourRange());
                            holder.time.setBackgroundResource(bgColorRes);
                            holder.services.setText(appointment.getServicesLabel());
                            holder.services.setBackgroundResource(bgColorRes);
                            holder.client.setText(appointment.getAppointment().getAppointment().getClient().getName());
                            holder.client.setBackgroundResource(bgColorRes);
                            break;
                    }
                } else
                    switch (mCurrentPeriod) {
                        case WEEK:
                            holder.day.setText(appointment.isFirstInDay() ? mDateFormat.format(appointment.getDate()) : null);
                            holder.day.setBackgroundResource(R.color.list_grey);
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.day.getLayoutParams();
                            params.bottomMargin = appointment.isLastInDay() ? getResources().getDimensionPixelSize(R.dimen.calendar_list_item_border) : 0;
                            holder.day.setLayoutParams(params);
                            // Time and client are cleared, because the row may be recycled.
                            holder.time.setText(null);
                            holder.time.setBackgroundResource(R.color.list_grey);
                            holder.services.setText(getString(R.string.no_appointments_this_day));
                            holder.services.setBackgroundResource(R.color.list_grey);
                            holder.client.setText(null);
                            holder.client.setBackgroundResource(R.color.list_grey);
                            break;
                    }
            }
            return view;
        }
    }
}
