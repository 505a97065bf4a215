/*
 * Checks the screen that shows one of the salon's web pages. An int extra under WEBVIEW_KEY picks
 * the page; its URL is the page address followed by the logged-in token, and the action bar shows
 * the matching title. The tests also cover back navigation through the WebView's history, the
 * progress bar hiding once a page finishes, and the toast shown on a load error. Robolectric's
 * WebView shadow records the loads, and history entries are pushed to it by hand.
 */
package com.solvebex.lasosalon.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.SalonTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewActivityTest extends SalonTestCase {

    private static WebViewActivity open(int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra(WebViewActivity.WEBVIEW_KEY, page);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /**
     * Sends both the down and the up event of the back key, as a real key press would.
     */
    private static void back(WebViewActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void eachPageLoadsWithTheTokenUnderItsTitle() throws Exception {
        String token = logIn().getToken();
        String[] pages = {
                "https://www.salon-portal.example/salonadmin/statistici/?token=",
                "https://www.salon-portal.example/salonadmin/index/?token=",
                "https://www.salon-portal.example/salon_stocks/?token="};
        int[] titles = {R.string.title_activity_statistics, R.string.title_activity_settings,
                R.string.title_activity_stocks};
        WebViewActivity activity = null;
        // Pages 0, 1 and 2 map in order to the URL prefixes and titles in the two arrays; activity
        // keeps the last one, the stocks page.
        for (int page = 0; page < 3; page++) {
            activity = open(page);
            WebView web = activity.findViewById(R.id.web_view);
            // The token is appended as is at the end of the query.
            assertEquals(pages[page] + token, shadowOf(web).getLastLoadedUrl());
            assertEquals(activity.getString(titles[page]), activity.getSupportActionBar().getTitle());
        }

        // The page finishes, then the user follows a link; back returns to the page, then leaves.
        WebView web = activity.findViewById(R.id.web_view);
        String first = shadowOf(web).getLastLoadedUrl();
        // Loads are added to the shadow's history by hand; going back and getUrl work from that
        // history here.
        shadowOf(web).pushEntryToHistory(first);
        // Calls the activity's WebViewClient callback directly, because the shadow runs no page
        // loads; the progress bar must then be gone.
        shadowOf(web).getWebViewClient().onPageFinished(web, first);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        web.loadUrl("https://www.salon-portal.example/salon_stocks/product/?id=1");
        shadowOf(web).pushEntryToHistory("https://www.salon-portal.example/salon_stocks/product/?id=1");
        // With two history entries, the first back returns to the earlier page and keeps the
        // activity open; with one entry left, the second back finishes it.
        back(activity);
        assertEquals(first, web.getUrl());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageThatFailsShowsAToast() throws Exception {
        logIn();
        WebViewActivity activity = open(WebViewActivity.WEBVIEW_STOCKS);
        WebView web = activity.findViewById(R.id.web_view);
        // Reports an error for the loaded URL through the activity's client; the activity must
        // answer with a toast.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", shadowOf(web).getLastLoadedUrl());
        assertEquals("Eroare", ShadowToast.getTextOfLatestToast());
    }
}
