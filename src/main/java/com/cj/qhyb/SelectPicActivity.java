/*
 * Picks a picture for the operation named in the "select_pic_operate" preference. The camera
 * button sends the camera app to a new DCIM file, the gallery button swaps the layout to a grid of
 * all MediaStore images with the newest first, and cancel closes. A camera shot and a single
 * gallery tap both end in choose, which either returns the path at once or uploads the file on a
 * worker thread. After a successful upload it commits the new path to the preferences and returns
 * result 1. Any operate other than add_photo and edit_head is uploaded as a cover.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.cj.qhyb.adapter.PhotoGridViewAdapter;
import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.util.MyHttpService;
import com.cj.qhyb.util.Sys_Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 选图片(底部弹出)：拍照、从相册选择、取消。做什么由 select_pic_operate 决定：
 * add_photo(发布图文分享)可在相册里勾选多张，返回 ret_photo_list；
 * edit_head(换头像)、change_shuoshuo_cover(换动态封面)选一张后上传，新路径存进配置。
 */
public class SelectPicActivity extends Activity implements View.OnClickListener {

	SharedPreferences pre;
	SharedPreferences.Editor editor;
	/**
	 * Read once in onCreate; every later branch compares against it.
	 */
	String operate;
	/**
	 * onActivityResult reads camera_path back instead of using the result intent; upload_path
	 * hands the chosen file to uploadThread.
	 */
	String camera_path, upload_path;
	GridView photo_grid;
	PhotoGridViewAdapter adapter;
	/**
	 * Paths ticked in multi-select mode, in tick order; unticking removes by value.
	 */
	ArrayList<String> check_list = new ArrayList<String>();
	ProgressDialog dialog;
	JSONObject ret;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_add_popupwindow);

		pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);
		editor = pre.edit();
		operate = pre.getString("select_pic_operate", "");

		findViewById(R.id.btn_photo_camera).setOnClickListener(this);
		findViewById(R.id.btn_photo_select).setOnClickListener(this);
		findViewById(R.id.btn_photo_add_cancel).setOnClickListener(this);
	}

	// 点弹出框以外的地方关闭
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_photo_camera:
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			dir.mkdirs();
			// A new file name on each tap, built from the current time in ms.
			camera_path = new File(dir, "qhyb_" + System.currentTimeMillis() + ".jpg").getPath();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT asks the camera app to write the full-size picture to this file.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(camera_path)));
			startActivityForResult(intent, 1);
			break;
		case R.id.btn_photo_select:
			showGrid();
			break;
		case R.id.btn_photo_add_cancel:
			finish();
			break;
		case R.id.sub_btn:
			// Returns the ticked paths in tick order; with nothing ticked the array is empty and
			// the result is still 1.
			setResult(1, new Intent().putExtra("ret_photo_list", check_list.toArray(new String[0])));
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the camera; backing out of the camera gives another result code and leaves
		// this pop-up open.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			choose(camera_path);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 相册：手机里的图片，每格为 "缩略图id&文件路径"
	public void showGrid() {
		setContentView(R.layout.photo_gridlayout);
		findViewById(R.id.btn_photo_add_cancel).setOnClickListener(this);
		findViewById(R.id.sub_btn).setOnClickListener(this);
		// Hidden for single-pick operations, which finish on the first tap.
		if (!operate.equals("add_photo"))
			findViewById(R.id.sub_btn).setVisibility(View.GONE);

		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " desc");
		// The array is sized from the row count and filled as the cursor advances; column 1 is the
		// DATA column, the file path.
		String[] rowid = new String[cursor.getCount()];
		for (int i = 0; cursor.moveToNext(); i++) {
			// Each cell holds "id&path"; the click handler takes the part after "&" as the path.
			rowid[i] = cursor.getString(0) + "&" + cursor.getString(1);
		}
		cursor.close();

		// Screen width less 8dp, split across three columns; the same value is used for width and
		// height, so cells are square.
		float cell_width = (Sys_Config.getScreenWidth(this) - Sys_Config.dip2px(this, 8)) / 3;
		adapter = new PhotoGridViewAdapter(this, 0, "", rowid, cell_width, cell_width);
		photo_grid = (GridView) findViewById(R.id.photo_grid);
		photo_grid.setAdapter(adapter);
		photo_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = adapter.getFilePath(position).split("&")[1];
				if (!operate.equals("add_photo")) {
					choose(path);
				} else if (adapter.setCheckedOrCancel(position).equals("checked")) {
					check_list.add(path);
				} else {
					check_list.remove(path);
				}
			}
		});
	}

	// 选定一张：发布图文分享直接返回，头像和封面先上传
	public void choose(String path) {
		if (operate.equals("add_photo")) {
			setResult(1, new Intent().putExtra("ret_photo_list", new String[] { path }));
			finish();
		} else {
			upload_path = path;
			dialog = ProgressDialog.show(SelectPicActivity.this, "", "正在上传,请稍后....", true, false);
			new Thread(new uploadThread()).start();
		}
	}

	class uploadThread implements Runnable {
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", pre.getString("user_id", ""));
				ArrayList<File> files = new ArrayList<File>();
				files.add(new File(upload_path));
				// Any operate other than edit_head, including an empty one, goes to the cover
				// endpoint.
				String method = operate.equals("edit_head") ? "member_api/editPortrait/" : "friendquan_api/editCover/";
				// The file is sent in a multipart request with uid alongside, to api_url plus the
				// chosen method path.
				ret = new JSONObject(MyHttpService.uploadMulSubmit(Sys_Config.api_url + method, params, files));
				Message m = new Message();
				m.what = 1;
				mHandler.sendMessage(m);
			} catch (Exception ex) {
				Message m = new Message();
				m.what = 0;
				mHandler.sendMessage(m);
				ex.printStackTrace();
			}
		}
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			dialog.cancel();
			switch (msg.what) {
			case 0:
				Toast.makeText(SelectPicActivity.this, "上传失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				if (ret.optString("success").equals("NO")) {
					Toast.makeText(SelectPicActivity.this, ret.optString("tips"), Toast.LENGTH_SHORT).show();
					break;
				}
				// The stored value comes from the reply: "thumb" for an avatar, "shuoshuo_cover"
				// for a cover.
				if (operate.equals("edit_head"))
					editor.putString("portrait", ret.optString("thumb"));
				else
					editor.putString("shuoshuo_cover", ret.optString("shuoshuo_cover"));
				editor.commit();
				// Result 1 carries no data; the new path exists only in the preferences just
				// committed.
				setResult(1);
				finish();
				break;
			}
		}
	};
}
