package cz.zenrario.mobiles5;

import android.database.Cursor;

public class OCenikPolozkaHladina {

	public String id;
	public String polozkaID;
	public String hladinaID;
	public double cena;
	public int typCeny;

	// jsou jenom lokalne
	public String hladinaNazev;

	public OCenikPolozkaHladina() {
		reset();
	}

	public OCenikPolozkaHladina(String id) {
		load(id);
	}

	public OCenikPolozkaHladina(Cursor reader) {
		load(reader);
	}

	public boolean isValid() {
		return GM.isGuidValid(id);
	}

	public void reset() {
		id = "";
		polozkaID = "";
		hladinaID = "";
		cena = 0d;
		typCeny = 0;
		hladinaNazev = "";
	}

	public void copyFrom(OCenikPolozkaHladina src) {
		if (src == null)
			reset();
		else {
			id = src.id;
			polozkaID = src.polozkaID;
			hladinaID = src.hladinaID;
			cena = src.cena;
			typCeny = src.typCeny;
			hladinaNazev = src.hladinaNazev;
		}
	}

	public void load(String cenikPolozkaHladinaID) {
		reset();
		if (!GM.isGuidValid(cenikPolozkaHladinaID))
			return;

		Cursor reader = null;
		try {
			reader = DBase.db.rawQuery(String.format("SELECT * FROM PolozkaCenikuHladina WHERE ID = '%s'", cenikPolozkaHladinaID), null);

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
	 * Returns early only when both ids are invalid. Nulls are bound as empty strings, and only the
	 * first matching row is loaded.
	 */
	public void load(String polozkaID, String cenovaHladinaID) {
		reset();
		if (!GM.isGuidValid(polozkaID) && !GM.isGuidValid(cenovaHladinaID))
			return;

		Cursor reader = null;
		try {
			reader = DBase.db.rawQuery("SELECT * FROM PolozkaCenikuHladina WHERE PolozkaCeniku=? AND CenovaHladina=?",
					new String[] { polozkaID == null ? "" : polozkaID, cenovaHladinaID == null ? "" : cenovaHladinaID });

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
	 * Leaves the reset values when the cursor is closed or not on a row, so callers must move the
	 * cursor first.
	 */
	public void load(Cursor reader) {
		reset();

		if (reader.isClosed() || reader.isBeforeFirst() || reader.isAfterLast())
			return;

		id = DBase.getString(reader, "ID");
		polozkaID = DBase.getString(reader, "PolozkaCeniku");
		hladinaID = DBase.getString(reader, "CenovaHladina");
		cena = DBase.getDouble(reader, "Cena");
		typCeny = DBase.getInt(reader, "TypCeny");
	}

	@Override
	public String toString() {
		return hladinaNazev;
	}

}
