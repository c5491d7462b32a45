/*
 * Sends blocking HTTP POSTs, either as a URL-encoded form or as a multipart upload. Both go
 * through readReply, which accepts only status 200 and reads the whole body into memory. Each call
 * opens its own connection and disconnects it.
 */
package com.cj.qhyb.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyHttpService {

	// 以UTF-8表单POST，返回服务器回复的字节
	public static byte[] dopost(String url, HashMap<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			// A null value is sent as an empty field. Key and value are encoded separately, so
			// {"q": "a b"} becomes q=a+b, and the pairs follow the HashMap's iteration order.
			String value = entry.getValue() == null ? "" : entry.getValue();
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		}
		byte[] data = sb.toString().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// The fixed length is the UTF-8 byte count, not the character count, because each Chinese
		// character takes three bytes.
		conn.setFixedLengthStreamingMode(data.length);
		conn.getOutputStream().write(data);
		return readReply(conn);
	}

	// 多文件上传：参数为文本段，文件为file0、file1...
	public static String uploadMulSubmit(String url, Map<String, String> params, ArrayList<File> files) throws Exception {
		// The timestamp gives each request its own boundary string, and chunked mode streams the
		// parts without knowing the total length in advance.
		String boundary = "----qhyb" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setChunkedStreamingMode(0);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String value = entry.getValue() == null ? "" : entry.getValue();
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
					+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));
		}
		for (int i = 0; i < files.size(); i++) {
			File file = files.get(i);
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file" + i + "\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			FileInputStream in = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			// Each file's data ends with CRLF before the next boundary line, and the final
			// boundary with a trailing "--" closes the body.
			out.write("\r\n".getBytes());
		}
		out.write(("--" + boundary + "--\r\n").getBytes());
		out.flush();
		return new String(readReply(conn), "UTF-8");
	}

	private static byte[] readReply(HttpURLConnection conn) throws IOException {
		// getResponseCode completes the request. Any status other than 200, including other 2xx
		// codes, disconnects and throws an IOException carrying the code.
		int code = conn.getResponseCode();
		if (code != 200) {
			conn.disconnect();
			throw new IOException("HTTP " + code);
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		in.close();
		conn.disconnect();
		return bos.toByteArray();
	}
}
