package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The hidden database browser lists the rows of a SELECT and shows the error of a bad statement. */
@RunWith(RobolectricTestRunner.class)
public class ActSqlManagerTest {

	@After
	public void closeDb() {
		DBase.close();
	}

	@Test
	public void selectShowsRowsAndBadStatementItsError() throws Exception {
		DBase.open("1");
		DBase.db.execSQL("INSERT INTO Uzivatel (ID, Nazev) VALUES ('U1', 'Novak')");
		ActSqlManager act = Robolectric.buildActivity(ActSqlManager.class).setup().get();
		EditText etCmd = (EditText) act.findViewById(R.id.etCmd);
		ListView listRec = (ListView) act.findViewById(R.id.listRec);

		etCmd.setText("SELECT ID, Nazev FROM Uzivatel");
		act.findViewById(R.id.btnExec).performClick();
		assertEquals(2, listRec.getAdapter().getCount());
		assertEquals("ID | Nazev", listRec.getAdapter().getItem(0));
		assertEquals("U1 | Novak", listRec.getAdapter().getItem(1));

		etCmd.setText("SELECT * FROM NoSuchTable");
		act.findViewById(R.id.btnExec).performClick();
		String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(msg, msg.startsWith(act.getString(R.string.errDbRead)) && msg.contains("NoSuchTable"));
	}
}
