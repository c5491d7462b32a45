package com.cj.qhyb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host does (only the README's start command runs this class): the backend
 * stand-in on Sys_Config's port 8087 (started here if nothing answers there, stopped again at the end),
 * KaiPin from the launcher, the splash, the guide swiped to its last page (every run here is a first
 * run), then MainActivityTab's 首页 with a location fix in 杭州. It saves the screen it ends on to
 * target/start-screen.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	static void idle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		} while (System.currentTimeMillis() < end);
	}

	static void texts(View v, List<String> out) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), out);
	}

	static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f, x0 = v.getWidth() * 0.8f, x1 = v.getWidth() * 0.2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y, 0));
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
					idle(400);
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
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			idle(5000);

			View screen = tab.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File("target/start-screen.png");
			png.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();

			List<String> shown = new ArrayList<String>();
			texts(screen, shown);
			System.out.println("screen: MainActivityTab, tab 首页 (" + screen.getWidth() + "x" + screen.getHeight()
					+ ") saved to " + png.getAbsolutePath());
			System.out.println("texts shown: " + shown);
			System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
		} finally {
			if (server != null)
				server.destroy();
		}
	}
}
