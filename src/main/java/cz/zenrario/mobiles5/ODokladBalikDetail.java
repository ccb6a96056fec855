/*
 * One item line inside a package: a document line, an article and a quantity, stored in
 * DokladBalikDetail under the package's id. save needs the package object because the row's Balik
 * column comes from its id, so the package must be saved first. saveToTempTable instead writes the
 * line into TmpBal keyed by the package's tmpID. saveToXML writes the line, and with the extra
 * flag it adds price, weight and article data looked up through OArtikl.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class ODokladBalikDetail {

	final private static String TBL_NAME = "DokladBalikDetail";

	public String id;
	public String docPolID;
	public String artiklID;
	public double mnozstvi;
	/**
	 * Neither load nor save touch cenaCelkem; it gets a value only through copyFrom or direct
	 * assignment, and XML output writes it.
	 */
	public double cenaCelkem;

	private String idBeforeSave;

	/**
	 * true remembers the current id and false restores it, undoing the GUID that save assigns on
	 * insert.
	 */
	public void storeID(boolean store) {
		if (store) idBeforeSave = this.id;
		else this.id = idBeforeSave;
	}

	public ODokladBalikDetail() {
		reset();
	}

	public ODokladBalikDetail(String id) {
		load(id);
	}

	public ODokladBalikDetail(Cursor c) {
		load(c);
	}

	public boolean isValid() {
		return GM.isGuidValid(id);
	}

	public void reset() {
		this.id = docPolID = artiklID = "";
		this.mnozstvi = this.cenaCelkem = 0;
	}

	public void copyFrom(ODokladBalikDetail pol) {
		if (pol == null)
			reset();
		else {
			this.id = pol.id;
			this.docPolID = pol.docPolID;
			this.artiklID = pol.artiklID;
			this.mnozstvi = pol.mnozstvi;
			this.cenaCelkem = pol.cenaCelkem;
		}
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
		if (rs.isClosed() || rs.isBeforeFirst() || rs.isAfterLast())
			return;

		this.id = DBase.getString(rs, "ID");
		this.docPolID = DBase.getString(rs, "Polozka");
		this.artiklID = DBase.getString(rs, "Artikl");
		this.mnozstvi = DBase.getDouble(rs, "Mnozstvi");
	}

	/**
	 * If bal has not been saved yet, its id is empty, and that empty id is what goes into the
	 * Balik column.
	 */
	public void save(ODokladBalik bal) throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("Balik", DBase.dbGuid(bal.id));
		cv.put("Polozka", DBase.dbGuid(this.docPolID));
		cv.put("Artikl", DBase.dbGuid(this.artiklID));
		cv.put("Mnozstvi", this.mnozstvi);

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

	/**
	 * Rows are keyed by the package's tmpID and number rather than real ids, so lines of packages
	 * that have no stored id yet can still be grouped.
	 */
	public void saveToTempTable(ODokladBalik bal) {
		ContentValues cv = new ContentValues();
		cv.put("Balik", bal.tmpID);
		cv.put("Cislo", bal.cislo);
		cv.put("Artikl", this.artiklID);
		cv.put("Polozka", this.docPolID);
		cv.put("Mnozstvi", this.mnozstvi);
		DBase.db.insertOrThrow("TmpBal", null, cv);
	}

	public void saveToXML(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		saveToXML(serializer, false);
	}

	public void saveToXML(XmlSerializer serializer, boolean vyzPrikladky)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", "Detail");
		GM.addXmlElement(serializer, "ID", this.id);
		GM.addXmlElement(serializer, "Mnozstvi", GM.formatQty(this.mnozstvi, 4));
		GM.addXmlElement(serializer, "ArtiklID", this.artiklID);
		GM.addXmlElement(serializer, "PolozkaDokladuID", this.docPolID);

		// With the flag set, the article is loaded by artiklID and the line weight is its unit
		// weight times the quantity: 0.25 per piece and 4 pieces gives 1.0.
		if (vyzPrikladky) {
			OArtikl oArt = new OArtikl(artiklID);
			GM.addXmlElement(serializer, "CenaCelkem", GM.formatQty(cenaCelkem, 4));
			GM.addXmlElement(serializer, "Hmotnost", GM.formatQty(oArt.hmotnost * this.mnozstvi, 4));
			GM.addXmlElement(serializer, "ArNazev", oArt.nazev);
			GM.addXmlElement(serializer, "ArCarovyKod", oArt.BC);
		}
		serializer.endTag(serializer.getNamespace(), serializer.getName());
	}
}
