/*
 * Shows a dimmed popup where the user writes a marketing message to the clients held in a list
 * shared through App, and sends it as email, SMS or push notification. The message type comes from
 * the intent built by getActivityIntent, and onCreate shows or hides the subject, counter and
 * notice views to match it. For SMS and push, a text watcher rebuilds a map of words that hold
 * disallowed characters after every edit; for SMS it also keeps a weighted length. The send button
 * checks these and then starts one of three AsyncTasks, each showing a loading dialog and
 * finishing the screen on a handled server answer. onPause cancels the email and push tasks;
 * onDestroy cancels the SMS task and, when the screen is finishing, empties the shared client
 * list.
 */
package com.solvebex.lasosalon.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The error, info, loading and server-error dialog helpers called below are not defined here, so
 * they come from BaseActivity.
 */
public class MarketingNewMessageSendActivity extends BaseActivity {

    public static final String EXTRA_CLIENTS = "MESSAGE_CLIENTS";
    public static final String EXTRA_MESSAGE = "MESSAGE";

    private String mMessage;
    private String mTitle;
    /**
     * One of the MESSAGE_TYPE_* values read from the intent in onCreate; it picks which views
     * show, whether the text watcher checks characters, and which task the send button starts.
     */
    private int mMessageType;
    /**
     * Compared with Client.getFrom() to pick a row icon in the adapter and to split ids between
     * the two SMS id lists.
     */
    private static final int FROM_WEB = 0;
    private static final int FROM_APP = 1;
    private static final int FROM_SALON = 2;

    private ListView mListView;

    /**
     * Private key, so callers outside this class build the intent through getActivityIntent.
     */
    private static final String EXTRA_TYPE = "MESSAGE_TYPE";
    private static final int MESSAGE_TYPE_EMAIL = 0;
    private static final int MESSAGE_TYPE_SMS = 1;
    private static final int MESSAGE_TYPE_PUSH = 2;
    private TextView mCounter;

    /**
     * Replaced in onCreate by the list from App, so the adapter, the send tasks and onDestroy all
     * work on that same list object.
     */
    private List<Client> mClients = new ArrayList<>();
    private SendEmailTask mEmailTask;
    private SendNotificationTask mNotificationTask;
    private RegisterSmsMarketing mRegisterSmsMarketing;
    private EditText mSubjectText;
    private EditText mMessageText;

    /**
     * Key is a whitespace-separated word of the body; value is the set of disallowed characters in
     * it. Rebuilt after each edit for SMS and push only; a non-empty map blocks sending.
     */
    private Map<String, Set<Character>> mInvalidWordsMap;
    /**
     * Body length as computed by getCount in afterTextChanged, where the eight special characters
     * count twice; the send button compares it with 150.
     */
    private int mWeightedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("MarketingNew...","oncreate");
        // Runs before super.onCreate and setContentView because window features must be requested
        // before any content is set.
        configureDialogStyle();
        super.onCreate(savedInstanceState);

