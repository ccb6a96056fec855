/*
 * Runs a scan-driven pickup screen over the PickupDokladPolozka rows that have no DatumPickup yet,
 * showing one line at a time. init loads the pickup and its open lines into arrLine, and setCurPos
 * displays the line at curPos, skipping lines already stamped in this session. onBarCode matches
 * scans against the shown line and builds up scanLine; the Next button checks scanLine against the
 * line and saveCurLine stores the outcome. Stepping past the end calls onFinish, which saves
 * everything in one transaction and then either finishes (upload and print, or the packaging
 * screen in OP mode) or goes round again over the lines not yet done.
 */
package cz.zenrario.mobiles5;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Shared state: curPos indexes arrLine, and scanLine holds what has been scanned or entered for
 * that one line; every move through setCurPos resets scanLine and qtyIncrement.
 */
public class ActExpPickup extends HeaderActivity {

	/**
	 * Highest Poradi already stored, read in init; saveCurLine pre-increments it for lines whose
	 * poradi is not positive, so new numbers continue above the stored maximum.
	 */
	private int maxPoradi = 0;
	
	/**
	 * Index into arrLine of the displayed line. Handlers bounds-check it because onFinish can
	 * shrink the list and setCurPos clamps it to the last index (or 0) before calling onFinish.
	 */
	private int curPos = 0;
	
	private OPickup pickup = new OPickup();
	/**
	 * Scratch record for the current line only: scanned artiklBC, skPozKod, serie and docBox, the
	 * running mnozstvi, qtyHandEdited and wghData. The Next button compares it field by field with
	 * the real line.
	 */
	private OPickupDokladPolozka scanLine = new OPickupDokladPolozka();
	/**
	 * Open lines in query order; onFinish removes the done ones when some are still undone, and
	 * the search dialog receives this same list.
	 */
	private ArrayList<OPickupDokladPolozka> arrLine = new ArrayList<OPickupDokladPolozka>();
	
	private Button btnNext;
	private Button btnSkip;
	private TableRow rowSkPos = null;
	private TableRow rowOrderDocNo = null;
	private ImageViewEx ivImage = null;
	
	private TextView tvCurArName = null;
	private TextView tvCurArZkrat = null;
	private TextView tvCurArBC = null;
	private TextView labelSerial = null;
	private TextView tvCurSerial = null;
	private TextView tvCurSkPos = null;
	private TextView tvCurBox = null;
	private TextView tvCurQty = null;
	
	private TextView tvNextArtikl = null;
	private TextView tvNextQty = null;
	private TextView tvNextSkPos = null;
	private TextView tvNextBox = null;
	
	private TextView tvOrderDocNo = null;
	
	/**
	 * Defaults only; onCreate replaces all three with the CoApp colours before any line is drawn.
	 */
	private int colorToDo = Color.RED;
	private int colorOver = Color.YELLOW;
	private int colorDone = Color.GREEN;
	
	/**
	 * Created on first search and then reused; while it is showing, onBarCode forwards parsed
	 * codes to it instead of matching the current line.
	 */
	private DlgPickupSearch dlgSearch = null;
	private DlgNumpad numPad = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the layout and rebinds every view, then redraws the line at curPos from the
		// data already in memory, without calling init again. With false, the header buttons are
		// not added a second time.
		setUI(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        // Stops at once if the database is closed. If init fails, it has already shown the error
        // and started finishing, so nothing else is set up.
        if (!DBase.isOpen()) { GM.ShowErrorAndFinish(this, R.string.appFinished); return; }
		if (!init()) return;
		enableKbScanner = true;
		
		// Colours come from application settings: to-do for fields still to scan, over for
		// quantity above tolerance, done for satisfied fields.
		colorToDo = CoApp.colorMark;
		colorOver = CoApp.colorOver;
		colorDone = CoApp.colorDone;
		
		setUI(true);
		
	}
	
