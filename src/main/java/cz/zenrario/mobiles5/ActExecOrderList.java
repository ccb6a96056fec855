/*
 * Lets the user pick orders from a daily delivery menu and turn them into one document. The list
 * shows Vzor rows, limited by the menu's number prefixes and, unless the checkbox is ticked, to
 * orders with items left. Taps and scans add IDs to setSel, which onGetColor reads to colour the
 * rows. Execute runs vyridit, which asks for the target menu, can lock the orders through
 * CoCommunication, and starts ActDocument with editing disabled. onActivityResult then clears the
 * selection or unlocks the orders, reloads the list and re-enables editing.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Lists the orders to fulfil (Vzor) of a daily delivery menu. A tap or a scanned number selects
 * an order, and Execute makes one document of a chosen target menu from the selected orders in
 * ActDocument.
 */
public class ActExecOrderList extends HeaderActivity implements OnHeaderListUpdateDataListener, OnHeaderListGetColorListener, OnItemClickListener {

	private HeaderList		list		= null;
	private CheckBox		chbInclDone	= null;
	private TextView		tvDocCnt	= null;
	private TextView		tvNetPrice	= null;
	private TextView		tvTotPrice	= null;
	private Button			btnOnline	= null;

	/**
	 * Loaded from the "fromMenu" extra in onCreate. Its name titles the screen, and its vzorPrefix
	 * controls both the number filter and the online button.
	 */
	private OMenu fromMenu = new OMenu();
	/**
	 * The last saved state of the include-done checkbox; onPause compares against it so the
	 * preference is written only on a change.
	 */
	private boolean iniInclDone = true;

	/**
	 * Selected order IDs in the order they were selected. The first one gives the document its
	 * header and the offered target menus.
	 */
	private LinkedHashSet<String> setSel = new LinkedHashSet<String>();

	/**
	 * Orders locked on the server for the document being made ("id1|id2"), to unlock when the
	 * document is not saved.
	 */
	private String lockedIDs = null;
	/**
	 * The order type sent with the unlock request; it is meaningful only while lockedIDs is
	 * non-null.
	 */
	private int lockedTypVzoru = 0;

	/**
	 * The order-number dialog and its field are created on first use and reused afterwards.
	 */
	private AlertDialog	dlgBC		= null;
	private EditText	etEditValue	= null;

