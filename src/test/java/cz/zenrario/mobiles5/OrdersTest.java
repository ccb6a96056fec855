/*
 * Robolectric tests of the daily delivery order list: an order executed into a delivery note, the
 * server lock that execution takes for handheld "1", its release when the document is abandoned,
 * and a pick list downloaded and opened. setUp downloads the company and logs in; tearDown closes
 * it. orderList and executeFirstOrder are static and are shared with FulfilmentJobsTest.
 */
package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Orders fulfilled from the daily delivery list, and a pick list downloaded and opened (J34, J44, J45). */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
	static final String ORDER = "81000000-0000-0000-0000-000000000001";
	private Company company;

	@Before
	public void setUp() throws Exception {
		// handheld 1 downloads the sample company from the server stand-in, Jan Novák logs in
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		company = new Company("1").download(act).login(act);
	}

	@After
	public void tearDown() throws Exception {
		company.close();
	}

	int locks() throws Exception {
		// The parameter binds ORDER; only locks held by handheld '1' are counted.
		return ((Number)company.server.value("SELECT COUNT(*) FROM S5JET_Mobile_ZamekVykryvani WHERE Objednavka_ID = ? AND KodPda = '1'", ORDER)).intValue();
	}

	/** The daily delivery list: the first order (OBJ25001) executed as a delivery note; returns the ActDocument intent. */
	static Intent executeFirstOrder(ActExecOrderList act) throws Exception {
		// Clicking row 0 selects the first order before Exec.
		shadowOf(((HeaderList)act.findViewById(R.id.hdrList)).getListView()).performItemClick(0);
		act.findViewById(R.id.btnExec).performClick();
		AlertDialog dlg = (AlertDialog)ShadowDialog.getLatestDialog();
		Spinner spDoc = (Spinner)dlg.findViewById(R.id.spDoc);
		for (int i = 0; i < spDoc.getCount(); i++)
			if (new OMenu(((SpinnerString)spDoc.getItemAtPosition(i)).value).typDokladu == 5) spDoc.setSelection(i);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Peek only checks that the document was requested; get then removes the request from the
		// queue.
		Company.await(() -> shadowOf(act).peekNextStartedActivityForResult() != null);
		return shadowOf(act).getNextStartedActivityForResult().intent;
	}

	static ActExecOrderList orderList() {
		// fromMenu picks the menu entry the list works for.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ActExecOrderList.class).putExtra("fromMenu", "E1000000-0000-0000-0000-000000000041");
		return Robolectric.buildActivity(ActExecOrderList.class, in).setup().get();
	}

	@Test
	public void orderFulfilledIntoDeliveryNote() throws Exception {
		// without storage positions the delivery note takes the ordered quantities
		DBase.db.execSQL("DELETE FROM SkladPozice");
		// Called after the delete, so the change is in place before the list opens.
		CoApp.init(RuntimeEnvironment.getApplication(), CoApp.user);
		ActExecOrderList act = orderList();
		ListView lv = ((HeaderList)act.findViewById(R.id.hdrList)).getListView();
		assertEquals(5, lv.getCount());
		Intent docIntent = executeFirstOrder(act);
		// The lock is taken once the document is started, before it is saved.
		assertEquals(1, locks());

		// saved without parcels
		ActDocument doc = Robolectric.buildActivity(ActDocument.class, docIntent).setup().get();
		// The save chain answered by hand: confirm, cancel the package dialog (no parcels),
		// confirm the result.
		doc.onOK();
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Company.await(() -> doc.isFinishing());
		shadowOf(act).receiveResult(docIntent, shadowOf(doc).getResultCode(), shadowOf(doc).getResultIntent());

		assertEquals(1, DBase.getSqlCount("SELECT COUNT(*) FROM Doklad WHERE TypDokladu = 5 AND VykryvaVzor = '" + ORDER + "'"));
		assertEquals(4, lv.getCount());
		// Saving leaves the lock in place, while the order leaves the list (4 of 5).
		assertEquals(1, locks());
	}

	@Test
	public void abandonedDocumentUnlocksItsOrder() throws Exception {
		ActExecOrderList act = orderList();
		Intent docIntent = executeFirstOrder(act);
		assertEquals(1, locks());
		shadowOf(act).receiveResult(docIntent, Activity.RESULT_CANCELED, docIntent);
		// The release is not immediate, so the lock count is awaited rather than asserted.
		Company.await(() -> locks() == 0);
	}

	@Test
	public void pickListDownloadedAndOpened() throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ActExpPickupList.class).putExtra("fromMenu", "E1000000-0000-0000-0000-000000000045");
		ActExpPickupList act = Robolectric.buildActivity(ActExpPickupList.class, in).setup().get();
		act.findViewById(R.id.btnOnline).performClick();
		// Waits until a downloaded pick document is stored for the menu.
		Company.await(() -> DBase.getSqlCount("SELECT COUNT(*) FROM PickupDoklad WHERE FromMenu IS NOT NULL") > 0);
		assertEquals(1, ((HeaderList)act.findViewById(R.id.hdrList)).getListView().getCount());

		act.findViewById(R.id.btnStart).performClick();
		// The pick screen is started without a result request, so getNextStartedActivity is used.
		ActExpPickup pick = Robolectric.buildActivity(ActExpPickup.class, shadowOf(act).getNextStartedActivity()).setup().get();
		assertFalse(pick.isFinishing());
		assertEquals("Čaj zelený 100 g", ((TextView)pick.findViewById(R.id.tvProduct)).getText().toString());
	}
}
