/*
 * Shows one memento as a dimmed, fixed-size dialog window. The memento arrives as an intent extra;
 * onCreate draws its date and type heading, and a background task then fetches the full client
 * record so fillClient can fill the client panel. The memento type decides the extra text. For the
 * amount-spent type onCreate computes it directly. For the birthday and last-visit types it
 * depends on client dates, so fillClient writes it once the fetch returns. mClient starts as the
 * client embedded in the memento and is replaced by the fetched one, and the info button hands
 * whichever it holds to the clients screen. The date formats and the loading and error dialogs are
 * inherited from the base details activity.
 */
package com.solvebex.lasosalon.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.fragments.MementoFragment;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.models.Memento;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.json.JSONObject;

public class MementoDetailsActivity extends BaseNotificationsDetailsActivity{

    /**
     * The value and long-text views are fields, unlike the date and type views, because fillClient
     * writes type-specific text into them after the client loads.
     */
    private TextView mMementoTypeValue;
    private TextView mMementoLongText;

    private ImageView mClientImage;
    private TextView mClientName, mClientLastVisit, mClientPhone, mClientEmail, mClientAddress,
            mClientBirthdate, mClientGender, mClientInfo;
    
    /**
     * Read from the intent extras in onCreate; onCreate and the fetch task use it without a null
     * check, so the launching intent must carry it.
     */
    private Memento mMemento;
    /**
     * Starts as the memento's embedded client and is replaced by the fetched full record when the
     * load succeeds.
     */
    private Client mClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature and size must be set before super.onCreate and setContentView,
        // because requesting a window feature after content is set throws.
        configureDialogStyle();
        super.onCreate(savedInstanceState);

        Bundle passedData = this.getIntent().getExtras();
        if (passedData != null){
            mMemento = (Memento) passedData.get(MementoFragment.MEMENTO_KEY);
            if (mMemento != null) {
                mClient = mMemento.getClient();
            }
        }

