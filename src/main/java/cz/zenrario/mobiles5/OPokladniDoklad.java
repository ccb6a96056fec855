/*
 * Holds one row of the PoklDoklad table in public fields and moves it between the local database,
 * Android ContentValues and an XML serializer. Every constructor goes through reset or one of the
 * load overloads. Each load first calls reset, so a missing or unreadable row leaves default
 * values. load(String) queries by id and hands the first row to load(Cursor). save inserts under a
 * newly generated id when the current id fails the GUID check, and otherwise updates the existing
 * row. saveToXML writes the same columns plus looked-up names and a nested EET receipt element.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;
import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlSerializer;

/** Class representing PoklDoklad table (Pokladni doklady a Ostatni platby) */

public class OPokladniDoklad { 
	/**
	 * Stays empty until load or the first save fills it; isValid and save both test it to tell a
	 * stored record from a new one.
	 */
	public String         id; 
	public String         skupinaS5ID; 
	public String         ciselnaRadaS5ID; 
	public int            cisloRadyS5; 
	public OMenu          fromMenu = new OMenu(); 
	public int            typDokladu; 
	public String         nazev; 
	public String         cisloDokladu;
	public String         parovaciSymbol; 
	public String         EETUctenkaID; 
	/**
	 * load sets only this object's id; fillFromHrazenyDoklad reads its other fields as they stand.
	 */
	public OHrazenyDoklad hrazenyDoklad = new OHrazenyDoklad();
	public String         vystavilID; 
	/**
	 * Both calendars are changed in place by setTimeInMillis, never replaced, so any reference
	 * held elsewhere sees later loads and resets.
	 */
	public GregorianCalendar datumVytvoreni = new GregorianCalendar(); 
	public GregorianCalendar datumUcPripadu = new GregorianCalendar(); 
	public OFirma         odberatel = new OFirma(); 
	public String         prKontID; 
	public String         strediskoID; 
	public String         zakazkaID; 
	public String         cinnostID; 
	public double         castka; 
	public String         poznamka; 
	/**
	 * Stored and loaded with the row but not written by saveToXML.
	 */
	public boolean        uploaded; 

	/** Constructs an empty object */
	public OPokladniDoklad() { 
		reset(); 
	} 

	/** Constructs an initialized object 
	@param c Cursor record of corresponding database row  
	*/
	public OPokladniDoklad(Cursor c) { 
		load(c); 
	} 

	/** Constructs an initialized object 
	@param id UniqueIdentifier of corresponding database row 
	*/
	public OPokladniDoklad(String id) { 
		load(id); 
	} 

	/** Returns true if id is a valid GUID */
	public boolean isValid() { 
		return GM.isGuidValid(id); 
	} 

	/** Clears object data */
	public void reset() { 
		id = ""; 
		skupinaS5ID = ""; 
		ciselnaRadaS5ID = ""; 
		cisloRadyS5 = 0; 
		fromMenu.reset(); 
		typDokladu = 0; 
		nazev = ""; 
		cisloDokladu = "";
		parovaciSymbol = ""; 
		EETUctenkaID = ""; 
		hrazenyDoklad.reset(); 
		// Issuer, centre, job and activity default from CoApp shared state, so CoApp.user,
		// stredisko, zakazka and cinnost must be set before any constructor runs, because every
		// constructor calls reset.
		vystavilID = CoApp.user.id; 
		datumVytvoreni.setTimeInMillis( System.currentTimeMillis() ); 
		datumUcPripadu.setTimeInMillis( System.currentTimeMillis() ); 
		odberatel.reset();  
		prKontID = ""; 
		strediskoID = CoApp.stredisko.id; 
		zakazkaID = CoApp.zakazka.id; 
		cinnostID = CoApp.cinnost.id; 
		castka = 0; 
		poznamka = ""; 
		uploaded = false; 
	} 

