/*
 * A dialog-styled screen that lists the appointment services passed in through the intent for one
 * date and lets the user tick rows to pick which clients to notify. Tapping a row toggles that
 * item in mSelection. refreshSelection then updates the "selected" counter and redraws the list,
 * and getView reads mSelection to set each checkbox. getClientsList, the
 * NotifyFragment.ClientsListener callback, turns the current selection into a list of distinct
 * clients. Intents should be built with getIntent so that the date and appointment extras use the
 * keys onCreate reads.
 */
package com.solvebex.lasosalon.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.fragments.NotifyFragment;
import com.solvebex.lasosalon.models.Appointment;
import com.solvebex.lasosalon.models.AppointmentService;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.models.Service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class NotifyClientsActivity extends BaseActivity implements AdapterView.OnItemClickListener, NotifyFragment.ClientsListener {

    public static final String EXTRA_APPOINTMENTS = "appointments";
    public static final String EXTRA_DATE = "date";

    private TextView mDateView;
    private TextView mSelectedView;
    private ListView mListView;
    private Adapter mAdapter;
    /**
     * Built in the constructor and shared by the date header and every row's time range, so all of
     * them show 24-hour "HH:mm".
     */
    private SimpleDateFormat mHourFormat;

    private ArrayList<AppointmentService> mItems;
    /**
     * Holds the ticked items. Membership depends on AppointmentService equality, and the set
     * survives every list redraw.
     */
    private Set<AppointmentService> mSelection = new HashSet<>();

    public static Intent getIntent(Context context, Date date, ArrayList<AppointmentService> appointments) {
        Intent i = new Intent(context, NotifyClientsActivity.class);
        i.putExtra(EXTRA_DATE, date);
        // The list travels as a parcelable ArrayList, which onCreate reads back with
        // getParcelableArrayListExtra.
        i.putExtra(EXTRA_APPOINTMENTS, appointments);
        return i;
    }

    public NotifyClientsActivity() {
        mHourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content is set, so the dialog window setup
        // runs ahead of super.onCreate and setContentView.
        configureDialogStyle();
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_back_button);

        // The back button is part of the custom action bar view set just above, so it can be found
        // before setContentView.
        ImageButton imageButton = (ImageButton) findViewById(R.id.back);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setContentView(R.layout.activity_notify_clients);

        mItems = getIntent().getParcelableArrayListExtra(EXTRA_APPOINTMENTS);

        mListView = (ListView) findViewById(R.id.list);
        mDateView = (TextView) findViewById(R.id.date);
        mSelectedView = (TextView) findViewById(R.id.selection);

        Date date = (Date) getIntent().getSerializableExtra(EXTRA_DATE);
        // With no date extra, the header shows the current moment instead.
        if (date == null) {
            date = new Date();
        }

        SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM", Locale.getDefault());

        // The day name, day and month (for example "Monday 3 June") and the hour ("14:30") both
        // fill the appointments_date_format string.
        mDateView.setText(getString(R.string.appointments_date_format, sdf.format(date), mHourFormat.format(date)));

        mAdapter = new Adapter();

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    private void configureDialogStyle() {
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Width and height come from dimension resources, and the window behind is dimmed to half
        // strength.
        params.width = getResources().getDimensionPixelSize(R.dimen.appointment_width);
        params.height = getResources().getDimensionPixelSize(R.dimen.appointment_height);
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked item is added if absent and removed if present, so a second tap undoes the
        // first.
        AppointmentService item = (AppointmentService) parent.getItemAtPosition(position);
        if (mSelection.contains(item)) {
            mSelection.remove(item);
        } else {
            mSelection.add(item);
        }

        refreshSelection();
    }

    private void refreshSelection() {
        // Fills "N of M" from the selection size and the total item count. notifyDataSetChanged
        // makes every visible checkbox re-read mSelection.
        mSelectedView.setText(getString(R.string.selected_count, mSelection.size(), mItems.size()));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * One entry per selected client, so a client booked in two selected appointments is listed
     * once. Order follows the set, not the on-screen list.
     */
    @Override
    public List<Client> getClientsList() {
        List<Client> list = new ArrayList<>();
        // Salon clients and app or web users are numbered apart, so the key holds both.
        Set<String> added = new HashSet<>();
        for (AppointmentService item : mSelection) {
            Client client = item.getAppointment().getClient();
            // Set.add returns false for a key already seen. For example, two selected items for
            // the client with from 1 and id 42 both build "1:42", so only the first adds the
            // client.
            if (added.add(client.getFrom() + ":" + client.getId())) {
                list.add(client);
            }
        }
        return list;
    }

    private class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the AppointmentService id as the row id. hasStableIds below relies on these ids
            // not changing for a position's item.
            return mItems.get(position).getId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                // A new row gets a ViewHolder stored in its tag, so recycled rows skip the
                // findViewById lookups.
                v = getLayoutInflater().inflate(R.layout.notify_list_item, parent, false);
                ViewHolder holder = new ViewHolder();
                v.setTag(holder);
                holder.client = (TextView) v.findViewById(R.id.client);
                holder.services = (TextView) v.findViewById(R.id.stylist_services);
                holder.hour = (TextView) v.findViewById(R.id.hour);
                holder.check = (CheckBox) v.findViewById(R.id.checkbox);
                holder.from = (ImageView) v.findViewById(R.id.from);
            }

            ViewHolder holder = (ViewHolder) v.getTag();
            AppointmentService item = (AppointmentService) getItem(position);

            // The start and stop values are millisecond timestamps, shown as a range such as
            // "09:00 - 10:30".
            holder.hour.setText(String.format("%s - %s",
                            mHourFormat.format(new Date(item.getTimeStart())),
                            mHourFormat.format(new Date(item.getTimeStop()))
                    )
            );
            holder.client.setText(item.getAppointment().getClient().getName());

            StringBuilder servicesText = new StringBuilder();

            // The stylist name and two spaces always come first, so the buffer is never shorter
            // than two characters when the trim below runs.
            servicesText.append(item.getStylist().getName()).append("  ");

            // List at most the first four services
            Service service;
            for (int i = 0; i < item.getServices().size() && i < 4; i++) {
                service = (Service) item.getServices().get(i);
                servicesText.append(service.getName()).append(", ");
            }

            // Drops the last two characters. "Stylist  Cut, Dye, " becomes "Stylist  Cut, Dye",
            // and with no services the two spaces after the name are removed instead.
            if (servicesText.length() > 0) {
                servicesText.delete(servicesText.length() - 2, servicesText.length());
            }

            // The checkbox only mirrors mSelection. Selection changes go through onItemClick.
            holder.check.setChecked(mSelection.contains(item));

            // Where the client came from: 0 website, 1 app, 2 salon
            switch (item.getAppointment().getClient().getFrom()) {
                case Client.FROM_WEB:
                    holder.from.setImageResource(R.drawable.ic_client_site);
                    break;
                case Client.FROM_APP:
                    holder.from.setImageResource(R.drawable.ic_client_app);
                    break;
                case Client.FROM_SALON:
                    holder.from.setImageResource(R.drawable.ic_client_salon);
                    break;
            }

            holder.services.setText(servicesText.toString());

            // A cancelled appointment is always grey, whatever its status.
            if (item.getAppointment().isCanceled()) {
                v.setBackgroundResource(R.color.appointment_grey);
            } else {
                switch (item.getAppointment().getStatus()) {
                    case Appointment.STATUS_ACTIVE:
                        v.setBackgroundResource(R.color.appointment_blue);
                        break;
                    case Appointment.STATUS_CONFIRMED:
                        v.setBackgroundResource(R.color.appointment_green);
                        break;
                    default:
                        // A recycled row may still carry another appointment's colour.
                        v.setBackgroundResource(0);
                        break;
                }
            }

            return v;
        }

        private class ViewHolder {
            public TextView client;
            public TextView services;
            public TextView hour;
            public CheckBox check;
            public ImageView from;
        }

    }
}
