/*
 * Shows one salon client's profile and lets staff act on it: message by email, SMS or push, edit,
 * delete, reset the amount spent, and open related lists. A client passed through newInstance is
 * drawn at once from its own fields, then GetClientDetailsTask fetches the full record in the
 * background and refreshScreen redraws the views from the returned Client. Messaging, editing and
 * navigation are handed to the host activity, which onAttach requires to implement nine listener
 * interfaces. Deletion and spend reset go through a confirmation dialog and a background request,
 * then notify the fragment with id fragment_search. mClient is the shared state read by the click
 * handlers and all three tasks.
 */
package com.solvebex.lasosalon.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.connection.ConnectionKeys;
import com.solvebex.lasosalon.fragments.dialogs.AlertDialogFragment;
import com.solvebex.lasosalon.fragments.dialogs.BaseDialogFragment;
import com.solvebex.lasosalon.models.Client;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.json.JSONObject;

public class ClientDetailsFragment extends ClientsBaseFragment implements View.OnClickListener {
    /**
     * Bundle key under which newInstance stores the client argument and onCreate reads it back.
     */
    public static final String CLIENT_KEY = "client";

    private OnClientEditListener mClientEditCallback;
    private OnClientEmailListener mClientEmailListener;
    private OnClientSmsListener mClientSmsListener;
    private OnClientPushListener mClientPushListener;
    private OpenVisitedStylistsListener mOpenVisitedStylistsCallback;
    private OpenServicesListener mOpenServicesCallback;
    private OpenBuyProductListener mOpenBuyProductCallback;
    private OpenAppointmentHistoryListener mOpenAppointmentHistoryCallback;
    private OpenPurchaseHistoryListener mOpenPurchaseHistoryCallback;

    /**
     * Holds the latest details load; a successful spend reset replaces it with a fresh task.
     */
    private GetClientDetailsTask mClientTask;
    private ResetClientSpentTask mResetTask;

    private View mView;
    public ImageView mClientImage;
    public ImageView mClientSourceImage;
    public TextView mClientName;
    public TextView mClientLastVisit;
    public TextView mClientPhoneNumber;
    public TextView mClientEmail;
    public TextView mClientAddress;
    public TextView mClientBirthdate;
    public TextView mTimeUntilBirthdate;
    public TextView mClientGender;
    public TextView mClientInfo;
    public TextView mClientSpent;
    public TextView mLastOfferDate;
    private LinearLayout mProgressBar;
    public LinearLayout mNoClients;
    private Client mClient;
    /**
     * Set once a details response arrives with HTTP OK; onCreateView checks it so a recreated view
     * reuses the loaded client instead of fetching again.
     */
    private boolean mHasDetails = false;

