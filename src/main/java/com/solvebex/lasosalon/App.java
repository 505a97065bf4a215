/*
 * Sets up the process-wide services in onCreate: crash reporting, the static instance, the
 * preferences and database helpers, the image loader defaults, the notification channel on Android
 * O and later, and debugging or crash-mail handling depending on the debuggable flag. Other code
 * reaches these through getInstance(), which stays null until onCreate has run. It also keeps a
 * client list that stays null until setClientsFromMarketing is called.
 */
package com.solvebex.lasosalon;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.webkit.WebView;

import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.models.DatabaseHandler;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public class App extends Application {

	private static App sInstance;
    private Preferences mPreferences;
	private DatabaseHandler mDatabaseHandler;
    private List<Client> mClientsFromMarketing;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs in attachBaseContext, before onCreate, so that classes in secondary dex files can
		// be loaded by the setup code that follows.
		MultiDex.install(this);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onCreate() {
		super.onCreate();

        // Crashlytics is started before the custom handler is installed below.
        // CustomExceptionHandler captures whatever default handler exists when it is built and
        // passes each crash on to it.
        Fabric.with(this, new Crashlytics());

		// Assigned before the rest of the setup so that anything called from here on can use
		// getInstance().
		sInstance = this;
		mPreferences = new Preferences(this);
		mDatabaseHandler = new DatabaseHandler(this);

		/* images config */
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(getResources().getDrawable(R.drawable.ic_logo))
				.showImageOnFail(getResources().getDrawable(R.drawable.ic_logo))
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
				.cacheInMemory(true)
				.build();

		// Three loader threads, a memory cache of 1,500,000 bytes, and disk cache file names made
		// from MD5 hashes. An empty or failed URI shows the logo. init must run before any image
		// is displayed.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPoolSize(3)
				.memoryCacheSize(1500000)
				.defaultDisplayImageOptions(defaultOptions)
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.build();

		ImageLoader.getInstance().init(config);


		/* is the app debuggable */
		boolean debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        /* Create a NotificationChannel */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // FcmBroadcastReceiver builds its notifications with this same channel id. On Android
            // O and later, notifications posted to a channel that was never created are not shown.
            String mChannelId = getString(R.string.default_notification_channel_id);
            String mChannelName = getString(R.string.default_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(mChannelId, mChannelName, importance);
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
        }

		/* web view debugging */
		if (debuggable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ApplicationInfo appInfo = getApplicationInfo();
			appInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
			WebView.setWebContentsDebuggingEnabled(true);
		}

        /* handle uncaught exceptions */
		if(!debuggable) {
			// Only non-debuggable builds mail crash reports. Debuggable builds keep the existing
			// default handler.
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, new String[]{"office@company.example"}));
		}

	}

	/**
	 * Returns null if called before onCreate.
	 */
	public static App getInstance() {
		return sInstance;
	}

    /* return shared preferences helper */
	public Preferences getPreferences() {
		return mPreferences;
	}

	public DatabaseHandler getDatabase() {
		return mDatabaseHandler;
	}

	public void setClientsFromMarketing(List<Client> clientsFromMarketing) {
		mClientsFromMarketing = clientsFromMarketing;
	}

	public List<Client> getClientsFromMarketing() {
		return mClientsFromMarketing;
	}
}