        mInvalidWordsMap = new HashMap<>();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.marketing_new_message_send_ab_custom_view_);
        }

        // The back and send buttons and the date label are looked up before setContentView, right
        // after the custom action bar view is set.
        ImageButton backBtn = (ImageButton) findViewById(R.id.marketing_new_message_send_ab_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageButton sendBtn = (ImageButton) findViewById(R.id.marketing_new_message_send_ab_send_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stored in a field because the send tasks read mMessage from their background
                // thread.
                mMessage = mMessageText.getText().toString();

                // Push checks run in order: empty body, then disallowed words, and only then the
                // task starts.
                if (mMessageType == MESSAGE_TYPE_PUSH) {
                    if (mMessage.length() == 0) {
                        showError(R.string.marketing_new_message_send_message_toast_forgot_message);
                    } else  if (!mInvalidWordsMap.isEmpty()) {
                        // The dialog text lists each offending word with its characters, built by
                        // generateErrorString.
                        showInfoDialog(getString(R.string.invalid_words_push, generateErrorString()));
                    } else {
                        mNotificationTask = new SendNotificationTask();
                        mNotificationTask.execute();
                    }
                } else if (mMessageType == MESSAGE_TYPE_SMS) {
                    // SMS adds the weighted length check after the push checks.
                    if (mMessage.length() == 0) {
                        showError(R.string.marketing_new_message_send_message_toast_forgot_message);
                    } else  if (!mInvalidWordsMap.isEmpty()) {
                        showInfoDialog(getString(R.string.invalid_words_sms, generateErrorString()));
                    } else if (mWeightedCount > 150) {
                        // The input limit, set after each change, lets the last character or a
                        // paste go past 150.
                        showError(R.string.error_body_too_long);
                    } else {
                        mRegisterSmsMarketing = new RegisterSmsMarketing();
                        mRegisterSmsMarketing.execute();
                    }
                } else if (mMessageType == MESSAGE_TYPE_EMAIL) {
                    // Email validates subject before body and skips the character checks; the
                    // watcher never fills the map for email, so it would stay empty anyway.
                    mTitle = mSubjectText.getText().toString();

                    if (mTitle.length() == 0) {
                        showError(R.string.marketing_new_message_send_message_toast_forgot_subject);
                        return;
                    }

                    if (mMessage.length() == 0) {
                        showError(R.string.marketing_new_message_send_message_toast_forgot_message);
                        return;
                    }
                    mEmailTask = new SendEmailTask();
                    mEmailTask.execute();
                }
            }
        });

        // Formats today with the device locale as full weekday name, day number and full month
        // name.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM", Locale.getDefault());
        Date date = new Date();
        String todayDate = sdf.format(date);

        TextView clientsDate = (TextView) findViewById(R.id.marketing_new_message_send_ab_date);
        clientsDate.setText(todayDate);

        // Set after the action bar is configured; every view below comes from this layout.
        setContentView(R.layout.activity_marketing_new_message_send);

        TextView subjectTitle = (TextView) findViewById(R.id.marketing_new_message_send_subject_title);
        TextView messageTitle = (TextView) findViewById(R.id.marketing_new_message_send_message_title);

        mSubjectText = ((EditText) findViewById(R.id.marketing_new_message_send_subject_text));
        // A tap makes the subject field focusable and moves focus to it.
        mSubjectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSubjectText.setFocusable(true);
                mSubjectText.requestFocus();
            }
        });
        mMessageText = ((EditText) findViewById(R.id.marketing_new_message_send_message_text));

        mMessageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Email bodies are never checked, so for email the invalid-word map stays empty.
                if (mMessageType != MESSAGE_TYPE_EMAIL) {
                    // The map is rebuilt from the whole text each time, so deleting a bad
                    // character also drops its word from the map.
                    generateInvalidMap(s.toString());

                    // One character typed: the dialog appears only if that character is
                    // disallowed. Typing é after "caf" gives a dialog listing "é - café".
                    if (before == 0 && count == 1) {
                        if (isInvalid(s.charAt(start))) {
                            if (mMessageType == MESSAGE_TYPE_PUSH) {
                                showInfoDialog(getString(R.string.invalid_words_push,
                                        generateErrorString()));
                            } else {
                                showInfoDialog(getString(R.string.invalid_words_sms,
                                        generateErrorString()));
                            }
                        }
                    } else if (before == 0 && count > 1) {
                        if (hasInvalidCharacters(s.toString().substring(start, start + count).toCharArray())) {
                            if (mMessageType == MESSAGE_TYPE_PUSH) {
                                showInfoDialog(getString(R.string.invalid_words_push,
                                        generateErrorString()));
                            } else {
                                showInfoDialog(getString(R.string.invalid_words_sms,
                                        generateErrorString()));
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only SMS updates the counter and limit; push has no length tracking here.
                if (mMessageType == MESSAGE_TYPE_SMS) {
                    // sms character count; some special characters take two
                    int count = getCount(s.toString());

                    // When doubled characters push the count past the plain length, the input
                    // limit shrinks by the surplus so the counted total stays within 150. Example:
                    // 10 characters including 3 doubled ones count 13, so the limit becomes 147.
                    // Without doubled characters it is back to 150.
                    setBodyLimit(count - s.toString().length());
                    mWeightedCount = count;

                    mCounter.setText(getString(R.string.sms_counter, count));

                }

            }

            // Each char adds 1, and the eight characters | ^ { } [ \ ] ~ add 1 more. Example:
            // "a{b}" has length 4 and counts 6.
            private int getCount(String str) {
                int count = 0;
                for (Character c: str.toCharArray()) {
                    count++;
                    if (c == '|' || c == '^' || c == '{' || c == '}'
                            || c == '['  || c == '\\' || c == ']'
                            || c == '~') {
                        count += 1;
                    }
                }

                return count;
            }

            // Splits on runs of whitespace; a leading space yields an empty first word that adds
            // nothing. Repeated words share one key and repeated characters collapse in the set.
            // Example: "ça va é" gives {"ça": {ç}, "é": {é}}.
            private void generateInvalidMap(String buffer) {
                mInvalidWordsMap.clear();
                String[] words = buffer.split("\\s+");

                for (String word: words) {
                    for (char invalidChar: word.toCharArray()) {
                        if (isInvalid(invalidChar)) {
                            if (mInvalidWordsMap.get(word) != null) {
                                mInvalidWordsMap.get(word).add(invalidChar);
                            } else {
                                Set<Character> invalidCharacters = new HashSet<>();
                                invalidCharacters.add(invalidChar);
                                mInvalidWordsMap.put(word, invalidCharacters);
                            }
                        }
                    }
                }

            }

            // Returns on the first disallowed char; an empty array gives false.
            private boolean hasInvalidCharacters(char[] chars) {
                for(char ch: chars) {
                    if (isInvalid(ch)) {
                        return true;
                    }
                }

                return false;
            }

            // Rejects any char above 127, outside 7-bit ASCII, and the backtick. Chars are UTF-16
            // units, so an emoji's two surrogate units are both rejected and both stored.
            private boolean isInvalid(char ch) {
                return (ch > 127 || ch == '`');
            }
        });


        // Read after the watcher is attached but before any text can be entered, so the watcher
        // always sees the right type.
        mMessageType = (Integer) getIntent().getSerializableExtra(EXTRA_TYPE);

        // Hidden by default; only SMS shows the counter, starting at 0.
        mCounter = ((TextView) findViewById(R.id.sms_counter));
        mCounter.setVisibility(View.GONE);

        if (mMessageType == MESSAGE_TYPE_SMS) {
            mCounter.setText(getString(R.string.sms_counter, 0));
            mCounter.setVisibility(View.VISIBLE);
        }

        TextView restriction = ((TextView) findViewById(R.id.limit));

        mListView = (ListView) findViewById(R.id.marketing_new_message_popup_clients_list);
        NewMessageSendAdapter adapter = new NewMessageSendAdapter();
        mListView.setAdapter(adapter);

        // The adapter was attached above, but getCount and getItem read the mClients field on each
        // call, so rows show this list.
        mClients = App.getInstance().getClientsFromMarketing();

        if (getIntent().hasExtra(EXTRA_TYPE)) {
            switch (mMessageType) {
                case MESSAGE_TYPE_EMAIL:
                    subjectTitle.setText(R.string.marketing_new_message_send_subject_title_email);
                    messageTitle.setText(R.string.marketing_new_message_send_message_title_email);
                    break;
                case MESSAGE_TYPE_SMS:
                    subjectTitle.setVisibility(View.GONE);
                    mSubjectText.setVisibility(View.GONE);
                    restriction.setVisibility(View.VISIBLE);
                    restriction.setText(getString(R.string.sms_limit));
                    messageTitle.setText(R.string.marketing_new_message_send_message_title_sms);
                    // Starting limit of 150 plain characters; afterTextChanged then lowers it
                    // through setBodyLimit as doubled characters are typed.
                    InputFilter[] FilterArray = new InputFilter[1];

                    FilterArray[0] = new InputFilter.LengthFilter(150);

                    mMessageText.setFilters(FilterArray);
                    findViewById(R.id.restriction).setVisibility(View.VISIBLE);
                    TextView restrictionText = ((TextView) findViewById(R.id.restriction));
                    restrictionText.setText(getString(R.string.sms_restriction));
                    restrictionText.setVisibility(View.VISIBLE);
                    break;
                case MESSAGE_TYPE_PUSH:
                    subjectTitle.setVisibility(View.GONE);
                    mSubjectText.setVisibility(View.GONE);
                    messageTitle.setText(R.string.marketing_new_message_send_message_title_push);
                    TextView restrictionNotification = ((TextView) findViewById(R.id.restriction));
                    restrictionNotification.setVisibility(View.VISIBLE);
                    restrictionNotification.setText(getString(R.string.notification_restriction));
                    break;
            }
        }
        // Keeps the keyboard closed when the popup opens.
        hideSoftKeyboard();
    }

    /**
     * Replaces all filters on the body with one LengthFilter of 150 minus surplus. The surplus is
     * never negative, since getCount never returns less than the string length; 0 restores 150.
     */
    private void setBodyLimit(int surplus) {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(150 - surplus);
        mMessageText.setFilters(FilterArray);
    }

    /**
     * cancel(false) does not interrupt a request in progress, but a cancelled AsyncTask skips
     * onPostExecute, so no toast or finish follows. The SMS task is not cancelled here, only in
     * onDestroy.
     */
    @Override
    public void onPause() {
        if (mEmailTask != null) {
            mEmailTask.cancel(false);
            mEmailTask = null;
        }

        if (mNotificationTask != null) {
            mNotificationTask.cancel(false);
            mNotificationTask = null;
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The client list is shared through App. Emptying and dropping it when the screen closes
        // stops a later screen from seeing this selection; a recreated screen still reads it.
        if (isFinishing() && App.getInstance().getClientsFromMarketing() != null) {
            // Cleared first so any other holder of the same list object also sees it empty, then
            // the reference is dropped.
            App.getInstance().getClientsFromMarketing().clear();
            App.getInstance().setClientsFromMarketing(null);
        }
        // Its answer would show dialogs on, or finish, a screen that is gone.
        if (mRegisterSmsMarketing != null) {
            mRegisterSmsMarketing.cancel(false);
        }

        super.onDestroy();
    }

    /**
     * Redraws visible rows so they reflect the shared list's current contents after returning.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mListView.invalidateViews();
    }

    /**
     * Hides the keyboard using the decor view's window token, with no extra flags.
     */
    protected void hideSoftKeyboard() {
        InputMethodManager inputMethodManager;
        inputMethodManager = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Makes the activity look like a popup: a fixed width and height from dimens and the content
     * behind dimmed to half.
     */
    private void configureDialogStyle() {

        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = getResources().getDimensionPixelSize(R.dimen.marketing_new_message_popup_width);
        params.height = getResources().getDimensionPixelSize(R.dimen.marketing_new_message_popup_height);
        params.dimAmount = 0.5f;

        getWindow().setAttributes(params);
    }

    /**
     * messageType should be one of the MESSAGE_TYPE_* values; it is stored boxed as an Integer,
     * which onCreate reads back with getSerializableExtra and a cast.
     */
    public static Intent getActivityIntent(Context context, int messageType) {
        Intent intent = new Intent(context, MarketingNewMessageSendActivity.class);
        intent.putExtra(EXTRA_TYPE, messageType);
        return intent;
    }

    /**
     * One row per client in mClients; the item id is simply the position.
     */
    private class NewMessageSendAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mClients.size();
        }

        @Override
        public Object getItem(int position) {
            return mClients.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // A holder is created only for a newly inflated row; recycled rows reuse the one in
            // their tag.
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.marketing_new_message_send_client_row, parent, false);
                ViewHolder holder = new ViewHolder();
                row.setTag(holder);
                holder.clientName = (TextView) row.findViewById(R.id.message_new_message_send_name);
            }

            Client client = (Client) getItem(position);

            ViewHolder holder = (ViewHolder) row.getTag();
            holder.clientName.setText(client.getName());

            // The left icon shows where the client came from; values other than the three FROM_*
            // constants set no drawable in this call.
            switch (client.getFrom()) {
                case FROM_WEB:
                    holder.clientName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_client_site, 0, 0, 0);
                    break;
                case FROM_APP:
                    holder.clientName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_client_app, 0, 0, 0);
                    break;
                case FROM_SALON:
                    holder.clientName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_client_salon, 0, 0, 0);
                    break;
            }

            return row;
        }
    }

    private static class ViewHolder{
        TextView clientName;
    }

    /**
     * Sends the email to all clients using mMessage and mTitle captured at click time.
     */
    private class SendEmailTask extends AsyncTask<Void, Void, ApiResponse> {

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            return Connection.sendEmailMessages(mClients, mMessage, mTitle, Connection.ACTION_MARKETING);
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            dismissLoadingDialog();

            // Code 200 is checked further, 500 shows a server error, and any other code is treated
            // as a connection error, with the screen left open.
            switch(result.code) {
                case 200:
                    // When the answer is not OK, the size of "user_ids_failed" is compared with
                    // the client count. Example: 10 clients, 3 failed shows the partial-send
                    // toast; 10 failed shows not-sent. Both close the screen; null data or a JSON
                    // error keeps it open.
                    if (Connection.checkOkAnswer(result)) {
                        Toast.makeText(getBaseContext(), getString(R.string.email_sent), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        try {
                            JSONObject data = (JSONObject) result.data;
                            if (data != null) {
                                int count = data.getJSONArray("user_ids_failed").length();

                                if (count < mClients.size()) {
                                    Toast.makeText(getBaseContext(), getString(R.string.email_sent_to_part), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getBaseContext(), getString(R.string.email_not_sent), Toast.LENGTH_LONG).show();
                                }

                                finish();
                            } else {
                                showServerError();
                            }
                        } catch (JSONException e) {
                            showServerError();
                            e.printStackTrace();
                        }
                    }
                    break;
                case 500:
                    showServerError();
                    break;
                default:
                    showConnectionError();
                    break;
            }
        }
    }
    /**
     * Same flow as the email task, but for a push notification with no subject, and using the
     * push-specific toasts.
     */
    private class SendNotificationTask extends AsyncTask<Void, Void, ApiResponse> {

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            // Reads mClients and mMessage, both set before execute is called.
            return Connection.sendMessageToClientList(mClients, mMessage, Connection.ACTION_MARKETING);
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            dismissLoadingDialog();

            switch (result.code) {
                case 200:
                    if (Connection.checkOkAnswer(result)) {
                        Toast.makeText(getBaseContext(), getString(R.string.marketing_new_message_send_message_toast_notification_sent), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        try {
                            JSONObject data = (JSONObject) result.data;
                            if (data != null) {
                                // Example: 5 clients, 5 failed ids gives the not-sent toast; fewer
                                // failed gives the partial one.
                                int count = data.getJSONArray("user_ids_failed").length();

                                if (count < mClients.size()) {
                                    Toast.makeText(getBaseContext(), getString(R.string.push_sent_to_part), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getBaseContext(), getString(R.string.push_not_sent), Toast.LENGTH_LONG).show();
                                }

                                finish();
                            } else {
                                showServerError();
                            }
                        } catch (JSONException e) {
                            showServerError();
                            e.printStackTrace();
                        }

                    }

                    break;
                case 500:
                    showServerError();
                    break;
                default:
                    showConnectionError();
                    break;
            }
        }
    }

    /**
     * Registers an SMS campaign rather than sending messages directly; success opens
     * SmsSentActivity.
     */
    private class RegisterSmsMarketing extends AsyncTask<Void, Void, ApiResponse> {

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            // Ids are split by origin: FROM_SALON clients go to appClientsIds and all others go to
            // clientsIds. Example: clients from web, salon and app give clientsIds [web, app] and
            // appClientsIds [salon]. Ids are widened to long.
            List<Long> clientsIds = new ArrayList<>();
            List<Long> appClientsIds = new ArrayList<>();
            for (Client client: mClients) {
                if (client.getFrom() == FROM_SALON) {
                    appClientsIds.add((long)client.getId());
                } else {
                    clientsIds.add((long)client.getId());
                }
            }

            return Connection.registerSmsCampaign(clientsIds, appClientsIds, mMessage);
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            dismissLoadingDialog();

            switch (result.code) {
                case 200:
                    // Unlike the other tasks, a non-OK answer is not parsed for failed ids and
                    // just shows a server error.
                    if (Connection.checkOkAnswer(result)) {
                        Toast.makeText(getBaseContext(), getString(R.string.sms_started), Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(MarketingNewMessageSendActivity.this, SmsSentActivity.class));
                        finish();
                    } else {
                        showServerError();
                    }

                    break;
                case 500:
                    showServerError();
                    break;
                default:
                    showConnectionError();
                    break;
            }
        }
    }

    /**
     * Builds one line per word, sorted by String order, as "c1, c2 - word". The order of
     * characters within a word follows HashSet iteration. Each set holds at least one character,
     * since entries are created only when one is added, so the last-index read is valid. Example:
     * {"naïve": {ï}, "café": {é}} gives "é - café\nï - naïve\n".
     */
    private String generateErrorString() {
        StringBuilder querySb = new StringBuilder();
        List<String> invalidWords = new ArrayList<>(mInvalidWordsMap.keySet());

        Collections.sort(invalidWords);

        for (String word: invalidWords) {
            List<Character> invalidCharacters = new ArrayList<>(mInvalidWordsMap.get(word));
            int itCount = 0;
            // Appends all but the last character with a separator, so the last one can end the
            // list without a trailing comma.
            while (itCount < invalidCharacters.size() - 1) {
                querySb.append(invalidCharacters.get(itCount));
                querySb.append(", ");
                itCount++;
            }

            querySb.append(invalidCharacters.get(invalidCharacters.size() - 1));
            querySb.append(" - ");
            querySb.append(word);
            querySb.append("\n");
        }


        return querySb.toString();
    }
}
