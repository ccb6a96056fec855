/*
 * Edits the header of one document held in an ODoklad. onCreate reads the document and flags from
 * the launching intent, then shows or hides form rows by the document type code and fills five
 * spinners (departments, projects, activities, payment and transport methods) from database
 * tables, each starting with a " - - " entry. The customer and lookup buttons start child
 * activities, and onActivityResult uses their results to re-select spinner items; a scanned
 * barcode selects by code in the spinner whose label is marked as the barcode target. Changing
 * payment or customer recomputes discount and due date through the document, and onOK validates
 * dates and discount, copies enabled fields back and serialises the document into the activity's
 * intent.
 */
package cz.zenrario.mobiles5;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

// --------------------------------------------------------------------------------------------------------------------

public class ActDocumentHdr extends HeaderActivity
{
	/**
	 * Request code for the customer list; onActivityResult tells it apart from ACT_CISELNIK.
	 */
	static final int ACT_CUST = 1;
	/**
	 * Request code for the lookup list shared by the project, department and activity buttons; the
	 * "type" extra of the result picks the spinner.
	 */
	static final int ACT_CISELNIK = 2;
	
	/**
	 * Document being edited: filled from the launching intent in onCreate, changed by the
	 * listeners, and written back to the intent in onOK.
	 */
	private ODoklad				data = new ODoklad();

	private TextView			tvCustomer = null;
	private EditText			etName = null;
	private EditText			etNote = null;
	private EditText			etVarSym = null;
	private EditText			etSrcDocNo = null;

	private Spinner				spZpPlatby = null;
	private Spinner				spZpDopravy = null;

	private EditText			etDisc = null;
	private EditText			etDiscAmnt = null;
	private TextView			tvDiscInfo = null;

	private TextView			tvDtCreate = null;
	private TextView			tvDtAccnt = null;
	private TextView			tvDtDueDeliv = null;
	private TextView			tvDtPlatnostOd = null;
	private TextView			tvDtPlatnostDo = null;

	private Spinner				spStredisko = null;
	private Spinner				spZakazka = null;
	private Spinner				spCinnost = null;
	private TextView			labelStredisko = null;
	private TextView			labelZakazka = null;
	private TextView			labelCinnost = null;
	private CheckBox			chbEditOrderDetails = null;

	/**
	 * Label currently marked as the barcode target; onBarCode compares it by identity with the
	 * three lookup labels.
	 */
	private TextView			bcTargetView = null;
	
	/**
	 * Discount base from the caller; onDiscChanged shows slevaZakladFix + slevaZakladOstatni *
	 * percent / 100, so fix 50, other 200 and 10 % give 50 + 20 = 70.
	 */
	double slevaZakladFix = 0;
	double slevaZakladOstatni = 0;

	// ------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Spinners are filled by direct queries on DBase.db, so without an open database the
		// activity shows an error and finishes instead.
		if (!DBase.isOpen())
			{ GM.ShowErrorAndFinish(this, R.string.appFinished); return; }
		
		// Get activity parameters
		Intent iData = getIntent();
		data.fromIntent(iData);
		// When the extra is missing, the value set by the base class is kept.
		bReadOnly = iData.getBooleanExtra("readOnly", bReadOnly);
		slevaZakladFix = iData.getDoubleExtra("slevaZakladFix", 0f);
		slevaZakladOstatni = iData.getDoubleExtra("slevaZakladOstatni", 0f);

		setContent(R.layout.documenthdr, R.string.app_name, true);

		// Title
		if (data.fromHist)
			setTitle(String.format("%s - %s", CoApp.getDocName(data.typDokladu), getString(R.string.labelFromHist)));
		else if (data.uploaded)
			setTitle(String.format("%s - %s", data.fromMenu.nazev, getString(R.string.labelExported)));
		else
			setTitle(data.fromMenu.nazev);

		if (bReadOnly)
			setTitleColor(CoApp.colorMark);

		// Editable header starts as modified
		bModified = !bReadOnly;
		
		// for inventura
		OInventura inventura = new OInventura();
		// Type 12 loads its inventory record; a failed load is swallowed, and the default
		// OInventura still supplies the name and date shown below.
		if (data.typDokladu == 12)
			try { inventura.load(data.inventuraID); } catch (Exception ex) { ; }

		// Customer
		if (data.typDokladu == 12)
			findViewById(R.id.rowCust).setVisibility(View.GONE);
		else
		{
			tvCustomer = (TextView)findViewById(R.id.tvCustomer);
			// Customer is changeable only when editable, no valid vzorKontrolaID is set, and
			// either no valid vzorID exists or CoApp.zakazatZmenuAdresy is off.
			tvCustomer.setEnabled(!bReadOnly && !GM.isGuidValid(data.vzorKontrolaID) && (!GM.isGuidValid(data.vzorID) || !CoApp.zakazatZmenuAdresy));
			CoApp.fillFirmaTextView(tvCustomer, data.odberatel);
			// A disabled customer gets no click listener, so onSelCustomer can only fire while the
			// document may change its customer.
			if (tvCustomer.isEnabled())
				tvCustomer.setOnClickListener(onSelCustomer);
		}
		
		// Transaction name
		etName = (EditText)findViewById(R.id.etName);
		// Disabled for type 12 because the field shows the inventory name; onOK copies only
		// enabled fields, so data.nazev is not overwritten with it.
		etName.setEnabled(!bReadOnly && (data.typDokladu != 12));
		etName.setText(data.typDokladu == 12 ? inventura.nazev : data.nazev);

		// Note
		if (data.typDokladu == 12)
			findViewById(R.id.rowNote).setVisibility(View.GONE);
		else
		{
			etNote = (EditText)findViewById(R.id.etNote);
			etNote.setEnabled(!bReadOnly);
			etNote.setText(data.poznamka);
		}
		
