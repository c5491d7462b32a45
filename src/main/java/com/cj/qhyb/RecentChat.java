/*
 * Lists recent chat partners. Every onResume posts the user id to member_api/recentChat/ on a new
 * thread, and mHandler swaps in a fresh RecentChatAdapter over the returned array. Tapping a row
 * opens Chat with that row's user id and nickname. Failures are only printed, so the previous list
 * stays on screen with no dialog or toast.
 */
package com.cj.qhyb;

import android.app.Activity;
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

import com.cj.qhyb.adapter.RecentChatAdapter;
import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.service.DataService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 最近联系人：每个聊过天的喝友一行，最新的在上面；回到本页时重新加载未读数。
 */
public class RecentChat extends Activity {

	TextView page_name;
	ImageView return_btn;
	ListView listView;
	SharedPreferences pre;
	HashMap<String, String> params;
	/**
	 * Array behind the current adapter, so click positions index into it directly.
	 */
	JSONArray res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_chat);
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("最近联系人");
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);

		pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);

		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each row object carries its partner under "user"; the position matches res
				// because the adapter was built from that same array.
				JSONObject user = res.optJSONObject(position).optJSONObject("user");
				Intent intent = new Intent(RecentChat.this, Chat.class);
				intent.putExtra("friendId", user.optString("id"));
				intent.putExtra("nickname", user.optString("nickname"));
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on each resume, so the user id is read fresh from the preferences every time.
		params = new HashMap<String, String>();
		params.put("user_id", pre.getString("user_id", ""));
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

	class getListThread implements Runnable {
		public void run() {
			try {
				Message m = new Message();
				m.what = 1;
				// The array travels in msg.obj instead of a field, so res is replaced only on the
				// main thread and only after parsing succeeded.
				m.obj = new JSONArray(DataService.AjaxPost(params, "member_api/recentChat/"));
				mHandler.sendMessage(m);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				res = (JSONArray) msg.obj;
				// A new adapter per load replaces the whole list instead of updating rows.
				listView.setAdapter(new RecentChatAdapter(RecentChat.this, res));
				break;
			}
		}
	};
}
