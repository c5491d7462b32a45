/*
 * Shows the settings page. It registers itself with ExitApplication so the exit button can close
 * it together with every other registered activity. It sets the title, reveals the back arrow and
 * prints the installed version name. Leaving, by the system back key or return_back, uses the
 * back_left slide, and change_password opens ChangePassword with the push_left slide.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.qhyb.lib.ExitApplication;

public class Settings extends Activity {

	TextView page_name, version_num;
	ImageView return_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("设置");
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);

		version_num = (TextView) findViewById(R.id.version_num);
		try {
			// Reads the versionName of this app's own package. If the lookup fails, the text keeps
			// whatever the layout set.
			version_num.setText("v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called right after the back navigation starts, so the page slides out in the reverse
		// direction of the forward push animation.
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	public void return_back(View v) {
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	public void change_password(View v) {
		startActivity(new Intent(Settings.this, ChangePassword.class));
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	// 退出应用：关闭所有打开的页面
	public void exit_app(View v) {
		ExitApplication.getInstance().exit();
	}
}
