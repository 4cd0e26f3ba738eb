/*
 * Adapter for the main timeline rows. Each item holds a person's "name" and "uid", plus a nested
 * "event" with a title, a start time, a content type, type-specific text and a "thumb" URL.
 * getItemView reuses the ItemHolder created when a row view was first inflated. It fills the text
 * and picks a flag icon and an info field by content type. It then starts two asynchronous image
 * loads, whose callbacks check the holder's current uid or image2URL so that a late result cannot
 * land on a recycled row. A touch listener treats a small press-and-release as a tap and opens the
 * detail view.
 */
package com.dranovan.appoi.timeline;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class TimelineListAdapter extends ListViewAdapter {
	
	/**
	 * One DetailViewParams serves every row of this adapter; the constructor sets its model type
	 * once.
	 */
	private BaseActivity.DetailViewParams detailParams = new BaseActivity.DetailViewParams();
	
	public TimelineListAdapter(Context context, ListViewTool listViewTool, JSONArray datas) {
		super(context, listViewTool, datas);
		detailParams.modelType = Model.TYPE_TIMELINE;
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		final JSONObject data = datas.optJSONObject(position);
		// optJSONObject returns null when "event" is missing or is not an object, and that null
		// selects the blank-row branch below.
		final JSONObject event = data.optJSONObject("event");
		ItemHolder holder;

		if (itemView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.listitem_timeline, null);
			
			holder = new ItemHolder();
			holder.image1 = (ImageView) itemView.findViewById(R.id.imageItem1);
			holder.image2 = (ImageView) itemView.findViewById(R.id.imageItem2);
			
			// Both image views are tagged with the row's holder only at inflation; recycled views
			// keep these tags and the holder they point to.
			holder.image1.setTag(holder);
			holder.image2.setTag(holder);
			
			itemView.setTag(holder);
		} else {
			// A recycled view brings back its holder, whose uid and image2URL are overwritten
			// below for the new row.
			holder = (ItemHolder) itemView.getTag();
		}

		final TextView fbName = (TextView) itemView.findViewById(R.id.fbName);
		final TextView titleItem = (TextView) itemView.findViewById(R.id.titleItem);
		final TextView timeItem = (TextView) itemView.findViewById(R.id.timeItem);
		final TextView infoItem = (TextView) itemView.findViewById(R.id.infoItem);

		// Rows without an "event" object are left blank, with no touch handling.
		if(event != null) {
			fbName.setText(data.optString("name"));
			titleItem.setText(event.optString("title"));
			timeItem.setText(event.optString("startAt"));
			
			ImageView imageIcon = (ImageView) itemView.findViewById(R.id.imageIcon);
			final String contentType = event.optString("contentType");
			// Each known content type sets its own flag and chooses the event field that fills
			// infoItem: epTitle for shows, artistNames for music, summary for movies, venue for
			// sports.
			if("shows".equals(contentType)) {
				imageIcon.setBackgroundResource(R.drawable.flag_shows_2x);
				infoItem.setText(event.optString("epTitle"));
			}else if("music".equals(contentType)) {
				imageIcon.setBackgroundResource(R.drawable.flag_music_2x);
				infoItem.setText(event.optString("artistNames"));
			}else if("movies".equals(contentType)) {
				imageIcon.setBackgroundResource(R.drawable.flag_movies_2x);
				infoItem.setText(event.optString("summary"));
			}else if("sports".equals(contentType)) {
				imageIcon.setBackgroundResource(R.drawable.flag_sports_2x);
				infoItem.setText(event.optString("venue"));
			}
			
			itemView.setOnTouchListener(new View.OnTouchListener() {
				// The press coordinates live in this listener instance, and a new instance
				// replaces it on every bind.
				private float x = 0, y = 0;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						x = event.getX();
						y = event.getY();
					}else if(event.getAction() == MotionEvent.ACTION_UP) {
						// Movement under 20 px on both axes counts as a tap, e.g. down at
						// (100,50), up at (110,60) opens the detail view.
						if(Math.abs(x - event.getX()) < 20 &&  Math.abs(y - event.getY()) < 20) {
							BaseActivity activity = (BaseActivity) context;
							activity.changeToDetailView(getListViewTool(), data, detailParams);
							// Returning false after a tap lets the view's own handling run for the
							// release.
							return false;
						}
					}
					// Returning true on ACTION_DOWN keeps the rest of the gesture coming to this
					// listener, so the ACTION_UP check can run. It also stops the view's own touch
					// handling for those events.
					return true;
				}
			});

			// FB Snapshot
			final ImageView image1 = (ImageView) itemView.findViewById(R.id.imageItem1);
			// Set before the download starts so a late picture for a recycled row is ignored.
			holder.uid = data.optString("uid");
			image1.setImageResource(R.drawable.loadingperson_2x);
			// The uid is captured here, while holder.uid may change if the row is rebound. For
			// example, a load started for uid A on a row rebound to uid B sees h2.uid equal to B,
			// so the picture is not set.
			final String uid = holder.uid;
			// holder.image1 is the same view as image1 found above, because the holder was filled
			// from this row's layout.
			ImageLoaderManager.getFBImageLoader().fbDownloadImage(holder.image1, uid, new ImageTool.DownloadImageCallback() {
				@Override
				public void onLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl, Object holder) {
					ItemHolder h2 = (ItemHolder) holder;
					if (uid.equals(h2.uid)) {
						imageView.setImageDrawable(imageDrawable);
					}

				}
			}, holder);
			
			// Content Snapshot
			final ImageView image2 = (ImageView) itemView.findViewById(R.id.imageItem2);
			// The thumbnail URL is stored on the holder so that the content callback can compare
			// against whichever URL the row shows when the image arrives.
			holder.image2URL = event.optString("thumb");
			image2.setImageResource(R.drawable.loadingcontent_2x);
			String imageUrl = holder.image2URL;
			ImageLoaderManager.getImageLoader().downloadImage(holder.image2, imageUrl, new ImageTool.DownloadImageCallback() {
				@Override
				public void onLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl, Object holder) {
					ItemHolder h2 = (ItemHolder) holder;
					// Skips the drawable if the view has since been rebound to another thumbnail.
					if (imageUrl.equals(h2.image2URL)) {
						imageView.setImageDrawable(imageDrawable);
					}
				}
			}, holder);
		} else {
			// A recycled row keeps nothing of the item it showed before.
			fbName.setText("");
			titleItem.setText("");
			timeItem.setText("");
			infoItem.setText("");
			// Nulling both keys makes any pending callback's equals check fail, so an image
			// started for the row's previous item cannot appear on this blank row.
			holder.uid = null;
			holder.image2URL = null;
			holder.image1.setImageDrawable(null);
			holder.image2.setImageDrawable(null);
			// Resource id 0 removes the flag background left by the previous item.
			itemView.findViewById(R.id.imageIcon).setBackgroundResource(0);
			itemView.setOnTouchListener(null);
		}
		return itemView;
	}

	private class ItemHolder {
		public ImageView image1, image2;
		public String uid, image2URL;
	}
}
