/*
 * Holds app-wide settings: constant keys and content types, mutable static flags that other code
 * sets to request calendar refreshes, and a singleton bound to the main activity. The static
 * helpers read strings and per-activity shared preferences through that activity, so a Config must
 * be constructed before any of them is called, or getInstance returns null and they throw
 * NullPointerException.
 */
package com.dranovan.appoi;

import android.app.Activity;
import android.content.SharedPreferences;

public class Config {
    public static final String SETTING_KEY_TWITTER_PASSWORD = "twitterPassword";
    public static final String SETTING_KEY_TWITTER_USERNAME = "twitterUserName";
    public static final String SETTING_KEY_GOOGLE_PASSWORD = "googlePassword";
    public static final String SETTING_KEY_GOOGLE_USERNAME = "googleUserName";
    public static final int LOAD_FROM_LOCAL_FILE = 0;
    public static final int LOAD_FROM_REMOTE = 1;
    public static final int PRE_PAGE_COUNT = 20;
    /**
     * Mutable; selects LOAD_FROM_REMOTE or LOAD_FROM_LOCAL_FILE.
     */
    public static int LOAD_TYPE = LOAD_FROM_REMOTE;
    public static final String CONTENT_TYPE_SHOWS = "shows";
    public static final String CONTENT_TYPE_MUSIC = "music";
    public static final String CONTENT_TYPE_MOVIES = "movies";
    public static final String CONTENT_TYPE_SPORTS = "sports";
    private static Config config;
    Activity mainActivity;
    public static int CAL_MONTHLY_CELL_WIDTH_DPI = 46;
    public static int CAL_MONTHLY_CELL_HEIGHT_DPI = 50;
    /**
     * Set elsewhere and cleared by CalendarActivity.refresh when it refreshes the matching view.
     */
    public static boolean isRefreshCal_daily = false;
    public static boolean isRefreshCal_monthly = false;

    public Config(Activity activity) {
        mainActivity = activity;
        // Each new Config replaces the shared instance, so the last activity passed in is the one
        // used.
        config = this;
    }

    public static Config getInstance() {
        return config;
    }

    /**
     * A string setting, read through the main activity.
     */
    public static String getString(int resId) {
        return getInstance().mainActivity.getString(resId);
    }

    public static SharedPreferences getSettings() {
        // Preferences are private to the main activity, not app-wide.
        return getInstance().mainActivity.getPreferences(0);
    }

    public static void saveSettigs() {
        // Commits an empty edit, so no stored value changes.
        getSettings().edit().commit();
    }

    public static String getGoogleUserName() {
        // The keys used here equal the SETTING_KEY constants' values; an unset value reads as the
        // empty string.
        return getSettings().getString("googleUserName", "");
    }

    public static void setGoogleUserName(String input) {
        getSettings().edit().putString("googleUserName", input).commit();
    }

    public static String getGooglePassword() {
        return getSettings().getString("googlePassword", "");
    }

    public static void setGooglePassword(String input) {
        getSettings().edit().putString("googlePassword", input).commit();
    }

    public static String getTwitterUserName() {
        return getSettings().getString("twitterUserName", "");
    }

    public static void setTwitterUserName(String input) {
        getSettings().edit().putString("twitterUserName", input).commit();
    }

    public static String getTwitterPassword() {
        return getSettings().getString("twitterPassword", "");
    }

    public static void setTwitterPassword(String input) {
        getSettings().edit().putString("twitterPassword", input).commit();
    }
}
