/*
 * Scans QR codes from the camera preview one frame at a time. onResume opens the camera and asks
 * for a single preview frame. The preview itself starts from onResume or surfaceCreated, whichever
 * runs second, once both the camera and the surface exist. Each frame is decoded on a new thread,
 * which stores the text in result and posts what 1 (decoded) or 0 (no code) to mHandler on the
 * main thread. mHandler then either opens OtherInfo for an all-digit id or asks for exactly one
 * more frame, so frames are requested one by one rather than streamed.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.qhyb.lib.ExitApplication;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫一扫：相机预览，逐帧识别二维码，扫到会员id就打开他的资料。
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	TextView page_name;
	ImageView return_btn;
	SurfaceView preview_view;
	SurfaceHolder holder;
	/**
	 * Set and cleared by the surface callbacks; onResume and surfaceCreated each start the preview
	 * only when the other half is ready, so their order does not matter.
	 */
	boolean hasSurface = false;
	Camera camera;
	/**
	 * Read on every resume; the decoder treats each frame as a luminance plane of exactly these
	 * dimensions.
	 */
	int preview_width, preview_height;
	byte[] frame;
	String result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanner);
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("扫一扫");
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);

		preview_view = (SurfaceView) findViewById(R.id.preview_view);
		holder = preview_view.getHolder();
		holder.addCallback(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reopened on every resume because onPause releases it; the no-argument open takes the
		// first back-facing camera.
		camera = Camera.open();
		// Rotates only the on-screen preview; the bytes handed to onPreviewFrame keep the sensor's
		// orientation.
		camera.setDisplayOrientation(90);
		Camera.Size size = camera.getParameters().getPreviewSize();
		preview_width = size.width;
		preview_height = size.height;
		// Asks for one frame only; further frames are requested from mHandler after each
		// unsuccessful decode.
		camera.setOneShotPreviewCallback(this);
		if (hasSurface)
			startPreview();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The callback is cleared before stopping, and camera is set to null afterwards so later
		// code can tell it was released.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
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

	/**
	 * Binds the preview to the current surface; a failure is only printed and the screen stays
	 * blank.
	 */
	void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		hasSurface = true;
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Cleared so that the next onResume waits for surfaceCreated before starting the preview.
		hasSurface = false;
	}

	// 一帧预览到了：交给识别线程，识别完再要下一帧
	@Override
	public void onPreviewFrame(byte[] data, Camera c) {
		frame = data;
		// A new thread per frame; it reads the shared frame field rather than taking the bytes as
		// an argument.
		new Thread(new decodeThread()).start();
	}

	class decodeThread implements Runnable {
		public void run() {
			Message m = new Message();
			try {
				// The preview frame's first width*height bytes are its Y plane, which this source
				// reads; the crop is the whole frame from (0, 0) and false means no mirroring. For
				// example, a 640x480 preview reads the first 307200 bytes.
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, preview_width, preview_height,
						0, 0, preview_width, preview_height, false);
				// decode throws when no QR code is found, so an empty frame lands in the catch as
				// what 0, not as an error message.
				result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
				m.what = 1;
			} catch (Exception e) {
				m.what = 0;
			}
			mHandler.sendMessage(m);
		}
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Only all-digit text such as "10025" counts as a member id; "abc123" or a link
				// falls through to the toast.
				if (result.matches("\\d+")) {
					Intent intent = new Intent(CaptureActivity.this, OtherInfo.class);
					intent.putExtra("other_id", result);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					finish();
					break;
				}
				// 不是会员id：提示后接着扫
				Toast.makeText(CaptureActivity.this, "这不是邀喝会员的二维码", Toast.LENGTH_SHORT).show();
			// Case 1 reaches here without a break when the text is not a member id, so both paths
			// request another frame.
			case 0:
				// 已离开本页(相机已释放)就不再要帧
				if (camera != null)
					camera.setOneShotPreviewCallback(CaptureActivity.this);
				break;
			}
		}
	};
}
