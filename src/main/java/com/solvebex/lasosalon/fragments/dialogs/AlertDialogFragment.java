package com.solvebex.lasosalon.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

/**
 * 
 * Common Alert dialog
 * 
 * instaniate dialog using static newInstance method
 * 
 */
public class AlertDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Keys are shared by the arguments bundle, the saved state and setArguments, so renaming one
	 * means changing all three places.
	 */
	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	private static final String POSITIVE_BUTTON = "positive_button";
	private static final String NEGATIVE_BUTTON = "negative_button";
	private static final String NEUTRAL_BUTTON = "neutral_button";

	private String mTitle;
	private String mMessage;
	private String mPositiveButton;
	private String mNegativeButton;
	private String mNeutralButton;


	/**
	 * Create form AlertDialogFragment.<br>
	 * Dialog will create only {@link android.support.v7.app.AlertDialog.Builder#setPositiveButton(CharSequence, DialogInterface.OnClickListener)}
	 * and {@link android.support.v7.app.AlertDialog.Builder#setNegativeButton(CharSequence, DialogInterface.OnClickListener)}<br>
	 * Can not create for three buttons (like in {@link #newInstance(int, String, String, String, String, String)})
	 *
	 * @param id             dialog id
	 * @param title          Title of the dialog
	 * @param message        Message of the Dialog
	 * @param positiveButton Positive button Text of the dialog
	 * @param negativeButton Negative buttonText of the dialog
	 * @return dialog fragment
	 * @see {@link #newInstance(int, String, String, String, String, String)}
	 */
	public static AlertDialogFragment newInstance(int id, String title, String message, String positiveButton, String negativeButton) {
		AlertDialogFragment fragment = new AlertDialogFragment();

		Bundle args = new Bundle();
		args.putInt(DIALOG_ID, id);
		// A null text is left out of the bundle, so getString returns null in setArguments and
		// that part of the dialog is not shown.
		if (title != null) {
			args.putString(TITLE, title);
		}
		if (message != null) {
			args.putString(MESSAGE, message);
		}
		if (positiveButton != null) {
			args.putString(POSITIVE_BUTTON, positiveButton);
		}
		if (negativeButton != null) {
			args.putString(NEGATIVE_BUTTON, negativeButton);
		}
		// setArguments copies the values into fields when it is called, so it has to run after
		// every put above; later puts would not reach the fields.
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Create form AlertDialogFragment.<br>
	 * Dialog will create only {@link android.support.v7.app.AlertDialog.Builder#setPositiveButton(CharSequence, DialogInterface.OnClickListener)}
	 * and {@link android.support.v7.app.AlertDialog.Builder#setNegativeButton(CharSequence, DialogInterface.OnClickListener)}<br>
	 * Can not create for three buttons (like in {@link #newInstance(int, String, String, String, String, String)})
	 *
	 * @param context        Context to find String resources
	 * @param id             dialog id
	 * @param title          Title of the dialog
	 * @param message        Message of the Dialog
	 * @param positiveButton Positive button Text of the dialog
	 * @param negativeButton Negative buttonText of the dialog
	 * @return dialog fragment
	 * @see {@link #newInstance(int, String, String, String, String, String)}
	 */
	public static AlertDialogFragment newInstance(final Context context, int id, @StringRes int title, @StringRes int message, @StringRes int positiveButton, @StringRes int negativeButton) {
		// A resource id of 0 means "not set" and becomes null, so the matching title, message or
		// button is omitted.
		String titleString = title == 0 ? null : context.getString(title);
		String messageString = message == 0 ? null : context.getString(message);
		String positiveButtonString = positiveButton == 0 ? null : context.getString(positiveButton);
		String negativeButtonString = negativeButton == 0 ? null : context.getString(negativeButton);

		// Uses the five-argument variant, so this dialog never has a neutral button.
		return AlertDialogFragment.newInstance(id, titleString, messageString, positiveButtonString, negativeButtonString);
	}

	/**
	 * Create form AlertDialogFragment.<br>
	 * Dialog will create {@link android.support.v7.app.AlertDialog.Builder#setPositiveButton(CharSequence, DialogInterface.OnClickListener)},
	 * {@link android.support.v7.app.AlertDialog.Builder#setNegativeButton(CharSequence, DialogInterface.OnClickListener)} and
	 * {@link android.support.v7.app.AlertDialog.Builder#setNeutralButton(CharSequence, DialogInterface.OnClickListener)}
	 *
	 * @param id             dialog id
	 * @param title          Title of the dialog
	 * @param message        Message of the Dialog
	 * @param positiveButton Positive button Text of the dialog
	 * @param negativeButton Negative buttonText of the dialog
	 * @param neutralButton  Neutral buttonText of the dialog
	 * @return dialog fragment
	 * @see {@link #newInstance(int, String, String, String, String)}
	 */
	public static AlertDialogFragment newInstance(int id, String title, String message, String positiveButton, String negativeButton, String neutralButton) {
		AlertDialogFragment fragment = new AlertDialogFragment();

		Bundle args = new Bundle();
		args.putInt(DIALOG_ID, id);
		if (title != null) {
			args.putString(TITLE, title);
		}
		if (message != null) {
			args.putString(MESSAGE, message);
		}
		if (positiveButton != null) {
			args.putString(POSITIVE_BUTTON, positiveButton);
		}
		if (negativeButton != null) {
			args.putString(NEGATIVE_BUTTON, negativeButton);
		}
		if (neutralButton != null) {
			args.putString(NEUTRAL_BUTTON, neutralButton);
		}
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Create a new dialog
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();

		AlertDialog.Builder builder;
		// getActivity() is null while the fragment is not attached, so the builder then falls back
		// to getContext().
		if(activity != null){
			builder = new AlertDialog.Builder(activity);
		} else {
			builder = new AlertDialog.Builder(getContext());
		}
		// TextUtils.isEmpty covers both null and "", so an empty label also drops its button.
		if (!TextUtils.isEmpty(mPositiveButton)) {
			// This class does not override onClick, so clicks reach BaseDialogFragment.onClick,
			// which reports which as -1 (positive), -2 (negative) or -3 (neutral).
			builder.setPositiveButton(mPositiveButton, this);
		}
		if (!TextUtils.isEmpty(mNegativeButton)) {
			builder.setNegativeButton(mNegativeButton, this);
		}
		if (!TextUtils.isEmpty(mNeutralButton)) {
			builder.setNeutralButton(mNeutralButton, this);
		}
		if (!TextUtils.isEmpty(mTitle)) {
			builder.setTitle(mTitle);
		}
		if (!TextUtils.isEmpty(mMessage)) {
			builder.setMessage(mMessage);
		}

		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// super stores the dialog id under DIALOG_ID.
		super.onSaveInstanceState(outState);
		if (mTitle != null) {
			outState.putString(TITLE, mTitle);
		}
		if (mMessage != null) {
			outState.putString(MESSAGE, mMessage);
		}
		if (mPositiveButton != null) {
			outState.putString(POSITIVE_BUTTON, mPositiveButton);
		}
		if (mNegativeButton != null) {
			outState.putString(NEGATIVE_BUTTON, mNegativeButton);
		}
                if (mNeutralButton != null) {
                        outState.putString(NEUTRAL_BUTTON, mNeutralButton);
                }
        }

	@Override
	public void setArguments(Bundle args) {
		// super runs first so mDialogId is set. args must not be null, since every getString below
		// dereferences it.
		super.setArguments(args);
		mTitle = args.getString(TITLE);
		mMessage = args.getString(MESSAGE);
		mPositiveButton = args.getString(POSITIVE_BUTTON);
		mNegativeButton = args.getString(NEGATIVE_BUTTON);
		mNeutralButton = args.getString(NEUTRAL_BUTTON);
	}
}
