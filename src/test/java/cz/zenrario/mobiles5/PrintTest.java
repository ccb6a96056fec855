package cz.zenrario.mobiles5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.devices.NetPrinter;
import stubs.devices.NetScale;

/** Printing to the network printer stand-in and weighing on the network scale stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
	private NetPrinter printer;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		printer = new NetPrinter();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		printer.close();
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	private static void await(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !done.call() && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.call());
	}

	private static void select(Spinner sp, int value) {
		for (int i = 0; i < sp.getCount(); i++)
			if (((SpinnerInt) sp.getItemAtPosition(i)).value == value) sp.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setupTestPageReachesThePrinterEnteredInTheDialog() throws Exception {
		DlgSetupPrint dlg = new DlgSetupPrint(activity, 905, null);
		dlg.show();
		select((Spinner) dlg.findViewById(R.id.spPrinter), PrinterType.ESCPOS);
		select((Spinner) dlg.findViewById(R.id.spPort), PortType.IP);
		((EditText) dlg.findViewById(R.id.etIPaddr)).setText("127.0.0.1");
		((EditText) dlg.findViewById(R.id.etIPport)).setText(String.valueOf(printer.port()));
		dlg.findViewById(R.id.btnTest).performClick();

		byte[] job = printer.awaitJob(0, 20000);
		assertNotNull(job);
		assertTrue(new String(job, StandardCharsets.ISO_8859_1).contains("TEST ESC POS"));
	}

	@Test
	public void weighedQuantityIsTheScaleReadingPlusTheCorrection() throws Exception {
		try (NetScale scale = new NetScale(12.5)) {
			SetupWghMachine wgh = new SetupWghMachine();
			wgh.IPaddr = "127.0.0.1";
			wgh.IPport = scale.port();
			wgh.wghPeriod = 50;
			wgh.save();
			CoApp.arrWghKorekce[0] = -0.25;

			final double[] qty = {Double.NaN};
			// set up as ActExpPickup edits a weighed pick line
			final DlgNumpad numPad = new DlgNumpad(activity, null);
			numPad.docHdr = new ODoklad();
			numPad.docHdr.setType(TypDokladu.ExpedicePickovani);
			numPad.inclWeight = true;
			numPad.artikl.MJ = "kg";
			numPad.docLine.mnozstvi = numPad.initQty = 1;
			numPad.okListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) { qty[0] = ((DlgNumpad) dlg).docLine.mnozstvi; }
			};
			numPad.show();
			((ToggleButton) numPad.findViewById(R.id.btnWghOnOff)).setChecked(true);
			await(() -> numPad.wghData.grossWgh == 12.5);
			numPad.findViewById(R.id.btnWgh1).performClick();
			numPad.findViewById(R.id.btnWghEnter).performClick();
			await(() -> !Double.isNaN(qty[0]));
			assertEquals(12.25, qty[0], 1e-9);
		}
	}
}
