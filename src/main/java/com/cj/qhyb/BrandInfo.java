/*
 * Shows one shop's detail page: a photo slider, contact details, an optional event with HTML
 * content, and a paged comment list that a logged-in user can add to. onCreate starts two
 * background threads at once. commonThread posts the detail request and fills ret.
 * getCommentThread fetches a page of comments into res. Each background runnable hands its result
 * over only by sending a code to mHandler, which calls the drawing methods on the main thread.
 * Posting a comment runs addComment, after which mHandler appends the new row locally instead of
 * reloading the list.
 */
package com.cj.qhyb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.qhyb.adapter.FlashAdapter;
import com.cj.qhyb.adapter.ZZTestAdapter;
import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.lib.MyDialog;
import com.cj.qhyb.service.DataService;
import com.cj.qhyb.util.AnimationUtil;
import com.cj.qhyb.util.AsyncImageLoad;
import com.cj.qhyb.util.Sys_Config;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BrandInfo extends Activity implements View.OnClickListener{
	SharedPreferences pre;
	SharedPreferences.Editor editor;
    
	/**
	 * Request body for commonThread: the "method" entry names the endpoint it posts to, and "what"
	 * is the message code it sends on success.
	 */
	HashMap<String,String> params = new HashMap<String,String>();
	ProgressDialog dialog;
	MyDialog mydialog;
	
	/**
	 * Holds the detail reply that DrawDetail reads; the addComment runnable later overwrites it
	 * with its own reply.
	 */
	JSONObject ret;
	/**
	 * Holds the current page of comments. Each fetch replaces the array, while rows already drawn
	 * stay in comment_lin.
	 */
	JSONArray res;
	JSONArray list_data;
	/**
	 * Chooses whether commonThread parses the reply into ret ("object") or into res; nothing shown
	 * here changes it from "object".
	 */
	String ret_type = "object";
	String method = "";
	/**
	 * 1-based comment page sent to the server; moreComment advances it before fetching again.
	 */
	int page = 1;
	ZZTestAdapter adapter;
	AsyncImageLoad asyncImageLoad;
	
	TextView page_name;
	ImageView return_btn;
	Intent intent;
	
	ImageView comment_btn;
	LinearLayout comment_pop_box;
	float screen_width,gallery_height;
	LinearLayout load_lin,more_lin,comment_lin;
	TranslateAnimation mShowAnimation, mHideAnimation;
	
	String shopid;
	JSONArray shop_pictures;
	TextView tel,juli,address,worktime;
	TextView title,hits,content;
	TextView comment_count,comment_num;
	RelativeLayout flash;
	
	ViewPager viewPager;
	List<View> dots;
	FlashAdapter flash_adapter;
	
	LinearLayout shop_info_box,shop_event,shop_comment;
	TextView more_tv,event_title,event_time,event_content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brand_info);
		
		pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);
		editor = pre.edit();
		// An empty user_id means nobody is logged in; addComment and onClick check for that before
		// opening or sending a comment.
		user_id = pre.getString("user_id", "");
		
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("商户详情");
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);
		
		shopid = getIntent().getStringExtra("shopid");
		params.put("what","1");
		// The position comes from static fields on CenterFragment; the reply's "distance" value is
		// shown in juli.
		params.put("lat",String.valueOf(CenterFragment.lat));
		params.put("lng",String.valueOf(CenterFragment.lng));
		// commonThread posts to this method and sends message "what" on success. Code 1 makes
		// mHandler call DrawDetail; code 0 on failure closes the dialog with a toast.
		params.put("method"	, "shop_api/getShopDetail/");
		params.put("id", shopid);
		// This dialog is cancelled by message 2 or 3 from the comment thread, or by 0 when the
		// detail fails. Message 1 does not cancel it, so the spinner lasts until comments load or
		// fail.
		dialog = ProgressDialog.show(this, "", "请稍后....", true, false);
		new Thread(new commonThread()).start();
		
		screen_width = Sys_Config.getScreenWidth(this);
		// Keeps the slider at a fixed aspect ratio, e.g. a 1080px wide screen gives 1080 * 0.612 =
		// 660.96, cast to 660px in the next lines.
		gallery_height =(float)(screen_width * 0.612);
		
		flash = (RelativeLayout) findViewById(R.id.flash);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.getLayoutParams().height = ((int)gallery_height);
		flash_adapter = new FlashAdapter(this,screen_width,gallery_height);
		
		viewPager.setAdapter(flash_adapter);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
		
		title = (TextView) findViewById(R.id.title);
		hits = (TextView) findViewById(R.id.hits);
		content = (TextView) findViewById(R.id.content);
		
		tel = (TextView) findViewById(R.id.tel);
		juli = (TextView) findViewById(R.id.juli);
		address = (TextView) findViewById(R.id.address);
		worktime = (TextView) findViewById(R.id.worktime);
		
		event_title = (TextView) findViewById(R.id.event_title);
		event_time = (TextView) findViewById(R.id.event_time);
		event_content = (TextView) findViewById(R.id.event_content);
		
		shop_event = (LinearLayout) findViewById(R.id.shop_event);
		shop_comment = (LinearLayout) findViewById(R.id.shop_comment);;
		comment_lin = (LinearLayout) findViewById(R.id.comment_lin);
		load_lin = (LinearLayout) findViewById(R.id.load_lin);
		more_lin = (LinearLayout) findViewById(R.id.more_lin);
		more_tv = (TextView) findViewById(R.id.more_tv);
		
		comment_count = (TextView) findViewById(R.id.comment_count);
		comment_num = (TextView) findViewById(R.id.brand_comment_num);
		comment_pop_box = (LinearLayout) findViewById(R.id.comment_pop_box);
		
		
		//构造一次移动
		int h = Sys_Config.dip2px(this, 62);
        // Both moves cover h pixels (62dp) vertically: show starts h below and ends in place, and
        // hide does the reverse.
        mShowAnimation = new TranslateAnimation(0,0,h,0);
        //构造另一次移动
        mHideAnimation = new TranslateAnimation(0,0,0,h);
        //参数分别为起始x，结束x，起始y，结束y
        
        mShowAnimation.setDuration(300);
        mHideAnimation.setDuration(300);
        
        // fillAfter keeps the view at the animation's end position instead of snapping back.
        mShowAnimation.setFillAfter(true);
        mHideAnimation.setFillAfter(true);
		
        comment_et = (EditText) findViewById(R.id.comment_et);
        comment_btn = (ImageView) findViewById(R.id.comment_btn);
        comment_btn.setOnClickListener(this);
		
		shop_info_box = (LinearLayout) findViewById(R.id.shop_info_box);
		// Runs in parallel with the detail request, so the two replies may reach mHandler in
		// either order.
		new Thread(new getCommentThread()).start();
		// Called from onCreate, so the thread policy applies to the main thread.
		setStrictMode();
		
		// There are nine indicator views, so DrawDetail shows at most nine photos.
		dots = new ArrayList<View>();
		dots.add(findViewById(R.id.v_dot1));
		dots.add(findViewById(R.id.v_dot2));
		dots.add(findViewById(R.id.v_dot3));
		dots.add(findViewById(R.id.v_dot4));
		dots.add(findViewById(R.id.v_dot5));
		dots.add(findViewById(R.id.v_dot6));
		dots.add(findViewById(R.id.v_dot7));
		dots.add(findViewById(R.id.v_dot8));
		dots.add(findViewById(R.id.v_dot9));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// A transition queued through AnimationUtil.setLayout (as a comment row click does) is
		// applied here as this page leaves, and AnimationUtil.clear() is called after it is used.
		if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			BrandInfo.super.overridePendingTransition(
					AnimationUtil.ANIM_IN, AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}
	@Override
	public void onBackPressed() {
		// super.onBackPressed already finishes the activity; the explicit finish and
		// overridePendingTransition add the back-slide animation.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	public void return_back(View v){
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	/**
	 * Appends the rows of the latest page to comment_lin instead of clearing it, so pages
	 * accumulate in order.
	 */
	public void DrawComment() {
		shop_comment.setVisibility(View.VISIBLE);
		for(int i=0;i<res.length();i++){
			JSONObject item = res.optJSONObject(i);
			DrawOneComment(item);
		}
		load_lin.setVisibility(View.GONE);
		//如果这次记录数等于一页的记录数，显示加载更多
		if(res.length() == Sys_Config.pageSize){
			more_lin.setVisibility(View.VISIBLE);
		}else{
			more_lin.setVisibility(View.GONE);
		}
		if(res.length() > 0){
			// The total comes from the first row of the page, so it only updates when the page has
			// at least one row.
			comment_count.setText("共" + res.optJSONObject(0).optString("comment_count") + "条评论");
			comment_num.setText(res.optJSONObject(0).optString("comment_count"));
		}
	}
	public void moreComment(View v){
		// page is raised before the thread starts because getCommentThread reads the field when it
		// runs.
		page++;
		more_lin.setVisibility(View.GONE);
		load_lin.setVisibility(View.VISIBLE);
		new Thread(new getCommentThread()).start();
	}
	Boolean pop_flag = false;
	String comment_content;
	EditText comment_et;
	
	
	public void DrawDetail(){
		// Photos are optional. When "photolist" is missing, the flash area keeps whatever
		// visibility the layout gave it.
		shop_pictures = ret.optJSONArray("photolist");
		if(shop_pictures != null){
			for(int i=0;i<shop_pictures.length() && i<dots.size();i++){
				dots.get(i).setVisibility(View.VISIBLE);
				JSONObject item = shop_pictures.optJSONObject(i);
				try {
					// Each photo object is changed in place inside ret before it is passed to
					// flash_adapter.
					item.put("image", item.optString("image_url"));
					flash_adapter.addObject(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			flash.setVisibility(View.VISIBLE);
		}
		title.setText(ret.optString("username"));
		hits.setText(ret.optString("hits") + "关注");
		content.setText(ret.optString("content"));
		address.setText(ret.optString("address"));
		tel.setText(ret.optString("tel"));
		juli.setText(ret.optString("distance"));
		worktime.setText(ret.optString("worktime"));
		shop_info_box.setVisibility(View.VISIBLE);
		
		// Declared final because the runnable below reads it.
		final JSONObject json_event = ret.optJSONObject("active");
		if(json_event != null){
			event_title.setText(json_event.optString("title"));
			event_time.setText("活动时间：" + json_event.optString("datetime"));
			
			event_content.setMovementMethod(ScrollingMovementMethod.getInstance());
			// The second call replaces the first, so LinkMovementMethod is the one in effect and
			// makes links in the event text respond to taps.
			event_content.setMovementMethod(LinkMovementMethod.getInstance());
			// imgGetter downloads each image, so the text is built off the main thread and set
			// by message 9.
			new Thread(new Runnable() {
				public void run() {
					Message message=new Message();
					message.what=9;
					message.obj=Html.fromHtml(json_event.optString("content"), imgGetter, null);
					mHandler.sendMessage(message);
				}
			}).start();
			
			shop_event.setVisibility(View.VISIBLE);
		}
	}
	
	String user_id;
	/**
	 * Moves the focused dot to the selected page. oldPosition remembers the previously focused dot
	 * so that only that one is reset.
	 */
	private class MyPageChangeListener implements  ViewPager.OnPageChangeListener {
		private int oldPosition = 0;
		public void onPageSelected(int position) {
			currentItem = position;
			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			oldPosition = position;
		}
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		public void onPageScrollStateChanged(int state) {
		}
	}
	/**
	 * Detections are only logged, except leaked SQLite objects under the VM policy, where
	 * penaltyDeath ends the process.
	 */
	public static void setStrictMode(){
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
        .detectDiskReads()
        .detectDiskWrites()  
        .detectNetwork()   // or .detectAll() for all detectable problems
        .penaltyLog()  
        .build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
        .detectLeakedSqlLiteObjects()  
        .penaltyLog()  
        .penaltyDeath()  
        .build());
	}
	public void addComment(View v){
		// Toggles the comment box; pop_flag tracks whether it is open and is reset to false by
		// message 8 after a successful post.
		if(user_id.equals("")){
			Toast.makeText(BrandInfo.this, "您还未登录呢", Toast.LENGTH_SHORT).show();
		}else if(pop_flag == false){
			comment_pop_box.setVisibility(View.VISIBLE);
			pop_flag = true;
		}else{
			pop_flag = false;
			comment_pop_box.setVisibility(View.GONE);
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.comment_btn:
				if(user_id.equals("")){
					Toast.makeText(BrandInfo.this, "您还未登录呢", Toast.LENGTH_SHORT).show();
				}else{
					comment_content = comment_et.getText().toString();
					// Content shorter than 3 characters is rejected before any request; the text
					// is copied into comment_content for the addComment runnable to send.
					if(comment_content.length()<3){
						Toast.makeText(BrandInfo.this, "评论内容最少3个字", Toast.LENGTH_SHORT).show();
					}else{
						InputMethodManager inputMethodManager =(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
					    // Hides the soft keyboard before the progress dialog appears.
					    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					    dialog = ProgressDialog.show(this, "", "请稍后....", true, false);
						new Thread(new addComment()).start();
					}
				}
				break;
		}
	}
	public void DrawOneComment(JSONObject item){
		// Builds one comment row and appends it at the end of comment_lin. It is used both for
		// server pages and for the row added locally after posting.
		View comment_row = LayoutInflater.from(this).inflate(R.layout.event_comment_adapter, null);
		ImageView portrait = (ImageView) comment_row.findViewById(R.id.portrait);
		TextView content = (TextView) comment_row.findViewById(R.id.content);
		TextView posttime = (TextView) comment_row.findViewById(R.id.posttime);
		String thumb = item.optJSONObject("user").optString("thumb");
		
		// optString turns a JSON null into the text "null", so that text, like an empty value,
		// falls back to the default head.
		if(thumb.equals("") || thumb == null || thumb.equals("null")){
			portrait.setImageResource(R.drawable.default_head);
		}else{
			// A new loader is made for each row so that each portrait loads into its own
			// ImageView; the field only keeps the last one.
			asyncImageLoad = new AsyncImageLoad(this,portrait, 15);
			asyncImageLoad.loadImage(Sys_Config.web_root + item.optJSONObject("user").optString("thumb"));
		}
		content.setText(item.optString("content"));
		posttime.setText(item.optString("posttime"));
		// The commenter's uid is stored as the row tag so the click listener can pass it to
		// OtherInfo as "other_id".
		comment_row.setTag(item.optString("uid"));
		comment_row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				String other_id = (String) v.getTag();
				Intent intent = new Intent(BrandInfo.this, OtherInfo.class);
				intent.putExtra("other_id", other_id);
				
				// Queues the push-left transition for onPause to apply when OtherInfo covers this
				// page.
				AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
				startActivity(intent);
			}
		});
		comment_lin.addView(comment_row);
	}

	/**
	 * Created on the main thread, so every case runs there and may touch views. Codes: 0 request
	 * failed, 1 detail loaded, 2 comments loaded, 3 comments failed, 8 comment posted, 9 event
	 * HTML ready.
	 */
	Handler mHandler=new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what)
            {
            	case 0://请求失败
            		dialog.cancel();
            		Toast.makeText(BrandInfo.this, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
            		break;
            	case 1://显示详情
            		DrawDetail();
            		break;
            	case 2://获取评论
            		dialog.cancel();
            		DrawComment();
            		break;
            	case 3://获取评论失败
            		dialog.cancel();
            		load_lin.setVisibility(View.GONE);
            		more_tv.setText("没有更多数据了");
            		break;
            	case 8://新增评论，前台处理
            		// Builds a row in the same shape as a server comment from the edit text and
            		// the stored portrait, so DrawOneComment can draw it without reloading.
            		JSONObject item = new JSONObject();
            		try {
						item.put("uid",user_id);
						item.put("content", comment_et.getText().toString());
						item.put("posttime","1秒前");
						//取出会员头像
						JSONObject user = new JSONObject();
						user.put("thumb", pre.getString("portrait", ""));
						item.put("user",user);
					} catch (JSONException e) {
						e.printStackTrace();
					}
            		DrawOneComment(item);
					dialog.cancel();
            		Toast.makeText(BrandInfo.this, "评论发表成功", Toast.LENGTH_SHORT).show();
            		pop_flag = false;
            		comment_et.setText("");
            		comment_pop_box.setVisibility(View.GONE);
            		break;
            	case 9://活动内容
            		event_content.setText((CharSequence) msg.obj);
            		break;
            }
        }
    };
    int currentItem = 0;
	/**
	 * Parses the reply into ret or res according to ret_type, then sends the code stored under
	 * "what". Any exception, including a non-JSON reply, sends 0 instead.
	 */
	class commonThread implements Runnable{
        public void run() {
            try {
            	if(ret_type.equals("object")){
            		ret = new JSONObject(DataService.AjaxPost(params,params.get("method")));
            	}else{
            		res = new JSONArray(DataService.AjaxPost(params,params.get("method")));
            	}
                Message message=new Message();
                // The code comes from the request map, so for this page's detail request it is 1.
                message.what=Integer.parseInt(params.get("what"));
                mHandler.sendMessage(message);
            } catch (Exception e) {
            	Message message=new Message();
                message.what=0;
                mHandler.sendMessage(message);
                e.printStackTrace();
            }
        }
    }
    /**
     * Any failure sends 3, which stops the loading row and changes the "more" text to say there is
     * no more data.
     */
    class getCommentThread implements Runnable{
        public void run() {
            try {
    			// This local map shadows the params field, so the comment request never changes
    			// the map that commonThread uses.
    			HashMap<String,String> params = new HashMap<String,String>();
    			params.put("shopid", shopid);
    			params.put("page", String.valueOf(page));
    			res = new JSONArray(DataService.AjaxPost(params,"shop_api/getComment/"));
                Message message=new Message();
                message.what=2;
                mHandler.sendMessage(message);
            } catch (Exception e) {
            	Message message=new Message();
                message.what=3;
                mHandler.sendMessage(message);
                e.printStackTrace();
            }
        }
    }
    /**
     * When this fails it sends 0, which closes the progress dialog shown in onClick.
     */
    class addComment implements Runnable{
        public void run() {
            try {
            	// A fresh local map, separate from the params field, built from the user id, the
            	// shop id and the text validated in onClick.
            	HashMap<String,String> params = new HashMap<String,String>();
        		params.put("uid", user_id);
        		params.put("shopid", shopid);
        		params.put("content", comment_content);
    			ret = new JSONObject(DataService.AjaxPost(params,"shop_api/addComment/"));
                Message message=new Message();
                message.what=8;
                mHandler.sendMessage(message);
            } catch (Exception e) {
            	mHandler.sendEmptyMessage(0);
            	e.printStackTrace();
            }
        }
    }
	/**
	 * Html.fromHtml calls this once for each image in the event content, on the thread started in
	 * DrawDetail, so these network reads stay off the main thread. Any failure returns null for
	 * that image.
	 */
	Html.ImageGetter imgGetter = new Html.ImageGetter() {
		@Override
	    public Drawable getDrawable(String source) {
	        Drawable drawable = null;
	        URL url;
	        try {
	            url = new URL(source);
	            InputStream in = url.openStream();
	            drawable = Drawable.createFromStream(in, "");//获取网路图片
	            in.close();
	            
	            int width = drawable.getIntrinsicWidth();//获取图片的原始宽度
	            int height = drawable.getIntrinsicHeight();//获取图片原始高度
	            
	            // Scales to the screen width less 16dp while keeping the aspect ratio. For
	            // example, a 400x300 image gives a scale of 0.75; on a 1080px screen where 16dp is
	            // 48px, the width is 1032 and the height is 774.
	            float scale = (float)height / (float)width;
	            int c_width = (int)(screen_width - Sys_Config.dip2px(BrandInfo.this,16));
	            int c_height= (int)(c_width * scale);
	            //要控制控件显示的大小只要通过setBounds()就可以了，第一个参数是控件到所在布局左边的距离，第二个参数是控件到所在布局顶边的距离，
	            drawable.setBounds(0, 0, c_width, c_height);
	        } catch (Exception e) {
	            e.printStackTrace();
	            return null;
	        }
	        return drawable;
	    }
	};
}
