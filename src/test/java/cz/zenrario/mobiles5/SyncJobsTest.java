/*
 * Drives the app's synchronisation against a sample company served on loopback. Each test builds
 * ActMain or a document screen and logs in through the Company helper, and may create a delivery
 * note in the local database with deliveryNote. It then starts a transfer with a menu tap or
 * doNavigCommand and calls Company.finish() before checking both sides: the server through
 * serverDoc and the device through DBase counts. The dialog helpers act on whatever dialog
 * ShadowDialog reports as the latest, so each call assumes that the dialog it means was the last
 * one opened.
 */
package cz.zenrario.mobiles5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Synchronisation through the system menu and the screens that send or fetch data (J03, J09-J13, J15-J18). */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
	/**
	 * Every test must set this, directly or through loggedIn(), before tearDown closes it.
	 */
	private Company company;

	@After
	public void tearDown() throws Exception {
		company.close();
	}

	/**
	 * Needs the latest dialog to have the standard message view, so call it only right after a
	 * message box has opened.
	 */
	private static String message() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * The latest dialog must be an AlertDialog for the cast to hold.
	 */
	private static void positive() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Taps the item of the shown menu that has this text. */
	private static void tap(ActMain act, int textId) {
		// Items are matched by their nazev against the localised label, not by position. The first
		// match is tapped, and a label with no match fails the test.
		ListView list = act.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (((OMenu) adapter.getItem(i)).nazev.equals(act.getString(textId))) { list.performItemClick(null, i, 0); return; }
		throw new AssertionError("no menu item " + act.getString(textId));
	}

	/** A delivery note of 2 pieces of the article, saved on the device and not uploaded yet. */
	private static void deliveryNote(String cislo, String artikl) throws Exception {
		// The header gets its menu source, type, number and customer and is saved before its line,
		// which is then saved against it.
		ODoklad doc = new ODoklad();
		doc.fromMenu.load("E1000000-0000-0000-0000-000000000015");
		doc.setType(TypDokladu.DodaciListVydany);
		doc.cisloDokladu = cislo;
		doc.odberatel.load("D1000000-0000-0000-0000-000000000002");
		doc.save(true);
		ODokladPolozka line = new ODokladPolozka();
		line.id = GM.newGuid();
		line.artiklID = artikl;
		line.skladID = "B1000000-0000-0000-0000-000000000001";
		// The server-side checks later expect this quantity back as 2.0.
		line.mnozstvi = 2;
		line.sazbaDPH.load("F1000000-0000-0000-0000-000000000001");
		line.save(doc);
	}

	/**
	 * Gives the quantity of the line of the server document with this number, or null when the
	 * server has no such document, as backupOnlyUpload expects.
	 */
	private Object serverDoc(String cislo) throws Exception {
		return company.server.value("SELECT P.Mnozstvi FROM Doklad D INNER JOIN DokladPolozka P ON P.Doklad = D.ID WHERE D.Cislo = ?", cislo);
	}

	/**
	 * Builds the launcher first, then downloads and logs in through that same activity, and stores
	 * the company for tearDown.
	 */
	private ActMain loggedIn() throws Exception {
		ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
		company = new Company("1").download(act).login(act);
		return act;
	}

	/** A new device: the server is entered in the set-up (904), the company downloaded (908), a document made is uploaded (909). */
	@Test
	public void newDeviceSetUpDownloadsAndUploads() throws Exception {
		company = new Company("1");
		// The stored connection settings are read before they are removed, so the test still knows
		// the server's download port to type into the set-up dialog.
		SetupComm server = new SetupComm();
		server.load();
		// With address and ports removed, the launcher starts as on a device that was never set
		// up.
		PreferenceManager.getDefaultSharedPreferences(CoApp.instance).edit().remove(Setup.COMM_ADDR).remove(Setup.COMM_PORTDNL).remove(Setup.COMM_PORTUPL).commit();
		ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
		// The first dialog of this start is confirmed and the next one dismissed before the menu
		// can be tapped.
		positive();
		ShadowDialog.getLatestDialog().dismiss();
		tap(act, R.string.cmdSystem);
		tap(act, R.string.cmdSetupComm);
		AlertDialog setup = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) setup.findViewById(R.id.etIPaddr)).setText("127.0.0.1");
		((EditText) setup.findViewById(R.id.etIPportDnl)).setText(String.valueOf(server.portDnl));
		((EditText) setup.findViewById(R.id.etIPportUpl)).setText(String.valueOf(server.portDnl));
		// Saves the set-up. The download port was typed into the upload field too, so both
		// directions use the same server port.
		positive();
		// Back leaves the system submenu for the main menu, where the communication item is.
		act.onBackPressed();
		tap(act, R.string.cmdComm);
		tap(act, R.string.cmdCommDnl);
		Company.finish();
		// After Company.finish() the login dialog must be the latest dialog.
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.etPassword)).setText("1234");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A first menu item named Prodej shows that the logged-in menu replaced the communication
		// one.
		assertEquals("Prodej", ((OMenu) act.getListView().getAdapter().getItem(0)).nazev);

		deliveryNote("DLV100001", "C1000000-0000-0000-0000-000000000007");
		tap(act, R.string.cmdComm);
		tap(act, R.string.cmdCommUpl);
		Company.finish();
		// The server returns the line quantity as a Number, which is compared as the double 2.0.
		assertEquals(2.0, ((Number) serverDoc("DLV100001")).doubleValue(), 0);
	}

	/** Download waits while data is pending; Upload+Download (910) sends it, then replaces the database and logs in again. */
	@Test
	public void uploadThenDownload() throws Exception {
		ActMain act = loggedIn();
		deliveryNote("DLV100001", "C1000000-0000-0000-0000-000000000007");
		// A plain download while the note is still pending must stop at the warning message.
		act.doNavigCommand(new OMenu("", TypMenu.Sys_CommDownload, 0));
		assertEquals(act.getString(R.string.msgUplBeforeDnl), message());

		act.doNavigCommand(new OMenu("", TypMenu.Sys_CommUpl_Dnl, 0));
		Company.finish();
		assertEquals(2.0, ((Number) serverDoc("DLV100001")).doubleValue(), 0);
		// After the combined run the server holds the note's quantity, while the local note is
		// gone because the downloaded database replaced the local one.
		assertEquals(0, DBase.getSqlCount("SELECT COUNT(*) FROM Doklad WHERE Cislo = 'DLV100001'"));
		// The login that follows shows its spHHC spinner.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.spHHC).isShown());
	}

	/** Upload without import (912) leaves a backup file on the server, imports nothing and leaves nothing to upload. */
	@Test
	public void backupOnlyUpload() throws Exception {
		ActMain act = loggedIn();
		deliveryNote("DLV100001", "C1000000-0000-0000-0000-000000000007");
		act.doNavigCommand(new OMenu("", TypMenu.Sys_CommUplNoImport, 0));
		// Confirms the question that the backup-only upload asks first.
		positive();
		Company.finish();
		// The company's 1/Backup folder must hold exactly one file, named with _NOT_IMPORTED,
		// whose windows-1250 text contains the note number.
		File[] backup = company.dir.resolve("1/Backup").toFile().listFiles();
		assertEquals(1, backup.length);
		assertTrue(backup[0].getName().endsWith("_NOT_IMPORTED.xml"));
		assertTrue(new String(Files.readAllBytes(backup[0].toPath()), Charset.forName("windows-1250")).contains("DLV100001"));
		assertEquals(null, serverDoc("DLV100001"));
		// A second upload finds nothing to send, so the device now counts the note as uploaded.
		act.doNavigCommand(new OMenu("", TypMenu.Sys_CommUpload, 0));
		assertEquals(act.getString(R.string.msgNoUplData), message());
	}

	/** The database info (903) lists the tables, exports the database file and uploads it to the server. */
	@Test
	public void databaseExportedAndUploaded() throws Exception {
		ActMain act = loggedIn();
		act.doNavigCommand(new OMenu("", TypMenu.Sys_DBInfo, 0));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(((ListView) info.findViewById(R.id.listTables)).getCount() > 50);
		// The database file is read before the export so that the exported copy and the uploaded
		// copy can both be compared byte for byte with it.
		byte[] db = Files.readAllBytes(act.getDatabasePath(DBase.getDbName("1")).toPath());

		info.findViewById(R.id.btnExport).performClick();
		assertTrue(message().startsWith(act.getString(R.string.msgDbExported)));
		// The export is written as MobileS5A_Data.db3 in external storage.
		assertArrayEquals(db, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "MobileS5A_Data.db3").toPath()));

		info.findViewById(R.id.btnUpload).performClick();
		Company.finish();
		// On the server the upload lands as MobileS5A_Data1.db3 under the company's 1 directory.
		assertArrayEquals(db, Files.readAllBytes(company.dir.resolve("1/MobileS5A_Data1.db3")));
	}

	/** In the document overview one document is uploaded (context Upload), then the uploaded ones are deleted (option Delete). */
	@Test
	public void documentUploadedFromTheListThenDeleted() throws Exception {
		loggedIn();
		deliveryNote("DLV100001", "C1000000-0000-0000-0000-000000000007");
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ActDocList.class).putExtra("fromMenu", "E1000000-0000-0000-0000-000000000001");
		ActDocList act = Robolectric.buildActivity(ActDocList.class, in).setup().get();
		// The rows are in the HeaderList's inner ListView, and the one saved note is its only row.
		ListView list = ((HeaderList) act.findViewById(R.id.hdrList)).getListView();
		assertEquals(1, list.getCount());
		shadowOf(list).performItemClick(0);
		// Tapping the row opens a context list, and its second item (index 1) is the upload.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
		Company.finish();
		assertEquals(2.0, ((Number) serverDoc("DLV100001")).doubleValue(), 0);
		// After the upload the note stays on the device, flagged Uploaded = 1.
		assertEquals(1, DBase.getSqlCount("SELECT COUNT(*) FROM Doklad WHERE Cislo = 'DLV100001' AND Uploaded = 1"));

		shadowOf(act).clickMenuItem(R.id.mnuDelete);
		positive();
		assertEquals(0, list.getCount());
		// The sum is zero only when no uploaded header is left and no line is left without its
		// header.
		assertEquals(0, DBase.getSqlCount("SELECT COUNT(*) FROM Doklad WHERE Uploaded = 1") + DBase.getSqlCount("SELECT COUNT(*) FROM DokladPolozka WHERE Doklad NOT IN (SELECT ID FROM Doklad)"));
	}

	/** The numpad's Refresh takes the server's stock of the article, less what documents not uploaded yet issue. */
	@Test
	public void stockRefreshedFromTheServer() throws Exception {
		loggedIn();
		String hrnek = "C1000000-0000-0000-0000-000000000003";
		deliveryNote("DLV100001", hrnek);
		// Forcing the local stock to 1 means the refreshed value can only come from the server.
		DBase.db.execSQL("UPDATE Zasoba SET Mnozstvi = 1 WHERE Artikl = ?", new Object[] {hrnek});
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ActDocument.class).putExtra("fromMenu", "E1000000-0000-0000-0000-000000000015");
		ActDocument doc = Robolectric.buildActivity(ActDocument.class, in).setup().get();
		// Scanning the article's barcode opens the numpad, which then becomes the latest dialog.
		doc.onBarCode("8594000000035");
		DlgNumpad numPad = (DlgNumpad) ShadowDialog.getLatestDialog();
		numPad.findViewById(R.id.btnRefresh).performClick();
		Company.finish();
		// The refreshed 46 is written to the local stock row, and the numpad shows it in both
		// places as 46 (46).
		assertEquals(46, new OZasoba("B1000000-0000-0000-0000-000000000001", hrnek).mnozstvi, 0);
		assertEquals("46 (46)", ((TextView) numPad.findViewById(R.id.tvStockQty)).getText().toString());
	}
}
