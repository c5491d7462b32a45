/*
 * Runs a password-reset screen driven by a mobile number and an SMS verification code. send_yzm
 * checks the number and limits sends to one per minute. It then makes a four-digit code, keeps it
 * in checkcode and posts it with the number on a background thread. sub_register checks the typed
 * code against checkcode and checks the new password, then posts the number, password and code the
 * same way. Both worker threads put the server reply in the shared field ret and send a code to
 * mHandler. mHandler runs on the main thread, closes the progress dialog, shows the result and
 * closes the screen when the change succeeds.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.qhyb.adapter.ZZTestAdapter;
import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.service.DataService;
import com.cj.qhyb.util.Common;

import java.security.SecureRandom;
import java.util.HashMap;

import org.json.JSONObject;

public class FindPassword extends Activity {

	ZZTestAdapter adapter;
	EditText mobile,yzm,nickname,password,password_again;
	/**
	 * Rebuilt before each request and read by the worker thread that request starts, so it must be
	 * filled before the thread is started.
	 */
	HashMap<String,String>params;
	/**
	 * Written by changePasswordThread and getYZMThread, and read by mHandler only for message code
	 * 1.
	 */
	JSONObject ret;
	ProgressDialog dialog;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	/**
	 * Null until send_yzm runs once; because equals against null is false, sub_register rejects
	 * every code until one has been sent.
	 */
	String checkcode;
	TextView page_name;

	/**
	 * A value of 0 means no code has been sent yet, which turns off the one-minute limit in
	 * send_yzm.
	 */
	long first_send_time=0,second_send_time=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);		
		this.setContentView(R.layout.find_password);
		page_name = (TextView)findViewById(R.id.page_name);
		page_name.setText("找回密码");
		
		pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);
		editor = pre.edit();
		
		
		mobile = (EditText)findViewById(R.id.mobile);
		yzm = (EditText)findViewById(R.id.yzm);
		password = (EditText)findViewById(R.id.password);
		password_again = (EditText)findViewById(R.id.password_again);


		params = new HashMap<String, String>();


	}


	public void onResume() {
		super.onResume();
	}

	public void onPause(){
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	public void return_back(View v)
	{
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	/**
	 * Runs the checks in order and stops at the first that fails with a toast, so only one error
	 * shows at a time.
	 */
	public void sub_register(View v)
	{


		String s_mobile = mobile.getText().toString();
		String s_password = password.getText().toString();
		String s_password_again = password_again.getText().toString();

		if(!Common.isMobileNum(s_mobile)){
			Toast.makeText(FindPassword.this, "未填写手机号或格式不正确", Toast.LENGTH_SHORT).show();
		}
		else if(!yzm.getText().toString().equals(checkcode) || yzm.getText().toString().equals("")){
			Toast.makeText(FindPassword.this, "验证码错误", Toast.LENGTH_SHORT).show();
		}
		else if(s_password.length()<6){
			Toast.makeText(FindPassword.this, "密码长度最少6位", Toast.LENGTH_SHORT).show();
		}
		else if(!s_password.equals(s_password_again) ){
			Toast.makeText(FindPassword.this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
		}
		else{
			params = new HashMap<String, String>();
			params.put("mobile",s_mobile);
			params.put("password",s_password);
			params.put("checkcode", yzm.getText().toString());
			// The last argument makes the dialog impossible to cancel, so it stays until mHandler
			// cancels it.
			dialog = ProgressDialog.show(FindPassword.this, "", "请稍后....", true, false);
			new Thread(new changePasswordThread()).start();

		}

	}

	public void send_yzm(View v)
	{

		String s_mobile = mobile.getText().toString();
		if(!Common.isMobileNum(s_mobile)){
			Toast.makeText(FindPassword.this, "未填写手机号或格式不正确", Toast.LENGTH_SHORT).show();
		}else{

			second_send_time = System.currentTimeMillis();

			// Whole seconds are used because of integer division. A click 59,999 ms after the last
			// send gives 59 and is refused; one at 60,000 ms gives 60 and is allowed.
			if( (second_send_time-first_send_time)/1000<60 && first_send_time!=0 ){
				Toast.makeText(FindPassword.this, "发送太频繁了,1分钟内只能发送一次哦", Toast.LENGTH_SHORT).show();
			}else{
				// The send time is recorded before the request; if the request fails, getYZMThread
				// resets it to 0 so the user can retry at once.
				first_send_time = second_send_time;
				// four-digit verification code in the range 1000..9999
				checkcode = String.valueOf(new SecureRandom().nextInt(9000) + 1000);

				params = new HashMap<String, String>();
				params.put("mobile",s_mobile);
				params.put("checkcode", checkcode);
				dialog = ProgressDialog.show(FindPassword.this, "", "正在发送短信获取验证码....", true, false);
				new Thread(new getYZMThread()).start();
			}
		}
	}

	class changePasswordThread implements Runnable{
		public void run(){
			try{
				// Any exception here, including a reply that is not a JSON object, sends code 0
				// instead of 1.
				ret = new JSONObject(DataService.AjaxPost(params, "mobile_active/changePassword/"));
				Message m = new Message();
				m.what = 1;
				mHandler.sendMessage(m);
			}catch(Exception ex){
				mHandler.sendEmptyMessage(0);
				ex.printStackTrace();
			}
		}
	}

	class getYZMThread implements Runnable{
		public void run(){
			try{
				ret = new JSONObject(DataService.AjaxPost(params, "mobile_active/getYZM/"));
				Message m = new Message();
				m.what = 2;
				mHandler.sendMessage(m);
			}catch(Exception ex){
				// Clears the send time so that a failed send does not count against the one-minute
				// limit.
				first_send_time = 0;
				mHandler.sendEmptyMessage(0);
				ex.printStackTrace();
			}
		}
	}

	Handler mHandler = new Handler(){
		public void handleMessage(Message msg){

			switch(msg.what){

			case 0:

				dialog.cancel();
				Toast.makeText(FindPassword.this, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;

			case 1:

				dialog.cancel();

				// Only the exact value NO counts as failure. Any other value, or a missing key
				// (which optString turns into an empty string), is treated as success and closes
				// the screen.
				if(ret.optString("success").equals("NO")){

					Toast.makeText(FindPassword.this, ret.optString("tips"), Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(FindPassword.this, ret.optString("tips"), Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
				}
				break;

			case 2:

				dialog.cancel();

				Toast.makeText(FindPassword.this, "验证码已发送到您填写的手机上，请查收，短信发送有短暂延迟", Toast.LENGTH_LONG).show();

				break;

			}
		}
	};

}
