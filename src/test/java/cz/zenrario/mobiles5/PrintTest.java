package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.devices.NetPrinter;

/** Printing to the network printer stand-in and weighing on the network scale stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
	private Company company;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		if (company != null)
			company.close();
	}

	private static void select(Spinner sp, int value) {
		for (int i = 0; i < sp.getCount(); i++)
			if (((SpinnerInt) sp.getItemAtPosition(i)).value == value) sp.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** With the printer stand-in set up, logs in and saves an invoice of two coffees for the café. */
	private ODoklad saveInvoice() throws Exception {
		company = new Company("1").printer().download(activity).login(activity);
		return company.invoice();
	}

	/** Confirms the print dialog and returns the job the printer received. */
	private String confirmAndReceive(final boolean[] printed) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Company.await(() -> printed[0]);
		return new String(company.printer.awaitJob(0, 1000), StandardCharsets.ISO_8859_1);
	}

	private static GM.FinishListener into(final boolean[] printed) {
		return new GM.FinishListener() {
			public void onFinished(boolean result) { printed[0] = result; }
		};
	}

	@Test
	public void savedInvoicePrintsItsNumberPartnerLinesAndTotal() throws Exception {
		ODoklad doc = saveInvoice();
		boolean[] printed = {false};
		CoPrint.printTrnDoc(activity, doc.id, false, into(printed));
		String text = confirmAndReceive(printed);
		assertTrue(text, text.contains("FV2600042"));
		assertTrue(text, text.contains(GM.removeDiacritics(doc.odberatel.faktNazev)));
		assertTrue(text, text.contains(GM.removeDiacritics(new OArtikl("C1000000-0000-0000-0000-000000000001").nazev)));
		assertTrue(text, text.contains(GM.formatQty(doc.cenaCelkem, 2) + " CZK"));
	}

	@Test
	public void dayReportListsTodaysDocumentsAndTheirTotal() throws Exception {
		ODoklad doc = saveInvoice();
		boolean[] printed = {false};
		CoPrint.printDayReport(activity, into(printed));
		String text = confirmAndReceive(printed);
		assertTrue(text, text.contains("Faktury"));
		assertTrue(text, text.contains("FV2600042"));
		assertTrue(text, text.contains(GM.formatQty(doc.cenaCelkem, 2)));
	}

	@Test
	public void setupTestPageReachesThePrinterEnteredInTheDialog() throws Exception {
		try (NetPrinter printer = new NetPrinter()) {
			DlgSetupPrint dlg = new DlgSetupPrint(activity, 905, null);
			dlg.show();
			select((Spinner) dlg.findViewById(R.id.spPrinter), PrinterType.ESCPOS);
			select((Spinner) dlg.findViewById(R.id.spPort), PortType.IP);
			((EditText) dlg.findViewById(R.id.etIPaddr)).setText("127.0.0.1");
			((EditText) dlg.findViewById(R.id.etIPport)).setText(String.valueOf(printer.port()));
			dlg.findViewById(R.id.btnTest).performClick();

			byte[] job = printer.awaitJob(0, 20000);
			assertNotNull(job);
			assertTrue(new String(job, StandardCharsets.ISO_8859_1).contains("TEST ESC POS"));
		}
	}

	@Test
	public void weighedQuantityIsTheScaleReadingPlusTheCorrection() throws Exception {
		company = new Company("1").scale(12.5);
		CoApp.arrWghKorekce[0] = -0.25;

		final double[] qty = {Double.NaN};
		// set up as ActExpPickup edits a weighed pick line
		final DlgNumpad numPad = new DlgNumpad(activity, null);
		numPad.docHdr = new ODoklad();
		numPad.docHdr.setType(TypDokladu.ExpedicePickovani);
		numPad.inclWeight = true;
		numPad.artikl.MJ = "kg";
		numPad.docLine.mnozstvi = numPad.initQty = 1;
		numPad.okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) { qty[0] = ((DlgNumpad) dlg).docLine.mnozstvi; }
		};
		numPad.show();
		((ToggleButton) numPad.findViewById(R.id.btnWghOnOff)).setChecked(true);
		Company.await(() -> numPad.wghData.grossWgh == 12.5);
		numPad.findViewById(R.id.btnWgh1).performClick();
		numPad.findViewById(R.id.btnWghEnter).performClick();
		Company.await(() -> !Double.isNaN(qty[0]));
		assertEquals(12.25, qty[0], 1e-9);
	}
}
