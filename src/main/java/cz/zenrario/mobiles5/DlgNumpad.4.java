package cz.zenrario.mobiles5;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DlgNumpad extends Dialog implements OnHeaderListGetValueListener, OnHeaderListGetColorListener,
        OnHeaderListUpdateDataListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener,
        AdapterView.OnItemClickListener, OnWghListener {
	private static DecimalFormat qtyFormat = new DecimalFormat("#.##");
	private static DecimalFormat priceFormat = new DecimalFormat("#.####");
	private static String decSep;

	private boolean firstKeyPress = true;
	private Spinner spHladina = null;
	private EditText etDisc = null;
	private EditText etNote = null;
	private EditText etWghBrutto = null;

	public boolean bEditDetails = false;
	public boolean bReadOnly = false;
	private boolean inclPLevel = false;
	public OArtikl artikl = new OArtikl();
	public ODoklad docHdr = null;
	public ODokladPolozka docLine = new ODokladPolozka();
	private TaskWghComm taskWgh = null;
	public OWeightData wghData = new OWeightData();
	private boolean showStoreDetails = false;

	@Override
	protected void onStop() {
		// Weighing is stopped before the dialog goes away.
		finishTaskWeight();
		// The chosen details view is remembered for the next time the dialog opens.
		PreferenceManager.getDefaultSharedPreferences(CoApp.instance).edit().putBoolean("det_stored", showStoreDetails).commit();
		super.onStop();
	}

	//=== NumPad ==============================

	private void updateQtyColor(boolean bEdit) {
		tvQty.setTextColor(bEdit ? CoApp.colorMark : Color.BLACK);
	}

	private void enableQty() {
		// with details the quantity is editable only for a single editable detail or for a new one on a known position
		tvQty.setEnabled(
				!bReadOnly && (!bEditDetails
						|| ((getDetailsCnt() == 1) && (artikl.typEvidence != 1) &&
								((docHdr == null) || !GM.isGuidValid(docHdr.vzorKontrolaID)))
						|| ((getDetailsCnt() == 0) && (artikl.typEvidence == 0) &&
								((docHdr == null) || !GM.isGuidValid(docHdr.vzorKontrolaID)) &&
								(((docHdr.typSklPohybu == 2) && docLine.defSkPoz.isValid()) ||
										(docHdr.typSklPohybu == 1 && docLine.isZasobaDetForDefSkPoz) ||
										(docHdr.typSklPohybu == 3
												&& !(CoApp.existSkPos(docLine.skladID) && !docLine.isZasobaDetForDefSkPoz)
												&& !(CoApp.existSkPos(docHdr.cilovySkladID) && !docLine.defSkPozTo.isValid())))
						)));
		// A field that became disabled while being edited must lose the edit selection.
		if (!tvQty.isEnabled() && tvCurEdit == tvQty) {
			tvCurEdit.setBackgroundResource(R.drawable.roundedcorner);
			tvCurEdit = null;
		}
	}

	private void updateSpHladina() {
		if (!inclPLevel) return;
		if (spHladina == null)
			spHladina = (Spinner) findViewById(R.id.spPriceLevel);
		ArrayAdapter<OCenikPolozkaHladina> adHladina = (ArrayAdapter<OCenikPolozkaHladina>) spHladina.getAdapter();
		if (adHladina == null) {
			adHladina = new ArrayAdapter<>(getContext(),
					R.layout.rowspinner, new ArrayList<OCenikPolozkaHladina>());
			adHladina.setDropDownViewResource(R.layout.rowspinner);
			spHladina.setAdapter(adHladina);
		}
		adHladina.clear();

		int newSel = -1;
		// The " - - " entry stands for no price level. It is offered when editing or when the line
		// has none, and is selected in the latter case.
		if (!bReadOnly || !GM.isGuidValid(docLine.polozkaCenikuHladinaID)) {
			OCenikPolozkaHladina hladina0 = new OCenikPolozkaHladina();
			hladina0.hladinaNazev = " - - ";
			adHladina.add(hladina0);
			if (!GM.isGuidValid(docLine.polozkaCenikuHladinaID))
				newSel = adHladina.getCount() - 1;
		}

		Cursor cur = null;
		try {
			String sql = null;
			String[] sqlArgs = null;
			// When editable, all levels of the price-list item are listed. When read-only, only
			// the level stored on the line is listed.
			if (!bReadOnly) {
				sql = "SELECT PCH.*, H.Nazev AS hladinaNazev FROM PolozkaCenikuHladina AS PCH" +
								" INNER JOIN CenovaHladina H ON (PCH.PolozkaCeniku=? AND PCH.CenovaHladina = H.ID)" +
								" ORDER BY H.Nazev";
				sqlArgs = new String[] { String.valueOf(docLine.polozkaCeniku.id) };
			} else if (GM.isGuidValid(docLine.polozkaCenikuHladinaID)) {
				sql = "SELECT PCH.*, H.Nazev AS hladinaNazev FROM PolozkaCenikuHladina AS PCH" +
								" INNER JOIN CenovaHladina H ON (PCH.ID=? AND PCH.CenovaHladina = H.ID)";
				sqlArgs = new String[] { String.valueOf(docLine.polozkaCenikuHladinaID) };
			}
			if (!TextUtils.isEmpty(sql)) {
				cur = DBase.db.rawQuery(sql, sqlArgs);
				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
					OCenikPolozkaHladina hladina = new OCenikPolozkaHladina(cur);
					hladina.hladinaNazev = DBase.getString(cur, "hladinaNazev");
					adHladina.add(hladina);
					if (hladina.id.equalsIgnoreCase(docLine.polozkaCenikuHladinaID))
						newSel = adHladina.getCount() - 1;
				}
				cur.close();
			}
		} catch (Exception ex) {
			GM.ShowError(getContext(), ex, R.string.errDbRead);
		} finally {
			try {
				if (cur != null && !cur.isClosed()) cur.close();
			} catch (Exception ex2) {
			}
		}

		// The listener is detached so the programmatic selection does not fire onSelSpinner. It is
		// reattached only when the level can be edited.
		spHladina.setOnItemSelectedListener(null);
		if (newSel >= 0 && newSel < adHladina.getCount())
			spHladina.setSelection(newSel);
		if (bReadOnly) {
			spHladina.setEnabled(false);
		} else {
			spHladina.setOnItemSelectedListener(onSelSpinner);
		}
	}

	private TextView tvCurEdit = null;
	private TextView tvQty = null;
	private TextView tvPrice = null;
	private HeaderList listSubLn = null;
	private ToggleButton btnWghOnOff = null;
	private TextView tvWghKorekce = null;
	private TextView curTab = null;
	private TextView tabKeyboard = null;
	private TextView tabWeight = null;
	private TextView tabDetail = null;
	private TextView tabSubLn = null;
	private TextView tabOther = null;

	private void setCurEdit(View v) {
		setCurEdit(v, true);
	}

	private void setCurEdit(View v, boolean setTab) {
		if (etDisc != null) etDisc.clearFocus();
		if (etNote != null) etNote.clearFocus();

		if (!bReadOnly) {
			if (tvCurEdit != v) {
				if (tvCurEdit != null)
					tvCurEdit.setBackgroundResource(R.drawable.roundedcorner);

				if (v instanceof TextView) {
					tvCurEdit = (TextView) v;
					tvCurEdit.setBackgroundResource(R.drawable.roundedcornersel);
				}
				firstKeyPress = true;
			}
		}

		// A disabled field never stays the current edit, even right after being chosen.
		if ((tvCurEdit != null) && !tvCurEdit.isEnabled()) {
			tvCurEdit.setBackgroundResource(R.drawable.roundedcorner);
			tvCurEdit = null;
		}

		if (setTab) {
			// The detail tab wins when editing details read-only, when a disabled quantity is
			// clicked, or when store details were left open before the dialog is shown.
			if ((bEditDetails && (bReadOnly || (v == tvQty && !tvQty.isEnabled()) || (showStoreDetails && !isShowing())))
					|| (docLine.hasSubLines() && bReadOnly)) {
				setCurTab(bEditDetails ? tabDetail : tabSubLn);
			} else if (bReadOnly && !getContext().getResources().getBoolean(R.bool.isTablet)) {
				setCurTab(tabOther);
			} else {
				setCurTab(tabKeyboard);
			}
		}
	}

	private void setCurTab(View v) {
		if (v == null) return;
		try {
			// Choosing the weight tab starts weighing and any other tab stops a running task. This
			// happens before the same-tab check, so reselecting the weight tab runs it again.
			if (v == tabWeight)
				runTaskWgh();
			else
				if (taskWgh != null) {
					btnWghOnOff.setChecked(false);
					taskWgh.bRun = false;
				}
			if (curTab == v) return;
			// The soft keyboard is hidden when leaving the other tab so it does not cover the next
			// page.
			if ((curTab == tabOther) && (getCurrentFocus() != null)) {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}

			if (curTab != null) {
				curTab.setTextColor(Color.WHITE);
				curTab.setBackgroundColor(getContext().getResources().getColor(R.color.dialog_dark));
			}
			if (v instanceof TextView) {
				curTab = (TextView) v;
				curTab.setTextColor(Color.BLACK);
				curTab.setBackgroundColor(Color.TRANSPARENT);
			}

			findViewById(R.id.pageKeyboard).setVisibility((!bReadOnly && curTab == tabKeyboard) ? View.VISIBLE : View.INVISIBLE);
			findViewById(R.id.pageWeight).setVisibility((curTab == tabWeight) ? View.VISIBLE : View.INVISIBLE);
			findViewById(R.id.pageDetail).setVisibility((curTab == tabDetail) ? View.VISIBLE : View.INVISIBLE);
			findViewById(R.id.pageSubLn).setVisibility((curTab == tabSubLn) ? View.VISIBLE : View.INVISIBLE);
			// On tablets the other page is shown together with the keyboard page.
			findViewById(R.id.pageOther).setVisibility(
					(!getContext().getResources().getBoolean(R.bool.isTablet) && curTab == tabOther) ||
							(getContext().getResources().getBoolean(R.bool.isTablet) && curTab == tabKeyboard) ?
							View.VISIBLE :
							View.INVISIBLE);

			// Tabs without a numeric field drop the current edit. On the weight tab the quantity
			// is committed first and the gross weight field is focused with its text selected for
			// overwriting.
			if (curTab != tabKeyboard && curTab != tabDetail && curTab != tabSubLn) {
				if (tvCurEdit != null) {
					tvCurEdit.setBackgroundResource(R.drawable.roundedcorner);
					tvCurEdit = null;
					if (curTab == tabWeight) {
						updateQty(true, true);
						updateWghQty(false);
						etWghBrutto.requestFocus();
						etWghBrutto.setSelection(0, etWghBrutto.getText().length());
					}
				}
			} else {
				if ((tvCurEdit == null) && tvQty.isEnabled())
					setCurEdit(tvQty, (curTab != tabSubLn));
				if ((curTab == tabSubLn) && (listSubLn != null))
					listSubLn.getListView().invalidateViews();
			}
		} catch (Exception ex) {
			GM.ShowError(getContext(), ex, "Tab switching failed!");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware keys act as keypad buttons only on the keyboard tab and only while the discount
		// and note fields lack focus.
		if ((curTab == tabKeyboard) && !etDisc.hasFocus() && !etNote.hasFocus()) {
			int id = -1;
			switch (keyCode) {
			case KeyEvent.KEYCODE_COMMA:
			case KeyEvent.KEYCODE_PERIOD:
				id = R.id.btnDot;
				break;
			case KeyEvent.KEYCODE_0: id = R.id.btn0; break;
			case KeyEvent.KEYCODE_1: id = R.id.btn1; break;
			case KeyEvent.KEYCODE_2: id = R.id.btn2; break;
			case KeyEvent.KEYCODE_3: id = R.id.btn3; break;
			case KeyEvent.KEYCODE_4: id = R.id.btn4; break;
			case KeyEvent.KEYCODE_5: id = R.id.btn5; break;
			case KeyEvent.KEYCODE_6: id = R.id.btn6; break;
			case KeyEvent.KEYCODE_7: id = R.id.btn7; break;
			case KeyEvent.KEYCODE_8: id = R.id.btn8; break;
			case KeyEvent.KEYCODE_9: id = R.id.btn9; break;
			case KeyEvent.KEYCODE_ENTER: id = R.id.btnEnter; break;
			case KeyEvent.KEYCODE_CLEAR: id = R.id.btnClear; break;
			// Back acts as Esc and cancels the dialog.
			case KeyEvent.KEYCODE_BACK: id = R.id.btnEsc; break;
			case KeyEvent.KEYCODE_DEL: id = R.id.btnBack;	break;
			default:
				break;
			}
			// Unmapped keys keep id -1 and go to the default handling.
			if (id > 0) {
				buttonPressed(id);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void buttonPressed(int btn) {
		// Keys with no visible target fall back to the quantity without switching tabs.
		if ((tvCurEdit == null) || (tvCurEdit.getVisibility() != View.VISIBLE))
			setCurEdit(tvQty, false);
		// a read-only or disabled field accepts only the confirm and cancel buttons
		if ((!bReadOnly && (tvCurEdit != null) && tvCurEdit.isEnabled())
				|| (btn == R.id.btnEsc) || (btn == R.id.btnCancel) || (btn == R.id.btnSubLnCancel)
				|| (btn == R.id.btnEnter) || (btn == R.id.btnOK) || (btn == R.id.btnSubLnOK)) {
			String szVal = (tvCurEdit == null) ? "" : tvCurEdit.getText().toString();
			switch (btn) {
			case R.id.btnDot:
				// Only one decimal separator is allowed. A second one returns early and leaves
				// firstKeyPress unchanged.
				if (!szVal.contains(decSep)) {
					tvCurEdit.append(decSep);
				} else {
					return;
				}
				break;

			case R.id.btn0:
			case R.id.btn1:
			case R.id.btn2:
			case R.id.btn3:
			case R.id.btn4:
			case R.id.btn5:
			case R.id.btn6:
			case R.id.btn7:
			case R.id.btn8:
			case R.id.btn9: {
				String newVal;
				switch (btn) {
				case R.id.btn1: newVal = "1"; break;
				case R.id.btn2: newVal = "2"; break;
				case R.id.btn3: newVal = "3"; break;
				case R.id.btn4: newVal = "4"; break;
				case R.id.btn5: newVal = "5"; break;
				case R.id.btn6: newVal = "6"; break;
				case R.id.btn7: newVal = "7"; break;
				case R.id.btn8: newVal = "8"; break;
				case R.id.btn9: newVal = "9"; break;
				default: newVal = "0"; break;
				}
				// The first key after selecting a field replaces its text, and a lone "0" is
				// replaced too, so no leading zero is kept.
				if (firstKeyPress || szVal.equals("0")) {
					tvCurEdit.setText(newVal);
				} else {
					int itm = ((tvCurEdit == tvPrice) ? priceFormat : qtyFormat).getMaximumFractionDigits();
					// Typed decimals are capped by the field's format, 4 for price and 2
					// otherwise. With 2 allowed, "1,5" has 3 - 1 = 2 so "1,55" is accepted, but
					// then 4 - 1 = 3 and further digits are dropped.
					if (!szVal.contains(decSep) || (((szVal.length() - szVal.indexOf(decSep)) <= itm))) {
						tvCurEdit.append(newVal);
					}
				}
				// A quantity typed by hand discards the weighed data.
				if (tvCurEdit == tvQty)
					wghData.reset(false);
				}
				break;

			case R.id.btnClear:
				tvCurEdit.setText("0");
				break;

			case R.id.btnBack: {
				// Deleting the last character leaves "0", so the field is never empty.
				String newVal = (szVal.length() < 2) ? "0" :
					szVal.substring(0, szVal.length() - 1);
				tvCurEdit.setText(newVal);
				wghData.reset(false);
				}
				break;

			case R.id.btnSubLnOK:
			case R.id.btnOK:
			case R.id.btnEnter:
				okPressed();
				return;

			case R.id.btnSubLnCancel:
			case R.id.btnCancel:
			case R.id.btnEsc:
				cancel();
				return;

			case R.id.btnWghEsc:
				cancel();
				return;
			case R.id.btnWghClear:
				tvQty.setText(etWghBrutto.getText());
				tvWghKorekce.setText("0");
				wghData.reset(false);
				break;
			case R.id.btnWghEnter:
				// With no running weighing task, Enter confirms. Otherwise it only asks the task
				// to finish.
				if ((taskWgh == null) || !taskWgh.bRun)
					okPressed();
				else
					taskWgh.bFinish = true;
				return;

			case R.id.btnWgh1:
			case R.id.btnWgh2:
			case R.id.btnWgh3:
			case R.id.btnWgh4:
			case R.id.btnWgh5:
			case R.id.btnWgh6:
			case R.id.btnWgh7:
			case R.id.btnWgh8:
			case R.id.btnWgh9:
			case R.id.btnWgh10: {
				wghData.korekce = 0;
				// A correction text that cannot be parsed counts as 0.
				if (tvWghKorekce.getText().length() > 0) {
					try {
						wghData.korekce = qtyFormat.parse(tvWghKorekce.getText().toString()).doubleValue();
					} catch (Exception ex) {
					}
				}
				int idx;
				switch (btn) {
				case R.id.btnWgh2: idx = 1; break;
				case R.id.btnWgh3: idx = 2; break;
				case R.id.btnWgh4: idx = 3; break;
				case R.id.btnWgh5: idx = 4; break;
				case R.id.btnWgh6: idx = 5; break;
				case R.id.btnWgh7: idx = 6; break;
				case R.id.btnWgh8: idx = 7; break;
				case R.id.btnWgh9: idx = 8; break;
				case R.id.btnWgh10: idx = 9; break;
				default: idx = 0; break;
				}
				// Buttons beyond the length of the correction table add nothing.
				if ((idx >= 0) && (idx < CoApp.arrWghKorekce.length))
					wghData.korekce += CoApp.arrWghKorekce[idx];
				tvWghKorekce.setText(qtyFormat.format(wghData.korekce));
				updateWghQty(true);
				break;
			}

			default:
				break;
			}
		} else {
			return;
		}

		// Reached only for accepted keys, so a rejected key does not end the replace-on-first-key
		// mode.
		firstKeyPress = false;
		if (tvCurEdit == tvPrice) {
			onPriceChanged();
		} else if (tvCurEdit == tvQty) {
			if (docLine.hasSubLines() || bEditDetails) {
				double old = docLine.mnozstvi;
				updateQty(true, true);
				// If the recomputed quantity did not change, there is nothing to pass on to the
				// details.
				if (docLine.mnozstvi == old) return;
			}
			if (bEditDetails) {
				ODokladPolozkaDetail det = docLine.getSingleEditableDetail(docHdr, getViewDetails());
				if (det != null) {
					// A detail that is not yet valid counts as an old quantity of 0.
					double oldValue = det.isValid() ? det.mnozstvi : 0;
					det.mnozstvi = docLine.mnozstvi;
					int idx = getViewDetails().indexOf(det);
					afterDetailEdited(det, idx, oldValue, false);
				} else
					onDetailsChanged(0);
			}
		}
	}
}
