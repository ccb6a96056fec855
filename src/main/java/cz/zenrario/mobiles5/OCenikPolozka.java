/*
 * Holds one PolozkaCeniku row and converts its stored price between numbered price types. Rows are
 * read by ID, by price-list and article pair, or from a cursor already on a row. Both string
 * loaders open a cursor, hand it to load(Cursor) and close it. Every loader calls reset() first,
 * so an absent row leaves the defaults and isValid() false. getCena derives a price of another
 * type from cena, typCeny and the rate held in OSazbaDPH.
 */
package cz.zenrario.mobiles5;

import android.database.Cursor;
import android.text.TextUtils;

public class OCenikPolozka {

	public String id;
	public String cenikID;
	public String artiklID;
	public double cena;
	public int typCeny;
	public boolean nepodlehaSleveDokladu;
	public boolean dphVlastniSazba;
	public int dphDruhSazby;
	public String dphPovahaID;

	// jsou jenom lokalne
	public String cenikNazev;

	public OCenikPolozka() {
		reset();
	}

	public OCenikPolozka(String id) {
		load(id);
	}

	public OCenikPolozka(Cursor reader) {
		load(reader);
	}

	public boolean isValid() {
		return GM.isGuidValid(id);
	}

	public void reset() {
		id = "";
		cenikID = "";
		artiklID = "";
		cena = 0d;
		typCeny = 0;
		nepodlehaSleveDokladu = false;
		dphVlastniSazba = false;
		dphDruhSazby = 2;
		dphPovahaID = "";
		cenikNazev = "";
	}

	/**
	 * Copies every field, including the locally held name; a null source resets the object
	 * instead.
	 */
	public void copyFrom(OCenikPolozka src) {
		if (src == null)
			reset();
		else {
			id = src.id;
			cenikID = src.cenikID;
			artiklID = src.artiklID;
			cena = src.cena;
			typCeny = src.typCeny;
			nepodlehaSleveDokladu = src.nepodlehaSleveDokladu;
			dphVlastniSazba = src.dphVlastniSazba;
			dphDruhSazby = src.dphDruhSazby;
			dphPovahaID = src.dphPovahaID;
			cenikNazev = src.cenikNazev;
		}
	}

	public void load(String cenikPolozkaID) {
		reset();
		if (!GM.isGuidValid(cenikPolozkaID))
			return;

		Cursor reader = null;
		try {
			reader = DBase.db.rawQuery(String.format("SELECT * FROM PolozkaCeniku WHERE ID = '%s'", cenikPolozkaID), null);

			if (reader.moveToFirst())
				load(reader);

		} finally {
			try {
				if (reader != null && !reader.isClosed())
					reader.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns early only when both ids are invalid, so with one valid id the query still runs.
	 * Null ids are bound as empty strings, and only the first matching row is read.
	 */
	public void load(String cenikID, String artiklID) {
		reset();
		if (!GM.isGuidValid(cenikID) && !GM.isGuidValid(artiklID))
			return;

		Cursor reader = null;
		try {
			reader = DBase.db.rawQuery("SELECT * FROM PolozkaCeniku WHERE Cenik=? AND  Artikl=?",
					new String[] { cenikID == null ? "" : cenikID, artiklID == null ? "" : artiklID });

			if (reader.moveToFirst())
				load(reader);

		} finally {
			try {
				if (reader != null && !reader.isClosed())
					reader.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The caller must place the cursor on a row first; a closed cursor, or one before the first or
	 * after the last row, leaves the reset values. cenikNazev is not read here and stays empty.
	 */
	public void load(Cursor reader) {
		reset();

		if (reader.isClosed() || reader.isBeforeFirst() || reader.isAfterLast())
			return;

		id = DBase.getString(reader, "ID");
		cenikID = DBase.getString(reader, "Cenik");
		artiklID = DBase.getString(reader, "Artikl");
		cena = DBase.getDouble(reader, "Cena");
		typCeny = DBase.getInt(reader, "TypCeny");
		nepodlehaSleveDokladu = DBase.getBool(reader, "NepodlehatSleveDokladu");
		dphVlastniSazba = DBase.getBool(reader, "VlastniSazbaDPH");
		dphDruhSazby = DBase.getInt(reader, "DruhSazby");
		dphPovahaID = DBase.getString(reader, "PovahaSazby_ID");

		// An empty PovahaSazby_ID is replaced by a fixed GUID constant, so the field is never
		// empty after a row is read.
		if (TextUtils.isEmpty(dphPovahaID))
			dphPovahaID = "00000000-0000-0000-0000-000000000000";
	}

	// -----------------------------------------------------------
	// cenotvorba
	// -----------------------------------------------------------
	public double getCena(int cenaTyp, OSazbaDPH sazba) throws Exception {
		// Matching types return cena before the switch, so an unknown typCeny throws only when a
		// conversion is asked for, and sazba is not touched then.
		if (typCeny == cenaTyp)
			return cena; // cena je v pozadovanem typu => vratit ji, jinak
							// probehne prevod
		double resultCena = cena;
		switch (typCeny) {
			case 0:
				// Example: cena 100 and rate 21 give a rate part of round(21*100/100, 2) = 21.
				// Type 1 gets 121 and type 3 gets 21 alone.
				if (cenaTyp == 1)
					resultCena = GM.round(cena + GM.round(sazba.sazba * cena / 100d, 2), 4);
				else if (cenaTyp == 3)
					resultCena = GM.round(cena * sazba.sazba / 100d, 4);
				break;
			case 1:
				if (cenaTyp == 0 || cenaTyp == 2)
					resultCena = GM.getNetPrice(cena, sazba.sazba);
				else if (cenaTyp == 3)
					resultCena = GM.getVatPrice(cena, sazba.sazba);
				break;
			// From types 2 and 3, only the listed targets give 0; any other target returns cena
			// unchanged.
			case 2:
				if (cenaTyp == 3)
					resultCena = 0d;
				break;
			case 3:
				if (cenaTyp == 0 || cenaTyp == 2)
					resultCena = 0d;
				break;
			default:
				throw new Exception(String.format("Internal ERROR: unknow price type (%d)!", typCeny));
		}
		return resultCena;
	}

	@Override
	public String toString() {
		return cenikNazev;
	}

}
