/*
 * Lets a user type a push message for one client and send it, rejecting any character above 127
 * and the backtick. On every text change the watcher rebuilds mInvalidWordsMap from the whole
 * text, which maps each offending word to its bad characters, and shows a dialog when newly typed
 * or pasted text contains one. The send button reads that shared map, so any invalid word blocks
 * sending; otherwise an empty message is refused, and a non-empty one is sent by SendNotifTask.
 * After any outcome except detachment, the host listener is told which client was messaged.
 */
package com.solvebex.lasosalon.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * This Fragment is used to send a push notification message to a particular client.
 * <p>
 * <strong>Use the {@link ClientNotificationFragment#newInstance} factory method to
 * create instance of this fragment with client details.</strong>
 */
public class ClientNotificationFragment extends ClientsBaseFragment {
    /**
     * Read from the "client" argument in onCreateView; stays null when newInstance got null, and
     * is both the sole recipient and the value handed to the listener.
     */
    private Client mClient;
    /**
     * Host activity cast to the listener; left null if the cast fails, since the exception is only
     * printed.
     */
    private OnSendNotifListener mSendNotif;
    private EditText mBody;
    /**
     * Keys are whitespace-separated words holding at least one rejected character; each set is
     * never empty because it is created with its first character.
     */
    private Map<String, Set<Character>> mInvalidWordsMap;

    /**
     * Factory method for this fragment to set the arguments.
     *
     * @param client client object to set as argument.
     * @return instance of {@link ClientNotificationFragment} fragment
     */
    public static ClientNotificationFragment newInstance(Client client) {
        ClientNotificationFragment clientNotificationFragment = new ClientNotificationFragment();
        // With a null client no arguments are set, so onCreateView finds none and mClient stays
        // null.
        if (client != null) {
            Bundle args = new Bundle();
            args.putParcelable("client", client);
            clientNotificationFragment.setArguments(args);
        }
        return clientNotificationFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mSendNotif = (OnSendNotifListener) activity;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assigns the listener only below API 23; from 23 on, the Context overload above does it.
        if (Build.VERSION.SDK_INT < 23)
            try {
                mSendNotif = (OnSendNotifListener) activity;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_client_notification, container, false);
        // reading the arguments
        Bundle args = getArguments();
        if (args != null)
            mClient = args.getParcelable("client");
        // Created here rather than in a field initializer, so the watcher and send click find a
        // fresh map for each view.
        mInvalidWordsMap = new HashMap<>();
        ImageButton sendButton = (ImageButton) view.findViewById(R.id.notification_send);
        mBody = (EditText) view.findViewById(R.id.notification_body);
        mBody.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Rebuilt from the full text before the checks below, so the dialog lists every
                // current invalid word, and deletions also clear stale entries.
                generateInvalidMap(sequence.toString());
                // One inserted character with nothing removed; typing "é" after "caf" gives start
                // 3, count 1, charAt(3) is 'é' (233), and the dialog appears. Replacements and
                // deletions (before > 0) show nothing.
                if (before == 0 && count == 1) {
                    // if adding one character at a time
                    char character = sequence.charAt(start);
                    if (isInvalid(character))
                        showInfoDialog(getString(R.string.invalid_words_push,
                                generateErrorString()));
                } else if (before == 0 && count > 1) {
                    // if paste
                    char[] stringArray = sequence.toString().substring(start, start + count)
                            .toCharArray();
                    if (hasInvalidCharacters(stringArray))
                        showInfoDialog(getString(R.string.invalid_words_push,
                                generateErrorString()));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            private void generateInvalidMap(String sequence) {
                mInvalidWordsMap.clear();
                // A repeated word maps to one key, so its characters merge into one set; leading
                // whitespace yields an empty first word, which has no characters to add.
                String[] words = sequence.split("\\s+");
                for (String word : words) {
                    char[] characters = word.toCharArray();
                    for (char character : characters) {
                        if (isInvalid(character)) {
                            // if invalid word is already present
                            if (mInvalidWordsMap.get(word) != null)
                                mInvalidWordsMap.get(word).add(character);
                            else {
                                Set<Character> characterSet = new HashSet<>();
                                characterSet.add(character);
                                mInvalidWordsMap.put(word, characterSet);
                            }
                        }
                    }
                }
            }

            private boolean hasInvalidCharacters(char[] characters) {
                for (char character : characters)
                    if (isInvalid(character))
                        return true;
                return false;
            }

            private boolean isInvalid(char character) {
                // Everything above 127 lies outside 7-bit ASCII, so accented letters and emoji
                // surrogates count as invalid, as does the backtick.
                return (character > 127 || character == '`');
            }
        });
        ImageButton cancelButton = (ImageButton) view.findViewById(R.id.notification_cancel);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The invalid-word check comes first, so text with bad characters is refused
                // before the empty check runs.
                if (!mInvalidWordsMap.isEmpty())
                    showInfoDialog(getString(R.string.invalid_words_push,
                            generateErrorString()));
                else if (fieldsValidated())
                    (new SendNotifTask(mBody.getText().toString())).execute();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                FragmentManager manager = getFragmentManager();
                if (manager != null)
                    manager.popBackStack();
            }
        });
        return view;
    }

    /**
     * <p>
     * This method checks if all the fields on the notification page have been set properly for
     * sending a push notification message to a client.
     *
     * @return true if fields are validated, otherwise false.
     */
    private boolean fieldsValidated() {
        // Only a completely empty body is refused; a body of spaces passes.
        if (mBody.getText().toString().isEmpty()) {
            showInfoDialog(getString(R.string.message_not_set));
            return false;
        }
        return true;
    }

    /**
     * Words are sorted, and each gives one line of its characters joined by ", ", then " - " and
     * the word; {"café":{é}, "`x":{`}} gives "` - `x\né - café\n", since '`' (96) sorts before 'c'
     * (99). Character order within a line follows HashSet iteration.
     */
    private String generateErrorString() {
        StringBuilder error = new StringBuilder();
        List<String> invalidWords = new ArrayList<>(mInvalidWordsMap.keySet());
        Collections.sort(invalidWords);
        for (String s : invalidWords) {
            List<Character> characters = new ArrayList<>(mInvalidWordsMap.get(s));
            for (int i = 0; i < characters.size() - 1; i++)
                error.append(characters.get(i)).append(", ");
            // Safe because each set holds at least one character, so size() - 1 is never negative.
            error.append(characters.get(characters.size() - 1)).append(" - ");
            error.append(s).append("\n");
        }
        return error.toString();
    }

    @Override
    public boolean allowChange() {
        return true;
    }

    /**
     * Implemented by the host activity and called after each completed send attempt, successful or
     * not.
     */
    public interface OnSendNotifListener {
        void onSendNotif(Client client);
    }

    /**
     * AsyncTask will be used to send push notification message to a client.
     */
    private class SendNotifTask extends AsyncTask<Void, Void, ApiResponse> {
        /**
         * Captured at click time, so edits made while the task runs do not change what is sent.
         */
        String mMessage;

        public SendNotifTask(String message) {
            mMessage = message;
        }

        // hide the keyboard and show the progress bar
        @Override
        protected void onPreExecute() {
            showLoadingDialog();
            hideKeyboard();
        }

        @Override
        protected ApiResponse doInBackground(Void... voids) {
            // The list endpoint is used with a single-element list holding mClient.
            List<Client> recipientList = new LinkedList<>();
            recipientList.add(mClient);
            return Connection.sendMessageToClientList(recipientList, mMessage, Connection.ACTION_CRM);
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            dismissLoadingDialog();
            // A fragment left (rotated or closed) while sending has no activity to report to.
            if (!isAdded()) return;
            // 200 means a reply to parse, 500 a server error, and any other code is reported as a
            // connection error.
            switch (result.code) {
                case 200:
                    JSONObject data = (JSONObject) result.data;
                    // A 200 with no JSON body is shown as a server error rather than as success.
                    if (data == null) {
                        showServerError();
                        break;
                    }
                    String status = data.optString("status");
                    // optString returns "" for a missing key, so a reply without "status" falls
                    // through; when "user_ids_failed" is also empty, no toast is shown at all.
                    if (status.equals("ok"))
                        Toast.makeText(getActivity(), getString(R.string.message_sent),
                                Toast.LENGTH_SHORT).show();
                    else if (!TextUtils.isEmpty(data.optString("user_ids_failed")))
                        Toast.makeText(getActivity(), getString(R.string.message_not_sent),
                                Toast.LENGTH_SHORT).show();
                    break;
                case 500:
                    showServerError();
                    break;
                default:
                    showConnectionError();
            }
            // Reached for every response code, including errors, but skipped when the fragment is
            // no longer added.
            mSendNotif.onSendNotif(mClient);
        }
    }
}
