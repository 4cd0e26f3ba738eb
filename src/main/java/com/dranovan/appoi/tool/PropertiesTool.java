package com.dranovan.appoi.tool;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The app's key/value settings, kept in a file of the app's private storage. The last instance
 * created is the one getInstance() returns.
 */
public class PropertiesTool {

	public static final String FILE_NAME = "settings.properties";

	private static PropertiesTool instance;

	private Activity activity;

	private Properties properties = new Properties();

	public PropertiesTool(Activity activity) {
		this.activity = activity;
		instance = this;
	}

	public static PropertiesTool getInstance() {
		return instance;
	}

	public void load() {
		try {
			FileInputStream in = activity.openFileInput(FILE_NAME);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// nothing saved yet
		} catch (IOException e) {
			Log.e("PropertiesTool", "load error", e);
		}
	}

	public void save() {
		try {
			FileOutputStream out = activity.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			try {
				properties.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e("PropertiesTool", "save error", e);
		}
	}

	/**
	 * "" when the key is not set.
	 */
	public String getValue(String key) {
		return properties.getProperty(key, "");
	}

	public void setValue(String key, String value) {
		properties.setProperty(key, value);
	}
}
