/*
 * Mutable record of one image's id, name, path, count text, icon and raw tag list.
 */
package com.cj.qhyb.util;

import android.graphics.Bitmap;

import java.util.List;

public class ImageInfo {	
	public int id;
	public String displayName;
	public String path;
	public String picturecount;
	public Bitmap icon;
	public List tag;
}
