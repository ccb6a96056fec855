// Stand-in for the ksoap2 library (org.ksoap2), written for this project from the app's calls.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A SOAP envelope: writes Envelope/Header/Body around the body content of a subclass and reads a
 * reply envelope, handing the Body to the subclass.
 */
public abstract class SoapEnvelope {
	public static final int VER11 = 110;
	public static final int VER12 = 120;

	/** The reply: the first element of the Body (or the one marked root), or a SoapFault. */
	public Object bodyIn;
	/** The request body, written by writeBody. */
	public Object bodyOut;

	public int version;
	public String env;
	public String enc;
	public String xsi = "http://www.w3.org/2001/XMLSchema-instance";
	public String xsd = "http://www.w3.org/2001/XMLSchema";

	public SoapEnvelope(int version) {
		this.version = version;
		if (version >= VER12) {
			env = "http://www.w3.org/2003/05/soap-envelope";
			enc = "http://www.w3.org/2003/05/soap-encoding";
		} else {
			env = "http://schemas.xmlsoap.org/soap/envelope/";
			enc = "http://schemas.xmlsoap.org/soap/encoding/";
		}
	}

	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("i", xsi);
		writer.setPrefix("d", xsd);
		writer.setPrefix("c", enc);
		writer.setPrefix("v", env);
		writer.startTag(env, "Envelope");
		writer.startTag(env, "Header");
		writeHeader(writer);
		writer.endTag(env, "Header");
		writer.startTag(env, "Body");
		writeBody(writer);
		writer.endTag(env, "Body");
		writer.endTag(env, "Envelope");
	}

	/** The app sets no SOAP headers, so the Header stays empty. */
	public void writeHeader(XmlSerializer writer) throws IOException {
	}

	public abstract void writeBody(XmlSerializer writer) throws IOException;

	/** Reads a whole reply envelope; a Header is skipped. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, env, "Envelope");
		parser.nextTag();
		if (parser.getEventType() == XmlPullParser.START_TAG && env.equals(parser.getNamespace()) && "Header".equals(parser.getName())) {
			for (int depth = 1; depth > 0;) {
				int ev = parser.next();
				if (ev == XmlPullParser.START_TAG) depth++;
				else if (ev == XmlPullParser.END_TAG) depth--;
			}
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, env, "Body");
		parseBody(parser);
		parser.require(XmlPullParser.END_TAG, env, "Body");
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, env, "Envelope");
	}

	/** Reads the Body's content and leaves the parser on the Body end tag. */
	protected abstract void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;
}
