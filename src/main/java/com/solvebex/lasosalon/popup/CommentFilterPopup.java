/*
 * Shows a popup for filtering comments, where every row, check box and date picker edits one
 * CommentsFragment.FilterValues object in place. Each edit calls updatePopup, which redraws the
 * salon tick, the stylist count, the date texts and whether apply and reset are shown, all from
 * that object. Stylist choice goes to the host fragment through RequestStylistFilterListener, and
 * DateDialogFragment pickers write dates back through their callbacks. Apply marks the filter as
 * set and hands it to the host's updateFilter, while reset hands over a fresh FilterValues
 * instead.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.BaseActivity;
import com.solvebex.lasosalon.fragments.CommentsFragment;
import com.solvebex.lasosalon.fragments.Fragment;
import com.solvebex.lasosalon.fragments.dialogs.DateDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;

public class CommentFilterPopup extends PopupWindow {
    public static final int FILTER_STYLIST_REQUEST = 1;

    private CheckBox mSalonFilterCheck;
    private CheckBox mStylistFilterCheck;
    private TextView mStylistFilterSelected;
    private CheckBox mDateFilterCheck;
    private TextView mFromDate;
    private TextView mToDate;
    private Button mApplyFilters;
    private TextView mResetFilters;


    /**
     * Two-digit day, month and year, with the slashes written as literal text.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd'/'MM'/'yy", Locale.getDefault());

    /**
     * Edited in place by the listeners; updateFilter and the reset control replace it with another
     * object.
     */
    private CommentsFragment.FilterValues mFilter;
    private com.solvebex.lasosalon.fragments.Fragment mFragment;

    /**
     * Assigned from the fragment at the end of the constructor and read only when the stylist row
     * is clicked.
     */
    private RequestStylistFilterListener mStylistFilterRequest;

    public CommentFilterPopup(Context context) {
        super(context);
    }

    /**
     * mFilter is assigned before any OnDateClickListener is built, because their constructors read
     * its dates. The fragment must implement RequestStylistFilterListener, and apply and reset
     * need it to be a CommentsFragment, or the casts throw ClassCastException.
     */
    public CommentFilterPopup(com.solvebex.lasosalon.fragments.Fragment fragment, CommentsFragment.FilterValues filter) {
        super(fragment.getActivity());
        mFilter = filter;
        BaseActivity context = (BaseActivity)fragment.getActivity();
        mFragment = fragment;
        if (context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View contentView = inflater.inflate(R.layout.filter_comments, null);

                mSalonFilterCheck = (CheckBox)contentView.findViewById(R.id.salon_filter_check);
                // The box can only clear the flag: clicking it while unticked still sets false and
                // updatePopup leaves it unticked, so ticking happens through the row.
                mSalonFilterCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFilter.setFilterBySalon(false);
                        updatePopup();
                    }
                });
                LinearLayout salon = (LinearLayout)contentView.findViewById(R.id.salon_comments);
                // The whole row flips the flag, so false becomes true and updatePopup then ticks
                // the box.
                salon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFilter.setFilterBySalon(!mFilter.isFilterBySalon());
                        updatePopup();
                    }
                });

                mStylistFilterCheck = (CheckBox)contentView.findViewById(R.id.stylist_filter_check);
                mStylistFilterCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty set rather than null, so updatePopup unticks the box and hides
                        // the count; a null set would leave the stylist views untouched.
                        mFilter.setStylists(new HashSet<>());
                        updatePopup();
                    }
                });
                RelativeLayout stylist = (RelativeLayout)contentView.findViewById(R.id.filter_stylist);
                mStylistFilterSelected = (TextView)contentView.findViewById(R.id.stylist_filter_selected);
                stylist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing changes here: the host receives the live filter, and the count
                        // on this row changes only on a later refresh such as updateFilter.
                        mStylistFilterRequest.openStylistFilterPopUp(mFilter);
                    }
                });

                mDateFilterCheck = (CheckBox)contentView.findViewById(R.id.date_filter_check);
                mDateFilterCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears both ends of the range; this box can only untick, since
                        // updatePopup ticks it whenever either date is present.
                        mFilter.setEndDate(null);
                        mFilter.setStartDate(null);
                        updatePopup();
                    }
                });
                RelativeLayout dateFilter = (RelativeLayout)contentView.findViewById(R.id.filter_date);
                // BOTH has no case in the listener's switch, so tapping this row only redraws the
                // popup.
                dateFilter.setOnClickListener(new OnDateClickListener(OnDateClickListener.BOTH));

                mFromDate = (TextView)contentView.findViewById(R.id.date_from);
                mFromDate.setOnClickListener(new OnDateClickListener(OnDateClickListener.FROM));
                mToDate = (TextView)contentView.findViewById(R.id.date_to);
                mToDate.setOnClickListener(new OnDateClickListener(OnDateClickListener.TO));

                mApplyFilters = (Button)contentView.findViewById(R.id.apply_filters);
                // Starts hidden; the updatePopup call at the end of the constructor decides
                // whether it shows.
                mApplyFilters.setVisibility(View.GONE);
                mApplyFilters.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With the set flag true, the next updatePopup shows reset and hides
                        // apply; that redraw is not triggered here.
                        mFilter.setSet(true);
                        ((CommentsFragment)mFragment).updateFilter(mFilter);
                    }
                });

                mResetFilters = (TextView)contentView.findViewById(R.id.reset_filters);
                mResetFilters.setVisibility(View.GONE);
                mResetFilters.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Swaps in a new filter object instead of clearing the old one; this
                        // popup's views keep their old state until updatePopup runs again.
                        mFilter = new CommentsFragment.FilterValues();
                        ((CommentsFragment)mFragment).updateFilter(mFilter);
                    }
                });

                setContentView(contentView);
            }

            setWidth(context.getResources().getDimensionPixelSize(R.dimen.client_filter_popup_width));
            setOutsideTouchable(true);
            setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_gray_back));
        }

        // A width mode of 0 keeps the explicit width set above, and the height wraps the content.
        setWindowLayoutMode(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);

        // Requires the fragment to implement the interface; the stylist row's listener was built
        // earlier but only reads this field on click.
        mStylistFilterRequest = (RequestStylistFilterListener)fragment;
        updatePopup();
    }

    /**
     * Lets the host push a changed or new filter, which every control is then redrawn from.
     */
    public void updateFilter(CommentsFragment.FilterValues filter) {
        mFilter = filter;
        updatePopup();
    }

    /**
     * Only reads mFilter and sets views; it never writes the filter.
     */
    private void updatePopup() {
        mSalonFilterCheck.setChecked(mFilter.isFilterBySalon());

        // With a null stylist set, the box, the count text and its visibility keep whatever state
        // they had.
        if (mFilter.getStylists() != null) {
            if (mFilter.getStylists().isEmpty()) {
                mStylistFilterCheck.setChecked(false);
                mStylistFilterSelected.setVisibility(View.GONE);
            } else {
                mStylistFilterCheck.setChecked(true);
                mStylistFilterSelected.setVisibility(View.VISIBLE);
                // For example, three selected stylists fill the R.string.selected format with 3.
                mStylistFilterSelected.setText(String.format(mFragment.getString(R.string.selected), mFilter.getStylists().size()));
            }
        }

        // With no date at either end the box is unticked and both texts are empty.
        mDateFilterCheck.setChecked(false);
        mFromDate.setText("");
        mToDate.setText("");
        if (mFilter.getStartDate() != null) {
            mDateFilterCheck.setChecked(true);
            mFromDate.setText(mDateFormat.format(mFilter.getStartDate()));
        }
        if (mFilter.getEndDate() != null) {
            mDateFilterCheck.setChecked(true);
            mToDate.setText(mDateFormat.format(mFilter.getEndDate()));
        }

        // A set filter offers reset only, and a new, untouched filter shows neither control. Any
        // other filter shows apply and leaves reset's visibility as it was.
        if (mFilter.isSet()) {
            mResetFilters.setVisibility(View.VISIBLE);
            mApplyFilters.setVisibility(View.GONE);
        } else if (mFilter.isNewFilter()) {
            mResetFilters.setVisibility(View.GONE);
            mApplyFilters.setVisibility(View.GONE);
        } else {
            mApplyFilters.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens a date picker for the from or to end, chosen by the type given at construction.
     */
    public class OnDateClickListener implements View.OnClickListener {
        static final int BOTH = 2;
        static final int TO = 1;
        public static final int FROM = 0;

        private int mType;
        private Date mStartDate;
        private Date mEndDate;
        /**
         * Taken when the listener is built with the popup, so "today" is the popup's creation
         * time.
         */
        private Date mToday;

        OnDateClickListener(int type) {
            mType = type;
            mToday = new Date();
            // Only a starting snapshot; both are reread from mFilter before each picker opens,
            // because the filter may have been edited or replaced since.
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
            // Runs as soon as the picker is shown, before a date is chosen; the chosen date is
            // drawn by the callback's own updatePopup.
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

                // Attached after show; each chosen date arrives here and is written into whatever
                // filter mFilter holds at that moment.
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
                // set, else null; the fifth is today in every case.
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

    /**
     * Implemented by the host fragment; the stylist row passes it the filter the popup is editing.
     */
    public interface RequestStylistFilterListener {
        void openStylistFilterPopUp(CommentsFragment.FilterValues current);
    }
}
