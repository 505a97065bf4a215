/*
 * Shows a 24-hour time picker in a dialog and, on OK, reports a Date whose hour and minute come
 * from the picker. setArguments copies the title and start time from the Bundle, onCreateView
 * seeds the picker from mCurrentCalendar, and onTimeChanged writes each change back into that
 * calendar. The listener comes from a setter or, when none was set, from the hosting activity in
 * onAttach.
 */
package com.solvebex.lasosalon.fragments.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.solvebex.lasosalon.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 
 * Time pick dialog
 * 
 * 
 * 
 */
public class TimeDialogFragment extends BaseDialogFragment implements View.OnClickListener, TimePicker.OnTimeChangedListener {
	private static final String TITLE = "title";
	private static final String START_HOUR = "start_hour";

	private String mTitle;
	/**
	 * Milliseconds since the epoch; 0 means no start time was given.
	 */
	private long mStartHour;
	private OnTimeChangedListener mTimeChangedListener;

	/**
	 * Holds the time of construction until a non-zero start time replaces it.
	 */
	private Calendar mCurrentCalendar = Calendar.getInstance();

	/**
	 * Create a new Instance of Time Picker
	 *
	 * @param id
	 *            Id of dialog
	 * @param title
	 *            Text of title of the dialog
	 * @param startHour
	 *            Inital Hour. Choose unix time
	 * @return the TimeDialogFragment
	 */
	public static TimeDialogFragment newInstance(int id, String title, long startHour) {
		TimeDialogFragment timeFragment = new TimeDialogFragment();

		Bundle args = new Bundle();
		args.putInt(DIALOG_ID, id);
		if (title != null) {
			args.putString(TITLE, title);
		}
		// A start time of exactly 0 is not stored, so setArguments reads the default 0 and the
		// picker opens at the current time; the epoch itself cannot be preselected.
		if (startHour != 0l) {
			args.putLong(START_HOUR, startHour);
		}
		timeFragment.setArguments(args);

		return timeFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.time_picker, container, false);

		TimePicker timePicker = (TimePicker) contentView.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);

		getDialog().setTitle(mTitle);
		contentView.findViewById(R.id.btn_ok).setOnClickListener(this);
		contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);

		// setTimeInMillis sets the full date as well, so the reported Date carries the start day,
		// or today, with only hour and minute replaced; a start of 09:15 local time opens the
		// picker at 9 and 15.
		if (mStartHour != 0l) {
			mCurrentCalendar.setTimeInMillis(mStartHour);
		}
		timePicker.setCurrentHour(mCurrentCalendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(mCurrentCalendar.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(this);

		return contentView;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		mTitle = args.getString(TITLE);
		mStartHour = args.getLong(START_HOUR);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_ok:
				if (mTimeChangedListener != null) {
					mTimeChangedListener.onTimeChanged(mCurrentCalendar.getTime());
					dismiss();
				}
				break;
			case R.id.btn_cancel:
				// Cancel closes the dialog without calling the listener.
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
		if (mTimeChangedListener == null && activity instanceof OnTimeChangedListener) {
			setOnTimeChangedListener((OnTimeChangedListener) activity);
		}
	}

	public void setOnTimeChangedListener(OnTimeChangedListener timeChangedListener) {
		this.mTimeChangedListener = timeChangedListener;
	}

	public OnTimeChangedListener getOnTimeChangedListener() {
		return this.mTimeChangedListener;
	}

	@Override
	public void onTimeChanged(TimePicker view, int h, int m) {
		// Seconds and milliseconds are not reset, so they stay as taken from the start time or
		// from construction.
		this.mCurrentCalendar.set(Calendar.HOUR_OF_DAY, h);
		this.mCurrentCalendar.set(Calendar.MINUTE, m);
	}

	/**
	 *
	 * Listener when time is changed
	 *
	 *
	 */
	public interface OnTimeChangedListener {
		/**
		 * When time is changed and the user clicks on ok
		 *
		 * @param time
		 *            The new date
		 */
		void onTimeChanged(Date time);
	}
}
