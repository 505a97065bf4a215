/*
 * Base class for the client screens: subclasses must answer allowChange, onBackPressed declines by
 * default, and onPause hides the soft keyboard of the focused view.
 */
package com.solvebex.lasosalon.fragments;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;

public abstract class ClientsBaseFragment extends Fragment {
    public abstract boolean allowChange();

    /**
     * Returns false, meaning the fragment did not handle back; subclasses may override.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentActivity activity =  getActivity();
        if(activity != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            // The keyboard is hidden only when a view has focus and the input manager is
            // available.
            if(activity.getCurrentFocus() != null && manager != null) {
                manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }
}
