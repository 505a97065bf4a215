/*
 * Shows a popup form for entering a new client and, while the user types, a second popup listing
 * matching existing clients. Each name, phone and email field gets a text watcher and a focus
 * listener. Once the text passes a minimum length, they open the suggestion popup and filter it by
 * that field. Choosing a suggestion reports the existing client with newClient false. Pressing
 * save validates the form and runs AddClientTask, which posts the client and, on success, reports
 * it with newClient true. Dismissing the form cancels any running task and hides the keyboard.
 */
package com.solvebex.lasosalon.popup;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.BaseActivity;
import com.solvebex.lasosalon.connection.ApiResponse;
import com.solvebex.lasosalon.connection.Connection;
import com.solvebex.lasosalon.models.Client;

import java.util.List;

import org.json.JSONObject;

public class AddClientPopup extends PopupWindow implements View.OnClickListener, PopupWindow.OnDismissListener {
	private EditText mFirstName, mLastName, mPhone, mEmail;
	private Spinner mGender;
	private BaseActivity mActivity;
	private View mSaveButton;
	private ProgressBar mProgress;
	/**
	 * Set by addClient, and cleared both in onPostExecute and in onDismiss.
	 */
	private AddClientTask mClientTask;
	/**
	 * Suggestion popup shared by all four fields; each field's listeners re-filter it for their
	 * own field id.
	 */
	private ClientsFilterPopup mPopup;
	private OnClientAddedListener mOnClientAddedListener;

	public interface OnClientAddedListener {
		/**
		 * newClient is true when the client was just created on the server, and false when an
		 * existing client was picked from the suggestions.
		 */
		void onClientAdded(Client aClient, boolean newClient);
	}

	public AddClientPopup(Context aContext, List<Client> clients) {
		super(aContext);
		// The context must be a BaseActivity, because its dialog and error helpers are used
		// throughout the popup.
		mActivity = (BaseActivity) aContext;
		LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (layoutInflater != null) {
			View contentView = layoutInflater.inflate(R.layout.add_client, null);
			mFirstName = (EditText) contentView.findViewById(R.id.first_name);
			// A minimum of 2 means suggestions start at the third character, since the checks use
			// length > minLength.
			mFirstName.addTextChangedListener(createTextWatcher(ClientsFilterPopup.FIELD_ID_NAME, 2));
			mFirstName.setOnFocusChangeListener(createFocusChangeListener(ClientsFilterPopup.FIELD_ID_NAME, 2));
			mLastName = (EditText) contentView.findViewById(R.id.last_name);
			mLastName.addTextChangedListener(createTextWatcher(ClientsFilterPopup.FIELD_ID_LAST_NAME, 2));
			mLastName.setOnFocusChangeListener(createFocusChangeListener(ClientsFilterPopup.FIELD_ID_LAST_NAME, 2));
			mPhone = (EditText) contentView.findViewById(R.id.phone);
			// Phone waits for more input: suggestions appear only from 5 characters on.
			mPhone.addTextChangedListener(createTextWatcher(ClientsFilterPopup.FIELD_ID_PHONE, 4));
			mPopup = new ClientsFilterPopup(mActivity, clients);
			mPhone.setOnFocusChangeListener(createFocusChangeListener(ClientsFilterPopup.FIELD_ID_PHONE, 4));
			// Picking a suggestion hides the keyboard, hands the existing client over and closes
			// the form; with no listener set, the form stays open.
			mPopup.setOnClientSelectedListener(new ClientsFilterPopup.OnClientSelectedListener() {

				@Override
				public void onClientSelected(Client client) {
					InputMethodManager imd = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imd != null) {
						imd.hideSoftInputFromWindow(mPhone.getWindowToken(), 0);
					}
					if (mOnClientAddedListener != null) {
						mOnClientAddedListener.onClientAdded(client, false);
						dismiss();
					}
				}
			});
			mEmail = (EditText) contentView.findViewById(R.id.email);
			mEmail.addTextChangedListener(createTextWatcher(ClientsFilterPopup.FIELD_ID_EMAIL, 2));
			mEmail.setOnFocusChangeListener(createFocusChangeListener(ClientsFilterPopup.FIELD_ID_EMAIL, 2));
			mGender = (Spinner) contentView.findViewById(R.id.gender);
			mSaveButton = contentView.findViewById(R.id.btn_add);
			mProgress = (ProgressBar) contentView.findViewById(R.id.progress);
			mSaveButton.setOnClickListener(this);
			mProgress.setVisibility(View.INVISIBLE);
			setContentView(contentView);
		}
		setWidth(mActivity.getResources().getDimensionPixelSize(R.dimen.app_add_client_width));
		// Focusable lets the EditTexts receive keyboard input. With outside touches enabled, a tap
		// outside closes the popup, which runs onDismiss.
		setOutsideTouchable(true);
		setBackgroundDrawable(aContext.getResources().getDrawable(R.drawable.popup_gray_back));
		setWindowLayoutMode(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOnDismissListener(this);
	}

