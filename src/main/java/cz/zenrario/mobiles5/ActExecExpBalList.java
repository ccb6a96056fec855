/*
 * Lists the documents that have an ExpediceBaleni record and lets the user finish one, picked by
 * tapping a row, by a context menu, by a scanned number or by the online button. onUpdateData
 * builds the SQL from the columns the HeaderList currently shows and swaps in the new cursor. It
 * also updates the count and price total, and fills mapDone so that onGetColor can mark rows that
 * already have packages. vyridit either opens ActExpBal or runs the numbered steps of
 * onFinishAsynchLabelsOnly, which chain through dialogs, printing and upload callbacks. The edit
 * flag blocks a second selection until whichever path is running turns it back on.
 */
package cz.zenrario.mobiles5;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ActExecExpBalList extends HeaderActivity
	implements
		OnHeaderListUpdateDataListener,
		OnHeaderListGetValueListener,
		OnHeaderListGetColorListener,
		AdapterView.OnItemClickListener
{
	/**
	 * Its shownColumns decide which extra columns onUpdateData selects, and onUpdateData replaces
	 * its cursor on every refresh.
	 */
	private HeaderList		list = null;
	private TextView		tvDocCnt = null;
	private TextView		tvTotPrice = null;
	private CheckBox		chbInclDone = null;
	private Button			btnOnline = null;
	/**
	 * Loaded from the "fromMenu" intent extra in onCreate. It supplies the title, the document
	 * number prefix check, the tisknoutBaliky switch and the id passed on to ActExpBal.
	 */
	private OMenu			fromMenu = new OMenu();
	/**
	 * Holds the last stored value of the checkbox, so onPause writes the preference only when the
	 * user actually changed it.
	 */
	private boolean			iniInclDone = true;
	/**
	 * Its keys are the IDs of documents that have at least one DokladBalik row, and the values are
	 * unused zeros. It is filled only while done documents are included.
	 */
	private HashMap<String, Integer> mapDone = new HashMap<String, Integer>();
	/**
	 * The document loaded by vyridit. It is shared by every step of onFinishAsynchLabelsOnly,
	 * including the ones that run later from callbacks.
	 */
	private ODoklad			hdrData = new ODoklad();
	/**
	 * The package records loaded with hdrData. They are cleared when the user agrees to regenerate
	 * them and written to the database in step 3.
	 */
	private ArrayList<ODokladBalik> arrPack = new ArrayList<ODokladBalik>();

	@Override
	protected void onPause()
	{
		super.onPause();
		// commit() writes synchronously, so the stored value is current before another activity
		// reads it.
		if (iniInclDone != chbInclDone.isChecked())
		{
			iniInclDone = chbInclDone.isChecked();
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.edit().putBoolean("list_inclDone", iniInclDone).commit();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Each failed check finishes the activity and returns before setContent, so no views are
		// looked up.
		if (!DBase.isOpen()) { GM.ShowErrorAndFinish(ActExecExpBalList.this, R.string.appFinished); return; }
		if (!getIntent().hasExtra("fromMenu")) { GM.ShowErrorAndFinish(ActExecExpBalList.this, "Internal ERROR: menu source not specified!"); return; }
		try { fromMenu.load(getIntent().getStringExtra("fromMenu")); }
		catch (Exception err) { GM.ShowErrorAndFinish(ActExecExpBalList.this, err, R.string.errDbRead); return; }

		enableKbScanner = true;
		setContent(R.layout.expballist, fromMenu.nazev, false);
		iniInclDone = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("list_inclDone", false);

		// Landscape widens the default columns (120 and 160 instead of 100 and 110) and splits
		// button labels onto several lines further down.
		final boolean islandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		list = (HeaderList)findViewById(R.id.hdrList);

		ColumnMapping cmDocName    = new ColumnMapping("Cislo",                 0, R.string.labelDocNo);
		ColumnMapping cmVarSym     = new ColumnMapping("VariabilniSymbol",      0, R.string.labelVarSym);
		ColumnMapping cmSrcDocNo   = new ColumnMapping("PrijatyDoklad",         0, R.string.labelSrcDocNo);
		// The empty database name keeps this column out of the generated SQL; onGetValue computes
		// its text from TypZdrojDokladu instead.
		ColumnMapping cmDocType    = new ColumnMapping("",                      0, R.string.labelType);
		ColumnMapping cmDtCreate   = new ColumnMapping("DatumVytvoreni",        3, R.string.labelDtCreate);
		// The column loop in onUpdateData skips this column because the query always selects
		// CenaCelkem itself, either the real value or NULL.
		ColumnMapping cmTotPrice   = new ColumnMapping("CenaCelkem",            2, R.string.labelTotPrice);
		ColumnMapping cmProvName   = new ColumnMapping("ProvNazev",             0, R.string.labelProvName);
		ColumnMapping cmProvStreet = new ColumnMapping("ProvUlice",             0, R.string.labelProvStreet);
		ColumnMapping cmProvCity   = new ColumnMapping("ProvMisto",             0, R.string.labelProvCity);
		list.availColumns.add(cmDocName);
		list.availColumns.add(cmVarSym);
		list.availColumns.add(cmSrcDocNo);
		list.availColumns.add(new ColumnMapping("DocNazev",                      0, R.string.labelName));
		list.availColumns.add(cmDocType);
		list.availColumns.add(cmDtCreate);
		list.availColumns.add(cmTotPrice);
		list.availColumns.add(new ColumnMapping("KodMeny",                       0, R.string.labelCurrency));
		list.availColumns.add(new ColumnMapping("KodAdresy",                     0, R.string.labelCode));
		list.availColumns.add(new ColumnMapping("NazevAdresy",                   0, R.string.labelAddrName));
		list.availColumns.add(cmProvName);
		list.availColumns.add(cmProvStreet);
		list.availColumns.add(cmProvCity);
		list.availColumns.add(new ColumnMapping("ProvPsc",                       0, R.string.labelProvZip));
		list.availColumns.add(new ColumnMapping("ProvStat",                      0, R.string.labelProvState));
		list.availColumns.add(new ColumnMapping("DodAdrNazev",                   0, R.string.labelDodName));
		list.availColumns.add(new ColumnMapping("DodAdrMisto",                   0, R.string.labelDodCity));
		list.availColumns.add(new ColumnMapping("DodAdrUlice",                   0, R.string.labelDodStreet));
		list.availColumns.add(new ColumnMapping("DodAdrPsc",                     0, R.string.labelDodZip));
		list.availColumns.add(new ColumnMapping("DodAdrStat",                    0, R.string.labelDodState));
		list.availColumns.add(new ColumnMapping("FaktNazev",                     0, R.string.labelFaktName));
		list.availColumns.add(new ColumnMapping("FaktMisto",                     0, R.string.labelFaktCity));
		list.availColumns.add(new ColumnMapping("FaktUlice",                     0, R.string.labelFaktStreet));
		list.availColumns.add(new ColumnMapping("FaktPsc",                       0, R.string.labelFaktZip));
		list.availColumns.add(new ColumnMapping("FaktStat",                      0, R.string.labelFaktState));
		list.availColumns.add(new ColumnMapping("ObchNazev",                     0, R.string.labelObchName));
		list.availColumns.add(new ColumnMapping("ObchMisto",                     0, R.string.labelObchCity));
		list.availColumns.add(new ColumnMapping("ObchUlice",                     0, R.string.labelObchStreet));
		list.availColumns.add(new ColumnMapping("ObchPsc",                       0, R.string.labelObchZip));
		list.availColumns.add(new ColumnMapping("ObchStat",                      0, R.string.labelObchState));
		list.availColumns.add(new ColumnMapping("ICO",                           0, R.string.labelICO));
		list.availColumns.add(new ColumnMapping("DIC",                           0, R.string.labelDIC));

		// Three default header cells, each with extra Rows stacked beneath it: document number
		// over type, creation date over total price, and customer name over street and city.
		list.defaultColumns.add(new Column(cmDocName, -2, 3,
				20, 0,
				new Row(new Column(cmDocType, -2, 51,
						12, 0))));
		list.defaultColumns.add(new Column(cmDtCreate, islandscape ? 120 : 100, 5,
				20, 0,
				new Row(new Column(cmTotPrice, islandscape ? 120 : 100, 5,
						20, 0))));
		list.defaultColumns.add(new Column(cmProvName, islandscape ? 160 : 110, 5,
				16, 0,
				new Row(new Column(cmProvStreet, islandscape ? 160 : 110, 5,
						12, 0)),
				new Row(new Column(cmProvCity, islandscape ? 160 : 110, 5,
						12, 0))));
		// Runs only after the available and default columns are registered.
		list.init();

		tvDocCnt    = (TextView)findViewById(R.id.tvDocCnt);
		tvTotPrice  = (TextView)findViewById(R.id.tvTotPrice);
		// When prices are hidden, the query selects NULL AS CenaCelkem, so the total would be
		// meaningless and is not shown.
		tvTotPrice.setVisibility(CoApp.zobrazovatCeny ? View.VISIBLE : View.GONE);

		chbInclDone = (CheckBox)findViewById(R.id.chbInclDone);
		chbInclDone.setChecked(iniInclDone);
		chbInclDone.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					// Toggling re-queries at once, so done documents appear or disappear straight
					// away; the preference itself is saved in onPause.
					onUpdateData(-1);
				}
			});

		btnOnline = (Button)findViewById(R.id.btnOnline);
		btnOnline.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					// Calls vyridit with an empty document ID instead of a selected row.
					vyridit("");
				}
			});
		if (islandscape)
		{
			// Spaces become line breaks so the labels fit the narrower controls in landscape.
			chbInclDone.setText(chbInclDone.getText().toString().replace(' ', '\n'));
			if (btnOnline != null) btnOnline.setText(btnOnline.getText().toString().replace(' ', '\n'));
		}

		onUpdateData(-1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// A short tap opens the same context menu as a long press.
		list.getListView().showContextMenuForChild(view);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuinfo)
	{
		super.onCreateContextMenu(menu, view, menuinfo);
		getMenuInflater().inflate(R.menu.expballist, menu);
		try
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuinfo;
			// Guards against a stale menu position after the cursor was replaced.
			if (0 <= info.position && info.position < list.getListView().getCount())
			{
				Cursor cursor = list.getCursor(info.position);
				// Uploaded documents fail the inline-finish test in vyridit and open in ActExpBal,
				// so the item is relabelled as viewing.
				if (cursor != null && DBase.getBool(cursor, "Uploaded")) menu.findItem(R.id.mnuEdit).setTitle(R.string.mnuView);
			}
		}
		catch (Exception err)
		{
			GM.ShowError(ActExecExpBalList.this, err, R.string.errDbRead);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuitem)
	{
		try
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuitem.getMenuInfo();
			if (0 <= info.position && info.position < list.getListView().getCount())
			{
				Cursor cursor = list.getCursor(info.position);
				// With no row data the selection is not consumed.
				if (cursor == null) return false;

				String docID = DBase.getString(cursor, "ID");
				switch (menuitem.getItemId())
				{
					case R.id.mnuEdit:
						vyridit(docID);
						break;

					case R.id.mnuPrint:
						CoPrint.printTrnDoc(ActExecExpBalList.this, docID, false, null);
						break;

					default:
						GM.ShowInfo(ActExecExpBalList.this, R.string.msgActionNotImplemented);
				}
				// Every in-range selection is treated as handled, including the not-implemented
				// default.
				return true;
			}
		}
		catch (Exception err)
		{
			GM.ShowError(ActExecExpBalList.this, err, R.string.errDbRead);
			return false;
		}
		// Reached only when the position is out of range.
		return super.onContextItemSelected(menuitem);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.listoption, menu);
		// Walks backwards so that removing an item does not shift the indexes still to be visited;
		// only the header setup item is kept.
		for (int idx = menu.size() - 1; idx >= 0; idx--)
		{
			MenuItem item = menu.getItem(idx);
			if (item.getItemId() != R.id.mnuSetupHdr) menu.removeItem(item.getItemId());
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.mnuSetupHdr)
		{
			list.setupHeader();
			return true;
		}
		else return super.onOptionsItemSelected(item);
	}

	@Override
	protected void enableEDIT(boolean enable)
	{
		super.enableEDIT(enable);
		// Keeps the online button in step with the edit flag, so it cannot start vyridit while
		// another selection is still being processed.
		if (btnOnline != null) btnOnline.setEnabled(enable);
	}

	@Override
	protected void onBarCode(String barCode)
	{
		Cursor cur = null;
		try
		{
			// The barcode is bound as the LIKE pattern, so any % or _ in it act as wildcards, and
			// only the first matching row is used.
			cur = DBase.db.rawQuery(
					"SELECT D.ID, D.Cislo FROM Doklad AS D INNER JOIN ExpediceBaleni AS EB ON (EB.ID = D.ID) WHERE D.Cislo LIKE ?",
					new String[] { barCode });
			if (cur.moveToFirst()) vyridit(DBase.getString(cur, "ID"));
			else GM.ShowError(ActExecExpBalList.this, String.format("%s\n(%s)",
					getString(R.string.errDocNotFound), barCode));
		}
		catch (Exception err) { GM.ShowError(ActExecExpBalList.this, err, R.string.errDbRead); }
		finally { try { if (cur != null && !cur.isClosed()) cur.close(); } catch (Exception err) { } }
	}

	private void vyridit(String docID)
	{
		// The flag stays off until the chosen path turns it back on: onActivityResult, a dialog's
		// cancel button, step 5, a failed step or the catch below.
		if (!isEDITEnabled()) return;
		enableEDIT(false);

		try
		{
			hdrData.load(docID, arrPack);
			// Inline finishing needs a valid, not yet uploaded document whose number fits the
			// menu's prefix pattern. For example, an uploaded document always goes to the editor
			// branch.
			if (hdrData.isValid() && (!hdrData.uploaded && fromMenu.vzorPrefixVyhovuje(hdrData.cisloDokladu)))
			{
				onFinishAsynchLabelsOnly(1);
			}
			else
			{
				Intent intent = new Intent(getApplicationContext(), ActExpBal.class);
				// The docID extra is added only when the ID passes GM.isGuidValid.
				if (GM.isGuidValid(docID)) intent.putExtra("docID", docID);
				intent.putExtra("fromMenu", fromMenu.id);
				// The result code is ignored; onActivityResult refreshes the list and re-enables
				// editing in every case.
				startActivityForResult(intent, 0);
			}
		}
		catch (Exception err)
		{
			GM.ShowError(ActExecExpBalList.this, err, R.string.errDataRead);
			enableEDIT(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		onUpdateData(-1);
		enableEDIT(true);
	}

	private void onFinishAsynchLabelsOnly(int step)
	{
		// Read once, so all later steps of this call use the same setting.
		final boolean tisknoutBaliky = fromMenu.tisknoutBaliky;
		switch (step)
		{
			case 1: // pokud vyrizuju existujici doklad -> dotaz na opetovne vytvoreni baliku
				// vyridit enters step 1 only for documents that are not uploaded.
				if (hdrData.uploaded) return;
				// Existing packages lead to a question. Yes discards them and goes on to step 2;
				// No only re-enables editing.
				if (arrPack.size() > 0)
				{
					GM.ShowQuestion(ActExecExpBalList.this,
							(tisknoutBaliky) ? R.string.msgRegenSSCC : R.string.msgRegenPackNo,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									ClearDissmissOnDialogScanOK(dialog);
									arrPack.clear();
									onFinishAsynchLabelsOnly(2);
								}
							},
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									enableEDIT(true);
								}
							});
					return;
				}
				else // /arrPack.size() > 0
				{
					// pokud nemam zaznamenane baliky a ISO-2 kod statu dodaci adresy neni platny -> dotaz zda pokracovat bez udaju o balicich
					// pokud ano, tak pokracuju ve zpracovani
					if (!tisknoutBaliky)
					{
						SingleAddress adrDest = hdrData.getDodAddr();
						// Reached only when packages are not printed and none are recorded. An
						// invalid destination country asks whether to continue without package
						// data, and the message shows the ISO2 value.
						if (!adrDest.kodStatu.isValid())
						{
							GM.ShowQuestion(ActExecExpBalList.this,
									String.format("%s\n(%s)", getString(R.string.msgConfirmNoPackISO), adrDest.kodStatu.ISO2),
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											ClearDissmissOnDialogScanOK(dialog);
											onFinishAsynchLabelsOnly(2);
										}
									},
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											enableEDIT(true);
										}
									});
							return;
						}
					}
				}
				// no break (continue in step 2)
			case 2: // zaloz alespon jeden zaznam v balikach (pokracuje za switch)
				// Leaves the switch; the step 2 code follows after it.
				break;
			case 3: // zapis baliku do db a tisk dokladu
			{ // Od step 2
				enableEDIT(false);
				// Steps 1 and 2 must have produced at least one package before anything is saved.
				if (arrPack.size() == 0)
				{
					GM.ShowError(ActExecExpBalList.this, "Internal ERROR: No data to finish!");
					return;
				}

				try
				{
					// zapsat do db zaznamy baliku a vazeb
					DBase.db.beginTransaction();
					// Details are deleted first because they are found through the document's
					// package IDs; deleting the packages first would leave their details
					// unmatched.
					DBase.db.execSQL(String.format("DELETE FROM DokladBalikDetail WHERE Balik IN (SELECT ID FROM DokladBalik WHERE Doklad = '%s')",
							hdrData.id));
					DBase.db.execSQL(String.format("DELETE FROM DokladBalik WHERE Doklad = '%s'",
							hdrData.id));
					// vlozit baliky a detaily
					for (ODokladBalik zaznamBalik : arrPack)
					{
						// IDs are blanked before saving, matching the deletion of every old row
						// above. Each package is saved before its details, which are saved against
						// that package.
						zaznamBalik.id = "";
						zaznamBalik.save(hdrData);
						for (ODokladBalikDetail zaznamBalikDetail : zaznamBalik.mapDetails.values())
						{
							zaznamBalikDetail.id = "";
							zaznamBalikDetail.save(zaznamBalik);
						}
					}
					// Stamps the current user and time on the document, then flags its
					// ExpediceBaleni row as new or edited.
					hdrData.vystavilID = CoApp.user.id;
					hdrData.datumVytvoreni.setTimeInMillis(System.currentTimeMillis());
					hdrData.save();
					DBase.db.execSQL(String.format("UPDATE ExpediceBaleni SET NewOrEdited = 1 WHERE ID = '%s'", hdrData.id));
					// Marks the transaction successful only after every write has succeeded. An
					// exception skips this line, so endTransaction in finally rolls back
					// everything.
					DBase.db.setTransactionSuccessful();
				}
				catch (Exception err)
				{
					GM.ShowError(ActExecExpBalList.this, err, R.string.errDocSave);
					enableEDIT(true);
					return;
				}
				finally { try { if (DBase.db.inTransaction()) DBase.db.endTransaction(); } catch (Exception err) { } }

				// step 4
				CoPrint.tryPrintDoc(ActExecExpBalList.this, hdrData.typDokladu, hdrData.id, new GM.FinishListener()
				{
					@Override
					public void onFinished(boolean success)
					{
						onFinishAsynchLabelsOnly(4);
					}
				});
				return;
			} // case 3
			case 4: // upload dokladu
			{ // Od step 3
				// Upload happens only when both the online and upload-on-save settings are on;
				// otherwise control falls through to step 5.
				if (CoApp.enableOnLineUpload && CoApp.uploadOnSave)
				{
					CoCommunication.uploadDocument(ActExecExpBalList.this, hdrData.typDokladu, hdrData.id, new CoCommunication.CommResultListener()
					{
						@Override
						public void onResult(boolean success, Bundle result)
						{
							// The upload result is ignored; the list is refreshed either way.
							onFinishAsynchLabelsOnly(5);
						}
					});
					return;
				}
				// no break -> go to 5
			}
			case 5:
				// step 5
				onUpdateData(-1);
				enableEDIT(true);
				return;
			default:
				return;
		}

		// step 2
		if (tisknoutBaliky)
		{
			CoCommunication.CommResultListener listener = new CoCommunication.CommResultListener()
			{
				@Override
				public void onResult(boolean success, Bundle result)
				{
					if (success) onFinishAsynchLabelsOnly(3);
					else enableEDIT(true);
				}
			};
			CoCommunication.createPackNumbers(ActExecExpBalList.this, null, hdrData, arrPack, 1, listener);
		}
		else
		{

			// Otherwise the expected weight is summed as quantity times item weight and rounded to
			// 4 decimals. For example, 3 × 0.25 + 2 × 1.1 gives 0.75 + 2.2 = 2.95. If the query
			// fails, the weight keeps whatever was added so far, starting from 0.
			double totWeight = 0.0;
			String sql;
			Cursor cur = null;
			try
			{
				sql = String.format("SELECT DP.Mnozstvi, A.Hmotnost FROM DokladPolozka AS DP INNER JOIN Artikl AS A ON (A.ID = DP.Artikl) WHERE DP.Doklad = '%s'",
						hdrData.id);
				cur = DBase.db.rawQuery(sql, null);
				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
					totWeight += DBase.getDouble(cur, 0) * DBase.getDouble(cur, 1);
				cur.close();
				totWeight = GM.round(totWeight, 4);
			}
			catch (Exception err) { }
			finally { try { if (cur != null && !cur.isClosed()) cur.close(); } catch (Exception err) { } }

			GM.FinishListener listener = new GM.FinishListener()
			{
				@Override
				public void onFinished(boolean success)
				{
					// Only a confirmed dialog moves on to step 3 and saving.
					if (success) onFinishAsynchLabelsOnly(3);
					// else OK, proste nechavam na obrazovce pri zaznamu
				}
			};
			DlgPackageData dlg = new DlgPackageData(ActExecExpBalList.this, hdrData, arrPack, totWeight, true, listener, "");
			ShowDialogScanOK(dlg, enableEDITSCANOnDismiss);
		}
	}

	@Override
	public int onGetColor(Object rowView)
	{
		try
		{
			Cursor cur = (Cursor)rowView;
			// Marks documents that already have packages. mapDone is empty when done documents are
			// excluded, and those rows are then filtered out of the query anyway.
			if (mapDone.containsKey(DBase.getString(cur, "ID"))) return CoApp.colorMark;
		}
		catch (Exception err)
		{
			GM.ShowError(ActExecExpBalList.this, err, R.string.errDbRead);
		}
		// Returned for unmarked rows and after an error.
		return 0;
	}

	@Override
	public String onGetValue(TextView textView, Object rowView, ColumnMapping column)
	{
		String strValue = "";
		try
		{
			Cursor cur = (Cursor)rowView;
			// Only the type column gets a computed value here; every other column returns the
			// empty string.
			switch (column.displayNameId)
			{
				case R.string.labelType:
					strValue = CoApp.getDocName(DBase.getInt(cur, "TypZdrojDokladu"));
					break;
			}
		}
		catch (Exception err)
		{
			GM.ShowError(ActExecExpBalList.this, err, R.string.errDataRead);
		}
		return strValue;
	}

	@Override
	public void onUpdateData(int posToReset)
	{
		// Cleared first, so a failed query leaves no stale row marks.
		mapDone.clear();
		Cursor cur = null;
		try
		{
			StringBuilder sbCols = new StringBuilder();
			ArrayList<ColumnMapping> shownCols = new ArrayList<ColumnMapping>();
			list.shownColumns.toArray(shownCols);
			for (ColumnMapping col : shownCols)
			{
				// Company fields come from Firma (F) and document fields from Doklad (D). For
				// example, the provider city column adds ",F.ProvMisto", and the name column adds
				// ",D.Nazev AS DocNazev".
				switch (col.displayNameId)
				{
					case R.string.labelAddrName:
						sbCols.append(",F.Nazev AS " + col.dbName);
						break;

					case R.string.labelCode:
						sbCols.append(",F.Kod AS " + col.dbName);
						break;

					case R.string.labelName:
						sbCols.append(",D.Nazev AS " + col.dbName);
						break;

					case R.string.labelProvName:
					case R.string.labelProvStreet:
					case R.string.labelProvCity:
					case R.string.labelProvZip:
					case R.string.labelProvState:
					case R.string.labelFaktName:
					case R.string.labelFaktCity:
					case R.string.labelFaktStreet:
					case R.string.labelFaktZip:
					case R.string.labelFaktState:
					case R.string.labelObchName:
					case R.string.labelObchCity:
					case R.string.labelObchStreet:
					case R.string.labelObchZip:
					case R.string.labelObchState:
					case R.string.labelDIC:
					case R.string.labelICO:
						sbCols.append(",F." + col.dbName);
						break;

					default:
						// Skips the type column, which has no database name, and the total price,
						// which the base SELECT already provides.
						if (TextUtils.isEmpty(col.dbName) || col.displayNameId == R.string.labelTotPrice) break;
						sbCols.append(",D." + col.dbName);
						break;
				}
			}

			StringBuilder sbSql = new StringBuilder();
			// The constant _id column satisfies the cursor adapter's need for an _id column.
			// TypZdrojDokladu feeds onGetValue, and Uploaded feeds the context menu.
			sbSql.append(String.format("SELECT 0 as _id, D.ID, %s, EB.TypZdrojDokladu, D.Uploaded as Uploaded %s"
					+ " FROM Doklad AS D INNER JOIN ExpediceBaleni AS EB ON (EB.ID = D.ID) LEFT JOIN Firma AS F ON D.Firma = F.ID",
					(CoApp.zobrazovatCeny) ? "D.CenaCelkem" : "NULL AS CenaCelkem",
					sbCols.toString()
					));
			// Without the checkbox, documents that already have any package row are left out.
			if (!chbInclDone.isChecked()) sbSql.append(" WHERE D.ID NOT IN (SELECT DISTINCT Doklad FROM DokladBalik)");
			String sqlSort = list.getSqlSort();
			if (sqlSort != null && sqlSort.length() > 0) sbSql.append(String.format(" ORDER BY %s", sqlSort));

			// Placeholders stay visible if the count or sum fails below.
			tvDocCnt.setText("-");
			tvTotPrice.setText("-");
			// The old cursor is unmanaged and closed before it is replaced.
			Cursor oldCur = list.getCursor();
			if (oldCur != null)
			{
				stopManagingCursor(oldCur);
				if (!oldCur.isClosed()) oldCur.close();
			}
			Cursor newCur = DBase.db.rawQuery(sbSql.toString(), null);
			try
			{
				// Count and price total are taken from the whole result set. Rows with NULL
				// CenaCelkem, as when prices are hidden, go through DBase.getDouble.
				tvDocCnt.setText(String.format("%d", newCur.getCount()));
				double totPrice = 0.0;
				for (newCur.moveToFirst(); !newCur.isAfterLast(); newCur.moveToNext()) totPrice += DBase.getDouble(newCur, "CenaCelkem");
				tvTotPrice.setText(GM.formatQty(totPrice));
			}
			catch (Exception err) { GM.ShowError(ActExecExpBalList.this, err, R.string.errDbRead); }

			startManagingCursor(newCur);
			list.setCursor(newCur);

			// With done documents excluded, mapDone stays empty because there is nothing to mark.
			if (!chbInclDone.isChecked()) return; // no op.

			cur = DBase.db.rawQuery("SELECT DISTINCT Doklad FROM DokladBalik", null);
			for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
				mapDone.put(DBase.getString(cur, 0), 0);
		}
		catch(Exception err)
		{
			GM.ShowError(ActExecExpBalList.this, err, R.string.errDbRead);
		}
		finally { try { if (cur != null && !cur.isClosed()) cur.close(); } catch (Exception err) { } }
	} // onUpdateData(...)
}
