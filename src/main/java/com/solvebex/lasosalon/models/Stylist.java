package com.solvebex.lasosalon.models;

import com.solvebex.lasosalon.App;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A salon employee. Two stylists are equal when their ids are, so copies read from the database,
 * from JSON or from an Intent extra match each other.
 */
public class Stylist implements Serializable {

    private static final long serialVersionUID = -7741402816213309425L;

    private long mId;
    private String mName;
    private String mImage;
    private List<Service> mServices;

    /**
     * Reads id, name and image. optString turns a JSON null image into the text "null", which the
     * screens treat as no image.
     */
    public Stylist(JSONObject jsonObject) throws JSONException {
        this(jsonObject.getLong("id"), jsonObject.getString("name"), jsonObject.optString("image"), null);
    }

    /**
     * A null services list starts empty; loadServices fills it from the database.
     */
    public Stylist(long id, String name, String image, List<Service> services) {
        mId = id;
        mName = name;
        mImage = image;
        mServices = services != null ? services : new ArrayList<Service>();
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getImage() {
        return mImage;
    }

    public List<Service> getServices() {
        return mServices;
    }

    /**
     * Replaces the services with the ones this stylist performs, as stored in the local database.
     */
    public void loadServices() {
        mServices = App.getInstance().getDatabase().getStylistServices(mId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Stylist && ((Stylist) o).mId == mId;
    }

    @Override
    public int hashCode() {
        return (int) (mId ^ (mId >>> 32));
    }
}
