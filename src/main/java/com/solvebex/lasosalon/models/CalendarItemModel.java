/*
 * Base type for everything placed on the calendar. Each item has an id, start and stop times in
 * milliseconds, and a stylist, and subclasses supply an item type. Items sort by start time and
 * then by stop time. Equality needs both the same type and the same id, so an appointment and an
 * extra-time block that share an id stay distinct. Parcelling writes the whole object through Java
 * serialization, so every field reachable from a subclass must be serializable.
 */
package com.solvebex.lasosalon.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public abstract class CalendarItemModel implements Serializable, Parcelable, Comparable<CalendarItemModel> {

    private static final long serialVersionUID = -4216216782557431427L;

    public static final int TYPE_APPOINTMENT = 0;
    public static final int TYPE_EXTRA_TIME = 1;
    public static final int TYPE_CANCELED = -1;


    protected long mId;
    protected long mTimeStart;
    protected long mTimeStop;
    protected Stylist mStylist;

    /**
     * Reading back the serialized object restores the concrete subclass that was written, not just
     * this base type.
     */
    public static final Parcelable.Creator<CalendarItemModel> CREATOR = new Parcelable.Creator<CalendarItemModel>() {
        public CalendarItemModel createFromParcel(Parcel p) {
            return (CalendarItemModel) p.readSerializable();
        }

        public CalendarItemModel[] newArray(int size) {
            return new CalendarItemModel[size];
        }
    };

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getTimeStart() {
        return mTimeStart;
    }

    public void setTimeStart(long timeStart) {
        mTimeStart = timeStart;
    }

    public long getTimeStop() {
        return mTimeStop;
    }

    public void setTimeStop(long timeStop) {
        mTimeStop = timeStop;
    }

    public Stylist getStylist() {
        return mStylist;
    }

    public void setStylist(Stylist stylist) {
        mStylist = stylist;
    }

    @Override
    public int compareTo(CalendarItemModel another) {
        if (getTimeStart() < another.getTimeStart())
            return -1;
        if (getTimeStart() > another.getTimeStart())
            return 1;
        // When the start times are equal, the item that stops earlier comes first.
        return (int) (getTimeStop() - another.getTimeStop());
    }

    public abstract int getItemType();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    @Override
    public int hashCode() {
        // The hash uses only the id. This stays consistent with equals, because equal items always
        // share an id.
        return (int) mId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CalendarItemModel)) return false;
        CalendarItemModel other = (CalendarItemModel) o;
        // getItemType is included in the comparison so that items of different kinds with equal
        // ids do not match.
        return (getItemType() == other.getItemType() && mId == other.getId());
    }
}
