// Stand-in for the GeTui SDK's store interface (com.igexin.push.core.c.a): a part of the SDK's
// state kept in its database.
package com.igexin.push.core.c;

import android.database.sqlite.SQLiteDatabase;

public interface a {

	void a(SQLiteDatabase database);

	// load
	void b(SQLiteDatabase database);

	// save
	void c(SQLiteDatabase database);
}