		// Variable symbol
		if (!data.dokladSVarSymbolem())
			findViewById(R.id.rowVarSym).setVisibility(View.GONE);
		else
		{
			etVarSym = (EditText)findViewById(R.id.etVarSym);
			etVarSym.setEnabled(!bReadOnly);
			etVarSym.setText(data.variabilniSymbol);
		}
		
		// Source document identifier
		if (data.typDokladu == 12)
			findViewById(R.id.rowSrcDocNo).setVisibility(View.GONE);
		else
		{
			// Types 2 and 3 label this field as an order number; all other types use the source
			// document label.
			if ((data.typDokladu == 2) || (data.typDokladu == 3))
				((TextView)findViewById(R.id.tvSrcDocNo)).setText(R.string.labelOrderNo);
			else
				((TextView)findViewById(R.id.tvSrcDocNo)).setText(R.string.labelSrcDocNo);
			
			etSrcDocNo = (EditText)findViewById(R.id.etSrcDocNo);
			etSrcDocNo.setEnabled(!bReadOnly);
			etSrcDocNo.setText(data.prijatyDoklad);
		}
		
		// Dates
		tvDtCreate = (TextView)findViewById(R.id.tvDtCreate);
		tvDtCreate.setText(GM.formatDate(data.datumVytvoreni));
		// Creation date is clickable only when editable and CoApp.moznostMenitDatumy allows it;
		// the rounded background and black text mark it as an input.
		if (!bReadOnly && CoApp.moznostMenitDatumy)
		{
			tvDtCreate.setBackgroundResource(R.drawable.roundedcorner);
			tvDtCreate.setTextColor(0xff000000);
			tvDtCreate.setOnClickListener(onDateClick);
		}
		
		// Accounting date is hidden for history documents and types 1, 20 and 12; tvDtAccnt then
		// stays null and onDateClick never sees it.
		if (data.fromHist || (data.typDokladu == 1) || (data.typDokladu == 20) || (data.typDokladu == 12))
			findViewById(R.id.rowDtAccnt).setVisibility(View.GONE);
		else
		{
			tvDtAccnt = (TextView)findViewById(R.id.tvDtAccnt);
			tvDtAccnt.setText(GM.formatDate(data.datumUcPripadu));
			if (!bReadOnly && CoApp.moznostMenitDatumy)
			{
				tvDtAccnt.setBackgroundResource(R.drawable.roundedcorner);
				tvDtAccnt.setTextColor(0xff000000);
				tvDtAccnt.setOnClickListener(onDateClick);
			}
		}
		
		// Due or delivery date row exists only for types 13, 2, 3, 1, 20 and 12; for other types
		// tvDtDueDeliv stays null, which onPaymCustChanged checks.
		if ((data.typDokladu == 13) || (data.typDokladu == 2) || (data.typDokladu == 3) || (data.typDokladu == 1) || (data.typDokladu == 20) || (data.typDokladu == 12))
		{
			tvDtDueDeliv = (TextView)findViewById(R.id.tvDtDueDeliv);
			// Type 12 shows the inventory date under its own label and never gets a click
			// listener, so it is display only.
			if (data.typDokladu == 12)
			{
				((TextView)findViewById(R.id.tvLabelDueDeliv)).setText(R.string.labelDtInv);
				tvDtDueDeliv.setText(GM.formatDate(inventura.datum));
			}
			else
			{
				if ((data.typDokladu == 1) || (data.typDokladu == 20))
					((TextView)findViewById(R.id.tvLabelDueDeliv)).setText(R.string.labelDtDeliv);
				tvDtDueDeliv.setText(GM.formatDate(data.datumSplatDod));
				// Unlike the creation and accounting dates, this date is editable whenever the
				// header is, without checking CoApp.moznostMenitDatumy.
				if (!bReadOnly)
				{
					tvDtDueDeliv.setBackgroundResource(R.drawable.roundedcorner);
					tvDtDueDeliv.setTextColor(0xff000000);
					tvDtDueDeliv.setOnClickListener(onDateClick);
				}
			}
		}
		else
			findViewById(R.id.rowDtDueDeliv).setVisibility(View.GONE);
		
		// Validity from and to dates are shown only for types 21 and 22, matching the range check
		// in onOK.
		if ((data.typDokladu == 21) || (data.typDokladu == 22))
		{
			tvDtPlatnostOd = (TextView)findViewById(R.id.tvDtPlatnostOd);
			tvDtPlatnostOd.setText(GM.formatDate(data.datumPlatnostOd));
			tvDtPlatnostDo = (TextView)findViewById(R.id.tvDtPlatnostDo);
			tvDtPlatnostDo.setText(GM.formatDate(data.datumPlatnostDo));
			
			if (!bReadOnly)
			{
				tvDtPlatnostOd.setBackgroundResource(R.drawable.roundedcorner);
				tvDtPlatnostOd.setTextColor(0xff000000);
				tvDtPlatnostOd.setOnClickListener(onDateClick);
				tvDtPlatnostDo.setBackgroundResource(R.drawable.roundedcorner);
				tvDtPlatnostDo.setTextColor(0xff000000);
				tvDtPlatnostDo.setOnClickListener(onDateClick);
			}
		}
		else
		{
			findViewById(R.id.rowDtPlatnostOd).setVisibility(View.GONE);
			findViewById(R.id.rowDtPlatnostDo).setVisibility(View.GONE);
		}
		
