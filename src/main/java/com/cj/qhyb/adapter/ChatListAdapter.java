/*
 * Renders chat messages held as JSONObjects in arrival order. Each row inflates chat_adapter once
 * and is then reused through a ViewHolder tag. For each row, a date header appears only when the
 * message's time string differs from the previous message's. Either the mine or the target bubble
 * is filled, depending on whether the message's user_id equals the one given to the constructor.
 * Avatars start as default_head and are replaced asynchronously when a portrait path is present.
 */
package com.cj.qhyb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.qhyb.R;
import com.cj.qhyb.util.AsyncImageLoad;
import com.cj.qhyb.util.Sys_Config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 聊天记录：自己的消息在右边，对方的在左边；日期变了时在消息上面显示日期
 */
public class ChatListAdapter extends BaseAdapter {
	Context context;
	String user_id;
	/**
	 * Messages in display order. addObject appends and Clear empties, and both refresh the list.
	 */
	List<JSONObject> list = new ArrayList<JSONObject>();

	public ChatListAdapter(Context context, String user_id) {
		this.context = context;
		this.user_id = user_id;
	}

	public void addObject(JSONObject item) {
		list.add(item);
		notifyDataSetChanged();
	}

	public void Clear() {
		list.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated.
	 */
	public static class ViewHolder {
		TextView date_tv, target_content, target_time, mine_content, mine_time;
		View target_rel, mine_rel;
		ImageView target_avatar, mine_avatar;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.chat_adapter, null);
			holder = new ViewHolder();
			holder.date_tv = (TextView) view.findViewById(R.id.date_tv);
			holder.target_rel = view.findViewById(R.id.target_rel);
			holder.target_avatar = (ImageView) view.findViewById(R.id.target_avatar);
			holder.target_content = (TextView) view.findViewById(R.id.target_content);
			holder.target_time = (TextView) view.findViewById(R.id.target_time);
			holder.mine_rel = view.findViewById(R.id.mine_rel);
			holder.mine_avatar = (ImageView) view.findViewById(R.id.mine_avatar);
			holder.mine_content = (TextView) view.findViewById(R.id.mine_content);
			holder.mine_time = (TextView) view.findViewById(R.id.mine_time);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		JSONObject item = list.get(position);
		String time = item.optString("time");
		// Compares the plain strings. For example, times "06-01", "06-01", "06-02" show the header
		// on rows 0 and 2 only, and row 0 always shows it.
		if (position == 0 || !time.equals(list.get(position - 1).optString("time"))) {
			holder.date_tv.setText(time);
			holder.date_tv.setVisibility(View.VISIBLE);
		} else {
			holder.date_tv.setVisibility(View.GONE);
		}

		ImageView avatar;
		// Both bubbles exist in every row. One is hidden on each bind because a recycled row may
		// have shown the other side before.
		if (item.optString("user_id").equals(user_id)) {
			holder.mine_rel.setVisibility(View.VISIBLE);
			holder.target_rel.setVisibility(View.GONE);
			holder.mine_content.setText(item.optString("content"));
			holder.mine_time.setText(item.optString("sendtime"));
			avatar = holder.mine_avatar;
		} else {
			holder.target_rel.setVisibility(View.VISIBLE);
			holder.mine_rel.setVisibility(View.GONE);
			holder.target_content.setText(item.optString("content"));
			holder.target_time.setText(item.optString("sendtime"));
			avatar = holder.target_avatar;
		}
		// Reset first so a recycled row does not keep a previous sender's picture while the new
		// one loads.
		avatar.setImageResource(R.drawable.default_head);
		String portrait = item.optString("portrait");
		// optString yields "" for a missing key and "null" when the server sent JSON null, and
		// both are treated as no portrait.
		if (!portrait.equals("") && !portrait.equals("null")) {
			new AsyncImageLoad(context, avatar, 10).loadImage(Sys_Config.web_root + portrait);
		}
		return view;
	}
}
