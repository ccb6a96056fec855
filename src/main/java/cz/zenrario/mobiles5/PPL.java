/*
 * Maps a package number series (OCiselnaRadaBaliku) to an integer PPL service type and reads its
 * settings. getType parses param3 as a number, or else matches keywords in it, then switches to
 * the cash-on-delivery variant when dobirka is set. The other helpers use that type for sprint
 * checks, parcel-shop eligibility and display names. hasService reads a comma-separated code list
 * from param4, and getConfig splits param1 on '|' into login fields.
 */
package cz.zenrario.mobiles5;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class PPL {
	//----------------------------------------------
	
	public final static String SRV_COD = "COD";
	public final static String SRV_SD = "SD";
	public final static String SRV_DB = "DB";
	public final static String SRV_ED = "ED";
	
	public final static String SRV_PPCK = "PPCK";	
	public final static String SRV_INSR = "INSR";
	
	//----------------------------------------------

	public final static int BUS		= 1;
	/**
	 * Each cash-on-delivery code is its base code plus one, for example PRIVAT 13 and PRIVAT_COD
	 * 14; getType picks one member of the pair from cr.dobirka.
	 */
	public final static int BUS_COD	= 2;
	
	public final static int PRIVAT		= 13;
	public final static int PRIVAT_COD	= 14;
	
	public final static int CONNECT		= 36;
	public final static int CONNECT_COD	= 37;

	public final static int SMARTCZ		= 46;
	public final static int SMARTCZ_COD	= 47;

	public final static int SMARTEU		= 48;
	public final static int SMARTEU_COD	= 49;

	public final static int DOP			= 7;
	public final static int DOP_COD		= 8;
	
	public final static int EXPORT		= 9;
	public final static int EXPORT_COD	= 10;

	//----------------------------------------------
	
	public static int getType(OCiselnaRadaBaliku cr) {
		if(cr == null) return 0;
		
		int type = 0;
		// A numeric param3 becomes the type directly; a parse failure leaves 0 so the keyword
		// match below runs.
		if(!TextUtils.isEmpty(cr.param3)) {
			try { type = Integer.parseInt(cr.param3); } catch(NumberFormatException ignored) {}  
		}

		if(type == 0) {
			String sType = cr.param3.toLowerCase();
			// An empty param3 or text containing "soukr", "privat" or "norm" means PRIVAT, "firm"
			// or "firem" means BUS, "export" means EXPORT, and other text stays 0. For example
			// "Firemní" lowercases to "firemní", which contains "firem", so it becomes BUS, or 2
			// with dobirka.
			if(TextUtils.isEmpty(cr.param3) || sType.contains("soukr") || sType.contains("privat")|| sType.contains("norm")) type = PRIVAT; 
			else if(sType.contains("firm") || sType.contains("firem")) type = BUS;
			else if(sType.contains("export")) type = EXPORT;
		}
		
		// Only base types get their COD counterpart; COD numbers and unlisted values return
		// unchanged. For example "13" with dobirka gives 14, while "14" stays 14.
		switch(type) {
			case BUS: 		return cr.dobirka ? BUS_COD : BUS;
			case PRIVAT: 	return cr.dobirka ? PRIVAT_COD : PRIVAT;
			case EXPORT:	return cr.dobirka ? EXPORT_COD : EXPORT;
			case DOP:		return cr.dobirka ? DOP_COD : DOP;
			case CONNECT:	return cr.dobirka ? CONNECT_COD : CONNECT;
			case SMARTCZ:	return cr.dobirka ? SMARTCZ_COD : SMARTCZ;
			case SMARTEU:	return cr.dobirka ? SMARTEU_COD : SMARTEU;
			default:		return type;
		}
	}

	/**
	 * Test je-li se jedna o PPL Sprint
	 */
	public static boolean IsPPLSprint(OCiselnaRadaBaliku cr) {
		if(cr == null) return false;
		
		int type = getType(cr);
		// Compares raw type numbers that have no named constant here; getType returns them only
		// when param3 holds them as numbers.
		return type == 15 || type == 16 || type == 19 || type == 20;
	}
	
	public static boolean hasService(OCiselnaRadaBaliku cr, String serviceCode) {
		if(cr == null || TextUtils.isEmpty(cr.param4)) 
			return false;
		
		List<String> l = new ArrayList<String>();
		// The service code must equal a split entry exactly, since List.contains compares with
		// equals.
		GM.splitToList(",", cr.param4, l);
		return l.contains(serviceCode);
	}

	public static PPLConfig getConfig(OCiselnaRadaBaliku cr) throws Exception {
		// A null series returns a config with empty strings and VazitZasilky false instead of
		// throwing.
		PPLConfig cfg = new PPLConfig();
		if(cr != null) {
			ArrayList<String> l = new ArrayList<String>();
			GM.splitToList("|", cr.param1, l);
			// param1 needs at least four '|'-separated parts in the order user, customer ID,
			// password, flag; any extra parts are ignored.
			if(l.size() < 4) throw new Exception("Internal ERROR: bad PPL configuration data");
			cfg.User = l.get(0);
			cfg.CustID = l.get(1);
			cfg.PWD = l.get(2);
			// Only a fourth part of "1", in any letter case, sets the flag.
			cfg.VazitZasilky = l.get(3).equalsIgnoreCase("1");
		}
		return cfg;
	}

	/**
	 * Typy služby, u kterých lze vybrat výdejní místo pro vyzvednutí balíku
	 */
	public static boolean IsParcelShopAllowed(int type) {
		// PRIVAT, SMARTCZ, SMARTEU and CONNECT return true, with or without cash on delivery;
		// every other value, including 0, returns false.
		switch(type) {
			case PPL.PRIVAT: 
			case PPL.PRIVAT_COD:
			case SMARTCZ:	
			case SMARTCZ_COD:
			case SMARTEU:	
			case SMARTEU_COD:
			case PPL.CONNECT: 
			case PPL.CONNECT_COD:
				return true;
		}
		return false;
	}
	
	public static String getTypeName(int type) {
		switch(type) {
			case BUS:		return "PPL Parcel CZ Business";
			case BUS_COD:	return "PPL Parcel CZ Business-DOB";
			case PRIVAT: 	return "PPL Parcel CZ Private";
			case PRIVAT_COD:return "PPL Parcel CZ Private-DOB";
			case EXPORT:	return "Exportní balík";
			case EXPORT_COD:return "Exportní balík-DOB";
			case DOP:		return "PPL Parcel CZ Dopolední";
			case DOP_COD: 	return "PPL Parcel CZ Dopolední-DOB";
			case CONNECT: 	return "PPL Connect";
			case CONNECT_COD:return "PPL Connect-DOB";
			case SMARTCZ: 	return "PPL Parcel CZ Smart";
			case SMARTCZ_COD:return "PPL Parcel CZ Smart-DOB";
			case SMARTEU: 	return "PPL Parcel Smart Europe";
			case SMARTEU_COD:return "PPL Parcel Smart Europe-DOB";
			// Unknown values, including 0 and the sprint numbers, give "???".
			default:		return "???";
		}
	}
	
	//----------------------------------------------
}
