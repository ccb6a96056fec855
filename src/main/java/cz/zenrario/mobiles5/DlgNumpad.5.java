package cz.zenrario.mobiles5;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class DlgNumpad extends Dialog implements OnHeaderListGetValueListener, OnHeaderListGetColorListener
					, OnHeaderListUpdateDataListener, View.OnCreateContextMenuListener
					, MenuItem.OnMenuItemClickListener
					, AdapterView.OnItemClickListener, OnWghListener {
	/**
	 * Quantities show at most two decimals and prices four, using the default locale's separators.
	 */
	private static DecimalFormat qtyFormat = new DecimalFormat("#.##");
	private static DecimalFormat priceFormat = new DecimalFormat("#.####");
	/**
	 * Static, so the increment mode is shared by all instances and stays set for later dialogs.
	 */
	private static boolean showQtyIncr = false;
	
	private TextView labelVATinfo = null;
	private TextView labelQty = null;
	private TextView tvQty = null;
	private Spinner spMJ = null;
	private TextView tvPrice = null;
	private Spinner spCenPol = null;
	private Spinner spHladina = null;
	private CheckBox chbVratka = null;
	private EditText etDisc = null;
	private EditText etNote = null;
	private EditText etWghBrutto = null;
	private TextView tvWghKorekce = null;
	private ToggleButton btnWghOnOff = null;
	private TextView tabSubLn = null;
	private TextView tabOther = null;
	
	public DialogInterface.OnClickListener okListener = null;
	public boolean bEditDetails = false;
	public boolean bReadOnly = false;
	private boolean inclPrice = false;
	private boolean inclPList = false;
	private boolean inclPLevel = false;
	public boolean inclWeight = false;
	
	public OArtikl artikl = new OArtikl();
	public ODoklad docHdr = null;
	public ODokladPolozka docLine = new ODokladPolozka();
	public ArrayList<ODokladPolozkaDetail> arrDocDetails = null;
	public double initQty = 0.0;
	public HashMap<String, ArrayList<ODokladPolozkaDetail>> mapSubLnDetail = null;
	public boolean isSubLn = false;
	public ArrayList<ODokladPolozka> arrLnProPrebytecneMnozstvi = null;
	public boolean rozdelitPrebytecneMnozstvi = false;
	
	private SetupWghMachine setupWgh = new SetupWghMachine();
	private TaskWghComm taskWgh = null;
	public OWeightData wghData = new OWeightData();
	private boolean inUpdate = false;

	private void okPressed() {
		if (!saveData())
			return;
		
		// The split question appears only when there are lines to take the surplus. Either answer
		// closes the dialog, and only "yes" sets the split flag.
		if (arrLnProPrebytecneMnozstvi != null && arrLnProPrebytecneMnozstvi.size() > 0 &&
				docLine != null && docLine.mnozstvi > docLine.mnozstviVzor) {
			GM.ShowQuestion(getContext(), R.string.msgConfirmDivideQty, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							rozdelitPrebytecneMnozstvi = true;
							okAndClose();
						}
					}
					, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							okAndClose();
						}
					});
		}
		else
			okAndClose();
	}
	
	private void okAndClose() {
		// The caller's list is cleared and refilled in place, keeping only entries that pass
		// isDocDetail. A null result leaves it empty.
		if (arrDocDetails != null) {
			arrDocDetails.clear();
			
			ArrayList<ODokladPolozkaDetail> details = getViewDetails();
			if (details != null) for (ODokladPolozkaDetail detail : details) {
				if (detail.isDocDetail()) {
					arrDocDetails.add(detail);
				}
			}
		}
		
		// The listener runs before dismiss, while the dialog's fields are still set.
		if (okListener != null) {
			okListener.onClick(DlgNumpad.this, 0);
		}
		dismiss();
	}
	
	private boolean saveData() {
		// A read-only dialog stores nothing and still counts as a successful save, so OK closes
		// it.
		if (bReadOnly)
			return true;
		
		Cursor cursor = null;
		try {
			if (docLine != null) {
				// Negative quantities are refused when weighing.
				if (inclWeight && docLine.mnozstvi < 0.0) {
					GM.ShowError(getContext(), R.string.errEnterPositiveQty);
					return false;
				}
				
				OArtiklMJ selMJ = (OArtiklMJ)spMJ.getSelectedItem();
				if (selMJ != null)
					docLine.zadanaMJ = selMJ.kod;
				updateQty(true);
				
				// line quantity must match the sum of its details/positions
				if (docLine.mnozstvi > 0.0 && bEditDetails) {
					double sumDetails = 0.0;
					for (ODokladPolozkaDetail detail : getViewDetails())
						sumDetails += detail.mnozstvi;
					// Both sums are rounded to 4 decimals so that floating-point noise does not
					// fail the check. For example, 0.1+0.2 gives 0.30000000000000004, which rounds
					// to 0.3.
					if (GM.round(docLine.mnozstvi, 4) != GM.round(sumDetails, 4)) {
						GM.ShowInfo(getContext(), String.format("Internal ERROR: Mno\u017estv\u00ed polo\u017eky neodpov\u00edd\u00e1 sou\u010dtu detail\u016f/pozic\nPolo\u017eka: %s\nDetaily: %s", 
								GM.formatQty(docLine.mnozstvi, 4), GM.formatQty(sumDetails, 4)));
						return false;
					}
				}
				
				if (docLine.mnozstvi > docLine.mnozstviVzor) {
					if (docHdr != null && (GM.isGuidValid(docHdr.vzorID) && (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne)
							|| GM.isGuidValid(docHdr.vzorKontrolaID) && (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne))) {
						GM.ShowInfo(getContext(), GM.isGuidValid(docHdr.vzorID) ? R.string.errDelivMax : R.string.errKontrolaMax);
						return false;
					}
				}
				
				if (docLine.hasSubLines()) {
					for (ODokladPolozka subLn : docLine.arrSubLines) {
						// Exact modes reject any difference from mnozstviVzor. Maximum modes
						// reject only a quantity above it.
						if (docHdr != null && (GM.isGuidValid(docHdr.vzorID)
								&& (CoApp.zavozVykrytJenDoVyseObj && subLn.mnozstvi > subLn.mnozstviVzor
									|| CoApp.zavozVykrytPresne && subLn.mnozstvi != subLn.mnozstviVzor)
								|| GM.isGuidValid(docHdr.vzorKontrolaID)
								&& (CoApp.kontrolaJenDoVyseDokl && subLn.mnozstvi > subLn.mnozstviVzor
									|| CoApp.kontrolaVykrytPresne && subLn.mnozstvi != subLn.mnozstviVzor))) {
							int errID = GM.isGuidValid(docHdr.vzorID)
									? (CoApp.zavozVykrytPresne ? R.string.errDelivExact : R.string.errDelivMax)
									: (CoApp.kontrolaVykrytPresne ? R.string.errCheckExact : R.string.errKontrolaMax);
							GM.ShowInfo(getContext(), String.format("%s (%s/%s - %s)", getContext().getResources().getString(errID), 
									subLn.mnozstvi, subLn.mnozstviVzor, subLn.getArtikl().nazev));
							setCurTab(tabSubLn);
							return false;
						}
						
						// A sub-line quantity edited by hand is kept as a fixed amount per whole:
						// celek 1, prvek equal to the entered quantity, and the ratio is ignored.
						// The error below is reached only when that is not allowed.
						if (subLn.mnozstvi != subLn.getVazbaMnozstvi(docLine.mnozstvi)) {
							// quantity changed by hand: keep it as a fixed ratio to the main line
							if (subLn.mnozstvi != 0.0 && (CoApp.podpolozkyMenitMnozstvi
									|| subLn.mnozstviUlozene == 0.0 && subLn.vazbaPocetCelek == 0.0 && subLn.vazbaPocetPrvek == 0.0)) {
								subLn.vazbaPocetCelek = 1.0;
								subLn.vazbaPocetPrvek = subLn.mnozstvi;
								subLn.vazbaIgnorovatPomer = true;
								continue;
							}
							GM.ShowInfo(getContext(), String.format("%s (%s/%s - %s)", getContext().getResources().getString(R.string.errComponentQty), 
									subLn.mnozstvi, subLn.getVazbaMnozstvi(docLine.mnozstvi), subLn.getArtikl().nazev));
							setCurTab(tabSubLn);
							return false;
						}
					}
				}
				
				if (inclPrice)
					docLine.cenaJednotkova = GM.round(priceFormat.parse(tvPrice.getText().toString()).doubleValue(), 4);
				
				// A missing selection is an error only when the spinner has items. An empty list
				// passes.
				if (inclPList && spCenPol.getSelectedItem() == null && spCenPol.getCount() > 0) {
					GM.ShowError(getContext(), R.string.msgNoSelPriceList);
					spCenPol.requestFocus();
					return false;
				}
				
				if (inclPLevel && spHladina.getSelectedItem() == null && spHladina.getCount() > 0) {
					GM.ShowError(getContext(), R.string.msgNoSelPriceLevel);
					spHladina.requestFocus();
					return false;
				}
				
				if (etDisc != null && etDisc.getVisibility() == View.VISIBLE && etDisc.isEnabled()) {
					// The discount is reset first, so an empty field clears it. Parsing falls back
					// to replacing the locale decimal separator with '.'.
					docLine.sleva = 0.0;
					String s = etDisc.getText().toString().trim().replaceAll(" ", "");
					if (!TextUtils.isEmpty(s)) {
						try {
							docLine.sleva = Double.parseDouble(s);
						} catch (Exception e) {
							try {
								docLine.sleva = Double.parseDouble(s.replace(GM.getDecimalSeparator(), '.'));
							} catch (Exception e1) {
								setCurTab(tabOther);
								GM.ShowError(getContext(), e1, R.string.errEnterNumber);
								return false;
							}
						}
					}
				}
				
				// check against the minimum price list
				if (inclPrice && docHdr != null && docHdr.typProdCen == 0 && docLine.mnozstvi != 0.0
						&& CoApp.minimalniCenik.isValid()
						&& CoApp.minimalniCenik.kodMeny.equalsIgnoreCase(docHdr.kodMeny)) {
					cursor = DBase.db.rawQuery("SELECT * FROM PolozkaCeniku WHERE Cenik = ? AND Artikl = ?", 
							new String[] { String.valueOf(CoApp.minimalniCenik.id), String.valueOf(artikl.id) });
					if (cursor.moveToFirst()) {
						double minPrice = new OCenikPolozka(cursor).getCena(docLine.typCeny, docLine.sazbaDPH);
						// The line is recalculated before cenaPoSleve is read, after the price and
						// discount above were written to docLine.
						docLine.recalculate();
						if (docLine.cenaPoSleve < minPrice) {
							GM.ShowError(getContext(), String.format("%s\n%s / %s", getContext().getString(R.string.errMinPrice), 
									priceFormat.format(docLine.cenaPoSleve), priceFormat.format(minPrice)));
							// Users with povolitProdejPodMinCenu only see the warning, and saving
							// goes on.
							if (!CoApp.user.povolitProdejPodMinCenu) {
								setCurEdit(tvPrice);
								return false;
							}
						}
					}
					// An early return above skips this close. The finally block closes the cursor
					// in that case.
					cursor.close();
				}
			}
			
			if (etNote != null && etNote.isEnabled())
				docLine.poznamka = etNote.getText().toString();
		} catch (Exception e) {
			GM.ShowError(getContext(), e, R.string.errDataSave);
			return false;
		}
		finally {
			try {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			} catch (Exception e) {
			}
		}
		return true;
	}
	
	private void onPriceChanged() {
		if (docLine == null || !inclPrice)
			return;
		priceLevelChanged();
	}
	
	private void priceLevelChanged() {
		updateVATinfo();
		if (docLine == null || !inclPLevel)
			return;
		OCenikPolozkaHladina phLevel;
		for (int i=0; i<spHladina.getCount(); i++) {
			phLevel = (OCenikPolozkaHladina)spHladina.getItemAtPosition(i);
  			// If no level matches the line's ID, the current selection stays.
  			if (phLevel != null && phLevel.id.equalsIgnoreCase(docLine.polozkaCenikuHladinaID)) {
  				spHladina.setSelection(i);
  				return;
  			}
		}
	}
	
	private void updateVATinfo() {
		if (docLine == null)
			return;
		
		String s = "";
  		// Price types other than 0, 1 and 3 leave the label empty.
  		switch (docLine.typCeny) {
  		case 0:
  			s = String.format("%s %s%%", getContext().getString(R.string.labelWoVAT), GM.formatQty(docLine.sazbaDPH.sazba, 0, 2));
  			break;
  		case 1:
  			s = String.format("%s %s%%", getContext().getString(R.string.labelInclVAT), GM.formatQty(docLine.sazbaDPH.sazba, 0, 2));
  			break;
  		case 3:
  			s = String.format("%s %s%%", getContext().getString(R.string.labelVAT), GM.formatQty(docLine.sazbaDPH.sazba, 0, 2));
  			break;
  		}
  		labelVATinfo.setText(s);
	}
	
	private void updateQty(boolean fromQtyField) {
		updateQty(fromQtyField, false);
	}
	
	private void updateQty(boolean fromQtyField, boolean bUpdSubLns) {
		updateQty(fromQtyField, bUpdSubLns, (OArtiklMJ)spMJ.getSelectedItem());
	}
	
	private void updateQty(boolean fromQtyField, boolean bUpdSubLns, OArtiklMJ selMJ) {
		// Any nested call made while this one is still running returns at once, so setting tvQty
		// below cannot start a second update. The finally block always clears the flag, even after
		// an error.
		if (inUpdate)
			return;
		try {
			inUpdate = true;
			if (fromQtyField) {
	  			try {	
	  				docLine.mnozstvi = qtyFormat.parse(tvQty.getText().toString()).doubleValue();
	  				if (selMJ != null && !selMJ.kod.equalsIgnoreCase(artikl.MJ))
	  					docLine.mnozstvi = selMJ.getVychoziMnozstvi(docLine.mnozstvi);
		  		}			
	  			catch (Exception e) {
	  				docLine.mnozstvi = 0;
	  			}
				// The increment is added before the return sign is applied. Typing 3 with initQty
				// 2 and chbVratka checked gives -(3+2) = -5.
				if (showQtyIncr)
					docLine.mnozstvi = GM.round(docLine.mnozstvi + initQty, CoApp.qtyDecPlaces);
				if (chbVratka.isChecked())
					docLine.mnozstvi = GM.round(docLine.mnozstvi * -1.0, CoApp.qtyDecPlaces);
				if (isSubLn)
					docLine.roundVazbaMnozstvi();
				if (bUpdSubLns)
					docLine.updateQtyOnSubLines(docHdr, mapSubLnDetail);
			}
			else {
				// In increment mode the field shows only the part added on top of initQty. For
				// example, initQty 5 and mnozstvi 8 display as 3. Without weighing the sign is
				// dropped, because a return is shown by chbVratka and applied again when the field
				// is read.
				double value = showQtyIncr ? docLine.mnozstvi - initQty : docLine.mnozstvi;
				if (!inclWeight)
					value = Math.abs(value);
				if (selMJ != null && !selMJ.kod.equalsIgnoreCase(artikl.MJ))
					tvQty.setText(qtyFormat.format(selMJ.getMnozstvi(value)));
				else
					tvQty.setText(qtyFormat.format(value));
			}
		} catch (Exception e) {
  			GM.ShowError(getContext(), e, R.string.errDataUpdate);
		}
		finally {
			inUpdate = false;
		}
	}
	
	private StringBuilder sbKbScan = new StringBuilder();
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (!CoApp.useKBScanner)
			return super.dispatchKeyEvent(event);
		
		HeaderActivity ha = HeaderActivity.fromContext(getContext());
		int kc = event.getKeyCode();
		if (ha == null || !ha.enableKbScanner || kc == KeyEvent.KEYCODE_CLEAR || kc == KeyEvent.KEYCODE_DEL || 
				kc == KeyEvent.KEYCODE_BACK || HeaderActivity.isCaribe)
			return super.dispatchKeyEvent(event);
		
		final int action = event.getAction();
		if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_MULTIPLE) {
			if (action == KeyEvent.ACTION_MULTIPLE) {
				String s = event.getCharacters();
				if (!TextUtils.isEmpty(s)) {
					// Once a scan has started, every character goes to the buffer. Otherwise the
					// dialog gets the key first, and it is buffered only if nothing handled it.
					if (sbKbScan.length() > 0 || !super.dispatchKeyEvent(event)) {
						sbKbScan.append(s);
					}
					return true;
				}
			}
			// Enter ends a buffered scan. The text goes to handleScanOK first, then to onBarCode
			// if the scanner is enabled, or else an error beep plays.
			if (kc == KeyEvent.KEYCODE_ENTER) {
				if (sbKbScan.length() > 0) {
					String cmds = sbKbScan.toString();
					boolean ff = ha.handleScanOK(cmds);
					if (!ff)
						if (ha.isSCANNEREnabled()) {
							ha.enableSCANNER(false);
							ha.onBarCode(cmds);
						}
						else
							ha.beepErr();
					sbKbScan.setLength(0);
					return true;
				}
			}
			else {
				int u = event.getUnicodeChar();
				
				if (u != 0) {
					if (sbKbScan.length() > 0 || !super.dispatchKeyEvent(event)) {
						sbKbScan.append((char)u);
					}
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	private void setQtyIncr(boolean bSetIncr) {
		showQtyIncr = bSetIncr;
		labelQty.setText(String.format("%s%s ", getContext().getString(R.string.labelQtyShort), showQtyIncr ? "+" : "="));
	}
	
	@Override
	public void onWghUpdate(OWeightData data) {
		wghData.grossWgh = data.grossWgh;
		etWghBrutto.setText(qtyFormat.format(wghData.grossWgh));
		etWghBrutto.selectAll();
	}
	
	@Override
	public void onWghFinish(OWeightData data) {
		wghData.copyFrom(data, false);
		finishTaskWeight();
		etWghBrutto.setText(qtyFormat.format(wghData.grossWgh));
		// A final weight confirms the dialog at once, as if OK were pressed.
		okPressed();
	}

	@Override
	public void onWghError() {
		finishTaskWeight();
	}
	
	private void runTaskWgh() {
		// A new task starts only when none exists and the toggle is on. An existing task is
		// reused, and its flags follow the toggle.
		if (taskWgh == null && btnWghOnOff.isChecked()) {
			taskWgh = new TaskWghComm(getContext(), setupWgh, this);
			taskWgh.execute();
		}
		else if (taskWgh != null) {
			taskWgh.bFinish = false;
			taskWgh.bRun = btnWghOnOff.isChecked();
		}
	}
	
	private void finishTaskWeight() {
		if (taskWgh != null) {
			taskWgh.bRun = false;
			taskWgh.cancel(true);
			taskWgh = null;
		}
		// The toggle is unchecked even when no task was running.
		btnWghOnOff.setChecked(false);
	}
	
	private void updateWghQty(boolean fromWghField) {
		wghData.korekce = 0.0;
		// A correction that is empty or cannot be parsed counts as 0.
		if (tvWghKorekce.getText().length() > 0) {
			try {
  				wghData.korekce = qtyFormat.parse(tvWghKorekce.getText().toString()).doubleValue();
  			}			
  			catch (Exception e) {
  			}
		}
		if (fromWghField) {
			String s = etWghBrutto.getText().toString();
			if (TextUtils.isEmpty(s))
				docLine.mnozstvi = 0.0;
			else {
				try {
					docLine.mnozstvi = Double.parseDouble(s);
				} catch (Exception e) {
					try {
						docLine.mnozstvi = Double.parseDouble(s.replace(GM.getDecimalSeparator(), '.'));
					} catch (Exception e1) {
						try {
							docLine.mnozstvi = qtyFormat.parse(s).doubleValue();
						} catch (Exception e2) {
							docLine.mnozstvi = 0.0;
						}
					}
				}
			}
			// If the typed gross differs by 0.1 or more from the last machine reading while the
			// scale is off, the weight data is reset as a manual entry. Quantity is gross plus
			// correction: 12.5 + (-0.3) = 12.2.
			if (Math.abs(docLine.mnozstvi - wghData.grossWgh) >= 0.1 && !btnWghOnOff.isChecked())
				wghData.reset(false);
			docLine.mnozstvi += wghData.korekce;
			docLine.mnozstvi = GM.round(docLine.mnozstvi, 4);
			updateQty(false);
			updateQtyColor(docLine.mnozstvi < 0.0);
		}
		else
			etWghBrutto.setText(qtyFormat.format(docLine.mnozstvi - wghData.korekce));
	}
}
