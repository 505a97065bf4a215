package com.solvebex.lasosalon.view.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import java.util.Locale;

/**
 * Hour labels down the left side of the calendar, one "HH:00" label at the top of each hour from
 * the start hour to the end hour. It scrolls vertically with the grid.
 */
class HourBar extends View {

    private static final float TEXT_SIZE_SP = 12;
    private static final float PADDING_DP = 4;

    private final Paint mTextPaint;
    private final int mPadding;

    private CalendarView.Adapter mAdapter;

    private int mCellH;
    private int mStartHour;
    private int mEndHour;
    private int mSegmentsPerHour;

    public HourBar(Context context) {
        super(context);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
        mPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DP,
                getResources().getDisplayMetrics());
    }

    /**
     * Only used to draw nothing while there are no columns.
     */
    public void setAdapter(CalendarView.Adapter adapter) {
        mAdapter = adapter;
        invalidate();
    }

    public void set(int cellH, int startHour, int endHour, int segmentsPerHour) {
        mCellH = cellH;
        mStartHour = startHour;
        mEndHour = endHour;
        mSegmentsPerHour = segmentsPerHour;
        invalidate();
    }

    /**
     * Height of all rows: the end hour is shown too, so the grid runs to its end.
     */
    public int getFullHeight() {
        return Math.max(0, (mEndHour - mStartHour + 1) * mSegmentsPerHour * mCellH);
    }

    /**
     * The width fits the widest label; it does not depend on set(), which comes later.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = (int) Math.ceil(mTextPaint.measureText("00:00")) + 2 * mPadding;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(getFullHeight(), heightMeasureSpec));
    }

    /**
     * Draws in content coordinates; the view's scroll offset shifts the canvas.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAdapter == null || mAdapter.getColumnsCount() <= 0 || mCellH <= 0) {
            return;
        }
        final int hourHeight = mSegmentsPerHour * mCellH;
        final float x = getWidth() / 2f;
        final float textOffset = mPadding - mTextPaint.ascent();
        for (int hour = mStartHour; hour <= mEndHour; ++hour) {
            final int y = (hour - mStartHour) * hourHeight;
            if (y + hourHeight < getScrollY() || y > getScrollY() + getHeight()) {
                continue;
            }
            canvas.drawText(String.format(Locale.US, "%02d:00", hour), x, y + textOffset, mTextPaint);
        }
    }
}
