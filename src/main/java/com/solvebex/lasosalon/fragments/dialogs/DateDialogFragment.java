/*
 * Shows a date picker, optionally with a time picker, inside a dialog and reports the chosen
 * moment only when the OK button is pressed. Arguments from newInstance reach the fields through
 * setArguments, onCreateView seeds both pickers from mCurrentCalendar, and the picker callbacks
 * write each change back into that same calendar. OK hands the calendar's time to the listener,
 * which is either set directly or taken from the hosting activity in onAttach.
 */
package com.solvebex.lasosalon.fragments.dialogs;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.solvebex.lasosalon.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 
 * Calendar pick dialog
 * 
 * 
 * 
 */
public class DateDialogFragment extends BaseDialogFragment implements View.OnClickListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
	private static final String TITLE = "title";
	private static final String START_DATE = "start_date";
	private static final String MIN_DATE = "min_date";
	private static final String MAX_DATE = "max_date";
	private static final String SHOW_TIME = "showTime";

	private String mTitle;
	private Date mMinDate;
	private Date mStartDate;
	private Date mMaxDate;
	private boolean mShowTime;
	private OnDateChangedListener mDateChangedListener;

	/**
	 * Holds the time of construction until onCreateView replaces it with the start date; the
	 * picker callbacks then overwrite only year, month, day, hour and minute, so seconds and
	 * milliseconds come from whichever of those two was used.
	 */
	private Calendar mCurrentCalendar = Calendar.getInstance();

	/**
	 * Create a new Instance of Date Picker
	 * 
	 * @param id
	 *            Id of dialog
	 * @param title
	 *            Text of title of the dialog
	 * @param startDate
	 *            Inital date
	 * @param minDate
	 *            Minimum date
	 * @param maxDate
	 *            Maximum date
	 * @param showTime
	 *            Whether the time picker is shown
	 * @return the DateDialogFragment
	 */
	public static DateDialogFragment newInstance(int id, String title, Date startDate, Date minDate, Date maxDate, boolean showTime) {
		DateDialogFragment dateDialog = new DateDialogFragment();

		Bundle args = new Bundle();
		args.putInt(DIALOG_ID, id);
		if (title != null) {
			args.putString(TITLE, title);
		}
		// Null dates are left out of the Bundle, so setArguments reads them back as null and the
		// matching limit or start value is skipped.
		if (startDate != null) {
			args.putSerializable(START_DATE, startDate);
		}
		if (minDate != null) {
			args.putSerializable(MIN_DATE, minDate);
		}
		if (maxDate != null) {
			args.putSerializable(MAX_DATE, maxDate);
		}
		args.putBoolean(SHOW_TIME, showTime);
		dateDialog.setArguments(args);

		return dateDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.date_picker, container, false);

		DatePicker datePicker = (DatePicker) contentView.findViewById(R.id.datePicker);
		TimePicker timePicker = (TimePicker) contentView.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);

		// Minimum and maximum limits are applied only from API 11 up; on older devices every date
		// stays selectable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (mMinDate != null) {
				datePicker.setMinDate(mMinDate.getTime());
			}
			if (mMaxDate != null) {
				datePicker.setMaxDate(mMaxDate.getTime());
			}
		}

		getDialog().setTitle(mTitle);
		contentView.findViewById(R.id.btn_ok).setOnClickListener(this);
		contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);

		// Without a start date the pickers open at the date and time held since construction.
		if (mStartDate != null) {
			mCurrentCalendar.setTime(mStartDate);
		}
		// Passing this as listener routes each date change to onDateChanged; the month is
		// zero-based in both Calendar and DatePicker, so a calendar month of 0 opens January.
		datePicker.init(mCurrentCalendar.get(Calendar.YEAR), mCurrentCalendar.get(Calendar.MONTH), mCurrentCalendar.get(Calendar.DAY_OF_MONTH), this);
		timePicker.setCurrentHour(mCurrentCalendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(mCurrentCalendar.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(this);
		// A hidden time picker still leaves the hour and minute from the start date, or from
		// construction time, in the reported result.
		timePicker.setVisibility(mShowTime ? View.VISIBLE : View.GONE);

		return contentView;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		mTitle = args.getString(TITLE);
		mMinDate = (Date) args.getSerializable(MIN_DATE);
		mStartDate = (Date) args.getSerializable(START_DATE);
		mMaxDate = (Date) args.getSerializable(MAX_DATE);
		// A missing key reads as false, which hides the time picker.
		mShowTime = args.getBoolean(SHOW_TIME);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			if (mDateChangedListener != null) {
				// The listener receives the calendar's current value, then the dialog closes;
				// Cancel closes without any call, so only OK reports a choice.
				mDateChangedListener.onDateChanged(mCurrentCalendar.getTime());
			}
			dismiss();
			break;
		case R.id.btn_cancel:
			dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A listener set before attaching wins; the activity is used only when none was set and it
		// implements the interface.
		if (mDateChangedListener == null && activity instanceof OnDateChangedListener) {
			setOnDateChangedListener((OnDateChangedListener) activity);
		}
	}

	public void setOnDateChangedListener(OnDateChangedListener dateChangedListener) {
		this.mDateChangedListener = dateChangedListener;
	}

	public OnDateChangedListener getOnDateChangedListener() {
		return this.mDateChangedListener;
	}

	@Override
	public void onDateChanged(DatePicker datePicker, int y, int m, int d) {
		// set(y, m, d) changes only the date fields, keeping the hour and minute already chosen in
		// the time picker.
		this.mCurrentCalendar.set(y, m, d);
	}

	@Override
	public void onTimeChanged(TimePicker timePicker, int h, int m) {
		this.mCurrentCalendar.set(Calendar.HOUR_OF_DAY, h);
		this.mCurrentCalendar.set(Calendar.MINUTE, m);
	}

	/**
	 * 
	 * Listener when date is changed
	 * 
	 * 
	 */
	public interface OnDateChangedListener {
		/**
		 * When date is changed and the user clicks on ok
		 * 
		 * @param date
		 *            The new date
		 */
		void onDateChanged(Date date);
	}
}
