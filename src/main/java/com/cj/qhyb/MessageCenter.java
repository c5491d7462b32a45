/*
 * Loads the member's system messages from member_api/getSysMsg/ on a worker thread when the page
 * opens, and shows them through MessageAdapter. Every request shows a modal dialog that mHandler
 * closes first. In mHandler, what 1 redraws the list, what 2 shows the tips for an accepted friend
 * request and starts a fresh load, and what 0 reports a network failure. A click branches on the
 * message's type field, so any other type does nothing.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.qhyb.adapter.MessageAdapter;
import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.service.DataService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息助手：系统消息列表。邀请(type 1)点开看对方资料，好友请求(type 2)点一下即通过验证。
 */
public class MessageCenter extends Activity {

	TextView page_name;
	ImageView return_btn;
	ListView listView;
	MessageAdapter adapter;
	SharedPreferences pre;
	String user_id;
	/**
	 * Holds the user id and message id for the pending agreeFriend call; a new map is built on
	 * each click.
	 */
	HashMap<String, String> params;
	/**
	 * Last loaded list, written by getListThread and read by DrawList on the main thread.
	 */
	JSONArray res;
	JSONObject ret;
	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_center);
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("消息助手");
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);

		pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);
		// Empty when nobody is logged in; the empty value is still sent as user_id.
		user_id = pre.getString("user_id", "");

		adapter = new MessageAdapter(this);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each adapter item keeps the server's object under "json", so type, from_uid and
				// id are read straight from the server data.
				JSONObject item = adapter.getItem(position).get("json");
				if (item.optString("type").equals("1")) {
					Intent intent = new Intent(MessageCenter.this, OtherInfo.class);
					intent.putExtra("other_id", item.optString("from_uid"));
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				} else if (item.optString("type").equals("2")) {
					params = new HashMap<String, String>();
					params.put("user_id", user_id);
					params.put("msg_id", item.optString("id"));
					dialog = ProgressDialog.show(MessageCenter.this, "", "请稍后....", true, false);
					new Thread(new agreeFriendThread()).start();
				}
			}
		});

		dialog = ProgressDialog.show(MessageCenter.this, "", "请稍后....", true, false);
		new Thread(new getListThread()).start();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	public void return_back(View v) {
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	/**
	 * Clears the adapter and re-adds every object in res in server order; an empty array leaves an
	 * empty list.
	 */
	public void DrawList() {
		adapter.Clear();
		for (int i = 0; i < res.length(); i++) {
			adapter.addObject(res.optJSONObject(i));
		}
	}

	class getListThread implements Runnable {
		public void run() {
			try {
				HashMap<String, String> list_params = new HashMap<String, String>();
				list_params.put("user_id", user_id);
				// The reply must be a JSON array; an object or a non-JSON body throws and becomes
				// what 0.
				res = new JSONArray(DataService.AjaxPost(list_params, "member_api/getSysMsg/"));
				Message m = new Message();
				m.what = 1;
				mHandler.sendMessage(m);
			} catch (Exception ex) {
				Message m = new Message();
				m.what = 0;
				mHandler.sendMessage(m);
				ex.printStackTrace();
			}
		}
	}

	class agreeFriendThread implements Runnable {
		public void run() {
			try {
				ret = new JSONObject(DataService.AjaxPost(params, "member_api/agreeFriend/"));
				Message m = new Message();
				m.what = 2;
				mHandler.sendMessage(m);
			} catch (Exception ex) {
				Message m = new Message();
				m.what = 0;
				mHandler.sendMessage(m);
				ex.printStackTrace();
			}
		}
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			dialog.cancel();
			switch (msg.what) {
			case 0:
				Toast.makeText(MessageCenter.this, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				DrawList();
				break;
			case 2:
				Toast.makeText(MessageCenter.this, ret.optString("tips"), Toast.LENGTH_SHORT).show();
				// Same flag that Login.saveUser clears, so the friends page reloads on return now
				// that a friend was added.
				HeYou.ifOncreate = false;
				// A new dialog is opened because the one for agreeFriend was cancelled at the top
				// of handleMessage; the reload shows the list after the request was accepted.
				dialog = ProgressDialog.show(MessageCenter.this, "", "请稍后....", true, false);
				new Thread(new getListThread()).start();
				break;
			}
		}
	};
}
