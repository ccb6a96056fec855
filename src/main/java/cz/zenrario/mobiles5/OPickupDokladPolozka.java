/*
 * Maps one pick-document line to a row of the PickupDokladPolozka table, to an XML element, and to
 * a row of the TmpTrn table. Every constructor first allocates dtPickup and wghData, then clears
 * or fills the fields through reset or one of the load overloads. load(id) runs a query and hands
 * the row to load(cursor). save picks insert, update or update-then-insert from its two flags. For
 * weighed lines, the OWeightData rides along: it is loaded, saved and serialized under this line's
 * id. loadFromXML fills the fields from the attributes of the current element and then insists
 * that the header, line and detail IDs are valid GUIDs.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;
import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Wrapper for the PickupDokladPolozka record in the Pickup DataBase
 */
public class OPickupDokladPolozka {

	/**
	 * Used to build the SQL and the index name in createDbTable (PickupDokladPolozka_Idx_ID).
	 * getMaxPoradi writes the table name out literally in its query, so a rename must touch both
	 * places.
	 */
	public static final String TBL_NAME = "PickupDokladPolozka";
	
	public String id;
	public String hdrID;
	public String detailID;
	public int poradi;
	public String artiklID;
	/**
	 * loadFromXML sets this and artiklID from the same ArtiklID attribute. setArtikl changes only
	 * artiklID, so this keeps the article id the line was imported with.
	 */
	public String artiklIDOrg;
	public String artiklImgUrl;
	public String artiklNazev;
	public String artiklBC;
	public String artiklMJ;
	public String artiklZkrat12;
	public String artiklZkrat20;
	public String artiklKod;
	public String artiklKatalog;
	/**
	 * Filled only by setArtikl and cleared by reset. It has no table column and no XML element, so
	 * it is lost across a save/load round trip.
	 */
	public String artiklAltNazev;
	public int typEvidence;
	public int typArtiklu;
	public String skladID;
	public String skPozKod;
	public String serie;
	/**
	 * Reference quantity for evalTolerance; toleranceProc is the allowed deviation from it, in
	 * percent.
	 */
	public double mnozstvi;
	public double toleranceProc;
	public boolean special;
	public boolean vazenaPolozka; 
	public boolean nezobrazovat;
	public boolean scanArtikl;
	public boolean scanSkPoz; 
	public boolean scanSerial; 
	public boolean scanQty; 
	public boolean scanBox; 
	/**
	 * Allocated once per object and then changed in place through setTimeInMillis. After reset it
	 * holds epoch 0, the value reset uses for no pickup time.
	 */
	public GregorianCalendar dtPickup;
	public double mnozstviPickup;
	public int vysledekPickovani;
	/**
	 * Weight details stored apart from the line row and keyed by the line id. save and saveToXML
	 * write them only when vazenaPolozka is set, while load(cursor) always loads them.
	 */
	public OWeightData wghData;
	public String nadrazenaPolozkaID;
	public String poznamka;
    /**
     * done, qtyHandEdited, altBC and the doc* fields have no column in createDbTable. The load,
     * save and XML methods never touch them, so they live only in memory and are cleared by reset.
     */
    public boolean done;
    public boolean qtyHandEdited;
    public String altBC;
    public String docCisloDokladu;
    public String docPrijatyDoklad;
    public String docBox;
    public int docBoxPoradi;
    public String docAdrNazev;
    public String docPoznamka;
	
	/**
	 * Creates new OPickupDokladPolozka, all members reset
	 */
	public OPickupDokladPolozka() {
		// Both objects must exist before reset, because reset calls setTimeInMillis and
		// wghData.reset on them instead of replacing them.
		this.dtPickup = new GregorianCalendar();
		this.wghData = new OWeightData();
		reset();
	}
	
	/**
	 * Creates new OPickupDokladPolozka, loads the record with the given ID from the database
	 */
	public OPickupDokladPolozka(String id) {
		// No explicit reset here, because load(id) calls reset as its first step.
		this.dtPickup = new GregorianCalendar();
		this.wghData = new OWeightData();
		//---
		load(id);
	}
	
	/**
	 * Creates new OPickupDokladPolozka, reads the values from the current cursor record
	 */
	public OPickupDokladPolozka(Cursor cursor) {
		this.dtPickup = new GregorianCalendar();
		this.wghData = new OWeightData();
		//---
		load(cursor);
	}
	
