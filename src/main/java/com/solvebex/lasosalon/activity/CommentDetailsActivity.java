/*
 * Shows one client comment in a dimmed, fixed-size dialog window: its date, target entity, rating
 * and text, plus the commenting client's details. onCreate reads the Comment from the intent
 * extras and fills the comment views. It then fills the client views straight from the comment's
 * embedded client, or, when that client has a positive id, first fetches the full client record in
 * GetClientDetails and fills from that. mClient is the shared state: set from the comment,
 * replaced by the fetched record, and read by fillClient and the info button.
 */
package com.solvebex.lasosalon.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.fragments.CommentsFragment;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.models.Comment;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONObject;

public class CommentDetailsActivity extends BaseNotificationsDetailsActivity {

	/**
	 * Comment passed in the intent under CommentsFragment.COMMENT_DETAILS_KEY; every comment view
	 * filled in onCreate reads from it.
	 */
	private Comment mComment;

	/**
	 * Starts as the comment's embedded client and is swapped for the server copy when
	 * GetClientDetails succeeds; the info button forwards whatever it holds at click time.
	 */
	private Client mClient;

	private TextView mClientAddress, mClientBirthdate, mClientGender, mClientPhone, mClientEmail, mClientLastVisit, mClientInfo;

	private ImageView mClientImage;

	private TextView mClientName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is attached, so this runs ahead of
		// super.onCreate and setContentView.
		configureDialogStyle();
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mComment = (Comment)extras.get(CommentsFragment.COMMENT_DETAILS_KEY);
			if (mComment != null) {
				mClient = mComment.getClient();
			}
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.actionbar_back_button);
		}

		// The back button belongs to the custom action bar layout set just above, so it is looked
		// up before the content layout is inflated.
		ImageButton cancelButton = (ImageButton) findViewById(R.id.back);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		setContentView(R.layout.activity_comment_details);

		TextView dateView = (TextView)findViewById(R.id.comment_date);

		RatingBar ratingView = (RatingBar)findViewById(R.id.rating);
		TextView commentView = (TextView)findViewById(R.id.comment_content);
		mClientImage = (ImageView)findViewById(R.id.client_image);
		mClientName = (TextView)findViewById(R.id.client_name);
		mClientLastVisit = (TextView)findViewById(R.id.client_last_visit);
		mClientPhone = (TextView)findViewById(R.id.client_phone_number);
		mClientEmail = (TextView)findViewById(R.id.client_email);
		mClientAddress = (TextView)findViewById(R.id.client_address);
		mClientBirthdate = (TextView)findViewById(R.id.client_birthdate);
		mClientGender = (TextView)findViewById(R.id.client_gender);
		mClientInfo = (TextView)findViewById(R.id.client_info);

		ImageButton infoButton = (ImageButton)findViewById(R.id.btn_info);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent clientIntent = new Intent(CommentDetailsActivity.this, ClientsActivity.class);
				// A click before the background fetch finishes forwards the partial client taken
				// from the comment, since mClient is only replaced on success.
				clientIntent.putExtra(ClientsActivity.CLIENT_KEY, (Serializable) mClient);
				startActivity(clientIntent);
			}
		});

		// Produces "<weekday date> <comment_for text> <entity>", with the date part formatted by
		// the inherited mWeekdayDateFormat.
		dateView.setText(String.format(Locale.getDefault(), "%s " + getString(R.string.comment_for) + " %s", mWeekdayDateFormat.format(mComment.getDate()), mComment.getEntity()));

		ratingView.setRating(mComment.getRating());

		if (!TextUtils.isEmpty(mComment.getComment())) {
			commentView.setText(mComment.getComment());
		}

		// A positive id means the client can be looked up on the server, so the full record is
		// loaded in the background and fillClient runs from onPostExecute; otherwise the comment's
		// own client data is shown at once.
		if (mComment.getClient().getId() > 0) {
			new GetClientDetails().execute();
		} else {
			fillClient();
		}

	}

	/**
	 * Copies mClient into the client views; each optional field is set only when present, so null
	 * or empty values leave the layout's default text. A named client whose id is zero or less
	 * counts as not filled in: the info text is hidden and a placeholder name is shown. An empty
	 * name keeps the default name text.
	 */
	private void fillClient() {
		if (!TextUtils.isEmpty(mClient.getName())) {
			if (mClient.getId() > 0) {
				mClientName.setText(mClient.getName());

				// source of the client: 0 = site, 1 = app, 2 = salon
				switch (mClient.getFrom()) {
					// A source value outside these three cases leaves the name without an icon.
					case Client.FROM_APP:
						mClientName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_client_app, 0, 0, 0);
						break;
					case Client.FROM_WEB:
						mClientName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_client_site, 0, 0, 0);
						break;
					case Client.FROM_SALON:
						mClientName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_client_salon, 0, 0, 0);
						break;
				}

			} else {
				mClientInfo.setVisibility(View.INVISIBLE);
				mClientName.setText(getString(R.string.client_not_filled));
			}
		}

		// Any gender value other than GENDER_MALE, including an unset one, gets the female default
		// picture.
		mClientImage.setImageDrawable(mClient.getGender() == Client.GENDER_MALE ?
				getResources().getDrawable(R.drawable.ic_client_default_male) :
				getResources().getDrawable(R.drawable.ic_client_default_female));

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

	/**
	 * Turns the activity into a floating dialog: the window behind is dimmed to half strength and
	 * the size comes from the appointment_width and appointment_height dimensions.
	 */
	private void configureDialogStyle() {
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		WindowManager.LayoutParams params = getWindow().getAttributes();

		params.width = getResources().getDimensionPixelSize(R.dimen.appointment_width);
		params.height = getResources().getDimensionPixelSize(R.dimen.appointment_height);
		params.dimAmount = 0.5f;

		getWindow().setAttributes(params);
	}

	/**
	 * Loads the full record for the comment's client on a background thread, with the loading
	 * dialog shown for the duration.
	 */
	private class GetClientDetails extends AsyncTask<Void, Void, ApiResponse> {

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected ApiResponse doInBackground(Void... args) {
			ApiResponse response = Connection.getClientDetailsFull(mComment.getClient());
			// Parsing happens here, off the main thread; JSON that cannot become a Client
			// downgrades the response to code 0 with no data, which onPostExecute reports as a
			// connection error.
			if (response.code == 200) {
				try {
					JSONObject json = (JSONObject)response.data;

					response.data = new Client(json);
				} catch (Exception e) {
					response.code = 0;
					response.data = null;
					e.printStackTrace();
				}
			}

			return response;
		}

		@Override
		protected void onPostExecute(ApiResponse response) {
			dismissLoadingDialog();
			// Code 200 shows the fetched client, 500 shows a server error, and every other code,
			// including the 0 set on parse failure, shows a connection error.
			switch (response.code) {
				case 200:
					try {
						mClient = (Client)response.data;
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
			}
		}
	}
}
