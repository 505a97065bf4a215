package com.solvebex.lasosalon.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.MessageDetailsActivity;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Message;
import com.solvebex.lasosalon.popup.MessageFilterPopup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Messages tab: messages received by the salon, in the date range chosen with
 * MessageFilterPopup. Unread ones are shown in bold; a row opens MessageDetailsActivity, which
 * marks the message read.
 */
public class MessagesFragment extends BaseNotificationsFragment {

    /**
     * The JSON array name in the response.
     */
    public static final String MESSAGES_KEY = "messages";
    /**
     * The extra MessageDetailsActivity reads.
     */
    public static final String MESSAGE_KEY = "message";

    private static final int REQUEST_MESSAGE_DETAILS = 2;

    // Set here, not in onCreate: the pager may ask for a reload before the fragment is created.
    private FilterValues mFilter = new FilterValues();
    private MessageFilterPopup mPopup;
    private MessageRowsAdapter mAdapter;
    private final List<Message> mMessages = new ArrayList<>();
    private Message mOpenedMessage;
    private SetUnreadListener mUnreadListener;

    public MessagesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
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
        mAdapter = new MessageRowsAdapter(mMessages, new MessageRowsAdapter.OnRowClickListener() {
            @Override
            public void onRowClick(Message message) {
                mOpenedMessage = message;
                Intent intent = new Intent(getActivity(), MessageDetailsActivity.class);
                intent.putExtra(MESSAGE_KEY, message);
                startActivityForResult(intent, REQUEST_MESSAGE_DETAILS);
            }
        });
        list.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void reloadContent() {
        if (deferUntilViewCreated()) return;
        new GetMessagesTask().execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        addFilterButton(menu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopup = new MessageFilterPopup(MessagesFragment.this, mFilter);
                mPopup.showAsDropDown(v);
            }
        });
        setFilterCount(mFilter.getCount());

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Called by MessageFilterPopup with the applied or the reset filter.
     */
    public void updateFilter(MessagesFragment.FilterValues filter) {
        mFilter = filter;
        if (mPopup != null) {
            mPopup.dismiss();
        }
        reloadContent();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // MessageDetailsActivity answers RESULT_OK once the message is marked read.
        if (requestCode == REQUEST_MESSAGE_DETAILS && resultCode == Activity.RESULT_OK
                && mOpenedMessage != null) {
            mOpenedMessage.setRead(true);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Date range of the messages tab. Every setter clears isSet, and setIsSet clears isNew, so
     * isNew stays true only until the first change.
     */
    public static class FilterValues {
        private Date mStartDate;
        private Date mEndDate;
        private boolean mIsSet = false;
        private boolean mIsNew = true;

        public FilterValues() {
        }

        /**
         * The date range counts as one filter whether one or both ends are set.
         */
        public int getCount() {
            return mStartDate != null || mEndDate != null ? 1 : 0;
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

        public void setIsSet(boolean set) {
            mIsNew = false;
            mIsSet = set;
        }

        public boolean isNew() {
            return mIsNew;
        }
    }

    /**
     * The parsed messages and the number_notifications, number_memento and number_comments values
     * of one response.
     */
    private static class DownloadedValues {
        List<Message> mMessages;
        int mNotifications;
        int mMemento;
        int mComments;
    }

    private class GetMessagesTask extends AsyncTask<Void, Void, ApiResponse> {

        private FilterValues mRequestFilter;

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
            mRequestFilter = mFilter;
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            ApiResponse response = Connection.getTabMessages(mRequestFilter.getStartDate(), mRequestFilter.getEndDate());
            if (response.code == 200) {
                try {
                    JSONObject json = (JSONObject) response.data;
                    JSONArray messages = json.getJSONArray(MESSAGES_KEY);

                    DownloadedValues downloaded = new DownloadedValues();
                    downloaded.mMessages = new ArrayList<>(messages.length());
                    for (int i = 0; i < messages.length(); i++) {
                        downloaded.mMessages.add(new Message(messages.getJSONObject(i)));
                    }
                    downloaded.mNotifications = json.optInt("number_notifications");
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
                    mMessages.clear();
                    mMessages.addAll(downloaded.mMessages);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    // This tab's own count is 0 while it is shown, as in the other tabs.
                    if (mUnreadListener != null) {
                        mUnreadListener.setUnreadNumbers(downloaded.mNotifications, 0, downloaded.mMemento, downloaded.mComments);
                    }
                    setFilterCount(mFilter.getCount());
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
