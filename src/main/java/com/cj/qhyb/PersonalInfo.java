/*
 * Shows the signed-in user's profile and lets them edit avatar, nickname, signature, sex, zodiac
 * sign and birthday. onCreate reads user_id from preferences, builds the sex and zodiac option
 * lists from inline JSON, shows a progress dialog and starts getUserInfo on a worker thread. The
 * worker runnables post Message codes to mHandler, which runs on the UI thread: 0 for failure, 1
 * when the info has loaded, 3 when sex is saved and 4 when the zodiac is saved. Nickname and
 * signature edits happen in MyPost and the avatar in SelectPicActivity, and their results come
 * back through onActivityResult. userinfo, sex, xinzuo, the birthday fields, dialog and
 * common_params are shared between the UI thread and the workers.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.qhyb.adapter.PopCategoryAdapter;
import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.lib.MyDialog;
import com.cj.qhyb.lib.ToastView;
import com.cj.qhyb.service.DataService;
import com.cj.qhyb.util.AnimationUtil;
import com.cj.qhyb.util.AsyncImageLoad;
import com.cj.qhyb.util.Sys_Config;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfo extends Activity {
	/**
	 * sex holds the server code "0" or "1" and xinzuo the zodiac name shown; SetUserInfo and the
	 * pick dialogs overwrite both, and the workers read them.
	 */
	String user_id, sex = "0", xinzuo = "摩羯座";
	String user_name, email_phone;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	HashMap<String, String> params;
	HashMap<String, String> common_params;
	HashMap<String, String> infoparams;
	ProgressDialog dialog;

	JSONArray sex_list, xinzuo_list;
	/**
	 * userinfo is written on worker threads and read by SetUserInfo, the nickname and signature
	 * launchers and mHandler's failure case.
	 */
	JSONObject res, userinfo;

	ImageView return_btn, user_avatar;
	TextView page_name, personal_information_sex,
			tv_birthday, tv_username, tv_nickname, tv_xingzuo, tv_signature,
			tv_city, tv_email, tv_height, tv_job;
	/**
	 * These seed DatePickerDialog; both SetUserInfo and onDateSet leave month zero-based, so only
	 * the displayed and uploaded text adds one back.
	 */
	private int year;
	private int month;
	private int day;

	PopCategoryAdapter pop_adapter;
	LayoutInflater inflater;
	String user_head;
	AsyncImageLoad asyncImageLoad;

	MyDialog my_dialog;
	/**
	 * Sizes the pick dialogs: a third of it for sex, half for the zodiac list.
	 */
	float screen_height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.personal_information_layout);
		return_btn = (ImageView) this.findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);

		screen_height = Sys_Config.getScreenHeight(this);

		user_avatar = (ImageView) this.findViewById(R.id.user_avatar);
		tv_username = (TextView) this.findViewById(R.id.tv_username);
		tv_nickname = (TextView) this.findViewById(R.id.tv_nickname);
		tv_xingzuo = (TextView) this.findViewById(R.id.tv_xingzuo);
		tv_signature = (TextView) this.findViewById(R.id.tv_signature);
		tv_birthday = (TextView) this.findViewById(R.id.tv_birthday);
		personal_information_sex = (TextView) this
				.findViewById(R.id.personal_information_sex);

		page_name = (TextView) this.findViewById(R.id.page_name);
		page_name.setText("个人资料");

		pre = PersonalInfo.this.getSharedPreferences(
				"com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
		// With no stored user this is the empty string, and requests are still sent with that id.
		user_id = pre.getString("user_id", "");

		pop_adapter = new PopCategoryAdapter(this);
		inflater = PersonalInfo.this.getLayoutInflater();

		// Order matters: index 0 is 男 with code "0" and index 1 is 女 with code "1", which
		// sexChange relies on when it maps sex to a preselected row; org.json accepts the single
		// quotes.
		String sJson = "[{'cat_name':'男','sex':'0'},{'cat_name':'女','sex':'1'}]";
		String xJson = "[{'cat_name':'白羊座'},{'cat_name':'金牛座'},{'cat_name':'双子座'},{'cat_name':'巨蟹座'},{'cat_name':'狮子座'},{'cat_name':'处女座'},{'cat_name':'天秤座'},{'cat_name':'天蝎座'},{'cat_name':'射手座'},{'cat_name':'魔羯座'},{'cat_name':'水瓶座'},{'cat_name':'双鱼座'}]";
		try {
			sex_list = new JSONArray(sJson);
			xinzuo_list = new JSONArray(xJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// month is kept zero-based, as DatePickerDialog expects
		final Calendar cal = Calendar.getInstance();
		this.year = cal.get(Calendar.YEAR);
		this.month = cal.get(Calendar.MONTH);
		this.day = cal.get(Calendar.DAY_OF_MONTH);

		// This progress dialog cannot be cancelled and stays up until mHandler receives code 0 or
		// 1 from getUserInfo.
		dialog = ProgressDialog.show(PersonalInfo.this, "", "请稍后....", true,
				false);
		new Thread(new getUserInfo()).start();
	}

	public void onResume() {
		super.onResume();
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Result code 1 is checked whatever the request code was, and the new image path is read
		// from the "portrait" preference rather than from the Intent.
		switch (resultCode) {
		case 1:
			ToastView toast = new ToastView(PersonalInfo.this, "头像更新成功");
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			asyncImageLoad = new AsyncImageLoad(PersonalInfo.this, user_avatar,
					15);
			asyncImageLoad.loadImage(Sys_Config.web_root
					+ pre.getString("portrait", ""));
			break;
		default:
		}

		// Request codes match the launchers: 2 comes from setSign and 3 from changeNick, with the
		// new text returned as an extra named after the field.
		switch (requestCode) {
		case 2:
			if (data != null) {
				ToastView toast = new ToastView(PersonalInfo.this, "签名修改成功");
				toast.show();
				tv_signature.setText(data.getStringExtra("signature"));
			}
			break;
		case 3:
			if (data != null) {
				ToastView toast = new ToastView(PersonalInfo.this, "昵称修改成功");
				toast.show();
				tv_nickname.setText(data.getStringExtra("nickname"));
			}
			break;
		default:

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs on the UI thread from mHandler case 1, after getUserInfo has filled userinfo; optString
	 * gives "" for missing keys.
	 */
	public void SetUserInfo() {
		user_head = userinfo.optString("thumb");
		asyncImageLoad = new AsyncImageLoad(this, user_avatar, 15);
		asyncImageLoad
				.loadImage(Sys_Config.web_root + user_head);

		sex = userinfo.optString("sex");
		xinzuo = userinfo.optString("xinzuo");
		tv_xingzuo.setText(xinzuo);
		// When birth_year is present, month and day must also be numeric or parseInt throws; for
		// example birth_month "3" displays "1990-3-15", then month becomes 2 so the picker opens
		// at March.
		if (!userinfo.optString("birth_year").equals("")) {
			year = Integer.parseInt(userinfo.optString("birth_year"));
			month = Integer.parseInt(userinfo.optString("birth_month"));
			day = Integer.parseInt(userinfo.optString("birth_day"));
			tv_birthday.setText(year + "-" + month + "-" + day);
			month = month - 1;
		}
		// Any code other than "0" or "1" is shown as the raw string.
		if (sex.equals("0"))
			personal_information_sex.setText("男");
		else if (sex.equals("1"))
			personal_information_sex.setText("女");
		else
			personal_information_sex.setText(sex);
		tv_username.setText(userinfo.optString("mobile"));
		tv_nickname.setText(userinfo.optString("nickname"));
		tv_xingzuo.setText(xinzuo);
		// An empty signature leaves the layout's own text in place.
		if (!userinfo.optString("signature").equals("")) {
			tv_signature.setText(userinfo.optString("signature"));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		PersonalInfo.this.finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);

	}

	public void return_back(View v) {
		PersonalInfo.this.finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);

	}

	protected void onPause() {
		// If AnimationUtil holds non-zero in and out animation ids, they are applied once and then
		// cleared, so later pauses use the default transition.
		if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			super.overridePendingTransition(AnimationUtil.ANIM_IN,
					AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}

		super.onPause();
	}

	/**
	 * commit writes synchronously, so "select_pic_operate" is stored before the picker starts with
	 * request code 1.
	 */
	public void changeAvatar(View v) {
		Intent intent = new Intent(PersonalInfo.this, SelectPicActivity.class);

		editor.putString("select_pic_operate", "edit_head");
		editor.commit();

		startActivityForResult(intent, 1);

	}

	/**
	 * MyPost gets the API method, the field name and its current value, so userinfo must already
	 * be loaded; the result returns under request code 3.
	 */
	public void changeNick(View v) {
		Intent intent = new Intent(PersonalInfo.this, MyPost.class);
		intent.putExtra("page_name", "修改昵称");
		intent.putExtra("method", "member_api/editMemberInfo/");
		intent.putExtra("field", "nickname");
		intent.putExtra("content", userinfo.optString("nickname"));
		intent.putExtra("action", "setuserinfo");
		startActivityForResult(intent, 3);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	public void setSign(View v) {
		Intent intent = new Intent(PersonalInfo.this, MyPost.class);
		intent.putExtra("page_name", "设置签名");
		intent.putExtra("method", "member_api/editMemberInfo/");
		intent.putExtra("field", "signature");
		intent.putExtra("content", userinfo.optString("signature"));
		intent.putExtra("action", "setuserinfo");
		startActivityForResult(intent, 2);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	public void goEWM(View v){
		Intent intent = new Intent(PersonalInfo.this, MyEWM.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * pop_adapter is shared with setXZ, so emptyList clears the previous options before the sex
	 * rows are added.
	 */
	public void sexChange(View v) {
		pop_adapter.emptyList();
		View list_dialog_view = inflater.inflate(R.layout.list_dialog, null);
		((TextView) list_dialog_view.findViewById(R.id.list_dlg_title)).setText("请选择性别");
		ListView dialog_list = (ListView) list_dialog_view
				.findViewById(R.id.dialoglist);
		dialog_list.setAdapter(pop_adapter);

		for (int i = 0; i < sex_list.length(); ++i) {
			JSONObject item = sex_list.optJSONObject(i);
			pop_adapter.addObject(item);
		}

		my_dialog = new MyDialog(this, false, true);
		int pop_window_height = (int) (screen_height / 3);
		my_dialog.initSexDialog(list_dialog_view, pop_window_height);
		my_dialog.setSelectCancelListener(new OnSelectCancelListener());
		// The preselected row follows the current code; for an unknown code, -1 is passed.
		if (sex.equals("0"))
			pop_adapter.setSelected(0);
		else if (sex.equals("1"))
			pop_adapter.setSelected(1);
		else
			pop_adapter.setSelected(-1);
		dialog_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						pop_adapter.setSelected(position);
						// sex is updated before the request so that updateSexThread sends the new
						// code and mHandler case 3 shows its label.
						sex = sex_list.optJSONObject(position).optString(
								"sex");
						dialog = ProgressDialog.show(PersonalInfo.this, "",
								"请稍后....", true, false);
						new Thread(new updateSexThread()).start();
						my_dialog.closeDialog();// 关闭对话框
					}
				});
	}

	/**
	 * Opens at the loaded birthday, or at today's date if none was loaded.
	 */
	public void birthdayChange(View v) {
		new DatePickerDialog(this, Datelistener, year,
				month, day).show();
	}

	public void setXZ(View v) {
		pop_adapter.emptyList();
		View list_dialog_view = inflater.inflate(R.layout.list_dialog, null);
		((TextView) list_dialog_view.findViewById(R.id.list_dlg_title)).setText("请选择星座");
		ListView dialog_list = (ListView) list_dialog_view
				.findViewById(R.id.dialoglist);
		dialog_list.setAdapter(pop_adapter);

		for (int i = 0; i < xinzuo_list.length(); ++i) {
			JSONObject item = xinzuo_list.optJSONObject(i);
			pop_adapter.addObject(item);
		}

		my_dialog = new MyDialog(PersonalInfo.this, false, true);
		int pop_window_height = (int) (screen_height / 2);
		Log.v("a", "aaaaaapop_width" + pop_window_height);
		my_dialog.initXZDialog(list_dialog_view, pop_window_height);
		my_dialog.setSelectCancelListener(new OnSelectCancelListener());

		dialog_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						pop_adapter.setSelected(position);
						xinzuo = xinzuo_list.optJSONObject(position).optString(
								"cat_name");
						dialog = ProgressDialog.show(PersonalInfo.this, "",
								"请稍后....", true, false);

						// A fresh map is built for each pick; commonThread echoes "what" back as
						// the Message code, so case 4 shows the new zodiac sign.
						common_params = new HashMap<String, String>();
						common_params.put("what", "4");
						common_params.put("id", user_id);
						common_params.put("xinzuo", xinzuo);

						new Thread(new commonThread()).start();
						my_dialog.closeDialog();// 关闭对话框
					}
				});
	}

	class OnSelectCancelListener implements MyDialog.selectCancelListener {
		@Override
		public void selectCancel() {
			my_dialog.closeDialog();// 关闭对话框
		}
	}

	/**
	 * A success posts 1; any exception, including a response that is not valid JSON, posts 0.
	 */
	class getUserInfo implements Runnable {
		public void run() {
			try {
				params = new HashMap<String, String>();

				params.put("id", user_id);

				userinfo = new JSONObject(DataService.AjaxPost(params, "member_api/getMemberInfo/"));

				Message m = new Message();
				m.what = 1;
				mHandler.sendMessage(m);
			} catch (Exception e) {
				Message m = new Message();
				m.what = 0;
				mHandler.sendMessage(m);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the map to editMemberInfo and replaces userinfo with the parsed response, then reports
	 * using the Message code taken from the map's "what" entry.
	 */
	class commonThread implements Runnable {
		HashMap<String, String> p = common_params; // this request's map, not one a later edit puts there
		public void run() {
			try {
				userinfo = new JSONObject(DataService.AjaxPost(
						p, "member_api/editMemberInfo/"));

				Message m = new Message();
				// For example, the zodiac map carries "4", so mHandler receives 4; a map without
				// "what" makes parseInt throw, which posts 0.
				m.what = Integer.parseInt(p.get("what"));
				mHandler.sendMessage(m);
			} catch (Exception e) {
				Message m = new Message();
				m.what = 0;
				mHandler.sendMessage(m);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends only id and sex, ignores the response body, and posts 3 on success.
	 */
	class updateSexThread implements Runnable {
		public void run() {
			try {
				params = new HashMap<String, String>();

				params.put("id", user_id);
				params.put("sex", sex);

				DataService.AjaxPost(params, "member_api/editMemberInfo/");

				Message m = new Message();
				m.what = 3;
				mHandler.sendMessage(m);
			} catch (Exception e) {
				Message m = new Message();
				m.what = 0;
				mHandler.sendMessage(m);
				e.printStackTrace();
			}
		}
	}

	private DatePickerDialog.OnDateSetListener Datelistener = new DatePickerDialog.OnDateSetListener() {

		// The picker's month is zero-based and stored as given; picking 5 March 1990 stores month
		// 2 and shows "1990-3-5".
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			PersonalInfo.this.year = year;
			PersonalInfo.this.month = monthOfYear;
			PersonalInfo.this.day = dayOfMonth;

			tv_birthday.setText(PersonalInfo.this.year + "-"
					+ (PersonalInfo.this.month + 1) + "-"
					+ PersonalInfo.this.day);

			// "5" becomes the Message code that commonThread posts; no progress dialog is shown
			// for this save.
			common_params = new HashMap<String, String>();
			common_params.put("what", "5");
			common_params.put("id", user_id);
			common_params.put("birthday", PersonalInfo.this.year + "-"
					+ (PersonalInfo.this.month + 1) + "-"
					+ PersonalInfo.this.day);

			new Thread(new commonThread()).start();

		}
	};

	/**
	 * The handler is created while the activity is constructed on the UI thread, so messages from
	 * worker threads run on the main looper; each case cancels the progress dialog shown before
	 * its thread started.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				dialog.cancel();
				Toast.makeText(PersonalInfo.this, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
				if (userinfo == null) // the user info never came, and the nickname and signature rows read it
					return_back(null);
				break;
			case 1:
				dialog.cancel();
				SetUserInfo();
				break;
			case 3:
				dialog.cancel();
				// For any other code the previous text stays.
				if (sex.equals("0"))
					personal_information_sex.setText("男");
				else if (sex.equals("1"))
					personal_information_sex.setText("女");
				break;
			case 4:
				dialog.cancel();
				tv_xingzuo.setText(xinzuo);
				break;
			}
		}
	};
}
