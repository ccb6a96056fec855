/*
 * Shows the ERP history documents of one customer, whose ID arrives in the "cust" intent extra,
 * filtered by document type and optionally by a creation-date range, with the document count and
 * summed net and total prices. onCreate builds the column mappings and widgets, and its spinner
 * selection fires onUpdateData, which builds the SQL from the shown columns, filters and header
 * sort, swaps the list cursor and recomputes the totals. The filter values sit in static fields,
 * so they carry over to the next instance of this screen within the process. Tapping a row or
 * using its context menu opens ActDocument with the row's ID, and a copy may first ask which menu
 * to copy into. The refresh button and the online menu item load online data for the customer and
 * then reload the list.
 */
package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 *
 * Historicke doklady firmy (z ERP)
 * 
 */
public class ActDocHistList extends HeaderActivity implements OnHeaderListUpdateDataListener, OnHeaderListGetValueListener, AdapterView.OnItemClickListener {
	/**
	 * Owns the column setup, the header sort and the current cursor; onUpdateData replaces its
	 * cursor on every reload.
	 */
	private HeaderList list = null;

	private Spinner spDocType = null;
	/**
	 * Value of the chosen spinner entry, where 0 means all types; onCreate uses it to restore the
	 * spinner position and onUpdateData rewrites it from the spinner.
	 */
	private static int selDocType = 0;

	private CheckBox chbDateFilter = null;
	private TextView tvDateFrom = null;
	private TextView tvDateSep = null;
	private TextView tvDateTo = null;

	/**
	 * Date filter checkbox state, static like the dates so a reopened screen restores it.
	 */
	private static boolean bFilterDate = false;
	/**
	 * The from and to calendars are shared by all instances and changed in place by the date
	 * dialog; both start at the time the class is loaded.
	 */
	private static GregorianCalendar dtFrom = new GregorianCalendar();
	private static GregorianCalendar dtTo = new GregorianCalendar();

	private TextView tvDocCnt = null;
	private TextView tvNetTotPrice = null;
	private TextView tvTotPrice = null;

	/**
	 * Customer whose id is bound as the only query parameter; it stays null if onCreate failed
	 * before building it, which the refresh handler checks.
	 */
	private OFirma firma = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// db must be open
		if (!DBase.isOpen()) {
			// Every query here goes through DBase.db, so the screen finishes instead of loading
			// when the database is closed.
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}

		// The layout must be set before any findViewById below.
		setContent(R.layout.doclist, R.string.titleDocList);

		try {
			// firma
			if (!getIntent().hasExtra("cust")) {
				GM.ShowErrorAndFinish(this, "Internal ERROR: customer not specified!");
			}
			// customer ID
			String sGUID = getIntent().getStringExtra("cust");

			// OFirma is built from the extra's string; any exception from it lands in the catch
			// below, which shows errDataRead and finishes.
			firma = new OFirma(sGUID);

			// header buttons
			addHeaderButton(R.drawable.ic_menu_refresh, onOnlineUpdateClick);

			// hlavicka
			setTitle(String.format("%s - %s", firma.nazev, getString(R.string.labelFromHist)));
			// barva hlavicky
			setTitleColor(CoApp.colorMark);

		} catch (Exception er) {
			GM.ShowErrorAndFinish(this, er, R.string.errDataRead);
			return;
		}

		list = (HeaderList) findViewById(R.id.hdrList);

		// zoznam sloupcov
		ColumnMapping mappingCislo = new ColumnMapping("Cislo", 0, R.string.labelDocNo);
		// This column has no db name; its text is computed in onGetValue from TypDokladu.
		ColumnMapping mappingLOV = new ColumnMapping("", 0, R.string.labelType);
		ColumnMapping mappingVystaveno = new ColumnMapping("DatumVytvoreni", 3, R.string.labelDtCreate);
		ColumnMapping mappingCelkem = new ColumnMapping("CenaCelkem", 2, R.string.labelTotPrice);
		ColumnMapping mappingCena = new ColumnMapping("CenaZaklad", 2, R.string.labelNetPrice);
		ColumnMapping mappingSlpl = new ColumnMapping("DatumSplatDod", 3, R.string.labelDtDue);
		// historicke data
		ColumnMapping mappingUhrazeno = new ColumnMapping("DatumUhrady", 3, R.string.labelDtPay);
		ColumnMapping mappingZbyvaUhradit = new ColumnMapping("ZbyvaKUhrade", 2, R.string.labelToPay);
		ColumnMapping mappingFirmaNazev = new ColumnMapping("FirmaNazev", 0, R.string.labelObchName);
		ColumnMapping mappingFirmaMisto = new ColumnMapping("FirmaMisto", 0, R.string.labelObchCity);
		ColumnMapping mappingFirmaUlice = new ColumnMapping("FirmaUlice", 0, R.string.labelObchStreet);

