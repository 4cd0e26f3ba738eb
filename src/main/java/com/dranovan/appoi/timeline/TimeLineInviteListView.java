/*
 * A list screen of invitable people built on ListViewTool. It supplies a TimelineInviteAdapter
 * over an initially empty JSONArray and reports TYPE_INVITE as its type. Pages hold 20 rows. Both
 * refresh and next page send an empty parameter map. The detail-view and empty-end callbacks do
 * nothing.
 */
package com.dranovan.appoi.timeline;

import android.widget.ListView;

import com.dranovan.appoi.common.BaseActivity;
import com.dranovan.appoi.common.ListViewAdapter;
import com.dranovan.appoi.common.ListViewTool;
import com.dranovan.appoi.model.Model;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeLineInviteListView extends ListViewTool {

	public TimeLineInviteListView(BaseActivity context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getType() {
		// Type code handed to ListViewTool; the main timeline list uses TYPE_TIMELINE, so keep the
		// two distinct.
		return Model.TYPE_INVITE;
	}

	@Override
	protected ListViewAdapter getInitAdapter() {
		// The adapter starts with no rows; it is created through this factory method instead of
		// being passed in.
		return new TimelineInviteAdapter(context, this, new JSONArray());
	}

	@Override
	public void setDetailViewData(JSONObject detailView) {
		
	}
	
	@Override
	public void nextPage() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// An empty map goes to the inherited overload, so this list adds no request parameters of
		// its own.
		nextPage(params);
	}
	
	@Override
	public void loadEndEmpty() {

	}
	
	@Override
	public int getPrePageCount() {
		// The page size is fixed at 20, the same as the main timeline list.
		return 20;
	}
	
	@Override
	public void refresh() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		refresh(params);
	}

}
