/*
 * Shows a form for adding a new salon client or editing an existing one; the mode depends on
 * whether a client was passed as an argument. onCreateView binds the views and fills the form
 * through fillForm. It also wires a birth-date picker, duplicate lookups on the phone and email
 * fields when they lose focus, a cancel button that pops the back stack, and a save button. Save
 * copies the fields into the shared mClient through updateClient, checks them in
 * validationSuccess, and then runs UserTask, which adds or edits the client depending on
 * mNewClient. Duplicate lookups and successful saves both go to the fragment with id
 * fragment_search, which must implement the listener interfaces or the casts throw.
 */
package com.solvebex.lasosalon.fragments;

import android.content.DialogInterface;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.fragments.dialogs.AlertDialogFragment;
import com.solvebex.lasosalon.fragments.dialogs.BaseDialogFragment;
import com.solvebex.lasosalon.fragments.dialogs.DateDialogFragment;
import com.solvebex.lasosalon.models.Client;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientEditFragment extends ClientsBaseFragment {

    /**
     * Shows the origin icon (site, app or salon), set only by fillForm for existing clients.
     */
    ImageView mFromImage;
    EditText mFirstName;
    EditText mLastName;
    EditText mPhone;
    EditText mEmail;
    EditText mBirthdate;
    Spinner mGender;
    EditText mAddress;
    EditText mInfo;
    ImageButton mCancel;
    ImageButton mSave;
    private Client mClient;
    /**
     * True for a fresh form; set false when a client argument is given or the user accepts a found
     * duplicate, and then UserTask edits rather than adds.
     */
    private boolean mNewClient = true;
    /**
     * Once true, the phone and email lookups stop running; nothing in this class sets it back to
     * false.
     */
    private boolean mLoadingNewClient = false;

    /**
     * Pattern shared by the picker and fillForm, and repeated by updateClient when it parses the
     * text back, so written dates round-trip. The month is the full name in the default locale,
     * e.g. "05 March 1990" in English.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());

    /**
     * Spinner positions, mapped to and from Client.GENDER_FEMALE and Client.GENDER_MALE in
     * onCreateView and updateClient.
     */
    public static final int SPINNER_FEMALE = 0;
    public static final int SPINNER_MALE = 1;

    /**
     * With a null client no arguments are set, so onCreateView opens the form in new-client mode.
     */
    public static ClientEditFragment newInstance(Client client) {
        ClientEditFragment fragment = new ClientEditFragment();
        if (client != null) {
            Bundle args = new Bundle();
            args.putParcelable("client", client);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Returns the existing client with that email, or null when none matches.
     */
    public interface OnEmailEnteredListener {
        Client onEmailEnteredListener(String email);
    }

    /**
     * Returns the existing client with that phone, or null when none matches.
     */
    public interface OnPhoneEnteredListener {
        Client onPhoneEnteredListener(String phone);
    }

    /**
     * Implemented by the fragment with id fragment_search and called after a save or after
     * switching to a found client.
     */
    public interface OnClientAddedListener {
        /**
         * newClient receives mNewClient as it is at call time, so it is false after switching to an
         * existing client.
         */
        void onClientAdded(Client client, boolean newClient);
    }

    /**
     * These three are looked up from the fragment manager right before each use rather than at
     * attach time.
     */
    private ClientEditFragment.OnEmailEnteredListener mEmailCallback;
    private ClientEditFragment.OnPhoneEnteredListener mPhoneCallback;
    private ClientEditFragment.OnClientAddedListener mRefreshClientList;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_client_edit, container, false);

        mFromImage = (ImageView) rootView.findViewById(R.id.client_from);
        mFirstName = (EditText) rootView.findViewById(R.id.first_name);
        mLastName = (EditText) rootView.findViewById(R.id.last_name);
        mPhone = (EditText) rootView.findViewById(R.id.phone);
        mEmail = (EditText) rootView.findViewById(R.id.email);
        mBirthdate = (EditText) rootView.findViewById(R.id.birthdate);
        mGender = (Spinner) rootView.findViewById(R.id.gender);
        mAddress = (EditText) rootView.findViewById(R.id.address);
        mInfo = (EditText) rootView.findViewById(R.id.info);
        mSave = (ImageButton) rootView.findViewById(R.id.save);
        mCancel = (ImageButton) rootView.findViewById(R.id.cancel);

        // The presence of arguments alone picks edit mode over new-client mode.
        Bundle args = getArguments();
        if (args != null) {
            mNewClient = false;
            mClient = (Client) args.getSerializable("client");
            fillForm();
        } else {
            // A blank client gives the save path something to fill and the picker a null birth
            // date.
            mClient = new Client();
        }

        // The picker starts at the stored birth date, or at January 1 of the default_year string
        // resource (month 0 is January); Integer.valueOf throws if that string is not a number.
        mBirthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    DateDialogFragment dialogFragment;
                    if (mClient.getBirthDate() != null) {
                        dialogFragment = DateDialogFragment.newInstance(0, null,
                                mClient.getBirthDate(), null, new Date(), false);
                    } else {
                        dialogFragment = DateDialogFragment.newInstance(0, null,
                                new GregorianCalendar(Integer.valueOf(getString(R.string.default_year)), 0, 1).getTime(),
                                null, new Date(), false);
                    }
                    dialogFragment.show(fm, "datePicker");
                    dialogFragment.setOnDateChangedListener(new DateDialogFragment.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(Date date) {
                            // Both the text and mClient are updated; updateClient later parses the
                            // text again with the same pattern.
                            mBirthdate.setText(mDateFormat.format(date));
                            mClient.setBirthDate(date);
                        }
                    });
                }
            }
        });
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing focus from email and phone fires their lost-focus duplicate lookups
                // before the save runs.
                mEmail.clearFocus();
                mPhone.clearFocus();
                mSave.requestFocus();
                hideKeyboard();
                // The fields are copied into mClient before validation, so mClient holds the typed
                // values even when validation fails.
                updateClient();
                if (validationSuccess()) {
                    // The task reads mClient and mNewClient as they are when it runs.
                    new ClientEditFragment.UserTask().execute();
                }
            }
        });
        // The lookup runs only when the phone is non-empty, has just lost focus, no client has
        // been loaded yet, and the form is for a new client.
        mPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!mPhone.getText().toString().isEmpty()) {
                    if (!hasFocus) {
                        if (!mLoadingNewClient) {
                            if (mNewClient) {
                                FragmentManager fm = getFragmentManager();
                                if (fm != null) {
                                    mPhoneCallback = (ClientEditFragment.OnPhoneEnteredListener) fm.findFragmentById(R.id.fragment_search);
                                    // A non-null result means the number already belongs to a
                                    // client, and the user is asked whether to use that client.
                                    final Client c = mPhoneCallback.onPhoneEnteredListener(mPhone.getText().toString());
                                    if (c != null) {
                                        final AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(
                                                0,
                                                null,
                                                getString(R.string.user_phone_exists),
                                                getString(R.string.ok),
                                                getString(R.string.cancel)
                                        );
                                        dialogFragment.setOnDismissListener(new BaseDialogFragment.OnDismissListener() {
                                            @Override
                                            public void onDialogDismiss(int requestCode, int answer) {
                                                // Accepting switches to edit mode on the found
                                                // client and sends it to the list with newClient
                                                // false; any other answer leaves the new-client form
                                                // as it is.
                                                if (answer == DialogInterface.BUTTON_POSITIVE) {
                                                    mNewClient = false;
                                                    mLoadingNewClient = true;
                                                    mClient = c;
                                                    mRefreshClientList = (ClientEditFragment.OnClientAddedListener)
                                                            getFragmentManager().findFragmentById(R.id.fragment_search);
                                                    mRefreshClientList.onClientAdded(mClient, mNewClient);
                                                    hideKeyboard();
                                                }
                                            }
                                        });
                                        dialogFragment.show(fm, null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        // Mirrors the phone lookup, but matches on the email address and shows user_email_exists.
        mEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!mEmail.getText().toString().isEmpty()) {
                    if (!hasFocus) {
                        if (!mLoadingNewClient) {
                            if (mNewClient) {
                                FragmentManager fm = getFragmentManager();
                                if (fm != null) {
                                    mEmailCallback = (ClientEditFragment.OnEmailEnteredListener) fm.findFragmentById(R.id.fragment_search);
                                    final Client c = mEmailCallback.onEmailEnteredListener(mEmail.getText().toString());
                                    if (c != null) {
                                        final AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(
                                                0,
                                                null,
                                                getString(R.string.user_email_exists),
                                                getString(R.string.ok),
                                                getString(R.string.cancel)
                                        );
                                        dialogFragment.setOnDismissListener(new BaseDialogFragment.OnDismissListener() {
                                            @Override
                                            public void onDialogDismiss(int requestCode, int answer) {
                                                if (answer == DialogInterface.BUTTON_POSITIVE) {
                                                    // Both flags are set before anything reads them, so
                                                    // their order here has no effect.
                                                    mLoadingNewClient = true;
                                                    mNewClient = false;
                                                    mClient = c;
                                                    mRefreshClientList = (ClientEditFragment.OnClientAddedListener)
                                                            getFragmentManager().findFragmentById(R.id.fragment_search);
                                                    mRefreshClientList.onClientAdded(mClient, mNewClient);
                                                    hideKeyboard();
                                                }
                                            }
                                        });
                                        dialogFragment.show(fm, null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // getFragmentManager is null once the fragment is detached, so the pop is skipped
                // then.
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    fm.popBackStack();
                }
            }
        });
        // Client gender 2 is female, 1 is male
        switch (mClient.getGender()) {
            case Client.GENDER_FEMALE:
                mGender.setSelection(SPINNER_FEMALE);
                break;
            case Client.GENDER_MALE:
                mGender.setSelection(SPINNER_MALE);
                break;
        }
        return rootView;
    }

    @Override
    public boolean allowChange() {
        return true;
    }

    /**
     * Stops at the first failing rule, shows its message and focuses that field. At least one of
     * first or last name is needed. The email and phone fields are optional, but if filled they
     * must match the pattern. A phone must pass isGlobalPhoneNumber and be exactly 10 characters,
     * so "0612345678" passes while "+31612345678" (12 characters) fails.
     */
    private boolean validationSuccess() {
        boolean success = true;
        if (mFirstName.getText().toString().isEmpty() && mLastName.getText().toString().isEmpty()) {
            showInfoDialog(getResources().getString(R.string.no_first_name));
            mFirstName.requestFocus();
            return false;
        }
        String email = mEmail.getText().toString();
        if (!email.isEmpty()) {
            if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
                showInfoDialog(getResources().getString(R.string.invalid_email));
                mEmail.requestFocus();
                return false;
            }
        }
        String phone = mPhone.getText().toString();
        if (!phone.isEmpty()) {
            if (!PhoneNumberUtils.isGlobalPhoneNumber(mPhone.getText().toString()) || mPhone.getText().toString().length() != 10) {
                showInfoDialog(getResources().getString(R.string.invalid_phone));
                mPhone.requestFocus();
                return false;
            }
        }
        return success;
    }

    /**
     * Copies every form field into mClient; a spinner position other than the two known ones
     * leaves the stored gender unchanged.
     */
    private void updateClient() {
        mClient.setFirstName(mFirstName.getText().toString());
        mClient.setLastName(mLastName.getText().toString());
        mClient.setEmail(mEmail.getText().toString());
        mClient.setPhone(mPhone.getText().toString());
        switch (mGender.getSelectedItemPosition()) {
            case SPINNER_FEMALE:
                mClient.setGender(Client.GENDER_FEMALE);
                break;
            case SPINNER_MALE:
                mClient.setGender(Client.GENDER_MALE);
                break;
        }
        // Same pattern as mDateFormat, so text written by the picker or fillForm parses back to
        // the same day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        try {
            String inputDate = mBirthdate.getText().toString();
            // Empty text leaves the stored birth date as it was rather than clearing it.
            if (!inputDate.isEmpty()) {
                Date date = simpleDateFormat.parse(inputDate);
                mClient.setBirthDate(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mClient.setAddress(mAddress.getText().toString());
        mClient.setInfo(mInfo.getText().toString());
    }

    /**
     * Sets the origin icon and copies non-empty client values into the fields; fields whose values
     * are empty keep their layout text.
     */
    private void fillForm() {
        // Client origin: 0 site, 1 app, 2 salon
        switch (mClient.getFrom()) {
            case Client.FROM_WEB:
                mFromImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_client_site_big));
                break;
            case Client.FROM_APP:
                mFromImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_client_app_big));
                break;
            case Client.FROM_SALON:
                mFromImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_client_salon_big));
                break;
        }
        if (!TextUtils.isEmpty(mClient.getFirstName())) {
            mFirstName.setText(mClient.getFirstName());
        }
        if (!TextUtils.isEmpty(mClient.getLastName())) {
            mLastName.setText(mClient.getLastName());
        }
        if (!TextUtils.isEmpty(mClient.getPhone())) {
            mPhone.setText(mClient.getPhone());
        }
        if (!TextUtils.isEmpty(mClient.getEmail())) {
            mEmail.setText(mClient.getEmail());
        }
        if (mClient.getBirthDate() != null) {
            mBirthdate.setText(mDateFormat.format(mClient.getBirthDate()));
        }
        if (!TextUtils.isEmpty(mClient.getAddress())) {
            mAddress.setText(mClient.getAddress());
        }
        if (!TextUtils.isEmpty(mClient.getInfo())) {
            mInfo.setText(mClient.getInfo());
        }
        //Disable editing non salon clients
        if (mClient.getFrom() != Client.FROM_SALON) {
            // Unfocusable fields get no keyboard but still receive clicks, which
            // mDisabledClickListener answers with the cannot_edit message.
            mFirstName.setFocusable(false);
            mFirstName.setTextColor(getResources().getColor(R.color.disabled_field));
            mFirstName.setHintTextColor(getResources().getColor(R.color.disabled_field));
            mFirstName.setBackgroundResource(R.drawable.edit_disabled);

            mLastName.setFocusable(false);
            mLastName.setTextColor(getResources().getColor(R.color.disabled_field));
            mLastName.setHintTextColor(getResources().getColor(R.color.disabled_field));
            mLastName.setBackgroundResource(R.drawable.edit_disabled);

            mPhone.setFocusable(false);
            mPhone.setTextColor(getResources().getColor(R.color.disabled_field));
            mPhone.setBackgroundResource(R.drawable.edit_disabled);
            mPhone.setHintTextColor(getResources().getColor(R.color.disabled_field));

            mEmail.setFocusable(false);
            mEmail.setTextColor(getResources().getColor(R.color.disabled_field));
            mEmail.setBackgroundResource(R.drawable.edit_disabled);
            mEmail.setHintTextColor(getResources().getColor(R.color.disabled_field));

            mGender.setClickable(false);
            // Returning false leaves the touch unconsumed, so the spinner still gets the event
            // after the message is shown.
            mGender.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (mClient.getFrom() != Client.FROM_SALON) {
                        showInfoDialog(getString(R.string.cannot_edit));
                    }
                    return false;
                }
            });
            mGender.setBackgroundResource(R.drawable.spinner_disabled_back);

            mPhone.setOnClickListener(mDisabledClickListener);
            mEmail.setOnClickListener(mDisabledClickListener);
            mLastName.setOnClickListener(mDisabledClickListener);
            mFirstName.setOnClickListener(mDisabledClickListener);
        }
    }

    /**
     * Checks the origin at click time because mClient can be replaced after fillForm set this
     * listener.
     */
    private View.OnClickListener mDisabledClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mClient.getFrom() != Client.FROM_SALON) {
                showInfoDialog(getString(R.string.cannot_edit));
            }
        }
    };

    /**
     * Sends mClient to the server on a background thread, behind a loading dialog shown in
     * onPreExecute and dismissed in onPostExecute.
     */
    private class UserTask extends AsyncTask<Void, Void, ApiResponse> {

        @Override
        protected void onPreExecute() {
            Log.i("Dialog", "User Task Pre");
            showLoadingDialog();
        }

        @Override
        protected ApiResponse doInBackground(Void... voids) {
            if (mNewClient) {
                // For an add, the response data is read as JSON: salon_user_id becomes the
                // client's id and the origin becomes salon. A missing key is printed, and the id
                // and origin are left unchanged.
                ApiResponse response = Connection.addClient(mClient);
                JSONObject jsonObject = (JSONObject) response.data;
                try {
                    mClient.setId(jsonObject.getLong("salon_user_id"));
                    mClient.setFrom(Client.FROM_SALON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return response;
            } else {
                return Connection.editClient(mClient);
            }
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            Log.i("Dialog", "User Task Dismiss");
            dismissLoadingDialog();
            // Only these four codes are handled; any other code just closes the loading dialog
            // without a message.
            switch (response.code) {
                case HttpURLConnection.HTTP_OK:
                    FragmentManager fm = getFragmentManager();
                    if (fm != null) {
                        // The list receives mNewClient, which is still true after a successful add
                        // and false after an edit.
                        mRefreshClientList = (OnClientAddedListener) fm.findFragmentById(R.id.fragment_search);
                        mRefreshClientList.onClientAdded(mClient, mNewClient);
                        // The saved form leaves the back stack; the details screen the list then
                        // selects takes its place.
                        fm.popBackStack();
                    }
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    Toast.makeText(getActivity(), "Bad Request", Toast.LENGTH_SHORT).show();
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    Toast.makeText(getActivity(), "User exists", Toast.LENGTH_SHORT).show();
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    Toast.makeText(getActivity(), "Internal Server Error", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
