/*
 * Holds one row of the Firma table in public fields, together with three address blocks (obch,
 * fakt, prov), ordered price lists and price levels linked to it, and its persons split into
 * active and deleted lists. load reads a row and then the linked rows, and save writes the row by
 * trying an update and falling back to an insert, then saves each person against this record.
 * saveToXML writes the record and selected persons as XML. loadFromXML first loads the stored row
 * for the incoming ID and keeps it unchanged when it is flagged newOrEdited; otherwise incoming
 * attributes overwrite it. reset sets the defaults that the constructors and both loaders start
 * from.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class OFirma implements Cloneable {
	/**
	 * Table name used by the SQL in load, update and insert, and the default XML tag in saveToXML.
	 */
	static public final String TBL_NAME = "Firma";

	public String id;
	public String kod;
	public String ICO;
	public String DIC;
	public String ICDPH;
	public String nazev;
	public String obchNazev;
	public String obchUlice;
	public String obchMisto;
	public String obchPsc;
    public String obchStat;
    public String obchStatKod;
	public String faktNazev;
	public String faktUlice;
	public String faktMisto;
	public String faktPsc;
    public String faktStat;
    public String faktStatKod;
	public String provNazev;
	public String provUlice;
	public String provMisto;
	public String provPsc;
    public String provStat;
    public String provStatKod;
	public String telCislo;
	public String email;
	public String hlavniOsobaNazev;
	public String hlavniOsobaFunkce;
	public String zpusobPlatbyID;
	public String zpusobDopravyID;
	public String adKlice;
	public String cinnosti;
	/**
	 * The default of 14 is also set in reset, so both places must change together.
	 */
	public int splatnostPohledavek = 14;
	public int splatnostZavazku = 14;
	public boolean vlastniSleva;
	public double hodnotaSlevy;
	public int zpusobVyberuCeny;
    public String poznamka;
    public String posledniAktivita;
	/**
	 * save stores true for a record that had no valid id yet, and loadFromXML keeps a stored
	 * record with this flag instead of overwriting it.
	 */
	public boolean newOrEdited = false;

	/**
	 * Filled by load through FirmaCenik in Poradi order; save does not write this list or
	 * arrHladina back.
	 */
	public List<OCenik> arrCenik = new ArrayList<OCenik>();
	public List<OCenovaHladina> arrHladina = new ArrayList<OCenovaHladina>();
	public List<OFirmaOsoba> arrOsoba = new ArrayList<OFirmaOsoba>();
	/**
	 * Persons whose stored deleted flag is set. load routes them here, save writes them again with
	 * deleted forced true, and saveToXML always emits them.
	 */
	public List<OFirmaOsoba> arrOsobaDeleted = new ArrayList<OFirmaOsoba>();
	
	public OFirma() {
		// Starts from the same defaults as reset, with no database access.
		reset();
	}

	public OFirma(Cursor c) {
		// Reads the cursor's current row; the cursor is not moved or closed here.
		load(c);
	}

	public OFirma(String ID) {
		// Leaves the reset defaults when the id fails the guid check or no row matches.
		load(ID);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies field references, so the clone shares the same four list objects
		// with this instance.
		return super.clone();
	}

	public boolean isValid() {
		return GM.isGuidValid(id);
	}

	/**
	 * Every string becomes "" rather than null, and the lists are cleared in place, not replaced,
	 * so references held elsewhere see them emptied.
	 */
	public void reset() {
		id = "";
		kod = "";
		ICO = "";
		DIC = "";
		ICDPH = "";
		nazev = "";
		obchNazev = "";
		obchUlice = "";
		obchMisto = "";
		obchPsc = "";
        obchStat = "";
        obchStatKod = "";
		faktNazev = "";
		faktUlice = "";
		faktMisto = "";
		faktPsc = "";
        faktStat = "";
        faktStatKod = "";
		provNazev = "";
		provUlice = "";
		provMisto = "";
		provPsc = "";
        provStat = "";
        provStatKod = "";
		telCislo = "";
		email = "";
		hlavniOsobaNazev = "";
		hlavniOsobaFunkce = "";
		zpusobPlatbyID = "";
		zpusobDopravyID = "";
		adKlice = "";
		cinnosti = "";
		splatnostPohledavek = 14;
		splatnostZavazku = 14;
		vlastniSleva = false;
		hodnotaSlevy = 0.0;
		zpusobVyberuCeny = 0;
        poznamka = "";
        posledniAktivita = "";
		newOrEdited = false;

		arrCenik.clear();
		arrHladina.clear();
		arrOsoba.clear();
		arrOsobaDeleted.clear();
	}

	/**
	 * A null source resets this object. The lists are refilled with the same element objects as
	 * f's lists, so changes to an element made through either firm are visible in both.
	 */
	public void copyFrom(OFirma f) {
		if (f == null)
			reset();
		else {
			id = f.id;
			kod = f.kod;
			ICO = f.ICO;
			DIC = f.DIC;
			ICDPH = f.ICDPH;
			nazev = f.nazev;
			obchNazev = f.obchNazev;
			obchUlice = f.obchUlice;
			obchMisto = f.obchMisto;
			obchPsc = f.obchPsc;
            obchStat = f.obchStat;
            obchStatKod = f.obchStatKod;
			faktNazev = f.faktNazev;
			faktUlice = f.faktUlice;
			faktMisto = f.faktMisto;
			faktPsc = f.faktPsc;
            faktStat = f.faktStat;
            faktStatKod = f.faktStatKod;
			provNazev = f.provNazev;
			provUlice = f.provUlice;
			provMisto = f.provMisto;
			provPsc = f.provPsc;
            provStat = f.provStat;
            provStatKod = f.provStatKod;
			telCislo = f.telCislo;
			email = f.email;
			hlavniOsobaNazev = f.hlavniOsobaNazev;
			hlavniOsobaFunkce = f.hlavniOsobaFunkce;
			zpusobPlatbyID = f.zpusobPlatbyID;
			zpusobDopravyID = f.zpusobDopravyID;
			adKlice = f.adKlice;
			cinnosti = f.cinnosti;
			splatnostPohledavek = f.splatnostPohledavek;
			splatnostZavazku = f.splatnostZavazku;
			vlastniSleva = f.vlastniSleva;
			hodnotaSlevy = f.hodnotaSlevy;
			zpusobVyberuCeny = f.zpusobVyberuCeny;
            poznamka = f.poznamka;
            posledniAktivita = f.posledniAktivita;
            newOrEdited = f.newOrEdited;

			arrCenik.clear();
			for (OCenik c : f.arrCenik)
				arrCenik.add(c);
			arrHladina.clear();
			for (OCenovaHladina h : f.arrHladina)
				arrHladina.add(h);
			arrOsoba.clear();
			for (OFirmaOsoba o : f.arrOsoba)
				arrOsoba.add(o);
			arrOsobaDeleted.clear();
			for (OFirmaOsoba o : f.arrOsobaDeleted)
				arrOsobaDeleted.add(o);
		}
	}

	public boolean equalsContent(OFirma firma) {
		// Compares only the scalar fields; the four lists are not compared. TextUtils.equals
		// treats two nulls as equal, and hodnotaSlevy is compared with exact double equality.
		return (firma != null) && TextUtils.equals(id, firma.id)
				&& TextUtils.equals(kod, firma.kod)
				&& TextUtils.equals(ICO, firma.ICO)
				&& TextUtils.equals(DIC, firma.DIC)
				&& TextUtils.equals(ICDPH, firma.ICDPH)
				&& TextUtils.equals(nazev, firma.nazev)
				&& TextUtils.equals(obchNazev, firma.obchNazev)
				&& TextUtils.equals(obchUlice, firma.obchUlice)
				&& TextUtils.equals(obchMisto, firma.obchMisto)
				&& TextUtils.equals(obchPsc, firma.obchPsc)
                && TextUtils.equals(obchStat, firma.obchStat)
                && TextUtils.equals(obchStatKod, firma.obchStatKod)
				&& TextUtils.equals(faktNazev, firma.faktNazev)
				&& TextUtils.equals(faktUlice, firma.faktUlice)
				&& TextUtils.equals(faktMisto, firma.faktMisto)
				&& TextUtils.equals(faktPsc, firma.faktPsc)
                && TextUtils.equals(faktStat, firma.faktStat)
                && TextUtils.equals(faktStatKod, firma.faktStatKod)
				&& TextUtils.equals(provNazev, firma.provNazev)
				&& TextUtils.equals(provUlice, firma.provUlice)
				&& TextUtils.equals(provMisto, firma.provMisto)
				&& TextUtils.equals(provPsc, firma.provPsc)
                && TextUtils.equals(provStat, firma.provStat)
                && TextUtils.equals(provStatKod, firma.provStatKod)
				&& TextUtils.equals(telCislo, firma.telCislo)
				&& TextUtils.equals(email, firma.email)
				&& TextUtils.equals(hlavniOsobaNazev, firma.hlavniOsobaNazev)
				&& TextUtils.equals(hlavniOsobaFunkce,
						firma.hlavniOsobaFunkce)
				&& TextUtils.equals(zpusobPlatbyID, firma.zpusobPlatbyID)
				&& TextUtils.equals(zpusobDopravyID, firma.zpusobDopravyID)
				&& TextUtils.equals(adKlice, firma.adKlice)
				&& TextUtils.equals(cinnosti, firma.cinnosti)
				&& (splatnostPohledavek == firma.splatnostPohledavek)
				&& (splatnostZavazku == firma.splatnostZavazku)
				&& (vlastniSleva == firma.vlastniSleva)
				&& (hodnotaSlevy == firma.hodnotaSlevy)
				&& (zpusobVyberuCeny == firma.zpusobVyberuCeny)
                && TextUtils.equals(poznamka, firma.poznamka)
                && TextUtils.equals(posledniAktivita, firma.posledniAktivita)
				&& (newOrEdited == firma.newOrEdited);
	}

	public void load(String id) {
		// Reset comes first so the object is blank both when the id is rejected and when the query
		// finds no row.
		reset();
		if (!GM.isGuidValid(id))
			return;

		Cursor c = null;
		try {
			c = DBase.db.rawQuery(String.format(
					"SELECT * FROM %s WHERE ID = '%s'", OFirma.TBL_NAME, id),
					null);
			// Only the first matching row is used; load(Cursor) then issues its own queries for
			// the linked rows.
			if (c.moveToFirst())
				load(c);
		} finally {
			// The cursor is closed even if the query or load(Cursor) throws, and errors from close
			// are ignored.
			try {
				if (c != null && !c.isClosed())
					c.close();
			} catch (Exception e) {
			}
		}
	}

	public void load(Cursor c) {
		// The cursor must already sit on a row; a closed cursor or one positioned before the first
		// or after the last row leaves the reset defaults.
		reset();
		if (c.isClosed() || c.isBeforeFirst() || c.isAfterLast())
			return;

		id = DBase.getString(c, "ID");
		kod = DBase.getString(c, "Kod");
		ICO = DBase.getString(c, "ICO");
		DIC = DBase.getString(c, "DIC");
		ICDPH = DBase.getString(c, "ICDPH");
		nazev = DBase.getString(c, "Nazev");
		obchNazev = DBase.getString(c, "ObchNazev");
		obchUlice = DBase.getString(c, "ObchUlice");
		obchMisto = DBase.getString(c, "ObchMisto");
		obchPsc = DBase.getString(c, "ObchPsc");
        obchStat = DBase.getString(c, "ObchStat");
        obchStatKod = DBase.getString(c, "ObchStatKod");
		faktNazev = DBase.getString(c, "FaktNazev");
		faktUlice = DBase.getString(c, "FaktUlice");
		faktMisto = DBase.getString(c, "FaktMisto");
		faktPsc = DBase.getString(c, "FaktPsc");
        faktStat = DBase.getString(c, "FaktStat");
        faktStatKod = DBase.getString(c, "FaktStatKod");
		provNazev = DBase.getString(c, "ProvNazev");
		provUlice = DBase.getString(c, "ProvUlice");
		provMisto = DBase.getString(c, "ProvMisto");
		provPsc = DBase.getString(c, "ProvPsc");
        provStat = DBase.getString(c, "ProvStat");
        provStatKod = DBase.getString(c, "ProvStatKod");
		// The column is Tel1Cislo, while the field is telCislo; save and XML use the same column
		// name.
		telCislo = DBase.getString(c, "Tel1Cislo");
		email = DBase.getString(c, "Email");
		hlavniOsobaNazev = DBase.getString(c, "HlavniOsobaNazev");
		hlavniOsobaFunkce = DBase.getString(c, "HlavniOsobaFunkce");
		zpusobPlatbyID = DBase.getString(c, "ZpusobPlatby");
		zpusobDopravyID = DBase.getString(c, "ZpusobDopravy");
		adKlice = DBase.getString(c, "AdresniKlice");
		cinnosti = DBase.getString(c, "Cinnosti");
		splatnostPohledavek = DBase.getInt(c, "SplatnostPohledavek");
		splatnostZavazku = DBase.getInt(c, "SplatnostZavazku");
		vlastniSleva = DBase.getBool(c, "VlastniSleva");
		hodnotaSlevy = DBase.getDouble(c, "HodnotaSlevy");
		zpusobVyberuCeny = DBase.getInt(c, "ZpusobVyberuCeny");
        poznamka = DBase.getString(c, "Poznamka");
        posledniAktivita = DBase.getString(c, "PosledniAktivita");
		// The flag is read from the row, so a record saved as new keeps it after reloading.
		newOrEdited = DBase.getBool(c, "NewOrEdited");

		// One cursor variable is reused for the three linked queries; each is closed after its
		// loop, and the finally block closes whichever is still open if a query or row constructor
		// throws.
		Cursor ca = null;
		try {
			if (arrCenik != null) {
				ca = DBase.db
						.rawQuery(
								String.format(
										"SELECT C.* FROM Cenik AS C INNER JOIN FirmaCenik AS FC ON (FC.Firma = '%s' AND FC.Cenik = C.ID) ORDER BY FC.Poradi",
										id), null);
				// Starting with moveToFirst and testing isAfterLast also handles an empty result,
				// because moveToFirst on no rows leaves the cursor after the last row and the loop
				// body never runs.
				for (ca.moveToFirst(); !ca.isAfterLast(); ca.moveToNext())
					arrCenik.add(new OCenik(ca));
				ca.close();
			}

			if (arrHladina != null) {
				ca = DBase.db
						.rawQuery(
								String.format(
										"SELECT C.* FROM CenovaHladina AS C INNER JOIN FirmaCenovaHladina AS FC ON (FC.Firma = '%s' AND FC.CenovaHladina = C.ID) ORDER BY FC.Poradi",
										id), null);
				for (ca.moveToFirst(); !ca.isAfterLast(); ca.moveToNext())
					arrHladina.add(new OCenovaHladina(ca));
				ca.close();
			}

			// Persons are ordered by Nazev, and each goes to exactly one of arrOsoba or
			// arrOsobaDeleted depending on its deleted flag.
			if (arrOsoba != null) {
				ca = DBase.db
						.rawQuery(
								String.format(
										"SELECT * FROM FirmaOsoba WHERE Firma = '%s' ORDER BY Nazev",
										id), null);
				for (ca.moveToFirst(); !ca.isAfterLast(); ca.moveToNext()) {
					OFirmaOsoba fo = new OFirmaOsoba(ca);
					if (fo.deleted)
						arrOsobaDeleted.add(fo);
					else
						arrOsoba.add(fo);
				}
				ca.close();
			}

		} finally {
			try {
				if ((ca != null) && !ca.isClosed())
					ca.close();
			} catch (Exception E) {
			}
		}
	}

	/**
	 * The row is written before the persons because each person is saved with this firm, whose id
	 * may be assigned only during the insert below.
	 */
	public void save() throws Exception {
		ContentValues values = new ContentValues();
		values.put("Kod", kod);
		values.put("ICO", ICO);
		values.put("DIC", DIC);
		values.put("ICDPH", ICDPH);
		values.put("Nazev", nazev);
		values.put("ObchNazev", obchNazev);
		values.put("ObchUlice", obchUlice);
		values.put("ObchMisto", obchMisto);
		values.put("ObchPsc", obchPsc);
        values.put("ObchStat", obchStat);
        values.put("ObchStatKod", obchStatKod);
		values.put("FaktNazev", faktNazev);
		values.put("FaktUlice", faktUlice);
		values.put("FaktMisto", faktMisto);
		values.put("FaktPsc", faktPsc);
        values.put("FaktStat", faktStat);
        values.put("FaktStatKod", faktStatKod);
		values.put("ProvNazev", provNazev);
		values.put("ProvUlice", provUlice);
		values.put("ProvMisto", provMisto);
		values.put("ProvPsc", provPsc);
        values.put("ProvStat", provStat);
        values.put("ProvStatKod", provStatKod);
		values.put("Tel1Cislo", telCislo);
		values.put("Email", email);
		values.put("HlavniOsobaNazev", hlavniOsobaNazev);
		values.put("HlavniOsobaFunkce", hlavniOsobaFunkce);
		// The two linked ids go through DBase.dbGuid before storing, unlike the other strings,
		// which are stored as they are.
		values.put("ZpusobPlatby", DBase.dbGuid(zpusobPlatbyID));
		values.put("ZpusobDopravy", DBase.dbGuid(zpusobDopravyID));
		values.put("AdresniKlice", adKlice);
		values.put("Cinnosti", cinnosti);
		values.put("SplatnostPohledavek", splatnostPohledavek);
		values.put("SplatnostZavazku", splatnostZavazku);
		values.put("VlastniSleva", vlastniSleva);
		values.put("HodnotaSlevy", hodnotaSlevy);
		values.put("ZpusobVyberuCeny", zpusobVyberuCeny);
        values.put("Poznamka", poznamka);
        values.put("PosledniAktivita", posledniAktivita);
		// A record without a valid id is always stored with NewOrEdited true; an existing one
		// keeps the in-memory flag.
		values.put("NewOrEdited", GM.isGuidValid(id) ? newOrEdited
				: true);

		// When the id is invalid the update is skipped by short-circuit. An update that changes no
		// rows for a valid id also falls through to insert, which then keeps that id instead of
		// generating a new one.
		if (!GM.isGuidValid(id)
				|| (DBase.db.update(OFirma.TBL_NAME, values, "ID=?",
						new String[] { id }) <= 0)) {
			if (!GM.isGuidValid(id))
				id = GM.newGuid();
			values.put("ID", id);
			// insertOrThrow raises an exception on failure, so the person loops below are not
			// reached for a row that was not written.
			DBase.db.insertOrThrow(OFirma.TBL_NAME, null, values);
		}

		for (OFirmaOsoba osoba : arrOsoba)
			osoba.save(this);

		for (OFirmaOsoba osoba : arrOsobaDeleted) {
			// The flag is forced here so that every person in the deleted list is stored as
			// deleted, even if its flag was cleared in memory.
			osoba.deleted = true;
			osoba.save(this);
		}
	}

	public void saveToXML(XmlSerializer xs) throws IllegalArgumentException,
			IllegalStateException, IOException {
		saveToXML(xs, OFirma.TBL_NAME);
	}

	/**
	 * Writes each field as a child element of tagName, then the persons, then closes the element.
	 * ZpusobPlatby, ZpusobDopravy, AdresniKlice, Cinnosti, the payment-term, discount and
	 * price-selection fields and newOrEdited are not written here.
	 */
	public void saveToXML(XmlSerializer xs, String tagName)
			throws IllegalArgumentException, IllegalStateException, IOException {
		xs.startTag("", tagName);

		GM.addXmlElement(xs, "ID", id);
		GM.addXmlElement(xs, "Kod", kod);
		GM.addXmlElement(xs, "ICO", ICO);
		GM.addXmlElement(xs, "DIC", DIC);
		GM.addXmlElement(xs, "ICDPH", ICDPH);
		GM.addXmlElement(xs, "Nazev", nazev);
		GM.addXmlElement(xs, "ObchNazev", obchNazev);
		GM.addXmlElement(xs, "ObchUlice", obchUlice);
		GM.addXmlElement(xs, "ObchMisto", obchMisto);
		GM.addXmlElement(xs, "ObchPsc", obchPsc);
        GM.addXmlElement(xs, "ObchStat", obchStat);
        GM.addXmlElement(xs, "ObchStatKod", obchStatKod);
		GM.addXmlElement(xs, "FaktNazev", faktNazev);
		GM.addXmlElement(xs, "FaktUlice", faktUlice);
		GM.addXmlElement(xs, "FaktMisto", faktMisto);
		GM.addXmlElement(xs, "FaktPsc", faktPsc);
        GM.addXmlElement(xs, "FaktStat", faktStat);
        GM.addXmlElement(xs, "FaktStatKod", faktStatKod);
		GM.addXmlElement(xs, "ProvNazev", provNazev);
		GM.addXmlElement(xs, "ProvUlice", provUlice);
		GM.addXmlElement(xs, "ProvMisto", provMisto);
		GM.addXmlElement(xs, "ProvPsc", provPsc);
        GM.addXmlElement(xs, "ProvStat", provStat);
        GM.addXmlElement(xs, "ProvStatKod", provStatKod);
		GM.addXmlElement(xs, "Tel1Cislo", telCislo);
		GM.addXmlElement(xs, "Email", email);
		GM.addXmlElement(xs, "HlavniOsobaNazev", hlavniOsobaNazev);
		GM.addXmlElement(xs, "HlavniOsobaFunkce",
				hlavniOsobaFunkce);
        GM.addXmlElement(xs, "Poznamka", poznamka);
        GM.addXmlElement(xs, "PosledniAktivita", posledniAktivita);

		// Only active persons flagged newOrEdited are emitted; deleted persons are emitted without
		// that check.
		for (int i = 0; i < arrOsoba.size(); i++) {
			if (arrOsoba.get(i).newOrEdited)
				arrOsoba.get(i).saveToXML(xs);
		}

		for (int i = 0; i < arrOsobaDeleted.size(); i++)
			arrOsobaDeleted.get(i).saveToXML(xs);

		// The closing tag is taken from the serializer's current element, which is the one opened
		// above, provided each person's saveToXML closes every tag it opens.
		xs.endTag(xs.getNamespace(), xs.getName());
	}

	/**
	 * Reads fields from the attributes of the parser's current start tag and does not advance the
	 * parser. Attribute names are matched without regard to case.
	 */
	public void loadFromXML(XmlPullParser xpp) throws Exception {
		reset();

		// nejdríve najdu ID
		String xattr_name;
		String xattr_value;
		for (int i = 0; i < xpp.getAttributeCount(); i++) {
			xattr_name = xpp.getAttributeName(i);
			xattr_value = xpp.getAttributeValue(i);
			if (xattr_name.equalsIgnoreCase("ID")) {
				// Loading the stored row first means that attributes missing from the XML keep
				// their stored values, and the linked lists come from the database.
				load(xattr_value);
				// A stored record with newOrEdited set is returned as loaded, so the incoming
				// attributes do not overwrite it.
				if (isValid() && newOrEdited)
					return;
				break;
			}
		}

		// The ID attribute is assigned again here, so the final id comes from the XML even when no
		// stored row matched.
		for (int i = 0; i < xpp.getAttributeCount(); i++) {
			xattr_name = xpp.getAttributeName(i);
			xattr_value = xpp.getAttributeValue(i);
			// newOrEdited has no attribute branch, so it keeps the value from the stored row, or
			// false after reset.
			if (xattr_name.equalsIgnoreCase("ID"))
				id = xattr_value;
			else if (xattr_name.equalsIgnoreCase("Kod"))
				kod = xattr_value;
			else if (xattr_name.equalsIgnoreCase("ICO"))
				ICO = xattr_value;
			else if (xattr_name.equalsIgnoreCase("DIC"))
				DIC = xattr_value;
			else if (xattr_name.equalsIgnoreCase("ICDPH"))
				ICDPH = xattr_value;
			else if (xattr_name.equalsIgnoreCase("Nazev"))
				nazev = xattr_value;
			else if (xattr_name.equalsIgnoreCase("ObchNazev"))
				obchNazev = xattr_value;
			else if (xattr_name.equalsIgnoreCase("ObchUlice"))
				obchUlice = xattr_value;
			else if (xattr_name.equalsIgnoreCase("ObchMisto"))
				obchMisto = xattr_value;
			else if (xattr_name.equalsIgnoreCase("ObchPsc"))
				obchPsc = xattr_value;
            else if (xattr_name.equalsIgnoreCase("ObchStat"))
                obchStat = xattr_value;
            else if (xattr_name.equalsIgnoreCase("ObchStatKod"))
                obchStatKod = xattr_value;
			else if (xattr_name.equalsIgnoreCase("FaktNazev"))
				faktNazev = xattr_value;
			else if (xattr_name.equalsIgnoreCase("FaktUlice"))
				faktUlice = xattr_value;
			else if (xattr_name.equalsIgnoreCase("FaktMisto"))
				faktMisto = xattr_value;
			else if (xattr_name.equalsIgnoreCase("FaktPsc"))
				faktPsc = xattr_value;
            else if (xattr_name.equalsIgnoreCase("FaktStat"))
                faktStat = xattr_value;
            else if (xattr_name.equalsIgnoreCase("FaktStatKod"))
                faktStatKod = xattr_value;
			else if (xattr_name.equalsIgnoreCase("ProvNazev"))
				provNazev = xattr_value;
			else if (xattr_name.equalsIgnoreCase("ProvUlice"))
				provUlice = xattr_value;
			else if (xattr_name.equalsIgnoreCase("ProvMisto"))
				provMisto = xattr_value;
			else if (xattr_name.equalsIgnoreCase("ProvPsc"))
				provPsc = xattr_value;
            else if (xattr_name.equalsIgnoreCase("ProvStat"))
                provStat = xattr_value;
            else if (xattr_name.equalsIgnoreCase("ProvStatKod"))
                provStatKod = xattr_value;
			else if (xattr_name.equalsIgnoreCase("Tel1Cislo"))
				telCislo = xattr_value;
			else if (xattr_name.equalsIgnoreCase("Email"))
				email = xattr_value;
			else if (xattr_name.equalsIgnoreCase("HlavniOsobaNazev"))
				hlavniOsobaNazev = xattr_value;
			else if (xattr_name.equalsIgnoreCase("HlavniOsobaFunkce"))
				hlavniOsobaFunkce = xattr_value;
			else if (xattr_name.equalsIgnoreCase("ZpusobPlatby"))
				zpusobPlatbyID = xattr_value;
			else if (xattr_name.equalsIgnoreCase("ZpusobDopravy"))
				zpusobDopravyID = xattr_value;
			else if (xattr_name.equalsIgnoreCase("SplatnostPohledavek"))
				splatnostPohledavek = Integer.parseInt(xattr_value);
			else if (xattr_name.equalsIgnoreCase("SplatnostZavazku"))
				splatnostZavazku = Integer.parseInt(xattr_value);
			else if (xattr_name.equalsIgnoreCase("VlastniSleva"))
				vlastniSleva = xattr_value.equalsIgnoreCase("true");
			else if (xattr_name.equalsIgnoreCase("HodnotaSlevy"))
				hodnotaSlevy = Double.parseDouble(xattr_value.replace(',', '.'));
			else if (xattr_name.equalsIgnoreCase("ZpusobVyberuCeny"))
				zpusobVyberuCeny = Integer.parseInt(xattr_value);
            else if (xattr_name.equalsIgnoreCase("Poznamka"))
                poznamka = xattr_value;
            else if (xattr_name.equalsIgnoreCase("PosledniAktivita"))
                posledniAktivita = xattr_value;
		}

		// With no ID attribute, or one that fails the guid check, the fields assigned above are
		// discarded by the exception and the caller gets no usable record.
		if (!GM.isGuidValid(id))
			throw new Exception("Internal ERROR: firma ID not specified");
	}

	@Override
	public String toString() {
		// Returns the name as stored, which may be "" after reset.
		return nazev;
	}

	/**
	 * Accepts only an 8-character string whose last digit equals the check digit computed from the
	 * first seven. For example, "12345679" gives 1*8+2*7+3*6+4*5+5*4+6*3+7*2 = 112, and 112 % 11 =
	 * 2.
	 */
	static public boolean checkICO(String ico) {
		boolean result = false;
		if ((ico != null) && (ico.length() == 8)) {
			int w = 0;
			// The weight is length - i, so the first character gets 8 and the seventh gets 2; the
			// last character is excluded because it is the check digit.
			for (int i = ico.length() - 2; i >= 0; i--)
				w += ((int) ico.charAt(i) - (int) '0') * (ico.length() - i);
			// Continuing the example, 11 - 2 = 9, which matches the final 9. A remainder of 0 or 1
			// gives 11 or 10, which the next step turns into 1 or 0.
			w = 11 - (w % 11);
			if (w >= 10)
				w -= 10;

			// Characters are converted by subtracting '0' without a digit test, so a non-digit
			// still takes part in the arithmetic instead of raising an error.
			result = ((int) ico.charAt(ico.length() - 1) - (int) '0') == w;
		}
		return result;
	}

	static public boolean checkEmail(String email) {
		// Unlike checkICO there is no null check; the string is passed to Pattern.matcher as
		// given, and the whole string must match EMAIL_ADDRESS.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	static public boolean checkTel(String tel) {
		// The whole string must match Patterns.PHONE; a partial match inside a longer string
		// returns false.
		return Patterns.PHONE.matcher(tel).matches();
	}

}
