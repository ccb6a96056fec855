/*
 * Runs a stock-position audit screen: a stock is chosen from those linked to the calling menu,
 * each scanned position code is downloaded or reopened in a detail activity, and the detail rows
 * gathered in the local MiniInventuraDetail table are shown grouped per position with running
 * totals. onCreate empties or creates that table, builds the list columns and fills the stock
 * spinner. Scans and list taps go through editSkPos, which disables editing until onActivityResult
 * refreshes the list and totals. Both the list query and the totals query filter by the selected
 * stock, so the spinner listener reruns both. Confirming OK uploads the collected data and only
 * then finishes.
 */
package cz.zenrario.mobiles5;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ActMiniAudit extends HeaderActivity implements OnHeaderListUpdateDataListener, AdapterView.OnItemClickListener {
	private HeaderList list = null;  // kompletní seznam sloupců a ukládání jejich nastavení
	private Spinner spStock = null;
	private TextView tvTotQty = null;
	private TextView tvTotQtyExp = null;
	private TextView tvTotQtyDiff = null;
	/**
	 * Loaded from the "fromMenu" intent extra; its id limits which stocks the spinner offers,
	 * nazev is the screen title and skupinaS5ID goes with the upload.
	 */
	private OMenu fromMenu = new OMenu(); // data menu
	/**
	 * One GUID per activity instance, sent with the upload so the whole session is submitted under
	 * a single id.
	 */
	private String miniAuditID = GM.newGuid();
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if (!DBase.isOpen()) { // mohlo se zavřít jinak aktivitou
    		GM.ShowErrorAndFinish(this, R.string.appFinished); return;	
    	}
    	
    	// source menu must be passed in intent
	    if (!getIntent().hasExtra("fromMenu")) {
	    	GM.ShowErrorAndFinish(this, "Internal ERROR: menu source not specified!");
    		return;
    	}

	    try { // load from
			fromMenu.load(getIntent().getStringExtra("fromMenu"));
		} catch (Exception e) {
    		GM.ShowErrorAndFinish(this, e, R.string.errDbRead); return;	
		}

	    enableKbScanner = true;

	    // create data structure date
	    Cursor cursor = null;

	    try {
	    	// Looks up the table in sqlite_master: if it exists, its rows are deleted so each
	    	// session starts empty (kept in CoApp.TESTMODE); if not, it is created.
	    	cursor = DBase.db.rawQuery("SELECT sql FROM sqlite_master WHERE type='table' AND name='MiniInventuraDetail'", null);
			if (cursor.moveToFirst()) {
				if (!CoApp.TESTMODE) DBase.db.execSQL(String.format("DELETE FROM %s", "MiniInventuraDetail"));
			}
			else OMiniInventuraDetail.createDbTable();
	    } catch (Exception e) {
	         GM.ShowErrorAndFinish(this, e, R.string.errDataSave); return;	
	    } finally {
	       try { if (cursor != null && !cursor.isClosed()) cursor.close(); } catch(Exception e) {}
	       // The variable is reused for the spinner query below, so it is reset once the first
	       // cursor is closed.
	       cursor = null;
	    }
	    
	    setContent(R.layout.miniaudit, fromMenu.nazev, true);
	    
		tvTotQty = (TextView) findViewById(R.id.tvTotQty);
		tvTotQtyExp = (TextView) findViewById(R.id.tvTotExp);
		tvTotQtyDiff = (TextView) findViewById(R.id.tvTotDiff);
	
	    list = (HeaderList) findViewById(R.id.hdrList);
	    ColumnMapping col1 = new ColumnMapping("SkPoziceKod", 0, R.string.labelSkPos);
	    ColumnMapping col2 = new ColumnMapping("Qty", Cursor.FIELD_TYPE_FLOAT, R.string.labelExpQty);
	    ColumnMapping col3 = new ColumnMapping("QtyExp", Cursor.FIELD_TYPE_FLOAT, R.string.labelQty);
	    ColumnMapping col4 = new ColumnMapping("QtyDiff", Cursor.FIELD_TYPE_FLOAT, R.string.labelDiff);
	    list.availColumns.add(col1);
	    list.availColumns.add(col2);
	    list.availColumns.add(col3);
	    list.availColumns.add(col4);

	    list.defaultColumns.add(new Column(col1, -2, 3, 22, 0));
	    // col2 has no top-level default column; it is shown only in the sub-row nested under the
	    // col3 column.
	    list.defaultColumns.add(new Column(col3, 95, 21, 18, 0, new Row[] { new Row(new Column[] { new Column(col2, 95, 5, 14, 0) }) }));
	    list.defaultColumns.add(new Column(col4, 95, 21, 22, 0));
	    
	    // init ListView
	    list.init();

	    spStock = (Spinner) findViewById(R.id.spStock);

        try {
        	List<SpinnerString> data = new ArrayList<SpinnerString>();
    		String szName;
    		String szID;
    		// fromMenu.id is inserted between quotes, so only stocks joined to this menu are
    		// listed, sorted by name.
    		String szSql = String.format("SELECT S.ID, S.Nazev FROM Sklad AS S INNER JOIN SkladSkladyVydej_MenuMenu_SkladyVydej AS M ON (M.Menu_SkladyVydej = '%s' AND S.ID = M.SkladyVydej) ORDER BY S.Nazev", fromMenu.id); // načíst získané
        	cursor = DBase.db.rawQuery(szSql, null);
        	// On an empty result moveToFirst leaves the cursor after the last row, so the loop
        	// adds nothing and the spinner stays empty.
        	cursor.moveToFirst();
        	while (!cursor.isAfterLast()) {
        		szName = cursor.getString(1);
             	szID = cursor.getString(0);
                data.add(new SpinnerString(szName, szID));
        		cursor.moveToNext();
        	}

        	cursor.close();

        	ArrayAdapter<SpinnerString> adapter = new ArrayAdapter<SpinnerString>(this, R.layout.rowspinner, data);
        	adapter.setNotifyOnChange(false);
        	adapter.setDropDownViewResource(R.layout.rowspinner);
        	spStock.setAdapter(adapter);
        	if (data.size() > 0) {
        		spStock.setSelection(0);
        	}
        	spStock.setOnItemSelectedListener(onSelStock);
        }catch (Exception e) {
           	GM.ShowErrorAndFinish(this, e, R.string.errDataSave); return;	
         } finally {
        	 try { if (cursor != null && !cursor.isClosed()) cursor.close(); } catch(Exception e) {}
         }

        // Fills the totals for whatever stock is selected now, without waiting for the selection
        // listener.
        updateStatus();
	}

	// get spinner selected stock server id
	protected final String getSelStockId() {
		if (spStock != null) {
			Object obj = spStock.getSelectedItem();
			// Falls back to a fixed id when nothing is selected or the item is not a
			// SpinnerString; callers check the id with GM.isGuidValid before using it.
			if (obj == null || !(obj instanceof SpinnerString)) return "00000000-0000-0000-0000-000000000000";
			return ((SpinnerString)obj).value;
		}
		return "00000000-0000-0000-0000-000000000000"; // nic nevybráno
	}
	
	@Override
	protected void onBarCode(final String Code) {
		final String stockID = getSelStockId();
		if (!GM.isGuidValid(stockID)) {
			GM.ShowError(this, R.string.msgNoSelStock);
			return;
		}

		Cursor cursor = null;

        try {
			// Bound parameters carry the stock and code; COLLATE NOCASE makes a scan match a
			// stored position code that differs only in letter case.
			String szSql = String.format("SELECT * FROM %s WHERE SkladID = ? AND SkPoziceKod = ? COLLATE NOCASE", "MiniInventuraDetail"); 
        	cursor = DBase.db.rawQuery(szSql, new String[] { stockID, Code });
        	if (!cursor.moveToFirst()) { // not exitst
        		// No local rows for this position: download it, then open the detail editable.
        		loadSkPos(stockID, Code); // download pozice from server and start fragment
			}
			else { // existit - enter - edit data or re-start fragment
				// The first listener downloads the position again; the second re-enables editing
				// first, because editSkPos returns at once while editing is disabled, then opens
				// the stored rows read-only.
				GM.ShowQuestion(this, String.format("%s (%s)", getString(R.string.msgConfirmEditMiniAudit), Code), 
						new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { loadSkPos(stockID, Code); } }, 
						new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { enableEDIT(true); editSkPos(Code, true); } });
			}

        } catch (Exception e) {
        	GM.ShowError(this, e, R.string.errDbRead); 
		}  finally {
			try { if (cursor != null && !cursor.isClosed()) cursor.close(); } catch(Exception e) {}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		Cursor cursor = null;
		
        try {
			// A null cursor for the tapped row means there is nothing to open.
			cursor = list.getCursor(pos);
			if (cursor == null) return;
			
			String Code = DBase.getString(cursor, "SkPoziceKod");
			editSkPos(Code, true);
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDataRead); 
		}
	}

	private void loadSkPos(String stockId, final String skPosCode) {
		CoCommunication.downloadMiniAudit(this, stockId, skPosCode, new CoCommunication.CommResultListener() {
	   		@Override
	    	public void onResult(boolean ok, Bundle data) {
	   			// The list is refreshed whether or not the download worked; only on success does
	   			// the detail open, and on failure editing is just switched back on.
	   			onUpdateData(-1);
	   			if (ok) editSkPos(skPosCode, false);
	   			else enableEDIT(true);
	   		}
		});
	}
	
	private void editSkPos(String skPosId, boolean readOnly) {
		// Disabling editing here keeps a second scan or tap from opening another detail while one
		// is active; onActivityResult switches it back on.
		if (!isEDITEnabled()) {
			return; // someone disabled us
		}
		enableEDIT(false);

		Intent intent = new Intent(this, ActMiniAuditSkPoz.class); // show detail
		intent.putExtra("stockID", getSelStockId());
		intent.putExtra("ID", skPosId);
		// The screen-wide bReadOnly forces read-only even when the caller asks for an editable
		// detail.
		intent.putExtra("readOnly", bReadOnly || readOnly);
		this.startActivityForResult(intent, 0); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Nothing is refreshed when the screen is read-only or the detail returned no Intent.
			if (!bReadOnly && data != null) {
				onUpdateData(-1);
				updateStatus();
				// Marks the session modified only if the grouped list has at least one position,
				// which decides whether OK and Cancel ask before leaving.
				bModified = list.getCursor().getCount() > 0; // if no data nothing to save
			}
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDbRead); 
		} finally {
			// otherwise dialog {R.string.msgNOEDITSCAN} is showing - waits Yes,No...
			if (!dlgNOEDITSCANShowing) enableEDIT(true);
		}						
	}

	// Update totals
	private void updateStatus() {
		Cursor cursor = null;
		double totQty = 0.0;
		double totExp = 0.0;
		double totDiff = 0.0;

        try {
			// Example for one row with Mnozstvi 3, OcekMnozstvi 5, PickMnozstvi 1: expected 5-1=4,
			// difference |3-4|=1. ABS keeps a surplus on one row and a shortage on another from
			// cancelling out in the third sum.
			String szSql = String.format("SELECT SUM(Mnozstvi), SUM(OcekMnozstvi-PickMnozstvi), SUM(ABS(Mnozstvi-(OcekMnozstvi-PickMnozstvi))) FROM MiniInventuraDetail WHERE SkladID = '%s'", getSelStockId()); 
        	cursor = DBase.db.rawQuery(szSql, null);
        	if (cursor.moveToFirst()) {
        		totQty = DBase.getDouble(cursor, 0);
        		totExp = DBase.getDouble(cursor, 1);
        		totDiff = DBase.getDouble(cursor, 2);
			}
        } catch (Exception e) {
        	GM.ShowError(this, e, R.string.errDbRead); 
		}  finally {
			try { if (cursor != null && !cursor.isClosed()) cursor.close(); } catch(Exception e) {}
		}

		// If the query fails, the totals show as zero.
		if (tvTotQty != null) tvTotQty.setText(GM.formatQty(totQty));
		if (tvTotQtyExp != null) tvTotQtyExp.setText(GM.formatQty(totExp));
		if (tvTotQtyDiff != null) tvTotQtyDiff.setText(GM.formatQty(totDiff));
	}
		
	private String getSql() {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT SkPoziceKod");
		ArrayList<ColumnMapping> selCols = new ArrayList<ColumnMapping>(); // seznam zobrazených sloupců
		list.shownColumns.toArray(selCols);
		// Each shown column other than the position code becomes an aggregate picked by its
		// display label and aliased to its dbName, e.g. col2 gives "SUM(OcekMnozstvi-PickMnozstvi)
		// AS Qty"; a label that matches no case adds the bare dbName.
		for (ColumnMapping selCol : selCols) {
			if (selCol.displayNameId != R.string.labelSkPos) { /* mandatory */
				sql.append(',');
				switch (selCol.displayNameId) {
				case R.string.labelExpQty: sql.append("SUM(OcekMnozstvi-PickMnozstvi) AS"); break;
				case R.string.labelQty:	sql.append("SUM(Mnozstvi) AS"); break;
				case R.string.labelDiff: sql.append("SUM(ABS(Mnozstvi-(OcekMnozstvi-PickMnozstvi))) AS"); break;
				}
				sql.append(' ');
				sql.append(selCol.dbName);
			}
		}
		// Grouping by position code gives one list row per position, summing all detail rows
		// stored for it under the selected stock.
		sql.append(String.format(" FROM MiniInventuraDetail WHERE SkladID = '%s' GROUP BY SkPoziceKod", getSelStockId()));
		
	    // The sort comes from the list's column settings; without one the rows keep SQLite's
	    // grouped order.
	    String sort = list.getSqlSort();
	    if (!TextUtils.isEmpty(sort)) {
	    	sql.append(" ORDER BY ");
	    	sql.append(sort);
	    }
				    
		return sql.toString();
	}

	// HeaderList cols changed
	@Override
	public void onUpdateData(int _dataCount) {
		// Returns when the list or its columns are not set up yet, such as before onCreate has
		// added them.
		if (list == null || list.availColumns.size() == 0) return;

		try {
			Cursor cursor = list.getCursor();
			if (cursor != null) {
				// The old cursor is unmanaged before it is closed, so the activity does not try to
				// handle a closed cursor later.
				stopManagingCursor(cursor);
				if (cursor != null && !cursor.isClosed()) cursor.close();
			}
			cursor = DBase.db.rawQuery(getSql(), null);
			startManagingCursor(cursor);
			list.setCursor(cursor);
		} catch (Exception e) {
			// On a query failure the list's loading state is ended and the error shown.
			list.stopDataLoad();
			GM.ShowError(this, e, R.string.errDbRead); 
		} 
	}

	@Override
	protected void onCancel() {
		// Leaving asks first only when the screen is editable and holds collected positions.
		if (!bReadOnly && bModified)
			GM.ShowQuestion(this, R.string.msgCancel, 
					new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { ActMiniAudit.super.onCancel(); } }, null);
        else super.onCancel();
	}

	@Override
	protected void onOK() {
		// With nothing to save, OK leaves through onCancel, so no upload happens.
		if (!bReadOnly && bModified) 
			GM.ShowQuestion(this, R.string.msgConfirmMiniAudit, 
					new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {ClearDissmissOnDialogScanOK(dialog); onFinishAsynch(1); } }, null);
        else super.onCancel(); // if no data nothing to save
	}

	/**
	 * Two-step finish: step 1 uploads the session, and only its success callback runs step 2,
	 * which closes the screen through HeaderActivity's onOK; a failed upload re-enables editing
	 * and the screen stays open.
	 */
	private void onFinishAsynch(int step) {
		switch (step) {
		case 1: 
	   		CoCommunication.uploadMiniAudit(this, fromMenu.skupinaS5ID, miniAuditID, new CoCommunication.CommResultListener() {
		   		@Override
		    	public void onResult(boolean ok, Bundle data) {
		   			if (ok) onFinishAsynch(2);
		   			else enableEDIT(true);
		   		}
			});	
	   		break;
		case 2: 
			super.onOK();
	   		break;
		}
	}

	private AdapterView.OnItemSelectedListener onSelStock = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// A new stock changes the filter of both queries, so the list and the totals are
			// reloaded.
			if ((SpinnerString)arg0.getItemAtPosition(arg2) != null) {
				onUpdateData(-1);
				updateStatus();
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
}
