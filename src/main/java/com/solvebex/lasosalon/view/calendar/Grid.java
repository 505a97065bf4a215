/*
 * Draws the calendar grid into a canvas given by its owner. set() supplies the cell size, hour
 * range, segments per hour and adapter, and setSelectedCell() stores one highlighted cell. draw()
 * reads that state on every call. The drawing order is fixed: off-hours shading, then the
 * selection fill, then the row and column lines, then the selection outline. This keeps the fill
 * under the lines and the outline on top of them.
 */
package com.solvebex.lasosalon.view.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.models.CalendarColumn;

/**
 * Draws the calendar background in content coordinates: each column's hours outside its working
 * schedule shaded, the selected empty cell, and the cell lines. Not a view; CalendarView calls
 * draw() from its own onDraw.
 */
class Grid {

    private final Paint mHourLinePaint;
    private final Paint mSegmentLinePaint;
    private final Paint mOffHoursPaint;
    private final Paint mSelectionFillPaint;
    private final Paint mSelectionStrokePaint;

    /**
     * While this is null, draw() returns at once without touching the canvas.
     */
    private CalendarView.Adapter mAdapter;

    private int mCellW;
    private int mCellH;
    private int mStartHour;
    private int mEndHour;
    private int mSegmentsPerHour;

    /**
     * -1 means no selection. draw() also ignores any value outside the current rows and columns,
     * so a stale selection left over after the adapter shrinks is simply not painted.
     */
    private int mSelectedSegment = -1;
    private int mSelectedColumn = -1;

    public Grid(Context context) {
        final int lineColor = context.getResources().getColor(R.color.calendar_grid_view);
        final float lineWidth = context.getResources().getDimension(R.dimen.calendar_grid_line_width);
        final int selectionColor = context.getResources().getColor(R.color.list_selection);

        mHourLinePaint = new Paint();
        mHourLinePaint.setColor(lineColor);
        mHourLinePaint.setStrokeWidth(lineWidth);

        // Lines inside an hour are drawn fainter than the hour lines.
        mSegmentLinePaint = new Paint(mHourLinePaint);
        mSegmentLinePaint.setAlpha(Color.alpha(lineColor) / 2);

        mOffHoursPaint = new Paint();
        mOffHoursPaint.setStyle(Paint.Style.FILL);
        mOffHoursPaint.setColor(lineColor);
        // At a third of the line alpha, an opaque line colour (alpha 255) gives shading at alpha
        // 85.
        mOffHoursPaint.setAlpha(Color.alpha(lineColor) / 3);

        mSelectionFillPaint = new Paint();
        mSelectionFillPaint.setStyle(Paint.Style.FILL);
        mSelectionFillPaint.setColor(selectionColor);
        mSelectionFillPaint.setAlpha(Color.alpha(selectionColor) / 4);

        mSelectionStrokePaint = new Paint();
        mSelectionStrokePaint.setStyle(Paint.Style.STROKE);
        mSelectionStrokePaint.setColor(selectionColor);
        mSelectionStrokePaint.setStrokeWidth(lineWidth);
    }

    /**
     * Only stores the values and does not redraw, so the owner must invalidate itself afterwards.
     * Until both cell sizes are positive, draw() paints nothing.
     */
    public void set(int cellW, int cellH, int startHour, int endHour, int segmentsPerHour,
                    CalendarView.Adapter adapter) {
        mCellW = cellW;
        mCellH = cellH;
        mStartHour = startHour;
        mEndHour = endHour;
        mSegmentsPerHour = segmentsPerHour;
        mAdapter = adapter;
    }

    /**
     * (-1, -1) clears the selection.
     */
    public void setSelectedCell(int segment, int column) {
        mSelectedSegment = segment;
        mSelectedColumn = column;
    }

