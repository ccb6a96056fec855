package cz.zenrario.mobiles5;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pickup screen for document lines whose TypArtiklu is 6. Lines are edited in mapLines and
 * mirrored into TmpTrn so list queries can join them. They are written to the database only by
 * saveData.
 */
public class ActExpPickupObaly extends ActProdSel implements OnHeaderListGetValueListener, AdapterView.OnItemLongClickListener {

	/**
	 * Default stock position config keyed by stock id, for stocks assigned to the starting menu.
	 */
	private HashMap<String, SkladSkPozConfig> mapDefPoz = new HashMap<String, SkladSkPozConfig>();
	private int maxPoradi = 0;

	private OPickupDoklad curDoc = null;
	private OPickup pickup = new OPickup();

	/**
	 * Recorded lines keyed by line id. A line is removed when its quantity becomes zero.
	 */
	private HashMap<String, OPickupDokladPolozka> mapLines = new HashMap<String, OPickupDokladPolozka>();

	/**
	 * Lines removed from mapLines after their quantity became zero, written by saveData.
	 */
	private ArrayList<OPickupDokladPolozka> arrZeroLines = new ArrayList<OPickupDokladPolozka>();

	private Spinner spDoc = null;
	private TextView tvInfo = null;
	private TextView tvLineCnt = null;
	private TextView tvMJCnt = null;
	private Button btnFinish = null;

	public DlgNumpad numPad = null;

	private OMenu fromMenu = new OMenu();

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		//if we created numPad treat it as transient instance and reactivate with different UI
		if (numPad != null) {
			// The numpad is rebuilt for the new configuration and shown again if it was open.
			DlgNumpad oldNumPad = numPad;
			numPad = new DlgNumpad(ActExpPickupObaly.this, null);
			//set last configuration
			numPad.artikl = oldNumPad.artikl;
			numPad.docLine = oldNumPad.docLine;
			numPad.docHdr = oldNumPad.docHdr;
			numPad.arrDocDetails = oldNumPad.arrDocDetails;
			numPad.mapSubLnDetail = oldNumPad.mapSubLnDetail;
			numPad.arrLnProPrebytecneMnozstvi = oldNumPad.arrLnProPrebytecneMnozstvi;
			numPad.zasoba = oldNumPad.zasoba;
			numPad.bReadOnly = oldNumPad.bReadOnly;
			numPad.initQty = oldNumPad.initQty;
			numPad.okListener = oldNumPad.okListener;
			if (oldNumPad.isShowing()) {
				oldNumPad.dismiss();
				numPad.show();
			}
		}
		
		// Rebuilds the whole layout and reloads documents, so selection returns to the first
		// document.
		setUI(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//check if DB is ok
		if (!DBase.isOpen()) {
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}

		// init must succeed before setUI: the stock filter needs fromMenu.id, and the list joins
		// the TmpTrn rows init writes.
		if (!init()) {
			return;
		}

		enableKbScanner = true;

		setUI(true);
	}

