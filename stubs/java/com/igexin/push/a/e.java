// Stand-in for a GeTui SDK task (com.igexin.push.a.e) run by com.igexin.a.a.b.d: saves entry 12.
package com.igexin.push.a;

import android.database.sqlite.SQLiteDatabase;

class e implements com.igexin.a.a.b.d.Task {

	private a store;

	e(a store) {
		this.store = store;
	}

	@Override
	public void run(SQLiteDatabase db) {
		a.access$1100(store, db, 12, String.valueOf(j.t));
	}
}
