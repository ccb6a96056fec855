/*
 * Runs the SOAP helper against an HTTP server on a loopback port the system picks, started before
 * each test and stopped after it. The handler parses each request and either echoes its
 * consign_prep_data inside a response named after the call, or answers with a Fault and status 500
 * when the request has no session element. consignRoundTrip serialises a cConsign with ksoap2 and
 * rebuilds it from the reply through the cConsign constructor. faultBecomesException checks that a
 * Fault surfaces as an exception carrying the fault string.
 */
package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalFloat;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The GLS Poland SOAP calls of TaskParcelOnline, against a loopback endpoint. */
@RunWith(RobolectricTestRunner.class)
public class SOAPTest {
	/**
	 * The request and the handler both use this namespace for element lookup.
	 */
	private static final String NS = "urn:ade";
	private HttpServer server;
	private String url;

	@Before
	public void start() throws IOException {
		// Port 0 lets the system choose a free port, and url is built from that port after the
		// server starts.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
		// The /ade path is not checked, because the root context answers every path.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ade";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Echoes the call's consign_prep_data with its parcel count as id and the SOAPAction; a call
	 * without a session gets a Fault with HTTP 500.
	 */
	private void answer(HttpExchange ex) throws IOException {
		String reply;
		int status = 200;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for the getElementsByTagNameNS lookups below.
			f.setNamespaceAware(true);
			Document req = f.newDocumentBuilder().parse(ex.getRequestBody());
			// Takes the Body's first child as the call element; its local name is reused for the
			// response element.
			Element call = (Element) req.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0).getFirstChild();
			Node consign = req.getElementsByTagNameNS(NS, "consign_prep_data").item(0);
			if (req.getElementsByTagNameNS(NS, "session").getLength() == 0) {
				status = 500;
				reply = "<S:Fault><faultcode>S:Client</faultcode><faultstring>no session</faultstring></S:Fault>";
			} else {
				StringWriter sw = new StringWriter();
				// The consign element is serialised without an XML declaration so it can sit
				// inside the response.
				Transformer t = TransformerFactory.newInstance().newTransformer();
				t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				t.transform(new DOMSource(consign), new StreamResult(sw));
				// id is the count of items elements, so two parcels give id 2; action echoes the
				// SOAPAction header so the test can check it.
				reply = "<r:" + call.getLocalName() + "Response xmlns:r=\"" + NS + "\"><return><id>" + req.getElementsByTagNameNS(NS, "items").getLength()
						+ "</id><action>" + ex.getRequestHeaders().getFirst("SOAPAction") + "</action>" + sw + "</return></r:" + call.getLocalName() + "Response>";
			}
		} catch (Exception e) {
			// Wrapped because the HTTP handler may only throw IOException.
			throw new IOException(e);
		}
		// The length sent is the UTF-8 byte count, which differs from the string length for
		// non-ASCII text.
		byte[] b = ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + reply + "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	@Test
	public void consignRoundTrip() throws Exception {
		cConsign c = new cConsign();
		// The ampersand checks that escaping holds in both directions.
		c.rname1 = "Firma & syn";
		c.quantity = 3;
		c.srv_bool = new cServicesBool();
		c.srv_bool.cod = true;
		c.srv_bool.cod_amount = 12.5f;
		c.srv_sds = new cServiceSDS();
		c.srv_sds.id = "PS1";
		c.parcels = new VectorcParcel();
		// Two parcels make the reply's id 2, and the second weight is checked after the round
		// trip.
		c.parcels.add(new cParcel(1.5));
		c.parcels.add(new cParcel(2.25));
		SoapObject request = new SoapObject(NS, "adePreparingBox_Insert");
		request.addProperty("session", "S1");
		request.addProperty("consign_prep_data", c);
		SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// skipNullProperties leaves unset fields out, so rname2 comes back null; MarshalFloat lets
		// float fields such as cod_amount be written.
		env.skipNullProperties = true;
		env.implicitTypes = true;
		env.dotNet = true;
		new MarshalFloat().register(env);
		env.setOutputSoapObject(request);

		// The third argument is the SOAPAction, which the reply echoes as action.
		SoapObject res = SOAP.execute(new HttpTransportSE(url, 5000), env, url + "/adePreparingBox_Insert");
		assertEquals(2, SOAP.getInt(res, "id"));
		assertEquals(url + "/adePreparingBox_Insert", SOAP.getString(res, "action"));
		cConsign back = new cConsign((SoapObject) res.getProperty("consign_prep_data"));
		assertEquals("Firma & syn", back.rname1);
		assertNull(back.rname2);
		assertEquals(3, back.quantity);
		assertTrue(back.srv_bool.cod);
		// 12.5 and 2.25 are exact in binary floating point, so a zero delta works.
		assertEquals(12.5f, back.srv_bool.cod_amount, 0);
		assertEquals("PS1", back.srv_sds.id);
		assertEquals(2, back.parcels.size());
		assertEquals(2.25f, back.parcels.get(1).weight, 0);
	}

	@Test
	public void faultBecomesException() {
		try {
			// No session property is sent, so the handler answers with a Fault and status 500.
			SOAP.execute(new HttpTransportSE(url, 5000), new SoapObject(NS, "adeLogout"), url + "/adeLogout");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no session"));
		}
	}
}
