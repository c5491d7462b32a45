// Stand-in for the GeTui SDK's task runner (com.igexin.a.a.b.d). It runs tasks against the SDK's
// own SQLite database, a file in the app's data folder with the table
// config (id integer primary key, value).
package com.igexin.a.a.b;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class d {

	public interface Task {
		void run(SQLiteDatabase db);
	}

	private static d instance;
	private ExecutorService worker = Executors.newSingleThreadExecutor();
	private SQLiteDatabase db;

	public static synchronized d c() {
		if (instance == null)
			instance = new d();
		return instance;
	}

	// Opens the database of the app that context belongs to (again only if that app's file differs).
	public synchronized void a(Context context) {
		String path = context.getDatabasePath("getui.db").getPath();
		if (db == null || !db.getPath().equals(path)) {
			db = context.openOrCreateDatabase("getui.db", Context.MODE_PRIVATE, null);
			db.execSQL("create table if not exists config (id integer primary key, value)");
		}
	}

	// now: run at once on the caller's thread; otherwise on the single worker thread, in order.
	// The SDK's second flag changes nothing here.
	public void a(final Task task, boolean now, boolean unused) {
		if (now) {
			task.run(db);
		} else {
			worker.execute(new Runnable() {
				@Override
				public void run() {
					task.run(db);
				}
			});
		}
	}
}
