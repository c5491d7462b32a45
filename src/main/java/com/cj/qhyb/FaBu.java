/*
 * Runs a four-step publish screen: step 1 picks the kind of post (yaoqing sets type "0", qiuyao
 * sets "1"), step 2 picks a category, step 3 is the form, and step 4 confirms and submits.
 * initStep shows exactly one of the four step containers and sets the title and the buttons for
 * that step. nextStep copies the form into fields, and sub_post starts addEventThread, which reads
 * those fields plus user_id, lat, lng and city_id loaded in onResume. The result comes back to
 * mHandler through the shared ret field and a message code. type must be set before any step above
 * 1 is shown, because initStep reads it.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.lib.MyDialog;
import com.cj.qhyb.service.DataService;
import com.cj.qhyb.timepicker.MyDateTimePickerDialog;
import com.cj.qhyb.util.AnimationUtil;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class FaBu extends Activity{
	/**
	 * type is "0" or "1"; sex and cost stay "" until a checkbox is tapped, and nextStep treats ""
	 * as not chosen.
	 */
	String user_id,type,sex="",cost="",title,starttime,address,brief,catename,city_id;
	/**
	 * year through minute hold the chosen start time, with month 1-based; hour and minute stay 0
	 * until the picker is used.
	 */
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	LinearLayout et_starttime;
	TextView tx_starttime;
	ImageView sex1,sex2,sex3,cost1,cost2;
	EditText et_title,et_address,et_brief;
	JSONObject ret;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	ProgressDialog dialog;
	HashMap<String,String> params;
	TextView page_name,next_btn;
	ImageView return_btn;
	/**
	 * Only the values 1 to 4 change the layout in initStep; any other value leaves the views as
	 * they were.
	 */
	int step = 1; //1~4
	LinearLayout step1,step2,step4,address_lin,cost_lin;
	ScrollView step3;
	MyDialog mydialog;
	double lat,lng;
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fabu);
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("我发布");
		pre = getSharedPreferences("com_cj_qhyb_pref",MODE_PRIVATE);
		editor = pre.edit();
		return_btn = (ImageView) findViewById(R.id.return_btn);
		next_btn = (TextView) findViewById(R.id.next_btn);
		step1 = (LinearLayout) findViewById(R.id.step1);
		step2 = (LinearLayout) findViewById(R.id.step2);
		step3 = (ScrollView) findViewById(R.id.step3);
		step4 = (LinearLayout) findViewById(R.id.step4);
		cost_lin = (LinearLayout) findViewById(R.id.cost_lin);
		address_lin = (LinearLayout) findViewById(R.id.address_lin);
		// This must come after the findViewById calls above, because initStep sets the visibility
		// of page_name, both buttons and all four step containers.
		initStep(1);
		
		et_starttime = (LinearLayout) findViewById(R.id.et_starttime);
		tx_starttime = (TextView) findViewById(R.id.tx_starttime);
		// The default start is today at 0:00, since only the date parts are filled here.
		Calendar cal = Calendar.getInstance();  
        year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based; the picker gives 1-based months, so 1 is added here.
        month = cal.get(Calendar.MONTH) + 1;  
        day = cal.get(Calendar.DAY_OF_MONTH);
        
		sex1 = (ImageView) findViewById(R.id.sex1);
		sex2 = (ImageView) findViewById(R.id.sex2);
		sex3 = (ImageView) findViewById(R.id.sex3);
		cost1 = (ImageView) findViewById(R.id.cost1);
		cost2 = (ImageView) findViewById(R.id.cost2);
		et_title = (EditText) findViewById(R.id.title);
		et_address = (EditText) findViewById(R.id.address);
		et_brief = (EditText) findViewById(R.id.brief);
		
		et_starttime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback overwrites all five time fields at once and shows them in
				// tx_starttime; nextStep later formats the same fields into starttime.
				new MyDateTimePickerDialog(FaBu.this, new MyDateTimePickerDialog.OnDateTimeSetListener() {
		            @Override
		            public void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hour, int minute) {
		                FaBu.this.year = year;
		                FaBu.this.month = monthOfYear;
		                FaBu.this.day = dayOfMonth;
		                FaBu.this.hour = hour;
		                FaBu.this.minute = minute;
		                FaBu.this.tx_starttime.setText(year+"年"+monthOfYear+"月"+dayOfMonth+"日"+FaBu.this.hour+"时"+FaBu.this.minute+"分");  
		            }   
		        }).show(); 
			}
		});
	}
	public void onResume() {
		super.onResume();
		// Preferences are re-read on every resume, so a user_id, location or city saved by another
		// screen in the meantime is picked up before the next submit.
		pre = getSharedPreferences("com_cj_qhyb_pref",MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");
		lat = Double.parseDouble(pre.getString("lat", ""));
		lng = Double.parseDouble(pre.getString("lng", ""));
		city_id = pre.getString("city_id", "");
	}
	
	protected void onPause(){
		// The transition set through AnimationUtil.setLayout before startActivity is applied here
		// and then cleared, so it is used for a single screen change.
		if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0 ){
			super.overridePendingTransition(AnimationUtil.ANIM_IN, AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}
	public void return_back(View v){
		// Steps back one level, for example from the confirm step 4 to the form step 3.
		step --;
		initStep(step);
	}
	public void initStep(int newStep){
		this.step = newStep;
		if (step == 1){
			page_name.setText("我发布");
			return_btn.setVisibility(View.GONE);
			next_btn.setVisibility(View.GONE);
			step1.setVisibility(View.VISIBLE);
			step2.setVisibility(View.GONE);
			step3.setVisibility(View.GONE);
			step4.setVisibility(View.GONE);
		}else if(step == 2){
			// Steps 2 to 4 call equals on type, so type must already be set by yaoqing or qiuyao.
			if (type.equals("0")){
				page_name.setText("邀请发布");
			}else{
				page_name.setText("求邀发布");
			}
			return_btn.setVisibility(View.VISIBLE);
			next_btn.setVisibility(View.GONE);
			step1.setVisibility(View.GONE);
			step2.setVisibility(View.VISIBLE);
			step3.setVisibility(View.GONE);
			step4.setVisibility(View.GONE);
		}else if(step == 3){
			// For type "1" the cost and address rows are hidden, which matches nextStep skipping
			// those checks for that type.
			if (type.equals("0")){
				page_name.setText("邀请发布");
				cost_lin.setVisibility(View.VISIBLE);
				address_lin.setVisibility(View.VISIBLE);
			}else{
				page_name.setText("求邀发布");
				cost_lin.setVisibility(View.GONE);
				address_lin.setVisibility(View.GONE);
			}
			return_btn.setVisibility(View.VISIBLE);
			// The next button appears only on step 3; it is wired to nextStep, which is the only
			// path to step 4.
			next_btn.setVisibility(View.VISIBLE);
			step1.setVisibility(View.GONE);
			step2.setVisibility(View.GONE);
			step3.setVisibility(View.VISIBLE);
			step4.setVisibility(View.GONE);
		}else if(step == 4){
			if (type.equals("0")){
				page_name.setText("邀请发布");
			}else{
				page_name.setText("求邀发布");
			}
			return_btn.setVisibility(View.VISIBLE);
			next_btn.setVisibility(View.GONE);
			step1.setVisibility(View.GONE);
			step2.setVisibility(View.GONE);
			step3.setVisibility(View.GONE);
			step4.setVisibility(View.VISIBLE);
		}
	}
	public void nextStep(View v){
		title = et_title.getText().toString();
		// starttime has no zero padding: hour 9 and minute 5 become "9:5".
		String t_starttime = year+"-"+month+"-"+day;
		starttime = year+"-"+month+"-"+day+" "+hour+":"+minute;
		Log.v("a","aaaaaaaaaastarttime"+starttime);
		address = et_address.getText().toString();
		brief = et_brief.getText().toString();
		// Checks run in this order, and only the first failure shows a toast; step 4 is reached
		// only when every check passes.
		if (title.length() < 3){
			Toast.makeText(FaBu.this, "邀请主题至少3个字", Toast.LENGTH_SHORT).show();
		}else if(sex.equals("")){
			Toast.makeText(FaBu.this, "请设置邀请对象性别", Toast.LENGTH_SHORT).show();
		}else if(type.equals("0") && cost.equals("")){
			Toast.makeText(FaBu.this, "请设置付费方式", Toast.LENGTH_SHORT).show();
		}else if(t_starttime.equals("")){
			Toast.makeText(FaBu.this, "请填写邀请时间", Toast.LENGTH_SHORT).show();
		}else if(address.length() < 3 && type.equals("0")){
			Toast.makeText(FaBu.this, "邀请地点至少3个字", Toast.LENGTH_SHORT).show();
		}else if(brief.equals("")){
			Toast.makeText(FaBu.this, "请填写邀请说明", Toast.LENGTH_SHORT).show();
		}else{
			initStep(4);
		}
	}
	public void yaoqing(View v){
		// An empty user_id from onResume counts as not logged in and blocks the flow at step 1.
		if (user_id.equals("")){
			Toast.makeText(FaBu.this, "请先登录再发布邀请", Toast.LENGTH_SHORT).show();
		}else{
			type="0";
			initStep(2);
		}
	}
	public void qiuyao(View v){
		if (user_id.equals("")){
			Toast.makeText(FaBu.this, "请先登录再发布邀请", Toast.LENGTH_SHORT).show();
		}else{
			type="1";
			initStep(2);
		}
	}
	/**
	 * Each category button stores a fixed catename and moves to the form; hekafei stores "kafei".
	 */
	public void hejiu(View v){
		catename = "hejiu";
		initStep(3);
	}
	public void hekafei(View v){
		catename = "kafei";
		initStep(3);
	}
	public void pincha(View v){
		catename = "pincha";
		initStep(3);
	}
	public void chifan(View v){
		catename = "chifan";
		initStep(3);
	}
	//设置性别
	public void setSex(View v){
		// All three boxes are reset before the tapped one is checked, so exactly one shows as
		// selected.
		sex1.setImageResource(R.drawable.checkbox1);
		sex2.setImageResource(R.drawable.checkbox1);
		sex3.setImageResource(R.drawable.checkbox1);
		((ImageView)v).setImageResource(R.drawable.checkbox2);
		// The view is matched by reference: sex1, sex2 and sex3 map to "0", "1" and "2".
		if (v==sex1){
			sex="0";
		}else if(v==sex2){
			sex="1";
		}else if(v==sex3){
			sex="2";
		}
	}
	public void setCost(View v){
		cost1.setImageResource(R.drawable.checkbox1);
		cost2.setImageResource(R.drawable.checkbox1);
		((ImageView)v).setImageResource(R.drawable.checkbox2);
		if (v==cost1){
			cost = "0";
		}else{
			cost = "1";
		}
	}
	public void sub_post(View v){
		// Not cancelable, so it stays up until the handler receives message 1 or 0.
		dialog = ProgressDialog.show(FaBu.this, "", "正在发布....", true,false);  
        new Thread(new addEventThread()).start(); 
	}
	/**
	 * This is static, so the flag is shared by every instance; the handler sets it to true after a
	 * successful publish.
	 */
	public static Boolean post_new_flag = false;
	/**
	 * Resets the text inputs and the checkbox selections and returns to step 1. type, catename and
	 * the stored year to minute values are left unchanged.
	 */
	public void clearForm(){
		et_title.setText("");
		et_address.setText("");
		et_brief.setText("");
		tx_starttime.setText("");
		sex1.setImageResource(R.drawable.checkbox1);
		sex2.setImageResource(R.drawable.checkbox1);
		sex3.setImageResource(R.drawable.checkbox1);
		sex="";
		cost1.setImageResource(R.drawable.checkbox1);
		cost2.setImageResource(R.drawable.checkbox1);
		cost="";
		initStep(1);
		
	}
	public void cancel_post(View v){
		// Opens a confirm dialog; OK clears the form through OnSelectOkListener, and Cancel only
		// closes the dialog.
		mydialog = new MyDialog(FaBu.this,true,true);
		mydialog.setTitle("确定取消发布邀请吗?");
        mydialog.setSelectOkListener(new OnSelectOkListener()); 
        mydialog.setSelectCancelListener(new OnSelectCancelListener());
        
	}
	/**
	 * Runs off the UI thread and reads the form fields captured by nextStep. A successful parse
	 * sends message 1; an exception sends 0, which closes the progress dialog and keeps the form.
	 */
	class addEventThread implements Runnable{
		public void run() {
			try {
				// The map is rebuilt on each run, so no value from an earlier submit carries over;
				// lat and lng are sent as their String.valueOf text.
				params = new HashMap<String,String>();
				params.put("type", type);
				params.put("catename", catename);
				params.put("title", title);
				params.put("sex", sex);
				params.put("cost", cost);
				params.put("starttime", starttime);
				params.put("address", address);
				params.put("brief", brief);
				params.put("uid", user_id);
				params.put("lat", String.valueOf(lat));
				params.put("lng", String.valueOf(lng));
				params.put("city_id", city_id);
				// ret is written here on the worker thread and read by mHandler after message 1
				// arrives; a response that does not parse as a JSONObject throws and sends 0.
				ret = new JSONObject(DataService.AjaxPost(params,"mobile_active/addEvent/"));
				Message message = new Message();  
				message.what = 1;  
				FaBu.this.mHandler.sendMessage(message);
			} catch (Exception e) {
				FaBu.this.mHandler.sendEmptyMessage(0);
				e.printStackTrace();
			}
		}
	}
	//处理返回数据
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {  
			switch(msg.what){  
			    case 1:
			    	dialog.cancel();
			    	// optString returns "" for a missing key, so a reply without "tips" shows an
			    	// empty toast rather than throwing.
			    	Toast.makeText(FaBu.this, ret.optString("tips"), Toast.LENGTH_SHORT).show();
			    	clearForm();
		    		post_new_flag = true;
		    		// The detail screen opens only when the reply has a non-empty id, which is
		    		// passed as "eid".
		    		if (!ret.optString("id").equals("")){
		    			Intent intent = new Intent(FaBu.this,EventDetail.class);
    					intent.putExtra("eid", ret.optString("id"));
    					AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
    					startActivity(intent);
		    		}
			    	break;
			    case 0:
			    	dialog.cancel();
			    	Toast.makeText(FaBu.this, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
			    	break;
			    default: 
			    	break;
			}
		}
	};
	class OnSelectOkListener implements MyDialog.selectOkListener {  
	    @Override  
	    public void selectOk() {
	    	// clearForm calls initStep(1) as well, so step 1 is set twice here.
	    	initStep(1);
	    	clearForm();
	        mydialog.closeDialog();
	    }  
	}
	
	class OnSelectCancelListener implements MyDialog.selectCancelListener {  
	    @Override  
	    public void selectCancel() {
	        mydialog.closeDialog();
	    }  
	}
	
}
