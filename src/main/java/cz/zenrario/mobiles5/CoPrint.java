package cz.zenrario.mobiles5;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Printing front-end. It lays out documents, reports and labels and hands them to Printer and
 * TaskPrint, or lets the server print them for a "Money" printer (PrinterType 10). Printer groups:
 * 905 documents, 906 labels, 907 article labels. Every method that takes a FinishListener calls
 * it exactly once, whatever the outcome: nothing to print, cancelled, printed or failed.
 */
public final class CoPrint {

	private CoPrint() {}

	/** Lays out one printout on a started Printer. */
	private interface Form {
		void print(Printer prn, SetupPrint setup) throws Exception;
	}

	//---- entry points ---------------------------------------------------------------------------

	/**
	 * Last step after a document was saved: offers the form and, for shipping documents, the
	 * order and package labels. Without a configured printer nothing is shown.
	 */
	public static void tryPrintDoc(final Context ctx, final int typDokladu, final String docId, final GM.FinishListener done) {
		try {
			final boolean formAvail = Setup.loadAvailPrinter(905, true).size() > 0;
			final boolean labelAvail = Setup.loadAvailPrinter(906, true).size() > 0;
			if (typDokladu == TypDokladu.PokladniDokladPrijem || typDokladu == TypDokladu.PokladniDokladVydej) {
				if (!formAvail) { finish(done, false); return; }
				printCashDoc(ctx, docId, false, done);
				return;
			}
			if (typDokladu == TypDokladu.InventurniDoklad) {
				if (!formAvail) { finish(done, false); return; }
				printAuditDoc(ctx, docId, false, done);
				return;
			}
			final List<ODokladBalik> baliky = new ArrayList<ODokladBalik>();
			final ODoklad doc = new ODoklad();
			doc.load(docId, baliky);
			final boolean labelOrder = labelAvail && (typDokladu == TypDokladu.Expedice || typDokladu == TypDokladu.ExpediceBaleni || baliky.size() > 0);
			final boolean labelPack = labelAvail && CoApp.expBalTisknoutBaliky && baliky.size() > 0;
			if (!doc.isValid() || (!formAvail && !labelOrder && !labelPack)) {
				finish(done, false);
				return;
			}
			DlgPrintDoc dlg = new DlgPrintDoc(ctx, false, formAvail, labelOrder, labelPack, baliky.size(), new DlgPrintDoc.OKListener() {
				@Override
				public void onOK(boolean prnForm, SetupPrint prnFormEx, int prnFormCnt, final SetupPrint prnLabel,
								 final boolean prnLabelOrder, final boolean prnLabelPack, final int prnLabelPackFrom) {
					GM.FinishListener labels = new GM.FinishListener() {
						@Override
						public void onFinished(boolean result) {
							if (prnLabelOrder || prnLabelPack)
								printDocLabels(ctx, prnLabel, doc, baliky, prnLabelOrder, prnLabelPack, prnLabelPackFrom, done);
							else
								finish(done, result);
						}
					};
					if (prnForm)
						printTo(ctx, prnFormEx, prnFormCnt, trnForm(doc), doc.uploaded, doc.cisloRadyS5, labels);
					else
						labels.onFinished(true);
				}
			});
			showChoice(dlg, done);
		} catch (Exception e) {
			fail(ctx, e, done);
		}
	}

	/** Prints a goods document (ActDocList, ActExecExpBalList, ActExecKontrolaList). formOnly offers only server printers. */
	public static void printTrnDoc(final Context ctx, String docId, boolean formOnly, final GM.FinishListener done) {
		ODoklad doc = new ODoklad(docId);
		if (!doc.isValid()) { fail(ctx, R.string.errPrintNoData, done); return; }
		printForm(ctx, formOnly, trnForm(doc), doc.uploaded, doc.cisloRadyS5, done);
	}

	/** Prints a cash receipt or payout (PoklDoklad, types 9 and 10). */
	public static void printCashDoc(final Context ctx, String docId, boolean formOnly, final GM.FinishListener done) {
		final OPokladniDoklad doc = new OPokladniDoklad(docId);
		if (!doc.isValid()) { fail(ctx, R.string.errPrintNoData, done); return; }
		printForm(ctx, formOnly, new Form() {
			@Override
			public void print(Printer prn, SetupPrint setup) throws Exception {
				prn.setFontBold(true);
				prn.addLineCenter(String.format("%s %s", ctx.getString(doc.typDokladu == TypDokladu.PokladniDokladVydej ? R.string.prnTitleCashOut : R.string.prnTitleCashIn), doc.cisloDokladu));
				prn.setFontBold(false);
				row(prn, ctx.getString(R.string.prnDate), GM.formatDate(doc.datumUcPripadu));
				prn.addSeparatorLine();
				firma(prn, ctx.getString(R.string.prnDodavatel), CoApp.dodavatelAddr, ctx.getString(R.string.prnICO), ctx.getString(R.string.prnDIC), ctx.getString(R.string.prnTel));
				if (doc.odberatel.isValid())
					firma(prn, ctx.getString(R.string.prnOdberatel), doc.odberatel, ctx.getString(R.string.prnICO), ctx.getString(R.string.prnDIC), ctx.getString(R.string.prnTel));
				prn.addSeparatorLine();
				row(prn, ctx.getString(R.string.prnPayReason), doc.nazev);
				if (!TextUtils.isEmpty(doc.poznamka)) prn.addLine(doc.poznamka);
				if (!TextUtils.isEmpty(doc.parovaciSymbol))
					row(prn, ctx.getString(R.string.prnParSym), doc.parovaciSymbol);
				prn.setFontBold(true);
				row(prn, ctx.getString(R.string.prnAmount), String.format("%s %s", GM.formatQty(doc.castka, 2), CoApp.vychoziKodMeny));
				prn.setFontBold(false);
				eet(prn, doc.EETUctenkaID);
				footer(ctx, prn, doc.vystavilID);
			}
		}, doc.uploaded, doc.cisloRadyS5, done);
	}

