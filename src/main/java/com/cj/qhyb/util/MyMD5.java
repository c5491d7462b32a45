/*
 * Hashes the string's UTF-8 bytes with MD5 into 32 hex characters; checked errors and a null input
 * both surface as RuntimeException.
 */
package com.cj.qhyb.util;

import java.security.MessageDigest;

public class MyMD5 {

	// 小写十六进制MD5
	public static String getMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff makes the byte unsigned, so -1 prints as "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
