/*
 * Drives the app's screens under Robolectric against the HTTP server that the ServerRule field
 * provides. The tests cover the home list, choosing a city, the update download, the left menu,
 * event detail, publishing and the personal lists. Each test seeds data by posting straight to
 * that server, builds or taps the screens, and then waits with settle. settle sleeps so worker
 * threads can run and advances the main looper until a condition holds. Failure paths point
 * Sys_Config.api_url at ServerRule.UNREACHABLE and back again, and a login is written into the
 * shared preferences with the keys Login uses.
 */
package com.cj.qhyb;

import static com.cj.qhyb.ScreensTest.click;
import static com.cj.qhyb.ScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cj.qhyb.adapter.EventListAdapter;
import com.cj.qhyb.lib.PullToRefreshView;
import com.cj.qhyb.timepicker.WheelView;
import com.cj.qhyb.util.MyHttpService;
import com.cj.qhyb.util.Sys_Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home screen, the left menu and the events, driven from their screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

	/**
	 * The rule gives each test its server; its url is what api_url is set back to after a failed
	 * step.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	Context app = RuntimeEnvironment.getApplication();
	/**
	 * This is the preferences file the app reads the login and location from, so writing to it
	 * logs a member in without going through the Login screen.
	 */
	SharedPreferences pre = app.getSharedPreferences("com_cj_qhyb_pref", 0);
	String wang, li;

	@Before
	public void members() throws Exception {
		// A static flag keeps its value from one test to the next in the same JVM, so it is reset
		// here. Storage is mounted so that the update download can write.
		FaBu.post_new_flag = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Two members exist in every test; the ids the server returns are kept for later posts and
		// logins.
		wang = register("13800000001", "老王");
		li = register("13800000002", "小李");
	}

	String register(String mobile, String nickname) throws Exception {
		return new JSONObject(server.post("mobile_active/register/", "mobile", mobile, "nickname", nickname, "password",
				"123456")).getString("id");
	}

	/** An event posted through the stand-in, near 杭州's centre. */
	String event(String uid, String type, String cate, String title, String cityId) throws Exception {
		// Type "0" is an invitation and gets cost "1" and an address; any other type sends both
		// blank. Every event has the same start time and a position close to the location fix that
		// home() reports.
		boolean invite = type.equals("0");
		return new JSONObject(server.post("mobile_active/addEvent/", "uid", uid, "type", type, "catename", cate, "title",
				title, "sex", "2", "cost", invite ? "1" : "", "starttime", "2014-7-25 19:30", "address", invite ? "西湖边小酒馆"
						: "", "brief", "一起来", "lat", "30.27", "lng", "120.15", "city_id", cityId)).getString("id");
	}

	String signUp(String eid, String uid, String mobile) throws Exception {
		// Returns the server's raw reply; the tests ignore it and check the effect through the
		// screens.
		return server.post("mobile_active/baoming/", "active_id", eid, "uid", uid, "mobile", mobile);
	}

	/** What Login stores. */
	void login(String id, String nickname, String mobile) {
		pre.edit().putString("user_id", id).putString("nickname", nickname).putString("mobile", mobile).commit();
	}

	/** Lets the app run: worker threads call the stand-in while the main looper's clock moves on. */
	static void settle(Callable<Boolean> done) throws Exception {
		// Gives up after 15 s of wall time. Each round sleeps 20 ms so background threads can
		// finish their requests, then runs the main-looper tasks due within the next 100 ms of
		// looper time, delayed ones included.
		long deadline = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static void idle() {
		// Runs only what is due now on the main looper, without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(Activity activity, int id) {
		// performClick runs the click listener directly, without any touch sequence.
		activity.findViewById(id).performClick();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String label(View v) {
		return ((TextView) v).getText().toString();
	}

	/** Taps a button of the latest AlertDialog.Builder dialog. */
	static void answer(int button) {
		// Idles afterwards so whatever the button posts to the main looper has run before the next
		// check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** The latest MyDialog / UpdateDialog. */
	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String toast() {
		// A toast stays the latest until another one appears or ShadowToast.reset runs, so an
		// equality check can still see a toast from an earlier step.
		return ShadowToast.getTextOfLatestToast();
	}

	/** While the stand-in is unreachable the step fails: its spinner closes with the failure toast. */
	void failsOnce(Runnable step) throws Exception {
		Sys_Config.api_url = ServerRule.UNREACHABLE;
		step.run();
		settle(() -> "网络连接失败，请稍后再试".equals(toast()) && !dialog().isShowing());
		// The address is set back only once the failure toast shows and the progress dialog has
		// closed, so the following step runs against the working server.
		Sys_Config.api_url = server.url;
	}

	static Intent next() {
		// Pops the next intent the application started, or null when none is left; each call
		// consumes one.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static Intent started(Class<?> screen) {
		Intent intent = next();
		// Fails unless the next started activity is this screen; the intent is returned so its
		// extras can be checked.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The app's start: MainActivityTab with its 首页, and a location fix in this city. */
	static MainActivityTab home(String city, String province) {
		MainActivityTab tab = Robolectric.setupActivity(MainActivityTab.class);
		// The city and province travel as extras on a network fix; the tests vary them to reach
		// the served-city, fallback and chosen-city cases.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(30.2741);
		fix.setLongitude(120.1551);
		fix.setTime(System.currentTimeMillis());
		Bundle extras = new Bundle();
		extras.putString("city", city);
		extras.putString("province", province);
		fix.setExtras(extras);
		// The fix goes to the LocationManager of the MainActivity embedded in the tab.
		shadowOf((LocationManager) main(tab).getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		return tab;
	}

	static MainActivity main(MainActivityTab tab) {
		// The home screen is embedded in the tab activity, so it is fetched from the tab's
		// activity manager instead of being built through Robolectric.
		return (MainActivity) tab.getLocalActivityManager().getActivity("MainActivity");
	}

	static CenterFragment center(MainActivityTab tab) {
		return (CenterFragment) main(tab).getSupportFragmentManager().findFragmentById(R.id.center_frame);
	}

	static List<String> titles(EventListAdapter adapter) {
		List<String> out = new ArrayList<String>();
		// Each adapter item is a map whose "json" entry holds the event as the server returned it.
		for (int i = 0; i < adapter.getCount(); i++)
			out.add(((JSONObject) adapter.getItem(i).get("json")).optString("title"));
		return out;
	}

	/** Waits until the list shows these events. */
	static void listed(EventListAdapter adapter, String... titles) throws Exception {
		// Exact, ordered equality: the list must show these titles in this order and nothing else.
		settle(() -> titles(adapter).equals(Arrays.asList(titles)));
	}

	/** A finger dragged by dy over the view (dy > 0 pulls down). */
	static void drag(PullToRefreshView view, int dy) {
		// Sends four events 20 ms apart at x = 100: a down at mid-height, moves to dy/2 and then
		// dy, and the lift at dy. With dy = -600 the finger goes from h/2 to h/2 - 300 to h/2 -
		// 600, which is a pull upward.
		long t = SystemClock.uptimeMillis();
		int y = view.getHeight() / 2;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 100, y + dy * Math.min(i, 2) / 2, 0));
	}

	/** A button of a shown row of a NearEvent list. */
	static void tap(NearEvent list, int row, int id) {
		// Idles first so the rows are laid out; row counts visible child views, not adapter
		// positions.
		idle();
		list.listView.getChildAt(row).findViewById(id).performClick();
	}

	static View row(MainActivityTab tab, int row) {
		// Entries of the left menu by position: 0 to 6 open personal screens and 7 logs out, as
		// the menu test walks through them.
		return ((ViewGroup) main(tab).findViewById(R.id.left_list_lin)).getChildAt(row);
	}

	@Test
	public void homeListFindsTheCityPagesFiltersAndOpensEvents() throws Exception {
		// Type "1" for i divisible by 3 (3, 6, 9, 12) and "0" for the rest; even i get kafei, so
		// six events are kafei and two of those are type "1".
		for (int i = 1; i <= 12; i++)
			event(wang, i % 3 == 0 ? "1" : "0", i % 2 == 0 ? "kafei" : "hejiu", "杭州" + i, "1");
		// A city-3 event that must never appear in this city's list.
		event(wang, "0", "hejiu", "上海活动", "3");
		MainActivityTab tab = home("杭州市", "浙江省");
		CenterFragment center = center(tab);
		// Ten of the twelve city-1 events make up the first page.
		settle(() -> center.e_adapter.getCount() == 10);
		assertEquals("当前定位城市杭州", toast());
		assertEquals("杭州", text(main(tab), R.id.city_tv));
		assertEquals("1", pre.getString("city_id", ""));

		ListView list = center.listView;
		// Scrolling to the last row first makes the upward drag load more, bringing in the
		// remaining two. Back at the top, the downward drag refreshes to one page of ten.
		list.setSelection(list.getCount() - 1);
		idle();
		drag(center.mPullToRefreshView, -600);
		settle(() -> center.e_adapter.getCount() == 12);
		list.setSelection(0);
		idle();
		drag(center.mPullToRefreshView, 600);
		settle(() -> center.e_adapter.getCount() == 10);

		tap(main(tab), R.id.tab2);
		// Six matches the six kafei events.
		settle(() -> center.e_adapter.getCount() == 6);
		tap(main(tab), R.id.type_btn);
		center.qiuyao.performClick();
		// Of those, i = 6 and 12 are type "1", listed newest first.
		listed(center.e_adapter, "杭州12", "杭州6");
		tap(main(tab), R.id.type_btn);
		center.yaoqing.performClick();
		// The other four kafei events, 2, 4, 8 and 10, are type "0".
		settle(() -> center.e_adapter.getCount() == 4);

		// List position 2 maps to adapter item 1, so the list carries one row ahead of the events.
		list.performItemClick(null, 2, 2);
		assertEquals(((JSONObject) center.e_adapter.getItem(1).get("json")).optString("id"),
				started(EventDetail.class).getStringExtra("eid"));
	}

	@Test
	public void indexPicturesOpenTheirArticles() throws Exception {
		MainActivityTab tab = home("杭州", "浙江");
		// Waits until the picture block is shown, the point at which its pictures can be tapped.
		settle(() -> main(tab).findViewById(R.id.index_ad_block).isShown());
		// ArticleInfo's StrictMode policy ends the JVM on a leaked SQLite object: the GeTui stand-in's
		// databases of earlier tests' apps are such objects, so they go first (ServerRule ends the policy)
		System.gc();
		System.runFinalization();
		String[] texts = { "西湖边的夏夜啤酒节", "周末咖啡品鉴会" };
		int[] ids = { R.id.ad_img1, R.id.ad_img2 };
		for (int i = 0; i < 2; i++) {
			center(tab).index_top_view.findViewById(ids[i]).performClick();
			// The activity is built from the started intent but not yet created, so its image
			// getter can be wrapped before setup runs onCreate; the wrapper delegates to the
			// original.
			ActivityController<ArticleInfo> controller = Robolectric.buildActivity(ArticleInfo.class, started(ArticleInfo.class));
			List<Thread> loaders = new ArrayList<Thread>();
			Html.ImageGetter getter = controller.get().imgGetter; // notes the thread each picture loads on
			controller.get().imgGetter = source -> { loaders.add(Thread.currentThread()); return getter.getDrawable(source); };
			TextView view = (TextView) controller.setup().get().findViewById(R.id.web_content);
			settle(() -> view.length() > 0);
			// Each article holds exactly one picture, so one load is expected.
			assertEquals(1, loaders.size());
			assertFalse(loaders.get(0) == Looper.getMainLooper().getThread()); // the screen does not wait for it
			Spanned content = (Spanned) view.getText();
			assertTrue(content.toString(), content.toString().contains(texts[i]));
			ImageSpan[] images = content.getSpans(0, content.length(), ImageSpan.class);
			assertEquals(1, images.length);
			// A positive bound width shows the picture was decoded and sized, not left as an empty
			// placeholder.
			assertTrue(images[0].getDrawable().getBounds().width() > 0);
		}
	}

	@Test
	public void anUnservedCityFallsBackAndAChosenCityIsListed() throws Exception {
		// Only one event is in city 1, so a count of one confirms the fallback; the two city-3
		// events are for the chosen city.
		event(wang, "0", "hejiu", "杭州活动", "1");
		event(wang, "0", "hejiu", "上海活动", "3");
		event(wang, "1", "chifan", "上海求邀", "3");
		MainActivityTab tab = home("苏州", "江苏");
		CenterFragment center = center(tab);
		settle(() -> center.e_adapter.getCount() == 1);
		assertEquals("暂未开通苏州，已为你切换到杭州", toast());
		assertEquals("杭州", label(center.city_tv));

		tap(main(tab), R.id.city_btn);
		// The city list is started for a result. The test builds it from that request and feeds
		// its result code back to MainActivity by hand.
		Intent request = shadowOf(main(tab)).getNextStartedActivityForResult().intent;
		SelectCity select = Robolectric.buildActivity(SelectCity.class, request).setup().get();
		ListView cities = (ListView) select.findViewById(R.id.choose_city_listview);
		settle(() -> cities.getAdapter() != null);
		// Position 2 of the city list is 上海, as the later label check shows.
		cities.performItemClick(null, 2, 2);
		assertTrue(select.isFinishing());
		shadowOf(main(tab)).receiveResult(request, shadowOf(select).getResultCode(), null);
		assertEquals("上海", label(center.city_tv));
		listed(center.e_adapter, "上海求邀", "上海活动");
	}

	/** The update dialog of a home start (the stand-in's version file says 2, the app is 1). */
	Dialog updateDialog() throws Exception {
		CenterFragment center = center(home("杭州", "浙江"));
		settle(() -> center.update_dialog != null);
		assertTrue(dialog().isShowing());
		return dialog();
	}

	@Test
	public void aNewerVersionIsDownloadedAndInstalled() throws Exception {
		Dialog update = updateDialog();
		// Cancelling closes the dialog and downloads nothing.
		update.findViewById(R.id.update_id_cancel).performClick();
		assertFalse(update.isShowing());

		// Without writable storage the download is refused with a toast instead of starting.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		updateDialog().findViewById(R.id.update_id_ok).performClick();
		settle(() -> "sd卡不可写,请稍后尝试".equals(toast()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		update = updateDialog();
		update.findViewById(R.id.update_id_ok).performClick();
		// Confirming replaces the update dialog with a progress dialog that closes when the
		// download ends.
		assertFalse(update.isShowing());
		Dialog progress = dialog();
		assertTrue(progress.isShowing());
		settle(() -> !progress.isShowing());
		Intent install = next();
		// The install intent must view the downloaded file as an APK, and its bytes must equal the
		// file the server offers.
		assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive", install.getAction() + " " + install.getType());
		assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/appfiles/qhyb.apk")), Files.readAllBytes(Paths.get(install
				.getData().getPath()))));
	}

	@Test
	public void leftMenuOpensOffersLoginAndServesTheMember() throws Exception {
		HashMap<String, String> uid = new HashMap<String, String>();
		uid.put("uid", li);
		// A portrait is uploaded for li beforehand, so the menu has an avatar to load after the
		// login.
		MyHttpService.uploadMulSubmit(Sys_Config.api_url + "member_api/editPortrait/", uid,
				new ArrayList<File>(Arrays.asList(new File("stubs/uploads/seed/idx1.png"))));

		ActivityController<MainActivityTab> controller = Robolectric.buildActivity(MainActivityTab.class).setup();
		MainActivityTab tab = controller.get();
		MainActivity main = main(tab);
		ViewGroup menu = (ViewGroup) main.findViewById(R.id.slidingMenu);
		// The menu counts as open once the content child has moved right; the test waits for that
		// before using the menu with nobody logged in.
		settle(() -> menu.getChildAt(1).getTranslationX() > 0);

		assertTrue(main.findViewById(R.id.login_box).isShown());
		tap(main, R.id.register);
		started(Register.class);
		// Row 3 needs a member, so a guest gets the login prompt and the Login screen.
		row(tab, 3).performClick();
		assertEquals("请先登录", toast());
		started(Login.class);

		tap(main, R.id.login);
		Login login = Robolectric.buildActivity(Login.class, started(Login.class)).setup().get();
		type(login, R.id.mobile, "13800000002");
		type(login, R.id.password, "123456");
		click(login, "登录");
		settle(login::isFinishing);
		ImageView avatar = (ImageView) main.findViewById(R.id.user_head);
		Object before = avatar.getDrawable();
		// The nickname is checked only after a pause and resume of the tab, the point at which the
		// menu shows the logged-in member.
		controller.pause().resume();
		assertEquals("小李", text(main, R.id.tx_nickname));
		assertFalse(main.findViewById(R.id.login_box).isShown());
		// The avatar counts as loaded once its drawable differs from the one shown before the
		// login.
		settle(() -> avatar.getDrawable() != before);

		Class<?>[] screens = { PersonalInfo.class, ShuoShuo.class, ShuoShuo.class, NearEvent.class, NearEvent.class,
				Settings.class, FeedBack.class };
		// Rows 0 to 2 pass "myactive" (null, "1", "0"), rows 3 and 4 pass "action" ("ipost",
		// "itakepart"), and Settings and FeedBack carry neither.
		String[] extras = { null, "1", "0", "ipost", "itakepart", null, null };
		for (int i = 0; i < screens.length; i++) {
			row(tab, i).performClick();
			Intent intent = started(screens[i]);
			assertEquals(extras[i], intent.getStringExtra(i < 3 ? "myactive" : "action"));
		}

		row(tab, 7).performClick();
		assertEquals("确定退出登录?", label(dialog().findViewById(R.id.title)));
		dialog().findViewById(R.id.btn_ok).performClick();
		// Each key reading "" instead of the default "x" means logout left the keys present but
		// empty.
		assertEquals("", pre.getString("user_id", "x") + pre.getString("nickname", "x") + pre.getString("mobile", "x")
				+ pre.getString("portrait", "x"));
		assertTrue(main.findViewById(R.id.login_box).isShown());
		// After logout, row 5 sends the guest to Login instead of Settings.
		row(tab, 5).performClick();
		started(Login.class);
	}

	/** EventDetail as a list row opens it, once the event and the comments are shown. */
	EventDetail detail(String eid) throws Exception {
		// The stored position is the same one home() reports.
		pre.edit().putString("lat", "30.2741").putString("lng", "120.1551").commit();
		EventDetail detail = Robolectric.buildActivity(EventDetail.class, new Intent(app, EventDetail.class).putExtra("eid",
				eid)).setup().get();
		// The event counts as loaded once its info block is shown and the progress dialog has
		// closed.
		settle(() -> detail.findViewById(R.id.event_info).isShown() && !detail.dialog.isShowing());
		return detail;
	}

	JSONObject latestMessage(String uid) throws Exception {
		// The first system message in the reply is the one the tests expect from the last action.
		return new JSONArray(server.post("member_api/getSysMsg/", "user_id", uid)).getJSONObject(0);
	}

	@Test
	public void eventDetailSignsUpCommentsSharesAndAddsFriends() throws Exception {
		String eid = event(wang, "0", "hejiu", "周五喝啤酒", "1");
		// Twelve comments, two more than the ten shown at first.
		for (int i = 1; i <= 12; i++)
			server.post("mobile_active/addComment/", "uid", wang, "eid", eid, "content", "评论" + i);
		login(li, "小李", "13800000002");
		EventDetail detail = detail(eid);
		assertEquals("周五喝啤酒", text(detail, R.id.title));
		assertTrue(text(detail, R.id.userinfo).startsWith("老王"));
		assertEquals("西湖边小酒馆 AA制 共12条评论", text(detail, R.id.address) + " " + text(detail, R.id.cost) + " "
				+ text(detail, R.id.comment_count));
		ViewGroup comments = (ViewGroup) detail.findViewById(R.id.comment_lin);
		assertEquals(10, comments.getChildCount());
		// more_lin loads the remaining two.
		tap(detail, R.id.more_lin);
		settle(() -> comments.getChildCount() == 12);

		failsOnce(() -> { // sign-up, comment and friend request each fail once first
			// The failed attempt also goes through the confirmation dialog, so the failure is
			// reached only after the member agrees.
			tap(detail, R.id.footer_rel1);
			answer(AlertDialog.BUTTON_POSITIVE);
		});
		tap(detail, R.id.footer_rel1);
		// The retry shows the confirmation again, which shows the failed attempt left the member
		// not signed up.
		assertEquals("确认报名，对方将可以获取你的手机号码！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		settle(() -> "报名成功，主人稍后将与您取得联系".equals(toast()));
		assertEquals("已报名", text(detail, R.id.footer_text1));
		// The sign-up sends the owner a system message of type "5".
		assertEquals("5", latestMessage(wang).getString("type"));
		tap(detail, R.id.footer_rel1);
		assertEquals("您已经报过名了", toast());

		tap(detail, R.id.footer_rel2);
		EditText box = (EditText) detail.findViewById(R.id.comment_et);
		shadowOf(detail).setCurrentFocus(box); // the box a user types in has the focus
		box.setText("好的");
		tap(detail, R.id.comment_btn);
		// "好的" has two characters, one short of the three required.
		assertEquals("评论内容最少3个字", toast());
		box.setText("算我一个！");
		failsOnce(() -> tap(detail, R.id.comment_btn));
		// A failed post adds nothing to the twelve comments shown.
		assertEquals(12, comments.getChildCount());
		tap(detail, R.id.comment_btn); // the text is kept for another try
		settle(() -> "评论发表成功".equals(toast()));
		// The new comment is appended as the thirteenth row, while the server lists it first.
		assertEquals("算我一个！", label(comments.getChildAt(12).findViewById(R.id.content)));
		assertEquals("算我一个！", new JSONArray(server.post("mobile_active/getComment/", "eid", eid)).getJSONObject(0)
				.getString("content"));

		tap(detail, R.id.footer_rel3);
		Intent chooser = next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share goes through a chooser that wraps an intent whose text holds the title and the
		// start time.
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.contains("周五喝啤酒") && shared.contains("2014-7-25 19:30"));

		failsOnce(() -> tap(detail, R.id.footer_rel4));
		tap(detail, R.id.footer_rel4);
		settle(() -> "添加好友请求已发出，请等待对方确认".equals(toast()));
		// A friend request sends the owner a message of type "2".
		assertEquals("2", latestMessage(wang).getString("type"));
	}

	@Test
	public void eventDetailRefusesGuestsOwnersAndSecondSignUps() throws Exception {
		// Type "1" with no cost or address, so the detail shows the defaults and hides the cost.
		String eid = event(wang, "1", "kafei", "求一杯咖啡", "1");
		EventDetail detail = detail(eid);
		assertEquals("男女不限 地点待定", text(detail, R.id.sex) + " " + text(detail, R.id.address));
		assertFalse(detail.findViewById(R.id.cost).isShown());
		for (int id : new int[] { R.id.footer_rel1, R.id.footer_rel2, R.id.footer_rel4 }) {
			// Resetting makes each assertion see the toast of this tap, not one left from the
			// loop's previous round.
			ShadowToast.reset();
			tap(detail, id);
			assertEquals("您还未登录呢", toast());
		}

		login(wang, "老王", "13800000001");
		// A new screen is built after each login so that it starts with that member's preferences.
		detail = detail(eid);
		tap(detail, R.id.footer_rel1);
		assertEquals("这是你自己发布的活动哦", toast());
		tap(detail, R.id.footer_rel4);
		assertEquals("这是你自己哦", toast());

		// li signs up directly on the server, so the screen has to learn it from the loaded event.
		signUp(eid, li, "13800000002");
		login(li, "小李", "13800000002");
		detail = detail(eid);
		assertEquals("已报名", text(detail, R.id.footer_text1));
		tap(detail, R.id.footer_rel1);
		assertEquals("您已经报过名了", toast());

		Sys_Config.api_url = ServerRule.UNREACHABLE; // the event does not load: its buttons do nothing
		EventDetail failed = Robolectric.buildActivity(EventDetail.class, new Intent(app, EventDetail.class).putExtra("eid",
				eid)).setup().get();
		settle(() -> "网络连接失败，请稍后再试".equals(toast()) && !failed.dialog.isShowing());
		// These taps must show no new message and start nothing: the toast is still the load
		// failure and no intent is pending.
		for (int id : new int[] { R.id.footer_rel1, R.id.footer_rel3, R.id.footer_rel4 })
			tap(failed, id);
		assertEquals("网络连接失败，请稍后再试", toast());
		assertTrue(next() == null);
	}

	@Test
	public void publishChecksTheFormAndTheHomeListShowsIt() throws Exception {
		MainActivityTab tab = home("杭州", "浙江");
		CenterFragment center = center(tab);
		settle(() -> label(center.city_tv).equals("杭州"));
		tab.findViewById(R.id.footer_rel3).performClick();
		// The publish form is the tab's embedded FaBu activity, shown through footer_rel3.
		FaBu fabu = (FaBu) tab.getLocalActivityManager().getActivity("FaBu");
		click(fabu, "我要邀请");
		assertEquals("请先登录再发布邀请", toast());

		login(li, "小李", "13800000002");
		// The test leaves the publish tab and enters it again after the login.
		tab.findViewById(R.id.footer_rel1).performClick();
		tab.findViewById(R.id.footer_rel3).performClick();
		click(fabu, "我要邀请");
		click(fabu, "喝酒");
		// Each refusal pairs with the fill that clears it: next_btn shows refusal i, then fill i
		// supplies that field, so the tap after the loop moves on.
		String[] refusals = { "邀请主题至少3个字", "请设置邀请对象性别", "请设置付费方式", "邀请地点至少3个字", "请填写邀请说明" };
		Runnable[] fills = { () -> type(fabu, R.id.title, "周五喝啤酒"), () -> tap(fabu, R.id.sex3), () -> tap(fabu, R.id.cost1),
				() -> type(fabu, R.id.address, "西湖边小酒馆"), () -> type(fabu, R.id.brief, "不醉不归") };
		// One character is below the three-character minimum, so the title gives the first
		// refusal.
		type(fabu, R.id.title, "喝");
		for (int i = 0; i < refusals.length; i++) {
			tap(fabu, R.id.next_btn);
			assertEquals(refusals[i], toast());
			fills[i].run();
		}
		tap(fabu, R.id.next_btn);
		failsOnce(() -> tap(fabu, R.id.confirm_btn));
		assertTrue(fabu.findViewById(R.id.step4).isShown()); // the form is kept for another try
		tap(fabu, R.id.confirm_btn);
		settle(() -> "发布成功".equals(toast()));
		// The posted event's id is read from the EventDetail intent that the successful publish
		// starts.
		JSONObject posted = new JSONObject(server.post("mobile_active/getDetail/", "eid", started(EventDetail.class)
				.getStringExtra("eid")));
		Calendar now = Calendar.getInstance();
		// Calendar months are 0-based, hence the +1 to match the app's text.
		int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH) + 1, d = now.get(Calendar.DAY_OF_MONTH);
		assertEquals(y + "-" + m + "-" + d + " 0:0", posted.getString("starttime")); // no time picked: today, 0:00
		// An invitation with cost1 chosen is stored as type "0" and cost "0".
		assertEquals("0 0", posted.getString("type") + " " + posted.getString("cost"));

		click(fabu, "我要求邀");
		click(fabu, "吃饭");
		type(fabu, R.id.title, "求一顿火锅");
		tap(fabu, R.id.sex2);
		type(fabu, R.id.brief, "我请不起");
		tap(fabu, R.id.et_starttime);
		AlertDialog picker = (AlertDialog) dialog();
		((WheelView) picker.findViewById(R.id.hour)).setCurrentItem(19);
		((WheelView) picker.findViewById(R.id.mins)).setCurrentItem(30);
		// Wheel indexes 19 and 30 equal the hour and the minute, since both adapters start at 0.
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The chosen time keeps today's date from the picker's start position.
		assertEquals(y + "年" + m + "月" + d + "日19时30分", text(fabu, R.id.tx_starttime));
		tap(fabu, R.id.next_btn);
		tap(fabu, R.id.cancel_btn);
		assertEquals("确定取消发布邀请吗?", label(dialog().findViewById(R.id.title)));
		// Confirming the cancel returns to step 1 with the title, brief, time and sex all emptied.
		dialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(fabu.findViewById(R.id.step1).isShown());
		assertEquals("", text(fabu, R.id.title) + text(fabu, R.id.brief) + text(fabu, R.id.tx_starttime) + fabu.sex);

		tab.findViewById(R.id.footer_rel1).performClick();
		// Only the published event appears; the cancelled one was never sent.
		listed(center.e_adapter, "周五喝啤酒");
	}

	@Test
	public void nearbyAndMineListDeleteAndCancel() throws Exception {
		// wang posts an invitation and a request, and li posts two invitations. li signs up for
		// both of wang's events, while wang and zhang sign up for li's tea.
		String beer = event(wang, "0", "hejiu", "老王请喝酒", "1"), coffee = event(wang, "1", "kafei", "老王求咖啡", "1");
		String tea = event(li, "0", "pincha", "小李请品茶", "1");
		event(li, "0", "chifan", "小李请吃饭", "1");
		String zhang = register("13800000003", "小张");
		signUp(beer, li, "13800000002");
		signUp(coffee, li, "13800000002");
		signUp(tea, wang, "13800000001");
		signUp(tea, zhang, "13800000003");

		login(li, "小李", "13800000002");
		MainActivityTab tab = home("杭州", "浙江");
		// All four events are in city 1.
		settle(() -> center(tab).e_adapter.getCount() == 4);
		tab.findViewById(R.id.footer_rel2).performClick();
		NearEvent near = (NearEvent) tab.getLocalActivityManager().getActivity("NearEvent");
		settle(() -> near.e_adapter.getCount() == 4);
		tap(near, R.id.tab1);
		// Each tab leaves only one of wang's events.
		listed(near.e_adapter, "老王请喝酒");
		tap(near, R.id.tab2);
		listed(near.e_adapter, "老王求咖啡");
		near.type_btn.performClick();
		// qiuyao keeps type "1", which leaves a single event.
		near.qiuyao.performClick();
		settle(() -> near.e_adapter.getCount() == 1);

		row(tab, 3).performClick();
		NearEvent mine = Robolectric.buildActivity(NearEvent.class, started(NearEvent.class)).setup().get();
		// Row 3 lists li's own two events.
		settle(() -> mine.e_adapter.getCount() == 2);
		tap(mine, 0, R.id.del_btn);
		answer(AlertDialog.BUTTON_NEGATIVE); // tapped by mistake
		assertEquals(2, mine.e_adapter.getCount());
		failsOnce(() -> {
			tap(mine, 0, R.id.del_btn);
			answer(AlertDialog.BUTTON_POSITIVE);
		});
		mine.mPullToRefreshView.headerRefreshing(); // the event is still there
		settle(() -> mine.e_adapter.getCount() == 2);
		tap(mine, 0, R.id.del_btn);
		answer(AlertDialog.BUTTON_POSITIVE);
		settle(() -> "活动已删除".equals(toast()));
		// Row 0 was the newer chifan event, so the tea event is left, and the server agrees with a
		// single ipost event.
		listed(mine.e_adapter, "小李请品茶");
		assertEquals(1, new JSONArray(server.post("mobile_active/getEventList/", "action", "ipost", "user_id", li)).length());

		tap(mine, 0, R.id.see_baoming);
		idle();
		Intent signUps = started(EventBaoMingList.class);
		assertEquals(tea, signUps.getStringExtra("eid"));
		ListView people = (ListView) Robolectric.buildActivity(EventBaoMingList.class, signUps).setup().get()
				.findViewById(R.id.listView);
		// Both sign-ups for tea, wang's and zhang's, are listed.
		settle(() -> people.getChildCount() == 2);
		assertEquals("老王", label(people.getChildAt(0).findViewById(R.id.nickname)));
		people.performItemClick(people.getChildAt(0), 0, 0);
		// Confirming the dialog of a sign-up row starts a call to that member's number.
		answer(AlertDialog.BUTTON_POSITIVE);
		Intent call = next();
		assertEquals(Intent.ACTION_CALL + " tel:13800000001", call.getAction() + " " + call.getDataString());
		people.getChildAt(1).findViewById(R.id.portrait).performClick();
		idle();
		// Tapping a portrait opens that member's profile with their id.
		assertEquals(zhang, started(OtherInfo.class).getStringExtra("other_id"));

		row(tab, 4).performClick();
		NearEvent joined = Robolectric.buildActivity(NearEvent.class, started(NearEvent.class)).setup().get();
		listed(joined.e_adapter, "老王求咖啡", "老王请喝酒");
		// Row 1 of the joined list is the beer event, listed after the newer coffee request.
		tap(joined, 1, R.id.del_btn);
		answer(AlertDialog.BUTTON_POSITIVE);
		settle(() -> "已经取消该活动的报名".equals(toast()));
		listed(joined.e_adapter, "老王求咖啡");
		assertEquals(coffee, new JSONArray(server.post("mobile_active/getEventList/", "action", "itakepart", "user_id", li))
				.getJSONObject(0).getString("id"));

		// Ten more of li's events make eleven in ipost, tea plus these ten, so page 2 holds one.
		for (int i = 1; i <= 10; i++)
			event(li, "0", "hejiu", "小李请" + i, "1");
		NearEvent posts = Robolectric.buildActivity(NearEvent.class, new Intent(app, NearEvent.class).putExtra("action",
				"ipost")).setup().get();
		settle(() -> posts.e_adapter.getCount() == 10);
		Sys_Config.api_url = ServerRule.UNREACHABLE; // a failed load-more leaves page 2 for the next pull
		posts.listView.setSelection(9);
		idle();
		drag(posts.mPullToRefreshView, -600);
		View header = posts.mPullToRefreshView.getChildAt(0);
		// Waits until the header is hidden again, its top margin equal to minus its height, which
		// marks the end of the failed load.
		settle(() -> ((ViewGroup.MarginLayoutParams) header.getLayoutParams()).topMargin == -header.getLayoutParams().height);
		Sys_Config.api_url = server.url;
		drag(posts.mPullToRefreshView, -600);
		// With the server back, the next pull fetches the eleventh event.
		settle(() -> posts.e_adapter.getCount() == 11);
	}
}
