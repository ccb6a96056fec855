/*
 * Checks DBEngine, which opens the app's SQLite file at a given version. A new file gets the base
 * tables and the build's version code. An upgrade step that throws leaves the stored version
 * unchanged.
 */
package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBEngineTest {

	/**
	 * Lists every table name in the database from sqlite_master, sorted by name.
	 */
	private static List<String> tables(SQLiteDatabase db) {
		List<String> l = new ArrayList<>();
		try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name", null)) {
			while (c.moveToNext()) l.add(c.getString(0));
		}
		return l;
	}

	@Test
	public void newDatabaseGetsBaseTables() {
		SQLiteDatabase db = new DBEngine(RuntimeEnvironment.getApplication(), "t.db3", BuildConfig.VERSION_CODE).getWritableDatabase();
		List<String> t = tables(db);
		for (String n : new String[] {"Inventura", "PolozkaCeniku", "PolozkaCenikuHladina", "ServerConfig", "Uzivatel"})
			assertTrue(n, t.contains(n));
		assertEquals(BuildConfig.VERSION_CODE, db.getVersion());
	}

	/** An upgrade step that fails leaves the old version, so the whole upgrade runs again on the next open. */
	@Test
	public void failedUpgradeKeepsTheOldVersion() {
		SQLiteDatabase old = new DBEngine(RuntimeEnvironment.getApplication(), "u.db3", 63).getWritableDatabase();
		// With this column already present, the version 64 step is expected to throw
		// SQLiteException.
		old.execSQL("CREATE TABLE DokladPolozka (ID text, ZarukaVzor text)"); // the column that version 64 adds
		old.close();
		try {
			new DBEngine(RuntimeEnvironment.getApplication(), "u.db3", 64).getWritableDatabase();
			fail("upgrade reported as done");
		} catch (SQLiteException expected) {
		}
		// Reopening at 63 runs no upgrade, so getVersion reports the version the failed attempt
		// left behind.
		assertEquals(63, new DBEngine(RuntimeEnvironment.getApplication(), "u.db3", 63).getWritableDatabase().getVersion());
	}
}
