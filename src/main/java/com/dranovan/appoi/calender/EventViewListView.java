/*
 * Connects the event list to EventView: loadEndEmpty flips EventView to its no-event page, and
 * getPrePageCount returns -1.
 */
package com.dranovan.appoi.calender;

import android.widget.ListView;

import com.dranovan.appoi.CalendarActivity;
import com.dranovan.appoi.common.ListViewAdapter;
import com.dranovan.appoi.common.ListViewTool;
import com.dranovan.appoi.model.Model;
import com.dranovan.appoi.recommend.RecommendAdapter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event list shown through RecommendAdapter in VIEW_TYPE_EVENT mode. getType returns
 * TYPE_CAL_EVENT and paging sends no extra parameters.
 */
public class EventViewListView extends ListViewTool {
    /**
     * The owning view, used only to switch to the no-event page.
     */
    EventView eventView;

    public EventViewListView(CalendarActivity context, ListView listView, EventView eventView){
        super(context, listView);
        this.eventView = eventView;
    }

    @Override
    protected int getType() {
        return Model.TYPE_CAL_EVENT;
    }

    @Override
    protected ListViewAdapter getInitAdapter() {
        return new RecommendAdapter(context, this, new JSONArray(), RecommendAdapter.VIEW_TYPE_EVENT);
    }

    @Override
    public void nextPage() {
    	// Each call sends a fresh, empty parameter map.
    	HashMap<String, Object> params = new HashMap<String, Object>();
		nextPage(params);
    }

    @Override
    public void refresh() {
    	HashMap<String, Object> params = new HashMap<String, Object>();
		refresh(params);
    }

    @Override
    public void setDetailViewData(JSONObject data) {

    }

    @Override
    public int getPrePageCount() {
        return -1;
    }

    @Override
    public void loadEndEmpty() {
    	eventView.toNoEvent();
    }
}
