/*
 * Tests the round trip with the sync server that Company starts on loopback. A download fills the
 * device database, and a saved delivery note is uploaded and reaches the server's database. A
 * download under an unknown handheld number ends in the server's refusal shown in a dialog. Each
 * transfer call is followed by Company.finish, which runs the main looper until the progress
 * dialog has closed and no TaskComm is active; results are checked only after that.
 */
package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Synchronisation with the ERP server (its stand-in stubs/server on a free loopback port). */
@RunWith(RobolectricTestRunner.class)
public class CommTest {
	/**
	 * Opened for handheld 1 with the device database open before each test, and closed after it,
	 * so each test gets a new server and an emptied folder.
	 */
	private Company company;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		company = new Company("1");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		company.close();
	}

	/**
	 * Reads the first column of the first row, so it suits single-value queries such as COUNT(*);
	 * try-with-resources closes the cursor.
	 */
	private int count(String sql) {
		try (Cursor c = DBase.db.rawQuery(sql, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test
	public void downloadReplacesTheDeviceDatabase() throws Exception {
		company.download(activity);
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
		company.download(activity);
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
		Company.finish();
		assertEquals(2.0, ((Number)company.server.value("SELECT P.Mnozstvi FROM Doklad D INNER JOIN DokladPolozka P ON P.Doklad = D.ID WHERE D.Cislo = 'DLV100001'")).doubleValue(), 0);
		// After a finished upload the local copy of the document is no longer marked Uploaded = 0.
		assertEquals(0, count("SELECT COUNT(*) FROM Doklad WHERE Uploaded = 0 AND Cislo = 'DLV100001'"));
	}

	@Test
	public void refusedLoginShowsTheServersMessage() throws Exception {
		// Overrides the handheld code with 9; the assertion below expects the server to reject
		// that number and its message to land in the latest dialog.
		PreferenceManager.getDefaultSharedPreferences(CoApp.instance).edit().putString(Setup.APP_LASTHHC, "9").commit();
		CoCommunication.doDownload(activity);
		Company.finish();
		AlertDialog err = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(((TextView)err.findViewById(android.R.id.message)).getText().toString().contains("Unknown handheld number '9'"));
	}
}