		// zoznam dostupnych sloupcov
		list.availColumns.add(mappingCislo);
		// availColumns are the columns the user can pick in setupHeader; onUpdateData switches on
		// their displayNameId to add SQL columns when they are shown.
		list.availColumns.add(new ColumnMapping("DokladNazev", 0, R.string.labelPopis)); // historicke data

		list.availColumns.add(mappingLOV);
		list.availColumns.add(mappingVystaveno);
		list.availColumns.add(mappingSlpl);

		list.availColumns.add(mappingCelkem);
		list.availColumns.add(mappingCena);
		list.availColumns.add(new ColumnMapping("KodMeny", 0, R.string.labelCurrency)); // historicke data
		list.availColumns.add(mappingUhrazeno);
		list.availColumns.add(mappingZbyvaUhradit);

		list.availColumns.add(new ColumnMapping("Sleva", 0, R.string.labelDiscRate)); // historicke data

		list.availColumns.add(mappingFirmaNazev);
		list.availColumns.add(mappingFirmaMisto);
		list.availColumns.add(mappingFirmaUlice);
		list.availColumns.add(new ColumnMapping("FirmaPsc", 0, R.string.labelObchZip));

		// adresy
		list.availColumns.add(new ColumnMapping("ProvNazev", 0, R.string.labelProvName)); // historicke data
		list.availColumns.add(new ColumnMapping("ProvUlice", 0, R.string.labelProvStreet));
		list.availColumns.add(new ColumnMapping("ProvMisto", 0, R.string.labelProvCity));
		list.availColumns.add(new ColumnMapping("ProvPsc", 0, R.string.labelProvZip));
		list.availColumns.add(new ColumnMapping("FaktNazev", 0, R.string.labelFaktName)); // historicke data
		list.availColumns.add(new ColumnMapping("FaktMisto", 0, R.string.labelFaktCity));
		list.availColumns.add(new ColumnMapping("FaktUlice", 0, R.string.labelFaktStreet));
		list.availColumns.add(new ColumnMapping("FaktPsc", 0, R.string.labelFaktZip));
		// identifikacni cisla
		list.availColumns.add(new ColumnMapping("ICO", 0, R.string.labelICO));
		list.availColumns.add(new ColumnMapping("DIC", 0, R.string.labelDIC));
		list.availColumns.add(new ColumnMapping("Poznamka", 0, R.string.labelNote)); // historicke data

		// zoznam zobrazenych sloupcov
		// row 1
		list.defaultColumns.add(new Column(mappingCislo, -2, 3, 20, 0, new Row[] { new Row(new Column[] { new Column(mappingLOV, -2, 51, 12, 0) }) }));

		// row 2
		list.defaultColumns.add(new Column(mappingSlpl, 110, 5, 16, 0, new Row[] { new Row(new Column[] { new Column(mappingUhrazeno, 110, 5, 16, 0) }),
				new Row(new Column[] { new Column(mappingZbyvaUhradit, 100, 5, 16, 0) }) }));

		// row 3
		list.defaultColumns.add(new Column(mappingVystaveno, 110, 5, 20, 0, new Row[] { new Row(new Column[] { new Column(mappingCelkem, 100, 5, 20, 0) }) }));

		// Called only after the available and default columns are filled in.
		list.init();

		// filter date
		chbDateFilter = (CheckBox) findViewById(R.id.chbDateFilter);
		// The checkbox and the enabled state of the date labels come from the static fields, so
		// the filter looks as it was left.
		chbDateFilter.setChecked(bFilterDate);
		chbDateFilter.setOnClickListener(onDateClick);

