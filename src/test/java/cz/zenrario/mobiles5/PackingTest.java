package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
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

/**
 * Packing (J37-J43): the work list, items packed into parcels, online packing by box and its cancel,
 * shipment data with parcel numbers from the server or from the carriers called directly, SSCCs.
 */
@RunWith(RobolectricTestRunner.class)
public class PackingTest {
	/** BA1-00001: 10 x green tea for Potraviny Novák, sent by PPL cash on delivery */
	static final String DOC = "91000000-0000-0000-0000-000000000004";
	static final String PACK = "E1000000-0000-0000-0000-000000000044", LABELS = "E1000000-0000-0000-0000-000000000047";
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

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	static void ok() {
		((AlertDialog)latest()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The first column of the device database's first row, as text. */
	static String value(String sql) {
		try (Cursor c = DBase.db.rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	static ActExecExpBalList workList(String menu) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ActExecExpBalList.class).putExtra("fromMenu", menu);
		return Robolectric.buildActivity(ActExecExpBalList.class, in).setup().get();
	}

	/** Scans an article into the parcel editor the packing screen opened, types its quantity, finishes the parcel and confirms the packing. */
	static void packAll(ActExpBal bal, String barcode, int... keys) throws Exception {
		Intent in = shadowOf(bal).getNextStartedActivityForResult().intent;
		ActBalik balik = Robolectric.buildActivity(ActBalik.class, in).setup().get();
		balik.onBarCode(barcode);
		Dialog pad = latest();
		for (int key : keys)
			pad.findViewById(key).performClick();
		pad.findViewById(R.id.btnOK).performClick();
		idle();
		balik.findViewById(R.id.btnAdd).performClick();
		shadowOf(bal).receiveResult(in, shadowOf(balik).getResultCode(), shadowOf(balik).getResultIntent());
		ok();
	}

	/** Waits for the print offer after a finished packing and prints the labels only; returns what the printer got. */
	String print() throws Exception {
		Company.await(() -> latest() instanceof DlgPrintDoc && latest().isShowing());
		CheckBox form = latest().findViewById(R.id.chbPrnForm);
		if (form.isChecked())
			form.performClick();
		ok();
		return new String(company.printer.awaitJob(0, 10000), StandardCharsets.UTF_8);
	}

	/** Finishes BA1-00001 from the labels-only work list with the carrier's series and that many parcels, as far as the print offer. */
	static void shipBy(String kod, int parcels) throws Exception {
		workList(LABELS).onBarCode("BA1-00001");
		idle();
		if (!(latest() instanceof DlgPackageData))
			ok(); // new parcel numbers for a finished document
		DlgPackageData dlg = (DlgPackageData)latest();
		Spinner series = dlg.findViewById(R.id.spNumRange);
		series.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		for (int i = 0; i < series.getCount(); i++)
			if (((OCiselnaRadaBaliku)series.getItemAtPosition(i)).kod.equals(kod))
				series.setSelection(i);
		idle();
		((EditText)dlg.findViewById(R.id.etPackQty)).setText(String.valueOf(parcels));
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Company.await(() -> latest() instanceof DlgPrintDoc && latest().isShowing());
	}

	/** J38, J43: a work-list document packed item by item into a parcel; the parcel gets the next SSCC of the server's range, its label is printed. */
	@Test
	public void itemsPackedIntoParcelWithSsccLabel() throws Exception {
		ActExecExpBalList list = workList(PACK);
		list.onBarCode("BA1-00001");
		ActExpBal bal = Robolectric.buildActivity(ActExpBal.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		packAll(bal, "8594000000028", R.id.btn1, R.id.btn0);

		String label = print();
		Company.await(bal::isFinishing);
		assertEquals("085940000000000013|085940000000000013|10.0", value("SELECT B.Cislo || '|' || B.SSCC || '|' || D.Mnozstvi FROM DokladBalik B INNER JOIN DokladBalikDetail D ON D.Balik = B.ID"));
		assertEquals("1", value("SELECT NewOrEdited FROM ExpediceBaleni WHERE ID = '" + DOC + "'"));
		assertEquals(1, ((Number)company.server.value("SELECT Cislo FROM S5JET_Mobile_CiselnaRadaSSCC WHERE LockBy = ''")).intValue());
		assertTrue(label, label.contains("085940000000000013"));
	}

	/** The packing screen without a document, as the work list's online button opens it: a box number is scanned and its picked document downloaded. */
	static ActExpBal box(String no) throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ActExpBal.class).putExtra("fromMenu", PACK);
		ActExpBal bal = Robolectric.buildActivity(ActExpBal.class, in).setup().get();
		bal.onBarCode(no);
		Company.finish();
		return bal;
	}

	/** J39: the picked delivery note in box B001 is downloaded, packed, uploaded at once, and the screen waits for the next box. */
	@Test
	public void boxPackedOnlineIsUploaded() throws Exception {
		ActExpBal bal = box("B001");
		TextView title = bal.findViewById(R.id.tvTitle);
		assertEquals("Packing - DLOBJ25003", title.getText().toString());
		packAll(bal, "8594000000011", R.id.btn5);

		assertTrue(print().contains("085940000000000013"));
		Company.await(() -> title.getText().toString().equals("Packing"));
		assertFalse(bal.isFinishing());
		assertEquals("085940000000000013|5.0", company.server.value("SELECT B.Cislo || '|' || D.Mnozstvi FROM DokladBalik B INNER JOIN DokladBalikDetail D ON D.Balik = B.ID"
				+ " WHERE B.Doklad = '91000000-0000-0000-0000-000000000003'"));
		assertEquals("1", value("SELECT Uploaded FROM Doklad WHERE Cislo = 'DLOBJ25003'"));
	}

	/** J40: leaving a downloaded box unpacked hands it back to the server after the system password; a wrong one is refused. */
	@Test
	public void boxLeftUnpackedIsReleased() throws Exception {
		ActExpBal bal = box("B001");
		assertEquals("31", company.server.value("SELECT Stav || KodPda FROM Srv_Pickovani WHERE CisloBoxu = 'B001'"));
		shadowOf(bal).receiveResult(shadowOf(bal).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		bal.onBackPressed();
		idle();
		Dialog cancel = latest();
		EditText pwd = cancel.findViewById(R.id.etPassword);
		pwd.setText("1234");
		ok();
		assertEquals(bal.getString(R.string.errWrongPassword), ((TextView)latest().findViewById(android.R.id.message)).getText().toString());
		assertTrue(cancel.isShowing());
		pwd.setText("9999");
		((AlertDialog)cancel).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Company.finish();

		assertTrue(bal.isFinishing());
		assertEquals("2", company.server.value("SELECT Stav || IFNULL(KodPda, '') FROM Srv_Pickovani WHERE CisloBoxu = 'B001'"));
		assertEquals("0", value("SELECT COUNT(*) FROM Doklad WHERE Cislo = 'DLOBJ25003'"));
	}

	/** A loaded box overridden (system password) by another picked document, here box B7 just picked in the PI menu, loads that document. */
	@Test
	public void boxOverriddenByAnotherPickedDocument() throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ActExpPickupList.class).putExtra("fromMenu", PickJobsTest.PI);
		ActExpPickupList list = Robolectric.buildActivity(ActExpPickupList.class, in).setup().get();
		list.findViewById(R.id.btnOnline).performClick();
		Company.await(() -> DBase.getSqlCount("SELECT COUNT(*) FROM PickupDoklad WHERE FromMenu IS NOT NULL") > 0);
		list.onBarCode("OBJ25002");
		list.onBarCode("B7");
		idle();
		list.findViewById(R.id.btnStart).performClick();
		ActExpPickup pick = Robolectric.buildActivity(ActExpPickup.class, shadowOf(list).getNextStartedActivity()).setup().get();
		for (String bc : new String[] {"8594000000028", "8594000000042"}) {
			pick.onBarCode(bc);
			pick.onBarCode("A-01-02");
			pick.findViewById(R.id.btnNext).performClick();
		}
		ok();
		Company.finish();
		assertEquals(2, ((Number)company.server.value("SELECT Stav FROM Srv_Pickovani WHERE Vzor = ?", PickJobsTest.ORDER)).intValue());

		ActExpBal bal = box("B001");
		shadowOf(bal).receiveResult(shadowOf(bal).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		bal.onBarCode("B7");
		idle();
		((EditText)latest().findViewById(R.id.etPassword)).setText("9999");
		ok();
		Company.finish();
		assertFalse(bal.isFinishing());
		assertEquals("Packing - DLOBJ25002", ((TextView)bal.findViewById(R.id.tvTitle)).getText().toString());
	}

	/** Parcel numbers of BA1-00001 on the device, comma-separated. */
	static String parcels(String column) {
		return value("SELECT group_concat(" + column + ") FROM (SELECT " + column + " FROM DokladBalik WHERE Doklad = '" + DOC + "' ORDER BY rowid)");
	}

	/** J37, J41: a document numbered for the labels-only list is finished with shipment data alone: its carrier (PPL) routes it and numbers both parcels on the server. */
	@Test
	public void labelsOnlyDocumentGetsParcelNumbersFromServer() throws Exception {
		ActExecExpBalList list = workList(LABELS);
		assertEquals(1, ((HeaderList)list.findViewById(R.id.hdrList)).getListView().getCount());
		list.onBarCode("BA1-00001");
		idle();
		DlgPackageData dlg = (DlgPackageData)latest();
		Spinner series = dlg.findViewById(R.id.spNumRange);
		assertEquals(1, series.getCount());
		assertEquals(GM.formatQty(946.96), ((TextView)dlg.findViewById(R.id.etCOD)).getText().toString());
		((EditText)dlg.findViewById(R.id.etPackQty)).setText("2");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertTrue(print().contains("40000000002"));
		assertEquals("40000000001,40000000002", parcels("Cislo"));
		assertEquals("06", GM.getXmlValue(new ODoklad(DOC).xmlInfo.toString(), "DepoCode"));
		assertEquals(2, ((Number)company.server.value("SELECT Cislo FROM S5JET_Mobile_CiselnaRadaBaliku WHERE Prefix = '4000' AND LockBy = ''")).intValue());
		Company.await(() -> ((HeaderList)list.findViewById(R.id.hdrList)).getListView().getCount() == 0);
	}

	/**
	 * J42, J43: each carrier called directly numbers the parcels of a shipment and hands over its labels, kept with the document;
	 * INTIME's series also takes SSCCs from the server. Messenger, Uloženka, Mall and FOFR give the whole shipment one number.
	 * The carrier's labels are what the label printer gets.
	 */
	@Test
	public void carriersCalledDirectlyNumberParcels() throws Exception {
		// any carrier may take the document; the recipient collects it at Uloženka's branch 25 (service 1)
		DBase.db.execSQL("UPDATE Doklad SET ZpusobPlatby = NULL, ZpusobDopravy = NULL, Param = '1,25' WHERE ID = ?", new Object[] {DOC});
		String[][] carriers = {{"MSG", "MS\\d{8}", "same"}, {"ULZ", "5\\d{8}", "same"}, {"INTIME", "8\\d{11}", "own"},
				{"MALL", "ML\\d{10}", "same"}, {"FOFR", "FO\\d{8}", "same"}, {"GLSPL", "9\\d{11}", "own"}};
		for (String[] c : carriers) {
			DBase.db.execSQL("UPDATE Doklad SET XmlInfo = NULL WHERE ID = ?", new Object[] {DOC});
			shipBy(c[0], 2);
			String[] no = parcels("Cislo").split(",");
			assertEquals(c[0], 2, no.length);
			assertTrue(c[0] + " " + no[1], no[0].matches(c[1]) && no[1].matches(c[1]));
			assertEquals(c[0], c[2].equals("same"), no[0].equals(no[1]));
			String xml = new ODoklad(DOC).xmlInfo.toString();
			if (c[0].equals("INTIME"))
				assertEquals("085940000000000013,085940000000000020", parcels("SSCC"));
			if (c[0].equals("FOFR"))
				assertEquals("BR", GM.getXmlValue(xml, "DepoDodaci"));
			else if (!c[0].equals("MSG"))
				assertTrue(c[0], xml.contains("^XA") && xml.contains(no[1]));
		}
		// the label printer (ZPL) gets GLS Poland's own labels in place of the app's parcel labels
		String label = print();
		assertTrue(label, label.contains("^FDGLS Poland^FS^FO500,30^A0N,40,40^FD2/2^FS") && label.contains(parcels("Cislo").split(",")[1]));
		assertFalse(label, label.contains("^FDVS "));
	}

	/** J41, J43: GLS numbers and routes the shipment on the server; DHL Freight's route comes from the server's table, its parcels take the second range and SSCCs. */
	@Test
	public void carriersNumberedOnServer() throws Exception {
		DBase.db.execSQL("UPDATE Doklad SET ZpusobPlatby = NULL, ZpusobDopravy = NULL WHERE ID = ?", new Object[] {DOC});
		shipBy("GLS", 2);
		assertEquals("00000000001,00000000002", parcels("Cislo"));
		assertEquals("CZ06", GM.getXmlValue(new ODoklad(DOC).xmlInfo.toString(), "Depo"));

		shipBy("DHL", 2);
		assertEquals("JJD000000000000000101,JJD000000000000000102", parcels("Cislo"));
		assertEquals("085940000000000013,085940000000000020", parcels("SSCC"));
		assertEquals("BRQ-CZ6-600", GM.getXmlValue(new ODoklad(DOC).xmlInfo.toString(), "Route"));
	}
}
