/*
 * Wraps one short-duration Toast whose view is the inflated toast_view layout showing the given
 * text; a position set through setGravity applies when show is next called.
 */
package com.cj.qhyb.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.qhyb.R;

public class ToastView {

	Toast toast;

	public ToastView(Context context, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.toast_view, null);
		TextView toast_text = (TextView) view.findViewById(R.id.toast_text);
		toast_text.setText(text);
		toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
	}

	public void setGravity(int gravity, int xOffset, int yOffset) {
		toast.setGravity(gravity, xOffset, yOffset);
	}

	public void show() {
		toast.show();
	}
}
