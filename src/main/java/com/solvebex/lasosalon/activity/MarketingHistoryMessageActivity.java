/*
 * Shows one sent marketing message in a dimmed popup window and lists the clients it was addressed
 * to. The date, text and type arrive as intent extras built by getActivityIntent, while
 * MarketingHistoryMessageTask fetches the receivers by message id. That task turns the server's
 * sent and unsent user groups into Model objects, which refreshScreen copies into mClients, the
 * list HistoricMessageAdapter reads for each row. Loading starts from onResume when the list is
 * empty and is cancelled in onPause; mType drives both the header icon and each row's delivery
 * icon.
 */
package com.solvebex.lasosalon.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketingHistoryMessageActivity extends BaseActivity
{
	/**
	 * Keys shared by getActivityIntent, which writes them, and onCreate, which reads them back
	 * from the intent.
	 */
	private static final String EXTRA_DATE = "MESSAGE_DATE";
	private static final String EXTRA_TEXT = "MESSAGE_TEXT";
	private static final String EXTRA_TYPE = "MESSAGE_TYPE";
	private static final String EXTRA_ID   = "MESSAGE_ID";

	/**
	 * Values of a receiver's "from" field, matched in getView to choose the registration icon; a
	 * missing field reads as 0, so such a client shows the web icon.
	 */
	private static final int FROM_WEB   = 0;
	private static final int FROM_APP   = 1;
	private static final int FROM_SALON = 2;

	// message types
	private static final int MESSAGE_TYPE_EMAIL = 0;
	/**
	 * Email is 0, so getActivityIntent never stores it and onCreate reaches it through mType's
	 * default value.
	 */
	private static final int MESSAGE_TYPE_SMS   = 1;
	private static final int MESSAGE_TYPE_PUSH  = 2;

	// ui
	private ListView mListView;

	// data
	private List<Model> mClients = new ArrayList<>();
	/**
	 * The adapter reads mClients directly, so refreshScreen must change that list in place rather
	 * than replace it.
	 */
	private HistoricMessageAdapter mAdapter = new HistoricMessageAdapter();
	/**
	 * Replaced by a fresh instance in reloadHistory, since an AsyncTask can be executed only once;
	 * set to null when a load finishes or the screen pauses.
	 */
	private MarketingHistoryMessageTask mMarketingHistoryMessageTask = new MarketingHistoryMessageTask();
	private long mMessageID;
	private int mType;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is added, so the popup style is
		// applied ahead of super.onCreate and setContentView.
		configureDialogStyle();
		super.onCreate(savedInstanceState);

		// initialize the action bar
		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar)
		{
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_back_button);
		}

		ImageButton backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});

		// Get views
		setContentView(R.layout.activity_marketing_history_message);
		mListView = (ListView) findViewById(R.id.message_history_popup_clients_list);
		mListView.setAdapter(mAdapter);

		// get the message id;
		mMessageID = (Long) getIntent().getSerializableExtra(EXTRA_ID);

		// set the send date
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE d MMMM", Locale.getDefault());
		Date sentDate = (Date) getIntent().getSerializableExtra(EXTRA_DATE);
		// getActivityIntent leaves out a null date, so there is none to show.
		if (sentDate != null)
		{
			((TextView) findViewById(R.id.message_history_popup_sent_date)).setText(simpleDateFormat.format(sentDate));
		}

		// set the message content
		((TextView) findViewById(R.id.message_history_popup_text)).setText((String) getIntent().getSerializableExtra(EXTRA_TEXT));

		// set the message type
		if (getIntent().hasExtra(EXTRA_TYPE))
		{
			// Without the extra, mType keeps its default 0, the email case, which is how an email
			// message arrives from getActivityIntent. A type outside 0 to 2 matches no case and
			// leaves the layout's own icon and label.
			mType = (Integer) getIntent().getSerializableExtra(EXTRA_TYPE);
		}
		switch (mType)
		{
			case MESSAGE_TYPE_EMAIL:
				findViewById(R.id.marketing_history_popup_text_type_ic).setBackgroundResource(R.drawable.ic_marketing_history_popup_email);
				((TextView) findViewById(R.id.message_history_popup_type)).setText(R.string.marketing_history_message_type_email);
				break;
			case MESSAGE_TYPE_SMS:
				findViewById(R.id.marketing_history_popup_text_type_ic).setBackgroundResource(R.drawable.ic_marketing_history_popup_sms);
				((TextView) findViewById(R.id.message_history_popup_type)).setText(R.string.marketing_history_message_type_sms);
				break;
			case MESSAGE_TYPE_PUSH:
				findViewById(R.id.marketing_history_popup_text_type_ic).setBackgroundResource(R.drawable.ic_marketing_history_popup_push);
				((TextView) findViewById(R.id.message_history_popup_type)).setText(R.string.marketing_history_message_type_push);
				break;

		}
	}

	protected void refreshScreen(Object aData)
	{
		// Unchecked cast: data that is not a List throws here, and onPostExecute catches that and
		// shows the load error dialog.
		List data = (List) aData;
		// Clearing and refilling keeps the same list object the adapter reads, so after
		// notifyDataSetChanged the rows show the new receivers.
		mClients.clear();
		mClients.addAll(data);
		mListView.invalidateViews();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Receivers load only while none are shown, so resuming with a filled list keeps it; a
		// message with no receivers is fetched again on every resume.
		if (mClients.isEmpty())
		{
			reloadHistory();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Cancelling stops a running load from delivering its result after the screen is left;
		// with the list still empty, the next onResume starts a fresh task.
		if (null != mMarketingHistoryMessageTask)
		{
			mMarketingHistoryMessageTask.cancel(true);
			mMarketingHistoryMessageTask = null;
		}
	}

	// BACKEND  -----------------------------------------------------------------------------------

	/**
	 * Reload the history list.
	 */
	private void reloadHistory()
	{
		// The earlier task is cancelled first, so a cancelled AsyncTask does not reach
		// onPostExecute and cannot overwrite the newer load's list.
		if (mMarketingHistoryMessageTask != null)
		{
			mMarketingHistoryMessageTask.cancel(true);
		}
		mMarketingHistoryMessageTask = new MarketingHistoryMessageTask();
		mMarketingHistoryMessageTask.execute();
	}


	// PRIVATE AREA ------------------------------------------------------------------------------

	/**
	 * Configure the window to be shown as a dimmed popup.
	 */
	private void configureDialogStyle()
	{
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

		// Fixed popup size from dimension resources; with FLAG_DIM_BEHIND set, dimAmount 0.5
		// darkens the screen behind the popup by half.
		layoutParams.width = getResources().getDimensionPixelSize(R.dimen.marketing_historic_message_popup_width);
		layoutParams.height = getResources().getDimensionPixelSize(R.dimen.marketing_historic_message_popup_height);
		layoutParams.dimAmount = 0.5f;

		getWindow().setAttributes(layoutParams);
	}

	public static Intent getActivityIntent(
		Context aContext,
		long aMessageID,
		Date aDate,
		String aMessage,
		int messageType)
	{
		Intent intent = new Intent(aContext, MarketingHistoryMessageActivity.class);
		// Each extra is stored only when it carries a value: a null date or text, an id of 0 or a
		// type of 0 leaves that key out, and onCreate treats a missing type as email.
		if (null != aDate)
		{
			intent.putExtra(EXTRA_DATE, aDate);
		}
		if (0 != aMessageID)
		{
			intent.putExtra(EXTRA_ID, aMessageID);
		}
		if (null != aMessage)
		{
			intent.putExtra(EXTRA_TEXT, aMessage);
		}
		if (0 != messageType)
		{
			intent.putExtra(EXTRA_TYPE, messageType);
		}

		return intent;
	}

	private class MarketingHistoryMessageTask extends AsyncTask<Void, Void, ApiResponse>
	{
		@Override
		protected ApiResponse doInBackground(Void... aParams)
		{
			showLoadingDialog();

			// The response object is reused as the task's result, its data swapped from the raw
			// JSON to the parsed receiver list on success; a non-200 reply passes through
			// unchanged.
			ApiResponse response = Connection.getMarketingHistoryMessageDetails(mMessageID);

			if (response.code == 200)
			{
				try
				{
					// Expects an object with "sent" and "unsent", each holding "users" and
					// "salon_users" arrays; any missing key or wrong type throws and is handled
					// below.
					JSONObject jsonObject = (JSONObject) response.data;

					JSONObject jsonObjectSent = jsonObject.getJSONObject("sent");
					JSONArray jsonArraySentWebUserReceivers = jsonObjectSent.getJSONArray("users");
					JSONArray jsonArraySentLocationUserReceivers = jsonObjectSent.getJSONArray("salon_users");

					JSONObject jsonObjectUnsent = jsonObject.getJSONObject("unsent");
					JSONArray jsonArrayUnsentWebUserReceivers = jsonObjectUnsent.getJSONArray("users");
					JSONArray jsonArrayUnsentLocationUserReceivers = jsonObjectUnsent.getJSONArray("salon_users");

					// Sized to the sum of all four arrays. With 2 sent users, 1 sent salon user
					// and 1 unsent user it holds 4 entries: positions 0 to 2 marked received and
					// position 3 not, because the sent groups are added first.
					List<Model> clients = new ArrayList<>(
						jsonArraySentWebUserReceivers.length() +
							jsonArraySentLocationUserReceivers.length() +
						jsonArrayUnsentWebUserReceivers.length() +
							jsonArrayUnsentLocationUserReceivers.length());


					for (int i = 0; i < jsonArraySentWebUserReceivers.length(); i++)
					{
						JSONObject modelJsonObject = jsonArraySentWebUserReceivers.getJSONObject(i);
						clients.add(new Model(modelJsonObject, true));
					}

					for (int i = 0; i < jsonArraySentLocationUserReceivers.length(); i++)
					{
						JSONObject modelJsonObject = jsonArraySentLocationUserReceivers.getJSONObject(i);
						clients.add(new Model(modelJsonObject, true));
					}

					for (int i = 0; i < jsonArrayUnsentWebUserReceivers.length(); i++)
					{
						JSONObject modelJsonObject = jsonArrayUnsentWebUserReceivers.getJSONObject(i);
						clients.add(new Model(modelJsonObject, false));
					}

					for (int i = 0; i < jsonArrayUnsentLocationUserReceivers.length(); i++)
					{
						JSONObject modelJsonObject = jsonArrayUnsentLocationUserReceivers.getJSONObject(i);
						clients.add(new Model(modelJsonObject, false));
					}

					response.data = clients;
				}
				catch (Exception e)
				{
					// A parse failure turns a 200 reply into code 0 with no data, so onPostExecute
					// shows the same error as a failed request.
					response.code = 0;
					response.data = null;
					e.printStackTrace();
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(ApiResponse aResponse)
		{
			// Cleared first so that a later onPause or reloadHistory does not cancel a task that
			// has already finished.
			mMarketingHistoryMessageTask = null;
			if (aResponse.code != 200)
			{
				showInfoDialog(MarketingHistoryMessageActivity.this.getString(R.string.marketing_history_message_error_load_message_receivers));
			}
			else
			{
				try
				{
					refreshScreen(aResponse.data);
				}
				catch (Exception exception)
				{
					showInfoDialog(MarketingHistoryMessageActivity.this.getString(R.string.marketing_history_message_error_load_message_receivers));
					exception.printStackTrace();
				}
			}

			// Reached after both the error and the success branch, closing the loading dialog
			// opened in doInBackground.
			dismissLoadingDialog();
		}
	}

	/**
	 * One receiver row, built from a JSON user object plus whether it came from a sent group.
	 */
	private static class Model
	{
		private long mId;
		private String mName;
		private String mEmail;
		private String mPhone;
		private int mFrom;
		private boolean mReceived;

		Model(JSONObject aJsonObject, boolean aReceived) throws JSONException
		{
			// optLong, optString and optInt give 0 or an empty string for a missing key, so only
			// the name can stay null, when neither name part is present.
			mId = aJsonObject.optLong("id");

			if (aJsonObject.has("first_name"))
			{
				mName = aJsonObject.getString("first_name");
			}

			if (aJsonObject.has("last_name"))
			{
				// With both name parts present, the result is "first last", for example "Ana Pop";
				// with the last name alone, just "Pop".
				mName = (mName == null ? "" : mName + " ") + aJsonObject.getString("last_name");
			}
			mEmail = aJsonObject.optString("email");
			mPhone = aJsonObject.optString("phone");
			mReceived = aReceived;
			mFrom = aJsonObject.optInt("from");
		}

		String getClientName()
		{
			return mName;
		}

		String getClientEmail()
		{
			return mEmail;
		}

		String getClientPhone()
		{
			return mPhone;
		}

		public long getClientId()
		{
			return mId;
		}

		int getClientFrom()
		{
			return mFrom;
		}

		boolean getClientReceived()
		{
			return mReceived;
		}
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder
	{
		TextView clientName;
		TextView clientEmail;
		TextView clientPhone;
		ImageView clientFrom;
		ImageView clientReceived;
	}

	private class HistoricMessageAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mClients.size();
		}

		@Override
		public Object getItem(int aPosition)
		{
			return mClients.get(aPosition);
		}

		@Override
		public long getItemId(int position)
		{
			// The row position doubles as the id, so an id names a position, not a particular
			// client, across refreshes.
			return position;
		}

		@Override
		public View getView(int aPosition, View aConvertView, ViewGroup aViewGroup)
		{
			View root = aConvertView;
			// Only new rows are inflated and given a holder; a recycled view already carries one
			// in its tag, and the fields below are set again for the current client.
			if (root == null)
			{
				root = getLayoutInflater().inflate(R.layout.marketing_history_message_popup_row, aViewGroup, false);

				ViewHolder holder = new ViewHolder();
				root.setTag(holder);

				holder.clientName = (TextView) root.findViewById(R.id.message_history_popup_client_name);
				holder.clientEmail = (TextView) root.findViewById(R.id.message_history_popup_client_email);
				holder.clientPhone = (TextView) root.findViewById(R.id.message_history_popup_phone);
				holder.clientFrom = (ImageView) root.findViewById(R.id.message_history_popup_registration_method);
				holder.clientReceived = (ImageView) root.findViewById(R.id.message_history_popup_received);
			}

			Model model = (Model) getItem(aPosition);
			ViewHolder holder = (ViewHolder) root.getTag();

			holder.clientName.setText(model.getClientName());
			holder.clientEmail.setText(model.getClientEmail());
			holder.clientPhone.setText(model.getClientPhone());
			switch (model.getClientFrom())
			{
				case FROM_WEB:
					holder.clientFrom.setBackgroundResource(R.drawable.ic_client_site);
					break;
				case FROM_APP:
					holder.clientFrom.setBackgroundResource(R.drawable.ic_client_app);
					break;
				case FROM_SALON:
					holder.clientFrom.setBackgroundResource(R.drawable.ic_client_salon);
					break;
			}

			// set the correct icon according to the message type
			switch (mType)
			{
				case MESSAGE_TYPE_EMAIL:
					holder.clientReceived.setBackgroundResource(R.drawable.ic_client_email);
					break;
				case MESSAGE_TYPE_SMS:
					holder.clientReceived.setBackgroundResource(R.drawable.ic_client_sms);
					break;
				case MESSAGE_TYPE_PUSH:
					holder.clientReceived.setBackgroundResource(R.drawable.ic_client_notify);
					break;
			}

			// The icon comes from the message type and its opacity shows delivery: full for
			// receivers from a sent group, 0.3 for those from an unsent group.
			if (model.getClientReceived())
			{
				holder.clientReceived.setAlpha(1.0f);
			}
			else
			{
				holder.clientReceived.setAlpha(0.3f);
			}

			return root;
		}
	}
}
