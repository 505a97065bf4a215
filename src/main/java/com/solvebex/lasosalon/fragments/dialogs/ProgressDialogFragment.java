package com.solvebex.lasosalon.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;

/**
 * 
 * Progress Dialog
 * 
 * Show only an undetermined progress
 * 
 */
public class ProgressDialogFragment extends BaseDialogFragment {
	private static final String TITLE = "title";
	private static final String MESSAGE = "message";


	private String mTitle;
	private String mMessage;

	/**
	 * Create a new instance of Progress dialog
	 * 
	 * @param id
	 *            The id of dialog
	 * @param title
	 *            The title of dialog
	 * @param message
	 *            The message of dialog
	 * @return the progress dialog
	 */
	public static ProgressDialogFragment newInstance(int id, String title, String message) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();

		Bundle args = new Bundle();
		args.putInt(DIALOG_ID, id);
		// Null text is not stored, so getString yields null in setArguments.
		if (title != null) {
			args.putString(TITLE, title);
		}
		if (message != null) {
			args.putString(MESSAGE, message);
		}
		fragment.setArguments(args);

		return fragment;
	}


	/**
	 * Create new instance of Progress dialog
	 * 
	 * @param context
	 *            Context to find String resources
	 * @param id
	 *            The id of dialog
	 * @param title
	 *            The title of dialog
	 * @param message
	 *            The message of dialog
	 * @return the progress dialog
	 */
	public static ProgressDialogFragment newInstance(final Context context, int id, @StringRes int title, @StringRes int message) {
		// A resource id of 0 means "not set" and becomes null, leaving that text out.
		String titleString = title == 0 ? null : context.getString(title);
		String messageString = message == 0 ? null : context.getString(message);

		return ProgressDialogFragment.newInstance(id, titleString, messageString);
	}


	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		// Indeterminate and without buttons, it stays until dismissed or canceled.
		dialog.setIndeterminate(true);
		// Empty as well as null text is skipped.
		if (!TextUtils.isEmpty(mTitle)) {
			dialog.setTitle(mTitle);
		}
		if (!TextUtils.isEmpty(mMessage)) {
			dialog.setMessage(mMessage);
		}
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// These keys differ from what super writes, so putting them before the super call changes
		// nothing.
		if (mTitle != null) {
			outState.putString(TITLE, mTitle);
		}
		if (mMessage != null) {
			outState.putString(MESSAGE, mMessage);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);

		mTitle = args.getString(TITLE);
		mMessage = args.getString(MESSAGE);

	}
}
