package com.solvebex.lasosalon;

/* constants class for NotificationsActivity,
 * NotificationsFragment tab numbers and notification types
 */

public class Constants {

	/**
	 * Tab numbers arrive as the value of a type 1 push payload. NotificationsActivity maps 1 to 4
	 * onto pager pages 0 to 3.
	 */
	static final int TAB_NOTIFICATION = 1;
	static final int TAB_MESSAGES = 2;
	static final int TAB_MEMENTO = 3;
	static final int TAB_COMMENTS = 4;

    /* keys for storing preferences for gcm registration */
    static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Holds the versionCode at registration time. A mismatch makes the stored registration id
     * count as missing.
     */
    static final String PROPERTY_APP_VERSION = "appVersion";
	
	public static final int NOTIFICATIONS_ACTIVITY = 1;
	public static final int CALENDAR_ACTIVITY = 2;

	public static final String NOTIFICATION_VALUE = "notification_value";
    public static final String NOTIFICATION_ALERT = "notification_alert";
	public static final String NOTIFICATION_TYPE = "notification_type";

}
