// Stand-in for a GeTui SDK task (com.igexin.push.a.f) run by com.igexin.a.a.b.d: saves entries 1 to 3.
package com.igexin.push.a;

import android.database.sqlite.SQLiteDatabase;

class f implements com.igexin.a.a.b.d.Task {

	private a store;

	f(a store) {
		this.store = store;
	}

	@Override
	public void run(SQLiteDatabase db) {
		a.access$1100(store, db, 1, String.valueOf(j.e));
		a.access$1100(store, db, 2, String.valueOf(j.f));
		a.access$1100(store, db, 3, String.valueOf(j.g));
	}
}
