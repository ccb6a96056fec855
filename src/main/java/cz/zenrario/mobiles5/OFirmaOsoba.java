/*
 * Holds one person row from the FirmaOsoba table, linked to an OFirma and carrying a nested
 * OFirmaOsobaFunkce. Records come from the database by id or cursor, from the attributes of an XML
 * start tag, or from another instance, and go back to the database by update or insert and out as
 * XML child elements. The newOrEdited flag marks rows changed locally; saving a new row sets it,
 * and loadFromXML leaves such rows untouched. Each constructor creates funkce first, because
 * reset, load and copyFrom all work on it in place.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class OFirmaOsoba {

	public final static String TBL_NAME = "FirmaOsoba";

	/**
	 * Created once per instance and never replaced; copyFrom and load change its contents, so two
	 * persons never share one funkce object.
	 */
	public OFirmaOsobaFunkce funkce;
	public String id;
	public String jmeno;
	public String prijmeni;
	public String nazev;
	public String adresaNazev;
	public String adresaUlice;
	public String adresaMisto;
	public String adresaPsc;
	public String adresaStatKod;	
	public String tel1Cislo;
	public String email;
	public String poznamka;
	/**
	 * Set for rows created or changed locally; new rows are always saved with true, and such rows
	 * are not overwritten by loadFromXML.
	 */
	public boolean newOrEdited;
	/**
	 * Soft-delete flag written as a column and as XML "1" or "0"; the row itself is kept.
	 */
	public boolean deleted;
	
	public OFirmaOsoba() {
		funkce = new OFirmaOsobaFunkce();
		reset();
	}
	public OFirmaOsoba(String id) {
		funkce = new OFirmaOsobaFunkce();
		load(id);		
	}
	public OFirmaOsoba(Cursor reader) {
		funkce = new OFirmaOsobaFunkce();
		load(reader);
	}
	public OFirmaOsoba(OFirmaOsoba src) {
		funkce = new OFirmaOsobaFunkce();
		copyFrom(src);
	}
	
	public boolean isValid() {
		return GM.isGuidValid(id);
	}
	
	public void reset() {		
        id = "";
        jmeno = "";
        prijmeni = "";
        nazev = "";
        adresaNazev = "";
        adresaUlice = "";
        adresaMisto = "";
        adresaPsc = "";
        adresaStatKod = "";        
        tel1Cislo = "";
        email = "";
        funkce.reset();
        poznamka = "";
        newOrEdited = false;
        deleted = false;  
	}

	/**
	 * A null source behaves like reset. Strings are shared references, which is harmless as they
	 * are immutable, while funkce is copied field by field.
	 */
	public void copyFrom(OFirmaOsoba src) {
		if (src == null)
			reset();
		else {
			id = src.id;
	        jmeno = src.jmeno;
	        prijmeni = src.prijmeni;
	        nazev = src.nazev;
	        adresaNazev = src.adresaNazev;
	        adresaUlice = src.adresaUlice;
	        adresaMisto = src.adresaMisto;
	        adresaPsc = src.adresaPsc;
	        adresaStatKod = src.adresaStatKod;        
	        tel1Cislo = src.tel1Cislo;
	        email = src.email;
	        funkce.copyFrom(src.funkce);
	        poznamka = src.poznamka;        
	        newOrEdited = src.newOrEdited;
	        deleted = src.deleted;
		}
	}	

	/**
	 * TextUtils.equals treats two nulls as equal. funkce is compared by id only, so differing kod
	 * or nazev with the same id still count as equal.
	 */
	public boolean equalsContent(OFirmaOsoba src) {
		if (src == null)
			return false;
		return  TextUtils.equals(id, src.id) &&
				TextUtils.equals(jmeno, src.jmeno) &&
				TextUtils.equals(prijmeni, src.prijmeni) && 
				TextUtils.equals(nazev, src.nazev) && 
				TextUtils.equals(adresaNazev, src.adresaNazev) &&
				TextUtils.equals(adresaUlice, src.adresaUlice) &&
				TextUtils.equals(adresaMisto, src.adresaMisto) &&
				TextUtils.equals(adresaPsc, src.adresaPsc) &&
				TextUtils.equals(adresaStatKod, src.adresaStatKod) &&
				TextUtils.equals(tel1Cislo, src.tel1Cislo) &&				
				TextUtils.equals(email, src.email) &&
				TextUtils.equals(funkce.id, src.funkce.id) &&						
				TextUtils.equals(poznamka, src.poznamka) &&
				newOrEdited == src.newOrEdited &&
				deleted == src.deleted;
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
			// Closed here already, so the finally block finds it closed and skips the second
			// close.
			reader.close();
		} finally {
			try { if (reader != null && !reader.isClosed()) reader.close(); } catch (Exception ignored) {};
		}
	}	
	
	public void load(Cursor reader) {
		reset();

		if (reader.isClosed() || reader.isBeforeFirst() || reader.isAfterLast())
			return;

		id = DBase.getString(reader, "ID");		
        jmeno = DBase.getString(reader, "Jmeno");
        prijmeni = DBase.getString(reader, "Prijmeni");
        nazev = DBase.getString(reader, "Nazev");
        adresaNazev = DBase.getString(reader, "AdresaNazev");
        adresaUlice = DBase.getString(reader, "AdresaUlice");
        adresaMisto = DBase.getString(reader, "AdresaMisto");
        adresaPsc = DBase.getString(reader, "AdresaPsc");
        adresaStatKod = DBase.getString(reader, "AdresaStatKod");
        tel1Cislo = DBase.getString(reader, "Tel1Cislo");        
        email = DBase.getString(reader, "Email");
        // The Funkce column holds only the GUID; funkce.load queries its own table for the full
        // row and stays reset when the GUID is invalid or not found.
        funkce.load(DBase.getString(reader, "Funkce"));
        poznamka = DBase.getString(reader, "Poznamka");
        newOrEdited = DBase.getBool(reader, "NewOrEdited");
        deleted = DBase.getBool(reader, "Deleted");        
	}
	
	public void save(OFirma firma) throws Exception {
		// A row never saved (no valid id) that is already marked deleted is not written at all.
		if (!isValid() && deleted)
			return;	
			
		ContentValues values = new ContentValues();
		values.put("Firma", DBase.dbGuid(firma.id));
		values.put("Jmeno", jmeno);
		values.put("Prijmeni", prijmeni);
		values.put("Nazev", nazev);
		values.put("AdresaNazev", adresaNazev);
		values.put("AdresaUlice", adresaUlice); 
		values.put("AdresaMisto", adresaMisto);
		values.put("AdresaPsc", adresaPsc);
		values.put("AdresaStatKod", adresaStatKod);
		values.put("Tel1Cislo", tel1Cislo);
		values.put("Email", email);
		values.put("Funkce", DBase.dbGuid(funkce.id));
		values.put("Poznamka", poznamka);
		// A record without a valid id is new, so it is stored as changed locally; existing rows
		// keep their flag.
		values.put("NewOrEdited", GM.isGuidValid(id) ? newOrEdited : true);
		values.put("Deleted", deleted);
					
		// Update is tried first when the id is valid; insert follows when the id is invalid or no
		// row matched. Example: id "" gets a fresh GUID and is inserted; a valid id with no row is
		// inserted under that same id.
		if (!GM.isGuidValid(id) || DBase.db.update(TBL_NAME, values, "ID=?", new String[] { id }) <= 0) {
			if (!GM.isGuidValid(id))
				this.id = GM.newGuid();		
			
			// ID goes into the values only for the insert; the update matches by the where clause
			// instead.
			values.put("ID", id);
			DBase.db.insertOrThrow(TBL_NAME, null, values);										
		}
	}
	
	@Override
	public String toString() {
		// Returns only nazev, so a person with just jmeno and prijmeni shows as an empty string.
		return nazev;
	}
	
	public void saveToXML(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {

		try {			
		
	    	// Writes fields as child elements; newOrEdited is not written, so the flag stays
	    	// local.
	    	serializer.startTag("", "Osoba");

	    	GM.addXmlElement(serializer, "ID", id);
	    	GM.addXmlElement(serializer, "Jmeno", jmeno);
	    	GM.addXmlElement(serializer, "Prijmeni", prijmeni);
	    	GM.addXmlElement(serializer, "Nazev", nazev);
	    	GM.addXmlElement(serializer, "AdresaNazev", adresaNazev);
	    	GM.addXmlElement(serializer, "AdresaUlice", adresaUlice);
	    	GM.addXmlElement(serializer, "AdresaMisto", adresaMisto);
	    	GM.addXmlElement(serializer, "AdresaPsc", adresaPsc);
	    	GM.addXmlElement(serializer, "AdresaStatKod", adresaStatKod);
	    	GM.addXmlElement(serializer, "Tel1Cislo", tel1Cislo);
	    	GM.addXmlElement(serializer, "Email", email);
	    	GM.addXmlElement(serializer, "Funkce", funkce.id);
	    	GM.addXmlElement(serializer, "Poznamka", poznamka);
	    	GM.addXmlElement(serializer, "Deleted", deleted ? "1" : "0");

	    	serializer.endTag(serializer.getNamespace(), serializer.getName());
		
		} finally {

		}		
	}

	
    /**
     * Reads fields from attributes of the current start tag. A first pass finds ID and loads the
     * stored row, so attributes left out keep their stored values; a stored row marked newOrEdited
     * is kept as is and the XML is dropped. A second pass overwrites each field present. deleted
     * and newOrEdited are never read from XML; they keep the loaded values, or false when no row
     * exists.
     */
    public void loadFromXML(XmlPullParser parser) throws Exception {
	        
    	reset();
    	
        //ID musi byt v Attribute
        for (int i=0; i < parser.getAttributeCount(); i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if (name.equalsIgnoreCase("ID")) {
                // load resets first; with no matching row the id stays empty until the second pass
                // copies it from the attribute.
                load(value);
                if (isValid() && newOrEdited) //zaznam uz byl zmenen na tablete?
                    return;
                break;
            }
        }
        
        for (int i=0; i < parser.getAttributeCount(); i++) {
                        
        	String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            
            if (name.equalsIgnoreCase("ID"))
            	id = value;
            else if (name.equalsIgnoreCase("Jmeno"))
            	jmeno = value;
            else if (name.equalsIgnoreCase("Prijmeni"))
            	prijmeni = value;
            else if (name.equalsIgnoreCase("Nazev"))
            	nazev = value;
            else if (name.equalsIgnoreCase("AdresaNazev"))
            	adresaNazev = value;
            else if (name.equalsIgnoreCase("AdresaUlice")) 
            	adresaUlice = value;
            else if (name.equalsIgnoreCase("AdresaMisto"))
            	adresaMisto = value;
            else if (name.equalsIgnoreCase("AdresaPsc"))
            	adresaPsc = value;
            else if (name.equalsIgnoreCase("AdresaStatKod")) 
            	adresaStatKod = value;
            else if (name.equalsIgnoreCase("Tel1Cislo"))
            	tel1Cislo = value;
            else if (name.equalsIgnoreCase("Email"))
            	email = value;
            else if (name.equalsIgnoreCase("Funkce"))
            	funkce.load(value);
            else if (name.equalsIgnoreCase("Poznamka"))
            	poznamka = value; 
        }
        
        // Example: no ID attribute leaves id "" after both passes, so this throws.
        if (!GM.isGuidValid(id))
        	throw new Exception(String.format("Internal ERROR: %s ID not specified", TBL_NAME));
    }	
}
