/*
 * Logs a member in by phone number and password. sub_login checks the fields, shows a modal
 * progress dialog and posts them to mobile_active/login/ on a worker thread. The reply is parsed
 * into ret, and mHandler, back on the main thread, closes the dialog and either shows the server's
 * tips or stores the member through saveUser and closes. saveUser is static and is also called
 * after registration, so the values it writes are shared with other screens. go_register replaces
 * this screen, while find_password opens on top of it.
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
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.service.DataService;
import com.cj.qhyb.util.Common;
import com.igexin.sdk.PushManager;

import java.util.HashMap;

import org.json.JSONObject;

public class Login extends Activity {

	TextView page_name;
	ImageView return_btn;
	EditText mobile, password;
	/**
	 * Built on the main thread before the worker starts and read again in mHandler, which takes
	 * the password from it for saveUser.
	 */
	HashMap<String, String> params;
	/**
	 * Written by loginThread before it posts what 1, and read only in mHandler.
	 */
	JSONObject ret;
	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("登录");
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);

		mobile = (EditText) findViewById(R.id.mobile);
		password = (EditText) findViewById(R.id.password);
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

	public void sub_login(View v) {
		String s_mobile = mobile.getText().toString();
		String s_password = password.getText().toString();
		// The phone check runs first, so an empty form reports the phone error, not the password
		// one.
		if (!Common.isMobileNum(s_mobile)) {
			Toast.makeText(Login.this, "未填写手机号或格式不正确", Toast.LENGTH_SHORT).show();
		} else if (s_password.equals("")) {
			Toast.makeText(Login.this, "请填写密码", Toast.LENGTH_SHORT).show();
		} else {
			params = new HashMap<String, String>();
			params.put("mobile", s_mobile);
			params.put("password", s_password);
			// The last argument false makes the dialog non-cancelable, which blocks a second tap
			// until mHandler cancels it in every outcome.
			dialog = ProgressDialog.show(Login.this, "", "正在登录....", true, false);
			new Thread(new loginThread()).start();
		}
	}

	public void go_register(View v) {
		startActivity(new Intent(Login.this, Register.class));
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}

	public void find_password(View v) {
		startActivity(new Intent(Login.this, FindPassword.class));
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/*
	 * 保存登录的会员：com_cj_qhyb_pref 的 user_id、nickname、mobile、portrait，
	 * 以及 DemoApplication 读的默认配置 username、pwd；喝友页回来时重新加载；
	 * 推送 SDK 重新通报 clientid，由 GeTuiReceiver 绑定给新登录的会员
	 */
	public static void saveUser(Context context, JSONObject user, String pwd) {
		SharedPreferences.Editor editor = context.getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE).edit();
		// optString returns "" for an absent key, so a reply missing a field stores an empty value
		// instead of failing.
		editor.putString("user_id", user.optString("id"));
		editor.putString("nickname", user.optString("nickname"));
		editor.putString("mobile", user.optString("mobile"));
		editor.putString("portrait", user.optString("thumb"));
		editor.commit();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("username", user.optString("mobile")).putString("pwd", pwd).commit();
		HeYou.ifOncreate = false;
		PushManager.getInstance().initialize(context.getApplicationContext());
	}

	class loginThread implements Runnable {
		public void run() {
			try {
				// Any exception, whether from the network or from JSON parsing, is reported as
				// what 0, the connection-failure message.
				ret = new JSONObject(DataService.AjaxPost(params, "mobile_active/login/"));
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

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			dialog.cancel();
			switch (msg.what) {
			case 0:
				Toast.makeText(Login.this, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// Any success value other than the literal "NO", including a missing one, counts
				// as a login, and ret itself is stored as the user.
				if (ret.optString("success").equals("NO")) {
					Toast.makeText(Login.this, ret.optString("tips"), Toast.LENGTH_SHORT).show();
				} else {
					saveUser(Login.this, ret, params.get("password"));
					Toast.makeText(Login.this, "登录成功", Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
				}
				break;
			}
		}
	};
}
