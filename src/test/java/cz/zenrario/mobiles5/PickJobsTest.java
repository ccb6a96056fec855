/*
 * Drives the picking screens end to end under Robolectric. Each test starts from a pick list whose
 * documents are downloaded from the company's server. It then walks ActExpPickup,
 * ActExpPickupItems and ActExpPickupObaly through scans, numpad entries and dialogs. Finally it
 * checks the local PickupDokladPolozka rows, the job the printer received and the server's
 * Srv_Pickovani and DokladPolozka tables. The helpers chain: pickList downloads, next follows the
 * intent the previous screen started and builds that activity, and the dialog helpers act on
 * whichever dialog was shown last, so each step must run in the order the screens show their
 * dialogs.
 */
package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Picking (J44-J50, weighing J27) from the sample menu's PI and PIOP items against the server stand-in; OrdersTest opens a pick list. */
@RunWith(RobolectricTestRunner.class)
public class PickJobsTest {
	/**
	 * Menu item ids passed as the fromMenu extra. PIOP tests go on to the item list and packaging
	 * screens, while PI tests stay on the guided pick screen.
	 */
	static final String PI = "E1000000-0000-0000-0000-000000000045", PIOP = "E1000000-0000-0000-0000-000000000046";
	/** picked in the PI menu: 20 teas, 12 milks; in the PIOP menu (Jan Novák's): 2 gift sets; (Karel Dvořák's): 1.5 kg of cheese */
	static final String ORDER = "81000000-0000-0000-0000-000000000002", ORDER_OP = "81000000-0000-0000-0000-000000000005", ORDER_KG = "81000000-0000-0000-0000-000000000006";
	/**
	 * Made anew by setUp for each test. Tests read its server and printer, so it must not be used
	 * after tearDown closes it.
	 */
	private Company company;

	@Before
	public void setUp() throws Exception {
		// The bare activity only serves as the context that Company's download and login need.
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// The printer is attached before download and login; the upload and label tests later read
		// its jobs through company.printer.
		company = new Company("1").printer().download(act).login(act);
	}

	@After
	public void tearDown() throws Exception {
		// Paired with setUp, so no Company outlives its test.
		company.close();
	}

	/** The pick list screen of the menu item with its list downloaded (Download button). */
	private static ActExpPickupList pickList(String menu) throws Exception {
		// fromMenu decides which menu item's orders the list screen shows.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ActExpPickupList.class).putExtra("fromMenu", menu);
		ActExpPickupList list = Robolectric.buildActivity(ActExpPickupList.class, in).setup().get();
		// Download runs in the background, so the helper waits until at least one downloaded
		// document (FromMenu set) is in PickupDoklad before returning.
		list.findViewById(R.id.btnOnline).performClick();
		Company.await(() -> DBase.getSqlCount("SELECT COUNT(*) FROM PickupDoklad WHERE FromMenu IS NOT NULL") > 0);
		return list;
	}

