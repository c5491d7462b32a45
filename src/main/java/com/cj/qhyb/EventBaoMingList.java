/*
 * Lists the people signed up for one event, given by the eid intent extra. onCreate puts the
 * request into params: the eid, the endpoint under method, and the handler code under what. It
 * then starts commonThread, which posts that code to mHandler, and code 1 builds the list from
 * res. Tapping a row asks for confirmation and then calls that row's mobile number. Code 2, sent
 * by the adapter through parentHandler, opens OtherInfo for the id in arg1.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cj.qhyb.adapter.EventBaoMingListAdapter;
import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.lib.MyDialog;
import com.cj.qhyb.service.DataService;
import com.cj.qhyb.util.AnimationUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventBaoMingList extends Activity {

	ProgressDialog dialog;
	SharedPreferences pre;
	SharedPreferences.Editor editor;

	HashMap<String, String> params = new HashMap<String, String>();
	JSONObject ret;
	JSONArray res;
	TextView page_name;

	Intent intent;
	ImageView return_btn;

	String eid;
	EventBaoMingListAdapter adapter;
	ListView listView;

	MyDialog mydialog;
	JSONArray list_data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_chat);
		pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();

		eid = getIntent().getStringExtra("eid");

		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("报名人信息");

		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);

		listView = (ListView) findViewById(R.id.listView);
		dialog = ProgressDialog.show(this, "", "请稍后....", true, false);
		params = new HashMap<String, String>();
		params.put("what", "1");
		params.put("eid", eid);

		// In commonThread only the value "object" fills ret; any other value, such as this one,
		// fills res, which DrawList reads.
		ret_type = "array";
		// The endpoint path is read back from params, and it is sent along with the other entries,
		// what included.
		params.put("method", "mobile_active/getEventBaoming/");
		new Thread(new commonThread()).start();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	public void return_back(View v) {
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent;
			switch (msg.what) {
			case 0:
				dialog.cancel();
				break;
			case 1:
				dialog.cancel();
				DrawList();
				break;
			case 2:
				intent = new Intent(EventBaoMingList.this, OtherInfo.class);
				// arg1 carries the member id as an int, passed on as the string extra other_id.
				intent.putExtra("other_id", String.valueOf(msg.arg1));
				// The animations are only stored here; onPause applies them as the new screen
				// covers this one and then clears them.
				AnimationUtil.setLayout(R.anim.push_left_in,
						R.anim.push_left_out);
				startActivity(intent);
				break;
			}
		};
	};

	public void DrawList() {
		adapter = new EventBaoMingListAdapter(EventBaoMingList.this, res);
		adapter.parentHandler = mHandler;
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The number is read at tap time from res by row position, the same array the
				// adapter was built from.
				final String mobile = res.optJSONObject(position).optString(
						"mobile");
				new AlertDialog.Builder(EventBaoMingList.this)
						.setTitle("消息提示").setMessage("确定现在就打电话联系嘛？")
						.setPositiveButton("是", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent phoneIntent = new Intent(
										Intent.ACTION_CALL,
										Uri.parse("tel:" + mobile));
								EventBaoMingList.this.startActivity(phoneIntent);
							}
						}).setNegativeButton("否", null).show();
			}

		});
	}

	@Override
	protected void onPause() {
		// Applied only when both ids are nonzero, then cleared, so each setLayout call affects one
		// transition.
		if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			super.overridePendingTransition(AnimationUtil.ANIM_IN,
					AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}

	String ret_type = "object";
	String method = "";

	class commonThread implements Runnable {
		public void run() {
			try {
				if (ret_type.equals("object"))
					ret = new JSONObject(DataService.AjaxPost(params,
							params.get("method")));
				else
					res = new JSONArray(DataService.AjaxPost(params,
							params.get("method")));
				Message message = new Message();
				// The success code comes from the what entry, so the caller chooses the handler
				// case. A missing or non-numeric entry makes parseInt throw, and code 0 is posted
				// instead.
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
