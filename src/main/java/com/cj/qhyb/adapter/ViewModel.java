/*
 * Holds one view handed in at construction and returns it unchanged.
 */
package com.cj.qhyb.adapter;

import android.view.View;

/**
 * 首页四图广告的一格
 */
public class ViewModel {
	private View view1;

	public ViewModel(View view1) {
		this.view1 = view1;
	}

	public View getView1() {
		return view1;
	}
}
