package com.solvebex.lasosalon.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

/**
 * 
 * Simple Selection dialog
 * 
 * instantiate with static methods
 * 
 */
public class PickDialogFragment extends BaseDialogFragment {

	private static final String TITLE_RES = "title_res";
	private static final String CHOICES = "choices";
	private static final String CHOICES_STRINGS = "choices_strings";

	private int mTitleResources;
	private int mChoicesResources;
	private String[] mChoicesStrings;

	/**
	 * Create instance selection dialog fragment
	 * 
	 * @param id
	 *            Id of dialog
	 * @param titleRes
	 *            Resources R.string.xx for title of dialog
	 * @param choicesRes
	 *            Resources R.array.xx for choices
	 * @return the dialog fragment
	 */
	public static PickDialogFragment newInstance(int id, int titleRes, int choicesRes) {
		PickDialogFragment fragmentDialog = new PickDialogFragment();

		Bundle args = new Bundle();
		args.putInt(DIALOG_ID, id);
		args.putInt(TITLE_RES, titleRes);
		// Only the resource id is stored, so mChoicesStrings stays null for this variant.
		args.putInt(CHOICES, choicesRes);
		fragmentDialog.setArguments(args);

		return fragmentDialog;
	}

	/**
	 * Create instance selection dialog fragment
	 * 
	 * @param id
	 *            Id of dialog
	 * @param titleRes
	 *            Resources R.string.xx for title of dialog
	 * @param choicesStrings
	 *            String array with choices
	 * @return the dialog fragment
	 */
	public static PickDialogFragment newInstance(int id, int titleRes, String[] choicesStrings) {
		PickDialogFragment fragmentDialog = new PickDialogFragment();

		Bundle args = new Bundle();
		args.putInt(DIALOG_ID, id);
		args.putInt(TITLE_RES, titleRes);
		// CHOICES is absent here and reads back as 0, which is what selects the string array in
		// onCreateDialog.
		args.putStringArray(CHOICES_STRINGS, choicesStrings);
		fragmentDialog.setArguments(args);

		return fragmentDialog;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(TITLE_RES, mTitleResources);
		outState.putInt(CHOICES, mChoicesResources);
		outState.putStringArray(CHOICES_STRINGS, mChoicesStrings);
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);

		mTitleResources = args.getInt(TITLE_RES);
		mChoicesResources = args.getInt(CHOICES);
		mChoicesStrings = args.getStringArray(CHOICES_STRINGS);

	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(mTitleResources);

		// A non-zero array resource wins over the string array. With neither, the dialog shows no
		// items.
		if (mChoicesResources != 0) {
			// A tap passes the 0-based item index as which, so the dismiss listener gets 2 for the
			// third choice.
			builder.setItems(mChoicesResources, this);
		} else if (mChoicesStrings != null) {
			builder.setItems(mChoicesStrings, this);
		}

		Dialog dialog = builder.create();
		// Tapping outside cancels, which reaches onCancel and the cancel listener with only the
		// dialog id.
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}
}
