// Stand-in for the Messenger courier's parcel import (GET <base>/publicrest/XML/importParcel?...),
// as TaskParcelOnline (typ 8) calls it. It checks the customer's login and import key and the
// sender's and recipient's addresses, and answers the XML the client reads: success, the
// authentification / importKey / pairs sections with their zprava, and the shipment id (ids),
// which it makes from the shipment's code, count of pieces and recipient's postcode.
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class MessengerApi implements HttpHandler
{
	/** customerNumber, password, importKey */
	private static final String[][] CUSTOMERS={{"1001", "heslo-msg", "klic-msg"}};
	private static final String[] ADDRESS={"ulice_%s", "mesto_%s", "psc_%s"};

	private final AtomicInteger serial=new AtomicInteger();

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		if(!ex.getRequestURI().getPath().endsWith("/publicrest/XML/importParcel"))
		{
			Http.send(ex, 404, "text/plain", "Not Found");
			return;
		}
		Map<String, String> q=Http.query(ex);
		String[] customer=null;
		for(String[] c:CUSTOMERS)
			if(c[0].equals(q.get("customerNumber")))
				customer=c;
		boolean login=customer!=null && customer[1].equals(q.get("password"));
		boolean key=login && customer[2].equals(q.get("importKey"));
		String pairs=key?missing(q):"";

		StringBuilder sb=new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><response>");
		boolean ok=login && key && pairs.isEmpty();
		sb.append("<success>").append(ok).append("</success>");
		sb.append(section("authentification", login, login?"OK":"Neplatné číslo zákazníka nebo heslo"));
		if(login)
			sb.append(section("importKey", key, key?"OK":"Neplatný importní klíč"));
		if(key)
			sb.append(section("pairs", pairs.isEmpty(), pairs.isEmpty()?"OK":pairs));
		if(ok)
		{
			String id="MS"+Http.digits(q.get("kod_zasilky")+"|"+q.get("pocet_kusu")+"|"+q.get("psc_kam")+"|"+serial.incrementAndGet(), 8);
			sb.append("<ids>").append(id).append("</ids>");
		}
		Http.send(ex, 200, "text/xml; charset=utf-8", sb.append("</response>").toString());
	}

	/** What the shipment lacks, or "". */
	private static String missing(Map<String, String> q)
	{
		StringBuilder sb=new StringBuilder();
		for(String side:new String[]{"odkud", "kam"})
		{
			if(Http.empty(q.get("firma_"+side)) && Http.empty(q.get("kontaktni_osoba_"+side)))
				sb.append("Chybí název: firma_").append(side).append("; ");
			for(String f:ADDRESS)
				if(Http.empty(q.get(String.format(f, side))))
					sb.append("Chybí údaj: ").append(String.format(f, side)).append("; ");
		}
		if(!q.getOrDefault("pocet_kusu", "").matches("[1-9]\\d*"))
			sb.append("Neplatný počet kusů; ");
		if("1".equals(q.get("dobirka")) && Http.empty(q.get("dobirka_castka")))
			sb.append("Chybí částka dobírky; ");
		return sb.toString().trim();
	}

	private static String section(String name, boolean ok, String zprava)
	{
		return "<"+name+"><success>"+ok+"</success><zprava>"+Http.xml(zprava)+"</zprava></"+name+">";
	}
}
