package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import syncserver.SyncServer;

/** Synchronisation with the ERP server (its stand-in stubs/server on a free loopback port). */
@RunWith(RobolectricTestRunner.class)
public class CommTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SyncServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = new SyncServer(tmp.newFolder("erp"));
		int port = server.start(0);
		// the handheld number is chosen at login; the address and ports as the set-up dialog saves them
		Setup.setHHC("1");
		PreferenceManager.getDefaultSharedPreferences(CoApp.instance).edit().putString(Setup.APP_LASTHHC, "1").commit();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		DlgSetupComm dlg = new DlgSetupComm(activity);
		dlg.show();
		dlg.etIPaddr.setText("127.0.0.1");
		dlg.etIPportDnl.setText(String.valueOf(port));
		dlg.etIPportUpl.setText(String.valueOf(port));
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CoApp.hhcNo = "1";
		DBase.open("1");
	}

	@After
	public void tearDown() {
		DBase.close();
		server.stop();
	}

	/** Waits for the communication task whose progress dialog is showing. */
	private void finish() throws Exception {
		Dialog progress = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 1500 && (progress.isShowing() || TaskComm.isActiveComm); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int count(String sql) {
		try (Cursor c = DBase.db.rawQuery(sql, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test
	public void downloadReplacesTheDeviceDatabase() throws Exception {
		CoCommunication.doDownload(activity);
		finish();
		assertTrue(count("SELECT COUNT(*) FROM Menu WHERE Zobrazit = 1") > 30);
		OUzivatel user = new OUzivatel("A1000000-0000-0000-0000-000000000001");
		assertTrue(user.pwdEquals("1234"));
		CoApp.init(activity, user);
		assertEquals("9999", CoApp.systemoveHeslo);
		assertTrue(CoApp.EETProdMisto.isValid());
		assertEquals(0, count("SELECT COUNT(*) FROM Inventura"));
	}

	@Test
	public void uploadedDocumentIsImported() throws Exception {
		CoCommunication.doDownload(activity);
		finish();
		ODoklad doc = new ODoklad();
		doc.fromMenu.load("E1000000-0000-0000-0000-000000000015");
		doc.setType(5);
		doc.cisloDokladu = "DLV100001";
		doc.odberatel.load("D1000000-0000-0000-0000-000000000002");
		doc.save(true);
		ODokladPolozka line = new ODokladPolozka();
		line.id = GM.newGuid();
		line.artiklID = "C1000000-0000-0000-0000-000000000007";
		line.skladID = "B1000000-0000-0000-0000-000000000001";
		line.mnozstvi = 2;
		line.sazbaDPH.load("F1000000-0000-0000-0000-000000000001");
		line.save(doc);
		CoCommunication.doUpload(activity);
		finish();
		assertEquals(2.0, ((Number)server.value("SELECT P.Mnozstvi FROM Doklad D INNER JOIN DokladPolozka P ON P.Doklad = D.ID WHERE D.Cislo = 'DLV100001'")).doubleValue(), 0);
		assertEquals(0, count("SELECT COUNT(*) FROM Doklad WHERE Uploaded = 0"));
	}

	@Test
	public void refusedLoginShowsTheServersMessage() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(CoApp.instance).edit().putString(Setup.APP_LASTHHC, "9").commit();
		CoCommunication.doDownload(activity);
		finish();
		AlertDialog err = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(((TextView)err.findViewById(android.R.id.message)).getText().toString().contains("Unknown handheld number '9'"));
	}
}
