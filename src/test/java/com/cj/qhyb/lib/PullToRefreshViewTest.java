package com.cj.qhyb.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshViewTest {
	PullToRefreshView view;
	int headerRefreshes, footerRefreshes, headerHeight, footerHeight;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new PullToRefreshView(activity);
		view.addView(new ListView(activity), new LinearLayout.LayoutParams(-1, -1));
		view.onFinishInflate(); // what the inflater calls for a layout's PullToRefreshView
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		view.setOnHeaderRefreshListener(v -> headerRefreshes++);
		view.setOnFooterRefreshListener(v -> footerRefreshes++);
		headerHeight = view.getChildAt(0).getHeight();
		footerHeight = view.getChildAt(2).getHeight();
	}

	@After
	public void tearDown() {
		PullToRefreshView.ifFooterLoading = true;
	}

	/** a finger from y to y+dy in two moves, then lifted; the header or footer moves by half the finger */
	void drag(int y, int dy) {
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		int[] ys = {y, y + dy / 2, y + dy, y + dy};
		for (int i = 0; i < 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 100, ys[i], 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	int headerTopMargin() {
		return ((ViewGroup.MarginLayoutParams) view.getChildAt(0).getLayoutParams()).topMargin;
	}

	@Test
	public void headerRefreshesOnlyWhenReleasedPastItsHeight() {
		drag(100, headerHeight); // header half out
		assertEquals(0, headerRefreshes);
		assertEquals(-headerHeight, headerTopMargin());

		drag(100, 3 * headerHeight);
		assertEquals(1, headerRefreshes);
		assertEquals(0, headerTopMargin());
		view.onHeaderRefreshComplete();
		assertEquals(-headerHeight, headerTopMargin());
	}

	@Test
	public void footerRefreshesOnlyWhileFooterLoading() {
		PullToRefreshView.ifFooterLoading = false;
		drag(400, -3 * (headerHeight + footerHeight));
		assertEquals(0, footerRefreshes);

		PullToRefreshView.ifFooterLoading = true;
		drag(400, -footerHeight); // footer half out
		assertEquals(0, footerRefreshes);
		drag(400, -3 * (headerHeight + footerHeight));
		assertEquals(1, footerRefreshes);
		assertEquals(0, headerRefreshes);
	}
}
