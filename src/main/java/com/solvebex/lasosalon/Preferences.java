/*
 * Keeps the app's settings in a private SharedPreferences file and the logged-in user as a
 * serialized object in a private directory. The constructor reads that user back and hands its
 * token to Connection. setLoggedInUser writes or deletes the file and sets or clears the token in
 * the same call, so the stored user and the connection token change together. Location and the
 * show-canceled flag are written through to SharedPreferences, and the location is also cached in
 * memory. Typed get/put helpers commit each write at once, and a static counter hands out
 * notification ids.
 */
package com.solvebex.lasosalon;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.User;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

public class Preferences {
	
	private static final String TAG = Preferences.class.getSimpleName();
	
	/*
	 * Files
	 */
	private final static String PREFS_DIR = "prefs";
	/**
	 * Name of the file inside the prefs directory that holds the serialized User written by
	 * setLoggedInUser.
	 */
	private final static String USER_FILE = "user";
	
	private final static String GENERAL_PREFERENCES = "general_preferences";
	
	/*
	 * Keys
	 */
	public final static String KEY_LAST_SERVICES_UPDATE 	= "last_services";
	public final static String KEY_LAST_PRODUCTS_UPDATE 	= "last_products_update";
	public final static String KEY_LAST_STYLISTS_UPDATE 	= "last_stylists_update";
	public final static String KEY_LAST_USED_CLIENT_ID 		= "last_used_client_id";
	public final static String KEY_LAST_USED_CLIENT_FROM 	= "last_used_client_from";
	
	private static final String KEY_LOCATION 				= "location";
	private static final String KEY_SHOW_CANCELED			= "show_canceled"; 
	
	private final SharedPreferences mSharedPreferences;
	private Location 	mLocation;
	private User 		mLoggedInUser;
	/**
	 * Held only in memory and never written to storage, so it starts null in each new instance.
	 */
	private String 		mDeviceUid;
	
	/**
	 * Written by the setter, but the getter reads the stored preference rather than this field.
	 */
	private boolean mShouldShowCanceledAppointments;
	
	
	public Preferences(Application application) {
		mSharedPreferences = application.getSharedPreferences(GENERAL_PREFERENCES, Activity.MODE_PRIVATE);
		
		/*
		 * restore the saved logged in user
		 */
		File dir = application.getDir(PREFS_DIR, Activity.MODE_PRIVATE);
        // Creates the directory if needed before the user file is opened inside it.
        dir.mkdirs();
        
		File file = new File(dir, USER_FILE);
        ObjectInputStream ois = null;
        try {
        	// On first run or after logout the file does not exist, so this throws and is caught
        	// below, leaving the user null and isLoggedIn false.
        	ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
			mLoggedInUser = (User) ois.readObject();
			
			// Restores the API token so requests made after startup are authenticated without
			// logging in again.
			Connection.setToken(mLoggedInUser.getToken());
        } catch (Exception e) {
        	Log.d(TAG, "Could not read logged int user: " + e.getMessage());
        } finally {
        	// Close failures are ignored because the user has already been read or the read
        	// already failed.
        	if (ois != null) {
				try {
					ois.close();
				} catch (Throwable t) {
					
				}
			}
        }
	}
	
	/**
	 * Stores whether canceled appointments should be shown.
	 */
	public void setShouldShowCanceledAppointments(boolean showCanceled) {
		this.mShouldShowCanceledAppointments = showCanceled;
		
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(KEY_SHOW_CANCELED, mShouldShowCanceledAppointments);
		editor.commit();
	}
	
	public boolean getShouldShowCanceledAppointments() {
		return mSharedPreferences.getBoolean(KEY_SHOW_CANCELED, false);
	}
	
