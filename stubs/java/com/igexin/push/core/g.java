// Stand-in for the GeTui SDK's global state (com.igexin.push.core.g): only the values that
// com.igexin.push.a.a reads.
package com.igexin.push.core;

public class g {

	// key of the cipher for the stored ext config
	public static String D = "com.cj.qhyb.getui";
	// the SDK version stored on the device (loaded by com.igexin.push.core.c.f)
	public static String P;
	// folder of the ext files (set by PushManager.initialize)
	public static String aa;
}
