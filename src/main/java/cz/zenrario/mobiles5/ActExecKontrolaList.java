/*
 * Lists rows of the VzorKontrola table, joined with Firma, in a header list, and opens the chosen
 * row in ActDocument. onCreate sets up the available and default columns, the document-type
 * spinner and the "include done" checkbox. Changing either control calls onUpdateData, which
 * builds the SQL from the shown columns and the active filters, fills the count and price totals,
 * swaps the list cursor and refreshes mapDone; onGetColor reads mapDone to highlight rows. A row
 * can be opened from its context menu or by scanning its number. When the menu prefix contains
 * "online", a button instead downloads a record by number through CoCommunication before opening
 * it.
 */
package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the data, value and colour callback for its own HeaderList, and as the item-click
 * listener that turns a tap into a context menu.
 */
public class ActExecKontrolaList extends HeaderActivity implements OnHeaderListUpdateDataListener, OnHeaderListGetValueListener, OnHeaderListGetColorListener, OnItemClickListener {

	/**
	 * Value of the spinner's "all" entry; onUpdateData adds no TypDokladu condition when this
	 * entry is selected.
	 */
	static final int FILTER_ALL		= -1000;
	
	private HeaderList		list		= null;
	private Spinner			spDocType	= null;
	private CheckBox		chbInclDone	= null;
    private TextView        tvDocCnt    = null;
    private TextView        tvNetPrice  = null;
    private TextView        tvTotPrice  = null;
    /**
     * Assigned only in online mode, so vyridit and onActivityResult use "btnOnline != null" as the
     * online flag.
     */
    private Button          btnOnline   = null;

	/**
	 * Menu definition loaded from the intent extra: nazev becomes the title, vzorPrefix picks
	 * online mode or the number-prefix filter, and id is passed on to ActDocument.
	 */
	private OMenu fromMenu = new OMenu();
	
	/**
	 * onPause compares the checkbox with this value, so the preference is written only when the
	 * user changed it.
	 */
	private boolean iniInclDone = true;										// nastaveni pri startu

	/**
	 * IDs of VzorKontrola rows referenced by any Doklad.KontrolujeVzor; filled only while done
	 * rows are included, and never cleared, so entries persist across refreshes.
	 */
	private HashMap<String, Integer> mapDone = new HashMap<String,Integer>();
	
	/**
	 * The dialog and its edit field are built once in downloadOnline and reused; onBarCode feeds
	 * scans into them while the dialog is showing.
	 */
	private AlertDialog	dlgBC	= null;
	private EditText	etEditValue	= null;
	
	private OnItemSelectedListener	onSelDocType	= new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			SpinnerInt it = (SpinnerInt)parent.getItemAtPosition(pos);
			// Every spinner selection reloads the list; a null item is ignored.
			if (it != null) onUpdateData(-1);
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Skips the preference write when the checkbox state is unchanged since start or since the
		// last save.
		if (iniInclDone != chbInclDone.isChecked()) {
			iniInclDone = chbInclDone.isChecked();
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("list_inclDone", iniInclDone).commit();
		}
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every query below uses DBase.db, so the activity finishes at once when the database is
		// closed.
		if (!DBase.isOpen()) {
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}
		
		setContent(R.layout.execkontrolalist, R.string.cmdTrnCheck);
		fromMenu.reset();
		
		// A menu definition that fails to load finishes the activity rather than running with the
		// reset defaults.
		if (getIntent().hasExtra("fromMenu")) {
			try {
				fromMenu.load(getIntent().getStringExtra("fromMenu"));
			} catch (Exception e) {
				GM.ShowErrorAndFinish(this, e, R.string.errDbRead);
				return;
			}
			setTitle(fromMenu.nazev);
		}
		enableKbScanner = true;

		// Defaults to false when the preference is absent, replacing the field initializer.
		iniInclDone = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("list_inclDone", false);
							
