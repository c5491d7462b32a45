/*
 * Shows a grid of device photos from an array of "thumbnailId&filePath" strings, with a parallel
 * checkArr recording each position's selection as "checked" or "noCheck". setCheckedOrCancel flips
 * one position and refreshes, and getView then shows or hides the check overlay for it. getView
 * also loads the MediaStore micro thumbnail by the id part, rotates it by the EXIF orientation
 * read from the path part, and sizes the image to the width and height given to the constructor.
 * rowid and checkArr share indexes and length.
 */
package com.cj.qhyb.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cj.qhyb.R;
import com.cj.qhyb.util.Common;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * GridView适配器
 * 
 */
public class PhotoGridViewAdapter extends BaseAdapter {
	Context c;
	private Map<Integer, View> viewMap;
	int flag = 1;
	private LayoutInflater mInflater;
	private static final String TAG = "GridViewAdapter";
	/**
	 * Each element is "id&path": the text before the first '&' must parse as an integer, and the
	 * text after it is read as the image file path.
	 */
	private String[] rowid;
	String album;
	/**
	 * Same length and indexes as rowid; every entry starts as "noCheck".
	 */
	String[] checkArr;

	private float image_width,image_height;
	
	/**
	 * Receive outside datas for initialization
	 * 
	 * @param c
	 *            上下文
	 * @param rowid
	 *            每项为 "缩略图id&文件路径"
	 */
	public PhotoGridViewAdapter(Context c, int position, String album, String[] rowid,
			float image_width,float image_height) {
		// The inflater is created once here and reused by every getView call.
		mInflater = LayoutInflater.from(c);
		this.c = c;
		this.rowid = rowid;
		flag = position;
		this.album = album;

		// Sized from rowid, so a null rowid throws NullPointerException here.
		checkArr = new String[rowid.length];
		for (int i = 0; i < rowid.length; i++) {
			checkArr[i] = "noCheck";
		}

		viewMap = new HashMap<Integer, View>();

		// Sizes applied to each thumbnail in getView; the int cast there truncates, so 120.7
		// becomes 120.
		this.image_width = image_width;
		this.image_height = image_height;
	}

	

	/**
	 * 此处应该返回数据集合的大小
	 * 
	 */
	@Override
	public int getCount() {
		return rowid.length;
	}

	@Override
	public Object getItem(int position) {
		return rowid[position];

	}

	/**
	 * This method should return the current position , if you don't need this
	 * method , just simple to let it return 0
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Toggles one position: "checked" becomes "noCheck" and any other value becomes "checked".
	 * Returns the new state and refreshes so getView redraws the overlay.
	 */
	public String setCheckedOrCancel(int position) {
		String result;
		if (checkArr[position] == "checked") {
			checkArr[position] = "noCheck";
			result = "noCheck";
			notifyDataSetChanged();
		} else {
			checkArr[position] = "checked";
			result = "checked";
			notifyDataSetChanged();
		}

		return result;
	}

	public View returnView(int index) {
		return viewMap.get(index);
	}

	/**
	 * Returns the whole "id&path" entry, not only the path.
	 */
	public String getFilePath(int position) {
		return rowid[position];
	}

	public static class ViewHolder {
		public ImageView imageView;
		ImageView photo_check_img;
	}

	/**
	 * Hold the values ​​of each view , favoring the next time you call.
	 * Shows the thumbnail, rotated if the EXIF orientation requires it.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(R.layout.photo_grid_adapter, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) view.findViewById(R.id.photo_img);
			holder.photo_check_img = (ImageView) view
					.findViewById(R.id.photo_check_img);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Visibility is set in both branches because a recycled cell may still carry another
		// position's overlay.
		if (checkArr[position] == "checked") {
			holder.photo_check_img.setVisibility(View.VISIBLE);
		} else {
			holder.photo_check_img.setVisibility(View.GONE);
		}

		
		// Loads the thumbnail synchronously on the calling thread; Integer.valueOf throws
		// NumberFormatException if the id part is not numeric.
		Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
				c.getContentResolver(),
				Integer.valueOf(rowid[position].split("&")[0]),
				MediaStore.Images.Thumbnails.MICRO_KIND, new BitmapFactory.Options());
		ExifInterface exif;
		try {
			// The orientation is read from the full image file at the path part, not from the
			// thumbnail.
			exif = new ExifInterface(rowid[position].split("&")[1]);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

			// EXIF orientations 6, 3 and 8 are rotated by 90, 180 and 270 degrees; every other
			// orientation value is shown as stored.
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				bitmap = Common.adjustPhotoRotation(bitmap, 90);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				bitmap = Common.adjustPhotoRotation(bitmap, 180);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				bitmap = Common.adjustPhotoRotation(bitmap, 270);
			}
		} catch (IOException e) {
			// If the file cannot be read, the error is only printed and the unrotated thumbnail is
			// still shown.
			e.printStackTrace();
		}
		

		holder.imageView.setImageBitmap(bitmap);

		// The size is set on every bind so recycled cells match; the new values take effect when
		// the view is next laid out.
		holder.imageView.getLayoutParams().width = (int) image_width;
		holder.imageView.getLayoutParams().height = (int) image_height;

		return view;
	}

}
