/*
 * Supplies pages to a ViewPager. addObject builds one ImageView per JSON item at the given size,
 * starts loading web_root plus the item's image path into it, and keeps the view in a list. The
 * pager attaches and detaches those same stored views, so each page's image is requested only
 * once, when the item is added.
 */
package com.cj.qhyb.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cj.qhyb.util.AsyncImageLoad;
import com.cj.qhyb.util.Sys_Config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 商家详情顶部轮播图：每页一张web_root+image的图片
 */
public class FlashAdapter extends PagerAdapter {
	Context context;
	float width;
	float height;
	List<View> views = new ArrayList<View>();

	public FlashAdapter(Context context, float width, float height) {
		this.context = context;
		this.width = width;
		this.height = height;
	}

	public void addObject(JSONObject item) {
		ImageView img = new ImageView(context);
		img.setLayoutParams(new ViewGroup.LayoutParams((int) width, (int) height));
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		new AsyncImageLoad(context, img, (int) width, (int) height).loadImage(Sys_Config.web_root + item.optString("image"));
		views.add(img);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page is identified by the view itself, which instantiateItem returns as the page
		// object.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
