// Stand-in for the GeTui SDK's ext config (com.igexin.push.core.bean.e): its extensions by id.
package com.igexin.push.core.bean;

import java.util.HashMap;
import java.util.Map;

public class e {

	private Map<Integer, d> extensions = new HashMap<Integer, d>();

	public Map<Integer, d> b() {
		return extensions;
	}
}
