// Stand-in for a GeTui SDK task (com.igexin.push.a.b) run by com.igexin.a.a.b.d: loads the stored config.
package com.igexin.push.a;

import android.database.sqlite.SQLiteDatabase;

class b implements com.igexin.a.a.b.d.Task {

	private a store;

	b(a store) {
		this.store = store;
	}

	@Override
	public void run(SQLiteDatabase db) {
		store.b(db);
	}
}
