/*
 * Lets a user count goods at one storage position of one stock, keeping the counts as rows of
 * MiniInventuraDetail. init reads the stock ID and position code from the intent, and setUI builds
 * the header list columns and the totals. onUpdateData loads rows through the SQL that getSql
 * builds. A scan or a list tap goes through onEdit to a numpad dialog, whose OK listener writes
 * the quantity and then refreshes the totals and the list. Confirming a cancel deletes every row
 * of the position, and OK defers to the inherited handling after a confirmation.
 */
package cz.zenrario.mobiles5;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Acts as its own row-colour listener, so rows whose counted quantity differs from the expected
 * one are drawn in CoApp.colorMark.
 */
public class ActMiniAuditSkPoz extends ActProdSel implements OnHeaderListGetColorListener {

/**
 * Stock and position come from the intent in init and filter every query; skladKod is looked up
 * from the stock and is written only into newly created rows.
 */
private String skladID = "";
private String skladKod = "";
private String skPozKod = "";

/**
 * These are found again on every setUI call and are null-checked in updateStatus.
 */
private TextView tvTotQty = null;
private TextView tvTotQtyExp = null;
private TextView tvTotQtyDiff = null;
/**
 * Created on the first edit and reused after that; it is replaced on a configuration change.
 */
private DlgNumpad numPad = null;

//
// EVENTS
@Override
public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);

	// A new dialog is built for the new configuration, with the article, line, details and OK
	// listener copied over, so an open edit carries on; the listener still holds the row ID it
	// captured.
	if (this.numPad != null) {
		DlgNumpad tmpNumPad = this.numPad;
		final boolean wasShowing = tmpNumPad.isShowing();
		this.numPad = new DlgNumpad(this, null);
		this.numPad.artikl = tmpNumPad.artikl;
		this.numPad.docLine = tmpNumPad.docLine;
		this.numPad.docHdr = tmpNumPad.docHdr;
		this.numPad.arrDocDetails = tmpNumPad.arrDocDetails;
		this.numPad.bEditDetails = tmpNumPad.bEditDetails;
		this.numPad.initQty = tmpNumPad.initQty;
		this.numPad.bReadOnly = tmpNumPad.bReadOnly;
		this.numPad.okListener = tmpNumPad.okListener;
		if (wasShowing) {
			tmpNumPad.dismiss();
			this.numPad.show();
		}
	}
	// The layout is rebuilt here, and setUI closes the old list cursor first.
	setUI();
}

@Override
protected void onCreate(final Bundle instance) {
	super.onCreate(instance);

	if (!DBase.isOpen()) GM.ShowErrorAndFinish(this, R.string.appFinished);
	else {
		// init has already finished the activity when it returns false, so nothing else may run.
		if (!init()) return;
		setUI();

		mapFilters.put(FILTER_ALL, R.string.filterProdAll);
		mapFilters.put(FILTER_DOC, R.string.filterProdDoc);
		mapFilters.put(FILTER_DIFF, R.string.filterProdDiff);

		// Lists only the rows at this position at first.
		iniFilter = FILTER_DOC;
		updateFilterList("00000000-0000-0000-0000-000000000000");
	}
}