	/**
	 * @return True when line id is valid
	 */
	public boolean isValid() {
		// An object built for a missing or invalid id stays reset, so this is how callers tell
		// whether a load found a record.
		return GM.isGuidValid(this.id);
	}

	/**
	 * Resets all members to their default values
	 */
	public void reset() {
		this.id = "";
		this.hdrID = "";
		this.detailID = "";
		this.poradi = 0;
		this.artiklID = "";
		this.artiklIDOrg = "";
		this.artiklImgUrl = "";
		this.artiklNazev = "";
		this.artiklBC = "";
		this.artiklMJ = "";
		this.artiklZkrat12 = "";
		this.artiklZkrat20 = "";
		this.artiklKod = "";
		this.artiklKatalog = "";
		this.artiklAltNazev = "";
		this.typEvidence = 0;
		this.typArtiklu = 0;
		this.skladID = "";
		this.skPozKod = "";
		this.serie = "";
		this.mnozstvi = 0.0; 
		this.toleranceProc = 0.0;
		this.special = false;
		this.vazenaPolozka = false; 
		this.nezobrazovat = false;
		// A fresh line requires every scan step until load or loadFromXML supplies the stored
		// flags.
		this.scanArtikl = true;
		this.scanSkPoz = true; 
		this.scanSerial = true; 
		this.scanQty = true; 
		this.scanBox = true; 
		this.dtPickup.setTimeInMillis(0);
		this.mnozstviPickup = 0.0;
		this.vysledekPickovani = 0;
		this.wghData.reset(); 
		this.nadrazenaPolozkaID = "";
		this.poznamka = "";
		this.done = false;
		this.qtyHandEdited = false;
		this.altBC = "";
		this.docCisloDokladu = "";
		this.docPrijatyDoklad = "";
		this.docBox = "";
		this.docBoxPoradi = 0;
		this.docAdrNazev = "";
		this.docPoznamka = "";
	}
	
	/**
	 * Loads the record from the database
	 * @param id Record ID
	 */
	public void load(String id) {
		reset();
		// For an invalid id no query runs and the object stays in its reset state.
		if(!GM.isGuidValid(id)) return;
		Cursor cursor = null;
		try {	
			// The id is placed straight into the query text. Only the first matching row is read.
			cursor = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE ID = '%s'", TBL_NAME, id), null);
			//---
			if(cursor.moveToFirst())
				load(cursor);
		}
		finally {
			// Errors from close are swallowed, so they cannot replace an exception thrown by the
			// query.
			try { if((cursor != null) && !cursor.isClosed()) cursor.close(); } catch(Exception ex) { }
		}
	}
	
	/**
	 * Loads the record members from the database cursor
	 * @param cursor Database cursor
	 */
	public void load(Cursor cursor) {
		reset();
		// The cursor must sit on a row. A closed cursor, or one before the first or after the last
		// row, leaves the object reset.
		if(cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) return;
		//---
		id = DBase.getString(cursor, "ID");
		hdrID = DBase.getString(cursor, "Doklad");
		detailID = DBase.getString(cursor, "Detail");
		poradi = DBase.getInt(cursor, "Poradi");
		artiklID = DBase.getString(cursor, "ArtiklID");
		artiklIDOrg = DBase.getString(cursor, "ArtiklIDOrg");
		artiklImgUrl = DBase.getString(cursor, "ArImageUrl");
		artiklNazev = DBase.getString(cursor, "ArNazev");
		artiklBC = DBase.getString(cursor, "ArCarovyKod");
		artiklMJ = DBase.getString(cursor, "ArJednotka");
		artiklZkrat12 = DBase.getString(cursor, "ArZkratka12");
		artiklZkrat20 = DBase.getString(cursor, "ArZkratka20");
		artiklKod = DBase.getString(cursor, "ArKod");
		artiklKatalog = DBase.getString(cursor, "ArKatalog");
		typEvidence = DBase.getInt(cursor, "TypEvidence");
		typArtiklu = DBase.getInt(cursor, "TypArtiklu");
		skladID = DBase.getString(cursor, "SkladID");
		skPozKod = DBase.getString(cursor, "SkPoziceKod");
		serie = DBase.getString(cursor, "Serie");
		mnozstvi = DBase.getDouble(cursor, "Mnozstvi");
		toleranceProc = DBase.getDouble(cursor, "Tolerance");
		special = DBase.getBool(cursor, "Special");
		vazenaPolozka = DBase.getBool(cursor, "VazenaPolozka");
		nezobrazovat = DBase.getBool(cursor, "Nezobrazovat");
		scanArtikl = DBase.getBool(cursor, "ScanArtikl");
		scanSkPoz = DBase.getBool(cursor, "ScanSkPozice");
		scanSerial = DBase.getBool(cursor, "ScanSerie");
		scanBox = DBase.getBool(cursor, "ScanBox");
		scanQty = DBase.getBool(cursor, "ScanMnozstvi");
		dtPickup.setTimeInMillis(DBase.getTimeInMillis(cursor, "DatumPickup"));
		mnozstviPickup = DBase.getDouble(cursor, "MnozstviPickup");
		vysledekPickovani = DBase.getInt(cursor, "VysledekPickovani");
		// Must come after the ID column is read, since the weight data is looked up by this.id.
		wghData.load(this.id);
		nadrazenaPolozkaID = DBase.getString(cursor, "NadrazenaPolozka_ID");
		poznamka = DBase.getString(cursor, "Poznamka");
	}

