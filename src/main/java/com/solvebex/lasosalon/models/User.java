package com.solvebex.lasosalon.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in salon account. Preferences writes it to disk with Java serialization, so the
 * serialVersionUID must stay fixed.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 3274925046523117021L;

    private String mToken;
    private String mPassword;
    private boolean mShouldSave;

    /**
     * Reads the reply of the authentication call. Throws JSONException when token is missing.
     */
    public User(JSONObject jsonObject) throws JSONException {
        mToken = jsonObject.getString("token");
    }

    public String getToken() {
        return mToken;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public boolean shouldSave() {
        return mShouldSave;
    }

    public void setShouldSave(boolean shouldSave) {
        mShouldSave = shouldSave;
    }
}
