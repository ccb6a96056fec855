/*
 * Collects a package's weight, length, width, height and packaging type in a dialog, checks them,
 * writes them to the package record and saves them in the default shared preferences as the
 * starting values for the next package. The constructor fills the fields from the record. Where
 * the record has no value, it falls back to the summed article weights, then to the weight passed
 * in by the caller, or to the stored dimensions. It fills the packaging spinner according to the
 * label-type code. Plus and minus buttons share one handler that steps the matching field. The
 * checking OK handler is attached in onCreate, so the dialog stays open until every value is
 * positive and a packaging type is selected, and only then calls okListener.
 */
package cz.zenrario.mobiles5;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

public class DlgPackageDataBalik extends ScannAlertDialog
{
	/**
	 * Current length, shared by the constructor and the spinner listener; the listener overwrites
	 * it when the packaging type changes for some label types.
	 */
	private double length;
	private EditText etWeight;
	private EditText etLength;
	private EditText etHeight;
	private EditText etWidth;
	private Spinner spTypObalu;
	private ODokladBalik pack;

	/**
	 * Called with which = 0 after a successful OK, then cleared so it runs at most once.
	 */
	public DialogInterface.OnClickListener okListener;

	/**
	 * True until the first onItemSelected call, which the spinner makes for the initial selection;
	 * that call must not overwrite the loaded length.
	 */
	private boolean firstView = true;
	/**
	 * Checks the fields in the order weight, length, width, height, packaging; the first failing
	 * one shows an error, gets focus and ends the handler with the dialog still open.
	 */
	private View.OnClickListener onOK = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// OnClick is also called when the button is clicked programmatically
			if (v != getButton(BUTTON_POSITIVE)) return;

			// check input
			double weight = 0d;
			// A parse failure leaves the value at 0, which the check below rejects like an empty
			// field; the same pattern repeats for each dimension.
			try
			{
				weight = GM.round(GM.parseDouble(etWeight.getText().toString()), 3);
			}
			catch(Exception ex)
			{
			}

			if (weight <= 0)
			{
				GM.ShowError(
						getContext(),
						String.format("%s %s", getContext().getString(R.string.errEnter), getContext().getString(R.string.labelWeight).toLowerCase())
				);
				etWeight.selectAll();
				etWeight.requestFocus();
				return;
			}

			double lenghtVal = 0d;
			try
			{
				lenghtVal = GM.round(GM.parseDouble(etLength.getText().toString()), 2);
			}
			catch(Exception ex)
			{
			}
			if (lenghtVal <= 0)
			{
				GM.ShowError(getContext(), R.string.errEnterLength);
				etLength.selectAll();
				etLength.requestFocus();
				return;
			}

			double widthVal = 0d;
			try
			{
				widthVal = GM.round(GM.parseDouble(etWidth.getText().toString()), 2);
			}
			catch(Exception ex)
			{
			}
			if (widthVal <= 0)
			{
				GM.ShowError(getContext(), R.string.errEnterWidth);
				etWidth.selectAll();
				etWidth.requestFocus();
				return;
			}

			double heightVal = 0d;
			try
			{
				heightVal = GM.round(GM.parseDouble(etHeight.getText().toString()), 2);
			}
			catch(Exception ex)
			{
			}
			if (heightVal <= 0)
			{
				GM.ShowError(getContext(), R.string.errEnterHeight);
				etHeight.selectAll();
				etHeight.requestFocus();
				return;
			}

			SpinnerString ss = (SpinnerString) spTypObalu.getSelectedItem();
			if (ss == null)
			{
				GM.ShowError(getContext(), R.string.errSelObal);
				spTypObalu.requestFocus();
				return;
			}

			// Argument order is weight, length, height, width, which differs from the order of the
			// checks above.
			pack.setParam(weight, lenghtVal, heightVal, widthVal, ss.value);

			// remember last packaging
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
			// Stored under the keys the constructor reads back; commit writes synchronously before
			// the dialog closes.
			prefs
					.edit()
					.putFloat("pack_wgh", (float) weight)
					.putFloat("pack_len", (float) lenghtVal)
					.putFloat("pack_height", (float) heightVal)
					.putFloat("pack_width", (float) widthVal)
					.putString("pack_obal", ss.value)
					.commit();

			dismiss();

