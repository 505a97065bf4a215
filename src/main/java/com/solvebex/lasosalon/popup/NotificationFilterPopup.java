/*
 * Shows a notification filter with a stylist selection and a date range, and keeps its widgets in
 * step with a shared CommentsFragment.FilterValues object. Check boxes, date fields and date
 * dialogs write into mFilter and then call updatePopup, which redraws the stylist count, the date
 * texts and the apply and reset buttons from it. Choosing stylists is handed to the owning
 * fragment through RequestStylistFilterListener, and updateFilter lets the owner push a filter
 * object back in. Apply and reset cast the fragment to NotificationsFragment, so the fragment
 * passed in must be that type and must also implement the listener.
 */
package com.solvebex.lasosalon.popup;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.BaseActivity;
import com.solvebex.lasosalon.fragments.CommentsFragment;
import com.solvebex.lasosalon.fragments.Fragment;
import com.solvebex.lasosalon.fragments.NotificationsFragment;
import com.solvebex.lasosalon.fragments.dialogs.DateDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;

public class NotificationFilterPopup extends PopupWindow {

    public static final int FILTER_STYLIST_REQUEST = 1;
    /**
     * Dates show as two-digit day, month and year separated by slashes, using the device's default
     * locale.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd'/'MM'/'yy", Locale.getDefault());

    private Fragment mFragment;
    private CommentsFragment.FilterValues mFilter;
    private TextView mResetFilters;
    private Button mApplyFilters;
    private TextView mFromDate;
    private TextView mToDate;
    private CheckBox mDateFilterCheck;
    private CheckBox mStylistFilterCheck;
    private TextView mStylistFilterSelected;
    /**
     * This holds the owning fragment, cast in the constructor. A tap on the stylist row asks it to
     * open the stylist chooser.
     */
    private RequestStylistFilterListener mStylistFilterRequest;

    public NotificationFilterPopup(Context context) {
        super(context);
    }

