/*
 * Singleton store that moves the static fields of j to and from rows of a SQLite table named
 * config, keyed by integer id. b(SQLiteDatabase) reads every row, parses each text value by id
 * into j and turns the blob at id 20 into j.x, then may delete files listed in j.x.
 * c(SQLiteDatabase) writes ids 1 to 19 back as text. The no-argument methods b through g each pass
 * a new helper object holding this store to com.igexin.a.a.b.d.c().a, and the access$ methods let
 * those helpers call the private row writers.
 */
package com.igexin.push.a;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

public class a
  implements com.igexin.push.core.c.a
{
  /**
   * Created on the first call to a() and returned on every call after.
   */
  private static a a_3;

  public static a a()
  {
    if (a_3 == null)
      a_3 = new a();
    return a_3;
  }

  /**
   * Writes one row with database.replace, SQLite INSERT OR REPLACE; c passes String.valueOf, so a
   * null field is stored as the text "null".
   */
  private void a(SQLiteDatabase database, int id, String value)
  {
    ContentValues values = new ContentValues();
    values.put("id", Integer.valueOf(id));
    values.put("value", value);
    database.replace("config", null, values);
  }

  /**
   * Byte variant for blob rows, matching the getBlob read of id 20.
   */
  private void a(SQLiteDatabase database, int id, byte[] value)
  {
    ContentValues values = new ContentValues();
    values.put("id", Integer.valueOf(id));
    values.put("value", value);
    database.replace("config", null, values);
  }

  /**
   * Static bridges that let helper classes run the private writers on this store.
   */
  static void access$1100(a store, SQLiteDatabase database, int id, String value)
  {
    store.a(database, id, value);
  }

  static void access$1200(a store, SQLiteDatabase database, int id, byte[] value)
  {
    store.a(database, id, value);
  }

  @Override
  public void a(SQLiteDatabase database)
  {
  }

  public void b()
  {
    com.igexin.a.a.b.d.c().a(new b(this), false, true);
  }

  @Override
  public void b(SQLiteDatabase database)
  {
    Cursor cursor = null;
    try
    {
      cursor = database.rawQuery("select id, value from config order by id", null);
      if (cursor != null)
      {
        while (cursor.moveToNext())
        {
          int id = cursor.getInt(0);
          byte[] blob;
          String value;
          // entry 20 is stored as an encrypted blob, all others as text
          if (id == 20)
          {
            blob = cursor.getBlob(1);
            value = null;
          }
          else
          {
            value = cursor.getString(1);
            blob = null;
          }
          switch (id)
          {
          // Ids 1 to 3 map "null" back to null, so a field saved as null round-trips. A value that
          // is not a number throws NumberFormatException, caught below, which ends the loop while
          // keeping fields already set.
          case 1:
            j.e = value.equals("null") ? null : Integer.valueOf(value);
            break;
          case 2:
            j.f = value.equals("null") ? null : Integer.valueOf(value);
            break;
          case 3:
            j.g = value.equals("null") ? null : Long.valueOf(value);
            break;
          // Boolean ids leave j untouched on "null"; otherwise Boolean.valueOf gives true only for
          // "true" in any letter case and false for any other text.
          case 4:
            if (!value.equals("null"))
              j.j = Boolean.valueOf(value);
            break;
          case 5:
            if (!value.equals("null"))
              j.k = Boolean.valueOf(value);
            break;
          case 6:
            if (!value.equals("null"))
              j.l_2 = Boolean.valueOf(value);
            break;
          case 7:
            if (!value.equals("null"))
              j.m = Boolean.valueOf(value);
            break;
          case 8:
            if (!value.equals("null"))
              j.n = Boolean.valueOf(value);
            break;
          case 9:
            if (!value.equals("null"))
              j.o = Boolean.valueOf(value);
            break;
          case 10:
            if (!value.equals("null"))
              j.r = Boolean.valueOf(value);
            break;
          case 11:
            if (!value.equals("null"))
              j.s = Boolean.valueOf(value);
            break;
          case 12:
            if (!value.equals("null"))
              j.t = Long.valueOf(value);
            break;
          case 13:
            if (!value.equals("null"))
              j.p = Boolean.valueOf(value);
            break;
          case 14:
            if (!value.equals("null"))
              j.q = Boolean.valueOf(value);
            break;
          case 15:
            if (!value.equals("null"))
              j.h = value.equals("null") ? null : Integer.valueOf(value);
            break;
          case 16:
            if (!value.equals("null"))
              j.i = value.equals("null") ? null : Integer.valueOf(value);
            break;
          case 17:
            if (!value.equals("null"))
              j.u = Boolean.valueOf(value);
            break;
          case 18:
            if (!value.equals("null"))
              j.v = Boolean.valueOf(value);
            break;
          case 19:
            if (!value.equals("null"))
              j.w = Boolean.valueOf(value);
            break;
          // The blob and g.D go through com.igexin.a.a.a.a.a, the bytes become a String in the
          // platform charset, and the parsed JSONObject is given to
          // com.igexin.push.core.a.f.a().a, whose result becomes j.x.
          case 20:
            if (blob != null)
            {
              String json = new String(com.igexin.a.a.a.a.a(blob, com.igexin.push.core.g.D));
              if (json != null)
                j.x = com.igexin.push.core.a.f.a().a(new JSONObject(json));
            }
            break;
          default:
            break;
          }
        }
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      // Reached even when a row fails to parse, so a non-null cursor is closed; the exception
      // itself is dropped.
      if (cursor != null)
        cursor.close();
    }
    // when the stored value differs from "2.2.2.0", delete the listed files and store the new value
    if (!"2.2.2.0".equals(com.igexin.push.core.g.P))
    {
      // Each map value is cast to com.igexin.push.core.bean.d, and its c() is joined to g.aa with
      // a slash to build the path removed.
      if (j.x != null && j.x.b().size() > 0)
      {
        Iterator iterator = j.x.b().keySet().iterator();
        while (iterator.hasNext())
        {
          String name = ((com.igexin.push.core.bean.d) j.x.b().get(iterator.next())).c();
          String path = com.igexin.push.core.g.aa + "/" + name;
          System.out.println("delete ext path = " + path);
          File file = new File(path);
          if (file.exists())
            file.delete();
        }
      }
      // Runs whether or not j.x had entries, storing the value and passing 0L to f(long).
      com.igexin.push.core.c.f.a().a("2.2.2.0");
      com.igexin.push.core.c.f.a().f(0L);
    }
  }

  public void c()
  {
    com.igexin.a.a.b.d.c().a(new c(this), false, true);
  }

  @Override
  public void c(SQLiteDatabase database)
  {
    // Each write turns null into the text "null", which b reads back; id 20 is not written here.
    a(database, 1, String.valueOf(j.e));
    a(database, 2, String.valueOf(j.f));
    a(database, 3, String.valueOf(j.g));
    a(database, 4, String.valueOf(j.j));
    a(database, 5, String.valueOf(j.k));
    a(database, 6, String.valueOf(j.l_2));
    a(database, 7, String.valueOf(j.m));
    a(database, 8, String.valueOf(j.n));
    a(database, 9, String.valueOf(j.o));
    a(database, 10, String.valueOf(j.r));
    a(database, 11, String.valueOf(j.s));
    a(database, 12, String.valueOf(j.t));
    a(database, 13, String.valueOf(j.p));
    a(database, 14, String.valueOf(j.q));
    a(database, 15, String.valueOf(j.h));
    a(database, 16, String.valueOf(j.i));
    a(database, 17, String.valueOf(j.u));
    a(database, 18, String.valueOf(j.v));
    a(database, 19, String.valueOf(j.w));
  }

  public void d()
  {
    com.igexin.a.a.b.d.c().a(new d(this), false, true);
  }

  public void e()
  {
    com.igexin.a.a.b.d.c().a(new e(this), false, true);
  }

  public void f()
  {
    com.igexin.a.a.b.d.c().a(new f(this), false, true);
  }

  public void g()
  {
    // Unlike b through f, which pass false, true, this call passes true, false.
    com.igexin.a.a.b.d.c().a(new g(this), true, false);
  }
}