private void setUI() {
	setContent(R.layout.miniauditskpoz, R.string.labelSkPos, !bReadOnly);
	setTitle(String.format("%s - %s", getString(R.string.labelSkPos), skPozKod));
	if (bReadOnly) setTitleColor(CoApp.colorMark);

	tvTotQty = (TextView)findViewById(R.id.tvTotQty);
	tvTotQtyExp = (TextView)findViewById(R.id.tvTotExp);
	tvTotQtyDiff = (TextView)findViewById(R.id.tvTotDiff);

	// setUI also runs on a rotation, so the old cursor is closed and detached before the columns
	// are rebuilt; stopManagingCursor keeps the activity from handling a cursor that is already
	// closed.
	if (list != null) {
		try {
			final Cursor cu = list.getCursor();
			if (cu != null) {
				stopManagingCursor(cu);
				if (!cu.isClosed()) cu.close();
			}
			list.setCursor(null);
		}
		catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbRead);
		}
	}

	final ColumnMapping map1 = new ColumnMapping("ArNazev", 0, R.string.labelName);
	final ColumnMapping map2 = new ColumnMapping("ArCarovyKod", 0, R.string.labelBC);
	final ColumnMapping map3 = new ColumnMapping("Serie", 0, R.string.labelSerie);
	final ColumnMapping map4 = new ColumnMapping("Mnozstvi", 2, R.string.labelQty);
	final ColumnMapping map5 = new ColumnMapping("OcekMnozstvi", 2, R.string.labelExpQty);
	final ColumnMapping map6 = new ColumnMapping("PickMnozstvi", 2, R.string.labelPickQty);
	final ColumnMapping map7 = new ColumnMapping("PickPDA", 0, R.string.labelPickPDA);
	list.availColumns.add(map1);
	list.availColumns.add(map2);
	list.availColumns.add(map3);
	list.availColumns.add(new ColumnMapping("ArKod", 0, R.string.labelCode));
	list.availColumns.add(new ColumnMapping("ArKatalog", 0, R.string.labelCatalog));
	list.availColumns.add(new ColumnMapping("ArJednotka", 0, R.string.labelMJ));
	list.availColumns.add(map4);
	list.availColumns.add(map5);
	list.availColumns.add(map6);
	list.availColumns.add(map7);

	// default columns and subcolumn layout
	list.defaultColumns
	.add(new Column(map1, -2, Gravity.LEFT, 22, 0, Color.rgb(255, 255, 192),
			new Row(new Column[] {
				new Column(map2, 70, Gravity.LEFT, 12, 0),
				new Column(map3, -2, Gravity.RIGHT, 12, 0)
			})));
	list.defaultColumns.add(new Column(map5, 70, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 14, 0, 
			new Row(new Column[] { new Column(map6, 70, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 12, 0)}),
			new Row(new Column[] { new Column(map7, 70, Gravity.RIGHT, 12, 0)})));
	list.defaultColumns.add(new Column(map4, 75, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 22, 0));
	list.init();
	updateStatus();
}

private boolean init() {
	final Intent intent = getIntent();

	// Optional; without the extra the inherited bReadOnly value stays.
	if (intent.hasExtra("readOnly")) bReadOnly = intent.getBooleanExtra("readOnly", bReadOnly);

	// storage position specified?
	if (!intent.hasExtra("ID")) {
		GM.ShowErrorAndFinish(this, "Internal ERROR: SkPoz not specified!");
		return false;
	}
	
	// stock specified?
	if (!intent.hasExtra("stockID")) {
		GM.ShowErrorAndFinish(this, "Internal ERROR: Stock ID not specified!");
		return false;
	}

	// skPozKod is matched exactly, ignoring case.
	skladID = intent.getStringExtra("stockID");
	skPozKod = intent.getStringExtra("ID");
	// A failed stock lookup is only reported and init still returns true, so skladKod stays empty
	// and new rows get an empty stock code.
	try {
		final OSklad sklad = new OSklad(skladID);
		skladKod = sklad.kod;
	}
	catch (Exception ex) {
		GM.ShowError(this, ex, R.string.errDbRead);
	}
	return true;
}

/**
 * Totals of counted, expected (expected minus picked) and the summed absolute difference per row.
 * Example: counted 5 vs 8 expected gives 3, and counted 4 vs 3 gives 1, so the total is 4, not a
 * net 2. On a read error the totals show zero.
 */
private void updateStatus() {
	double dTotQty = 0.0;
	double dTotQtyExp = 0.0;
	double dTotQtyDiff = 0.0;
	try {
		Cursor cu = DBase.db.rawQuery(
				"SELECT SUM(Mnozstvi), SUM(OcekMnozstvi-PickMnozstvi), SUM(ABS(Mnozstvi-(OcekMnozstvi-PickMnozstvi))) FROM MiniInventuraDetail WHERE SkladID = ? AND SkPoziceKod = ? COLLATE NOCASE",
				new String[] { skladID, skPozKod });
		try {
			if (cu.moveToFirst()) {
				dTotQty = DBase.getDouble(cu, 0);
				dTotQtyExp = DBase.getDouble(cu, 1);
				dTotQtyDiff = DBase.getDouble(cu, 2);
			}
		}
		finally {
			try {
				if (cu != null && !cu.isClosed()) cu.close();
			}
			catch (Exception ex) {
			}
		}
	}
	catch (Exception ex) {
		GM.ShowError(this, ex, R.string.errDbRead);
	}
	if (tvTotQty != null) tvTotQty.setText(GM.formatQty(dTotQty));
	if (tvTotQtyExp != null) tvTotQtyExp.setText(GM.formatQty(dTotQtyExp));
	if (tvTotQtyDiff != null) tvTotQtyDiff.setText(GM.formatQty(dTotQtyDiff));
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.listoption, menu);

	// keep only the header setup item
	for (int i = menu.size() - 1; i >= 0; i--) {
		MenuItem mi = menu.getItem(i);
		if (mi.getItemId() != R.id.mnuSetupHdr) menu.removeItem(mi.getItemId());
	}
	return true;
}

