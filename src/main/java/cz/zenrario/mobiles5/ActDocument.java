/*
 * Runs the editing screen for one stock document. onCreate routes the launching intent to init,
 * initOrder or initKontrola, which fill hdrData, mapLines, mapLnDetail and arrPack. It then copies
 * the lines into TmpTrn so that getSql can join them into the product list or the storage-position
 * list. onEdit opens DlgNumpad or DlgSkPosMove for a picked or scanned row, and their OK listeners
 * write back into mapLines, mapLnDetail, TmpTrn and TmpSkPos and recalculate hdrData, while
 * onGetValue and onGetColor read mapLines and mapSkPos to render quantities and coverage colors.
 * onOK checks the totals and starts onFinishAsynch, a chain of numbered steps that asks questions,
 * saves everything in one database transaction, then hands off to cash, upload and printing.
 */
package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Editing screen for a single document: its header, lines and stock-position settings. It also
 * supplies list values and colors and handles long clicks on items.
 *
 * Activity for one document. It loads the header, its lines, line details and packages, and can
 * open it as a copy.
 *
 * Document editing screen built on the product picker. It routes scanner input to whichever dialog
 * is open and builds the SQL for the product list or the storage-position list from the document
 * header.
 *
 * Document line editor. It keeps the header, per-line detail lists and a running order number that
 * only ever grows.
 *
 * Serves as long-click listener and supplies header list values and colors.
 */
