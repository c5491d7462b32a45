/*
 * Shows a pull-to-refresh list of events in one of three modes, chosen by the "action" intent
 * extra: nearby events (empty action), events the user posted ("ipost") or events the user joined
 * ("itakepart"). Header and footer pulls start getListThread on a worker thread. That thread
 * stores the result in event_list and posts a code to mHandler, which clears or appends adapter
 * rows on the main thread. Delete and cancel-sign-up requests arrive from the adapter as handler
 * codes; the handler removes the row at once and then runs delThread or delBMThread. Tab and popup
 * clicks change catename or type and start a new header refresh.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.LocationManagerProxy;
import com.cj.qhyb.adapter.EventListAdapter;
import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.lib.PullToRefreshView;
import com.cj.qhyb.service.DataService;
import com.cj.qhyb.util.AnimationUtil;
import com.cj.qhyb.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearEvent extends Activity implements PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener,View.OnClickListener{
	PullToRefreshView mPullToRefreshView;
	ListView listView;
	EventListAdapter e_adapter;
	/**
	 * Static, so every instance shares the last coordinates; each header refresh reloads them from
	 * the saved preferences before the fetch.
	 */
	public static double lat=0, lng=0;
	/**
	 * One-based page number sent to the server; a header refresh sets it to 1 and each footer pull
	 * raises it by one.
	 */
	private int page=1;
	String catename=null;
	String type=null;
	String city_id;
	/**
	 * Tells getListThread whether to report code 2 (append rows) or code 1 (replace rows).
	 */
	Boolean ifLoadMore=false;
	LocationManagerProxy mAMapLocManager=null;
	
	ProgressDialog dialog;
	HashMap<String, String> params;
	JSONObject ret;
	TextView page_name;
	
	LinearLayout tab1, tab2, tab3, tab4, qiuyao, yaoqing, city_btn, fenlei_block;
	ImageView drap_ico1, drap_ico2, drap_ico3, drap_ico4, return_btn, type_btn;
	
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	String user_id;
	RelativeLayout header_layout;
	View index_top_view;
	PopupWindow pop_window;
	Intent intent;
	String action;
	int eid;
	int bm_eid;
	
	float scale,screen_width;
	int drop_x;
	JSONArray event_list;
	
	Context context;
	private ProgressDialog progressDialog;
	JSONObject json = null;
	// 0: load failed / no more, 1: refreshed, 2: more loaded, 3/6: delete requested by adapter, 4/7: delete done, 5: open sign-up list, 8: delete failed
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Intent intent;
			switch (msg.what) {
			case 1:
				mPullToRefreshView.onHeaderRefreshComplete();
				e_adapter.Clear();
				DrawList();
				break;
			case 2:
				mPullToRefreshView.onFooterRefreshComplete();
				DrawList();
				break;
			case 0:
				// A failed first-page load empties the list. A failure on a later page keeps the
				// rows already shown and steps the page back, so the next pull asks for it again.
				if(page==1){
					e_adapter.Clear();
				}else{
					page--;
				}
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			case 3:
				// The adapter's message carries the event id under "arg1" and the list position
				// under "arg2". eid is kept in a field so that delThread, started just below, can
				// read it.
				json=(JSONObject)msg.obj;
				
				eid=json.optInt("arg1");
				dialog = ProgressDialog.show(NearEvent.this, "", "请稍后....", true,false);
				// The row is removed before the request starts. A failed request sends code 8,
				// which does not put the row back.
				e_adapter.delItem(json.optInt("arg2"));
				new Thread(new delThread()).start();
				break;
			case 6:
				json=(JSONObject)msg.obj;
				// bm_eid is stored for delBMThread in the same way that eid is stored for
				// delThread.
				bm_eid=json.optInt("arg1");
				dialog = ProgressDialog.show(NearEvent.this, "", "请稍后....", true,false);
				e_adapter.delItem(json.optInt("arg2"));
				new Thread(new delBMThread()).start();
				break;
			case 4:
				dialog.cancel();
				Toast.makeText(NearEvent.this, "活动已删除", Toast.LENGTH_SHORT).show();
				break;
			case 7:
				dialog.cancel();
				Toast.makeText(NearEvent.this,  "已经取消该活动的报名", Toast.LENGTH_SHORT).show();
				break;
			case 8:
				dialog.cancel();
				Toast.makeText(NearEvent.this, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 5:
				intent = new Intent(NearEvent.this, EventBaoMingList.class);
				intent.putExtra("eid", String.valueOf(msg.arg1));
				AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
				startActivity(intent);
				break;
			default: break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		pre=this.getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor=pre.edit();
		// user_id is empty when nothing is saved; it is sent with every list request and every
		// cancel request.
		user_id=pre.getString("user_id", "");
		ExitApplication.getInstance().addActivity(this);
		
		intent=getIntent();
		action=intent.getStringExtra("action");
		
		page_name = (TextView) findViewById(R.id.page_name);
		
		// A null action becomes "" so the equals checks below and in the worker threads need no
		// null test.
		if (action == null)action = "";
		return_btn=(ImageView) findViewById(R.id.return_btn);
		fenlei_block=(LinearLayout) findViewById(R.id.fenlei_block);
		if(action.equals("ipost")){
			page_name.setText("我发起的");
			return_btn.setVisibility(View.VISIBLE);
			fenlei_block.setVisibility(View.GONE);
		}else if(action.equals("itakepart")){
			return_btn.setVisibility(View.VISIBLE);
			page_name.setText("我参加的");
			fenlei_block.setVisibility(View.GONE);
		}else{
			page_name.setText("附近邀请");
		}
		city_btn = (LinearLayout) findViewById(R.id.city_btn);
		type_btn=(ImageView) findViewById(R.id.type_btn);
		type_btn.setVisibility(View.VISIBLE);
		type_btn.setOnClickListener(this);
		context = this;
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		listView = (ListView) findViewById(R.id.listView);
		
		header_layout=(RelativeLayout) findViewById(R.id.head_layout);
		index_top_view= LayoutInflater.from(this).inflate(R.layout.index_top, null);
		tab1=(LinearLayout) findViewById(R.id.tab1);
		tab2=(LinearLayout) findViewById(R.id.tab2);
		tab3=(LinearLayout) findViewById(R.id.tab3);
		tab4=(LinearLayout) findViewById(R.id.tab4);
		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);
		tab3.setOnClickListener(this);
		tab4.setOnClickListener(this);
		drap_ico1=(ImageView) findViewById(R.id.drap_ico1);
		drap_ico2=(ImageView) findViewById(R.id.drap_ico2);
		drap_ico3=(ImageView) findViewById(R.id.drap_ico3);
		drap_ico4=(ImageView) findViewById(R.id.drap_ico4);
		screen_width = Sys_Config.getScreenWidth(this);
		
		PullToRefreshView.ifFooterLoading = true;
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		
		e_adapter = new EventListAdapter(context);
		e_adapter.parentHandler=mHandler;
		// The code given here is the one the adapter's button sends back. Posted events therefore
		// go through case 3 (delete) and joined events through case 6 (cancel sign-up). Nearby
		// mode gets no delete button.
		if(action.equals("ipost")){
			e_adapter.showDelBtn(3, "确定删除这个活动嘛，请谨慎操作？");
		}else if(action.equals("itakepart")){
			e_adapter.showDelBtn(6, "确定取消报名该活动嘛？");
		}
		
		// Only nearby mode gets the top header view.
		if(action==null || action==""){
			listView.addHeaderView(index_top_view);
		}
		listView.setAdapter(e_adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> listView, View view,
					int index, long id) {
				JSONObject json;
				// In nearby mode the header view takes list position 0, so the adapter row is one
				// below the clicked position. For example, a tap at position 3 opens adapter row
				// 2.
				if(action==null || action==""){
					json = (JSONObject) e_adapter.getItem(index-1).get("json");
				}else{
					json = (JSONObject) e_adapter.getItem(index).get("json");
				}
				Intent intent=new Intent(context,EventDetail.class);
				intent.putExtra("eid", json.optString("id"));
				AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
				startActivity(intent);
			}
		});
		
		View popupView=LayoutInflater.from(this).inflate(R.layout.type_popwindow, null);
		pop_window=new PopupWindow(this);
		pop_window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    pop_window.setWidth(LayoutParams.WRAP_CONTENT);
	    pop_window.setHeight(LayoutParams.WRAP_CONTENT);
	    pop_window.setOutsideTouchable(true);
	    pop_window.setFocusable(true);
	    pop_window.setContentView(popupView);
	    
	    yaoqing=(LinearLayout) popupView.findViewById(R.id.yaoqing);
		qiuyao=(LinearLayout) popupView.findViewById(R.id.qiuyao);
	    yaoqing.setOnClickListener(this);
	    qiuyao.setOnClickListener(this);
	    
	    // Starts the first load. city_id is read just after this line and is sent by
	    // getListThread, so it must be set before that thread runs.
	    mPullToRefreshView.headerRefreshing();
	    city_id=pre.getString("city_id", "");
	}
	@Override
    public void onResume() {
	   super.onResume();
	   // Another screen may have changed the city. If the static city_id differs from the one this
	   // list loaded with, the saved city is read again and the list reloads.
	   if(!city_id.equals(CenterFragment.city_id)){
		   city_id=pre.getString("city_id", "");
		   mPullToRefreshView.headerRefreshing();
	   }
	   // The flag is reset before the refresh, so one new post triggers only one reload.
	   if(FaBu.post_new_flag){
		   FaBu.post_new_flag=false;
		   mPullToRefreshView.headerRefreshing();
	   }
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// The fetch starts one second after the pull, on a new thread. lat and lng are parsed from
		// the decimal strings saved in preferences.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				lat=Double.parseDouble(pre.getString("lat", ""));
				lng=Double.parseDouble(pre.getString("lng", ""));
				page = 1;
				ifLoadMore=false;
				new Thread(new getListThread()).start();
			}
		}, 1000);
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Example in nearby mode: page 1 becomes 2 here, then code 0 steps it back to 1,
				// so the page number ends unchanged.
				page++;
				// In nearby mode nothing more is fetched. Code 0 ends the footer spinner and steps
				// the page back.
				if (action.equals("")) {
					Message msg = new Message();
					msg.what = 0;
					mHandler.sendMessage(msg);
				} else {
					ifLoadMore=true;
					new Thread(new getListThread()).start();
				}
			}
		}, 1000);
	}
	
	/**
	 * Appends each row of the last fetched event_list. A row that fails to parse is skipped and
	 * the rest are still added. It runs on the main thread for codes 1 and 2, after the worker has
	 * replaced event_list.
	 */
	public void DrawList() {
		for (int i = 0; i < event_list.length(); i++) {
			try {
				JSONObject row = event_list.getJSONObject(i);
				e_adapter.addObject(row);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each tab hides all four markers, shows its own, sets the category and reloads from page
		// 1.
		case R.id.tab1:
			clearDrap();
			drap_ico1.setVisibility(View.VISIBLE);
			catename="hejiu";
			mPullToRefreshView.headerRefreshing();
			break;
		case R.id.tab2:
			clearDrap();
			drap_ico2.setVisibility(View.VISIBLE);
			catename="kafei";
			mPullToRefreshView.headerRefreshing();
			break;
		case R.id.tab3:
			clearDrap();
			drap_ico3.setVisibility(View.VISIBLE);
			catename="pincha";
			mPullToRefreshView.headerRefreshing();
			break;
		case R.id.tab4:
			clearDrap();
			drap_ico4.setVisibility(View.VISIBLE);
			catename="chifan";
			mPullToRefreshView.headerRefreshing();
			break;
		case R.id.type_btn:
			if(pop_window.isShowing()){
				pop_window.dismiss();
			}else{
				View contentView = pop_window.getContentView();
				// measure(0,0) asks for the popup's natural size before it is shown. The x offset
				// right-aligns the popup under the header with a 10-pixel margin. For example, a
				// 1080-pixel header and a 300-pixel popup give drop_x = 770.
				contentView.measure(0,0);
				drop_x=header_layout.getWidth()-contentView.getMeasuredWidth()-10;
				pop_window.showAsDropDown(header_layout, drop_x, 0);
			}
			break;
		case R.id.yaoqing:
			// Each popup item sets type to "0" or "1", reloads from page 1 and retitles the page.
			// It also swaps the two backgrounds so the chosen item is the darker one.
			type="0";
			mPullToRefreshView.headerRefreshing();
			pop_window.dismiss();
			page_name.setText("附近邀请");
			yaoqing.setBackgroundColor(Color.parseColor("#2D9A9F"));
			qiuyao.setBackgroundColor(Color.parseColor("#5FB4B7"));
			break;
		case R.id.qiuyao:
			type="1";
			mPullToRefreshView.headerRefreshing();
			pop_window.dismiss();
			page_name.setText("附近求邀");
			yaoqing.setBackgroundColor(Color.parseColor("#5FB4B7"));
			qiuyao.setBackgroundColor(Color.parseColor("#2D9A9F"));
			break;
		default:break;
		}
	}
	public void clearDrap(){
		drap_ico1.setVisibility(View.GONE);
		drap_ico2.setVisibility(View.GONE);
		drap_ico3.setVisibility(View.GONE);
		drap_ico4.setVisibility(View.GONE);
	}
	class getListThread implements Runnable {
		public void run() {
			try {
				// Every filter goes out on every request; catename and type stay null until a tab
				// or popup item is chosen.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("lng", String.valueOf(lng));
				params.put("lat", String.valueOf(lat));
				params.put("page", String.valueOf(page));
				params.put("catename", catename);
				params.put("type", type);
				params.put("user_id", user_id);
				params.put("city_id", city_id);
				// The server action follows the screen mode, with "nearevent" used for the nearby
				// list.
				if(action.equals("ipost")){
					params.put("action", "ipost");
				}else if(action.equals("itakepart")){
					params.put("action", "itakepart");
				}else{
					params.put("action", "nearevent");
				}
				// event_list is written here, before the message is sent, so the handler reads the
				// new list. Any exception, from the request or anywhere else in this block, posts
				// code 0 instead.
				event_list=DataService.getEventList(params);
				Message msg = new Message();
				if(ifLoadMore){
					msg.what=2;
				}else{
					msg.what=1;
				}
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = 0;
				mHandler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	/**
	 * Closes the screen with the same slide animation as the back key.
	 */
	public void return_back(View v) {
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	/**
	 * Posts code 4 on success and code 8 on any exception. The row has already been removed by
	 * case 3 in the handler.
	 */
	class delThread implements Runnable {
		public void run() {
			try {
				params = new HashMap<String, String>();
				params.put("eid", String.valueOf(eid));
				ret=new JSONObject(DataService.AjaxPost(params, "mobile_active/delEvent/"));
				Message message = new Message();
				message.what = 4;
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message = new Message();
    			message.what=8;
    			mHandler.sendMessage(message);
			    e.printStackTrace();
			}
		}
	}
	
	/**
	 * Works like delThread but cancels the user's sign-up for bm_eid, and posts code 7 on success.
	 */
	class delBMThread implements Runnable {
		public void run() {
			try {
				params = new HashMap<String, String>();
				params.put("eid", String.valueOf(bm_eid));
				params.put("user_id", String.valueOf(user_id));
				ret=new JSONObject(DataService.AjaxPost(params, "mobile_active/delBMEvent/"));
				Message message = new Message();
				message.what = 7;
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message = new Message();
    			message.what=8;
    			mHandler.sendMessage(message);
			    e.printStackTrace();
			}
		}
	}
	@Override
    protected void onPause() {
        // The detail and sign-up screens set an animation pair before startActivity. The pair is
        // applied when this activity pauses, then cleared so it is used only once.
        if(AnimationUtil.ANIM_IN!=0 && AnimationUtil.ANIM_OUT!=0){
        	super.overridePendingTransition(AnimationUtil.ANIM_IN, AnimationUtil.ANIM_OUT);
        	AnimationUtil.clear();
        }
        super.onPause();
    }
}