//
// SQL
private String getSql(String BC) {
	// Three modes: "CNT" gives a row count, any other non-empty text is a barcode search over all
	// articles, and null or empty gives the list query for the selected filter.
	final boolean bBcCount = (!TextUtils.isEmpty(BC) && BC.equalsIgnoreCase("CNT"));
	final boolean bBcSearch = !bBcCount && !TextUtils.isEmpty(BC);
	final String sType = bBcSearch ? FILTER_ALL : getSelFilterId();

	// 'select' columns
	final StringBuilder sbColumns = new StringBuilder();
	final StringBuilder sbSqlWhere = new StringBuilder();
	if (bBcCount) sbColumns.append("SELECT COUNT(A.ID)");
	else {
		// Column 0 must stay ArtiklID (onEdit reads it by index), and Mnozstvi and ExpQty are read
		// by onGetColor.
		sbColumns.append("SELECT A.ID AS ArtiklID, D.ZasobaDetail AS ID, D.Mnozstvi AS Mnozstvi, D.OcekMnozstvi-D.PickMnozstvi AS ExpQty");
		if (!bBcSearch) {
			final ArrayList<ColumnMapping> cols = new ArrayList<ColumnMapping>();
			list.shownColumns.toArray(cols);
			for (ColumnMapping cmpCol : cols) {
				// Quantity is already selected as D.Mnozstvi. Article attributes take the value
				// stored on the detail row and fall back to the Artikl table when it is NULL.
				if (!TextUtils.isEmpty(cmpCol.dbName) && (cmpCol.displayNameId != R.string.labelQty)) {
					sbColumns.append(',');
					if (cmpCol.displayNameId == R.string.labelName) {
						sbColumns.append("(CASE WHEN D.ArNazev IS NULL THEN A.Nazev ELSE D.ArNazev END) AS " + cmpCol.dbName);
					}
					else if (cmpCol.displayNameId == R.string.labelBC) {
						sbColumns.append("(CASE WHEN D.ArCarovyKod IS NULL THEN A.CarovyKod ELSE D.ArCarovyKod END) AS " + cmpCol.dbName);
					}
					else if (cmpCol.displayNameId == R.string.labelCode) {
						sbColumns.append("(CASE WHEN D.ArKod IS NULL THEN A.Kod ELSE D.ArKod END) AS " + cmpCol.dbName);
					}
					else if (cmpCol.displayNameId == R.string.labelCatalog) {
						sbColumns.append("(CASE WHEN D.ArKatalog IS NULL THEN A.Katalog ELSE D.ArKatalog END) AS " + cmpCol.dbName);
					}
					else if (cmpCol.displayNameId == R.string.labelMJ) {
						sbColumns.append("(CASE WHEN D.ArJednotka IS NULL THEN A.Jednotka ELSE D.ArJednotka END) AS " + cmpCol.dbName);
					}
					else sbColumns.append("D." + cmpCol.dbName + " AS " + cmpCol.dbName);
				}
			}
		}
	}

	// 'from' tables
	sbColumns.append(String.format(" FROM Artikl A %s JOIN MiniInventuraDetail D ON D.ArtiklID=A.ID AND D.SkladID = '%s' AND D.SkPoziceKod = '%s' COLLATE NOCASE",
			((bBcSearch || sType.equalsIgnoreCase(FILTER_DOC)) ? "INNER" : "LEFT OUTER"), quoteSql(skladID), quoteSql(skPozKod)));

	// 'where' expression
	if (bBcSearch) {
		// scanned text is quoted for SQL
		final String sBC = BC.replace("'", "''");
		if (sbSqlWhere.length() > 0) sbSqlWhere.append(" AND");
		sbSqlWhere.append(String.format(" (D.ArCarovyKod LIKE '%s' OR D.Serie LIKE '%s')", sBC, sBC));
	}
	else { // not BC
		if (sType.equalsIgnoreCase(FILTER_DIFF)) {
			if (sbSqlWhere.length() > 0) sbSqlWhere.append(" AND");
			// The NULL test drops articles that have no row here. Example: expected 10, picked 2,
			// counted 8 gives no match, while counted 7 is listed.
			sbSqlWhere.append(" D.OcekMnozstvi IS NOT NULL AND (D.OcekMnozstvi-D.PickMnozstvi)<>D.Mnozstvi");
		}
	}
	if (sbSqlWhere.length() > 0) {
		sbColumns.append(" WHERE ");
		sbColumns.append(sbSqlWhere.toString());
	}

	// 'order' expression
	if (!bBcCount && !bBcSearch) {
		final String sqlOrder = list.getSqlSort();
		if (!TextUtils.isEmpty(sqlOrder)) {
			sbColumns.append(" ORDER BY ");
			sbColumns.append(sqlOrder);
		}
	}
	return sbColumns.toString();
}

