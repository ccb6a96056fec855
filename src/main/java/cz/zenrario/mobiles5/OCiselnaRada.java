package cz.zenrario.mobiles5;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class OCiselnaRada {

	public String id;
	public String radaS5ID;
	public String nazev;
	public String prefix;
	public int cislo;
	public int pocetMist;
	public int prnForm;
	public int prnJazyk;
	public String prnDocNote;

	public OCiselnaRada() {
		reset();
	}

	public OCiselnaRada(String id) {
		load(id);
	}

	public OCiselnaRada(Cursor reader) {
		load(reader);
	}

	public boolean isValid() {
		return GM.isGuidValid(id);
	}

	public void reset() {
		id = "";
		radaS5ID = "";
		nazev = "";
		prefix = "";
		cislo = 0;
		pocetMist = 5;
		prnForm = 0;
		prnJazyk = 0;
		prnDocNote = "";
	}

	public void copyFrom(OCiselnaRada src) {
		if (src == null)
			reset();
		else {
			id = src.id;
			radaS5ID = src.radaS5ID;
			nazev = src.nazev;
			prefix = src.prefix;
			cislo = src.cislo;
			pocetMist = src.pocetMist;
			prnForm = src.prnForm;
			prnJazyk = src.prnJazyk;
			prnDocNote = src.prnDocNote;
		}
	}

	public void load(String ciselnaRadaID) {
		reset();
		if (!GM.isGuidValid(ciselnaRadaID))
			return;

		Cursor reader = null;
		try {
			reader = DBase.db.rawQuery(String.format("SELECT * FROM CiselnaRada WHERE ID = '%s'", ciselnaRadaID), null);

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
		radaS5ID = DBase.getString(reader, "CiselnaRadaS5_ID");
		nazev = DBase.getString(reader, "Nazev");
		prefix = DBase.getString(reader, "Prefix");
		cislo = DBase.getInt(reader, "Cislo");
		pocetMist = DBase.getInt(reader, "PocetMist");
		prnForm = DBase.getInt(reader, "PrnForm");
		prnJazyk = DBase.getInt(reader, "PrnJazyk");
		prnDocNote = DBase.getString(reader, "PrnProhlaseniNaDokladech");
	}

	/**
	 * Writes only ID, the S5 series id, name, prefix and number; pocetMist and the print fields
	 * are left out. endTag closes whatever tag the serializer reports as current, so each
	 * GM.addXmlElement call must leave no tag open.
	 */
	public void saveToXML(XmlSerializer document) throws IllegalArgumentException, IllegalStateException, IOException {
		document.startTag("", "CiselnaRada");
		GM.addXmlElement(document, "ID", id);
		GM.addXmlElement(document, "CiselnaRadaS5_ID", radaS5ID);
		GM.addXmlElement(document, "Nazev", nazev);
		GM.addXmlElement(document, "Prefix", prefix);
		GM.addXmlElement(document, "Cislo", String.format("%d", cislo));
		document.endTag(document.getNamespace(), document.getName());
	}

	@Override
	public String toString() {
		return nazev;
	}

	public interface CreateDocNoListener {
		void onCreated(String docNo);
	}
	
	/**
	 * The listener is not called when the local UPDATE throws, when the remote call fails or
	 * returns no params, or when the reply cannot be parsed.
	 */
	public void createDocNo(final Context context, int docType, final CreateDocNoListener docNoListener) {
		if (!GM.isGuidValid(radaS5ID)) { // lokalni rada: cislo se zvysi a ulozi do databaze
			try {
				// The in-memory number is updated only after the UPDATE succeeds.
				int noveCislo = cislo + 1;
				DBase.db.execSQL(String.format("UPDATE CiselnaRada SET Cislo = %d WHERE ID = '%s'", noveCislo, id));
				cislo = noveCislo;
				// Example: with prefix FV, pocetMist 5 and a new cislo of 42, "42" is passed to
				// GM.RStr with 5 and '0', and the result is appended to the prefix.
				docNoListener.onCreated(String.format("%s%s", prefix, GM.RStr(pocetMist, String.format("%d", cislo), '0')));

			} catch (Exception e) {
				GM.ShowError(context, e, R.string.errDataSave);
			}
		} else {

			CoCommunication.createDocNo(context, radaS5ID, docType, new CoCommunication.CommResultListener() {
				@Override
				public void onResult(boolean success, Bundle params) {
					if (success && (params != null)) {
						try {
							String docNo = params.getString("docNo");
							// cislo is taken from the reply before docNo is checked; a non-numeric
							// value throws, and the listener is skipped.
							cislo = Integer.parseInt(params.getString("cislo"));
							
							// An empty docNo only shows an error; the listener is still called
							// with it.
							if(TextUtils.isEmpty(docNo))
								GM.ShowError(context, "Internal ERROR: getting document number from Money failed!");

							docNoListener.onCreated(docNo);

						} catch (Exception e) {
							GM.ShowError(context, e, R.string.errDataRead);
						}
					}
				}
			});
		}
	}
	
}
