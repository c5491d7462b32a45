/*
 * Shows a paged list of events filtered by city, category tab and type popup, with a header of up
 * to four ad images, and checks for and installs app updates. onCreateView binds views and
 * restores user and city from SharedPreferences, and onActivityCreated builds the ad header and
 * the type popup and starts the background work. Each worker Runnable writes its result into a
 * shared field (event_list, res, ret, update_info) and then posts a message code to mHandler,
 * which changes the UI on the main thread. Pulling down resets to page 1 and replaces the list,
 * while pulling up fetches the next page and appends it. When no city is saved, the first AMap
 * location fix resolves a city id on the server, and that reply saves the city and reloads the
 * list.
 */
package com.cj.qhyb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.cj.qhyb.adapter.EventListAdapter;
import com.cj.qhyb.adapter.ViewModel;
import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.lib.MyDialog;
import com.cj.qhyb.lib.PullToRefreshView;
import com.cj.qhyb.lib.UpdateDialog;
import com.cj.qhyb.service.DataService;
import com.cj.qhyb.util.AnimationUtil;
import com.cj.qhyb.util.AsyncImageLoad;
import com.cj.qhyb.util.Sys_Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the location listener, both pull-refresh listeners and one click listener, so every
 * tab, button, ad image and popup item is routed through onClick.
 */
public class CenterFragment extends Fragment implements AMapLocationListener,PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener,View.OnClickListener {
	RelativeLayout header_layout;//顶部搜素框
	ListView listView;
	/**
	 * A 1-based page number sent with each list request. Header refresh sets it to 1 and footer
	 * refresh increments it, and handler case 0 reads it to decide whether to clear the list.
	 */
	private int page = 1;	
	PullToRefreshView mPullToRefreshView;
	ProgressDialog dialog;
	EventListAdapter e_adapter;
	/**
	 * Holds the latest page written by getListThread and read on the main thread by DrawList.
	 */
	JSONArray event_list;
	LinearLayout city_btn;
	ImageView type_btn;
	TextView city_tv;
	/**
	 * Static fields, overwritten by each location fix and parsed again from preferences in
	 * getListThread.
	 */
	public static double lat=0, lng=0;
	/**
	 * An empty city means no city is known yet, which starts the locate-then-lookup path.
	 * onCreateView replaces these defaults with the stored values.
	 */
	public static String city = "",province="",city_id="1";
	HashMap<String, String> params;
	/**
	 * Holds the city lookup reply, written by getCityThread and read in handler case 3.
	 */
	JSONObject ret;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	/**
	 * Both stay null until a tab or a popup item is picked, and they are sent as they are in the
	 * list request.
	 */
	String catename,user_id,type=null;  //catename分类
	/**
	 * Chooses the message code from getListThread: true appends the page (2), false replaces the
	 * list (1).
	 */
	Boolean ifLoadMore=false;
	LocationManagerProxy mAMapLocManager = null;
	Boolean ifLocation=false;
	UpdateDialog update_dialog;
	private ProgressDialog progressDialog;
	LinearLayout tab1,tab2,tab3,tab4;
	ImageView drap_ico1,drap_ico2,drap_ico3,drap_ico4;
	
	static View mView;
	Context context;
	String version_name;
	float scale;
	
	/*四图广告*/
	JSONArray res;
	float screen_width;
	/**
	 * Four wrappers around ad_img1 to ad_img4, so index i here lines up with index i in res.
	 */
	List<ViewModel> four_pics_list;
    View index_top_view;
    LinearLayout index_ad_block;
	
	PopupWindow pop_window;//类型选择弹窗
	/**
	 * Recomputed each time the popup opens so that it right-aligns under the header.
	 */
	int drop_x;
	LinearLayout yaoqing,qiuyao;

	
    /*更新APP信息*/
	HashMap<String, String> update_info;
	ProgressBar mProgress;
	/**
	 * Private handler codes kept apart from the worker codes 0 to 4 and the update prompt code 12.
	 */
	private static final int DOWNLOAD = 13;
	private static final int SDCARDERROR = 14;
	private static final int DOWNLOAD_FINISH = 15;
	/* 记录进度条数量 */
	private int progress;
	/* 是否取消更新 */
	boolean cancelUpdate = false;
	/* 更新进度条 */
	private Dialog mDownloadDialog;
	
