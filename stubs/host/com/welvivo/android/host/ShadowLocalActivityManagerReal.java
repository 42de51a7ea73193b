package com.welvivo.android.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Host part: the device's LocalActivityManager starts embedded activities through the activity
 * thread, which Robolectric has not. This one builds each tab's activity with Robolectric, keeps
 * one resumed at a time (as TabActivity's single mode does) and hands its window to the TabHost.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManagerReal {
	private final Map<String, ActivityController<? extends Activity>> activities = new HashMap<>();
	private ActivityController<? extends Activity> resumed;
	private ActivityController<? extends Activity> current;
	private boolean stopped;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		ActivityController<? extends Activity> controller = activities.get(id);
		if (controller == null) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null);
			activities.put(id, controller);
		}
		if (resumed != null && resumed != controller) {
			resumed.pause();
			resumed = null;
		}
		current = controller;
		dispatchResume();
		return controller.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> controller = activities.get(id);
		return controller == null ? null : controller.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : current.get();
	}

	@Implementation
	protected void dispatchResume() {
		if (current != null && resumed == null) {
			if (current.get().isFinishing()) {
				return;
			}
			if (stopped) {
				current.restart();
				stopped = false;
			}
			resumed = current;
			resumed.resume();
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (resumed != null) {
			resumed.pause();
			resumed = null;
		}
	}

	@Implementation
	protected void dispatchStop() {
		if (current != null && !stopped) {
			current.stop();
			stopped = true;
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> controller : activities.values()) {
			controller.destroy();
		}
		activities.clear();
		current = resumed = null;
	}
}
