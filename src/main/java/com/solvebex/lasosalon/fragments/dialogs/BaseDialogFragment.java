package com.solvebex.lasosalon.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;

/**
 * 
 * Base dialog
 * 
 * Should contain common or base or minimum implementations of  dialogs
 * 
 * Implements {@link DialogInterface.OnClickListener}, so implements onclick into dialogs and concrete method for dialog
 * 
 */
public abstract class BaseDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Every subclass stores its id under this key so setArguments here can read it back.
	 */
	protected static final String DIALOG_ID = "dialog_id";
	protected OnDismissListener mDismissListener;
	protected OnCancelListener mCancelListener;
	protected int mDialogId;
	private WindowManager.LayoutParams mLayoutParams;


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(DIALOG_ID, mDialogId);

	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// A missing key yields 0.
		mDialogId = args.getInt(DIALOG_ID);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// mLayoutParams is only set by show(LayoutParams, FragmentManager), and only width, height
		// and gravity are copied. Subclasses that build their dialog without calling super skip
		// this.
		if (mLayoutParams != null && dialog.getWindow() != null) {
			final WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
			attributes.width = mLayoutParams.width;
			attributes.height = mLayoutParams.height;
			attributes.gravity = mLayoutParams.gravity;
			dialog.getWindow().setAttributes(attributes);

			dialog.getWindow().setLayout(attributes.width, attributes.height);
		}
		return dialog;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host activity supplies a listener only if none was set before attach, so an explicit
		// setter call wins.
		if (context instanceof Activity) {
			Activity a = (Activity) context;
			if (mDismissListener == null && a instanceof OnDismissListener) {
				setOnDismissListener((OnDismissListener) a);
			}
			if (mCancelListener == null && a instanceof OnCancelListener) {
				setOnCancelListener((OnCancelListener) a);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// From Android 6 the listeners are attached in onAttach(Context), so this is only needed on older versions
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// The null checks keep a listener already taken in onAttach(Context) from being set a
			// second time.
			if (mDismissListener == null && activity instanceof OnDismissListener) {
				setOnDismissListener((OnDismissListener) activity);
			}
			if (mCancelListener == null && activity instanceof OnCancelListener) {
				setOnCancelListener((OnCancelListener) activity);
			}
		}
	}


	public void setOnDismissListener(OnDismissListener dismissListener) {
		this.mDismissListener = dismissListener;
	}

	public void setOnCancelListener(OnCancelListener cancelListener) {
		this.mCancelListener = cancelListener;
	}



	@Override
	public void onCancel(DialogInterface dialog) {
		if (mCancelListener != null) {
			mCancelListener.onDialogCancel(mDialogId);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is -1, -2 or -3 for alert buttons, or the 0-based index of a tapped list item.
		if (mDismissListener != null) {
			mDismissListener.onDialogDismiss(mDialogId, which);
		}
	}

	/**
	 * Get Dialog id
	 *
	 * @return The id on the dialog
	 */
	public int getDialogId() {
		return mDialogId;
	}

	/**
	 * Set Dialog ID
	 *
	 * @param mDialogId The id of the dialog
	 */
	public void setDialogId(int mDialogId) {
		this.mDialogId = mDialogId;
	}

	/**
	 * Get if dialog is showing
	 *
	 * @return True if is showing, or false in otherways
	 */
	public boolean isShowing() {
		return isAdded() && !isHidden() && getDialog() != null && getDialog().isShowing();
	}

	/**
	 * Show the current dialog and set a WindowManager.LayoutParams
	 *
	 * @param layoutParams   The layoutParams of the dialog
	 * @param fragmentManager Support FragmentManager
	 */
	public void show(WindowManager.LayoutParams layoutParams, FragmentManager fragmentManager) {
		mLayoutParams = layoutParams;
		// Shown with a null tag, so findFragmentByTag cannot find it.
		show(fragmentManager, null);
	}

	/**
	 * 
	 * Listener when dialog is dismissed
	 * 
	 */
	public interface OnDismissListener {
		void onDialogDismiss(int dialogId, int button);
	}

	/**
	 * 
	 * Listener when dialog is canceled
	 * 
	 */
	public interface OnCancelListener {
		void onDialogCancel(int dialogId);
	}
}
