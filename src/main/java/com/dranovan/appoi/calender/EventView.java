/*
 * Switches a ViewFlipper between the event list and a no-event page. loadInit shows the list and
 * refreshes EventViewListView, whose loadEndEmpty calls toNoEvent.
 */
package com.dranovan.appoi.calender;

import android.view.View;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.dranovan.appoi.CalendarActivity;
import com.dranovan.appoi.R;

public class EventView {
	/**
	 * Child indexes of vfEvent. They must match the order of the flipper's children in the layout.
	 */
	public static final int VIEW_FIXED_INDEX_EVENT_LIST = 0;
	public static final int VIEW_FIXED_INDEX_NO_EVENT = 1;

	CalendarActivity context;
	EventViewListView eventViewListView;
	View calEvent;
	
	ViewFlipper vfEvent;
	ListView listviewEvent;
	
	public EventView(CalendarActivity context, View calEvent){
		this.context = context;
		this.calEvent = calEvent;
		
		vfEvent = (ViewFlipper) this.calEvent.findViewById(R.id.vfEvent);
        listviewEvent = (ListView) vfEvent.findViewById(R.id.listviewEvent);
		eventViewListView = new EventViewListView(context, listviewEvent, this);
	}
	
	public void loadInit(){
		vfEvent.setDisplayedChild(VIEW_FIXED_INDEX_EVENT_LIST);
		eventViewListView.refresh();
	}

	public void toNoEvent(){
		vfEvent.setDisplayedChild(VIEW_FIXED_INDEX_NO_EVENT);
	}
	
}
