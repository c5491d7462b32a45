/*
 * Shows another member's profile and offers chat, invite and friend-request actions on it.
 * onCreate shows a progress dialog, fills the shared params map with a profile request and starts
 * a commonThread worker, which posts params, parses the reply into the shared ret field and sends
 * a message whose code was stored in params. mHandler runs on the main thread, closes the dialog
 * and dispatches on that code: 1 fills the views through setUserInfo, while 2 and 3 show toasts
 * for the invite and friend replies. Each action replaces params and dialog before starting its
 * own worker.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.qhyb.adapter.ZZTestAdapter;
import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.lib.MyDialog;
import com.cj.qhyb.service.DataService;
import com.cj.qhyb.util.AnimationUtil;
import com.cj.qhyb.util.AsyncImageLoad;
import com.cj.qhyb.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OtherInfo extends Activity {
	
	Intent intent;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	
	String user_id;//自己id
	String other_id;//要查看的他人id
	TextView page_name;
	ImageView return_btn;

	View pic_item ;
	ProgressDialog dialog;
	/**
	 * Request fields for the next worker; the worker reads it off the main thread, so it is
	 * replaced with a new map rather than edited.
	 */
	HashMap<String,String> params = new HashMap<String,String>();
	MyDialog mydialog;
	AsyncImageLoad asyncImageLoad;
	String ret_type = "object";
	String method = "";
	
	/**
	 * Last parsed reply, written by the worker and read by mHandler after the message arrives.
	 */
	JSONObject ret;
	JSONArray res;
	ZZTestAdapter adapter;
	JSONArray list_data;

	ImageView user_head;
	TextView tv_city;
	TextView tv_nickname;
	TextView tv_signature;
	TextView zaxiang;
	TextView juli;
	TextView refresh_time;
	LinearLayout piclist_lin;
	/**
	 * Side length in pixels of each square photo thumbnail in the picture row.
	 */
	double item_img_width;
	LayoutInflater inflater;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_info);


		pre=getSharedPreferences("com_cj_qhyb_pref",Activity.MODE_PRIVATE);
		editor=pre.edit();
		user_id = pre.getString("user_id", "");
		
		intent=getIntent();
		other_id = intent.getStringExtra("other_id");
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("详细资料");
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);
		
		dialog = ProgressDialog.show(this, "", "请稍后....", true, false);
		
		params = new HashMap<String,String>();
		params.put("what", "1");
		params.put("method", "member_api/getMemberInfo/");
		params.put("showpiclist", "1");
		params.put("id", other_id);
		params.put("lat",""+CenterFragment.lat);
		params.put("lng",""+CenterFragment.lng);
		// The worker starts before the views below are looked up, but its result is handled by
		// mHandler on the main thread, which cannot run until onCreate returns, so setUserInfo
		// sees the views assigned.
		new Thread(new commonThread()).start();
		//初始化
		user_head = (ImageView) findViewById(R.id.user_head);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_signature = (TextView) findViewById(R.id.tv_signature);
		tv_city = (TextView) findViewById(R.id.tv_city);
		
		zaxiang = (TextView) findViewById(R.id.zaxiang);
		juli = (TextView) findViewById(R.id.juli);
		refresh_time = (TextView) findViewById(R.id.refresh_time);
		piclist_lin = (LinearLayout) findViewById(R.id.piclist_lin);
		
		inflater = this.getLayoutInflater();
		// Screen width less 136 dp, split three ways: if getScreenWidth gives 720 and dip2px gives
		// 272, the width is 448 / 3 ≈ 149.3, cut to 149 when applied.
		item_img_width = (Sys_Config.getScreenWidth(this)-Sys_Config.dip2px(this, 136))/3f;
    }
	@Override
	public void onResume()
	{
		super.onResume();
	}
	@Override
	public void onPause(){
		// A transition stored through AnimationUtil.setLayout, as the login branches below do, is
		// applied only when both ids are nonzero, then cleared.
		if (!(AnimationUtil.ANIM_IN==0)&&!(AnimationUtil.ANIM_OUT==0)) {
			super.overridePendingTransition(AnimationUtil.ANIM_IN,AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}

	@Override  
    public void onBackPressed() {  
        // super.onBackPressed already finishes the activity; the explicit finish is followed by
        // the back slide animation.
        super.onBackPressed();      
        finish();  
        overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
    }
	public void return_back(View v)
	{
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	/*
	 * 设置联系人信息
	 */
	public void setUserInfo()
	{
		final String portrait = ret.optString("thumb");
		asyncImageLoad = new AsyncImageLoad(user_head);
		// optString yields an empty string when "thumb" is missing, which selects the default head
		// image.
		if(!portrait.equals(""))
		{
			asyncImageLoad.loadImage(Sys_Config.web_root+portrait);
		}else{
			user_head.setImageResource(R.drawable.default_head);
		}
		user_head.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(OtherInfo.this,MyGallery.class);
				intent.putExtra("action", "show_one_pic");
				// The full-size picture path is the thumbnail path with "_thumb" removed, e.g.
				// "up/a_thumb.jpg" becomes "up/a.jpg".
				intent.putExtra("image_url", portrait.replace("_thumb",""));
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
		// The city comes from the profile being viewed.
		tv_city.setText(ret.optString("province") + " " + ret.optString("city"));
		
		tv_nickname.setText(ret.optString("nickname"));
		// A sex of "0" shows as 男 and "1" as 女, joined to age and the next field with two spaces,
		// e.g. "男  25  …".
		zaxiang.setText(ret.optString("sex").replace("0", "男").replace("1", "女") + "  " + ret.optString("age") + "  " + ret.optString("xinzuo"));
		tv_signature.setText(ret.optString("signature"));
		juli.setText(ret.optString("distance"));
		refresh_time.setText(ret.optString("refresh_time"));
		
		final JSONArray piclist = ret.optJSONArray("piclist");
		// optJSONArray returns null when "piclist" is absent or not an array; each call appends
		// views to piclist_lin without clearing earlier ones.
		if(piclist != null && piclist.length()>=1)
		{
			for (int i = 0; i < piclist.length(); i++) {
				pic_item = inflater.inflate(R.layout.other_info_share_img, null);
				ImageView image = (ImageView) pic_item.findViewById(R.id.imageList_img);
				AsyncImageLoad img_load = new AsyncImageLoad(image);
				img_load.loadImage(Sys_Config.web_root + piclist.optJSONObject(i).optString("thumb_url"));
				
				image.getLayoutParams().width = (int)item_img_width;
				image.getLayoutParams().height = (int)item_img_width;
				image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Viewing a photo requires a login, which is checked by an empty user_id.
						if(user_id.equals(""))
						{
							Toast.makeText(OtherInfo.this, "请先登录", Toast.LENGTH_SHORT).show();
							// Reuses the intent field rather than a local; the login screen's
							// transition is left to onPause.
							intent = new Intent(OtherInfo.this,Login.class);
							AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
							startActivity(intent);
						}else{
							intent = new Intent(OtherInfo.this,ShuoShuo.class);
							intent.putExtra("other_id", other_id);
							intent.putExtra("myactive", "1");
							startActivity(intent);
							overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						}
					}
				});
				piclist_lin.addView(pic_item);
			}
		}
		
	}
	
	//点击发送私信
	public void chat(View v)
	{
		// The self check comes before the login check, so viewing one's own profile never prompts
		// for login.
		if(!user_id.equals(other_id))
		{
			if(user_id.equals(""))
			{
				Toast.makeText(OtherInfo.this, "请先登录", Toast.LENGTH_SHORT).show();
				intent = new Intent(OtherInfo.this,Login.class);
				AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
				startActivity(intent);
			}
			else
			{
				intent = new Intent(OtherInfo.this,Chat.class);
				intent.putExtra("friendId", other_id);
				// The nickname is read back from the view, so it is only the member's name once
				// the profile reply has been shown.
				intent.putExtra("nickname", tv_nickname.getText().toString());
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		}else{
			Toast.makeText(OtherInfo.this, "这是你自己哦", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void yaoqing(View v)
	{
		if(!user_id.equals(other_id))
		{
			if(user_id.equals(""))
			{
				Toast.makeText(OtherInfo.this, "请先登录", Toast.LENGTH_SHORT).show();
				intent = new Intent(OtherInfo.this,Login.class);
				AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
				startActivity(intent);
			}
			else
			{
				// A fresh map replaces the profile request; code 2 routes the reply to the invite
				// branch of mHandler.
				params = new HashMap<String,String>();
				params.put("what", "2");
				params.put("method", "mobile_active/yaoqing/");
				params.put("to_id", other_id);
				params.put("from_id", user_id);
				dialog = ProgressDialog.show(this, "", "请稍后....", true, false);
				new Thread(new commonThread()).start();
			}
		}else{
			Toast.makeText(OtherInfo.this, "这是你自己哦", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void add_friend(View v)
	{
		if(!user_id.equals(other_id))
		{
			if(user_id.equals(""))
			{
				Toast.makeText(OtherInfo.this, "请先登录", Toast.LENGTH_SHORT).show();
				intent = new Intent(OtherInfo.this,Login.class);
				AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
				startActivity(intent);
			}
			else
			{
				// Code 3 routes the reply to the friend-request branch, which shows the server's
				// "tips" text whatever the outcome.
				params = new HashMap<String,String>();
				params.put("what", "3");
				params.put("method", "member_api/sendFriendmsg/");
				params.put("to_uid", other_id);
				params.put("from_uid", user_id);
				dialog = ProgressDialog.show(this, "", "请稍后....", true, false);
				new Thread(new commonThread()).start();
			}
		}else{
			Toast.makeText(OtherInfo.this, "这是你自己哦", Toast.LENGTH_SHORT).show();
		}
	}
	
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// Every branch cancels the dialog first, since each request opens one before
					// starting its worker.
					dialog.cancel();
					Toast.makeText(OtherInfo.this, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					dialog.cancel();
					setUserInfo();
					break;
				case 2:
					dialog.cancel();
					// Only a "success" of exactly "NO" shows the server tips; any other value, or
					// none, reports the invite as sent.
					if(ret.optString("success").equals("NO"))
					{
						Toast.makeText(OtherInfo.this, ret.optString("tips"), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(OtherInfo.this, "活动邀请已经发送给对方。。", Toast.LENGTH_SHORT).show();
					}
					break;
				case 3:
					dialog.cancel();
					Toast.makeText(OtherInfo.this, ret.optString("tips"), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
	
	class commonThread implements Runnable {
		public void run() {
			try {
				if(ret_type.equals("object"))
				{
					// A reply that is not valid JSON throws here and is reported through code 0.
					ret = new JSONObject(DataService.AjaxPost(params,params.get("method")));
				}else{
					res = new JSONArray(DataService.AjaxPost(params,params.get("method")));
				}
				Message message = new Message();
				// The reply is routed by the "what" code that the caller stored in params, so each
				// request must set a code that matches a case in mHandler. Code 0 is reserved for
				// failures, which close the progress dialog and say the network failed.
				message.what = Integer.parseInt(params.get("what"));
				mHandler.sendMessage(message);
			} catch (Exception e) {
				// Failures in posting, parsing or reading the "what" code all end here, so the
				// dialog is always closed.
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}
}