	/**
	 * Saves the actual status of the object to database 
	 */
	public void save(boolean newRec) throws Exception {
		// Passes checkIfExists as false, so only newRec decides between insert and update.
		save(newRec, false);
	}
	
	/**
	 * Saves the object to the database, optionally checks whether such record already exists
	 */
	public void save(boolean newRec, boolean checkIfExists) throws Exception {
		// Branch choice: with checkIfExists and a valid id it updates or inserts, and newRec is
		// ignored. Otherwise newRec true inserts and newRec false updates. Example: save(false,
		// true) on a line whose row was deleted takes the first branch and re-inserts it instead
		// of throwing.
		int updRc; 
		ContentValues values = new ContentValues();
		values.put("Doklad", DBase.dbGuid(this.hdrID));
		values.put("Detail", DBase.dbGuid(this.detailID));
		values.put("Poradi", this.poradi);
		values.put("ArtiklID", this.artiklID);
		values.put("ArtiklIDOrg", this.artiklIDOrg);
		values.put("ArImageUrl", this.artiklImgUrl);
		values.put("ArNazev", this.artiklNazev);
		values.put("ArCarovyKod", this.artiklBC);
		values.put("ArJednotka", this.artiklMJ);
		values.put("ArZkratka12", this.artiklZkrat12);
		values.put("ArZkratka20", this.artiklZkrat20);
		values.put("ArKod", this.artiklKod);
		values.put("ArKatalog", this.artiklKatalog);
		values.put("TypEvidence", this.typEvidence);
		values.put("TypArtiklu", this.typArtiklu);
		values.put("SkladID", this.skladID);
		values.put("SkPoziceKod", this.skPozKod);
		values.put("Serie", this.serie);
		values.put("Mnozstvi", this.mnozstvi);
		values.put("Tolerance", this.toleranceProc);
		values.put("Special", this.special);
		values.put("VazenaPolozka", this.vazenaPolozka);
		values.put("Nezobrazovat", this.nezobrazovat);
		values.put("ScanArtikl", this.scanArtikl);
		values.put("ScanSkPozice", this.scanSkPoz);
		values.put("ScanSerie", this.scanSerial);
		values.put("ScanBox", this.scanBox);
		values.put("ScanMnozstvi", this.scanQty);
		values.put("DatumPickup", DBase.dbTime(dtPickup));
		values.put("MnozstviPickup", this.mnozstviPickup);
		values.put("VysledekPickovani", this.vysledekPickovani);
		values.put("NadrazenaPolozka_ID", DBase.dbGuid(this.nadrazenaPolozkaID));
		values.put("Poznamka", this.poznamka);
		// The row is first updated by ID. If zero rows matched, the same values plus ID are
		// inserted, and insertOrThrow raises on failure.
		if(checkIfExists && GM.isGuidValid(this.id)) {	
			String [] params = { this.id };
			updRc = DBase.db.update(TBL_NAME, values, "ID=?", params);
			if(updRc < 1) {
				values.put("ID", this.id);
				DBase.db.insertOrThrow(TBL_NAME, null, values);
			};
		}
		else if(newRec) {
			// A new GUID is made only when the object lacks a valid id. It is stored back into
			// this.id, so after the call the object refers to the inserted row.
			if(!GM.isGuidValid(this.id))
				this.id = GM.newGuid();   
			values.put("ID", this.id);
			DBase.db.insertOrThrow(TBL_NAME, null, values);
		}
		else {	
			// The row must already exist: an update that matches zero rows ends in an exception,
			// and nothing is inserted.
			String [] params = { this.id };
			updRc = DBase.db.update(TBL_NAME, values, "ID=?", params);
			if(updRc < 1) throw new Exception("Updating record in PickupDokladPolozka failed!");
		};
		// Runs after the line row is written, so on insert the id generated above is the one the
		// weight data is keyed by.
		if(this.vazenaPolozka)
			wghData.save(this.id);
	}
		
