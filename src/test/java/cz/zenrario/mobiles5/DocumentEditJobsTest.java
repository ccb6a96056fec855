/*
 * Robolectric tests drive the document screens through the same clicks, scans and dialog buttons a
 * user would make, then check screen text, dialog messages and rows in the local database. Each
 * test first sets company, by login or directly, so that the downloaded sample data and the
 * logged-in user are in place; tearDown closes that company after every test. The static helpers
 * open the screens, wait for lists that load in the background, pick spinner entries and walk the
 * save chain of confirmation, parcel data and closing. Background work is awaited by idling the
 * main looper and polling with Company.await, never by fixed sleeps alone.
 */
package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Document lines and their details, the header, the signature, stock audit, production and stock positions (J26-J29, J31-J33). */
@RunWith(RobolectricTestRunner.class)
public class DocumentEditJobsTest {
	/**
	 * Menu item IDs: open passes them as the fromMenu extra, and the signature test matches DLV
	 * against Menu.ID in SQL.
	 */
	static final String FV = "E1000000-0000-0000-0000-000000000013", DLV = "E1000000-0000-0000-0000-000000000015", VR = "E1000000-0000-0000-0000-000000000035", OP = "E1000000-0000-0000-0000-000000000011";
	/**
	 * Customer IDs, passed to ActDocument as the cust extra and chosen in the header's customer
	 * picker.
	 */
	static final String CAFE = "D1000000-0000-0000-0000-000000000002", GROCERY = "D1000000-0000-0000-0000-000000000003";
	/**
	 * Article IDs, matched against column 0 of the product list cursor by tap and against
	 * DokladPolozka.Artikl and Zasoba.Artikl in the queries.
	 */
	static final String KAVA = "C1000000-0000-0000-0000-000000000001", CAJ = "C1000000-0000-0000-0000-000000000002", MLEKO = "C1000000-0000-0000-0000-000000000004",
			KAVOVAR = "C1000000-0000-0000-0000-000000000005", KAVA250 = "C1000000-0000-0000-0000-000000000009";
	/**
	 * Set by login, or directly in the stock-take test, and closed by tearDown.
	 */
	private Company company;

	@After
	public void tearDown() throws Exception {
		company.close();
	}

	/** Handheld hhc downloads the sample company and Jan Novák logs in. */
	private void login(String hhc) throws Exception {
		// A bare activity serves only as the context that download and login need.
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// Download must run before login, since the chain logs in against the data it has just
		// stored.
		company = new Company(hhc).download(act).login(act);
	}

	static ActDocument open(String menu, String cust) {
		// ActDocument is built from the intent directly, skipping ActMain's menu navigation;
		// setup() takes it through create, start and resume.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ActDocument.class).putExtra("fromMenu", menu);
		// Without a customer the extra is left out entirely, so the screen receives no cust value.
		if (cust != null) in.putExtra("cust", cust);
		return Robolectric.buildActivity(ActDocument.class, in).setup().get();
	}

