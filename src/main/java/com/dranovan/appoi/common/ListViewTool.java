/*
 * Drives a paged, endlessly scrolling ListView backed by a ListViewAdapter. refresh(params) resets
 * the page counter, installs a fresh adapter and a loading footer, then calls nextPage(params).
 * nextPage adds uid, type and page to the request and runs a LoadDataTask whose callback appends
 * the returned rows. The scroll listener calls the subclass's nextPage() once the last position is
 * visible and scrolling has stopped. isLoading keeps one request in flight at a time, and an empty
 * list shows a tagged empty-row footer.
 */
package com.dranovan.appoi.common;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranovan.appoi.R;
import com.dranovan.appoi.model.Model;
import com.dranovan.appoi.tool.FBTool;
import com.dranovan.appoi.view.DialogTool;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ListViewTool implements OnScrollListener {

	public static final String TAG_EMPTY = "listitem_empty";
	protected LoadDataTask loadDataTask;

	/**
	 * isStarted turns true on the first nextPage call. isLoading is true from the moment a request
	 * starts until its callback finishes.
	 */
	boolean isStarted = false;
	boolean isLoading = false;

	protected BaseActivity context;
	protected Model model;

	protected ListView listView;

	protected View detailView = null;

	/**
	 * Position of the last visible row, footers included, recorded by onScroll.
	 */
	private int lastItem = 0;

	protected LinearLayout footerView;
	protected View emptyView;

	protected ListViewAdapter adapter;

	/**
	 * Number of the last page requested; it is incremented before each paged request and is 0
	 * after refresh.
	 */
	int pageNum = 0;

	public ListViewTool(BaseActivity context, ListView listView) {
		this.context = context;
		model = new Model(context);
		this.listView = listView;
		this.listView.setOnScrollListener(this);
		this.listView.setDivider(null);
	}

	public ListView getListView() {
		return listView;
	}

	public ListViewAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Builds a centred spinner with the loading text and adds it as the list footer.
	 */
	void addFooterView() {
		LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setPadding(0, 0, 15, 0);
		layout.addView(progressBar, WClayoutParams);

		TextView textView = new TextView(context);
		textView.setText(context.getString(R.string.strLoading));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(textView, FFlayoutParams);

		layout.setGravity(Gravity.CENTER);
		footerView = new LinearLayout(context);
		footerView.addView(layout, WClayoutParams);
		footerView.setGravity(Gravity.CENTER);
		listView.addFooterView(footerView);
		listView.setOnScrollListener(this);
	}

	public abstract void nextPage();

	@Override
	public void onScrollStateChanged(AbsListView v, int state) {
		// Loads more only when the last visible position equals the row count, which means the
		// footer is on screen. For example, with 10 rows, first visible 5 and 6 visible, lastItem
		// is 10 and a load starts when scrolling stops.
		if (lastItem == adapter.getCount() && state == OnScrollListener.SCROLL_STATE_IDLE) {
			nextPage();
		}
	}

	@Override
	public void onScroll(AbsListView v, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	public abstract void refresh();

	protected abstract int getType();

	public void refresh(HashMap<String, Object> params) {
		// The empty-row footer left by an earlier load is removed so the refreshed list does not
		// keep showing it.
		if (this.emptyView != null) {
			this.listView.removeFooterView(this.emptyView);
			this.emptyView = null;
		}

		// Puts back the loading footer if a short or final page removed it.
		if (this.listView.getFooterViewsCount() <= 0) {
			addFooterView();
		}

		pageNum = 0;
		adapter = getInitAdapter();
		listView.setAdapter(adapter);
		// Cleared so the new request is not blocked by one still running; nextPage cancels the old
		// task.
		isLoading = false;
		nextPage(params);
	}

	protected abstract ListViewAdapter getInitAdapter();

	public abstract int getPrePageCount();

	public abstract void loadEndEmpty();

	public void nextPage(HashMap<String, Object> params) {
		isStarted = true;
		// While a request is in flight the call does nothing except mark the tool as started.
		if (!isLoading) {
			if (loadDataTask != null) {
				loadDataTask.cancel(true);
			}

			final int prePageCount = getPrePageCount();

			params.put("uid", FBTool.getInstance().getUid());
			params.put("type", this.getType());
			// A negative page size means the data is not paged, so no page parameter is sent;
			// otherwise the first call after refresh sends page 1.
			if (prePageCount >= 0) {
				params.put("page", ++pageNum);
			}

			isLoading = true;
			loadDataTask = new LoadDataTask(context, model, listView,
					footerView, adapter, params, new LoadingCallBack() {

						@Override
						public void loadEnd(JSONArray result) {
							try {
								// A failed page keeps the footer and is asked for again on the
								// next scroll.
								if (result == null) {
									if (prePageCount >= 0) {
										pageNum--;
									}
									// Thrown so the failure goes through the same catch block that
									// shows the error alert.
									throw new IOException(context.getString(R.string.error_network));
								}
								// The footer goes away when paging is off or a page comes back
								// short. For example, with a page size of 20, a page of 12 rows is
								// treated as the last page.
								if (prePageCount <= 0
										|| result.length() < prePageCount) {
									listView.removeFooterView(footerView);
								}
								adapter.appendData(result);
								showEmpty();
								adapter.notifyDataSetChanged();

								if (adapter.getCount() == 0) {
									loadEndEmpty();
								}
							} catch (Exception e) {
								Log.e("Load Data error!", String.valueOf(e.getMessage()));
								final String msg = e.getMessage();

								// The alert is posted through a Handler bound to the calling
								// thread's looper instead of being shown inline.
								new Handler().post(new Runnable() {

									@Override
									public void run() {
										new DialogTool(context).alert("error", "Load Data error!\r\n" + msg);

									}

								});

							} finally {
								// Cleared on both success and failure, so the next scroll can
								// start another load.
								isLoading = false;
							}
						}

					});
			try {
				loadDataTask.execute();
			} catch (RuntimeException e) {
			}
		}
	}

	/**
	 * Reuses the tagged empty view if the list already holds one, otherwise inflates it and adds
	 * it as a footer. It returns true only when the adapter has no rows.
	 */
	public boolean showEmpty() {
		boolean result = false;
		if (adapter.getCount() == 0) {
			emptyView = this.listView.findViewWithTag(TAG_EMPTY);
			if (emptyView != null) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.listitem_empty, null);
				emptyView.setTag(TAG_EMPTY);
				this.listView.addFooterView(emptyView);
			}

			result = true;
		}

		return result;
	}

	/**
	 * Only hides the empty view; refresh is what removes it from the list.
	 */
	public void removeEmpty() {
		View emptyView = this.listView
				.findViewWithTag(ListViewTool.TAG_EMPTY);
		if (emptyView != null) {
			emptyView.setVisibility(View.GONE);
		}
	}

	public boolean isStarted() {
		return isStarted;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public final JSONArray getDatas() {
		return adapter.getDatas();
	}

	public void setDetailView(View detailView) {
		this.detailView = detailView;
	}

	public abstract void setDetailViewData(JSONObject data);

	public static interface LoadingCallBack {

		public void loadEnd(final JSONArray result);
	}

}
