package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The launcher: login and the menu tree. */
@RunWith(RobolectricTestRunner.class)
public class ActMainTest {

	private static List<String> items(ListView list) {
		List<String> res = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) res.add(((OMenu) adapter.getItem(i)).nazev);
		return res;
	}

	/** A fresh install: a handheld is added in the login, no user exists yet, so only the system functions are offered. */
	@Test
	public void freshInstallOffersTheSystemFunctions() {
		ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		login.findViewById(R.id.btnEditHHC).performClick();
		AlertDialog hhcList = (AlertDialog) ShadowDialog.getLatestDialog();
		hhcList.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AlertDialog hhc = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) hhc.findViewById(R.id.etHHC)).setText("1");
		hhc.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		hhcList.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertTrue(DBase.isOpen());
		assertEquals("1", CoApp.hhcNo);
		ListView list = act.getListView();
		assertEquals(Arrays.asList(act.getString(R.string.cmdComm), act.getString(R.string.cmdSystem)), items(list));
		list.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList(act.getString(R.string.cmdCommDnl), act.getString(R.string.cmdCommUpl), act.getString(R.string.cmdCommUpl_Dnl),
				act.getString(R.string.cmdCommUplNoImport), act.getString(R.string.cmdBack)), items(list));
		act.onBackPressed();
		list.performItemClick(null, 1, 0);
		assertEquals(act.getString(R.string.cmdSetupComm), items(list).get(0));
	}
}
