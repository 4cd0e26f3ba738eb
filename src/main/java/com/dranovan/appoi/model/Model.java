/*
 * Wraps the app's remote calendar and recommendation service. Each public method builds a map of
 * string parameters and sends it through JSONUtils to the base URL from the remote_url string
 * resource plus an endpoint path, then parses the reply into JSON or returns it as text. Callers
 * either call an endpoint method directly or go through getDatas, which picks one by the Integer
 * stored under KEY_TYPE in a shared params map. The only state is the Context used to resolve that
 * base URL, so the calls are independent and need no particular order. Every request to the remote
 * service carries from=ar, while getInvite reads from FBTool instead.
 */
package com.dranovan.appoi.model;

import android.content.Context;
import android.util.Log;

import com.dranovan.appoi.R;
import com.dranovan.appoi.tool.DateTool;
import com.dranovan.appoi.tool.FBTool;
import com.dranovan.appoi.tool.JSONUtils;
import com.dranovan.appoi.tool.JSONUtils.JSONRequestException;
import com.dranovan.appoi.tool.StringTool;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Model {
	
	
	/**
	 * These keys serve both as keys in the caller's params map and as request parameter names, and
	 * KEY_TYPE is also the key getDatas dispatches on.
	 */
	public static final String KEY_DATA = "data";
	public static final String KEY_FROM = "from";
	public static final String KEY_TYPE = "type";
	public static final String KEY_ID = "id";
	public static final String KEY_UID = "uid";
	public static final String KEY_CID = "cid";
	public static final String KEY_START_AT = "startAt";
	public static final String KEY_END_AT = "endAt";
	public static final String KEY_TIMEZONE = "timezone";
	public static final String KEY_GPS_LAT = "gps_lat";
	public static final String KEY_GPS_LON = "gps_lon";
	
	
	/**
	 * KEY_PAGE is read as an Integer by the recommend and timeline methods but as a String by
	 * getCalFind, so the value type a caller stores depends on which method reads it.
	 */
	public static final String KEY_FORMAT = "format";
	public static final String KEY_START_DATE = "start_date";
	public static final String KEY_END_DATE = "end_date";
	public static final String KEY_DIFF = "diff";
	public static final String KEY_TARGET_IDS = "target_ids";
	public static final String KEY_PAGE = "page";
	public static final String KEY_FLAG = "flag";
	
	/**
	 * format=json goes on most requests, but the two user/update calls omit it; from=ar goes on
	 * every request to the remote service.
	 */
	public static final String VALUE_FORMAT = "json";
	public static final String VALUE_FROM = "ar";
	
	/**
	 * These are the dispatch codes for getDatas. TYPE_CAL_FIND has no branch there, so getDatas
	 * returns null for it and getCalFind must be called directly.
	 */
	public static final int TYPE_RECOMMEND = 0;
	public static final int TYPE_RECOMMEND_TV = 1;
	public static final int TYPE_RECOMMEND_MUSIC = 2;
	public static final int TYPE_RECOMMEND_MOVIE = 3;
	public static final int TYPE_RECOMMEND_SPORTS = 4;
	public static final int TYPE_TIMELINE = 5;
	public static final int TYPE_CAL_FANS = 6;
	public static final int TYPE_CAL_EVENT = 7;
	public static final int TYPE_INVITE = 8;
	public static final int TYPE_CAL_FIND = 9;
	
	
	/**
	 * Used only to resolve the base URL resource. Each endpoint path is appended with no
	 * separator, so the resource value must end with its own.
	 */
	Context context;
	
	public Model(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * The cast unboxes the type, so a missing type throws NullPointerException and a non-Integer
	 * one throws ClassCastException, while values outside 0 to 8 fall through to null. For
	 * example, type 5 calls getTimeline with the same map, which then also needs a uid and an
	 * Integer page.
	 */
	public JSONArray getDatas(HashMap<String, Object> params) throws ClientProtocolException, JSONException, IOException, JSONRequestException{
		int type = (Integer) params.get(KEY_TYPE);
		return type == TYPE_RECOMMEND ? getRecommend(params) : type == TYPE_RECOMMEND_TV ? getRecommendTv(params)
				: type == TYPE_RECOMMEND_MUSIC ? getRecommendMusic(params) : type == TYPE_RECOMMEND_MOVIE ? getRecommendMovie(params)
						: type == TYPE_RECOMMEND_SPORTS ? getRecommendSports(params) : type == TYPE_TIMELINE ? getTimeline(params)
								: type == TYPE_CAL_FANS ? getCalFans(params) : type == TYPE_CAL_EVENT ? getEvent(params)
										: type == TYPE_INVITE ? getInvite(params) : null;
	}
	
	/**
	 * Passes the caller's start and end date strings through unchanged and sends no page, unlike
	 * the other recommend calls, which send today's date and a page.
	 */
	public JSONArray getRecommend(HashMap<String, Object> params) throws JSONException, ClientProtocolException, IOException, JSONRequestException{
		String url = context.getString(R.string.remote_url) + "contents";
	    
	     String uid = (String) params.get(KEY_UID);
	     String startDateStr = (String) params.get(KEY_START_DATE);
	     String endDateStr = (String) params.get(KEY_END_DATE);
	    HashMap<String, String> reqParams = new HashMap<String, String>();
	    reqParams.put(KEY_FORMAT, VALUE_FORMAT);
		reqParams.put(KEY_START_DATE, startDateStr);
		reqParams.put(KEY_END_DATE, endDateStr);
		reqParams.put(KEY_TIMEZONE, "" + DateTool.getTimeZoneHourOffset());
		reqParams.put(KEY_UID, uid);
		  reqParams.put(KEY_FROM, VALUE_FROM);
		 String resStr = JSONUtils
        .readGetData(url, reqParams);
		// new JSONArray on an empty string throws JSONException, so an empty reply is turned into
		// [] and the caller gets zero items instead. The GET methods below do the same.
		if(StringTool.isEmpty(resStr)){
			resStr = "[]";
		}
		Log.d("GetRecommend(), result:", resStr);
		return new JSONArray(resStr);
	}
	
	/**
	 * The page must be present as an Integer: a missing page throws NullPointerException on
	 * intValue, and a String page throws ClassCastException.
	 */
	public JSONArray getRecommendTv(HashMap<String, Object> params) throws JSONException, ClientProtocolException, IOException, JSONRequestException{
		String url = context.getString(R.string.remote_url) + "shows/find";
    
     String uid = (String) params.get(KEY_UID);
     int page = ((Integer) params.get(KEY_PAGE)).intValue();
    HashMap<String, String> reqParams = new HashMap<String, String>();
    reqParams.put(KEY_FORMAT, VALUE_FORMAT);
	// start_date is taken from the device clock at call time and formatted by DateTool with the
	// pattern yyyy-MM-dd.
	String dateStr = DateTool.formatDate(new Date(), "yyyy-MM-dd");
	reqParams.put(KEY_START_DATE, dateStr);
	reqParams.put(KEY_TIMEZONE, "" + DateTool.getTimeZoneHourOffset());
	reqParams.put(KEY_UID, uid);
	reqParams.put(KEY_PAGE, "" + page);
	 reqParams.put(KEY_FROM, VALUE_FROM);
	 String resStr = JSONUtils
    .readGetData(url, reqParams);
	if(StringTool.isEmpty(resStr)){
		resStr = "[]";
	}
	Log.d("getRecommendTv(), result:", resStr);
	return new JSONArray(resStr);
	}
	
	/**
	 * Same request shape as getRecommendTv; only the music/recommend path differs.
	 */
	public JSONArray getRecommendMusic(HashMap<String, Object> params) throws JSONException, ClientProtocolException, IOException, JSONRequestException{
		String url = context.getString(R.string.remote_url) + "music/recommend";
    
     String uid = (String) params.get(KEY_UID);
     int page = ((Integer) params.get(KEY_PAGE)).intValue();
    HashMap<String, String> reqParams = new HashMap<String, String>();
    reqParams.put(KEY_FORMAT, VALUE_FORMAT);
	String dateStr = DateTool.formatDate(new Date(), "yyyy-MM-dd");
	reqParams.put(KEY_START_DATE, dateStr);
	reqParams.put(KEY_TIMEZONE, "" + DateTool.getTimeZoneHourOffset());
	reqParams.put(KEY_UID, uid);
	reqParams.put(KEY_PAGE, "" + page);
	 reqParams.put(KEY_FROM, VALUE_FROM);
	 String resStr = JSONUtils
    .readGetData(url, reqParams);
	if(StringTool.isEmpty(resStr)){
		resStr = "[]";
	}
	Log.d("getRecommendMusic(), result:", resStr);
	return new JSONArray(resStr);
	}
	
	/**
	 * Same request shape as getRecommendTv; only the movies/recommend path differs.
	 */
	public JSONArray getRecommendMovie(HashMap<String, Object> params) throws JSONException, ClientProtocolException, IOException, JSONRequestException{
		String url = context.getString(R.string.remote_url) + "movies/recommend";
    
     String uid = (String) params.get(KEY_UID);
     int page = ((Integer) params.get(KEY_PAGE)).intValue();
    HashMap<String, String> reqParams = new HashMap<String, String>();
    reqParams.put(KEY_FORMAT, VALUE_FORMAT);
	String dateStr = DateTool.formatDate(new Date(), "yyyy-MM-dd");
	reqParams.put(KEY_START_DATE, dateStr);
	reqParams.put(KEY_TIMEZONE, "" + DateTool.getTimeZoneHourOffset());
	reqParams.put(KEY_UID, uid);
	reqParams.put(KEY_PAGE, "" + page);
	 reqParams.put(KEY_FROM, VALUE_FROM);
	 String resStr = JSONUtils
    .readGetData(url, reqParams);
	if(StringTool.isEmpty(resStr)){
		resStr = "[]";
	}
	Log.d("getRecommendMovie(), result:", resStr);
	return new JSONArray(resStr);
	}
	
	/**
	 * Same request shape as getRecommendTv; only the sports/recommend path differs.
	 */
	public JSONArray getRecommendSports(HashMap<String, Object> params) throws JSONException, ClientProtocolException, IOException, JSONRequestException{
		String url = context.getString(R.string.remote_url) + "sports/recommend";
    
     String uid = (String) params.get(KEY_UID);
     int page = ((Integer) params.get(KEY_PAGE)).intValue();

    HashMap<String, String> reqParams = new HashMap<String, String>();
    reqParams.put(KEY_FORMAT, VALUE_FORMAT);
	String dateStr = DateTool.formatDate(new Date(), "yyyy-MM-dd");
	reqParams.put(KEY_START_DATE, dateStr);
	reqParams.put(KEY_TIMEZONE, "" + DateTool.getTimeZoneHourOffset());
	reqParams.put(KEY_UID, uid);
	reqParams.put(KEY_PAGE, "" + page);
	 reqParams.put(KEY_FROM, VALUE_FROM);
	 String resStr = JSONUtils
    .readGetData(url, reqParams);
	if(StringTool.isEmpty(resStr)){
		resStr = "[]";
	}
	Log.d("getRecommendSports(), result:", resStr);
	return new JSONArray(resStr);
	}
	
	/**
	 * Unlike the recommend calls, it sends no start_date, so the request is defined by uid, page
	 * and timezone alone.
	 */
	public JSONArray getTimeline(HashMap<String, Object> params) throws JSONException, ClientProtocolException, IOException, JSONRequestException{
		String url = context.getString(R.string.remote_url) + "cal/timeline";
    
     String uid = (String) params.get(KEY_UID);
     int page = ((Integer) params.get(KEY_PAGE)).intValue();
    HashMap<String, String> reqParams = new HashMap<String, String>();
    reqParams.put(KEY_FORMAT, VALUE_FORMAT);
	reqParams.put(KEY_TIMEZONE, "" + DateTool.getTimeZoneHourOffset());
	reqParams.put(KEY_UID, uid);
	reqParams.put(KEY_PAGE, "" + page);
	 reqParams.put(KEY_FROM, VALUE_FROM);
	 String resStr = JSONUtils
    .readGetData(url, reqParams);
	if(StringTool.isEmpty(resStr)){
		resStr = "[]";
	}
	Log.d("getTimeline(), result:", resStr);
	return new JSONArray(resStr);
	}
	
	/**
	 * Takes uid and cid from params as Strings, and either may be null.
	 */
	public JSONArray getCalFans(HashMap<String, Object> params) throws JSONException, ClientProtocolException, IOException, JSONRequestException{
		String url = context.getString(R.string.remote_url) + "cal/fans";
    
     
    HashMap<String, String> reqParams = new HashMap<String, String>();
    reqParams.put(KEY_FORMAT, VALUE_FORMAT);
	// Through getDatas the type key holds the Integer TYPE_CAL_FANS, which names no content type.
	if(params.get(KEY_TYPE) instanceof String){
		reqParams.put(KEY_TYPE, (String)params.get(KEY_TYPE));
	}
	reqParams.put(KEY_UID, (String)params.get(KEY_UID));
	reqParams.put(KEY_CID, (String)params.get(KEY_CID));
	 reqParams.put(KEY_FROM, VALUE_FROM);
	 String resStr = JSONUtils
   .readGetData(url, reqParams);
	if(StringTool.isEmpty(resStr)){
		resStr = "[]";
	}
	Log.d("getCalFans(), result:", resStr);
	return new JSONArray(resStr);
	}
	
	
	/**
	 * Packs the entry fields into one JSON object rather than separate parameters, then posts it.
	 * The timezone goes into that object as whatever getTimeZoneHourOffset returns, not as a
	 * string.
	 */
	public JSONObject addToMyCal(String uid, String type, String cid, String startAt, String endAt) throws JSONException, ClientProtocolException,
			IOException,JSONRequestException {
		String url = context.getString(R.string.remote_url) + "cal/add";
	    
	    HashMap<String, String> reqParams = new HashMap<String, String>();
	    JSONObject data = new JSONObject();
	    data.put(KEY_TYPE, type);
		data.put(KEY_CID, cid);
		data.put(KEY_START_AT, startAt);
		data.put(KEY_END_AT, endAt);
		data.put(KEY_TIMEZONE, DateTool.getTimeZoneHourOffset());
		reqParams.put(KEY_FORMAT, VALUE_FORMAT);
		reqParams.put(KEY_UID, uid);
		// the entry payload is sent hex-encoded
		reqParams.put(KEY_DATA, StringTool.toHexString(data.toString()));
		 reqParams.put(KEY_FROM, VALUE_FROM);
		
		String resultString = null;
		// A RuntimeException from the post is logged and thrown on as an IOException, so callers
		// do not take a failed post for an empty reply.
		try {
            resultString = JSONUtils
                    .readPostData(url, reqParams);
        } catch (RuntimeException e) {
            Log.e("Add to MyCal", "error", e);
            throw new IOException(e.getMessage(), e);
        }
        
        // An empty reply becomes {} so the JSONObject constructor yields an empty object rather
        // than throwing.
        if(StringTool.isEmpty(resultString)){
        	resultString = "{}";
        }
        Log.d("Add to MyCal",resultString);
		return new JSONObject(resultString);
	}

	/**
	 * Only non-empty id, cid, startAt and type are sent, so absent fields are left out of the post
	 * rather than sent blank. startAt goes out under the start_date key, and the raw reply is
	 * returned with null turned into an empty string.
	 */
	public String calDel(String uid, String id,String cid,String type,String startAt) throws JSONException,
			ClientProtocolException, IOException,JSONRequestException {
		String url = context.getString(R.string.remote_url) + "cal/del";
	    
	    HashMap<String, String> reqParams = new HashMap<String, String>();
	   
		reqParams.put(KEY_FORMAT, VALUE_FORMAT);
	    reqParams.put(KEY_UID, uid);
	    if(!StringTool.isEmpty(id)){
	    	reqParams.put(KEY_ID, id);
	    }
	    if(!StringTool.isEmpty(cid)){
	    	reqParams.put(KEY_CID, cid);
	    }
	    if(!StringTool.isEmpty(startAt)){
	    	reqParams.put(KEY_START_DATE, startAt);
	    }
	    if(!StringTool.isEmpty(type)){
	    	reqParams.put(KEY_TYPE, type);
	    }
	    
		reqParams.put(KEY_TIMEZONE, "" + DateTool.getTimeZoneHourOffset());
		
		 reqParams.put(KEY_FROM, VALUE_FROM);
		String resultString =  JSONUtils
               .readPostData(url, reqParams);
		if(StringTool.isEmpty(resultString)){
        	resultString = "";
        }
		Log.d("calDel",resultString);

		return resultString;
	}
	
	/**
	 * Expects every value as a String, including page. start_date, target_ids, page and diff are
	 * skipped when null, while uid and end_date are always put, even when null.
	 */
	public JSONArray getCalFind(HashMap<String, Object> params) throws JSONException, ClientProtocolException, IOException, JSONRequestException{
		String url = context.getString(R.string.remote_url) + "cal/find";
	    
	    HashMap<String, String> reqParams = new HashMap<String, String>();
	    reqParams.put(KEY_FORMAT, VALUE_FORMAT);
		reqParams.put(KEY_UID, (String)params.get(KEY_UID));
		if(params.get(KEY_START_DATE)!=null){
			reqParams.put(KEY_START_DATE, (String)params.get(KEY_START_DATE));
		}
		reqParams.put(KEY_END_DATE, (String)params.get(KEY_END_DATE));
		if(params.get(KEY_TARGET_IDS) != null){
			reqParams.put(KEY_TARGET_IDS, (String)params.get(KEY_TARGET_IDS));
		}
		if(params.get(KEY_PAGE) != null){
			reqParams.put(KEY_PAGE, (String)params.get(KEY_PAGE));
		}
		if(params.get(KEY_DIFF) != null){
			reqParams.put(KEY_DIFF, (String)params.get(KEY_DIFF));
		}
		
		reqParams.put(KEY_TIMEZONE, "" + DateTool.getTimeZoneHourOffset());
		
		 reqParams.put(KEY_FROM, VALUE_FROM);
		String resStr = JSONUtils
        .readGetData(url, reqParams);
		if(StringTool.isEmpty(resStr)){
			resStr = "[]";
		}
		Log.d("getCalFind(), result:", resStr);
		return new JSONArray(resStr);
	}
	
	/**
	 * Ignores everything in params except uid and always sends flag=1 to task/find.
	 */
	public JSONArray getEvent(HashMap<String, Object> params) throws JSONException, ClientProtocolException, IOException, JSONRequestException{
		String url = context.getString(R.string.remote_url) + "task/find";
	    
	    HashMap<String, String> reqParams = new HashMap<String, String>();
	    reqParams.put(KEY_FORMAT, VALUE_FORMAT);
		reqParams.put(KEY_UID, (String)params.get(KEY_UID));
		
		reqParams.put(KEY_FLAG, "1");
		 reqParams.put(KEY_FROM, VALUE_FROM);
		String resStr = JSONUtils
        .readGetData(url, reqParams);
		if(StringTool.isEmpty(resStr)){
			resStr = "[]";
		}
		Log.d("getCalFind(), result:", resStr);
		return new JSONArray(resStr);
	}
	
	/**
	 * Builds a getCalFind params map for a date range at page 0. The page is stored as the String
	 * "0" because getCalFind casts it to String.
	 */
	public JSONArray getCalMonthlyDatas(String uid, String startDate, String endDate) throws JSONException, ClientProtocolException, IOException, JSONRequestException{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(Model.KEY_UID, uid);
		params.put(Model.KEY_START_DATE, startDate);
		params.put(Model.KEY_END_DATE, endDate);
		params.put(Model.KEY_PAGE, "0");
		return getCalFind(params);
	}
	
	/**
	 * Reads the friend list from FBTool rather than the remote URL and returns its data array. An
	 * empty reply becomes {}, so the result is null rather than an exception. A reply whose data
	 * entry is missing or not an array also yields null, so callers going through getDatas must
	 * handle null.
	 */
	public JSONArray getInvite(HashMap<String, Object> params) throws JSONException, ClientProtocolException, IOException{
		
		String resStr = FBTool.getInstance().getFriends();
		if(StringTool.isEmpty(resStr)){
			resStr = "{}";
		}
		Log.d("getInvite(), result:", resStr);
		return new JSONObject(resStr).optJSONArray("data");
	}
	
	/**
	 * Sends the visibility switch to user/update by GET as open=1 for true and open=0 for false.
	 * No format key is sent, and the raw reply is returned, empty when null.
	 */
	public String sendFriendsSeeMyAppoi(boolean isOn, HashMap<String, Object> params) throws ClientProtocolException, IOException, JSONRequestException{
		String url = context.getString(R.string.remote_url) + "user/update";
	    
	    HashMap<String, String> reqParams = new HashMap<String, String>();
		reqParams.put(KEY_UID, (String)params.get(KEY_UID));
		reqParams.put("open", isOn ? "1" : "0");
		reqParams.put(KEY_FROM, VALUE_FROM);
		String resStr = JSONUtils
        .readGetData(url, reqParams);
		if(StringTool.isEmpty(resStr)){
			resStr = "";
		}
		Log.d("getCalFind(), result:", resStr);
		return resStr;
	}
	
	/**
	 * Shares the user/update endpoint with sendFriendsSeeMyAppoi but sends the coordinates, which
	 * must be stored as Strings in params. A RuntimeException from the request is logged and
	 * swallowed, so a failure returns an empty string just like an empty reply, while IOException
	 * and the declared exceptions still propagate.
	 */
	public String sendGPSInfo(HashMap<String, Object> params) throws ClientProtocolException, IOException, JSONRequestException {
		String url = context.getString(R.string.remote_url) + "user/update";
		HashMap<String, String> reqParams = new HashMap<String, String>();
		reqParams.put(KEY_UID, (String) params.get(KEY_UID));
		reqParams.put(Model.KEY_GPS_LAT, (String) params.get(Model.KEY_GPS_LAT));
		reqParams.put(Model.KEY_GPS_LON, (String) params.get(Model.KEY_GPS_LON));
		reqParams.put(KEY_FROM, VALUE_FROM);
		String resStr = null;
		try {
			resStr = JSONUtils.readGetData(url, reqParams);
		} catch (RuntimeException e) {
			Log.e("sendGPSInfo", "error", e);
		}
		if (StringTool.isEmpty(resStr)) {
			resStr = "";
		}
		Log.d("sendGPSInfo(), result:", resStr);
		return resStr;
	}
		
}
