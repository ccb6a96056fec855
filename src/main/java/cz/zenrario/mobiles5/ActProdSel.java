/*
 * Provides the shared screen for product and stock-position lists: stock and filter spinners, the
 * available-only and position-view toggles, full-text search and barcode lookup, all feeding a
 * HeaderList whose SQL the subclass builds. Selection changes cascade: fillStockList sets the
 * stock adapter, onStockSel calls updateFilterList, and the filter spinner's selection calls
 * onUpdateData, so most changes end in a single reload. setCurrentView swaps the list's columns
 * between the subclass's product columns, saved in fields meanwhile, and two position columns.
 * Scans and row taps become an OArtikl, OArtiklSelect or OSkladovaPozice handed to onEdit, and
 * long taps open a detail. onCreate restores the last filter, stock, view and toggle from
 * preferences, and onPause writes back whatever changed.
 */
package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the product and stock-position lists. It owns the stock and filter spinners (filter ids
 * are the FILTER_ constants themselves, so subclasses compare them with ==), the full-text search,
 * the "available only" toggle, the switch to the storage-position view, the barcode lookup and the
 * product detail. Subclasses build the list SQL in onUpdateData and handle a row or scan in onEdit.
 */
public abstract class ActProdSel extends HeaderActivity implements OnHeaderListUpdateDataListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/** Also the "all stocks" item of the stock spinner: GUID-shaped, as ActDocument.onEdit takes it past GM.isGuidValid to the line's own stock. */
	public static final String FILTER_ALL = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
	/**
	 * Only FILTER_ALL and FILTER_STORE are put into the position-view filters here; mapFilters is
	 * filled outside this class.
	 */
	public static final String FILTER_STORE = "STORE";
	public static final String FILTER_DOC = "DOC";
	public static final String FILTER_DIFF = "DIFF";
	public static final String FILTER_SPECIAL = "SPECIAL";
	public static final String FILTER_LAST = "LAST";
	public static final String FILTER_FULLTEXT = "FULLTEXT";
	public static final String FILTER_NOGRP = "NOGRP";
	public static final String FILTER_EMPTY = "EMPTY";

	/**
	 * Preference suffix of the list in the position view, and also the value saved as the last
	 * view.
	 */
	private static final String VIEWSFX_SKPOS = "SkPoz";

	protected HeaderList list = null;
	protected Spinner spFilter = null;
	private Spinner spStock = null;
	protected CompoundButton btnDostupne = null;
	protected CompoundButton btnSkPosView = null;
	/**
	 * Created on first use and then reused; while it is showing, scans go to it instead of onEdit.
	 */
	protected DlgProdDetail dlgDetail = null;

	/** Fixed filters (id -> label) in display order; any other filter id is a stock group. */
	protected Map<String, Integer> mapFilters = new LinkedHashMap<String, Integer>();
	/**
	 * Filters of the position view, filled in onCreate in display order.
	 */
	protected Map<String, Integer> mapFiltersSkPos = new LinkedHashMap<String, Integer>();
	/** Document lines by line id (ActDocument). */
	protected HashMap<String, ODokladPolozka> mapLines = new HashMap<String, ODokladPolozka>();
	protected HashMap<String, ODokladPolozka> mapLinesVzor = new HashMap<String, ODokladPolozka>();

	protected String filterFullText = "";
	/** WHERE condition on Sklad for the stock spinner; empty gives no stocks. */
	protected String strStockFilter = "";
	/**
	 * Id of the last scanned or chosen article, set before onEdit runs.
	 */
	protected String lastProdId = "";
	/**
	 * Read from preferences in onCreate, with the current field value as default; onPause writes
	 * each back only when it changed.
	 */
	protected String iniFilter = "";
	protected String iniStock = "";
	protected String iniViewSfx = "";
	private boolean iniDostupne = false;
	/**
	 * The filter id chosen last; updateFilterList falls back to it when the spinner has no
	 * selection yet.
	 */
	private String lastFilterId = "";

	protected boolean isSkPosView = false;
	protected boolean allowSkPosView = true;
	/**
	 * Puts a FILTER_ALL item at the top of the stock spinner.
	 */
	protected boolean allowAllStocks = false;

	// product columns of the subclass while the position view is shown
	private ArrayList<ColumnMapping> prodAvailColumns = null;
	/**
	 * Filled on entering the position view and put back on leaving it; both are null until the
	 * first switch.
	 */
	private Row prodDefaultColumns = null;

	protected abstract void onEdit(int position, Object obj, double qty);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Typed keys start a local search, which comes back through onNewIntent.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		enableKbScanner = true;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		iniFilter = pref.getString(Setup.PROD_LASTFILTER, iniFilter);
		iniStock = pref.getString(Setup.PROD_LASTSTOCK, iniStock);
		iniViewSfx = pref.getString(Setup.PROD_LASTVIEWSFX, iniViewSfx);
		// Restored now but applied to the toggle only when a layout with btnDostupne is set.
		iniDostupne = pref.getBoolean(Setup.FILTER_DOSTUPNE, iniDostupne);

		// FILTER_ALL heads the position filters, so it is the fallback selection of that view.
		mapFiltersSkPos.put(FILTER_ALL, R.string.filterSkPosAll);
		mapFiltersSkPos.put(FILTER_STORE, R.string.filterSkPosStore);
	}

	/** Runs inside every setContent: binds the list and the filter views of the new layout. */
	@Override
	public void onContentChanged() {
		super.onContentChanged();

		// Read before the views are replaced, so the stock and toggle state carry over to the new
		// layout; on the first call there are no views and the saved values apply.
		String curStock = getSelStockId();
		boolean dostupne = btnDostupne != null ? btnDostupne.isChecked() : iniDostupne;

		list = (HeaderList) findViewById(R.id.hdrList);

		spFilter = (Spinner) findViewById(R.id.spFilter);
		if (spFilter != null) spFilter.setOnItemSelectedListener(onFilterSel);

		btnDostupne = (CompoundButton) findViewById(R.id.btnDostupne);
		if (btnDostupne != null) {
			btnDostupne.setChecked(dostupne);
			btnDostupne.setVisibility(CoApp.enableDostupneFilter ? View.VISIBLE : View.GONE);
			btnDostupne.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Toggling reloads the list with the current filter; the stock and filter
					// spinners are not touched.
					onUpdateData(-1);
				}
			});
		}

		btnSkPosView = (CompoundButton) findViewById(R.id.btnSkPozView);
		if (btnSkPosView != null) {
			btnSkPosView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The request may be downgraded by setCurrentView when the stock has no
					// positions.
					setCurrentView(!isSkPosView);
				}
			});
		}

		View btn = findViewById(R.id.btnSearch);
		if (btn != null) btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSearchRequested();
			}
		});

		spStock = (Spinner) findViewById(R.id.spStock);
		// The previous stock wins over the saved one; filling the stock spinner sets off the
		// filter refill and the data load.
		if (spStock != null) fillStockList(TextUtils.isEmpty(curStock) ? iniStock : curStock);
		updateSkPosViewButton();
	}

	private void fillStockList(String selStockId) {
		ArrayList<SpinnerString> arr = new ArrayList<SpinnerString>();
		int sel = -1;
		if (allowAllStocks) {
			arr.add(new SpinnerString(getString(R.string.filterStockAll), FILTER_ALL));
			if (FILTER_ALL.equalsIgnoreCase(selStockId)) sel = 0;
		}
		// strStockFilter is SQL text inserted into the query as is and is read here, so it must be
		// set before the content view.
		if (!TextUtils.isEmpty(strStockFilter)) {
			Cursor c = null;
			try {
				c = DBase.db.rawQuery("SELECT ID, Nazev FROM Sklad WHERE " + strStockFilter + " ORDER BY Nazev", null);
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					arr.add(new SpinnerString(DBase.getString(c, 1), DBase.getString(c, 0)));
					// The first case-insensitive id match is selected; with no match the spinner
					// stays on item 0, which is "all stocks" when that item is offered.
					if (sel < 0 && DBase.getString(c, 0).equalsIgnoreCase(selStockId)) sel = arr.size() - 1;
				}
			} catch (Exception e) {
				GM.ShowError(this, e, R.string.errDbRead);
			} finally {
				try { if (c != null && !c.isClosed()) c.close(); } catch (Exception e) {}
			}
		}

		ArrayAdapter<SpinnerString> adapter = new ArrayAdapter<SpinnerString>(this, R.layout.rowspinner, arr);
		// Notification is switched off because the list is complete before the adapter is set.
		adapter.setNotifyOnChange(false);
		adapter.setDropDownViewResource(R.layout.rowspinner);
		spStock.setOnItemSelectedListener(onStockSel);
		spStock.setAdapter(adapter); // => updateFilterList => LOAD DATA
		// Selecting another item makes onStockSel run again for the chosen stock.
		if (sel >= 0) spStock.setSelection(sel);
	}

	private AdapterView.OnItemSelectedListener onStockSel = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The position button's visibility depends on the newly selected stock.
			updateSkPosViewButton();
			// a stock without positions has no position view
			if (isSkPosView && !CoApp.existSkPos(getSelStockId())) setCurrentView(false);
			else updateFilterList(getSelStockId());
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private AdapterView.OnItemSelectedListener onFilterSel = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			SpinnerString it = (SpinnerString) parent.getItemAtPosition(position);
			if (it == null) return;
			// Kept so updateFilterList can reselect it while the spinner has no current item.
			lastFilterId = it.value;
			onUpdateData(-1);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private void updateSkPosViewButton() {
		if (btnSkPosView == null) return;
		// Shown only when CoApp.evidovatSkladPozice is set, allowSkPosView holds and
		// CoApp.existSkPos finds positions for the selected stock; the checked state mirrors
		// isSkPosView.
		btnSkPosView.setVisibility(CoApp.evidovatSkladPozice && allowSkPosView && CoApp.existSkPos(getSelStockId()) ? View.VISIBLE : View.GONE);
		btnSkPosView.setChecked(isSkPosView);
	}

	/**
	 * Refills the filter spinner: the fixed filters of the current view, then, for products of a
	 * stock that has groups, "no group" and the groups. Keeps the current filter if it is still
	 * offered, else selects iniFilter, else the first item; the selection reloads the list.
	 */
	protected void updateFilterList(String stockId) {
		if (spFilter == null) return;

		// The filter chosen before the refill, taken from the spinner or, if nothing is selected,
		// from lastFilterId.
		SpinnerString cur = (SpinnerString) spFilter.getSelectedItem();
		String prevId = cur != null ? cur.value : lastFilterId;

		ArrayList<SpinnerString> arr = new ArrayList<SpinnerString>();
		for (Map.Entry<String, Integer> e : (isSkPosView ? mapFiltersSkPos : mapFilters).entrySet()) {
			// Compared by reference: the full-text item shows the current search text instead of
			// its fixed label.
			String name = e.getKey() == FILTER_FULLTEXT ? getFullTextLabel() : getString(e.getValue());
			arr.add(new SpinnerString(name, e.getKey()));
		}

		// Groups are read only in the product view and only for one real stock; FILTER_ALL is
		// GUID-shaped, so it is excluded explicitly.
		if (!isSkPosView && GM.isGuidValid(stockId) && !FILTER_ALL.equals(stockId)) {
			Cursor c = null;
			try {
				c = DBase.db.rawQuery("SELECT * FROM SkupinaZasob WHERE Sklad = ? ORDER BY Nazev", new String[] { stockId });
				// The "no group" item is added only when the stock has at least one group, and the
				// loop then starts on that first row.
				if (c.moveToFirst()) arr.add(new SpinnerString(getString(R.string.filterProdNoGrp), FILTER_NOGRP));
				for (; !c.isAfterLast(); c.moveToNext()) {
					OSkupinaZasob grp = new OSkupinaZasob(c);
					arr.add(new SpinnerString(grp.nazev, grp.id));
				}
			} catch (Exception e) {
				GM.ShowError(this, e, R.string.errDbRead);
			} finally {
				try { if (c != null && !c.isClosed()) c.close(); } catch (Exception e) {}
			}
		}

		// Example: moving from a stock with group G selected to a stock without groups does not
		// find G, so iniFilter is tried next, and item 0 last.
		int sel = findFilter(arr, prevId);
		if (sel < 0) sel = findFilter(arr, iniFilter);
		if (sel < 0) sel = 0;

		ArrayAdapter<SpinnerString> adapter = new ArrayAdapter<SpinnerString>(this, R.layout.rowspinner, arr);
		adapter.setNotifyOnChange(false);
		adapter.setDropDownViewResource(R.layout.rowspinner);
		spFilter.setAdapter(adapter); // => LOAD DATA
		// This fails only for an empty list, and then nothing is selected.
		if (sel < arr.size()) spFilter.setSelection(sel);
	}

	/**
	 * Matches ignoring case; an empty id never matches.
	 */
	private static int findFilter(ArrayList<SpinnerString> arr, String id) {
		if (!TextUtils.isEmpty(id))
			for (int i = 0; i < arr.size(); i++)
				if (arr.get(i).value.equalsIgnoreCase(id)) return i;
		return -1;
	}

	private String getFullTextLabel() {
		return String.format("- %s: %s -", getString(R.string.labelFulltext), filterFullText);
	}

	/** The selected filter id: a FILTER_ constant or a group id, FILTER_ALL when none. */
	protected final String getSelFilterId() {
		if (spFilter != null) {
			SpinnerString it = (SpinnerString) spFilter.getSelectedItem();
			if (it != null) return it.value;
		}
		return FILTER_ALL;
	}

	/** The selected stock id, FILTER_ALL for all stocks, "" without a stock. */
	protected final String getSelStockId() {
		if (spStock != null) {
			SpinnerString it = (SpinnerString) spStock.getSelectedItem();
			if (it != null) return it.value;
		}
		return "";
	}

	/** The quoted ids of the group and all its subgroups, for "Z.Skupina IN (...)". */
	protected String getProdGrpIn(String grpId) {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(grpId);
		// ids grows while it is walked, so this is a breadth-first walk down NadrazenaSkupina, and
		// the contains check stops a cycle from looping forever. Example: G with children H and I,
		// where H has child J, gives 'G','H','I','J'.
		for (int i = 0; i < ids.size(); i++) {
			Cursor c = null;
			try {
				c = DBase.db.rawQuery("SELECT * FROM SkupinaZasob WHERE NadrazenaSkupina = ?", new String[] { ids.get(i) });
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					String id = new OSkupinaZasob(c).id;
					if (!ids.contains(id)) ids.add(id);
				}
			} finally {
				try { if (c != null && !c.isClosed()) c.close(); } catch (Exception e) {}
			}
		}

		StringBuilder sb = new StringBuilder();
		for (String id : ids) {
			if (sb.length() > 0) sb.append(',');
			// Single quotes are doubled so each id is a valid SQL string literal.
			sb.append('\'').append(id.replace("'", "''")).append('\'');
		}
		return sb.toString();
	}

	/** Switches between the product list and the list of positions of the selected stock. */
	protected void setCurrentView(boolean skPos) {
		if (list == null) return;
		// A request for the position view falls back to products when the subclass disallows it or
		// the stock has no positions.
		if (skPos && (!allowSkPosView || !CoApp.existSkPos(getSelStockId()))) skPos = false;

		if (skPos != isSkPosView) {
			// Any running load is stopped and the cursor dropped before the column sets change.
			list.stopDataLoad();
			if (list.getCursor() != null) list.setCursor(null);

			if (skPos) {
				// Copies are kept because the list's own collections are cleared and refilled
				// below.
				prodAvailColumns = new ArrayList<ColumnMapping>(list.availColumns);
				prodDefaultColumns = new Row();
				prodDefaultColumns.addAll(list.defaultColumns);
				ColumnMapping cmKod = new ColumnMapping("Kod", 0, R.string.labelSkPos);
				ColumnMapping cmQty = new ColumnMapping("storeQty", 2, R.string.labelStockQty);
				list.availColumns.clear();
				list.availColumns.add(cmKod);
				list.availColumns.add(cmQty);
				list.defaultColumns.clear();
				list.defaultColumns.add(new Column(cmKod, -2, Gravity.LEFT, 20, 0));
				list.defaultColumns.add(new Column(cmQty, 95, Gravity.RIGHT, 20, 0));
			} else {
				list.availColumns.clear();
				list.availColumns.addAll(prodAvailColumns);
				list.defaultColumns.clear();
				list.defaultColumns.addAll(prodDefaultColumns);
			}
			// With shownColumns cleared and the suffix switched, list.init starts from the new
			// view's columns and preferences.
			list.shownColumns.clear();
			list.prefSuffix = skPos ? VIEWSFX_SKPOS : "";
			isSkPosView = skPos;
			list.init();
		}

		updateSkPosViewButton();
		// With a filter spinner the reload goes through the filter refill and its selection;
		// without one, the data is loaded directly.
		if (spFilter != null) updateFilterList(getSelStockId());
		else onUpdateData(-1);
	}

	/**
	 * Opens the detail of an article (DlgProdDetail) or a position (ActSkPos). Without obj the row
	 * at position is used: its "ID" is a position in the position view, else an article.
	 */
	protected void onDetail(int position, Object obj) {
		try {
			// Without obj, the tapped row's ID column is read as a position id in the position
			// view and as an article id otherwise.
			if (obj == null) {
				Cursor c = list != null ? list.getCursor(position) : null;
				if (c == null) return;
				String id = DBase.getString(c, "ID");
				if (isSkPosView) obj = new OSkladovaPozice(id);
				else obj = new OArtikl(id);
			}

			if (obj instanceof OSkladovaPozice) {
				// no dialog of ours stays open for the position
				dlgNOEDITSCANShowing = false;
				Intent intent = new Intent(this, ActSkPos.class);
				intent.putExtra("ID", ((OSkladovaPozice) obj).id);
				intent.putExtra("stockID", getSelStockId());
				startActivity(intent);
			} else if (obj instanceof OArtikl && ((OArtikl) obj).isValid()) {
				if (dlgDetail == null) dlgDetail = new DlgProdDetail(this);
				dlgDetail.data.copyFrom((OArtikl) obj);
				// "All stocks" is passed to the detail as an empty stock id.
				dlgDetail.curStockID = FILTER_ALL.equals(getSelStockId()) ? "" : getSelStockId();
				dlgDetail.show();
			}
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDbRead);
		}
	}

	/** Whether a scanned article must have a stock row (Zasoba) in the selected stock. */
	protected boolean joinZasobyForScan() {
		// Subclasses override this to match scans against all articles, even with a stock
		// selected.
		return true;
	}

	@Override
	protected void onBarCode(String barCode) {
		// A plain scan decodes the code with its compound parts.
		onBarCode(barCode, false);
	}

	/**
	 * Finds the scanned position (position view) or article and passes it to onEdit. special is
	 * the EAN mode without compound-code parts (EAN.update).
	 */
	@Override
	protected void onBarCode(String barCode, boolean special) {
		// While the detail dialog is open, scans go to it, and the scanner is re-enabled at once.
		if (dlgDetail != null && dlgDetail.isShowing()) {
			dlgDetail.onBarCode(barCode);
			enableSCANNER(true);
			return;
		}

		Cursor c = null;
		try {
			String stockId = getSelStockId();
			if (isSkPosView) {
				// In the position view the scan is matched with LIKE against Kod in the selected
				// stock; on a miss the code is shown, and finally still closes the cursor and
				// calls scanDone.
				c = DBase.db.rawQuery("SELECT * FROM SkladPozice WHERE Sklad = ? AND Kod LIKE ?", new String[] { stockId, barCode });
				if (!c.moveToFirst()) {
					GM.ShowError(this, String.format("%s\n(%s)", getString(R.string.errSkPosNotFound), barCode));
					return;
				}
				onEdit(-1, new OSkladovaPozice(c), 0);
				return;
			}

			// CoApp.ean decodes the scan into eanCode and eanWeight; the queries below use
			// eanCode, not the raw scan.
			CoApp.ean.update(barCode, special);
			if (EAN.CODE_NOT_ALLOWED.equals(CoApp.ean.eanCode)) {
				GM.ShowError(this, String.format("%s\n(%s)", getString(R.string.errNotAllowedCode), barCode));
				return;
			}

			// With joinZasobyForScan true and a GUID-shaped stock id, only articles that have a
			// Zasoba row for that stock id match.
			if (joinZasobyForScan() && GM.isGuidValid(stockId))
				c = DBase.db.rawQuery("SELECT A.ID FROM Artikl AS A INNER JOIN Zasoba AS Z ON (Z.Artikl = A.ID AND Z.Sklad = ?) WHERE A.CarovyKod LIKE ?", new String[] { stockId, CoApp.ean.eanCode });
			else
				c = DBase.db.rawQuery("SELECT A.ID FROM Artikl AS A WHERE A.CarovyKod LIKE ?", new String[] { CoApp.ean.eanCode });

			OArtikl artikl = null;
			// More than one match opens a chooser; the cursor is closed in finally after the
			// chooser has copied its ids.
			if (c.getCount() > 1) {
				showArtiklChooser(c);
				return;
			}
			if (c.moveToFirst())
				artikl = new OArtikl(DBase.getString(c, 0));
			else if (CoApp.povolitAltKody) {
				c.close();
				c = DBase.db.rawQuery("SELECT Artikl, MJ FROM ArtiklIdentifikace WHERE Kod LIKE ?", new String[] { CoApp.ean.eanCode });
				if (c.moveToFirst()) {
					artikl = new OArtikl(DBase.getString(c, 0));
					artikl.BC = CoApp.ean.eanCode;
					artikl.MJ = DBase.getString(c, 1);
					OArtiklMJ mj = new OArtiklMJ(artikl.id, artikl.MJ);
					if (mj.isValid()) CoApp.ean.eanWeight = mj.getVychoziMnozstvi(CoApp.ean.eanWeight);
				}
			}

			// Both a miss and an id that no longer loads a valid article show the decoded code.
			if (artikl == null || !artikl.isValid()) {
				GM.ShowError(this, String.format("%s\n(%s)", getString(R.string.errProdNotFound), CoApp.ean.eanCode));
				return;
			}

			lastProdId = artikl.id;
			// -1 marks a scan rather than a list row, and the quantity is the weight decoded from
			// the code.
			onEdit(-1, artikl, CoApp.ean.eanWeight);
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDbRead);
		} finally {
			try { if (c != null && !c.isClosed()) c.close(); } catch (Exception e) {}
			scanDone();
		}
	}

	// the scanner comes back unless a dialog or an unfinished edit holds it
	private void scanDone() {
		if (!dlgNOEDITSCANShowing && isEDITEnabled()) enableSCANNER(true);
	}

	/** Several articles share the scanned code: the user picks one. */
	private void showArtiklChooser(Cursor c) {
		// The cursor is read here, before onBarCode closes it in finally.
		final ArrayList<OArtiklSelect> arrProd = new ArrayList<OArtiklSelect>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			arrProd.add(new OArtiklSelect(DBase.getString(c, 0)));

		AlertDialog dlg = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_dialer)
				.setTitle(String.format("%s: %s", getString(R.string.labelBC), CoApp.ean.eanCode))
				.setAdapter(new ArtiklSelectAdapter(this, arrProd), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						((AlertDialog) dlg).setOnDismissListener(null);
						dlgNOEDITSCANShowing = false;
						OArtiklSelect prod = arrProd.get(which);
						lastProdId = prod.id;
						onEdit(-1, prod, CoApp.ean.eanWeight);
						scanDone();
					}
				}).create();
		dlg.setOnDismissListener(enableEDITSCANOnDismiss);
		// Set before show, so the scanDone that runs in onBarCode's finally right after this
		// leaves the scanner off while the chooser is open.
		dlgNOEDITSCANShowing = true;
		dlg.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap edits only while editing is enabled; onEdit gets the row position and no object.
		if (isEDITEnabled()) onEdit(position, null, 0);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returns true so the long tap does not also count as a click.
		onDetail(position, null);
		return true;
	}

	@Override
	public boolean onSearchRequested() {
		ColumnMapping cm = list != null ? list.getSearchColumn() : null;
		// Search needs a search column that has a database name; otherwise an info is shown and no
		// search starts.
		if (cm == null || TextUtils.isEmpty(cm.dbName)) {
			GM.ShowError(this, R.string.msgSearchInfo);
			return false;
		}
		// Starts the system search prefilled with the last text; the result comes back through
		// onNewIntent.
		startSearch(filterFullText, true, null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (!Intent.ACTION_SEARCH.equals(intent.getAction()) || spFilter == null) return;

		// A missing query counts as an empty search text.
		filterFullText = intent.getStringExtra(SearchManager.QUERY);
		if (filterFullText == null) filterFullText = "";
		for (int i = 0; i < spFilter.getCount(); i++) {
			SpinnerString it = (SpinnerString) spFilter.getItemAtPosition(i);
			// Compared by reference, like all filter ids.
			if (it.value != FILTER_FULLTEXT) continue;
			it.name = getFullTextLabel();
			// re-selecting the selected item fires nothing, so reload by hand
			if (getSelFilterId() == FILTER_FULLTEXT) {
				((ArrayAdapter<?>) spFilter.getAdapter()).notifyDataSetChanged();
				onUpdateData(-1);
			} else spFilter.setSelection(i);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.listoption, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The search item is enabled, and titled with the column name, only when the list has a
		// searchable column.
		MenuItem mnu = menu.findItem(R.id.mnuSearch);
		if (mnu != null && list != null) {
			ColumnMapping cm = list.getSearchColumn();
			mnu.setEnabled(cm != null && !TextUtils.isEmpty(cm.dbName));
			if (cm != null && !TextUtils.isEmpty(cm.dbName))
				mnu.setTitle(String.format("%s '%s'", getString(R.string.labelSearch), getString(cm.displayNameId)));
			else
				mnu.setTitle(String.format("%s...", getString(R.string.labelSearch)));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mnuSetupHdr:
			if (list != null) list.setupHeader();
			return true;
		case R.id.mnuSearch:
			onSearchRequested();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/** Remembers the filter, the stock, the view and the "available" toggle when they changed. */
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		boolean changed = false;

		// The filter is saved only when the spinner has a selection and it differs from the saved
		// one.
		if (spFilter != null && spFilter.getSelectedItem() != null && !getSelFilterId().equalsIgnoreCase(iniFilter)) {
			iniFilter = getSelFilterId();
			ed.putString(Setup.PROD_LASTFILTER, iniFilter);
			changed = true;
		}
		String stockId = getSelStockId();
		// Only a single real stock is remembered; "all stocks" and no stock keep the previous
		// value.
		if (GM.isGuidValid(stockId) && !FILTER_ALL.equals(stockId) && !stockId.equalsIgnoreCase(iniStock)) {
			iniStock = stockId;
			ed.putString(Setup.PROD_LASTSTOCK, iniStock);
			changed = true;
		}
		String viewSfx = isSkPosView ? VIEWSFX_SKPOS : "";
		// The view is saved only on screens that have the position button and allow the view.
		if (btnSkPosView != null && allowSkPosView && !viewSfx.equals(iniViewSfx)) {
			iniViewSfx = viewSfx;
			ed.putString(Setup.PROD_LASTVIEWSFX, iniViewSfx);
			changed = true;
		}
		// The toggle is saved only while it is visible.
		if (btnDostupne != null && btnDostupne.getVisibility() == View.VISIBLE && btnDostupne.isChecked() != iniDostupne) {
			iniDostupne = btnDostupne.isChecked();
			ed.putBoolean(Setup.FILTER_DOSTUPNE, iniDostupne);
			changed = true;
		}
		// All changes go out in one commit, and there is none when nothing changed.
		if (changed) ed.commit();
	}
}
