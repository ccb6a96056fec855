/*
 * Builds a sale point from a MatrixCursor row with its database columns, and a fresh in-memory
 * database holding only the EETUctenka table. A receipt is filled from a sale, saved, reloaded by
 * ID and turned into a SOAP request. The request's Data attributes, joined by "|", must verify
 * against its pkp element under SHA256withRSA with the sale point's certificate key.
 */
package cz.zenrario.mobiles5;

import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class OEETUctenkaTest {

	/** A cash sale's receipt, saved and read back, goes out with a PKP the sale point's certificate verifies. */
	@Test
	public void cashSaleRequestCarriesPkpOfSalePoint() throws Exception {
		Cipher des = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("hhc-sync-3des-key-000024".getBytes(StandardCharsets.US_ASCII), "DESede"));
		MatrixCursor row = new MatrixCursor(new String[] {"ID", "OznaceniProvozovny", "OznaceniPokladny", "RezimTrzby", "CertifikatID",
				"CertifikatDescription", "CertifikatSerialNumber", "CertifikatPwd", "CertificateData"});
		// The certificate password is stored 3DES-encrypted and Base64-encoded, next to the raw
		// PKCS#12 bytes read from target/web/eet.p12.
		row.addRow(new Object[] {GM.newGuid(), 11, "P1", 0, "", "", "", Base64.encodeToString(des.doFinal("eet123".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP),
				Files.readAllBytes(new File("target/web/eet.p12").toPath())});
		row.moveToFirst();
		OEETProdejniMisto misto = new OEETProdejniMisto(row);

		// Replacing DBase.db with an in-memory database means save and reload touch only the table
		// created next.
		DBase.db = SQLiteDatabase.create(null);
		DBase.db.execSQL("CREATE TABLE EETUctenka (ID text, DicPopl text, IdProvoz int, IdPokl text, CisloDokladu text, DatumTrzby datetime, CelkTrzba real, "
				+ "Rezim int, PKP text, BKP text, StavEvidence int, PocetOdeslani int, FIK text, DatumCasPrijetiPotvrzeni datetime)");
		ODoklad sale = new ODoklad();
		sale.typDokladu = 11;
		sale.cisloDokladu = "PR0042";
		sale.cenaCelkem = 121.5;
		OEETUctenka eet = new OEETUctenka();
		eet.fillData(misto, sale);
		eet.save();

		// Reloading by ID builds the request from the saved row, not from the filled object.
		byte[] request = new OEETUctenka(eet.id).prepareSoapRequest(misto, false);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookups below.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(request));
		Element data = (Element) doc.getElementsByTagNameNS("http://fs.mfcr.cz/eet/schema/v3", "Data").item(0);
		// The signed text is these six attributes in this order joined by "|"; the sale time in
		// the middle isn't fixed, so only the start and the end are checked, with 121.5 written as
		// "121.50".
		String plain = String.join("|", data.getAttribute("dic_popl"), data.getAttribute("id_provoz"), data.getAttribute("id_pokl"),
				data.getAttribute("porad_cis"), data.getAttribute("dat_trzby"), data.getAttribute("celk_trzba"));
		assertTrue(plain, plain.startsWith("CZ12345678|11|P1|PR0042|") && plain.endsWith("|121.50"));

		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initVerify(misto.cert.getPublicKey());
		sig.update(plain.getBytes(StandardCharsets.UTF_8));
		String pkp = doc.getElementsByTagNameNS("http://fs.mfcr.cz/eet/schema/v3", "pkp").item(0).getTextContent();
		assertTrue(sig.verify(Base64.decode(pkp, Base64.DEFAULT)));
	}
}
