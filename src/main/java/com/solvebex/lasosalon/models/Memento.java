package com.solvebex.lasosalon.models;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reminder about a client: 4 birthday, 5 amount spent, 6 last visit long ago. Natural order
 * puts the newest first, like Comment.
 */
public class Memento implements Serializable, Comparable<Memento> {

    private static final long serialVersionUID = 6018826475317409950L;

    private long mId;
    private int mType;
    private Date mDate;
    private String mText;
    private int mSpent;
    private Date mDateSpent;
    private Client mClient;

    /**
     * The reminder sits under "memento" and its client under "user"; both are required. Times
     * are in seconds. A missing date of spending falls back to created.
     */
    public Memento(JSONObject jsonObject) throws JSONException {
        JSONObject memento = jsonObject.getJSONObject("memento");
        JSONObject user = jsonObject.getJSONObject("user");

        mId = memento.getLong("id");
        mType = memento.getInt("type");
        long created = memento.getLong("created");
        mDate = new Date(created * 1000);
        mText = memento.optString("text");
        mSpent = memento.optInt("spent_value");
        mDateSpent = new Date(memento.optLong("date", created) * 1000);
        mClient = new Client(user);
    }

    public long getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public Date getDate() {
        return mDate;
    }

    public String getText() {
        return mText;
    }

    public int getSpent() {
        return mSpent;
    }

    public Date getDateSpent() {
        return mDateSpent;
    }

    public Client getClient() {
        return mClient;
    }

    @Override
    public int compareTo(@NonNull Memento another) {
        return another.mDate.compareTo(mDate);
    }
}
