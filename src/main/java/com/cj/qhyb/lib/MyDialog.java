/*
 * Wraps an AlertDialog whose window gets the dialog_layout view, with a title, a message, a
 * replaceable content area and optional OK and Cancel buttons. The constructor shows the dialog at
 * once. Callers then set text, swap in content views and register the two listener interfaces,
 * which the buttons call when tapped. closeDialog cancels the dialog.
 */
package com.cj.qhyb.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cj.qhyb.R;

public class MyDialog {

	selectOkListener ok_listener;
	selectCancelListener cancel_listener;
	TextView tv_title;
	TextView tv_message;
	AlertDialog dlg;
	Window window;

	public MyDialog(Context context, boolean ifshowokbtn, boolean ifshowcancelbtn) {

		dlg = new AlertDialog.Builder(context).create();
		// show() runs before setContentView because AlertDialog installs its own content when it
		// is first shown; setting the layout afterwards keeps that step from replacing it.
		dlg.show();
		window = dlg.getWindow();
		window.setContentView(R.layout.dialog_layout);
		tv_title = (TextView) window.findViewById(R.id.title);
		tv_message = (TextView) window.findViewById(android.R.id.message);
		Button ok = (Button) window.findViewById(R.id.btn_ok);
		// The listener is read at click time, so setSelectOkListener must have been called before
		// the user taps OK, though it may come after construction.
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ok_listener.selectOk();
			}
		});

		Button cancel = (Button) window.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel_listener.selectCancel();
			}
		});
		// GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
		if (ifshowokbtn) {
			ok.setVisibility(View.VISIBLE);
		} else {
			ok.setVisibility(View.GONE);
		}
		if (ifshowcancelbtn) {
			cancel.setVisibility(View.VISIBLE);
		} else {
			cancel.setVisibility(View.GONE);
		}
	}

	// 性别选择对话框内容
	public void initSexDialog(View v, int height) {
		LinearLayout content_layout = (LinearLayout) window
				.findViewById(R.id.content);
		content_layout.removeAllViews();
		content_layout.addView(v);
		content_layout.getLayoutParams().height = height;
	}
	// 星座选择对话框内容
	public void initXZDialog(View v, int height) {
		LinearLayout content_layout = (LinearLayout) window
				.findViewById(R.id.content);
		content_layout.removeAllViews();
		content_layout.addView(v);
		content_layout.getLayoutParams().height = height;
	}
	

	public void closeDialog() {
		dlg.cancel();
	}

	public void setTitle(String msg) {
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText(msg);
	}

	public void setMessage(String msg) {
		tv_message.setVisibility(View.VISIBLE);
		tv_message.setText(msg);
	}

	public void setSelectOkListener(
			com.cj.qhyb.lib.MyDialog.selectOkListener selectOkListener) {
		ok_listener = selectOkListener;
	}

	public void setSelectCancelListener(
			com.cj.qhyb.lib.MyDialog.selectCancelListener selectCancelListener) {
		cancel_listener = selectCancelListener;
	}

	public interface selectOkListener {
		void selectOk();
	}

	public interface selectCancelListener {
		void selectCancel();
	}

}
