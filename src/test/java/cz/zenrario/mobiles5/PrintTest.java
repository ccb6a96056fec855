/*
 * Checks that printed documents reach a network printer. Two tests log in a Company with its
 * printer, save an invoice, print it or the day report through CoPrint, confirm the print dialog
 * and read the job. The third fills DlgSetupPrint by hand and sends a test page to a NetPrinter
 * listening on a local port. A one-element boolean array, set by the finish listener, lets a test
 * wait for printing to report success before reading the job.
 */
package cz.zenrario.mobiles5;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.devices.NetPrinter;

/** Printing to the network printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
	/**
	 * Only saveInvoice sets this, so tearDown closes it only in the tests that made one.
	 */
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

	/**
	 * Selects the entry whose SpinnerInt value matches and keeps the current one if none does;
	 * idling delivers the selection listener before the next field is set.
	 */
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
		// printed[0] turns true only on success, so a failed print never satisfies this wait.
		Company.await(() -> printed[0]);
		// Job 0 within 1000 ms, decoded as ISO-8859-1; the tests compare with removeDiacritics
		// text.
		return new String(company.printer.awaitJob(0, 1000), StandardCharsets.ISO_8859_1);
	}

	/**
	 * An array rather than a local boolean, so the anonymous listener can write the result the
	 * test reads.
	 */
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
		// The total is expected with two decimals followed by the currency.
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
		// try-with-resources closes the printer's listener even when an assertion fails.
		try (NetPrinter printer = new NetPrinter()) {
			DlgSetupPrint dlg = new DlgSetupPrint(activity, 905, null);
			dlg.show();
			select((Spinner) dlg.findViewById(R.id.spPrinter), PrinterType.ESCPOS);
			select((Spinner) dlg.findViewById(R.id.spPort), PortType.IP);
			((EditText) dlg.findViewById(R.id.etIPaddr)).setText("127.0.0.1");
			((EditText) dlg.findViewById(R.id.etIPport)).setText(String.valueOf(printer.port()));
			dlg.findViewById(R.id.btnTest).performClick();

			// Up to 20000 ms is allowed for the test page to arrive.
			byte[] job = printer.awaitJob(0, 20000);
			assertNotNull(job);
			assertTrue(new String(job, StandardCharsets.ISO_8859_1).contains("TEST ESC POS"));
		}
	}
}
