/*
 * Shows a scrollable time grid of columns. It has four children: a header bar of column headers,
 * an hour bar down the left, an inner container for the items, and an optional corner navigation
 * view from the adapter. onMeasure and onLayout size these around the hour bar width and the
 * header height, and work out one cell width shared by the header, the container and the Grid,
 * which paints the background in onDraw. Touches seen in onInterceptTouchEvent drive
 * internalScrollTo, which clamps the scroll offsets and passes them to the children. Flings run a
 * Scroller that a self-reposting Handler steps. Adapter changes trigger a relayout and a redraw.
 */
package com.solvebex.lasosalon.view.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.models.CalendarColumn;
import com.solvebex.lasosalon.models.CalendarItemModel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CalendarView extends ViewGroup {

	/**
	 * GestureDetector reports velocities in pixels per second. A horizontal fling must be faster
	 * than this to reach the listener.
	 */
	private static final float FLING_MINIMUM_X_VELOCITY = 700;

    public static final int MIN_TIMESPAN_WITH_DETAILS = 300000; 

    public static final int MIN_ITEMS_PER_COLUMN_WITH_DETAILS = 3;

	/**
	 * A fling counts as horizontal only when |velocityX / velocityY| is above this ratio, for
	 * example 900 / 500 = 1.8.
	 */
	private static final float FLING_AXIS_RATIO = 1.5f;

	private static final int NUMBER_OF_SEGMENTS_IN_HOUR = 4;

	/**
	 * 900000 ms is 15 minutes, which is one hour split into NUMBER_OF_SEGMENTS_IN_HOUR segments.
	 */
	private static final int MILLIS_PER_SEGMENT = 900000;
	
	private int mCellW;
	private int mCellH;
	
	private int mStartHour;
	private int mEndHour;

	private Context mContext;

	private HourBar mHourBar;
	private HeaderBar mHeaderBar;
	private InnerCalendarContainer mContainer;
	private View mNavigationView;
	private CalendarViewListener mCalendarViewListener;
	
	private Grid mGrid;
	
	private final Paint mLinePaint;

	private GestureDetector mGestureDetector;

	private int mScrollX;
	private int mScrollY;

	private Scroller mScroller;
	
	/**
	 * Each message advances the scroller one step, applies the position, and queues the next
	 * message. The loop stops once computeScrollOffset returns false, either because the fling has
	 * ended or because it was force-finished.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mScrollHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mScroller.computeScrollOffset()) {
				internalScrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				mScrollHandler.sendEmptyMessage(0);
			}
		}
	}; 
	
	/**
	 * Both callbacks relayout and redraw, so a changed column count resizes the cells and the
	 * grid.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			requestLayout();
			invalidate();
		}				
	};

	private Adapter mAdapter;

	/**
	 * Resource cell width; onLayout may widen it to fill the view.
	 */
	private final int mDefaultCellWidth;
	
	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		mGestureDetector = new GestureDetector(mContext, new GestureListener());
		mCellH = getResources().getDimensionPixelSize(R.dimen.calendar_cell_height);
		mDefaultCellWidth = getResources().getDimensionPixelSize(R.dimen.calendar_cell_width);
		
		
		
		mHourBar = new HourBar(context);
		mGrid = new Grid(context);		
		mHeaderBar = new HeaderBar(context);
		mContainer = new InnerCalendarContainer(this);

		// Children draw in the order they are added, so the container is drawn first and the hour
		// bar and header are painted over any scrolled content.
		addView(mContainer);
		addView(mHourBar);
		addView(mHeaderBar);
		
		// A ViewGroup skips onDraw by default, and onDraw is needed here to paint the grid.
		setWillNotDraw(false);
		
		mLinePaint = new Paint();
		mLinePaint.setColor(getResources().getColor(R.color.calendar_grid_view));
		mLinePaint.setStrokeWidth(getResources().getDimension(R.dimen.calendar_grid_line_width));
		
		mScroller = new Scroller(context);		
	}

	/**
	 * The point arrives in container coordinates and is shifted in place by the container's offset
	 * into this view's coordinates. The caller's Point object is changed, and only when a listener
	 * is set.
	 */
	void performCellClick(int column, int row, long startTime, List<CalendarItemModel> items, int foregroundIndex, List<CalendarItemModel> backgroundItems, boolean isBackground, Point point ) {
		if (mCalendarViewListener != null) {
			point.set(mContainer.getLeft() + point.x, mContainer.getTop() + point.y);
			mCalendarViewListener.onCellClick(column, row, startTime, items, foregroundIndex, backgroundItems, isBackground, point);
		}
	}

	public void selectItem(int column, int segment, CalendarItemModel item) {
		if (item == null) {
			// No item: select the empty grid cell
			mGrid.setSelectedCell(segment, column);
			invalidate();
		} else {
			mContainer.selectItem(column, item);		
		}
	}

	public void clearSelection() {
		// A segment and column of -1 clear the grid cell selection.
		mGrid.setSelectedCell(-1, -1);
		mContainer.clearSelection();
		invalidate();
	}
		
	public void setCalendarViewListener(CalendarViewListener listener) {
		this.mCalendarViewListener = listener;
	}

	public CalendarViewListener getCalendarViewListener() {
		return mCalendarViewListener;
	}

	/**
	 * The children get the new adapter first. The observer is then moved from the old adapter to
	 * the new one, and the corner navigation view is replaced. Passing null detaches everything.
	 */
	public void setAdapter(Adapter adapter) {
		mHeaderBar.setAdapter(adapter);
		mContainer.setAdapter(adapter);
		mHourBar.setAdapter(adapter);
		
		if (mAdapter != null) {
			mAdapter.unregisterObserver(mObserver);
		}
		
		if(mNavigationView != null) {
			removeView(mNavigationView);
		}
		
		mAdapter = adapter;
		
		if (mAdapter != null) {
			mAdapter.registerObserver(mObserver);
			mNavigationView = mAdapter.getNavigationView(this);
			if (mNavigationView != null) {
				addView(mNavigationView);
			}
		}
	}

	public Adapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Only a layout is requested, because the hour bar, container and grid receive the range in
	 * onLayout.
	 */
	public void setHourRange(int startHour, int endHour) {
		mStartHour = startHour;
		mEndHour = endHour;
		
		requestLayout();
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// With no adapter or no columns, nothing is drawn, children included.
		if (mAdapter == null || mAdapter.getColumnsCount() <= 0) {
			return;
		}

		super.dispatchDraw(canvas);                

		//Draw Lines
		float x = mHourBar.getRight() - mLinePaint.getStrokeWidth() / 2;
		float y = mHeaderBar.getBottom() - mLinePaint.getStrokeWidth() / 2;

		canvas.drawLine(x, 0, x, getHeight(), mLinePaint);
		canvas.drawLine(0, y, getWidth(), y, mLinePaint);		
	}



	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mAdapter == null || mAdapter.getColumnsCount() <= 0) {
			return;
		}
		
		canvas.save();
		// For example, with an hour bar 60 wide and mScrollX 100, the canvas moves -40 in x. The
		// grid then draws in content coordinates and is given the visible rectangle.
		canvas.translate(mHourBar.getWidth() - mScrollX,
				mHeaderBar.getHeight() - mScrollY);
		
		
		mGrid.draw(canvas, mScrollX, mScrollY, mScrollX + getWidth(),mScrollY + getHeight());
		canvas.restore();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The hour bar picks its own width at full height. The header gets the remaining width,
		// and the container gets the remaining width and height. The navigation view fills exactly
		// the corner of hour bar width by header height.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		mHourBar.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
						 MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));

		mHeaderBar.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - mHourBar.getMeasuredWidth(), MeasureSpec.EXACTLY), 
                           MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		mContainer.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - mHourBar.getMeasuredWidth(), MeasureSpec.EXACTLY), 
				           MeasureSpec.makeMeasureSpec(getMeasuredHeight() - mHeaderBar.getMeasuredHeight(), MeasureSpec.EXACTLY));

		if (mNavigationView != null) {
			mNavigationView.measure(MeasureSpec.makeMeasureSpec(mHourBar.getMeasuredWidth(), MeasureSpec.EXACTLY), 
                                    MeasureSpec.makeMeasureSpec(mHeaderBar.getMeasuredHeight(), MeasureSpec.EXACTLY));
		}

	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// For example, with a default width of 100, a view 700 wide and an hour bar 60 wide, three
		// columns need 300 < 640, so each gets 640 / 3 = 213. Seven columns always get 640 / 7 =
		// 91. Otherwise the default is kept and the columns scroll sideways.
		mCellW = mDefaultCellWidth;
        
		// The hour bar's measured width is used, because it is laid out only below.
		if(mAdapter != null && mAdapter.getColumnsCount() > 0 && mAdapter.getColumnsCount() * mCellW < getWidth() - mHourBar.getMeasuredWidth()) {
			mCellW = (getWidth() - mHourBar.getMeasuredWidth()) / mAdapter.getColumnsCount();
		} else if(mAdapter != null && mAdapter.getColumnsCount() == 7) {
			mCellW = (getWidth() - mHourBar.getMeasuredWidth()) / mAdapter.getColumnsCount();
		}

        // The header needs the cell width before it is laid out.
        mHeaderBar.setCellWidth(mCellW);
        mHeaderBar.layout(mHourBar.getMeasuredWidth(), 0, getMeasuredWidth(), mHeaderBar.getMeasuredHeight());
        
		mHourBar.set(mCellH, mStartHour, mEndHour, NUMBER_OF_SEGMENTS_IN_HOUR);
		mHourBar.layout(0, mHeaderBar.getMeasuredHeight(), mHourBar.getMeasuredWidth(), getMeasuredHeight());

		mContainer.setCellSize(mCellW, mCellH);		
		mContainer.set(mStartHour, mEndHour, MILLIS_PER_SEGMENT);
		// getRight and getBottom are valid only because the hour bar and the header were laid out
		// just above, so this order must stay.
		mContainer.layout(mHourBar.getRight(), mHeaderBar.getBottom(), getWidth(), getHeight());

		mGrid.set(mCellW, mCellH, mStartHour, mEndHour, NUMBER_OF_SEGMENTS_IN_HOUR, mAdapter);
		
		if (mNavigationView != null) {
			mNavigationView.layout(0, 0, mNavigationView.getMeasuredWidth(), mNavigationView.getMeasuredHeight());
		}
	}
        
    private void internalScrollTo(float x, float y) {        
    	
    	// The largest x is header full width + hour bar width - view width. For example, 1000 + 60
    	// - 700 = 360. The lower bound is checked second, so content narrower than the view pins x
    	// to 0.
    	if (x + getWidth() > mHeaderBar.getFullWidth() + mHourBar.getWidth()) {
    		x = mHeaderBar.getFullWidth() - getWidth() + mHourBar.getWidth();
    	}
    	
    	if (x < 0) {
    		x = 0;
    	}
    	
    	if (y + getHeight() > mHourBar.getFullHeight() + mHeaderBar.getHeight()) {
    		y = mHourBar.getFullHeight() + mHeaderBar.getHeight() - getHeight();
    	}
    	
    	if (y < 0) {
    		y = 0;
    	}
    	
		mScrollX = (int) x;
		mScrollY = (int) y;
		
		// The header follows only the horizontal offset and the hour bar only the vertical one, so
		// each stays aligned with the container.
		mHeaderBar.scrollTo(mScrollX, 0);
		mHourBar.scrollTo(0, mScrollY);
		mContainer.scrollTo(mScrollX, mScrollY);
    }
	
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			mScroller.forceFinished(false);
			// Scroll distances are the previous position minus the current one, so adding them
			// moves the content with the finger.
			internalScrollTo(mScrollX + distanceX, mScrollY + distanceY);			
			return true;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			
			// The velocities are negated because the scroll offset moves against the finger. The
			// bounds match the limits used in internalScrollTo.
			mScroller.fling(mScrollX, mScrollY, 
					(int)(-velocityX), (int)(-velocityY),
					0, (int)(mHeaderBar.getFullWidth() + mHourBar.getWidth() - getWidth()),
					0, (int)(mHourBar.getFullHeight() + mHeaderBar.getHeight() - getHeight()));
			
			mScrollHandler.sendEmptyMessage(0);

			// mScrollX still holds the position from before the fling here, because the handler
			// message has not run yet. A rightward fling at the left edge reports false, and a
			// leftward fling at the right edge reports true.
			if (velocityY == 0 || (Math.abs(velocityX / velocityY) > FLING_AXIS_RATIO)) {
				if (Math.abs(velocityX) > FLING_MINIMUM_X_VELOCITY) {				
					if (mScrollX <= 0 && velocityX > 0) {
						if (mCalendarViewListener != null) {
							mCalendarViewListener.onHorizontalFling(false);
						}
					} else if (mScrollX >= (int)(mHeaderBar.getFullWidth() + mHourBar.getWidth() - getWidth()) && velocityX < 0) {
						if (mCalendarViewListener != null) {
							mCalendarViewListener.onHorizontalFling(true);
						}
					}
				}
			}
			
			return true;
		}
	}
	
	/**
	 * The detector only watches the events, and returning false lets the children still receive
	 * every touch. A down event stops any running fling at once.
	 */
	public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {		
		
		mGestureDetector.onTouchEvent(ev);
		
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mScroller.forceFinished(true);
		}
		
		return false;		
	};

	/**
	 * True whenever the view is scrolled below the top.
	 */
	public boolean canScrollUp() {
		return mScrollY > 0;
	}

	public void resetScroll() {
		mScrollX = 0;
		mScrollY = 0;
		// Pushes the zero offsets to the header, the hour bar and the container.
		internalScrollTo(0, 0);
	}
	
    public interface CalendarViewListener {
        public void onCellClick(int column, int row, long startTime, List<CalendarItemModel> items, int foregroundIndex, List<CalendarItemModel> backgroundItems, boolean isBackground, Point point);
        /**
         * True when the fling happened at the right edge, false at the left edge.
         */
        public void onHorizontalFling(boolean horizontalGoRight);
    }

    public abstract static class Adapter {
    	
    	/**
    	 * A set, so registering the same observer twice still gives it one callback per change.
    	 */
    	private final Set<DataSetObserver> mObservers = new HashSet<DataSetObserver>();
    	
    	public void registerObserver(DataSetObserver observer) {
    		mObservers.add(observer);
    	}
    	
		public void unregisterObserver(DataSetObserver observer) {
			mObservers.remove(observer);
		}
    	
		/**
		 * Only onChanged is sent; onInvalidated is never called from here.
		 */
		public void notifyDataSetChanged() {
			for (DataSetObserver observer : mObservers) {
				observer.onChanged();
			}
		}
		
    	public abstract int getColumnsCount();
    	public abstract CalendarColumn getElementsForColumn(int column);

    	public abstract View getHeaderView(int column, View convertView, ViewGroup parent);
    	public abstract View getNavigationView(ViewGroup parent);
    }

}
