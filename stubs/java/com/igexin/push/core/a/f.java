// Stand-in for the GeTui SDK's ext config reader (com.igexin.push.core.a.f). The JSON form is
// {"extensions":[{"id":1,"name":"file name"}, ...]}.
package com.igexin.push.core.a;

import com.igexin.push.core.bean.d;
import com.igexin.push.core.bean.e;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class f {

	private static f instance;

	public static f a() {
		if (instance == null)
			instance = new f();
		return instance;
	}

	public e a(JSONObject json) throws JSONException {
		e config = new e();
		JSONArray list = json.getJSONArray("extensions");
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			config.b().put(item.getInt("id"), new d(item.getInt("id"), item.getString("name")));
		}
		return config;
	}

	public JSONObject a(e config) throws JSONException {
		JSONArray list = new JSONArray();
		for (d entry : config.b().values()) {
			list.put(new JSONObject().put("id", entry.a()).put("name", entry.c()));
		}
		return new JSONObject().put("extensions", list);
	}
}
