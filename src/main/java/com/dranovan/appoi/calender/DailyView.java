/*
 * Drives the calendar's day strip and the per-day recommendation gallery, one month at a time.
 * loadInit wires the previous and next buttons and loads the current month. load fetches that
 * month's entries in the background and counts Google calendar entries; setDaysData then builds
 * MonthlyDateDatas, fills the day Gallery, picks a day and calls loadDayContextData, which fetches
 * that day's recommendations into the context gallery. isLoading stays true from the start of load
 * until the day's recommendations arrive or the month request fails, and navigation and refresh do
 * nothing meanwhile. year, month and day hold the last shown selection.
 */
package com.dranovan.appoi.calender;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranovan.appoi.CalendarActivity;
import com.dranovan.appoi.R;
import com.dranovan.appoi.model.Model;
import com.dranovan.appoi.oauth.GoogleOAuth;
import com.dranovan.appoi.tool.DateTool;
import com.dranovan.appoi.tool.FBTool;
import com.dranovan.appoi.tool.JSONUtils;
import com.dranovan.appoi.view.BaseGallery;
import com.dranovan.appoi.view.ButtonTool;
import com.dranovan.appoi.view.DialogTool;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyView {
	/**
	 * Starts true, so refresh does nothing until loadInit's first load finishes. It is cleared by
	 * a failed month request or when a day's context load finishes.
	 */
	private boolean isLoading = true;
	/**
	 * When true, setDaysData keeps the current day instead of choosing today or the 1st. Each load
	 * call sets it.
	 */
	private boolean isRefrehOnlyDays = false;
	
	CalendarActivity context;
	/**
	 * Lets the anonymous AsyncTask in loadDayContextData pass this view on, since this there means
	 * the task.
	 */
	DailyView self;
	View calDaily;
	View layoutDayContextHint;
	Gallery mGalleryDays;
	
	BaseGallery mContextGallery;

    /**
     * Rebuilt on each successful month load and null before the first one.
     */
    private MonthlyDateDatas datas ;

    /**
     * Assigned only after a successful month load, so both stay 0 until then; fixYearMonth covers
     * that case.
     */
    private int year, month;
    /**
     * 1-based day of the month, shown at Gallery position day - 1.
     */
    private int day;
    
    
	public DailyView(CalendarActivity context, View calDaily) {
		this.context = context;
		this.self = this;
		this.calDaily = calDaily;
		
	    layoutDayContextHint = calDaily.findViewById(R.id.layout_day_context_hint);
	    // Stays hidden until setDayContextHint shows it.
	    layoutDayContextHint.setVisibility(View.INVISIBLE);
	    
		mGalleryDays = (Gallery) this.calDaily.findViewById(R.id.galleryDays);
		
	}
	
	public void loadInit(){
        // Elements 0 and 1 are used as the year and month.
        int[] todays = DateTool.getDateIntValue(new Date());
        
        ButtonTool buttonTool = new ButtonTool(context);
        
        Button btnNaviUp = (Button) calDaily.findViewById(R.id.btnNaviUp);
        btnNaviUp.setBackgroundDrawable(buttonTool.createCheckedBGDrawable(R.drawable.btn_cal_prev, R.drawable.btn_cal_prev_on));
        btnNaviUp.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                preMonth();
            }
        });
        Button btnNaviDown = (Button) calDaily.findViewById(R.id.btnNaviDown);
        btnNaviDown.setBackgroundDrawable(buttonTool.createCheckedBGDrawable(R.drawable.btn_cal_next, R.drawable.btn_cal_next_on));
        btnNaviDown.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                nextMonth();
            }
        });
        
        // false lets setDaysData pick today as the selected day.
        load(todays[0], todays[1], false);
	}
	
    /**
     * 
     * @param isRefrehOnlyDays 在已取得的每日資料筐的情況下，僅要求更新日期(天)
     */
    private void load(final int _year, final int _month, final boolean isRefrehOnlyDays){
    	// setDaysData runs later in onPostExecute and reads this field, not the parameter.
    	this.isRefrehOnlyDays = isRefrehOnlyDays;
    	isLoading = true;
        int dayCount = DateTool.getDayCount(_year, _month);
        
        // The range covers the whole month, from day 1 to the last day from getDayCount, e.g. day
        // 28 or 29 for February.
        final String startDate = DateTool.formatDate(DateTool.getBeginDate(_year, _month, 1),"yyyy-MM-dd");
        final String endDate = DateTool.formatDate(DateTool.getEndDate(_year, _month, dayCount),"yyyy-MM-dd");
        
        context.showWaitDialog();
        // The Handler is bound to the Looper of the calling thread, so the AsyncTask is created
        // and started on that thread once the message is handled.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                new AsyncTask<String, Void, JSONArray>() {
                    String errorMessage;

                    @Override
                    protected JSONArray doInBackground(String... params) {
                        String uid = FBTool.getInstance().getUid();
                        JSONArray result = null;
                        try {
                            result = new Model(context).getCalMonthlyDatas(uid, startDate, endDate);
                        } catch (ClientProtocolException e) {
                            // ClientProtocolException is a subclass of IOException, so it must be
                            // caught first. This branch sets no errorMessage, so onPostExecute
                            // closes the dialog without an alert.
                            isLoading = false;
                            Log.e(context.getString(R.string.error_title), "ClientProtocolException", e);
                            context.closeWaitDialog();
                        } catch (JSONException e) {
                            isLoading = false;
                            Log.e(context.getString(R.string.error_title), context.getString(R.string.error_getJsonData), e);
                            context.closeWaitDialog();
                            // The dialog needs the main thread, so onPostExecute shows it.
                            errorMessage = context.getString(R.string.error_getJsonData);
                        } catch (IOException e) {
                            isLoading = false;
                            Log.e(context.getString(R.string.error_title), context.getString(R.string.error_network), e);
                            context.closeWaitDialog();
                            errorMessage = context.getString(R.string.error_network);
                        } catch (JSONUtils.JSONRequestException e) {
                            isLoading = false;
                            Log.e(context.getString(R.string.error_title), context.getString(R.string.error_network), e);
                            context.closeWaitDialog();
                            errorMessage = context.getString(R.string.error_network);
                        }
                        return result;
                    }
                    
                    @Override
                    protected void onPostExecute(JSONArray result) {
                        // A null result ends the chain here: isLoading is cleared so the user can
                        // try again, and year and month keep their earlier values.
                        if (result == null) {
                        	isLoading = false;
                            context.closeWaitDialog();
                            if (errorMessage != null) {
                                new DialogTool(context).alert(context.getString(R.string.error_title), errorMessage);
                            }
                        } else {
                        	          
                            GoogleOAuth oa  = GoogleOAuth.getInstance();
                            int day = DateTool.getDayCount(_year, _month);
                            // Counts Google calendar entries from day 1 to the last day of the
                            // same month, e.g. days 1 to 31 for a 31-day month.
                            GoogleOAuth.CalendarResult calendarResult =  oa.queryAllCalendarDateSpanCount(_year, _month, 1, _year, _month, day);

                            setDaysData(_year, _month, result, calendarResult);
                            // Assigned after setDaysData, which gets _year and _month as
                            // arguments. The fields are read by later calls:
                            // loadDayContextData(int), navigation and refresh.
                            year = _year;
                            month = _month;
                        }
                    }
                    
                }.execute();
            }
        };
        handler.sendEmptyMessage(0);
    }

    public MonthlyDateDatas getDatas(){
    	return datas;
    }

    /**
     * 設定每天的事件
     *
     * @param _year 年
     * @param _month 月
     * @param result 每天的事件
     */
    private void setDaysData(int _year, int _month, JSONArray result, GoogleOAuth.CalendarResult calendarResult) {
        datas = new MonthlyDateDatas(_year, _month);
        datas.setGoogleCount(calendarResult);

        // A malformed entry is logged and skipped, and the rest of the month still loads.
        for (int i = 0; i < result.length(); i++) {
            try {
                JSONObject d = result.getJSONObject(i);
                datas.add(d);
            } catch (JSONException e) {
                Log.e("error","MonthlyView loadData()", e);
            }
        }
        Date firstDay = DateTool.getDate(_year, _month, 1, 0, 0, 0);
        TextView txtCalTitle = (TextView) calDaily.findViewById(R.id.txtCalTitle);
        txtCalTitle.setText(DateTool.formatDate(firstDay, "MMM yyyy"));

        DailyDaysAdapter daysAdapter = new DailyDaysAdapter(context, this, mGalleryDays, datas);
        mGalleryDays.setAdapter(daysAdapter);
        mGalleryDays.setSelected(true);
        
        
        // On a refresh the day from the last selection is kept. Otherwise a today index of 14
        // gives day 15, and day 1 is used when getTodayIndex is negative.
        if(!isRefrehOnlyDays){
        	if(daysAdapter.getTodayIndex()>=0){
        		//有今日時，預設為今日
        		day = daysAdapter.getTodayIndex() + 1;
        	}else{
        		//否則，預設為本月1日
        		day = 1;
        	}
        }
        
        // Gallery positions are 0-based, so day 15 selects position 14.
        mGalleryDays.setSelection(day-1,true);
        loadDayContextData(_year, _month, day);
        
    }
    
    /**
     * Uses the stored year and month, which stay 0 until a month has loaded. The day is saved
     * first so that a later refresh keeps it.
     */
    public void loadDayContextData(int day){
        this.day = day;
    	loadDayContextData(year,month,day);
    }

    private void loadDayContextData(final int year, final int month, final int day) {
        // When reached from load, the dialog may already be open, so it is opened only if it is
        // not showing.
        if(!context.isShowWaitDialog()){
            context.showWaitDialog();
        }
        mContextGallery = (BaseGallery) calDaily.findViewById(R.id.gallery);
    	new AsyncTask<String, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(String... params) {
            	Date startDate = DateTool.getBeginDate(year, month, day);
                Date endDate = DateTool.getEndDate(year, month, day);
                String strStartDate = DateTool.formatDate(startDate, DateTool.TIME_yyyy_MM_dd);
                String strEndDate = DateTool.formatDate(endDate, DateTool.TIME_yyyy_MM_dd);
                // The one-argument URLEncoder.encode uses the platform's default charset.
                strStartDate = URLEncoder.encode(strStartDate);
                strEndDate = URLEncoder.encode(strEndDate);
                
                HashMap<String, Object> recommendParams = new HashMap<String, Object>();
                recommendParams.put("start_date", strStartDate);
                recommendParams.put("end_date", strEndDate);
                String uid = FBTool.getInstance().getUid();
                recommendParams.put("uid", uid);
                // Starts empty, so a failed request yields an empty array instead of null, and
                // onPostExecute can still read its length.
                JSONArray datas = new JSONArray();
                try {
                    datas = new Model(context).getRecommend(recommendParams);
                } catch (ClientProtocolException e) {
                    Log.e("error","loadDayContextData", e);
                } catch (JSONException e) {
                    Log.e("error","loadDayContextData", e);
                } catch (IOException e) {
                    Log.e("error","loadDayContextData", e);
                } catch (JSONUtils.JSONRequestException e) {
                    Log.e("error","loadDayContextData", e);
                }
            	return datas;
            }
            
            @Override
            protected void onPostExecute(JSONArray result) {
                try {
                    DailyDayContextAdapter dayContextAdapter = new DailyDayContextAdapter(context, self, mContextGallery, result);
                    mContextGallery.setAdapter(dayContextAdapter);
                    // With two or more items, the second one (index 1) is selected first.
                    if(result.length() >= 2){
                        mContextGallery.setSelection(1);
                    }
                    // An empty result hides any hint left over from a previous day.
                    if(result.length() <= 0 ){
                        layoutDayContextHint.setVisibility(View.INVISIBLE);
                    }
                } finally {
                    // Runs even if building the adapter throws, so the dialog is closed and
                    // isLoading is cleared. This is where the isLoading of a month load ends.
                    isLoading = false;
                    context.closeWaitDialog();
                }
            }
        }.execute();
    }

    /**
     * Shows the hint panel, using the drawable resource as the icon background and the text as its
     * label.
     */
    public void setDayContextHint(int drawable, String text){
        layoutDayContextHint.setVisibility(View.VISIBLE);
        ImageView imageHintIcon = (ImageView) layoutDayContextHint.findViewById(R.id.imageHintIcon);
        TextView imageHintText = (TextView) layoutDayContextHint.findViewById(R.id.imageHintText);
        imageHintIcon.setBackgroundResource(drawable);
        imageHintText.setText(text);
    }
    
    /**
     * fixYearMonth supplies today's month if none has loaded yet. getYMByAddMonth then steps one
     * month forward, and its year and month go to load.
     */
    private void nextMonth() {
        if (!isLoading) {
    		fixYearMonth();
            int[] ym = DateTool.getYMByAddMonth(year, month, 1);
            load(ym[0], ym[1], false);
        }
    }
    
    /**
     * Reloads the month that is shown with isRefrehOnlyDays true, so the selected day stays.
     */
    public void refresh(){
    	if(!isLoading){
    		isRefrehOnlyDays = true;
    		fixYearMonth();
            load(year, month, isRefrehOnlyDays);
    	}
    }

    private void preMonth() {
        if (!isLoading) {
    		fixYearMonth();
            int[] ym = DateTool.getYMByAddMonth(year, month, -1);
            load(ym[0], ym[1], false);
        }
    }
    
    /**
     * Falls back to today's year and month when either value is not positive, which holds before
     * any month load has succeeded.
     */
    private void fixYearMonth(){
    	if(year <= 0 || month <= 0){
            int[] todays = DateTool.getDateIntValue(new Date());
            year = todays[0];
            month = todays[1];
    	}
    }
    
}
