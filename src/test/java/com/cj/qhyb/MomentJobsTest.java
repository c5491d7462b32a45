/*
 * Runs the moments feed, the new-moment composer, the picture viewers and personal-info editing
 * end to end under Robolectric, checking both the widgets and what the backend later returns. Each
 * test first calls friends, which registers two users through the server rule and stores the
 * logged-in one in shared preferences; screens are then opened by clicking the left menu or from
 * intents captured from earlier screens. The static helpers share the test photos: jpeg writes
 * 30x20 files, Photos serves ten of them as the media store, and upload sends them as multipart.
 * Network failures are driven by pointing the static Sys_Config.api_url at ServerRule.UNREACHABLE,
 * so each failure step sets server.url back before the next real request.
 */
package com.cj.qhyb;

import static com.cj.qhyb.ScreensTest.text;
import static com.cj.qhyb.ScreensTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.qhyb.util.AsyncImageLoad;
import com.cj.qhyb.util.MyHttpService;
import com.cj.qhyb.util.MyMD5;
import com.cj.qhyb.util.Sys_Config;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Moments, a new moment, pictures and one's own profile, driven from their screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MomentJobsTest {

	/**
	 * server.post takes an endpoint path followed by alternating field names and values, and
	 * returns the reply text, which the tests parse as JSON.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * Same preferences file the tests write the login into and read select_pic_operate,
	 * shuoshuo_cover and portrait back from; mode 0 is Context.MODE_PRIVATE.
	 */
	SharedPreferences pre = RuntimeEnvironment.getApplication().getSharedPreferences("com_cj_qhyb_pref", 0);
	/**
	 * Member ids from registration, set by friends and null before it runs.
	 */
	String me, friend;

	/** The phone's photo store: ten real pictures. */
	public static class Photos extends ScreensTest.Photos {
		/**
		 * Ignores uri, projection, selection and sort: every query returns rows with _id 1 to 10
		 * and the paths of p1.jpg to p10.jpg, so album position i is p(i+1).jpg, which the
		 * composer test relies on when it expects p2.jpg first.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_data" });
			for (int i = 1; i <= 10; i++)
				cursor.addRow(new Object[] { i, jpeg("p" + i + ".jpg").getPath() });
			return cursor;
		}
	}

	/**
	 * Writes the picture into the cache dir, replacing any earlier file of that name, and rethrows
	 * IO failures unchecked so callers need no throws clause.
	 */
	static File jpeg(String name) {
		try {
			File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
			FileOutputStream out = new FileOutputStream(f);
			// The 30-pixel width is what loaded later checks for.
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return f;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Uploads pictures as the app does (multipart) to an endpoint; returns the reply. */
	static JSONObject upload(String method, String uid, String content, int pictures) throws Exception {
		// Both fields are always sent, so content may be empty, as for the avatar upload; files
		// are named s0.jpg upwards, so repeated uploads overwrite the same cache files.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("content", content);
		ArrayList<File> files = new ArrayList<File>();
		for (int i = 0; i < pictures; i++)
			files.add(jpeg("s" + i + ".jpg"));
		// The endpoint is appended to the current Sys_Config.api_url, and the reply must be a
		// single JSON object.
		return new JSONObject(MyHttpService.uploadMulSubmit(Sys_Config.api_url + method, params, files));
	}

	/**
	 * Posts a moment with this many pictures (0 for text only) and returns its id, which tests use
	 * to like, delete or open it.
	 */
	static String say(String uid, String content, int pictures) throws Exception {
		return upload("friendquan_api/addShuoshuo/", uid, content, pictures).getString("id");
	}

	/** 老王 (logged in) and 小张 are friends. */
	void friends() throws Exception {
		// Each registration reply carries the new member's id.
		me = new JSONObject(server.post("mobile_active/register/", "mobile", "13800000001", "nickname", "老王", "password",
				"123456")).getString("id");
		friend = new JSONObject(server.post("mobile_active/register/", "mobile", "13800000002", "nickname", "小张",
				"password", "123456")).getString("id");
		// The friend sends the request to the logged-in user, so it lands in that user's system
		// messages.
		server.post("member_api/sendFriendmsg/", "from_uid", friend, "to_uid", me);
		// Takes the first system message, the request just sent on this fresh account, and accepts
		// it by its id.
		server.post("member_api/agreeFriend/", "user_id", me, "msg_id",
				new JSONArray(server.post("member_api/getSysMsg/", "user_id", me)).getJSONObject(0).getString("id"));
		// commit writes synchronously, so the login is in place before the next activity is built.
		pre.edit().putString("user_id", me).putString("nickname", "老王").putString("mobile", "13800000001").commit();
	}

	/** Opens an item of the left menu (0 个人中心, 1 我的动态, 2 吃喝圈) and returns the screen it starts. */
	Intent fromMenu(int item) {
		// Each call builds a fresh MainActivity; the started activity is only recorded by
		// Robolectric, and its intent is returned for the caller to build.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		((LinearLayout) main.findViewById(R.id.left_list_lin)).getChildAt(item).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * Advances the main looper's clock, running tasks posted or delayed within that span;
	 * background work is awaited with waitUntil instead.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The text of the latest toast, a plain one or a ToastView. */
	static String toast() {
		// A toast with a custom view shows its text in R.id.toast_text, not in the shadow's plain
		// text; a toast with no view or no such child falls back to the plain text.
		Toast t = ShadowToast.getLatestToast();
		TextView custom = t.getView() == null ? null : (TextView) t.getView().findViewById(R.id.toast_text);
		return custom != null ? custom.getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Depth-first in child order: any view that is INVISIBLE or GONE cuts off its whole subtree,
	 * and empty TextViews (EditText and Button included) are skipped, so the last test's expected
	 * list holds only shown, non-empty texts such as the ">" arrows.
	 */
	static List<String> texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		// The instanceof test in the loop condition ends the recursion at leaves.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	static List<String> texts(View v) {
		return texts(v, new ArrayList<String>());
	}

	/** Refreshes a ShuoShuo list (pulled down or up) and waits until it holds this many rows. */
	static LinearLayout rows(ShuoShuo s, int count) throws Exception {
		// Idling first lets the refresh's delayed steps on the main looper run; then the exact
		// count is awaited, so a page added twice or not at all fails.
		idle(1100);
		LinearLayout lin = (LinearLayout) s.findViewById(R.id.shuoshuo_lin);
		waitUntil(() -> lin.getChildCount() == count);
		return lin;
	}

	/** Picks the photo at this position of the picker's album and waits for its upload. */
	static SelectPicActivity pick(Intent request, int position) throws Exception {
		// btn_photo_select shows the album, and the grid click picks the row at this position; the
		// picker finishes itself once its upload ends, and the caller then passes the result code
		// back.
		SelectPicActivity select = Robolectric.buildActivity(SelectPicActivity.class, request).setup().get();
		select.findViewById(R.id.btn_photo_select).performClick();
		((GridView) select.findViewById(R.id.photo_grid)).performItemClick(null, position, position);
		waitUntil(select::isFinishing);
		return select;
	}

	JSONArray moments(String uid, String myactive) throws Exception {
		// Always page 1; myactive is passed as given, and the tests use "1" for a user's own
		// moments.
		return new JSONArray(server.post("friendquan_api/queryShuoshuo/", "uid", uid, "myactive", myactive, "page", "1"));
	}

	/**
	 * Twelve moments make two pages; likes and comments are tried offline first and then online,
	 * and the backend's copy is checked afterwards.
	 */
	@Test
	public void circleShowsPagesOfMomentsAndTakesLikesAndComments() throws Exception {
		friends();
		String one = say(friend, "小张的一张图", 1);
		say(me, "老王的三张图", 3);
		// Newest first, the ten text-only moments fill page one, so the three-picture moment lands
		// at row 10 and the friend's one-picture moment at row 11.
		for (int i = 0; i < 10; i++)
			say(me, "老王第" + i + "条", 0);
		ShuoShuo s = Robolectric.buildActivity(ShuoShuo.class, fromMenu(2)).setup().get();
		LinearLayout lin = rows(s, 10);
		assertEquals("吃喝圈", text(s, R.id.page_name));
		assertEquals("老王", text(s, R.id.nickname));

		// null stands for the pull view; a footer refresh appends the next page, giving 12 rows.
		s.onFooterRefresh(null);
		rows(s, 12);
		View grid = lin.getChildAt(10), large = lin.getChildAt(11);
		assertEquals(View.VISIBLE, grid.findViewById(R.id.pic_list).getVisibility());
		// The three pictures may be spread across the three picture rows, so the counts are
		// summed.
		assertEquals(3, ((ViewGroup) grid.findViewById(R.id.pic_lin1)).getChildCount()
				+ ((ViewGroup) grid.findViewById(R.id.pic_lin2)).getChildCount()
				+ ((ViewGroup) grid.findViewById(R.id.pic_lin3)).getChildCount());
		assertEquals(View.VISIBLE, large.findViewById(R.id.one_img).getVisibility());
		// The delete button stays hidden because the moment belongs to the friend.
		assertEquals(View.GONE, large.findViewById(R.id.del_btn).getVisibility());

		TextView zan = (TextView) large.findViewById(R.id.zan_btn);
		Sys_Config.api_url = ServerRule.UNREACHABLE; // no network: a failed like is undone and may be tried again
		// The failed like must leave the label at 赞, checked once the failure toast has appeared.
		zan.performClick();
		waitUntil(() -> "网络连接失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("赞", zan.getText().toString());
		Sys_Config.api_url = server.url;
		// With the server back, the label turns to 已赞 at once, before the success toast arrives.
		zan.performClick();
		assertEquals("已赞", zan.getText().toString());
		waitUntil(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		// Clicking a liked moment takes the like back.
		zan.performClick();
		assertEquals("赞", zan.getText().toString());
		waitUntil(() -> "已取消赞".equals(ShadowToast.getTextOfLatestToast()));
		// Leaves the moment liked, which the backend check and the later refresh expect.
		zan.performClick();
		waitUntil(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));

		large.findViewById(R.id.pinlun_btn).performClick();
		// The comment box belongs to the activity, shared by all rows.
		assertEquals(View.VISIBLE, s.findViewById(R.id.comment_pop_box).getVisibility());
		EditText et = (EditText) s.findViewById(R.id.comment_et);
		shadowOf(s).setCurrentFocus(et); // Robolectric keeps its own focus for getCurrentFocus
		et.setText("好酒");
		s.findViewById(R.id.comment_btn).performClick();
		// Two characters fall below the three-character minimum, so the toast is checked at once
		// with no wait.
		assertEquals("评论内容最少3个字", ShadowToast.getTextOfLatestToast());
		et.setText("看着就想喝");
		Sys_Config.api_url = ServerRule.UNREACHABLE; // a failed comment closes the wait and keeps the box
		s.findViewById(R.id.comment_btn).performClick();
		waitUntil(() -> "网络连接失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		// The latest dialog is the wait shown while sending, which must be closed again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, s.findViewById(R.id.comment_pop_box).getVisibility());
		Sys_Config.api_url = server.url;
		et.setText("看着就想喝");
		s.findViewById(R.id.comment_btn).performClick();
		waitUntil(() -> "评论发表成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, s.findViewById(R.id.comment_pop_box).getVisibility());
		assertEquals("老王：看着就想喝", String.join("", texts(large.findViewById(R.id.comment_lin))));
		assertEquals(View.GONE, lin.getChildAt(1).findViewById(R.id.comment_lin).getVisibility());
		// Page 2 of the list with myactive 0 holds rows 10 and 11 of the feed (ten per page), so
		// index 1 is the friend's moment just commented on.
		JSONObject kept = new JSONArray(server.post("friendquan_api/queryShuoshuo/", "uid", me, "myactive", "0", "page",
				"2")).getJSONObject(1);
		assertEquals("看着就想喝", kept.getJSONArray("commentlist").getJSONObject(0).getString("content"));
		// zanstatus "1" records the like left in place.
		assertEquals("1", kept.getJSONArray("zanlist").getJSONObject(0).getString("zanstatus"));

		// The friend likes his own moment directly on the backend; the screen sees this only after
		// reloading.
		server.post("friendquan_api/operateZan", "uid", friend, "sayid", one);
		// A header refresh reloads page one only, cutting the list back to ten rows, so the footer
		// refresh is needed to reach row 11 again.
		s.onHeaderRefresh(null);
		rows(s, 10);
		s.onFooterRefresh(null);
		large = rows(s, 12).getChildAt(11);
		assertEquals("已赞", ((TextView) large.findViewById(R.id.zan_btn)).getText().toString());
		// The likers are joined with a comma, the friend listed before the user, then the total
		// count.
		assertEquals("赞：小张,老王等2人觉得很赞", String.join("", texts(large.findViewById(R.id.zan_lin))));

		server.post("friendquan_api/delShuoShuo", "sayid", one); // 小张 deletes it meanwhile: no comment is shown
		large.findViewById(R.id.pinlun_btn).performClick();
		et.setText("还能评论吗");
		s.findViewById(R.id.comment_btn).performClick();
		waitUntil(() -> "该动态不存在".equals(ShadowToast.getTextOfLatestToast()));
		// Only the earlier comment remains; the refused one is not added.
		assertEquals(1, ((ViewGroup) large.findViewById(R.id.comment_lin)).getChildCount());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Covers deleting one's own moment after a confirm dialog, changing the page cover through the
	 * picker, and checks that another user's page hides delete and refuses a cover change.
	 */
	@Test
	public void ownMomentsAreDeletedAfterAskingAndTakeANewCoverAnothersRefuseIt() throws Exception {
		// Registers Photos as the media store so the picker's album reads its ten rows.
		Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
		friends();
		say(friend, "小张的动态", 1);
		say(me, "第一条", 0);
		say(me, "第二条", 0);
		ShuoShuo s = Robolectric.buildActivity(ShuoShuo.class, fromMenu(1)).setup().get();
		// Only the user's two moments show; the friend's moment is not on this page.
		LinearLayout lin = rows(s, 2);
		assertEquals("我的动态", text(s, R.id.page_name));
		assertEquals(View.VISIBLE, s.findViewById(R.id.shuoshuo_btn).getVisibility());

		// Newest first, row 1 is the older moment; delete asks before acting.
		lin.getChildAt(1).findViewById(R.id.del_btn).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button keeps the moment; idling lets the dialog's click handling run.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(10);
		assertEquals(View.VISIBLE, lin.getChildAt(1).getVisibility());
		lin.getChildAt(1).findViewById(R.id.del_btn).performClick();
		ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		// The deleted row is hidden, not removed, so index 1 still addresses it.
		assertEquals(View.GONE, lin.getChildAt(1).getVisibility());
		waitUntil(() -> "图文分享删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, moments(me, "1").length());
		assertEquals("第二条", moments(me, "1").getJSONObject(0).getString("content"));

		s.findViewById(R.id.shuoshuo_cover).performClick();
		// Clicking the cover stores in preferences which operation the picker serves.
		assertEquals("change_shuoshuo_cover", pre.getString("select_pic_operate", ""));
		Intent request = shadowOf(s).getNextStartedActivityForResult().intent;
		SelectPicActivity select = pick(request, 1);
		// The result carries no intent; the new cover path is read from preferences.
		shadowOf(s).receiveResult(request, shadowOf(select).getResultCode(), null);
		assertEquals("我的动态封面更新成功", toast());
		String cover = pre.getString("shuoshuo_cover", "");
		// Passing cover as the message shows the actual value if the prefix check fails.
		assertTrue(cover, cover.startsWith("uploads/"));
		assertEquals(cover, new JSONObject(server.post("member_api/getMemberInfo/", "id", me)).getString("shuoshuo_cover"));

		// 小张's page, from his profile's pictures
		OtherInfo info = Robolectric.buildActivity(OtherInfo.class,
				new Intent().putExtra("other_id", friend)).setup().get();
		// The friend's profile lists one picture entry, from his one moment with a picture.
		LinearLayout pics = (LinearLayout) info.findViewById(R.id.piclist_lin);
		waitUntil(() -> pics.getChildCount() == 1);
		pics.getChildAt(0).findViewById(R.id.imageList_img).performClick();
		s = Robolectric.buildActivity(ShuoShuo.class, shadowOf(info).getNextStartedActivity()).setup().get();
		lin = rows(s, 1);
		assertEquals("她(他)的动态", text(s, R.id.page_name));
		assertEquals("小张", text(s, R.id.nickname));
		assertEquals(View.GONE, s.findViewById(R.id.shuoshuo_btn).getVisibility());
		assertEquals(View.GONE, lin.getChildAt(0).findViewById(R.id.del_btn).getVisibility());
		// Cleared so the null check below can only see an activity started by the cover click.
		shadowOf(s).clearNextStartedActivities();
		s.findViewById(R.id.shuoshuo_cover).performClick();
		assertEquals("您正在查看他人的动态哦", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	/**
	 * Builds a moment with photos: local and server checks on the text, the nine-photo limit,
	 * removing one photo, and the new moment's picture layout.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the start's mode, where the grid decodes the photos' files
	public void aNewMomentTakesUpToNinePhotosAndShowsInTheList() throws Exception {
		Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
		friends();
		say(me, "旧的一条", 0);
		ShuoShuo s = Robolectric.buildActivity(ShuoShuo.class, fromMenu(1)).setup().get();
		rows(s, 1);
		s.findViewById(R.id.shuoshuo_btn).performClick();
		Intent request = shadowOf(s).getNextStartedActivityForResult().intent;
		AddShuoShuo add = Robolectric.buildActivity(AddShuoShuo.class, request).setup().get();
		// Empty content is refused at once with a toast.
		add.findViewById(R.id.sub_btn).performClick();
		assertEquals("请填写图文分享内容", toast());
		((EditText) add.findViewById(R.id.content_et)).setText("   "); // spaces only: the server refuses it
		// Spaces alone pass the screen's own check; the backend's refusal comes back as a toast
		// and the composer stays open.
		add.findViewById(R.id.sub_btn).performClick();
		waitUntil(() -> "内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());

		add.findViewById(R.id.addphoto_img).performClick();
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		SelectPicActivity select = Robolectric.buildActivity(SelectPicActivity.class, pick).setup().get();
		select.findViewById(R.id.btn_photo_select).performClick();
		GridView album = (GridView) select.findViewById(R.id.photo_grid);
		// All ten album photos are clicked, yet the grid ends with nine, so the picker keeps at
		// most nine.
		for (int i = 0; i < 10; i++)
			album.performItemClick(null, i, i);
		select.findViewById(R.id.sub_btn).performClick();
		// Unlike pick, this result carries an intent with the chosen photos.
		shadowOf(add).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		GridView photos = (GridView) add.findViewById(R.id.photo_create_grid);
		assertEquals(10, photos.getAdapter().getCount()); // nine photos and the add cell
		shadowOf(add).clearNextStartedActivities();
		// Position 9 is the add cell; with nine photos it only shows a toast and starts nothing.
		photos.performItemClick(null, 9, 9);
		assertEquals("亲，最多只能选择9张图片", toast());
		assertNull(shadowOf(add).getNextStartedActivity());

		// Position 0 holds p1.jpg; clicking it opens the delete screen for that photo.
		photos.performItemClick(null, 0, 0);
		Intent delete = shadowOf(add).getNextStartedActivityForResult().intent;
		DelPicActivity del = Robolectric.buildActivity(DelPicActivity.class, delete).setup().get();
		del.findViewById(R.id.btn_photo_del).performClick();
		shadowOf(add).receiveResult(delete, shadowOf(del).getResultCode(), null);
		// Eight photos plus the add cell; p2.jpg moves to the front.
		assertEquals(9, photos.getAdapter().getCount());
		assertTrue(photos.getAdapter().getItem(0).toString().endsWith("p2.jpg"));

		((EditText) add.findViewById(R.id.content_et)).setText("周末一起喝酒");
		add.findViewById(R.id.sub_btn).performClick();
		// The composer finishes once the upload is done; its result code then makes the list
		// reload.
		waitUntil(add::isFinishing);
		assertEquals("图文分享发布成功", ShadowToast.getTextOfLatestToast());
		shadowOf(s).receiveResult(request, shadowOf(add).getResultCode(), null);
		// The new moment is row 0, above the older one.
		View row = rows(s, 2).getChildAt(0);
		assertEquals("周末一起喝酒", ((TextView) row.findViewById(R.id.content)).getText().toString());
		assertEquals(3, ((ViewGroup) row.findViewById(R.id.pic_lin1)).getChildCount()); // eight pictures: 3, 3, 2
		assertEquals(2, ((ViewGroup) row.findViewById(R.id.pic_lin3)).getChildCount());
		assertEquals(8, moments(me, "1").getJSONObject(0).getJSONArray("images").length());
	}

	/**
	 * Compares the resource id the view's background was inflated from, so only backgrounds set
	 * from drawable resources can match.
	 */
	static boolean dot(View v, int drawable) {
		return shadowOf(v.getBackground()).getCreatedFromResId() == drawable;
	}

	/**
	 * Opens a moment's three pictures and a member's avatar in the viewers, checks the page dots,
	 * the failure path of both viewers, and that a broken download leaves no cache file.
	 */
	@Test
	public void galleryShowsAMomentsPicturesWithTheCurrentDotAndAnAvatarAlone() throws Exception {
		friends();
		String three = say(friend, "三张图", 3);
		// The reply gives the thumbnail path; the full picture's path is the same without
		// "_thumb", checked further down.
		String thumb = upload("member_api/editPortrait/", friend, "", 1).getString("thumb");
		ShuoShuo s = Robolectric.buildActivity(ShuoShuo.class, fromMenu(2)).setup().get();
		View row = rows(s, 1).getChildAt(0);
		((ViewGroup) row.findViewById(R.id.pic_lin2)).getChildAt(0).findViewById(R.id.imageList_img).performClick();
		// Tapping a picture of the row starts MyGallery for that moment's pictures.
		MyGallery gallery = Robolectric.buildActivity(MyGallery.class, shadowOf(s).getNextStartedActivity()).setup().get();
		Gallery pictures = (Gallery) gallery.findViewById(R.id.gallery);
		waitUntil(() -> pictures.getAdapter().getCount() == 3);
		// Three pictures show dots one to three and hide the fourth.
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.v_dot3).getVisibility());
		assertEquals(View.GONE, gallery.findViewById(R.id.v_dot4).getVisibility());
		// Selecting the second picture and idling runs the selection handling, which marks dot two
		// focused and dot one normal.
		pictures.setSelection(1);
		idle(10);
		assertTrue(dot(gallery.findViewById(R.id.v_dot2), R.drawable.dot_focused));
		assertTrue(dot(gallery.findViewById(R.id.v_dot1), R.drawable.dot_normal));

		row.findViewById(R.id.shuoshuo_protrait).performClick();
		// Tapping the row's avatar opens the author's profile.
		OtherInfo info = Robolectric.buildActivity(OtherInfo.class, shadowOf(s).getNextStartedActivity()).setup().get();
		waitUntil(() -> text(info, R.id.tv_nickname).equals("小张"));
		info.findViewById(R.id.user_head).performClick();
		gallery = Robolectric.buildActivity(MyGallery.class, shadowOf(info).getNextStartedActivity()).setup().get();
		Gallery avatar = (Gallery) gallery.findViewById(R.id.gallery);
		assertEquals(1, avatar.getAdapter().getCount());
		// The avatar viewer's single item is a JSONObject whose image_url is the full-size path.
		assertEquals(thumb.replace("_thumb", ""), ((JSONObject) avatar.getAdapter().getItem(0)).getString("image_url"));
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.v_dot1).getVisibility());
		assertEquals(View.GONE, gallery.findViewById(R.id.v_dot2).getVisibility());

		// the moment's pictures in GuidePage: reaching the third stays in the viewer
		GuidePage page = Robolectric.buildActivity(GuidePage.class, new Intent().putExtra("sayid", three)).setup().get();
		// GuidePage is started with only the moment's id and loads its three pictures itself.
		Gallery viewer = (Gallery) page.findViewById(R.id.gallery);
		waitUntil(() -> viewer.getAdapter().getCount() == 3);
		viewer.setSelection(2);
		// After 600 ms any delayed action tied to the last picture would have run; none may start
		// a screen or close this one.
		idle(600);
		assertNull(shadowOf(page).getNextStartedActivity());
		assertFalse(page.isFinishing());
		Sys_Config.api_url = ServerRule.UNREACHABLE; // no network: both viewers close the wait and say so
		for (Class<? extends android.app.Activity> c : java.util.Arrays.asList(MyGallery.class, GuidePage.class)) {
			// Reset so the toast checked is the one this screen shows.
			ShadowToast.reset();
			Robolectric.buildActivity(c, new Intent().putExtra("sayid", three)).setup();
			waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertEquals("网络连接失败，请稍后再试", ShadowToast.getTextOfLatestToast());
		}

		// the network drops while a picture is kept in the cache: no half file stays to be shown later
		ServerSocket drop = new ServerSocket(0);
		// accept waits at most ten seconds, so the thread ends even if no connection comes.
		drop.setSoTimeout(10000);
		// Port 0 lets the system choose a free port.
		String url = "http://127.0.0.1:" + drop.getLocalPort() + "/uploads/half.jpg";
		// The cache file the test expects: under qhyb/ in external storage, named by the MD5 of
		// the URL.
		File half = new File(Environment.getExternalStorageDirectory(), "qhyb/" + MyMD5.getMD5(url));
		Thread network = new Thread(() -> {
			for (int i = 0; i < 2; i++) // read twice: to show it, then into the cache
				try (Socket c = drop.accept()) {
					// Promises 9999 bytes but sends only four, so every read ends short.
					c.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: 9999\r\n\r\nJFIF".getBytes());
					// On the second connection the socket is held open, for up to five seconds,
					// until the partial cache file exists, so the drop comes in the middle of
					// writing.
					for (long end = System.currentTimeMillis() + 5000; i == 1 && !half.exists() && System.currentTimeMillis() < end;)
						Thread.sleep(10);
					c.setSoLinger(true, 0); // dropped
				} catch (Exception e) {
				}
		});
		network.start();
		// The loader gets the GuidePage as its context and a detached ImageView.
		new AsyncImageLoad(page, new ImageView(page)).loadImage(url);
		// Returns once both connections are served or accept has timed out.
		network.join();
		// The partly written cache file must be removed after the failed download.
		waitUntil(() -> !half.exists());
		drop.close();
	}

	/** Clicks the row of PersonalInfo labelled with this text. */
	static void row(View v, String label) {
		// Each TextView whose text equals the label clicks its parent, and the walk goes on after
		// a match, so every matching label clicks once.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(label))
			((View) v.getParent()).performClick();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			row(((ViewGroup) v).getChildAt(i), label);
	}

	/** Whether the image view shows a downloaded picture (the test pictures are 30 px wide). */
	static boolean loaded(ImageView v) {
		// Only a bitmap exactly 30 pixels wide counts, the width of the files jpeg writes.
		return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 30;
	}

	/**
	 * Changes the avatar through PersonalInfo and the picker, checks the backend copy and the left
	 * menu picture, then opens the QR code screen.
	 */
	@Test
	public void personalInfoTakesANewAvatarShownInTheLeftMenuAndOpensMyEwm() throws Exception {
		Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
		friends();
		// Kept as a controller so the main screen can be paused and resumed later.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		((LinearLayout) main.get().findViewById(R.id.left_list_lin)).getChildAt(0).performClick();
		PersonalInfo info = Robolectric.buildActivity(PersonalInfo.class, shadowOf(main.get()).getNextStartedActivity())
				.setup().get();
		// The username appears only after the member info has loaded.
		waitUntil(() -> text(info, R.id.tv_username).equals("13800000001"));
		row(info.getWindow().getDecorView(), "头像");
		assertEquals("edit_head", pre.getString("select_pic_operate", ""));
		Intent request = shadowOf(info).getNextStartedActivityForResult().intent;
		// Position 2 of the album is p3.jpg.
		SelectPicActivity select = pick(request, 2);
		shadowOf(info).receiveResult(request, shadowOf(select).getResultCode(), null);
		assertEquals("头像更新成功", toast());
		// The portrait preference must equal the thumb the backend now holds.
		String thumb = pre.getString("portrait", "");
		assertEquals(thumb, new JSONObject(server.post("member_api/getMemberInfo/", "id", me)).getString("thumb"));
		waitUntil(() -> loaded((ImageView) info.findViewById(R.id.user_avatar)));
		// Pausing and resuming the main screen must load the new avatar into the left menu.
		main.pause().resume();
		waitUntil(() -> loaded((ImageView) main.get().findViewById(R.id.user_head)));

		row(info.getWindow().getDecorView(), "我的二维码");
		assertEquals(MyEWM.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
	}

	/** Opens MyPost from the row labelled so, types the text and saves it back into PersonalInfo. */
	static MyPost post(PersonalInfo info, String label, String text) throws Exception {
		// Expects the label's row to start MyPost for result.
		row(info.getWindow().getDecorView(), label);
		Intent request = shadowOf(info).getNextStartedActivityForResult().intent;
		MyPost post = Robolectric.buildActivity(MyPost.class, request).setup().get();
		EditText field = (EditText) post.findViewById(R.id.my_content_et);
		// Clearing and appending one character at a time fires the text listeners for each change,
		// which the length counter and the 30-character cap react to.
		field.getText().clear();
		for (char c : text.toCharArray()) // typed into the field, as a user does
			field.getText().append(c);
		post.findViewById(R.id.sub_btn).performClick();
		// Text of one character is refused by the nickname check and the screen stays open, so a
		// result is passed back only from two characters up.
		if (text.length() >= 2) {
			waitUntil(post::isFinishing);
			shadowOf(info).receiveResult(request, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
		}
		return post;
	}

	/**
	 * Each field is edited in turn, and a new PersonalInfo proves the backend kept every change;
	 * an unreachable server first makes the screen close.
	 */
	@Test
	public void personalInfoChangesEachFieldAndTheBackendKeepsThem() throws Exception {
		friends();
		Sys_Config.api_url = ServerRule.UNREACHABLE; // the user info can't be had: the screen says so and closes
		// Without a reachable server the screen finishes and its dialog field must be closed.
		PersonalInfo failed = Robolectric.buildActivity(PersonalInfo.class, fromMenu(0)).setup().get();
		waitUntil(failed::isFinishing);
		assertEquals("网络连接失败，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertFalse(failed.dialog.isShowing());
		Sys_Config.api_url = server.url;
		PersonalInfo info = Robolectric.buildActivity(PersonalInfo.class, fromMenu(0)).setup().get();
		waitUntil(() -> text(info, R.id.tv_username).length() > 0);

		// One character breaks the 2-8 length rule.
		MyPost nick = post(info, "昵称", "王");
		assertEquals("昵称长度2-8位", ShadowToast.getTextOfLatestToast());
		assertFalse(nick.isFinishing());
		post(info, "昵称", "老王爱喝酒");
		assertEquals("老王爱喝酒", text(info, R.id.tv_nickname));

		String sign = "周末只喝精酿啤酒，偶尔也来一杯威士忌或者黄酒，总要喝到不醉不归";
		// The signature is 31 characters; the field keeps 30, leaves a count of 0 and shows a
		// toast, so the saved signature is its first 30 characters.
		assertEquals("0", text(post(info, "签名", sign), R.id.content_num));
		assertTrue(ShadowToast.showedToast("签名最大长度为30个字符"));
		assertEquals(sign.substring(0, 30), text(info, R.id.tv_signature));

		row(info.getWindow().getDecorView(), "性别");
		ListView sexes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialoglist);
		// Idling lets the list rows show, with 男 marked.
		idle(10); // the rows are shown, 男 marked
		// Row 1 is 女, and after the click its mark uses the checked purple circle.
		sexes.performItemClick(null, 1, 1);
		ImageView mark = (ImageView) sexes.getAdapter().getView(1, null, sexes).findViewById(R.id.item_img);
		assertEquals(R.drawable.cb_circle_purple_p, shadowOf(mark.getDrawable()).getCreatedFromResId());
		waitUntil(() -> text(info, R.id.personal_information_sex).equals("女"));
		row(info.getWindow().getDecorView(), "星座");
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialoglist)).performItemClick(null, 4, 4);
		// Position 4 of the zodiac list is 狮子座.
		waitUntil(() -> text(info, R.id.tv_xingzuo).equals("狮子座"));
		row(info.getWindow().getDecorView(), "生日");
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from 0, so 7 is August, shown as 1992-8-8.
		date.updateDate(1992, 7, 8);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertEquals("1992-8-8", text(info, R.id.tv_birthday));
		// Polls until the backend stores birth_year; the match relies on the reply's exact JSON
		// spacing.
		waitUntil(() -> server.post("member_api/getMemberInfo/", "id", me).contains("\"birth_year\": \"1992\""));

		// A fresh screen reloads everything from the backend, so the texts below come from stored
		// data.
		PersonalInfo again = Robolectric.buildActivity(PersonalInfo.class, fromMenu(0)).setup().get();
		waitUntil(() -> text(again, R.id.tv_username).length() > 0);
		// Visible texts in view order: title, then each row's label, value and ">" arrow, with the
		// signature cut to 30 characters.
		assertEquals("[个人资料, 头像, >, 手机号, 13800000001, 昵称, 老王爱喝酒, >, 签名, 周末只喝精酿啤酒，偶尔也来一杯威士忌或者黄酒，总要喝到不醉不, >, 我的二维码, >, 性别, 女, "
				+ ">, 生日, 1992-8-8, >, 星座, 狮子座, >]", texts(again.getWindow().getDecorView()).toString());
	}
}
