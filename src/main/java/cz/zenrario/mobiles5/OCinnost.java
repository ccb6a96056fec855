package cz.zenrario.mobiles5;

import android.database.Cursor;

public class OCinnost {

	public String id;
	public String kod;
	public String nazev;

	public OCinnost() {
		reset();
	}

	public OCinnost(String id) {
		load(id);
	}

	public OCinnost(Cursor reader) {
		load(reader);
	}

	public boolean isValid() {
		return GM.isGuidValid(id);
	}

	public void reset() {
		id = "";
		kod = "";
		nazev = "";
	}

	public void copyFrom(OCinnost src) {
		if (src == null)
			reset();
		else {
			id = src.id;
			kod = src.kod;
			nazev = src.nazev;
		}
	}

	public void load(String cinnostID) {
		reset();
		if (!GM.isGuidValid(cinnostID))
			return;

		Cursor reader = null;
		try {
			reader = DBase.db.rawQuery(String.format("SELECT * FROM Cinnost WHERE ID = '%s'", cinnostID), null);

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

	public void load(Cursor reader) {
		reset();

		if (reader.isClosed() || reader.isBeforeFirst() || reader.isAfterLast())
			return;

		id = DBase.getString(reader, "ID");
		kod = DBase.getString(reader, "Kod");
		nazev = DBase.getString(reader, "Nazev");
	}

	/**
	 * Shows "kod / nazev" only when the id is a valid GUID, so a reset object prints just its
	 * empty name; for example, kod A1 and nazev Sklad give "A1 / Sklad".
	 */
	@Override
	public String toString() {
		if (isValid())
			return kod + " / " + nazev;
		else
			return nazev;
	}

}
