/*
 * Maps one VzorPolozka table row to public fields and back. A record can come from the database,
 * where load(String) queries by ID and hands the first row to load(Cursor). It can also come from
 * XML attributes through loadFromXML. save writes it back by insert or update. Every loader calls
 * reset first, so any field that a row or attribute does not supply keeps its empty or zero
 * default instead of a value from an earlier record. Column names and XML attribute names are the
 * same, but XML matching ignores case.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;

import org.xmlpull.v1.XmlPullParser;

public class OVzorPolozka {
	// konstanty
	private static final String TBL_NAME = "VzorPolozka";
	// datove polozky
	public String id;
	/**
	 * Stored in column and XML attribute Vzor, and loadFromXML throws unless GM.isGuidValid
	 * accepts it.
	 */
	public String hdrID;
	public String nazev;
	public String zasobaID;
	public String skladID;
	public String artiklID;
	public String strediskoID;
	public String zakazkaID;
	public String cinnostID;
	public double mnozstvi;
	public int typCeny;
	public String sazbaDphID;
	public double cenaJednotkova;
	/**
	 * Stored in column and XML attribute NadrazenaPolozka_ID.
	 */
	public String nadrazenaPolozkaID;
	public int vazbaTypVazby;
	public double vazbaPocetCelek;
	public double vazbaPocetPrvek;
	public boolean vazbaIgnorovatPomer;
	public boolean vazbaPricitatCenu;
	public boolean vazbaZobrazovatNaVystupu;
	public int poradi;
	public String poznamka;
	public int zarukaSpecialniRezim;


	// konstruktory  ----------------------------------------------------------
	public OVzorPolozka() {
		reset();
	}
	public OVzorPolozka(String id) {
		// If GM.isGuidValid rejects id or no row matches, every field stays at its reset value.
		load(id);
	}
	public OVzorPolozka(Cursor cursor) {
		// The cursor must already be positioned on a row, because load(Cursor) does not move it.
		load(cursor);
	}
	// overeni datovych polozek  ----------------------------------------------
	public boolean isValid() {
		// Only id is checked, so a record with empty references still counts as valid.
		return GM.isGuidValid(id);
	}
	// nacteni/ulozeni zaznamu  -----------------------------------------------
	public void reset() {
		// Strings become empty rather than null, numbers become zero and flags become false.
		id = "";
		hdrID = "";
		nazev = "";
		artiklID = "";
		skladID = "";
		zasobaID = "";
		strediskoID = "";
		zakazkaID = "";
		cinnostID = "";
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
		poznamka = "";
		zarukaSpecialniRezim = 0;
	}

	public void load(String id) {
		Cursor cursor = null;
		reset();
		// A rejected id skips the query entirely.
		if (!GM.isGuidValid(id)) return;
		try {
			cursor = DBase.db.rawQuery(
					String.format("SELECT * FROM %s WHERE ID = '%s'", TBL_NAME, id),
					null
					);
			// Only the first matching row is read, and any further rows are ignored.
			if (cursor.moveToFirst()) {
				load(cursor);
			}
		} finally {
			// Errors from closing are swallowed so that they cannot replace an exception thrown by
			// the query.
			try { if (cursor != null) if (!cursor.isClosed()) cursor.close(); } catch (Exception ex) {}
		}
	}
	public void load(Cursor cursor) {
		reset();
		// A closed cursor, or one not on a row, leaves the object reset.
		if (cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) return;
		// hdrID is read from column Vzor, and the other fields read the column that matches their
		// own name.
		id = DBase.getString(cursor, "ID");
		hdrID = DBase.getString(cursor, "Vzor");
		nazev = DBase.getString(cursor, "Nazev");
		artiklID = DBase.getString(cursor, "Artikl");
		skladID = DBase.getString(cursor, "Sklad");
		zasobaID = DBase.getString(cursor, "Zasoba");
		strediskoID = DBase.getString(cursor, "Stredisko");
		zakazkaID = DBase.getString(cursor, "Zakazka");
		cinnostID = DBase.getString(cursor, "Cinnost");
		mnozstvi = DBase.getDouble(cursor, "Mnozstvi");
		typCeny = DBase.getInt(cursor, "TypCeny");
		sazbaDphID = DBase.getString(cursor, "SazbaDPH");
		cenaJednotkova = DBase.getDouble(cursor, "CenaJednotkova");
		nadrazenaPolozkaID = DBase.getString(cursor, "NadrazenaPolozka_ID");
		vazbaTypVazby = DBase.getInt(cursor, "VazbaTypVazby");
		vazbaPocetCelek = DBase.getDouble(cursor, "VazbaPocetCelek");
		vazbaPocetPrvek = DBase.getDouble(cursor, "VazbaPocetPrvek");
		vazbaIgnorovatPomer = DBase.getBool(cursor, "VazbaIgnorovatPomer");
		vazbaPricitatCenu = DBase.getBool(cursor, "VazbaPricitatCenu");
		vazbaZobrazovatNaVystupu = DBase.getBool(cursor, "VazbaZobrazovatNaVystupu");
		poradi = DBase.getInt(cursor, "Poradi");
		poznamka = DBase.getString(cursor, "Poznamka");
		zarukaSpecialniRezim = DBase.getInt(cursor, "ZarukaSpecialniRezim");
	}

	/**
	 * add chooses between insert and update. Every column except ID is always written, and each
	 * reference field passes through DBase.dbGuid. ID is written only on insert, and on update it
	 * is the key in the WHERE clause.
	 */
	public void save(boolean add) throws Exception {
		ContentValues cv = new ContentValues();

		cv.put("Vzor", DBase.dbGuid(hdrID));
		cv.put("Nazev", nazev);
		cv.put("Zasoba", DBase.dbGuid(zasobaID));
		cv.put("Sklad", DBase.dbGuid(skladID));
		cv.put("Artikl", DBase.dbGuid(artiklID));
		cv.put("Stredisko", DBase.dbGuid(strediskoID));
		cv.put("Zakazka", DBase.dbGuid(zakazkaID));
		cv.put("Cinnost", DBase.dbGuid(cinnostID));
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
		cv.put("Poznamka", poznamka);
		cv.put("ZarukaSpecialniRezim", zarukaSpecialniRezim);

		if (add) {
			// A missing or rejected id is replaced by GM.newGuid before insert, so after
			// save(true) the field holds the key that was stored.
			if (!GM.isGuidValid(id)) id = GM.newGuid(); 
			cv.put("ID", id);
			DBase.db.insertOrThrow(TBL_NAME, null, cv);
		} else {
			// update returns the number of affected rows, and zero means no row has this id.
			// Turning zero into an exception keeps an update of a record that was never inserted
			// from passing silently.
			if (DBase.db.update(TBL_NAME, cv, "ID=?", new String[]{ id }) < 1) throw new Exception("Updating record in " + TBL_NAME + " failed!");
		}
	}
	// nacteni z XML  ---------------------------------------------------------
	public void loadFromXML(XmlPullParser parser) throws Exception {
		// Only the attributes of the parser's current tag are read. XmlPullParser reports -1
		// attributes outside a START_TAG, so in that case the loop does nothing and the ID checks
		// below throw.
		String n, v;
		reset();
		for (int i = 0; i < parser.getAttributeCount(); ++i) {
			n = parser.getAttributeName(i);
			v = parser.getAttributeValue(i);
			// Names match case-insensitively, unknown attributes are ignored and a repeated
			// attribute overwrites the earlier one. Decimals accept a comma separator, so "1,5"
			// becomes 1.5. A malformed or empty number throws NumberFormatException. A flag is
			// true only for the text "true" in any case, so "1" gives false.
			if (n.equalsIgnoreCase("ID")) id = v;
			else if (n.equalsIgnoreCase("Vzor")) hdrID = v;
			else if (n.equalsIgnoreCase("Nazev")) nazev = v;
			else if (n.equalsIgnoreCase("Artikl")) artiklID = v;
			else if (n.equalsIgnoreCase("Sklad")) skladID = v;
			else if (n.equalsIgnoreCase("Zasoba")) zasobaID = v;
			else if (n.equalsIgnoreCase("Zakazka")) zakazkaID = v;
			else if (n.equalsIgnoreCase("Stredisko")) strediskoID = v;
			else if (n.equalsIgnoreCase("Cinnost")) cinnostID = v;
			else if (n.equalsIgnoreCase("Mnozstvi")) mnozstvi = Double.parseDouble(v.replace(',', '.'));
			else if (n.equalsIgnoreCase("TypCeny")) typCeny = Integer.parseInt(v);
			else if (n.equalsIgnoreCase("SazbaDPH")) sazbaDphID = v;
			else if (n.equalsIgnoreCase("CenaJednotkova")) cenaJednotkova = Double.parseDouble(v.replace(',', '.'));
			else if (n.equalsIgnoreCase("NadrazenaPolozka_ID")) nadrazenaPolozkaID = v;
			else if (n.equalsIgnoreCase("VazbaTypVazby")) vazbaTypVazby = Integer.parseInt(v);
			else if (n.equalsIgnoreCase("VazbaPocetCelek")) vazbaPocetCelek = Double.parseDouble(v.replace(',', '.'));
			else if (n.equalsIgnoreCase("VazbaPocetPrvek")) vazbaPocetPrvek = Double.parseDouble(v.replace(',', '.'));
			else if (n.equalsIgnoreCase("VazbaIgnorovatPomer")) vazbaIgnorovatPomer = v.equalsIgnoreCase("true") ? true : false;
			else if (n.equalsIgnoreCase("VazbaPricitatCenu")) vazbaPricitatCenu = v.equalsIgnoreCase("true") ? true : false;
			else if (n.equalsIgnoreCase("VazbaZobrazovatNaVystupu")) vazbaZobrazovatNaVystupu = v.equalsIgnoreCase("true") ? true : false;
			else if (n.equalsIgnoreCase("Poradi")) poradi = Integer.parseInt(v);
			else if (n.equalsIgnoreCase("Poznamka")) poznamka = v;
			else if (n.equalsIgnoreCase("ZarukaSpecialniRezim")) zarukaSpecialniRezim = Integer.parseInt(v);
		}
		// Both checks run after every attribute has been read, so attribute order does not matter.
		// hdrID is checked before id.
		if (!GM.isGuidValid(hdrID)) throw new Exception("Internal ERROR: check header ID not specified");
		if (!GM.isGuidValid(id)) throw new Exception("Internal ERROR: check line ID not specified");
	}
}
