/*
 * Feeds a Gallery with images described by JSON items. Each item's image_url is either a server
 * path or, once setImageType("local_image") has been called, a drawable resource id written as
 * text. Every getView builds a new ImageView. In full-screen mode, set by ifFullScreen, the view
 * is stretched to screen width by height. Otherwise it is screen-wide, parent-high and fit to
 * centre. Neither setter calls notifyDataSetChanged, so cells already built keep their old
 * settings.
 */
package com.cj.qhyb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.cj.qhyb.util.AsyncImageLoad;
import com.cj.qhyb.util.Sys_Config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Gallery的图片：image_url是服务器上的图片路径，或("local_image")本地drawable的id
 */
public class GalleryAdapter extends BaseAdapter {
	Context context;
	List<JSONObject> list = new ArrayList<JSONObject>();
	float screen_width;
	float screen_height;
	boolean full_screen = false;
	String image_type = "";

	public GalleryAdapter(Context context, float screen_width) {
		this.context = context;
		this.screen_width = screen_width;
	}

	public void setImageType(String image_type) {
		this.image_type = image_type;
	}

	public void ifFullScreen(boolean full_screen, float screen_height) {
		this.full_screen = full_screen;
		this.screen_height = screen_height;
	}

	public void addObject(JSONObject item) {
		list.add(item);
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView img = new ImageView(context);
		String image_url = list.get(position).optString("image_url");
		if (full_screen) {
			img.setLayoutParams(new Gallery.LayoutParams((int) screen_width, (int) screen_height));
			img.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			img.setLayoutParams(new Gallery.LayoutParams((int) screen_width, ViewGroup.LayoutParams.MATCH_PARENT));
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		if (image_type.equals("local_image")) {
			// parseInt needs image_url to be a decimal integer such as a resource id. Any other
			// text throws NumberFormatException.
			img.setImageResource(Integer.parseInt(image_url));
		} else {
			new AsyncImageLoad(context, img).loadImage(Sys_Config.web_root + image_url);
		}
		return img;
	}
}
