/*
 * Lists contacts from a JSONArray in which each element holds a pinyin string and a nested user
 * object. Rows reuse list_item through a ViewHolder. The layout's title field serves as the group
 * letter header, and nickname, signature and thumb come from the user object. Headers are placed
 * by comparing only with the previous element's first pinyin character, so each letter forms one
 * block only when the array arrives ordered by pinyin.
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 喝友通讯录：按拼音首字母分组的好友
 */
public class TXLAdapter extends BaseAdapter {
	Context context;
	JSONArray res;

	// 行的点击由HeYou的列表处理，listener不用
	public TXLAdapter(Context context, JSONArray res, View.OnClickListener listener) {
		this.context = context;
		this.res = res;
	}

	@Override
	public int getCount() {
		return res.length();
	}

	@Override
	public Object getItem(int position) {
		return res.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		TextView letter, nickname, content;
		ImageView portrait;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.list_item, null);
			holder = new ViewHolder();
			holder.letter = (TextView) view.findViewById(R.id.title);
			holder.portrait = (ImageView) view.findViewById(R.id.portrait);
			holder.nickname = (TextView) view.findViewById(R.id.nickname);
			holder.content = (TextView) view.findViewById(R.id.content);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		JSONObject json = res.optJSONObject(position);
		JSONObject user = json.optJSONObject("user");
		// 每个字母的第一个好友上面显示这个字母
		String letter = json.optString("pinyin").substring(0, 1);
		// Row 0 compares against "", so it always gets a header. For example, pinyin "li", "liu",
		// "ma" show "l" on row 0, nothing on row 1 and "m" on row 2. The comparison is
		// case-sensitive.
		String prev = position == 0 ? "" : res.optJSONObject(position - 1).optString("pinyin").substring(0, 1);
		if (letter.equals(prev)) {
			holder.letter.setVisibility(View.GONE);
		} else {
			holder.letter.setText(letter);
			holder.letter.setVisibility(View.VISIBLE);
		}
		holder.nickname.setText(user.optString("nickname"));
		holder.content.setText(user.optString("signature"));
		// Reset first so a recycled row does not show the previous contact's picture while the
		// thumb loads.
		holder.portrait.setImageResource(R.drawable.default_head);
		String thumb = user.optString("thumb");
		if (!thumb.equals("") && !thumb.equals("null")) {
			new AsyncImageLoad(context, holder.portrait, 10).loadImage(Sys_Config.web_root + thumb);
		}
		return view;
	}
}
