/*
 * Shows images full-screen in a Gallery, with a row of up to nine position dots, in one of three
 * modes set by the intent extra action. With no action, it fetches the pictures for the sayid
 * extra from the server on a background thread and draws them when mHandler gets code 1. With
 * action GuidePage, it shows three built-in entries and opens MainActivityTab soon after the third
 * is selected. Any other action shows the single image_url extra. Each mode fills the shared array
 * res and calls DrawList, which shows one dot and adds one adapter item per entry.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.qhyb.adapter.GalleryAdapter;
import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.lib.MyDialog;
import com.cj.qhyb.service.DataService;
import com.cj.qhyb.util.Sys_Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuidePage extends Activity{

	Gallery gallery;
	MyDialog mydialog;
	List<View> dots;
	LinearLayout dot_lin;
	TextView page_name;
	JSONObject ret;
	JSONArray res;
	/**
	 * Read by commonThreadArray, whose request uses the what and method keys.
	 */
	HashMap<String,String>params = new HashMap<String,String>();
	HashMap<String,String>object_params;
	GalleryAdapter adapter;
	String method = "";
	/**
	 * Index of the dot that is highlighted now, so the next selection can reset it.
	 */
	int oldPosition = 0;
	Boolean ifJump = false;

	float screen_width,screen_height;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	String user_id;
	ProgressDialog dialog;
	Intent intent;
	String action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.gallery);

		pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);
		editor = pre.edit();

		// Writes the guide flag and commits it each time this screen is created, whatever the
		// mode.
		editor.putString("guide", "has_guide");
		editor.commit();

		user_id = pre.getString("user_id", "");

		intent = getIntent();
		action = intent.getStringExtra("action");
		String sayid = intent.getStringExtra("sayid");


		screen_width = Sys_Config.getScreenWidth(GuidePage.this);
		screen_height = Sys_Config.getScreenHeight(GuidePage.this);

		dot_lin = (LinearLayout) findViewById(R.id.gallery_dot_lin);
		dot_lin.setVisibility(View.GONE);
		dots = new ArrayList<View>();

		// DrawList finds a dot by item index, so a list with more than nine items throws
		// IndexOutOfBoundsException.
		dots.add(findViewById(R.id.v_dot1));
		dots.add(findViewById(R.id.v_dot2));
		dots.add(findViewById(R.id.v_dot3));
		dots.add(findViewById(R.id.v_dot4));
		dots.add(findViewById(R.id.v_dot5));
		dots.add(findViewById(R.id.v_dot6));
		dots.add(findViewById(R.id.v_dot7));
		dots.add(findViewById(R.id.v_dot8));
		dots.add(findViewById(R.id.v_dot9));

		adapter = new GalleryAdapter(GuidePage.this, screen_width);
		// Only guide mode switches the adapter to local images; the other modes keep the adapter's
		// default image type.
		if("GuidePage".equals(action)){
			adapter.setImageType("local_image");
		}
		adapter.ifFullScreen(true, screen_height);

		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(new Gallery.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Resets the old dot before highlighting the new one; if the same position is
				// selected again it stays highlighted.
				dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
				dots.get(position).setBackgroundResource(R.drawable.dot_focused); 
				oldPosition = position;	

				// In guide mode, selecting index 2 waits 500 ms, then opens the main tab screen
				// and finishes this one.
				if(position == 2 && "GuidePage".equals(action)){		
					new Handler().postDelayed(new Runnable(){
						public void run(){
							Intent intent = new Intent(GuidePage.this,MainActivityTab.class);
							startActivity(intent);
							GuidePage.this.overridePendingTransition(
									R.anim.push_left_in, R.anim.push_left_out); 
							finish();
						}
					}, 500);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		
		

		if(action==null){
			params = new HashMap<String,String>();			
			params.put("what", "1");
			params.put("sayid", sayid);
			// The thread reads what and method from this map: what 1 routes the reply to DrawList
			// and method is the request path.
			params.put("method","friendquan_api/getShuoShuoPics/");
			new Thread(new commonThreadArray()).start();	
			dialog = ProgressDialog.show(GuidePage.this, "", "请稍后....", true, false);	
		}
		else if(action.equals("GuidePage")){
			try {
				// Built-in list of three entries for guide mode, laid out like a server reply so
				// DrawList handles it the same way.
				res = new JSONArray("[{'image_url':'2130837611'},{'image_url':'2130837612'},{'image_url':'2130837613'}]");
				DrawList();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			try {
				// Wraps the one image_url extra in a one-item array, so this mode also ends in
				// DrawList.
				res = new JSONArray("[{'image_url':'"+intent.getStringExtra("image_url")+"'}]");
				DrawList();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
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

	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case 0:
				// Reached only from a failed request, so the dialog shown in server mode exists
				// here.
				dialog.cancel();
				Toast.makeText(GuidePage.this, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				DrawList();
				break;
			}
		}
	};


	/**
	 * Cancels the dialog only in server mode, because only that mode shows it; the other modes
	 * call this with dialog still null.
	 */
	public void DrawList()
	{
		if(action==null){
			dialog.cancel();
		}
		
		for(int i=0;i<res.length();i++)
		{
			// Dots are unhidden one per item, so with three images only the first three dots
			// appear.
			dots.get(i).setVisibility(View.VISIBLE);
			JSONObject item = res.optJSONObject(i);
			adapter.addObject(item);
		}
		
	}


	class commonThread implements Runnable{
		public void run(){
			try{
				// Sends object_params to the path in its method key and reports its what value;
				// any failure, including a missing key, sends code 0.
				ret = new JSONObject(DataService.AjaxPost(object_params, object_params.get("method")));
				Message m = new Message();
				m.what = Integer.parseInt(object_params.get("what"));
				mHandler.sendMessage(m);
			}catch(Exception ex){	
				Message m = new Message();
				m.what = 0;
				mHandler.sendMessage(m);			
				ex.printStackTrace();
			}
		}
	}

	class commonThreadArray implements Runnable{
		public void run(){
			try{
				// The reply must be a JSON array. A parse failure or a what value that is not a
				// number sends code 0 and leaves res as it was.
				res = new JSONArray(DataService.AjaxPost(params, params.get("method")));
				Message m = new Message();
				m.what = Integer.parseInt(params.get("what"));
				mHandler.sendMessage(m);
			}catch(Exception ex){	
				Message m = new Message();
				m.what = 0;
				mHandler.sendMessage(m);			
				ex.printStackTrace();
			}
		}
	}


}
