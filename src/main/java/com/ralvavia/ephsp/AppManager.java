/*
 * Tracks the activities that register through addActivity on one static stack shared by all
 * callers.
 */
package com.ralvavia.ephsp;

import android.app.Activity;

import java.util.Stack;

/**
 * Keeps the app's open activities, so that they can be ended together.
 */
public class AppManager {
	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static AppManager instance;

	private AppManager() {
	}

	public static AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	public void finishAllActivity() {
		while (!activityStack.isEmpty()) {
			// finishActivity removes the peeked activity on each pass, so the stack shrinks and
			// the loop ends. Activities that are already finishing are only dropped from the
			// stack.
			finishActivity(activityStack.peek());
		}
	}
}
