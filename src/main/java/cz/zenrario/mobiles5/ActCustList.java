/*
 * Lists customer firms from the Firma table in a HeaderList and lets the user narrow them with a
 * spinner filter: all, last edited, full-text search or delivery city. onCreate builds the column
 * set, restores the last filter from default SharedPreferences and fills the spinner. Selecting a
 * spinner item calls onUpdateData, which asks getSql for a count query and a data query and starts
 * the list load; onPause writes the filter back. When started with a "select" or "startDoc" extra,
 * a tap returns the chosen firm ID in the intent under "cust" through onOK. Otherwise a tap opens
 * DlgCustDetail, and saving there switches to the last-edit filter.
 */
package cz.zenrario.mobiles5;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class ActCustList extends HeaderActivity implements OnHeaderListUpdateDataListener, AdapterView.OnItemClickListener {
	/**
	 * Negative codes stored as SpinnerInt values and persisted under "cust_lastFilter", so
	 * changing a value breaks filters already saved on devices.
	 */
	private static final int FILTER_ALL = -1;
	private static final int FILTER_CITY = -2;
	private static final int FILTER_FULLTEXT = -3;
	private static final int FILTER_LASTEDIT = -5;
	private static final int FILTER_ROUTE = -4;
	/**
	 * Set by the DlgCustDetail callback and matched exactly by the FILTER_LASTEDIT query in
	 * getSql.
	 */
	private String lastEditID = ""; // poslední ID upravovaného záznamu
	private int iniFilterType = FILTER_ALL;
	/**
	 * Holds the city name for FILTER_CITY, the search text for FILTER_FULLTEXT, and an empty
	 * string otherwise, mirroring "cust_lastCity".
	 */
	private String iniFilterValue = "";
	/**
	 * Current search text, replaced by ACTION_SEARCH intents and shown in the full-text spinner
	 * label.
	 */
	private String filterFullText = "";
	private HeaderList list = null;
	private Spinner spFilter = null; // Combo pro zobrazování firem
	private AdapterView.OnItemSelectedListener onFilterSel = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Any non-null selection triggers a full reload (-1), so setAdapter and setSelection
			// in onCreate also load data through here.
			if (((SpinnerInt) parent.getItemAtPosition(position)) != null)
				onUpdateData(-1);
		};

		public void onNothingSelected(AdapterView<?> parent) {
		};
	};

	@Override
	protected void onPause() {
		super.onPause();
		if (spFilter == null)
			return;

		// The preference write is skipped when both type and value match what was loaded. For
		// example, city "Brno" saved and still selected means no commit.
		SpinnerInt it = ((SpinnerInt) spFilter.getSelectedItem());
		// don't save if nothing changed
		if (it == null || iniFilterType == it.value
				&& (it.value != FILTER_CITY || iniFilterValue.equalsIgnoreCase(it.name))
				&& (it.value != FILTER_FULLTEXT || iniFilterValue.equalsIgnoreCase(filterFullText)))
			return;

		iniFilterType = it.value;
		if (iniFilterType == FILTER_FULLTEXT)
			iniFilterValue = filterFullText;
		else
			iniFilterValue = iniFilterType == FILTER_CITY ? it.name : "";
		// commit() writes synchronously, so the filter is stored before the activity can be killed
		// after pausing.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
				.putString("cust_lastCity", iniFilterValue)
				.putInt("cust_lastFilter", iniFilterType).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an open database nothing below can query, so the activity ends right away.
		if (!DBase.isOpen()) {
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}

		// The title depends on whether the list is used to pick a customer or to browse.
		setContent(R.layout.custlist, getIntent().hasExtra("select") || getIntent().hasExtra("startDoc") ? R.string.titleCustSel : R.string.cmdCustList);
		addHeaderButton(R.drawable.ic_dialog_add, new View.OnClickListener() {
					public void onClick(View v) {
						showCustDetail("");
					}
				});
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSearchRequested();
			}
		});

		// Data-aware table init
		list = (HeaderList) findViewById(R.id.hdrList);
		// Kept in locals because each mapping is used both in availColumns and in the default
		// layout below.
		final ColumnMapping //
		cmProvName = new ColumnMapping("ProvNazev", 0, R.string.labelProvName),
		cmProvStreet = new ColumnMapping("ProvUlice", 0, R.string.labelProvStreet),
		cmProvCity = new ColumnMapping("ProvMisto", 0, R.string.labelProvCity),
		cmIco = new ColumnMapping("ICO", 0, R.string.labelICO),
		cmTel = new ColumnMapping("Tel1Cislo", 0, R.string.labelTel);
		list.availColumns.add(new ColumnMapping("Kod", 0, R.string.labelCode));
		list.availColumns.add(new ColumnMapping("Nazev", 0, R.string.labelAddrName));
		list.availColumns.add(cmProvName);
		list.availColumns.add(cmProvCity);
		list.availColumns.add(cmProvStreet);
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
		list.availColumns.add(cmIco);
		list.availColumns.add(new ColumnMapping("DIC", 0, R.string.labelDIC));
		list.availColumns.add(cmTel);
		list.availColumns.add(new ColumnMapping("Email", 0, R.string.labelEmail));
		list.availColumns.add(new ColumnMapping("HlavniOsobaNazev", 0, R.string.labelHOsoba));
		list.availColumns.add(new ColumnMapping("HlavniOsobaFunkce", 0, R.string.labelFunkce));
		list.availColumns.add(new ColumnMapping("HodnotaSlevy", 2, R.string.labelDiscRate));
		list.availColumns.add(new ColumnMapping("SplatnostPohledavek", 2, R.string.labelDueDays));
		list.availColumns.add(new ColumnMapping("ZpPlat", 0, R.string.labelZpPlat));
		list.availColumns.add(new ColumnMapping("ZpDopr", 0, R.string.labelZpDopr));
		list.availColumns.add(new ColumnMapping("PristiNavsteva", 3, R.string.labelNextVisit));
		list.availColumns.add(new ColumnMapping("PosledniAktivita", 0, R.string.labelLastActivity));

		// Vyplneni defaultniho sloupce
		list.defaultColumns.add(new Column(cmProvName, -2, 3, 20, 0, Color.rgb(0xFF,0xFF,0xC0),
				new Row[] { new Row(new Column[] { new Column(cmIco, -2, 3, 12, 0), new Column(cmTel, 80, 5, 12, 0) }) }));
		// The default layout has two columns, each with a sub-row: name over ICO and phone, and
		// city over street.
		list.defaultColumns.add(new Column(cmProvCity, 110, 5, 20, 0,
				new Row[] { new Row(new Column[] { new Column(cmProvStreet, 110, 5, 12, 0) }) }));

		list.init();
		try {
			// spFilter.setAdapter() call list.startDataLoad() => MUST be after list.Init()
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Falls back to FILTER_ALL and an empty value when nothing has been saved yet.
			iniFilterValue = pref.getString("cust_lastCity", iniFilterValue);
			iniFilterType = pref.getInt("cust_lastFilter", iniFilterType);
			if (iniFilterType == FILTER_FULLTEXT)
				filterFullText = iniFilterValue;
			
			String s;
			// -1 means no spinner entry matched the saved filter, which later selects position 0.
			int selectItem = -1;

			ArrayList<SpinnerInt> arr = new ArrayList<SpinnerInt>();
			arr.add(new SpinnerInt(getString(R.string.filterCustAll), FILTER_ALL));
			if (iniFilterType == FILTER_ALL)
				selectItem = arr.size() - 1;
			
			arr.add(new SpinnerInt(getString(R.string.filterCustLast), FILTER_LASTEDIT));
			s = String.format("- %s: %s -", getString(R.string.labelFulltext), filterFullText); 
			arr.add(new SpinnerInt(s, FILTER_FULLTEXT));
			// A saved full-text filter is reselected only when it has text; otherwise "all" stays
			// selected.
			if (iniFilterType == FILTER_FULLTEXT && !TextUtils.isEmpty(filterFullText))
				selectItem = arr.size() - 1;
			
			Cursor c = null;
			try {
				s = "";
				c = DBase.db.rawQuery("SELECT DISTINCT ProvMisto FROM Firma WHERE LENGTH(ProvMisto)>0 ORDER BY ProvMisto", null);
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					String ss = c.getString(0);
					// Cuts the city at the first digit after index 0 and trims it, so "Praha 4"
					// becomes "Praha". A digit at index 0 is kept.
					for (int i = 0; i < ss.length(); i++)
						if (i > 0 && Character.isDigit(ss.charAt(i))) {
							ss = ss.substring(0, i).trim();
							break;
						}

					// Rows arrive sorted, so comparing with the previous prefix, ignoring case,
					// collapses adjacent duplicates. "Praha 4" and "Praha 5" give one "Praha"
					// entry.
					if (!ss.equalsIgnoreCase(s)) {
						s = ss;
						SpinnerInt si = new SpinnerInt(s, FILTER_CITY);
						arr.add(si);
						// The selectItem == -1 check makes the first matching city win.
						if (selectItem == -1 && iniFilterType == FILTER_CITY && iniFilterValue.compareToIgnoreCase(si.name) == 0)
							selectItem = arr.size() - 1;
					}
				}
			} finally {
				// Errors while closing the cursor are ignored so that they cannot hide the outcome
				// of the query.
				try {
					if (c != null && !c.isClosed())
						c.close();
				} catch (Exception e) {
				}
			}

			ArrayAdapter<SpinnerInt> spa = new ArrayAdapter<SpinnerInt>(this, R.layout.rowspinner, arr);
			// Automatic notification is off, so onNewIntent calls notifyDataSetChanged itself
			// after renaming the full-text entry.
			spa.setNotifyOnChange(false);
			spa.setDropDownViewResource(R.layout.rowspinner);

			spFilter = (Spinner) findViewById(R.id.spFilter);
			// The listener is attached before the adapter so the load started by setAdapter goes
			// through onFilterSel.
			spFilter.setOnItemSelectedListener(onFilterSel);
			spFilter.setAdapter(spa); // => LOAD DATA
			
			if (selectItem >= 0 && selectItem < arr.size())
				spFilter.setSelection(selectItem);// => LOAD DATA
			else if (arr.size() > 0)
				spFilter.setSelection(0);// => LOAD DATA
		} catch (Exception e) {
			// After an error the list still loads, using whatever getSelFilterId returns, which is
			// FILTER_ALL if the spinner is not yet assigned.
			GM.ShowError(this, e, R.string.errDbRead);
			onUpdateData(-1);
		}
	}
	
	/**
	 * Returns the selected filter code, or FILTER_ALL when there is no spinner or no selection.
	 * getSql and onUpdateData both rely on it.
	 */
	final protected int getSelFilterId() {
		if(spFilter != null) {
			SpinnerInt it = (SpinnerInt) spFilter.getSelectedItem();
			if(it != null) 
				return it.value;
		}
		return FILTER_ALL;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The query is assigned to filterFullText before the emptiness check, so an empty search
		// still clears the stored text.
		if (Intent.ACTION_SEARCH.equals(intent.getAction()) && !TextUtils.isEmpty((filterFullText = intent.getStringExtra(SearchManager.QUERY)))) {
			for (int i=0; i<spFilter.getCount(); i++) {
				SpinnerInt it = (SpinnerInt) spFilter.getItemAtPosition(i);
				if(it.value != FILTER_FULLTEXT)
					continue;
				// Relabels the full-text entry in place, because the adapter holds these same
				// objects.
				it.name = String.format("- %s: %s -", getString(R.string.labelFulltext), filterFullText);
				// Reselecting the current item fires no selection event, so when full-text is
				// already active the label is refreshed and the data reloaded directly.
				if(getSelFilterId() == FILTER_FULLTEXT) {
					((ArrayAdapter<?>)spFilter.getAdapter()).notifyDataSetChanged();
					onUpdateData(-1);
				} else
					spFilter.setSelection(i);
				break;
			}
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Searching needs a search column with a database name from the HeaderList; without one, a
		// hint is shown instead.
		ColumnMapping cm = list.getSearchColumn();
		if(cm == null || TextUtils.isEmpty(cm.dbName)) {
			GM.ShowError(this, R.string.msgSearchInfo);
			return false;
		}
		// Prefills the search box with the current text, selects it and keeps the search local.
		// The query comes back as ACTION_SEARCH to onNewIntent.
		startSearch(filterFullText, true, null/*Bundle*/, false);
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.custlistoption, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mnu;
		if((mnu = menu.findItem(R.id.mnuSearch)) != null) {
			ColumnMapping cm = list.getSearchColumn();
			// The menu title names the column being searched, or ends with "..." when no column is
			// available.
			mnu.setEnabled(cm != null && !TextUtils.isEmpty(cm.dbName));
			if(cm != null && !TextUtils.isEmpty(cm.dbName))
				mnu.setTitle(String.format("%s '%s'", getString(R.string.labelSearch), getString(cm.displayNameId)));
			else
				mnu.setTitle(String.format("%s...", getString(R.string.labelSearch)));
			// Returns without calling super once the search item has been prepared.
			return true;
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mnuNew:
			showCustDetail("");
			return true;
		case R.id.mnuSetupHdr:
			list.setupHeader();
			return true;
		case R.id.mnuSearch:
			onSearchRequested();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// zjistime id nove firmy
		try {
			// Rows not yet loaded give a null cursor and are ignored.
			Cursor c = list.getCursor(position);
			if (c == null)
				return;

			final String firmaID = DBase.getString(c, "ID");
			if (getIntent().hasExtra("select") || getIntent().hasExtra("startDoc")) {
				if (getIntent().hasExtra("select")) {
					// In "select" mode the ID goes back to the caller in this activity's own
					// intent, with no confirmation.
					getIntent().putExtra("cust", firmaID);
					onOK();
				} else {
					OFirma firma = new OFirma(firmaID);
					String obchBlok, obchMisto, obchUlice, obchStatNazev;
					// jeProv is true when provNazev is empty; the obch address is then shown,
					// otherwise the prov address.
					boolean jeProv = TextUtils.isEmpty(firma.provNazev);
					obchBlok = jeProv ? firma.obchNazev : firma.provNazev;
					obchUlice = jeProv ? firma.obchUlice : firma.provUlice;
					obchMisto = jeProv ? firma.obchMisto : firma.provMisto;
					// When no country name is stored, it is resolved from the country code: "CZ"
					// gets a fixed name, and any other code loads its name by ISO2.
					if (TextUtils.isEmpty(obchStatNazev = (jeProv ? firma.obchStat : firma.provStat))) {
						CountryISO ci = new CountryISO();
						CoApp.ensureCountryISO2(ci, jeProv ? firma.obchStatKod : firma.provStatKod);
						if (ci.ISO2.equals("CZ"))
							obchStatNazev = "Česká republika";
						else {
							ci.load(ci.ISO2);
							obchStatNazev = ci.name;
						}
					}

					// The firm ID is stored and onOK called only from the positive button of this
					// confirmation.
					GM.ShowQuestion(this, String.format("%s\n\n%s\n%s\n%s\n%s", //
							getString(R.string.msgStartDoc), obchBlok, obchUlice, obchMisto, obchStatNazev),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									getIntent().putExtra("cust", firmaID);
									onOK();
								}
							}, null);
				}
			} else
				showCustDetail(firmaID);
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errCustLoad);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.custlist, menu);
		
		try {
			OFirma firma = null;
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			// Guards against positions outside the list before asking for a cursor.
			if(info.position >=0 && info.position < list.getListView().getCount()) {
				Cursor c = list.getCursor(info.position);
				if(c != null)
					firma = new OFirma(DBase.getString(c, "ID")); 
			}
			// If the firm cannot be loaded, the menu stays as inflated.
			if(firma == null || !firma.isValid())
				return;
				
			MenuItem mnu;
			// Call and SMS items are disabled without a phone number; otherwise their titles
			// include it.
			if (TextUtils.isEmpty(firma.telCislo)) {
				mnu = menu.findItem(R.id.mnuPhoneCall);
				mnu.setEnabled(false);
			} else {
				mnu = menu.findItem(R.id.mnuPhoneCall);
				mnu.setTitle(String.format("%s: %s", getString(R.string.labelCall), firma.telCislo));
			}
			if (TextUtils.isEmpty(firma.telCislo)) {
				mnu = menu.findItem(R.id.mnuSendSMS);
				mnu.setEnabled(false);
			} else {
				mnu = menu.findItem(R.id.mnuSendSMS);
				mnu.setTitle(String.format("%s: %s", getString(R.string.labelSMS), firma.telCislo));
			}
			if (TextUtils.isEmpty(firma.email)) {
				mnu = menu.findItem(R.id.mnuSendEmail);
				mnu.setEnabled(false);
			} else {
				mnu = menu.findItem(R.id.mnuSendEmail);
				mnu.setTitle(String.format("%s: %s", getString(R.string.labelEmail), firma.email));
			}
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errCustLoad);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			Cursor c = null;
			OFirma firma =null;
			Intent intent = null;
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			// Out-of-range positions are passed to super.
			if(info.position < 0 || info.position >= list.getListView().getCount())
				return super.onContextItemSelected(item);
			c = list.getCursor(info.position);
			if (c == null)
				return true;
			// The firm is loaded before the switch because every action below uses its fields.
			firma = new OFirma(DBase.getString(c, "ID")); 

			switch (item.getItemId()) {
			case R.id.mnuDocList:
				intent = new Intent(getApplicationContext(), ActDocHistList.class);
				intent.putExtra("cust", firma.id);
				startActivity(intent);
				return true;
			case R.id.mnuAktList:
				intent = new Intent(getApplicationContext(), ActAktList.class);
				intent.putExtra("cust", firma.id);
				startActivity(intent);
				return true;
			case R.id.mnuEdit:
				showCustDetail(firma.id);
				return true;
			case R.id.mnuShowInMap:
				try {
					// Uses the prov street and city unless provMisto is empty, in which case the
					// obch address is used.
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:0,0?q=%s,%s", 
						TextUtils.isEmpty(firma.provMisto) ? firma.obchUlice : firma.provUlice, 
						TextUtils.isEmpty(firma.provMisto) ? firma.obchMisto : firma.provMisto)));
					startActivity(intent);
				} catch (Exception e) {
					GM.ShowError(this, e, R.string.errRunCommand);
				}
				return true;
			case R.id.mnuPhoneCall:
				try {
					// ACTION_CALL dials directly and needs the CALL_PHONE permission; a failure to
					// start is reported, not thrown.
					intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + firma.telCislo));
					startActivity(intent);
				} catch (Exception e) {
					GM.ShowError(this, e, R.string.errRunCommand);
				}
				return true;
			case R.id.mnuSendSMS:
				try {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+firma.telCislo));
					startActivity(intent);
				} catch (Exception e) {
					GM.ShowError(this, e, R.string.errRunCommand);
				}
				return true;
			case R.id.mnuSendEmail:
				try {
					// The message/rfc822 type narrows the chooser to email apps, and the address
					// goes in as a one-element EXTRA_EMAIL array.
					intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("message/rfc822");
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { firma.email });
					startActivity(intent);
				} catch (Exception e) {
					GM.ShowError(this, e, R.string.errRunCommand);
				}
				return true;
			default:
				// Any other menu ID only shows an info message and is treated as handled.
				GM.ShowInfo(this, R.string.msgActionNotImplemented);
				return true;
			}
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDbRead);
			return false;
		}
	}
	
	/**
	 * An empty custID opens the dialog for a new firm; otherwise it opens the given firm.
	 */
	private void showCustDetail(String custID) {
		DlgCustDetail.OKListener okListener = new DlgCustDetail.OKListener() {
			public void onOK(String newID) {
				// Stored before the reload so that getSql filters on the newly saved ID.
				lastEditID = newID;
				// pokud nejsme ve filtru na posledni editace, tak se do nej prepneme
				// pak je volana onItemSelected a tim se volá onUpdateData
				if(getSelFilterId() == FILTER_LASTEDIT)
					onUpdateData(-1);
				else {
					// Selecting the last-edit entry fires onFilterSel, which does the reload.
					for (int i = 0; i < spFilter.getCount(); i++) {
						SpinnerInt it = (SpinnerInt) spFilter.getItemAtPosition(i);
						if (it.value == FILTER_LASTEDIT) {
							spFilter.setSelection(i);
							break;
						}
					}
				}
			}
		};
		new DlgCustDetail(this, custID, okListener).show();
	}

	// Tato metoda nacte parametry a vrati sql vcetne aplikovaneho principu
	// zobrazeni (vyberu vsech firem nebo jen posledne zmenene)
	private String getSql(String vystup) {
		// For "CNT", ignoring case, only a COUNT query without joins or ORDER BY is built.
		final boolean jeCnt = !TextUtils.isEmpty(vystup) && vystup.equalsIgnoreCase("CNT");

		// Jake sloupce projit
		StringBuilder sbColumns = new StringBuilder();
		ArrayList<ColumnMapping> cols = new ArrayList<ColumnMapping>();
		list.shownColumns.toArray(cols);

		boolean useZpPlat = false;
		boolean useZpDopr = false;
		boolean useAkt = false;
		for(ColumnMapping cm : cols) {
			// Payment, transport and next-visit columns come from joined tables and are aliased to
			// their dbName; all others are read from F. Each fragment starts with a comma so it
			// follows F.ID directly.
			switch(cm.displayNameId) {
			case R.string.labelZpPlat: sbColumns.append(",ZP.Nazev AS " + cm.dbName); useZpPlat = true; break;
			case R.string.labelZpDopr: sbColumns.append(",ZD.Nazev AS " + cm.dbName); useZpDopr = true; break;
			case R.string.labelNextVisit: sbColumns.append(",A.PlanDatumCasZacatku AS " + cm.dbName); useAkt = true; break;
			default: sbColumns.append("," + "F." + cm.dbName); break;
			}
		}

		StringBuilder sb = new StringBuilder();
		if (jeCnt)
			sb.append("SELECT COUNT(ID) FROM Firma AS F");
		else {
			// sloupec _id musi byt na zacatku kvuli adapteru
			sb.append(String.format("SELECT 0 as _id, F.ID %s FROM Firma AS F", sbColumns.toString()));
			if (useZpPlat)
				sb.append(" LEFT OUTER JOIN ZpusobPlatby AS ZP ON (ZP.ID = F.ZpusobPlatby)");
			if (useZpDopr)
				sb.append(" LEFT OUTER JOIN ZpusobDopravy AS ZD ON (ZD.ID = F.ZpusobDopravy)");
			if(useAkt) {
				GregorianCalendar dtNow = new GregorianCalendar();
				GM.setTimePart(dtNow, true);
				// For each firm the subquery picks the earliest planned visit (PlanovanaNavsteva =
				// 1, StavNavstevy 1 or 2) at or after dtNow, ordering by PlanDatumCasZacatku with
				// LIMIT 1. Firms without one get NULL through the left join.
				sb.append(String.format(" LEFT OUTER JOIN (SELECT Firma, PlanDatumCasZacatku FROM Aktivita A1 WHERE A1.ID = " +
						"(SELECT ID FROM Aktivita AS A2 WHERE A1.Firma = A2.Firma " +
						"AND A2.PlanovanaNavsteva = 1 AND A2.StavNavstevy IN(%d, %d) " +
						"AND A2.PlanDatumCasZacatku >= '%s' " +
						"ORDER BY A2.PlanDatumCasZacatku ASC LIMIT 1)) AS A ON (A.Firma = F.ID)",
						1, 2, DBase.dbTime(dtNow)));
			}
		}

		// first tracks whether WHERE has been written, so each later condition uses AND instead.
		boolean first = true;
		// IDs from the "idNotIn" extra are excluded after toSqlList turns them into quoted SQL
		// literals.
		if (getIntent().hasExtra("idNotIn")) {
			sb.append(!first ? " AND" : " WHERE");
			first = false;
			sb.append(String.format(" F.ID NOT IN (%s)", toSqlList(getIntent().getStringExtra("idNotIn"))));
		}
		
		// Filtr
		int selFilter = getSelFilterId();
		switch(selFilter) {
		case FILTER_FULLTEXT:
			if(!TextUtils.isEmpty(filterFullText)) {
				ColumnMapping cm = list.getSearchColumn();
				if(cm != null && !TextUtils.isEmpty(cm.dbName)) {
					String fld = cm.dbName;
					switch(cm.displayNameId) {
					// Search text with no diacritics searches the *Diacr column: "Novak" searches
					// F.ProvNazevDiacr, while "Novák" keeps the mapped ProvNazev column.
					case R.string.labelProvName: if(GM.removeDiacritics(filterFullText).equalsIgnoreCase(filterFullText)) fld = "F.ProvNazevDiacr"; break;
					case R.string.labelObchName: if(GM.removeDiacritics(filterFullText).equalsIgnoreCase(filterFullText)) fld = "F.ObchNazevDiacr"; break;
					}
					sb.append(!first ? " AND" : " WHERE");
					first = false;
					// apostrofy zdvojime, aby nerozbily SQL retezec
					sb.append(String.format(" %s LIKE '%%%s%%'", fld, filterFullText.replace("'", "''")));
				}
			}
			break;
		case FILTER_CITY:
			sb.append(!first ? " AND" : " WHERE");
			first = false;
			// Prefix match on the city, so "Praha" also matches "Praha 4".
			sb.append(String.format(" F.ProvMisto LIKE '%s%%'",((SpinnerInt)spFilter.getSelectedItem()).name.replace("'", "''")));
			break;
		case FILTER_LASTEDIT:
			sb.append(!first ? " AND" : " WHERE");
			first = false;
			// Exact match on the last saved ID; a null ID is written as empty quotes.
			sb.append(String.format(" F.ID = '%s'", lastEditID == null ? "" : lastEditID.replace("'", "''")));
			break;
		}

		// Sort
		if (!jeCnt) {
			// The route filter hides the user sort and orders by CustomerEx.seqNo instead.
			list.showSort(selFilter != FILTER_ROUTE);
			if(selFilter == FILTER_ROUTE) 
				sb.append(" ORDER BY CustomerEx.seqNo");
			else {
				String sort = list.getSqlSort();
				if(!TextUtils.isEmpty(sort))
					sb.append(" ORDER BY " + sort);
			}
		}

		return sb.toString();
	}

	// Rozlozi seznam hodnot oddelenych carkami (i v apostrofech) a vrati ho jako seznam SQL retezcu
	private static String toSqlList(String ids) {
		StringBuilder out = new StringBuilder();
		if (ids == null)
			return out.toString();
		StringBuilder val = new StringBuilder();
		boolean quoted = false, hasVal = false;
		for (int i = 0; i < ids.length(); i++) {
			char ch = ids.charAt(i);
			if (quoted) {
				if (ch == '\'') {
					// Inside quotes a doubled apostrophe is one literal apostrophe; a single one
					// closes the quote.
					if (i + 1 < ids.length() && ids.charAt(i + 1) == '\'') {
						val.append('\'');
						i++;
					} else
						quoted = false;
				} else
					val.append(ch);
			} else if (ch == '\'') {
				quoted = true;
				// hasVal is set at the opening quote so that '' still yields an empty literal.
				hasVal = true;
			} else if (ch == ',') {
				if (hasVal)
					out.append(out.length() > 0 ? "," : "").append('\'').append(val.toString().replace("'", "''")).append('\'');
				val.setLength(0);
				hasVal = false;
			} else if (!Character.isWhitespace(ch)) {
				val.append(ch);
				hasVal = true;
			}
		}
		// Flushes the last item, since the list need not end with a comma.
		if (hasVal)
			out.append(out.length() > 0 ? "," : "").append('\'').append(val.toString().replace("'", "''")).append('\'');
		return out.toString();
	}

	// fromWho: -1 = nove nacteni vcetne poctu, -3 = nacteni okoli viditelne pozice
	@Override
	public void onUpdateData(int fromWho) {
		// Does nothing until onCreate has filled availColumns.
		if(list != null && list.availColumns.size() != 0) {
			try {
				// Zastavime predchozi nacitani dat
				list.stopDataLoad();
				ListView lv = list.getListView();
				HeaderListCursorAdapter ad = (HeaderListCursorAdapter)lv.getAdapter();
				// The last-edit filter passes -1 as the total, a full reload (-1) runs the count
				// query, and -3 reuses the adapter's current item count.
				int cnt_current = ad == null ? -1 : ad.itemCount;

				// Zjistime celkovy pocet
				int cnt_total = getSelFilterId() == FILTER_LASTEDIT ? -1 : 
					(fromWho == -1 ? DBase.getSqlCount(getSql("CNT")) : cnt_current);

				// Sestavime SQL pro nacteni dat
				String sqlAll = getSql(null);
				int offset = 0;
				// Paging applies only when a positive total is known.
				if(cnt_total > 0) {
					// The page unit is the number of visible rows, with at least 10.
					int limit = Math.max(10, list.getListView().getChildCount());
					if(fromWho == -3) {
						// For example, with first visible 100 and limit 10, offset = 100 - 15 = 85
						// and 40 rows are loaded.
						offset = Math.max(0, lv.getFirstVisiblePosition() - limit*3/2);
					}
				
					// Full reloads of 2000 rows or fewer load everything; larger ones fetch only
					// the first limit*4 rows, e.g. LIMIT 0,40.
					if(fromWho == -3 || cnt_total > 2000)
						sqlAll += String.format(" LIMIT %d,%d", offset, limit * 4);
				}
				
				list.startDataLoad(sqlAll, offset, cnt_total);
			} catch (Exception e) {
				// Stops any partial load before reporting the error.
				list.stopDataLoad();
				GM.ShowError(this, e, R.string.errDbRead);
			}
		}
	}
}
