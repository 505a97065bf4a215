/*
 * Lists client mementos with a type and date filter popup and a search bar. reloadContent or
 * updateFilter starts a GetMementoTask. The task fetches mementos for the filter's date range
 * along with the unread counters. On the main thread it refills mMementoList, reports the counters
 * to the host activity, and calls filter() to keep only the chosen memento types. filter() hands
 * the result to MementoAdapter as the source for searching. mMementoList is shared state: the task
 * refills it, filter() replaces it, the search filter replaces it with matches, and the adapter
 * always draws from whatever it currently holds.
 */
package com.solvebex.lasosalon.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.MementoDetailsActivity;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.models.Memento;
import com.solvebex.lasosalon.popup.MementoFilterPopup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MementoFragment extends BaseNotificationsFragment {
    /**
     * Used both as the intent extra key for the detail screen and as the JSON key of the memento
     * array in the server reply.
     */
    public static final String MEMENTO_KEY = "memento";

    private FilterValues mFilter;
    private DownloadedValues mDownloaded;
    /**
     * Set to the fragment itself so anonymous listeners, where this is the listener, can hand the
     * fragment to MementoFilterPopup.
     */
    private Fragment mFragment;
    private GetMementoTask mGetMementoTask;
    private MementoFilterPopup mPopup;
    private MementoAdapter mAdapter;
    private EditText mSearchBar;
    private ImageView mSearchErase;
    private List<Memento> mMementoList;
    /**
     * Receives the unread counters after each successful load; it stays null when the host
     * activity does not implement SetUnreadListener.
     */
    private SetUnreadListener mUnreadListener;

    public MementoFragment() {
        mFragment = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mFilter = new FilterValues();
        mDownloaded = new DownloadedValues();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // A failed cast is only logged, leaving mUnreadListener null; the call in
                // onPostExecute then throws inside its try block, after the list has already been
                // refreshed.
                mUnreadListener = (SetUnreadListener) activity;
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast is made here only below API 23, leaving later releases to the Context overload
        // above.
        if (Build.VERSION.SDK_INT < 23) {
            try {
                mUnreadListener = (SetUnreadListener) activity;
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must exist before the adapter is built: the field initializer of
        // MementoAdapter.mOriginalList captures this same list object.
        mMementoList = new ArrayList<>();

        View view = inflater.inflate(R.layout.fragment_memento, container, false);

        ListView lv = (ListView) view.findViewById(R.id.memento_list);
        mAdapter = new MementoAdapter();
        lv.setAdapter(mAdapter);

        mSearchBar = (EditText) view.findViewById(R.id.search_bar);
        mSearchErase = (ImageView) view.findViewById(R.id.search_bar_erase);

        mSearchErase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchBar.setText("");
            }
        });

        mSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The erase icon is shown only while there is text to erase, and every change
                // reruns the search filter on the adapter.
                if (s.toString().isEmpty()) {
                    mSearchErase.setVisibility(View.INVISIBLE);
                } else {
                    mSearchErase.setVisibility(View.VISIBLE);
                }
                mAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    @Override
    public void reloadContent() {
        if (deferUntilViewCreated()) return;
        mGetMementoTask = new GetMementoTask();
        mGetMementoTask.execute();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A new popup is built on each tap with the current mFilter, so it always opens with the
        // latest choices.
        addFilterButton(menu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopup = new MementoFilterPopup(mFragment, mFilter);
                mPopup.showAsDropDown(v);
            }
        });
        // The badge count comes from FilterValues.getCount, so a new filter shows 3 (all three
        // types on, no dates).
        setFilterCount(mFilter.getCount());

        super.onCreateOptionsMenu(menu, inflater);
    }

    private class ViewHolder {
        TextView name;
        TextView date;
        TextView message;
        ImageView image;
    }

    /**
     * mPopup is assigned only by the filter button's click handler, so this expects that popup to
     * be open; the new filter takes effect through a fresh load.
     */
    public void updateFilter(MementoFragment.FilterValues filter) {
        mFilter = filter;
        mPopup.dismiss();
        mGetMementoTask = new MementoFragment.GetMementoTask();
        mGetMementoTask.execute();
    }

    private void filter() {
        // Type narrowing runs only when at least one type flag is on; with all flags off the
        // downloaded list is left whole.
        if (mFilter.isFilterBirthdays() || mFilter.isFilterLastVisit() || mFilter.isFilterSpent()) {
            List<Memento> filterList = new ArrayList<>();
            if (mMementoList != null) {
                for (Memento memento : mMementoList) {
                    // birthday memento
                    if (mFilter.isFilterBirthdays()) {
                        // For example, with birthdays and last visit on and spent off, mementos of
                        // types 4, 5, 6 and 7 reduce to those of types 4 and 6; a type matching no
                        // enabled flag is dropped.
                        if (memento.getType() == 4) {
                            filterList.add(memento);
                            continue;
                        }
                    }

                    // spent memento
                    if (mFilter.isFilterSpent()) {
                        if (memento.getType() == 5) {
                            filterList.add(memento);
                            continue;
                        }
                    }

                    // last visit memento
                    if (mFilter.isFilterLastVisit()) {
                        if (memento.getType() == 6) {
                            filterList.add(memento);
                        }
                    }
                }
            }

            // The narrowed list replaces the field, so the filter popup's type choices apply only
            // to data from the latest load and are not undone until the next one.
            mMementoList = filterList;
        }

        if (mAdapter != null) {
            if (mMementoList == null) {
                mMementoList = new ArrayList<>();
            }
            // The adapter searches from mOriginalList, so it must receive the narrowed list before
            // the search is reapplied.
            mAdapter.updateOriginalList(mMementoList);
            mAdapter.notifyDataSetChanged();
            // The search text still in the bar applies to the new list too.
            mAdapter.getFilter().filter(mSearchBar.getText());
        }

        setFilterCount(mFilter.getCount());
    }

    /**
     * Filter choices shared with MementoFilterPopup; the type flags drive filter(), and the dates
     * are sent with the request.
     */
    public static class FilterValues {
        private boolean mFilterBirthdays = true;
        private boolean mFilterSpent = true;
        private boolean mFilterLastVisit = true;
        private boolean mIsSet = false;
        private boolean mIsNew = true;

        /**
         * One point per enabled type plus one if either date is set; birthdays and spent on with
         * only a start date gives 3.
         */
        public int getCount() {
            int result = 0;
            if (mFilterBirthdays) {
                result++;
            }
            if (mFilterSpent) {
                result++;
            }
            if (mFilterLastVisit) {
                result++;
            }
            if (mStartDate != null || mEndDate != null) {
                result++;
            }
            return result;
        }

        public boolean isFilterBirthdays() {
            return mFilterBirthdays;
        }

        public void setFilterBirthdays(boolean filterBirthdays) {
            // Every setter clears mIsSet, and through setIsSet also clears mIsNew, so any change
            // marks the filter as both edited and no longer new.
            setIsSet(false);
            mFilterBirthdays = filterBirthdays;
        }

        public boolean isFilterSpent() {
            return mFilterSpent;
        }

        public void setFilterSpent(boolean filterSpent) {
            setIsSet(false);
            mFilterSpent = filterSpent;
        }

        public boolean isFilterLastVisit() {
            return mFilterLastVisit;
        }

        public void setFilterLastVisit(boolean filterLastVisit) {
            setIsSet(false);
            mFilterLastVisit = filterLastVisit;
        }

        public Date getStartDate() {
            return mStartDate;
        }

        public void setStartDate(Date startDate) {
            setIsSet(false);
            mStartDate = startDate;
        }

        public Date getEndDate() {
            return mEndDate;
        }

        public void setEndDate(Date endDate) {
            setIsSet(false);
            mEndDate = endDate;
        }

        public boolean isSet() {
            return mIsSet;
        }

        /**
         * Only setIsSet(true) marks the filter as set; mIsNew never returns to true except through
         * setIsNew.
         */
        public void setIsSet(boolean set) {
            setIsNew(false);
            mIsSet = set;
        }

        public boolean isNew() {
            return mIsNew;
        }

        void setIsNew(boolean isNew) {
            mIsNew = isNew;
        }

        private Date mStartDate;
        private Date mEndDate;
    }

    /**
     * Carries parsed results from doInBackground to onPostExecute through ApiResponse.data.
     */
    public class DownloadedValues {
        private List<Memento> mMementoList;
        private int mNotifications;
        private int mMessages;
        private int mComments;

        int getNotifications() {
            return mNotifications;
        }

        void setNotifications(int notifications) {
            mNotifications = notifications;
        }

        public int getMessages() {
            return mMessages;
        }

        public void setMessages(int messages) {
            mMessages = messages;
        }

        int getComments() {
            return mComments;
        }

        void setComments(int comments) {
            mComments = comments;
        }

        List<Memento> getMementoList() {
            return mMementoList;
        }

        void setMementoList(List<Memento> mementoList) {
            mMementoList = mementoList;
        }
    }

    /**
     * Draws rows from the fragment's mMementoList while keeping mOriginalList as the unsearched
     * source that getFilter searches.
     */
    private class MementoAdapter extends BaseAdapter implements Filterable {
        private List<Memento> mOriginalList = mMementoList;

        MementoAdapter() {
        }

        void updateOriginalList(List<Memento> list) {
            mOriginalList = list;
        }

        @Override
        public int getCount() {
            // Count, items and ids all read mMementoList, which the search filter may have
            // replaced with a list of matches.
            return mMementoList.size();
        }

        @Override
        public Object getItem(int position) {
            return mMementoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mMementoList.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    convertView = activity.getLayoutInflater()
                            .inflate(R.layout.memento_notifications_list_item, parent, false);
                    viewHolder = new ViewHolder();
                    convertView.setTag(viewHolder);
                    viewHolder.date = (TextView) convertView.findViewById(R.id.date);
                    viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                    viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                    viewHolder.message = (TextView) convertView.findViewById(R.id.message);
                }
            }

            if (convertView != null) {
                final Memento memento = (Memento) getItem(position);
                viewHolder = (ViewHolder) convertView.getTag();

                // The date pattern's quoted parts add a literal ", " and ":", so a row reads as
                // month, day and year, then hours:minutes.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d yyyy', ' HH':'mm", Locale.getDefault());
                viewHolder.date.setText(sdf.format(memento.getDate()));
                viewHolder.name.setText(memento.getClient().getName());
                // Any gender other than GENDER_MALE falls back to the generic placeholder.
                viewHolder.image.setImageDrawable(memento.getClient().getGender() == Client.GENDER_MALE ?
                        getResources().getDrawable(R.drawable.client_placeholder_small_male) :
                        getResources().getDrawable(R.drawable.client_placeholder_small));
                viewHolder.message.setText(memento.getText());

                // The listener is replaced on each bind so a recycled row opens the memento it
                // currently shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), MementoDetailsActivity.class);
                        intent.putExtra(MEMENTO_KEY, memento);
                        startActivity(intent);
                    }
                });
            }

            return convertView;
        }

        private Filter mSearchFilter;

        @Override
        public Filter getFilter() {
            // One filter serves every search, so a newer query replaces an older one still waiting
            // instead of racing it.
            if (mSearchFilter != null) return mSearchFilter;
            return mSearchFilter = new Filter() {
                // This results object is reused across the filter's runs.
                Filter.FilterResults mResults = new Filter.FilterResults();

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // performFiltering runs on the Filter's worker thread, while publishResults
                    // runs on the main thread.
                    List<Memento> filterArr = new ArrayList<>();

                    // An empty query returns mOriginalList itself, so after clearing the search
                    // mMementoList and mOriginalList are the same list object.
                    if (TextUtils.isEmpty(constraint)) {
                        mResults.count = mOriginalList.size();
                        mResults.values = mOriginalList;
                    } else {
                        for (Memento memento : mOriginalList) {
                            // Names match case-insensitively in the default locale, phones by
                            // plain substring: "ann" matches a client named "Anna", and "555"
                            // matches any phone containing 555.
                            if (memento.getClient().getName().toLowerCase(Locale.getDefault())
                                    .contains(constraint.toString().toLowerCase(Locale.getDefault()))
                                || memento.getClient().getPhone().contains(constraint)) {
                                filterArr.add(memento);
                            }
                        }

                        mResults.count = filterArr.size();
                        mResults.values = filterArr;
                    }

                    return mResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replacing mMementoList makes every adapter method read the matches until the
                    // next search or load.
                    mMementoList = (ArrayList<Memento>) results.values;
                    mAdapter.notifyDataSetChanged();
                }
            };
        }
    }

    private class GetMementoTask extends AsyncTask<Void, Void, ApiResponse> {

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
            // Makes sure the background step can read the filter's dates.
            if (mFilter == null) {
                mFilter = new MementoFragment.FilterValues();
            }
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {

            // The filter's start and end dates are sent with the request, so a date change needs a
            // new load rather than local filtering.
            ApiResponse response = Connection.getTabMemento(mFilter.getStartDate(), mFilter.getEndDate());
            switch (response.code) {
                case 200: {

                    JSONObject json = (JSONObject) response.data;
                    try {
                        JSONArray mementoArray = json.getJSONArray(MEMENTO_KEY);
                        List<Memento> list = new ArrayList<>(mementoArray.length());

                        DownloadedValues downloadedValues = new DownloadedValues();

                        for (int i = 0; i < mementoArray.length(); i++) {
                            // optJSONObject yields null for an entry that is not an object; the
                            // Memento constructor then receives null.
                            JSONObject jsonObj = mementoArray.optJSONObject(i);
                            list.add(new Memento(jsonObj));
                        }
                        downloadedValues.setMementoList(list);
                        // optInt yields 0 for any missing counter, so absent counts show as zero
                        // unread.
                        downloadedValues.setNotifications(json.optInt("number_notifications"));
                        downloadedValues.setMessages(json.optInt("number_messages"));
                        downloadedValues.setComments(json.optInt("number_comments"));
                        response.data = downloadedValues;
                    } catch (JSONException ex) {
                        // Code 0 has no case in onPostExecute, so a parse failure is reported as a
                        // connection error.
                        response.code = 0;
                        response.data = null;
                        ex.printStackTrace();
                    }

                    break;
                }
            }

            // Errors are shown by onPostExecute, on the main thread.
            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            dismissLoadingDialog();

            switch (response.code) {
                case 200: {
                    try {
                        mDownloaded = new DownloadedValues();
                        mDownloaded = (DownloadedValues) response.data;
                        List<Memento> mementoList = mDownloaded.getMementoList();
                        // Mementos are sorted by their natural ordering only when a date range is
                        // set; otherwise the server's order is kept.
                        if (mFilter.getStartDate() != null || mFilter.getEndDate() != null) {
                            Collections.sort(mementoList);
                        }
                        // The list is refilled in place because the adapter may still hold this
                        // same object as mOriginalList.
                        mMementoList.clear();
                        mMementoList.addAll(mementoList);

                        mAdapter.notifyDataSetChanged();
                        // The third count is always passed as 0.
                        mUnreadListener.setUnreadNumbers(mDownloaded.getNotifications(), mDownloaded.getMessages(), 0, mDownloaded.getComments());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // filter() runs even when the block above failed, so type narrowing and the
                    // search are reapplied to whatever mMementoList then holds.
                    filter();

                    break;
                }

                case 500: {
                    showServerError();
                    break;
                }

                default:
                    // Every code other than 200 and 500 ends here, including 0 from a parse
                    // failure.
                    showConnectionError();
            }
        }
    }
}
