/*
 * Shows a sideways-scrolling gallery of images above a row of nine indicator dots, and highlights
 * the dot that matches the selected image. Without an "action" extra, it fetches the pictures of
 * the post named by the "sayid" extra on a worker thread while a progress dialog is shown. The
 * thread stores the reply in res and then posts a message, and mHandler draws the list on the main
 * thread. With an "action" extra, it builds a one-item array from the "image_url" extra and draws
 * it at once.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.qhyb.adapter.GalleryAdapter;
import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.lib.MyDialog;
import com.cj.qhyb.service.DataService;
import com.cj.qhyb.util.Sys_Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGallery extends Activity {
	ProgressDialog dialog;
	MyDialog mydialog;
	HashMap<String, String> object_params;
	/**
	 * Holds the request for commonThreadArray: "method" is the endpoint path and "what" is the
	 * message code posted on success.
	 */
	HashMap<String, String> params = new HashMap<String, String>();
	String method = "";
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	String user_id;
	String action;
	JSONArray res; // 定义一个JSONArray用来装json数组
	JSONObject ret; // 定义一个jsonObject用来装单个json对象
	Intent intent;
	GalleryAdapter adapter;
	float screen_width;
	Gallery gallery;
	List<View> dots;
	/**
	 * Index of the dot now highlighted; it starts at 0, so the first selection resets the first
	 * dot.
	 */
	int oldPosition = 0;
	TextView page_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");
		intent = getIntent();
		action = intent.getStringExtra("action");
		String sayid = intent.getStringExtra("sayid");

		screen_width = Sys_Config.getScreenWidth(MyGallery.this);
		dots = new ArrayList<View>();
		dots.add(findViewById(R.id.v_dot1));
		dots.add(findViewById(R.id.v_dot2));
		dots.add(findViewById(R.id.v_dot3));
		dots.add(findViewById(R.id.v_dot4));
		dots.add(findViewById(R.id.v_dot5));
		dots.add(findViewById(R.id.v_dot6));
		dots.add(findViewById(R.id.v_dot7));
		dots.add(findViewById(R.id.v_dot8));
		dots.add(findViewById(R.id.v_dot9));

		adapter = new GalleryAdapter(this, screen_width);
		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The old dot is cleared before the new one is focused, so when position equals
				// oldPosition the focused drawable wins.
				dots.get(oldPosition)
						.setBackgroundResource(R.drawable.dot_normal);
				dots.get(position).setBackgroundResource(R.drawable.dot_focused);
				oldPosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		if (action == null) {
			params = new HashMap<String, String>();
			params.put("what", "1");
			params.put("sayid", sayid);
			params.put("method", "friendquan_api/getShuoShuoPics/");
			new Thread(new commonThreadArray()).start();
			// The dialog is shown after the thread starts. The handler runs on the main thread and
			// cannot handle the reply before onCreate returns, so dialog is already set when it is
			// used.
			dialog = ProgressDialog.show(MyGallery.this, "", "请稍后....", true,
					false);
		} else {
			try {
				// org.json accepts single-quoted strings, so an image_url of a.jpg gives
				// [{'image_url':'a.jpg'}]. If parsing fails, the stack trace is printed and
				// nothing is drawn.
				res = new JSONArray("[{'image_url':'"+intent.getStringExtra("image_url")+"'}]");
				DrawList();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public void onPause() {
		super.onPause();
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		MyGallery.this.overridePendingTransition(R.anim.back_left_in,
				R.anim.back_left_out);
	}

	/**
	 * Takes a View, so it can serve as a click handler. It closes the page with the same reverse
	 * slide as the back key.
	 */
	public void return_back(View v) {
		finish();
		MyGallery.this.overridePendingTransition(R.anim.back_left_in,
				R.anim.back_left_out);
	}

	// 设置handler对象
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The code is the request's "what" value on success, or 0 on any failure in the
			// worker.
			switch (msg.what) {
			case 0:// 图片列表加载失败
				dialog.cancel();
				Toast.makeText(MyGallery.this, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 1:// 图片列表加载成功
				DrawList();
				break;
			case 2:
				break;
			default:
				break;
			}
		}
	};

	public void DrawList() {
		// The progress dialog exists only on the server path, so it is cancelled only when action
		// is null.
		if (action == null) {
			dialog.cancel();
		}
		// Each image shows one dot and adds one item to the adapter; with three pictures, dots one
		// to three become visible.
		for (int i = 0; i < res.length(); i++) {
			dots.get(i).setVisibility(View.VISIBLE);
			adapter.addObject(res.optJSONObject(i));
		}
	}

	// 单独创建一个请求参数为Map<String,String>,响应格式为JsonObject对象的线程类
	class commonThread implements Runnable {
		@Override
		public void run() {
			try {
				ret = new JSONObject(DataService.AjaxPost(object_params,
						object_params.get("method")));
				Message message = new Message();
				message.what = Integer.parseInt(object_params
						.get("what"));
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}

	// 单独创建一个请求参数为Map<String,String>,响应格式为JsonArray对象的线程类
	class commonThreadArray implements Runnable {
		@Override
		public void run() {
			try {
				// Runs off the main thread and reports back only through mHandler, because views
				// may be touched only on the main thread.
				res = new JSONArray(DataService.AjaxPost(params,
						params.get("method")));
				Message message = new Message();
				// A "what" of "1" turns into message 1, which calls DrawList.
				message.what = Integer.parseInt(params.get("what"));
				mHandler.sendMessage(message);
			} catch (Exception e) {
				// On any failure the handler gets what 0, which closes the progress dialog and
				// shows a Toast.
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}

}
