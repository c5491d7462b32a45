package com.cj.qhyb;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.qhyb.lib.ExitApplication;
import com.igexin.sdk.PushManager;

/**
 * 主框架：底部五个标签(首页、附近、发布、喝友、商家)，选中的标签页显示在上面的内容区。
 */
@SuppressWarnings("deprecation")
public class MainActivityTab extends ActivityGroup implements View.OnClickListener {

	FrameLayout container;
	RelativeLayout[] footer_rel = new RelativeLayout[5];
	TextView[] footer_text = new TextView[5];
	/**
	 * Static so other pages can update the badge through mHandler. It is null until onCreate, and
	 * the handler checks for that.
	 */
	static TextView msg_num;
	/**
	 * The arrays are parallel: index i is the same tab in tab_class, rel_ids, text_ids and the
	 * footer views.
	 */
	Class<?>[] tab_class = { MainActivity.class, NearEvent.class, FaBu.class, HeYou.class, Brand.class };
	int[] rel_ids = { R.id.footer_rel1, R.id.footer_rel2, R.id.footer_rel3, R.id.footer_rel4, R.id.footer_rel5 };
	int[] text_ids = { R.id.footer_text1, R.id.footer_text2, R.id.footer_text3, R.id.footer_text4, R.id.footer_text5 };

	/*
	 * what=1: 喝友页的未读总数(arg1)，为0时隐藏角标；what=2: 收到推送的聊天消息，角标加一
	 */
	public static Handler mHandler = new Handler(Looper.getMainLooper()) {
		// Bound to the main looper, so messages sent from any thread update the badge on the UI
		// thread.
		public void handleMessage(Message msg) {
			if (msg_num == null)
				return;
			switch (msg.what) {
			case 1:
				if (msg.arg1 > 0) {
					msg_num.setText(String.valueOf(msg.arg1));
					msg_num.setVisibility(View.VISIBLE);
				} else {
					msg_num.setVisibility(View.GONE);
				}
				break;
			case 2:
				// The count is read back from the badge text, and a hidden badge counts as 0. For
				// example, "3" becomes "4", and hidden becomes "1".
				int shown = msg_num.getVisibility() == View.VISIBLE ? Integer.parseInt(msg_num.getText().toString()) : 0;
				msg_num.setText(String.valueOf(shown + 1));
				msg_num.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab);

		container = (FrameLayout) findViewById(R.id.main);
		msg_num = (TextView) findViewById(R.id.msg_num);
		for (int i = 0; i < 5; i++) {
			footer_rel[i] = (RelativeLayout) findViewById(rel_ids[i]);
			footer_rel[i].setOnClickListener(this);
			footer_text[i] = (TextView) findViewById(text_ids[i]);
		}

		// Login.saveUser initializes the push SDK again after a login.
		PushManager.getInstance().initialize(getApplicationContext());

		showTab(0);
	}

	public void showTab(int index) {
		for (int i = 0; i < 5; i++) {
			footer_text[i].setTextColor(Color.parseColor(i == index ? "#2D9A9F" : "#888888"));
			footer_rel[i].setBackgroundColor(Color.parseColor(i == index ? "#E8F5F5" : "#F7F7F7"));
		}
		Intent intent = new Intent(this, tab_class[index]);
		// The id is the class's simple name, so switching back to a tab reuses the activity
		// already started under that id.
		View view = getLocalActivityManager().startActivity(tab_class[index].getSimpleName(), intent).getDecorView();
		container.removeAllViews();
		container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void onClick(View v) {
		// Clicks on ids outside rel_ids do nothing.
		for (int i = 0; i < 5; i++) {
			if (v.getId() == rel_ids[i])
				showTab(i);
		}
	}
}
