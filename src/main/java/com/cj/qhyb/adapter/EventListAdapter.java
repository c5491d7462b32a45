/*
 * Shows event rows, each a JSONObject wrapped in a HashMap under the key json. getView maps the
 * catename code to a Chinese label, labels type 1 as 求邀 and any other type as 邀请, and falls back
 * to 地点待定 when the address is empty. It also loads the creator's thumb. showDelBtn switches every
 * row into a mode with a delete button whose confirmation posts a message to parentHandler. Mode 3
 * additionally shows a button that posts what=5 with the event id. All row actions go through
 * parentHandler, so it must be set before any button is tapped.
 */
package com.cj.qhyb.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动列表(首页、附近、我发起的、我参加的)
 */
public class EventListAdapter extends BaseAdapter {
	Context context;
	/**
	 * Each map holds the single entry "json", so getItem returns the wrapper map rather than the
	 * JSONObject.
	 */
	List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	public Handler parentHandler;
	/**
	 * 0 means no delete button. Any other value both enables the button and becomes the what of
	 * the message sent on confirm.
	 */
	int del_what = 0;
	String del_question;

	public EventListAdapter(Context context) {
		this.context = context;
	}

	public void addObject(JSONObject row) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("json", row);
		list.add(map);
		notifyDataSetChanged();
	}

	public void Clear() {
		list.clear();
		notifyDataSetChanged();
	}

	/**
	 * Removing shifts every later row down by one, so a position taken from an earlier message
	 * refers to a different row afterwards.
	 */
	public void delItem(int position) {
		list.remove(position);
		notifyDataSetChanged();
	}

	/** 每行显示删除按钮：确认后给parentHandler发what，obj为{"arg1":活动id,"arg2":位置} */
	public void showDelBtn(int what, String question) {
		del_what = what;
		del_question = question;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		ImageView portrait;
		TextView title, type_name, starttime, address, nickname, baoming, juli, see_baoming, del_btn;
	}

	/**
	 * position is final because the confirm callback stores it as arg2.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.event_list_adapter, null);
			holder = new ViewHolder();
			holder.portrait = (ImageView) view.findViewById(R.id.portrait);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.type_name = (TextView) view.findViewById(R.id.type_name);
			holder.starttime = (TextView) view.findViewById(R.id.starttime);
			holder.address = (TextView) view.findViewById(R.id.address);
			holder.nickname = (TextView) view.findViewById(R.id.nickname);
			holder.baoming = (TextView) view.findViewById(R.id.baoming);
			holder.juli = (TextView) view.findViewById(R.id.juli);
			holder.see_baoming = (TextView) view.findViewById(R.id.see_baoming);
			holder.del_btn = (TextView) view.findViewById(R.id.del_btn);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final JSONObject json = (JSONObject) list.get(position).get("json");
		JSONObject user = json.optJSONObject("user");
		holder.title.setText(json.optString("title"));
		String cate = json.optString("catename");
		// Unknown or missing codes give an empty label. For example, "hejiu" becomes 喝酒, but "xyz"
		// leaves the line as 邀请· with nothing after the dot.
		String cate_name = cate.equals("hejiu") ? "喝酒" : cate.equals("kafei") ? "喝咖啡"
				: cate.equals("pincha") ? "品茶" : cate.equals("chifan") ? "吃饭" : "";
		holder.type_name.setText((json.optString("type").equals("1") ? "求邀" : "邀请") + "·" + cate_name);
		holder.starttime.setText("时间：" + json.optString("starttime"));
		holder.address.setText("地点：" + (json.optString("address").equals("") ? "地点待定" : json.optString("address")));
		holder.nickname.setText(user.optString("nickname"));
		holder.baoming.setText(json.optString("baoming_num") + "人报名");
		holder.juli.setText(json.optString("distance"));

		holder.portrait.setImageResource(R.drawable.default_head);
		String thumb = user.optString("thumb");
		if (!thumb.equals("") && !thumb.equals("null")) {
			new AsyncImageLoad(context, holder.portrait, 10).loadImage(Sys_Config.web_root + thumb);
		}

		// Both branches set visibility every time, because convertView may come from a row bound
		// in the other mode.
		if (del_what != 0) {
			holder.del_btn.setVisibility(View.VISIBLE);
			holder.del_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(context).setTitle("消息提示").setMessage(del_question)
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// put is declared to throw JSONException, hence the catch. For
								// example, event 17 at row 4 is sent as {"arg1":17,"arg2":4}.
								JSONObject obj = new JSONObject();
								obj.put("arg1", json.optInt("id"));
								obj.put("arg2", position);
								Message msg = new Message();
								msg.what = del_what;
								msg.obj = obj;
								parentHandler.sendMessage(msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}).setNegativeButton("否", null).show();
				}
			});
		} else {
			holder.del_btn.setVisibility(View.GONE);
		}

		// 我发起的：查看报名列表
		if (del_what == 3) {
			holder.see_baoming.setVisibility(View.VISIBLE);
			holder.see_baoming.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = new Message();
					// Unlike delete, this sends immediately with no confirmation dialog, and it
					// carries the id in arg1 rather than in obj.
					msg.what = 5;
					msg.arg1 = json.optInt("id");
					parentHandler.sendMessage(msg);
				}
			});
		} else {
			holder.see_baoming.setVisibility(View.GONE);
		}
		return view;
	}
}
