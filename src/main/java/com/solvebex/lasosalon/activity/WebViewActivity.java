/*
 * Shows one of three server pages inside a WebView, chosen by an int extra stored under
 * WEBVIEW_KEY, and sets the action bar title to match. onCreate forces a sync, builds the layout,
 * wires the progress, error and page-finished callbacks, and then loads the chosen URL with the
 * logged-in user's token in its query string. The back key steps back through the WebView's
 * history before it leaves the activity.
 */
package com.solvebex.lasosalon.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.service.SynchronizationService;

public class WebViewActivity extends BaseMenuActivity {
    /**
     * Intent extra key whose int value is one of the three constants below; if the key is missing,
     * getInt yields 0, which selects WEBVIEW_STAT.
     */
    public static final String WEBVIEW_KEY = "webview";

    public static final int WEBVIEW_STAT = 0;
    public static final int WEBVIEW_SETTINGS = 1;
    public static final int WEBVIEW_STOCKS = 2;

    WebView mWebView;
    LinearLayout mProgressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Activity activity = this;
        // A window feature must be requested before any content is added, so this call comes ahead
        // of super.onCreate and setContentView; requesting it later throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);

        // Runs on every creation of this activity, before the layout is set.
        SynchronizationService.forceSync();

        setContentView(R.layout.activity_statistics);

        // Loading overlay; it is hidden when a page finishes, and this class never shows it again.
        mProgressBar = (LinearLayout) findViewById(R.id.progress_bar);

        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.setDisplayShowCustomEnabled(true);
            actionbar.setHomeButtonEnabled(true);
        }

        mWebView = (WebView) findViewById(R.id.web_view);

        mWebView.getSettings().setJavaScriptEnabled(true);


        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports progress from 0 to 100, while the window progress bar uses 0 to
                // 10000, so 42 becomes 4200.
                activity.setProgress(progress * 100);

            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Any load error shows a short toast and nothing else; the page is not reloaded.
                Toast.makeText(activity, "Eroare", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                mProgressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });

        // Loading is nested in the action bar check, so without an action bar no page is loaded at
        // all.
        if (actionbar != null) {
            String token = null;

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Values other than the three constants match no case and load nothing; without
                // extras nothing loads either.
                switch (extras.getInt(WEBVIEW_KEY)) {
                    case WEBVIEW_STAT:

                        actionbar.setTitle(getString(R.string.title_activity_statistics));
                        // The token comes from the inherited mPrefs and travels as a plain query
                        // parameter in the loaded URL.
                        token = mPrefs.getLoggedInUser().getToken();
                        mWebView.loadUrl("https://www.salon-portal.example/salonadmin/statistici/?token="
                                + token);
                        break;
                    case WEBVIEW_SETTINGS:
                        actionbar.setTitle(getString(R.string.title_activity_settings));
                        token = mPrefs.getLoggedInUser().getToken();
                        mWebView.loadUrl("https://www.salon-portal.example/salonadmin/index/?token="
                                + token);
                        break;
                    case WEBVIEW_STOCKS:
                        actionbar.setTitle(getString(R.string.title_activity_stocks));
                        token = mPrefs.getLoggedInUser().getToken();
                        mWebView.loadUrl("https://www.salon-portal.example/salon_stocks/?token="
                                + token);
                        break;
                }
            }


        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only key-down events are handled, so the matching key-up goes on to the default
        // handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        onBackPressed();
                    }
                    // Returning true consumes the back key, so super.onKeyDown is skipped whether
                    // the WebView went back or the activity closed.
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no menu items but still returns true.
        return true;
    }

    @Override
    protected boolean shouldShowDrawerIcon() {
        // Hook read by BaseMenuActivity; this screen asks for the drawer icon.
        return true;
    }

}
