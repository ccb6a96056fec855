/*
 * Maps one pick document, a row of the PickupDoklad table, to public fields, saves it back by ID,
 * and exchanges it as XML. A document is loaded from a cursor or by its GUID, is built from the
 * attributes of an XML element in loadFromXML(), and is written out as a Doklad element by
 * saveToXML(). That element embeds every PickupDokladPolozka row whose Doklad column matches this
 * id. It closes with the highest item pick result. Static helpers create the table and format a
 * box label for display.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class OPickupDoklad {

	public static final String TBL_NAME = "PickupDoklad";
	
	public String id;							/// = GUID dokladu
	public int poradi;
	public int typDokladu;
	public int typCilovehoDokladu;
	public String cisloDokladu;
	public String prijatyDoklad;
	public GregorianCalendar datumVytvoreni = new GregorianCalendar();
	public String adrNazev;	
	public String adrUlice;	
	public String adrMisto;	
	public String adrPsc;
	public double cenaCelkem;
	public String param;
	public String zpDoprNazev;
	public String poznamka;	
	public int pocetPolozek;
	public double pocetJednotek;
	public double pocetJednotekSpec;
	public String box;
	public GregorianCalendar dtPrirazeniBoxu = new GregorianCalendar();
	/**
	 * Only the menu's id is stored in the FromMenu column; the OMenu object is rebuilt from that
	 * string in load(Cursor).
	 */
	public OMenu fromMenu = new OMenu();
		
	public OPickupDoklad() {reset();}
	public OPickupDoklad(Cursor cursor) {load(cursor);}
	/**
	 * If docId is not a valid GUID or no row matches, the object stays in its reset state and
	 * isValid() returns false.
	 */
	public OPickupDoklad(String docId) {reset(); load(docId);}
	
	public boolean isValid() {return GM.isGuidValid(id);}
	
	public void reset() {

		id = "";
		poradi = 0;
		typDokladu = 0;
		typCilovehoDokladu = 0;
		cisloDokladu = ""; 			  
		prijatyDoklad = "";
		datumVytvoreni.setTimeInMillis(0);
		adrNazev = "";
		adrUlice = "";
		adrMisto = "";
		adrPsc = "";
		cenaCelkem = 0.0;
		param = "";
		zpDoprNazev = "";
		poznamka = "";
		pocetPolozek = 0;
		pocetJednotek = 0.0;
		pocetJednotekSpec = 0.0;
		box = "";
		dtPrirazeniBoxu.setTimeInMillis(0);
		fromMenu.reset();
	}
	
	public void load(String docId) {

		// An invalid GUID returns at once, leaving the fields as they were.
		if (!GM.isGuidValid(docId)) return;
		
		Cursor cursor = null;
		try {
			cursor = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE ID = '%s'", TBL_NAME, docId), null);
			if (cursor.moveToFirst()) load(cursor);
		}
		finally {
			try { if (cursor!= null && !cursor.isClosed()) cursor.close(); } catch (Exception e) {}
		}
	}	
	
	public void load(Cursor cursor) {
		
		// Resetting first also clears fromMenu before it is loaded from the row.
		reset();
		id = DBase.getString(cursor, "ID");
		poradi = DBase.getInt(cursor, "Poradi"); 
		typDokladu = DBase.getInt(cursor, "TypDokladu"); 
		typCilovehoDokladu = DBase.getInt(cursor, "TypCilovehoDokladu"); 
		cisloDokladu = DBase.getString(cursor, "Cislo"); 			  
		prijatyDoklad = DBase.getString(cursor, "PrijatyDoklad"); 
		datumVytvoreni.setTimeInMillis(DBase.getTimeInMillis(cursor, "DatumVytvoreni")); 
		adrNazev = DBase.getString(cursor, "AdrNazev");
		adrUlice = DBase.getString(cursor, "AdrUlice"); 
		adrMisto = DBase.getString(cursor, "AdrMisto"); 
		adrPsc = DBase.getString(cursor, "AdrPsc"); 
		cenaCelkem = DBase.getDouble(cursor, "CenaCelkem"); 
		param = DBase.getString(cursor, "Param");
		zpDoprNazev = DBase.getString(cursor, "ZpDopravyNazev"); 
		poznamka = DBase.getString(cursor, "Poznamka");
		pocetPolozek = DBase.getInt(cursor, "PocetPolozek");
		pocetJednotek = DBase.getDouble(cursor, "PocetJednotek");
		pocetJednotekSpec = DBase.getDouble(cursor, "PocetJednotekSpec");
		box = DBase.getString(cursor, "Box");
		dtPrirazeniBoxu.setTimeInMillis(DBase.getTimeInMillis(cursor, "DatumPrirazeniBoxu"));
		fromMenu.load(DBase.getString(cursor, "FromMenu"));
	}
	
	public void save(boolean insert) throws Exception {
		
		ContentValues values = new ContentValues();
		values.put("Poradi", poradi);
		values.put("TypDokladu", typDokladu);
		values.put("TypCilovehoDokladu", typCilovehoDokladu);
		values.put("Cislo", cisloDokladu);
		values.put("PrijatyDoklad", prijatyDoklad);
		values.put("DatumVytvoreni", DBase.dbTime(datumVytvoreni));
		values.put("AdrNazev", adrNazev );
		values.put("AdrUlice", adrUlice);
		values.put("AdrMisto", adrMisto);
		values.put("AdrPsc", adrPsc);
		values.put("CenaCelkem", cenaCelkem);
		values.put("Param", param);
		values.put("ZpDopravyNazev", zpDoprNazev);
		values.put("Poznamka", poznamka);
		values.put("PocetPolozek", pocetPolozek);
		values.put("PocetJednotek", pocetJednotek);
		values.put("PocetJednotekSpec", pocetJednotekSpec);
		values.put("Box", box);
		values.put("DatumPrirazeniBoxu", DBase.dbTime(dtPrirazeniBoxu));
		values.put("FromMenu", DBase.dbGuid(fromMenu.id));

		if (insert) {
			// As in OPickup, an insert without a valid id gets a new GUID, which stays in this
			// object after the call.
			if (!GM.isGuidValid(id)) id = GM.newGuid();
			values.put("ID", id);
			DBase.db.insertOrThrow(TBL_NAME, null, values);
		}
		else {
			// No matching row makes the update fail with an exception, so new documents must be
			// saved with insert true.
			if (DBase.db.update(TBL_NAME, values, "ID=?", new String[]{id}) < 1)
				throw new Exception("Updating record in PickupDoklad failed!");
		}
	}
	
	public void saveToXML(XmlSerializer serializer, boolean eventKopirovati) throws IllegalArgumentException, IllegalStateException, IOException {
	
		Cursor cursor = null;
		try {
			serializer.startTag("", "Doklad");
			
			GM.addXmlElement(serializer, "ID", id);
			GM.addXmlElement(serializer, "Poradi", String.format("%d", poradi));
			GM.addXmlElement(serializer, "TypDokladu", String.format("%d", typDokladu));
			GM.addXmlElement(serializer, "TypCilovehoDokladu", String.format("%d", typCilovehoDokladu));
			GM.addXmlElement(serializer, "Cislo", cisloDokladu);
			// prijatyDoklad goes out under the name CisloObjednavky, matching the attribute name
			// loadFromXML() reads it from.
			GM.addXmlElement(serializer, "CisloObjednavky", prijatyDoklad);
			GM.addXmlElement(serializer, "AdrNazev", adrNazev );
			GM.addXmlElement(serializer, "ZpDopravyNazev", zpDoprNazev);
			GM.addXmlElement(serializer, "CisloBoxu", box);
			GM.addXmlElement(serializer, "DatumPrirazeniBoxu", GM.formatDateTimeForXML(dtPrirazeniBoxu));
			GM.addXmlElement(serializer, "FromMenu", fromMenu.id);
	
			// Položky
			OPickupDokladPolozka polozka = new OPickupDokladPolozka();
			// Items are ordered by Poradi when eventKopirovati is true and by DatumPickup
			// otherwise; the id is passed as a bound argument.
			cursor = DBase.db.rawQuery(String.format("SELECT * FROM PickupDokladPolozka WHERE Doklad = ? ORDER BY %s", (eventKopirovati) ? "Poradi" : "DatumPickup"), new String[]{this.id});
			
			// maximální výsledek pickování všech položek dokladu
			int vysledekMax = 0;
			
			// On an empty result isAfterLast() is already true, so the loop body never runs.
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				// One item object is reused for every row; load(Cursor) refills it each time.
				polozka.load(cursor);			
				// For items with results 0, 2 and 1, vysledekMax ends as 2.
				if (polozka.vysledekPickovani > vysledekMax) vysledekMax = polozka.vysledekPickovani;
				polozka.saveToXML(serializer);
				cursor.moveToNext();
			}
			
			// Written after all items, so the receiver gets the maximum only at the end of the
			// Doklad element.
			GM.addXmlElement(serializer, "VysledekPickovani", String.format("%d", vysledekMax));
			cursor.close();
			
			// Closes Doklad, provided each item's saveToXML() has closed every tag it opened.
			serializer.endTag(serializer.getNamespace(), serializer.getName());
		}
		finally {
			// Covers early exits, because the close above is skipped when serializing throws.
			try { if (cursor!= null && !cursor.isClosed()) cursor.close(); } catch (Exception e) {}
		}
		
	}
	
	public void loadFromXML(XmlPullParser parser) throws Exception {

		reset();

		// Numeric attributes go through Integer.parseInt or Double.parseDouble, so malformed text
		// throws and stops the load partway.
		for (int i=0; i<parser.getAttributeCount(); i++) {
			
			String name = parser.getAttributeName(i); 
			String val = parser.getAttributeValue(i);

			if (name.equalsIgnoreCase("ID")) id = val;
			else if (name.equalsIgnoreCase("TypDokladu")) typDokladu = Integer.parseInt(val);
			else if (name.equalsIgnoreCase("TypCilovehoDokladu")) typCilovehoDokladu = Integer.parseInt(val);
			else if (name.equalsIgnoreCase("Poradi")) poradi = Integer.parseInt(val);
			else if (name.equalsIgnoreCase("Cislo")) cisloDokladu = val;
			else if (name.equalsIgnoreCase("CisloObjednavky")) prijatyDoklad = val;
			else if (name.equalsIgnoreCase("DatumVytvoreni")) datumVytvoreni.setTimeInMillis(DBase.ensureDbTimeInMillis(val));
			else if (name.equalsIgnoreCase("CisloBoxu")) {
				box = val;
				// A box number stamps the assignment time with the current clock, but a
				// DatumPrirazeniBoxu attribute read later in the loop replaces that stamp.
				dtPrirazeniBoxu.setTimeInMillis(System.currentTimeMillis());
			}
			else if (name.equalsIgnoreCase("DatumPrirazeniBoxu")) dtPrirazeniBoxu.setTimeInMillis(DBase.ensureDbTimeInMillis(val));
			else if (name.equalsIgnoreCase("AdrNazev")) adrNazev = val;
			else if (name.equalsIgnoreCase("AdrUlice")) adrUlice = val;
			else if (name.equalsIgnoreCase("AdrMisto")) adrMisto = val;
			else if (name.equalsIgnoreCase("AdrPsc")) adrPsc = val;
			else if (name.equalsIgnoreCase("CenaCelkem")) cenaCelkem = GM.parseQty(val);
			else if (name.equalsIgnoreCase("Param")) param = val;
			else if (name.equalsIgnoreCase("ZpDopravyNazev")) zpDoprNazev = val;
			else if (name.equalsIgnoreCase("Poznamka")) poznamka = val;
			else if (name.equalsIgnoreCase("PocetPolozek")) pocetPolozek = Integer.parseInt(val);
			else if (name.equalsIgnoreCase("PocetJednotek")) pocetJednotek = Double.parseDouble(val.replace(',', '.'));
			else if (name.equalsIgnoreCase("PocetJednotekSpec")) pocetJednotekSpec = Double.parseDouble(val.replace(',', '.'));
		}
		
		// A document without a valid GUID is rejected after all attributes are read, so the fields
		// may already be partly filled when this throws.
		if (!GM.isGuidValid(id)) throw new Exception("Internal ERROR: pick document ID not specified");
	}	
	
	public static void createDbTable() {
		
		DBase.db.execSQL(String.format("CREATE TABLE %s (ID text,TypDokladu int,TypCilovehoDokladu int,Poradi int,Cislo text,PrijatyDoklad text,DatumVytvoreni datetime,AdrNazev  text COLLATE UNICODE,AdrUlice  text COLLATE UNICODE,AdrMisto  text COLLATE UNICODE,AdrPsc  text COLLATE UNICODE,CenaCelkem real,Param text COLLATE UNICODE,ZpDopravyNazev  text COLLATE UNICODE,Poznamka  text COLLATE UNICODE,PocetPolozek int,PocetJednotek real,PocetJednotekSpec real,Box text COLLATE UNICODE,DatumPrirazeniBoxu datetime,FromMenu text)", TBL_NAME));
		// The ID index supports the lookups by document GUID made in load(String).
		DBase.db.execSQL(String.format("CREATE INDEX %s_Idx_ID ON %s (ID)", TBL_NAME, TBL_NAME));
	}		
	
	/**
	 * Builds the label from the text before the first underscore plus the order number: "A12_x"
	 * with 3 gives "A12 / 3", "B7" with 2 gives "B7 / 2", and "_x" with 3 gives just "3". cislo
	 * must not be null.
	 */
	public static String getBoxDisplayString(String cislo, int poradi) {
	
		String str;
		
		int idx = cislo.indexOf('_');
		if (idx == 0) str = "";
		else if (idx > 0) str = cislo.substring(0, idx);
		else str = cislo;
		
		str = str.trim();
		
		if (TextUtils.isEmpty(str)) str = String.format("%d", poradi);
		else str = String.format("%s / %d", str, poradi);
		
		return str;
	}
	
	/**
	 * For TypDokladu 1 the box stands in as the document number, and cisloDokladu becomes the
	 * order number.
	 */
	public String getDocNo() {return (typDokladu == 1) ? box : cisloDokladu;}
	public String getOrderNo() {return (typDokladu == 1) ? cisloDokladu : prijatyDoklad;}
	
	@Override
	public String toString() {
		String str;
		// A document without a valid id shows only its box.
		if (isValid()) str = String.format("%s / %s / %d", cisloDokladu, box, poradi);
		else str = box;
		return str;
	}
}
