/*
 * Shows the appointments for one date or one stylist, letting the user switch between a list and a
 * calendar fragment from a toolbar spinner. The current date, period (DAY or WEEK), selected
 * stylist and show-canceled flag live in fields, and refreshScreen pushes them into the fragment
 * tagged "content" through configure. The DAY period puts a date title with previous/next arrows
 * in the action bar, and the WEEK period puts a stylist spinner there. Picking a stylist switches
 * to WEEK, and picking or stepping a date switches to DAY. Every date passes through changeDate,
 * which truncates it to local midnight before refreshing.
 */
package com.solvebex.lasosalon.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.fragments.BaseAppointmentFragment;
import com.solvebex.lasosalon.fragments.CalendarFragment;
import com.solvebex.lasosalon.fragments.ListFragment;
import com.solvebex.lasosalon.fragments.dialogs.DateDialogFragment;
import com.solvebex.lasosalon.models.Stylist;
import com.solvebex.lasosalon.popup.StylistsPopup;
import com.solvebex.lasosalon.service.SynchronizationService;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * The Activity which shows the Appointments, by day or by week for one Stylist
 */
public class CalendarActivity extends BaseMenuActivity implements AdapterView.OnItemSelectedListener, DateDialogFragment.OnDateChangedListener, StylistsPopup.OnItemSelectedListener, DatePickerDialog.OnDateSetListener {

	/**
	 * Drives the toolbar spinner that switches between the LIST and CALENDAR view modes.
	 */
	private ViewModeAdapter mNavigationAdapter;
	/**
	 * Always stored at local midnight by changeDate, except for the plain new Date() in onCreate,
	 * which is replaced once a date is chosen.
	 */
	private Date mCurrentDate;
	/**
	 * Starts null, so the first changePeriod call never returns early and always installs a custom
	 * view.
	 */
	private Period mCurrentPeriod;
	private ViewMode mCurrentViewMode;

	// The Fragments
	private BaseAppointmentFragment[] mFragments = new BaseAppointmentFragment[ViewMode.values().length];

	// Views Elements for ActionBar initialize in #initializeActionBarCustomView()
	private TextView mAbTitle;
	/**
	 * Stylist spinner from the WEEK custom view; it stays null until WEEK is installed.
	 */
	private Spinner mAbSpinner;
	private StylistsPopup mStylistsPopup;

	// The Current Stylist
	private Stylist mSelectedStylist;

	/**
	 * Formats the DAY title in the device locale, for example "Monday, 3 Mar" in English.
	 */
	private SimpleDateFormat mDateFormat;
	private StylistsDropdownAdapter mStylistsAdapter;
	private DateDialogFragment mDateFragment;

	/**
	 * Loaded from preferences in onCreate and flipped by the canceled menu item, which also saves
	 * it back.
	 */
	private boolean mShouldShowCanceledAppointments;

