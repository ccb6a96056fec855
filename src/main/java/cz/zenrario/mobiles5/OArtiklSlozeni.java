/*
 * Holds one component row of the ArtiklSlozeni table: the component article, price list,
 * warehouse, the whole and component counts, three flags and an order number. It is filled by ID,
 * by parent article plus component, from a positioned cursor or from XML attributes, and every
 * path calls reset first, so defaults survive when no row or attribute supplies a value. The
 * parent article appears only as a query filter and is kept in no field. isValid reports whether
 * an ID was read.
 */
package cz.zenrario.mobiles5;

import android.database.Cursor;

import org.xmlpull.v1.XmlPullParser;

public class OArtiklSlozeni {
    private static final String TBL_NAME = "ArtiklSlozeni";

    public String id;
    public String artiklPrvekID;
    public String cenikID;
    public String skladID;
    public double pocetCelek;
    public double pocetPrvek;
    public boolean ignorovatPomer;
    public boolean zobrazovatNaVystupu;
    public boolean vratka;
    public int poradi;
    
    public OArtiklSlozeni() {
        reset();
    }
    
    public OArtiklSlozeni(String id) {
        load(id);
    }
    
    public OArtiklSlozeni(String artiklID, String artiklPrvekID) {
		load(artiklID, artiklPrvekID);
	}
    
    public OArtiklSlozeni(OArtiklSlozeni src) {
		copyFrom(src);
	}
    
    public OArtiklSlozeni(Cursor cursor) {
        load(cursor);
    }
    
    public boolean isValid() {
        return GM.isGuidValid(id);
    }
    
    public void reset() {
        id = "";
        artiklPrvekID = "";
        cenikID = "";
        skladID = "";
        // Both counts default to 1, a one-to-one ratio, and poradi also starts at 1.
        pocetCelek = 1;
        pocetPrvek = 1;
        ignorovatPomer = false;
        zobrazovatNaVystupu = false;
        vratka = false;
        poradi = 1;
    } 

	/**
	 * Copies every field, so later changes to src's fields do not reach this object; a null src
	 * resets instead.
	 */
	public void copyFrom(OArtiklSlozeni src) {
		if (src == null)
			reset();
		else {
			id = src.id;
	        artiklPrvekID = src.artiklPrvekID;
	        cenikID = src.cenikID;
	        skladID = src.skladID;
	        pocetCelek = src.pocetCelek;
	        pocetPrvek = src.pocetPrvek;
	        ignorovatPomer = src.ignorovatPomer;
	        zobrazovatNaVystupu = src.zobrazovatNaVystupu;
	        vratka = src.vratka;
	        poradi = src.poradi;
		}
	} 

    public void load(String id) { 
		reset();
		if (!GM.isGuidValid(id))
			return;
        Cursor cursor = null;
        try {
            cursor = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE ID = '%s'", TBL_NAME, id), null);
            if (cursor.moveToFirst()) 
                load(cursor);
        } finally {
        	try { if (cursor != null && !cursor.isClosed()) cursor.close(); } catch (Exception e) { }
        }
    }

    public void load(String artiklID, String artiklPrvekID) { 
		reset();
		// Only the parent ID is checked; the component ID is bound through String.valueOf, so a
		// null becomes the text "null".
		if (!GM.isGuidValid(artiklID))
			return;
        Cursor cursor = null;
        try {
            cursor = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE Artikl = '%s' AND ArtiklPrvek = ?", TBL_NAME, artiklID),
            		new String[]{String.valueOf(artiklPrvekID)});
            // If the pair occurs more than once, the first matching row is used.
            if (cursor.moveToFirst()) 
                load(cursor);
        } finally {
        	try { if (cursor != null && !cursor.isClosed()) cursor.close(); } catch (Exception e) { }
        }
    }

    public void load(Cursor cursor) { 
        reset();
		// A closed cursor or one outside the rows leaves the reset defaults.
		if (cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast())
			return;
        id = DBase.getString(cursor, "ID");
        artiklPrvekID = DBase.getString(cursor, "ArtiklPrvek");
        cenikID = DBase.getString(cursor, "Cenik");
        skladID = DBase.getString(cursor, "Sklad");
        pocetCelek = DBase.getDouble(cursor, "PocetCelek");
        pocetPrvek = DBase.getDouble(cursor, "PocetPrvek");
        ignorovatPomer = DBase.getBool(cursor, "IgnorovatPomer");
        zobrazovatNaVystupu = DBase.getBool(cursor, "ZobrazovatNaVystupu");
        vratka = DBase.getBool(cursor, "Vratka");
        poradi = DBase.getInt(cursor, "Poradi");
    }
	
	public void loadFromXML(XmlPullParser parser) throws Exception {
		reset();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attrName = parser.getAttributeName(i);
            String attrValue = parser.getAttributeValue(i);
            // Flags become true only for the text "true" in any case, so "1" gives false; counts
            // accept a decimal comma, and a non-integer Poradi makes parseInt throw.
            if (attrName.equalsIgnoreCase("ID")) id = attrValue;
            else if (attrName.equalsIgnoreCase("ArtiklPrvek")) artiklPrvekID = attrValue;
            else if (attrName.equalsIgnoreCase("Cenik")) cenikID = attrValue;
            else if (attrName.equalsIgnoreCase("Sklad")) skladID = attrValue;
            else if (attrName.equalsIgnoreCase("PocetCelek")) pocetCelek = Double.parseDouble(attrValue.replace(',', '.'));
            else if (attrName.equalsIgnoreCase("PocetPrvek")) pocetPrvek = Double.parseDouble(attrValue.replace(',', '.'));
            else if (attrName.equalsIgnoreCase("IgnorovatPomer")) ignorovatPomer = attrValue.equalsIgnoreCase("true");
            else if (attrName.equalsIgnoreCase("ZobrazovatNaVystupu")) zobrazovatNaVystupu = attrValue.equalsIgnoreCase("true");
            else if (attrName.equalsIgnoreCase("Vratka")) vratka = attrValue.equalsIgnoreCase("true");
            else if (attrName.equalsIgnoreCase("Poradi")) poradi = Integer.parseInt(attrValue);
        }
        // The ID check follows the loop, so a missing ID throws only after every other attribute
        // has been parsed.
        if (!GM.isGuidValid(id))
        	throw new Exception(String.format("Internal ERROR: %s ID not specified", TBL_NAME));
	}
	
}
