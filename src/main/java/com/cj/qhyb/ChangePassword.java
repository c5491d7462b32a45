/*
 * Lets the logged-in user change their password. sub_register checks the form, then a background
 * thread posts the mobile number saved in preferences together with the old and new passwords.
 * mHandler shows the server's tips and closes the page when the change succeeds.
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

import java.util.HashMap;

import org.json.JSONObject;

public class ChangePassword extends Activity{
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	
	/**
	 * Replaced with a new map on each valid submit, so values from an earlier attempt do not carry
	 * over.
	 */
	HashMap<String,String> params;
	
    EditText mobile,password,password_again,old_password,nickname;
    TextView page_name;
	JSONObject ret;
	
	ProgressDialog dialog;
	String checkcode; //验证码

	ZZTestAdapter adapter;
	long first_send_time = 0, second_send_time = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chage_password);
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("修改密码");
		
		pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);
		editor = pre.edit();
		
		mobile = (EditText) findViewById(R.id.mobile);
		old_password = (EditText) findViewById(R.id.old_password);
		password = (EditText) findViewById(R.id.password);
		password_again = (EditText) findViewById(R.id.password_again);
		params = new HashMap<String,String>();
		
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
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	public void return_back(View v){
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	/**
	 * Checks run in order and only the first failure is shown: old password missing, new password
	 * shorter than 6 characters, the two new entries differing, then the new password equal to the
	 * old one.
	 */
	public void sub_register(View v){
		String s_password = password.getText().toString();
		String s_password_again = password_again.getText().toString();
		
		String s_old_password = old_password.getText().toString();
		
		if(s_old_password.equals("")){
			Toast.makeText(ChangePassword.this, "请输入旧密码", Toast.LENGTH_SHORT).show();
		}else if(s_password.length() < 6){
			Toast.makeText(ChangePassword.this, "新密码长度最少6位", Toast.LENGTH_SHORT).show();
		}else if(!s_password.equals(s_password_again)){
			Toast.makeText(ChangePassword.this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
		}else if(s_password.equals(s_old_password)){
			Toast.makeText(ChangePassword.this, "新密码和旧密码相同，无需更改", Toast.LENGTH_SHORT).show();
		}else{
			params = new HashMap<String,String>();
			// The account is taken from the mobile number stored in preferences, not from the
			// mobile field on the form.
			params.put("mobile", pre.getString("mobile", ""));
			params.put("password", s_password);
			params.put("old_password", s_old_password);
			dialog = ProgressDialog.show(this, "", "请稍后....", true, false);
			new Thread(new changePasswordThread()).start();
		}
	}
	/**
	 * Created on the main thread; code 0 means the request or JSON parsing failed, and code 1
	 * means ret holds the reply.
	 */
	Handler mHandler=new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what)
            {
            	case 0:
            		dialog.cancel();
            		Toast.makeText(ChangePassword.this, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
            		break;
            	case 1://换密码
            		dialog.cancel();
            		// Only a "success" value of "NO" keeps the page open. Any other value,
            		// including a missing field, closes it after the tips toast.
            		if(ret.optString("success").equals("NO")){
            			Toast.makeText(ChangePassword.this, ret.optString("tips"), Toast.LENGTH_SHORT).show();
            		}else{//修改成功后，关闭当前页面
            			Toast.makeText(ChangePassword.this, ret.optString("tips"), Toast.LENGTH_SHORT).show();
            			finish();
            			overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
            		}
            		break;
            }
        }
    };

	/**
	 * Reads params on the background thread. The dialog shown in sub_register stays up until
	 * mHandler receives 0 or 1.
	 */
	class changePasswordThread implements Runnable{
        public void run() {
            try {
            	ret = new JSONObject(DataService.AjaxPost(params,"mobile_active/changePassword/"));
                Message message=new Message();
                message.what=1;
                mHandler.sendMessage(message);
            } catch (Exception e) {
            	mHandler.sendEmptyMessage(0);
            	e.printStackTrace();
            }
        }
    }
}
