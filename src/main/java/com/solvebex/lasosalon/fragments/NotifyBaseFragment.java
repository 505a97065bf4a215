package com.solvebex.lasosalon.fragments;

import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;

import java.util.List;

/**
 * Base of the screens that send one message (e-mail, push or SMS) to a list of clients. The
 * subclass builds its views, assigns mStatusView and mBtnSend, and registers this listener on
 * btn_send and btn_cancel. Send checks isValid(), then runs sendMessage() off the main thread and
 * passes its answer to handleResponse() on the main thread.
 */
public abstract class NotifyBaseFragment extends Fragment implements View.OnClickListener {

    protected TextView mStatusView;
    protected View mBtnSend;

    private List<Client> mClients;

    /**
     * Without clients set here, the host activity's NotifyFragment.ClientsListener gives the
     * clients ticked at the moment of sending.
     */
    public void setClients(List<Client> clients) {
        mClients = clients;
    }

    /**
     * Shows its own error and returns false when the message cannot be sent.
     */
    protected abstract boolean isValid();

    /**
     * Runs on a worker thread.
     */
    protected abstract ApiResponse sendMessage(List<Client> allClients);

    protected void handleResponse(ApiResponse response) {
        switch (response.code) {
            case 200:
                showStatus(Connection.checkOkAnswer(response));
                break;

            case 500:
                showServerError();
                break;

            default:
                showConnectionError();
        }
    }

    protected void showStatus(boolean success) {
        mStatusView.setText(success ? R.string.message_sent : R.string.message_not_sent);
        mStatusView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send:
                hideKeyboard();
                if (isValid()) {
                    send();
                }
                break;

            case R.id.btn_cancel:
                hideKeyboard();
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager.popBackStack();
                }
                break;
        }
    }

    private void send() {
        List<Client> clients = mClients;
        if (clients == null && getActivity() instanceof NotifyFragment.ClientsListener) {
            clients = ((NotifyFragment.ClientsListener) getActivity()).getClientsList();
        }
        if (clients == null || clients.isEmpty()) {
            showInfoDialog(getString(R.string.notify_select_clients));
            return;
        }

        new SendTask(clients).execute();
    }

    private class SendTask extends AsyncTask<Void, Void, ApiResponse> {

        private final List<Client> mRecipients;

        SendTask(List<Client> recipients) {
            mRecipients = recipients;
        }

        @Override
        protected void onPreExecute() {
            mStatusView.setVisibility(View.INVISIBLE);
            // One message at a time: the button comes back when the answer is in.
            mBtnSend.setEnabled(false);
            showLoadingDialog();
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            return sendMessage(mRecipients);
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            dismissLoadingDialog();
            mBtnSend.setEnabled(true);
            if (isAdded()) {
                handleResponse(response);
            }
        }
    }
}
