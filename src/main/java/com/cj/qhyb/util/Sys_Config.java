/*
 * App-wide settings kept in static fields, plus helpers that read the display metrics.
 */
package com.cj.qhyb.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class Sys_Config {

	// 服务器地址（本机的后台）
	public static String web_root = "http://127.0.0.1:8087/";
	/**
	 * Copied from web_root when the class loads, so later changes to web_root do not reach it; the
	 * tests swap api_url on its own.
	 */
	public static String api_url = web_root;
	public static int pageSize = 10;
	// 推送消息各字段之间的分隔符
	public static final String message_sep = "@#@";
	/**
	 * Soft references let the collector reclaim cached bitmaps, so a lookup can find an entry
	 * whose get() returns null.
	 */
	public static HashMap<String, SoftReference<Bitmap>> imgCache = new HashMap<String, SoftReference<Bitmap>>();

	public static float getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static float getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px
		// instead of 4.
		return (int) (dpValue * scale + 0.5f);
	}
}
