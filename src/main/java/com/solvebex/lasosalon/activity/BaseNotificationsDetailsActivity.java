package com.solvebex.lasosalon.activity;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Base of the memento, comment and message detail screens. It only holds the date formats they
 * share; each subclass sets up its own window, action bar and layout.
 */
public class BaseNotificationsDetailsActivity extends BaseActivity {

    /**
     * Date and time of the shown item, e.g. "luni, 3 martie 2025, 14:05".
     */
    protected final SimpleDateFormat mWeekdayDateFormat = new SimpleDateFormat("EEEE, d MMMM yyyy, HH:mm", Locale.getDefault());

    /**
     * Plain dates such as the last visit or the birth date, e.g. "03 martie 2025".
     */
    protected final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());

    /**
     * Day and month only, e.g. "3 martie" for a birthday.
     */
    protected final SimpleDateFormat mDayMonthFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());
}
