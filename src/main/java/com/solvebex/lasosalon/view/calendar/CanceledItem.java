/*
 * Shows how many canceled items there are, as the count followed by "X" (for example "2X").
 * setItem only stores the model and does not change the display.
 */
package com.solvebex.lasosalon.view.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.models.CalendarItemModel;

class CanceledItem extends FrameLayout {

	private CalendarItemModel mItem;
	/**
	 * Starts at 1, but the text is written only by setCount.
	 */
	private int mCount = 1;
	private TextView mCanceledNumber;
	
	public CanceledItem(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.canceled_item, this, true);

		mCanceledNumber = (TextView) findViewById(R.id.canceled_number);				
	}
	
	public void setItem(CalendarItemModel item) {
		mItem = item;
	}
	
	public void setCount(int count) {
		mCount = count;
		mCanceledNumber.setText(String.valueOf(mCount) + "X");
	}
}