	/**
	 * Adds the object to the temporary transactions table (in the main DB)
	 * mapping this object's values to database columns
	 */
	public void saveToTempTable() { 
		// Each call inserts a new TmpTrn row, so calling it twice adds the line twice. Sleva is
		// always written as an empty string, and insertOrThrow throws on failure.
		ContentValues values = new ContentValues();
		values.put("Nazev", this.artiklNazev);            	
		values.put("Line", this.id);            	
		values.put("Artikl", this.artiklID);            	
		values.put("Sklad", this.skladID);            	
		values.put("Poradi", this.poradi);            	
		values.put("VzorDocNo", this.hdrID);            	;
		values.put("Pozn", this.poznamka);            	;
		values.put("Sleva", "");            	;
		DBase.db.insertOrThrow("TmpTrn", null, values);
	}
	
	/**
	 * Saves contents of the data to an XML (specified in handle)
	 * @param handle XML serializer object
	 */
	public void saveToXML(XmlSerializer handle) throws IllegalArgumentException, IllegalStateException, IOException {
		// Writes a Polozka element with child elements, whereas loadFromXML reads attributes.
		// Quantities go through GM.formatQty with 4 decimals, and integers through %d.
		handle.startTag("", "Polozka");
		GM.addXmlElement(handle, "ID", id);
		GM.addXmlElement(handle, "ArtiklID", artiklID);
		GM.addXmlElement(handle, "ArKatalog", artiklKatalog);
		GM.addXmlElement(handle, "ArNazev", artiklNazev);
		GM.addXmlElement(handle, "SkladID", skladID);
		GM.addXmlElement(handle, "Detail", detailID);
		GM.addXmlElement(handle, "ArNazev", artiklNazev);
		GM.addXmlElement(handle, "DatumPickup", GM.formatDateTimeForXML(dtPickup));
		GM.addXmlElement(handle, "MnozstviPickup", GM.formatQty(mnozstviPickup, 4));
		GM.addXmlElement(handle, "VysledekPickovani", String.format("%d", vysledekPickovani));
		GM.addXmlElement(handle, "NadrazenaPolozka_ID", nadrazenaPolozkaID);
		GM.addXmlElement(handle, "Poradi", String.format("%d", poradi)); 
		//---
		if(this.vazenaPolozka)
			wghData.saveToXML(handle);
		// Closes the serializer's current element, so wghData.saveToXML must leave its own tags
		// balanced for this to close Polozka.
		handle.endTag(handle.getNamespace(), handle.getName());
	}

