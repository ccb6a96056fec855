/*
 * Holds one document as a Doklad header row, plus an extension row in a table chosen by
 * typDokladu, a per-rate tax list in arrDPH and a signature attachment in podpis, and moves it
 * between the database, Intent extras, XML and address helpers. A new document gets its defaults
 * from reset, which takes the user, stredisko, zakazka, cinnost and currency from CoApp. A stored
 * one comes from load, either by id or from a positioned cursor, or from the Historie table
 * through loadFromHist. recalculate rebuilds arrDPH and the price totals from the caller's item
 * map. save writes the fields as they stand, so totals and arrDPH match the items only after
 * recalculate has run. save inserts when isValid is false and updates otherwise, and it writes
 * arrDPH and podpis last so they get the final id.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * All fields are public and callers change them directly; reset fills the strings with "" and the
 * dates with values derived from the creation time, so a fresh object has no null String fields.
 */
public class ODoklad {
	/**
	 * Only the header table is named here; load, save and saveToXML build the extension, box, line
	 * and tax table names inline.
	 */
	private static final String TBL_NAME = "Doklad";

	// basic fields
	public String id;
	public String skupinaS5ID;
	public OCiselnaRada ciselnaRada = new OCiselnaRada();
	public OMenu fromMenu = new OMenu();
	/**
	 * setType derives this field and typProdCen from typDokladu, but load(Cursor) reads both as
	 * stored columns and does not call setType.
	 */
	public int typSklPohybu;
	public int typProdCen;
	public int typDokladu;
	public String nazev;
	public String cisloDokladu;
	public String prijatyDoklad;
	public String variabilniSymbol;
	public String textOknoBaleni;
	public String vzorID;
	public String vzorKontrolaID;
	public String EETUctenkaID;
	public String vystavilID;
	public GregorianCalendar datumVytvoreni = new GregorianCalendar();
	public GregorianCalendar datumUcPripadu = new GregorianCalendar();
	public OFirma dodavatel = new OFirma();
	public OFirma odberatel = new OFirma();
	public OFirma dodaciAdr = new OFirma();
	public String dodAdrNazev;
	public String dodAdrUlice;
	public String dodAdrMisto;
	public String dodAdrPsc;
	public String dodAdrStat;
	public String dodAdrOsoba;
	public String dodAdrTel;
	public String dodAdrMail;
	public String strediskoID;
	public String zakazkaID;
	public String cinnostID;
	public String zpusobPlatbyID;
	public String zpusobDopravyID;
	public String dphStatID;
	public String kodMeny;
	// prices
	public boolean pevneCeny;
	/**
	 * Document discount; recalculate may overwrite it with a percentage derived from the line
	 * prices, and updateSlevaSpatnost rebuilds it from customer and payment discounts.
	 */
	public double sleva;
	public double cenaZaklad;       // sum of tax bases
	public double cenaDPH;          // sum of VAT
	public double cenaCelkem;       // = Zaklad + DPH
	/**
	 * Set by recalculate to the difference made by the total rounding; when that difference is
	 * non-zero it is moved into one arrDPH entry and this field goes back to 0.
	 */
	public double zaokrouhleni;
	public int pocetPolozek;
	public double pocetJednotek;
	public double hmotnostBalikuCelkem;
	public String poznamka;
	public String param;
	/**
	 * Filled by appending in load and loadFromXML, which relies on reset having cleared it first;
	 * getBaleniInfo reads from it.
	 */
	public StringBuilder xmlInfo = new StringBuilder();
	public boolean uploaded;
	
	/**
	 * One entry per distinct sazbaDPH.id once recalculate has run, and read from DokladPolozkaDPH
	 * rows by load(Cursor); save writes each entry with this document.
	 */
	public List<ODokladPolozkaDPH> arrDPH = new ArrayList<ODokladPolozkaDPH>();
	
	/**
	 * Shared by several types: load and save map it to DatumSplatnosti for types 2, 3 and 13 and
	 * to DatumObjednani for types 1 and 20.
	 */
	public GregorianCalendar datumSplatDod = new GregorianCalendar();
	// doklady typ 21, 22
	public GregorianCalendar datumPlatnostOd = new GregorianCalendar();
	public GregorianCalendar datumPlatnostDo = new GregorianCalendar();
	// 
	public String cilovySkladID;
	public String inventuraID;
	public boolean vKontrole;
	// 
	public double zbyvaKUhrade;	// doklady typ == 16
	/**
	 * Loaded from ExpediceBaleni for type 16 and from the OVzorKontrola for type 14; the
	 * isPrevodka, isVyrobka, isObjednavka and isNabidka checks use it when typDokladu is 14.
	 */
	public int typZdrojDokladu;
	public String baleniID;	
	public String ciselnaRadaS5ID;
	public int cisloRadyS5;
	public String pickupBox;
	
	/**
	 * Signature attachment; reset gives it typ 1, which matches the podpis.load(id, 1) call at the
	 * end of load(Cursor).
	 */
	public ODokladPriloha podpis = new ODokladPriloha();
	/**
	 * Set to true only by loadFromHist after a Historie row is found, or copied from the
	 * "fromHist" extra in fromIntent.
	 */
	public boolean fromHist;
	public boolean editOrderDetails;
	public boolean kontrolaOnline;
	/**
	 * Set only by recalculate, when the rounding difference lands on an entry whose rate kind is
	 * 2; save, saveToXML and the intent methods do not carry it.
	 */
	public double zaokrouhleniDoNuloveSazby;
	
	public ODoklad() {
		reset();
	}
	/**
	 * load resets first, so an invalid or unknown id leaves the object in its reset state with id
	 * "".
	 */
	public ODoklad(String _id) {
		load(_id);
	}
	
	/**
	 * Snapshot for storeID; storeID(false) called before any storeID(true) sets id to null.
	 */
	private String idBeforeSave;
	public void storeID(boolean store) {
		if (store) idBeforeSave = id;
		else id = idBeforeSave;
	}
	
	/**
	 * save() uses this result to choose between insert and update, and saveToXML and load use the
	 * same GM.isGuidValid check on other ids.
	 */
	public boolean isValid() {
		return GM.isGuidValid(id);
	}
	
	/**
	 * Clears every field, then fills session defaults from CoApp, so reset must not run before
	 * CoApp.user, stredisko, zakazka and cinnost are set.
	 */
	public void reset() {
		id = "";
		skupinaS5ID = "";
		ciselnaRada.reset();
		ciselnaRadaS5ID = "";
		cisloRadyS5 = 0;
		fromMenu.reset();
		typSklPohybu = 0;
		typProdCen = 0;
		typDokladu = 0;
		nazev = "";
		cisloDokladu = "";
		prijatyDoklad = "";
		variabilniSymbol = "";
		textOknoBaleni = "";
		EETUctenkaID = "";
		vzorID = "";	
		vzorKontrolaID = "";
		vystavilID = CoApp.user.id;
		// datumUcPripadu, datumSplatDod and both validity dates are copied from datumVytvoreni
		// after GM.setTimePart, so all of them share its time part.
		datumVytvoreni.setTimeInMillis(System.currentTimeMillis());
		GM.setTimePart(datumVytvoreni, true);
		datumUcPripadu.setTimeInMillis(datumVytvoreni.getTimeInMillis());
		dodavatel.reset();
		odberatel.reset();
		dodaciAdr.reset();
		dodAdrNazev = "";
		dodAdrUlice = "";
		dodAdrMisto = "";
		dodAdrPsc = "";
		dodAdrStat = "";
		dodAdrOsoba = "";
		dodAdrTel = "";
		dodAdrMail = "";
		strediskoID = CoApp.stredisko.id;
		zakazkaID = CoApp.zakazka.id;
		cinnostID = CoApp.cinnost.id;
		zpusobPlatbyID = "";
		zpusobDopravyID = "";
		dphStatID = "";
		kodMeny = CoApp.vychoziKodMeny;
		pevneCeny = false;
		sleva = 0;
		cenaZaklad = 0;
		cenaDPH = 0;
		cenaCelkem = 0;
		zaokrouhleni = 0;
		pocetPolozek = 0;
		pocetJednotek = 0;
		hmotnostBalikuCelkem = 0;
		poznamka = "";
		param = "";
		xmlInfo.setLength(0);
		uploaded = false;
		arrDPH.clear();
		datumSplatDod.setTimeInMillis(datumVytvoreni.getTimeInMillis());
		datumPlatnostOd.setTimeInMillis(datumVytvoreni.getTimeInMillis());
		datumPlatnostDo.setTimeInMillis(datumVytvoreni.getTimeInMillis());
		// Validity ends one day after creation; Calendar.add carries into month and year, so a
		// creation date on the last day of a year still gives the next day.
		datumPlatnostDo.add(GregorianCalendar.DAY_OF_YEAR, 1);
		cilovySkladID = "";
		inventuraID = "";
		vKontrole = false;
		zbyvaKUhrade = 0;
		typZdrojDokladu = 0;
		baleniID = "";
		pickupBox = "";
		podpis.reset();
		// typ and popis are set again after podpis.reset so that the signature keeps the same typ
		// that load(Cursor) passes to podpis.load.
		podpis.typ = 1;
		podpis.popis = "Podpis";
		fromHist = false;
		editOrderDetails = false;
		kontrolaOnline = false;
		zaokrouhleniDoNuloveSazby = 0;
	}

	/**
	 * Makes a copied document new: clears id, number, dates, discount, tax list and the
	 * type-specific fields. It keeps the parties, addresses, cost ids, payment, transport, type,
	 * menu, note and cilovySkladID.
	 */
	public void resetAfterCopy() {
		id = "";
		ciselnaRada.reset();
		nazev = "";
		cisloDokladu = "";
		prijatyDoklad = "";
		variabilniSymbol = "";
		textOknoBaleni = "";
		EETUctenkaID = "";
		vzorID = "";	
		vzorKontrolaID = "";
		vystavilID = CoApp.user.id;
		datumVytvoreni.setTimeInMillis(System.currentTimeMillis());
		GM.setTimePart(datumVytvoreni, true);
		datumUcPripadu.setTimeInMillis(datumVytvoreni.getTimeInMillis());
		kodMeny = CoApp.vychoziKodMeny;
		pevneCeny = false;
		sleva = 0;
		// cenaZaklad, cenaDPH, cenaCelkem, pocetPolozek and pocetJednotek are not touched here,
		// while arrDPH is cleared below, so the totals and the per-rate list disagree until
		// recalculate runs.
		hmotnostBalikuCelkem = 0;
		param = "";
		xmlInfo.setLength(0);
		uploaded = false;
		arrDPH.clear();
		datumSplatDod.setTimeInMillis(datumVytvoreni.getTimeInMillis());
		datumPlatnostOd.setTimeInMillis(datumVytvoreni.getTimeInMillis());
		datumPlatnostDo.setTimeInMillis(datumVytvoreni.getTimeInMillis());
		datumPlatnostDo.add(GregorianCalendar.DAY_OF_YEAR, 1);
		inventuraID = "";
		vKontrole = false;
		zbyvaKUhrade = 0;
		typZdrojDokladu = 0;
		baleniID = "";
		pickupBox = "";
		podpis.reset();
		fromHist = false;
		editOrderDetails = false;
		kontrolaOnline = false;
		zaokrouhleniDoNuloveSazby = 0;
	}

