/*
 * Builds a small stock database in a separate DBase named prodsel: one store, a fruit group with a
 * citrus subgroup, and three products of which only the apple has stock. It then runs ActStockView
 * as a product picker over it. The test switches the filter spinner, sends a search intent and
 * scans a barcode, reading each list load through names, which waits for the list cursor to
 * change. The scan must close the picker with the product and store in its result.
 */
package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The product picker (ActStockView on ActProdSel): stock filters, groups, full-text search, scan. */
@RunWith(RobolectricTestRunner.class)
public class ProdSelTest {
	static final String SKLAD = "5A000000-0000-0000-0000-000000000001";
	static final String OVOCE = "5B000000-0000-0000-0000-000000000001", CITRUSY = "5B000000-0000-0000-0000-000000000002";
	static final String JABLKO = "A0000000-0000-0000-0000-000000000001", HRUSKA = "A0000000-0000-0000-0000-000000000002", CITRON = "A0000000-0000-0000-0000-000000000003";

	@Test
	public void pickerFiltersSearchesAndScanSelectsProduct() throws Exception {
		// Any open database is closed first, so the tables below are created in the one named
		// prodsel.
		DBase.close();
		DBase.open("prodsel");
		SQLiteDatabase db = DBase.db;
		db.execSQL("CREATE TABLE Sklad (ID text, Kod text, Nazev text)");
		db.execSQL("CREATE TABLE SkupinaZasob (ID text, Kod text, Nazev text, Sklad text, NadrazenaSkupina text)");
		db.execSQL("CREATE TABLE Artikl (ID text, NadrazenyArtikl_ID text, Obrazek text, ObrazekUrl text, Nazev text, NazevDiacr text, Zkratka20 text, Zkratka12 text,"
				+ " Kod text, PLU text, Katalog text, AltNazev text, CarovyKod text, Jednotka text, Baleni text, Znacka text, Varianta text, Vyrobce text,"
				+ " ProduktoveKlice text, Cinnosti text, Hmotnost real, TypArtiklu int, TypEvidence int, VychoziCena real, VychoziTypCeny int,"
				+ " DruhSazbyDPH int, PovahaDPH_ID text, ExspiraceToleranceDny int, Poznamka text, NewOrEdited bit)");
		db.execSQL("CREATE TABLE ArtiklIdentifikace (ID text, Artikl text, Kod text, MJ text, NewOrEdited bit)");
		db.execSQL("CREATE TABLE ArtiklObrazek (ID text, ImageData blob)");
		db.execSQL("CREATE TABLE Zasoba (ID text, Sklad text, Artikl text, VychoziSkPozice text, Skupina text, NakupniCena real, Mnozstvi real,"
				+ " Objednano real, Rezervovano real, VydejDoMinusu bit, NewOrEdited bit)");
		db.execSQL("CREATE TABLE SkladPozice (ID text, Kod text, Sklad text)");
		db.execSQL("INSERT INTO Sklad VALUES (?, 'S1', 'Main')", new Object[] { SKLAD });
		db.execSQL("INSERT INTO SkupinaZasob VALUES (?, 'F', 'Fruit', ?, NULL)", new Object[] { OVOCE, SKLAD });
		db.execSQL("INSERT INTO SkupinaZasob VALUES (?, 'C', 'Citrus', ?, ?)", new Object[] { CITRUSY, SKLAD, OVOCE });
		// Each row is id, name, barcode, stock quantity and group: apple 5 in Fruit, pear 0 with
		// no group, lemon 0 in Citrus.
		Object[][] art = { { JABLKO, "Apple", "8590001", 5, OVOCE }, { HRUSKA, "Pear", "8590002", 0, null }, { CITRON, "Lemon", "8590003", 0, CITRUSY } };
		for (Object[] a : art) {
			// The name goes into both Nazev and NazevDiacr.
			db.execSQL("INSERT INTO Artikl (ID, Nazev, NazevDiacr, CarovyKod, Jednotka, TypArtiklu) VALUES (?, ?, ?, ?, 'pc', 0)", new Object[] { a[0], a[1], a[1], a[2] });
			db.execSQL("INSERT INTO Zasoba (ID, Sklad, Artikl, Skupina, Mnozstvi, Objednano, Rezervovano) VALUES (?, ?, ?, ?, ?, 0, 0)",
					new Object[] { GM.newGuid(), SKLAD, a[0], a[4], a[3] });
		}

		// picker as ActExpPickup starts it
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ActStockView.class).putExtra("select", 0).putExtra("stockID", SKLAD);
		// The controller is kept so a new intent can be delivered to the running activity later.
		ActivityController<ActStockView> ctl = Robolectric.buildActivity(ActStockView.class, start).setup();
		ActStockView act = ctl.get();
		// With no filter chosen, all three products are listed, including those with zero stock.
		assertEquals("Apple,Lemon,Pear", names(act, null));

		// The store filter leaves only the apple, the one product with stock.
		selectFilter(act, ActProdSel.FILTER_STORE);
		assertEquals("Apple", names(act, act.list.getCursor()));
		// The lemon in the Citrus subgroup is included, while the ungrouped pear is not.
		selectFilter(act, OVOCE); // the group with its subgroup
		assertEquals("Apple,Lemon", names(act, act.list.getCursor()));

		// The current cursor is kept so names waits for the search's own load; "pe" matches only
		// Pear.
		Cursor before = act.list.getCursor();
		ctl.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "pe"));
		assertEquals(ActProdSel.FILTER_FULLTEXT, act.getSelFilterId());
		assertEquals("Pear", names(act, before));

		// The lemon's barcode selects it even though the search result shows only the pear.
		act.onBarCode("8590003");
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals(CITRON, shadowOf(act).getResultIntent().getStringExtra("artikl"));
		assertEquals(SKLAD, shadowOf(act).getResultIntent().getStringExtra("stockID"));
		DBase.close();
	}

	/**
	 * Finds the entry whose value equals the id; an unknown id fails the test with the id as the
	 * message.
	 */
	private static void selectFilter(ActProdSel act, String id) {
		for (int i = 0; i < act.spFilter.getCount(); i++)
			if (((SpinnerString) act.spFilter.getItemAtPosition(i)).value.equals(id)) {
				act.spFilter.setSelection(i);
				return;
			}
		fail(id);
	}

	/** Waits for the list load that replaces the cursor old and returns the product names. */
	private static String names(ActProdSel act, Cursor old) throws InterruptedException {
		// Up to 500 rounds, each advancing the main looper 20 ms of simulated time and sleeping 5
		// ms of real time so the background load can post its cursor.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Cursor c = act.list.getCursor();
			// With old null the first cursor is accepted; otherwise any cursor other than old
			// means a new load has finished.
			if (c != null && c != old) {
				StringBuilder sb = new StringBuilder();
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
					sb.append(sb.length() > 0 ? "," : "").append(DBase.getString(c, "Nazev"));
				return sb.toString();
			}
			Thread.sleep(5);
		}
		throw new AssertionError("list not loaded");
	}
}
