package com.cj.qhyb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cj.qhyb.adapter.MessageAdapter;
import com.cj.qhyb.adapter.RecentChatAdapter;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The start, login, register, settings, city, recent chats, messages, QR code and photo picking screens, each driven from its screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * The same file the screens read and write. Mode 0 is MODE_PRIVATE. Tests seed user_id, city
	 * and the like here before starting a screen.
	 */
	SharedPreferences pre = RuntimeEnvironment.getApplication().getSharedPreferences("com_cj_qhyb_pref", 0);

	/** Runs the main looper until the condition holds (worker threads call the stand-in meanwhile). */
	static void waitUntil(Callable<Boolean> done) throws Exception {
		// A ten-second ceiling turns a hang into a failure. The 20 ms sleep lets worker threads
		// reach the server between looper idles.
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Clicks the clickable view showing this text. */
	static void click(Activity activity, String text) {
		View v = find(activity.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		v.performClick();
	}

	/**
	 * Depth-first search in child order, where the first match wins. Only clickable TextViews
	 * match, so a plain label with the same text is passed over.
	 */
	static View find(View v, String text) {
		if (v instanceof TextView && v.isClickable() && ((TextView) v).getText().toString().equals(text))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Registers through the HTTP endpoint directly, with no SMS code. The password is always
	 * "123456"; the member id comes back as a string.
	 */
	String register(String mobile, String nickname) throws Exception {
		return new JSONObject(server.post("mobile_active/register/", "mobile", mobile, "nickname", nickname,
				"password", "123456")).getString("id");
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Takes the next started intent off Robolectric's queue, so each call moves on to the one
	 * after it.
	 */
	static String startedClass(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void kaiPinShowsTheGuideOnTheFirstRunAndTheTabsAfter() throws Exception {
		KaiPin kaiPin = Robolectric.setupActivity(KaiPin.class);
		// The main looper is paused. Advancing it 1.1 s lets KaiPin's delayed start fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		Intent guide = shadowOf(kaiPin).getNextStartedActivity();
		assertEquals(GuidePage.class.getName(), guide.getComponent().getClassName());

		// Selecting the gallery's third page (index 2) ends the guide once 600 ms of looper time
		// pass.
		GuidePage page = Robolectric.buildActivity(GuidePage.class, guide).setup().get();
		((android.widget.Gallery) page.findViewById(R.id.gallery)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(MainActivityTab.class.getName(), startedClass(page));

		// On the second launch the guide is not shown again: KaiPin goes straight to the tabs.
		kaiPin = Robolectric.setupActivity(KaiPin.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(MainActivityTab.class.getName(), startedClass(kaiPin));
	}

	@Test
	public void tabsSwitchAndTheHandlerDrivesTheBadge() throws Exception {
		MainActivityTab tab = Robolectric.setupActivity(MainActivityTab.class);
		assertTrue(tab.getLocalActivityManager().getActivity("MainActivity") instanceof MainActivity);

		tab.findViewById(R.id.footer_rel4).performClick();
		HeYou heYou = (HeYou) tab.getLocalActivityManager().getActivity("HeYou");
		assertEquals("喝友", text(heYou, R.id.page_name));
		assertTrue(heYou.getWindow().getDecorView().isShown());
		assertEquals(Color.parseColor("#2D9A9F"), ((TextView) tab.findViewById(R.id.footer_text4)).getCurrentTextColor());

		TextView badge = (TextView) tab.findViewById(R.id.msg_num);
		// Message what 1 carries the unread count in arg1, and a count of 0 hides the badge.
		// Message what 2 adds one to the badge.
		MainActivityTab.mHandler.sendMessage(Message.obtain(null, 1, 3, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
		MainActivityTab.mHandler.sendMessage(Message.obtain(null, 1, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, badge.getVisibility());
		MainActivityTab.mHandler.sendEmptyMessage(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString()); // one more than the hidden badge showed
	}

	@Test
	public void loginRefusesAnEmptyMobileShowsTheServersTipsAndStoresTheMember() throws Exception {
		String id = register("13800000001", "老王");
		Login login = Robolectric.setupActivity(Login.class);
		click(login, "登录");
		assertEquals("未填写手机号或格式不正确", ShadowToast.getTextOfLatestToast());
		// The empty mobile is refused before any request, so the server log shows no login call.
		assertFalse(server.log().contains("/mobile_active/login/"));

		((EditText) login.findViewById(R.id.mobile)).setText("13800000001");
		((EditText) login.findViewById(R.id.password)).setText("654321");
		click(login, "登录");
		waitUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());

		((EditText) login.findViewById(R.id.password)).setText("123456");
		// Set to true beforehand, so the assert below proves that a successful login clears it.
		HeYou.ifOncreate = true;
		click(login, "登录");
		waitUntil(login::isFinishing);
		assertEquals(id, pre.getString("user_id", ""));
		assertEquals("老王", pre.getString("nickname", ""));
		assertEquals("13800000001", pre.getString("mobile", ""));
		// The password goes to the default shared preferences, not to the named file above.
		assertEquals("123456", PreferenceManager.getDefaultSharedPreferences(login).getString("pwd", ""));
		assertFalse(HeYou.ifOncreate);
		waitUntil(() -> server.log().contains("/member_api/bindGeTuiId/")); // pushes reach the new member
	}

	@Test
	public void registerSendsTheSmsCodeOnceAMinuteAndStoresTheNewMember() throws Exception {
		Register register = Robolectric.setupActivity(Register.class);
		((EditText) register.findViewById(R.id.mobile)).setText("13900000002");
		click(register, "获取验证码");
		waitUntil(() -> server.log().contains("SMS to 13900000002"));
		// A second tap within the minute is refused locally, with no request.
		click(register, "获取验证码");
		assertEquals("发送太频繁了,1分钟内只能发送一次哦", ShadowToast.getTextOfLatestToast());

		// The server writes the four-digit code to its log. Reading it back there stands for the
		// user reading the SMS.
		Matcher code = Pattern.compile("SMS to 13900000002: (\\d{4})").matcher(server.log());
		assertTrue(code.find());
		((EditText) register.findViewById(R.id.yzm)).setText(code.group(1));
		((EditText) register.findViewById(R.id.nickname)).setText("小李");
		((EditText) register.findViewById(R.id.password)).setText("abcdef");
		((EditText) register.findViewById(R.id.password_again)).setText("abcdef");
		click(register, "注册");
		waitUntil(register::isFinishing);
		assertEquals("小李", pre.getString("nickname", ""));
		// Logging in with the new password proves the server kept it, and that the locally stored
		// id is the same member.
		assertEquals(pre.getString("user_id", ""), new JSONObject(server.post("mobile_active/login/", "mobile",
				"13900000002", "password", "abcdef")).getString("id"));
	}

	@Test
	public void settingsShowsTheVersionAndExitClosesEveryScreen() {
		Login login = Robolectric.setupActivity(Login.class);
		Settings settings = Robolectric.setupActivity(Settings.class);
		assertEquals("v1.0", text(settings, R.id.version_num));
		// Exit finishes every open activity, including the Login started separately above.
		click(settings, "退出应用");
		assertTrue(login.isFinishing());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void aChosenCityReachesCenterFragment() throws Exception {
		// commit() writes synchronously, so the screen built next reads 杭州 and city id 1.
		pre.edit().putString("city", "杭州").putString("city_id", "1").commit();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.city_btn).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;

		SelectCity selectCity = Robolectric.buildActivity(SelectCity.class, request).setup().get();
		assertEquals("杭州", text(selectCity, R.id.current_city_value));
		ListView list = (ListView) selectCity.findViewById(R.id.choose_city_listview);
		waitUntil(() -> list.getAdapter() != null);
		// Position 2 of the city list is 上海, with city id 3, as the asserts below show.
		list.performItemClick(null, 2, 2);
		assertTrue(selectCity.isFinishing());
		// The result code is 1, not RESULT_OK (-1); receiveResult below passes the same code back.
		assertEquals(1, shadowOf(selectCity).getResultCode());

		// Robolectric does not carry a result from one activity to another, so MainActivity is
		// handed it here.
		shadowOf(main).receiveResult(request, 1, null);
		assertEquals("上海", text(main, R.id.city_tv));
		assertEquals("3", CenterFragment.city_id);
		assertEquals("3", pre.getString("city_id", ""));
	}

	@Test
	public void recentChatOpensTheConversation() throws Exception {
		String me = register("13800000001", "老王"), friend = register("13800000002", "小张");
		// The friend's message to me is what makes the single recent-chat row.
		server.post("member_api/addMsg/", "memberId", friend, "friendId", me, "content", "晚上喝一杯？");
		pre.edit().putString("user_id", me).commit();
		RecentChat recentChat = Robolectric.setupActivity(RecentChat.class);
		ListView list = (ListView) recentChat.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);
		Intent chat = shadowOf(recentChat).getNextStartedActivity();
		assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
		assertEquals(friend, chat.getStringExtra("friendId"));
		assertEquals("小张", chat.getStringExtra("nickname"));

		// a row recycled for a user with no picture shows the default one, not the last user's
		RecentChatAdapter rows = new RecentChatAdapter(recentChat, new JSONArray(
				"[{user:{thumb:'uploads/seed/shop1.png'}},{user:{thumb:''}}]"));
		// The first row has a thumb, so loading it replaces the drawable the row starts with.
		View row = rows.getView(0, null, list);
		ImageView face = (ImageView) row.findViewById(R.id.portrait);
		Drawable none = face.getDrawable();
		waitUntil(() -> face.getDrawable() != none);
		Drawable loaded = face.getDrawable();
		// The same row view is reused for a user with an empty thumb.
		rows.getView(1, row, list);
		assertNotSame(loaded, face.getDrawable());
	}

	@Test
	public void messageCenterAcceptsAFriendRequest() throws Exception {
		String me = register("13800000001", "老王"), friend = register("13800000002", "小张");
		server.post("member_api/sendFriendmsg/", "from_uid", friend, "to_uid", me);
		pre.edit().putString("user_id", me).commit();
		// Built and kept by hand, so its friend list can be reloaded after the request is
		// accepted.
		ActivityController<HeYou> heYou = Robolectric.buildActivity(HeYou.class).setup(); // the open 喝友 tab
		ListView friends = (ListView) heYou.get().findViewById(R.id.listInfo);
		// Waits until HeYou has its list adapter and has set ifOncreate. MessageCenter is only
		// opened after that.
		waitUntil(() -> friends.getAdapter() != null && HeYou.ifOncreate);
		MessageCenter center = Robolectric.setupActivity(MessageCenter.class);
		ListView list = (ListView) center.findViewById(R.id.listView);
		MessageAdapter adapter = (MessageAdapter) list.getAdapter();
		waitUntil(() -> adapter.getCount() == 1);
		// The request arrives as type "2". Accepting it turns the same row to type "4" rather than
		// adding a row.
		assertEquals("2", adapter.getItem(0).get("json").optString("type"));

		list.performItemClick(null, 0, 0);
		waitUntil(() -> adapter.getCount() == 1 && adapter.getItem(0).get("json").optString("type").equals("4"));
		assertEquals("已添加为好友", ShadowToast.getTextOfLatestToast());
		assertTrue(server.post("member_api/getFriends/", "user_id", me).contains(friend));
		// The pause and resume make HeYou load its friend list again.
		heYou.pause().resume();
		waitUntil(() -> friends.getAdapter().getCount() == 2); // the header and the new friend
		heYou.pause();
	}

	@Test
	public void aQrCodeFromMyEwmOpensThatUsersInfoInCapture() throws Exception {
		pre.edit().putString("user_id", "8").putString("nickname", "老王").commit();
		MyEWM ewm = Robolectric.setupActivity(MyEWM.class);
		assertEquals("老王", text(ewm, R.id.nickname));
		Bitmap qr = ((BitmapDrawable) ((ImageView) ewm.findViewById(R.id.img)).getDrawable()).getBitmap();

		CaptureActivity capture = Robolectric.setupActivity(CaptureActivity.class);
		// An NV21 frame is w*h luma bytes followed by w*h/2 chroma bytes; for 640x480 that is
		// 460800 bytes. Only the luma is filled, and the chroma stays 0.
		int w = capture.preview_width, h = capture.preview_height;
		byte[] frame = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Pixels outside the QR bitmap stay white, which gives the code its margin.
				boolean dark = x < qr.getWidth() && y < qr.getHeight() && qr.getPixel(x, y) == Color.BLACK;
				frame[y * w + x] = (byte) (dark ? 0 : 255);
			}
		}
		// Delivers the frame as if the camera produced it. Decoding finishes off the main thread,
		// hence the wait.
		shadowOf(capture.camera).invokePreviewCallback(frame);
		waitUntil(capture::isFinishing);
		Intent info = shadowOf(capture).getNextStartedActivity();
		assertEquals(OtherInfo.class.getName(), info.getComponent().getClassName());
		assertEquals("8", info.getStringExtra("other_id"));
	}

	/** The phone's photo store: three pictures; a file handed to the camera is scanned in as a fourth. */
	public static class Photos extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_data" });
			for (int i = 1; i <= 3; i++)
				cursor.addRow(new Object[] { i, "/sdcard/DCIM/p" + i + ".jpg" });
			return cursor;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/4"));
			return out;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void selectPicReturnsTheCheckedPhotos() {
		// Registered under MediaStore's authority, so the screen's MediaStore queries land in
		// Photos.
		Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
		pre.edit().putString("select_pic_operate", "add_photo").commit();
		SelectPicActivity select = Robolectric.setupActivity(SelectPicActivity.class);
		select.findViewById(R.id.btn_photo_select).performClick();
		GridView grid = (GridView) select.findViewById(R.id.photo_grid);
		assertEquals(3, grid.getAdapter().getCount());
		// Item 0 is checked, then item 2, then item 0 again, which unchecks it. Only p3 stays
		// checked.
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 2, 2);
		grid.performItemClick(null, 0, 0);
		select.findViewById(R.id.sub_btn).performClick();

		assertEquals(1, shadowOf(select).getResultCode());
		assertArrayEquals(new String[] { "/sdcard/DCIM/p3.jpg" },
				shadowOf(select).getResultIntent().getStringArrayExtra("ret_photo_list"));
	}

	@Test
	public void selectPicUploadsANewAvatarFromTheCamera() throws Exception {
		Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
		String me = register("13800000001", "老王");
		pre.edit().putString("user_id", me).putString("select_pic_operate", "edit_head").commit();
		SelectPicActivity select = Robolectric.setupActivity(SelectPicActivity.class);
		select.findViewById(R.id.btn_photo_camera).performClick();
		Intent camera = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes the 40x40 JPEG to camera_path, where the camera app would have put its picture.
		FileOutputStream photo = new FileOutputStream(select.camera_path);
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		photo.close();

		// RESULT_OK makes the screen upload the file as the new portrait.
		shadowOf(select).receiveResult(camera, Activity.RESULT_OK, null);
		waitUntil(select::isFinishing);
		assertEquals(1, shadowOf(select).getResultCode());
		String thumb = pre.getString("portrait", "");
		assertTrue(thumb, thumb.startsWith("uploads/") && thumb.contains("_thumb"));
		assertEquals(thumb, new JSONObject(server.post("member_api/getMemberInfo/", "id", me)).getString("thumb"));
	}

	@Test
	public void delPicAnswersThreeOnDeleteAndNothingOnCancel() {
		DelPicActivity del = Robolectric.setupActivity(DelPicActivity.class);
		del.findViewById(R.id.btn_photo_del).performClick();
		assertTrue(del.isFinishing());
		// Delete answers with code 3. Cancel sets no code, so the default RESULT_CANCELED remains.
		assertEquals(3, shadowOf(del).getResultCode());

		del = Robolectric.setupActivity(DelPicActivity.class);
		del.findViewById(R.id.btn_photo_add_cancel).performClick();
		assertTrue(del.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(del).getResultCode());
	}
}
