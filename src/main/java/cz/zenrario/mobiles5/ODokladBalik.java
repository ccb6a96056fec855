/*
 * Holds one package (Balik) of a document: its number, numbering series, SSCC and an extra-data
 * XML string, loaded from and saved to the DokladBalik table. An instance starts either from
 * initNew, which gives it only a temporary tmpID, or from load, which copies the stored id into
 * tmpID. save inserts when id is not a valid GUID and otherwise updates. saveToXML writes the
 * package, then reads its detail rows from DokladBalikDetail by id. Package dimensions, weight and
 * packaging type live as values inside xmlExData, written by setParam and read by the getters.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlSerializer;

public class ODokladBalik {
	final private static String TBL_NAME = "DokladBalik";

	/**
	 * The id stays empty until save inserts the row; tmpID identifies the package before that and
	 * is what toIntent sends.
	 */
	public String id, dokladID, cislo, ciselnaRadaID;
	public String SSCC, xmlExData;
	public String tmpID;

	public HashMap<String, ODokladBalikDetail> mapDetails = new HashMap<String, ODokladBalikDetail>();

	private String idBeforeSave;

	/**
	 * true remembers the current id and false restores it, so a GUID that save assigned on insert
	 * can be taken back.
	 */
	public void storeID(boolean store) {
		if (store) idBeforeSave = this.id;
		else this.id = idBeforeSave;
	}

	public ODokladBalik() {
		reset();
	}

	public ODokladBalik(String id) {
		load(id);
	}

	public ODokladBalik(Cursor c) {
		load(c);
	}

	public boolean isValid() {
		return GM.isGuidValid(id);
	}

	public void reset() {
		id = dokladID = cislo = ciselnaRadaID = "";
		SSCC = xmlExData = tmpID = "";
		mapDetails.clear();
	}

	/**
	 * The package number is one more than the given count: number 3 gives cislo "4". The id stays
	 * empty, so isValid is false and the first save inserts.
	 */
	public void initNew(String dokladId, int number) {
		reset();
		this.dokladID = dokladId;
		this.cislo = String.format("%d", number + 1);
		this.tmpID = GM.newGuid();
	}

	public void load(String id) {
		reset();
		if (!GM.isGuidValid(id)) return;

		Cursor cx = null;
		try {
			cx = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE ID = '%s'", TBL_NAME, id), null);
			if (cx.moveToFirst()) load(cx);
		} finally {
			try {
				if (cx != null && !cx.isClosed()) cx.close();
			} catch (Exception ex) {
			}
		}
	}

	public void load(Cursor rs) {
		reset();
		// A cursor not positioned on a row leaves the object in its reset, empty state.
		if (rs.isClosed() || rs.isBeforeFirst() || rs.isAfterLast())
			return;

		id = DBase.getString(rs, "ID");
		dokladID = DBase.getString(rs, "Doklad");
		cislo = DBase.getString(rs, "Cislo");
		ciselnaRadaID = DBase.getString(rs, "Rada");
		SSCC = DBase.getString(rs, "SSCC");
		xmlExData = DBase.getString(rs, "XmlExData");
		// Loaded packages reuse their stored id as tmpID, so code that works with tmpID treats
		// saved and new packages alike.
		tmpID = id;
	}

	public void save(ODoklad oDoklad) throws Exception {
		// A package with neither a valid series nor a number counts as removed, and its row is
		// deleted by id.
		if (!GM.isGuidValid(ciselnaRadaID) && (TextUtils.isEmpty(cislo))) {
			// smazani zazanamu
			DBase.db.execSQL(String.format("DELETE FROM %s WHERE (ID='%s')", TBL_NAME, this.id));
		} else {
			// vlozit/aktualizovat zaznam
			this.dokladID = oDoklad.id;
			ContentValues cv = new ContentValues();
			cv.put("Doklad", DBase.dbGuid(this.dokladID));
			cv.put("Cislo", this.cislo);
			cv.put("Rada", DBase.dbGuid(this.ciselnaRadaID));
			cv.put("SSCC", this.SSCC);
			cv.put("XmlExData", this.xmlExData);

			if (!isValid()) {
				this.id = GM.newGuid();
				cv.put("ID", this.id);
				DBase.db.insertOrThrow(TBL_NAME, null, cv);
			} else {
				int c = DBase.db.update(TBL_NAME, cv, "ID=?", new String[] { this.id });
				if (c < 1)
					throw new Exception("Updating record in " + TBL_NAME + " failed!");
			}
		}
	}

	public void saveToXML(XmlSerializer serializer) throws IllegalArgumentException,
			IllegalStateException, IOException {
		Cursor cx = null;
		try {
			serializer.startTag("", "Balik");
			GM.addXmlElement(serializer, "ID", id);
			GM.addXmlElement(serializer, "Cislo", cislo);
			// The series is written as its own nested element only when its id is a valid GUID;
			// otherwise nothing appears for it.
			if (GM.isGuidValid(ciselnaRadaID))
				(new OCiselnaRadaBaliku(ciselnaRadaID)).saveToXML(serializer);
			GM.addXmlElement(serializer, "SSCC", SSCC);
			GM.addXmlElement(serializer, "XmlExData", xmlExData);

			// detail 
			ODokladBalikDetail oDetail = new ODokladBalikDetail();
			cx = DBase.db.rawQuery(String
					.format("SELECT * FROM DokladBalikDetail WHERE Balik = '%s'", this.id), null);
			for (cx.moveToFirst(); !cx.isAfterLast(); cx.moveToNext()) {
				oDetail.load(cx);
				oDetail.saveToXML(serializer);
			}
			// All child tags are already closed at this point, so the current tag name is Balik
			// and this closes the package element.
			serializer.endTag(serializer.getNamespace(), serializer.getName());
		} catch (Throwable ex) {
			throw ex;
		} finally {
			try {
				if (cx != null && !cx.isClosed()) cx.close();
			} catch (Exception ex) {
			}
		}
	}

	public void toIntent(Intent intent) {
		intent.putExtra("ID", tmpID);
		intent.putExtra("docID", dokladID);
		intent.putExtra("cislo", cislo);
		intent.putExtra("sscc", SSCC);
		intent.putExtra("exdata", xmlExData);
	}

	/**
	 * Only tmpID, document id, number, SSCC and extra data come back through the intent; id and
	 * ciselnaRadaID keep their earlier values.
	 */
	public void fromIntent(Intent intent) {
		tmpID = intent.getStringExtra("ID");
		dokladID = intent.getStringExtra("docID");
		cislo = intent.getStringExtra("cislo");
		SSCC = intent.getStringExtra("sscc");
		xmlExData = intent.getStringExtra("exdata");
	}

	@Override
	public String toString() {
		return cislo;
	}

	/**
	 * Each value is set inside the existing xmlExData, so other values already stored there are
	 * kept. Weight goes through formatQty(hmot, 0, 3) and the three dimensions through
	 * formatQty(x, 2).
	 */
	public void setParam(double hmot, double delka, double vyska, double sirka, String obal) {
		StringBuilder sb = new StringBuilder(this.xmlExData);
		GM.setXmlValue(sb, "TypObalu", obal);
		GM.setXmlValue(sb, "Hmotnost", GM.formatQty(hmot, 0, 3));
		GM.setXmlValue(sb, "Delka", GM.formatQty(delka, 2));
		GM.setXmlValue(sb, "Vyska", GM.formatQty(vyska, 2));
		GM.setXmlValue(sb, "Sirka", GM.formatQty(sirka, 2));
		this.xmlExData = sb.toString();
	}

	public String getObal() {
		return GM.getXmlValue(this.xmlExData, "TypObalu");
	}

	/**
	 * A missing value, or one that GM.parseDouble rejects, gives 0.0; the three dimension getters
	 * below follow the same rule.
	 */
	public double getWeight() {
		try {
			String ret = GM.getXmlValue(this.xmlExData, "Hmotnost");
			if (!TextUtils.isEmpty(ret)) return GM.parseDouble(ret);
		} catch (Exception ex) {
		}
		return 0.0;
	}

	public double getLength() {
		try {
			String ret = GM.getXmlValue(this.xmlExData, "Delka");
			if (!TextUtils.isEmpty(ret)) return GM.parseDouble(ret);
		} catch (Exception ex) {
		}
		return 0.0;
	}

	public double getHeight() {
		try {
			String ret = GM.getXmlValue(this.xmlExData, "Vyska");
			if (!TextUtils.isEmpty(ret)) return GM.parseDouble(ret);
		} catch (Exception ex) {
		}
		return 0.0;
	}

	public double getWidth() {
		try {
			String ret = GM.getXmlValue(this.xmlExData, "Sirka");
			if (!TextUtils.isEmpty(ret)) return GM.parseDouble(ret);
		} catch (Exception ex) {
		}
		return 0.0;
	}
}
