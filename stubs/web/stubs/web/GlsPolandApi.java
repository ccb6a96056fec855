// Stand-in for the GLS Poland ADE web API (SOAP 1.1 at
// https://adeplus.gls-poland.com/adeplus/pm1/ade_webapi2.php), as TaskParcelOnline calls it through
// ksoap2: adeLogin, adePreparingBox_Insert, adePreparingBox_GetConsignLabels,
// adePreparingBox_GetConsign and adeLogout. It keeps the sessions and prepared consignments, gives
// each parcel a number and a ZPL label made from the consignment, and answers a SOAP fault for a bad
// login, an unknown session or consignment, a missing recipient address or no parcels.
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class GlsPolandApi implements HttpHandler
{
	static final String PATH="/adeplus/pm1/ade_webapi2.php";

	/** user name, password */
	private static final String[][] USERS={{"glspl", "heslo-gls"}};
	private static final String[] RECIPIENT={"rname1", "rstreet", "rcity", "rzipcode", "rcountry"};

	private final Map<String, String> sessions=new ConcurrentHashMap<>();
	private final Map<Integer, Element> consigns=new ConcurrentHashMap<>();
	private final AtomicInteger nextId=new AtomicInteger(1000);

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		String ns="", method="";
		try
		{
			Element body=Http.find(Http.parseXml(Http.body(ex)).getDocumentElement(), "Body");
			Element call=firstChild(body);
			ns=call.getNamespaceURI()==null?"":call.getNamespaceURI();
			method=call.getLocalName();
			String ret=call(method, call);
			Http.send(ex, 200, "text/xml; charset=utf-8", envelope("<ns1:"+method+"Response xmlns:ns1=\""+Http.xml(ns)+"\"><return>"+ret+"</return></ns1:"+method+"Response>"));
		}
		catch(Exception e)
		{
			Http.send(ex, 500, "text/xml; charset=utf-8", envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>"+Http.xml(e.getMessage())+"</faultstring></SOAP-ENV:Fault>"));
		}
	}

	private String call(String method, Element call) throws Exception
	{
		if(method.equals("adeLogin"))
		{
			for(String[] u:USERS)
			{
				if(u[0].equals(Http.text(call, "user_name")) && u[1].equals(Http.text(call, "user_password")))
				{
					String session=UUID.randomUUID().toString().replace("-", "");
					sessions.put(session, u[0]);
					return "<session>"+session+"</session>";
				}
			}
			throw new Exception("err_user_webapi_auth_error");
		}
		String session=Http.text(call, "session");
		if(!sessions.containsKey(session))
			throw new Exception("err_sess_not_found");
		switch(method)
		{
			case "adeLogout":
				sessions.remove(session);
				return "<session>"+session+"</session>";
			case "adePreparingBox_Insert":
			{
				Element c=Http.find(call, "consign_prep_data");
				if(c==null)
					throw new Exception("err_cons_data_empty");
				for(String f:RECIPIENT)
					if(Http.text(c, f).isEmpty())
						throw new Exception("err_cons_"+f+"_empty");
				if(parcels(c).isEmpty())
					throw new Exception("err_cons_parcels_empty");
				Element srv=Http.find(c, "srv_bool");
				if(srv!=null && "true".equals(Http.text(srv, "cod")) && !(Double.parseDouble("0"+Http.text(srv, "cod_amount"))>0))
					throw new Exception("err_cons_cod_amount_invalid");
				int id=nextId.incrementAndGet();
				consigns.put(id, c);
				return "<id>"+id+"</id>";
			}
			case "adePreparingBox_GetConsignLabels":
			{
				Element c=consign(call);
				if(!Http.text(call, "mode").startsWith("roll_160x100"))
					throw new Exception("err_mode_not_supported");
				List<String> numbers=numbers(call, c);
				StringBuilder zpl=new StringBuilder();
				for(int i=0; i<numbers.size(); i++)
					zpl.append(Http.zpl("GLS Poland", numbers.get(i), i+1, numbers.size(), Http.text(c, "rname1"), Http.text(c, "rstreet"), Http.text(c, "rzipcode"), Http.text(c, "rcity"), Http.text(c, "rcountry")));
				return "<labels>"+Base64.getEncoder().encodeToString(zpl.toString().getBytes(StandardCharsets.UTF_8))+"</labels>";
			}
			case "adePreparingBox_GetConsign":
			{
				Element c=consign(call);
				List<String> numbers=numbers(call, c);
				List<Element> ps=parcels(c);
				StringBuilder sb=new StringBuilder();
				for(String f:RECIPIENT)
					sb.append("<").append(f).append(">").append(Http.xml(Http.text(c, f))).append("</").append(f).append(">");
				sb.append("<parcels>");
				for(int i=0; i<numbers.size(); i++)
					sb.append("<items><number>").append(numbers.get(i)).append("</number><weight>").append(Http.xml(Http.text(ps.get(i), "weight"))).append("</weight></items>");
				return sb.append("</parcels>").toString();
			}
		}
		throw new Exception("err_method_unknown: "+method);
	}

	private Element consign(Element call) throws Exception
	{
		Element c=consigns.get(Integer.parseInt("0"+Http.text(call, "id")));
		if(c==null)
			throw new Exception("err_cons_not_found");
		return c;
	}

	/** Parcel numbers: 9, the consignment id, the parcel's index and a check digit. */
	private static List<String> numbers(Element call, Element c)
	{
		List<String> ret=new ArrayList<>();
		int n=parcels(c).size();
		for(int i=1; i<=n; i++)
		{
			String s=String.format("9%06d%04d", Integer.parseInt(Http.text(call, "id"))%1000000, i);
			ret.add(s+Http.gs1Check(s));
		}
		return ret;
	}

	private static List<Element> parcels(Element c)
	{
		List<Element> ret=new ArrayList<>();
		Element ps=Http.find(c, "parcels");
		if(ps!=null)
			for(Node n=ps.getFirstChild(); n!=null; n=n.getNextSibling())
				if(n instanceof Element)
					ret.add((Element)n);
		return ret;
	}

	private static Element firstChild(Element e) throws Exception
	{
		for(Node n=e.getFirstChild(); n!=null; n=n.getNextSibling())
			if(n instanceof Element)
				return (Element)n;
		throw new Exception("err_no_request");
	}

	private static String envelope(String body)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"+body+"</SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}
}
