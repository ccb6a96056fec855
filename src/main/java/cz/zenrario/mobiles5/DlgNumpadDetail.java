/*
 * Provides a dialog for entering or viewing one detail of a document line: quantity in a chosen
 * MJ, serial or expiry, and source and target stock position, filled by typing, spinners or
 * barcode scans. The caller sets the public fields (artikl, docHdr, docLine, docLineDetail, MJ,
 * initQty, arrAvailDetail and the mode flags) before showing it. onCreate binds the views once,
 * and onStart rebuilds the spinners and the two lists of barcode target labels each time the
 * dialog is shown. onBarCode and label taps move bcTargetView through those lists, and the
 * scan-done flags record which check-only fields were matched. OK runs saveData to write the
 * entries into docLineDetail, applies the expiry confirmations, then calls okListener and
 * dismisses.
 */
package cz.zenrario.mobiles5;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Dialog for entering the quantity of a document line detail, including barcode input.
 * Special handling of expiration, serial number and stock position:
 * - handle goods evidence
 * - target fields for BC input
 * - default values by selection of stock position and serial number
 * - initialization of data from caller before the dialog is started
 */
public class DlgNumpadDetail extends Dialog {
	/**
	 * Static, so every instance shares one format; each constructor overwrites its maximum
	 * fraction digits, so the most recently constructed dialog's setting applies to all. With the
	 * "#.##" pattern and no forced separator, 2.0 prints as "2" and 2.5 as "2.5".
	 */
	private static DecimalFormat qtyFormat = new DecimalFormat("#.##");
	/**
	 * When true, etQty shows the change relative to initQty instead of the total; being static,
	 * the user's toggle carries over to later dialogs.
	 */
	private static boolean showQtyIncr;
	static {
		// Grouping is off so that a value such as 1234.5 is written without separators and the
		// text stays readable by Double.parseDouble in updateQty.
		qtyFormat.setGroupingUsed(false);
		qtyFormat.setDecimalSeparatorAlwaysShown(false);
		showQtyIncr = false;
	}

	/**
	 * The view fields stay null until onCreate binds them, so every method that touches them
	 * depends on the dialog having been created (first show) before it runs.
	 */
	private TextView labelName = null;
	private TextView labelExpQty = null;
	private TextView labelMainMJ = null;
	private TextView labelQty = null;
	private EditText etQty = null;
	private Spinner spMJ = null;
	private TextView labelEtSerial = null;
	private EditText etSerial = null;
	private TextView labelSpSerial = null;
	private Spinner spSerial = null;
	private TextView labelSkPos = null;
	private Spinner spSkPos = null;
	private Button btnSkPosDetail = null;
	private TextView labelSkPosTo = null;
	private Button btnSkPosToDetail = null;
	private Spinner spSkPosTo = null;
	private CheckBox chbExspirace = null;
	private DatePicker dtExspirace = null;

	//
	private List<TextView> arrBcTargetEdit = new ArrayList<TextView>();
	/**
	 * arrBcTargetEdit holds labels whose scan fills the field; arrBcTargetCheck holds labels whose
	 * scanned value must only match the value already present. Both are rebuilt in onStart, and
	 * the order of adding there (source position, serial, target position) sets the scan order.
	 */
	private List<TextView> arrBcTargetCheck = new ArrayList<TextView>();
	/**
	 * Label that currently receives scans, painted with CoApp.colorMark; null means no field is
	 * targeted.
	 */
	private TextView bcTargetView = null;
	//
	public OnClickListener okListener = null;

	// Nastaveni od volajiciho, pouzije se v onStart
	public boolean bReadOnly = false;
	/**
	 * When set, the serial is chosen from spSerial over arrAvailDetail instead of typed into
	 * etSerial.
	 */
	public boolean bSelectSerial = false;
	/**
	 * Feeds both the source position spinner and the serial spinner, so their items come from the
	 * same details.
	 */
	public List<OZasobaDetail> arrAvailDetail = new ArrayList<OZasobaDetail>();
	/**
	 * Preselected source position, applied only when there are no available details and the detail
	 * has no position yet.
	 */
	public OSkladovaPozice defSkPoz = new OSkladovaPozice();
	/**
	 * Forces the source position to be confirmed by scan: the spinner is disabled and its label
	 * joins the check list.
	 */
	public boolean scanSkPos = false;
	/**
	 * Same as scanSkPos, for the target position of a transfer.
	 */
	public boolean scanSkPosTo = false;
	// Konec
	public OArtikl artikl = new OArtikl();
	/**
	 * onStart reads docHdr.isPrevodka() and docLine.skladID without null checks, so both docHdr
	 * and docLine must be set before the dialog is shown.
	 */
	public ODoklad docHdr = null;
	public ODokladPolozka docLine = null;
	// Pole, ktere budeme vyplnovat a vracet
	public ODokladPolozkaDetail docLineDetail = new ODokladPolozkaDetail();
	// Puvodni MJ ulozena mimo detail
	public String MJ = "";
	// Puvodni mnozstvi pro zadavani prirustku
	public double initQty = 0.00;

	/**
	 * Prepares the dialog for reuse on another line by clearing the article, the detail and the
	 * scan-done flags; the mode flags, arrAvailDetail, MJ and initQty are left as they are and
	 * must be set by the caller.
	 */
	public void reset() {
		artikl.reset();
		docLineDetail.reset();
		scanSkPosDone = false;
		scanSkPosToDone = false;
		scanSerialDone = false;
	}

	/**
	 * Sets the maximum fraction digits on the shared static format, which also affects any other
	 * instance.
	 */
	public DlgNumpadDetail(Context context, OnClickListener okListener, int qtyDecPlaces) {
		super(context, R.style.NoTitleDialog);

		this.okListener = okListener;
		qtyFormat.setMaximumFractionDigits(qtyDecPlaces);
	}

	/**
	 * Uses the application-wide decimal places from CoApp.qtyDecPlaces.
	 */
	public DlgNumpadDetail(Context context, OnClickListener okListener) {
		this(context, okListener, CoApp.qtyDecPlaces);
	}

