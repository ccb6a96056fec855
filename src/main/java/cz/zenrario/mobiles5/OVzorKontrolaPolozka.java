/*
 * Holds one line record of the VzorKontrolaPolozka table and moves it between SQLite rows, XML
 * attributes and these public fields. Every load path begins with reset, so absent columns or
 * attributes leave defaults rather than earlier values. load(String) queries by ID and hands the
 * positioned cursor to load(Cursor); save writes fields back as an insert or an update keyed on
 * id. The link to its header is stored in the Vzor column but read from the Doklad attribute in
 * XML.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;

import org.xmlpull.v1.XmlPullParser;

/// Instance jedne polozky
public class OVzorKontrolaPolozka {

	/**
	 * Jednoznacny identifikator polozky
	 */
	public String id;

	/**
	 * id nadrazeneho vzoru
	 */
	public String hdrID;

	/*
	 * ID zasoby
	 */
	public String zasobaID;

	/**
	 * ID skladu
	 */
	public String skladID;

	/**
	 * ID artiklu
	 */
	public String artiklID;

	/**
	 * Mnozstvi
	 */
	public double mnozstvi;

	/**
	 * Typ ceny
	 */
	public int typCeny;

	/**
	 * id sazby DPH
	 */
	public String sazbaDphID;

	/**
	 * cena za jednotku
	 */
	public double cenaJednotkova;

	/**
	 * id nadrazene polozky
	 */
	public String nadrazenaPolozkaID;

	/**
	 * Vazba - typ vazby
	 */
	public int vazbaTypVazby;

	/**
	 * Vazba - Pocet celek v nasadovem pomeru
	 */
	public double vazbaPocetCelek;

	/**
	 * Vazba - Pocet prvku v nasadovem pomeru
	 */
	public double vazbaPocetPrvek;

	/**
	 * Vazba - Ignorovat pomer
	 */
	public boolean vazbaIgnorovatPomer;

	/**
	 * Vazba - Pricitat cenu prvku k cene celku
	 */
	public boolean vazbaPricitatCenu;

	/**
	 * Vazba - Zobrazovat na vystupu
	 */
	public boolean vazbaZobrazovatNaVystupu;

	/**
	 * Poradi radku
	 */
	public int poradi;

	/**
	 * Specialni polozka
	 */
	public boolean special;

	/**
	 * Poznámka ulozena s polozkou do DB
	 */
	public String poznamka;

	/**
	 * The table name is formatted into the SELECT text, while the ID value is bound as a query
	 * parameter.
	 */
	private static final String TBL_NAME = "VzorKontrolaPolozka";

	public OVzorKontrolaPolozka() {
		reset();
	}

	public OVzorKontrolaPolozka(String id) {
		load(id);
	}

	/**
	 * Reads the cursor's current row without moving or closing it; the caller owns the cursor.
	 */
	public OVzorKontrolaPolozka(Cursor cur) {
		load(cur);
	}

	public boolean isValid() {
		// kontroluje jen platnost GUID
		return GM.isGuidValid(id);
	}

	public void reset() {
		id = "";
		hdrID = "";
		zasobaID = "";
		skladID = "";
		artiklID = "";

		mnozstvi = 0;

		typCeny = 0;

		sazbaDphID = "";
		cenaJednotkova = 0;

		nadrazenaPolozkaID = "";

		vazbaTypVazby = 0;
		vazbaPocetCelek = 0;
		vazbaPocetPrvek = 0;
		vazbaIgnorovatPomer = false;
		vazbaPricitatCenu = false;
		vazbaZobrazovatNaVystupu = false;

		poradi = 0;

		special = false;
		poznamka = "";
	}

	public void load(String id) {
		reset();

		// An invalid GUID skips the query and leaves every field at its reset value, so isValid
		// returns false.
		if (!GM.isGuidValid(id))
			return;

		Cursor cur = null;

		try {
			cur = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE ID = ?", TBL_NAME), new String[] { id });

			// Only the first matching row is read; with no match the reset values remain.
			if (cur.moveToFirst())
				load(cur);

		} finally {
			// Closing runs even when reading throws, and a failure in close is swallowed so the
			// original exception still propagates.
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

		// A closed cursor, or one positioned before the first or after the last row, leaves the
		// object reset instead of throwing.
		if (cur.isClosed() || cur.isBeforeFirst() || cur.isAfterLast())
			return;

		id = DBase.getString(cur, "ID");
		// The header link lives in the Vzor column here, while loadFromXML takes it from an
		// attribute named Doklad; both end up in hdrID.
		hdrID = DBase.getString(cur, "Vzor");
		zasobaID = DBase.getString(cur, "Zasoba");
		skladID = DBase.getString(cur, "Sklad");
		artiklID = DBase.getString(cur, "Artikl");

		mnozstvi = DBase.getDouble(cur, "Mnozstvi");

		typCeny = DBase.getInt(cur, "TypCeny");

		sazbaDphID = DBase.getString(cur, "SazbaDPH");
		cenaJednotkova = DBase.getDouble(cur, "CenaJednotkova");

		nadrazenaPolozkaID = DBase.getString(cur, "NadrazenaPolozka_ID");

		vazbaTypVazby = DBase.getInt(cur, "VazbaTypVazby");
		vazbaPocetCelek = DBase.getDouble(cur, "VazbaPocetCelek");
		vazbaPocetPrvek = DBase.getDouble(cur, "VazbaPocetPrvek");
		vazbaIgnorovatPomer = DBase.getBool(cur, "VazbaIgnorovatPomer");
		vazbaPricitatCenu = DBase.getBool(cur, "VazbaPricitatCenu");
		vazbaZobrazovatNaVystupu = DBase.getBool(cur, "VazbaZobrazovatNaVystupu");

		poradi = DBase.getInt(cur, "Poradi");

		special = DBase.getBool(cur, "Special");

		poznamka = DBase.getString(cur, "Poznamka");

	}

	/**
	 * newRec selects insert or update; ID joins the values only for an insert, so an update never
	 * rewrites the key.
	 */
	public void save(boolean newRec) throws Exception {
		ContentValues cv = new ContentValues();

		// Every ID-like field passes through DBase.dbGuid before storage, the same way the header
		// class stores its keys.
		cv.put("Vzor", DBase.dbGuid(hdrID));
		cv.put("Zasoba", DBase.dbGuid(zasobaID));
		cv.put("Sklad", DBase.dbGuid(skladID));
		cv.put("Artikl", DBase.dbGuid(artiklID));

		cv.put("Mnozstvi", mnozstvi);

		cv.put("TypCeny", typCeny);

		cv.put("SazbaDPH", DBase.dbGuid(sazbaDphID));
		cv.put("CenaJednotkova", cenaJednotkova);

		cv.put("NadrazenaPolozka_ID", DBase.dbGuid(nadrazenaPolozkaID));

		cv.put("VazbaTypVazby", vazbaTypVazby);
		cv.put("VazbaPocetCelek", vazbaPocetCelek);
		cv.put("VazbaPocetPrvek", vazbaPocetPrvek);
		cv.put("VazbaIgnorovatPomer", vazbaIgnorovatPomer);
		cv.put("VazbaPricitatCenu", vazbaPricitatCenu);
		cv.put("VazbaZobrazovatNaVystupu", vazbaZobrazovatNaVystupu);

		cv.put("Poradi", poradi);

		cv.put("Special", special);
		cv.put("Poznamka", poznamka);

		if (newRec) { // insert new record
			// A valid id is kept, otherwise a new GUID is generated and written back to id, so
			// after an insert the caller holds the stored key.
			if (!GM.isGuidValid(id))
				id = GM.newGuid(); // generate new ID

			cv.put("ID", id);

			// insertOrThrow throws an SQLException if the row cannot be inserted.
			DBase.db.insertOrThrow(TBL_NAME, null, cv);
		} else { // update record
			// update returns the count of changed rows; zero means no row has this id, which is
			// turned into an exception.
			if (DBase.db.update(TBL_NAME, cv, "ID=?", new String[] { id }) < 1)
				throw new Exception("Updating record in " + TBL_NAME + " failed!");
		}
	}

	/**
	 * Reads attributes of the parser's current tag without advancing it; names match
	 * case-insensitively and unknown attributes are skipped.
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
			} else if (aName.equalsIgnoreCase("Doklad")) {
				hdrID = aValue;
			} else if (aName.equalsIgnoreCase("Zasoba")) {
				zasobaID = aValue;
			} else if (aName.equalsIgnoreCase("Sklad")) {
				skladID = aValue;
			} else if (aName.equalsIgnoreCase("Artikl")) {
				artiklID = aValue;
			} else if (aName.equalsIgnoreCase("Mnozstvi")) {
				// Decimal commas become points before parsing, so 2,5 yields 2.5; non-numeric text
				// throws NumberFormatException and leaves the object partly filled.
				mnozstvi = Double.parseDouble(aValue.replace(',', '.'));
			} else if (aName.equalsIgnoreCase("TypCeny")) {
				typCeny = Integer.parseInt(aValue);
			} else if (aName.equalsIgnoreCase("SazbaDPH")) {
				sazbaDphID = aValue;
			} else if (aName.equalsIgnoreCase("CenaJednotkova")) {
				cenaJednotkova = Double.parseDouble(aValue.replace(',', '.'));
			} else if (aName.equalsIgnoreCase("NadrazenaPolozka_ID")) {
				nadrazenaPolozkaID = aValue;
			} else if (aName.equalsIgnoreCase("VazbaTypVazby")) {
				vazbaTypVazby = Integer.parseInt(aValue);
			} else if (aName.equalsIgnoreCase("VazbaPocetCelek")) {
				vazbaPocetCelek = Double.parseDouble(aValue.replace(',', '.'));
			} else if (aName.equalsIgnoreCase("VazbaPocetPrvek")) {
				vazbaPocetPrvek = Double.parseDouble(aValue.replace(',', '.'));
			} else if (aName.equalsIgnoreCase("VazbaIgnorovatPomer")) {
				// Only the text true, in any case, sets these flags; any other value leaves them
				// false.
				vazbaIgnorovatPomer = aValue.equalsIgnoreCase("true");
			} else if (aName.equalsIgnoreCase("VazbaPricitatCenu")) {
				vazbaPricitatCenu = aValue.equalsIgnoreCase("true");
			} else if (aName.equalsIgnoreCase("VazbaZobrazovatNaVystupu")) {
				vazbaZobrazovatNaVystupu = aValue.equalsIgnoreCase("true");
			} else if (aName.equalsIgnoreCase("Poradi")) {
				poradi = Integer.parseInt(aValue);
			} else if (aName.equalsIgnoreCase("Special")) {
				special = aValue.equalsIgnoreCase("true");
			} else if (aName.equalsIgnoreCase("Poznamka")) {
				poznamka = aValue;
			}
		}

		// The header check runs first, so an element lacking both IDs reports the missing header;
		// both checks run only after all attributes are applied.
		if (!GM.isGuidValid(hdrID))
			throw new Exception("Internal ERROR: check header ID not specified");

		if (!GM.isGuidValid(id))
			throw new Exception("Internal ERROR: check line ID not specified");
	}

}
