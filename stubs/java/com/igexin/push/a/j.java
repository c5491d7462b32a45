// Stand-in for the GeTui SDK's config values (com.igexin.push.a.j): the static fields that
// com.igexin.push.a.a stores and loads, with the types it reads; x is the ext config.
package com.igexin.push.a;

public class j {

	public static Integer e;
	public static Integer f;
	public static Long g;
	public static Integer h;
	public static Integer i;
	public static Boolean j;
	public static Boolean k;
	public static Boolean l_2;
	public static Boolean m;
	public static Boolean n;
	public static Boolean o;
	public static Boolean p;
	public static Boolean q;
	public static Boolean r;
	public static Boolean s;
	public static Long t;
	public static Boolean u;
	public static Boolean v;
	public static Boolean w;
	public static com.igexin.push.core.bean.e x;
}
