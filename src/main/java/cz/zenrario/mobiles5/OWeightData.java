/*
 * Keeps weighing values in table WghData, keyed by PolozkaID rather than by the object's own id.
 * load reads the first row for that key, and save updates the rows with that key or inserts one if
 * none matched. saveToXML writes the values as a Vaha element, and createDbTable defines the table
 * with an index on PolozkaID for these lookups. Passing copyKorekce false keeps korekce through
 * reset and copyFrom, while the other fields are always cleared or copied.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class OWeightData {
	// konstanty
	public static final String TBL_NAME = "WghData";
	// datove polozky
	public String id;
	public String identNo;
	public String terminalNo;
	public double grossWgh;
	public double korekce;
	
	// konstruktory  ----------------------------------------------------------
	public OWeightData() {
		reset();
	}
	public void reset() {
		reset(true);
	}
	/**
	 * For example, with korekce 0.2, reset(false) clears every other field and leaves 0.2.
	 */
	public void reset(boolean copyKorekce) {
		id = "";
		identNo = "";
		terminalNo = "";
		grossWgh = 0;
		if (copyKorekce) korekce = 0;
	}
	public void copyFrom(OWeightData source) {
		copyFrom(source, true);
	}
	public void copyFrom(OWeightData source, boolean copyKorekce) {
		if (source == null) reset(copyKorekce);
		else {
			id = source.id;
			identNo = source.identNo;
			terminalNo = source.terminalNo;
			grossWgh = source.grossWgh;
			if (copyKorekce) korekce = source.korekce;
		}
	}

	/**
	 * The lookup uses the owning PolozkaID, not ID, and only the first matching row is loaded.
	 */
	public void load(String polozkaID) {
		Cursor cursor = null;
		reset();
		if (!GM.isGuidValid(polozkaID)) return;
		try {
			cursor = DBase.db.rawQuery(
					String.format("SELECT * FROM %s WHERE PolozkaID = '%s'", TBL_NAME, polozkaID),
					null
					);
			if (cursor.moveToFirst()) {
				load(cursor);
			}
		} finally {
			try { if (cursor != null) if (!cursor.isClosed()) cursor.close(); } catch (Exception ex) {}
		}
	}
	public void load(Cursor cursor) {
		// This reset clears korekce too, so a row always replaces the kept value.
		reset();
		if (cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) return;
		id = DBase.getString(cursor, "ID");
		identNo = DBase.getString(cursor, "IdentNo");
		terminalNo = DBase.getString(cursor, "TerminalNo");
		grossWgh = DBase.getDouble(cursor, "GrossWgh");
		korekce = DBase.getDouble(cursor, "Korekce");
	}

	/**
	 * A rejected polozkaID returns without saving and without an error. id is generated if missing
	 * and is sent in both branches, so an update also overwrites the stored ID.
	 */
	public void save(String polozkaID) throws Exception {
		if (!GM.isGuidValid(polozkaID)) return;
		ContentValues cv = new ContentValues();
		if (!GM.isGuidValid(id)) id = GM.newGuid(); 
		cv.put("ID", id);
		cv.put("PolozkaID", DBase.dbGuid(polozkaID));
		cv.put("IdentNo", identNo);
		cv.put("TerminalNo", terminalNo);
		cv.put("GrossWgh", grossWgh);
		cv.put("Korekce", korekce);
		if (DBase.db.update(TBL_NAME, cv, "PolozkaID=?", new String[]{ polozkaID }) < 1) DBase.db.insertOrThrow(TBL_NAME, null, cv);
	}
	// ulozeni do XML  --------------------------------------------------------
	public void saveToXML(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		// Only IdentNo, TerminalNo, GrossWgh and Korekce are written, and neither id nor PolozkaID
		// appears in the output. Both numbers are formatted by GM.formatQty with argument 4.
		serializer.startTag("", "Vaha");
		GM.addXmlElement(serializer, "IdentNo", identNo);
		GM.addXmlElement(serializer, "TerminalNo", terminalNo);
		GM.addXmlElement(serializer, "GrossWgh", GM.formatQty(grossWgh, 4));
		GM.addXmlElement(serializer, "Korekce", GM.formatQty(korekce, 4));
		// The closing tag reuses the serializer's current namespace and name, which refer to Vaha
		// only if each GM.addXmlElement call closed what it opened.
		serializer.endTag(serializer.getNamespace(), serializer.getName());
	}
	// definice DB tabulek ----------------------------------------------------
	public static void createDbTable() {
		// CREATE TABLE has no IF NOT EXISTS, so it fails on a database where the table already
		// exists.
		DBase.db.execSQL(String.format(
			"CREATE TABLE %s (" +
			"ID text," +
			"PolozkaID text," +
			"IdentNo  text COLLATE UNICODE," +
			"TerminalNo text COLLATE UNICODE," +
			"GrossWgh real," +
			"Korekce real" +
			")",
			TBL_NAME
		));
		DBase.db.execSQL(String.format("CREATE INDEX %s_Idx_PolID ON %s (PolozkaID)", TBL_NAME, TBL_NAME));
	}
}