	/**
	 * Runs once per dialog; the four field labels get click handling so the user can tap one to
	 * make it the barcode target, and all clicks go to onBtnClick.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, as Android rejects it
		// afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.numpaddetail);

		findViewById(R.id.btnCancel).setOnClickListener(onBtnClick);
		findViewById(R.id.btnOK).setOnClickListener(onBtnClick);

		labelName = (TextView) findViewById(R.id.tvName);
		labelExpQty = (TextView) findViewById(R.id.tvExpQty);
		labelMainMJ = (TextView) findViewById(R.id.tvMainMJ);
		labelQty = (TextView) findViewById(R.id.labelQty);
		labelQty.setOnClickListener(onBtnClick);
		etQty = (EditText) findViewById(R.id.etQty);
		spMJ = (Spinner) findViewById(R.id.spMJ);
		labelEtSerial = (TextView) findViewById(R.id.labelEtSerial);
		labelEtSerial.setOnClickListener(onBtnClick);
		etSerial = (EditText) findViewById(R.id.etSerial);
		labelSpSerial = (TextView) findViewById(R.id.labelSpSerial);
		labelSpSerial.setOnClickListener(onBtnClick);
		spSerial = (Spinner) findViewById(R.id.spSerial);
		labelSkPos = (TextView) findViewById(R.id.labelSkPos);
		labelSkPos.setOnClickListener(onBtnClick);
		spSkPos = (Spinner) findViewById(R.id.spSkPos);
		btnSkPosDetail = (Button) findViewById(R.id.btnSkPosDetail);
		btnSkPosDetail.setOnClickListener(onBtnClick);
		labelSkPosTo = (TextView) findViewById(R.id.labelSkPosTo);
		labelSkPosTo.setOnClickListener(onBtnClick);
		spSkPosTo = (Spinner) findViewById(R.id.spSkPosTo);
		btnSkPosToDetail = (Button) findViewById(R.id.btnSkPosToDetail);
		btnSkPosToDetail.setOnClickListener(onBtnClick);
		chbExspirace = (CheckBox) findViewById(R.id.chbExspirace);
		dtExspirace = (DatePicker) findViewById(R.id.dtExspirace);
	}

	/**
	 * Rebuilds the whole UI from the caller's fields every time the dialog is shown, so the same
	 * instance can be reused for another line.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The soft keyboard is forced visible only when the quantity can be edited.
		if (!bReadOnly) {
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		labelName.setText(artikl.nazev);
		findViewById(R.id.rowExpQty).setVisibility(docHdr != null && GM.isGuidValid(docHdr.vzorID) ? View.VISIBLE : View.GONE);
		// The detail's own mnozstviVzor is shown when it is nonzero or the detail has a valid
		// detailVzorID; otherwise the line's value is used. Example: detail 0 with an invalid
		// detailVzorID and a line value of 12 shows "12".
		labelExpQty.setText(qtyFormat.format(docLineDetail.mnozstviVzor != 0.00 || GM.isGuidValid(docLineDetail.detailVzorID) ? docLineDetail.mnozstviVzor : docLine != null ? docLine.mnozstviVzor
				: docLineDetail.mnozstviVzor));
		labelMainMJ.setText(artikl.MJ);
		//
		arrBcTargetEdit.clear();
		// Both lists are cleared so that the adds below rebuild them from the current flags and
		// data.
		arrBcTargetCheck.clear();

		etQty.setEnabled(!bReadOnly);
		etQty.setText(qtyFormat.format(docLineDetail.mnozstvi));
		// Reset so that the first onItemSelected after a spinner is filled is not taken as a user
		// change.
		firstTimeSkPos = true;
		firstTimeSkPosTo = true;
		firstTimeSerial = true;

		findViewById(R.id.rowSkPos).setVisibility(CoApp.existSkPos(docLine.skladID) ? View.VISIBLE : View.GONE);
		if (CoApp.existSkPos(docLine.skladID)) {
			// The source position is user-editable when not read-only and the detail is new, or,
			// for typDokladu 14 with typZdrojDokladu 19, even when the detail already exists.
			boolean bSkPosAllEnabled = !bReadOnly && (!docLineDetail.isValid() || docHdr.typDokladu == 14 && docHdr.typZdrojDokladu == 19);
			if (bSkPosAllEnabled)
				arrBcTargetEdit.add(labelSkPos);
			// With forced scanning, the label becomes a check target when the position is editable
			// or already set, and the spinner is then disabled so only a matching scan can confirm
			// or choose it.
			if (scanSkPos) {
				if (bSkPosAllEnabled || GM.isGuidValid(docLineDetail.zasDetail.skPozID))
					arrBcTargetCheck.add(labelSkPos);
				bSkPosAllEnabled = false;
			}
			// The listener is attached only when the user may change the position.
			spSkPos.setOnItemSelectedListener(bSkPosAllEnabled ? onSelSpinner : null);
			spSkPos.setEnabled(bSkPosAllEnabled);
			//
			ArrayList<OSkladovaPozice> arrSkPos = null;
			// For typDokladu 14 / typZdrojDokladu 19 lines with sublines, every position of the
			// stock is offered, and the detail's own position is appended when the list lacks it.
			if (docHdr != null && docLine != null && docHdr.typDokladu == 14 && docHdr.typZdrojDokladu == 19 && docLine.hasSubLines()) {
				// polozka s podpolozkami - nabidnu vsechny pozice skladu a doplnim zadanou pozici, pokud mezi nimi neni
				arrSkPos = CoApp.getSkPos(docLine.skladID);
				if (GM.isGuidValid(docLineDetail.zasDetail.skPozID)) {
					boolean exist = false;
					for (int i = 0; i < arrSkPos.size(); i++)
						if (arrSkPos.get(i).id.equalsIgnoreCase(docLineDetail.zasDetail.skPozID)) {
							exist = true;
							break;
						}
					if (!exist) {
						// The appended entry carries only id and kod, copied from the detail.
						OSkladovaPozice sp = new OSkladovaPozice();
						sp.id = docLineDetail.zasDetail.skPozID;
						sp.kod = docLineDetail.zasDetail.skPozKod;
						arrSkPos.add(sp);
					}
				}
			} else if (arrAvailDetail.size() <= 0 && !GM.isGuidValid(docLineDetail.zasDetail.skPozID)) {
				// zadne dostupne detaily - nabidnu vsechny pozice skladu
				arrSkPos = CoApp.getSkPos(docLine.skladID);
				//
				if (!GM.isGuidValid(docLineDetail.zasDetail.skPozID) && defSkPoz.isValid()) {
					// obsluha predvyplneni pozice
					for (int i = 0; i < arrSkPos.size(); i++)
						if (defSkPoz.id.equalsIgnoreCase(arrSkPos.get(i).id)) {
							// No details are available, so the default position is applied when
							// present in the list (compared by id, ignoring case), and its id and
							// kod are written into the detail.
							docLineDetail.zasDetail.skPozID = arrSkPos.get(i).id;
							docLineDetail.zasDetail.skPozKod = arrSkPos.get(i).kod;
							break;
						}
				}
			} else {
				// Otherwise the list comes from the available details, or, when there are none,
				// holds just the detail's own position.
				arrSkPos = new ArrayList<OSkladovaPozice>();
				if (arrAvailDetail.size() > 0) {
					// Duplicates are removed only when typEvidence is not 0, because only that
					// branch records the id. Example: details at positions A, A, B give three
					// entries with typEvidence 0, or A and B otherwise.
					HashMap<String, Integer> addedID = new HashMap<String, Integer>();
					for (int i = 0; i < arrAvailDetail.size(); i++) {
						OZasobaDetail detail = arrAvailDetail.get(i);
						if (!addedID.containsKey(detail.skPozID)) {
							OSkladovaPozice sp = null;
							if (artikl.typEvidence == 0) {
								// The extended entry carries its stock detail, so selecting it can
								// prefill the quantity through initDetailQty and saveData can copy
								// it.
								OSkladovaPoziceEx spex = new OSkladovaPoziceEx();
								sp = spex;
								spex.zasDetail = detail;
							} else {
								addedID.put(detail.skPozID, 0);
								sp = new OSkladovaPozice();
							}
							sp.id = detail.skPozID;
							sp.kod = detail.skPozKod;
							arrSkPos.add(sp);
						}
					}
				} else {
					OSkladovaPozice sp = new OSkladovaPozice();
					sp.id = docLineDetail.zasDetail.skPozID;
					sp.kod = docLineDetail.zasDetail.skPozKod;
					arrSkPos.add(sp);
				}
			}
			ArrayAdapter<OSkladovaPozice> spAdapter = new ArrayAdapter<OSkladovaPozice>(getContext(), R.layout.rowspinner, arrSkPos);
			spAdapter.setDropDownViewResource(R.layout.rowspinner);
			spSkPos.setAdapter(spAdapter);
			spAdapter.notifyDataSetChanged();
			// Vyberu skladovou pozici pokud jsem ji dostal, typicky tak je to u uz zadanych dat
			if (GM.isGuidValid(docLineDetail.zasDetail.skPozID))
				updateSkPos(spSkPos, docLineDetail.zasDetail.skPozID);
		}
		// bSelectSerial decides between the typed serial row and the serial spinner row; the
		// expiry rows appear for any nonzero typEvidence.
		findViewById(R.id.rowSerial).setVisibility(artikl.typEvidence != 0 && !bSelectSerial ? View.VISIBLE : View.GONE);
		findViewById(R.id.rowSelSerial).setVisibility(artikl.typEvidence != 0 && bSelectSerial ? View.VISIBLE : View.GONE);
		findViewById(R.id.rowExpirace).setVisibility(artikl.typEvidence != 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.rowDtExpirace).setVisibility(artikl.typEvidence != 0 ? View.VISIBLE : View.GONE);
		//
		chbExspirace.setOnClickListener(null);
		if (artikl.typEvidence != 0) {
			// The serial is typed only when not read-only, not selecting from the list, the detail
			// is new and typEvidence is not 3; with typEvidence 3 the serial text is written by
			// onExpDateChanged instead.
			boolean canEdtiSerial = !bReadOnly && !bSelectSerial && !docLineDetail.isValid() && artikl.typEvidence != 3;
			etSerial.setEnabled(canEdtiSerial);
			etSerial.setText(docLineDetail.zasDetail.serie);
			if (bSelectSerial) {
				// An existing serial is preselected by matching the detail id against
				// arrAvailDetail; for a new detail with no match, the first item is selected.
				int selectedSerial = -1;
				if (!TextUtils.isEmpty(docLineDetail.zasDetail.serie)) {
					for (int i = 0; i < arrAvailDetail.size(); i++)
						if (arrAvailDetail.get(i).id.equalsIgnoreCase(docLineDetail.zasDetail.id)) {
							selectedSerial = i;
							break;
						}
				}
				ArrayAdapter<OZasobaDetail> spAdapter = new ArrayAdapter<OZasobaDetail>(getContext(), R.layout.rowspinner, arrAvailDetail);
				spAdapter.setDropDownViewResource(R.layout.rowspinner);
				spSerial.setAdapter(spAdapter);
				spAdapter.notifyDataSetChanged();
				spSerial.setOnItemSelectedListener(onSelSpinner);
				if (selectedSerial >= 0 && selectedSerial < arrAvailDetail.size())
					spSerial.setSelection(selectedSerial);
				else if (!docLineDetail.isValid() && arrAvailDetail.size() > 0)
					spSerial.setSelection(0);
				// In selection mode the serial spinner label is always a fill target for scans.
				arrBcTargetEdit.add(labelSpSerial);
				if (CoApp.scanovatExspirace && artikl.typEvidence != 3 || CoApp.scanovatSerie
						&& artikl.typEvidence != 3)
					arrBcTargetCheck.add(labelSpSerial);
			} else {
				if (canEdtiSerial)
					arrBcTargetEdit.add(labelEtSerial);
				if ((canEdtiSerial || GM.isGuidValid(docLineDetail.detailVzorID) && docLineDetail.mnozstvi == 0.00) && CoApp.scanovatExspirace
						&& artikl.typEvidence != 3 || CoApp.scanovatSerie && artikl.typEvidence != 3)
					arrBcTargetCheck.add(labelEtSerial);
			}
			// The checkbox starts checked for typEvidence 3 or when the detail's expiry is nonzero
			// in milliseconds; zero there means no expiry was set.
			chbExspirace.setChecked(artikl.typEvidence == 3 || docLineDetail.zasDetail.dtExpirace.getTimeInMillis() != 0);
			chbExspirace.setEnabled(canEdtiSerial);
			chbExspirace.setOnClickListener(canEdtiSerial ? onBtnClick : null);
			dtExspirace.setEnabled(!bReadOnly && !bSelectSerial && !docLineDetail.isValid());
			// Runs after the checkbox state is set, so the picker's visibility follows it.
			updateDtExpirace(true);
		}

		// The target position row exists only for documents where isPrevodka() holds and the
		// target stock has positions.
		findViewById(R.id.rowSkPosTo).setVisibility(docHdr.isPrevodka() && CoApp.existSkPos(docHdr.cilovySkladID) ? View.VISIBLE : View.GONE);
		if (docHdr.isPrevodka() && CoApp.existSkPos(docHdr.cilovySkladID)) {
			// The target position is editable only for a new detail; forced scanning below
			// disables it in the same way as the source position.
			boolean bSkPosToAllEnabled = !bReadOnly && !docLineDetail.isValid();
			if (bSkPosToAllEnabled)
				arrBcTargetEdit.add(labelSkPosTo);
			if (scanSkPosTo) {
				if (bSkPosToAllEnabled || GM.isGuidValid(docLineDetail.zasDetailCil.skPozID))
					arrBcTargetCheck.add(labelSkPosTo);
				bSkPosToAllEnabled = false;
			}
			spSkPosTo.setOnItemSelectedListener(bSkPosToAllEnabled ? onSelSpinner : null);
			spSkPosTo.setEnabled(bSkPosToAllEnabled);
			//
			labelSkPos.setText(R.string.labelFromPos);
			// A database error while building the target list is reported, but onStart continues
			// with the remaining setup.
			try {
				SkPosZasobaAdapter spAdapter = new SkPosZasobaAdapter(getContext(), CoApp
						.getSkPos(docHdr.cilovySkladID), docLine.zasobaCilID, docHdr.cilovySkladID);
				spAdapter.setDropDownViewResource(R.layout.rowspinner);
				spSkPosTo.setAdapter(spAdapter);
				spAdapter.notifyDataSetChanged();
			} catch (Exception E) {
				GM.ShowError(getContext(), E, R.string.errDbRead);
			}
			// Vyberu skladovou pozici pokud jsem ji dostal, typicky tak je to u uz zadanych dat
			if (GM.isGuidValid(docLineDetail.zasDetailCil.skPozID))
				updateSkPos(spSkPosTo, docLineDetail.zasDetailCil.skPozID);
		}

		// Pole, ktera je jeste potreba naskenovat, zvyraznim
		TextView labels[] = { labelSkPos, labelSkPosTo, labelSpSerial, labelEtSerial };
		// A label is highlighted while it still needs a confirming scan and is painted black
		// otherwise. Example: with scanSkPos set and scanSkPosDone false, labelSkPos stays
		// highlighted until a matching code is scanned.
		for (int i = 0; i < labels.length; i++) {
			TextView labelCtrl = labels[i];
			if (!arrBcTargetCheck.contains(labelCtrl) || labelCtrl == labelSkPos && scanSkPosDone || labelCtrl == labelSkPosTo && scanSkPosToDone
					|| (labelCtrl == labelSpSerial || labelCtrl == labelEtSerial) && scanSerialDone) {
				labelCtrl.setBackgroundColor(Color.BLACK);
			} else {
				labelCtrl.setBackgroundColor(Color.rgb(0xFF, 0xC4, 0x00));
			}
		}
		// Picks the first barcode target from the freshly built lists.
		setNextBcTarget();
		//
		Cursor c = null;
		try {
			// The MJ adapter is created on the first show and then reused; it is cleared and
			// refilled on every show.
			ArrayAdapter<OArtiklMJ> adapter = (ArrayAdapter<OArtiklMJ>) spMJ.getAdapter();
			if (adapter == null) {
				adapter = new ArrayAdapter<OArtiklMJ>(getContext(), R.layout.rowspinner, new ArrayList<OArtiklMJ>());
				adapter.setDropDownViewResource(R.layout.rowspinner);
				spMJ.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			int selectedMJ = -1;
			adapter.clear();
			// Alternative MJ rows are loaded from ArtiklJednotka only when editable,
			// CoApp.povolitAltMJ is set, typDokladu is not 16 and typEvidence is not 1; the
			// article id is bound as a query parameter.
			if (!bReadOnly && CoApp.povolitAltMJ && docHdr.typDokladu != 16 && artikl.typEvidence != 1) {
				String sql = "SELECT * FROM ArtiklJednotka WHERE Artikl = ?";
				c = DBase.db.rawQuery(sql, new String[] { String.valueOf(artikl.id) });
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					OArtiklMJ mj = new OArtiklMJ(c);
					adapter.add(mj);
					// The entry whose kod equals the current MJ, ignoring case, becomes the
					// selection; if several match, the last one wins.
					if (mj.kod.equalsIgnoreCase(MJ))
						selectedMJ = adapter.getCount() - 1;
				}
				c.close();
				c = null;
			}
			// With no rows loaded, a single entry for the current MJ is added and selected, and it
			// is loaded from the database first when read-only.
			if (adapter.getCount() == 0) {
				OArtiklMJ mj = new OArtiklMJ();
				if (bReadOnly)
					mj.load(artikl.id, MJ);
				mj.kod = MJ;
				adapter.add(mj);
				selectedMJ = 0;
			}
			// The listener is detached while the selection is applied, and it is reattached only
			// in edit mode, so read-only dialogs never convert quantities.
			spMJ.setOnItemSelectedListener(null);
			if (selectedMJ >= 0 && selectedMJ < adapter.getCount())
				spMJ.setSelection(selectedMJ);
			// Increment mode is forced off when read-only or when typEvidence is 1; because
			// setQtyIncr writes the static flag, this also clears the toggle for later dialogs.
			setQtyIncr(!bReadOnly && artikl.typEvidence != 1 ? showQtyIncr : false);
			// Writes the detail's quantity into etQty, converted into the selected MJ.
			updateQty(false);
			if (bReadOnly) {
				spMJ.setEnabled(false);
			} else {
				spMJ.setOnItemSelectedListener(onSelSpinner);
			}
		} catch (Exception E) {
			GM.ShowError(getContext(), E, R.string.errDbRead);
		} finally {
			// Closes the cursor when an exception left it open; errors while closing are ignored.
			try {
				if (c != null && !c.isClosed())
					c.close();
			} catch (Exception E2) {
				// ignoruju
			}
		}
	}

	/**
	 * Handles a scan from the host. A code accepted by CoApp.isScannedOK acts as pressing OK; a
	 * check-only target advances only on an equal value; an edit target is filled from the code.
	 */
	public void onBarCode(String barCode) {
		// Obsluha scanu
		if (docLine == null || artikl == null || TextUtils.isEmpty(barCode))
			return; // Neni zadna polozka
		if (CoApp.isScannedOK(barCode, artikl)) {
			onBtnClick.onClick(findViewById(R.id.btnOK));
		} else if (!arrBcTargetEdit.contains(bcTargetView)) {
			// Pole pouze ke kontrole - posunu se jen pri shode se zadanou hodnotou
			if (bcTargetView == labelSkPos && docLineDetail.zasDetail.skPozKod.equalsIgnoreCase(barCode) || bcTargetView == labelSkPosTo
					&& docLineDetail.zasDetailCil.skPozKod.equalsIgnoreCase(barCode) || (bcTargetView == labelSpSerial || bcTargetView == labelEtSerial)
					&& docLineDetail.zasDetail.serie.equalsIgnoreCase(barCode)) {
				setNextBcTarget(true);
			}
		} else {
			// The position spinner is searched by kod. setSkPoz runs before setSelection so the
			// detail already holds the new id, and onSelSpinner then sees no change and returns.
			if (bcTargetView == labelSkPos || bcTargetView == labelSkPosTo) {
				Spinner sp = (bcTargetView == labelSkPos ? spSkPos : spSkPosTo);
				OSkladovaPozice sp3 = null;
				for (int i = 0; i < sp.getCount(); i++) {
					sp3 = (OSkladovaPozice) sp.getItemAtPosition(i);
					if (sp3.kod.equalsIgnoreCase(barCode)) {
						setSkPoz(sp, sp3);
						sp.setSelection(i);
						setNextBcTarget(true);
						return;
					}
				}
				// An unknown code shows an error that includes the scanned text, and the target
				// stays on the same field.
				GM.ShowError(getContext(), String.format("%s\n(%s)", getContext().getString(R.string.errSkPosNotFound), barCode));
			} else if (bcTargetView == labelSpSerial) {
				OZasobaDetail zd = null;
				// The serial spinner is searched by serie, and setSerial runs before the selection
				// for the same reason as with positions.
				for (int i = 0; i < spSerial.getCount(); i++) {
					zd = (OZasobaDetail) spSerial.getItemAtPosition(i);
					if (zd.serie.equalsIgnoreCase(barCode)) {
						setSerial(zd);
						spSerial.setSelection(i);
						setNextBcTarget(true);
						return;
					}
				}
				GM.ShowError(getContext(), String.format("%s\n(%s)", getContext().getString(R.string.errSerialNotFound), barCode));
			} else if (bcTargetView == labelEtSerial) {
				// A typed serial field accepts the scanned text as-is.
				etSerial.setText(barCode);
				setNextBcTarget(true);
			} else {
				setNextBcTarget();
			}
		}
	}

