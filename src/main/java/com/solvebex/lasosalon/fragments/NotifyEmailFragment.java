/*
 * Lets the user write an e-mail subject and body and send it through NotifyBaseFragment's send
 * flow. onCreateView fills the inherited mStatusView and mBtnSend and attaches the base click
 * listener, so Send runs isValid on the main thread and then sendMessage on a worker thread.
 * sendMessage reads both fields again at that point and hands them to Connection.
 */
package com.solvebex.lasosalon.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;

import java.util.List;

/**
 * Composes an e-mail (subject and body) sent to all the clients at once.
 */
public class NotifyEmailFragment extends NotifyBaseFragment {

    private EditText mSubjectView;
    private EditText mBodyView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notify_email, container, false);

        mSubjectView = view.findViewById(R.id.email_subject);
        mBodyView = view.findViewById(R.id.body);
        // Must be assigned here, because the base class's showStatus and SendTask both write to
        // it.
        mStatusView = view.findViewById(R.id.status);

        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

        mBtnSend = view.findViewById(R.id.btn_send);
        mBtnSend.setOnClickListener(this);

        // Hidden until an answer arrives; SendTask hides it again before each new send.
        mStatusView.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    protected boolean isValid() {
        // The subject is checked first, so when both fields are empty only the subject dialog
        // appears.
        if (TextUtils.isEmpty(mSubjectView.getText().toString())) {
            showInfoDialog(getString(R.string.email_no_subject));
            return false;
        }

        if (TextUtils.isEmpty(mBodyView.getText().toString())) {
            showInfoDialog(getString(R.string.error_no_body));
            return false;
        }

        return true;
    }

    @Override
    protected ApiResponse sendMessage(List<Client> allClients) {
        String subject = mSubjectView.getText().toString();
        String body = mBodyView.getText().toString();
        // The body is passed before the subject in this call.
        return Connection.sendEmailMessages(allClients, body, subject, Connection.ACTION_CALENDAR);
    }
}
