// Stand-in for a GeTui SDK task (com.igexin.push.a.d) run by com.igexin.a.a.b.d: saves the ext
// config j.x as entry 20, its JSON encrypted with the SDK's cipher.
package com.igexin.push.a;

import android.database.sqlite.SQLiteDatabase;

class d implements com.igexin.a.a.b.d.Task {

	private a store;

	d(a store) {
		this.store = store;
	}

	@Override
	public void run(SQLiteDatabase db) {
		try {
			byte[] json = com.igexin.push.core.a.f.a().a(j.x).toString().getBytes();
			a.access$1200(store, db, 20, com.igexin.a.a.a.a.a(json, com.igexin.push.core.g.D));
		} catch (org.json.JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
