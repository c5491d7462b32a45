/*
 * Acts on broadcasts keyed by an int action in the extras: one action carries a payload message,
 * the other a client id. A payload addressed to the stored user id, while Chat.ifInChat is false,
 * becomes one system notification whose text follows unread counts kept in static fields shared by
 * all instances. A new client id is sent to the server with the stored user id on a background
 * thread.
 */
package com.cj.qhyb.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cj.qhyb.Chat;
import com.cj.qhyb.MainActivityTab;
import com.cj.qhyb.R;
import com.cj.qhyb.RecentChat;
import com.cj.qhyb.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONObject;

public class GeTuiReceiver extends BroadcastReceiver {

	public static String getui_id;
	public static String user_id;
	public static int msg_count = 0;
	public static int no_read_man_count = 0;
	public static String cur_from_uid = "";

	SharedPreferences pre;
	SharedPreferences.Editor editor;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();

		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传（payload）数据
			byte[] payload = bundle.getByteArray("payload");

			if (payload != null) {
				String data = new String(payload);
				// split takes a regular expression, so message_sep is read as a pattern. The
				// fields are title, content, sender id and receiver id, and payloads with fewer
				// than four are dropped.
				String[] parts = data.split(Sys_Config.message_sep);
				if (parts.length >= 4) {
					String title = parts[0];
					String content = parts[1];
					String from_uid = parts[2];
					String to_uid = parts[3];
					pre = context.getSharedPreferences(
							"com_cj_qhyb_pref", Context.MODE_PRIVATE);
					if (to_uid.equals(pre.getString("user_id", "")) &&  !Chat.ifInChat) {
						sendNotify(context,from_uid,title,content);
					}

				}
			}
			break;
		case 10002:
			getui_id = bundle.getString("clientid");
			pre = context.getSharedPreferences(
					"com_cj_qhyb_pref", Context.MODE_PRIVATE);
			user_id = pre.getString("user_id", "");
			if (user_id != null && !user_id.equals("")) {
				new Thread(new bindGeTuiId()).start();
			}
			break;
		}
	}
	
	public void sendNotify(Context context,String other_id,String title,String content){
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.push, title
				+ ":" + content, System.currentTimeMillis());
		String nickname = title;
		// msg_count counts notified messages and no_read_man_count counts distinct senders;
		// nothing in this class resets either.
		msg_count += 1;
		// The first sender starts the list, and a later sender is added only if new. Both sides of
		// the check are wrapped in commas so only whole ids match: with cur_from_uid "12,5",
		// sender 5 matches ",12,5," but sender 2 does not.
		if (cur_from_uid.equals("")) {
			cur_from_uid = other_id;
			no_read_man_count = 1;
		} else if (!("," + cur_from_uid + ",").contains("," + other_id + ",")) {
			// cur_from_uid keeps every unread sender's id, comma-separated.
			cur_from_uid = cur_from_uid + "," + other_id;
			no_read_man_count += 1;
		}
		// With one sender the title gains the count, as in title(3条未读消息), and a tap opens Chat for
		// that sender. With two or more, the notification uses the app name, a summary text and
		// RecentChat.
		if (no_read_man_count == 1) {
			title = title + "(" + msg_count + "条未读消息)";
		} else {
			title = context.getResources().getString(R.string.app_name);
			content = "有" + no_read_man_count + "个喝友给你发过来" + msg_count
					+ "条新消息";
		}
		Intent intent = null;
		if (no_read_man_count == 1) {
			intent = new Intent(context, Chat.class);
			intent.putExtra("friendId", other_id);
			intent.putExtra("nickname", nickname);
		} else {
			intent = new Intent(context, RecentChat.class);
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, 0);
		notification.setLatestEventInfo(context.getApplicationContext(), title,
				content, pendingIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		// Notification id 0 is reused, so each call replaces the previous notification.
		manager.notify(0, notification);

		Message message = new Message();
		message.what = 2;
		MainActivityTab.mHandler.sendMessage(message);
	}
	
	/**
	 * Runs off the main thread because it does network I/O; the reply is parsed but not used, and
	 * failures are only printed.
	 */
	class bindGeTuiId implements Runnable {

		@Override
		public void run() {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("user_id", user_id);
				params.put("getui_id", getui_id);
				String result = DataService.AjaxPost(params, "member_api/bindGeTuiId/");
				JSONObject jsonObject = new JSONObject(result);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {

				}
			}
		};
	}
}
