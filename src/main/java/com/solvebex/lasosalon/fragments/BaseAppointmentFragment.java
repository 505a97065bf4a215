/*
 * Loads either one day's program or a stylist's week program from the server on a background task
 * and hands the result to a subclass to draw; it also runs cancel and status-change requests that
 * reload the program when they succeed. configure stores the period, stylist, date and
 * show-canceled flag, then onConfigChanged rebuilds the options menu and calls reload, which
 * cancels any running load and starts the one the period selects. Subclasses turn the raw response
 * into screen data off the main thread (processWeekProgramInBackground,
 * processDayProgramInBackground) and draw it on the main thread in refreshScreen. The task fields
 * let reload and onPause cancel work in flight, and onPause records whether a load was cut short
 * so onResume can restart it.
 */
package com.solvebex.lasosalon.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;

import com.solvebex.lasosalon.activity.CalendarActivity;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.connection.ConnectionTask;
import com.solvebex.lasosalon.models.Appointment;
import com.solvebex.lasosalon.models.AppointmentService;
import com.solvebex.lasosalon.models.Stylist;

import java.util.Date;

public abstract class BaseAppointmentFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request codes for screens started for a result; onActivityResult reloads for either code,
     * and only when the result is RESULT_OK.
     */
    protected static final int REQUEST_APPOINTMENT = 1;
    protected static final int REQUEST_EXTRA_TIME = 2;

	protected CalendarActivity.Period mCurrentPeriod;
	protected Stylist mCurrentStylist;
	protected Date mCurrentDate;
	protected boolean mShouldShowCanceledAppointments;

	protected SwipeRefreshLayout mRefreshLayout;

    /**
     * Each field holds the running task of its kind so that reload or onPause can cancel it; the
     * task's own onPostExecute sets its field back to null.
     */
    protected GetProgramTask mProgramTask;
    protected GetDayProgramTask mDayProgramTask;
    protected CancelExtraTimeTask mCancelTimeTask;
	protected CancelAppointmentTask mCancelAppointmentTask;
	protected CancelAppointmentServiceTask mCancelAppointmentServiceTask;
	/**
	 * Set in onPause when a load task was still running at that moment.
	 */
	private boolean mLoadCutShort;

	/**
	 * Final, so every change of period, stylist, date or flag passes through onConfigChanged and
	 * ends in a reload.
	 */
	public final void configure(CalendarActivity.Period period, Stylist stylist, Date date, boolean showCanceledAppointments) {
        this.mCurrentPeriod = period;
		this.mCurrentStylist = stylist;
		this.mCurrentDate = date;
		this.mShouldShowCanceledAppointments = showCanceledAppointments;

		onConfigChanged();
    }

	/**
	 * Returns null while detached; a host that is not a CalendarActivity throws
	 * ClassCastException.
	 */
	protected CalendarActivity getCalendarActivity() {
		return (CalendarActivity) getActivity();
	}

	@Override
	public void onRefresh () {
		reload();
	}

	public void onConfigChanged() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
		reload();
	}

    @Override
    public void onResume() {
        super.onResume();
        // A load that onPause cut short starts again, so the screen shows the period it names.
        if (mLoadCutShort) {
            reload();
        }
    }

    @Override
    public void onPause() {
        // Load tasks are cancelled with interruption, and their onPostExecute is then skipped;
        // onResume starts them again.
        mLoadCutShort = mProgramTask != null || mDayProgramTask != null;
        if (mProgramTask != null) {
            mProgramTask.cancel(true);
            mProgramTask = null;
        }
		if (mDayProgramTask != null) {
			mDayProgramTask.cancel(true);
			mDayProgramTask = null;
		}
        // Write tasks are cancelled without interruption, so a request already sent can still
        // complete on the server; their onPostExecute is skipped, so no reload or error message
        // follows.
        if (mCancelTimeTask != null) {
            mCancelTimeTask.cancel(false);
            mCancelTimeTask = null;
        }
		if (mCancelAppointmentTask != null) {
			mCancelAppointmentTask.cancel(false);
			mCancelAppointmentTask = null;
		}
		if (mCancelAppointmentServiceTask != null) {
			mCancelAppointmentServiceTask.cancel(false);
			mCancelAppointmentServiceTask = null;
		}
		// mRefreshLayout is not null-checked here, so a subclass must assign it before the
		// fragment pauses.
		mRefreshLayout.setRefreshing(false);
		dismissLoadingDialog();

        super.onPause();
    }

    protected void reload() {
		// While detached nothing loads; onViewStateRestored calls reload again once the view
		// exists.
		if (!isAdded()) {
			return;
		}

        // Cancelling first means a slow response for an old date or period cannot overwrite the
        // new one, and at most one load task is set.
        if (mProgramTask != null) {
            mProgramTask.cancel(true);
            mProgramTask = null;
        }
		if (mDayProgramTask != null) {
			mDayProgramTask.cancel(true);
			mDayProgramTask = null;
		}

		// DAY needs only a date, while WEEK needs both a stylist and a date; if a required value
		// is null, no task starts and the screen keeps its old data.
		switch(mCurrentPeriod) {
			case DAY:
				if (mCurrentDate != null) {
					mDayProgramTask = new GetDayProgramTask(mCurrentDate);
					mDayProgramTask.execute();
				}
				break;
			case WEEK:
				if (mCurrentStylist != null && mCurrentDate != null) {
					mProgramTask = new GetProgramTask(mCurrentStylist, mCurrentDate);
					mProgramTask.execute();
				}
				break;
			default:
				break;
		}
    }

	@Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

		reload();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Any other request code is ignored.
        switch(requestCode) {
            case REQUEST_APPOINTMENT:
            case REQUEST_EXTRA_TIME:
				if (resultCode == Activity.RESULT_OK) {
					reload();
				}
                break;
        }
    }

	/**
	 * This task is not kept in a field, so neither onPause nor reload cancels it.
	 */
	protected void changeAppointmentClientStatus(Appointment appointment, int status) {
		new ChangeAppointmentStatusTask(appointment, status).execute();
	}

	/**
	 * The two process methods run on the background thread, so they must not touch views; the
	 * ApiResponse they return is what onPostExecute switches on, and its data goes to
	 * refreshScreen when the code is 200.
	 */
	protected abstract void clearScreen();
	protected abstract ApiResponse processWeekProgramInBackground(ApiResponse response, Stylist stylist, Date date);
	protected abstract ApiResponse processDayProgramInBackground(ApiResponse response, Date date);
	protected abstract void refreshScreen(Object data);

	class ChangeAppointmentStatusTask extends AsyncTask<Void, Void, ApiResponse> {
		private final Appointment mAppointment;
		private final int mStatus;

		ChangeAppointmentStatusTask(Appointment appointment, int status) {
			this.mAppointment = appointment;
			this.mStatus = status;
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected ApiResponse doInBackground(Void... params) {
			return Connection.changeAppointmentStatus(mAppointment, mStatus);
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			// When the fragment is no longer resumed it returns before dismissing the dialog or
			// reloading, so the new status shows only at the next load.
			if (!isResumed()) {
				return;
			}

			dismissLoadingDialog();
			// A 200 whose body checkOkAnswer rejects counts as a server error, a 500 is a server
			// error, and every other code is shown as a connection error.
			switch (result.code) {
				case 200:
					if (Connection.checkOkAnswer(result)) {
						reload();
					} else {
						showServerError();
					}
					break;
				case 500:
					showServerError();
					break;
				default:
					showConnectionError();
					break;
			}
		}
	}

    /**
     * Unlike the other tasks it extends ConnectionTask and calls super in onPreExecute and
     * onPostExecute, so that class's steps run before its own.
     */
    class CancelExtraTimeTask extends ConnectionTask {
        private final long mId;

        CancelExtraTimeTask(long id) {
            this.mId = id;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog();
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            return Connection.deleteExtraTime(mId);
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            super.onPostExecute(result);

			dismissLoadingDialog();
			// Cleared before reload so the field no longer points to a finished task.
			mCancelTimeTask = null;
            switch (result.code) {
                case 200:
                    if (Connection.checkOkAnswer(result)) {
						reload();
                    } else {
                        showServerError();
                    }
                    break;
                case 500:
                    showServerError();
                    break;
                default:
                    showConnectionError();
                    break;
            }
        }
    }

    class CancelAppointmentTask extends AsyncTask<Void, Void, ApiResponse> {

        private final Appointment mAppointment;

        CancelAppointmentTask(Appointment appointment) {
            this.mAppointment = appointment;
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            return Connection.cancelAppointment(mAppointment);

        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            // The field is nulled before the code is checked, so it is cleared on failure as well
            // as on success.
            mCancelAppointmentTask = null;
            dismissLoadingDialog();

            switch (result.code) {
                case 200:
                    if (Connection.checkOkAnswer(result)) {
						reload();
                    } else {
                        showServerError();
                    }
                    break;
                case 500:
                    showServerError();
                    break;
                default:
                    showConnectionError();
                    break;
            }

        }
    }

    class CancelAppointmentServiceTask extends AsyncTask<Void, Void, ApiResponse> {

        private final AppointmentService mAppointmentService;

        CancelAppointmentServiceTask(AppointmentService appointmentService) {
            this.mAppointmentService = appointmentService;
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            return Connection.cancelAppointmentService(mAppointmentService);
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            mCancelAppointmentServiceTask = null;
            dismissLoadingDialog();

            switch (result.code) {
                case 200:
                    if (Connection.checkOkAnswer(result)) {
						reload();
                    } else {
                        showServerError();
                    }
                    break;
                case 500:
                    showServerError();
                    break;
                default:
                    showConnectionError();
                    break;
            }
        }
    }

    class GetDayProgramTask extends AsyncTask<Void, Void, ApiResponse> {
		private final Date mDate;

		GetDayProgramTask(Date date) {
			this.mDate = date;
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			// Only the day load shows the swipe spinner when it starts; both loads stop it in
			// onPostExecute.
			if (mRefreshLayout != null)
				mRefreshLayout.setRefreshing(true);
		}

		@Override
		protected ApiResponse doInBackground(Void... params) {
			// The response for this date is fetched and then passed through the subclass hook on
			// the same worker thread.
			ApiResponse response = Connection.getStylists(mDate);
			return processDayProgramInBackground(response, mDate);
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			mDayProgramTask = null;
			dismissLoadingDialog();
			mRefreshLayout.setRefreshing(false);

			switch (result.code) {
				case 200:
					try {
						// An exception from the subclass while drawing the data is logged and
						// reported as a server error instead of crashing the fragment.
						refreshScreen(result.data);
					} catch (Exception e) {
						e.printStackTrace();
						showServerError();
					}
					break;
				case 500:
					showServerError();
					break;
				default:
					showConnectionError();
					break;
			}
		}
	}

	class GetProgramTask extends AsyncTask<Void, Void, ApiResponse> {

		private final Stylist mStylist;
		private final Date mDate;

		GetProgramTask(Stylist stylist, Date date) {
			this.mStylist = stylist;
			this.mDate = date;
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected ApiResponse doInBackground(Void... params) {
			// The stylist's id and the date select the program; the Stylist object itself goes on
			// to the subclass hook.
			ApiResponse response = Connection.getStylistProgram(mStylist.getId(), mDate);
			return processWeekProgramInBackground(response, mStylist, mDate);
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			mProgramTask = null;
			dismissLoadingDialog();
			mRefreshLayout.setRefreshing(false);

			switch (result.code) {
				case 200:
					try {
						refreshScreen(result.data);
					} catch (Exception e) {
						e.printStackTrace();
						showServerError();
					}
					break;
				case 500:
					showServerError();
					break;
				default:
					showConnectionError();
					break;
			}
		}
	}
}