	private void setNextBcTarget() {
		setNextBcTarget(false);
	}

	/**
	 * After a scan that completes a check target, its done flag is set and its highlight removed.
	 * The next target is then the first edit field still empty, else the last edit field, else the
	 * first unfinished check field, else none.
	 */
	private void setNextBcTarget(boolean fromScan) {
		if (fromScan && arrBcTargetCheck.contains(bcTargetView)) {
			if (bcTargetView == labelSkPos)
				scanSkPosDone = true;
			else if (bcTargetView == labelSkPosTo)
				scanSkPosToDone = true;
			else if (bcTargetView == labelSpSerial || bcTargetView == labelEtSerial)
				scanSerialDone = true;
			bcTargetView.setBackgroundColor(Color.BLACK);
		}
		// Prvni editovatelne pole, ktere jeste neni vyplneno
		for (int i = 0; i < arrBcTargetEdit.size(); i++) {
			TextView lb = arrBcTargetEdit.get(i);
			// The source position counts as empty only when neither the position id nor the stock
			// detail id is valid.
			if (lb == labelSkPos && !GM.isGuidValid(docLineDetail.zasDetail.skPozID) && !GM
					.isGuidValid(docLineDetail.zasDetail.id) || lb == labelSkPosTo
					&& !GM.isGuidValid(docLineDetail.zasDetailCil.skPozID) || (lb == labelEtSerial || lb == labelSpSerial)
					&& TextUtils.isEmpty(docLineDetail.zasDetail.serie)) {
				setBcTarget(lb);
				return;
			}
		}
		// Jinak posledni editovatelne pole, pripadne prvni pole, ktere je jeste potreba naskenovat
		TextView newBcTargetView = null;
		// Example: with labelSkPos and labelEtSerial both filled, labelEtSerial stays the target,
		// so further scans overwrite the serial.
		if (arrBcTargetEdit.size() > 0) {
			newBcTargetView = arrBcTargetEdit.get(arrBcTargetEdit.size() - 1);
		} else if (arrBcTargetCheck.size() > 0) {
			for (int i = 0; i < arrBcTargetCheck.size(); i++) {
				TextView lb = arrBcTargetCheck.get(i);
				if (lb == labelSkPos && !scanSkPosDone || lb == labelSkPosTo && !scanSkPosToDone || (lb == labelEtSerial || lb == labelSpSerial) && !scanSerialDone) {
					newBcTargetView = lb;
					break;
				}
			}
		}
		setBcTarget(newBcTargetView);
		// When quantities may only be entered by scanner, a scan that lands on an edit field also
		// presses OK.
		if (fromScan && arrBcTargetEdit.size() > 0 && CoApp.zadavatMnozstviPouzeScannerem)
			onBtnClick.onClick(findViewById(R.id.btnOK));
	}

