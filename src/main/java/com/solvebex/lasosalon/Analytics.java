/*
 * Sends analytics events to Flurry. initAnalytics starts the agent and endAnalytics ends the
 * session. Every event sent through logEvent is tagged with whether the user is logged in, as read
 * from App's preferences.
 */
package com.solvebex.lasosalon;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

	private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	public static final String CONNECTION_ERROR = "connection_error";
	public static final String SERVER_ERROR = "server_error";
	public static final String RESPONSE = "response";
	public static final String RESPONSE_CODE = "response_code";
	
	public static void initAnalytics(Context c) {
		FlurryAgent.init(c, FLURRY_API_KEY);
	}
	
	/**
	 * A null map is replaced by a new one. A map passed in is changed in place, so the caller's
	 * map keeps the added "user_logged" key ("1" or "0"). App.onCreate must have run first, since
	 * this reads App.getInstance().
	 */
	private static void logEvent(String eventName, Map<String, String> map) {
		if (map == null) map = new HashMap<>();

		if (App.getInstance().getPreferences().isLoggedIn()) {
			map.put("user_logged", "1");
		}
		else {
			map.put("user_logged", "0");
		}

		FlurryAgent.logEvent(eventName, map);
	}
	
	public static void logConnectionError(Map<String, String> map) {
		logEvent(CONNECTION_ERROR, map);
	}

	public static void endAnalytics(Context c) {
		FlurryAgent.onEndSession(c);
	}
}
