/*
 * Holds a client's review of the salon or of a stylist, parsed from JSON that nests the review
 * fields under "comment" and the author under "user". The author is built as a full Client, which
 * runs that class's database lookups. compareTo sorts comments newest first.
 */
package com.solvebex.lasosalon.models;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Serializable, Comparable<Comment> {

    private static final long serialVersionUID = -5828657830282149825L;

    /**
     * Values compared against mType: whether the review is about the salon or a stylist.
     */
    public static final int TYPE_SALON = 1;
    public static final int TYPE_STYLIST = 2;
    /**
     * Values stored in mRead by the server's "read" field.
     */
    public static final int COMMENT_UNREAD = 0;
    public static final int COMMENT_READ = 1;


    private long mId;
    private Date mDate;
    private int mType;
    private int mRating;
    private String mComment;
    private int mRead;
    private String mEntity;
    private Client mClient;

    public Comment(JSONObject jsonObject) throws JSONException {
        // A missing key throws JSONException, and a value that is not an object fails the cast.
        JSONObject comment = (JSONObject) jsonObject.get("comment");
        JSONObject user = (JSONObject) jsonObject.get("user");

        mId = comment.optLong("id");
        // "created" is in seconds. A missing value gives 0, which is the epoch.
        mDate = new Date(comment.optLong("created") * 1000);
        mType = comment.optInt("type");
        mRating = comment.optInt("rating");
        mComment = comment.optString("comment");
        mRead = comment.optInt("read");
        // The entity is read from the JSON key "entitate".
        mEntity = comment.optString("entitate");
        mClient = new Client(user);
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getRating() {
        return mRating;
    }

    public void setRating(int rating) {
        mRating = rating;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public int getRead() {
        return mRead;
    }

    public void setRead(int read) {
        mRead = read;
    }

    public String getEntity() {
        return mEntity;
    }

    public void setEntity(String entity) {
        mEntity = entity;
    }

    public Client getClient() {
        return mClient;
    }

    public void setClient(Client client) {
        mClient = client;
    }


    @Override
    public int compareTo(@NonNull Comment another) {
        // Ordering is reversed: a later date returns -1 and sorts first, and equal dates return 0.
        if (mDate.after(another.getDate())) {
            return -1;
        } else {
            if (mDate.before(another.getDate())) {
                return 1;
            } else {
                return 0;
            }
        }

    }
}
