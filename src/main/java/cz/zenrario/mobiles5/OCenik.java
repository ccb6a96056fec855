/*
 * Holds one price-list row from the Cenik table, with code, name and currency code, loaded by ID
 * or from a positioned cursor. Each loader resets first, so an unknown ID leaves an invalid object
 * whose currency is still the application default.
 */
package cz.zenrario.mobiles5;

import android.database.Cursor;

public class OCenik {
    public String id;
    public String kod;
    public String nazev;
    public String kodMeny;
    
    public OCenik() {
        reset();
    }
    
    public OCenik(String id) {
        load(id);
    }
    
    public OCenik(Cursor crs) {
        load(crs);
    }
    
    public boolean isValid() {
        return GM.isGuidValid(id);
    }

	public void reset() {
        id = "";
        kod = "";
        nazev = "";
        // Unlike the other fields, the currency falls back to CoApp.vychoziKodMeny rather than to
        // an empty string.
        kodMeny = CoApp.vychoziKodMeny;
    } 

	public void copyFrom(OCenik src) {
		if (src == null)
			reset();
		else {
			id = src.id;
	        kod = src.kod;
	        nazev = src.nazev;
	        kodMeny = src.kodMeny;
		}
	} 

    public void load(String idStr) { 
		reset();
		if (!GM.isGuidValid(idStr))
			return;
        Cursor crs = null;
        try {
            crs = DBase.db.rawQuery(String.format("SELECT * FROM Cenik WHERE ID = '%s'", idStr), null);
            if (crs.moveToFirst()) 
                load(crs);
        } finally {
        	try { if (crs != null && !crs.isClosed()) crs.close(); } catch (Exception e) { }
        }
    }

	public void load(Cursor crs) { 
        reset();
		if (crs.isClosed() || crs.isBeforeFirst() || crs.isAfterLast())
			return;
        id = DBase.getString(crs, "ID");
        kod = DBase.getString(crs, "Kod");
        nazev = DBase.getString(crs, "Nazev");
        kodMeny = DBase.getString(crs, "KodMeny");
    }
    
    /**
     * Returns nazev, which is an empty string for a reset object.
     */
    @Override 
    public String toString() {
    	return nazev;
    }
    
}
