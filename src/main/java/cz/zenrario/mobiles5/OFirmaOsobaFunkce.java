/*
 * Holds one row of the FirmaOsobaFunkce table: id, kod and nazev. Loading by id queries the table
 * and hands the first row to the cursor overload; an invalid id, no row or an unpositioned cursor
 * leaves the reset state with an empty id.
 */
package cz.zenrario.mobiles5;

import android.database.Cursor;

public class OFirmaOsobaFunkce {
	
	public final static String TBL_NAME = "FirmaOsobaFunkce";

	public String id;
	public String kod;
	public String nazev; 
	
	public OFirmaOsobaFunkce() {		
		reset();
	}
	public OFirmaOsobaFunkce(String id) {		
		load(id);		
	}
	public OFirmaOsobaFunkce(Cursor reader) {
		load(reader);
	}
	public OFirmaOsobaFunkce(OFirmaOsobaFunkce src) {
		copyFrom(src);
	}
	
	public boolean isValid() {
		return GM.isGuidValid(id);
	}

	public void reset() {
		id = "";
		kod = "";
		nazev = "";
	}	
	
	public void copyFrom(OFirmaOsobaFunkce src) {
		if (src == null)
			reset();
		else {
			id = src.id;
			kod = src.kod;
			nazev = src.nazev;
		}
	}
	
	public void load(String id) {
		reset();
		
		if (!GM.isGuidValid(id))
			return;
		
		Cursor reader = null;
		try {			
			reader = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE ID = '%s'", TBL_NAME, id), null);
			if (reader.moveToFirst())
				load(reader);
		} finally {
			// Closes the cursor even when reading the row throws.
			try { if (reader != null && !reader.isClosed()) reader.close(); } catch (Exception ignored) {};
		}
	}
	
	public void load(Cursor reader) {
		reset();
		
		// Guards against reading columns when the cursor is not on a row.
		if (reader.isClosed() || reader.isBeforeFirst() || reader.isAfterLast())
			return;
		
       id = DBase.getString(reader, "ID");
       kod = DBase.getString(reader, "Kod");       
       nazev = DBase.getString(reader, "Nazev");		
	}
	
	@Override
	public String toString() {
		// Returns nazev, which is empty after reset.
		return nazev;
	}
}
