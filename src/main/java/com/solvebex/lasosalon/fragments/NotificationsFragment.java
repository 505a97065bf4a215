package com.solvebex.lasosalon.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.BaseMenuActivity;
import com.solvebex.lasosalon.activity.StylistFilterActivity;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Message;
import com.solvebex.lasosalon.models.Stylist;
import com.solvebex.lasosalon.popup.NotificationFilterPopup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Notifications tab: the salon's notifications for one stylist and a date range, both chosen
 * with NotificationFilterPopup. Unread ones are shown in bold and marked read on the server once
 * the tab has shown them.
 */
public class NotificationsFragment extends BaseNotificationsFragment
        implements NotificationFilterPopup.RequestStylistFilterListener {

    /**
     * The JSON array name in the response.
     */
    public static final String NOTIFICATIONS_KEY = "notifications";

    private CommentsFragment.FilterValues mFilter;
    private NotificationFilterPopup mPopup;
    private MessageRowsAdapter mAdapter;
    private final List<Message> mNotifications = new ArrayList<>();
    private SetUnreadListener mUnreadListener;

    public NotificationsFragment() {
        // Set here, not in onCreate: the pager may ask for a reload before the fragment is created.
        mFilter = new CommentsFragment.FilterValues();
        // The server filters by one stylist only.
        mFilter.setSingleStylistSelect(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The first tab gets no page-selected call when the screen opens on it; when the screen
        // opens on another tab, this one loads once it is selected.
        if (getUserVisibleHint()) {
            reloadContent();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SetUnreadListener) {
            mUnreadListener = (SetUnreadListener) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications_list, container, false);

        ListView list = (ListView) view.findViewById(R.id.notifications_list);
        mAdapter = new MessageRowsAdapter(mNotifications, null);
        list.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void reloadContent() {
        new GetNotificationsTask().execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        addFilterButton(menu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopup = new NotificationFilterPopup(NotificationsFragment.this, mFilter);
                mPopup.showAsDropDown(v);
            }
        });
        setFilterCount(mFilter.getCount());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void openStylistFilterPopup(CommentsFragment.FilterValues filter) {
        Intent filterIntent = new Intent(getActivity(), StylistFilterActivity.class);
        filterIntent.putExtra(CommentsFragment.FILTER_STYLIST_KEY, filter);
        startActivityForResult(filterIntent, NotificationFilterPopup.FILTER_STYLIST_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != NotificationFilterPopup.FILTER_STYLIST_REQUEST || data == null || data.getExtras() == null) {
            return;
        }

        mFilter = (CommentsFragment.FilterValues) data.getExtras().get(CommentsFragment.FILTER_STYLIST_KEY);
        if (mPopup != null) {
            mPopup.updateFilter(mFilter);
        }
    }

    /**
     * Called by NotificationFilterPopup with the applied or the reset filter.
     */
    public void updateFilter(CommentsFragment.FilterValues filter) {
        mFilter = filter;
        // A reset filter is a new instance.
        mFilter.setSingleStylistSelect(true);
        if (mPopup != null) {
            mPopup.dismiss();
        }
        reloadContent();
    }

    /**
     * The server takes one stylist id; 0 means all stylists.
     */
    private long getFilterStylistId() {
        for (Stylist stylist : mFilter.getStylists()) {
            return stylist.getId();
        }
        return 0;
    }

    /**
     * The parsed notifications and the number_messages, number_memento and number_comments values
     * of one response.
     */
    private static class DownloadedValues {
        List<Message> mNotifications;
        int mMessages;
        int mMemento;
        int mComments;
    }

    private class GetNotificationsTask extends AsyncTask<Void, Void, ApiResponse> {

        private CommentsFragment.FilterValues mRequestFilter;
        private long mStylistId;

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
            mRequestFilter = mFilter;
            mStylistId = getFilterStylistId();
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            ApiResponse response = Connection.getTabNotifications(mRequestFilter.getStartDate(), mRequestFilter.getEndDate(), mStylistId);
            if (response.code == 200) {
                try {
                    JSONObject json = (JSONObject) response.data;
                    JSONArray notifications = json.getJSONArray(NOTIFICATIONS_KEY);

                    DownloadedValues downloaded = new DownloadedValues();
                    downloaded.mNotifications = new ArrayList<>(notifications.length());
                    for (int i = 0; i < notifications.length(); i++) {
                        downloaded.mNotifications.add(new Message(notifications.getJSONObject(i)));
                    }
                    downloaded.mMessages = json.optInt("number_messages");
                    downloaded.mMemento = json.optInt("number_memento");
                    downloaded.mComments = json.optInt("number_comments");

                    response.data = downloaded;
                } catch (JSONException ex) {
                    // Shown as a connection error, like an unreadable answer.
                    response.code = 0;
                    response.data = null;
                    ex.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            dismissLoadingDialog();

            switch (response.code) {
                case 200:
                    DownloadedValues downloaded = (DownloadedValues) response.data;
                    mNotifications.clear();
                    mNotifications.addAll(downloaded.mNotifications);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    // This tab's own count is 0 while it is shown, as in the other tabs.
                    if (mUnreadListener != null) {
                        mUnreadListener.setUnreadNumbers(0, downloaded.mMessages, downloaded.mMemento, downloaded.mComments);
                    }
                    setFilterCount(mFilter.getCount());

                    // Only what the user has in front of them counts as read; a page built
                    // beside the shown one is not visible.
                    if (getUserVisibleHint()) {
                        final Set<Message> unread = new HashSet<>();
                        for (Message notification : mNotifications) {
                            if (!notification.isRead()) {
                                unread.add(notification);
                            }
                        }
                        if (!unread.isEmpty()) {
                            // Posted behind the list's layout, so the rows are drawn as the server
                            // sent them before the task marks them read.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    new MarkReadTask(unread).execute();
                                }
                            });
                        }
                    }
                    break;

                case 500:
                    showServerError();
                    break;

                default:
                    showConnectionError();
            }
        }
    }

    /**
     * Sends the read flag of the given notifications. The rows already drawn stay bold until they
     * are drawn again.
     */
    private class MarkReadTask extends AsyncTask<Void, Void, ApiResponse> {

        private final Set<Message> mMessages;

        MarkReadTask(Set<Message> messages) {
            mMessages = messages;
            for (Message message : mMessages) {
                message.setRead(true);
            }
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            return Connection.updateReadNotifications(mMessages);
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            switch (response.code) {
                case 200:
                    // The total on the home icon goes down too.
                    BaseMenuActivity activity = (BaseMenuActivity) getActivity();
                    if (activity != null) {
                        activity.getUnreadMessagesNumber();
                    }
                    break;

                case 500:
                    showServerError();
                    break;

                default:
                    showConnectionError();
            }
        }
    }
}