    /**
     * With a null client no arguments are set, so onCreate leaves mClient null and the view shows
     * only the empty-state panel.
     */
    public static ClientDetailsFragment newInstance(Client client) {
        ClientDetailsFragment fragment = new ClientDetailsFragment();
        if (client != null) {
            Bundle args = new Bundle();
            args.putParcelable(CLIENT_KEY, client);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing argument bundle or a failed lookup leaves mClient null, which onCreateView and
        // refreshScreen treat as having no client to show.
        try {
            Bundle bundle = getArguments();
            if (bundle != null) {
                mClient = (Client) bundle.getSerializable(CLIENT_KEY);
            } else {
                mClient = null;
            }
        } catch (NullPointerException e) {
            mClient = null;
        }
        hideKeyboard();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_client_details, container, false);
        mProgressBar = (LinearLayout) mView.findViewById(R.id.progress_bar);
        mNoClients = (LinearLayout) mView.findViewById(R.id.no_clients);
        // Without a client only the progress bar and empty panel are touched and the detail views
        // stay unbound, which is why refreshScreen returns early on a null client.
        if (mClient == null) {
            mProgressBar.setVisibility(View.GONE);
            mNoClients.setVisibility(View.VISIBLE);
        } else {
            // The first creation starts the network load; once details have arrived, a recreated
            // view just hides the progress bar and shows the cached client.
            if (!mHasDetails) {
                mClientTask = new GetClientDetailsTask();
                mClientTask.execute();
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
            mClientSourceImage = (ImageView) mView.findViewById(R.id.client_source);
            mClientName = (TextView) mView.findViewById(R.id.client_details_name);
            mClientName.setText(mClient.getName());
            mView.findViewById(R.id.client_details_send_email).setOnClickListener(this);
            mView.findViewById(R.id.client_details_send_push).setOnClickListener(this);
            mView.findViewById(R.id.client_details_send_sms).setOnClickListener(this);
            mView.findViewById(R.id.client_details_edit).setOnClickListener(this);
            mView.findViewById(R.id.client_details_delete).setOnClickListener(this);
            mView.findViewById(R.id.client_visited_btn).setOnClickListener(this);
            mView.findViewById(R.id.client_services_btn).setOnClickListener(this);
            mView.findViewById(R.id.buy_product_btn).setOnClickListener(this);
            mView.findViewById(R.id.appointment_history_btn).setOnClickListener(this);
            mView.findViewById(R.id.products_history_btn).setOnClickListener(this);
            mClientImage = (ImageView) mView.findViewById(R.id.client_image);
            mClientLastVisit = (TextView) mView.findViewById(R.id.client_last_visit);
            mClientPhoneNumber = (TextView) mView.findViewById(R.id.client_phone_number);
            mClientEmail = (TextView) mView.findViewById(R.id.client_email);
            mClientAddress = (TextView) mView.findViewById(R.id.client_address);
            mClientBirthdate = (TextView) mView.findViewById(R.id.client_birtdate);
            mTimeUntilBirthdate = (TextView) mView.findViewById(R.id.client_time_until_birthdate);
            mClientGender = (TextView) mView.findViewById(R.id.client_gender);
            mClientInfo = (TextView) mView.findViewById(R.id.client_info);
            mClientSpent = (TextView) mView.findViewById(R.id.client_money_spent);
            mView.findViewById(R.id.client_reset_spent).setOnClickListener(this);
            mLastOfferDate = (TextView) mView.findViewById(R.id.last_offer_date);
        }

        // Draws the passed-in fields right away; the details task calls refreshScreen again when
        // the full record arrives.
        refreshScreen();
        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            attachListeners((Activity) context);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23 this deprecated overload binds the listeners; the Context overload above
        // covers newer platforms.
        if (Build.VERSION.SDK_INT < 23) {
            attachListeners(activity);
        }
    }

    /**
     * The host activity must implement all nine interfaces; the casts run in order and the first
     * one missing aborts the attach with a ClassCastException naming that interface, so a listener
     * added here must also be implemented by the activity.
     */
    private void attachListeners(Activity activity) {
        try {
            mClientEditCallback = (OnClientEditListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnClientEditListener");
        }
        try {
            mClientEmailListener = (OnClientEmailListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnClientEmailListener");
        }
        try {
            mClientSmsListener = (OnClientSmsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnClientSmsListener");
        }
        try {
            mClientPushListener = (OnClientPushListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnClientPushListener");
        }
        try {
            mOpenVisitedStylistsCallback = (OpenVisitedStylistsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OpenVisitedStylistsListener");
        }
        try {
            mOpenServicesCallback = (OpenServicesListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OpenServicesListener");
        }
        try {
            mOpenBuyProductCallback = (OpenBuyProductListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OpenBuyProductListener");
        }
        try {
            mOpenAppointmentHistoryCallback = (OpenAppointmentHistoryListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OpenAppointmentHistoryListener");
        }
        try {
            mOpenPurchaseHistoryCallback = (OpenPurchaseHistoryListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OpenPurchaseHistoryListener");
        }
    }

    /**
     * Fills the detail views from mClient; it needs onCreateView to have bound the views first,
     * and runs once with the passed client and again with the fetched one.
     */
    private void refreshScreen() {
        if (mClient == null)
            return;
        // A source value other than the three listed leaves the icon unchanged.
        switch (mClient.getFrom()) {
            case Client.FROM_WEB:
                mClientSourceImage.setImageResource(R.drawable.ic_client_site);
                break;
            case Client.FROM_APP:
                mClientSourceImage.setImageResource(R.drawable.ic_client_app);
                break;
            case Client.FROM_SALON:
                mClientSourceImage.setImageResource(R.drawable.ic_client_salon);
                break;
        }
        // Any gender value other than male gets the female placeholder image.
        mClientImage.setImageDrawable(mClient.getGender() == Client.GENDER_MALE ? getResources().getDrawable(R.drawable.ic_client_default_male)
                : getResources().getDrawable(R.drawable.ic_client_default_female));
        // One formatter serves last visit, birth date and last offer, giving text such as "05
        // March 2024" in the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        if (mClient.getLastAppointment() != null)
            mClientLastVisit.setText(sdf.format(mClient.getLastAppointment()));
        else
            mClientLastVisit.setVisibility(View.INVISIBLE);
        String phoneNumber = mClient.getPhone();
        // A 10-character number is grouped 4-3-3: "0712345678" becomes "0712 345678" after the
        // first insert, and the second insert counts index 8 in that widened string, giving "0712
        // 345 678". Other lengths are shown unchanged.
        if (phoneNumber.length() == 10) {
            StringBuilder sb = new StringBuilder(phoneNumber).insert(4, " ").insert(8, " ");
            setTextToView(mClientPhoneNumber, sb.toString());
        } else
            setTextToView(mClientPhoneNumber, phoneNumber);
        setTextToView(mClientEmail, mClient.getEmail());
        setTextToView(mClientAddress, mClient.getAddress());
        if (mClient.getBirthDate() != null)
            mClientBirthdate.setText(sdf.format(mClient.getBirthDate()));
        else
            mClientBirthdate.setVisibility(View.INVISIBLE);
        // Hidden by default so it stays hidden when there is no birth date.
        mTimeUntilBirthdate.setVisibility(View.INVISIBLE);
        if (mClient.getBirthDate() != null) {
            // Move the birthday to its next occurrence and measure the time left until it
            Calendar birthdate = Calendar.getInstance(Locale.getDefault());
            birthdate.setTime(mClient.getBirthDate());
            Calendar currentCalendar = Calendar.getInstance(Locale.getDefault());
            // Example: born 20 March 1990 and today 10 January 2024; setting the year gives 20
            // March 2024, which is not before now, so the period below is 2 months 10 days.
            birthdate.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
            // The comparison includes the time of day kept from the stored birth date, so on the
            // birthday itself an earlier stored time rolls the date to next year; the period is
            // then one year with zero months and days, which the check below still reports as
            // today.
            if (birthdate.before(currentCalendar))
                birthdate.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) + 1);
            // Converting to LocalDate drops the time of day, so the period counts whole calendar
            // days.
            LocalDate birthday = new LocalDate(birthdate);
            LocalDate presentDate = new LocalDate(new Date());
            PeriodType periodType = PeriodType.yearMonthDayTime();
            Period period = new Period(presentDate, birthday, periodType);
            // The years field is not read; only months and days go into the text.
            int months = period.getMonths();
            int days = period.getDays();
            mTimeUntilBirthdate.setVisibility(View.VISIBLE);
            if (months == 0 && days == 0) {
                mTimeUntilBirthdate.setText(getString(R.string.birthdate_today));
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                String msg = getString(R.string.birthdate_left) + " ";

                // The resource strings are joined into one format pattern that receives months
                // then days as arguments, so their placeholders must follow that order.
                if (months != 0) {
                    msg = msg + getString(R.string.birthdate_months) + " ";
                    msg = msg + getString(R.string.and) + " ";
                    msg = msg + getString(R.string.birthdate_days);
                    stringBuilder.append(msg);
                    mTimeUntilBirthdate.setText(String.format(stringBuilder.toString(), months, days));
                } else {
                    msg = msg + getString(R.string.birthdate_days);
                    stringBuilder.append(msg);
                    mTimeUntilBirthdate.setText(String.format(stringBuilder.toString(), days));
                }
            }
        }
        mClientGender.setText(mClient.getGenderString());
        setTextToView(mClientInfo, mClient.getInfo());
        // The spent amount is shown as a whole number followed by a space and the currency string.
        setTextToView(mClientSpent, Integer.toString(mClient.getSpent()) + " " + getString(R.string.currency));
        // Unlike the other optional fields, a missing last offer shows an explanatory text instead
        // of hiding the view.
        if (mClient.getLastOffer() != null)
            mLastOfferDate.setText(sdf.format(mClient.getLastOffer()));
        else
            mLastOfferDate.setText(getString(R.string.no_offer_to_date));
        mView.invalidate();
    }

    @Override
    public void onClick(View view) {
        // Routes each button registered in onCreateView to its action; those listeners exist only
        // when a client is present, so every handler below can read mClient.
        switch (view.getId()) {
            case R.id.client_details_send_email:
                sendEmail();
                break;
            case R.id.client_details_send_push:
                sendPush();
                break;
            case R.id.client_details_send_sms:
                sendSMS();
                break;
            case R.id.client_details_edit:
                editClient();
                break;
            case R.id.client_details_delete:
                deleteClient();
                break;
            case R.id.client_visited_btn:
                openVisitedStylists();
                break;
            case R.id.client_services_btn:
                openServices();
                break;
            case R.id.client_reset_spent:
                resetClientSpent();
                break;
            case R.id.buy_product_btn:
                openBuyProduct();
                break;
            case R.id.appointment_history_btn:
                openAppointmentHistory();
                break;
            case R.id.products_history_btn:
                openProductsHistory();
                break;
        }
    }

    /**
     * These three handlers pass the current client straight to the host activity, which performs
     * the navigation.
     */
    private void openProductsHistory() {
        mOpenPurchaseHistoryCallback.onOpenPurchaseHistoryListener(mClient);
    }

    private void openAppointmentHistory() {
        mOpenAppointmentHistoryCallback.onOpenAppointmentHistoryListener(mClient);
    }

    private void openBuyProduct() {
        mOpenBuyProductCallback.onOpenBuyProductListener(mClient);
    }

    private void sendEmail() {
        // The client's own flag decides whether the host is asked to send; otherwise only an
        // explanatory dialog appears. Push and SMS below follow the same pattern.
        if (mClient.canSendEmail()) {
            mClientEmailListener.onClientEmailListener(mClient);
        } else
            showInfoDialog(getString(R.string.no_email));
    }

    private void sendPush() {
        if (mClient.canSendPush()) {
            mClientPushListener.onClientPush(mClient);
        } else {
            showInfoDialog(getString(R.string.no_push));
        }
    }

    private void sendSMS() {
        if (mClient.canSendSms()) {
            mClientSmsListener.onClientSmsListener(mClient);
        } else {
            showInfoDialog(getString(R.string.no_sms));
        }
    }

    private void editClient() {
        // The callback was already cast in attachListeners, so this catch only covers a
        // ClassCastException thrown from inside the host's handler.
        try {
            mClientEditCallback.onClientEditListener(mClient);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    private void deleteClient() {
        // Only clients created in the salon can be deleted; clients from any other source get the
        // cant_delete message and no request is sent.
        if (mClient.getFrom() == Client.FROM_SALON) {
            FragmentManager fragmentManager = getFragmentManager();
            // With no fragment manager no dialog is shown and the click has no effect.
            if (fragmentManager != null) {
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(0, null, getString(R.string
                                .delete_confirmation), getString(R.string.ok), getString(R.string.cancel));
                alertDialogFragment.setOnDismissListener(new BaseDialogFragment.OnDismissListener() {
                    @Override
                    public void onDialogDismiss(int requestCode, int result) {
                        // Only the positive button starts the deletion; any other dismiss result
                        // does nothing.
                        if (result == DialogInterface.BUTTON_POSITIVE) {
                            new DeleteClientTask().execute();
                        }
                    }
                });
                alertDialogFragment.show(fragmentManager, null);
            }
        } else
            showInfoDialog(getString(R.string.cant_delete));
    }

    private void resetClientSpent() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(0, null, getString(R.string
                            .reset_confirmation), getString(R.string.ok), getString(R.string.cancel));
            alertDialogFragment.setOnDismissListener(new BaseDialogFragment.OnDismissListener() {
                @Override
                public void onDialogDismiss(int requestCode, int result) {
                    if (result == DialogInterface.BUTTON_POSITIVE) {
                        // The spend check runs after confirmation, so a client with nothing spent
                        // still sees the dialog, then gets a toast and no request.
                        if (mClient.getSpent() > 0) {
                            mResetTask = new ResetClientSpentTask();
                            mResetTask.execute();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.no_reset_required), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
            });
            alertDialogFragment.show(fragmentManager, null);
        }
    }

    private void openVisitedStylists() {
        mOpenVisitedStylistsCallback.onStylistsVisitedListener(mClient);
    }

    private void openServices() {
        mOpenServicesCallback.onOpenServicesListener(mClient);
    }

    /**
     * Null text hides the view while keeping its layout space; any non-null text, even an empty
     * one, makes it visible again, which matters when refreshScreen redraws a view hidden on an
     * earlier pass.
     */
    public void setTextToView(TextView textView, String text) {
        if (text == null) {
            textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
        textView.invalidate();

    }

    @Override
    public boolean allowChange() {
        // Always answers yes to the base class's check.
        return true;
    }

    public interface OnClientEditListener {
        void onClientEditListener(Client client);
    }

    public interface OnClientEmailListener {
        void onClientEmailListener(Client client);
    }

    public interface OnClientSmsListener {
        void onClientSmsListener(Client client);
    }

    public interface OnClientPushListener {
        void onClientPush(Client client);
    }

    /**
     * Unlike the interfaces above, this one and the next are not required of the activity; the
     * delete and reset tasks look them up on the fragment with id fragment_search.
     */
    public interface OnClientDeletedListener {
        void onClientDeleted(Client client);
    }

    public interface OnClientResetSpentListener {
        void onClientResetSpent(Client client);
    }

    public interface OpenVisitedStylistsListener {
        void onStylistsVisitedListener(Client client);
    }

    public interface OpenServicesListener {
        void onOpenServicesListener(Client client);
    }

    public interface OpenBuyProductListener {
        void onOpenBuyProductListener(Client client);
    }

    public interface OpenAppointmentHistoryListener {
        void onOpenAppointmentHistoryListener(Client client);
    }

    public interface OpenPurchaseHistoryListener {
        void onOpenPurchaseHistoryListener(Client client);
    }

    /**
     * Loads the full client record; the parsed Client travels back in response.data, replacing the
     * raw JSON.
     */
    private class GetClientDetailsTask extends AsyncTask<Void, Void, ApiResponse> {
        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            ApiResponse response = Connection.getClientDetailsFull(mClient);
            // Parsing runs here on the worker thread; a parse failure sets code 0 so onPostExecute
            // falls through to the connection error message.
            if (response.code == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject json = (JSONObject) response.data;
                    Client client = new Client(json);
                    response.data = client;
                } catch (Exception e) {
                    response.code = 0;
                    response.data = null;
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            mProgressBar.setVisibility(View.GONE);
            // A null result only hides the progress bar, with no message.
            if (result != null) {
                switch (result.code) {
                    case HttpURLConnection.HTTP_OK:
                        // Set before the cast, so a recreated view will not refetch even if that
                        // cast fails and mClient keeps its earlier value.
                        mHasDetails = true;
                        try {
                            mClient = (Client) result.data;
                            refreshScreen();
                        } catch (Exception e) {
                            showServerError();
                            e.printStackTrace();
                        }
                        break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        showServerError();
                        break;
                    // Any other code, including the 0 set after a parse failure, is reported as a
                    // connection problem.
                    default:
                        showConnectionError();
                        break;
                }
            }
        }
    }

    /**
     * Resets the client's spent total on the server, then updates the local copy, notifies the
     * search fragment and reloads the details so the screen shows the server's figures.
     */
    private class ResetClientSpentTask extends AsyncTask<Void, Void, ApiResponse> {
        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            return Connection.resetClientSpent(mClient);
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            dismissLoadingDialog();
            if (result.code == HttpURLConnection.HTTP_OK) {
                // Set locally first so the search fragment's callback receives the client already
                // at zero.
                mClient.setSpent(0);
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    OnClientResetSpentListener callback = (OnClientResetSpentListener) fragmentManager
                            .findFragmentById(R.id.fragment_search);
                    callback.onClientResetSpent(mClient);
                }
                // A new task object is created because an AsyncTask instance can execute only
                // once.
                mClientTask = new GetClientDetailsTask();
                mClientTask.execute();
            } else {
                // A failure shows only the numeric HTTP code as the dialog text.
                showInfoDialog(String.valueOf(result.code));
            }
        }
    }

    /**
     * Deletes the client on the server; unlike the reset task it shows no loading dialog while the
     * request runs.
     */
    private class DeleteClientTask extends AsyncTask<Void, Void, ApiResponse> {

        @Override
        protected ApiResponse doInBackground(Void... voids) {
            return Connection.deleteUser(mClient);
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            switch (result.code) {
                // On success only the search fragment is told which client was removed; this
                // fragment does not close itself here.
                case HttpURLConnection.HTTP_OK:
                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {
                        OnClientDeletedListener callback = (OnClientDeletedListener) fragmentManager
                                .findFragmentById(R.id.fragment_search);
                        callback.onClientDeleted(mClient);
                    }
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    showServerError();
                    break;
                // A 403 carries a JSON body whose "error" value selects a specific message;
                // optString yields an empty string when the key is absent, which falls back to the
                // server error, as does any unrecognised value.
                case HttpURLConnection.HTTP_FORBIDDEN:
                    JSONObject json = (JSONObject) result.data;
                    String err = json.optString("error");
                    if (err.isEmpty())
                        showServerError();
                    else {
                        switch (err) {
                            case ConnectionKeys.ERROR_USER_VALID:
                                showInfoDialog(getString(R.string.error_user_valid));
                                break;
                            case ConnectionKeys.ERROR_NO_USER:
                                showInfoDialog(getString(R.string.error_no_user));
                                break;
                            default:
                                showServerError();
                                break;
                        }
                    }
                    break;
                default:
                    showConnectionError();
                    break;
            }
        }
    }
}