	/** Waits for the product list and taps the article's row. */
	static void tap(ActProdSel act, String artikl) throws Exception {
		// The product cursor is filled in the background; each poll advances the main looper by 20
		// ms until the list has a cursor.
		Company.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return act.list.getCursor() != null;
		});
		Cursor c = act.list.getCursor();
		// The loop stops at the first row whose column 0 equals the article ID, so the article has
		// to be in the list.
		for (c.moveToFirst(); !artikl.equals(DBase.getString(c, 0)); c.moveToNext());
		// Clicking through the ListView's shadow takes the screen's own item-click path, which
		// opens the numpad kept in numPad.
		shadowOf(act.list.getListView()).performItemClick(c.getPosition());
	}

	static void select(Spinner sp, String item) {
		// If several entries match, the last matching index stays selected.
		for (int i = 0; i < sp.getCount(); i++)
			if (sp.getItemAtPosition(i).toString().equals(item)) sp.setSelection(i);
		// Idling lets the spinner's posted selection callback run, so dependent fields such as the
		// price are updated before the caller reads them.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(item, sp.getSelectedItem().toString());
	}

	static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	static String text(Dialog dlg, int id) {
		return ((TextView) dlg.findViewById(id)).getText().toString();
	}

	static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The title bar button with the icon. */
	static View headerButton(Activity act, int icon) {
		// The title bar buttons carry only icons, so each ImageButton is matched by the resource
		// its drawable was created from; the first match is returned.
		ViewGroup bar = (ViewGroup) act.findViewById(R.id.layTitleBar);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof ImageButton && shadowOf(((ImageButton) bar.getChildAt(i)).getDrawable()).getCreatedFromResId() == icon)
				return bar.getChildAt(i);
		throw new AssertionError("no header button");
	}

	/** Saves as the user does: OK and confirm, then no parcels. */
	static void save(ActDocument doc) throws Exception {
		// Pending main-looper work, such as a list refresh after the last line, must finish before
		// onOK reads the document.
		shadowOf(Looper.getMainLooper()).idle();
		doc.onOK();
		// onOK shows a confirmation AlertDialog; its positive button starts the save chain.
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		noParcels();
		// The save is only complete once the screen finishes.
		Company.await(doc::isFinishing);
	}

	/** Leaves the parcel data empty and confirms that. */
	static void noParcels() throws Exception {
		// The parcel data dialog appears after background work, so its arrival is polled for.
		Company.await(() -> ShadowDialog.getLatestDialog() instanceof DlgPackageData);
		// Cancelling leaves the parcel data empty; the app then shows another AlertDialog, whose
		// positive button accepts the empty data.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static double num(String sql, String... args) {
		// Only the first column of the first row is read; the cursor is closed in finally even if
		// reading throws.
		Cursor c = DBase.db.rawQuery(sql, args);
		try {
			c.moveToFirst();
			return c.getDouble(0);
		} finally {
			c.close();
		}
	}

	/** J26: tea for the café entered in cartons at the wholesale price list's price; the list and the totals show it. */
	@Test
	public void lineEnteredInCartonsAtTheChosenPriceList() throws Exception {
		login("1");
		ActDocument doc = open(FV, CAFE);
		// tap accepts an ActDocument in place of an ActProdSel, so the document screen shares the
		// product list and its numpad handling.
		tap(doc, CAJ);
		DlgNumpad np = doc.numPad;
		// The unit is switched to cartons before the quantity is typed, so the digit counts
		// cartons.
		select((Spinner) np.findViewById(R.id.spMJ), "kar");
		np.findViewById(R.id.btn2).performClick();
		select((Spinner) np.findViewById(R.id.spPriceList), "Velkoobchod");
		assertEquals("72", text(np, R.id.tvPrice));
		np.findViewById(R.id.btnOK).performClick();

		assertFalse(np.isShowing());
		Cursor c = doc.list.getCursor();
		for (c.moveToFirst(); !CAJ.equals(DBase.getString(c, 0)); c.moveToNext());
		// The quantity column shows 40 for 2 cartons, so one carton holds 40 / 2 = 20 pieces here.
		assertEquals(GM.formatQty(40, 2, 4), doc.onGetValue(null, c, new ColumnMapping("", 2, R.string.labelQty)));
		assertEquals("1", text(doc, R.id.tvLineCnt));
		assertEquals("40", text(doc, R.id.tvMJcnt));
		// The net total is 40 pieces at 72, 2880, formatted with no decimals.
		assertEquals(GM.formatQty(40 * 72, 0), text(doc, R.id.tvNetPrice));
	}

	/** J26: under the minimum price list (here the wholesale one) a user without the right is stopped at the price, one with it only warned. */
	@Test
	public void priceBelowTheMinimumStopsOnlyUsersWithoutTheRight() throws Exception {
		login("1");
		// The minimum price list is set straight in ServerConfig, after login has loaded the
		// sample data.
		DBase.db.execSQL("UPDATE ServerConfig SET MinimalniCenik = 'C6000000-0000-0000-0000-000000000002'");
		for (String user : new String[] { "A1000000-0000-0000-0000-000000000002", Company.USER }) {
			// CoApp.init switches the current user, so CoApp.user below refers to the user of this
			// pass.
			CoApp.init(RuntimeEnvironment.getApplication(), new OUzivatel(user));
			ActDocument doc = open(FV, CAFE);
			tap(doc, CAJ);
			DlgNumpad np = doc.numPad;
			np.findViewById(R.id.btn1).performClick();
			// Tapping the price field makes the next digits edit the price: 6 and 0 give 60, below
			// the minimum of 72.
			np.findViewById(R.id.tvPrice).performClick();
			np.findViewById(R.id.btn6).performClick();
			np.findViewById(R.id.btn0).performClick();
			np.findViewById(R.id.btnOK).performClick();
			assertEquals(doc.getString(R.string.errMinPrice) + "\n60 / 72", text(latest(), android.R.id.message));
			// The user's name is the assertion message; the numpad stays open exactly when the
			// user lacks povolitProdejPodMinCenu, otherwise the dialog is only a warning and the
			// line is taken.
			assertEquals(CoApp.user.nazev, !CoApp.user.povolitProdejPodMinCenu, np.isShowing());
		}
	}

	/** J26: a scanned serial number opens the line's detail on that serial; the line takes it. */
	@Test
	public void scannedSerialNumberBecomesTheLineDetail() throws Exception {
		login("1");
		ActDocument doc = open(FV, CAFE);
		tap(doc, KAVOVAR);
		DlgNumpad np = doc.numPad;
		// A scan while the numpad is open opens the detail dialog for that serial rather than a
		// new product.
		doc.onBarCode("KV-0002");
		Dialog det = ShadowDialog.getLatestDialog();
		assertTrue(det instanceof DlgNumpadDetail);
		assertEquals("B-01-01", ((Spinner) det.findViewById(R.id.spSkPos)).getSelectedItem().toString());
		det.findViewById(R.id.btnOK).performClick();
		np.findViewById(R.id.btnOK).performClick();

		assertEquals(1, np.arrDocDetails.size());
		assertEquals("KV-0002", np.arrDocDetails.get(0).zasDetail.serie);
		assertEquals("1", text(doc, R.id.tvMJcnt));
	}

	/**
	 * Sets the scale up at the port, starting by itself, and opens a weighed pick line's numpad as ActExpPickup does;
	 * returns it once the scale's failure is reported and weighing is off.
	 */
	private static DlgNumpad weighedLineOnFailingScale(int port, DialogInterface.OnClickListener ok) throws Exception {
		// save() stores the scale settings where the numpad reads them when it is shown; autoStart
		// makes show() start weighing without a click.
		SetupWghMachine wgh = new SetupWghMachine();
		wgh.IPport = port;
		wgh.IPaddr = "127.0.0.1";
		wgh.autoStart = true;
		wgh.save();
		DlgNumpad np = new DlgNumpad(Robolectric.buildActivity(Activity.class).setup().get(), ok);
		// A pick header, inclWeight and the kg unit together make the numpad a weighing line.
		np.docHdr = new ODoklad();
		np.docHdr.setType(TypDokladu.ExpedicePickovani);
		np.inclWeight = true;
		np.artikl.MJ = "kg";
		np.show();
		// The scale failure arrives from background work as a new dialog, so the numpad ceasing to
		// be the latest dialog marks it.
		Company.await(() -> ShadowDialog.getLatestDialog() != np);
		assertTrue(text(latest(), android.R.id.message).startsWith(np.getContext().getString(R.string.errCommWgh)));
		assertFalse(((CompoundButton) np.findViewById(R.id.btnWghOnOff)).isChecked());
		return np;
	}

	/** J27: a weighed line starts weighing by itself; an unreachable scale is reported and the gross weight is typed instead, less a correction. */
	@Test
	public void unreachableScaleReportedAndGrossWeightTyped() throws Exception {
		login("1");
		int closedPort;
		// Binding to port 0 gets a free port and closing it at once leaves nothing listening
		// there, so the connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			closedPort = closed.getLocalPort();
		}
		// A one-element array lets the lambda store the confirmed quantity; NaN stays if the
		// listener never runs.
		final double[] qty = { Double.NaN };
		DlgNumpad np = weighedLineOnFailingScale(closedPort, (dlg, which) -> qty[0] = ((DlgNumpad) dlg).docLine.mnozstvi);

		((EditText) np.findViewById(R.id.etWghBrutto)).setText("2.4");
		np.findViewById(R.id.btnWgh2).performClick();
		np.findViewById(R.id.btnWghEnter).performClick();
		assertEquals(2.4 + CoApp.arrWghKorekce[1], qty[0], 1e-9);
	}

	/** J27: a scale that takes the connection but never answers is reported too, so the weight can be typed. */
	@Test
	public void silentScaleReported() throws Exception {
		login("1");
		// The socket stays open through the call but never accepts or answers, so the reported
		// failure comes from the missing reply, not from a refused connection.
		try (ServerSocket silent = new ServerSocket(0)) {
			weighedLineOnFailingScale(silent.getLocalPort(), null);
		}
	}

	/** J26: a return line typed again in increment mode returns the typed quantity on top of it. */
	@Test
	public void returnLineIncreasedInIncrementMode() throws Exception {
		login("1");
		ActDocument doc = open(OP, CAFE);
		tap(doc, CAJ);
		doc.numPad.findViewById(R.id.btn2).performClick();
		// With chbVratka the 2 is entered as a return, giving a line of -2.
		doc.numPad.findViewById(R.id.chbVratka).performClick();
		doc.numPad.findViewById(R.id.btnOK).performClick();
		tap(doc, CAJ);
		// In increment mode the typed 3 is added to the existing return, so the line becomes -2 -
		// 3 = -5.
		doc.numPad.findViewById(R.id.labelQty).performClick(); // increment mode
		doc.numPad.findViewById(R.id.btn3).performClick();
		doc.numPad.findViewById(R.id.btnOK).performClick();
		tap(doc, CAJ);
		// Reopening the line shows -5 as the starting quantity.
		assertEquals(-5, doc.numPad.initQty, 0);
		doc.numPad.findViewById(R.id.labelQty).performClick(); // back to the whole quantity
		assertEquals(-5, doc.numPad.docLine.mnozstvi, 0);
		// The quantity field shows the amount without the sign; the sign stays in
		// docLine.mnozstvi.
		assertEquals("5", text(doc.numPad, R.id.tvQty));
		// Cancelling leaves the saved line unchanged.
		doc.numPad.cancel();
	}

	/** J28: the header gets another customer (with his 5 % discount), a name, a cost centre scanned and an activity picked; the lines are repriced. */
	@Test
	public void headerEditedAndDocumentRepriced() throws Exception {
		login("1");
		ActDocument doc = open(FV, CAFE);
		tap(doc, CAJ);
		doc.numPad.findViewById(R.id.btn1).performClick();
		doc.numPad.findViewById(R.id.btn0).performClick();
		doc.numPad.findViewById(R.id.btnOK).performClick();
		// Ten units of tea give 890 for the café, 89 each before any header change.
		assertEquals("890", text(doc, R.id.tvNetPrice));

		headerButton(doc, R.drawable.ic_dialog_doc).performClick();
		// Robolectric only records the started activity, so the header screen is built from that
		// recorded intent.
		Intent hdrIn = shadowOf(doc).getNextStartedActivityForResult().intent;
		ActDocumentHdr hdr = Robolectric.buildActivity(ActDocumentHdr.class, hdrIn).setup().get();
		hdr.findViewById(R.id.tvCustomer).performClick();
		// The customer picker's result is delivered by hand with the grocery as the chosen
		// customer.
		shadowOf(hdr).receiveResult(shadowOf(hdr).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("cust", GROCERY));
		// Choosing the customer fills his 5 % discount into the header.
		assertEquals("5.00", text(hdr, R.id.etDisc));
		((EditText) hdr.findViewById(R.id.etName)).setText("Čaj pro Potraviny");
		// After tapping the cost-centre label, the following scan is taken as the cost centre
		// code.
		hdr.findViewById(R.id.labelStred).performClick();
		hdr.onBarCode("BRNO");
		hdr.findViewById(R.id.btnSelCinnost).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(hdr).getNextStartedActivityForResult();
		// The activity picker is built from its recorded intent; scanning SERVIS in it sets its
		// result, which is passed back to the header.
		ActCiselnikList list = Robolectric.buildActivity(ActCiselnikList.class, pick.intent).setup().get();
		list.onBarCode("SERVIS");
		shadowOf(hdr).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		headerButton(hdr, R.drawable.ic_dialog_ok).performClick();
		// Returning the header's result to the document applies the new header and reprices the
		// lines.
		shadowOf(doc).receiveResult(hdrIn, shadowOf(hdr).getResultCode(), shadowOf(hdr).getResultIntent());

		// 890 less 5 % is 845.5, shown with no decimals.
		assertEquals(GM.formatQty(890 * 0.95, 0), text(doc, R.id.tvNetPrice));
		// The header button is pressed again only to read the current header from the intent it
		// sends.
		headerButton(doc, R.drawable.ic_dialog_doc).performClick();
		ODoklad h = new ODoklad();
		h.fromIntent(shadowOf(doc).getNextStartedActivityForResult().intent);
		assertEquals("Potraviny Novák", h.odberatel.nazev);
		assertEquals("Čaj pro Potraviny", h.nazev);
		assertEquals("F4000000-0000-0000-0000-000000000002", h.strediskoID);
		assertEquals("F6000000-0000-0000-0000-000000000002", h.cinnostID);
		// The payment method is checked too, although it is never changed here.
		assertEquals("F2000000-0000-0000-0000-000000000001", h.zpusobPlatbyID);
		assertEquals(5, h.sleva, 0);
	}

	/** J29: a menu that requires the customer's signature asks for it on saving, refuses an empty pad and saves the drawn one. */
	@Test
	public void requiredSignatureSavedWithTheDocument() throws Exception {
		login("1");
		// Signatures are required through the Menu row of this document type, set before the
		// screen opens.
		DBase.db.execSQL("UPDATE Menu SET VyzadovatPodpis = 1 WHERE ID = ?", new Object[] { DLV });
		ActDocument doc = open(DLV, CAFE);
		tap(doc, CAJ);
		doc.numPad.findViewById(R.id.btn1).performClick();
		doc.numPad.findViewById(R.id.btnOK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		doc.onOK();
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		DlgSignaturePad pad = (DlgSignaturePad) ShadowDialog.getLatestDialog();
		// The pad's negative button submits the signature; with nothing drawn it is refused with
		// errEnterSignature.
		pad.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(doc.getString(R.string.errEnterSignature), text(latest(), android.R.id.message));
		latest().dismiss();
		SignatureView sign = (SignatureView) pad.findViewById(R.id.signature);
		// One stroke from (20, 20) to (120, 60) is drawn with down, move and up events.
		sign.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		sign.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
		sign.dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, 120, 60, 0));
		pad.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		noParcels();
		Company.await(doc::isFinishing);

		// The saved attachment of type 1 on the document of type 5 holds the signature image.
		Cursor c = DBase.db.rawQuery("SELECT P.Data FROM DokladPriloha P INNER JOIN Doklad D ON (D.ID = P.Doklad) WHERE D.TypDokladu = 5 AND P.Typ = 1", null);
		assertTrue(c.moveToFirst());
		byte[] png = c.getBlob(0);
		c.close();
		// Bytes 1 to 3 of any PNG file spell PNG, after the first signature byte.
		assertEquals("PNG", new String(png, 1, 3));
	}

	/** The codes of the document items in the menu tree. */
	static List<String> documentItems(OMenu menu, List<String> res) {
		// Submenus are walked depth first, so codes come out in menu order.
		for (OMenu item : menu.arrSubItem)
			if (item.typMenu == TypMenu.Submenu) documentItems(item, res);
			else if (item.typMenu == TypMenu.Doklad) res.add(item.kod);
		return res;
	}

	/** J31: handheld 2 has the stock-take: other documents are refused, the audit menu item opens it, the tea counted at its position is saved and printed. */
	@Test
	public void stockTakeCountedOnTheAuditHandheld() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// printer() is set up before download so that the print at the end of the save chain can
		// be captured.
		company = new Company("2").printer().download(act).login(act);
		ActDocument invoice = open(FV, null);
		// Opening an invoice on this handheld shows errDocInAudit, and the screen closes once the
		// message is dismissed.
		assertEquals(invoice.getString(R.string.errDocInAudit), text(latest(), android.R.id.message));
		latest().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(invoice.isFinishing());

		// ActMain opens with a password dialog; 1234 is entered and confirmed before the menu can
		// be read.
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		((EditText) latest().findViewById(R.id.etPassword)).setText("1234");
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// INV is the only document item anywhere in the menu tree.
		assertEquals("[INV]", documentItems(((MenuAdapter) main.getListView().getAdapter()).getCurMenu(), new ArrayList<String>()).toString());
		main.doNavigCommand(new OMenu("E1000000-0000-0000-0000-000000000034"));
		ActDocument doc = Robolectric.buildActivity(ActDocument.class, shadowOf(main).getNextStartedActivity()).setup().get();
		tap(doc, CAJ);
		// The counted quantity goes into a line detail at a stock position rather than on the line
		// itself.
		doc.numPad.findViewById(R.id.btnAddDetail).performClick();
		Dialog det = ShadowDialog.getLatestDialog();
		assertEquals("A-01-02", ((Spinner) det.findViewById(R.id.spSkPos)).getSelectedItem().toString());
		((EditText) det.findViewById(R.id.etQty)).setText("295");
		det.findViewById(R.id.btnOK).performClick();
		doc.numPad.findViewById(R.id.btnOK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		doc.onOK();
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		noParcels();
		// After the parcels the save chain offers printing; its positive button sends the job.
		Company.await(() -> ShadowDialog.getLatestDialog() instanceof DlgPrintDoc);
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Company.await(doc::isFinishing);

		// The first print job is awaited for up to 10000 ms and read as ISO-8859-1, one character
		// per byte, which is why the printed name has no diacritics.
		String printed = new String(company.printer.awaitJob(0, 10000), StandardCharsets.ISO_8859_1);
		assertTrue(printed, printed.contains(doc.getString(R.string.prnTitleAudit)) && printed.contains("Caj zeleny 100 g") && printed.contains("295 ks"));
		// Saving records a single counted document for this audit and warehouse.
		assertEquals(1, DBase.getSqlCount("SELECT COUNT(*) FROM InventurniDoklad WHERE Inventura = '95000000-0000-0000-0000-000000000001' AND Sklad = 'B1000000-0000-0000-0000-000000000001'"));
		assertEquals(295, num("SELECT P.Mnozstvi FROM DokladPolozka P INNER JOIN Doklad D ON (D.ID = P.Doklad) WHERE D.TypDokladu = 12 AND P.Artikl = ?", CAJ), 0);
	}

	/** J32: only products are offered; 8 packs of ground coffee are received and the 2 kg of coffee they consume are issued; a further component is picked from the stock view. */
	@Test
	public void productionReceivesProductAndIssuesComponents() throws Exception {
		login("1");
		ActDocument doc = open(VR, null);
		tap(doc, KAVA250);
		// The list holds only one row, the product.
		assertEquals(1, doc.list.getCursor().getCount());
		DlgNumpad np = doc.numPad;
		np.findViewById(R.id.btn8).performClick();
		// Typing 8 packs fills the coffee component with -2, an issue of 0.25 kg per pack.
		assertEquals(-2, np.docLine.arrSubLines.get(0).mnozstvi, 0);

		// A further component is taken from the stock view: its scan sets the result that is
		// passed back to the document, opening a numpad for that article.
		np.findViewById(R.id.btnAddSubLn).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(doc).getNextStartedActivityForResult();
		ActStockView stock = Robolectric.buildActivity(ActStockView.class, pick.intent).setup().get();
		stock.onBarCode("8594000000035");
		shadowOf(doc).receiveResult(pick.intent, shadowOf(stock).getResultCode(), shadowOf(stock).getResultIntent());
		DlgNumpad component = (DlgNumpad) ShadowDialog.getLatestDialog();
		assertTrue(component.isShowing());
		assertEquals("Hrnek keramický", component.artikl.nazev);
		// The extra component is dropped, so only the computed coffee issue is saved.
		component.findViewById(R.id.btnSubLnCancel).performClick();
		np.findViewById(R.id.btnOK).performClick();
		save(doc);

		assertEquals(1, DBase.getSqlCount("SELECT COUNT(*) FROM Doklad WHERE TypDokladu = 19"));
		assertEquals(8, num("SELECT Mnozstvi FROM Zasoba WHERE Artikl = ?", KAVA250), 0);
		// The main warehouse's coffee falls from 120 in the sample data to 118, the 2 kg consumed.
		assertEquals(118, num("SELECT Mnozstvi FROM Zasoba WHERE Artikl = ? AND Sklad = 'B1000000-0000-0000-0000-000000000001'", KAVA), 0);
	}

	/** J33: the position picked for milk in the line's detail shows what is stored there. */
	@Test
	public void positionContentsListed() throws Exception {
		login("1");
		ActDocument doc = open(FV, CAFE);
		tap(doc, MLEKO);
		doc.numPad.findViewById(R.id.btnSelDetail).performClick();
		// The position detail starts ActSkPos, and the start is read from the application's shadow
		// rather than the document's.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSkPosDetail).performClick();
		ActSkPos pos = Robolectric.buildActivity(ActSkPos.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		// The title ends with the code of the position picked in the detail.
		assertEquals(pos.getString(R.string.titleSkPos) + " A-01-02", pos.getTitle().toString());
		assertEquals("Hlavní sklad", text(pos, R.id.tvStock));
		// The position's contents load in the background, polled like the product list.
		Company.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return pos.list.getCursor() != null;
		});
		StringBuilder listed = new StringBuilder();
		Cursor c = pos.list.getCursor();
		// Every row is joined as name, space, quantity and a semicolon, in the cursor's order.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			listed.append(DBase.getString(c, "Nazev")).append(' ').append(DBase.getString(c, "Mnozstvi")).append(';');
		assertEquals("Čaj zelený 100 g 300;Káva zrnková 1 kg 40;Mléko trvanlivé 1 l 60;", listed.toString());
	}
}
