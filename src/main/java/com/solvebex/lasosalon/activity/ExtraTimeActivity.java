/*
 * Creates or edits an extra-time block for a stylist in a dimmed dialog window and saves it to the
 * server. getActivityIntent packs the optional date, stylist and existing ExtraTime into extras.
 * onCreate unpacks them into mExtraTime, which every picker callback then edits and updateFields
 * redraws. The pickers keep the stop time from falling before the start. The save menu item copies
 * the title and present/absent choice into mExtraTime and runs SaveTask, which closes the screen
 * with RESULT_OK on an accepted answer; pausing the screen cancels a pending save.
 */
package com.solvebex.lasosalon.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.connection.ConnectionTask;
import com.solvebex.lasosalon.fragments.dialogs.DateDialogFragment;
import com.solvebex.lasosalon.fragments.dialogs.TimeDialogFragment;
import com.solvebex.lasosalon.models.ExtraTime;
import com.solvebex.lasosalon.models.Stylist;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ExtraTimeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Extra keys read back only in onCreate, so callers should build the intent through
	 * getActivityIntent.
	 */
	private static final String EXTRA_DATE = "date";
	private static final String EXTRA_STYLIST = "stylist";
	private static final String EXTRA_TIME = "time";

	/**
	 * Both formats use Locale.US so digits and separators do not vary with the device locale; days
	 * show as two-digit day, two-digit month and four-digit year joined by dots, and times in
	 * 24-hour form such as 09:05.
	 */
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
	private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);

	/**
	 * Single model edited by all pickers and sent by SaveTask; its start and stop are epoch
	 * milliseconds.
	 */
	private ExtraTime mExtraTime;

	private TextView mFromDateView, mFromHourView, mToDateView, mToHourView;

	private RadioGroup mPresentRadioGroup;

	private EditText mTitleView;

	/**
	 * Non-null only while a save is running; cleared in onPostExecute and used to cancel an
	 * earlier save, or a save still running on pause.
	 */
	private SaveTask mSaveTask;

	/**
	 * Makes the activity a floating dialog with a fixed width from extra_time_activity_width, a
	 * height that wraps its content, and the window behind dimmed to half. Must run before
	 * super.onCreate because window features cannot be requested after content is set.
	 */
	private void configureDialogStyle() {
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		WindowManager.LayoutParams params = getWindow().getAttributes();

		params.width = getResources().getDimensionPixelSize(R.dimen.extra_time_activity_width);
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.dimAmount = 0.5f;

		getWindow().setAttributes(params);
	}

	/**
	 * Each argument is optional; a null one is not added, and onCreate then keeps the value from
	 * the passed ExtraTime or from a new one.
	 */
	public static Intent getActivityIntent(Context context, Date date, Stylist stylist, ExtraTime extraTime) {
		Intent intent = new Intent(context, ExtraTimeActivity.class);

		if (date != null) {
			intent.putExtra(EXTRA_DATE, date);
		}

		if (stylist != null) {
			intent.putExtra(EXTRA_STYLIST, stylist);
		}

		if (extraTime != null) {
			intent.putExtra(EXTRA_TIME, (Serializable) extraTime);
		}

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		configureDialogStyle();
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_back_button);
		}

		ImageButton cancelButton = (ImageButton) findViewById(R.id.back);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		setContentView(R.layout.activity_extratime);

		mTitleView = (EditText) findViewById(R.id.name_edit);
		TextView name = (TextView) findViewById(R.id.name);
		ImageView icon = (ImageView) findViewById(R.id.icon);

		mFromDateView = (TextView) findViewById(R.id.from_date);
		mFromDateView.setOnClickListener(this);
		mFromHourView = (TextView) findViewById(R.id.from_hour);
		mFromHourView.setOnClickListener(this);
		mToDateView = (TextView) findViewById(R.id.to_date);
		mToDateView.setOnClickListener(this);
		mToHourView = (TextView) findViewById(R.id.to_hour);
		mToHourView.setOnClickListener(this);

		mPresentRadioGroup = (RadioGroup) findViewById(R.id.present_group);

		// Editing uses the passed ExtraTime; without one a fresh ExtraTime is created.
		mExtraTime = (ExtraTime) getIntent().getSerializableExtra(EXTRA_TIME);
		if (mExtraTime == null) {
			mExtraTime = new ExtraTime();
		}

		Date appointmentStartDate = (Date) getIntent().getSerializableExtra(EXTRA_DATE);
		// A given date overrides both ends, so the block starts as a zero-length range at that
		// instant, for example start and stop both 10:00, until a picker widens it.
		if (appointmentStartDate != null) {
			mExtraTime.setTimeStart(appointmentStartDate.getTime());
			mExtraTime.setTimeStop(appointmentStartDate.getTime());
		}
		Stylist stylist = (Stylist) getIntent().getSerializableExtra(EXTRA_STYLIST);
		if (stylist != null) {
			mExtraTime.setStylist(stylist);
		}

		// Needs a stylist on mExtraTime, coming either from the passed ExtraTime or from the
		// stylist extra applied just above.
		name.setText(mExtraTime.getStylist().getName());
		ImageLoader.getInstance().displayImage(mExtraTime.getStylist().getImage(), icon);

		updateFields();
	}

	/**
	 * Redraws all four fields from mExtraTime after every change, so the views never hold a
	 * separate copy of the times.
	 */
	private void updateFields() {
		Date start = new Date(mExtraTime.getTimeStart());
		Date end = new Date(mExtraTime.getTimeStop());

		mFromDateView.setText(mDateFormat.format(start));
		mFromHourView.setText(mTimeFormat.format(start));

		mToDateView.setText(mDateFormat.format(end));
		mToHourView.setText(mTimeFormat.format(end));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.from_date: {
				DateDialogFragment dateDialog = DateDialogFragment.newInstance(0, null, new Date(mExtraTime.getTimeStart()), null, null, false);
				dateDialog.show(getSupportFragmentManager(), null);
				dateDialog.setOnDateChangedListener(new DateDialogFragment.OnDateChangedListener() {
					@Override
					public void onDateChanged(Date date) {
						// A new start that lands after the stop drags the stop along: with start
						// 10:00 and stop 11:00, a new start of 12:00 leaves both at 12:00.
						mExtraTime.setTimeStart(date.getTime());
						if (mExtraTime.getTimeStop() < mExtraTime.getTimeStart()) {
							mExtraTime.setTimeStop(mExtraTime.getTimeStart());
						}
						updateFields();
					}
				});
				break;
			}
			case R.id.to_date: {
				DateDialogFragment dateDialog = DateDialogFragment.newInstance(0, null, new Date(mExtraTime.getTimeStop()), null, null, false);
				dateDialog.show(getSupportFragmentManager(), null);
				dateDialog.setOnDateChangedListener(new DateDialogFragment.OnDateChangedListener() {
					@Override
					public void onDateChanged(Date date) {
						// Moving the stop before the start pulls the start back to it, so the
						// start never exceeds the stop.
						mExtraTime.setTimeStop(date.getTime());
						if (mExtraTime.getTimeStop() < mExtraTime.getTimeStart()) {
							mExtraTime.setTimeStart(mExtraTime.getTimeStop());
						}
						updateFields();
					}
				});
				break;
			}
			case R.id.from_hour: {
				// Same clamping as the date pickers, applied to the hour fields; the picker opens
				// on the current start in milliseconds.
				TimeDialogFragment timeDialogFragment = TimeDialogFragment.newInstance(0, null, mExtraTime.getTimeStart());
				timeDialogFragment.setOnTimeChangedListener(new TimeDialogFragment.OnTimeChangedListener() {
					@Override
					public void onTimeChanged(Date time) {
						mExtraTime.setTimeStart(time.getTime());
						if (mExtraTime.getTimeStop() < mExtraTime.getTimeStart()) {
							mExtraTime.setTimeStop(mExtraTime.getTimeStart());
						}
						updateFields();
					}
				});
				timeDialogFragment.show(getSupportFragmentManager(), null);
				break;
			}
			case R.id.to_hour: {
				// Mirrors the to_date case: an earlier stop pulls the start back to it.
				TimeDialogFragment timeDialogFragment = TimeDialogFragment.newInstance(0, null, mExtraTime.getTimeStop());
				timeDialogFragment.setOnTimeChangedListener(new TimeDialogFragment.OnTimeChangedListener() {
					@Override
					public void onTimeChanged(Date time) {
						mExtraTime.setTimeStop(time.getTime());
						if (mExtraTime.getTimeStop() < mExtraTime.getTimeStart()) {
							mExtraTime.setTimeStart(mExtraTime.getTimeStop());
						}
						updateFields();
					}
				});
				timeDialogFragment.show(getSupportFragmentManager(), null);
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The appointment_add menu supplies the menu_save item handled below.
		getMenuInflater().inflate(R.menu.appointment_add, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_save:
				saveTime();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		// Leaving the screen cancels an unfinished save and removes its loading dialog along with
		// it.
		if (mSaveTask != null) {
			mSaveTask.cancel(true);
		}

		dismissLoadingDialog();

		super.onPause();
	}

	/**
	 * Cancels any save still running so only the latest request counts, then copies the title and
	 * present choice into mExtraTime before sending it.
	 */
	private void saveTime() {
		if (mSaveTask != null) {
			mSaveTask.cancel(true);
		}

		mExtraTime.setTitle(mTitleView.getText().toString());
		// type 1 = present, 0 = absent
		mExtraTime.setType(mPresentRadioGroup.getCheckedRadioButtonId() == R.id.is_present ? 1 : 0);

		mSaveTask = new SaveTask();
		mSaveTask.execute();
	}

	/**
	 * Sends mExtraTime to the server on a background thread with the loading dialog shown.
	 */
	private class SaveTask extends ConnectionTask {

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected ApiResponse doInBackground(Void... params) {
			return Connection.saveExtraTime(mExtraTime);
		}

		@Override
		protected void onPostExecute(ApiResponse response) {
			mSaveTask = null;

			dismissLoadingDialog();

			// 200 with an OK body closes the screen with RESULT_OK; 200 without it, and 500, show
			// a server error; 409 means the time collides with an existing appointment and shows
			// that message; any other code shows a connection error.
			switch (response.code) {
				case 200:
					if (Connection.checkOkAnswer(response)) {
						setResult(RESULT_OK);
						finish();
					} else {
						showServerError();
					}
					break;
				case 500:
					showServerError();
					break;
				case 409:
					showInfoDialog(getString(R.string.error_existing_appointment));
					break;
				default:
					showConnectionError();
			}
		}
	}
}
