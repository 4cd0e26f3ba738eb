/*
 * List controller for one day's schedule. refresh reads the day's entries from MonthlyDateDatas,
 * can drop one position, and copies what remains. It then appends the day's Google calendar events
 * in googleCalendarIds order and installs a new DetailScheduleAdapter. The paging hooks are empty,
 * and getPrePageCount returns 0.
 */
package com.dranovan.appoi.calender;

import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.dranovan.appoi.CalendarActivity;
import com.dranovan.appoi.common.ListViewAdapter;
import com.dranovan.appoi.common.ListViewTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailScheduleListView extends ListViewTool {

    public MonthlyDateDatas.MonthlyDate md;
    public MonthlyDateDatas datas;
    public CalendarActivity context;
    public View calDetailSchedule;

    public DetailScheduleListView(CalendarActivity context, View calDetailSchedule, ListView listView,MonthlyDateDatas datas, MonthlyDateDatas.MonthlyDate md){
        super(context, listView);
        this.context = context;
        this.calDetailSchedule = calDetailSchedule;
        this.datas = datas;
        this.md = md;
    }

    @Override
    public void setDetailViewData(JSONObject data) {
    }

    @Override
    protected int getType() {
        return 0;
    }

    @Override
    protected ListViewAdapter getInitAdapter() {
        return new DetailScheduleAdapter(context, this, new JSONArray());
    }

    @Override
    public void nextPage() {
    }

    @Override
    public void refresh() {
        // -1 means no entry is removed.
        this.refresh(-1);
    }
        public void refresh(int removePos) {
        removeEmpty();
        emptyView = null;
        JSONArray initDatas = datas.getJSONDataList(md.getDay());

        // removePos indexes the day's own entries. For example, removePos 1 with three entries
        // keeps indexes 0 and 2. An entry that fails to read is dropped without notice.
        if(removePos >=0){
            JSONArray removedJSONArray = new JSONArray();
            for(int i = 0;i<initDatas.length();i++){
                if(i!=removePos){
                    try {
                        removedJSONArray.put(initDatas.get(i));
                    } catch (JSONException e) {
                    }
                }
            }
            initDatas = removedJSONArray;
        }


        JSONArray listData = new JSONArray();
        if(initDatas != null){
                try {
                // Parsing the string builds a new array, so the adapter's list is separate from
                // the one held by datas.
                listData = new JSONArray(initDatas.toString());
            } catch (JSONException e1) {
                Log.e("","error",e1);
            }
        }

        // Only ids that have an event in md.events are added, and they come after the app entries.
        if(md.events !=null && md.googleCalendarIds != null){
            for(String id: md.googleCalendarIds){
                JSONObject o = md.events.get(id);
                if(o != null){
                    listData.put(o);
                }
            }
        }

        adapter = new DetailScheduleAdapter(context, this, listData);

        showEmpty();

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();//有資料異動就更新列表
    }

    @Override
    public int getPrePageCount() {
        return 0;
    }

    @Override
    public void loadEndEmpty() {

    }

}
