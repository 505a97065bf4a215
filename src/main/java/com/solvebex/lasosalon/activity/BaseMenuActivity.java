package com.solvebex.lasosalon.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solvebex.lasosalon.NotificationsActivity;
import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.view.BadgeDrawerArrowDrawable;
import com.solvebex.lasosalon.view.BadgeLogo;

import org.json.JSONObject;

/**
 * Base of the main screens. It puts the subclass layout inside a DrawerLayout whose drawer is the
 * app menu, and shows the number of unread items on the action-bar home icon, which opens the
 * menu.
 */
public class BaseMenuActivity extends BaseActivity {

    // Positions of the entries in the app menu
    private static final int MENU_CALENDAR = 0;
    private static final int MENU_CLIENTS = 1;
    private static final int MENU_MARKETING = 2;
    private static final int MENU_NOTIFICATIONS = 3;
    private static final int MENU_STATISTICS = 4;
    private static final int MENU_SETTINGS = 5;
    private static final int MENU_STOCKS = 6;
    private static final int MENU_LOGOUT = 7;

    private DrawerLayout mDrawerLayout;
    private BadgeDrawerArrowDrawable mBadgeDrawer;
    private BadgeLogo mBadgeLogo;
    private UnreadTask mUnreadTask;

    /**
     * The subclass layout goes into the drawer layout's content frame, so its views are found as
     * usual with findViewById.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_base_menu);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ViewGroup content = (ViewGroup) findViewById(R.id.menu_content);
        getLayoutInflater().inflate(layoutResID, content, true);

        String[] entries = new String[] {
                getString(R.string.calendar),
                getString(R.string.menu_clients),
                getString(R.string.menu_marketing),
                getString(R.string.notifications),
                getString(R.string.title_activity_statistics),
                getString(R.string.title_activity_settings),
                getString(R.string.title_activity_stocks),
                getString(R.string.menu_logout)
        };
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMenuEntry(position);
            }
        });

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            mBadgeDrawer = new BadgeDrawerArrowDrawable(this);
            mBadgeLogo = new BadgeLogo(this);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setHomeAsUpIndicator(shouldShowDrawerIcon() ? mBadgeDrawer : mBadgeLogo);
        }
    }

    /**
     * true shows the drawer glyph with the logo, false only the logo. Both carry the unread count.
     */
    protected boolean shouldShowDrawerIcon() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getUnreadMessagesNumber();
    }

    @Override
    protected void onDestroy() {
        if (mUnreadTask != null) {
            mUnreadTask.cancel(false);
        }
        super.onDestroy();
    }

    /**
     * Asks the server for the unread notifications, messages, memento and comments, and shows
     * their sum on the home icon. A newer call replaces the result of a running one.
     */
    public void getUnreadMessagesNumber() {
        if (mUnreadTask != null) {
            mUnreadTask.cancel(false);
        }
        mUnreadTask = new UnreadTask();
        mUnreadTask.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An open menu is closed first
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    private void openMenuEntry(int position) {
        mDrawerLayout.closeDrawer(GravityCompat.START);

        Intent intent;
        switch (position) {
            case MENU_CALENDAR:
                intent = new Intent(this, CalendarActivity.class);
                break;
            case MENU_CLIENTS:
                intent = new Intent(this, ClientsActivity.class);
                break;
            case MENU_MARKETING:
                intent = new Intent(this, MarketingActivity.class);
                break;
            case MENU_NOTIFICATIONS:
                intent = new Intent(this, NotificationsActivity.class);
                break;
            case MENU_STATISTICS:
                startWebView(WebViewActivity.WEBVIEW_STAT);
                return;
            case MENU_SETTINGS:
                startWebView(WebViewActivity.WEBVIEW_SETTINGS);
                return;
            case MENU_STOCKS:
                startWebView(WebViewActivity.WEBVIEW_STOCKS);
                return;
            case MENU_LOGOUT:
                new LogoutTask().execute();
                return;
            default:
                return;
        }
        // A screen already in the task is brought back instead of being opened a second time.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * A new instance each time: WebViewActivity reads its page only in onCreate.
     */
    private void startWebView(int page) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(WebViewActivity.WEBVIEW_KEY, page);
        startActivity(intent);
    }

    private class UnreadTask extends AsyncTask<Void, Void, ApiResponse> {

        @Override
        protected ApiResponse doInBackground(Void... params) {
            return Connection.getAllUnread();
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            switch (response.code) {
                case 200:
                    if (response.data instanceof JSONObject) {
                        JSONObject unread = (JSONObject) response.data;
                        int count = unread.optInt("number_notifications")
                                + unread.optInt("number_messages")
                                + unread.optInt("number_memento")
                                + unread.optInt("number_comments");
                        if (mBadgeDrawer != null) {
                            mBadgeDrawer.setCount(count);
                            mBadgeLogo.setCount(count);
                        }
                    }
                    break;

                case 401:
                    treat401Code();
                    break;

                default:
                    // The badge is only a hint: on other errors the last count stays.
                    break;
            }
        }
    }

    /**
     * Unregisters this device from push (the same device id the registration sends), then clears
     * the session and opens the login screen as the only screen of the task. The session is
     * cleared even when the server cannot be reached.
     */
    private class LogoutTask extends AsyncTask<Void, Void, ApiResponse> {

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            String deviceUid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            return Connection.unregisterDevice(deviceUid);
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            dismissLoadingDialog();
            mPrefs.setLoggedInUser(null);

            Intent intent = new Intent(BaseMenuActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
}
