/*
 * Fills a shared detail screen for one recommended item (show, music, movie or sports) from a JSON
 * object and wires up its buttons. showDetail sets the thumbnail and ribbon and decides from
 * params.modelType whether the item is already on the schedule. It then starts GetFansTask to fill
 * the fan thumbnail bar and calls setDetailData, which shows one of four detail panels and builds
 * the Facebook text, Twitter text and content URL kept in the StringBuilder fields. The
 * add/delete, Twitter and Facebook click handlers read those fields later, so setDetailData must
 * run before any of them is tapped. The activity and root view are stored on each call and reused
 * by the private helpers.
 */
package com.dranovan.appoi.recommend;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovan.appoi.Config;
import com.dranovan.appoi.R;
import com.dranovan.appoi.common.BaseActivity;
import com.dranovan.appoi.model.Model;
import com.dranovan.appoi.oauth.TwitterOAuth;
import com.dranovan.appoi.tool.DateTool;
import com.dranovan.appoi.tool.FBTool;
import com.dranovan.appoi.tool.ImageTool;
import com.dranovan.appoi.tool.JSONUtils;
import com.dranovan.appoi.tool.StringTool;
import com.dranovan.appoi.tool.URLTool;
import com.dranovan.appoi.view.ButtonTool;
import com.dranovan.appoi.view.DialogTool;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailView {

	public static String FROM_CAL_DETAIL = "calDetail";

	/**
	 * Decides the add/delete button's label and action. It is reset on each showDetail call and
	 * then set from params.modelType.
	 */
	boolean isAlreadyAddToSchedule = false;

	View rootView;
	BaseActivity activity;
	String cid;
	String typeName;
	JSONObject calDataAreadyAddToSchedule;

	/**
	 * These share texts and this link are rebuilt by setDetailData for the four content types, and
	 * the click handlers read them when tapped.
	 */
	StringBuilder fbMessage = new StringBuilder();
	StringBuilder contentUrl = new StringBuilder();

	StringBuilder twitterMessage = new StringBuilder();
	String lastFBMessage = "";
	/**
	 * Holds the last tweet text and link that posted with code 0. A later tap with the same pair
	 * is reported as success without posting again.
	 */
	String lastTwitterMessage = "";
	String lastContentUrl = "";
	/**
	 * Supplies modelType, fullData and isRefreshList to the back button, the schedule switch and
	 * the add/delete handler, so it must be non-null before the four-argument showDetail runs.
	 */
	BaseActivity.DetailViewParams params;

	/**
	 * Stores params first because the overload below dereferences params.modelType and hands
	 * params to the back button.
	 */
	public void showDetail(BaseActivity _activity, int type, View _rootView, JSONObject data, BaseActivity.DetailViewParams params) {
		this.params = params;
		showDetail(_activity, type, _rootView, data);
	}

	/**
	 * Reads this.params rather than taking it as an argument, so callers that skip the
	 * five-argument overload rely on params set by an earlier call.
	 */
	public void showDetail(final BaseActivity _activity, int type, View _rootView, final JSONObject data) {

		activity = _activity;

		rootView = _rootView;

		Button btnBack = (Button) rootView.findViewById(R.id.btn_goback);
		btnBack.setBackgroundResource(R.drawable.button_back_2x);
		ButtonTool.setPressedDarkByOnTouchListener(btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands params back to the activity, including isRefreshList when a schedule
				// change succeeded.
				activity.detailViewReturn(params);
			}
		});

		//clear thumbnail
		initThumbnail();
		ImageView imageItem1 = (ImageView) rootView.findViewById(R.id.imageItem1);

		ImageView imageItem2 = (ImageView) rootView.findViewById(R.id.imageItem2);

		// Stays empty for types other than the four content types. In that case no ribbon is set,
		// no detail panel is shown and the share texts stay empty.
		typeName = "";
		// The four branches differ only in the ribbon image and typeName. In each one, a missing
		// or blank thumb leaves the image cleared with no loading placeholder, because optString
		// gives an empty string for a missing key.
		if (type == Model.TYPE_RECOMMEND_TV) {
			//shows
			imageItem1.setImageDrawable(null);
			String imageUrl = data.optString("thumb");
			if (imageUrl != null && (!"".equals(imageUrl.trim()))) {
				imageItem1.setImageResource(R.drawable.loadingcontent_2x);
				imageItem1.setTag(imageUrl);
				ImageTool.downloadImage(imageItem1, imageUrl);
			}

			imageItem2.setImageResource(R.drawable.rib_shows_2x);
			typeName = "shows";
		} else if (type == Model.TYPE_RECOMMEND_MUSIC) {
			//music
			imageItem1.setImageDrawable(null);
			String imageUrl = data.optString("thumb");
			if (imageUrl != null && (!"".equals(imageUrl.trim()))) {
				imageItem1.setTag(imageUrl);
				imageItem1.setImageResource(R.drawable.loadingcontent_2x);
				ImageTool.downloadImage(imageItem1, imageUrl);
			}

			imageItem2.setImageResource(R.drawable.rib_music_2x);
			typeName = "music";
		} else if (type == Model.TYPE_RECOMMEND_MOVIE) {
			//movies
			imageItem1.setImageDrawable(null);
			String imageUrl = data.optString("thumb");
			if (imageUrl != null && (!"".equals(imageUrl.trim()))) {
				imageItem1.setTag(imageUrl);
				imageItem1.setImageResource(R.drawable.loadingcontent_2x);
				ImageTool.downloadImage(imageItem1, imageUrl);
			}

			imageItem2.setImageResource(R.drawable.rib_movies_2x);
			typeName = "movies";
		} else if (type == Model.TYPE_RECOMMEND_SPORTS) {
			//sports
			imageItem1.setImageDrawable(null);
			String imageUrl = data.optString("thumb");
			if (imageUrl != null && (!"".equals(imageUrl.trim()))) {
				imageItem1.setTag(imageUrl);
				imageItem1.setImageResource(R.drawable.loadingcontent_2x);
				ImageTool.downloadImage(imageItem1, imageUrl);
			}

			imageItem2.setImageResource(R.drawable.rib_sports_2x);
			typeName = "sports";
		}

		isAlreadyAddToSchedule = false;

		// Events and calendar entries always start as already added. A timeline entry does so only
		// when the full data's "added" flag is the string "1". Every other model starts as not
		// added.
		switch (params.modelType) {
			case Model.TYPE_RECOMMEND:
			case Model.TYPE_RECOMMEND_TV:
			case Model.TYPE_RECOMMEND_MUSIC:
			case Model.TYPE_RECOMMEND_MOVIE:
			case Model.TYPE_RECOMMEND_SPORTS:
				isAlreadyAddToSchedule = false;
				break;
			case Model.TYPE_TIMELINE:
				// The added flag is read from fullData, not from the item. A missing flag or any
				// value other than the string 1 leaves the item as not added.
				if ("1".equals(params.fullData.optString("added"))) {
					isAlreadyAddToSchedule = true;
				}
				break;
			case Model.TYPE_CAL_EVENT:
				isAlreadyAddToSchedule = true;
			case Model.TYPE_CAL_FIND:
				isAlreadyAddToSchedule = true;
				break;
			default:
				break;
		}

		// optString returns an empty string when cid is absent, and the id key is used instead.
		// The result keys both the fans lookup and the add request.
		cid = data.optString("cid");
		if (StringTool.isEmpty(cid)) {
			cid = data.optString("id"); //fall back to id
		}

		//get fans icon
		new GetFansTask(activity, rootView, typeName, FBTool.getInstance().getUid(), cid).execute();

		TextView txtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
		txtTitle.setText(data.optString("title"));
		// This must run before the share handlers are used, since it fills fbMessage,
		// twitterMessage and contentUrl.
		setDetailData(type, data);

		Button btnAddToMyCal = (Button) rootView.findViewById(R.id.btnAddToMyCal);
		ButtonTool.setPressedDarkByOnTouchListener(btnAddToMyCal);

		if (isAlreadyAddToSchedule) {
			btnAddToMyCal.setText(activity.getString(R.string.btn_delete_this_schedule));
		} else {
			btnAddToMyCal.setText(activity.getString(R.string.btn_add_this_schedule));
		}

		// Captured once for the handler. The calendar-entry delete case reads its start time from
		// params.fullData instead.
		final String startAt = data.optString("startAt");
		final String endAt = data.optString("endAt");

		btnAddToMyCal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String dlgTitle = "";

				// The Model calls run inside this click handler. Any of the four caught exceptions
				// skips the refresh flags below and shows an error under the dialog title chosen
				// before the call.
				try {
					if (isAlreadyAddToSchedule) {
						// The delete call takes the id in different slots. A timeline entry
						// passes it as the third argument, and events and calendar entries pass
						// it as the second. A calendar entry takes the id and start time from the
						// full data rather than from the item.
						switch (params.modelType) {
							case Model.TYPE_TIMELINE: {
								String id = data.optString("id");
								new Model(activity).calDel(FBTool.getInstance().getUid(), null, id, typeName, startAt);

								break;
							}
							case Model.TYPE_CAL_EVENT: {
								String id = data.optString("id");
								new Model(activity).calDel(FBTool.getInstance().getUid(), id, null, typeName, startAt);

								break;
							}
							case Model.TYPE_CAL_FIND: {
								String id = params.fullData.optString("id");
								String start = params.fullData.optString("startAt");
								new Model(activity).calDel(FBTool.getInstance().getUid(), id, null, typeName, start);
								break;
							}
							default:
								break;
						}
						// The success alert follows the switch for every model type.
						dlgTitle = activity.getString(R.string.btn_delete_this_schedule);
						new DialogTool(activity).alert(dlgTitle, activity.getString(R.string.delete_this_schedule_success));
					} else {
						dlgTitle = activity.getString(R.string.btn_add_this_schedule);
						new Model(activity).addToMyCal(FBTool.getInstance().getUid(),
								typeName,
								cid,
								startAt,
								endAt);

						new DialogTool(activity).alert(dlgTitle, activity.getString(R.string.add_this_schedule_success));
					}
					// Set only after the Model call returned without an exception. The back button
					// then passes params with this flag set, and the two Config calendar refresh
					// flags are raised.
					params.isRefreshList = true;
					//refresh my cal
					Config.isRefreshCal_daily = true;
					Config.isRefreshCal_monthly = true;
				} catch (ClientProtocolException e) {
					Log.e("error", "Add this to MyCal", e);
					new DialogTool(activity).alert(dlgTitle, "Error: " + e.getMessage());
				} catch (JSONException e) {
					Log.e("error", "Add this to MyCal", e);
					new DialogTool(activity).alert(dlgTitle, "Failure: Data format error from server.");
				} catch (IOException e) {
					Log.e("error", "Add this to MyCal", e);
					new DialogTool(activity).alert(dlgTitle, "Failure: Processing data error.");
				} catch (JSONUtils.JSONRequestException e) {
					Log.e("error", "Add this to MyCal", e);
					new DialogTool(activity).alert(dlgTitle, activity.getString(R.string.error_server_process));
				}
			}
		});

		//Setting twitter
		View btnShareTwitter = rootView.findViewById(R.id.btnShareTwitter);
		ButtonTool.setPressedDarkByOnTouchListener(btnShareTwitter);
		btnShareTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closed in onPostExecute's finally block whatever the outcome, including the
				// early returns.
				_activity.showWaitDialog();

				new AsyncTask<String, Void, Object>() {

					@Override
					protected Object doInBackground(String... args) {

						Object result;

						// Returns marker strings for the two cases that skip posting.
						// onPostExecute tells them apart from the integer result codes.
						if (TwitterOAuth.getInstance().getOAuthAccessToken() == null) {
							return "noAuth";
						}

						// Both the text and the link must match the last pair that posted
						// successfully. For example, tapping twice after a success returns sended
						// the second time without a network call.
						if (lastTwitterMessage.equals(twitterMessage.toString()) && lastContentUrl.equals(contentUrl.toString())) {
							return "sended";
						}

						StringBuilder msgBuilder = new StringBuilder();
						msgBuilder.append(twitterMessage.toString());

						// Stays -2 if shortening the URL or posting throws, and onPostExecute
						// reports that as a plain failure.
						result = -2;
						try {
							// The short URL is appended directly after the message, with no
							// separator.
							msgBuilder.append(URLTool.getShortURL(contentUrl.toString()));

							String msg = msgBuilder.toString();
							// Cut to 140 characters. For example, a 150-character text keeps its
							// first 140, which can cut off the end of the short URL.
							if (msg.length() > 140) {
								msg = msg.substring(0, 140);
							}

							result = TwitterOAuth.getInstance().updateStatus(msg);

						} catch (Exception e) {
							// result stays -2 and is reported as a failure
						}

						return result;
					}

					@Override
					protected void onPostExecute(Object result) {

						try {
							if (result instanceof String) {
								String r = (String) result;

								if ("noAuth".equals(r)) {
									// The token is cleared even though none was found, and the
									// user sees the not-authorized failure.
									TwitterOAuth.getInstance().clearAccessToken();
									_activity.alert("", activity.getString(R.string.share_msg_failed) + ": " + activity.getString(R.string.setting_msg_not_authoried));
									return;
								}

								if ("sended".equals(r)) {
									_activity.alert("", activity.getString(R.string.share_msg_success));
									return;
								}
							}

							// Any result that is not one of the two marker strings is cast to an
							// integer code.
							int code = (Integer) result;

							// Only code 0 records the sent pair that the repeat check in
							// doInBackground compares against.
							if (code == 0) {
								//success
								lastTwitterMessage = twitterMessage.toString();
								lastContentUrl = contentUrl.toString();
								_activity.alert("", activity.getString(R.string.share_msg_success));
							} else if (code == -3) {
								_activity.alert("", activity.getString(R.string.share_msg_duplicate));
							} else if (code == 401 || code == -1) {
								//auth error
								TwitterOAuth.getInstance().clearAccessToken();
								// Codes 401 and -1 are both treated as authorization failures: the
								// stored token is dropped and the not-authorized message is shown.
								_activity.alert("", activity.getString(R.string.share_msg_failed) + ": " + activity.getString(R.string.setting_msg_not_authoried));
							} else {
								_activity.alert("", activity.getString(R.string.share_msg_failed));
							}
						} finally {

							_activity.closeWaitDialog();
						}
					}
				}.execute();
			}
		});

		//Setting FB
		View btnShareFB = rootView.findViewById(R.id.btnShareFB);
		ButtonTool.setPressedDarkByOnTouchListener(btnShareFB);
		btnShareFB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String name = "";
				// Facebook gets the shortened link, with fbMessage as the description. Name and
				// caption are empty, and ref and picture are null.
				String link = URLTool.getShortURL(contentUrl.toString());
				String caption = "";
				String description = fbMessage.toString();
				String ref = null;
				String picture = null;

				FBTool.getInstance().share(activity, name, link, caption, description, ref, picture);
			}
		});
	}

	/**
	 * Empties every child of the thumbnail bar so fan pictures from a previous item don't show
	 * while GetFansTask runs. The cast requires every child to be an ImageView.
	 */
	private void initThumbnail() {
		LinearLayout thumbnailBar = (LinearLayout) rootView.findViewById(R.id.thumbnailBar);
		for (int i = 0; i < thumbnailBar.getChildCount(); i++) {
			ImageView fav = (ImageView) thumbnailBar.getChildAt(i);
			fav.setImageDrawable(null);
		}
	}

	/**
	 * Returns the bar's child at index, or null outside 0..childCount-1. For example, with five
	 * children an index of 5 or -1 gives null.
	 */
	private ImageView getThumbnailImageView(int index) {
		LinearLayout thumbnailBar = (LinearLayout) rootView.findViewById(R.id.thumbnailBar);

		if (index >= 0 && index <= thumbnailBar.getChildCount() - 1) {
			return (ImageView) thumbnailBar.getChildAt(index);
		} else {
			return null;
		}
	}

	private void setDetailData(int type, JSONObject data) {
		LinearLayout detailTv = (LinearLayout) rootView.findViewById(R.id.detailTv);
		LinearLayout detailMusic = (LinearLayout) rootView.findViewById(R.id.detailMusic);
		LinearLayout detailMovies = (LinearLayout) rootView.findViewById(R.id.detailMovies);
		LinearLayout detailSports = (LinearLayout) rootView.findViewById(R.id.detailSports);

		// Always true here, so every branch below takes its registered message template.
		boolean isRegistered = true;

		//clear detail panel
		detailTv.setVisibility(View.GONE);
		detailMusic.setVisibility(View.GONE);
		detailMovies.setVisibility(View.GONE);
		detailSports.setVisibility(View.GONE);

		if (type == Model.TYPE_RECOMMEND_TV) {
			detailTv.setVisibility(View.VISIBLE);
			TextView txtCast = (TextView) detailTv.findViewById(R.id.txtCast);
			TextView txtTime = (TextView) detailTv.findViewById(R.id.txtTime);
			TextView txtGenre = (TextView) detailTv.findViewById(R.id.txtGenre);
			TextView txtLink = (TextView) detailTv.findViewById(R.id.txtLink);

			StringBuilder castBuilder = new StringBuilder();
			// A missing cast gives an empty string, which fails to parse as a JSON array. The
			// exception is logged and the cast line stays empty. A cast of ["A","B"] shows as A,B.
			String cast = data.optString("cast");
			if (cast != null) {
				try {
					JSONArray castArray = new JSONArray(cast);
					for (int i = 0; i < castArray.length(); i++) {
						if (i != 0) {
							castBuilder.append(",");
						}
						castBuilder.append(castArray.optString(i));
					}
				} catch (JSONException e) {
					Log.e("setDetailData(), cast to data", "error", e);
				}
			}
			txtCast.setText(castBuilder.toString());
			txtTime.setText(data.optString("startAt"));
			txtGenre.setText(data.optString("genres"));
			txtLink.setText(data.optString("link"));

			//share FB
			String msgFBTitle = null;
			if (isRegistered) {
				msgFBTitle = activity.getString(R.string.share_msg_fb_post_show_registered);
			} else {
				msgFBTitle = activity.getString(R.string.share_msg_fb_post_show);
			}
			// Every occurrence of %@ is replaced by the item title. The tweet template below gets
			// no such replacement.
			msgFBTitle = msgFBTitle.replace("%@", data.optString("title"));
			setFBMessage(fbMessage, msgFBTitle);

			//share twitter
			String msgTwitterTitle = null;
			if (isRegistered) {
				msgTwitterTitle = activity.getString(R.string.share_msg_tweet_show_registered);
			} else {
				msgTwitterTitle = activity.getString(R.string.share_msg_tweet_show);
			}
			setTwitterMessage(twitterMessage, msgTwitterTitle);

			//contents url
			setContentUrl(data.optString("id"), "shows", data.optString("startAt"));

		} else if (type == Model.TYPE_RECOMMEND_MOVIE) {
			detailMovies.setVisibility(View.VISIBLE);
			TextView txtInfo = (TextView) detailMovies.findViewById(R.id.txtInfo);

			// Falls back to genres when the summary is empty or missing.
			String info = data.optString("summary");
			if (StringTool.isEmpty(info)) {
				info = data.optString("genres");
			}

			txtInfo.setText(info);

			//share FB
			String msgFBTitle = null;
			if (isRegistered) {
				msgFBTitle = activity.getString(R.string.share_msg_fb_post_movies_registered);
			} else {
				msgFBTitle = activity.getString(R.string.share_msg_fb_post_movies);
			}
			msgFBTitle = msgFBTitle.replace("%@", data.optString("title"));
			setFBMessage(fbMessage, msgFBTitle);

			//share twitter
			String msgTwitterTitle = null;
			if (isRegistered) {
				msgTwitterTitle = activity.getString(R.string.share_msg_tweet_movies_registered);
			} else {
				msgTwitterTitle = activity.getString(R.string.share_msg_tweet_movies);
			}
			setTwitterMessage(twitterMessage, msgTwitterTitle);

			//contents url
			setContentUrl(data.optString("id"), "movies", data.optString("startAt"));
		} else if (type == Model.TYPE_RECOMMEND_MUSIC) {
			detailMusic.setVisibility(View.VISIBLE);
			TextView txtArtist = (TextView) detailMusic.findViewById(R.id.txtArtist);
			TextView txtStart = (TextView) detailMusic.findViewById(R.id.txtStart);
			TextView txtVenue = (TextView) detailMusic.findViewById(R.id.txtVenue);
			TextView txtAddress = (TextView) detailMusic.findViewById(R.id.txtAddress);
			txtArtist.setText(data.optString("artistNames"));
			txtStart.setText(data.optString("startAt"));
			txtVenue.setText(data.optString("venue"));
			txtAddress.setText(data.optString("city"));

			//share FB
			String msgFBTitle = null;
			if (isRegistered) {
				msgFBTitle = activity.getString(R.string.share_msg_fb_post_music_registered);
			} else {
				msgFBTitle = activity.getString(R.string.share_msg_fb_post_music);
			}
			msgFBTitle = msgFBTitle.replace("%@", data.optString("title"));
			setFBMessage(fbMessage, msgFBTitle);

			//share twitter
			String msgTwitterTitle = null;
			if (isRegistered) {
				msgTwitterTitle = activity.getString(R.string.share_msg_tweet_music_registered);
			} else {
				msgTwitterTitle = activity.getString(R.string.share_msg_tweet_music);
			}
			setTwitterMessage(twitterMessage, msgTwitterTitle);

			//contents url
			setContentUrl(data.optString("id"), "music", data.optString("startAt"));

			//Map
			Button btnMap = (Button) detailMusic.findViewById(R.id.btnMap);
			btnMap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A missing lat or lng gives an empty string, so the center becomes a bare
					// comma or half a coordinate.
					String url = "http://maps.google.com/maps/api/staticmap?&zoom=14" +
							"&size=1024x1280&sensor=false" +
							"&center=" + data.optString("lat") + "," + data.optString("lng");

					Uri uri = Uri.parse(url);
					// ACTION_VIEW lets the system pick an app that handles this URL.
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(intent);

				}
			});

		} else if (type == Model.TYPE_RECOMMEND_SPORTS) {
			detailSports.setVisibility(View.VISIBLE);
			TextView txtItem = (TextView) detailSports.findViewById(R.id.txtItem);
			TextView txtBullyOff = (TextView) detailSports.findViewById(R.id.txtBullyOff);
			TextView txtVenue = (TextView) detailSports.findViewById(R.id.txtVenue);
			TextView txtAddress = (TextView) detailSports.findViewById(R.id.txtAddress);
			txtItem.setText(data.optString("genre"));
			txtBullyOff.setText(data.optString("startAt"));
			txtVenue.setText(data.optString("venue"));
			txtAddress.setText(data.optString("address"));

			//share FB
			String msgFBTitle = null;
			if (isRegistered) {
				msgFBTitle = activity.getString(R.string.share_msg_fb_post_sports_registered);
			} else {
				msgFBTitle = activity.getString(R.string.share_msg_fb_post_sports);
			}
			msgFBTitle = msgFBTitle.replace("%@", data.optString("title"));
			setFBMessage(fbMessage, msgFBTitle);

			//share twitter
			String msgTwitterTitle = null;
			if (isRegistered) {
				msgTwitterTitle = activity.getString(R.string.share_msg_tweet_sports_registered);
			} else {
				msgTwitterTitle = activity.getString(R.string.share_msg_tweet_sports);
			}
			setTwitterMessage(twitterMessage, msgTwitterTitle);

			//contents url
			setContentUrl(data.optString("id"), "sports", data.optString("startAt"));

			//Map
			Button btnMap = (Button) detailSports.findViewById(R.id.btnMap);

			btnMap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same static-map URL as the music panel, built from this item's lat and lng
					// when tapped.
					String url = "http://maps.google.com/maps/api/staticmap?&zoom=14" +
							"&size=1024x1280&sensor=false" +
							"&center=" + data.optString("lat") + "," + data.optString("lng");

					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(intent);

				}
			});
		}
	}

	//for twitter message
	private void setTwitterMessage(StringBuilder result, String msgTitle) {
		result.setLength(0);
		result.append(msgTitle);
	}

	//for FB message
	private void setFBMessage(StringBuilder result, String msgTitle) {
		result.setLength(0);
		result.append(msgTitle);
	}

	//message content url
	private void setContentUrl(String eventId, String type, String startDate) {

		// Adds a ? only when the base string lacks a trailing one. For example, base B becomes
		// B?id=7&type=music&start_date=...
		String url = activity.getString(R.string.share_msg_contents_url);

		if (!url.endsWith("?")) {
			url = url + "?";
		}

		// Cleared first so that repeated showDetail calls don't append to the previous link.
		contentUrl.setLength(0);
		contentUrl.append(url);
		contentUrl.append("id=" + eventId);
		contentUrl.append("&type=" + type);
		//date is sent as GMT with spaces URL-encoded
		String s = startDateToGMTString(startDate, TimeZone.getDefault());
		// An empty or unparsable start time gives start_date= with no value.
		if (s == null) {
			s = "";
		}
		// Only spaces are encoded, so a value of the form date, space, time becomes date%20time.
		s = s.replace(" ", "%20");
		contentUrl.append("&start_date=" + s);
	}

	/**
	 * Returns null for an empty input. An input that fails the yyyy-MM-dd HH:mm:ss parse is logged
	 * and also returns null. Otherwise the value is read in timeZone and formatted in DateTool.GMT
	 * with the same pattern.
	 */
	private String startDateToGMTString(String startDate, TimeZone timeZone) {
		String s = null;

		if (StringTool.isEmpty(startDate)) {
			return null;
		}

		try {
			Date date = DateTool.parse(startDate, "yyyy-MM-dd HH:mm:ss", timeZone);
			s = DateTool.formatDate(date, "yyyy-MM-dd HH:mm:ss", DateTool.GMT);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return s;

	}

	/**
	 * Fetches fan ids for one item in the background, then fills the thumbnail bar in order. It
	 * holds the context and root view passed in, not the DetailView.
	 */
	public static class GetFansTask extends AsyncTask<String, Void, JSONArray> {
		Context context;
		View rootView;
		String type;
		String uid;
		String cid;

		public GetFansTask(Context context, View rootView, String type, String uid, String cid) {
			this.context = context;
			this.rootView = rootView;
			this.type = type;
			this.uid = uid;
			this.cid = cid;
		}

		@Override
		protected JSONArray doInBackground(String... urls) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("type", type);
			params.put("uid", uid);
			params.put("cid", cid);
			// Starts as an empty array, so a caught failure leaves onPostExecute with nothing to
			// show rather than null.
			JSONArray result = new JSONArray();
			try {
				result = new Model(context).getCalFans(params);
			} catch (ClientProtocolException e) {
				Log.e("doInBackground error", "GetFansTask", e);
			} catch (JSONException e) {
				Log.e("doInBackground error", "GetFansTask", e);
			} catch (IOException e) {
				Log.e("doInBackground error", "GetFansTask", e);
			} catch (JSONUtils.JSONRequestException e) {
				Log.e("doInBackground error", "GetFansTask", e);
			}
			Log.d("Get Fans", result.toString());
			return result;
		}

		@Override
		protected void onPostExecute(JSONArray result) {

			LinearLayout thumbnailBar = (LinearLayout) rootView.findViewById(R.id.thumbnailBar);

			if (result.length() > 0) {
				// Bounded by both counts, so eight ids and five slots fill the first five. Each
				// slot shows a placeholder until its picture task, keyed by the fan's uid,
				// finishes.
				for (int i = 0; i < result.length() && i < thumbnailBar.getChildCount(); i++) {
					ImageView imageView = (ImageView) thumbnailBar.getChildAt(i);
					String uid = result.optString(i);
					imageView.setImageResource(R.drawable.loadingperson_2x);
					new ImageTool.DownloadFBPictureTask(imageView, uid).execute();
				}
			}
		}
	}
}
