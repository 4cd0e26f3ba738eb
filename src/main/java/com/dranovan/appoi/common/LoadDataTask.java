/*
 * Runs the model's getDatas call on a background thread with the stored params and passes the
 * resulting JSONArray to a LoadingCallBack on the UI thread. The list view, footer view, adapter
 * and context are kept in fields, but the shown methods use only the model, params and callback.
 */
package com.dranovan.appoi.common;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dranovan.appoi.model.Model;
import com.dranovan.appoi.tool.JSONUtils;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * loadData任务类
 *
 */
public class LoadDataTask extends AsyncTask<String, Void, JSONArray> {
	//上下文对象
	BaseActivity context;
	
	Model model;
	
	//列表
	ListView listView;
	//加载进度显示
	LinearLayout footerView;
	//列表的适配器
	ListViewAdapter adapter;
	//更多的参数
	HashMap<String, Object> params;
	//加载结束后的回调
	ListViewTool.LoadingCallBack callBack;
	
	public LoadDataTask(BaseActivity context,
			Model model,
			ListView listView,
			LinearLayout footerView,
			ListViewAdapter adapter,
			HashMap<String, Object> params,
			ListViewTool.LoadingCallBack callBack) {
		this.context = context;
		this.listView = listView;
		this.footerView = footerView;
		this.adapter = adapter;
		this.params = params;
		this.model = model;
		this.callBack = callBack;
	}

	@Override
	protected JSONArray doInBackground(String... strUrls) {
		try {
			// The URL arguments given to execute() are ignored, and the model builds its request
			// from params alone.
			return model.getDatas(params);
		} catch (JSONException e) {
			Log.e("", "", e);
		}catch(IOException e){
			Log.e("", "", e);
		}catch(JSONUtils.JSONRequestException e){
			Log.e("", "", e);
		}catch (Exception e) {
			Log.e("", "", e);
		}
		// Every failure is logged and handed on as null, which the callback tells from an empty
		// page.
		return null;
	}
	
	@Override
	protected void onPostExecute(JSONArray result) {
		// Runs on the UI thread, and with no callback the result is dropped.
		if (callBack != null)
			callBack.loadEnd(result);
	}
}
