/*
 * Walks every nested class of R by reflection and asks the app's Resources for the id of each
 * field by its simple type name and field name. It fails when a name that resolves maps to a
 * different id than R declares.
 */
package com.cj.qhyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdTest {

	// Every packaged resource that R.java names must have the id R.java gives it.
	@Test
	public void packagedResourcesKeepTheIdsOfRJava() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field field : type.getFields()) {
				int id = res.getIdentifier(field.getName(), type.getSimpleName(), "com.cj.qhyb");
				if (id != 0) {
					assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
					checked++;
				}
			}
		}
		// This keeps the test from passing with nothing checked: if getIdentifier resolved no
		// names, the loops would assert nothing.
		assertTrue(checked > 0);
	}
}
