// Stand-in for the FOFR carrier's two lookups, as TaskComm (FOFR, typ 21) calls them:
// GET https://objednavky.fofrcz.cz/kody-a-vzdalenost.php?pscodes=&pscprij=&centre_origin= answers
// "origin depot^destination depot^distance km^SK depot", the depots found from the postcodes'
// regions; GET .../procedure/spocitej-fofr-cenu-xml.php?company_center=&firm_id=&psc_od=&psc_do=
// &goods=&dobirka=&modul= answers XML with the price worked out from the distance and the goods
// line (pieces and weight) and the service module (SELECTED_MODUL). A bad postcode is answered with
// a one-field error line, an unknown customer (firm_id) with 403.
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

class FofrApi implements HttpHandler
{
	static final String PATH_CODES="/kody-a-vzdalenost.php";
	static final String PATH_PRICE="/procedure/spocitej-fofr-cenu-xml.php";

	private static final String[] CUSTOMERS={"2001"};
	/** depot by the first digit of a Czech postcode (1..7) */
	private static final String[] DEPOTS_CZ={"", "PH", "PH", "CB", "PL", "HK", "BR", "OV"};
	/** depot by the first digit of a Slovak postcode (0, 8, 9) */
	private static final String[] DEPOTS_SK={"ZA", "", "", "", "", "", "", "", "BA", "BB"};

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		Map<String, String> q=Http.query(ex);
		if(ex.getRequestURI().getPath().equals(PATH_CODES))
		{
			String from=psc(q.get("pscodes")), to=psc(q.get("pscprij"));
			if(from==null || to==null)
			{
				Http.send(ex, 200, "text/plain; charset=utf-8", "CHYBA: neplatne PSC");
				return;
			}
			String origin=Http.empty(q.get("centre_origin"))?depot(from):q.get("centre_origin").trim();
			String sk=DEPOTS_SK[to.charAt(0)-'0'];
			Http.send(ex, 200, "text/plain; charset=utf-8", origin+"^"+depot(to)+"^"+distance(from, to)+"^"+(sk.isEmpty()?"BA":sk));
			return;
		}

		if(!Arrays.asList(CUSTOMERS).contains(q.get("firm_id")))
		{
			Http.send(ex, 403, "text/plain; charset=utf-8", "Neznamy zakaznik");
			return;
		}
		String from=psc(q.get("psc_od")), to=psc(q.get("psc_do"));
		String goods=q.getOrDefault("goods", "");
		if(from==null || to==null || goods.length()<12)
		{
			Http.send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><FOFR><ERROR>Neplatne PSC nebo zbozi</ERROR></FOFR>");
			return;
		}
		// goods: pieces in 5 and weight in 7 characters, padded with '@'
		int pieces=Integer.parseInt("0"+goods.substring(0, 5).replace("@", ""));
		double weight=Double.parseDouble("0"+goods.substring(5, 12).replace("@", "").replace(',', '.'));
		String modul=Http.empty(q.get("modul"))?(weight>300?"PALETA":"BALIK"):q.get("modul").trim();
		double price=150+pieces*40+weight*2.5+distance(from, to)*1.2+(Http.empty(q.get("dobirka"))||q.get("dobirka").equals("0")?0:35);
		Http.send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><FOFR><CENA>"+String.format("%.2f", price)
			+"</CENA><MENA>CZK</MENA><SELECTED_MODUL>"+Http.xml(modul)+"</SELECTED_MODUL></FOFR>");
	}

	private static String psc(String s)
	{
		s=s==null?"":s.replace(" ", "");
		return s.matches("\\d{5}")?s:null;
	}

	private static String depot(String psc)
	{
		int d=psc.charAt(0)-'0';
		return d>=1 && d<=7?DEPOTS_CZ[d]:DEPOTS_SK[d].isEmpty()?"BA":DEPOTS_SK[d];
	}

	/** Kilometres, from how far apart the postcodes' districts are. */
	private static int distance(String from, String to)
	{
		return 10+Math.abs(Integer.parseInt(from.substring(0, 3))-Integer.parseInt(to.substring(0, 3)))/2;
	}
}
