/*
 * Drives the packing of one shipping document into packages. The document comes either from a
 * "docID" intent extra or, in online mode, from a box number typed or scanned and downloaded by
 * `loadPickBal`. `init` loads the document and its saved packages into `arrPack` and copies every
 * package line into the scratch table TmpBal. The package editor activity edits TmpBal, and
 * `onActivityResult` rebuilds `arrPack` from it. `onOK` then starts `onFinishAsynch`, a numbered
 * step chain (checks, package numbers, save, upload, print, close or reset) where each
 * asynchronous callback resumes at the next step.
 */
package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ActExpBal extends HeaderActivity implements OnHeaderListGetValueListener, AdapterView.OnItemClickListener {
	/**
	 * True when no "docID" extra was passed; the document is then downloaded by box number, and
	 * after each finished box the screen resets for the next one instead of closing.
	 */
	private boolean ONLINE_MODE = false;			// mod "ONline" - doklad se nacita podle cisla boxu

	//region UI prvky
	private Button 		btnAddPack = null;
	/**
	 * Box number input; it exists only in online mode and stays null otherwise, so every use is
	 * null-checked.
	 */
	private EditText 	etBoxNo = null;				// v ONLINE modu, pro load z AX
	/**
	 * List view of `arrPack`; `onGetValue` supplies its cell texts.
	 */
	private HeaderList 	list = null;
	private TextView 	tvInfo = null;
	private TextView 	tvPreprava = null;
	private TextView 	tvNote = null;
	private TextView 	tvPackCnt = null;
	//endregion

	//region data
	private ODoklad 					hdrData = new ODoklad();
	/**
	 * In-memory packages of the current document; this is the data behind `list` and the source
	 * for the save in step 3 of `onFinishAsynch`.
	 */
	private ArrayList<ODokladBalik> 	arrPack = new ArrayList<>();		// seznam baleni

	/**
	 * Package numbering series shown in the shipment line; `init` sets its code to "SSCC", to the
	 * first series available, or to "-" when none exists.
	 */
	private OCiselnaRadaBaliku 	radaBaliku = new OCiselnaRadaBaliku();
	/**
	 * Total weight of the document lines (quantity times article weight), rounded to 4 decimals in
	 * `init` and passed to the package data dialog.
	 */
	private double 				hmotnostPolozekCelkem = 0;
	/**
	 * Set when the last upload failed; it makes packages view-only and makes the finish chain
	 * restart at step 2, skipping the step-1 checks.
	 */
	private boolean afterFailedUpload = false;
	//endregion

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The layout is rebuilt on every configuration change; `setUI` carries the typed box
		// number over to the new view.
		super.onConfigurationChanged(newConfig);
		setUI();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Each check below finishes the activity and returns early, so nothing after it runs with
		// a closed database or an unknown menu source.
		super.onCreate(savedInstanceState);

		if (!DBase.isOpen()) {
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}
		if (!getIntent().hasExtra("fromMenu")) {
			GM.ShowErrorAndFinish(this, "Internal ERROR: menu source not specified!");
			return;
		}

		// Lets keyboard-wedge scanners deliver codes through `onBarCode`.
		enableKbScanner = true;				// povolim KBD skener

		// pripravim docasnou tabulku
		try {
			// TmpBal is created only once per database and reused; `init` empties it instead of
			// dropping it.
			if (DBase.getSqlCount("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='TmpBal'" ) == 0) {
				DBase.db.execSQL("CREATE TABLE TmpBal (Balik text, Cislo text, Artikl text, Polozka text, Mnozstvi real)");
				DBase.db.execSQL("CREATE INDEX TmpBal_Idx_Polozka ON TmpBal (Polozka)");
				DBase.db.execSQL("CREATE INDEX TmpBal_Idx_Artikl ON TmpBal (Artikl)");
				DBase.db.execSQL("CREATE INDEX TmpBal_Idx_Balik ON TmpBal (Balik)");
				DBase.db.execSQL("CREATE INDEX TmpBal_Idx_Cislo ON TmpBal (Cislo)");
			}
		} catch (Exception e) {
			GM.ShowErrorAndFinish(ActExpBal.this, e, R.string.errDataSave);
			return;
		}// try

		// jde o DownloadBal ?
		if (!getIntent().hasExtra("docID"))
			ONLINE_MODE = true;

		// nactu data dokladu
		if (!init(ONLINE_MODE ? null : getIntent().getStringExtra("docID")))
			return ;

		// vytvorim UI
		setUI();
		// In offline mode, a document with no packages opens the editor for the first package
		// right away.
		if (!ONLINE_MODE && arrPack.size() == 0)
			editBalik(null);			// first call
	}// onCreate

	/** Obnovi UI okna */
	private void setUI() {
		// The old field text is read before `setContent` replaces the views, so a box number being
		// typed survives a rotation.
		String boxNo 	= etBoxNo == null ? "" : etBoxNo.getText().toString();

		// okno
		setContent(R.layout.expbal, R.string.titlePackage, !bReadOnly);
		updateTitle();
		if (bReadOnly)
			setTitleColor(CoApp.colorMark);

		//region content
		if (ONLINE_MODE) {
			etBoxNo = findViewById(R.id.etBoxNo);
			etBoxNo.setText(boxNo);
			etBoxNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Done, Next, Search or a hardware Enter all submit the box number;
					// Shift+Enter is left to the field.
					if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT
						|| actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
						if (event != null && event.isShiftPressed()) return false;           // SHIFT-ENTER, new line

						String boxNo = etBoxNo.getText().toString();
						// A box number is loaded only when the field is not empty and the scanner
						// is enabled; turning the scanner off first keeps a second submit from
						// starting a parallel download. Otherwise the user gets an error beep.
						if (!TextUtils.isEmpty(boxNo) && isSCANNEREnabled()) {
							enableSCANNER(false);
							onLoadPickBal(boxNo);
						} else beepErr();
						return true;
					}// if
					return false;
				}// onEditorAction
			});
		}
		else
			findViewById(R.id.hdrBarOnline).setVisibility(View.GONE);

		btnAddPack = findViewById(R.id.btnAdd);
		// The button reads "finish" once all quantities are packed, and it is hidden in read-only
		// mode.
		btnAddPack.setText(isAllPacked() ? R.string.labelFinish : R.string.mnuAddPack);
		btnAddPack.setVisibility(bReadOnly ? View.GONE : View.VISIBLE);
		btnAddPack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bReadOnly) onOK();
				else		   editBalik(null);
			}//onClick
		});
		tvInfo 		= findViewById(R.id.tvInfo);
		tvInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
		tvInfo.setTextColor(CoApp.colorMark);
		tvPreprava 	= findViewById(R.id.tvShipment);
		tvPackCnt 	= findViewById(R.id.tvPackCnt);
		tvNote 		= findViewById(R.id.tvNote);
		tvNote.setMovementMethod(ScrollingMovementMethod.getInstance());
		tvNote.setTextColor(CoApp.colorMark);
		//endregion

		// tabulka - uvolnim cursor predchoziho seznamu
		if (list != null) {
			try {
				Cursor cursor = list.getCursor();
				if (cursor != null) {
					stopManagingCursor (cursor);
					if (!cursor.isClosed()) cursor.close();
				}// if cursor
				list.setCursor(null);
			} catch (Exception e) {
				GM.ShowError(this, e, R.string.errDbRead);
			}// try
		}// if list

		list = findViewById(R.id.hdrList);
		// Three columns: package number, line count, and a quantity total under the unit label;
		// all three texts come from `onGetValue`.
		ColumnMapping MAP_packNo 	= new ColumnMapping("", 0, R.string.labelPackNo);
		ColumnMapping MAP_lineCnt 	= new ColumnMapping("", 2, R.string.labelLineCnt);
		ColumnMapping MAP_weight 	= new ColumnMapping("", 2, R.string.labelMJ);

		list.availColumns.add(MAP_packNo);
		list.availColumns.add(MAP_lineCnt);
		list.availColumns.add(MAP_weight);

		// The quantity column is placed as a sub-row under the line-count column.
		list.defaultColumns.add		 (new Column(MAP_packNo,  	-2, 19, 26,	0 ));
		Row row = new Row(
				new Column(MAP_weight,  	110,  5, 14, 0)
		);// Row
		list.defaultColumns.add		 (new Column(MAP_lineCnt, 	110,  5, 16, 0, new Row[] {row} ));

		list.init();
		// Binds the list to `arrPack` itself, so later changes to that array show up after
		// `notifyDataSetChanged`.
		list.setData(arrPack);			// bude obnoveni pri initu
		updateStatus(true);
	}// setUI

	/**
	 * Inicializace/obnoveni dat
	 * @param docID ID dokladu ktery se ma editovat, pri null se nic nenacita
	 * @return false pri chybe
	 */
	private boolean init(String docID) {
		// Resets all per-document state. A null docID leaves an empty header, which is the state
		// online mode waits in before a box is loaded.
		afterFailedUpload = false;
		Cursor cursor = null;
		try {
			// The previous header ID is kept because the cleanup below must not delete that
			// record.
			String oldBalPrefix = hdrData.id;		// uschovam si predchozi ID
			hdrData.reset();						// zacnu s novou hlavickou

			arrPack.clear();
			radaBaliku.reset();
			hmotnostPolozekCelkem = 0;

			bModified = false;									// data jsou cista

			// Cleanup and loading run in one transaction; any early return or exception leaves it
			// unmarked, so `endTransaction` in finally rolls it back.
			DBase.db.beginTransaction();
			DBase.db.execSQL("DELETE FROM TmpBal"); 			// vycistim tabulku s polozkami baleni

			//region vycistim data z predchoziho editu
			if (GM.isGuidValid(oldBalPrefix)) {
				// smazu ostatni baleni s cislem boxu
				DBase.db.execSQL("DELETE FROM ExpediceBaleni WHERE ID <> ? AND ID <> ? AND CisloBoxu IS NOT NULL AND LENGTH(CisloBoxu)>0",
						new Object[] { oldBalPrefix, docID == null ? oldBalPrefix : docID });
				// smazu osirele doklady a jejich polozky
				String sql = String.format("DELETE FROM Doklad WHERE TypDokladu = %d AND ID NOT IN (SELECT ID FROM ExpediceBaleni)", 16);
				// Each of these deletes depends on the delete before it.
				DBase.db.execSQL(sql);
				sql = "DELETE FROM DokladPolozkaDPH WHERE Doklad NOT IN (SELECT ID FROM Doklad)";
				DBase.db.execSQL(sql);
				sql = "DELETE FROM DokladPolozka WHERE Doklad NOT IN (SELECT ID FROM Doklad)";
				DBase.db.execSQL(sql);
				sql = "DELETE FROM DokladPolozkaDetail WHERE Polozka NOT IN (SELECT ID FROM DokladPolozka)";
				DBase.db.execSQL(sql);
				sql = "DELETE FROM DokladBalik WHERE Doklad NOT IN (SELECT ID FROM Doklad)";
				DBase.db.execSQL(sql);
				sql = "DELETE FROM DokladBalikDetail WHERE Balik NOT IN (SELECT ID FROM DokladBalik)";
				DBase.db.execSQL(sql);
			}// if oldBalPrefix

			//endregion
			//region novy zaznam, nebo nacitam editovany
			if (docID != null) {
				// Fills the header and puts the document's packages into `arrPack`; their details
				// are added by the query below.
				hdrData.load(docID, arrPack);
				if (! hdrData.isValid()) {
					GM.ShowErrorAndFinish(ActExpBal.this, String.format("Internal ERROR: invalid document required (%s)", docID));
					return false;
				}// if !isValid
				// The menu-source settings (package printing, number-prefix pattern) come from the
				// "fromMenu" extra and drive the finish chain.
				hdrData.fromMenu.load(getIntent().getStringExtra("fromMenu"));
			}// if docID

			// A document that was already uploaded opens read-only.
			bReadOnly = hdrData.uploaded;

			if (hdrData.isValid()) {
				// nactu jiz hotova baleni
				String sql = String.format(
						"SELECT B.*, D.Artikl, D.Mnozstvi, D.Polozka, P.CenaCelkem AS PolCena, P.Mnozstvi AS PolQty " +
								"FROM DokladBalik B INNER JOIN DokladBalikDetail D ON (D.Balik = B.ID AND B.Doklad = '%s') LEFT OUTER JOIN DokladPolozka AS P ON (P.ID = D.Polozka) " +
								"ORDER BY B.ID", hdrData.id);
				// Rows come ordered by package ID, so consecutive rows of one package reuse the
				// package found last time and the linear search in `arrPack` runs only when the ID
				// changes.
				cursor = DBase.db.rawQuery(sql, null);
				cursor.moveToFirst();
				ODokladBalik balik = null;
				while (!cursor.isAfterLast()) {
					String id = DBase.getString(cursor, "ID");
					if (balik == null || !balik.id.equalsIgnoreCase(id)) {
						balik = null;
						for (int i = 0; i < arrPack.size(); i++) {
							if (arrPack.get(i).id.equalsIgnoreCase(id)) {
								balik = arrPack.get(i);
								break;
							}// if
						}// for i
						// Detail rows of a package that `load` did not put into `arrPack` are
						// skipped.
						if (balik == null) {
							cursor.moveToNext();
							continue;
						}// if
					}// if

					ODokladBalikDetail dpd = new ODokladBalikDetail();
					dpd.docPolID    = DBase.getString   (cursor, "Polozka");
					dpd.artiklID    = DBase.getString   (cursor, "Artikl");
					dpd.mnozstvi    = DBase.getDouble   (cursor, "Mnozstvi");
					dpd.cenaCelkem  = DBase.getDouble   (cursor, "PolCena");
					balik.mapDetails.put(dpd.docPolID, dpd);

					double polStav = DBase.getDouble   (cursor, "PolQty");
					// A package holding only part of a line gets a proportional share of the line
					// price. Example: line of 10 pcs costing 200 with 4 pcs in this package gives
					// 4 * 200 / 10 = 80.
					if (dpd.mnozstvi != polStav)
						dpd.cenaCelkem = GM.round(dpd.mnozstvi * dpd.cenaCelkem / polStav, 2);

					// ulozeni polozek v baleni do pracovni tabulky
					dpd.saveToTempTable(balik);

					cursor.moveToNext();
				}// while

				cursor.close();

				// info
				hmotnostPolozekCelkem = 0;
				// Sums quantity times article weight over all document lines, whether packed or
				// not; lines whose article is missing drop out through the inner join.
				sql = String.format("SELECT DP.Mnozstvi, A.Hmotnost FROM DokladPolozka AS DP INNER JOIN Artikl AS A ON (A.ID = DP.Artikl) WHERE DP.Doklad = '%s'", hdrData.id);
				cursor = DBase.db.rawQuery(sql, null);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					double dpMnozstvi = DBase.getDouble(cursor, 0);			// qty
					double aHmotnost = DBase.getDouble(cursor, 1);			// weight
					hmotnostPolozekCelkem += dpMnozstvi * aHmotnost;
					cursor.moveToNext();
				}// while
				cursor.close();
				hmotnostPolozekCelkem = GM.round(hmotnostPolozekCelkem, 4);

				// Package-printing menus always use the SSCC series. Otherwise the first available
				// series is used, and "-" marks that none is needed.
				if (hdrData.fromMenu.tisknoutBaliky)
					radaBaliku.kod = "SSCC";

				else {
					ArrayList<OCiselnaRadaBaliku> arrBaliky = hdrData.getAvailRadaBaliku(ActExpBal.this);
					if (arrBaliky != null && arrBaliky.size() > 0)
						radaBaliku.copyFrom(arrBaliky.get(0));

					if (TextUtils.isEmpty(radaBaliku.kod))
						radaBaliku.kod = "-";			// aby bylo jasne, ze neni potreba mit
				}// if
			}// if isValid

			// Marks the transaction for commit only after everything above succeeded.
			DBase.db.setTransactionSuccessful();

			//endregion
			// obnovim UI
			if (list != null) {
				((HeaderListArrayAdapter)list.getListView().getAdapter()).notifyDataSetChanged();
				// The list exists only after the first `setUI`; when `init` is called later (box
				// download, reset after finishing), the visible UI is refreshed here.
				updateTitle();
				updateStatus(true);
			}// if list

			return true;
		} catch (Exception e) {
			GM.ShowErrorAndFinish(ActExpBal.this, e, R.string.errDataSave);
			return false;
		} finally {
			// Cleanup runs on every path, including the early `return false` after an invalid
			// document.
			try {	if (DBase.db.inTransaction()) DBase.db.endTransaction();	} catch (Exception ignored) {}
			if (cursor != null)
				try {	if (!cursor.isClosed()) cursor.close();		} catch (Exception ignored) {}
		}// finally
	}// init

	/** Nacte balik z AX */
	private void onLoadPickBal(final String boxNo) {
		// An empty box number just re-arms the scanner. A first box loads directly. Replacing an
		// already loaded document needs confirmation through the online cancel dialog; declining
		// only re-enables editing.
		if (TextUtils.isEmpty(boxNo))
			enableSCANNER(true);
		// prepisu existujici ?
		else if (!hdrData.isValid())
			loadPickBal(boxNo);
		else
			ShowDialogScanOK(new DlgCancelOnline(ActExpBal.this, 14, R.string.msgOverrideBaleni, hdrData.id, new GM.FinishListener() {
				@Override
				public void onFinished(boolean modalResult) {
					if (modalResult)
						loadPickBal(boxNo);
					else
						enableEDIT(true);
				}// onFinished
			}));
	}// onLoadPickBal

	/** Stahne doklad baleni podle cisla boxu, pak zobrazi novy balik nebo dokonci */
	private void loadPickBal(String boxNo) {
		// The download result carries the new document ID, which `init` loads; `bModified` is set
		// so the header is saved even if no package changes.
		CoCommunication.downloadPickBal(this, boxNo, new CoCommunication.CommResultListener() {
			@Override
			public void onResult(boolean modalResult, Bundle data) {
				if (modalResult && init(data.getString("docID"))) {
					bModified = true;				// ulozim hlavicku

					// hotove ?
					if (hdrData.fromMenu.vzorPrefixVyhovuje(hdrData.cisloDokladu))
						onFinishAsynch(1);
					else
						editBalik(null);		// novy

				} else
					enableEDIT(true);
			}// onResult
		});
	}// loadPickBal

	/** Enable/Disable vstupu */
	@Override
	protected void enableEDIT(boolean enabled) {
		// Also blocks the add button and box input while a dialog, download or package editor is
		// in progress.
		super.enableEDIT(enabled);

		if (btnAddPack != null)	 btnAddPack.setEnabled(enabled);
		if (etBoxNo != null) 	 etBoxNo.setEnabled(enabled);
	}// enableEDIT

	/** Enable/Disable scanneru */
	@Override
	protected void enableSCANNER(boolean enabled) {
		// set flag
		super.enableSCANNER(enabled);
		// The box field follows the scanner state, so no box can be typed while a scan is being
		// handled.
		if (etBoxNo != null) 	 	etBoxNo.setEnabled(enabled);
	}// enableSCANNER

	//region UI handlers
	@Override protected void onBarCode(String code) {
		// Scans are used only as box numbers in online mode; offline a scan is ignored and the
		// scanner is re-armed.
		if (ONLINE_MODE && etBoxNo != null) {
			etBoxNo.setText(code);
			onLoadPickBal(code);
		} else
			enableSCANNER(true);
	}// onBarCode

	//endregion

	/** Aktualizuje titulek okna */
	private void updateTitle() {
		// Example: document "EX123" gives "<package title> - EX123"; without a number only the
		// plain title is shown.
		if (!TextUtils.isEmpty(hdrData.cisloDokladu))
			setTitle(String.format("%s - %s", getString(R.string.titlePackage), hdrData.cisloDokladu));
		else
			setTitle(R.string.titlePackage);
	}

	/** Vrati string s info o rade baliku a hmotnosti */
	private String getPrepravaInfo() {
		// Gives "<series code> / <weight> [kg]", or an empty string when the series is invalid and
		// the weight is zero; callers hide the shipment row when it is empty.
		if (!radaBaliku.isValid() && hmotnostPolozekCelkem == 0) return "";
		return String.format("%s / %s [kg]", radaBaliku.kod, GM.formatQty(hmotnostPolozekCelkem, 0, 3));
	}// getPrepravaInfo

	/** Aktualizuj UI okna. */
	private void updateStatus() 		{ updateStatus(false); }
	/**
	 * `all` also refreshes the header info, shipment and note rows. The package count is refreshed
	 * on every call, because adding, copying and deleting packages change only that.
	 */
	private void updateStatus(boolean all) {
		if (all) {
			// info
			if (tvInfo != null) {
				String s = hdrData.getBaleniInfo();
				tvInfo.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
				tvInfo.setText(s);
			}// if tvInfo

			// prepravni data
			if (tvPreprava != null) {
				String shipment = getPrepravaInfo();
				findViewById(R.id.row2).setVisibility(TextUtils.isEmpty(shipment) ? View.GONE : View.VISIBLE);
				tvPreprava.setText(shipment);
			}// if tvPreprava

			// pozn.
			if (tvNote != null) {
				tvNote.setVisibility(TextUtils.isEmpty(hdrData.poznamka) ? View.GONE : View.VISIBLE);
				tvNote.setText(hdrData.poznamka);
			}// if tvNote

		}// if all

		// pocet baleni
		if (tvPackCnt != null) tvPackCnt.setText(String.format("%d", arrPack.size()));
	}// updateStatus

	/** Zjisti, zda je zabaleno cele mnozstvi dokladu */
	private boolean isAllPacked()  {
		// Compares totals only, not line by line. The document quantity comes from
		// `ODoklad.getQtyToPack`, and the packed quantity is the sum of all package details, both
		// rounded to 2 decimals: 10 wanted and 9.999 packed round to 10.00 and count as packed. A
		// database error counts as not packed.
		try {
			// zjistim, kolik v dokladu ma byt
			double docQty = ODoklad.getQtyToPack(hdrData.id);

			// zjistim, kolik aktualne uz zabaleno
			double tmpQty = 0;
			for (int docIdx = 0; docIdx < arrPack.size(); docIdx++)
				for (ODokladBalikDetail item : arrPack.get(docIdx).mapDetails.values())
					tmpQty += item.mnozstvi;

			return GM.round(docQty, 2) == GM.round(tmpQty, 2);
		} catch (Exception e) {
			GM.ShowError(ActExpBal.this, R.string.errDbRead);
			return false;
		}//try
	}// isAllPacked

	/** Zobrazi okno s detailem baleni
	 * @param dokladBalik null pro nove
	 */
	private void editBalik(ODokladBalik dokladBalik) {
		// Editing is disabled while the package editor is open; `onActivityResult` re-enables it
		// in its finally block.
		if (!isEDITEnabled()) return;
		enableEDIT(false);

		if (dokladBalik == null) {		// novy
			// A new package is refused in read-only mode or without a loaded document. If
			// everything is already packed, the request becomes `onOK`. Otherwise the next package
			// is created with `arrPack.size()` as its sequence.
			if (bReadOnly) { enableEDIT(true); return; }
			if (!hdrData.isValid() ) { GM.ShowError (ActExpBal.this, R.string.errLoadBaleni); enableEDIT(true); }

			else if (isAllPacked()) onOK();		// vse zabaleno, rovnou ukoncim
			else {
				dokladBalik = new ODokladBalik();
				dokladBalik.initNew(hdrData.id, arrPack.size());
			}// if
		}// if add

		if (dokladBalik != null) {
			// The current document ID is set on every package before it is passed on, existing
			// packages included.
			dokladBalik.dokladID = hdrData.id;

			// otevru editor baleni
			Intent intent = new Intent(ActExpBal.this, ActBalik.class);
			dokladBalik.toIntent(intent);
			// The editor receives the same info, shipment and note texts this screen shows. It is
			// read-only after a failed upload, so the saved packages cannot change before the
			// upload is retried.
			intent.putExtra("infoEx", hdrData.getBaleniInfo());
			intent.putExtra("shipment", getPrepravaInfo());
			intent.putExtra("note", hdrData.poznamka);
			intent.putExtra("readOnly", bReadOnly || afterFailedUpload);
			// Results come back in `onActivityResult`; the edited package's details are in TmpBal,
			// not in the returned intent.
			startActivityForResult (intent, 0);

		}// if
	}// editBalik

	/** Obsluhuje vytvoreni kopii baleni */
	private void copyBalik (ODokladBalik dokladBalik) {
		// dialog s poctem kopii
		DlgExpBalCopy.OKListener listener = new DlgExpBalCopy.OKListener() {
			@Override
			public void onOK(int copyCount) {
				// The chosen number of copies is passed to the overload that builds them.
				copyBalik(dokladBalik, copyCount);
			}
		};

		new DlgExpBalCopy(ActExpBal.this, listener).show();
	}// copyBalik

	/**
	 * Builds copies only from the quantity still unpacked. For each document line the remaining
	 * amount is its quantity minus what all packages already hold. Each copy takes the source
	 * package's quantities from that remainder.
	 */
	private void copyBalik(ODokladBalik dokladBalik, int copyCount) {
		HashMap<String, Double> mapDoc = new HashMap<>();	// polozky v dokl.
		Cursor cursor = null;
		try {
			// snimek cele skladby dokladu
			String sql = String.format("SELECT ID, Mnozstvi FROM DokladPolozka WHERE Doklad = '%s'", hdrData.id);
			cursor = DBase.db.rawQuery(sql, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				mapDoc.put(
						DBase.getString(cursor, "ID"),
						DBase.getDouble(cursor, "Mnozstvi")
				);// put
				cursor.moveToNext();
			}// while
			cursor.close();

			// snimek zbyvajiciho mnozstvi
			for (ODokladBalik doc : arrPack) {
				for (String id : doc.mapDetails.keySet()) {
					if (mapDoc.containsKey(id))
						mapDoc.put(id, mapDoc.get(id) - doc.mapDetails.get(id).mnozstvi);	// zbyvajici mnozstvi
				}//for				a ze vsech polozek
			}// for doc

			// dle zbyvajiciho mnozstvi vytvoreni pozadovany pocet kopii
			for (int copyIdx=0; copyIdx < copyCount; copyIdx++) {
				ODokladBalik baleni = new ODokladBalik();
				baleni.initNew(hdrData.id, arrPack.size());

				for (String id : dokladBalik.mapDetails.keySet()) {
					ODokladBalikDetail src = dokladBalik.mapDetails.get(id);

					// je dost zbyvajiciho mnozstvi ?
					if (mapDoc.containsKey(id) && (mapDoc.get(id) >= src.mnozstvi)) {
						ODokladBalikDetail item = new ODokladBalikDetail();
						item.docPolID = src.docPolID;
						item.artiklID = src.artiklID;
						item.mnozstvi = src.mnozstvi;
						item.cenaCelkem 	= src.cenaCelkem;
						baleni.mapDetails.put(item.docPolID, item);

						// aktualizuji zbyvajici mnozstvi
						mapDoc.put(id, mapDoc.get(id) - src.mnozstvi);
					} else {
						// A copy that fails midway is never added to `arrPack` or TmpBal, because
						// both happen only after every detail fits.
						GM.ShowError(ActExpBal.this, String.format("Nedostatek množtví pro vytvoření kopie č.%d\n\nArtikl: %s\nDostupné: %s\nPožadováno: %s",
								copyIdx + 1,
								new OArtikl(src.artiklID).nazev,
								GM.formatQty(mapDoc.get(id)),
								GM.formatQty(src.mnozstvi)
						));
						return;
					}// if find

				}// for items

				// aktualizuji pracovni tabulku
				for (ODokladBalikDetail item : baleni.mapDetails.values())
					item.saveToTempTable(baleni);

				// pridam do seznamu aktivnich baleni
				arrPack.add(baleni);
			}// for copyIdx

		} catch (Exception e) {
			GM.ShowError(ActExpBal.this, e, R.string.errDbRead);
		} finally {
			if (cursor != null)
				try {	if (! cursor.isClosed()) cursor.close();		} catch (Exception e) {	}

			((HeaderListArrayAdapter)list.getListView().getAdapter()).notifyDataSetChanged();
			updateStatus();
			bModified = true;

			// jsou vsechna baleni
			if (isAllPacked()) 		 btnAddPack.setText(R.string.labelFinish);
		}// try
	}// copyBalik

	/** Aktualizuje seznam podle editace zaznamu v pracovni tabulce */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Read-only mode and an editor closed without data change nothing; editing is still
			// re-enabled in the outer finally.
			if (bReadOnly || data == null) return;		// odchod bez zmeny
			Cursor cursor = null;
			try {
				// ID baleni, ktere aktualizuji v liste
				String baleniTmpID =  data.getStringExtra("ID");

				// nactu vsechny aktualni IDs packs, editovany balik vynecham
				HashMap<String, Integer> mapPack = new HashMap<String, Integer>();
				// Packages other than the edited one are kept as they are and listed in `mapPack`
				// by lower-case ID, so their TmpBal rows are skipped. The edited package loses its
				// details here, and they are read back from TmpBal.
				for (int i = 0; i < arrPack.size(); i++)
					if (arrPack.get(i).tmpID.equalsIgnoreCase(baleniTmpID))
						arrPack.get(i).mapDetails.clear();	// zadnou polozku
					else
						mapPack.put(arrPack.get(i).tmpID.toLowerCase(),  0);

				// ze zbylych zaznamu sestavim seznam
				String tmpPackID = "";				//  pack ID
				ODokladBalikDetail newItem = null;		// nova polozka
				ODokladBalik 	ittPack = null;
				String sql =
						"SELECT TmpBal.*, P.CenaCelkem AS PolCena, P.Mnozstvi AS PolQty FROM TmpBal "
								+ "LEFT OUTER JOIN DokladPolozka AS P ON (P.ID = TmpBal.Polozka) "
								+ "ORDER BY CAST(TmpBal.Cislo as INTEGER), TmpBal.Balik";
				cursor = DBase.db.rawQuery(sql, null);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String packID = DBase.getString(cursor, "Balik").toLowerCase();
					// `tmpPackID` holds the package of the previous row, so the search in
					// `arrPack` runs once per package and not once per row.
					if (!mapPack.containsKey(packID)) {
						if (!packID.equalsIgnoreCase(tmpPackID)) {
							ittPack = null;
							for (int i = 0; i < arrPack.size(); i++)
								if (arrPack.get(i).tmpID.equalsIgnoreCase(packID)) {
									ittPack = arrPack.get(i);
									break;
								}// if
							tmpPackID = packID;
						}// if tmpPackID

						// A TmpBal package that is not in the list yet is new and is appended
						// here.
						if (ittPack == null) {
							ittPack = new ODokladBalik();
							ittPack.dokladID = hdrData.id;
							ittPack.tmpID = packID;
							ittPack.cislo = DBase.getString(cursor, "Cislo");
							arrPack.add(ittPack);
						}// if ittPack
						newItem = new ODokladBalikDetail();
						newItem.docPolID 	= DBase.getString	(cursor, "Polozka");
						newItem.artiklID 	= DBase.getString	(cursor, "Artikl");
						newItem.mnozstvi	= DBase.getDouble	(cursor, "Mnozstvi");
						newItem.cenaCelkem 	= DBase.getDouble	(cursor, "PolCena");
						ittPack.mapDetails.put(newItem.docPolID, newItem);

						// zabalena jen cast polozky, musim upravit cenu celkem
						double polStav = DBase.getDouble   (cursor, "PolQty");
						// Same proportional price as in `init`: a part-packed line gets quantity /
						// line quantity of its total price.
						if (newItem.mnozstvi != polStav)
							newItem.cenaCelkem = GM.round(newItem.mnozstvi * newItem.cenaCelkem / polStav, 2);

					}// if !mapPack
					cursor.moveToNext();
				}// while cursor
				cursor.close();
			} finally {
				if (cursor != null)
					try {	if (! cursor.isClosed()) cursor.close();		} catch (Exception e) {	}

				((HeaderListArrayAdapter)list.getListView().getAdapter()).notifyDataSetChanged();
			}// try

			updateStatus();
			bModified = true;

			// When everything is packed, the screen moves on to confirmation by itself. The
			// editor's "okFromScan" flag tells `onOK` to skip the dialog, and it is reset right
			// after.
			if (isAllPacked()) {
				btnAddPack.setText(R.string.labelFinish);
				// !! tady okno zavru
				okFromScan = data.getBooleanExtra("okFromScan", false);
				onOK();
				okFromScan = false;

			} else btnAddPack.setText(R.string.mnuAddPack);

		} catch (Exception e) {
			GM.ShowError(ActExpBal.this, e, R.string.errDbRead);
		} finally {
			// edit byl zakazan pri otevreni editoru baleni
			if (!dlgNOEDITSCANShowing) enableEDIT(true);
		}// try
	}// onActivityResult

	//region override event handlery
	/** V readOnly rezimu rovnou zobrazi balik, jinak kontextove menu */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// While editing is allowed, a tap opens the context menu; in read-only mode or after a
		// failed upload it opens the package viewer directly.
		if ((!bReadOnly && !afterFailedUpload) || position < 0 || position >= list.getListView().getCount())
			list.getListView().showContextMenuForChild(view);
		else {
			try {
				ODokladBalik dokladBalik = (ODokladBalik) list.getListView().getItemAtPosition(position);
				editBalik(dokladBalik);
			} catch (Exception e) {
				GM.ShowError (ActExpBal.this, e.getMessage());
			}// try
		}// if
	}// onItemClick

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.expbal, menu);
		// Read-only mode and a failed upload leave only a view entry.
		if (bReadOnly || afterFailedUpload) {
			menu.findItem(R.id.mnuEdit).setTitle(R.string.mnuView);
			menu.removeItem(R.id.mnuAdd);
			menu.removeItem(R.id.mnuCopy);
			menu.removeItem(R.id.mnuDelete);
		}// if
	}// onCreateContextMenu

	@Override public boolean onContextItemSelected(MenuItem item) {
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Positions outside the list fall through to the default handler.
			if (info.position >= 0 && info.position < list.getListView().getCount()) {
				ODokladBalik dokladBalik = (ODokladBalik) list.getListView().getItemAtPosition(info.position);

				switch (item.getItemId()) {
					case R.id.mnuEdit:
						editBalik(dokladBalik);
						break;

					case R.id.mnuAdd:
						// Add and delete repeat the read-only check, because the menu entries are
						// removed only when the menu is created.
						if (!bReadOnly && !afterFailedUpload) editBalik(null);
						break;

					case R.id.mnuCopy:
						copyBalik(dokladBalik);
						break;

					case R.id.mnuDelete:
						if (!bReadOnly && !afterFailedUpload) {
							((HeaderListArrayAdapter)list.getListView().getAdapter()).remove(dokladBalik);
							// Removes the package from the list and its rows from TmpBal;
							// otherwise the next rebuild in `onActivityResult` would bring it
							// back.
							DBase.db.execSQL(String.format("DELETE FROM TmpBal WHERE Balik = '%s'", dokladBalik.tmpID));
							// vyresetuji i button
							btnAddPack.setText(R.string.mnuAddPack);
							bModified = true;
							updateStatus();
						}// if
						break;

					default:
						GM.ShowInfo(ActExpBal.this, R.string.msgActionNotImplemented);
				}// switch mnuSelected

				return true;
			}// if position
		} catch (Exception e) {
			GM.ShowError(ActExpBal.this, e, R.string.errDbRead);
			return false;
		}

		return super.onContextItemSelected(item);
	}// onContextItemSelected

	/** Vytvori volby options menu
	 * @param menu menu
	 * @return vzdy true
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.expbaloption, menu);
		// Adding is hidden only for read-only documents; a failed upload still shows it, but
		// `editBalik` enforces its own checks.
		if (bReadOnly) menu.removeItem(R.id.mnuAdd);
		return true;
	}// onCreateOptionsMenu

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.mnuAdd:
				if (!bReadOnly) editBalik(null);
				break;

			case R.id.mnuSetupHdr:
				// Opens the column setup of the list.
				list.setupHeader();
				break;

			default:
				return super.onOptionsItemSelected(item);
		}// switch item

		return true;
	}// onOptionsItemSelected

	/** Vrati string pro kolonky daneho sloupce podle urcene mapy */
	@Override
	public String onGetValue(TextView tv, Object data, ColumnMapping map) {
		String result = "";
		ODokladBalik dokladBalik = (ODokladBalik) data;

		// The column is picked by its label resource, as set in `setUI`.
		switch (map.displayNameId) {
			case R.string.labelPackNo: 	result = dokladBalik.cislo; 	break;
			case R.string.labelLineCnt: result = String.format("%d", dokladBalik.mapDetails.size()); break;

			// The unit column adds up the package's detail quantities with no weight factor; for
			// example details of 2 and 3.5 show 5.5.
			case R.string.labelMJ :
				double weight = 0;

				for (ODokladBalikDetail dpd : dokladBalik.mapDetails.values()) {
					double qty = dpd.mnozstvi;
					weight += qty;
				}// for dpd

				result = GM.formatQty(weight);
				break;
		}// switch

		return result;
	}// onGetValue
	//endregion

	/** Zruseni editace, pri zmenach se zepta */
	@Override
	protected void onCancel()  {
		// bez zmen rovnou zavru okno
		if (bReadOnly || !bModified)
			super.onCancel();
		else {
			// Offline, changes are discarded after a simple question. Online with a loaded
			// document, a cancel dialog for that document must confirm first (test mode closes
			// anyway). Online with nothing loaded, nothing happens.
			if (!ONLINE_MODE)
				GM.ShowQuestion(ActExpBal.this, R.string.msgCancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActExpBal.super.onCancel();
					}// onClick
				}, null);

			else if (hdrData.isValid()) {
				ShowDialogScanOK(new DlgCancelOnline(ActExpBal.this, 14, R.string.msgCancelBaleni, hdrData.id, new GM.FinishListener() {
					@Override
					public void onFinished(boolean modalResult) {
						if (modalResult || CoApp.TESTMODE)
							ActExpBal.super.onCancel();
					}// onFinished
				}), enableEDITSCANOnDismiss);

			}// if isValid
		}// if
	}// onCancel

	/** Kontrola zabaleni, potvrzeni uzivatelem a dokonceni */
	@Override
	protected void onOK() {
		// Without changes, OK just closes the screen.
		if (bReadOnly || !bModified) {
			super.onCancel();
			return;
		}// if

		// kontrola
		if (!isAllPacked())
			GM.ShowError (ActExpBal.this, R.string.errNotAllPacked);

		else {
			// zobrazim okno s potvrzenim.
			View vContent = getLayoutInflater().inflate(R.layout.docconfirm, null);
			TextView tvMsg = vContent.findViewById(R.id.tvMsg);
			tvMsg.setText(R.string.msgConfirm);

			CheckBox chbUploadOnSave = vContent.findViewById(R.id.chbUploadOnSave);
			chbUploadOnSave.setChecked(CoApp.uploadOnSave);

			// The upload checkbox is hidden when online upload is turned off outside online mode.
			// It is forced on and locked in online mode or with automatic upload.
			if (!CoApp.enableOnLineUpload && !ONLINE_MODE)
				chbUploadOnSave.setVisibility(View.GONE);
			else if (ONLINE_MODE || CoApp.autoUpload) {
				chbUploadOnSave.setEnabled(false);
				chbUploadOnSave.setChecked(true);
			}// if

			// potvrzeno skenem, bez dialogu
			if (okFromScan)
				onFinishAsynch(afterFailedUpload ? 2 : 1);

			else ShowDialogScanOK(new AlertDialog.Builder(ActExpBal.this)
					.setIcon(R.drawable.ic_dialog_question)
					.setTitle(R.string.app_name)
					.setCancelable(true)
					.setView(vContent)
					.setNegativeButton(R.string.labelCancel, null)
					.setPositiveButton(R.string.labelOk, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ClearDissmissOnDialogScanOK(dialog);

							// chci upload po ulozeni ?
							CheckBox chbUploadOnSave = vContent.findViewById(R.id.chbUploadOnSave);
							// Only the dialog path stores the checkbox choice, which step 4 then
							// reads.
							CoApp.setUploadOnSave(chbUploadOnSave.isChecked());

							onFinishAsynch(afterFailedUpload ? 2 : 1);
						}// onClick
					}).create(), enableEDITSCANOnDismiss);
		}// if isAllPacked
	}// onOK


	/**
	 * Step machine: each case either waits on a dialog or a server call whose callback calls this
	 * method with a later step, or falls through to the next case. Steps: 1 checks, 2 package
	 * numbers or package data, 3 saving, 4 upload, 5 printing, 6 reset or close.
	 */
	private void onFinishAsynch(int step) {
		boolean tisknoutBaliky = hdrData.fromMenu.tisknoutBaliky;
		boolean vzorPrefixVyhovuje = hdrData.fromMenu.vzorPrefixVyhovuje(hdrData.cisloDokladu);

		switch (step) {
			//region step 1 : kontroly
			case 1 :
				// A document with no packages may finish only when its number matches the menu's
				// prefix pattern.
				if (arrPack.size() == 0 && !vzorPrefixVyhovuje) {
					GM.ShowError(ActExpBal.this, "Internal ERROR: No data to finish!");
					return;
				}// if

				//region SSCC / cisla baleni
				if (tisknoutBaliky || CoApp.expBalTisknoutBaliky) {
					// pocet baliku bez cisla
					int cntEmpty = 0;
					for (int i = 0; i < arrPack.size(); i++) {
						ODokladBalik doc = arrPack.get(i);
						// A package counts as unnumbered when it has no valid series ID and, in
						// SSCC mode, also lacks an 18-character number. Example in SSCC mode: a
						// number of length 18 counts as numbered even without a series ID.
						if (!GM.isGuidValid(doc.ciselnaRadaID) && (!tisknoutBaliky || doc.cislo == null || doc.cislo.length() != 18))
							cntEmpty++;
					}// for i

					// When at least one package already has a number, the user chooses between
					// regenerating all numbers (clearing them) or keeping them; both answers
					// continue at step 2. With no packages the count is 0, which is not less than
					// 0, so no question is asked.
					if (cntEmpty < arrPack.size()) {
						String msg = getString(tisknoutBaliky ? R.string.msgRegenSSCC : R.string.msgRegenPackNo);
						if (cntEmpty > 0) msg += "\n\n" + getString(R.string.msgOnlyNew);

						GM.ShowQuestion(this, msg, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ClearDissmissOnDialogScanOK(dialog);

								// pozaduji regen
								for (int i = 0; i < arrPack.size(); i++) {
									ODokladBalik doc = arrPack.get(i);
									doc.ciselnaRadaID = "";
									doc.cislo		= "";
								}// for i

								onFinishAsynch(2);

							}// onClick
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// ponecham stavajici cisla
								onFinishAsynch(2);
							}
						});
						return;

					}// if cntEmpty

					// Without SSCC printing the delivery country must have a valid code; if not,
					// the user must confirm, and declining stops the chain.
					if (!tisknoutBaliky) {
						SingleAddress addr = hdrData.getDodAddr();

						if (!addr.kodStatu.isValid()) {
							GM.ShowQuestion(ActExpBal.this, String.format("%s\n(%s)", getString(R.string.msgConfirmNoPackISO), addr.kodStatu.ISO2), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ClearDissmissOnDialogScanOK(dialog);
									onFinishAsynch(2);
								}// onClick
							}, null);
							return;
						}// if
					}// if
				}// if tisknoutBaliky
				//endregion
				// fall through

			//region step 2 : cisla baliku
			case 2 : {
				int cntEmpty = 0;
				// Recounted because step 1 may just have cleared all numbers.
				if (arrPack.size() > 0 && (tisknoutBaliky || CoApp.expBalTisknoutBaliky)) {
					for (int i = 0; i < arrPack.size(); i++) {
						ODokladBalik doc = arrPack.get(i);
						if (!GM.isGuidValid(doc.ciselnaRadaID) && (!tisknoutBaliky || doc.cislo == null || doc.cislo.length() != 18))
							cntEmpty++;
					}// for i
				}// if

				// Numbers are assigned only when some package lacks one or the document matches
				// the prefix pattern; otherwise this step falls through to saving.
				if (cntEmpty > 0 || vzorPrefixVyhovuje) {
					if (tisknoutBaliky) {
						CoCommunication.CommResultListener listener = new CoCommunication.CommResultListener() {
							// A failed number request can still be saved without numbers after
							// confirmation.
							@Override public void onResult(boolean modalResult, Bundle data) {
								if (modalResult)
									onFinishAsynch(3);
								else
									GM.ShowQuestion(ActExpBal.this, R.string.msgConfirmNoPack, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											ClearDissmissOnDialogScanOK(dialog);
											onFinishAsynch(3);
										}// onClick
									}, null);
							}// onResult
						};

						// necham vygenerovat cisla baliku
						CoCommunication.createPackNumbers(ActExpBal.this, null, hdrData, arrPack, cntEmpty, listener);
						return;
					}// if tisknoutBaliky

					// okno s daty baliku
					GM.FinishListener onFinished = new GM.FinishListener() {
						@Override
						public void onFinished(boolean modalResult) {
							if (modalResult) {
								onFinishAsynch(3);
								dlgNOEDITSCANShowing = false;
							} else
								GM.ShowQuestion(ActExpBal.this, R.string.msgConfirmNoPack, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ClearDissmissOnDialogScanOK(dialog);
										onFinishAsynch(3);
									}// onClick
								}, null);
						}// onFinished
					};

					// Without SSCC, the package data dialog collects numbers and data; confirming
					// it continues at step 3, and cancelling asks whether to save without them.
					ShowDialogScanOK(new DlgPackageData(ActExpBal.this, hdrData, arrPack, hmotnostPolozekCelkem, onFinished, ""));
					return;
				}// if
			}
			//endregion
				// fall through

			//region step 3 : ulozeni do DB
			case 3 :
				// Reached directly from step 2 as well, so an empty package list is rejected again
				// here.
				if (arrPack.size() == 0) {
					GM.ShowError(ActExpBal.this, "Internal ERROR: No data to finish!");
					return;
				}// if

				// The document's stored packages are replaced as a whole. Old details and packages
				// are deleted, and each in-memory package and detail is saved again with its ID
				// blanked. Any failure rolls back the transaction and stops the chain.
				try {
					String sql;
					DBase.db.beginTransaction();

					// smazu puvodni baliky dokladu
					sql = String.format("DELETE FROM DokladBalikDetail WHERE Balik IN (SELECT ID FROM DokladBalik WHERE Doklad = '%s')", hdrData.id);
					DBase.db.execSQL(sql);
					sql = String.format("DELETE FROM DokladBalik WHERE Doklad = '%s'", hdrData.id);
					DBase.db.execSQL(sql);

					// ulozim baliky znovu
					for (ODokladBalik doc: arrPack) {
						doc.id = "";
						doc.save(hdrData);

						for (ODokladBalikDetail item : doc.mapDetails.values()) {
							item.id = "";
							item.save(doc);
						}// for item
					}// for doc

					//region aktualizuji hlavicku
					hdrData.vystavilID = CoApp.user.id;
					// The header is stamped with the current user and time before it is saved.
					hdrData.datumVytvoreni.setTimeInMillis(System.currentTimeMillis());

					hdrData.save();

					// nastavim priznak na novy doklad
					sql = String.format("UPDATE ExpediceBaleni SET NewOrEdited = 1 WHERE ID = '%s'", hdrData.id);
					// Flags the packing record as new or edited.
					DBase.db.execSQL(sql);
					//endregion

					DBase.db.setTransactionSuccessful();

				} catch (Exception e) {
					GM.ShowError(ActExpBal.this, e, R.string.errDocSave);
					return;
				} finally {
					try {	if (DBase.db.inTransaction()) DBase.db.endTransaction();	} catch (Exception e) {	}
				}// try
			//endregion
				// fall through

			//region step 4 : upload
			case 4 :
				// Online mode always uploads; offline only when online upload is enabled and
				// upload-on-save is chosen. Otherwise this falls through to printing.
				if (ONLINE_MODE || (CoApp.enableOnLineUpload && CoApp.uploadOnSave)) {
					CoCommunication.uploadDocument(ActExpBal.this, hdrData.typDokladu, hdrData.id, new CoCommunication.CommResultListener() {
						@Override public void onResult(boolean modalResult, Bundle data) {
							// Online, a failed upload stops here with editing re-enabled, so OK
							// can retry from step 2. Offline, printing and closing go ahead
							// anyway.
							afterFailedUpload = !modalResult;
							if (ONLINE_MODE && !modalResult)
								enableEDIT(true);
							else
								// pokracuji tiskem
								onFinishAsynch(5);
						}// onResult
					});
					return;
				}// if
			//endregion
				// fall through

			//region step 5 : tisk
			case 5 :
				// Printing is attempted, and step 6 follows whatever the print result.
				CoPrint.tryPrintDoc(ActExpBal.this, hdrData.typDokladu, hdrData.id, new GM.FinishListener() {
					@Override
					public void onFinished(boolean modalResult) {
						onFinishAsynch(6);
					}
				});
				break;
			//endregion

			//region step 6 : v ONLINE modu pripravim dalsi balik, jinak zavru okno
			case 6 :
				// Online, the box field is cleared and `init(null)` drops the just-finished
				// packing record's neighbours and resets state, so the next box can be scanned.
				// Offline the screen closes normally.
				if (ONLINE_MODE) {
					if (etBoxNo != null) etBoxNo.setText("");
					init(null);
					enableEDIT(true);

					dlgNOEDITSCANShowing = false;

				} else
					// zavru okno normalne
					super.onOK();
				break;
			//endregion

			default:
				break;
		}// switch step
	}// onFinishAsynch

}// ActExpBal (cz.zenrario.mobiles5)
