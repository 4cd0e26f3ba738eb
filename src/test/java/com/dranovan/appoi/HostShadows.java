package com.dranovan.appoi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of tabs under Robolectric: Robolectric's own tab shadows only record tabs, so
 * these declare no @Implementation and let the framework's TabHost, TabSpec and TabActivity run;
 * LocalActivityManager starts each tab's activity with MainActivity as its parent. Registered for
 * every run in robolectric.properties.
 */
public class HostShadows {

	@Implements(TabHost.class)
	public static class ShadowTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class ShadowTabSpec {
	}

	@Implements(TabActivity.class)
	public static class ShadowTabActivity extends ShadowActivityGroup {
	}

	@Implements(LocalActivityManager.class)
	public static class ShadowLocalActivityManager {
		@RealObject
		LocalActivityManager realObject;

		Map<String, Activity> activities = new HashMap<String, Activity>();

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			Activity activity = activities.get(id);
			if (activity == null) {
				Class<? extends Activity> cls;
				try {
					cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				Activity parent = ReflectionHelpers.getField(realObject, "mParent");
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
				activity = controller.get();
				shadowOf(activity).setParent(parent);
				controller.create().start().postCreate(null).resume();
				activities.put(id, activity);
			}
			return activity.getWindow();
		}
	}
}
