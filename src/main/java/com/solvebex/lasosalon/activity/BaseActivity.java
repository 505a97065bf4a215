/*
 * Serves as the base for the app's activities. On create it takes the shared Preferences, database
 * handler and Firebase Analytics instance from the App singleton. Between onStart and onStop it
 * keeps ForegroundService bound and an analytics session open, and between onResume and onPause it
 * marks itself visible. It owns one loading dialog and one alert dialog, replacing each instead of
 * stacking them, and offers helpers for common error messages and for logging out after an HTTP
 * 401. The dialog and click listener methods are empty so that subclasses can override them.
 */
package com.solvebex.lasosalon.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.solvebex.lasosalon.Analytics;
import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.Preferences;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.fragments.dialogs.AlertDialogFragment;
import com.solvebex.lasosalon.fragments.dialogs.BaseDialogFragment;
import com.solvebex.lasosalon.fragments.dialogs.ProgressDialogFragment;
import com.solvebex.lasosalon.models.DatabaseHandler;
import com.solvebex.lasosalon.service.ForegroundService;
import com.google.firebase.analytics.FirebaseAnalytics;

public class BaseActivity extends AppCompatActivity implements BaseDialogFragment.OnDismissListener, BaseDialogFragment.OnCancelListener, View.OnClickListener {

	/**
	 * Read by showInfoDialog, which shows nothing while this is false.
	 */
	private boolean mActivityVisible=false;
	
	/**
	 * Both callbacks are empty; the binding keeps the service created while the activity is
	 * started.
	 */
	private ServiceConnection mForegroundConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) { }
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) { }
	};
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onDialogCancel(int id) {
	}
	
	@Override
	public void onDialogDismiss(int id, int result) {
	}

	/**
	 * Ids given to the loading and info dialogs created in this class.
	 */
	protected static final int DIALOG_LOADING = -1;
	protected static final int DIALOG_INFO = -2;
	
	protected Preferences mPrefs;
	protected DatabaseHandler mDBHandler;
	
	private ProgressDialogFragment mProgressDialog;
	private AlertDialogFragment mAlertDialog;
	protected FirebaseAnalytics mFirebaseAnalytics;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPrefs = App.getInstance().getPreferences();
		mDBHandler = App.getInstance().getDatabase();
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		
	}
	
	public boolean isVisible(){
		return mActivityVisible;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mActivityVisible=true;
	}
	
	@Override
	protected void onPause() {
		mActivityVisible=false;
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Analytics.initAnalytics(this);
		
		
		Intent foregroundServiceIntent = new Intent(this, ForegroundService.class);
		// Binds on each start and unbinds in onStop, so the two calls stay paired.
		bindService(foregroundServiceIntent, mForegroundConnection, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStop() {
		unbindService(mForegroundConnection);

		Analytics.endAnalytics(this);
		
		super.onStop();
	}
	
	/**
	 * Shows a cancelable loading dialog, replacing any previous one.
	 * @return the shown dialog
	 */
	public ProgressDialogFragment showLoadingDialog() {
		Log.e("ProgressDialogFragment", "from BaseActivity");
		// Either branch ends with a new dialog; an existing one is dismissed first so only one
		// loading dialog is on screen.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialogFragment.newInstance(this, DIALOG_LOADING, 0, R.string.loading);
		}else {
			mProgressDialog.dismiss();
			mProgressDialog = ProgressDialogFragment.newInstance(this, DIALOG_LOADING, 0, R.string.loading);
		}
		mProgressDialog.setCancelable(true);
		mProgressDialog.show(getSupportFragmentManager(), null);
		
		return mProgressDialog;
	}
	
	public void dismissLoadingDialog() {
		// Dismisses only a dialog that is showing, so calling this with no dialog open does
		// nothing.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	public BaseDialogFragment showInfoDialog(String message) {
		// While paused, no dialog is shown and the previous alert dialog, possibly null, is
		// returned; for example, a task that finishes in the background shows no error.
		if(!isVisible()){
			return mAlertDialog;
		}
		
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
		mAlertDialog = AlertDialogFragment.newInstance(DIALOG_INFO, null, message, getString(R.string.ok), null);
		mAlertDialog.setCancelable(true);
		mAlertDialog.show(getSupportFragmentManager(), null);
		
		return mAlertDialog;
	}
	
	/**
	 * Show an dialog with an message and two buttons: Ok and Cancel
	 * @param message The message display in dialog box
	 * @return AlertDialogFragment
	 */
	public BaseDialogFragment showOptionDialog(String message) {
		
		// Unlike showInfoDialog, this does not check visibility before showing.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
		// Uses the same id as the info dialog, so a listener can tell OK from Cancel only by the
		// result.
		mAlertDialog = AlertDialogFragment.newInstance(DIALOG_INFO, null, message, getString(R.string.ok), getString(R.string.cancel));
		mAlertDialog.setCancelable(true);
		mAlertDialog.show(getSupportFragmentManager(), null);
		
		return mAlertDialog;
	}
	
	public BaseDialogFragment showServerError() {
		return showInfoDialog(getString(R.string.error_server));
	}
	
	public BaseDialogFragment showConnectionError() {
		return showInfoDialog(getString(R.string.error_com));
	}
	
	public BaseDialogFragment showError(int msgId) {
		return showInfoDialog(getString(msgId));
	}
	
	
	/**
	 * Re-initializes the user session after a 401 code.
	 */
	public void treat401Code() {
		// Remove current session from prefs.
		mPrefs.setLoggedInUser(null);
		
		// Redirect user to login screen.
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TOP removes activities above an existing login screen in the task, so it comes to
		// the top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	
}
