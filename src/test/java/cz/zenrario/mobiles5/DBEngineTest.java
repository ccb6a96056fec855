package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBEngineTest {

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
}
