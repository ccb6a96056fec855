/*
 * Loads a Zakazka row by ID or from a positioned cursor, copies another instance and formats it
 * for display. Unlike the other record classes, it has no save path.
 */
package cz.zenrario.mobiles5;

import android.database.Cursor;

public class OZakazka {
	// datove polozky
	public String id;
	public String kod;
	public String nazev;
	
	// konstruktory  ----------------------------------------------------------
	public OZakazka() {
		reset();
	}
	public OZakazka(String id) {
		load(id);
	}
	public OZakazka(Cursor cursor) {
		load(cursor);
	}
	// overeni datovych polozek  ----------------------------------------------
	public boolean isValid() {
		return GM.isGuidValid(id);
	}
	// nacteni zaznamu  -------------------------------------------------------
	public void reset() {
		id = "";
		kod = "";
		nazev = "";
	}
	
	public void copyFrom(OZakazka source) {
		// A null source resets the fields.
		if (source == null) reset();
		else {
			id = source.id;
			kod = source.kod;
			nazev = source.nazev;
		}
	}

	public void load(String id) {
		Cursor cursor = null;
		reset();
		if (!GM.isGuidValid(id)) return;
		try {
			cursor = DBase.db.rawQuery(
					String.format("SELECT * FROM Zakazka WHERE ID = '%s'", id),
					null
					);
			if (cursor.moveToFirst()) {
				load(cursor);
			}
		} finally {
			try { if (cursor != null) if (!cursor.isClosed()) cursor.close(); } catch (Exception ex) {}
		}
	}
	
	/**
	 * The cursor must already be on a row, otherwise the fields stay reset.
	 */
	public void load(Cursor cursor) {
		reset();
		if (cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) return;
		id = DBase.getString(cursor, "ID");
		kod = DBase.getString(cursor, "Kod");
		nazev = DBase.getString(cursor, "Nazev");
	}
		
	@Override
	public String toString() {
		// For example, kod "A1" and nazev "B" give "A1 / B", and when isValid returns false only
		// nazev is shown.
		if (isValid()) return kod + " / " + nazev;
		return nazev;
	}
}
