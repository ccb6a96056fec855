/*
 * Holds one ZasobaDetail row: part of a stock record's quantity tied to a storage position and a
 * series, with expiry and receipt dates and a note. Rows are read by ID (with the position code
 * joined in), by a stock/position/series filter, or by a document-driven lookup that can reject an
 * existing serial. save either inserts a new row with the quantity plus a delta or adds only the
 * delta in SQL, and does not change the in-memory mnozstvi on update. skPozKod is display data: it
 * is set by the ID lookup and the position-aware lookup, never by load(Cursor) or save.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlPullParser;

public class OZasobaDetail {
	private static final String TBL_NAME = "ZasobaDetail";
	
	public String id;
	public String zasobaID;
	public String skPozID;
	public String skPozKod;
	public String serie;
	//min expirace = 1.1.1970
	public GregorianCalendar dtExpirace   = new GregorianCalendar(); 
	/**
	 * Both calendars are created once and then changed in place by reset, copyFrom and the load
	 * methods, so copies made by copyFrom never share a calendar object.
	 */
	public GregorianCalendar dtNaskladneno = new GregorianCalendar();
	public double mnozstvi;
	public String poznamka; 
	
	//
	// construct/parse/serialize
	//
	public OZasobaDetail() {
		reset();
	}
	public OZasobaDetail(final OZasobaDetail src) {
		copyFrom(src);
	}
	public OZasobaDetail(final String zasDetID) {
		load(zasDetID);
	}
	public OZasobaDetail(final String zasobaID, final String skPozID, final String serie) {
		load(zasobaID, skPozID, serie);
	}
	
	public OZasobaDetail(final Cursor c) {
		load(c);
	}
	
	public boolean isValid() {
		return GM.isGuidValid(id);
	}
	
	public void reset() {
		id = "";
		zasobaID = "";
		skPozID = ""; 
		serie = "";
		dtExpirace.setTimeInMillis(0);
		// A fresh object gets the current time as its receipt date; expiry starts at time 0.
		dtNaskladneno.setTimeInMillis(System.currentTimeMillis());
		mnozstvi = 0.0;
		poznamka = "";
		skPozKod = "";
	}
	
	public void copyFrom(final OZasobaDetail src) {
		if (src == null) reset(); else {
			id = src.id;
			zasobaID = src.zasobaID;
			skPozID = src.skPozID;
			serie = src.serie;
			dtExpirace.setTimeInMillis(src.dtExpirace.getTimeInMillis());
			dtNaskladneno.setTimeInMillis(src.dtNaskladneno.getTimeInMillis());
			mnozstvi = src.mnozstvi;
			poznamka = src.poznamka;
			skPozKod = src.skPozKod; 
		}		
	}
	
	//
	// DB access
	//
	public void load(final String zasDetID) {
		reset();
		
		if (!GM.isGuidValid(zasDetID)) return;
		
		Cursor c = null;
		try {
			c = DBase.db.rawQuery(String.format("SELECT ZD.*, SP.Kod as skPosKod FROM %s AS ZD LEFT OUTER JOIN SkladPozice AS SP ON (SP.ID = ZD.SkPozice) WHERE ZD.ID = '%s'", TBL_NAME, zasDetID), null);
			if (c.moveToFirst()) {
				load(c);
				// A row with no valid position gets the placeholder " - - " instead of the joined
				// code; the column alias is skPosKod.
				skPozKod = GM.isGuidValid(skPozID) ? DBase.getString(c, "skPosKod") : " - - ";				
			}
		} finally {
			try {
				if (c != null && !c.isClosed()) c.close();
			} catch (Exception e) { }
		}		
	}
	
	public void load(Cursor c) {
		reset();
		
		// The cursor must already be on a row; skPozKod is not read here, so it keeps the empty
		// value from reset.
		if (c.isClosed() || c.isBeforeFirst() || c.isAfterLast()) return;
		
		id = DBase.getString(c, "ID");
		zasobaID = DBase.getString(c, "Zasoba");
		skPozID = DBase.getString(c, "SkPozice");
		serie = DBase.getString(c, "Serie");
		
		dtExpirace.setTimeInMillis(DBase.getTimeInMillis(c, "Exspirace"));
		dtNaskladneno.setTimeInMillis(DBase.getTimeInMillis(c, "DatumPrijmu"));
		
		mnozstvi = DBase.getDouble(c, "Mnozstvi");		
		poznamka = DBase.getString(c, "Poznamka");
	}
	
	public void load(final String zasobaID, final String skPozID, final String serie) {
		reset();
		
		if (!GM.isGuidValid(zasobaID)) return;
		
		Cursor c = null;
		try {
			// A null skPozID or serie drops that filter. A skPozID that GM.isGuidValid rejects
			// matches rows whose SkPozice IS NULL. serie is bound as a LIKE argument, so % and _
			// in it act as wildcards.
			String sql = String.format("SELECT * FROM %s WHERE Zasoba='%s'", TBL_NAME, zasobaID);
			if (skPozID != null)
				sql += String.format(" AND SkPozice %s ", (GM.isGuidValid(skPozID) ? String.format("='%s'", skPozID) : "IS NULL"));
			String[] args = null;
			if (serie != null) {
				sql += " AND Serie LIKE ?"; //each serie is detail => can't be empty
				args = new String[]{ serie };
			}
			
			c = DBase.db.rawQuery(sql, args);
			if (c.moveToFirst())
				load(c);
		} finally {
			try {
				if (c != null && !c.isClosed()) c.close();
			} catch (Exception e) { }
		}
	}
	
	public void save(double add) throws Exception {
		save(add, false);
	}
	
	/**
	 * A new row is inserted when the id is invalid: the insert needs a valid zasobaID, stores
	 * mnozstvi + add and keeps the generated id. Otherwise only the delta is added in SQL. refresh
	 * matters only for new rows. Example: a new object with mnozstvi 0 and add 5 inserts 5; an
	 * existing row at 5 with add -2 becomes 3 in the table while the field still reads 5.
	 */
	public void save(double add, boolean refresh) throws Exception {
		if(add==0 && !refresh) return;
		
		if (!GM.isGuidValid(id)) {
			if (!GM.isGuidValid(zasobaID)) throw new Exception("Internal ERROR: invalid zasobaID when creating new ZasobaDetail!");
			id = GM.newGuid();
			
			ContentValues cv = new ContentValues();
			
			cv.put("ID", id);			
			cv.put("Zasoba", DBase.dbGuid(zasobaID));
			cv.put("SkPozice", DBase.dbGuid(skPozID));
			cv.put("Serie", serie);
			cv.put("Exspirace", DBase.dbTime(dtExpirace));
			cv.put("DatumPrijmu", DBase.dbTime(dtNaskladneno));
			cv.put("Mnozstvi", mnozstvi+add);
			cv.put("Poznamka", poznamka);
						
			DBase.db.insertOrThrow(TBL_NAME, null, cv);
		} else if(add!=0) {
			DBase.db.execSQL( String.format("UPDATE %s SET Mnozstvi = Mnozstvi + (%s) WHERE ID='%s'", TBL_NAME, Double.toString(add), id));
		}
	}
	
	/**
	 * Locate the stock detail for the given position and serie.
	 * Returns false on a read error or when the serial number already exists.
	 */
	public boolean load(Context ctx, ODoklad dk, ODokladPolozkaDetail pd, OArtikl artikl, OSkladovaPozice pozice) {
		// Filters by the zasobaID and serie already on this object. A null pozice skips the
		// position filter, and the series filter applies only when artikl.typEvidence is not 0. A
		// matching row is refused when typEvidence is 1, pd.mnozstviUlozene is 0 and either this
		// object is pd.zasDetailCil or dk.typSklPohybu is 2. When no row matches, the current
		// fields stay and only the position is taken from pozice. A null ctx suppresses the error
		// messages but not the false result.
		Cursor c = null;
		try {
			String sql = String.format("SELECT * FROM %s WHERE Zasoba='%s'", TBL_NAME, zasobaID);
			if (pozice != null)
				sql += String.format(" AND SkPozice %s", (GM.isGuidValid(pozice.id) ? String.format("='%s'", pozice.id) : "IS NULL"));
			String[] args = null;
			if (artikl.typEvidence != 0) {
				sql += " AND Serie LIKE ?"; // each serie is detail => can't be empty
				args = new String[]{ serie };
			}
			c = DBase.db.rawQuery(sql, args);
									
			if (c.moveToFirst()) {
				if (artikl.typEvidence==1 && pd.mnozstviUlozene==0 && (this==pd.zasDetailCil||dk.typSklPohybu==2)) {
					//serial exists
					if (ctx != null) GM.ShowError(ctx, R.string.errSerialExists);
					return false;
				} else { 
					// load(c) resets first, so skPozKod has to be set again afterwards.
					load(c); 
					if (pozice != null) skPozKod = pozice.kod;
				}					
			} else if (pozice != null) { 
				skPozID = pozice.id; skPozKod = pozice.kod;
			}
		} catch (Exception e) {
			if (ctx != null) GM.ShowError(ctx, e, R.string.errDbRead);
			return false;
		} finally {
			try {
				if (c != null && !c.isClosed()) c.close();
			} catch (Exception e) { }
		}
		return true;
	}

	
	//
	// XML import
	//
	public void loadFromXML(final XmlPullParser p) throws Exception { 
		// Unlike OZasoba, a missing ID is not rejected here; DatumPrijmu is not read, so
		// dtNaskladneno keeps the current time set by reset.
		reset();

		for (int i=0; i < p.getAttributeCount(); i++) {
            final String name = p.getAttributeName(i);
            final String value = p.getAttributeValue(i);
            				
			if (name.equalsIgnoreCase("ID")) {
				id = value;
			} else if (name.equalsIgnoreCase("Zasoba")) {		
				zasobaID = value;
			} else if (name.equalsIgnoreCase("SkPozice")) {		
				skPozID = value;
			} else if (name.equalsIgnoreCase("Mnozstvi")) {
				mnozstvi = GM.parseQty(value);
			} else if (name.equalsIgnoreCase("Serie")) {
				serie = value;
			} else if (name.equalsIgnoreCase("Exspirace")) {
				dtExpirace.setTimeInMillis(DBase.ensureDbTimeInMillis(value));				
			} else if (name.equalsIgnoreCase("Poznamka")) {				
				poznamka = value;
			} 
		}
	}
	
	@Override
	public String toString() {
		// Shows only the series when mnozstvi is 0; otherwise it adds the quantity in parentheses,
		// formatted by GM.formatQty.
		if (mnozstvi!=0)
			return String.format("%s (%s)", serie, GM.formatQty(mnozstvi, 0, 2));
		else
			return serie;
	}

}