	/**
	 * Repaints the previous target white and the new one with CoApp.colorMark; passing null leaves
	 * no target.
	 */
	private void setBcTarget(TextView v) {
		if (v == bcTargetView)
			return; // Nemenim se
		if (bcTargetView != null)
			bcTargetView.setTextColor(Color.WHITE);
		bcTargetView = v;
		if (bcTargetView != null)
			bcTargetView.setTextColor(CoApp.colorMark);
	}

	/**
	 * Prefills the quantity from the stock detail only when initQty and mnozstviVzor are both 0,
	 * CoApp.predvyplnovatOcekMnozstvi is set, typSklPohybu is 3, and the detail's quantity is
	 * positive; the value is rounded to CoApp.qtyDecPlaces.
	 */
	private void initDetailQty(OZasobaDetail detail) {
		// Pokud nemam zadne mnozstvi ani ocekavane mnozstvi, predvyplnim mnozstvi z detailu zasoby
		if (initQty == 0 && docLineDetail.mnozstviVzor == 0 && CoApp.predvyplnovatOcekMnozstvi && docHdr != null && docHdr.typSklPohybu == 3)
			if (docLine != null && detail != null && detail.mnozstvi > 0) {
				docLineDetail.mnozstvi = GM.round(detail.mnozstvi, CoApp.qtyDecPlaces);
				updateQty(false);
			}
	}

