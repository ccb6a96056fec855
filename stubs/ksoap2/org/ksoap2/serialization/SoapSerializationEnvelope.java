// Stand-in for the ksoap2 library (org.ksoap2), written for this project from the app's calls.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes the SoapObject set by setOutputSoapObject, with its String, Integer, Long, Boolean,
 * SoapObject and KvmSerializable values (Float etc. through MarshalFloat), and reads the reply
 * Body into SoapObject (complex or empty element), SoapPrimitive (text leaf), Vector (SOAP-ENC
 * array), the simple types named by an xsi:type, or a SoapFault.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	/** Body element unprefixed with its namespace as the default one (xmlns="..."). */
	public boolean dotNet;
	/** No xsi:type attributes are written. */
	public boolean implicitTypes;
	/** Properties whose value is null are left out instead of written as xsi:null. */
	public boolean skipNullProperties;
	/** The body element gets id="o0" and c:root="1". */
	protected boolean addAdornments = true;

	private final Hashtable<Class<?>, String[]> classToQName = new Hashtable<Class<?>, String[]>();
	private final Hashtable<Class<?>, MarshalFloat> classToMarshal = new Hashtable<Class<?>, MarshalFloat>();
	private final Hashtable<String, MarshalFloat> typeToMarshal = new Hashtable<String, MarshalFloat>();
	private final Hashtable<Object, Object> properties = new Hashtable<Object, Object>();

	public SoapSerializationEnvelope(int version) {
		super(version);
		addMapping(xsd, "string", String.class);
		addMapping(xsd, "int", Integer.class);
		addMapping(xsd, "long", Long.class);
		addMapping(xsd, "boolean", Boolean.class);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public void setAddAdornments(boolean addAdornments) {
		this.addAdornments = addAdornments;
	}

	/** The type name written in xsi:type for values of that class when types are written. */
	public void addMapping(String namespace, String name, Class<?> clazz) {
		classToQName.put(clazz, new String[] {namespace, name});
	}

	void addMapping(String namespace, String name, Class<?> clazz, MarshalFloat marshal) {
		addMapping(namespace, name, clazz);
		classToMarshal.put(clazz, marshal);
		typeToMarshal.put(namespace + ":" + name, marshal);
	}

	@Override
	public void writeBody(XmlSerializer writer) throws IOException {
		if (bodyOut == null)
			return;
		SoapObject body = (SoapObject) bodyOut;
		String namespace = dotNet ? "" : body.namespace;
		writer.startTag(namespace, body.name);
		if (dotNet)
			writer.attribute(null, "xmlns", body.namespace);
		if (addAdornments) {
			writer.attribute(null, "id", "o0");
			writer.attribute(enc, "root", "1");
		}
		writeElement(writer, body);
		writer.endTag(namespace, body.name);
	}

	/** Writes the attributes and content of the element of one property value. */
	protected void writeProperty(XmlSerializer writer, Object obj, PropertyInfo type) throws IOException {
		if (obj == null || obj == SoapPrimitive.NullNilElement) {
			writer.attribute(xsi, version >= VER12 ? "nil" : "null", "true");
			return;
		}
		if (!implicitTypes) {
			String[] qName = obj instanceof SoapObject ? new String[] {((SoapObject) obj).namespace, ((SoapObject) obj).name} : classToQName.get(obj.getClass());
			if (qName != null)
				writer.attribute(xsi, "type", writer.getPrefix(qName[0], true) + ":" + qName[1]);
		}
		writeElement(writer, obj);
	}

	private void writeElement(XmlSerializer writer, Object value) throws IOException {
		MarshalFloat marshal = classToMarshal.get(value.getClass());
		if (marshal != null) {
			marshal.writeInstance(writer, value);
		} else if (value instanceof SoapObject) {
			SoapObject so = (SoapObject) value;
			for (int i = 0; i < so.values.size(); i++) {
				PropertyInfo info = new PropertyInfo();
				info.name = so.names.get(i);
				info.type = so.values.get(i) == null ? Object.class : so.values.get(i).getClass();
				writeChild(writer, so.values.get(i), info);
			}
		} else if (value instanceof KvmSerializable) {
			KvmSerializable kvm = (KvmSerializable) value;
			if (kvm.getInnerText() != null)
				writer.text(kvm.getInnerText());
			for (int i = 0; i < kvm.getPropertyCount(); i++) {
				PropertyInfo info = new PropertyInfo();
				kvm.getPropertyInfo(i, properties, info);
				writeChild(writer, kvm.getProperty(i), info);
			}
		} else if (value instanceof String || value instanceof Integer || value instanceof Long || value instanceof Boolean || value instanceof SoapPrimitive) {
			writer.text(value.toString());
		} else {
			throw new RuntimeException("Cannot serialize: " + value);
		}
	}

	private void writeChild(XmlSerializer writer, Object value, PropertyInfo info) throws IOException {
		if (value == null && skipNullProperties)
			return;
		writer.startTag(null, info.name);
		writeProperty(writer, value, info);
		writer.endTag(null, info.name);
	}

	@Override
	protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		bodyIn = null;
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			boolean fault = env.equals(parser.getNamespace()) && "Fault".equals(parser.getName());
			boolean root = "1".equals(parser.getAttributeValue(enc, "root"));
			Object node = read(parser);
			if (fault)
				node = fault(node);
			if (bodyIn == null || root)
				bodyIn = node;
		}
	}

	/** Reads the element at the parser's start tag up to its end tag. */
	private Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
		String namespace = parser.getNamespace();
		String name = parser.getName();
		String nil = parser.getAttributeValue(xsi, "nil");
		if (nil == null)
			nil = parser.getAttributeValue(xsi, "null");
		String type = parser.getAttributeValue(xsi, "type");
		String typeNamespace = null;
		if (type != null) {
			int cut = type.indexOf(':');
			typeNamespace = parser.getNamespace(cut < 0 ? "" : type.substring(0, cut));
			type = type.substring(cut + 1);
		}
		Vector<Object> array = parser.getAttributeValue(enc, "arrayType") != null ? new Vector<Object>() : null;
		SoapObject complex = null;
		StringBuilder text = null;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.TEXT) {
				if (text == null)
					text = new StringBuilder();
				text.append(parser.getText());
			} else if (parser.getEventType() == XmlPullParser.START_TAG) {
				String child = parser.getName();
				Object value = read(parser);
				if (array != null) {
					array.add(value);
				} else {
					if (complex == null)
						complex = new SoapObject(namespace, name);
					complex.addProperty(child, value);
				}
			}
		}
		if ("true".equals(nil) || "1".equals(nil))
			return null;
		if (array != null)
			return array;
		if (complex != null)
			return complex;
		String s = text == null ? "" : text.toString();
		if (xsd.equals(typeNamespace)) {
			if (type.equals("string"))
				return s;
			if (type.equals("int"))
				return Integer.valueOf(s.trim());
			if (type.equals("long"))
				return Long.valueOf(s.trim());
			if (type.equals("boolean"))
				return Boolean.valueOf(s.trim().equals("1") || s.trim().equalsIgnoreCase("true"));
			MarshalFloat marshal = typeToMarshal.get(typeNamespace + ":" + type);
			if (marshal != null)
				return marshal.readInstance(s.trim(), type);
		}
		// An element with neither children nor text is an empty complex element.
		return text != null ? new SoapPrimitive(namespace, name, s) : new SoapObject(namespace, name);
	}

	private static SoapFault fault(Object node) {
		SoapFault fault = new SoapFault();
		if (node instanceof SoapObject) {
			SoapObject so = (SoapObject) node;
			fault.faultcode = so.hasProperty("faultcode") ? String.valueOf(so.getProperty("faultcode")) : null;
			fault.faultstring = so.hasProperty("faultstring") ? String.valueOf(so.getProperty("faultstring")) : null;
			fault.faultactor = so.hasProperty("faultactor") ? String.valueOf(so.getProperty("faultactor")) : null;
			fault.detail = so.hasProperty("detail") ? so.getProperty("detail") : null;
		}
		return fault;
	}
}
