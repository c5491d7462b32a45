/*
 * Backs a list of messages: each JSON object given to addObject is wrapped in a one-entry map
 * under the key "json" and appended in order. getView reuses rows through a ViewHolder kept in the
 * view's tag, then fills the message text, the post time and a detail label chosen by "type".
 * Clear swaps in new empty collections and refreshes, so the list shows nothing until addObject is
 * called again.
 */
package com.cj.qhyb.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.qhyb.R;
import com.cj.qhyb.util.AsyncImageLoad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter {
	 
	private Context context;
	/**
	 * Each entry is a map holding one JSONObject under the key "json"; getView reads only that
	 * key.
	 */
	private List<Map<String, JSONObject>> list;
	private Map<Integer, View> viewMap;
	private AsyncImageLoad asyncImageLoad;
 
	JSONObject json;
	private float image_width,image_height;

	public MessageAdapter(Context context) {
		this.context = context;
		list = new ArrayList<Map<String, JSONObject>>();
		viewMap = new HashMap<Integer, View>();
	}

	@SuppressLint("UseSparseArrays")
	@Override
	public int getCount() {
		return list.size();
	}
 
	@Override
	public Map<String, JSONObject> getItem(int position) {
		// position must lie in 0..getCount()-1, otherwise List.get throws
		// IndexOutOfBoundsException.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows keep insertion order; notifyDataSetChanged makes the attached list view query getCount
	 * and getView again. A null json would be stored and later make getView throw
	 * NullPointerException.
	 */
	public void addObject(JSONObject json) {
		Map<String, JSONObject> row = new HashMap<String, JSONObject>();
		row.put("json", json);
		list.add(row);

		notifyDataSetChanged();
	}
	
	/**
	 * Replaces both collections with new empty ones rather than clearing them, then refreshes so
	 * getCount returns 0.
	 */
	public void Clear(){
		list = new ArrayList<Map<String, JSONObject>>();
		viewMap = new HashMap<Integer, View>();
		
		notifyDataSetChanged();
	}
	
	public static class ViewHolder {
		public ImageView image;
		TextView content,posttime,xiangqing;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewholder;
		if (view == null) {
			// Inflated with no parent, so the layout root's own layout_* attributes are not
			// applied.
			view = LayoutInflater.from(context).inflate(
					R.layout.message_adapter, null);
			viewholder = new ViewHolder();
			
			viewholder.content = (TextView) view.findViewById(R.id.content);
			viewholder.xiangqing = (TextView) view.findViewById(R.id.xiangqing);
			viewholder.posttime = (TextView) view.findViewById(R.id.posttime);
			
			// Keeping the holder in the tag lets recycled rows skip the findViewById lookups.
			view.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) view.getTag();
		}
		
		// Every bound field is set again on each call because a recycled view still shows the
		// previous row's values.
		JSONObject json = list.get(position).get("json");
		
		// optString returns "" for a missing key, so a message without "msg" or "posttime" shows
		// blank text.
		viewholder.content.setText(json.optString("msg"));
		viewholder.posttime.setText(json.optString("posttime"));
		
		
		// Only types "1" and "2" get a label, and types "3" to "6" blank it. Any other value keeps
		// whatever text the recycled row last showed.
		String type = json.optString("type");
		if(type.equals("1")) {
			viewholder.xiangqing.setText("查看详情>>");
		}else if(type.equals("2")) {
			viewholder.xiangqing.setText("通过验证");
		}else if(type.equals("3")) {
			viewholder.xiangqing.setText("");
		}else if(type.equals("4")) {
			viewholder.xiangqing.setText("");
		}else if(type.equals("5")) {
			viewholder.xiangqing.setText("");
		}else if(type.equals("6")) {
			viewholder.xiangqing.setText("");
		}
		
		return view;
	}
	
}