		tvDateFrom = (TextView) findViewById(R.id.tvDateFrom);
		tvDateFrom.setEnabled(bFilterDate);
		tvDateFrom.setText(GM.formatDate(dtFrom));
		tvDateFrom.setOnClickListener(onDateClick);
		tvDateSep = (TextView) findViewById(R.id.tvDateSep);
		tvDateSep.setEnabled(bFilterDate);
		tvDateTo = (TextView) findViewById(R.id.tvDateTo);
		tvDateTo.setEnabled(bFilterDate);
		tvDateTo.setText(GM.formatDate(dtTo));
		tvDateTo.setOnClickListener(onDateClick);

		// medzisucty
		tvDocCnt = (TextView) findViewById(R.id.tvDocCnt);
		// Subtotal views are reset to "-" and refilled by onUpdateData.
		tvNetTotPrice = (TextView) findViewById(R.id.tvNetTotPrice);
		tvTotPrice = (TextView) findViewById(R.id.tvTotPrice);

		// zobrazujeme ceny?
		tvNetTotPrice.setVisibility(CoApp.zobrazovatCeny ? View.VISIBLE : View.GONE);
		// When prices are hidden, onUpdateData also selects NULL for the price columns.
		tvTotPrice.setVisibility(CoApp.zobrazovatCeny ? View.VISIBLE : View.GONE);

		// filter spinner - all types
		ArrayList<SpinnerInt> avstattab = new ArrayList<SpinnerInt>();
		// 0. all (no filter)
		avstattab.add(new SpinnerInt(getString(R.string.filterAll), 0));

		// document types offered in the filter
		int[] docTypes = { 2, 5, 11, 1 };

		// Stays -1 unless a listed type equals selDocType; for example, selDocType 5 matches the
		// third entry, so pos becomes 2 (index 0 is "all").
		int pos = -1; // new spinner position

		for (int i = 0; i < docTypes.length; i++) {
			int dduTyp = docTypes[i];

			// The display text comes from CoApp.getDocName, and the value is what the SQL filter
			// uses.
			avstattab.add(new SpinnerInt(CoApp.getDocName(dduTyp), dduTyp));

			if (dduTyp == selDocType) // remember new position
				pos = avstattab.size() - 1;
		}

		ArrayAdapter<SpinnerInt> adapter = new ArrayAdapter<SpinnerInt>(this, R.layout.rowspinner, avstattab);
		adapter.setNotifyOnChange(false);
		adapter.setDropDownViewResource(R.layout.rowspinner);

		spDocType = (Spinner) findViewById(R.id.spDocType);
		// Enabled state follows bReadOnly inherited from HeaderActivity.
		spDocType.setEnabled(!bReadOnly);
		spDocType.setAdapter(adapter);
		// The listener is attached before setSelection, so the selection below runs onUpdateData
		// and loads the first data.
		spDocType.setOnItemSelectedListener(onSelDocType);

