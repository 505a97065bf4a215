package com.solvebex.lasosalon.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A marketing campaign an appointment can be linked to. Id 0 means "no campaign".
 */
public class MarketingCampaign implements Serializable {

    private static final long serialVersionUID = -1934751029381740651L;

    private long mId;
    private String mName;

    public MarketingCampaign() {
    }

    public MarketingCampaign(JSONObject jsonObject) throws JSONException {
        mId = jsonObject.getLong("id");
        mName = jsonObject.getString("name");
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * The name, as shown by the spinners' ArrayAdapter.
     */
    @Override
    public String toString() {
        return mName;
    }
}
