/*
 * Maps the settings of a parcel number-series card (OCiselnaRadaBaliku) to DHL Freight CZ values.
 * getType reads the pallet type from param3, and the card's dobirka flag picks between the base
 * code and its _COD code. hasService checks a service code against the comma list in param4.
 * FillAvailObal fills a spinner adapter with the packaging codes allowed by param5, and
 * GetObalName and getTypeName turn codes back into display labels.
 */
package cz.zenrario.mobiles5;

import android.text.TextUtils;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class DHLFreightCZ {
	/**
	 * Service codes that callers pass to hasService to test against the card's param4 list.
	 */
	public static final String SRV_EXW   = "EXW";
	public static final String SRV_FH    = "FH";
	public static final String SRV_DB    = "DB";
	public static final String SRV_OGB   = "OGB";
	public static final String SRV_COD   = "COD";
	public static final String SRV_PPCK  = "PPCK";
	public static final String SRV_PACKDET = "PACKDET";
	public static final String SRV_INSR = "INSR";
	
	/**
	 * Pallet type codes; each _COD code is its base code plus one.
	 */
	public static final int PALBUS = 15;
	public static final int PALBUS_COD = 16;
	public static final int PALPRIVAT = 19;
	public static final int PALPRIVAT_COD = 20;
	
	/**
	 * Returns 0 for a null card, and also when param3 does not parse as an int (Integer.parseInt
	 * throws NumberFormatException for null too). For any of the four pallet codes, the dobirka
	 * flag overrides the stored variant: param3 "15" with dobirka true gives 16, and "20" with
	 * dobirka false gives 19. Any other number is returned unchanged.
	 */
	public static int getType(OCiselnaRadaBaliku karta)
	{
		if (karta == null) 
			return 0;
		
		int nTyp = 0;
		try {
			nTyp = Integer.parseInt(karta.param3);
		} catch(NumberFormatException nfe) {}
		
		switch (nTyp) 
		{
		case PALBUS: case PALBUS_COD:
			return karta.dobirka ? PALBUS_COD: PALBUS;
		case PALPRIVAT: case PALPRIVAT_COD:
			return karta.dobirka ? PALPRIVAT_COD: PALPRIVAT;
		}
		
		return nTyp;
	}
	
	/**
	 * Only exact, case-sensitive entries match, so "db" does not satisfy SRV_DB; a null card or an
	 * empty param4 means no services.
	 */
	public static boolean hasService(OCiselnaRadaBaliku karta, String sService)
	{
		if (karta == null || TextUtils.isEmpty(karta.param4))
			return false;
		
		List<String> lst = new ArrayList<String>();
		GM.splitToList(",", karta.param4, lst);
		return lst.contains(sService);
	}
	
	/**
	 * An empty param5 offers all 18 packaging codes. Otherwise only the codes listed in param5 are
	 * added, always in the fixed order below: "39,32" adds Balík before Paleta. Unknown codes are
	 * ignored. split does not trim, so " 33" would not match "33".
	 */
	public static void FillAvailObal(ArrayAdapter<SpinnerString> adapter, String param5) 
	{
		List<String> lst2load;
		if (param5.length() <= 0) 
			lst2load = new ArrayList<String>();
		else 
			lst2load = Arrays.asList(param5.split(","));
		if (lst2load.isEmpty() || lst2load.contains("32"))
			adapter.add(new SpinnerString("Bal\u00edk", "32"));
		if (lst2load.isEmpty() || lst2load.contains("33"))
			adapter.add(new SpinnerString("Bedna", "33"));
		if (lst2load.isEmpty() || lst2load.contains("34"))
			adapter.add(new SpinnerString("Buben", "34"));
		if (lst2load.isEmpty() || lst2load.contains("35"))
			adapter.add(new SpinnerString("Kart\u00f3n", "35"));
		if (lst2load.isEmpty() || lst2load.contains("36"))
			adapter.add(new SpinnerString("Kontejner", "36"));
		if (lst2load.isEmpty() || lst2load.contains("37"))
			adapter.add(new SpinnerString("Kotou\u010d", "37"));
		if (lst2load.isEmpty() || lst2load.contains("38"))
			adapter.add(new SpinnerString("Krabice", "38"));
		if (lst2load.isEmpty() || lst2load.contains("39"))
			adapter.add(new SpinnerString("Paleta", "39"));
		if (lst2load.isEmpty() || lst2load.contains("40"))
			adapter.add(new SpinnerString("P-EUR", "40"));
		if (lst2load.isEmpty() || lst2load.contains("41"))
			adapter.add(new SpinnerString("Pytel", "41"));
		if (lst2load.isEmpty() || lst2load.contains("42"))
			adapter.add(new SpinnerString("Sud", "42"));
		if (lst2load.isEmpty() || lst2load.contains("43"))
			adapter.add(new SpinnerString("Voln\u011b", "43"));
		if (lst2load.isEmpty() || lst2load.contains("44"))
			adapter.add(new SpinnerString("Colli", "44"));
		if (lst2load.isEmpty() || lst2load.contains("45"))
			adapter.add(new SpinnerString("Svazek", "45"));
		if (lst2load.isEmpty() || lst2load.contains("46"))
			adapter.add(new SpinnerString("Ty\u010d", "46"));
		if (lst2load.isEmpty() || lst2load.contains("47"))
			adapter.add(new SpinnerString("Role", "47"));
		if (lst2load.isEmpty() || lst2load.contains("50"))
			adapter.add(new SpinnerString("Box", "50"));
		if (lst2load.isEmpty() || lst2load.contains("54"))
			adapter.add(new SpinnerString("Ob\u00e1lka u PL", "54"));
	}
	
	/**
	 * Reverse lookup for the same codes that FillAvailObal offers, so the two lists must be
	 * changed together; any other code gives "-".
	 */
	public static String GetObalName(String obalKod) 
	{
		if (obalKod.equalsIgnoreCase("32"))
			return "Bal\u00edk";
		if (obalKod.equalsIgnoreCase("33"))
			return "Bedna";
		if (obalKod.equalsIgnoreCase("34"))
			return "Buben";
		if (obalKod.equalsIgnoreCase("35"))
			return "Kart\u00f3n";
		if (obalKod.equalsIgnoreCase("36"))
			return "Kontejner";
		if (obalKod.equalsIgnoreCase("37"))
			return "Kotou\u010d";
		if (obalKod.equalsIgnoreCase("38"))
			return "Krabice";
		if (obalKod.equalsIgnoreCase("39"))
			return "Paleta";
		if (obalKod.equalsIgnoreCase("40"))
			return "P-EUR";
		if (obalKod.equalsIgnoreCase("41"))
			return "Pytel";
		if (obalKod.equalsIgnoreCase("42"))
			return "Sud";
		if (obalKod.equalsIgnoreCase("43"))
			return "Voln\u011b";
		if (obalKod.equalsIgnoreCase("44"))
			return "Colli";
		if (obalKod.equalsIgnoreCase("45"))
			return "Svazek";
		if (obalKod.equalsIgnoreCase("46"))
			return "Ty\u010d";
		if (obalKod.equalsIgnoreCase("47"))
			return "Role";
		if (obalKod.equalsIgnoreCase("50"))
			return "Box";
		if (obalKod.equalsIgnoreCase("54"))
			return "Ob\u00e1lka u PL";
		return "-";
	}
	
	/**
	 * Label for a getType result; 0 and every unlisted code give "???".
	 */
	public static String getTypeName(int type)
	{
		switch (type) 
		{
		case PALBUS:       return "Firemn\u00ed paleta";
		case PALBUS_COD:   return "Firemn\u00ed paleta-DOB";		
		case PALPRIVAT:    return "Soukrom\u00e1 paleta";
		case PALPRIVAT_COD: return "Soukrom\u00e1 paleta-DOB";
		default: return "???";
		}
	}
}
