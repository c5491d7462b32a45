package com.cj.qhyb;

import static org.junit.Assert.*;

import com.cj.qhyb.service.DataService;
import com.cj.qhyb.util.MyHttpService;
import com.cj.qhyb.util.Sys_Config;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TmpSrvCheckTest {
	@Rule public ServerRule server = new ServerRule();

	@Test
	public void all() throws Exception {
		assertEquals(server.url, Sys_Config.api_url);
		JSONObject u = new JSONObject(server.post("mobile_active/register/", "mobile", "13800000001", "nickname", "张三", "password", "123456"));
		assertEquals("张三", u.optString("nickname"));
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("uid", u.optString("id"));
		p.put("content", URLEncoder.encode("中文 说说&", "utf-8"));
		ArrayList<File> files = new ArrayList<File>();
		files.add(new File("stubs/uploads/seed/idx1.png"));
		files.add(new File("stubs/uploads/seed/shop1.png"));
		String r = MyHttpService.uploadMulSubmit(Sys_Config.api_url + "friendquan_api/addShuoshuo/", p, files);
		System.out.println("UPLOAD " + r);
		p = new HashMap<String, String>();
		p.put("uid", u.optString("id")); p.put("myactive", "1"); p.put("page", "1"); p.put("what", "1"); p.put("method", "x");
		JSONArray a = new JSONArray(DataService.AjaxPost(p, "friendquan_api/queryShuoshuo/"));
		System.out.println("QUERY " + a);
		assertEquals("中文 说说&", a.optJSONObject(0).optString("content"));
		assertEquals(2, a.optJSONObject(0).optJSONArray("images").length());
		HashMap<String, String> v = DataService.getUpdateInfo(RuntimeEnvironment.getApplication());
		System.out.println("VERSION " + v);
		server.post("mobile_active/getYZM/", "mobile", "13800000001", "checkcode", "1234");
		assertTrue(server.log().contains("SMS to 13800000001: 1234"));
		assertEquals("null", new String(MyHttpService.dopost(Sys_Config.api_url + "member_api/moreMsg/", p)));
	}
}