    public NotificationFilterPopup(Fragment fragment, CommentsFragment.FilterValues filter) {
        super(fragment.getActivity());
        mFilter = filter;
        BaseActivity activity = (BaseActivity) fragment.getActivity();
        mFragment = fragment;
        if (activity != null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View view = inflater.inflate(R.layout.filter_notifications, null);
                mStylistFilterCheck = (CheckBox) view.findViewById(R.id.stylist_filter_check);
                mStylistFilterCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing to an empty set rather than null makes updatePopup untick the
                        // box and hide the count.
                        mFilter.setStylists(new HashSet<>());
                        updatePopup();
                    }
                });
                RelativeLayout filterStylist =
                        (RelativeLayout) view.findViewById(R.id.filter_stylist);
                mStylistFilterSelected = (TextView) view.findViewById(R.id.stylist_filter_selected);
                filterStylist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The field is read at tap time, so it is already set here even though it
                        // is assigned after this listener is created.
                        mStylistFilterRequest.openStylistFilterPopup(mFilter);
                    }
                });
                mDateFilterCheck = (CheckBox) view.findViewById(R.id.date_filter_check);
                mDateFilterCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mFilter.setStartDate(null);
                        mFilter.setEndDate(null);
                        updatePopup();
                    }
                });
                RelativeLayout filterDate = (RelativeLayout) view.findViewById(R.id.filter_date);
                // BOTH has no case in onClick, so a tap on the row itself only redraws the popup.
                filterDate.setOnClickListener(new OnDateClickListener(OnDateClickListener.BOTH));
                mFromDate = (TextView) view.findViewById(R.id.date_from);
                mFromDate.setOnClickListener(new OnDateClickListener(OnDateClickListener.FROM));
                mToDate = (TextView) view.findViewById(R.id.date_to);
                mToDate.setOnClickListener(new OnDateClickListener(OnDateClickListener.TO));
                mApplyFilters = (Button) view.findViewById(R.id.apply_filters);
                // Apply and reset both start hidden; updatePopup then sets them from the filter.
                mApplyFilters.setVisibility(View.GONE);
                mApplyFilters.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The filter is marked as set before it is passed on. No redraw happens
                        // here.
                        mFilter.setSet(true);
                        ((NotificationsFragment) mFragment).updateFilter(mFilter);
                    }
                });
                mResetFilters = (TextView) view.findViewById(R.id.reset_filters);
                mResetFilters.setVisibility(View.GONE);
                mResetFilters.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // mFilter now points at the new empty filter, so later edits in this popup
                        // go to that object.
                        mFilter = new CommentsFragment.FilterValues();
                        ((NotificationsFragment) mFragment).updateFilter(mFilter);
                    }
                });
                setContentView(view);
            }

            setWidth(activity.getResources().getDimensionPixelSize(R.dimen.filter_popup_width));
            setOutsideTouchable(true);
            setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.popup_gray_back));
        }
        setWindowLayoutMode(0, WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // This cast throws ClassCastException if the fragment does not implement
        // RequestStylistFilterListener.
        mStylistFilterRequest = (RequestStylistFilterListener)mFragment;
        updatePopup();
    }

    private void updatePopup() {
        // A null stylist set leaves the stylist check box and count exactly as they were.
        if (mFilter.getStylists() != null) {
            if (mFilter.getStylists().isEmpty()){
                mStylistFilterCheck.setChecked(false);
                mStylistFilterSelected.setVisibility(View.GONE);
            }else {
                mStylistFilterCheck.setChecked(true);
                mStylistFilterSelected.setVisibility(View.VISIBLE);
                // The count fills the R.string.selected format string; for example, three stylists
                // put 3 into it.
                mStylistFilterSelected.setText(String.format(mFragment.getString(R.string.selected), mFilter.getStylists().size()));
            }
        }
        // With no date at either end the box is unticked and both texts are empty.
        mDateFilterCheck.setChecked(false);
        mFromDate.setText("");
        mToDate.setText("");
        // Either date on its own is enough to tick the box.
        if (mFilter.getStartDate() != null) {
            mDateFilterCheck.setChecked(true);
            mFromDate.setText(mDateFormat.format(mFilter.getStartDate()));
        }
        if (mFilter.getEndDate() != null) {
            mDateFilterCheck.setChecked(true);
            mToDate.setText(mDateFormat.format(mFilter.getEndDate()));
        }
        // When neither isSet() nor isNewFilter() is true, only apply is made visible, and reset
        // keeps its previous visibility.
        if (mFilter.isSet()) {
            mResetFilters.setVisibility(View.VISIBLE);
            mApplyFilters.setVisibility(View.GONE);
        } else if (mFilter.isNewFilter()) {
            mApplyFilters.setVisibility(View.GONE);
            mResetFilters.setVisibility(View.GONE);
        } else {
            mApplyFilters.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets the owner swap in a filter object and redraw. Later edits in this popup go to the new
     * object.
     */
    public void updateFilter(CommentsFragment.FilterValues filter){
        mFilter=filter;
        updatePopup();
    }

    /**
     * Opens a date dialog for one end of the range and stores the picked day in mFilter. FROM
     * edits the start, TO edits the end, and BOTH opens no dialog.
     */
    public class OnDateClickListener implements View.OnClickListener{

        public static final int FROM = 0;
        static final int TO = 1;
        static final int BOTH = 2;

        private Date mToday;
        private Date mStartDate;
        private Date mEndDate;
        private int mType;

        OnDateClickListener(int type){
            mType = type;
            // Today is taken when the listener is created, which happens while the popup is built,
            // not when a field is tapped.
            mToday = new Date();
            // These copies are read again from mFilter in each show method, so the dialog always
            // gets the current dates.
            mStartDate = mFilter.getStartDate();
            mEndDate = mFilter.getEndDate();
        }

        @Override
        public void onClick(View view) {
            switch (mType){
                case FROM:
                    showStartDatePopup();
                    break;
                case TO:
                    showEndDatePopup();
                    break;
            }
            // For BOTH this redraw is all that happens. For FROM and TO it runs before any date is
            // picked, and the dialog listener redraws again afterwards.
            updatePopup();
        }

        private void showStartDatePopup() {
            FragmentManager fragmentManager = mFragment.getFragmentManager();
            if (fragmentManager != null) {
                mStartDate = mFilter.getStartDate();

                mEndDate = mFilter.getEndDate();

                DateDialogFragment dateDialog;
                // The dialog arguments depend on which ends are set. With both set it gets start
                // then end; with start only, start then today; with end only, the end twice; with
                // neither, today twice.
                if (mStartDate != null) {
                    if (mEndDate != null) {
                        dateDialog = DateDialogFragment.newInstance(0, "Date",
                                mStartDate, null, mEndDate, false);
                    } else {
                        dateDialog = DateDialogFragment.newInstance(0, "Date",
                                mStartDate, null, mToday, false);
                    }
                } else {
                    if (mEndDate != null) dateDialog = DateDialogFragment.newInstance(0,
                            "Date", mEndDate, null, mEndDate, false);
                    else dateDialog = DateDialogFragment.newInstance(0, "Date",
                            mToday, null, mToday, false);
                }
                // The change listener is attached after show, and the picked date comes back only
                // through it.
                dateDialog.show(fragmentManager, "date picker");
                dateDialog.setOnDateChangedListener(new DateDialogFragment.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(Date date) {
                        Calendar calendar = new GregorianCalendar(Locale.getDefault());
                        calendar.setTime(date);
                        // The start is moved to 00:00:00.000 so the whole first day falls inside
                        // the range.
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        mFilter.setStartDate(calendar.getTime());
                        updatePopup();
                    }
                });
            }
        }

        private void showEndDatePopup() {
            FragmentManager fragmentManager = mFragment.getFragmentManager();
            if (fragmentManager != null) {
                mEndDate = mFilter.getEndDate();
                mStartDate = mFilter.getStartDate();
                DateDialogFragment dateDialog;
                // Here the start date, when set, goes in the fourth argument and today is always
                // the fifth. The third argument is the end date, or today when no end is set.
                if (mEndDate != null) {
                    if (mStartDate != null) {
                        dateDialog = DateDialogFragment.newInstance(0, null,
                                mEndDate, mStartDate, mToday, false);
                    } else {
                        dateDialog = DateDialogFragment.newInstance(0, null,
                                mEndDate, null, mToday, false);
                    }
                } else {
                    if (mStartDate != null) {
                        dateDialog = DateDialogFragment.newInstance(0, null,
                                mToday, mStartDate, mToday, false);
                    } else {
                        dateDialog = DateDialogFragment.newInstance(0, null,
                                mToday, null, mToday, false);
                    }
                }
                dateDialog.show(fragmentManager, "date picker");
                dateDialog.setOnDateChangedListener(new DateDialogFragment.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(Date date) {
                        Calendar calendar = new GregorianCalendar(Locale.getDefault());
                        calendar.setTime(date);
                        // The end becomes 23:59:59.000 of the picked day, so the range covers that
                        // whole last day up to its final full second.
                        calendar.set(Calendar.HOUR_OF_DAY, 23);
                        calendar.set(Calendar.MINUTE, 59);
                        calendar.set(Calendar.SECOND, 59);
                        calendar.set(Calendar.MILLISECOND, 0);
                        mFilter.setEndDate(calendar.getTime());
                        updatePopup();
                    }
                });
            }
        }
    }

    /**
     * This is implemented by the owning fragment, and is called with the live filter object
     * whenever the stylist row is tapped.
     */
    public interface RequestStylistFilterListener{
        void openStylistFilterPopup(CommentsFragment.FilterValues filter);
    }
}
