/*
 * OVzor is a mutable record of one row of the Vzor table: header fields, dates, customer and
 * delivery address, GUID references to other records, prices and counts. Rows are read through a
 * SQLite Cursor, written back through ContentValues, and parsed from the attributes of an XML
 * element. Every loader calls reset() first, so any column or attribute it skips keeps a blank
 * default. A "|"-joined list of IDs can be passed, but only its first ID is looked up. Static
 * helpers export a short Vzor XML element and build spinner entries for target menus, filtered by
 * prefix.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class OVzor {
	/**
	 * Table name used by every query, insert and update in this class.
	 */
	private static final String TBL_NAME = "Vzor"; 
			
	public String id;	//dle telefonu může být jeden nebo i vice polozek vzoru pro jedno doklad.... jinak
						//je to MasterID
	public String nazev; //nepovinne
	public String cisloDokladu; //Hlavni cislo dokladu (serie mozno neuvadet)
	public String prijatyDoklad;	//pro priradeni prijateho dokladu z telefonu. (serie mozno neuvadet)
	public String variabilniSymbol;
	public int typVzoru;
	/**
	 * The three calendars are created once and only ever reset through setTimeInMillis, never
	 * replaced, so references to them held elsewhere stay valid.
	 */
	public GregorianCalendar datumVytvoreni = new GregorianCalendar();
	/**
	 * Stored in the DatumDokladu column and attribute, not a column named after this field.
	 */
	public GregorianCalendar datumUcPripadu = new GregorianCalendar();
	public GregorianCalendar datumVyriditDo = new GregorianCalendar();
	/**
	 * Only odberatel.id is written by save(); load(Cursor) rebuilds the whole OFirma by calling
	 * its load with the stored Firma column.
	 */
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
	public String dphStatID; //prazdna hodnota se pri nacteni nahradi nulovym GUID
	public String kodMeny;
	public boolean pevneCeny;
	public double sleva;
	public double cenaZaklad;
	public double cenaDPH;
	public double cenaCelkem;
	public int pocetPolozek;
	/**
	 * Mapped to the PocetPolozekProVykryti column and attribute.
	 */
	public int pocetPolozekZbyva;
	public double pocetJednotek;
	public String poznamka;
	public String param;
	public String exData;
	public String textOknoBaleni;
	public boolean specialniRezim; 
	
	/**
	 * Field initializers create the OFirma and calendar objects before reset() runs, so reset can
	 * call their methods safely.
	 */
	public OVzor(){
		reset();
	}

	/**
	 * Fields are filled through load(String), which resets first, so a failed lookup still leaves
	 * a fully reset object.
	 */
	public OVzor(String arrIDVzor){
		load(arrIDVzor);
	}
	
	public boolean isValid(){ return GM.isGuidValid(this.id); }

	
	/**
	 * Strings are set to "" rather than null, so save() after a reset writes empty strings, and
	 * all three dates start at the current time rather than zero.
	 */
	public void reset(){
		id = ""; nazev = ""; cisloDokladu = "";prijatyDoklad=""; variabilniSymbol = ""; 
		typVzoru = 0;datumVytvoreni.setTimeInMillis(System.currentTimeMillis());
		datumUcPripadu.setTimeInMillis(System.currentTimeMillis());
		datumVyriditDo.setTimeInMillis(System.currentTimeMillis());
		odberatel.reset(); 
		dodaciAdr.reset();
		dodAdrNazev = "";dodAdrUlice = "";dodAdrMisto = "";dodAdrPsc = "";
		dodAdrStat="";dodAdrOsoba = "";dodAdrTel = "";dodAdrMail = "";
		strediskoID = "";zakazkaID = "";cinnostID = "";
		zpusobPlatbyID = "";zpusobDopravyID = "";dphStatID = "";kodMeny = "";
		pevneCeny = false;sleva = 0f;cenaZaklad = 0f;cenaDPH = 0f;cenaCelkem = 0f;
		pocetPolozek = 0;pocetPolozekZbyva = 0;pocetJednotek = 0.0f;
		poznamka = "";param = "";exData = ""; textOknoBaleni=""; specialniRezim = false;
	}
	

	/**
	 * Returns a reset object when GM.isGuidValid rejects the whole argument or the split yields no
	 * IDs.
	 */
	public void load(String arrIDVzor){
		reset();
		if(!GM.isGuidValid(arrIDVzor)) return; 
		List<String> arrVzorID = getArrVzorID(arrIDVzor);
		if(arrVzorID.size() <= 0) return;
		String sqlStr = "";
		// Only the first ID of the "|"-separated list is queried; the rest are ignored here.
		String idStr = arrVzorID.get(0);
		Cursor cntx =null;
		try {
			sqlStr = String.format("SELECT * FROM %s WHERE ID = ?",TBL_NAME);
			// The ID is passed as a bound argument, not formatted into the SQL text.
			cntx = DBase.db.rawQuery(sqlStr, new String[] {idStr});
			// If no row matches, the object stays in its reset state, so isValid() is the caller's
			// way to tell whether anything was found.
			if(cntx.moveToFirst()) load(cntx);
		} finally {
			// Closes the cursor even when the query or load throws; errors raised while closing
			// are swallowed.
			try { if(cntx!=null && !cntx.isClosed()) cntx.close(); } catch(Exception e) {}
		} 
	}
	
	/**
	 * Reads only the row the cursor is on. It never moves or closes the cursor, so the caller
	 * keeps ownership and must position it first.
	 */
	public void load(Cursor cntx) {
		reset();
		if(cntx.isClosed()) return;
		// A cursor before its first row or after its last has no current row, so the object is
		// left reset.
		if(cntx.isBeforeFirst() || cntx.isAfterLast()) return;
		
        id               = DBase.getString(cntx,"ID");
        nazev            = DBase.getString(cntx,"Nazev");
		cisloDokladu     = DBase.getString(cntx,"Cislo");
		prijatyDoklad	 = DBase.getString(cntx,"PrijatyDoklad");
		variabilniSymbol = DBase.getString(cntx,"VariabilniSymbol");
		typVzoru         = DBase.getInt(cntx,"TypVzoru");
		datumVytvoreni   .setTimeInMillis(DBase.getTimeInMillis(cntx,"DatumVytvoreni"));
		datumUcPripadu   .setTimeInMillis(DBase.getTimeInMillis(cntx,"DatumDokladu"));
		datumVyriditDo   .setTimeInMillis(DBase.getTimeInMillis(cntx,"DatumVyriditDo"));
        odberatel        .load(DBase.getString(cntx,"Firma"));
        dodaciAdr        .load(DBase.getString(cntx,"DodAdr"));
        dodAdrNazev      = DBase.getString(cntx,"DodAdrNazev");
        dodAdrUlice      = DBase.getString(cntx,"DodAdrUlice");
        dodAdrMisto      = DBase.getString(cntx,"DodAdrMisto");
        dodAdrPsc        = DBase.getString(cntx,"DodAdrPsc");
        dodAdrStat       = DBase.getString(cntx,"DodAdrStat");
        dodAdrOsoba      = DBase.getString(cntx,"DodAdrOsoba");
        dodAdrTel        = DBase.getString(cntx,"DodAdrTel");
        dodAdrMail       = DBase.getString(cntx,"DodAdrMail");
        strediskoID      = DBase.getString(cntx,"Stredisko");
        zakazkaID        = DBase.getString(cntx,"Zakazka");
        cinnostID        = DBase.getString(cntx,"Cinnost");
        zpusobPlatbyID   = DBase.getString(cntx,"ZpusobPlatby");
        zpusobDopravyID  = DBase.getString(cntx,"ZpusobDopravy");
        dphStatID        = DBase.getString(cntx,"DphStat_ID");
        // Empty stored values are turned into a fixed GUID-shaped string, the same one loadFromXML
        // uses, so both load paths give the same dphStatID.
        if(TextUtils.isEmpty(dphStatID)) dphStatID        = "00000000-0000-0000-0000-000000000000";
        kodMeny          = DBase.getString(cntx,"KodMeny");
        pevneCeny        = DBase.getBool(cntx,"PevneCeny");
        sleva            = DBase.getDouble(cntx,"Sleva");
        cenaZaklad       = DBase.getDouble(cntx,"CenaZaklad");
        cenaDPH          = DBase.getDouble(cntx,"CenaDPH");
        cenaCelkem       = DBase.getDouble(cntx,"CenaCelkem");
        pocetPolozek     = DBase.getInt(cntx,"PocetPolozek");
        pocetPolozekZbyva= DBase.getInt(cntx,"PocetPolozekProVykryti");
        pocetJednotek    = DBase.getDouble(cntx,"PocetJednotek");
        poznamka         = DBase.getString(cntx,"Poznamka");
        param            = DBase.getString(cntx,"Param");
        exData           = DBase.getString(cntx,"ExData");
		textOknoBaleni   = DBase.getString(cntx,"TextOknoBaleni");
        specialniRezim   = DBase.getBool(cntx,"SpecialniRezim");
	}

	
	/**
	 * Ulozi vzor do db.
	 * @throws Exception muze vyhodit jako chyby i implicitni SQLException, ktera tedy musi byt odchycena. 
	 */
	public void save(boolean isInsert) throws Exception {
		// The ID column is deliberately left out here and added only on insert, so an update never
		// changes the key.
		ContentValues cv = new ContentValues();
		cv.put("Nazev",nazev);
        cv.put("Cislo",cisloDokladu);
        cv.put("PrijatyDoklad",prijatyDoklad);
        cv.put("VariabilniSymbol",variabilniSymbol);
        cv.put("TypVzoru",typVzoru);
        cv.put("DatumVytvoreni",DBase.dbTime(datumVytvoreni));
        cv.put("DatumDokladu",DBase.dbTime(datumUcPripadu));
        cv.put("DatumVyriditDo",DBase.dbTime(datumVyriditDo));
        // GUID columns go through DBase.dbGuid, while plain text fields are stored as they are.
        cv.put("Firma",DBase.dbGuid(odberatel.id));
        cv.put("DodAdr",DBase.dbGuid(dodaciAdr.id));
        cv.put("DodAdrNazev",dodAdrNazev);
        cv.put("DodAdrUlice",dodAdrUlice);
        cv.put("DodAdrMisto",dodAdrMisto);
        cv.put("DodAdrPsc",dodAdrPsc);
        cv.put("DodAdrStat",dodAdrStat);
        cv.put("DodAdrOsoba",dodAdrOsoba);
        cv.put("DodAdrTel",dodAdrTel);
        cv.put("DodAdrMail",dodAdrMail);
        cv.put("Stredisko",DBase.dbGuid(strediskoID));
        cv.put("Zakazka",DBase.dbGuid(zakazkaID));
        cv.put("Cinnost",DBase.dbGuid(cinnostID));
        cv.put("ZpusobPlatby",DBase.dbGuid(zpusobPlatbyID));
        cv.put("ZpusobDopravy",DBase.dbGuid(zpusobDopravyID));
        cv.put("DphStat_ID",DBase.dbGuid(dphStatID));
        cv.put("KodMeny",kodMeny);
        cv.put("PevneCeny",pevneCeny);
        cv.put("Sleva",sleva);
        cv.put("CenaZaklad",cenaZaklad);
        cv.put("CenaDPH",cenaDPH);
        cv.put("CenaCelkem",cenaCelkem);
        cv.put("PocetPolozek",pocetPolozek);
        cv.put("PocetPolozekProVykryti",pocetPolozekZbyva);
        cv.put("PocetJednotek",pocetJednotek);
        cv.put("Poznamka",poznamka);
        cv.put("Param",param);
        cv.put("ExData",exData);
        cv.put("TextOknoBaleni",textOknoBaleni);
        cv.put("SpecialniRezim",specialniRezim);

		if(isInsert) {
	        // On insert, a new GUID is generated only when the current id is not valid, and it is
	        // written back to this.id so the caller sees the key that was used.
	        if(!GM.isGuidValid(this.id)) this.id = GM.newGuid();
	        cv.put("ID",this.id);
	        // insertOrThrow raises a SQLException on failure, for example a duplicate ID, instead
	        // of returning -1.
	        DBase.db.insertOrThrow(TBL_NAME, null, cv);
    	}
    	else {
    		// An update that matches no row counts as an error, so saving with isInsert false for
    		// an ID not yet in the table throws.
    		if(DBase.db.update(TBL_NAME, cv, "ID=?", new String[] {this.id}) < 1) {
    			throw new Exception("Updating record in "+TBL_NAME+" failed!");
    		}
    	}
	}

	
	/**
	 * Expects the parser to sit on the element start tag, since only its attributes are read.
	 * Attribute names match case-insensitively and unknown ones are ignored.
	 */
	public void loadFromXML(XmlPullParser xrp)throws Exception{
		reset();
		String nmP, valP;
		for(int i =0;i < xrp.getAttributeCount(); i++){
			nmP = xrp.getAttributeName(i); valP = xrp.getAttributeValue(i);
			// Firma and DodAdr further down only set the OFirma id; unlike load(Cursor), the firm
			// details are not loaded.
			if(nmP.equalsIgnoreCase("ID"))                                   this.id = valP;
			else if(nmP.equalsIgnoreCase("Nazev"))                           this.nazev = valP;
			else if(nmP.equalsIgnoreCase("Cislo"))                           this.cisloDokladu = valP;
			else if(nmP.equalsIgnoreCase("PrijatyDoklad"))                   this.prijatyDoklad = valP;
			else if(nmP.equalsIgnoreCase("VariabilniSymbol"))                this.variabilniSymbol = valP;
			else if(nmP.equalsIgnoreCase("TypVzoru"))                        this.typVzoru = Integer.parseInt(valP);
			else if(nmP.equalsIgnoreCase("DatumVytvoreni"))                  this.datumVytvoreni.setTimeInMillis(DBase.ensureDbTimeInMillis(valP));
			else if(nmP.equalsIgnoreCase("DatumDokladu"))                    this.datumUcPripadu.setTimeInMillis(DBase.ensureDbTimeInMillis(valP));
			else if(nmP.equalsIgnoreCase("DatumVyriditDo"))                  this.datumVyriditDo.setTimeInMillis(DBase.ensureDbTimeInMillis(valP));
			else if(nmP.equalsIgnoreCase("Firma"))                           this.odberatel.id = valP;
			else if(nmP.equalsIgnoreCase("DodAdr"))                          this.dodaciAdr.id = valP;
			else if(nmP.equalsIgnoreCase("DodAdrNazev"))                     this.dodAdrNazev = valP;
			else if(nmP.equalsIgnoreCase("DodAdrUlice"))                     this.dodAdrUlice = valP;
			else if(nmP.equalsIgnoreCase("DodAdrMisto"))                     this.dodAdrMisto = valP;
			else if(nmP.equalsIgnoreCase("DodAdrPsc"))                       this.dodAdrPsc = valP;
			else if(nmP.equalsIgnoreCase("DodAdrStat"))                      this.dodAdrStat = valP;
			else if(nmP.equalsIgnoreCase("DodAdrOsoba"))                     this.dodAdrOsoba = valP;
			else if(nmP.equalsIgnoreCase("DodAdrTel"))                       this.dodAdrTel = valP;
			else if(nmP.equalsIgnoreCase("DodAdrMail"))                      this.dodAdrMail = valP;
			else if(nmP.equalsIgnoreCase("Stredisko"))                       this.strediskoID = valP;
			else if(nmP.equalsIgnoreCase("Zakazka"))                         this.zakazkaID = valP;
			else if(nmP.equalsIgnoreCase("Cinnost"))                         this.cinnostID = valP;
			else if(nmP.equalsIgnoreCase("ZpusobPlatby"))                    this.zpusobPlatbyID = valP;
			else if(nmP.equalsIgnoreCase("ZpusobDopravy"))                   this.zpusobDopravyID = valP;
			else if(nmP.equalsIgnoreCase("DphStat_ID")) {                    this.dphStatID = valP;
			        // Same all-zero replacement as load(Cursor), applied when the attribute is
			        // present but empty.
			        if(TextUtils.isEmpty(valP))                              this.dphStatID = "00000000-0000-0000-0000-000000000000";
			}
			else if(nmP.equalsIgnoreCase("KodMeny"))                         this.kodMeny = valP;
			else if(nmP.equalsIgnoreCase("PevneCeny"))                       this.pevneCeny = valP.equalsIgnoreCase("true");
			else if(nmP.equalsIgnoreCase("Sleva"))                           this.sleva = Double.parseDouble(valP.replace(',', '.')); //fix czech decimal separator
			else if(nmP.equalsIgnoreCase("CenaZaklad"))                      this.cenaZaklad = Double.parseDouble(valP.replace(',', '.'));
			else if(nmP.equalsIgnoreCase("CenaDPH"))                         this.cenaDPH = Double.parseDouble(valP.replace(',', '.'));
			else if(nmP.equalsIgnoreCase("CenaCelkem"))                      this.cenaCelkem = Double.parseDouble(valP.replace(',', '.'));
			else if(nmP.equalsIgnoreCase("PocetPolozek"))                    this.pocetPolozek = Integer.parseInt(valP);
			else if(nmP.equalsIgnoreCase("PocetPolozekProVykryti"))          this.pocetPolozekZbyva = Integer.parseInt(valP);
			else if(nmP.equalsIgnoreCase("PocetJednotek"))                   this.pocetJednotek = Double.parseDouble(valP.replace(',', '.'));
			else if(nmP.equalsIgnoreCase("Poznamka"))                        this.poznamka = valP;
            else if(nmP.equalsIgnoreCase("Param"))                           this.param = valP;
            else if(nmP.equalsIgnoreCase("ExData"))                          this.exData = valP;
            else if(nmP.equalsIgnoreCase("TextOknoBaleni"))                  this.textOknoBaleni = valP;
            else if(nmP.equalsIgnoreCase("SpecialniRezim"))                  this.specialniRezim = valP.equalsIgnoreCase("true");
		}	
		
		// Runs after every attribute has been applied, so a missing or invalid ID attribute throws
		// even if all other fields parsed. Number parse failures throw earlier, from
		// Integer.parseInt or Double.parseDouble.
		if(!GM.isGuidValid(this.id)) throw new Exception("Internal ERROR: check ID not specified");
	}

	/**
	 * Writes <Vzor> with child elements ID (first ID), TypVzoru and ArrID (the full "|"-joined
	 * string). Nothing is written when the argument yields no IDs.
	 */
	public static void saveToXML(XmlSerializer xml, String arrIDVzor) throws IllegalArgumentException, IllegalStateException, IOException {
		List<String> arrVzorID = getArrVzorID(arrIDVzor);
		if(arrVzorID.size() <= 0) return;
		Cursor cntx = null;
		int vzTyp = 1; //vychozi typ, pokud vzor neni v db nalezen
		try {
			String sqlStr = String.format("SELECT TypVzoru FROM %s WHERE ID = ?",TBL_NAME);
			cntx = DBase.db.rawQuery(sqlStr, new String[] {arrVzorID.get(0)});
			// Only the TypVzoru column is fetched; if no row matches, the default of 1 is written.
			if(cntx.moveToFirst()) vzTyp = DBase.getInt(cntx,"TypVzoru");
			xml.startTag("", "Vzor");
			GM.addXmlElement(xml, "ID", arrVzorID.get(0));
			GM.addXmlElement(xml, "TypVzoru", String.format("%d", vzTyp));
			if(arrVzorID.size() > 0) GM.addXmlElement(xml, "ArrID", arrIDVzor);
			// Closes the tag the serializer reports as current, so this relies on Vzor being the
			// innermost open tag after the child elements.
			xml.endTag(xml.getNamespace(), xml.getName());
		} finally {
			try { if(cntx!=null && !cntx.isClosed()) cntx.close(); } catch(Exception e) {}
		} 
	}

	/**
	 * Builds spinner entries (Nazev as text, ID as value) from Menu rows joined to CiselnaRada and
	 * a warehouse link table, ordered by name. DISTINCT keeps menus linked to several warehouses
	 * from appearing more than once.
	 */
	public static ArrayList<SpinnerString> getAvailTargetDoc(int typMenu, String favIDVzorMenu){
		ArrayList<SpinnerString> result = new ArrayList<SpinnerString>();
		Cursor cntx = null;
		try {
			String sqlStr =  "SELECT DISTINCT M.ID, M.Nazev, M.VzorPrefix "
						   + "FROM Menu AS M INNER JOIN CiselnaRada AS CR ON (CR.ID = M.CiselnaRada)";
			if(typMenu == 1){   //Vydejky (proti skladu)
				// Branch for typMenu 1: joins the issue-side warehouse link and passes typMenu
				// into the TypMenu filter.
				sqlStr +=  String.format(" INNER JOIN SkladSkladyVydej_MenuMenu_SkladyVydej AS S ON (S.Menu_SkladyVydej = M.ID) WHERE M.TypMenu = %d AND M.TypDokladu IN (%d, %d, %d, %d, %d) AND M.CenikMenuOmezujeArtikly = 0 ORDER BY M.Nazev",typMenu,2,5,11,7,8);
			}
			else {              //Prijemky (do skladu)
				// Other typMenu values join the receipt-side link table and filter on a fixed
				// TypMenu of 1 with a different TypDokladu set.
				sqlStr +=  String.format(" INNER JOIN SkladSkladyPrijem_MenuMenu_SkladyPrijem AS S ON (S.Menu_SkladyPrijem = M.ID) WHERE M.TypMenu = %d AND M.TypDokladu IN (%d, %d, %d, %d) AND M.CenikMenuOmezujeArtikly = 0 ORDER BY M.Nazev",1,13,4,6,8);
			}
			
			cntx = DBase.db.rawQuery(sqlStr, null);

			// Uppercased so the startsWith test below compares in the same case as the uppercased
			// prefixes.
			if(!TextUtils.isEmpty(favIDVzorMenu)) favIDVzorMenu = favIDVzorMenu.toUpperCase();
			
			//pokud nejake menu odpovida prefixem, zobrazi se jen menu se shodnym prefixem
			ArrayList<String> al = new ArrayList<String>();
			// Becomes true at the first prefix match; after that, menus without a prefix are no
			// longer added.
			boolean foundAll = false;
			cntx.moveToFirst();
			while(!cntx.isAfterLast()){
				al.clear();
				// VzorPrefix may list several prefixes separated by ',' or ';'. Example: "ob;obj"
				// becomes ["OB", "OBJ"].
				GM.splitToList(",", DBase.getString(cntx, 2).toUpperCase().replace(';', ','), al);
				// With no favourite, every menu is added. Otherwise, a menu with no prefix is
				// added only while no prefixed menu has matched.
				if(TextUtils.isEmpty(favIDVzorMenu) || (!foundAll && al.size() == 0)){
					result.add(new SpinnerString(DBase.getString(cntx, 1), DBase.getString(cntx, 0)));
				}
				else
				{
					for(int i = 0; i < al.size(); i++){
						if(favIDVzorMenu.startsWith(al.get(i))){
							// The first match discards everything gathered so far. Example:
							// favourite "OBJ12", menus A (no prefix), B "FA", C "OB": A is added,
							// B is skipped, C matches, and the result is [C].
							if(!foundAll) result.clear();
							result.add(new SpinnerString(DBase.getString(cntx, 1), DBase.getString(cntx, 0)));
							foundAll = true;
							break; //musel jsem zavest break jelikoz by se mohly najit2 i 3-ri shody a tak 2x 3x nebo vickrat bz se do seznamu vlozil jeden a ten samy doklad...
						}
					}
				}
				// Rows with a prefix that matches nothing are skipped when a favourite is set. If
				// nothing matches at all, only the menus without a prefix remain.
				cntx.moveToNext();
			}//end while
		} finally {
			try { if(cntx!=null && !cntx.isClosed()) cntx.close(); } catch(Exception e) {}
		} 
		return result;
	}
	
	/**
	 * Returns an empty list unless GM.isGuidValid accepts the whole string; otherwise
	 * GM.splitToList splits it on "|". load() and saveToXML() both rely on an empty list to mean
	 * "nothing to do".
	 */
	public static List<String> getArrVzorID(final String arrIDVzor){
		List<String> list = new ArrayList<String>();
		if(GM.isGuidValid(arrIDVzor))
			GM.splitToList("|", arrIDVzor, list);
		return list;
	}
}
