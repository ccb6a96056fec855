/*
 * Prepares and manages the local pick list before picking starts. onCreate makes sure the four
 * pickup tables exist; the list then shows PickupDoklad rows with per-document counts of all lines
 * and of picked lines. The online button downloads the pick list, asking first when lines are
 * already stored, and stamps the documents with this menu. Taps and scans open the box dialog,
 * which stores a box for one document, refusing a box another document already holds. Start opens
 * ActExpPickup with editing disabled, and leaving with unpicked lines first cancels the pick list
 * on the server.
 */
package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Entry screen of picking (document type 17): downloads the pick list of this terminal, shows its
 * documents, assigns boxes to them and starts the picking in ActExpPickup. A menu prefix "OP"
 * picks the user's received orders (OP mode), as ActExpPickup decides too.
 */
public class ActExpPickupList extends HeaderActivity implements OnHeaderListUpdateDataListener, OnHeaderListGetValueListener, OnHeaderListGetColorListener, OnItemClickListener {

	private HeaderList	list		= null;
	private TextView	tvDocCnt	= null;

	private OMenu fromMenu = new OMenu();
	/**
	 * True only for the prefix "OP" exactly, ignoring case; it is passed on to the download.
	 */
	private boolean pickupOP = false;

	/**
	 * The box dialog and the document it assigns the box to.
	 */
	private AlertDialog		dlgBox		= null;
	private EditText		etBox		= null;
	/**
	 * Set by editBox before each showing; the reused dialog's OK handler writes to whichever
	 * document this holds.
	 */
	private OPickupDoklad	boxDoc		= new OPickupDoklad();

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
		pickupOP = "OP".equalsIgnoreCase(fromMenu.vzorPrefix);

