package com.cj.qhyb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cj.qhyb.adapter.TXLAdapter;
import com.cj.qhyb.adapter.ZZTestAdapter;
import com.cj.qhyb.lib.CharacterListView;
import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.service.DataService;
import com.cj.qhyb.util.AnimationUtil;
import com.cj.qhyb.util.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeYou extends Activity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener,View.OnClickListener{
	private ListView listMain;
	private TXLAdapter listAdapter;
	private CharacterListView letterListView;
	private Handler handler;
	private WindowManager windowManager;
	private TextView txtOverlay;
	private DisapearThread disapearThread;
	private int scrollState;
	private String[] pinyinArr;
	ProgressDialog dialog;
	View heyou_top;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	String user_id;
	TextView page_name;
	TextView msg_num;
	TextView msg_num2;
	public static Boolean ifOncreate=true;
	//定时器
	Timer timer;
	MyTimerTask task;
	//json
	HashMap<String, String> params;
	JSONObject ret;
	JSONObject msg_ret;
	JSONArray res;
	JSONArray res_user = new JSONArray();
	ZZTestAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.heyou);
		ExitApplication.getInstance().addActivity(this);
		page_name = (TextView)findViewById(R.id.page_name);
		page_name.setText("喝友");
		
		pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");
		
		String[] letters = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };  
		letterListView = (CharacterListView) findViewById(R.id.rightCharacterListView);  
		letterListView.setB(letters);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		// 实例化toast显示字母
		handler = new Handler();
		txtOverlay = (TextView) LayoutInflater.from(this).inflate(  
		R.layout.popup_char, null);  
		txtOverlay.setVisibility(View.INVISIBLE); 
		android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams(  
		WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,  
		WindowManager.LayoutParams.TYPE_APPLICATION,  
		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,  
		PixelFormat.TRANSLUCENT);  
		windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);  
		windowManager.addView(txtOverlay, lp);  
		
		
		disapearThread = new DisapearThread();  
		
		heyou_top = LayoutInflater.from(this).inflate(R.layout.heyou_top,null);
		
		listMain = (ListView) findViewById(R.id.listInfo);
		listMain.setOnItemClickListener(this);
		listMain.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				JSONObject friend = res_user.optJSONObject(position-1);
				// 列表头部没有对应的好友
				if(friend == null){
					return false;
				}
				JSONObject userinfo = friend.optJSONObject("user");
				final String other_id = userinfo.optString("id");
				new AlertDialog.Builder(HeYou.this).setTitle("消息提示").setMessage("确定删除该好友嘛？请谨慎操作")
				.setPositiveButton("是", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						params = new HashMap<String,String>();
						params.put("user_id", user_id);
						params.put("to_uid", other_id);
						params.put("position", String.valueOf(position));
						dialog = ProgressDialog.show(HeYou.this, "", "请稍后....", true, false);
						new Thread(new delFriendThread()).start();
					}
				}).setNegativeButton("否", null).show();
				return true;
			}
			
		});
		listMain.setOnScrollListener(this);
		listMain.addHeaderView(heyou_top);
		
		msg_num = (TextView)findViewById(R.id.msg_num);
		msg_num2 = (TextView)findViewById(R.id.msg_num2);
		
		dialog = ProgressDialog.show(this, "", "请稍后....", true, false);
		new Thread(new getListThread()).start();
	}
	
	public void onResume()
	{
		super.onResume();
		user_id = pre.getString("user_id", "");
		if(!ifOncreate){
			new Thread(new getListThread()).start();
		}
		timer = new Timer(true);
		task = new MyTimerTask();
		timer.schedule(task, 1000, 5000);
	}
	
	public void onPause()
	{
		super.onPause();
		timer.cancel();
	}
	
	public void onDestroy()  
	{  
	super.onDestroy();  
	txtOverlay.setVisibility(View.INVISIBLE);  
	windowManager.removeView(txtOverlay);  
	}
	
	@Override  
	public void onBackPressed()  
	{
		super.onBackPressed();
		this.finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	public void return_back(View v)
	{
		this.finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	  
	@Override
	public void onClick(View view) {
	}
	
	private ArrayList pinyinList = new ArrayList();  
	public void DrawList()
	{
		ifOncreate=true;
		pinyinList.clear();
		if(res_user!=null){
			for (int i = 0; i < res_user.length(); i++) { 
				JSONObject friend = res_user.optJSONObject(i);
				String pinyin = friend.optString("pinyin");
				pinyinList.add(pinyin);   //放入sectionid ,利用SIDEBAR滑动定位
			}   
		}
	    pinyinArr = (String[])pinyinList.toArray(new String[]{});   
		listAdapter = new TXLAdapter(this, res_user, this);
		listMain.setAdapter(listAdapter);
	}
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (pinyinArr != null && pinyinArr.length > 0)  
          {
          txtOverlay.setText(String.valueOf(pinyinArr[Math.max(firstVisibleItem - 1, 0)]  
		          .charAt(0)));  
          }  
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		if (scrollState == SCROLL_STATE_IDLE)  
	    {  
			handler.removeCallbacks(disapearThread);  
	        handler.postDelayed(disapearThread,1500);
	    }
		else  
        {  
            txtOverlay.setVisibility(View.VISIBLE);  
        }  
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		JSONObject friend = res_user.optJSONObject(position-1);
		// 列表头部没有对应的好友
		if(friend == null){
			return;
		}
		JSONObject userinfo = friend.optJSONObject("user");
		String other_id = userinfo.optString("id");
		Intent intent = new Intent(this,OtherInfo.class);
		intent.putExtra("other_id", other_id);
		AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
		startActivity(intent);
	}
	
	Handler mHandler = new Handler() {  
		
		public void handleMessage(Message msg) {  
			switch (msg.what) {
			case 0:
				dialog.cancel();
				DrawList();
				break;
			case 1:
				dialog.cancel();
				DrawList();
				break;
			case 3:
				new Thread(new getListThread()).start();
				break;
			case 5:
				String num = msg_ret.optString("num");
				String num2 = msg_ret.optString("num2");
				String total_num = msg_ret.optString("total_num");	
				if(Integer.parseInt(num)>0){
					msg_num.setText(num);
					msg_num.setVisibility(View.VISIBLE);
				}else{
					msg_num.setVisibility(View.GONE);
				}
				if(Integer.parseInt(num2)>0){
					msg_num2.setText(num2);
					msg_num2.setVisibility(View.VISIBLE);
				}else{
					msg_num2.setVisibility(View.GONE);
				}
				Message message = new Message();   
	   			message.what = 1;  
	   			message.arg1 = Integer.parseInt(total_num);
	   			MainActivityTab.mHandler.sendMessage(message);
				break;
				
			}
		}  
	};
	
	private class DisapearThread implements Runnable  
    {  
  
        public void run()  
        {  
        if (scrollState == SCROLL_STATE_IDLE)  
        {  
        txtOverlay.setVisibility(View.INVISIBLE);  
        }  
        }  
  
    }  
	
	public class LetterListViewListener implements CharacterListView.OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(String letter) {
			int num = 0;
			for (int i = 0; i < pinyinArr.length; i++) {
				if("A".equals(letter)){
					num = 0;
				}else if(Common.character2ASCII(pinyinArr[i]) < Common.character2ASCII(letter)){
					num++;
				}
			}
			listMain.setSelectionFromTop(num+1,0);
		}
	}
	
	
	class getListThread implements Runnable {
		/*
		* 获取好友列表
		*
		*/
		public void run() {
			try {
				HashMap<String, String> params = new HashMap<String,String>();
				params.put("user_id", user_id);
			    res_user = new JSONArray(DataService.AjaxPost(params,"member_api/getFriends/"));
			    Message message = new Message();   
	   			mHandler.sendMessage(message);
			} catch (Exception e) {
				res_user = new JSONArray();
				Message message = new Message();   
	   			message.what = 0;              
	   			mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
  	}
	
	class delFriendThread implements Runnable {
		public void run() {
			try {
				
				ret = new JSONObject(DataService.AjaxPost(params,"member_api/delFriend/"));
				Message message = new Message();
	   			message.what = 3;   
	   			message.arg2 = Integer.parseInt(params.get("position"));
	   			mHandler.sendMessage(message);

			} catch (Exception e) {
				Message message = new Message();   
	   			message.what = 0;              
	   			mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
  	}
	
	
	class notReadMsg implements Runnable {
		public void run() {
			try {
				HashMap<String, String> params = new HashMap<String,String>();
				params.put("user_id", user_id);
				if(!user_id.equals("")){
					msg_ret = new JSONObject(DataService.AjaxPost(params,"member_api/getNotRedSysMsgNum/"));
					Message message = new Message();
					message.what = 5;   
		   			mHandler.sendMessage(message);
				}
			} catch (Exception e) {
				Message message = new Message();   
	   			message.what = 4; // no case: a failed count leaves the list and its dialog as they are
	   			mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
  	}
	
	class MyTimerTask extends TimerTask{
		//通知
		public void run(){
			new Thread(new notReadMsg()).start();
		}
	}
	
	public void add_friend(View v){
		Intent intent = new Intent(HeYou.this,AddFriend.class);
		AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
		startActivity(intent);
	}
	
	public void recent_contact(View v){
		Intent intent = new Intent(HeYou.this,RecentChat.class);
		AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
		startActivity(intent);
	}
	
	public void message_helper(View v){
		Intent intent = new Intent(HeYou.this,MessageCenter.class);
		AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
		startActivity(intent);
	}

}
