/*
 * Lets the user write an SMS body with the same invalid-character warnings as the push screen,
 * plus a weighted length limit of MAX_CHARACTERS, and registers the text for each client whose
 * phone is a well-formed SMS address. After each edit the TextWatcher keeps mInvalidWordsMap, the
 * counter label and the EditText's length filter in step. mWeightedCount holds the last weighted
 * count for isValid. Sending makes one Connection.registerUserSms call per client, and
 * handleResponse reports success whatever the response.
 */
package com.solvebex.lasosalon.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NotifySMSFragment extends NotifyBaseFragment implements View.OnClickListener {

    /**
     * Counted in weighted units, where the characters listed in getCount count twice.
     */
    private static final int MAX_CHARACTERS = 150;

    private EditText mBodyView;
    /**
     * Last value from getCount, kept so isValid can check the length without counting again.
     */
    private int mWeightedCount;

    private Map<String, Set<Character>> mInvalidWordsMap;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the push layout; the restriction, limit and body labels are switched to SMS texts
        // here and below.
        View view = inflater.inflate(R.layout.fragment_appointment_notify_push, container, false);
        ((TextView) view.findViewById(R.id.restriction)).setText(getString(R.string.sms_restriction));
        mInvalidWordsMap = new HashMap<>();

        mBodyView = view.findViewById(R.id.body);
        mStatusView = view.findViewById(R.id.status);

        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

        mBtnSend = view.findViewById(R.id.btn_send);
        mBtnSend.setOnClickListener(this);

        ((TextView) view.findViewById(R.id.limit_view)).setText(getString(R.string.push_limit, MAX_CHARACTERS));

        mStatusView.setVisibility(View.INVISIBLE);
        final TextView tv = view.findViewById(R.id.sms_counter);
        tv.setText(getString(R.string.sms_counter, 0));

        mBodyView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // As on the push screen, the map is rebuilt from the full text first, and only
                // single typed characters or multi-character inserts with nothing replaced can
                // open the dialog.
                generateInvalidMap(s.toString());
                if (before == 0 && count == 1) {
                    if (isInvalid(s.charAt(start)))
                        showInfoDialog(getString(R.string.invalid_words_sms, generateErrorString()));
                } else if (before == 0 && count > 1) {
                    if (hasInvalidCharacters(s.toString().substring(start, start + count).toCharArray()))
                        showInfoDialog(getString(R.string.invalid_words_sms, generateErrorString()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: 148 characters including three '{' count as 151, so the input limit
                // drops to 147. When the count equals the length the limit is back to the full one.
                int count = getCount(s.toString());

                setBodyLimit(count - s.toString().length());
                mWeightedCount = count;
                tv.setText(getString(R.string.sms_counter, count));
            }

            // Example: "a{b}" gives 1 + 2 + 1 + 2 = 6. The doubled characters are | ^ { } [ \ ]
            // and ~; all others, invalid ones included, count once.
            private int getCount(String body) {
                int count = 0;
                for (char c : body.toCharArray()) {
                    count++;
                    if (c == '|' || c == '^' || c == '{' || c == '}' || c == '[' || c == '\\' || c == ']' || c == '~')
                        count++;
                }
                return count;
            }

            // Same rule as the push screen: each whitespace-separated word maps to the set of its
            // rejected characters, and repeated words merge into one entry.
            private void generateInvalidMap(String body) {
                mInvalidWordsMap.clear();
                String[] fields = body.split("\\s+");
                for (String word : fields) {
                    char[] characters = word.toCharArray();
                    for (char character : characters)
                        if (isInvalid(character)) {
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

            private boolean hasInvalidCharacters(char[] characters) {
                for (char character : characters)
                    if (isInvalid(character))
                        return true;
                return false;
            }

            private boolean isInvalid(char character) {
                return (character > 127) || character == '`';
            }
        });

        // Sets the full limit for the empty body; afterTextChanged lowers it by one for each
        // doubled character.
        setBodyLimit(0);

        ((TextView) view.findViewById(R.id.body_tag)).setText(R.string.sms_message_body);

        return view;
    }

    /**
     * Replaces every filter on the body with a single LengthFilter of MAX_CHARACTERS - toRemove,
     * so the raw character cap shrinks as doubled characters are added. Any other filter on the
     * view is dropped.
     */
    private void setBodyLimit(int toRemove) {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(MAX_CHARACTERS - toRemove);
        mBodyView.setFilters(FilterArray);
    }

    @Override
    protected boolean isValid() {
        String body = mBodyView.getText().toString();
        // An empty body is refused before the length check.
        if (TextUtils.isEmpty(body)) {
            showInfoDialog(getString(R.string.error_no_body));
            return false;
        }

        // Compares the weighted count: the input filter, set after each change, lets the last
        // character or a paste go past it.
        if (mWeightedCount > MAX_CHARACTERS) {
            showInfoDialog(getString(R.string.error_body_too_long));
            return false;
        }

        return true;
    }

    @Override
    protected ApiResponse sendMessage(List<Client> allClients) {
        // Clients whose phone fails isWellFormedSmsAddress are skipped without notice. The
        // registerUserSms results are not read, and null is returned.
        String body = mBodyView.getText().toString();

        for (Client client : allClients) {
            if (PhoneNumberUtils.isWellFormedSmsAddress(client.getPhone())) {
                // Exactly one of the two ids is set per client; the other is passed as null.
                Long clientId = null;
                Long userId = null;
                // clients with source 2 are registered by client id, the rest by user id
                if (client.getFrom() == Client.FROM_SALON)
                    clientId = client.getId();
                else
                    userId = client.getId();
                Connection.registerUserSms(userId, clientId, body);
            }
        }

        return null;
    }

    @Override
    protected void handleResponse(ApiResponse response) {
        showStatus(true);
    }

    @Override
    public void onClick(View v) {
        // Sending is refused while any invalid word remains; other clicks go to the base class
        // handler.
        if (v.getId() == R.id.btn_send && !mInvalidWordsMap.isEmpty()) {
            showInfoDialog(getString(R.string.invalid_words_sms, generateErrorString()));
        } else
            super.onClick(v);
    }

    /**
     * One sorted line per word, e.g. "{, ș - ș{x", with character order following HashSet
     * iteration. Each set holds at least one character, so size() - 1 never goes negative.
     */
    private String generateErrorString() {
        StringBuilder error = new StringBuilder();

        List<String> sortedList = new ArrayList<>(mInvalidWordsMap.keySet());
        Collections.sort(sortedList);
        for (String word : sortedList) {
            List<Character> characters = new ArrayList<>(mInvalidWordsMap.get(word));
            for (int i = 0; i < characters.size() - 1; i++) {
                error.append(characters.get(i))
                    .append(", ");
            }
            error.append(characters.get(characters.size() - 1))
                .append(" - ")
                .append(word)
                .append("\n");
        }

        return error.toString();
    }
}
