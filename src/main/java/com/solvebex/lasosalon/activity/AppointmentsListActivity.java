/*
 * Shows a dialog-styled list of one day's calendar items, which are appointments and extra-time
 * blocks passed in through intent extras. Tapping an appointment opens AppointmentActivity.
 * Tapping an extra-time block asks for confirmation, then runs a background task that deletes the
 * block on the server and removes it from the list. The activity returns RESULT_OK to its caller
 * after a successful deletion or when the appointment screen returns OK. mItems is shared by the
 * adapter and the delete task, so each removal is followed by notifyDataSetChanged.
 */
package com.solvebex.lasosalon.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.connection.ConnectionTask;
import com.solvebex.lasosalon.fragments.dialogs.AlertDialogFragment;
import com.solvebex.lasosalon.fragments.dialogs.BaseDialogFragment;
import com.solvebex.lasosalon.models.Appointment;
import com.solvebex.lasosalon.models.AppointmentService;
import com.solvebex.lasosalon.models.CalendarItemModel;
import com.solvebex.lasosalon.models.ExtraTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AppointmentsListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	
	public static final String EXTRA_APPOINTMENTS = "appointments";
	public static final String EXTRA_DATE = "date";
	
	/**
	 * Formats each row's start and stop times as a range such as "09:30 - 10:15".
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	private ArrayList<CalendarItemModel> mItems;
	private Adapter mAdapter;
	private CancelExtraTimeTask mCancelTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so the dialog styling runs
		// first.
		configureDialogStyle();
		
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			
			// With the title and home views hidden, this image is the only back control, and it
			// calls onBackPressed.
			ImageView iv = new ImageView(this);
			int padding = getResources().getDimensionPixelSize(R.dimen.dialog_back_btn_padding);
			iv.setPadding(padding, 0, padding, 0);
			iv.setScaleType(ImageView.ScaleType.CENTER);
			iv.setImageResource(R.drawable.ic_arrow_left);
			actionBar.setCustomView(iv);
			
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		
		setContentView(R.layout.activity_appointments_list);
		
		// The adapter reads this list directly, so it must be set before the adapter is attached
		// below.
		mItems = getIntent().getParcelableArrayListExtra(EXTRA_APPOINTMENTS);
		
		ListView listView = (ListView) findViewById(R.id.list);
		TextView date = (TextView) findViewById(R.id.date);
		Date day = (Date) getIntent().getSerializableExtra(EXTRA_DATE);
		// Without a date extra the header falls back to the current day.
		if (day == null) {
			day = new Date();
		}
		// Shows the full weekday name, the day number and the full month name in the device
		// locale.
		date.setText(new SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(day));
		
		mAdapter = new Adapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}
	
	private void configureDialogStyle() {
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		// Dims the screen behind and sizes the window from dimension resources so the activity
		// floats like a dialog at half dim.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams windowParams = getWindow().getAttributes();         
		windowParams.width = getResources().getDimensionPixelSize(R.dimen.appointment_width);
		windowParams.height = getResources().getDimensionPixelSize(R.dimen.appointment_height);
		windowParams.dimAmount = 0.5f;       
		getWindow().setAttributes(windowParams);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// The casts below rely on each item's type tag matching its class, appointment service or
		// extra time.
		final CalendarItemModel item = (CalendarItemModel) adapter.getItemAtPosition(position);

		switch (item.getItemType()) {
		case CalendarItemModel.TYPE_APPOINTMENT:
			// Request code 0 is not checked; onActivityResult handles any result.
			Intent intent = AppointmentActivity.getActivityIntent(this, null, null, (AppointmentService) item);
			startActivityForResult(intent, 0);
			break;
		case CalendarItemModel.TYPE_EXTRA_TIME:
			AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(
					0, null, getString(R.string.confirm_cancel_extra_time), getString(R.string.yes), getString(R.string.no));
			alertDialog.show(getSupportFragmentManager(), null);
			// A positive answer starts the deletion; the task is kept in mCancelTask so onPause
			// can cancel it.
			alertDialog.setOnDismissListener(new BaseDialogFragment.OnDismissListener() {
				@Override
				public void onDialogDismiss(int id, int result) {
					if (result == DialogInterface.BUTTON_POSITIVE) {
						mCancelTask = new CancelExtraTimeTask((ExtraTime) item);
						mCancelTask.execute();
					}
				}
			});
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the child screen closes this list, and an OK result is passed on so the
		// caller can refresh.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
		}
		finish();
	}
	
	private class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids come from the models, which matches the stable ids declared below.
			return mItems.get(position).getId();
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Inflates a row only when there is no recycled view, and caches its text views in a
			// tag for reuse.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.appointments_list_item, parent, false);
				view.setTag(new ViewHolder());
				
				ViewHolder viewHolder = (ViewHolder) view.getTag();
				viewHolder.client = (TextView) view.findViewById(R.id.client);
				viewHolder.services = (TextView) view.findViewById(R.id.services);
				viewHolder.hour = (TextView) view.findViewById(R.id.hour);
			}
			
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			
			CalendarItemModel item = (CalendarItemModel) getItem(position);
			
			viewHolder.hour.setText(String.format("%s - %s", 
					mDateFormat.format(new Date(item.getTimeStart())), 
					mDateFormat.format(new Date(item.getTimeStop()))));
			
			switch (item.getItemType()) {
			case CalendarItemModel.TYPE_APPOINTMENT:
				AppointmentService appointmentService = (AppointmentService) item;
				viewHolder.client.setText(appointmentService.getAppointment().getClient().getName());
				
				// list at most the first four services
				StringBuilder s = new StringBuilder();
				for (int i = 0; i < appointmentService.getServices().size() && i < 4; i++) {
					s.append(appointmentService.getServices().get(i).getName());
					s.append(", ");
				}
				// Removes the trailing ", ": for the services Cut and Color, "Cut, Color, "
				// becomes "Cut, Color"; with no services nothing is appended and nothing is
				// removed.
				if (s.length() > 0) {
					s.delete(s.length() - 2, s.length());
				}

				viewHolder.services.setText(s.toString());
				
				// A canceled appointment is red regardless of status. Status 1 is blue, 2 is
				// green, and other values clear the background a recycled row may have.
				if (appointmentService.getAppointment().isCanceled()) {
					view.setBackgroundResource(R.color.appointment_red);
				} else {
					switch (appointmentService.getAppointment().getStatus()) {
					case Appointment.STATUS_ACTIVE:
						view.setBackgroundResource(R.color.appointment_blue);
						break;
					case Appointment.STATUS_CONFIRMED:
						view.setBackgroundResource(R.color.appointment_green);
						break;
					default:
						view.setBackgroundResource(0);
						break;
					}
				}
				
				break;
			case CalendarItemModel.TYPE_EXTRA_TIME:
				ExtraTime extraTime = (ExtraTime) item;
				// Clears the client name that a recycled appointment row may still show.
				viewHolder.client.setText(null);
				viewHolder.services.setText(extraTime.getTitle());
				
				view.setBackgroundResource(R.color.appointment_grey);
				
				break;
			}
			
			return view;
		}
		
		private class ViewHolder {
			public TextView client;
			public TextView services;
			TextView hour;
		}
		 
	}
	
	@Override
	protected void onPause() {
		dismissLoadingDialog();
		// Leaving the foreground dismisses the loading dialog and cancels a pending deletion
		// without interrupting it.
		if (mCancelTask != null) {
			mCancelTask.cancel(false);
			mCancelTask = null;
		}
		super.onPause();
	}
	
	private class CancelExtraTimeTask extends ConnectionTask {
		
		private final ExtraTime mExtraTime;
		
		CancelExtraTimeTask(ExtraTime extraTime) {
			mExtraTime = extraTime;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			showLoadingDialog();
		}
		
		@Override
		protected ApiResponse doInBackground(Void... params) {
			// Deletes the extra-time block on the server by its id.
			return Connection.deleteExtraTime(mExtraTime.getId());
		}
		
		@Override
		protected void onPostExecute(ApiResponse result) {
			super.onPostExecute(result);

			dismissLoadingDialog();
			// Cleared so a later onPause does not cancel a task that has already finished.
			mCancelTask = null;
			
			// A 200 with an OK answer removes the block; a 200 with a failed answer or a 500 shows
			// a server error; any other code shows a connection error.
			switch (result.code) {
			default:
				showConnectionError();
				break;
			case 500:
				showServerError();
				break;
			case 200:
				if (!Connection.checkOkAnswer(result)) {
					showServerError();
				} else {
					// The block is removed locally only after the server confirms, and RESULT_OK
					// tells the caller to refresh while this screen stays open.
					mItems.remove(mExtraTime);
					mAdapter.notifyDataSetChanged();
					setResult(RESULT_OK);
				}
			}
		}
		
	}
}
