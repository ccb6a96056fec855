package cz.zenrario.mobiles5;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowDialog;

import stubs.devices.NetPrinter;
import stubs.devices.NetScale;
import stubs.web.WebServices;
import syncserver.SyncServer;

/**
 * The sample company for the job tests: the sync server stand-in and, when asked, the web services,
 * a network printer and a scale, on loopback; the app's settings pointed at them as the set-up
 * dialogs save them; the company downloaded through TaskComm and a user logged in as ActMain does.
 * For example {@code new Company("1").web().printer().download(act).login(act)}; close() stops all.
 */
final class Company implements AutoCloseable {
	/** Jan Novák, password 1234 */
	static final String USER = "A1000000-0000-0000-0000-000000000001";

	final SyncServer server;
	WebServices web;
	NetPrinter printer;
	NetScale scale;
	/** The server's folder: a sub-folder per handheld holds the files sent to it. */
	final Path dir;

	/** Starts the server on a free port and sets handheld hhc up for it (DlgSetupComm), its database open (ActMain's login). */
	Company(String hhc) throws Exception {
		dir = Files.createTempDirectory("syncserver");
		server = new SyncServer(dir.toFile());
		SetupComm comm = new SetupComm();
		comm.addr = "127.0.0.1";
		comm.portDnl = comm.portUpl = server.start(0);
		comm.hhcCode = hhc;
		comm.serial = "robolectric";
		Setup.setHHC(hhc);
		comm.save();
		CoApp.hhcNo = hhc;
		DBase.open(hhc);
	}

	/** Starts the web services (stubs/web); the next download points the company's addresses at them. */
	Company web() throws Exception {
		web = WebServices.start(new File("stubs/web/images"));
		server.setWeb(web.url());
		return this;
	}

	/** Starts a network printer and sets it up (DlgSetupPrint) for documents (905, ESC/POS) and labels (906, 907, ZPL). */
	Company printer() throws Exception {
		printer = new NetPrinter();
		for (int group : new int[] {905, 906, 907}) {
			SetupPrint prn = new SetupPrint(group, "");
			prn.prnType = group == 905 ? PrinterType.ESCPOS : PrinterType.ZPL;
			prn.portType = PortType.IP;
			prn.IPaddr = "127.0.0.1";
			prn.IPport = printer.port();
			prn.save(group, "");
		}
		return this;
	}

	/** Starts a network scale weighing kg and sets it up (DlgSetupWghMachine), read every 50 ms. */
	Company scale(double kg) throws Exception {
		scale = new NetScale(kg);
		SetupWghMachine wgh = new SetupWghMachine();
		wgh.IPaddr = "127.0.0.1";
		wgh.IPport = scale.port();
		wgh.wghPeriod = 50;
		wgh.save();
		return this;
	}

	/** Downloads the company as the menu's Download does (TaskComm, commType 1) and waits for it. */
	Company download(Context ctx) throws Exception {
		CoCommunication.doDownload(ctx);
		finish();
		return this;
	}

	/** Logs Jan Novák in (CoApp.init, as ActMain's login). */
	Company login(Context ctx) throws Exception {
		CoApp.init(ctx, new OUzivatel(USER));
		return this;
	}

	/** Saves invoice FV2600042 of two coffees for the café from the menu Faktura vydaná, as ActDocument saves one. */
	ODoklad invoice() throws Exception {
		ODoklad doc = new ODoklad();
		doc.fromMenu.load("E1000000-0000-0000-0000-000000000013");
		doc.setType(TypDokladu.FakturaVydana);
		doc.cisloDokladu = "FV2600042";
		doc.odberatel.load("D1000000-0000-0000-0000-000000000002");
		ODokladPolozka line = new ODokladPolozka();
		line.id = GM.newGuid();
		line.artiklID = "C1000000-0000-0000-0000-000000000001";
		line.skladID = "B1000000-0000-0000-0000-000000000001";
		line.mnozstvi = 2;
		line.cenaJednotkova = 389;
		line.sazbaDPH.load("F1000000-0000-0000-0000-000000000001");
		line.recalculate();
		HashMap<String, ODokladPolozka> lines = new HashMap<>();
		lines.put(line.id, line);
		doc.recalculate(lines);
		doc.save(true);
		line.save(doc);
		return doc;
	}

	/** Runs the main looper until the TaskComm whose progress dialog is the latest dialog has finished. */
	static void finish() throws Exception {
		final Dialog progress = ShadowDialog.getLatestDialog();
		await(() -> !progress.isShowing() && !TaskComm.isActiveComm);
	}

	/** Runs the main looper (background tasks post their results to it) until the condition holds, 30 s at most. */
	static void await(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !done.call() && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", done.call());
	}

	@Override
	public void close() throws Exception {
		DBase.close();
		server.stop();
		if (web != null)
			web.close();
		if (printer != null)
			printer.close();
		if (scale != null)
			scale.close();
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
