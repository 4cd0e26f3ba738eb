/*
 * Drives the month screen. load() shows a wait dialog and fetches the month's events for the
 * current user on a background task. Then, on the main thread, it queries Google calendar counts
 * and calls loadData(). loadData() builds a MonthlyDateDatas, creates the 42 cell views once and
 * binds each cell to its MonthlyDate through the view tag. The isLoading flag makes the navigation
 * buttons and refresh start nothing while a load is running. year and month change only after a
 * successful load, so navigation steps from the last month actually shown.
 */
package com.dranovan.appoi.calender;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranovan.appoi.CalendarActivity;
import com.dranovan.appoi.Config;
import com.dranovan.appoi.R;
import com.dranovan.appoi.model.Model;
import com.dranovan.appoi.oauth.GoogleOAuth;
import com.dranovan.appoi.tool.DateTool;
import com.dranovan.appoi.tool.FBTool;
import com.dranovan.appoi.tool.ImageTool;
import com.dranovan.appoi.tool.JSONUtils;
import com.dranovan.appoi.view.ButtonTool;
import com.dranovan.appoi.view.DialogTool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonthlyView {
	/**
	 * Top offset in dip of the first row; each later row adds the configured cell height.
	 */
	public static final int DIP_TOP=40;

	/**
	 * Left margin in dip, scaled by the screen-width ratio like the column offsets.
	 */
	public static final int DIP_LEFT=2;

	private int year=0;
	
	private MonthlyDateDatas datas;

	CalendarActivity context;
	View calMonthly;
	private int month;
	
	/**
	 * Row-major, so index i matches cell i of MonthlyDateDatas; it stays empty until createView
	 * fills it, which happens once.
	 */
	List<LinearLayout> cellViews=new ArrayList<LinearLayout>();
	
	public MonthlyView(CalendarActivity context, View calMonthly){
		this.context=context;
		this.calMonthly=calMonthly;
	}
	
	public MonthlyDateDatas getDatas(){
		return datas;
	}
	/**
	 * isInitLoad lets loadInit fetch the current month only on its first call. isLoading starts
	 * true, so navigation is ignored until the first load finishes or fails.
	 */
	private boolean isInitLoad=true;
	private boolean isLoading=true;
	
	public void loadInit(){
		if(isInitLoad){
			int[] todays=DateTool.getDateIntValue(new Date());
			load(todays[0],todays[1]);
			isInitLoad=false;
		}	
	}
	/**
	 * The title is set from the requested month before any data arrives. startDate and endDate
	 * bound the server query as yyyy-MM-dd strings.
	 */
	public void load(int _year,int _month){
		isLoading=true;
		Date firstDay=DateTool.getDate(_year, _month, 1, 0, 0, 0);
		TextView txtCalTitle=(TextView)calMonthly.findViewById(R.id.txtCalTitle);
		txtCalTitle.setText(DateTool.formatDate(firstDay, "MMM yyyy"));		
		
		int dayCount=DateTool.getDayCount(_year, _month);
	
		String startDate=DateTool.formatDate(DateTool.getBeginDate(_year, _month, 1) ,"yyyy-MM-dd");
		String endDate=DateTool.formatDate(DateTool.getEndDate(_year, _month, dayCount),"yyyy-MM-dd");
		context.showWaitDialog();
		
		// The Handler delivers to the looper of the thread that called load, and the AsyncTask is
		// started from its handleMessage.
		new Handler(){
			@Override
			public void handleMessage(Message msg){
				new AsyncTask<String, Void, JSONArray>(){
					String errorMessage;
					@Override
					protected JSONArray doInBackground(String... arg0) {
						JSONArray result = null;
						String uid=FBTool.getInstance().getUid();
						try {
							result = new Model(context).getCalMonthlyDatas(uid, startDate,endDate);
						} catch (ClientProtocolException e) {
							isLoading=false;
							Log.e(context.getString(R.string.error_title),"ClientProtocolException",e);
							context.closeWaitDialog();
						} catch (JSONException e) {
							isLoading=false;
							Log.e(context.getString(R.string.error_title),context.getString(R.string.error_getJsonData),e);
							context.closeWaitDialog();
							errorMessage=context.getString(R.string.error_getJsonData);
						} catch (IOException e) {
							isLoading=false;
							Log.e(context.getString(R.string.error_title),context.getString(R.string.error_network),e);
							context.closeWaitDialog();
							errorMessage=context.getString(R.string.error_network);
						} catch (JSONUtils.JSONRequestException e) {
							isLoading=false;
							Log.e(context.getString(R.string.error_title),context.getString(R.string.error_server_process),e);
							context.closeWaitDialog();
							errorMessage=context.getString(R.string.error_server_process);
						}
						return result;
					}			
					@Override
					protected void onPostExecute(JSONArray result) {
						if(result!=null){
							GoogleOAuth oa=GoogleOAuth.getInstance();
							int day=DateTool.getDayCount(_year, _month);
							GoogleOAuth.CalendarResult calendarResult=oa.queryAllCalendarDateSpanCount(_year, _month, 1, _year, _month, day);
							loadData(_year,_month,result,calendarResult);
							MonthlyView.this.year=_year;
							MonthlyView.this.month=_month;
							isLoading=false;
							context.closeWaitDialog();
						}else if(errorMessage!=null){
							// The dialog needs the main thread, so it is shown here.
							new DialogTool(context).alert(context.getString(R.string.error_title), errorMessage);
						}
				   }
				}.execute();
			}
		}.sendEmptyMessage(0);
	}

	/**
	 * Each load replaces the previous MonthlyDateDatas. Google counts go in first, then each
	 * event; a malformed entry is logged and skipped.
	 */
	private void loadData(int year,int month,JSONArray result,GoogleOAuth.CalendarResult calendarResult){
		datas=new MonthlyDateDatas(year,month);
		datas.setGoogleCount(calendarResult);
		for(int i=0;i<result.length();i++){
			try {				
				JSONObject d=result.getJSONObject(i);
				datas.add(d);
			} catch (JSONException e) {
				Log.e("error", "MonthlyView loadData()",e);
			}
		}
		createView();
		setViewData(datas);					

	}
	private void nextMonth(){
		if(!isLoading){
			// Steps from the last successfully loaded month, with getYMByAddMonth handling the
			// year boundary.
			int[] ym=DateTool.getYMByAddMonth(year, month, 1);
			load(ym[0],ym[1]);
		}
	}
	public void refresh(){
		if(!isLoading){
			load(year,month);
		}		
	}	
	private void preMonth(){
		if(!isLoading){
			int[] ym=DateTool.getYMByAddMonth(year, month, -1);
			load(ym[0],ym[1]);
		}
	}
	/**
	 * Places the cells by absolute margins inside a FrameLayout. Cell width and left offsets are
	 * scaled by the screen width in dip divided by 320. Cell height and top offsets use the
	 * configured dip values without scaling.
	 */
	private void createView(){
		if(!(cellViews.size()<=0)){
			return;	//已經創建過
		}else{
			WindowManager windowManager =context.getWindowManager();
			Display display = windowManager.getDefaultDisplay(); 
			float screenWidth=ImageTool.px2dip(context, display.getWidth());
			float screenHeight=ImageTool.px2dip(context, display.getHeight());
			float dpiWidthScale=screenWidth/320;
			float heightScale=screenHeight/480;

			FrameLayout framelayout=(FrameLayout)calMonthly.findViewById(R.id.framelayout);
			int width=ImageTool.dip2px(context,Config.CAL_MONTHLY_CELL_WIDTH_DPI*dpiWidthScale);
			int height=ImageTool.dip2px(context,Config.CAL_MONTHLY_CELL_HEIGHT_DPI);
			
			for(int row=0;row<MonthlyDateDatas.ROWS;row++){
				for(int col=0;col<MonthlyDateDatas.COLS;col++){
					float nTop=DIP_TOP+Config.CAL_MONTHLY_CELL_HEIGHT_DPI*row;
					// Example with a scale of 1 and a configured width W: column 3 starts at
					// 2+(W-1)*3 dip, so neighbouring cells overlap by one dip.
					float nLeft=DIP_LEFT*dpiWidthScale+(Config.CAL_MONTHLY_CELL_WIDTH_DPI-1)*col*dpiWidthScale;	//有一個dpi的框線和陰影所佔大小
					
					//右側的格子多加0.5dpi
					if(col >=4){
						nLeft+=0.5;
					}
					nTop=ImageTool.dip2px(context,nTop);
					nLeft=ImageTool.dip2px(context,nLeft);
					
					LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Inflated without a parent, so the FrameLayout params below set its size and
					// position.
					LinearLayout cellView=(LinearLayout) inflater.inflate(R.layout.cal_monthly_cell, null);
					cellView.setBackgroundResource(R.drawable.num_back_2x);
					FrameLayout.LayoutParams cellLayoutParams=new FrameLayout.LayoutParams(width, height,Gravity.TOP);
					cellLayoutParams.setMargins(Math.round(nLeft),Math.round(nTop), 0, 0);
					framelayout.addView(cellView,cellLayoutParams);
					cellViews.add(cellView);
					ButtonTool.setPressedDarkByOnTouchListener(cellView);
					
					// The listener reads the MonthlyDate from the tag that setViewData sets, so
					// reloads rebind the same views without new listeners. Clicks on empty cells
					// do nothing.
					cellView.setOnClickListener(new View.OnClickListener(){
						public void onClick(View _cell) {
							MonthlyDateDatas.MonthlyDate md=(MonthlyDateDatas.MonthlyDate)_cell.getTag();
							if(!md.isEmpty()){
								context.toCalDetail(MonthlyView.this.datas,md);
							}
						}
					});
				}
			}

			// The navigation buttons are wired only here, once, together with the cells.
			Button btnNaviUp=(Button)calMonthly.findViewById(R.id.btnNaviUp);
			ButtonTool.setPressedDarkByOnTouchListener(btnNaviUp);
			btnNaviUp.setOnClickListener(new Button.OnClickListener(){
				public void onClick(View v) {
					preMonth();
				}
			});

			Button btnNaviDown=(Button)calMonthly.findViewById(R.id.btnNaviDown);
			ButtonTool.setPressedDarkByOnTouchListener(btnNaviDown);
			btnNaviDown.setOnClickListener(new Button.OnClickListener(){
				public void onClick(View v) {
					nextMonth();
				}
			});
		}
		

	}
	/**
	 * Cell view i shows datas.get(i). Empty cells are made invisible but keep their place. Views
	 * are reused across months, so in-month cells have their background and text color reset on
	 * every call.
	 */
	private void setViewData(MonthlyDateDatas datas){				
		TextView txtCalTitle=(TextView)calMonthly.findViewById(R.id.txtCalTitle);
		txtCalTitle.setText(datas.getCalTitle());
		for(int i=0;i<MonthlyDateDatas.CELL_COUNT;i++){
			MonthlyDateDatas.MonthlyDate md=datas.get(i);
			LinearLayout cell=cellViews.get(i);
			cell.setTag(md);
			if(md.isEmpty()){
				cell.setVisibility(View.INVISIBLE);
			}else{
				cell.setVisibility(View.VISIBLE);
				{
					TextView cellText=(TextView)cell.findViewById(R.id.cellText);
					Resources resource=context.getResources();
					if(md.isToday()){
						cell.setBackgroundResource(R.drawable.num_back_today_2x);
						cellText.setTextColor(resource.getColor(android.R.color.white));
					}else{
						cell.setBackgroundResource(R.drawable.num_back_2x);
						// A week value of 1 gets the Sunday color and 7 the Saturday color.
						if(md.getWeek()==1){
							cellText.setTextColor(resource.getColorStateList(R.color.color_monthly_cell_sunday));
						}else if(md.getWeek()==7){
							cellText.setTextColor(resource.getColorStateList(R.color.color_monthly_cell_saturday));
						}else{
							cellText.setTextColor(resource.getColorStateList(android.R.color.black));
						}
					}					
					cellText.setText(""+md.getDay());
				}
				{
					RelativeLayout hint1=(RelativeLayout)cell.findViewById(R.id.hint1);

					// The red badge shows the app event count and the blue badge the Google count;
					// a count of zero or less hides its badge.
					if(md.getCount()<=0){
						hint1.setVisibility(View.INVISIBLE);
					}else{
						hint1.setVisibility(View.VISIBLE);
						TextView hint1Text=(TextView)cell.findViewById(R.id.hint1Text);
						hint1Text.setBackgroundResource(R.drawable.nortification_red_cal_2x);
						hint1Text.setText(""+md.getCount());
					}
				}
				{
					RelativeLayout hint2=(RelativeLayout)cell.findViewById(R.id.hint2);
					if(md.getGoogleCount()<=0){
						hint2.setVisibility(View.INVISIBLE);
					}else{
						hint2.setVisibility(View.VISIBLE);
						TextView hint2Text=(TextView)cell.findViewById(R.id.hint2Text);
						hint2Text.setBackgroundResource(R.drawable.nortification_blue_cal_2x);
						hint2Text.setText(""+md.getGoogleCount());
					}
				}
			}
		}
		
	}		


}
