package com.cj.qhyb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.qhyb.lib.MyDialog;
import com.cj.qhyb.util.AnimationUtil;
import com.cj.qhyb.util.AsyncImageLoad;
import com.cj.qhyb.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONObject;

public class LeftFragment extends Fragment implements View.OnClickListener{
	View left_list_view;
	Context context;
	LinearLayout left_list_lin;
	/*
	 * 用户信息
	 */
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	JSONObject user_info;
	public static String portrait,nickname,user_id;
	TextView left_nick,tx_nickname,register,login;
	MyDialog mydialog;
	LinearLayout login_box;
	ImageView user_head;
	AsyncImageLoad asyncImageLoad;
	Intent intent;
	HashMap<String, String> params;
	
	private int page=1;	
	private int cur_type_num=0;
	String[] title_list = {"个人中心","我的动态","吃喝圈","我发起的","我参与的","设置","意见反馈","退出登录"};
	int[] ico_list={R.drawable.left_list_ico1,R.drawable.left_list_ico3,R.drawable.left_list_ico2,R.drawable.left_list_ico4,R.drawable.left_list_ico5,R.drawable.left_list_ico6,R.drawable.left_list_ico7,R.drawable.left_list_ico8};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.left, null);
		left_list_lin = (LinearLayout)view.findViewById(R.id.left_list_lin);
		register = (TextView)view.findViewById(R.id.register);
		register.setOnClickListener(this);
		login = (TextView)view.findViewById(R.id.login);
		login.setOnClickListener(this);
		login_box = (LinearLayout)view.findViewById(R.id.login_box);
		tx_nickname = (TextView)view.findViewById(R.id.tx_nickname);
		user_head = (ImageView)view.findViewById(R.id.user_head);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		DrawLeftList();
		pre = context.getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
	}
	
	public void onResume()
	{
		super.onResume();
		user_id = pre.getString("user_id", "");
		if(!user_id.equals("")){
			setUserInfo();
		}
	}
	
	public void setUserInfo()
	{
		login_box.setVisibility(View.GONE);
		nickname = pre.getString("nickname", "");
		tx_nickname.setVisibility(View.VISIBLE);
		tx_nickname.setText(nickname);
		portrait = pre.getString("portrait", "");
		asyncImageLoad = new AsyncImageLoad(context,user_head,15);
		if(!portrait.equals("")){
			asyncImageLoad.loadImage(Sys_Config.web_root+pre.getString("portrait", ""));
		}
	}
	
	public void loginOut()
	{
		mydialog = new MyDialog(context,true,true);
	 	mydialog.setTitle("确定退出登录?");
	 	mydialog.setSelectOkListener(new OnSelectOkListener());
	 	mydialog.setSelectCancelListener(new OnSelectCancelListener());
	}
	
	public void DrawLeftList()
	{
		left_list_lin.removeAllViews();
		for(int i=0;i<title_list.length;i++){
			left_list_view = LayoutInflater.from(context).inflate(R.layout.left_type_list_adapter, null);
			ImageView type_ico = (ImageView)left_list_view.findViewById(R.id.type_ico);
			TextView type_name = (TextView)left_list_view.findViewById(R.id.type_name);
			type_ico.setImageResource(ico_list[i]);
			type_name.setText(title_list[i]);
			left_list_lin.addView(left_list_view);
			left_list_view.setTag(i);
		}
		for(int i=0;i<left_list_lin.getChildCount();i++){
			left_list_lin.getChildAt(i).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					int tag = (Integer) v.getTag();
					if(user_id.equals("") && tag!=7){
						if(tag!=7){
							Toast.makeText(context, "请先登录",Toast.LENGTH_SHORT).show();
							intent = new Intent(context,Login.class);
							AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
							startActivity(intent);
						}else{
							loginOut();
						}
					}else{
						switch(tag)
						{
							case 0:
								intent = new Intent(context,PersonalInfo.class);
								AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
								startActivity(intent);
								break;
							case 1:
								intent = new Intent(context,ShuoShuo.class);
								intent.putExtra("myactive", "1");
								intent.putExtra("other_id", user_id);
								AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
								startActivity(intent);
								break;
							case 2:
								intent = new Intent(context,ShuoShuo.class);
								intent.putExtra("myactive", "0");
								intent.putExtra("other_id", user_id);
								AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
								startActivity(intent);
								break;
							case 3:
								intent = new Intent(context,NearEvent.class);
								intent.putExtra("action", "ipost");
								AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
								startActivity(intent);
								break;
							case 4:
								intent = new Intent(context,NearEvent.class);
								intent.putExtra("action", "itakepart");
								AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
								startActivity(intent);
								break;
							case 5:
								intent = new Intent(context,Settings.class);
								AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
								startActivity(intent);
								break;
							case 6:
								intent = new Intent(context,FeedBack.class);
								AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
								startActivity(intent);
								break;
							case 7:
								loginOut();
								break;
						}
					}
				}
			});
		}
	}
	
	class OnSelectOkListener implements MyDialog.selectOkListener {
		public void selectOk() {
			editor.putString("user_id", "");
			editor.putString("nickname", "");
			editor.putString("mobile", "");
			editor.putString("portrait", "");
			editor.commit();
			user_id = "";
			HeYou.ifOncreate=false;
			user_head.setImageResource(R.drawable.default_head);
			login_box.setVisibility(View.VISIBLE);
			tx_nickname.setVisibility(View.GONE);
			tx_nickname.setText("");
			mydialog.closeDialog();
		}
	}	

	class OnSelectCancelListener implements MyDialog.selectCancelListener {
		public void selectCancel() {
			mydialog.closeDialog();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.login:
				intent = new Intent(context,Login.class);
				AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
				startActivity(intent);
				break;
			case R.id.register:
				intent = new Intent(context,Register.class);
				AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
				startActivity(intent);
				break;
		}
	}
	
	Handler mHandler = new Handler() {  
		
		public void handleMessage(Message msg) {  
			switch (msg.what) {
			}
		}  
	};
	
}
