package cz.zenrario.mobiles5;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DlgNumpad extends Dialog
		implements OnHeaderListGetValueListener, OnHeaderListGetColorListener, OnHeaderListUpdateDataListener,
				View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener, AdapterView.OnItemClickListener, OnWghListener {
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
	private Spinner spMJ = null;
	
	public DialogInterface.OnClickListener okListener = null;
	public boolean bReadOnly = false;
	public OZasoba zasoba = new OZasoba();
	public OArtikl artikl = new OArtikl();
	public ODoklad docHdr = null;
	public ODokladPolozka docLine = new ODokladPolozka();

	private DlgNumpadDetail numPadDetail = null;
	public double initQty = 0;
	private boolean showStoreDetails = false;

	private void onEditDetail(int iDetail, boolean bSelectScannedSerial, String scanCode) {
		if (bReadOnly)
			return;
		if (CoApp.zadavatMnozstviPouzeScannerem && TextUtils.isEmpty(scanCode)) {
			GM.ShowError(getContext(), R.string.msgScannerRequired);
			return;
		}
		
		// The dialog is reused, and reset clears what the previous edit left in it.
		if (numPadDetail == null)
			numPadDetail = new DlgNumpadDetail(getContext(), null);
		else
			numPadDetail.reset();
		
		numPadDetail.bReadOnly = bReadOnly;
		numPadDetail.bSelectSerial = bSelectScannedSerial;
		
		numPadDetail.artikl.copyFrom(artikl);
		numPadDetail.MJ = docLine.zadanaMJ;
		numPadDetail.docHdr = docHdr;
		numPadDetail.docLine = docLine;
		// New details start from zero. An existing detail overwrites this with its own quantity
		// below.
		numPadDetail.initQty = 0; 
		
		numPadDetail.defSkPoz.copyFrom(docLine.defSkPoz);
		numPadDetail.scanSkPos = docLine.scanSkPoz;
		numPadDetail.scanSkPosTo = docLine.scanSkPozTo;
		
		ArrayList<ODokladPolozkaDetail> tmpViewDetail = getViewDetails();
		if (!TextUtils.isEmpty(scanCode) && tmpViewDetail != null) {
			// Counts how many kinds of code a scan could be (serial or expiry, source position,
			// target position). An existing detail is matched to the scan only when exactly one
			// kind applies, so the code cannot be ambiguous.
			int cntSkPos = 0;
			if (artikl.typEvidence != 0)
				cntSkPos++;
			if (CoApp.existSkPos(docLine.skladID)) 
				cntSkPos++;
			if (docHdr.typSklPohybu == 3 && CoApp.existSkPos(docHdr.cilovySkladID)) 
				cntSkPos++;
			if (cntSkPos == 1) {
				for (int i = 0; i < tmpViewDetail.size(); i++) {
					// && binds tighter than ||, so the target position code is compared even when
					// the target warehouse has no positions.
					if (artikl.typEvidence != 0 && tmpViewDetail.get(i).zasDetail.serie.equalsIgnoreCase(scanCode) || 
							CoApp.existSkPos(docLine.skladID) && tmpViewDetail.get(i).zasDetail.skPozKod.equalsIgnoreCase(scanCode) ||
							tmpViewDetail.get(i).zasDetailCil.skPozKod.equalsIgnoreCase(scanCode)) {
						if (artikl.typEvidence != 0 && tmpViewDetail.get(i).zasDetail.serie.equalsIgnoreCase(scanCode)) {
							numPadDetail.scanSerialDone = true;
						} else if (CoApp.existSkPos(docLine.skladID) && tmpViewDetail.get(i).zasDetail.skPozKod.equalsIgnoreCase(scanCode)) {
							numPadDetail.scanSkPosDone = true;
						} else {
							if (tmpViewDetail.get(i).zasDetailCil.skPozKod.equalsIgnoreCase(scanCode))
								numPadDetail.scanSkPosToDone = true;
						}
						// A matching row replaces the index passed in, so the scan edits that
						// existing detail instead of creating a new one.
						iDetail = i;
						break;
					}
				}
			}
		}
		ArrayList<ODokladPolozkaDetail> viewDetails = tmpViewDetail;

		if (iDetail >= 0 && iDetail < viewDetails.size()) {
			numPadDetail.docLineDetail.copyFrom(viewDetails.get(iDetail));
			numPadDetail.initQty = numPadDetail.docLineDetail.mnozstvi;
			// An existing detail with zero quantity is refilled with the default quantity and gets
			// an id if it has none.
			if (numPadDetail.docLineDetail.mnozstvi == 0) {
				initDetailQty(numPadDetail.docLineDetail);
				if (!GM.isGuidValid(numPadDetail.docLineDetail.id))
					numPadDetail.docLineDetail.id = GM.newGuid();
			} else if (!TextUtils.isEmpty(scanCode) && artikl.typEvidence != 1) { // scan skladovej pozicie
				if (CoApp.povolitAltMJ && docHdr.typDokladu != 16 && docHdr.typDokladu != 17 && artikl.typEvidence != 1) {
					OArtiklMJ itemAltMJ = (OArtiklMJ) spMJ.getSelectedItem();
					if (itemAltMJ != null && !itemAltMJ.kod.equalsIgnoreCase(artikl.MJ)) {
						numPadDetail.docLineDetail.mnozstvi += itemAltMJ.getVychoziMnozstvi(1);
					} else {
						numPadDetail.docLineDetail.mnozstvi++;
					}
				} else {
					numPadDetail.docLineDetail.mnozstvi++;
				}
			}
			// An existing detail keeps its stock detail, so the serial picker is not offered.
			numPadDetail.bSelectSerial = false;
		} else { // detail position out of array(s)
			// A new detail is refused when the line follows a delivery or control template whose
			// settings cap the quantity.
			if (docHdr != null && (isVzorWithDet() && (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne)  || GM.isGuidValid(docHdr.vzorKontrolaID) && (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne))) {
				GM.ShowInfo(getContext(), GM.isGuidValid(docHdr.vzorID) ? R.string.errDelivMax : R.string.errKontrolaMax);
				return;
			}
			// A non-tracked item that has sublines may not get a second position detail.
			if (artikl.typEvidence == 0 && docLine.hasSubLines() && getDetailsCnt() > 0) {
				GM.ShowError(getContext(), R.string.errSkPozWithSublines);
				return;
			}
			initDetailQty(numPadDetail.docLineDetail);
			// The default quantity is converted to the selected alternative unit, and the dialog
			// switches to that unit.
			if (CoApp.povolitAltMJ && docHdr.typDokladu != 16 && docHdr.typDokladu != 17 && artikl.typEvidence != 1) {
				OArtiklMJ itemAltMJ = (OArtiklMJ) spMJ.getSelectedItem();
				if (itemAltMJ != null && !itemAltMJ.kod.equalsIgnoreCase(artikl.MJ)) {
					numPadDetail.MJ = itemAltMJ.kod;
					numPadDetail.docLineDetail.mnozstvi = itemAltMJ.getVychoziMnozstvi(numPadDetail.docLineDetail.mnozstvi);
				}
			}
		}

		final boolean keepList = docHdr.typDokladu == 14 && docHdr.typZdrojDokladu == 19 && !CoApp.kontrolaVykrytPresne;
		final boolean noDetailsAvailable = docHdr.typDokladu == 19 && !docLine.hasSubLines();
		final boolean hasPrevDetails = docHdr.typDokladu == 14 && (
			docHdr.typZdrojDokladu == 7 || 
			docHdr.typZdrojDokladu == 2 || 
			docHdr.typZdrojDokladu == 5 || 
			docHdr.typZdrojDokladu == 8 || 
			docHdr.typZdrojDokladu == 11 ||
			docHdr.typZdrojDokladu == 19 && !docLine.hasSubLines()
		);
		numPadDetail.arrAvailDetail.clear();
		// A valid detail offers only its own stock detail unless keepList holds. An invalid detail
		// offers it only when store details are enabled.
		if (numPadDetail.docLineDetail.isValid() && !keepList || !numPadDetail.docLineDetail.isValid() && showStoreDetails && numPadDetail.docLineDetail.zasDetail.isValid()) {  // add one possible store detail
			numPadDetail.arrAvailDetail.add(new OZasobaDetail(numPadDetail.docLineDetail.zasDetail));
		} else if (bSelectScannedSerial || hasPrevDetails || noDetailsAvailable || docHdr.typSklPohybu == 1 || !TextUtils.isEmpty(scanCode) || docHdr.typDokladu == 8 && (artikl.typEvidence != 0 || CoApp.existSkPos(docLine.skladID) || CoApp.existSkPos(docHdr.cilovySkladID))) {
			if (bSelectScannedSerial || hasPrevDetails || noDetailsAvailable || docHdr.typSklPohybu == 1 || isPrevodDetailu()) {
				StringBuilder tmpSql = new StringBuilder();
				// scanned code is passed as a query parameter
				ArrayList<String> sqlArgs = new ArrayList<String>();
				// The warehouse and item IDs are formatted into the text, while the scanned code
				// is always bound through ? arguments in sqlArgs.
				tmpSql.append(String.format("SELECT ZD.*, SP.Kod as skPosKod FROM ZasobaDetail AS ZD INNER JOIN Zasoba AS Z ON (Z.Sklad='%s' AND Z.Artikl='%s' AND Z.ID = ZD.Zasoba) LEFT OUTER JOIN SkladPozice AS SP ON (SP.ID = ZD.SkPozice)", docLine.skladID, docLine.artiklID));
				boolean hasWhere = false;
				// Issues not marked noDetailsAvailable, type 4 movements and stock allowed to go
				// negative get no quantity filter, except that issues of type-1 items list only
				// rows with zero stock. All other cases list only rows with positive stock.
				if (docHdr.typSklPohybu == 2 && !noDetailsAvailable || docHdr.typSklPohybu == 4 || zasoba.vydejDoMinusu && artikl.typEvidence != 1) {
					if (docHdr.typSklPohybu == 2 && artikl.typEvidence == 1 && !noDetailsAvailable) {
						tmpSql.append(" WHERE");
						tmpSql.append(" ZD.Mnozstvi = 0");
						hasWhere = true;
					}
				} else {
					tmpSql.append(" WHERE");
					tmpSql.append(" ZD.Mnozstvi > 0");
					hasWhere = true;
				}
				if (!TextUtils.isEmpty(scanCode)) {
					// With no serial tracking and no positions in the source warehouse, the scan
					// can only be a target position, so it is resolved from the target warehouse
					// list and not from SQL.
					if (artikl.typEvidence == 0 && !CoApp.existSkPos(docLine.skladID)) {
						if (docHdr.typSklPohybu == 3 && CoApp.existSkPos(docHdr.cilovySkladID)) {
							ArrayList<OSkladovaPozice> tmpSkPos = CoApp.getSkPos(docHdr.cilovySkladID);
							for (int i = 0; i < tmpSkPos.size(); i++) {
								if (tmpSkPos.get(i).kod.equalsIgnoreCase(scanCode)) {
									numPadDetail.docLineDetail.zasDetailCil.skPozID = tmpSkPos.get(i).id;
									numPadDetail.docLineDetail.zasDetailCil.skPozKod = tmpSkPos.get(i).kod;
									numPadDetail.scanSkPosToDone = true;
									break;
								}
							}
							if (!GM.isGuidValid(numPadDetail.docLineDetail.zasDetailCil.skPozID)) {
								GM.ShowInfo(getContext(), String.format("%s\n(%s)", getContext().getString(R.string.errSkPosNotFound), scanCode));
								return;
							}
						}
					} else {
						tmpSql.append(hasWhere ? " AND" : " WHERE");
						if (docHdr.typSklPohybu == 1 || docHdr.typSklPohybu == 3) {
							tmpSql.append(" (SP.Kod LIKE ? OR ZD.Serie LIKE ?)");
							sqlArgs.add(scanCode);
							sqlArgs.add(scanCode);
						} else {
							tmpSql.append(" ZD.Serie LIKE ?");
							sqlArgs.add(scanCode);
						}
					}
				}
				// Candidates are ordered by expiry for type-3 items and by serial otherwise, then
				// by position code.
				tmpSql.append(String.format(" ORDER BY ZD.%s, SP.Kod", artikl.typEvidence == 3 ? "Exspirace" : "Serie"));
				Cursor cursor = null;
				try {
					cursor = DBase.db.rawQuery(tmpSql.toString(), sqlArgs.isEmpty() ? null : sqlArgs.toArray(new String[0]));
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						boolean found = false;
						// For these movement types, stock rows already used by the line's details
						// show the detail's copy and not the database values.
						if (docHdr.typSklPohybu == 1 || docHdr.typSklPohybu == 3 && !CoApp.existSkPos(docHdr.cilovySkladID) ||
								docHdr.typSklPohybu == 2 || docHdr.typSklPohybu == 4 && !CoApp.existSkPos(docLine.skladID)) {
							String detailID = DBase.getString(cursor, "ID");
							for (int i = 0; i < viewDetails.size(); i++) {
								if (viewDetails.get(i).zasDetail.id.equalsIgnoreCase(detailID)) {
									numPadDetail.arrAvailDetail.add(new OZasobaDetail(viewDetails.get(i).zasDetail));
									found = true;
									break;
								}
							}
						}
						if (!found) {
							OZasobaDetail tmpZasDet = new OZasobaDetail(cursor);
							tmpZasDet.skPozKod = GM.isGuidValid(tmpZasDet.skPozID) ? DBase.getString(cursor, "skPosKod") : " - - ";
							numPadDetail.arrAvailDetail.add(tmpZasDet);
							// A scan is matched against the position code before the serial.
							// Without a scan, the line's default position is preselected when it
							// appears among the rows.
							if (!TextUtils.isEmpty(scanCode)) {
								if (scanCode.equalsIgnoreCase(tmpZasDet.skPozKod)) {
									numPadDetail.docLineDetail.zasDetail.skPozID = tmpZasDet.skPozID;
									numPadDetail.docLineDetail.zasDetail.skPozKod = tmpZasDet.skPozKod;
									numPadDetail.scanSkPosDone = true;
								} else if (scanCode.equalsIgnoreCase(tmpZasDet.serie)) {
									numPadDetail.docLineDetail.zasDetail.serie = scanCode;
									numPadDetail.scanSerialDone = true;
								}
							} else if (docLine.defSkPoz.isValid() && docLine.defSkPoz.id.equalsIgnoreCase(tmpZasDet.skPozID)) {
								numPadDetail.docLineDetail.zasDetail.skPozID = tmpZasDet.skPozID;
								numPadDetail.docLineDetail.zasDetail.skPozKod = tmpZasDet.skPozKod;
							}
						}
						cursor.moveToNext();
					}
				} catch (Exception ex) {
					// On a read error the dialog is not opened. The cursor is still closed in
					// finally.
					GM.ShowError(getContext(), ex, R.string.errDbRead);
					return;
				} finally {
					if (cursor != null && !cursor.isClosed())
						try { cursor.close(); } catch (Exception ex) { }
				}
			}
			
			if (numPadDetail.arrAvailDetail.size() > 0) {
				if (artikl.typEvidence != 0) // serial / exspiration
					numPadDetail.bSelectSerial = true;
				// A single candidate is preselected automatically.
				if (numPadDetail.arrAvailDetail.size() == 1)
					numPadDetail.docLineDetail.zasDetail.copyFrom(numPadDetail.arrAvailDetail.get(0));
			} else { // no available detail found
				// In these modes an empty candidate list leaves nothing to edit, so the method
				// stops.
				if (bSelectScannedSerial || docHdr.typSklPohybu == 1 || isPrevodDetailu()) {
					// no other detail available, show error message and exit
					GM.ShowInfo(getContext(), TextUtils.isEmpty(scanCode) ? getContext().getString(artikl.typEvidence == 0 ? R.string.msgNoFreeSkPos : R.string.msgNoFreeSerial) : String.format("%s\n(%s)", getContext().getString(artikl.typEvidence != 0 ? CoApp.existSkPos(docLine.skladID) ? R.string.errBcNotFound : R.string.errSerialNotFound : R.string.errSkPosNotFound), scanCode));
					return;
				} else if (!TextUtils.isEmpty(scanCode) && (docHdr.typSklPohybu != 3 || artikl.typEvidence != 0 || CoApp.existSkPos(docLine.skladID))) {
					// no other details, does sk.pos. with designated barcode exist ? If so select it.
					ArrayList<OSkladovaPozice> tmpSkPos = CoApp.getSkPos(docLine.skladID);
					if (tmpSkPos != null)
						for (int i = 0; i < tmpSkPos.size(); i++) { // select sk.pos for designated barcode?
							if (tmpSkPos.get(i).kod.equalsIgnoreCase(scanCode)) {
								numPadDetail.docLineDetail.zasDetail.skPozID = tmpSkPos.get(i).id;
								numPadDetail.docLineDetail.zasDetail.skPozKod = tmpSkPos.get(i).kod;
								numPadDetail.scanSkPosDone = true;
								break;
							}
						}
					// If no source position matches, a transfer tries the scan as a target
					// position. For other movements the scan becomes an error or a new serial.
					if (!GM.isGuidValid(numPadDetail.docLineDetail.zasDetail.skPozID)) { // source sk.pos not found (or it doesn't exist), try with target sk.pos (only for transfer from one stock to another)
						if (docHdr.typSklPohybu == 3) {
							tmpSkPos = CoApp.getSkPos(docHdr.cilovySkladID);
							if (tmpSkPos != null)
								for (int i = 0; i < tmpSkPos.size(); i++) { // select sk.pos for designated barcode?
									if (tmpSkPos.get(i).kod.equalsIgnoreCase(scanCode)) {
										numPadDetail.docLineDetail.zasDetailCil.skPozID = tmpSkPos.get(i).id;
										numPadDetail.docLineDetail.zasDetailCil.skPozKod = tmpSkPos.get(i).kod;
										numPadDetail.scanSkPosToDone = true;
										break;
									}
								}
						}
						if (docHdr.typSklPohybu != 3 || !GM.isGuidValid(numPadDetail.docLineDetail.zasDetailCil.skPozID)) { // not for transfer, or no target sk.pos was found
							if (artikl.typEvidence == 0) { // artikl nema serial ani exspiraci
								GM.ShowInfo(getContext(), String.format("%s\n(%s)", getContext().getString(artikl.typEvidence != 0 ? CoApp.existSkPos(docLine.skladID) ? R.string.errBcNotFound : R.string.errSerialNotFound : R.string.errSkPosNotFound), scanCode));
								return;
							} else {
								// An unknown scan is taken as a new serial. For expiry items, it
								// is also tried as a dd.MM.yyyy date, and a parse failure leaves
								// the date unchanged.
								if (artikl.typEvidence == 3) { // serial has exspiration
									try { 
										numPadDetail.docLineDetail.zasDetail.dtExpirace.setTime(sdf.parse(scanCode));
									} catch (Exception ex) { 
									}
								}
								numPadDetail.docLineDetail.zasDetail.serie = scanCode;
								// A GS1 code whose batch equals the scan supplies the expiry, but
								// only inside the MIN_DATE..MAX_DATE range.
								if (CoApp.ean.isGSCode && CoApp.ean.sarze.equalsIgnoreCase(scanCode)) {
									long dtExp = CoApp.ean.dtExpirace.getTimeInMillis();
									if (dtExp > GM.MIN_DATE && dtExp < GM.MAX_DATE)
										numPadDetail.docLineDetail.zasDetail.dtExpirace.setTimeInMillis(dtExp);
								}
								numPadDetail.scanSerialDone = true;
							}
						}
					}
				}
			}
			// A transfer without a chosen target position falls back to the line's default target
			// position.
			if (docHdr.typSklPohybu == 3 && CoApp.existSkPos(docHdr.cilovySkladID) && docLine.defSkPozTo.isValid() && !GM.isGuidValid(numPadDetail.docLineDetail.zasDetailCil.skPozID)) { // stock transfer destination sk.pos not set, use the default one
				ArrayList<OSkladovaPozice> tmpSkPos = CoApp.getSkPos(docHdr.cilovySkladID);
				for (int i = 0; i < tmpSkPos.size(); i++) {
					if (docLine.defSkPozTo.id.equalsIgnoreCase(tmpSkPos.get(i).id)) {
						numPadDetail.docLineDetail.zasDetailCil.skPozID = tmpSkPos.get(i).id;
						numPadDetail.docLineDetail.zasDetailCil.skPozKod = tmpSkPos.get(i).kod;
						break;
					}
				}
			}
		}
		
		// Captures iDetail after a scan may have redirected it to a matching detail.
		final int detailPosition = iDetail;
		numPadDetail.okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DlgNumpadDetail detailDialog = (DlgNumpadDetail) dialog;
				ODokladPolozkaDetail editedDetail = detailDialog.docLineDetail;
				afterDetailEdited(editedDetail, detailPosition, detailDialog.initQty, true); 
			}
		};

		// Confirms without showing the dialog when quantities come from the scanner, a code was
		// scanned and at most one candidate exists. A transfer whose detail is still invalid is
		// always shown.
		if ((CoApp.zadavatMnozstviPouzeScannerem || CoApp.scanovatBezPotvrzovani) && !TextUtils.isEmpty(scanCode) && (artikl.typEvidence == 0 || !CoApp.existSkPos(docLine.skladID)) && numPadDetail.arrAvailDetail.size() < 2 && !(docHdr.isPrevodka() && !numPadDetail.docLineDetail.isValid())) {
			numPadDetail.okListener.onClick(numPadDetail, DialogInterface.BUTTON_POSITIVE);
		} else {
			numPadDetail.show();
		}
	}

}