private static String quoteSql(String value) {
	// Null becomes an empty string; quotes are doubled so the value can sit inside a SQL literal.
	return (value == null) ? "" : value.replace("'", "''");
}

//
// data loading
@Override
public void onUpdateData(int _dwAction) {
	// Nothing is loaded until setUI has filled the column set.
	if (list == null || list.availColumns.size() == 0) return;

	try {
		list.stopDataLoad();
		int rowCount = -1;
		final ListView lst = list.getListView();
		final HeaderListCursorAdapter ad = (HeaderListCursorAdapter)lst.getAdapter();
		final int adCnt = (ad == null) ? -1 : ad.itemCount;
		// A row count is taken only for filters other than DOC and LAST, otherwise -1. Action -1
		// counts again in the database, and other actions reuse the adapter's count.
		if (!getSelFilterId().equalsIgnoreCase(FILTER_DOC) && !getSelFilterId().equalsIgnoreCase(FILTER_LAST)) {
			rowCount = (_dwAction == -1) ? DBase.getSqlCount(getSql("CNT")) : adCnt;
		}
		final String sSqlCmd = getSql(null);
		int offset = 0;
		// The window is four screens with at least 10 rows per screen. Action -3 starts 1.5
		// screens above the first visible row. Example: first visible 100 and 12 children give
		// offset 82 and LIMIT 82,48. Sets over 2000 rows load a window from offset 0.
		if (rowCount > 0) {
			final int viewcount = Math.max(10, list.getListView().getChildCount());
			final boolean move = (_dwAction == -3);
			if (move) {
				offset = Math.max(0, lst.getFirstVisiblePosition() - viewcount * 3 / 2);
			}
			if (move || rowCount > 2000) {
				list.startDataLoad(sSqlCmd + String.format(" LIMIT %d,%d", offset, viewcount * 4), offset, rowCount);
			}
			else {
				list.startDataLoad(sSqlCmd, offset, rowCount);
			}
		}
		else list.startDataLoad(sSqlCmd, offset, rowCount);
	}
	catch (Exception ex) {
		list.stopDataLoad();
		GM.ShowError(this, ex, R.string.errDbRead);
	}
}

@Override
public int onGetColor(Object obj) {
	try {
		final Cursor cu = (Cursor)obj;
		// Marks rows whose counted quantity is not the expected minus picked; a read error marks
		// the row as well.
		if (DBase.getDouble(cu, "Mnozstvi") != DBase.getDouble(cu, "ExpQty")) return CoApp.colorMark;
	}
	catch (Exception ex) {
		GM.ShowError(this, ex, R.string.errDataRead);
		return CoApp.colorMark;
	}
	return 0;
}

