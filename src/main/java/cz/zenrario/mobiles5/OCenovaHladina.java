package cz.zenrario.mobiles5;

import android.database.Cursor;

public class OCenovaHladina {

	public String id;
	public String kod;
	public String nazev;
	public int zpusobVypoctu;
	public double zmena;

	public OCenovaHladina() {
		reset();
	}

	public OCenovaHladina(String id) {
		load(id);
	}

	public OCenovaHladina(Cursor reader) {
		load(reader);
	}

	public boolean isValid() {
		return GM.isGuidValid(id);
	}

	public void reset() {
		id = "";
		kod = "";
		nazev = "";
		zpusobVypoctu = 0;
		zmena = 0d;
	}

	public void copyFrom(OCenovaHladina src) {
		if (src == null)
			reset();
		else {
			id = src.id;
			kod = src.kod;
			nazev = src.nazev;
			zpusobVypoctu = src.zpusobVypoctu;
			zmena = src.zmena;
		}
	}

	public void load(String cenovaHladinaID) {
		reset();
		if (!GM.isGuidValid(cenovaHladinaID))
			return;

		Cursor reader = null;
		try {
			reader = DBase.db.rawQuery(String.format("SELECT * FROM CenovaHladina WHERE ID = '%s'", cenovaHladinaID), null);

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
	 * Nothing is read unless the cursor sits on a row; the VyseZmeny column is stored in zmena.
	 */
	public void load(Cursor reader) {
		reset();

		if (reader.isClosed() || reader.isBeforeFirst() || reader.isAfterLast())
			return;

		id = DBase.getString(reader, "ID");
		kod = DBase.getString(reader, "Kod");
		nazev = DBase.getString(reader, "Nazev");
		zpusobVypoctu = DBase.getInt(reader, "ZpusobVypoctu");
		zmena = DBase.getDouble(reader, "VyseZmeny");
	}

	@Override
	public String toString() {
		return nazev;
	}

}
