package com.solvebex.lasosalon.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A block of a stylist's time outside the appointments: type 0 = absent (blocked, drawn in the
 * calendar), type 1 = present (extra working time).
 */
public class ExtraTime extends CalendarItemModel {

    private static final long serialVersionUID = 5190713306402375619L;

    private String mTitle;
    private int mType;

    public ExtraTime() {
    }

    /**
     * Reads one additional_time entry. Times are in seconds; the stylist is not part of the JSON.
     */
    public ExtraTime(JSONObject jsonObject) throws JSONException {
        mId = jsonObject.getLong("id");
        mTimeStart = jsonObject.getLong("timestart") * 1000;
        mTimeStop = jsonObject.getLong("timestop") * 1000;
        mType = jsonObject.getInt("type");
        mTitle = jsonObject.isNull("title") ? "" : jsonObject.optString("title");
    }

    /**
     * Copies every field, so the pieces of a split block keep the server id.
     */
    public ExtraTime(ExtraTime other) {
        mId = other.mId;
        mTimeStart = other.mTimeStart;
        mTimeStop = other.mTimeStop;
        mStylist = other.mStylist;
        mType = other.mType;
        mTitle = other.mTitle;
    }

    @Override
    public int getItemType() {
        return TYPE_EXTRA_TIME;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }
}