//
// Barcode
@Override
protected void onBarCode(String barCode) {
	// While the numpad is open the scan goes to the dialog, and scanning is enabled again unless
	// the no-edit-scan dialog is up.
	if (numPad != null && numPad.isShowing()) {
		numPad.onBarCode(barCode);
		if (!dlgNOEDITSCANShowing) enableSCANNER(true);
	}
	else {
		final OMiniInventuraDetail invDet = new OMiniInventuraDetail();
		Cursor cu = null;
		try {
			CoApp.ean.update(barCode, false);
			cu = DBase.db.rawQuery(getSql(CoApp.ean.eanCode), null);
			// On an empty result the loop is skipped and invDet stays invalid, so the inherited
			// barcode handling takes over. Otherwise the first row whose count differs is chosen,
			// or the last row when all of them match.
			cu.moveToFirst();
			while (!cu.isAfterLast()) {
				invDet.load(DBase.getString(cu, "ID"));
				if ((invDet.ocekMnostvi - invDet.pickMnozstvi) == invDet.mnozstvi) cu.moveToNext();
				else break;
			}

			if (invDet.isValid()) onEdit(-1, invDet, CoApp.ean.eanWeight);
			else super.onBarCode(barCode);
		}
		catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbRead);
		}
		finally {
			try {
				if (cu != null && !cu.isClosed()) cu.close();
			}
			catch (Exception ex) {}
		}
	}
}


