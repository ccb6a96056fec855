// Stand-in for the ksoap2 library (org.ksoap2), written for this project from the app's calls.
package org.ksoap2.serialization;

import java.io.IOException;
import java.math.BigDecimal;

import org.xmlpull.v1.XmlSerializer;

/**
 * Lets an envelope write Float, Double and BigDecimal values and read xsd:float, xsd:double and
 * xsd:decimal leaves; without it such values cannot be serialized.
 */
public class MarshalFloat {
	public void register(SoapSerializationEnvelope envelope) {
		envelope.addMapping(envelope.xsd, "float", Float.class, this);
		envelope.addMapping(envelope.xsd, "double", Double.class, this);
		envelope.addMapping(envelope.xsd, "decimal", BigDecimal.class, this);
	}

	void writeInstance(XmlSerializer writer, Object value) throws IOException {
		writer.text(value.toString());
	}

	Object readInstance(String text, String type) {
		if (type.equals("float"))
			return Float.valueOf(text);
		if (type.equals("double"))
			return Double.valueOf(text);
		return new BigDecimal(text);
	}
}