	/**
	 * Loads contents of the data from an XML (specified in handle)
	 * @param handle XML pull parser object
	 */
	public void loadFromXML(XmlPullParser handle) throws Exception {
		String attrName, attrValue;
		//---
		reset();
		// Reads only the attributes of the parser's current start tag and does not advance the
		// parser. Child elements, weight data included, are not read. Names match
		// case-insensitively, and unknown attributes are ignored. Decimal commas become points, so
		// "1,5" parses as 1.5. Booleans are true only for "true" in any case; any other text is
		// false. A malformed number makes parseInt or parseDouble throw.
		for(int idx = 0; idx < handle.getAttributeCount(); idx++) {
			attrName = handle.getAttributeName(idx);
			attrValue = handle.getAttributeValue(idx);
			if(attrName.equalsIgnoreCase("ID")) id = attrValue;
			else if(attrName.equalsIgnoreCase("Doklad")) hdrID = attrValue;
			else if(attrName.equalsIgnoreCase("Detail")) detailID = attrValue;
			else if(attrName.equalsIgnoreCase("Poradi")) poradi = Integer.parseInt(attrValue);
			else if(attrName.equalsIgnoreCase("ArtiklID")) artiklID = artiklIDOrg = attrValue;
			else if(attrName.equalsIgnoreCase("ArImageUrl")) artiklImgUrl = attrValue;
			else if(attrName.equalsIgnoreCase("ArNazev")) artiklNazev = attrValue;
			else if(attrName.equalsIgnoreCase("ArCarovyKod")) artiklBC = attrValue;
			else if(attrName.equalsIgnoreCase("ArJednotka")) artiklMJ = attrValue;
			else if(attrName.equalsIgnoreCase("ArZkratka12")) artiklZkrat12 = attrValue;
			else if(attrName.equalsIgnoreCase("ArZkratka20")) artiklZkrat20 = attrValue;
			else if(attrName.equalsIgnoreCase("ArKod")) artiklKod = attrValue;
			else if(attrName.equalsIgnoreCase("ArKatalog")) artiklKatalog = attrValue;
			else if(attrName.equalsIgnoreCase("TypEvidence")) typEvidence = Integer.parseInt(attrValue);
			else if(attrName.equalsIgnoreCase("TypArtiklu")) typArtiklu = Integer.parseInt(attrValue);
			else if(attrName.equalsIgnoreCase("SkladID")) skladID = attrValue;
			else if(attrName.equalsIgnoreCase("SkPoziceKod")) skPozKod = attrValue;
			else if(attrName.equalsIgnoreCase("Serie")) serie = attrValue;
			else if(attrName.equalsIgnoreCase("Mnozstvi")) mnozstvi = Double.parseDouble(attrValue.replace(',', '.'));
			else if(attrName.equalsIgnoreCase("Tolerance")) toleranceProc = Double.parseDouble(attrValue.replace(',', '.'));
			else if(attrName.equalsIgnoreCase("Special")) special = attrValue.equalsIgnoreCase("true");
			else if(attrName.equalsIgnoreCase("VazenaPolozka")) vazenaPolozka = attrValue.equalsIgnoreCase("true");
			else if(attrName.equalsIgnoreCase("Nezobrazovat")) nezobrazovat = attrValue.equalsIgnoreCase("true");
			else if(attrName.equalsIgnoreCase("ScanArtikl")) scanArtikl = attrValue.equalsIgnoreCase("true");
			else if(attrName.equalsIgnoreCase("ScanSkPozice")) scanSkPoz = attrValue.equalsIgnoreCase("true");
			else if(attrName.equalsIgnoreCase("ScanSerie")) scanSerial = attrValue.equalsIgnoreCase("true");
			else if(attrName.equalsIgnoreCase("ScanBox")) scanBox = attrValue.equalsIgnoreCase("true");
			else if(attrName.equalsIgnoreCase("ScanMnozstvi")) scanQty = attrValue.equalsIgnoreCase("true");
			else if(attrName.equalsIgnoreCase("DatumPickup")) dtPickup.setTimeInMillis(DBase.ensureDbTimeInMillis(attrValue));
			else if(attrName.equalsIgnoreCase("MnozstviPickup")) mnozstviPickup = Double.parseDouble(attrValue.replace(',', '.'));
			else if(attrName.equalsIgnoreCase("VysledekPickovani")) vysledekPickovani = Integer.parseInt(attrValue);
			else if(attrName.equalsIgnoreCase("NadrazenaPolozka_ID")) nadrazenaPolozkaID = attrValue;
			else if(attrName.equalsIgnoreCase("Poznamka")) poznamka = attrValue;
		};
		// The checks run after every attribute is applied, so on failure the object keeps the
		// partly loaded values. The header, line and detail IDs must all be valid GUIDs.
		if(!GM.isGuidValid(hdrID))
			throw new Exception("Internal ERROR: pick header ID not specified");
		if(!GM.isGuidValid(id))
			throw new Exception("Internal ERROR: pick line ID not specified");
		if(!GM.isGuidValid(detailID))
			throw new Exception("Internal ERROR: pick detail ID not specified");
	}

