package com.solvebex.lasosalon.view.calendar;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class SwipeLayout extends SwipeRefreshLayout{

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pull-to-refresh starts only when the calendar is at the top. The first child must be a
     * CalendarView.
     */
    @Override
    public boolean canChildScrollUp() {
        return ( (CalendarView) getChildAt(0) ).canScrollUp();
    }
}
