/*
 * Shows a list of images whose addresses come from JSON objects given to addObject, each stored as
 * a one-entry map under the key "json". getView reuses rows through a ViewHolder, starts an
 * AsyncImageLoad with the object's "thumb" value and forces the image to the fixed width and
 * height passed to the constructor. Clear replaces the collections with empty ones and refreshes.
 */
package com.cj.qhyb.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cj.qhyb.R;
import com.cj.qhyb.util.AsyncImageLoad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ZZTestAdapter extends BaseAdapter {
	 
	private Context context;
	private List<Map<String, JSONObject>> list;// 存入的图片数据
	private Map<Integer, View> viewMap;
	private AsyncImageLoad asyncImageLoad;
 
	JSONObject json;
	private float image_width,image_height;

	/**
	 * width and height become the image's layout size; getView truncates them to int, so 99.9
	 * becomes 99.
	 */
	public ZZTestAdapter(Context context,float width,float height) {
		this.context = context;
		list = new ArrayList<Map<String, JSONObject>>();
		viewMap = new HashMap<Integer, View>();
		
		this.image_width = width;
		this.image_height = height;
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

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Appends in order and refreshes the attached view; a null json would be stored and make
	 * getView throw NullPointerException.
	 */
	public void addObject(JSONObject json) {
		Map<String, JSONObject> map = new HashMap<String, JSONObject>();
		map.put("json", json);
		list.add(map);

		notifyDataSetChanged();
	}

	
	
	/**
	 * Swaps in new empty collections rather than clearing them, then refreshes so getCount returns
	 * 0.
	 */
	public void Clear(){
		list = new ArrayList<Map<String, JSONObject>>();
		viewMap = new HashMap<Integer, View>();
		
		notifyDataSetChanged();
	}
	
	public static class ViewHolder {
		public ImageView image;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewholder;
		
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.image_list, null);
			viewholder = new ViewHolder();
			
			viewholder.image = (ImageView) view.findViewById(R.id.imageList_img);
			
			view.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) view.getTag();
		}
		
		// Rows are rebound fully on each call because a recycled view still holds the previous
		// image.
		JSONObject json = list.get(position).get("json");
		
		// The "thumb" value is passed without any prefix, and an empty value is not filtered out.
		asyncImageLoad = new AsyncImageLoad(viewholder.image);
		asyncImageLoad.loadImage(json.optString("thumb"));
		
		
		// The size is set on every bind so recycled rows keep the constructor's dimensions.
		viewholder.image.getLayoutParams().width = (int) image_width;
		viewholder.image.getLayoutParams().height = (int) image_height;
		
		return view;
	}
	
}
