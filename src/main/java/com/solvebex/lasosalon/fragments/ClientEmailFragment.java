/*
 * Lets the user write a subject and body and email one client through the server. newInstance
 * stores the client as an argument, and onAttach takes the host activity as the
 * OnSendEmailListener. The send button runs fieldsValidated, which also stores the text in
 * mSubject and mBody, and then SendEmailTask posts them with Connection.sendEmail. The result is
 * reported through toasts, error dialogs and the activity callback. mSubject and mBody are filled
 * only by fieldsValidated, so it must run before the task reads them.
 */
package com.solvebex.lasosalon.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;

import java.net.HttpURLConnection;

public class ClientEmailFragment extends ClientsBaseFragment {

    private Client mClient;
    ImageButton mCancelButton;
    ImageButton mSendButton;
    EditText mSubjectView;
    EditText mBodyView;
    private String mSubject;
    private String mBody;

    /**
     * Stays null if the host activity does not implement OnSendEmailListener, since the failed
     * casts are only printed.
     */
    OnSendEmailListener mSendEmail;

    public interface OnSendEmailListener {
        void onSendEmail(Client client);
    }

    public static ClientEmailFragment newInstance(Client client) {
        ClientEmailFragment fragment = new ClientEmailFragment();
        if (client != null) {
            Bundle args = new Bundle();
            args.putParcelable("client", client);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is attempted only when the context is an Activity; other contexts leave the
        // listener unset.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mSendEmail = (OnSendEmailListener) activity;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assigns only below API level 23; at 23 and above the Context overload sets the listener.
        if (Build.VERSION.SDK_INT < 23) {
            try {
                mSendEmail = (OnSendEmailListener) activity;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_client_send_email, container, false);
        Bundle args = getArguments();
        if (args != null) {
            // With no arguments mClient stays null and is passed to sendEmail as null.
            mClient = (Client) args.getSerializable("client");
        }

        mCancelButton = (ImageButton) rootView.findViewById(R.id.cancel_email);
        mSendButton = (ImageButton) rootView.findViewById(R.id.send_email);
        mSubjectView = (EditText) rootView.findViewById(R.id.email_subject);
        mBodyView = (EditText) rootView.findViewById(R.id.email_body);

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                if (fieldsValidated()) {
                    new ClientEmailFragment.SendEmailTask().execute();
                }
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    fm.popBackStack();
                }
            }
        });
        return rootView;
    }

    @Override
    public boolean allowChange() {
        return true;
    }

    /**
     * Sends the email on a background thread behind a loading dialog shown in onPreExecute and
     * dismissed in onPostExecute.
     */
    private class SendEmailTask extends AsyncTask<Void, Void, ApiResponse> {
        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected ApiResponse doInBackground(Void... voids) {
            return Connection.sendEmail(mClient, mSubject, mBody, Connection.ACTION_CRM);
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            dismissLoadingDialog();
            // A fragment left (rotated or closed) while sending has no activity to report to.
            if (!isAdded()) return;
            switch (response.code) {
                case HttpURLConnection.HTTP_OK:
                    // checkOkAnswer decides between the sent and not-sent messages on a 200
                    // response.
                    if (Connection.checkOkAnswer(response)) {
                        Toast.makeText(getActivity(), getString(R.string.marketing_new_message_send_message_toast_email_sent), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.email_not_sent), Toast.LENGTH_LONG).show();
                    }
                    // The activity is told on every 200 response, whether or not the answer passed
                    // checkOkAnswer.
                    mSendEmail.onSendEmail(mClient);
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    Toast.makeText(getActivity(), getString(R.string.message_not_sent), Toast.LENGTH_SHORT).show();
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    showServerError();
                    break;
                // Every other code, including 400, is shown as a connection error.
                default:
                    showConnectionError();
                    break;
            }
        }
    }

    /**
     * Checks the subject first, so with both fields empty only email_no_subject is shown. The body
     * is checked only when the subject is present.
     */
    private boolean fieldsValidated() {
        boolean valid = true;
        mSubject = mSubjectView.getText().toString();
        mBody = mBodyView.getText().toString();
        if (mSubject.isEmpty()) {
            showInfoDialog(getString(R.string.email_no_subject));
            valid = false;
        } else if (mBody.isEmpty()) {
            showInfoDialog(getString(R.string.message_not_set));
            valid = false;
        }
        return valid;
    }
}
