/*
 * Helpers for Raben packaging and shipment data. Packaging uses two-letter codes (pk, ct, ep, pa,
 * ds, cl), shown with Czech labels in a spinner or as short names. The ship number, route and
 * depot are kept in a document's xmlInfo through GM's XML helpers. A null document is ignored when
 * setting and gives an empty string when getting.
 */
package cz.zenrario.mobiles5;

import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class Raben {
	/**
	 * Plnění potřebné pro výběr obalu ze seznamu
	 * @param cbo pole pro výběr obalu
	 * @param availObal dostupné obaly oddělené čárkou, prázdné = všechny
	 */
	public static void FillAvailObal(ArrayAdapter<SpinnerString> cbo, String availObal) {
		List<String> list;
		// An empty availObal means no filter, so every packaging type is added. Otherwise only
		// listed codes are added, in this fixed order rather than the input order. Codes must
		// match exactly: "ep, pk" adds only Europaleta, because the split gives " pk" with a
		// space.
		if(availObal.length() <= 0) list = new ArrayList<String>();
		else list = Arrays.asList(availObal.split(","));

		if(list.isEmpty() || list.contains("pk")) cbo.add(new SpinnerString("Balík", "pk"));
		if(list.isEmpty() || list.contains("ct")) cbo.add(new SpinnerString("Karton", "ct"));
		if(list.isEmpty() || list.contains("ep")) cbo.add(new SpinnerString("Europaleta", "ep"));
		if(list.isEmpty() || list.contains("pa")) cbo.add(new SpinnerString("Paleta nevratná", "pa"));
		if(list.isEmpty() || list.contains("ds")) cbo.add(new SpinnerString("Půlpaleta", "ds"));
		if(list.isEmpty() || list.contains("cl")) cbo.add(new SpinnerString("- colli/nespecifikováno - ", "cl"));
	}

	public static String GetObalName(String cCode) {
		// Comparison ignores case, unlike FillAvailObal, and any unknown code returns "-".
		if(cCode.equalsIgnoreCase("pk")) return "Balík";
		if(cCode.equalsIgnoreCase("ct")) return "Karton";
		if(cCode.equalsIgnoreCase("ep")) return "Europaleta";
		if(cCode.equalsIgnoreCase("pa")) return "Pal.nevratná";
		if(cCode.equalsIgnoreCase("ds")) return "Půlpaleta";
		if(cCode.equalsIgnoreCase("cl")) return "Colli";
		return "-";
	}
	
	//----------------------------------------------

	public static void SetShipNo(ODoklad d, String cShipNo) {
		if(d != null) GM.setXmlValue(d.xmlInfo, "Raben", "ShipNo", cShipNo);
	}

	public static String GetShipNo(ODoklad d) {
		// Reading passes only the key, without "Raben", to GM.getXmlValue.
		return d == null ? "" : GM.getXmlValue(d.xmlInfo, "ShipNo");
	}

	//----------------------------------------------

	public static void SetRouteCode(ODoklad d, String cRouteCode) {
		if(d != null) GM.setXmlValue(d.xmlInfo, "Raben", "Route", cRouteCode);
	}

	public static Object GetRouteCode(ODoklad d) {
		return d == null ? "" : GM.getXmlValue(d.xmlInfo, "Route");
	}

	//----------------------------------------------

	public static void SetDepo(ODoklad d, String cDepo) {
		if(d != null) GM.setXmlValue(d.xmlInfo, "Raben", "Depo", cDepo);
	}

	public static Object GetDepo(ODoklad d) {
		return d == null ? "" : GM.getXmlValue(d.xmlInfo, "Depo");
	}

	//----------------------------------------------
}
