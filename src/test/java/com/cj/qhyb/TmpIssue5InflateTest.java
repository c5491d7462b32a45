package com.cj.qhyb;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Throwaway check for issue 5 (deleted afterwards).
@RunWith(RobolectricTestRunner.class)
public class TmpIssue5InflateTest {
	@Test
	public void everyLayoutInflates() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		String[] names = {"add_friend","add_shuoshuo","brand","brand_info","chage_password","chat","dialog_layout",
			"event_comment_adapter","event_detail","fabu","feedback","fenlei_block","find_password","gallery","head_layout",
			"helpweb","heyou","heyou_top","image_list","index","index_top","left","left_type_list_adapter","list_dialog",
			"list_dialog_item_radio","message_adapter","my_post","other_info","other_info_share_img",
			"personal_information_layout","photo_grid_adapter","popup_char","recent_chat","recent_chat_adapter","shuoshuo",
			"shuoshuo_comment_item","shuoshuo_item","shuoshuo_item_img","sjg_item","softupdate_progress","splash",
			"type_popwindow","update_dialog"};
		for (String n : names) {
			int id = (Integer) R.layout.class.getField(n).get(null);
			View v = LayoutInflater.from(a).inflate(id, null);
			assertNotNull(n, v);
			FrameLayout host = new FrameLayout(a);
			host.addView(v, new FrameLayout.LayoutParams(1080, ViewGroup.LayoutParams.WRAP_CONTENT));
			host.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
			host.layout(0, 0, 1080, 1920);
		}
		View item = LayoutInflater.from(a).inflate(R.layout.shuoshuo_item, null);
		assertEquals("赞", ((TextView) item.findViewById(R.id.zan_btn)).getText().toString());
		assertTrue(LayoutInflater.from(a).inflate(R.layout.popup_char, null) instanceof TextView);
	}
}
