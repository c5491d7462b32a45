/*
 * Application subclass that publishes itself and its context in static fields and lazily reads the
 * saved user name and password from the default shared preferences. onCreate sets those statics
 * only when it can find this process's name. Otherwise they stay null, and the getters read
 * preferences through applicationContext.
 */
package com.cj.qhyb;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.List;

public class DemoApplication extends Application {
	public static Context applicationContext;
	private static DemoApplication instance;
	// login user name
	public final String PREF_USERNAME = "username";

	@Override
	public void onCreate() {
		super.onCreate();
		int pid = android.os.Process.myPid();
		String processAppName = getAppName(pid);
		// getAppName returns null when no running entry has this pid. It also returns null when
		// the matching process name is not an installed package name, because getApplicationInfo
		// then throws and the entry is skipped. Such a process returns here and leaves instance
		// and applicationContext unset.
		if (processAppName == null || processAppName.equals("")) {
			return;
		}

		applicationContext = this;
		instance = this;

	}

	public static DemoApplication getInstance() {
		return instance;
	}

	/**
	 * 根据进程ID获取进程名
	 */
	private String getAppName(int pID) {
		String processName = null;
		ActivityManager am = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
		PackageManager pm = this.getPackageManager();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = i.next();
			try {
				if (info.pid == pID) {
					pm.getApplicationLabel(pm
							.getApplicationInfo(info.processName,
									PackageManager.GET_META_DATA));
					processName = info.processName;
					return processName;
				}
			} catch (Exception e) {
			}
		}
		return processName;
	}

	private String userName = null;
	private String password = null;
	private static final String PREF_PWD = "pwd";

	public String getUserName() {
		// Cached after the first non-null read; a missing key yields null and is read again on the
		// next call.
		if (userName == null) {
			userName = PreferenceManager.getDefaultSharedPreferences(
					applicationContext).getString(PREF_USERNAME, null);
		}
		return userName;
	}

	public String getPassword() {
		if (password == null) {
			password = PreferenceManager
					.getDefaultSharedPreferences(applicationContext).getString(
							PREF_PWD, null);
		}
		return password;
	}

}