		list = (HeaderList)findViewById(R.id.hdrList);
		ColumnMapping cmDokladCislo = new ColumnMapping("Cislo", 0, R.string.labelDocNo);
		ColumnMapping cmVarSym = new ColumnMapping("VariabilniSymbol", 0, R.string.labelVarSym);
		// Has an empty database name; its text is produced in onGetValue from TypDokladu.
		ColumnMapping cmDokladTyp = new ColumnMapping("", 1, R.string.labelType);
		ColumnMapping cmDokladKoncept = new ColumnMapping("Koncept", 4, R.string.labelKoncept);
		ColumnMapping cmDokladDatVyst = new ColumnMapping("DatumVytvoreni", 3, R.string.labelDtCreate);
		ColumnMapping cmDokladCenaZaklad = new ColumnMapping("CenaZaklad", 2, R.string.labelNetPrice);
		ColumnMapping cmDokladCenaCelkem = new ColumnMapping("CenaCelkem", 2, R.string.labelTotPrice);
		ColumnMapping cmDokladPartnerNazev = new ColumnMapping("ProvNazev", 0, R.string.labelProvName);
		ColumnMapping cmDokladPartnerUlice = new ColumnMapping("ProvUlice", 0, R.string.labelProvStreet);
		ColumnMapping cmDokladPartnerMisto = new ColumnMapping("ProvMisto", 0, R.string.labelProvCity);
		list.availColumns.add(cmDokladCislo);
		list.availColumns.add(cmVarSym);
		list.availColumns.add(cmDokladTyp);
		list.availColumns.add(cmDokladKoncept);
		list.availColumns.add(new ColumnMapping("DokladNazev", 0, R.string.labelName));
		list.availColumns.add(new ColumnMapping("Poznamka", 0, R.string.labelNote));
		list.availColumns.add(cmDokladDatVyst);
		list.availColumns.add(cmDokladCenaCelkem);
		list.availColumns.add(cmDokladCenaZaklad);
		list.availColumns.add(new ColumnMapping("KodMeny", 0, R.string.labelCurrency));
		list.availColumns.add(new ColumnMapping("KodAdresy", 0, R.string.labelCode));
		list.availColumns.add(new ColumnMapping("NazevAdresy", 0, R.string.labelAddrName));
		list.availColumns.add(cmDokladPartnerNazev);
		list.availColumns.add(cmDokladPartnerUlice);
		list.availColumns.add(cmDokladPartnerMisto);
		list.availColumns.add(new ColumnMapping("ProvPsc", 0, R.string.labelProvZip));
		list.availColumns.add(new ColumnMapping("ProvStat", 0, R.string.labelProvState));
		list.availColumns.add(new ColumnMapping("FaktNazev", 0, R.string.labelFaktName));
		list.availColumns.add(new ColumnMapping("FaktMisto", 0, R.string.labelFaktCity));
		list.availColumns.add(new ColumnMapping("FaktUlice", 0, R.string.labelFaktStreet));
		list.availColumns.add(new ColumnMapping("FaktPsc", 0, R.string.labelFaktZip));
		list.availColumns.add(new ColumnMapping("FaktStat", 0, R.string.labelFaktState));
		list.availColumns.add(new ColumnMapping("ObchNazev", 0, R.string.labelObchName));
		list.availColumns.add(new ColumnMapping("ObchMisto", 0, R.string.labelObchCity));
		list.availColumns.add(new ColumnMapping("ObchUlice", 0, R.string.labelObchStreet));
		list.availColumns.add(new ColumnMapping("ObchPsc", 0, R.string.labelObchZip));
		list.availColumns.add(new ColumnMapping("ObchStat", 0, R.string.labelObchState));
		list.availColumns.add(new ColumnMapping("ICO", 0, R.string.labelICO));
		list.availColumns.add(new ColumnMapping("DIC", 0, R.string.labelDIC));
		
		list.defaultColumns.add(new Column(cmDokladCislo
					, -2, 3
					, 20, 0
					, new Row(new Column(cmDokladTyp
									, -2, 51
									, 12, 0))));