        // The stock title and home controls are turned off, so only the custom back-button layout
        // fills the action bar.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.actionbar_back_button);
        }

        // The back button comes from the action bar custom view set above, not from the content
        // layout inflated below.
        ImageButton btnBack = (ImageButton) findViewById(R.id.back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setContentView(R.layout.activity_memento_details);

        TextView mDate = (TextView) findViewById(R.id.memento_date);
        TextView mType = (TextView) findViewById(R.id.memento_type_text);
        mMementoTypeValue = (TextView) findViewById(R.id.memento_type_value);
        mMementoLongText = (TextView) findViewById(R.id.memento_type_long_text);

        mClientImage = (ImageView) findViewById(R.id.client_image);
        mClientName = (TextView) findViewById(R.id.client_name);
        mClientLastVisit = (TextView) findViewById(R.id.client_last_visit);
        mClientPhone = (TextView) findViewById(R.id.client_phone_number);
        mClientEmail = (TextView) findViewById(R.id.client_email);
        mClientAddress = (TextView) findViewById(R.id.client_address);
        mClientBirthdate = (TextView) findViewById(R.id.client_birthdate);
        mClientGender = (TextView) findViewById(R.id.client_gender);
        mClientInfo = (TextView) findViewById(R.id.client_info);

        ImageButton btnInfo = (ImageButton) findViewById(R.id.btn_info);

        // Opens the clients screen with whatever mClient holds at tap time: the memento's embedded
        // client before the fetch finishes, the full record after it.
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent clientDetails = new Intent(MementoDetailsActivity.this, ClientsActivity.class);
                clientDetails.putExtra(ClientsActivity.CLIENT_KEY, (Serializable) mClient);
                startActivity(clientDetails);
            }
        });

        // Its onPostExecute runs on the main thread only after onCreate returns, so the type
        // switch below has already set its texts by the time fillClient adds the birthday or
        // last-visit values.
        new GetClientDetails().execute();

        mDate.setText(mWeekdayDateFormat.format(mMemento.getDate()));
        // Only types 4, 5 and 6 get a heading; any other type leaves the type views untouched.
        switch (mMemento.getType()){
            // birthday
            case 4:
                mType.setText(getString(R.string.birthday));
                break;
            // amount spent
            case 5:
                mType.setText(getString(R.string.amount_spent));
                mMementoTypeValue.setText(String.format(getString(R.string.spent_value_with_currency), mMemento.getSpent()));
                // Years are folded into months, so a purchase made 1 year, 2 months and 5 days ago
                // formats as 14 months and 5 days; the string takes the spent date, then the
                // months, then the days.
                DateTime dt = new DateTime(mMemento.getDateSpent());
                DateTime dtNow = DateTime.now();
                Period period = new Period(dt, dtNow, PeriodType.yearMonthDayTime().withYearsRemoved());
                int days = period.getDays();
                int months = period.getMonths();
                mMementoLongText.setText(String.format(getString(R.string.time_from_spent), mDateFormat.format(mMemento.getDateSpent()), months, days));
                break;
            // last visit
            case 6:
                mType.setText(getString(R.string.last_visit));
                break;
        }
    }

    /**
     * Makes the activity a box of fixed pixel size taken from the appointment dimensions, with the
     * screen behind it dimmed to half.
     */
    private void configureDialogStyle(){
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = this.getResources().getDimensionPixelSize(R.dimen.appointment_width);
        params.height = this.getResources().getDimensionPixelSize(R.dimen.appointment_height);
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
    }

    /**
     * Runs only from the fetch task's success path, once mClient holds the full record. Each field
     * is written only when its value is present, so missing data leaves the layout's default text.
     */
    private void fillClient(){
        if (!TextUtils.isEmpty(mClient.getName())) {
            mClientName.setText(mClient.getName());

            // A source that is not one of the three known values leaves the name without an icon.
            switch (mClient.getFrom()){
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


        // Any gender other than male, including an unset one, gets the female placeholder image.
        if (mClient.getGender() == Client.GENDER_MALE) {
            Drawable male = this.getResources().getDrawable(R.drawable.ic_client_default_male);
            mClientImage.setImageDrawable(male);
        } else {
            Drawable female = this.getResources().getDrawable(R.drawable.ic_client_default_female);
            mClientImage.setImageDrawable(female);
        }

        if (mClient.getLastAppointment() != null) {
            mClientLastVisit.setText(mDateFormat.format(mClient.getLastAppointment()));
            // For the last-visit type, the value and long text come from the client's last
            // appointment, with years folded into months as in onCreate; with no last appointment,
            // both stay unset.
            if (mMemento.getType() == 6){
                mMementoTypeValue.setText(mDateFormat.format(mClient.getLastAppointment()));

                DateTime dt = new DateTime(mClient.getLastAppointment());
                DateTime dtNow = DateTime.now();
                Period period = new Period(dt, dtNow, PeriodType.yearMonthDayTime().withYearsRemoved());
                int days = period.getDays();
                int months = period.getMonths();
                mMementoLongText.setText(String.format(getString(R.string.client_last_visit_with_value), months, days));
            }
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
            // For the birthday type, the value shows only the day and month of the birth date.
            if (mMemento.getType() == 4) {
                mMementoTypeValue.setText(mDayMonthFormat.format(mClient.getBirthDate()));

                // next birthday: this year's, or next year's if it already passed
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                calendar.setTime(mClient.getBirthDate());
                Calendar now = Calendar.getInstance(Locale.getDefault());
                // Moving the birth date into the current year keeps its day, month and time of
                // day. Because the default Calendar is lenient, a 29 February birthday becomes 1
                // March in a non-leap year.
                calendar.set(Calendar.YEAR, now.get(Calendar.YEAR));
                if (calendar.before(now)) {
                    calendar.set(Calendar.YEAR, now.get(Calendar.YEAR) + 1);
                }

                LocalDate ld1 = new LocalDate(calendar);
                LocalDate ld2 = new LocalDate(new Date());
                // On the birthday itself no countdown is written. Otherwise, with today 10 March
                // and a birthday on 25 June, the text gets 3 months and 15 days, both passed as
                // strings.
                if (!ld1.equals(ld2)) {
                    PeriodType type = PeriodType.yearMonthDayTime();
                    Period diff = new Period(ld2, ld1, type);
                    int months = diff.getMonths();
                    int days = diff.getDays();
                    mMementoLongText.setText(String.format(getResources().getString(R.string.time_until_bday), Integer.toString(months), Integer.toString(days)));
                }
            }

        }

        if (!TextUtils.isEmpty(mClient.getGenderString())) {
            mClientGender.setText(mClient.getGenderString());
        }

        if (!TextUtils.isEmpty(mClient.getInfo())) {
            mClientInfo.setText(mClient.getInfo());
        }

    }

    /**
     * Loads the full client record off the main thread, with the loading dialog shown before the
     * request and dismissed when the result arrives.
     */
    private class GetClientDetails extends AsyncTask<Void, Void, ApiResponse> {
        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            ApiResponse result = Connection.getClientDetailsFull(mMemento.getClient());

            // A 200 whose body can't be turned into a Client is recoded to 0, so onPostExecute
            // reports it as a connection error rather than a server error.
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
            // A 200 fills the client panel and a 500 shows the server error; every other code,
            // including the parse failure recoded to 0, shows the connection error.
            switch (result.code) {
                case 200:
                    try {
                        mClient = (Client) result.data;
                        fillClient();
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

}
