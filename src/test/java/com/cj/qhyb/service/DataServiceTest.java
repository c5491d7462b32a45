package com.cj.qhyb.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.cj.qhyb.util.Sys_Config;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {

	@Test
	public void updateInfoComesFromTheVersionFileUnderWebRoot() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/qhyb/appfiles/qhyb_version.xml", ex -> {
			byte[] xml = "<update><version>3</version><name>qhyb.apk</name><url>u</url></update>".getBytes("UTF-8");
			ex.sendResponseHeaders(200, xml.length);
			ex.getResponseBody().write(xml);
			ex.close();
		});
		server.start();
		try {
			Sys_Config.web_root = "http://127.0.0.1:" + server.getAddress().getPort() + "/qhyb/";
			HashMap<String, String> info = DataService.getUpdateInfo(RuntimeEnvironment.getApplication());
			assertEquals("3", info.get("version"));
			assertEquals("qhyb.apk", info.get("name"));
			// no version file: the caller gets the IOException
			Sys_Config.web_root = "http://127.0.0.1:" + server.getAddress().getPort() + "/none/";
			assertThrows(IOException.class, () -> DataService.getUpdateInfo(RuntimeEnvironment.getApplication()));
		} finally {
			server.stop(0);
		}
	}
}
