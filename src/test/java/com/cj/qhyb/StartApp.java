package com.cj.qhyb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ContentHandler;
import java.net.Socket;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host does (only the README's start command runs this class): the backend
 * stand-in on Sys_Config's port 8087 (started here if nothing answers there, stopped again at the end),
 * KaiPin from the launcher, the splash, the guide swiped to its last page (every run here is a first
 * run), then MainActivityTab's 首页 with a location fix in 杭州. It saves 首页 as it first shows to
 * target/start-home.png and the screen it ends on (3 s later the home page opens its left menu) to
 * target/start-screen.png, and prints the texts shown on each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	/** Lets time pass in 10 ms frames, in step with the worker threads (a Gallery fling reposts itself until its time is up). */
	static void idle(long millis) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long t = 0; t < millis; t += 10) {
			Thread.sleep(10);
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			for (int n = 0; n < 100 && !looper.isIdle(); n++)
				looper.runOneTask();
		}
	}

	/** The texts of the shown views that lie on screen and under no opaque later sibling (the closed menu under the home page). */
	static void texts(View v, List<String> out) {
		Rect rect = new Rect();
		if (!v.isShown() || !v.getGlobalVisibleRect(rect))
			return;
		for (View above = v, parent; above.getParent() instanceof ViewGroup; above = parent) {
			parent = (View) above.getParent();
			for (int j = ((ViewGroup) parent).indexOfChild(above) + 1; j < ((ViewGroup) parent).getChildCount(); j++) {
				View sibling = ((ViewGroup) parent).getChildAt(j);
				Rect cover = new Rect();
				if (sibling.isShown() && sibling.getBackground() != null && sibling.getGlobalVisibleRect(cover)
						&& cover.contains(rect))
					return;
			}
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), out);
	}

	static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f, x0 = v.getWidth() * 0.7f, x1 = v.getWidth() * 0.3f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x1, y, 0));
	}

	static void shot(Activity activity, String name, String what) throws Exception {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/" + name);
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		List<String> shown = new ArrayList<String>();
		texts(screen, shown);
		System.out.println(what + ": " + png.getPath() + "\n  texts shown: " + shown);
	}

	@Test
	public void start() throws Exception {
		Process server = null;
		try (Socket socket = new Socket("127.0.0.1", 8087)) {
			System.out.println("backend stand-in already running on port 8087");
		} catch (Exception e) {
			new File("target").mkdirs();
			server = new ProcessBuilder("python3", "stubs/server.py", "--port", "8087").redirectErrorStream(true)
					.redirectOutput(new File("target/server.log")).start();
			for (int i = 0; i < 200; i++) {
				try (Socket socket = new Socket("127.0.0.1", 8087)) {
					break;
				} catch (Exception notYet) {
					Thread.sleep(50);
				}
			}
			System.out.println("started the backend stand-in on port 8087 (log: target/server.log)");
		}
		// As on Android, URL.getContent() of an image gives its stream (AsyncImageLoad reads it so).
		URLConnection.setContentHandlerFactory(mime -> new ContentHandler() {
			public Object getContent(URLConnection connection) throws java.io.IOException {
				return connection.getInputStream();
			}
		});
		try {
			Context app = RuntimeEnvironment.getApplication();
			Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity kaiPin = Robolectric.buildActivity(KaiPin.class, launcher).setup().get();
			idle(1500);
			Intent next = shadowOf(kaiPin).getNextStartedActivity();
			System.out.println("splash done, next: " + next.getComponent().getShortClassName());

			if (next.getComponent().getClassName().equals(GuidePage.class.getName())) {
				Activity guide = Robolectric.buildActivity(GuidePage.class, next).setup().get();
				Gallery gallery = (Gallery) guide.findViewById(R.id.gallery);
				for (int i = 0; i < 5 && gallery.getSelectedItemPosition() < 2; i++) {
					swipeLeft(gallery);
					idle(800);
					System.out.println("guide page " + (gallery.getSelectedItemPosition() + 1) + " of 3");
				}
				idle(700);
				next = shadowOf(guide).getNextStartedActivity();
			}

			MainActivityTab tab = Robolectric.buildActivity(MainActivityTab.class, next).setup().get();
			Location fix = new Location(LocationManager.NETWORK_PROVIDER);
			fix.setLatitude(30.2741);
			fix.setLongitude(120.1551);
			fix.setTime(System.currentTimeMillis());
			Bundle extras = new Bundle();
			extras.putString("city", "杭州");
			extras.putString("province", "浙江");
			fix.setExtras(extras);
			ShadowLocationManager location = shadowOf((LocationManager) tab.getLocalActivityManager()
					.getActivity("MainActivity").getSystemService(Context.LOCATION_SERVICE));
			location.simulateLocation(fix);
			idle(2500);
			shot(tab, "start-home.png", "首页 as it first shows");
			idle(2500);
			// CenterFragment opens the left menu by itself 3 s after it starts
			shot(tab, "start-screen.png", "the screen it ends on, the left menu opened by the home page");
			System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
		} finally {
			if (server != null)
				server.destroy();
		}
	}
}
