/*
 * Collects ADR data for one package (count, net and gross weight, packaging type, UN number and
 * description) and attaches it to a document. The constructor inflates the layout, wires the step
 * buttons, fills the packaging spinner through GW.FillAvailADRObal and prefills every field from
 * the default shared preferences. onCreate then swaps in onOK as the positive button handler. onOK
 * checks the fields in a fixed order and stops at the first bad one, focusing it. If all pass, it
 * saves the values to the same preference keys the constructor reads, writes them into the
 * document's xmlInfo under "GW" and closes the dialog.
 */
package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

public class DlgPackageDataADR extends android.app.AlertDialog {
	/**
	 * Document that receives the ADR values; it is set by the constructor and used only by onOK
	 * after every check has passed.
	 */
	private ODoklad m_oDoc = null;
	private EditText etQty;
	private Button btnQtyDown;
	private Button btnQtyUp;
	private EditText etWeightNetto;
	private Button btnWeightNettoDown;
	private Button btnWeightNettoUp;
	private EditText etWeightBrutto;
	private Button btnWeightBruttoDown;
	private Button btnWeightBruttoUp;
	private Spinner spTypObalu;
	private EditText etUNNo;
	private EditText etDescr;
	
	/**
	 * Any exception thrown during setup is shown through GM.ShowError instead of being passed to
	 * the caller, so the dialog object is still created.
	 */
	protected DlgPackageDataADR(Context context, ODoklad doklad) {
        super(context);
        m_oDoc = doklad;
        
        try {
			setTitle("ADR");
			setIcon(R.drawable.ic_dialog_edit);
			
			View vwContent = HeaderActivity.fromContext(context).getLayoutInflater().inflate(R.layout.packagedataadr, null);
			setView(vwContent);
			// ADJUST_RESIZE shrinks the window when the keyboard opens so the buttons stay
			// reachable; STATE_HIDDEN keeps the keyboard closed when the dialog first appears.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			
			// The positive button's real handler is attached in onCreate so that validation can keep the dialog open
			setButton(AlertDialog.BUTTON_POSITIVE , context.getString(R.string.labelOk), 
					new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {  } });
			// With a null listener, the Cancel button just closes the dialog, and neither the
			// preferences nor the document are changed.
			setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.labelCancel),
					(DialogInterface.OnClickListener)null);
			
			etQty = (EditText)vwContent.findViewById(R.id.etQty);
			btnQtyDown = (Button)vwContent.findViewById(R.id.btnQtyDown);
			btnQtyUp = (Button)vwContent.findViewById(R.id.btnQtyUp);
			btnQtyDown.setOnClickListener(onBtnClick);
			btnQtyUp.setOnClickListener(onBtnClick);
			
			etWeightNetto = (EditText)vwContent.findViewById(R.id.etWeightNetto);
			btnWeightNettoDown = (Button)vwContent.findViewById(R.id.btnWeightNettoDown);
			btnWeightNettoUp = (Button)vwContent.findViewById(R.id.btnWeightNettoUp);
			btnWeightNettoDown.setOnClickListener(onBtnClick);
			btnWeightNettoUp.setOnClickListener(onBtnClick);
	
			etWeightBrutto = (EditText)vwContent.findViewById(R.id.etWeightBrutto);
			btnWeightBruttoDown = (Button)vwContent.findViewById(R.id.btnWeightBruttoDown);
			btnWeightBruttoUp = (Button)vwContent.findViewById(R.id.btnWeightBruttoUp);
			btnWeightBruttoDown.setOnClickListener(onBtnClick);
			btnWeightBruttoUp.setOnClickListener(onBtnClick);
	
			etUNNo = (EditText)vwContent.findViewById(R.id.etUNNo);
			etDescr = (EditText)vwContent.findViewById(R.id.etDescr);
	
			// On first use the defaults are count "1", both weights "0", empty UN number and
			// description, and packaging code "GKNR"; later openings show the last confirmed
			// values.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
			etQty.setText(preferences.getString("adr_qty", "1"));
			etWeightNetto.setText(preferences.getString("adr_wghnetto", "0"));
			etWeightBrutto.setText(preferences.getString("adr_wghbrutto", "0"));
			etUNNo.setText(preferences.getString("adr_un", ""));
			etDescr.setText(preferences.getString("adr_descr", ""));
			String typObalu = preferences.getString("adr_obal", "GKNR"); 
	
			// The adapter starts empty and GW.FillAvailADRObal supplies the SpinnerString items,
			// whose value field holds the packaging code that is matched and stored.
			ArrayAdapter<SpinnerString> adapterObaly = new ArrayAdapter<SpinnerString>(getContext(), R.layout.rowspinner, new ArrayList<SpinnerString>());
			GW.FillAvailADRObal(adapterObaly);
			adapterObaly.setNotifyOnChange(false);
			adapterObaly.setDropDownViewResource(R.layout.rowspinner);
	
			spTypObalu = (Spinner)vwContent.findViewById(R.id.spObal);
			spTypObalu.setAdapter(adapterObaly);
	
			// The stored code is matched case-insensitively, so "gknr" selects an item with value
			// "GKNR". With no match, the first item is selected. With an empty adapter nothing is
			// selected, and onOK later rejects the missing selection.
			int iSelObal = -1;
			if (!TextUtils.isEmpty(typObalu)) {
				for (int i = 0; i < spTypObalu.getCount(); i++) {
					SpinnerString item = (SpinnerString)spTypObalu.getItemAtPosition(i);
					if (item.value.equalsIgnoreCase(typObalu)){
						iSelObal = i;
						break;
					}
				}
			}
			if (iSelObal >= 0 && iSelObal < spTypObalu.getCount()) 
				spTypObalu.setSelection(iSelObal);
			else if (spTypObalu.getCount() > 0)
				spTypObalu.setSelection(0);
        }
        catch (Exception e) {
        	GM.ShowError(context, e.toString());
        }
	}
	
	/**
	 * A single handler serves all six step buttons; the view id chooses the field and the
	 * direction. Focus moves to the field first, so the change is visible where the user is
	 * looking.
	 */
	private View.OnClickListener onBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnQtyDown:
				case R.id.btnQtyUp: {
					etQty.requestFocus();
					// Empty or non-integer text counts as 0. Down never goes below 1: "5" gives 4,
					// "1" stays 1, and "abc" gives max(1, -1) = 1. Up on "abc" gives 1.
					int iQty = 0;
					if (etQty.getText().length() > 0) {
						try {
							iQty = Integer.parseInt(etQty.getText().toString());
						}
						catch (Exception e) {}
					}
					if (v.getId() == R.id.btnQtyDown)
						iQty = Math.max(1, iQty - 1);
					else
						iQty += 1;
					etQty.setText(String.format("%d", iQty));
				} break;
				case R.id.btnWeightNettoDown:
				case R.id.btnWeightNettoUp: {
					etWeightNetto.requestFocus();
					String strQty = etWeightNetto.getText().toString();
					double dblQty = 0;
					if (!TextUtils.isEmpty(strQty)) {
						try {
							// Dot notation is tried first. If that fails, the locale decimal
							// separator is replaced with '.', so with a comma separator "2,5"
							// becomes "2.5". If both fail, the value is 0. Down stops at 0 (0.4
							// gives 0), and Up on 2.5 gives 3.5 before formatting through
							// GM.formatQty.
							dblQty = Double.parseDouble(strQty);
						}
						catch (Exception e) {
							try {
								dblQty = Double.parseDouble(strQty.replace(GM.getDecimalSeparator(), '.'));
							}
							catch (Exception ex) {
								dblQty = 0;
							}
						}
					}
					if (v.getId() == R.id.btnWeightNettoDown)
						dblQty = Math.max(0, dblQty - 1);
					else
						dblQty += 1;
					etWeightNetto.setText(GM.formatQty(dblQty, 0, 3));
				} break;
				case R.id.btnWeightBruttoDown:
				case R.id.btnWeightBruttoUp: {
					// Gross weight uses the same parsing, clamping and formatting as the net
					// weight above.
					etWeightBrutto.requestFocus();
					String strQty = etWeightBrutto.getText().toString();
					double dblQty = 0;
					if (!TextUtils.isEmpty(strQty)) {
						try {
							dblQty = Double.parseDouble(strQty);
						}
						catch (Exception e) {
							try {
								dblQty = Double.parseDouble(strQty.replace(GM.getDecimalSeparator(), '.'));
							}
							catch (Exception ex) {
								dblQty = 0;
							}
						}
					}
					if (v.getId() == R.id.btnWeightBruttoDown)
						dblQty = Math.max(0, dblQty - 1);
					else
						dblQty += 1;
					etWeightBrutto.setText(GM.formatQty(dblQty, 0, 3));
				} break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getButton only returns the button after super.onCreate has built it. Setting a
		// View.OnClickListener here replaces the dialog's own click handling, so the dialog no
		// longer closes automatically and onOK decides when to dismiss.
		final Button button = getButton(BUTTON_POSITIVE);
		button.setOnClickListener(onOK);
	}

	private View.OnClickListener onOK = new View.OnClickListener() {
		public void onClick(View v) {
			// Reacts only to the positive button, even though the listener is a general View
			// handler.
			if (v != getButton(BUTTON_POSITIVE)) return;
			
			// The count must be a whole number of at least 1; Integer.parseInt rejects both "" and
			// "1.5" and sends them to the number error.
			int qty = 0;
			try {
				qty = Integer.parseInt(etQty.getText().toString());
			}
			catch (NumberFormatException e) {
				GM.ShowError(DlgPackageDataADR.this.getContext(), e, R.string.errEnterNumber);
				etQty.selectAll();
				etQty.requestFocus();
				return;
			}
			if (qty < 1) {
				GM.ShowError(DlgPackageDataADR.this.getContext(), String.format("%s %s",
						DlgPackageDataADR.this.getContext().getString(R.string.errEnter),
						DlgPackageDataADR.this.getContext().getString(R.string.labelQty).toLowerCase()));
				etQty.selectAll();
				etQty.requestFocus();
				return;
			}
			
			// Empty weight text leaves the value at 0 and is caught by the zero check below.
			// Non-empty text goes through GM.parseDouble rather than the two-step parsing the step
			// buttons use.
			double dblWeightNetto = 0;
			String strQty = etWeightNetto.getText().toString();
			if (!TextUtils.isEmpty(strQty)) {
				try {
					dblWeightNetto = GM.parseDouble(strQty);
				}
				catch (Exception e) {
					GM.ShowError(DlgPackageDataADR.this.getContext(), e, R.string.errEnterNumber);
					etWeightNetto.selectAll();
					etWeightNetto.requestFocus();
					return;
				}
			}
			// Only a value of exactly zero is rejected at this step.
			if (dblWeightNetto == 0) {
				GM.ShowError(DlgPackageDataADR.this.getContext(), String.format("%s %s %s",
						DlgPackageDataADR.this.getContext().getString(R.string.errEnter),
						DlgPackageDataADR.this.getContext().getString(R.string.labelWeight).toLowerCase(),
						DlgPackageDataADR.this.getContext().getString(R.string.labelNetto).toLowerCase()));
				etWeightNetto.selectAll();
				etWeightNetto.requestFocus();
				return;
			}
			
			double dblWeightBrutto = 0;
			strQty = etWeightBrutto.getText().toString();
			if (!TextUtils.isEmpty(strQty)) {
				try {
					dblWeightBrutto = GM.parseDouble(strQty);
				}
				catch (Exception e) {
					GM.ShowError(DlgPackageDataADR.this.getContext(), e, R.string.errEnterNumber);
					etWeightBrutto.selectAll();
					etWeightBrutto.requestFocus();
					return;
				}
			}
			if (dblWeightBrutto == 0) {
				GM.ShowError(DlgPackageDataADR.this.getContext(), String.format("%s %s %s",
						DlgPackageDataADR.this.getContext().getString(R.string.errEnter),
						DlgPackageDataADR.this.getContext().getString(R.string.labelWeight).toLowerCase(),
						DlgPackageDataADR.this.getContext().getString(R.string.labelBrutto).toLowerCase()));
				etWeightBrutto.selectAll();
				etWeightBrutto.requestFocus();
				return;
			}
			
			// Net may equal gross but not exceed it: net 10 with gross 12 passes, while net 12
			// with gross 10 shows errWghBrutto and focuses the gross field.
			if (dblWeightNetto > dblWeightBrutto) {
				GM.ShowError(DlgPackageDataADR.this.getContext(), R.string.errWghBrutto);
				etWeightBrutto.selectAll();
				etWeightBrutto.requestFocus();
				return;
			}
			
			// getSelectedItem returns null when the spinner has no items, which is the only way
			// this check fails.
			SpinnerString sObal = (SpinnerString)spTypObalu.getSelectedItem();
			if (sObal == null) {
				GM.ShowError(DlgPackageDataADR.this.getContext(), R.string.errSelObal);
				spTypObalu.requestFocus();
				return;
			}
			String typObalu = sObal.value;

			// The UN number and description are only checked for being non-empty.
			String unNo = etUNNo.getText().toString();
			if (TextUtils.isEmpty(unNo)) {
				GM.ShowError(DlgPackageDataADR.this.getContext(), String.format("%s %s",
						DlgPackageDataADR.this.getContext().getString(R.string.errEnter),
						DlgPackageDataADR.this.getContext().getString(R.string.labelUNno)));
				etUNNo.selectAll();
				etUNNo.requestFocus();
				return;
			}

			String descr = etDescr.getText().toString();
			if (TextUtils.isEmpty(descr)) {
				GM.ShowError(DlgPackageDataADR.this.getContext(), String.format("%s %s",
						DlgPackageDataADR.this.getContext().getString(R.string.errEnter),
						DlgPackageDataADR.this.getContext().getString(R.string.labelPopis).toLowerCase()));
				etDescr.selectAll();
				etDescr.requestFocus();
				return;
			}

			// The values are saved in normalized form (count via %d, weights through GM.formatQty)
			// so the next opening shows them. commit writes them before the document is updated.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
			preferences.edit()
				.putString("adr_qty", String.format("%d", qty))
				.putString("adr_wghnetto", GM.formatQty(dblWeightNetto, 0, 3))
				.putString("adr_wghbrutto", GM.formatQty(dblWeightBrutto, 0, 3))
				.putString("adr_obal", typObalu)
				.putString("adr_un", unNo)
				.putString("adr_descr", descr)
				.commit();

			// ADR_USED is set to "1", and the same normalized values that went to the preferences
			// are passed to GM.setXmlValue in the "GW" group of the document's xmlInfo.
			GM.setXmlValue(m_oDoc.xmlInfo, "GW", "ADR_USED", "1");
			GM.setXmlValue(m_oDoc.xmlInfo, "GW", "ADR_QTY", String.format("%d", qty));
			GM.setXmlValue(m_oDoc.xmlInfo, "GW", "ADR_NETTO", GM.formatQty(dblWeightNetto, 0, 3));
			GM.setXmlValue(m_oDoc.xmlInfo, "GW", "ADR_BRUTTO", GM.formatQty(dblWeightBrutto, 0, 3));
			GM.setXmlValue(m_oDoc.xmlInfo, "GW", "ADR_OBAL", typObalu);
			GM.setXmlValue(m_oDoc.xmlInfo, "GW", "ADR_UN", unNo);
			GM.setXmlValue(m_oDoc.xmlInfo, "GW", "ADR_DESCR", descr);


			// Reached only when every check above has passed; every failure returns earlier and
			// leaves the dialog open.
			dismiss();
		}
	};
}
