/*
 * Shows one client's past appointments as a flat scrolling list: a header row for each
 * appointment, then one row for each service, or one row for each product when a service has
 * products. On resume a background task requests the history for the client given to newInstance.
 * It parses each JSON entry into Appointment, Service and Product objects, then replaces the
 * shared mAppointments list on the main thread and notifies the adapter. ListAdapter stores no row
 * positions: getCount, getItem and getItemViewType each walk the same nested list in the same
 * order to map a flat position to an appointment, service or product. Service names and icons come
 * from the local app database, looked up by the service id in the response.
 */
package com.solvebex.lasosalon.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentHistoryFragment extends ClientsBaseFragment implements View.OnClickListener {

    /**
     * Client whose history is shown. It is null when newInstance got a null client, and then
     * onResume makes no request.
     */
    private Client mClient;
    /**
     * Backing list for ListAdapter. It is created in onCreateView and filled only in onPostExecute
     * on the main thread, so the adapter never reads a half-built list.
     */
    private List<Appointment> mAppointments;
    private ListAdapter mAdapter;
    /**
     * Progress view that stays visible until a request finishes. onResume relies on onCreateView
     * having set it already.
     */
    private LinearLayout mLoading;

    /**
     * Only a non-null client is put into the arguments. A null client gives a fragment with no
     * arguments, so onCreate leaves mClient null.
     */
    public static AppointmentHistoryFragment newInstance(Client client) {
        AppointmentHistoryFragment appointmentHistoryFragment = new AppointmentHistoryFragment();
        if (client != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("client", client);
            appointmentHistoryFragment.setArguments(bundle);
        }
        return appointmentHistoryFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the client back under the same "client" key that newInstance used.
        if (getArguments() != null) {
            mClient = getArguments().getParcelable("client");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null client (see newInstance) has no history to fetch, so only the empty view shows.
        if (mClient == null) {
            mLoading.setVisibility(View.GONE);
            return;
        }
        // Runs on every resume, so coming back to the fragment fetches the history again and
        // replaces the list rather than adding to it.
        new GetAppointmentHistoryTask().execute();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointment_history, container, false);

        // Starts as a fresh empty list each time the view is built; it is filled only after the
        // task completes.
        mAppointments = new ArrayList<>();
        ListView list = view.findViewById(R.id.appointment_list);
        view.findViewById(R.id.back_btn).setOnClickListener(this);
        mLoading = view.findViewById(R.id.progress_bar);
        View emptyView = view.findViewById(R.id.empty);
        mAdapter = new ListAdapter();
        list.setAdapter(mAdapter);
        // Until a successful answer arrives, and whenever every appointment was filtered out, the
        // list shows the empty view instead.
        list.setEmptyView(emptyView);
        // Rows draw their own dividers through dividerFull and dividerPart, so the list's own
        // divider is removed.
        list.setDivider(null);

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the client under the same key that newInstance uses for the arguments.
        outState.putParcelable("client", mClient);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.back_btn:
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    // Leaves this screen by popping the back stack. getFragmentManager gives null
                    // when the fragment is not attached, hence the check.
                    fm.popBackStack();
                }
                break;
        }
    }

    private Spanned getBoldText(String s) {
        return Html.fromHtml("<b>" + s + "</b>");
    }

    @Override
    public boolean allowChange() {
        return true;
    }

    /**
     * Flattens mAppointments into rows: a header, then for each service either one row (no
     * products) or one row per product. Example: service A with no products and service B with two
     * products give 4 rows: 0 is the header, 1 is A as SERVICE, 2 is B's first product as PRODUCT,
     * and 3 is B's second product as LAST_PRODUCT_LAST_SERVICE.
     */
    private class ListAdapter extends BaseAdapter {

        /**
         * Row kinds. The LAST_ variants differ only in which divider is shown, marking the end of
         * a service or of the whole appointment.
         */
        private static final int HEADER = 0;
        private static final int SERVICE = 1;
        private static final int LAST_SERVICE = 2;
        private static final int PRODUCT = 3;
        private static final int LAST_PRODUCT = 4;
        private static final int LAST_PRODUCT_LAST_SERVICE = 5;

        @Override
        public int getViewTypeCount() {
            // Must equal the number of row kinds above. ListView then recycles each kind only into
            // rows of the same kind, which keeps the holder casts in getView valid.
            return 6;
        }

        @Override
        public int getCount() {
            // Counts rows in the same order that getItem and getItemViewType walk them. If one of
            // the three changes, the others must change with it, or positions stop matching.
            int count = 0;
            for (Appointment appointment : mAppointments) {
                ++count;// for header
                for (Service service : appointment.mServices) {
                    if (service.mProducts.isEmpty()) {
                        ++count;
                    } else {
                        count += service.mProducts.size();
                    }
                }
            }
            Log.d("Adapter", "" + count);
            return count;
        }

        @Override
        public Object getItem(int position) {
            Log.d("pos", "" + position);
            // Returns the Appointment for a header row and the Service for any other row, or null
            // past the last row. For a product row it also writes that product's index into
            // service.productToShow. getView reads that field right after this call, so getItem
            // must be called before the field is read.
            int currentPos = 0;
            for (Appointment appointment : mAppointments) {
                if (currentPos == position) {
                    return appointment;
                }
                currentPos++;

                for (Service service : appointment.mServices) {
                    if (service.mProducts.isEmpty()) {
                        if (currentPos == position) {
                            return service;
                        }
                        currentPos++;
                    } else {
                        int i = 0;
                        for (Product ignored : service.mProducts) {
                            if (currentPos == position) {
                                // For the second product of a service, this sets productToShow to
                                // 1.
                                service.productToShow = i;
                                return service;
                            }
                            currentPos++;
                            i++;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // A service without products is LAST_SERVICE only when it is the appointment's last
            // service. A product row is LAST_PRODUCT_LAST_SERVICE when it is both its service's
            // last product and in the last service, and LAST_PRODUCT when only the first holds.
            // Positions past the end give -1.
            int currentPosition = 0;
            for (Appointment appointment : mAppointments) {
                if (currentPosition == position) {
                    return HEADER;
                }
                currentPosition++;

                for (int i = 0; i < appointment.mServices.size(); ++i) {
                    Service service = appointment.mServices.get(i);
                    if (service.mProducts.isEmpty()) {
                        if (currentPosition == position) {
                            if (i == appointment.mServices.size() - 1) {
                                return LAST_SERVICE;
                            }
                            return SERVICE;
                        }
                        currentPosition++;
                    } else {
                        for (int j = 0; j < service.mProducts.size(); ++j) {
                            if (currentPosition == position) {
                                if (j == service.mProducts.size() - 1 &&
                                        i == appointment.mServices.size() - 1) {
                                    return LAST_PRODUCT_LAST_SERVICE;
                                }
                                if (j == service.mProducts.size() - 1) {
                                    return LAST_PRODUCT;
                                }
                                return PRODUCT;
                            }
                            currentPosition++;
                        }
                    }
                }
            }
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Layouts are inflated only for a new row. A recycled convertView already carries the
            // holder for its own kind, because the view type count keeps the layouts from mixing.
            if (rowView == null) {
                FragmentActivity activity = getActivity();
                // Without an attached activity no layout is inflated, and the binding below is
                // skipped.
                if (activity != null) {
                    switch (getItemViewType(position)) {
                        case HEADER:
                            HeaderViewHolder headerViewHolder = new HeaderViewHolder();
                            rowView = activity.getLayoutInflater()
                                    .inflate(R.layout.client_appointment_history_item, parent, false);
                            headerViewHolder.date = rowView.findViewById(R.id.date);
                            headerViewHolder.hours = rowView.findViewById(R.id.hours);
                            headerViewHolder.stylist = rowView.findViewById(R.id.stylist);
                            headerViewHolder.marketingCampaign = rowView.findViewById(R.id.marketing_campaign);
                            headerViewHolder.spent = rowView.findViewById(R.id.spent);
                            headerViewHolder.productSpent = rowView.findViewById(R.id.product_spent);
                            headerViewHolder.clientStatus = rowView.findViewById(R.id.client_status);
                            rowView.setTag(headerViewHolder);
                            break;
                        // The five non-header kinds share one layout and one holder; they differ
                        // only in which views are shown.
                        default:
                            RowViewHolder holder = new RowViewHolder();
                            rowView = activity.getLayoutInflater()
                                    .inflate(R.layout.client_appointment_history_service, parent, false);
                            holder.categoryIcon = rowView.findViewById(R.id.category_icon);
                            holder.categoryName = rowView.findViewById(R.id.category_name);
                            holder.name = rowView.findViewById(R.id.name);
                            holder.productName = rowView.findViewById(R.id.product_name);
                            holder.dividerFull = rowView.findViewById(R.id.divider_full);
                            holder.dividerPart = rowView.findViewById(R.id.divider_part);
                            holder.productQuantity = rowView.findViewById(R.id.quantity);
                            rowView.setTag(holder);
                            break;
                    }
                }
            }
            if (rowView != null) {
                // Binding runs for new and recycled rows alike, so each case sets the visibilities
                // that an earlier row of its own kind may have changed.
                switch (getItemViewType(position)) {
                    case HEADER:
                        HeaderViewHolder holder1 = (HeaderViewHolder) rowView.getTag();
                        Appointment appointment = (Appointment) getItem(position);
                        holder1.date.setText(appointment.getDate());
                        holder1.hours.setText(appointment.getHours());
                        holder1.stylist.setText(appointment.getStylist());
                        holder1.spent.setText(Html.fromHtml(getString(R.string.cost_total_bold,
                                appointment.spent, getString(R.string.currency))));
                        holder1.productSpent.setText(Html.fromHtml(getString(R.string.product_cost_bold,
                                appointment.productSpent, getString(R.string.currency))));

                        // Reset to visible first, because a recycled header may have been hidden
                        // for an appointment without a status icon.
                        holder1.clientStatus.setVisibility(View.VISIBLE);
                        // marketingCampaign is never null here, since the constructor turns a JSON
                        // null into an empty string.
                        if (appointment.marketingCampaign.isEmpty()) {
                            holder1.marketingCampaign.setText(getString(R.string.no_marketing_campaign));
                        } else {
                            holder1.marketingCampaign.setText(appointment.marketingCampaign);
                        }

                        // A resource of 0 means the status has no icon, which is any value other
                        // than -1 or 1. INVISIBLE keeps the icon's space in the layout.
                        if (appointment.getClientStatusResource() == 0) {
                            holder1.clientStatus.setVisibility(View.INVISIBLE);
                        } else {
                            holder1.clientStatus.setImageResource(appointment.getClientStatusResource());
                        }
                        // getBackgroundColor returns a color resource id, so it is resolved to a
                        // color value here.
                        rowView.setBackgroundColor(getResources().getColor(appointment.getBackgroundColor()));
                        break;
                    // A service without products that is not the appointment's last service: the
                    // full divider separates it from the next service.
                    case SERVICE:
                        RowViewHolder holder2 = (RowViewHolder) rowView.getTag();
                        Service service = (Service) getItem(position);
                        ImageLoader.getInstance().displayImage(service.categoryIcon, holder2.categoryIcon);
                        holder2.categoryName.setText(service.categoryName);
                        holder2.name.setText(Html.fromHtml("<b>" + service.name + "</b>"));
                        holder2.productName.setText(getString(R.string.no_product_asociated));

                        holder2.dividerFull.setVisibility(View.VISIBLE);
                        holder2.dividerPart.setVisibility(View.GONE);
                        break;
                    // The appointment's last service, without products: it gets no divider,
                    // because the next row is another appointment's header or the end of the list.
                    case LAST_SERVICE:
                        RowViewHolder holder3 = (RowViewHolder) rowView.getTag();
                        Service service1 = (Service) getItem(position);
                        ImageLoader.getInstance().displayImage(service1.categoryIcon, holder3.categoryIcon);
                        holder3.categoryName.setText(service1.categoryName);
                        holder3.name.setText(Html.fromHtml("<b>" + service1.name + "</b>"));
                        holder3.productName.setText(getString(R.string.no_product_asociated));

                        holder3.dividerFull.setVisibility(View.GONE);
                        holder3.dividerPart.setVisibility(View.GONE);
                        break;
                    // A product that is not its service's last. Only the first product (index 0)
                    // shows the service's icon, category and name. Later products hide them with
                    // INVISIBLE, so the product text keeps its column.
                    case PRODUCT:
                        RowViewHolder holder4 = (RowViewHolder) rowView.getTag();
                        Service service2 = (Service) getItem(position);
                        int index = service2.productToShow;
                        if (index == 0) {
                            ImageLoader.getInstance().displayImage(service2.categoryIcon, holder4.categoryIcon);
                            holder4.categoryIcon.setVisibility(View.VISIBLE);
                            holder4.name.setVisibility(View.VISIBLE);
                            holder4.categoryName.setVisibility(View.VISIBLE);
                            holder4.categoryName.setText(service2.categoryName);
                            holder4.name.setText(Html.fromHtml("<b>" + service2.name + "</b>"));
                            holder4.productName.setText(getString(R.string.no_product_asociated));
                        } else {
                            holder4.categoryIcon.setVisibility(View.INVISIBLE);
                            holder4.name.setVisibility(View.INVISIBLE);
                            holder4.categoryName.setVisibility(View.INVISIBLE);
                        }

                        // index was set by the getItem call just above while iterating this same
                        // list, so it lies within mProducts.
                        Product product = service2.mProducts.get(index);
                        holder4.productName.setText(product.getFullName());
                        // Quantity and unit are plain strings; for example "2" and "ml" give "2
                        // ml".
                        holder4.productQuantity.setText(String.format(Locale.getDefault(),
                                "%s %s", product.quantity, product.measureUnit));

                        // The partial divider separates products of the same service.
                        holder4.dividerFull.setVisibility(View.GONE);
                        holder4.dividerPart.setVisibility(View.VISIBLE);
                        break;
                    // The last product of a service that is not the appointment's last service. It
                    // binds the same way as PRODUCT, but shows the full divider to close the
                    // service.
                    case LAST_PRODUCT:
                        RowViewHolder holder5 = (RowViewHolder) rowView.getTag();
                        Service service3 = (Service) getItem(position);
                        int index2 = service3.productToShow;
                        if (index2 == 0) {
                            ImageLoader.getInstance().displayImage(service3.categoryIcon, holder5.categoryIcon);
                            holder5.categoryIcon.setVisibility(View.VISIBLE);
                            holder5.name.setVisibility(View.VISIBLE);
                            holder5.categoryName.setVisibility(View.VISIBLE);
                            holder5.categoryName.setText(service3.categoryName);
                            holder5.name.setText(Html.fromHtml("<b>" + service3.name + "</b>"));
                            holder5.productName.setText(getString(R.string.no_product_asociated));
                        } else {
                            holder5.categoryIcon.setVisibility(View.INVISIBLE);
                            holder5.name.setVisibility(View.INVISIBLE);
                            holder5.categoryName.setVisibility(View.INVISIBLE);
                        }

                        Product product2 = service3.mProducts.get(index2);
                        holder5.productName.setText(product2.getFullName());
                        holder5.productQuantity.setText(String.format(Locale.getDefault(),
                                "%s %s", product2.quantity, product2.measureUnit));

                        holder5.dividerFull.setVisibility(View.VISIBLE);
                        holder5.dividerPart.setVisibility(View.GONE);
                        break;
                    // The last product of the appointment's last service: no divider before the
                    // next header.
                    case LAST_PRODUCT_LAST_SERVICE:
                        RowViewHolder holder6 = (RowViewHolder) rowView.getTag();
                        Service service4 = (Service) getItem(position);
                        int index3 = service4.productToShow;
                        if (index3 == 0) {
                            ImageLoader.getInstance().displayImage(service4.categoryIcon, holder6.categoryIcon);
                            holder6.categoryIcon.setVisibility(View.VISIBLE);
                            holder6.name.setVisibility(View.VISIBLE);
                            holder6.categoryName.setVisibility(View.VISIBLE);
                            holder6.categoryName.setText(service4.categoryName);
                            holder6.name.setText(Html.fromHtml("<b>" + service4.name + "</b>"));
                            holder6.productName.setText(getString(R.string.no_product_asociated));
                        } else {
                            holder6.categoryIcon.setVisibility(View.INVISIBLE);
                            holder6.name.setVisibility(View.INVISIBLE);
                            holder6.categoryName.setVisibility(View.INVISIBLE);
                        }

                        Product product3 = service4.mProducts.get(index3);
                        holder6.productName.setText(product3.getFullName());
                        holder6.productQuantity.setText(String.format(Locale.getDefault(),
                                "%s %s", product3.quantity, product3.measureUnit));

                        holder6.dividerFull.setVisibility(View.GONE);
                        holder6.dividerPart.setVisibility(View.GONE);
                        break;
                }
            }
            return rowView;
        }

        /**
         * Holders cache the views found once per inflated row and are stored as that row's tag.
         */
        private class HeaderViewHolder {
            public TextView date;
            TextView hours;
            public TextView stylist;
            TextView marketingCampaign;
            TextView spent;
            TextView productSpent;
            ImageView clientStatus;
        }

        private class RowViewHolder {
            ImageView categoryIcon;
            TextView categoryName;
            public TextView name;
            TextView productName;
            TextView productQuantity;
            View dividerFull;
            View dividerPart;
        }
    }

    /**
     * Fetches and parses on a background thread. It touches views and mAppointments only in
     * onPostExecute, which runs on the main thread.
     */
    private class GetAppointmentHistoryTask extends AsyncTask<Void, Void, ApiResponse> {

        @Override
        protected ApiResponse doInBackground(Void... voids) {
            // mClient is non-null here, because onResume returns before starting the task when it
            // is null.
            ApiResponse response = Connection.getAppointmentHistory(mClient.getId(), mClient.getFrom());

            // Any code other than 200 is kept as it is; onPostExecute maps 500 to a server error
            // and every other code to a connection error.
            if (response.code != 200) {
                response.data = null;
            } else {
                List<Appointment> appointments = new ArrayList<>();
                try {
                    // On success, data is expected to be a JSON array whose entries each wrap the
                    // appointment under an "appointments" key.
                    JSONArray array = (JSONArray) response.data;
                    for (int i = 0; i < array.length(); ++i) {

                        JSONObject item = array.getJSONObject(i);
                        item = item.getJSONObject("appointments");
                        Appointment appointment = new Appointment(item);
                        // Appointments left with no services, for example when none of their
                        // services is in the local database, are dropped.
                        if (!appointment.mServices.isEmpty()) {
                            appointments.add(appointment);
                        }
                    }

                    // data now holds the parsed list instead of JSON; onPostExecute casts it back
                    // to that list.
                    response.data = appointments;
                } catch (JSONException e) {
                    // An answer that does not parse is shown as a server error.
                    response.code = 500;
                    response.data = null;
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            // Hidden whatever the outcome.
            mLoading.setVisibility(View.GONE);
            switch (response.code) {
                case 200:
                    // Clearing before adding replaces the previous fetch, so repeated resumes do
                    // not duplicate rows.
                    mAppointments.clear();
                    mAppointments.addAll((List<Appointment>) response.data);
                    mAdapter.notifyDataSetChanged();
                    break;
                // Covers both a 500 from the server and a parse failure set in doInBackground.
                case 500:
                    showServerError();
                    break;
                // Any other code is shown as a connection error, including server error codes
                // other than 500.
                default:
                    showConnectionError();
                    break;
            }
        }
    }

    /**
     * A parsed appointment. Its status fields and campaign come from the entry itself; prices,
     * stylist, times and services come from its nested "appointments_services" object.
     */
    private static class Appointment {
        /**
         * -1 and 1 select a status icon; any other value shows none.
         */
        int statusClient;
        /**
         * -2 and -1 color the header red, 2 colors it green, and any other value colors it blue.
         */
        public int status;
        int spent;
        int productSpent;
        String marketingCampaign;
        public String stylist;
        Date startDate;
        Date endDate;

        public List<Service> mServices;

        public Appointment(JSONObject data) throws JSONException {

            status = data.getInt("status");
            statusClient = data.getInt("status_client");

            // org.json's optString returns the text "null" for a JSON null. Checking isNull first
            // keeps the campaign empty, so the header shows the no-campaign text.
            if (data.isNull("marketing_campaign")) {
                marketingCampaign = "";
            } else {
                marketingCampaign = data.optString("marketing_campaign");
            }

            // The parameter is reused for the nested object from here on. A missing object throws
            // JSONException, and the whole fetch is then reported as a server error.
            data = data.getJSONObject("appointments_services");

            // Same null check as for the campaign, so a JSON null shows an empty stylist rather
            // than the text "null".
            if (data.isNull("employe_name")) {
                stylist = "";
            } else {
                stylist = data.optString("employe_name", "");
            }

            // Missing prices default to 0.
            spent = data.optInt("price", 0);
            productSpent = data.optInt("products_price", 0);
            // Times arrive in seconds and Date takes milliseconds, so time_start 1500 becomes
            // 1,500,000 ms. A missing time gives 0, the epoch.
            long time = data.optLong("time_start", 0);
            time *= 1000;
            startDate = new Date(time);
            time = data.optLong("time_stop", 0);
            time *= 1000;
            endDate = new Date(time);
            mServices = new ArrayList<>();
            JSONArray array = data.getJSONArray("services");
            for (int i = 0; i < array.length(); ++i) {
                data = array.getJSONObject(i);
                Service service = new Service(data);
                // A service unknown to the local database has null mProducts and is skipped here.
                if (service.mProducts != null) {
                    mServices.add(service);
                }
            }
        }

        /**
         * Formats the start date as full weekday name, day, month abbreviation and year, with RO
         * locale names and the device's time zone.
         */
        public String getDate() {
            if (startDate != null) {
                SimpleDateFormat format = new SimpleDateFormat("EEEE, d LLL y",
                        new Locale("RO"));
                return format.format(startDate);
            }
            return "";
        }

        /**
         * Example: a start of 09:00 and an end of 10:30 give "09:00 - 10:30".
         */
        String getHours() {
            if (startDate != null && endDate != null) {
                SimpleDateFormat format = new SimpleDateFormat("HH:mm",
                        new Locale("RO"));
                return format.format(startDate) + " - " + format.format(endDate);
            }
            return "";
        }

        public String getStylist() {
            return stylist != null ? stylist : "";
        }

        int getClientStatusResource() {
            switch (statusClient) {
                case -1:
                    return R.drawable.ic_client_uncheck;
                case 1:
                    return R.drawable.ic_client_check;
            }
            return 0;
        }

        /**
         * Returns a color resource id, not a color value; the caller resolves it.
         */
        int getBackgroundColor() {
            int color;
            switch (status) {
                case -2:
                case -1:
                    color = R.color.list_red;
                    break;
                case 2:
                    color = R.color.list_green;
                    break;
                case 1:
                default:
                    color = R.color.list_blue;
                    break;
            }
            return color;
        }
    }

    /**
     * Row data for one service. Display fields come from the locally stored service found by the
     * JSON "id" (0 when missing), and products come from the JSON. If the lookup finds nothing,
     * every field stays null and the owning Appointment discards the service.
     */
    private static class Service {
        String categoryIcon;
        String categoryName;
        public String name;

        List<Product> mProducts;
        /**
         * Index of the product a product row shows. getItem overwrites it each time a product row
         * is requested, so it holds the right value only right after that call.
         */
        int productToShow;

        public Service(JSONObject data) throws JSONException {
            com.solvebex.lasosalon.models.Service service = App.getInstance().getDatabase()
                    .getService(data.optLong("id", 0));
            if (service != null) {
                categoryIcon = service.getCategoryIcon();
                categoryName = service.getCategoryName();
                name = service.getName();
                // Only a known service reads "products". A missing array throws, and the whole
                // fetch is then reported as a server error.
                JSONArray array = data.getJSONArray("products");
                mProducts = new ArrayList<>();
                for (int i = 0; i < array.length(); ++i) {
                    data = array.getJSONObject(i);
                    Product product = new Product(data);
                    mProducts.add(product);
                }
            }
        }

    }

    private static class Product {
        public String name;
        String brand;
        public String quantity;
        String measureUnit;

        /**
         * Missing keys become empty strings through optString.
         */
        public Product(JSONObject data) {
            name = data.optString("name");
            brand = data.optString("brand");
            quantity = data.optString("quantity");
            measureUnit = data.optString("measure_unit");
        }

        /**
         * Example: name "A" and brand "B" give "A, B".
         */
        String getFullName() {
            return name + ", " + brand;
        }
    }

}
