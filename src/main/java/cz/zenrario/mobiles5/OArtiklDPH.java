/*
 * Holds one VAT-rate row of the ArtiklDPH table for an article and a state, filled from the local
 * database or from XML attributes. Every loader calls reset first, so a missing row, a closed
 * cursor or a rejected ID leaves the defaults, and isValid then reports false. The per-state
 * loader queries the article's rate for a state and runs a second query when none exists. Both
 * query loaders pass the positioned cursor to load(Cursor), which maps the columns.
 */
package cz.zenrario.mobiles5;

import android.database.Cursor;

import org.xmlpull.v1.XmlPullParser;

public class OArtiklDPH {
	private static final String TBL_NAME = "ArtiklDPH";

    public String id;
    public String artiklID;
    public String statID;
    public int druhSazbyDPH;
    public String povahaID;

    public OArtiklDPH() {
        reset();
    }
    
	public OArtiklDPH(OArtiklDPH src) {
		copyFrom(src);
	}
	
    public OArtiklDPH(String id) {
        load(id);
	}
    
    public OArtiklDPH(Cursor cursor) {
        load(cursor);
    }
    
    public boolean isValid() {
        return GM.isGuidValid(id);
    }

	public void reset() {
        id = "";
        artiklID = "";
        statID = "";
        // Default rate kind, kept when no row or DruhSazbyVystup attribute supplies one.
        druhSazbyDPH = 2;
        povahaID = "";
    } 

	public void copyFrom(OArtiklDPH src) {
		if (src == null)
			reset();
		else {
			id = src.id;
	        artiklID = src.artiklID;
	        statID = src.statID;
	        druhSazbyDPH = src.druhSazbyDPH;
	        povahaID = src.povahaID;
		}
	} 

    public void load(String id) {
		reset();
		// An ID that fails GM.isGuidValid skips the query and leaves the reset object, which
		// isValid reports as invalid.
		if (!GM.isGuidValid(id))
			return;
        Cursor cursor = null;
        try {
            cursor = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE ID = '%s'", TBL_NAME, id), null);
            if (cursor.moveToFirst()) 
                load(cursor);
        } finally {
        	// Runs even if mapping throws, so the cursor is released; errors while closing are
        	// swallowed.
        	try { if (cursor != null && !cursor.isClosed()) cursor.close(); } catch (Exception e) { }
        }
    }

    /**
     * Unlike load(String), the article ID is not checked first; both IDs are bound through
     * String.valueOf, so a null becomes the text "null".
     */
    public void load(String artiklID, String statID) throws Exception {
		reset();
		Cursor cursor = null;
        try {
            cursor = DBase.db.rawQuery(
            		String.format("SELECT * FROM %s WHERE Artikl_ID = ? AND Stat_ID = ?", TBL_NAME),
            		new String[]{String.valueOf(artiklID), String.valueOf(statID)});
            // no rate for the given state - fall back to the default (empty) state
            if (cursor.getCount() == 0) {
            	// The first cursor must be closed here, because the variable is reassigned and the
            	// finally block only sees the second cursor.
            	cursor.close();
            	cursor = DBase.db.rawQuery(
                		String.format("SELECT * FROM %s WHERE Artikl_ID = ? AND Stat_ID = '00000000-0000-0000-0000-000000000000'", TBL_NAME),
                		new String[]{String.valueOf(artiklID)});
            }
            // Only the first row is used if several match.
            if (cursor.moveToFirst()) 
                load(cursor);
        } finally {
        	try { if (cursor != null && !cursor.isClosed()) cursor.close(); } catch (Exception e) { }
        }
    }

    public void load(Cursor cursor) {
        reset();
		// The cursor must already sit on a row; otherwise the object keeps its defaults.
		if (cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast())
			return;
        id = DBase.getString(cursor, "ID"); 
        artiklID = DBase.getString(cursor, "Artikl_ID"); 
        statID = DBase.getString(cursor, "Stat_ID");
        druhSazbyDPH = DBase.getInt(cursor, "DruhSazbyVystup");
        povahaID = DBase.getString(cursor, "PovahaSazbyVystup_ID");
    }

	public void loadFromXML(XmlPullParser parser) throws Exception {
		reset();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attrName = parser.getAttributeName(i);
            String attrValue = parser.getAttributeValue(i);
            // Names match case-insensitively and unknown attributes are ignored; a non-integer
            // DruhSazbyVystup makes Integer.parseInt throw.
            if (attrName.equalsIgnoreCase("ID")) id = attrValue;
            else if (attrName.equalsIgnoreCase("Artikl_ID")) artiklID = attrValue;
            else if (attrName.equalsIgnoreCase("Stat_ID")) statID = attrValue;
            else if (attrName.equalsIgnoreCase("DruhSazbyVystup")) druhSazbyDPH = Integer.parseInt(attrValue);
            else if (attrName.equalsIgnoreCase("PovahaSazbyVystup_ID")) povahaID= attrValue;
        }
        // The check comes after the loop, so a missing ID throws with the other fields already
        // filled.
        if (!GM.isGuidValid(id))
        	throw new Exception(String.format("Internal ERROR: %s ID not specified", TBL_NAME));
	}
	
}
