package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The launcher: login and the menu tree. */
@RunWith(RobolectricTestRunner.class)
public class ActMainTest {
	@After
	public void tearDown() {
		DBase.close();
	}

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

	/** Leaf items of the tree, depth first, as "Kod:screen" with the screen each one opens. */
	private static void open(ActMain act, OMenu menu, List<String> res) {
		for (OMenu item : menu.arrSubItem) {
			if (item.typMenu == TypMenu.Submenu) open(act, item, res);
			if (item.typMenu == TypMenu.Submenu || item.typMenu >= TypMenu.Sys_Back) continue;
			act.doNavigCommand(item);
			Intent intent = shadowOf(act).getNextStartedActivity();
			if (intent == null) {
				// a choice or the cash state
				AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
				if (dlg.findViewById(R.id.tvCashCurrent) != null) { res.add(item.kod + ":" + ((TextView) dlg.findViewById(R.id.tvCashCurrent)).getText()); continue; }
				dlg.getListView().performItemClick(null, 0, 0);
				intent = shadowOf(act).getNextStartedActivity();
			}
			String cls = intent.getComponent().getClassName();
			res.add(item.kod + ":" + cls.substring(cls.lastIndexOf('.') + 1) + (intent.hasExtra("stockID") ? "+" + intent.getStringExtra("stockID").substring(0, 2) : ""));
		}
	}

	/** After a download from the server the user logs in (a wrong password is refused) and every sample menu item opens its screen. */
	@Test
	public void loginAfterDownloadOpensTheMenu() throws Exception {
		try (Company company = new Company("1")) {
			ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			act.doNavigCommand(new OMenu("", TypMenu.Sys_CommDownload, 0));
			Company.finish();

			AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
			EditText pwd = (EditText) login.findViewById(R.id.etPassword);
			pwd.setText("0000");
			login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals(act.getString(R.string.errWrongPassword), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
			assertTrue(login.isShowing());
			pwd.setText("1234");
			login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals("Jan Novák", CoApp.user.nazev);

			List<String> opened = new ArrayList<String>();
			open(act, ((MenuAdapter) act.getListView().getAdapter()).getCurMenu(), opened);
			assertEquals("[OP:ActDocument, NV:ActDocument, FV:ActDocument, DB:ActDocument, DLV:ActDocument, PK:ActDocument, PREHLED:ActDocList, "
					+ "OV:ActDocument, NP:ActDocument, DLP:ActDocument, FP:ActDocument, PREHLED:ActDocList, "
					+ "PR:ActDocument, VY:ActDocument, PV:ActDocument+B1, VR:ActDocument, MI:ActMiniAudit, STAV:ActStockView, PREHLED:ActDocList, "
					+ "ZAVOZ:ActExecOrderList, KO:ActExecKontrolaList, EX:ActExecKontrolaList, BA:ActExecExpBalList, PI:ActExpPickupList, PIOP:ActExpPickupList, BAS:ActExecExpBalList, "
					+ "PPD:ActDocCash, VPD:ActDocCash, STAVP:" + GM.formatQty(1000, 2) + " CZK, PREHLED:ActDocList, ADRESAR:ActCustList, AKTIVITA:ActAktivita, AKTIVITY:ActAktList]", opened.toString());
		}
	}
}
