// Stand-in for the GeTui SDK's store of core values (com.igexin.push.core.c.f): the SDK version
// stored on the device (g.P) and the time of the last ext check, kept as rows of the config table
// beside those of com.igexin.push.a.a.
package com.igexin.push.core.c;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.igexin.a.a.b.d;
import com.igexin.push.core.g;

public class f {

	public static final int SDK_VERSION = 100;
	public static final int EXT_CHECK_TIME = 101;

	private static f instance;

	public static f a() {
		if (instance == null)
			instance = new f();
		return instance;
	}

	// loads the stored SDK version into g.P (on the runner's worker thread)
	public void b() {
		d.c().a(new d.Task() {
			@Override
			public void run(SQLiteDatabase db) {
				Cursor cursor = db.rawQuery("select value from config where id = ?",
						new String[] { String.valueOf(SDK_VERSION) });
				if (cursor.moveToNext())
					g.P = cursor.getString(0);
				cursor.close();
			}
		}, false, false);
	}

	public void a(String version) {
		g.P = version;
		save(SDK_VERSION, version);
	}

	public void f(long time) {
		save(EXT_CHECK_TIME, String.valueOf(time));
	}

	private void save(final int id, final String value) {
		d.c().a(new d.Task() {
			@Override
			public void run(SQLiteDatabase db) {
				ContentValues values = new ContentValues();
				values.put("id", id);
				values.put("value", value);
				db.replace("config", null, values);
			}
		}, true, false);
	}
}
