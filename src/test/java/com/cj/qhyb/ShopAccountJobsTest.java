/*
 * Robolectric tests that drive the real shop, password and feedback screens against the Python
 * backend, which ServerRule starts with an empty database for each test. The helpers share one
 * pattern: register and sql seed data over HTTP or straight into SQLite, then tap, click, type and
 * drag act as a user would, and waitUntil polls until the background reply has reached the screen.
 * Sys_Config.api_url is a static that failedClick and several tests point at
 * ServerRule.UNREACHABLE and then set back to server.url. The CenterFragment location statics and
 * the "com_cj_qhyb_pref" preferences carry city and login state between screens within a test.
 */
package com.cj.qhyb;

import static com.cj.qhyb.ScreensTest.click;
import static com.cj.qhyb.ScreensTest.text;
import static com.cj.qhyb.ScreensTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cj.qhyb.lib.PullToRefreshView;
import com.cj.qhyb.util.Sys_Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shops, shop detail, password recovery and change, feedback, each run from where a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class ShopAccountJobsTest {

	/**
	 * The field is not static, so JUnit runs before() and after() around each test method. Every
	 * test starts with a fresh database and sees only the accounts, comments and shops it creates
	 * itself.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * The tests write user_id here to act as a logged-in user and city_id to choose a city.
	 */
	SharedPreferences pre = RuntimeEnvironment.getApplication().getSharedPreferences("com_cj_qhyb_pref", 0);

	@After
	public void resetLocation() { // the location and city these runs set live in statics, which outlive a test
		CenterFragment.lat = CenterFragment.lng = 0;
		// City "1" is the one whose seeded shops the Brand test expects when it starts.
		CenterFragment.city_id = "1";
		CenterFragment.city = CenterFragment.province = "";
	}

	/** Runs SQL on the stand-in's database (for what only an operator does there); returns the rows printed. */
	String sql(String query, String... args) throws Exception {
		// The database path comes from the first "db <path>" the server printed. The assertion
		// fails if the log has no such line yet.
		Matcher db = Pattern.compile("db (\\S+)").matcher(server.log());
		assertTrue(db.find());
		// The query and its args are passed as argv, so the values are bound as SQLite parameters
		// rather than spliced into the SQL. The output is the Python repr of fetchall(), for
		// example [('希望多一些茶馆',)]. commit() makes inserts visible to the running server.
		List<String> cmd = new ArrayList<String>(Arrays.asList("python3", "-c", "import sqlite3,sys;"
				+ "c=sqlite3.connect(sys.argv[1]);print(c.execute(sys.argv[2],sys.argv[3:]).fetchall());c.commit()",
				db.group(1), query));
		cmd.addAll(Arrays.asList(args));
		// stderr is merged into stdout, so a failing statement returns Python's error text instead
		// of rows. The exit code is never checked.
		InputStream in = new ProcessBuilder(cmd).redirectErrorStream(true).start().getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads one byte at a time until end of stream, which comes when the child process exits
		// and closes its output.
		for (int b; (b = in.read()) != -1;)
			out.write(b);
		// The output is decoded as UTF-8 so that Chinese row values compare equal to Java string
		// literals.
		return out.toString("UTF-8");
	}

	/**
	 * Every account made here has the password "123456". The returned value is the "id" field of
	 * the register reply, used as uid and user_id.
	 */
	String register(String mobile) throws Exception {
		return new JSONObject(server.post("mobile_active/register/", "mobile", mobile, "nickname", "老王", "password",
				"123456")).getString("id");
	}

	/** Logs in on the Login screen; true when it took the password. */
	boolean logsIn(String mobile, String password) throws Exception {
		// setupActivity runs create, start and resume, so the fields and the 登录 button exist
		// before the text is typed.
		Login login = Robolectric.setupActivity(Login.class);
		((EditText) login.findViewById(R.id.mobile)).setText(mobile);
		((EditText) login.findViewById(R.id.password)).setText(password);
		click(login, "登录");
		// The progress dialog closes once the reply has been handled. Only then does isFinishing
		// tell whether the screen closed on success.
		waitUntil(() -> !login.dialog.isShowing());
		return login.isFinishing();
	}

	/** Clicks with the stand-in unreachable: the dialog closes on the failure toast. */
	static void failedClick(Activity activity, String text, ServerRule server) throws Exception {
		// This expects the click to show a dialog: getLatestDialog() must be the one this click
		// opened. If an assertion fails first, api_url stays unreachable for the rest of the test.
		Sys_Config.api_url = ServerRule.UNREACHABLE;
		click(activity, text);
		waitUntil(() -> "网络连接失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
		Sys_Config.api_url = server.url;
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps what a user taps to reach this text: the text or its nearest clickable parent. */
	static boolean tap(View v, String text) {
		// Depth-first search. On an exact text match it clicks the view itself or its nearest
		// clickable ancestor, so a "评论" label inside a clickable row clicks the row. The result is
		// performClick's return value; when that is false, or nothing is clickable, the search
		// goes on through later views.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
				if (p.isClickable())
					return p.performClick();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (tap(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	/** The shop names shown, right column first (the first shop goes right). */
	static List<String> shops(Brand brand) {
		List<String> names = new ArrayList<String>();
		// The right column is read top to bottom, then the left. With 10 shops and 5 in the left
		// column, indexes 0 to 4 are the right column.
		for (LinearLayout column : new LinearLayout[] { brand.content_right, brand.content_left })
			for (int i = 0; i < column.getChildCount(); i++)
				names.add(((TextView) column.getChildAt(i).findViewById(R.id.title)).getText().toString());
		return names;
	}

	/** After the list's 1 s refresh delay, waits until its header is back in place: the refresh has ended. */
	static void refreshed(PullToRefreshView list) throws Exception {
		// idleFor advances the main looper's clock by 1 s so the delayed refresh runs. The refresh
		// has ended when the header's topMargin equals minus its height, for example -60 for a
		// header 60 px tall.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		View header = list.getChildAt(0);
		waitUntil(() -> ((ViewGroup.MarginLayoutParams) header.getLayoutParams()).topMargin == -header.getLayoutParams().height);
	}

	/** A finger drags the list by dy (down > 0) and lets go; waits until the refresh has ended. */
	static void drag(PullToRefreshView list, int dy) throws Exception {
		// Sends four events 20 ms apart at x=100. The y offsets are dy*min(i,2)/2; for dy=-600 the
		// events are DOWN at y, MOVE at y-300, MOVE at y-600 and UP at y-600.
		long t = SystemClock.uptimeMillis();
		int y = list.getHeight() / 2;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 100, y + dy * Math.min(i, 2) / 2, 0));
		refreshed(list);
	}

	@Test
	public void brandShowsTheCitysShopsByCategoryPageByPageAndOpensOne() throws Exception {
		// The cross join with a three-row select adds copies of every city-1 shop with 1, 2 or 3
		// appended to username. With four base shops that gives 16: one page of 10, then 6 more,
		// and 4 per category.
		sql("insert into shop(catid,fromcity,username,thumb,address) select catid,fromcity,username||n,thumb,address"
				+ " from shop,(select 1 n union select 2 union select 3) where fromcity='1'");
		pre.edit().putString("city_id", "1").commit();
		MainActivityTab tab = Robolectric.setupActivity(MainActivityTab.class);
		// footer_rel5 switches the tab host to the shop list. The embedded activity is fetched by
		// its LocalActivityManager id "Brand".
		tab.findViewById(R.id.footer_rel5).performClick();
		Brand brand = (Brand) tab.getLocalActivityManager().getActivity("Brand");
		PullToRefreshView list = brand.mPullToRefreshView;
		// The first page loads through the list's own header refresh, so the test waits for that
		// refresh to end before reading any shop.
		refreshed(list);
		List<String> shown = shops(brand);
		assertEquals(Arrays.asList("湖畔酒吧", "龙井茶馆", "湖畔酒吧1"), shown.subList(0, 3));
		assertEquals(10, shown.size());
		assertEquals(5, brand.content_left.getChildCount());
		assertEquals("杭州市西湖区北山街12号", ((TextView) brand.content_right.getChildAt(0).findViewById(R.id.address)).getText());

		// Scrolling to the bottom makes the upward drag a load-more. ScrollView clamps 100000 to
		// the real bottom.
		brand.scroll_view.scrollTo(0, 100000);
		Sys_Config.api_url = ServerRule.UNREACHABLE; // a failed load-more leaves page 2 for the next pull
		drag(list, -600);
		assertEquals(10, shops(brand).size());
		Sys_Config.api_url = server.url;
		drag(list, -600); // up at the bottom: page 2 goes below
		// 10 from page 1 plus the 6 remaining city-1 shops.
		assertEquals(16, shops(brand).size());
		assertTrue(shops(brand).containsAll(shown));
		brand.scroll_view.scrollTo(0, 0);
		drag(list, 600); // down at the top: page 1 again
		assertEquals(shown, shops(brand));

		int[] tabs = { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4 };
		int[] banners = { R.drawable.jiuba_ico, R.drawable.kafei_ico, R.drawable.chaguan_ico, R.drawable.canting_ico };
		String[] names = { "湖畔酒吧", "转角咖啡屋", "龙井茶馆", "外婆家餐厅" };
		// Each category click reloads the list with that category's four shops and sets the banner
		// to that category's drawable.
		for (int i = 3; i >= 0; i--) {
			LinearLayout category = (LinearLayout) brand.findViewById(tabs[i]);
			assertEquals(new String[] { "酒吧", "咖啡屋", "茶馆", "餐厅" }[i], ((TextView) category.getChildAt(0)).getText());
			category.performClick();
			refreshed(list);
			assertEquals(Arrays.asList(names[i], names[i] + "2", names[i] + "1", names[i] + "3"), shops(brand));
			// Compares the resource id the banner drawable was created from, not its pixels.
			assertEquals(banners[i], shadowOf(brand.sjg_ico.getDrawable()).getCreatedFromResId());
			assertEquals(View.VISIBLE, category.getChildAt(1).getVisibility());
		}
		// The loop ends on tab1, so the marker of tab4, shown earlier in the loop, must be hidden
		// again.
		assertEquals(View.GONE, brand.drap_ico4.getVisibility());

		// Choosing a city on SelectCity, then leaving the Brand tab and coming back, reloads the
		// list for that city, which has one shop.
		SelectCity city = Robolectric.setupActivity(SelectCity.class);
		waitUntil(() -> ((ListView) city.findViewById(R.id.choose_city_listview)).getAdapter() != null);
		((ListView) city.findViewById(R.id.choose_city_listview)).performItemClick(null, 2, 2); // 上海
		tab.findViewById(R.id.footer_rel1).performClick();
		tab.findViewById(R.id.footer_rel5).performClick();
		refreshed(list);
		assertEquals(Arrays.asList("外滩酒廊"), shops(brand));

		// Opening a shop starts BrandInfo with the shop id as a string extra, "5" for this one.
		brand.content_right.getChildAt(0).performClick();
		Intent info = shadowOf(brand).getNextStartedActivity();
		assertEquals(BrandInfo.class.getName(), info.getComponent().getClassName());
		assertEquals("5", info.getStringExtra("shopid"));

		Sys_Config.api_url = ServerRule.UNREACHABLE; // a failed first page empties the list
		list.headerRefreshing();
		refreshed(list);
		assertEquals(0, shops(brand).size());
	}

	@Test
	public void brandInfoShowsTheShopItsOfferAndCommentsPageByPageAndPostsAComment() throws Exception {
		// 11 comments are one more than a page of 10, so the first load leaves the 11th behind the
		// more_lin button.
		String me = register("13800000001");
		for (int i = 1; i <= 11; i++)
			server.post("shop_api/addComment/", "uid", me, "shopid", "1", "content", "第" + i + "条");
		// These statics are the user's position; 1.8km is the distance from here to shop 1.
		CenterFragment.lat = 30.2741;
		CenterFragment.lng = 120.1551;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrandInfo.class).putExtra("shopid", "1");
		ActivityController<BrandInfo> controller = Robolectric.buildActivity(BrandInfo.class, intent);
		List<Thread> loaders = new ArrayList<Thread>();
		// The getter is swapped before setup() so that onCreate already uses the wrapper, which
		// records the thread each offer picture loads on.
		Html.ImageGetter getter = controller.get().imgGetter; // notes the thread each offer picture loads on
		controller.get().imgGetter = source -> { loaders.add(Thread.currentThread()); return getter.getDrawable(source); };
		BrandInfo info = controller.setup().get();
		// Shop info, the first comment page and the offer text arrive as separate replies, so the
		// test waits for all three.
		waitUntil(() -> info.shop_info_box.isShown() && info.comment_lin.getChildCount() == 10 && info.event_content.length() > 0);
		assertEquals("湖畔酒吧", text(info, R.id.title));
		assertEquals("13关注", text(info, R.id.hits));
		assertEquals("湖景露台，精酿啤酒与现场乐队。", text(info, R.id.content));
		assertEquals("杭州市西湖区北山街12号", text(info, R.id.address));
		assertEquals("0571-88880001", text(info, R.id.tel));
		assertEquals("18:00-02:00", text(info, R.id.worktime));
		assertEquals("1.8km", text(info, R.id.juli));
		assertEquals(2, info.flash_adapter.getCount());
		assertEquals(View.VISIBLE, info.findViewById(R.id.v_dot2).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.v_dot3).getVisibility());
		// Selecting the second picture moves the focused dot to v_dot2.
		info.viewPager.setCurrentItem(1);
		assertEquals(R.drawable.dot_focused, shadowOf(info.findViewById(R.id.v_dot2).getBackground()).getCreatedFromResId());
		assertEquals("啤酒买一送一", text(info, R.id.event_title));
		assertEquals("活动时间：每周五 20:00-23:00", text(info, R.id.event_time));
		Spanned offer = (Spanned) info.event_content.getText();
		assertTrue(offer.toString().startsWith("周五晚上精酿啤酒买一送一。"));
		ImageSpan picture = offer.getSpans(0, offer.length(), ImageSpan.class)[0];
		// The offer picture is scaled to the screen width minus 16 dp of margin.
		assertEquals((int) info.screen_width - Sys_Config.dip2px(info, 16), picture.getDrawable().getBounds().width());
		assertEquals(1, loaders.size());
		assertFalse(loaders.get(0) == Looper.getMainLooper().getThread()); // the screen does not wait for it

		assertEquals("共11条评论", text(info, R.id.comment_count));
		assertEquals("11", text(info, R.id.brand_comment_num));
		// Comments come newest first, so 第11条 is at the top and 第1条 comes last once more_lin loads
		// page 2.
		assertEquals("第11条", ((TextView) info.comment_lin.getChildAt(0).findViewById(R.id.content)).getText());
		assertTrue(info.more_lin.isShown());
		info.more_lin.performClick();
		waitUntil(() -> info.comment_lin.getChildCount() == 11);
		assertEquals("第1条", ((TextView) info.comment_lin.getChildAt(10).findViewById(R.id.content)).getText());
		assertFalse(info.more_lin.isShown());

		// Searching the whole decor view finds whatever clickable view holds the "评论" text.
		tap(info.getWindow().getDecorView(), "评论"); // logged out
		assertEquals("您还未登录呢", ShadowToast.getTextOfLatestToast());
		assertFalse(info.comment_pop_box.isShown());

		// A new BrandInfo is built after user_id is stored, and this is the screen that opens the
		// comment box.
		pre.edit().putString("user_id", me).commit();
		BrandInfo logged = Robolectric.buildActivity(BrandInfo.class, intent).setup().get();
		waitUntil(() -> logged.comment_lin.getChildCount() == 10);
		tap(logged.getWindow().getDecorView(), "评论");
		assertTrue(logged.comment_pop_box.isShown());
		logged.comment_et.setText("好的");
		shadowOf(logged).setCurrentFocus(logged.comment_et); // the field typed in (Robolectric keeps its own focus)
		logged.comment_btn.performClick();
		// "好的" is two characters, under the minimum of three, so nothing is sent.
		assertEquals("评论内容最少3个字", ShadowToast.getTextOfLatestToast());
		logged.comment_et.setText("环境很好");
		logged.comment_btn.performClick();
		waitUntil(() -> "评论发表成功".equals(ShadowToast.getTextOfLatestToast()));
		// The new comment is appended below the ten already shown, yet the server lists it first
		// on page 1.
		assertEquals("环境很好", ((TextView) logged.comment_lin.getChildAt(10).findViewById(R.id.content)).getText());
		assertFalse(logged.comment_pop_box.isShown());
		JSONArray kept = new JSONArray(server.post("shop_api/getComment/", "shopid", "1", "page", "1"));
		assertEquals("环境很好", kept.getJSONObject(0).getString("content"));
		assertEquals(me, kept.getJSONObject(0).getString("uid"));

		Sys_Config.api_url = ServerRule.UNREACHABLE; // a comment that fails keeps its text for another try
		tap(logged.getWindow().getDecorView(), "评论");
		logged.comment_et.setText("下次再来");
		logged.comment_btn.performClick();
		waitUntil(() -> "网络连接失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		// The loading dialog closes on failure while the typed text stays.
		assertFalse(logged.dialog.isShowing());
		assertEquals("下次再来", logged.comment_et.getText().toString());
	}

	@Test
	public void findPasswordFromLoginResetsThePasswordWithTheSmsCode() throws Exception {
		register("13800000001");
		register("13800000002");
		Login login = Robolectric.setupActivity(Login.class);
		click(login, "忘记密码？");
		Intent intent = shadowOf(login).getNextStartedActivity();
		FindPassword find = Robolectric.buildActivity(FindPassword.class, intent).setup().get();
		type(find, R.id.mobile, "13800000001");
		failedClick(find, "获取验证码", server); // no code went out, so no minute's wait
		click(find, "获取验证码");
		waitUntil(() -> server.log().contains("SMS to 13800000001"));
		click(find, "获取验证码");
		// Checked right after the click without waiting, so this refusal comes before any reply.
		assertEquals("发送太频繁了,1分钟内只能发送一次哦", ShadowToast.getTextOfLatestToast());
		// The code is read from the server's "SMS to" log line, four digits.
		Matcher code = Pattern.compile("SMS to 13800000001: (\\d{4})").matcher(server.log());
		assertTrue(code.find());

		// Each row is code, password, repeat and expected toast. All three are refused before any
		// request is made, as the check after the loop confirms.
		String[][] refused = { { "0000", "abcdef", "abcdef", "验证码错误" }, { code.group(1), "abcde", "abcde", "密码长度最少6位" },
				{ code.group(1), "abcdef", "abcdeg", "两次密码输入不一致" } };
		for (String[] r : refused) {
			type(find, R.id.yzm, r[0]);
			type(find, R.id.password, r[1]);
			type(find, R.id.password_again, r[2]);
			click(find, "提交");
			assertEquals(r[3], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(server.log().contains("/mobile_active/changePassword/"));
		type(find, R.id.password_again, "abcdef");
		failedClick(find, "提交", server);
		click(find, "提交");
		waitUntil(find::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// After the reset the old password no longer logs in.
		assertFalse(logsIn("13800000001", "123456"));
		assertTrue(logsIn("13800000001", "abcdef"));

		// An unregistered number still receives a code, but the reset is refused with 该账号不存在 and
		// the screen stays open.
		FindPassword unknown = Robolectric.buildActivity(FindPassword.class, intent).setup().get();
		type(unknown, R.id.mobile, "13900000009");
		click(unknown, "获取验证码");
		waitUntil(() -> server.log().contains("SMS to 13900000009"));
		code = Pattern.compile("SMS to 13900000009: (\\d{4})").matcher(server.log());
		code.find();
		type(unknown, R.id.yzm, code.group(1));
		type(unknown, R.id.password, "abcdef");
		type(unknown, R.id.password_again, "abcdef");
		click(unknown, "提交");
		waitUntil(() -> "该账号不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(unknown.isFinishing());
		type(unknown, R.id.mobile, "13800000002"); // the code was sent to another number
		click(unknown, "提交");
		waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(unknown.isFinishing());
		// The second account's password is unchanged.
		assertTrue(logsIn("13800000002", "123456"));
	}

	@Test
	public void changePasswordFromSettingsChecksTheOldOneOnTheServer() throws Exception {
		register("13800000001");
		assertTrue(logsIn("13800000001", "123456"));
		Settings settings = Robolectric.setupActivity(Settings.class);
		tap(settings.getWindow().getDecorView(), "修改密码");
		ChangePassword change = Robolectric.buildActivity(ChangePassword.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals("修改密码", text(change, R.id.page_name));

		// Each row is old password, new password, repeat and expected toast. All four are refused
		// on the device, including a new password equal to the old one.
		String[][] refused = { { "", "abcdef", "abcdef", "请输入旧密码" }, { "123456", "abcde", "abcde", "新密码长度最少6位" },
				{ "123456", "abcdef", "abcdeg", "两次密码输入不一致" }, { "123456", "123456", "123456", "新密码和旧密码相同，无需更改" } };
		for (String[] r : refused) {
			type(change, R.id.old_password, r[0]);
			type(change, R.id.password, r[1]);
			type(change, R.id.password_again, r[2]);
			click(change, "提交");
			assertEquals(r[3], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(server.log().contains("/mobile_active/changePassword/"));

		// A wrong old password passes the local checks and is refused only by the server.
		type(change, R.id.old_password, "654321");
		type(change, R.id.password, "abcdef");
		type(change, R.id.password_again, "abcdef");
		click(change, "提交");
		waitUntil(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(change.isFinishing());
		type(change, R.id.old_password, "123456");
		failedClick(change, "提交", server);
		click(change, "提交");
		waitUntil(change::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertTrue(logsIn("13800000001", "abcdef"));
	}

	@Test
	public void feedbackFromTheLeftMenuIsKeptByTheBackendAndCancelAsksFirst() throws Exception {
		pre.edit().putString("user_id", register("13800000001")).commit();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The feedback entry is found by its text inside the left menu and clicked through its
		// clickable parent.
		assertTrue(tap(main.findViewById(R.id.left_list_lin), "意见反馈"));
		Intent intent = shadowOf(main).getNextStartedActivity();
		FeedBack feedback = Robolectric.buildActivity(FeedBack.class, intent).setup().get();
		click(feedback, "提交");
		assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
		// Empty content is refused without a request.
		assertFalse(server.log().contains("/mobile_active/feedback/"));

		click(feedback, "取消");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定取消提交该意见嘛？", shadowOf(ask).getMessage());
		// The negative button keeps the screen open. idle() runs the work the click posted before
		// isFinishing is checked.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(feedback.isFinishing());

		type(feedback, R.id.content_et, "希望多一些茶馆");
		failedClick(feedback, "提交", server);
		click(feedback, "提交");
		waitUntil(feedback::isFinishing);
		assertEquals("反馈意见发送成功，感谢您的宝贵意见", ShadowToast.getTextOfLatestToast());
		// Reads the stored row straight from the database to show the backend kept the text.
		assertEquals("[('希望多一些茶馆',)]", sql("select content from feedback").trim());

		FeedBack blank = Robolectric.buildActivity(FeedBack.class, intent).setup().get();
		type(blank, R.id.content_et, " "); // only empty text is refused
		click(blank, "提交");
		waitUntil(blank::isFinishing);
		// Ordering by id shows the blank-looking feedback stored after the first one.
		assertEquals("[('希望多一些茶馆',), (' ',)]", sql("select content from feedback order by id").trim());

		FeedBack again = Robolectric.buildActivity(FeedBack.class, intent).setup().get();
		click(again, "取消");
		// The positive button confirms the cancel and closes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(again.isFinishing());
	}
}
