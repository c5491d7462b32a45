// Stand-in for a GeTui SDK task (com.igexin.push.a.c) run by com.igexin.a.a.b.d: saves all config values.
package com.igexin.push.a;

import android.database.sqlite.SQLiteDatabase;

class c implements com.igexin.a.a.b.d.Task {

	private a store;

	c(a store) {
		this.store = store;
	}

	@Override
	public void run(SQLiteDatabase db) {
		store.c(db);
	}
}
