/*
 * Shows one contact person in a dialog with two tabs: a table of tappable fields and a free-text
 * note. Each field is edited in its own pop-up, and the caller is notified only if something
 * changed. onCreate builds the tabs and the note watcher, and onStart fills the table from data
 * and clears the modified flag, so data must be set before the dialog is shown. A tap on a value
 * row goes through editValue, which opens either a choice list read from the FirmaOsobaFunkce
 * table or a text box. setValue writes the result into data and refreshes that row, and OK copies
 * the note and fires okListener.
 */
package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DlgOsoba extends Dialog
{
	/**
	 * Static, so shared by every instance: the largest tab-content size seen so far, applied as
	 * the minimum size so the content area does not shrink when tabs are switched.
	 */
	private static int prevHeight = 200;
	private static int prevWidth = 200;
	/**
	 * Static index of the last selected tab, restored in onStart after a range and visibility
	 * check.
	 */
	private static int lastTab = 0;

	/**
	 * Set by note typing and by setValue, cleared at the end of onStart; it decides whether back
	 * asks for confirmation and whether OK notifies okListener.
	 */
	private boolean bModified = false; // bylo-li co zmeneno

	private LayoutInflater mInflater = null; // layout pro jednotlive radky
	private TableLayout tblData; // tabulka

	private TabHost tabHost = null;
	private FrameLayout tabContent = null;
	private EditText etNote = null;

	// Variables
	public OFirmaOsoba data = new OFirmaOsoba();

	// Event handlery
	public DialogInterface.OnClickListener okListener = null;


	/**
	 * When the context is a HeaderActivity, its enableEDITSCANOnDismiss listener runs whenever
	 * this dialog is dismissed.
	 */
	public DlgOsoba(Context context, DialogInterface.OnClickListener listener)
	{
		super(context);
		mInflater = getLayoutInflater();

		if (context instanceof HeaderActivity)
			setOnDismissListener(((HeaderActivity)context).enableEDITSCANOnDismiss);

		okListener = listener;
	}

	// Zobrazeni nazvu i v tvTitle
	@Override
	public void setTitle(CharSequence title)
	{
		// The window title bar is removed in onCreate, so the title is also copied into tvTitle
		// when the layout has one.
		super.setTitle(title);

		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		if (tvTitle != null) // View nemusi byt v dialogu pritomno
			tvTitle.setText(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, otherwise the feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.osobadetail);

		View btn = findViewById(R.id.btnOK);
		btn.setOnClickListener(onOK);

		// TabHost
		Resources res = getContext().getResources();
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabContent = (FrameLayout)findViewById(android.R.id.tabcontent);
		tabContent.setMinimumHeight(prevHeight);
		tabContent.setMinimumWidth(prevWidth);

		// setup() is required before addTab when the TabHost is found with findViewById rather
		// than through a TabActivity.
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("").setContent(R.id.tabBasic).setIndicator(getContext().getString(R.string.labelInfo), res.getDrawable(android.R.drawable.ic_dialog_info)));
		tabHost.addTab(tabHost.newTabSpec("").setContent(R.id.tabNote).setIndicator(getContext().getString(R.string.labelNote), res.getDrawable(R.drawable.ic_dialog_doc)));
		tabHost.setOnTabChangedListener(onTabChanged);
		// The note EditText is itself the content view of the second tab.
		etNote = (EditText)findViewById(R.id.tabNote);
		etNote.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
				// Fires for any change, including the setText in onStart, which is why onStart
				// clears bModified afterwards.
				bModified = true;
			}

			@Override
			public void afterTextChanged(Editable arg0)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Poznamka
		etNote.setText(data.poznamka);

		// Title
		setTitle(!TextUtils.isEmpty(data.nazev) ? data.nazev : "Osoba");

		// TableLayout
		if (tblData == null) tblData = (TableLayout)findViewById(R.id.tableBasic);
		// Clearing first keeps rows from being added twice when the dialog is shown again.
		tblData.removeAllViews();
		tblData.addView(createTableRow(R.string.labelForname, data.jmeno));
		tblData.addView(createTableRow(R.string.labelSurname, data.prijmeni));
		tblData.addView(createTableRow(R.string.labelTel, data.tel1Cislo));
		tblData.addView(createTableRow(R.string.labelEmail, data.email));
		tblData.addView(createTableRow(R.string.labelFunkce, data.funkce.nazev));
		// Label id 0 makes an empty separator row that gets no click listener.
		tblData.addView(createTableRow(0, ""));
		tblData.addView(createTableRow(R.string.labelAddr, data.adresaNazev));
		tblData.addView(createTableRow(R.string.labelStreet, data.adresaUlice));
		tblData.addView(createTableRow(R.string.labelCity, data.adresaMisto));
		tblData.addView(createTableRow(R.string.labelZip, data.adresaPsc));
		tblData.addView(createTableRow(R.string.labelStateCode, data.adresaStatKod));

		// Solve lastTab issue for invisible TabSheet
		if (lastTab < 0 || lastTab >= tabHost.getTabWidget().getTabCount() ||
			tabHost.getTabWidget().getChildAt(lastTab).getVisibility() == View.GONE)
			lastTab = 0;

		// lastTab falls back to 0 if it is out of range or points at a hidden tab.
		tabHost.setCurrentTab(lastTab);
		// Clearing here undoes the flag set by the note's setText above.
		bModified = false;
	}

	// Pridani nove radky k tabulce
	protected View createTableRow(int labelId, String sCaption)
	{
		View view = mInflater.inflate(R.layout.rowtable, null);

		// Label
		String sLabel = labelId == 0 ? "" : getContext().getString(labelId);
		TextView tvLabel = (TextView)view.findViewById(R.id.tvLabel);
		tvLabel.setText(sLabel);

		// Value
		TextView tvValue = (TextView)view.findViewById(R.id.tvValue);
		tvValue.setText(TextUtils.isEmpty(sCaption) ? " " : sCaption);
		// The label's string resource id becomes the view id, so editValue knows which field was
		// tapped and setValue can find the row again with tblData.findViewById.
		tvValue.setId(labelId);
		if (labelId != 0) tvValue.setOnClickListener(onDataClick);

		return view;
	}

	//******************************************************************
	// Event handlers
	//******************************************************************

	@Override
	public void onBackPressed()
	{
		// With no changes the dialog closes at once; otherwise the user must confirm that the
		// changes will be discarded.
		if (!bModified) cancel();
		else
		{
			// Vypsat otazku zda chce opravdu zrusit zmeny
			GM.ShowQuestion(getContext(), R.string.msgCancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					cancel();
				}
			}, null);
		}
	}

	private TabHost.OnTabChangeListener onTabChanged = new TabHost.OnTabChangeListener()
	{
		@Override
		public void onTabChanged(String tabId)
		{
			// Records the tab and grows the stored minimum sizes, so switching from a large tab to
			// a smaller one keeps the larger size.
			lastTab = tabHost.getCurrentTab();

			int h = tabContent.getHeight();
			if (h > prevHeight)
			{
				prevHeight = h;
				tabContent.setMinimumHeight(prevHeight);
			}

			int w = tabContent.getWidth();
			if (w > prevWidth)
			{
				prevWidth = w;
				tabContent.setMinimumWidth(prevWidth);
			}
		}
	};

	private View.OnClickListener onDataClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			if (arg0 instanceof TextView) editValue((TextView)arg0);
		}
	};

	private View.OnClickListener onOK = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The note is copied back only when something changed, and newOrEdited marks the
			// record for the caller.
			if (bModified)
			{
				data.newOrEdited = true;
				data.poznamka = etNote.getText().toString();
			}

			// The dialog is dismissed before the listener runs. okListener is called once with
			// which 0 and then cleared, so it cannot fire twice.
			dismiss();

			if (bModified && okListener != null) // Spusteni event handleru v Activity
			{
				okListener.onClick(DlgOsoba.this, 0);
				okListener = null; // uvolneni
			}
		}
	};

	private void editValue(final TextView tvValue)
	{
		// Editace datoveho pole
		final int labelId = tvValue.getId();

		// Create pro dialog
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		// The title is the tapped row's label, looked up by the id stored on the value view.
		dialog.setTitle(getContext().getString(labelId)).setIcon(R.drawable.ic_dialog_edit).setCancelable(true);
		// The buttons get null listeners here; the text branch attaches its own positive-button
		// handler after show.
		dialog.setPositiveButton(R.string.labelOk, null).setNegativeButton(R.string.labelCancel, null);

		if (labelId == R.string.labelFunkce) // Dropdown combo
		{
			Cursor c = null;
			try
			{
				// Loads all functions sorted by name. iSelect ends as the list index of the
				// person's current function, compared without case, or -1 so that nothing is
				// checked.
				c = DBase.db.rawQuery(String.format("SELECT * FROM FirmaOsobaFunkce ORDER BY Nazev"), null);
				final List<OFirmaOsobaFunkce> arrFunkce = new ArrayList<OFirmaOsobaFunkce>();
				int iSelect = -1;

				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				{
					OFirmaOsobaFunkce o = new OFirmaOsobaFunkce(c);
					// iSelect takes the list size before the add, so a match on the third row
					// gives 2.
					if (o.id.equalsIgnoreCase(data.funkce.id)) iSelect = arrFunkce.size();
					arrFunkce.add(o);
				}

				c.close();

				// With an empty table an error is shown instead of an empty choice list.
				if (arrFunkce.size() == 0) GM.ShowError(getContext(), R.string.errOsobaFunkceNoExist);
				else
				{
					CharSequence[] items = new CharSequence[arrFunkce.size()];
					for (int i = 0; i < arrFunkce.size(); i++) items[i] = arrFunkce.get(i).nazev;

					dialog.setIcon(R.drawable.ic_dialog_dialer).setSingleChoiceItems(items, iSelect, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Stores the function id, not its name; setValue loads the function by
							// that id.
							if (which >= 0 && which < arrFunkce.size()) setValue(labelId, arrFunkce.get(which).id);
							dialog.dismiss();
						}
					});

					dialog.create().show();
				}
			}
			catch (Exception e)
			{
				GM.ShowError(getContext(), e, R.string.errDbRead);
			}
			finally
			{
				// Closes the cursor if an exception was thrown before the close in the try block.
				if (c != null)
					try
					{
				if (!c.isClosed()) c.close();
					}
					catch (Exception e1)
					{
					}
			}
		}
		else // Dialog s textem
		{
			final EditText etEditValue = new EditText(getContext());
			etEditValue.setText(getValue(labelId));
			etEditValue.setSelectAllOnFocus(true);
			etEditValue.setMaxLines(1);

			// Max length
			int maxLen = 50;
			// Default limit is 50 characters; street and city allow 100, zip 10 and state code 2.
			switch (labelId)
			{
				case R.string.labelStreet:
				case R.string.labelCity:
					maxLen = 100;
					break;
				case R.string.labelZip:
					maxLen = 10;
					break;
				case R.string.labelStateCode:
					maxLen = 2;
					break;
			}
			etEditValue.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLen)});

			// Input type
			etEditValue.setInputType(labelId == R.string.labelTel ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
			dialog.setView(etEditValue);

			// Button Call
			if (labelId == R.string.labelTel) dialog.setNeutralButton(R.string.labelCall, null);
			else if (labelId == R.string.labelEmail) dialog.setNeutralButton(R.string.labelSend, null);

			final AlertDialog dlg = dialog.create();
			// Keeps the soft keyboard open as soon as the edit pop-up appears.
			dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dlg.show();

			// AlertDialog buttons exist only after show(). Replacing the click listener means the
			// pop-up closes only through the explicit dismiss below.
			dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// OK - Read value and save it
					setValue(labelId, etEditValue.getText().toString());
					dlg.dismiss();
				}
			});

			// Volani nebo odeslani emailu
			if (labelId == R.string.labelEmail || labelId == R.string.labelTel)
				dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Volat/Odeslat
						String strValue = etEditValue.getText().toString();
						// With an empty box an "enter <label>!" notice is shown and the pop-up
						// stays open.
						if (TextUtils.isEmpty(strValue))
						{
							GM.ShowInfo(getContext(), String.format("%s %s!", getContext().getString(R.string.errEnter), getContext().getString(labelId)));
							return;
						}

						// Hides the keyboard before another app is launched.
						InputMethodManager imm = (InputMethodManager)DlgOsoba.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

						switch (labelId)
						{
							case R.string.labelEmail:
								try
								{
									// Spustit aplikaci pro odesilani emailu
									Intent intent = new Intent(Intent.ACTION_SEND);
									// The message/rfc822 type limits the chooser to email apps,
									// and the address is passed in the EXTRA_EMAIL array.
									intent.setType("message/rfc822");
									intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ strValue });
									getContext().startActivity(intent);
								}
								catch (Exception e)
								{
									GM.ShowError(getContext(), e, R.string.errRunCommand);
								}
								break;
							case R.string.labelTel:
								try
								{
									// Spustit aplikaci pro volani
									Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strValue));
									// ACTION_CALL starts the call directly; any failure to launch
									// is shown as an errRunCommand error.
									getContext().startActivity(intent);
								}
								catch (Exception e)
								{
									GM.ShowError(getContext(), e, R.string.errRunCommand);
								}
								break;
						}
					}
				});
		}
	}

	/**
	 * Unknown label ids, including 0, return an empty string. For the function row this returns
	 * the id, not the displayed name.
	 */
	private String getValue(int labelId)
	{
		String val = "";

		switch (labelId)
		{
			case R.string.labelForname:
				val = data.jmeno;
				break;
			case R.string.labelSurname:
				val = data.prijmeni;
				break;
			case R.string.labelTel:
				val = data.tel1Cislo;
				break;
			case R.string.labelEmail:
				val = data.email;
				break;
			case R.string.labelFunkce:
				val = data.funkce.id;
				break;
			case R.string.labelAddr:
				val = data.adresaNazev;
				break;
			case R.string.labelStreet:
				val = data.adresaUlice;
				break;
			case R.string.labelCity:
				val = data.adresaMisto;
				break;
			case R.string.labelZip:
				val = data.adresaPsc;
				break;
			case R.string.labelStateCode:
				val = data.adresaStatKod;
				break;
		}

		return val;
	}

	/**
	 * An unchanged non-null value returns early, leaving bModified untouched; a null value always
	 * goes on to be written.
	 */
	private void setValue(int labelId, String strValue)
	{
		// Zapsat zmenene hodnoty
		if (strValue != null && strValue.equals(getValue(labelId))) return;

		switch (labelId)
		{
			case R.string.labelForname:
				data.jmeno = strValue;
				// The display name is surname then forename, trimmed: prijmeni "Novak" with an
				// empty jmeno gives "Novak".
				data.nazev = (data.prijmeni + " " + data.jmeno).trim();
				setTitle(data.nazev);
				break;
			case R.string.labelSurname:
				data.prijmeni = strValue;
				data.nazev = (data.prijmeni + " " + data.jmeno).trim();
				setTitle(data.nazev);
				break;
			case R.string.labelTel:
				data.tel1Cislo = strValue;
				break;
			case R.string.labelEmail:
				data.email = strValue;
				break;
			case R.string.labelFunkce:
				data.funkce.load(strValue);
				break;
			case R.string.labelAddr:
				data.adresaNazev = strValue;
				break;
			case R.string.labelStreet:
				data.adresaUlice = strValue;
				break;
			case R.string.labelCity:
				data.adresaMisto = strValue;
				break;
			case R.string.labelZip:
				data.adresaPsc = strValue;
				break;
			case R.string.labelStateCode:
				data.adresaStatKod = strValue;
				break;
		}

		bModified = true;
		// Najit tvValue dle id a zmenit text
		TextView tvValue = (TextView)tblData.findViewById(labelId);
		if (tvValue != null)
		{
			// The function row shows the name loaded for the new id; other rows show the text, or
			// a space when it is empty.
			if (labelId == R.string.labelFunkce) tvValue.setText(data.funkce.nazev);
			else tvValue.setText(TextUtils.isEmpty(strValue) ? " " : strValue);
		}
	}
}
