/*
 * Renders one calendar entry: the layout is inflated once, and setItem then fills it for whichever
 * model it is given, choosing the private filler from the item type code. For an appointment, the
 * status picks the background, the client status picks the check icon, and up to three service
 * names are joined into one line. For extra time, only the title is shown on a grey background.
 * setHighlighted toggles a flag that dispatchDraw reads to paint an outline over the finished
 * children.
 */
package com.solvebex.lasosalon.view.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvebex.lasosalon.R;
import com.solvebex.lasosalon.models.Appointment;
import com.solvebex.lasosalon.models.AppointmentService;
import com.solvebex.lasosalon.models.CalendarItemModel;
import com.solvebex.lasosalon.models.Client;
import com.solvebex.lasosalon.models.ExtraTime;
import com.solvebex.lasosalon.models.Service;

import java.util.List;

class CalendarItem extends FrameLayout {

	private RelativeLayout mLayout;
	private TextView mServices;
	private TextView mClientName;	
	private ImageView mIconView;
	private CalendarItemModel mItem;
	
	/**
	 * Stroke-only paint whose width matches the grid line width, so the selection outline is as
	 * thick as the calendar grid lines.
	 */
	private final Paint mSelectionPaint;
	
	private boolean mIsHighlighted;

	public CalendarItem(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.calendar_item, this, true);
		
		mLayout = (RelativeLayout) findViewById(R.id.calendar_view);
		mIconView = (ImageView) findViewById(R.id.icon);
		mClientName = (TextView) findViewById(R.id.name);
		mServices = (TextView) findViewById(R.id.services);
		
		mSelectionPaint = new Paint();
		mSelectionPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.calendar_grid_line_width));
		mSelectionPaint.setColor(getResources().getColor(R.color.list_selection));		
		mSelectionPaint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Only the left margin is set; the top, right and bottom margins are zeroed. The cast holds
	 * because the layout is inflated into this FrameLayout.
	 */
	public void setLeftMargin(int margin) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLayout.getLayoutParams();
		params.setMargins(margin, 0, 0, 0);
	}
	
	/**
	 * The highlight flag is cleared so a reused view does not keep an earlier outline. An item
	 * type other than these two cases leaves the child views as they were. Each cast assumes the
	 * model object matches its type code.
	 */
	public void setItem(CalendarItemModel item, boolean shouldShowDetails) {
		mItem = item;		
		mIsHighlighted = false;
		switch (item.getItemType()) {
		case CalendarItemModel.TYPE_APPOINTMENT:
			setAppointment((AppointmentService) mItem, shouldShowDetails);
			break;
		case CalendarItemModel.TYPE_EXTRA_TIME:
			setExtraTime((ExtraTime) mItem, shouldShowDetails);
			break;
		}
	}
	
	private void setAppointment(AppointmentService appointment, boolean shouldShowDetails) {
		// Hidden details use INVISIBLE rather than GONE, so the fields still take up their space
		// in the layout.
		mIconView.setVisibility(shouldShowDetails ? View.VISIBLE : View.INVISIBLE);
		mClientName.setVisibility(shouldShowDetails ? View.VISIBLE : View.INVISIBLE);
		mServices.setVisibility(shouldShowDetails ? View.VISIBLE : View.INVISIBLE);
		
	    int status = appointment.getAppointment().getStatus();
	    // An active status gives blue, a confirmed status gives green, and every other status
	    // gives grey.
	    switch (status) {
	    case Appointment.STATUS_ACTIVE:
	        this.setBackgroundResource(R.drawable.cal_back_blue);
	        break;
	    case Appointment.STATUS_CONFIRMED:
	    	this.setBackgroundResource(R.drawable.cal_back_green);
	        break;
	    default:
	    	this.setBackgroundResource(R.drawable.cal_back_grey);
	    }
	    
	    int clientStatus = appointment.getAppointment().getClientStatus();
	    // An unknown client status hides the icon with GONE, even when details are shown. Any
	    // status not listed keeps the previous icon image and visibility.
	    switch (clientStatus) {
	        case Appointment.CLIENT_STATUS_DID_SHOW:
	        	mIconView.setImageResource(R.drawable.ic_client_check);
	            break;
	        case Appointment.CLIENT_STATUS_DID_NOT_SHOW:
	        	mIconView.setImageResource(R.drawable.ic_client_uncheck);
	            break;
	        case Appointment.CLIENT_STATUS_UNKNOWN:
	        	mIconView.setVisibility(View.GONE);
	            break;
	    }
	    
	    Client client = appointment.getAppointment().getClient();
	    // When the appointment has no client, the name text is not changed.
	    if (client != null) {
	    	mClientName.setText(client.getName());
	    }
	    
	    StringBuilder servicesBuilder = new StringBuilder();

	    List<Service> services = appointment.getServices();
	    
	    // At most the first three services are used. A null entry still adds a separator, so [A,
	    // null, B] gives "A, , B".
	    for (int i = 0; i < services.size() && i < 3; i++) {
	    	Service service = services.get(i);
	    	if (service != null) {
	    		servicesBuilder.append(service.getName());
	    	}
	    	servicesBuilder.append(", ");
	    }
	    
	    // Each loop pass appends at least the two-character separator, so the builder is non-empty
	    // exactly when the loop ran, and this removes the trailing ", ". An empty list gives empty
	    // text.
	    if (servicesBuilder.length() > 0) {
	    	servicesBuilder.delete(servicesBuilder.length() - 2, servicesBuilder.length());
	    }
	    
	    mServices.setText(servicesBuilder.toString());	    
	}
	
	/**
	 * Extra time reuses the name field for its title and hides the icon and the services line
	 * completely.
	 */
	private void setExtraTime(ExtraTime extraTime, boolean shouldShowDetails) {
	    this.setBackgroundResource(R.drawable.cal_back_grey);
	    mIconView.setVisibility(View.GONE);
	    mClientName.setVisibility(shouldShowDetails ? View.VISIBLE : View.INVISIBLE);
	    mServices.setVisibility(View.GONE);
	    mClientName.setText(extraTime.getTitle());			
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The children are drawn first, so the outline lies on top of them.
		super.dispatchDraw(canvas);
		
		if (mIsHighlighted) {
			canvas.drawRect(1, 1, getWidth(), getHeight(), mSelectionPaint);
		}
	}

	/**
	 * Redraws this view when the flag changes, so the outline shows or goes at once.
	 */
	public void setHighlighted(boolean isHighlighted) {
		// Redraws only when the flag actually changes.
		if (mIsHighlighted != isHighlighted) {
			mIsHighlighted = isHighlighted;
			invalidate();
		}
	}
}
