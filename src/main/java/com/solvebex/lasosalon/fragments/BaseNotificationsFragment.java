package com.solvebex.lasosalon.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.activity.BaseMenuActivity;

public abstract class BaseNotificationsFragment extends Fragment {

    protected static final String DATE_FORMAT = "MMM d yyyy', ' HH':'mm";

    public abstract void reloadContent();

    protected TextView mFilterCountView;

    private boolean mReloadOnViewCreated;

    /**
     * The screen can select a tab before the pager has created its fragment. A tab whose list
     * needs its view calls this first in reloadContent: without a view, the reload waits for it.
     */
    protected boolean deferUntilViewCreated() {
        mReloadOnViewCreated = getView() == null;
        return mReloadOnViewCreated;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mReloadOnViewCreated) {
            mReloadOnViewCreated = false;
            reloadContent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Assumes the host is a BaseMenuActivity, and refreshes the unread count on every resume.
        BaseMenuActivity activity = (BaseMenuActivity) getActivity();
        if (activity != null) {
            activity.getUnreadMessagesNumber();
        }
    }

    /**
     * Puts the filter button, with its count of filters, in the menu; a tap on it calls onClick.
     */
    protected void addFilterButton(Menu menu, View.OnClickListener onClick) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.getMenuInflater().inflate(R.menu.comments_fragment, menu);
        }

        MenuItem filterItem = menu.findItem(R.id.menu_filter);
        filterItem.setActionView(R.layout.filter_button);
        View v = filterItem.getActionView();
        ImageButton filter = (ImageButton) v.findViewById(R.id.filter_button);
        filter.setOnClickListener(onClick);
        mFilterCountView = (TextView) v.findViewById(R.id.number_filters);
    }

    protected void setFilterCount(int count) {
        if (mFilterCountView != null) {
            // A zero count hides the badge with INVISIBLE, which keeps its layout space.
            if (count != 0) {
                mFilterCountView.setVisibility(View.VISIBLE);
                mFilterCountView.setText(String.valueOf(count));
            } else {
                mFilterCountView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public interface SetUnreadListener {

        public void setUnreadNumbers(int notifications, int messages, int memento, int comments);
    }
}
