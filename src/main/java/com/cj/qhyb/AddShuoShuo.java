/*
 * Composes a text post with up to nine photos and uploads it in one multipart request. A GridView
 * backed by AddPhotoGridAdapter ends with a PHOTO_GRID_ITEM_ADD marker. Tapping the marker opens
 * SelectPicActivity and tapping a photo opens DelPicActivity. onActivityResult then merges the
 * picked paths or removes the tapped entry. The submit button gathers the file paths, and
 * post_advice sends them on a worker thread with the user id and the URL-encoded text, handing the
 * JSON reply to mHandler.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.qhyb.adapter.AddPhotoGridAdapter;
import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.lib.ToastView;
import com.cj.qhyb.util.MyHttpService;
import com.cj.qhyb.util.Sys_Config;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddShuoShuo extends Activity implements View.OnClickListener{

    ImageView addphoto_img,return_btn;
    TextView addphoto_text;
    
    public static SharedPreferences pre;
    public static SharedPreferences.Editor editor;
    EditText content_et;
    TextView sub_btn;
    TextView page_name;
    
    Map<String, String> params = new HashMap<String, String>();
    
    /**
     * if_click is "noclick" when post_advice may start an upload; post_advice sets it to
     * "hasclick", and the worker thread sets it back to "noclick".
     */
    String user_id,if_click="noclick";
    public JSONObject res;
    ProgressDialog dialog;
    
    
    /**
     * Grid position of the last tapped item; onActivityResult deletes this entry when
     * DelPicActivity returns result code 3.
     */
    int cur_del_pos;
    float screen_width;
    double item_width;
    TextView feedback_orderno;
    LinearLayout feedback_orderno_lin;
    GridView photo_grid;
    AddPhotoGridAdapter grid_adapter;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_shuoshuo);

		getIntent();
		
		screen_width = Sys_Config.getScreenWidth(AddShuoShuo.this);
		// Five columns share the screen width less 82. For example, a width of 720 gives
		// (720-82)/5 = 127.6, which becomes 127 for the add-photo image and stays 127.6 as the
		// float passed to the adapter.
		item_width = (screen_width-82)/5;
		
		pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
		
		return_btn = (ImageView)findViewById(R.id.return_btn); 
		return_btn.setVisibility(View.VISIBLE);
		
		InitUI();
		grid_adapter = new AddPhotoGridAdapter(this,(float)item_width ,(float)item_width);

		photo_grid = (GridView)findViewById(R.id.photo_create_grid);  
		photo_grid.setAdapter(grid_adapter);
		photo_grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The count includes the trailing add marker, so a count of 10 means nine photos
				// are already chosen.
				int grid_size = grid_adapter.getCount();
				String img_file_path = grid_adapter.getImageByPos(position);
				cur_del_pos = position;
				//添加图片
				if(img_file_path =="PHOTO_GRID_ITEM_ADD"){
	                if(grid_size>=10){
	                	ToastView toast = new ToastView(AddShuoShuo.this, "亲，最多只能选择9张图片");
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
	                }else{
	    				Intent intent = new Intent(AddShuoShuo.this,SelectPicActivity.class);
	    				// The operation key is saved to preferences before the next screen starts;
	    				// it is "add_photo" both for the picker and for the delete screen.
	    				AddShuoShuo.editor.putString("select_pic_operate", "add_photo");
	    				AddShuoShuo.editor.commit();
	    				// Request code 1 is used for the picker and 2 for deletion, but
	    				// onActivityResult switches only on the result code the child screen
	    				// returns.
	    				startActivityForResult(intent, 1); 
	                }
				}
				//删除图片
				else{
					Intent intent = new Intent(AddShuoShuo.this,DelPicActivity.class);
					AddShuoShuo.editor.putString("select_pic_operate", "add_photo");
					AddShuoShuo.editor.commit();
					startActivityForResult(intent, 2);
				}
			}
		});
	}
    

    @Override
    public void onResume(){
    	super.onResume();
    }
    
    @Override
	public void onPause() {
    	super.onPause();
	}

    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	// Branches on the result code: 1 brings an array of chosen paths, 3 confirms deleting the
    	// item at cur_del_pos, and any other code, a cancel for example, changes nothing.
    	switch(resultCode){
    		case 1:
    			String[] ret_photo_list = data.getStringArrayExtra("ret_photo_list");
    			
    			if(ret_photo_list!=null){
    				// Room left, counting the marker. With three photos plus the marker the count
    				// is 4, so at most 6 paths are taken. After the marker is removed, 6 paths are
    				// added and the marker is re-added, the grid holds 10 entries, which is nine
    				// photos.
    				int max_ret_length = 10-grid_adapter.getCount();
    				int for_length = ret_photo_list.length;
    				if(ret_photo_list.length>max_ret_length){
    					for_length = max_ret_length;
    				}
    				
    				//先去掉最后一个添加图按钮
    				grid_adapter.removeLast();
    				for(int i=0;i<for_length;i++){
    					grid_adapter.addObject(ret_photo_list[i]);
    				}
    				// The marker is appended again so it stays the last entry, which onClick
    				// relies on when it drops the final path.
    				grid_adapter.addObject("PHOTO_GRID_ITEM_ADD");
    				
    				//去掉添加图标
    				addphoto_text.setVisibility(View.GONE);
    				addphoto_img.setVisibility(View.GONE);
    			}
    		
    		break;
    		case 3:
    			grid_adapter.delObject(cur_del_pos);
    		break;
    	}
		super.onActivityResult(requestCode, resultCode, data); 
    }
    
    
    public void InitUI(){

    	feedback_orderno_lin = (LinearLayout)findViewById(R.id.feedback_orderno_lin);
    	feedback_orderno = (TextView)findViewById(R.id.feedback_orderno);
    	
    	page_name = (TextView)findViewById(R.id.page_name);
		page_name.setText("发布图文分享");
		
    	sub_btn = (TextView)findViewById(R.id.sub_btn);
		sub_btn.setVisibility(View.VISIBLE);
		sub_btn.setOnClickListener(this);
		
		content_et = (EditText)findViewById(R.id.content_et);
		addphoto_img = (ImageView)findViewById(R.id.addphoto_img);
		// item_width is computed in onCreate before InitUI runs, so the add-photo image gets the
		// same square size as a grid cell.
		addphoto_img.getLayoutParams().width = (int)item_width;
		addphoto_img.getLayoutParams().height = (int)item_width;
		
		addphoto_text = (TextView)findViewById(R.id.addphoto_text);
		
    }
	
	public void return_back(View v){
		finish();
		this.overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);
	}
	
    @Override
    public void onBackPressed(){
    	super.onBackPressed();
    	this.overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);
    }

	@Override
	public void onClick(View v) {
		if(v==sub_btn){
			String content = content_et.getText().toString();
			// Empty text stops the upload with a toast; chosen photos alone do not allow a post.
			if(!content.equals("")){
				
				ArrayList<String> file_path_list= grid_adapter.getFilePathList();
				ArrayList<File> file_list = new ArrayList<File>();
				// Stops one short of the list size to leave out the final PHOTO_GRID_ITEM_ADD
				// entry, so only real image paths become File objects.
				for(int i=0;i<file_path_list.size()-1;i++){
					file_list.add(new File(file_path_list.get(i)));
				}
				post_advice(content,file_list);
			}else{
				ToastView toast = new ToastView(this, "请填写图文分享内容");
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}
	
	public void addPhoto(View v){
		Intent intent = new Intent(this,SelectPicActivity.class);
		AddShuoShuo.editor.putString("select_pic_operate", "add_photo");
		AddShuoShuo.editor.commit();
		startActivityForResult(intent, 1); 
	}

	public void post_advice(final String t_content,final ArrayList<File> f_list){
		// A second tap while if_click is "hasclick" returns without starting another thread.
		if(if_click == "noclick"){
			if_click = "hasclick";
			
		    dialog = ProgressDialog.show(AddShuoShuo.this, "", "正在发布,请稍后....", true, false);
		    new Thread(new Runnable(){
		    	
				@Override
				public void run() {
				    try {
				    	if_click = "noclick";
				    	// user_id is read from preferences at send time, not kept from onCreate,
				    	// and goes into the form as uid.
				    	String actionUrl = Sys_Config.api_url+"friendquan_api/addShuoshuo/";
						user_id = AddShuoShuo.pre.getString("user_id", "");
				        params.put("uid", user_id);
				        // The text is URL-encoded as UTF-8 before it is placed in the multipart
				        // form.
				        params.put("content", URLEncoder.encode(t_content,"utf-8"));
				        
				        // The response string must parse as a JSON object; a parse error or an
				        // upload exception goes to the catch block, which posts what 2.
				        res = new JSONObject(MyHttpService.uploadMulSubmit(actionUrl, params, f_list));
				        Message m = new Message();
				        m.what = 1;
				        mHandler.sendMessage(m);
				    } catch (Exception e) {
				        Message m = new Message();
				        m.what = 2;
				        mHandler.sendMessage(m);    
				    	if_click = "noclick";		
				        e.printStackTrace();
				    }
				}	    	
		    }).start();
		}
	}
	
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// A success value of NO shows the server's tips text and keeps the screen open;
				// any other reply counts as published, and the screen closes with the back slide.
				if(res.optString("success").equals("NO")){
					Toast.makeText(AddShuoShuo.this, res.optString("tips"),Toast.LENGTH_SHORT).show();
					dialog.cancel();
					break;
				}
				Toast.makeText(AddShuoShuo.this, "图文分享发布成功",Toast.LENGTH_SHORT).show();
				dialog.cancel();
				finish();
				overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);
				break;
			// On failure (an error reply above, or an exception here) the dialog is closed and the
			// screen stays open so the user can retry.
			case 2:
				dialog.cancel();
			}
		}
	};
}
