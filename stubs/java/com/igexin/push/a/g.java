// Stand-in for a GeTui SDK task (com.igexin.push.a.g) run by com.igexin.a.a.b.d: saves entries 17 to 19.
package com.igexin.push.a;

import android.database.sqlite.SQLiteDatabase;

class g implements com.igexin.a.a.b.d.Task {

	private a store;

	g(a store) {
		this.store = store;
	}

	@Override
	public void run(SQLiteDatabase db) {
		a.access$1100(store, db, 17, String.valueOf(j.u));
		a.access$1100(store, db, 18, String.valueOf(j.v));
		a.access$1100(store, db, 19, String.valueOf(j.w));
	}
}
