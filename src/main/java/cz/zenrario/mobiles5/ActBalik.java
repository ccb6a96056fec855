/*
 * Lets the user pack the lines of one document into a single package and save it, then start the
 * next package. init loads the package's saved rows from the TmpBal temp table into
 * balData.mapDetails, keyed by document line ID. The list shows the document's lines that still
 * have quantity left after other packages. A scanned barcode or a tapped row goes through
 * onEditEx, whose numpad OK handler changes mapDetails. saveBalik copies mapDetails back into
 * TmpBal, and isAllPacked decides whether the add button starts a new package or finishes. Work is
 * kept from running twice at once by the edit and scanner enable flags, which each handler turns
 * off and restores in its finally block.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Also acts as the list's source for per-row cell values and colours, which it works out from the
 * cursor row and the in-memory package lines.
 */
public class ActBalik extends ActProdSel implements OnHeaderListGetValueListener, OnHeaderListGetColorListener {
	/**
	 * Holds the current package's number, document ID and temp ID, plus mapDetails with one entry
	 * per document line. mapDetails is edited in memory and written to TmpBal only by saveBalik.
	 */
	private ODokladBalik balData = new ODokladBalik();

	private EditText etBC = null;
	private TextView tvProd = null;
	private ImageViewEx ivImage = null;
	private TextView tvLineCnt = null, tvMJCnt = null;
	private Button btnAddPack = null;
	private String strInfo = "", strPreprava = "", strNote = "";

	/**
	 * Created on the first edit and reused after that with reset.
	 */
	private DlgNumpad numPad = null;

	// ---------------------------------------------------------------------------
	@Override
	public void onConfigurationChanged(Configuration newConfig) // override
	{
		super.onConfigurationChanged(newConfig);

		// The old numpad belongs to the previous layout. A new one is built, keeps the product,
		// line, document and details it was editing, and is shown again if the old one was open.
		if (numPad != null) {
			DlgNumpad tmp = new DlgNumpad(this, null);
			tmp.artikl = numPad.artikl;
			tmp.docLine = numPad.docLine;
			tmp.docHdr = numPad.docHdr;
			tmp.arrDocDetails = numPad.arrDocDetails;
			tmp.bReadOnly = numPad.bReadOnly;
			tmp.initQty = numPad.initQty;
			tmp.okListener = numPad.okListener;
			if (numPad.isShowing()) {
				numPad.dismiss();
				tmp.show();
			}
			numPad = tmp;
		}

		// Rebuilds the whole layout and the list for the new configuration.
		setUI();
	}

	// ---------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) // override
	{
		super.onCreate(savedInstanceState);

		// The activity closes with an error before reading the intent if the database is not open.
		if (!DBase.isOpen()) {
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}

		// When init fails it has already shown the error and finished the activity, so no UI is
		// built.
		if (!init())
			return;

		// create UI
		setUI();
	}

