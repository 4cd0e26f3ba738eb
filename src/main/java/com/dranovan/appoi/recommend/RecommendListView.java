/*
 * Drives the general recommendation list of type Model.TYPE_RECOMMEND with a default
 * RecommendAdapter. Parameters set through setParams are sent only by refresh; nextPage always
 * sends a new empty map, and refresh falls back to one while none are set.
 */
package com.dranovan.appoi.recommend;

import android.widget.ListView;

import com.dranovan.appoi.common.BaseActivity;
import com.dranovan.appoi.common.ListViewAdapter;
import com.dranovan.appoi.common.ListViewTool;
import com.dranovan.appoi.model.Model;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendListView extends ListViewTool {

	HashMap<String, Object>params;

	public RecommendListView(BaseActivity context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getType() {
		return Model.TYPE_RECOMMEND;
	}

	/**
	 * Keeps the map by reference, so the caller's later changes show up in the next refresh;
	 * passing null restores the empty map.
	 */
	public void setParams(HashMap<String, Object> params) {
		this.params = params;
	}

	@Override
	public void nextPage() {
		HashMap<String, Object>_params=new HashMap<String, Object>();
		nextPage(_params);
	}

	@Override
	public void refresh() {
		if(this.params == null){
			HashMap<String, Object>_params=new HashMap<String, Object>();
			refresh(_params);
		}else{
			refresh(this.params);
		}
	}

	@Override
	public void loadEndEmpty() {
	}
	@Override
	public int getPrePageCount() {
		// Reports -1, unlike the 20 of the typed recommendation lists.
		return -1;
	}

	@Override
	public void setDetailViewData(JSONObject data) {
	}

	@Override
	protected ListViewAdapter getInitAdapter() {
		return new RecommendAdapter(this.context,this, new JSONArray());
	}

}
