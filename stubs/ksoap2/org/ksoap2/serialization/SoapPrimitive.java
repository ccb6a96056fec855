// Stand-in for the ksoap2 library (org.ksoap2), written for this project from the app's calls.
package org.ksoap2.serialization;

/** A text leaf of a reply; toString() gives the text. */
public class SoapPrimitive extends AttributeContainer {
	/** A property value written as an element with xsi:null (SOAP 1.1) or xsi:nil="true". */
	public static final Object NullNilElement = new Object();

	final String namespace;
	final String name;
	final String value;

	SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
