package com.cj.qhyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cj.qhyb.adapter.EventListAdapter;
import com.cj.qhyb.lib.PullToRefreshView;
import com.cj.qhyb.util.MyHttpService;
import com.cj.qhyb.util.Sys_Config;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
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

/** Issue 7: the home screen, the left menu and the events (detail, publish, nearby, mine), driven from their screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

	static {
		try { // as on Android, URL.getContent() of an image gives its stream (AsyncImageLoad reads it so)
			URLConnection.setContentHandlerFactory(mime -> new ContentHandler() {
				public Object getContent(URLConnection c) throws java.io.IOException {
					return c.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
	}

	@Rule
	public ServerRule server = new ServerRule();

	Context app = RuntimeEnvironment.getApplication();
	SharedPreferences pre = app.getSharedPreferences("com_cj_qhyb_pref", 0);
	String wang, li;

	@Before
	public void members() throws Exception {
		FaBu.post_new_flag = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		wang = register("13800000001", "老王");
		li = register("13800000002", "小李");
	}

	/** ArticleInfo's StrictMode policy (death on a leaked SQLite object) would outlive this app in the test JVM. */
	@After
	public void laxStrictMode() {
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
	}

	String register(String mobile, String nickname) throws Exception {
		return new JSONObject(server.post("mobile_active/register/", "mobile", mobile, "nickname", nickname, "password",
				"123456")).getString("id");
	}

	/** An event posted through the stand-in near 杭州's centre. */
	String event(String uid, String type, String cate, String title, String cityId) throws Exception {
		return new JSONObject(server.post("mobile_active/addEvent/", "uid", uid, "type", type, "catename", cate, "title",
				title, "sex", "2", "cost", type.equals("0") ? "1" : "", "starttime", "2014-7-25 19:30", "address",
				type.equals("0") ? "西湖边小酒馆" : "", "brief", "一起来", "lat", "30.27", "lng", "120.15", "city_id", cityId))
				.getString("id");
	}

	void login(String id, String nickname, String mobile) {
		pre.edit().putString("user_id", id).putString("nickname", nickname).putString("mobile", mobile).commit();
	}

	/** Lets the app run: worker threads call the stand-in while the main looper's clock moves on. */
	static void settle(Callable<Boolean> done) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static void settle() throws Exception {
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The app's start: MainActivityTab with its 首页, and a location fix in this city. */
	MainActivityTab home(String city, String province) {
		MainActivityTab tab = Robolectric.setupActivity(MainActivityTab.class);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(30.2741);
		fix.setLongitude(120.1551);
		fix.setTime(System.currentTimeMillis());
		Bundle extras = new Bundle();
		extras.putString("city", city);
		extras.putString("province", province);
		fix.setExtras(extras);
		shadowOf((LocationManager) main(tab).getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		return tab;
	}

	static MainActivity main(MainActivityTab tab) {
		return (MainActivity) tab.getLocalActivityManager().getActivity("MainActivity");
	}

	static CenterFragment center(MainActivityTab tab) {
		return (CenterFragment) main(tab).getSupportFragmentManager().findFragmentById(R.id.center_frame);
	}

	static List<String> titles(EventListAdapter adapter) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			out.add(((JSONObject) adapter.getItem(i).get("json")).optString("title"));
		return out;
	}

	/** A finger on the pull-to-refresh view moved by dy (down > 0 pulls the header, up < 0 the footer). */
	static void drag(PullToRefreshView view, int dy) {
		long t = SystemClock.uptimeMillis();
		int y = view.getHeight() / 2;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		int[] ys = { y, y + dy / 2, y + dy, y + dy };
		for (int i = 0; i < 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 100, ys[i], 0));
	}

	@Test
	public void debugHome() throws Exception {
		MainActivityTab tab = home("杭州", "浙江");
		for (int i = 0; i < 30; i++) settle();
		System.out.println("DEBUG lat=" + pre.getString("lat", "?") + " city=" + CenterFragment.city + " toast=" + toast() + " tv=" + center(tab).city_tv.getText());
		System.out.println("DEBUG log=" + server.log());
	}

	@Test
	public void homeListFindsTheCityPagesFiltersAndOpensAnEvent() throws Exception {
		for (int i = 1; i <= 12; i++)
			event(wang, i % 3 == 0 ? "1" : "0", i % 2 == 0 ? "kafei" : "hejiu", "杭州活动" + i, "1");
		event(wang, "0", "hejiu", "上海活动", "3");
		MainActivityTab tab = home("杭州市", "浙江省");
		CenterFragment center = center(tab);
		settle(() -> center.e_adapter.getCount() == 10);
		assertEquals("当前定位城市杭州", toast());
		assertEquals("杭州", ((TextView) main(tab).findViewById(R.id.city_tv)).getText().toString());
		assertEquals("1", pre.getString("city_id", ""));
		assertEquals("杭州活动12", titles(center.e_adapter).get(0));

		ListView list = center.listView;
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		drag(center.mPullToRefreshView, -600);
		settle(() -> center.e_adapter.getCount() == 12);
		assertFalse(titles(center.e_adapter).contains("上海活动"));
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		drag(center.mPullToRefreshView, 600);
		settle(() -> center.e_adapter.getCount() == 10);

		main(tab).findViewById(R.id.tab2).performClick();
		settle(() -> center.e_adapter.getCount() == 6);
		assertEquals(View.VISIBLE, main(tab).findViewById(R.id.drap_ico2).getVisibility());
		main(tab).findViewById(R.id.type_btn).performClick();
		assertTrue(center.pop_window.isShowing());
		center.qiuyao.performClick();
		settle(() -> center.e_adapter.getCount() == 2);
		assertEquals(Arrays.asList("杭州活动12", "杭州活动6"), titles(center.e_adapter));
		main(tab).findViewById(R.id.type_btn).performClick();
		center.yaoqing.performClick();
		settle(() -> center.e_adapter.getCount() == 4);

		list.performItemClick(null, 2, 2);
		Intent detail = started();
		assertEquals(EventDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(((JSONObject) center.e_adapter.getItem(1).get("json")).optString("id"), detail.getStringExtra("eid"));
	}

	@Test
	public void indexPicturesOpenTheirArticleWithItsImages() throws Exception {
		MainActivityTab tab = home("杭州", "浙江");
		CenterFragment center = center(tab);
		settle(() -> main(tab).findViewById(R.id.index_ad_block).isShown());
		String[] texts = { "西湖边的夏夜啤酒节", "周末咖啡品鉴会" };
		int[] ids = { R.id.ad_img1, R.id.ad_img2 };
		for (int i = 0; i < 2; i++) {
			center.index_top_view.findViewById(ids[i]).performClick();
			Intent intent = started();
			assertEquals(ArticleInfo.class.getName(), intent.getComponent().getClassName());
			ArticleInfo article = Robolectric.buildActivity(ArticleInfo.class, intent).setup().get();
			Spanned content = (Spanned) ((TextView) article.findViewById(R.id.web_content)).getText();
			assertTrue(content.toString(), content.toString().contains(texts[i]));
			ImageSpan[] images = content.getSpans(0, content.length(), ImageSpan.class);
			assertEquals(1, images.length);
			assertNotNull(images[0].getDrawable());
			assertTrue(images[0].getDrawable().getBounds().width() > 0);
		}
	}

	@Test
	public void aCityOutsideTheServiceFallsBackAndAChosenCityListsItsEvents() throws Exception {
		event(wang, "0", "hejiu", "杭州活动", "1");
		event(wang, "0", "hejiu", "上海活动", "3");
		event(wang, "1", "chifan", "上海求邀", "3");
		MainActivityTab tab = home("苏州", "江苏");
		CenterFragment center = center(tab);
		settle(() -> center.e_adapter.getCount() == 1);
		assertEquals("暂未开通苏州，已为你切换到杭州", toast());
		assertEquals("杭州", center.city_tv.getText().toString());

		main(tab).findViewById(R.id.city_btn).performClick();
		Intent request = shadowOf(main(tab)).getNextStartedActivityForResult().intent;
		SelectCity select = Robolectric.buildActivity(SelectCity.class, request).setup().get();
		ListView cities = (ListView) select.findViewById(R.id.choose_city_listview);
		settle(() -> cities.getAdapter() != null);
		cities.performItemClick(null, 2, 2);
		assertTrue(select.isFinishing());
		shadowOf(main(tab)).receiveResult(request, shadowOf(select).getResultCode(), null);
		assertEquals("上海", center.city_tv.getText().toString());
		settle(() -> center.e_adapter.getCount() == 2);
		assertEquals(Arrays.asList("上海求邀", "上海活动"), titles(center.e_adapter));
	}

	/** The update dialog of a home start (the stand-in's version file says 2, the app is 1). */
	static Dialog updateDialog(CenterFragment center) throws Exception {
		settle(() -> center.update_dialog != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog.findViewById(R.id.update_id_ok));
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		Dialog dialog = updateDialog(center(home("杭州", "浙江")));
		dialog.findViewById(R.id.update_id_cancel).performClick();
		assertFalse(dialog.isShowing());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		dialog = updateDialog(center(home("杭州", "浙江")));
		dialog.findViewById(R.id.update_id_ok).performClick();
		settle(() -> "sd卡不可写,请稍后尝试".equals(toast()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CenterFragment center = center(home("杭州", "浙江"));
		dialog = updateDialog(center);
		dialog.findViewById(R.id.update_id_ok).performClick();
		assertFalse(dialog.isShowing());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Intent[] install = new Intent[1];
		settle(() -> (install[0] = started()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "download/qhyb.apk"), apk);
		assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/appfiles/qhyb.apk").toPath()), Files.readAllBytes(apk.toPath())));
		settle(() -> !progress.isShowing());
	}

	@Test
	public void leftMenuOpensByItselfOffersLoginAndServesTheMember() throws Exception {
		File head = new File(app.getCacheDir(), "head.jpg");
		FileOutputStream out = new FileOutputStream(head);
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", li);
		MyHttpService.uploadMulSubmit(Sys_Config.api_url + "member_api/editPortrait/", params,
				new ArrayList<File>(Arrays.asList(head)));

		ActivityController<MainActivityTab> controller = Robolectric.buildActivity(MainActivityTab.class).setup();
		MainActivity main = main(controller.get());
		View menu = main.findViewById(R.id.slidingMenu);
		settle(() -> ((android.view.ViewGroup) menu).getChildAt(1).getTranslationX() > 0);
		assertEquals(((android.view.ViewGroup) menu).getChildAt(0).getWidth(), (int) ((android.view.ViewGroup) menu).getChildAt(1).getTranslationX());

		LinearLayout rows = (LinearLayout) main.findViewById(R.id.left_list_lin);
		assertEquals(View.VISIBLE, main.findViewById(R.id.login_box).getVisibility());
		main.findViewById(R.id.register).performClick();
		assertEquals(Register.class.getName(), started().getComponent().getClassName());
		for (int row : new int[] { 0, 3 }) {
			rows.getChildAt(row).performClick();
			assertEquals("请先登录", toast());
			assertEquals(Login.class.getName(), started().getComponent().getClassName());
		}

		main.findViewById(R.id.login).performClick();
		Login login = Robolectric.buildActivity(Login.class, started()).setup().get();
		((EditText) login.findViewById(R.id.mobile)).setText("13800000002");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		ScreensTest.click(login, "登录");
		settle(login::isFinishing);
		android.widget.ImageView head_view = (android.widget.ImageView) main.findViewById(R.id.user_head);
		Object before = head_view.getDrawable();
		controller.pause().resume();
		assertEquals("小李", ((TextView) main.findViewById(R.id.tx_nickname)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.login_box).getVisibility());
		settle(() -> head_view.getDrawable() != before);

		Class<?>[] screens = { PersonalInfo.class, ShuoShuo.class, ShuoShuo.class, NearEvent.class, NearEvent.class,
				Settings.class, FeedBack.class };
		String[] extras = { null, "1", "0", "ipost", "itakepart", null, null };
		for (int i = 0; i < screens.length; i++) {
			rows.getChildAt(i).performClick();
			Intent intent = started();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			if (i == 1 || i == 2) {
				assertEquals(extras[i], intent.getStringExtra("myactive"));
				assertEquals(li, intent.getStringExtra("other_id"));
			} else if (i == 3 || i == 4) {
				assertEquals(extras[i], intent.getStringExtra("action"));
			}
		}

		rows.getChildAt(7).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		assertEquals(li, pre.getString("user_id", ""));
		rows.getChildAt(7).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("确定退出登录?", ((TextView) ask.findViewById(R.id.title)).getText().toString());
		ask.findViewById(R.id.btn_ok).performClick();
		assertFalse(ask.isShowing());
		assertEquals("", pre.getString("user_id", "x") + pre.getString("nickname", "x") + pre.getString("mobile", "x")
				+ pre.getString("portrait", "x"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.login_box).getVisibility());
		rows.getChildAt(5).performClick();
		assertEquals(Login.class.getName(), started().getComponent().getClassName());
	}

	EventDetail detail(String eid) throws Exception {
		pre.edit().putString("lat", "30.2741").putString("lng", "120.1551").commit();
		EventDetail detail = Robolectric.buildActivity(EventDetail.class, new Intent(app, EventDetail.class).putExtra("eid", eid))
				.setup().get();
		settle(() -> detail.findViewById(R.id.event_info).isShown() && !detail.dialog.isShowing());
		return detail;
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void eventDetailShowsCommentsSignsUpCommentsSharesAndAddsTheFriend() throws Exception {
		String eid = event(wang, "0", "hejiu", "周五喝啤酒", "1");
		for (int i = 1; i <= 12; i++)
			server.post("mobile_active/addComment/", "uid", wang, "eid", eid, "content", "评论" + i);
		login(li, "小李", "13800000002");
		EventDetail detail = detail(eid);
		assertEquals("周五喝啤酒", ScreensTest.text(detail, R.id.title));
		assertTrue(ScreensTest.text(detail, R.id.userinfo).startsWith("老王"));
		assertEquals("西湖边小酒馆", ScreensTest.text(detail, R.id.address));
		assertEquals("AA制", ScreensTest.text(detail, R.id.cost));
		assertEquals("共12条评论", ScreensTest.text(detail, R.id.comment_count));
		LinearLayout comments = (LinearLayout) detail.findViewById(R.id.comment_lin);
		assertEquals(10, comments.getChildCount());
		detail.findViewById(R.id.more_lin).performClick();
		settle(() -> comments.getChildCount() == 12);
		assertEquals("评论1", text(comments.getChildAt(11).findViewById(R.id.content)));
		assertEquals(View.GONE, detail.findViewById(R.id.more_lin).getVisibility());

		detail.findViewById(R.id.footer_rel1).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(() -> "报名成功，主人稍后将与您取得联系".equals(toast()));
		assertEquals("已报名", ScreensTest.text(detail, R.id.footer_text1));
		JSONObject told = new JSONArray(server.post("member_api/getSysMsg/", "user_id", wang)).getJSONObject(0);
		assertEquals("5", told.getString("type"));
		assertTrue(told.getString("msg"), told.getString("msg").contains("13800000002"));
		detail.findViewById(R.id.footer_rel1).performClick();
		assertEquals("您已经报过名了", toast());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == ask);

		detail.findViewById(R.id.footer_rel2).performClick();
		EditText box = (EditText) detail.findViewById(R.id.comment_et);
		assertTrue(box.isShown());
		box.requestFocus();
		box.setText("好的");
		detail.findViewById(R.id.comment_btn).performClick();
		assertEquals("评论内容最少3个字", toast());
		box.setText("算我一个！");
		detail.findViewById(R.id.comment_btn).performClick();
		settle(() -> "评论发表成功".equals(toast()));
		assertEquals(13, comments.getChildCount());
		assertEquals("算我一个！", text(comments.getChildAt(12).findViewById(R.id.content)));
		assertFalse(box.isShown());
		assertTrue(server.post("mobile_active/getComment/", "eid", eid, "page", "1").contains("算我一个！"));

		detail.findViewById(R.id.footer_rel3).performClick();
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.contains("周五喝啤酒") && shared.contains("2014-7-25 19:30"));

		detail.findViewById(R.id.footer_rel4).performClick();
		settle(() -> "添加好友请求已发出，请等待对方确认".equals(toast()));
		assertEquals("2", new JSONArray(server.post("member_api/getSysMsg/", "user_id", wang)).getJSONObject(0).getString("type"));
	}

	@Test
	public void eventDetailRefusesTheGuestTheOwnerAndASecondSignUp() throws Exception {
		String eid = event(wang, "1", "kafei", "求一杯咖啡", "1");
		EventDetail detail = detail(eid);
		assertEquals("男女不限", ScreensTest.text(detail, R.id.sex));
		assertEquals(View.GONE, detail.findViewById(R.id.cost).getVisibility());
		assertEquals("地点待定", ScreensTest.text(detail, R.id.address));
		for (int id : new int[] { R.id.footer_rel1, R.id.footer_rel2, R.id.footer_rel4 }) {
			ShadowToast.reset();
			detail.findViewById(id).performClick();
			assertEquals("您还未登录呢", toast());
		}

		login(wang, "老王", "13800000001");
		detail = detail(eid);
		detail.findViewById(R.id.footer_rel1).performClick();
		assertEquals("这是你自己发布的活动哦", toast());
		detail.findViewById(R.id.footer_rel4).performClick();
		assertEquals("这是你自己哦", toast());

		server.post("mobile_active/baoming/", "active_id", eid, "uid", li, "mobile", "13800000002");
		login(li, "小李", "13800000002");
		detail = detail(eid);
		assertEquals("已报名", ScreensTest.text(detail, R.id.footer_text1));
		detail.findViewById(R.id.footer_rel1).performClick();
		assertEquals("您已经报过名了", toast());
	}

	@Test
	public void publishRefusesTheGuestChecksTheFormAndTheHomeListShowsTheEvent() throws Exception {
		MainActivityTab tab = home("杭州", "浙江");
		CenterFragment center = center(tab);
		settle(() -> center.city_tv.getText().toString().equals("杭州"));
		tab.findViewById(R.id.footer_rel3).performClick();
		FaBu fabu = (FaBu) tab.getLocalActivityManager().getActivity("FaBu");
		ScreensTest.click(fabu, "我要邀请");
		assertEquals("请先登录再发布邀请", toast());
		assertEquals(View.VISIBLE, fabu.findViewById(R.id.step1).getVisibility());

		login(li, "小李", "13800000002");
		tab.findViewById(R.id.footer_rel1).performClick();
		tab.findViewById(R.id.footer_rel3).performClick();
		ScreensTest.click(fabu, "我要邀请");
		assertEquals("邀请发布", ScreensTest.text(fabu, R.id.page_name));
		ScreensTest.click(fabu, "喝酒");
		assertEquals(View.VISIBLE, fabu.findViewById(R.id.address_lin).getVisibility());
		String[] refusals = { "邀请主题至少3个字", "请设置邀请对象性别", "请设置付费方式", "邀请地点至少3个字", "请填写邀请说明" };
		Runnable[] fills = { () -> ((EditText) fabu.findViewById(R.id.title)).setText("周五喝啤酒"),
				() -> fabu.findViewById(R.id.sex3).performClick(), () -> fabu.findViewById(R.id.cost1).performClick(),
				() -> ((EditText) fabu.findViewById(R.id.address)).setText("西湖边小酒馆"),
				() -> ((EditText) fabu.findViewById(R.id.brief)).setText("不醉不归") };
		((EditText) fabu.findViewById(R.id.title)).setText("喝");
		for (int i = 0; i < refusals.length; i++) {
			fabu.findViewById(R.id.next_btn).performClick();
			assertEquals(refusals[i], toast());
			fills[i].run();
		}
		fabu.findViewById(R.id.next_btn).performClick();
		assertEquals(View.VISIBLE, fabu.findViewById(R.id.step4).getVisibility());
		fabu.findViewById(R.id.confirm_btn).performClick();
		settle(() -> "发布成功".equals(toast()));
		Intent opened = started();
		assertEquals(EventDetail.class.getName(), opened.getComponent().getClassName());
		JSONObject posted = new JSONObject(server.post("mobile_active/getDetail/", "eid", opened.getStringExtra("eid")));
		Calendar now = Calendar.getInstance();
		assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH) + " 0:0",
				posted.getString("starttime"));
		assertEquals("0", posted.getString("type"));
		assertEquals("0", posted.getString("cost"));
		assertEquals("", ScreensTest.text(fabu, R.id.title));
		assertEquals(View.VISIBLE, fabu.findViewById(R.id.step1).getVisibility());

		ScreensTest.click(fabu, "我要求邀");
		ScreensTest.click(fabu, "吃饭");
		assertEquals(View.GONE, fabu.findViewById(R.id.address_lin).getVisibility());
		((EditText) fabu.findViewById(R.id.title)).setText("求一顿火锅");
		fabu.findViewById(R.id.sex2).performClick();
		((EditText) fabu.findViewById(R.id.brief)).setText("我请不起");
		fabu.findViewById(R.id.et_starttime).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		((com.cj.qhyb.timepicker.WheelView) picker.findViewById(R.id.hour)).setCurrentItem(19);
		((com.cj.qhyb.timepicker.WheelView) picker.findViewById(R.id.mins)).setCurrentItem(30);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String date = now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DAY_OF_MONTH) + "日";
		assertEquals(date + "19时30分", ScreensTest.text(fabu, R.id.tx_starttime));
		fabu.findViewById(R.id.next_btn).performClick();
		fabu.findViewById(R.id.cancel_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		assertEquals(View.VISIBLE, fabu.findViewById(R.id.step4).getVisibility());
		fabu.findViewById(R.id.confirm_btn).performClick();
		settle(() -> FaBu.post_new_flag && "".equals(ScreensTest.text(fabu, R.id.title)));
		posted = new JSONObject(server.post("mobile_active/getDetail/", "eid", started().getStringExtra("eid")));
		assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH) + " 19:30",
				posted.getString("starttime"));
		assertEquals("1", posted.getString("type"));

		ScreensTest.click(fabu, "我要邀请");
		ScreensTest.click(fabu, "品茶");
		((EditText) fabu.findViewById(R.id.title)).setText("品龙井");
		fabu.findViewById(R.id.sex1).performClick();
		fabu.findViewById(R.id.cost2).performClick();
		((EditText) fabu.findViewById(R.id.address)).setText("龙井村茶馆");
		((EditText) fabu.findViewById(R.id.brief)).setText("新茶");
		fabu.findViewById(R.id.next_btn).performClick();
		fabu.findViewById(R.id.cancel_btn).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("确定取消发布邀请吗?", ((TextView) ask.findViewById(R.id.title)).getText().toString());
		ask.findViewById(R.id.btn_ok).performClick();
		assertEquals(View.VISIBLE, fabu.findViewById(R.id.step1).getVisibility());
		assertEquals("", ScreensTest.text(fabu, R.id.title) + ScreensTest.text(fabu, R.id.address));
		assertEquals("", fabu.sex + fabu.cost);

		tab.findViewById(R.id.footer_rel1).performClick();
		settle(() -> titles(center.e_adapter).equals(Arrays.asList("求一顿火锅", "周五喝啤酒")));
	}

	@Test
	public void nearbyListsAndMineDeletesShowsSignUpsAndCancels() throws Exception {
		String beer = event(wang, "0", "hejiu", "老王请喝酒", "1"), coffee = event(wang, "1", "kafei", "老王求咖啡", "1");
		String tea = event(li, "0", "pincha", "小李请品茶", "1");
		event(li, "0", "chifan", "小李请吃饭", "1");
		String zhang = register("13800000003", "小张");
		server.post("mobile_active/baoming/", "active_id", beer, "uid", li, "mobile", "13800000002");
		server.post("mobile_active/baoming/", "active_id", coffee, "uid", li, "mobile", "13800000002");
		server.post("mobile_active/baoming/", "active_id", tea, "uid", wang, "mobile", "13800000001");
		server.post("mobile_active/baoming/", "active_id", tea, "uid", zhang, "mobile", "13800000003");

		MainActivityTab tab = home("杭州", "浙江");
		settle(() -> center(tab).e_adapter.getCount() == 4);
		login(li, "小李", "13800000002");
		tab.findViewById(R.id.footer_rel2).performClick();
		NearEvent near = (NearEvent) tab.getLocalActivityManager().getActivity("NearEvent");
		assertEquals("附近邀请", ScreensTest.text(near, R.id.page_name));
		settle(() -> near.e_adapter.getCount() == 4);
		near.findViewById(R.id.tab1).performClick();
		settle(() -> titles(near.e_adapter).equals(Arrays.asList("老王请喝酒")));
		near.findViewById(R.id.tab2).performClick();
		settle(() -> titles(near.e_adapter).equals(Arrays.asList("老王求咖啡")));
		near.type_btn.performClick();
		near.yaoqing.performClick();
		settle(() -> near.e_adapter.getCount() == 0);
		near.type_btn.performClick();
		near.qiuyao.performClick();
		assertEquals("附近求邀", ScreensTest.text(near, R.id.page_name));
		settle(() -> near.e_adapter.getCount() == 1);

		((LinearLayout) main(tab).findViewById(R.id.left_list_lin)).getChildAt(3).performClick();
		NearEvent mine = Robolectric.buildActivity(NearEvent.class, started()).setup().get();
		assertEquals("我发起的", ScreensTest.text(mine, R.id.page_name));
		settle(() -> mine.e_adapter.getCount() == 2);
		ListView list = mine.listView;
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(0).findViewById(R.id.del_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(2, mine.e_adapter.getCount());
		list.getChildAt(0).findViewById(R.id.del_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(() -> "活动已删除".equals(toast()));
		assertEquals(Arrays.asList("小李请品茶"), titles(mine.e_adapter));
		assertEquals(1, new JSONArray(server.post("mobile_active/getEventList/", "action", "ipost", "user_id", li)).length());

		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(0).findViewById(R.id.see_baoming).performClick();
		Intent signUps = started();
		assertEquals(tea, signUps.getStringExtra("eid"));
		EventBaoMingList people = Robolectric.buildActivity(EventBaoMingList.class, signUps).setup().get();
		ListView peopleList = (ListView) people.findViewById(R.id.listView);
		settle(() -> peopleList.getAdapter() != null && peopleList.getChildCount() == 2);
		assertEquals("老王", text(peopleList.getChildAt(0).findViewById(R.id.nickname)));
		peopleList.performItemClick(peopleList.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000001", call.getDataString());
		peopleList.getChildAt(1).findViewById(R.id.portrait).performClick();
		settle();
		Intent other = started();
		assertEquals(OtherInfo.class.getName(), other.getComponent().getClassName());
		assertEquals(zhang, other.getStringExtra("other_id"));

		((LinearLayout) main(tab).findViewById(R.id.left_list_lin)).getChildAt(4).performClick();
		NearEvent joined = Robolectric.buildActivity(NearEvent.class, started()).setup().get();
		settle(() -> titles(joined.e_adapter).equals(Arrays.asList("老王求咖啡", "老王请喝酒")));
		shadowOf(Looper.getMainLooper()).idle();
		joined.listView.getChildAt(1).findViewById(R.id.del_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(() -> "已经取消该活动的报名".equals(toast()));
		assertEquals(Arrays.asList("老王求咖啡"), titles(joined.e_adapter));
		assertTrue(new JSONArray(server.post("mobile_active/getEventList/", "action", "itakepart", "user_id", li)).toString()
				.contains("老王求咖啡"));
	}
}
