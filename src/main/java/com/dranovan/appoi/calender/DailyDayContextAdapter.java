/*
 * Feeds a gallery of recommended items from a JSONArray. Each cell is a horizontal LinearLayout
 * that holds a large and a normal variant of the item, and only one of them is visible. The
 * constructor stamps every JSON object with a starting size and its own index. getView binds a
 * cell and starts a thumbnail download that fills both variants. A selection that stays unchanged
 * for 300 ms enlarges that cell, shrinks any other large one and sends the item's icon and title
 * to DailyView. Clicking the already selected item opens its detail view.
 */
package com.dranovan.appoi.calender;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dranovan.appoi.R;
import com.dranovan.appoi.common.BaseActivity;
import com.dranovan.appoi.model.Model;
import com.dranovan.appoi.tool.ImageTool;
import com.dranovan.appoi.view.BaseGallery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyDayContextAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener{
	public static int MSG_ZOOM_IN = 0;
	/**
	 * Key under which the constructor stores each item's starting size inside its JSON object.
	 */
	public static String KEY_ITEM_SIZE = "itemSizeType";
	public static int ITEM_SIZE_LARGE = 0;
	public static int ITEM_SIZE_NORMAL = 1;
	/**
	 * Key under which each JSON item stores its own array index; setItemSelected compares children
	 * by this value because gallery child views are reused for different items.
	 */
	private static final String KEY_CONTEXT_INDEX = "_dailyDayContextIndex";
	/**
	 * Milliseconds a selection must stay unchanged before its item is enlarged.
	 */
	private static final int TIME_OUT_DISPLAY = 300;
	private BaseActivity.DetailViewParams params = new BaseActivity.DetailViewParams();
	private int showingIndex = -1;
	/**
	 * Latest selected position; written on the UI thread and read by the delay threads after their
	 * sleep, so it is volatile.
	 */
	private volatile int toShowIndex = 0;
	Context mContext;
	DailyView dailyView;
	BaseGallery mGallery;
	JSONArray datas;
	private int largeWidth;

	private int largeHeight;

	private int normalWidth;

	private  int normalHeight;
	/**
	 * Registers itself as the gallery's selection and click listener, so setting another listener
	 * on the gallery later replaces this adapter's handling.
	 */
	public DailyDayContextAdapter(Context context, DailyView dailyView, BaseGallery gallery, JSONArray datas){
		this.mContext = context;
		this.dailyView = dailyView;
		this.mGallery = gallery;
		this.datas = datas;
		params.modelType = Model.TYPE_RECOMMEND;
		gallery.setOnItemSelectedListener(this);
		gallery.setOnItemClickListener(this);
		largeWidth = ImageTool.dip2px(mContext, 145);
		largeHeight = ImageTool.dip2px(mContext, 145);
		normalWidth = ImageTool.dip2px(mContext, 63);
		normalHeight = ImageTool.dip2px(mContext, 63);
		mContext.getResources().getDrawable(R.drawable.loadingcontent_2x);
		
		// Writes into the caller's own JSON objects, so every entry must be a JSONObject;
		// optJSONObject gives null for anything else, and put would then fail.
		for(int i=0; i<this.datas.length(); i++){
			JSONObject data = datas.optJSONObject(i);
			try {
				data.put(KEY_ITEM_SIZE, ITEM_SIZE_NORMAL);
				data.put(KEY_CONTEXT_INDEX, i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public int getCount() {
		return datas.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject data = datas.optJSONObject(position);
		LinearLayout.LayoutParams layoutParamsLarge;
		LinearLayout.LayoutParams layoutParamsNormal;
		LinearLayout layout;
		ItemHolder holder;
		// A new cell gets both variants; the hidden one is GONE and takes no space, so the cell's
		// width follows the visible variant.
		if(convertView == null){
			largeWidth = ImageTool.dip2px(mContext, 145);
			largeHeight = ImageTool.dip2px(mContext, 145);
			normalWidth = ImageTool.dip2px(mContext, 63);
			normalHeight = ImageTool.dip2px(mContext, 63);
			layoutParamsLarge = new LinearLayout.LayoutParams( largeWidth, largeHeight);
			layoutParamsNormal = new LinearLayout.LayoutParams( normalWidth, normalHeight);
			layout = new LinearLayout(mContext);
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ItemHolder();
			holder.viewLarge = inflater.inflate(R.layout.cal_daily_recommend_gallery_large_item, null);
			holder.viewNormal = inflater.inflate(R.layout.cal_daily_recommend_gallery_normal_item, null);
			holder.itemSizeType = ITEM_SIZE_NORMAL;
			holder.data = data;
			layout.addView(holder.viewLarge, layoutParamsLarge);
			layout.addView(holder.viewNormal, layoutParamsNormal);
			layout.setTag(holder);
			Gallery.LayoutParams galleryLayoutParams = new Gallery.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(galleryLayoutParams);
		}else{
			layout = (LinearLayout)convertView;
			holder = (ItemHolder)layout.getTag();
		}
		// A reused cell keeps its holder's itemSizeType, so initViewData shows whichever variant
		// that holder last had; only the bound data changes.
		holder.data = data;
		initViewData(holder);
		getCurrentSizeView(holder);
		// The loading placeholder set by initViewData stays until the callback runs; the layout is
		// passed as the target so the callback can read the cell's current holder.
		String imageUrl = holder.data.optString("thumb");
		ImageTool.downloadImage(null, imageUrl, new ImageTool.DownloadImageCallback() {

			@Override
			public void onLoaded(ImageView imageView, Drawable d,
					String imageUrl, Object target) {
				LinearLayout layout = (LinearLayout)target;
				ItemHolder itemHolder = (ItemHolder)layout.getTag();
				// Ignore results for an image the item no longer shows
				if(!imageUrl.equals(itemHolder.data.optString("thumb")))
					return ;
				
				ImageView image = (ImageView) itemHolder.viewLarge.findViewById(R.id.imageItem1);
				image.setImageDrawable(d);
				image = (ImageView) itemHolder.viewNormal.findViewById(R.id.imageItem1);
				image.setImageDrawable(d);
			}
		}, layout);
		return layout;
	}
	/**
	 * Fills both variants so that changing size later only switches visibility and needs no
	 * rebind.
	 */
	private void initViewData( ItemHolder holder){
		setInitViewData(holder.viewLarge, holder.data);
		setInitViewData(holder.viewNormal, holder.data);
		showView(holder.itemSizeType, holder);
	}
	/**
	 * Only the four listed content types set a flag; any other value leaves img2 unchanged.
	 */
	private void setInitViewData(View view, JSONObject data){
		String contentType = data.optString("contentType");
		ImageView img2 = (ImageView) view.findViewById(R.id.imageItem2);
		img2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		if("shows".equals(contentType)){
			img2.setImageResource(R.drawable.flag_shows_2x);
		}else if("music".equals(contentType)){
			img2.setImageResource(R.drawable.flag_music_2x);
		}else if("movies".equals(contentType)){
			img2.setImageResource(R.drawable.flag_movies_2x);
		}else if("sports".equals(contentType)){
			img2.setImageResource(R.drawable.flag_sports_2x);
		}
		ImageView img1 = (ImageView) view.findViewById(R.id.imageItem1);
		img1.setScaleType(ImageView.ScaleType.FIT_CENTER);
		img1.setImageResource(R.drawable.loadingcontent_2x);
	}
	View getCurrentSizeView(ItemHolder holder){
		View view = null;
		if(holder.itemSizeType == ITEM_SIZE_LARGE){
			view = holder.viewLarge;
		}else{
			view = holder.viewNormal;
		}
		return view;
	}
	/**
	 * Records the size in the holder so that later rebinds and setItemSelected see which variant
	 * is showing.
	 */
	private void showView(int itemSizeType, ItemHolder holder){
		holder.itemSizeType = itemSizeType;
		if(itemSizeType == ITEM_SIZE_LARGE){
			holder.viewNormal.setVisibility(View.GONE);
			holder.viewLarge.setVisibility(View.VISIBLE);
		}else{
			holder.viewNormal.setVisibility(View.VISIBLE);
			holder.viewLarge.setVisibility(View.GONE);
		}
		
	}
	public static class ItemHolder{
		public View viewLarge;
		public View viewNormal;
		public int itemSizeType;
		public JSONObject data;
		public boolean isLoading = false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Without a view there is no holder to enlarge, so no delay is scheduled.
		if(view == null)
			return ;
		
		ItemHolder holder = (ItemHolder)view.getTag();
		toShowIndex = position;
		// Created on the UI thread, so its messages are handled there and setItemSelected changes
		// views on that thread, not on the delay thread.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				showingIndex = toShowIndex;
				setItemSelected(holder);
			}
		};
		// Enlarge the item only if the selection stays unchanged for the display timeout
		Thread checkChange = new Thread() {
			// Example: selecting 3 and then 4 within 300 ms starts two threads; when the first one
			// wakes, toShowIndex is already 4, so only the second one sends the enlarge message.
			public void run() {
				int myIndex = position;
				try {
					sleep(TIME_OUT_DISPLAY);
					if(myIndex == toShowIndex)
						handler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		checkChange.start();
	}
	/**
	 * Shrinks every other child that is still large, enlarges this one and shows its type icon and
	 * title; an unknown type sends the shows icon with empty text.
	 */
	private void setItemSelected(ItemHolder holder){
		int position = holder.data.optInt(KEY_CONTEXT_INDEX);
		for (int i = 0; i < mGallery.getChildCount(); i++) {
			View childView = mGallery.getChildAt(i);
			ItemHolder childHolder = (ItemHolder) childView.getTag();
			int pos = childHolder.data.optInt(KEY_CONTEXT_INDEX);
			int sizeType = childHolder.itemSizeType;
			if (pos != position
					&& sizeType == ITEM_SIZE_LARGE) {
				showView(ITEM_SIZE_NORMAL, childHolder);
			}
		}
		showView(ITEM_SIZE_LARGE, holder);
		int iconResId = R.drawable.icon_shows_2x;
		String text = "";
		String contentType = holder.data.optString("contentType");
		if("shows".equals(contentType)){
			iconResId = R.drawable.icon_shows_2x;
			text = holder.data.optString("title");
		}else if("music".equals(contentType)){
			iconResId = R.drawable.icon_music_2x;
			text = holder.data.optString("title");
		}else if("movies".equals(contentType)){
			iconResId = R.drawable.icon_movies_2x;
			text = holder.data.optString("title");
		}else if("sports".equals(contentType)){
			iconResId = R.drawable.icon_sports_2x;
			text = holder.data.optString("title");
		}
		dailyView.setDayContextHint(iconResId, text);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(view == null)
			return ;
		// Only a click on the item that is already selected opens its details; a click on any
		// other item is ignored here.
		if(mGallery.getSelectedItemPosition() != position)
			return ;
		ItemHolder holder = (ItemHolder)view.getTag();
		BaseActivity activity = (BaseActivity)mContext;
		activity.changeToDetailView(null, holder.data, this.params);
	}
}
