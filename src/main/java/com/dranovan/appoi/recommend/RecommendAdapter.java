/*
 * Renders recommendation rows from a JSONArray, choosing a row builder by each item's contentType,
 * or by its type field when contentType is empty, for shows, music, movies and sports. Each
 * builder inflates a row or reuses a recycled one through its ItemHolder, fills the title, time
 * and info texts from item fields, marks the category with a flag drawable, and attaches a touch
 * listener that opens the detail view with the adapter's shared detailParams. The thumbnail is
 * loaded last, and downLoadImage keeps a late image from landing on a row that has since been
 * rebound.
 */
package com.dranovan.appoi.recommend;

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

public class RecommendAdapter extends ListViewAdapter {


	/**
	 * VIEW_TYPE_EVENT changes movie rows to the event layout and sets modelType TYPE_CAL_EVENT on
	 * the detail parameters. Any other value keeps the default rows.
	 */
	public static int VIEW_TYPE_DEFAULT = -1;
	public static int VIEW_TYPE_EVENT = 0;

	/**
	 * Set only by the four-argument constructor; with the three-argument one, movie rows use the
	 * standard layout and detailParams is left untouched.
	 */
	private int viewType = VIEW_TYPE_DEFAULT;

	/**
	 * One parameter object per adapter, handed to every changeToDetailView call from every row;
	 * its modelType is changed only in event mode.
	 */
	private BaseActivity.DetailViewParams detailParams = new BaseActivity.DetailViewParams();

	public RecommendAdapter(Context context,ListViewTool listViewTool,JSONArray datas){
		super(context, listViewTool, datas);
	}

	/**
	 * The view type is fixed at construction, because getViewForMovies reads it both when
	 * inflating and when filling a row.
	 */
	public RecommendAdapter(Context context,ListViewTool listViewTool,JSONArray datas,int viewType){
		super(context, listViewTool, datas);
		this.viewType = viewType;
		if(this.viewType == VIEW_TYPE_EVENT){
			this.detailParams.modelType = Model.TYPE_CAL_EVENT;
		}
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		View returnView = convertView;
		JSONObject data = this.datas.optJSONObject(position);
		
		// optString yields an empty string rather than null for an absent key, so the empty check
		// also covers a missing contentType.
		String contentType = data.optString("contentType");
		if(StringTool.isEmpty(contentType)){
			contentType = data.optString("type");
		}
		if("shows".equals(contentType)){
			returnView = getViewForTV(position,convertView,parent);
		}else if("music".equals(contentType)){
			returnView = getViewForMusic(position,convertView,parent);
		}else if("movies".equals(contentType)){
			returnView = getViewForMovies(position,convertView,parent);
		}else if("sports".equals(contentType)){
			returnView = getViewForSports(position,convertView,parent);
		}
		return returnView;
	}

	/**
	 * Records the URL on the holder before the load starts and shows the loading placeholder
	 * meanwhile. Example: a row asks for image A, is recycled and asks for B; when A arrives, the
	 * holder holds B, so A is dropped and only B is shown.
	 */
	private void downLoadImage(ItemHolder holder,String url){
		holder.imageItemURL = url;
		holder.imageItem.setImageResource(R.drawable.loadingcontent_2x);
		// The callback casts loadedParams back to ItemHolder, so the holder is passed as the last
		// argument; the check then compares against the holder's current URL, not one captured
		// when the request started.
		ImageLoaderManager.getImageLoader().downloadImage(holder.imageItem,holder.imageItemURL,new ImageTool.DownloadImageCallback(){

			@Override
			public void onLoaded(ImageView imageView,Drawable imageDrawable,String imageUrl,Object loadedParams) {
				ItemHolder callHolder = (ItemHolder)loadedParams;
				// The drawable is applied only when the row still waits for this URL.
				if(imageUrl.equals(callHolder.imageItemURL)){
					imageView.setImageDrawable(imageDrawable);
				}
			}

		}, holder);
	}

	/**
	 * Builds a shows row with the shows flag, startAt as time and epTitle as info. Each call
	 * installs a new touch listener in place of the old one, so a recycled row opens the item it
	 * now shows, not the one it was first built for.
	 */
	private View getViewForTV(int postion,View convertView,ViewGroup parent){
		View returnView = convertView;
		ItemHolder holder = null;
		final JSONObject data = this.datas.optJSONObject(postion);
		// The holder is tagged on both the row and its ImageView.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			returnView = mInflater.inflate(R.layout.listitem_recommend, null);

			holder = new ItemHolder();
			holder.imageItem = (ImageView)returnView.findViewById(R.id.imageItem);
			holder.imageItem.setTag(holder);

			returnView.setTag(holder);
		}else{
			holder = (ItemHolder) returnView.getTag();
		}

