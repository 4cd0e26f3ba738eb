/*
 * Hosts the calendar tab: an outer flipper switches between the main calendar, a per-day detail
 * page and a recommendation detail page. The main page holds daily, monthly and event views chosen
 * by three toggle buttons, and the detail page holds schedule and recommendation lists.
 * toCalDetail must run before the detail page's buttons or refreshes are used, because it sets
 * mdCurrent and creates detailSchedule. lastCalMainClickBtn is shared state that decides which
 * view's data feeds recommendations and where a detail page returns to. Refreshes of the daily and
 * monthly views are triggered by static flags in Config.
 */
package com.dranovan.appoi;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.dranovan.appoi.calender.DailyView;
import com.dranovan.appoi.calender.DetailScheduleListView;
import com.dranovan.appoi.calender.EventView;
import com.dranovan.appoi.calender.MonthlyDateDatas;
import com.dranovan.appoi.calender.MonthlyView;
import com.dranovan.appoi.common.BaseActivity;
import com.dranovan.appoi.common.ListViewTool;
import com.dranovan.appoi.model.Model;
import com.dranovan.appoi.recommend.DetailView;
import com.dranovan.appoi.recommend.RecommendListView;
import com.dranovan.appoi.tool.DateTool;
import com.dranovan.appoi.tool.StringTool;
import com.dranovan.appoi.view.ButtonTool;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;

public class CalendarActivity extends BaseActivity {
	/**
	 * Child indexes of vfCal; they must match the order of children in the cal layout.
	 */
	public static final int VIEW_FIXED_INDEX_CAL_MAIN = 0;
	public static final int VIEW_FIXED_INDEX_CAL_DETAIL = 1;
	public static final int VIEW_FIXED_INDEX_CAL_DETAIL_RECOMMEND_DETAIL = 2;
	
	/**
	 * Child indexes of vfCalMain, in the same order as the daily, monthly and event buttons.
	 */
	public static final int VIEW_FIXED_INDEX_DAILY = 0;
	public static final int VIEW_FIXED_INDEX_MONTHLY = 1;
	public static final int VIEW_FIXED_INDEX_EVENT = 2;
	
	/**
	 * Child indexes of vfCalDetail.
	 */
	public static final int VIEW_FIXED_INDEX_SCHEDLULE = 0;
	public static final int VIEW_FIXED_INDEX_RECOMMEND = 1;

	ViewFlipper vfCal;
	MonthlyView monthlyView;
	DailyView dailyView;
	EventView eventView;
	
	View calMain;
	View calDetail;

	ViewFlipper vfCalMain;
	View calDaily;
	View calMonthly;
	View calEvent;


	ViewFlipper vfCalDetail;
	View calDetailSchedule;
	View calDetailRecommend;

	ToggleButton btnDaily;
	ToggleButton btnMonthly;
	ToggleButton btnEvent;

	/**
	 * Null until a main tab is clicked; every reader treats null as the daily tab.
	 */
	ToggleButton lastCalMainClickBtn;// 上一次点击的按钮;
	ToggleButton btnScheldule;
	ToggleButton btnRecommend;

	ToggleButton lastCalDetailClickBtn;

	MonthlyDateDatas mdCurrentDatas;
	/**
	 * Set by toCalDetail; the recommendation button does nothing while it is null.
	 */
	MonthlyDateDatas.MonthlyDate mdCurrent;// 当前所点击的天数;

	RecommendListView recommend;
	View recommendDetailView;
	
