/*
 * Holds one detail entry of a template line and fills it from a VzorKontrolaPolozkaDetail table
 * row, from another instance or to XML. load(String) queries by ID and passes the cursor to
 * load(Cursor); the stock-detail object is created once and reused through its own reset, load and
 * copyFrom.
 */
package cz.zenrario.mobiles5;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/// Jeden detail polozky vzoru kontroly
public class OVzorKontrolaPolozkaDetail {

	/**
	 * Jednoznacny identifikator (jen tohoto detailu)
	 */
	public String id;
	/**
	 * detail zasoby
	 */
	public OZasobaDetail zasDetail = new OZasobaDetail();
	/**
	 * Cilova skladova pozice
	 */
	public String cilovaSkPozID;
	/**
	 * Mnozstvi
	 */
	public double mnozstvi;

	public OVzorKontrolaPolozkaDetail() {
		reset();
	}

	public OVzorKontrolaPolozkaDetail(String id) {
		load(id);
	}

	public OVzorKontrolaPolozkaDetail(Cursor cur) {
		load(cur);
	}

	public OVzorKontrolaPolozkaDetail(OVzorKontrolaPolozkaDetail other) {
		copyFrom(other);
	}

	public boolean isValid() {
		return GM.isGuidValid(id);
	}

	public void reset() {
		id = "";
		zasDetail.reset();
		cilovaSkPozID = "";
		mnozstvi = 0;
	}

	/**
	 * A null source resets this object; copying from itself returns early.
	 */
	public void copyFrom(OVzorKontrolaPolozkaDetail rk) {
		if (rk == null) {
			reset();
			return;
		}

		if (rk == this)
			return;

		id = rk.id;
		zasDetail.copyFrom(rk.zasDetail);
		cilovaSkPozID = rk.cilovaSkPozID;
		mnozstvi = rk.mnozstvi;
	}

	public boolean equalsContent(OVzorKontrolaPolozkaDetail rk) {
		// Compares the stock detail only by its id and the quantity by exact double equality.
		return rk != null && TextUtils.equals(id, rk.id) && TextUtils.equals(zasDetail.id, rk.zasDetail.id) && TextUtils.equals(cilovaSkPozID, rk.cilovaSkPozID) && mnozstvi == rk.mnozstvi;
	}

	public void load(String id) {
		reset();

		if (!GM.isGuidValid(id))
			return;

		Cursor cur = null;

		try {
			// The cursor is always closed in finally, and close errors are swallowed.
			cur = DBase.db.rawQuery("SELECT * FROM VzorKontrolaPolozkaDetail WHERE ID = ?", new String[] { id });

			if (cur.moveToFirst())
				load(cur);

		} finally {
			try {
				if ((cur != null) && !cur.isClosed())
					cur.close();
			} // try
			catch (Exception ex) {

			} // catch
		} // finally
	}

	public void load(Cursor cur) {
		reset();

		if (cur.isClosed() || cur.isBeforeFirst() || cur.isAfterLast())
			return;

		id = DBase.getString(cur, "ID");
		zasDetail.load(DBase.getString(cur, "ZasDetail"));
		cilovaSkPozID = DBase.getString(cur, "CilovaSkPozice");
		mnozstvi = DBase.getDouble(cur, "Mnozstvi");
	}

	public void saveToXML(XmlSerializer s) throws IllegalArgumentException, IllegalStateException, IOException {
		s.startTag("", "KontrolaPolozkaDetail");

		GM.addXmlElement(s, "ID", id);
		GM.addXmlElement(s, "ZasDetail", zasDetail.id);

		// platny detail zasoby - serie, expirace a pozice
		if (zasDetail.isValid()) {
			GM.addXmlElement(s, "ZDSerie", zasDetail.serie);
			GM.addXmlElement(s, "ZDExspirace", GM.formatDateForXML(zasDetail.dtExpirace));
			GM.addXmlElement(s, "ZDPos", zasDetail.skPozID);
		}
		GM.addXmlElement(s, "CilovaSkPozice", cilovaSkPozID);
		GM.addXmlElement(s, "Mnozstvi", GM.formatQty(mnozstvi, 4));

		s.endTag(s.getNamespace(), s.getName());
	}
}