	@Override
	protected void onPause() {
		super.onPause();
		if (iniInclDone != chbInclDone.isChecked()) {
			iniInclDone = chbInclDone.isChecked();
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("list_inclDone", iniInclDone).commit();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!DBase.isOpen()) { GM.ShowErrorAndFinish(this, R.string.appFinished); return; }
		if (!getIntent().hasExtra("fromMenu")) { GM.ShowErrorAndFinish(this, "Internal ERROR: menu source not specified!"); return; }
		try {
			fromMenu.load(getIntent().getStringExtra("fromMenu"));
		} catch (Exception e) {
			GM.ShowErrorAndFinish(this, e, R.string.errDbRead);
			return;
		}

		enableKbScanner = true;
		setContent(R.layout.execorderlist, fromMenu.nazev);
		// Done orders are hidden until the user has stored another choice.
		iniInclDone = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("list_inclDone", false);

		list = (HeaderList)findViewById(R.id.hdrList);
		ColumnMapping cmCislo = new ColumnMapping("Cislo", 0, R.string.labelDocNo);
		ColumnMapping cmPrijatyDoklad = new ColumnMapping("PrijatyDoklad", 0, R.string.labelSrcDocNo);
		ColumnMapping cmDatVyst = new ColumnMapping("DatumVytvoreni", 3, R.string.labelDtCreate);
		ColumnMapping cmDatVyridit = new ColumnMapping("DatumVyriditDo", 3, R.string.labelDtDue);
		ColumnMapping cmCenaCelkem = new ColumnMapping("CenaCelkem", 2, R.string.labelTotPrice);
		ColumnMapping cmZbyva = new ColumnMapping("PocetPolozekProVykryti", 1, R.string.labelLineExecCnt);
		ColumnMapping cmDodNazev = new ColumnMapping("DodAdrNazev", 0, R.string.labelDodName);
		ColumnMapping cmDodUlice = new ColumnMapping("DodAdrUlice", 0, R.string.labelDodStreet);
		ColumnMapping cmDodMisto = new ColumnMapping("DodAdrMisto", 0, R.string.labelDodCity);
		list.availColumns.add(cmCislo);
		list.availColumns.add(cmPrijatyDoklad);
		list.availColumns.add(new ColumnMapping("VariabilniSymbol", 0, R.string.labelVarSym));
		list.availColumns.add(new ColumnMapping("DocNazev", 0, R.string.labelName));
		list.availColumns.add(new ColumnMapping("Poznamka", 0, R.string.labelNote));
		list.availColumns.add(cmDatVyst);
		list.availColumns.add(cmDatVyridit);
		list.availColumns.add(cmCenaCelkem);
		list.availColumns.add(new ColumnMapping("CenaZaklad", 2, R.string.labelNetPrice));
		list.availColumns.add(new ColumnMapping("KodMeny", 0, R.string.labelCurrency));
		list.availColumns.add(new ColumnMapping("PocetPolozek", 1, R.string.labelLineCnt));
		list.availColumns.add(cmZbyva);
		list.availColumns.add(new ColumnMapping("PocetJednotek", 2, R.string.labelPocet));
		list.availColumns.add(new ColumnMapping("KodAdresy", 0, R.string.labelCode));
		list.availColumns.add(new ColumnMapping("NazevAdresy", 0, R.string.labelAddrName));
		list.availColumns.add(cmDodNazev);
		list.availColumns.add(cmDodUlice);
		list.availColumns.add(cmDodMisto);
		list.availColumns.add(new ColumnMapping("DodAdrPsc", 0, R.string.labelDodZip));
		list.availColumns.add(new ColumnMapping("ICO", 0, R.string.labelICO));
		list.availColumns.add(new ColumnMapping("DIC", 0, R.string.labelDIC));

		list.defaultColumns.add(new Column(cmCislo
					, -2, 3
					, 20, 0
					, new Row(new Column(cmPrijatyDoklad
									, -2, 51
									, 12, 0))));
		list.defaultColumns.add(new Column(cmDatVyridit
				, 100, 5
				, 20, 0
				, new Row(new Column(cmCenaCelkem
									, 100, 5
									, 20, 0))
				, new Row(new Column(cmZbyva
									, -2, 53
									, 12, 0))));
		list.defaultColumns.add(new Column(cmDodNazev
									, 100, 5
									, 16, 0
									, new Row(new Column(cmDodUlice
													, 100, 5
													, 12, 0))
									, new Row(new Column(cmDodMisto
													, 100, 5
													, 12, 0))));
		list.init();

		tvDocCnt = (TextView)findViewById(R.id.tvDocCnt);
		tvNetPrice = (TextView)findViewById(R.id.tvNetPrice);
		tvTotPrice = (TextView)findViewById(R.id.tvTotPrice);

		chbInclDone = (CheckBox)findViewById(R.id.chbInclDone);
		chbInclDone.setChecked(iniInclDone);
		// The checkbox reloads the list at once; its state reaches the preferences only in
		// onPause.
		chbInclDone.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				onUpdateData(-1);
			}
		});

		findViewById(R.id.btnExec).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				vyridit();
			}
		});

		// A prefix containing "online" (any case) offers downloading an order by its number, as
		// in ActExecKontrolaList, and is then no number filter.
		if (fromMenu.vzorPrefix.toLowerCase().contains("online")) {
			btnOnline = (Button)findViewById(R.id.btnOnline);
			btnOnline.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					downloadOnline();
				}
			});
		} else {
			findViewById(R.id.btnOnline).setVisibility(View.GONE);
		}

		// The first load runs after the checkbox and the list exist, since onUpdateData reads
		// both.
		onUpdateData(-1);
	}

	@Override
	public void onItemClick(AdapterView<?> aView, View view, int pos, long id) {
		// A tap selects the order or drops it from the selection; the colour shows the state.
		Cursor cursor = list.getCursor(pos);
		if (cursor == null) return;
		String vzorID = DBase.getString(cursor, "ID");
		// remove returns false when the ID was not selected, so this one line toggles: the first
		// tap adds the order, the second removes it. invalidateViews redraws the rows so
		// onGetColor shows the new state.
		if (!setSel.remove(vzorID)) setSel.add(vzorID);
		list.getListView().invalidateViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.listoption, menu);
		// Only mnuSetupHdr is kept.
		for (int i = menu.size() - 1; i >= 0; i--) {
			// Walking from the last index down keeps the indices of not-yet-visited items valid
			// after a removal.
			MenuItem mnuItem = menu.getItem(i);
			if (mnuItem.getItemId() == R.id.mnuSetupHdr) continue;
			menu.removeItem(mnuItem.getItemId());
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.mnuSetupHdr) {
			list.setupHeader();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onBarCode(String code) {
		// While the order number dialog is open, a scan fills it and presses OK.
		if (etEditValue != null && dlgBC != null && dlgBC.isShowing()) {
			etEditValue.setText(code);
			dlgBC.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The scanner is re-enabled here because this path returns before the finally below.
			enableSCANNER(true);
			return;
		}

		Cursor cursor = null;
		try {
			// Without wildcards, SQLite LIKE matches the whole number ignoring ASCII case. Only
			// the first match is used, and a scan only adds, so scanning an already selected order
			// keeps it selected.
			cursor = DBase.db.rawQuery("SELECT ID FROM Vzor WHERE Cislo LIKE ?", new String[] { code });
			if (cursor.moveToFirst()) {
				setSel.add(DBase.getString(cursor, "ID"));
				list.getListView().invalidateViews();
			} else {
				GM.ShowError(this, String.format("%s\n(%s)", getString(R.string.errDocNotFound), code));
			}
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDbRead);
		} finally {
			// After the lookup, the scanner is switched back on unless dlgNOEDITSCANShowing is
			// set.
			try { if (cursor != null && !cursor.isClosed()) cursor.close(); } catch (Exception e) {} finally { if (dlgNOEDITSCANShowing == false) enableSCANNER(true); }
		}
	}

	private void downloadOnline() {
		if (dlgBC == null) {
			etEditValue = new EditText(this);
			etEditValue.setMaxLines(1);
			etEditValue.setInputType(InputType.TYPE_CLASS_TEXT);
			dlgBC = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_edit)
									.setCancelable(true)
									.setView(etEditValue)
									.setPositiveButton(R.string.labelOk, null)
									.setNegativeButton(R.string.labelCancel, null)
									.create();
		}

		// The field is cleared on each opening so an earlier number is not reused.
		etEditValue.setText("");
		dlgBC.setTitle(R.string.labelDocNo);
		dlgBC.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dlgBC.show();
		// Set after show(), when the button exists; an empty number keeps the dialog open.
		dlgBC.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = etEditValue.getText().toString().trim();
				if (TextUtils.isEmpty(text)) {
					GM.ShowError(ActExecOrderList.this, R.string.errEnterDocNo);
					return;
				}
				dlgBC.dismiss();
				CoCommunication.downloadVyrizovani(ActExecOrderList.this, text, new CoCommunication.CommResultListener() {
					public void onResult(boolean isOK, Bundle data) {
						// A failed download or a missing result leaves the selection untouched.
						if (!isOK || data == null) return;
						// The downloaded order alone is executed.
						setSel.clear();
						setSel.add(data.getString("docID"));
						onUpdateData(-1);
						vyridit();
					}
				});
			}
		});
	}

	/**
	 * Asks for the target menu (and for a transfer its target stock) of the selected orders.
	 */
	private void vyridit() {
		// Runs only while editing is enabled; openDoc disables it until the document returns.
		if (!isEDITEnabled()) return;
		if (setSel.size() == 0) {
			GM.ShowInfo(this, R.string.msgNoSelOrder);
			return;
		}

		// The IDs are joined in selection order, e.g. orders A then B give "A|B". This string is
		// both the ActDocument extra and the lock request.
		final String orderIDs = TextUtils.join("|", setSel);
		final OVzor vzor;
		final ArrayList<SpinnerString> targets;
		final ArrayList<String> cisla = new ArrayList<String>();
		try {
			// Only the first selected order decides the offered target menus; the others just add
			// their numbers to the list in the dialog. Any read error stops before the dialog
			// opens.
			vzor = new OVzor(setSel.iterator().next());
			targets = OVzor.getAvailTargetDoc(vzor.typVzoru, vzor.cisloDokladu);
			for (String vzorID : setSel) cisla.add(new OVzor(vzorID).cisloDokladu);
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDbRead);
			return;
		}
		if (targets.size() == 0) {
			GM.ShowError(this, R.string.msgOrderNoTarget);
			return;
		}

		View view = getLayoutInflater().inflate(R.layout.execorder, null);
		((ListView)view.findViewById(R.id.listOrders)).setAdapter(new ArrayAdapter<String>(this, R.layout.rowspinner, cisla));

		final View rowStock = view.findViewById(R.id.rowStock);
		final Spinner spStock = (Spinner)view.findViewById(R.id.spStock);
		final Spinner spDoc = (Spinner)view.findViewById(R.id.spDoc);
		ArrayAdapter<SpinnerString> docAdapter = new ArrayAdapter<SpinnerString>(this, R.layout.rowspinner, targets);
		docAdapter.setDropDownViewResource(R.layout.rowspinner);
		spDoc.setAdapter(docAdapter);
		spDoc.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				// A transfer needs its target stock, one of the receipt stocks of the target menu.
				ArrayList<SpinnerString> stocks = new ArrayList<SpinnerString>();
				Cursor cursor = null;
				try {
					// The stock row is shown only for a transfer target; other targets get an
					// empty stock spinner.
					OMenu target = new OMenu(targets.get(pos).value);
					if (target.typDokladu == TypDokladu.Prevodka) {
						cursor = DBase.db.rawQuery("SELECT S.ID, S.Nazev FROM Sklad AS S INNER JOIN SkladSkladyPrijem_MenuMenu_SkladyPrijem AS M ON (M.SkladyPrijem = S.ID) WHERE M.Menu_SkladyPrijem = ? ORDER BY S.Nazev"
								, new String[] { target.id });
						for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
							stocks.add(new SpinnerString(DBase.getString(cursor, 1), DBase.getString(cursor, 0)));
						// When no receipt stock exists, the error is shown and OK then refuses the
						// transfer, because no stock can be selected.
						if (stocks.size() == 0) GM.ShowError(ActExecOrderList.this, R.string.errNoDelivStock);
					}
					rowStock.setVisibility(target.typDokladu == TypDokladu.Prevodka ? View.VISIBLE : View.GONE);
				} catch (Exception e) {
					GM.ShowError(ActExecOrderList.this, e, R.string.errDbRead);
				} finally {
					if (cursor != null) try { if (!cursor.isClosed()) cursor.close(); } catch (Exception e) {}
				}
				ArrayAdapter<SpinnerString> stockAdapter = new ArrayAdapter<SpinnerString>(ActExecOrderList.this, R.layout.rowspinner, stocks);
				stockAdapter.setDropDownViewResource(R.layout.rowspinner);
				spStock.setAdapter(stockAdapter);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		final AlertDialog dlg = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_question)
								.setTitle(R.string.cmdTrnExecOrder)
								.setCancelable(true)
								.setView(view)
								.setPositiveButton(R.string.labelOk, null)
								.setNegativeButton(R.string.labelCancel, null)
								.create();
		dlg.show();
		// Replacing the OK handler after show() keeps the dialog open on invalid input instead of
		// letting it close by itself.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SpinnerString target = (SpinnerString)spDoc.getSelectedItem();
				SpinnerString stock = (SpinnerString)spStock.getSelectedItem();
				// The transfer check is repeated from the selected target rather than taken from
				// the stock row's visibility.
				boolean needStock = target != null && new OMenu(target.value).typDokladu == TypDokladu.Prevodka;
				if (target == null || (needStock && stock == null)) {
					GM.ShowError(ActExecOrderList.this, R.string.errSelOrderTarget);
					return;
				}
				dlg.dismiss();
				// This calls the four-argument overload, not this method again.
				vyridit(orderIDs, vzor, target.value, needStock ? stock.value : null);
			}
		});
	}

	/**
	 * Locks the orders on the server when the ERP asks for it (only one terminal fulfils an
	 * order), then opens the document.
	 */
	private void vyridit(final String orderIDs, final OVzor vzor, final String menuID, final String stockID) {
		// Without the server lock setting, the document opens at once and nothing is recorded for
		// unlocking.
		if (!CoApp.kontrolovatZamekVykryvani) {
			openDoc(orderIDs, vzor, menuID, stockID);
			return;
		}
		CoCommunication.lockOrder(this, orderIDs, vzor.typVzoru, true, new CoCommunication.CommResultListener() {
			public void onResult(boolean isOK, Bundle data) {
				// If locking fails, no document is opened and lockedIDs stays unset.
				if (!isOK) return;
				// Recorded before opening, so onActivityResult can unlock these orders if the
				// document is not saved.
				lockedIDs = orderIDs;
				lockedTypVzoru = vzor.typVzoru;
				openDoc(orderIDs, vzor, menuID, stockID);
			}
		});
	}

	private void openDoc(String orderIDs, OVzor vzor, String menuID, String stockID) {
		// Returns when editing is already disabled, so only one document is started at a time.
		if (!isEDITEnabled()) return;
		enableEDIT(false);
		Intent intent = new Intent(getApplicationContext(), ActDocument.class);
		intent.putExtra("orderID", orderIDs);
		intent.putExtra("fromMenu", menuID);
		if (stockID != null) intent.putExtra("stockID", stockID);
		// The first order's special mode and packing window text are passed on with the document.
		intent.putExtra("SpecialniRezim", vzor.specialniRezim);
		intent.putExtra("VzorTextOknoBaleni", vzor.textOknoBaleni);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A saved document keeps its orders locked; otherwise they are released for others.
		if (resultCode == RESULT_OK) setSel.clear();
		else if (lockedIDs != null) CoCommunication.lockOrder(this, lockedIDs, lockedTypVzoru, false, null);
		// Cleared in both cases, so a later cancel never unlocks the orders of an earlier
		// document.
		lockedIDs = null;
		// The reload shows the recounted remaining items, and editing is re-enabled last.
		onUpdateData(-1);
		enableEDIT(true);
	}

	@Override
	public void onUpdateData(int ranges) {
		Cursor cursor = null;
		try {
			StringBuilder columns = new StringBuilder();
			ArrayList<ColumnMapping> shownColumns = new ArrayList<ColumnMapping>();
			// The select fetches only the columns the list currently shows, plus the fixed ones.
			list.shownColumns.toArray(shownColumns);
			for (ColumnMapping cm : shownColumns) {
				// V is Vzor and F is Firma. The prices come from the fixed part of the select.
				switch (cm.displayNameId) {
					case R.string.labelName: columns.append(",V.Nazev AS ").append(cm.dbName); break;
					case R.string.labelAddrName: columns.append(",F.Nazev AS ").append(cm.dbName); break;
					case R.string.labelCode: columns.append(",F.Kod AS ").append(cm.dbName); break;
					case R.string.labelICO: case R.string.labelDIC: columns.append(",F.").append(cm.dbName); break;
					case R.string.labelTotPrice: case R.string.labelNetPrice: break;
					// Any other column is read from Vzor under its own name, so its dbName has to
					// be a Vzor column.
					default: columns.append(",V.").append(cm.dbName); break;
				}
			}

			StringBuilder sql = new StringBuilder();
			// Hidden prices are selected as NULL under the same aliases, so the columns still
			// exist for the list and the totals loop.
			sql.append(String.format("SELECT 0 AS _id, V.ID, V.PocetPolozekProVykryti AS Zbyva, %s %s FROM Vzor AS V LEFT JOIN Firma AS F ON (F.ID = V.Firma)"
										, CoApp.zobrazovatCeny ? "V.CenaCelkem, V.CenaZaklad" : "NULL AS CenaCelkem, NULL AS CenaZaklad"
										, columns.toString()));

			// Tracks whether WHERE has been written, so the prefix filter knows whether to start
			// with AND.
			boolean where = false;
			ArrayList<String> args = new ArrayList<String>();
			// An order is done when no item is left to fulfil; ActDocument recounts this on save.
			if (!chbInclDone.isChecked()) {
				sql.append(" WHERE V.PocetPolozekProVykryti > 0");
				where = true;
			}

			// Prefixes are separated by comma or semicolon, e.g. "AB;CD" gives
			// (V.Cislo LIKE 'AB%' OR V.Cislo LIKE 'CD%'), the prefixes passed as parameters.
			if (!TextUtils.isEmpty(fromMenu.vzorPrefix) && !fromMenu.vzorPrefix.toLowerCase().contains("online")) {
				ArrayList<String> pfx = new ArrayList<String>();
				GM.splitToList(",", fromMenu.vzorPrefix.replace(';', ','), pfx);
				if (pfx.size() > 0) {
					sql.append(where ? " AND" : " WHERE");
					sql.append(" (");
					for (int i = 0; i < pfx.size(); i++) {
						if (i > 0) sql.append(" OR ");
						sql.append("V.Cislo LIKE ?");
						args.add(pfx.get(i) + "%");
					}
					sql.append(")");
				}
			}

			String sort = list.getSqlSort();
			if (sort != null && sort.length() > 0) sql.append(String.format(" ORDER BY %s", sort));

			// The labels keep "-" if the query fails, and the price labels also keep it while
			// prices are hidden.
			tvDocCnt.setText("-"); tvNetPrice.setText("-"); tvTotPrice.setText("-");
			Cursor oldCursor = list.getCursor();
			if (oldCursor != null) {
				// The old cursor is detached and closed before the new query.
				stopManagingCursor(oldCursor);
				if (!oldCursor.isClosed()) oldCursor.close();
			}
			cursor = DBase.db.rawQuery(sql.toString(), args.toArray(new String[0]));

			try {
				tvDocCnt.setText(String.format("%d", cursor.getCount()));
				double netPrice = 0; double totPrice = 0;
				// The sums cover every row of the result, so the totals follow the current
				// filters, not the selection.
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					netPrice += DBase.getDouble(cursor, "CenaZaklad");
					totPrice += DBase.getDouble(cursor, "CenaCelkem");
				}
				if (CoApp.zobrazovatCeny) {
					tvNetPrice.setText(GM.formatQty(netPrice));
					tvTotPrice.setText(GM.formatQty(totPrice));
				}
			} catch (Exception e) {
				// A failure in the totals is reported, but the list still gets the new cursor.
				GM.ShowError(this, e, R.string.errDbRead);
			}

			startManagingCursor(cursor);
			// Setting cursor to null hands ownership to the list, so the finally below closes it
			// only if an error happened before this point.
			list.setCursor(cursor); cursor = null;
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
			// Selected orders in the done colour, done orders in the mark colour.
			if (setSel.contains(DBase.getString(cursor, "ID"))) return CoApp.colorDone;
			// Zbyva is the remaining item count, selected in every query whatever columns are
			// shown.
			if (DBase.getInt(cursor, "Zbyva") <= 0) return CoApp.colorMark;
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDbRead);
		}
		// 0 means the row gets no colour.
		return 0;
	}
}
