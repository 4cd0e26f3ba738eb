/*
 * Feeds a day gallery with the non-empty dates of a MonthlyDateDatas and remembers which one is
 * today. Each cell holds a large and a normal variant showing the day number and two count badges,
 * and only one variant is visible. The first selection event is routed into onItemClick. A click
 * on an item that is not selected starts a 300 ms delay, after which the item is enlarged and
 * DailyView loads that day's context data. A click on the already selected item opens the calendar
 * detail for non-empty days and closes the wait dialog.
 */
package com.dranovan.appoi.calender;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranovan.appoi.CalendarActivity;
import com.dranovan.appoi.R;
import com.dranovan.appoi.tool.ImageTool;

import java.util.List;

public class DailyDaysAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener{
	public static final String KEY_TYPE = "galleryItemType";
	private static final int TIME_OUT_DISPLAY = 300;
	public static int MSG_ZOOM_IN = 0;
	public static final int ITEM_SIZE_NORMAL = 2;
	/**
	 * These size codes are compared only within this class.
	 */
	public static final int ITEM_SIZE_LARGE = 1;
	int largeWidth;
	int largeHeight;
	int normalWidth;
	int normalHeight;
	/**
	 * Stays -1 when no date is today; if several dates report today, the last one wins.
	 */
	private int todayIndex = -1;
	private int showingIndex = -1;
	private volatile int toShowIndex = 0;
	/**
	 * True until the first onItemSelected call, and onItemClick reads it to take the
	 * delayed-enlarge branch.
	 */
	private boolean isInitSelected = true;
	CalendarActivity mContext;
	Gallery mGallery;
	MonthlyDateDatas monthlyDateDatas;
	List<MonthlyDateDatas.MonthlyDate> datas;
	DailyView dailyView;
	public DailyDaysAdapter(CalendarActivity context, DailyView dailyView, Gallery gallery, MonthlyDateDatas datas){
		this.mContext = context;
		this.dailyView = dailyView;
		this.mGallery = gallery;
		this.monthlyDateDatas = datas;
		// Positions index this filtered list, not the full monthlyDateDatas.
		this.datas = datas.getAllExcludeEmpty();
		
		for(int i=0; i<this.datas.size(); i++){
			MonthlyDateDatas.MonthlyDate md = this.datas.get(i);
			if(md.isToday()){
				todayIndex = i;
			}
		}
		gallery.setOnItemSelectedListener(this);
		gallery.setOnItemClickListener(this);
	}
	public int getTodayIndex(){
		return todayIndex;
	}
	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	public MonthlyDateDatas.MonthlyDate getMonthlyDate(int position){
		return (MonthlyDateDatas.MonthlyDate)getItem(position); 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MonthlyDateDatas.MonthlyDate md = getMonthlyDate(position);
		LinearLayout.LayoutParams layoutParamsLarge;
		LinearLayout.LayoutParams layoutParamsNormal;
		LinearLayout layout;
		ItemHolder holder;
		// The large variant is 85 by 85 dp and the normal one 50 by 85 dp, so enlarging a cell
		// widens it without changing its height.
		if(convertView == null){
			largeWidth = ImageTool.dip2px(mContext, 85);
			largeHeight = ImageTool.dip2px(mContext, 85);
			normalWidth = ImageTool.dip2px(mContext, 50);
			normalHeight = ImageTool.dip2px(mContext, 85);
			layoutParamsLarge = new LinearLayout.LayoutParams( largeWidth, largeHeight);
			layoutParamsNormal = new LinearLayout.LayoutParams( normalWidth, normalHeight);
			layout = new LinearLayout(mContext);
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ItemHolder();
			holder.viewLarge = inflater.inflate(R.layout.cal_daily_days_gallery_large_item, null);
			holder.viewNormal = inflater.inflate(R.layout.cal_daily_days_gallery_normal_item, null);
			holder.itemSizeType = ITEM_SIZE_NORMAL;
			holder.md = md;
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
		holder.md = md;
		// Stored on every bind, because a reused cell may now show another position and
		// setItemSelected compares children by it.
		holder.position = position;
		initViewData(holder);
		
		return layout;
	}
	private void initViewData( ItemHolder holder){
		setInitViewData(holder.viewLarge, holder.md);
		setInitViewData(holder.viewNormal, holder.md);
		showView(holder.itemSizeType, holder);
	}
	/**
	 * Sets the day number and its colour, using the Sunday colour for week value 1, the Saturday
	 * colour for 7 and black otherwise, then sets both count badges.
	 */
	private void setInitViewData(View view, MonthlyDateDatas.MonthlyDate md){
		Resources resource = mContext.getResources();
		TextView cellText = (TextView) view.findViewById(R.id.cellText);
		if(md.getWeek() == 1){
			cellText.setTextColor(resource.getColorStateList(R.color.color_monthly_cell_sunday));
		}else if(md.getWeek() == 7){
			cellText.setTextColor(resource.getColorStateList(R.color.color_monthly_cell_saturday));
		}else{
			cellText.setTextColor(resource.getColorStateList(android.R.color.black));
		}
		cellText.setText(""+md.getDay());
		RelativeLayout hint1 = (RelativeLayout)view.findViewById(R.id.hint1);
		// Zero or negative counts hide the badge with INVISIBLE, so it keeps its space and the
		// cell layout does not shift.
		if(md.getCount() <= 0){
			hint1.setVisibility(View.INVISIBLE);
		}else{
			hint1.setVisibility(View.VISIBLE);
			TextView msg = (TextView) view.findViewById(R.id.hint1Text);
			msg.setBackgroundResource(R.drawable.nortification_red_cal_2x);
			msg.setText(""+md.getCount());
		}
		RelativeLayout hint2 = (RelativeLayout)view.findViewById(R.id.hint2);
		if(md.getGoogleCount() <= 0){
			hint2.setVisibility(View.INVISIBLE);
		}else{
			hint2.setVisibility(View.VISIBLE);
			TextView msg = (TextView) view.findViewById(R.id.hint2Text);
			msg.setBackgroundResource(R.drawable.nortification_blue_cal_2x);
			msg.setText(""+md.getGoogleCount());
		}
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
		public MonthlyDateDatas.MonthlyDate md;
		public int position;
		public boolean isLoading = false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the first selection is handled, as a click on the initial item
		if(isInitSelected){
			// isInitSelected is still true during this call, so onItemClick takes the
			// delayed-enlarge branch even though this position is already the gallery's selection.
			this.onItemClick(parent, view, position, id);
			isInitSelected = false;
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(view == null)
			return ;
		
		ItemHolder holder = (ItemHolder)view.getTag();
		// Example: with item 5 selected, a click on 7 schedules an enlarge of 7, while a second
		// click on 5 opens its detail.
		if(isInitSelected || mGallery.getSelectedItemPosition() != position){
			toShowIndex = position;
			// Built on the UI thread, so setItemSelected runs there once the delay thread sends
			// its message.
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					showingIndex = toShowIndex;
					setItemSelected(holder);
				}
			};
			// Enlarge the item only if the selection stays unchanged for the display timeout
			Thread checkChange = new Thread() {
				public void run() {
					int myIndex = position;
					try {
						sleep(TIME_OUT_DISPLAY);
						// A newer click changes toShowIndex during the sleep, so only the most
						// recent position gets enlarged.
						if(myIndex == toShowIndex)
							handler.sendEmptyMessage(0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			checkChange.start();
		}else{
			// An empty date opens no detail, but the wait dialog is closed either way.
			if(!holder.md.isEmpty()){
				mContext.toCalDetail(monthlyDateDatas,holder.md);
			}
			mContext.closeWaitDialog();
		}
	}
	/**
	 * Shrinks any other visible child that is still large, enlarges this one and has dailyView
	 * load content for the day of the month alone.
	 */
	private void setItemSelected(ItemHolder holder){
		int position = holder.position;
		for (int i = 0; i < mGallery.getChildCount(); i++) {
			View childView = mGallery.getChildAt(i);
			ItemHolder childHolder = (ItemHolder) childView.getTag();
			int pos = childHolder.position;
			int sizeType = childHolder.itemSizeType;
			if (pos != position
					&& sizeType == ITEM_SIZE_LARGE) {
				showView(ITEM_SIZE_NORMAL, childHolder);
			}
		}
		showView(ITEM_SIZE_LARGE, holder);
		dailyView.loadDayContextData(holder.md.getDay());
	}
}
