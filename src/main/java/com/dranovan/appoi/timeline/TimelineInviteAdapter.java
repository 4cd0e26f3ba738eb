/*
 * Adapter for the invite list. Each row shows a person's name and profile picture, keyed by the
 * row's "id". Tapping a row toggles a selection flag stored in that row's own JSONObject, so the
 * choice lives in the data rather than the view. getSelectedIds scans every row and collects the
 * ids whose flag is set. Pictures come from the ImageTool cache when present, or else from an
 * asynchronous download. The download callback compares uids so that a recycled row ignores a late
 * picture.
 */
package com.dranovan.appoi.timeline;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranovan.appoi.R;
import com.dranovan.appoi.common.ListViewAdapter;
import com.dranovan.appoi.common.ListViewTool;
import com.dranovan.appoi.tool.ImageTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineInviteAdapter extends ListViewAdapter {

	/**
	 * This key is written into each item's JSONObject, which keeps selection correct when row
	 * views are recycled.
	 */
	public static final String KEY_SELECTED = "timelineIsSelected";
	
	public TimelineInviteAdapter(Context context, ListViewTool listViewTool, JSONArray datas) {
		super(context, listViewTool, datas);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		final JSONObject data = datas.optJSONObject(position);
		ItemHolder holder = null;

		if (itemView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.timeline_invite_list_item, null);
			holder = new ItemHolder();
			holder.data = data;
			holder.view = itemView;
			itemView.setTag(holder);
		} else {
			// A recycled view also gets a fresh holder tagged onto it. This keeps the tag's data
			// and uid in step with the row now shown.
			holder = new ItemHolder();
			holder.data = data;
			holder.view = itemView;
			itemView.setTag(holder);
		}

		holder.position = position;

		final TextView txtName = (TextView) itemView.findViewById(R.id.txtName);
		txtName.setText(data.optString("name"));

		ImageView image1 = (ImageView) itemView.findViewById(R.id.imageItem1);
		// The image's tag is the holder of the row it currently shows; the download callback reads
		// it back to check for reuse.
		image1.setTag(holder);
		// The placeholder hides any picture left over from a recycled row until the cache or the
		// download supplies one.
		image1.setImageResource(R.drawable.loadingperson_2x);
		String uid = data.optString("id");
		holder.uid = uid;
		Drawable image1Drawable = ImageTool.getFBPictureFromCache(uid);
		if(image1Drawable != null) {
			image1.setImageDrawable(image1Drawable);
		}else{
			new ImageTool.DownloadFBPictureTask(image1, uid, new ImageTool.DownloadImageCallback() {
				@Override
				public void onLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl, Object holder) {
					// h1 is the image's current holder and h2 is the holder captured when the
					// download began. For example, if a row started loading uid A and was then
					// rebound to uid B, h1.uid is B, so A's picture is dropped.
					ItemHolder h1 = (ItemHolder) imageView.getTag();
					ItemHolder h2 = (ItemHolder) holder;
					if (h1.uid.equals(h2.uid)) {
						imageView.setImageDrawable(imageDrawable);
					}
				}
			}, holder).execute();
		}
		final ImageView imageFlag = (ImageView) itemView.findViewById(R.id.imageFlag);
		setSelect(data, imageFlag);
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// optBoolean yields false when the key is absent, so the first tap on a row
				// selects it.
				boolean isSelected = data.optBoolean(KEY_SELECTED);
				isSelected = !isSelected;
				try {
					data.put(KEY_SELECTED, isSelected);
				} catch (JSONException e) {
				}
				// Redrawing right away shows the toggle without waiting for the list to rebind the
				// row.
				setSelect(data, imageFlag);
			}
		});
		return itemView;
	}
	
	private void setSelect(JSONObject data, ImageView imageSelect) {
		boolean isSelected = data.optBoolean(KEY_SELECTED);
		if(isSelected) {
			imageSelect.setImageResource(R.drawable.icon_check_2x);
		}else{
			// Clearing the drawable matters for recycled views that last showed a selected row.
			imageSelect.setImageDrawable(null);
		}
	}
	
	public void setAllViewUnSelect() {
	}
	
	/**
	 * The result follows the row order in datas and holds one id per selected row.
	 */
	public List<String> getSelectedIds() {
		List<String> ret = new ArrayList<String>();
		for(int i = 0; i < datas.length(); i++) {
			JSONObject object = datas.optJSONObject(i);
			if(object.optBoolean(KEY_SELECTED)) {
				ret.add(object.optString("id"));
			}
		}
		return ret;
	}

	private class Holder {
		public ImageView image1, image2;
	}
}