	private void setUI(boolean bFirstTime) {

		//setup filter owner menu name to static filter
		strStockFilter = String.format("ID IN (SELECT SkladyVydej FROM SkladSkladyVydej_MenuMenu_SkladyVydej WHERE Menu_SkladyVydej = '%s')", fromMenu.id);
				
		setContent(R.layout.exppickupobaly, R.string.titlePickupObaly);

		mapFilters.put(FILTER_ALL, R.string.filterProdAll); //display name for all items filter option
		mapFilters.put(FILTER_STORE, R.string.filterProdStore); //display name for store items filter option
		mapFilters.put(FILTER_DOC, R.string.filterProdDoc); //display name for document items filter option
		mapFilters.put(FILTER_LAST, R.string.filterProdLast); //display name for last scanned item filter option
		mapFilters.put(FILTER_FULLTEXT, R.string.labelFulltext);

		//setup all buttons
		btnFinish = (Button) findViewById(R.id.btnFinish);
		btnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOK();
			}
		});

		//document details
		tvInfo = (TextView) findViewById(R.id.tvInfo);
		tvInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
		//picked items count and qty
		tvLineCnt = (TextView) findViewById(R.id.tvLineCnt);
		//total items qty
		tvMJCnt = (TextView) findViewById(R.id.tvMJcnt);

		//setup list of items ----------------------------------------------------------
		//prepare all possible columns to be presented --------------
		ColumnMapping colName = new ColumnMapping("Nazev", 0, R.string.labelName);
		ColumnMapping colCatNo = new ColumnMapping("Katalog", 0, R.string.labelCatalog);
		ColumnMapping colStock = new ColumnMapping("storeQty", 2, R.string.labelStockQty);
		// Quantity has no DB field; onGetValue fills it from mapLines.
		ColumnMapping colQty = new ColumnMapping("", 2, R.string.labelQty);
		ColumnMapping colPrice = new ColumnMapping("", 2, R.string.labelUnitPrice);
		ColumnMapping colPhoto = new ColumnMapping("Obrazek", 7, R.string.labelImg);

		list.availColumns.add(colPhoto);
		list.availColumns.add(colName);
		list.availColumns.add(new ColumnMapping("Zkratka20", 0, R.string.labelShort20));
		list.availColumns.add(new ColumnMapping("Zkratka12", 0, R.string.labelShort12));
		list.availColumns.add(colCatNo);
		list.availColumns.add(new ColumnMapping("AltNazev", 0, R.string.labelNameFromCatalog));
		list.availColumns.add(new ColumnMapping("Kod", 0, R.string.labelCode));
		list.availColumns.add(new ColumnMapping("PLU", 0, R.string.labelPLU));
		list.availColumns.add(new ColumnMapping("CarovyKod", 0, R.string.labelBarCode));
		list.availColumns.add(new ColumnMapping("Baleni", 0, R.string.labelBaleni));
		list.availColumns.add(new ColumnMapping("Znacka", 0, R.string.labelZnacka));
		list.availColumns.add(new ColumnMapping("Varianta", 0, R.string.labelVarianta));
		list.availColumns.add(new ColumnMapping("Vyrobce", 0, R.string.labelVyrobce));
		list.availColumns.add(new ColumnMapping("Poznamka", 0, R.string.labelNote));
		list.availColumns.add(new ColumnMapping("Poradi", 1, R.string.labelPoradi));
		list.availColumns.add(colQty);
		list.availColumns.add(new ColumnMapping("PredpQty", 2, R.string.labelPredpokladano));
		list.availColumns.add(new ColumnMapping("DostQty", 2, R.string.labelDostupne));
		list.availColumns.add(new ColumnMapping("Rezervovano", 2, R.string.labelRezervovano));
		list.availColumns.add(new ColumnMapping("Objednano", 2, R.string.labelObjednano));
		list.availColumns.add(colStock);
		// Sell price is listed whenever prices are shown. Buy price and unit price also need
		// purchase prices enabled.
		if (CoApp.zobrazovatCeny) {
			list.availColumns.add(new ColumnMapping("", 2, R.string.labelPriceSell));
			if (CoApp.zobrazovatNakupniCeny)
				list.availColumns.add(new ColumnMapping("NakupniCena", 2, R.string.labelPriceBuy));
			if (CoApp.zobrazovatNakupniCeny)
				list.availColumns.add(colPrice);
		}
		list.availColumns.add(new ColumnMapping("Jednotka", 0, R.string.labelMJ));
		list.availColumns.add(new ColumnMapping("Hmotnost", 2, R.string.labelWeight));
		list.availColumns.add(new ColumnMapping("VychoziPoziceKod", 0, R.string.labelDefSkPos));

		// The photo column is shown by default only when any artikl image exists. A failed count
		// just leaves it out.
		try {
			//add photo if exists some
			if (DBase.getSqlCount("SELECT COUNT(*) FROM ArtiklObrazek") > 0) {
				list.defaultColumns.add(new Column(colPhoto, 54, Gravity.CENTER, 20, 0));
			}
		} catch (Exception ex) {
		}

		Row row;

		// Name column shows the catalog number as a sub-row.
		list.defaultColumns.add(new Column(colName, -2, Gravity.LEFT, 20, 0, Color.rgb(255, 255, 192), new Row[] { row = new Row(new Column(colCatNo, -2, Gravity.LEFT, 12, 0)) }));

		//add qty at the end
		list.defaultColumns.add(new Column(colQty, 95, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 22, 0));

		//prepare list view to start working with it ----------------------
		list.init();

		ArrayList<OPickupDoklad> arrDocs = new ArrayList<OPickupDoklad>();

		Cursor crsData = null;

		try {
			final Intent thisIntent = getIntent();
			String strSql = "SELECT * FROM PickupDoklad";
			String[] sqlArgs = null;

			// Any docID extra means editing existing data: the button becomes OK, and
			// onOK/onCancel skip upload. Only a non-empty id limits the list to that document.
			if (thisIntent.hasExtra("docID")) { //when data were provided then filter specific document
				btnFinish.setText(R.string.labelOk);
				if (!TextUtils.isEmpty(thisIntent.getStringExtra("docID"))) {
					strSql += " WHERE ID = ?";
					sqlArgs = new String[] { thisIntent.getStringExtra("docID") };
				}
			}

			//sort lines by order
			strSql += " ORDER BY Poradi";

			//open docs cursor
			crsData = DBase.db.rawQuery(strSql, sqlArgs);
			// An empty result leaves isAfterLast true, so no documents are added.
			crsData.moveToFirst();
			OPickupDoklad doc;
			while (!crsData.isAfterLast()) {
				doc = new OPickupDoklad(crsData); //load header
				arrDocs.add(doc);
				crsData.moveToNext();
			}
			crsData.close();
			crsData = null;

		} catch (Exception ex) {
			GM.ShowErrorAndFinish(this, ex, R.string.errDbRead);
			return;

		} finally {
			try {
				if (crsData != null && !crsData.isClosed())
					crsData.close();
			} catch (Exception exClose) {
			}

		}

		//fill documents spinner
		final ArrayAdapter<OPickupDoklad> adapterDoc = new ArrayAdapter<OPickupDoklad>(this, R.layout.rowspinner, arrDocs);
		// The adapter is not refreshed automatically.
		adapterDoc.setNotifyOnChange(false);
		adapterDoc.setDropDownViewResource(R.layout.rowspinner);
		spDoc = (Spinner) findViewById(R.id.spDoc);
		spDoc.setAdapter(adapterDoc);
		spDoc.setOnItemSelectedListener(onSelDoc);

		//prepare all items to be processed
		if (arrDocs.size() > 0)
			spDoc.setSelection(0);
		else
			onUpdateData(-1);

		//display total count and total qty
		updateStatus();

	}

	/**
	 * Initializes data for processing
	 * 
	 * @return true if ok or false if screen should be finished
	 */
	private boolean init() {

		Cursor crsData = null;

		try {
			//load menu which started this screen
			fromMenu.reset();

			// The fromMenu extra is required. Without it the screen finishes, since stock
			// filtering depends on the menu id.
			if (!getIntent().hasExtra("fromMenu")) {
				GM.ShowErrorAndFinish(this, "Internal ERROR: menu source not specified!");
				return false;
			}

			fromMenu.load(getIntent().getStringExtra("fromMenu"));

			//load definition of pickup data
			pickup.load();

			if (!pickup.isValid()) {
				GM.ShowErrorAndFinish(this, "Internal ERROR: no pickup defined!");
				return false;
			}

			//ensure temp tables
			DBase.ensureTempTables();

			// TmpTrn is emptied so only lines loaded here are joined by list queries. The
			// transaction is ended in finally, after the loads below.
			DBase.db.beginTransaction();
			DBase.db.execSQL("DELETE FROM TmpTrn");
			DBase.db.setTransactionSuccessful();

			String strSql;
			//load lines for any document
			strSql = String.format("SELECT * FROM PickupDokladPolozka WHERE TypArtiklu = %d ORDER BY Poradi", 6);
			crsData = DBase.db.rawQuery(strSql, null);
			crsData.moveToFirst();
			OPickupDokladPolozka line;
			while (!crsData.isAfterLast()) {
				line = new OPickupDokladPolozka(crsData);
				line.saveToTempTable(); //required to be able to join TmpTrn table
				mapLines.put(line.id, line);
				crsData.moveToNext();
			}
			crsData.close();
			crsData = null;

			//load all default skladove pozice
			SkladSkPozConfig defPoz;
			strSql = String.format("SELECT SkladyVydej, PouzitVychoziPoziceZasob, VychoziPozice, ScanovatPozici FROM SkladSkladyVydej_MenuMenu_SkladyVydej WHERE Menu_SkladyVydej = '%s'", fromMenu.id);
			crsData = DBase.db.rawQuery(strSql, null);
			crsData.moveToFirst();
			while (!crsData.isAfterLast()) {
				// Columns: 0 stock id (map key), 1 use default position flag, 2 default position,
				// 3 scan position flag.
				defPoz = new SkladSkPozConfig(DBase.getBool(crsData, 1), DBase.getString(crsData, 2), DBase.getBool(crsData, 3));
				mapDefPoz.put(DBase.getString(crsData, 0), defPoz);
				crsData.moveToNext();
			}
			crsData.close();
			crsData = null;

			//get current max poradi for whole document
			maxPoradi = OPickupDokladPolozka.getMaxPoradi();

			return true;

		} catch (Exception ex) {
			GM.ShowErrorAndFinish(this, ex, R.string.errDbRead);
			return false;

		} finally {

			//release opened cursor ...
			try {
				if (DBase.db.inTransaction())
					DBase.db.endTransaction();
			} catch (Exception exTrn) {
			}
			try {
				if (crsData != null && !crsData.isClosed())
					crsData.close();
			} catch (Exception exClose) {
			}

		}

	}

	//display total count and total qty
	private void updateStatus() {
		// Counts lines with a positive pickup quantity across all documents in mapLines. For
		// example, quantities 2, 0 and 3.5 give count 2 and total 5.5. Shows "-" when no document
		// is selected.
		int cntDist = 0;
		double qtyTotal = 0;
		String strPoc = "-";
		String strQty = "-";
		if (curDoc != null) {
			for (OPickupDokladPolozka line : mapLines.values()) {
				if (line.mnozstviPickup > 0) {
					++cntDist;
					qtyTotal += line.mnozstviPickup;
				}
			}
			strQty = GM.formatQty(qtyTotal);
			strPoc = String.format("%d", cntDist);
		}

		tvLineCnt.setText(strPoc);
		tvMJCnt.setText(strQty);
	}

	/**
	 * Enable or disable EDIT mode now
	 */
	@Override
	protected void enableEDIT(boolean enable) {
		super.enableEDIT(enable);
		if (btnFinish != null)
			btnFinish.setEnabled(enable);
	}

	/**
	 * Order matters: base scan-OK handling, then an open numpad, then a document number or box
	 * match (case-insensitive), and only then product lookup. A code equal to a document number
	 * never reaches product lookup.
	 */
	@Override
	protected void onBarCode(String code) {

		//let base handle scanned code first
		if (handleScanOK(code, btnFinish)) {
			enableSCANNER(true);
			return;
		}

		//forward code to shown numpad
		if (numPad != null && numPad.isShowing()) {
			numPad.onBarCode(code);
			if (!dlgNOEDITSCANShowing)
				enableSCANNER(true);
			return;
		}

		if (spDoc != null) {
			OPickupDoklad doc;
			//try to find document by its number or box
			for (int i = 0; i < spDoc.getCount(); i++) {
				doc = (OPickupDoklad) spDoc.getItemAtPosition(i);

				if (doc.cisloDokladu.equalsIgnoreCase(code) || doc.box.equalsIgnoreCase(code)) {
					spDoc.setSelection(i);
					return;
				}
			}
		}

		super.onBarCode(code);
	}

	/**
	 * Prepare select statement depending on currently selected filter and sort
	 * 
	 * @param Id
	 *            "CNT" to count rows only, ID of artikl to select just that artikl, or empty for the list data
	 */
	private String getSql(String Id) {
		// Id "CNT" (any case) builds a count query. A non-empty other value builds a query for
		// that artikl only, with the filter forced to FILTER_ALL and just A.ID and TmpTrn.Line
		// selected. Null or empty builds the list query. Column 1 is always TmpTrn.Line, and
		// onGetValue, onItemLongClick, onEdit and the numpad callback read line ids from it.
		boolean bCountOnly = (!TextUtils.isEmpty(Id) && Id.equalsIgnoreCase("CNT"));
		boolean bDataForItemById = (!bCountOnly && !TextUtils.isEmpty(Id));

		// Filter ids below are compared with ==, which matches only when the id is the same String
		// instance as the ActProdSel FILTER_ constant.
		String strFilId = bDataForItemById ? FILTER_ALL : getSelFilterId();
		String strStockId = getSelStockId();

		StringBuilder strSql = new StringBuilder();
		StringBuilder strWhere = new StringBuilder();

		//setup column to retrieve
		boolean bJoinDefaultSkPozTable = false;
		if (bCountOnly)
			strSql.append("SELECT COUNT(A.ID)");
		else {
			//there is a lot of different fields in the field list for display so implement special handling
			strSql.append("SELECT A.ID, TmpTrn.Line");
			//use only shown columns when possible
			if (!bDataForItemById) {
				//iterate UI columns and find corresponding db fields (some are dynamic - depends on context)
				ArrayList<ColumnMapping> tmpList = new ArrayList<ColumnMapping>();
				list.shownColumns.toArray(tmpList);
				// Columns without a DB field are skipped, except unit price, sell price and name,
				// which are mapped to fixed expressions below.
				for (ColumnMapping col : tmpList) {
					//if there is database field and it is not already included (i.e.: "" == priceDocument) then add to the list
					// force add database cena value
					if (TextUtils.isEmpty(col.dbName) && col.displayNameId != R.string.labelUnitPrice && col.displayNameId != R.string.labelPriceSell && col.displayNameId != R.string.labelName)
						continue;
					strSql.append(',');

					if (col.displayNameId == R.string.labelUnitPrice) {
						strSql.append(CoApp.zobrazovatCeny ? "PC.Cena" : "NULL"); //document or last price
					} else if (col.displayNameId == R.string.labelPriceSell) {
						strSql.append("A.VychoziCena AS VychoziCena");
					} else if (col.displayNameId == R.string.labelName) {
						strSql.append("A.Nazev AS Nazev");
					} else if (col.displayNameId == R.string.labelDefSkPos) {
						strSql.append("SP.Kod AS " + col.dbName);
						//add flag of this column to join SkPozice once
						bJoinDefaultSkPozTable = true;
					} else if (col.dbName.compareToIgnoreCase("storeQty") == 0) {
						strSql.append("Z.Mnozstvi AS " + col.dbName);
					} else if (col.dbName.compareToIgnoreCase("nakupniCena") == 0) {
						strSql.append("Z.NakupniCena AS NakupniCena"); //nakupní cena
					} else if (col.dbName.compareToIgnoreCase("objednano") == 0 || col.dbName.compareToIgnoreCase("rezervovano") == 0) {
						strSql.append("Z." + col.dbName + " AS " + col.dbName);
					} else if (col.dbName.compareToIgnoreCase("predpqty") == 0) {
						// Expected quantity is stock minus reserved plus ordered, e.g. 10 - 3 + 5
						// = 12. Available quantity below is stock minus reserved, giving 7.
						strSql.append("(Z.Mnozstvi-Z.Rezervovano+Z.Objednano) AS " + col.dbName);
					} else if (col.dbName.compareToIgnoreCase("dostqty") == 0) {
						strSql.append("(Z.Mnozstvi-Z.Rezervovano) AS " + col.dbName); //stav dostupného množství
					} else if (col.displayNameId == R.string.labelPoradi) {
						//force getting poradi from TmpTrn table instead of original line data
						strSql.append("TmpTrn." + col.dbName + " AS " + col.dbName);
					} else if (col.displayNameId == R.string.labelOrderNo) {
						//force getting poradi from TmpTrn table instead of original line data
						strSql.append("TmpTrn." + col.dbName + " AS " + col.dbName);
					} else {
						if (col.displayNameId == R.string.labelCatalog)
							strSql.append("A.Katalog AS " + col.dbName);
						else if (col.displayNameId == R.string.labelCode) //do not select alternate code here!
							strSql.append("A.Kod AS " + col.dbName);
						else
							strSql.append("A." + col.dbName + " AS " + col.dbName);
					}
				}
			}
		}

		//setup join and where	
		if (strFilId == ActProdSel.FILTER_DOC) { //only artikls from that document
			// The document filter starts from TmpTrn, so it lists only artikls recorded for the
			// current document in the selected stock. Zasoba is outer-joined so artikls without
			// stock still show, and the count query skips both extra joins.
			strSql.append(" FROM TmpTrn");
			strSql.append(String.format(" INNER JOIN Artikl AS A ON (A.ID = TmpTrn.Artikl AND TmpTrn.Sklad = '%s' AND TmpTrn.VzorDocNo = '%s')", strStockId, curDoc != null ? curDoc.id : ""));

			if (!bCountOnly) {

				strSql.append(String.format(" LEFT OUTER JOIN Zasoba AS Z ON (Z.Artikl = A.ID AND Z.Sklad = '%s')", strStockId));

				if (bJoinDefaultSkPozTable)
					strSql.append(String.format(" LEFT OUTER JOIN SkladPozice AS SP ON (SP.ID = Z.VychoziSkPozice)"));
			}

		} else { //other selections list artikls from stock

			if (strWhere.length() > 0)
				strWhere.append(" AND");
			strWhere.append(String.format(" A.TypArtiklu = %d", 6));

			//filter only product items with available qty
			if (strWhere.length() > 0)
				strWhere.append(" AND");
			// Only stock rows with a positive quantity are listed. Under the all and fulltext
			// filters, rows allowed to go below zero are listed too.
			strWhere.append(" (Z.Mnozstvi > 0");

			//allow selection of products to minus
			if (strFilId == ActProdSel.FILTER_ALL || strFilId == ActProdSel.FILTER_FULLTEXT)
				strWhere.append(" OR Z.VydejDoMinusu = 1");
			strWhere.append(")");

			//apply other filters
			if (strFilId != ActProdSel.FILTER_ALL) {
				// Known filter keys are handled by name. Any key missing from mapFilters is
				// treated as a product group id.
				if (strFilId == ActProdSel.FILTER_NOGRP) {
					if (strWhere.length() > 0)
						strWhere.append(" AND");
					strWhere.append(" (Z.Skupina IS NULL OR LENGTH(Z.Skupina) = 0)");

				} else if (strFilId == ActProdSel.FILTER_LAST) {
					if (strWhere.length() > 0)
						strWhere.append(" AND");
					strWhere.append(String.format(" A.ID = '%s'", lastProdId));

				} else if (!mapFilters.containsKey(strFilId)) {
					if (strWhere.length() > 0)
						strWhere.append(" AND");
					strWhere.append(String.format(" Z.Skupina IN (%s)", getProdGrpIn(strFilId)));

				} else
				//implement fulltext search for all field
				if (strFilId == ActProdSel.FILTER_FULLTEXT) {
					if (!TextUtils.isEmpty(filterFullText)) {
						//search display field for text fragment
						ColumnMapping search = list.getSearchColumn();
						if (search != null && !TextUtils.isEmpty(search.dbName)) {
							String fldSearch = search.dbName;
							//most of default name columns has name in "Nazev" xor "NazevDiacr" (diacritics removed) DB column - use it to emulate caseInsensitive search function to allow LIKE without function call
							if (search.displayNameId == R.string.labelName) {
								// If removing diacritics leaves the typed text unchanged, the
								// diacritics-free column is searched, so "kava" also matches names
								// with accented letters. Otherwise the original name column is
								// searched.
								if (GM.removeDiacritics(filterFullText).equalsIgnoreCase(filterFullText))
									fldSearch = "A.NazevDiacr";
								else
									fldSearch = "A.Nazev";
							}

							if (strWhere.length() > 0)
								strWhere.append(" AND");
							//escape quotes of the typed text for the SQL literal
							strWhere.append(String.format(" %s LIKE '%%%s%%'", fldSearch, filterFullText.replace("'", "''")));
						}
					}
				}
			}

			//setup join condition
			strSql.append(" FROM Artikl AS A");
			strSql.append(String.format(" INNER JOIN Zasoba AS Z ON (Z.Artikl=A.ID AND Z.Sklad='%s')", strStockId));

			// Outer join gives TmpTrn.Line as null for artikls not yet recorded on the current
			// document. Those rows then open a new line on edit.
			strSql.append(String.format(" LEFT OUTER JOIN TmpTrn ON (TmpTrn.Artikl = A.ID AND TmpTrn.Sklad='%s' AND TmpTrn.VzorDocNo = '%s')", strStockId, curDoc != null ? curDoc.id : ""));

			if (!bCountOnly && bJoinDefaultSkPozTable)
				strSql.append(String.format(" LEFT OUTER JOIN SkladPozice AS SP ON (SP.ID = Z.VychoziSkPozice)"));

		}

		//allow reload of just one artikl
		if (bDataForItemById) {

			//fill product id to get
			if (strWhere.length() > 0)
				strWhere.append(" AND");
			strWhere.append(String.format(" A.ID = '%s'", Id));
		}

		//append where condition
		if (strWhere.length() > 0) {
			strSql.append(" WHERE ");
			strSql.append(strWhere.toString());
		}

		//append sorting
		if (!bCountOnly && !bDataForItemById) {

			String strSort = list.getSqlSort();

			if (!TextUtils.isEmpty(strSort)) {
				strSql.append(" ORDER BY ");
				strSql.append(strSort);
			}

		}

		return strSql.toString();
	}

	/**
	 * Reload Grid data
	 */
	@Override
	public void onUpdateData(int upd_type) {

		//do not update if columns are not ready yet
		if (list == null || list.availColumns.size() == 0)
			return;

		try {
			//start async load of data
			list.stopDataLoad();

			ListView lv = list.getListView();
			HeaderListCursorAdapter adapter = (HeaderListCursorAdapter) lv.getAdapter();

			int cntAll = -1;
			int cntAdapter = adapter == null ? -1 : adapter.itemCount;

			// Counts are taken only for filters that can return many rows. Type -1 requeries the
			// total, and other types reuse the adapter's count.
			if (!getSelFilterId().equalsIgnoreCase(FILTER_DOC) && !getSelFilterId().equalsIgnoreCase(FILTER_LAST)) {
				if (upd_type == -1) //get new total
					cntAll = DBase.getSqlCount(getSql("CNT"));
				else
					cntAll = cntAdapter;
			}

			//use standard main SELECT ----------
			String strSql = getSql(null);

			// Paging window is four pages of at least 10 rows. Type -3 starts one and a half pages
			// above the first visible row. With 12 rows shown and row 100 first visible, the
			// window is LIMIT 82,48. Other updates page only when more than 2000 rows are counted.
			int paging_first = 0;
			if (cntAll > 0) {
				//if necessary, utilize paging
				int paging_cnt = Math.max(10, list.getListView().getChildCount());

				if (upd_type == -3)
					paging_first = Math.max(0, lv.getFirstVisiblePosition() - paging_cnt * 3 / 2);
				else
					paging_first = 0;
				if (upd_type == -3 || cntAll > 2000) //do it always for paging and for more than 2000 items localy
					strSql += String.format(" LIMIT %d,%d", paging_first, paging_cnt * 4);
			}
			list.startDataLoad(strSql, paging_first, cntAll);

		} catch (Exception ex) {
			list.stopDataLoad();
			GM.ShowError(this, ex, R.string.errDbRead);
		}

	}

	@Override
	public String onGetValue(TextView tv, Object data, ColumnMapping col) {
		String strResult = "";
		try {
			//determine current artikl
			Cursor crs = (Cursor) data;
			OPickupDokladPolozka line = null;
			String strLnID = DBase.getString(crs, 1);

			if (!TextUtils.isEmpty(strLnID))
				line = mapLines.get(strLnID);

			if (col.displayNameId == R.string.labelPriceSell) { //--- document or last purchase price 
				double saleCena = DBase.getDouble(crs, "VychoziCena");
				// A negative sell price is displayed as 0.
				strResult = GM.formatQty(saleCena < 0 ? 0 : saleCena, 2, 4);

			} else if (col.displayNameId == R.string.labelQty) { //---  item was not counted in particular stock or order on particular position	
				// Shows "-" when the artikl has no recorded line or its quantity is zero.
				strResult = line != null && line.mnozstviPickup != 0 ? GM.formatQty(line.mnozstviPickup, 2, 4) : "-"; //do not limit large numbers and fraction digts
			}

		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDataRead);
		}

		return strResult;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		try {
			//get item under cursor
			Cursor crs = list.getCursor(position);

			if (crs != null) {
				
				// Only rows with a recorded line return false, letting the context menu open.
				// Other rows open the detail instead.
				String strLnId = DBase.getString(crs, 1);

				//recorded line -> let context menu be displayed
				if (GM.isGuidValid(strLnId) && mapLines.containsKey(strLnId))
					return false;

				//otherwise show detail
				onDetail(position, null);
			}

		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDataRead);
		}

		return true;
	}

	/**
	 * Context menu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		getMenuInflater().inflate(R.menu.docitem, menu);
		// Duplicating lines is not offered on this screen.
		menu.removeItem(R.id.mnuDuplicate);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = null;

		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			//check if position is valid
			if (info.position >= 0 && info.position < list.getListView().getCount()) {
				// Only the info item is handled. Other items report that the action is not
				// implemented.
				switch (item.getItemId()) {
				case R.id.mnuInfo: { //on detail
					onDetail(info.position, null);
				}
					break;
				default:
					GM.ShowInfo(this, R.string.msgActionNotImplemented);
				}

				return true;
			}

		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDataRead);
			return false;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onEdit(int iAdapterLine, Object data, double newQty) {

		//only when editing is enabled, no numpad is shown and a document is selected
		if (!isEDITEnabled() || (numPad != null && numPad.isShowing()) || curDoc == null)
			return;

		// Edit is disabled for the duration of the call. The finally block re-enables scanning if
		// the numpad is left showing, or editing otherwise, unless a no-edit dialog is showing.
		enableEDIT(false);

		//determine stock and doc to work with
		String stockID = getSelStockId(), docID = curDoc.id;

		Cursor crs = null;

		try {

			//check basic data
			if (!GM.isGuidValid(stockID))
				return;

			// The numpad is created once and reused with reset(), keeping its detail collections.
			// Its header is a placeholder ODoklad, because pickup lines have no real document
			// header.
			if (numPad == null) {
				numPad = new DlgNumpad(ActExpPickupObaly.this, null);
				numPad.arrDocDetails = new ArrayList<>();
				numPad.mapSubLnDetail = new HashMap<>();
				numPad.arrLnProPrebytecneMnozstvi = new ArrayList<>();
				//setup dummy doc header for numpad access
				numPad.docHdr = new ODoklad();
				// Type 17 is set on the placeholder header.
				numPad.docHdr.setType(17);
			} else
			//reset existing dialog, but do not drop it
				numPad.reset();

			numPad.bReadOnly = bReadOnly;

			String strLnID = null;
			OArtikl artiklScanned = data instanceof OArtikl ? ((OArtikl) data) : null;

			if (artiklScanned == null) {

				//get line under cursor
				Cursor crsLine = list.getCursor(iAdapterLine);

				if (crsLine == null) //should never happen
					return;

				//mark loaded artikl
				numPad.artikl.load(DBase.getString(crsLine, 0));

				//get line ID
				strLnID = DBase.getString(crsLine, 1);

			} else {
				// A scanned artikl must pass the same stock and type conditions as the list
				// (FILTER_ALL). If it does not, an error is shown and nothing is edited.
				crs = DBase.db.rawQuery(getSql(artiklScanned.id), null);
				if (!crs.moveToFirst()) {
					GM.ShowError(this, String.format("%s\n(%s)", getString(R.string.errProdNotListed), artiklScanned.nazev));
					return;
				}

				numPad.artikl.load(artiklScanned.id);

				//get line ID
				strLnID = DBase.getString(crs, 1);

				crs.close();
				crs = null;

			}

			//check special scan rules
			if (!bReadOnly && (CoApp.zadavatProduktyPouzeScannerem || CoApp.zadavatMnozstviPouzeScannerem)) {

				// In scanner-only modes, an artikl picked from the list is refused when it has a
				// barcode. Artikls without a barcode can still be picked by hand.
				if ((artiklScanned == null || !artiklScanned.isValid())) { //check if we have artikl manually selected

					if (!TextUtils.isEmpty(numPad.artikl.BC)) {
						GM.ShowError(this, R.string.msgScannerRequired);
						return;
					}
				}

			}

			//load zasoboId characteristics and copy to referenced zasoba
			OZasoba zas = new OZasoba(stockID, numPad.artikl.id);
			numPad.zasoba.copyFrom(zas);

			//allow edit for all EDIT modes
			if (!bReadOnly) {

				final OArtikl scannedProd = artiklScanned;

				//setup callback for stop editing
				numPad.okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int buttonClicked) {

						try {
							DlgNumpad numpad = (DlgNumpad) dialog;
							ODokladPolozka line = numpad.docLine;

							//try to find updated line
							OPickupDokladPolozka polozka = mapLines.get(line.id);

							// A new line with zero quantity is ignored. It gets a fresh id, the
							// document and stock captured when the numpad opened, and the next
							// Poradi, with all scan flags off.
							boolean bNewLine = polozka == null;
							if (bNewLine) {
								//do not allow to add line with zero qty, allow only to modify it
								if (line.mnozstvi == 0)
									return;
								polozka = new OPickupDokladPolozka();

								polozka.id = GM.newGuid();
								polozka.hdrID = docID;
								polozka.setArtikl(numpad.artikl);
								polozka.skladID = stockID;
								// maxPoradi is shared by all documents, so every added line orders
								// after all loaded ones.
								polozka.poradi = ++maxPoradi;

								polozka.scanArtikl = false;
								polozka.scanSkPoz = false;
								polozka.scanSerial = false;
								polozka.scanQty = false;
								polozka.scanBox = false;

								//add new line to document
								mapLines.put(polozka.id, polozka);
							}

							// Quantity from the numpad replaces the recorded pickup quantity
							// instead of adding to it.
							polozka.mnozstviPickup = line.mnozstvi;
							polozka.dtPickup.setTimeInMillis(System.currentTimeMillis());

							bModified = true;

							//if document line got zero qty then remove it from document 
							if (polozka.mnozstviPickup == 0) {
								mapLines.remove(polozka.id);
								arrZeroLines.add(polozka);
							}

							//update summary
							updateStatus();

							// A TmpTrn row exists only while the line has a non-zero quantity. A
							// zero quantity deletes the row, a new line inserts it, and existing
							// lines already have one.
							if (polozka.mnozstviPickup == 0)
								DBase.db.execSQL(String.format("DELETE FROM TmpTrn WHERE Line='%s'", polozka.id));
							else if (bNewLine)
								polozka.saveToTempTable(); //required for CNT calculation

							//redisplay rows if filter by last product applied
							String strFilter = getSelFilterId();
							// A scan made under any filter other than document or last-scanned
							// switches the filter to last-scanned. It returns right after
							// selecting it, so no refresh or navigation is done here.
							if (scannedProd != null && !strFilter.equalsIgnoreCase(FILTER_DOC) && !strFilter.equalsIgnoreCase(FILTER_LAST)) {
								//switch filter to last scanned product
								int i = 0;
								for (i = 0; i < spFilter.getCount(); i++) {
									if (((SpinnerString) spFilter.getItemAtPosition(i)).value.equalsIgnoreCase(FILTER_LAST)) {
										spFilter.setSelection(i);
										return;
									}
								}
							}
							else if (strFilter.equalsIgnoreCase(FILTER_LAST)) {
								onUpdateData(-1);
							} else {
								// Requery only when the row set changed, i.e. a line was added or
								// removed. Otherwise redrawing is enough because the quantity cell
								// is read from mapLines.
								if (bNewLine || polozka.mnozstviPickup == 0)
									list.getCursor().requery();

								//update line in adapter content or refresh all list if was not there yet or new one has been added
								list.getListView().invalidateViews();
							}

							//try to find this line and navigate to it - only for FILTER_DOC, for other it has been selected as first item
							if (scannedProd != null && strFilter.equalsIgnoreCase(FILTER_DOC)) {

								//list adapter got new content
								Cursor crsList = list.getCursor();
								ListView lv = list.getListView();
								// The line is searched among visible rows first, then from the
								// start of the cursor.
								int iPos = lv.getFirstVisiblePosition();

								//try to locate corresponding item from current visible position
								if (iPos < crsList.getCount()) { //crsList contains at least one line
									int iLast = lv.getLastVisiblePosition();
									crsList.moveToPosition(iPos);
									while (!crsList.isAfterLast() && crsList.getPosition() <= iLast) {
										if (polozka.id.equalsIgnoreCase(DBase.getString(crsList, 1))) { //column 1 is TmpTrn.Line
											lv.setSelection(crsList.getPosition());
											return;
										}

										crsList.moveToNext();
									}
								}

								//try to locate corresponding item from beggining
								crsList.moveToFirst();
								while (!crsList.isAfterLast()) {
									if (polozka.id.equalsIgnoreCase(DBase.getString(crsList, 1))) { //column 1 is TmpTrn.Line
										lv.setSelection(crsList.getPosition());
										return;
									}

									crsList.moveToNext();
								}

							}

						} catch (Exception ex) {
							GM.ShowError(ActExpPickupObaly.this, ex, R.string.errDataUpdate);
						}

					}
				};

			}

			//get already recorded product data if any
			OPickupDokladPolozka line = null;
			if (GM.isGuidValid(strLnID))
				line = mapLines.get(strLnID);

			if (line == null) {
				//prepare new line
				numPad.docLine.init(numPad.docHdr, numPad.artikl, zas, stockID);
				if (artiklScanned != null)
					numPad.docLine.zadanaMJ = artiklScanned.MJ;
			} else {
				//copy recorded line data
				numPad.initQty = line.mnozstviPickup;
				numPad.docLine.id = line.id;
				numPad.docLine.artiklID = line.artiklID;
				numPad.docLine.skladID = stockID;
				numPad.docLine.zasobaID = zas.id;

				//override MJ if there is scanned artikl and MJ is different
				if (artiklScanned != null && !numPad.docLine.zadanaMJ.equals(artiklScanned.MJ))
					numPad.docLine.zadanaMJ = artiklScanned.MJ;
			}

			//scan in EDIT mode immediately increases qty by given qty or by one
			if (!bReadOnly) {
				// In edit mode, a new line or any scan adds newQty to the numpad quantity, or 1
				// when newQty is 0. For example, a fresh line scanned with newQty 0 starts at 1,
				// and with newQty 2.5 it starts at 2.5.
				if (!numPad.bEditDetails && (line == null || artiklScanned != null)) {
					numPad.docLine.mnozstvi += newQty == 0 ? 1 : newQty;
				}
			}

			//set just current config for defaults
			numPad.docLine.updateDefautlSkPoz(null, mapDefPoz, null);

			//if automatic confirm is active and NumPad or any details are not applicable then confirm scan action right now
			if (!bReadOnly && artiklScanned != null && (CoApp.zadavatMnozstviPouzeScannerem || CoApp.scanovatBezPotvrzovani) && !numPad.bEditDetails && !numPad.docLine.hasSubLines()) {
				// Auto-confirm runs the OK callback directly without showing the dialog. This
				// applies only to a scan in edit mode with no detail editing and no sub-lines.
				// okListener is set only when not read-only, and the condition guarantees that.
				numPad.okListener.onClick(numPad, DialogInterface.BUTTON_POSITIVE);
			} else {

				//show dialog
				numPad.show();

			}

		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbRead);

		} finally {
			try {
				if (crs != null && !crs.isClosed())
					crs.close();
			} catch (Exception exClose) {
			}

			//reenable edit and scan buttons when not longer showing dialog
			if (!dlgNOEDITSCANShowing) {
				// Edit stays disabled while the numpad is showing. Its own dismissal handling is
				// expected to restore it.
				if (numPad != null && numPad.isShowing())
					enableSCANNER(true);
				else
					enableEDIT(true);
			}

		}

	}

	//save any unfinished changes
	private boolean saveData() {

		// Lines with positive quantity and lines set to zero are written, together with the pickup end time, in one
		// transaction. If any save fails, endTransaction runs without success being set, so
		// nothing is committed.
		try {

			DBase.db.beginTransaction();

			for (OPickupDokladPolozka line : mapLines.values()) {

				//write only picked items
				if (line.mnozstviPickup <= 0)
					continue;

				line.save(true, true);
			}

			for (OPickupDokladPolozka line : arrZeroLines)
				line.save(true, true);

			//set finish time and save pickup
			pickup.dtKonec.setTimeInMillis(System.currentTimeMillis());
			pickup.save(false);

			DBase.db.setTransactionSuccessful();
			return true;

		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbSave);
			return false;

		} finally {
			try {
				if (DBase.db.inTransaction())
					DBase.db.endTransaction();
			} catch (Exception exEnd) {
			}

		}
	}

	/**
	 * Deactivate this screen and return to menu
	 */
	@Override
	protected void onOK() {
		if (!isEDITEnabled())
			return;

		enableEDIT(false);

		try {
			// A failed save keeps the screen open; finally still re-enables editing.
			if (!saveData())
				return;

			//if started for editing existing data don't allow upload
			if (getIntent().hasExtra("docID")) {
				// When editing existing data, the screen closes after saving, without confirmation
				// or upload.
				super.onOK();
			} else {

				//start async upload process - step 1
				String strMsg = getString(R.string.msgConfirmPickup);

				if (!TextUtils.isEmpty(pickup.message)) {
					strMsg += String.format("\n\n%s", pickup.message);
				}

				GM.ShowQuestion(this, strMsg, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ClearDissmissOnDialogScanOK(dialog); // step 1
						onFinishAsynch(1);
					}
				}, null);

			}

		} finally {
			if (!dlgNOEDITSCANShowing) {
				enableEDIT(true);
			}

		}
	}

	/**
	 * Runs steps of finishing: 1 uploads the pickup, 2 closes this screen
	 * 
	 * @param initiativeTag
	 *            step to run
	 */
	private void onFinishAsynch(int initiativeTag) {

		switch (initiativeTag) {
		/////////////////////////////////////////////////////////////////////////
		case 1: {
			// The screen closes only after a successful upload. On failure it stays open.
			CoCommunication.uploadPickup(this, new CoCommunication.CommResultListener() {

				@Override
				public void onResult(boolean bOK, Bundle data) {

					//on successful upload continue with next step
					if (bOK) {

						onFinishAsynch(2);
					}

				}
			});
		}
			break;
		/////////////////////////////////////////////////////////////////////////
		case 2: { //upload and close act OK
			super.onOK();
		}
			break;
		}
	}

	/**
	 * Close this screen and return to menu
	 */
	@Override
	protected void onCancel() {
		if (!isEDITEnabled())
			return;

		enableEDIT(false);
		try {

			//if started for editing existing data don't allow upload
			if (getIntent().hasExtra("docID")) {
				// When editing existing data, cancel closes without saving.
				super.onCancel();
			} else {

				// Changes are saved before offering to cancel the pickup.
				if (!saveData())
					return;

				//ask if user wants to return stock
				DlgCancelOnline dlgCancel = new DlgCancelOnline(this, 11, R.string.msgCancelPickup, pickup.id, new GM.FinishListener() {

					@Override
					public void onFinished(boolean bCanceled) {
						// The screen closes only if the pickup was cancelled, or always in test
						// mode.
						if (bCanceled || CoApp.TESTMODE) {
							ActExpPickupObaly.super.onCancel();
						}

					}
				});
				ShowDialogScanOK(dlgCancel, enableEDITSCANOnDismiss);

			}

		} finally {
			if (!dlgNOEDITSCANShowing)
				enableEDIT(true);
		}
	}

	/**
	 * Determine artikl find mode for underlying act
	 */
	@Override
	protected boolean joinZasobyForScan() {
		// Artikl lookup for scans joins stock data.
		return true;
	}

	/*
	 * In order to display content of spinner used for document selection we must include our own method as listener
	 */
	private AdapterView.OnItemSelectedListener onSelDoc = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			//refresh current document
			curDoc = (OPickupDoklad) parent.getItemAtPosition(position);
			// Info shows name, place, street-postcode and note on separate lines.
			String strAddress = String.format("%s\n%s\n%s-%s\n%s", curDoc.adrNazev, curDoc.adrMisto, curDoc.adrUlice, curDoc.adrPsc, curDoc.poznamka);
			tvInfo.setText(strAddress);

			//refresh all items for this document
			onUpdateData(-1);

			//refresh total item count/qty
			updateStatus();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

}
