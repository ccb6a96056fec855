package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.MatrixCursor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** ARES, EET and a carrier, each through the app's own code against the stubs/web stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {

	private Company company;
	private Activity act;

	@Before
	public void setUp() throws Exception {
		company = new Company("1").web();
		act = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		company.close();
	}

	/** Runs the main looper until the result arrives; a shown error dialog is dismissed as a user would. */
	private static <T> T await(AtomicReference<T> result) throws InterruptedException {
		// At most 600 rounds with a 50 ms sleep each, about 30 s, before the test fails with no
		// result. A null result counts as none.
		for (int i = 0; i < 600 && result.get() == null; i++) {
			ShadowLooper.idleMainLooper();
			Dialog d = ShadowDialog.getLatestDialog();
			// Progress dialogs are left showing, and any other shown dialog is closed.
			if (d != null && d.isShowing() && !(d instanceof ProgressDialog))
				d.dismiss();
			Thread.sleep(50);
		}
		assertNotNull("no result", result.get());
		return result.get();
	}

	@Test
	public void aresFillsCustomerAndUnknownIcoFillsNothing() throws Exception {
		AtomicReference<OFirma> found = new AtomicReference<>();
		// The callback's customer is stored whatever the success flag is.
		new TaskAres(act, "27451038", (ok, cust) -> found.set(cust)).execute();
		OFirma f = await(found);
		assertEquals("Alfa Stroj s.r.o.", f.nazev);
		assertEquals("Na Pankráci 1690/12", f.faktUlice);
		assertEquals("Praha 4", f.provMisto);
		assertEquals("14000", f.obchPsc);
		assertEquals("CZ27451038", f.DIC);

		AtomicReference<OFirma> unknown = new AtomicReference<>();
		new TaskAres(act, "45612374", (ok, cust) -> unknown.set(cust)).execute();
		// An unknown number still yields a customer object, but with an empty name.
		assertEquals("", await(unknown).nazev);
	}

	@Test
	public void dachserNumbersEveryParcel() throws Exception {
		OCiselnaRadaBaliku rada = new OCiselnaRadaBaliku();
		rada.id = GM.newGuid();
		rada.typ = 18;
		rada.param1 = "C1|B1|dachser-key";
		rada.param3 = "Y";
		ODoklad doc = new ODoklad();
		doc.cisloDokladu = "FV0042";
		doc.dodavatel.id = GM.newGuid();
		doc.dodavatel.obchNazev = "Alfa Stroj s.r.o.";
		doc.dodavatel.obchUlice = "Na Pankráci 1690/12";
		doc.dodavatel.obchMisto = "Praha";
		doc.dodavatel.obchPsc = "140 00";
		doc.dodAdrNazev = "Beta Obchod a.s.";
		doc.dodAdrUlice = "Hlavní 205";
		doc.dodAdrMisto = "Brno";
		doc.dodAdrPsc = "602 00";
		// Starts empty and, after the call, must hold 2 parcels, matching the 2 passed in.
		ArrayList<ODokladBalik> packs = new ArrayList<>();

		AtomicReference<Boolean> ok = new AtomicReference<>();
		new TaskParcelOnline(act, rada, doc, packs, 2, null, (res, data) -> ok.set(res)).execute();
		assertTrue(await(ok));
		assertEquals(2, packs.size());
		for (ODokladBalik b : packs) {
			// Each number is 0859400 followed by 11 digits, 18 digits in all, and carries the
			// series id. The two numbers must differ, and the second must appear in the document's
			// Baliky XML.
			assertTrue(b.cislo, b.cislo.matches("0859400\\d{11}"));
			assertEquals(rada.id, b.ciselnaRadaID);
		}
		assertFalse(packs.get(0).cislo.equals(packs.get(1).cislo));
		assertTrue(GM.getXmlValue(doc.xmlInfo, "Baliky").contains(packs.get(1).cislo));
	}

	@Test
	public void eetRegistersSaleAndRefusesCertificateNotIssued() throws Exception {
		OEETUctenka sale = registerSale("eet.p12");
		assertEquals(2, sale.stavEvidence);
		assertTrue(sale.FIK, sale.FIK.matches("[0-9a-f]{8}-([0-9a-f]{4}-){3}[0-9a-f]{12}-[0-9a-f]{2}"));

		OEETUctenka refused = registerSale("eet-other.p12");
		assertEquals(1, refused.stavEvidence);
		assertEquals("", refused.FIK);
	}

	/** A cash receipt signed with the sale point's certificate (made by stubs/web/keys.sh), sent as ActDocCash sends it. */
	private OEETUctenka registerSale(String p12) throws Exception {
		// The certificate password goes into the cursor as the Base64 text of its DESede/ECB
		// ciphertext under a fixed key.
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("hhc-sync-3des-key-000024".getBytes(StandardCharsets.US_ASCII), "DESede"));
		MatrixCursor row = new MatrixCursor(new String[] {"ID", "OznaceniProvozovny", "OznaceniPokladny", "RezimTrzby", "CertifikatID",
				"CertifikatDescription", "CertifikatSerialNumber", "CertifikatPwd", "CertificateData"});
		row.addRow(new Object[] {GM.newGuid(), 11, "P1", 0, "", "", "", Base64.getEncoder().encodeToString(cipher.doFinal("eet123".getBytes(StandardCharsets.UTF_8))),
				Files.readAllBytes(new File("target/web", p12).toPath())});
		row.moveToFirst();
		OEETProdejniMisto misto = new OEETProdejniMisto(row);
		// The cursor is closed once the sale point has been built from its first row.
		row.close();
		OPokladniDoklad pd = new OPokladniDoklad();
		pd.cisloDokladu = "PD0007";
		pd.castka = 121.5;
		OEETUctenka u = new OEETUctenka();
		u.fillData(misto, pd);

		AtomicReference<Boolean> ok = new AtomicReference<>();
		CoCommunication.EETOdeslatTrzbu(act, u, misto, false, company.web.url() + "/eet", (res, data) -> ok.set(res));
		boolean res = await(ok);
		// The callback result must be true exactly when the receipt ends in state 2.
		assertEquals(u.stavEvidence == 2, res);
		return u;
	}
}
