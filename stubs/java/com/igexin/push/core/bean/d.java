// Stand-in for the GeTui SDK's ext entry (com.igexin.push.core.bean.d): one extension and the
// file it is kept in.
package com.igexin.push.core.bean;

public class d {

	private int id;
	private String name;

	public d(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int a() {
		return id;
	}

	// the file name, under com.igexin.push.core.g.aa
	public String c() {
		return name;
	}
}