	@Override
	public void onDismiss() {
		// Cancelling makes AsyncTask skip onPostExecute, so a late server reply cannot call the
		// listener or dismiss an already closed popup.
		if (mClientTask != null) {
			mClientTask.cancel(true);
			mClientTask = null;
		}
		InputMethodManager imd = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imd != null) {
			// Each field is handled separately because any of them may hold the keyboard; the
			// activity's focused view is covered last.
			imd.hideSoftInputFromWindow(mPhone.getWindowToken(), 0);
			imd.hideSoftInputFromWindow(mFirstName.getWindowToken(), 0);
			imd.hideSoftInputFromWindow(mLastName.getWindowToken(), 0);
			imd.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
			if (mActivity.getCurrentFocus() != null) {
				imd.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
			}
		}
	}

	public void setOnClientAddedListener(OnClientAddedListener onClientAddedListener) {
		mOnClientAddedListener = onClientAddedListener;
	}

	public OnClientAddedListener getOnClientAddedListener() {
		return mOnClientAddedListener;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_add) {
			addClient();
		}
	}

	private void addClient() {
		String firstName = mFirstName.getText().toString();
		String lastName = mLastName.getText().toString();
		String phone = mPhone.getText().toString();
		String email = mEmail.getText().toString();
		int position = mGender.getSelectedItemPosition();
		// Map the spinner position to the gender code sent to the server
		int gender = position;
		switch (position) {
		case 0:
			gender = Client.GENDER_FEMALE;
			break;
		case 1:
			gender = Client.GENDER_MALE;
			break;
		}
		// At least one of first or last name is required; phone and email may be empty.
		if ((TextUtils.isEmpty(firstName)) && (TextUtils.isEmpty(lastName))) {
			mActivity.showInfoDialog(mActivity.getString(R.string.error_name));
		} else {
			Client client = new Client(firstName, lastName, email, phone, gender, null, null);
			mClientTask = new AddClientTask(client);
			mClientTask.execute();
		}
	}

	private View.OnFocusChangeListener createFocusChangeListener(final int fieldId, final int minLength) {
		return new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					EditText editText = (EditText) v;
					// Refocusing a field that already holds enough text reopens the suggestions
					// for it; losing focus closes them.
					if (editText.getText().length() > minLength) {
						showPopup();
						filter(editText.getText().toString(), fieldId);
					}
				} else {
					mPopup.dismiss();
				}
			}
		};
	}

	private TextWatcher createTextWatcher(final int fieldId, final int minLength) {
		return new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Dropping back to minLength or fewer characters closes the list, for example by
				// deleting the third letter of a name.
				if (s.toString().length() > minLength) {
					showPopup();
					filter(s.toString(), fieldId);
				} else {
					mPopup.dismiss();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
	}

	private void showPopup() {
		// The popup is only shown once; later calls just re-filter the visible popup. It is placed
		// at the window's top-end corner, offset horizontally by the form width.
		if (!mPopup.isShowing()) {
			mPopup.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.TOP | Gravity.END, mActivity.getResources().getDimensionPixelSize(R.dimen.app_add_client_width), 113);
		}
	}

	private void filter(String name, int fieldId) {
		mPopup.filter(name, fieldId);
	}

	private class AddClientTask extends AsyncTask<Void, Void, ApiResponse> {
		private final Client mClient;

		AddClientTask(Client client) {
			mClient = client;
		}

		@Override
		protected void onPreExecute() {
			// Hiding the save button while the request runs keeps a second tap from starting
			// another task.
			mSaveButton.setVisibility(View.GONE);
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected ApiResponse doInBackground(Void... params) {
			// Runs off the UI thread; the response is handled afterwards in onPostExecute on the
			// UI thread.
			return Connection.addClient(mClient);
		}

		@Override
		protected void onPostExecute(ApiResponse response) {
			mClientTask = null;
			mSaveButton.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);
			switch (response.code) {
			case 200: {
				try {
					// The server returns the new id as a string field, so it is parsed to a long.
					// A missing field or a non-numeric value lands in the catch, and the popup
					// stays open.
					long id = Long.valueOf(((JSONObject) response.data).getString("salon_user_id"));
					mClient.setId(id);
					mClient.setFrom(Client.FROM_SALON);
					if (mOnClientAddedListener != null) {
						mOnClientAddedListener.onClientAdded(mClient, true);
					}
					dismiss();
				} catch (Exception e) {
					e.printStackTrace();
					mActivity.showServerError();
				}
				break;
			}
			case 400: {
				// For 400, only an invalid email is reported; other 400 responses show nothing.
				if (((JSONObject) response.data).optString("email").equals("invalid")) {
					mActivity.showInfoDialog(mActivity.getString(R.string.invalid_email));
				}
				break;
			}
			case 403: {
				mActivity.showInfoDialog(mActivity.getString(R.string.error_existing_client));
				break;
			}
			case 500: {
				mActivity.showServerError();
				break;
			}
			// Any other code, including a failed connection, is reported as a connection error.
			default:
				mActivity.showConnectionError();
				break;
			}
		}

	}
}
