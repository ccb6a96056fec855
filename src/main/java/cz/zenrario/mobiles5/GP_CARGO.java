/*
 * Offers packaging choices for a spinner, with a Czech label paired to each code, limited by a
 * comma-separated list of allowed codes. GetObalName maps a code back to its label, and getService
 * tests for a service id by substring.
 */
package cz.zenrario.mobiles5;

import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class GP_CARGO 
{

	public static boolean getService(String value, String id)
	{
		// This is a substring match, so id "AB" is found in "XABY".
		return value != null && value.length() > 0 && value.contains(id);
	} 
	
	public static void FillAvailObal(ArrayAdapter<SpinnerString> avail, String obaly)
	{
		// An empty string offers all five choices. split does not trim, so with "KT, FP" the
		// second code is " FP" and does not match.
		List<String> items = obaly.length() <= 0 ? new ArrayList<String>() : Arrays.asList(obaly.split(","));
	    if(items.isEmpty() || items.contains("KT")) avail.add(new SpinnerString("Karton", "KT"));
	    if(items.isEmpty() || items.contains("FP")) avail.add(new SpinnerString("Europaleta", "FP"));
	    if(items.isEmpty() || items.contains("PFP")) avail.add(new SpinnerString("Europaleta s p\u0159esahem", "PFP"));
	    if(items.isEmpty() || items.contains("EP")) avail.add(new SpinnerString("Jednocestn\u00e1 paleta", "EP"));
	    if(items.isEmpty() || items.contains("HP")) avail.add(new SpinnerString("P\u016flpaleta", "HP"));
	}
	
	public static String GetObalName(String value)
	{
		// Codes match without regard to case, and unknown codes give "-".
		if (value.equalsIgnoreCase("KT")) return "Karton";
		else if (value.equalsIgnoreCase("FP")) return "Europaleta";
		else if (value.equalsIgnoreCase("PFP")) return "Europaleta s p\u0159esahem";
		else if (value.equalsIgnoreCase("EP")) return "Jednocestn\u00e1 paleta";
		else if (value.equalsIgnoreCase("HP")) return "P\u016flpaleta"; 

		return "-";
	}		
}
