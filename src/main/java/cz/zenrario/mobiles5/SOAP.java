/*
 * Wraps ksoap2 calls: execute builds or takes a serialization envelope, sends it, turns faults and
 * empty replies into exceptions and returns the first child of the response body. The get helpers
 * read one named property from a response object, accepting either an already typed value or a
 * SoapPrimitive whose text is converted. They fall back to a default when the object or property
 * is missing.
 */
package cz.zenrario.mobiles5;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SOAP {
	public static SoapObject execute(HttpTransportSE transport, SoapObject request, String url) throws Exception{
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

	    // The envelope uses SOAP 1.1 with dotNet mode on, and null properties are left out of the
	    // request.
	    envelope.skipNullProperties = true;
	    envelope.implicitTypes = true;
	    envelope.dotNet = true;
	    
	    envelope.setOutputSoapObject(request);
	    
		return execute(transport, envelope, url);
	}
	
	public static SoapObject execute(HttpTransportSE transport, SoapSerializationEnvelope envelope, String url) throws Exception{
		return execute(transport, envelope, url, null);
	}
	
	public static SoapObject execute(HttpTransportSE transport, SoapSerializationEnvelope envelope, String url, List<HeaderProperty> headerList) throws Exception{
	    // The url argument is passed to call() as its SOAP action; the endpoint address comes from
	    // the transport itself.
	    if(headerList==null)
	    	transport.call(url, envelope);
	    else
	    	transport.call(url, envelope, headerList);
	    
	    Object response = envelope.bodyIn;
	    if (response instanceof SoapFault) throw new Exception(((SoapFault)response).toString());

	    SoapObject result = (SoapObject) response;
	    // A body with no properties is an error, so callers always get a non-null object; a first
	    // property that is not a SoapObject makes the cast throw ClassCastException.
	    if(result == null || result.getPropertyCount()==0)
	        throw new Exception("No return value in " + url);

	    return (SoapObject) result.getProperty(0);
	}

	public static boolean getBool(SoapObject so, final String propName){
	    boolean res = false;
	    if (so != null && so.hasProperty(propName)){
	        Object value = so.getProperty(propName);
	        if((value instanceof Boolean)){
	        	res = (Boolean)value;
	        }else if (value instanceof SoapPrimitive){
	            SoapPrimitive soValue = (SoapPrimitive) value;
		        String sValue = soValue.toString();
		        // Boolean parsing yields true only for "true" in any letter case; any other text
		        // gives false.
		        if(sValue != null)
		        	res = new Boolean(sValue);
	        }
	    }
	    return res;
    }

	public static int getInt(SoapObject so, final String propName){
	    int res = 0;
	    if (so != null && so.hasProperty(propName)){
	        Object value = so.getProperty(propName);
	        if((value instanceof Integer)){
	        	res = (Integer)value;
	        }else if (value instanceof SoapPrimitive){
	            SoapPrimitive soValue = (SoapPrimitive) value;
		        String sValue = soValue.toString();
		        // Non-numeric text makes Integer.parseInt throw NumberFormatException out of this
		        // method.
		        if(sValue != null)
		        	res = Integer.parseInt(sValue);
	        }
	    }
	    return res;
    }

	public static String getString(SoapObject so, final String propName){
	    String res = null;
	    if (so != null && so.hasProperty(propName)){
	        Object value = so.getProperty(propName);
	        if (value instanceof String){
	            res = (String) value;
	        }else if (value instanceof SoapPrimitive){
	            SoapPrimitive soapPrimitive = (SoapPrimitive) value;
	            res = soapPrimitive.toString();
	        }
	    }
	    // Never returns null: a missing property, or a value of another type, gives "".
	    return res == null ? "" : res;
    }

	public static ArrayList<String> getStringArray(SoapObject so, final String propName){
		ArrayList<String> lst = new ArrayList<String>();
	    if(so == null || !so.hasProperty(propName)) return lst;
	    
	    Object result = so.getProperty(propName);
	    // A Vector keeps each non-null element's text, a nested SoapObject keeps only children
	    // that are AttributeContainer instances, and any other value type gives an empty list.
	    if(result instanceof Vector){
	        Vector<?> objs = (Vector<?>)result;           
		    for (int i=0; i< objs.size();i++) {
		    	Object ooo = objs.get(i);
		    	if(ooo != null)
		    		lst.add(ooo.toString());
		    }
	    }else if (result instanceof SoapObject){
		    SoapObject r = (SoapObject) result;
		    for(int i=0; i < r.getPropertyCount();i++) {
		    	Object ooo = r.getProperty(i);
		    	if(ooo == null || !(ooo instanceof AttributeContainer)) continue;
		    	lst.add(((AttributeContainer)r.getProperty(i)).toString());
		    }
	    }
	    return lst;
    }
}
