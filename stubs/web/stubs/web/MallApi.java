// Stand-in for the Mall marketplace's label service (GET <base>/<order>[?packageCount=N], answer
// ZPL), as TaskParcelOnline (typ 26) calls it. For an order number it answers one label per
// package with the parcel number after "Číslo zásilky:", the number made from the order; an empty
// or malformed order number gets 404.
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

class MallApi implements HttpHandler
{
	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		String order=ex.getRequestURI().getPath().substring("/mall/".length());
		String cnt=Http.query(ex).getOrDefault("packageCount", "1");
		if(!order.matches("[A-Za-z0-9-]{1,30}") || !cnt.matches("[1-9]\\d?"))
		{
			Http.send(ex, 404, "text/plain; charset=utf-8", "Order not found");
			return;
		}
		int count=Integer.parseInt(cnt);
		String no="ML"+Http.digits(order, 10);
		StringBuilder sb=new StringBuilder();
		for(int i=1; i<=count; i++)
			sb.append("^XA^CI28^FO30,30^A0N,40,40^FDMall^FS^FO30,90^A0N,30,30^FDObjednávka: ").append(order)
				.append("^FS^FO30,130^A0N,30,30^FDČíslo zásilky: ").append(no).append("^FS^FO30,170^A0N,30,30^FDBalík ").append(i).append("/").append(count)
				.append("^FS^FO30,220^BY3^BCN,120,Y,N,N^FD").append(no).append("^FS^XZ\n");
		Http.send(ex, 200, "text/plain; charset=utf-8", sb.toString());
	}
}
