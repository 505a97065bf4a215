/*
 * Shows a popup for filtering the memento list by birthdays, spending and last visit, plus an
 * optional date range, all held in one MementoFragment.FilterValues that the listeners edit in
 * place. After each edit updatePopup redraws the three ticks, the date texts and the apply and
 * reset controls from that object. Dates come from DateDialogFragment pickers whose callbacks
 * write the start or end back and redraw. Apply marks the filter as set and passes it to the
 * fragment's updateFilter; reset builds a fresh FilterValues, stores it and passes that instead.
 */
package com.solvebex.lasosalon.popup;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.BaseActivity;
import com.solvebex.lasosalon.fragments.Fragment;
import com.solvebex.lasosalon.fragments.MementoFragment;
import com.solvebex.lasosalon.fragments.dialogs.DateDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MementoFilterPopup extends PopupWindow {
    private CheckBox mBirthdaysCheck;
    private CheckBox mSpentCheck;
    private CheckBox mLastVisitCheck;
    private CheckBox mDateFilterCheck;
    private TextView mStartDate;
    private TextView mEndDate;
    private Button mApplyFilters;
    private TextView mResetFilters;


    /**
     * Two-digit day, month and year, with the slashes as literal text.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd'/'MM'/'yy", Locale.getDefault());

    /**
     * Edited in place by every listener; only the reset control replaces it with a new object.
     */
    private MementoFragment.FilterValues mFilter;
    private Fragment mFragment;

    public MementoFilterPopup(Context context) {
        super(context);
    }

    /**
     * mFilter is set first because the OnDateClickListener constructors read its dates. Apply and
     * reset cast the fragment to MementoFragment, so another Fragment type throws
     * ClassCastException when they are clicked.
     */
    public MementoFilterPopup(Fragment fragment, MementoFragment.FilterValues filter) {
        super(fragment.getActivity());
        mFilter = filter;
        BaseActivity context = (BaseActivity)fragment.getActivity();
        mFragment = fragment;
        if (context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View contentView = inflater.inflate(R.layout.filter_memento, null);

                LinearLayout birthdays = (LinearLayout)contentView.findViewById(R.id.birthdays);
                mBirthdaysCheck = (CheckBox)contentView.findViewById(R.id.birthdays_check);
                // Each check box here can only clear its flag, since clicking an unticked box
                // still sets false; ticking happens through the row it sits in.
                mBirthdaysCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFilter.setFilterBirthdays(false);
                        updatePopup();
                    }
                });
                // The row flips the flag, so an unticked birthday filter becomes ticked on the
                // next redraw.
                birthdays.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFilter.setFilterBirthdays(!mFilter.isFilterBirthdays());
                        updatePopup();
                    }
                });

                LinearLayout spent = (LinearLayout)contentView.findViewById(R.id.spent);
                mSpentCheck = (CheckBox)contentView.findViewById(R.id.spent_check);
                mSpentCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFilter.setFilterSpent(false);
                        updatePopup();
                    }
                });
                // Same toggle for spending: true becomes false and false becomes true.
                spent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFilter.setFilterSpent(!mFilter.isFilterSpent());
                        updatePopup();
                    }
                });

                LinearLayout lastVisit = (LinearLayout)contentView.findViewById(R.id.last_visit);
                mLastVisitCheck = (CheckBox)contentView.findViewById(R.id.last_visit_check);
                mLastVisitCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFilter.setFilterLastVisit(false);
                        updatePopup();
                    }
                });
                // Same toggle for last visit.
                lastVisit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFilter.setFilterLastVisit(!mFilter.isFilterLastVisit());
                        updatePopup();
                    }
                });

                mDateFilterCheck = (CheckBox)contentView.findViewById(R.id.date_filter_check);
                // Clears both dates; the box is ticked again only when a picker sets either one.
                mDateFilterCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFilter.setEndDate(null);
                        mFilter.setStartDate(null);
                        updatePopup();
                    }
                });

                // Inside OnDateClickListener the names mStartDate and mEndDate mean that class's
                // Date fields, while updatePopup uses these TextViews.
                mStartDate = (TextView)contentView.findViewById(R.id.date_from);
                mStartDate.setOnClickListener(new OnDateClickListener(OnDateClickListener.FROM));
                mEndDate = (TextView)contentView.findViewById(R.id.date_to);
                mEndDate.setOnClickListener(new OnDateClickListener(OnDateClickListener.TO));

                mApplyFilters = (Button)contentView.findViewById(R.id.apply_filters);
                mApplyFilters.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The set flag makes the next updatePopup show reset and hide apply; no
                        // redraw happens here.
                        mFilter.setIsSet(true);
                        ((MementoFragment)mFragment).updateFilter(mFilter);
                    }
                });

                mResetFilters = (TextView)contentView.findViewById(R.id.reset_filters);
                mResetFilters.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores a fresh filter instead of clearing the old one, so later row and
                        // date clicks edit the new object; the views change only when updatePopup
                        // next runs.
                        mFilter = new MementoFragment.FilterValues();
                        ((MementoFragment)mFragment).updateFilter(mFilter);
                    }
                });
                // Apply is not hidden here; its first visibility comes from the updatePopup call
                // at the end of the constructor.
                mResetFilters.setVisibility(View.GONE);

                setContentView(contentView);
            }

            setWidth(context.getResources().getDimensionPixelSize(R.dimen.filter_popup_width));
            setOutsideTouchable(true);
            setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_gray_back));
        }

        // A width mode of 0 keeps the width from the dimension resource, and the height wraps the
        // content.
        setWindowLayoutMode(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        updatePopup();
    }

    /**
     * Reads mFilter and updates views only; it never changes the filter.
     */
    private void updatePopup() {
        mBirthdaysCheck.setChecked(mFilter.isFilterBirthdays());
        mSpentCheck.setChecked(mFilter.isFilterSpent());
        mLastVisitCheck.setChecked(mFilter.isFilterLastVisit());

        // With no date at either end the box is unticked and both texts are empty.
        mDateFilterCheck.setChecked(false);
        mStartDate.setText("");
        mEndDate.setText("");
        if (mFilter.getStartDate() != null) {
            mDateFilterCheck.setChecked(true);
            mStartDate.setText(mDateFormat.format(mFilter.getStartDate()));
        }
        if (mFilter.getEndDate() != null) {
            mDateFilterCheck.setChecked(true);
            mEndDate.setText(mDateFormat.format(mFilter.getEndDate()));
        }

        // A set filter offers reset only, and a new one shows neither control. Any other state
        // shows apply and leaves reset as it was.
        if (mFilter.isSet()) {
            mResetFilters.setVisibility(View.VISIBLE);
            mApplyFilters.setVisibility(View.GONE);
        } else if (mFilter.isNew()) {
            mResetFilters.setVisibility(View.GONE);
            mApplyFilters.setVisibility(View.GONE);
        } else {
            mApplyFilters.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the start or end picker according to the type fixed at construction; there is no
     * combined type here.
     */
    private class OnDateClickListener implements View.OnClickListener {
        static final int TO = 1;
        public static final int FROM = 0;

        private Date mStartDate;
        private Date mEndDate;
        /**
         * Captured when the popup builds its listeners, so it stays at that moment while the popup
         * lives.
         */
        private Date mToday;
        private int mType;

        OnDateClickListener(int type) {
            mType = type;
            mToday = new Date();
            // Starting snapshot only; each picker method reloads both from mFilter, which reset
            // may have replaced.
            mStartDate = mFilter.getStartDate();
            mEndDate = mFilter.getEndDate();
        }

        @Override
        public void onClick(View v) {
            switch (mType) {
                case FROM:
                    showStartDatePopup();
                    break;
                case TO:
                    showEndDatePopup();
                    break;
            }
            // Runs right after a picker opens, before any choice; the chosen date is drawn by the
            // callback's own updatePopup.
            updatePopup();
        }

        private void showStartDatePopup() {
            FragmentManager fm = mFragment.getFragmentManager();
            if (fm != null) {
                mStartDate = mFilter.getStartDate();
                mEndDate = mFilter.getEndDate();

                DateDialogFragment dialog;
                // The third argument is the current start, else the end, else today; the fifth is
                // the end if set, else today.
                if (mStartDate != null) {
                    if (mEndDate != null) {
                        dialog = DateDialogFragment.newInstance(0, "Date", mStartDate, null, mEndDate, false);
                    } else {
                        dialog = DateDialogFragment.newInstance(0, "Date", mStartDate, null, mToday, false);
                    }
                } else {
                    if (mEndDate != null) {
                        dialog = DateDialogFragment.newInstance(0, "Date", mEndDate, null, mEndDate, false);
                    } else {
                        dialog = DateDialogFragment.newInstance(0, "Date", mToday, null, mToday, false);
                    }
                }
                dialog.show(fm, "date picker");

                // Set after show; writes into whatever filter mFilter holds when the date arrives.
                dialog.setOnDateChangedListener(new DateDialogFragment.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(Date value) {
                        // start of the selected day
                        Calendar calendar = new GregorianCalendar(Locale.getDefault());
                        calendar.setTime(value);
                        calendar.set(Calendar.HOUR_OF_DAY, 0); calendar.set(Calendar.MINUTE, 0); calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MILLISECOND, 0);

                        mFilter.setStartDate(calendar.getTime());
                        updatePopup();
                    }
                });
            }
        }

        private void showEndDatePopup() {
            FragmentManager fm = mFragment.getFragmentManager();
            if (fm != null) {
                mEndDate = mFilter.getEndDate();
                mStartDate = mFilter.getStartDate();

                DateDialogFragment dialog;
                // The third argument is the current end, else today; the fourth is the start if
                // set, else null; the fifth is always today.
                if (mEndDate != null) {
                    if (mStartDate != null) {
                        dialog = DateDialogFragment.newInstance(0, null, mEndDate, mStartDate, mToday, false);
                    } else {
                        dialog = DateDialogFragment.newInstance(0, null, mEndDate, null, mToday, false);
                    }
                } else {
                    if (mStartDate != null) {
                        dialog = DateDialogFragment.newInstance(0, null, mToday, mStartDate, mToday, false);
                    } else {
                        dialog = DateDialogFragment.newInstance(0, null, mToday, null, mToday, false);
                    }
                }
                dialog.show(fm, "date picker");

                dialog.setOnDateChangedListener(new DateDialogFragment.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(Date value) {
                        // end of the selected day
                        Calendar calendar = new GregorianCalendar(Locale.getDefault());
                        calendar.setTime(value);
                        calendar.set(Calendar.HOUR_OF_DAY, 23); calendar.set(Calendar.MINUTE, 59); calendar.set(Calendar.SECOND, 59); calendar.set(Calendar.MILLISECOND, 0);

                        mFilter.setEndDate(calendar.getTime());
                        updatePopup();
                    }
                });
            }
        }
    }
}
