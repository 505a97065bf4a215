/*
 * Shows the loaded clients in a searchable list with a source filter and three sort orders, and
 * reports the chosen client to the host activity. GetClientsTask fetches every client into
 * mOriginalClients. The adapter's Filter then builds mClientList from that master list, using the
 * search text and FilterValues, and sorts it for the ListView. Row taps and finished loads pass
 * the selected client to OnClientSelectedListener. The edit and details fragments call back here
 * to look up clients by phone or email and to trigger reloads, with mClientToLoad naming the
 * client to select once a reload ends.
 */
package com.solvebex.lasosalon.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.popup.ClientFilterPopup;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the edit and details fragments' listener interfaces, so those screens can query this
 * list and make it reload.
 */
public class ClientSearchFragment extends Fragment
        implements ClientEditFragment.OnEmailEnteredListener,
        ClientEditFragment.OnPhoneEnteredListener,
        ClientEditFragment.OnClientAddedListener, ClientDetailsFragment.OnClientResetSpentListener, ClientDetailsFragment.OnClientDeletedListener {
    public static final int FILTER_NONE = -1;

    private EditText mSearchBar;
    private ListView mClientListView;
    private ClientAdapter mAdapter;
    /**
     * Full, unfiltered list from the last successful load. It is created in onCreateView and
     * refilled in place by GetClientsTask, so phone and email lookups search every loaded client,
     * not only the visible ones.
     */
    private List<Client> mOriginalClients;
    private ClientFilterPopup mFilterPopup;
    /**
     * Source filter applied in performFiltering. It starts as a fresh FilterValues whose newFilter
     * flag lets every source through.
     */
    private FilterValues mFilter;
    /**
     * Last search text the adapter filtered with. It is written inside performFiltering and reused
     * when the source filter changes or clients reload, so the current query stays applied.
     */
    private String mFilterConstraint = "";
    /**
     * Load in progress, if any. It is kept so it can be cancelled before a new load starts or when
     * the fragment pauses.
     */
    private GetClientsTask mGetClients;
    private ImageView mEraseSearch;
    /**
     * Client to select once the next load finishes. It is cleared after use; while it is null the
     * first list item is selected instead.
     */
    private Client mClientToLoad;
    /**
     * Reference to this fragment that the anonymous menu listener can pass to ClientFilterPopup.
     */
    private Fragment mFragment = this;
    /**
     * Sort menu items, kept so the check icon can be moved to whichever order was chosen last.
     */
    MenuItem mSortAb;
    MenuItem mSortBd;
    MenuItem mSortSpent;

    //region LIFECYCLE
    /**
     * Interface for callback
     */
    public interface OnClientSelectedListener {
        void onClientSelected(Client client);
    }
    OnClientSelectedListener mCallback;
    public interface OnClientAddListener {
        void onClientAddListener();
    }
    OnClientAddListener mAddClientCallback;

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mCallback = (OnClientSelectedListener) activity; // Give us the callback
                mAddClientCallback = (OnClientAddListener) activity; // Give us the callback
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + "must implement OnClientSelectedListener");
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(Build.VERSION.SDK_INT < 23) {
            try {
                mCallback = (OnClientSelectedListener) activity; // Give us the callback
                mAddClientCallback = (OnClientAddListener) activity; // Give us the callback
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + "must implement OnClientSelectedListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mFilter = new FilterValues();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if(mGetClients != null){
            mGetClients.cancel(true);
            mGetClients = null;
        }
        if(mOriginalClients.isEmpty()){
            mGetClients = new GetClientsTask();
            mGetClients.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mGetClients != null){
            mGetClients.cancel(true);
            mGetClients = null;
        }
    }

    /**
     * Lets the host name the client to select after the next load, which uses it and clears it.
     */
    public void setClientToLoad(Client client){
        mClientToLoad = client;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mOriginalClients = new ArrayList<>();

        View v = inflater.inflate(R.layout.fragment_client_search, container, false);

        mSearchBar = (EditText) v.findViewById(R.id.search_bar);
        mSearchBar.setGravity(Gravity.CENTER_VERTICAL);
        mEraseSearch = (ImageView) v.findViewById(R.id.search_bar_erase);
        mClientListView = (ListView) v.findViewById(R.id.client_list);
        mAdapter = new ClientAdapter();
        mClientListView.setAdapter(mAdapter);

        mSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.toString().isEmpty()) {
                    mEraseSearch.setVisibility(View.INVISIBLE);
                } else {
                    mEraseSearch.setVisibility(View.VISIBLE);
                }
                mAdapter.getFilter().filter(charSequence.toString());
                // Filtering finishes asynchronously, so this sorts the list currently shown;
                // publishResults sorts again once the filtered list arrives.
                mAdapter.sort();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mEraseSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires onTextChanged, which hides this icon and refilters with
                // an empty query that matches every client.
                mSearchBar.setText("");
            }
        });

        mClientListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Highlights the tapped client and reports it to the host activity.
                Client client = (Client) mClientListView.getAdapter().getItem(position);
                mAdapter.setCurrentClient(client);
                mAdapter.notifyDataSetChanged();
                mCallback.onClientSelected(client);
            }
        });

        return v;
    }

    /**
     * Update list of items with values inside of dialog
     */
    public void updateFilter(FilterValues filter) {
        mFilter = filter;
        mFilterPopup.dismiss();
        mAdapter.getFilter().filter(mFilterConstraint);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            MenuInflater menuInflater = activity.getMenuInflater();
            menuInflater.inflate(R.menu.clients_activity, menu);
        }
        // The popup opens anchored to the view whose id equals the item's id. Returning false lets
        // the click also reach onOptionsItemSelected.
        menu.findItem(R.id.menu_filter).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    mFilterPopup = new ClientFilterPopup(mFragment, mFilter);
                    mFilterPopup.showAsDropDown(activity.findViewById(item.getItemId()));
                }
                return false;
            }
        });

        mSortAb = menu.findItem(R.id.menu_sort_ab);
        // The alphabetic item gets a transparent 32×32 icon until a sort is chosen; the other two
        // sort items start without an icon.
        Drawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        colorDrawable.setBounds(0, 0, 32, 32);
        mSortAb.setIcon(colorDrawable);
        mSortBd = menu.findItem(R.id.menu_sort_birthday);
        mSortSpent = menu.findItem(R.id.menu_sort_spent);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_add_client:
                mAddClientCallback.onClientAddListener();
                return true;
            case R.id.menu_sort_ab:
                mAdapter.setSort(ClientAdapter.SORT_ALPHABETIC);
                mSortAb.setIcon(getResources().getDrawable(R.drawable.ic_check_gery));
                mSortBd.setIcon(null);
                mSortSpent.setIcon(null);
                return true;
            case R.id.menu_sort_birthday:
                mAdapter.setSort(ClientAdapter.SORT_BIRTHDATE);
                mSortAb.setIcon(null);
                mSortBd.setIcon(getResources().getDrawable(R.drawable.ic_check_gery));
                mSortSpent.setIcon(null);
                return true;
            case R.id.menu_sort_spent:
                mAdapter.setSort(ClientAdapter.SORT_SPENT);
                mSortAb.setIcon(null);
                mSortBd.setIcon(null);
                mSortSpent.setIcon(getResources().getDrawable(R.drawable.ic_check_gery));
                return true;

        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region AUXILIARY CLASSES
    private class ViewHolder {
        public RelativeLayout background;
        public ImageView icon;
        public TextView name;
        public TextView phone;
    }

    /**
     * Shows mClientList, the filtered and sorted subset of mOriginalClients. The filter replaces
     * that list and each sort reorders it in place.
     */
    private class ClientAdapter extends BaseAdapter implements Filterable {
        private static final int SORT_ALPHABETIC = 1;
        private static final int SORT_BIRTHDATE = 2;
        private static final int SORT_SPENT = 3;

        /**
         * Current order. 0 matches no case in sort(), so the list stays in filter order until a
         * sort item is chosen.
         */
        int mSort = 0;

        private ArrayList<Client> mClientList;
        private Client currentClient;

        public ClientAdapter() {
            mClientList = new ArrayList<>(mOriginalClients);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    LayoutInflater inflater = activity.getLayoutInflater();
                    convertView = inflater.inflate(R.layout.client_search_item, parent, false);
                    ViewHolder holder = new ViewHolder();
                    convertView.setTag(holder);
                    holder.background = (RelativeLayout) convertView.findViewById(R.id.background);
                    holder.icon = (ImageView) convertView.findViewById(R.id.client_icon);
                    holder.name = (TextView) convertView.findViewById(R.id.client_name);
                    holder.phone = (TextView) convertView.findViewById(R.id.client_phone);
                }
            }
            if (convertView != null) {
                final Client client = getItem(position);
                ViewHolder holder = (ViewHolder) convertView.getTag();

                // Set background color
                if (currentClient != null) {
                    // A row is highlighted only when both id and source match. With no current
                    // client, a recycled row keeps whatever background it had.
                    if (this.currentClient.getId() == client.getId() && this.currentClient.getFrom() == client.getFrom()) {
                        holder.background.setBackgroundColor(getResources().getColor(R.color.selected_client_bg));
                    } else {
                        holder.background.setBackgroundColor(getResources().getColor(R.color.white));
                    }
                }

                // Source of the client: 0 web, 1 mobile app, 2 salon
                switch (client.getFrom()) {
                    case Client.FROM_APP:
                        holder.icon.setImageResource(R.drawable.ic_client_app);
                        break;
                    case Client.FROM_WEB:
                        holder.icon.setImageResource(R.drawable.ic_client_site);
                        break;
                    case Client.FROM_SALON:
                        holder.icon.setImageResource(R.drawable.ic_client_salon);
                        break;
                }

                // Names are wrapped in bold HTML; an empty name shows the not-filled string in
                // bold instead.
                if (TextUtils.isEmpty(client.getName())) {
                    holder.name.setText(Html.fromHtml("<b>" + getString(R.string.not_filled) + "</b>"));
                } else {
                    holder.name.setText(Html.fromHtml("<b>" + client.getName() + "</b>"));
                }

                if (TextUtils.isEmpty(client.getPhone())) {
                    holder.phone.setText(getString(R.string.not_filled));
                } else {
                    String phone = client.getPhone();
                    // Ten-digit numbers get a space after the fourth and the seventh digit:
                    // 0123456789 becomes 0123 456 789, because the second insert index counts the
                    // space already added. Other lengths are shown as stored.
                    if (phone.length() == 10) {
                        phone = new StringBuilder(phone)
                                .insert(4, " ")
                                .insert(8, " ")
                                .toString();
                    }
                    holder.phone.setText(phone);

                }

            }
            return convertView;
        }

        /**
         * Stores the order so later filter results are sorted the same way, then sorts right away.
         */
        public void setSort(int sort) {
            mSort = sort;
            sort();
        }

        private void sort() {
            switch (mSort) {
                case SORT_ALPHABETIC:
                    sortAlphabetic();
                    break;
                case SORT_BIRTHDATE:
                    sortBirthDate();
                    break;
                case SORT_SPENT:
                    sortSpent();
                    break;
            }

        }

        /**
         * Sorts case-insensitively by first name in the default locale. Clients with an empty
         * first name go after all others and tie with each other.
         */
        private void sortAlphabetic() {
            Comparator<Client> comparator = new Comparator<Client>() {
                @Override
                public int compare(Client client, Client client1) {
                    if (client.getFirstName().equals("")) {
                        return ((!client1.getFirstName().equals("")) ? 1 : 0);
                    } else {
                        if (client1.getFirstName().equals("")) {
                            return -1;
                        }
                        return client.getFirstName().toLowerCase(Locale.getDefault()).compareTo(
                                client1.getFirstName().toLowerCase(Locale.getDefault()));
                    }
                }
            };

            Collections.sort(mClientList, comparator);
            notifyDataSetChanged();
        }

        /**
         * Orders by the next upcoming birthday. Each birth date is moved into the current year,
         * and into next year if that instant has already passed. For example, on 10 March a 5
         * March birthday moves to next year, so a 1 April birthday sorts first. Clients without a
         * birth date go last.
         */
        private void sortBirthDate() {
            Comparator comparator = new Comparator<Client>() {
                @Override
                public int compare(Client client, Client client1) {
                    if (client.getBirthDate() == null) {
                        return ((client1.getBirthDate() == null) ? 0 : 1);
                    } else {
                        if (client1.getBirthDate() == null) {
                            return -1;
                        }
                        GregorianCalendar today = new GregorianCalendar();
                        Date dateOfBirth = client.getBirthDate();

                        GregorianCalendar dateOfBirthThisYear = new GregorianCalendar();
                        dateOfBirthThisYear.setTime(dateOfBirth);
                        dateOfBirthThisYear.set(Calendar.YEAR, today.get(Calendar.YEAR));

                        // The moved date keeps the stored time of day, so a birthday today counts
                        // as past once the current time is later than that time. In a non-leap
                        // year the lenient calendar turns 29 February into 1 March.
                        if (dateOfBirthThisYear.before(today)) {
                            dateOfBirthThisYear.set(Calendar.YEAR, today.get(Calendar.YEAR) + 1);
                        }

                        dateOfBirth = client1.getBirthDate();

                        GregorianCalendar dateOfBirthThisYear2 = new GregorianCalendar();
                        dateOfBirthThisYear2.setTime(dateOfBirth);
                        dateOfBirthThisYear2.set(Calendar.YEAR, today.get(Calendar.YEAR));

                        if (dateOfBirthThisYear2.before(today)) {
                            dateOfBirthThisYear2.set(Calendar.YEAR, today.get(Calendar.YEAR) + 1);
                        }

                        // convert DOB to milliseconds and compare
                        long date1 = dateOfBirthThisYear.getTimeInMillis();
                        long date2 = dateOfBirthThisYear2.getTimeInMillis();
                        // Long.compare needs API 19; older versions box the value and compare the
                        // Long objects instead.
                        if (Build.VERSION.SDK_INT < 19) {
                            return ((Long) date1).compareTo(date2);
                        } else {
                            return Long.compare(date1, date2);
                        }
                    }

                }
            };
            Collections.sort(mClientList, comparator);
            notifyDataSetChanged();
        }

        /**
         * Sorts by amount spent, largest first, because the arguments are swapped: 200 sorts
         * before 50.
         */
        private void sortSpent() {
            Comparator comparator = new Comparator<Client>() {
                @Override
                public int compare(Client client, Client client1) {
                    if (Build.VERSION.SDK_INT < 19) {
                        return ((Integer) client1.getSpent()).compareTo(client.getSpent());
                    } else {
                        return Integer.compare(client1.getSpent(), client.getSpent());
                    }
                }
            };
            Collections.sort(mClientList, comparator);
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            // The list can be replaced by publishResults, so a null list counts as empty.
            return mClientList == null ? 0 : mClientList.size();
        }

        @Override
        public Client getItem(int position) {
            // Returns null for an empty list, so selecting position 0 after an empty load yields
            // null instead of an exception; other out-of-range positions still throw.
            if (mClientList.isEmpty()) return null;
            return mClientList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mClientList.get(position).getId();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @SuppressLint("DefaultLocale")
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    final FilterResults results = new FilterResults();
                    final ArrayList<Client> list = new ArrayList<>();

                    // Remembered so updateFilter and reloads can repeat the current query.
                    mFilterConstraint = charSequence.toString();

                    // Scans the full master list. An empty query matches every client, because
                    // every string contains the empty string.
                    for (Client client : mOriginalClients) {
                        String name = client.getName();
                        String firstName = client.getFirstName();
                        String phone = client.getPhone();
                        // The name and the query are both lowercased. The first name and phone
                        // are compared as typed.
                        if (name.toLowerCase(Locale.ENGLISH).contains(charSequence.toString().toLowerCase(Locale.ENGLISH)) || firstName.contains(charSequence.toString()) || phone.contains(charSequence.toString())) {
                            // Until FilterValues is first changed, isNewFilter is true and every
                            // text match is kept. After that a client is kept only if the flag for
                            // its source is on, so with all three off nothing is kept. Each client
                            // has one source, so it is added at most once.
                            if (!mFilter.isNewFilter()) {
                                if (mFilter.isFilterMobile() && client.getFrom() == Client.FROM_APP) {
                                    list.add(client);
                                }

                                if (mFilter.isFilterSalon() && client.getFrom() == Client.FROM_SALON) {
                                    list.add(client);
                                }

                                if (mFilter.isFilterWeb() && client.getFrom() == Client.FROM_WEB) {
                                    list.add(client);
                                }
                            } else {
                                list.add(client);
                            }
                        }
                    }

                    results.values = list;
                    results.count = list.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Replaces the shown list with the filtered one and reapplies the current
                    // sort.
                    mClientList = (ArrayList<Client>) filterResults.values;
                    sort();
                    notifyDataSetChanged();
                }
            };
        }

        /**
         * Returns the position in the shown list of the first client with this id, comparing id
         * only. It returns 0 when the client is absent, for example when the filter hides it.
         */
        int getClientPositionById(long id) {
            int i = 0;
            for (Client client : mClientList) {
                if (client.getId() == id) return i;
                i++;
            }

            return 0;
        }

        void setCurrentClient(Client client) {
            this.currentClient = client;
            notifyDataSetChanged();
        }
    }

    /**
     * Fetches all clients with the loading dialog shown around the request. The response's data
     * changes type here: the JSONArray from Connection becomes a List<Client> before onPostExecute
     * reads it.
     */
    private class GetClientsTask extends AsyncTask<Void, Void, ApiResponse>{
        @Override
        protected void onPreExecute () {
            Log.i("Dialog","Get Clients Task pre");
            showLoadingDialog();
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            ApiResponse response = Connection.getClientsFull();

            if (response.code == HttpURLConnection.HTTP_OK){
                try {
                    JSONArray jsonClients = (JSONArray) response.data;
                    List<Client> clients = new ArrayList<>(jsonClients.length());
                    for (int i = 0; i < jsonClients.length(); i++) {
                        JSONObject jsonClient = jsonClients.getJSONObject(i);
                        Client client = new Client(jsonClient);
                        clients.add(client);
                    }

                    response.data = clients;
                } catch (Exception e) {
                    response.code = 0;
                    response.data = null;
                    e.printStackTrace();

                }


            }

            return response;
        }

        @Override
        protected void onPostExecute (ApiResponse response) {
            Log.i("Dialog","Get Clients Task post");
            dismissLoadingDialog();
            switch (response.code){
                case HttpURLConnection.HTTP_OK:
                    try {
                        List<Client> clients = (List<Client>) response.data;
                        mOriginalClients.clear();
                        mOriginalClients.addAll(clients);
                        // The selection waits for this listener because the shown list is only
                        // replaced when filtering completes.
                        mAdapter.getFilter().filter(mFilterConstraint, new Filter.FilterListener() {
                            @Override
                            public void onFilterComplete(int i) {

                                /** Callback to Activity with first element
                                 * or client to load
                                 */
                                if(mClientToLoad == null) {
                                    mClientListView.smoothScrollToPosition(0);
                                    // With an empty result getItem(0) returns null, so the host
                                    // receives null and nothing is highlighted.
                                    mCallback.onClientSelected((mAdapter.getItem(0)));
                                    mAdapter.setCurrentClient(mAdapter.getItem(0));
                                }
                                else {
                                    mCallback.onClientSelected(mClientToLoad);
                                    mAdapter.setCurrentClient(mClientToLoad);
                                    // The row is found by id in the filtered list, falling back to
                                    // position 0 when the client is hidden. Clearing mClientToLoad
                                    // afterwards makes later loads select the first item.
                                    mClientListView.setSelection(mAdapter.getClientPositionById(mClientToLoad.getId()));
                                    mClientToLoad = null;
                                }
                            }
                        });

                    } catch (Exception e){
                        showServerError();
                        e.printStackTrace();
                    }
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    showServerError();
                    break;
                default:
                    showConnectionError();
                    break;
            }
        }
    }
    //endregion

    //region DATA

    @Override
    public Client onPhoneEnteredListener(String phone) {
        if (TextUtils.isEmpty(phone)) return null;

        for (Client client : mOriginalClients) {
            if (client.getPhone().equals(phone)) {
                return client;
            }
        }
        return null;
    }

    @Override
    public Client onEmailEnteredListener(String email) {
        if (TextUtils.isEmpty(email)) return null;

        for (Client client : mOriginalClients) {
            if (client.getEmail().equals(email)) {
                return client;
            }
        }
        return null;
    }

    @Override
    public void onClientAdded(Client clientToLoad, boolean newClient) {
        if(newClient) {
            if(clientToLoad.getId() != 0) {
                if (mGetClients != null) {
                    mGetClients.cancel(true);
                }
                mClientToLoad = clientToLoad;
                mGetClients = new GetClientsTask();
                mGetClients.execute();
            } else {
                mCallback.onClientSelected(mAdapter.getItem(0));
                mAdapter.setCurrentClient(mAdapter.getItem(0));
            }
        } else {
            mClientToLoad = clientToLoad;
            mGetClients = new GetClientsTask();
            mGetClients.execute();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClientDeleted(Client deletedClient) {
        if (mGetClients != null) {
            mGetClients.cancel(true);
        }
        mGetClients = new GetClientsTask();
        mGetClients.execute();
    }

    @Override
    public void onClientResetSpent(Client clientToLoad) {
        mClientToLoad = clientToLoad;
        if (mGetClients != null) {
            mGetClients.cancel(true);
        }
        mGetClients = new GetClientsTask();
        mGetClients.execute();
    }


    //endregion

    //region INTERFACE

    /**
     * Client sources the list is filtered by
     */
    public static class FilterValues {
        private boolean filterMobile = false;
        private boolean filterWeb = false;
        private boolean filterSalon = false;
        private boolean newFilter = true;
        private boolean set = false;

        public boolean isFilterMobile() {
            return filterMobile;
        }

        public void setFilterMobile(boolean filterMobile) {
            setSet(false);
            this.filterMobile = filterMobile;
        }

        public boolean isFilterWeb() {
            return filterWeb;
        }

        public void setFilterWeb(boolean filterWeb) {
            setSet(false);
            this.filterWeb = filterWeb;
        }

        public boolean isFilterSalon() {
            return filterSalon;
        }

        public void setFilterSalon(boolean filterSalon) {
            setSet(false);
            this.filterSalon = filterSalon;
        }

        public boolean isNewFilter() {
            return newFilter;
        }

        /**
         * Package-private; the public setters can only clear newFilter, never set it back to true.
         */
        void setNewFilter(boolean newFilter) {
            this.newFilter = newFilter;
        }

        public boolean isSet() {
            return set;
        }

        /**
         * Clears newFilter as well, whatever value is passed.
         */
        public void setSet(boolean set) {
            setNewFilter(false);
            this.set = set;
        }
    }

    //endregion
}
