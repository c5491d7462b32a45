package com.cj.qhyb.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.qhyb.R;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
	Activity activity;
	FrameLayout parent;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		parent = new FrameLayout(activity);
	}

	@Test
	public void eventListConfirmedDeleteSendsTheCallersCodeWithRowIdAndPosition() throws Exception {
		final Object[] sent = new Object[2];
		EventListAdapter adapter = new EventListAdapter(activity);
		adapter.parentHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				sent[0] = msg.what;
				sent[1] = msg.obj;
			}
		};
		adapter.addObject(new JSONObject("{id:7,title:'喝一杯',user:{nickname:'甲',thumb:''}}"));
		adapter.addObject(new JSONObject("{id:42,title:'喝茶',user:{nickname:'乙',thumb:''}}"));
		adapter.showDelBtn(6, "确定取消报名该活动嘛？");

		adapter.getView(1, null, parent).findViewById(R.id.del_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定取消报名该活动嘛？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(6, sent[0]);
		assertEquals(42, ((JSONObject) sent[1]).getInt("arg1"));
		assertEquals(1, ((JSONObject) sent[1]).getInt("arg2"));
	}

	@Test
	public void chatListPutsMyMessagesOnTheMineSide() throws Exception {
		ChatListAdapter adapter = new ChatListAdapter(activity, "5");
		adapter.addObject(new JSONObject("{user_id:'5',content:'我到了',time:'2014-07-25',sendtime:'19:00',portrait:''}"));
		adapter.addObject(new JSONObject("{user_id:'9',content:'马上来',time:'2014-07-25',sendtime:'19:01',portrait:''}"));

		View row = adapter.getView(0, null, parent);
		assertEquals(View.VISIBLE, row.findViewById(R.id.mine_rel).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.target_rel).getVisibility());
		assertEquals("我到了", ((TextView) row.findViewById(R.id.mine_content)).getText().toString());

		row = adapter.getView(1, row, parent); // the recycled row turns to the target side
		assertEquals(View.GONE, row.findViewById(R.id.mine_rel).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.target_rel).getVisibility());
		assertEquals("马上来", ((TextView) row.findViewById(R.id.target_content)).getText().toString());
	}

	@Test
	public void addPhotoGridKeepsTheAddCellLast() {
		AddPhotoGridAdapter adapter = new AddPhotoGridAdapter(activity, 100, 100);
		assertSame("PHOTO_GRID_ITEM_ADD", adapter.getImageByPos(0)); // AddShuoShuo compares with ==

		// AddShuoShuo's steps for two picked photos, then a deleted one
		adapter.removeLast();
		adapter.addObject("/sdcard/a.jpg");
		adapter.addObject("/sdcard/b.jpg");
		adapter.addObject("PHOTO_GRID_ITEM_ADD");
		adapter.delObject(0);

		assertEquals(Arrays.asList("/sdcard/b.jpg", "PHOTO_GRID_ITEM_ADD"), adapter.getFilePathList());
		ImageView last = (ImageView) adapter.getView(1, null, parent);
		assertEquals(R.drawable.btn_photo_add, shadowOf(last.getDrawable()).getCreatedFromResId());
	}
}