	/**
	 * Creates the PickupDokladPolozka table in database
	 */
	public static void createDbTable() {
	    // The column names must match the keys used by load and save. ID has only a non-unique
	    // index and no key constraint, so the table does not stop two rows sharing an ID, and an
	    // update by ID would change all of them.
	    DBase.db.execSQL(String.format("CREATE TABLE %s (ID text," +
	    					"Doklad text," +
	    					"Detail text," +
	    					"Poradi int," +
	    					"ArtiklID text," +
	    					"ArtiklIDOrg text," +
	    					"ArImageUrl text," +
	    					"ArNazev  text COLLATE UNICODE," +
	    					"ArCarovyKod text COLLATE UNICODE," +
	    					"ArJednotka text COLLATE UNICODE," +
	    					"ArZkratka12 text COLLATE UNICODE," +
	    					"ArZkratka20 text COLLATE UNICODE," +
	    					"ArKod  text COLLATE UNICODE," +
	    					"ArKatalog  text COLLATE UNICODE," +
	    					"TypEvidence int," +
	    					"TypArtiklu int," +
	    					"SkladID text," +
	    					"SkPoziceKod text COLLATE UNICODE," +
	    					"Serie  text COLLATE UNICODE," +
	    					"Mnozstvi real," +
	    					"Tolerance real," +
	    					"Special bit," +
	    					"VazenaPolozka bit," +
	    					"Nezobrazovat bit," +
	    					"ScanArtikl bit," +
	    					"ScanSkPozice bit," +
	    					"ScanSerie bit," +
	    					"ScanBox bit," +
	    					"ScanMnozstvi bit," +
	    					"DatumPickup datetime," +
	    					"MnozstviPickup real," +
	    					"VysledekPickovani int," +
	    					"NadrazenaPolozka_ID text," +
	    					"Poznamka text COLLATE UNICODE)"
	                      , TBL_NAME));
	    //---
	    DBase.db.execSQL(String.format("CREATE INDEX %s_Idx_ID ON %s (ID)", TBL_NAME, TBL_NAME));
	}
	
	/**
	 * @return Highest line number stored in the table
	 */
	public static int getMaxPoradi() {
	 	// Takes the maximum over the whole table, not over one document's lines. rc stays 0 when
	 	// the cursor has no first row.
	 	int rc = 0;
	 	Cursor cursor = null;
	    try {
		    cursor = DBase.db.rawQuery("SELECT MAX(Poradi) FROM PickupDokladPolozka", null);
		    if(cursor.moveToFirst()) 
		         rc = DBase.getInt(cursor, 0);
	    }
	    finally {
	    	try { if((cursor != null) && !cursor.isClosed()) cursor.close(); } catch(Exception ex) { }
	    }
	    return rc;
	}
	
	/**
	 * Assigns artikl to this record
	 */
	public void setArtikl(OArtikl artikl) {
		// Copies only article attributes. artiklIDOrg, skladID and the quantities are left as they
		// were.
		artiklID = artikl.id;
		artiklImgUrl = artikl.imgUrl;
		artiklNazev = artikl.nazev;
		artiklBC = artikl.BC;
		artiklMJ = artikl.MJ;
		artiklZkrat12 = artikl.zkratka12;
		artiklZkrat20 = artikl.zkratka20;
		artiklKod = artikl.kod;
		artiklKatalog = artikl.katalog;
		artiklAltNazev = artikl.altNazev;
		typArtiklu = artikl.typArtiklu;
		typEvidence = artikl.typEvidence;
	}
	
	/**
	 * The method evaluates tolerance of this order line 
	 * @param qty Quantity to evaluate 
	 * @return -1:the given quantity is less than tolerance, 0:the given quantity is within tolerance, 1:the given quantity is greater than tolerance 
	 */
	public int evalTolerance(final double qty) {
		// Bounds are inclusive. Example: mnozstvi 10 and toleranceProc 5 give 9.5 to 10.5, so 9.4
		// returns -1, 10.5 returns 0 and 10.6 returns 1. With toleranceProc 0, only exactly 10
		// returns 0; with mnozstvi 0, any positive qty returns 1.
		final double ref = mnozstvi;
		//---
		if(qty < (100.0d - toleranceProc) / 100.0d * ref) return -1;
		if(qty > ref * ((toleranceProc + 100.0d) / 100.0d)) return 1;
		return 0;
	}
}