	// ---------------------------------------------------------------------------
	private void setUI() {
		// The drawable caches of the old image view are kept here and handed to the view from the
		// new layout.
		HashMap<Integer, Drawable> cacheResId = null;
		HashMap<String, Drawable> cacheUrl = null;
		if (ivImage != null) {
			cacheResId = ivImage.cacheResId;
			cacheUrl = ivImage.cacheUrl;
		}

		setContent(R.layout.balik, R.string.titlePack, !bReadOnly);
		// The package number is added to the title only when one is set.
		if (!TextUtils.isEmpty(balData.cislo))
			setTitle(String.format("%s - %s", getString(R.string.titlePack), balData.cislo));
		if (bReadOnly)
			setTitleColor(CoApp.colorMark);

		etBC = (EditText) findViewById(R.id.etBC);
		if (etBC != null)
			etBC.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Search, Next and Done IME actions and a hardware Enter key-down all count as
					// submit. Shift+Enter returns false and is left to the default handling.
					if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						if (event == null || !event.isShiftPressed()) {
							String bc = etBC.getText().toString();
							// The scanner is turned off before the lookup so a second code cannot
							// start while the first is handled. Empty text, or a scanner that is
							// already off, only beeps.
							if (!TextUtils.isEmpty(bc) && isSCANNEREnabled()) {
								enableSCANNER(false);
								onBarCode(bc);
							} else
								beepErr();

							return true;
						}
					}
					return false;
				}
			});

		tvProd = (TextView) findViewById(R.id.tvProduct);
		if (tvProd != null)
			tvProd.setMovementMethod(ScrollingMovementMethod.getInstance());
		ivImage = (ImageViewEx) findViewById(R.id.ivImage);
		if (ivImage != null) {
			if (cacheResId != null)
				ivImage.cacheResId = cacheResId;
			if (cacheUrl != null)
				ivImage.cacheUrl = cacheUrl;
		}

		tvLineCnt = (TextView) findViewById(R.id.tvLineCnt);
		tvMJCnt = (TextView) findViewById(R.id.tvMJcnt);
		btnAddPack = (Button) findViewById(R.id.btnAdd);
		// This runs a database query. The label is Finish when the packed totals match the
		// document, and Add package otherwise.
		btnAddPack.setText(isAllPacked() ? R.string.labelFinish : R.string.mnuAddPack);
		btnAddPack.setVisibility(bReadOnly ? View.GONE : View.VISIBLE);
		btnAddPack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addBalik();
			}
		});

		// The old cursor is released before the columns are defined again. stopManagingCursor
		// keeps the activity from handling it later.
		if (list != null) {
			try {
				Cursor cursor = list.getCursor();
				if (cursor != null) {
					stopManagingCursor(cursor);
					if (!cursor.isClosed())
						cursor.close();
				}

				list.setCursor(null);
			} catch (Exception ex) {
				GM.ShowError(this, ex, R.string.errDbRead);
			}
		}

		// colDocQty has no database name, so getSql skips it and onGetValue fills it from
		// mapDetails. colOrdQty is the column getSql takes from the document line (P) rather than
		// from the product.
		final ColumnMapping colName = new ColumnMapping("Nazev", 0, R.string.labelName);
		final ColumnMapping colCat = new ColumnMapping("Katalog", 0, R.string.labelCatalog);
		final ColumnMapping colDocQty = new ColumnMapping("", 2, R.string.labelQty);
		final ColumnMapping colOrdQty = new ColumnMapping("Mnozstvi", 2, R.string.labelDocQty);
		final ColumnMapping colPackQty = new ColumnMapping("toPackQty", 2, R.string.labelToPackQty);
		final ColumnMapping colImg = new ColumnMapping("Obrazek", 7, R.string.labelImg);

		list.availColumns.add(colImg);

		list.availColumns.add(colName);
		list.availColumns.add(new ColumnMapping("Zkratka20", 0, R.string.labelShort20));
		list.availColumns.add(new ColumnMapping("Zkratka12", 0, R.string.labelShort12));
		list.availColumns.add(colCat);
		list.availColumns.add(new ColumnMapping("AltNazev", 0, R.string.labelNameFromCatalog));
		list.availColumns.add(new ColumnMapping("Kod", 0, R.string.labelCode));
		list.availColumns.add(new ColumnMapping("PLU", 0, R.string.labelPLU));
		list.availColumns.add(new ColumnMapping("CarovyKod", 0, R.string.labelBarCode));
		list.availColumns.add(new ColumnMapping("Baleni", 0, R.string.labelBaleni));
		list.availColumns.add(new ColumnMapping("Znacka", 0, R.string.labelZnacka));
		list.availColumns.add(new ColumnMapping("Vyrobce", 0, R.string.labelVyrobce));
		list.availColumns.add(new ColumnMapping("Poznamka", 0, R.string.labelNote));
		list.availColumns.add(colDocQty);
		list.availColumns.add(colOrdQty);
		list.availColumns.add(colPackQty);
		list.availColumns.add(new ColumnMapping("Jednotka", 0, R.string.labelMJ));
		list.availColumns.add(new ColumnMapping("Hmotnost", 2, R.string.labelWeight));

		try {
			// The image column is a default only when there is at least one product image. If the
			// count fails, the list is built without it.
			int cntImg = DBase.getSqlCount("SELECT COUNT(*) FROM ArtiklObrazek");
			if (cntImg > 0)
				list.defaultColumns.add(new Column(colImg, 54, 17, 20, 0));
		} catch (Exception ex) {

		}

		// Default layout: the name with the catalog number under it, and the quantity in this
		// package with the remaining quantity under it.
		list.defaultColumns.add(new Column(colName, -2, 3, 22, 0, Color.rgb(255, 255, 192), new Row[] { new Row(new Column(colCat, -2, 3, 12, 0)) }));
		list.defaultColumns.add(new Column(colDocQty, 95, 21, 22, 0, new Row[] { new Row(new Column(colPackQty, 95, 5, 12, 0)) }));

		list.init();
		// Loads the rows and then the line and quantity counters, both of which need the list set
		// up first.
		onUpdateData(-1);
		updateStatus();

		TextView tv = (TextView) findViewById(R.id.tvInfo);
		if (tv != null) {
			tv.setMovementMethod(ScrollingMovementMethod.getInstance());
			tv.setVisibility(TextUtils.isEmpty(strInfo) ? View.GONE : View.VISIBLE);
			tv.setText(strInfo);
			tv.setTextColor(CoApp.colorMark);
		}

		tv = (TextView) findViewById(R.id.tvShipment);
		if (tv != null) {
			findViewById(R.id.row2).setVisibility(TextUtils.isEmpty(strPreprava) ? View.GONE : View.VISIBLE);
			tv.setText(strPreprava);
		}

		tv = (TextView) findViewById(R.id.tvNote);
		if (tv != null) {
			tv.setMovementMethod(ScrollingMovementMethod.getInstance());
			tv.setVisibility(TextUtils.isEmpty(strNote) ? View.GONE : View.VISIBLE);
			tv.setText(strNote);
			tv.setTextColor(CoApp.colorMark);
		}
	}

	// ---------------------------------------------------------------------------
	private boolean init() {
		// get data from the intent
		Intent intent = getIntent();
		// Resets first so nothing from an earlier package is left behind.
		balData.reset();
		balData.fromIntent(intent);

		strInfo = intent.getStringExtra("infoEx");
		strPreprava = intent.getStringExtra("shipment");
		strNote = intent.getStringExtra("note");
		// If the extra is missing, the current bReadOnly value is kept.
		bReadOnly = intent.getBooleanExtra("readOnly", bReadOnly);

		Cursor cursor = null;

		try {
			// read temp table
			cursor = DBase.db.rawQuery(String.format("SELECT * FROM TmpBal WHERE Balik = '%s'", balData.tmpID), null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ODokladBalikDetail detail = new ODokladBalikDetail();
				detail.docPolID = DBase.getString(cursor, "Polozka");
				detail.artiklID = DBase.getString(cursor, "Artikl");
				detail.mnozstvi = DBase.getDouble(cursor, "Mnozstvi");

				balData.mapDetails.put(detail.docPolID, detail);
				cursor.moveToNext();
			}

			cursor.close();

		} catch (Exception ex) {
			// Finishes the activity and returns false so onCreate stops.
			GM.ShowErrorAndFinish(this, ex, R.string.errDataRead);
			return false;

		} finally {
			try {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			} catch (Exception ex) {
			}
		}

		return true;
	}

	// ---------------------------------------------------------------------------
	private void updateStatus() {
		// Example: two lines holding 3 and 1.5 show "2" and the formatted value of 4.5.
		tvLineCnt.setText(String.format("%d", balData.mapDetails.size()));
		double mncnt = 0.0;

		Iterator<ODokladBalikDetail> it = balData.mapDetails.values().iterator();
		while (it.hasNext()) {
			mncnt += it.next().mnozstvi;
		}
		tvMJCnt.setText(GM.formatQty(mncnt));
	}

	// ---------------------------------------------------------------------------
	private boolean isAllPacked() {
		Cursor cursor = null;
		boolean res = false;

		try {
			// Compares the document's total to pack with the other packages' total in TmpBal plus
			// this package's in-memory quantities. The in-memory values are used because this
			// package's own TmpBal rows may be out of date.
			double ordQty = ODoklad.getQtyToPack(balData.dokladID);
			double packQty = 0.0;

			cursor = DBase.db.rawQuery(String.format("SELECT SUM(Mnozstvi) FROM TmpBal WHERE Balik<>'%s'", balData.tmpID), null);
			if (cursor.moveToFirst())
				packQty = DBase.getDouble(cursor, 0);
			cursor.close();

			Iterator<ODokladBalikDetail> it = balData.mapDetails.values().iterator();
			while (it.hasNext()) {
				packQty += it.next().mnozstvi;
			}

			// Both totals pass through GM.round with 2 before the exact comparison, so tiny float
			// drift from the sums does not decide the result.
			ordQty = GM.round(ordQty, 2);
			packQty = GM.round(packQty, 2);
			res = (ordQty == packQty);

		} catch (Exception ex) {
			// Any failure reports the error and returns false.
			GM.ShowError(this, R.string.errDbRead);

		} finally {
			try {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			} catch (Exception ex) {
			}
		}

		return res;
	}

	// ---------------------------------------------------------------------------
	private void addBalik() {
		// Guards against running twice. Edit is turned off for the whole operation and turned back
		// on in finally, unless a dialog that blocks editing and scanning is showing.
		if (!isEDITEnabled())
			return;

		enableEDIT(false);
		try {

			// Once everything is packed the button means Finish, so onOK saves and closes.
			if (isAllPacked()) {
				onOK();
				return;
			}

			if (saveBalik()) {
				int cntID = 0;

				try {
					// The number of distinct packages in TmpBal is passed to initNew to set up the
					// next empty package. It stays 0 if the count fails.
					cntID = DBase.getSqlCount("SELECT COUNT(DISTINCT Balik) FROM TmpBal");

				} catch (Exception ex) {
					GM.ShowError(this, ex, R.string.errDataRead);
				}

				balData.initNew(balData.dokladID, cntID);
				// The new package is empty, so there is nothing unsaved yet.
				bModified = false;

				setTitle(String.format("%s - %s", getString(R.string.titlePack), balData.cislo));
				onUpdateData(-1);
				updateStatus();
			}
		} finally {
			if (!dlgNOEDITSCANShowing)
				enableEDIT(true);
		}
	}

	// ---------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.listoption, menu);

		// Goes backwards because removing an item shifts the later indexes. Only the header setup
		// item is kept.
		for (int i = menu.size() - 1; i >= 0; --i) {
			MenuItem item = menu.getItem(i);
			if (item.getItemId() != R.id.mnuSetupHdr)
				menu.removeItem(item.getItemId());
		}

		return true;
	}

	// ---------------------------------------------------------------------------
	@Override
	protected void enableEDIT(boolean enable) {
		// Also locks the add button and the barcode field. enableSCANNER locks only the field.
		super.enableEDIT(enable);

		if (btnAddPack != null)
			btnAddPack.setEnabled(enable);
		if (etBC != null)
			etBC.setEnabled(enable);
	}

	// ---------------------------------------------------------------------------
	@Override
	protected void enableSCANNER(boolean enable) {
		super.enableSCANNER(enable);

		if (etBC != null)
			etBC.setEnabled(enable);
	}

	// ---------------------------------------------------------------------------
	@Override
	public void onBarCode(String bc) // override
	{
		// Barcodes go first to an open numpad, then to an open detail dialog, and only otherwise
		// to the product lookup.
		if (numPad != null && numPad.isShowing()) {
			numPad.onBarCode(bc);

			if (!dlgNOEDITSCANShowing)
				enableSCANNER(true);
			return;
		}

		if (dlgDetail != null && dlgDetail.isShowing()) {
			dlgDetail.onBarCode(bc);

			enableSCANNER(true);
			return;
		}

		if (etBC != null)
			etBC.setText(bc); // just for information

		Cursor cursor = null;
		OArtikl artikl = null;

		try {

			// Parses the scan into CoApp.ean, whose eanCode and eanWeight are used below.
			CoApp.ean.update(bc, false);
			// The barcode query returns the document lines for this product code that still have
			// quantity left. One product on several lines, or several products with the same code,
			// gives several rows.
			cursor = DBase.db.rawQuery(getSql(CoApp.ean.eanCode, null), null);
			if (cursor.moveToFirst()) {

				// With more than one match the user picks one. Each entry shows the quantity
				// already in this package and the quantity remaining.
				if (cursor.getCount() != 1) {
					String prodName = "";

					final ArrayList<OArtiklSelect> arrProd = new ArrayList<OArtiklSelect>();
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						OArtiklSelect prod = new OArtiklSelect(DBase.getString(cursor, "ID"));
						arrProd.add(prod);

						// Column 1 is Polozka, the document line ID, because getSql puts it second
						// in the select.
						String id = DBase.getString(cursor, 1);
						prod.qty = !TextUtils.isEmpty(id) && balData.mapDetails.containsKey(id) ? balData.mapDetails.get(id).mnozstvi : 0.0;
						prod.expQty = DBase.getDouble(cursor, "toPackQty");

						if (prodName.length() < prod.nazev.length())
							prodName = prod.nazev;

						cursor.moveToNext();
					}

					AlertDialog dlg = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_dialer).setTitle(String.format("%s: %s", getString(R.string.labelBC), CoApp.ean.eanCode)).setAdapter(new ArtiklSelectAdapter(this, arrProd), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
							((AlertDialog) dlg).setOnDismissListener(null);
							dlgNOEDITSCANShowing = false;

							OArtiklSelect prod = arrProd.get(which);
							lastProdId = prod.id;
							// A line that already holds its full remaining quantity passes
							// allowAdd, so the numpad opens without adding the scanned amount.
							onEditEx(-1, prod, CoApp.ean.eanWeight, prod.qty >= prod.expQty);
						}
					}).create();

					dlg.setOnDismissListener(enableEDITSCANOnDismiss);
					dlgNOEDITSCANShowing = true;
					dlg.show();

					// widen the dialog for long product names
					if (prodName.length() > 30)
						try {
							final Rect rect = new Rect();
							getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
							int screenWidth = rect.width();

							// The width is 80% of the visible screen in landscape and 95% in
							// portrait, then lowered to the measured text width if that is
							// smaller. Example: a 1000 px portrait screen gives 950; a name of 600
							// plus a quantity of 80 gives 680.
							int dialogWidth = (int) (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation ? (screenWidth * 0.80) : (screenWidth * 0.95));

							try {
								View row = getLayoutInflater().inflate(R.layout.rowartiklselect, null, true);
								int nameWidth = ((int) ((TextView) row.findViewById(R.id.name)).getPaint().measureText(prodName)) + ((int) ((TextView) row.findViewById(R.id.qty)).getPaint().measureText("999.00"));
								dialogWidth = nameWidth > dialogWidth ? dialogWidth : nameWidth;

								if (dialogWidth > 0)
									dlg.getWindow().getDecorView().setMinimumWidth(dialogWidth);

							} catch (Exception ex) {

							}

						} catch (Exception ex) {
						}

					// The choice is handled later in the dialog's click callback.
					return;
				}

				artikl = new OArtikl(DBase.getString(cursor, "ID"));

			} else if (CoApp.povolitAltKody) {
				cursor.close();
				cursor = DBase.db.rawQuery(String.format("SELECT Artikl, MJ FROM ArtiklIdentifikace WHERE Kod LIKE '%s'", String.valueOf(CoApp.ean.eanCode).replace("'", "''")), null);
				if (cursor.moveToFirst()) {
					artikl = new OArtikl(DBase.getString(cursor, 0));
					artikl.BC = CoApp.ean.eanCode;
					artikl.MJ = DBase.getString(cursor, 1);

					OArtiklMJ mj = new OArtiklMJ(artikl.id, artikl.MJ);
					if (mj.isValid())
						CoApp.ean.eanWeight = mj.getVychoziMnozstvi(CoApp.ean.eanWeight);
				}
			}

			// The error shows the scanned code so the user can see what failed.
			if (artikl == null || !artikl.isValid()) {
				GM.ShowError(this, String.format("%s\n(%s)", getString(R.string.errProdNotFound), CoApp.ean.eanCode));
				return;
			}

			if (tvProd != null)
				tvProd.setText(artikl.nazev);
			if (ivImage != null)
				ivImage.setImageURL(artikl.imgUrl, CoApp.autoShowImg);

			// onEditEx looks the product up again among the open document lines and reports it
			// missing if it has none.
			onEdit(-1, artikl, CoApp.ean.eanWeight);

		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbRead);

		} finally {
			try {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			} catch (Exception ex) {
			}
		}
	}

	// ---------------------------------------------------------------------------
	private boolean saveBalik() {
		// An empty package cannot be saved.
		if (balData.mapDetails.size() == 0) {
			GM.ShowError(this, R.string.errNoDocProd);
			return false;
		}
		// work on a copy; processed entries are removed from it
		@SuppressWarnings("unchecked")
		HashMap<String, ODokladBalikDetail> mapDetails = (HashMap<String, ODokladBalikDetail>) balData.mapDetails.clone();

		Cursor cursor = null;
		try {
			// Every change happens in one transaction. Any exception reaches endTransaction
			// without the success mark, so nothing is committed.
			DBase.db.beginTransaction();
			cursor = DBase.db.rawQuery(String.format("SELECT * FROM TmpBal WHERE Balik='%s'", balData.tmpID), null);
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				String id = DBase.getString(cursor, "Polozka");
				double mnozstvi = DBase.getDouble(cursor, "Mnozstvi");

				ODokladBalikDetail detail = null;
				if (mapDetails.containsKey(id))
					detail = mapDetails.get(id);

				// A saved row whose line is still in the map with a non-zero quantity is rewritten
				// only if the quantity changed. Any other saved row is deleted.
				if (detail != null && detail.mnozstvi != 0.0) {

					mapDetails.remove(id);
					if (mnozstvi != detail.mnozstvi) {
						ContentValues contentValues = new ContentValues();
						contentValues.put("Cislo", balData.cislo);
						contentValues.put("Artikl", detail.artiklID);
						contentValues.put("Mnozstvi", detail.mnozstvi);
						DBase.db.update("TmpBal", contentValues, "Balik=? AND Polozka=?", new String[] { balData.tmpID, id });
					}
				} else
					DBase.db.execSQL(String.format("DELETE FROM TmpBal WHERE Balik='%s' AND Polozka='%s'", balData.tmpID, id));

				cursor.moveToNext();
			}

			// The entries still in the copy are lines new to this package and are inserted.
			for (ODokladBalikDetail detail : mapDetails.values()) {
				if (detail.mnozstvi != 0.0)
					detail.saveToTempTable(balData);
			}

			DBase.db.setTransactionSuccessful();

			// finally still runs and ends the transaction, which commits it because it was marked
			// successful.
			return true;

		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbSave);

		} finally {
			try {
				if (DBase.db.inTransaction())
					DBase.db.endTransaction();
			} catch (Exception ex) {
			}

			try {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			} catch (Exception ex) {
			}
		}

		return false;
	}

	// ---------------------------------------------------------------------------
	private String getSql(String eanCode, String prodId) {
		StringBuilder sql = new StringBuilder();
		// A.ID must stay at index 0 and Polozka at index 1, because other methods read them by
		// position. toPackQty is the line quantity minus what other packages hold.
		sql.append("SELECT A.ID, P.ID as Polozka, (P.Mnozstvi-IFNULL(B.packedQty, 0)) AS toPackQty");

		// Display columns are added only for the list query, which has neither a barcode nor a
		// product ID. toPackQty is skipped because it is already computed.
		if (TextUtils.isEmpty(eanCode) && TextUtils.isEmpty(prodId)) {
			ArrayList<ColumnMapping> shownColumns = new ArrayList<ColumnMapping>();
			list.shownColumns.toArray(shownColumns);

			for (ColumnMapping column : shownColumns)
				if (!TextUtils.isEmpty(column.dbName) && column.dbName.compareToIgnoreCase("toPackQty") != 0) {
					sql.append(',');

					if (column.displayNameId == R.string.labelDocQty)
						sql.append(String.format("P.%s", column.dbName));
					else
						sql.append(String.format("A.%s", column.dbName));
				}
		}

		sql.append(String.format(" FROM DokladPolozka as P INNER JOIN Artikl A on (A.ID = P.Artikl AND P.Doklad = '%s' AND A.TypArtiklu NOT IN(%d, %d, %d)) LEFT OUTER JOIN " + "(SELECT Polozka, SUM(Mnozstvi) AS packedQty FROM TmpBal WHERE Balik <> '%s' GROUP BY Polozka) AS B ON (B.Polozka = P.ID) WHERE (P.Mnozstvi-IFNULL(B.packedQty, 0))>0", balData.dokladID, 6, 5, 1, balData.tmpID));

		if (!TextUtils.isEmpty(eanCode))
			sql.append(String.format(" AND A.CarovyKod LIKE '%s'", eanCode.replace("'", "''")));
		else if (!TextUtils.isEmpty(prodId))
			sql.append(String.format(" AND A.ID = '%s'", prodId));
		else {
			// Any occurrence of Poznamka in the sort is prefixed with A., so the sort refers to
			// the product's column.
			String sort = list.getSqlSort();
			if (!TextUtils.isEmpty(sort))
				sql.append(" ORDER BY ").append(sort.replace("Poznamka", "A.Poznamka"));
		}

		return sql.toString();
	}

	// ---------------------------------------------------------------------------
	@Override
	public void onUpdateData(int detailType) {
		// Does nothing until setUI has defined the columns.
		if (list == null || list.availColumns.size() == 0)
			return;

		try {
			Cursor cursor = list.getCursor();
			if (cursor != null) {
				stopManagingCursor(cursor);
				if (!cursor.isClosed())
					cursor.close();
			}

			// Queries again each time, so the remaining quantities follow what is saved in TmpBal.
			cursor = DBase.db.rawQuery(getSql(null, null), null);
			startManagingCursor(cursor);
			list.setCursor(cursor);
		} catch (Exception ex) {
			// On failure the list stops loading and the error is shown.
			list.stopDataLoad();
			GM.ShowError(this, ex, R.string.errDbRead);
		}

	}

	// ---------------------------------------------------------------------------
	@Override
	public int onGetColor(Object curRow) {
		try {
			Cursor cursor = (Cursor) curRow;
			// A row turns green when this package holds at least the line's remaining quantity.
			// Otherwise, and on error, it returns 0.
			String id = DBase.getString(cursor, 1);
			if (!TextUtils.isEmpty(id) && balData.mapDetails.containsKey(id) && balData.mapDetails.get(id).mnozstvi >= DBase.getDouble(cursor, "toPackQty"))
				return Color.rgb(0, 192, 0);

		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDataRead);
		}

		return 0;
	}

	// ---------------------------------------------------------------------------
	@Override
	public String onGetValue(TextView tv, Object value, ColumnMapping colMap) {
		String result = "";
		
		try {
			// The result defaults to the line ID. Only the quantity column is replaced, with "-"
			// for zero or the formatted package quantity.
			String id = DBase.getString((Cursor) value, 1);
			result = id;
			double mnozstvi = !TextUtils.isEmpty(id) && balData.mapDetails.containsKey(id) ? balData.mapDetails.get(id).mnozstvi : 0.0;
			
			if (colMap.displayNameId == R.string.labelQty)
				if (mnozstvi == 0.0)
					result = "-";
				else
					result = GM.formatQty(mnozstvi);
			
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDataRead);
		}
		
		return result;
	}

	// ---------------------------------------------------------------------------
	@Override
	protected void onEdit(int detailType, Object curRecord, double baseQty) // override
	{
		onEditEx(detailType, curRecord, baseQty, false);
	}

	// ---------------------------------------------------------------------------
	private void onEditEx(int detailType, Object curRecord, double baseQty, boolean allowAdd) {
		// Same guard as addBalik. The outer finally leaves the scanner on while the numpad is
		// open, so further scans reach it.
		if (!isEDITEnabled())
			return;

		enableEDIT(false);
		try {
			Cursor cursor = null;

			try {
				// In read-only mode nothing opens, and the finally blocks still restore the state.
				if (bReadOnly)
					return;
				// A new numpad is tied to this document. Later edits only reset it.
				if (numPad == null) {
					numPad = new DlgNumpad(this, null);
					numPad.docHdr = new ODoklad(balData.dokladID);
				} else
					numPad.reset();
				numPad.bReadOnly = bReadOnly;

				OArtikl artikl = curRecord instanceof OArtikl ? (OArtikl) curRecord : null;
				double quantity = 0.0;

				if (artikl != null) {
					// Scan route: takes the first line of this product that this package has not
					// filled yet. If all are full, the values of the last row remain. Example: L1
					// remaining 5 with 5 packed, L2 remaining 3, so L2 is chosen.
					cursor = DBase.db.rawQuery(getSql(null, artikl.id), null);
					if (!cursor.moveToFirst()) {
						GM.ShowError(this, String.format("%s\n(%s)", getString(R.string.errProdNotFound), artikl.BC));
						return;
					}

					numPad.artikl.load(artikl.id);

					while (!cursor.isAfterLast()) {
						numPad.docLine.id = DBase.getString(cursor, 1);
						quantity = DBase.getDouble(cursor, "toPackQty");

						if (!balData.mapDetails.containsKey(numPad.docLine.id) || balData.mapDetails.get(numPad.docLine.id).mnozstvi < quantity)
							break;

						cursor.moveToNext();
					}
					cursor.close();

				} else {
					// the list's own cursor, not closed here
					Cursor rowCursor = list.getCursor(detailType);
					if (rowCursor == null)
						return;

					numPad.artikl.load(DBase.getString(rowCursor, 0));
					numPad.docLine.id = DBase.getString(rowCursor, 1);
					quantity = DBase.getDouble(rowCursor, "toPackQty");
				}

				// When the scanner-only settings are on, choosing a product that has a barcode by
				// hand is refused.
				if ((CoApp.zadavatProduktyPouzeScannerem || CoApp.zadavatMnozstviPouzeScannerem) && (artikl == null || !artikl.isValid()) && !TextUtils.isEmpty(numPad.artikl.BC)) {
					GM.ShowError(this, R.string.msgScannerRequired);
					return;
				}

				// Captured as the upper limit for the OK handler.
				final double toPack = quantity;

				numPad.okListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface numPad, int which) {
						try {
							String id = ((DlgNumpad) numPad).docLine.id;
							double mnozstvi = ((DlgNumpad) numPad).docLine.mnozstvi;

							// A new line confirmed with zero is ignored.
							if (!balData.mapDetails.containsKey(id) && mnozstvi == 0.0)
								return;

							// Quantities above the remaining one are clamped after a beep and a
							// notice. Example: 8 entered with 6 remaining stores 6.
							if (mnozstvi > toPack) // max. quantity to pack
							{
								beepErr();
								GM.ShowInfo(ActBalik.this, String.format("%s %s", getResources().getString(R.string.msgMaxQty), GM.formatQty(toPack)));
								mnozstvi = toPack;
							}

							bModified = true;
							// Zero removes the line from the package.
							if (mnozstvi == 0.0)
								balData.mapDetails.remove(id);
							else {
								ODokladBalikDetail detail = balData.mapDetails.containsKey(id) ? balData.mapDetails.get(id) : null;

								if (detail == null) {
									detail = new ODokladBalikDetail();
									detail.docPolID = id;
									detail.artiklID = ((DlgNumpad) numPad).artikl.id;

									balData.mapDetails.put(detail.docPolID, detail);
								}

								detail.mnozstvi = mnozstvi;
							}

							list.getListView().invalidateViews();
							updateStatus();
						} catch (Exception ex) {
							GM.ShowError(ActBalik.this, R.string.errDataUpdate);
						}

						// Outside the try, so the label is refreshed even after an update error.
						btnAddPack.setText(isAllPacked() ? R.string.labelFinish : R.string.mnuAddPack);
					}
				};

				// Starts from the quantity already in the package, which is also kept as initQty.
				if (balData.mapDetails.containsKey(numPad.docLine.id))
					numPad.docLine.mnozstvi = numPad.initQty = balData.mapDetails.get(numPad.docLine.id).mnozstvi;

				// For a new line, the prefill setting proposes the full remaining quantity.
				// Otherwise the scanned amount, or 1 when it is 0, is added. Example: 2 already
				// packed and a scan of 0 gives 3.
				if (CoApp.predvyplnovatOcekMnozstvi && numPad.docLine.mnozstvi < quantity && !balData.mapDetails.containsKey(numPad.docLine.id))
					numPad.docLine.mnozstvi = quantity;
				else if (!allowAdd && !bReadOnly && (!balData.mapDetails.containsKey(numPad.docLine.id) || artikl != null))
					numPad.docLine.mnozstvi += (baseQty == 0.0 ? 1.0 : baseQty);

				// Without the numpad, the OK handler runs directly on the prepared quantity, so
				// each scan is booked at once.
				if (allowAdd || artikl == null || !CoApp.zadavatMnozstviPouzeScannerem && !CoApp.scanovatBezPotvrzovani)
					numPad.show();
				else
					numPad.okListener.onClick(numPad, DialogInterface.BUTTON_POSITIVE);

			} catch (Exception ex) {
				GM.ShowError(this, ex, R.string.errDbRead);

			} finally {
				try {
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				} catch (Exception ex) {
				}
			}
		} finally {
			if (!dlgNOEDITSCANShowing) {
				if (numPad != null && numPad.isShowing())
					enableSCANNER(true);
				else
					enableEDIT(true);
			}
		}
	}

	// ---------------------------------------------------------------------------
	@Override
	protected void onOK() // override
	{
		// Saves only when editable and changed, and stays open if saving fails. Otherwise it
		// returns a cancelled result.
		if (!bReadOnly && bModified) {
			if (saveBalik()) {
				getIntent().putExtra("okFromScan", okFromScan);
				super.onOK();
			}
		} else {
			setResult(Activity.RESULT_CANCELED, getIntent());
			finish();
		}
	}
}
