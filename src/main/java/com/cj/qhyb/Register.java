/*
 * Registers a member in two steps. send_yzm makes a four-digit code, allows one send per minute
 * and posts the phone number and code to mobile_active/getYZM/. sub_register compares the typed
 * code with the one kept in checkcode, checks the nickname and password rules and calls
 * DataService.Register. Both requests run on worker threads and report to mHandler with what 2
 * (code sent), 1 (registration reply) or 0 (any exception). A successful reply is saved through
 * Login.saveUser, as after a login, and the screen closes.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.service.DataService;
import com.cj.qhyb.util.Common;

import java.security.SecureRandom;
import java.util.HashMap;

import org.json.JSONObject;

public class Register extends Activity {

	TextView page_name;
	ImageView return_btn;
	EditText mobile, yzm, nickname, password, password_again;
	HashMap<String, String> params;
	JSONObject ret;
	ProgressDialog dialog;
	/**
	 * Null until a code is requested, so sub_register rejects every entry before that.
	 */
	String checkcode;

	/**
	 * Time of the last accepted send in ms; 0 means none yet, which lets the first send through
	 * the check in send_yzm.
	 */
	long first_send_time = 0, second_send_time = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("注册");
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);

		mobile = (EditText) findViewById(R.id.mobile);
		yzm = (EditText) findViewById(R.id.yzm);
		nickname = (EditText) findViewById(R.id.nickname);
		password = (EditText) findViewById(R.id.password);
		password_again = (EditText) findViewById(R.id.password_again);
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

	public void send_yzm(View v) {
		String s_mobile = mobile.getText().toString();
		if (!Common.isMobileNum(s_mobile)) {
			Toast.makeText(Register.this, "未填写手机号或格式不正确", Toast.LENGTH_SHORT).show();
		} else {
			second_send_time = System.currentTimeMillis();
			// Integer division rounds down: a retry 59.9 s later gives 59 and is refused, while
			// one at 60.0 s gives 60 and is allowed.
			if ((second_send_time - first_send_time) / 1000 < 60 && first_send_time != 0) {
				Toast.makeText(Register.this, "发送太频繁了,1分钟内只能发送一次哦", Toast.LENGTH_SHORT).show();
			} else {
				// The timestamp moves only on an accepted send, so refused taps do not push back
				// the next allowed time.
				first_send_time = second_send_time;
				// 客户端生成四位验证码 1000..9999，由服务器发短信
				checkcode = String.valueOf(new SecureRandom().nextInt(9000) + 1000);
				params = new HashMap<String, String>();
				params.put("mobile", s_mobile);
				params.put("checkcode", checkcode);
				dialog = ProgressDialog.show(Register.this, "", "正在发送短信获取验证码....", true, false);
				new Thread(new getYZMThread()).start();
			}
		}
	}

	public void sub_register(View v) {
		String s_mobile = mobile.getText().toString();
		String s_nickname = nickname.getText().toString();
		String s_password = password.getText().toString();
		if (!Common.isMobileNum(s_mobile)) {
			Toast.makeText(Register.this, "未填写手机号或格式不正确", Toast.LENGTH_SHORT).show();
		} else if (!yzm.getText().toString().equals(checkcode)) {
			Toast.makeText(Register.this, "验证码错误", Toast.LENGTH_SHORT).show();
		} else if (s_nickname.length() < 2 || s_nickname.length() > 8) {
			Toast.makeText(Register.this, "昵称长度2-8位", Toast.LENGTH_SHORT).show();
		} else if (s_password.length() < 6) {
			Toast.makeText(Register.this, "密码长度最少6位", Toast.LENGTH_SHORT).show();
		} else if (!s_password.equals(password_again.getText().toString())) {
			Toast.makeText(Register.this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
		} else {
			// password_again is only compared above and is not sent.
			params = new HashMap<String, String>();
			params.put("mobile", s_mobile);
			params.put("nickname", s_nickname);
			params.put("password", s_password);
			dialog = ProgressDialog.show(Register.this, "", "请稍后....", true, false);
			new Thread(new registerThread()).start();
		}
	}

	class getYZMThread implements Runnable {
		public void run() {
			try {
				ret = new JSONObject(DataService.AjaxPost(params, "mobile_active/getYZM/"));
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

	class registerThread implements Runnable {
		public void run() {
			try {
				// DataService.Register returns the parsed JSONObject itself; any exception it
				// throws is shown as a network failure.
				ret = DataService.Register(params);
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
				Toast.makeText(Register.this, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// As in Login, only the literal "NO" counts as failure; anything else is saved as
				// the new user.
				if (ret.optString("success").equals("NO")) {
					Toast.makeText(Register.this, ret.optString("tips"), Toast.LENGTH_SHORT).show();
				} else {
					Login.saveUser(Register.this, ret, params.get("password"));
					Toast.makeText(Register.this, "注册成功", Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
				}
				break;
			case 2:
				// Case 2 only confirms the request went through; the reply stored in ret is not
				// read.
				Toast.makeText(Register.this, "验证码已发送到您填写的手机上，请查收，短信发送有短暂延迟", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
}
