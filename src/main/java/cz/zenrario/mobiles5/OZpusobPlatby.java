/*
 * Holds one row of the ZpusobPlatby table in public fields. It is filled either by ID lookup
 * through DBase.db or from a cursor already on a row. Each load path calls reset first, so a
 * failed lookup leaves empty strings, zero numbers and false flags rather than stale values.
 * isValid then reports the missing record by checking the ID with GM.isGuidValid.
 */
package cz.zenrario.mobiles5;

import android.database.Cursor;

/**
 * Tabulka číselníku Způsob platby<br>
 * 
 */
public class OZpusobPlatby {
	public String id;
	public String kod;
	public String nazev;

	public double sleva;
	public boolean hotovostniPlatba;
	public boolean datumPoklDoklZeSplatnosti;
	public int splatnost;
	public boolean EETEvidovatTrzbu;	

	//----------------------------------------------

	public boolean isValid() {
		// Validity depends only on the ID, so a default-built or not-found instance fails this
		// check.
		return GM.isGuidValid(id);
	}
	
	//----------------------------------------------

	public OZpusobPlatby() { reset(); }
	
	public OZpusobPlatby(String id) {
		load(id);
	}

	public OZpusobPlatby(Cursor c) {
		load(c);
	}


	//----------------------------------------------

	public void reset() {
		this.id = "";
		this.kod = "";
		this.nazev = "";

		this.sleva = 0D;
		this.hotovostniPlatba = false;
		this.datumPoklDoklZeSplatnosti = false;
		this.splatnost = 0;
		this.EETEvidovatTrzbu = false;
	}

	public void copyFrom(OZpusobPlatby o) {
		// A null source clears this object instead of throwing.
		if(o == null) {
			reset();
		} else {
			this.id = o.id;
			this.kod = o.kod;
			this.nazev = o.nazev;

			this.sleva = o.sleva;
			this.hotovostniPlatba = o.hotovostniPlatba;
			this.datumPoklDoklZeSplatnosti = o.datumPoklDoklZeSplatnosti;
			this.splatnost = o.splatnost;
			this.EETEvidovatTrzbu = o.EETEvidovatTrzbu;
		}
	}

	public void load(String id) {
		reset();
		// An invalid ID skips the query and keeps the reset state.
		if(!GM.isGuidValid(id))
			return;
		
		Cursor c = null;
		try {
			// The ID is put into the SQL text by String.format, and only the first matching row is
			// read.
			c = DBase.db.rawQuery(String.format("SELECT * FROM ZpusobPlatby WHERE ID = '%s'", id), null);
			if(c.moveToFirst()) load(c);

		} finally {
			// The cursor is closed in finally even when the query or load throws, and any error
			// from close is swallowed.
			try { if(c != null && !c.isClosed()) c.close(); } catch(Exception ignored) {}
		}
	}

	public void load(Cursor c) {
		reset();
		// The caller must position the cursor on a row; a closed, before-first or after-last
		// cursor leaves the reset values.
		if(c.isClosed() || c.isBeforeFirst() || c.isAfterLast() == true) return;

		this.id = DBase.getString(c, "ID");
		this.kod = DBase.getString(c, "Kod");
		this.nazev = DBase.getString(c, "Nazev");

		this.sleva = DBase.getDouble(c, "Sleva");
		this.hotovostniPlatba = DBase.getBool(c, "HotovostniPlatba");
		this.datumPoklDoklZeSplatnosti = DBase.getBool(c, "DatumPoklDoklZeSplatnosti");
		this.splatnost = DBase.getInt(c, "Splatnost");
		this.EETEvidovatTrzbu = DBase.getBool(c, "EETEvidovatTrzbu");
	}


	//----------------------------------------------

	@Override public String toString() { return nazev; }
}
