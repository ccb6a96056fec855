/*
 * Holds one row of the ArtiklHlavniVarianta table, with names, short names, codes, PLU and
 * catalogue text, read by ID or from a positioned cursor. The ID loader delegates to load(Cursor),
 * and both reset first, so an unknown ID leaves empty strings and isValid false.
 */
package cz.zenrario.mobiles5;

import android.database.Cursor;

class OArtiklHlavniVarianta {
	public static final String TBL_NAME = "ArtiklHlavniVarianta";

    public String id;
    public String nazev;
    public String zkratka20;
    public String zkratka12;
    public String kod;
    public String PLU;
    public String katalog;
    public String altNazev;
    
    public OArtiklHlavniVarianta() { 
        reset(); 
    }
    
    public OArtiklHlavniVarianta(String id) { 
        load(id);  
    }
    
    public OArtiklHlavniVarianta(Cursor crs) { 
        load(crs);  
    }
    
    public boolean isValid() {
        return GM.isGuidValid(id);
    }

	public void reset() { 
        id = "";
        nazev = "";
        zkratka20 = "";
        zkratka12 = "";
        kod = "";
        PLU = "";
        katalog = "";
        altNazev = "";
    } 

    public void load(String idStr) { 
		reset();
		// A rejected ID returns before any query runs.
		if (!GM.isGuidValid(idStr))
			return;
        Cursor crs = null;
        try {
            crs = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE ID = '%s'", TBL_NAME, idStr), null);
            if (crs.moveToFirst()) 
                load(crs);
            // After this close the finally check sees a closed cursor and does not close it twice;
            // the finally still releases it if load throws.
            crs.close();
        } finally {
        	try { if (crs != null && !crs.isClosed()) crs.close(); } catch (Exception e) { }
        }
    }

    public void load(Cursor crs) { 
        reset();
		if (crs.isClosed() || crs.isBeforeFirst() || crs.isAfterLast())
			return;
        id = DBase.getString(crs, "ID"); 
        nazev = DBase.getString(crs, "Nazev"); 
        zkratka20 = DBase.getString(crs, "Zkratka20");
        zkratka12 = DBase.getString(crs, "Zkratka12");
        kod = DBase.getString(crs, "Kod");
        PLU = DBase.getString(crs, "PLU");
        katalog = DBase.getString(crs, "Katalog");
        altNazev = DBase.getString(crs, "AltNazev");
    }
    
    /**
     * Returns nazev, which is an empty string for a reset object.
     */
    @Override 
    public String toString() { 
   		return nazev;
    }
    

}
