// Stand-in for the GeTui push SDK's entry point (com.igexin.sdk.PushManager). initialize loads the
// SDK's stored config, then announces the client id to the app (extras action=10002 and clientid)
// on the action "com.igexin.sdk.action.<package>" that the app's receiver listens to. The client id
// is made on the first start and kept.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

	private static PushManager instance;

	public static PushManager getInstance() {
		if (instance == null)
			instance = new PushManager();
		return instance;
	}

	public void initialize(Context context) {
		com.igexin.a.a.b.d.c().a(context);
		com.igexin.push.core.g.aa = context.getFilesDir().getPath() + "/getui_ext";
		com.igexin.push.core.c.f.a().b();
		com.igexin.push.a.a.a().b();

		SharedPreferences pre = context.getSharedPreferences("getui_sdk", Context.MODE_PRIVATE);
		String clientid = pre.getString("clientid", null);
		if (clientid == null) {
			clientid = UUID.randomUUID().toString().replace("-", "");
			pre.edit().putString("clientid", clientid).commit();
		}
		Intent intent = new Intent("com.igexin.sdk.action." + context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", 10002);
		intent.putExtra("clientid", clientid);
		context.sendBroadcast(intent);
	}
}
