/*
 * Sets up the movie recommendation list: it reports Model.TYPE_RECOMMEND_MOVIE, starts with a
 * RecommendAdapter over an empty JSONArray, and hands an empty parameter map to the inherited
 * refresh and nextPage, so no extra request fields are added.
 */
package com.dranovan.appoi.recommend;

import android.widget.ListView;

import com.dranovan.appoi.RecommendActivity;
import com.dranovan.appoi.common.ListViewAdapter;
import com.dranovan.appoi.common.ListViewTool;
import com.dranovan.appoi.model.Model;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieListView extends ListViewTool {

	public MovieListView(RecommendActivity context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getType() {
		return Model.TYPE_RECOMMEND_MOVIE;
	}

	@Override
	protected ListViewAdapter getInitAdapter() {
		return new RecommendAdapter(this.context, this, new JSONArray());
	}

	@Override
	public void nextPage() {
		HashMap<String, Object>_params=new HashMap<String, Object>();
		nextPage(_params);
	}

	@Override
	public void refresh() {
		HashMap<String, Object>_params=new HashMap<String, Object>();
		refresh(_params);
	}

	/**
	 * Both this hook and setDetailViewData below are left empty, so an empty final load and
	 * incoming detail data have no effect here.
	 */
	@Override
	public void loadEndEmpty() {
	}

	@Override
	public int getPrePageCount() {
		// A fixed 20, the same value the music, sports and TV lists report.
		return 20;
	}

	@Override
	public void setDetailViewData(JSONObject data) {
	}

}