		// Discount
		if (!CoApp.zobrazovatCeny || data.isVyrobka() || (data.typDokladu == 12))
		{
			// With prices hidden, production documents or type 12, both discount rows are hidden
			// and etDisc stays null, so onOK leaves data.sleva unchanged.
			findViewById(R.id.rowDisc).setVisibility(View.GONE);
			findViewById(R.id.rowDiscAmount).setVisibility(View.GONE);
		}
		else
		{
			etDisc = (EditText)findViewById(R.id.etDisc);
			// Discount percent can't be typed for fixed-price documents or when
			// CoApp.zakazatZmenuCen forbids price changes.
			etDisc.setEnabled(!bReadOnly && !data.pevneCeny && !CoApp.zakazatZmenuCen);
			tvDiscInfo = (TextView)findViewById(R.id.tvDiscInfo);
		
			// Every edit, including the setText in onPaymCustChanged, recomputes the discount
			// amount through onDiscChanged.
			etDisc.addTextChangedListener(new TextWatcher()
				{
					public void afterTextChanged(Editable s) { onDiscChanged(); }
					public void beforeTextChanged(CharSequence s, int start, int count, int after) { };
					public void onTextChanged(CharSequence s, int start, int before, int count) { }
				});
		
			etDiscAmnt = (EditText)findViewById(R.id.etDiscAmount);
			// The amount is always derived from the percent, never typed.
			etDiscAmnt.setEnabled(false);
		}

		TextView tvCurrency = (TextView)findViewById(R.id.tvCurrency);
		tvCurrency.setText(data.kodMeny);
		
		labelStredisko = (TextView)findViewById(R.id.labelStred);
		labelZakazka = (TextView)findViewById(R.id.labelZak);
		labelCinnost = (TextView)findViewById(R.id.labelCinn);

		// Order details checkbox is offered only for types 1 and 20 in edit mode; otherwise
		// chbEditOrderDetails stays null and data.editOrderDetails is kept.
		if (((data.typDokladu != 1) && (data.typDokladu != 20)) || bReadOnly)
			findViewById(R.id.rowOrderDetails).setVisibility(View.GONE);
		else
		{
			chbEditOrderDetails = (CheckBox)findViewById(R.id.chbOrderDetails);
			chbEditOrderDetails.setChecked(data.editOrderDetails);
		}
				
