package com.solvebex.lasosalon.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.models.Client;

import java.util.List;

/**
 * Compose pane of NotifyClientsActivity: e-mail, push or SMS to the clients ticked in the host's
 * list. The chosen composer opens below the buttons and sends to the clients ticked when Send is
 * pressed.
 */
public class NotifyFragment extends Fragment implements View.OnClickListener {

    private ClientsListener mClientsListener;

    /**
     * Implemented by the host activity.
     */
    public interface ClientsListener {
        List<Client> getClientsList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mClientsListener = (ClientsListener) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notify, container, false);

        view.findViewById(R.id.btn_notify_email).setOnClickListener(this);
        view.findViewById(R.id.btn_notify_push).setOnClickListener(this);
        view.findViewById(R.id.btn_notify_sms).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        if (mClientsListener.getClientsList().isEmpty()) {
            showInfoDialog(getString(R.string.notify_select_clients));
            return;
        }

        NotifyBaseFragment fragment;
        switch (v.getId()) {
            case R.id.btn_notify_email:
                fragment = new NotifyEmailFragment();
                break;

            case R.id.btn_notify_push:
                fragment = new NotifyPushFragment();
                break;

            case R.id.btn_notify_sms:
                fragment = new NotifySMSFragment();
                break;

            default:
                return;
        }

        // On the back stack, so the composer's cancel button closes it again.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.notify_container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
