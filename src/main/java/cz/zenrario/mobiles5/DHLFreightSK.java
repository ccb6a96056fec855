/*
 * Holds DHL Freight SK service and packaging helpers. getServiceName labels the two service codes.
 * FillAvailObal fills a spinner with the packaging codes allowed by the comma list in param5.
 */
package cz.zenrario.mobiles5;

import android.text.TextUtils;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class DHLFreightSK {
	public static final String DOM = "DL";
	public static final String INT = "EC";
	
	public static final String SRV_INSR = "INSR";
	
	/**
	 * TextUtils.equals is null-tolerant, so a null or unknown code gives "???".
	 */
	public static String getServiceName(String sService)
	{
		if (TextUtils.equals(sService, DOM))
			return "DHL EUROCONNECT Domestic";
		else if (TextUtils.equals(sService, INT)) 
			return "DHL EUROCONNECT International";
		else 
			return "???";
	}
	
	/**
	 * Same filter rule as the CZ variant: an empty param5 offers all five codes, otherwise only
	 * the listed ones, always in this fixed order.
	 */
	public static void FillAvailObal(ArrayAdapter<SpinnerString> adapter, String param5) 
	{
		List<String> lst2load;
		if (param5.length() <= 0) 
			lst2load = new ArrayList<String>();
		else 
			lst2load = Arrays.asList(param5.split(","));
		if (lst2load.isEmpty() || lst2load.contains("BX"))
			adapter.add(new SpinnerString("Box-krabica", "BX"));
		if (lst2load.isEmpty() || lst2load.contains("CLL"))
			adapter.add(new SpinnerString("Colli", "CLL"));
		if (lst2load.isEmpty() || lst2load.contains("PLE"))
			adapter.add(new SpinnerString("Euro paleta", "PLE"));
		if (lst2load.isEmpty() || lst2load.contains("PAL"))
			adapter.add(new SpinnerString("Paleta", "PAL"));
		if (lst2load.isEmpty() || lst2load.contains("CT"))
			adapter.add(new SpinnerString("Kart\u00f3n", "CT"));
	}
}
