/*
 * Shows one column per adapter column of a day calendar and attaches child views only for the time
 * cells that are on screen, recycling them as scrolling moves cells in and out. Adapter data goes
 * through populateAppointments, which splits each column into normal and canceled items and builds
 * a Column that sorts them and packs overlapping runs into groups. onLayout rebuilds all visible
 * views from scratch, while onScrollChanged adds and removes views only for the cells that crossed
 * an edge. set and setCellSize must run before layout or scrolling, since the cell height and
 * segment length are used as divisors. Taps go through a GestureDetector that resolves the column,
 * cell and items and hands them to the owning CalendarView.
 */
package com.solvebex.lasosalon.view.calendar;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.models.Appointment;
import com.solvebex.lasosalon.models.AppointmentService;
import com.solvebex.lasosalon.models.CalendarItemModel;
import com.solvebex.lasosalon.models.ExtraTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class InnerCalendarContainer extends ViewGroup {

    /**
     * Receives every resolved tap through performCellClick.
     */
    private final CalendarView mCalendarView;
    /**
     * Pool of detached item views, keyed by view type so that a popped view always has the class
     * its caller casts it to.
     */
    private final ViewRecycler mRecycler;

    // ------ Data fields
    private CalendarView.Adapter mAdapter;
    /**
     * Cell 0 begins this many hours after midnight of the column's day.
     */
    private int mStartHour;
    /**
     * Used only to bound the cell index accepted by the hit tests.
     */
    private int mEndHour;

    /**
     * Pixel width of one column; the tap x coordinate is divided by it to find the column.
     */
    private int mCellW;
    /**
     * Pixel height of one time cell; a zero value would make layout and scrolling divide by zero.
     */
    private int mCellH;
    /**
     * First cell whose views are attached. A scroll compares it with the new first cell to find
     * which cells to add or remove.
     */
    private int mFirstVisibleCell;
    /**
     * Set only in onLayout as height / cell height + 1. For example, a height of 500 and a cell
     * height of 120 give 4 + 1 = 5.
     */
    private int mCellsInScreen;

    /**
     * Duration of one cell in milliseconds. For example, 900000 makes each cell 15 minutes long.
     */
    private int mMillisPerSegment;
    /**
     * Stays null until populateAppointments first runs, and every caller checks for that.
     */
    private Column[] mColumnsData;
    private GestureDetector mGestureDetector;


    /**
     * Scratch calendar shared by the add, remove and hit-test code to find midnight of a column's
     * day. Each use resets every field it reads, so no state carries over between calls.
     */
    private final Calendar mCalendar = Calendar.getInstance();

    /**
     * Any adapter change discards every Column and its views. The requested layout then attaches
     * views again for the visible cells.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override public void onChanged() {
            populateAppointments();
            requestLayout();
        }

        @Override public void onInvalidated() {
            populateAppointments();
            requestLayout();
        }
    };

    /**
     * Tells removeViewsForCell which edge the cell leaves from, and so which test keeps long items
     * alive.
     */
    private static final int DIRECTION_UP = -1;
    private static final int DIRECTION_DOWN = 1;

    /**
     * Recycler keys. Normal views are CalendarItem and canceled views are CanceledItem, and the
     * casts after popView rely on the keys never being mixed.
     */
    private static final int VIEW_TYPE_NORMAL = 0;
    private static final int VIEW_TYPE_CANCELED = 1;

    private static final int VIEW_TYPE_COUNT = 2;

    /**
     * Throws so that the container cannot exist without the CalendarView it reports taps to.
     */
    private InnerCalendarContainer(Context context) {
        super(context);
        throw new RuntimeException();
    }

    public InnerCalendarContainer(CalendarView calendarView) {
        super(calendarView.getContext());
        mCalendarView = calendarView;
        mRecycler = new ViewRecycler(VIEW_TYPE_COUNT);
        // Fed from both onInterceptTouchEvent and onTouchEvent, so it sees the full gesture.
        mGestureDetector = new GestureDetector(getContext(),new GestureListener());
    }

    /**
     * The old adapter is unhooked first so it can no longer rebuild this view. The columns are
     * then rebuilt from the new adapter, so none of the old adapter's stay in use.
     */
    public void setAdapter(CalendarView.Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerObserver(mObserver);
        }
        // A null adapter leaves an empty column array, so layout and hit tests find nothing.
        populateAppointments();
    }


    public CalendarView.Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // removeAllViewsInLayout drops the children without requesting another layout pass. Every
        // attached view then goes back to the pool, and its slot is nulled so that addViewsForCell
        // treats the item as not yet shown.
        removeAllViewsInLayout();
        if (mAdapter == null || mColumnsData == null) {
            return;
        }
        for (Column columnData : mColumnsData) {
            for (int i = 0; i < columnData.views.length; ++i) {
                if (columnData.views[i] != null) {
                    mRecycler.pushView(columnData.views[i],VIEW_TYPE_NORMAL);
                    columnData.views[i] = null;
                }
            }
            for (int i = 0; i<columnData.canceledViews.length;++i) {
                if (columnData.canceledViews[i]!=null){
                    mRecycler.pushView(columnData.canceledViews[i],VIEW_TYPE_CANCELED);
                    columnData.canceledViews[i] = null;
                }
            }
        }
        // For example, a scrollY of 370 with a cell height of 120 gives first cell 3, and a height
        // of 500 gives 5 cells. The inclusive loop below then fills cells 3 to 8.
        mFirstVisibleCell = getScrollY() / mCellH;
        mCellsInScreen = getHeight() / mCellH + 1;
        final int lastCell = mFirstVisibleCell + mCellsInScreen;
        for (Column columnData : mColumnsData) {
            for (int cell = mFirstVisibleCell;
                 cell <= lastCell;
                 ++cell) {
                addViewsForCell(columnData, cell);
            }
        }
    }

    /**
     * The old Column arrays and their view slots are thrown away, so every child and pooled view
     * is dropped with them before the columns are rebuilt from the adapter.
     */
    private void populateAppointments() {

        removeAllViews();
        mRecycler.clear();
        // A null adapter yields zero columns instead of failing.
        final int columnCount = (mAdapter == null) ? 0 : mAdapter.getColumnsCount();
        mColumnsData = new Column[columnCount];
        for (int i = 0; i < columnCount; ++i) {
            // The items are copied into a new list, so the iterator's removals touch only the copy
            // and never the adapter's own list.
            final List<CalendarItemModel> calendarItemModels = new ArrayList<CalendarItemModel>(
                    mAdapter.getElementsForColumn(i).getItems().size());
            final List<CalendarItemModel> canceledAppointmentsList = new ArrayList<>();
            calendarItemModels.addAll(mAdapter.getElementsForColumn(i).getItems());
            Iterator<CalendarItemModel> iterator = calendarItemModels.iterator();
            while (iterator.hasNext()){
                CalendarItemModel calendarItemModel = iterator.next();
                // Extra-time items whose type is 1 are left out of both lists and are never drawn.
                if (calendarItemModel.getItemType() == CalendarItemModel.TYPE_EXTRA_TIME &&
                        ((ExtraTime)calendarItemModel).getType() == 1) {
                    iterator.remove();
                }
                // Appointment services canceled by the client or by the salon leave the normal
                // list. They are shown only as CanceledItem markers.
                if (calendarItemModel instanceof AppointmentService) {
                    Appointment appointment = ((AppointmentService) calendarItemModel).getAppointment();
                    // appointments with status -1 or -2 are shown as canceled items
                    if (appointment.getStatus() == Appointment.STATUS_CANCELED_BY_CLIENT ||
                            appointment.getStatus() == Appointment.STATUS_CANCELED_BY_SALON) {
                        canceledAppointmentsList.add(calendarItemModel);
                        iterator.remove();
                    }
                }
            }

            // The column's index doubles as its horizontal position in cell widths.
            mColumnsData[i] = new Column(i,
                    calendarItemModels.toArray(new CalendarItemModel[calendarItemModels.size()]),
                    canceledAppointmentsList.toArray(new CalendarItemModel[canceledAppointmentsList.size()]));
        }
    }

    /**
     * Stores the values without relayout. For example, with a start hour of 8 and 1800000 ms per
     * segment, cell 2 starts at 8:00 + 2 × 30 min = 9:00.
     */
    public void set(final int startHour, final int endHour, final int millisPerSegment) {
        mStartHour = startHour;
        mEndHour = endHour;
        mMillisPerSegment = millisPerSegment;
    }

    /**
     * Only stores the sizes. The next layout and scroll pass use them.
     */
    public void setCellSize(int cellW, int cellH) {
        mCellW = cellW;
        mCellH = cellH;
    }

    /**
     * Works out which cells scrolled out and which scrolled in. For example, with a first cell of
     * 3 and 5 cells per screen, scrolling to first cell 5 gives an old last cell of 7 and a new
     * last cell of 9. Cells 3 and 4 are removed from the top and cells 8 and 9 are added. An
     * unchanged first cell changes nothing.
     */
    private void updateAppointmentsViews() {
        // The adapter has not been set yet, so there are no columns to update.
        if (mColumnsData == null) {
            return;
        }
        final int firstVisibleCellNew = getScrollY() / mCellH;
        final int lastVisibleCellNew = firstVisibleCellNew + mCellsInScreen - 1;
        final int lastVisibleCellOld = mFirstVisibleCell + mCellsInScreen - 1;

        if (mFirstVisibleCell < firstVisibleCellNew) {
            for (Column columnData : mColumnsData) {
                // remove cells from top
                for (int cell = mFirstVisibleCell; cell < firstVisibleCellNew; ++cell) {
                    removeViewsForCell(columnData, cell, DIRECTION_UP);
                }

                // add cells to bottom
                for (int cell = lastVisibleCellOld + 1; cell <= lastVisibleCellNew; ++cell) {
                    addViewsForCell(columnData, cell);
                }
            }

        } else if (mFirstVisibleCell > firstVisibleCellNew) {
            for (Column columnData : mColumnsData) {
                // add cells to top
                for (int cell = firstVisibleCellNew; cell < mFirstVisibleCell; ++cell) {
                    addViewsForCell(columnData, cell);
                }
                // remove cells from bottom
                for (int cell = lastVisibleCellNew + 1; cell <= lastVisibleCellOld; ++cell) {
                    removeViewsForCell(columnData, cell, DIRECTION_DOWN);
                }
            }
        }
        // Kept for the next scroll diff. mCellsInScreen is not recomputed here, only in onLayout.
        mFirstVisibleCell = firstVisibleCellNew;
    }

    /**
     * Attaches views for the items that overlap the cell and don't have a view yet. Normal items
     * are split across the width of their group, and canceled ones become markers at the column's
     * left edge.
     */
    private void addViewsForCell(Column columnData, int cell) {
        if ((columnData.data == null || columnData.data.length == 0) && (columnData.canceledAppointments == null || columnData.canceledAppointments.length==0)) {
            return;
        }
        // Cell times are measured from midnight of the day of the column's first item, either the
        // first normal item or, when there is none, the first canceled one.
        if (columnData.data != null && columnData.data.length != 0) {
            mCalendar.setTimeInMillis(columnData.data[0].getTimeStart());
        } else {
            mCalendar.setTimeInMillis(columnData.canceledAppointments[0].getTimeStart());
        }
        mCalendar.set(Calendar.HOUR_OF_DAY,0);
        mCalendar.set(Calendar.MINUTE,0);
        mCalendar.set(Calendar.SECOND,0);
        mCalendar.set(Calendar.MILLISECOND,0);
        // For example, with midnight M, a start hour of 8 and a 900000 ms segment, cell 4 starts
        // at M + 28800000 + 3600000, which is 9:00.
        final long timeStartCell = mCalendar.getTimeInMillis()+ mStartHour * 3600 * 1000 + cell * mMillisPerSegment;
        final long timeStopCell = timeStartCell + mMillisPerSegment;

        for (int g = 0; g < columnData.groups.length; ++g) {
            // Unpacks one group. A value of 0x00030005 gives a start of 3, a stop of 5 and a size
            // of 3.
            int groupStartIndex = (columnData.groups[g] >> 16) & 0xFFFF;
            int groupStopIndex = columnData.groups[g] & 0xFFFF;
            final int groupSize = groupStopIndex - groupStartIndex + 1;
            for (int i = groupStartIndex; i <= groupStopIndex; ++i) {
                final CalendarItemModel itemData = columnData.data[i];

                // An item that spans several cells is attached by the first of them. This check
                // keeps the other cells from adding a duplicate.
                if (columnData.views[i] != null) {
                    // already visible
                    continue;
                }

                // The test is inclusive at both ends, so an item that only touches the cell's edge
                // also gets a view here.
                if (itemData.getTimeStart() > timeStopCell ||
                        itemData.getTimeStop() < timeStartCell) {
                    // still not visible
                    continue;
                }

                // The pool is empty on the first layout or after populateAppointments, and then a
                // new view is created.
                CalendarItem v = (CalendarItem) mRecycler.popView(VIEW_TYPE_NORMAL);
                if (v == null) {
                    v = new CalendarItem(getContext());
                }
                columnData.views[i] = v;
                // Details are shown only in groups of at most three items and only for items
                // longer than CalendarView.MIN_TIMESPAN_WITH_DETAILS.
                v.setItem(itemData, groupSize <= 3 &&
                        itemData.getTimeStop()-itemData.getTimeStart()>CalendarView.MIN_TIMESPAN_WITH_DETAILS);
                // A recycled view may still carry a margin from its earlier use, so it is reset
                // first.
                v.setLeftMargin(0);
                // A canceled appointment that starts strictly inside the item changes the view. In
                // a lone-item group, details are turned on and the view is shifted right by
                // calendar_cell_margin_left. In a shared group, only the item at index 0 of the
                // column is checked, and a match turns its details off.
                if (groupStopIndex > groupStartIndex){
                    if (i == 0) {
                        for (CalendarItemModel canceledItem : columnData.canceledAppointments) {
                            if (canceledItem.getTimeStart() > itemData.getTimeStart() &&
                                    canceledItem.getTimeStart() < itemData.getTimeStop()){
                                v.setItem(itemData,false);
                            }
                        }
                    }
                } else {
                    for (CalendarItemModel canceledItem : columnData.canceledAppointments) {
                        if (canceledItem.getTimeStart() > itemData.getTimeStart() &&
                                canceledItem.getTimeStart() < itemData.getTimeStop()){
                            v.setItem(itemData,true);
                            v.setLeftMargin(getResources().getDimensionPixelSize(R.dimen.calendar_cell_margin_left));
                        }
                    }
                }
                // The column is split evenly across the group by integer division. For example,
                // with a cell width of 300, column 1 and a group of 3, the second item spans 400
                // to 500.
                final int left = columnData.position * mCellW + (i - groupStartIndex) * mCellW / groupSize;
                final int right = columnData.position * mCellW + (i + 1 - groupStartIndex) * mCellW / groupSize;
                // Top is measured from the start of cell 0, so it is in content coordinates. For
                // example, with a start hour of 8, 15-minute cells and a cell height of 60, an
                // item at 9:30 gets 5400000 × 60 / 900000 = 360 px, and a 45-minute item ends at
                // 540.
                int top = (int)(((itemData.getTimeStart() - (timeStartCell-cell*mMillisPerSegment)) * mCellH / mMillisPerSegment));
                int bottom = (int)(top + ((itemData.getTimeStop() - itemData.getTimeStart()) * mCellH / mMillisPerSegment));
                // An item that starts before the first cell is clamped to the top. Bottom was
                // already computed from the unclamped top, so the part before the start hour is
                // cut off.
                if (top < 0) {
                    top = 0;
                }
                // A zero or negative duration gives a zero-height view.
                if (bottom < top) {
                    bottom = top;
                }
                // attachViewToParent adds the view without requesting layout, so it is measured
                // and positioned right away. onScrollChanged never reruns onLayout.
                attachViewToParent(v, getChildCount(), new LayoutParams(right-left+1, bottom-top+1));
                v.measure(MeasureSpec.makeMeasureSpec(right-left+1, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bottom-top+1, MeasureSpec.EXACTLY));
                v.layout(left, top, right, bottom);
            }
        }

        // A canceled marker belongs only to the cell in which its start time falls, with both ends
        // inclusive.
        for (int i = 0 ; i < columnData.canceledAppointments.length; i++) {
            final CalendarItemModel itemData = columnData.canceledAppointments[i];
            if (columnData.canceledViews[i] != null) {
                //already visible
                continue;
            }
            if (itemData.getTimeStart() > timeStopCell ||
                    itemData.getTimeStart() < timeStartCell) {
                // still not visible
                continue;
            }
            // Only the first canceled item at a given start time gets a view, and it counts the
            // later ones. For example, three cancellations at 10:00 at indices 0, 1 and 2 make
            // index 0 show a count of 3, and indices 1 and 2 are skipped.
            boolean sharesEarlierStart = false;
            for (int j = 0; j<i; ++j) {
                if (itemData.getTimeStart() == columnData.canceledAppointments[j].getTimeStart()) {
                    sharesEarlierStart = true;
                    break;
                }
            }
            if (sharesEarlierStart) {
                continue;
            }
            CanceledItem v = (CanceledItem) mRecycler.popView(VIEW_TYPE_CANCELED);
            if (v == null) {
                v = new CanceledItem(getContext());
            }
            int count = 1;
            for (int j = i + 1; j<columnData.canceledAppointments.length; ++j) {
                if (columnData.canceledAppointments[j].getTimeStart() == itemData.getTimeStart()) {
                    ++count;
                }
            }
            v.setCount(count);
            columnData.canceledViews[i] = v;
            v.setItem(itemData);
            // Markers sit at the column's left edge, and their top is computed the same way as for
            // normal items.
            final int left = columnData.position * mCellW;
            final int right = left + mCellH;
            final int top = (int)((itemData.getTimeStart() - (timeStartCell-cell*mMillisPerSegment)) * mCellH / (mMillisPerSegment));
            final int bottom = top + mCellH;
            attachViewToParent(v,getChildCount(),new LayoutParams(v.getWidth(),v.getHeight()));
            v.measure(MeasureSpec.makeMeasureSpec(27,MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(27,MeasureSpec.EXACTLY));
            v.setLayerType(LAYER_TYPE_SOFTWARE,null);
            v.layout(left, top, right, bottom);
        }
    }

    /**
     * Scrolling triggers the incremental update rather than a full layout.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        updateAppointmentsViews();
    }

    /**
     * Detaches views for a cell that left the screen, but only for items that don't reach into the
     * part still visible. For example, with an UP direction and a 9:00 to 9:15 cell, an item from
     * 9:00 to 10:00 stays and one from 8:50 to 9:10 is removed. With DOWN, only items starting
     * after the cell's start are removed.
     */
    private void removeViewsForCell(Column columnData, int cell, int direction) {
        if ((columnData.data == null || columnData.data.length == 0) && (columnData.canceledAppointments == null || columnData.canceledAppointments.length==0)) {
            return;
        }
        if (columnData.data != null && columnData.data.length != 0) {
            mCalendar.setTimeInMillis(columnData.data[0].getTimeStart());
        } else {
            mCalendar.setTimeInMillis(columnData.canceledAppointments[0].getTimeStart());
        }
        mCalendar.set(Calendar.HOUR_OF_DAY,0);
        mCalendar.set(Calendar.MINUTE,0);
        mCalendar.set(Calendar.SECOND,0);
        mCalendar.set(Calendar.MILLISECOND,0);
        final long timeStartCell = mCalendar.getTimeInMillis()+ mStartHour * 3600 * 1000 + cell * mMillisPerSegment;
        final long timeStopCell = timeStartCell + mMillisPerSegment;

        for (int g = 0; g < columnData.groups.length; ++g) {
            int groupStartIndex = (columnData.groups[g] >> 16) & 0xFFFF;
            int groupStopIndex = columnData.groups[g] & 0xFFFF;
            for (int i = groupStartIndex; i <= groupStopIndex; ++i) {
                final CalendarItemModel itemData = columnData.data[i];

                boolean needRemove =
                        columnData.views[i] != null &&
                                itemData.getTimeStart() < timeStopCell &&
                                itemData.getTimeStop() > timeStartCell;

                if (needRemove) {
                    switch (direction) {
                        case DIRECTION_UP: {
                            // visible alredy, scrolling down -> check if we need to remove it from top
                            needRemove = itemData.getTimeStop() < timeStopCell;
                            break;
                        }

                        case DIRECTION_DOWN: {
                            // visible alredy, scrolling up -> check if we need to remove it from bottom
                            needRemove = itemData.getTimeStart() > timeStartCell;
                            break;
                        }
                    }
                }

                if (needRemove) {
                    // The slot is cleared before the view is pooled, so addViewsForCell can attach
                    // the item again when it scrolls back. The view is removed with animate set to
                    // false and without a layout request.
                    CalendarItem view = columnData.views[i];
                    columnData.views[i] = null;
                    mRecycler.pushView(view,VIEW_TYPE_NORMAL);
                    detachViewFromParent(view);
                    removeDetachedView(view, false);
                }
            }
        }
        // Canceled markers go through the same overlap test and the same edge rule before they are
        // pooled.
        for (int i = 0 ; i<columnData.canceledAppointments.length; ++i) {
            final CalendarItemModel itemData = columnData.canceledAppointments[i];
            boolean needRemove =
                    columnData.canceledViews[i] != null &&
                            itemData.getTimeStart() < timeStopCell &&
                            itemData.getTimeStop() > timeStartCell;

            if (needRemove) {
                switch (direction) {
                    case DIRECTION_UP: {
                        // visible alredy, scrolling down -> check if we need to remove it from top
                        needRemove = itemData.getTimeStart() < timeStopCell;
                        break;
                    }

                    case DIRECTION_DOWN: {
                        // visible alredy, scrolling up -> check if we need to remove it from bottom
                        needRemove = itemData.getTimeStart() > timeStartCell;
                        break;
                    }
                }
            }

            if (needRemove) {
                CanceledItem view = columnData.canceledViews[i];
                columnData.canceledViews[i] = null;
                mRecycler.pushView(view,VIEW_TYPE_CANCELED);
                detachViewFromParent(view);
                removeDetachedView(view, false);
            }
        }
    }

    /**
     * Matches by identity, so the caller must pass the same model instance the adapter supplied.
     * Canceled items are never matched. When the item has no attached view, only a redraw is
     * posted.
     */
    public void selectItem(int column, CalendarItemModel item) {
        if (mColumnsData == null || column < 0 || column >= mColumnsData.length) {
            return;
        }

        final Column columnData = mColumnsData[column];
        for (int i = 0; i < columnData.data.length; ++i) {
            if (item == columnData.data[i]) {
                // the item may not have a view while it is scrolled out of screen
                if (columnData.views[i] != null) {
                    columnData.views[i].setHighlighted(true);
                }
                break;
            }
        }
        postInvalidate();
    }

    /**
     * Clears the highlight only on the views that are currently attached.
     */
    public void clearSelection() {
        if (mColumnsData == null) {
            return;
        }
        for (Column columnData : mColumnsData) {
            for (CalendarItem v : columnData.views) {
                if (v != null) {
                    v.setHighlighted(false);
                }
            }
        }
        postInvalidate();
    }

    /**
     * Holds one column's sorted items, its overlap groups and the view slots. views[i] belongs to
     * data[i] and canceledViews[i] to canceledAppointments[i], and null means not attached.
     */
    private class Column {

        public final int position;
        public final CalendarItemModel[] data;
        public final CalendarItemModel[] canceledAppointments;
        public final int[] groups;
        public final CalendarItem[] views;
        public final CanceledItem[] canceledViews;

        public Column(int position, CalendarItemModel[] data,CalendarItemModel[] canceledAppointments) {
            this.position = position;
            this.data = data;
            this.canceledAppointments = canceledAppointments;
            // Sorts the passed array in place by start, then by stop. The group sweep below
            // depends on this order.
            Arrays.sort(this.data, new Comparator<CalendarItemModel>() {
                @Override public int compare(CalendarItemModel lhs, CalendarItemModel rhs) {
                    final int startTimeCompare = (int) (lhs.getTimeStart() - rhs.getTimeStart());
                    final int stopTimeCompare = (int) (lhs.getTimeStop() - rhs.getTimeStop());
                    return startTimeCompare == 0 ? stopTimeCompare : startTimeCompare;
                }
            });

            // each group packs its start index in the high 16 bits and its stop index in the low 16 bits
            int[] intermediateGroups = new int[data.length];
            int groupCount = 0;
            int groupStartIndex = -1;
            long latestTimeStop = 0;
            // An item starts a new group when it begins at or after the latest stop seen so far.
            // For example, A from 9:00 to 10:00, B from 9:30 to 9:45 and C from 10:00 to 11:00
            // give groups 0x00000001 for A and B, and 0x00020002 for C. Indices must fit in 16
            // bits, so at most 65535.
            for (int i = 0; i < data.length; ++i) {
                final CalendarItemModel itemData = data[i];
                if (itemData.getTimeStart() >= latestTimeStop) {
                    if (groupStartIndex >= 0) {
                        // close previous group
                        intermediateGroups[groupCount++] = (groupStartIndex << 16) & 0xFFFF0000 |
                                (0xFFFF & (i-1));
                    }
                    groupStartIndex = i;
                }
                latestTimeStop = Math.max(latestTimeStop, itemData.getTimeStop());
            }
            // Empty data leaves groupStartIndex at -1, so no groups are produced.
            if (groupStartIndex >= 0) {
                // close last group
                intermediateGroups[groupCount++] = (groupStartIndex << 16) & 0xFFFF0000 |
                        (data.length -1 & 0xFFFF);
            }
            // Trims the scratch array to the number of groups actually found.
            groups = new int[groupCount];
            System.arraycopy(intermediateGroups, 0, groups, 0, groupCount);

            // All slots start empty, and the first layout fills them.
            views = new CalendarItem[data.length];
            canceledViews = new CanceledItem[this.canceledAppointments.length];
        }

    }

    /**
     * Returning true routes every touch to this container, so item views never get touch events
     * and taps are resolved in one place.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        return true;
    }



    /**
     * Fills the list with the column's canceled items whose start lies in the tapped cell, from
     * its start inclusive to its stop exclusive. The caller reads only the list.
     */
    private int getCanceledItems(int x,int cell, List<CalendarItemModel> itemList) {
        itemList.clear();
        int column = x/mCellW;
        // For example, with hours 8 to 20 and a 1800000 ms segment, the limit is 13 × 3600000 /
        // 1800000 = 26, so cells 0 to 26 are accepted.
        if (column<0 || mColumnsData == null || column>=mColumnsData.length || cell<0 ||
                cell > (mEndHour-mStartHour+1)*3600*1000/mMillisPerSegment){
            return -1;
        }
        Column columnData = mColumnsData[column];
        if (columnData.canceledAppointments == null || columnData.canceledAppointments.length == 0){
            return -1;
        }

        mCalendar.setTimeInMillis(columnData.canceledAppointments[0].getTimeStart());
        mCalendar.set(Calendar.HOUR_OF_DAY,0);
        mCalendar.set(Calendar.MINUTE,0);
        mCalendar.set(Calendar.SECOND,0);
        mCalendar.set(Calendar.MILLISECOND,0);

        long timeStartCell = mCalendar.getTimeInMillis() + mStartHour * 3600 * 1000 + cell * mMillisPerSegment;
        long timeStopCell = timeStartCell + mMillisPerSegment;

        for (int i = 0 ; i < columnData.canceledAppointments.length; i++) {
            final CalendarItemModel itemData = columnData.canceledAppointments[i];
            if (itemData.getTimeStart() >= timeStopCell ||
                    itemData.getTimeStart() < timeStartCell) {
                // not in this cell
                continue;
            }
            itemList.add(itemData);
        }
        return -1;
    }

    /**
     * Finds the first group, in sorted order, with an item overlapping the cell and puts the whole
     * group in the list. It then returns the slot under the tap if that item also overlaps the
     * cell, and -1 otherwise or when nothing matches.
     */
    private int getItems(int x, int cell,List<CalendarItemModel> itemList) {
        itemList.clear();
        int column = x/mCellW;
        if (column<0 || mColumnsData == null || column>=mColumnsData.length || cell<0 ||
                cell > (mEndHour-mStartHour+1)*3600*1000/mMillisPerSegment){
            return -1;
        }
        Column columnData = mColumnsData[column];
        if (columnData.data == null || columnData.data.length == 0){
            return -1;
        }

        mCalendar.setTimeInMillis(columnData.data[0].getTimeStart());
        mCalendar.set(Calendar.HOUR_OF_DAY,0);
        mCalendar.set(Calendar.MINUTE,0);
        mCalendar.set(Calendar.SECOND,0);
        mCalendar.set(Calendar.MILLISECOND,0);

        long timeStartCell = mCalendar.getTimeInMillis() + mStartHour * 3600 * 1000 + cell * mMillisPerSegment;
        long timeStopCell = timeStartCell + mMillisPerSegment;
        for (int g = 0; g < columnData.groups.length; ++g) {
            int groupStartIndex = (columnData.groups[g] >> 16) & 0xFFFF;
            int groupStopIndex = columnData.groups[g] & 0xFFFF;
            for (int i = groupStartIndex; i <= groupStopIndex; ++i) {
                final CalendarItemModel itemData = columnData.data[i];
                if (!(itemData.getTimeStart() < timeStopCell &&
                        itemData.getTimeStop() > timeStartCell)) {
                    continue;
                }
                // List index k is data[groupStart + k], the same order as the horizontal split in
                // addViewsForCell.
                for (int j = groupStartIndex ; j<=groupStopIndex; j++) {
                    itemList.add(columnData.data[j]);
                }
                // For example, with a cell width of 300, x = 750 falls in column 2 at offset 150,
                // and a group of 3 gives slot 150 × 3 / 300 = 1.
                int index = x % mCellW;
                int itemInCellNumber = index * itemList.size() / mCellW;
                CalendarItemModel item = itemList.get(itemInCellNumber);
                if (item.getTimeStart()<timeStopCell && item.getTimeStop()>timeStartCell){
                    return itemInCellNumber;
                } else {
                    return -1;
                }
            }
        }
        return -1;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The scroll offset is added so that the column and cell come from content
            // coordinates.
            float x = getScrollX() + e.getX();
            float y = getScrollY() + e.getY();
            int column = (int) (x/mCellW);
            int cell = (int) (y/mCellH);
            final ArrayList<CalendarItemModel> itemsList = new ArrayList<>();
            int selectedItem = getItems((int)x,cell,itemsList);
            final List<CalendarItemModel> canceledItemsList = new ArrayList<>();
            getCanceledItems((int)x,cell,canceledItemsList);
            // The point stays in view coordinates, unlike x and y.
            Point point = new Point((int)e.getX(),(int)e.getY());
            // The canceled list is flagged when a cancellation starts in this cell and the tap
            // lands within 40 px of the column's left edge. For example, with a cell width of 300
            // in column 1, x must be below 340.
            boolean isCanceledWindowShown = !canceledItemsList.isEmpty() && x < mCellW*column + 40;
            // The time passed is an offset from midnight, not an absolute time. For example, with
            // a start hour of 8, a 900000 ms segment and cell 4, it is 28800000 + 3600000 =
            // 32400000.
            mCalendarView.performCellClick(column,cell,mStartHour * 3600 * 1000 + mMillisPerSegment * cell,itemsList,selectedItem,canceledItemsList,isCanceledWindowShown,point);
            return true;
        }
    }

}