public class ActDocument extends ActProdSel implements
    OnHeaderListGetValueListener,
    OnHeaderListGetColorListener,
    AdapterView.OnItemLongClickListener {

  /**
   * onActivityResult's case 1 matches this value and hands the returned artikl and stockID extras
   * to the numpad's onAddSubLine, but only while the numpad is showing.
   */
  public static final int REQ_ADDSUBLN  = 1;

  /**
   * fillHeaderData starts ActDocumentHdr with the literal 0, and onActivityResult's case 0 handles
   * that result; this is the same value as this constant.
   */
  private static final int REQ_HDR = 0;

  // Cache for SkladSkPoz.Config
  /**
   * Maps stock ID to that stock's position-code settings for this menu.
   */
  // konfigurace skl. pozic
  private HashMap<String, SkladSkPozConfig> mapCfgSkPoz = new HashMap<>();
  /**
   * Loaded in onCreate only for a transfer, from the receiving link row of this menu and
   * cilovySkladID; otherwise it keeps its default-constructed settings. It is passed with
   * mapCfgSkPoz to updateDefautlSkPoz before each numpad opens.
   */
  private SkladSkPozConfig cfgSkPozTo = new SkladSkPozConfig();

  /** Maximalni poradi polozky dokladu. */
  // maximální pořadí položky
  private int maxPoradi = 0;

  /**
   * Shared by every load path, the list SQL, the numpad and the save chain. init, initOrder and
   * initKontrola reset it only when they start a fresh load, so on a reload they add to the header
   * already in place.
   */
  private ODoklad  hdrData = new ODoklad();                                           // Header pro hlavni hlavicku

  /**
   * Sum of detail quantities per storage position ID, rebuilt by updateSkPosQty for type 8 only
   * and read by onGetValue for the quantity column of the position view; for other types it is
   * never filled, so that column shows '-'.
   */
  private HashMap<String, Double>    mapSkPos   = new HashMap<>();
  /**
   * Detail rows keyed by the owning line's ID, sublines' IDs included; a line with no details has
   * no entry, so every reader tests for null first.
   */
  private HashMap<String, ArrayList<ODokladPolozkaDetail>> mapLnDetail = new HashMap<>();
  /**
   * Packages loaded with the header by hdrData.load, cleared when a document is copied, handed to
   * DlgPackageData in step 4 of the save chain and saved in step 5.
   */
  private ArrayList<ODokladBalik>    arrPack    = new ArrayList<>();

  /**
   * Comma-separated quoted line IDs, for example 'id1','id2', built by initKontrola from special
   * check lines. It is pasted straight into a TmpTrn.Line IN (...) condition and searched with
   * contains in onGetColor; an empty value turns FILTER_SPECIAL into a condition that matches
   * nothing.
   */
  private String strSpecLineIN = "";

  /**
   * Status labels filled by updateStatus; onCreate looks them up after setContent, so updateStatus
   * must not run before that.
   */
  private TextView tvLineCnt = null;
  private TextView tvMJCnt   = null;
  private TextView tvNetPrice= null;
  private TextView tvTotPrice= null;

  /**
   * Created lazily by onEdit and reset before each later edit; onConfigurationChanged swaps in a
   * new instance carrying the same state, and onBarCode forwards scans to it while it shows.
   */
  public DlgNumpad numPad      = null;
  /**
   * Position-move dialog for transfers in the position view, created once in onEdit and reset on
   * reuse; onBarCode forwards scans to it while it shows.
   */
  private DlgSkPosMove dlgSkPosMove = null;

  /**
   * Warning dialog built during loading, when the screen cannot show it yet; onCreate shows it at
   * its end and then clears the field.
   */
  private AlertDialog afterInitDlg = null;

  // NumPad: identifikace special. rezimu pri scanovani EAN
  private boolean specialniRezim = false;


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Select DATA from original Dialog
    if (numPad != null) {
      // The old dialog's fields are copied one by one into a fresh DlgNumpad, so any state
      // DlgNumpad gains must be added here too or it is lost on a configuration change. zasoba is
      // filled with copyFrom rather than assigned.
      DlgNumpad numPadOld = numPad;
      numPad = new DlgNumpad(this, null);
      // Sync state
      numPad.artikl = numPadOld.artikl;
      numPad.docLine = numPadOld.docLine;
      numPad.docHdr = numPadOld.docHdr;
      numPad.arrDocDetails = numPadOld.arrDocDetails;
      numPad.mapSubLnDetail = numPadOld.mapSubLnDetail;
      numPad.arrLnProPrebytecneMnozstvi = numPadOld.arrLnProPrebytecneMnozstvi;
      numPad.okListener = numPadOld.okListener;
      numPad.bReadOnly = numPadOld.bReadOnly;
      numPad.bEditDetails = numPadOld.bEditDetails;
      numPad.initQty = numPadOld.initQty;
      numPad.zasoba.copyFrom(numPadOld.zasoba);
      // Dismissing before showing keeps only one numpad on screen; an old dialog that was hidden
      // is simply dropped.
      if (numPadOld.isShowing()) {
        numPadOld.dismiss();
        numPad.show();
      }
    }

  }

  /**
   * Used as the dismiss callback of quantity messages in the numpad's OK listener. When
   * checkAutoClose closes the document it has already re-enabled editing and called onOK, so
   * enableEDITSCANOnDismiss runs only when the document stays open.
   */
  private DialogInterface.OnDismissListener onDismissAndCheckAutoclose = new DialogInterface.OnDismissListener() {
    @Override
    public void onDismiss(DialogInterface buttonView) {
      // Check if we need to autoclose document
      if (!checkAutoClose()){
        enableEDITSCANOnDismiss.onDismiss(buttonView);
      }

    }
  };

  /**
   * Header buttons are added in onCreate for every type except 14; the edit icon opens the
   * signature pad with no continuation, the document icon opens the header editor.
   */
  private View.OnClickListener onPodpisClick = new View.OnClickListener(){
    @Override
    public void onClick(View v) {
      editSignature(null);
    }
  };

  private View.OnClickListener onHeaderClick = new View.OnClickListener(){
    @Override
    public void onClick(View v) {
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
		// One source extra is used, tested in this order: ID opens a stored document, orderID
		// builds lines from orders, checkID from a check template, and fromMenu starts an empty
		// document. Each loader returns false after reporting, and onCreate then stops.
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
				// A new document takes type, VAT state and currency from the menu; types 8 and 12
				// also need the stockID extra, kept as cilovySkladID, and type 12 further needs
				// auditID, kept as inventuraID.
				hdrData.fromMenu.load(oIntent.getStringExtra("fromMenu"));
				hdrData.setType(hdrData.fromMenu.typDokladu);
				hdrData.dphStatID = hdrData.fromMenu.dphStatID;
				hdrData.kodMeny = hdrData.fromMenu.kodMeny;				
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
			// While CoApp.existujiInventury is set only type 12 documents may open; this test runs
			// after loading, so a stored document of another type is refused too. The
			// SpecialniRezim extra read just above changes how scans are passed on, how onEdit
			// confirms lines and how onGetColor counts quantities.
			GM.ShowErrorAndFinish(this, R.string.errDocInAudit);
			return;
		}
		
		// pokud neni plny doklad, zaloz ho z menu
		if(!hdrData.isValid() && (hdrData.typDokladu != 14)) {		
			// Header fields come from the menu only while hdrData.isValid() is false; type 14 is
			// left out because initKontrola builds its header from the check template.
			try {
				hdrData.ciselnaRada.load(hdrData.fromMenu.cisRadaID);
				if(!hdrData.ciselnaRada.isValid()) {
					GM.ShowErrorAndFinish(this, R.string.errDocNumbers);
					return;
				}				
				hdrData.dodavatel.copyFrom(CoApp.dodavatelAddr);
				// For types 1 and 20 the due date starts from the creation time with its time part
				// set by GM.setTimePart(..., false) and moves on by the absolute value of
				// splatnostDod in days, so 14 and -14 both give fourteen days later.
				if((hdrData.typDokladu == 1) || (hdrData.typDokladu == 20)) {
					hdrData.datumSplatDod.setTimeInMillis(hdrData.datumVytvoreni.getTimeInMillis());
					GM.setTimePart(hdrData.datumSplatDod, false);
					hdrData.datumSplatDod.add(Calendar.DAY_OF_YEAR, Math.abs(hdrData.fromMenu.splatnostDod));
				}

				// odberatel z intentu, pokud doklad nema vzor
				if(!GM.isGuidValid(hdrData.vzorID)) {
					// Without a vzorID the customer comes from the cust extra, with the delivery
					// address copied from it; the payment method prefers the customer's own one,
					// when it passes GM.isGuidValid, over the menu's.
					if(oIntent.hasExtra("cust")) {
						hdrData.odberatel.load(oIntent.getStringExtra("cust"));
						hdrData.dodaciAdr.copyFrom(hdrData.odberatel);
					}
					hdrData.zpusobPlatbyID = GM.isGuidValid(hdrData.odberatel.zpusobPlatbyID) ? hdrData.odberatel.zpusobPlatbyID : hdrData.fromMenu.zpusobPlatbyID;
					hdrData.zpusobDopravyID = hdrData.odberatel.zpusobDopravyID;
					hdrData.updateSlevaSpatnost();
					// Header totals are recalculated here only when a loader already put lines
					// into mapLines.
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
			// Product filters depend on the document: FILTER_ALL for orders, offers or any
			// typSklPohybu other than 0, FILTER_STORE unless this is an online type 14 check,
			// FILTER_DIFF only for type 14, and FILTER_SPECIAL only for type 14 with special
			// lines.
			if(hdrData.isObjednavka() || hdrData.isNabidka() || (hdrData.typSklPohybu != 0)) {
				mapFilters.put(FILTER_ALL, R.string.filterProdAll);
			}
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
				// strStockFilter limits the stock picker: typSklPohybu 2 offers the menu's
				// receiving stocks, 4 only cilovySkladID, and every other value the menu's issuing
				// stocks.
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
				// typSklPohybu 2 reads the receiving link table and any other value the issuing
				// one; each row maps a stock ID to its PouzitVychoziPoziceZasob, VychoziPozice and
				// ScanovatPozici values.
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
				for(oCursor.moveToFirst(); !oCursor.isAfterLast(); oCursor.moveToNext()) 
					mapCfgSkPoz.put(DBase.getString(oCursor, 0), 
							new SkladSkPozConfig(DBase.getBool(oCursor, 1), DBase.getString(oCursor, 2), DBase.getBool(oCursor, 3)));
				oCursor.close();
				
				// Konfigurace kodu skladovych pozic cile (cilovy sklad, pokud je prevodka)
				if(hdrData.isPrevodka()) {
					// For a transfer the target stock's settings come from the receiving link row
					// for this menu and cilovySkladID; with no such row cfgSkPozTo keeps its
					// defaults.
					strQry = String.format(
							"SELECT PouzitVychoziPoziceZasob, VychoziPozice, ScanovatPozici FROM SkladSkladyPrijem_MenuMenu_SkladyPrijem WHERE Menu_SkladyPrijem = '%s' AND SkladyPrijem = '%s'",
							hdrData.fromMenu.id, hdrData.cilovySkladID);
					oCursor = DBase.db.rawQuery(strQry, null);
					if(oCursor.moveToFirst()) 
						cfgSkPozTo.load(DBase.getBool(oCursor, 0), DBase.getString(oCursor, 1), DBase.getBool(oCursor, 2));
					oCursor.close();
				}
				
				// Reakce na existenci pozic
				if(mapLines.size() > 0)
					iniFilter = FILTER_DOC;	
				// A type 14 check with special lines opens on FILTER_SPECIAL, overriding the
				// FILTER_DOC start chosen just above for documents that already have lines.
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
			// A document read from history lists only its own lines, so FILTER_DOC is its single
			// filter and the starting one.
			iniFilter = FILTER_DOC;				
		}
		
		// filtr skladovych pozic dle typu dokladu
		if(hdrData.typDokladu == 8) {
			// Only type 8 gets a FILTER_DOC position filter, matching updateSkPosQty, which fills
			// TmpSkPos only for type 8.
			mapFiltersSkPos.put(FILTER_DOC, R.string.filterSkPosDoc);
		}			
		
		// nastaveni desetinnych mist pro mnozstvi
		CoApp.updateDecPlaces(hdrData.fromMenu);		

		// vlastni inicializace
		setContent(R.layout.document, R.string.cmdTrn, !bReadOnly);
		// Type 14 shows document name and number and gets no header buttons, so its header and
		// signature cannot be opened here; other types show the menu name with a history or
		// uploaded suffix.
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
		// Read-only documents get a colorMark title; history documents hide the stock row.
		if(bReadOnly) setTitleColor(CoApp.colorMark);
		if(hdrData.fromHist) findViewById(R.id.rowStock).setVisibility(View.GONE);
		// A transfer relabels the stock row as the source and shows the target stock's name read
		// from Sklad; other documents hide the target row.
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
			// The position-view button stays only for type 8; the null field is tested again
			// before switching to the position view below.
			btnSkPosView.setVisibility(View.GONE);
			btnSkPosView = null;
		}
		tvLineCnt = (TextView)findViewById(R.id.tvLineCnt);
		tvMJCnt = (TextView)findViewById(R.id.tvMJcnt);
		tvNetPrice = (TextView)findViewById(R.id.tvNetPrice);
		tvTotPrice = (TextView)findViewById(R.id.tvTotPrice);
		
		// strategie tabulky v hlavicce pro Inventuru
		if(hdrData.typDokladu == 12) {
			// For type 12, row2 is hidden and its quantity label and tvMJCnt move to the end of
			// row1, whose cells at indices 2 and 3 are removed. Children are removed from the
			// higher index first so the second removal still hits the intended child, and addView
			// rejects a view that still has a parent, so the moved views must have left row2
			// first.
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
			// TmpTrn is rebuilt from mapLines inside one transaction so that getSql can join the
			// lines; updateSkPosQty sees the open transaction and writes TmpSkPos inside it
			// instead of starting its own.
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
				if(DBase.db.inTransaction()) DBase.db.endTransaction();			
			} catch(Exception oErr) {/* ok - zavirame */}
		}
		
		// Strategie seznamu
		ColumnMapping oFname = new ColumnMapping("Nazev", 0, R.string.labelName);
		// ColumnMapping takes a database column, a type code and a label. Columns with an empty
		// database name are filled in code: getSql skips them except unit price and sell price,
		// which it builds itself, and onGetValue supplies quantity and expected quantity from
		// mapLines.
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
		// The expected-quantity column exists only for documents tied to an order or check
		// template, the order-number column only for orders, and store quantity is left out for
		// type 12 unless CoApp.povolitInvSkladem.
		if(GM.isGuidValid(hdrData.vzorID) || GM.isGuidValid(hdrData.vzorKontrolaID))
			list.availColumns.add(oJMnozstviVzor);
		if(GM.isGuidValid(hdrData.vzorID)) { 
			list.availColumns.add(oCiziCisDoc);
		}
		if((hdrData.typDokladu != 12) || CoApp.povolitInvSkladem) {
			list.availColumns.add(oFStoreQty);
		}
		// Price columns depend on CoApp.zobrazovatCeny; the unit price column needs typProdCen 0
		// or purchase prices shown, the same test that decides below whether the name column
		// carries a nested unit price.
		if(CoApp.zobrazovatCeny) {
			list.availColumns.add(new ColumnMapping("", 2, R.string.labelPriceSell));
			if(CoApp.zobrazovatNakupniCeny) {
				list.availColumns.add(new ColumnMapping("NakupniCena", 2, R.string.labelPriceBuy));
			}		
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
			// The image column is a default only when ArtiklObrazek has rows; a failing count
			// simply leaves it out.
			if(DBase.getSqlCount("SELECT COUNT(*) FROM ArtiklObrazek") > 0) {
				list.defaultColumns.add(new Column(oFObrazek, 54, 17, 20, 0));
			}
		} catch(Exception oErr) {
			/*ok - nemame v db ArtiklObrazek*/
		}
		
		// The default layout is a name column with the catalog column, and the unit price when
		// allowed, nested beneath it in one row.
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
		
		// The quantity column nests store and expected quantity for template documents, store
		// quantity alone otherwise, and nothing for type 12 without povolitInvSkladem, where store
		// quantity was never made available.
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
		// list.init must follow the column setup; a saved view suffix of SkPoz then switches to
		// the position view before the first load, but only while the position button still
		// exists.
		list.init();
		
		// pred prvnim zobrazenim zmenit pohled
		if((btnSkPosView != null) && TextUtils.equals(iniViewSfx, "SkPoz")) 
			setCurrentView(true);

		// inicializace seznamu
		ListView oList = list.getListView();
		oList.setItemsCanFocus(false);
		oList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// History documents refresh the filter list with null here; updateStatus then fills the
		// header counts.
		if(hdrData.fromHist)
			updateFilterList(null);
		updateStatus();

		// zobraz dialog pripraveny behem inicializace
		if(afterInitDlg != null) 
			ShowDialogScanOK(afterInitDlg);
		// The warning dialog built while loading was shown just above now that the screen exists;
		// clearing the field keeps it from showing again.
		afterInitDlg = null;
	}

    // načte doklad s položkami; při chybě zobrazí hlášku a ukončí aktivitu
    private boolean init(String id) {
        Intent intent;
        Cursor cur = null;
        try {
            // All shared collections are emptied first, because init also runs from initKontrola
            // when a stored check document is found.
            hdrData.reset();
            mapLines.clear();
            mapLnDetail.clear();
            arrPack.clear();

            // nastavím režim
            intent = getIntent();
            // copy opens the stored document as a new editable one; fromhist reads it from
            // history, which stays read-only unless it is copied.
            boolean bCopy = intent.hasExtra("copy") && intent.getBooleanExtra("copy", false);
            boolean bOpenFromHist = intent.hasExtra("fromhist") && intent.getBooleanExtra("fromhist", false);

            // načtu data
            if (bOpenFromHist) {
                hdrData.loadFromHist(id);
                bReadOnly = true;
            } else {
                hdrData.load(id, arrPack);
                // A stored document is read-only once uploaded or once its EETUctenkaID passes
                // GM.isGuidValid; copying below lifts that.
                bReadOnly = hdrData.uploaded || GM.isGuidValid(hdrData.EETUctenkaID);
            }

            if (hdrData.isValid()) {
                // The flag is taken from the loaded header, so later branches follow where the
                // data really came from rather than the extra.
                bOpenFromHist = hdrData.fromHist; // opravdu načten z historie?
            } else {
                GM.ShowErrorAndFinish(this, "Internal ERROR: invalid document required");
                return false;
            }

            // kopírování dokladu
            if (bCopy) {
                // A copy becomes modified and writable, its header and packages are reset and its
                // details dropped, so only lines carry over.
                bModified = true;
                bReadOnly = false;
                hdrData.resetAfterCopy();
                arrPack.clear();

                // pokusím se najít menu
                mapLnDetail.clear();
                // Copying from history may take a target menu from the extra; VAT state, currency
                // and type must all match the original, or loading stops.
                if (bOpenFromHist && intent.hasExtra("fromMenu")) {
                    hdrData.fromMenu.load(intent.getStringExtra("fromMenu"));
                    if (!hdrData.dphStatID.equalsIgnoreCase(hdrData.fromMenu.dphStatID)) {
                        GM.ShowErrorAndFinish(this, String.format("Internal ERROR: different DPH state on original (%s) and copied document (%s)", hdrData.dphStatID, hdrData.fromMenu.dphStatID));
                        return false;
                    }
                    if (!hdrData.kodMeny.equalsIgnoreCase(hdrData.fromMenu.kodMeny)) {
                        GM.ShowErrorAndFinish(this, String.format("Internal ERROR: different currency on original (%s) and copied document (%s)", hdrData.kodMeny, hdrData.fromMenu.kodMeny));
                        return false;
                    }
                    if (hdrData.typDokladu != hdrData.fromMenu.typDokladu) {
                        GM.ShowErrorAndFinish(this, String.format("Internal ERROR: different type of original (%d) and copied document (%d)", hdrData.typDokladu, hdrData.fromMenu.typDokladu));
                        return false;
                    }
                    hdrData.setType(hdrData.fromMenu.typDokladu);
                }
                // bez menu to uděláme pro předvybrané
                hdrData.skupinaS5ID = hdrData.fromMenu.skupinaS5ID;
                hdrData.nazev = hdrData.fromMenu.nazev;
            }

            // načtu položky
            ArrayList<ODokladPolozka> arrSubLines = new ArrayList<>();
            ArrayList<Map<String, ?>> arrWarn = new ArrayList<>();
            HashMap<String, Double> storeQty = new HashMap<>();
            // A stored document reads DokladPolozka joined to Artikl, its Zasoba row and its
            // VzorPolozka row; the joined columns set weight and article type and, in a copy,
            // fresh unit, discount, VAT and default price.
            if (!bOpenFromHist) {
                cur = DBase.db.rawQuery("SELECT P.*, Z.ID AS ZasID, Z.Sklad as SklID, Z.Mnozstvi AS ZasMnozstvi, Z.VydejDoMinusu, A.ID AS ArID, A.Nazev AS ArNazev, A.Jednotka AS ArMJ, A.VychoziCena AS ArCena, A.VychoziTypCeny AS ArTypCeny, A.TypArtiklu AS ArTypAr, A.TypEvidence AS ArTypEv, A.Hmotnost as ArHmotnost, A.DruhSazbyDPH AS ArDruhDPH, A.PovahaDPH_ID AS ArPovahaDPH, VP.Mnozstvi AS vzorQty FROM DokladPolozka P LEFT OUTER JOIN Artikl AS A ON (A.ID = P.Artikl) LEFT OUTER JOIN Zasoba AS Z ON (Z.ID = P.Zasoba) LEFT OUTER JOIN VzorPolozka VP ON (VP.ID = P.VykryvaPolozku) WHERE P.Doklad = ?", new String[]{String.valueOf(id)});
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    ODokladPolozka ln = new ODokladPolozka(cur);
                    ln.hmotnostJednotkova = DBase.getDouble(cur, "ArHmotnost");
                    ln.typArtiklu = DBase.getInt(cur, "ArTypAr");
                    boolean canInsert = true;
                    // změny při kopírování
                    if (bCopy) {
                        ln.zadanaMJ = DBase.getString(cur, "ArMJ");
                        ln.sleva = hdrData.sleva;
                        ln.setSazbaDPH(hdrData, DBase.getInt(cur, "ArDruhDPH"), DBase.getString(cur, "ArPovahaDPH"), DBase.getString(cur, "ArID"));
                        if (ln.typArtiklu != 2)
                            ln.setDefaultPrice(hdrData, DBase.getDouble(cur, "ArCena"), DBase.getInt(cur, "ArTypCeny"));
                        // kontrola množství ve skladu
                        if (ln.shouldCheckStoreQty(hdrData, DBase.getBool(cur, "VydejDoMinusu"))) {
                            // storeQty keeps, per upper-cased zasobaID, the stock still free after
                            // earlier lines of the copy. With 10 in stock and lines of 6, 6 and 3,
                            // the first keeps 6 leaving 4, the second is listed and cut to 4
                            // leaving 0, and the third finds 0, is listed and dropped.
                            String key = ln.zasobaID.toUpperCase();
                            double qty = storeQty.containsKey(key) ? storeQty.get(key) : DBase.getDouble(cur, "ZasMnozstvi");
                            if (qty < ln.mnozstvi) {
                                HashMap<String, Object> hm = new HashMap<>();
                                hm.put("col1", DBase.getString(cur, "ArNazev"));
                                hm.put("col2", String.format("%s / %s", GM.formatQty(qty), GM.formatQty(ln.mnozstvi)));
                                arrWarn.add(hm);
                                if (qty <= 0)
                                    canInsert = false;
                                else
                                    ln.mnozstvi = Math.max(0, qty);
                            }
                            if (canInsert)
                                storeQty.put(key, qty - ln.mnozstvi);
                        }
                    }
                    // mnozstviVzor adds the line's own quantity to VzorPolozka.Mnozstvi, so a line
                    // of 3 against a row holding 2 expects 5.
                    if (canInsert) {
                        // množství ze vzoru
                        if (GM.isGuidValid(ln.polozkaVzorID))
                            ln.mnozstviVzor = ln.mnozstvi + DBase.getDouble(cur, "vzorQty");
                        // do mapy
                        if (GM.isGuidValid(ln.nadrazenaPolozkaID))
                            arrSubLines.add(ln); // podpoložka - vložím jiný map
                        else mapLines.put(ln.id, ln);

                        // maxPoradi tracks the highest order number kept, so lines added later get
                        // numbers above every existing one.
                        maxPoradi = Math.max(maxPoradi, ln.poradi);
                    }
                    cur.moveToNext();
                }
                cur.close();

                // Sublines waited in arrSubLines until every parent was in mapLines, since a child
                // may be read before its parent; a child whose parent is not a loaded top-level
                // line aborts loading through the catch.
                for (ODokladPolozka subLn : arrSubLines) {
                    if (mapLines.containsKey(subLn.nadrazenaPolozkaID))
                        mapLines.get(subLn.nadrazenaPolozkaID).arrSubLines.add(subLn);
                    else throw new Exception("Internal ERROR: Invalid NadrazenaPolozka_ID");
                }

                // načtu taky detailní info
                cur = DBase.db.rawQuery("SELECT D.* FROM DokladPolozkaDetail D INNER JOIN DokladPolozka P ON (P.ID = D.Polozka) LEFT OUTER JOIN ZasobaDetail ZD ON (ZD.ID = D.ZasDetail) LEFT OUTER JOIN SkladPozice AS SP ON (SP.ID = ZD.SkPozice) WHERE P.Doklad = ? ORDER BY P.ID, ZD.Serie, SP.Kod", new String[]{String.valueOf(id)});
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    String lnId = DBase.getString(cur, "Polozka");
                    ArrayList<ODokladPolozkaDetail> arr = mapLnDetail.get(lnId);
                    if (arr == null) {
                        arr = new ArrayList<>();
                        mapLnDetail.put(lnId, arr);
                    }
                    arr.add(new ODokladPolozkaDetail(cur));
                    cur.moveToNext();
                }
                cur.close();

                // A document tied to an order or check reloads its template through initOrder or
                // initKontrola with the reload flag, which refreshes linked lines and adds
                // template lines not yet present; either returning false stops init.
                if (!((!GM.isGuidValid(hdrData.vzorID) || initOrder(hdrData.vzorID, true)) && (!GM.isGuidValid(hdrData.vzorKontrolaID) || initKontrola(hdrData.vzorKontrolaID, true))))
                    return false;

            } else {
                String typesFrom;
                // History lines join Zasoba only in stocks the menu allows for the document's
                // direction, so SklID is null when the history line's stock is not among them.
                if (hdrData.typSklPohybu == 2) { // příjem: sklady pro příjem z menu
                    typesFrom = "SELECT SkladyPrijem FROM SkladSkladyPrijem_MenuMenu_SkladyPrijem WHERE Menu_SkladyPrijem = ?";
                } else { // výdej: sklady pro výdej z menu
                    typesFrom = "SELECT SkladyVydej FROM SkladSkladyVydej_MenuMenu_SkladyVydej WHERE Menu_SkladyVydej = ?";
                }
                hdrData.pocetJednotek = 0.0;
                cur = DBase.db.rawQuery(String.format("SELECT P.*, Z.ID AS ZasID, Z.Sklad as SklID, Z.Mnozstvi AS ZasMnozstvi, Z.VydejDoMinusu, A.ID AS ArID, A.Nazev AS ArNazev, A.Jednotka AS ArMJ, A.VychoziCena AS ArCena, A.VychoziTypCeny AS ArTypCeny, A.TypArtiklu AS ArTypAr, A.TypEvidence AS ArTypEv, A.Hmotnost as ArHmotnost, A.DruhSazbyDPH AS ArDruhDPH, A.PovahaDPH_ID AS ArPovahaDPH FROM HistoriePolozka P LEFT OUTER JOIN Artikl AS A ON (A.ID = P.ArtiklID) LEFT OUTER JOIN Zasoba AS Z ON (Z.Artikl = P.ArtiklID AND Z.Sklad = P.SkladID AND Z.Sklad IN (%s)) WHERE Historie = ?", typesFrom), new String[]{String.valueOf(hdrData.fromMenu.id), String.valueOf(id)});
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    ODokladPolozka ln = new ODokladPolozka();
                    ln.loadFromHist(cur);
                    // The discount percent is derived from the two stored prices: 90 after a unit
                    // price of 100 gives (1 - 90 / 100) * 100 = 10.
                    ln.sleva = (1 - DBase.getDouble(cur, "CenaPoSleve") / DBase.getDouble(cur, "CenaJednotkova")) * 100d;
                    ln.hmotnostJednotkova = DBase.getDouble(cur, "ArHmotnost");
                    ln.typArtiklu = DBase.getInt(cur, "ArTypAr");
                    // změny při kopírování
                    if (bCopy) {
                        if (hdrData.typDokladu == 8)
                            ln.zasobaCilID = OZasoba.getZasobaID(hdrData.cilovySkladID, ln.artiklID);
                        ln.zadanaMJ = DBase.getString(cur, "ArMJ");
                        ln.sleva = hdrData.sleva;
                        ln.setSazbaDPH(hdrData, DBase.getInt(cur, "ArDruhDPH"), DBase.getString(cur, "ArPovahaDPH"), DBase.getString(cur, "ArID"));
                        if (ln.typArtiklu != 2)
                            ln.setDefaultPrice(hdrData, DBase.getDouble(cur, "ArCena"), DBase.getInt(cur, "ArTypCeny"));
                    }
                    // kontrola množství ve skladu
                    boolean canInsert = true;
                    // Copying from history drops lines whose article is gone, whose stock is not
                    // allowed, or which need stock but have no stock record, and lists each in the
                    // warnings; the remaining stock check works as for stored lines.
                    if (bCopy) {
                        if (cur.isNull(cur.getColumnIndex("ArID"))) {
                            HashMap<String, Object> hm = new HashMap<>();
                            hm.put("col1", DBase.getString(cur, "ArtiklNazev"));
                            hm.put("col2", "DB-není prod.");
                            arrWarn.add(hm);
                            canInsert = false;
                        } else if (cur.isNull(cur.getColumnIndex("SklID"))) {
                            HashMap<String, Object> hm = new HashMap<>();
                            hm.put("col1", String.format("%s (%s)", DBase.getString(cur, "ArtiklNazev"), DBase.getString(cur, "SkladNazev")));
                            hm.put("col2", "DB-není sklad");
                            arrWarn.add(hm);
                            canInsert = false;
                        } else {
                            ln.zasobaID = DBase.getString(cur, "ZasID"); // id zásoby musíme nastavit
                            if (ln.shouldCheckStoreQty(hdrData, DBase.getBool(cur, "VydejDoMinusu"))) {
                                if (!GM.isGuidValid(ln.zasobaID)) {
                                    HashMap<String, Object> hm = new HashMap<>();
                                    hm.put("col1", DBase.getString(cur, "ArNazev"));
                                    hm.put("col2", "-");
                                    arrWarn.add(hm);
                                    canInsert = false;
                                } else {
                                    String key = ln.zasobaID.toUpperCase();
                                    double qty = storeQty.containsKey(key) ? storeQty.get(key) : DBase.getDouble(cur, "ZasMnozstvi");
                                    if (qty < ln.mnozstvi) {
                                        HashMap<String, Object> hm = new HashMap<>();
                                        hm.put("col1", DBase.getString(cur, "ArNazev"));
                                        hm.put("col2", String.format("%s / %s", GM.formatQty(qty), GM.formatQty(ln.mnozstvi)));
                                        arrWarn.add(hm);
                                        if (qty <= 0)
                                            canInsert = false;
                                        else
                                            ln.mnozstvi = Math.max(0, qty);
                                    }
                                    if (canInsert)
                                        storeQty.put(key, qty - ln.mnozstvi);
                                }
                            }
                        }
                    }
                    // do mapy
                    if (canInsert) {
                        // pocetJednotek was zeroed above and is summed here from the lines
                        // actually kept.
                        hdrData.pocetJednotek += ln.mnozstvi;
                        if (GM.isGuidValid(ln.nadrazenaPolozkaID))
                            arrSubLines.add(ln); // podpoložka - vložím jiný map
                        else mapLines.put(ln.id, ln);
                        maxPoradi = Math.max(maxPoradi, ln.poradi);
                    }
                    cur.moveToNext();
                }
                cur.close();

                for (ODokladPolozka subLn : arrSubLines) {
                    if (mapLines.containsKey(subLn.nadrazenaPolozkaID))
                        mapLines.get(subLn.nadrazenaPolozkaID).arrSubLines.add(subLn);
                    else throw new Exception("Internal ERROR: Invalid NadrazenaPolozka_ID");
                }
            }

            // přegenerovat ID
            if (bCopy) {
                // přemapuji a přegeneruji IDčka pro vložení
                ArrayList<ODokladPolozka> arr = new ArrayList<>();
                // resetAfterCopy gives each top-level line a new ID; mapID remembers old to new so
                // a nadrazenaPolozkaID naming an old ID can be pointed at the new one, and
                // mapLines is rebuilt under the new keys.
                HashMap<String, String> mapID = new HashMap<>();
                for (ODokladPolozka ln : mapLines.values()) {
                    String oldId = ln.id;
                    ln.resetAfterCopy();
                    mapID.put(oldId, ln.id);
                    arr.add(ln);
                }
                mapLines.clear();

                for (ODokladPolozka ln : arr) {
                    mapLines.put(ln.id, ln);
                    if (mapID.containsKey(ln.nadrazenaPolozkaID)) {
                        ln.nadrazenaPolozkaID = mapID.get(ln.nadrazenaPolozkaID);
                    }
                }

                // If the stock checks dropped every line, the copy cannot be made; pocetPolozek is
                // read after recalculate for that test.
                hdrData.recalculate(mapLines, true, true);

                // nemá položky
                if (hdrData.pocetPolozek == 0) {
                    GM.ShowErrorAndFinish(this, R.string.errNoDelivGoods);
                    return false;
                }

                // záznamy o chybějících zásobách
                if (arrWarn.size() > 0) {
                    // Warnings show a two-column list of article and free / requested quantity, or
                    // a text marker; the dialog is kept in afterInitDlg for onCreate to show.
                    SimpleAdapter adapter = new SimpleAdapter(this, arrWarn, R.layout.rowlistitem_2colsmall, new String[]{"col1", "col2"}, new int[]{R.id.col1, R.id.col2});
                    LayoutInflater inf = getLayoutInflater();
                    View view = inf.inflate(R.layout.execorder_nostore, null);
                    ListView lv = (ListView) view.findViewById(R.id.list);
                    lv.setAdapter(adapter);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(view)
                            .setNeutralButton(R.string.labelOk, null);
                    afterInitDlg = builder.create();
                }
            }

            // artikly z jakéhokoliv skladu jen u dokladů jen ke čtení, kromě typu 8
            allowAllStocks = bReadOnly && hdrData.typDokladu != 8;

            return true;

        } catch (Exception err) {
            GM.ShowErrorAndFinish(this, err, R.string.errDocLoad);
            return false;

        } finally {
            // The cursor is closed on every exit, including the early returns inside the try.
            if (cur != null && !cur.isClosed()) cur.close();
        }
    }

	/**
	 * Builds or refreshes lines from one or more order templates. vzorID may join several IDs with
	 * '|', which become an IN list, so 'a|b' turns into IN ('a','b'). Without bReload on a
	 * writable document it first fills a new header from the first template and the fromMenu
	 * extra; with bReload it only refreshes lines already linked by polozkaVzorID and adds
	 * template lines not yet present. Returns false after reporting an error.
	 */
	private boolean initOrder(String vzorID, boolean bReload)
	{
		Cursor q2 = null;
		try 
		{
			if(!bReload && !bReadOnly)
			{
				hdrData.reset();
				mapLines.clear();
			}

			// The first ID in the list supplies the header; an empty list is reported and falls
			// through to return false.
			List<String> idlist = OVzor.getArrVzorID(vzorID);

			if(idlist.size() <= 0)
				GM.ShowErrorAndFinish(ActDocument.this, "Internal ERROR: no order ID specified!");
			else
			{
				OVzor vzorhdr = new OVzor(idlist.get(0)); 
				if(vzorhdr.isValid() == false)
				{
					GM.ShowErrorAndFinish(ActDocument.this, "Internal ERROR: invalid order required!");
					return false;
				}
				else
				{
					if(!bReload && !bReadOnly)
					{
						if(!getIntent().hasExtra("fromMenu"))
						{
							GM.ShowErrorAndFinish(ActDocument.this, "Internal ERROR: target document not specified!");	
							return false;
						}
						else
						{
							hdrData.fromMenu.load(getIntent().getStringExtra("fromMenu"));
							// The menu's VAT state must match the template's, or errDelivDPHReg
							// ends loading.
							if(vzorhdr.dphStatID.equalsIgnoreCase(hdrData.fromMenu.dphStatID) == false)
							{
								GM.ShowErrorAndFinish(ActDocument.this, R.string.errDelivDPHReg);
								return false;
							}
							else
							{
								hdrData.setType(hdrData.fromMenu.typDokladu);
								hdrData.dphStatID = hdrData.fromMenu.dphStatID;
								hdrData.skupinaS5ID = hdrData.fromMenu.skupinaS5ID;

								if(hdrData.typDokladu == 8)
								{
									if(getIntent().hasExtra("stockID") == false)
									{
										GM.ShowErrorAndFinish(ActDocument.this, "Internal ERROR: stock not specified!");	
										return false;
									}
									else
										hdrData.cilovySkladID = getIntent().getStringExtra("stockID");
								}

								// The name uses the first template's number and up to 150
								// characters of its name; prijatyDoklad falls back to the template
								// number when empty.
								hdrData.nazev = String.format("Vyřízení '%s - %s'", vzorhdr.cisloDokladu, GM.substring(150, vzorhdr.nazev));
								hdrData.vzorID = vzorID;
								hdrData.prijatyDoklad = TextUtils.isEmpty(vzorhdr.prijatyDoklad) ? vzorhdr.cisloDokladu : vzorhdr.prijatyDoklad;
								hdrData.param = vzorhdr.param;
								
								// The menu may name which template column becomes the variable
								// symbol; only VariabilniSymbol, CisloDokladu and Odkaz are
								// accepted, compared ignoring case, and any other value stops
								// loading.
								String pk = hdrData.fromMenu.vzorSloupecPrebiraniVS();
								if(!TextUtils.isEmpty(pk))
								{
									if(pk.equalsIgnoreCase("VariabilniSymbol"))
										hdrData.setVarSym(vzorhdr.variabilniSymbol);
									else if(pk.equalsIgnoreCase("CisloDokladu"))
										hdrData.setVarSym(vzorhdr.cisloDokladu);
									else if(pk.equalsIgnoreCase("Odkaz"))
										hdrData.setVarSym(vzorhdr.prijatyDoklad);
									else
									{
										GM.ShowErrorAndFinish(ActDocument.this, String.format("Přebírání má nastavený nepodporovaný sloupec zdrojového dokladu (%s) do variabilního symbolu cílového dokladu!", pk));
										return false;
									}
								}

								// A cust extra overrides the template's customer and delivery
								// address; the separate delivery-address fields are always copied
								// from the template.
								if(getIntent().hasExtra("cust"))
								{
									hdrData.odberatel.load(getIntent().getStringExtra("cust"));
									hdrData.dodaciAdr.copyFrom(hdrData.odberatel);
								}
								else
								{
									hdrData.odberatel.copyFrom(vzorhdr.odberatel);
									hdrData.dodaciAdr.copyFrom(vzorhdr.dodaciAdr);
								}

								hdrData.dodAdrNazev = vzorhdr.dodAdrNazev;
								hdrData.dodAdrUlice = vzorhdr.dodAdrUlice;
								hdrData.dodAdrMisto = vzorhdr.dodAdrMisto;
								hdrData.dodAdrPsc = vzorhdr.dodAdrPsc;
								hdrData.dodAdrStat = vzorhdr.dodAdrStat;
								hdrData.dodAdrOsoba = vzorhdr.dodAdrOsoba;
								hdrData.dodAdrTel = vzorhdr.dodAdrTel;
								hdrData.dodAdrMail = vzorhdr.dodAdrMail;

								hdrData.strediskoID = vzorhdr.strediskoID;
								hdrData.zakazkaID = vzorhdr.zakazkaID;
								hdrData.cinnostID = vzorhdr.cinnostID;

								// Payment method falls back from template to customer to menu;
								// transport method from template to customer.
								if(GM.isGuidValid(vzorhdr.zpusobPlatbyID))
									hdrData.zpusobPlatbyID = vzorhdr.zpusobPlatbyID;
								else if(GM.isGuidValid(hdrData.odberatel.zpusobPlatbyID))
									hdrData.zpusobPlatbyID = hdrData.odberatel.zpusobPlatbyID;
								else
									hdrData.zpusobPlatbyID = hdrData.fromMenu.zpusobPlatbyID;

								if(GM.isGuidValid(vzorhdr.zpusobDopravyID))
									hdrData.zpusobDopravyID = vzorhdr.zpusobDopravyID;
								else
									hdrData.zpusobDopravyID = hdrData.odberatel.zpusobDopravyID;

								hdrData.sleva = vzorhdr.sleva;
								// Prices stay fixed when the template says so or
								// CoApp.zavozDrzetCenyObj is set; each new line below copies this
								// into pevnaCena.
								hdrData.pevneCeny = vzorhdr.pevneCeny || CoApp.zavozDrzetCenyObj;
								hdrData.kodMeny = vzorhdr.kodMeny;
								hdrData.poznamka = vzorhdr.poznamka;

								hdrData.updateSlevaSpatnost();
							}
						}
					}
					
					// Stocks are limited to the menu's issuing list unless typSklPohybu is 2,
					// which uses the receiving list. For typSklPohybu 3 with template type 2 or
					// zavozNeprebiratSklad, Zasoba is matched by article in those stocks;
					// otherwise only the exact Zasoba named by the template row qualifies.
					String joinCilSklady = (hdrData.typSklPohybu != 2) ?
							          String.format("SELECT SkladyVydej FROM SkladSkladyVydej_MenuMenu_SkladyVydej WHERE Menu_SkladyVydej = '%s'", hdrData.fromMenu.id) :
							          String.format("SELECT SkladyPrijem FROM SkladSkladyPrijem_MenuMenu_SkladyPrijem WHERE Menu_SkladyPrijem = '%s'", hdrData.fromMenu.id);
					String joinCond = (hdrData.typSklPohybu == 3 && (vzorhdr.typVzoru == 2 || CoApp.zavozNeprebiratSklad)) ? 
							          "Z.Artikl = VP.Artikl"
							          :
							          "Z.ID = VP.Zasoba";

					String sql = String.format("SELECT VP.*, Z.ID AS ZasID, Z.Sklad as SklID, Z.Mnozstvi AS ZasMnozstvi, Z.VydejDoMinusu, A.ID AS ArID, A.Nazev AS ArNazev, "
							                  + "A.Jednotka AS ArMJ, A.VychoziCena AS ArCena, A.VychoziTypCeny AS ArTypCeny, A.TypArtiklu AS ArTypAr, A.TypEvidence AS ArTypEv, A.Hmotnost as ArHmotnost, "
							                  + "A.DruhSazbyDPH AS ArDruhDPH, A.PovahaDPH_ID AS ArPovahaDPH, V.Cislo AS VzorDocNo "
							                  + "FROM VzorPolozka AS VP INNER JOIN Artikl AS A ON (A.ID = VP.Artikl) "
							                  + "LEFT OUTER JOIN Zasoba AS Z ON (%s AND Z.Sklad IN (%s)) "
							                  + "LEFT OUTER JOIN Vzor AS V ON (V.ID = VP.Vzor) "
							                  + "WHERE VP.Vzor IN ('%s')"
							                  , joinCond, joinCilSklady, vzorID.replace("|", "','"));

					// Each template row carries its article data, the joined stock record if any,
					// and the template number as VzorDocNo.
					q2 = DBase.db.rawQuery(sql, null);

					ArrayList<ODokladPolozka> childLines = new ArrayList<ODokladPolozka>();

					// dlgNostore collects rows for the missing-stock dialog, mapSkPoz the
					// remaining free stock per zasoba, and vzoryCI the distinct template numbers
					// seen.
					List<HashMap<String, String>> dlgNostore = new ArrayList<HashMap<String, String>>(); HashMap<String, String> mapDlgItem;
					Map<String, Double> mapSkPoz = new HashMap<String, Double>();
					
					List<String> vzoryCI = new ArrayList<String>();
					
					OVzorPolozka vi = new OVzorPolozka();
					int posZID = q2.getColumnIndex("ZasID");

					for(q2.moveToFirst();!q2.isAfterLast();q2.moveToNext())
					{
						vi.load(q2);

						boolean add = true;
						ODokladPolozka lineItem = null;

						// On reload a template row already linked to a line or subline only
						// refreshes that line's name, template ID and number, and is not added
						// again.
						if(bReload)
						{
							Iterator<ODokladPolozka> eachln = mapLines.values().iterator();
							while(eachln.hasNext())
							{
								ODokladPolozka ln = eachln.next();
								if(vi.id.equalsIgnoreCase(ln.polozkaVzorID))
									lineItem = ln;
								else if(ln.hasSubLines())
								{
									for(ODokladPolozka subln: ln.arrSubLines)
									{
										if(vi.id.equalsIgnoreCase(subln.polozkaVzorID))
										{
											lineItem = subln;
											break;
										}
									}
								}

								if(lineItem != null)
									break;
							}

							if(lineItem != null)
							{
								add = false;
								lineItem.nazev = vi.nazev;
								lineItem.vzorID = vi.hdrID;
								lineItem.vzorCisloDokladu = DBase.getString(q2, "VzorDocNo");
							}
						}

						// New lines come only from rows with a non-zero quantity on a writable
						// document; a row without a stock record in the allowed stocks is listed
						// with '-' and skipped.
						if(add && vi.mnozstvi != 0 && bReadOnly == false)
						{
							if(!q2.isNull(posZID))
							{
								lineItem = new ODokladPolozka();
								lineItem.id = GM.newGuid();
								// A child row waits in childLines with its template parent ID; a
								// top-level line also goes into mapLinesVzor.
								if(GM.isGuidValid(vi.nadrazenaPolozkaID))
								{
									childLines.add(lineItem);
									lineItem.nadrazenaPolozkaID = vi.nadrazenaPolozkaID;
								}
								else
								{
									mapLines.put(lineItem.id, lineItem);
									mapLinesVzor.put(lineItem.id, lineItem);
								}

								lineItem.poradi = vi.poradi;
								maxPoradi = Math.max(maxPoradi, lineItem.poradi);

								lineItem.nazev = vi.nazev;
								lineItem.poznamka = vi.poznamka;
								lineItem.artiklID = vi.artiklID;

								lineItem.zasobaID = DBase.getString(q2, posZID);
								lineItem.skladID = DBase.getString(q2, "SklID");
								if(hdrData.typDokladu == 8)
									lineItem.zasobaCilID = OZasoba.getZasobaID(hdrData.cilovySkladID, lineItem.artiklID);

								lineItem.strediskoID = vi.strediskoID;
								lineItem.zakazkaID = vi.zakazkaID;
								lineItem.cinnostID = vi.cinnostID;

								lineItem.vzorID = vi.hdrID;
								lineItem.vzorCisloDokladu = DBase.getString(q2, "VzorDocNo");
								// Template numbers are collected only on the first load, for the
								// multi-order name below.
								if(!bReload && !vzoryCI.contains(lineItem.vzorCisloDokladu))
									vzoryCI.add(lineItem.vzorCisloDokladu);
									
								lineItem.polozkaVzorID = vi.id;
								lineItem.mnozstviVzor = vi.mnozstvi;
								lineItem.zarukaVzor = vi.zarukaSpecialniRezim;
								lineItem.zadanaMJ = DBase.getString(q2, "ArMJ");

								lineItem.pevnaCena = hdrData.pevneCeny;
								lineItem.sleva = hdrData.sleva;

								lineItem.typCeny = vi.typCeny;

								// The VAT rate is taken from the template when
								// CoApp.zavozPrebiratDPH is set, and falls back to setSazbaDPH
								// from the article whenever the rate is not valid.
								if(CoApp.zavozPrebiratDPH)
									lineItem.sazbaDPH.load(vi.sazbaDphID);
								if(lineItem.sazbaDPH.isValid() == false)
									lineItem.setSazbaDPH(hdrData, DBase.getInt(q2, "ArDruhDPH"),  DBase.getString(q2, "ArPovahaDPH"),  DBase.getString(q2, "ArID"));
								
								lineItem.cenaJednotkova = vi.cenaJednotkova;
								lineItem.hmotnostJednotkova = DBase.getDouble(q2, "ArHmotnost");
								lineItem.typArtiklu = DBase.getInt(q2, "ArTypAr");

								// With CoApp.zavozVykrytSluzby, article types 1 and 5 and negative
								// rows take the template quantity. Otherwise the line starts at
								// zero on reload, when quantities must be confirmed, when source
								// or target stock uses positions, for articles whose TypEvidence
								// is not 0, or for negative rows; else it takes the template
								// quantity.
								if((lineItem.typArtiklu == 1 || lineItem.typArtiklu == 5 || vi.mnozstvi < 0) && CoApp.zavozVykryvatSluzby)										
									lineItem.mnozstvi = vi.mnozstvi;
								else if(bReload || CoApp.zavozPotvrzeniMnozstvi || CoApp.existSkPos(lineItem.skladID) || CoApp.existSkPos(hdrData.cilovySkladID) ||
								        DBase.getInt(q2, "ArTypEv") != 0 ||
								        vi.mnozstvi < 0)
									lineItem.mnozstvi = 0;
								else
									lineItem.mnozstvi = vi.mnozstvi;
								
								lineItem.vazbaTypVazby = vi.vazbaTypVazby;
								lineItem.vazbaPocetCelek = vi.vazbaPocetCelek;
								lineItem.vazbaPocetPrvek = vi.vazbaPocetPrvek;
								lineItem.vazbaIgnorovatPomer = vi.vazbaIgnorovatPomer;
								lineItem.vazbaPricitatCenu = vi.vazbaPricitatCenu;
								lineItem.vazbaZobrazovatNaVystupu = vi.vazbaZobrazovatNaVystupu;
								// A negative template quantity sets vazbaVratka on the line.
								lineItem.vazbaVratka = vi.mnozstvi < 0;

								// When stock must be checked, free stock is tracked per
								// upper-cased zasobaID across rows. With 5 free and rows of 3 and
								// 4, the first keeps 3 leaving 2, the second is listed and cut to
								// 2 leaving 0; unlike init, a row is never dropped here, its
								// quantity just stops at zero.
								boolean stockrequired = lineItem.shouldCheckStoreQty(hdrData, DBase.getBool(q2, "VydejDoMinusu"));
								if(stockrequired == true)
								{
									String skposkey = lineItem.zasobaID.toUpperCase();

									double skposqty; 
									if(mapSkPoz.containsKey(skposkey))
										skposqty = mapSkPoz.get(skposkey);
									else
										skposqty = DBase.getDouble(q2, "ZasMnozstvi");

									if(skposqty < lineItem.mnozstvi)
									{
										mapDlgItem = new HashMap<String, String>();
										mapDlgItem.put("col1", DBase.getString(q2, "ArNazev"));
										mapDlgItem.put("col2", String.format("%s / %s", GM.formatQty(skposqty), GM.formatQty(lineItem.mnozstvi)));
										dlgNostore.add(mapDlgItem);
										lineItem.mnozstvi = Math.max(0, skposqty);
									}

									mapSkPoz.put(skposkey, skposqty-lineItem.mnozstvi);
								}

								// Lines without a fixed price, other than article type 2, get the
								// article's default price.
								if(!lineItem.pevnaCena && lineItem.typArtiklu != 2)
									lineItem.setDefaultPrice(hdrData, DBase.getDouble(q2, "ArCena"), DBase.getInt(q2, "ArTypCeny"));

								bModified = true;
							}
							else
							{
								mapDlgItem = new HashMap<String, String>();
								mapDlgItem.put("col1", DBase.getString(q2, "ArNazev"));
								mapDlgItem.put("col2", "-");
								dlgNostore.add(mapDlgItem);
							}
						}
					}

					q2.close();

					if(!bReadOnly)
					{
						// Each child is attached to the line whose polozkaVzorID equals the
						// child's template parent, and its parent ID is rewritten to that line's
						// new ID.
						for(ODokladPolozka lodb: childLines)
						{
							boolean addok = false;
							Iterator<ODokladPolozka> eachln = mapLines.values().iterator();
							while(eachln.hasNext())
							{
								ODokladPolozka mln = eachln.next();
								if(lodb.nadrazenaPolozkaID.equalsIgnoreCase(mln.polozkaVzorID))
								{
									lodb.nadrazenaPolozkaID = mln.id;
									mln.arrSubLines.add(lodb);
									addok = true;
									break;
								}
							}

							// With no missing-stock rows an orphan child is an internal error;
							// with some, its parent was left out for lack of stock.
							if(addok == false)
							{
								if(dlgNostore.size() <= 0)
									throw new Exception(String.format("Internal ERROR: Invalid NadrazenaPolozka_ID (%s) from Item ID (%s)", lodb.nadrazenaPolozkaID, lodb.id));

								// parent line was not taken over: show the missing stock list and close the document
								SimpleAdapter adapter = new SimpleAdapter(ActDocument.this, dlgNostore, R.layout.rowlistitem_2colsmall, new String[] {"col1", "col2"}, new int[] {R.id.col1, R.id.col2});
								View layout = getLayoutInflater().inflate(R.layout.execorder_nostore, null);
								ListView list = (ListView) layout.findViewById(R.id.list);
								list.setAdapter(adapter);

								ShowDialogScanOK(new AlertDialog.Builder(ActDocument.this)
									.setCancelable(true).setView(layout).setNeutralButton(R.string.labelOk, null).create(),
									new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog)
										{
											ActDocument.this.finish();
										}
									});
								return false;
							}
						}

						// Several distinct template numbers on a first load give a generic name
						// and a note listing the numbers sorted and joined by commas.
						if(!bReload && vzoryCI.size() > 1)
						{
							Collections.sort(vzoryCI);
							hdrData.nazev = getString(R.string.labelMultiOrderExec);
							hdrData.poznamka = TextUtils.join(",", vzoryCI);
						}

						if(bModified)
							hdrData.recalculate(mapLines, true, true);

						// Loading fails if no counted line survived.
						if(hdrData.pocetPolozek == 0)
						{
							GM.ShowErrorAndFinish(ActDocument.this, R.string.errNoDelivGoods);
							return false;
						}
						else
						{
							// Missing-stock rows found on a first load are shown later by onCreate
							// through afterInitDlg; on reload they are not shown.
							if(dlgNostore.size() > 0 && !bReload)
							{
								SimpleAdapter adapter = new SimpleAdapter(ActDocument.this, dlgNostore, R.layout.rowlistitem_2colsmall, new String[] {"col1", "col2"}, new int[] {R.id.col1, R.id.col2});
                                View layout = getLayoutInflater().inflate(R.layout.execorder_nostore, null);
                                ListView list = (ListView) layout.findViewById(R.id.list);
								list.setAdapter(adapter);
								
								afterInitDlg = new AlertDialog.Builder(ActDocument.this)
									.setCancelable(true).setView(layout).setNeutralButton(R.string.labelOk, null).create();
							}

							// Template details are copied onto the line or subline whose
							// polozkaVzorID matches, using the same IN list as above.
							q2 = DBase.db.rawQuery(String.format("SELECT D.* FROM VzorPolozkaDetail D INNER JOIN VzorPolozka P ON (P.ID = D.Polozka) "
									+ "LEFT OUTER JOIN ZasobaDetail ZD ON (ZD.ID = D.ZasDetail) LEFT OUTER JOIN SkladPozice AS SP ON (SP.ID = ZD.SkPozice) "
									+ "WHERE P.Vzor IN ('%s') ORDER BY P.ID, ZD.Serie, SP.Kod", vzorID.replace("|", "','")), null);

							for(q2.moveToFirst();!q2.isAfterLast();q2.moveToNext())
							{
								boolean add = true;

								String polID = DBase.getString(q2, "Polozka");
								ODokladPolozka parent = null;
								
								Iterator<ODokladPolozka> eachln = mapLines.values().iterator();
								while(eachln.hasNext())
								{
									ODokladPolozka ln = eachln.next();
									if(polID.equalsIgnoreCase(ln.polozkaVzorID))
										parent = ln;
									else if(ln.hasSubLines())
									{
										for(ODokladPolozka sln : ln.arrSubLines)
										{
											if(polID.equalsIgnoreCase(sln.polozkaVzorID))
											{
												parent = sln;			
												break;
											}
										}
									}
									
									if(parent != null)
										break;
								}
								
								if(parent != null)
								{
									ArrayList<ODokladPolozkaDetail> dtls = mapLnDetail.get(parent.id);
									if(dtls == null)
										mapLnDetail.put(parent.id, dtls = new ArrayList<ODokladPolozkaDetail>());

									OVzorPolozkaDetail vi2 = new OVzorPolozkaDetail(q2);
									// On reload a detail already linked by detailVzorID is
									// skipped; a new detail starts at zero on reload or when
									// quantities must be confirmed, else at the template quantity,
									// and keeps that quantity in mnozstviVzor.
									if(bReload)
									{
										add = true;
										for(int ic=0;ic<dtls.size() && add==true;ic++)
											if(vi2.id.equalsIgnoreCase(dtls.get(ic).detailVzorID))
												add = false;
									}
									
									if(add && vi2.mnozstvi != 0 && bReadOnly == false)
									{
										ODokladPolozkaDetail dd = new ODokladPolozkaDetail();
										dd.id = GM.newGuid();
										dd.detailVzorID = vi2.id;
										dd.zasDetail.copyFrom(vi2.zasDetail);
										dd.mnozstvi = bReload || CoApp.zavozPotvrzeniMnozstvi ? 0 : vi2.mnozstvi;
										dd.mnozstviVzor = vi2.mnozstvi;
										dtls.add(dd);
									}
								}
							}
							q2.close();

							// Unless quantities must be confirmed, a top-level line with details
							// takes their sum as its quantity, so details of 2 and 3 give 5;
							// sublines are not summed here.
							if(!CoApp.zavozPotvrzeniMnozstvi)
								for(ODokladPolozka parent : mapLines.values())
								{
									ArrayList<ODokladPolozkaDetail> dtls = mapLnDetail.get(parent.id);
									if(dtls != null && dtls.size() > 0)
									{
										parent.mnozstvi = 0;
										for(int ic=0;ic<dtls.size();ic++)										
											parent.mnozstvi += dtls.get(ic).mnozstvi;
									}
								}

							// Articles from any stock may be listed for every type except 8.
							allowAllStocks = (hdrData.typDokladu != 8);
						}
					}
				}

				return true;
			}
		}
		catch(Exception e) { GM.ShowErrorAndFinish(ActDocument.this, e, R.string.errDocLoad); }
		finally
		{
			try { if(q2 != null && !q2.isClosed()) q2.close(); } catch(Exception e1) {}
		}

		return false;
	}

	/**
	 * Nacte informace o danem vzoru kontroly.
	 * 
	 * @param kontrolaID ID kontroly
	 * @param bExist doklad kontroly jiz je nacten
	 * @return FALSE neplatne ID
	 */
	private boolean initKontrola(final String kontrolaID, final boolean bExist) {

		// Only a fresh, writable load clears shared state; with bExist it adds to what init
		// loaded.
		if(!bExist && !bReadOnly) {
			hdrData.reset();
			mapLines.clear();
			mapLnDetail.clear();
			arrPack.clear();
		}

		Cursor cursor = null;
		try {

			// A check document already stored for this template opens through init, which calls
			// back here with bExist because its vzorKontrolaID is set; only when none exists is a
			// new one built from the template.
			if(!bExist) {
				final String sSQL = "SELECT ID FROM Doklad WHERE KontrolujeVzor = ?";
				cursor = DBase.db.rawQuery(sSQL, new String[] { kontrolaID });
				if(cursor.moveToFirst()) {
					final String docID = DBase.getString(cursor, 0);
					cursor.close();
					return init(docID);
				}
				// Doklad kontroly zatim neexistuje, zalozi se ze vzoru.
				cursor.close();
				cursor = null;
			}

			final OVzorKontrola  vzor  = new OVzorKontrola(kontrolaID);
			if(!vzor.isValid()) {
				GM.ShowErrorAndFinish(this, "Internal ERROR: invalid document required!");
				return false;
			}

			// The creation time is set to now on every call, reloads of a stored document
			// included.
			hdrData.datumVytvoreni.setTimeInMillis(System.currentTimeMillis());

			hdrData.cisloDokladu = vzor.cisloDokladu;
			// The online flag comes from the online extra or, for a stored document, from a
			// poznamka starting with ONLINE:, the prefix written by step 3 of onFinishAsynch;
			// online checks count as modified.
			hdrData.kontrolaOnline = getIntent().hasExtra("online") || 
									(bExist && hdrData.poznamka.startsWith("ONLINE:"));
			if(hdrData.kontrolaOnline) bModified = true;
			
			if(!bExist && !bReadOnly) {
				if(!getIntent().hasExtra("fromMenu")) {
					GM.ShowErrorAndFinish(this, "Internal ERROR: target document not specified!");
					return false;
				}

				hdrData.fromMenu.load(getIntent().getStringExtra("fromMenu"));
				hdrData.setType(hdrData.fromMenu.typDokladu);
				hdrData.dphStatID = vzor.dphStatID;
				hdrData.skupinaS5ID = hdrData.fromMenu.skupinaS5ID;
				hdrData.vzorKontrolaID = vzor.id;
				hdrData.nazev = String.format("Kontrola '%s - %s'", 
						vzor.cisloDokladu, GM.substring(20, vzor.nazev));
				hdrData.odberatel.copyFrom(vzor.firma);
				hdrData.dodaciAdr.copyFrom(vzor.dodaciAdr);
				hdrData.strediskoID = vzor.strediskoID;
				hdrData.zakazkaID  = vzor.zakazkaID;
				hdrData.cinnostID  = vzor.cinnostID;
				hdrData.kodMeny    = vzor.kodMeny;
				hdrData.poznamka   = vzor.poznamka;
			}
			// Target stock and source type come from the template on every call; typZdrojDokladu 8
			// makes lines and details below track a target stock record.
			hdrData.cilovySkladID  = vzor.cilovySkladID;

			hdrData.typZdrojDokladu  = vzor.typDokladu;

			String sql = "SELECT VP.*, Z.Mnozstvi AS ZasMnozstvi, Z.VydejDoMinusu, A.Nazev AS ArNazev, "+
					"A.Jednotka AS ArMJ, A.VychoziCena AS ArCena, A.VychoziTypCeny AS ArTypCeny, A.TypArtiklu AS ArTypAr, "+
					"A.TypEvidence AS ArTypEv, A.Hmotnost as ArHmotnost, A.DruhSazbyDPH AS ArDruhDPH, "+
					"A.PovahaDPH_ID AS ArPovahaDPH "+
					"FROM VzorKontrolaPolozka AS VP " +
					"INNER JOIN Artikl AS A ON (A.ID = VP.Artikl) "+
					"LEFT OUTER JOIN Zasoba AS Z ON (Z.Artikl = VP.Artikl AND Z.Sklad = VP.Sklad) "+
					"WHERE VP.Vzor = ?";

			cursor = DBase.db.rawQuery(sql, new String[] { kontrolaID });

			final List<ODokladPolozka> arrNested = new ArrayList<ODokladPolozka>();
			final OVzorKontrolaPolozka vzorLine = new OVzorKontrolaPolozka();
			final StringBuilder specLine = new StringBuilder();
			// iniStock starts as the first template line's stock unless already valid, and any
			// line in the stock last used, stored as prod_lastStock, takes over; the result is
			// written back to that preference when it changed.
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			final String lastStock = preferences.getString("prod_lastStock", "");

			for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				vzorLine.load(cursor);

				if(!GM.isGuidValid(iniStock) || vzorLine.skladID.equalsIgnoreCase(lastStock)) {
					iniStock = vzorLine.skladID;
				}

				ODokladPolozka docLine = null;
				// On reload a line linked by polozkaKontrolaID only gets its name and template
				// data refreshed, and if the template marks it special its ID joins specLine.
				if(bExist) {
					for(final ODokladPolozka line: mapLines.values()) {
						if(vzorLine.id.equalsIgnoreCase(line.polozkaKontrolaID)) {
							docLine = line;
						} else if(line.hasSubLines()) {
							for(final ODokladPolozka line2: line.arrSubLines) {
								if(vzorLine.id.equalsIgnoreCase(line2.polozkaKontrolaID)) {
									docLine = line2;
									break;
								}
							}
						}
						if(docLine != null) break;
					}
					if(docLine != null) {
						/** Pro prehlednost. */
						docLine.nazev = DBase.getString(cursor, "ArNazev");
						docLine.vzorID = vzorLine.hdrID;
						docLine.vzorCisloDokladu = vzor.cisloDokladu;
						if(vzorLine.special) {
							// Each special line is appended as a quoted ID, comma-separated, so
							// two lines give 'id1','id2'.
							if(specLine.length() > 0) {
								specLine.append(',');
							}
							specLine.append(String.format("'%s'", docLine.id));
						}
						continue;
					}
				}

				// New lines are skipped for zero template quantity, for read-only documents, and
				// on reload for child rows.
				if(vzorLine.mnozstvi == 0 || bReadOnly ||
						(bExist && GM.isGuidValid(vzorLine.nadrazenaPolozkaID))) {
					continue;
				}

				docLine = new ODokladPolozka();
				// A new line reuses the template line ID both as its own ID and as
				// polozkaKontrolaID, so children can find their parent through either.
				docLine.id  = vzorLine.id;
				if(vzorLine.special) {
					if(specLine.length() > 0) {
						specLine.append(',');
					}
					specLine.append(String.format("'%s'", docLine.id));
				}

				if(GM.isGuidValid(vzorLine.nadrazenaPolozkaID)) {
					arrNested.add(docLine);
					docLine.nadrazenaPolozkaID =  vzorLine.nadrazenaPolozkaID;
				} else {
					mapLines.put(docLine.id, docLine);
				}

				docLine.poradi    = vzorLine.poradi;
				maxPoradi = Math.max(maxPoradi, docLine.poradi);
				docLine.nazev     = DBase.getString(cursor, "ArNazev");
				docLine.poznamka  = vzorLine.poznamka;
				docLine.artiklID  = vzorLine.artiklID;

				docLine.zasobaID  = vzorLine.zasobaID;
				docLine.skladID   = vzorLine.skladID;
				if(hdrData.typZdrojDokladu == 8) {
					docLine.zasobaCilID = OZasoba.getZasobaID(hdrData.cilovySkladID, docLine.artiklID, true);
				}
				/** Info o polozce kontroly. */
				docLine.vzorID = vzorLine.hdrID;
				docLine.vzorCisloDokladu = vzor.cisloDokladu;
				docLine.polozkaKontrolaID  = vzorLine.id;
				docLine.mnozstviVzor = vzorLine.mnozstvi;
				/** Sledovana velicina. */
				docLine.mnozstvi  = 0;
				docLine.zadanaMJ  = DBase.getString(cursor, "ArMJ");

				docLine.pevnaCena = hdrData.pevneCeny;
				docLine.sleva     = hdrData.sleva;
				docLine.typCeny   = vzorLine.typCeny;
				docLine.sazbaDPH.load(vzorLine.sazbaDphID);

				docLine.cenaJednotkova  = vzorLine.cenaJednotkova;

				docLine.hmotnostJednotkova = DBase.getDouble(cursor, "ArHmotnost");

				docLine.typArtiklu  = DBase.getInt(cursor, "ArTypAr");

				docLine.vazbaTypVazby       = vzorLine.vazbaTypVazby;
				docLine.vazbaPocetCelek     = vzorLine.vazbaPocetCelek;
				docLine.vazbaPocetPrvek     = vzorLine.vazbaPocetPrvek;
				docLine.vazbaIgnorovatPomer = vzorLine.vazbaIgnorovatPomer;
				docLine.vazbaPricitatCenu   = vzorLine.vazbaPricitatCenu;
				docLine.vazbaZobrazovatNaVystupu = vzorLine.vazbaZobrazovatNaVystupu;
				docLine.vazbaVratka         = vzorLine.mnozstvi < 0;
				bModified = true;
			}

			if(!lastStock.equalsIgnoreCase(iniStock)) {
				preferences.edit().putString("prod_lastStock", iniStock).commit();
			}
			cursor.close();

			strSpecLineIN = specLine.toString();

			// Read-only documents stop once the special list is set, before nesting and details.
			if(bReadOnly) return true;

			// Children are attached to the line whose polozkaKontrolaID equals their template
			// parent; an unmatched child aborts loading.
			for(final ODokladPolozka line: arrNested) {
				boolean bOk = false;
				for(final ODokladPolozka docLine: mapLines.values())
					if(line.nadrazenaPolozkaID.equalsIgnoreCase(docLine.polozkaKontrolaID)) {
						line.nadrazenaPolozkaID = docLine.id;
						docLine.arrSubLines.add(line);
						bOk = true;
						break;
					}
				if(!bOk) throw new Exception("Internal ERROR: Invalid NadrazenaPolozka_ID");
			}

			// Check details are copied only when CoApp.kontrolaDetaily is set; on reload ones
			// already linked by detailKontrolaID are skipped, and new ones start at zero with the
			// template quantity in mnozstviVzor.
			if(CoApp.kontrolaDetaily) {
				sql = "SELECT D.* FROM VzorKontrolaPolozkaDetail D " +
						"INNER JOIN VzorKontrolaPolozka P ON (P.ID = D.Polozka) " +
						"LEFT OUTER JOIN ZasobaDetail ZD ON (ZD.ID = D.ZasDetail) " +
						"LEFT OUTER JOIN SkladPozice AS SP ON (SP.ID = ZD.SkPozice) "+
						"WHERE P.Vzor = ? "+
						"ORDER BY P.ID, ZD.Serie, SP.Kod";
				cursor = DBase.db.rawQuery(sql, new String[] { kontrolaID });
				for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

					final String lineID = DBase.getString(cursor, "Polozka");
					ODokladPolozka docLine = null;
					for(final ODokladPolozka line: mapLines.values()) {
						if(lineID.equalsIgnoreCase(line.polozkaKontrolaID)) {
							docLine = line;
						} else if(line.hasSubLines()) {
							for(final ODokladPolozka line2: line.arrSubLines) {
								if(lineID.equalsIgnoreCase(line2.polozkaKontrolaID)) {
									docLine = line2;
									break;
								}
							}
						}
						if(docLine != null) break;
					}
					if(docLine == null) continue;
					ArrayList<ODokladPolozkaDetail> arrLnDetail = mapLnDetail.get(docLine.id);
					if(arrLnDetail == null) {
						arrLnDetail = new ArrayList<ODokladPolozkaDetail>();
						mapLnDetail.put(docLine.id, arrLnDetail);
					}

					final OVzorKontrolaPolozkaDetail vzorDetail = new OVzorKontrolaPolozkaDetail(cursor);
					if(bExist) {
						boolean bSkip = false;
						for(int i = 0; i < arrLnDetail.size() && !bSkip; i++) {
							bSkip = vzorDetail.id.equalsIgnoreCase(arrLnDetail.get(i).detailKontrolaID);
						}
						if(bSkip) continue;
					}
					final ODokladPolozkaDetail docDetail = new ODokladPolozkaDetail();
					docDetail.id = GM.newGuid();
					docDetail.detailKontrolaID = vzorDetail.id;

					docDetail.zasDetail.copyFrom(vzorDetail.zasDetail);
					// For source type 8 the target stock detail is looked up by target position
					// and series; when missing it is filled from the source detail and saved with
					// 0.0, otherwise only its position code is read.
					if(hdrData.typZdrojDokladu == 8) {
						final String zasobaID = OZasoba.getZasobaID(vzor.cilovySkladID, docLine.artiklID);
						docDetail.zasDetailCil.load(zasobaID, vzorDetail.cilovaSkPozID, docDetail.zasDetail.serie);
						if(!docDetail.zasDetailCil.isValid()) {
							docDetail.zasDetailCil.zasobaID = zasobaID;
							if(GM.isGuidValid(vzorDetail.cilovaSkPozID)) {
								docDetail.zasDetailCil.skPozID  = vzorDetail.cilovaSkPozID;
								OSkladovaPozice skPoz = new OSkladovaPozice(vzorDetail.cilovaSkPozID);
								docDetail.zasDetailCil.skPozKod = skPoz.kod;
							}
							docDetail.zasDetailCil.serie = docDetail.zasDetail.serie;
							docDetail.zasDetailCil.dtExpirace.setTimeInMillis(docDetail.zasDetail.dtExpirace.getTimeInMillis());
							docDetail.zasDetailCil.save(0.0, true);
						} else if(GM.isGuidValid(docDetail.zasDetailCil.skPozID)) {
							OSkladovaPozice skpoz = new OSkladovaPozice(docDetail.zasDetailCil.skPozID);
							docDetail.zasDetailCil.skPozKod = skpoz.kod;
						}
					}
					docDetail.mnozstvi = 0;
					/** Info o detailu kontroly. */
					docDetail.mnozstviVzor = vzorDetail.mnozstvi;
					arrLnDetail.add(docDetail);
				}
				cursor.close();
			}
			/** Precalculate. */
			if (bModified) {
				hdrData.recalculate(mapLines, true, true);
				// An online check keeps the template's price totals instead of the recalculated
				// ones.
				if (hdrData.kontrolaOnline) {
					hdrData.cenaZaklad = vzor.cenaZaklad;
					hdrData.cenaDPH = vzor.cenaDPH;
					hdrData.cenaCelkem = vzor.cenaCelkem;
				}
			}
			// A check with no counted lines cannot be opened.
			if (hdrData.pocetPolozek == 0) {
				GM.ShowErrorAndFinish(this, R.string.errNoCheckGoods);
				return false;
			}

		} catch(Exception e) {
			GM.ShowErrorAndFinish(this, e, R.string.errDocLoad);
			return false;
		} finally {
			try {
				if(cursor != null && !cursor.isClosed()) cursor.close();
			} catch(Exception e){}
		}

		return true;
	}

	/**
	 * Naplni hodnoty pozic na skladu, ktere se budou aktualizovat.
	 */
	private void updateSkPosQty() {

		// Only type 8 tracks positions this way; for other types mapSkPos and TmpSkPos are left as
		// they are.
		if(hdrData.typDokladu != 8) return;

		mapSkPos.clear();

		// Quantities are summed per position ID over all details, sublines' details included,
		// skipping details whose stock detail or position is not valid. Details of 1.5 and 2.25 on
		// one position give 3.75; the running sum is rounded to 2 places at each addition.
		for(ArrayList<ODokladPolozkaDetail> arrDetail: mapLnDetail.values()) {
			for(ODokladPolozkaDetail detail: arrDetail) {
				if(!detail.zasDetail.isValid() || !GM.isGuidValid(detail.zasDetail.skPozID)) continue;
				double value = detail.mnozstvi;
				if(mapSkPos.containsKey(detail.zasDetail.skPozID)) {
					value = GM.round(detail.mnozstvi + mapSkPos.get(detail.zasDetail.skPozID), 2);
				}
				mapSkPos.put(detail.zasDetail.skPozID, value);
			}
		}

		// The caller's transaction is reused when one is open; otherwise this method opens and
		// commits its own. TmpSkPos gets one row per position for the FILTER_DOC join in getSql.
		final boolean bTrns = DBase.db.inTransaction();
		try {
			final ContentValues values = new ContentValues();
			if(!bTrns) DBase.db.beginTransaction();
			DBase.db.execSQL("DELETE FROM TmpSkPos");
			for(String sp: mapSkPos.keySet()) {
				values.put("SkPos", sp);
				DBase.db.insertOrThrow("TmpSkPos", null, values);
			}
			if(!bTrns) DBase.db.setTransactionSuccessful();
		} finally {
			try {
				if(!bTrns && DBase.db.inTransaction()) DBase.db.endTransaction();
			} catch(Exception e){}
		}
	}

	/**
	 * Aktualizuje informace o stavu dokladu.
	 */
	private void updateStatus() {

		// Prices are written only when prices are shown; otherwise those labels keep their layout
		// text.
		tvLineCnt.setText(String.format("%d", hdrData.pocetPolozek));
		tvMJCnt.setText(GM.formatQty(hdrData.pocetJednotek));
		if(CoApp.zobrazovatCeny) {
			tvNetPrice.setText(GM.formatQty(hdrData.cenaZaklad));
			tvTotPrice.setText(GM.formatQty(hdrData.cenaCelkem));
		}
	}

    @Override
    protected void onBarCode(String barCode) {
        // A scan goes to whichever dialog is showing, numpad first, then the position dialog, and
        // the scanner is re-enabled afterwards unless a no-edit dialog is up; with neither showing
        // the base class handles it with the special-mode flag.
        if (numPad != null && numPad.isShowing()) {
            numPad.onBarCode(barCode);
            if(!dlgNOEDITSCANShowing) enableSCANNER(true);
        } else if (dlgSkPosMove != null && dlgSkPosMove.isShowing()) {
            dlgSkPosMove.onBarCode(barCode);
            if(!dlgNOEDITSCANShowing) enableSCANNER(true);
        } else super.onBarCode(barCode, specialniRezim);
    }

    @Override
    protected boolean joinZasobyForScan() {
        // Scans join stock records only when typSklPohybu is not 2 or 4, the document is not an
        // order or offer while sets exist, and a concrete stock is selected.
        return hdrData.typSklPohybu != 2 && hdrData.typSklPohybu != 4 && (!(hdrData.isObjednavka() || hdrData.isNabidka()) || !CoApp.existujiSadyKomplety) && !FILTER_ALL.equalsIgnoreCase(getSelStockId());
    }

    /**
     * Builds the list query. prodID CNT asks for a row count, any other non-empty value for the
     * single row of that product or position, which onEdit uses to check that a scanned item is
     * listed; null builds the full list with its sort.
     */
    private String getSql(String prodID) {
        boolean onlyRecCnt = !TextUtils.isEmpty(prodID) && prodID.equalsIgnoreCase("CNT");
        boolean skipTree = !onlyRecCnt && !TextUtils.isEmpty(prodID);
        String stockID = getSelStockId();
        // For a single-item query with a concrete stock the filter is widened to FILTER_ALL, so an
        // item outside the current filter is still found.
        String filterID = skipTree && !stockID.equalsIgnoreCase(FILTER_ALL) ? FILTER_ALL : getSelFilterId();
        StringBuilder sql = new StringBuilder();
        StringBuilder sqlCond = new StringBuilder();
        // The position view lists positions of the selected stock with summed stock detail
        // quantity. With FILTER_DOC, stock S and typSklPohybu 1 it reads SELECT SP.ID, SP.Kod,
        // SUM(ZD.Mnozstvi) AS storeQty FROM SkladPozice AS SP INNER JOIN TmpSkPos T ON (...) INNER
        // JOIN ZasobaDetail AS ZD ON (...) WHERE SP.Sklad = 'S' GROUP BY SP.ID, SP.Kod.
        if (isSkPosView) {
            // typSklPohybu 2 or 4 left-joins stock details so empty positions also show, except
            // under FILTER_STORE.
            boolean leftJoinSkPoz = !filterID.equalsIgnoreCase(FILTER_STORE) && (hdrData.typSklPohybu == 2 || hdrData.typSklPohybu == 4);
            if (onlyRecCnt) sql.append("SELECT COUNT(ID) FROM (");
            sql.append("SELECT SP.ID, SP.Kod, SUM(ZD.Mnozstvi) AS storeQty FROM SkladPozice AS SP");
            if (filterID.equalsIgnoreCase(FILTER_DOC))
                sql.append(String.format(" INNER JOIN TmpSkPos T ON (T.SkPos = SP.ID AND SP.Sklad = '%s')", stockID));
            sql.append(String.format(" %s JOIN ZasobaDetail AS ZD ON (ZD.SkPozice=SP.ID AND SP.Sklad = '%s')", leftJoinSkPoz ? "LEFT OUTER" : "INNER", stockID));
            if (skipTree) sqlCond.append(String.format("SP.ID = '%s'", prodID));
            else sqlCond.append(String.format("SP.Sklad = '%s'", stockID));
            // Outside FILTER_DOC, typSklPohybu 1 or 3 and FILTER_STORE keep only detail rows with
            // positive quantity.
            if (!filterID.equalsIgnoreCase(FILTER_DOC) && (hdrData.typSklPohybu == 1 || hdrData.typSklPohybu == 3 || filterID.equalsIgnoreCase(FILTER_STORE))) {
                if (sqlCond.length() > 0) sqlCond.append(" AND");
                sqlCond.append(" ZD.Mnozstvi > 0");
            }
            // Fulltext searches the list's search column with LIKE; quotes are doubled, so O'Neil
            // becomes O''Neil, and each %% in the format yields a literal percent sign around the
            // text.
            if (filterID.equalsIgnoreCase(FILTER_FULLTEXT) && !TextUtils.isEmpty(filterFullText)) {
                ColumnMapping colSrc = list.getSearchColumn();
                if (colSrc != null && !TextUtils.isEmpty(colSrc.dbName)) {
                    String fldName = colSrc.dbName;
                    if (sqlCond.length() > 0) sqlCond.append(" AND");
                    sqlCond.append(String.format(" %s LIKE '%%%s%%'", fldName, filterFullText.replace("'", "''")));
                }
            }
            if (sqlCond.length() > 0) {
                sql.append(" WHERE ");
                sql.append(sqlCond.toString());
            }
            sql.append(" GROUP BY SP.ID, SP.Kod");
            // A count wraps the grouped query so it counts positions, not detail rows.
            if (onlyRecCnt) sql.append(")");
        } else {
            boolean joinTmpTrn = false;
            // Zasoba is joined by default for orders, offers, any filter other than FILTER_ALL,
            // typSklPohybu 1 or 3 and type 15; columns below may switch it on too.
            boolean joinZasoba = hdrData.isObjednavka() || hdrData.isNabidka() || filterID != FILTER_ALL || hdrData.typSklPohybu == 1 || hdrData.typSklPohybu == 3 || hdrData.typDokladu == 15;
            boolean joinPriceList = GM.isGuidValid(hdrData.fromMenu.cenikID) && hdrData.fromMenu.cenikOmezujeArtikly;
            boolean joinStock = false;
            boolean joinSkPoz = false;
            if (onlyRecCnt) {
                if (hdrData.fromHist) sql.append("SELECT COUNT(P.ID)");
                else sql.append("SELECT COUNT(A.ID)");
            }else {
                // Column 0 is the article ID and column 1 the TmpTrn line ID, null for articles
                // not in the document; onGetValue, onGetColor, onItemLongClick and onEdit read
                // these two columns by position.
                sql.append("SELECT A.ID, TmpTrn.Line");
                if (!skipTree) {
                    ArrayList<ColumnMapping> samples = new ArrayList<ColumnMapping>();
                    list.shownColumns.toArray(samples);
                    for (ColumnMapping col : samples) {
                        // Shown columns with an empty database name are skipped unless they are
                        // unit price, sell price or name, which get expressions here.
                        if (TextUtils.isEmpty(col.dbName) && col.displayNameId != R.string.labelUnitPrice && col.displayNameId != R.string.labelPriceSell && col.displayNameId != R.string.labelName)
                            continue;
                        sql.append(',');
                        // Unit price is the price-list or default price for typProdCen 0, the
                        // stock's purchase price when purchase prices are shown, and NULL
                        // otherwise; it is always aliased Cena, which onGetValue reads.
                        if (col.displayNameId == R.string.labelUnitPrice) {
                            if (!CoApp.zobrazovatCeny) sql.append("NULL");
                            else {
                                if (hdrData.typProdCen == 0) sql.append(joinPriceList ? "PC.Cena" : "A.VychoziCena");
                                else {
                                    if (CoApp.zobrazovatNakupniCeny) {
                                        sql.append("Z.NakupniCena");
                                        joinZasoba = true;
                                    } else sql.append("NULL");
                                }
                            }
                            sql.append(" AS Cena");
                        } else if (col.displayNameId == R.string.labelPriceSell) sql.append("A.VychoziCena AS VychoziCena");
                        else if (col.displayNameId == R.string.labelName) {
                            // Names come from the history line for history documents, from TmpTrn
                            // before the article for order documents, and from the article
                            // otherwise.
                            String fldNazev = hdrData.fromHist ? "P.ArtiklNazev" : GM.isGuidValid(hdrData.vzorID) ? "(CASE WHEN TmpTrn.Nazev IS NULL THEN A.Nazev ELSE TmpTrn.Nazev END)" : "A.Nazev";
                            sql.append(fldNazev + " AS Nazev");
                        } else if (col.displayNameId == R.string.labelDefSkPos) {
                            sql.append("SP.Kod AS " + col.dbName);
                            joinSkPoz = true;
                            joinZasoba = true;
                        } else if (col.displayNameId == R.string.labelStock) {
                            sql.append("S.Nazev AS " + col.dbName);
                            joinStock = true;
                            joinZasoba = true;
                        } else if (col.dbName.compareToIgnoreCase("storeQty") == 0) {
                            joinZasoba = true;
                            sql.append("Z.Mnozstvi AS " + col.dbName);
                        } else {
                            if (col.dbName.compareToIgnoreCase("nakupniCena") == 0) {
                                if (CoApp.zobrazovatCeny && CoApp.zobrazovatNakupniCeny) joinZasoba = true;
                                sql.append(String.format("%s AS NakupniCena", joinZasoba ? "Z.NakupniCena" : "NULL"));
                            } else if (col.dbName.compareToIgnoreCase("objednano") == 0 || col.dbName.compareToIgnoreCase("rezervovano") == 0) {
                                joinZasoba = true;
                                sql.append("Z." + col.dbName + " AS " + col.dbName);
                            } else if (col.dbName.compareToIgnoreCase("predpqty") == 0) {
                                joinZasoba = true;
                                sql.append("(Z.Mnozstvi-Z.Rezervovano+Z.Objednano) AS " + col.dbName);
                            } else if (col.dbName.compareToIgnoreCase("dostqty") == 0) {
                                joinZasoba = true;
                                sql.append("(Z.Mnozstvi-Z.Rezervovano) AS " + col.dbName);
                            } else if (col.displayNameId == R.string.labelPoradi) {
                                sql.append("TmpTrn." + col.dbName + " AS " + col.dbName);
                            } else if (col.displayNameId == R.string.labelOrderNo) {
                                sql.append("TmpTrn." + col.dbName + " AS " + col.dbName);
                            } else if (col.displayNameId == R.string.labelDocPolNote) {
                                sql.append("TmpTrn.Pozn AS " + col.dbName);
                            } else if (col.displayNameId == R.string.labelDiscRate) {
                                sql.append("TmpTrn.Sleva AS " + col.dbName);
                            } else {
                                if (!hdrData.fromHist) sql.append("A." + col.dbName + " AS " + col.dbName);
                                else {
                                    if (col.displayNameId == R.string.labelCatalog)
                                        sql.append("P.ArtiklKatalog AS " + col.dbName);
                                    else if (col.displayNameId == R.string.labelCode) sql.append("P.ArtiklKod AS " + col.dbName);
                                    else sql.append("A." + col.dbName + " AS " + col.dbName);
                                }
                            }
                        }
                    }
                }
            }
            // FILTER_DOC starts from TmpTrn, so only document lines are listed, limited to the
            // selected stock unless FILTER_ALL; the row count skips the Zasoba and price list
            // joins.
            if (filterID == FILTER_DOC) {
                sql.append(" FROM TmpTrn");
                if (hdrData.fromHist)
                    sql.append(" LEFT OUTER JOIN HistoriePolozka AS P ON (P.ID = TmpTrn.Line) LEFT JOIN Artikl AS A ON (A.ID = TmpTrn.Artikl)");
                else sql.append(String.format(" INNER JOIN Artikl AS A ON (A.ID = TmpTrn.Artikl %s)", !stockID.equalsIgnoreCase(FILTER_ALL) ? String.format(" AND TmpTrn.Sklad = '%s'", stockID) : ""));
                if (joinZasoba && !onlyRecCnt) {
                    sql.append(" LEFT OUTER JOIN Zasoba AS Z ON (Z.Artikl = TmpTrn.Artikl AND Z.Sklad = TmpTrn.Sklad)");
                    if(joinStock) sql.append(String.format(" LEFT OUTER JOIN Sklad AS S ON (S.ID = Z.Sklad)"));
                    if(joinSkPoz) sql.append(String.format(" LEFT OUTER JOIN SkladPozice AS SP ON (SP.ID = Z.VychoziSkPozice)"));
                }
                if (joinPriceList && !onlyRecCnt) {
                    sql.append(String.format(" LEFT OUTER JOIN PolozkaCeniku AS PC ON A.ID = PC.Artikl AND PC.Cenik = '%s'", hdrData.fromMenu.cenikID));
                }
            } else {
                // The available-only button adds a positive Mnozstvi - Rezervovano condition and
                // forces the Zasoba join.
                if (btnDostupne != null && btnDostupne.getVisibility() == View.VISIBLE && btnDostupne.isChecked()) {
                    joinZasoba = true;
                    if (sqlCond.length() > 0) sqlCond.append(" AND");
                    String cond = " (Z.Mnozstvi-Z.Rezervovano)>0";
                    sqlCond.append(String.format(cond, prodID));
                }
                // The Zasoba join is outer, keeping articles without stock, for orders or offers
                // with sets and for typSklPohybu 2 or 4 under FILTER_ALL, FILTER_LAST, FILTER_DIFF
                // or fulltext; filters below that test stock values set it back to inner.
                boolean leftJoinZas = ((hdrData.isObjednavka() || hdrData.isNabidka()) && CoApp.existujiSadyKomplety) || ((filterID.equalsIgnoreCase(FILTER_ALL) || filterID.equalsIgnoreCase(FILTER_LAST) || filterID.equalsIgnoreCase(FILTER_DIFF) || filterID.equalsIgnoreCase(FILTER_FULLTEXT)) && (hdrData.typSklPohybu == 2 || hdrData.typSklPohybu == 4));
                {
                    // For typProdCen 0, except transfers, type 7 and fixed-price order documents,
                    // articles need a non-negative default price or article type 2.
                    if (hdrData.typProdCen == 0 && !(hdrData.isPrevodka() || hdrData.typDokladu == 7 || (GM.isGuidValid(hdrData.vzorID) && hdrData.pevneCeny))) {
                        if (sqlCond.length() > 0) sqlCond.append(" AND");
                        sqlCond.append(String.format(" (A.VychoziCena >= 0 OR A.TypArtiklu = %d)", 2));
                    }
                    // For typSklPohybu 1 an article needs positive stock, or, under FILTER_ALL and
                    // fulltext, stock allowed below zero, or article type 1, 5, 2 or 3. For 3,
                    // types 1 and 5 are excluded and only 2 and 3 pass without stock.
                    if (hdrData.typSklPohybu == 1) {
                        if (sqlCond.length() > 0) sqlCond.append(" AND");
                        sqlCond.append(" (Z.Mnozstvi > 0");
                        if (filterID == FILTER_ALL || filterID == FILTER_FULLTEXT) sqlCond.append(" OR Z.VydejDoMinusu = 1");
                        sqlCond.append(String.format(" OR A.TypArtiklu IN (%d, %d, %d, %d))", 1, 5, 2, 3));
                    } else if (hdrData.typSklPohybu == 3) {
                        if (sqlCond.length() > 0) sqlCond.append(" AND");
                        sqlCond.append(String.format(" A.TypArtiklu <> %d AND A.TypArtiklu <> %d AND (Z.Mnozstvi > 0", 1, 5));
                        if (filterID == FILTER_ALL || filterID == FILTER_FULLTEXT) sqlCond.append(" OR Z.VydejDoMinusu = 1");
                        sqlCond.append(String.format(" OR A.TypArtiklu IN (%d, %d))", 2, 3));
                    } else {
                        // typSklPohybu 2 excludes article types 1 and 5, and a document where
                        // isVyrobka is true lists only type 4; FILTER_STORE then asks for positive
                        // stock or type 2 or 3.
                        if (hdrData.typSklPohybu == 2 || hdrData.isVyrobka()) {
                            if (sqlCond.length() > 0) sqlCond.append(" AND");
                            if (hdrData.isVyrobka()) sqlCond.append(String.format(" A.TypArtiklu = %d", 4));
                            else sqlCond.append(String.format(" A.TypArtiklu <> %d AND A.TypArtiklu <> %d", 1, 5));
                        }
                        if (filterID == FILTER_STORE) {
                            if (sqlCond.length() > 0) sqlCond.append(" AND");
                            sqlCond.append(String.format(" (Z.Mnozstvi > 0 OR A.TypArtiklu IN (%d, %d))", 2, 3));
                            leftJoinZas = false;
                        }
                    }

                    // Orders and offers with sets require a stock record or article type 2 or 3.
                    if ((hdrData.isObjednavka() || hdrData.isNabidka()) && CoApp.existujiSadyKomplety) {
                        if (sqlCond.length() > 0) sqlCond.append(" AND");
                        sqlCond.append(String.format(" (Z.Artikl IS NOT NULL OR A.TypArtiklu=%d OR A.TypArtiklu=%d)", 3, 2));
                    }

                    if (filterID == FILTER_ALL) {

                    } else if (filterID == FILTER_DIFF) {
                        // FILTER_DIFF for type 14 lists lines whose quantity differs from
                        // mnozstviVzor; with none, (1=2) matches nothing.
                        if (hdrData.typDokladu == 14) {
                            StringBuilder lineIDs = new StringBuilder();
                            for (ODokladPolozka pol : mapLines.values()) {
                                if (pol.mnozstviVzor != pol.mnozstvi) {
                                    if (lineIDs.length() > 0) lineIDs.append(',');
                                    lineIDs.append(String.format("'%s'", pol.id));
                                }
                            }
                            if (sqlCond.length() > 0) sqlCond.append(" AND");
                            if (lineIDs.length() == 0) sqlCond.append("(1=2)");
                            else sqlCond.append(String.format("TmpTrn.Line IN (%s)", lineIDs.toString()));
                        }
                    } else if (filterID == FILTER_SPECIAL) {
                        // jen polozky ze specialni_dotazu
                        if (sqlCond.length() > 0) sqlCond.append(" AND");
                        // FILTER_SPECIAL pastes strSpecLineIN into the IN list.
                        if (TextUtils.isEmpty(strSpecLineIN)) sqlCond.append("(1=2)");
                        else sqlCond.append(String.format("TmpTrn.Line IN (%s)", strSpecLineIN));
                    } else if (filterID == FILTER_NOGRP) {
                        if (sqlCond.length() > 0) sqlCond.append(" AND");
                        sqlCond.append(" (Z.Skupina IS NULL OR LENGTH(Z.Skupina) = 0)");
                        leftJoinZas = false;
                    } else if (filterID == FILTER_LAST) {
                        // FILTER_LAST shows only the product in lastProdId.
                        if (sqlCond.length() > 0) sqlCond.append(" AND");
                        sqlCond.append(String.format(" A.ID = '%s'", lastProdId));
                    } else if (mapFilters.containsKey(filterID)) {
                        if (filterID == FILTER_FULLTEXT && !TextUtils.isEmpty(filterFullText)) {
                            ColumnMapping colSrc = list.getSearchColumn();
                            if (colSrc != null && !TextUtils.isEmpty(colSrc.dbName)) {
                                String fldName = colSrc.dbName;
                                // A name search uses A.NazevDiacr when GM.removeDiacritics leaves
                                // the text unchanged, else A.Nazev; searches on discount, note or
                                // order number need TmpTrn, and position code or stock name need
                                // their joins.
                                if (colSrc.displayNameId == R.string.labelName) {
                                    if (hdrData.fromHist) fldName = "P.ArtiklNazev";
                                    else fldName = GM.removeDiacritics(filterFullText).equalsIgnoreCase(filterFullText) ? "A.NazevDiacr" : "A.Nazev";
                                }
                                if (colSrc.displayNameId == R.string.labelDiscRate) {
                                    fldName = "TmpTrn.Sleva";
                                    joinTmpTrn = true;
                                }
                                if (colSrc.displayNameId == R.string.labelDocPolNote) {
                                    fldName = "TmpTrn.Pozn";
                                    joinTmpTrn = true;
                                }
                                if (colSrc.displayNameId == R.string.labelPoradi) {
                                    fldName = "TmpTrn.Poradi";
                                    joinTmpTrn = true;
                                }
                                if (colSrc.displayNameId == R.string.labelDefSkPos) {
                                    fldName = "SP.Kod";
                                    joinZasoba = true;
                                    joinSkPoz = true;
                                }
                                if (colSrc.displayNameId == R.string.labelStock) {
                                    fldName = "S.Nazev";
                                    joinZasoba = true;
                                    joinStock = true;
                                }
                                if (sqlCond.length() > 0) sqlCond.append(" AND");
                                sqlCond.append(String.format(" %s LIKE '%%%s%%'", fldName, filterFullText.replace("'", "''")));
                            }
                        }
                    } else {
                        // Any other filter ID is a product group, turned into a Z.Skupina IN list
                        // by getProdGrpIn with an inner join.
                        if (sqlCond.length() > 0) sqlCond.append(" AND");
                        sqlCond.append(String.format(" Z.Skupina IN (%s)", getProdGrpIn(filterID)));
                        leftJoinZas = false;
                    }
                }
                sql.append(" FROM Artikl AS A");
                if (joinPriceList) {
                    sql.append(String.format(" INNER JOIN PolozkaCeniku AS PC ON A.ID = PC.Artikl AND PC.Cenik = '%s'", hdrData.fromMenu.cenikID));
                }
                // vyb. vzor kontroly jen na obsah
                if (hdrData.typDokladu == 15) sql.append(String.format(" INNER JOIN VzorKontrolaPolozka AS VP ON Z.ID = VP.Zasoba AND VP.Vzor = '%s'", hdrData.vzorKontrolaID));
                if (joinZasoba) {
                    sql.append(String.format(" %s JOIN Zasoba AS Z ON (Z.Artikl=A.ID %s)", leftJoinZas ? "LEFT OUTER" : "INNER",
                            !stockID.equalsIgnoreCase(FILTER_ALL) ? String.format("AND Z.Sklad='%s'", stockID) : ""));
                    if (joinStock) sql.append(String.format(" LEFT OUTER JOIN Sklad AS S ON (S.ID = Z.Sklad)"));
                }
                if (joinSkPoz) sql.append(String.format(" LEFT OUTER JOIN SkladPozice AS SP ON (SP.ID = Z.VychoziSkPozice)"));
                // TmpTrn is joined for the full list, FILTER_DIFF, exact type 14 checks and
                // FILTER_SPECIAL; the join is inner only for type 14 with kontrolaVykrytPresne, so
                // such a check lists only its own lines.
                if (!onlyRecCnt || filterID == FILTER_DIFF || (hdrData.typDokladu == 14 && CoApp.kontrolaVykrytPresne) || (filterID == FILTER_SPECIAL && !TextUtils.isEmpty(strSpecLineIN))) {
                    sql.append(String.format(" %s JOIN TmpTrn ON (TmpTrn.Artikl = A.ID AND TmpTrn.Sklad='%s')", hdrData.typDokladu == 14 && CoApp.kontrolaVykrytPresne ? "INNER" : "LEFT OUTER", stockID));
                }
                if (hdrData.fromHist) sql.append(" LEFT OUTER JOIN HistoriePolozka AS P ON (P.ArtiklID = TmpTrn.Artikl)");
                // A count that searches TmpTrn columns joins it here, since the join above was
                // skipped for counts.
                if (joinTmpTrn && onlyRecCnt)
                    sql.append(String.format(" %s JOIN TmpTrn ON (TmpTrn.Artikl = A.ID)", hdrData.typDokladu == 14 && CoApp.kontrolaVykrytPresne ? "INNER" : "LEFT OUTER"));
            }
            // jen specificka polozka
            if (skipTree) {
                // A single-item query adds A.ID = prodID to the conditions already built.
                if (sqlCond.length() > 0) sqlCond.append(" AND");
                sqlCond.append(String.format(" A.ID = '%s'", prodID));
            }

            if (sqlCond.length() > 0) {
                sql.append(" WHERE ");
                sql.append(sqlCond.toString());
            }
        }

        // Only the full list is sorted; counts and single-item queries get no ORDER BY.
        if (!onlyRecCnt && !skipTree) {
            String sqlOrder = list.getSqlSort();
            if (!TextUtils.isEmpty(sqlOrder)) {
                sql.append(" ORDER BY ");
                sql.append(sqlOrder);
            }
        }
        return sql.toString();
    }

    @Override
    public void onUpdateData(int gravity) {
        if (list == null ||
            list.availColumns.size() == 0) return;

        String sql;
        try {
            // The row count runs only when gravity is -1 and the filter is neither FILTER_DOC nor
            // FILTER_LAST; other gravities reuse the adapter's itemCount, and those two filters
            // keep cnt at -1, which loads without LIMIT.
            int cnt = -1, skip = 0; list.stopDataLoad();
            ListView listView = list.getListView();
            HeaderListCursorAdapter adapter = (HeaderListCursorAdapter)listView.getAdapter();
            int itemCount = adapter == null ? -1 : adapter.itemCount;
            if (!getSelFilterId().equalsIgnoreCase(FILTER_DOC) &&
                !getSelFilterId().equalsIgnoreCase(FILTER_LAST))
                cnt = gravity == -1 ? DBase.getSqlCount(getSql("CNT")) : itemCount;
            sql = getSql(null);
            // Paging loads four pages, pageSize being the visible child count but at least 10.
            // With 12 children and first visible row 50, gravity -3 skips 50 - 18 = 32 and appends
            // LIMIT 32,48; a list over 2000 rows without -3 gets LIMIT 0,48.
            if (cnt > 0) {
                int pageSize = Math.max(10, list.getListView().getChildCount());
                if (gravity == -3) {
                    skip = Math.max(0, listView.getFirstVisiblePosition() - pageSize * 3 / 2);
                }
                if (gravity == -3 || cnt > 2000) {
                    sql += String.format(" LIMIT %d,%d", skip, pageSize * 4);
                }
            }
            list.startDataLoad(sql, skip, cnt);
        }
        catch (Exception e) {
            list.stopDataLoad();
            GM.ShowError(this, e, R.string.errDbRead);
        }
    }

    // region OnHeaderListGetValueListener Members

    @Override
    public String onGetValue(TextView view, Object item, ColumnMapping col) {
        String val = "";
        try {
            Cursor cursor = (Cursor)item;
            // In the position view only the quantity column is computed, from mapSkPos keyed by
            // the position ID in column 0; a missing or zero sum shows '-', and other columns
            // leave val empty.
            if (isSkPosView) {
                switch (col.displayNameId) {
                case R.string.labelQty:
                    val = DBase.getString(cursor, 0);
                    double sum = mapSkPos.containsKey(val) ? mapSkPos.get(val) : 0;
                    if (sum == 0)
                        return "-";
                    val = GM.formatQty(sum);
                    break;
                }
            }
            else {
            // Column 1 holds the line ID; the line in mapLines supplies name, unit price and
            // quantities, while rows outside the document read name and price from the cursor.
            String lineId = DBase.getString(cursor, 1);
            ODokladPolozka line = null;
            if (!TextUtils.isEmpty(lineId))
                line = mapLines.get(lineId);
            switch (col.displayNameId) {
            case R.string.labelName:
                val = line == null || TextUtils.isEmpty(line.nazev) ?
                    DBase.getString(cursor, "Nazev") : line.nazev;
                break;
            case R.string.labelUnitPrice:
                if (line == null) {
                    double unitPrice = DBase.getDouble(cursor, "Cena");
                    // Negative prices are shown as 0.
                    if (unitPrice < 0) unitPrice = 0;
                    val = GM.formatQty(unitPrice, 2, 4);
                }
                else
                    val = GM.formatQty(line.cenaJednotkova, 2, 4);
                break;
            case R.string.labelQty:
                // No line, or a zero quantity outside type 12, shows '-'; type 12 shows zero
                // counts.
                if (line == null || hdrData.typDokladu != 12 && line.mnozstvi == 0) return "-";
                val = GM.formatQty(line.mnozstvi, 2, 4);
                break;
            case R.string.labelExpQty:
                if (line == null || line.mnozstviVzor == 0) return "-";
                val = GM.formatQty(line.mnozstviVzor, 2, 4);
                break;
            case R.string.labelPriceSell:
                double sellPrice = DBase.getDouble(cursor, "VychoziCena");
                if (sellPrice < 0) sellPrice = 0;
                val = GM.formatQty(sellPrice, 2, 4);
                break;
            }
            }
        }
        catch (Exception e) {
            GM.ShowError(this, e, R.string.errDataRead);
        }
        return val;
    }

    @Override
    public int onGetColor(Object item)
    {
        // Color rules in order: the position view and rows without a line get 0; an online type 14
        // special line still at zero gets colorMark; a template-linked line whose absolute
        // quantity reaches the absolute mnozstviVzor gets colorDone when equal and colorOver when
        // above, so with 5 expected, 5 is done and 6 is over; a negative quantity gets colorMark;
        // anything else 0.
        if (isSkPosView)
            return 0;
        try {
            Cursor cursor = (Cursor)item;
            String lineId = DBase.getString(cursor, 1);
            if (TextUtils.isEmpty(lineId))
                return 0;
            ODokladPolozka line = mapLines.get(lineId);
            // strSpecLineIN is searched as text, so a line ID found anywhere in the quoted list
            // matches.
            if (hdrData.typDokladu == 14 && hdrData.kontrolaOnline && !TextUtils.isEmpty(strSpecLineIN) &&
                strSpecLineIN.contains(lineId) && line.mnozstvi == 0)
                return CoApp.colorMark;
            // In special mode the compared quantity is the sum over all lines sharing this line's
            // template row, from celkoveMnozstviRozdelenychPolozek.
            if ((GM.isGuidValid(line.polozkaVzorID) || GM.isGuidValid(line.polozkaKontrolaID)) &&
                Math.abs(specialniRezim ? celkoveMnozstviRozdelenychPolozek(line) : line.mnozstvi) >= Math.abs(line.mnozstviVzor))
                return Math.abs(specialniRezim ? celkoveMnozstviRozdelenychPolozek(line) : line.mnozstvi) > Math.abs(line.mnozstviVzor) ? CoApp.colorOver : CoApp.colorDone;
            if (line.mnozstvi < 0)
                return CoApp.colorMark;
        }
        catch (Exception e) {
            GM.ShowError(this, e, R.string.errDbRead);
        }
        return 0;
    }

    // endregion

    // region AdapterView.OnItemLongClickListener Members

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
        try {
            // In the position view and in type 14 a long press always opens detail. Elsewhere a
            // row already in the document returns false, leaving the press unconsumed so the
            // item's context menu can follow; other rows open detail.
            if (isSkPosView || hdrData.typDokladu == 14) {
                onDetail(pos, null); return true;
            }
            Cursor cursor = list.getCursor(pos);
            if (cursor == null) return true;
            String lineId = DBase.getString(cursor, 1);
            if (GM.isGuidValid(lineId) &&
                mapLines.containsKey(lineId)) return false;
            onDetail(pos, null);
        }
        catch (Exception e) {
            GM.ShowError(this, e, R.string.errDataRead);
        }
        return true;
    }

    // endregion

    // region OnCreateContextMenuListener Members

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
        ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (isSkPosView) return;
        // Duplicate is removed from the menu for type 14.
        MenuInflater inflater = getMenuInflater(); inflater.inflate(R.menu.docitem, menu);
        if (hdrData.typDokladu == 14) {
            menu.removeItem(R.id.mnuDuplicate);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (isSkPosView) return super.onContextItemSelected(item);
        try {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            // Positions outside the list fall back to the base handler. Duplicate calls onEdit
            // with quantity 1 and setScanOnDismiss, which drops the line ID when that line already
            // holds a quantity, so a new line is edited.
            if (menuInfo.position < 0 || menuInfo.position >= list.getListView().getCount())
                return super.onContextItemSelected(item);
            switch (item.getItemId()) {
            case R.id.mnuInfo:
                onDetail(menuInfo.position, null); break;
            case R.id.mnuDuplicate:
                onEdit(menuInfo.position, null, 1, true); break;
            default:
                GM.ShowInfo(this, R.string.msgActionNotImplemented); break;
            }
        }
        catch (Exception ex) {
            GM.ShowError(this, ex, R.string.errDataRead);
            return false;
        }
        return true;
    }

    // endregion

    @Override
    protected void onEdit(int pos, Object sender, double qty) {
        // The base class entry passes through without the duplicate flag.
        onEdit(pos, sender, qty, false);
    }

    /**
     * Opens the editor for a list row at iPos or a scanned object: in the position view
     * DlgSkPosMove for transfers or detail otherwise, else DlgNumpad on a new or existing line.
     * The editor's OK listener makes the change. Editing is disabled on entry, and the finally
     * re-enables edit or scan depending on which dialog is left showing.
     */
    private void onEdit(int iPos, Object obj, double AQty, boolean setScanOnDismiss) {
        if (!isEDITEnabled()) return;
        if (numPad != null && numPad.isShowing()) return;
        if (dlgSkPosMove != null && dlgSkPosMove.isShowing()) return;

        enableEDIT(false);

        String stockID = getSelStockId(); // vybrany sklad ve filtru
        Cursor cur = null;

        try {
            // Nothing is edited unless the selected stock ID passes GM.isGuidValid.
            if (!GM.isGuidValid(stockID)) return;

            if (isSkPosView) { // evidence sklad. pozic
                // seskenovaná skladová pozice
                OSkladovaPozice pozice = (obj instanceof OSkladovaPozice) ? (OSkladovaPozice) obj : null;
                OSkladovaPozice poziceFrom;

                // A scanned position must be listed in the selected stock, checked by running the
                // single-item query for it.
                if (pozice != null) {
                    // scan EAN kódu sklad. pozice
                    cur = DBase.db.rawQuery(getSql(pozice.id), null); // skl. pozice ve vybranem skl.
                    if (!cur.moveToFirst()) {
                        // sklad. pozice nelistuje ve vybranem skladu
                        GM.ShowError(this, String.format("%s\n(%s)",
                                getString(R.string.errSkPosNotListed), pozice.kod));
                        return;
                    }
                    cur.close();
                    poziceFrom = pozice;
                } else if (hdrData.isPrevodka()) {
                    // volba ze seznamu sklad. pozic
                    if (!bReadOnly
                            && (CoApp.zadavatProduktyPouzeScannerem || CoApp.zadavatMnozstviPouzeScannerem)) {
                        // položky pouze scannerem => není povoleno vybrat položku ze seznamu
                        GM.ShowError(this, R.string.msgScannerRequired);
                        return;
                    }

                    Cursor listCur = this.list.getCursor(iPos);
                    if (listCur == null) return;

                    poziceFrom = new OSkladovaPozice(DBase.getString(listCur, 0));
                } else poziceFrom = null;

                // Writable transfers move a whole position; orders with cover limits refuse it.
                if (!bReadOnly && hdrData.isPrevodka()) {
                    if (GM.isGuidValid(hdrData.vzorID)
                            && (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne)) {
                        // zakázán příjem nad rámec vzoru
                        GM.ShowInfo(this, R.string.errDelivMax);
                        return;
                    }

                    // The dialog is created once with the target stock and reset on reuse; the
                    // source position and source stock are then set.
                    if (dlgSkPosMove == null)
                        dlgSkPosMove = new DlgSkPosMove(this, new OSklad(hdrData.cilovySkladID));
                    else {
                        dlgSkPosMove.skPosFrom.reset();
                        dlgSkPosMove.stockFrom.reset();
                        dlgSkPosMove.skPosTo.reset();
                    }

                    dlgSkPosMove.skPosFrom.copyFrom(poziceFrom);
                    dlgSkPosMove.stockFrom.load(stockID);

                    final String stockFromID = stockID;
                    final OSkladovaPozice scannedSkPos = pozice;
                    dlgSkPosMove.okListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int iID) {
                            // On OK every article with a non-zero balance on the source position
                            // is read, one row per stock detail, ordered by article so each
                            // article's rows are contiguous; the loop relies on that to finish one
                            // line before starting the next.
                            bModified = true;

                            // ziskani artiklu s danym zustatkem na pozici
                            String sql = String.format("SELECT A.*, ZD.ID AS zdID FROM Artikl AS A" +
                                            " INNER JOIN Zasoba AS Z ON (Z.Artikl=A.ID)" +
                                            " INNER JOIN ZasobaDetail AS ZD ON (ZD.Zasoba=Z.ID AND ZD.SkPozice='%s' AND ZD.Mnozstvi <> 0)" +
                                            " ORDER BY A.ID",
                                    dlgSkPosMove.skPosFrom.id);

                            Cursor cursor = null;

                            try {
                                String curArtiklID = "";
                                OArtikl artiklTmp = new OArtikl();
                                boolean bCilovaSkPoz = CoApp.existSkPos(hdrData.cilovySkladID);

                                cursor = DBase.db.rawQuery(sql, null);

                                ODokladPolozka polozka = null;
                                ArrayList<ODokladPolozkaDetail> arrDet = null;

                                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                                    artiklTmp.load(cursor); // nacteni polozky (artiklu)
                                    if (!artiklTmp.id.equalsIgnoreCase(curArtiklID)) {
                                        curArtiklID = artiklTmp.id;

                                        // update mnozstvi na skladovych detailech predchoziho artiklu
                                        if (polozka != null) {
                                            // When the article changes, the previous line's
                                            // quantity is rebuilt from its details and
                                            // recalculated.
                                            polozka.updateQtyFromDet(arrDet);
                                            polozka.recalculate();
                                        }

                                        // zjistit, zda polozka artiklu jiz existuje
                                        polozka = null;
                                        // An article already in the document reuses its first
                                        // line; otherwise a new line from the source stock gets
                                        // the next order number, its sublines the following ones,
                                        // and a TmpTrn row.
                                        for (ODokladPolozka poz : mapLines.values())
                                            if (poz.artiklID.equalsIgnoreCase(artiklTmp.id)) {
                                                polozka = poz;
                                                break;
                                            }

                                        if (polozka == null) { // polozka neexistuje, je nutno pridat novou
                                            polozka = new ODokladPolozka();
                                            polozka.init(hdrData, artiklTmp, new OZasoba(stockFromID, artiklTmp.id), stockFromID);
                                            polozka.id = GM.newGuid();
                                            polozka.poradi = ++maxPoradi;
                                            for (ODokladPolozka pozPoli : polozka.arrSubLines) {
                                                pozPoli.poradi = ++maxPoradi;
                                                pozPoli.nadrazenaPolozkaID = polozka.id;
                                            }
                                            // pridat do kolekce a do tabulky TmpTrn
                                            mapLines.put(polozka.id, polozka);

                                            polozka.saveToTempTable();
                                        }

                                        arrDet = mapLnDetail.get(polozka.id);
                                        if (arrDet == null) {
                                            arrDet = new ArrayList<ODokladPolozkaDetail>();
                                            mapLnDetail.put(polozka.id, arrDet);
                                        }
                                    }

                                    String detID = DBase.getString(cursor, "zdID");

                                    ODokladPolozkaDetail det;

                                    // zjistit, zda detail jiz neexistuje
                                    det = null;
                                    // An existing detail for the same stock detail is reused, but
                                    // when target positions are tracked it must also target the
                                    // position chosen in the dialog.
                                    for (ODokladPolozkaDetail pozDet : arrDet)
                                        if (pozDet.zasDetail.id.equalsIgnoreCase(detID)) {
                                            // pri evidenci cilovych pozic musi odpovidat i cilova skl. pozice
                                            if (!bCilovaSkPoz
                                                    || pozDet.zasDetailCil.skPozID.equalsIgnoreCase(dlgSkPosMove.skPosTo.id)) {
                                                det = pozDet;
                                                break;
                                            }
                                        }

                                    if (det == null) {
                                        // vytvorit novy detail
                                        det = new ODokladPolozkaDetail();
                                        // A new detail loads the source stock detail and, for a
                                        // transfer, the target stock detail matching the target
                                        // position when tracked and the series when the article
                                        // tracks evidence; a missing target is filled from the
                                        // source.
                                        det.id = GM.newGuid();
                                        arrDet.add(det);

                                        // nastavit parametry zdrojoveho zaznamu z detailu zustatku
                                        det.zasDetail.load(detID);
                                        // nastavit parametry cile
                                        if (hdrData.isPrevodka()) {
                                            det.zasDetailCil.load(polozka.zasobaCilID,
                                                    (bCilovaSkPoz ? dlgSkPosMove.skPosTo.id : null),
                                                    (artiklTmp.typEvidence != 0 ? det.zasDetail.serie : null));
                                            if (!det.zasDetailCil.isValid()) {
                                                // zadny cil neodpovida -> novy zaznam v ZasobaDetail
                                                det.zasDetailCil.zasobaID = polozka.zasobaCilID;
                                                det.zasDetailCil.serie = det.zasDetail.serie;
                                                det.zasDetailCil.dtExpirace.setTimeInMillis(det.zasDetail.dtExpirace.getTimeInMillis());

                                                if (bCilovaSkPoz) det.zasDetailCil.skPozID = dlgSkPosMove.skPosTo.id;
                                            }

                                            if (bCilovaSkPoz) det.zasDetailCil.skPozKod = dlgSkPosMove.skPosTo.kod;
                                        }
                                    }

                                    // nastavit mnozstvi
                                    if (artiklTmp.typEvidence == 1)
                                        det.mnozstvi = 1d;
                                    else {
                                        // Evidence type 1 always moves 1. Otherwise the detail
                                        // takes its saved quantity plus the whole source balance,
                                        // and typSklPohybu 1 or 3 caps it against other details on
                                        // the same source: with a balance of 10, nothing saved and
                                        // another detail holding 4, 10 + 4 - 0 exceeds 10, so this
                                        // detail becomes 10 - 4 + 0 = 6.
                                        det.mnozstvi = det.mnozstviUlozene + det.zasDetail.mnozstvi;

                                        // omezit mnozstvi zustatkem zasoby
                                        double uberVduchem = 0d;
                                        double uberVModifnikacich = 0d;

                                        for (ODokladPolozkaDetail pozDet : arrDet) {
                                            if (pozDet.zasDetail.id.equalsIgnoreCase(det.zasDetail.id)) {
                                                if (!pozDet.id.equalsIgnoreCase(det.id)) uberVduchem += pozDet.mnozstvi; // zapocitat vse krome editovaneho detailu
                                                uberVModifnikacich += pozDet.mnozstviUlozene;
                                            }
                                        }

                                        uberVduchem = GM.round(uberVduchem, 4);
                                        uberVModifnikacich = GM.round(uberVModifnikacich, 4);

                                        if (uberVduchem != 0d || uberVModifnikacich != 0d) {
                                            switch (hdrData.typSklPohybu) {
                                                case 1:
                                                case 3:
                                                    // nesmí dojít k výdeji do mínusu
                                                    if (det.mnozstvi + uberVduchem - uberVModifnikacich > det.zasDetail.mnozstvi)
                                                        det.mnozstvi = GM.round(det.zasDetail.mnozstvi - uberVduchem + uberVModifnikacich, 4);
                                                    break;
                                            }
                                        }
                                    }
                                }

                                // The last article's line is finished after the loop, then header,
                                // position sums and status are refreshed.
                                if (polozka != null) {
                                    polozka.updateQtyFromDet(arrDet);
                                    polozka.recalculate();
                                }

                                // přepočet hlavičky
                                hdrData.recalculate(mapLines);

                                updateSkPosQty();
                                updateStatus();

                                String curFilterId = getSelFilterId();
                                // After a scan under FILTER_DOC the list is requeried and the
                                // scanned position selected, searching the visible rows first and
                                // then the whole cursor.
                                if (scannedSkPos != null && curFilterId.equalsIgnoreCase(ActProdSel.FILTER_DOC)) {
                                    list.getCursor().requery();
                                    list.getListView().invalidateViews();

                                    // nastavit vyber na naskenovanou pozici
                                    Cursor listCursor = list.getCursor();

                                    ListView listView = list.getListView();

                                    int firstVisible = listView.getFirstVisiblePosition(); // ziskat prvni zobrazenou pozici

                                    // nejprve projit viditelne polozky, pokud neni nalezeno, tak pokracovat na ostatni
                                    boolean chck = false;
                                    if (firstVisible < listCursor.getCount()) {
                                        int lastVisible = listView.getLastVisiblePosition();

                                        listCursor.moveToPosition(firstVisible);
                                        while (!listCursor.isAfterLast() && listCursor.getPosition() <= lastVisible) {
                                            if (scannedSkPos.id.equalsIgnoreCase(DBase.getString(listCursor, 0))) {
                                                listView.setSelection(listCursor.getPosition());
                                                chck = true;
                                                break;
                                            }

                                            listCursor.moveToNext();
                                        }
                                    }

                                    if (!chck)
                                        for (listCursor.moveToFirst(); !listCursor.isAfterLast(); listCursor.moveToNext())
                                            if (scannedSkPos.id.equalsIgnoreCase(DBase.getString(listCursor, 0))) {
                                                listView.setSelection(listCursor.getPosition());
                                                break;
                                            }

                                } else
                                    list.getListView().invalidateViews();

                            } catch (Exception e) {
                                GM.ShowError(ActDocument.this, e, R.string.errDbSave);
                            } finally {
                                try {
                                    if (cursor != null && !cursor.isClosed()) cursor.close();
                                } catch (Exception ex) {
                                }
                            }
                        }
                    };

                    dlgSkPosMove.show();

                } else {
                    // Other position-view edits open detail; dlgNOEDITSCANShowing keeps the
                    // finally from touching edit and scan state.
                    dlgNOEDITSCANShowing = true;
                    enableEDIT(true);

                    onDetail(iPos, obj);
                }

                return;
            }

            // evidence bez skladových pozic
            if (numPad == null) {
                // The numpad and its lists are made once and reset before each further use; it is
                // given hdrData itself as docHdr.
                numPad = new DlgNumpad(this, null);
                numPad.arrDocDetails = new ArrayList<>();
                numPad.mapSubLnDetail = new HashMap<>();
                numPad.arrLnProPrebytecneMnozstvi = new ArrayList<>();
                numPad.docHdr = hdrData;
            } else numPad.reset();

            numPad.bReadOnly = bReadOnly;

            OArtikl artikl = (obj instanceof OArtikl) ? (OArtikl) obj : null;
            String ean; // ID editovaneho radku dokladu (null => novy radek)

            if (artikl == null) {
                // volba ze seznamu
                Cursor listCur = this.list.getCursor(iPos);
                if (listCur == null) return;

                // ID artiklu
                numPad.artikl.load(DBase.getString(listCur, 0));

                // From the list, column 0 gives the article and column 1 the line ID, empty for an
                // article not yet in the document; under FILTER_ALL the line's own stock is used.
                ean = DBase.getString(listCur, 1);

                ODokladPolozka docLine = mapLines.get(ean);

                if (stockID.equalsIgnoreCase(FILTER_ALL) && docLine != null)
                    stockID = docLine.skladID;

                // A duplicate request on a line that already has a quantity edits a new line
                // instead.
                if (setScanOnDismiss && docLine != null && docLine.mnozstvi > 0d) ean = null;

            } else {
                // naskenovany artikl
                cur = DBase.db.rawQuery(getSql(artikl.id), null);

                // A scanned article must appear in the single-item query, which also yields its
                // document lines, one per row.
                if (!cur.moveToFirst()) {
                    GM.ShowError(this, String.format("%s\n(%s)",
                            getString(R.string.errProdNotListed), artikl.nazev));
                    return;
                }

                numPad.artikl.load(artikl.id);

                // With cover limits the first row whose line is still below mnozstviVzor is
                // edited; if none is, the last row's line is kept.
                if (GM.isGuidValid(hdrData.vzorID) && (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne)
                        || GM.isGuidValid(hdrData.vzorKontrolaID) && (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne)) {
                    // prvni polozka, ktera jeste neni vykryta dle vzoru (jinak posledni)
                    ean = null;
                    while (!cur.isAfterLast()) {
                        ean = DBase.getString(cur, 1);

                        ODokladPolozka ln = mapLines.get(ean);
                        if (ln != null && ln.mnozstvi < ln.mnozstviVzor) break;

                        cur.moveToNext();
                    }
                } else ean = DBase.getString(cur, 1);

                cur.close();

                // With CoApp.scanNovaPolozka a scan starts a new line on documents without
                // templates; on template documents only when no cover limit is set and the found
                // line already has a quantity.
                ODokladPolozka docLine = mapLines.get(ean);
                if (stockID.equalsIgnoreCase(FILTER_ALL) && docLine != null)
                    stockID = docLine.skladID;

                // scan vytvari novou polozku
                if (CoApp.scanNovaPolozka && (!GM.isGuidValid(hdrData.vzorID)
                        || !CoApp.zavozVykrytJenDoVyseObj && !CoApp.zavozVykrytPresne
                        && docLine != null && docLine.mnozstvi > 0d)
                        && (!GM.isGuidValid(hdrData.vzorKontrolaID)
                        || !CoApp.kontrolaJenDoVyseDokl && !CoApp.kontrolaVykrytPresne
                        && docLine != null && docLine.mnozstvi > 0d)) ean = null;
            }

            // Picking from the list an article that has a bar code is refused on writable
            // documents when products or quantities must be scanned.
            if (!bReadOnly && (CoApp.zadavatProduktyPouzeScannerem || CoApp.zadavatMnozstviPouzeScannerem)
                    && (artikl == null || !artikl.isValid())
                    && !TextUtils.isEmpty(numPad.artikl.BC)) {
                // položky pouze scannerem => není povoleno vybrat položku ze seznamu
                GM.ShowError(this, R.string.msgScannerRequired);
                return;
            }

            // Stock record for the chosen stock and article; the numpad gets a copy, while the OK
            // listener reloads this instance.
            final OZasoba zasoba = new OZasoba(stockID, numPad.artikl.id);
            numPad.zasoba.copyFrom(zasoba);

            if (!bReadOnly) {
                final OArtikl scannedProd = artikl;
                // Applies the numpad result to mapLines, mapLnDetail and TmpTrn, then refreshes
                // header, status and list. Limits may roll the line back to origQty with a
                // message; autoClose says whether checkAutoClose may run in the finally, which it
                // does even after the early returns.
                numPad.okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean autoClose = true;
                        try {
                            DlgNumpad numpad = (DlgNumpad) dialog;
                            ODokladPolozka editLine = numpad.docLine;
                            ODokladPolozka line = mapLines.get(editLine.id);
                            boolean isNew;

                            // A new zero-quantity line is dropped without saving, except in type
                            // 12, where zero is kept as a count.
                            if (line == null) {
                                // nova polozka s nulovym mnozstvim se neuklada
                                if (hdrData.typDokladu != 12 && editLine.mnozstvi == 0d) return;

                                line = new ODokladPolozka();
                                editLine.id = line.id = GM.newGuid();
                                mapLines.put(line.id, line);
                                isNew = true;
                            } else {
                                // An unchanged line with unchanged details saves nothing, but the
                                // finally still checks autoclose. The numpad was given only the
                                // details that hold a quantity.
                                ArrayList<ODokladPolozkaDetail> stored = new ArrayList<>();
                                if (mapLnDetail.containsKey(line.id))
                                    for (ODokladPolozkaDetail det : mapLnDetail.get(line.id))
                                        if (det.mnozstvi != 0d || det.mnozstviVzor != 0d) stored.add(det);
                                boolean sameDetails = stored.size() == numpad.arrDocDetails.size();
                                for (int i = 0; sameDetails && i < stored.size(); i++)
                                    sameDetails = stored.get(i).equalsContent(numpad.arrDocDetails.get(i));
                                if (line.equalsContent(editLine) && sameDetails) return;
                                isNew = false;
                            }

                            // These flags decide which TmpTrn columns are updated later.
                            boolean noteChanged = !line.poznamka.equalsIgnoreCase(editLine.poznamka);
                            boolean discChanged = line.sleva != editLine.sleva;
                            boolean orderChanged = false;
                            double origQty = line.mnozstvi;

                            line.copyFrom(editLine);
                            if (specialniRezim) {
                                line.value10 = CoApp.ean.specialValue10;
                                line.value17 = CoApp.ean.specialValue17;
                            }

                            // rozdeleni prebytecneho mnozstvi na dalsi polozky vzoru
                            if (numpad.rozdelitPrebytecneMnozstvi
                                    && numpad.arrLnProPrebytecneMnozstvi.size() > 0
                                    && line.mnozstvi > line.mnozstviVzor) {
                                // Surplus over mnozstviVzor goes to other template lines of the
                                // same stock record that have nothing entered, each up to its own
                                // expected quantity. With 5 expected and 9 entered the surplus is
                                // 4; lines expecting 3 and 2 get 3 and 1; this line keeps 5, and
                                // any surplus left over is added back to it.
                                double surplus = line.mnozstvi - line.mnozstviVzor;
                                ArrayList<ODokladPolozkaDetail> arrDet = new ArrayList<ODokladPolozkaDetail>();

                                for (int i = 0; i < numpad.arrLnProPrebytecneMnozstvi.size() && surplus > 0d; i++) {
                                    ODokladPolozka ln = numpad.arrLnProPrebytecneMnozstvi.get(i);
                                    if (ln.mnozstviVzor > 0d) {
                                        // A line without an order number gets the next one, which
                                        // also marks TmpTrn for update.
                                        if (ln.poradi <= 0) {
                                            ln.poradi = ++maxPoradi;
                                            orderChanged = true;
                                        }
                                        ln.mnozstvi = surplus > ln.mnozstviVzor ? ln.mnozstviVzor : surplus;
                                        surplus = GM.round(surplus - ln.mnozstvi, 4);

                                        if (numpad.bEditDetails) {
                                            // presunout odpovidajici detaily (od konce)
                                            arrDet.clear();
                                            double qty = ln.mnozstvi;
                                            ODokladPolozkaDetail det;
                                            // Details are taken from the end of the numpad's list.
                                            // Moving 3 with details of 2 and 2, the last moves
                                            // whole leaving 1; the next is cut to 1 and a copy
                                            // holding 1 moves, leaving 0. In the loop update
                                            // det.mnozstvi is then that copy's quantity, which
                                            // brings qty to zero.
                                            for (int j = numpad.arrDocDetails.size() - 1; j >= 0 && qty > 0d; qty = GM.round(qty - det.mnozstvi, 4), j--) {
                                                det = numpad.arrDocDetails.get(j);
                                                if (det.mnozstvi < qty) numpad.arrDocDetails.remove(j);
                                                else {
                                                    det.mnozstvi = GM.round(det.mnozstvi - qty, 4);
                                                    det = new ODokladPolozkaDetail();
                                                    det.copyFrom(numpad.arrDocDetails.get(j));
                                                    det.id = GM.newGuid();
                                                    det.mnozstvi = qty;
                                                }
                                                arrDet.add(det);
                                            }
                                            DlgNumpad.CopyDetails(arrDet, ln.id, mapLnDetail);
                                        }
                                        ln.recalculate();
                                    }
                                }

                                line.mnozstvi = line.mnozstviVzor;
                                if (surplus > 0d) line.mnozstvi = GM.round(line.mnozstvi + surplus, 4);
                            }

                            // Lines without edited details or sublines are checked here for
                            // expiry, template limits and stock.
                            if (!numpad.bEditDetails && !editLine.hasSubLines()) {
                                // expirace dle GS1 (17) snizena o zaruku
                                GregorianCalendar dueDate = null;
                                // In special mode the scanned GS1 (17) value is read as six
                                // digits: the first two plus 2000 give the year, the next two the
                                // month, minus 1 for Calendar, and the last two the day;
                                // zarukaVzor months are then subtracted. A result before now rolls
                                // the line back and clears its (10) and (17) values.
                                if (specialniRezim && CoApp.ean.specialValue17 != null && !TextUtils.isEmpty(CoApp.ean.specialValue17)) {
                                    dueDate = new GregorianCalendar();
                                    dueDate.set(Integer.parseInt(CoApp.ean.specialValue17.substring(0, 2)) + 2000, Integer.parseInt(CoApp.ean.specialValue17.substring(2, 4)) - 1, Integer.parseInt(CoApp.ean.specialValue17.substring(4, 6)));
                                    dueDate.add(GregorianCalendar.MONTH, -line.zarukaVzor);
                                }

                                if (dueDate != null && dueDate.before(new GregorianCalendar())) {
                                    line.mnozstvi = origQty;
                                    line.value10 = "";
                                    line.value17 = "";
                                    GM.ShowInfo(ActDocument.this, R.string.errExpiration, null);
                                } else if (GM.isGuidValid(hdrData.vzorID)
                                        && (specialniRezim ? celkoveMnozstviRozdelenychPolozek(line) : line.mnozstvi) > line.mnozstviVzor) {
                                    // Over an order's expected quantity, cover limits roll the
                                    // quantity back and report, in special mode with how much is
                                    // left; without limits zavozUpozornitMnozstviNad only warns,
                                    // with its own text for lines the order does not expect.
                                    if (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne) {
                                        line.mnozstvi = origQty;
                                        if (specialniRezim)
                                            GM.ShowInfo(ActDocument.this, getString(R.string.errDelivMaxLeft,
                                                    String.valueOf((int) (line.mnozstviVzor - celkoveMnozstviRozdelenychPolozek(line)))), null);
                                        else
                                            GM.ShowInfo(ActDocument.this, R.string.errDelivMax, onDismissAndCheckAutoclose);
                                        autoClose = false;
                                    } else if (CoApp.zavozUpozornitMnozstviNad) {
                                        GM.ShowInfo(ActDocument.this,
                                                line.mnozstviVzor == 0d ? R.string.msgZavozLineNew : R.string.msgZavozLineOver,
                                                onDismissAndCheckAutoclose);
                                    }
                                } else if (GM.isGuidValid(hdrData.vzorKontrolaID)
                                        && (specialniRezim ? celkoveMnozstviRozdelenychPolozek(line) : line.mnozstvi) > line.mnozstviVzor
                                        && (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne)) {
                                    // Checks with cover limits roll back the same way.
                                    line.mnozstvi = origQty;
                                    GM.ShowInfo(ActDocument.this, R.string.errKontrolaMax, onDismissAndCheckAutoclose);
                                    autoClose = false;
                                }

                                // kontrola stavu zasoby
                                zasoba.load(zasoba.skladID, numpad.artikl.id);
                                // Stock is reloaded and free stock computed from other document
                                // lines on the same record, counting only their unsaved change:
                                // typSklPohybu 1 or 3 subtracts it, 2 adds it. Article types 1 and
                                // 5 and records allowed below zero skip this.
                                if (!zasoba.vydejDoMinusu && numpad.artikl.typArtiklu != 1 && numpad.artikl.typArtiklu != 5) {
                                    double available = zasoba.mnozstvi;
                                    for (ODokladPolozka ln : mapLines.values()) {
                                        if (ln.zasobaID.equalsIgnoreCase(line.zasobaID) && !ln.id.equalsIgnoreCase(line.id)) {
                                            switch (hdrData.typSklPohybu) {
                                                case 1:
                                                case 3:
                                                    available -= ln.mnozstvi - ln.mnozstviUlozene;
                                                    break;
                                                case 2:
                                                    available += ln.mnozstvi - ln.mnozstviUlozene;
                                                    break;
                                            }
                                        }
                                    }

                                    // For typSklPohybu 2: saved 10, new 2, free 5; lowering by 8
                                    // exceeds 5, so the line becomes 10 - 5 = 5. For 1 or 3:
                                    // nothing saved and another line's unsaved 4 leave 6 of 10
                                    // free; entering 8 gives 6.
                                    switch (hdrData.typSklPohybu) {
                                        case 2:
                                            if (line.mnozstviUlozene - line.mnozstvi > available) {
                                                line.mnozstvi = GM.round(line.mnozstviUlozene - available, 4);
                                                GM.ShowInfo(ActDocument.this, String.format("%s %s %s",
                                                        getResources().getString(R.string.msgMinQty),
                                                        GM.formatQty(line.mnozstvi), numpad.artikl.MJ),
                                                        autoClose ? onDismissAndCheckAutoclose : null);
                                                autoClose = false;
                                            }
                                            break;
                                        case 1:
                                        case 3:
                                            if (line.mnozstvi - line.mnozstviUlozene > available) {
                                                line.mnozstvi = GM.round(line.mnozstviUlozene + available, 4);
                                                GM.ShowInfo(ActDocument.this, String.format("%s %s %s",
                                                        getResources().getString(R.string.msgMaxQty),
                                                        GM.formatQty(line.mnozstvi), numpad.artikl.MJ),
                                                        autoClose ? onDismissAndCheckAutoclose : null);
                                                autoClose = false;
                                            }
                                            break;
                                    }
                                }
                            } else {
                                // Edited details replace the stored ones for this line, and only
                                // the over-order warning applies.
                                if (numpad.bEditDetails) {
                                    DlgNumpad.CopyDetails(numpad.arrDocDetails, line.id, mapLnDetail);
                                    if (GM.isGuidValid(hdrData.vzorID)
                                            && (specialniRezim ? celkoveMnozstviRozdelenychPolozek(line) : line.mnozstvi) > line.mnozstviVzor
                                            && CoApp.zavozUpozornitMnozstviNad) {
                                        GM.ShowInfo(ActDocument.this,
                                                line.mnozstviVzor == 0d ? R.string.msgZavozLineNew : R.string.msgZavozLineOver,
                                                onDismissAndCheckAutoclose);
                                        autoClose = false;
                                    }
                                }

                                // Sublines whose articles track evidence keep a set off the
                                // quick-scan path below.
                                if (editLine.hasSubLines()) {
                                    boolean evSadaSubModif = false;
                                    for (ODokladPolozka sub : numPad.docLine.arrSubLines) {
                                        if (sub.getArtikl().typEvidence != 0) evSadaSubModif = true;
                                    }

                                    // expirace dle GS1 (17) snizena o zaruku
                                    GregorianCalendar dueDate = null;
                                    // Same expiry test as for plain lines, here only for scanned
                                    // products.
                                    if (scannedProd != null && specialniRezim
                                            && CoApp.ean.specialValue17 != null && !TextUtils.isEmpty(CoApp.ean.specialValue17)) {
                                        dueDate = new GregorianCalendar();
                                        dueDate.set(Integer.parseInt(CoApp.ean.specialValue17.substring(0, 2)) + 2000, Integer.parseInt(CoApp.ean.specialValue17.substring(2, 4)) - 1, Integer.parseInt(CoApp.ean.specialValue17.substring(4, 6)));
                                        dueDate.add(GregorianCalendar.MONTH, -line.zarukaVzor);
                                    }

                                    if (dueDate != null && dueDate.before(new GregorianCalendar())) {
                                        line.mnozstvi = origQty;
                                        line.value10 = "";
                                        line.value17 = "";
                                        GM.ShowInfo(ActDocument.this, R.string.errExpiration, null);
                                    } else if (scannedProd != null && CoApp.zadavatProduktyPouzeScannerem
                                            && CoApp.zadavatMnozstviPouzeScannerem && !numPad.bEditDetails
                                            && !CoApp.podpolozkyPotvrzovatMnozstvi && !CoApp.evidovatSkladPozice
                                            && !evSadaSubModif) {
                                        // On the quick-scan path order and check limits apply as
                                        // for plain lines, and sublines' details are copied only
                                        // when the line is not over a template's expected
                                        // quantity; on every other path they are always copied.
                                        if (GM.isGuidValid(hdrData.vzorID)
                                                && (specialniRezim ? celkoveMnozstviRozdelenychPolozek(line) : line.mnozstvi) > line.mnozstviVzor) {
                                            if (!CoApp.zavozVykrytJenDoVyseObj && !CoApp.zavozVykrytPresne) {
                                                if (CoApp.zavozUpozornitMnozstviNad)
                                                    GM.ShowInfo(ActDocument.this,
                                                            line.mnozstviVzor == 0d ? R.string.msgZavozLineNew : R.string.msgZavozLineOver,
                                                            autoClose ? onDismissAndCheckAutoclose : null);
                                            } else {
                                                line.mnozstvi = origQty;
                                                if (specialniRezim)
                                                    GM.ShowInfo(ActDocument.this, getString(R.string.errDelivMaxLeft,
                                                            String.valueOf((int) (line.mnozstviVzor - celkoveMnozstviRozdelenychPolozek(line)))), null);
                                                else
                                                    GM.ShowInfo(ActDocument.this, R.string.errDelivMax,
                                                            autoClose ? onDismissAndCheckAutoclose : null);
                                                autoClose = false;
                                            }
                                        } else if (GM.isGuidValid(hdrData.vzorKontrolaID)
                                                && (specialniRezim ? celkoveMnozstviRozdelenychPolozek(line) : line.mnozstvi) > line.mnozstviVzor) {
                                            if (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne) {
                                                line.mnozstvi = origQty;
                                                GM.ShowInfo(ActDocument.this, R.string.errKontrolaMax,
                                                        autoClose ? onDismissAndCheckAutoclose : null);
                                                autoClose = false;
                                            }
                                        } else {
                                            for (ODokladPolozka sub : editLine.arrSubLines)
                                                DlgNumpad.CopyDetails(numpad.mapSubLnDetail.get(sub.id), sub.id, mapLnDetail);
                                        }
                                    } else {
                                        for (ODokladPolozka sub : editLine.arrSubLines)
                                            DlgNumpad.CopyDetails(numpad.mapSubLnDetail.get(sub.id), sub.id, mapLnDetail);
                                    }
                                }
                            }

                            // ulozeni polozky
                            bModified = true;

                            // For types 1 and 20 the header due date becomes the latest line
                            // delivery date.
                            if ((hdrData.typDokladu == 1 || hdrData.typDokladu == 20) && mapLines.size() > 0) {
                                long maxDatum = 0;
                                for (ODokladPolozka ln : mapLines.values())
                                    maxDatum = Math.max(maxDatum, ln.datumDod.getTimeInMillis());

                                hdrData.datumSplatDod.setTimeInMillis(maxDatum);
                            }

                            // priradit poradi
                            if (line.poradi <= 0) {
                                // A line without an order number gets the next one, its sublines
                                // the following ones; for orders, other lines whose parent is this
                                // line are renumbered after them.
                                line.poradi = ++maxPoradi;

                                for (ODokladPolozka pozPoli : line.arrSubLines) {
                                    pozPoli.poradi = ++maxPoradi;
                                    pozPoli.nadrazenaPolozkaID = line.id;
                                }

                                if (GM.isGuidValid(hdrData.vzorID))
                                    for (ODokladPolozka pozPol : mapLines.values()) {
                                        if (GM.isGuidValid(pozPol.nadrazenaPolozkaID) && pozPol.nadrazenaPolozkaID.equalsIgnoreCase(line.id))
                                            pozPol.poradi = ++maxPoradi;
                                    }

                                orderChanged = true;
                            }

                            // A line with nothing entered, saved or expected leaves the document,
                            // except in type 12; otherwise it is recalculated before the header.
                            if (hdrData.typDokladu != 12 && line.mnozstvi == 0d && line.mnozstviUlozene == 0d && line.mnozstviVzor == 0d)
                                mapLines.remove(line.id);
                            else line.recalculate();

                            hdrData.recalculate(mapLines);

                            // Position sums are refreshed only when the stock uses positions.
                            if (CoApp.existSkPos(zasoba.skladID)) updateSkPosQty();
                            updateStatus();

                            String curFilterId = getSelFilterId();

                            // TmpTrn follows: a removed line loses its row, a new one is inserted,
                            // and for an existing line only the changed order, note or discount
                            // columns are updated.
                            if (hdrData.typDokladu != 12 && line.mnozstvi == 0d && line.mnozstviUlozene == 0d && line.mnozstviVzor == 0d)
                                DBase.db.execSQL(String.format("DELETE FROM TmpTrn WHERE Line='%s'", line.id));
                            else if (isNew || orderChanged || noteChanged || discChanged) {
                                if (isNew) line.saveToTempTable();
                                else {
                                    ContentValues cv = new ContentValues();
                                    if (orderChanged) cv.put("Poradi", Integer.valueOf(line.poradi));
                                    if (noteChanged) cv.put("Pozn", line.poznamka);
                                    if (discChanged) cv.put("Sleva", Double.valueOf(line.sleva));

                                    DBase.db.update("TmpTrn", cv, "Line=? AND Sklad=? AND Artikl=?",
                                            new String[]{line.id, line.skladID, line.artiklID});
                                }
                            }

                            // After a scan outside FILTER_DOC and FILTER_LAST the filter spinner
                            // is switched to FILTER_LAST.
                            if (scannedProd != null && !curFilterId.equalsIgnoreCase(ActProdSel.FILTER_DOC)
                                    && !curFilterId.equalsIgnoreCase(ActProdSel.FILTER_LAST)) {
                                // prepnout filtr na posledni polozky
                                for (int i = 0; i < spFilter.getCount(); i++)
                                    if (((SpinnerString) spFilter.getItemAtPosition(i)).value.equalsIgnoreCase(ActProdSel.FILTER_LAST)) {
                                        spFilter.setSelection(i);
                                        break;
                                    }

                            } else if (!curFilterId.equalsIgnoreCase(ActProdSel.FILTER_LAST)
                                    && (!curFilterId.equalsIgnoreCase(ActProdSel.FILTER_DIFF) || line.mnozstvi != line.mnozstviVzor)) {
                                // aktualizovat obsah seznamu
                                if (!isNew && (line.mnozstvi != 0d || line.mnozstviUlozene != 0d || GM.isGuidValid(line.polozkaVzorID))
                                        && (!orderChanged || !list.shownColumns.contains(R.string.labelPoradi))
                                        && (!noteChanged || !list.shownColumns.contains(R.string.labelDocPolNote))) {
                                    // An existing line that stays in the list needs a requery only
                                    // for a shown discount change; new or emptied lines and shown
                                    // order or note changes always requery, and FILTER_LAST, or
                                    // FILTER_DIFF with the line now matching, reloads through
                                    // onUpdateData(-1).
                                    if (discChanged && list.shownColumns.contains(R.string.labelDiscRate))
                                        list.getCursor().requery();
                                } else list.getCursor().requery();

                                list.getListView().invalidateViews();
                            } else onUpdateData(-1);

                            // After a scan under FILTER_DOC the saved line is selected, looking at
                            // the visible rows first.
                            if (scannedProd != null && curFilterId.equalsIgnoreCase(ActProdSel.FILTER_DOC)) {
                                // nastavit vyber na ulozenou polozku
                                Cursor cursor = list.getCursor();

                                ListView listView = list.getListView();

                                int firstVisible = listView.getFirstVisiblePosition(); // ziskat prvni zobrazenou pozici

                                // nejprve projit viditelne polozky, pokud neni nalezeno, tak pokracovat na ostatni
                                boolean chck = false;
                                if (firstVisible < cursor.getCount()) {
                                    int lastVisible = listView.getLastVisiblePosition();

                                    cursor.moveToPosition(firstVisible);
                                    while (!cursor.isAfterLast() && cursor.getPosition() <= lastVisible) {
                                        if (line.id.equalsIgnoreCase(DBase.getString(cursor, 1))) {
                                            listView.setSelection(cursor.getPosition());
                                            chck = true;
                                            break;
                                        }

                                        cursor.moveToNext();
                                    }
                                }

                                if (!chck)
                                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                                        if (line.id.equalsIgnoreCase(DBase.getString(cursor, 1))) {
                                            listView.setSelection(cursor.getPosition());
                                            break;
                                        }
                            }

                        } catch (Exception e) {
                            // A failure keeps the document open.
                            autoClose = false;
                            GM.ShowError(ActDocument.this, e, R.string.errDataUpdate);
                        } finally {
                            if (autoClose) checkAutoClose();
                        }
                    }
                };

                // zaporny stav zasoby
                if (numPad.artikl.typArtiklu != 1 && numPad.artikl.typArtiklu != 5
                        && !numPad.artikl.isSadaKomplet()
                        && zasoba.mnozstvi < 0d && !zasoba.vydejDoMinusu
                        && (hdrData.typSklPohybu == 1 || hdrData.typSklPohybu == 3)) {
                    // Issuing a plain article whose stock is already negative and not allowed
                    // below zero is refused before the numpad opens.
                    GM.ShowError(this, R.string.errStoreQtyNegative);
                    return;
                }
            }

            // detekce nove polozky
            ODokladPolozka docLine = GM.isGuidValid(ean) ? mapLines.get(ean) : null;

            // No existing line: type 15 and documents with cover limits cannot add one; otherwise
            // the numpad line is initialised from article, stock record and stock, with the
            // scanned unit.
            if (docLine == null) {
                if (hdrData.typDokladu == 15) {
                    GM.ShowInfo(this, R.string.errExpNewLine);
                    return;
                }
                if (GM.isGuidValid(hdrData.vzorID)
                        && (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne)) {
                    GM.ShowInfo(this, R.string.errDelivMax);
                    return;
                }
                if (GM.isGuidValid(hdrData.vzorKontrolaID)
                        && (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne)) {
                    GM.ShowInfo(this, R.string.errKontrolaMax);
                    return;
                }

                // nastavit parametry novemu dokl. radku
                numPad.docLine.init(hdrData, numPad.artikl, zasoba, stockID);

                if (artikl != null)
                    numPad.docLine.zadanaMJ = artikl.MJ;

            } else {
                // kopie existujici polozky
                numPad.initQty = docLine.mnozstvi;
                numPad.docLine.copyFrom(docLine);

                if (artikl != null && !numPad.docLine.zadanaMJ.equals(artikl.MJ))
                    numPad.docLine.zadanaMJ = artikl.MJ;

                // Only details holding a quantity or expected quantity go to the numpad, for the
                // line and its sublines; the OK listener compares against the same filtered list.
                ArrayList<ODokladPolozkaDetail> docDetails = mapLnDetail.get(docLine.id);
                if (docDetails != null) {
                    for (ODokladPolozkaDetail docDetail : docDetails) {
                        if (docDetail.mnozstvi == 0d && docDetail.mnozstviVzor == 0d) continue;
                        numPad.arrDocDetails.add(new ODokladPolozkaDetail(docDetail));
                    }
                }

                // kopie podpolozek
                if (numPad.docLine.hasSubLines())
                    for (ODokladPolozka docSubLineFrom : numPad.docLine.arrSubLines) {
                        if (mapLnDetail.containsKey(docSubLineFrom.id)) {
                            ArrayList<ODokladPolozkaDetail> subDetails = new ArrayList<ODokladPolozkaDetail>();
                            numPad.mapSubLnDetail.put(docSubLineFrom.id, subDetails);

                            for (ODokladPolozkaDetail docDetail : mapLnDetail.get(docSubLineFrom.id))
                                if (docDetail.mnozstvi != 0d || docDetail.mnozstviVzor != 0d)
                                    subDetails.add(new ODokladPolozkaDetail(docDetail));
                        }
                    }
            }

            // Detail editing is on when details were copied or, on writable documents, when the
            // line asks for it.
            numPad.bEditDetails = numPad.arrDocDetails.size() > 0;

            if (!bReadOnly && !numPad.bEditDetails)
                numPad.bEditDetails = numPad.docLine.isEditDetails(numPad.artikl, hdrData);

            // inventurni soupis s online kontrolou => automaticky vyplnit mnozstvi
            if (!bReadOnly && !numPad.bEditDetails
                    && hdrData.typDokladu == 14 && hdrData.kontrolaOnline
                    && numPad.docLine.mnozstvi == 0d)
                numPad.docLine.mnozstvi = numPad.docLine.mnozstviVzor;

            else if (!bReadOnly && !numPad.bEditDetails) {
                // Online type 14 checks prefill the expected quantity just above. With
                // predvyplnovatOcekMnozstvi an empty line takes mnozstviVzor, capped by free stock
                // for typSklPohybu 1 or 3 not allowed below zero, or for typSklPohybu 3 without
                // expectation the stock itself, never below 0.
                if (CoApp.predvyplnovatOcekMnozstvi && numPad.docLine.mnozstvi == 0d
                        && (numPad.docLine.mnozstviVzor > 0d || hdrData.typSklPohybu == 3)) {
                    // návrh množství
                    if (numPad.docLine.mnozstviVzor > 0d) {
                        numPad.docLine.mnozstvi = numPad.docLine.mnozstviVzor;

                        if ((hdrData.typSklPohybu == 1 || hdrData.typSklPohybu == 3)
                                && !zasoba.vydejDoMinusu && zasoba.mnozstvi < numPad.docLine.mnozstvi)
                            numPad.docLine.mnozstvi = (zasoba.mnozstvi < 0d ? 0d : zasoba.mnozstvi);

                    } else
                        // množství zůstatku zásoby
                        numPad.docLine.mnozstvi = (zasoba.mnozstvi < 0d ? 0d : zasoba.mnozstvi);

                } else if (docLine == null || artikl != null) {
                    // In special mode a scan whose (10) and (17) values differ from the line's
                    // adds to a line with the same bar code and values, or creates one, instead of
                    // changing the numpad line; AQty defaults to 1.
                    if (specialniRezim
                            && !TextUtils.isEmpty(numPad.docLine.value10)
                            && !TextUtils.isEmpty(numPad.docLine.value17)
                            && (!numPad.docLine.value10.equals(CoApp.ean.specialValue10)
                            || !numPad.docLine.value17.equals(CoApp.ean.specialValue17))) {
                        // vyhledat polozku se stejnym EAN a hodnotami (10) a (17)
                        ODokladPolozka existing = null;
                        for (Map.Entry<String, ODokladPolozka> entry : mapLines.entrySet())
                            if ((CoApp.ean.eanCode.equals(entry.getValue().getArtikl().BC) || alternativeCodesContainEan(CoApp.ean.eanCode, entry.getValue().getArtikl().arrAltBC))
                                    && entry.getValue().value10.equals(CoApp.ean.specialValue10)
                                    && entry.getValue().value17.equals(CoApp.ean.specialValue17)) {
                                existing = entry.getValue();
                                break;
                            }

                        if (AQty == 0d) AQty = 1d;

                        if (existing != null) {
                            // expirace dle GS1 (17) snizena o zaruku
                            GregorianCalendar dueDate = null;

                            if (CoApp.ean.specialValue17 != null && !TextUtils.isEmpty(CoApp.ean.specialValue17)) {
                                dueDate = new GregorianCalendar();
                                dueDate.set(Integer.parseInt(CoApp.ean.specialValue17.substring(0, 2)) + 2000, Integer.parseInt(CoApp.ean.specialValue17.substring(2, 4)) - 1, Integer.parseInt(CoApp.ean.specialValue17.substring(4, 6)));
                                dueDate.add(GregorianCalendar.MONTH, -existing.zarukaVzor);
                            }

                            // Expiry and the remaining template quantity are checked before the
                            // amount is added.
                            if (dueDate != null && dueDate.before(new GregorianCalendar())) {
                                GM.ShowInfo(this, R.string.errExpiration, null);

                            } else if (celkoveMnozstviRozdelenychPolozek(existing) + AQty > existing.mnozstviVzor
                                    && (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne))
                                GM.ShowInfo(this, getString(R.string.errDelivMaxLeft,
                                        String.valueOf((int) (existing.mnozstviVzor - celkoveMnozstviRozdelenychPolozek(existing)))), null);
                            else
                                existing.mnozstvi += AQty;

                        } else {
                            // nova polozka s hodnotami (10) a (17) ze skenu
                            ODokladPolozka editLine = numPad.docLine;

                            GregorianCalendar dueDate = null;

                            if (CoApp.ean.specialValue17 != null && !TextUtils.isEmpty(CoApp.ean.specialValue17)) {
                                dueDate = new GregorianCalendar();
                                dueDate.set(Integer.parseInt(CoApp.ean.specialValue17.substring(0, 2)) + 2000, Integer.parseInt(CoApp.ean.specialValue17.substring(2, 4)) - 1, Integer.parseInt(CoApp.ean.specialValue17.substring(4, 6)));
                                dueDate.add(GregorianCalendar.MONTH, -editLine.zarukaVzor);
                            }

                            if (dueDate != null && dueDate.before(new GregorianCalendar())) {
                                GM.ShowInfo(this, R.string.errExpiration, null);

                            } else if (celkoveMnozstviRozdelenychPolozek(editLine) + AQty > editLine.mnozstviVzor
                                    && (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne)) {
                                GM.ShowInfo(this, getString(R.string.errDelivMaxLeft,
                                        String.valueOf((int) (editLine.mnozstviVzor - celkoveMnozstviRozdelenychPolozek(editLine)))), null);

                            } else {
                                // The new line copies the numpad line with the scanned values and
                                // AQty, then gets a fresh ID, the next order number and a TmpTrn
                                // row.
                                ODokladPolozka ln = new ODokladPolozka();
                                try {
                                    ln.copyFromExceptValue10And17(editLine, CoApp.ean.specialValue10, CoApp.ean.specialValue17, AQty);
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }

                                ln.id = GM.newGuid();
                                ln.poradi = ++maxPoradi;

                                mapLines.put(ln.id, ln);

                                // zapis do pracovni tabulky
                                ln.saveToTempTable();
                            }
                        }

                        // prepocteni hlavicky
                        try {
                            // Header and list are refreshed at once, because this path changes
                            // mapLines directly.
                            hdrData.recalculate(mapLines, true, true);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }

                        // zobrazit
                        list.updateContent();
                        ((HeaderListCursorAdapter) list.getListView().getAdapter()).notifyDataSetChanged();

                    } else {
                        // Otherwise the scan adds AQty, or 1 when zero, to the numpad line.
                        numPad.docLine.mnozstvi += (AQty != 0d ? AQty : 1d);
                        if (specialniRezim) {
                            numPad.docLine.value10 = CoApp.ean.specialValue10;
                            numPad.docLine.value17 = CoApp.ean.specialValue17;
                        }
                    }
                }

                if (numPad.docLine.hasSubLines()) // aktualizace mnozstvi na podpolozkach
                    numPad.docLine.updateQtyOnSubLines(hdrData, numPad.mapSubLnDetail);
            }

            // Template lines of the same stock record still at zero become surplus targets for the
            // OK listener.
            if (GM.isGuidValid(hdrData.vzorID) && numPad.docLine.mnozstviVzor > 0d
                    && !numPad.docLine.hasSubLines()) {
                // seznam položek vzoru téže zásoby pro přebytečné množství
                for (ODokladPolozka poz : mapLines.values()) {
                    if (poz.mnozstviVzor > 0d && poz.mnozstvi == 0d
                            && poz.zasobaID.equalsIgnoreCase(zasoba.id) && !poz.id.equalsIgnoreCase(ean))
                        numPad.arrLnProPrebytecneMnozstvi.add(poz);
                }
            }

            // Default positions come from the per-stock settings and, for transfers, cfgSkPozTo.
            numPad.docLine.updateDefautlSkPoz(hdrData, mapCfgSkPoz, cfgSkPozTo);

            // Special mode confirms at once. Sets confirm on their own only on the quick-scan
            // settings; other scans confirm when quantities are scanner-only or
            // scanovatBezPotvrzovani is on and details are not needed; everything else shows the
            // numpad.
            if (specialniRezim) {
                // automatické potvrzení položky
                numPad.okListener.onClick(numPad, AlertDialog.BUTTON_POSITIVE);

            } else if (numPad.docLine.hasSubLines()) {
                boolean evSadaSubModif = false;
                for (ODokladPolozka sub : numPad.docLine.arrSubLines) {
                    if (sub.getArtikl().typEvidence != 0) {
                        evSadaSubModif = true;
                    }
                }

                if (!bReadOnly && artikl != null && CoApp.zadavatProduktyPouzeScannerem && CoApp.zadavatMnozstviPouzeScannerem
                        && !numPad.bEditDetails && !CoApp.podpolozkyPotvrzovatMnozstvi
                        && !CoApp.evidovatSkladPozice && !evSadaSubModif)
                    numPad.okListener.onClick(numPad, AlertDialog.BUTTON_POSITIVE);
                else
                    numPad.show();

            } else if (!bReadOnly && artikl != null && (CoApp.zadavatMnozstviPouzeScannerem || CoApp.scanovatBezPotvrzovani)
                    && !numPad.bEditDetails)
                numPad.okListener.onClick(numPad, AlertDialog.BUTTON_POSITIVE);

            else numPad.show();

            // predat GS1 kod numpadu (serie / expirace)
            if (artikl != null && artikl.typEvidence != 0 && CoApp.ean.isGSCode
                    && CoApp.ean.eanCode.equalsIgnoreCase(artikl.BC))
                numPad.onBarCode(CoApp.ean.eanOrgScanned);

        } catch (Exception e) {
            GM.ShowError(this, e, R.string.errDbRead);
        } finally {
            try {
                if (cur != null && !cur.isClosed()) cur.close();
            } catch (Exception ex) {
            }

            // Unless a no-edit dialog is up, edit or scan is re-enabled: with a dialog still
            // showing only scanning, and for the position dialog only when the target stock has
            // positions.
            if (!dlgNOEDITSCANShowing) {
                if (isSkPosView) {
                    if (dlgSkPosMove != null && dlgSkPosMove.isShowing()) {
                        if (hdrData.isPrevodka() && CoApp.existSkPos(hdrData.cilovySkladID))
                            enableSCANNER(true);
                    } else
                        enableEDIT(true);

                } else if (numPad != null && numPad.isShowing()) enableSCANNER(true);
                else enableEDIT(true);
            }
        }
    }

	//==================================================================================================
	// Implementace
	//==================================================================================================

	//--------------------------------------------------------------------------------------------------
	/**
	 * Sečte množství všech položek v mapě, které patří ke stejné položce vzoru jako daná položka
	 */
	public double celkoveMnozstviRozdelenychPolozek(ODokladPolozka item) {
		// Only top-level lines in mapLines are summed; lines of 3 and 2 on one template row give
		// 5.
		String polVzorID = item.polozkaVzorID;
		double mn = 0;

		for (Map.Entry<String, ODokladPolozka> e : mapLines.entrySet())
			if (e.getValue().polozkaVzorID.equals(polVzorID)) mn += e.getValue().mnozstvi;

		return mn;
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Kontrola, zda seznam alternativnich kodu obsahuje dany EAN kod
	 */
	public boolean alternativeCodesContainEan(String ean, List<OArtiklBC> alternativniBCList) {
		// Exact, case-sensitive match against each alternative bar code; an empty list gives
		// false.
		boolean bFound = false;
		for (OArtiklBC oArtiklBC : alternativniBCList) {
			if (oArtiklBC.carovyKod.equals(ean)) {
				bFound = true;
				break;
			}
		}

		return bFound;
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	protected void onOK() {
		// Editing stays disabled while the confirmation or save chain runs.
		if (!isEDITEnabled()) return;
		enableEDIT(false);

		// dopocitat items
		List<SpinnerString> vzorCelek = !TextUtils.isEmpty(hdrData.vzorID) && hdrData.vzorID.contains("|") ? new ArrayList<SpinnerString>() : null; // pomocne pole vzoru serazenych podle cisla dokladu
		// vzorCelek is built only when vzorID joins several templates with '|'.
		hdrData.pocetPolozek = 0;
		for (ODokladPolozka item : mapLines.values()) {
			// pocetPolozek counts lines with a quantity; type 12 counts every line.
			if (hdrData.typDokladu != 12 && item.mnozstvi == 0) continue;

			// doplnit pocet polozek
			hdrData.pocetPolozek++;

			if (vzorCelek != null) {
				boolean vzorNaDoplneni = true;
				// Template numbers are inserted in sorted order without duplicates, ignoring case:
				// with A and C present, B goes between them and a second C is skipped.
				for (int i = 0; i < vzorCelek.size(); i++) {
					if (vzorCelek.get(i).name.compareToIgnoreCase(item.vzorCisloDokladu) != 0) {
						if (vzorCelek.get(i).name.compareToIgnoreCase(item.vzorCisloDokladu) > 0) {
							vzorCelek.add(i, new SpinnerString(item.vzorCisloDokladu, item.vzorID));
						} else continue;
					}
					vzorNaDoplneni = false;
					break;
				}

				if (vzorNaDoplneni) vzorCelek.add(new SpinnerString(item.vzorCisloDokladu, item.vzorID));
			}
		}

		// doplnit vzorce do hlavicky, pokud je jich vic
		if ((vzorCelek != null) && (vzorCelek.size() > 0)) {
			// Their IDs, in number order and joined by '|', become the new vzorID when it changed;
			// the first template refreshes prijatyDoklad and param, and the name when only one
			// remains. Failures there are ignored.
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < vzorCelek.size(); i++) {
				if (sb.length() > 0) sb.append("|");
				sb.append(vzorCelek.get(i).value);
			}
			String newVzorCelek = sb.toString();
			if (!newVzorCelek.equalsIgnoreCase(hdrData.vzorID)) {
				hdrData.vzorID = newVzorCelek;
				try {
					OVzor vzor = new OVzor(vzorCelek.get(0).value);

					if (vzorCelek.size() == 1)
						hdrData.nazev = String.format("Vyřízení '%s - %s'", vzor.cisloDokladu, GM.substring(150, vzor.nazev));

					hdrData.prijatyDoklad = TextUtils.isEmpty(vzor.prijatyDoklad) ? vzor.cisloDokladu : vzor.prijatyDoklad;
					hdrData.param = vzor.param;
				} catch (Exception e) {
					// ne kriticke..nemame zadane info z hlavicek
				}
			}
		}

		// Saving is offered only for writable, modified documents that are valid or have counted
		// lines; a negative total or no counted lines stops with a message, and anything else
		// finishes with RESULT_CANCELED.
		if (!bReadOnly && (bModified && (hdrData.isValid() || hdrData.pocetPolozek != 0))) {
			// neni potvrzen a neco bylo zmeneno - potvrzovat

			if (hdrData.cenaCelkem < 0) {
				GM.ShowError(this, R.string.errSaveDocNegative);
				return;
			} else if (hdrData.pocetPolozek == 0) {
				GM.ShowError(this, R.string.errSaveDocWoItem);
				return;
			}

			// dialog potvrzeni ulozeni dokladu

			final View vContent = getLayoutInflater().inflate(R.layout.docconfirm, null);
			((TextView) vContent.findViewById(R.id.tvMsg)).setText(R.string.msgConfirmDoc);
			// The upload checkbox starts from CoApp.uploadOnSave, is hidden without online upload
			// and forced on with autoUpload; OK stores its value and starts step 1 of the save
			// chain.
			CheckBox c = (CheckBox) vContent.findViewById(R.id.chbUploadOnSave);
			c.setChecked(CoApp.uploadOnSave);
			if (!CoApp.enableOnLineUpload) c.setVisibility(View.GONE);
			else if (CoApp.autoUpload) {
				c.setEnabled(false);
				c.setChecked(true);
			}

			AlertDialog w = new ScannAlertDialog(this);
			w.setIcon(R.drawable.ic_dialog_question);
			w.setTitle(R.string.app_name);
			w.setCancelable(true);
			w.setView(vContent);

			//-- Handle button clicks ---
			w.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.labelCancel), (DialogInterface.OnClickListener) null);
			w.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.labelOk), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ClearDissmissOnDialogScanOK(dialog);
					CoApp.setUploadOnSave(((CheckBox) vContent.findViewById(R.id.chbUploadOnSave)).isChecked());
					onFinishAsynch(1);
				}
			});
			ShowDialogScanOK(w, enableEDITSCANOnDismiss);
		} else {
			setResult(RESULT_CANCELED, getIntent());
			finish();
		}
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Zkontroluje a zavre doklad, pokud uz je vse vykryto podle vzoru
	 */
	private boolean checkAutoClose() {
		// Closes only when an order has zavozZavritPoVykryti or type 15 has
		// expediceZavritPoVykryti, and every line's quantity equals mnozstviVzor; an empty
		// document passes. Editing is re-enabled first because onOK returns at once while editing
		// is disabled.
		if ((GM.isGuidValid(hdrData.vzorID) && CoApp.zavozZavritPoVykryti)
				|| (hdrData.typDokladu == 15 && CoApp.expediceZavritPoVykryti))
			for (ODokladPolozka item : mapLines.values()) {
				if (item.mnozstviVzor != item.mnozstvi) return false;
			}
		else return false;

		// uz zde dojde ke konci
		this.enableEDIT(true);
		this.onOK();
		return true;
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Nastavuje podpis
	 */
	private void editSignature(View.OnClickListener onScann) {
		// onScann continues the save chain when given; the header button passes null.
		ShowDialogScanOK(new DlgSignaturePad(this, hdrData.podpis, onScann));
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Otevre editaci hlavicky dokladu
	 */
	private void fillHeaderData() {
		try {
			// Two discount bases go to the header editor: for fixed-price or price-list-exempt
			// lines the quantity times the difference of the two getUnitPrice variants, for all
			// others quantity times getUnitPrice(false, false), each rounded to 2 places; 2 units
			// at 10.00 add 20.00 to slevaZakladOstatni.
			double slevaZakladFix = 0;
			double slevaZakladOstatni = 0;
			for (ODokladPolozka item : mapLines.values())
				if (item.pevnaCena || (item.polozkaCeniku.isValid() && item.polozkaCeniku.nepodlehaSleveDokladu)) // pevna cena - nepodleha sleve
					slevaZakladFix += GM.round(item.mnozstvi * (item.getUnitPrice(false, false) - item.getUnitPrice(false, true)), 2);
				else slevaZakladOstatni += GM.round(item.mnozstvi * item.getUnitPrice(false, false), 2);

			Intent i = new Intent(ActDocument.this, ActDocumentHdr.class);
			hdrData.toIntent(i);
			i.putExtra("readOnly", bReadOnly);
			i.putExtra("slevaZakladFix", slevaZakladFix);
			i.putExtra("slevaZakladOstatni", slevaZakladOstatni);
			// Request code 0 is handled in onActivityResult.
			startActivityForResult(i, 0);
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDataUpdate);
		}
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ((resultCode == RESULT_OK) && (data != null)) {
			switch (requestCode) {
				case 0:
					bModified = true;

					// Old values are kept to see what the header editor changed.
					long oldDatumSplatDod = hdrData.datumSplatDod.getTimeInMillis();
					double oldSleva = hdrData.sleva;
					String oldOdberatel = hdrData.odberatel.id;

					hdrData.fromIntent(data);

					// Posunout datum dodani polozek, ktere jsou pozdejsi nez nove datum nebo mely puvodni datum
					if ((hdrData.typDokladu == 1 || hdrData.typDokladu == 20) && (oldDatumSplatDod != hdrData.datumSplatDod.getTimeInMillis())) {
						// For types 1 and 20 a new due date moves line delivery dates later than
						// it or equal to the old one. Moving from day 10 to day 5, lines on 10 and
						// 8 become 5 and one on 3 stays; moving from 10 to 15, lines on 10 and 20
						// become 15 and one on 12 stays.
						long newDatumSplatDod = hdrData.datumSplatDod.getTimeInMillis();
						for (ODokladPolozka item : mapLines.values()) {
							long itemDatumSplatDod = item.datumDod.getTimeInMillis();
							if (itemDatumSplatDod > newDatumSplatDod || itemDatumSplatDod == oldDatumSplatDod)
								item.datumDod.setTimeInMillis(newDatumSplatDod);
						}
					}

					// On a customer change, non-fixed lines reload their default price for
					// typProdCen 0; otherwise, for types 13, 4 and 6 with
					// proZahraniciTypCenyPouzeZaklad, their typCeny becomes 2 when doZahranici is
					// true and 0 otherwise.
					boolean bHraniceProZahraniciPouzeZaklad = ((hdrData.typDokladu == 13 || hdrData.typDokladu == 4 || hdrData.typDokladu == 6) && CoApp.proZahraniciTypCenyPouzeZaklad);

					if ((!oldOdberatel.equalsIgnoreCase(hdrData.odberatel.id) && ((hdrData.typProdCen == 0) || (bHraniceProZahraniciPouzeZaklad)))
							|| (oldSleva != hdrData.sleva)) {
						try {
							if (!oldOdberatel.equalsIgnoreCase(hdrData.odberatel.id)) {
								// prepocitat ceny polozek pro noveho odberatele
								OArtikl odbAtr = new OArtikl();
								boolean bDoZahranici = hdrData.doZahranici();

								// seznam vsech polozek
								for (ODokladPolozka item : mapLines.values()) {
									// aktualizace cen
									if (!item.pevnaCena) {
										if (hdrData.typProdCen == 0) {
											odbAtr.load(item.artiklID);
											item.setDefaultPrice(hdrData, odbAtr.vychoziCena, odbAtr.typVychoziCeny);
										} else if (bHraniceProZahraniciPouzeZaklad)
											item.typCeny = bDoZahranici ? 2 : 0;
									}
								}
							}

							try {
								// The last recalculate argument is true only when the discount
								// changed.
								hdrData.recalculate(mapLines, true, oldSleva != hdrData.sleva);
							} catch (Exception e) {
								GM.ShowError(this, e, R.string.errDataUpdate);
							}

							updateStatus();
						} catch (Exception e) {
							GM.ShowError(this, e, R.string.errDataUpdate);
						}
					}
					break;
				case 1:
					// An added subline reaches the numpad only while it is showing.
					DlgNumpad v = numPad;
					if ((v != null) && v.isShowing()) {
						v.onAddSubLine(data.getStringExtra("artikl"), data.getStringExtra("stockID"));
					}
					break;
			}
		}
	}

	/**
	 * Runs the save chain as numbered steps. A step needing a dialog or callback breaks or
	 * returns, and the callback calls the next step; a step with nothing to do falls through to
	 * the next case. Steps: 1 coverage, 2 signature, 3 online check result or document number, 4
	 * variable symbol and packages, 5 save, 6 cash document, 7 upload, 8 print, 9 finish.
	 */
	private void onFinishAsynch(int step)
	{
		switch(step)
		{
		case 1:	//Kontrola vykryti
			// Exact-cover settings stop at the first differing line and name it. Otherwise a
			// differing line asks for confirmation in checks, type 15, or orders when the line is
			// empty; confirming continues at step 2.
			boolean bCheckExact = (GM.isGuidValid(hdrData.vzorID) && CoApp.zavozVykrytPresne) ||
								  (GM.isGuidValid(hdrData.vzorKontrolaID) && CoApp.kontrolaVykrytPresne) ||
								   (hdrData.typDokladu == 15 && CoApp.expediceVykrytPresne);
			boolean bAsk = false;
			
			if(GM.isGuidValid(hdrData.vzorID) || GM.isGuidValid(hdrData.vzorKontrolaID) || hdrData.typDokladu == 15)
			{
				for(ODokladPolozka polozka : mapLines.values())	
					if(polozka.mnozstviVzor != polozka.mnozstvi)
					{
						if(GM.isGuidValid(hdrData.vzorKontrolaID) || hdrData.typDokladu == 15 || polozka.mnozstvi == 0)
							bAsk = true;
						
						if(bCheckExact)
						{
							GM.ShowInfo(this, String.format("%s\n\n%s\n%s: %s / %s: %s", 
									getString(GM.isGuidValid(hdrData.vzorKontrolaID) ? R.string.errCheckExact : R.string.errDelivExact),
									new OArtikl(polozka.artiklID).nazev,
									getString(R.string.labelQty), GM.formatQty(polozka.mnozstvi),
									getString(R.string.labelExpQty), GM.formatQty(polozka.mnozstviVzor)));
							return;
						}
					}
			}
			
			if(bAsk)
			{
				GM.ShowQuestion(this, GM.isGuidValid(hdrData.vzorID) ? R.string.msgConfirmPartZavoz : R.string.msgConfirmPartExp, 
											new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														onFinishAsynch(2);
													}
												}, null);
				break;
			}
		case 2: // podpis
			// A menu that requires a signature opens the pad when none is stored, continuing at
			// step 3.
			if(hdrData.fromMenu.vyzadovatPodpis && hdrData.podpis.data == null)
			{
				editSignature(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onFinishAsynch(3);
					}
				});
				break;
			}
		case 3:	
			// Online type 14 checks ask for result, position and comment, prefilled from a stored
			// ONLINE: prefix and the tagged text after it, and continue at step 5, skipping number
			// and packages.
			if(hdrData.typDokladu == 14 && hdrData.kontrolaOnline)
			{
				View view = getLayoutInflater().inflate(R.layout.kontroladata, null);
				RadioButton rbResultOK = (RadioButton)view.findViewById(R.id.rbResultOK);
				EditText etPosition =(EditText)view.findViewById(R.id.etPosition);
				EditText etComment 	=(EditText)view.findViewById(R.id.etComment);
					
				if(hdrData.poznamka.startsWith("ONLINE:"))
				{
					if(hdrData.poznamka.length() > 7 && hdrData.poznamka.charAt(7) == '1')
						rbResultOK.setChecked(true);
					else
						((RadioButton)view.findViewById(R.id.rbResultNOK)).setChecked(true);
					
					if(hdrData.poznamka.length() > 9)
					{
						String str = hdrData.poznamka.substring(9);
						etPosition.setText(GM.getXmlValue(str, "position"));
						etComment.setText(GM.getXmlValue(str, "comment"));
					}
				}
				else
					rbResultOK.setChecked(true);						

				ScannAlertDialog dlg = new ScannAlertDialog(this);												
				dlg.setIcon(R.drawable.ic_dialog_question);
				dlg.setTitle(String.format("%s - %s", CoApp.getDocName(hdrData.typDokladu), hdrData.cisloDokladu));
				dlg.setCancelable(true);
				dlg.setView(view);
				dlg.setButton(ScannAlertDialog.BUTTON_NEGATIVE, getText(R.string.labelCancel), (DialogInterface.OnClickListener)null);
				dlg.setButton(ScannAlertDialog.BUTTON_POSITIVE, getText(R.string.labelOk), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// poznamka becomes ONLINE:, a result digit, a colon and the two tagged
							// values; the prefill above reads the digit at index 7 and the tags
							// from index 9.
							hdrData.poznamka = String.format("ONLINE:%s:<position>%s</position><comment>%s</comment>", 
								rbResultOK.isChecked() ? "1" : "0",
								etPosition.getText().toString(),
								etComment.getText().toString());
				
							onFinishAsynch(5);
						}
					});
				ShowDialogScanOK(dlg);
				break;
			}
			
			// A header that is not valid and has no number gets one from its number series, with
			// the series data, then step 4.
			if(!hdrData.isValid() && TextUtils.isEmpty(hdrData.cisloDokladu))
			{
				hdrData.ciselnaRada.createDocNo(this, hdrData.typDokladu, new OCiselnaRada.CreateDocNoListener()
				{
					@Override
					public void onCreated(String docNo)
					{
						hdrData.cisloDokladu = docNo;
						hdrData.ciselnaRadaS5ID = hdrData.ciselnaRada.radaS5ID;
						hdrData.cisloRadyS5 = hdrData.ciselnaRada.cislo;
						onFinishAsynch(4);
					}
				});
				break;
			}
		case 4:	// variabilni symbol z cisla dokladu			
			// Such a header without a variable symbol takes the document number when its type uses
			// one.
			if(!hdrData.isValid() && TextUtils.isEmpty(hdrData.variabilniSymbol) && hdrData.dokladSVarSymbolem())
				hdrData.setVarSym(hdrData.cisloDokladu);
			
			// When the menu prints packages, a new document or one without packages opens the
			// package dialog with the total weight, quantity times unit weight rounded to 4
			// places, so 3 x 0.5 + 2 x 1.25 = 4; a country code that is not valid only asks to go
			// on without packages. Confirming continues at step 5.
			if(hdrData.fromMenu.tisknoutBaliky && (!hdrData.isValid() || arrPack.size() == 0))
			{
				SingleAddress spec = hdrData.getDodAddr();
				if(!spec.kodStatu.isValid())
					GM.ShowQuestion(this, String.format("%s\n(%s)", getString(R.string.msgConfirmNoPackISO), spec.kodStatu.ISO2), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							onFinishAsynch(5);
						}
					}, null); 
				else
				{
	                GM.FinishListener fl = new GM.FinishListener()
	                									{
															@Override
															public void onFinished(boolean bResult)
															{
																if(bResult)
																	onFinishAsynch(5);
																else
																	GM.ShowQuestion(ActDocument.this, R.string.msgConfirmNoPack, new DialogInterface.OnClickListener()
																							{
																								@Override
																								public void onClick(DialogInterface dialog, int which)
																								{
																									onFinishAsynch(5);
																								}
																							}, null);
																
															}					
	                
	            									};
				
	                double dMashaCelkem = 0;
		    		for(ODokladPolozka polozka : mapLines.values())
		    			dMashaCelkem += polozka.mnozstvi * polozka.hmotnostJednotkova;
	                
                    new DlgPackageData(this, hdrData, arrPack, GM.round(dMashaCelkem, 4), fl, getIntent().getStringExtra("VzorTextOknoBaleni")).show();
				}
				return;
			}												
		case 5:	// ulozeni headeru dokladu
			// storeID(true) runs on every object before the transaction, and storeID(false)
			// restores them all if saving fails.
			hdrData.storeID(true);
			
			String prevEETUctenkaID = hdrData.EETUctenkaID;
									
			for(ODokladPolozkaDPH dph : hdrData.arrDPH)
				dph.storeID(true);
			
			for(ODokladPolozka polozka : mapLines.values()) 
			{
				polozka.storeID(true);
				if(polozka.arrSubLines != null)
					for(ODokladPolozka lnSub : polozka.arrSubLines)
						lnSub.storeID(true);
			}
			
			for(ArrayList<ODokladPolozkaDetail> arrDet : mapLnDetail.values())
				for(ODokladPolozkaDetail det : arrDet)
					det.storeID(true);
			
			for(ODokladBalik bale : arrPack)
			{
				bale.storeID(true);
				if(bale.mapDetails != null)
					for(ODokladBalikDetail det : bale.mapDetails.values())
						det.storeID(true);
			}
			
			OEETUctenka eetUctenka = null;
			boolean bSaved = false;
			
			try
			{
				// bNew is read before hdrData.save; for a new document saved quantities are zeroed
				// before lines and details are saved.
				boolean bNew = !hdrData.isValid();
				
				DBase.db.beginTransaction();
				
					// An EET receipt is created for type 11, or types 2 and 3 whose payment method
					// records sales, when the EET place is valid, the currency is not foreign and
					// no receipt ID is set yet.
					if(CoApp.EETProdMisto.isValid() && !GM.isGuidValid(hdrData.EETUctenkaID) && !hdrData.vCiziMene() &&
						(
							hdrData.typDokladu == 11 || 
							((hdrData.typDokladu == 2 || hdrData.typDokladu == 3) && (new OZpusobPlatby(hdrData.zpusobPlatbyID)).EETEvidovatTrzbu)))
					{		
						eetUctenka = new OEETUctenka();
						eetUctenka.fillData(CoApp.EETProdMisto, hdrData);
						
						eetUctenka.save();									
						hdrData.EETUctenkaID = eetUctenka.id;
					}
					
					hdrData.save();
					
					boolean bHasDetails;
					OArtikl artikl = new OArtikl();								
					
					for(ODokladPolozka polozka : mapLines.values()) 
					{								
						if(bNew) polozka.mnozstviUlozene = 0;
						polozka.save(hdrData);
						
						ArrayList<ODokladPolozkaDetail> arrDet = mapLnDetail.get(polozka.id);		
						if(arrDet != null)
							for(ODokladPolozkaDetail det : arrDet)
							{
								if(bNew) det.mnozstviUlozene = 0;
								det.save(hdrData, polozka);
							}
						
						try
						{
							artikl.load(polozka.artiklID);
						}
						catch(Exception e)
						{
							artikl.reset();
						}
						
						// Lines needing details must have some, and their sum must equal the line
						// quantity at 4 places; 5.0 against 2.5 and 2.4 stops with a message. The
						// return still runs the finally, which ends the transaction without
						// success so nothing is committed, and restores the IDs.
						bHasDetails = polozka.vyzadujeDetaily(hdrData, artikl); 
						
						if(bHasDetails)
						{
							if(arrDet == null || arrDet.size() == 0)
							{
								GM.ShowInfo(this, String.format("Internal ERROR:\nPoložka č.%d (%s) nemá detaily/pozice", polozka.poradi, artikl.nazev));
								return;
							}
							
							double dSumDetMasha = 0;
							
							for(ODokladPolozkaDetail det : arrDet)
								dSumDetMasha += det.mnozstvi;

							if(GM.round(polozka.mnozstvi, 4) != GM.round(dSumDetMasha, 4))
							{
								GM.ShowInfo(this, String.format("Internal ERROR:\nMnožství položky č.%d (%s) neodpovídá součtu detailů/pozic\nPoložka: %s\nDetaily: %s",
																			polozka.poradi, artikl.nazev,
																			GM.formatQty(polozka.mnozstvi, 4),
																			GM.formatQty(dSumDetMasha, 4)));
								return;
							}
						}
						
						// Sublines are saved with their parent ID set to this line; deleted
						// sublines are saved with zero quantity and zero details.
						for(ODokladPolozka lnSub : polozka.arrSubLines)
						{
							lnSub.nadrazenaPolozkaID = polozka.id;
							lnSub.save(hdrData);
																	
							ArrayList<ODokladPolozkaDetail> arrSubDet = mapLnDetail.get(lnSub.id);		
							if(arrSubDet != null)
								for(ODokladPolozkaDetail det : arrSubDet)
								{
									if(bNew) det.mnozstviUlozene = 0;
									det.save(hdrData, lnSub);
								}
						}		

						for(ODokladPolozka lnSub : polozka.arrSubLinesDeleted)
						{
							lnSub.mnozstvi = 0;										
							lnSub.save(hdrData);																				
							ArrayList<ODokladPolozkaDetail> arrSubDet = mapLnDetail.get(lnSub.id);		
							if(arrSubDet != null)
								for(ODokladPolozkaDetail det : arrSubDet)
								{
									det.mnozstvi = 0;
									det.save(hdrData, lnSub);
								}
						}	
					}
					
					// Each template's PocetPolozekProVykryti is recounted from its rows with
					// positive quantity.
					if(GM.isGuidValid(hdrData.vzorID))
						for(String vzorID : OVzor.getArrVzorID(hdrData.vzorID)) 
							DBase.db.execSQL(String.format("UPDATE Vzor SET PocetPolozekProVykryti=(SELECT COUNT(*) FROM VzorPolozka WHERE Vzor = '%s' AND Mnozstvi > 0) WHERE ID = '%s'", vzorID, vzorID));
					
					for(ODokladBalik bale : arrPack)
						bale.save(hdrData);																		
					
				DBase.db.setTransactionSuccessful();
				bSaved = true;
			}
			catch(Exception e)
			{
				GM.ShowError(this, e, R.string.errDocSave);
				return;
			}
			finally
			{
				try
				{
					if(DBase.db.inTransaction())
						DBase.db.endTransaction();
				}
				catch(Exception e2) {}
				
				// pri neulozeni vratit ID do puvodniho stavu
				if(!bSaved)
				{
					hdrData.storeID(false);
					hdrData.EETUctenkaID = prevEETUctenkaID;
					
					for(ODokladPolozkaDPH dph : hdrData.arrDPH)
						dph.storeID(false);

					for(ODokladPolozka polozka : mapLines.values()) 
					{
						polozka.storeID(false);
						if(polozka.arrSubLines != null)
							for(ODokladPolozka lnSub : polozka.arrSubLines)
								lnSub.storeID(false);
					}
					
					for(ArrayList<ODokladPolozkaDetail> arrDet : mapLnDetail.values())
						for(ODokladPolozkaDetail det : arrDet)
							det.storeID(false);
						
					for(ODokladBalik bale : arrPack)
					{
						bale.storeID(false);
						if(bale.mapDetails != null)
							for(ODokladBalikDetail det : bale.mapDetails.values())
								det.storeID(false);
					}
				}
			}
				
			// After a successful save the saved quantities equal the current ones, which the stock
			// checks in onEdit use.
			for(ODokladPolozka polozka : mapLines.values())
				polozka.mnozstviUlozene = polozka.mnozstvi;
			
			// In EET mode 0 the receipt is sent now and saved again whatever the result, then step
			// 6 follows.
			if(eetUctenka != null && CoApp.EETProdMisto.rezimTrzby == 0)
			{
				final OEETUctenka uctenka = eetUctenka;
					
				CoCommunication.EETOdeslatTrzbu(this, eetUctenka, CoApp.EETProdMisto, false, CoApp.EETUrl, 
												new CoCommunication.CommResultListener()
												{
													@Override
													public void onResult(boolean bSuccess, Bundle params)
													{																	
														try
														{
															uctenka.save();											
														}
														catch(Exception e){}												
														
														onFinishAsynch(6);
													}
												});	
				return;
			}
		case 6:
			// A cash payment for types 2 or 3 with a non-zero total opens ActDocCash with the
			// first menu of TypMenu 1 and document type 9 or 10; a read error is shown and
			// continues at step 7 on dismiss.
			if((hdrData.typDokladu == 2 || hdrData.typDokladu == 3) && hdrData.cenaCelkem != 0)
			{
				Cursor cur = null;
				
				try
				{
					OZpusobPlatby zp = new OZpusobPlatby(hdrData.zpusobPlatbyID);
					if(zp.hotovostniPlatba)
					{
						String fromMenu = String.format("SELECT M.ID FROM Menu AS M INNER JOIN CiselnaRada AS CR ON (CR.ID = M.CiselnaRada) " +
														 "WHERE M.TypMenu = %d AND M.TypDokladu = %d",
														 1, (hdrData.typDokladu == 2) ? 9 : 10);

						cur = DBase.db.rawQuery(fromMenu, null);
						if(cur.moveToFirst())
						{
							Intent i = new Intent(getApplicationContext(), ActDocCash.class);
							i.putExtra("docID", hdrData.id);
							i.putExtra("fromMenu", DBase.getString(cur, 0));
				   			startActivity(i);
						}
					}									
				}
				catch(Exception e2)
				{
					GM.ShowError(this, e2, R.string.errDbRead, new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							onFinishAsynch(7);
						}
					});
					return;
				}
				finally
				{
					try
					{
						if(cur != null && !cur.isClosed())
							cur.close();
					}
					catch(Exception e){}
				}
			}	
											
		case 7:	//UPLOAD
			// Upload runs when enabled and chosen; step 8 follows whatever its result.
			if(CoApp.enableOnLineUpload && CoApp.uploadOnSave)
			{
				CoCommunication.uploadDocument(this, hdrData.typDokladu, hdrData.id,	
					new CoCommunication.CommResultListener()
					{
						@Override
						public void onResult(boolean bSuccess, Bundle params) {
							onFinishAsynch(8);
						}
					});
				break;
			}
		case 8:
			// Printing is attempted for every saved document, then step 9 finishes through the
			// base class.
			CoPrint.tryPrintDoc(this, hdrData.typDokladu, hdrData.id, new GM.FinishListener()
			{
				@Override
				public void onFinished(boolean bResult)
				{
					onFinishAsynch(9);
				}				        				
			});
			break;
		case 9:	
			super.onOK();
			break;
		}
	}

    // Rethrows any Throwable without requiring a checked-exception declaration.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T { throw (T)t; }


}	// END ActDocument
