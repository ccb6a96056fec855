/*
 * Holds one stock row of the Zasoba table, keyed by a warehouse and article pair, and moves it
 * between SQLite (through DBase.db), the object's public fields and XML. Constructors delegate to
 * reset, copyFrom or one of the load overloads. Every load first calls reset, so a lookup that
 * finds nothing leaves the fields at their reset values. save writes the fields back by updating
 * the row by ID or inserting it. updateOrCreateNew and getZasobaID work on the table directly
 * through SQL, without an instance.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class OZasoba {
	public String id;
	public String skladID;
	public String artiklID;
	public String vychoziSkPozID;
	public String skupinaID;
	public double nakCena;
	public double mnozstvi;
	public double objednano;
	public double rezervovano;
	public boolean vydejDoMinusu;
	
	public boolean newOrEdited = false; // modifikovane data, ktere musi byt odeslane
	
	public final static String TBL_NAME = "Zasoba";
	
	
	//
	// construct/parse/serialize
	//
	public OZasoba() {
		reset();
	}
	/**
	 * Copies field by field; a null source gives the same state as the no-argument constructor.
	 */
	public OZasoba(final OZasoba src) {
		copyFrom(src);
	}
	public OZasoba(final String zasobaID) {
		load(zasobaID);
	}
	public OZasoba(final String skladID, final String artiklID) {
		load(skladID, artiklID);
	}
	
	public boolean isValid() {
		return GM.isGuidValid(id);
	}
	
	public void reset() {
		id = "";
		skladID = "";
		artiklID = "";
		vychoziSkPozID = "";
		skupinaID = "";
		nakCena = 0.0;
		mnozstvi = 0.0;
		objednano = 0.0;
		rezervovano = 0.0;
		vydejDoMinusu = false;
		newOrEdited = false;
	}
	
	public void copyFrom(final OZasoba src) {
		if (src == null) reset(); else {
			id = src.id;
			skladID = src.skladID;
			artiklID = src.artiklID;
			vychoziSkPozID = src.vychoziSkPozID;
			skupinaID = src.skupinaID;
			nakCena = src.nakCena;
			mnozstvi = src.mnozstvi;
			objednano = src.objednano;
			rezervovano = src.rezervovano;
			vydejDoMinusu = src.vydejDoMinusu;
			newOrEdited = src.newOrEdited;
		}		
	}
	
	//
	// DB access
	//	 
	public void load(final String zasobaID) {
		reset();
		
		// With an id that GM.isGuidValid rejects, no query runs and the object stays reset.
		if (!GM.isGuidValid(zasobaID)) return;

		Cursor c = null;
		try {
			c = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE ID = '%s'", TBL_NAME, zasobaID), null);
			// Only the first matching row is read; load(Cursor) relies on this moveToFirst having
			// positioned the cursor.
			if (c.moveToFirst())
				load(c);
		} finally {
			try {
				if (c != null && !c.isClosed()) c.close();
			} catch (Exception e) { }
		}		
	}

	public void load(final String skladID, final String artiklID) {
		reset();
				
		// Both ids must pass GM.isGuidValid before the table is searched by its Sklad and Artikl
		// columns.
		if (!GM.isGuidValid(skladID) || !GM.isGuidValid(artiklID)) return;

		Cursor c = null;
		try {
			c = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE Sklad = '%s' AND Artikl = '%s'", TBL_NAME, skladID, artiklID), null);
			if (c.moveToFirst())
				load(c);			
		} finally {
			try {
				if (c != null && !c.isClosed()) c.close();
			} catch (Exception e) { }			
		}		
	}
	
	public void load(final Cursor c) {
		reset();
		
		// The cursor must already sit on a row, because this method never moves it; a closed or
		// unpositioned cursor leaves the reset values.
		if (c.isClosed() || c.isBeforeFirst() || c.isAfterLast()) return;
		
		id = DBase.getString(c, "ID");
		skladID = DBase.getString(c, "Sklad");
		artiklID = DBase.getString(c, "Artikl");
		vychoziSkPozID = DBase.getString(c, "VychoziSkPozice");
		skupinaID = DBase.getString(c, "Skupina");
		nakCena = DBase.getDouble(c, "NakupniCena");
		mnozstvi = DBase.getDouble(c, "Mnozstvi");
		objednano = DBase.getDouble(c, "Objednano");
		rezervovano = DBase.getDouble(c, "Rezervovano");
		vydejDoMinusu = DBase.getBool(c, "VydejDoMinusu");
		newOrEdited = DBase.getBool(c, "NewOrEdited");
	}
	
	/**
	 * Tries an UPDATE by ID first and falls back to an INSERT when the id is invalid or no row
	 * matched. This lets an object whose ID came from outside, such as from loadFromXML, be stored
	 * under that same ID. insertOrThrow raises an exception on a failed insert, and that exception
	 * reaches the caller.
	 */
	public void save() throws Exception {
		final ContentValues cv = new ContentValues();
		
		cv.put("Sklad", DBase.dbGuid(skladID));
		cv.put("Artikl", DBase.dbGuid(artiklID));
		cv.put("VychoziSkPozice", DBase.dbGuid(vychoziSkPozID));
		cv.put("Skupina", DBase.dbGuid(skupinaID));
		cv.put("NakupniCena", nakCena);
		cv.put("Mnozstvi", mnozstvi);
		cv.put("Objednano", objednano);
		cv.put("Rezervovano", rezervovano);
		cv.put("VydejDoMinusu", vydejDoMinusu);
		// A record whose id is still invalid at this point will be inserted, so it is always
		// flagged for sending; a record with a valid id keeps its own flag.
		cv.put("NewOrEdited", GM.isGuidValid(id) ? newOrEdited : true); // nova zasoba na klientovi taky musi byt poslana
		
		boolean created = false;
		
		if (GM.isGuidValid(id)) {
			int cnt = DBase.db.update(TBL_NAME, cv, "ID=?", new String[]{ id });
			// created here means only that an existing row was updated, so the insert branch is
			// skipped.
			if (cnt > 0) created = true;
		}
		
		if (!created) {
			if (!GM.isGuidValid(id))
				id = GM.newGuid();
			// ID is added only for the insert, because the update finds the row by it through the
			// where clause.
			cv.put("ID", id);
			DBase.db.insertOrThrow(TBL_NAME, null, cv);
		}
	}

	/**
	 * Return expected quantity: current quantity minus reserved plus ordered.
	 */
	public double getPredpokladaneMnozstvi() {
		// Example: mnozstvi 10, rezervovano 3 and objednano 5 give 10 - 3 + 5 = 12.
		return mnozstvi - rezervovano + objednano;
	}
	
	/**
	 * Find or create Zasoba record and returns its ID 
	 */
	public static String updateOrCreateNew(final String skladID, final String artiklID, final double qty) {
		// An existing row gets qty added in SQL, and a qty of 0 issues no statement. A missing row
		// is inserted with Mnozstvi = qty, other quantities 0 and NewOrEdited 0, unlike save.
		// Example: an existing Mnozstvi of 5 with qty -2 runs "Mnozstvi + (-2.0)", giving 3; the
		// parentheses keep a negative number valid SQL.
		String id = "";
		Cursor c = null;
		try { 
			String sql = "";
			
			c = DBase.db.rawQuery(String.format("SELECT ID From Zasoba WHERE Sklad = '%s' AND Artikl = '%s'", skladID, artiklID), null);
			
			if (c.moveToFirst()) {
				id = DBase.getString(c, 0);
				if (qty != 0) sql = String.format("UPDATE Zasoba SET Mnozstvi = Mnozstvi + (%s) WHERE ID = '%s'", Double.toString(qty), id);
			} else {
				id = GM.newGuid();
				sql = String.format("INSERT INTO Zasoba (ID, Sklad, Artikl, NakupniCena, Mnozstvi, Objednano, Rezervovano, VydejDoMinusu, NewOrEdited) VALUES ('%s', '%s', '%s', 0, %s, 0, 0, 0, 0)", id, skladID, artiklID, Double.toString(qty));
			}
			
			// The cursor is closed before execSQL runs, and the isClosed check in finally prevents
			// a second close.
			c.close();

			if (!TextUtils.isEmpty(sql)) 
				DBase.db.execSQL(sql);
			
		} finally {
			try {
				if (c != null && !c.isClosed()) c.close();
			} catch (Exception e) {
				
			} 
		}
		
		return id;
	}
    
	/**
	 * Find ZasobaID from skladID and artiklID 
	 */
	public static String getZasobaID(final String skladID, final String artiklID) {
		return getZasobaID(skladID, artiklID, false);
	}
	
	/**
	 * Find ZasobaID from skladID and artiklID 
	 */
	public static String getZasobaID(final String skladID, final String artiklID, boolean create) {
		// Returns null for an invalid id, but an empty string when no row exists and create is
		// false.
		if (!GM.isGuidValid(skladID) || !GM.isGuidValid(artiklID)) return null;
		String id = "";
		Cursor c = null;
		try { 
			c = DBase.db.rawQuery(String.format("SELECT ID From Zasoba WHERE Sklad = '%s' AND Artikl = '%s'", skladID, artiklID), null);
			if (c.moveToFirst())
				id = DBase.getString(c, 0);
			else if (create) {
				id = GM.newGuid();
				// The new row has every quantity at zero and NewOrEdited 0.
				DBase.db.execSQL(String.format("INSERT INTO Zasoba (ID, Sklad, Artikl, NakupniCena, Mnozstvi, Objednano, Rezervovano, VydejDoMinusu, NewOrEdited) VALUES ('%s', '%s', '%s', 0, 0, 0, 0, 0, 0)", id, skladID, artiklID));				
			}
		} finally {
			try {
				if (c != null && !c.isClosed()) c.close();
			} catch (Exception e) {
				
			} 
		}
		return id;
	}
	
	//
	// XML import / export
	//
	private final static String XML_ZASOBA = "Zasoba";
	
	/**
	 * Only ID, Sklad, Artikl and VychoziSkPozice are written, each through GM.addXmlElement;
	 * quantities, price and flags are not exported. endTag takes the serializer's current name and
	 * namespace, so it closes whatever element is open at that moment.
	 */
	public void saveToXML(final XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
		final String NAMESPACE = "";
		
		s.startTag(NAMESPACE, XML_ZASOBA);
		//attributes
			GM.addXmlElement(s, "ID", id);
			GM.addXmlElement(s, "Sklad", skladID);
			GM.addXmlElement(s, "Artikl", artiklID);
			GM.addXmlElement(s, "VychoziSkPozice", vychoziSkPozID);
		s.endTag(s.getNamespace(), s.getName()); 			
	} 

	public void loadFromXML(final XmlPullParser p) throws Exception { 
		reset();

		// Attribute names match case-insensitively; unknown attributes, NakupniCena among them,
		// are ignored, so nakCena stays 0.0 and newOrEdited stays false.
		for (int i=0; i < p.getAttributeCount(); i++) {
            final String name = p.getAttributeName(i);
            final String value = p.getAttributeValue(i);
            				
			if (name.equalsIgnoreCase("ID")) {
				id = value;
			} else if (name.equalsIgnoreCase("Sklad")) {		
				skladID = value;
			} else if (name.equalsIgnoreCase("Artikl")) {		
				artiklID = value;
			} else if (name.equalsIgnoreCase("VychoziSkPozice")) {		
				vychoziSkPozID = value;
			} else if (name.equalsIgnoreCase("Skupina")) {		
				skupinaID = value;
			} else if (name.equalsIgnoreCase("Mnozstvi")) {
				mnozstvi = GM.parseQty(value);
			} else if (name.equalsIgnoreCase("Objednano")) {
				objednano = GM.parseQty(value);
			} else if (name.equalsIgnoreCase("Rezervovano")) {
				rezervovano = GM.parseQty(value);
			} else if (name.equalsIgnoreCase("VydejDoMinusu")) {
				// Any value other than "true", in any letter case, gives false.
				vydejDoMinusu = value.equalsIgnoreCase("true");
			} 
		}
		// Runs after all attributes are read; a missing or invalid ID fails the whole import of
		// this element.
		if (!GM.isGuidValid(id)) throw new Exception(String.format("Internal ERROR: %s ID not specified", TBL_NAME));
	}
}
