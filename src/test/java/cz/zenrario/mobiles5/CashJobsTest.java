package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Cash documents, the cash balance, EET, printing (also on the ERP server) and scanning (J53-J56, J68-J70). */
@RunWith(RobolectricTestRunner.class)
public class CashJobsTest {
	static final String CAFE = "D1000000-0000-0000-0000-000000000002", INVOICE = "91000000-0000-0000-0000-000000000001";
	static final String FIK = "[0-9a-f]{8}-([0-9a-f]{4}-){3}[0-9a-f]{12}-[0-9a-f]{2}";
	private Company company;

	@Before
	public void setUp() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		company = new Company("1").web().printer().download(act).login(act);
	}

	@After
	public void tearDown() throws Exception {
		company.close();
	}

	static Intent menu(Class<?> cls, String menuId) {
		return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("fromMenu", "E1000000-0000-0000-0000-0000000000" + menuId);
	}

	/** Presses the latest dialog's button. */
	static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The save chain's last step: confirms the print dialog, waits for the screen to close and returns the printout. */
	private String printAndClose(Activity act) throws Exception {
		Company.await(() -> ShadowDialog.getLatestDialog() instanceof DlgPrintDoc);
		press(DialogInterface.BUTTON_POSITIVE);
		Company.await(() -> act.isFinishing());
		return new String(company.printer.awaitJob(0, 5000), StandardCharsets.ISO_8859_1);
	}

	/** The EET receipt of the document the rest of the query finds. */
	static String receipt(String from) {
		try (Cursor c = DBase.db.rawQuery("SELECT EETUctenka FROM " + from, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** J24, J56: a cash sale on the sample's EET sale point gets its FIK, which the printed receipt carries. */
	@Test
	public void cashSaleWithEetSalePointGetsFik() throws Exception {
		ActDocument doc = Robolectric.buildActivity(ActDocument.class, menu(ActDocument.class, "16")).setup().get();
		doc.onBarCode("8594000000035"); // a mug
		shadowOf(Looper.getMainLooper()).idle();
		Dialog numPad = ShadowDialog.getLatestDialog();
		numPad.findViewById(R.id.btn2).performClick();
		numPad.findViewById(R.id.btnOK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		doc.onOK();
		press(DialogInterface.BUTTON_POSITIVE);
		ShadowDialog.getLatestDialog().cancel(); // no packages
		shadowOf(Looper.getMainLooper()).idle();
		press(DialogInterface.BUTTON_POSITIVE);
		String printed = printAndClose(doc);

		OEETUctenka u = new OEETUctenka(receipt("Doklad WHERE TypDokladu = 11"));
		assertEquals(EETStav.Evidovano, u.stavEvidence);
		assertTrue(u.FIK, u.FIK.matches(FIK));
		assertTrue(printed, printed.contains("FIK: " + u.FIK));
	}

	/** J53, J54, J56, J16, J55: a cash receipt paying the café's open invoice chosen from the server, uploaded on saving. */
	@Test
	public void cashReceiptPaysAnOpenInvoiceChosenFromTheServer() throws Exception {
		ActDocCash act = Robolectric.buildActivity(ActDocCash.class, menu(ActDocCash.class, "51")).setup().get();
		act.findViewById(R.id.tvCustomer).performClick();
		Intent picker = shadowOf(act).getNextStartedActivityForResult().intent;
		shadowOf(act).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("cust", CAFE));
		act.findViewById(R.id.btnSelDoc).performClick();
		Company.await(() -> ShadowDialog.getLatestDialog() instanceof DlgHrazenyDokladList);
		shadowOf(((HeaderList) ShadowDialog.getLatestDialog().findViewById(R.id.hdrList)).getListView()).performItemClick(0);
		press(DialogInterface.BUTTON_POSITIVE); // pay FV20250001?
		assertEquals("20250001", ((TextView) act.findViewById(R.id.etVarSym)).getText().toString());
		act.onOK();
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.chbUploadOnSave)).setChecked(true);
		press(DialogInterface.BUTTON_POSITIVE);
		String printed = printAndClose(act);

		// 941.38 less the 200 paid before; the ERP's number series counts it as its first
		assertEquals(741.38, ((Number) company.server.value("SELECT CenaCelkem FROM PoklDoklad WHERE Cislo = 'PPD20250001' AND HradiDoklad = ?", INVOICE)).doubleValue(), 1e-9);
		assertEquals(1, ((Number) company.server.value("SELECT CisloRadyS5 FROM PoklDoklad WHERE Cislo = 'PPD20250001'")).intValue());
		OEETUctenka u = new OEETUctenka(receipt("PoklDoklad WHERE Cislo = 'PPD20250001'"));
		assertTrue(u.FIK, u.FIK.matches(FIK));
		assertTrue(printed, printed.contains("FV20250001") && printed.contains("FIK: " + u.FIK));

		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		main.doNavigCommand(new OMenu("E1000000-0000-0000-0000-000000000053"));
		assertEquals(GM.formatQty(1741.38, 2) + " CZK", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvCashCurrent)).getText().toString());
	}

	/** Saves a cash document of the amount from its menu (51 receipt, 52 payout), printed, not uploaded on saving. */
	private void cashDoc(String menuId, String amount) throws Exception {
		ActDocCash act = Robolectric.buildActivity(ActDocCash.class, menu(ActDocCash.class, menuId)).setup().get();
		((TextView) act.findViewById(R.id.etPrice)).setText(amount);
		act.onOK();
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.chbUploadOnSave)).setChecked(false);
		press(DialogInterface.BUTTON_POSITIVE);
		printAndClose(act);
	}

	/** The current cash state that Pokladna > Stav pokladny shows. */
	private static String cashState(ActMain main) {
		main.doNavigCommand(new OMenu("E1000000-0000-0000-0000-000000000053"));
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvCashCurrent)).getText().toString();
	}

	/** J11, J12, J16, J17, J55: each cash document counts once in the cash state, through uploads, deletion and a new download. */
	@Test
	public void cashStateCountsEachDocumentOnce() throws Exception {
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		cashDoc("52", "357.50");
		main.doNavigCommand(new OMenu("", TypMenu.Sys_CommUpload, 0));
		Company.finish();
		assertEquals(GM.formatQty(642.50, 2) + " CZK", cashState(main));
		cashDoc("51", "100");
		main.doNavigCommand(new OMenu("", TypMenu.Sys_CommUpload, 0));
		Company.finish();
		assertEquals(GM.formatQty(742.50, 2) + " CZK", cashState(main));

		cashDoc("51", "50");
		main.doNavigCommand(new OMenu("E1000000-0000-0000-0000-000000000054"));
		ActDocList list = Robolectric.buildActivity(ActDocList.class, shadowOf(main).getNextStartedActivity()).setup().get();
		HeaderList rows = (HeaderList) list.findViewById(R.id.hdrList);
		int row = 0;
		while (DBase.getBool(rows.getCursor(row), "Uploaded")) row++;
		shadowOf(rows.getListView()).performItemClick(row);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1); // Upload
		Company.finish();
		assertEquals(GM.formatQty(792.50, 2) + " CZK", cashState(main));
		shadowOf(list).clickMenuItem(R.id.mnuDelete);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(GM.formatQty(792.50, 2) + " CZK", cashState(main));

		cashDoc("52", "2.50");
		main.doNavigCommand(new OMenu("", TypMenu.Sys_CommUpl_Dnl, 0));
		Company.finish();
		company.login(main);
		assertEquals(GM.formatQty(790, 2) + " CZK", cashState(main));
	}

	private static NetworkInfo connected;

	private static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!on) connected = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(on ? connected : null);
	}

	/** J56: without a network the sale is offered again; given up, the receipt gets a numeric number and new codes; retried, a FIK. */
	@Test
	public void eetSaleOfferedAgainWhenTheNetworkIsDown() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		OPokladniDoklad pd = new OPokladniDoklad();
		pd.cisloDokladu = "PPD20250042";
		pd.castka = 100;
		OEETUctenka u = new OEETUctenka();
		u.fillData(CoApp.EETProdMisto, pd);
		u.save();
		String pkp = u.PKP;
		AtomicReference<Boolean> result = new AtomicReference<>();
		network(false);
		CoCommunication.EETOdeslatTrzbu(act, u, CoApp.EETProdMisto, false, CoApp.EETUrl, (ok, data) -> result.set(ok));
		ShadowDialog.getLatestDialog().dismiss(); // no network
		shadowOf(Looper.getMainLooper()).idle();
		press(DialogInterface.BUTTON_NEGATIVE); // send again? no
		assertFalse(result.get());
		OEETUctenka saved = new OEETUctenka(u.id);
		assertEquals("20250042", saved.cisloDokladu);
		assertNotEquals(pkp, saved.PKP);

		result.set(null);
		CoCommunication.EETOdeslatTrzbu(act, u, CoApp.EETProdMisto, false, CoApp.EETUrl, (ok, data) -> result.set(ok));
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		network(true);
		press(DialogInterface.BUTTON_POSITIVE); // yes
		Company.await(() -> result.get() != null);
		assertTrue(result.get());
		assertTrue(u.FIK, u.FIK.matches(FIK));
	}

	/** Prints the overview's first row as its context menu does. */
	private static void printFirstRow(ActDocList list) {
		list.onContextItemSelected(new RoboMenuItem(R.id.mnuPrint) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() { return new AdapterView.AdapterContextMenuInfo(null, 0, 0); }
		});
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** J69, J68: the overview prints an uploaded cash receipt on a Money printer, through the sync connection or straight to its print service. */
	@Test
	public void overviewPrintsOnTheErpServer() throws Exception {
		OPokladniDoklad pd = new OPokladniDoklad();
		pd.fromMenu.load("E1000000-0000-0000-0000-000000000051");
		pd.typDokladu = TypDokladu.PokladniDokladPrijem;
		pd.cisloDokladu = "PPD20250007";
		pd.cisloRadyS5 = 7;
		pd.castka = 50;
		pd.uploaded = true;
		pd.save();
		SetupPrint money = new SetupPrint(905, "");
		money.prnType = PrinterType.Money;
		money.name = "Pokladna";
		money.IPaddr = "127.0.0.1";
		SetupComm comm = new SetupComm();
		comm.load();
		money.IPport = comm.portUpl;
		money.save(905, "");

		ActDocList list = Robolectric.buildActivity(ActDocList.class, menu(ActDocList.class, "05")).setup().get();
		Company.await(() -> ((HeaderList) list.findViewById(R.id.hdrList)).getListView().getCount() == 1);
		printFirstRow(list);
		Company.finish();
		assertEquals("Pokladna|7|1", company.server.value("SELECT Text FROM Srv_Tisk WHERE KodPda = '1' AND Tiskarna = 'Pokladna'"));

		money.IPaddr = "localhost"; // another host: the print service itself
		money.save(905, "");
		printFirstRow(list);
		Company.finish();
		assertEquals("PrnForm|Pokladna|7|1", company.server.value("SELECT Text FROM Srv_Tisk WHERE Tiskarna = 'PDF'"));
	}

	private static void scanner(String vendor, boolean on) throws Exception {
		Field f = HeaderActivity.class.getDeclaredField(vendor);
		Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
		unsafe.putBoolean(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), on);
	}

	/** J70: a check document is opened by its number typed by a keyboard-wedge scanner and sent by a Zebra scanner's DataWedge broadcast. */
	@Test
	public void scannedNumberOpensTheCheckDocument() throws Exception {
		// the device kind is read from Build once, when HeaderActivity loads: this test's Zebra handheld is set in the flag
		scanner("isMotorola", true);
		try {
			ActExecKontrolaList act = Robolectric.buildActivity(ActExecKontrolaList.class, menu(ActExecKontrolaList.class, "43")).setup().get();
			act.dispatchKeyEvent(new KeyEvent(0, "EXP-0001", KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
			act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			Intent opened = shadowOf(act).getNextStartedActivityForResult().intent;
			assertEquals("83000000-0000-0000-0000-000000000002", opened.getStringExtra("checkID"));
			shadowOf(act).receiveResult(opened, Activity.RESULT_CANCELED, null);

			act.sendBroadcast(new Intent(ScannerMotorola.ACTION_SCANNER).addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(ScannerMotorola.SOURCE_TAG, "scanner").putExtra(ScannerMotorola.DATA_STRING_TAG, "EXP-0001"));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("83000000-0000-0000-0000-000000000002", shadowOf(act).getNextStartedActivityForResult().intent.getStringExtra("checkID"));
		} finally {
			scanner("isMotorola", false);
			CoApp.useKBScanner = true;
		}
	}
}