		// Fill in departments, projects, activities, payment and transport methods
		Cursor cur = null;
		try
		{
			String strQry;
			// History documents read their stored row once; the names in it fill the read-only
			// spinners below. With no row, cur becomes null and those names stay " - - ".
			if (data.fromHist)
			{
				strQry = "SELECT * FROM Historie WHERE ID = ?";
				cur = DBase.db.rawQuery(strQry, new String[] { String.valueOf(data.id) });
				if (cur.moveToFirst() == false)
					{ cur.close(); cur = null; }
			}
			
			// Position 0 is a placeholder; nStredPos stays 0 and selects it when no loaded row
			// matches the document's id.
			List<OStredisko> stredList = new ArrayList<OStredisko>();
			OStredisko vseStred = new OStredisko();
			vseStred.nazev = " - - ";
			stredList.add(vseStred);
			int nStredPos = 0;
			// Edit mode lists every row; read-only mode keeps only the placeholder and changes it
			// to show the stored value.
			if (bReadOnly == false)
			{
				Cursor curList = null;
				try
				{
					strQry = "SELECT * FROM Stredisko ORDER BY Kod, Nazev";
					curList = DBase.db.rawQuery(strQry, null);
					curList.moveToFirst();
					while (curList.isAfterLast() == false)
					{
						OStredisko stred = new OStredisko(curList);
						stredList.add(stred);
						// Ids match case-insensitively; when several rows match, the last one
						// wins.
						if (stred.id.equalsIgnoreCase(data.strediskoID))
							nStredPos = stredList.size() - 1;
						curList.moveToNext();
					}
				}
				catch (Exception ex)
				{
					// A read error is shown but the rows read so far stay in the list and the form
					// continues.
					GM.ShowError(this, ex, R.string.errDbRead);
				}
				finally
				{
					if (curList != null) try { if (curList.isClosed() == false) curList.close(); } catch (Exception e2) { ; }
				}
			}
			else
			{
				if (data.fromHist == false)
				{
					// Loads the placeholder from the stored id so the single-entry disabled
					// spinner shows the document's value.
					vseStred.load(data.strediskoID);
				}
				else if (cur != null)
				{
					vseStred.nazev = DBase.getString(cur, "StrediskoNazev");
				}
			}

			ArrayAdapter<?> adapter = new ArrayAdapter<OStredisko>(this, R.layout.rowspinner, stredList);
			// The lists are not changed after the adapter is built, so change notifications are
			// turned off.
			adapter.setNotifyOnChange(false);
			adapter.setDropDownViewResource(R.layout.rowspinner);
			spStredisko = (Spinner)findViewById(R.id.spStredisko);
			spStredisko.setEnabled(!bReadOnly);
			spStredisko.setAdapter(adapter);
			if ((nStredPos >= 0) && (nStredPos < stredList.size()))
				spStredisko.setSelection(nStredPos);

			Button btnSelStred = (Button)findViewById(R.id.btnSelStredisko);
			if (bReadOnly)
				btnSelStred.setVisibility(View.GONE);
			else
			{
				// The button opens the lookup list, while a tap on the label goes through the same
				// listener and only marks the label as barcode target.
				btnSelStred.setOnClickListener(onSelCiselnik);
				labelStredisko.setOnClickListener(onSelCiselnik);
			}

			
			// Same pattern as departments: placeholder at 0, full list in edit mode, loaded or
			// history name in read-only mode.
			List<OZakazka> zakList = new ArrayList<OZakazka>();
			OZakazka vseZak = new OZakazka();
			vseZak.nazev = " - - ";
			zakList.add(vseZak);
			int nZakPos = 0;
			if (bReadOnly == false)
			{
				Cursor curList = null;
				try
				{
					strQry = "SELECT * FROM Zakazka ORDER BY Kod, Nazev";
					curList = DBase.db.rawQuery(strQry, null);
					curList.moveToFirst();
					while (curList.isAfterLast() == false)
					{
						OZakazka zak = new OZakazka(curList);
						zakList.add(zak);
						if (zak.id.equalsIgnoreCase(data.zakazkaID))
							nZakPos = zakList.size() - 1;
						curList.moveToNext();
					}
				}
				catch (Exception ex)
				{
					GM.ShowError(this, ex, R.string.errDbRead);
				}
				finally
				{
					if (curList != null) try { if (curList.isClosed() == false) curList.close(); } catch (Exception e2) { ; }
				}
			}
			else
			{
				if (data.fromHist == false)
				{
					vseZak.load(data.zakazkaID);
				}
				else if (cur != null)
				{
					vseZak.nazev = DBase.getString(cur, "ZakazkaNazev");
				}
			}

			adapter = new ArrayAdapter<OZakazka>(this, R.layout.rowspinner, zakList);
			adapter.setNotifyOnChange(false);
			adapter.setDropDownViewResource(R.layout.rowspinner);
			spZakazka = (Spinner)findViewById(R.id.spZakazka);
			spZakazka.setEnabled(!bReadOnly);
			spZakazka.setAdapter(adapter);
			if ((nZakPos >= 0) && (nZakPos < zakList.size()))
				spZakazka.setSelection(nZakPos);

			Button btnSelZak = (Button)findViewById(R.id.btnSelZakazka);
			if (bReadOnly)
				btnSelZak.setVisibility(View.GONE);
			else
			{
				btnSelZak.setOnClickListener(onSelCiselnik);
				labelZakazka.setOnClickListener(onSelCiselnik);
			}

			
			// Same pattern again for activities, selecting the row whose id matches
			// data.cinnostID.
			List<OCinnost> cinList = new ArrayList<OCinnost>();
			OCinnost vseCin = new OCinnost();
			vseCin.nazev = " - - ";
			cinList.add(vseCin);
			int nCinPos = 0;
			if (bReadOnly == false)
			{
				Cursor curList = null;
				try
				{
					strQry = "SELECT * FROM Cinnost ORDER BY Kod, Nazev";
					curList = DBase.db.rawQuery(strQry, null);
					curList.moveToFirst();
					while (curList.isAfterLast() == false)
					{
						OCinnost cinnost = new OCinnost(curList);
						cinList.add(cinnost);
						if (cinnost.id.equalsIgnoreCase(data.cinnostID))
							nCinPos = cinList.size() - 1;
						curList.moveToNext();
					}
				}
				catch (Exception ex)
				{
					GM.ShowError(this, ex, R.string.errDbRead);
				}
				finally
				{
					if (curList != null) try { if (curList.isClosed() == false) curList.close(); } catch (Exception e2) { ; }
				}
			}
			else
			{
				if (data.fromHist == false)
				{
					vseCin.load(data.cinnostID);
				}
				else if (cur != null)
				{
					vseCin.nazev = DBase.getString(cur, "CinnostNazev");
				}
			}

			adapter = new ArrayAdapter<OCinnost>(this, R.layout.rowspinner, cinList);
			adapter.setNotifyOnChange(false);
			adapter.setDropDownViewResource(R.layout.rowspinner);
			spCinnost = (Spinner)findViewById(R.id.spCinnost);
			spCinnost.setEnabled(!bReadOnly);
			spCinnost.setAdapter(adapter);
			if ((nCinPos >= 0) && (nCinPos < cinList.size()))
				spCinnost.setSelection(nCinPos);

			Button btnSelCin = (Button)findViewById(R.id.btnSelCinnost);
			if (bReadOnly)
				btnSelCin.setVisibility(View.GONE);
			else
			{
				btnSelCin.setOnClickListener(onSelCiselnik);
				labelCinnost.setOnClickListener(onSelCiselnik);
			}
			
			// Transfer documents, production documents and type 12 have no payment method;
			// spZpPlatby then stays null, so onPaymCustChanged and onOK skip it.
			if (data.isPrevodka() || data.isVyrobka() || (data.typDokladu == 12))
				findViewById(R.id.rowZpPlat).setVisibility(View.GONE);
			else
			{
				// Payment methods are ordered by name only, unlike the lookup tables ordered by
				// code first.
				List<OZpusobPlatby> platbyList = new ArrayList<OZpusobPlatby>();
				OZpusobPlatby vseZpPlatby = new OZpusobPlatby();
				vseZpPlatby.nazev = " - - ";
				platbyList.add(vseZpPlatby);
				int nPlatPos = 0;
				if (bReadOnly == false)
				{
					Cursor curList = null;
					try
					{
						strQry = "SELECT * FROM ZpusobPlatby ORDER BY Nazev";
						curList = DBase.db.rawQuery(strQry, null);
						curList.moveToFirst();
						while (curList.isAfterLast() == false)
						{
							OZpusobPlatby platby = new OZpusobPlatby(curList);
							platbyList.add(platby);
							if (platby.id.equalsIgnoreCase(data.zpusobPlatbyID))
								nPlatPos = platbyList.size() - 1;
							curList.moveToNext();
						}
					}
					catch (Exception ex)
					{
						GM.ShowError(this, ex, R.string.errDbRead);
					}
					finally
					{
						if (curList != null) try { if (curList.isClosed() == false) curList.close(); } catch (Exception e2) { ; }
					}
				}
				else
				{
					if (data.fromHist == false)
					{
						vseZpPlatby.load(data.zpusobPlatbyID);
					}
					else if (cur != null)
					{
						vseZpPlatby.nazev = DBase.getString(cur, "ZpusobPlatbyNazev");
					}
				}
	
				adapter = new ArrayAdapter<OZpusobPlatby>(this, R.layout.rowspinner, platbyList);
				adapter.setNotifyOnChange(false);
				adapter.setDropDownViewResource(R.layout.rowspinner);
				spZpPlatby = (Spinner)findViewById(R.id.spZpPlat);
				spZpPlatby.setEnabled(!bReadOnly);
				spZpPlatby.setAdapter(adapter);
				// The listener acts only when the selected id differs from data.zpusobPlatbyID, so
				// selecting the stored method here does not recompute the discount.
				spZpPlatby.setOnItemSelectedListener(onSelZpPlatby);
				if ((nPlatPos >= 0) && (nPlatPos < platbyList.size()))
					spZpPlatby.setSelection(nPlatPos);
			}
			
			// Transport method row follows the same hiding rule as the payment row.
			if (data.isPrevodka() || data.isVyrobka() || (data.typDokladu == 12))
				findViewById(R.id.rowZpDopr).setVisibility(View.GONE);
			else
			{
				List<OZpusobDopravy> doprList = new ArrayList<OZpusobDopravy>();
				OZpusobDopravy vseZpDopravy = new OZpusobDopravy();
				vseZpDopravy.nazev = " - - ";
				doprList.add(vseZpDopravy);
				int nDoprPos = 0;
				if (bReadOnly == false)
				{
					Cursor curList = null;
					try
					{
						strQry = "SELECT * FROM ZpusobDopravy ORDER BY Nazev";
						curList = DBase.db.rawQuery(strQry, null);
						curList.moveToFirst();
						while (curList.isAfterLast() == false)
						{
							OZpusobDopravy dopravy = new OZpusobDopravy(curList);
							doprList.add(dopravy);
							if (dopravy.id.equalsIgnoreCase(data.zpusobDopravyID))
								nDoprPos = doprList.size() - 1;
							curList.moveToNext();
						}
					}
					catch (Exception ex)
					{
						GM.ShowError(this, ex, R.string.errDbRead);
					}
					finally
					{
						if (curList != null) try { if (curList.isClosed() == false) curList.close(); } catch (Exception e2) { ; }
					}
				}
				else
				{
					if (data.fromHist == false)
					{
						vseZpDopravy.load(data.zpusobDopravyID);
					}
					else if (cur != null)
					{
						vseZpDopravy.nazev = DBase.getString(cur, "ZpusobDopravyNazev");
					}
				}
					
				adapter = new ArrayAdapter<OZpusobDopravy>(this, R.layout.rowspinner, doprList);
				adapter.setNotifyOnChange(false);
				adapter.setDropDownViewResource(R.layout.rowspinner);
				spZpDopravy = (Spinner)findViewById(R.id.spZpDopr);
				spZpDopravy.setEnabled(!bReadOnly);
				spZpDopravy.setAdapter(adapter);
				if ((nDoprPos >= 0) && (nDoprPos < doprList.size()))
					spZpDopravy.setSelection(nDoprPos);
			}
		}
		catch (Exception ex)
		{
			GM.ShowError(this, ex, R.string.errDbRead);
		}
		finally
		{
			// The history cursor is closed whatever happened in the lookups above.
			if (cur != null) try { if (cur.isClosed() == false) cur.close(); } catch (Exception e2) { ; }
		}

