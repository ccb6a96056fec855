/*
 * Robolectric tests that drive order execution, checks against templates, dispatch checks and the
 * mini-inventory through their screens, then assert on the device database (DBase) and on the
 * server's tables (company.server). Each test starts from setUp: a company downloaded for handheld
 * "1", its storage positions deleted, then a login; tearDown closes the company. The static
 * helpers stand in for the user. idle runs posted work, yes and save answer dialogs, count and
 * type drive the numpad, and execute picks the document type. A started document's result is fed
 * back to its list by hand, and that is what makes the list refresh.
 */
package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Orders fulfilled into other documents, checks against templates, dispatch checks and the mini-inventory (J34-J36, J51, J52). */
@RunWith(RobolectricTestRunner.class)
public class FulfilmentJobsTest {
	/**
	 * Opened in setUp and closed in tearDown, so each test gets its own company.
	 */
	private Company company;

	@Before
	public void setUp() throws Exception {
		// A bare Activity serves only as the context for download and login.
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		company = new Company("1").download(act);
		// without storage positions quantities go straight on the lines (no position details)
		DBase.db.execSQL("DELETE FROM SkladPozice");
		// The delete runs after download, so it removes what the download stored, and before
		// login.
		company.login(act);
	}

	@After
	public void tearDown() throws Exception {
		company.close();
	}

