/*
 * Collects a feedback text and posts it in the background. postAdvice checks the text, puts the
 * request path and a message code into object_params, shows a progress dialog and starts
 * commonThread. That thread posts the map through DataService.AjaxPost, stores the parsed
 * JSONObject in ret, and sends the code to mHandler, or 0 on any exception. mHandler closes the
 * dialog; on code 1 it also finishes the screen, and on 0 it keeps the text for another try.
 * commonThreadArray and DrawList follow the same pattern with params, the JSONArray res and the
 * adapter.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.qhyb.adapter.ZZTestAdapter;
import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.lib.MyDialog;
import com.cj.qhyb.service.DataService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedBack extends Activity{
	/**
	 * commonThreadArray reads "method" and "what" from this map.
	 */
	HashMap<String,String> params= new HashMap<String,String>();
	HashMap<String,String> object_params;
	JSONArray res;
	ZZTestAdapter adapter;
	TextView page_name;
	EditText content_et;
	Intent intent;
	String user_id,method="";
	ImageView return_btn;
	ProgressDialog dialog;
	MyDialog mydialog;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	JSONObject ret;
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		pre = getSharedPreferences("com_cj_qhyb_pref",MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("意见反馈");
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);
		
		content_et = (EditText) findViewById(R.id.content_et);
	}
	public void onResume() {
		super.onResume();
		
	}
	@Override
	public void onPause(){
		super.onPause();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The extra finish and overridePendingTransition give back-navigation the same slide-out
		// animation as return_back.
		finish();
		overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);
	}
	
	public void return_back(View v){
		finish();
		overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);
	}
	public void DrawList(){
		// This requires that res and adapter are both set; each element is appended in order.
		for ( int i = 0; i < res.length(); i++ ) {
			JSONObject item = res.optJSONObject(i);
			adapter.addObject(item);
		}
	}
	
	public void postAdvice(View v){
		String content = content_et.getText().toString();
		// Only zero-length text is rejected, so text made only of spaces passes.
		if (content.length()==0){
			Toast.makeText(FeedBack.this, "请填写反馈内容", Toast.LENGTH_SHORT).show();
		}else{
			object_params = new HashMap<String,String>();
			// "what" becomes the handler message code and "method" the request path; both stay in
			// the map that is posted.
			object_params.put("what", "1");
			object_params.put("method","mobile_active/feedback/");
			object_params.put("content", content);
			dialog = ProgressDialog.show(FeedBack.this, "", "请稍后....", true,false);  
	        new Thread(new commonThread()).start(); 
		}
	}
	public void cancelAdvice(View v){
		new AlertDialog.Builder(FeedBack.this).setTitle("消息提示").setMessage("确定取消提交该意见嘛？").setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				finish();
				overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);
			}
		}).setNegativeButton("否", null).show();
	}
	class commonThread implements Runnable{
		public void run() {
			try {
				ret = new JSONObject(DataService.AjaxPost(object_params,object_params.get("method")));
				Message message = new Message();  
				// parseInt on "what" runs inside the try, so a non-numeric code ends in the catch
				// and reports failure as 0.
				message.what = Integer.parseInt(object_params.get("what"));  
				FeedBack.this.mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message = new Message();  
				message.what = 0;
				FeedBack.this.mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}
	
	class commonThreadArray implements Runnable{
		public void run() {
			try {
				// The response must parse as a JSONArray; a JSONObject reply throws and sends 0.
				res = new JSONArray(DataService.AjaxPost(params,params.get("method")));
				Message message = new Message();  
				message.what = Integer.parseInt(params.get("what"));  
				FeedBack.this.mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message = new Message();  
				message.what = 0;
				FeedBack.this.mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}
	//处理返回数据
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {  
			switch(msg.what){  
			    // On success the screen closes itself with the back animation, so the user returns
			    // to the previous screen.
			    case 1://提交成功
			    	dialog.cancel();
			    	Toast.makeText(FeedBack.this,"反馈意见发送成功，感谢您的宝贵意见",Toast.LENGTH_SHORT).show();
			    	finish();
			    	overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);
			    	break;
			    case 0://提交失败
			    	// On failure only the dialog closes; content_et keeps the text, so the user
			    	// can resubmit.
			    	dialog.cancel();
			    	Toast.makeText(FeedBack.this,"网络连接失败，请稍后再试",Toast.LENGTH_SHORT).show();
			    	break;
			    default: 
			    	break;
			}
		}
		
	};
	
}
