/*
 * Builds a SOAP 1.1 request whose Body holds the normal body content, then an encoded array of
 * service entries written as separately identified elements. The constructor turns off implicit
 * types and adornments, registers float marshalling and keeps the service list. write emits Header
 * and Body, then an Array of Item references to id2 onward, then one svcData element per entry
 * carrying the matching id. writeProperty adds href="#id1" to any property named services, so that
 * property, the array id and the entry ids must stay in step.
 */
package cz.zenrario.mobiles5;

import java.io.IOException;

import org.ksoap2.serialization.MarshalFloat;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlSerializer;

class GLSSoapSerializationEnvelope extends SoapSerializationEnvelope
{

	public GLSSoapSerializationEnvelope(GLSsvcDataArray _svcArr)
	{
		super(VER11 );
		// With implicit types off, ksoap2 writes an xsi:type attribute for each property.
		implicitTypes = false;		
		setAddAdornments(false);
	   
		MarshalFloat marshalFloat = new MarshalFloat();
		// Registering MarshalFloat lets float, double and BigDecimal values in the body be
		// serialized.
		marshalFloat.register(this);
		
		arrSvc = _svcArr;
	}

	@Override
	public void write	(
			  XmlSerializer writer
			)
			throws IOException 
	{
		writer.setPrefix( "soap", env);
		writer.setPrefix( "soapenc", enc);
		writer.setPrefix( "tns", tns);		
		writer.setPrefix( "types", types);		
		writer.setPrefix( "xsi", xsi);
		writer.setPrefix( "xsd", xsd);
		
		// Start tags
		writer.startTag( env, "Envelope" );		
		 
		writer.startTag( env, "Header" );
		writeHeader(writer);
		writer.endTag( env, "Header" );
		
		writer.startTag( env, "Body" );
		// Body stays open here so the array and entries that follow become its children.
		writeBody(writer);
		
		writer.startTag( enc, "Array" );
		writer.attribute("", "id", "id1");
		// Three entries give "tns:svcData[3]", and a null list gives "tns:svcData[0]".
		writer.attribute(enc, "arrayType", String.format("tns:svcData[%d]", arrSvc == null ? 0 : arrSvc.size()) );
		
		if( arrSvc != null && arrSvc.size() > 0 )
		{
			for (int i = 0; i < arrSvc.size(); i++) 
			{
				writer.startTag( "", "Item" );
				// Numbering starts at 2 because id1 belongs to the array, so entry 0 points to
				// "#id2".
				writer.attribute("", "href", String.format("#id%d", i + 2) );
				writer.endTag( "", "Item" );
			} 
		}
		writer.endTag( enc, "Array" );
		
		if( arrSvc != null && arrSvc.size() > 0 )
		{
			for (int i = 0; i < arrSvc.size(); i++) 
			{
				writer.startTag( tns, "svcData" );
				// This id must match the Item href written for the same index.
				writer.attribute("", "id", String.format("id%d", i + 2) );
				writer.attribute(xsi, "type", "tns:svcData" );
				
				writer.startTag( "", "code" );
				writer.attribute(xsi, "type", "xsd:string" );
				writer.text(arrSvc.get(i).code);
				writer.endTag( "", "code" );				
				
				writer.startTag( "", "info" );
				writer.attribute(xsi, "type", "xsd:string" );
				writer.text(arrSvc.get(i).info);
				writer.endTag( "", "info" );				
				
				writer.endTag( tns, "svcData" );
			}
		}
		
		writer.endTag( env, "Body" );
		writer.endTag( env, "Envelope" );
	} 

	@Override
	protected void writeProperty(
			XmlSerializer writer,
			Object obj,
			PropertyInfo type
	)
	throws IOException 
	{
		if (obj == null || obj == SoapPrimitive.NullNilElement) 
		{
			// version is always VER11 for this envelope, so the attribute written is xsi:null.
			writer.attribute(xsi, version >= VER12 ? "nil" : "null", "true");
		}
		else			  
		{
			// The name match ignores case, so "Services" also gets the reference to the array.
			if( type.name.equalsIgnoreCase("services")) 
			{
				writer.attribute("", "href", "#id1");
			}
			super.writeProperty(writer, obj, type);
		}
	}
				
	/**
	 * Namespace URIs bound to the tns and types prefixes in write.
	 */
	public String tns = "http://online.gls-czech.com/soap/ApplicationServices";
	public String types = "http://online.gls-czech.com/soap/ApplicationServices/encodedTypes";	
	/**
	 * May be null, which write treats as an empty list.
	 */
	GLSsvcDataArray arrSvc;
	
}
