/*
 * Models one salon appointment built from a JSON object: its id, status code, client attendance
 * code, group count, client, campaign reference and booked services. Each entry of
 * "appointments_services" becomes an AppointmentService that holds a back-reference to this
 * appointment, so the children can reach the client through their parent. The setters replace
 * fields directly and do no checks.
 */
package com.solvebex.lasosalon.models;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Appointment implements Serializable {

    private static final long serialVersionUID = -2649222344412100231L;

    public static final int STATUS_INACTIVE = 0;
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_CONFIRMED = 2;
    public static final int STATUS_CANCELED_BY_CLIENT = -1;
    public static final int STATUS_CANCELED_BY_SALON = -2;
    public static final int STATUS_RESCHEDULED = -3;

    public static final int CLIENT_STATUS_UNKNOWN = 0;
    public static final int CLIENT_STATUS_DID_SHOW = 1;
    public static final int CLIENT_STATUS_DID_NOT_SHOW = -1;


    private long mId;
    private int mStatus;
    private int mClientStatus;
    private Client mClient;
    private MarketingCampaign mMarketingCampaign;
    private AppointmentService[] mServices;
    private int mNumberOfGroups;

    /**
     * "id", "status", "status_client", "users" and "appointments_services" are required, so a
     * missing one throws JSONException. "number_of_groups" and "marketing_campaign_id" are
     * optional and fall back to 0.
     */
    public Appointment(JSONObject jsonObject) throws JSONException {
        mId = jsonObject.getLong("id");
        mStatus = jsonObject.getInt("status");
        mClientStatus = jsonObject.getInt("status_client");
        setNumberOfGroups(jsonObject.optInt("number_of_groups"));
        mClient = new Client(jsonObject.getJSONObject("users"));
        JSONArray services = jsonObject.getJSONArray("appointments_services");
        mServices = new AppointmentService[services.length()];
        for (int i = 0; i < services.length(); i++)
            mServices[i] = new AppointmentService(this, services.getJSONObject(i));
        // A campaign object is always created, even when the JSON has no campaign id; in that case
        // its id is 0.
        mMarketingCampaign = new MarketingCampaign();
        mMarketingCampaign.setId(jsonObject.optLong("marketing_campaign_id"));
    }

    public Appointment() {
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getClientStatus() {
        return mClientStatus;
    }

    public void setClientStatus(int clientStatus) {
        mClientStatus = clientStatus;
    }

    public Client getClient() {
        return mClient;
    }

    public void setClient(Client client) {
        mClient = client;
    }

    public AppointmentService[] getServices() {
        return mServices;
    }

    public void setServices(AppointmentService[] services) {
        mServices = services;
    }

    /**
     * Only the two cancellation codes count. STATUS_RESCHEDULED (-3) is also negative but returns
     * false here.
     */
    public boolean isCanceled() {
        return mStatus == STATUS_CANCELED_BY_CLIENT || mStatus == STATUS_CANCELED_BY_SALON;
    }

    public MarketingCampaign getMarketingCampaign() {
        return mMarketingCampaign;
    }

    public void setMarketingCampaign(MarketingCampaign marketingCampaign) {
        mMarketingCampaign = marketingCampaign;
    }

    public int getNumberOfGroups() {
        return mNumberOfGroups;
    }

    public void setNumberOfGroups(int numberOfGroups) {
        mNumberOfGroups = numberOfGroups;
    }
}