//
// edit
@Override
protected void onEdit(int position, Object oEditedObject, double qty) {
	// Editing stays disabled while the dialog is prepared, so a second tap or scan can't open it
	// twice; the finally block decides what to re-enable.
	if (!isEDITEnabled()) return;
	enableEDIT(false);

	Object obj = null;
	Object objDet = null;
	try {
		if (bReadOnly) return;

		// Created once with document type 18 and an empty detail list; a reused dialog is reset
		// instead.
		if (numPad == null) {
			numPad = new DlgNumpad(this, null);
			numPad.docHdr = new ODoklad();
			numPad.docHdr.setType(18);
			numPad.arrDocDetails = new ArrayList<ODokladPolozkaDetail>(); 
		}
		else numPad.reset();
		numPad.bReadOnly = bReadOnly;

		final OArtikl artikl = (oEditedObject instanceof OArtikl) ? (OArtikl)oEditedObject : null;

		OMiniInventuraDetail invDet = null;
		// Three sources: a list row (null object, read at position), a detail row found by a scan,
		// or an article, whose rows at this position are searched the same way as in onBarCode.
		if (oEditedObject == null) {
			final Cursor cu = list.getCursor(position);
			if (cu == null) return;
			invDet = new OMiniInventuraDetail(DBase.getString(cu, "ID"));
			numPad.artikl.load(DBase.getString(cu, 0));
			objDet = invDet;
		}
		else if (oEditedObject instanceof OMiniInventuraDetail) {
			invDet = (OMiniInventuraDetail)oEditedObject;
			objDet = invDet;
		}
		else if (artikl != null) {
			invDet = new OMiniInventuraDetail();
			numPad.artikl.load(artikl.id);

			obj = DBase.db.rawQuery("SELECT * FROM MiniInventuraDetail WHERE ArtiklID = ? AND SkladID = ? AND SkPoziceKod = ? COLLATE NOCASE", new String[] { numPad.artikl.id, skladID, skPozKod });
			((Cursor)obj).moveToFirst();
			while (!((Cursor)obj).isAfterLast()) {
				invDet.load((Cursor)obj);
				if ((invDet.ocekMnostvi - invDet.pickMnozstvi) == invDet.mnozstvi) ((Cursor)obj).moveToNext();
				else break;
			}
			((Cursor)obj).close();
			objDet = invDet;
		}
		if (objDet == null) return;
		// With no row yet, a valid article is required and a new unsaved row is filled from it; an
		// article with a non-zero typEvidence also gets detail entry, such as series and expiry.
		if (!invDet.isValid()) {
			if (!numPad.artikl.isValid()) return;
			invDet.reset();
			invDet.setArtikl(numPad.artikl);
			if (numPad.artikl.typEvidence != 0) numPad.bEditDetails = true;
		}
		// The listener captures this ID and loads the row again on OK, so it sees the current
		// database state; for a new row it does not load a valid row, and the listener creates
		// one.
		final String zasDetailID = invDet.zasobaDetailID;
		numPad.artikl.id = invDet.artiklID;
		numPad.artikl.nazev = invDet.artiklNazev;
		numPad.artikl.kod = invDet.artiklKod;
		numPad.artikl.katalog = invDet.artiklKatalog;
		numPad.artikl.BC = invDet.artiklBC;
		numPad.artikl.MJ = invDet.artiklMJ;
		numPad.docLine.artiklID = invDet.artiklID;
		numPad.docLine.mnozstvi = numPad.initQty = invDet.mnozstvi;
		numPad.docLine.zadanaMJ = (artikl != null) ? artikl.MJ : numPad.artikl.MJ;
		numPad.okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				try {
					final DlgNumpad docLineDlg = (DlgNumpad)dlg;
					final OMiniInventuraDetail invDet = new OMiniInventuraDetail(zasDetailID);

					// A new row with quantity 0 is not saved.
					if (!invDet.isValid() && docLineDlg.docLine.mnozstvi == 0) return;
					bModified = true;
					invDet.mnozstvi = docLineDlg.docLine.mnozstvi;
					invDet.dtEdit.setTimeInMillis(System.currentTimeMillis());

					if (invDet.isValid()) {
						// An isNew row set to zero is deleted instead of being saved.
						if (invDet.isNew && invDet.mnozstvi == 0) DBase.db.execSQL("DELETE FROM MiniInventuraDetail WHERE ZasobaDetail = ?", new Object[] { invDet.zasobaDetailID });
						else invDet.save(false);
					}
					else {
						invDet.isNew = true;
						invDet.zasobaDetailID = GM.newGuid();
						invDet.skladID = skladID;
						invDet.skladKod = skladKod;
						invDet.skPozKod = skPozKod;
						invDet.setArtikl(docLineDlg.artikl);

						// For an article with typEvidence 0 one row is written; otherwise each
						// entered detail becomes its own row with its own GUID, quantity, series
						// and expiry, replacing the quantity set above.
						if (docLineDlg.artikl.typEvidence == 0) invDet.save(true);
						else { // save each detail
							for (ODokladPolozkaDetail docLineDet : docLineDlg.arrDocDetails) {
								invDet.zasobaDetailID = GM.newGuid();
								invDet.mnozstvi = docLineDet.mnozstvi;
								invDet.serie = docLineDet.zasDetail.serie;
								invDet.dtExspirace.setTimeInMillis(docLineDet.zasDetail.dtExpirace.getTimeInMillis());
								invDet.save(true);
							}
						}
					}
					updateStatus();
					// Under the difference filter an edit can add or remove rows, so a full reload
					// with a new count is done; otherwise a requery keeps the scroll position.
					if (!getSelFilterId().contains(ActProdSel.FILTER_DIFF)) {
						list.getCursor().requery();
						list.getListView().invalidateViews();
					}
					else onUpdateData(-1);
				}
				catch (Exception ex) {
					GM.ShowError(ActMiniAuditSkPoz.this, R.string.errDataUpdate);
				}
			}
		};
		numPad.show();
	}
	catch (Exception ex) {
		GM.ShowError(this, ex, R.string.errDbRead);
	}
	finally {
		try {
			if (obj != null && !((Cursor)obj).isClosed()) ((Cursor)obj).close();
		}
		catch (Exception ex) {}
		// Editing comes back only when no dialog is open; while the numpad is open with detail
		// entry, the scanner is enabled so series can be scanned.
		if (!dlgNOEDITSCANShowing && (numPad == null || !numPad.isShowing())) enableEDIT(true);
		else if (numPad.bEditDetails) enableSCANNER(true);
	}
}

@Override
protected void onCancel() {
	if (bReadOnly) super.onCancel(); // back
	else {
		// After confirmation every counted row of this position is deleted before the base cancel
		// runs; if the delete fails the activity stays open.
		GM.ShowQuestion(this, R.string.msgCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				// delete all 
				try {
					DBase.db.execSQL("DELETE FROM MiniInventuraDetail WHERE SkladID = ? AND SkPoziceKod = ? COLLATE NOCASE", new Object[] { skladID, skPozKod });
					bModified = false;
					ActMiniAuditSkPoz.super.onCancel();
				}
				catch (Exception ex) {
				}
			}
		}, null);
	}
}

@Override
protected void onOK() {
	if (bReadOnly) {
		// Read-only mode only leaves the screen and reports it as cancelled.
		setResult(RESULT_CANCELED, getIntent());
		finish(); // back
	}
	else {
		GM.ShowQuestion(this, R.string.msgConfirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				ActMiniAuditSkPoz.super.onOK();
			}
		}, null);
	}
}

@Override
protected boolean joinZasobyForScan() {
	return false; // no JOIN
}

}
