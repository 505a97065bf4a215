/*
 * Handles Firebase Cloud Messaging traffic. onMessageReceived reads the JSON in the "body" data
 * key and passes its alert text and payload to sendNotification. sendNotification splits the
 * payload "type|value|title" to choose the screen to open: a NotificationsActivity tab or a
 * CalendarActivity day. When ForegroundService is running it also opens a popup, and in every case
 * it posts a notification. onNewToken stores the token together with the app version code and
 * device id in shared preferences, then registers the device with the server through
 * Connection.registerDevice.
 */
package com.solvebex.lasosalon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.solvebex.lasosalon.activity.CalendarActivity;
import com.solvebex.lasosalon.activity.LoginActivity;
import com.solvebex.lasosalon.activity.NotificationPopupActivity;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.service.ForegroundService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmBroadcastReceiver extends FirebaseMessagingService {

    protected static String TAG = "FcmBroadcastReceiver";

    @Override
    public void onDeletedMessages() {
        Log.i(TAG, "DELETED");
        super.onDeletedMessages();
    }

    @Override
    public void onSendError(String s, Exception e) {
        Log.i(TAG, "Error");
        super.onSendError(s, e);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        try {
            // The data key "body" must hold JSON with the string fields "alert" (the shown text)
            // and "payload". Malformed JSON is logged and the message is dropped, as is one
            // without "body", such as a plain notification message.
            if (data.get("body") == null) return;
            JSONObject json = new JSONObject(data.get("body"));
            sendNotification(json.getString("alert"), json.getString("payload"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private void sendNotification(String text, String data) {

        Log.i(TAG, "sendnotification");


        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);


        // The pattern is a regex, so "\\|" splits on a literal pipe. For example, "1|2|New
        // message" gives type 1, value 2 and the title "New message".
        String[] parts = TextUtils.split(data, "\\|");
        Intent intent;

        // The type and the value must be numeric, and parts[1] must exist for types 1 and 2. Only
        // JSONException is caught by the caller.
        int type = Integer.parseInt(parts[0]);
        int value;
        switch (type) {
            case Constants.NOTIFICATIONS_ACTIVITY: {
                intent = new Intent(this, NotificationsActivity.class);
                // This is the tab number (1 to 4) that NotificationsActivity reads back with
                // getInt. For example, 2 opens the Messages tab.
                value = Integer.valueOf(parts[1]);
                intent.putExtra(Constants.NOTIFICATION_VALUE, value);
                // The popup only appears while ForegroundService is running.
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
                // The notification below is posted either way.
                if(ForegroundService.isRunning()) {
                    Intent intentPopup = new Intent(this, NotificationPopupActivity.class);
                    intentPopup.putExtra(Constants.NOTIFICATION_ALERT, text);
                    intentPopup.putExtra(Constants.NOTIFICATION_VALUE, value);
                    intentPopup.putExtra(Constants.NOTIFICATION_TYPE, type);
                    intentPopup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intentPopup);
                }
                break;
            }
            case Constants.CALENDAR_ACTIVITY: {
                intent = new Intent(this, CalendarActivity.class);
                // For the calendar the value is parsed as a long and stored as a long extra,
                // unlike the int tab number above.
                long date = Long.valueOf(parts[1]);
                intent.putExtra(Constants.NOTIFICATION_VALUE, date);
                if(ForegroundService.isRunning()) {
                    Intent intentPopup = new Intent(this, NotificationPopupActivity.class);
                    intentPopup.putExtra(Constants.NOTIFICATION_ALERT, text);
                    intentPopup.putExtra(Constants.NOTIFICATION_VALUE, date);
                    intentPopup.putExtra(Constants.NOTIFICATION_TYPE, type);
                    intentPopup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intentPopup);
                }
                break;
            }
            default:
                // Any other type opens NotificationsActivity with no extras, so it stays on its
                // first tab. No popup is shown.
                intent = new Intent(this, NotificationsActivity.class);
                break;
        }

        String title = "";
        // A title is used only when the payload has exactly three parts. For example, "2|123456"
        // gets an empty title.
        if (parts.length == 3) {
            title = parts[2];
        }
        // This is the same channel that App.onCreate creates on Android O and later.
        String channel=getString(R.string.default_notification_channel_id);
        // Each notification's id is its request code: intents that differ only in extras would
        // otherwise share one PendingIntent, and every notification would open the first one's
        // tab or day.
        int notificationId = Preferences.getCurrentNotificationId();
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);

        // Auto-cancel removes the notification when it is tapped. BigTextStyle shows the full
        // alert text when the notification is expanded, and the defaults add sound and vibration.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,channel)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setContentText(text)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        builder.setContentIntent(contentIntent);
        if(notificationManager != null)
            notificationManager.notify(notificationId,
                    builder.build());
    }


    /**
     * The token is stored before registering because sendRegistrationToServer reads the token back
     * from preferences, not from this argument.
     */
    @Override
    public void onNewToken(String token) {
        storeRegistrationSettings(App.getInstance(), token);
        sendRegistrationToServer();
    }

    /* get gcm registration */
    private String getRegistrationId(Context context) {
        // Returns "" when no token is stored, or when the stored version code differs from the
        // current one. A token saved by an older build therefore counts as missing. The default of
        // Integer.MIN_VALUE makes a missing version mismatch too.
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(Constants.PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found");
            return "";
        }
        int registeredVersion = prefs.getInt(Constants.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed");
            return "";
        }
        return registrationId;
    }

    /* store registration id and device id */
    public static void storeRegistrationSettings(Context context, String regid) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Constants.PROPERTY_REG_ID, regid);
        editor.putInt(Constants.PROPERTY_APP_VERSION, appVersion);
        editor.commit();
        App.getInstance().getPreferences()
                .setDeviceUid(Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID));
    }

    /**
     * The file is named after LoginActivity's simple class name. It is always opened on the App
     * instance, whatever context is passed in.
     */
    private static SharedPreferences getGCMPreferences(Context context) {
        return App.getInstance().getSharedPreferences(LoginActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns versionCode. Failing to find the app's own package is rethrown as an unchecked
     * exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException();
        }
    }

    /**
     * Sends the app label, version code, ANDROID_ID, the stored token ("" if none), Build.DEVICE,
     * Build.MODEL and the OS release. It returns the ApiResponse from Connection.registerDevice.
     */
    public static ApiResponse sendRegistrationToServer() {
        //name
        String name = App.getInstance().getPackageManager().getApplicationLabel(
                App.getInstance().getApplicationInfo()).toString();

        //app id
        String uid = Settings.Secure.getString(App.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String regid = getGCMPreferences(App.getInstance())
                .getString(Constants.PROPERTY_REG_ID, "");
        String manufacturer = android.os.Build.DEVICE;
        String model =  android.os.Build.MODEL;
        String release =  android.os.Build.VERSION.RELEASE;
        return Connection.registerDevice(name, getAppVersion(App.getInstance()), uid, regid, manufacturer, model, release);
    }
}
