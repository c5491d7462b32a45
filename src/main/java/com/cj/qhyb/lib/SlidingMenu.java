/*
 * Slides the second child sideways by the first child's width to uncover the first one. While it
 * is uncovered, every touch landing right of that width is taken here, and lifting the finger
 * there slides the content back. The open flag is the only state: showLeftView flips it and both
 * touch methods read it, so the layout must put the menu at index 0 and the content at index 1.
 */
package com.cj.qhyb.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 侧滑菜单：第一个子view是左边菜单(宽度由布局给出)，第二个是中间内容，盖在菜单上面。
 * showLeftView()把中间内容滑到右边露出菜单，再调用一次滑回；菜单打开时点中间内容也会关上。
 */
public class SlidingMenu extends FrameLayout {
	private boolean ifShowLeft = false;

	public SlidingMenu(Context context) {
		super(context);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// 中间内容接住所有触摸，菜单关着时点不到下面的菜单
		getChildAt(1).setClickable(true);
	}

	public void showLeftView() {
		ifShowLeft = !ifShowLeft;
		View center = getChildAt(1);
		center.animate().translationX(ifShowLeft ? getChildAt(0).getWidth() : 0).setDuration(300);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 菜单打开时，落在中间内容上的触摸由这里处理
		return ifShowLeft && ev.getX() >= getChildAt(0).getWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean onCenter = ifShowLeft && event.getX() >= getChildAt(0).getWidth();
		if (onCenter && event.getAction() == MotionEvent.ACTION_UP) {
			showLeftView();
		}
		return onCenter;
	}
}
