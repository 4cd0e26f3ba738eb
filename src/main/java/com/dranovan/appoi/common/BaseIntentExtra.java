/*
 * Wraps an Intent and reads and writes its extras, including the navigation stack under "toList"
 * and the popped entry under "returnStackData". Writes go straight into the wrapped intent, so
 * wrappers of the same intent see each other's changes. getToList never returns null: a missing
 * list is created empty and stored before it is returned.
 */
package com.dranovan.appoi.common;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;

public class BaseIntentExtra {

	private Intent intent;

	public static final String PARAM_FROM_CLASS = "fromClass";
	public static final String PARAM_TO_LIST = "toList";

	public BaseIntentExtra(Intent intent) {
		this.intent = intent;
	}

	public void put(String key, Serializable value) {
		this.intent.putExtra(key, value);
	}

	public Object get(String key) {
		return intent.getExtras() == null ? null : intent.getExtras()
				.get(key);
	}

	@SuppressWarnings("unchecked")
	public ArrayList<ActivityStackData> getToList() {
		ArrayList<ActivityStackData> toList = (ArrayList<ActivityStackData>) get(PARAM_TO_LIST);
		if (toList == null) {
			toList = new ArrayList<ActivityStackData>();
			put(PARAM_TO_LIST, toList);
		}
		return toList;
	}

	public void setToList(ArrayList<ActivityStackData> toList) {
		put(PARAM_TO_LIST, toList);
	}

	public ActivityStackData getReturnStackData() {
		return (ActivityStackData) get("returnStackData");
	}

	public void setReturnStackData(ActivityStackData returnStackData) {
		put("returnStackData", returnStackData);
	}

	public Intent getIntent() {
		return this.intent;
	}
}
