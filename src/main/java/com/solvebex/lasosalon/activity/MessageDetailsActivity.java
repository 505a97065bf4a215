/*
 * Shows one message as a dimmed, fixed-size dialog with its date and text, and marks it read on
 * the server each time the screen resumes. When the message's client has a positive id and the
 * type is not 3, a background task fetches the full client record and setRightSide fills the
 * client panel. Otherwise the info button is hidden and setRightSide runs at once. For type 3 it
 * hides the panel and shows an email button; for other types it fills the panel from the embedded
 * client. The mark task sets the read flag on the shared mMessage object before its request and
 * rolls it back on failure. The back button turns that flag into the activity result for the
 * caller.
 */
package com.solvebex.lasosalon.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.models.Message;

import java.io.Serializable;

import org.json.JSONObject;

public class MessageDetailsActivity extends BaseNotificationsDetailsActivity {
    
    /**
     * Taken from the "message" extra. onCreate, onResume and the back button use it without a null
     * check, so the launching intent must carry it.
     */
    private Message mMessage;
    /**
     * Starts as the message's embedded client and is replaced by the fetched record when the load
     * succeeds.
     */
    private Client mClient;
    
    private ImageView mClientImage;
    private TextView mClientName, mClientLastVisit, mClientPhone, mClientEmail, mClientAddress,
            mClientBirthdate, mClientGender, mClientInfo;
    /**
     * Hidden for type 3 messages, and mLayout then gets the message background instead.
     */
    private GridLayout mClientDetails;
    private LinearLayout mLayout;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature and size must be set before the content view, because requesting a
        // feature after setContentView throws.
        configureDialogStyle();
        super.onCreate(savedInstanceState);
        Bundle passedData = this.getIntent().getExtras();
        if (passedData != null){
            mMessage = (Message) passedData.get("message");
            if (mMessage != null) {
                mClient = mMessage.getClient();
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.actionbar_back_button);
        }

