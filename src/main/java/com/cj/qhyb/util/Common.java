/*
 * Static helpers for rounding and rotating bitmaps, checking a mobile number and reading a
 * string's first character.
 */
package com.cj.qhyb.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class Common {

	// 圆角图片
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		// SRC_IN keeps the photo's pixels only where the rounded rectangle was drawn, so the
		// corners outside the radius stay transparent in the ARGB_8888 copy.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	// 手机号：1开头的11位数字
	public static boolean isMobileNum(String mobile) {
		return mobile != null && mobile.matches("^1\\d{10}$");
	}

	// 首字符的编码，用于A-Z排序
	public static int character2ASCII(String s) {
		// s must be non-empty; the result is the first UTF-16 unit, so 'A' gives 65.
		return s.charAt(0);
	}

	// 旋转图片
	public static Bitmap adjustPhotoRotation(Bitmap bm, int orientationDegree) {
		Matrix m = new Matrix();
		m.setRotate(orientationDegree, bm.getWidth() / 2f, bm.getHeight() / 2f);
		// With a rotating matrix the new bitmap takes the rotated bounds, so turning a 400x300
		// image by 90 degrees gives 300x400; true asks for filtered sampling.
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
	}
}
