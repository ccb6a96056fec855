/*
 * Holds one unit of measure of an article from the ArtiklJednotka table and converts quantities
 * with its two ratio fields. Objects are filled by ID, by article plus unit code, from a
 * positioned cursor or from XML attributes, and each path resets first. save writes the fields
 * back, updating the row with the same ID or inserting one. Both ratio fields default to 1, so an
 * unfilled object converts quantities one to one.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;

import org.xmlpull.v1.XmlPullParser;

public class OArtiklMJ {
    private static final String TBL_NAME = "ArtiklJednotka"; 
	
    public String id;
    public String artiklID;
    public String kod;
    public double mnozstvi;
    public double mnozstviVychozi;
    
    public OArtiklMJ() {
        reset();
    }
    
    public OArtiklMJ(String id) {
		load(id);
	}
    
    public OArtiklMJ(String artiklID, String kod) {
		load(artiklID, kod);
	}
    
    public OArtiklMJ(Cursor cursor) {
        load(cursor);
    }
    
    public boolean isValid() {
        return GM.isGuidValid(id);
    }

	public void reset() {
        id = "";
        artiklID = "";
        kod = "";
        mnozstvi = 1;
        mnozstviVychozi = 1;
    } 

	public void copyFrom(OArtiklMJ src) {
		if (src == null)
			reset();
		else {
			id = src.id;
	        artiklID = src.artiklID;
	        kod = src.kod;
	        mnozstvi = src.mnozstvi;
	        mnozstviVychozi = src.mnozstviVychozi;
		}
	} 

    public void load(String idStr) { 
		reset();		
		if (!GM.isGuidValid(idStr))
			return;
        Cursor crs = null;
        try {
            crs = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE ID = '%s'", TBL_NAME, idStr), null);
            if (crs.moveToFirst()) 
                load(crs);
        } finally {
        	try { if (crs != null && !crs.isClosed()) crs.close(); } catch (Exception e) { }
        }
    }

    public void load(String artID, String kodStr) { 
		reset();		
		if (!GM.isGuidValid(artID))
			return;
        Cursor crs = null;
        try {
            // Kod is matched with LIKE, so under SQLite's default rules ASCII case is ignored and
            // % or _ in kodStr act as wildcards; only the first match is kept.
            crs = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE Artikl = '%s' AND Kod LIKE ?", TBL_NAME, artID),
            		new String[]{String.valueOf(kodStr)});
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
        artiklID = DBase.getString(crs, "Artikl");
        kod = DBase.getString(crs, "Kod");
        mnozstvi = DBase.getDouble(crs, "Mnozstvi");
        mnozstviVychozi = DBase.getDouble(crs, "MnozstviVychozi");
    }
	
    public void save() throws Exception {
		ContentValues values = new ContentValues();
		values.put("Artikl", artiklID);
		values.put("Kod", kod);
		values.put("Mnozstvi", mnozstvi);
		values.put("MnozstviVychozi", mnozstviVychozi);
		// The update is tried only for an ID that passes GM.isGuidValid; an ID that matches no
		// row, such as one read from XML, falls through to an insert under that same ID.
		if ( !GM.isGuidValid(id) || DBase.db.update(TBL_NAME, values, "ID=?", new String[]{id}) <= 0) {
			// A new ID from GM.newGuid is assigned only when the current one fails the check, and
			// it stays on the object after the insert.
			if ( !GM.isGuidValid(id))
				id = GM.newGuid();
			values.put("ID", id);
			// insertOrThrow throws on failure instead of returning -1.
			DBase.db.insertOrThrow(TBL_NAME, null, values);
		}
	}
    
	public void loadFromXML(XmlPullParser parser) throws Exception {
		reset();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attrName = parser.getAttributeName(i);
            String attrValue = parser.getAttributeValue(i);
            // Quantities accept a decimal comma, so "1,5" is parsed as 1.5.
            if (attrName.equalsIgnoreCase("ID")) id = attrValue;
            else if (attrName.equalsIgnoreCase("Artikl")) artiklID = attrValue;
            else if (attrName.equalsIgnoreCase("Kod")) kod = attrValue;
            else if (attrName.equalsIgnoreCase("Mnozstvi")) mnozstvi = Double.parseDouble(attrValue.replace(',', '.'));
            else if (attrName.equalsIgnoreCase("MnozstviVychozi")) mnozstviVychozi = Double.parseDouble(attrValue.replace(',', '.'));
        }
        if (!GM.isGuidValid(id))
         	throw new Exception(String.format("Internal ERROR: %s ID not specified", TBL_NAME));
	}
	

	@Override
	public String toString() {
		return kod;
	}

    /**
     * Scales qty by mnozstviVychozi / mnozstvi: with mnozstvi 2 and mnozstviVychozi 10, qty 3
     * gives 3 * 10 / 2 = 15, passed to GM.round with CoApp.qtyDecPlaces; a zero mnozstvi returns 0
     * instead of dividing.
     */
    public double getVychoziMnozstvi(double qty) {
    	if (mnozstvi == 0)
    		return 0;
        return GM.round(qty * mnozstviVychozi / mnozstvi, CoApp.qtyDecPlaces); 
    }

    /**
     * Reverses getVychoziMnozstvi: with the same values, 15 * 2 / 10 gives back 3; a zero
     * mnozstviVychozi returns 0.
     */
    public double getMnozstvi(double qty) {
    	if (mnozstviVychozi == 0)
    		return 0;
        return GM.round(qty * mnozstvi / mnozstviVychozi, CoApp.qtyDecPlaces); 
    }
    

}
