// Stand-in for the ksoap2 library (org.ksoap2), written for this project from the app's calls.
package org.ksoap2;

import java.io.IOException;

/** A SOAP 1.1 Fault read from a reply; it is put into SoapEnvelope.bodyIn. */
public class SoapFault extends IOException {
	public String faultcode;
	public String faultstring;
	public String faultactor;
	public Object detail;

	@Override
	public String toString() {
		return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "' faultactor: '" + faultactor + "' detail: " + detail;
	}
}
