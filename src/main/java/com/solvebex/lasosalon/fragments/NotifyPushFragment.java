/*
 * Lets the user write a push notification body, warns about characters above code 127 or backticks
 * as they are typed, and sends the body to a list of clients through Connection. The TextWatcher
 * rebuilds mInvalidWordsMap on every text change. Both the live warning dialog and the send-button
 * check read that map through generateErrorString. onCreateView must run before onClick, because
 * the map and the views are created there.
 */
package com.solvebex.lasosalon.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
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

public class NotifyPushFragment extends NotifyBaseFragment implements View.OnClickListener {

    private EditText mBodyView;

    /**
     * Maps each whitespace-separated word of the current body to the set of offending characters
     * it contains. An empty map means the body is acceptable. It is cleared and refilled on every
     * text change.
     */
    private Map<String, Set<Character>> mInvalidWordsMap;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointment_notify_push, container, false);
        ((TextView) view.findViewById(R.id.restriction)).setText(getString(R.string.notification_restriction));
        mInvalidWordsMap = new HashMap<>();

        mBodyView = view.findViewById(R.id.body);
        mStatusView = view.findViewById(R.id.status);

        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

        mBtnSend = view.findViewById(R.id.btn_send);
        mBtnSend.setOnClickListener(this);

        mStatusView.setVisibility(View.INVISIBLE);

        mBodyView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The map is rebuilt from the whole text before any check, so deletions also clear
                // entries, and the send check later sees the current state.
                generateInvalidMap(s.toString());
                // before == 0 with count == 1 is one typed character, and count > 1 with nothing
                // replaced is a paste or multi-character insert. Replacements (before > 0) rebuild
                // the map but open no dialog.
                if (before == 0 && count == 1) {
                    if (isInvalid(s.charAt(start)))
                        showInfoDialog(getString(R.string.invalid_words_push, generateErrorString()));
                } else if (before == 0 && count > 1) {
                    // Only the inserted span start..start+count is tested, so an invalid character
                    // already in the text does not reopen the dialog on every later insert.
                    if (hasInvalidCharacters(s.toString().substring(start, start + count).toCharArray()))
                        showInfoDialog(getString(R.string.invalid_words_push, generateErrorString()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }

            // Example: "ok ș`x" splits into "ok" and "ș`x", and only the second gets an entry, {ș,
            // `}. A word that appears twice shares one key, so its characters merge into one set.
            // Leading whitespace yields an empty first field, which adds nothing.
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
                // Anything outside 7-bit ASCII, plus the backtick, is rejected; e.g. 'é' (233) is
                // invalid while '~' (126) passes.
                return (character > 127) || character == '`';
            }
        });

        return view;
    }

    @Override
    protected boolean isValid() {
        String body = mBodyView.getText().toString();
        if (TextUtils.isEmpty(body)) {
            showInfoDialog(getString(R.string.error_no_body));
            return false;
        }

        return true;
    }

    @Override
    protected ApiResponse sendMessage(List<Client> allClients) {
        String body = mBodyView.getText().toString();
        return Connection.sendMessageToClientList(allClients, body, Connection.ACTION_CALENDAR);
    }

    @Override
    public void onClick(View v) {
        // Sending is refused while any invalid word remains; every other click, including cancel,
        // goes to the base class handler.
        if (v.getId() == R.id.btn_send && !mInvalidWordsMap.isEmpty()) {
            showInfoDialog(getString(R.string.invalid_words_push, generateErrorString()));
        } else
            super.onClick(v);
    }

    /**
     * Builds one line per word in sorted String order: its characters, then " - " and the word,
     * e.g. "ș, ` - ș`x". Character order within a line follows HashSet iteration and is not fixed.
     * Each set is created holding one character, so size() - 1 never goes below zero. An empty map
     * gives an empty string.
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
