package com.solvebex.lasosalon.models;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message or notification received by the salon. Type 3 comes from the platform and has no
 * client (the client object then has id 0). Equal by id.
 */
public class Message implements Serializable {

    private static final long serialVersionUID = -2480934412598116726L;

    private long mId;
    private int mType;
    private Date mDate;
    private String mText;
    private boolean mRead;
    private Client mClient;

    /**
     * The item sits under "notification" and its client under "user"; both are required. created
     * is in seconds, read is 0 or 1.
     */
    public Message(JSONObject jsonObject) throws JSONException {
        JSONObject notification = jsonObject.getJSONObject("notification");
        JSONObject user = jsonObject.getJSONObject("user");

        mId = notification.getLong("id");
        mType = notification.getInt("type");
        mDate = new Date(notification.getLong("created") * 1000);
        mText = notification.optString("text");
        mRead = notification.optInt("read") == 1;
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

    public Client getClient() {
        return mClient;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean read) {
        mRead = read;
    }

    /**
     * The read flag as the server takes it: "1" or "0".
     */
    public String getReadString() {
        return mRead ? "1" : "0";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Message && ((Message) o).mId == mId;
    }

    @Override
    public int hashCode() {
        return (int) (mId ^ (mId >>> 32));
    }
}