	/**
	 * Reset to true on each toCalDetail, so the recommendation list is queried once per opened day
	 * and later toggles reuse the loaded list.
	 */
	boolean isFirstToRecommend = true;// 是否是第一次查询相关节目;

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.cal);
		// Registers itself with a MainActivity parent so that activity can reach this one.
		if (this.getParent() != null && this.getParent() instanceof MainActivity) {
			MainActivity act = (MainActivity) this.getParent();
			act.calendarActivity = this;
		}

		vfCal = (ViewFlipper) findViewById(R.id.vfCal);
		calMain = vfCal.findViewById(R.id.calMain);
		vfCalMain = (ViewFlipper) calMain.findViewById(R.id.vfCalMain);
		calDetail = vfCal.findViewById(R.id.detailView);

		initCalMain(savedInstanceState);
		initCalDetail(savedInstanceState);

	}

	public void loadInit() {
		// Only the daily view is loaded here; the monthly and event views load on their first tab
		// switch.
		this.dailyView.loadInit();//日间视图;
	}

	
	private void initCalMain(Bundle savedInstanceState) {
		calDaily = vfCalMain.findViewById(R.id.calDaily);
		calMonthly = vfCalMain.findViewById(R.id.calMonthly);
		calEvent = vfCalMain.findViewById(R.id.calEvent);

		monthlyView = new MonthlyView(this, calMonthly);
		dailyView = new DailyView(this, calDaily);
		eventView = new EventView(this, calEvent);

		btnDaily = (ToggleButton) calMain.findViewById(R.id.btnDaily);
		btnMonthly = (ToggleButton) calMain.findViewById(R.id.btnMonthly);
		btnEvent = (ToggleButton) calMain.findViewById(R.id.btnEvent);

		// Each segment gets its own left, centre or right drawable pair.
		btnDaily.setBackgroundDrawable(new ButtonTool(this).createCheckedBGDrawable(R.drawable.seg_3_l_2x, R.drawable.seg_3_l_2x_pressed));
		btnMonthly.setBackgroundDrawable(new ButtonTool(this).createCheckedBGDrawable(R.drawable.seg_3_c_2x, R.drawable.seg_3_c_2x_pressed));
		btnEvent.setBackgroundDrawable(new ButtonTool(this).createCheckedBGDrawable(R.drawable.seg_3_r_2x, R.drawable.seg_3_r_2x_pressed));

		// Daily is marked selected to match the flipper's first child.
		btnDaily.setSelected(true);
		btnDaily.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lastCalMainClickBtn = btnDaily;
				lastCalMainClickBtn.setSelected(true);

				if ((!vfCalMain.getCurrentView().equals(calDaily))) {
					btnMonthly.setSelected(false);
					btnEvent.setSelected(false);
					vfCalMain.setDisplayedChild(VIEW_FIXED_INDEX_DAILY);
				}
				// Runs whether or not the tab changed; refresh itself does nothing unless
				// Config.isRefreshCal_daily is set.
				refresh();
			}
		});
		btnMonthly.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lastCalMainClickBtn = btnMonthly;
				lastCalMainClickBtn.setSelected(true);
				if (!vfCalMain.getCurrentView().equals(calMonthly)) {
					btnDaily.setSelected(false);
					btnEvent.setSelected(false);
					vfCalMain.setDisplayedChild(VIEW_FIXED_INDEX_MONTHLY);
					// A switch reloads the monthly view in full; a click on the already shown tab
					// only does the flag-gated refresh.
					monthlyView.loadInit();
				}
				else {
					refresh();
				}
			}
		});
		btnEvent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lastCalMainClickBtn = btnEvent;
				lastCalMainClickBtn.setSelected(true);
				// Clicking the already shown event tab does nothing beyond reselecting its button.
				if (!vfCalMain.getCurrentView().equals(calEvent)) {
					btnMonthly.setSelected(false);
					btnDaily.setSelected(false);
					vfCalMain.setDisplayedChild(VIEW_FIXED_INDEX_EVENT);
					eventView.loadInit();
				}
			}
		});
	}

	private void initCalDetail(Bundle savedInstanceState) {
		Button btn = (Button) calDetail.findViewById(R.id.btn_goback);
		btn.setBackgroundResource(R.drawable.button_back_2x);
		ButtonTool.setPressedDarkByOnTouchListener(btn);

		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toCalMain();
			}
		});

		vfCalDetail = (ViewFlipper) calDetail.findViewById(R.id.vfCalDetail);
		calDetailSchedule = vfCalDetail.findViewById(R.id.calDetailSchedule);
		calDetailRecommend = vfCalDetail.findViewById(R.id.calDetailRecommend);

		ListView listView = (ListView) calDetailRecommend.findViewById(R.id.listviewRecommend);
		recommend = new RecommendListView(this, listView);
		// The recommendation detail page is a direct child of vfCal, not of the detail flipper.
		recommendDetailView = vfCal.findViewById(R.id.detailViewRecommendDetail);

		btnScheldule = (ToggleButton) calDetail.findViewById(R.id.btnScheldule);
		btnRecommend = (ToggleButton) calDetail.findViewById(R.id.btnRecommend);

		btnScheldule.setBackgroundDrawable(new ButtonTool(this).createCheckedBGDrawable(R.drawable.seg_2_l_2x, R.drawable.seg_2_l_2x_pressed));
		btnRecommend.setBackgroundDrawable(new ButtonTool(this).createCheckedBGDrawable(R.drawable.seg_2_r_2x, R.drawable.seg_2_r_2x_pressed));

		btnScheldule.setSelected(true);
		btnScheldule.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBtnCalDetailScheldule(v);
			}
		});

		btnRecommend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lastCalDetailClickBtn = btnRecommend;
				lastCalDetailClickBtn.setSelected(true);
				// vfCalMain's current view is compared with calMain; inside this branch a
				// recommendation list is shown only once a day has been opened.
				if (!vfCalMain.getCurrentView().equals(calMain)) {
					if (mdCurrent != null) {
						btnScheldule.setSelected(false);
						vfCalDetail.setDisplayedChild(VIEW_FIXED_INDEX_RECOMMEND);
						//显示相关信息;
						if(isFirstToRecommend){
							refreshRecommend();
							isFirstToRecommend = false;
						}
					}
				}
			}
		});

	}
	
	private void refreshRecommend() {
		// Data comes from the daily view unless another main tab was clicked last, in which case
		// the monthly view's data is used.
		boolean isDaily = true;
		if (lastCalMainClickBtn != null) {
			if (!btnDaily.equals(lastCalMainClickBtn)) {
				isDaily = false;
			}
		}
		MonthlyDateDatas mdDatas ;
		if(isDaily){
			mdDatas = this.dailyView.getDatas();
		}else{
			mdDatas = this.monthlyView.getDatas();
		}
		// The range spans the single day mdCurrent in the chosen view's year and month, as begin
		// and end dates from DateTool.
		Date startDate = DateTool.getBeginDate(mdDatas.getYear(), mdDatas.getMonth(), mdCurrent.getDay());
		Date endDate = DateTool.getEndDate(mdDatas.getYear(), mdDatas.getMonth(), mdCurrent.getDay());
		String strStartDate = DateTool.formatDate(startDate, DateTool.TIME_yyyy_MM_dd);
		String strEndDate = DateTool.formatDate(endDate, DateTool.TIME_yyyy_MM_dd);
		// The single-argument URLEncoder.encode uses the platform default charset and turns a
		// space into "+".
		strStartDate = URLEncoder.encode(strStartDate);//将日期中的空格进行转码;
		strEndDate = URLEncoder.encode(strEndDate);
		HashMap<String, Object> recommendParams = new HashMap<String, Object>();
		recommendParams.put("start_date", strStartDate);
		recommendParams.put("end_date", strEndDate);
		recommend.setParams(recommendParams);
		recommend.refresh();
		return;
	}

	/**
	 * 显示列表;
	 */
	public void toCalMain() {
		vfCal.setDisplayedChild(VIEW_FIXED_INDEX_CAL_MAIN);
		//根据更新后的标识重新加载;
		refresh();
	}

	public void refresh() {
		// Only the main page is refreshed, and only the daily or monthly view; the event view
		// reloads through loadInit instead.
		if(vfCal.getDisplayedChild() == VIEW_FIXED_INDEX_CAL_MAIN){//如果显示的是列表界面;
			if((vfCalMain.getDisplayedChild() == VIEW_FIXED_INDEX_DAILY) && Config.isRefreshCal_daily){
				// The flag is cleared before the refresh starts, so a repeated call does not
				// refresh twice for one request.
				Config.isRefreshCal_daily = false;//恢复为初始值;已经开始更新了;
				dailyView.refresh();
			}else if((vfCalMain.getDisplayedChild() == VIEW_FIXED_INDEX_MONTHLY) && Config.isRefreshCal_monthly) {
				Config.isRefreshCal_monthly  = false;//恢复为初始值;已经开始更新了;
				monthlyView.refresh();
			}
		}
	}
	
	DetailScheduleListView detailSchedule;

	/**
	 * 显示详细;
	 * @param datas 来自日视图或月视图的数据;
	 */
	public void toCalDetail( final MonthlyDateDatas datas,MonthlyDateDatas.MonthlyDate md) {
		// mdCurrent must be set before the page switch, because the recommendation button and
		// refreshRecommend read it.
		this.mdCurrent = md;
		vfCal.setDisplayedChild(VIEW_FIXED_INDEX_CAL_DETAIL);
		
		isFirstToRecommend = true;
		//标题;
		setDetailTitle(datas, md, this.calDetailSchedule);
		//设为默认显示日程信息;
		onBtnCalDetailScheldule(btnScheldule);

		ListView listView = (ListView) calDetailSchedule.findViewById(R.id.listviewSchedule);
		// A new list view is built for each opened day, and detailViewReturn later refreshes this
		// instance by position.
		detailSchedule = new DetailScheduleListView(this, calDetailSchedule, listView,datas,md);
		detailSchedule.refresh();
		return;
	}

	private void onBtnCalDetailScheldule(View v) {
		lastCalDetailClickBtn = btnScheldule;
		lastCalDetailClickBtn.setSelected(true);

		if (!vfCalMain.getCurrentView().equals(calMain)) {
			btnRecommend.setSelected(false);
			vfCalDetail.setDisplayedChild(VIEW_FIXED_INDEX_SCHEDLULE);
		}
		
	}

	/**
	 * 通过 id 获取对应的数据; 先在日视图, 再在月视图中查询;
	 * 
	 * @param id
	 * @return
	 */
	public JSONObject getCalDataFromDailyViewOrMonthlyView(String id) {
		// The daily view's data is searched first; the monthly view is searched only when the
		// daily one yields nothing.
		JSONObject json = getCalDataFromDailyViewOrMonthlyView(dailyView.getDatas(), id);
		if (json == null) {
			json = getCalDataFromDailyViewOrMonthlyView(monthlyView.getDatas(), id);
		}
		return json;
	}

	private JSONObject getCalDataFromDailyViewOrMonthlyView(final MonthlyDateDatas mdDatas, final String id) {
		// Returns null when the view has no data yet or it holds no days, so the caller can fall
		// through to the other view.
		if (mdDatas != null && mdDatas.getDayCount() > 0) {
			return mdDatas.getCalData(id);
		}
		return null;
	}

	@Override
	public void changeToDetailView(ListViewTool listViewTool, JSONObject jsonItem,DetailViewParams detailParams) {
		// The item type is read from contentType, falling back to type when that is empty.
		String type = jsonItem.optString("contentType");
		if (StringTool.isEmpty(type)) {
			type = jsonItem.optString("type");
		}
		String from = null;

		boolean isDaily = true;
		if (lastCalMainClickBtn != null) {
			if (!btnDaily.equals(lastCalMainClickBtn)) {
				isDaily = false;
			}
		}

		// from is set only when the daily tab is active and the day detail page is showing;
		// otherwise it stays null and overwrites any earlier detailParams.from.
		if (isDaily) {
			if (vfCal.getDisplayedChild() == VIEW_FIXED_INDEX_CAL_DETAIL) {// 如果当前列表显示的是详情视图;
				from = DetailView.FROM_CAL_DETAIL;
			}
		}
		if(detailParams == null){
			detailParams = new DetailViewParams();//创建详情参数对象;
		}
		detailParams.from = from;//设置详情列表来源;

		// Each type is tested separately; an unknown type leaves the current page unchanged and
		// shows no detail.
		if (Config.CONTENT_TYPE_SHOWS.equals(type)) {
			new DetailView().showDetail(this, Model.TYPE_RECOMMEND_TV, recommendDetailView, jsonItem,detailParams);
			vfCal.setDisplayedChild(VIEW_FIXED_INDEX_CAL_DETAIL_RECOMMEND_DETAIL);
		}

		if (Config.CONTENT_TYPE_MUSIC.equals(type)) {
			new DetailView().showDetail(this, Model.TYPE_RECOMMEND_MUSIC, recommendDetailView, jsonItem,detailParams);
			vfCal.setDisplayedChild(VIEW_FIXED_INDEX_CAL_DETAIL_RECOMMEND_DETAIL);
		}
		if (Config.CONTENT_TYPE_MOVIES.equals(type)) {
			new DetailView().showDetail(this, Model.TYPE_RECOMMEND_MOVIE, recommendDetailView, jsonItem,detailParams);
			vfCal.setDisplayedChild(VIEW_FIXED_INDEX_CAL_DETAIL_RECOMMEND_DETAIL);
		}

		if (Config.CONTENT_TYPE_SPORTS.equals(type)) {
			new DetailView().showDetail(this, Model.TYPE_RECOMMEND_SPORTS, recommendDetailView, jsonItem,detailParams);
			vfCal.setDisplayedChild(VIEW_FIXED_INDEX_CAL_DETAIL_RECOMMEND_DETAIL);
		}
	}

	/**
	 * 显示上一层的列表;
	 * detailParams: posInList - 位置;
	 */
	@Override
	public void detailViewReturn(DetailViewParams detailParams) {// 返回详情或列表;
		// From the event tab the return always goes to the main page, reloading the event view
		// when the detail page asks for a list refresh.
		if(btnEvent.equals(lastCalMainClickBtn)){//如果最后一个按钮是event;
			toCalMain();
			if(detailParams.isRefreshList){
				this.eventView.loadInit();
			}
		}else{
			// From the monthly tab a detail page was always opened from a day's detail, so it goes
			// back there.
			if (lastCalMainClickBtn != null && !btnDaily.equals(lastCalMainClickBtn)) {//如果最后一个按钮不是日;
				vfCal.setDisplayedChild(VIEW_FIXED_INDEX_CAL_DETAIL);
				refreshDetailScheduleOrRecommend(detailParams);
			} else {//如果最后一个按钮是日或尚未点击;
				if( detailParams != null){
					// From the daily tab the return goes to the day's detail only when
					// changeToDetailView marked the item as coming from it.
					if(DetailView.FROM_CAL_DETAIL.equals(detailParams.from)){//来自日历;
						vfCal.setDisplayedChild(VIEW_FIXED_INDEX_CAL_DETAIL);
						refreshDetailScheduleOrRecommend(detailParams);
					}else{//来自其它列表;
						toCalMain();
					}
				}else{
					toCalMain();
				}
			}
		}

	}

	private void refreshDetailScheduleOrRecommend(DetailViewParams detailParams) {
		if(detailParams.isRefreshList){//如果需要刷新;
			// The schedule list refreshes just the item at posInList, while the recommendation
			// list is requested again for the whole day.
			if (vfCalDetail.getDisplayedChild() == VIEW_FIXED_INDEX_SCHEDLULE) {//如果当前是日历;
			
				detailSchedule.refresh(detailParams.posInList);//刷新该位置点;
			} else {//如果当前是推荐;
				refreshRecommend();
				
			}
		}
	}

	/**
	 * 设置标题;
	 * @param root
	 */
	public void setDetailTitle(MonthlyDateDatas monthData, MonthlyDateDatas.MonthlyDate md, View root) {
		int year = monthData.getYear();
		int month = monthData.getMonth();
		int day = md.getDay();
		// The title shows the selected day as yyyy-MM-dd followed by its English weekday name in
		// parentheses, looked up in DateTool.EN_WEEK by the index from DateTool.getWeek.
		Date date = DateTool.getDate(year, month, day, 0, 0, 0);
		
		String barDate = DateTool.formatDate(date, "yyyy-MM-dd");
		Calendar c = Calendar.getInstance(TimeZone.getDefault()); 
		int week = DateTool.getWeek(c, year, month, day);
		String enWeek = "(" + DateTool.EN_WEEK.get(week) + ")";
		
		TextView txtBarDate = (TextView) this.calDetail.findViewById(R.id.txtBarDate);
		txtBarDate.setText(barDate + enWeek);
	}
	

	

}
