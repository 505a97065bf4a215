package com.solvebex.lasosalon.view.calendar;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of column headers above the calendar, one adapter header view per column, each one cell
 * wide. It scrolls horizontally with the grid.
 */
class HeaderBar extends ViewGroup {

    private CalendarView.Adapter mAdapter;

    /**
     * Header view per column index; an entry is null where the adapter gave no view.
     */
    private final List<View> mHeaders = new ArrayList<View>();

    private int mCellW;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populateHeaders();
        }

        @Override
        public void onInvalidated() {
            populateHeaders();
        }
    };

    public HeaderBar(Context context) {
        super(context);
    }

    public void setAdapter(CalendarView.Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerObserver(mObserver);
        }
        populateHeaders();
    }

    /**
     * Asks the adapter for every header again, passing the view it gave last time for the same
     * column as convertView.
     */
    private void populateHeaders() {
        removeAllViews();
        final int count = (mAdapter == null) ? 0 : mAdapter.getColumnsCount();
        final List<View> headers = new ArrayList<View>(count);
        for (int i = 0; i < count; ++i) {
            final View convertView = (i < mHeaders.size()) ? mHeaders.get(i) : null;
            final View header = mAdapter.getHeaderView(i, convertView, this);
            headers.add(header);
            if (header != null) {
                addView(header);
            }
        }
        mHeaders.clear();
        mHeaders.addAll(headers);
    }

    public void setCellWidth(int cellW) {
        mCellW = cellW;
    }

    public int getFullWidth() {
        final int count = (mAdapter == null) ? 0 : mAdapter.getColumnsCount();
        return count * mCellW;
    }

    /**
     * The width comes from the parent; the height is that of the tallest header. Before the first
     * layout the cell width is unknown, so headers are measured against the whole width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int childWidthSpec = (mCellW > 0)
                ? MeasureSpec.makeMeasureSpec(mCellW, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int height = 0;
        for (View header : mHeaders) {
            if (header == null || header.getVisibility() == GONE) {
                continue;
            }
            final LayoutParams lp = header.getLayoutParams();
            header.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
            height = Math.max(height, header.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * Header i fills the cell from i * cellW, at the bar's full height.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int height = b - t;
        for (int i = 0; i < mHeaders.size(); ++i) {
            final View header = mHeaders.get(i);
            if (header == null || header.getVisibility() == GONE) {
                continue;
            }
            header.measure(MeasureSpec.makeMeasureSpec(mCellW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            header.layout(i * mCellW, 0, (i + 1) * mCellW, height);
        }
    }
}