	/**
	 * Sets typDokladu and derives the two movement and price codes from it; for example
	 * setType(13) gives typSklPohybu 2 and typProdCen 1, and any code that is not listed gives 0
	 * and 0.
	 */
	public void setType(int _typ) {
		typDokladu = _typ;
		switch (typDokladu) {
			case 2:
			case 5:
			case 11:
				typSklPohybu = 1;
				typProdCen = 0;
				break;
			case 3:
			case 19:
				typSklPohybu = 2;
				typProdCen = 0;
				break;
			case 4:
			case 6:
			case 13:
				typSklPohybu = 2;
				typProdCen = 1;
				break;
			case 7:
				typSklPohybu = 1;
				typProdCen = 0;
				break;
			case 8:
				typSklPohybu = 3;
				typProdCen = 0;
				break;
			case 12:
				typSklPohybu = 4;
				typProdCen = 1;
				break;
			case 14:
			case 15:
				typSklPohybu = 0;
				typProdCen = 1;
				break;
			default:
				typSklPohybu = 0;
				typProdCen = 0;
				break;
		}
	}
	
	public void load(String _id) {
		load(_id, null);
	}

	/**
	 * Loads the header and extension through load(Cursor) and, when _balik is non-null, also fills
	 * it with the DokladBalik rows of this document.
	 */
	public void load(String _id, List<ODokladBalik> _balik) {
		reset();
		
		// An invalid id returns with only the reset defaults; no query runs.
		if (!GM.isGuidValid(_id))
			return;
		
		Cursor c = null;
		try {
			String id_tpl = "'" + _id + "'";
			
			// get basic data
			String sql = String.format("SELECT * FROM %s WHERE ID = %s", TBL_NAME, id_tpl);
			c = DBase.db.rawQuery(sql, null);
			// When no header row matches, the object stays in its reset state, so the caller can
			// detect this through isValid.
			if (c.moveToFirst()) load(c);
			c.close();
			
			// get boxes data
			if (_balik != null) {
				// The caller's list is emptied first, so boxes from an earlier load do not stay in
				// it even when the document has no box rows.
				_balik.clear();
				sql = String.format("SELECT * FROM DokladBalik WHERE Doklad = %s", id_tpl);
				c = DBase.db.rawQuery(sql, null);
				c.moveToFirst();
				while(!c.isAfterLast()) {
					ODokladBalik db = new ODokladBalik(c);
					_balik.add(db);
					c.moveToNext();
				}
				c.close();
			}
		} finally {
			// Closes a cursor that an exception left open; errors from close are swallowed so they
			// cannot hide the original exception.
			try {
				if (c != null && !c.isClosed()) c.close();
			} catch (Exception e) { }
		}
	}

	/**
	 * Fills the object from the row the cursor points at and then runs its own queries for the
	 * extension, tax and signature data; the caller keeps ownership of c and must close it.
	 */
	public void load(Cursor c) {
		reset();		

		// A closed cursor, or one positioned before the first row or after the last, leaves only
		// the reset state.
		if (c.isClosed() || c.isBeforeFirst() || c.isAfterLast())
			return;
		
		// get basic data
		id = DBase.getString(c, "ID");
		skupinaS5ID = DBase.getString(c, "SkupinaDokladu_ID");
		ciselnaRada.load(DBase.getString(c, "CiselnaRada"));
		ciselnaRadaS5ID =  DBase.getString(c, "CiselnaRadaS5_ID");
		cisloRadyS5 = DBase.getInt(c, "CisloRadyS5");
		fromMenu.load(DBase.getString(c, "FromMenu"));
		typSklPohybu = DBase.getInt(c, "TypSklPohybu");
		typProdCen = DBase.getInt(c, "TypProdCen");
		typDokladu = DBase.getInt(c, "TypDokladu");
		nazev = DBase.getString(c, "Nazev");
		cisloDokladu = DBase.getString(c, "Cislo");
		prijatyDoklad = DBase.getString(c, "PrijatyDoklad");
		variabilniSymbol = DBase.getString(c, "VariabilniSymbol");
		textOknoBaleni = DBase.getString(c, "TextOknoBaleni");
		EETUctenkaID = DBase.getString(c, "EETUctenka");
		vzorID = DBase.getString(c, "VykryvaVzor");
		vzorKontrolaID = DBase.getString(c, "KontrolujeVzor");
		vystavilID = DBase.getString(c, "Vystavil");
		datumVytvoreni.setTimeInMillis(DBase.getTimeInMillis(c, "DatumVytvoreni"));
		datumUcPripadu.setTimeInMillis(DBase.getTimeInMillis(c, "DatumDokladu"));
		dodavatel.load(DBase.getString(c, "Dodavatel"));
		odberatel.load(DBase.getString(c, "Firma"));
		dodaciAdr.load(DBase.getString(c, "DodAdr"));
		dodAdrNazev = DBase.getString(c, "DodAdrNazev");
		dodAdrUlice = DBase.getString(c, "DodAdrUlice");
		dodAdrMisto = DBase.getString(c, "DodAdrMisto");
		dodAdrPsc = DBase.getString(c, "DodAdrPsc");
		dodAdrStat = DBase.getString(c, "DodAdrStat");
		dodAdrOsoba = DBase.getString(c, "DodAdrOsoba");
		dodAdrTel = DBase.getString(c, "DodAdrTel");
		dodAdrMail = DBase.getString(c, "DodAdrMail");
		strediskoID = DBase.getString(c, "Stredisko");
		zakazkaID = DBase.getString(c, "Zakazka");
		cinnostID = DBase.getString(c, "Cinnost");
		zpusobPlatbyID = DBase.getString(c, "ZpusobPlatby");
		zpusobDopravyID = DBase.getString(c, "ZpusobDopravy");
		dphStatID = DBase.getString(c, "DphStat_ID");
		// An empty DphStat_ID column is replaced by a fixed GUID constant, so dphStatID is not
		// empty after this load.
		if (TextUtils.isEmpty(dphStatID)) dphStatID = "00000000-0000-0000-0000-000000000000";
		kodMeny = DBase.getString(c, "KodMeny");
		pevneCeny = DBase.getBool(c, "PevneCeny");
		sleva = DBase.getDouble(c, "Sleva");
		cenaZaklad = DBase.getDouble(c, "CenaZaklad");
		cenaDPH = DBase.getDouble(c, "CenaDPH");
		cenaCelkem = DBase.getDouble(c, "CenaCelkem");
		zaokrouhleni = DBase.getDouble(c, "Zaokrouhleni");
		pocetPolozek = DBase.getInt(c, "PocetPolozek");
		pocetJednotek = DBase.getDouble(c, "PocetJednotek");
		hmotnostBalikuCelkem = DBase.getDouble(c, "CelkovaHmotnostBaliku");
		// Only the note is trimmed; loadFromHist and loadFromXML store it as read.
		poznamka = DBase.getString(c, "Poznamka").trim();
		param = DBase.getString(c, "Param");
		// Appends rather than sets, which is correct only because reset cleared the builder at the
		// start of this method.
		xmlInfo.append(DBase.getString(c, "XmlInfo"));
		uploaded = DBase.getBool(c, "Uploaded");
		
		// get specific data
		Cursor c_ext = null;
		try {
			String id_tpl = "'" + id + "'";
			String sql = "";
			// Each type reads its own extension table by the same ID; types without a case keep
			// the reset defaults for those fields.
			switch (typDokladu) {
				case 8:
					sql = String.format("SELECT * FROM Prevodka WHERE ID = %s", id_tpl);
					c_ext = DBase.db.rawQuery(sql, null);
					if (c_ext.moveToFirst())
						cilovySkladID = DBase.getString(c_ext, "CilovySklad");
					break;
				case 12:
					sql = String.format("SELECT * FROM InventurniDoklad WHERE ID = %s", id_tpl);
					c_ext = DBase.db.rawQuery(sql, null);
					if (c_ext.moveToFirst()) {
						cilovySkladID = DBase.getString(c_ext, "Sklad");
						inventuraID = DBase.getString(c_ext, "Inventura");
						vKontrole = DBase.getBool(c_ext, "Vkontrole");
					}
					break;
				case 2:
				case 3:
					sql = String.format("SELECT * FROM Faktura WHERE ID = %s", id_tpl);
					c_ext = DBase.db.rawQuery(sql, null);
					if (c_ext.moveToFirst())
						datumSplatDod.setTimeInMillis(DBase.getTimeInMillis(c_ext, "DatumSplatnosti"));
					break;
				case 13:
					sql = String.format("SELECT * FROM FakturaPrijata WHERE ID = %s", id_tpl);
					c_ext = DBase.db.rawQuery(sql, null);
					if (c_ext.moveToFirst())
						datumSplatDod.setTimeInMillis(DBase.getTimeInMillis(c_ext, "DatumSplatnosti"));
					break;
				case 1:
				case 20:
					sql = String.format("SELECT * FROM Objednavka WHERE ID = %s", id_tpl);
					c_ext = DBase.db.rawQuery(sql, null);
					if (c_ext.moveToFirst())
						datumSplatDod.setTimeInMillis(DBase.getTimeInMillis(c_ext, "DatumObjednani"));
					break;
				case 16:
					sql = String.format("SELECT * FROM ExpediceBaleni WHERE ID = %s", id_tpl);
					c_ext = DBase.db.rawQuery(sql, null);
					if (c_ext.moveToFirst()) {
						zbyvaKUhrade = DBase.getDouble(c_ext, "ZbyvaKUhrade");
						typZdrojDokladu = DBase.getInt(c_ext, "TypZdrojDokladu");
						baleniID = DBase.getString(c_ext, "BaleniID");
						pickupBox = DBase.getString(c_ext, "CisloBoxu");
					}
					break;
				case 21:
				case 22:
					sql = String.format("SELECT * FROM Nabidka WHERE ID = %s", id_tpl);
					c_ext = DBase.db.rawQuery(sql, null);
					if (c_ext.moveToFirst()) {
						datumPlatnostOd.setTimeInMillis(DBase.getTimeInMillis(c_ext, "DatumPlatnostOd"));
						datumPlatnostDo.setTimeInMillis(DBase.getTimeInMillis(c_ext, "DatumPlatnostDo"));
					}
					break;
				// Type 14 has no extension table here; cilovySkladID and typZdrojDokladu come from
				// the OVzorKontrola loaded by vzorKontrolaID.
				case 14:
					OVzorKontrola vk = new OVzorKontrola(vzorKontrolaID);
					cilovySkladID = vk.cilovySkladID;
					typZdrojDokladu = vk.typDokladu;
					break;
				default:
					break;
			}
			// The extension cursor is closed and cleared before c_ext is reused for the tax query,
			// so the finally block only has the last cursor to close.
			if (c_ext != null) {
				c_ext.close();
				c_ext = null;
			}
				 
			// get line taxes
			sql = String.format("SELECT * FROM DokladPolozkaDPH WHERE Doklad = %s", id_tpl);
			c_ext = DBase.db.rawQuery(sql, null);
			c_ext.moveToFirst();
			while(!c_ext.isAfterLast()) {
				arrDPH.add(new ODokladPolozkaDPH(c_ext));
				c_ext.moveToNext();
			}
		} finally {
			if (c_ext != null && !c_ext.isClosed()) c_ext.close();
		}

		// load image
		podpis.load(id, 1);
	}
	
