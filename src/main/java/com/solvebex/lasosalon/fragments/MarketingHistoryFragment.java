/*
 * Shows the history of sent marketing messages in a list and opens one in a detail screen when
 * tapped. reloadContent starts a MarketingHistoryTask. The task fetches the history off the main
 * thread and turns the JSON array into Model objects. Back on the main thread it swaps them into
 * mMessages, which HistoricCommAdapter reads directly for every row. Any non-200 response or parse
 * failure ends in an info dialog instead. Each row is drawn from a Model through a ViewHolder,
 * using the shared date formatter and an icon chosen by message type.
 */
package com.solvebex.lasosalon.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.MarketingHistoryMessageActivity;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketingHistoryFragment extends BaseMarketingFragment implements AdapterView.OnItemClickListener {
    /**
     * Type codes stored in Model.mMessageType; they are passed to the message activity and choose
     * the row icon in getView.
     */
    private static final int MESSAGE_TYPE_EMAIL = 0;
    private static final int MESSAGE_TYPE_SMS = 1;
    private static final int MESSAGE_TYPE_PUSH = 2;
    /**
     * Request code given to startActivityForResult when a row is opened.
     */
    private static final int REQUEST_MESSAGE = 3;

    private MarketingHistoryTask mHistoryMarketingTask;
    /**
     * The adapter reads this list directly, so loads change its contents in place rather than
     * replacing the object.
     */
    private List<Model> mMessages = new ArrayList<>();
    private HistoricCommAdapter mAdapter;
    /**
     * Created in onCreateView and shared by every row that getView draws.
     */
    private SimpleDateFormat mSdf;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_marketing_history, container, false);

        ListView list = (ListView) rootView.findViewById(R.id.fragment_marketing_historic);
        mSdf = new SimpleDateFormat("MMM d y, HH:mm", Locale.getDefault());

        list.setOnItemClickListener(this);

        mAdapter = new HistoricCommAdapter();
        list.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int messageType;
        long messageId;
        Date messageDate;
        String messageText;
        Intent intent;
        // getItemAtPosition goes through the adapter's getItem, so this is the Model held in
        // mMessages at that position.
        Model item = (Model) parent.getItemAtPosition(position);

        messageId = item.getMessageId();
        messageDate = item.getMessageDate();
        messageText = item.getMessageText();
        messageType = item.getMessageType();

        intent = MarketingHistoryMessageActivity.getActivityIntent(getActivity(), messageId, messageDate, messageText, messageType);

        startActivityForResult(intent, REQUEST_MESSAGE);
    }

    @Override
    public void reloadContent() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older, slower
        // load cannot overwrite the result of a newer one.
        if (mHistoryMarketingTask != null) {
            mHistoryMarketingTask.cancel(true);
        }
        mHistoryMarketingTask = new MarketingHistoryTask();
        mHistoryMarketingTask.execute();
    }

    @Override
    public void onDestroy() {
        // A load still running when the screen goes must not report to a fragment without its
        // activity.
        if (mHistoryMarketingTask != null) {
            mHistoryMarketingTask.cancel(true);
        }
        super.onDestroy();
    }

    private class MarketingHistoryTask extends AsyncTask<Void, Void, ApiResponse> {

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            ApiResponse response = Connection.getMarketingHistory();

            // Only a 200 response is parsed; other codes pass through untouched for onPostExecute
            // to report.
            if (response.code == 200) {
                try {
                    // The cast and every getJSONObject are inside the try, so a body that is not
                    // an array of objects, or one entry missing a required field, fails the whole
                    // load rather than part of it.
                    JSONArray arr = (JSONArray) response.data;

                    List<Model> models = new ArrayList<>(arr.length());
                    for (int i = 0; i < arr.length(); i++) {
                        models.add(new Model(arr.getJSONObject(i)));
                    }

                    // From here data holds a List<Model> instead of the JSONArray, which is what
                    // the cast in onPostExecute expects.
                    response.data = models;
                } catch (Exception e) {
                    // Code 0 makes onPostExecute treat a parse failure like any other failed
                    // request.
                    response.code = 0;
                    response.data = null;
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            dismissLoadingDialog();

            if (response.code != 200) {
                showInfoDialog(getString(R.string.marketing_history_message_error_load_messages));
            } else {
                try {
                    // The old rows are cleared only on success, so a failed load leaves the
                    // previous list on screen.
                    mMessages.clear();
                    mMessages.addAll((List<Model>) response.data);
                    mAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * One history entry parsed from a JSON object; getters feed both the row view and the detail
     * intent.
     */
    private static class Model implements Serializable {
        private static final long serialVersionUID = -1468413598314763201L;
        private int mMessageType;
        private String mNumberOfClientsSentTo;
        private long mId;
        private String mMessageText;
        private Date mDate;


        Model(JSONObject jsonObject) throws JSONException {
            // optLong yields 0 when "id" or "created" is missing, while getString throws
            // JSONException for a missing "message", "type" or "number_users_sent", failing the
            // entry.
            mId = jsonObject.optLong("id");
            mMessageText = jsonObject.getString("message");

            long created = jsonObject.optLong("created");

            // "created" is in seconds
            if (created > 0) {
                // For example, created = 90 becomes new Date(90000). A zero or missing value
                // leaves mDate null, and getView then shows an empty date.
                mDate = new Date(created * 1000L);
            }

            // Matching ignores case, so "SMS" and "sms" both give MESSAGE_TYPE_SMS; any other text
            // leaves the field at its default 0, the value of MESSAGE_TYPE_EMAIL.
            if (jsonObject.getString("type").equalsIgnoreCase("email")) {
                mMessageType = MESSAGE_TYPE_EMAIL;
            } else if (jsonObject.getString("type").equalsIgnoreCase("sms")) {
                mMessageType = MESSAGE_TYPE_SMS;
            } else if (jsonObject.getString("type").equalsIgnoreCase("push")) {
                mMessageType = MESSAGE_TYPE_PUSH;
            }

            // Kept as the server's string and shown unchanged in the row.
            mNumberOfClientsSentTo = jsonObject.getString("number_users_sent");
        }

        String getMessageText() {
            return mMessageText;
        }

        Date getMessageDate() {
            return mDate;
        }

        long getMessageId() {
            return mId;
        }

        int getMessageType() {
            return mMessageType;
        }

        String getNumberReceivers() {
            return mNumberOfClientsSentTo;
        }
    }

    /**
     * Stored in each row's tag so a recycled row is rebound without another findViewById.
     */
    private static class ViewHolder {
        TextView messageText;
        TextView messageDateTime;
        TextView messageReceivers;
        ImageView messageType;
    }

    private class HistoricCommAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return mMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, so they change whenever a reload reorders the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A row is inflated only when there is none to recycle; with no activity attached
            // nothing is inflated and null is returned.
            if (convertView == null) {
                FragmentActivity activity = getActivity();

                if (activity != null) {
                    convertView = activity.getLayoutInflater()
                            .inflate(R.layout.marketing_history_row, parent, false);

                    viewHolder = new ViewHolder();

                    convertView.setTag(viewHolder);

                    viewHolder.messageText = (TextView) convertView.findViewById(R.id.message_text);
                    viewHolder.messageDateTime = (TextView) convertView.findViewById(R.id.message_date_time);
                    viewHolder.messageType = (ImageView) convertView.findViewById(R.id.message_type);
                    viewHolder.messageReceivers = (TextView) convertView.findViewById(R.id.message_number_receivers);
                }
            }

            if (convertView != null) {
                Model model = (Model) getItem(position);

                viewHolder = (ViewHolder) convertView.getTag();
                viewHolder.messageText.setText(model.getMessageText());
                viewHolder.messageDateTime.setText(model.getMessageDate() != null
                        ? mSdf.format(model.getMessageDate()) : "");
                viewHolder.messageReceivers.setText(model.getNumberReceivers());

                // The switch sets the row icon from the type code; the three cases cover every
                // value Model assigns.
                switch (model.getMessageType()) {
                    case MESSAGE_TYPE_EMAIL: {
                        viewHolder.messageType.setBackgroundResource(R.drawable.ic_client_email);
                        break;
                    }

                    case MESSAGE_TYPE_PUSH: {
                        viewHolder.messageType.setBackgroundResource(R.drawable.ic_client_notify);
                        break;
                    }
                    case MESSAGE_TYPE_SMS: {
                        viewHolder.messageType.setBackgroundResource(R.drawable.ic_client_sms);
                        break;
                    }
                }
            }

            return convertView;
        }
    }
}
