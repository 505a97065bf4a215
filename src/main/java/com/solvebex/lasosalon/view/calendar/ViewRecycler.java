package com.solvebex.lasosalon.view.calendar;

import android.view.View;

import java.util.ArrayList;

/**
 * Pool of detached views, one stack per view type, so scrolled-out views can be reused.
 */
class ViewRecycler {

    private final ArrayList<View>[] mScrapViews;

    @SuppressWarnings("unchecked")
    public ViewRecycler(int viewTypeCount) {
        mScrapViews = new ArrayList[viewTypeCount];
        for (int i = 0; i < viewTypeCount; ++i) {
            mScrapViews[i] = new ArrayList<View>();
        }
    }

    public void pushView(View v, int type) {
        mScrapViews[type].add(v);
    }

    /**
     * Returns null when no view of this type is pooled.
     */
    public View popView(int type) {
        final ArrayList<View> scrap = mScrapViews[type];
        if (scrap.isEmpty()) {
            return null;
        }
        return scrap.remove(scrap.size() - 1);
    }

    public void clear() {
        for (ArrayList<View> scrap : mScrapViews) {
            scrap.clear();
        }
    }
}
