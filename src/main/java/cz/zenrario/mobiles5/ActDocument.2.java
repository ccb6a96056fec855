package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Editing screen for a single document: its header, lines and stock-position settings. It also
 * supplies list values and colors and handles long clicks on items.
 */
public class ActDocument extends ActProdSel implements OnHeaderListGetValueListener, OnHeaderListGetColorListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * Maps stock ID to that stock's position-code settings for this menu.
	 */
	private HashMap<String,SkladSkPozConfig> mapCfgSkPoz = new HashMap<String, SkladSkPozConfig>();
	/**
	 * Position-code settings of the target stock; loaded only for transfers.
	 */
	private SkladSkPozConfig cfgSkPozTo = new SkladSkPozConfig();
	private ODoklad hdrData = new ODoklad();
	private String strSpecLineIN = "";

	private TextView tvLineCnt = null;
	private TextView tvMJCnt = null;
	private TextView tvNetPrice = null;
	private TextView tvTotPrice = null;
	private AlertDialog afterInitDlg = null;

	private boolean specialniRezim = false;
	
	private View.OnClickListener onPodpisClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			editSignature(null);
		}
	};
	
	private View.OnClickListener onHeaderClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			fillHeaderData();
		}
	};
	

	/***********************************************************************************************
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// zkontroluj stav databaze
		if(!DBase.isOpen()) {
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}

		// smerovani podle intentu
		Intent oIntent = getIntent();
		// The first extra present wins, in the order ID, orderID, checkID, fromMenu. If none of
		// them is present, the activity finishes.
		if(oIntent.hasExtra("ID")) {
			// zadan existujici doklad v databazi
			if(!init(oIntent.getStringExtra("ID"))) return;	
		} else if(oIntent.hasExtra("orderID")) {
			// zadana objednavka
			if(!initOrder(oIntent.getStringExtra("orderID"), false)) return;
		} else if(oIntent.hasExtra("checkID")) {
    		// zadana kontrola
			if(!initKontrola(oIntent.getStringExtra("checkID"), false)) return;
		} else if(oIntent.hasExtra("fromMenu")) {
			// pomoci fromMenu
			try {
				hdrData.fromMenu.load(oIntent.getStringExtra("fromMenu"));
				hdrData.setType(hdrData.fromMenu.typDokladu);
				hdrData.dphStatID = hdrData.fromMenu.dphStatID;
				hdrData.kodMeny = hdrData.fromMenu.kodMeny;				
				// Types 8 and 12 cannot be created from the menu without a stockID extra; it
				// becomes the target stock.
				if((hdrData.typDokladu == 8) || (hdrData.typDokladu == 12)) {
					if(!oIntent.hasExtra("stockID")) {
						GM.ShowErrorAndFinish(this, "Internal ERROR: stock not specified!");
						return;						
					}
					hdrData.cilovySkladID = oIntent.getStringExtra("stockID");
				}
			} catch(Exception oErr) {
				GM.ShowErrorAndFinish(this, oErr, R.string.errDbRead);
				return;				
			}
			hdrData.skupinaS5ID = hdrData.fromMenu.skupinaS5ID;
			hdrData.nazev = hdrData.fromMenu.nazev;
			// An audit document also needs the audit it belongs to.
			if(hdrData.typDokladu == 12) {
				if(!oIntent.hasExtra("auditID")) {
					GM.ShowErrorAndFinish(this, "Internal ERROR: auditID not specified for audit document!");
					return;
				}
				hdrData.inventuraID = oIntent.getStringExtra("auditID");
			}			
		} else {
			GM.ShowErrorAndFinish(this, "Internal ERROR: document source not specified!");
			return;
		}
		
		// specialni rezim
		specialniRezim = getIntent().getBooleanExtra("SpecialniRezim", false);
		
		// konec onCreate pri chybe
		if((hdrData.typDokladu != 12) && (CoApp.existujiInventury)) {
			GM.ShowErrorAndFinish(this, R.string.errDocInAudit);
			return;
		}
		
		// pokud neni plny doklad, zaloz ho z menu
		if(!hdrData.isValid() && (hdrData.typDokladu != 14)) {		
			try {
				hdrData.ciselnaRada.load(hdrData.fromMenu.cisRadaID);
				if(!hdrData.ciselnaRada.isValid()) {
					GM.ShowErrorAndFinish(this, R.string.errDocNumbers);
					return;
				}				
				hdrData.dodavatel.copyFrom(CoApp.dodavatelAddr);
				if((hdrData.typDokladu == 1) || (hdrData.typDokladu == 20)) {
					hdrData.datumSplatDod.setTimeInMillis(hdrData.datumVytvoreni.getTimeInMillis());
					GM.setTimePart(hdrData.datumSplatDod, false);
					// The due date is the creation day with its time part reset, plus the absolute
					// value of the menu's due days. A menu value of -14 or 14 both give 14 days
					// later.
					hdrData.datumSplatDod.add(Calendar.DAY_OF_YEAR, Math.abs(hdrData.fromMenu.splatnostDod));
				}

				// odberatel z intentu, pokud doklad nema vzor
				if(!GM.isGuidValid(hdrData.vzorID)) {
					if(oIntent.hasExtra("cust")) {
						hdrData.odberatel.load(oIntent.getStringExtra("cust"));
						hdrData.dodaciAdr.copyFrom(hdrData.odberatel);
					}
					hdrData.zpusobPlatbyID = GM.isGuidValid(hdrData.odberatel.zpusobPlatbyID) ? hdrData.odberatel.zpusobPlatbyID : hdrData.fromMenu.zpusobPlatbyID;
					hdrData.zpusobDopravyID = hdrData.odberatel.zpusobDopravyID;
					hdrData.updateSlevaSpatnost();
					if(mapLines.size() > 0) 
						hdrData.recalculate(mapLines, true, true);
				}
			} catch(Exception oErr) {
				GM.ShowErrorAndFinish(this, oErr, R.string.errDbRead);
				return;
			}
		}
		
		// inicializace filtru do seznamu
		if(!hdrData.fromHist) {
			// The "all products" filter is offered only for orders, offers and stock movements.
			if(hdrData.isObjednavka() || hdrData.isNabidka() || (hdrData.typSklPohybu != 0)) {
				mapFilters.put(FILTER_ALL, R.string.filterProdAll);
			}
			// An online check (type 14) has no stock filter.
			if((hdrData.typDokladu != 14) || !hdrData.kontrolaOnline) {
				mapFilters.put(FILTER_STORE, R.string.filterProdStore);
			}
			mapFilters.put(FILTER_DOC, R.string.filterProdDoc);
			if(hdrData.typDokladu == 14) {
				mapFilters.put(FILTER_DIFF, R.string.filterProdDiff);
				if(!TextUtils.isEmpty(strSpecLineIN)) {
					mapFilters.put(FILTER_SPECIAL, R.string.filterItemSpecial);
				}
			}
			mapFilters.put(FILTER_LAST, R.string.filterProdLast);
			mapFilters.put(FILTER_FULLTEXT, R.string.labelFulltext);	
		
			// inicializace klauzule pro seznam skladu
			switch(hdrData.typSklPohybu) {
				case 2:
					strStockFilter = String.format(
						"ID IN (SELECT SkladyPrijem FROM SkladSkladyPrijem_MenuMenu_SkladyPrijem WHERE Menu_SkladyPrijem = '%s')", 
						hdrData.fromMenu.id);
					break;
				case 4:
					strStockFilter = String.format("ID = '%s'", hdrData.cilovySkladID);
					break;
				default:	
					strStockFilter = String.format(
						"ID IN (SELECT SkladyVydej FROM SkladSkladyVydej_MenuMenu_SkladyVydej WHERE Menu_SkladyVydej = '%s')", 
						hdrData.fromMenu.id);
					break;			
			}
			Cursor oCursor = null;
			try {
				// nastaveni konfigurace kodu skladovych pozic
				String strQry;
				// Type 2 reads position settings from the receipt table; every other type,
				// including 4, reads them from the issue table.
				if(hdrData.typSklPohybu == 2) {
					strQry = String.format(
							"SELECT SkladyPrijem, PouzitVychoziPoziceZasob, VychoziPozice, ScanovatPozici FROM SkladSkladyPrijem_MenuMenu_SkladyPrijem WHERE Menu_SkladyPrijem = '%s'",
							hdrData.fromMenu.id);
				} else {
					strQry = String.format(
							"SELECT SkladyVydej, PouzitVychoziPoziceZasob, VychoziPozice, ScanovatPozici FROM SkladSkladyVydej_MenuMenu_SkladyVydej WHERE Menu_SkladyVydej = '%s'",
							hdrData.fromMenu.id);					
				}
				oCursor = DBase.db.rawQuery(strQry, null);
				// Keyed by stock ID. If a stock appears twice, the later row replaces the earlier
				// one.
				for(oCursor.moveToFirst(); !oCursor.isAfterLast(); oCursor.moveToNext()) 
					mapCfgSkPoz.put(DBase.getString(oCursor, 0), 
							new SkladSkPozConfig(DBase.getBool(oCursor, 1), DBase.getString(oCursor, 2), DBase.getBool(oCursor, 3)));
				oCursor.close();
				
				// Konfigurace kodu skladovych pozic cile (cilovy sklad, pokud je prevodka)
				if(hdrData.isPrevodka()) {
					strQry = String.format(
							"SELECT PouzitVychoziPoziceZasob, VychoziPozice, ScanovatPozici FROM SkladSkladyPrijem_MenuMenu_SkladyPrijem WHERE Menu_SkladyPrijem = '%s' AND SkladyPrijem = '%s'",
							hdrData.fromMenu.id, hdrData.cilovySkladID);
					oCursor = DBase.db.rawQuery(strQry, null);
					// If the target stock has no row, cfgSkPozTo keeps its default settings.
					if(oCursor.moveToFirst()) 
						cfgSkPozTo.load(DBase.getBool(oCursor, 0), DBase.getString(oCursor, 1), DBase.getBool(oCursor, 2));
					oCursor.close();
				}
				
				// Reakce na existenci pozic
				if(mapLines.size() > 0)
					iniFilter = FILTER_DOC;	
				if((hdrData.typDokladu == 14) && !TextUtils.isEmpty(strSpecLineIN))
					iniFilter = FILTER_SPECIAL;
			} catch(Exception oErr) {
				GM.ShowErrorAndFinish(this, oErr, R.string.errDbRead);
				return;
			} finally {
				try {
					if((oCursor != null) && !oCursor.isClosed()) oCursor.close();
				} catch(Exception oErr) {/*ok - zavirame*/}				
			}
			
		} else {
			// jen historicke doklady
			mapFilters.put(FILTER_DOC, R.string.filterProdDoc);			
			iniFilter = FILTER_DOC;				
		}
		
		// filtr skladovych pozic dle typu dokladu
		if(hdrData.typDokladu == 8) {
			mapFiltersSkPos.put(FILTER_DOC, R.string.filterSkPosDoc);
		}			
		
		// nastaveni desetinnych mist pro mnozstvi
		CoApp.updateDecPlaces(hdrData.fromMenu);		

		// vlastni inicializace
		setContent(R.layout.document, R.string.cmdTrn, !bReadOnly);
		// An expedition check gets a title with the document number and no header buttons.
		if(hdrData.typDokladu == 14) {
			// V kontrole expedice je titulek s cislem dokladu - bez tlacitek v hlavicce
			setTitle(String.format("%s - %s", CoApp.getDocName(hdrData.typDokladu), hdrData.cisloDokladu));
		} else {
			addHeaderButton(R.drawable.ic_dialog_doc, onHeaderClick);			
			addHeaderButton(R.drawable.ic_dialog_edit, onPodpisClick);
			if(hdrData.fromHist) {
				setTitle(String.format("%s - %s", CoApp.getDocName(hdrData.typDokladu), getString(R.string.labelFromHist)));
			} else if(hdrData.uploaded) {
				setTitle(String.format("%s - %s", hdrData.fromMenu.nazev, getString(R.string.labelUploaded)));
			} else {
				setTitle(hdrData.fromMenu.nazev);
			}
		}
		if(bReadOnly) setTitleColor(CoApp.colorMark);
		if(hdrData.fromHist) findViewById(R.id.rowStock).setVisibility(View.GONE);
		if(hdrData.isPrevodka()) {
			((TextView)findViewById(R.id.labelStock)).setText(R.string.labelStockFrom);
			Cursor oCursor = null;
			try {
				oCursor = DBase.db.rawQuery(String.format("SELECT Nazev FROM Sklad WHERE ID='%s'", hdrData.cilovySkladID), null);
				if(oCursor.moveToFirst()) 
					((TextView)findViewById(R.id.tvToStock)).setText(DBase.getString(oCursor, 0));
			} catch(Exception oErr) {
				GM.ShowErrorAndFinish(this, oErr, R.string.errDbRead);
				return;				
			} finally {
				try {
					if((oCursor != null) && !oCursor.isClosed()) oCursor.close();
				} catch(Exception oErr) {/*ok - zavirame*/}					
			}
		} else {
			findViewById(R.id.rowToStock).setVisibility(View.GONE);
		}
		
		// odkazy na textview v hlavicce
		if((btnSkPosView != null) && (hdrData.typDokladu != 8)) {
			btnSkPosView.setVisibility(View.GONE);
			btnSkPosView = null;
		}
		tvLineCnt = (TextView)findViewById(R.id.tvLineCnt);
		tvMJCnt = (TextView)findViewById(R.id.tvMJcnt);
		tvNetPrice = (TextView)findViewById(R.id.tvNetPrice);
		tvTotPrice = (TextView)findViewById(R.id.tvTotPrice);
		
		// strategie tabulky v hlavicce pro Inventuru
		if(hdrData.typDokladu == 12) {
			// For an audit (type 12) the header is reshaped: row2 is hidden, the last two cells of
			// row1 are dropped and the unit-count label and value are appended to row1. Views are
			// removed from the highest index down so the lower index still points at the intended
			// cell. addView rejects a view that still has a parent, so moved views must leave
			// their old row first.
			TableRow tRow2 = (TableRow)findViewById(R.id.row2);
			tRow2.setVisibility(View.GONE);
			TextView oTv = (TextView)tRow2.findViewById(R.id.tvLabelMJcnt);
			tRow2.removeViewAt(1);
			tRow2.removeViewAt(0);
			TableRow tRow1 = (TableRow)findViewById(R.id.row1);
			tRow1.removeViewAt(3);
			tRow1.removeViewAt(2);
			((LinearLayout.LayoutParams)oTv.getLayoutParams()).leftMargin = GM.spToPx(10, getResources().getDisplayMetrics());
			tRow1.addView(oTv);
			tRow1.addView(tvMJCnt);		
		}
		
		// Uloz do docasne tabulky jednotlive radky dokumentu
		try {
			// TmpTrn is rebuilt in one transaction: clear it, save every line, then update
			// position quantities. If any step throws, the transaction ends without being marked
			// successful, so nothing of the rebuild is kept.
			DBase.ensureTempTables();
			DBase.db.beginTransaction();
			DBase.db.execSQL("DELETE FROM TmpTrn");
			for(ODokladPolozka oLine : mapLines.values()) 
				oLine.saveToTempTable();
			updateSkPosQty();
			DBase.db.setTransactionSuccessful();
		} catch(Exception oErr) {
			GM.ShowErrorAndFinish(this, oErr, R.string.errDataSave);
			return;
		} finally {
			try {	
				// endTransaction is called only while a transaction is still open.
				if(DBase.db.inTransaction()) DBase.db.endTransaction();			
			} catch(Exception oErr) {/* ok - zavirame */}
		}
		
		// Strategie seznamu
		ColumnMapping oFname = new ColumnMapping("Nazev", 0, R.string.labelName);
		ColumnMapping cFKatalog = new ColumnMapping("Katalog", 0, R.string.labelCatalog);
		ColumnMapping oFStock = new ColumnMapping("sklad", 0, R.string.labelStock);
		ColumnMapping oFStoreQty = new ColumnMapping("storeQty", 2, R.string.labelStockQty);
		ColumnMapping oQty = new ColumnMapping("", 2, R.string.labelQty);
		ColumnMapping oJMnozstviVzor = new ColumnMapping("", 2, R.string.labelExpQty);
		ColumnMapping oCiziCisDoc = new ColumnMapping("VzorDocNo", 0, R.string.labelOrderNo);
		ColumnMapping oJednotkovaCena = new ColumnMapping("", 2, R.string.labelUnitPrice);
		ColumnMapping oFObrazek = new ColumnMapping("Obrazek", 7, R.string.labelImg);
		list.availColumns.add(oFObrazek);	
		list.availColumns.add(oFname);
		list.availColumns.add(oFStock);
		list.availColumns.add(new ColumnMapping("Zkratka20", 0, R.string.labelShort20));
		list.availColumns.add(new ColumnMapping("Zkratka12", 0, R.string.labelShort12));
		list.availColumns.add(cFKatalog);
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
		list.availColumns.add(oQty);
		list.availColumns.add(new ColumnMapping("PredpQty", 2, R.string.labelPredpokladano));
		list.availColumns.add(new ColumnMapping("DostQty", 2, R.string.labelDostupne));
		list.availColumns.add(new ColumnMapping("Rezervovano", 2, R.string.labelRezervovano));
		list.availColumns.add(new ColumnMapping("Objednano", 2, R.string.labelObjednano));			
		// The expected quantity column needs a template document or a template check. The order
		// number column needs a template document.
		if(GM.isGuidValid(hdrData.vzorID) || GM.isGuidValid(hdrData.vzorKontrolaID))
			list.availColumns.add(oJMnozstviVzor);
		if(GM.isGuidValid(hdrData.vzorID)) { 
			list.availColumns.add(oCiziCisDoc);
		}
		// Audits show stock quantity only when povolitInvSkladem allows it.
		if((hdrData.typDokladu != 12) || CoApp.povolitInvSkladem) {
			list.availColumns.add(oFStoreQty);
		}
		if(CoApp.zobrazovatCeny) {
			list.availColumns.add(new ColumnMapping("", 2, R.string.labelPriceSell));
			if(CoApp.zobrazovatNakupniCeny) {
				list.availColumns.add(new ColumnMapping("NakupniCena", 2, R.string.labelPriceBuy));
			}		
			// Unit price is shown for price type 0 or whenever purchase prices are shown.
			if((hdrData.typProdCen == 0) || CoApp.zobrazovatNakupniCeny) {
				list.availColumns.add(oJednotkovaCena);
			}
		}
		list.availColumns.add(new ColumnMapping("Jednotka", 0, R.string.labelMJ));
		list.availColumns.add(new ColumnMapping("Hmotnost", 2, R.string.labelWeight));
		list.availColumns.add(new ColumnMapping("VychoziPoziceKod", 0, R.string.labelDefSkPos));
		list.availColumns.add(new ColumnMapping("PolPozn", 0, R.string.labelDocPolNote));
		list.availColumns.add(new ColumnMapping("Sleva", 0, R.string.labelDiscRate));
		list.availColumns.add(new ColumnMapping("ProduktoveKlice", 0, R.string.labelProdKeys));
		list.availColumns.add(new ColumnMapping("Cinnosti", 0, R.string.labelActivities));
		
		// sloupec s obrazkem, pokud existuji obrazky artiklu
		try {
			// The image column becomes a default column only when at least one article image
			// exists.
			if(DBase.getSqlCount("SELECT COUNT(*) FROM ArtiklObrazek") > 0) {
				list.defaultColumns.add(new Column(oFObrazek, 54, 17, 20, 0));
			}
		} catch(Exception oErr) {
			/*ok - nemame v db ArtiklObrazek*/
		}
		
		// This condition matches the one for the unit price column, so the default layout
		// references it only when it is available.
		if(CoApp.zobrazovatCeny && ((hdrData.typProdCen == 0) || CoApp.zobrazovatNakupniCeny)) {
			list.defaultColumns.add(new Column(oFname, -2, 3, 20, 0, Color.rgb(255, 255, 192), new Row[]{new Row(
					new Column[]{
							new Column(cFKatalog, -2, 3, 12, 0),
							new Column(oJednotkovaCena, 105, 5, 12, 0)
						}
					)}));
		} else {
			list.defaultColumns.add(new Column(oFname, -2, 3, 20, 0, Color.rgb(255, 255, 192), new Row[]{new Row(
					new Column[]{
							new Column(cFKatalog, -2, 3, 12, 0)
						}
					)}));
		}
		
		if(GM.isGuidValid(hdrData.vzorID) || GM.isGuidValid(hdrData.vzorKontrolaID)) {
			list.defaultColumns.add(new Column(oQty, 100, 21, 22, 0, new Row[]{new Row(new Column[]{
					new Column(oFStoreQty, -2, 5, 12, 0),
					new Column(oJMnozstviVzor, 50, 5, 12, 0)
			})}));
		} else {
			if((hdrData.typDokladu == 12) && !CoApp.povolitInvSkladem)
				list.defaultColumns.add(new Column(oQty, 95, 21, 22, 0));
			else {
				list.defaultColumns.add(new Column(oQty, 95, 21, 22, 0, 
						new Row[]{ new Row( new Column[] { new Column(oFStoreQty, 95, 5, 12, 0) }) }));
			}
		}	
		// Must run after all available and default columns are registered.
		list.init();
		
		// pred prvnim zobrazenim zmenit pohled
		if((btnSkPosView != null) && TextUtils.equals(iniViewSfx, "SkPoz")) 
			setCurrentView(true);

		// inicializace seznamu
		ListView oList = list.getListView();
		oList.setItemsCanFocus(false);
		oList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Historical documents refresh the filter list once here.
		if(hdrData.fromHist)
			updateFilterList(null);
		updateStatus();

		// zobraz dialog pripraveny behem inicializace
		if(afterInitDlg != null) 
			ShowDialogScanOK(afterInitDlg);
		afterInitDlg = null;
	}

}	// END ActDocument