	private static final String TAG_CONTENT = "content";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_calendar);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowTitleEnabled(false);
			Spinner spinner = (Spinner) findViewById(R.id.spinner_toolbar);
			if (spinner != null) {
				spinner.setVisibility(View.VISIBLE);
				mNavigationAdapter = new ViewModeAdapter();
				spinner.setAdapter(mNavigationAdapter);
				spinner.setOnItemSelectedListener(this);
				// Selecting CALENDAR makes the spinner later report position 1 to onItemSelected,
				// and changeViewMode there installs the calendar fragment.
				spinner.setSelection(ViewMode.CALENDAR.ordinal());
				mCurrentViewMode = ViewMode.values()[0];
				changeViewMode(mCurrentViewMode);
			}

			ab.setDisplayShowCustomEnabled(true);
			mStylistsAdapter = new StylistsDropdownAdapter(ab.getThemedContext(), StylistsDropdownAdapter.TYPE_SPINNER, getResources());

		}
		mDateFormat = new SimpleDateFormat("EEEE, d MMM", Locale.getDefault());

		mCurrentDate = new Date(); // Set the date to today

		mShouldShowCanceledAppointments = mPrefs.getShouldShowCanceledAppointments();

		// Initialize View elements for ActionBar
		changePeriod(Period.DAY);

		// A notification carries the date to show, in seconds
		Intent intent = getIntent();
		// The extra holds seconds, so it is scaled to milliseconds: 1,700,000,000 s becomes
		// 1,700,000,000,000 ms.
		if (intent.getExtras() != null && intent.hasExtra("notification_value")){
			Long startDateTime = intent.getExtras().getLong("notification_value");
			// DAY is already installed by now, so changeDate can write the title it refreshes.
			changeDate(new Date(startDateTime*1000L));
		}

		// Initialize View elements
		refreshScreen();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refresh the data
		SynchronizationService.start(this, SynchronizationService.ACTION_ALL);
	}

	/**
	 * Update screen every time data changes
	 */
	private void refreshScreen() {

		// Assign the stylist List to the spinner in the ActionBar and set default selection
		mStylistsAdapter.setStylists(mDBHandler.getStylists());

		// Set Date to the custom Action Bar
		if (mAbTitle != null) {
			// Stays null while only the WEEK view has ever been installed.
			mAbTitle.setText(mDateFormat.format(mCurrentDate));
		}

		// Set Selected Stylist to the  custom Action Bar
		if (mAbSpinner != null) {
			// Detached so this programmatic selection does not reach onItemSelected, which would
			// call changePeriod and refreshScreen again.
			mAbSpinner.setOnItemSelectedListener(null);
			mAbSpinner.setSelection(mStylistsAdapter.getPosition(mSelectedStylist));
			mAbSpinner.post(new Runnable() {
				@Override
				public void run() {
					// Re-attached on a later message-queue pass, so later user picks are handled
					// again.
					mAbSpinner.setOnItemSelectedListener(CalendarActivity.this);
				}
			});
		}

		// Refresh the right Fragment
		BaseAppointmentFragment fragment = (BaseAppointmentFragment) getSupportFragmentManager().findFragmentByTag(TAG_CONTENT);
		// Null until changeViewMode has committed a fragment under TAG_CONTENT.
		if (fragment != null) {
			fragment.configure(mCurrentPeriod, mSelectedStylist, mCurrentDate, mShouldShowCanceledAppointments);
		}
	}

	/**
	 * Returns early for the same period, so the custom view and its listeners are kept rather than
	 * re-inflated.
	 */
	public void changePeriod(Period newPeriod) {
		if (mCurrentPeriod == newPeriod) {
			return;
		}

		mCurrentPeriod = newPeriod;
		initializeActionBarCustomView(mCurrentPeriod);
	}

	/**
	 * Calendar.add rolls across month and year ends: adding 1 to the 31st gives the 1st of the
	 * next month. A null date falls back to today.
	 */
	private void offsetDay(int offset) {
		if (mCurrentDate == null) {
			mCurrentDate = new Date();
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(mCurrentDate);
		cal.add(Calendar.DAY_OF_MONTH, offset);

		changeDate(cal.getTime());
	}

	/**
	 * Clears the time of day so the fragments get a whole-day start: 14:35:20.500 becomes
	 * 00:00:00.000 on the same day in the default time zone.
	 */
	public void changeDate(Date newDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(newDate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		mCurrentDate = cal.getTime();

		refreshScreen();
	}

	/**
	 * Replaces the action bar custom view with the period's layout and wires the views that layout
	 * holds to this activity.
	 */
	private void initializeActionBarCustomView(Period period) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(period.getCustomViewResource());
			View view = actionBar.getCustomView();
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT; // making the view occupy whole screen
			view.setLayoutParams(layoutParams);

			switch (period) {

				case WEEK:
					mAbSpinner = (Spinner) view.findViewById(R.id.stylists_spinner);
					// Both periods share one stylists adapter, which refreshScreen reloads from
					// the database on every refresh.
					mAbSpinner.setAdapter(mStylistsAdapter);
					mAbSpinner.setOnItemSelectedListener(this);
					break;

				case DAY:
					mAbTitle = (TextView) view.findViewById(R.id.current_day);
					// Title taps and both arrows are routed to onClick, which steps the date or
					// opens the picker.
					mAbTitle.setOnClickListener(this);

					view.findViewById(R.id.btn_previous).setOnClickListener(this);
					view.findViewById(R.id.btn_next).setOnClickListener(this);
					break;

				default:
					break;
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Ids not handled here go to the base class, so its views keep working.
		switch (view.getId()) {

			case R.id.btn_previous:
				offsetDay(-1);
				break;

			case R.id.btn_next:
				offsetDay(1);
				break;

			case R.id.current_day:
				showCalendarPicker();
				break;

			default:
				super.onClick(view);
		}
	}

	/**
	 * Change the Fragment according to the ViewMode picked in the ActionBar
	 *
	 * @param viewMode the fragment to be shown next
	 */
	private void changeViewMode(ViewMode viewMode) {
		// Skipping an unchanged mode avoids replacing the fragment with itself.
		if (mCurrentViewMode == viewMode) {
			return;
		}

		mCurrentViewMode = viewMode;
		// Redraws the dropdown rows so the check mark moves to the new mode.
		mNavigationAdapter.notifyDataSetChanged();

		// One fragment per mode is cached by ordinal and reused on later switches. getFragment
		// returns null if creating the fragment fails.
		if (mFragments[mCurrentViewMode.ordinal()] == null) {
			mFragments[mCurrentViewMode.ordinal()] = mCurrentViewMode.getFragment();
		}

		BaseAppointmentFragment fragment = mFragments[mCurrentViewMode.ordinal()];

		// Refresh the Screen
		fragment.configure(mCurrentPeriod, mSelectedStylist, mCurrentDate, mShouldShowCanceledAppointments);

		// show the fragment
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The tag lets refreshScreen find whichever fragment is shown.
		transaction.replace(R.id.content, fragment, TAG_CONTENT);
		transaction.commit();
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
		// One listener serves both spinners: the stylist spinner sets the stylist, and any other
		// spinner is the view-mode spinner, whose position is a ViewMode ordinal (0 LIST, 1
		// CALENDAR).
		if (adapterView == mAbSpinner) {
			mSelectedStylist = (Stylist) adapterView.getItemAtPosition(pos);
			changePeriod(Period.WEEK);
			refreshScreen();
		} else {
			changeViewMode(ViewMode.values()[pos]);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.calendar_activity, menu);

		MenuItem item = menu.findItem(R.id.menu_day);

		// The custom action view replaces the item's default button, so its clicks are wired by
		// hand below.
		item.setActionView(R.layout.calendar_day_button_custom);
		View v = item.getActionView();
		TextView dayTextView = (TextView) v.findViewById(R.id.day_button_text);
		final ImageButton dayBtn = ((ImageButton) v.findViewById(R.id.day_button));
		dayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePeriod(Period.DAY);
				// Tapping jumps to today in DAY mode, the same as the menu_day branch in
				// onOptionsItemSelected.
				changeDate(new Date());
			}
		});
		dayBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Toast dayToast = Toast.makeText(CalendarActivity.this, getString(R.string.menu_day), Toast.LENGTH_SHORT);
				dayToast.setGravity(Gravity.TOP | Gravity.END, dayBtn.getRight() + dayBtn.getWidth() + 100, dayBtn.getTop() + dayBtn.getHeight());
				dayToast.show();
				return true;
			}
		});
		DateTime today = new DateTime();
		// Shows today's day of the month on the button, for example "7".
		dayTextView.setText(String.format(Locale.getDefault(), "%d", today.getDayOfMonth()));

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.menu_canceled);
		// The label and icon offer the opposite of the current state.
		item.setTitle(mShouldShowCanceledAppointments ? R.string.menu_hide_canceled : R.string.menu_show_canceled);
		item.setIcon(mShouldShowCanceledAppointments ? R.drawable.ic_delete : R.drawable.ic_check_gery);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.menu_canceled:
				// XOR with true flips the flag.
				mShouldShowCanceledAppointments ^= true;
				mPrefs.setShouldShowCanceledAppointments(mShouldShowCanceledAppointments);
				refreshScreen();
				return true;

			case R.id.menu_day:
				changePeriod(Period.DAY);
				changeDate(new Date());
				return true;

			case R.id.menu_stylists:
				// The popup is built once and reloaded on later opens.
				if (mStylistsPopup == null) {
					mStylistsPopup = new StylistsPopup(this, getResources());
					mStylistsPopup.setOnItemSelectedListener(this);
				} else {
					mStylistsPopup.reload();
				}
				// Anchored to the view that carries the menu item's id.
				mStylistsPopup.showAsDropDown(findViewById(item.getItemId()));
				return true;

			case R.id.menu_calendar:
				showCalendarPicker();
				return true;

			case R.id.menu_refresh:
				getUnreadMessagesNumber();
				refreshScreen();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void showCalendarPicker() {
		Calendar selectedDate = Calendar.getInstance();
		selectedDate.setTime(mCurrentDate);

		// Calendar months are zero-based and are passed as is, and onDateSet gets the same
		// convention back.
		DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
		// setting up date picker
		datePickerDialog.setAccentColor(getResources().getColor(R.color.datepicker_button_color));
		datePickerDialog.setOkColor(getResources().getColor(R.color.transparent));
		datePickerDialog.setCancelColor(getResources().getColor(R.color.selected_tab_color));
		datePickerDialog.setOkText(getResources().getString(R.string.datepicker_done_label));
		datePickerDialog.setCancelText(getResources().getString(R.string.cancel));

		datePickerDialog.show(getFragmentManager(), "PICKER");
	}

	@Override
	public void onDateChanged(Date date) {
		// Switching to DAY first makes sure the title view exists before changeDate refreshes it.
		changePeriod(Period.DAY);
		changeDate(date);
	}

	@Override
	public void onItemSelected(StylistsPopup popup, int position, Stylist stylist) {
		selectStylist(stylist);
	}

	/**
	 * Same effect as choosing from the action bar spinner: the stylist is set, the period becomes
	 * WEEK, and the screen refreshes.
	 */
	public void selectStylist(Stylist stylist) {
		mSelectedStylist = stylist;
		changePeriod(Period.WEEK);
		refreshScreen();
	}

	@Override
	protected boolean shouldShowDrawerIcon() {
		return true;
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
		// The constructor's month is zero-based (0 is January), and the time is already midnight
		// in the default zone.
		GregorianCalendar selectedDate = new GregorianCalendar(year, month, day);

		changePeriod(Period.DAY);
		changeDate(selectedDate.getTime());
	}

	/**
	 * Each period carries the layout of the action bar custom view that
	 * initializeActionBarCustomView inflates.
	 */
	public enum Period {
		DAY(R.layout.cal_ab_custom_day),

		WEEK(R.layout.cal_ab_custom_week);

		private int mCustomView;

		Period(int customView) {
			mCustomView = customView;
		}

		public int getCustomViewResource() {
			return mCustomView;
		}
	}


	/**
	 * Declaration order fixes the spinner positions and the mFragments indices: LIST is 0 and
	 * CALENDAR is 1.
	 */
	private enum ViewMode {
		LIST(R.string.list, ListFragment.class),
		CALENDAR(R.string.calendar, CalendarFragment.class);

		private int mResId;
		private Class<? extends BaseAppointmentFragment> mFragmentClass;

		ViewMode(int resId, Class<? extends BaseAppointmentFragment> fragmentClass) {
			mResId = resId;
			mFragmentClass = fragmentClass;
		}

		public int getResId() {
			return mResId;
		}

		/**
		 * Creates the fragment by reflection, which needs a public no-argument constructor. On any
		 * exception it prints the trace and returns null.
		 */
		public BaseAppointmentFragment getFragment() {
			try {
				return mFragmentClass.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Lists all ViewMode constants in declaration order, so position and ordinal match.
	 */
	private class ViewModeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ViewMode.values().length;
		}

		@Override
		public Object getItem(int position) {
			return ViewMode.values()[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and its ViewHolder is read back from the tag instead of
			// finding views again.
			View view = convertView;
			if (view == null) {
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					Context ctx = actionBar.getThemedContext();
					LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					if (inflater != null) {
						view = inflater.inflate(R.layout.nav_item, parent, false);

						if (view != null) {
							view.setBackground(getResources().getDrawable(R.drawable.spinner_white));
							ViewHolder holder = new ViewHolder();
							holder.text = (TextView) view.findViewById(R.id.text);
							holder.check = view.findViewById(R.id.check);
							view.setTag(holder);
						}
					}
				}
			}

			if (view != null) {
				ViewHolder holder = (ViewHolder) view.getTag();
				if (holder != null) {
					ViewMode viewMode = (ViewMode) getItem(position);
					holder.text.setText(viewMode.getResId());
					// Only the row of the current mode shows its check mark, and INVISIBLE keeps
					// the space so the rows line up.
					holder.check.setVisibility(mCurrentViewMode != viewMode ? View.INVISIBLE : View.VISIBLE);
				}
			}

			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Draws the closed spinner, which shows the label without a check mark.
			View view = convertView;
			if (view == null) {
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					Context ctx = actionBar.getThemedContext();
					LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					if (inflater != null) {
						view = inflater.inflate(R.layout.nav_item_dropdown, parent, false);

						if (view != null) {
							ViewHolder holder = new ViewHolder();
							holder.text = (TextView) view.findViewById(R.id.text);
							view.setTag(holder);
						}
					}
				}
			}

			if (view != null) {
				ViewHolder holder = (ViewHolder) view.getTag();
				if (holder != null) {
					ViewMode viewMode = (ViewMode) getItem(position);
					holder.text.setText(viewMode.getResId());
				}
			}

			return view;
		}
	}


}
