/*
 * The main timeline list, built on ListViewTool. It reports TYPE_TIMELINE and supplies a
 * TimelineListAdapter over an empty JSONArray. Refresh and paging send empty parameter maps with
 * 20 rows per page. It differs from the invite list only in one clickable header row. The
 * constructor adds that header, and tapping it asks the hosting TimelineActivity to switch to the
 * invite view.
 */
package com.dranovan.appoi.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.dranovan.appoi.R;
import com.dranovan.appoi.TimelineActivity;
import com.dranovan.appoi.common.BaseActivity;
import com.dranovan.appoi.common.ListViewAdapter;
import com.dranovan.appoi.common.ListViewTool;
import com.dranovan.appoi.model.Model;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeLineListView extends ListViewTool {

	public TimeLineListView(BaseActivity context, ListView listView) {
		super(context, listView);
		// The header is added once per instance, right after the base constructor has stored
		// context and listView, which this method uses.
		addHeaderView();
	}

	@Override
	protected int getType() {
		// The adapter's detail params use this same type.
		return Model.TYPE_TIMELINE;
	}

	@Override
	protected ListViewAdapter getInitAdapter() {
		return new TimelineListAdapter(context, this, new JSONArray());
	}

	@Override
	public void setDetailViewData(JSONObject detailView) {
		
	}
	
	@Override
	public void nextPage() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		nextPage(params);
	}
	
	@Override
	public void loadEndEmpty() {

	}
	
	@Override
	public int getPrePageCount() {
		return 20;
	}
	
	@Override
	public void refresh() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		refresh(params);
	}
	
	void addHeaderView() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent means the root layout_ attributes of the header layout are
		// not applied.
		View v = inflater.inflate(R.layout.listitem_timeline_headerview, null);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast requires the list to be hosted by a TimelineActivity; any other
				// BaseActivity would throw ClassCastException on the first header tap.
				TimelineActivity t = (TimelineActivity) context;
				t.toInviteView();
			}
		});
		// A ListView header takes position 0, so ListView positions run one ahead of the adapter
		// rows.
		listView.addHeaderView(v);
	}
}
