/*
 * Builds a fixed 6-by-7 month grid of MonthlyDate cells for one year and month, then attaches
 * event data to it. The constructor fills list row by row, and marks cells before the first day
 * and after the last day as empty with day 0, so list index i sits at row i/7, column i%7. add()
 * files each event JSON by its content id. When the event's startAt falls in this month, add()
 * also files it under its day number and bumps that day's count. setGoogleCount() copies per-day
 * Google counts, calendar ids and events onto the same cells. Both reach a day through getByDay(),
 * which relies on the beginDayIndex the constructor sets.
 */
package com.dranovan.appoi.calender;

import com.dranovan.appoi.oauth.GoogleOAuth;
import com.dranovan.appoi.tool.DateTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonthlyDateDatas {
	/**
	 * 月曆有幾行
	 */
	public static final int ROWS=6;
	/**
	 * 月曆有幾列
	 */
	public static final int COLS=7;
	/**
	 * 月曆共有幾個儲存格
	 */	
	public static final int CELL_COUNT=ROWS*COLS;
	/**
	 * Compared in add() with the two-digit month parsed from startAt, and in the constructor with
	 * today's month.
	 */
	private int year =0;
	private int month=0;
	/**
	 * Cell indexes of day 1 and of the last day; every cell outside this inclusive range is empty.
	 */
	private int beginDayIndex=0;
	private int endDayIndex=0;
	private Date today;
	private String calTitle;
	private int dayCount=0;
	
	/**
	 * Events per day number, in the order add() receives them; calDataMap holds each event by
	 * content id, including events from other months.
	 */
	Map<Integer, JSONArray> dataMap=new HashMap<Integer, JSONArray>();
	Map<String, JSONObject> calDataMap=new HashMap<String,JSONObject>();
	List<MonthlyDate> list;
	public MonthlyDateDatas(int year,int month){
		this.year=year;
		this.month=month;
		Calendar c=Calendar.getInstance(TimeZone.getDefault());
		int firstDayWeek=DateTool.getWeek(c,year, month, 1);
		Date dat=DateTool.getDate(year, month, 1, 0, 0, 0);
		today=new Date();

		calTitle=DateTool.formatDate(dat,"MMM yyyy");
		int[] todays=DateTool.getDateIntValue(today);

		beginDayIndex=firstDayWeek-1;		//由0開始的，因此會-1。
		dayCount=DateTool.getDayCount(year, month);
		// Example: if the first day's week value is 3, beginDayIndex is 2, and a 30-day month ends
		// at index 2+30-1=31, which leaves cells 32 to 41 empty.
		endDayIndex=getDayIndex(dayCount);
		
		list=new ArrayList<MonthlyDate>();
		int curDay=0;
		int curRow=0;
		int curCol=0;
		// curCol wraps at 7 and then advances curRow, and curDay counts up only on in-month cells,
		// so it equals the day of the month.
		for(int i=0;i<CELL_COUNT;i++){
			if(curCol >= COLS){
				curCol=0;
				curRow++;
			}
			
			if(i < beginDayIndex || i > endDayIndex){
				curDay=0;
				list.add(new MonthlyDate(curRow,curCol,true,false,curDay,0));
			}else{
				curDay++;
				// A cell is marked as today only when year, month and day all match, so other
				// months have no today cell.
				boolean isToday=(todays[0] ==year && todays[1]==month && todays[2]==curDay );
				int weekday=DateTool.getWeek(c,year, month, curDay);
				list.add(new MonthlyDate(curRow,curCol,false,isToday,curDay,weekday));
			}
			curCol++;
		}
	}

	/**
	 * Keeps only in-month cells, in day order, so the result has dayCount entries.
	 */
	public List<MonthlyDate> getAllExcludeEmpty(){
		List<MonthlyDate> resultList=new ArrayList<MonthlyDate>();
		for(MonthlyDate md:list){
			if(!md.isEmpty()){
				resultList.add(md);
			}
		}
		return resultList;
	}
	/**
	 * Maps a day of the month to its cell index; day 1 gives beginDayIndex.
	 */
	private int getDayIndex(int day){
		return beginDayIndex+day-1;
	}
	public int getYear() {
		return year;
	}
	public int getMonth() {
		return month;
	}	
	public Date getToday() {
		return today;
	}
	public String getCalTitle() {
		return calTitle;
	}
	/**
	 * Always 42, because the constructor adds one entry per cell.
	 */
	public int getCellCount() {
		return list.size();
	}
	public int getDayCount() {
		return dayCount;
	}

	public MonthlyDate get(int index){
		return list.get(index);
	}
	public JSONObject getCalData(String id){
		return calDataMap.get(id);
	}
	
	/**
	 * Null input is ignored. startAt must begin in yyyy-MM-dd form: characters 0-3, 5-6 and 8-9
	 * are read as year, month and day. Events from other months, or with a startAt shorter than 10
	 * characters, stay only in calDataMap.
	 */
	public void add(JSONObject calData){
		if(calData!=null){
			JSONObject content=calData.optJSONObject("content");
			calDataMap.put(content.optString("id"), calData);
			String startAt=content.optString("startAt");
			if(startAt==null || startAt.length()<10)return;	//不是正確的格式
			String y=startAt.substring(0,4);
			String m=startAt.substring(5,7);
			String d=startAt.substring(8,10);		
			// Any parse or lookup exception drops the event from the per-day data without notice.
			try{
				int iy=Integer.parseInt(y);
				int im=Integer.parseInt(m);
				if(iy==this.year && im==this.month){
					int id=Integer.parseInt(d);
					MonthlyDate md=this.getByDay(id);
					md.addCount();
					JSONArray jsonList=dataMap.get(id);
					if(jsonList==null){ 
						jsonList=new JSONArray();
					}
					jsonList.put(calData);
					dataMap.put(id, jsonList);
				}		
			}catch(Exception e){
			}
		}
	}
	/**
	 * Never returns null; a day with no events gets a new empty array, and that array is not
	 * stored.
	 */
	public JSONArray getJSONDataList(int day){
		JSONArray jsonList=dataMap.get(day);
		if(jsonList==null){ 
			jsonList=new JSONArray();
		}		
		return jsonList;			
	}

	/**
	 * Returns null for days whose index falls outside 0..41, such as very negative days. A day
	 * past the month's end that still lands inside the grid returns an empty cell.
	 */
	public MonthlyDate getByDay(int day){
		int index= getDayIndex(day);
		if(index>=0 && index<=list.size()-1){
			return list.get(index);
		}else{
			return null;
		}
	}
	
	/**
	 * Only days that map to a grid cell are updated. Every updated cell receives the same events
	 * map, while calendar ids are taken per day.
	 */
	public void setGoogleCount(GoogleOAuth.CalendarResult calendarResult){
		Set<Integer> keys =calendarResult.spanCount.keySet();
		for(Integer day: keys){
			int googleCount=calendarResult.spanCount.get(day);
			MonthlyDate md=getByDay(day);
			if(md!=null){
				md.setGoogleCount(googleCount);
				md.googleCalendarIds=calendarResult.datas.get(day);
				md.events=calendarResult.events;
			}			
		}
	}
	/**
	 * Prints a sample month's grid row by row as day(count), with 0 for empty cells.
	 */
	public static void main(String[] args){
		MonthlyDateDatas test1=new MonthlyDateDatas(2011,12);
		
		for(int i=0;i<6;i++){
			for(int j=0;j<7;j++){
				int index=i*7+j;
				MonthlyDate md=test1.get(index);
				System.out.print(""+md.getDay()+"("+md.getCount()+")  ");

			}
			System.out.println();
		}
	}
	/**
	 * 月曆資料類別
	 */
	public static class MonthlyDate implements Serializable{
		private static final long serialVersionUID = -3768274745597916474L;
		/**
		 * Set by the enclosing class's setGoogleCount; both stay null for days it never reaches.
		 */
		public HashMap<String, JSONObject> events;
		public List<String> googleCalendarIds;
		private boolean isEmpty=true;
		private boolean isToday=false;
		private int day=0;
		private int week=0;
		/**
		 * count is raised by addCount, while googleCount is replaced by its setter rather than
		 * added to.
		 */
		private int count=0;
		private int googleCount=0;
		private int col=0;
		private int row=0;
		private Map<String,Object> other=new HashMap<String,Object>();
		
		public MonthlyDate(int row,int col, boolean isEmpty, boolean isToday, int day,int week){
			this.row=row;
			this.col=col;
			this.isEmpty=isEmpty;
			this.isToday=isToday;
			this.day=day;
			this.week=week;
		}
		public boolean isEmpty() {
			return isEmpty;
		}
		public boolean isToday() {
			return isToday;
		}
		public int getDay() {
			return day;
		}
		public int getWeek() {
			return week;
		}	
		public void addCount(){
			this.count++;
		}
		public void addCount(int count){
			this.count +=count;
		}
		/**
		 * 取得count數值
		 * @return
		 */
		public int getCount(){
			
			return count;
		}
		/**
		 * 取得Google日曆的calendar數
		 * @see getCount()
		 * @return
		 */
		public int getGoogleCount(){
			return googleCount;
		}
		
		/**
		 * 設定Google日曆的calendar數
		 * @param googleCount
		 */
		public void setGoogleCount(int googleCount) {
			this.googleCount = googleCount;
		}
		public int getCol() {
			return col;
		}
		public int getRow() {
			return row;
		}
		public Map<String,Object> getOther() {
			return other;
		}
		/**
		 * 設置其他自訂的資訊
		 * @param key
		 * @param value
		 */
		public void otherPut(String key,Object value){
			getOther().put(key, value);
		}
		/**
		 * 取得其他自訂的資訊
		 * @param key
		 */
		public Object otherGet(String key){
			return otherGet(key, null);
		}
		/**
		 * 取得其他自訂的資訊
		 * @param key
		 * @param defaultValue 找不到Key的預設值
		 */
		public Object otherGet(String key,Object defaultValue){
			// Stored values are cast to Integer, so otherGet and otherGetInt expect integers put
			// with otherPut.
			Integer value=(Integer )getOther().get(key);
			if(value!=null){
				return value;
			}else{
				return defaultValue;
			}			
		}
		/**
		 * 直接取得int值
		 * @param key
		 * @return
		 */
		public int otherGetInt(String key){
			return otherGetInt(key, 0);
		}
		/**
		 * 直接取得int值，可設定預設值
		 * @param key
		 * @param defaultValue 找不到Key的預設值
		 */
		public int otherGetInt(String key, int defaultValue){
			// When the key is absent, the boxed default comes back from otherGet and is unboxed
			// here.
			int value=( Integer )otherGet(key,defaultValue);
			return value;
		}
	}

}
