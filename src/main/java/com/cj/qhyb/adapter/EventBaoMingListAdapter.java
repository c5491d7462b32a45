/*
 * Lists the people signed up for an event from a JSONArray given at construction. Each element
 * carries a nested user object plus a mobile field. Rows reuse list_item views through a
 * ViewHolder, show the nickname and mobile number, and load the user's thumb over the default
 * head. Tapping an avatar posts message what=2, with the user id in arg1, to parentHandler, which
 * the owner must set before any tap.
 */
package com.cj.qhyb.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.qhyb.R;
import com.cj.qhyb.util.AsyncImageLoad;
import com.cj.qhyb.util.Sys_Config;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 活动的报名人：头像、昵称、手机；点头像看这个人的资料
 */
public class EventBaoMingListAdapter extends BaseAdapter {
	Context context;
	JSONArray res;
	/**
	 * Receives the avatar-tap messages. It is assigned by the owning screen after construction.
	 */
	public Handler parentHandler;

	public EventBaoMingListAdapter(Context context, JSONArray res) {
		this.context = context;
		this.res = res;
	}

	@Override
	public int getCount() {
		return res.length();
	}

	@Override
	public Object getItem(int position) {
		return res.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		TextView nickname, mobile;
		ImageView portrait;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.list_item, null);
			holder = new ViewHolder();
			holder.portrait = (ImageView) view.findViewById(R.id.portrait);
			holder.nickname = (TextView) view.findViewById(R.id.nickname);
			// The layout's content field is used here to show the mobile number.
			holder.mobile = (TextView) view.findViewById(R.id.content);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Final so the click listener below captures this row's user. A new listener replaces the
		// old one on every bind, so recycled rows report the right id.
		final JSONObject user = res.optJSONObject(position).optJSONObject("user");
		holder.nickname.setText(user.optString("nickname"));
		holder.mobile.setText(res.optJSONObject(position).optString("mobile"));
		holder.portrait.setImageResource(R.drawable.default_head);
		String thumb = user.optString("thumb");
		if (!thumb.equals("") && !thumb.equals("null")) {
			new AsyncImageLoad(context, holder.portrait, 10).loadImage(Sys_Config.web_root + thumb);
		}
		holder.portrait.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 2;
				// optInt gives 0 when the user object has no id.
				msg.arg1 = user.optInt("id");
				parentHandler.sendMessage(msg);
			}
		});
		return view;
	}
}
