/*
 * Shows an HTML article, passed in the web_data extra, as rich text in a TextView, with inline
 * images fetched from their URLs and scaled to the screen width. onCreate starts the parse on a
 * background thread, and mHandler sets the finished text on the main thread. setStrictMode
 * installs process-wide policies that log disk and network use on the main thread.
 */
package com.cj.qhyb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.qhyb.util.Sys_Config;

import java.io.InputStream;
import java.net.URL;

/**
 * 
 * 文章阅读
 */
@SuppressLint("NewApi")
public class ArticleInfo extends Activity {

	private WebView webView;
	TextView content;
	private TextView title;
	private ImageView back;
	TextView page_name;
	ImageView return_btn;
	
	/**
	 * HTML body passed in through the web_data intent extra; Html.fromHtml renders it with
	 * imgGetter.
	 */
	String web_data;
	String good_id;
	
	float screenWidth;
	/**
	 * Horizontal margin, converted by Sys_Config.dip2px from 24, that is subtracted from the
	 * screen width for each image.
	 */
	int web_padding;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpweb);
		
		web_data = getIntent().getStringExtra("web_data");
		
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("邀喝详情");
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);
		
		screenWidth = Sys_Config.getScreenWidth(ArticleInfo.this);
		web_padding = Sys_Config.dip2px(ArticleInfo.this,24);
		
		setStrictMode();
		content = (TextView) findViewById(R.id.web_content);
		
		content.setMovementMethod(ScrollingMovementMethod.getInstance());
		// This call replaces the previous one; LinkMovementMethod extends ScrollingMovementMethod,
		// so the text still scrolls and its links also respond to taps.
		content.setMovementMethod(LinkMovementMethod.getInstance());
		// imgGetter runs during fromHtml and opens each image URL with a blocking stream, so the
		// text is built off the main thread and set by message 1.
		new Thread(new Runnable() {
			public void run() {
				Message message = new Message();
				message.what = 1;
				// The third fromHtml argument is null, so tags that Html does not know get no
				// custom handling.
				message.obj = Html.fromHtml(web_data, imgGetter, null);
				mHandler.sendMessage(message);
			}
		}).start();
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Runs on the main thread, the only place where the TextView text is set.
				content.setText((CharSequence) msg.obj);
				break;
			}
		}
	};

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void return_back(View v){
		finish();
		ArticleInfo.this.overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);
	}
		
	@Override
    public void onBackPressed(){
    	super.onBackPressed();
    	finish();
    	ArticleInfo.this.overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);
    }
	
	Html.ImageGetter imgGetter = new Html.ImageGetter() {  
	    @Override  
	    public Drawable getDrawable(String source) {  
	        Drawable drawable = null;  
	        URL url;  
	        try {  
	            url = new URL(source);  
	            // Any exception from here on, including a null drawable from a failed decode,
	            // makes getDrawable return null for this image.
	            InputStream in = url.openStream();
	            drawable = Drawable.createFromStream(in, "");  
	            in.close();
	            
	            int width = drawable.getIntrinsicWidth();
	            int height = drawable.getIntrinsicHeight();
	            
	            // Keeps the aspect ratio at the content width. For example, with screenWidth 1080
	            // and web_padding 72, a 400x300 image gives rate 0.75, width 1008 and height 756.
	            float rate = (float)height / (float)width;
	            int c_width = (int)(screenWidth-web_padding);
	            int c_height = (int)(c_width*rate);
	            drawable.setBounds(0, 0, c_width, c_height); 
	        } catch (Exception e) {  
	            e.printStackTrace();  
	            return null;  
	        } 
	        
	        return drawable;  
	    }
	};  
	
	/**
	 * These policies apply to the whole process, not only this screen. The thread policy logs disk
	 * reads, disk writes and network calls made on the calling thread, here the main thread. The
	 * VM policy logs leaked SQLite objects and then ends the process.
	 */
	public static void setStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork() // 这里可以替换为detectAll()
				.penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog()
				.penaltyDeath().build());
	}
	
}
