package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

/** Customers, their history and activities, product detail, stock and document overviews (J57-J67). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CustJobsTest.RealTabHost.class, CustJobsTest.RealTabSpec.class})
public class CustJobsTest {
	/** Robolectric's TabHost shadow keeps the tabs to itself and finds no TabWidget in a dialog: the detail dialogs' tabs run as written. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	static final String CAFE = "D1000000-0000-0000-0000-000000000002", COFFEE = "C1000000-0000-0000-0000-000000000001";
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

	static ListView rows(Activity act) {
		return ((HeaderList) act.findViewById(R.id.hdrList)).getListView();
	}

	static String local(String sql, String... args) {
		return DatabaseUtils.stringForQuery(DBase.db, sql, args);
	}

	static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String message() {
		return ((TextView) latest().findViewById(android.R.id.message)).getText().toString();
	}

	/** Answers the latest question Yes. */
	static void confirm() {
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the row and picks the context menu item. */
	static void contextItem(ListView lv, int position, int itemId) {
		shadowOf(Looper.getMainLooper()).idle();
		lv.getChildAt(position - lv.getFirstVisiblePosition()).performLongClick();
		ListView items = latest().getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId)
				items.performItemClick(null, i, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the value of a detail dialog's table row and confirms the text typed in the editor that opens. */
	static void edit(Dialog dlg, int table, int label, String text) {
		dlg.findViewById(table).findViewById(label).performClick();
		AlertDialog editor = latest();
		View v = shadowOf(editor).getView();
		((EditText) (v instanceof EditText ? v : v.findViewById(R.id.etValue))).setText(text);
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The address book (started by the intent, or from the menu) searched for the café, as the search box hands the query over. */
	static ActCustList findCafe(Intent start) throws Exception {
		ActivityController<ActCustList> ctl = Robolectric.buildActivity(ActCustList.class, start).setup();
		ctl.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "kavarna"));
		Company.await(() -> rows(ctl.get()).getCount() == 1);
		return ctl.get();
	}

	/** J57: the address book searched by name; the customer's context menu calls its phone. */
	@Test
	public void customerFoundAndCalled() throws Exception {
		ActCustList act = findCafe(null);
		contextItem(rows(act), 0, R.id.mnuPhoneCall);
		Intent call = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+420 602 111 222", call.getDataString());
	}

	/** J58: the café's phone changed and a contact person added, one deleted, saved for upload. */
	@Test
	public void customerEditedWithContactPersons() throws Exception {
		ActCustList act = findCafe(null);
		contextItem(rows(act), 0, R.id.mnuEdit);
		Dialog dlg = ShadowDialog.getLatestDialog();
		edit(dlg, R.id.tabObchTable, R.string.labelTel, "+420 602 999 000");
		((TabHost) dlg.findViewById(android.R.id.tabhost)).setCurrentTab(3); // persons
		contextItem(((HeaderList) dlg.findViewById(R.id.listOsoby)).getListView(), 0, R.id.mnuDelete);
		dlg.findViewById(R.id.btnAddOsoba).performClick();
		Dialog osoba = ShadowDialog.getLatestDialog();
		edit(osoba, R.id.tableBasic, R.string.labelForname, "Jana");
		edit(osoba, R.id.tableBasic, R.string.labelSurname, "Horká");
		osoba.findViewById(R.id.btnOK).performClick();
		dlg.findViewById(R.id.btnOK).performClick();
		confirm();

		assertEquals("+420 602 999 000", local("SELECT Tel1Cislo FROM Firma WHERE ID = ? AND NewOrEdited = 1", CAFE));
		assertEquals("Horká Jana", local("SELECT Nazev FROM FirmaOsoba WHERE Firma = ? AND NewOrEdited = 1 AND Deleted = 0", CAFE));
		assertEquals(1, DBase.getSqlCount("SELECT COUNT(*) FROM FirmaOsoba WHERE Deleted = 1"));
	}

	/** J58: a contact person's city retyped in capitals is saved as typed. */
	@Test
	public void contactPersonCityRetypedInCapitals() throws Exception {
		ActCustList act = findCafe(null);
		contextItem(rows(act), 0, R.id.mnuEdit);
		Dialog dlg = ShadowDialog.getLatestDialog();
		((TabHost) dlg.findViewById(android.R.id.tabhost)).setCurrentTab(3); // persons
		shadowOf(Looper.getMainLooper()).idle();
		((HeaderList) dlg.findViewById(R.id.listOsoby)).getListView().performItemClick(null, 0, 0);
		Dialog osoba = ShadowDialog.getLatestDialog();
		edit(osoba, R.id.tableBasic, R.string.labelCity, "PRAHA");
		osoba.findViewById(R.id.btnOK).performClick();
		dlg.findViewById(R.id.btnOK).performClick();
		confirm();

		assertEquals("PRAHA|1", local("SELECT AdresaMisto || '|' || NewOrEdited FROM FirmaOsoba WHERE ID = 'D2000000-0000-0000-0000-000000000001'"));
	}

	/** J59: a new customer filled from ARES by its ICO in the detail dialog, saved and listed. */
	@Test
	public void newCustomerFilledFromAres() throws Exception {
		ActCustList act = Robolectric.buildActivity(ActCustList.class).setup().get();
		shadowOf(act).clickMenuItem(R.id.mnuNew);
		Dialog dlg = ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.tabObchTable).findViewById(R.string.labelICO).performClick();
		((EditText) shadowOf(latest()).getView()).setText("27451038");
		latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		Company.await(() -> !progress.isShowing());
		assertEquals("Alfa Stroj s.r.o.", ((EditText) dlg.findViewById(R.id.etName)).getText().toString());

		dlg.findViewById(R.id.btnOK).performClick();
		confirm();
		assertEquals("Praha 4", local("SELECT FaktMisto FROM Firma WHERE ICO = '27451038' AND DIC = 'CZ27451038' AND ProvUlice = 'Na Pankráci 1690/12' AND NewOrEdited = 1"));
		Company.await(() -> rows(act).getCount() == 1);
	}

	/** J59: an ICO the register does not know leaves the café's addresses in the dialog as they were. */
	@Test
	public void unknownIcoKeepsAddresses() throws Exception {
		ActCustList act = findCafe(null);
		contextItem(rows(act), 0, R.id.mnuEdit);
		Dialog dlg = ShadowDialog.getLatestDialog();
		TextView street = dlg.findViewById(R.id.tabFaktTable).findViewById(R.string.labelStreet);
		String before = street.getText().toString();
		dlg.findViewById(R.id.tabObchTable).findViewById(R.string.labelICO).performClick();
		((EditText) shadowOf(latest()).getView()).setText("12345679");
		latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		Company.await(() -> !progress.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errAresNotFound) + " 12345679!", message());
		assertFalse(before.isEmpty());
		assertEquals(before, street.getText().toString());
	}

	/** J59: a farm in a village whose seat has no street name is filled from ARES with its house number as the street. */
	@Test
	public void companyWithoutStreetFilledFromAres() throws Exception {
		ActCustList act = Robolectric.buildActivity(ActCustList.class).setup().get();
		shadowOf(act).clickMenuItem(R.id.mnuNew);
		Dialog dlg = ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.tabObchTable).findViewById(R.string.labelICO).performClick();
		((EditText) shadowOf(latest()).getView()).setText("25384716");
		latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		Company.await(() -> !progress.isShowing());
		assertEquals("Statek Lhota s.r.o.", ((EditText) dlg.findViewById(R.id.etName)).getText().toString());
		assertEquals("15", ((TextView) dlg.findViewById(R.id.tabFaktTable).findViewById(R.string.labelStreet)).getText().toString());
		assertEquals("Lhota", ((TextView) dlg.findViewById(R.id.tabFaktTable).findViewById(R.string.labelCity)).getText().toString());
	}

	/** J60: the café's history downloaded, a document viewed, and copied into a new delivery note; refused without a position, the copied line is given one for its full quantity and saved. */
	@Test
	public void historyRefreshedViewedAndCopied() throws Exception {
		ActCustList cust = findCafe(null);
		contextItem(rows(cust), 0, R.id.mnuDocList);
		ActDocHistList act = Robolectric.buildActivity(ActDocHistList.class, shadowOf(cust).getNextStartedActivity()).setup().get();
		shadowOf(act).clickMenuItem(R.id.mnuLoadOnline);
		Company.finish();
		assertEquals("2", ((TextView) act.findViewById(R.id.tvDocCnt)).getText().toString());
		assertEquals(2, DBase.getSqlCount("SELECT COUNT(*) FROM Historie WHERE FirmaID = '" + CAFE + "'"));

		ListView lv = rows(act);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent view = shadowOf(act).getNextStartedActivity();
		assertTrue(view.getBooleanExtra("fromhist", false));
		assertFalse(Robolectric.buildActivity(ActDocument.class, view).setup().get().isFinishing());

		contextItem(lv, 0, R.id.mnuCopy);
		Intent copy = shadowOf(act).getNextStartedActivity();
		assertEquals("E1000000-0000-0000-0000-000000000015", copy.getStringExtra("fromMenu"));
		ActDocument doc = Robolectric.buildActivity(ActDocument.class, copy).setup().get();
		doc.onOK();
		confirm();
		ShadowDialog.getLatestDialog().cancel(); // no parcels
		shadowOf(Looper.getMainLooper()).idle();
		confirm();
		// the copied line has no storage position yet: after the error the screen takes taps again
		assertTrue(message(), message().endsWith("(Káva zrnková 1 kg) nemá detaily/pozice"));
		confirm();
		DocumentEditJobsTest.tap(doc, COFFEE);
		doc.numPad.findViewById(R.id.btnAddDetail).performClick();
		Dialog det = ShadowDialog.getLatestDialog();
		((EditText) det.findViewById(R.id.etQty)).setText("5");
		det.findViewById(R.id.btnOK).performClick();
		doc.numPad.findViewById(R.id.btnOK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		doc.onOK();
		confirm();
		ShadowDialog.getLatestDialog().cancel(); // no parcels
		shadowOf(Looper.getMainLooper()).idle();
		confirm();
		ShadowDialog.getLatestDialog().cancel(); // not printed
		Company.await(() -> doc.isFinishing());
		assertEquals("5.0", local("SELECT D.Mnozstvi FROM Doklad H JOIN DokladPolozka P ON P.Doklad = H.ID JOIN DokladPolozkaDetail D ON D.Polozka = P.ID WHERE H.FromMenu = ? AND H.Firma = ? AND P.Mnozstvi = 5",
				"E1000000-0000-0000-0000-000000000015", CAFE));
	}

	/** J61: an activity recorded from the menu for a customer picked in the address book. */
	@Test
	public void activityRecordedForPickedCustomer() throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ActAktivita.class).putExtra("fromMenu", "E1000000-0000-0000-0000-000000000007");
		ActAktivita akt = Robolectric.buildActivity(ActAktivita.class, in).setup().get();
		akt.findViewById(R.id.tvCustomer).performClick();
		Intent pick = shadowOf(akt).getNextStartedActivityForResult().intent;
		ActCustList picker = findCafe(pick);
		rows(picker).performItemClick(rows(picker).getChildAt(0), 0, 0);
		shadowOf(akt).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

		((EditText) akt.findViewById(R.id.etNote)).setText("Ochutnávka");
		akt.onOK();
		confirm();
		assertTrue(akt.isFinishing());
		assertEquals("Ochutnávka", local("SELECT Poznamka FROM Aktivita WHERE Firma = ? AND FromMenu = ? AND TypAktivity IS NOT NULL AND Uploaded = 0",
				CAFE, "E1000000-0000-0000-0000-000000000007"));
	}

	/** J62: the café's activities downloaded from the server into its activity list. */
	@Test
	public void customerActivitiesDownloaded() throws Exception {
		ActCustList cust = findCafe(null);
		contextItem(rows(cust), 0, R.id.mnuAktList);
		ActAktList act = Robolectric.buildActivity(ActAktList.class, shadowOf(cust).getNextStartedActivity()).setup().get();
		shadowOf(act).clickMenuItem(R.id.mnuLoadOnline);
		Company.finish();
		assertEquals("Activities: 2", ((TextView) act.findViewById(R.id.tvActCnt)).getText().toString());
		assertEquals(2, DBase.getSqlCount("SELECT COUNT(*) FROM Aktivita WHERE Uploaded = 1 AND Firma = '" + CAFE + "'"));
	}

	/** J63: visits, routes, questionnaires and the POSM overview have no code; the menu says so. */
	@Test
	public void menuTypesWithoutCodeAreNotImplemented() throws Exception {
		ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
		for (int typ : new int[] {TypMenu.SubmenuNavsteva, TypMenu.Trasy, TypMenu.Dotazniky, TypMenu.PrehledPOSM}) {
			act.doNavigCommand(new OMenu("", typ, 0));
			assertEquals(act.getString(R.string.msgActionNotImplemented), message());
			assertNull(shadowOf(act).getNextStartedActivity());
		}
	}

	/** The stock overview of the menu's first stock (Hlavní sklad), loaded. */
	static ActStockView stockView() throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ActStockView.class).putExtra("fromMenu", "E1000000-0000-0000-0000-000000000037");
		ActStockView act = Robolectric.buildActivity(ActStockView.class, in).setup().get();
		Company.await(() -> act.list.getCursor() != null);
		return act;
	}

	/** The detail of the coffee, tapped in the stock overview. */
	static Dialog coffeeDetail(ActStockView act) {
		ListView lv = act.list.getListView();
		for (int i = 0; i < lv.getCount(); i++)
			if (COFFEE.equals(DBase.getString(act.list.getCursor(i), "ID")))
				shadowOf(lv).performItemClick(i);
		return ShadowDialog.getLatestDialog();
	}

	/** J64: the coffee's code, an alternative barcode and its default position edited in the detail; its picture shown. */
	@Test
	public void articleDataEditedInTheDetail() throws Exception {
		Dialog dlg = coffeeDetail(stockView());
		edit(dlg, R.id.tableBasic, R.string.labelCode, "KAVA-ZRN");
		dlg.findViewById(R.id.tableBasic).findViewById(R.string.labelBC).performClick();
		AlertDialog bc = latest();
		((EditText) bc.findViewById(R.id.etNewBC)).setText("8594000000999");
		((CheckBox) bc.findViewById(R.id.chbAddToAlt)).setChecked(true);
		bc.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dlg.findViewById(R.id.tableStore).findViewById(R.string.labelDefSkPos).performClick();
		Spinner pos = (Spinner) latest().findViewById(R.id.spValue);
		for (int i = 0; i < pos.getCount(); i++)
			if ("A-01-02".equals(((OSkladovaPozice) pos.getItemAtPosition(i)).kod)) pos.setSelection(i);
		confirm();
		((TabHost) dlg.findViewById(android.R.id.tabhost)).setCurrentTab(4); // the picture, loaded from the image host on a tap
		ImageViewEx img = (ImageViewEx) dlg.findViewById(R.id.tabPicture);
		long t = SystemClock.uptimeMillis();
		img.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		img.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Company.await(() -> img.curTouchMode == ImageViewEx.TOUCHMODE_ZOOM);
		dlg.findViewById(R.id.btnOK).performClick();
		confirm();

		assertEquals("KAVA-ZRN", local("SELECT Kod FROM Artikl WHERE ID = ? AND NewOrEdited = 1", COFFEE));
		assertEquals(COFFEE, local("SELECT Artikl FROM ArtiklIdentifikace WHERE Kod = '8594000000999' AND NewOrEdited = 1"));
		assertEquals("B2000000-0000-0000-0000-000000000002",
				local("SELECT VychoziSkPozice FROM Zasoba WHERE ID = 'C4000000-0000-0000-0000-000000000001' AND NewOrEdited = 1"));
	}

	/** J65: the stock overview lists the main stock and prints it. */
	@Test
	public void stockOverviewListedAndPrinted() throws Exception {
		ActStockView act = stockView();
		assertEquals(DBase.getSqlCount("SELECT COUNT(*) FROM Zasoba WHERE Sklad = 'B1000000-0000-0000-0000-000000000001'"), act.list.getListView().getCount());
		shadowOf(act).clickMenuItem(R.id.mnuPrint);
		confirm();
		String job = new String(company.printer.awaitJob(0, 10000), StandardCharsets.ISO_8859_1);
		assertTrue(job, job.contains("Hlavni sklad") && job.contains("Kava zrnkova 1 kg") && job.contains("120 ks"));
	}

	/** J66: two labels of the coffee with its name and barcode on the article-label printer. */
	@Test
	public void articleLabelsPrinted() throws Exception {
		Dialog dlg = coffeeDetail(stockView());
		dlg.findViewById(R.id.btnPrint).performClick();
		AlertDialog prn = latest();
		((CheckBox) prn.findViewById(R.id.chbName)).setChecked(true);
		((EditText) prn.findViewById(R.id.etCopyCnt)).setText("2");
		prn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String job = new String(company.printer.awaitJob(0, 10000), StandardCharsets.ISO_8859_1);
		assertTrue(job, job.contains("8594000000011") && job.contains("Kava zrnkova 1 kg"));
		assertEquals(2, job.split("\\^XZ", -1).length - 1);
	}

	/** J67: the sales overview counts today's invoice and prints it from its context menu. */
	@Test
	public void documentOverviewCountsAndPrints() throws Exception {
		ODoklad doc = company.invoice();
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ActDocList.class).putExtra("fromMenu", "E1000000-0000-0000-0000-000000000001");
		ActDocList act = Robolectric.buildActivity(ActDocList.class, in).setup().get();
		assertEquals("1", ((TextView) act.findViewById(R.id.tvDocCnt)).getText().toString());
		assertEquals(GM.formatQty(doc.cenaCelkem), ((TextView) act.findViewById(R.id.tvTotPrice)).getText().toString());
		contextItem(rows(act), 0, R.id.mnuPrint);
		confirm();
		String job = new String(company.printer.awaitJob(0, 10000), StandardCharsets.ISO_8859_1);
		assertTrue(job, job.contains(doc.cisloDokladu));
	}
}
