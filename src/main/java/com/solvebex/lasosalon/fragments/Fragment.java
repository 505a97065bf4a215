/*
 * Base fragment for the app's screens: it exposes the app database and forwards loading, info,
 * option and error dialogs to the host activity, which must be a BaseActivity. Every dialog helper
 * returns early, giving null where it returns a value, when no activity is attached. It also
 * clears a private support-library field on detach and can hide the soft keyboard.
 */
package com.solvebex.lasosalon.fragments;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.solvebex.lasosalon.App;
import com.solvebex.lasosalon.activity.BaseActivity;
import com.solvebex.lasosalon.fragments.dialogs.BaseDialogFragment;
import com.solvebex.lasosalon.fragments.dialogs.ProgressDialogFragment;
import com.solvebex.lasosalon.models.DatabaseHandler;

public class Fragment extends android.support.v4.app.Fragment {
    /**
     * Read from the App singleton when each fragment instance is constructed.
     */
    protected final DatabaseHandler mDatabase = App.getInstance().getDatabase();


    /**
     * Clears the support library's child fragment manager through reflection when the fragment is detached.
     */
    @Override
    public void onDetach() {
        // Any reflection failure is swallowed, so super.onDetach() is still reached.
        try {
            java.lang.reflect.Field childFragmentManagerField = android.support.v4.app.Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManagerField.setAccessible(true);
            childFragmentManagerField.set(this, null);
        }catch(Exception e){

        }
        super.onDetach();
    }

    protected ProgressDialogFragment showLoadingDialog() {
        /**Dismiss previous dialog fragment and show new one*/
        Log.e("ProgressDialogFragment", "from Fragment");
        // Without a host activity nothing is shown and null is returned; a host that is not a
        // BaseActivity throws ClassCastException at the cast.
        if (getActivity() == null) return null;
        ((BaseActivity) getActivity()).dismissLoadingDialog();
        return ((BaseActivity) getActivity()).showLoadingDialog();
    }

    protected void dismissLoadingDialog() {
        if (getActivity() == null) return;
        ((BaseActivity) getActivity()).dismissLoadingDialog();
    }


    protected BaseDialogFragment showInfoDialog(String message) {
        if (getActivity() == null) return null;
        return  ((BaseActivity) getActivity()).showInfoDialog(message);
    }

    protected BaseDialogFragment showOptionDialog(String message) {
        if (getActivity() == null) return null;
        return  ((BaseActivity) getActivity()).showOptionDialog(message);
    }

    protected BaseDialogFragment showServerError() {
        if (getActivity() == null) return null;
        return ((BaseActivity) getActivity()).showServerError();
    }

    protected BaseDialogFragment showConnectionError() {
        if (getActivity() == null) return null;
        return ((BaseActivity) getActivity()).showConnectionError();
    }

    protected void hideKeyboard() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = getActivity().getCurrentFocus();
            // Nothing to hide when no view has focus or the input service is unavailable.
            if (view == null) return;
            if (inputManager == null) return;
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


}
