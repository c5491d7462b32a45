package com.cj.qhyb.service;

import android.content.Context;
import android.content.pm.PackageManager;

import com.cj.qhyb.util.MyHttpService;
import com.cj.qhyb.util.ParseXmlService;
import com.cj.qhyb.util.Sys_Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataService {

	@SuppressWarnings("deprecation")
	public static JSONArray getEventList(HashMap<String,String> params) throws Exception{
		byte[] e_byte = MyHttpService.dopost(Sys_Config.api_url + "mobile_active/getEventList/",params);
		String json = new String(e_byte);
		JSONArray jsonArray = new JSONArray(json);
		return jsonArray;
	}

	public static JSONObject Register(HashMap<String, String> params) throws Exception{
		byte[] e_byte = MyHttpService.dopost(Sys_Config.api_url + "mobile_active/register/",params);
		String json = new String(e_byte);
		JSONObject jsonObject = new JSONObject(json);
		return jsonObject;
		
	}

	@SuppressWarnings("deprecation")
	public static String AjaxPost(HashMap<String, String> params,String method) throws Exception {
		byte[] e_byte = MyHttpService.dopost(Sys_Config.api_url + method, params);
		String string = new String(e_byte);
		return string;
	}
	
	public static HashMap<String, String> getUpdateInfo(Context context)
			throws IOException {
		String path = Sys_Config.web_root + "appfiles/qhyb_version.xml";
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setRequestMethod("GET");
		InputStream inStream = conn.getInputStream();
		ParseXmlService service = new ParseXmlService();
		HashMap<String, String> mHashMap = new HashMap<String, String>();
		try {
			mHashMap = service.parseXml(inStream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			inStream.close();
			conn.disconnect();
		}
		return mHashMap;
	}
	
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					"com.cj.qhyb", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
}
