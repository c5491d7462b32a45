/*
 * Backs a photo grid whose list holds local file paths plus the marker string PHOTO_GRID_ITEM_ADD,
 * which the constructor inserts first and getView draws as the add button. Callers change the list
 * through addObject, delObject and removeLast. Each of these calls notifyDataSetChanged so the
 * grid redraws. getFilePathList returns the list object itself, not a copy. Every cell is a fresh
 * fixed-size ImageView, and files are decoded at a reduced sample size.
 */
package com.cj.qhyb.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cj.qhyb.R;

import java.util.ArrayList;

/**
 * 发布图文分享的图片格子：选中图片的缩略图，最后一格是添加按钮"PHOTO_GRID_ITEM_ADD"
 */
public class AddPhotoGridAdapter extends BaseAdapter {
	Context context;
	float image_width, image_height;
	ArrayList<String> file_path_list = new ArrayList<String>();

	public AddPhotoGridAdapter(Context context, float image_width, float image_height) {
		this.context = context;
		this.image_width = image_width;
		this.image_height = image_height;
		file_path_list.add("PHOTO_GRID_ITEM_ADD");
	}

	public String getImageByPos(int position) {
		return file_path_list.get(position);
	}

	public void removeLast() {
		// Removes the final entry, whichever it is, including the add marker when it is last.
		file_path_list.remove(file_path_list.size() - 1);
		notifyDataSetChanged();
	}

	public void addObject(String path) {
		file_path_list.add(path);
		notifyDataSetChanged();
	}

	public void delObject(int position) {
		file_path_list.remove(position);
		notifyDataSetChanged();
	}

	public ArrayList<String> getFilePathList() {
		return file_path_list;
	}

	@Override
	public int getCount() {
		return file_path_list.size();
	}

	@Override
	public Object getItem(int position) {
		return file_path_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so a new ImageView sized image_width by image_height is built on
		// every call.
		ImageView img = new ImageView(context);
		img.setLayoutParams(new AbsListView.LayoutParams((int) image_width, (int) image_height));
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		String path = file_path_list.get(position);
		if (path == "PHOTO_GRID_ITEM_ADD") {
			img.setImageResource(R.drawable.btn_photo_add);
		} else {
			// 按格子大小缩小读入
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image dimensions. inSampleSize is outWidth divided by
			// the cell width, with a minimum of 1. For example, a 3000px-wide photo in a 300px
			// cell gives 10, so the second decode loads a much smaller bitmap.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = Math.max(1, (int) (options.outWidth / image_width));
			options.inJustDecodeBounds = false;
			img.setImageBitmap(BitmapFactory.decodeFile(path, options));
		}
		return img;
	}
}
