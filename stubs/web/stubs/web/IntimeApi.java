// Stand-in for the INTIME courier's XML import (POST to the URL in CiselnaRadaBaliku, request
// name="import_article"), as TaskParcelOnline (typ 6) calls it. It checks the login (auth) and the
// receiver's address, and answers status/code and article/code with one barcode and one ZPL label
// per package (package_count), or the error message in status/message or article/error.
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;

class IntimeApi implements HttpHandler
{
	/** username, password */
	private static final String[][] USERS={{"intime", "heslo-intime"}};
	private static final String[] RECEIVER={"name", "street", "city", "postal_code", "state"};

	private final AtomicInteger serial=new AtomicInteger();

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		String status, article="";
		try
		{
			Element req=Http.parseXml(Http.body(ex)).getDocumentElement();
			Element auth=Http.find(req, "auth");
			boolean login=false;
			for(String[] u:USERS)
				login|=auth!=null && u[0].equals(auth.getAttribute("username")) && u[1].equals(auth.getAttribute("password"));
			if(!"import_article".equals(req.getAttribute("name")))
				status=status(2, "Unknown request");
			else if(!login)
				status=status(1, "Authentication failed");
			else
			{
				status=status(0, "OK");
				article=article(Http.find(req, "article"));
			}
		}
		catch(Exception e)
		{
			status=status(3, "Invalid request: "+e.getMessage());
		}
		Http.send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><response>"+status+article+"</response>");
	}

	private String article(Element a)
	{
		Element r=a==null?null:Http.find(a, "receiver");
		for(String f:RECEIVER)
			if(r==null || Http.text(r, f).isEmpty())
				return "<article><code>10</code><error>Missing receiver "+f+"</error></article>";
		int count=Integer.parseInt("0"+Http.text(a, "package_count"));
		if(count<1)
			return "<article><code>11</code><error>Invalid package_count</error></article>";
		String base="8"+Http.digits(Http.text(a, "reference_number")+"|"+count+"|"+Http.text(r, "postal_code")+"|"+serial.incrementAndGet(), 8);
		StringBuilder sb=new StringBuilder("<article><code>0</code><id>"+base+"</id>");
		for(int i=1; i<=count; i++)
		{
			String no=String.format("%s%02d", base, i);
			no+=Http.gs1Check(no);
			sb.append("<package><barcode>").append(no).append("</barcode><zpl>")
				.append(Http.xml(Http.zpl("INTIME", no, i, count, Http.text(r, "name"), Http.text(r, "street"), Http.text(r, "postal_code"), Http.text(r, "city"), Http.text(r, "state"))))
				.append("</zpl></package>");
		}
		return sb.append("</article>").toString();
	}

	private static String status(int code, String message)
	{
		return "<status><code>"+code+"</code><message>"+Http.xml(message)+"</message></status>";
	}
}
