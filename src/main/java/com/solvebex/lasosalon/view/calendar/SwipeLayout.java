package com.solvebex.lasosalon.view.calendar;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class SwipeLayout extends SwipeRefreshLayout{

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pull-to-refresh starts only when the calendar is at the top. The calendar is found by type,
     * because the refresh layout's own spinner is a child too, first until it is brought to front.
     */
    @Override
    public boolean canChildScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CalendarView) {
                return ( (CalendarView) getChildAt(i) ).canScrollUp();
            }
        }
        return false;
    }
}
