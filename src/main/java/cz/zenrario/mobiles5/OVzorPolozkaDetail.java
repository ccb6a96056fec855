/*
 * Holds one VzorPolozkaDetail row, which ties polID to a nested OZasobaDetail and a numeric
 * mnozstvi. An instance is filled from the database by ID or from a positioned cursor, from XML
 * attributes, or by copying another instance, and save inserts it or updates it by ID. zasDetail
 * is created once per instance and is never reassigned, so reset, copyFrom and load change its
 * contents in place.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

public class OVzorPolozkaDetail {
	// konstanty
	public static final String TBL_NAME = "VzorPolozkaDetail";
	// datove polozky
	public String id;
	public String polID;
	/**
	 * Only its id is persisted, in column ZasDetail, and load(Cursor) passes that id to
	 * zasDetail.load to fill the rest.
	 */
	public OZasobaDetail zasDetail = new  OZasobaDetail();
	public double mnozstvi;
	
	// konstruktory  ----------------------------------------------------------
	public OVzorPolozkaDetail() {
		reset();
	}
	public OVzorPolozkaDetail(String id) {
		load(id);
	}
	public OVzorPolozkaDetail(Cursor cursor) {
		load(cursor);
	}
	public OVzorPolozkaDetail(OVzorPolozkaDetail source) {
		copyFrom(source);
	}
	// overeni datovych polozek  ----------------------------------------------
	public boolean isValid() {
		return GM.isGuidValid(id);
	}
	// nacteni/ulozeni zaznamu  -----------------------------------------------
	public void reset() {
		id = "";
		polID = "";
		zasDetail.reset();
		mnozstvi = 0;
	}
	
	public void copyFrom(OVzorPolozkaDetail source) {
		// A null source resets this object, and copying from itself is skipped.
		if (source == null) reset();
		else if (source != this) {
			id = source.id;
			polID = source.polID;
			zasDetail.copyFrom(source.zasDetail);
			mnozstvi = source.mnozstvi;
		}
	}

	/**
	 * Compares only id, the nested zasDetail id and mnozstvi, and ignores polID. TextUtils.equals
	 * treats two nulls as equal. The doubles use ==, so 0.1+0.2 and 0.3 count as different.
	 */
	public boolean equalsContent(OVzorPolozkaDetail that) {
		return
				that != null && 
				TextUtils.equals(id, that.id) &&
				TextUtils.equals(zasDetail.id, that.zasDetail.id) &&
				mnozstvi == that.mnozstvi;
	}

	public void load(String id) {
		Cursor cursor = null;
		reset();
		if (!GM.isGuidValid(id)) return;
		try {
			cursor = DBase.db.rawQuery(
					String.format("SELECT * FROM %s WHERE ID = '%s'", TBL_NAME, id),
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
		reset();
		if (cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) return;
		id = DBase.getString(cursor, "ID");
		polID = DBase.getString(cursor, "Polozka");
		// The nested object is filled by its own load call with the stored id, once for each row
		// this loads.
		zasDetail.load(DBase.getString(cursor, "ZasDetail"));
		mnozstvi = DBase.getDouble(cursor, "Mnozstvi");
	}

	public void save(boolean add) throws Exception {
		ContentValues cv = new ContentValues();

		cv.put("Polozka", DBase.dbGuid(polID));
		// Only the nested object's id is saved, so changes to its other fields are not written
		// here.
		cv.put("ZasDetail", DBase.dbGuid(zasDetail.id));
		cv.put("Mnozstvi", mnozstvi);
		
		if (add) {
			if (!GM.isGuidValid(id)) id = GM.newGuid(); 
			cv.put("ID", id);
			DBase.db.insertOrThrow(TBL_NAME, null, cv);
		} else {
			if (DBase.db.update(TBL_NAME, cv, "ID=?", new String[]{ id }) < 1) throw new Exception("Updating record in " + TBL_NAME + " failed!");
		}
	}
	// nacteni z XML  ---------------------------------------------------------
	public void loadFromXML(XmlPullParser parser) throws Exception {
		String n, v;
		reset();
		for (int i = 0; i < parser.getAttributeCount(); ++i) {
			n = parser.getAttributeName(i);
			v = parser.getAttributeValue(i);
			if (n.equalsIgnoreCase("ID")) id = v;
			else if (n.equalsIgnoreCase("VzorPolozka")) polID = v;
			else if (n.equalsIgnoreCase("ZasDetail")) zasDetail.id = v;
			else if (n.equalsIgnoreCase("Mnozstvi")) mnozstvi = Double.parseDouble(v.replace(',', '.'));
		}
		// polID is checked before id, and either failure throws.
		if (!GM.isGuidValid(polID)) throw new Exception("Internal ERROR: line ID not specified");
		if (!GM.isGuidValid(id)) throw new Exception("Internal ERROR: detail ID not specified");
	}
}
