/*
 * Binds a JSONArray of recent conversations to list rows, one row per array element. Each element
 * supplies content, send_time and not_read_num, and its nested "user" object supplies nickname and
 * thumb. getView reuses rows through a ViewHolder in the view tag and starts an AsyncImageLoad for
 * the portrait when a thumb path is present. The array is kept as passed in, not copied.
 */
package com.cj.qhyb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.qhyb.R;
import com.cj.qhyb.util.AsyncImageLoad;
import com.cj.qhyb.util.Sys_Config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentChatAdapter extends BaseAdapter {
	
	/**
	 * One element per row; getCount is its length, so a null array throws on the first getCount.
	 */
	JSONArray res;
	AsyncImageLoad asyncImageLoad;
	private Map<Integer, View> viewMap;
	private LayoutInflater layoutInflater;
	Context context;
	
	
    public RecentChatAdapter(Context context, JSONArray res){
    	this.res = res;
    	this.context = context;
    	viewMap = new HashMap<Integer, View>();
    }
    
	@Override
	public int getCount() {
		return this.res.length();
	}

	
	@Override
	public Object getItem(int position) {
		// Returns null for every position; row data is read straight from res in getView.
		return null;
	}

	
	@Override
	public long getItemId(int position) {
		return position;
	}
    
	public static class ViewHolder {
		public ImageView image;
		TextView title;
		TextView content;
		TextView msg_num;
		TextView send_time;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewholder;
		
		if (view == null) {
			
			view = LayoutInflater.from(context).inflate(
					R.layout.recent_chat_adapter, null);
			
			viewholder = new ViewHolder();
			
			viewholder.image = (ImageView) view.findViewById(R.id.portrait);
		
			viewholder.msg_num = (TextView) view.findViewById(R.id.msg_num);
			viewholder.title = (TextView) view.findViewById(R.id.title);
			viewholder.send_time = (TextView) view.findViewById(R.id.send_time);
			viewholder.content = (TextView) view.findViewById(R.id.content);

	
			view.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) view.getTag();
		}

		
		// optJSONObject yields null for a missing or non-object element or "user" key, and the
		// calls below would then throw NullPointerException, so each element needs a "user"
		// object.
		JSONObject json = res.optJSONObject(position);
		JSONObject user = json.optJSONObject("user");
	
		viewholder.title.setText(user.optString("nickname"));
		String thumb = user.optString("thumb");
		
		viewholder.content.setText(json.optString("content"));
		viewholder.send_time.setText(json.optString("send_time"));
		
		// The badge is hidden only for the exact text "0"; for example "3" is shown and made
		// visible, and a missing key shows an empty visible badge.
		if(json.optString("not_read_num").equals("0")){
			viewholder.msg_num.setVisibility(View.GONE);
		}else{
			viewholder.msg_num.setText(json.optString("not_read_num"));
			viewholder.msg_num.setVisibility(View.VISIBLE);
		}
		
		// With no thumb the portrait goes back to the default picture. With a thumb, the stored
		// path is appended to Sys_Config.web_root.
		if(!thumb.equals("")){
			// A new loader is made on each bind and tied to this row's ImageView.
			asyncImageLoad = new AsyncImageLoad(viewholder.image);
			asyncImageLoad.loadImage(Sys_Config.web_root + thumb);
		}else{
			viewholder.image.setImageResource(R.drawable.default_head);
		}

		return view;
	}

}
