/*
 * Holds one EET receipt as a row of table EETUctenka: loaded by GUID, saved by insert with a new
 * GUID or by update, and written as XML for upload. fillData takes the sale data from a document
 * and the sale point, then computes PKP and BKP through updatePKP_BKP. prepareSoapRequest builds
 * the signed Trzba request from those fields, so PKP and BKP must be set first. Both signing steps
 * share misto.signature, which must already be initialised for signing; each sign() leaves it
 * ready for the next message. The same formatDatum and formatCastka text goes into the PKP data
 * and the sent Data attributes, so PKP covers exactly the values sent.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

import org.xmlpull.v1.XmlSerializer;

/**
 * EET receipt (table EETUctenka): the sale data sent to the EET service, its security codes
 * PKP (SHA256withRSA signature of the sale data with the sale point's key, base64) and BKP
 * (SHA-1 of PKP, hex in five groups), and the state of its registration with the FIK received.
 */
public class OEETUctenka {

	public final static String TBL_NAME = "EETUctenka";

	private final static String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	private final static String NS_WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private final static String NS_WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	private final static String NS_DS = "http://www.w3.org/2000/09/xmldsig#";
	private final static String NS_EET = "http://fs.mfcr.cz/eet/schema/v3";
	private final static String EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";
	private final static String X509_TOKEN = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";

	public String id;
	public String dicPopl;
	public int idProvoz;
	public String idPokl;
	public String cisloDokladu;
	/**
	 * Both calendars are created once and never replaced: reset and load only set their time.
	 */
	public GregorianCalendar datumTrzby = new GregorianCalendar();
	public double celkTrzba;
	public int rezim;
	public String PKP;
	public String BKP;
	public int stavEvidence;
	/**
	 * Count of sends; prepareSoapRequest marks the message as first sending only while this is 0.
	 */
	public int pocetOdeslani;
	public String FIK;
	public GregorianCalendar datumCasPrijetiPotvrzeni = new GregorianCalendar();

	public OEETUctenka() {
		reset();
	}

	public OEETUctenka(String id) {
		// If the id is not a valid GUID or has no row, every field keeps its reset value, id
		// included, so a later save inserts a new row.
		load(id);
	}

	private void reset() {
		id = "";
		dicPopl = "";
		idProvoz = 0;
		idPokl = "";
		cisloDokladu = "";
		datumTrzby.setTimeInMillis(0);
		celkTrzba = 0;
		rezim = 0;
		PKP = "";
		BKP = "";
		stavEvidence = EETStav.Neevidovano;
		pocetOdeslani = 0;
		FIK = "";
		datumCasPrijetiPotvrzeni.setTimeInMillis(0);
	}

	private void load(String id) {
		reset();
		// An invalid id skips the query entirely.
		if (!GM.isGuidValid(id))
			return;

		Cursor c = null;
		try {
			c = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE ID = ?", TBL_NAME), new String[] { id });
			// No matching row: id stays "" from reset, not the requested value.
			if (!c.moveToFirst())
				return;

			this.id = DBase.getString(c, "ID");
			dicPopl = DBase.getString(c, "DicPopl");
			idProvoz = DBase.getInt(c, "IdProvoz");
			idPokl = DBase.getString(c, "IdPokl");
			cisloDokladu = DBase.getString(c, "CisloDokladu");
			datumTrzby.setTimeInMillis(DBase.getTimeInMillis(c, "DatumTrzby"));
			celkTrzba = DBase.getDouble(c, "CelkTrzba");
			rezim = DBase.getInt(c, "Rezim");
			PKP = DBase.getString(c, "PKP");
			BKP = DBase.getString(c, "BKP");
			stavEvidence = DBase.getInt(c, "StavEvidence");
			pocetOdeslani = DBase.getInt(c, "PocetOdeslani");
			FIK = DBase.getString(c, "FIK");
			datumCasPrijetiPotvrzeni.setTimeInMillis(DBase.getTimeInMillis(c, "DatumCasPrijetiPotvrzeni"));
		} finally {
			// Close errors are swallowed so they can never replace an exception from the query or
			// from reading the cursor.
			try { if (c != null && !c.isClosed()) c.close(); } catch (Exception ignored) {}
		}
	}

