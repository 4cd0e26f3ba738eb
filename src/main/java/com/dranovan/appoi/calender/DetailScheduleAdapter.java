/*
 * Renders the rows of one day's schedule. Each JSON row is either a Google calendar entry, with
 * appoiDataType "googleCal" and top-level fields, or an app entry whose fields sit under
 * "content". getItemView reuses rows through an ItemHolder tag, fills in the times, title and
 * channel, and adds a touch listener that opens the detail view when an app entry is tapped.
 * Thumbnails load through ImageLoaderManager with the holder as callback data. The holder's
 * imageItemURL decides whether a finished download is still wanted by a row that has since been
 * reused.
 */
package com.dranovan.appoi.calender;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranovan.appoi.R;
import com.dranovan.appoi.common.BaseActivity;
import com.dranovan.appoi.common.ListViewAdapter;
import com.dranovan.appoi.common.ListViewTool;
import com.dranovan.appoi.model.Model;
import com.dranovan.appoi.tool.ImageLoaderManager;
import com.dranovan.appoi.tool.ImageTool;
import com.dranovan.appoi.tool.StringTool;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailScheduleAdapter extends ListViewAdapter {
	/**
	 * Shared by all rows. Each tap overwrites fullData and posInList before the detail view opens.
	 */
	private BaseActivity.DetailViewParams detailParams = new BaseActivity.DetailViewParams();
	
    public DetailScheduleAdapter(Context context, ListViewTool listViewTool, JSONArray datas) {
		super(context, listViewTool, datas);
		detailParams.modelType = Model.TYPE_CAL_FIND;
	}
    
    @Override
    public View getItemView(final int position, View layout, ViewGroup parent) {
        final JSONObject fullData = datas.optJSONObject(position);

        final ItemHolder holder;
        // A row is inflated only when none is recycled; otherwise the holder comes back from the
        // row's tag.
        if (layout == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = inflater.inflate(R.layout.cal_detail_recommend_listitem,null);

            holder = new ItemHolder();
            holder.imageItem =(ImageView) layout.findViewById(R.id.imageItem);

            // The holder is tagged on the ImageView as well as the row.
            holder.imageItem.setTag(holder);
            layout.setTag(holder);
        } else {
            holder = (ItemHolder) layout.getTag();
        }

        // The holder keeps only the image, so these views are looked up on every call.
        TextView txtTimeBegin = (TextView) layout.findViewById(R.id.txtTimeBegin);
        TextView txtTimeEnd = (TextView) layout.findViewById(R.id.txtTimeEnd);
        TextView titleItem = (TextView) layout.findViewById(R.id.titleItem);
        TextView channelItem = (TextView) layout.findViewById(R.id.channelItem);

        final boolean isGoogleCal;
        String appoiDataType =  fullData.optString("appoiDataType");
        // Case is ignored, so "GoogleCal" matches too. A missing or empty value marks an app
        // entry.
        if (!StringTool.isEmpty(appoiDataType) && appoiDataType.equalsIgnoreCase("googleCal")){
            isGoogleCal = true;
        }else{
            isGoogleCal = false;
        }

        final JSONObject content = fullData.optJSONObject("content");
        String beginTime,endTime;
        String htmlBeginTime, htmlEndTime;
        if(isGoogleCal){
            // Google entries take their times and title from the top level, shortened by
            // subDateStr, and show an empty channel.
            htmlBeginTime = fullData.optString("startAt");
            htmlEndTime = fullData.optString("endAt");

            txtTimeBegin.setText(subDateStr(htmlBeginTime));
            txtTimeEnd.setText(subDateStr(htmlEndTime));

            beginTime = "";
            endTime = "";

            String title = fullData.optString("title");
            channelItem.setText("");
            titleItem.setText(title);
        }else{
            htmlBeginTime = content.optString("startAt");
            htmlEndTime = content.optString("endAt");

            if(StringTool.isEmpty(htmlBeginTime)){
                beginTime = "";
            }else{
                // For a value shaped yyyy-MM-ddTHH:mm:ss, characters 11 to 15 are HH:mm.
                beginTime = htmlBeginTime.substring(11,16);
            }

            if(StringTool.isEmpty(htmlEndTime)){
                endTime = "";
            }else{
                endTime = htmlEndTime.substring(11,16);
            }

            txtTimeBegin.setText(beginTime);
            txtTimeEnd.setText(endTime);

            String title = content.optString("title");
            String channel = content.optString("channel");
            titleItem.setText(title);
            channelItem.setText(channel);

        }

        // A gesture counts as a tap only when UP lands within 20 px of the DOWN point on
        // both axes. Google entries never open a detail view. The listener returns false only for
        // a tap.
        layout.setOnTouchListener(new View.OnTouchListener(){
            private float x = 0f, y =0f;
            public boolean onTouch(View v, MotionEvent event){
                boolean rtn = true;
                if(event.getAction()== MotionEvent.ACTION_DOWN){
                    x = event.getX();
                    y = event.getY();
                    Log.d("ListView", "org x,y = "+x+","+y);
                }else if(event.getAction()== MotionEvent.ACTION_UP){
                    Log.d("ListView", "new x,y = "+event.getX()+","+event.getY()+" x,y="+x+","+y);
                    if (Math.abs(x-event.getX())<20 && Math.abs(y-event.getY())<20){
                        if(!isGoogleCal){
                            BaseActivity activity = (BaseActivity) context;
                            // The shared params are filled at tap time, so they carry this row's
                            // data and position.
                            detailParams.fullData = fullData;
                            detailParams.modelType = Model.TYPE_CAL_FIND;
                            detailParams.posInList = position;
                            activity.changeToDetailView(null, content ,detailParams);
                        }
                        rtn  = false;
                    }
                }
                return rtn;
            };
        });
        
        ImageView image = (ImageView) layout.findViewById(R.id.imageItem);

        // Clearing the holder's URL makes any pending download for this reused row fail the URL
        // check in onLoaded. The row then shows a fixed Google calendar icon.
        if(isGoogleCal){
            image.setTag(null);
            holder.imageItemURL = null;
            image.setImageResource(R.drawable.google_calendar);
        }else{
            String imageURL = fullData.optString("thumb");
            downLoadImage(holder, imageURL);
        }
        return layout;
    }

    /**
     * Removes every "T" and space, then takes characters 10 to 14 when more than 15 remain.
     * yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-ddHH:mm:ss, and those characters are HH:mm. Empty or
     * shorter input gives an empty string.
     */
    private String subDateStr(String date){
        String dateStr;
        if(StringTool.isEmpty(date)){
            dateStr = "";
        }else{
            date = date.replace("T","");
            date = date.replace(" ","");
            if(date.length()>15){
                dateStr = date.substring(10,15);
            }else{
                dateStr = "";
            }
        }
        return dateStr;
    }

    private void downLoadImage(final ItemHolder holder, String imageURL) {
        // The URL is stored before the request, so the callback can tell whether the row was
        // rebound in the meantime.
        holder.imageItemURL = imageURL;
        // Shows a loading image until the download finishes.
        holder.imageItem.setImageResource(R.drawable.loadingcontent_2x);

        ImageLoaderManager.getImageLoader().downloadImage(
                holder.imageItem, 
                holder.imageItemURL, 
                new ImageTool.DownloadImageCallback(){
                    @Override
                    public void onLoaded(ImageView image,
                            Drawable drawable, String url, Object data) {
                        ItemHolder h2 = (ItemHolder)data;
        
                        // The drawable is applied only when the row still waits for this URL.
                        if (url.equals(h2.imageItemURL)) {
                            image.setImageDrawable(drawable);
                        }
                    }
                    
                }, 
                holder);
    }
    
    /**
     * Per-row cache of the image view and the URL it currently expects.
     */
    private class ItemHolder {
        public String imageItemURL;
        public ImageView imageItem;
    }

    

}
