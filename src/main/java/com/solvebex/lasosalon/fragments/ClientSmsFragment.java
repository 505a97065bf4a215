/*
 * Lets the user write an SMS to a client, checks each edit, and hands the message off for sending.
 * A TextWatcher on the body rebuilds mInvalidWordsMap, which maps each word to its characters
 * above code 127 or a backtick. It warns when a typed or pasted character is one of those, and it
 * keeps a weighted length count where eight symbols count twice. The send button reads the same
 * map, builds its error text with generateErrorString, and passes the message to Connection on a
 * background thread. Afterwards it tells the host activity through OnSendSmsListener, which the
 * activity must implement for onAttach to pick it up.
 */
package com.solvebex.lasosalon.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClientSmsFragment extends ClientsBaseFragment {

    private EditText mBodyView;

    /**
     * Host activity callback, set in onAttach; it stays null if the activity does not implement
     * the interface.
     */
    private OnSendSmsListener mSendSms;

    private Client mClient;

    /**
     * Word to set of offending characters, rebuilt on every text change and empty when the body
     * has none.
     */
    private Map<String, Set<Character>> mInvalidWordsMap;

    public static ClientSmsFragment newInstance(Client client) {
        ClientSmsFragment fragment = new ClientSmsFragment();
        if(client != null) {
            Bundle args = new Bundle();
            args.putParcelable("client", client);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any Activity context is cast to the listener; a failed cast is only printed.
        if(context instanceof Activity) {
            Activity activity = (Activity)context;
            try {
                mSendSms = (OnSendSmsListener) activity;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This variant assigns the listener only below API 23.
        if(Build.VERSION.SDK_INT < 23) {
            try {
                mSendSms = (OnSendSmsListener) activity;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that it exists before the watcher and send button use it.
        mInvalidWordsMap = new HashMap<>();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_client_sms, container, false);
        Bundle arguments = getArguments();
        if(arguments != null) {
            mClient = arguments.getParcelable("client");
        }
        final TextView counter = (TextView) view.findViewById(R.id.sms_counter);
        counter.setText(getString(R.string.sms_counter, 0));
        mBodyView = (EditText) view.findViewById(R.id.sms_body);

        mBodyView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // The whole text is rescanned on each change, so deletions also drop words from
                // the map even though they never show a dialog.
                generateInvalidMap(sequence.toString());
                //verificare daca input-ul este caracterul a.k.a before == 0 si count == 1 (se scrie un caracter)
                if (before == 0 && count == 1) {
                    //start de obicei reprezinta pozitia cursorului
                    if(isInvalid(sequence.charAt(start))) {
                        showInfoDialog(getString(R.string.invalid_words_sms, generateErrorString()));
                    }
                } else if(before == 0 && count > 1) {
                    // if its copy/paste then we need to iterate through the pasted text
                    if(hasInvalidCharacters(sequence.toString().substring(start, start + count).toCharArray()))
                        showInfoDialog(getString(R.string.invalid_words_sms, generateErrorString()));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The weighted length is shown in the counter and used for the limit.
                int size = getCount(editable.toString());

                // Each doubled symbol lowers the character limit by one; "a{b}" has length 4 and
                // size 6, so the body is capped at 150 - 2 = 148 characters.
                if(size > editable.toString().length()) {
                    setBodyLimit(size - editable.toString().length());
                } else {
                    // No doubled characters left: back to no limit, as at the start.
                    mBodyView.setFilters(new InputFilter[0]);
                }
                counter.setText(getString(R.string.sms_counter, size));
            }

            // Counts one per character plus one more for each of [ ] ~ | ^ \ { }.
            private int getCount(String input) {
                int count = 0;
                for(char c: input.toCharArray()) {
                    count++;
                    if(c == '[' || c == ']' || c == '~' || c == '|' || c == '^' ||
                            c == '\\' || c == '{' || c == '}') {
                        count++;
                    }
                }
                return count;
            }

            private void generateInvalidMap(String input) {
                //cleaning the map
                mInvalidWordsMap.clear();
                //get each word
                for(String s: input.split("\\s+")) {
                    for (char c: s.toCharArray()) {
                        if(isInvalid(c)) {
                            if(mInvalidWordsMap.get(s) != null) {
                                mInvalidWordsMap.get(s).add(c);
                            } else {
                                Set<Character> characters = new HashSet<>();
                                characters.add(c);
                                mInvalidWordsMap.put(s, characters);
                            }
                        }
                    }
                }
            }

            private boolean hasInvalidCharacters(char[] characters) {
                for(char c: characters) {
                    if(isInvalid(c)) return true;
                }
                return false;
            }

            private boolean isInvalid(char c) {
                // Anything outside 7-bit ASCII, or a backtick, counts as invalid.
                return (c > 127) || (c == '`');
            }
        });

        //send message
        view.findViewById(R.id.sms_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // Invalid characters are checked before an empty body, so both cannot be reported
                // at once.
                if(!mInvalidWordsMap.isEmpty()) {
                    showInfoDialog(getString(R.string.invalid_words_sms, generateErrorString()));
                } else if(mBodyView.getText().toString().isEmpty()) {
                    showInfoDialog(getString(R.string.message_not_set));
                } else {
                    final String message = mBodyView.getText().toString();
                    //find userId & salonUserId
                    Long userId = null;
                    Long salonUserId = null;
                    // Exactly one id is filled, chosen by the client's origin; the other is passed
                    // as null.
                    if(mClient.getFrom() == Client.FROM_SALON) {
                        salonUserId = mClient.getId();
                    } else {
                        userId = mClient.getId();
                    }

                    final Long finalUserId = userId;
                    final Long finalSalonUserId = salonUserId;
                    // The call runs off the UI thread and its result is not awaited, so the toast
                    // only says the message will be sent.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Connection.registerUserSms(finalUserId, finalSalonUserId, message);
                        }
                    }).start();
                    Toast.makeText(getActivity(), getString(R.string.message_will_be_sent), Toast.LENGTH_SHORT).show();
                    // The host activity is notified right after the hand-off and decides what
                    // happens next.
                    mSendSms.onSendSms(mClient);
                }
            }
        });
        //cancel message
        view.findViewById(R.id.sms_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                FragmentManager manager = getFragmentManager();
                if(manager != null) {
                    manager.popBackStack();
                }
            }
        });

        return view;
    }

    /**
     * Replaces all body filters with one length filter of 150 minus the number of doubled symbols.
     */
    private void setBodyLimit(int extraWeight) {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(150 - extraWeight);
        mBodyView.setFilters(FilterArray);
    }

    /**
     * Builds one line per word in sorted order, formatted as "c1, c2 - word"; for example, "café"
     * gives "é - café". The characters within a line follow the set's iteration order.
     */
    private String generateErrorString() {
        StringBuilder builder = new StringBuilder();
        List<String> keys = new ArrayList<>(mInvalidWordsMap.keySet());//keys
        Collections.sort(keys);
        for(String key: keys) {
            List<Character> values = new ArrayList<>(mInvalidWordsMap.get(key));//values
            // Each set holds at least one character, since a set is created only together with its
            // first character, so the last element is always present.
            for(int i=0; i<values.size()-1; i++) {
                builder.append(values.get(i));
                builder.append(", ");
            }
            builder.append(values.get(values.size() - 1));
            builder.append(" - ");
            builder.append(key);
            builder.append("\n");
        }
        return builder.toString();
    }

    @Override
    public boolean allowChange() {
        return true;
    }

    /**
     * The host activity implements this to react once a message has been handed off for a client.
     */
    public interface OnSendSmsListener {
        void onSendSms(Client client);
    }
}
