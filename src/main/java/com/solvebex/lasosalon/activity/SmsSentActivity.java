/*
 * A small dimmed popup confirming an SMS send. Close dismisses it, and Open starts
 * MarketingActivity with OPEN_HISTORY set to true, then dismisses it.
 */
package com.solvebex.lasosalon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.solvebex.lasosalon.R;

public class SmsSentActivity extends BaseActivity implements View.OnClickListener {

    public static final String OPEN_HISTORY = "open_history";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window size and dim are applied before super.onCreate and the content view. Unlike
        // the other dialogs, no action bar feature is requested here.
        configureDialogStyle();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_sms_sent);

        View open = findViewById(R.id.close_button);
        open.setOnClickListener(this);
        open = findViewById(R.id.open_button);
        open.setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return the newest intent when this instance is reused.
        setIntent(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_button:
                finish();
                break;
            case R.id.open_button:
                Intent intent = new Intent(this, MarketingActivity.class);
                // The receiving activity reads this flag under OPEN_HISTORY.
                intent.putExtra(OPEN_HISTORY, true);
                startActivity(intent);
                finish();
        }
    }

    private void configureDialogStyle() {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = getResources().getDimensionPixelSize(R.dimen.notification_popup_width);
        params.height = getResources().getDimensionPixelSize(R.dimen.notification_popup_height);
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
    }

}
