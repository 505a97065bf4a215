/*
 * Signs a user in by email and password, or asks the server to send a recovered password, and
 * after a successful sign-in waits for a full synchronization before opening the calendar screen.
 * Button clicks lead to login or recover, which check the input and run one AsyncTask at a time.
 * The task's response code picks either an error dialog or the next step. On success the user is
 * saved in preferences, mIsSynchronizing is set, push registration is tried and
 * SynchronizationService is started. The service's ACTION_DONE local broadcast becomes a handler
 * message that either advances or shows a server error.
 */
package com.solvebex.lasosalon.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solvebex.lasosalon.FcmBroadcastReceiver;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.User;
import com.solvebex.lasosalon.service.SynchronizationService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * Extra that carries the fully qualified name of an activity to open instead of this one;
     * checkNavigation reads it.
     */
    public static final String EXTRA_NAVIGATE_TO = "navigate_to";

    /**
     * Request code for every screen started from here. Any result with this code finishes this
     * activity, so leaving the next screen does not bring the user back to the login form.
     */
    private static final int REQUEST_NAVIGATE = 1;

    /**
     * Message codes for mDownloadHandler, picked from the broadcast's "success" extra.
     */
    private static final int MSG_SUCCESS = 1;
    private static final int MSG_FAIL = 2;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    String SENDER_ID = "YOUR_SENDER_ID";

    Context mContext;
    /**
     * Tag used on log messages.
     */
    String TAG = "gcm";

    // UI references.
    private EditText mEmail;
    private EditText mPassword;
    private CheckBox mRememberMe;
    private View mLoginBtn;
    private View mRecoverBtn;
    private View mForgotPass;
    private View mRecoverMessage;
    private boolean mIsForgotShown;

    /**
     * Set only after a successful login starts synchronization. The handler ignores messages while
     * this is false, and clears it on the first message, so only one done broadcast per login can
     * dismiss the dialog and advance.
     */
    private boolean mIsSynchronizing = false;

    private LoginTask mLoginTask;
    private RecoverTask mRecoverTask;

    @SuppressLint("HandlerLeak")
    private Handler mDownloadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (!mIsSynchronizing) {
                return;
            }
            mIsSynchronizing = false;
            dismissLoadingDialog();
            switch (msg.what) {

                case MSG_SUCCESS: {

                    advance();
                    break;
                }

                case MSG_FAIL: {

                    showServerError();
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Registered here and unregistered in onDestroy rather than in onPause, so a done
        // broadcast sent while the screen is paused still arrives.
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadDoneReceiver,
                new IntentFilter(SynchronizationService.ACTION_DONE));

        mEmail = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);
        mRememberMe = (CheckBox) findViewById(R.id.remember_me);
        mLoginBtn = findViewById(R.id.btn_login);
        mRecoverBtn = findViewById(R.id.btn_recover);
        mForgotPass = findViewById(R.id.btn_forgot_pass);
        mRecoverMessage = findViewById(R.id.message);

        mLoginBtn.setOnClickListener(this);
        mRecoverBtn.setOnClickListener(this);
        mForgotPass.setOnClickListener(this);

        mContext = getApplicationContext();

        // The screen always starts in login mode.
        showForgotLayout(false);

        // Skips the form only for a stored user who chose remember me. checkNavigation runs only
        // in that case, and when it opens another screen the calendar is not opened as well.
        if (mPrefs.getLoggedInUser() != null
                && mPrefs.getLoggedInUser().shouldSave() && !checkNavigation(getIntent()) ){

            advance();
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it shows Google's resolution
     * dialog if the user can fix the problem, or an info dialog saying push is unsupported. It is
     * called on each resume and before push registration.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                showInfoDialog(getString(R.string.push_not_supported));
            }
            return false;
        }
        return true;
    }

    /**
     * Fetches the FCM token asynchronously and stores it through FcmBroadcastReceiver. It then
     * sends the registration from a new thread, because the network call must not run on the main
     * thread. A 200 is logged, a 500 shows a server error, and any other code shows a connection
     * error. The listener is tied to this activity, so it is removed if the activity stops first.
     */
    private void registerInBackground() {
        Log.i(TAG, "register in bg");

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        final String token = instanceIdResult.getToken();

                        FcmBroadcastReceiver.storeRegistrationSettings(mContext, token);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final ApiResponse res = FcmBroadcastReceiver.
                                        sendRegistrationToServer();

                                switch (res.code) {
                                    case 200:
                                        Log.i(TAG, "register done");
                                        break;

                                    case 500: {
                                        showServerError();
                                        break;
                                    }
                                    default: {
                                        showConnectionError();
                                    }
                                }
                            }

                        }).start();
                    }
                });
    }

    /**
     * Switches between login and recovery modes; the email field stays visible in both. The login
     * button's visibility is copied to the forgot link, checkbox and password, and the recover
     * button's to the message. INVISIBLE keeps the layout's space.
     */
    private void showForgotLayout(boolean isForgot) {
        mIsForgotShown = isForgot;
        mLoginBtn.setVisibility(mIsForgotShown ? View.INVISIBLE : View.VISIBLE);
        mForgotPass.setVisibility(mLoginBtn.getVisibility());
        mRememberMe.setVisibility(mLoginBtn.getVisibility());
        mPassword.setVisibility(mLoginBtn.getVisibility());

        mRecoverBtn.setVisibility(mIsForgotShown ? View.VISIBLE : View.INVISIBLE);
        mRecoverMessage.setVisibility(mRecoverBtn.getVisibility());
    }

    /**
     * Forwards the service's done broadcast to the handler on the main thread; a missing "success"
     * extra counts as failure.
     */
    private BroadcastReceiver mDownloadDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action != null && action.equals(SynchronizationService.ACTION_DONE)) {
                Message msg = mDownloadHandler
                        .obtainMessage(intent.getBooleanExtra("success", false) ?
                                MSG_SUCCESS : MSG_FAIL);
                mDownloadHandler.sendMessage(msg);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Checking on every resume brings the Play services dialog back after the user returns
        // from trying to fix it.
        checkPlayServices();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_login: {

                login();
                break;
            }
            case R.id.btn_recover: {

                recover();
                break;
            }
            case R.id.btn_forgot_pass: {

                showForgotLayout(true);
                break;
            }
            default: {

                // Other view ids go to the base activity's click handling.
                super.onClick(v);
            }
        }
    }

    /**
     * Requires an email that matches Patterns.EMAIL_ADDRESS, which an empty field fails. Any
     * recover task still running is cancelled before a new one starts, so only the latest request
     * reports a result.
     */
    private void recover() {
        String email = mEmail.getText().toString();

        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError(getString(R.string.error_email_invalid));
            mEmail.requestFocus();
            return;
        }

        if (mRecoverTask != null) {
            mRecoverTask.cancel(true);
        }
        mRecoverTask = new RecoverTask(email);
        mRecoverTask.execute((Void) null);
    }

    /**
     * Checks the email first and then a non-empty password. Only the first failing field gets an
     * error and focus, and neither check sends a request.
     */
    private void login() {

        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();
        boolean remember = mRememberMe.isChecked();

        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError(getString(R.string.error_email_invalid));
            mEmail.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            mPassword.setError(getString(R.string.error_password_empty));
            mPassword.requestFocus();
            return;
        }

        // Show a progress spinner, and kick off a background task to
        // perform the user login attempt.
        if (mLoginTask != null) {
            mLoginTask.cancel(true);
        }
        mLoginTask = new LoginTask(email, password, remember);
        mLoginTask.execute((Void) null);
    }


    /**
     * Shows the loading dialog, calls Connection.login off the main thread, then handles the code
     * on the main thread. A 401 means wrong credentials, a 500 a server error and a 200 continues
     * the login; any other code shows a connection error.
     */
    private class LoginTask extends AsyncTask<Void, Void, ApiResponse> {

        private final String mEmail;
        private final String mPassword;
        private final boolean mSave;

        LoginTask(String email, String password, boolean save) {
            mEmail = email;
            mPassword = password;
            mSave = save;
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {

            return Connection.login(mEmail, mPassword);
        }

        @Override
        protected void onPostExecute(final ApiResponse res) {

            dismissLoadingDialog();
            // Clearing the reference tells onPause that no login is running.
            mLoginTask = null;

            switch (res.code) {

                case 401: {

                    showInfoDialog(getString(R.string.error_invalid_credentials));
                    break;
                }
                case 500: {

                    showServerError();
                    break;
                }
                case 200: {

                    try {

                        // The 200 body must be a JSONObject that User accepts. A failed cast or
                        // parse lands in the catch below and is shown as a server error.
                        JSONObject json = (JSONObject) res.data;
                        User user = new User(json);
                        // Password and the remember choice are stored with the user; onCreate
                        // reads shouldSave on later launches to skip the form.
                        user.setPassword(mPassword);
                        user.setShouldSave(mSave);
                        mPrefs.setLoggedInUser(user);
                        // Set before the service starts so that its done broadcast is acted on.
                        mIsSynchronizing = true;

                        if (checkPlayServices()) {
                            registerInBackground();
                        } else {
                            Log.i(TAG, "No valid Google Play services APK found.");
                        }

                        // Shown again because this method dismissed it above; the handler
                        // dismisses it when synchronization reports back.
                        showLoadingDialog();
                        SynchronizationService.start(LoginActivity.this, SynchronizationService.ACTION_ALL);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showServerError();
                    }

                    break;
                }
                default: {
                    showConnectionError();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first returns from recovery mode to login mode, and only leaves the screen from
        // login mode.
        if (mIsForgotShown) {
            showForgotLayout(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Cancelling both tasks keeps their onPostExecute from running on a paused screen.
     * Synchronization is not stopped, and mIsSynchronizing stays set, so its result can still
     * advance later.
     */
    @Override
    protected void onPause() {
        if (mLoginTask != null) {
            mLoginTask.cancel(true);
            mLoginTask = null;
        }

        if (mRecoverTask != null) {
            mRecoverTask.cancel(true);
            mRecoverTask = null;
        }

        dismissLoadingDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadDoneReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_NAVIGATE) {
            finish();
        }
    }

    /**
     * Started for a result so that returning from the calendar finishes this activity.
     */
    private void advance() {
        Intent intent = new Intent(this, CalendarActivity.class);
        startActivityForResult(intent, REQUEST_NAVIGATE);
    }

    /**
     * Returns true only when the extra names a class other than this one that Class.forName can
     * load. It then starts that class with all of the incoming extras. An empty, unknown or
     * self-naming class returns false, and onCreate may then open the calendar.
     */
    private boolean checkNavigation(Intent intent) {

        String className = intent.getStringExtra(EXTRA_NAVIGATE_TO);
        if (!TextUtils.isEmpty(className)
                && !className.equals(getClass().getCanonicalName())) {
            Class<?> cl = null;
            try {
                cl = Class.forName(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            if (cl == null) {
                return false;
            }
            Intent i = new Intent(this, cl);
            i.putExtras(intent);
            startActivityForResult(i, REQUEST_NAVIGATE);
            return true;
        }
        return false;
    }

    /**
     * Handles the response codes as follows: 400 means the user was not found, 500 is a server
     * error, and any code other than these and 200 is a connection error. On a 200 the "sent"
     * field must be 1 to show the password-sent dialog; any other value or a missing field ends as
     * a server error.
     */
    private class RecoverTask extends AsyncTask<Void, Void, ApiResponse> {

        private final String mEmail;

        RecoverTask(String email) {
            mEmail = email;
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {

            return Connection.recoverPassword(mEmail);
        }

        @Override
        protected void onPostExecute(final ApiResponse res) {

            dismissLoadingDialog();
            mRecoverTask = null;

            switch (res.code) {

                case 400: {

                    showInfoDialog(getString(R.string.error_user_not_found));
                    break;
                }
                case 500: {

                    showServerError();
                    break;
                }
                case 200: {

                    try {

                        JSONObject json = (JSONObject) res.data;
                        if (json.getInt("sent") == 1) {

                            showInfoDialog(getString(R.string.password_sent));
                        } else {

                            throw new RuntimeException("probliem");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showServerError();
                    }

                    break;
                }
                default: {
                    showConnectionError();
                }
            }
        }
    }

}
