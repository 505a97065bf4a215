/*
 * Shows the client attached to an appointment in a panel and lets the user search for, add or
 * reuse a client, then opens notification screens for that client. A ViewFlipper bar switches
 * between an edit child (search field and add button) and a view child (change, info and notify
 * buttons), chosen from mMode by updateBar. setClient fills the panel and can start a
 * ClientDetailsTask, whose result calls setClient again without loading and passes the client to
 * the host activity through OnClientChangedListener. ClientsTask fills the shared mClients list
 * that the autocomplete adapter filters, and onPause cancels both tasks while onResume starts them
 * again.
 */
package com.solvebex.lasosalon.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.ClientsActivity;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Appointment;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.popup.AddClientPopup;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single onClick serves every button in the bar and the add button, dispatching on the view id.
 */
public class AppointmentClientFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_APPOINTMENT = "appointment";
    private static final String ARG_IS_NEW = "is_new";
    /**
     * The two values of mMode; updateBar shows flipper child 1 for MODE_VIEW and child 0 for
     * MODE_EDIT.
     */
    private static final int MODE_VIEW = 0;
    private static final int MODE_EDIT = 1;


    private ViewFlipper mBarFlipper;
    private View mBtnCancel;
    private Appointment mAppointment;
    /**
     * True while the appointment is new; in edit mode it hides the cancel button, so edit mode can
     * only be left by choosing a client.
     */
    private boolean mIsNew;
    private View mClientLayout;
    private View mClientPlaceholder;
    private View mClientProgress;
    private TextView mClientName;
    private ImageView mClientImage;
    private TextView mClientLastVisit;
    private TextView mClientPhone;
    private TextView mClientEmail;
    private TextView mClientAddress;
    private TextView mClientBirthday;
    private TextView mClientSex;
    private TextView mClientInfo;
    private AutoCompleteTextView mClientSearch;
    private ImageView mEraseSearch;

    /**
     * At most one details load runs at a time, because every place that starts one cancels the
     * previous task first, and the task sets this back to null when it finishes.
     */
    private ClientDetailsTask mClientDetailsTask;
    private OnClientChangedListener mOnClientChangedListener;

    private ClientsTask mClientsTask;
    /**
     * Written by ClientsTask on the main thread and read by the adapter's filter on a worker
     * thread. The list is never reassigned, only cleared and refilled, so the lock object and the
     * list handed to AddClientPopup stay the same.
     */
    private List<Client> mClients = new ArrayList<>();

    /**
     * Set before each updateBar call, which reads it to pick the bar.
     */
    private int mMode;

    /**
     * The values live only in fields. onSaveInstanceState writes them to the bundle and onCreate
     * reads them back, so a recreated fragment takes them from there.
     */
    public static AppointmentClientFragment newInstance(Appointment appointment, boolean isNew) {
        AppointmentClientFragment fragment = new AppointmentClientFragment();
        fragment.mAppointment = appointment;
        fragment.mIsNew = isNew;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState stored. The appointment key is only written when
            // an appointment was present.
            mAppointment = (Appointment) savedInstanceState.getSerializable(ARG_APPOINTMENT);
            mIsNew = savedInstanceState.getBoolean(ARG_IS_NEW);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_appointment_client, container, false);

        mBarFlipper = (ViewFlipper) view.findViewById(R.id.bar_flipper);
        mBtnCancel = view.findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(this);
        View btnSelect = view.findViewById(R.id.btn_change_client);
        btnSelect.setOnClickListener(this);
        view.findViewById(R.id.use_previous).setOnClickListener(this);
        view.findViewById(R.id.btn_info).setOnClickListener(this);
        view.findViewById(R.id.btn_notify_email).setOnClickListener(this);
        view.findViewById(R.id.btn_notify_push).setOnClickListener(this);
        view.findViewById(R.id.btn_notify_sms).setOnClickListener(this);

        mClientLayout = view.findViewById(R.id.client_layout);
        mClientPlaceholder = view.findViewById(R.id.client_placeholder);
        mClientProgress = view.findViewById(R.id.client_progress);
        mClientImage = (ImageView) view.findViewById(R.id.client_icon);
        mClientName = (TextView) view.findViewById(R.id.client_name);
        mClientLastVisit = (TextView) view.findViewById(R.id.client_last_visit);
        mClientPhone = (TextView) view.findViewById(R.id.client_telephone);
        mClientEmail = (TextView) view.findViewById(R.id.client_email);
        mClientAddress = (TextView) view.findViewById(R.id.client_address);
        mClientBirthday = (TextView) view.findViewById(R.id.client_birthday);
        mClientSex = (TextView) view.findViewById(R.id.client_sex);
        mClientInfo = (TextView) view.findViewById(R.id.client_info);

        View btnAddClient = view.findViewById(R.id.add_client);
        btnAddClient.setOnClickListener(this);
        mClientSearch = (AutoCompleteTextView) view.findViewById(R.id.client_search);
        mEraseSearch = (ImageView) view.findViewById(R.id.search_bar_erase);

        // The AutoCompleteTextView takes its suggestions from this adapter and runs its Filter as
        // the user types.
        mClientSearch.setAdapter(new ClientsAdapter());
        mClientSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Clearing the field also hides the erase icon through the text watcher below. The
                // keyboard is then closed before the chosen client is shown.
                mClientSearch.setText(null);
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(mClientSearch.getWindowToken(), 0);
                }
                // A picked suggestion is shown, its full details are loaded and the activity is
                // told. The mode then switches to view, and mIsNew is cleared so the cancel button
                // shows the next time edit mode is entered.
                Client client = (Client) adapterView.getItemAtPosition(position);
                setClient(client, true, true);
                mMode = MODE_VIEW;
                mIsNew = false;
                updateBar(null);
            }
        });
        mClientSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The erase icon is shown only while the field has text. INVISIBLE keeps its
                // space, so the field does not shift when the icon appears.
                if (s.toString().isEmpty())
                    mEraseSearch.setVisibility(View.INVISIBLE);
                else
                    mEraseSearch.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        mEraseSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mClientSearch.setText("");
            }
        });

        // Shows the appointment's current client and loads its details, without telling the
        // activity at this point. The listener is still called later, when ClientDetailsTask
        // delivers its result.
        setClient(mAppointment.getClient(), true, false);

        // A new appointment opens in edit mode so a client can be chosen; an existing one opens in
        // view mode.
        if (mIsNew)
            mMode = MODE_EDIT;
        else
            mMode = MODE_VIEW;
        // The freshly inflated view is passed in because getView() still returns null until
        // onCreateView has returned.
        updateBar(view);

        return view;
    }

    /**
     * A null view means the fragment's current view. Nothing happens while the fragment is
     * detached or has no view, so callbacks that arrive late can call this freely.
     */
    public void updateBar(View view) {
        if (!isAdded())
            return;
        if (view == null)
            view = getView();
        if (view == null)
            return;

        switch (mMode) {
            case MODE_VIEW:
                // In view mode a cancelled appointment hides the change button and both dividers,
                // so its client cannot be changed.
                mBarFlipper.setDisplayedChild(1);
                boolean cancelled = mAppointment.isCanceled();
                view.findViewById(R.id.divider1).setVisibility(cancelled ? View.GONE : View.VISIBLE);
                view.findViewById(R.id.divider2).setVisibility(cancelled ? View.GONE : View.VISIBLE);
                view.findViewById(R.id.btn_change_client).setVisibility(cancelled ? View.GONE : View.VISIBLE);
                break;
            case MODE_EDIT:
                mBarFlipper.setDisplayedChild(0);
                // In edit mode the cancel button appears only for an existing appointment, since a
                // new one has no earlier client to go back to.
                mBtnCancel.setVisibility(mIsNew ? View.GONE : View.VISIBLE);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must implement OnClientChangedListener; otherwise the cast throws
        // ClassCastException when the fragment is attached.
        super.onAttach(context);
        if (context instanceof Activity)
            mOnClientChangedListener = (OnClientChangedListener) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23 the listener is set here. From API 23 on, the Context overload above sets
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mOnClientChangedListener = (OnClientChangedListener) activity;
        }
    }

    @Override
    public void onDetach() {
        // Cleared before detaching, so a task result that arrives later reaches setClient but not
        // the departed activity.
        mOnClientChangedListener = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The appointment is written only when present, while mIsNew is always written.
        if (mAppointment != null)
            outState.putSerializable(ARG_APPOINTMENT, mAppointment);
        outState.putBoolean(ARG_IS_NEW, mIsNew);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_client:
                // The popup gets the shared client list. When a client is added or chosen there,
                // the panel switches to view mode, takes mIsNew from the popup's flag, shows and
                // loads the client, and reloads the list so a newly created client appears in
                // search.
                AddClientPopup popup = new AddClientPopup(getActivity(), mClients);
                popup.setOnClientAddedListener(new AddClientPopup.OnClientAddedListener() {
                    @Override
                    public void onClientAdded(Client client, boolean isNew) {
                        mMode = MODE_VIEW;
                        mIsNew = isNew;
                        setClient(client, true, true);
                        updateBar(null);
                        reloadClients();
                    }
                });
                // The x offset aligns the popup's right edge with the button's right edge. For
                // example, a 100 px button and a 300 px popup give an offset of -200.
                popup.showAsDropDown(v, v.getWidth() - popup.getWidth(), 0);
                break;
            case R.id.btn_cancel:
                // Leaves edit mode and keeps the client that was already shown.
                mMode = MODE_VIEW;
                updateBar(getView());
                break;
            case R.id.btn_change_client:
                mMode = MODE_EDIT;
                updateBar(getView());
                break;
            case R.id.btn_info:
                Intent intent = new Intent(getActivity(), ClientsActivity.class);
                // The appointment's client is passed to ClientsActivity under the extra key
                // "client"; the cast is needed because putExtra must pick its Serializable
                // overload.
                intent.putExtra("client", (Serializable) mAppointment.getClient());
                startActivity(intent);
                break;
            case R.id.btn_notify_email:
                // Each notify branch wraps the single client in a one-element list, because the
                // notify fragments take a list. The fragment replaces right_container and is added
                // to the back stack, so Back returns here.
                if (mAppointment.getClient().canSendEmail()) {
                    NotifyBaseFragment fragment = new NotifyEmailFragment();
                    List<Client> clients = new ArrayList<>(1);
                    clients.add(mAppointment.getClient());
                    fragment.setClients(clients);
                    if (getFragmentManager() != null)
                        getFragmentManager().beginTransaction()
                                .addToBackStack(null)
                                .replace(R.id.right_container, fragment)
                                .commit();
                } else {
                    showInfoDialog(getString(R.string.no_email));
                }
                break;
            case R.id.btn_notify_push:
                if (mAppointment.getClient().canSendPush()) {
                    NotifyBaseFragment fragment = new NotifyPushFragment();
                    List<Client> clients = new ArrayList<>(1);
                    clients.add(mAppointment.getClient());
                    fragment.setClients(clients);
                    if (getFragmentManager() != null)
                        getFragmentManager().beginTransaction()
                                .addToBackStack(null)
                                .replace(R.id.right_container, fragment)
                                .commit();
                } else {
                    showInfoDialog(getString(R.string.no_push));
                }
                break;
            case R.id.btn_notify_sms:
                if (mAppointment.getClient().canSendSms()) {
                    // SMS needs both the client's flag and a phone number that PhoneNumberUtils
                    // accepts as an SMS address. Failing either check shows the same no_sms
                    // message.
                    if (PhoneNumberUtils.isWellFormedSmsAddress(mAppointment.getClient().getPhone())) {
                        NotifyBaseFragment fragment = new NotifySMSFragment();
                        List<Client> clients = new ArrayList<>(1);
                        clients.add(mAppointment.getClient());
                        fragment.setClients(clients);
                        if (getFragmentManager() != null)
                            getFragmentManager().beginTransaction()
                                    .addToBackStack(null)
                                    .replace(R.id.right_container, fragment)
                                    .commit();
                    } else {
                        showInfoDialog(getString(R.string.no_sms));
                    }
                } else {
                    showInfoDialog(getString(R.string.no_sms));
                }
                break;
            case R.id.use_previous:
                // A stored id of 0, which is also the default, means no client was recorded.
                // Otherwise a stub client with only its id and source is built, and setClient with
                // load set fetches the rest.
                final long lastUsedClient = App.getInstance().getPreferences().getLong("last_used_client_id", 0);
                final int lastUsedClientFrom = App.getInstance().getPreferences().getInt("last_used_client_from", Client.FROM_SALON);
                if (lastUsedClient > 0) {
                    Client client = new Client();
                    client.setId(lastUsedClient);
                    client.setFrom(lastUsedClientFrom);
                    setClient(client, true, true);
                } else {
                    showInfoDialog(getString(R.string.no_recent_clients));
                }
                break;
        }
    }

    /**
     * load starts a details fetch for the client. notifyActivity passes the client, or null, to
     * the listener right away. The activity may call this before onCreateView has run, so each
     * view is looked up when still null and checked for null before use.
     */
    public void setClient(Client client, boolean load, boolean notifyActivity) {
        View view = getView();
        if (view != null) {
            try {
                if (mClientPlaceholder == null)
                    mClientPlaceholder = view.findViewById(R.id.client_placeholder);
                if (mClientLayout == null)
                    mClientLayout = view.findViewById(R.id.client_layout);
                if (mClientProgress == null)
                    mClientProgress = view.findViewById(R.id.client_progress);
            } catch (Exception ignored) {}
        }

        // A null client shows the placeholder and hides both the details and the progress view.
        if (client == null) {
            if (mClientPlaceholder != null) mClientPlaceholder.setVisibility(View.VISIBLE);
            if (mClientLayout != null) mClientLayout.setVisibility(View.GONE);
            if (mClientProgress != null) mClientProgress.setVisibility(View.GONE);
        } else {
            if (mClientPlaceholder != null) mClientPlaceholder.setVisibility(View.GONE);
            if (mClientLayout != null) mClientLayout.setVisibility(View.VISIBLE);
            if (mClientProgress != null) mClientProgress.setVisibility(View.GONE);

            if (view != null) {
                try {
                    if (mClientName == null) mClientName = (TextView) view.findViewById(R.id.client_name);
                    if (mClientImage == null) mClientImage = (ImageView) view.findViewById(R.id.client_icon);
                    if (mClientLastVisit == null) mClientLastVisit = (TextView) view.findViewById(R.id.client_last_visit);
                    if (mClientPhone == null) mClientPhone = (TextView) view.findViewById(R.id.client_telephone);
                    if (mClientEmail == null) mClientEmail = (TextView) view.findViewById(R.id.client_email);
                    if (mClientAddress == null) mClientAddress = (TextView) view.findViewById(R.id.client_address);
                    if (mClientBirthday == null) mClientBirthday = (TextView) view.findViewById(R.id.client_birthday);
                    if (mClientSex == null) mClientSex = (TextView) view.findViewById(R.id.client_sex);
                    if (mClientInfo == null) mClientInfo = (TextView) view.findViewById(R.id.client_info);
                } catch (Exception ignored) {}
            }
            if (mClientName != null) {
                // The tag keeps the shown client so onResume can reload its details.
                // setClient(null) leaves the tag as it was.
                mClientName.setTag(client);
                mClientName.setText(client.getName());
                // 0 = site, 1 = app, 2 = salon
                switch (client.getFrom()) {
                    case Client.FROM_APP:
                        mClientName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_client_app), null, null, null);
                        break;
                    case Client.FROM_SALON:
                        mClientName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_client_salon), null, null, null);
                        break;
                    case Client.FROM_WEB:
                        mClientName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_client_site), null, null, null);
                        break;
                }
            }
            // Any gender other than GENDER_MALE gets the female icon and the female label.
            if (mClientImage != null)
                mClientImage.setImageDrawable(
                        (client.getGender() == Client.GENDER_MALE) ?
                                getResources().getDrawable(R.drawable.ic_client_default_male) :
                                getResources().getDrawable(R.drawable.ic_client_default_female)
                );
            if (mClientSex != null)
                mClientSex.setText((client.getGender() == Client.GENDER_MALE) ?
                        R.string.male :
                        R.string.female
                );
            if (mClientPhone != null)
                mClientPhone.setText(client.getPhone());
            if (mClientEmail != null)
                mClientEmail.setText(client.getEmail());
            if (mClientAddress != null)
                mClientAddress.setText(client.getAddress());
            if (mClientInfo != null)
                mClientInfo.setText(client.getInfo());
            // The pattern gives a two-digit day, the full month name in the device locale and a
            // four-digit year. A null date clears the field.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());

            if (mClientLastVisit != null)
                mClientLastVisit.setText(
                        client.getLastAppointment() != null ?
                                sdf.format(client.getLastAppointment()) :
                                null
                );
            if (mClientBirthday != null)
                mClientBirthday.setText(
                        client.getBirthDate() != null ?
                                sdf.format(client.getBirthDate()) :
                                null
                );

            // Any running details load is cancelled first. Because the fragment is resumed at that
            // point, the cancelled task's onCancelled leaves the panel to the new load.
            if (load) {
                if (mClientDetailsTask != null)
                    mClientDetailsTask.cancel(true);
                mClientDetailsTask = new ClientDetailsTask(client);
                mClientDetailsTask.execute();
            }
        }
        // With load set, the listener can be called twice: now with the given client, and again
        // when the details arrive, with the fetched client or null on failure.
        if (mOnClientChangedListener != null && notifyActivity)
            mOnClientChangedListener.onClientChanged(client);
    }

    @Override
    public void onPause() {
        // The fields are set to null so onResume starts fresh tasks instead of cancelling finished
        // ones.
        if (mClientsTask != null) {
            mClientsTask.cancel(true);
            mClientsTask = null;
        }
        if (mClientDetailsTask != null) {
            mClientDetailsTask.cancel(true);
            mClientDetailsTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched only while it is empty. After a successful load, later resumes skip
        // the fetch; after a failed one, each resume tries again.
        if (mClients.isEmpty())
            reloadClients();
        // Details are fetched again for the last client shown, even if the panel was reset to the
        // placeholder while paused.
        if (mClientName != null && mClientName.getTag() != null) {
            if (mClientDetailsTask != null)
                mClientDetailsTask.cancel(true);
            mClientDetailsTask = new ClientDetailsTask((Client) mClientName.getTag());
            mClientDetailsTask.execute();
        }
    }

    /**
     * The previous list request is cancelled so that only the newest response refills mClients.
     */
    private void reloadClients() {
        if (mClientsTask != null) {
            mClientsTask.cancel(true);
        }
        mClientsTask = new ClientsTask();
        mClientsTask.execute();
    }

    private class ClientsAdapter extends BaseAdapter implements Filterable {
        /**
         * Filter runs performFiltering on a worker thread and publishResults on the main thread.
         * An empty constraint returns every client. Otherwise the first and last names are matched
         * as case-insensitive substrings and the phone as an exact substring, so typing 555
         * matches any phone that contains 555.
         */
        private final Filter mFilter = new Filter() {
            @SuppressLint("DefaultLocale")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Client> filteredClients = new ArrayList<>();
                if (mClients != null) {
                    // Held while reading, as ClientsTask refills mClients on the main thread.
                    synchronized (mClients) {
                        if (TextUtils.isEmpty(constraint)) {
                            filteredClients.addAll(mClients);
                        } else {
                            String filter = constraint.toString().toLowerCase();
                            for (Client client : mClients) {
                                if (client.getFirstName().toLowerCase().contains(filter) ||
                                        client.getLastName().toLowerCase().contains(filter) ||
                                        client.getPhone().contains(filter)) {
                                    filteredClients.add(client);
                                }
                            }
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.count = filteredClients.size();
                filterResults.values = filteredClients;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The adapter's own copy is replaced on the main thread, so getCount and getView
                // never read mClients while it is being refilled.
                mFilteredClients.clear();
                //noinspection unchecked
                mFilteredClients.addAll((List<Client>) results.values);
                notifyDataSetChanged();
            }
        };
        /**
         * Holds what the dropdown shows; it stays empty until the first filter pass publishes
         * results.
         */
        private List<Client> mFilteredClients = new ArrayList<>();

        @Override
        public int getCount() {
            return mFilteredClients.size();
        }

        @Override
        public Object getItem(int position) {
            return mFilteredClients.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A row's id is the id of the client shown in it.
            return mFilteredClients.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no recycled view and the fragment is
            // attached. Its ViewHolder is kept in the tag so recycled rows skip findViewById.
            if (convertView == null && getActivity() != null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.clients_autocomplete, parent, false);
                ViewHolder holder = new ViewHolder();
                convertView.setTag(holder);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.phone = (TextView) convertView.findViewById(R.id.phone);
            }
            if (convertView != null) {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                Client client = (Client) getItem(position);

                holder.name.setText(client.getName());
                // The source icons here are resource ids, where 0 means no drawable on that side.
                switch (client.getFrom()) {
                    case Client.FROM_APP:
                        holder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_client_app, 0, 0, 0);
                        break;
                    case Client.FROM_SALON:
                        holder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_client_salon, 0, 0, 0);
                        break;
                    case Client.FROM_WEB:
                        holder.name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_client_site, 0, 0, 0);
                        break;
                }
                holder.phone.setText(client.getPhone());
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }


        private class ViewHolder {
            public TextView name;
            public TextView phone;
        }
    }

    /**
     * Fetches full details for one client in the background and on the main thread builds a new
     * Client from the JSON. It calls setClient with load false so no further fetch starts, and
     * always notifies the listener.
     */
    private class ClientDetailsTask extends AsyncTask<Void, Void, ApiResponse> {
        private final Client mClient;

        ClientDetailsTask(Client client) {
            mClient = client;
        }

        @Override
        protected void onPreExecute() {
            // Only the progress view is shown while details load. Before onCreateView has bound
            // the views (setClient called by the host activity) there is nothing to show.
            if (mClientLayout != null) mClientLayout.setVisibility(View.GONE);
            if (mClientPlaceholder != null) mClientPlaceholder.setVisibility(View.GONE);
            if (mClientProgress != null) mClientProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            return Connection.getClientDetailsFull(mClient);
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            // Cleared first, so later cancels from setClient or onPause skip a task that has
            // already finished.
            mClientDetailsTask = null;
            // Any status other than 200 counts as a connection error, and a response that fails to
            // parse as a server error. Both reset the panel to the placeholder and tell the
            // listener null.
            if (response.code != 200) {
                showConnectionError();
                setClient(null, false, true);
            } else {
                try {
                    JSONObject object = (JSONObject) response.data;
                    Client client = new Client(object);
                    setClient(client, false, true);
                } catch (Exception e) {
                    showServerError();
                    setClient(null, false, true);
                    e.printStackTrace();
                }
            }
        }

        /**
         * The cancel in onPause resets the panel to the placeholder and notifies the listener with
         * null. A cancel while resumed comes from a newer load replacing this task, so the panel
         * and the client are left to that load.
         */
        @Override
        protected void onCancelled() {
            if (!isResumed())
                setClient(null, false, true);
            super.onCancelled();
        }
    }

    /**
     * Fetches all clients and parses them off the main thread, so onPostExecute only has to copy
     * the finished list into mClients.
     */
    private class ClientsTask extends AsyncTask<Void, Void, ApiResponse> {

        @Override
        protected ApiResponse doInBackground(Void... params) {
            ApiResponse response = Connection.getClients();
            if (response.code == 200) {
                try {
                    JSONArray array = (JSONArray) response.data;
                    List<Client> clients = new ArrayList<>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        Client client = new Client(array.getJSONObject(i));
                        clients.add(client);
                    }
                    // On success the JSON array is swapped for the parsed List<Client>, which is
                    // what onPostExecute casts it to.
                    response.data = clients;
                } catch (Exception e) {
                    // A parse failure turns the status into 0. For example, one malformed element
                    // makes onPostExecute show the load error and leaves mClients as it was.
                    response.code = 0;
                    response.data = null;
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            // Cleared first, so reloadClients and onPause do not cancel a finished task.
            mClientsTask = null;
            if (response.code != 200) {
                showInfoDialog(getString(R.string.error_load_clients));
            } else {
                try {
                    //noinspection unchecked
                    List<Client> clients = (List<Client>) response.data;
                    // The contents are replaced in place, keeping the same list object that the
                    // filter and AddClientPopup hold.
                    synchronized (mClients) {
                        mClients.clear();
                        mClients.addAll(clients);
                    }
                } catch (Exception e) {
                    showInfoDialog(getString(R.string.error_load_clients));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Implemented by the host activity. It receives null when the panel shows no client, including
     * after a failed load or one cancelled while paused.
     */
    public interface OnClientChangedListener {
        void onClientChanged(Client newClient);
    }
}