		list.defaultColumns.add(new Column(cmDokladDatVyst
				, 100, 5
				, 20, 0
				, new Row(new Column(cmDokladCenaCelkem
									, 100, 5
									, 20, 0))
				, new Row(new Column(cmDokladKoncept
									, -2, 49
									, 12, 0))));
		
		list.defaultColumns.add(new Column(cmDokladPartnerNazev
									, 100, 5
									, 16, 0
									, new Row(new Column(cmDokladPartnerUlice
													, 100, 5
													, 12, 0))
									, new Row(new Column(cmDokladPartnerMisto
													, 100, 5
													, 12, 0))));

		
		// Called only after availColumns and defaultColumns are filled.
		list.init();
		
		tvDocCnt = (TextView)findViewById(R.id.tvDocCnt);
		tvNetPrice = (TextView)findViewById(R.id.tvNetPrice);
		tvTotPrice = (TextView)findViewById(R.id.tvTotPrice);
	
		chbInclDone = (CheckBox)findViewById(R.id.chbInclDone);
		chbInclDone.setChecked(iniInclDone);
		chbInclDone.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				onUpdateData(-1);
			}
		});

		
		// "All" comes first, followed by each distinct TypDokladu in ascending order; for example,
		// stored types 3 and 7 give three entries.
		ArrayList<SpinnerInt> docTypes = new ArrayList<SpinnerInt>();
		docTypes.add(new SpinnerInt(getString(R.string.filterAll), FILTER_ALL));
		Cursor cursor = null;
		try {
			String sql = String.format("SELECT DISTINCT TypDokladu FROM VzorKontrola ORDER BY TypDokladu");
			cursor = DBase.db.rawQuery(sql, null);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				int docType = DBase.getInt(cursor, 0);
				String docName = CoApp.getDocName(docType);
				docTypes.add(new SpinnerInt(docName, docType));
			}
		} catch (Exception e) {
			GM.ShowErrorAndFinish(this, e, R.string.errDbRead);
			return;
		} finally {
			// Closes the cursor even when reading fails and the activity is finishing.
			if (cursor != null) try { if (!cursor.isClosed()) cursor.close(); } catch (Exception e) {}
		}

		ArrayAdapter<SpinnerInt> spAdapter = new ArrayAdapter<SpinnerInt>(this, R.layout.rowspinner, docTypes);
		spAdapter.setNotifyOnChange(false);
		spAdapter.setDropDownViewResource(R.layout.rowspinner);			

		spDocType = (Spinner)findViewById(R.id.spDocType);
		spDocType.setEnabled(!bReadOnly);
		spDocType.setAdapter(spAdapter);
		spDocType.setOnItemSelectedListener(onSelDocType);
		// Selecting the first entry fires onSelDocType, which performs the initial load.
		if (docTypes.size() > 0) spDocType.setSelection(0);
		else onUpdateData(-1);

		// "online" anywhere in the prefix, in any case, switches the screen to download mode and
		// hides the prefix filter in onUpdateData.
		if (fromMenu.vzorPrefix.toLowerCase().contains("online")) {
			btnOnline = (Button)findViewById(R.id.btnOnline);
			btnOnline.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					downloadOnline();
				}
			});
		} else {
			findViewById(R.id.btnOnline).setVisibility(View.GONE);
		}
		
	}
	
	@Override 
	public void onItemClick(AdapterView<?> aView, View view, int pos, long id) {
		// A tap does not open the row directly; it shows the same context menu as a long press.
		list.getListView().showContextMenuForChild(view);
	}

	@Override 
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.checklist, menu);
	}
	
	@Override 
	public boolean onContextItemSelected(MenuItem menuItem) {
		try {
			AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo)menuItem.getMenuInfo();
			// Positions outside the list fall through to the superclass handler.
			if (menuInfo.position >= 0 && menuInfo.position < list.getListView().getCount()) {
				Cursor cursor = list.getCursor(menuInfo.position);
				if (cursor == null) return false;
				// ID comes from the D.ID column of the query built in onUpdateData.
				String docID = DBase.getString(cursor, "ID");
				switch (menuItem.getItemId()) {
				case R.id.mnuEdit:
					vyridit(docID);
					break;
				case R.id.mnuPrint:
					CoPrint.printTrnDoc(this, docID, false, null);
					break;
				default:
					GM.ShowInfo(this, R.string.msgActionNotImplemented);
					break;
				}
				return true;
			}
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDbRead);
			return false;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.listoption, menu);
		// Iterates backwards because each removal shifts the later indices; only mnuSetupHdr is
		// kept.
		for (int i = menu.size() - 1; i >= 0; i--) {
			MenuItem mnuItem = menu.getItem(i);
			if (mnuItem.getItemId() == R.id.mnuSetupHdr) continue;
			menu.removeItem(mnuItem.getItemId());
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.mnuSetupHdr:
			list.setupHeader();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onBarCode(String code) {
		// While the number dialog is open, a scan fills the field and presses OK, so the scan
		// downloads instead of searching locally.
		if (etEditValue != null && dlgBC != null && dlgBC.isShowing()) {
			etEditValue.setText(code);
			dlgBC.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			return;
		}

		Cursor cursor = null;
		try {
			// The code is passed to LIKE without wildcards, so it matches a whole number,
			// case-insensitively for ASCII in SQLite, and any % or _ in the scan act as wildcards;
			// only the first match is opened.
			String sql = "SELECT ID FROM VzorKontrola WHERE Cislo LIKE ?";
			cursor = DBase.db.rawQuery(sql, new String[] { code });
			if (cursor.moveToFirst()) {
				vyridit(DBase.getString(cursor, "ID"));
			} else {
				GM.ShowError(this, String.format("%s\n(%s)", getString(R.string.errDocNotFound), code));
			}
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDbRead);
		} finally {
			// The scanner is turned back on unless the no-edit scan dialog is showing.
			try { if (cursor != null && !cursor.isClosed()) cursor.close(); } catch (Exception e) {} finally { if (dlgNOEDITSCANShowing == false) enableSCANNER(true); }
		}
	}
	
	private void downloadOnline() {

		if (dlgBC == null) {
			if (etEditValue == null) {
				etEditValue = new EditText(this);
				etEditValue.setMaxLines(1);
				etEditValue.setInputType(InputType.TYPE_CLASS_TEXT);
			}
			// The OK button gets a null listener here, and a real one is set after show(), because
			// the button exists only once the dialog is shown and a direct listener keeps the
			// dialog open on empty input.
			dlgBC = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_edit)
									.setCancelable(true)
									.setView(etEditValue)
									.setPositiveButton(R.string.labelOk, null)
									.setNegativeButton(R.string.labelCancel, null)
									.create();
		}
		
		// The field is cleared on each open, so an earlier number is not resent.
		etEditValue.setText("");
		dlgBC.setTitle(R.string.labelDocNo);
		dlgBC.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dlgBC.show();
		Button btn = dlgBC.getButton(DialogInterface.BUTTON_POSITIVE); 
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String text = etEditValue.getText().toString().trim();
				if (!TextUtils.isEmpty(text)) {
					dlgBC.dismiss();
					// On success the returned docID is opened with the online flag forced on,
					// whatever btnOnline says.
					CoCommunication.downloadKontrola(ActExecKontrolaList.this, text, new CoCommunication.CommResultListener() {
						@Override
						public void onResult(boolean isOK, Bundle data) {
							if (isOK && data != null) vyridit(data.getString("docID"), true);
						}
					});
				} else {
					GM.ShowError(ActExecKontrolaList.this, R.string.errEnterDocNo);
				}
			}
		});
	}

	private void vyridit(String idDoc) {
		// The online flag follows the screen mode.
		vyridit(idDoc, btnOnline != null);
	}
	
	private void vyridit(String idDoc, boolean isOnline) {
		// Edit stays disabled until onActivityResult, so repeated taps or scans cannot start a
		// second ActDocument.
		if (!isEDITEnabled()) return;
		enableEDIT(false);
		Intent intent = new Intent(getApplicationContext(), ActDocument.class);
		intent.putExtra("checkID", idDoc);
		intent.putExtra("fromMenu", fromMenu.id);
		if (isOnline) intent.putExtra("online", 1);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads on RESULT_OK, and in online mode after any result; editing is re-enabled in both
		// cases.
		if (resultCode == RESULT_OK || btnOnline != null) onUpdateData(-1);
		enableEDIT(true);
	}	

	@Override
	public void onUpdateData(int ranges) {
		SpinnerInt docType = null;
		Cursor cursor = null;
		try {
			if (spDocType != null) docType = (SpinnerInt)spDocType.getSelectedItem();
		
			StringBuilder columns = new StringBuilder();
			ArrayList<ColumnMapping> shownColumns = new ArrayList<ColumnMapping>();
			list.shownColumns.toArray(shownColumns);
			for(ColumnMapping cm : shownColumns) {
				// Maps each shown column, by its label, to a select expression: document fields
				// from D, address and firm fields from F. For example, labelName adds ",D.Nazev AS
				// DokladNazev". Type, concept and prices are absent because the fixed select list
				// already holds them.
				switch(cm.displayNameId) {
					case R.string.labelName: columns.append(",D.Nazev AS ").append(cm.dbName);break;
					case R.string.labelAddrName: columns.append(",F.Nazev AS ").append(cm.dbName);break;
					case R.string.labelCode: columns.append(",F.Kod AS ").append(cm.dbName);break;
					case R.string.labelFaktCity: case R.string.labelFaktName: case R.string.labelFaktState: case R.string.labelFaktStreet: case R.string.labelFaktZip:
					case R.string.labelObchCity: case R.string.labelObchName: case R.string.labelObchState: case R.string.labelObchStreet: case R.string.labelObchZip:
					case R.string.labelProvCity: case R.string.labelProvName: case R.string.labelProvState: case R.string.labelProvStreet: case R.string.labelProvZip:
					case R.string.labelICO: case R.string.labelDIC:
						columns.append(",F.").append(cm.dbName);break;
					case R.string.labelDocNo:
					case R.string.labelNote:
					case R.string.labelVarSym:
					case R.string.labelCurrency:
					case R.string.labelDtCreate: columns.append(",D.").append(cm.dbName).append(" AS ").append(cm.dbName);break;
				}
			}
			
			StringBuilder sql = new StringBuilder();
			// The constant _id column satisfies the cursor adapter. When prices are hidden, NULLs
			// keep the price column names present for the totals loop and the columns.
			sql.append(String.format("SELECT 0 as _id, D.ID, D.TypDokladu,D.Koncept,D.ZpusobProvedeni, %s %s FROM VzorKontrola AS D LEFT JOIN Firma AS F ON (F.ID=D.Firma)"
										, CoApp.zobrazovatCeny ? "D.CenaCelkem, D.CenaZaklad, D.CenaDPH" : "NULL AS CenaCelkem, NULL AS CenaZaklad, NULL AS CenaDPH"
										, columns.toString()));	

			boolean where = false;
			
			// The type is an integer from the database, formatted with %d into the SQL.
			if (docType != null && docType.value != FILTER_ALL) {
				sql.append(" WHERE");
				sql.append(String.format(" D.TypDokladu = %d", docType.value)); 
				where = true;
			}
			
			// Without "include done", rows are dropped when their ID is referenced by a Doklad of
			// the given type whose Uploaded is not 1.
			if (!chbInclDone.isChecked()) {
				sql.append(where ? " AND" : " WHERE");
				sql.append(String.format(" D.ID NOT IN (SELECT KontrolujeVzor FROM Doklad WHERE KontrolujeVzor IS NOT NULL AND TypDokladu=%d AND Uploaded<>1)"
						, 14)); 
				where = true;
			}
			
			// Prefixes are separated by commas or semicolons and OR-joined. For example, "AB;CD"
			// gives (D.Cislo LIKE 'AB%' OR D.Cislo LIKE 'CD%'), where %% in the format yields the
			// literal %.
			if (!TextUtils.isEmpty(fromMenu.vzorPrefix) && !fromMenu.vzorPrefix.toLowerCase().contains("online")) {
				ArrayList<String> pfx = new ArrayList<String>();
				GM.splitToList(",", fromMenu.vzorPrefix.replace(';', ','), pfx);
				if (pfx.size() > 0) {
					sql.append(where ? " AND" : " WHERE");
					sql.append(" (");
					for (int i = 0; i < pfx.size(); i++) {
						if (i > 0) sql.append(" OR ");
						sql.append(String.format("D.Cislo LIKE '%s%%'", pfx.get(i)));
					}
					sql.append(")");
				}
			}
			
			String sort = list.getSqlSort();
			if (sort != null && sort.length() > 0) sql.append(String.format(" ORDER BY %s", sort));

			// Labels show "-" until the new query succeeds; the price labels keep it when prices
			// are hidden.
			tvDocCnt.setText("-"); tvNetPrice.setText("-"); tvTotPrice.setText("-");
			// The old cursor is released from activity management and closed before the list
			// receives the new one.
			Cursor oldCursor = list.getCursor();
			if (oldCursor != null) {
				stopManagingCursor(oldCursor);
				if (!oldCursor.isClosed()) oldCursor.close();
			}
			cursor = DBase.db.rawQuery(sql.toString(), null);
			
			try {
				// Count and totals cover every row the query returns, regardless of scrolling.
				tvDocCnt.setText(String.format("%d", cursor.getCount()));
				double netPrice = 0; double totPrice = 0;
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					netPrice += DBase.getDouble(cursor, "CenaZaklad");
					totPrice += DBase.getDouble(cursor, "CenaCelkem");
				}
				if (CoApp.zobrazovatCeny) {
					tvNetPrice.setText(GM.formatQty(netPrice));
					tvTotPrice.setText(GM.formatQty(totPrice));
				}
			} catch (Exception e) {
				GM.ShowError(this, e, R.string.errDbRead);
			}

			// The list now owns the cursor; nulling the local stops the finally block from closing
			// it.
			startManagingCursor(cursor);
			list.setCursor(cursor); cursor = null;
		
			// mapDone is refreshed only when done rows are shown, since otherwise the filter above
			// already hides them.
			if (!chbInclDone.isChecked()) return;
			// ziskej seznam hotovych vzor. kontrol
			try {
				// Unlike the filter above, this counts a reference from any Doklad type, uploaded
				// or not.
				cursor = DBase.db.rawQuery("SELECT DISTINCT KontrolujeVzor FROM Doklad WHERE KontrolujeVzor IS NOT NULL", null);
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					mapDone.put(DBase.getString(cursor, 0), 0);
				}
			} finally {
				if (cursor != null) try { if (!cursor.isClosed()) cursor.close(); } catch (Exception e) {}
			}

		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDbRead);
		} finally {
			if (cursor != null) try { if (!cursor.isClosed()) cursor.close(); } catch (Exception e) {}
		}
	}

	@Override
	public int onGetColor(Object item) {
		try {
			Cursor cursor = (Cursor)item;
			// Rows found in mapDone get CoApp.colorMark; all other rows, and any read error,
			// return 0.
			if (mapDone.containsKey(DBase.getString(cursor, "ID"))) return CoApp.colorMark;
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDbRead);
		}
		return 0;
	}
	
	@Override
	public String onGetValue(TextView view, Object item, ColumnMapping cm) {
		String value = "";
		try {
			Cursor cursor = (Cursor)item;
			switch (cm.displayNameId) {
			// Only the type column is computed here; every other column gets an empty string from
			// this method.
			case R.string.labelType: value = CoApp.getDocName(DBase.getInt(cursor, "TypDokladu")); break;
			default: break;
			}
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDataRead);
		}
		return value;
	}
}
