/*
 * Shows one event's details and its paged comments, and lets the user sign up, post a comment,
 * share the event or send a friend request. onCreate starts two worker threads that fetch the
 * comments and the detail through DataService.AjaxPost. The threads store their parsed results in
 * shared fields (res, ret_detail, ret) and post a message code to mHandler, which draws views on
 * the UI thread through DrawComment, DrawDetail and DrawOneComment. Footer taps in onClick check
 * the stored user_id and the ifbaoming/ifFriend codes that DrawDetail sets, then show a progress
 * dialog and start the matching request thread. mHandler cancels that dialog when the result
 * arrives.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import org.json.JSONException;
import org.json.JSONObject;

public class EventDetail extends Activity implements OnClickListener {
	AsyncImageLoad asyncImageLoad;
	ZZTestAdapter adapter;
	JSONArray list_data;
	TextView page_name;
	ImageView return_btn;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	/**
	 * Latest page of comments, written by getCommentThread on a worker thread and read by
	 * DrawComment on the UI thread; it holds only the most recently fetched page.
	 */
	JSONArray res;
	/**
	 * Parsed response of the sign-up, friend-request and comment requests; each request overwrites
	 * it.
	 */
	JSONObject ret;
	/**
	 * Null until getDetailThread succeeds; DrawDetail, the share action and sendFriendmsg read it.
	 */
	JSONObject ret_detail;
	/**
	 * One-based comment page sent to the server; moreComment increments it before fetching, and
	 * DrawComment clears the list only for page 1.
	 */
	int page = 1;
	String eid;
	String user_id;
	String mobile;
	ProgressDialog dialog;
	HashMap<String, String> params;
	LinearLayout comment_lin;
	LinearLayout load_lin;
	LinearLayout more_lin;
	TextView more_tv;
	TextView comment_count;
	RelativeLayout footer_rel1, footer_rel2, footer_rel3, footer_rel4;
	TextView footer_text1, footer_text2, footer_text3, footer_text4;
	LinearLayout comment_pop_box;
	EditText comment_et;
	ImageView comment_btn;
	/**
	 * Mirrors whether comment_pop_box is visible; footer_rel2 toggles it and a posted comment
	 * resets it to false.
	 */
	Boolean pop_flag = false;
	String comment_content;
	/**
	 * "" until the detail loads, then the server code onClick tests: "0" own event, "1" already
	 * signed up, "2" may sign up.
	 */
	String ifbaoming = "";
	/**
	 * Same scheme as ifbaoming: "0" self, "1" already friends, "2" may send a request.
	 */
	String ifFriend = "";
	MyDialog mydialog;
	TranslateAnimation mShowAnimation;
	TranslateAnimation mHideAnimation;
	LinearLayout event_info;
   	/**
   	 * Read from preferences in onCreate and sent with the detail request.
   	 */
   	double lat,lng;
   	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	ExitApplication.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_detail);
        
        // Message codes sent to mHandler by the worker threads: 2 comments loaded, 3 comment load
        // failed, 4 detail loaded, 5 detail, sign-up, friend request or comment failed, 6 sign-up
        // done, 7 friend request sent, 8 comment posted.
        page_name = (TextView) findViewById(R.id.page_name);
        page_name.setText("详情");
        
        return_btn = (ImageView) findViewById(R.id.return_btn);
        return_btn.setVisibility(View.VISIBLE);
        
        // This preferences file supplies user_id, mobile, lat, lng and, after posting, the cached
        // portrait path.
        pre = getSharedPreferences("com_cj_qhyb_pref",MODE_PRIVATE);
        editor = pre.edit();
        
        eid = getIntent().getStringExtra("eid");
        
        // Stays "" when no login is stored; every footer action except sharing checks for that
        // before doing anything.
        user_id = pre.getString("user_id", "");
        mobile = pre.getString("mobile", "");
        
        // Indeterminate and not cancelable by the user. It is closed by message 2 or 3 from the
        // comment thread; the detail message 4 does not close it.
        dialog = ProgressDialog.show(this, "", "请稍后....",true,false);
        
        comment_lin = (LinearLayout)findViewById(R.id.comment_lin);
        load_lin = (LinearLayout)findViewById(R.id.load_lin);
        more_lin = (LinearLayout)findViewById(R.id.more_lin);
        more_tv = (TextView) findViewById(R.id.more_tv);
        comment_count = (TextView) findViewById(R.id.comment_count);
        
        new Thread(new getCommentThread()).start();

     	// Both values must already be stored as numeric strings; the "" default makes parseDouble
     	// throw NumberFormatException.
     	lat = Double.parseDouble(pre.getString("lat", ""));
        lng = Double.parseDouble(pre.getString("lng", ""));
        
        // Started only after lat and lng are parsed, because getDetailThread reads them when it
        // runs.
        new Thread(new getDetailThread()).start();
        
        footer_rel1 = (RelativeLayout)findViewById(R.id.footer_rel1);
        footer_rel2 = (RelativeLayout)findViewById(R.id.footer_rel2);
        footer_rel3 = (RelativeLayout)findViewById(R.id.footer_rel3);
        footer_rel4 = (RelativeLayout)findViewById(R.id.footer_rel4);
        
        footer_text1 = (TextView)findViewById(R.id.footer_text1);
        // Only the first and fourth footer labels are looked up, since only those change with the
        // sign-up and friend state.
        footer_text4 = (TextView)findViewById(R.id.footer_text4);
        
        footer_rel1.setOnClickListener(this);
        footer_rel2.setOnClickListener(this);
        footer_rel3.setOnClickListener(this);
        footer_rel4.setOnClickListener(this);
        
        comment_pop_box = (LinearLayout)findViewById(R.id.comment_pop_box);
        // The popup slide distance is 62dp converted to pixels. The show animation moves from that
        // offset up to 0, the hide animation does the reverse, and fillAfter keeps the end
        // position.
        int movedistance = Sys_Config.dip2px(this, 62);
        mShowAnimation = new TranslateAnimation(0, 0, movedistance, 0);
		mHideAnimation = new TranslateAnimation(0, 0, 0, movedistance);
		mShowAnimation.setDuration(300);
		mHideAnimation.setDuration(300);
		mShowAnimation.setFillAfter(true);
		mHideAnimation.setFillAfter(true);
        
        comment_et = (EditText)findViewById(R.id.comment_et);
        comment_btn = (ImageView)findViewById(R.id.comment_btn);
        // The send button goes through the same onClick switch as the footer items.
        comment_btn.setOnClickListener(this);
        
        event_info = (LinearLayout)findViewById(R.id.event_info);
    }

    @Override
    public void onResume() {
        super.onResume();
        
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    public void onBackPressed () {
        super.onBackPressed();
        finish();
        // Applies the same back-slide animation that return_back uses.
        overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
    }

    
    /**
     * Takes a View so it can act as a click handler; it closes the screen with the back-slide
     * animation.
     */
    public void return_back(View view) {
    	finish();
    	overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
    }
    
    /**
     * Appends every comment in res to comment_lin. Page 1 clears the list first so a reload does
     * not duplicate rows. A full page means more may exist: with a page size of 10, ten comments
     * show the "more" link and seven hide it.
     */
    public void DrawComment() {
    	if(page==1) {
    		comment_lin.removeAllViews();
    	}
    	for(int i=0; i<res.length(); i++) {
    		JSONObject item = res.optJSONObject(i);
    		
    		DrawOneComment(item);
    	}
    	load_lin.setVisibility(View.GONE);
    	if(res.length() == Sys_Config.pageSize) {
    		more_lin.setVisibility(View.VISIBLE);
    	}else {
    		more_lin.setVisibility(View.GONE);
    	}
    	
    	if(res.length() > 0) {
    		// The total comes from the first item's comment_count, so an empty page leaves the
    		// earlier count text in place.
    		comment_count.setText("共"+res.optJSONObject(0).optString("comment_count")+"条评论");
    	}
    	
    }
    
    public void moreComment(View view) {
    	// Incremented before the thread starts, because getCommentThread reads page when it runs.
    	page = page + 1;
    	more_lin.setVisibility(View.GONE);
    	load_lin.setVisibility(View.VISIBLE);
    	new Thread(new getCommentThread()).start();
    }
    
    /**
     * Fills the detail views from ret_detail. It expects a "user" object there; optJSONObject
     * returns null when that object is absent, and the calls on it would then throw.
     */
    public void DrawDetail() {
    	TextView title = (TextView) findViewById(R.id.title);
    	TextView brief = (TextView) findViewById(R.id.brief);
    	TextView baoming = (TextView) findViewById(R.id.baoming);
    	TextView starttime = (TextView) findViewById(R.id.starttime);
    	TextView address = (TextView) findViewById(R.id.address);
    	TextView sex = (TextView) findViewById(R.id.sex);
    	TextView cost = (TextView) findViewById(R.id.cost);
    	TextView juli = (TextView) findViewById(R.id.juli);
    	TextView liulan = (TextView) findViewById(R.id.liulan);
    	TextView pinlun = (TextView) findViewById(R.id.pinlun);
    	ImageView portrait = (ImageView) findViewById(R.id.portrait);
    	TextView renqi = (TextView) findViewById(R.id.renqi);
    	TextView userinfo = (TextView) findViewById(R.id.userinfo);
    	TextView see_baoming = (TextView) findViewById(R.id.see_baoming);
    	final LinearLayout layout = (LinearLayout) findViewById(R.id.last_item);
    	
    	final JSONObject json = ret_detail;
    	
    	juli.setText(json.optString("distance"));
    	title.setText(json.optString("title"));
    	brief.setText(json.optString("brief"));
    	starttime.setText(json.optString("starttime"));
    	
    	String s_address = json.optString("address");
    	// optString returns "" for a missing key as well, so an absent or empty address shows the
    	// placeholder.
    	if(s_address.equals("")) {
    		s_address = "地点待定";
    	}
    	
    	JSONObject user = json.optJSONObject("user");
    	String s_userinfo = user.optString("nickname");
    	// Age is added only when it is non-empty, while xinzuo is always appended after a space:
    	// nickname "A", age "25", xinzuo "X" gives "A 25 X".
    	if(!user.optString("age").equals("")) {
    		s_userinfo += " "+user.optString("age");
    	}
    	s_userinfo += " "+user.optString("xinzuo");
    	
    	userinfo.setText(s_userinfo);
    	
    	baoming.setText(json.optString("baoming_num")+"人报名");
    	see_baoming.setText(json.optString("baoming_num")+"人报名");
    	liulan.setText("浏览"+json.optString("hits"));
    	pinlun.setText(json.optString("pinlun_num"));
    	renqi.setText(json.optString("renqi"));
    	address.setText(s_address);
    	
    	String s_sex = json.optString("sex");
    	String s_cost = json.optString("cost");
    	
    	// "0" means men only and "1" women only; any other value, including a missing one, means
    	// no restriction.
    	if(s_sex.equals("0")) {
    		sex.setText("只限男生");
    	}else if(s_sex.equals("1")) {
    		sex.setText("只限女生");
    	}else {
    		sex.setText("男女不限");
    	}
    	
    	// "0" means the host pays and "1" split costs; any other value hides the cost view.
    	if(s_cost.equals("0")) {
    		cost.setText("我请客");
    	}else if(s_cost.equals("1")) {
    		cost.setText("AA制");
    	}else {
    		cost.setVisibility(View.GONE);
    	}
    	
    	String thumb = json.optJSONObject("user").optString("thumb");
        // Excludes empty paths and the literal "null" that optString yields for a JSON null; the
        // thumb is a path relative to Sys_Config.web_root.
        if (!thumb.equals("") && thumb != null && !thumb.equals("null")) {
        	
            asyncImageLoad = new AsyncImageLoad(EventDetail.this,portrait,15);
            asyncImageLoad.loadImage(Sys_Config.web_root + json.optJSONObject("user").optString("thumb"));
            
        } else {
            portrait.setImageResource(R.drawable.default_head);
        }
		
        // The detail block becomes visible only once its fields are filled.
        event_info.setVisibility(View.VISIBLE);
        
        // These codes gate the sign-up and friend actions in onClick.
        ifbaoming = json.optString("baoming");
        if(ifbaoming.equals("1")) {
        	footer_text1.setText("已报名");
        }else {
        	footer_text1.setText("报名");
        }
        
        ifFriend = json.optString("ifFriend");
        // For "0" (self) the label keeps its layout text.
        if(ifFriend.equals("1")) {
        	footer_text4.setText("已加好友");
        }else if(ifFriend.equals("2")) {
        	footer_text4.setText("加好友");
        }
		
        // json is captured as final, so the listener opens OtherInfo with the uid from the detail
        // as it was drawn; the animation is set through AnimationUtil before startActivity.
        portrait.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String other_id = json.optString("uid");
		        
		        Intent intent = new Intent(EventDetail.this, OtherInfo.class);
		        intent.putExtra("other_id", other_id);
		        
		        AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
		        startActivity(intent);
			}
		});
    	
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.footer_rel1:
		     // user_id is "" when no login is stored. ifbaoming is set only after the detail
		     // loads, so a tap before that with a logged-in user does nothing.
		     if(user_id.equals("")) {
		        	Toast.makeText(this, "您还未登录呢", Toast.LENGTH_SHORT).show();
		        }else{
		        	// Any value other than "0", "1" or "2" does nothing.
		        	if(ifbaoming.equals("0")) {
		        		Toast.makeText(this, "这是你自己发布的活动哦", Toast.LENGTH_SHORT).show();
		        	}else if(ifbaoming.equals("1")) {
		        		Toast.makeText(this, "您已经报过名了", Toast.LENGTH_SHORT).show();
		        	}else if(ifbaoming.equals("2")) {
		        		new AlertDialog.Builder(this)
		                .setTitle("消息提示")
		                .setMessage("确认报名，对方将可以获取你的手机号码！")
		                .setPositiveButton("是", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int i)
		                    {
		                       // Qualified with EventDetail.this because the listener's own
		                       // parameter named dialog hides the field.
		                       EventDetail.this.dialog = ProgressDialog.show(EventDetail.this, "", "请稍后....",true,false);
		                       new Thread(new baoMingThread()).start();
		                    }
		                })
		                .setNegativeButton("否", null)
		                .show();
		        	}
		        	
		        }
		     break;
		case R.id.footer_rel2:
			if(user_id.equals("")) {
	        	Toast.makeText(this, "您还未登录呢", Toast.LENGTH_SHORT).show();
	        }else{
	        	// Toggles the comment popup; pop_flag tracks its visibility.
	        	if(pop_flag == false) {
        			comment_pop_box.setVisibility(View.VISIBLE);
        			pop_flag = true;
        		}else {
        			pop_flag = false;
        			comment_pop_box.setVisibility(View.GONE);
        		}
	        }
			break;
		case R.id.footer_rel3:
			// Sharing needs no login, only the loaded detail.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The share text uses ret_detail, which is null until the detail loads, so a tap
			// before then does nothing.
			if(ret_detail == null) break;
			intent.putExtra(Intent.EXTRA_TEXT, "我在邀喝上发布了一个活动哦,快去看看吧,活动内容："+ret_detail.optString("title")+",活动时间："+ret_detail.optString("starttime")+",活动地点："+ret_detail.optString("address"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, "分享活动到："));
			break;
		case R.id.footer_rel4:
			if(user_id.equals("")) {
	        	Toast.makeText(this, "您还未登录呢", Toast.LENGTH_SHORT).show();
	        }else{
	        	// While ifFriend is still "" (detail not loaded) no branch matches and nothing
	        	// happens.
	        	if(ifFriend.equals("0")) {
	        		Toast.makeText(this, "这是你自己哦", Toast.LENGTH_SHORT).show();
	        	}else if(ifFriend.equals("1")) {
	        		Toast.makeText(this, "你们已经是好友啦", Toast.LENGTH_SHORT).show();
	        	}else if(ifFriend.equals("2")) {
	        		dialog = ProgressDialog.show(EventDetail.this, "", "请稍后....",true,false);
	        		new Thread(new sendFriendmsg()).start();
	        	}
	        }
			break;
		case R.id.comment_btn:
			if(user_id.equals("")) {
	        	Toast.makeText(this, "您还未登录呢", Toast.LENGTH_SHORT).show();
	        }else{
	        	comment_content = comment_et.getText().toString();
	           	// Fewer than 3 characters is rejected: "ab" shows the toast, while "abc" is sent.
	           	if (comment_content.length() < 3) {
	        		Toast.makeText(this, "评论内容最少3个字", Toast.LENGTH_SHORT).show();
	        	}else{
	        		//隐藏软键盘
			        InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
			        // Uses the window token of the focused view, normally comment_et after typing.
			        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			        
			        // comment_content was saved above so the addComment thread can read it off the
			        // UI thread.
			        dialog = ProgressDialog.show(this, "", "请稍后....",true,false);
	        		new Thread(new addComment()).start();
	        	}
	        }
			break;
		}
	}
    /**
     * Builds one comment row and appends it to the end of comment_lin. It serves both server pages
     * and the locally built comment after posting.
     */
    public void DrawOneComment(JSONObject item) {
		
		View comment_row = LayoutInflater.from(this).inflate(R.layout.event_comment_adapter, null);
		ImageView portrait = (ImageView) comment_row.findViewById(R.id.portrait);
		TextView content = (TextView) comment_row.findViewById(R.id.content);
		TextView posttime = (TextView) comment_row.findViewById(R.id.posttime);
		
		String thumb = item.optJSONObject("user").optString("thumb");
	    if (!thumb.equals("") && thumb != null && !thumb.equals("null")) {
	    	
	        asyncImageLoad = new AsyncImageLoad(EventDetail.this,portrait,15);
	        asyncImageLoad.loadImage(Sys_Config.web_root + item.optJSONObject("user").optString("thumb"));
	        
	    } else {
	        portrait.setImageResource(R.drawable.default_head);
	    }
	    
	    content.setText(item.optString("content"));
	    posttime.setText(item.optString("posttime"));
	    
	    // The author uid is stored as the row tag so the click listener can read it from the row
	    // it receives.
	    comment_row.setTag(item.optString("uid"));
	    comment_row.setOnClickListener(new OnClickListener(){
	    	
			@Override
			public void onClick(View row) {
				String other_id = (String) row.getTag();
		        
		        Intent intent = new Intent(EventDetail.this, OtherInfo.class);
		        intent.putExtra("other_id", other_id);
		        
		        AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
		        startActivity(intent);
			}
	    	
	    });
	    
	    comment_lin.addView(comment_row);
	}
    
    /**
     * Fetches the page held in page for this event. Any exception, including a response that is
     * not a JSON array, sends 3 instead of 2.
     */
    class getCommentThread implements Runnable {
		public void run() {
			try {
				HashMap<String, String> params  = new HashMap<String, String>();
				params.put("eid", eid);
				params.put("page", String.valueOf(page));
				res = new JSONArray(DataService.AjaxPost(params, "mobile_active/getComment/"));
				
				Message message = new Message(); 
				message.what = 2; 
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message = new Message(); 
				message.what = 3; 
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Sends uid "" when logged out. ret_detail is written here on the worker thread and read on
     * the UI thread only after message 4.
     */
    class getDetailThread implements Runnable {
		public void run() {
			try {
				HashMap<String, String> params  = new HashMap<String, String>();
				params.put("eid", eid);
				params.put("lat", String.valueOf(lat));
				params.put("lng", String.valueOf(lng));
				params.put("uid", user_id);
				
				ret_detail = new JSONObject(DataService.AjaxPost(params, "mobile_active/getDetail/"));
				
				Message message = new Message(); 
				message.what = 4; 
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message = new Message(); 
				message.what = 5; 
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}
    
    /**
     * A failure sends 5, which closes the progress dialog shown before the thread started.
     */
    class baoMingThread implements Runnable {
		/**
		 * Any response that parses as a JSON object counts as success and sends 6; its content is
		 * not checked.
		 */
		public void run() {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				
				params.put("active_id", eid);
				params.put("uid", user_id);
				params.put("mobile", mobile);
				
				ret = new JSONObject(DataService.AjaxPost(params, "mobile_active/baoming/"));
				
				Message message = new Message(); 
				message.what = 6; 
				mHandler.sendMessage(message);
			} catch (Exception e) {
				mHandler.sendEmptyMessage(5);
				e.printStackTrace();
			}
		}
	}
    
    class sendFriendmsg implements Runnable {
		public void run() {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				
				params.put("from_uid", user_id);
				// Takes the target uid from ret_detail; this thread starts only after ifFriend is
				// "2", which requires the detail to be loaded.
				params.put("to_uid", ret_detail.optString("uid"));
				
				ret = new JSONObject(DataService.AjaxPost(params, "member_api/sendFriendmsg/"));
				
				Message message = new Message(); 
				message.what = 7; 
				mHandler.sendMessage(message);
			} catch (Exception e) {
				mHandler.sendEmptyMessage(5);
				e.printStackTrace();
			}
		}
	}
    
    class addComment implements Runnable {
		/**
		 * A response that parses as a JSON object sends 8; a failure sends the shared error code
		 * 5.
		 */
		public void run() {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				
				params.put("uid", user_id);
				params.put("eid", eid);
				params.put("content", comment_content);
				ret = new JSONObject(DataService.AjaxPost(params, "mobile_active/addComment/"));
				
				Message message = new Message(); 
				message.what = 8; 
				mHandler.sendMessage(message);
			} catch (Exception e) {
				mHandler.sendEmptyMessage(5);
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Created with the activity on the UI thread, so it runs on the main looper; the worker
     * threads' field writes are consumed here in message order.
     */
    Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// Closes the dialog shown in onCreate; on later pages it is already closed.
				dialog.cancel();
				DrawComment();
				break;
			case 3:
				dialog.cancel();
				// Hides the loading row and sets the "no more data" text.
				load_lin.setVisibility(View.GONE);
				more_tv.setText("没有更多数据了");
				break;
			case 4:
				DrawDetail();
				break;
			case 5:
				// Shared by the detail failure and every action failure; each of these paths has a
				// progress dialog open, or one already closed, to cancel.
				dialog.cancel();
				Toast.makeText(EventDetail.this, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 6:
				dialog.cancel();
				Toast.makeText(EventDetail.this, "报名成功，主人稍后将与您取得联系", Toast.LENGTH_SHORT).show();
				footer_text1.setText("已报名");
				// Updating the flag makes a later tap show "already signed up" without reloading
				// the detail.
				ifbaoming = "1";
				break;
			case 7:
				dialog.cancel();
				Toast.makeText(EventDetail.this, "添加好友请求已发出，请等待对方确认", Toast.LENGTH_SHORT).show();
				break;
			case 8:
				// Builds the new comment locally from the typed text and the cached portrait
				// instead of fetching the page again; DrawOneComment appends it at the bottom.
				JSONObject item = new JSONObject();
				try {
					item.put("uid", user_id);
					// Must read comment_et before the line below clears it.
					item.put("content", comment_et.getText().toString());
					item.put("posttime", "1秒前");
					JSONObject user = new JSONObject();
					// The portrait preference holds a relative path that DrawOneComment prefixes
					// with web_root; "" falls back to the default head image.
					user.put("thumb", pre.getString("portrait", ""));
					item.put("user", user);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				DrawOneComment(item);
				
				dialog.cancel();
				Toast.makeText(EventDetail.this, "评论发表成功", Toast.LENGTH_SHORT).show();
				// Resets the popup to hidden so the next footer_rel2 tap opens it again.
				pop_flag = false;
				comment_et.setText("");
				comment_pop_box.setVisibility(View.GONE);
				break;
			}
		}
	};
	
}