	/** Loads data from database record identified by id. 
	If id is not valid, no data is loaded */
	public void load(String id) { 
		reset(); 

		// An invalid id leaves the reset state, including the CoApp defaults, rather than blank
		// fields.
		if (!GM.isGuidValid(id)) 
			return; 

		Cursor c = null; 
		try { 
			// The id is formatted straight into the SQL text; this is reached only after the GUID
			// check above passes.
			c = DBase.db.rawQuery(String.format(
					"SELECT * FROM PoklDoklad WHERE ID = '%s'", 
					id), null); 

			// With no matching row the fields keep their reset values.
			if (c.moveToFirst()) 
				load(c); 
		} 
		finally { 
			try { 
				// Closing in finally releases the cursor even if load(Cursor) throws; any error
				// from close itself is swallowed.
				if (c != null && !c.isClosed()) 
					c.close();
			} 
			catch(java.lang.Exception e) {} 
		} 
	} 

	/** Load data from a cursor */
	public void load(Cursor cursor) { 
		reset(); 

		// The cursor must sit on a row; a closed cursor, or one before the first or after the last
		// row, leaves the reset state.
		if (cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) 
			return; 

		id               = DBase.getString(cursor, "ID"); 
		skupinaS5ID      = DBase.getString(cursor, "SkupinaDokladu_ID");  
		ciselnaRadaS5ID  = DBase.getString(cursor, "CiselnaRadaS5_ID"); 
		cisloRadyS5      = DBase.getInt(cursor, "CisloRadyS5"); 
		fromMenu.load(DBase.getString(cursor, "FromMenu"));  
		typDokladu       = DBase.getInt(cursor, "TypDokladu"); 
		nazev            = DBase.getString(cursor, "Nazev"); 
		cisloDokladu     = DBase.getString(cursor, "Cislo"); 
		parovaciSymbol   = DBase.getString(cursor, "ParovaciSymbol"); 
		EETUctenkaID     = DBase.getString(cursor, "EETUctenka"); 
		// Only the linked document's id is set here; its own fields are not loaded.
		hrazenyDoklad.id = DBase.getString(cursor, "HradiDoklad"); 
		vystavilID       = DBase.getString(cursor, "Vystavil"); 
		datumVytvoreni.setTimeInMillis( DBase.getTimeInMillis(cursor, "DatumVytvoreni") ); 
		datumUcPripadu.setTimeInMillis( DBase.getTimeInMillis(cursor, "DatumDokladu") ); 
		odberatel.load(DBase.getString(cursor, "Firma"));  
		prKontID         = DBase.getString(cursor, "Predkontace");   
		strediskoID      = DBase.getString(cursor, "Stredisko");   
		cinnostID        = DBase.getString(cursor, "Cinnost"); 
		zakazkaID        = DBase.getString(cursor, "Zakazka"); 
		castka           = DBase.getDouble(cursor, "CenaCelkem"); 
		poznamka         = DBase.getString(cursor, "Poznamka"); 
		uploaded         = DBase.getBool(cursor, "Uploaded")   ;

	} 

	/** Saves data in local mobiles database */
	public void save() throws Exception { 
		ContentValues v = new ContentValues(); 
		v.put("SkupinaDokladu_ID", DBase.dbGuid(skupinaS5ID));  
		v.put("CiselnaRadaS5_ID",  DBase.dbGuid(ciselnaRadaS5ID)); 
		v.put("CisloRadyS5",       cisloRadyS5); 
		v.put("FromMenu",          DBase.dbGuid(fromMenu.id));  
		v.put("TypDokladu",        typDokladu); 
		v.put("Nazev",             nazev); 
		v.put("Cislo",             cisloDokladu); 
		v.put("ParovaciSymbol",    parovaciSymbol); 
		v.put("EETUctenka",        DBase.dbGuid(EETUctenkaID)); 
		v.put("HradiDoklad",       DBase.dbGuid(hrazenyDoklad.id)); 
		v.put("Vystavil",          DBase.dbGuid(vystavilID)); 
		v.put("DatumVytvoreni",    DBase.dbTime(datumVytvoreni)); 
		v.put("DatumDokladu",      DBase.dbTime(datumUcPripadu)); 
		v.put("Firma",             DBase.dbGuid(odberatel.id));  
		v.put("Predkontace",       DBase.dbGuid(prKontID));   
		v.put("Stredisko",         DBase.dbGuid(strediskoID));   
		v.put("Zakazka",           DBase.dbGuid(zakazkaID));   
		v.put("Cinnost",           DBase.dbGuid(cinnostID)); 
		v.put("CenaCelkem",        castka); 
		v.put("Poznamka",          poznamka); 
		v.put("Uploaded",          uploaded);    

		// Insert or update is decided solely by whether id passes the GUID check.
		if (!isValid()) { 
			// If this is a new record we need unique id
			v.put("ID", id = GM.newGuid() ); 
			DBase.db.insertOrThrow("PoklDoklad", null, v); 
		} 
		else { 
			// update returns the count of changed rows; 0 means no row has this id, and the method
			// throws instead of inserting.
			if (0 >= DBase.db.update("PoklDoklad", v, "ID=?", new String[] {id}) ) 
				throw new Exception("Updating record in PoklDoklad failed!"); 
		} 
	} 