	/**
	 * Does nothing for null or for the detail already selected; otherwise it copies the detail,
	 * moves the source position spinner to its position, and reloads the expiry checkbox and date
	 * picker.
	 */
	private void setSerial(OZasobaDetail detail) {
		if (detail == null || detail.id.equalsIgnoreCase(docLineDetail.zasDetail.id))
			return; // Neni nic nebo nemam se na co menit
		docLineDetail.zasDetail.copyFrom(detail);
		updateSkPos(spSkPos, detail.skPozID);
		//
		chbExspirace.setChecked(artikl.typEvidence == 3 || detail.dtExpirace.getTimeInMillis() != 0);
		updateDtExpirace(true);
	}

	/**
	 * Stores the chosen position id in the source or target detail, depending on which spinner is
	 * passed, and returns early when the id is unchanged.
	 */
	private void setSkPoz(Spinner sp, OSkladovaPozice sp3) {
		// Zadana SKPOZ
		OZasobaDetail detail = (sp == spSkPos ? docLineDetail.zasDetail : docLineDetail.zasDetailCil);
		if (detail.skPozID.equalsIgnoreCase(sp3.id))
			return; // Nedoslo ke zmene
		// Nastavim
		detail.skPozID = sp3.id;
		// For the source position with serial evidence, the serial spinner jumps to the available
		// detail at that position with the current serie, or else to the first detail at that
		// position. Example: details [A/s1, B/s1, B/s2], serie s2, position B gives sel 1, sel2 2,
		// and index 2 is selected.
		if (sp == spSkPos && artikl.typEvidence != 0) {
			// Kdyz uz mam zadanou serii, tak se tam zaskocim
			int sel = -1;
			int sel2 = -1;
			for (int i = 0; i < arrAvailDetail.size(); i++) {
				OZasobaDetail zd = arrAvailDetail.get(i);
				if (zd.skPozID.equalsIgnoreCase(docLineDetail.zasDetail.skPozID)) {
					if (sel == -1)
						sel = i;
					if (zd.serie.equalsIgnoreCase(docLineDetail.zasDetail.serie)) {
						sel2 = i;
						break;
					}
				}
			}
			if (sel2 < 0)
				sel2 = sel; // Nenasel jsem serii, vyberu polozku, kdy je dana pozice poprve
			if (sel2 >= 0 && sel2 < arrAvailDetail.size()) { // Zaskocim se
				setSerial(arrAvailDetail.get(sel2));
				// The index is valid for spSerial because its adapter is built over arrAvailDetail
				// when bSelectSerial is set.
				spSerial.setSelection(sel2);
			}
		}
	}

