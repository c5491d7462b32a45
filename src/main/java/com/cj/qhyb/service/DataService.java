/*
 * Static helpers for server calls. Three of them post a parameter map to an API path under
 * Sys_Config.api_url through MyHttpService.dopost and decode the reply bytes with the platform
 * charset, as a JSON array, a JSON object or plain text. getUpdateInfo reads a version XML from
 * the web root, and getVersionCode reads the installed version code, giving 0 if the package is
 * not found.
 */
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
		byte[] reply = MyHttpService.dopost(Sys_Config.api_url + "mobile_active/getEventList/",params);
		String json = new String(reply);
		return new JSONArray(json);
	}

	public static JSONObject Register(HashMap<String, String> params) throws Exception{
		byte[] reply = MyHttpService.dopost(Sys_Config.api_url + "mobile_active/register/",params);
		String json = new String(reply);
		return new JSONObject(json);
		
	}

	@SuppressWarnings("deprecation")
	public static String AjaxPost(HashMap<String, String> params,String method) throws Exception {
		// method is appended to api_url as is, so it carries its own trailing slash, as in
		// member_api/bindGeTuiId/ used by GeTuiReceiver.
		byte[] reply = MyHttpService.dopost(Sys_Config.api_url + method, params);
		return new String(reply);
	}
	
	public static HashMap<String, String> getUpdateInfo(Context context)
			throws IOException {
		String path = Sys_Config.web_root + "appfiles/qhyb_version.xml";
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setRequestMethod("GET");
		// getInputStream can throw before the try, so a connect failure or the 5000 ms connect
		// timeout reaches the caller as IOException; a parse failure instead yields an empty map.
		InputStream inStream = conn.getInputStream();
		ParseXmlService service = new ParseXmlService();
		HashMap<String, String> updateInfo = new HashMap<String, String>();
		try {
			updateInfo = service.parseXml(inStream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			inStream.close();
			conn.disconnect();
		}
		return updateInfo;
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
