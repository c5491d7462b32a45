/*
 * Keeps one shared list of activities. Screens add themselves, and exit() finishes every listed
 * activity and then empties the list. getInstance creates the single instance on its first call.
 */
package com.cj.qhyb.lib;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class ExitApplication {

	private static ExitApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	public static ExitApplication getInstance() {
		if (instance == null)
			instance = new ExitApplication();
		return instance;
	}

	// 记录打开的Activity
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	// 退出：关闭所有记录的Activity
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}
