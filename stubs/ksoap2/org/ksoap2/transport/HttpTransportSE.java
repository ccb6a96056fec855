// Stand-in for the ksoap2 library (org.ksoap2), written for this project from the app's calls.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import android.util.Xml;

/**
 * POSTs an envelope over HTTP(S) to one URL and reads the reply into the envelope's bodyIn. A
 * non-200 reply that is not XML (an XML one carries a Fault) throws an IOException.
 */
public class HttpTransportSE {
	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		call(soapAction, envelope, null);
	}

	/**
	 * Returns nothing here, unlike ksoap2, whose method of this signature returns the reply's HTTP
	 * headers.
	 */
	public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers) throws IOException, XmlPullParserException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		XmlSerializer writer = Xml.newSerializer();
		writer.setOutput(request, "UTF-8");
		envelope.write(writer);
		writer.flush();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Set here for SOAP 1.2 too, and null passes unchanged; ksoap2 omits SOAPAction for
			// SOAP 1.2 and sends an empty quoted action for null.
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setRequestProperty("Content-Type", envelope.version >= SoapEnvelope.VER12 ? "application/soap+xml;charset=utf-8" : "text/xml;charset=utf-8");
			if (headers != null)
				for (HeaderProperty h : headers)
					connection.setRequestProperty(h.getKey(), h.getValue());
			connection.setFixedLengthStreamingMode(request.size());
			try (OutputStream os = connection.getOutputStream()) {
				request.writeTo(os);
			}
			int status = connection.getResponseCode();
			String type = connection.getContentType();
			InputStream is = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (status != 200 && (is == null || type == null || !type.contains("xml")))
				throw new IOException("HTTP request failed, HTTP status: " + status);
			try (InputStream in = is) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				envelope.parse(parser);
			}
		} finally {
			connection.disconnect();
		}
	}
}