	/** Saves object to XML object. */
	public void saveToXML(XmlSerializer dom) throws IllegalArgumentException, IllegalStateException, IOException { 
		dom.startTag("", "PoklDoklad");

		GM.addXmlElement(dom, "ID", id); 
		GM.addXmlElement(dom, "SkupinaDokladu_ID", skupinaS5ID);  
		GM.addXmlElement(dom, "CiselnaRadaS5_ID", ciselnaRadaS5ID); 
		GM.addXmlElement(dom, "CisloRadyS5", String.format("%d", cisloRadyS5)); 
		GM.addXmlElement(dom, "FromMenu", fromMenu.id);  
		GM.addXmlElement(dom, "TypDokladu", String.format("%d", typDokladu)); 
		GM.addXmlElement(dom, "Nazev", nazev); 
		GM.addXmlElement(dom, "Cislo", cisloDokladu); 
		GM.addXmlElement(dom, "ParovaciSymbol", parovaciSymbol); 

		// The receipt is loaded by id and written as a nested element only when its id is a valid
		// GUID.
		if (GM.isGuidValid( EETUctenkaID)) {
			new OEETUctenka(EETUctenkaID).saveToXML(dom);
		}

		GM.addXmlElement(dom, "HradiDoklad", hrazenyDoklad.id); 

		GM.addXmlElement(dom, "Vystavil", vystavilID); 

		// Looks up the issuer's name with an extra database load; skipped when vystavilID is not a
		// valid GUID.
		if (GM.isGuidValid( vystavilID))
			GM.addXmlElement(dom, "VystavilNazev", new OUzivatel(vystavilID).nazev);
			
		GM.addXmlElement(dom, "DatumVytvoreni", GM.formatDateForXML(datumVytvoreni)); 
		GM.addXmlElement(dom, "DatumDokladu", GM.formatDateForXML(datumUcPripadu)); 
		GM.addXmlElement(dom, "Firma", odberatel.id);  

		if (GM.isGuidValid( odberatel.id))
			GM.addXmlElement(dom, "FirmaNazev", odberatel.nazev);

		GM.addXmlElement(dom, "Predkontace", prKontID);   
		GM.addXmlElement(dom, "Stredisko", strediskoID);   
		GM.addXmlElement(dom, "Zakazka", zakazkaID);   
		GM.addXmlElement(dom, "Cinnost", cinnostID);   
		GM.addXmlElement(dom, "CenaCelkem", GM.formatQty(castka, 4)); 
		GM.addXmlElement(dom, "Poznamka", poznamka); 

		// getNamespace and getName refer to the innermost open tag, so this closes PoklDoklad only
		// if the helper calls above leave no tag open.
		dom.endTag(dom.getNamespace(), dom.getName());
	} 

	/** Returns string representation of the object (typically name) */
	@Override
	public String toString() { 
		return nazev; 
	} 

	/** Fills Nazev, ParovaciSymbol and amount from HradiDoklad */
	public void fillFromHrazenyDoklad() { 
		// Example: a valid linked document numbered FV-15 gives nazev "Úhrada - <name from
		// CoApp.getDocName> (FV-15)", takes its variable symbol as the pairing symbol, and sets
		// castka to its remaining unpaid amount.
		if (hrazenyDoklad.isValid()) { 
			nazev = String.format("Úhrada - %s (%s)", 
					CoApp.getDocName(hrazenyDoklad.typDokladu), 
					hrazenyDoklad.cisloDokladu); 
			parovaciSymbol = hrazenyDoklad.variabilniSymbol; 
			castka = hrazenyDoklad.zbyvaKUhrade; 
		} 
		else { 
			// Clears the title and symbol but leaves castka unchanged.
			nazev = ""; 
			parovaciSymbol = ""; 
		} 
	} 
}
