/*
 * Shows a chat thread with one friend and keeps it current by polling. onCreate reads the user id
 * from preferences and the friend id and nickname from the intent. It then loads page 1 of the
 * history on a worker thread and starts a timer. Worker threads store their JSON reply in the
 * shared static letter_list and post a what code to mHandler, which updates the adapter on the
 * main thread. Polls ask only for messages after max_id and start only once the first load has
 * ended. A sent message is added to the list locally and posted to the server on its own thread.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.qhyb.adapter.ChatListAdapter;
import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.lib.PullToRefreshView;
import com.cj.qhyb.service.DataService;
import com.cj.qhyb.service.GeTuiReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat extends Activity implements PullToRefreshView.OnHeaderRefreshListener,
		View.OnClickListener {
	/**
	 * Public and static; true only between onResume and onPause.
	 */
	public static Boolean ifInChat = false;
	ImageView post_btn;
	ProgressDialog dialog;
	ListView listView;
	String user_id;
	EditText letter_content_et;
	String friendId;
	String nickname;
	ChatListAdapter letter_adapter;

	LinearLayout footer_load_layout;
	ProgressBar load_ico;
	TextView load_text;
	public SharedPreferences pre;
	public SharedPreferences.Editor editor;

	HashMap<String, String> params;
	JSONObject ret;
	TextView page_name;
	ImageView return_btn;

	View loadingView;
	PullToRefreshView mPullToRefreshView;
	/**
	 * History page sent to msgDetail; the code here only ever sets it to 1.
	 */
	int page = 1;
	/**
	 * Written by the history thread and by each poll thread, and read by DrawList on the main
	 * thread, so DrawList draws whichever reply was stored last.
	 */
	public static JSONArray letter_list;
	public static JSONArray more_list;
	Timer timer;
	/**
	 * Taken from the max_id field of the first item of the last non-empty list and sent as the
	 * max_id parameter of every poll; 0 until a list with items has been drawn.
	 */
	int max_id = 0;

	/**
	 * Gate for the timer task: false until the first history load ends, either in DrawList or in
	 * handler case 0, so no poll starts before that.
	 */
	Boolean ifTimer = false;
	String post_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);

		// Opening the chat resets the receiver's unread counters and clears its unread sender ids.
		GeTuiReceiver.no_read_man_count = 0;
		GeTuiReceiver.msg_count = 0;
		GeTuiReceiver.cur_from_uid = "";

		pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");
		Intent intent = getIntent();
		friendId = intent.getStringExtra("friendId");
		nickname = intent.getStringExtra("nickname");

		InitUI();
		dialog = ProgressDialog.show(this, "", "请稍后....", true, false);
		new Thread(new msgDetailThread()).start();
		timer = new Timer(true);
		// Daemon timer: first run after 1000 ms, then every 5000 ms. It is cancelled in onPause
		// and made again in onResume, so polling resumes when the screen comes back.
		timer.schedule(task, 1 * 1000, 5 * 1000); // 延时1000ms后执行，每5000ms执行一次
	}

	@Override
	public void onResume() {
		super.onResume();
		ifInChat = true;
		// onResume also runs right after onCreate, when the timer made there is still set, so only
		// a resume after onPause builds a new one. The wrapper is needed because a TimerTask
		// already scheduled once cannot be scheduled again on a new Timer; it just calls the same
		// task.
		if (timer == null) {
			timer = new Timer(true);
			timer.schedule(new TimerTask() {
				public void run() {
					task.run();
				}
			}, 1 * 1000, 5 * 1000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		ifInChat = false;
		// Cancelling stops further polls; nulling the field is what tells onResume to rebuild the
		// timer.
		timer.cancel();
		timer = null;
	}

	public void InitUI() {

		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);

		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText(nickname);
		letter_content_et = (EditText) findViewById(R.id.letter_content_et);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.ifFooterLoading = false;

		listView = (ListView) findViewById(R.id.letterListView);
		letter_adapter = new ChatListAdapter(this, user_id);
		listView.setAdapter(letter_adapter);

		mPullToRefreshView.setOnHeaderRefreshListener(this);
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what codes: 0 = history load failed, 1 = full list (replaces the adapter), 2 = send
			// finished, 3 = newer messages (appended), 4 = send failed.
			switch (msg.what) {
			case 0:
				ifTimer = true;
				dialog.cancel();
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			case 1:// 列表数据
				mPullToRefreshView.onHeaderRefreshComplete();
				dialog.cancel();
				// A history load replaces the whole list, so old rows are cleared first; case 3
				// skips this and appends.
				letter_adapter.Clear();
				DrawList();
				break;
			case 2:
				dialog.cancel();
				break;
			case 3:
				DrawList();
				break;
			case 4:
				Toast.makeText(Chat.this, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			}

		};
	};

	/**
	 * Appends every item of letter_list, scrolls to the last row and turns polling on. An empty
	 * letter_list keeps the last max_id.
	 */
	public void DrawList() {
		for (int i = 0; i < letter_list.length(); i++) {
			JSONObject item;
			try {
				item = letter_list.getJSONObject(i);
				letter_adapter.addObject(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (ifTimer) {

		}
		listView.setSelection(letter_adapter.getCount() - 1);
		ifTimer = true;
		if (letter_list.length() > 0) {
			// For example, if the first item carries max_id "57", the next poll sends max_id=57;
			// the value must be an integer string for parseInt.
			max_id = Integer.parseInt(letter_list.optJSONObject(0).optString(
					"max_id"));
		}
	}

	/**
	 * Fetches one history page for memberId and friendId and expects a JSON array; any exception,
	 * including a reply that is not an array, posts code 0 instead of 1.
	 */
	class msgDetailThread implements Runnable {

		public void run() {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("memberId", user_id);
				params.put("friendId", friendId);
				params.put("page", String.valueOf(page));
				letter_list = new JSONArray(DataService.AjaxPost(params,
						"member_api/msgDetail/"));
				Message message = new Message();
				message.what = 1;
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Waits 1 s, then loads page 1 of the history again; its reply replaces the list.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				page = 1;
				new Thread(new msgDetailThread()).start();
			}
		}, 1000);
	}

	public void onClick(View v) {

	}

	public void return_back(View v) {
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);

	}

	public void sendLetter(View v) {
		post_content = letter_content_et.getText().toString();
		// Only an empty field is refused; text made only of spaces is sent.
		if (post_content.length() < 1) {
			Toast.makeText(Chat.this, "聊天内容不能为空", Toast.LENGTH_SHORT).show();
		} else {
			try {
				JSONObject item = new JSONObject();
				Date currentTime = new Date();
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
				item.put("time", dateFormatter.format(currentTime));
				item.put("sendtime", timeFormatter.format(currentTime));
				item.put("user_id", user_id);
				item.put("content", post_content);
				item.put("portrait", pre.getString("portrait", ""));
				// The message is shown at once from local values with today's date and HH:mm time,
				// before the server replies; a failed send leaves it shown and says so in a toast.
				letter_adapter.addObject(item);
				letter_content_et.setText("");
				letter_content_et.setHint("请输入聊天内容");
				listView.setSelection(letter_adapter.getCount() - 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Started outside the try, so the send still happens even if building the local item
			// threw.
			new Thread(new addMsgThread()).start();
		}

	}

	class addMsgThread implements Runnable {
		// Taken when the send is started, so a quick second send cannot overwrite it first.
		String content = post_content;

		public void run() {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("friendId", friendId);
				params.put("content", content);
				params.put("memberId", user_id);
				// A reply that cannot be parsed as a JSON object counts as a failure and posts
				// code 4, which shows the toast.
				ret = new JSONObject(DataService.AjaxPost(params,
						"member_api/addMsg/"));
				Message message = new Message();
				message.what = 2;
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message = new Message();
				message.what = 4;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Poll body: asks for messages after max_id and posts code 3 so they are appended. A failure
	 * is only logged, so the next tick tries again with the same max_id.
	 */
	class moreMsg implements Runnable {
		public void run() {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("memberId", user_id);
				params.put("friendId", friendId);
				params.put("max_id", String.valueOf(max_id));
				letter_list = new JSONArray(DataService.AjaxPost(params,
						"member_api/moreMsg/"));
				Message message = new Message();
				message.what = 3;
				mHandler.sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the timer thread about every 5 s. Each tick with ifTimer set starts a new thread, so
	 * a slow reply can overlap the next poll.
	 */
	TimerTask task = new TimerTask() {

		public void run() {
			if (ifTimer) {
				new Thread(new moreMsg()).start();
			}
		}
	};

}