	/** Prints an audit document (type 12): the counted quantities per article. */
	public static void printAuditDoc(final Context ctx, String docId, boolean formOnly, final GM.FinishListener done) {
		final ODoklad doc = new ODoklad(docId);
		if (!doc.isValid()) { fail(ctx, R.string.errPrintNoData, done); return; }
		printForm(ctx, formOnly, new Form() {
			@Override
			public void print(Printer prn, SetupPrint setup) throws Exception {
				prn.setFontBold(true);
				prn.addLineCenter(String.format("%s %s", ctx.getString(R.string.prnTitleAudit), doc.cisloDokladu));
				prn.setFontBold(false);
				row(prn, ctx.getString(R.string.prnDate), GM.formatDate(doc.datumUcPripadu));
				prn.addLine(new OSklad(doc.cilovySkladID).nazev);
				tableHeader(ctx, prn);
				double total = 0;
				for (ODokladPolozka ln : loadLines(doc.id)) {
					OArtikl art = ln.getArtikl();
					row(prn, String.format("%s %s", art.katalog, art.nazev), String.format("%s %s", GM.formatQty(ln.mnozstvi, 0, 4), art.MJ));
					total += ln.mnozstvi;
				}
				prn.addSeparatorLine();
				row(prn, "", GM.formatQty(total, 0, 4));
				footer(ctx, prn, doc.vystavilID);
			}
		}, doc.uploaded, doc.cisloRadyS5, done);
	}

