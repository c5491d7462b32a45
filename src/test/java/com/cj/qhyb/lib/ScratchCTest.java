package com.cj.qhyb.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.support.v4.view.ViewPager;

import com.cj.qhyb.R;
import com.cj.qhyb.adapter.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchCTest {
	void tap(View v, float x, float y, int a) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, a, x, y, 0));
	}
	@Test
	public void slidingAndLetters() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		a.setContentView(R.layout.main);
		shadowOf(Looper.getMainLooper()).idle();
		SlidingMenu m = (SlidingMenu) a.findViewById(R.id.slidingMenu);
		View center = m.getChildAt(1);
		System.out.println("menu w " + m.getChildAt(0).getWidth() + " total " + m.getWidth());
		m.showLeftView();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		System.out.println("open tx " + center.getTranslationX());
		tap(m, m.getWidth() - 10, 100, MotionEvent.ACTION_DOWN);
		tap(m, m.getWidth() - 10, 100, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		System.out.println("closed tx " + center.getTranslationX());

		CharacterListView c = new CharacterListView(a);
		c.setB(new String[]{"#","A","B","C"});
		a.setContentView(c, new FrameLayout.LayoutParams(40, 400));
		shadowOf(Looper.getMainLooper()).idle();
		final List<String> got = new ArrayList<>();
		c.setOnTouchingLetterChangedListener(s -> got.add(s));
		tap(c, 10, 10, MotionEvent.ACTION_DOWN);
		tap(c, 10, 20, MotionEvent.ACTION_MOVE);
		tap(c, 10, 150, MotionEvent.ACTION_MOVE);
		tap(c, 10, 390, MotionEvent.ACTION_MOVE);
		tap(c, 10, 390, MotionEvent.ACTION_UP);
		System.out.println("letters " + got + " h=" + c.getHeight());

		TXLAdapter t = new TXLAdapter(a, new JSONArray("[{pinyin:'A',user:{nickname:'a1',thumb:'',signature:'s'}},{pinyin:'A',user:{nickname:'a2',thumb:''}},{pinyin:'B',user:{nickname:'b',thumb:''}}]"), null);
		FrameLayout p = new FrameLayout(a);
		for (int i = 0; i < 3; i++) { View r = t.getView(i, null, p); TextView l = (TextView) r.findViewById(R.id.title); System.out.println("txl " + i + " " + (l.getVisibility()==View.VISIBLE) + l.getText()); }

		GalleryAdapter g = new GalleryAdapter(a, 320);
		g.setImageType("local_image"); g.ifFullScreen(true, 480);
		g.addObject(new JSONObject("{'image_url':'2130837611'}"));
		android.widget.ImageView iv = (android.widget.ImageView) g.getView(0, null, p);
		System.out.println("gallery " + shadowOf(iv.getDrawable()).getCreatedFromResId());

		ViewPager vp = new ViewPager(a);
		FlashAdapter f = new FlashAdapter(a, 320, 200);
		vp.setAdapter(f);
		a.setContentView(vp);
		f.addObject(new JSONObject("{image:''}"));
		f.addObject(new JSONObject("{image:''}"));
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("pager children " + vp.getChildCount());
	}
}
