package com.igexin.push.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.igexin.push.core.g;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {

	@Test
	public void savedConfigLoadsBackAndANewSdkVersionDropsTheExtFiles() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		com.igexin.a.a.b.d.c().a(context);
		File extFile = new File(context.getFilesDir(), "ext1.jar");
		extFile.createNewFile();
		// Ext file names resolve under g.aa, so this makes ext1.jar the file that loading can
		// delete.
		g.aa = context.getFilesDir().getPath();
		// This is older than the version loading expects, so the load must drop the ext files and
		// store the newer one.
		g.P = "2.0.0.0";
		j.e = 5;
		j.f = null;
		j.g = 77L;
		j.j = true;
		j.k = null;
		j.t = 1234L;
		j.x = new com.igexin.push.core.bean.e();
		j.x.b().put(1, new com.igexin.push.core.bean.d(1, "ext1.jar"));
		final String[] stored = new String[1];
		// With now=true the task runs on this thread, so stored[0] is set before the asserts.
		com.igexin.a.a.b.d.c().a(db -> {
			a.a().c(db);
			new d(a.a()).run(db);
			// Change every saved value so the asserts pass only if the load restores them.
			j.e = null;
			j.f = 9;
			j.g = null;
			j.j = false;
			j.k = true;
			j.t = null;
			j.x = null;
			a.a().b(db);
			Cursor cursor = db.rawQuery("select value from config where id = 100", null);
			cursor.moveToNext();
			stored[0] = cursor.getString(0);
			cursor.close();
		}, true, false);

		assertEquals(Integer.valueOf(5), j.e);
		assertNull(j.f); // "null" text turns ids 1 to 3 back into null
		assertEquals(Long.valueOf(77L), j.g);
		assertEquals(Boolean.TRUE, j.j);
		assertEquals(Boolean.TRUE, j.k); // "null" text leaves the other ids unchanged
		assertEquals(Long.valueOf(1234L), j.t);
		assertEquals("ext1.jar", j.x.b().get(1).c());
		assertFalse(extFile.exists());
		assertEquals("2.2.2.0", g.P);
		assertEquals("2.2.2.0", stored[0]);

		// with the current version stored, the ext files stay
		extFile.createNewFile();
		com.igexin.a.a.b.d.c().a(db -> a.a().b(db), true, false);
		assertTrue(extFile.exists());
	}
}