	/** Prints the finished pickup: every pickup document with its picked lines. */
	public static void printPickupDoc(final Context ctx, final GM.FinishListener done) {
		if (Setup.loadAvailPrinter(905, true).size() == 0) { finish(done, false); return; }
		printForm(ctx, false, new Form() {
			@Override
			public void print(Printer prn, SetupPrint setup) throws Exception {
				prn.setFontBold(true);
				prn.addLineCenter(ctx.getString(R.string.prnTitle));
				prn.setFontBold(false);
				row(prn, ctx.getString(R.string.prnDate), GM.formatDateTime(new GregorianCalendar()));
				for (OPickupDoklad pd : loadPickupDocs()) {
					prn.addSeparatorLine('=');
					prn.setFontBold(true);
					row(prn, pd.getDocNo(), pd.getOrderNo());
					prn.setFontBold(false);
					prn.addLine(pd.adrNazev);
					if (!TextUtils.isEmpty(pd.zpDoprNazev)) row(prn, ctx.getString(R.string.prnZpDopr), pd.zpDoprNazev);
					tableHeader(ctx, prn);
					Cursor c = DBase.db.rawQuery("SELECT * FROM PickupDokladPolozka WHERE Doklad=? ORDER BY Poradi", new String[]{pd.id});
					try {
						for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
							OPickupDokladPolozka ln = new OPickupDokladPolozka(c);
							row(prn, String.format("%s %s", ln.artiklKatalog, ln.artiklNazev),
									String.format("%s/%s %s", GM.formatQty(ln.mnozstviPickup, 0, 4), GM.formatQty(ln.mnozstvi, 0, 4), ln.artiklMJ));
						}
					} finally {
						c.close();
					}
				}
				footer(ctx, prn, CoApp.user.id);
			}
		}, false, 0, done);
	}

	/** Prints one box label per pickup document chosen in DlgPrintLabelPick. The flag is false at the only call site and has no use here. */
	public static void printLabelPick(final Context ctx, boolean b, final GM.FinishListener done) {
		DlgPrintLabelPick dlg = new DlgPrintLabelPick(ctx, new DlgPrintLabelPick.OKListener() {
			@Override
			public void onOK(SetupPrint labelPrinter, final List<OPickupDoklad> doklady) {
				if (labelPrinter == null) { fail(ctx, R.string.errPrinterLabelPick, done); return; }
				printTo(ctx, labelPrinter, 1, new Form() {
					@Override
					public void print(Printer prn, SetupPrint setup) throws Exception {
						for (OPickupDoklad pd : doklady) {
							Label lbl = new Label(prn, setup);
							lbl.text(pd.getDocNo(), 8);
							lbl.text(pd.getOrderNo(), 4);
							lbl.text(pd.adrNazev, 4);
							lbl.text(pd.adrUlice, 3);
							lbl.text(String.format("%s %s", pd.adrPsc, pd.adrMisto).trim(), 3);
							lbl.text(pd.zpDoprNazev, 3);
							lbl.barcode(pd.getDocNo(), 12);
							lbl.end();
						}
					}
				}, false, 0, done);
			}
		}, null);
		showChoice(dlg, done);
	}

	/** Prints the stock list of one stock, grouped by stock group. */
	public static void printStockView(final Context ctx, final String stockId) {
		if (count("SELECT COUNT(*) FROM Zasoba WHERE Sklad=? AND Mnozstvi<>0", stockId) == 0) { fail(ctx, R.string.errPrintNoData, null); return; }
		printForm(ctx, false, new Form() {
			@Override
			public void print(Printer prn, SetupPrint setup) throws Exception {
				prn.setFontBold(true);
				prn.addLineCenter(String.format("%s %s", ctx.getString(R.string.prnTitleStockview), new OSklad(stockId).nazev));
				prn.setFontBold(false);
				row(prn, ctx.getString(R.string.prnDate), GM.formatDateTime(new GregorianCalendar()));
				Cursor c = DBase.db.rawQuery("SELECT A.Katalog, A.Nazev, A.Jednotka, Z.Mnozstvi, G.Nazev AS Skupina FROM Zasoba Z JOIN Artikl A ON A.ID=Z.Artikl"
						+ " LEFT JOIN SkupinaZasob G ON G.ID=Z.Skupina WHERE Z.Sklad=? AND Z.Mnozstvi<>0 ORDER BY G.Nazev, A.Nazev", new String[]{stockId});
				try {
					String group = null;
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
						if (group == null || !group.equals(DBase.getString(c, "Skupina"))) {
							group = DBase.getString(c, "Skupina");
							prn.addSeparatorLine('=');
							prn.addLine(String.format("%s %s", ctx.getString(R.string.prnGroup), group));
							tableHeader(ctx, prn);
						}
						row(prn, String.format("%s %s", DBase.getString(c, "Katalog"), DBase.getString(c, "Nazev")),
								String.format("%s %s", GM.formatQty(DBase.getDouble(c, "Mnozstvi"), 0, 4), DBase.getString(c, "Jednotka")));
					}
				} finally {
					c.close();
				}
				footer(ctx, prn, CoApp.user.id);
			}
		}, false, 0, null);
	}

	/** Prints article labels on the first article-label printer (group 907), from the CoApp.labelArtiklForm template when there is one. */
	public static void printLabelArtikl(final Context ctx, final OArtikl artikl, final GM.FinishListener done) {
		final ArrayList<SetupPrint> printers = Setup.loadAvailPrinter(907, true);
		if (printers.size() == 0) { fail(ctx, R.string.errPrinterLabelArtikl, done); return; }
		DlgPrintArtikl dlg = new DlgPrintArtikl(ctx, R.string.titlePrnLabelArtikl, new DlgPrintArtikl.OKListener() {
			@Override
			public void onOK(final int copyCount, final boolean printCode, final boolean printCatalog, final boolean printPLU, final boolean printZkrat12,
							 final boolean printZkrat20, final boolean printName, final boolean printPrice) {
				final boolean form = !TextUtils.isEmpty(CoApp.labelArtiklForm);
				// a template holds labelArtiklFormCnt labels, so it is sent once per that many copies
				int copies = form ? (copyCount + CoApp.labelArtiklFormCnt - 1) / CoApp.labelArtiklFormCnt : copyCount;
				printTo(ctx, printers.get(0), Math.max(copies, 1), new Form() {
					@Override
					public void print(Printer prn, SetupPrint setup) throws Exception {
						String price = String.format("%s %s", GM.formatQty(artikl.vychoziCena, 2), CoApp.vychoziKodMeny);
						if (form) {
							prn.addText(CoApp.labelArtiklForm.replaceAll("\\{nazev[^}]*\\}", Matcher.quoteReplacement(artikl.nazev)).replaceAll("\\{kod[^}]*\\}", Matcher.quoteReplacement(artikl.kod))
									.replaceAll("\\{katalog[^}]*\\}", Matcher.quoteReplacement(artikl.katalog)).replaceAll("\\{PLU[^}]*\\}", Matcher.quoteReplacement(artikl.PLU))
									.replaceAll("\\{zkratka12[^}]*\\}", Matcher.quoteReplacement(artikl.zkratka12)).replaceAll("\\{zkratka20[^}]*\\}", Matcher.quoteReplacement(artikl.zkratka20))
									.replaceAll("\\{cena[^}]*\\}", Matcher.quoteReplacement(price)).replaceAll("\\{BC[^}]*\\}", Matcher.quoteReplacement(artikl.BC)));
							return;
						}
						Label lbl = new Label(prn, setup);
						if (printName) lbl.text(artikl.nazev, 4);
						if (printZkrat20) lbl.text(artikl.zkratka20, 4);
						if (printZkrat12) lbl.text(artikl.zkratka12, 4);
						if (printCode) lbl.text(artikl.kod, 3);
						if (printCatalog) lbl.text(artikl.katalog, 3);
						if (printPLU) lbl.text(artikl.PLU, 3);
						if (printPrice) lbl.text(price, 5);
						lbl.barcode(artikl.BC, 10);
						lbl.end();
					}
				}, false, 0, done);
			}
		});
		showChoice(dlg, done);
	}

	/** Prints a test page with the given (not yet saved) printer setup (DlgSetupPrint). */
	public static void printTestPage(final Context ctx, final SetupPrint setup) {
		printTo(ctx, setup, 1, new Form() {
			@Override
			public void print(Printer prn, SetupPrint setup) throws Exception {
				if (setup.prnType == PrinterType.ZPL || setup.prnType == PrinterType.DPL) {
					Label lbl = new Label(prn, setup);
					lbl.text("TEST " + SetupPrint.getPrnTypName(setup.prnType), 5);
					lbl.text("ÁČĎÉĚÍŇÓŘŠŤÚŮÝŽ áčďéěíňóřšťúůýž", 4);
					lbl.barcode("1234567890", 10);
					lbl.end();
					return;
				}
				prn.setFontBold(true);
				prn.addLineCenter("TEST " + SetupPrint.getPrnTypName(setup.prnType));
				prn.setFontBold(false);
				prn.addLine(String.format("%s  %d", setup.name, setup.codePage));
				prn.addLine("ÁČĎÉĚÍŇÓŘŠŤÚŮÝŽ áčďéěíňóřšťúůýž");
				StringBuilder ruler = new StringBuilder();
				for (int i = 1; i <= prn.pageTotColumns; i++) ruler.append(i % 10);
				prn.addLine(ruler.toString());
				prn.addSeparatorLine();
				row(prn, GM.formatDateTime(new GregorianCalendar()), "OK");
			}
		}, false, 0, null);
	}

	/**
	 * Day report (menu type 7 DenniReport): today's documents by kind with their totals and the
	 * cash taken. Shows errPrintNoEodData when today has no document.
	 */
	public static void printDayReport(final Context ctx, final GM.FinishListener done) {
		GregorianCalendar from = new GregorianCalendar();
		GM.setTimePart(from, true);
		GregorianCalendar to = (GregorianCalendar) from.clone();
		to.add(GregorianCalendar.DAY_OF_YEAR, 1);
		final String[] range = {DBase.dbTime(from), DBase.dbTime(to)};
		if (count("SELECT COUNT(*) FROM Doklad WHERE DatumVytvoreni>=? AND DatumVytvoreni<?", range)
				+ count("SELECT COUNT(*) FROM PoklDoklad WHERE DatumVytvoreni>=? AND DatumVytvoreni<?", range) == 0) {
			fail(ctx, R.string.errPrintNoEodData, done);
			return;
		}
		printForm(ctx, false, new Form() {
			@Override
			public void print(Printer prn, SetupPrint setup) throws Exception {
				String[] lbl = labels(CoApp.prnJazyk);
				prn.setFontBold(true);
				prn.addLineCenter(lbl[LangLabel.EODTITLE]);
				prn.setFontBold(false);
				row(prn, lbl[LangLabel.DATUM], GM.formatDate(new GregorianCalendar()));
				prn.addLine(CoApp.user.nazev);
				double cash = 0, sum = 0;
				int typ = -1;
				Cursor c = DBase.db.rawQuery("SELECT D.TypDokladu, D.Cislo, F.Nazev, D.CenaCelkem FROM Doklad D LEFT JOIN Firma F ON F.ID=D.Firma"
						+ " WHERE D.DatumVytvoreni>=? AND D.DatumVytvoreni<? ORDER BY D.TypDokladu, D.Cislo", range);
				try {
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
						int t = c.getInt(0);
						if (eodLabel(t) < 0) continue;
						if (t != typ) {
							if (typ >= 0) row(prn, "", GM.formatQty(sum, 2));
							typ = t;
							sum = 0;
							prn.addSeparatorLine('=');
							prn.addLine(lbl[eodLabel(t)]);
						}
						row(prn, String.format("%s %s", DBase.getString(c, 1), DBase.getString(c, 2)), GM.formatQty(c.getDouble(3), 2));
						sum += c.getDouble(3);
						if (t == TypDokladu.Prodejka) cash += c.getDouble(3);
					}
				} finally {
					c.close();
				}
				if (typ >= 0) row(prn, "", GM.formatQty(sum, 2));
				// cash register rule of the upload: sales receipts + cash in - cash out
				c = DBase.db.rawQuery("SELECT TypDokladu, SUM(CenaCelkem) FROM PoklDoklad WHERE DatumVytvoreni>=? AND DatumVytvoreni<? GROUP BY TypDokladu", range);
				try {
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
						cash += (c.getInt(0) == TypDokladu.PokladniDokladVydej ? -1 : 1) * c.getDouble(1);
				} finally {
					c.close();
				}
				prn.addSeparatorLine('=');
				prn.setFontBold(true);
				row(prn, lbl[LangLabel.EOD_VHOTOVOSTI], String.format("%s %s", GM.formatQty(cash, 2), CoApp.vychoziKodMeny));
				prn.setFontBold(false);
				row(prn, lbl[LangLabel.FOOTPRNDATE], GM.formatDateTime(new GregorianCalendar()));
			}
		}, false, 0, done);
	}

	//---- printer choice and sending -------------------------------------------------------------

	/** Lets the user pick the form printer and the copies, then prints. */
	private static void printForm(final Context ctx, boolean formOnly, final Form form, final boolean uploaded, final int docNo, final GM.FinishListener done) {
		if (Setup.loadAvailPrinter(905, true).size() == 0) { fail(ctx, R.string.errSetupPrint, done); return; }
		showChoice(new DlgPrintDoc(ctx, formOnly, true, false, false, 0, new DlgPrintDoc.OKListener() {
			@Override
			public void onOK(boolean prnForm, SetupPrint prnFormEx, int prnFormCnt, SetupPrint prnLabel, boolean prnLabelOrder, boolean prnLabelPack, int prnLabelPackFrom) {
				printTo(ctx, prnFormEx, prnFormCnt, form, uploaded, docNo, done);
			}
		}), done);
	}

	/** A choice dialog closed without OK reports false. */
	private static void showChoice(Dialog dlg, final GM.FinishListener done) {
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) { finish(done, false); }
		});
		dlg.show();
	}

	/**
	 * Lays the printout out for the printer and sends it copies times. A Money printer prints the
	 * uploaded document docNo on the server instead: through the sync connection (PrnForm) when it
	 * is set to the sync server's address, otherwise straight to its own address (printPDF).
	 */
	private static void printTo(final Context ctx, SetupPrint setup, int copies, Form form, boolean uploaded, int docNo, final GM.FinishListener done) {
		if (setup == null) { fail(ctx, R.string.errSelPrinter, done); return; }
		if (setup.prnType == PrinterType.Money) {
			if (docNo <= 0) { fail(ctx, R.string.errPrintType, done); return; }
			if (!uploaded) { fail(ctx, R.string.errPrintMoneyNotUploaded, done); return; }
			CoCommunication.CommResultListener res = new CoCommunication.CommResultListener() {
				@Override
				public void onResult(boolean resultOk, Bundle data) { finish(done, resultOk); }
			};
			SetupComm comm = new SetupComm();
			comm.load();
			if (TextUtils.equals(comm.addr, setup.IPaddr))
				CoCommunication.printMoneyForm(ctx, docNo, setup.name, copies, res);
			else
				CoCommunication.printPDF(ctx, setup.IPaddr, setup.IPport, String.format("PrnForm|%s|%d|%d", setup.name, docNo, copies), res);
			return;
		}
		try {
			Printer prn = new Printer();
			prn.startDoc(setup);
			form.print(prn, setup);
			prn.finishDoc();
			// TaskPrint sends the buffer this many times
			prn.printToDevice(ctx, Math.max(copies, 1), done);
		} catch (Exception e) {
			fail(ctx, e, done);
		}
	}

	private static void finish(GM.FinishListener done, boolean result) {
		if (done != null) done.onFinished(result);
	}

	private static void fail(Context ctx, int resId, final GM.FinishListener done) {
		GM.ShowError(ctx, resId, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) { finish(done, false); }
		});
	}

	private static void fail(Context ctx, Exception e, final GM.FinishListener done) {
		GM.ShowError(ctx, e, R.string.errPrint, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) { finish(done, false); }
		});
	}

	//---- goods document -------------------------------------------------------------------------

	/** The goods document in the form language: header, parties, lines, VAT recap, totals, bank, note and EET. */
	private static Form trnForm(final ODoklad doc) {
		return new Form() {
			@Override
			public void print(Printer prn, SetupPrint setup) throws Exception {
				int form = doc.ciselnaRada.prnForm != 0 ? doc.ciselnaRada.prnForm : CoApp.prnForm;
				String[] lbl = labels(doc.ciselnaRada.prnJazyk != 0 ? doc.ciselnaRada.prnJazyk : CoApp.prnJazyk);
				String note = !TextUtils.isEmpty(doc.ciselnaRada.prnDocNote) ? doc.ciselnaRada.prnDocNote : CoApp.prnDocNote;
				boolean slevy = form == TypFormulare.Slevy || form == TypFormulare.Slevy2 || form == TypFormulare.SlevyBezDodavatele || form == TypFormulare.SlevyBezDodavatele2;
				boolean nakup = doc.typProdCen == 1;
				boolean ceny = doc.fromMenu.tisknoutCeny && doc.typDokladu != TypDokladu.Prevodka && doc.typDokladu < TypDokladu.Kontrola;
				if (form == TypFormulare.CPI10) prn.setCPI(10.0);

				prn.setFontBold(true);
				prn.addLineCenter(String.format("%s %s", lbl[titleLabel(doc.typDokladu)], doc.cisloDokladu));
				prn.setFontBold(false);
				row(prn, lbl[LangLabel.DTVYST], GM.formatDate(doc.datumVytvoreni));
				if (doc.typDokladu == TypDokladu.FakturaVydana || doc.typDokladu == TypDokladu.Dobropis || doc.typDokladu == TypDokladu.FakturaPrijata) {
					row(prn, lbl[LangLabel.DTZP], GM.formatDate(doc.datumUcPripadu));
					row(prn, lbl[LangLabel.DTSPLAT], GM.formatDate(doc.datumSplatDod));
				}
				if (doc.dokladSVarSymbolem() && !TextUtils.isEmpty(doc.variabilniSymbol)) row(prn, lbl[LangLabel.VARSYM], doc.variabilniSymbol);
				if (!TextUtils.isEmpty(doc.prijatyDoklad)) row(prn, lbl[LangLabel.CISLOOBJ], doc.prijatyDoklad);
				prn.addSeparatorLine();
				if (form != TypFormulare.SlevyBezDodavatele && form != TypFormulare.SlevyBezDodavatele2)
					firma(prn, lbl[nakup ? LangLabel.ODBERATEL : LangLabel.DODAVATEL], doc.dodavatel.isValid() ? doc.dodavatel : CoApp.dodavatelAddr,
							lbl[LangLabel.ICO], lbl[LangLabel.DIC], lbl[LangLabel.TEL]);
				if (doc.odberatel.isValid())
					firma(prn, lbl[nakup ? LangLabel.DODAVATEL : LangLabel.ODBERATEL], doc.odberatel, lbl[LangLabel.ICO], lbl[LangLabel.DIC], lbl[LangLabel.TEL]);
				SingleAddress dod = doc.getDodAddr();
				if (!TextUtils.isEmpty(dod.nazev) && !dod.nazev.equals(doc.odberatel.provNazev)) {
					prn.addLine(lbl[LangLabel.DODADDR] + ":");
					prn.addLine("  " + dod.nazev);
					prn.addLine("  " + dod.ulice);
					prn.addLine(String.format("  %s %s", dod.psc, dod.misto));
				}
				if (doc.typDokladu == TypDokladu.Prevodka)
					row(prn, CoApp.instance.getString(R.string.prnStockIn), new OSklad(doc.cilovySkladID).nazev);
				OZpusobPlatby platba = new OZpusobPlatby(doc.zpusobPlatbyID);
				if (platba.isValid()) row(prn, lbl[LangLabel.ZPUSOBPLAT], platba.nazev);
				OZpusobDopravy doprava = new OZpusobDopravy(doc.zpusobDopravyID);
				if (doprava.isValid()) row(prn, lbl[LangLabel.ZPUSOBDOD], doprava.nazev);

				// lines: description, then quantity, unit price, VAT rate and amount
				prn.addSeparatorLine();
				row(prn, lbl[LangLabel.POPIS], ceny ? lbl[LangLabel.CELKEMCENA] : lbl[LangLabel.POCET]);
				prn.addSeparatorLine();
				for (ODokladPolozka ln : loadLines(doc.id)) {
					// sub-lines of sets are printed only when they ask for it
					if (GM.isGuidValid(ln.nadrazenaPolozkaID) && !ln.vazbaZobrazovatNaVystupu) continue;
					OArtikl art = ln.getArtikl();
					String mj = TextUtils.isEmpty(ln.zadanaMJ) ? art.MJ : ln.zadanaMJ;
					String name = String.format("%s %s", form == TypFormulare.CarovyKod ? art.BC : art.kod, art.nazev).trim();
					if (CoApp.prnPopisCanGrow)
						for (; name.length() > prn.pageTotColumns; name = name.substring(prn.pageTotColumns)) prn.addLine(name.substring(0, prn.pageTotColumns));
					prn.addLine(name);
					if (!ceny) {
						row(prn, "", String.format("%s %s", GM.formatQty(ln.mnozstvi, 0, 4), mj));
					} else {
						String qty = String.format("  %s %s x %s", GM.formatQty(ln.mnozstvi, 0, 4), mj, GM.formatQty(ln.getUnitPrice(true, true), 2));
						if (slevy && ln.sleva != 0)
							qty += String.format(" (%s %s, %s -%s%%)", lbl[LangLabel.PREDSLEVOU], GM.formatQty(ln.getUnitPrice(true, false), 2), lbl[LangLabel.SLEVA], GM.formatQty(ln.sleva, 0, 2));
						row(prn, qty, String.format("%s%% %s", GM.formatQty(ln.sazbaDPH.sazba, 0, 2), GM.formatQty(ln.cenaCelkem, 2)));
					}
					if (!TextUtils.isEmpty(ln.poznamka)) prn.addLine("  " + ln.poznamka);
				}
				prn.addSeparatorLine();
				if (ceny) {
					if (doc.sleva != 0) row(prn, lbl[LangLabel.SLEVA], GM.formatQty(doc.sleva, 0, 2) + " %");
					// VAT recap
					row(prn, String.format("%s  %s", lbl[LangLabel.DPHSAZBA], lbl[LangLabel.DPHZAKLAD]), String.format("%s  %s", lbl[LangLabel.DPHDAN], lbl[LangLabel.DPHCELKEM]));
					for (ODokladPolozkaDPH dph : doc.getSortedDPH())
						row(prn, String.format("%6s%%  %s", GM.formatQty(dph.sazbaDPH.sazba, 0, 2), GM.formatQty(dph.cenaZaklad, 2)),
								String.format("%s  %s", GM.formatQty(dph.cenaDPH, 2), GM.formatQty(dph.cenaCelkem, 2)));
					prn.addSeparatorLine();
					row(prn, lbl[LangLabel.CELKBEZDPH], GM.formatQty(doc.cenaZaklad, 2));
					row(prn, lbl[LangLabel.DPH], GM.formatQty(doc.cenaDPH, 2));
					prn.setFontBold(true);
					row(prn, lbl[LangLabel.KUHRADE], String.format("%s %s", GM.formatQty(doc.cenaCelkem + doc.zaokrouhleni, 2), doc.kodMeny));
					prn.setFontBold(false);
				}
				if (doc.typDokladu == TypDokladu.FakturaVydana && !TextUtils.isEmpty(CoApp.banka_Ucet)) {
					prn.addLine(String.format("%s: %s %s", lbl[LangLabel.BANKSPOJ], CoApp.banka_Nazev, CoApp.banka_Ucet));
					if (!TextUtils.isEmpty(CoApp.banka_IBAN)) prn.addLine(String.format("IBAN: %s  SWIFT: %s", CoApp.banka_IBAN, CoApp.banka_SWIFT));
				}
				if (!TextUtils.isEmpty(doc.poznamka)) prn.addLine(doc.poznamka);
				if (!TextUtils.isEmpty(note)) prn.addLine(note);
				eet(prn, doc.EETUctenkaID);
				prn.addCRLF(1);
				row(prn, String.format("%s: %s", lbl[LangLabel.FOOTVYSTAVIL], new OUzivatel(doc.vystavilID).nazev),
						String.format("%s: %s", lbl[LangLabel.FOOTPRNDATE], GM.formatDateTime(new GregorianCalendar())));
				if (!prn.isContinuous()) {
					prn.addCRLF(2);
					row(prn, lbl[LangLabel.FOOTPREVZAL] + ": ..........", lbl[LangLabel.FOOTRAZITKO] + ": ..........");
				}
			}
		};
	}

	/** Order label and package labels of a shipping document. packFrom is the 0-based first package. */
	private static void printDocLabels(final Context ctx, SetupPrint prnLabel, final ODoklad doc, final List<ODokladBalik> baliky,
									   final boolean order, final boolean pack, final int packFrom, final GM.FinishListener done) {
		if (prnLabel == null) { fail(ctx, order ? R.string.errPrinterLabelOrder : R.string.errPrinterLabel, done); return; }
		if (pack && packFrom >= baliky.size()) { fail(ctx, R.string.errPrnPackFrom, done); return; }
		printTo(ctx, prnLabel, 1, new Form() {
			@Override
			public void print(Printer prn, SetupPrint setup) throws Exception {
				SingleAddress from = doc.getFromAddr(null);
				SingleAddress to = doc.getDodAddr();
				String vs = doc.getVarSymProExpedici(null);
				if (order) {
					Label lbl = address(prn, setup, from, to);
					lbl.text(doc.cisloDokladu, 6);
					lbl.text(doc.prijatyDoklad, 4);
					lbl.text(String.format("%d x  %s kg", baliky.size(), GM.formatQty(doc.hmotnostBalikuCelkem, 0, 2)), 4);
					if (CoApp.prnLabelNote) lbl.text(doc.poznamka, 3);
					lbl.barcode(doc.cisloDokladu, 12);
					lbl.end();
				}
				for (int i = pack ? packFrom : baliky.size(); i < baliky.size(); i++) {
					ODokladBalik b = baliky.get(i);
					OCiselnaRadaBaliku rada = new OCiselnaRadaBaliku(b.ciselnaRadaID);
					// a ZPL printer gets the label of a carrier called directly, kept in xmlInfo, for the k-th parcel of its series
					List<String> carrier = setup.prnType == PrinterType.ZPL ? carrierLabels(doc, rada.typ) : new ArrayList<String>();
					int k = 0;
					for (int j = 0; j < i; j++)
						if (TextUtils.equals(baliky.get(j).ciselnaRadaID, b.ciselnaRadaID)) k++;
					if (k < carrier.size()) {
						prn.addBytes(carrier.get(k).getBytes(StandardCharsets.UTF_8));
						continue;
					}
					Label lbl = address(prn, setup, from, to);
					lbl.text(String.format("%s  %d / %d", rada.nazev, i + 1, baliky.size()).trim(), 5);
					lbl.text(String.format("VS %s  %s kg", vs, GM.formatQty(doc.getBalikHmotnost(baliky.size()), 0, 1)), 4);
					lbl.text(rada.typ == TypStitku.UPS ? OCiselnaRadaBaliku.getUPSShipmentNumber(b.cislo) : b.cislo, 4);
					lbl.barcode(b.cislo, 15);
					if (!TextUtils.isEmpty(b.SSCC)) lbl.barcode(b.SSCC, 12);
					lbl.end();
				}
			}
		}, false, 0, done);
	}

	/**
	 * The ZPL labels (^XA...^XZ, one a parcel) that TaskParcelOnline kept in xmlInfo for a series of this typ: GLS Poland (1, decoded
	 * from base64 there), Mall (26), Uloženka's (7) and Dachser's (18) JSON responses, INTIME's (6) response as the whole xmlInfo.
	 */
	private static List<String> carrierLabels(ODoklad doc, int typ) throws JSONException {
		String zpl = "";
		if (typ == TypStitku.GLS)
			zpl = GM.getXmlValue(doc.xmlInfo, "GLSlabels", true);
		else if (typ == TypStitku.MALL)
			zpl = GM.getXmlValue(doc.xmlInfo, "MallLabels", true);
		else if (typ == TypStitku.INTIME)
			zpl = GM.getXmlValue(doc.xmlInfo, "article", true);
		else if (typ == TypStitku.ULOZENKA && GM.getXmlValue(doc.xmlInfo, "ULOZENKA").length() > 0)
			zpl = new JSONObject(GM.getXmlValue(doc.xmlInfo, "ULOZENKA", true)).getJSONArray("data").getJSONObject(0).optString("labels");
		else if (typ == TypStitku.DACHSER && GM.getXmlValue(doc.xmlInfo, "Dachser").length() > 0)
			zpl = new JSONObject(GM.getXmlValue(doc.xmlInfo, "Dachser", true)).optString("labels");
		List<String> labels = new ArrayList<String>();
		for (Matcher m = Pattern.compile("\\^XA.*?\\^XZ", Pattern.DOTALL).matcher(zpl); m.find(); ) labels.add(m.group());
		return labels;
	}

	private static Label address(Printer prn, SetupPrint setup, SingleAddress from, SingleAddress to) throws IOException {
		Label lbl = new Label(prn, setup);
		lbl.text(String.format("%s, %s, %s %s", from.nazev, from.ulice, from.psc, from.misto), 3);
		lbl.text(to.nazev, 6);
		lbl.text(to.ulice, 5);
		lbl.text(String.format("%s %s", to.psc, to.misto), 6);
		lbl.text(String.format("%s %s", to.kontakt, to.tel).trim(), 3);
		return lbl;
	}

	//---- layout helpers -------------------------------------------------------------------------

	/** Text on the left and on the right of one line; on a narrow page the right part gets its own line. */
	private static void row(Printer prn, String left, String right) throws IOException {
		if (left == null) left = "";
		if (right == null) right = "";
		int gap = prn.pageTotColumns - left.length() - right.length();
		if (gap < 1 && left.length() > 0) {
			prn.addLine(left);
			gap = prn.pageTotColumns - right.length();
			left = "";
		}
		StringBuilder sb = new StringBuilder(left);
		for (int i = 0; i < gap; i++) sb.append(' ');
		prn.addLine(sb.append(right).toString());
	}

	/** A company block: title, name, address, registration numbers and phone. */
	private static void firma(Printer prn, String title, OFirma f, String ico, String dic, String tel) throws IOException {
		boolean fakt = !TextUtils.isEmpty(f.faktNazev);
		prn.setFontBold(true);
		prn.addLine(String.format("%s: %s", title, fakt ? f.faktNazev : f.obchNazev));
		prn.setFontBold(false);
		prn.addLine("  " + (fakt ? f.faktUlice : f.obchUlice));
		prn.addLine(String.format("  %s %s", fakt ? f.faktPsc : f.obchPsc, fakt ? f.faktMisto : f.obchMisto));
		if (!TextUtils.isEmpty(f.ICO) || !TextUtils.isEmpty(f.DIC))
			prn.addLine(String.format("  %s: %s  %s: %s", ico, f.ICO, dic, f.DIC));
		if (!TextUtils.isEmpty(f.ICDPH)) prn.addLine("  IC DPH: " + f.ICDPH);
		if (!TextUtils.isEmpty(f.telCislo)) prn.addLine(String.format("  %s: %s", tel, f.telCislo));
	}

	private static void tableHeader(Context ctx, Printer prn) throws IOException {
		prn.addSeparatorLine();
		row(prn, String.format("%s %s", ctx.getString(R.string.prnTblCatalog), ctx.getString(R.string.prnTblName)),
				String.format("%s %s", ctx.getString(R.string.prnTblQty), ctx.getString(R.string.prnTblMJ)));
		prn.addSeparatorLine();
	}

	private static void footer(Context ctx, Printer prn, String userId) throws IOException {
		prn.addSeparatorLine();
		row(prn, String.format("%s %s", ctx.getString(R.string.prnUser), new OUzivatel(userId).nazev),
				String.format("%s %s", ctx.getString(R.string.prnDtPrint), GM.formatDateTime(new GregorianCalendar())));
		if (!prn.isContinuous()) {
			prn.addCRLF(2);
			prn.addLine(ctx.getString(R.string.prnConfirm) + " ....................");
		}
	}

	/** EET codes of a receipt: FIK when registered, otherwise the signature code PKP; BKP always. */
	private static void eet(Printer prn, String uctenkaId) throws IOException {
		if (!GM.isGuidValid(uctenkaId)) return;
		OEETUctenka u = new OEETUctenka(uctenkaId);
		prn.addSeparatorLine();
		prn.addLine(String.format("EET: %d / %s  %s", u.idProvoz, u.idPokl, u.cisloDokladu));
		if (u.stavEvidence == EETStav.Evidovano)
			prn.addLine("FIK: " + u.FIK);
		else
			prn.addLine("PKP: " + u.PKP);
		prn.addLine("BKP: " + u.BKP);
	}

	private static int count(String sql, String... args) {
		Cursor c = DBase.db.rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	private static List<ODokladPolozka> loadLines(String docId) {
		List<ODokladPolozka> lines = new ArrayList<ODokladPolozka>();
		Cursor c = DBase.db.rawQuery("SELECT * FROM DokladPolozka WHERE Doklad=? ORDER BY Poradi", new String[]{docId});
		try {
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) lines.add(new ODokladPolozka(c));
		} finally {
			c.close();
		}
		return lines;
	}

	private static List<OPickupDoklad> loadPickupDocs() {
		List<OPickupDoklad> docs = new ArrayList<OPickupDoklad>();
		Cursor c = DBase.db.rawQuery("SELECT * FROM PickupDoklad ORDER BY Poradi", null);
		try {
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) docs.add(new OPickupDoklad(c));
		} finally {
			c.close();
		}
		return docs;
	}

	//---- labels ---------------------------------------------------------------------------------

	/** One label: ZPL and DPL printers get positioned fields, other printers plain lines. */
	private static final class Label {
		private final Printer prn;
		private final SetupPrint setup;
		private final int x;
		private int y;

		Label(Printer prn, SetupPrint setup) throws IOException {
			this.prn = prn;
			this.setup = setup;
			x = setup.MMtoDot(3);
			y = setup.MMtoDot(3);
			if (setup.prnType == PrinterType.ZPL)
				prn.addASCII(String.format("^XA^PW%d^LL%d%s", (int) (setup.page.width * setup.DPI), (int) (setup.page.height * setup.DPI), prn.getCodePageCommand(false)));
			else if (setup.prnType == PrinterType.DPL)
				prn.addASCII("\u0002L\r\nD11\r\n");
		}

		/** A line of text, mm high. */
		void text(String s, int mm) throws IOException {
			if (TextUtils.isEmpty(s)) return;
			int h = setup.MMtoDot(mm);
			if (setup.prnType == PrinterType.ZPL) {
				prn.addASCII(String.format("^FO%d,%d^A0N,%d,%d^FD", x, y, h, h));
				prn.addText(s.replace('^', ' ').replace('~', ' '));
				prn.addASCII("^FS\r\n");
			} else if (setup.prnType == PrinterType.DPL) {
				// rotation 1, font 9 (scalable) at 1x1, size in points, row and column in 1/100 inch
				prn.addASCII(String.format("1911A%02d%04d%04d", Math.max(mm * 72 / 25, 4), dplPos(y), dplPos(x)));
				prn.addText(s);
				prn.addASCII("\r\n");
			} else
				prn.addLine(s);
			y += h + h / 3;
		}

		/** A Code 128 barcode, mm high, with its text below. */
		void barcode(String code, int mm) throws IOException {
			if (TextUtils.isEmpty(code)) return;
			int h = setup.MMtoDot(mm);
			if (setup.prnType == PrinterType.ZPL)
				prn.addASCII(String.format("^FO%d,%d^BY2^BCN,%d,Y,N,N^FD%s^FS\r\n", x, y, h, code));
			else if (setup.prnType == PrinterType.DPL)
				prn.addASCII(String.format("1E31%03d%04d%04d%s\r\n", dplPos(h), dplPos(y), dplPos(x), code));
			else
				prn.addLine(code);
			y += h + setup.MMtoDot(5);
		}

		void end() throws IOException {
			if (setup.prnType == PrinterType.ZPL)
				prn.addASCII("^XZ\r\n");
			else if (setup.prnType == PrinterType.DPL)
				prn.addASCII("E\r\n");
			else if (prn.isContinuous())
				prn.addSeparatorLine();
			else
				prn.addFF();
		}

		private int dplPos(int dots) {
			return dots * 100 / setup.DPI;
		}
	}

	//---- form language texts (LangLabel, JazykFormulare) ----------------------------------------

	private static String[] labels(int jazyk) {
		return jazyk == JazykFormulare.CZ ? LABELS_CZ : LABELS_EN;
	}

	private static int titleLabel(int typDokladu) {
		switch (typDokladu) {
			case TypDokladu.ObjednavkaPrijata: case TypDokladu.ObjednavkaVydana: return LangLabel.OBJ;
			case TypDokladu.FakturaVydana: return LangLabel.FAKTURA;
			case TypDokladu.Dobropis: return LangLabel.DOBROPIS;
			case TypDokladu.DodaciListPrijaty: return LangLabel.DLPRIJ;
			case TypDokladu.DodaciListVydany: return LangLabel.DLVYD;
			case TypDokladu.Prijemka: return LangLabel.PRIJEMKA;
			case TypDokladu.Vydejka: return LangLabel.VYDEJKA;
			case TypDokladu.Prevodka: return LangLabel.PREVODKA;
			case TypDokladu.Prodejka: return LangLabel.PRODEJKA;
			case TypDokladu.FakturaPrijata: return LangLabel.FAKTPRIJ;
			case TypDokladu.NabidkaPrijata: return LangLabel.NABPRIJ;
			case TypDokladu.NabidkaVydana: return LangLabel.NABVYD;
			default: return LangLabel.DOKLAD;
		}
	}

	/** Day-report heading of a document type, or -1 for types the report leaves out. */
	private static int eodLabel(int typDokladu) {
		switch (typDokladu) {
			case TypDokladu.ObjednavkaPrijata: case TypDokladu.ObjednavkaVydana: return LangLabel.EOD_OBJ;
			case TypDokladu.FakturaVydana: return LangLabel.EOD_FAKTURY;
			case TypDokladu.Dobropis: return LangLabel.EOD_DOBROPISY;
			case TypDokladu.DodaciListPrijaty: return LangLabel.EOD_DLPRIJ;
			case TypDokladu.DodaciListVydany: return LangLabel.EOD_DLVYD;
			case TypDokladu.Prijemka: return LangLabel.EOD_PRIJEMKY;
			case TypDokladu.Vydejka: return LangLabel.EOD_VYDEJKY;
			case TypDokladu.Prevodka: return LangLabel.EOD_PREVODKY;
			case TypDokladu.Prodejka: return LangLabel.EOD_PRODEJKY;
			case TypDokladu.FakturaPrijata: return LangLabel.EOD_FAKTPRIJ;
			default: return -1;
		}
	}

	/** Czech texts, indexed by LangLabel. */
	private static final String[] LABELS_CZ = {
		"Doklad", "Číslo", "Faktura - daňový doklad", "Objednávka", "Prodejka", "Převodka", "Příjemka", "Výdejka", "Dobropis", "Dodací list přijatý",
		"Dodací list", "Dodavatel", "Odběratel", "Dodací adresa", "IČ", "DIČ", "Tel.", "Bankovní spojení", "Způsob platby", "Způsob dopravy",
		"Datum vystavení", "Datum splatnosti", "Datum dodání", "Datum zdan. plnění", "Variabilní symbol", "Číslo objednávky", "Popis", "Katalog", "Kód", "Výrobce",
		"Druh zboží", "Počet", "MJ", "Cena/MJ", "Celkem bez DPH", "Celkem s DPH", "Cena/MJ bez DPH", "Cena/MJ s DPH", "Před slevou", "Po slevě",
		"Sleva ze základu", "Základ před slevou", "Základ po slevě", "Sazba", "Základ", "DPH", "Celkem", "Sleva", "Celkem", "Součet",
		"Objednal", "Převzal", "Razítko a podpis", "Vystavil", "Vytištěno", "Strana", "Datum", "Platba", "Denní uzávěrka", "Faktury",
		"Prodejky", "Dobropisy", "Objednávky", "Převodky", "Příjemky", "Výdejky", "Dodací listy přijaté", "Dodací listy", "V hotovosti", "IČ DPH",
		"bez DPH", "s DPH", "Po slevě/MJ", "Cena celkem", "Sleva celkem", "K úhradě", "DPH", "Faktura přijatá", "Faktury přijaté", "Název",
		"Barva", "Sortiment", "Značka", "Středisko", "Zakázka", "Čárový kód", "Nabídka přijatá", "Nabídka", "Hmotnost"
	};

	/** English texts, indexed by LangLabel; used for every form language but Czech. */
	private static final String[] LABELS_EN = {
		"Document", "No.", "Invoice", "Order", "Sales receipt", "Transfer", "Goods receipt", "Goods issue", "Credit note", "Delivery note received",
		"Delivery note", "Supplier", "Customer", "Delivery address", "Reg. No.", "VAT No.", "Phone", "Bank account", "Payment", "Delivery",
		"Issue date", "Due date", "Delivery date", "Tax point", "Payment ref.", "Order No.", "Description", "Catalogue", "Code", "Maker",
		"Goods", "Qty", "Unit", "Unit price", "Total excl. VAT", "Total incl. VAT", "Unit price excl. VAT", "Unit price incl. VAT", "Before discount", "After discount",
		"Discount on base", "Base before discount", "Base after discount", "Rate", "Base", "VAT", "Total", "Discount", "Total", "Sum",
		"Ordered by", "Received by", "Stamp and signature", "Issued by", "Printed", "Page", "Date", "Payment", "Day report", "Invoices",
		"Sales receipts", "Credit notes", "Orders", "Transfers", "Goods receipts", "Goods issues", "Delivery notes received", "Delivery notes", "In cash", "VAT ID",
		"excl. VAT", "incl. VAT", "Net unit price", "Amount", "Total discount", "To pay", "VAT", "Received invoice", "Received invoices", "Name",
		"Colour", "Range", "Brand", "Cost centre", "Job", "Barcode", "Offer received", "Quotation", "Weight"
	};
}
