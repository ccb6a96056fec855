/*
 * Reads shipment settings from an OCiselnaRadaBaliku: param3 holds a numeric shipment-type code,
 * param4 a comma-separated list of service codes and param2 a payment code. The int and String
 * constants are the codes these fields are compared against. Each helper treats a null object or
 * an empty field as no value rather than failing.
 */
package cz.zenrario.mobiles5;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class SKPOST {
	public static final String COD_NaUcet = "CODACNT";
	public static final String COD_NaAdresu = "CODADR";

	// param3 - Druh zasielky
	public static final int DOPORLIST = 1;
	public static final int POJLIST = 2;
	public static final int URADZAS = 3;
	public static final int BALIK = 4;
	public static final int EXPRESS = 8;
	public static final int EMS = 10;
	public static final int EPG = 11;
	public static final int BALIKSMLUVNI = 14;
	public static final int EASYEXPRES1 = 15;
	public static final int EASYEXPRES10 = 16;
	public static final int BALIKSMLUVNICON = 22;
	public static final int LIST = 30;
	public static final int BALICEK = 33;	
	
	// param4 - Sluzby
	public static final String  Trieda = "_T";
	public static final String  UlozitDni = "_UD";
	public static final String  Dorucenka = "D";
	public static final String  DoVlastnychRuk = "VR";  // Konkrétny adresát
	public static final String  Krehke = "F";
	public static final String  DorucitDo10 = "DOH";
	public static final String  DorucitDo14 = "DSH";
	public static final String  DorucitVdenPodania = "DDP";
	public static final String  InfoODoruceni = "IOD";  // InfoODoruceni
	public static final String  VymenaTovaru = "VT";  //	Vymena
	public static final String  NaPostu = "PR";  //	Vydavanie na pošte
	public static final String  Nedoposielat = "NDO";  // Nedoposielat
	public static final String  Nevratit = "NEV";
	public static final String  Neskladne = "NSK";
	public static final String  Neukladat = "NEU";
	public static final String  SpatneVrateniePotvrdenejDokumentacie = "SVD";
	public static final String  DorucitAjVsobotu = "DSO";
	
	/**
	 * Returns a new list on each call, empty when cr or param4 is missing; otherwise
	 * GM.splitToList fills it from param4 split on commas.
	 */
	public static List<String> getServices(OCiselnaRadaBaliku cr){
		// param4 - Sluzby
		ArrayList<String> sluzby = new ArrayList<String>();
		if(cr==null || TextUtils.isEmpty(cr.param4)) return sluzby;
		GM.splitToList(",", cr.param4, sluzby);
		return sluzby;
	}

	/**
	 * Matching uses String.equals on each split item, so "VR" matches only an item exactly equal
	 * to "VR".
	 */
	public static boolean getService(OCiselnaRadaBaliku cr, final String name){
		return getServices(cr).contains(name);
	}
	
	/**
	 * Code 0 from a missing param3, or any code not listed, gives "Unknown".
	 */
	public static String getDruhZasilkyName(OCiselnaRadaBaliku cr){
		final int d = getDruhZasilky(cr);
		switch(d){
		case DOPORLIST: return "Doporučený list";
		case POJLIST: return "Poistený list";
		case URADZAS: return "Úradná zásielka";
		case BALIK: return "Balík";
		case EXPRESS: return "Expres kuriér";
		case BALIKSMLUVNI: return "Zmluvný balík";
		case EASYEXPRES1: return "Easy Expres 1";
		case EASYEXPRES10: return "Easy Expres 10";
		case BALIKSMLUVNICON: return "Zmluvný balík – Consignment";
		case LIST: return "List";
		case BALICEK: return "Balíček";
		case EMS: return "EMS";
		case EPG: return "EPG – Obchodný balík";
		default: return "Unknown";
		}
	}
	
	/*	1      DoporucenyList Doporučený list
		2      PojistenyList Poistený list
		3      UradnaZasielka Úradná zásielka
		4      Balik Balík
		8      ExpresnaZasielka Expres kuriér
		10     EMS EMS
		11     EPG – Obchodný balík
		14     ZmluvnyBalik Zmluvný balík
		15     EasyExpres1 Easy Expres 1
		16     EasyExpres10 Easy Expres 10
		22     ZmluvnyBalik – Consignment balík
		30     List List
		33     Balicek Balíček
		*/
	public static int getDruhZasilky(OCiselnaRadaBaliku cr){
		// A missing cr or empty param3 yields 0, which matches no constant; non-numeric text makes
		// Integer.parseInt throw NumberFormatException, which then passes through
		// getDruhZasilkyName and pouzivaRouteTable too.
		if(cr==null || TextUtils.isEmpty(cr.param3)) return 0;
		return Integer.parseInt(cr.param3);
	}

	public static boolean pouzivaRouteTable(OCiselnaRadaBaliku cr){
		final int zasilka = getDruhZasilky(cr);
		// True only for codes 4, 8, 14 and 22 (BALIK, EXPRESS, BALIKSMLUVNI, BALIKSMLUVNICON);
		// every other code, including 0, falls through to false.
		switch(zasilka){
		case BALIK:
		case BALIKSMLUVNI:
		case BALIKSMLUVNICON:
		case EXPRESS: return true;
		}
		return false;
	}
	
	public static String GetZpusobUhrady(OCiselnaRadaBaliku obalik){
		// param2 must be exactly one of the digits 1 to 5 or 7 to 9; "6", padded or multi-digit
		// text and a missing value all give an empty string.
		if(obalik == null || TextUtils.isEmpty(obalik.param2)) return "";

		if(obalik.param2.equalsIgnoreCase("1")) return  "Úver poštového";
		if(obalik.param2.equalsIgnoreCase("2")) return  "Výplatný stroj";
		if(obalik.param2.equalsIgnoreCase("3")) return  "Prevodom";
		if(obalik.param2.equalsIgnoreCase("4")) return  "Poštové známky";
		if(obalik.param2.equalsIgnoreCase("5")) return  "V hotovosti";
		if(obalik.param2.equalsIgnoreCase("7")) return  "Vec poštovej služby";
		if(obalik.param2.equalsIgnoreCase("8")) return  "Faktúra";
		if(obalik.param2.equalsIgnoreCase("9")) return  "Online (platba kartou)";
		
		return  "";
	}
}