	public void save() throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("DicPopl", dicPopl);
		cv.put("IdProvoz", idProvoz);
		cv.put("IdPokl", idPokl);
		cv.put("CisloDokladu", cisloDokladu);
		cv.put("DatumTrzby", DBase.dbTime(datumTrzby));
		cv.put("CelkTrzba", celkTrzba);
		cv.put("Rezim", rezim);
		cv.put("PKP", PKP);
		cv.put("BKP", BKP);
		cv.put("StavEvidence", stavEvidence);
		cv.put("PocetOdeslani", pocetOdeslani);
		cv.put("FIK", FIK);
		cv.put("DatumCasPrijetiPotvrzeni", DBase.dbTime(datumCasPrijetiPotvrzeni));

		// Any id that is not a valid GUID, including "" after reset, means a new row. A fresh GUID
		// is stored in id before the insert, so later saves update that row. insertOrThrow throws
		// on failure.
		if (!GM.isGuidValid(id)) {
			cv.put("ID", id = GM.newGuid());
			DBase.db.insertOrThrow(TBL_NAME, null, cv);
		} else if (0 >= DBase.db.update(TBL_NAME, cv, "ID=?", new String[] { id }))
			throw new Exception("Updating record in " + TBL_NAME + " failed!");
	}

	/** Nested element EETUctenka of the uploaded document. */
	public void saveToXML(XmlSerializer xs) throws IOException {
		xs.startTag("", "EETUctenka");
		GM.addXmlElement(xs, "ID", id);
		GM.addXmlElement(xs, "DicPopl", dicPopl);
		GM.addXmlElement(xs, "IdProvoz", String.format("%d", idProvoz));
		GM.addXmlElement(xs, "IdPokl", idPokl);
		GM.addXmlElement(xs, "CisloDokladu", cisloDokladu);
		GM.addXmlElement(xs, "DatumTrzby", GM.formatDateTimeForXML(datumTrzby));
		GM.addXmlElement(xs, "CelkTrzba", formatCastka(celkTrzba));
		GM.addXmlElement(xs, "Rezim", String.format("%d", rezim));
		GM.addXmlElement(xs, "PKP", PKP);
		GM.addXmlElement(xs, "BKP", BKP);
		GM.addXmlElement(xs, "StavEvidence", String.format("%d", stavEvidence));
		GM.addXmlElement(xs, "PocetOdeslani", String.format("%d", pocetOdeslani));
		GM.addXmlElement(xs, "FIK", FIK);
		// Zero, the reset value, means no confirmation time is set, so the element is left out.
		if (datumCasPrijetiPotvrzeni.getTimeInMillis() > 0)
			GM.addXmlElement(xs, "DatumCasPrijetiPotvrzeni", GM.formatDateTimeForXML(datumCasPrijetiPotvrzeni));
		// Closes the innermost open element, which is EETUctenka as long as addXmlElement leaves
		// no element open.
		xs.endTag(xs.getNamespace(), xs.getName());
	}

	public void fillData(OEETProdejniMisto misto, ODoklad doc) throws Exception {
		fillData(misto, doc.cisloDokladu, doc.cenaCelkem);
	}

	public void fillData(OEETProdejniMisto misto, OPokladniDoklad doc) throws Exception {
		fillData(misto, doc.cisloDokladu, doc.castka);
	}

	/** The sale is dated now; the taxpayer's DIC is the common name of the sale point's certificate. */
	private void fillData(OEETProdejniMisto misto, String cislo, double castka) throws Exception {
		// The CN of the certificate subject, or "" when there is none.
		dicPopl = getDIC(misto.cert);
		idProvoz = misto.oznaceniProvozovny;
		idPokl = misto.oznaceniPokladny;
		cisloDokladu = cislo;
		// The sale is timed at the moment of filling, not at any time taken from the document.
		datumTrzby.setTimeInMillis(System.currentTimeMillis());
		celkTrzba = castka;
		rezim = misto.rezimTrzby;
		// PKP and BKP are recomputed from the values just set, so they match this data.
		updatePKP_BKP(misto);
	}

	private static String getDIC(X509Certificate cert) {
		// getName() gives the comma-separated RFC 2253 form with no spaces after commas, so a part
		// beginning "CN=" is the common name.
		for (String part : cert.getSubjectX500Principal().getName().split(","))
			if (part.startsWith("CN="))
				return part.substring(3);
		return "";
	}

	/** PKP signs "dic_popl|id_provoz|id_pokl|porad_cis|dat_trzby|celk_trzba". */
	public void updatePKP_BKP(OEETProdejniMisto misto) throws Exception {
		// Locale.US keeps numbers in dot form whatever the device locale. For example, idProvoz
		// 273 and celkTrzba 34113 give "…|273|…|34113.00".
		String data = String.format(Locale.US, "%s|%d|%s|%s|%s|%s", dicPopl, idProvoz, idPokl, cisloDokladu, formatDatum(datumTrzby), formatCastka(celkTrzba));
		misto.signature.update(data.getBytes("UTF-8"));
		// sign() uses the key misto.signature was initialised with and resets it, so the next
		// update starts a new message.
		byte[] pkp = misto.signature.sign();
		PKP = Base64.encodeToString(pkp, Base64.NO_WRAP);

		// BKP is the SHA-1 of the raw signature bytes, not of the base64 text.
		byte[] bkp = MessageDigest.getInstance("SHA-1").digest(pkp);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bkp.length; i++) {
			// The 20 digest bytes become two uppercase hex digits each, with a dash before bytes
			// 4, 8, 12 and 16. That gives five groups of eight hex digits: 40 digits plus 4
			// dashes, 44 characters.
			if (i > 0 && i % 4 == 0)
				sb.append('-');
			sb.append(String.format("%02X", bkp[i] & 0xff));
		}
		BKP = sb.toString();
	}

	/**
	 * The Trzba message in a SOAP 1.1 envelope, with a WS-Security signature of the body
	 * (exclusive c14n, rsa-sha256, the sale point's certificate as BinarySecurityToken). Body and
	 * SignedInfo are written in their canonical form, so the signed bytes are the ones sent.
	 */
	public byte[] prepareSoapRequest(OEETProdejniMisto misto, boolean overeni) throws Exception {
		// New ids on each call tie the Reference URI to the body's wsu:Id and the KeyInfo
		// reference to the token's wsu:Id.
		String bodyID = "id-" + UUID.randomUUID();
		String certID = "X509-" + UUID.randomUUID();

		StringBuilder body = new StringBuilder();
		// The body declares its own soap and wsu namespaces. Its text alone is then its exclusive
		// canonical form inside the envelope, and the digest taken over these bytes still holds
		// there.
		body.append(String.format("<soap:Body xmlns:soap=\"%s\" xmlns:wsu=\"%s\" wsu:Id=\"%s\">", NS_SOAP, NS_WSU, bodyID));
		body.append(String.format("<Trzba xmlns=\"%s\">", NS_EET));
		body.append(String.format("<Hlavicka dat_odesl=\"%s\" overeni=\"%s\" prvni_zaslani=\"%s\" uuid_zpravy=\"%s\"></Hlavicka>",
				formatDatum(new GregorianCalendar()), overeni ? "true" : "false", pocetOdeslani == 0 ? "true" : "false", UUID.randomUUID()));
		// Attributes are in alphabetical order with empty elements as start and end tags, as
		// canonical XML writes them. Free-text values are escaped by attr, and date and amount use
		// the same formatters as the PKP data.
		body.append(String.format(Locale.US, "<Data celk_trzba=\"%s\" dat_trzby=\"%s\" dic_popl=\"%s\" id_pokl=\"%s\" id_provoz=\"%d\" porad_cis=\"%s\" rezim=\"%d\"></Data>",
				formatCastka(celkTrzba), formatDatum(datumTrzby), attr(dicPopl), attr(idPokl), idProvoz, attr(cisloDokladu), rezim));
		body.append("<KontrolniKody>");
		// Base64 and hex text need no escaping.
		body.append(String.format("<pkp cipher=\"RSA2048\" digest=\"SHA256\" encoding=\"base64\">%s</pkp>", PKP));
		body.append(String.format("<bkp digest=\"SHA1\" encoding=\"base16\">%s</bkp>", BKP));
		body.append("</KontrolniKody></Trzba></soap:Body>");
		byte[] bodyBytes = body.toString().getBytes("UTF-8");

		String signedInfo = String.format("<ds:SignedInfo xmlns:ds=\"%s\">", NS_DS) +
				String.format("<ds:CanonicalizationMethod Algorithm=\"%s\"></ds:CanonicalizationMethod>", EXC_C14N) +
				"<ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"></ds:SignatureMethod>" +
				String.format("<ds:Reference URI=\"#%s\">", bodyID) +
				String.format("<ds:Transforms><ds:Transform Algorithm=\"%s\"></ds:Transform></ds:Transforms>", EXC_C14N) +
				"<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"></ds:DigestMethod>" +
				String.format("<ds:DigestValue>%s</ds:DigestValue>", Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(bodyBytes), Base64.NO_WRAP)) +
				"</ds:Reference></ds:SignedInfo>";
		// The signature covers the SignedInfo bytes, and those include the body digest, so any
		// change to the body after this point invalidates it.
		misto.signature.update(signedInfo.getBytes("UTF-8"));
		String signatureValue = Base64.encodeToString(misto.signature.sign(), Base64.NO_WRAP);

		StringBuilder soap = new StringBuilder();
		soap.append(String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"%s\"><soap:Header>", NS_SOAP));
		soap.append(String.format("<wsse:Security xmlns:wsse=\"%s\" xmlns:wsu=\"%s\" soap:mustUnderstand=\"1\">", NS_WSSE, NS_WSU));
		soap.append(String.format("<wsse:BinarySecurityToken EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\" ValueType=\"%s\" wsu:Id=\"%s\">%s</wsse:BinarySecurityToken>",
				X509_TOKEN, certID, Base64.encodeToString(misto.cert.getEncoded(), Base64.NO_WRAP)));
		soap.append(String.format("<ds:Signature xmlns:ds=\"%s\">", NS_DS));
		// signedInfo goes in unchanged, with its own xmlns:ds, so it is the same text that was
		// just signed.
		soap.append(signedInfo);
		soap.append(String.format("<ds:SignatureValue>%s</ds:SignatureValue>", signatureValue));
		soap.append(String.format("<ds:KeyInfo><wsse:SecurityTokenReference><wsse:Reference URI=\"#%s\" ValueType=\"%s\"/></wsse:SecurityTokenReference></ds:KeyInfo>", certID, X509_TOKEN));
		soap.append("</ds:Signature></wsse:Security></soap:Header>");
		// The body is appended as the same text that was digested above.
		soap.append(body);
		soap.append("</soap:Envelope>");
		return soap.toString().getBytes("UTF-8");
	}

	/** EET date-time: local time with its offset, e.g. 2016-08-05T00:30:12+02:00. */
	private static String formatDatum(GregorianCalendar cal) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		// The formatter uses the calendar's own zone, so the printed time and the appended offset
		// agree.
		sdf.setTimeZone(cal.getTimeZone());
		// Offset in minutes at the calendar's instant, so daylight saving counts: 7200000 ms gives
		// 120, printed "+02:00", and −90 gives "-01:30".
		int offset = cal.getTimeZone().getOffset(cal.getTimeInMillis()) / 60000;
		return String.format(Locale.US, "%s%c%02d:%02d", sdf.format(cal.getTime()), offset < 0 ? '-' : '+', Math.abs(offset) / 60, Math.abs(offset) % 60);
	}

	private static String formatCastka(double castka) {
		// Always two decimals with a dot, e.g. 12.5 gives "12.50".
		return String.format(Locale.US, "%.2f", castka);
	}

	/** Attribute value escaped as canonical XML writes it. */
	private static String attr(String s) {
		// & is replaced first so the entities added afterwards are not escaped again. > and ' are
		// left as they are, as canonical XML leaves them in attributes. For example, a"b becomes
		// a&quot;b.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
				.replace("\t", "&#x9;").replace("\n", "&#xA;").replace("\r", "&#xD;");
	}
}
