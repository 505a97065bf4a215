/*
 * Shows a date-range filter for messages and keeps its widgets in step with one shared
 * FilterValues object. The check box, the two date fields and the date dialogs all write into
 * mFilter and then call updatePopup, which redraws the check state, the date texts and the apply
 * and reset buttons from it. Apply marks the filter as set and hands it to the owning fragment,
 * which is cast to MessagesFragment. Reset swaps in a fresh FilterValues and hands that over
 * instead. The fragment's activity is cast to BaseActivity in the constructor.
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
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.BaseActivity;
import com.solvebex.lasosalon.fragments.Fragment;
import com.solvebex.lasosalon.fragments.MessagesFragment;
import com.solvebex.lasosalon.fragments.dialogs.DateDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MessageFilterPopup extends PopupWindow {

    /**
     * Dates show as two-digit day, month and year separated by slashes, using the device's default
     * locale.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd'/'MM'/'yy", Locale.getDefault());

    private Fragment mFragment;
    private MessagesFragment.FilterValues mFilter;
    private TextView mResetFilters;
    private Button mApplyFilters;
    private TextView mStartDate;
    private TextView mEndDate;
    private CheckBox mDateFilterCheck;

    /**
     * This constructor sets no content and no filter.
     */
    public MessageFilterPopup(Context context) {
        super(context);
    }

    public MessageFilterPopup(Fragment fragment, MessagesFragment.FilterValues filter) {
        super(fragment.getActivity());
        mFilter = filter;
        BaseActivity activity = (BaseActivity) fragment.getActivity();
        mFragment = fragment;
        // All view and window setup depends on the activity. Without it, only the layout mode and
        // focus below are applied.
        if (activity != null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View filterView = inflater.inflate(R.layout.filter_messages, null);
                mDateFilterCheck = (CheckBox) filterView.findViewById(R.id.date_filter_check);
                mDateFilterCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any click on the check clears both dates, and updatePopup then unticks it.
                        mFilter.setEndDate(null);
                        mFilter.setStartDate(null);
                        updatePopup();
                    }
                });
                mStartDate = (TextView) filterView.findViewById(R.id.date_from);
                mStartDate.setOnClickListener(
                        new OnDateClickListener(OnDateClickListener.FROM));
                mEndDate = (TextView) filterView.findViewById(R.id.date_to);
                mEndDate.setOnClickListener(
                        new OnDateClickListener(OnDateClickListener.TO));
                mApplyFilters = (Button) filterView.findViewById(R.id.apply_filters);
                mApplyFilters.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The filter is marked as set before it is passed on, so the next
                        // updatePopup shows reset and hides apply. No redraw happens here.
                        mFilter.setIsSet(true);
                        ((MessagesFragment) mFragment).updateFilter(mFilter);
                    }
                });
                mResetFilters = (TextView) filterView.findViewById(R.id.reset_filters);
                mResetFilters.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The popup's own field now points at the new empty filter, so later edits
                        // in this popup go to that object. updatePopup is not called here.
                        mFilter = new MessagesFragment.FilterValues();
                        ((MessagesFragment) mFragment).updateFilter(mFilter);
                    }
                });
                // Reset starts hidden until updatePopup decides its visibility from the filter.
                mResetFilters.setVisibility(View.GONE);
                setContentView(filterView);
            }

            setWidth(activity.getResources().getDimensionPixelSize(R.dimen.filter_popup_width));
            setOutsideTouchable(true);
            setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.popup_gray_back));
        }
        setWindowLayoutMode(0, WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // This draws the initial state from the filter passed in.
        updatePopup();
    }

    private void updatePopup() {
        // With no date at either end the box is unticked and both texts are empty.
        mDateFilterCheck.setChecked(false);
        mStartDate.setText("");
        mEndDate.setText("");
        // Either date on its own is enough to tick the box.
        if (mFilter.getStartDate() != null) {
            mDateFilterCheck.setChecked(true);
            mStartDate.setText(mDateFormat.format(mFilter.getStartDate()));
        }
        if (mFilter.getEndDate() != null) {
            mDateFilterCheck.setChecked(true);
            mEndDate.setText(mDateFormat.format(mFilter.getEndDate()));
        }
        if (mFilter.isSet()) {
            mResetFilters.setVisibility(View.VISIBLE);
            mApplyFilters.setVisibility(View.GONE);
        }else{
            // When neither isSet() nor isNew() is true, only apply is made visible, and reset
            // keeps whatever visibility it had before.
            if (mFilter.isNew()){
                mResetFilters.setVisibility(View.GONE);
                mApplyFilters.setVisibility(View.GONE);
            }else{
                mApplyFilters.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens a date dialog for one end of the range and stores the picked day in mFilter. FROM
     * edits the start and TO edits the end.
     */
    private class OnDateClickListener implements View.OnClickListener{

        public static final int FROM = 0;
        static final int TO = 1;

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
            // The dialog's reply arrives later, so this redraw shows the filter as it was before
            // the pick. The date listener redraws again once a day is chosen.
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
                // The choice works as for the start, but here the start date, when set, goes in
                // the fourth argument and today is always the fifth. The third argument is the end
                // date, or today when no end is set.
                if (mEndDate != null) {
                    if (mStartDate != null) {
                        dateDialog = DateDialogFragment.newInstance(0, null,
                                mEndDate, mStartDate, mToday, false);
                    } else {
                        dateDialog = DateDialogFragment.newInstance(0, null,
                                mEndDate, null, mToday, false);
                    }
                } else {
                    if (mStartDate != null) dateDialog = DateDialogFragment.newInstance(0,
                            null, mToday, mStartDate, mToday, false);
                    else dateDialog = DateDialogFragment.newInstance(0, null,
                            mToday, null, mToday, false);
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
}
