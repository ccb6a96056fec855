package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Documents started from the sample menu, filled and saved through the save chain (J19-J25, J30). */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {
	static final String KAVA = "C1000000-0000-0000-0000-000000000001", HL = "B1000000-0000-0000-0000-000000000001", PR = "B1000000-0000-0000-0000-000000000002";
	private static final int[] DIGITS = { R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9 };
	private Company company;
	private ActMain main;

	@Before
	public void setUp() throws Exception {
		main = Robolectric.buildActivity(ActMain.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		company.close();
	}

	/** Downloads the sample company and logs Jan Novák in. */
	private void login(Company c) throws Exception {
		company = c.download(main).login(main);
	}

	/** Starts the menu item kod from ActMain (a transfer to the second offered stock), for the customer cust if given. */
	private ActDocument open(String kod, String cust) throws Exception {
		main.doNavigCommand(new OMenu(text("SELECT ID FROM Menu WHERE Kod = ?", kod)));
		Intent in = shadowOf(main).getNextStartedActivity();
		if (in == null) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
			in = shadowOf(main).getNextStartedActivity();
		}
		if (cust != null) in.putExtra("cust", cust);
		return Robolectric.buildActivity(ActDocument.class, in).setup().get();
	}

	/** Taps the coffee in the product list and enters qty on the numpad. */
	private static void addCoffee(ActDocument doc, int qty) throws Exception {
		Company.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return doc.list.getCursor() != null;
		});
		Cursor c = doc.list.getCursor();
		for (c.moveToFirst(); !KAVA.equals(DBase.getString(c, 0)); c.moveToNext());
		doc.onItemClick(null, null, c.getPosition(), 0);
		for (char ch : String.valueOf(qty).toCharArray())
			doc.numPad.findViewById(DIGITS[ch - '0']).performClick();
		doc.numPad.findViewById(R.id.btnEnter).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves as the user does: OK, confirm (upload if asked), no parcels; waits until the screen has closed. */
	private static void save(ActDocument doc, boolean upload) throws Exception {
		doc.onOK();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) confirm.findViewById(R.id.chbUploadOnSave)).setChecked(upload);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Company.await(() -> ShadowDialog.getLatestDialog() instanceof DlgPackageData);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Company.await(doc::isFinishing);
	}

	static String text(String sql, String... args) {
		Cursor c = DBase.db.rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	static double num(String sql, String... args) {
		return Double.parseDouble(text(sql, args));
	}

	static double stock(String sklad) {
		return num("SELECT Mnozstvi FROM Zasoba WHERE Artikl = ? AND Sklad = ?", KAVA, sklad);
	}

	/** J19, J20, J30: a customer order numbered from the local series, due in the menu's 14 days, uploaded on saving. */
	@Test
	public void customerOrderSavedAndUploaded() throws Exception {
		login(new Company("1"));
		ActDocument doc = open("OP", null);
		addCoffee(doc, 3);
		save(doc, true);

		assertEquals(Activity.RESULT_OK, shadowOf(doc).getResultCode());
		assertEquals("1", text("SELECT Cislo FROM CiselnaRada WHERE Prefix = 'OP1'"));
		String id = text("SELECT ID FROM Doklad WHERE Cislo = 'OP100001' AND TypDokladu = 1");
		assertEquals(3, num("SELECT Mnozstvi FROM DokladPolozka WHERE Doklad = ?", id), 0);
		assertEquals(text("SELECT date(DatumVytvoreni, '+14 days') || ' 23:59:59' FROM Doklad WHERE ID = ?", id), text("SELECT DatumObjednani FROM Objednavka WHERE ID = ?", id));
		assertEquals(120, stock(HL), 0);
		assertEquals("OP100001", company.server.value("SELECT Cislo FROM Doklad WHERE ID = ?", id));
	}

	/** J21, J19: a quotation keeps its validity dates and moves no stock; saved again after an edit, it keeps one validity row. */
	@Test
	public void quotationSavedAndEdited() throws Exception {
		login(new Company("1"));
		ActDocument doc = open("NV", null);
		addCoffee(doc, 3);
		save(doc, false);
		String id = text("SELECT ID FROM Doklad WHERE Cislo = 'NV100001' AND TypDokladu = 22");

		// opened again from the overview
		doc = Robolectric.buildActivity(ActDocument.class, new Intent(main, ActDocument.class).putExtra("ID", id)).setup().get();
		addCoffee(doc, 5);
		save(doc, false);
		assertEquals(5, num("SELECT Mnozstvi FROM DokladPolozka WHERE Doklad = ?", id), 0);
		assertEquals(1, DBase.getSqlCount("SELECT COUNT(*) FROM Nabidka"));
		assertEquals(1, DBase.getSqlCount("SELECT COUNT(*) FROM Nabidka WHERE DatumPlatnostDo > DatumPlatnostOd AND ID = '" + id + "'"));
		assertEquals(120, stock(HL), 0);
	}

	/** J22, J30, J56: an invoice paid in cash gets its number from the server, issues the stock, is registered with EET and opens the cash receipt for it. */
	@Test
	public void cashInvoiceNumberedByServerAndPaid() throws Exception {
		login(new Company("1").web());
		ActDocument doc = open("FV", "D1000000-0000-0000-0000-000000000003");
		addCoffee(doc, 3);
		save(doc, false);

		String id = text("SELECT ID FROM Doklad WHERE Cislo = 'FV20250002' AND CisloRadyS5 = 2 AND TypDokladu = 2");
		assertEquals(2, ((Number) company.server.value("SELECT Cislo FROM Srv_Rada WHERE Prefix = 'FV2025'")).intValue());
		assertEquals("0", text("SELECT Dobropis FROM Faktura WHERE ID = ?", id));
		assertEquals(117, stock(HL), 0);
		assertEquals(1, DBase.getSqlCount("SELECT COUNT(*) FROM Doklad D JOIN EETUctenka U ON U.ID = D.EETUctenka WHERE U.FIK <> '' AND D.ID = '" + id + "'"));

		Intent in = shadowOf(doc).getNextStartedActivity();
		assertEquals(id, in.getStringExtra("docID"));
		ActDocCash cash = Robolectric.buildActivity(ActDocCash.class, in).setup().get();
		cash.onOK();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Company.await(cash::isFinishing);
		assertEquals(num("SELECT CenaCelkem FROM Doklad WHERE ID = ?", id), num("SELECT CenaCelkem FROM PoklDoklad WHERE HradiDoklad = ? AND Cislo = 'PPD20250001'", id), 0);
	}

	/** A cash receipt paying part of a cash invoice keeps its amount when the invoice, saved again, reopens it. */
	@Test
	public void partPaymentKeptWhenInvoiceSavedAgain() throws Exception {
		login(new Company("1").web());
		DBase.db.execSQL("UPDATE ZpusobPlatby SET EETEvidovatTrzbu = 0 WHERE Kod = ?", new Object[] { "HOT" });
		ActDocument doc = open("FV", "D1000000-0000-0000-0000-000000000003");
		addCoffee(doc, 3);
		save(doc, false);
		String id = text("SELECT ID FROM Doklad WHERE TypDokladu = 2");
		ActDocCash cash = Robolectric.buildActivity(ActDocCash.class, shadowOf(doc).getNextStartedActivity()).setup().get();
		((TextView) cash.findViewById(R.id.etPrice)).setText("100");
		cash.onOK();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Company.await(cash::isFinishing);

		doc = Robolectric.buildActivity(ActDocument.class, new Intent(main, ActDocument.class).putExtra("ID", id)).setup().get();
		addCoffee(doc, 4);
		save(doc, false);
		cash = Robolectric.buildActivity(ActDocCash.class, shadowOf(doc).getNextStartedActivity()).setup().get();
		assertEquals(100, Double.parseDouble(((TextView) cash.findViewById(R.id.etPrice)).getText().toString().replace(',', '.')), 0);
	}

	/** J22: a credit note takes the goods back into stock. */
	@Test
	public void creditNoteReceivesStock() throws Exception {
		login(new Company("1"));
		ActDocument doc = open("DB", null);
		addCoffee(doc, 3);
		save(doc, false);
		assertEquals("1", text("SELECT F.Dobropis FROM Faktura F JOIN Doklad D ON D.ID = F.ID WHERE D.Cislo = 'DB100001'"));
		assertEquals(123, stock(HL), 0);
	}

	/** J23: a received delivery note at the purchase price, a received invoice and a stock issue. */
	@Test
	public void receiptsAndIssuesMoveStock() throws Exception {
		login(new Company("1"));
		for (String kod : new String[] { "DLP", "FP", "VY" }) {
			ActDocument doc = open(kod, null);
			addCoffee(doc, 3);
			save(doc, false);
		}
		assertEquals(250, num("SELECT P.CenaJednotkova FROM DokladPolozka P JOIN Doklad D ON D.ID = P.Doklad WHERE D.Cislo = 'DLP100001'"), 0);
		assertEquals(1, DBase.getSqlCount("SELECT COUNT(*) FROM FakturaPrijata F JOIN Doklad D ON D.ID = F.ID WHERE D.Cislo = 'FP100001'"));
		assertEquals(123, stock(HL), 0);
	}

	/** J24: a cash sale with the EET sale point is rounded to whole crowns, issues the stock and is registered. */
	@Test
	public void cashSaleRegistered() throws Exception {
		login(new Company("1").web());
		ActDocument doc = open("PK", null);
		addCoffee(doc, 3);
		save(doc, false);

		String id = text("SELECT ID FROM Doklad WHERE Cislo = 'PK100001' AND TypDokladu = 11");
		assertEquals(1412, num("SELECT CenaCelkem FROM Doklad WHERE ID = ?", id), 0);
		assertEquals(117, stock(HL), 0);
		assertEquals(1412, num("SELECT U.CelkTrzba FROM Doklad D JOIN EETUctenka U ON U.ID = D.EETUctenka WHERE U.FIK <> '' AND D.ID = ?", id), 0);
	}

	/** J25: a transfer from the main warehouse to the shop: a line, then a whole position moved to the shop's position. */
	@Test
	public void transferMovesLineAndPosition() throws Exception {
		login(new Company("1"));
		ActDocument doc = open("PV", null);
		assertEquals("Prodejna", ((TextView) doc.findViewById(R.id.tvToStock)).getText().toString());
		addCoffee(doc, 3);

		Cursor products = doc.list.getCursor();
		doc.btnSkPosView.performClick();
		Company.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return doc.list.getCursor() != null && doc.list.getCursor() != products;
		});
		Cursor c = doc.list.getCursor();
		for (c.moveToFirst(); !"A-01-02".equals(DBase.getString(c, "Kod")); c.moveToNext());
		doc.onItemClick(null, null, c.getPosition(), 0);
		DlgSkPosMove move = (DlgSkPosMove) ShadowDialog.getLatestDialog();
		((Spinner) move.findViewById(R.id.spSkPosTo)).setSelection(1); // REGAL-1
		move.findViewById(R.id.btnOK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		save(doc, false);

		String id = text("SELECT ID FROM Doklad WHERE Cislo = 'PV100001' AND TypDokladu = 8");
		assertEquals(PR, text("SELECT CilovySklad FROM Prevodka WHERE ID = ?", id));
		assertEquals(77, stock(HL), 0);
		assertEquals(58, stock(PR), 0);
		assertEquals(58, num("SELECT Mnozstvi FROM ZasobaDetail WHERE ID = 'C5000000-0000-0000-0000-000000000009'"), 0);
		// the milk keeps its batches
		assertEquals(36, num("SELECT D.Mnozstvi FROM ZasobaDetail D JOIN Zasoba Z ON Z.ID = D.Zasoba WHERE Z.Sklad = ? AND D.SkPozice = 'B2000000-0000-0000-0000-000000000004' AND D.Serie = 'S2501'", PR), 0);
		assertEquals(5, DBase.getSqlCount("SELECT COUNT(*) FROM DokladPolozkaDetail D JOIN DokladPolozka P ON P.ID = D.Polozka WHERE P.Doklad = '" + id + "'"));
	}

	/** A keyboard-wedge scan (the code typed as keys, then Enter) in a delivery note finds the coffee and opens its numpad. */
	@Test
	public void wedgeScanFindsProductInDocument() throws Exception {
		login(new Company("1"));
		ActDocument doc = open("DLV", "D1000000-0000-0000-0000-000000000002");
		for (char ch : "8594000000011".toCharArray())
			doc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + ch - '0'));
		doc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(KAVA, ((DlgNumpad) ShadowDialog.getLatestDialog()).artikl.id);
	}

	/** A code-and-weight scan (code;weight, shorter than a GS1 code) whose weight has a decimal comma opens the coffee's numpad in an order on that weight. */
	@Test
	public void codeAndWeightScanReadsDecimalComma() throws Exception {
		login(new Company("1"));
		DBase.db.execSQL("UPDATE ServerConfig SET VahoveKody = 0, XmlExData = XmlExData || '<SlozenyKod>1</SlozenyKod><SlozenyKodDelka>30</SlozenyKodDelka>'");
		CoApp.init(main, new OUzivatel(Company.USER));
		ActDocument doc = open("OP", null);
		doc.onBarCode("8594000000011;1,5");
		assertEquals(1.5, ((DlgNumpad) ShadowDialog.getLatestDialog()).docLine.mnozstvi, 0);
	}

	/** J19, J68: the delivery note of a menu set not to print prices is printed at the end of the save chain without prices, VAT recap and total. */
	@Test
	public void deliveryNotePrintedWithoutPricesWhenItsMenuSaysSo() throws Exception {
		login(new Company("1").printer());
		DBase.db.execSQL("UPDATE Menu SET TisknoutCeny = 0 WHERE Kod = ?", new Object[] { "DLV" });
		ActDocument doc = open("DLV", "D1000000-0000-0000-0000-000000000002");
		addCoffee(doc, 6);
		doc.onOK();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Company.await(() -> ShadowDialog.getLatestDialog() instanceof DlgPackageData);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Company.await(() -> ShadowDialog.getLatestDialog() instanceof DlgPrintDoc);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Company.await(doc::isFinishing);

		String printed = new String(company.printer.awaitJob(0, 10000), StandardCharsets.ISO_8859_1);
		assertTrue(printed, printed.contains("6 ks"));
		assertFalse(printed, printed.contains(" x ") || printed.contains(GM.formatQty(num("SELECT CenaCelkem FROM Doklad WHERE TypDokladu = 5"), 2)));
	}
}