		// Barcode target defaults to the project
		if ((spZakazka != null) && spZakazka.isEnabled())
			setBcTarget(labelZakazka);
		
		// Show approx. discount by payment and customer
		onPaymCustChanged(true);
	}
	
	/**
	 * Recomputes the shown discount amount from the typed percent and the two bases given by the
	 * caller.
	 */
	private void onDiscChanged()
	{
		if ((etDisc != null) && (etDiscAmnt != null))
		try
		{
			String strSleva = etDisc.getText().toString();
			
			double sleva = 0;
			if (!TextUtils.isEmpty(strSleva))
				try { sleva = GM.parseDouble(strSleva); } catch (Exception ex) { ; }
			
			double curZaklad = slevaZakladFix + slevaZakladOstatni * sleva / 100;
			etDiscAmnt.setText(GM.formatQty(curZaklad));
		}
		catch (Exception ex)
		{
			GM.ShowError(this, ex, R.string.errDataUpdate);
		}
	}
	
	/**
	 * With force false the document recomputes its discount and due date first (for a new customer
	 * or payment method), and the new due date is shown. Writing data.sleva into etDisc then fires
	 * the watcher, which refreshes the amount.
	 */
	private void onPaymCustChanged(boolean force)
	{
		if (force == false)
		{
			data.updateSlevaSpatnost();
			if (tvDtDueDeliv != null)
				tvDtDueDeliv.setText(GM.formatDate(data.datumSplatDod));
		}
		if (etDisc != null)
			etDisc.setText(String.format("%.2f", data.sleva));
		
		if (tvDiscInfo != null)
		{
			OZpusobPlatby zpZaloha = null;
			// The payment discount comes from the spinner's current item, which may be the
			// placeholder.
			if ((spZpPlatby != null) && (spZpPlatby.getSelectedItem() != null))
				zpZaloha = (OZpusobPlatby)spZpPlatby.getSelectedItem();
			// Two lines, customer discount and payment-method discount, both shown as 0 for
			// fixed-price documents; a customer discount of 5 with no payment method gives "…:5"
			// and "…:0".
			String str = String.format("%s:%s\n%s:%s",
				getString(R.string.labelCustomer), GM.formatQty(data.pevneCeny ? 0 : data.odberatel.hodnotaSlevy),
				getString(R.string.labelZpPlat), GM.formatQty(data.pevneCeny ? 0 : zpZaloha != null ? zpZaloha.sleva : 0));
			tvDiscInfo.setText(str);
		}
	}

	private View.OnClickListener onSelCustomer = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent(getApplicationContext(), ActCustList.class);
			// Opens the customer list in selection mode; the chosen customer's id comes back in
			// the "cust" extra.
			intent.putExtra("select", 0);
			startActivityForResult(intent, ACT_CUST);
		}
	};

	private AdapterView.OnItemSelectedListener onSelZpPlatby = new AdapterView.OnItemSelectedListener()
	{
		public void onItemSelected(AdapterView<?> adapter, View view, int position, long id)
		{
			OZpusobPlatby zp = (OZpusobPlatby)adapter.getItemAtPosition(position);
			// Ignored in read-only mode and when the id is already the document's, which stops
			// repeated selection events from recomputing again.
			if ((bReadOnly == false) && (zp != null) && (TextUtils.equals(zp.id, data.zpusobPlatbyID) == false))
			{
				data.zpusobPlatbyID = zp.id;
				onPaymCustChanged(false);
			}
		}
		
		public void onNothingSelected(AdapterView<?> parent) { }
	};

	private View.OnClickListener onSelCiselnik = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Codes 1 project, 2 department, 3 activity are sent to the lookup list and come back
			// in the "type" extra that onActivityResult switches on.
			int selType = 0;
			switch (v.getId())
			{
				case R.id.btnSelZakazka:	selType = 1; break;
				case R.id.btnSelStredisko:	selType = 2; break;
				case R.id.btnSelCinnost:	selType = 3; break;
				
				// Label taps mark the barcode target and return without opening the list.
				case R.id.labelZak:
				case R.id.labelStred:
				case R.id.labelCinn:
					setBcTarget((TextView)v);
					return;
			}
			
			Intent intent = new Intent(getApplicationContext(), ActCiselnikList.class);
			intent.putExtra("type", selType);
			startActivityForResult(intent, ACT_CISELNIK);
		}
	};

	private View.OnClickListener onDateClick = new View.OnClickListener()
	{
		public void onClick(final View v)
		{
			// Picks the document calendar behind the tapped view; the dialog opens on its current
			// day, and other views are ignored.
			final GregorianCalendar date;
			switch (v.getId())
			{
				case R.id.tvDtCreate:			date = data.datumVytvoreni; break;
				case R.id.tvDtAccnt:			date = data.datumUcPripadu; break;
				case R.id.tvDtDueDeliv:			date = data.datumSplatDod; break;
				case R.id.tvDtPlatnostOd:		date = data.datumPlatnostOd; break;
				case R.id.tvDtPlatnostDo:		date = data.datumPlatnostDo; break;
				default:						return;
			}

			int nYear = date.get(GregorianCalendar.YEAR);
			int nMonth = date.get(GregorianCalendar.MONTH);
			int nDay = date.get(GregorianCalendar.DAY_OF_MONTH);

			android.app.DatePickerDialog.OnDateSetListener dateListener = new android.app.DatePickerDialog.OnDateSetListener()
			{
				public void onDateSet(DatePicker view, int year, int month, int day)
				{
					switch (v.getId())
					{
						case R.id.tvDtCreate:
						{
							// Creation, accounting and validity-from dates are set to midnight,
							// while due and validity-to dates get 23:59:59 so the whole chosen day
							// counts.
							data.datumVytvoreni.set(year, month, day, 0, 0, 0);
							tvDtCreate.setText(GM.formatDate(data.datumVytvoreni));
						}
						break;
						
						case R.id.tvDtAccnt:
						{
							data.datumUcPripadu.set(year, month, day, 0, 0, 0);
							tvDtAccnt.setText(GM.formatDate(data.datumUcPripadu));
						}
						break;
						
						case R.id.tvDtDueDeliv:
						{
							data.datumSplatDod.set(year, month, day, 23, 59, 59);
							tvDtDueDeliv.setText(GM.formatDate(data.datumSplatDod));
						}
						break;
						
						case R.id.tvDtPlatnostOd:
						{
							data.datumPlatnostOd.set(year, month, day, 0, 0, 0);
							tvDtPlatnostOd.setText(GM.formatDate(data.datumPlatnostOd));
						}
						break;
						
						case R.id.tvDtPlatnostDo:
						{						
							data.datumPlatnostDo.set(year, month, day, 23, 59, 59);
							tvDtPlatnostDo.setText(GM.formatDate(data.datumPlatnostDo));
						}
						break;
					}
				}
			};
			
			DatePickerDialog dateDlg = new DatePickerDialog(ActDocumentHdr.this, dateListener, nYear, nMonth, nDay);
			dateDlg.show();
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
	    super.onActivityResult(requestCode, resultCode, intent);

	    // Cancelled results and results with no data change nothing.
	    if ((resultCode == RESULT_OK) && (intent != null))
	    {
	    	switch (requestCode)
	    	{
	    		case ACT_CUST:
	    		{
	    			if (intent.hasExtra("cust"))
	    			{
		    			try
		    			{
		    				// Reloads the document's customer from the returned id and redraws its
		    				// text.
		    				data.odberatel.load(intent.getStringExtra("cust"));
		    				CoApp.fillFirmaTextView(tvCustomer, data.odberatel);
		    	    		
		    				String targetPlatby = "";
		    				String targetDopravy = "";
		    				// A valid template supplies the preferred payment and transport
		    				// methods.
		    				if (GM.isGuidValid(data.vzorID))
		    				{
		    					OVzor vzor = new OVzor(data.vzorID);
		    					targetPlatby = vzor.zpusobPlatbyID;
		    					targetDopravy = vzor.zpusobDopravyID;
		    				}
		    				
		    				// Only an editable spinner is changed; the placeholder means the count
		    				// is positive whenever the spinner exists.
		    				if ((spZpPlatby != null) && spZpPlatby.isEnabled() && (spZpPlatby.getCount() > 0))
		    				{
		    					OZpusobPlatby zZaloha = (OZpusobPlatby)spZpPlatby.getSelectedItem();
		    					
		    					String targetID = targetPlatby;
		    					if (GM.isGuidValid(targetID) == false)
		    						targetID = GM.isGuidValid(data.odberatel.zpusobPlatbyID) ? data.odberatel.zpusobPlatbyID : data.fromMenu.zpusobPlatbyID;
		    					// Search runs only for a valid target that isn't already selected;
		    					// if no item has that id, the current selection is kept.
		    					if (GM.isGuidValid(targetID) && ((zZaloha == null) || (TextUtils.equals(zZaloha.id, targetID) == false)))
		    					{
			    					for (int i = 0; i < spZpPlatby.getCount(); i++)
			    					{
				    					OZpusobPlatby zp = (OZpusobPlatby)spZpPlatby.getItemAtPosition(i);
				    					// setSelection fires onSelZpPlatby later, which calls
				    					// onPaymCustChanged again only if the id differs from the
				    					// document's.
				    					if (TextUtils.equals(zp.id, targetID))
				    						{ spZpPlatby.setSelection(i); break; }
			    					}
		    					}
		    				}
	
		    				if ((spZpDopravy != null) && spZpDopravy.isEnabled() && (spZpDopravy.getCount() > 0))
		    				{
		    					OZpusobDopravy zZaloha = (OZpusobDopravy)spZpDopravy.getSelectedItem();
						
		    					String targetID = GM.isGuidValid(targetDopravy) ? targetDopravy : data.odberatel.zpusobDopravyID;
		    					if (GM.isGuidValid(targetID) && ((zZaloha == null) || (TextUtils.equals(zZaloha.id, targetID) == false)))
		    					{
		    						for (int i = 0; i < spZpDopravy.getCount(); i++)
		    						{
		    							OZpusobDopravy zp = (OZpusobDopravy)spZpDopravy.getItemAtPosition(i);
		    							if (TextUtils.equals(zp.id, targetID))
		    								{ spZpDopravy.setSelection(i); break; }
		    						}
		    					}
		    				}
		    				
		    				// Recomputes discount and due date at once for the new customer, even
		    				// if no method changed.
		    				onPaymCustChanged(false);
		    			}
			    		catch (Exception ex)
			    		{
			    			// Any failure while loading the customer or template shows the error
			    			// and finishes the activity.
			    			GM.ShowErrorAndFinish(this, ex, R.string.errDbRead);
			    		}
	    			}
	    		}
	    		break;

	    		case ACT_CISELNIK:
	    		{
	    			// Both extras must be present and the ID a valid GUID; the matching item is
	    			// found case-insensitively, and an id not in the list leaves the selection as
	    			// it was.
	    			if (intent.hasExtra("type") && intent.hasExtra("ID"))
	    			try
	    			{
		    			String strID = intent.getStringExtra("ID");
		    			int i;
		    	    	
		    			if (GM.isGuidValid(strID))
		    			switch (intent.getIntExtra("type", 0))
		    			{
		    				case 1:
		    				{
		    					if ((spZakazka != null) && spZakazka.isEnabled())
		    						{ for (i = 0; i < spZakazka.getCount(); i++) { if (strID.equalsIgnoreCase(((OZakazka)spZakazka.getItemAtPosition(i)).id)) { spZakazka.setSelection(i); break; } } }
		    				}
		    				break;
		    				
		    				case 2:
		    				{
		    					if ((spStredisko != null) && spStredisko.isEnabled())
		    						{ for (i = 0; i < spStredisko.getCount(); i++) { if (strID.equalsIgnoreCase(((OStredisko)spStredisko.getItemAtPosition(i)).id)) { spStredisko.setSelection(i); break; } } }
		    				}
		    				break;
		    				
		    				case 3:
		    				{
		    					if ((spCinnost != null) && spCinnost.isEnabled())
		    						{ for (i = 0; i < spCinnost.getCount(); i++) { if (strID.equalsIgnoreCase(((OCinnost)spCinnost.getItemAtPosition(i)).id)) { spCinnost.setSelection(i); break; } } }
		    				}
		    				break;
		    			}
	    			}
	    			catch (Exception ex)
	    			{
	    				GM.ShowErrorAndFinish(this, ex, R.string.errDbRead);
	    			}
	    		}
    			break;
	    	}
	    }
	}

	@Override
	protected void onBarCode(String barCode)
	{
		int i;
		
		// An empty scan only re-enables entry.
		if (TextUtils.isEmpty(barCode))
			{ enableEDIT(true); return; }
		
		// Scanned text is matched against each item's kod case-insensitively, and the first match
		// is selected; the placeholder is compared too.
		if ((bcTargetView == labelStredisko) && (spStredisko != null) && spStredisko.isEnabled())
		{
			for (i = 0; i < spStredisko.getCount(); i++)
				if (((OStredisko)spStredisko.getItemAtPosition(i)).kod.equalsIgnoreCase(barCode))
					{ spStredisko.setSelection(i); enableEDIT(true); return; }
		
			// A code not in the list shows the error with the scanned text and returns before
			// enableEDIT(true).
			GM.ShowError(this, String.format("%s\n(%s)", getString(R.string.errStredNotFound), barCode));
			return;
		}
		else if ((bcTargetView == labelZakazka) && (spZakazka != null) && spZakazka.isEnabled())
		{
			for (i = 0; i < spZakazka.getCount(); i++)
				if (((OZakazka)spZakazka.getItemAtPosition(i)).kod.equalsIgnoreCase(barCode))
					{ spZakazka.setSelection(i); enableEDIT(true); return; }
		
			GM.ShowError(this, String.format("%s\n(%s)", getString(R.string.errZakNotFound), barCode));
			return;
		}
		else if ((bcTargetView == labelCinnost) && (spCinnost != null) && spCinnost.isEnabled())
		{
			for (i = 0; i < spCinnost.getCount(); i++)
				if (((OCinnost)spCinnost.getItemAtPosition(i)).kod.equalsIgnoreCase(barCode))
					{ spCinnost.setSelection(i); enableEDIT(true); return; }
					
			GM.ShowError(this, String.format("%s\n(%s)", getString(R.string.errCinnNotFound), barCode));
			return;
		}

		// With no matching target, or its spinner disabled, the scan is ignored and entry is
		// re-enabled.
		enableEDIT(true);
	}
	
	/**
	 * Moves the barcode mark: the old label goes back to white, the new one gets CoApp.colorMark;
	 * passing the current target does nothing.
	 */
	private void setBcTarget(TextView tv)
	{
		if (tv == bcTargetView) return;
		
		if (bcTargetView != null)
			bcTargetView.setTextColor(0xffffffff);
		
		bcTargetView = tv;
		
		if (bcTargetView != null)
			bcTargetView.setTextColor(CoApp.colorMark);
	}

	@Override
	public void onOK()
	{
		// In read-only mode OK acts as cancel and nothing is written back.
		if (bReadOnly) { super.onCancel(); return; }
		
		// Date rules
		switch (data.typDokladu)
		{
			case 2:
			case 3:
			case 13:
			{
				// For types 2, 3 and 13 the due date gets the creation date's time part first, so
				// the day span is compared on equal times; a due date before creation is rejected.
				GM.setTimePart(data.datumSplatDod, data.datumVytvoreni);
				if (GM.getSpanDays(data.datumVytvoreni, data.datumSplatDod) < 0)
				{
					GM.ShowError(this, R.string.errDtDue);
					tvDtDueDeliv.requestFocus();
					return;
				}
			}
			break;
			
			case 1:
			case 20:
			{
				// For delivery types 1 and 20 the delivery date may not fall before the creation
				// date.
				GM.setTimePart(data.datumSplatDod, false);
				if (GM.getSpanDays(data.datumVytvoreni, data.datumSplatDod) < 0)
				{
					GM.ShowError(this, R.string.errDtDeliv);
					tvDtDueDeliv.requestFocus();
					return;
				}
			}
			break;
			
			case 21:
			case 22:
			{
				// For types 21 and 22 the validity range must not end before it starts.
				GM.setTimePart(data.datumPlatnostDo, false);
				if (GM.getSpanDays(data.datumPlatnostOd, data.datumPlatnostDo) < 0)
				{
					GM.ShowError(this, R.string.errDtFromTo);
					tvDtPlatnostDo.requestFocus();
					return;
				}
			} 
			break;
		}

		// Check discount entry
		if ((etDisc != null) && etDisc.isEnabled())
		{
			// Reset first, so an empty field stores 0 % discount.
			data.sleva = 0;
			String strSleva = etDisc.getText().toString();
			if (TextUtils.isEmpty(strSleva) == false)
			{
				// First parse uses '.'; if that fails, the locale separator is replaced by '.', so
				// "12,5" on a comma locale becomes 12.5.
				try { data.sleva = Double.parseDouble(strSleva); }
				catch (Exception ex)
				{ 
					try { data.sleva = Double.parseDouble(strSleva.replace(GM.getDecimalSeparator(), '.')); }
					catch (Exception ex2) { GM.ShowError(this, ex2, R.string.errEnterNumber); return; }
				}
			}
		}
		
		// Description
		if ((etName != null) && etName.isEnabled())
			data.nazev = etName.getText().toString();
		// Only enabled fields are copied; fields disabled or hidden by type keep the document's
		// loaded values.
		if ((etNote != null) && etNote.isEnabled())
			data.poznamka = etNote.getText().toString();
		
		if ((etVarSym != null) && etVarSym.isEnabled())
			data.variabilniSymbol = etVarSym.getText().toString();
		if ((etSrcDocNo != null) && etSrcDocNo.isEnabled())
			data.prijatyDoklad = etSrcDocNo.getText().toString();
		
		// Transfer departments, projects and activities		
		if ((spStredisko != null) && spStredisko.isEnabled())
		{
			OStredisko selStred = (OStredisko)spStredisko.getSelectedItem();
			// A null selection is an error only when the spinner has items; picking the " - - "
			// placeholder writes its id.
			if ((selStred == null) && (spStredisko.getCount() > 0))
				{ GM.ShowError(this, R.string.errSelStred); spStredisko.requestFocus(); return; }
			data.strediskoID = selStred.id;
		}
		
		// Project selection is copied under the same rule as departments.
		if ((spZakazka != null) && spZakazka.isEnabled())
		{
			OZakazka selZakazka = (OZakazka)spZakazka.getSelectedItem();
			if ((selZakazka == null) && (spZakazka.getCount() > 0))
				{ GM.ShowError(this, R.string.errSelZakazka); spZakazka.requestFocus(); return; }
			data.zakazkaID = selZakazka.id;
		}
		
		// Activity selection is copied under the same rule.
		if ((spCinnost != null) && spCinnost.isEnabled())
		{
			OCinnost selCinnost = (OCinnost)spCinnost.getSelectedItem();
			if ((selCinnost == null) && (spCinnost.getCount() > 0))
				{ GM.ShowError(this, R.string.errSelCinn); spCinnost.requestFocus(); return; }
			data.cinnostID = selCinnost.id;
		}

		// Payment method is copied only when its row exists and is editable.
		if ((spZpPlatby != null) && spZpPlatby.isEnabled())
		{
			OZpusobPlatby selZP = (OZpusobPlatby)spZpPlatby.getSelectedItem();
			if ((selZP == null) && (spZpPlatby.getCount() > 0))
				{ GM.ShowError(this, R.string.errSelZpPlat); spZpPlatby.requestFocus(); return; }
			data.zpusobPlatbyID = selZP.id;
		}

		// Transport method follows the same rule as payment.
		if ((spZpDopravy != null) && spZpDopravy.isEnabled())
		{
			OZpusobDopravy selZD = (OZpusobDopravy)spZpDopravy.getSelectedItem();
			if ((selZD == null) && (spZpDopravy.getCount() > 0))
				{ GM.ShowError(this, R.string.errSelZpDopr); spZpDopravy.requestFocus(); return; }
			data.zpusobDopravyID = selZD.id;
		}

		// Order details
		if ((chbEditOrderDetails != null) && chbEditOrderDetails.isEnabled())
			data.editOrderDetails = chbEditOrderDetails.isChecked();
		
		// The document is serialised into the activity's own intent before super.onOK() runs,
		// after every check above has passed.
		data.toIntent(getIntent());
		super.onOK();
	}
	
} // ActDocumentHdr class

// --------------------------------------------------------------------------------------------------------------------