	public void setLocation(Location location) {
		mLocation = location;
		
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		if (location == null) {
			editor.remove(KEY_LOCATION);
		} else {
			// Locale.US forces a '.' decimal point so it cannot clash with the ',' separator; for
			// example, 44.4268 and 26.1025 are stored as "44.426800,26.102500".
			editor.putString(KEY_LOCATION, String.format(Locale.US, "%.6f,%.6f", location.getLatitude(), location.getLongitude()));
		}
		editor.commit();
	}
	
	public Location getLocation() {
		// The in-memory value set by setLocation wins; storage is only read when nothing is
		// cached.
		if (mLocation != null) {
			return mLocation;
		}
		
		String locationString = mSharedPreferences.getString(KEY_LOCATION, null);
		if (locationString != null) {
			mLocation = new Location("no_provider");
			// Splits the stored string into latitude and longitude; a string that fails to parse
			// is logged and the method falls through to null.
			String[] tokens = locationString.split(",");
			try {
				mLocation.setLatitude(Double.parseDouble(tokens[0]));
				mLocation.setLongitude(Double.parseDouble(tokens[1]));
				return mLocation;
			} catch (Exception e) {
				Log.d(TAG, "location could not be parsed");
			}
		}
		
		return null;
	}
	
	public synchronized User getLoggedInUser() {
		return mLoggedInUser;
	}
	
	public synchronized boolean isLoggedIn() {
		return getLoggedInUser() != null;
	}
	
	public synchronized void setLoggedInUser(User loggedInUser) {
		this.mLoggedInUser = loggedInUser;

		// Gets the directory through the App singleton because no Application is passed to this
		// method.
		Application application = App.getInstance();
        File dir = application.getDir(PREFS_DIR, Activity.MODE_PRIVATE);
        
        File file = new File(dir, USER_FILE);
        // Passing null logs out: the token is cleared and the file deleted, so the next
        // constructor restores no user.
        if (loggedInUser == null) {
        	Connection.setToken(null);
        	file.delete();
        } else {
        	Connection.setToken(loggedInUser.getToken());
        	
        	ObjectOutputStream oos;
        	try {
        		oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        		oos.writeObject(mLoggedInUser);
        		// A write failure is only printed, so the in-memory user and token stay set for
        		// this run even though nothing was saved.
        		oos.close();
        	} catch (Exception e) {
        		e.printStackTrace();
        	} 
        }

	}
	
	/**
	 * These helpers lock this instance and commit each change synchronously, so a value is on disk
	 * when put returns.
	 */
	public synchronized long getLong(String key, long defaultValue) {
		return mSharedPreferences.getLong(key, defaultValue);
	}
	
	public synchronized void put(String key, long value) {
        mSharedPreferences.edit().putLong(key, value).commit();
	}
	
	public synchronized void clear(String key) {
		mSharedPreferences.edit()
			.remove(key)
			.commit();
	}
	
	public synchronized int getInt(String key, int defaultValue) {
		return mSharedPreferences.getInt(key, defaultValue);
	}
	
	public synchronized void put(String key, int value) {
        mSharedPreferences.edit().putInt(key, value).commit();
	}
	
	public synchronized String getString(String key) {
		return mSharedPreferences.getString(key, null);
	}
	
	public synchronized void put(String key, String value) {
        mSharedPreferences.edit().putString(key, value).commit();
	}
	
	public synchronized boolean getBoolean(String key, boolean defaultValue) {
		return mSharedPreferences.getBoolean(key, defaultValue);
	}
	
	public synchronized void put(String key, boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).commit();
	}
	
	public synchronized String getDeviceUid() {
		return mDeviceUid;
	}
	
	public synchronized void setDeviceUid(String deviceUid) {
		this.mDeviceUid = deviceUid;
	}
	
	private static int sCurrentNotificationId;
	public static int getCurrentNotificationId() {
		// Post-increment returns the current value and then advances it; after
		// setCurrentNotificationId(100), successive calls return 100, 101, 102.
		return sCurrentNotificationId++;
	}
	
	public static void setCurrentNotificationId(int value) {
		sCurrentNotificationId = value;
	}
	
}
