/*
 * Shows the logged-in member's nickname, avatar and a QR code of their user id, all read from the
 * com_cj_qhyb_pref values written at login. The code is drawn into a square bitmap 220dp wide, one
 * pixel per matrix cell. An encoding failure only prints the stack trace and leaves the image
 * empty.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.util.AsyncImageLoad;
import com.cj.qhyb.util.Sys_Config;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 我的二维码：头像、昵称和本人会员id的二维码，别人用“扫一扫”扫它加好友。
 */
public class MyEWM extends Activity {

	TextView page_name, nickname;
	ImageView return_btn, ewm_portrait, img;
	SharedPreferences pre;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myewm);
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("我的二维码");
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);

		pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);

		nickname = (TextView) findViewById(R.id.nickname);
		nickname.setText(pre.getString("nickname", ""));
		ewm_portrait = (ImageView) findViewById(R.id.ewm_portrait);
		// Skipped when no portrait is saved; the stored value is a relative path and gets web_root
		// in front.
		if (!pre.getString("portrait", "").equals("")) {
			new AsyncImageLoad(this, ewm_portrait, 15).loadImage(Sys_Config.web_root + pre.getString("portrait", ""));
		}

		img = (ImageView) findViewById(R.id.img);
		// Pixel size used for both sides; for example, 220dp on a screen of density 2.0 is about
		// 440 pixels, giving a 440x440 matrix and bitmap.
		int size = Sys_Config.dip2px(this, 220);
		try {
			// QRCodeWriter scales the code to the requested width and height, so matrix.get(x, y)
			// is valid for every x and y below size.
			BitMatrix matrix = new QRCodeWriter().encode(pre.getString("user_id", ""), BarcodeFormat.QR_CODE, size, size);
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					// Row-major layout, so pixel (x, y) goes to index y*size+x; set cells are
					// opaque black and the rest opaque white.
					pixels[y * size + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			// The stride equals the width because the pixels array has no padding between rows.
			bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
			img.setImageBitmap(bitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	public void return_back(View v) {
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
}
