/*
 * Holds Dachser product letters and reads Dachser settings from a parcel number-series card.
 * getConfig splits param1 on "|" into customer, branch and client values. getProduct returns the
 * product letter from param3, but only for cards of typ 18. getDivision maps that letter to "F" or
 * "T". Letters repeat across product groups: "E", "S", "X" and "N" each appear twice. The division
 * therefore depends only on the letter, not on which constant was meant.
 */
package cz.zenrario.mobiles5;

import android.widget.ArrayAdapter;

import java.util.ArrayList;

class Dachser {
	public static final String TARGOONSITE = "A";
	public static final String TARGOONSITEPLUS = "B";
	public static final String TARGOFIX = "V";
	public static final String TARGOSPEED = "Z";
	public static final String TARGOONSITEPREMIUM = "H";
	public static final String TARGOSPEED10 = "S";
	public static final String TARGOFIX10 = "R";
	public static final String TARGOSPEED12 = "E";
	public static final String TARGOFIX12 = "W";
	public static final String TARGOFLEX = "Y";
	public static final String TARGOSPEEDPLUS = "X";
	
	public static final String VENGOFLEX  = "N";
	public static final String VENGOSPEED = "E";
	public static final String VENGOFIX   = "Q";
	public static final String VENGOSPEEDPLUS = "X";
	public static final String VENGOSPEED11   = "S";
	
	public static final String CLASSICLINE = "N";
	public static final String WEEKENDSERVICE = "I";
	public static final String WEEKENDSERVICE11 = "L";
	
	/**
	 * A null card returns a config whose three fields stay null. Fewer than three "|" parts throw,
	 * and extra parts are ignored.
	 */
	public static DachserConfig getConfig(OCiselnaRadaBaliku karta) throws Exception
	{
		DachserConfig dc = new DachserConfig();
		if (karta != null) 
		{
			ArrayList<String> lst = new ArrayList<String>();
			GM.splitToList("|", karta.param1, lst);
			if (lst.size() < 3) 
				throw new Exception("Internal ERROR: bad Dachser configuration data");
			dc.custNo = lst.get(0);
			dc.branchNo = lst.get(1);
			dc.clientID = lst.get(2);
		}

		return dc;
	}
	
	public static void FillAvailObal(ArrayAdapter<SpinnerString> adapter)	
	{
		adapter.add(new SpinnerString("Europaleta", "EU"));
		adapter.add(new SpinnerString("Jednorázová paleta", "EW"));
		adapter.add(new SpinnerString("Karton", "KT"));
	}
	
	/**
	 * Any card whose typ is not 18, and a null card, gives "", which getDivision then maps to "T".
	 */
	public static String getProduct(OCiselnaRadaBaliku karta)
	{
		if (karta != null && karta.typ == 18)
			return karta.param3;
		return "";
	}
	
	/**
	 * Example: product "E" matches VENGOSPEED and gives "F", even though TARGOSPEED12 is also "E".
	 * Product "A" matches none of the listed letters and gives "T".
	 */
	public static String getDivision(OCiselnaRadaBaliku karta)
	{
		String szProduct = getProduct(karta);		
		if (szProduct.equalsIgnoreCase(CLASSICLINE) ||
				szProduct.equalsIgnoreCase(VENGOFIX) ||
				szProduct.equalsIgnoreCase(VENGOSPEED) ||
				szProduct.equalsIgnoreCase(VENGOSPEED11) ||
				szProduct.equalsIgnoreCase(VENGOSPEEDPLUS) ||
				szProduct.equalsIgnoreCase(WEEKENDSERVICE) ||
				szProduct.equalsIgnoreCase(WEEKENDSERVICE11)) 
			return "F";
		else 
			return "T";
	}
}
