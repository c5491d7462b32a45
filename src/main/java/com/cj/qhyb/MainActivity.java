/*
 * Home screen that hosts a SlidingMenu. LeftFragment and CenterFragment are placed in their frames
 * in one transaction on every onCreate. showLeft is public so that fragments or other code holding
 * this activity can toggle the menu.
 */
package com.cj.qhyb;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.cj.qhyb.lib.SlidingMenu;

/**
 * 首页：侧滑菜单，左边是菜单(LeftFragment)，中间是活动列表(CenterFragment)。
 */
public class MainActivity extends FragmentActivity {

	SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mSlidingMenu = (SlidingMenu) findViewById(R.id.slidingMenu);

		// replace rather than add keeps a single fragment in each frame even when onCreate runs
		// again.
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.replace(R.id.left_frame, new LeftFragment());
		t.replace(R.id.center_frame, new CenterFragment());
		t.commit();
	}

	// 打开左边菜单，已打开时关上
	public void showLeft() {
		mSlidingMenu.showLeftView();
	}
}
