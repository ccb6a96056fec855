/*
 * Keeps one attachment of a document as a byte array in the DokladPriloha table, found either by
 * its ID or by document ID and type. save deletes the row when there is no data, or else updates
 * it by ID and inserts it under a new GUID when no row was updated. The data can be read and set
 * as Base64 text.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

public class ODokladPriloha {
	public String id;
	public String dokladID;
	public int typ;
	public String popis;
	public byte[] data;

	private static final String TBL_NAME = "DokladPriloha";

	public ODokladPriloha () {
		reset();
	}

	public ODokladPriloha (String id) {
		load(id);
	}

	public ODokladPriloha (String dokladID, int typ) {
		load(dokladID, typ);
	}

	public boolean isValid () {
		return GM.isGuidValid(id);
	}

	public void reset () {
		id = "";
		dokladID = "";
		typ = 0;
		popis = "";
		data = null;
	}

	/**
	 * The byte array is copied, so the two objects share no buffer; an empty source array leaves
	 * data null.
	 */
	public void copyFrom (ODokladPriloha src) {
		reset();
		if (src == null) {
			return;
		}
		id = src.id;
		dokladID = src.dokladID;
		typ = src.typ;
		popis = src.popis;
		if (src.data != null && src.data.length > 0) {
			data = new byte[src.data.length];
			System.arraycopy(src.data, 0, data, 0, src.data.length);
		}
	}

	public void load (String id) {
		reset();

		if (!GM.isGuidValid(id)) return;

		Cursor cursor = null;

		try {
			cursor = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE ID = '%s'", TBL_NAME, id), null);
			if (cursor.moveToFirst())
				load(cursor);
		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) cursor.close();
			} catch (Exception ex) { }
		}
	}

	public void load (String dokladID, int typ) {
		reset();

		if (!GM.isGuidValid(dokladID)) return;

		Cursor cursor = null;

		try {
			// When several rows match, only the first one is loaded.
			cursor = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE Doklad = '%s' and typ = %d", TBL_NAME, dokladID, typ), null);
			if (cursor.moveToFirst())
				load(cursor);
		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) cursor.close();
			} catch (Exception ex) { }
		}
	}

	public void load (Cursor cursor) {
		reset();

		if (cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) return;

		id = DBase.getString(cursor, "ID");
		dokladID = DBase.getString(cursor, "Doklad");
		typ = DBase.getInt(cursor, "Typ");
		popis = DBase.getString(cursor, "Popis");
		// getColumnIndexOrThrow throws when the row has no Data column.
		data = cursor.getBlob(cursor.getColumnIndexOrThrow("Data"));
	}

	public void save () throws Exception {
		// Empty data means removal: the row is deleted if id is valid, and nothing is written
		// otherwise.
		if (data == null || data.length == 0 ) {
			if (GM.isGuidValid(id)) {
				DBase.db.execSQL(String.format("DELETE FROM %s WHERE ID = '%s'", TBL_NAME, id));
			}
		} else {
			ContentValues cv = new ContentValues();
			cv.put("Doklad", dokladID);
			cv.put("Typ", typ);
			cv.put("Popis", popis);
			cv.put("Data", data);

			if (GM.isGuidValid(id)) {
				// An update that matches no row falls through to an insert under the same id.
				if (DBase.db.update(TBL_NAME, cv, "ID=?", new String[]{id}) > 0) return;
			}

			if (!GM.isGuidValid(id))
				id = GM.newGuid();

			cv.put("ID", id);
			DBase.db.insertOrThrow(TBL_NAME, null, cv);
		}
	}

	public String getDataBase64 () {
		// NO_WRAP gives one line with no line breaks; missing or empty data gives "".
		return this.data != null && this.data.length > 0 ? Base64.encodeToString(data, Base64.NO_WRAP) : "";
	}

	public void setData (String base64) {
		// Empty text clears data; malformed Base64 makes Base64.decode throw
		// IllegalArgumentException.
		if (TextUtils.isEmpty(base64)) this.data = null; else this.data = Base64.decode(base64, 0);
	}

	@Override
	public String toString () {
		return popis;
	}
}
