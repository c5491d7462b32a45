/*
 * Edits one profile text field, either the signature or the nickname, chosen by the "field" extra
 * and prefilled from "content". The page title comes from the "page_name" extra. For the
 * signature, a counter shows how many of 30 characters are left and trims typing beyond that. With
 * action "setuserinfo", submit checks the input and fills object_params with the text, the stored
 * user id and the endpoint, then shows a progress dialog and posts the request on a worker thread.
 * mHandler gets 1 for a saved signature or 2 for a saved nickname and returns the text to the
 * caller with result code 2; on 0 it only closes the dialog.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.qhyb.adapter.ZZTestAdapter;
import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.lib.MyDialog;
import com.cj.qhyb.service.DataService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPost extends Activity implements View.OnClickListener {
	ProgressDialog dialog;
	MyDialog mydialog;
	HashMap<String, String> object_params;
	HashMap<String, String> params = new HashMap<String, String>();
	String method;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	String user_id;
	String action;
	String field;
	String content;
	JSONArray list_data; // 定义一个JSONArray用来装json数组
	JSONArray res; // 定义一个JSONArray用来装json数组
	JSONObject ret; // 定义一个jsonObject用来装单个json对象
	Intent intent;
	TextView page_name;
	ImageView return_btn;
	TextView sub_btn;
	ZZTestAdapter adapter;
	EditText content_et;
	TextView content_num;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_post);
		intent = getIntent();
		// These extras set up the page; field decides which profile value is edited and sent.
		method = intent.getStringExtra("method");
		action = intent.getStringExtra("action");
		field = intent.getStringExtra("field");
		content = intent.getStringExtra("content");
		pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");
		intent = getIntent();

		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText(intent.getStringExtra("page_name"));
		return_btn = (ImageView) findViewById(R.id.return_btn);
		sub_btn = (TextView) findViewById(R.id.sub_btn);
		return_btn.setVisibility(View.VISIBLE);
		sub_btn.setVisibility(View.VISIBLE);
		sub_btn.setOnClickListener(this);
		content_num = (TextView) findViewById(R.id.content_num);
		content_et = (EditText) findViewById(R.id.my_content_et);
		// With no field, the box starts empty and no counter is attached.
		if (field != null) {
			content_et.setText(content);
			if (field.equals("signature")) {
				// Initial characters left: a prefilled "hello" shows 25.
				content_num.setText(String.valueOf(30
						- content_et.getText().length()));
				content_et.addTextChangedListener(new TextWatcher() {
					// Keeps the CharSequence passed to beforeTextChanged; afterTextChanged
					// measures its length.
					private CharSequence text;
					private int selectionStart;
					private int selectionEnd;
					private boolean isEdit = true;

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						text = s;
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {

						selectionStart = content_et.getSelectionStart();
						selectionEnd = content_et.getSelectionEnd();

						// At 31 characters this would show -1, so the branch below overwrites it
						// with "0".
						content_num.setText(String.valueOf(30 - text.length()));

						// Above 30 characters, the character just before the cursor is removed and
						// the text and cursor are put back.
						if (text.length() > 30) {
							content_num.setText("0");
							Toast.makeText(MyPost.this, "签名最大长度为30个字符",
									Toast.LENGTH_SHORT).show();
							// With a plain cursor at 31, this deletes from 30 to 31, which is the
							// character just typed.
							s.delete(selectionStart - 1, selectionEnd);
							int tempSelection = selectionStart;
							// Setting the text runs this watcher again on the shortened text.
							content_et.setText(s);
							content_et.setSelection(tempSelection);
						}
					}
				});
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		MyPost.this.overridePendingTransition(R.anim.back_left_in,
				R.anim.back_left_out);
	}

	public void return_back(View v) {
		finish();
		MyPost.this.overridePendingTransition(R.anim.back_left_in,
				R.anim.back_left_out);
	}

	// 设置handler对象
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// A failure only closes the dialog; the page and the typed text stay as they are.
				dialog.cancel();
				break;
			case 1:// 签名修改成功，返回结果
				dialog.cancel();
				Intent data = new Intent();
				data.putExtra("signature", content_et.getText().toString());
				// The caller gets result code 2 with the new text under the "signature" key.
				MyPost.this.setResult(2, data);
				finish();
				MyPost.this.overridePendingTransition(R.anim.back_left_in,
						R.anim.back_left_out);
				break;
			case 2:// 昵称修改成功，返回结果
				dialog.cancel();
				// Reuses the intent field, replacing the launching intent, to carry the "nickname"
				// result.
				intent = new Intent();
				intent.putExtra("nickname", content_et.getText().toString());
				MyPost.this.setResult(2, intent);
				finish();
				MyPost.this.overridePendingTransition(R.anim.back_left_in,
						R.anim.back_left_out);
				break;
			default:
				break;
			}
		}
	};

	public void DrawList() {
		for (int i = 0; i < list_data.length(); i++) {

			JSONObject item = list_data.optJSONObject(i);
			adapter.addObject(item);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sub_btn:
			// Only the "setuserinfo" action sends anything; other actions ignore the tap.
			if (action.equals("setuserinfo")) {
				object_params = new HashMap<String, String>();
				// The signature is sent without a length check here; only the watcher above limits
				// it while typing.
				if (field.equals("signature")) {
					object_params.put("signature", content_et.getText()
							.toString());
					object_params.put("id", user_id);
					object_params.put("method", "member_api/editMemberInfo/");
					// Becomes the handler code on success, selecting the signature branch.
					object_params.put("what", "1");
					dialog = ProgressDialog.show(MyPost.this, "", "请稍后....",
							true, false);
					new Thread(new commonThread()).start();
				} else if (field.equals("nickname")) {
					// Nickname length must be 2 to 8 inclusive. "ab" passes, but one character or
					// nine characters show a toast and send no request.
					if (content_et.getText().toString().length() < 2
							|| content_et.getText().toString().length() > 8) {
						Toast.makeText(MyPost.this, "昵称长度2-8位", Toast.LENGTH_SHORT)
								.show();
					} else {
						object_params.put("nickname", content_et.getText()
								.toString());
						object_params.put("id", user_id);
						object_params.put("method", "member_api/editMemberInfo/");
						// Code 2 selects the nickname branch in the handler.
						object_params.put("what", "2");
						dialog = ProgressDialog.show(MyPost.this, "", "请稍后....",
								true, false);
						new Thread(new commonThread()).start();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	// 单独创建一个请求参数为Map<String,String>,响应格式为JsonObject对象的线程类
	class commonThread implements Runnable {
		@Override
		public void run() {
			try {
				// The reply must parse as a JSON object; a network or parse error sends code 0.
				ret = new JSONObject(DataService.AjaxPost(object_params,
						object_params.get("method")));
				Message message = new Message();
				// The "what" value, "1" or "2", chooses which handler branch returns the result.
				message.what = Integer.parseInt(object_params
						.get("what"));
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}

	// 单独创建一个请求参数为Map<String,String>,响应格式为JsonArray对象的线程类
	class commonThreadArray implements Runnable {
		@Override
		public void run() {
			try {
				// Works like commonThread, but reads params and stores the reply as a JSON array
				// in res.
				res = new JSONArray(DataService.AjaxPost(params,
						params.get("method")));
				Message message = new Message();
				message.what = Integer.parseInt(params.get("what"));
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}

}
