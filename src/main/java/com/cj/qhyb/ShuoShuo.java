/*
 * An Android activity that shows a feed of posts with pictures, likes and comments, under a header
 * with the viewed member's name, portrait and cover picture. With myactive "0" it shows the circle
 * feed; otherwise it shows the posts of the member whose id is other_id. Each network call runs on
 * a new worker thread and posts a numbered Message to mHandler. The handler then updates views on
 * the UI thread: 1 and 2 draw a feed page, 3 and 6 finish a like, 4 draws the member header, 5
 * confirms a delete, 8 and 9 finish a comment, and 0 ends a failed load. The workers and the
 * handler share the fields page, res_shuoshuo, ret and the request maps.
 */
package com.cj.qhyb;

import android.annotation.SuppressLint;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.qhyb.adapter.ZZTestAdapter;
import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.lib.MyDialog;
import com.cj.qhyb.lib.PullToRefreshView;
import com.cj.qhyb.lib.PullToRefreshView.OnFooterRefreshListener;
import com.cj.qhyb.lib.PullToRefreshView.OnHeaderRefreshListener;
import com.cj.qhyb.lib.ToastView;
import com.cj.qhyb.service.DataService;
import com.cj.qhyb.util.AnimationUtil;
import com.cj.qhyb.util.AsyncImageLoad;
import com.cj.qhyb.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/*动态页,显示朋友圈用户的动态*/
public class ShuoShuo extends Activity implements
		OnHeaderRefreshListener,OnClickListener,OnFooterRefreshListener{

	/**
	 * Preferences file holding the logged-in user's id, nickname and cover path; the editor is
	 * used only by changeCover to pass an operation name to the picture picker.
	 */
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	LayoutInflater inflater;
	
	/**
	 * myactive and other_id come from the launching intent. user_id is the stored login id, or ""
	 * when none is stored; comparing other_id with it decides the title, the edit button and the
	 * delete buttons.
	 */
	String myactive,other_id,user_id;
	ImageView return_btn;
	ImageView shuoshuo_btn;
	Intent intent;            // 意图对象

	ImageView shuoshuo_cover;
	ImageView portrait;
	TextView nickname;
	
	AsyncImageLoad img_load;
	/**
	 * Derived once in onCreate and reused for every row and for the cover, so the sizes stay the
	 * same across pages.
	 */
	float screen_width;
	double shuoshuo_cover_height;
	double item_img_width;

	/**
	 * Holds only the most recent page of posts; commonThreadArray writes it on a worker thread
	 * before posting code 1 or 2, and DrawList reads it on the UI thread.
	 */
	JSONArray res_shuoshuo;
	JSONArray list_data;
	MyDialog mydialog;
	/**
	 * Last JSON reply for member info (4), a like (3) or a comment (8); it is written from both
	 * worker threads and the handler, so it holds whichever reply arrived last.
	 */
	JSONObject ret;
	LinearLayout shuoshuo_lin;
	
	// 下方显示图片
	View shuoshuo_item_img;
	View shuoshuo_item;
	View shuoshuo_comment_item;
	/**
	 * Request map for the feed query. It is replaced on each startShuoShuoThread, and
	 * commonThreadArray reads this field when it runs rather than when it is created.
	 */
	HashMap <String, String> params=new HashMap <String, String>();
	String method = "";
	/**
	 * Request map for the next commonThread; "method" is the server path, and "what" becomes the
	 * handler message code on success.
	 */
	HashMap <String, String> object_params;
	ZZTestAdapter adapter;

	// 提交评论时的等待框
	ProgressDialog dialog;
	
	// 上拉下拉组件
	PullToRefreshView mPullToRefreshView;
	
	ListView listView;
	/**
	 * One-based page number: set to 1 on pull-down, raised before a pull-up request, and lowered
	 * again when a pull-up fails.
	 */
	int page=1;
	
	// 弹出评论窗口
	ImageView comment_btn;
	/**
	 * True while the comment box is shown; each row's comment button toggles it, a successful
	 * comment clears it, and comment_btn acts only while it is true.
	 */
	Boolean pop_flag = false;
	LinearLayout comment_pop_box;
	/**
	 * Row index as text, copied from the clicked comment button's tag; DrawOneShuoShuoComment
	 * parses it back to find the row.
	 */
	String shuoshuo_select_tag; //说说中被选中的元素的标签
	TranslateAnimation mShowAnimation;
	TranslateAnimation mHideAnimation;
	EditText comment_et; //评论内容
	String comment_content; //评论内容
	/**
	 * Each row's comment button sets this to "", so comments sent from this page carry no reply
	 * target.
	 */
	String to_uid; //评论到谁,即要评论内容的作者id
	String sayid; //评论的说说的id
	
	Boolean ifCanZan = true; // 判断是否可以点赞
	TextView cur_zan_btn; // 正在提交的赞按钮,点赞失败时恢复其文本
	
	TextView page_name;   // 页面标题文本
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registers this activity with the app-wide ExitApplication instance before the normal
		// creation steps.
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shuoshuo);
		
		screen_width = Sys_Config.getScreenWidth(this);
		
		pre = getSharedPreferences("com_cj_qhyb_pref",MODE_PRIVATE);
		editor = pre.edit();
		// An empty id means no login; onClick checks for "" before it lets a comment be sent.
		user_id = pre.getString("user_id","");
		
		intent = getIntent();
		// The caller must supply both extras, because equals is called on each of them below.
		myactive = intent.getStringExtra("myactive");
		other_id = intent.getStringExtra("other_id");
		
		// 修改标题文本
		page_name = (TextView)findViewById(R.id.page_name);
		// A myactive of "0" gives the circle title. Otherwise the title depends on whether the
		// viewed id is the user's own.
		if(myactive.equals("0")){
			// 非个人动态页
			page_name.setText("吃喝圈");
		}else if(other_id.equals(user_id)){
			// 被访问id等于自己id,活跃用户页,本人
			page_name.setText("我的动态");
		}else{
			// 被访问id不等于自己id,活跃用户页,查看他人
			page_name.setText("她(他)的动态");
		}
		
		// 返回按钮
		return_btn = (ImageView)findViewById(R.id.return_btn); 
		return_btn.setVisibility(View.VISIBLE);
		
		// 说说编辑按钮
		shuoshuo_btn = (ImageView)findViewById(R.id.shuoshuo_btn); 
		// The post-edit button depends only on viewing one's own id, not on myactive.
		if(other_id.equals(user_id)){
			shuoshuo_btn.setVisibility(View.VISIBLE);
		}
		
		// 动态用户昵称
		nickname = (TextView)findViewById(R.id.nickname);
		
		//用户头像
		portrait = (ImageView)findViewById(R.id.shuoshuo_portrait);
		
		// 封面图
		shuoshuo_cover = (ImageView)findViewById(R.id.shuoshuo_cover);
		
		// 上拉下拉组件
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		// Sets a static field of PullToRefreshView, so the value is shared by every instance of
		// that view.
		PullToRefreshView.ifFooterLoading = true;
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		
		// 说说列表事件区域
		shuoshuo_lin = (LinearLayout)findViewById(R.id.shuoshuo_lin);
		
		// 获得布局对象
		inflater = getLayoutInflater();

		// Three picture columns share the width left after 66dp of margins. For example, with a
		// 1080 px screen and 66dp coming to 198 px, each column is (1080-198)/3 = 294 px.
		item_img_width = (screen_width-Sys_Config.dip2px(this,66))/3;
		// Cover height keeps a 1.72:1 ratio to the screen width; 1080 px wide gives 627.9, which
		// is cast to 627 when applied.
		shuoshuo_cover_height = screen_width / 1.72;
		
		// 评论窗口设置
		comment_pop_box = (LinearLayout)findViewById(R.id.comment_pop_box);
		// Both slides move 62dp vertically over 300 ms, in opposite directions. setFillAfter keeps
		// the view where each animation ends.
		int translate_height = Sys_Config.dip2px(ShuoShuo.this,62);
		mShowAnimation = new TranslateAnimation(0, 0, translate_height, 0);
		mHideAnimation = new TranslateAnimation(0, 0, 0, translate_height);
		mShowAnimation.setDuration(300); // 设置动画显示时间
		mHideAnimation.setDuration(300);   
		mShowAnimation.setFillAfter(true);
		mHideAnimation.setFillAfter(true);
		
		comment_et = (EditText)findViewById(R.id.comment_et);  
		// 评论按钮
		comment_btn = (ImageView)findViewById(R.id.comment_btn); 
		comment_btn.setOnClickListener(this);
		
		// 获取动态用户详细信息
		object_params = new HashMap <String, String>();
			// Code "4" routes the reply to DrawUser. The map must be complete before the thread is
			// built, because commonThread takes the map reference when it is constructed.
			object_params.put("method", "member_api/getMemberInfo/");
			object_params.put("what", "4");
			object_params.put("id", other_id);
		new Thread(new commonThread()).start();
				
		// 自动下拉刷新
		mPullToRefreshView.headerRefreshing();
	}
	
	public void onResume() {
		
		super.onResume();
	}
	
	public void onPause() {
		// AnimationUtil holds a transition stored by the portrait click via setLayout. It is
		// applied once when this page pauses for the next activity, then cleared, so later pauses
		// use the default transition.
		if(AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0){
            super.overridePendingTransition(AnimationUtil.ANIM_IN,AnimationUtil.ANIM_OUT);
            AnimationUtil.clear();
        }
		super.onPause();
	}
	
	public void onDestroy() {
		setContentView(R.layout.image_list);
		super.onDestroy();
	}
	
	public void onBackPressed() {
		// super.onBackPressed already finishes the activity; the explicit finish and the override
		// add the backward slide transition.
		super.onBackPressed();
		// 结束当前页面
		finish();
		// 自定义页面切换效果
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	
	//返回按钮
	public void return_back(View v) {
		finish();
		//自定义页面切换效果
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	
	@SuppressLint("NewApi")
	public void DrawList(){
		// Page 1 clears old rows. Later pages append, so each row's tag and child position stay
		// equal to its index in the whole list.
		if (page==1) {
			shuoshuo_lin.removeAllViews();
		}
		
		// 说说内容展示区
		for(int i =0 ;i<res_shuoshuo.length();i++){
			
			// Final so the click listeners below can read this post's id and uid after the loop
			// has moved on.
			final JSONObject item = res_shuoshuo.optJSONObject(i);
			
			shuoshuo_item = inflater.inflate(R.layout.shuoshuo_item, null); 
			// The tag is the row's index within the whole list (rows are appended below), so
			// findViewWithTag and getChildAt find this row on later pages too.
			shuoshuo_item.setTag(shuoshuo_lin.getChildCount()); //说说元素设置标签,值为下标序列
			
			// 用户头像
			ImageView portrait = (ImageView)shuoshuo_item.findViewById(R.id.shuoshuo_protrait);
			// 用户昵称
			TextView nickname = (TextView)shuoshuo_item.findViewById(R.id.nickname);
			// 发布时间
			TextView time = (TextView)shuoshuo_item.findViewById(R.id.time);
			// 此条说说的描述内容
			TextView content = (TextView)shuoshuo_item.findViewById(R.id.content);
			
			// 获取该条说说附带的所有图片列表
			JSONArray images = item.optJSONArray("images");
			
			LinearLayout pic_lin1 = (LinearLayout)shuoshuo_item.findViewById(R.id.pic_lin1);
			LinearLayout pic_lin2 = (LinearLayout)shuoshuo_item.findViewById(R.id.pic_lin2);
			LinearLayout pic_lin3 = (LinearLayout)shuoshuo_item.findViewById(R.id.pic_lin3);
			
			// Each column is set to one picture width, so pictures stack vertically inside their
			// column.
			pic_lin1.getLayoutParams().width = (int) item_img_width;
			pic_lin2.getLayoutParams().width = (int) item_img_width;
			pic_lin3.getLayoutParams().width = (int) item_img_width;
			
			// 多张图片列表展示
			LinearLayout pic_list = (LinearLayout)shuoshuo_item.findViewById(R.id.pic_list);
			// 单张图片展示
			ImageView one_img = (ImageView)shuoshuo_item.findViewById(R.id.one_img);
			
			JSONObject user = item.optJSONObject("user");
			this.img_load=new AsyncImageLoad(this,portrait,10);  // 10是圆角
			this.img_load.loadImage(Sys_Config.web_root+user.optString("thumb"));
			
			nickname.setText(user.optString("nickname"));
			time.setText(item.optString("addtime"));
			content.setText(item.optString("content"));
			
			// 添加图文布局
			if(images != null ){
				// Exactly one picture uses the large single view; any other length uses the
				// three-column grid. An empty array takes the grid branch and shows the grid
				// container with no pictures.
				if(images.length() == 1){
					// 只有一张图片时
					one_img.setVisibility(View.VISIBLE);
					
					AsyncImageLoad img_load = new AsyncImageLoad(this,one_img,Sys_Config.dip2px(this,140),0);
					img_load.loadImage(Sys_Config.web_root+images.optJSONObject(0).optString("thumb_url"));
					
					//点击单图布局,弹出该条微博图片列表
					one_img.setOnClickListener(new OnClickListener(){
						public void onClick(View v) {
							// The gallery is opened by post id only, so it is not told which
							// picture was tapped.
							Intent intent=new Intent(ShuoShuo.this, MyGallery.class);
								intent.putExtra("sayid",item.optString("id"));
								startActivity(intent);
								overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						}
					});
				}else{
					// 多张图片时
					// 显示图文用的容器
					pic_list.setVisibility(View.VISIBLE);    // 将隐藏状态设为显示
					
					// 增加图片
					for(int j =0 ;j<images.length();j++){
						
						// 加载小图布局
						shuoshuo_item_img = inflater.inflate(R.layout.shuoshuo_item_img, null);
						
						ImageView imageList_img = (ImageView) shuoshuo_item_img.findViewById(R.id.imageList_img);
						AsyncImageLoad img_load=new AsyncImageLoad(imageList_img);
						img_load.loadImage(Sys_Config.web_root+images.optJSONObject(j).optString("thumb_url")); //统一异步加载
						
						// 图片设置固定长宽
						imageList_img.getLayoutParams().width = (int) item_img_width;
						imageList_img.getLayoutParams().height = (int) item_img_width;
						
						//图片阴影
						ImageView bg_alpha = (ImageView) shuoshuo_item_img.findViewById(R.id.shuoshuo_bg_alpha);
						bg_alpha.getLayoutParams().width = (int) item_img_width;
						bg_alpha.getLayoutParams().height = (int) item_img_width;
						
						// 按下标依次分配到三列
						if(j%3==0){
							pic_lin1.addView(shuoshuo_item_img);
						}else if(j%3==1){
							pic_lin2.addView(shuoshuo_item_img);
						}else{
							pic_lin3.addView(shuoshuo_item_img);
						}
						
						// 每个小图点击监听
						imageList_img.setOnClickListener(new OnClickListener(){
							
							@Override
							public void onClick(View v) {
							Intent intent=new Intent(ShuoShuo.this, MyGallery.class);
							intent.putExtra("sayid", item.optString("id"));
							
							startActivity(intent);
							overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
							}
						});
					}
				}
			}    
			
			// 评论按钮
			 TextView pinlun_btn = (TextView) shuoshuo_item.findViewById(R.id.pinlun_btn);
			// 赞按钮
			TextView zan_btn = (TextView) shuoshuo_item.findViewById(R.id.zan_btn);
			//删除按钮
			TextView del_btn = (TextView) shuoshuo_item.findViewById(R.id.del_btn);
				// Both tags equal the child count before this row is added, which is this row's
				// index once addView runs at the end of the loop.
				del_btn.setTag(shuoshuo_lin.getChildCount()); //删除按钮设置标签,值为下标序列
			pinlun_btn.setTag(shuoshuo_lin.getChildCount()); //评论按钮设置标签,值为下标序列
			// Delete buttons appear only on one's own personal page (myactive "1"), not in the
			// circle feed, even for one's own posts.
			if(other_id.equals(user_id) && myactive.equals("1")){  //仅自己的动态增加删除功能
				del_btn.setVisibility(View.VISIBLE);
			}
			
			LinearLayout zan_comment_lin = (LinearLayout)shuoshuo_item.findViewById(R.id.zan_comment_lin); //赞和评论区域
			LinearLayout zan_lin = (LinearLayout)shuoshuo_item.findViewById(R.id.zan_lin); //赞区域
			LinearLayout comment_lin = (LinearLayout)shuoshuo_item.findViewById(R.id.comment_lin); //评论区域
			View zan_sep = shuoshuo_item.findViewById(R.id.zan_sep); //赞和评论分割线区域

			// 如果此朋友圈中 有赞和评论的情况,则对应区域可见
			JSONArray zanlist = item.optJSONArray("zanlist");
			JSONArray commentlist = item.optJSONArray("commentlist");
			// 如果有赞或者评论时,显示赞和评论区域
			if( zanlist.length() > 0 || commentlist.length() > 0){
				zan_comment_lin.setVisibility(View.VISIBLE);
				
				// 同时有赞和评论时,显示分割线
				if(zanlist.length() > 0 && commentlist.length() > 0){
					zan_sep.setVisibility(View.VISIBLE);
				}
				
				// 有赞的情况
				if( zanlist.length() > 0){
					
					// 如果此用户已经点过赞,重新设置赞按钮文本
					if( zanlist.optJSONObject(0).optString("zanstatus").equals("1") ){
						zan_btn.setText("已赞");
					}
					zan_lin.setVisibility(View.VISIBLE);
				
					// 分别是第一位、第二位点赞人(显示逗号)及点赞人数
					TextView zan_men1 = (TextView) shuoshuo_item.findViewById(R.id.zan_men1);
					TextView zan_men2 = (TextView) shuoshuo_item.findViewById(R.id.zan_men2);
					TextView zan_num = (TextView) shuoshuo_item.findViewById(R.id.zan_num);
					zan_men1.setText( zanlist.optJSONObject(0).optJSONObject("user").optString("nickname") );
					
					// With two or more likes, the second name is prefixed by a comma, and the
					// total comes from the first entry's zancount. For example, 5 likes render as
					// "A", ",B" and "等5人觉得很赞"; a single like shows only one name.
					if( zanlist.length()>1 ){
						zan_men2.setText( "," + zanlist.optJSONObject(1).optJSONObject("user").optString("nickname") );
					}
					
					if( zanlist.length()>1 ){
						zan_num.setText( "等" + zanlist.optJSONObject(0).optString("zancount") + "人觉得很赞" );
					}
				}

				// 有评论的情况
				
				if( commentlist.length() > 0){
					comment_lin.setVisibility(View.VISIBLE);

					// 逐条显示评论
					for( int k=0;k<commentlist.length(); k++ ){
						shuoshuo_comment_item = inflater.inflate(R.layout.shuoshuo_comment_item, null);
						
						TextView comment_men1 = (TextView) shuoshuo_comment_item.findViewById(R.id.comment_men1);
						TextView comment_men2 = (TextView) shuoshuo_comment_item.findViewById(R.id.comment_men2);
						TextView huifu = (TextView) shuoshuo_comment_item.findViewById(R.id.huifu);
						TextView comment_content = (TextView) shuoshuo_comment_item.findViewById(R.id.comment_content);
						
						JSONObject comment_item = commentlist.optJSONObject(k);
						comment_men1.setText( comment_item.optJSONObject("user").optString("nickname") );
						
						// 回复显示对方
						if( comment_item.optJSONObject("to_user") != null){
							huifu.setText("回复");
							comment_men2.setText( comment_item.optJSONObject("to_user").optString("nickname") );
						}
						
						comment_content.setText("："+comment_item.optString("content"));
						comment_lin.addView(shuoshuo_comment_item);
					}
				}
			}
			
			// 头像点击事件
			portrait.setOnClickListener(new OnClickListener(){
			
				@Override
				public void onClick(View v) {
				    // 获取用户id
					String other_id = item.optString("uid");
					// 跳转到他人或本人信息页
					Intent intent = new Intent(ShuoShuo.this, OtherInfo.class);
					intent.putExtra("other_id", other_id);
					// The transition is stored rather than applied here; onPause applies it as
					// this page leaves.
					AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
					startActivity(intent);
				}
			});
			
			// 评论按钮
			pinlun_btn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// Saves which row to append the comment to. sayid is taken from the closure,
					// so it always matches that row's post.
					shuoshuo_select_tag = String.valueOf(v.getTag());  // 获取到被点击的说说元素tag标签,值为下标序列
					to_uid = "";  //评论内容的人 留空
					sayid = item.optString("id");  //评论说说的id
					
					// Clicking any row's button while the box is open closes it, even though sayid
					// and the row index have already switched to the new row.
					if(pop_flag == false){
						comment_pop_box.setVisibility(View.VISIBLE);
						pop_flag = true;
					}else{
						pop_flag = false;
						comment_pop_box.setVisibility(View.GONE);
					}
				}
			});
			
			// 赞按钮
			// 每点一次赞,则发起一次网络请求
			zan_btn.setOnClickListener(new OnClickListener(){
			
				@Override
				public void onClick(View v) {
					// ifCanZan blocks further like requests until code 3 (or 6, a failed request,
					// which switches the label back) returns; the label is switched at once, before
					// the server answers.
					if(ifCanZan){
						ifCanZan = false;
						cur_zan_btn = (TextView)v;
						// 点赞后改成"已赞",再点一次取消赞
						if( ( (TextView)v ).getText().equals("赞") ){  
							( (TextView)v ).setText("已赞");
						}else{
							( (TextView)v ).setText("赞");
						}
						
						// 提交点赞请求并获取结果
						object_params = new HashMap <String, String>();
						object_params.put("method", "friendquan_api/operateZan");
						object_params.put("what", "3");
						object_params.put("sayid", item.optString("id"));
						object_params.put("uid", user_id);
						// On failure commonThread turns code 3 into 6, so the label and ifCanZan
						// are restored.
						new Thread(new commonThread()).start();
					}
				}
			});
					
			// 删除按钮
			del_btn.setOnClickListener(new OnClickListener(){
	
				@Override
				public void onClick(View v) {
					
					// The tag is the row index set in DrawList, used to find the row again once
					// the user confirms.
					final int tag = ((Integer) v.getTag()).intValue();
					
					//询问是否删除
					new AlertDialog.Builder(ShuoShuo.this).setTitle("消息提示")      
				    .setMessage("确定删除这条图文分享吗,请谨慎操作？")      
				    .setPositiveButton("是", new DialogInterface.OnClickListener() {      
						public void onClick(DialogInterface dialogInterface, int which) {
							//界面移除该微博
							shuoshuo_lin.findViewWithTag(tag).setVisibility(View.GONE);
							//服务端删除该微博
							object_params=new HashMap <String, String>();
							object_params.put("method","friendquan_api/delShuoShuo");
							object_params.put("what", "5");
							object_params.put("sayid",item.optString("id"));
							// Success shows the code-5 toast. A failure sends code 0, which only
							// ends the refresh states, and the row stays hidden.
							new Thread(new commonThread()).start();
						}      
					})
				    .setNegativeButton("否",null)
				    .show();
				}
			});
			
			// Added after all tags were set, so this row's index equals the child count that was
			// read above.
			shuoshuo_lin.addView(shuoshuo_item);
		}
	}
	
	// 绘制查看动态的用户
	public void DrawUser(){
		// 用户昵称
		nickname.setText(ret.optString("nickname"));
		// 用户头像
		String s_portrait = ret.optString("thumb");
		// An empty thumb path is skipped. The cover additionally skips the literal text "null",
		// which optString can return for a JSON null.
		if(!s_portrait.equals("")){
			img_load = new AsyncImageLoad(portrait);
			img_load.loadImage(Sys_Config.web_root+s_portrait);
		}
		
		// 用户封面图
		String s_shuoshuo_cover = ret.optString("shuoshuo_cover");
		if(!s_shuoshuo_cover.equals("") && !s_shuoshuo_cover.equals("null") ){
			img_load = new AsyncImageLoad(shuoshuo_cover);
			img_load.loadImage(Sys_Config.web_root+s_shuoshuo_cover);
			
			// Sizes are set only when a cover is loaded, using the ratio from onCreate.
			shuoshuo_cover.getLayoutParams().width = (int) screen_width;
			shuoshuo_cover.getLayoutParams().height = (int) shuoshuo_cover_height;
	    }
	}
	
	//下拉
	public void onHeaderRefresh(final PullToRefreshView view) {
		// After a one-second delay on the UI thread, the page is reset to 1 and request code "1"
		// is sent, so the reply is drawn by handler case 1.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				page = 1;
				startShuoShuoThread("1");
			}
		}, 1000);
	}
	
	//上拉
	public void onFooterRefresh(final PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Page is raised before the request; a failed load lowers it again (code 0 with
				// arg1 2), so the next pull-up asks for the same page.
				page++;
				startShuoShuoThread("2");
			}
		}, 1000);
	}
	
	// 开始说说线程获取数据
	public void startShuoShuoThread(String what){
		// A new map each time. "what" is "1" for pull-down and "2" for pull-up, and it becomes
		// both the success code and the failure arg1.
		params=new HashMap <String, String>();
			params.put("what",what);
			params.put("method","friendquan_api/queryShuoshuo/");
			params.put("uid",other_id);
			params.put("myactive",myactive);
			params.put("page",String.valueOf(page));
		// commonThreadArray reads the params field when it runs, so it sends whichever map is
		// current at that moment.
		new Thread(new commonThreadArray()).start();
	}
	
	/**
	 * 
	 *  当窗口调用startActivityForResult之后，处理完窗口内容后，
	 *  系统会自动调用-------------------------------onActivityResult ！
	 *  这个方法钟requestCode一般为写入startActivityForResult的第二个参数，
	 *  这个方法中的resultCode为窗口内调用setResult的第一个参数int。
	 */
	@SuppressLint("InflateParams")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The two switches are independent. Result code 1 (cover changed) reloads the cover from
		// the stored path; request code 2 (new post page) refreshes the list whatever its result.
		switch (resultCode) {
		case 1:
			ToastView toast = new ToastView(this,"我的动态封面更新成功");
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
			// 更新封面
			AsyncImageLoad asyncImageLoad = new AsyncImageLoad(shuoshuo_cover);
			asyncImageLoad.loadImage(Sys_Config.web_root+pre.getString("shuoshuo_cover", ""));
			//修改大小
			shuoshuo_cover.getLayoutParams().width = (int) screen_width;
			shuoshuo_cover.getLayoutParams().height = (int) shuoshuo_cover_height;
			break;
		}
		
		switch (requestCode) {
		case 2:
			//发布新说说后刷新列表
			mPullToRefreshView.headerRefreshing();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// 评论按钮
		case R.id.comment_btn:
				
				// 判断用户是否已经登录
				if(pop_flag){
					if( user_id.equals("") ){
						Toast.makeText(ShuoShuo.this, "您还未登录呢", Toast.LENGTH_SHORT).show();
					}else{
					  
					  comment_content = comment_et.getText().toString();
						
						// 非法评论检查
						if(comment_content.length() < 3){
							 Toast.makeText(ShuoShuo.this, "评论内容最少3个字", Toast.LENGTH_SHORT).show();
							 break;
						}else{

							  InputMethodManager imm = (InputMethodManager) getSystemService(  
									  Context.INPUT_METHOD_SERVICE);  
									  imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS); 
					  // 弹出框
					  dialog = ProgressDialog.show(ShuoShuo.this, "", "请稍后....", true, false);
						// 提交评论
					  new Thread(new addComment()).start();
						}
					}
				}
			break;
		}
	}
	
	// 修改朋友圈封面
	public void changeCover(View v){
		
		// 判断用户是看自己的朋友圈还是其他人的
		if(other_id.equals(user_id)){
			Intent intent = new Intent(ShuoShuo.this, SelectPicActivity.class);
			// The operation name is committed before the picker starts, and request code 1 is used
			// for this call.
			editor.putString("select_pic_operate", "change_shuoshuo_cover");
			editor.commit();
			startActivityForResult(intent, 1);
		}else{
			Toast.makeText(ShuoShuo.this, "您正在查看他人的动态哦", Toast.LENGTH_SHORT).show();
		}
	}
	
	// 发布新说说
	public void addShuoShuo(View v){
		
		Intent intent = new Intent(ShuoShuo.this, AddShuoShuo.class);
		// Request code 2 makes onActivityResult refresh the list when this screen returns.
		startActivityForResult(intent, 2);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	// 给有评论的做回显(评论完成后)
	public void DrawOneShuoShuoComment(String content){
		
		// 新建评论元素
			shuoshuo_comment_item = inflater.inflate(R.layout.shuoshuo_comment_item, null);
			
			TextView comment_men1 = (TextView) shuoshuo_comment_item.findViewById(R.id.comment_men1);
			TextView comment_content = (TextView) shuoshuo_comment_item.findViewById(R.id.comment_content);
			
			comment_men1.setText( pre.getString("nickname", "") );
			comment_content.setText("："+content);
			
			// 找到这条说说的元素
			LinearLayout comment_lin = (LinearLayout)shuoshuo_lin.getChildAt(Integer.parseInt(shuoshuo_select_tag)).findViewById(R.id.comment_lin); 
			LinearLayout zan_comment_lin = (LinearLayout)shuoshuo_lin.getChildAt(Integer.parseInt(shuoshuo_select_tag)).findViewById(R.id.zan_comment_lin); 
			zan_comment_lin.setVisibility(View.VISIBLE);
			comment_lin.setVisibility(View.VISIBLE);
			comment_lin.addView(shuoshuo_comment_item);
	}
	
	//添加评论线程
	class addComment implements Runnable{  	
		public void run() {   
			try {
				// Uses a local map rather than the params field, so a feed query running at the
				// same time is not affected; to_uid, sayid and comment_content are read from the
				// fields as they are at run time.
				HashMap <String, String> params=new HashMap <String, String>();
				params.put("uid",user_id);
				params.put("to_uid",to_uid);
				params.put("sayid",sayid);
				params.put("content",comment_content);
				
				// The reply is parsed to JSON and code 8 checks its "success"; a thrown exception
				// sends code 9, which closes the progress dialog.
				ret = new JSONObject(DataService.AjaxPost(params,"friendquan_api/addComment/"));
				
				Message message = new Message();
				message.what = 8;
				mHandler.sendMessage(message); 
			
			} catch (Exception e) {
				// 提交异常
				Message message = new Message();
				message.what = 9;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * Built with the no-argument constructor while the activity is created on the main thread, so
	 * its messages run on the UI thread; every view change from a worker goes through here.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The failing request may be either a pull-down or a pull-up, so both refresh states
			// are ended. Only arg1 2 lowers the page: a failed load of page 3 puts it back to 2,
			// and the next pull-up asks for 3 again.
			case 0:
				mPullToRefreshView.onHeaderRefreshComplete();
				mPullToRefreshView.onFooterRefreshComplete();
				// 上拉加载失败,页码退回
				if(msg.arg1 == 2){
					page--;
				}
				break;
			// Codes 1 and 2 end the matching refresh state. DrawList then clears or appends
			// depending on page.
			case 1:
				
				//数据绑定
				mPullToRefreshView.onHeaderRefreshComplete();
				DrawList();
				
				break;
			case 2:
				
				//数据绑定
				mPullToRefreshView.onFooterRefreshComplete();
				DrawList();
				
				break;
			case 3:
				// 刷新是否可以赞
				ifCanZan = true;
				ret = (JSONObject) msg.obj;
				
				// Shows the server's tips text for the like reply.
				Toast.makeText(ShuoShuo.this, ret.optString("tips"), Toast.LENGTH_SHORT).show();
				break;
			case 4:
				// 绘制用户详情
				ret = (JSONObject) msg.obj;
				DrawUser();
				break;
			case 5:
				Toast.makeText(ShuoShuo.this, "图文分享删除成功", Toast.LENGTH_SHORT).show();
				break;
			case 6:
				// 点赞失败,恢复赞按钮并可再次点赞
				ifCanZan = true;
				// Reverses the switch made in the like click, using the same rule: an exact "赞"
				// becomes "已赞", and any other text becomes "赞".
				cur_zan_btn.setText(cur_zan_btn.getText().equals("赞") ? "已赞" : "赞");
				Toast.makeText(ShuoShuo.this, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 8:
				
				dialog.cancel();
				// A "success" value of "NO" shows the server's tips and keeps the box and text for
				// retry. Otherwise the comment is appended from the edit box's current text.
				if(ret.optString("success").equals("NO")){
					Toast.makeText(ShuoShuo.this, ret.optString("tips"), Toast.LENGTH_SHORT).show();
					break;
				}
				
				//追加一条内容
				DrawOneShuoShuoComment(comment_et.getText().toString());
				
				Toast.makeText(ShuoShuo.this, "评论发表成功", Toast.LENGTH_SHORT).show();
				
				// 弹出框隐藏
				pop_flag = false;
				comment_et.setText("");
				comment_pop_box.setVisibility(View.GONE);
				
				break;
			case 9:
				// 评论提交失败,评论框保留以便重试
				dialog.cancel();
				Toast.makeText(ShuoShuo.this, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	//线程式数据获取 返回对象类型
	class commonThread implements Runnable{
		// The request map is taken when the thread is created, so a later click that replaces
		// object_params does not change it; the reply goes to the handler in the message.
		HashMap <String, String> object_params = ShuoShuo.this.object_params;
		public void run() {
			try {
			
				// The same map supplies the request fields and the server path.
				JSONObject ret = new JSONObject(DataService.AjaxPost(object_params,object_params.get("method")));
			   
			    Message message = new Message();
			    message.what = Integer.parseInt(object_params.get("what"));
			    message.obj = ret;
			    mHandler.sendMessage(message);
			} catch (Exception e) {
				// 连接失败时结束刷新状态,点赞失败时(6)恢复赞按钮
				Message message = new Message();
			    // A failed like (code 3) becomes 6. Any other failure becomes 0 with arg1 left at
			    // 0, so the page is not changed.
			    message.what = object_params.get("what").equals("3") ? 6 : 0;
			    mHandler.sendMessage(message); 
				e.printStackTrace();
			}
		}		
	}
	
	//线程式数据获取 返回数组类型
	class commonThreadArray implements Runnable {
		public void run() {
			try {

				// The array is stored before the message is sent, so DrawList finds the new page
				// when the handler runs.
				res_shuoshuo = new JSONArray(DataService.AjaxPost(params,params.get("method")));

				Message message = new Message();
				message.what = Integer.parseInt(params.get("what"));
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message = new Message();
				message.what = 0;
				// arg1 carries the request code, so case 0 can undo the page increase only for a
				// pull-up.
				message.arg1 = Integer.parseInt(params.get("what"));
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}
	
}
