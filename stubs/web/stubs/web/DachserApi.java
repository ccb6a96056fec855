// Stand-in for the Dachser label API (POST https://api-gateway.dachser.com/rest/v2/labels, JSON),
// as TaskParcelOnline calls it. It checks the X-API-Key, the division and product, the forwarder
// branch and the consignor's and consignee's addresses, then answers one SSCC per package asked
// for ("count") with a ZPL label for each; errors come back as {"message": ...} with 401 or 400.
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

class DachserApi implements HttpHandler
{
	static final String PATH="/rest/v2/labels";

	private static final String[] API_KEYS={"dachser-key"};
	/** GS1 company prefix of the SSCCs */
	private static final String PREFIX="859400";
	private static final String PRODUCTS_T="ABVZHSREWYX", PRODUCTS_F="NEQXSIL";

	private final AtomicInteger serial=new AtomicInteger();

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		String key=ex.getRequestHeaders().getFirst("X-API-Key");
		if(key==null || !Arrays.asList(API_KEYS).contains(key))
		{
			Http.send(ex, 401, "application/json", "{\"message\":\"Invalid API key\"}");
			return;
		}
		try
		{
			JSONObject req=new JSONObject(Http.body(ex));
			int count=Integer.parseInt(req.getString("count"));
			JSONObject shp=req.getJSONObject("shipment");
			String division=shp.optString("division"), product=shp.optString("product");
			if(!(division.equals("T") && PRODUCTS_T.contains(product) || division.equals("F") && PRODUCTS_F.contains(product)) || product.length()!=1)
				throw new IllegalArgumentException("Unknown product '"+product+"' for division '"+division+"'");
			if(shp.getJSONObject("forwarder").optString("id").isEmpty())
				throw new IllegalArgumentException("forwarder.id is required");
			if(count<1)
				throw new IllegalArgumentException("count must be at least 1");
			address(shp, "consignor");
			JSONObject to=address(shp, "consignee");
			JSONObject ai=to.getJSONObject("addressInformation");

			StringBuilder ssccs=new StringBuilder(), labels=new StringBuilder();
			for(int i=1; i<=count; i++)
			{
				String s="0"+PREFIX+String.format("%010d", serial.incrementAndGet()+Long.parseLong(Http.digits(shp.toString(), 6))*1000);
				String sscc=s+Http.gs1Check(s);
				ssccs.append(i>1?",":"").append('"').append(sscc).append('"');
				labels.append(Http.zpl("DACHSER", sscc, i, count, to.getJSONArray("names").getString(0), ai.getJSONArray("streets").getString(0), ai.getString("postalCode"), ai.getString("city"), ai.getString("countryCode")));
			}
			Http.send(ex, 200, "application/json", "{\"ssccs\":["+ssccs+"],\"labels\":"+Http.json(labels.toString())+",\"format\":\"Z\"}");
		}
		catch(Exception e)
		{
			Http.send(ex, 400, "application/json", "{\"message\":"+Http.json(e.getMessage())+"}");
		}
	}

	/** The party's address; each part is required. */
	private static JSONObject address(JSONObject shp, String party)
	{
		JSONObject p=shp.optJSONObject(party);
		JSONObject ai=p==null?null:p.optJSONObject("addressInformation");
		if(p==null || ai==null || p.optJSONArray("names")==null || Http.empty(p.optJSONArray("names").optString(0)))
			throw new IllegalArgumentException(party+": name is required");
		for(String f:new String[]{"city", "postalCode", "countryCode"})
			if(Http.empty(ai.optString(f)))
				throw new IllegalArgumentException(party+".addressInformation."+f+" is required");
		if(ai.optJSONArray("streets")==null || Http.empty(ai.optJSONArray("streets").optString(0)))
			throw new IllegalArgumentException(party+".addressInformation.streets is required");
		return p;
	}
}
