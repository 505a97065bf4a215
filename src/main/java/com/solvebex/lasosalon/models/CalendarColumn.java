/*
 * A plain holder for the items of one calendar column, with start and end bounds split into
 * separate hour and minute fields plus a time-of-day value. It does no computing or validation, so
 * callers must keep the items and bounds consistent.
 */
package com.solvebex.lasosalon.models;

import java.util.List;

public class CalendarColumn {

    private List<CalendarItemModel> mItems;
    private int mStartHour;
    private int mStartMin;
    private int mEndHour;
    private int mEndMin;
    private long mTimeOfDay;

    public List<CalendarItemModel> getItems() {
        return mItems;
    }

    /**
     * The list is stored as given, so later changes made by the caller show up here.
     */
    public void setItems(List<CalendarItemModel> items) {
        mItems = items;
    }

    public int getStartHour() {
        return mStartHour;
    }

    public void setStartHour(int startHour) {
        mStartHour = startHour;
    }

    public int getStartMinute() {
        return mStartMin;
    }

    public void setStartMinute(int startMin) {
        mStartMin = startMin;
    }

    public int getEndHour() {
        return mEndHour;
    }

    public void setEndHour(int endHour) {
        mEndHour = endHour;
    }

    public int getEndMinute() {
        return mEndMin;
    }

    public void setEndMinute(int endMin) {
        mEndMin = endMin;
    }

    public long getTimeOfDay() {
        return mTimeOfDay;
    }

    public void setTimeOfDay(long timeOfDay) {
        mTimeOfDay = timeOfDay;
    }

}