	/** Start in the pick list, or the screen another screen has started. */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Only the pick list needs its Start button pressed; other screens have already started
		// the next one by the time next is called.
		if (from instanceof ActExpPickupList) from.findViewById(R.id.btnStart).performClick();
		Intent in = shadowOf(from).getNextStartedActivity();
		// Fails if a different screen was started than expected, before anything is built from the
		// intent.
		assertEquals(cls.getName(), in.getComponent().getClassName());
		// setup() takes the activity through create, start and resume with the recorded intent, so
		// its extras reach the new screen.
		return Robolectric.buildActivity(cls, in).setup().get();
	}

	private static ActExpPickup startPick(String menu) throws Exception {
		return next(pickList(menu), ActExpPickup.class);
	}

	/** OP mode: the picking screen's header button opens the item list. */
	private static ActExpPickupItems itemList(ActExpPickup pick) {
		// The header button is found by type, not id: every ImageButton in the title bar is
		// clicked.
		ViewGroup bar = (ViewGroup)pick.findViewById(R.id.layTitleBar);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
		return next(pick, ActExpPickupItems.class);
	}

	private static Dialog latest() {
		// Every dialog helper acts on this, so each assumes the dialog it wants is the last one
		// shown.
		return ShadowDialog.getLatestDialog();
	}

	private static void click(Dialog dlg, int button) {
		((AlertDialog)dlg).getButton(button).performClick();
		// Idling the main looper runs the work the click posted, so the next dialog or screen
		// exists before the test looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void yes() {
		click(latest(), DialogInterface.BUTTON_POSITIVE);
	}

	/** The text of the latest message box or confirmation. */
	private static String message() {
		// Plain AlertDialogs keep their text in android.R.id.message; when that view is absent,
		// the app's own message boxes are read through R.id.tvMsg.
		TextView tv = (TextView)latest().findViewById(android.R.id.message);
		return (tv != null ? tv : (TextView)latest().findViewById(R.id.tvMsg)).getText().toString();
	}

	private static String str(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	/** Confirms the latest dialog with the system password (9999 in the sample company), a wrong one first. */
	private static void withPassword(Dialog dlg, EditText pwd) {
		// The wrong password must show the error and leave the dialog open, which proves that a
		// bad password is refused before the right one is entered.
		pwd.setText("0000");
		click(dlg, DialogInterface.BUTTON_POSITIVE);
		assertEquals(str(R.string.errWrongPassword), message());
		assertTrue(dlg.isShowing());
		pwd.setText("9999");
		click(dlg, DialogInterface.BUTTON_POSITIVE);
	}

	/** The numpad: a key (0 for none), then OK. */
	private static void numpad(int key) {
		// Assumes the latest dialog is a DlgNumpad. With key 0 nothing is pressed and OK accepts
		// the value the numpad opened with, e.g. the ordered 2 sets in
		// opPickFromItemListPackedAndUploaded, where MnozstviPickup becomes 2.
		DlgNumpad np = (DlgNumpad)latest();
		if (key != 0) np.findViewById(key).performClick();
		np.findViewById(R.id.btnOK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs one query with one parameter on the company's server database and returns its single
	 * value.
	 */
	private Object server(String sql, String order) throws Exception {
		return company.server.value(sql, order);
	}

	/** The target document's lines made by the server from the picked order, as "article:quantity". */
	private Object pickedLines(String order) throws Exception {
		// Each line is article code, colon and quantity, joined by spaces, e.g. "CAJ100:20.0
		// MLEKO:12.0"; the target document is the Doklad that Srv_Pickovani records for the order
		// given as Vzor.
		return server("SELECT group_concat(A.Kod || ':' || P.Mnozstvi, ' ') FROM DokladPolozka P INNER JOIN Artikl A ON A.ID = P.Artikl"
				+ " WHERE P.Doklad = (SELECT Doklad FROM Srv_Pickovani WHERE Vzor = ?)", order);
	}

	@Test
	public void guidedPickUploadedAndPrinted() throws Exception {
		ActExpPickup pick = startPick(PI);
		// each line: the article and its position scanned
		for (String bc : new String[] {"8594000000028", "8594000000042"}) {
			pick.onBarCode(bc);
			pick.onBarCode("A-01-02");
			pick.findViewById(R.id.btnNext).performClick();
		}
		// Every line must now have a pick time and result 1.
		assertEquals(0, DBase.getSqlCount("SELECT COUNT(*) FROM PickupDokladPolozka WHERE DatumPickup IS NULL OR VysledekPickovani <> 1"));
		assertEquals(str(R.string.msgConfirmPickup), message());
		// First Yes confirms the pick; the second confirmation comes only after Company.finish,
		// and the printer job is awaited after it.
		yes();
		Company.finish();
		yes();
		// Job 0 is awaited for up to 10000 ms and decoded as ISO-8859-1; the expected text is
		// without diacritics, unlike the screen's "Čaj zelený".
		String text = new String(company.printer.awaitJob(0, 10000), StandardCharsets.ISO_8859_1);
		assertTrue(text, text.contains("OBJ25002") && text.contains("Caj zeleny 100 g") && text.contains("20/20 ks") && text.contains("12/12 ks"));
		Company.await(() -> pick.isFinishing());
		// Stav 2 and target lines with the full 20 and 12 show the whole pick reached the server.
		assertEquals(2, server("SELECT Stav FROM Srv_Pickovani WHERE Vzor = ?", ORDER));
		assertEquals("CAJ100:20.0 MLEKO:12.0", pickedLines(ORDER));
	}

	@Test
	public void unscannedLineIsQueriedAndSkippedLineStaysOpen() throws Exception {
		ActExpPickup pick = startPick(PI);
		// Next with nothing scanned is refused, and the message names the first missing field, the
		// product.
		pick.findViewById(R.id.btnNext).performClick();
		assertTrue(message().startsWith(str(R.string.errScanField) + ": " + str(R.string.labelProd)));
		click(latest(), DialogInterface.BUTTON_NEGATIVE);

		// Confirming Skip moves on to the milk, and the tea stays unpicked.
		pick.findViewById(R.id.btnSkip).performClick();
		yes();
		pick.onBarCode("8594000000042");
		pick.onBarCode("A-01-02");
		// After the last line, the completion question lists the unpicked tea and the screen
		// returns to it.
		pick.findViewById(R.id.btnNext).performClick();
		// the skipped tea is listed and offered again
		assertTrue(message(), message().startsWith(str(R.string.msgCompletePickup)) && message().contains("Čaj zelený 100 g"));
		assertEquals("Čaj zelený 100 g", ((TextView)pick.findViewById(R.id.tvProduct)).getText().toString());
		// Only the skipped tea still has no pick time.
		assertEquals(1, DBase.getSqlCount("SELECT COUNT(*) FROM PickupDokladPolozka WHERE DatumPickup IS NULL"));
	}

	@Test
	public void opQuantityEditedWithPasswordThenPackaging() throws Exception {
		ActExpPickup pick = startPick(PIOP);
		// The quantity is set to 1 through the numpad.
		pick.findViewById(R.id.btnEditQty).performClick();
		numpad(R.id.btn1);
		// 1 of 2 sets, no tolerance: confirmed with the system password
		pick.findViewById(R.id.btnNext).performClick();
		// Picking fewer than ordered with no tolerance asks for the system password through
		// DlgConfirmQuestion.
		withPassword(latest(), ((DlgConfirmQuestion)latest()).etPwd);
		// Saved with quantity 1 and result 2, unlike the result 1 of the full pick in
		// guidedPickUploadedAndPrinted.
		assertEquals(1, DBase.getSqlCount("SELECT COUNT(*) FROM PickupDokladPolozka WHERE MnozstviPickup = 1 AND VysledekPickovani = 2"));
		assertEquals(str(R.string.msgConfirmPickupWithObaly), message());
		yes();
		// Confirming opens packaging, and the pick screen closes itself.
		next(pick, ActExpPickupObaly.class);
		assertTrue(pick.isFinishing());
	}

	@Test
	public void opPickFromItemListPackedAndUploaded() throws Exception {
		ActExpPickupItems items = itemList(startPick(PIOP));
		// only Jan Novák's received order
		assertEquals(1, DBase.getSqlCount("SELECT COUNT(*) FROM PickupDoklad WHERE Cislo = 'OBJ25004'"));
		assertEquals(1, DBase.getSqlCount("SELECT COUNT(*) FROM PickupDoklad"));
		// Item 0 is the order's single line, the gift set.
		ListView lv = ((HeaderList)items.findViewById(R.id.hdrList)).getListView();
		// Tapping the line asks for the password before the numpad opens; OK with no key keeps 2.
		shadowOf(lv).performItemClick(0);
		withPassword(latest(), ((DlgConfirmQuestion)latest()).etPwd);
		numpad(0);
		assertEquals(1, DBase.getSqlCount("SELECT COUNT(*) FROM PickupDokladPolozka WHERE MnozstviPickup = 2 AND DatumPickup IS NOT NULL"));

		// all picked: the wizard button finishes into packaging, a carton box scanned
		items.findViewById(R.id.btnWizard).performClick();
		yes();
		ActExpPickupObaly obaly = next(items, ActExpPickupObaly.class);
		// A packaging barcode opens the numpad for its count; OK keeps 1.
		obaly.onBarCode("8594000000608");
		numpad(0);
		obaly.findViewById(R.id.btnFinish).performClick();
		// The box becomes a line of article type 6, uploaded beside the set as KRABICE:1.0.
		assertEquals(1, DBase.getSqlCount("SELECT COUNT(*) FROM PickupDokladPolozka WHERE TypArtiklu = 6 AND MnozstviPickup = 1"));
		yes();
		Company.finish();
		assertTrue(obaly.isFinishing());
		assertEquals("SADA:2.0 KRABICE:1.0", pickedLines(ORDER_OP));
	}

	/** A packaging box already saved (back, the pick not cancelled) and then set to zero is not uploaded. */
	@Test
	public void opPackagingSavedThenSetToZeroIsNotUploaded() throws Exception {
		ActExpPickupItems items = itemList(startPick(PIOP));
		shadowOf(((HeaderList)items.findViewById(R.id.hdrList)).getListView()).performItemClick(0);
		withPassword(latest(), ((DlgConfirmQuestion)latest()).etPwd);
		numpad(0);
		items.findViewById(R.id.btnWizard).performClick();
		yes();
		ActExpPickupObaly obaly = next(items, ActExpPickupObaly.class);
		obaly.onBarCode("8594000000608");
		numpad(0);
		// Back answered with No keeps the pick open, and the box row already saved stays, as
		// checked next.
		obaly.onBackPressed();
		click(latest(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, DBase.getSqlCount("SELECT COUNT(*) FROM PickupDokladPolozka WHERE TypArtiklu = 6 AND MnozstviPickup = 1"));

		// The box line is reopened and cleared to zero.
		shadowOf(((HeaderList)obaly.findViewById(R.id.hdrList)).getListView()).performItemClick(0);
		numpad(R.id.btnClear);
		obaly.findViewById(R.id.btnFinish).performClick();
		yes();
		Company.finish();
		assertTrue(obaly.isFinishing());
		// Only the set reaches the server; the zero box line is left out of the target document.
		assertEquals("SADA:2.0", pickedLines(ORDER_OP));
	}

	/** J27: Karel Dvořák picks the cheese from ActMain's Expedice menu; the weighed line opens on the weight tab without a password and takes the scale's reading plus a correction. */
	@Test
	public void opWeighedLineReadFromTheScaleAndUploaded() throws Exception {
		// The scale will report 2.05 kg to the numpad's weight page.
		company.scale(2.05);
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		// Logs in as another user, whose PIOP list holds the cheese order.
		CoApp.init(main, new OUzivatel("A1000000-0000-0000-0000-000000000003"));
		main.doNavigCommand(new OMenu(PIOP));
		// The list screen is built from the intent ActMain started for the menu item, then
		// downloaded as in pickList.
		ActExpPickupList list = Robolectric.buildActivity(ActExpPickupList.class, shadowOf(main).getNextStartedActivity()).setup().get();
		list.findViewById(R.id.btnOnline).performClick();
		Company.await(() -> DBase.getSqlCount("SELECT COUNT(*) FROM PickupDoklad WHERE FromMenu IS NOT NULL") > 0);
		ActExpPickupItems items = itemList(next(list, ActExpPickup.class));
		shadowOf(((HeaderList)items.findViewById(R.id.hdrList)).getListView()).performItemClick(0);

		DlgNumpad np = (DlgNumpad)latest();
		assertEquals(View.VISIBLE, np.findViewById(R.id.pageWeight).getVisibility());
		((CompoundButton)np.findViewById(R.id.btnWghOnOff)).setChecked(true);
		Company.await(() -> np.wghData.grossWgh == 2.05);
		// The second correction is chosen, so Enter stores 2.05 − 0.5 = 1.55.
		np.findViewById(R.id.btnWgh2).performClick();
		np.findViewById(R.id.btnWghEnter).performClick();
		// Enter saves in the background, so the test waits for the one line's pick time.
		Company.await(() -> DBase.getSqlCount("SELECT COUNT(*) FROM PickupDokladPolozka WHERE DatumPickup IS NOT NULL") == 1);

		items.findViewById(R.id.btnWizard).performClick();
		yes();
		ActExpPickupObaly obaly = next(items, ActExpPickupObaly.class);
		// No packaging is scanned; Finish goes on with the cheese alone.
		obaly.findViewById(R.id.btnFinish).performClick();
		yes();
		Company.finish();
		assertTrue(obaly.isFinishing());
		// 2.05 kg on the scale less the second correction, 0.5 kg
		assertEquals("EIDAM:1.55", pickedLines(ORDER_KG));
	}

	@Test
	public void pickCancelledWithTheSystemPassword() throws Exception {
		ActExpPickup pick = startPick(PI);
		// Once started, the order on the server holds KodPda "1", the code the Company was built
		// with.
		assertEquals("1", server("SELECT KodPda FROM Srv_Pickovani WHERE Vzor = ?", ORDER));
		// Back during an online pick opens DlgCancelOnline, which needs the password.
		pick.onBackPressed();
		DlgCancelOnline dlg = (DlgCancelOnline)latest();
		withPassword(dlg, dlg.etPwd);
		Company.finish();
		assertTrue(pick.isFinishing());
		// Cancelling releases the order: if KodPda were still set, the query would find no row and
		// not return Stav 0.
		assertEquals(0, server("SELECT Stav FROM Srv_Pickovani WHERE Vzor = ? AND KodPda IS NULL", ORDER));
	}

	@Test
	public void pickLabelsPrintedForTheBoxes() throws Exception {
		ActExpPickupList list = pickList(PIOP);
		// the order's number scanned, then its box
		list.onBarCode("OBJ25004");
		list.onBarCode("B7");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(str(R.string.msgPickupBoxAssigned), message());

		ActExpPickupItems items = itemList(next(list, ActExpPickup.class));
		// The printed label must carry the box and order as ZPL field data, plus a barcode
		// command.
		items.findViewById(R.id.btnPrint).performClick();
		yes();
		String label = new String(company.printer.awaitJob(0, 10000), StandardCharsets.ISO_8859_1);
		assertTrue(label, label.contains("^FDB7^FS") && label.contains("^FDOBJ25004^FS") && label.contains("^BCN"));
	}
}