		// These lookups run on every call, since the holder caches only the image view.
		ImageView imageIcon = (ImageView)returnView.findViewById(R.id.imageIcon);
		TextView titleItem = (TextView)returnView.findViewById(R.id.titleItem);
		TextView timeItem = (TextView)returnView.findViewById(R.id.timeItem);
		TextView infoItem = (TextView)returnView.findViewById(R.id.infoItem);


		imageIcon.setVisibility(View.VISIBLE);
		imageIcon.setBackgroundResource(R.drawable.flag_shows_2x);
		titleItem.setText(data.optString("title"));
		timeItem.setText(data.optString("startAt"));
		infoItem.setText(data.optString("epTitle"));

		// A gesture counts as a tap when UP lands under 20 px from DOWN on both axes.
		// Example: down (100,50), up (112,60) gives dx 12 and dy 10, so the detail view opens. It
		// returns true for all other events, and false only on a tap.
		returnView.setOnTouchListener(new View.OnTouchListener() {
			// The DOWN position, kept per listener until the next DOWN and compared against UP.
			private float x = 0;  
			private float y = 0;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean parentsOnTouch = false;
				if( event.getAction() == MotionEvent.ACTION_DOWN ) {
					x = event.getX();
					y = event.getY();
					Log.d("ListView", "org x,y = "+x+","+y);
				} else if( event.getAction() == MotionEvent.ACTION_UP ) {
					Log.d("ListView", "new x,y = "+event.getX()+","+event.getY()+" x,y="+x+","+y);
					if(Math.abs(x - event.getX())<20f
							&&Math.abs(y - event.getY())<20f){
						// The context is cast to BaseActivity here, so a tap works only when the
						// adapter was created with a BaseActivity.
						BaseActivity context = (BaseActivity)RecommendAdapter.this.context;
						context.changeToDetailView(getListViewTool(), data,detailParams);
						parentsOnTouch = true;
					}
				}
				return !parentsOnTouch;
			}
		});
		// Started after the listener is set; a missing thumb field gives an empty string, which is
		// still passed to the loader.
		downLoadImage(holder,data.optString("thumb"));
		return returnView;
	}
	/**
	 * Same structure as the shows builder, with the music flag and artistNames as the info line;
	 * the tap test and the listener's return values are identical.
	 */
	private View getViewForMusic(int postion,View convertView,ViewGroup parent){
		View returnView = convertView;
		ItemHolder holder = null;
		final JSONObject data = this.datas.optJSONObject(postion);
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			returnView = mInflater.inflate(R.layout.listitem_recommend, null);

			holder = new ItemHolder();
			holder.imageItem = (ImageView)returnView.findViewById(R.id.imageItem);
			holder.imageItem.setTag(holder);

			returnView.setTag(holder);
		}else{
			holder = (ItemHolder) returnView.getTag();
		}
		ImageView imageIcon = (ImageView)returnView.findViewById(R.id.imageIcon);
		TextView titleItem = (TextView)returnView.findViewById(R.id.titleItem);
		TextView timeItem = (TextView)returnView.findViewById(R.id.timeItem);
		TextView infoItem = (TextView)returnView.findViewById(R.id.infoItem);

		imageIcon.setVisibility(View.VISIBLE);
		imageIcon.setBackgroundResource(R.drawable.flag_music_2x);
		titleItem.setText(data.optString("title"));
		timeItem.setText(data.optString("startAt"));
		infoItem.setText(data.optString("artistNames"));

		returnView.setOnTouchListener(new View.OnTouchListener() {
			private float x = 0;  
			private float y = 0;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean parentsOnTouch = false;
				if( event.getAction() == MotionEvent.ACTION_DOWN ) {
					x = event.getX();
				    y = event.getY();
					Log.d("ListView", "org x,y = "+x+","+y);
				} else if( event.getAction() == MotionEvent.ACTION_UP ) {
					Log.d("ListView", "new x,y = "+event.getX()+","+event.getY()+" x,y="+x+","+y);
					if(Math.abs(x - event.getX())<20f
							&&Math.abs(y - event.getY())<20f){
						BaseActivity context = (BaseActivity)RecommendAdapter.this.context;
						context.changeToDetailView(getListViewTool(), data,detailParams);
						parentsOnTouch = true;
					}
				}
				return !parentsOnTouch;
			}
		});
		downLoadImage(holder,data.optString("thumb"));
		return returnView;
	}
	/**
	 * Movie rows differ by view type: event mode hides the flag icon, shows genres as info and
	 * sets no time text, while default mode shows the movies flag, startAt and summary.
	 */
	private View getViewForMovies(int postion,View convertView,ViewGroup parent){
		View returnView = convertView;
		ItemHolder holder = null;
		final JSONObject data = this.datas.optJSONObject(postion);
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The layout is chosen only when a new row is inflated; a recycled row keeps the
			// layout it already has.
			if(this.viewType == VIEW_TYPE_EVENT){
				returnView = mInflater.inflate(R.layout.listitem_recommend_event_movie, null);
			}else{
				returnView = mInflater.inflate(R.layout.listitem_recommend, null);
			}

			holder = new ItemHolder();
			holder.imageItem = (ImageView)returnView.findViewById(R.id.imageItem);
			holder.imageItem.setTag(holder);

			returnView.setTag(holder);
		}else{
			holder = (ItemHolder) returnView.getTag();
		}
		ImageView imageIcon = (ImageView)returnView.findViewById(R.id.imageIcon);
		TextView titleItem = (TextView)returnView.findViewById(R.id.titleItem);
		TextView timeItem = (TextView)returnView.findViewById(R.id.timeItem);
		TextView infoItem = (TextView)returnView.findViewById(R.id.infoItem);

		if(this.viewType == VIEW_TYPE_EVENT){
			// INVISIBLE keeps the icon's space in the layout, unlike GONE.
			imageIcon.setVisibility(View.INVISIBLE);
			titleItem.setText(data.optString("title"));
			infoItem.setText(data.optString("genres"));
		}else{
			imageIcon.setVisibility(View.VISIBLE);
			imageIcon.setBackgroundResource(R.drawable.flag_movies_2x);
			titleItem.setText(data.optString("title"));
			timeItem.setText(data.optString("startAt"));
			infoItem.setText(data.optString("summary"));
		}

		// Same tap rule as the other builders, without the log output: less than 20 px on both
		// axes between DOWN and UP opens the detail view and returns false.
		returnView.setOnTouchListener(new View.OnTouchListener() {
			private float x = 0;  
			private float y = 0;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean parentsOnTouch = false;
				if( event.getAction() == MotionEvent.ACTION_DOWN ) {
					x = event.getX();
				    y = event.getY();
				} else if( event.getAction() == MotionEvent.ACTION_UP ) {
					if(Math.abs(x - event.getX())<20f
							&&Math.abs(y - event.getY())<20f){
						BaseActivity context = (BaseActivity)RecommendAdapter.this.context;
						context.changeToDetailView(getListViewTool(), data,detailParams);
						parentsOnTouch = true;
					}
				}
				return !parentsOnTouch;
			}
		});
		downLoadImage(holder,data.optString("thumb"));
		return returnView;
	}
	/**
	 * Sports rows use the sports flag and show venue as the info line; otherwise they follow the
	 * shows builder step for step.
	 */
	private View getViewForSports(int postion,View convertView,ViewGroup parent){
		View returnView = convertView;
		ItemHolder holder = null;
		final JSONObject data = this.datas.optJSONObject(postion);
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			returnView = mInflater.inflate(R.layout.listitem_recommend, null);

			holder = new ItemHolder();
			holder.imageItem = (ImageView)returnView.findViewById(R.id.imageItem);
			holder.imageItem.setTag(holder);

			returnView.setTag(holder);
		}else{
			holder = (ItemHolder) returnView.getTag();
		}
		ImageView imageIcon = (ImageView)returnView.findViewById(R.id.imageIcon);
		TextView titleItem = (TextView)returnView.findViewById(R.id.titleItem);
		TextView timeItem = (TextView)returnView.findViewById(R.id.timeItem);
		TextView infoItem = (TextView)returnView.findViewById(R.id.infoItem);

		imageIcon.setVisibility(View.VISIBLE);
		imageIcon.setBackgroundResource(R.drawable.flag_sports_2x);
		titleItem.setText(data.optString("title"));
		timeItem.setText(data.optString("startAt"));
		infoItem.setText(data.optString("venue"));

		returnView.setOnTouchListener(new View.OnTouchListener() {
			private float x = 0;  
			private float y = 0;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean parentsOnTouch = false;
				if( event.getAction() == MotionEvent.ACTION_DOWN ) {
					x = event.getX();
				    y = event.getY();
				} else if( event.getAction() == MotionEvent.ACTION_UP ) {
					if(Math.abs(x - event.getX())<20f
							&&Math.abs(y - event.getY())<20f){
						BaseActivity context = (BaseActivity)RecommendAdapter.this.context;
						context.changeToDetailView(getListViewTool(), data,detailParams);
						parentsOnTouch = true;
					}
				}
				return !parentsOnTouch;
			}
		});
		downLoadImage(holder,data.optString("thumb"));
		return returnView;
	}

	/**
	 * Cached per row through the view tags; imageItemURL always holds the last URL requested for
	 * that row, which is what the download callback checks.
	 */
	private class ItemHolder{
        public ImageView imageItem;
        public String imageItemURL;
    }
}
