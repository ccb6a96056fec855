/*
 * One row of the Aktivita table, with its visit planning, dates, company and accounting
 * references. Each constructor first allocates the calendars, the OMenu and the OFirma, because
 * reset and load change those objects in place. load(String) queries by ID and passes the first
 * row to load(Cursor), and both start from reset so unread fields keep defaults. save inserts
 * under a new GUID or updates by the current id, and saveToXML writes the same data, plus
 * looked-up names, as one Aktivita element.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;
import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlSerializer;

public class OAktivita
{
	public String	id;
	public OMenu	fromMenu;
	public String	navstevaID;
	public String	strediskoID;
	public String	zakazkaID;
	public String	cinnostID;

	public GregorianCalendar datumZacatek;
	public GregorianCalendar datumKonec;

	public String	typAktivityID;
	public boolean	splneno;

	public GregorianCalendar terminSplneni;

	public OFirma	firma;

	public String	vystavilID;
	public String	pridelenoID;

	public GregorianCalendar planDatumZacatek;
	public GregorianCalendar planDatumKonec;
	public int	poradiNavstevy;
	public boolean	planovanaNavsteva;
	public int	stavNavstevy;
	
	public String	poznamka;
	public boolean	uploaded;

	/**
	 * reset reads CoApp.user, stredisko, zakazka and cinnost, so these must already be set up, or
	 * constructing an empty activity throws.
	 */
	public OAktivita()   { fromMenu = new OMenu(); planDatumZacatek = new GregorianCalendar(); planDatumKonec = new GregorianCalendar(); datumZacatek = new GregorianCalendar(); datumKonec = new GregorianCalendar(); terminSplneni = new GregorianCalendar(); firma = new OFirma(); reset();}
	public OAktivita(Cursor c)   { fromMenu = new OMenu(); planDatumZacatek = new GregorianCalendar(); planDatumKonec = new GregorianCalendar(); datumZacatek = new GregorianCalendar(); datumKonec = new GregorianCalendar(); terminSplneni = new GregorianCalendar(); firma = new OFirma(); load(c); }
	public OAktivita(String p_id)   { fromMenu = new OMenu(); planDatumZacatek = new GregorianCalendar(); planDatumKonec = new GregorianCalendar(); datumZacatek = new GregorianCalendar(); datumKonec = new GregorianCalendar(); terminSplneni = new GregorianCalendar(); firma = new OFirma(); load(p_id); }

	/**
	 * Validity rests only on the id being a valid GUID; save uses it to choose between insert and
	 * update.
	 */
	public boolean isValid() { return GM.isGuidValid(id); }

	public void reset()
	{
		id = "";
		fromMenu.reset();
		typAktivityID = "";
		vystavilID = CoApp.user.id;
		pridelenoID = CoApp.obchodniZastupceID;
		// Planned dates and the deadline reset to time 0, while the actual start and end default
		// to the current time.
		planDatumZacatek.setTimeInMillis(0);
		planDatumKonec.setTimeInMillis(0);
		datumZacatek.setTimeInMillis(System.currentTimeMillis());
		datumKonec.setTimeInMillis(System.currentTimeMillis());
		terminSplneni.setTimeInMillis(0);
		splneno = false;
		planovanaNavsteva = false;
		poradiNavstevy = 0;
		stavNavstevy = 0;
		firma.reset();
		navstevaID = "";
		strediskoID = CoApp.stredisko.id;
		zakazkaID = CoApp.zakazka.id;
		cinnostID = CoApp.cinnost.id;
		poznamka = "";
		uploaded = false;
	}

	public void load(String id)
	{
		reset();
		// An invalid id leaves the object in its reset state with an empty id.
		if(!GM.isGuidValid(id)) return;
		Cursor tbl = null;
		try
		{
			tbl = DBase.db.rawQuery(String.format("SELECT * FROM Aktivita WHERE ID = '%s'", id), null);
			// Only the first matching row is read; with no match the object stays reset.
			if(tbl.moveToFirst()) load(tbl);
		} finally { try { if(tbl != null && !tbl.isClosed()) tbl.close(); } catch(Exception e) {} }
	}
	public void load(Cursor c)
	{
		reset();
		// The cursor must sit on a row; a closed cursor or one outside its rows leaves the reset
		// defaults.
		if(c.isClosed() || c.isBeforeFirst() || c.isAfterLast()) return;
		id = DBase.getString(c, "ID");

		// fromMenu and firma are filled through their own load methods from the stored IDs, not
		// from columns of this row.
		fromMenu.load(DBase.getString(c, "FromMenu"));

		typAktivityID = DBase.getString(c, "TypAktivity");
		vystavilID = DBase.getString(c, "Vystavil");
		pridelenoID = DBase.getString(c, "Prideleno_ID");

		planDatumZacatek.setTimeInMillis(DBase.getTimeInMillis(c, "PlanDatumCasZacatku"));
		planDatumKonec.setTimeInMillis(DBase.getTimeInMillis(c, "PlanDatumCasKonce"));
		datumZacatek.setTimeInMillis(DBase.getTimeInMillis(c, "DatumCasZacatku"));
		datumKonec.setTimeInMillis(DBase.getTimeInMillis(c, "DatumCasKonce"));
		terminSplneni.setTimeInMillis(DBase.getTimeInMillis(c, "TerminSplneni"));

		splneno = DBase.getBool(c, "Splneno");
		planovanaNavsteva = DBase.getBool(c, "PlanovanaNavsteva");
		poradiNavstevy = DBase.getInt(c, "PoradiNavstevy");
		stavNavstevy = DBase.getInt(c, "StavNavstevy");
		firma.load(DBase.getString(c, "Firma"));
		navstevaID = DBase.getString(c, "Navsteva");
		strediskoID = DBase.getString(c, "Stredisko");
		cinnostID = DBase.getString(c, "Cinnost");
		zakazkaID = DBase.getString(c, "Zakazka");
		poznamka = DBase.getString(c, "Poznamka");
		uploaded = DBase.getBool(c, "Uploaded");
	}

	public void save() throws Exception
	{
		// Values cover every saved column except ID, which is added only on insert.
		ContentValues vals = new ContentValues();

		// GUID columns go through DBase.dbGuid, while TypAktivity and Poznamka are stored as plain
		// strings.
		vals.put("FromMenu", DBase.dbGuid(fromMenu.id));

		vals.put("TypAktivity", typAktivityID);

		vals.put("Vystavil", DBase.dbGuid(vystavilID));
		vals.put("Prideleno_ID", DBase.dbGuid(pridelenoID));

		vals.put("PlanDatumCasZacatku"  , DBase.dbTime(planDatumZacatek));
		vals.put("PlanDatumCasKonce"    , DBase.dbTime(planDatumKonec));
		vals.put("DatumCasZacatku"      , DBase.dbTime(datumZacatek));
		vals.put("DatumCasKonce"        , DBase.dbTime(datumKonec));

		vals.put("TerminSplneni"        , DBase.dbTime(terminSplneni));
		vals.put("Splneno"              , splneno);
		vals.put("PlanovanaNavsteva"    , planovanaNavsteva);
		vals.put("PoradiNavstevy"       , poradiNavstevy);
		vals.put("StavNavstevy"         , stavNavstevy);

		vals.put("Firma", DBase.dbGuid(firma.id));
		vals.put("Navsteva", DBase.dbGuid(navstevaID));
		vals.put("Stredisko", DBase.dbGuid(strediskoID));
		vals.put("Zakazka", DBase.dbGuid(zakazkaID));
		vals.put("Cinnost", DBase.dbGuid(cinnostID));
		vals.put("Poznamka", poznamka);
		vals.put("Uploaded", uploaded);
		
		// ID is added to the values only on insert. The new GUID is stored in id once the insert
		// succeeds.
		if(!isValid())
		{
			String newId = GM.newGuid();
			vals.put("ID", newId);
			// insertOrThrow throws on failure, so id keeps its invalid value and a later save
			// tries another insert with a new GUID.
			DBase.db.insertOrThrow("Aktivita", null, vals);
			id = newId;
		} else if(DBase.db.update("Aktivita", vals, "ID=?", new String[]{id}) < 1) throw new Exception("Updating record in Aktivita failed!");
	}
	
	public void saveToXML(XmlSerializer xmlOut) throws IllegalArgumentException, IllegalStateException, IOException
	{
		xmlOut.startTag("", "Aktivita");
		GM.addXmlElement(xmlOut, "ID", id);
		GM.addXmlElement(xmlOut, "FromMenu", fromMenu.id);

		GM.addXmlElement(xmlOut, "Typ", typAktivityID);
		// Type code and name are looked up only for a valid type GUID, by building an OTypAktivity
		// from it; the issuer's name is looked up the same way through OUzivatel.
		if(GM.isGuidValid(typAktivityID))
		{
			OTypAktivity oTypAkt = new OTypAktivity(typAktivityID);
			GM.addXmlElement(xmlOut, "TypKod", oTypAkt.kod);
			GM.addXmlElement(xmlOut, "TypNazev", oTypAkt.nazev);
		}

		GM.addXmlElement(xmlOut, "Vystavil", vystavilID);
		if(GM.isGuidValid(vystavilID))
			GM.addXmlElement(xmlOut, "VystavilNazev", new OUzivatel(vystavilID).nazev);
		GM.addXmlElement(xmlOut, "Prideleno_ID", pridelenoID);

		GM.addXmlElement(xmlOut, "PlanDatumZacatek", GM.formatDateTimeForXML(planDatumZacatek));
		GM.addXmlElement(xmlOut, "PlanDatumKonec", GM.formatDateTimeForXML(planDatumKonec));
		GM.addXmlElement(xmlOut, "DatumZacatek", GM.formatDateTimeForXML(datumZacatek));
		GM.addXmlElement(xmlOut, "DatumKonec", GM.formatDateTimeForXML(datumKonec));
		GM.addXmlElement(xmlOut, "TerminSplneni", GM.formatDateTimeForXML(terminSplneni));

		// Booleans are written as "1" or "0".
		GM.addXmlElement(xmlOut, "Splneno", splneno ? "1" : "0");
		GM.addXmlElement(xmlOut, "PlanovanaNavsteva", planovanaNavsteva ? "1" : "0");
		GM.addXmlElement(xmlOut, "StavNavstevy", String.format("%d", stavNavstevy));

		GM.addXmlElement(xmlOut, "Firma", firma.id);
		GM.addXmlElement(xmlOut, "Navsteva", navstevaID);

		GM.addXmlElement(xmlOut, "Stredisko", strediskoID);
		GM.addXmlElement(xmlOut, "Zakazka", zakazkaID);
		GM.addXmlElement(xmlOut, "Cinnost", cinnostID);
		GM.addXmlElement(xmlOut, "Poznamka", poznamka);
		
		// Closing with the serializer's current namespace and name ends the innermost open tag,
		// which is Aktivita only if every addXmlElement call closes the element it opens.
		xmlOut.endTag(xmlOut.getNamespace(), xmlOut.getName());
	}
}
