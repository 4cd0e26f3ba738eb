/*
 * Shows the timeline list in a ViewFlipper that also holds a detail page. refresh runs through
 * RefreshTask, which does no background work and calls timeLine.refresh on the UI thread.
 * changeToDetailView copies the poster's uid and name into the entry's nested event, then uses the
 * event's contentType to choose which DetailView to open. The invite flow asks for confirmation in
 * a dialog and hands the ids to FBTool. The activity also registers itself with a MainActivity
 * parent.
 */
package com.dranovan.appoi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.dranovan.appoi.common.BaseActivity;
import com.dranovan.appoi.common.ListViewTool;
import com.dranovan.appoi.model.Model;
import com.dranovan.appoi.recommend.DetailView;
import com.dranovan.appoi.timeline.TimeLineInviteListView;
import com.dranovan.appoi.timeline.TimeLineListView;
import com.dranovan.appoi.timeline.TimelineInviteAdapter;
import com.dranovan.appoi.tool.FBTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineActivity extends BaseActivity {
	/**
	 * Page positions in vf; they must match the order of its children in the layout.
	 */
	public static final int VIEW_FIXED_INDEX_TIMELINE = 0;
	public static final int VIEW_FIXED_INDEX_DETAIL = 1;
	public static final int VIEW_FIXED_INDEX_INVITE = 2;


	ViewFlipper vf;
	View detailView;
	View inviteView;

	TimeLineListView timeLine;
	TimeLineInviteListView invite;

	AlertDialog alertInvite;
	
	@Override
	public void initView(Bundle savedInstanceState) {
			setContentView(R.layout.timeline);

			timeLine = new TimeLineListView(this, (ListView) findViewById(R.id.listviewTimeLine));
			
			vf = (ViewFlipper)findViewById(R.id.viewFipper);
			
			detailView = vf.findViewById(R.id.detailView);

			if(this.getParent() != null && this.getParent() instanceof MainActivity){
				MainActivity main = (MainActivity)this.getParent();
				main.timelineActivity = this;
			}

	}

	/**
	 * Each call starts a new task, and the list reload happens in onPostExecute on the UI thread.
	 */
	public void refresh() {
		new RefreshTask(timeLine).execute();
	}

	public class RefreshTask extends AsyncTask<String, Void, JSONArray> {
		TimeLineListView timeLine;

		public RefreshTask(TimeLineListView timeLine) {
			this.timeLine = timeLine;
		}

		@Override
		protected JSONArray doInBackground(final String... params) {
			// no background work; the list refreshes itself in onPostExecute
			return null;
		}

		@Override
		protected void onPostExecute(final JSONArray feed) {
			timeLine.refresh();
		}
	}

	@Override
	public void changeToDetailView(ListViewTool fromTool, JSONObject selectedData, DetailViewParams detailViewParams) {

		// The whole selected entry is stored in the params, while DetailView itself receives only
		// the nested event.
		detailViewParams.fullData = selectedData;

		// optJSONObject returns null when "event" is missing or is not an object; then no detail
		// is shown and the page stays on the timeline.
		JSONObject event = selectedData.optJSONObject("event");
		// イベントに作成者のuidと名前を付加する
		if(event != null){
			try {
				// Writes into the event object held inside selectedData, so fullData sees the
				// added keys as well. Missing keys become empty strings. For example,
				// {"uid":"u1","name":"n1","event":{"contentType":"music"}} gives the event uid u1
				// and name n1 and opens the music detail.
				event.put("uid", selectedData.optString("uid"));
				event.put("name", selectedData.optString("name"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// The content type selects the DetailView kind, as in RecommendActivity. A missing or
			// unknown type shows nothing.
			String contentType = event.optString("contentType");
	
			//Detail Viewに表示
			if("shows".equals(contentType)){
				new DetailView().showDetail(this, Model.TYPE_RECOMMEND_TV, detailView, event, detailViewParams);
				vf.setDisplayedChild(VIEW_FIXED_INDEX_DETAIL);
			}
	
			if("music".equals(contentType)){
				new DetailView().showDetail(this, Model.TYPE_RECOMMEND_MUSIC, detailView, event, detailViewParams);
				vf.setDisplayedChild(VIEW_FIXED_INDEX_DETAIL);
			}
			
			if("movies".equals(contentType)){
				new DetailView().showDetail(this, Model.TYPE_RECOMMEND_MOVIE, detailView, event, detailViewParams);
				vf.setDisplayedChild(VIEW_FIXED_INDEX_DETAIL);
			}
			
			if("sports".equals(contentType)){
				new DetailView().showDetail(this, Model.TYPE_RECOMMEND_SPORTS, detailView, event, detailViewParams);
				vf.setDisplayedChild(VIEW_FIXED_INDEX_DETAIL);
			}
		}
	}

	@Override
	public void detailViewReturn(DetailViewParams detailViewParams) {
		// Returns to the timeline page and reloads the list only when the detail page set
		// isRefreshList.
		vf.setDisplayedChild(VIEW_FIXED_INDEX_TIMELINE);
		if(detailViewParams.isRefreshList){
			this.refresh();
		}
	}

	
	public void toInviteView() {

		// Starts with an empty id list, so FBTool.invite receives no preselected ids.
		showInviteDialog(new ArrayList<String>());

	}
	
	void showInviteDialog(final List<String> selectedIds) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setMessage(getString(R.string.invite_msg));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The dialog is closed before the invite call starts.
				dialog.cancel();
				FBTool.getInstance().invite(TimelineActivity.this, selectedIds);
			}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		// The created dialog is kept in alertInvite before it is shown.
		alertInvite = builder.create();
		alertInvite.show();
	}

	public class SendInviteTask extends AsyncTask<String, Void, JSONArray> {
		TimelineActivity activity;
		public SendInviteTask(TimelineActivity activity) {
			this.activity = activity;
		}

		@Override
		protected JSONArray doInBackground(final String... params) {
			((TimelineInviteAdapter)invite.getAdapter()).getSelectedIds();
			return null;
			
		}

		@Override
		protected void onPostExecute(final JSONArray response) {
			// Closes the wait dialog and then reports that the invitation was sent.
			activity.closeWaitDialog();
			activity.alert("", "Invitation Sent.");
		}
	}
	

	
}