	/**
	 * Builds a read-only style document from a Historie row; header fields that Historie lacks
	 * keep their reset values, and fromHist marks where it came from.
	 */
	public void loadFromHist(String _id) {
		reset();
		
		if (!GM.isGuidValid(_id))
			return;
		
		Cursor c = null;
		try {
			String sql = String.format("SELECT * FROM Historie WHERE ID = '%s'", _id);
			c = DBase.db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				id = DBase.getString(c, "ID");
				// setType is used instead of stored columns, so typSklPohybu and typProdCen come
				// from the type code alone.
				setType(DBase.getInt(c, "TypDokladu"));
				nazev = DBase.getString(c, "Nazev");
				cisloDokladu = DBase.getString(c, "Cislo");
				prijatyDoklad = DBase.getString(c, "PrijatyDoklad");
				variabilniSymbol = DBase.getString(c, "VariabilniSymbol");
				textOknoBaleni = "";
				datumVytvoreni.setTimeInMillis(DBase.getTimeInMillis(c, "DatumVytvoreni"));
				// The customer and the delivery address are both loaded from the same FirmaID,
				// while the DodAdr text fields come from the Firma* columns.
				odberatel.load(DBase.getString(c, "FirmaID"));
				dodaciAdr.load(DBase.getString(c, "FirmaID"));
				dodAdrNazev = DBase.getString(c, "FirmaNazev");
				dodAdrUlice = DBase.getString(c, "FirmaUlice");
				dodAdrMisto = DBase.getString(c, "FirmaMisto");
				dodAdrPsc = DBase.getString(c, "FirmaPsc");
				strediskoID = DBase.getString(c, "StrediskoID");
				zakazkaID = DBase.getString(c, "ZakazkaID");
				cinnostID = DBase.getString(c, "CinnostID");
				zpusobPlatbyID = DBase.getString(c, "ZpusobPlatbyID");
				zpusobDopravyID = DBase.getString(c, "ZpusobDopravyID");
				dphStatID = DBase.getString(c, "DphStat_ID");
				// Empty tax state ids get the same fixed GUID constant as in load(Cursor).
				if (TextUtils.isEmpty(dphStatID)) dphStatID = "00000000-0000-0000-0000-000000000000";
				sleva = DBase.getDouble(c, "Sleva");
				kodMeny = DBase.getString(c, "KodMeny");
				cenaZaklad = DBase.getDouble(c, "CenaZaklad");
				cenaDPH = DBase.getDouble(c, "CenaDPH");
				cenaCelkem = DBase.getDouble(c, "CenaCelkem");
				zbyvaKUhrade = DBase.getDouble(c, "ZbyvaKUhrade");
				datumSplatDod.setTimeInMillis(DBase.getTimeInMillis(c, "DatumSplatDod"));
				pocetPolozek = DBase.getInt(c, "PocetPolozek");
				poznamka = DBase.getString(c, "Poznamka");
				fromHist = true;
			}
			// The cursor is closed here on success; the finally block only acts when an exception
			// skipped this line.
			c.close();
		} finally {
			try {
				if (c != null && !c.isClosed()) c.close();
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Inserts when the current id fails isValid and updates otherwise.
	 */
	public void save() throws Exception {
		save(!isValid());
	}
	
	/**
	 * Writes the header, then the type-specific row, then the tax entries and the signature; there
	 * is no surrounding transaction here, so a throw partway leaves the earlier writes in place.
	 */
	public void save(boolean _bInsert) throws Exception {
		// first save document header
		ContentValues cv = new ContentValues();
		// GUID columns go through DBase.dbGuid, while plain text columns such as Nazev are put as
		// they are.
		cv.put("SkupinaDokladu_ID", DBase.dbGuid(skupinaS5ID));
		cv.put("CiselnaRada", DBase.dbGuid(ciselnaRada.id));
		cv.put("CiselnaRadaS5_ID", DBase.dbGuid(ciselnaRadaS5ID));
		cv.put("CisloRadyS5", cisloRadyS5);
		cv.put("FromMenu", DBase.dbGuid(fromMenu.id));
		cv.put("TypSklPohybu", typSklPohybu);
		cv.put("TypProdCen", typProdCen);
		cv.put("TypDokladu", typDokladu);
		cv.put("Nazev", nazev);
		cv.put("Cislo", cisloDokladu);
		cv.put("PrijatyDoklad", prijatyDoklad);
		cv.put("VariabilniSymbol", variabilniSymbol);
		cv.put("TextOknoBaleni", textOknoBaleni);
		cv.put("EETUctenka", DBase.dbGuid(EETUctenkaID));
		cv.put("VykryvaVzor", DBase.dbGuid(vzorID));
		cv.put("KontrolujeVzor", DBase.dbGuid(vzorKontrolaID));
		cv.put("Vystavil", DBase.dbGuid(vystavilID));
		cv.put("DatumVytvoreni", DBase.dbTime(datumVytvoreni));
		cv.put("DatumDokladu", DBase.dbTime(datumUcPripadu));
		cv.put("Dodavatel", DBase.dbGuid(dodavatel.id));
		cv.put("Firma", DBase.dbGuid(odberatel.id));
		cv.put("DodAdr", DBase.dbGuid(dodaciAdr.id));
		cv.put("DodAdrNazev", dodAdrNazev);
		cv.put("DodAdrUlice", dodAdrUlice);
		cv.put("DodAdrMisto", dodAdrMisto);
        cv.put("DodAdrPsc", dodAdrPsc);
		cv.put("DodAdrStat", dodAdrStat);
		cv.put("DodAdrOsoba", dodAdrOsoba);
		cv.put("DodAdrTel", dodAdrTel);
		cv.put("DodAdrMail", dodAdrMail);
		cv.put("Stredisko", DBase.dbGuid(strediskoID));
		cv.put("Zakazka", DBase.dbGuid(zakazkaID));
		cv.put("Cinnost", DBase.dbGuid(cinnostID));
		cv.put("ZpusobPlatby", DBase.dbGuid(zpusobPlatbyID));
		cv.put("ZpusobDopravy", DBase.dbGuid(zpusobDopravyID));
		cv.put("DphStat_ID", DBase.dbGuid(dphStatID));
		cv.put("KodMeny", kodMeny);
		cv.put("PevneCeny", pevneCeny);
		cv.put("Sleva", sleva);
		cv.put("CenaZaklad", cenaZaklad);
		cv.put("CenaDPH", cenaDPH);
		cv.put("CenaCelkem", cenaCelkem);
		cv.put("Zaokrouhleni", zaokrouhleni);
		cv.put("PocetPolozek", pocetPolozek);
		cv.put("PocetJednotek", pocetJednotek);
		cv.put("CelkovaHmotnostBaliku", hmotnostBalikuCelkem);
		cv.put("Poznamka", poznamka);
		cv.put("Param", param);
		cv.put("XmlInfo", xmlInfo.toString());
		cv.put("Uploaded", uploaded);
		
		if (_bInsert) {
			// A new GUID is made only when id is not valid, so a caller may preset the id of an
			// inserted row.
			if (!GM.isGuidValid(id)) id = GM.newGuid(); 
			cv.put("ID", id);
			DBase.db.insertOrThrow(TBL_NAME, null, cv);
			// The same ContentValues is emptied and reused, so the extension row gets only ID and
			// its own columns.
			cv.clear();
			cv.put("ID", id);
			switch (typDokladu) {
				case 1:
				case 20:
					cv.put("DatumObjednani", DBase.dbTime(datumSplatDod));
					DBase.db.insertOrThrow("Objednavka", null, cv);
					break;
				case 2:
				case 3:
					// Types 2 and 3 share the Faktura table; the Dobropis flag is true only for
					// type 3.
					cv.put("Dobropis", typDokladu == 3);
					cv.put("DatumSplatnosti", DBase.dbTime(datumSplatDod));
					DBase.db.insertOrThrow("Faktura", null, cv);
					break;
				case 8:
					cv.put("CilovySklad", DBase.dbGuid(cilovySkladID));
					DBase.db.insertOrThrow("Prevodka", null, cv);
					break;
				case 12:
					cv.put("Inventura", DBase.dbGuid(inventuraID));
					cv.put("Sklad", DBase.dbGuid(cilovySkladID));
					cv.put("Vkontrole", vKontrole);
					DBase.db.insertOrThrow("InventurniDoklad", null, cv);
					break;
				case 21:
				case 22:
					cv.put("DatumPlatnostOd", DBase.dbTime(datumPlatnostOd));
					cv.put("DatumPlatnostDo", DBase.dbTime(datumPlatnostDo));
					DBase.db.insertOrThrow("Nabidka", null, cv);
					break;
				case 16:
					cv.put("ID", id);
					// Only type 16 writes NewOrEdited, and it is false on insert.
					cv.put("NewOrEdited", false);
					cv.put("ZbyvaKUhrade", zbyvaKUhrade);
					cv.put("TypZdrojDokladu", typZdrojDokladu);
					cv.put("BaleniID", baleniID);
					cv.put("CisloBoxu", pickupBox);
					DBase.db.insertOrThrow("ExpediceBaleni", null, cv);
					break;
				case 13:
					cv.put("DatumSplatnosti", DBase.dbTime(datumSplatDod));
					DBase.db.insertOrThrow("FakturaPrijata", null, cv);
					break;
				default:
					break;
			}
		} else {
			// first update document header
			if (DBase.db.update(TBL_NAME, cv, "ID=?", new String[] { id }) < 1)
				throw new Exception("Updating record in Doklad failed!");
			cv.clear();
			// then update specific data
			switch (typDokladu) {
				case 1:
				case 20:
					cv.put("DatumObjednani", DBase.dbTime(datumSplatDod));
					if (DBase.db.update("Objednavka", cv, "ID=?", new String[] { id }) < 1)
						throw new Exception("Updating record in Objednavka failed!");
					break;
				case 2:
				case 3:
					cv.put("Dobropis", typDokladu == 3);
					cv.put("DatumSplatnosti", DBase.dbTime(datumSplatDod));
					if (DBase.db.update("Faktura", cv, "ID=?", new String[] { id }) < 1)
						throw new Exception("Updating record in Faktura failed!");
					break;
				case 8:
					cv.put("CilovySklad", DBase.dbGuid(cilovySkladID));
					if (DBase.db.update("Prevodka", cv, "ID=?", new String[] { id }) < 1)
						throw new Exception("Updating record in Prevodka failed!");
					break;
				case 12:
					cv.put("Inventura", DBase.dbGuid(inventuraID));
					cv.put("Sklad", DBase.dbGuid(cilovySkladID));
					cv.put("Vkontrole", vKontrole);
					if (DBase.db.update("InventurniDoklad", cv, "ID=?", new String[] { id }) < 1)
						throw new Exception("Updating record in InventurniDoklad failed!");
					break;
				case 21:
				case 22:
					cv.put("DatumPlatnostOd", DBase.dbTime(datumPlatnostOd));
					cv.put("DatumPlatnostDo", DBase.dbTime(datumPlatnostDo));
					if (DBase.db.update("Nabidka", cv, "ID=?", new String[] { id }) < 1)
						throw new Exception("Updating record in Nabidka failed!");
					break;
				case 16:
					cv.put("ZbyvaKUhrade", zbyvaKUhrade);
					cv.put("TypZdrojDokladu", typZdrojDokladu);
					cv.put("BaleniID", baleniID);
					cv.put("CisloBoxu", pickupBox);
					// Unlike the other types, a missing ExpediceBaleni row is not treated as an
					// error on update.
					DBase.db.update("ExpediceBaleni", cv, "ID=?", new String[] { id });
					break;
				case 13:
					cv.put("DatumSplatnosti", DBase.dbTime(datumSplatDod));
					if (DBase.db.update("FakturaPrijata", cv, "ID=?", new String[] { id }) < 1)
						throw new Exception("Updating record in FakturaPrijata failed!");
					break;
				default:
					break;					
			}
		}
		// save tax breakdown
		for (int i = 0; i < arrDPH.size(); i++)
			arrDPH.get(i).save(this);
		// save signature
		podpis.dokladID = id;
		podpis.save();
	}
	
	/**
	 * Writes one Doklad element with scalar fields, nested elements for linked objects, the tax
	 * entries, the line items and the boxes. The item and box rows are read straight from the
	 * database, so unsaved changes to them are not included.
	 */
	public void saveToXML(XmlSerializer xs) throws Exception {
		Cursor c = null;

		try {
			xs.startTag("", "Doklad");
			
			GM.addXmlElement(xs, "ID", id);
			GM.addXmlElement(xs, "SkupinaDokladu_ID", skupinaS5ID);
			GM.addXmlElement(xs, "CiselnaRada", ciselnaRada.id);
			GM.addXmlElement(xs, "CiselnaRadaS5_ID", ciselnaRadaS5ID);
			GM.addXmlElement(xs, "CisloRadyS5", String.format("%d", cisloRadyS5));
			GM.addXmlElement(xs, "FromMenu", fromMenu.id);
			GM.addXmlElement(xs, "TypSklPohybu", String.format("%d", typSklPohybu));
			GM.addXmlElement(xs, "TypProdCen", String.format("%d", typProdCen));
			GM.addXmlElement(xs, "TypDokladu", String.format("%d", typDokladu));
			GM.addXmlElement(xs, "Nazev", nazev);
			GM.addXmlElement(xs, "Cislo", cisloDokladu);
			GM.addXmlElement(xs, "PrijatyDoklad", prijatyDoklad);
			GM.addXmlElement(xs, "VariabilniSymbol", variabilniSymbol);
			GM.addXmlElement(xs, "TextOknoBaleni", textOknoBaleni);

			// Linked objects are written as nested elements only when their id passes
			// GM.isGuidValid; otherwise nothing is written for them, not even an empty element.
			if (GM.isGuidValid(EETUctenkaID)) new OEETUctenka(EETUctenkaID).saveToXML(xs);
			if (GM.isGuidValid(vzorID)) OVzor.saveToXML(xs, vzorID);
			if (GM.isGuidValid(vzorKontrolaID)) new OVzorKontrola(vzorKontrolaID).saveToXML(xs);
			
			GM.addXmlElement(xs, "Vystavil", vystavilID);
			// The issuer's name is looked up through OUzivatel only for a valid id; the raw id is
			// written either way.
			if (GM.isGuidValid(vystavilID)) {
				OUzivatel uz = new OUzivatel(vystavilID);
				GM.addXmlElement(xs, "VystavilNazev", uz.nazev);
			}
			// Only type 14 sends the creation time with its time part; all other types send the
			// date alone.
			GM.addXmlElement(xs, "DatumVytvoreni", 
				typDokladu == 14 
					? GM.formatDateTimeForXML(datumVytvoreni)
					: GM.formatDateForXML(datumVytvoreni));
			GM.addXmlElement(xs, "DatumDokladu", GM.formatDateForXML(datumUcPripadu));
			GM.addXmlElement(xs, "Dodavatel", dodavatel.id);
			if (odberatel.isValid()) odberatel.saveToXML(xs, "OFirma");
			if (dodaciAdr.isValid()) dodaciAdr.saveToXML(xs, "ODodAdr");
			GM.addXmlElement(xs, "DodAdrNazev", dodAdrNazev);
			GM.addXmlElement(xs, "DodAdrUlice", dodAdrUlice);
			GM.addXmlElement(xs, "DodAdrMisto", dodAdrMisto);
            GM.addXmlElement(xs, "DodAdrPsc", dodAdrPsc);
			GM.addXmlElement(xs, "DodAdrStat", dodAdrStat);
			GM.addXmlElement(xs, "DodAdrOsoba", dodAdrOsoba);
			GM.addXmlElement(xs, "DodAdrTel", dodAdrTel);
			GM.addXmlElement(xs, "DodAdrMail", dodAdrMail);
			GM.addXmlElement(xs, "Stredisko", strediskoID);
			GM.addXmlElement(xs, "Zakazka", zakazkaID);
			GM.addXmlElement(xs, "Cinnost", cinnostID);
			GM.addXmlElement(xs, "ZpusobPlatby", zpusobPlatbyID);
			GM.addXmlElement(xs, "ZpusobDopravy", zpusobDopravyID);
			GM.addXmlElement(xs, "DphStat_ID", dphStatID);
			GM.addXmlElement(xs, "KodMeny", kodMeny);
			GM.addXmlElement(xs, "PevneCeny", pevneCeny ? "1" : "0");
			GM.addXmlElement(xs, "Sleva", GM.formatQty(sleva, 2));
			GM.addXmlElement(xs, "CenaZaklad", GM.formatQty(cenaZaklad, 4));
			GM.addXmlElement(xs, "CenaDPH", GM.formatQty(cenaDPH, 4));
			GM.addXmlElement(xs, "CenaCelkem", GM.formatQty(cenaCelkem, 4));
			GM.addXmlElement(xs, "Zaokrouhleni", GM.formatQty(zaokrouhleni, 4));
			if (arrDPH != null) {
				for(ODokladPolozkaDPH dph : arrDPH)
					dph.saveToXML(xs);
			}
			GM.addXmlElement(xs, "PocetPolozek", String.format("%d", pocetPolozek));
			GM.addXmlElement(xs, "PocetJednotek", GM.formatQty(pocetJednotek, 4));
			GM.addXmlElement(xs, "CelkHmotnostBaliku", GM.formatQty(hmotnostBalikuCelkem, 4));
			GM.addXmlElement(xs, "Poznamka", poznamka);
			GM.addXmlElement(xs, "Param", param);
			GM.addXmlElement(xs, "XmlInfo", xmlInfo.toString(), true);
			//
			GM.addXmlElement(xs, "datumSplatDod", GM.formatDateForXML(datumSplatDod));
			GM.addXmlElement(xs, "datumPlatnostOd", GM.formatDateForXML(datumPlatnostOd));
			GM.addXmlElement(xs, "datumPlatnostDo", GM.formatDateForXML(datumPlatnostDo));
			GM.addXmlElement(xs, "cilovySkladID", cilovySkladID);
			GM.addXmlElement(xs, "inventuraID", inventuraID);
			//
			if (typDokladu == 16) {
				GM.addXmlElement(xs, "ZbyvaKUhrade", GM.formatQty(zbyvaKUhrade, 4));
				GM.addXmlElement(xs, "TypZdrojDokladu", String.format("%d", typZdrojDokladu));
				GM.addXmlElement(xs, "Baleni", baleniID);
				GM.addXmlElement(xs, "CisloBoxu", pickupBox);
			} else if (typDokladu == 14) {
				GM.addXmlElement(xs, "TypZdrojDokladu", String.format("%d", typZdrojDokladu));
			}
			//
			GM.addXmlElement(xs, "PodpisImg", podpis.getDataBase64());
			GM.addXmlElement(xs, "PodpisDescr", podpis.popis);
			
			//
			// include line items
			//
			if (typDokladu != 16) {
				// One ODokladPolozka instance is reused for every row, so each dp.load must
				// overwrite all the fields that saveToXML reads.
				ODokladPolozka dp = new ODokladPolozka();
				String sql = String.format("SELECT * FROM DokladPolozka WHERE Doklad = '%s' ORDER BY Poradi ASC, NadrazenaPolozka_ID ASC",
						id);
				c = DBase.db.rawQuery(sql, null);
				c.moveToFirst();
				int i = 1;
				while (!c.isAfterLast()) {
					dp.load(c);
					dp.poradi = i;
					dp.saveToXML(xs, this);
					c.moveToNext();
					i++;
				}
				c.close();
				c = null;
			}
			//
			// include boxes data
			//
			ODokladBalik db = new ODokladBalik();
			String sql = String.format("SELECT * FROM DokladBalik WHERE Doklad = '%s'", id);
			c = DBase.db.rawQuery(sql, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				db.load(c);
				db.saveToXML(xs);
			    c.moveToNext();
			}
			c.close();
			c = null;
						
			// Closes whatever tag the serializer reports as current, which is Doklad only if every
			// nested saveToXML call closed its own tags.
			xs.endTag(xs.getNamespace(), xs.getName());
		} finally {
			try {
				if (c != null && !c.isClosed()) c.close();
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Reads the fields from the attributes of the parser's current start tag and does not move the
	 * parser; attribute names are matched without regard to case, and unknown names are ignored.
	 */
	public void loadFromXML(XmlPullParser xpp) throws Exception {
		reset();

		for (int i = 0; i < xpp.getAttributeCount(); i++) {
			String a_name = xpp.getAttributeName(i);
			String a_val = xpp.getAttributeValue(i);
			if (a_name.equalsIgnoreCase("ID")) id = a_val;
			else if (a_name.equalsIgnoreCase("TypSklPohybu")) typSklPohybu = Integer.parseInt(a_val);
			else if (a_name.equalsIgnoreCase("TypProdCen")) typProdCen = Integer.parseInt(a_val);
			else if (a_name.equalsIgnoreCase("TypDokladu")) typDokladu = Integer.parseInt(a_val);
			else if (a_name.equalsIgnoreCase("Nazev")) nazev = a_val;
			else if (a_name.equalsIgnoreCase("Cislo")) cisloDokladu = a_val;
			else if (a_name.equalsIgnoreCase("PrijatyDoklad")) prijatyDoklad = a_val;
			else if (a_name.equalsIgnoreCase("VariabilniSymbol")) variabilniSymbol = a_val;
			else if (a_name.equalsIgnoreCase("TextOknoBaleni")) textOknoBaleni = a_val;
			else if (a_name.equalsIgnoreCase("Vystavil")) vystavilID = a_val;
			else if (a_name.equalsIgnoreCase("Dodavatel")) dodavatel.id = a_val;
			else if (a_name.equalsIgnoreCase("Firma")) odberatel.id = a_val;
			else if (a_name.equalsIgnoreCase("DodAdr")) dodaciAdr.id = a_val;
			else if (a_name.equalsIgnoreCase("DatumVytvoreni")) datumVytvoreni.setTimeInMillis(DBase.ensureDbTimeInMillis(a_val));
			else if (a_name.equalsIgnoreCase("DatumDokladu")) datumUcPripadu.setTimeInMillis(DBase.ensureDbTimeInMillis(a_val));
			else if (a_name.equalsIgnoreCase("DodAdrNazev")) dodAdrNazev = a_val;
			else if (a_name.equalsIgnoreCase("DodAdrUlice")) dodAdrUlice = a_val;
			else if (a_name.equalsIgnoreCase("DodAdrMisto")) dodAdrMisto = a_val;
			else if (a_name.equalsIgnoreCase("DodAdrPsc")) dodAdrPsc = a_val;
			else if (a_name.equalsIgnoreCase("DodAdrStat")) dodAdrStat = a_val;
			else if (a_name.equalsIgnoreCase("DodAdrOsoba")) dodAdrOsoba = a_val;
			else if (a_name.equalsIgnoreCase("DodAdrTel")) dodAdrTel = a_val;
			else if (a_name.equalsIgnoreCase("DodAdrMail")) dodAdrMail = a_val;
			else if (a_name.equalsIgnoreCase("ZpusobPlatby")) zpusobPlatbyID = a_val;
			else if (a_name.equalsIgnoreCase("ZpusobDopravy")) zpusobDopravyID = a_val;
			else if (a_name.equalsIgnoreCase("DphStat_ID")) {
				dphStatID = a_val;
				if (TextUtils.isEmpty(a_val)) dphStatID = "00000000-0000-0000-0000-000000000000";
			}
			else if (a_name.equalsIgnoreCase("KodMeny")) kodMeny = a_val;
			else if (a_name.equalsIgnoreCase("PevneCeny")) pevneCeny = a_val.equalsIgnoreCase("true");
			else if (a_name.equalsIgnoreCase("Sleva")) sleva = Double.parseDouble(a_val.replace(',', '.'));
			else if (a_name.equalsIgnoreCase("CenaZaklad")) cenaZaklad = Double.parseDouble(a_val.replace(',', '.'));
			else if (a_name.equalsIgnoreCase("CenaDPH")) cenaDPH = Double.parseDouble(a_val.replace(',', '.'));
			else if (a_name.equalsIgnoreCase("CenaCelkem")) cenaCelkem = Double.parseDouble(a_val.replace(',', '.'));
			else if (a_name.equalsIgnoreCase("Zaokrouhleni")) zaokrouhleni = Double.parseDouble(a_val.replace(',', '.'));
			else if (a_name.equalsIgnoreCase("PocetPolozek")) pocetPolozek = Integer.parseInt(a_val);
			else if (a_name.equalsIgnoreCase("PocetJednotek")) pocetJednotek = Double.parseDouble(a_val.replace(',', '.'));
			else if (a_name.equalsIgnoreCase("Poznamka")) poznamka = a_val;
			else if (a_name.equalsIgnoreCase("Param")) param = a_val;
			else if (a_name.equalsIgnoreCase("XmlInfo")) xmlInfo.append(a_val);
			else if (a_name.equalsIgnoreCase("datumSplatDod")) datumSplatDod.setTimeInMillis(DBase.ensureDbTimeInMillis(a_val));
			// doklady typ 21, 22
			else if (a_name.equalsIgnoreCase("datumPlatnostOd")) datumPlatnostOd.setTimeInMillis(DBase.ensureDbTimeInMillis(a_val));
			else if (a_name.equalsIgnoreCase("datumPlatnostDo")) datumPlatnostDo.setTimeInMillis(DBase.ensureDbTimeInMillis(a_val));
			//
			else if (a_name.equalsIgnoreCase("cilovySkladID")) cilovySkladID = a_val;
			else if (a_name.equalsIgnoreCase("inventuraID")) inventuraID = a_val;
			//
			else if (a_name.equalsIgnoreCase("ZbyvaKUhrade")) zbyvaKUhrade = Double.parseDouble(a_val.replace(',', '.'));
			else if (a_name.equalsIgnoreCase("TypZdrojDokladu")) typZdrojDokladu = Integer.parseInt(a_val);
			else if (a_name.equalsIgnoreCase("Baleni")) baleniID = a_val;
			else if (a_name.equalsIgnoreCase("CisloBoxu")) pickupBox = a_val;
		}
		
		// The check runs after all attributes are applied, so a throw leaves the object partly
		// filled.
		if (!GM.isGuidValid(id))
			throw new Exception("Internal ERROR: document ID not specified");
	}
	
	/**
	 * Copies the fields that the editing screens need into extras; fromIntent reads the same keys
	 * back.
	 */
	public void toIntent(Intent _intent) {
		_intent.putExtra("id", id);
		_intent.putExtra("fromHist", fromHist);
		_intent.putExtra("type", typDokladu);
		_intent.putExtra("menuID", fromMenu.id);
		_intent.putExtra("custID", odberatel.id);
		_intent.putExtra("name", nazev);
		_intent.putExtra("note", poznamka);
		_intent.putExtra("srcDocNo", prijatyDoklad);
		_intent.putExtra("varSym", variabilniSymbol);
		_intent.putExtra("textOknoBaleni", textOknoBaleni);
		_intent.putExtra("kodMeny", kodMeny);
		_intent.putExtra("sleva", sleva);
		_intent.putExtra("dtCreate", datumVytvoreni.getTimeInMillis());
		_intent.putExtra("dtAccnt", datumUcPripadu.getTimeInMillis());
		_intent.putExtra("dtDue", datumSplatDod.getTimeInMillis());
		_intent.putExtra("dtPlatOd", datumPlatnostOd.getTimeInMillis());
		_intent.putExtra("dtPlatDo", datumPlatnostDo.getTimeInMillis());
		_intent.putExtra("stred", strediskoID);
		_intent.putExtra("zakazka", zakazkaID);
		_intent.putExtra("cinn", cinnostID);
		_intent.putExtra("kontrola", vzorKontrolaID);
		_intent.putExtra("vzor", vzorID);
		_intent.putExtra("pevneCeny", pevneCeny);
		_intent.putExtra("platba", zpusobPlatbyID);
		_intent.putExtra("doprava", zpusobDopravyID);
		_intent.putExtra("inventura", inventuraID);
		_intent.putExtra("orderDet", editOrderDetails);
	}
	
	/**
	 * Expects an intent filled by toIntent. String extras have no default and replace the fields
	 * outright, while the boolean, int, double and long extras fall back to the current field
	 * values.
	 */
	public void fromIntent(Intent _intent) {
		id = _intent.getStringExtra("id");
		fromHist = _intent.getBooleanExtra("fromHist", fromHist);
		typDokladu = _intent.getIntExtra("type", typDokladu);
		String menuID = _intent.getStringExtra("menuID");
		// The menu is reloaded only when its id changed, which keeps the current OMenu and its
		// rounding settings otherwise.
		if (!menuID.equalsIgnoreCase(fromMenu.id)) fromMenu.load(menuID);
		String firmaID = _intent.getStringExtra("custID");
		// A changed customer reloads odberatel and replaces the delivery address with a copy of
		// it, so a delivery address chosen earlier is lost.
		if (!firmaID.equalsIgnoreCase(odberatel.id)) {
			odberatel.load(firmaID);
			dodaciAdr.copyFrom(odberatel);
		}
		nazev = _intent.getStringExtra("name"); 
		poznamka = _intent.getStringExtra("note"); 
		prijatyDoklad = _intent.getStringExtra("srcDocNo"); 
		variabilniSymbol = _intent.getStringExtra("varSym"); 
		textOknoBaleni = _intent.getStringExtra("textOknoBaleni"); 
		kodMeny= _intent.getStringExtra("kodMeny");
		sleva = _intent.getDoubleExtra("sleva", sleva);
		datumVytvoreni.setTimeInMillis(_intent.getLongExtra("dtCreate", datumVytvoreni.getTimeInMillis()));
		datumUcPripadu.setTimeInMillis(_intent.getLongExtra("dtAccnt", datumUcPripadu.getTimeInMillis()));
		datumSplatDod.setTimeInMillis(_intent.getLongExtra("dtDue", datumSplatDod.getTimeInMillis()));
		datumPlatnostOd.setTimeInMillis(_intent.getLongExtra("dtPlatOd", datumPlatnostOd.getTimeInMillis()));
		datumPlatnostDo.setTimeInMillis(_intent.getLongExtra("dtPlatDo", datumPlatnostDo.getTimeInMillis()));
		strediskoID = _intent.getStringExtra("stred");
		zakazkaID = _intent.getStringExtra("zakazka");
		cinnostID = _intent.getStringExtra("cinn");
		vzorKontrolaID = _intent.getStringExtra("kontrola");
		vzorID = _intent.getStringExtra("vzor");
		pevneCeny = _intent.getBooleanExtra("pevneCeny", pevneCeny);
		zpusobPlatbyID = _intent.getStringExtra("platba");
		zpusobDopravyID = _intent.getStringExtra("doprava");
		inventuraID = _intent.getStringExtra("inventura");
		editOrderDetails = _intent.getBooleanExtra("orderDet", editOrderDetails);
	}
	
	/**
	 * Returns a new list in display order: rate kind 2 first, then kind 0, then kind 1, and within
	 * one kind ascending poradi. arrDPH itself is not reordered, and each entry in the result is
	 * built from an arrDPH entry through the ODokladPolozkaDPH constructor.
	 */
	public List<ODokladPolozkaDPH> getSortedDPH() {
		List<ODokladPolozkaDPH> arrDPHsort = new ArrayList<ODokladPolozkaDPH>(); 
		for (int i = 0; i < arrDPH.size(); i++) {
			ODokladPolozkaDPH dphCopy = new ODokladPolozkaDPH(arrDPH.get(i));
			OSazbaDPH sazbaDPH = dphCopy.sazbaDPH;
			for (int j = 0; j < arrDPHsort.size(); j++) {
				OSazbaDPH sd = arrDPHsort.get(j).sazbaDPH;
				// Insertion sort: the new entry goes before the first sorted entry it should
				// precede. For input kinds 1, 0, 2 the result is 2, 0, 1; equal kind and equal
				// poradi keep input order.
				if (sazbaDPH.druhSazbyDPH == sd.druhSazbyDPH && sazbaDPH.poradi < sd.poradi		// same rate kind sorted by order
						|| (sazbaDPH.druhSazbyDPH == 2 && sd.druhSazbyDPH != 2)	// rate kind 2 first
						|| (sazbaDPH.druhSazbyDPH == 0 && sd.druhSazbyDPH == 1) // rate kind 0 before kind 1
						) {
					arrDPHsort.add(j, dphCopy);
					dphCopy = null;
					break;
				}
			}
			// An entry that precedes nothing, and any kind not named in the conditions, is
			// appended at the end.
			if (dphCopy != null)
				arrDPHsort.add(dphCopy);
		}
		return arrDPHsort;
	}
	
	public void recalculate(HashMap<String, ODokladPolozka> _arrItems) throws Exception {
		recalculate(_arrItems, false, false);
	}
	
	/**
	 * Rebuilds the counts, the per-rate sums in arrDPH and the document totals from the lines in
	 * _arrItems. It may derive the document discount and folds the total rounding into one tax
	 * rate; the map's key order does not affect the sums.
	 */
	public void recalculate(HashMap<String, ODokladPolozka> _arrItems, boolean _bResetFactorsOfSubLines, boolean _bResetDiscounts) throws Exception {
		pocetPolozek = 0;
		pocetJednotek = 0;
		zaokrouhleniDoNuloveSazby = 0;
		zaokrouhleni = 0;
		cenaCelkem = cenaDPH = cenaZaklad = 0;
		
		// do clean up of document taxes
		for (ODokladPolozkaDPH dph : arrDPH) {
			dph.cenaCelkem = dph.cenaDPH = dph.cenaZaklad = 0;
		}
		
		boolean changeDiscount = false;
		// sum of line totals from unit prices, used to derive the document discount
		double filoCenaS5 = 0;
		
		for (Iterator<ODokladPolozka> it = _arrItems.values().iterator(); it.hasNext();) {
			ODokladPolozka dp = it.next();
			// skip empty line items
			if (dp.mnozstvi == 0 && dp.mnozstviVzor == 0)
				continue;
			if (_bResetFactorsOfSubLines) {
				// With both flags set, the document discount is pushed into each counted line and
				// its sub-lines before the line recalculates its own prices.
				if (_bResetDiscounts) {
					dp.sleva = sleva;
					for (ODokladPolozka subDP : dp.arrSubLines)
						subDP.sleva = sleva;
				}
				dp.recalculate();
			}
			// Any counted line whose discount differs from the document's at 4 decimals makes the
			// document discount be derived from prices after the loop.
			if (GM.round(sleva, 4) != GM.round(dp.sleva, 4))
				changeDiscount = true;
			// calculate doc sums
			pocetPolozek++;
			pocetJednotek += dp.mnozstvi;
			// Adds the line's amounts to arrDPH and returns its price from unit prices, which
			// builds the base for the discount formula below.
			double filoCenaPol = updateDokladDPH(dp);
			filoCenaS5 += filoCenaPol;
		}
		
		// final calculations
		ODokladPolozkaDPH dphNewMax = null;
		for (int i = 0; i < arrDPH.size(); i++) {
			ODokladPolozkaDPH dph = arrDPH.get(i);
			// Per-rate tax goes through GM.roundS5 with the menu's zaokrouhleniDPH settings before
			// the sums; the document sums are built from these per-rate values, not from the line
			// values.
			dph.cenaDPH = GM.roundS5(dph.cenaDPH, fromMenu.zaokrouhleniDPH_Typ, fromMenu.zaokrouhleniDPH_Zpusob, 
							fromMenu.zaokrouhleniDPH_Rad, fromMenu.zaokrouhleniDPH_ID);
			dph.cenaCelkem = GM.round(dph.cenaCelkem, 2);
			cenaCelkem += dph.cenaCelkem;
			dph.cenaDPH = GM.round(dph.cenaDPH, 2);
			cenaDPH += dph.cenaDPH;
			// The base is derived as total minus tax, so any difference from the tax rounding ends
			// up in the base and not in the total.
			dph.cenaZaklad = GM.round(dph.cenaCelkem - dph.cenaDPH, 2);
			cenaZaklad += dph.cenaZaklad;
			// Tracks the rate with the largest total; with >= a tie goes to the later entry. It
			// stays null only when arrDPH is empty.
			if (dphNewMax == null ||  dph.cenaCelkem >= dphNewMax.cenaCelkem) dphNewMax = dph;
		}
		cenaZaklad = GM.round(cenaZaklad, 2);
		cenaDPH = GM.round(cenaDPH, 2);
		
		double cenaCelkemBezZaokrouhleni = cenaCelkem = GM.round(cenaCelkem, 2);	
		
		// Derived discount in percent: with filoCenaS5 200 and a total of 180 it is (20 * 100) /
		// 200 = 10. A zero filoCenaS5 leaves sleva unchanged, which also avoids dividing by zero.
		if (changeDiscount && filoCenaS5 != 0)
			sleva = GM.round(((filoCenaS5 - cenaCelkemBezZaokrouhleni) * 100.0) / filoCenaS5, 2);
		// The total goes through GM.roundS5 with the menu's zaokrouhleniCelkem settings, and
		// zaokrouhleni keeps the difference; if it returns 100.00 for 99.60, zaokrouhleni is 0.40.
		cenaCelkem = GM.roundS5(cenaCelkem, fromMenu.zaokrouhleniCelkem_Typ, fromMenu.zaokrouhleniCelkem_Zpusob, 
				fromMenu.zaokrouhleniCelkem_Rad, fromMenu.zaokrouhleni_ID);
		zaokrouhleni = GM.round(cenaCelkem - cenaCelkemBezZaokrouhleni, 4);
		
		if (zaokrouhleni != 0 ) {
			// rounding goes to the rate with the largest total, or to the configured rate kind
			ODokladPolozkaDPH dphZaokrouhleni = dphNewMax;
			// With sazbaDPHProZaokrouhleni_Prevazujici the rounding goes to the largest rate;
			// otherwise it goes to the first entry whose rate kind equals the configured kind.
			if (!fromMenu.sazbaDPHProZaokrouhleni_Prevazujici) {
				dphZaokrouhleni = null;
				for (int i = 0; i < arrDPH.size(); i++) {
					ODokladPolozkaDPH dph = arrDPH.get(i);
					if (dph.sazbaDPH.druhSazbyDPH == fromMenu.sazbaDPHProZaokrouhleni_DruhSazby) {
						dphZaokrouhleni = arrDPH.get(i);
						break;
					}
				}
			}
			// When no entry fits, or arrDPH is empty, a new entry is made for kind 2 or the
			// configured kind, using dphStatID and datumUcPripadu to load the rate, and it is
			// appended to arrDPH.
			if (dphZaokrouhleni == null) {
				int druhSazbyDPH = fromMenu.sazbaDPHProZaokrouhleni_Prevazujici ? 2 : fromMenu.sazbaDPHProZaokrouhleni_DruhSazby;
				dphZaokrouhleni = new ODokladPolozkaDPH();
				dphZaokrouhleni.sazbaDPH.load(druhSazbyDPH, "", dphStatID, datumUcPripadu);
				arrDPH.add(dphZaokrouhleni);
			}
			// The tax share of the rounding, from GM.getVatPrice at the entry's rate, is added and
			// passed through the same tax rounding. The whole rounding goes into the entry's
			// total, and its base is derived again as total minus tax.
			dphZaokrouhleni.cenaDPH = GM.roundS5(dphZaokrouhleni.cenaDPH + GM.getVatPrice(zaokrouhleni, dphZaokrouhleni.sazbaDPH.sazba), 
											fromMenu.zaokrouhleniDPH_Typ, fromMenu.zaokrouhleniDPH_Zpusob, fromMenu.zaokrouhleniDPH_Rad, 
											fromMenu.zaokrouhleniDPH_ID);
			dphZaokrouhleni.cenaCelkem = GM.round(dphZaokrouhleni.cenaCelkem + zaokrouhleni, 2);
			dphZaokrouhleni.cenaDPH = GM.round(dphZaokrouhleni.cenaDPH, 2);
			dphZaokrouhleni.cenaZaklad = GM.round(dphZaokrouhleni.cenaCelkem - dphZaokrouhleni.cenaDPH, 2);
			if (dphZaokrouhleni.sazbaDPH.druhSazbyDPH == 2)
				zaokrouhleniDoNuloveSazby = zaokrouhleni;

			// After the rounding sits inside a rate entry, zaokrouhleni is cleared and the totals
			// are summed again from arrDPH; in the 99.60 example cenaCelkem ends at 100.00 and
			// zaokrouhleni at 0.
			zaokrouhleni = 0;
			cenaCelkem = cenaDPH = cenaZaklad = 0;
			for (int i = 0; i < arrDPH.size(); i++) {
				ODokladPolozkaDPH dph = arrDPH.get(i);
				cenaCelkem += dph.cenaCelkem;
				cenaDPH += dph.cenaDPH;
				cenaZaklad += dph.cenaZaklad;
			}
			cenaZaklad = GM.round(cenaZaklad, 2);
			cenaDPH = GM.round(cenaDPH, 2);
			cenaCelkem = GM.round(cenaCelkem, 2);
		}
	}

	/**
	 * Adds the line's base, tax and total to the arrDPH entry with the same rate id, creating the
	 * entry if needed, and returns mnozstvi times the unit price from getUnitPrice(true, false)
	 * through GM.round with 4 places.
	 */
	private double updateDokladDPH(ODokladPolozka polozka) throws Exception {
		double filoCenaPol = GM.round(polozka.mnozstvi * 
										polozka.getUnitPrice(true, false), 4);
		// calculate document taxes
		if (polozka.typArtiklu == 2) {
			for (ODokladPolozka subPol : polozka.arrSubLines)
				updateDokladDPH(subPol);
		} else {
			// add item values to doc DPH
			boolean found = false;
			for (int i = 0; i < arrDPH.size(); i++) {
				ODokladPolozkaDPH dph = arrDPH.get(i);
				// TextUtils.equals treats two null rate ids as equal, so such lines share one
				// entry.
				if (TextUtils.equals(dph.sazbaDPH.id, polozka.sazbaDPH.id)) {
					dph.cenaZaklad += polozka.cenaZaklad;
					dph.cenaDPH += polozka.cenaDPH;
					dph.cenaCelkem += polozka.cenaCelkem;
					found = true;
					break;
				}
			}
			if (!found) {
				ODokladPolozkaDPH dph = new ODokladPolozkaDPH();
				// A new entry copies the line's rate through copyFrom, so later changes to the
				// line's sazbaDPH do not change the entry.
				dph.sazbaDPH.copyFrom(polozka.sazbaDPH);
				dph.cenaZaklad = polozka.cenaZaklad;
				dph.cenaDPH = polozka.cenaDPH;
				dph.cenaCelkem = polozka.cenaCelkem;
				arrDPH.add(dph);
			}
			// Sub-lines with vazbaPricitatCenu add both their amounts and their prices; for a line
			// worth 2 x 50 = 100 with such a sub-line worth 1 x 10, 110 is returned. Article types
			// 3 and 4 skip this.
			if (polozka.hasSubLines()) {
				// add priced sub-lines, except for article types 3 and 4
				if (polozka.typArtiklu != 3 && polozka.typArtiklu != 4) {
					for (ODokladPolozka subPol : polozka.arrSubLines) {
						if (subPol.vazbaPricitatCenu)
							filoCenaPol += updateDokladDPH(subPol);
					}
				}
			}
		}
		return filoCenaPol;
	}
	
	/**
	 * Index-based weight: 0.049 is added before GM.round with 1 decimal, so a total of 10 over 3
	 * passes 3.3333 + 0.049 = 3.3823; an index below 1 returns 0 and avoids dividing by zero.
	 */
	public double getBalikHmotnost(int balik_ix) {
		if (balik_ix < 1)
			return 0;
		return GM.round((hmotnostBalikuCelkem / balik_ix) + 0.049, 1);
	}
	
	/**
	 * Recomputes the discount unless prices are fixed, then sets the due date for types 2, 3 and
	 * 13 from datumVytvoreni; other types keep their due date.
	 */
	public void updateSlevaSpatnost() {
		if (!pevneCeny) {
			sleva = 0;
			if (odberatel.isValid())
				if (odberatel.vlastniSleva) sleva += odberatel.hodnotaSlevy;
			if (GM.isGuidValid(zpusobPlatbyID)) {
				OZpusobPlatby zpu = new OZpusobPlatby(zpusobPlatbyID);
				sleva += zpu.sleva;
			}
			sleva = GM.round(sleva, 4);
		}					
				
		// A negative menu value forces its absolute value: splatnostDod -14 gives 14 days,
		// whatever the customer says.
		int days = Math.abs(fromMenu.splatnostDod);    
		switch (typDokladu) {
			case 2:
			case 3:
				// With a non-negative menu value the customer's receivables term wins when it is 0
				// or more, then the payment method's term; for example a menu value of 10 and a
				// customer term of 30 give 30.
				if (fromMenu.splatnostDod >= 0) {
					if (odberatel.isValid() && odberatel.splatnostPohledavek >= 0)
						days = odberatel.splatnostPohledavek;
					else if (GM.isGuidValid(zpusobPlatbyID)){
						OZpusobPlatby zp = new OZpusobPlatby(zpusobPlatbyID);
						days = zp.splatnost;
					}
				}
				datumSplatDod.setTimeInMillis(datumVytvoreni.getTimeInMillis());
				// With days 0 the due date equals the creation date.
				if (days > 0) datumSplatDod.add(GregorianCalendar.DAY_OF_YEAR, days);
				break;
			case 13:
				// Type 13 uses the customer's payables term and has no fallback to the payment
				// method.
				if (fromMenu.splatnostDod >= 0 && odberatel.isValid() && odberatel.splatnostZavazku >= 0)
					days = odberatel.splatnostZavazku;
				datumSplatDod.setTimeInMillis(datumVytvoreni.getTimeInMillis());
				if (days > 0) datumSplatDod.add(GregorianCalendar.DAY_OF_YEAR, days);
				break;
		}
	}
	
	/**
	 * False when the supplier address in CoApp is not valid; otherwise compares the ISO2 code of
	 * the supplier's provStatKod with the country of getDodAddr(false), ignoring case.
	 */
	public boolean doZahranici() {
		if (!CoApp.dodavatelAddr.isValid()) return false;
		CountryISO dodAdr = new CountryISO();
		CoApp.ensureCountryISO2(dodAdr, CoApp.dodavatelAddr.provStatKod);
		CountryISO odbAdr = getDodAddr().kodStatu;
		return !odbAdr.ISO2.equalsIgnoreCase(dodAdr.ISO2);
	}

	public boolean vCiziMene() {
		return vCiziMene(CoApp.vychoziKodMeny);
	}

	/**
	 * An empty code on either side counts as the home currency; otherwise the codes are compared
	 * ignoring case, so "eur" and "EUR" are the same.
	 */
	public boolean vCiziMene(String vychoziKodMeny) {
		if (TextUtils.isEmpty(kodMeny) || TextUtils.isEmpty(vychoziKodMeny)) return false;
		return !kodMeny.equalsIgnoreCase(vychoziKodMeny);
	}
	
	public SingleAddress getDodAddr() {
		return getDodAddr(false);
	}

	/**
	 * Builds the delivery address in layers: the document's own DodAdr text, then a valid
	 * dodaciAdr, or else the customer when DodAdrNazev is empty. With forReceipt, Param may
	 * override the name, street, place and postal code.
	 */
	public SingleAddress getDodAddr(boolean forReceipt) {
		SingleAddress addr = new SingleAddress();
		
		// capture some default data based on datetime
		GregorianCalendar dt = new GregorianCalendar();
		// The default kod is the current time as a 14-digit year, month, day, hour, minute and
		// second string; MONTH gets +1 because Calendar months start at 0.
		addr.kod = String.format("%04d%02d%02d%02d%02d%02d",
			dt.get(GregorianCalendar.YEAR),
			dt.get(GregorianCalendar.MONTH)+1, 
			dt.get(GregorianCalendar.DAY_OF_MONTH),
			dt.get(GregorianCalendar.HOUR_OF_DAY),
			dt.get(GregorianCalendar.MINUTE),
			dt.get(GregorianCalendar.SECOND));
		String kodStatu = TextUtils.isEmpty(dodAdrStat) ? "" : dodAdrStat.trim();  
		
		// try to get address from document itself
		addr.nazev = TextUtils.isEmpty(dodAdrNazev) ? "" : dodAdrNazev.trim();
		addr.ulice = TextUtils.isEmpty(dodAdrUlice) ? "" : dodAdrUlice.trim();
		addr.misto = TextUtils.isEmpty(dodAdrMisto) ? "" : dodAdrMisto.trim();
		addr.psc = TextUtils.isEmpty(dodAdrPsc) ? "" : dodAdrPsc.trim();
		addr.kontakt = TextUtils.isEmpty(dodAdrOsoba) ? "" : dodAdrOsoba.trim();
		addr.tel = TextUtils.isEmpty(dodAdrTel) ? "" : dodAdrTel.trim();
		addr.mail = TextUtils.isEmpty(dodAdrMail) ? "" : dodAdrMail.trim();
		
		// override address by actual address data
		if (dodaciAdr.isValid()) {
			addr.kod = dodaciAdr.kod;
			kodStatu = dodaciAdr.provStatKod;
			addr.id = dodaciAdr.id;
			addr.nazev = dodaciAdr.provNazev;
			addr.ulice = dodaciAdr.provUlice;
			addr.misto = dodaciAdr.provMisto;
			addr.psc = dodaciAdr.provPsc;
			if(TextUtils.isEmpty(addr.tel)) addr.tel = dodaciAdr.telCislo;
			if(TextUtils.isEmpty(addr.mail)) addr.mail = dodaciAdr.email;
		} else if (TextUtils.isEmpty(dodAdrNazev) && odberatel.isValid()) {
			addr.kod = odberatel.kod;
			kodStatu = odberatel.provStatKod;
			addr.id = odberatel.id;
			addr.nazev = odberatel.provNazev;
			addr.ulice = odberatel.provUlice;
			addr.misto = odberatel.provMisto;
			addr.psc = odberatel.provPsc;
			if(TextUtils.isEmpty(addr.tel)) addr.tel = odberatel.telCislo;
			if(TextUtils.isEmpty(addr.mail)) addr.mail = odberatel.email;
		}
		
		// override by Param partial address
		if (forReceipt) {		
			// A negative limit keeps trailing empty fields, so "x|A|B|C|" still gives 5 elements
			// with an empty postal code; element 0 is ignored, and fewer than 5 elements leave the
			// address as it was.
			String[] arr = param.split("\\|", -5);
			if (arr.length >= 5) {
				addr.nazev = arr[1];
				addr.ulice = arr[2];
				addr.misto = arr[3];
				addr.psc = arr[4];
			}
		}
		
		// remove all non alnum characters from PSC code
		StringBuilder sb = new StringBuilder(10);
		for (int i=0; i<addr.psc.length(); i++)
			if (Character.isLetterOrDigit(addr.psc.charAt(i)))
				sb.append(addr.psc.charAt(i));
		addr.psc = sb.toString();
		
		// parse street name and house number
		addr.parseUlice();
		
		// finalize
		CoApp.ensureCountryISO2(addr.kodStatu, kodStatu);
		return addr;
	}
	
	public SingleAddress getFromAddr(OFirma zakaznik) {
		return getFromAddr(zakaznik, true);
	}
	
	/**
	 * Uses zakaznik, or dodavatel when zakaznik is null or not valid; obchodni picks the obch*
	 * address fields and otherwise the prov* ones, and kontakt gets the firm's nazev.
	 */
	public SingleAddress getFromAddr(OFirma zakaznik, boolean obchodni) {
		SingleAddress addr = new SingleAddress(); 
		
		if (zakaznik == null || !zakaznik.isValid()) zakaznik = dodavatel;
		String kodStatu = "";
		
		// try to get address from sender itself
		if (zakaznik != null && zakaznik.isValid()) {
			kodStatu = obchodni ? zakaznik.obchStatKod : zakaznik.provStatKod;
			
			addr.id = zakaznik.id;
			addr.kod = zakaznik.kod;
			addr.nazev = obchodni ? zakaznik.obchNazev : zakaznik.provNazev;
			addr.ulice = obchodni ? zakaznik.obchUlice : zakaznik.provUlice;
			addr.misto = obchodni ? zakaznik.obchMisto : zakaznik.provMisto;
			addr.psc = obchodni ? zakaznik.obchPsc : zakaznik.provPsc;
			addr.kontakt = zakaznik.nazev;
			addr.mail = zakaznik.email;
			addr.tel = zakaznik.telCislo;
		}
		
		// remove all non alnum characters from PSC code
		StringBuilder sb = new StringBuilder(10);
		for (int i = 0; i < addr.psc.length(); i++)
			if (Character.isLetterOrDigit(addr.psc.charAt(i)))
				sb.append(addr.psc.charAt(i));
		addr.psc = sb.toString();
		
		// parse street name and house number
		addr.parseUlice();
		
		// finalize
		CoApp.ensureCountryISO2(addr.kodStatu, kodStatu);
		return addr;
	}
	
	/**
	 * True only for types 1, 2, 3, 5, 11, 13 and 20.
	 */
	public boolean dokladSVarSymbolem() {
		return (typDokladu == 1 
			|| typDokladu == 2 
			|| typDokladu == 3 
			|| typDokladu == 5
			|| typDokladu == 11 
			|| typDokladu == 13
			|| typDokladu == 20);
	}
	
	/**
	 * Keeps digits only and drops leading zeros: "0A12-03" gives "1203", "007" gives "7" and "000"
	 * gives "".
	 */
	private String generujVS(String _vs) {
		if (TextUtils.isEmpty(_vs))	return "";
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<_vs.length(); i++) {
			char c = _vs.charAt(i);
			if (c >= '0' && c <= '9') {
				if (!(sb.length() == 0 && c == '0'))
					sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Picks the source for the shipping symbol and reduces it with generujVS, so "FV-0042" as the
	 * document number gives "42".
	 */
	public String getVarSymProExpedici(OCiselnaRadaBaliku balik) {
		String vs = "";
		boolean useObjNo = CoApp.etiketyVSzObj || (balik != null && balik.typ == 9);
		boolean bUsePrijNo = false;
		// prijatyDoklad is used when CoApp.etiketyVSzObj is set, when the box series has typ 9, or
		// when both the symbol and the number are empty, but only if prijatyDoklad itself is not
		// empty; otherwise the symbol is preferred over cisloDokladu.
		if ((useObjNo || (TextUtils.isEmpty(variabilniSymbol) && TextUtils.isEmpty(cisloDokladu))) && !TextUtils.isEmpty(prijatyDoklad))
			bUsePrijNo = true;
		if (bUsePrijNo)
			vs = prijatyDoklad;
		else
			vs = !TextUtils.isEmpty(variabilniSymbol) ? variabilniSymbol : cisloDokladu;
		return generujVS(vs);
	}
	/**
	 * Stores the digits-only form; a null or empty input gives "".
	 */
	public void setVarSym(String vs) {
		variabilniSymbol = generujVS(vs);
	}
	
	/**
	 * Type 16 uses the stored amount still to be paid; all other types use the document total.
	 */
	public double getDefaultCOD() {
		return typDokladu == 16 ? zbyvaKUhrade : cenaCelkem;
	}
	
	/**
	 * Sums Mnozstvi of the document's lines whose Artikl has a TypArtiklu other than 6, 5 and 1;
	 * the inner join also leaves out lines without a matching Artikl row. r stays 0 when the
	 * cursor has no row.
	 */
	public static double getQtyToPack(String _docID) throws Exception {
		double r = 0;
		Cursor c = null;
		try {
			String sql = String.format(
					"SELECT SUM(P.Mnozstvi) FROM DokladPolozka AS P INNER JOIN Artikl AS A " +
					"ON (A.ID = P.Artikl AND A.TypArtiklu NOT IN(%d, %d, %d)) " +
					"WHERE P.Doklad = ?",
					6,
					5,
					1);
			c = DBase.db.rawQuery(sql, new String[] { String.valueOf(_docID) });
			if (c.moveToFirst())
				r = DBase.getDouble(c, 0);
		} finally {
			try {
				if (c != null && !c.isClosed()) c.close();
			} catch (Exception e) { }
		}
		return r;
	}
	
	/**
	 * Lists the box series that fit the document's customer, payment method and transport, then
	 * narrows the list to the closest matches while keeping at least one. A database error is
	 * shown through GM.ShowError and the list collected so far is returned.
	 */
	ArrayList<OCiselnaRadaBaliku> getAvailRadaBaliku(Context ctx) {
		ArrayList<OCiselnaRadaBaliku> arr = new ArrayList<OCiselnaRadaBaliku>();
		Cursor c = null;
		try {
			//
			// get rada baliku, corresponding to Firma, Platba, Doprava
			//
			String selMain = "";
			StringBuilder sb = new StringBuilder();
			// Series with no payment or transport set (NULL) always pass these filters, so generic
			// series stay next to specific ones.
			if (GM.isGuidValid(zpusobPlatbyID)) {
				if (selMain.length() > 0) selMain += " AND";
				selMain += String.format(" (ZpusobPlatby IS NULL OR ZpusobPlatby = '%s')", zpusobPlatbyID);
			}
			if (GM.isGuidValid(zpusobDopravyID)) {
				if (selMain.length() > 0) selMain += " AND";
				selMain += String.format(" (ZpusobDopravy IS NULL OR ZpusobDopravy = '%s')", zpusobDopravyID);
			}
			
			boolean bFoundPlatba = false, bFoundPlaDpr = false, bFoundDoprava = false;
			
			// A valid customer first tries only the series linked to that firm; if none match, the
			// cursor is closed and set to null so the general query runs.
			if (odberatel.isValid()) {
				sb.append(String.format(
						"SELECT * FROM CiselnaRadaBaliku CRB INNER JOIN CiselnaRadaBalikuFirma CRBF " +
						"ON (CRB.ID = CRBF.CiselnaRadaBaliku AND CRBF.Firma = '%s')",
						odberatel.id));
				if (selMain.length() > 0) {
					sb.append(" WHERE ");
					sb.append(selMain);	
				}
				sb.append(" ORDER BY CRB.Nazev");
				c = DBase.db.rawQuery(sb.toString(), null);
				if (!c.moveToFirst()) {
					c.close();
					c = null;
				}
			}
			
			// The general query leaves out series linked to any firm, so a firm's private series
			// never reach other customers.
			if (c == null) {
				if (selMain.length() > 0)
					selMain += " AND";
				selMain += " ID NOT IN (SELECT CiselnaRadaBaliku FROM CiselnaRadaBalikuFirma)";
				sb.setLength(0);
				sb.append("SELECT * FROM CiselnaRadaBaliku");
				if (selMain.length() > 0) {
					sb.append(" WHERE ");
					sb.append(selMain);	
				}
				sb.append(" ORDER BY Nazev");
				c = DBase.db.rawQuery(sb.toString(), null);
			}

			c.moveToFirst();
			while (!c.isAfterLast()) {
				OCiselnaRadaBaliku cr = new OCiselnaRadaBaliku(c);
				arr.add(cr);
				
				// bFoundPlatba means some series matches both payment and transport, bFoundDoprava
				// means one matches the transport, and bFoundPlaDpr means one matches the payment.
				if (!bFoundPlatba && GM.isGuidValid(zpusobPlatbyID) &&
						zpusobPlatbyID.equalsIgnoreCase(cr.zpPlatID) &&
						GM.isGuidValid(zpusobDopravyID) &&
						zpusobDopravyID.equalsIgnoreCase(cr.zpDopravyID))
					bFoundPlatba = true;
				if (!bFoundDoprava && GM.isGuidValid(zpusobDopravyID) &&
						zpusobDopravyID.equalsIgnoreCase(cr.zpDopravyID))
					bFoundDoprava = true;
				if (!bFoundPlaDpr && GM.isGuidValid(zpusobPlatbyID) &&
						zpusobPlatbyID.equalsIgnoreCase(cr.zpPlatID))
					bFoundPlaDpr = true;
				c.moveToNext();
			}

			if (bFoundPlatba || bFoundDoprava || bFoundPlaDpr) {
				// Walks backwards so that removing index i does not shift the entries still to be
				// checked; the size > 1 guard stops removal once one series is left.
				for (int i = arr.size() - 1; i >= 0; i --) {
					OCiselnaRadaBaliku cr = arr.get(i);
					// With a full match, series that miss either method are dropped; with a
					// transport match, series whose transport differs are dropped, and so are
					// series with a payment set when no payment match exists. The payment case
					// mirrors this.
					if (arr.size() > 1 &&
						(
						 (bFoundPlatba && (!zpusobDopravyID.equalsIgnoreCase(cr.zpDopravyID) || !zpusobPlatbyID.equalsIgnoreCase(cr.zpPlatID))) ||
						 (bFoundDoprava && (!zpusobDopravyID.equalsIgnoreCase(cr.zpDopravyID) || (!bFoundPlaDpr && GM.isGuidValid(zpusobPlatbyID) && GM.isGuidValid(cr.zpPlatID)))) ||
						 (bFoundPlaDpr && (!zpusobPlatbyID.equalsIgnoreCase(cr.zpPlatID) || (!bFoundDoprava && GM.isGuidValid(zpusobDopravyID) && GM.isGuidValid(cr.zpDopravyID))))
						)
					)
					arr.remove(i);
				}
			}
		} catch (Exception e) {
			GM.ShowError(ctx, e, R.string.errDbRead);
		} finally {
			try {
				if (c != null && !c.isClosed()) c.close();
			} catch (Exception e) { }
		}
		return arr;
	}
	
	/**
	 * Type 14 counts as a transfer, production, order or offer by its typZdrojDokladu, so these
	 * checks and the direct type codes must stay in step.
	 */
	public boolean isPrevodka(){
		return typDokladu == 8 ||
				(typDokladu == 14 && typZdrojDokladu == 8);
	}
	
	public boolean isVyrobka(){
		return typDokladu == 19 ||
				(typDokladu == 14 && typZdrojDokladu == 19);
	}
	
	public boolean isObjednavka(){
		return typDokladu == 1 ||
				typDokladu == 20 ||
				(typDokladu == 14 && (typZdrojDokladu == 1 || typZdrojDokladu == 20));
	}
	
	public boolean isNabidka(){
		return typDokladu == 21 ||
				typDokladu == 22 ||
				(typDokladu == 14 && (typZdrojDokladu == 21 || typZdrojDokladu == 22));
	}
	
	public String getBaleniInfo() {
		return GM.getXmlValue(xmlInfo, "BaleniInfo");
	}
	
}
