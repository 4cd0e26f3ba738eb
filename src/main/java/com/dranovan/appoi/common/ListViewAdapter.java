/*
 * Base list adapter backed by a JSONArray of row objects, with the row views left to subclasses
 * through getItemView. Rows are added with appendData and dropped by clear, which swaps in a new
 * empty array. Neither method notifies the list, so callers still need notifyDataSetChanged. Item
 * ids are simply positions.
 */
package com.dranovan.appoi.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ListViewAdapter extends BaseAdapter {

	protected Context context;
	protected ListViewTool listViewTool;
	protected JSONArray datas;

	public ListViewAdapter(Context context, ListViewTool listViewTool, JSONArray datas) {
		this.context = context;
		this.listViewTool = listViewTool;
		this.datas = datas;
	}




	public ListViewTool getListViewTool() {
		return listViewTool;
	}


	public void clear(){
		this.datas = new JSONArray();
	}

	public final JSONArray getDatas() {
		return this.datas;
	}

	public void appendData(JSONArray appendDatas) {
		if (appendDatas != null) {
			for (int i = 0; i < appendDatas.length(); i++) {
				// Elements that are not JSON objects come back from optJSONObject as null.
				this.datas.put(appendDatas.optJSONObject(i));
			}
		}

	}

	@Override
	public int getCount() {

		return datas.length();
	}

	@Override
	public Object getItem(int position) {
		return getJSONData(position);
	}

	/**
	 * Prints the stack trace and returns null when the index is out of range or the element is not
	 * an object.
	 */
	private JSONObject getJSONData(int index) {
		JSONObject d = null;
		try {
			d = this.datas.getJSONObject(index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return d;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		return getItemView(position, view, parent);
	}

	public abstract View getItemView(int position, View view, ViewGroup parent);

	/**
	 * Per-row holder of the row view, its data, position and related strings, for subclasses to
	 * fill in getItemView.
	 */
	public static class ItemHolder {

		public View view;
		public JSONObject data;
		public String uid;
		public String imageUrl1;
		public String imageUrl2;
		public String imageUrl3;
		public int position;
		public Object extData;
	}
}