        ImageButton btnBack = (ImageButton) findViewById(R.id.back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller gets RESULT_OK only if the flag says read. The flag holds the mark
                // task's outcome, or its value set before the request if the task is still
                // running.
                if (mMessage.isRead()){
                    MessageDetailsActivity.this.setResult(Activity.RESULT_OK);
                }else {
                    MessageDetailsActivity.this.setResult(Activity.RESULT_CANCELED);
                }
                finish();
            }
        });

        setContentView(R.layout.activity_message_details);
        
        TextView dateView = (TextView) findViewById(R.id.message_date);
        TextView messageTextView = (TextView) findViewById(R.id.message_text);
                
        mClientImage = (ImageView) findViewById(R.id.client_image);
        mClientName = (TextView) findViewById(R.id.client_name);
        mClientLastVisit = (TextView) findViewById(R.id.client_last_visit);
        mClientPhone = (TextView) findViewById(R.id.client_phone_number);
        mClientEmail = (TextView) findViewById(R.id.client_email);
        mClientAddress = (TextView) findViewById(R.id.client_address);
        mClientBirthdate = (TextView) findViewById(R.id.client_birthdate);
        mClientGender = (TextView) findViewById(R.id.client_gender);
        mClientInfo = (TextView) findViewById(R.id.client_info);

        mClientDetails = (GridLayout) findViewById(R.id.client_details);
        mLayout = (LinearLayout) findViewById(R.id.main_layout);

        // Lets a long message scroll inside its own text view without a surrounding scroll
        // container.
        messageTextView.setMovementMethod(new ScrollingMovementMethod());

        ImageButton btnInfo = (ImageButton) findViewById(R.id.btn_info);

        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent clientDetails = new Intent(MessageDetailsActivity.this, ClientsActivity.class);
                // Hands over mClient as it is at tap time, which is the fetched record if the load
                // has already finished.
                clientDetails.putExtra("client", (Serializable) mClient);
                startActivity(clientDetails);
            }
        });

        ImageButton btnEmail = (ImageButton) findViewById(R.id.btn_email);
        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a chooser of apps that handle a plain-text send, with one preset recipient
                // and an empty chooser title.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@salon.example"});
                startActivity(Intent.createChooser(emailIntent, ""));
            }
        });

        // type 3 messages have no client details to load
        if (mMessage.getClient().getId() > 0 &&
                mMessage.getType() != 3) {
            // This is the only path that waits on the network; setRightSide then runs from the
            // task's success path.
            new GetClientDetails().execute();
        }else{
            // Only type 3 makes the email button visible here. A non-type-3 message whose client
            // id is 0 or below shows its embedded client directly.
            if (mMessage.getType() == 3){
                btnEmail.setVisibility(View.VISIBLE);
            }
            btnInfo.setVisibility(View.GONE);
            setRightSide();
        }
        
        dateView.setText(mWeekdayDateFormat.format(mMessage.getDate()));
        messageTextView.setText(mMessage.getText());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from the clients screen sends the read update
        // again.
        new MarkMessagesTask().execute(mMessage);
    }

    private void configureDialogStyle(){
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = this.getResources().getDimensionPixelSize(R.dimen.appointment_width);
        params.height = this.getResources().getDimensionPixelSize(R.dimen.appointment_height);
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
    }

    /**
     * Fills the client panel from mClient, or hides it for type 3. Fields with no value keep the
     * layout's default text.
     */
    private void setRightSide(){
        if (mMessage.getType() == 3) {
            mClientDetails.setVisibility(View.INVISIBLE);
            mLayout.setBackgroundResource(R.drawable.message_background);
        } else {
            if (!TextUtils.isEmpty(mClient.getName())) {
                // A name made of a single space counts as not filled: it passes the isEmpty check
                // but is replaced by the not-filled label with the site icon.
                if (mClient.getName().equals(" ")) {
                    mClientName.setText(getString(R.string.client_not_filled));
                    mClientName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_client_site, 0, 0, 0);
                } else {

                    mClientName.setText(mClient.getName());

                    // Any other source value leaves the name without an icon.
                    switch (mClient.getFrom()) {
                        case Client.FROM_WEB:
                            mClientName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_client_site, 0, 0, 0);
                            break;
                        case Client.FROM_APP:
                            mClientName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_client_app, 0, 0, 0);
                            break;
                        case Client.FROM_SALON:
                            mClientName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_client_salon, 0, 0, 0);
                            break;
                    }
                }
            }


            // Every gender other than male, including an unset one, gets the female placeholder.
            if (mClient.getGender() == Client.GENDER_MALE) {
                Drawable male = this.getResources().getDrawable(R.drawable.ic_client_default_male);
                mClientImage.setImageDrawable(male);
            } else {
                Drawable female = this.getResources().getDrawable(R.drawable.ic_client_default_female);
                mClientImage.setImageDrawable(female);
            }

            if (mClient.getLastAppointment() != null) {
                mClientLastVisit.setText(mDateFormat.format(mClient.getLastAppointment()));
            }

            if (!TextUtils.isEmpty(mClient.getPhone())) {
                mClientPhone.setText(mClient.getPhone());
            }

            if (!TextUtils.isEmpty(mClient.getEmail())) {
                mClientEmail.setText(mClient.getEmail());
            }

            if (!TextUtils.isEmpty(mClient.getAddress())) {
                mClientAddress.setText(mClient.getAddress());
            }

            if (mClient.getBirthDate() != null) {
                mClientBirthdate.setText(mDateFormat.format(mClient.getBirthDate()));
            }

            if (!TextUtils.isEmpty(mClient.getGenderString())) {
                mClientGender.setText(mClient.getGenderString());
            }

            if (!TextUtils.isEmpty(mClient.getInfo())) {
                mClientInfo.setText(mClient.getInfo());
            }
        }
        
    }
    
    private class GetClientDetails extends AsyncTask<Void, Void, ApiResponse> {
        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            ApiResponse result = Connection.getClientDetailsFull(mMessage.getClient());

            // A 200 body that fails to parse into a Client is recoded to 0, which onPostExecute
            // reports as a connection error.
            if (result.code == 200){
                try {
                    JSONObject data = (JSONObject) result.data;
                    result.data = new Client(data);
                } catch (Exception e) {
                    result.code = 0;
                    result.data = null;
                    e.printStackTrace();
                }

            }
            return result;
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            dismissLoadingDialog();
            // A 200 fills the panel and a 500 is a server error; any other code, including the
            // recoded parse failure, is a connection error.
            switch (result.code) {
                case 200:
                    try {
                        mClient = (Client) result.data;
                        setRightSide();
                    } catch (Exception e) {
                        showServerError();
                        Toast.makeText(getApplicationContext(), "error parsing", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    break;

                case 500:
                    showServerError();
                    break;

                default:
                    showConnectionError();
                    break;
            }
        }
    }
    
    /**
     * Sends the message's read state to the server. The flag is set before the request so the
     * message that is sent carries it.
     */
    private class MarkMessagesTask extends AsyncTask<Message, Void, ApiResponse> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ApiResponse doInBackground(Message... params) {
            Message m = params[0];
            // params[0] is mMessage itself, as passed in onResume, so this write is visible to the
            // back button while the request is in flight.
            m.setRead(true);
            return Connection.updateReadNotification(m);
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            switch (result.code) {
                case 200:
                    // Confirms the flag already set in doInBackground.
                    mMessage.setRead(true);
                    break;

                case 500:
                    // doInBackground flagged it read for the request; the server did not take it.
                    mMessage.setRead(false);
                    showServerError();
                    break;

                default:
                    // Any other code, such as a network failure, also rolls the flag back, so the
                    // back button returns RESULT_CANCELED.
                    mMessage.setRead(false);
                    showConnectionError();
                    break;
            }

        }
    }
}
