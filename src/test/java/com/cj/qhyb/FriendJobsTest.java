/*
 * Drives the friend list, friend search and QR scan, another user's profile, one-to-one chat and
 * push notifications through their Robolectric activities, with a ServerRule HTTP server holding
 * accounts, friendships and messages. Each test registers users by posting to the server and
 * writes the logged-in id into the preferences the app reads. It then builds a screen, waits on
 * its asynchronous loads with waitUntil, and checks views, toasts, started intents or the server's
 * stored data. Failure paths point Sys_Config.api_url at an unreachable address and restore it to
 * the rule's url afterwards. Static fields on app classes outlive a test, so the push test resets
 * the ones it counts on.
 */
package com.cj.qhyb;

import static com.cj.qhyb.ScreensTest.click;
import static com.cj.qhyb.ScreensTest.text;
import static com.cj.qhyb.ScreensTest.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cj.qhyb.adapter.ChatListAdapter;
import com.cj.qhyb.adapter.MessageAdapter;
import com.cj.qhyb.lib.PullToRefreshView;
import com.cj.qhyb.service.GeTuiReceiver;
import com.cj.qhyb.util.MyHttpService;
import com.cj.qhyb.util.Sys_Config;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Friends, adding a friend, another user's profile, chat and push, each driven from its screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {

	/**
	 * JUnit makes a new test instance per test method, so every test gets its own server;
	 * server.url is the value Sys_Config.api_url is put back to after the failure cases.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	Context app = RuntimeEnvironment.getApplication();
	/**
	 * The preference file the app reads "user_id" from; mode 0 is Context.MODE_PRIVATE.
	 */
	SharedPreferences pre = app.getSharedPreferences("com_cj_qhyb_pref", 0);

	String register(String mobile, String nickname) throws Exception {
		// Returns only the "id" field of the registration reply, which the other helpers and the
		// screens' extras use to name the user.
		return new JSONObject(server.post("mobile_active/register/", "mobile", mobile, "nickname", nickname,
				"password", "123456")).getString("id");
	}

	/** b asks a for friendship and a accepts; both have read their system messages after. */
	void befriend(String a, String b) throws Exception {
		server.post("member_api/sendFriendmsg/", "from_uid", b, "to_uid", a);
		// Takes the first entry of a's system messages as the request just sent, and accepts it by
		// that message id.
		String msg = new JSONArray(server.post("member_api/getSysMsg/", "user_id", a)).getJSONObject(0).getString("id");
		server.post("member_api/agreeFriend/", "user_id", a, "msg_id", msg);
		// Fetching b's system messages as well leaves neither side with unread notices that would
		// inflate the badge counts checked later.
		server.post("member_api/getSysMsg/", "user_id", b);
	}

	void login(String id) {
		// commit() writes synchronously, so an activity built right after already sees the id;
		// login("") stands for a logged-out user.
		pre.edit().putString("user_id", id).commit();
	}

	static Intent started(Activity activity) throws Exception {
		// One-element array because the lambda cannot assign a local; getNextStartedActivity
		// removes the intent it returns, so each call consumes one start.
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	static void assertOpens(Class<?> screen, String extra, String value, Intent intent) {
		// Compares by class name of the intent's component; passing a null extra skips the extra
		// check.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		if (extra != null)
			assertEquals(value, intent.getStringExtra(extra));
	}

	/** Clicks the row (a clickable parent) holding the text. */
	static boolean clickRow(View v, String text) {
		// Depth-first search for a TextView whose whole text matches; it clicks the parent, not
		// the text view itself.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return ((View) v.getParent()).performClick();
		// If a match's parent has no click listener, performClick returns false and the search
		// goes on with the next siblings rather than stopping.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (clickRow(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	static String toast() {
		// Null when no toast has been shown since the last ShadowToast.reset().
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void heYouGroupsFriendsJumpsToALetterCountsUnreadOpensAndDeletesAFriend() throws Exception {
		String me = register("13800000000", "老王");
		String[] names = { "张三", "阿明", "白兰", "小张", "安娜", "陈晨", "丁丁", "范范", "高高", "杨洋" };
		HashMap<String, String> ids = new HashMap<String, String>();
		for (int i = 0; i < names.length; i++) {
			ids.put(names[i], register("1380000001" + i, names[i]));
			befriend(me, ids.get(names[i]));
		}
		login(me);
		ActivityController<MainActivityTab> controller = Robolectric.buildActivity(MainActivityTab.class).setup();
		MainActivityTab tab = controller.get();
		tab.findViewById(R.id.footer_rel4).performClick();
		HeYou heYou = (HeYou) tab.getLocalActivityManager().getActivity("HeYou");
		ListView list = (ListView) heYou.findViewById(R.id.listInfo);
		// Eleven rows for ten friends: the adapter has one extra row at position 0, which is why
		// the names below are read from i + 1.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 11);
		String[] rows = new String[10];
		for (int i = 0; i < 10; i++)
			rows[i] = ((JSONObject) list.getAdapter().getItem(i + 1)).getJSONObject("user").getString("nickname");
		// Grouped by the initial letter of each name, A through Z, so 张三, added first, comes last.
		assertArrayEquals(new String[] { "安娜", "阿明", "白兰", "陈晨", "丁丁", "范范", "高高", "小张", "杨洋",
				"张三" }, rows);

		// the A-Z bar: B jumps to 白兰, the first friend under B, whose row shows the letter
		View bar = heYou.findViewById(R.id.rightCharacterListView);
		long t = SystemClock.uptimeMillis();
		// 2.5/27 of the bar's height is the middle of the third of 27 equal bands; the assertions
		// below show that band selects B.
		float y = bar.getHeight() * 2.5f / 27;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// Position 3 is 白兰: row 0 is the extra row, then 安娜 at 1 and 阿明 at 2 under A.
		assertEquals(3, list.getFirstVisiblePosition());
		TextView letter = (TextView) list.getChildAt(0).findViewById(R.id.title);
		assertEquals("B", letter.getText().toString());
		assertEquals(View.VISIBLE, letter.getVisibility());
		assertEquals("B", ((TextView) ReflectionHelpers.getField(heYou, "txtOverlay")).getText().toString());

		// a chat message and an invitation: one unread on each row, two on the 喝友 tab
		server.post("member_api/addMsg/", "memberId", ids.get("小张"), "friendId", me, "content", "在吗");
		// One chat message and one invitation, each counted separately, give the tab badge its
		// total of 2.
		server.post("mobile_active/yaoqing/", "from_id", ids.get("阿明"), "to_id", me);
		waitUntil(() -> MainActivityTab.msg_num.getVisibility() == View.VISIBLE
				&& "2".equals(MainActivityTab.msg_num.getText().toString())); // a poll may land between the posts
		assertEquals("1", text(heYou, R.id.msg_num));
		assertEquals("1", text(heYou, R.id.msg_num2));

		// Position 3 is 白兰, matching the other_id checked on the intent.
		list.performItemClick(null, 3, 3);
		assertOpens(OtherInfo.class, "other_id", ids.get("白兰"), started(heYou));
		heYou.findViewById(R.id.recent_contact).performClick();
		assertOpens(RecentChat.class, null, null, started(heYou));
		((View) heYou.findViewById(R.id.msg_num2).getParent()).performClick();
		assertOpens(MessageCenter.class, null, null, started(heYou));
		click(heYou, "加好友");
		assertOpens(AddFriend.class, null, null, started(heYou));

		// a long press on 白兰 asks first and opens nothing: 否 keeps her, 是 deletes her
		for (int which : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			// After the jump to B the first visible child is 白兰's row, so each pass long-presses
			// her.
			View row = list.getChildAt(0);
			long t0 = SystemClock.uptimeMillis();
			list.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 50, row.getTop() + 20, 0));
			// Holding the press for a second of looper time lets the long-press fire before the
			// ACTION_UP below.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			list.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 1000, MotionEvent.ACTION_UP, 50, row.getTop() + 20, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// The long press must not also count as an item click that opens her profile.
			assertNull(shadowOf(heYou).getNextStartedActivity());
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("确定删除该好友嘛？请谨慎操作", shadowOf(ask).getMessage().toString());
			// BUTTON_NEGATIVE runs first and must keep her; only the second pass with
			// BUTTON_POSITIVE deletes.
			ask.getButton(which).performClick();
		}
		// Count goes from 11 to 10 once the positive answer has removed 白兰.
		waitUntil(() -> list.getAdapter().getCount() == 10);
		String friends = new JSONArray(server.post("member_api/getFriends/", "user_id", me)).toString();
		assertFalse(friends.contains("白兰"));
		assertTrue(friends.contains("小张"));
		controller.pause();
	}

	/** Camera frame (NV21 size) showing the QR code of this text in its top left corner. */
	static byte[] qrFrame(CaptureActivity capture, String content) throws Exception {
		BitMatrix qr = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 200, 200);
		int w = capture.preview_width, h = capture.preview_height;
		// NV21 size: a full luma plane of w * h bytes plus w * h / 2 bytes of interleaved chroma,
		// which stays zero here.
		byte[] frame = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				frame[y * w + x] = (byte) (x < 200 && y < 200 && qr.get(x, y) ? 0 : 255);
		return frame;
	}

	@Test
	public void addFriendOpensTheProfileOfASearchedMobileOrAScannedCode() throws Exception {
		login(register("13800000000", "老王"));
		String zhang = register("13800000001", "小张"), ming = register("13800000002", "阿明");
		AddFriend add = Robolectric.setupActivity(AddFriend.class);
		EditText mobile = (EditText) add.findViewById(R.id.et_mobile);
		mobile.setText("13800000001");
		click(add, "搜索");
		assertOpens(OtherInfo.class, "other_id", zhang, started(add));
		mobile.setText("13800000002");
		click(add, "搜索");
		assertOpens(OtherInfo.class, "other_id", ming, started(add));
		mobile.setText("13900000000");
		click(add, "搜索");
		// An unknown mobile gives a toast and starts nothing.
		waitUntil(() -> "用户不存在".equals(toast()));
		assertNull(shadowOf(add).getNextStartedActivity());
		Sys_Config.api_url = ServerRule.UNREACHABLE; // no server: the dialog closes with a notice
		click(add, "搜索");
		waitUntil(() -> "网络连接失败，请稍后再试".equals(toast()));
		// The progress dialog must close even when the request fails.
		assertFalse(add.dialog.isShowing());
		Sys_Config.api_url = server.url;

		clickRow(add.getWindow().getDecorView(), "扫一扫，扫描二维码加好友");
		// The scanner is built from the intent the scan row started, so it gets the same extras
		// the app passes.
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started(add)).setup().get();
		// A readable QR code whose text is not a user id is refused with a toast and the scanner
		// stays open.
		shadowOf(capture.camera).invokePreviewCallback(qrFrame(capture, "http://example.com/"));
		waitUntil(() -> "这不是邀喝会员的二维码".equals(toast()));
		// A code holding a registered id closes the scanner and opens that user's profile.
		shadowOf(capture.camera).invokePreviewCallback(qrFrame(capture, ming));
		waitUntil(capture::isFinishing);
		assertOpens(OtherInfo.class, "other_id", ming, started(capture));
	}

	OtherInfo profile(String id) throws Exception {
		OtherInfo info = Robolectric.buildActivity(OtherInfo.class, new Intent(app, OtherInfo.class).putExtra("other_id", id))
				.setup().get();
		// An empty nickname means the profile reply has not been applied yet.
		waitUntil(() -> !text(info, R.id.tv_nickname).isEmpty());
		return info;
	}

	@Test
	public void otherInfoShowsTheProfileAndChatsInvitesOrAsksForFriendship() throws Exception {
		String me = register("13800000000", "老王");
		String zhang = register("13800000001", "小张"), ming = register("13800000002", "阿明");
		// sex "1" is shown as 女 in the assertion below, and the age is computed from this birthday
		// against today.
		server.post("member_api/editMemberInfo/", "id", zhang, "sex", "1", "birthday", "1990-5-1", "xinzuo", "金牛座",
				"signature", "爱喝茶");
		// Gives 小张 a stored position at latitude 30.2841, used for the distance shown on his
		// profile.
		server.post("mobile_active/getEventList/", "user_id", zhang, "lat", "30.2841", "lng", "120.1551");
		ArrayList<File> photos = new ArrayList<File>();
		for (int i = 0; i < 2; i++) {
			photos.add(File.createTempFile("photo", ".png"));
			FileOutputStream out = new FileOutputStream(photos.get(i));
			// Two 20x20 PNG files: the first becomes the portrait, both go into one moments post.
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		HashMap<String, String> uid = new HashMap<String, String>();
		uid.put("uid", zhang);
		// The reply's "thumb" is kept to derive the full-size portrait URL checked later.
		String thumb = new JSONObject(MyHttpService.uploadMulSubmit(server.url + "member_api/editPortrait/", uid,
				new ArrayList<File>(photos.subList(0, 1)))).getString("thumb");
		uid.put("content", "hi");
		MyHttpService.uploadMulSubmit(server.url + "friendquan_api/addShuoshuo/", uid, photos);
		// The viewer sits 0.01 degrees of latitude south of 小张; at about 111 km per degree that is
		// 1.1 km, the value expected in R.id.juli.
		CenterFragment.lat = 30.2741;
		CenterFragment.lng = 120.1551;
		login(me);
		pre.edit().putString("province", "浙江").putString("city", "杭州").commit();

		OtherInfo info = profile(zhang);
		assertEquals("小张", text(info, R.id.tv_nickname));
		assertFalse(text(info, R.id.tv_city).contains("杭州")); // the viewer's own city is not his
		assertEquals("女  " + Period.between(LocalDate.of(1990, 5, 1), LocalDate.now()).getYears() + "  金牛座",
				text(info, R.id.zaxiang));
		assertEquals("爱喝茶", text(info, R.id.tv_signature));
		assertEquals("1.1km", text(info, R.id.juli));
		LinearLayout pics = (LinearLayout) info.findViewById(R.id.piclist_lin);
		// Two thumbnails, one per photo of the post.
		assertEquals(2, pics.getChildCount());
		pics.getChildAt(1).findViewById(R.id.imageList_img).performClick();
		Intent moments = started(info);
		assertOpens(ShuoShuo.class, "other_id", zhang, moments);
		assertEquals("1", moments.getStringExtra("myactive"));
		info.findViewById(R.id.user_head).performClick();
		String full = started(info).getStringExtra("image_url");
		// The full image path is the thumbnail path with "_thumb" removed, and the next line
		// proves the server serves it.
		assertEquals(thumb.replace("_thumb", ""), full);
		new URL(server.url + full).openStream().close();
		clickRow(info.getWindow().getDecorView(), "私信");
		Intent chat = started(info);
		assertOpens(Chat.class, "friendId", zhang, chat);
		assertEquals("小张", chat.getStringExtra("nickname"));
		clickRow(info.getWindow().getDecorView(), "邀请");
		waitUntil(() -> "活动邀请已经发送给对方。。".equals(toast()));
		clickRow(info.getWindow().getDecorView(), "加好友");
		waitUntil(() -> "添加好友请求已发出，请等待对方验证".equals(toast()));

		OtherInfo bare = profile(ming);
		assertEquals("阿明", text(bare, R.id.tv_nickname));
		assertEquals(0, ((LinearLayout) bare.findViewById(R.id.piclist_lin)).getChildCount());
		clickRow(bare.getWindow().getDecorView(), "私信");
		assertOpens(Chat.class, "friendId", ming, started(bare));
		Sys_Config.api_url = ServerRule.UNREACHABLE; // a profile that failed to load still opens the chat
		OtherInfo lost = Robolectric.buildActivity(OtherInfo.class, new Intent(app, OtherInfo.class).putExtra("other_id",
				ming)).setup().get();
		// Waiting for the dialog to close means the failed load has finished before the chat
		// button is tried.
		waitUntil(() -> !lost.dialog.isShowing());
		Sys_Config.api_url = server.url;
		clickRow(lost.getWindow().getDecorView(), "私信");
		assertOpens(Chat.class, "friendId", ming, started(lost));

		// 小张 finds the invitation and the request in his message center, and accepts the request there
		login(zhang);
		MessageCenter center = Robolectric.setupActivity(MessageCenter.class);
		ListView messages = (ListView) center.findViewById(R.id.listView);
		// The invitation and the friend request sent above from the profile.
		waitUntil(() -> messages.getAdapter().getCount() == 2);
		// Row 0 is the friend request, type 2: clicking it below accepts the friendship; row 1 is
		// the invitation, type 1.
		assertEquals("2", ((MessageAdapter) messages.getAdapter()).getItem(0).get("json").optString("type"));
		assertEquals("1", ((MessageAdapter) messages.getAdapter()).getItem(1).get("json").optString("type"));
		MessageAdapter labels = new MessageAdapter(app); // a type 3 row recycled from a type 1 row has no label
		labels.addObject(new JSONObject("{type:'1'}"));
		labels.addObject(new JSONObject("{type:'3'}"));
		// Passing row 0's view as convertView checks that a recycled view has its label cleared
		// for a type 3 row.
		View row = labels.getView(1, labels.getView(0, null, messages), messages);
		assertEquals("", ((TextView) row.findViewById(R.id.xiangqing)).getText().toString());
		messages.performItemClick(null, 0, 0);
		waitUntil(() -> "已添加为好友".equals(toast()));
		assertTrue(new JSONArray(server.post("member_api/getFriends/", "user_id", me)).toString().contains("小张"));

		// on one's own profile each button says so; logged out each opens Login
		OtherInfo own = profile(zhang);
		login("");
		OtherInfo guest = profile(ming);
		for (String button : new String[] { "私信", "邀请", "加好友" }) {
			// Reset so each toast read below belongs to this button's click alone.
			ShadowToast.reset();
			clickRow(own.getWindow().getDecorView(), button);
			assertEquals("这是你自己哦", toast());
			clickRow(guest.getWindow().getDecorView(), button);
			assertEquals("请先登录", toast());
			// getNextStartedActivity consumes the Login start, so the next button's check cannot
			// see an earlier one.
			assertOpens(Login.class, null, null, shadowOf(guest).getNextStartedActivity());
		}
	}

	@Test
	public void chatShowsTheConversationOldestFirstSendsAndReceives() throws Exception {
		String me = register("13800000000", "老王"), zhang = register("13800000001", "小张");
		server.post("member_api/addMsg/", "memberId", zhang, "friendId", me, "content", "晚上喝一杯？");
		server.post("member_api/addMsg/", "memberId", me, "friendId", zhang, "content", "好啊");
		server.post("member_api/addMsg/", "memberId", zhang, "friendId", me, "content", "老地方见");
		login(me);
		ActivityController<Chat> controller = Robolectric.buildActivity(Chat.class,
				new Intent(app, Chat.class).putExtra("friendId", zhang).putExtra("nickname", "小张")).setup();
		Chat chat = controller.get();
		assertEquals("小张", text(chat, R.id.page_name));
		ChatListAdapter adapter = (ChatListAdapter) ((ListView) chat.findViewById(R.id.letterListView)).getAdapter();
		waitUntil(() -> adapter.getCount() == 3);
		// Oldest first: 小张's opening message is item 0 and my reply, sent second, is item 1.
		assertEquals("晚上喝一杯？", ((JSONObject) adapter.getItem(0)).getString("content"));
		assertEquals(me, ((JSONObject) adapter.getItem(1)).getString("user_id"));
		assertEquals("老地方见", ((JSONObject) adapter.getItem(2)).getString("content"));

		EditText input = (EditText) chat.findViewById(R.id.letter_content_et);
		click(chat, "发送");
		assertEquals("聊天内容不能为空", toast());
		for (String text : new String[] { "马上到", "带两瓶酒" }) {
			input.setText(text);
			click(chat, "发送");
			// Checked straight after the click with no wait, so a sent message is appended locally
			// before the server confirms it.
			assertEquals(text, ((JSONObject) adapter.getItem(adapter.getCount() - 1)).getString("content"));
		}
		// Three loaded messages plus two sent.
		assertEquals(5, adapter.getCount());
		// The server must store the sent messages too, which the adapter alone does not show.
		waitUntil(() -> new JSONArray(server.post("member_api/msgDetail/", "memberId", zhang, "friendId", me, "page", "1"))
				.toString().contains("带两瓶酒"));

		server.post("member_api/addMsg/", "memberId", zhang, "friendId", me, "content", "好的");
		// No action on the screen: the new message reaches the adapter through the chat's polling.
		waitUntil(() -> adapter.getCount() == 6);
		assertEquals("好的", ((JSONObject) adapter.getItem(5)).getString("content"));
		controller.pause().resume(); // polling goes on after the screen comes back
		server.post("member_api/addMsg/", "memberId", zhang, "friendId", me, "content", "到哪了");
		waitUntil(() -> adapter.getCount() == 7);
		PullToRefreshView pull = (PullToRefreshView) chat.findViewById(R.id.main_pull_refresh_view);
		pull.headerRefreshing(); // reloads the whole conversation
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitUntil(() -> ReflectionHelpers.<Integer>getField(pull, "mHeaderState") != 4);
		// The reload replaces the list rather than appending to it, so seven messages stay seven
		// and the oldest is still first.
		assertEquals(7, adapter.getCount());
		assertEquals("晚上喝一杯？", ((JSONObject) adapter.getItem(0)).getString("content"));
		Sys_Config.api_url = ServerRule.UNREACHABLE; // a failed send says so
		input.setText("掉线了");
		click(chat, "发送");
		waitUntil(() -> "网络连接失败，请稍后再试".equals(toast()));
		Sys_Config.api_url = server.url;
		controller.pause();

		// an empty conversation (the stand-in answers null) still polls and shows the first message
		String ming = register("13800000002", "阿明");
		ActivityController<Chat> c2 = Robolectric.buildActivity(Chat.class, new Intent(app, Chat.class).putExtra("friendId",
				ming)).setup();
		Chat second = c2.get();
		ChatListAdapter empty = (ChatListAdapter) ((ListView) second.findViewById(R.id.letterListView)).getAdapter();
		// The closed dialog marks the first load as done before the first message is posted.
		waitUntil(() -> !second.dialog.isShowing());
		server.post("member_api/addMsg/", "memberId", ming, "friendId", me, "content", "你好");
		waitUntil(() -> empty.getCount() == 1);
		c2.pause();
	}

	/** Hands the payload of the stand-in's last push to the app, as the GeTui SDK does when it arrives. */
	void push() throws Exception {
		// The last match wins, so push() always delivers the most recent push in the log; the log
		// must hold at least one.
		Matcher m = Pattern.compile("PUSH to \\S+: (.*)").matcher(server.log());
		String payload = null;
		while (m.find())
			payload = m.group(1);
		// Action 10001 with a payload byte array in the receiver's broadcast; idling the main
		// looper lets the receiver run before returning.
		app.sendBroadcast(new Intent("com.igexin.sdk.action.com.cj.qhyb").setPackage("com.cj.qhyb").putExtra("action",
				10001).putExtra("payload", payload.getBytes()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pushBindsTheClientIdAndNotifiesChatsForTheUserOutsideChat() throws Exception {
		String me = register("13800000000", "老王"), zhang = register("13800000001", "小张"),
				ming = register("13800000002", "阿明");
		login(me);
		GeTuiReceiver.msg_count = GeTuiReceiver.no_read_man_count = 0; // as in a fresh app process
		GeTuiReceiver.cur_from_uid = "";
		Chat.ifInChat = false;
		ActivityController<MainActivityTab> controller = Robolectric.buildActivity(MainActivityTab.class).setup();
		// The app binds its push client id to the user on start; the id it bound is read back from
		// the SDK's preferences next.
		waitUntil(() -> server.log().contains("/member_api/bindGeTuiId/"));
		String cid = app.getSharedPreferences("getui_sdk", 0).getString("clientid", null);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notes = shadowOf(manager);
		assertEquals(View.GONE, MainActivityTab.msg_num.getVisibility());

		server.post("member_api/addMsg/", "memberId", zhang, "friendId", me, "content", "在吗");
		// The push payload joins sender nickname, content, sender id and receiver id with "@#@".
		assertTrue(server.log().contains("PUSH to " + cid + ": 小张@#@在吗@#@" + zhang + "@#@" + me));
		push();
		Notification one = notes.getNotification(0);
		// A single unread message from one sender shows that sender's name with the count, and the
		// notification opens the chat with that sender.
		assertEquals("小张(1条未读消息)", one.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("在吗", one.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertOpens(Chat.class, "friendId", zhang, shadowOf(one.contentIntent).getSavedIntent());
		assertEquals("小张", shadowOf(one.contentIntent).getSavedIntent().getStringExtra("nickname"));
		assertEquals(View.VISIBLE, MainActivityTab.msg_num.getVisibility());

		server.post("member_api/addMsg/", "memberId", ming, "friendId", me, "content", "喝一杯");
		push();
		// Still notification id 0: the second sender's message replaces the first notification
		// with a summary that opens the recent-chat list.
		Notification two = notes.getNotification(0);
		assertEquals("有2个喝友给你发过来2条新消息", two.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertOpens(RecentChat.class, null, null, shadowOf(two.contentIntent).getSavedIntent());

		// none for another user's message, nor while a chat is open
		manager.cancelAll();
		// Addressed to 阿明, not to the logged-in user, so its delivered payload names another
		// receiver and must not notify.
		server.post("member_api/addMsg/", "memberId", zhang, "friendId", ming, "content", "你好");
		push();
		// With a chat open, a message to the logged-in user must not notify either.
		ActivityController<Chat> chat = Robolectric.buildActivity(Chat.class,
				new Intent(app, Chat.class).putExtra("friendId", zhang)).setup();
		server.post("member_api/addMsg/", "memberId", zhang, "friendId", me, "content", "到了吗");
		push();
		assertEquals(0, notes.size());
		chat.pause();
		controller.pause();
	}
}
