/*
 * Extends the platform horizontal scroll view with a single settable listener that is notified
 * after each scroll change. The listener is given no offsets, so it must read them from the view.
 */
package com.solvebex.lasosalon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

public class HorizontalScrollView extends android.widget.HorizontalScrollView {

    private ViewTreeObserver.OnScrollChangedListener mOnScrollListener;

    public HorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewTreeObserver.OnScrollChangedListener getOnScrollListener() {
        return mOnScrollListener;
    }

    public void setOnScrollListener(ViewTreeObserver.OnScrollChangedListener l) {
        mOnScrollListener = l;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // A null listener leaves scrolls unreported. The base class's scroll handling runs first.
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollChanged();
        }
    }
}