	private static void idle() {
		// The main looper is paused under Robolectric, so posted dialogs and callbacks only run
		// when it is idled here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Casts the latest dialog to AlertDialog and presses its OK, then idles so that whatever OK
	 * posts (the next dialog, finish) has run.
	 */
	private static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String message() {
		// Dialogs without the standard message view, such as the numpad, make this return null.
		TextView tv = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		return tv == null ? null : tv.getText().toString();
	}

	private static Intent started(Activity act) throws Exception {
		// Peek only checks that a start was requested; get then removes that request, so the next
		// call sees the following one.
		Company.await(() -> shadowOf(act).peekNextStartedActivityForResult() != null);
		return shadowOf(act).getNextStartedActivityForResult().intent;
	}

	/** Scans a code in the document and types the quantity into the numpad it opens. */
	private static DlgNumpad count(ActDocument doc, String code, String qty) {
		// The scan opens the numpad; it is returned so a caller can clear it and type again after
		// a refusal.
		doc.onBarCode(code);
		idle();
		DlgNumpad pad = (DlgNumpad) ShadowDialog.getLatestDialog();
		type(pad, qty);
		return pad;
	}

	private static void type(DlgNumpad pad, String qty) {
		// Keys are indexed by digit value, so "40" presses btn4 then btn0; any non-digit character
		// gives an index outside the array.
		int[] keys = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
		for (char c : qty.toCharArray())
			pad.findViewById(keys[c - '0']).performClick();
		pad.findViewById(R.id.btnOK).performClick();
		idle();
	}

	/** Answers the save chain (confirm, partial coverage, the online result): OK to each, no packages. */
	private static void save(ActDocument doc) throws Exception {
		// At most six rounds, stopping once the document finishes; a round that finds neither
		// dialog kind just waits again, and the assertion fails if six rounds don't finish it.
		for (int i = 0; i < 6 && !doc.isFinishing(); i++) {
			Dialog d = ShadowDialog.getLatestDialog();
			// Checked before AlertDialog so the package-data dialog is cancelled (no packages)
			// instead of confirmed.
			if (d instanceof DlgPackageData) d.cancel();
			else if (d instanceof AlertDialog && d.isShowing()) yes();
			// Waiting for the online step to end keeps the next round from acting on a dialog that
			// is about to be replaced.
			Company.await(() -> !TaskComm.isActiveComm);
		}
		assertTrue(doc.isFinishing());
	}

	/** Execute on the selected orders: the document types offered, the one of typDokladu chosen. */
	private static Set<Integer> execute(ActExecOrderList act, int typDokladu) {
		act.findViewById(R.id.btnExec).performClick();
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner spDoc = (Spinner) dlg.findViewById(R.id.spDoc);
		// A TreeSet sorts and deduplicates the types, so the string compared is stable, as in "[4,
		// 6, 8, 13]".
		Set<Integer> types = new TreeSet<Integer>();
		for (int i = 0; i < spDoc.getCount(); i++) {
			int typ = new OMenu(((SpinnerString) spDoc.getItemAtPosition(i)).value).typDokladu;
			types.add(typ);
			// If several entries share the type, the last one stays selected.
			if (typ == typDokladu) spDoc.setSelection(i);
		}
		// Idling lets the spinner's selection take effect before OK is pressed.
		idle();
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return types;
	}

	private static int orders(ActExecOrderList act) {
		// The header list's rows are the orders the list still offers.
		return ((HeaderList) act.findViewById(R.id.hdrList)).getListView().getCount();
	}

	@Test
	public void issuedOrderReceivedPartlyUpToTheOrderedQuantity() throws Exception {
		ActExecOrderList act = OrdersTest.orderList();
		act.onBarCode("OV25001");
		assertEquals("[4, 6, 8, 13]", execute(act, TypDokladu.Prijemka).toString());
		Intent in = started(act);
		ActDocument doc = Robolectric.buildActivity(ActDocument.class, in).setup().get();
		// with all stocks shown the scan goes to the order's line; 120 of the 100 ordered is refused by the numpad, 40 taken
		DlgNumpad pad = count(doc, "8594000000011", "120");
		// 120 exceeds the 100 ordered, so the numpad shows errDelivMax; the same pad is then
		// cleared and 40 typed.
		assertEquals(doc.getString(R.string.errDelivMax), message());
		ShadowDialog.getLatestDialog().dismiss();
		pad.findViewById(R.id.btnClear).performClick();
		type(pad, "40");
		doc.onOK();
		save(doc);
		// Hands the document's result back to the list, which updates it for the count checked
		// below.
		shadowOf(act).receiveResult(in, shadowOf(doc).getResultCode(), shadowOf(doc).getResultIntent());

		assertEquals(40, DBase.getSqlCount("SELECT Mnozstvi FROM DokladPolozka P INNER JOIN Doklad D ON D.ID = P.Doklad WHERE D.TypDokladu = 6 AND D.VykryvaVzor = '81000000-0000-0000-0000-000000000004'"));
		// The order line keeps what is still to be delivered: 100 ordered − 40 received = 60.
		assertEquals(60, DBase.getSqlCount("SELECT Mnozstvi FROM VzorPolozka WHERE ID = '82000000-0000-0000-0000-000000000006'"));
		assertEquals(5, orders(act));
	}

	@Test
	public void twoScannedOrdersMakeOneDocument() throws Exception {
		ActExecOrderList act = OrdersTest.orderList();
		act.onBarCode("OBJ25001");
		act.onBarCode("OBJ25002");
		// Both orders are selected before Exec, so they go into the one document checked below.
		assertEquals("[2, 5, 7, 8, 11]", execute(act, TypDokladu.Vydejka).toString());
		Intent in = started(act);
		ActDocument doc = Robolectric.buildActivity(ActDocument.class, in).setup().get();
		doc.onOK();
		save(doc);
		shadowOf(act).receiveResult(in, shadowOf(doc).getResultCode(), shadowOf(doc).getResultIntent());

		// VykryvaVzor holds both order IDs joined by "|".
		assertEquals(1, DBase.getSqlCount("SELECT COUNT(*) FROM Doklad WHERE TypDokladu = 7 AND VykryvaVzor = '81000000-0000-0000-0000-000000000001|81000000-0000-0000-0000-000000000002'"));
		// order 1 is done and leaves the list; of order 2 the milk (batches, no quantity taken) is left
		assertEquals(0, DBase.getSqlCount("SELECT PocetPolozekProVykryti FROM Vzor WHERE Cislo = 'OBJ25001'"));
		assertEquals(1, DBase.getSqlCount("SELECT PocetPolozekProVykryti FROM Vzor WHERE Cislo = 'OBJ25002'"));
		assertEquals(4, orders(act));
	}

	@Test
	public void orderDownloadedOnlineIsOfferedForExecution() throws Exception {
		// With the 'online' prefix and no templates stored, the list starts empty and the order
		// can only arrive by download.
		DBase.db.execSQL("UPDATE Menu SET VzorPrefix = 'online' WHERE Kod = 'ZAVOZ'");
		DBase.db.execSQL("DELETE FROM Vzor");
		ActExecOrderList act = OrdersTest.orderList();
		assertEquals(0, orders(act));
		act.findViewById(R.id.btnOnline).performClick();
		act.onBarCode("OBJ25002");
		// The execution dialog's spinner appearing shows that the download has finished.
		Company.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.spDoc) != null);
		assertEquals(1, orders(act));
		// Both lines of the downloaded order are stored with it.
		assertEquals(2, DBase.getSqlCount("SELECT COUNT(*) FROM VzorPolozka WHERE Vzor = '81000000-0000-0000-0000-000000000002'"));
	}

	@Test
	public void checkDownloadedOnlineIsRecordedAndUploaded() throws Exception {
		// No local checks remain, so the check used here exists only through the online download.
		DBase.db.execSQL("DELETE FROM VzorKontrola");
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ActExecKontrolaList.class).putExtra("fromMenu", "E1000000-0000-0000-0000-000000000042");
		ActExecKontrolaList list = Robolectric.buildActivity(ActExecKontrolaList.class, in).setup().get();
		list.findViewById(R.id.btnOnline).performClick();
		list.onBarCode("DLP-0001");
		Intent docIntent = started(list);
		ActDocument doc = Robolectric.buildActivity(ActDocument.class, docIntent).setup().get();
		count(doc, "8594000000011", "50");
		count(doc, "8594000000028", "40");
		doc.onOK();
		save(doc);
		shadowOf(list).receiveResult(docIntent, shadowOf(doc).getResultCode(), shadowOf(doc).getResultIntent());
		// The saved check leaves the list.
		assertEquals(0, ((HeaderList) list.findViewById(R.id.hdrList)).getListView().getCount());

		CoCommunication.doUpload(list);
		Company.finish();
		// The note the server keeps on the uploaded check document.
		assertEquals("ONLINE:1:<position></position><comment></comment>", company.server.value("SELECT Poznamka FROM Doklad WHERE TypDokladu = 14"));
		// After the upload the downloaded check template is gone from the device.
		assertEquals(0, DBase.getSqlCount("SELECT COUNT(*) FROM VzorKontrola"));
	}

	@Test
	public void dispatchCheckTakesOnlyTheTemplatesLines() throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ActExecKontrolaList.class).putExtra("fromMenu", "E1000000-0000-0000-0000-000000000043");
		ActExecKontrolaList list = Robolectric.buildActivity(ActExecKontrolaList.class, in).setup().get();
		list.onBarCode("EXP-0001");
		Intent docIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		ActDocument doc = Robolectric.buildActivity(ActDocument.class, docIntent).setup().get();

		// coffee is not in the template; the 6 mugs cover it and the check closes itself
		doc.onBarCode("8594000000011");
		// The message is passed as the assertion text so a failure shows what was actually shown;
		// startsWith allows text after the error.
		assertTrue(message(), message().startsWith(doc.getString(R.string.errProdNotListed)));
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		count(doc, "8594000000035", "6");
		save(doc);

		// Only the template's article is on the check, with the 6 counted; the refused coffee
		// added no line.
		Cursor c = DBase.db.rawQuery("SELECT P.Artikl, P.Mnozstvi FROM Doklad D INNER JOIN DokladPolozka P ON P.Doklad = D.ID WHERE D.TypDokladu = 15"
				+ " AND D.KontrolujeVzor = '83000000-0000-0000-0000-000000000002'", null);
		try {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("C1000000-0000-0000-0000-000000000003", c.getString(0));
			assertEquals(6, c.getDouble(1), 0);
		} finally {
			c.close();
		}
	}

	@Test
	public void positionCountedAndMiniInventoryUploaded() throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ActMiniAudit.class).putExtra("fromMenu", "E1000000-0000-0000-0000-000000000036");
		ActMiniAudit audit = Robolectric.buildActivity(ActMiniAudit.class, in).setup().get();
		// an unknown position: the server's refusal is shown, nothing opens
		audit.onBarCode("X-99");
		Company.finish();
		assertTrue(message(), message().contains("X-99"));
		// Nothing is started for a refused position.
		assertNull(shadowOf(audit).peekNextStartedActivityForResult());

		// A-01-02 holds 40 coffee, 300 tea and 2 batches of milk (36 + 24); 38 coffee are counted
		audit.onBarCode("A-01-02");
		Intent posIntent = started(audit);
		ActMiniAuditSkPoz pos = Robolectric.buildActivity(ActMiniAuditSkPoz.class, posIntent).setup().get();
		pos.onBarCode("8594000000011");
		idle();
		DlgNumpad pad = (DlgNumpad) ShadowDialog.getLatestDialog();
		// 38 is typed key by key, 3 then 8, before OK.
		pad.findViewById(R.id.btn3).performClick();
		pad.findViewById(R.id.btn8).performClick();
		pad.findViewById(R.id.btnOK).performClick();
		pos.onOK();
		yes();
		// Returning the position's result updates the audit's totals.
		shadowOf(audit).receiveResult(posIntent, shadowOf(pos).getResultCode(), shadowOf(pos).getResultIntent());
		// Expected 400 = 40 coffee + 300 tea + 36 + 24 milk; counted 38, so the difference is 400
		// − 38 = 362.
		assertEquals(GM.formatQty(400), ((TextView) audit.findViewById(R.id.tvTotExp)).getText().toString());
		assertEquals(GM.formatQty(38), ((TextView) audit.findViewById(R.id.tvTotQty)).getText().toString());
		assertEquals(GM.formatQty(362), ((TextView) audit.findViewById(R.id.tvTotDiff)).getText().toString());

		audit.onOK();
		yes();
		// OK and its confirmation send the inventory; the screen finishes once that is done.
		Company.await(() -> audit.isFinishing());
		// the counted position is booked; what was not counted there is gone
		assertEquals(38.0, company.server.value("SELECT Mnozstvi FROM ZasobaDetail WHERE ID = 'C5000000-0000-0000-0000-000000000002'"));
		// A detail not counted at the position is booked to zero.
		assertEquals(0.0, company.server.value("SELECT Mnozstvi FROM ZasobaDetail WHERE ID = 'C5000000-0000-0000-0000-000000000003'"));
		assertEquals(118.0, company.server.value("SELECT Mnozstvi FROM Zasoba WHERE ID = 'C4000000-0000-0000-0000-000000000001'"));
	}
}