		// When selDocType is 0, no entry matches and pos falls back to 0, the "all" entry.
		if (avstattab.size() > 0) {
			// ak moc vysoka alebo nizka pozicia (default = 0)
			if (pos < 0 || pos >= avstattab.size())
				pos = 0;

			// set position (call onSelDocType()!)
			spDocType.setSelection(pos);

		} else {
			// nie je ziaden spinner
			onUpdateData(-1);
		}
	}

	//
	// ContextMenu live here ...
	//
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		// The query sets FromHist and Uploaded to 1 on every row, so a row with a cursor opens
		// ActDocument; the context menu path serves a null cursor.
		try {
			// get record clicked
			Cursor cursor = list.getCursor(position);

			// is historical data ?
			if (cursor != null && (DBase.getBool(cursor, "FromHist") || DBase.getBool(cursor, "Uploaded"))) {
				// ActDocument gets only the ID and reopens the record itself; starting it with
				// requestCode 0 makes onActivityResult reload the list on RESULT_OK.
				Intent intent = new Intent(getApplicationContext(), ActDocument.class);

				// pass only document ID (GUID) (opened cursor - OPEN again in Document)
				intent.putExtra("ID", DBase.getString(cursor, "ID"));
				// budeme zobrazovat historicke doklady
				intent.putExtra("fromhist", DBase.getBool(cursor, "FromHist"));

				startActivityForResult(intent, 0);

			} else {
				// else context menu (edit, delete, create ?)

				// volame aby sa zobrazilo contexove menu
				list.getListView().showContextMenuForChild(v);
			}
		} catch (Exception er) {
			// Errors are shown to the user and not rethrown, so the list stays usable.
			GM.ShowError(this, er, R.string.errDbRead);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The menu is inflated before the checks, so it still shows its items when the method
		// returns early on a bad position or a null cursor.
		getMenuInflater().inflate(R.menu.dochistlist, menu);

		try {
			AdapterView.AdapterContextMenuInfo ami = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Guards against a position outside the list's current row count.
			if (ami.position < 0 || ami.position >= list.getListView().getCount()) {
				// no data
				return;
			}

			Cursor cursor = list.getCursor(ami.position);
			if (cursor == null) {
				// no data
				return;
			}

			// historicky alebo odoslany doklad ?
			if (DBase.getBool(cursor, "FromHist") || DBase.getBool(cursor, "Uploaded")) {
				// zmenime polozku Edit na Zobrazit
				MenuItem editItem = menu.findItem(R.id.mnuEdit);
				// Historical or uploaded documents are only viewed, so the Edit item is retitled
				// as View.
				editItem.setTitle(R.string.mnuView);
			}

		} catch (Exception er) {
			GM.ShowError(this, er, R.string.errDbRead);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			AdapterView.AdapterContextMenuInfo ami = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Out-of-range positions fall through to the superclass instead of reading a cursor.
			if (ami.position < 0 || ami.position >= list.getListView().getCount()) {
				// no data
				return super.onContextItemSelected(item);
			}

			switch (item.getItemId()) {
			case R.id.mnuEdit: {
				Cursor cursor = list.getCursor(ami.position);
				if (cursor == null) {
					// no data
					return false;
				}

				// Passed on so ActDocument knows the ID belongs to the history table.
				boolean bFromHist = DBase.getBool(cursor, "FromHist");

				Intent intent = new Intent(getApplicationContext(), ActDocument.class);

				// pass only document ID (GUID) (opened cursor - OPEN again in Document)
				intent.putExtra("ID", DBase.getString(cursor, "ID"));
				// is from hisotry ?
				intent.putExtra("fromhist", bFromHist);

				startActivityForResult(intent, 0);
			}
				return true;

			case R.id.mnuCopy: {
				Cursor cursor = list.getCursor(ami.position);
				if (cursor == null) {
					// no data
					return false;
				}

				boolean bFromHist = DBase.getBool(cursor, "FromHist");

				Intent intent = new Intent(getApplicationContext(), ActDocument.class);

				// pass only document ID (GUID) (opened cursor - OPEN again in Document)
				intent.putExtra("ID", DBase.getString(cursor, "ID"));
				// Together with "copy", ActDocument opens a new record filled from this one.
				intent.putExtra("fromhist", bFromHist);
				// copy record - open new record with copy data (cursor - OPEN again)
				intent.putExtra("copy", true);

				// document already has its menu -> copy directly
				if (!bFromHist && !TextUtils.isEmpty(DBase.getString(cursor, "FromMenu"))) {

					// Copy without menu selection when the row is not from history and already
					// names its menu; rows from this query have FromHist 1 and FromMenu NULL, so
					// they go to copyDocFromHist.
					startActivityForResult(intent, 0);

					return true;
				}

				// select DocMenu for copy action
				copyDocFromHist(intent, DBase.getInt(cursor, "TypDokladu"), DBase.getString(cursor, "KodMeny"),
						DBase.getString(cursor, "DphStat_ID"));
			}
				// Returns true even when copyDocFromHist only shows a message or a dialog.
				return true;

			default:
				// Any other menu item only shows an info message.
				GM.ShowInfo(this, R.string.msgActionNotImplemented);
				return true;
			}

		} catch (Exception er) {
			GM.ShowError(this, er, R.string.errDbRead);
			return false;
		}
	}

	/**
	 * last menu ID for copyDocFromHist
	 */
	private String lastSelMenuID = "";

	/**
	 * copy DocHist to RK
	 * 
	 * @param intent
	 * @param docType
	 * @param kodMeny
	 * @param dphStat
	 */
	private void copyDocFromHist(final Intent intent, final int docType, String kodMeny, String dphStat) {
		ArrayList<SpinnerString> avmenu = new ArrayList<SpinnerString>();
		// Index in avmenu of the menu last picked in this activity; stays -1 when there is none,
		// as on the first copy where lastSelMenuID is empty.
		int sel = -1;

		Cursor cursor = null;
		try {
			// menus of type 1 for given document type and currency, menu must have the same DPH statut

			String sSql = String.format("SELECT M.ID, M.Nazev, M.DphStat_ID FROM Menu AS M"
					+ " INNER JOIN CiselnaRada AS CR ON (CR.ID = M.CiselnaRada)"
					+ " WHERE M.TypMenu = %d AND M.TypDokladu = %d AND M.KodMeny LIKE ?", 1, docType);

			// Menu type is fixed at 1 and the document type is formatted into the SQL, while the
			// currency is bound as the LIKE parameter; the inner join drops menus whose
			// CiselnaRada has no matching row.
			cursor = DBase.db.rawQuery(sSql, new String[] { String.valueOf(kodMeny) });

			// The DPH statut is matched in Java, ignoring case, against the third selected column,
			// so only menus with the same statut as the document are offered.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				// has selected DPH statut ?
				if (dphStat.equalsIgnoreCase(DBase.getString(cursor, 2))) {
					// Display, ID
					avmenu.add(new SpinnerString(DBase.getString(cursor, 1), DBase.getString(cursor, 0)));

					// remember last item selected
					if (avmenu.get(avmenu.size() - 1).value.equalsIgnoreCase(lastSelMenuID))
						sel = avmenu.size() - 1;
				}
			}

			cursor.close();

		} finally {
			// The finally block closes the cursor if the loop threw before the explicit close.
			try {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			} catch (Exception er) {
			}
		}

		// Three outcomes: no menu shows an info with the document type and currency, one menu
		// starts the copy at once, and several open a selection dialog.
		if (avmenu.size() < 1) {
			GM.ShowInfo(this, String.format("%s (%s - %s)", getString(R.string.errCopyDocNoMenu), CoApp.getDocName(docType), kodMeny));

		} else if (avmenu.size() == 1) {
			// we have only one menu that we can use - no dialog
			lastSelMenuID = avmenu.get(0).value;

			// send Menu ID
			intent.putExtra("fromMenu", lastSelMenuID);

			// The single menu is also stored so a later copy dialog preselects it.
			startActivityForResult(intent, 0);

		} else {
			// ask user for menu selection

			View dlgView = getLayoutInflater().inflate(R.layout.copydoc, null);

			final Spinner spMenu = (Spinner) dlgView.findViewById(R.id.spType);

			ArrayAdapter<SpinnerString> adapter = new ArrayAdapter<SpinnerString>(this, R.layout.rowspinner, avmenu);
			adapter.setNotifyOnChange(false);
			adapter.setDropDownViewResource(R.layout.rowspinner);

			spMenu.setAdapter(adapter);

			// Preselect the last used menu when it is still in the list, otherwise the first one.
			if (sel >= 0 && sel < adapter.getCount())
				spMenu.setSelection(sel);
			else if (adapter.getCount() > 0)
				spMenu.setSelection(0);

			// The buttons get null listeners here; the positive button's listener is replaced
			// after show, so the dialog closes only once a menu is chosen.
			final AlertDialog dlg = (new AlertDialog.Builder(this)).setTitle(R.string.titleSelDocMenu).setIcon(R.drawable.ic_dialog_question)
					.setCancelable(true).setView(dlgView).setPositiveButton(R.string.labelYes, null).setNegativeButton(R.string.labelNo, null)
					.create();

			// take back edit controls
			dlg.setOnDismissListener(enableEDITSCANOnDismiss);

			dlg.show();

			// getButton is called after show because the dialog's buttons are available only once
			// it is shown.
			Button button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SpinnerString sstr = (SpinnerString) spMenu.getSelectedItem();
					if (sstr == null) {
						// With nothing selected, the dialog stays open and shows an error.
						GM.ShowError(ActDocHistList.this, R.string.titleSelDocMenu);
						return;
					}

					// store for next copy
					lastSelMenuID = sstr.value;

					// The dialog is dismissed before ActDocument starts, and the chosen ID is
					// saved for the next copy.
					dlg.dismiss();

					// send Menu ID
					intent.putExtra("fromMenu", lastSelMenuID);

					startActivityForResult(intent, 0);
				}
			});
		}
	}

	// MENU

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.onlinelistoption, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mnuLoadOnline:
			// The listener ignores its view argument, so null is enough here.
			onOnlineUpdateClick.onClick(null);
			return true;

		case R.id.mnuSetupHdr:
			// uzivatel moze nastavit hlavicku
			list.setupHeader();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only a RESULT_OK from ActDocument refreshes the count, subtotals and rows.
		if (resultCode == RESULT_OK) {
			// aktualizacia cisla poctu a medzisuctu
			onUpdateData(-1);
		}
	}

	// aktualizacia zoznamu dokladov
	@Override
	public void onUpdateData(int docCnt) {
		// Rebuilds the query from the type spinner, the date filter, the shown columns and the
		// header sort, then swaps the cursor and recomputes the count and sums; callers here pass
		// -1.
		try {
			// filter
			selDocType = 0;
			if (spDocType != null) {
				SpinnerInt spi = (SpinnerInt) spDocType.getSelectedItem();
				if (spi != null) {
					// Stored in the static field so a reopened screen restores the same spinner
					// entry.
					selDocType = spi.value;
				}
			}

			// check filter dates
			GM.ensureDtFromTo(dtFrom, dtTo);

			// entities to retrieve from cursor to Column (-> Row -> Table)
			// (if user customize columns, need retrieve it's data)
			StringBuilder sbAdditionalCols = new StringBuilder();

			ArrayList<ColumnMapping> arr = new ArrayList<ColumnMapping>();
			// Copies the shown columns into arr, which the switch then walks.
			list.shownColumns.toArray(arr);
			for (ColumnMapping column : arr) {
				// Shown columns that the base SELECT lacks are added by display label; for
				// example, a shown ICO column adds ",F.ICO AS ICO". Labels with no case here are
				// already in the base SELECT, or, like the type column, are computed in
				// onGetValue.
				switch (column.displayNameId) {
				// document name
				case R.string.labelPopis:
					// The description column is taken from D.Nazev and aliased to its db name,
					// DokladNazev.
					sbAdditionalCols.append(",D.Nazev AS " + column.dbName);
					break;

				// from Document (AS table_DocumentAlias)
				case R.string.labelDiscRate:
				case R.string.labelDocNo:
				case R.string.labelDtCreate:
				case R.string.labelNote:
					// These columns come from the Historie row, such as ",D.Cislo AS Cislo".
					sbAdditionalCols.append(",D." + column.dbName + " AS " + column.dbName);
					break;

				// from Firma (AS table_FirmaAlias)
				case R.string.labelFaktCity:
				case R.string.labelFaktName:
				case R.string.labelFaktStreet:
				case R.string.labelFaktZip:

				case R.string.labelProvCity:
				case R.string.labelProvName:
				case R.string.labelProvStreet:
				case R.string.labelProvZip:

				case R.string.labelICO:
				case R.string.labelDIC:
					// inner join - rows with null will be ignored !
					sbAdditionalCols.append(",F." + column.dbName + " AS " + column.dbName);
					// Address and ID-number columns come from the Firma row joined to the
					// document.
					break;
				}
			}

			// SQL string with data
			StringBuilder sbSql = new StringBuilder();

			// Every row gets the constant _id 0, FromHist 1, Uploaded 1 and FromMenu NULL, which
			// the click and menu handlers check. The join limits rows to the customer bound as the
			// parameter, and a type above 0 adds a clause such as " AND D.TypDokladu = 5".
			sbSql.append(String
					.format("SELECT 0 AS _id,"
							+ " 1 AS FromHist, NULL AS FromMenu,"
							+
							// document entity values
							" D.ID AS ID,"
							+ " 1 AS Uploaded,"
							+
							// DPH statut
							" D.DphStat_ID AS DphStat_ID,"
							+
							// document type
							" D.TypDokladu AS TypDokladu,"
							+
							// currency code
							" D.KodMeny as KodMeny,"
							+

							" D.DatumSplatDod AS DatumSplatDod," + " D.DatumUhrady,"
							+ // to see if unpayed

							// address, name, street, city
							" FirmaNazev, FirmaMisto, FirmaUlice, FirmaPsc,"
							+

							// prices
							" %s"
							+

							// additional columns (computed above)
							" %s FROM Historie AS D INNER JOIN Firma AS F ON (F.ID=D.FirmaID AND F.ID = ? %s)",

							(CoApp.zobrazovatCeny ? "D.ZbyvaKUhrade AS ZbyvaKUhrade," + "D.CenaCelkem AS CenaCelkem,"
									+ "D.CenaZaklad AS CenaZaklad," + "D.CenaDPH AS CenaDPH" : "NULL AS ZbyvaKUhrade,"
									+ "NULL AS CenaCelkem," + "NULL AS CenaZaklad," + "NULL AS CenaDPH"), sbAdditionalCols.toString(),
							(selDocType <= 0 ? "" : String.format(" AND D.TypDokladu = %d", selDocType))));

			// filtering and sorting
			if (chbDateFilter.isChecked()) {
				// Applied only while the checkbox is ticked; the dates are formatted by
				// DBase.dbTime and compared as quoted strings against DatumVytvoreni.
				sbSql.append(String.format(" WHERE D.DatumVytvoreni >= '%s' AND D.DatumVytvoreni <= '%s'", DBase.dbTime(dtFrom), DBase.dbTime(dtTo)));
			}

			// The sort comes from the user's header setup; an empty sort leaves the order to the
			// database.
			String orderBy = list.getSqlSort();
			if (orderBy != null && orderBy.length() > 0) {
				sbSql.append(String.format(" ORDER BY %s", orderBy));
			}

			// The "-" placeholders stay visible if the query or the summing fails.
			tvDocCnt.setText("-");
			tvNetTotPrice.setText("-");
			tvTotPrice.setText("-");

			if (sbSql.length() == 0) {
				return;
			}

			//
			// select data from DB
			//

			// close cursor
			Cursor cursor = list.getCursor();
			// The old cursor is released from activity management and closed before the new one
			// replaces it.
			if (cursor != null) {
				stopManagingCursor(cursor);
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}

			// firma.id fills the only "?" in the SQL, in the join condition.
			cursor = DBase.db.rawQuery(sbSql.toString(), new String[] { String.valueOf(firma.id) });

			try {
				// pocet dokladov
				tvDocCnt.setText(String.format("%d", cursor.getCount()));

				// medzisuctty
				double dTotNet = 0;
				double dTotDph = 0;

				// kvoli medzisuctom
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					// Sums over all rows, so two rows with CenaZaklad 100 and 50 show 150 as the
					// net total.
					dTotNet += DBase.getDouble(cursor, "CenaZaklad");
					// CenaCelkem is summed into the second figure, shown in tvTotPrice.
					dTotDph += DBase.getDouble(cursor, "CenaCelkem");
				}

				tvNetTotPrice.setText(GM.formatQty(dTotNet));
				tvTotPrice.setText(GM.formatQty(dTotDph));

			} catch (Exception er) {
				GM.ShowError(this, er, R.string.errDbRead);
			}

			// The activity manages the new cursor, and the next reload stops and closes it.
			startManagingCursor(cursor);

			// data changed in list
			list.setCursor(cursor);

		} catch (Exception er) {
			// error notification INSIDE updateData()
			GM.ShowError(this, er, R.string.errDbRead);
		}
	}

	/**
	 * Supplies the text only for the type column, from TypDokladu through CoApp.getDocName; other
	 * columns and errors return an empty string.
	 */
	@Override
	public String onGetValue(TextView view, Object db, ColumnMapping column) {
		String str = "";
		try {
			Cursor cursor = (Cursor) db;

			switch (column.displayNameId) {
			// type of document
			case R.string.labelType:
				str = CoApp.getDocName(DBase.getInt(cursor, "TypDokladu"));
				break;

			}
		} catch (Exception er) {
			GM.ShowError(this, er, R.string.errDataRead);
		}

		return str;
	}

	private AdapterView.OnItemSelectedListener onSelDocType = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			// Also fires from the setSelection in onCreate, which triggers the first load.
			if (parent.getItemAtPosition(position) != null)
				// zmena filtra -> aktualizacia
				onUpdateData(-1);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	//
	// menu options handlers
	//

	private View.OnClickListener onOnlineUpdateClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// firma is null when onCreate failed before building it.
			if (firma == null) {
				GM.ShowError(ActDocHistList.this, "Internal ERROR: firma not specified!");
				return;
			}

			// update of remote data Addressbook & Documents
			CoCommunication.CommResultListener onHistoryUpdate = new CoCommunication.CommResultListener() {
				// The list is reloaded after the online load whether it succeeded or not.
				@Override
				public void onResult(boolean bSuccess, Bundle data) {
					// update data after history data updated
					onUpdateData(-1);
				}
			};

			// Loads online data for this customer and calls onHistoryUpdate when done.
			CoCommunication.loadOnlineData(ActDocHistList.this, firma.id, true, false, onHistoryUpdate);
		}
	};

	//
	// Filter
	//

	private View.OnClickListener onDateClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// enable/disablef filter
			case R.id.chbDateFilter:
				// Toggling the checkbox saves the state, enables or disables the date labels and
				// reloads at once.
				bFilterDate = chbDateFilter.isChecked();

				tvDateFrom.setEnabled(bFilterDate);
				tvDateSep.setEnabled(bFilterDate);
				tvDateTo.setEnabled(bFilterDate);

				onUpdateData(-1);
				break;

			// Date labels react only while the filter checkbox is ticked.
			case R.id.tvDateFrom:
			case R.id.tvDateTo:
				// je zaskrtnute datove pole od?. Do?
				if (!chbDateFilter.isChecked()) {
					return;
				}

				// dtHlp refers to the static calendar itself, so setting it changes dtFrom or dtTo
				// directly.
				final int viewId = v.getId();

				// ktoru hodnotu datumu volime?
				final GregorianCalendar dtHlp = (viewId == R.id.tvDateFrom ? dtFrom : dtTo);

				// predchadzajuce hodnoty
				final int prevYear = dtHlp.get(Calendar.YEAR);
				final int prevMonth = dtHlp.get(Calendar.MONTH);
				final int prevDay = dtHlp.get(Calendar.DAY_OF_MONTH);

				// new DatePicker
				android.app.DatePickerDialog.OnDateSetListener onDateSet = new android.app.DatePickerDialog.OnDateSetListener() {
					// Updates the calendar and reloads only when the picked date differs from the
					// one shown when the dialog opened.
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// bolo nieco nastavene? Nastavovac neresetuje hodnoty...
						if (year != prevYear || month != prevMonth || day != prevDay) {
							dtHlp.set(year, month, day);

							// ensure dt from to (yes, may be optimized)
							GM.ensureDtFromTo(dtFrom, dtTo);

							// if dtFrom > dtTo -> alert box, reset input value
							if (dtFrom.getTimeInMillis() > dtTo.getTimeInMillis()) {
								// If from is still after to, the edited date is set to the other
								// one; for example, with to on the 10th, picking the 15th as from
								// resets from to the 10th.
								GM.ShowInfo(ActDocHistList.this, R.string.errDtFromTo);

								// reset input date
								if (viewId == R.id.tvDateFrom) {
									// dtFrom = dtTo
									dtFrom.setTimeInMillis(dtTo.getTimeInMillis());
								} else {
									// dtTo = dtFrom
									dtTo.setTimeInMillis(dtFrom.getTimeInMillis());
								}
							}

							// update labels for date
							if (viewId == R.id.tvDateFrom) {
								// Only the label of the edited date is refreshed, since the other
								// date is left unchanged.
								tvDateFrom.setText(GM.formatDate(dtFrom));
							} else {
								tvDateTo.setText(GM.formatDate(dtTo));
							}

							onUpdateData(-1);
						}
					}
				};

				// The picker opens on the date that the clicked label currently holds.
				DatePickerDialog dpd = new DatePickerDialog(ActDocHistList.this, onDateSet, prevYear, prevMonth, prevDay);
				dpd.show();
			}
		}
	};

};
