/*
 * Shows an incoming notification alert as a small dimmed popup with open and close buttons. The
 * alert text, target type and target value come from the intent extras. When a new intent reaches
 * the running popup, its alert is appended below the text already shown and the buttons are
 * rebound to the newest type and value. Open starts the notifications or calendar screen for that
 * type, then closes the popup.
 */
package com.solvebex.lasosalon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.solvebex.lasosalon.Constants;
import com.solvebex.lasosalon.NotificationsActivity;
import com.solvebex.lasosalon.R;

public class NotificationPopupActivity extends BaseActivity{
    private TextView mNotificationMessage;
    private Button mOpenButton;
    private Button mCloseButton;

    /**
     * Holds the text already on screen before the current fill; it is empty on first creation, so
     * the first alert is shown alone.
     */
    private String mMessage = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        configureDialogStyle();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_popup);

        fillPopup();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes fillPopup read its extras instead of the ones the popup was
        // created with.
        setIntent(intent);

        // keep the text already shown so the new alert is appended to it
        mMessage = mNotificationMessage.getText().toString();

        fillPopup();
    }

    /**
     * Looks the views up again and rebinds both buttons on each call, so the open action uses the
     * latest intent's type and value.
     */
    private void fillPopup(){
        mNotificationMessage = (TextView) findViewById(R.id.notification_title);
        mOpenButton = (Button) findViewById(R.id.open_button);
        mCloseButton = (Button) findViewById(R.id.close_button);


        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        String message = extras.getString(Constants.NOTIFICATION_ALERT);
        final int type = extras.getInt(Constants.NOTIFICATION_TYPE);
        if (intent.hasExtra(Constants.NOTIFICATION_ALERT)) {
            // With "A" on screen and a new alert "B", the text becomes "A" and "B" on two lines;
            // an intent without the alert extra leaves the text view as it was.
            mNotificationMessage.setText(!mMessage.isEmpty() ? mMessage + "\n" + message : message);
        }

        mOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openIntent = new Intent();
                switch (type){
                    // The value must be put as an int for the notifications screen and as a long
                    // for the calendar, because Bundle's typed getters return 0 when the key is
                    // missing or holds another type.
                    case Constants.NOTIFICATIONS_ACTIVITY:
                        openIntent = new Intent(NotificationPopupActivity.this, NotificationsActivity.class);
                        openIntent.putExtra(Constants.NOTIFICATION_VALUE, extras.getInt(Constants.NOTIFICATION_VALUE));
                        break;
                    case Constants.CALENDAR_ACTIVITY:
                        openIntent = new Intent(NotificationPopupActivity.this, CalendarActivity.class);
                        openIntent.putExtra(Constants.NOTIFICATION_VALUE, extras.getLong(Constants.NOTIFICATION_VALUE));
                        break;
                }
                startActivity(openIntent);
                finish();
            }
        });

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sizes the popup from its own dimensions and dims the screen behind it to half; unlike the
     * details screens, it requests no action bar feature.
     */
    private void configureDialogStyle(){
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = this.getResources().getDimensionPixelSize(R.dimen.notification_popup_width);
        params.height = this.getResources().getDimensionPixelSize(R.dimen.notification_popup_height);
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
    }
}
