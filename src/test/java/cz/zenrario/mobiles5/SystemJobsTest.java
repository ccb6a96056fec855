/*
 * Checks the launcher's options and system set-up screens after a shared start: setUp downloads
 * the sample company on a plain activity, then builds ActMain and logs in through the login dialog
 * that the launcher opens. Each test presses dialog buttons and menu items, then reads back what
 * was stored, either from the default SharedPreferences, from Setup or from a freshly loaded
 * set-up object, or from views built again. OrdersTest.orderList() supplies the daily order list
 * that two of the tests work on.
 */
package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.devices.NetPrinter;

/** The launcher's options and system set-up: navigation size, printers, scale, colours, list columns, About (J02, J04-J08). */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {
	private Company company;
	private ActMain main;

	@Before
	public void setUp() throws Exception {
		// the sample company downloaded; Jan Novák logs in through the launcher's dialog
		company = new Company("1");
		// The download runs on a throwaway Activity. ActMain is built only afterwards, with the
		// data present, and its login dialog is the latest one.
		company.download(Robolectric.buildActivity(android.app.Activity.class).setup().get());
		main = Robolectric.buildActivity(ActMain.class).setup().get();
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.etPassword)).setText("1234");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@After
	public void tearDown() throws Exception {
		company.close();
	}

	/**
	 * Needs the latest dialog to have the standard message view.
	 */
	static String message() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Selects each entry whose SpinnerInt value matches, so with duplicates the last one stays
	 * selected and with no match the selection is unchanged. Idling the main looper runs the
	 * posted selection callbacks before the caller goes on.
	 */
	static void select(Spinner sp, int value) {
		for (int i = 0; i < sp.getCount(); i++)
			if (((SpinnerInt) sp.getItemAtPosition(i)).value == value) sp.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void navigationSizeIsSavedAndDrawn() {
		shadowOf(main).clickMenuItem(R.id.mnuSetupNavig);
		DlgSetupNavig dlg = (DlgSetupNavig) ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.rbLarge).performClick();
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so that posted work is done before the preferences and the menu
		// rows are read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(NavigSize.Large, PreferenceManager.getDefaultSharedPreferences(main).getInt(Setup.NAVIG_SIZE, 0));
		ListView lv = main.getListView();
		TextView row = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.colText);
		// The row's text size is the stored size scaled by scaledDensity. For example, a size of
		// 30 at scaledDensity 1.5 gives 45 pixels.
		assertEquals(NavigSize.Large * main.getResources().getDisplayMetrics().scaledDensity, row.getTextSize(), 0.01);
	}

	@Test
	public void printerAddedToTheDocumentGroupPrintsAndIsKept() throws Exception {
		// try-with-resources closes the NetPrinter stub even when an assertion fails.
		try (NetPrinter printer = new NetPrinter()) {
			main.doNavigCommand(new OMenu("", TypMenu.Sys_SetupPrnDoc, 0));
			DlgPrinterList list = (DlgPrinterList) ShadowDialog.getLatestDialog();
			// The printer list's neutral button opens the set-up of a new printer.
			list.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			DlgSetupPrint dlg = (DlgSetupPrint) ShadowDialog.getLatestDialog();
			// a printer of the list needs a name
			dlg.findViewById(R.id.btnOK).performClick();
			assertEquals(main.getString(R.string.errEnterName), message());
			((EditText) dlg.findViewById(R.id.etName)).setText("Pokladna");
			select((Spinner) dlg.findViewById(R.id.spPrinter), PrinterType.ESCPOS);
			select((Spinner) dlg.findViewById(R.id.spPort), PortType.IP);
			((EditText) dlg.findViewById(R.id.etIPaddr)).setText("127.0.0.1");
			((EditText) dlg.findViewById(R.id.etIPport)).setText(String.valueOf(printer.port()));
			dlg.findViewById(R.id.btnTest).performClick();
			// The job's bytes are decoded as ISO-8859-1, one char per byte, before the text is
			// searched.
			assertTrue(new String(printer.awaitJob(0, 20000), StandardCharsets.ISO_8859_1).contains("TEST ESC POS"));
			dlg.findViewById(R.id.btnOK).performClick();
			// OK adds the printer to the list, and the list's positive button then saves the list
			// and closes it.
			list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertFalse(list.isShowing());

			// The new printer is found under 905 only and not under 906, so it was kept for the
			// list it was added to.
			ArrayList<SetupPrint> saved = Setup.loadAvailPrinter(905, true);
			assertEquals(1, saved.size());
			assertEquals("Pokladna", saved.get(0).name);
			assertEquals(PrinterType.ESCPOS, saved.get(0).prnType);
			assertEquals(printer.port(), saved.get(0).IPport);
			assertEquals(0, Setup.loadAvailPrinter(906, true).size());
		}
	}

	@Test
	public void scaleSettingsAreSavedAndANumberIsNoAddress() {
		main.doNavigCommand(new OMenu("", TypMenu.Sys_SetupWghMachine, 0));
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.etIPaddr)).setText("10");
		((EditText) dlg.findViewById(R.id.etIPport)).setText("4001");
		((EditText) dlg.findViewById(R.id.etWghPeriod)).setText("250");
		((CheckBox) dlg.findViewById(R.id.chbAutoStart)).setChecked(true);
		// A bare 10 is refused as an address. The error message shows and the dialog stays open,
		// so the same dialog can be corrected and confirmed again.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(main.getString(R.string.errEnterIPaddr), message());
		assertTrue(dlg.isShowing());

		((EditText) dlg.findViewById(R.id.etIPaddr)).setText("127.0.0.1");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(dlg.isShowing());
		// A new SetupWghMachine loads what the positive button stored.
		SetupWghMachine saved = new SetupWghMachine();
		saved.load();
		assertEquals("127.0.0.1", saved.IPaddr);
		assertEquals(4001, saved.IPport);
		assertEquals(250, saved.wghPeriod);
		assertTrue(saved.autoStart);
	}

	@Test
	public void doneColourMarksTheSelectedOrder() throws Exception {
		main.doNavigCommand(new OMenu("", TypMenu.Sys_Colors, 0));
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner spDone = (Spinner) dlg.findViewById(R.id.spColorDone);
		spDone.setSelection(1);
		// Spinner items are colour ints, so the item at position 1 is the value expected under
		// color_done.
		int colour = (Integer) spDone.getItemAtPosition(1);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(colour, PreferenceManager.getDefaultSharedPreferences(main).getInt("color_done", 0));

		// the next login reads it, and the daily delivery list shows a selected order in it
		CoApp.colorDone = 0;
		company.login(main);
		ActExecOrderList orders = OrdersTest.orderList();
		// Scanning the order number selects that order, so its row at position 0 is drawn in the
		// done colour.
		orders.onBarCode("OBJ25001");
		ListView lv = ((HeaderList) orders.findViewById(R.id.hdrList)).getListView();
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals(colour, firstText(row).getCurrentTextColor());
	}

	/**
	 * Depth-first search for the first TextView, the view itself included. It returns null when
	 * the tree has none.
	 */
	private static TextView firstText(View v) {
		if (v instanceof TextView) return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView tv = firstText(((ViewGroup) v).getChildAt(i));
			if (tv != null) return tv;
		}
		return null;
	}

	@Test
	public void listColumnsAndSortAreKeptPerList() throws Exception {
		ActExecOrderList orders = OrdersTest.orderList();
		HeaderList list = (HeaderList) orders.findViewById(R.id.hdrList);
		// The first column's mapping is kept so that its absence can be checked after the delete.
		ColumnMapping first = list.shownColumns.get(0).mapping;
		shadowOf(orders).clickMenuItem(R.id.mnuSetupHdr);
		Dialog dlg = ShadowDialog.getLatestDialog();
		// the first column is selected: delete it and confirm in the title bar
		dlg.findViewById(R.id.btnDelCol).performClick();
		ViewGroup bar = (ViewGroup) dlg.findViewById(R.id.layTitleBar);
		// Every ImageButton in the title bar is clicked, and the test relies on this to confirm
		// and close the dialog.
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
		assertFalse(dlg.isShowing());
		assertNull(list.shownColumns.findColumnWithMapping(first));
		// The remaining columns are kept as text to compare with a list that is built again.
		String columns = list.shownColumns.toString();

		// a tap on the sort column's header turns the order round
		int sortCol = list.sortColId;
		assertTrue(list.sortAsc);
		// The sort column's header view has the id sortColId, so clicking it turns sortAsc from
		// true to false.
		orders.findViewById(list.sortColId).performClick();
		assertFalse(list.sortAsc);

		// A second order list, built afresh, must come back with the same columns, sort column and
		// descending order, so all three are stored per list.
		HeaderList again = (HeaderList) OrdersTest.orderList().findViewById(R.id.hdrList);
		assertEquals(columns, again.shownColumns.toString());
		assertEquals(sortCol, again.sortColId);
		assertFalse(again.sortAsc);
	}

	@Test
	public void aboutShowsTheVersionAndHidesTheSqlConsole() {
		shadowOf(main).clickMenuItem(R.id.mnuAbout);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.app_name) + ", v." + BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.tvTitle)).getText().toString());
		// After the taps in this exact order (title, title, image, title, image), the next started
		// activity must be ActSqlManager.
		for (int id : new int[] {R.id.tvTitle, R.id.tvTitle, R.id.tvImg, R.id.tvTitle, R.id.tvImg})
			about.findViewById(id).performClick();
		Intent sql = shadowOf(main).getNextStartedActivity();
		assertNotNull(sql);
		assertEquals(ActSqlManager.class.getName(), sql.getComponent().getClassName());
	}
}
