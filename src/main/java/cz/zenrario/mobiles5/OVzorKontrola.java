/*
 * Holds one header record of the VzorKontrola table and moves it between SQLite rows, XML and
 * these public fields. Each load path first calls reset, so values from an earlier record never
 * survive a reload. load(String) queries by ID and passes the positioned cursor to load(Cursor),
 * which maps columns to fields. save writes the fields back as an insert or an update keyed on id.
 * loadFromXML reads attributes of the parser's current tag, while saveToXML writes a smaller set
 * of child elements.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class OVzorKontrola {
	public String id;
	public String nazev;
	public String cisloDokladu;
	public String variabilniSymbol;
	public int typDokladu;
	/**
	 * These objects are created before any constructor body runs, because reset and load call
	 * methods on them rather than replacing them.
	 */
	public GregorianCalendar datumVytvoreni = new GregorianCalendar();
	public OFirma firma = new OFirma(); // odberatel / prijemce
	public OFirma dodaciAdr = new OFirma();
	public String strediskoID;
	public String zakazkaID;
	public String cinnostID;
	public String dphStatID;
	public String kodMeny;
	public double cenaZaklad;
	public double cenaDPH;
	public double cenaCelkem;
	public boolean koncept;
	public int zpusobProvedeni;
	public String poznamka;
	public String cilovySkladID;

	private static final String TBL_NAME = "VzorKontrola";

	public OVzorKontrola() {
		reset();
	}

	/**
	 * If the ID is not a valid GUID or no row matches, the object stays reset with an empty id, so
	 * isValid returns false.
	 */
	public OVzorKontrola(String id) {
		load(id);
	}

	public boolean isValid() {
		// kontroluje jen platnost GUID
		return GM.isGuidValid(id);
	}

	public void reset() {
		id = "";
		nazev = "";
		cisloDokladu = "";
		variabilniSymbol = "";
		typDokladu = 0;
		// A new record's creation time defaults to the moment of reset; load(Cursor) always
		// overwrites it, loadFromXML only when a DatumVytvoreni attribute is present.
		datumVytvoreni.setTimeInMillis(System.currentTimeMillis());
		firma.reset();
		dodaciAdr.reset();
		strediskoID = "";
		zakazkaID = "";
		cinnostID = "";
		dphStatID = "";
		kodMeny = "";
		cenaZaklad = 0;
		cenaDPH = 0;
		cenaCelkem = 0;
		koncept = false;
		zpusobProvedeni = -1;
		poznamka = "";
		cilovySkladID = "";
	}

	public void load(String id) {
		reset();

		if (!GM.isGuidValid(id))
			return;

		Cursor cur = null;

		try {
			cur = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE ID = ?", TBL_NAME), new String[] { id });

			if (cur.moveToFirst())
				load(cur);

		} finally {
			// The cursor is closed even if the query or mapping throws, and an exception from
			// close is swallowed so it cannot hide the original one.
			try {
				if ((cur != null) && !cur.isClosed())
					cur.close();
			} // try
			catch (Exception ex) {

			} // catch
		} // finally
	}

	public void load(Cursor cur) {
		reset();

		// A closed cursor, or one not positioned on a row, leaves the object reset instead of
		// throwing; the caller keeps ownership of the cursor.
		if (cur.isClosed() || cur.isBeforeFirst() || cur.isAfterLast())
			return;

		id = DBase.getString(cur, "ID");
		nazev = DBase.getString(cur, "Nazev");
		cisloDokladu = DBase.getString(cur, "Cislo");
		variabilniSymbol = DBase.getString(cur, "VariabilniSymbol");
		typDokladu = DBase.getInt(cur, "TypDokladu");

		datumVytvoreni.setTimeInMillis(DBase.getTimeInMillis(cur, "DatumVytvoreni"));

		// The row stores only a key for each address object, and that key is handed to the
		// object's own load.
		firma.load(DBase.getString(cur, "Firma"));
		dodaciAdr.load(DBase.getString(cur, "DodAdr"));

		strediskoID = DBase.getString(cur, "Stredisko");
		zakazkaID = DBase.getString(cur, "Zakazka");
		cinnostID = DBase.getString(cur, "Cinnost");

		dphStatID = DBase.getString(cur, "DphStat_ID");
		// After a row is read, dphStatID is never empty: a missing or empty column becomes this
		// fixed GUID-shaped constant.
		if (TextUtils.isEmpty(dphStatID))
			dphStatID = "00000000-0000-0000-0000-000000000000";

		kodMeny = DBase.getString(cur, "KodMeny");
		cenaZaklad = DBase.getDouble(cur, "CenaZaklad");
		cenaDPH = DBase.getDouble(cur, "CenaDPH");
		cenaCelkem = DBase.getDouble(cur, "CenaCelkem");
		koncept = DBase.getBool(cur, "Koncept");

		zpusobProvedeni = DBase.getInt(cur, "ZpusobProvedeni");

		poznamka = DBase.getString(cur, "Poznamka");
		// For any typDokladu other than 8, cilovySkladID keeps its reset value of an empty string,
		// although save always writes the column.
		if (typDokladu == 8)
			cilovySkladID = DBase.getString(cur, "CilovySklad");
	}

	public void save(boolean newRec) throws Exception {
		ContentValues cv = new ContentValues();

		cv.put("Nazev", nazev);
		cv.put("Cislo", cisloDokladu);
		cv.put("VariabilniSymbol", variabilniSymbol);
		cv.put("TypDokladu", typDokladu);
		cv.put("DatumVytvoreni", DBase.dbTime(datumVytvoreni));

		cv.put("Firma", DBase.dbGuid(firma.id));
		cv.put("DodAdr", DBase.dbGuid(dodaciAdr.id));

		cv.put("Stredisko", DBase.dbGuid(strediskoID));
		cv.put("Zakazka", DBase.dbGuid(zakazkaID));
		cv.put("Cinnost", DBase.dbGuid(cinnostID));
		cv.put("DphStat_ID", DBase.dbGuid(dphStatID));
		cv.put("KodMeny", kodMeny);
		cv.put("CenaZaklad", cenaZaklad);
		cv.put("CenaDPH", cenaDPH);
		cv.put("CenaCelkem", cenaCelkem);
		cv.put("Koncept", koncept);
		cv.put("ZpusobProvedeni", zpusobProvedeni);
		cv.put("Poznamka", poznamka);
		cv.put("CilovySklad", DBase.dbGuid(cilovySkladID));

		if (newRec) { // insert new record
			// A valid id is kept, otherwise a new GUID is stored back in id, so the caller can
			// read the inserted row's key afterwards.
			if (!GM.isGuidValid(id))
				id = GM.newGuid(); // generate new ID

			cv.put("ID", id);

			DBase.db.insertOrThrow(TBL_NAME, null, cv);
		} else { // update record
			// ID is not among the values, so an update never changes the key; zero changed rows
			// means no row has this id and raises an exception.
			if (DBase.db.update(TBL_NAME, cv, "ID=?", new String[] { id }) < 1)
				throw new Exception("Updating record in " + TBL_NAME + " failed!");
		}
	}

	public void saveToXML(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
		try {

			s.startTag("", "VzorKontrola");

			GM.addXmlElement(s, "ID", id);
			GM.addXmlElement(s, "TypDokladu", String.format("%d", typDokladu));
			GM.addXmlElement(s, "Koncept", koncept ? "1" : "0");
			GM.addXmlElement(s, "ZpusobProvedeni", String.format("%d", zpusobProvedeni));
			GM.addXmlElement(s, "CilovySkladID", cilovySkladID);

			// Closes the current element, which is the VzorKontrola tag only if each
			// GM.addXmlElement call closes what it opens.
			s.endTag(s.getNamespace(), s.getName());
		} finally {

		}

	}

	/**
	 * Reads attributes of the tag the parser is on without advancing it; names match
	 * case-insensitively and unknown ones are ignored.
	 */
	public void loadFromXML(XmlPullParser p) throws Exception {
		reset();

		String aName;
		String aValue;

		for (int i = 0; i < p.getAttributeCount(); i++) {
			aName = p.getAttributeName(i);
			aValue = p.getAttributeValue(i);

			if (aName.equalsIgnoreCase("ID")) {
				id = aValue;
			} else if (aName.equalsIgnoreCase("Nazev")) {
				nazev = aValue;
			} else if (aName.equalsIgnoreCase("Cislo")) {
				cisloDokladu = aValue;
			} else if (aName.equalsIgnoreCase("VariabilniSymbol")) {
				variabilniSymbol = aValue;
			} else if (aName.equalsIgnoreCase("TypDokladu")) {
				typDokladu = Integer.parseInt(aValue);
			} else if (aName.equalsIgnoreCase("DatumVytvoreni")) {
				datumVytvoreni.setTimeInMillis(DBase.ensureDbTimeInMillis(aValue));
			} else if (aName.equalsIgnoreCase("Firma")) {
				// Only the key is set here; unlike load(Cursor), the address objects are not
				// loaded.
				firma.id = aValue;
			} else if (aName.equalsIgnoreCase("DodAdr")) {
				dodaciAdr.id = aValue;
			} else if (aName.equalsIgnoreCase("Stredisko")) {
				strediskoID = aValue;
			} else if (aName.equalsIgnoreCase("Zakazka")) {
				zakazkaID = aValue;
			} else if (aName.equalsIgnoreCase("Cinnost")) {
				cinnostID = aValue;
			} else if (aName.equalsIgnoreCase("DphStat_ID")) {
				dphStatID = aValue;
				if (TextUtils.isEmpty(dphStatID))
					dphStatID = "00000000-0000-0000-0000-000000000000";
			} else if (aName.equalsIgnoreCase("KodMeny")) {
				kodMeny = aValue;
			} else if (aName.equalsIgnoreCase("CenaZaklad")) {
				// A decimal comma becomes a point first, so 1234,50 parses as 1234.5; text that
				// still is not a number throws NumberFormatException.
				cenaZaklad = Double.parseDouble(aValue.replace(',', '.'));
			} else if (aName.equalsIgnoreCase("CenaDPH")) {
				cenaDPH = Double.parseDouble(aValue.replace(',', '.'));
			} else if (aName.equalsIgnoreCase("CenaCelkem")) {
				cenaCelkem = Double.parseDouble(aValue.replace(',', '.'));
			} else if (aName.equalsIgnoreCase("Koncept")) {
				// Only the text true, in any letter case, sets the flag; any other value leaves it
				// false.
				koncept = aValue.equalsIgnoreCase("true");
			} else if (aName.equalsIgnoreCase("ZpusobProvedeni")) {
				zpusobProvedeni = Integer.parseInt(aValue);
			} else if (aName.equalsIgnoreCase("Poznamka")) {
				poznamka = aValue;
			} else if (aName.equalsIgnoreCase("CilovySkladID")) {
				cilovySkladID = aValue;
			}

		}

		// The ID is checked after all attributes, so an invalid ID throws when the other fields
		// are already filled.
		if (!GM.isGuidValid(id))
			throw new Exception("Internal ERROR: check ID not specified");

	} // loadFromXML

} // class OVzorKontrola
