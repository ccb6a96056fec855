/*
 * One VAT-rate line of a document: base, VAT and total amounts for one rate, stored in
 * DokladPolozkaDPH under the document's id. The rate is held in its own OSazbaDPH object, which
 * load fills from the stored rate id and saveToXML writes as a nested element. save inserts with a
 * new GUID when id is not valid and otherwise updates, throwing when no row changed. copyFrom and
 * equalsContent let callers take a snapshot of a line and later check whether it differs.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class ODokladPolozkaDPH {

	final private static String TBL_NAME = "DokladPolozkaDPH";

	public String id;
	/**
	 * The rate object belongs to this line: reset and copyFrom change it in place, so it is never
	 * shared with another line.
	 */
	public OSazbaDPH sazbaDPH = new OSazbaDPH();
	public double cenaZaklad;
	public double cenaDPH;
	public double cenaCelkem;

	private String idBeforeSave;

	public void storeID(boolean store) {
		if (store) idBeforeSave = this.id;
		else this.id = idBeforeSave;
	}

	public ODokladPolozkaDPH() {
		reset();
	}

	public ODokladPolozkaDPH(String id) {
		load(id);
	}

	public ODokladPolozkaDPH(ODokladPolozkaDPH oPol) {
		copyFrom(oPol);
	}

	public ODokladPolozkaDPH(Cursor c) {
		load(c);
	}

	public boolean isValid() {
		return GM.isGuidValid(id);
	}

	public void reset() {
		this.id = "";
		this.sazbaDPH.reset();
		this.cenaZaklad = this.cenaDPH = this.cenaCelkem = 0;
	}

	public void copyFrom(ODokladPolozkaDPH oPol) {
		if (oPol == null) {
			reset();
		} else {
			this.id = oPol.id;
			this.sazbaDPH.copyFrom(oPol.sazbaDPH);
			this.cenaZaklad = oPol.cenaZaklad;
			this.cenaDPH = oPol.cenaDPH;
			this.cenaCelkem = oPol.cenaCelkem;
		}
	}

	/**
	 * Only the rate's id is compared, not its other fields, and the amounts must match exactly as
	 * doubles, so 0.1 + 0.2 and 0.3 count as different.
	 */
	public boolean equalsContent(ODokladPolozkaDPH oPol) {
		return oPol != null
				&& TextUtils.equals(this.id, oPol.id)
				&& TextUtils.equals(this.sazbaDPH.id, oPol.sazbaDPH.id)
				&& this.cenaZaklad == oPol.cenaZaklad
				&& this.cenaDPH == oPol.cenaDPH
				&& this.cenaCelkem == oPol.cenaCelkem;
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
		// The rate is loaded separately by the id stored in the SazbaDPH column, so a missing rate
		// row leaves it in its reset state.
		this.sazbaDPH.load(DBase.getString(rs, "SazbaDPH"));
		this.cenaZaklad = DBase.getDouble(rs, "CenaZaklad");
		this.cenaDPH = DBase.getDouble(rs, "CenaDPH");
		this.cenaCelkem = DBase.getDouble(rs, "CenaCelkem");
	}

	public void save(ODoklad oDok) throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("Doklad", DBase.dbGuid(oDok.id));
		cv.put("SazbaDPH", DBase.dbGuid(this.sazbaDPH.id));
		cv.put("CenaZaklad", this.cenaZaklad);
		cv.put("CenaDPH", this.cenaDPH);
		cv.put("CenaCelkem", this.cenaCelkem);

		// An id that is not a valid GUID marks a line never stored, which gets a fresh GUID; an
		// update that matches no row throws instead of inserting.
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

	public void saveToXML(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		try {
			serializer.startTag("", "PolozkaDPH");
			GM.addXmlElement(serializer, "ID", this.id);
			this.sazbaDPH.saveToXML(serializer);
			GM.addXmlElement(serializer, "CenaZaklad", GM.formatQty(this.cenaZaklad, 4));
			GM.addXmlElement(serializer, "CenaDPH", GM.formatQty(this.cenaDPH, 4));
			GM.addXmlElement(serializer, "CenaCelkem", GM.formatQty(this.cenaCelkem, 4));
			serializer.endTag(serializer.getNamespace(), serializer.getName());
		} catch (Throwable ex) {
			throw ex;
		}
	}
}
