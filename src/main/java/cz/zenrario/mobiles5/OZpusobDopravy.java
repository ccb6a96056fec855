/*
 * Holds one ZpusobDopravy row (ID, Kod, Nazev), loaded by its ID or from a cursor already placed
 * on a row; toString yields the name.
 */
package cz.zenrario.mobiles5;

import android.database.Cursor;

public class OZpusobDopravy {
	public String id;
	public String kod;
	public String nazev;

	// construct
	public OZpusobDopravy() {
		reset();
	}

	public OZpusobDopravy(final Cursor c) {
		load(c);
	}
	
	public OZpusobDopravy(final String dopravaID) {
		load(dopravaID);
	}

	public boolean isValid() {
		return GM.isGuidValid(id);
	}
	
	public void reset() {
		id = "";
		kod = "";
		nazev = "";
	}

	public void copyFrom(final OZpusobDopravy src) {
		if (src == null) reset(); else {
			id = src.id;
			kod = src.kod;
			nazev = src.nazev;
		}
	}

	public void load(String dopravaID) {
		reset();
		
		// An id that GM.isGuidValid rejects skips the query and leaves the reset values.
		if (!GM.isGuidValid(dopravaID)) return;
		
		Cursor c = null;
		try {
			c = DBase.db.rawQuery(String.format("SELECT * FROM ZpusobDopravy WHERE ID = '%s'", dopravaID), null);			
			if (c.moveToFirst())
				load(c);
		} finally {
			try {
				if (c != null && !c.isClosed()) c.close();
			} catch (Exception e) { }
		}		
	}
	
	public void load(Cursor c) {
		reset();
		
		// The cursor must already be on a row, because this method does not move it.
		if (c.isClosed() || c.isBeforeFirst() || c.isAfterLast()) return;
		
		id = DBase.getString(c, "ID");
		kod = DBase.getString(c, "Kod");
		nazev = DBase.getString(c, "Nazev");
	}

	@Override
	public String toString() {
		// Returns the empty string after reset or a lookup that found nothing.
		return nazev;
	}
}
