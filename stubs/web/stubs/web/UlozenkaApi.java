// Stand-in for the Ulozenka consignment API (POST <base>/v3/consignments, JSON, headers X-Shop and
// X-Key), as TaskParcelOnline (typ 7) calls it. It checks the shop's key, the transport service and
// destination branch, the recipient and the parcel count, and answers 201 with the consignment
// (data[0]: id, parcel count, parcel numbers and ZPL labels made from the shipment), or the error
// list ({"errors":[{"code":..,"description":..}]}) with 401 or 422.
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

class UlozenkaApi implements HttpHandler
{
	/** X-Shop, X-Key */
	private static final String[][] SHOPS={{"12", "klic-ulozenka"}};
	/** transport services the stand-in knows */
	private static final int[] SERVICES={1, 2, 5, 7};

	private final AtomicInteger serial=new AtomicInteger();

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		if(!ex.getRequestURI().getPath().endsWith("/v3/consignments") || !"POST".equals(ex.getRequestMethod()))
		{
			Http.send(ex, 404, "application/json", errors(404, "Not found"));
			return;
		}
		boolean shop=false;
		for(String[] s:SHOPS)
			shop|=s[0].equals(ex.getRequestHeaders().getFirst("X-Shop")) && s[1].equals(ex.getRequestHeaders().getFirst("X-Key"));
		if(!shop)
		{
			Http.send(ex, 401, "application/json", errors(401, "Invalid X-Shop or X-Key"));
			return;
		}
		try
		{
			JSONObject req=new JSONObject(Http.body(ex));
			int service=req.getInt("transport_service_id");
			boolean known=false;
			for(int s:SERVICES)
				known|=s==service;
			if(!known)
				throw new IllegalArgumentException("Unknown transport_service_id "+service);
			if(req.getInt("destination_branch_id")<=0)
				throw new IllegalArgumentException("Invalid destination_branch_id");
			int count=req.getInt("parcel_count");
			if(count<1)
				throw new IllegalArgumentException("parcel_count must be at least 1");
			if(Http.empty(req.optString("customer_surname")) && Http.empty(req.optString("company_name")))
				throw new IllegalArgumentException("customer_surname or company_name is required");
			if(req.has("cash_on_delivery") && Http.empty(req.optString("currency")))
				throw new IllegalArgumentException("currency is required with cash_on_delivery");

			String name=Http.empty(req.optString("company_name"))?req.optString("customer_name")+" "+req.optString("customer_surname"):req.optString("company_name");
			long id=Long.parseLong("5"+Http.digits(req.optString("order_number")+"|"+count+"|"+req.optString("address_zip")+"|"+serial.incrementAndGet(), 8));
			StringBuilder parcels=new StringBuilder(), labels=new StringBuilder();
			for(int i=1; i<=count; i++)
			{
				String no=String.format("%d%03d", id, i);
				parcels.append(i>1?",":"").append("{\"parcel_number\":").append(Http.json(no)).append("}");
				labels.append(Http.zpl("Ulozenka", no, i, count, name, req.optString("address_street"), req.optString("address_zip"), req.optString("address_town"), req.optString("address_state")));
			}
			Http.send(ex, 201, "application/json", "{\"code\":201,\"errors\":[],\"data\":[{\"id\":"+id+",\"parcel_count\":"+count
				+",\"destination_branch_id\":"+req.getInt("destination_branch_id")+",\"parcels\":["+parcels+"],\"labels\":"+Http.json(labels.toString())+"}]}");
		}
		catch(Exception e)
		{
			Http.send(ex, 422, "application/json", errors(422, e.getMessage()));
		}
	}

	private static String errors(int code, String description)
	{
		return "{\"code\":"+code+",\"errors\":[{\"code\":"+code+",\"description\":"+Http.json(description)+"}],\"data\":null}";
	}
}
