/*
 * Searches for another member by mobile number and opens that member's profile when a match comes
 * back. sousuo builds a fresh params map holding the number, the API path and a message code. It
 * then shows a blocking progress dialog and starts commonThread, which posts the request through
 * DataService and sends the code to mHandler. mHandler runs on the main thread, closes the dialog,
 * and either shows a toast for a failed request or a NO reply, or starts OtherInfo with the
 * returned id. SaoYiSao opens the scanner screen instead, after storing a slide animation pair
 * that onPause applies.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.cj.qhyb.util.AnimationUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddFriend extends Activity{

	
	TextView page_name;
	ImageView return_btn;
    ZZTestAdapter adapter;
    
	/**
	 * Preference file opened under the same name as in AddShuoShuo; onCreate reads user_id from
	 * it.
	 */
	SharedPreferences pre;
    SharedPreferences.Editor editor;
    Intent intent;
    
    MyDialog mydialog;
    ProgressDialog dialog;
 
    EditText et_mobile;
    
    String user_id;
    JSONArray list_data;

    /**
     * Request parameters for commonThread; sousuo replaces the whole map for each search, so keys
     * from an earlier call do not carry over.
     */
    HashMap<String, String> params = new HashMap<String, String>();
	JSONArray res;
	JSONObject ret;
	/**
	 * When this is "object", commonThread parses the reply as a JSONObject into ret, otherwise as
	 * a JSONArray into res; nothing here changes it from "object".
	 */
	String ret_type="object";
	String method="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_friend);
		
        pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
		
		user_id=pre.getString("user_id", "");

		page_name = (TextView)findViewById(R.id.page_name);
		page_name.setText("添加好友");
		return_btn = (ImageView)findViewById(R.id.return_btn); 
		return_btn.setVisibility(View.VISIBLE);
		
		et_mobile = (EditText)this.findViewById(R.id.et_mobile);
	}

	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Applies the animation pair stored in AnimationUtil, if both ids are non-zero, to the
		// transition leaving this screen; SaoYiSao calls setLayout just before startActivity so
		// the scanner opens with the push-left slide.
		if(AnimationUtil.ANIM_IN!=0&&AnimationUtil.ANIM_OUT!=0){
			super.overridePendingTransition(AnimationUtil.ANIM_IN, AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}
	
	@Override
    public void onBackPressed(){
    	super.onBackPressed();
    	finish();
    	overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);
    }
	
	/**
	 * Takes a View so a layout onClick attribute can call it; closes the screen with the same
	 * back-slide animation as onBackPressed.
	 */
	public void return_back(View v){
		finish();
		overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);
	}

	public void DrawList(){
		for(int i=0;i<list_data.length();i++){
			adapter.addObject(list_data.optJSONObject(i));
		}
	}

	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// what 0 comes only from commonThread's catch block, meaning the request or the JSON
			// parsing failed.
			case 0:
				dialog.cancel();
				Toast.makeText(AddFriend.this, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				dialog.cancel();
				// A reply whose success field is NO means no member matched the number; any other
				// reply counts as a match, and its id is passed to OtherInfo as other_id.
				if (ret.optString("success").equals("NO")) {
					Toast.makeText(AddFriend.this, "用户不存在", Toast.LENGTH_SHORT)
							.show();
				} else {
					Intent intent = new Intent(AddFriend.this, OtherInfo.class);
					intent.putExtra("other_id", ret.optString("id"));
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
				break;
			}
		}
	};
	class commonThread implements Runnable{
		public void run() {
		    try {
                if (ret_type.equals("object")) {
                    // The worker thread writes ret (or res) and only then posts the message, so
                    // the handler reads a filled result; a failure posts what=0, which closes the
                    // progress dialog and says the network failed.
                    ret = new JSONObject(DataService.AjaxPost(params, params.get("method")));
                } else {
                    res = new JSONArray(DataService.AjaxPost(params, params.get("method")));
                }
                Message m = new Message();
                // The code comes from the what parameter stored by sousuo, "1" for a search, so a
                // parsed reply is handled by case 1.
                m.what = Integer.parseInt(params.get("what"));
                mHandler.sendMessage(m);
            } catch (Exception e) {
                Message m = new Message();
                m.what = 0;
                mHandler.sendMessage(m);
                e.printStackTrace();
            }
		}
	}
	
	public void sousuo(View v){
		params = new HashMap<String, String>();
	    // The mobile text is sent exactly as typed, an empty field included; the server reply
	    // decides whether it matched.
	    params.put("mobile", et_mobile.getText().toString());
	    params.put("method","member_api/searchFriend/");
	    params.put("what","1");
	    // The dialog is indeterminate and not cancelable, so the user waits until mHandler cancels
	    // it in case 0 or 1.
	    dialog = ProgressDialog.show(AddFriend.this, "", "请稍后....", true, false);
	    new Thread(new commonThread()) .start();
	}
	
	public void SaoYiSao(View v){
		Intent intent = new Intent(this,CaptureActivity.class);
        AnimationUtil.setLayout(R.anim.push_left_in,R.anim.push_left_out);
		startActivity(intent);
	}
	

}
