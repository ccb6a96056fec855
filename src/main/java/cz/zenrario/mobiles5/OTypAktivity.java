package cz.zenrario.mobiles5;

import android.database.Cursor;

/// <summary>
/// Objekt typu aktivity.
/// </summary>
public class OTypAktivity {
	// Public
	public String id;
	public String kod;
	public String nazev;
	public String strediskoID;
	public String cinnostID;
    public String zakazkaID;

	public boolean isValid() {
		return GM.isGuidValid(this.id);
	}
	
	/// <summary>
	/// Constructor
	/// </summary>
	public OTypAktivity() {
		reset();
	}

	/// <summary>
	/// Constructor
	/// </summary>
	public OTypAktivity(String typAktivityId) {
		load(typAktivityId);
	}
	
	/// <summary>
	/// Constructor
	/// </summary>
	public OTypAktivity(Cursor cursor) {
		load(cursor);
	}
	
	/// <summary>
	/// Vynuluje strukturu
	/// </summary>
	public void reset() {
		id = "";
		kod = "";
		nazev = "";
		strediskoID = "";
		cinnostID = "";
		zakazkaID = "";
	}

	/// <summary>
	/// Vrati nazev polozky.
	/// </summary>
	@Override
	public String toString() {
		return nazev;
	}

	/// <summary>
	/// Nacte data ze zaznamu databaze
	/// </summary>
	public void load(String typAktivityId) {
		reset();
		if (!GM.isGuidValid(typAktivityId))
			return;

		Cursor cursor = null;
		try {
			String sql = String.format("SELECT * FROM TypAktivity WHERE ID = '%s'", typAktivityId);
			cursor = DBase.db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				load(cursor);
			}
		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) cursor.close();
			} catch (Exception ex) {
			}
		}
	}

	/// <summary>
	/// Nacte data ze zaznamu databaze
	/// </summary>
	public void load(Cursor cursor) {
		reset();

		if (cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast())
			return;

		id = DBase.getString(cursor, "ID");
		kod = DBase.getString(cursor, "Kod");
		nazev = DBase.getString(cursor, "Nazev");
		strediskoID = DBase.getString(cursor, "Stredisko");
		cinnostID = DBase.getString(cursor, "Cinnost");
		zakazkaID = DBase.getString(cursor, "Zakazka");
	}
}
