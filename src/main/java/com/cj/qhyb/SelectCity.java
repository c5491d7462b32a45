/*
 * Lets the user pick a city. The city list is fetched from mobile_active/getCityList/ on a worker
 * thread behind a modal dialog, and DrawList shows it. Picking a row writes its id, name and
 * province into static fields of CenterFragment and into the preferences, then sets result 1 and
 * closes. The current city at the top comes from the saved "city" value and is empty before any
 * choice.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.service.DataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectCity extends Activity {

	TextView page_name, current_city_value;
	ImageView return_btn;
	ListView listView;
	SharedPreferences pre;
	/**
	 * One editor is kept for the activity's life, and each selection commits through it.
	 */
	SharedPreferences.Editor editor;
	ProgressDialog dialog;
	/**
	 * Server list; list positions map one-to-one onto its indexes because DrawList adds a row for
	 * every element in order.
	 */
	JSONArray res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_city);
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("选择城市");
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);

		pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);
		editor = pre.edit();

		current_city_value = (TextView) findViewById(R.id.current_city_value);
		current_city_value.setText(pre.getString("city", ""));

		listView = (ListView) findViewById(R.id.choose_city_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject item = res.optJSONObject(position);
				// The static fields carry the new city at once, while the preference values
				// written next keep it for later launches.
				CenterFragment.city_id = item.optString("id");
				CenterFragment.city = item.optString("cityName");
				CenterFragment.province = item.optString("province");
				editor.putString("city_id", CenterFragment.city_id);
				editor.putString("city", CenterFragment.city);
				editor.putString("province", CenterFragment.province);
				editor.commit();
				// Result code 1 marks a choice; leaving by back or the return button sets no
				// result, so the caller gets RESULT_CANCELED.
				setResult(1);
				finish();
				overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
			}
		});

		dialog = ProgressDialog.show(SelectCity.this, "", "请稍后....", true, false);
		new Thread(new getCityListThread()).start();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	public void return_back(View v) {
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	/**
	 * Maps each city object to a one-key row whose "cityName" fills R.id.title in city_adapte; a
	 * missing name shows as empty.
	 */
	public void DrawList() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < res.length(); i++) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("cityName", res.optJSONObject(i).optString("cityName"));
			list.add(row);
		}
		listView.setAdapter(new SimpleAdapter(this, list, R.layout.city_adapte,
				new String[] { "cityName" }, new int[] { R.id.title }));
	}

	class getCityListThread implements Runnable {
		public void run() {
			try {
				// No parameters are sent; the reply must be a JSON array, or the load reports a
				// network failure.
				res = new JSONArray(DataService.AjaxPost(new HashMap<String, String>(), "mobile_active/getCityList/"));
				Message m = new Message();
				m.what = 1;
				mHandler.sendMessage(m);
			} catch (Exception ex) {
				Message m = new Message();
				m.what = 0;
				mHandler.sendMessage(m);
				ex.printStackTrace();
			}
		}
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			dialog.cancel();
			switch (msg.what) {
			case 0:
				Toast.makeText(SelectCity.this, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				DrawList();
				break;
			}
		}
	};
}