			// The listener runs after dismiss and is then nulled, so a repeated OK cannot call it
			// twice.
			if (okListener != null)
			{
				okListener.onClick(DlgPackageDataBalik.this, 0);
				okListener = null;
			}
		}
	};

	/**
	 * Weight buttons step by 1 and dimension buttons by 0.1; down steps are clamped at 0, e.g.
	 * weight 0.4 minus 1 gives 0. Text that does not parse counts as 0, so Up on it gives 1 or
	 * 0.1. Weight is shown with 3 decimals, dimensions with 2.
	 */
	private View.OnClickListener onBtnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Double val = null;
			EditText etCtrl = null;
			switch(v.getId())
			{
				case R.id.btnWeightUp:
				case R.id.btnWeightDown:
					val = 1d;
					etCtrl = etWeight;
					break;
				case R.id.btnLenghtUp:
				case R.id.btnLenghtDown:
					val = 0.1d;
					etCtrl = etLength;
					break;
				case R.id.btnWidthUp:
				case R.id.btnWidthDown:
					val = 0.1d;
					etCtrl = etWidth;
					break;
				case R.id.btnHeightUp:
				case R.id.btnHeightDown:
					val = 0.1d;
					etCtrl = etHeight;
					break;

			}

			// Views with other ids leave no target field.
			if (etCtrl == null) return;

			double cur = 0d;
			try
			{
				cur = GM.parseDouble(etCtrl.getText().toString());
			}
			catch(Exception ex)
			{
			}

			etCtrl.setText(  //
					GM.formatQty(//
							v.getId() ==R.id.btnWeightDown || v.getId() ==R.id.btnLenghtDown ||
							v.getId() ==R.id.btnWidthDown || v.getId() ==R.id.btnHeightDown?
									Math.max(0, cur - val) : cur + val,
							0, etCtrl == etWeight ? 3 : 2
					)
			);
		}
	};

	/**
	 * typStitku selects which carrier's packaging types fill the spinner; ico is passed to some of
	 * those fillers; _vaha is the last fallback weight.
	 */
	protected DlgPackageDataBalik(final Context context, ODokladBalik pack, int typStitku, String ico, double _vaha)
	{
		super(context);

		this.pack = pack;

		setTitle(R.string.titlePack);
		setIcon(R.drawable.ic_dialog_edit);

		LayoutInflater li = HeaderActivity.fromContext(context).getLayoutInflater();
		View vw = li.inflate(R.layout.packagedatabalik, null);
		setView(vw);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The empty listener only creates the button; AlertDialog dismisses on its own listener
		// clicks, so the real check is set directly on the button view in onCreate.
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.labelOk), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.labelCancel), (DialogInterface.OnClickListener) null);

		etWeight = (EditText) vw.findViewById(R.id.etWeight);
		vw.findViewById(R.id.btnWeightDown).setOnClickListener(onBtnClick);
		vw.findViewById(R.id.btnWeightUp).setOnClickListener(onBtnClick);

		etLength = (EditText) vw.findViewById(R.id.etLenght);
		vw.findViewById(R.id.btnLenghtDown).setOnClickListener(onBtnClick);
		vw.findViewById(R.id.btnLenghtUp).setOnClickListener(onBtnClick);

		etWidth = (EditText) vw.findViewById(R.id.etWidth);
        vw.findViewById(R.id.btnWidthDown).setOnClickListener(onBtnClick);
        vw.findViewById(R.id.btnWidthUp).setOnClickListener(onBtnClick);

        etHeight = (EditText) vw.findViewById(R.id.etHeight);
        vw.findViewById(R.id.btnHeightDown).setOnClickListener(onBtnClick);
        vw.findViewById(R.id.btnHeightUp).setOnClickListener(onBtnClick);

		// init druhu obalu
		// get last used packaging values from preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
		// Defaults when nothing is stored yet: length 1.2, width 0.8, height 0.5, packaging "ep".
		length = prefs.getFloat("pack_len", 1.2f);
		double width = prefs.getFloat("pack_width", 0.8f);
		double height = prefs.getFloat("pack_height", 0.5f);
		String packID = prefs.getString("pack_obal", "ep");

		// last value entered in the document
		String packID2 = pack.getObal();
		// A packaging type already on the record wins over the stored one.
		if (!TextUtils.isEmpty(packID2)) packID = packID2;

		// Weight comes from the record if positive, else from the sum of article weight times
		// quantity over the details, rounded to 3 places, e.g. 0.5 × 3 + 1.25 × 2 = 4.0; if that
		// sum is not positive, or there are no details, _vaha is used.
		double vaha = pack.getWeight();
		if (vaha <= 0)
		{
			if (pack.mapDetails.size() > 0)
			{
				// One article object is reloaded for each detail line.
				OArtikl art = new OArtikl();
				double v = 0;
				for(ODokladBalikDetail item : pack.mapDetails.values())
				{
					art.load(item.artiklID);
					v += art.hmotnost * item.mnozstvi;
				}
				vaha = GM.round(v, 3);
				if (vaha <= 0) vaha = _vaha;
			} else vaha = _vaha;
		}

		// Each dimension keeps the record's value if positive, else uses the stored one.
		double vyska = pack.getHeight();
		if (vyska <= 0d) vyska = height;

		double sirka = pack.getWidth();
		if (sirka <= 0d) sirka = width;

		double dlka = pack.getLength();
		if (dlka <= 0d) dlka = length;
		// Keeps the shared field equal to the length shown in the text box.
		length = dlka;

		etWeight.setText(GM.formatQty(vaha, 0, 3));
		etLength.setText(GM.formatQty(length, 0, 2)); // default ep
		etWidth.setText(GM.formatQty(sirka, 0, 2));
		etHeight.setText(GM.formatQty(vyska, 0, 2));

		ArrayAdapter<SpinnerString> adpObaly = new ArrayAdapter<SpinnerString>(getContext(), R.layout.rowspinner, new ArrayList<SpinnerString>());
		// fill the packaging types of the carrier given by the label type
		switch (typStitku)
		{
			case 16:
				GP_CARGO.FillAvailObal(adpObaly, ico);
				break;

			case 15:
				GW.FillAvailObal(adpObaly);
				break;

			case 21:
				FOFR.FillAvailObal(adpObaly);
				break;

			case 20:
				DHLFreightCZ.FillAvailObal(adpObaly, ico);
				break;

			case 23:
				Raben.FillAvailObal(adpObaly, ico);
				break;

			case 14:
				DHLFreightSK.FillAvailObal(adpObaly, ico);
				break;

			case 27:
				DHLFreApi.FillAvailObal(adpObaly, ico);
				break;

			case 18:
				Dachser.FillAvailObal(adpObaly);
				break;

		}
		// For a code with no case in the switch the adapter stays empty, so nothing is selected
		// and OK reports the missing packaging.
		adpObaly.setNotifyOnChange(false);
		adpObaly.setDropDownViewResource(R.layout.rowspinner);

		spTypObalu = (Spinner) vw.findViewById(R.id.spObal);
		spTypObalu.setAdapter(adpObaly);

		// set last value in the spinner
		int curIdx = -1;
		// Matches the chosen packaging id against the item values ignoring case; if none matches,
		// the first item is selected, and an empty list selects nothing.
		if (!TextUtils.isEmpty(packID))
		{
			for(int i = 0; i < spTypObalu.getCount(); i++)
			{
				SpinnerString sitem = (SpinnerString) spTypObalu.getItemAtPosition(i);
				if (sitem.value.equalsIgnoreCase(packID))
				{
					curIdx = i;
					break;
				}
			}
		}
		if (curIdx >= 0 && curIdx < spTypObalu.getCount()) spTypObalu.setSelection(curIdx);
		else if (spTypObalu.getCount() > 0) spTypObalu.setSelection(0);

		// After the first call, picking a packaging resets the length for label types 4 and 16
		// (HP), 23 (ds) and 27 (PALLET_80x60) to 0.6 for the named type and 1.2 otherwise,
		// replacing any length the user typed.
		spTypObalu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id)
			{
				// the first call comes from the initial selection and must keep the loaded length
				if (!firstView)
				{
					switch (typStitku)
					{
						case 4:
						case 16:
							SpinnerString ss = (SpinnerString) spTypObalu.getItemAtPosition(position);
							if (ss.value.equalsIgnoreCase("HP")) length = 0.6f;
							else length = 1.2f;
							etLength.setText(GM.formatQty(length, 0, 2));
							break;
						case 23:
							SpinnerString ss2 = (SpinnerString) spTypObalu.getItemAtPosition(position);
							if (ss2.value.equalsIgnoreCase("ds")) length = 0.6f;
							else length = 1.2f;
							etLength.setText(GM.formatQty(length, 0, 2));
							break;
						case 27:
							SpinnerString ss3 = (SpinnerString) spTypObalu.getItemAtPosition(position);
							if (ss3.value.equalsIgnoreCase("PALLET_80x60")) length = 0.6f;
							else length = 1.2f;
							etLength.setText(GM.formatQty(length, 0, 2));
							break;

					}
				}
				// Cleared after the first call, whatever the label type.
				firstView = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// getButton returns the button only once super.onCreate has built the dialog views, so the
		// listener cannot be attached in the constructor.
		super.onCreate(savedInstanceState);

		// add the submit on the positive button
		this.getButton(BUTTON_POSITIVE).setOnClickListener(onOK);
	}
}