	/**
	 * Set by the download thread before getApkFile is first called. installApk runs only after
	 * that thread posts DOWNLOAD_FINISH, so the path is set by then.
	 */
	String mSavePath;
	
	/*测试*/
	int location_count=0;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View mView = inflater.inflate(R.layout.index, null);
		context = getActivity();
		ExitApplication.getInstance().addActivity(getActivity());
		// Restores the values saved by earlier runs. An empty stored city sends onActivityCreated
		// into the locating dialog path.
		pre = context.getSharedPreferences("com_cj_qhyb_pref",
				Context.MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");
		city_id = pre.getString("city_id", "");
		city = pre.getString("city", "");
		province = pre.getString("province", "");
		// With no stored province, the city name stands in, so the list request always carries a
		// province value.
		if(province.equals("")||province ==null|| province=="null")
			province = city;
		
		city_btn = (LinearLayout)mView.findViewById(R.id.city_btn);
		type_btn = (ImageView)mView.findViewById(R.id.type_btn);
		city_btn.setVisibility(View.VISIBLE);
		type_btn.setVisibility(View.VISIBLE);
		city_btn.setOnClickListener(this);
		city_tv = (TextView)mView.findViewById(R.id.city_tv);
		type_btn.setOnClickListener(this);		
		
		
		mPullToRefreshView = (PullToRefreshView) mView.findViewById(R.id.main_pull_refresh_view);
		listView = (ListView)mView.findViewById(R.id.listView);
		header_layout = (RelativeLayout)mView.findViewById(R.id.head_layout);
		
		// Four category tabs. Each click sets catename and shows only its own drop icon.
		tab1 = (LinearLayout)mView.findViewById(R.id.tab1);
		tab2 = (LinearLayout)mView.findViewById(R.id.tab2);
		tab3 = (LinearLayout)mView.findViewById(R.id.tab3);
		tab4 = (LinearLayout)mView.findViewById(R.id.tab4);
		
		tab1.setOnClickListener(this);		
		tab2.setOnClickListener(this);		
		tab3.setOnClickListener(this);		
		tab4.setOnClickListener(this);	
		
		drap_ico1 = (ImageView)mView.findViewById(R.id.drap_ico1);
		drap_ico2 = (ImageView)mView.findViewById(R.id.drap_ico2);
		drap_ico3 = (ImageView)mView.findViewById(R.id.drap_ico3);
		drap_ico4 = (ImageView)mView.findViewById(R.id.drap_ico4);
		
		//四图广告
		index_ad_block =(LinearLayout)mView.findViewById(R.id.index_ad_block);	
		return mView;
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();		
		
		//四图广告
				index_top_view =LayoutInflater.from(context).inflate(R.layout.index_top, null);//得到四图广告view
				// Points index_ad_block at the block inside the list header view, replacing the
				// one found in onCreateView. DrawIndexFourPics makes this block visible.
				index_ad_block =(LinearLayout)index_top_view.findViewById(R.id.index_ad_block);	
				four_pics_list = new ArrayList<ViewModel>();
				// The order of these adds fixes the mapping, so res entry 0 goes to ad_img1, entry
				// 1 to ad_img2, and so on.
				four_pics_list.add(new ViewModel(index_top_view.findViewById(R.id.ad_img1)));	
				four_pics_list.add(new ViewModel(index_top_view.findViewById(R.id.ad_img2)));	
				four_pics_list.add(new ViewModel(index_top_view.findViewById(R.id.ad_img3)));	
				four_pics_list.add(new ViewModel(index_top_view.findViewById(R.id.ad_img4)));	
				screen_width = Sys_Config.getScreenWidth(getActivity());// 获取屏幕宽度
		
		PullToRefreshView.ifFooterLoading = true;
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

        e_adapter = new EventListAdapter(context);
        // The header is added before setAdapter, which older ListView versions require. It takes
        // position 0, so list click positions are offset by one.
        listView.addHeaderView(index_top_view);//增加顶部的四图广告
        listView.setAdapter(e_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Position 0 is the ad header, so adapter rows start at position 1. Tapping the
            	// first event gives position 1, which reads adapter item 0.
            	if(position>=1){
            		JSONObject row = (JSONObject) e_adapter.getItem(position-1).get("json");            
            		Intent mint = new Intent(context, EventDetail.class);
            		mint.putExtra("eid", row.optString("id"));
            		AnimationUtil.setLayout(R.anim.push_left_in,R.anim.push_left_out);
            		startActivity(mint);
	            }
            }
        });
        // Only obtains the manager here; location updates are requested in onResume.
        mAMapLocManager = LocationManagerProxy.getInstance(context);


        // A background drawable is set together with outside-touchable and focusable, so a tap
        // outside the popup dismisses it.
        View popupView = LayoutInflater.from(context).inflate(R.layout.type_popwindow, null);
        pop_window = new PopupWindow(context);
        pop_window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pop_window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        pop_window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        pop_window.setOutsideTouchable(true);
        pop_window.setFocusable(true);
        pop_window.setContentView(popupView);
        
        yaoqing = (LinearLayout)popupView.findViewById(R.id.yaoqing);
        qiuyao = (LinearLayout)popupView.findViewById(R.id.qiuyao);
        yaoqing.setOnClickListener(this);
        qiuyao.setOnClickListener(this);
        //加载四图广告
	     new Thread(new getIndexFourPics()).start();
	     
	    //检查APP版本 
	     new Thread(new checkVersionThread()).start();

     // Three seconds after setup, calls showLeft on the host activity. The cast means this
     // fragment must be hosted by MainActivity.
     new Handler().postDelayed(new Runnable(){
         public void run() {
  		 Sys_Config.dip2px(context,160);
         ((MainActivity)getActivity()).showLeft();      
         }
     }, 3000);	   		
	     	     
	     // With no city, shows an indeterminate, non-cancelable dialog that only handler case 3
	     // closes. Otherwise it shows the saved city and loads page 1 at once.
	     if(city.equals(""))
	     	dialog = ProgressDialog.show(context, "", "正在定位所在城市,请稍后....", true, false);
	     else {
	    	 city_tv.setText(city);
	    	 mPullToRefreshView.headerRefreshing();
	     }
	}
	
	
	 @Override
	 public void onResume() {
	          super.onResume();
	          user_id = pre.getString("user_id", "");
	          // Asks the "lbs" provider for a fix at most every 10000 ms or after 1 meter of
	          // movement, and delivers fixes to onLocationChanged(AMapLocation).
	          mAMapLocManager.requestLocationUpdates("lbs", 10000, 1, this);
	          // The static flag from FaBu is cleared before the reload, so one set flag causes
	          // exactly one refresh.
	          if(FaBu.post_new_flag){
	          	FaBu.post_new_flag = false;
	          	mPullToRefreshView.headerRefreshing();
	          }
	}
	 
	 /**
	  * Runs on the main thread from handler case 4. Each image is sized to half the screen width
	  * less 18dp, with height equal to that width divided by 2.15. For example, on a 1080px screen
	  * where 18dp is 54px, the width is (1080-54)/2 = 513 and the height is 238. res must hold at
	  * most four entries, one per image view.
	  */
	 public void DrawIndexFourPics(){

     	if(res.length()>=1){	         		
     		for(int i=0;i<res.length();i++){	
     			JSONObject json=res.optJSONObject(i);
     			ViewModel vm = four_pics_list.get(i);
     			ImageView img = (ImageView)vm.getView1();
     						
     			double image_width = (screen_width-Sys_Config.dip2px(context, 18))/2;//图片显示宽度	//值待定	
     			double image_height = image_width/2.15;//显示高度
     			AsyncImageLoad asyncImageLoad = new AsyncImageLoad(context,img,(int)image_width,(int)image_height);
     			asyncImageLoad.loadImage(Sys_Config.web_root+json.optString("thumb"));
     			
     			// A listener is set only for i below res.length(), so each ad case in onClick
     			// reads an entry that exists.
     			img.setOnClickListener(this);
     		}
     		// The ad block is shown only when at least one ad arrived.
     		index_ad_block.setVisibility(View.VISIBLE);
     	}
     }


    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
    	// The delayed Runnable runs on the main thread. It resets paging before starting the fetch
    	// thread, so the thread reads page 1 and the replace mode.
    	mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
            	page = 1;
            	ifLoadMore=false;
            	new Thread(new getListThread()).start();
            }
        }, 1000);
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
    	mPullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
            	// The page is advanced before the fetch. After a first load at page 1, pulling up
            	// requests page 2 and appends it.
            	page++;
            	ifLoadMore=true;
            	new Thread(new getListThread()).start();
            }
        }, 1000);
    }	
    
    
    /**
     * Appends every row of event_list to the adapter and skips rows that fail to parse. Callers
     * clear the adapter first when they want the list replaced.
     */
    public void DrawList(){
		for (int i = 0; i < event_list.length(); i++) {
			try {
				JSONObject row = event_list.getJSONObject(i);
				e_adapter.addObject(row);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }

	/**
	 * These android.location callbacks are required by the listener interface but left empty,
	 * because fixes arrive through the AMapLocation overload.
	 */
	@Override
	public void onLocationChanged(Location location) {}
	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}	
	
	 @Override
     public void onLocationChanged(AMapLocation location) {
	     if(location!=null){
	         location.getExtras();	 
	         lat= location.getLatitude();
	         lng= location.getLongitude();
	         
			 location_count++;
			 editor.putString("lat", String.valueOf(lat));				
			 editor.putString("lng", String.valueOf(lng));	
			 editor.commit();
			 if(city.equals("")){
				 city = location.getCity();
	             province = location.getProvince();
	             if(province==null|| province=="null")
	            	 province=city;
	             
	             new Thread(new getCityThread()).start();
			}
	     }
	}
	/**
	 * Request code 1 comes from the city button. Result code 1 reloads with the static city, so
	 * the chosen city must already be in that field, because the intent data is not read.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
 		switch (requestCode) {
 		case 1:
 			switch (resultCode) {
 			case 1:
 				city_tv.setText(city);
 				mPullToRefreshView.headerRefreshing();
				break;
			default:
				break;
 			}	
 		break;
 		}
 	}
	
	@Override
	public void onClick(View v) {
		Intent mint;
		switch (v.getId()) {
			// Each tab hides all drop icons, shows its own, sets the category and reloads from
			// page 1.
			case R.id.tab1:
				clearDrap();
				drap_ico1.setVisibility(View.VISIBLE);
				catename = "hejiu";
				mPullToRefreshView.headerRefreshing();
				break;
			case R.id.tab2:
				clearDrap();
				drap_ico2.setVisibility(View.VISIBLE);
				catename = "kafei";
				mPullToRefreshView.headerRefreshing();
				break;
			case R.id.tab3:
				clearDrap();
				drap_ico3.setVisibility(View.VISIBLE);
				catename = "pincha";
				mPullToRefreshView.headerRefreshing();
				break;
			case R.id.tab4:
				clearDrap();
				drap_ico4.setVisibility(View.VISIBLE);
				catename = "chifan";
				mPullToRefreshView.headerRefreshing();
				break;
			case R.id.city_btn:
	     		mint = new Intent(context, SelectCity.class);
	     		AnimationUtil.setLayout(R.anim.push_up_in, R.anim.budong);
	     		startActivityForResult(mint,1);
				break;	
			// Toggles the popup. measure(0,0) uses unspecified specs to get the popup's natural
			// width. drop_x places its right edge 10px inside the header's right edge, so a 1080px
			// header and a 300px popup give 770.
			case R.id.type_btn:
				if (pop_window.isShowing()) {
					pop_window.dismiss();
				} else {
					View contentView = pop_window.getContentView();
					contentView.measure(0,0);
					drop_x = header_layout.getWidth()- contentView.getMeasuredWidth() - 10;
					pop_window.showAsDropDown(header_layout, drop_x, 0);
				}

				break;	
			// Opens the article for the matching res entry. Index 0 here pairs with ad_img1
			// through the order of four_pics_list.
			case R.id.ad_img1://广告
	     		mint = new Intent(context, ArticleInfo.class);
	     		mint.putExtra("web_data", res.optJSONObject(0).optString("content"));       		
	     		AnimationUtil.setLayout(R.anim.push_left_in,R.anim.push_left_out);
	     		startActivity(mint);
				break;
			case R.id.ad_img2:
	     		mint = new Intent(context, ArticleInfo.class);
	     		mint.putExtra("web_data", res.optJSONObject(1).optString("content"));       		
	     		AnimationUtil.setLayout(R.anim.push_left_in,R.anim.push_left_out);
	     		startActivity(mint);
				break;
			case R.id.ad_img3:
				mint = new Intent(context, ArticleInfo.class);
	     		mint.putExtra("web_data", res.optJSONObject(2).optString("content"));       		
	     		AnimationUtil.setLayout(R.anim.push_left_in,R.anim.push_left_out);
	     		startActivity(mint);
				break;
			case R.id.ad_img4:
				mint = new Intent(context, ArticleInfo.class);
	     		mint.putExtra("web_data", res.optJSONObject(3).optString("content"));       		
	     		AnimationUtil.setLayout(R.anim.push_left_in,R.anim.push_left_out);
	     		startActivity(mint);
				break;
			// The two popup items set type to "0" or "1", reload from page 1, close the popup and
			// swap the two background colors to mark the choice.
			case R.id.yaoqing:
				type = "0";
				mPullToRefreshView.headerRefreshing();
				pop_window.dismiss();
				yaoqing.setBackgroundColor(Color.parseColor("#2D9A9F"));
				qiuyao.setBackgroundColor(Color.parseColor("#5FB4B7"));
				break;
			case R.id.qiuyao:
				type = "1";
				mPullToRefreshView.headerRefreshing();
				pop_window.dismiss();
				yaoqing.setBackgroundColor(Color.parseColor("#5FB4B7"));
				qiuyao.setBackgroundColor(Color.parseColor("#2D9A9F"));
				break;
		}		
	}
	 
	 /**
	  * Hides all four icons so that the caller can show exactly one.
	  */
	 public void clearDrap(){
		 drap_ico1.setVisibility(View.GONE);
		 drap_ico2.setVisibility(View.GONE);
		 drap_ico3.setVisibility(View.GONE);
		 drap_ico4.setVisibility(View.GONE);
	 }
	 
	    /*下面是获取切换城市信息*/
     class getCityThread implements Runnable {
         /**
          * Posts the located city and province and parses the reply into ret. Success posts 3 and
          * any failure posts 0.
          */
         public void run() {
             try {
                 params = new HashMap<String, String>();
                 params.put("city", city);
                 params.put("province", province);
                 ret = new JSONObject(DataService.AjaxPost(params, "mobile_active/getCityIdByCityName/"));
                 
                 Message message = new Message();
                 message.what = 3;
                 mHandler.sendMessage(message);
             } catch (Exception e) {
                 Message message = new Message();
                 message.what = 0;
                 mHandler.sendMessage(message);
                 e.printStackTrace();
             }
         }
     }
     
     class getIndexFourPics implements Runnable {
         /**
          * Fetches the ad list into res, then posts 4. A failed fetch or parse posts 0, so
          * DrawIndexFourPics never sees an unset res.
          */
         public void run() {
             try {
                 params = new HashMap<String, String>();
                 res = new JSONArray(DataService.AjaxPost(params, "mobile_active/getIndexFourPics/"));                 
                 Message message = new Message();
                 message.what = 4;
                 mHandler.sendMessage(message);
             } catch (Exception e) {
                 Message message = new Message();
                 message.what = 0;
                 mHandler.sendMessage(message);
                 e.printStackTrace();
             }
         }
     } 
     
 	class checkVersionThread implements Runnable {
 		/**
 		 * Compares the server's integer "version" with the installed version code and posts 12
 		 * only when the server's is larger, for example 6 against 5. A missing or non-numeric
 		 * version ends the check silently.
 		 */
 		public void run() {
 	        try {
 	            update_info = DataService.getUpdateInfo(context);
 	            int cur_version = DataService.getVersionCode(context);
 	            int new_version = Integer.valueOf(update_info.get("version"));
 	            if (new_version > cur_version) {
 	            	Message message = new Message();
 	            	message.what = 12;
 	            	mHandler.sendMessage(message);
 	            }
 	        } catch (Exception e) {
 	        }
 		}
 	}

     class getListThread implements Runnable {
         /**
          * Reads page, the filters and ifLoadMore when it runs, not when it is created. With no
          * saved fix, parsing "" throws and the thread posts 0 instead of a list.
          */
         public void run() {
             try {
            	 HashMap<String, String> params = new HashMap<String, String>();
            	 lat = Double.parseDouble(pre.getString("lat", ""));
                 lng = Double.parseDouble(pre.getString("lng", ""));
            	 
            	 params.put("lng", String.valueOf(lng));
  	           	 params.put("lat", String.valueOf(lat));
                 params.put("page", String.valueOf(page));
                 params.put("province", province);
                 params.put("city", city);                 
                 params.put("catename", catename);
                 params.put("type", type);                 
                 params.put("city_id", city_id);
                 params.put("user_id", user_id);                 
                 event_list = DataService.getEventList(params);                 
                 Message msg = new Message();
                 if (ifLoadMore)
                     msg.what = 2;
                 else msg.what = 1;
                 mHandler.sendMessage(msg);

             } catch (Exception e) {
                 Message msg = new Message();
                 msg.what = 0;
                 mHandler.sendMessage(msg);
                 e.printStackTrace();
             }
         }
     } 

	/**
	 * The Handler binds to the looper of the thread that builds the fragment, and every worker
	 * result reaches the UI through it.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
            // Code 0 is the shared failure code. On page 1 the old rows are cleared so that
            // results for an earlier filter do not stay, and the footer spinner is stopped.
            case 0:
                if (page == 1) {
                    e_adapter.Clear();
                }
                mPullToRefreshView.onFooterRefreshComplete();
                break;
                
            // A header refresh result replaces the whole list.
            case 1:
                mPullToRefreshView.onHeaderRefreshComplete();
                e_adapter.Clear();
                DrawList();
                break;
                
            // A footer refresh result appends to the rows already shown.
            case 2:
                mPullToRefreshView.onFooterRefreshComplete();
                DrawList();
                break;
            // Closes the locating dialog and toasts either the server's "tips" text, if present,
            // or the located city name. It then stores the server's id, city and province and
            // reloads page 1.
            case 3:
    			dialog.cancel();
    			if(!ret.optString("tips").equals(""))
    				Toast.makeText(context, ret.optString("tips"),
    						Toast.LENGTH_SHORT).show();
    			else
    				Toast.makeText(context, "当前定位城市"+ret.optString("cityName"),
    						Toast.LENGTH_SHORT).show();
    			city_id = ret.optString("id");     				
    			city = ret.optString("cityName");
    			province = ret.optString("province");
				editor.putString("city_id", city_id);			
				editor.putString("city", city);	
				editor.putString("province", province);
				editor.commit();
				city_tv.setText(ret.optString("cityName"));
    			mPullToRefreshView.headerRefreshing();
                break; 
            case 4:
            	DrawIndexFourPics();
                break;	                
            // progress is a percentage written by the download thread just before it posts this
            // code.
            case DOWNLOAD:
				/* 更新进度条 */
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				/* 安装文件 */
				installApk();
				break;
			case SDCARDERROR:
				Toast.makeText(context, "sd卡不可写,请稍后尝试",Toast.LENGTH_SHORT).show();
				break;
            // Shows the update prompt with a fixed message that is not taken from update_info, and
            // wires the confirm and cancel handlers.
            case 12:  // 提示更新
            	update_dialog = new UpdateDialog(context);
    			update_dialog.setMessage("最新版本:v2.0\n新版本大小:1.5M\n\n更新内容\n1.更新了一些体验上的bug;\n 2.城市定位等bug\n 3.更新日期:2014-7-25");
    			update_dialog.setSelectOkListener(new OnSelectOkListener());    			
    			update_dialog.setSelectCancelListener(new OnSelectCancelListener());    			
            	break;	
			}
		}
	};
	

	
	 /**
	  * Closes the prompt, then creates the progress bar and dialog before starting the download.
	  * The thread posts progress to mProgress and dismisses mDownloadDialog when it ends, so both
	  * must exist first. The dialog's cancel button sets cancelUpdate, which the download loop
	  * checks after each chunk.
	  */
	 class OnSelectOkListener implements UpdateDialog.selectOkListener{		
 		@Override
 		public void selectOk() {
 			
 			update_dialog.closeDialog();
 			View v = LayoutInflater.from(context).inflate(R.layout.softupdate_progress, null);
			mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
			mDownloadDialog = new AlertDialog.Builder(context).setTitle("正在更新").setView(v)
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// 设置取消状态
							cancelUpdate = true;
						}
					}).create();
			mDownloadDialog.show();
			// 下载文件
			downloadApk();
		}
	}
	
	/**
	 * Implements both cancel interfaces so the same object fits either dialog type.
	 */
	class OnSelectCancelListener implements MyDialog.selectCancelListener,
	UpdateDialog.selectCancelListener{		
		@Override
		public void selectCancel() {
			update_dialog.closeDialog();
		}
	}
	
	 /**
     * 下载apk文件
     */
    private void downloadApk() {
        // 启动新线程下载软件
        new downloadApkThread().start();
    }
    
    /**
     * 安装apk文件
     */
    private void installApk() {
        // Returns without action if the path is rejected or the file is missing. Otherwise it
        // hands a file URI with the APK MIME type to the system via ACTION_VIEW.
        File apkfile;
        try {
            apkfile = getApkFile();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (!apkfile.exists()) {
            return;
        }
        // 通过Intent安装APK文件
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                "application/vnd.android.package-archive");
        startActivity(i);
    }

    /**
     * Joins mSavePath with the server-supplied name and requires the canonical result to stay
     * inside that directory. With save dir "/sdcard/download", the name "app.apk" passes, while
     * "../app.apk" resolves to "/sdcard/app.apk" and throws. The trailing separator also rejects
     * sibling paths such as "/sdcard/downloadX".
     */
    private File getApkFile() throws IOException {
        File dir = new File(mSavePath);
        File apkFile = new File(dir, update_info.get("name"));
        String base = dir.getCanonicalPath() + File.separator;
        if (!apkFile.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + update_info.get("name"));
        }
        return apkFile;
    }
	
	/**
	 * 下载文件
	 */
	
	private class downloadApkThread extends Thread {
		@Override
		public void run() {
			// Downloads only when external storage is mounted, and otherwise posts SDCARDERROR. IO
			// and URL errors are caught below, and the dialog is dismissed on every path.
			try {
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// 获得存储卡的路径
					String sdpath = Environment.getExternalStorageDirectory() + "/";
					mSavePath = sdpath + "download";
					URL url = new URL(update_info.get("url"));
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					// 获取文件大小
					int length = conn.getContentLength();
					// 创建输入流
					InputStream is = conn.getInputStream();

					// mkdir creates only the last directory level under the storage root.
					File file = new File(mSavePath);
					// 判断文件目录是否存在
					if (!file.exists()) {
						file.mkdir();
					}
					// The name is checked before any file is opened, so a rejected name throws
					// into the IOException catch and nothing is written.
					File apkFile = getApkFile();
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					// 缓存
					byte buf[] = new byte[1024];
					// 写入到文件中
					do {
						// Each read takes up to 1024 bytes and updates progress as
						// count/length*100. With a length of 2,000,000, after 1000 full reads
						// count is 1,024,000, which gives 51. A read of zero or less signals the
						// end and posts DOWNLOAD_FINISH.
						int numread = is.read(buf);
						count += numread;
						// 计算进度条位置
						progress = (int) (((float) count / length) * 100);
						// 更新进度
						mHandler.sendEmptyMessage(DOWNLOAD);
						if (numread <= 0) {
							// 下载完成通知安装
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);// 点击取消就停止下载.
					fos.close();
					is.close();
				} else {
					mHandler.sendEmptyMessage(SDCARDERROR);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 取消下载对话框显示
			mDownloadDialog.dismiss();
		}
	}
	
}