	private void setUI(boolean initial) {
		
		// The image caches of the old ImageViewEx are kept so that a layout rebuild, such as after
		// rotation, hands already loaded drawables to the new view at the reassignment below.
		HashMap<Integer, Drawable> cacheResId = null;
		HashMap<String, Drawable> cacheUrl = null;
		
		if (ivImage != null) {
			cacheResId = ivImage.cacheResId;
			cacheUrl = ivImage.cacheUrl;
		}
		
		setContent(R.layout.exppickup, R.string.titlePickup);
		
		if (initial) {
			// OP mode gets a list button that opens ActExpPickupItems, forwarding the fromMenu
			// extra, and closes this screen. Other modes get a search button that shares
			// onSearchClick with the menu item.
			if (pickup.pickupOP)
				addHeaderButton(R.drawable.ic_menu_list, new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(new Intent(getApplicationContext(), ActExpPickupItems.class));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						if (getIntent().hasExtra("fromMenu"))
							intent.putExtra("fromMenu", getIntent().getStringExtra("fromMenu"));
						startActivity(intent);
						finish();
					}
				});
			else
				addHeaderButton(R.drawable.ic_action_search, onSearchClick);
		}
		
		rowSkPos = (TableRow) findViewById(R.id.rowSkPos);
		rowOrderDocNo = (TableRow) findViewById(R.id.rowOrderNo);
		
		tvCurArName = (TextView) findViewById(R.id.tvProduct);
		tvCurArName.setMovementMethod(ScrollingMovementMethod.getInstance());
		tvCurArZkrat = (TextView) findViewById(R.id.tvZkrat);
		tvCurArBC = (TextView) findViewById(R.id.tvBC);
		labelSerial = (TextView) findViewById(R.id.labelSerial);
		tvCurSerial = (TextView) findViewById(R.id.tvSerial);
		tvCurQty = (TextView) findViewById(R.id.tvQty);
		tvCurSkPos = (TextView) findViewById(R.id.tvSkPos);
		tvCurBox = (TextView) findViewById(R.id.tvBox);
		tvOrderDocNo = (TextView) findViewById(R.id.tvOrderDocNo);
		// In OP mode this row shows only artiklKatalog (see setCurPos), so a medium text size is
		// used.
		if (pickup.pickupOP) {
			tvCurArZkrat.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		}
		
		ivImage = (ImageViewEx) findViewById(R.id.ivImage);
		if (cacheResId != null)
			ivImage.cacheResId = cacheResId;
		if (cacheUrl != null)
			ivImage.cacheUrl = cacheUrl;
		
		tvNextArtikl = (TextView) findViewById(R.id.labelNextArtikl);
		tvNextArtikl.setHorizontallyScrolling(true);
		tvNextArtikl.setMovementMethod(ScrollingMovementMethod.getInstance());
		tvNextQty = (TextView) findViewById(R.id.labelNextQty);
		tvNextSkPos = (TextView) findViewById(R.id.labelNextPos);
		tvNextBox = (TextView) findViewById(R.id.labelNextBox);
		
		btnSkip = (Button) findViewById(R.id.btnSkip);
		
		// OP mode swaps the Skip button for the edit panel (delete, quantity, product). Other
		// modes hide the edit panel and keep Skip.
		if (pickup.pickupOP) {
			btnSkip.setVisibility(View.GONE);
			findViewById(R.id.btnEditDelete).setOnClickListener(onBtnClick);
			findViewById(R.id.btnEditQty).setOnClickListener(onBtnClick);
			findViewById(R.id.btnEditProd).setOnClickListener(onBtnClick);
		} else {
			findViewById(R.id.panelEdit).setVisibility(View.GONE);
			btnSkip.setOnClickListener(onBtnClick);
		}
		
		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(onBtnClick);
		
		// Paints the line at curPos; on first build this is 0, after a configuration change it is
		// the line the user was on.
		setCurPos(curPos);
		
	}

	private boolean init() {
		
		// Clears arrLine first, so every call starts from a fresh list taken from the database.
		arrLine.clear();
		Cursor cursor = null;
		try {
			pickup.load();
			if (!pickup.isValid()) {
				GM.ShowErrorAndFinish(this, "Internal ERROR: no pickup defined!");
				return false;
			}
			// The start time is stamped and saved only the first time the pickup is opened, while
			// dtZacatek is still unset.
			if (pickup.dtZacatek.getTimeInMillis() <= 0) {
				pickup.dtZacatek.setTimeInMillis(System.currentTimeMillis());
				pickup.save(false);
			}
			
			// OP mode is worked out again on every load. It is on only when the intent carries
			// fromMenu and that menu's vzorPrefix equals "OP", ignoring case.
			pickup.pickupOP = false;
			if (getIntent().hasExtra("fromMenu")) {
				OMenu menu = new OMenu(getIntent().getStringExtra("fromMenu"));
				pickup.pickupOP = "OP".equalsIgnoreCase(menu.vzorPrefix);
			}
			
			// Only lines with DatumPickup NULL are loaded, joined to their document; the
			// doc-prefixed aliases let document columns be read by name next to P.*. When
			// CoApp.pickSortDoc is set, "PD.Poradi, PD.Cislo," is put in front so lines group by
			// document; otherwise they sort by P.Poradi, SkPoziceKod, Serie.
			String sql = String.format("SELECT P.*, PD.Cislo as docCislo, PD.PrijatyDoklad as docPrijatyDoklad, "+ 
			             "PD.Box as docBox, PD.Poradi as docBoxPoradi, PD.AdrNazev as docAdrNazev, "+
					     "PD.Poznamka as docPoznamka " +
			             "FROM PickupDokladPolozka AS P "+
						 "INNER JOIN PickupDoklad PD ON (PD.ID = P.Doklad AND P.DatumPickup IS NULL) ORDER BY %s P.Poradi, P.SkPoziceKod, P.Serie", (CoApp.pickSortDoc?"PD.Poradi, PD.Cislo,":""));
			cursor = DBase.db.rawQuery(sql, null);
			// With no rows, isAfterLast is already true after moveToFirst, so the loop is skipped
			// and the size check below rejects the empty result.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				
				OPickupDokladPolozka line = new OPickupDokladPolozka(cursor);
				line.docCisloDokladu = DBase.getString(cursor, "docCislo");
				line.docPrijatyDoklad = DBase.getString(cursor, "docPrijatyDoklad");
				line.docBox = DBase.getString(cursor, "docBox");
				line.docBoxPoradi = DBase.getInt(cursor, "docBoxPoradi");
				line.docAdrNazev = DBase.getString(cursor, "docAdrNazev");
				line.docPoznamka = DBase.getString(cursor, "docPoznamka");
				
				arrLine.add(line);
				
				cursor.moveToNext();
			}
			cursor.close();
			cursor = null;
			
			// Read after the cursor is closed; gives saveCurLine its starting point for new Poradi
			// values.
			maxPoradi = OPickupDokladPolozka.getMaxPoradi();
			
			if (arrLine.size() <= 0) {
				GM.ShowErrorAndFinish(this, "Internal ERROR: no lines defined for pickup!");
				return false;
			}
		} catch (Exception err) {
			GM.ShowErrorAndFinish(this, err, R.string.errDbRead);
			return false;
		} finally {
			try {
			   if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception err) { }
		}
		
		return true;
		
	}
	
	/* --------------------------------------------------------------------------------------------------------------------------------------------
	 * Menu
	 *--------------------------------------------------------------------------------------------------------------------------------------------*/
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.exppickupoption, menu);
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.mnuSearch:
	        	onSearchClick.onClick(null);
	            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	/* --------------------------------------------------------------------------------------------------------------------------------------------
	 * Save
	 *--------------------------------------------------------------------------------------------------------------------------------------------*/
	
	private void saveCurLine(OPickupDokladPolozka line) {

		// The pickup time is stamped first; setCurPos treats a non-zero dtPickup as already picked
		// and skips that line later.
		line.dtPickup.setTimeInMillis(System.currentTimeMillis());
		
		// The counted quantity is used only when quantity scanning was required or the user typed
		// it; otherwise the line counts as fully picked at its ordered mnozstvi.
		if (line.scanQty || scanLine.qtyHandEdited) {
			line.mnozstviPickup = scanLine.mnozstvi;
		} else {
			line.mnozstviPickup = line.mnozstvi;
		}
		
		// Result code: 3 when the article was swapped (artiklID differs from artiklIDOrg) or zero
		// was picked, 2 when a counted quantity falls outside tolerance, otherwise 1. Example:
		// ordered 5, scanQty set, scanned 4 with evalTolerance non-zero gives 2; the delete button
		// forces 0, which gives 3.
		if (!line.artiklID.equalsIgnoreCase(line.artiklIDOrg) || line.mnozstviPickup == 0)
			line.vysledekPickovani = 3;
		else if ((line.scanQty || scanLine.qtyHandEdited) && line.evalTolerance(scanLine.mnozstvi) != 0)
			line.vysledekPickovani = 2;
		else
			line.vysledekPickovani = 1;
		
		line.wghData.copyFrom(scanLine.wghData);
		// done drives onFinish's choice between final confirmation and another round over the
		// remaining lines.
		line.done = true;

		try {
			if (line.poradi <= 0)
				line.poradi = ++maxPoradi;
			line.save(false);
		} catch (Exception err) {
			GM.ShowError(this, R.string.errDbSave);
		}
		
	}
	
	/**
	 * Zeroes out every line whose nadrazenaPolozkaID is the given line's id: picked quantity 0,
	 * result 3, stamped and marked done, so setCurPos skips them. The caller saves the current
	 * line itself, so that entry is passed over.
	 */
	private void removeSubItems(OPickupDokladPolozka line) throws Exception {
		
		for (int idx = 0; idx < arrLine.size(); idx++) {
			
			if (idx == curPos) continue;
			
			OPickupDokladPolozka subLine = arrLine.get(idx);
			if (line.id.equalsIgnoreCase(subLine.nadrazenaPolozkaID)) {
				subLine.dtPickup.setTimeInMillis(System.currentTimeMillis());
				subLine.mnozstviPickup = 0;
				subLine.vysledekPickovani = 3;
				subLine.qtyHandEdited = true;
				subLine.done = true;
				subLine.save(false);
			}
			
		}
		
		// Applies the same zero result in the table to every row with this parent ID, including
		// rows that were not loaded into arrLine.
		String sql = String.format("UPDATE PickupDokladPolozka SET DatumPickup='%s', MnozstviPickup = 0, VysledekPickovani = %d "+
		        				   "WHERE NadrazenaPolozka_ID = '%s'", DBase.dbTime(new GregorianCalendar()), 3, line.id);
		DBase.db.execSQL(sql);
		
	}
	
	/* --------------------------------------------------------------------------------------------------------------------------------------------
	 * Search
	 *--------------------------------------------------------------------------------------------------------------------------------------------*/

	private View.OnClickListener onSearchClick = new View.OnClickListener() {
		public void onClick(View v) {
	        // The dialog is built once with the live arrLine list and reused on later clicks.
	        if (dlgSearch == null)
	        	dlgSearch = new DlgPickupSearch(ActExpPickup.this, arrLine);
	        dlgSearch.show();
		}
	};
	
	 /* --------------------------------------------------------------------------------------------------------------------------------------------
	 * EditQty
	 *--------------------------------------------------------------------------------------------------------------------------------------------*/
	
	private void onEditQty() {
		// Opens the numpad for the current line. The numpad is created on first use (with an
		// ODoklad header of type 17) and reset on later uses. It starts at the scanned quantity if
		// one exists, otherwise at the ordered one; for example, ordered 10 with nothing scanned
		// opens at 10.
		if (curPos < 0 || curPos >= arrLine.size()) return;
		final OPickupDokladPolozka line = arrLine.get(curPos);
		try {
			if (numPad == null) {
				(numPad = new DlgNumpad(this, null)).docHdr = new ODoklad();
				numPad.docHdr.setType(17);
			} else
				numPad.reset();
			numPad.inclWeight = line.vazenaPolozka;
			numPad.artikl.id = line.artiklID;
			numPad.artikl.nazev = line.artiklNazev;
			numPad.artikl.kod = line.artiklKod;
			numPad.artikl.katalog = line.artiklKatalog;
			numPad.artikl.MJ = line.artiklMJ;
			numPad.docLine.mnozstvi = numPad.initQty = scanLine.mnozstvi != 0 ? scanLine.mnozstvi : line.mnozstvi;
			numPad.okListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					// Zero or negative input is refused. Any other value replaces the counted
					// quantity and weight data and sets qtyHandEdited, so saveCurLine and
					// getQtyString use the typed amount even when the line does not need quantity
					// scanning.
					if (((DlgNumpad)dlg).docLine.mnozstvi <= 0) {
						GM.ShowInfo(ActExpPickup.this, R.string.errEnterPositiveQty);
					} else {
						try {
							scanLine.mnozstvi = ((DlgNumpad)dlg).docLine.mnozstvi;
							scanLine.wghData.copyFrom(((DlgNumpad)dlg).wghData);
							scanLine.qtyHandEdited = true;
							updateTvCurQty(line);
						} catch (Exception err) {
							GM.ShowError(ActExpPickup.this, R.string.errDataUpdate);
						}
					}
				}
			};
			numPad.show();
		} catch (Exception err) {
			GM.ShowError(this, err, R.string.errDbRead);
		}
	}
	
	 /* --------------------------------------------------------------------------------------------------------------------------------------------
	 * ChangeProd
	 *--------------------------------------------------------------------------------------------------------------------------------------------*/
	
	private void onChangeProdAsynch(int step) {
		// Two steps. Step 1 refuses when the line has sub-items in the table, otherwise it asks
		// for confirmation and appends the document note if there is one. Step 2 opens
		// ActStockView in select mode for the line's skladID; the chosen article comes back
		// through onActivityResult.
		switch (step) {
		case 1:
			if (curPos >= 0 && curPos < arrLine.size()) {
				final OPickupDokladPolozka line = arrLine.get(curPos);
				int cnt = DBase.getSqlCount(String.format("SELECT COUNT(*) FROM PickupDokladPolozka WHERE NadrazenaPolozka_ID = '%s'", line.id));
				if (cnt > 0) {
					GM.ShowInfo(this, R.string.errSubItemsChange);
				} else {
					String msg = getString(R.string.confirmReplaceProd);
					if (!TextUtils.isEmpty(line.docPoznamka))
						msg += "\n\n"+line.docPoznamka;
					DlgConfirmQuestion dlg = new DlgConfirmQuestion(ActExpPickup.this, msg, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							onChangeProdAsynch(2);
						}});
					ShowDialogScanOK(dlg, enableEDITSCANOnDismiss);
				}
			}
			break;
		case 2:
			Intent intent = new Intent(getApplicationContext(), ActStockView.class);
            intent.putExtra("select", 0);
            intent.putExtra("stockID", arrLine.get(curPos).skladID);
            startActivityForResult(intent, 0);
        	break;
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Acts only on an OK result carrying an "artikl" extra. Entries with the current line's id
        // get the new article and result 3 and are saved, unless they already have that article.
        if (resultCode == RESULT_OK && intent != null) {
			if (intent.hasExtra("artikl")) {
				try {
					String artiklID = intent.getStringExtra("artikl");
					OPickupDokladPolozka line = arrLine.get(curPos);
					for (OPickupDokladPolozka child : arrLine) {
						if (child.id.equalsIgnoreCase(line.id) && !child.artiklID.equalsIgnoreCase(artiklID)) {
							child.vysledekPickovani = 3;
							child.setArtikl(new OArtikl(artiklID));
							child.save(false);
					    }
					}
					// Redraws the line with the new article; this also resets scanLine, so earlier
					// scans must be repeated against the new barcode.
					setCurPos(curPos);
				} catch (Exception err) {
					// A failure here ends the activity rather than leaving a half-updated line on
					// screen.
					GM.ShowErrorAndFinish(this, err, R.string.errDbRead);
				}
			}
        }
    }
    
	 /* --------------------------------------------------------------------------------------------------------------------------------------------
	 * onBarCode
	 *--------------------------------------------------------------------------------------------------------------------------------------------*/

	@Override
	protected void onBarCode(String code) {

		// changed means the scan satisfied the article or serial requirement, so it may count
		// toward the quantity. addQty is the parser's flag that the code carried a quantity or
		// weight, as used below.
		boolean changed = false;
		boolean addQty = false;
		try {
			// handleScanOK gets the first chance at every scan. If it consumes the code, nothing
			// else happens, including the finally block's scanner re-enable.
			if (handleScanOK(code, btnNext)) return;
			addQty = CoApp.ean.update(code, false);
			if (dlgSearch != null && dlgSearch.isShowing()) {
				dlgSearch.onBarCode(CoApp.ean.eanCode);
				return;
			}
			// Only the first matching rule applies: article barcode, then position, serial, box,
			// then an alternative article code. The article and alternative checks use the parsed
			// eanCode, while position, serial and box compare the raw code.
			if (curPos >= 0 && curPos < arrLine.size()) {
				
				OPickupDokladPolozka line = arrLine.get(curPos);
				if (line.scanArtikl && CoApp.ean.eanCode.equalsIgnoreCase(line.artiklBC)) {
					scanLine.artiklBC = line.artiklBC;
					tvCurArName.setTextColor(colorDone);
					tvCurArBC.setTextColor(colorDone);
					tvCurArZkrat.setTextColor(colorDone);
					changed = true;
					// Each later quantity step uses the weight or amount the parser read from the
					// code.
					qtyIncrement = CoApp.ean.eanWeight;
					// A batch embedded in the article barcode that equals the line's serie also
					// fulfils the serial requirement.
					if (CoApp.ean.sarze.equals(line.serie)) {
						tvCurArZkrat.setTextColor(colorDone);
						scanLine.serie = CoApp.ean.sarze;
					}
				} else if (line.scanSkPoz && code.equalsIgnoreCase(line.skPozKod)) {
					scanLine.skPozKod = code;
					tvCurSkPos.setTextColor(colorDone);
				} else if (line.scanSerial && line.typEvidence != 0 && code.equalsIgnoreCase(line.serie)) {
					scanLine.serie = code;
					tvCurSerial.setTextColor(colorDone);
					changed = true;
				} else if (line.scanBox && code.equalsIgnoreCase(line.docBox)) {
					scanLine.docBox = code;
					tvCurBox.setTextColor(colorDone);
				} else if (line.scanArtikl && CoApp.povolitAltKody && GM.isGuidValid(line.artiklID)) {
					Cursor cursor = null;
					try {
						cursor = DBase.db.rawQuery("SELECT Artikl, MJ FROM ArtiklIdentifikace WHERE Artikl = ? AND Kod LIKE ?", new String[] { line.artiklID, CoApp.ean.eanCode });
						if (cursor.moveToFirst()) {
							// The line's own barcode is copied into scanLine so that the Next
							// check sees the article as scanned; the code actually read is kept in
							// altBC.
							scanLine.artiklBC = line.artiklBC;
							line.altBC = CoApp.ean.eanCode;
							tvCurArName.setTextColor(colorDone);
							tvCurArBC.setTextColor(colorDone);
							tvCurArZkrat.setTextColor(colorDone);
							changed = true;
							qtyIncrement = CoApp.ean.eanWeight;
							if (CoApp.ean.sarze.equals(line.serie)) {
								tvCurArZkrat.setTextColor(colorDone);
								scanLine.serie = CoApp.ean.sarze;
							}
							OArtiklMJ artiklMJ = new OArtiklMJ(DBase.getString(cursor, 0), DBase.getString(cursor, 1));
							// When the alternative code names a valid unit, that unit converts the
							// step, so one scan can count a default amount other than 1.
							if (artiklMJ.isValid())
								qtyIncrement = artiklMJ.getVychoziMnozstvi(qtyIncrement);
						} else {
							beepErr();
							return;
						}
					} catch (Exception err) {
						GM.ShowError(this, err, R.string.errDbRead);
					} finally {
						try {
							if (cursor != null && !cursor.isClosed()) {
								cursor.close();
							}
						} catch (Exception err) { }
					}
				} else {
					beepErr();
					return;
				}
				// Quantity changes only when scanning is required, this scan satisfied article or
				// serial, and every required article and serial scan matches. Otherwise a scan
				// such as article-only on a serial line just recolours fields.
				if (line.scanQty && changed &&
					   (!line.scanArtikl || line.artiklBC.equalsIgnoreCase(scanLine.artiklBC)) && 
					   (!line.scanSerial || line.typEvidence == 0 || line.serie.equalsIgnoreCase(scanLine.serie))) {
					// Counting mode adds qtyIncrement, rounded to 2 decimals, until the ordered
					// amount is reached; for example, with ordered 3 and counted 2, one scan makes
					// 3 and the next shows msgAllPicked. A step can still overshoot (2.5 + 1 =
					// 3.5). In weight-only mode, a code without quantity fills the whole ordered
					// amount at once.
					if (addQty || !pickup.scanQtyOnlyWgh) {
						if (scanLine.mnozstvi >= line.mnozstvi) {
							GM.ShowInfo(this, R.string.msgAllPicked);
							return;
						}
						scanLine.mnozstvi = GM.round(scanLine.mnozstvi + qtyIncrement, 2);
					} else {
						scanLine.mnozstvi = line.mnozstvi;
					}
					// Scanned quantities replace any numpad weight data, so stale weights are not
					// saved with a scanned count.
					scanLine.wghData.reset();
					updateTvCurQty(line);
					int color = getColorQty(line);
					// After counting, the article and serial fields take the quantity colour, so
					// they stay red or yellow until the amount is within tolerance.
					tvCurArName.setTextColor(line.scanArtikl && !TextUtils.isEmpty(line.artiklBC) ? color : colorDone);
					tvCurArBC.setTextColor(line.scanArtikl ? color : colorDone);
					tvCurArZkrat.setTextColor(line.scanArtikl ? color : colorDone);
					tvCurSerial.setTextColor(line.scanSerial ? color : colorDone);
				}
			}
		} catch (Exception err) {
			GM.ShowError(this, err, R.string.errBarcodeRead);
		} finally {
			// The scanner is re-enabled after every handled or failed scan unless a scan-blocking
			// dialog is open.
			if (!dlgNOEDITSCANShowing) enableSCANNER(true);
		}
	}
	 /* --------------------------------------------------------------------------------------------------------------------------------------------
	 * setCurPos
	 *--------------------------------------------------------------------------------------------------------------------------------------------*/

	private void setCurPos(int pos) {

		// Leaving the range clamps curPos to the last index, or to 0 for an empty list, so later
		// handlers still see a valid index before onFinish runs. Example: 4 lines and pos 4 gives
		// curPos 3.
		curPos = pos;
		if (curPos < 0 || curPos >= arrLine.size()) {
			curPos = arrLine.size() > 0 ? arrLine.size() - 1 : 0;
			onFinish();
			return;
		}
		// Each newly shown line starts with nothing scanned and a step of 1.
		scanLine.reset();
		qtyIncrement = 1;
		OPickupDokladPolozka line = arrLine.get(curPos);
		setTitle(String.format("%s - %d / %d", getString(R.string.titlePickup), curPos + 1, arrLine.size()));
		
		// Lines already stamped in this session, such as sub-items zeroed by removeSubItems, are
		// skipped by recursing forward; a run of them that reaches the end ends in onFinish.
		if (line.dtPickup.getTimeInMillis() > 0) {
			setCurPos(curPos + 1);
			return;
		}
		
		// When quantity scanning is required but there is no article barcode or serial to scan,
		// there is nothing that could count scans, so the full ordered amount is pre-filled.
		if (line.scanQty && (!line.scanArtikl || TextUtils.isEmpty(line.artiklBC)) &&
		    (!line.scanSerial || line.typEvidence == 0 || TextUtils.isEmpty(line.serie)))
			scanLine.mnozstvi = line.mnozstvi;
		
		labelSerial.setVisibility(line.typEvidence == 0 ? View.GONE : View.VISIBLE);
		tvCurSerial.setVisibility(line.typEvidence == 0 ? View.GONE : View.VISIBLE);
		
		// The serial label text follows typEvidence; values other than 1, 2 and 3 fall back to the
		// generic code label.
		if (line.typEvidence != 0) {
			switch (line.typEvidence) {
			case 1: labelSerial.setText(R.string.labelEvVyrobniCisla); break;
			case 3: labelSerial.setText(R.string.labelEvExspirace); break;
			case 2: labelSerial.setText(R.string.labelEvVyrobniSerie); break;
			default: labelSerial.setText(R.string.labelCode); break;
			}
		}

		rowSkPos.setVisibility(TextUtils.isEmpty(line.skPozKod) ? View.GONE : View.VISIBLE);
		// The order document row appears only for lines that need no scanning at all and have a
		// docPrijatyDoklad.
		if (rowOrderDocNo != null)
			rowOrderDocNo.setVisibility(line.scanArtikl || line.scanSerial || line.scanQty || line.scanSkPoz || line.scanSkPoz || TextUtils.isEmpty(line.docPrijatyDoklad) ? View.GONE : View.VISIBLE);
		
		tvCurArName.setTextColor(line.scanArtikl && !TextUtils.isEmpty(line.artiklBC) ? colorToDo : colorDone);
		tvCurArName.setText(line.artiklNazev);
		tvCurArName.scrollTo(0, 0);
		
		// Joins artiklZkrat12, artiklZkrat20 and artiklKatalog with " / ", leaving out empty
		// parts; for example "A", "" and "K1" give "A / K1".
		String zkrat = line.artiklZkrat12;
		if (!TextUtils.isEmpty(line.artiklZkrat20)) {
			if (!TextUtils.isEmpty(zkrat)) zkrat += " / "; zkrat += line.artiklZkrat20;
		}
		if (!TextUtils.isEmpty(line.artiklKatalog)) {
			if (!TextUtils.isEmpty(zkrat)) zkrat += " / "; zkrat += line.artiklKatalog;
		}
		tvCurArZkrat.setText(pickup.pickupOP ? line.artiklKatalog : zkrat);
		tvCurArZkrat.setTextColor(line.scanArtikl ? colorToDo : colorDone);
		
		tvCurArBC.setTextColor(line.scanArtikl ? colorToDo : colorDone);
		tvCurArBC.setText(line.artiklBC);
		
		tvCurSerial.setTextColor(line.scanSerial ? colorToDo : colorDone);
		tvCurSerial.setText(line.serie);
		
		tvCurSkPos.setTextColor(line.scanSkPoz ? colorToDo : colorDone);
		tvCurSkPos.setText(line.skPozKod);
		
		tvCurBox.setTextColor(line.scanBox ? colorToDo : colorDone);
		tvCurBox.setText(OPickupDoklad.getBoxDisplayString(line.docBox, line.docBoxPoradi));
		
		updateTvCurQty(line);
		
		if (tvOrderDocNo != null)
			tvOrderDocNo.setText(line.docPrijatyDoklad);
		
		ivImage.setImageURL(line.artiklImgUrl, CoApp.autoShowImg);
		
		// In OP mode the line note pops up each time the line is shown, including after a redraw.
		if (pickup.pickupOP && !TextUtils.isEmpty(line.poznamka))
			GM.ShowInfo(this, line.poznamka);
		
		// The preview shows the next entry in the list; on the last entry the preview is blank,
		// Skip is hidden and Next becomes Finish. Skip stays hidden until onFinish brings it back.
		OPickupDokladPolozka nextLine = null;
		if (curPos >= 0 && (curPos+1) < arrLine.size()) {
			nextLine = arrLine.get(curPos+1);
		}
		tvNextArtikl.setText(nextLine == null ? " - - " : nextLine.artiklNazev);
		tvNextArtikl.scrollTo(0, 0);
		tvNextArtikl.invalidate();
		
		// false keeps the preview to the ordered amount, because scanLine belongs to the current
		// line.
		tvNextQty.setText(nextLine != null ? getQtyString(nextLine, false) : " - - ");
		tvNextSkPos.setText(nextLine == null ? "" : nextLine.skPozKod);
		tvNextSkPos.invalidate();
		tvNextBox.setText(nextLine != null ? OPickupDoklad.getBoxDisplayString(nextLine.docBox, nextLine.docBoxPoradi) : "");
		
		if (nextLine == null) {
			btnSkip.setVisibility(View.GONE);
			btnNext.setText(R.string.labelFinish);
		}
		
	}

	/**
	 * Amount added by each qualifying scan: reset to 1 per line, then replaced by the parsed
	 * weight and possibly converted by an alternative-code unit.
	 */
	private double qtyIncrement = 1;
	private String getQtyString(OPickupDokladPolozka line, boolean canEditCurrentQty) {
		// Shows "counted/ordered" plus artiklMJ when the quantity is tracked (scan required or
		// hand-edited), otherwise just the ordered amount; numbers go through GM.formatQty with 0
		// to 2 decimals.
		if ((line.scanQty || scanLine.qtyHandEdited) && canEditCurrentQty)
			return String.format("%s/%s %s", 
				                 GM.formatQty(scanLine.mnozstvi, 0, 2),
				                 GM.formatQty(line.mnozstvi, 0, 2), 
			                     line.artiklMJ);
		else
			return String.format("%s %s", GM.formatQty(line.mnozstvi, 0, 2), line.artiklMJ);
	}
	
	private int getColorQty(OPickupDokladPolozka line) {
		// Untracked lines with nothing counted are always drawn as done. Otherwise, evalTolerance
		// below the allowed range gives the to-do colour, above it the over colour, and within it
		// the done colour.
		if (line.scanQty || scanLine.mnozstvi != 0) {
			int tolEval = line.evalTolerance(scanLine.mnozstvi);
			if (tolEval < 0)
				return colorToDo;
			else if (tolEval > 0)
				return colorOver;
		}
		return colorDone;
	}
	
	private void updateTvCurQty(OPickupDokladPolozka line) {
		String txt = getQtyString(line, true);
		float txtWidth = tvCurQty.getPaint().measureText(txt);
		float labelWidth = tvCurQty.getWidth();
		// Long text is left-aligned so its start stays visible. Before layout the width is 0, so
		// alignment stays right.
		if (labelWidth > 0 && txtWidth > labelWidth) {
			tvCurQty.setGravity(Gravity.LEFT);
		} else {
			tvCurQty.setGravity(Gravity.RIGHT);
		}
		tvCurQty.setText(txt);
		tvCurQty.setTextColor(getColorQty(line));
	}

	/* --------------------------------------------------------------------------------------------------------------------------------------------
	 * saveData
	 *--------------------------------------------------------------------------------------------------------------------------------------------*/

	private boolean saveData() {
		// Every line and the end time are saved in one transaction; any failure skips
		// setTransactionSuccessful, so endTransaction rolls back everything and callers abort.
		try {
			DBase.db.beginTransaction();
			for (OPickupDokladPolozka line : arrLine)
				line.save(false);
			pickup.dtKonec.setTimeInMillis(System.currentTimeMillis());
			pickup.save(false);
			DBase.db.setTransactionSuccessful();
		} catch (Exception err) {
			GM.ShowError(this, err, R.string.errDbSave);
			return false;
		} finally {
			try {
				if (DBase.db.inTransaction()) {
					DBase.db.endTransaction();
				}
			} catch (Exception err) { }
		}
		return true;
	}

	/* --------------------------------------------------------------------------------------------------------------------------------------------
	 * OnClick
	 *--------------------------------------------------------------------------------------------------------------------------------------------*/
	
	private View.OnClickListener onBtnClick = new View.OnClickListener() {
		public void onClick(View view) {
			
			// Blocks repeated taps while one click is handled; the finally block re-enables
			// editing unless a scan-blocking dialog took over.
			if (!isEDITEnabled()) return;
			
			enableEDIT(false);

			try {
				
				switch (view.getId()) {
				case R.id.btnNext:
					// Checks are in order: article barcode, position, serial, box, then quantity;
					// the first mismatch is reported and the others are not checked. Fields with
					// empty expected values count as satisfied, except box.
					if (curPos >= 0 && curPos < arrLine.size()) {
						final OPickupDokladPolozka line = arrLine.get(curPos);
						int errMsgRes = 0;
						if (line.scanArtikl && !TextUtils.isEmpty(line.artiklBC) && !line.artiklBC.equalsIgnoreCase(scanLine.artiklBC)) {
							errMsgRes = R.string.labelProd;
						} else if (line.scanSkPoz && !TextUtils.isEmpty(line.skPozKod) && !line.skPozKod.equalsIgnoreCase(scanLine.skPozKod)) {
							errMsgRes = R.string.labelSkPos;
						} else if (line.scanSerial && line.typEvidence != 0 && !TextUtils.isEmpty(line.serie) && !line.serie.equalsIgnoreCase(scanLine.serie)) {
							switch (line.typEvidence) {
							case 1: errMsgRes = R.string.labelEvVyrobniCisla; break;
							case 3: errMsgRes = R.string.labelEvExspirace; break;
							case 2: errMsgRes = R.string.labelEvVyrobniSerie; break;
							default: errMsgRes = R.string.labelCode; break;
							}
						} else if (line.scanBox && !line.docBox.equalsIgnoreCase(scanLine.docBox)) {
							errMsgRes = R.string.labelBox;
						} else if (line.scanQty || scanLine.mnozstvi != 0) {
							// Zero tolerance needs an exact match (ordered 5, counted 4 fails).
							// With a tolerance, an out-of-range count gets its own confirmation
							// instead of the generic message, and returning here skips the
							// automatic advance.
							if (line.toleranceProc == 0) {
								if (line.mnozstvi != scanLine.mnozstvi)
									errMsgRes = R.string.labelQty;
							} else if (line.evalTolerance(scanLine.mnozstvi) != 0) {
								GM.ShowQuestion(ActExpPickup.this, String.format("%s\n\n%s", getString(R.string.errTolerance), getString(R.string.confirmContinueAnyway)), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										saveCurLine(line);
										setCurPos(curPos + 1);
									}
								}, null);
								return;
							}
						}
						// The user may still accept a mismatch; confirming saves the line as it is
						// and moves on, so its result code reflects what was actually counted.
						if (errMsgRes != 0) {
							String msg = String.format("%s: %s\n\n%s", getString(R.string.errScanField), getString(errMsgRes), getString(R.string.confirmContinueAnyway));
							DlgConfirmQuestion dlg = new DlgConfirmQuestion(ActExpPickup.this, msg, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									saveCurLine(line);
									setCurPos(curPos + 1);
								}});
							ShowDialogScanOK(dlg, enableEDITSCANOnDismiss);
							return;
						}
						saveCurLine(line);
					}
					// Also runs when curPos is out of range, which sends setCurPos straight into
					// onFinish.
					setCurPos(curPos + 1);
					break;
				
				case R.id.btnSkip:
					// Skipping advances without saving, so the line stays undone and comes back in
					// onFinish's next round.
					GM.ShowQuestion(ActExpPickup.this, R.string.msgConfirmPickupSkip, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setCurPos(curPos + 1);
						}}, null);
					break;
					
				case R.id.btnEditQty:
					onEditQty();
					break;
					
				case R.id.btnEditDelete:
					// Deleting zeroes the line's sub-items, then saves the line itself with a
					// hand-edited zero, which gives result 3 in saveCurLine, and advances.
					final String msg = getString(R.string.msgConfirmDelete);
					final DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (curPos >= 0 && curPos < arrLine.size()) {
								try {
									OPickupDokladPolozka line = arrLine.get(curPos);
									removeSubItems(line);
									scanLine.mnozstvi = 0;
									scanLine.qtyHandEdited = true;
									saveCurLine(line);
									setCurPos(curPos + 1);
								} catch (Exception err) {
									GM.ShowError(ActExpPickup.this, R.string.errDbSave);
								}
							}
						}};
					DlgConfirmQuestion dlg = new DlgConfirmQuestion(ActExpPickup.this, msg, onConfirm);
					ShowDialogScanOK(dlg, enableEDITSCANOnDismiss);
					break;
					
				case R.id.btnEditProd:
					onChangeProdAsynch(1);
					break;
				
				}
				
			} finally {
				if (!dlgNOEDITSCANShowing) {
					enableEDIT(true);
				}
			}
			
		}
	};
	
	/* --------------------------------------------------------------------------------------------------------------------------------------------
	 * OnFinish
	 *--------------------------------------------------------------------------------------------------------------------------------------------*/
	
	protected void onFinish() {

		// Everything is saved before deciding; if saving fails the user stays on the current line.
		if (!saveData()) return;
		
		boolean allDone = true;
		for (OPickupDokladPolozka line : arrLine) {
			if (!line.done) {
				allDone = false;
				break;
			}
		}
		// With all lines done, confirmation starts the upload or packaging chain. Otherwise done
		// lines are removed, navigation restarts at 0 and the remaining lines are listed with
		// quantity, unit and name.
		if (allDone) {
			GM.ShowQuestion(this, pickup.pickupOP ? R.string.msgConfirmPickupWithObaly : R.string.msgConfirmPickup, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				    ActExpPickup.this.ClearDissmissOnDialogScanOK(dialog);
				    onFinishAsynch(1);
				}}, null);
		} else {
			for (int idx = arrLine.size() - 1; idx >= 0; idx--) {
				if (arrLine.get(idx).done)
					arrLine.remove(idx);
			}
			// With only one line left, Skip stays hidden and Next keeps reading Finish.
			if (arrLine.size() > 1) {
				btnSkip.setVisibility(View.VISIBLE);
				btnNext.setText(R.string.labelNext);
			}
			setCurPos(0);
			StringBuilder msg = new StringBuilder();
			msg.append(getString(R.string.msgCompletePickup)+"\n");
			for (OPickupDokladPolozka line : arrLine) {
				msg.append(String.format("\n%s %s-%s", GM.formatQty(line.mnozstvi, 0, 2), line.artiklMJ, line.artiklNazev));
			}
			GM.ShowInfo(this, msg.toString());
		}
	}
	
	private void onFinishAsynch(int step) {
		// Non-OP chain: upload, then print only if the upload succeeded, then finish as OK
		// whatever the print result; a failed upload leaves the screen open. OP mode opens
		// ActExpPickupObaly with the same fromMenu and closes this screen.
		switch (step) {
		
		case 1:
			if (!pickup.pickupOP) {
				CoCommunication.uploadPickup(ActExpPickup.this, new CoCommunication.CommResultListener() {
					@Override
					public void onResult(boolean success, Bundle resultData) {
						if (success)
							onFinishAsynch(2);
					}
					
				});
			} else {
				Intent intent = new Intent(new Intent(getApplicationContext(), ActExpPickupObaly.class));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (getIntent().hasExtra("fromMenu"))
					intent.putExtra("fromMenu", getIntent().getStringExtra("fromMenu"));
				startActivity(intent);
				finish();
			}
			break;
			
		case 2:
			CoPrint.printPickupDoc(this, new GM.FinishListener() {
				@Override
				public void onFinished(boolean success) {
					onFinishAsynch(3);
				}
			});
			break;
			
		case 3:
			super.onOK();
			break;
		}
		
	}
	
	@Override
	protected void onCancel() {
		// Progress is saved before cancelling. The activity closes only when the online cancel
		// reports success, or always in CoApp.TESTMODE.
		if (!saveData()) return;
		ShowDialogScanOK(new DlgCancelOnline(this, 11, R.string.msgCancelPickup, pickup.id, new GM.FinishListener() {
			@Override
			public void onFinished(boolean success) {
				if (success || CoApp.TESTMODE)
					ActExpPickup.super.onCancel();
			}
		}), enableEDITSCANOnDismiss);
	};
	
}
