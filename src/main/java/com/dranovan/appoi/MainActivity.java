/*
 * Hosts the app's four tab screens and starts a Facebook login on creation, after loading stored
 * properties. A successful login starts a background thread. That thread waits for the calendar
 * screen and its daily view to exist, then hands control to the main thread through a Handler. The
 * main thread asks once whether GPS data may be sent and stores the answer; when allowed, one
 * location is sent with the Facebook uid, and the calendar's initial load follows either way. A
 * failed or cancelled login finishes every tab screen and ends the process, and each tab change
 * resets image loaders and swaps the footer background.
 */
package com.dranovan.appoi;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.dranovan.appoi.model.Model;
import com.dranovan.appoi.tool.FBTool;
import com.dranovan.appoi.tool.ImageLoaderManager;
import com.dranovan.appoi.tool.JSONUtils;
import com.dranovan.appoi.tool.PropertiesTool;
import com.dranovan.appoi.tool.StringTool;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MainActivity extends TabActivity implements
    TabHost.OnTabChangeListener, FBTool.LoginCallBack {

  /**
   * Tags for the tabs added in initTab; the order they are added there (calendar 0, recommend 1,
   * timeline 2, settings 3) is the index order the switch in tabChangedAfter relies on.
   */
  public static final String TAG_MAIN_INIT = "mainInit";
  public static final String TAG_CALENDER = "calender";
  public static final String TAG_RECOMMEND = "recommend";
  public static final String TAG_TIMELINE = "timeline";
  public static final String TAG_SETTINGS = "settings";

  private TabHost tabHost;
  private TabWidget tabWidget;
  private FrameLayout tabContent;
  private TabHost.TabSpec tabMainInit;
  private TabHost.TabSpec tabCalender;
  private TabHost.TabSpec tabRecommend;
  private TabHost.TabSpec tabTimeline;
  private TabHost.TabSpec tabSettings;

  private FBTool fbTool;

  /**
   * Tab screens are reached through these public fields, which are only read here: fbLoginSuccess
   * waits for calendarActivity to become non-null, and exit and tabChangedAfter skip any that are
   * null.
   */
  public CalendarActivity calendarActivity;
  public TimelineActivity timelineActivity;
  public SettingsActivity settingsActivity;

  /**
   * Stored user answer: "true", "false", or empty when the question has never been asked.
   */
  private String isSendGPSInfo;
  /**
   * Set on the first successful send, so at most one location goes out per instance, whether it
   * comes from the last known fix or from a later update.
   */
  private boolean isSentGPSMSG = false;
  /**
   * Kept so onDestroy can unregister the listener when no update arrived before the activity ends.
   */
  private LocationListener gpsListener;

  public MainActivity self = this;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);

    // Stored properties are loaded before login so that the saved GPS answer is available when the
    // login callback reaches confirmGPSDialog.
    new Config(this);
    new PropertiesTool(this);
    PropertiesTool.getInstance().load();

    fbTool = new FBTool(this, this);
    // A JSONException from login is only printed; the tabs are still built.
    try {
      fbTool.login();
    } catch (JSONException e) {
      e.printStackTrace();
    }

    initTab();
 }

  /**
   * Shows the consent dialog only when no answer is stored. Either button persists its choice with
   * save(), so later launches skip the dialog, and then continues into confirmGPS. It runs on the
   * main thread because it is reached through mHandler.
   */
  private void confirmGPSDialog() {
    isSendGPSInfo = PropertiesTool.getInstance().getValue("isSendGPSInfo");
    if (StringTool.isEmpty(isSendGPSInfo)) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("");
      builder.setMessage(getString(R.string.gps_msg_sent));
      builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();

          isSendGPSInfo = "true";
          PropertiesTool.getInstance().setValue("isSendGPSInfo", isSendGPSInfo);
          PropertiesTool.getInstance().save();

          confirmGPS(isSendGPSInfo);
        }
      });
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();

          isSendGPSInfo = "false";
          PropertiesTool.getInstance().setValue("isSendGPSInfo", isSendGPSInfo);
          PropertiesTool.getInstance().save();

          confirmGPS(isSendGPSInfo);
        }
      });

      AlertDialog alertInvite = builder.create();
      alertInvite.show();
    } else { //曾經選擇過
      confirmGPS(isSendGPSInfo);
    }
  }

  /**
   * Enables sending only for a value equal to "true" ignoring case, so "TRUE" also counts. Any
   * initGPS exception is logged so that the calendar's loadInit still runs in both branches.
   */
  private void confirmGPS(String isSendGPSInfo) {
    if (!StringTool.isEmpty(isSendGPSInfo) && isSendGPSInfo.equalsIgnoreCase("true")) {
      try {
        initGPS();
      } catch (Exception e) {
        Log.e("confirmGPS", "error", e);
      }

      calendarActivity.loadInit();
    } else {
      calendarActivity.loadInit();
    }
  }

  /**
   * Does nothing when the GPS provider is off. Otherwise it picks the best enabled provider for
   * fine accuracy at low power, with cost allowed and neither altitude nor bearing needed, and
   * tries the last known location first.
   */
  private void initGPS() {
    // Get the location manager
    final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      Criteria criteria = new Criteria();
      criteria.setAccuracy(Criteria.ACCURACY_FINE);
      criteria.setAltitudeRequired(false);
      criteria.setBearingRequired(false);
      criteria.setCostAllowed(true);
      criteria.setPowerRequirement(Criteria.POWER_LOW);

      String provider = locationManager.getBestProvider(criteria, true);

      // This can be null when the provider has no cached fix; sendGPSInfo then sends nothing and
      // isSentGPSMSG stays false.
      Location location = locationManager.getLastKnownLocation(provider);
      sendGPSInfo(location);

      // The listener is registered only when the last known location was missing. Updates arrive
      // at most every 2000 ms or 5 m; the first one is sent and ends the updates, as does onDestroy.
      if (!isSentGPSMSG) {
        // Location Changes
        int minTime = 2000;
        float minDistance      = 5;
        locationManager.requestLocationUpdates(provider, minTime, minDistance, gpsListener = new LocationListener() {

          // The listener removes itself after its first update, so this path reaches sendGPSInfo
          // at most once.
          public void onLocationChanged(Location location) {
            sendGPSInfo(location);
            locationManager.removeUpdates(this);
          }

          public void onProviderDisabled(String provider) { }

          public void onProviderEnabled(String provider) { }

          public void onStatusChanged(String provider, int status, Bundle extras) { }

        });
      }

    }
  }

  /**
   * Sends only once and only for a non-null location. The flag is set before the request, so a
   * failed request is logged and never retried. Coordinates are sent as strings: a latitude of
   * 25.5 becomes "25.5".
   */
  private void sendGPSInfo(Location location) {
    if (!isSentGPSMSG && location != null) {
      double lat = location.getLatitude();
      double lon = location.getLongitude();
      Log.d("gps", "lat :" + lat + " lng:" + lon);
      isSentGPSMSG = true;

      HashMap<String, Object> params = new HashMap<String, Object>();
      params.put("uid", fbTool.getUid());
      params.put("gps_lat", String.valueOf(lat));
      params.put("gps_lon", String.valueOf(lon));
      try {
        new Model(this).sendGPSInfo(params);
      } catch (ClientProtocolException e) {
        Log.e("sendGPSInfo", "error", e);
      } catch (IOException e) {
        Log.e("sendGPSInfo", "error", e);
      } catch (JSONUtils.JSONRequestException e) {
        Log.e("sendGPSInfo", "error", e);
      }
    }
  }

  /**
   * Created on the main thread during construction, so handleMessage runs there; any message,
   * including the empty one from fbLoginSuccess, starts the GPS flow.
   */
  private Handler mHandler = new Handler() {
    public void handleMessage(Message msg) {
      confirmGPSDialog();
    }
  };

  /**
   * Adds the four tab screens, each launched from its activity class, with a null indicator label
   * and icon.
   */
  private void initTab() {
    tabContent = (FrameLayout) findViewById(android.R.id.tabcontent);
    tabHost = getTabHost();
    tabWidget = tabHost.getTabWidget();

    Intent intent;

    intent = new Intent(this, CalendarActivity.class);
    tabCalender = tabHost.newTabSpec(TAG_CALENDER).setIndicator(null, null).setContent(intent);
    tabHost.addTab(tabCalender);

    intent = new Intent(this, RecommendActivity.class);
    tabRecommend = tabHost.newTabSpec(TAG_RECOMMEND).setIndicator(null, null).setContent(intent);
    tabHost.addTab(tabRecommend);

    intent = new Intent(this, TimelineActivity.class);
    tabTimeline = tabHost.newTabSpec(TAG_TIMELINE).setIndicator(null, null).setContent(intent);
    tabHost.addTab(tabTimeline);

    intent = new Intent(this, SettingsActivity.class);
    tabSettings = tabHost.newTabSpec(TAG_SETTINGS).setIndicator(null, null).setContent(intent);
    tabHost.addTab(tabSettings);

    // The listener is attached only after the calendar tab is already current, so tabChangedAfter
    // is called directly afterwards to apply the first footer and refresh.
    tabHost.setCurrentTabByTag(tabCalender.getTag());
    tabHost.setOnTabChangedListener(this);
    tabHost.setCurrentTab(0);
    // Clears each tab view's own background so that the footer drawable, set on the whole widget
    // in tabChangedAfter, shows through.
    for (int i = 0; i < tabWidget.getChildCount(); i++) {
      View tabView = tabWidget.getChildAt(i);
      tabView.setBackgroundColor(Color.TRANSPARENT);
    }
    tabChangedAfter();
  }

  /**
   * Polls every 200 ms on a new thread until calendarActivity and its dailyView are set, because
   * confirmGPS calls calendarActivity.loadInit. An interrupt ends the wait without ever showing
   * the dialog.
   */
  public void fbLoginSuccess() {
    Log.d("FB", "main login success");
    new Thread( new Runnable() {
      public void run() {
        while(calendarActivity == null || calendarActivity.dailyView == null) {
          try {
            Thread.currentThread().sleep(200);
          } catch (InterruptedException e) {
            Log.d("Thread","thread error");
            return;
          }
        }

        Message msg = new Message();
        mHandler.sendMessage(msg);
      }
    } ).start();
  }

  /**
   * Login error and cancel both shut the app down through exit.
   */
  public void fbLoginError() {
    exit();
    Log.d("FB", "main fb error");
  }

  public void fbLoginCancel() {
    exit();
  }

  /**
   * Finishes whichever child tab screens are set, then this activity, then ends the process with
   * status 0.
   */
  private void exit() {
    if (calendarActivity != null) {
      calendarActivity.finish();
    }
    if (timelineActivity != null) {
      timelineActivity.finish();
    }
    if (settingsActivity != null) {
      settingsActivity.finish();
    }

    finish();
    System.exit(0);
  }

  @Override
  protected void onDestroy() {
    if (gpsListener != null) {
      ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(gpsListener);
    }
    super.onDestroy();
  }

  /**
   * Passes every activity result to the Facebook object so that the authorization started by login
   * can complete.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    fbTool.facebook.authorizeCallback(requestCode, resultCode, data);
  }

  @Override
  public void onTabChanged(String tabId) {
    tabChangedAfter();
  }

  /**
   * Resets all image loaders, then acts on the first selected tab view by its index. Index 0 sets
   * the calendar footer and refreshes the calendar, 1 sets the recommend footer, 2 sets the
   * friends footer and refreshes the timeline, and 3 sets the settings footer and returns to the
   * settings main view.
   */
  private void tabChangedAfter() {
    ImageLoaderManager.resetAllImageLoader();
    for (int i = 0; i < tabWidget.getChildCount(); i++) {
      RelativeLayout rlTabView = (RelativeLayout) tabWidget.getChildAt(i);
      if (rlTabView.isSelected()) {

        switch (i) {
          case 0:
            tabWidget.setBackgroundDrawable(getResources().getDrawable(R.drawable.footer_cal_2x));
            if (calendarActivity != null)
              calendarActivity.refresh();
            break;
          case 1:
            tabWidget.setBackgroundDrawable(getResources().getDrawable(R.drawable.footer_rec_2x));
            break;
          case 2:
            tabWidget.setBackgroundDrawable(getResources().getDrawable(R.drawable.footer_fri_2x));
            break;
          case 3:
            tabWidget.setBackgroundDrawable(getResources().getDrawable(R.drawable.footer_set_2x));
            break;
        }

        if (i == 2 && timelineActivity != null)
          timelineActivity.refresh();

        if (i == 3 && settingsActivity != null)
          settingsActivity.toSettingMainView();

        break;
      }
    }
  }

}
