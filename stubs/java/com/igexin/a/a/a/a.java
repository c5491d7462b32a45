// Stand-in for the GeTui SDK's cipher of its stored ext config (com.igexin.a.a.a.a): RC4 keyed by
// the string; the same call encrypts and decrypts.
package com.igexin.a.a.a;

public class a {

	public static byte[] a(byte[] data, String key) {
		byte[] k = key.getBytes(java.nio.charset.Charset.forName("UTF-8"));
		int[] s = new int[256];
		for (int i = 0; i < 256; i++)
			s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}
}
