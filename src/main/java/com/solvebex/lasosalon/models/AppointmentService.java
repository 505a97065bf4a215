/*
 * Represents one timed calendar block of an appointment: the services chosen for it, its price,
 * its product price and its duration. Each of these three values is kept as the services' computed
 * sum plus a stored offset. The setters record the offset between the given value and the current
 * sum. The adjust methods rebuild the value from the current services while keeping that offset,
 * and they clamp so the result does not drop below zero. During JSON parsing, service ids are
 * resolved through the app database, so the database must be available before construction.
 */
package com.solvebex.lasosalon.models;

import com.solvebex.lasosalon.App;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentService extends CalendarItemModel implements Cloneable {

    private static final long serialVersionUID = 8610009675302585897L;

    /**
     * Used only by toString to format the start and stop times with the device's default locale.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm", Locale.getDefault());

    private Appointment mAppointment;
    private final List<Service> mServices;
    private float mPrice;
    private long mOffsetTime;
    private float mOffsetPrice;
    private float mProductPrice;
    private float mOffsetProductsPrice;

    public AppointmentService() {
        mServices = new ArrayList<>();
    }

    public AppointmentService(Appointment appointment, JSONObject jsonObject) throws JSONException {
        mAppointment = appointment;
        mId = jsonObject.getLong("id");
        JSONArray jsonArray = jsonObject.getJSONArray("services");
        mServices = new ArrayList<>(jsonArray.length());
        DatabaseHandler db = App.getInstance().getDatabase();

        for (int i = 0; i < jsonArray.length(); ++i) {
            // Empty-string entries are skipped, and ids the database does not return are dropped
            // without error, so mServices can end up shorter than the JSON array.
            if (!jsonArray.get(i).equals("")) {
                Service service = db.getService(jsonArray.getLong(i));
                if (service != null) mServices.add(service);
            }
        }

        // The JSON times are in seconds and are stored in milliseconds. Start must be set before
        // stop, because setTimeStop derives the time offset from mTimeStart.
        setTimeStart(jsonObject.getLong("time_start") * 1000);
        setTimeStop(jsonObject.getLong("time_stop") * 1000);
        // The prices are set after the services are loaded so that the offsets are measured
        // against their sums. A missing key gives 0, and the offset then equals minus the
        // services' sum.
        setPrice((float) jsonObject.optDouble("price", 0));
        setProductPrice((float) jsonObject.optDouble("products_price", 0));
    }

    @Override
    public int getItemType() {
        return TYPE_APPOINTMENT;
    }

    public float getPrice() {
        return mPrice;
    }

    public void setPrice(float price) {
        mPrice = price;
        // Example: services summing to 50 with a price of 60 give an offset of 10. If services are
        // later changed to sum to 30, adjustPrice yields 40.
        mOffsetPrice = mPrice - getRealPrice();
    }

    public float getProductsPrice() {
        return mProductPrice;
    }

    public void setProductPrice(float price) {
        mProductPrice = price;
        mOffsetProductsPrice = mProductPrice - getRealProductsPrice();
    }

    public List<Service> getServices() {
        return mServices;
    }

    /**
     * Adds the price of each non-null service and returns 0 when there are no services.
     */
    public float getRealPrice() {
        float price = 0;
        if (mServices != null)
            for (Service service : mServices) {
                if (service != null) price += service.getPrice();
            }
        return price;
    }

    public float getRealProductsPrice() {
        float price = 0;
        for (Service service : mServices) {
            if (service != null)
                price += service.getProductsPrice();
        }
        return price;
    }

    public void adjustPrice() {
        float price = getRealPrice();
        // Example: a real price of 20 and an offset of -30 would give -10. The offset is reset to
        // -20, so the price becomes 0, and the clamped offset is kept for later adjustments.
        if (price + mOffsetPrice < 0) mOffsetPrice = -price;
        mPrice = price + mOffsetPrice;
    }

    public void adjustProductPrice() {
        float price = getRealProductsPrice();
        if (price + mOffsetProductsPrice < 0) mOffsetProductsPrice = -price;
        mProductPrice = price + mOffsetProductsPrice;
    }

    public long getRealTime() {
        long realTime = 0;
        if (mServices != null)
            for (Service service : mServices) {
                // getTime() is converted as minutes to milliseconds; for example, 45 becomes
                // 2,700,000.
                if (service != null) realTime += service.getTime() * 60 * 1000;
            }
        return realTime;
    }

    public void adjustTime() {
        long timeNeeded = getRealTime();
        if (timeNeeded + mOffsetTime < 0) mOffsetTime = -timeNeeded;
        // Only the stop time moves. The start stays fixed and the duration becomes the services'
        // time plus the kept offset.
        mTimeStop = mTimeStart + timeNeeded + mOffsetTime;
    }

    @Override
    public String toString() {
        return String.format("%s / %s / %s --- %s",
                mAppointment != null && mAppointment.getClient() != null
                        ? mAppointment.getClient().getName() : "unknown",
                mStylist != null ? mStylist.getName() : "unknown",
                sdf.format(new Date(mTimeStart)),
                sdf.format(new Date(mTimeStop)));
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields one by one, so the clone shares the same services list and
        // appointment as the original.
        return super.clone();
    }

    public Appointment getAppointment() {
        return mAppointment;
    }

    public void setAppointment(Appointment appointment) {
        mAppointment = appointment;
    }

    @Override
    public void setTimeStop(long timeStop) {
        super.setTimeStop(timeStop);
        long realTime = getRealTime();
        // Example: a start of 10:00, a stop of 11:30 and services totalling 60 minutes give an
        // offset of 30 minutes, which adjustTime later preserves.
        mOffsetTime = (mTimeStop - mTimeStart) - realTime;
    }

    /**
     * Returns true as soon as any product of any service has a quantity above zero.
     */
    public boolean hasProductsSelected() {
        for (Service service : mServices) {
            for (Product p : service.getProductsList()) {
                if (service.getQuantity(p) > 0) return true;
            }
        }
        return false;
    }
}
