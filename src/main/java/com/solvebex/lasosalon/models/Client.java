/*
 * Holds a salon client's profile as parsed from JSON: contact details, birth date, origin, amount
 * spent, last appointment and offer dates, notification settings, and preferred services and
 * stylists. The preferred services and stylists are resolved by id through the app database. Both
 * Serializable and Parcelable write the whole object through serialization. mSettings is
 * transient, so it is null after a round trip, and the can-send checks then fall back to their
 * no-settings results.
 */
package com.solvebex.lasosalon.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.solvebex.lasosalon.App;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Client implements Serializable, Parcelable {

    private static final long serialVersionUID = -6783083436109649240L;

    public static final int GENDER_INVALID = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    /**
     * Origin codes stored in mFrom. FROM_SALON lets canSendEmail skip the settings opt-in.
     */
    public static final int FROM_WEB = 0, FROM_APP = 1, FROM_SALON = 2;

    /**
     * These ids match the "setting_id" values in the JSON and serve as keys in mSettings.
     */
    private static final int SETTING_PUSH = 1;
    private static final int SETTING_MSG_EMAIL = 2;
    private static final int SETTING_MEMENTO_PUSH = 3;
    private static final int SETTING_MEMENTO_EMAIL = 4;

    private long mId;
    private String mFirstName, mLastName;
    private String mEmail;
    private String mPhone;
    private Date mBirthDate;
    private String mInfo;
    private int mGender;
    private String mAddress;
    /**
     * Not serialized, so it is null after a parcel or serialization round trip; the can-send
     * methods check for that.
     */
    private transient SparseBooleanArray mSettings;
    private Date mLastAppointment;
    private Date mLastOffer;
    private int mFrom;
    private int mSpent;

    private List<Service> mServices;
    private List<Stylist> mStylists;

    public static Parcelable.Creator<Client> CREATOR = new Parcelable.Creator<Client>() {
        public Client createFromParcel(Parcel p) {
            return (Client) p.readSerializable();
        }

        public Client[] newArray(int size) {
            return new Client[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    public int getSpent() {
        return mSpent;
    }

    public void setSpent(int spent) {
        mSpent = spent;
    }

    public int getFrom() {
        return mFrom;
    }

    public void setFrom(int from) {
        mFrom = from;
    }

    public Date getLastAppointment() {
        return mLastAppointment;
    }

    public void setLastAppointment(Date lastAppointment) {
        mLastAppointment = lastAppointment;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public void setGender(int gender) {
        mGender = gender;
    }

    public int getGender() {
        return mGender;
    }

    /**
     * Returns null for GENDER_INVALID or any other unrecognized code.
     */
    public String getGenderString() {
        switch (mGender) {
            case GENDER_MALE:
                return "masculin";
            case GENDER_FEMALE:
                return "feminin";
        }

        return null;
    }

    public Date getBirthDate() {
        return mBirthDate;
    }

    public void setBirthDate(Date birthDate) {
        mBirthDate = birthDate;
    }

    public String getInfo() {
        return mInfo;
    }

    public void setInfo(String info) {
        mInfo = info;
    }

    public Client(JSONObject jsonObject) throws JSONException {
        mId = jsonObject.optLong("id");
        // A null or missing name becomes "", so getName never concatenates a null from JSON.
        if (!jsonObject.isNull("first_name"))
            mFirstName = jsonObject.getString("first_name");
        else mFirstName = "";
        if (!jsonObject.isNull("last_name"))
            mLastName = jsonObject.getString("last_name");
        else mLastName = "";
        mEmail = jsonObject.optString("email");
        mPhone = jsonObject.optString("phone");
        mGender = jsonObject.optInt("gender", GENDER_INVALID);
        // -1 marks an absent birthdate. A stored 0 still produces a date, unlike last_appointment
        // and last_offer, which need a positive value.
        long timestamp = jsonObject.optLong("birthdate", -1);
        if (timestamp != -1) mBirthDate = new Date(timestamp * 1000);
        // A JSON null info stays null rather than becoming a string.
        mInfo = jsonObject.isNull("info") ? null : jsonObject.optString("info");
        mAddress = !jsonObject.isNull("address") ? jsonObject.getString("address") : null;

        timestamp = jsonObject.optLong("last_appointment");
        if (timestamp > 0) {
            mLastAppointment = new Date(timestamp * 1000);
        }

        timestamp = jsonObject.optLong("last_offer");
        if (timestamp > 0) {
            mLastOffer = new Date(timestamp * 1000);
        }
        mFrom = jsonObject.optInt("from");
        mSpent = jsonObject.optInt("spent_value");

        mSettings = new SparseBooleanArray();
        // The loop body ends in break, so it runs at most once and acts as an if on "settings"
        // being present.
        for (JSONArray array = jsonObject.optJSONArray("settings"); array != null; ) {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject setting = array.getJSONObject(i);
                int settingId = setting.getInt("setting_id");
                // Unknown setting ids are ignored, and a repeated id overwrites the earlier value.
                switch (settingId) {
                    case SETTING_PUSH:
                        mSettings.put(SETTING_PUSH, stringToBoolean(setting.getString("value")));
                        break;
                    case SETTING_MSG_EMAIL:
                        mSettings.put(SETTING_MSG_EMAIL, stringToBoolean(setting.getString("value")));
                        break;
                    case SETTING_MEMENTO_PUSH:
                        mSettings.put(SETTING_MEMENTO_PUSH, stringToBoolean(setting.getString("value")));
                        break;
                    case SETTING_MEMENTO_EMAIL:
                        mSettings.put(SETTING_MEMENTO_EMAIL, stringToBoolean(setting.getString("value")));
                        break;
                }
            }
            break;
        }

        DatabaseHandler db = App.getInstance().getDatabase();
        JSONArray services = jsonObject.optJSONArray("services");
        mServices = new ArrayList<Service>();
        if (services != null)
            for (int i = 0; i < services.length(); i++) {
                JSONObject serviceJson = services.getJSONObject(i);
                // Entries with a null id are skipped, and ids the database does not find are
                // dropped, so the list can be shorter than the JSON array.
                if (!serviceJson.isNull("id")) {
                    long serviceId = serviceJson.getLong("id");
                    Service service = db.getService(serviceId);
                    if (service != null) mServices.add(service);
                }
            }

        mStylists = new ArrayList<>();
        // Each "employes" entry must contain "id", or getLong throws JSONException. Unknown
        // stylists are dropped.
        JSONArray stylistsJson = jsonObject.optJSONArray("employes");
        if (stylistsJson != null)
            for (int i = 0; i < stylistsJson.length(); ++i) {
                JSONObject stylistJson = stylistsJson.getJSONObject(i);
                Stylist stylist = db.getStylist(stylistJson.getLong("id"));
                if (stylist != null) mStylists.add(stylist);
            }
    }

    /**
     * Groups services by category id and keeps each group in mServices order. Example: services A
     * (category 3), B (5) and C (3) give {3: [A, C], 5: [B]}. The order of the map's keys is not
     * defined.
     */
    public Map<Long, List<Service>> getServicesByCategory() {
        Map<Long, List<Service>> categories = new HashMap<>();
        for (Service s : mServices) {
            if (categories.containsKey(s.getCategoryId())) {
                categories.get(s.getCategoryId()).add(s);
            } else {
                List<Service> list = new LinkedList<>();
                list.add(s);
                categories.put(s.getCategoryId(), list);
            }
        }
        return categories;
    }

    private boolean stringToBoolean(String value) {
        // Only the exact string "1" counts as true; "true" or "yes" give false.
        return value.equals("1");
    }

    /**
     * Leaves the id at 0, mFrom at FROM_WEB, and the settings, services and stylists null, so
     * canSendPush is false and canSendEmail is false.
     */
    public Client(String firstName, String lastName, String email, String phone, int gender, Date birthDate, String info) {
        mFirstName = firstName;
        mLastName = lastName;
        mEmail = email;
        mPhone = phone;
        mGender = gender;
        mBirthDate = birthDate;
        mInfo = info;
    }

    public boolean canSendEmail() {
        // Salon-created clients with an email can always be emailed. Every other client needs
        // SETTING_MSG_EMAIL set to true, and an absent key reads as false.
        if (mFrom == FROM_SALON && !TextUtils.isEmpty(mEmail)) return true;
        return mSettings != null && mSettings.get(SETTING_MSG_EMAIL);
    }

    public boolean canSendSms() {
        // Depends only on a non-empty phone; no setting is consulted.
        return !TextUtils.isEmpty(mPhone);
    }

    public boolean canSendPush() {
        return mSettings != null ? mSettings.get(SETTING_PUSH) : false;
    }

    public Client() {
    }

    public String getName() {
        // If both names are empty, the result is "". If only one is empty, a single space remains;
        // for example, first "X" with last "" gives "X ".
        if (TextUtils.isEmpty(mFirstName) && TextUtils.isEmpty(mLastName)) return "";
        return mFirstName + " " + mLastName;
    }

    @Override
    public String toString() {
        return getName();
    }

    public Date getLastOffer() {
        return mLastOffer;
    }

    public void setLastOffer(Date lastOffer) {
        mLastOffer = lastOffer;
    }

    public List<Stylist> getStylists() {
        return mStylists;
    }

    public void setStylists(List<Stylist> stylists) {
        mStylists = stylists;
    }

    public List<Service> getServices() {
        return mServices;
    }

    public void setServices(List<Service> services) {
        mServices = services;
    }

    public SparseBooleanArray getSettings() {
        return mSettings;
    }

    public void setSettings(SparseBooleanArray settings) {
        mSettings = settings;
    }
}