	/**
	 * Selects the item whose id matches, ignoring case. It does nothing when that spinner's stock
	 * has no positions or the item is already selected, and an unknown id leaves the selection
	 * unchanged.
	 */
	private void updateSkPos(Spinner sp, String skPozID) {
		if (!(sp == spSkPos && CoApp.existSkPos(docLine.skladID) || sp == spSkPosTo && CoApp.existSkPos(docHdr.cilovySkladID)))
			return;
		OSkladovaPozice sp3 = (OSkladovaPozice) sp.getSelectedItem();
		if (sp3 != null && sp3.id.equalsIgnoreCase(skPozID))
			return; // Uz je nastavena
		// Zaskocim se
		for (int i = 0; i < sp.getCount(); i++) {
			sp3 = (OSkladovaPozice) sp.getItemAtPosition(i);
			if (sp3.id.equalsIgnoreCase(skPozID)) {
				sp.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Picker visibility always follows the checkbox. With init, the picker is loaded from the
	 * detail's expiry, or from the current date when the expiry is 0.
	 */
	private void updateDtExpirace(boolean init) {
		if (artikl != null && chbExspirace != null && artikl.typEvidence != 0 && chbExspirace.isChecked())
			dtExspirace.setVisibility(View.VISIBLE);
		else
			dtExspirace.setVisibility(View.GONE);
		//
		if (init) {
			Calendar c = (docLineDetail != null && docLineDetail.zasDetail.dtExpirace.getTimeInMillis() != 0 ? docLineDetail.zasDetail.dtExpirace : new GregorianCalendar());
			// The date listener is attached only when the date is editable and typEvidence is 3,
			// and it is invoked once right away so etSerial holds the date text from the start.
			if (bReadOnly || bSelectSerial || docLineDetail.isValid() || artikl.typEvidence != 3) {
				dtExspirace.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
			} else {
				// Datum se zaroven propise do serie
				dtExspirace.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), onExpDateChanged);
				onExpDateChanged.onDateChanged(dtExspirace, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			}
		}
	}

	//
	private DatePicker.OnDateChangedListener onExpDateChanged = new DatePicker.OnDateChangedListener() {
		// Writes the date into etSerial as zero-padded day and month with a four-digit year; the
		// month gets 1 added because DatePicker months are zero-based.
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Pri evidenci pouze podle expirace ulozim datum expirace i do serie
			if (artikl == null || artikl.typEvidence != 3)
				return;
			etSerial.setText(String.format("%02d.%02d.%04d", dayOfMonth, monthOfYear + 1, year));
		}
	};

	//
	private View.OnClickListener onBtnClick = new View.OnClickListener() {
		// A single handler serves both buttons, the four field labels, the expiry checkbox and the
		// quantity label.
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// OK first runs saveData, then the tolerance check, then the check for an expiry of
			// today, and only then calls okListener and dismisses.
			case R.id.btnOK:
				// Pripravim data pro ulozeni
				if (!saveData())
					return; // Kdyz nejde ulozit, tak se nic nedeje
				//
				GregorianCalendar today = new GregorianCalendar();
				// The tolerance check applies only when editable, CoApp.kontrolovatExspirace is
				// nonzero, expiry is checked, typEvidence is nonzero with a positive tolerance,
				// typDokladu is 6, 13 or 4, and the detail is new.
				if (!bReadOnly && CoApp.kontrolovatExspirace != 0 && chbExspirace.isChecked()) { // Explicitne aktivni datum expirace
					if (artikl.typEvidence != 0 && artikl.exspiraceToleranceDny > 0 && docHdr != null/* dokument existuje */
							&& (docHdr.typDokladu == 6 || docHdr.typDokladu == 13 || docHdr.typDokladu == 4)
							&& docLineDetail != null/* a polozka existuje */&& docLineDetail.zasDetail != null && !docLineDetail.isValid()
							/* a neni uz pouzita */) {
						// today is advanced by the tolerance so the message shows the limit date.
						// In mode 1 a confirmation finishes through its own handler, and in mode 2
						// an error keeps the dialog open.
						if (GM.getSpanDays(today, docLineDetail.zasDetail.dtExpirace) < artikl.exspiraceToleranceDny) { // A je blizko konci expirace
							if (CoApp.kontrolovatExspirace == 1) {
								today.add(Calendar.DAY_OF_YEAR, artikl.exspiraceToleranceDny);
								GM.ShowQuestion(getContext(), String.format(getContext().getString(
										R.string.msgConfirmExpTolerance), artikl.exspiraceToleranceDny, GM
										.formatDate(today)), new DialogInterface.OnClickListener() {
									@Override
									/* Pokud potvrdi, predam to OK */
									public void onClick(DialogInterface dialog, int which) {
										if (okListener != null)
											okListener.onClick(DlgNumpadDetail.this, 0);
										DlgNumpadDetail.this.dismiss(); // Zavru se
									}
								}, null/* Na No neni akce a nezavru se */);
								// Returning leaves the dialog open while the question is shown;
								// only the positive answer notifies the listener and dismisses,
								// and the today check below is skipped.
								return;
							} else if (CoApp.kontrolovatExspirace == 2) {
								today.add(Calendar.DAY_OF_YEAR, artikl.exspiraceToleranceDny);
								GM.ShowError(getContext(), String.format(getContext().getString(R.string.errExpTolerance), artikl.exspiraceToleranceDny,
										GM.formatDate(today)));
								return;
							}
						}
					}
				}
				if (!bReadOnly && !bSelectSerial) {
					// A new detail whose expiry falls on today's date asks for confirmation before
					// it is accepted.
					if (docLineDetail != null && !docLineDetail.isValid() && artikl.typEvidence != 0 && chbExspirace.isChecked()
							&& docLineDetail.zasDetail != null && today.get(Calendar.YEAR) == docLineDetail.zasDetail.dtExpirace.get(Calendar.YEAR)
							&& today.get(Calendar.MONTH) == docLineDetail.zasDetail.dtExpirace.get(Calendar.MONTH)
							&& today.get(Calendar.DAY_OF_MONTH) == docLineDetail.zasDetail.dtExpirace.get(Calendar.DAY_OF_MONTH)) {
						GM.ShowQuestion(getContext(), R.string.msgConfirmExpToday, new DialogInterface.OnClickListener() {
							@Override
							/* Pokud potvrdi, predam to OK */
							public void onClick(DialogInterface dialog, int which) {
								if (okListener != null)
									okListener.onClick(DlgNumpadDetail.this, 0);
								DlgNumpadDetail.this.dismiss(); // Zavru se
							}
						}, null/* Na No neni akce a nezavru se */);
						return;
					}
				}
				//
				if (okListener != null)
					okListener.onClick(DlgNumpadDetail.this, 0);
				DlgNumpadDetail.this.dismiss();
				break;
			case R.id.btnCancel:
				// cancel rather than dismiss, so a cancel listener set by the caller is notified
				// and okListener is not.
				DlgNumpadDetail.this.cancel();
				break;
			case R.id.labelSkPos:
			case R.id.labelSkPosTo:
			case R.id.labelEtSerial:
			case R.id.labelSpSerial:
				// A tapped label becomes the barcode target only if it belongs to one of the two
				// lists.
				if (arrBcTargetEdit.contains(v) || arrBcTargetCheck.contains(v))
					setBcTarget((TextView) v);
				break;
			case R.id.btnSkPosDetail:
			case R.id.btnSkPosToDetail:
				// Opens ActSkPos for the selected position, passing the source stock or the target
				// stock to match the button; nothing happens when no item is selected.
				Spinner sp = (v.getId() == R.id.btnSkPosDetail ? spSkPos : spSkPosTo);
				OSkladovaPozice sp3 = (OSkladovaPozice) sp.getSelectedItem();
				if (sp3 != null) {
					Intent skladPositionsIntent = new Intent(CoApp.instance, ActSkPos.class);
					skladPositionsIntent.putExtra("ID", sp3.id);
					skladPositionsIntent.putExtra("stockID", v.getId() == R.id.btnSkPosDetail ? docLine.skladID : docHdr.cilovySkladID);
					getContext().startActivity(skladPositionsIntent);
				}
				break;
			case R.id.chbExspirace:
				// Pouze provedu zmenu v zobrazeni datumu expirace
				updateDtExpirace(false);
				break;
			case R.id.labelQty:
				// Prepnuti mezi zadanim celkoveho mnozstvi a prirustku
				updateQty(true);
				setQtyIncr(!showQtyIncr);
				updateQty(false);
				break;
			default:
				break;
			}
		}
	};

	//
	private boolean firstTimeSkPos = true;
	/**
	 * Each firstTime flag swallows the first selection event after its spinner is filled in
	 * onStart.
	 */
	private boolean firstTimeSkPosTo = true;
	private boolean firstTimeSerial = true;
	/**
	 * Set when a check-only field was confirmed by scan. They are public so the caller can carry
	 * them over, and reset() clears them.
	 */
	public boolean scanSkPosDone = false;
	public boolean scanSkPosToDone = false;
	public boolean scanSerialDone = false;
	/**
	 * A shared selection handler for the serial, source position, target position and MJ spinners.
	 */
	private AdapterView.OnItemSelectedListener onSelSpinner = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// Prvni vyber po naplneni comba neni zmena od uzivatele
			switch (arg0.getId()) {
			// initDetailQty runs on every serial selection. For an existing detail the first event
			// only clears the flag, so the loaded data is kept.
			case R.id.spSerial:
				OZasobaDetail detail = (spSerial != null ? (OZasobaDetail) spSerial.getSelectedItem() : null);
				//
				initDetailQty(detail);
				//
				if (firstTimeSerial && docLineDetail.isValid()) {
					firstTimeSerial = false;
				} else if (detail == null || detail.id.equalsIgnoreCase(docLineDetail.zasDetail.id)) {
					return; // Neni nic nebo nemam se na co menit
				} else {
					setSerial(detail);
				}
				break;
			case R.id.spSkPos:
			case R.id.spSkPosTo:
				// Takes the selected item of whichever position spinner fired.
				OSkladovaPozice sp = (arg0.getId() == R.id.spSkPos && spSkPos != null ? (OSkladovaPozice) spSkPos.getSelectedItem()
						: arg0.getId() == R.id.spSkPosTo && spSkPosTo != null ? (OSkladovaPozice) spSkPosTo.getSelectedItem() : null);
				//
				if (arg0.getId() == R.id.spSkPos && sp instanceof OSkladovaPoziceEx)
					initDetailQty(((OSkladovaPoziceEx) sp).zasDetail);
				// The first event after filling is ignored for either position spinner, whether or
				// not the detail is new.
				if (arg0.getId() == R.id.spSkPos && firstTimeSkPos) {
					firstTimeSkPos = false;
				} else if (arg0.getId() == R.id.spSkPosTo && firstTimeSkPosTo) {
					firstTimeSkPosTo = false;
				} else if (sp == null
						|| sp.id.equalsIgnoreCase(arg0.getId() == R.id.spSkPos ? docLineDetail.zasDetail.skPozID : docLineDetail.zasDetailCil.skPozID)) {
					return; // Neni nic nebo nemam se na co menit
				} else {
					setSkPoz((Spinner) arg0, sp);
				}
				break;
			case R.id.spMJ:
				OArtiklMJ mj = (OArtiklMJ) spMJ.getSelectedItem();
				// On an MJ change, the text is read under the old MJ and stored in the main MJ,
				// then MJ is switched and the quantity redisplayed in the new one. If the old MJ
				// is not in the list, oldMJ stays null and the text is taken as the main MJ.
				if (mj != null && !mj.kod.equalsIgnoreCase(MJ)) {
					// Prevedu zadane mnozstvi z puvodni MJ a zobrazim ho v nove MJ
					ArrayAdapter<OArtiklMJ> adapter = (ArrayAdapter<OArtiklMJ>) spMJ.getAdapter();
					OArtiklMJ oldMJ = null;
					if (adapter != null)
						for (int i = 0; i < adapter.getCount(); i++)
							if (adapter.getItem(i).kod.equalsIgnoreCase(MJ)) {
								oldMJ = adapter.getItem(i);
								break;
							}
					//
					updateQty(true, oldMJ);
					MJ = mj.kod;
					updateQty(false);
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	//
	private boolean inUpdate = false;

	/**
	 * Returns true when the dialog may close. Read-only dialogs pass unchanged. Otherwise it
	 * stores the quantity, requires all check scans, then fills serial, expiry and position into
	 * docLineDetail, loading the stock details as needed.
	 */
	private boolean saveData() {
		// Ulozim udaje do docLineDetail a provedu kontroly
		if (bReadOnly)
			return true;
		//
		try {
			if (docLineDetail == null)
				return true;
			//
			updateQty(true);// Ulozim mnozstvi
			// Checknu, zda byly vsechny veci z BC scannovany
			for (int i = 0; i < arrBcTargetCheck.size(); i++) {
				TextView targetView = arrBcTargetCheck.get(i);
				// The first check target still lacking its scan produces its error and becomes the
				// barcode target. Example: with scanSkPos set and no matching scan, errScanSkPos
				// is shown and labelSkPos is targeted.
				int errID = (targetView == labelSkPos && !scanSkPosDone ? R.string.errScanSkPos
						: targetView == labelSkPosTo && !scanSkPosToDone ? R.string.errScanSkPosTo
								: (targetView == labelEtSerial || targetView == labelSpSerial) && !scanSerialDone ? R.string.errScanSerial : 0);
				if (errID == 0)
					continue;
				// Chyba a jdu to zadat
				GM.ShowError(getContext(), errID);
				setBcTarget(targetView);
				return false;
			}
			//
			if (etQty.isEnabled() && artikl.typEvidence == 1 && docLineDetail.mnozstvi != 0) {
				// With typEvidence 1 and an editable quantity, any nonzero entry becomes 1, e.g. 3
				// or -2 both give 1, while 0 stays 0.
				docLineDetail.mnozstvi = 1.00;
			}
			//
			if (docLineDetail.isValid()) {
				// Existujici detail dal nekontroluju, krome vydejky z PFO bez kontroly presneho vykryti
				if (docHdr == null || docHdr.typDokladu != 14 || docHdr.typZdrojDokladu != 19
						|| CoApp.kontrolaVykrytPresne) {
					return true;
				}
			}
			// In serial selection mode the chosen stock detail is copied whole, and an empty
			// choice is refused.
			if (findViewById(R.id.rowSelSerial).getVisibility() == View.VISIBLE && spSerial.isEnabled()) {
				// Vyber serie z comba
				OZasobaDetail detail = (OZasobaDetail) spSerial.getSelectedItem();
				if (detail == null) {
					GM.ShowError(getContext(), R.string.errEnterCode);
					setBcTarget(labelSpSerial);
					return false;
				}
				//
				docLineDetail.zasDetail.copyFrom(detail);
			} else {
				// Outside selection mode the id is cleared and zasobaID taken from the line before
				// the fields are filled from the edits.
				docLineDetail.zasDetail.id = "";
				docLineDetail.zasDetail.zasobaID = docLine.zasobaID;
				//
				if (findViewById(R.id.rowSerial).getVisibility() == View.VISIBLE && (etSerial.isEnabled() || artikl.typEvidence == 3
						&& dtExspirace.isEnabled())) { // Obsah z editu
					// The serial comes from the edit when it is enabled, or for typEvidence 3 with
					// an editable picker; an empty serial is refused and etSerial's label becomes
					// the target.
					docLineDetail.zasDetail.serie = etSerial.getText().toString();
					if (TextUtils.isEmpty(docLineDetail.zasDetail.serie)) {
						GM.ShowError(getContext(), R.string.errEnterCode);
						setBcTarget(labelEtSerial);
						return false;
					}
				}
				// The expiry is stored only from a visible, enabled picker with the checkbox
				// checked.
				if (findViewById(R.id.rowDtExpirace).getVisibility() == View.VISIBLE && dtExspirace.isEnabled() && chbExspirace.isChecked()) {
					docLineDetail.zasDetail.dtExpirace.set(dtExspirace.getYear(), dtExspirace.getMonth(), dtExspirace.getDayOfMonth());
				}
				//
				OSkladovaPozice sp = null;
				if (findViewById(R.id.rowSkPos).getVisibility() == View.VISIBLE && (spSkPos.isEnabled() || arrBcTargetEdit.contains(labelSkPos))) {
					sp = (OSkladovaPozice) spSkPos.getSelectedItem();
					// A missing position is refused, and so is an invalid id when typSklPohybu is
					// 2.
					if (sp == null || docHdr.typSklPohybu == 2 && !GM.isGuidValid(sp.id)) {
						GM.ShowError(getContext(), R.string.errEnterSkPos);
						return false; // Nemam zadanou
					}
					if (sp instanceof OSkladovaPoziceEx) {
						// An extended entry brings its own stock detail, which must be valid after
						// copying, or saving stops with an internal error naming the line's
						// zasobaID and the position.
						docLineDetail.zasDetail.copyFrom(((OSkladovaPoziceEx) sp).zasDetail);
						if (!docLineDetail.zasDetail.isValid()) {
							GM.ShowError(getContext(), String.format(
									"Internal ERROR: ZasDetail doesn't exist for Zasoba = '%s' AND SkPozice = '%s'", docLine.zasobaID, sp.id));
							setBcTarget(labelSkPos);
							return false;
						}
					}
				}
				// When the detail is still not valid and the article has evidence or the stock has
				// positions, it is loaded, and a failed load stops saving.
				if (!docLineDetail.zasDetail.isValid() && (artikl.typEvidence != 0 || CoApp.existSkPos(docLine.skladID))) {
					if (!docLineDetail.zasDetail.load(getContext(), docHdr, docLineDetail, artikl, sp))
						return false; // Musim mit detail
				}
				//
			}
			// In a transfer the target detail takes its serie and expiry from the source detail,
			// and its zasobaID from the line's zasobaCilID.
			if (docHdr.isPrevodka()) {
				// Cilovy detail prevezme serii a expiraci ze zdrojoveho
				docLineDetail.zasDetailCil.zasobaID = docLine.zasobaCilID;
				docLineDetail.zasDetailCil.serie = docLineDetail.zasDetail.serie;
				docLineDetail.zasDetailCil.dtExpirace.setTimeInMillis(docLineDetail.zasDetail.dtExpirace.getTimeInMillis());
				//
				if (findViewById(R.id.rowSkPosTo).getVisibility() == View.VISIBLE && (spSkPosTo.isEnabled() || arrBcTargetEdit.contains(labelSkPosTo))) {
					OSkladovaPozice spTo = (OSkladovaPozice) spSkPosTo.getSelectedItem();
					// The target position must be selected with a valid id before the target
					// detail is loaded.
					if (spTo == null || !GM.isGuidValid(spTo.id)) {
						GM.ShowError(getContext(), R.string.errEnterSkPosTo);
						setBcTarget(labelSkPosTo);
						return false; // Nemam zadanou
					}
					if (!docLineDetail.zasDetailCil.load(getContext(), docHdr, docLineDetail, artikl, spTo))
						return false; // Musim mit detail
				}
			}
			return true;
		} catch (Exception E) {
			// Any exception during saving is reported and returns false, so the dialog stays open.
			GM.ShowError(getContext(), E, R.string.errDataSave);
			return false;
		}
	}

	private void updateQty(boolean toDocLine) {
		// Converts using the MJ selected in the spinner.
		updateQty(toDocLine, (OArtiklMJ) spMJ.getSelectedItem());
	}

	private void updateQty(boolean toDocLine, OArtiklMJ mj) {
		if (inUpdate)
			return;
		try {
			inUpdate = true;
			if (toDocLine) {
				// Parsing tries a plain parse, then the text with the separator from
				// GM.getDecimalSeparator replaced by '.', then qtyFormat, and falls back to 0.
				// Example: "12abc" fails the first two and qtyFormat reads the leading 12.
				String str = this.etQty.getText().toString();
				if (TextUtils.isEmpty(str))
					this.docLineDetail.mnozstvi = 0;
				else {
					try {
						this.docLineDetail.mnozstvi = Double.parseDouble(str);
					} catch (Exception e) {
						try {
							this.docLineDetail.mnozstvi = Double.parseDouble(str.replace(GM.getDecimalSeparator(), '.'));
						} catch (Exception e2) {
							try {
								Number num = qtyFormat.parse(str);
								this.docLineDetail.mnozstvi = num.doubleValue();
							} catch (Exception e3) {
								this.docLineDetail.mnozstvi = 0;
							}
						}
					}
				}
				// A quantity entered in a non-main MJ is converted to the main MJ through
				// mj.getVychoziMnozstvi.
				if (mj != null && !mj.kod.equalsIgnoreCase(artikl.MJ)) {
					this.docLineDetail.mnozstvi = mj.getVychoziMnozstvi(this.docLineDetail.mnozstvi); // Prepocet na hlavni MJ
				}
				// In increment mode the stored value is the entry plus initQty: entering 3 with
				// initQty 5 stores 8, rounded to CoApp.qtyDecPlaces.
				if (showQtyIncr) {
					this.docLineDetail.mnozstvi = GM.round(this.docLineDetail.mnozstvi + initQty, CoApp.qtyDecPlaces);
				}
			} else {
				// The reverse for display: a stored 8 with initQty 5 shows 3 in increment mode,
				// converted into the selected MJ when it is not the main one.
				double mnInMainMJ = (showQtyIncr ? this.docLineDetail.mnozstvi - initQty : this.docLineDetail.mnozstvi);
				if (mj != null && !mj.kod.equalsIgnoreCase(artikl.MJ))
					this.etQty.setText(qtyFormat.format(mj.getMnozstvi(mnInMainMJ)));
				else
					this.etQty.setText(qtyFormat.format(mnInMainMJ));
				// The whole text is selected so that the next key press replaces it.
				if (this.etQty.isEnabled())
					this.etQty.setSelection(0, this.etQty.getText().length()); // Oznacim cely text
			}
		} finally {
			inUpdate = false;
		}
	}

	/**
	 * Writes the static mode flag and sets the label suffix to "+" for increment or "=" for total.
	 */
	private void setQtyIncr(boolean incr) {
		showQtyIncr = incr;
		labelQty.setText(String.format("%s%s ", getContext().getString(R.string.labelQtyShort), showQtyIncr ? "+" : "="));
	}
}
