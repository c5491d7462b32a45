/*
 * Bottom pop-up that confirms deleting a chosen picture: the delete button sets result code 3
 * before closing, while cancel or any touch that reaches the activity closes it with no result
 * set.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.cj.qhyb.lib.ExitApplication;

/**
 * 删除已选图片(底部弹出)：删除返回结果3，取消直接关闭。
 */
public class DelPicActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_del_popupwindow);
		findViewById(R.id.btn_photo_del).setOnClickListener(this);
		findViewById(R.id.btn_photo_add_cancel).setOnClickListener(this);
	}

	// 点弹出框以外的地方关闭
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		// The cancel button finishes without setResult, so the caller receives RESULT_CANCELED.
		if (v.getId() == R.id.btn_photo_del)
			setResult(3);
		finish();
	}
}