		// The download empties the pickup tables, so they have to exist before the first one.
		Cursor cursor = null;
		try {
			// Each name is looked up in sqlite_master; the final else is reached only for the
			// fourth name, OWeightData.
			for (String tbl : new String[] { OPickup.TBL_NAME, OPickupDoklad.TBL_NAME, OPickupDokladPolozka.TBL_NAME, OWeightData.TBL_NAME }) {
				cursor = DBase.db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { tbl });
				if (!cursor.moveToFirst()) {
					if (tbl.equals(OPickup.TBL_NAME)) OPickup.createDbTable();
					else if (tbl.equals(OPickupDoklad.TBL_NAME)) OPickupDoklad.createDbTable();
					else if (tbl.equals(OPickupDokladPolozka.TBL_NAME)) OPickupDokladPolozka.createDbTable();
					else OWeightData.createDbTable();
				}
				// Closed inside the loop because the next pass reassigns the variable; the finally
				// closes the last one if an exception interrupts the loop.
				cursor.close();
			}
		} catch (Exception e) {
			// If a table cannot be created, the screen closes.
			GM.ShowErrorAndFinish(this, e, R.string.errDataSave);
			return;
		} finally {
			try { if (cursor != null && !cursor.isClosed()) cursor.close(); } catch (Exception e) {}
		}

		enableKbScanner = true;
		setContent(R.layout.exppickuplist, fromMenu.nazev);

		list = (HeaderList)findViewById(R.id.hdrList);
		// The box column has no database name. Its text comes from onGetValue, and onUpdateData
		// skips it.
		ColumnMapping cmBox = new ColumnMapping("", 0, R.string.labelBox);
		ColumnMapping cmCislo = new ColumnMapping("Cislo", 0, R.string.labelDocNo);
		ColumnMapping cmObjednavka = new ColumnMapping("PrijatyDoklad", 0, R.string.labelOrderNo);
		ColumnMapping cmAdrNazev = new ColumnMapping("AdrNazev", 0, R.string.labelDodName);
		ColumnMapping cmAdrMisto = new ColumnMapping("AdrMisto", 0, R.string.labelDodCity);
		ColumnMapping cmPocet = new ColumnMapping("PolTotQty", 1, R.string.labelLineCnt);
		ColumnMapping cmHotovo = new ColumnMapping("PolDoneQty", 1, R.string.labelDone);
		list.availColumns.add(cmBox);
		list.availColumns.add(cmCislo);
		list.availColumns.add(cmObjednavka);
		list.availColumns.add(cmAdrNazev);
		list.availColumns.add(new ColumnMapping("AdrUlice", 0, R.string.labelDodStreet));
		list.availColumns.add(cmAdrMisto);
		list.availColumns.add(cmPocet);
		list.availColumns.add(cmHotovo);
		list.availColumns.add(new ColumnMapping("PocetJednotek", 2, R.string.labelPocet));
		// Without price display, the total column is not even offered.
		if (CoApp.zobrazovatCeny) list.availColumns.add(new ColumnMapping("CenaCelkem", 2, R.string.labelTotPrice));
		list.availColumns.add(new ColumnMapping("ZpDopravyNazev", 0, R.string.labelZpDopr));
		list.availColumns.add(new ColumnMapping("Poznamka", 0, R.string.labelNote));

		list.defaultColumns.add(new Column(cmCislo
					, -2, 3
					, 20, 0
					, new Row(new Column(cmBox
									, -2, 51
									, 12, 0))));
		list.defaultColumns.add(new Column(cmAdrNazev
									, 100, 5
									, 16, 0
									, new Row(new Column(cmAdrMisto
													, 100, 5
													, 12, 0))));
		list.defaultColumns.add(new Column(cmPocet
				, -2, 5
				, 20, 0
				, new Row(new Column(cmHotovo
									, -2, 53
									, 12, 0))));
		list.init();

		tvDocCnt = (TextView)findViewById(R.id.tvDocCnt);

		findViewById(R.id.btnOnline).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				nacist();
			}
		});
		findViewById(R.id.btnStart).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				start();
			}
		});

		onUpdateData(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.listoption, menu);
		// Only mnuSetupHdr is kept.
		for (int i = menu.size() - 1; i >= 0; i--) {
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

	/**
	 * Downloads the pick list; local pickup data is replaced, so the user confirms that first.
	 */
	private void nacist() {
		try {
			// Any stored line, picked or not, triggers the question; declining leaves the stored
			// data as it is.
			if (DBase.getSqlCount("SELECT COUNT(*) FROM PickupDokladPolozka") > 0) {
				GM.ShowQuestion(this, R.string.msgOverridePickup, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						download();
					}
				}, null);
				return;
			}
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDbRead);
			return;
		}
		download();
	}

	private void download() {
		CoCommunication.downloadPickup(this, pickupOP, new CoCommunication.CommResultListener() {
			public void onResult(boolean isOK, Bundle data) {
				// The documents are made by this menu; its number series goes up with the pickup.
				if (isOK) try {
					// Every downloaded document is assigned to this menu.
					DBase.db.execSQL("UPDATE PickupDoklad SET FromMenu = ?", new Object[] { fromMenu.id });
				} catch (Exception e) {
					GM.ShowError(ActExpPickupList.this, e, R.string.errDbSave);
				}
				// The list is reloaded after a failed download too.
				onUpdateData(-1);
			}
		});
	}

	private void start() {
		if (!isEDITEnabled()) return;
		try {
			// At least one unpicked line is needed. For example, 12 lines that all have
			// DatumPickup set count as 0, so picking does not start.
			if (DBase.getSqlCount("SELECT COUNT(*) FROM PickupDokladPolozka WHERE DatumPickup IS NULL") == 0) {
				GM.ShowError(this, R.string.errNoPickupLine);
				return;
			}
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDbRead);
			return;
		}
		// Editing stays disabled until ActExpPickup returns.
		enableEDIT(false);
		Intent intent = new Intent(getApplicationContext(), ActExpPickup.class);
		intent.putExtra("fromMenu", fromMenu.id);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whatever result ActExpPickup returns, the list is reloaded and editing re-enabled, since
		// picking changes the line counts.
		onUpdateData(-1);
		enableEDIT(true);
	}

	@Override
	protected void onCancel() {
		// A pick list not yet picked stays reserved for this terminal on the server, so leaving
		// it cancels it there. The screen closes when the cancel succeeds, or in test mode.
		OPickup pickup = new OPickup();
		try {
			pickup.load();
			// With no valid pickup or no unpicked line there is nothing to cancel, so the screen
			// closes normally.
			if (!pickup.isValid() || DBase.getSqlCount("SELECT COUNT(*) FROM PickupDokladPolozka WHERE DatumPickup IS NULL") == 0) {
				super.onCancel();
				return;
			}
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDbRead);
			// A read error keeps the screen open.
			return;
		}
		ShowDialogScanOK(new DlgCancelOnline(this, 11, R.string.msgCancelPickup, pickup.id, new GM.FinishListener() {
			public void onFinished(boolean success) {
				if (success || CoApp.TESTMODE)
					ActExpPickupList.super.onCancel();
			}
		}), enableEDITSCANOnDismiss);
	}

	@Override
	public void onItemClick(AdapterView<?> aView, View view, int pos, long id) {
		Cursor cursor = list.getCursor(pos);
		// The document is loaded by its ID, so the dialog shows its current box.
		if (cursor != null) editBox(new OPickupDoklad(DBase.getString(cursor, "ID")));
	}

	@Override
	protected void onBarCode(String code) {
		try {
			// While the box dialog is open, a scan is the box number.
			if (dlgBox != null && dlgBox.isShowing()) {
				etBox.setText(code);
				dlgBox.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				// The outer finally still runs on this return and re-enables the scanner.
				return;
			}
			// Otherwise a document or order number selects the document to put into a box.
			Cursor cursor = null;
			try {
				// The scan is matched against the document or order number. LIKE without wildcards
				// ignores ASCII case, and only the first match is used.
				cursor = DBase.db.rawQuery("SELECT * FROM PickupDoklad WHERE Cislo LIKE ? OR PrijatyDoklad LIKE ?", new String[] { code, code });
				if (cursor.moveToFirst()) editBox(new OPickupDoklad(cursor));
				else GM.ShowError(this, String.format("%s\n(%s)", getString(R.string.errDocNotFound), code));
			} finally {
				try { if (cursor != null && !cursor.isClosed()) cursor.close(); } catch (Exception e) {}
			}
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDbRead);
		} finally {
			if (dlgNOEDITSCANShowing == false) enableSCANNER(true);
		}
	}

	/**
	 * Asks for the box of a document; a box holds one document only.
	 */
	private void editBox(OPickupDoklad doc) {
		boxDoc = doc;
		if (dlgBox == null) {
			etBox = new EditText(this);
			etBox.setMaxLines(1);
			etBox.setInputType(InputType.TYPE_CLASS_TEXT);
			dlgBox = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_edit)
								.setCancelable(true)
								.setView(etBox)
								.setPositiveButton(R.string.labelOk, null)
								.setNegativeButton(R.string.labelCancel, null)
								.create();
		}
		// The current box is prefilled, so pressing OK with it unchanged just saves it again.
		etBox.setText(boxDoc.box);
		dlgBox.setTitle(String.format("%s %s", getString(R.string.titlePickupBC), boxDoc.cisloDokladu));
		dlgBox.show();
		// The handler is replaced on every call after show(), so OK validates before closing and
		// always writes to the current boxDoc.
		dlgBox.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String box = etBox.getText().toString().trim();
				if (TextUtils.isEmpty(box)) {
					GM.ShowError(ActExpPickupList.this, R.string.errEnterBox);
					return;
				}
				Cursor cursor = null;
				try {
					// The check excludes this document, so keeping its own box passes. For
					// example, if document A has "b7", entering "B7" for document B is refused and
					// A's number is shown.
					cursor = DBase.db.rawQuery("SELECT Cislo FROM PickupDoklad WHERE Box LIKE ? AND ID <> ?", new String[] { box, boxDoc.id });
					if (cursor.moveToFirst()) {
						GM.ShowError(ActExpPickupList.this, String.format("%s\n(%s)", getString(R.string.errPickupBox), DBase.getString(cursor, 0)));
						return;
					}
					boxDoc.box = box;
					// The assignment time is the moment OK is pressed.
					boxDoc.dtPrirazeniBoxu.setTimeInMillis(System.currentTimeMillis());
					boxDoc.save(false);
				} catch (Exception e) {
					GM.ShowError(ActExpPickupList.this, e, R.string.errDbSave);
					return;
				} finally {
					try { if (cursor != null && !cursor.isClosed()) cursor.close(); } catch (Exception e) {}
				}
				dlgBox.dismiss();
				// The list is reloaded before the confirmation, so the new box shows at once.
				onUpdateData(-1);
				GM.ShowInfo(ActExpPickupList.this, R.string.msgPickupBoxAssigned);
			}
		});
	}

	@Override
	public void onUpdateData(int ranges) {
		Cursor cursor = null;
		try {
			StringBuilder columns = new StringBuilder();
			ArrayList<ColumnMapping> shownColumns = new ArrayList<ColumnMapping>();
			list.shownColumns.toArray(shownColumns);
			for (ColumnMapping cm : shownColumns) {
				// The box and the line counts come from the fixed part of the select.
				if (TextUtils.isEmpty(cm.dbName) || cm.dbName.startsWith("Pol")) continue;
				// Other shown columns are read from PickupDoklad under their own names.
				columns.append(",D.").append(cm.dbName);
			}

			StringBuilder sql = new StringBuilder();
			// Box and Poradi are always selected for the box label. The two subqueries count all
			// lines and the picked ones (DatumPickup set) of each document.
			sql.append(String.format("SELECT 0 AS _id, D.ID, D.Box, D.Poradi, "
							+ "(SELECT COUNT(*) FROM PickupDokladPolozka AS P WHERE P.Doklad = D.ID) AS PolTotQty, "
							+ "(SELECT COUNT(*) FROM PickupDokladPolozka AS P WHERE P.Doklad = D.ID AND P.DatumPickup IS NOT NULL) AS PolDoneQty %s "
							+ "FROM PickupDoklad AS D", columns.toString()));
			String sort = list.getSqlSort();
			// Without a user sort, documents follow Poradi, then their number.
			sql.append(String.format(" ORDER BY %s", (sort != null && sort.length() > 0) ? sort : "D.Poradi, D.Cislo"));

			tvDocCnt.setText("-");
			Cursor oldCursor = list.getCursor();
			if (oldCursor != null) {
				stopManagingCursor(oldCursor);
				if (!oldCursor.isClosed()) oldCursor.close();
			}
			cursor = DBase.db.rawQuery(sql.toString(), null);
			tvDocCnt.setText(String.format("%d", cursor.getCount()));
			startManagingCursor(cursor);
			// Setting cursor to null hands it to the list; the finally closes it only when an
			// error came earlier.
			list.setCursor(cursor); cursor = null;
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDbRead);
		} finally {
			if (cursor != null) try { if (!cursor.isClosed()) cursor.close(); } catch (Exception e) {}
		}
	}

	@Override
	public String onGetValue(TextView view, Object item, ColumnMapping cm) {
		String value = "";
		try {
			Cursor cursor = (Cursor)item;
			// A document without a box shows an empty cell.
			if (cm.displayNameId == R.string.labelBox && !TextUtils.isEmpty(DBase.getString(cursor, "Box")))
				value = OPickupDoklad.getBoxDisplayString(DBase.getString(cursor, "Box"), DBase.getInt(cursor, "Poradi"));
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDataRead);
		}
		return value;
	}

	@Override
	public int onGetColor(Object item) {
		try {
			// Documents with every line picked in the done colour.
			Cursor cursor = (Cursor)item;
			int total = DBase.getInt(cursor, "PolTotQty");
			// total > 0 keeps documents with no lines uncoloured. For example, 5 of 5 picked
			// counts as done, while 4 of 5 does not.
			if (total > 0 && DBase.getInt(cursor, "PolDoneQty") >= total) return CoApp.colorDone;
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDbRead);
		}
		return 0;
	}
}
