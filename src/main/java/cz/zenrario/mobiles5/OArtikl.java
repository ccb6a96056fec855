/*
 * Holds one article row of the Artikl table with its composition lines and alternative barcodes,
 * and moves it between the local database, XML and in-memory copies. Both load methods start from
 * reset() and then fill the child lists with extra queries on ArtiklSlozeni and
 * ArtiklIdentifikace. save() updates or inserts the main row and then stores only new alternative
 * barcodes through OArtiklBC.save(). saveToXML() writes the article plus the identification rows
 * flagged NewOrEdited in the database. loadFromXML() merges incoming attributes over the stored
 * row unless that row carries local changes.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class OArtikl 
{
	public String id;                     /// Guid text - ID
	public String nadrazenyArtiklID;      /// Guid text - nadrazeny artikl 
	public String imgID;
	public String imgUrl;                 /// URL obrazku
	public String nazev;
	public String zkratka20;
	public String zkratka12;
	public String kod;
	public String PLU;
	public String katalog;
	public String altNazev;               /// alternativni nazev artiklu
	public String BC;                     /// carovy kod
	public String MJ;                     /// merna jednotka artiklu
	public String baleni;
	public String znacka;                 /// obchodni znacka 
	public String varianta;
	public String vyrobce;
	public String prodKlice;
	public String cinnosti;
	public double hmotnost;
	public int typArtiklu;
	public int typEvidence;
	public List<OArtiklSlozeni> arrSlozeni;     /// slozeni artiklu
	public List<OArtiklBC> arrAltBC;            /// soubor carovych kodu a k nim prislusejici MJ  
	public double vychoziCena;
	public int typVychoziCeny;
	public int druhSazbyDPH;
	public String povahaDphID;            /// Guid text - povaha DPH
	public int exspiraceToleranceDny;
	public String poznamka;               /// volna poznamka 
	public boolean newOrEdited;                  /// zmenen lokalne? 
	
	public static final String TBL_NAME = "Artikl";
	
	/**
	 * An article counts as stored once its id passes GM.isGuidValid; reset() leaves id empty, and
	 * save() uses the same test to choose between update and insert.
	 */
	public boolean isValid() { return GM.isGuidValid(id); }
	
	/**
	 * Returns every field to its default; the lists are cleared, not replaced, so they must
	 * already exist. Defaults are not all zero: druhSazbyDPH starts at 2 and exspiraceToleranceDny
	 * at -1.
	 */
	public void reset()
	{
		id = ""; 
		nadrazenyArtiklID = ""; 
		imgID = ""; 
		imgUrl = ""; 
		nazev = ""; 
		zkratka20 = ""; 
		zkratka12 = ""; 
		kod = ""; 
		PLU = ""; 
		katalog = ""; 
		altNazev = ""; 
		BC = ""; 
		MJ = ""; 
		baleni = ""; 
		znacka = ""; 
		varianta = ""; 
		vyrobce = ""; 
		prodKlice = ""; 
		cinnosti = ""; 
		hmotnost = 0.0; 
		typArtiklu = 0; 
		typEvidence = 0; 
		arrSlozeni.clear(); 
		arrAltBC.clear(); 
		vychoziCena = 0.0; 
		typVychoziCeny = 0; 
		druhSazbyDPH = 2; 
		povahaDphID = ""; 
		exspiraceToleranceDny = -1; 
		poznamka = ""; 
		newOrEdited = false; 
	}

    public OArtikl() { 
    	// The lists are created before reset() because reset() calls clear() on them and would
    	// throw on null.
    	arrSlozeni = new ArrayList<OArtiklSlozeni>();
    	arrAltBC = new ArrayList<OArtiklBC>();
    	reset(); 
    }
    
    /**
     * Each of these constructors chains through this() so both lists exist before load or copyFrom
     * touches them.
     */
    public OArtikl(final String ID) { this(); load(ID); }

    public OArtikl(Cursor aCursor) { this(); load(aCursor); }
    
    public OArtikl(OArtikl aSrc){ this(); copyFrom(aSrc); }
    
    /**
     * Copies aSrc field by field, but rebuilds every composition and barcode entry through its
     * copy constructor, so the two objects never share list elements. A null source resets this
     * object instead.
     */
    public void copyFrom(OArtikl aSrc)
    {
        if(aSrc == null){ reset(); return; }
 
    	id = aSrc.id;
    	nadrazenyArtiklID = aSrc.nadrazenyArtiklID;
    	imgID = aSrc.imgID;
    	imgUrl = aSrc.imgUrl;
    	nazev = aSrc.nazev;
    	zkratka20 = aSrc.zkratka20;
    	zkratka12 = aSrc.zkratka12;
    	kod = aSrc.kod;
    	PLU = aSrc.PLU;
    	katalog = aSrc.katalog;
    	altNazev = aSrc.altNazev;
    	BC = aSrc.BC;
    	MJ = aSrc.MJ;
    	baleni = aSrc.baleni;
    	znacka = aSrc.znacka;
    	varianta = aSrc.varianta;
    	vyrobce = aSrc.vyrobce;
    	prodKlice = aSrc.prodKlice;
    	cinnosti = aSrc.cinnosti;
    	hmotnost = aSrc.hmotnost;
    	typArtiklu = aSrc.typArtiklu; 
    	typEvidence = aSrc.typEvidence;
    	arrSlozeni.clear(); 
    	for(OArtiklSlozeni otm : aSrc.arrSlozeni)
			arrSlozeni.add(new OArtiklSlozeni(otm));
    	arrAltBC.clear();
    	for(OArtiklBC ot : aSrc.arrAltBC)
			arrAltBC.add(new OArtiklBC(ot));
     	vychoziCena = aSrc.vychoziCena; 
    	typVychoziCeny = aSrc.typVychoziCeny;
    	druhSazbyDPH = aSrc.druhSazbyDPH;
    	povahaDphID = aSrc.povahaDphID;
    	exspiraceToleranceDny = aSrc.exspiraceToleranceDny;
    	poznamka = aSrc.poznamka;
    	newOrEdited = aSrc.newOrEdited;
    }

    /**
     * Reads the row with this ID; an invalid ID or a missing row leaves the object in its reset
     * state. The cursor is closed in the try, and closed again in finally if an exception skipped
     * that.
     */
    public void load(final String ID)
    { 
        reset();
        if(!(GM.isGuidValid(ID))){ return; }
        Cursor c = null;
        try
        {
         	c = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE ID = '%s'", TBL_NAME, ID), null);
         	if (c.moveToFirst()) { load(c); }
         	c.close();
        } finally { try { if (c != null && !c.isClosed()) { c.close(); } } catch(Exception ex){} }
    }
    
    /**
     * Fills fields from the row the cursor points at. The caller owns the cursor and must have
     * positioned it; if it is closed, before first or after last, the object stays reset. Child
     * rows are then queried using the id just loaded.
     */
    public void load(Cursor c)
    {
        reset();
 
        if(c.isClosed()) return;
        if(c.isBeforeFirst() || c.isAfterLast()) return;

		id = DBase.getString(c, "ID"); 
		nadrazenyArtiklID = DBase.getString(c, "NadrazenyArtikl_ID");
		imgID = DBase.getString(c, "Obrazek"); 
		imgUrl = DBase.getString(c, "ObrazekUrl");
		nazev = DBase.getString(c, "Nazev");
		zkratka20 = DBase.getString(c, "Zkratka20");
		zkratka12 = DBase.getString(c, "Zkratka12");
		kod = DBase.getString(c, "Kod");
		PLU = DBase.getString(c, "PLU");
		katalog = DBase.getString(c, "Katalog");
		altNazev = DBase.getString(c, "AltNazev");
		BC = DBase.getString(c, "CarovyKod"); 
		MJ = DBase.getString(c, "Jednotka");
		baleni = DBase.getString(c, "Baleni");
		znacka = DBase.getString(c, "Znacka");
		varianta = DBase.getString(c, "Varianta");
		vyrobce = DBase.getString(c, "Vyrobce"); 
		prodKlice = DBase.getString(c, "ProduktoveKlice");
		cinnosti = DBase.getString(c, "Cinnosti");
		hmotnost = DBase.getNonRoundDouble(c, "Hmotnost");
		typArtiklu = DBase.getInt(c, "TypArtiklu");
		typEvidence = DBase.getInt(c, "TypEvidence");
		vychoziCena = DBase.getDouble(c, "VychoziCena");
		typVychoziCeny = DBase.getInt(c, "VychoziTypCeny");
		druhSazbyDPH = DBase.getInt(c, "DruhSazbyDPH");
		povahaDphID = DBase.getString(c, "PovahaDPH_ID");
		// An empty tax-nature ID is replaced with a fixed default so the field is never empty
		// after loading.
		if(TextUtils.isEmpty(povahaDphID)) { povahaDphID = "00000000-0000-0000-0000-000000000000"; }
		exspiraceToleranceDny = DBase.getInt(c, "ExspiraceToleranceDny");
		poznamka = DBase.getString(c, "Poznamka");
		newOrEdited = DBase.getBool(c, "NewOrEdited");
		
		/// nacist slozeni a alternativni carove kody
    	Cursor cs = null;
    	try
    	{
    		// Composition rows are read only for article types 2, 3 and 4, in Poradi order; other
    		// types keep arrSlozeni empty.
    		if(typArtiklu == 2 || typArtiklu == 3 || typArtiklu == 4)
    		{
    			cs = DBase.db.rawQuery(String.format("SELECT * FROM ArtiklSlozeni WHERE Artikl = '%s' ORDER BY Poradi", id), null);
    			cs.moveToFirst();
    			while(!cs.isAfterLast())
				{
					OArtiklSlozeni os = new OArtiklSlozeni(cs);
					arrSlozeni.add(os);
					cs.moveToNext();
				}
    			cs.close();
    		}
    		
    		// Alternative barcodes are read for every article type, ordered by Kod.
    		cs = DBase.db.rawQuery(String.format("SELECT * FROM ArtiklIdentifikace WHERE Artikl = '%s' ORDER BY Kod", id), null);
    		cs.moveToFirst();
    		while(!cs.isAfterLast())
			{
				OArtiklBC os = new OArtiklBC(cs);
				arrAltBC.add(os);
				cs.moveToNext();
			}
    		cs.close();
    	} 
    	finally { try { if (cs != null && !cs.isClosed()) { cs.close(); } } catch(Exception ex){} }
    }
    
    /**
     * Stores the main row and any new alternative barcodes; composition lines are not written
     * here. Example: for a new article with an empty id, the update is skipped, a fresh GUID is
     * assigned and the row is inserted.
     */
    public void save() throws Exception 
    {
		ContentValues values = new ContentValues();
		
		values.put("NadrazenyArtikl_ID"	, nadrazenyArtiklID);
		values.put("Obrazek"	, imgID);
		values.put("ObrazekUrl"	, imgUrl);
		values.put("Nazev"	, nazev);
		values.put("Zkratka20"	, zkratka20);
		values.put("Zkratka12"	, zkratka12);
		values.put("Kod"	, kod);
		values.put("PLU"	, PLU);
		values.put("Katalog"	, katalog);
		values.put("AltNazev"	, altNazev);
		values.put("CarovyKod"	, BC);
		values.put("Jednotka"	, MJ);
		values.put("Baleni"	, baleni); 
		values.put("Znacka"	, znacka);
		values.put("Varianta"	, varianta);
		values.put("Vyrobce"	, vyrobce);
		values.put("ProduktoveKlice"	, prodKlice);
		values.put("Cinnosti"	, cinnosti);
		values.put("Hmotnost"	, hmotnost);
		values.put("TypArtiklu", typArtiklu);
		values.put("TypEvidence", typEvidence);
		values.put("VychoziCena"	, vychoziCena);
		values.put("VychoziTypCeny"	, typVychoziCeny);
		values.put("DruhSazbyDPH"	, druhSazbyDPH);
		values.put("PovahaDPH_ID", povahaDphID);
		values.put("ExspiraceToleranceDny", exspiraceToleranceDny);
		values.put("Poznamka"	, poznamka);
		// A new record is always flagged as locally changed; an existing one keeps its current
		// flag.
		values.put("NewOrEdited", GM.isGuidValid(id) ? newOrEdited : true);

		// The short-circuit runs update() only for a valid id. Zero affected rows, for a row never
		// stored locally, falls through to an insert under that same id.
		if(!GM.isGuidValid(id) || (DBase.db.update(TBL_NAME, values, "ID=?", new String[] { id }) <= 0))
  		{
			if(!GM.isGuidValid(id)) id = GM.newGuid();
			values.put("ID", id);
	    	DBase.db.insertOrThrow(TBL_NAME, null, values);
  		}
		
		/// ulozit nove pridane carove kody
		for(OArtiklBC bc : arrAltBC)
		{
			if(bc.newOrEdited && !bc.isValid())
			{ 
				bc.artiklID = id;
				bc.save();
			}
		}
    }
    
    /**
     * Writes an Artikl element with the main fields, then nests one element for each
     * identification row the database marks NewOrEdited = 1. These rows are read fresh from the
     * table rather than from arrAltBC. One OArtiklBC is reused because load(Cursor) resets it for
     * every row.
     */
    public void saveToXML(XmlSerializer xml) throws IllegalArgumentException, IllegalStateException, IOException
    {
    	final String TAG = "Artikl";
    	Cursor cs = null;
    	try
    	{
    		xml.startTag("", TAG);
    		GM.addXmlElement(xml, "ID", id);
    		GM.addXmlElement(xml, "NadrazenyArtikl", nadrazenyArtiklID);
    		GM.addXmlElement(xml, "Obrazek", imgID);
    		GM.addXmlElement(xml, "Nazev", nazev);
    		GM.addXmlElement(xml, "Zkratka20", zkratka20);
    		GM.addXmlElement(xml, "Zkratka12", zkratka12);
    		GM.addXmlElement(xml, "Kod", kod);
    		GM.addXmlElement(xml, "PLU", PLU);
    		GM.addXmlElement(xml, "Katalog", katalog);
    		GM.addXmlElement(xml, "AltNazev", altNazev);
    		GM.addXmlElement(xml, "CarovyKod", BC);
    		GM.addXmlElement(xml, "Jednotka", MJ);    		
    		GM.addXmlElement(xml, "ProduktoveKlice", prodKlice);
    		GM.addXmlElement(xml, "Cinnosti", cinnosti);
    		GM.addXmlElement(xml, "Hmotnost", GM.formatQty(hmotnost, 6));
    		GM.addXmlElement(xml, "TypArtiklu", String.format("%d", typArtiklu));
    		GM.addXmlElement(xml, "TypEvidence", String.format("%d", typEvidence));
    		GM.addXmlElement(xml, "VychoziCena", GM.formatQty(vychoziCena, 4));
    		GM.addXmlElement(xml, "VychoziTypCeny", String.format("%d", typVychoziCeny));    		
    		GM.addXmlElement(xml, "DruhSazbyDPH", String.format("%d", druhSazbyDPH));
    		GM.addXmlElement(xml, "PovahaDPH_ID", povahaDphID);
    		
    		/// identifikace (alternativni carove kody a MJ) - jen nove nebo zmenene
    		OArtiklBC bc = new OArtiklBC();
    		cs = DBase.db.rawQuery(String.format("SELECT * FROM ArtiklIdentifikace WHERE Artikl = '%s' AND NewOrEdited = 1", id), null);
    		if (cs.moveToFirst())	    			
				while(!cs.isAfterLast())
				{
					bc.load(cs);
					bc.saveToXML(xml);
					cs.moveToNext();
				}
    		cs.close();
    		
    		// Ends the currently open element, which relies on every nested element having been
    		// closed so that the open element is again Artikl.
    		xml.endTag(xml.getNamespace(), xml.getName());
    	} 
    	finally { try { if (cs != null && !cs.isClosed()) { cs.close(); } } catch(Exception ex){} }
    }
    
    /**
     * The first pass finds the ID attribute and loads the stored row. If that row exists and
     * carries local changes, those win and the XML is ignored. Otherwise the second pass
     * overwrites only fields present as attributes, so stored values of absent fields survive.
     * Throws if no valid ID ends up set.
     */
    public void loadFromXML(XmlPullParser xml) throws Exception  
    {
    	reset();
    	
    	for(int i=0; i< xml.getAttributeCount(); i++)
    	{
    		String attr = xml.getAttributeName(i);
    		String value = xml.getAttributeValue(i);
    		if(attr.equalsIgnoreCase("ID"))
    		{ 
    			load(value);
    			if(isValid() && newOrEdited) return;
    			break; 
    		}
    	}
    	
		// Hmotnost accepts a decimal comma: "1,25" becomes 1.25. Any malformed number in Hmotnost,
		// TypArtiklu or TypEvidence throws NumberFormatException out of this method.
		for(int i=0; i< xml.getAttributeCount(); i++)
    	{
    		String attr = xml.getAttributeName(i);
    		String value = xml.getAttributeValue(i);
    		if(attr.equalsIgnoreCase("ID")) id = value;
    		else if(attr.equalsIgnoreCase("ArImageUrl")) imgUrl = value;
    		else if(attr.equalsIgnoreCase("Nazev")) nazev = value;
    		else if(attr.equalsIgnoreCase("Zkratka20")) zkratka20 = value;
    		else if(attr.equalsIgnoreCase("Zkratka12")) zkratka12 = value;
    		else if(attr.equalsIgnoreCase("Kod")) kod = value;
    		else if(attr.equalsIgnoreCase("PLU")) PLU = value;
    		else if(attr.equalsIgnoreCase("Katalog")) katalog = value;
    		else if(attr.equalsIgnoreCase("AltNazev")) altNazev = value;
    		else if(attr.equalsIgnoreCase("CarovyKod")) BC = value;
    		else if(attr.equalsIgnoreCase("Jednotka")) MJ = value;
    		else if(attr.equalsIgnoreCase("Hmotnost")) hmotnost = Double.parseDouble(value.replace(',', '.'));
    		else if(attr.equalsIgnoreCase("TypArtiklu")) typArtiklu = Integer.parseInt(value);
    		else if(attr.equalsIgnoreCase("TypEvidence")) typEvidence = Integer.parseInt(value);
    	}
    	if(!GM.isGuidValid(id)) throw new Exception(String.format("Internal ERROR: %s ID not specified", TBL_NAME));
     }
    
    /**
     * True for types 2 and 3 only; type 4 also loads composition in load(Cursor) but is not
     * counted here.
     */
    public boolean isSadaKomplet(){ return typArtiklu == 2 || typArtiklu == 3; } /// set nebo komplet
    
    /**
     * Inserts a new unsaved barcode into arrAltBC, keeping the list sorted case-insensitively. It
     * returns false for an empty code or one already present in any case. Example: with A1 and C3,
     * adding b2 passes A1 and stops at C3, landing at index 1; adding a1 equals A1 and is
     * rejected.
     */
    public boolean addAltBC(String code)
    {
        if(TextUtils.isEmpty(code)) return false;
      	OArtiklBC a = new OArtiklBC();
      	a.carovyKod = code; 
      	a.artiklID = id;
      	a.MJ = MJ;
      	a.newOrEdited = true;
        for(int i = 0; i<arrAltBC.size(); i++)
        {
            if(code.compareToIgnoreCase(arrAltBC.get(i).carovyKod)<=0)
            {
            	if(code.compareToIgnoreCase(arrAltBC.get(i).carovyKod) != 0){ arrAltBC.add(i, a); return true;}
                return false;
            }
        }
        arrAltBC.add(a);
        return true;
    }
    
    @Override
    public String toString(){ return nazev; }
}