    /**
     * left, top, right and bottom are the visible window in content coordinates; nothing is drawn
     * outside it.
     */
    public void draw(Canvas c, int left, int top, int right, int bottom) {
        if (mAdapter == null || mCellW <= 0 || mCellH <= 0) {
            return;
        }
        final int columns = mAdapter.getColumnsCount();
        // The end hour counts as a whole row block. For example, hours 8 to 20 with 4 segments
        // give (20 - 8 + 1) * 4 = 52 rows.
        final int rows = (mEndHour - mStartHour + 1) * mSegmentsPerHour;
        if (columns <= 0 || rows <= 0) {
            return;
        }
        final int fullW = columns * mCellW;
        final int fullH = rows * mCellH;

        c.save();
        // The clip keeps the full-height off-hours rectangles inside the visible window. The
        // save/restore pair undoes the clip for the owner's later drawing.
        c.clipRect(left, top, right, bottom);

        // Integer division picks the columns that touch the window. With cellW 100, left 250 gives
        // column 2, and right 640 gives column 6, capped at columns - 1.
        final int firstColumn = Math.max(0, left / mCellW);
        final int lastColumn = Math.min(columns - 1, right / mCellW);

        // Before the column's start and from its end on. A column without a schedule (start and
        // end both 00:00) is shaded whole.
        for (int column = firstColumn; column <= lastColumn; ++column) {
            final CalendarColumn data = mAdapter.getElementsForColumn(column);
            if (data == null) {
                continue;
            }
            final int x = column * mCellW;
            final int workStart = clamp(timeToY(data.getStartHour(), data.getStartMinute()), 0, fullH);
            // Clamping the end no lower than the start makes an end before the start an empty
            // working band. An unscheduled column (00:00 to 00:00) therefore clamps both values to
            // 0, and the second rectangle covers the whole column.
            final int workEnd = clamp(timeToY(data.getEndHour(), data.getEndMinute()), workStart, fullH);
            if (workStart > 0) {
                c.drawRect(x, 0, x + mCellW, workStart, mOffHoursPaint);
            }
            if (workEnd < fullH) {
                c.drawRect(x, workEnd, x + mCellW, fullH, mOffHoursPaint);
            }
        }

        final boolean hasSelection = mSelectedColumn >= 0 && mSelectedColumn < columns
                && mSelectedSegment >= 0 && mSelectedSegment < rows;
        if (hasSelection) {
            c.drawRect(mSelectedColumn * mCellW, mSelectedSegment * mCellH,
                    (mSelectedColumn + 1) * mCellW, (mSelectedSegment + 1) * mCellH, mSelectionFillPaint);
        }

        final int lineLeft = Math.max(0, left);
        final int lineRight = Math.min(fullW, right);
        // Row lines are drawn up to index rows inclusive, so the grid's bottom edge gets a line.
        // With bottom 950 and cellH 40, lastRow is 950 / 40 + 1 = 24, capped at rows.
        final int lastRow = Math.min(rows, bottom / mCellH + 1);
        for (int row = Math.max(0, top / mCellH); row <= lastRow; ++row) {
            final int y = row * mCellH;
            c.drawLine(lineLeft, y, lineRight, y,
                    (row % mSegmentsPerHour == 0) ? mHourLinePaint : mSegmentLinePaint);
        }

        final int lineTop = Math.max(0, top);
        final int lineBottom = Math.min(fullH, bottom);
        // The + 1 draws the right edge of the last visible column.
        for (int column = firstColumn; column <= lastColumn + 1; ++column) {
            final int x = column * mCellW;
            c.drawLine(x, lineTop, x, lineBottom, mHourLinePaint);
        }

        // The outline is drawn after the grid lines so that they do not cover it.
        if (hasSelection) {
            c.drawRect(mSelectedColumn * mCellW, mSelectedSegment * mCellH,
                    (mSelectedColumn + 1) * mCellW, (mSelectedSegment + 1) * mCellH, mSelectionStrokePaint);
        }

        c.restore();
    }

    /**
     * Content y of a time of day; negative before the start hour.
     */
    private int timeToY(int hour, int minute) {
        // Multiplying before dividing keeps minute precision. With start hour 8, 4 segments and
        // cellH 40, 9:30 gives (60 + 30) * 4 * 40 / 60 = 240. The division truncates toward zero.
        return ((hour - mStartHour) * 60 + minute) * mSegmentsPerHour * mCellH / 60;
    }

    private static int clamp(int value, int min, int max) {
        // When min exceeds max, min wins. The callers here always pass min at or below max.
        return Math.max(min, Math.min(max, value));
    }
}
