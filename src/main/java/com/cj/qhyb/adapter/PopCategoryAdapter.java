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

public class PopCategoryAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, JSONObject>> list;
	private Map<Integer, View> viewMap;
	private AsyncImageLoad asyncImageLoad;

	JSONObject json;
	private float image_width,image_height;
	/**
	 * Position of the marked row; defaults to the first item.
	 */
	int selected_item = 0;

	public PopCategoryAdapter(Context context) {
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
		return list.get(position);
	}

	public void setSelected(int position) {
		selected_item = position;
		viewMap = new HashMap<Integer, View>();
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void addObject(JSONObject json) {
		Map<String, JSONObject> row = new HashMap<String, JSONObject>();
		row.put("json", json);
		list.add(row);

		notifyDataSetChanged();
	}

	/**
	 * Replaces both the items and the row cache, so positions reused by the next items get freshly
	 * built rows.
	 */
	public void emptyList() {
		list = new ArrayList<Map<String, JSONObject>>();
		viewMap = new HashMap<Integer, View>();

		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are cached per position and convertView is ignored, so each position is inflated
		// and filled only once until setSelected or emptyList clears the cache.
		View view = viewMap.get(position);

		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.list_dialog_item_radio, null);

			JSONObject json = list.get(position).get("json");
			TextView item_tv = (TextView) view.findViewById(R.id.item_tv);
			ImageView item_img = (ImageView) view.findViewById(R.id.item_img);
			// The radio image is chosen only when a row is built; setSelected clears viewMap so the
			// rows are built again with the new mark.
			if (position == selected_item) {
				item_img.setImageResource(R.drawable.cb_circle_purple_p);
			} else {
				item_img.setImageResource(R.drawable.cb_circle_purple_n);
			}
			item_tv.setText(json.optString("cat_name"));
			viewMap.put(position, view);
		}
		return view;
	}

}
