/*
 * Shows one customer's record in a dialog and lets the user edit it, either loaded by ID or
 * started blank when the ID is not a valid GUID. The business, billing and branch addresses appear
 * as label/value rows in separate tabs, alongside a contacts list and a note. Tapping a value
 * opens a small editor, and setValue writes the accepted text into the shared OFirma `data` and
 * its row, setting bModified. That flag decides whether OK saves and whether Back asks before
 * closing. OK runs onFinishAsynch in stages: a duplicate-ICO check, a confirmation, then the save,
 * after which okListener receives the record's id.
 */
package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

/**
 * It supplies the cell text for the contacts list through onGetValue and opens the contact editor
 * when a list item is clicked.
 */
public class DlgCustDetail extends Dialog implements OnHeaderListGetValueListener, AdapterView.OnItemClickListener
	{
	// === Types ====================================================================================
	public static interface OKListener
		{
		/**
		 * It is called only after a successful save, once the dialog has been dismissed, and it
		 * receives data.id.
		 */
		void onOK(String custID);
		}

	// === Fields ===================================================================================
	private OKListener okListener = null;

	/**
	 * It is taken in the constructor and used by createTableRow to inflate every label/value row.
	 */
	private LayoutInflater mInflater = null; 
	private EditText etName = null;
	private TabHost tabHost = null;
	/**
	 * It displays data.arrOsoba, so any change to that list must be followed by
	 * notifyDataSetChanged on its adapter.
	 */
	private HeaderList listOsoby = null;
	/**
	 * Its minimum size is raised in onTabChanged and is never lowered.
	 */
	private FrameLayout tabContent = null;	// FrameLayout od TabHost
	private EditText etNote = null;
	
	/**
	 * If GM.isGuidValid rejects this value, the dialog treats the record as a new customer and
	 * never loads anything.
	 */
	private String custID = "";
	/**
	 * Every edit is written into this object, and it is saved only in stage 3 of onFinishAsynch.
	 */
	private OFirma data = new OFirma(); 

	/**
	 * These hold the largest content height and width seen so far. The minimum size only grows, so
	 * switching to a smaller tab does not shrink the dialog.
	 */
	private int prevHeight = 0;
	private int prevWidth = 0;
	/**
	 * It is set by the two text watchers, by setValue, and by contact edits and deletions. OK and
	 * Back both read it.
	 */
	private boolean bModified = false;
	private boolean bNewCust = false;
	/**
	 * A single contact editor is created lazily and reused. Its data is reset before each use.
	 */
	private DlgOsoba dlgOsoba = null;
	/**
	 * It is static, so it is shared by every instance, and a later dialog reopens on the tab that
	 * was last selected.
	 */
	private static int lastTab = 0;

	// === Methods ==================================================================================
	public DlgCustDetail(Context context, String custID, OKListener okListener)
		{
		super(context);
		mInflater = getLayoutInflater();
		this.custID = custID;
		this.okListener = okListener;
		}

	/**
	 * The window title is hidden in onCreate, so the text is also put into the layout's tvTitle.
	 * findViewById returns null before setContentView, hence the null check. The scrolling
	 * movement lets a long two-line title scroll.
	 */
	@Override
	public void setTitle(CharSequence title)
		{
		super.setTitle(title);
		TextView tvTitle = (TextView)this.findViewById(R.id.tvTitle);
		if (tvTitle != null)
			{
			tvTitle.setText(title);
			tvTitle.setMovementMethod(ScrollingMovementMethod.getInstance());
			}
		}

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		// This must be requested before setContentView, or the call fails.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.custdetail);
		((Button)findViewById(R.id.btnOK)).setOnClickListener(onOK);

		// The assignment inside the condition records the new-customer state. A new customer keeps
		// the blank OFirma created in the field initializer.
		if (bNewCust = !GM.isGuidValid(custID))	// Novy zakaznik
			this.setTitle(getContext().getString(R.string.titleNewCust));
		else // Editace existujiciho
			{
			try	// Nacteni zaznamu
				{
				data.load(custID);
				// A load that yields an invalid record closes the dialog. The return stops the UI
				// from being built over empty data.
				if (!data.isValid())
					{
					GM.ShowError(this.getContext(), "Internal ERROR: detail required for unknown customer!");
					this.cancel();
					return;
					}
				}
			catch (Exception e)
				{
				GM.ShowError(this.getContext(), e, R.string.errCustLoad);
				this.cancel();
				return;
				}
			// The title shows the business name on the first line and the billing name on the
			// second.
			this.setTitle(String.format("%s\n%s", data.obchNazev, data.faktNazev));
			}

		// Pridani synchronizacniho jmena
		etName = (EditText)findViewById(R.id.etName);
		etName.setText(data.nazev);
		// The watcher is attached after setText, so filling in the loaded name does not count as a
		// modification.
		etName.addTextChangedListener(new TextWatcher()
			{
			public void afterTextChanged(Editable s)
				{
				}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

			public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				bModified = true;
				}
			});

		// === TabHost ==============================================================================
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabContent = (FrameLayout)findViewById(android.R.id.tabcontent);

		// Minimalni sirka obsahu je dany kus sirky displeje
		{
		// The content gets a minimum of 45% of the screen width, for example 360 px on an 800 px
		// display. A computed value of zero is not applied.
		int w = Resources.getSystem().getDisplayMetrics().widthPixels;
		int wmax = (int)(w*0.450);
		if (wmax > 0)
			tabContent.setMinimumWidth(wmax);
		}

		// setup must come before addTab because this TabHost was found by findViewById rather than
		// provided by a TabActivity.
		tabHost.setup();
		// The tab order matters: onTabChanged treats index 0 as business, 1 as billing and 2 as
		// branch. Every tab uses the same empty tag.
		tabHost.addTab(tabHost.newTabSpec("").setContent(R.id.tabObch).setIndicator(getContext().getString(R.string.labelAddrObch)));
		tabHost.addTab(tabHost.newTabSpec("").setContent(R.id.tabFakt).setIndicator(getContext().getString(R.string.labelAddrFakt)));
		tabHost.addTab(tabHost.newTabSpec("").setContent(R.id.tabProv).setIndicator(getContext().getString(R.string.labelAddrProv)));
		tabHost.addTab(tabHost.newTabSpec("").setContent(R.id.tabOsoby).setIndicator(getContext().getString(R.string.labelAddrOsoby)));
		tabHost.addTab(tabHost.newTabSpec("").setContent(R.id.tabNote).setIndicator(getContext().getString(R.string.labelNote)));
		tabHost.setOnTabChangedListener(onTabChanged);

		// Obchodni adresa
		TableLayout tl = (TableLayout)findViewById(R.id.tabObchTable);
		// createTableRow gives each value view the label resource as its id, and setValue and
		// onDataClick find fields by that id within a table. Label 0 produces an empty separator
		// row.
		tl.addView(createTableRow(R.string.labelName, data.obchNazev));
		tl.addView(createTableRow(R.string.labelStreet, data.obchUlice != null ? data.obchUlice : ""));
		tl.addView(createTableRow(R.string.labelCity, data.obchMisto != null ? data.obchMisto : ""));
		tl.addView(createTableRow(R.string.labelZip, data.obchPsc != null ? data.obchPsc : ""));
		tl.addView(createTableRow(R.string.labelStateCode, data.obchStatKod != null ? data.obchStatKod : ""));
		tl.addView(createTableRow(0, ""));
		tl.addView(createTableRow(R.string.labelTel, data.telCislo != null ? data.telCislo : ""));
		tl.addView(createTableRow(R.string.labelEmail, data.email != null ? data.email : ""));
		tl.addView(createTableRow(R.string.labelHOsoba, data.hlavniOsobaNazev != null ? data.hlavniOsobaNazev : ""));
		tl.addView(createTableRow(R.string.labelFunkce, data.hlavniOsobaFunkce != null ? data.hlavniOsobaFunkce : ""));
		tl.addView(createTableRow(0, ""));
		tl.addView(createTableRow(R.string.labelICO, data.ICO != null ? data.ICO : ""));
		tl.addView(createTableRow(R.string.labelDIC, data.DIC != null ? data.DIC : ""));

		// Fakturacni adresa
		tl = (TableLayout)findViewById(R.id.tabFaktTable);
		tl.addView(createTableRow(R.string.labelName, data.faktNazev != null ? data.faktNazev : ""));
		tl.addView(createTableRow(R.string.labelStreet, data.faktUlice != null ? data.faktUlice : ""));
		tl.addView(createTableRow(R.string.labelCity, data.faktMisto != null ? data.faktMisto : ""));
		tl.addView(createTableRow(R.string.labelZip, data.faktPsc != null ? data.faktPsc : ""));
		tl.addView(createTableRow(R.string.labelStateCode, data.faktStatKod != null ? data.faktStatKod : ""));

		// Provozovna/sklad
		tl = (TableLayout)findViewById(R.id.tabProvTable);
		tl.addView(createTableRow(R.string.labelName, data.provNazev != null ? data.provNazev : ""));
		tl.addView(createTableRow(R.string.labelStreet, data.provUlice != null ? data.provUlice : ""));
		tl.addView(createTableRow(R.string.labelCity, data.provMisto != null ? data.provMisto : ""));
		tl.addView(createTableRow(R.string.labelZip, data.provPsc != null ? data.provPsc : ""));
		tl.addView(createTableRow(R.string.labelStateCode, data.provStatKod != null ? data.provStatKod : ""));

		// Osoby
		listOsoby = (HeaderList)findViewById(R.id.listOsoby);
		// Sorting is disabled, so the list order stays the insertion order kept by onEditOsoba.
		listOsoby.noSort = true;			// Nelze menit poradi
		ColumnMapping cName, cFunkce, cTel, cEmail;
		// Each mapping's displayNameId is the key onGetValue switches on to choose a contact
		// field.
		listOsoby.availColumns.add(cName = new ColumnMapping("", 0, R.string.labelName));
		listOsoby.availColumns.add(cFunkce = new ColumnMapping("", 0, R.string.labelFunkce));
		listOsoby.availColumns.add(cTel = new ColumnMapping("", 0, R.string.labelTel));
		listOsoby.availColumns.add(cEmail = new ColumnMapping("", 0, R.string.labelEmail));
		listOsoby.availColumns.add(new ColumnMapping("", 0, R.string.labelForname));
		listOsoby.availColumns.add(new ColumnMapping("", 0, R.string.labelSurname));
		listOsoby.availColumns.add(new ColumnMapping("", 0, R.string.labelAddr));
		listOsoby.availColumns.add(new ColumnMapping("", 0, R.string.labelStreet));
		listOsoby.availColumns.add(new ColumnMapping("", 0, R.string.labelCity));
		listOsoby.availColumns.add(new ColumnMapping("", 0, R.string.labelZip));
		listOsoby.availColumns.add(new ColumnMapping("", 0, R.string.labelStateCode));
		// There are two default columns, each with a nested row: name above function, and phone
		// above e-mail.
		listOsoby.defaultColumns.add(new Column(cName, -2, 3, 20, 0
			, new Row(new Column(cFunkce, 130, 3, 16, 0))
			));
		listOsoby.defaultColumns.add(new Column(cTel, 130, 5, 16, 0
			, new Row(new Column(cEmail, 130, 5, 16, 0))
			));
		// This dialog is passed in, and it implements OnHeaderListGetValueListener through
		// onGetValue.
		listOsoby.init(this);
		listOsoby.setData(data.arrOsoba);
		listOsoby.getListView().setOnItemClickListener(this);
		// Dialog implements View.OnCreateContextMenuListener, so onCreateContextMenu below builds
		// the list's long-press menu.
		listOsoby.getListView().setOnCreateContextMenuListener(this);
		((Button)findViewById(R.id.btnAddOsoba)).setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
				{
				// Position -1 tells onEditOsoba to create a new contact.
				onEditOsoba(-1);
				}
			});

		// Poznamka
		etNote = (EditText)findViewById(R.id.tabNote);
		etNote.setText(data.poznamka);
		etNote.addTextChangedListener(new TextWatcher()
			{
			public void afterTextChanged(Editable s)
				{
				}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

			public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				bModified = true;
				}
			});

		// The remembered tab is dropped for a new customer, or when it is out of range or its tab
		// indicator is GONE.
		if (bNewCust || lastTab < 0 || lastTab >= tabHost.getTabWidget().getTabCount() || tabHost.getTabWidget().getChildAt(lastTab).getVisibility() == View.GONE)
			lastTab = 0;
		tabHost.setCurrentTab(lastTab);
		}

	/**
	 * The clicked position is passed on directly as an index into data.arrOsoba, and onEditOsoba
	 * checks its range.
	 */
	public void onItemClick(AdapterView<?> l, View v, int position, long id)
		{
		try
			{
			if (l != null)
				{
				if (l instanceof ListView)
					onEditOsoba(position);
				}
			}
		catch (Exception e)
			{
			GM.ShowError(DlgCustDetail.this.getContext(), e, R.string.errDataRead);
			}
		}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
		super.onCreateContextMenu(menu, v, menuInfo);
		// This menu supplies the Add, Edit and Delete items handled in onMenuItemSelected.
		new MenuInflater(getContext()).inflate(R.menu.list, menu);
		}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
		{
		// The menu info is cast before the switch, although only Edit and Delete read its
		// position.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId())
			{
			case R.id.mnuAdd:
				onEditOsoba(-1);
				break;

			case R.id.mnuEdit:
				if (info.position >= 0 && info.position < data.arrOsoba.size())
					onEditOsoba(info.position);
				break;

			case R.id.mnuDelete:
				if (info.position >= 0 && info.position < data.arrOsoba.size())
					{
					OFirmaOsoba o = data.arrOsoba.get(info.position);
					// A valid contact is kept in arrOsobaDeleted with its deleted flag set. A
					// contact that is not valid is only removed from the list and does not by
					// itself set bModified.
					if (o.isValid())
						{
						o.deleted = true;
						data.arrOsobaDeleted.add(o);
						bModified = true;
						}
					data.arrOsoba.remove(info.position);
					((HeaderListArrayAdapter)listOsoby.getListView().getAdapter()).notifyDataSetChanged();
					// The adapter is notified and the views are invalidated so that the removed
					// row disappears.
					listOsoby.getListView().invalidateViews();
					}
				break;

			default:
				return super.onContextItemSelected(item);
			}

		return true;
		}

	/**
	 * It maps the column's displayNameId to the matching OFirmaOsoba field. It returns null for
	 * any other data object or for an unmapped column.
	 */
	public String onGetValue(TextView view, Object data, ColumnMapping column)
		{
		if (data instanceof OFirmaOsoba)
			{
			switch (column.displayNameId)
				{
				case R.string.labelName:		return ((OFirmaOsoba)data).nazev;
				case R.string.labelSurname:		return ((OFirmaOsoba)data).prijmeni;
				case R.string.labelForname:		return ((OFirmaOsoba)data).jmeno;
				case R.string.labelFunkce:		return ((OFirmaOsoba)data).funkce.nazev;
				case R.string.labelTel:			return ((OFirmaOsoba)data).tel1Cislo;
				case R.string.labelEmail:		return ((OFirmaOsoba)data).email;
				case R.string.labelAddr:		return ((OFirmaOsoba)data).adresaNazev;
				case R.string.labelStreet:		return ((OFirmaOsoba)data).adresaUlice;
				case R.string.labelCity:		return ((OFirmaOsoba)data).adresaMisto;
				case R.string.labelZip:			return ((OFirmaOsoba)data).adresaPsc;
				case R.string.labelStateCode:	return ((OFirmaOsoba)data).adresaStatKod;
				}
			}
		return null;
		}

	/**
	 * The reused editor is either reset or created fresh. A position inside the list copies that
	 * contact into the editor, and any other position leaves it blank for a new contact.
	 */
	private void onEditOsoba(final int position)
		{
		if (dlgOsoba == null)
			dlgOsoba = new DlgOsoba(getContext(), null);
		else
			dlgOsoba.data.reset();

		if (position >= 0 && position < data.arrOsoba.size())
			dlgOsoba.data.copyFrom(data.arrOsoba.get(position));

		// The listener is replaced on every call so that it captures this call's position.
		dlgOsoba.okListener = new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface arg0, int whichButton)
				{
				OFirmaOsoba newO = new OFirmaOsoba(((DlgOsoba)arg0).data);
				if (position < 0 || position >= data.arrOsoba.size())	// Nova
					{
					// A new contact is inserted before the first entry whose name compares
					// greater, ignoring case. For example, adding "bara" to [Adam, Karel] gives
					// idx 1 and [Adam, bara, Karel]. If no entry is greater, the contact is
					// appended, so equal names go after existing ones.
					int idx = -1;
					for (int i = 0; i < data.arrOsoba.size(); i++)
						{
						if (data.arrOsoba.get(i).nazev.compareToIgnoreCase(newO.nazev) > 0)
							{
							idx = i;
							break;
							}
						}
					if (idx >= 0)
						data.arrOsoba.add(idx, newO);
					else
						data.arrOsoba.add(newO);
					}
				else
					{
					OFirmaOsoba existingO = data.arrOsoba.get(position);
					// An edit that changes nothing returns before bModified is set.
					if (existingO.equalsContent(newO))
						return;
					existingO.copyFrom(newO);
					}
				bModified = true;
				((HeaderListArrayAdapter)listOsoby.getListView().getAdapter()).notifyDataSetChanged();
				listOsoby.getListView().invalidateViews();
				}
			};
		dlgOsoba.show();
		}

	/**
	 * It records the tab for lastTab and widens or heightens the content's minimum size. For
	 * example, if one tab was 400 px tall and the next is 300 px, the minimum stays 400 px.
	 */
	private TabHost.OnTabChangeListener onTabChanged = new TabHost.OnTabChangeListener()
		{
		public void onTabChanged(String tabId)
			{
			lastTab = tabHost.getCurrentTab();
			
			// Nastaveni min. rozmeru TabContent...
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
			
			// Pokud nemame adresu provozovny/fakturace, tak ji dame stejnou jako obchodni
			if (bNewCust)
				switch (lastTab)
					{
					case 0: // Obch. adresa
						if (TextUtils.isEmpty(data.obchNazev)) setValue(R.id.tabObchTable, R.string.labelName, data.obchNazev);
						if ( TextUtils.isEmpty(data.obchUlice) && TextUtils.isEmpty(data.obchMisto) && TextUtils.isEmpty(data.obchPsc))
							{
							setValue(R.id.tabObchTable, R.string.labelStreet, data.obchUlice);
							setValue(R.id.tabObchTable, R.string.labelCity, data.obchMisto);
							setValue(R.id.tabObchTable, R.string.labelZip, data.obchPsc);
							setValue(R.id.tabObchTable, R.string.labelStateCode, data.obchStatKod);
							}
						break;
		
					case 1: // Fakt. adresa
						if (TextUtils.isEmpty(data.faktNazev)) setValue(R.id.tabFaktTable, R.string.labelName, data.obchNazev);
						if ( TextUtils.isEmpty(data.faktUlice) && TextUtils.isEmpty(data.faktMisto) && TextUtils.isEmpty(data.faktPsc))
							{
							setValue(R.id.tabFaktTable, R.string.labelStreet, data.obchUlice);
							setValue(R.id.tabFaktTable, R.string.labelCity, data.obchMisto);
							setValue(R.id.tabFaktTable, R.string.labelZip, data.obchPsc);
							setValue(R.id.tabFaktTable, R.string.labelStateCode, data.obchStatKod);
							}
						break;
		
					case 2: // Prov. adresa
						if ( TextUtils.isEmpty(data.provNazev)) setValue(R.id.tabProvTable, R.string.labelName, data.obchNazev);
						if (TextUtils.isEmpty(data.provUlice) && TextUtils.isEmpty(data.provMisto) && TextUtils.isEmpty(data.provPsc))
							{
							setValue(R.id.tabProvTable, R.string.labelStreet, data.obchUlice);
							setValue(R.id.tabProvTable, R.string.labelCity, data.obchMisto);
							setValue(R.id.tabProvTable, R.string.labelZip, data.obchPsc);
							setValue(R.id.tabProvTable, R.string.labelStateCode, data.obchStatKod);
							}
						break;
					}
			}
		};

	/**
	 * An unmodified dialog closes without saving. Otherwise the addresses are completed, the sync
	 * name is checked, the note is read and the staged save begins.
	 */
	private View.OnClickListener onOK = new View.OnClickListener()
		{
		public void onClick(View v)
			{
			if (!bModified)
				{
				dismiss();
				return;
				}

			// Pokud nemame zadane resp. nevyplnene hodnoty fakturacni a t.s..., tak je dame na zaklade jiz zadanych
			if (bNewCust)
				{
				// If the business address is entirely empty, the billing address fills it.
				// Otherwise empty billing fields are filled from the business address. The state
				// code is not copied in this step.
				if ( TextUtils.isEmpty(data.obchNazev) && TextUtils.isEmpty(data.obchUlice) && TextUtils.isEmpty(data.obchMisto) && TextUtils.isEmpty(data.obchPsc))
					{
					setValue(R.id.tabObchTable, R.string.labelName, data.faktNazev);
					setValue(R.id.tabObchTable, R.string.labelStreet, data.faktUlice);
					setValue(R.id.tabObchTable, R.string.labelCity, data.faktMisto);
					setValue(R.id.tabObchTable, R.string.labelZip, data.faktPsc);
					}
				else
					{
					if (TextUtils.isEmpty(data.faktNazev)) setValue(R.id.tabFaktTable, R.string.labelName, data.obchNazev);
					if (TextUtils.isEmpty(data.faktUlice) && TextUtils.isEmpty(data.faktMisto) && TextUtils.isEmpty(data.faktPsc))
						{
						setValue(R.id.tabFaktTable, R.string.labelStreet, data.obchUlice);
						setValue(R.id.tabFaktTable, R.string.labelCity, data.obchMisto);
						setValue(R.id.tabFaktTable, R.string.labelZip, data.obchPsc);
						}
					}
				}

			// Overeni vyplneni synchronizacniho jmena
			data.nazev = etName.getText().toString();
			// A missing sync name shows an error and leaves the dialog open for correction.
			if (TextUtils.isEmpty(data.nazev))
				{
				GM.ShowError(getContext(), R.string.errEnterName);
				return;
				}
			// An empty business name falls back to the sync name. Through setValue this also
			// updates the title.
			if (TextUtils.isEmpty(data.obchNazev))
				setValue(R.id.tabObchTable, R.string.labelName, data.nazev);

			// Poznamka
			data.poznamka = etNote.getText().toString();

			// Ulozeni + zatvor
			onFinishAsynch(1);
			}
		};

	/**
	 * The grandparent of the clicked value view is taken to be the TableLayout. Its id picks the
	 * address block, and the view's own id, which is the label resource, picks the field.
	 */
	private View.OnClickListener onDataClick = new View.OnClickListener()
		{
		public void onClick(View v)
			{
			DlgCustDetail.this.editValue(((View)v.getParent().getParent()).getId(), v.getId());
			}
		};

	private AresResultListener onAresResult = new AresResultListener()
		{
		// This callback receives the result of the TaskAres lookup started in onAresClick.
		public void onResult(boolean success, OFirma aresResult)
			{
			// A successful lookup overwrites all three addresses and the ICO and DIC with its
			// result. Through setValue, fields that are equal apart from case stay unchanged.
			if (!success) return;
			setValue(R.id.tabObchTable, R.string.labelName, aresResult.obchNazev);
			setValue(R.id.tabObchTable, R.string.labelStreet, aresResult.obchUlice);
			setValue(R.id.tabObchTable, R.string.labelCity, aresResult.obchMisto);
			setValue(R.id.tabObchTable, R.string.labelZip, aresResult.obchPsc);
			setValue(R.id.tabObchTable, R.string.labelStateCode, aresResult.obchStatKod);
			setValue(R.id.tabObchTable, R.string.labelICO, aresResult.ICO);
			setValue(R.id.tabObchTable, R.string.labelDIC, aresResult.DIC);

			setValue(R.id.tabFaktTable, R.string.labelName, aresResult.faktNazev);
			setValue(R.id.tabFaktTable, R.string.labelStreet, aresResult.faktUlice);
			setValue(R.id.tabFaktTable, R.string.labelCity, aresResult.faktMisto);
			setValue(R.id.tabFaktTable, R.string.labelZip, aresResult.faktPsc);
			setValue(R.id.tabFaktTable, R.string.labelStateCode, aresResult.faktStatKod);

			setValue(R.id.tabProvTable, R.string.labelName, aresResult.provNazev);
			setValue(R.id.tabProvTable, R.string.labelStreet, aresResult.provUlice);
			setValue(R.id.tabProvTable, R.string.labelCity, aresResult.provMisto);
			setValue(R.id.tabProvTable, R.string.labelZip, aresResult.provPsc);
			setValue(R.id.tabProvTable, R.string.labelStateCode, aresResult.provStatKod);
			}
		};

	/**
	 * It inflates one label/value row without a parent. The caller adds the row to its table.
	 */
	protected View createTableRow(int labelId, String value)
		{
		View v = mInflater.inflate(R.layout.rowtable, null);

		String label = "";
		if (labelId != 0 )	// Prazdny radek oddelovace nema label
			label = getContext().getString(labelId);
		((TextView)v.findViewById(R.id.tvLabel)).setText(label);

		TextView tv = ((TextView)v.findViewById(R.id.tvValue));
		tv.setText(!TextUtils.isEmpty(value) ? value : " "); // Prazdnou hodnotu nahradit mezerou
		// This id is the lookup key for setValue and onDataClick. Both separator rows in the
		// business table get id 0, but neither is clickable.
		tv.setId(labelId);

		// Editace kliknutim (krome hlavni osoby a funkce)
		if (labelId != 0 && labelId != R.string.labelHOsoba && labelId != R.string.labelFunkce)
			tv.setOnClickListener(onDataClick);

		return v;
		}

	// Kroky ulozeni: 1 = kontrola ICO, 2 = potvrzeni, 3 = ulozeni
	private void onFinishAsynch(int stage)
		{
		// Stage 1 falls through to stage 2 when there is no ICO. The duplicate warning's Yes jumps
		// straight to stage 3, skipping the general confirmation. Declining at any question leaves
		// the dialog open and unsaved.
		switch (stage)
			{
			case 1: // Kontrola ICO ci uz neni dvojite
				if (!TextUtils.isEmpty(data.ICO))
					{
					Cursor cur = null;
					try
						{
						// A valid, already-stored record is excluded by id so that it does not
						// match itself. A new record checks every row.
						if (data.isValid())
							cur = DBase.db.rawQuery("SELECT * FROM Firma WHERE ICO=? AND ID <> ?", new String[] { data.ICO, data.id });
						else
							cur = DBase.db.rawQuery("SELECT * FROM Firma WHERE ICO=?", new String[] { data.ICO });
						// Only the first matching company is shown, identified by its branch name
						// and address.
						if (cur.moveToFirst())
							{
							OFirma cust = new OFirma(cur);
							String msg = String.format("%s\n%s\n\n%s\n%s\n%s %s"
								, getContext().getString(R.string.msgICOexist)
								, getContext().getString(R.string.confirmContinueAnyway)
								, cust.provNazev, cust.provUlice, cust.provPsc, cust.provMisto
								);
							GM.ShowQuestion(getContext(), msg, new DialogInterface.OnClickListener()
								{
								public void onClick(DialogInterface arg0, int arg1)
									{
									onFinishAsynch(3);
									}
								}, null);
							}
						else
							onFinishAsynch(2);
						}
					catch (Exception e)
						{
						// A query failure reports an error and stops the save, and the dialog
						// stays open.
						GM.ShowError(getContext(), R.string.errDbRead);
						}
					finally
						{
						// The cursor is closed in every case, and any error while closing is
						// ignored.
						try {if (cur != null && !cur.isClosed()) cur.close();} catch (Exception e) {}
						}
					break;
					}
				// Bez ICO rovnou k potvrzeni

			case 2:
				GM.ShowQuestion(getContext(), R.string.msgConfirm, new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface arg0, int arg1)
						{
						onFinishAsynch(3);
						}
					}, null);
				break;

			case 3:
				try
					{
					// The flag is set before save. If save throws, the error is shown, the flag
					// stays set and the dialog remains open.
					data.newOrEdited = true;
					data.save();
					}
				catch (Exception e)
					{
					GM.ShowError(DlgCustDetail.this.getContext(), R.string.errDbSave);
					return;
					}
				// The dialog is dismissed before the listener runs, and the listener receives
				// data.id as it stands after save.
				this.dismiss();
				if (okListener != null)
					okListener.onOK(data.id);
				break;
			}
		}

	/**
	 * With no changes Back cancels at once. Otherwise cancelling only happens after the user
	 * confirms.
	 */
	@Override
	public void onBackPressed()
		{
		if (!bModified)
			this.cancel();
		else // Dotaz, zda chce zavrit bez ulozeni...
			GM.ShowQuestion(getContext(), R.string.msgCancel, new DialogInterface.OnClickListener()
				{
				public void onClick(DialogInterface arg0, int arg1)
					{
					DlgCustDetail.this.cancel();
					}
				}, null);
		}

	/** Nacteni detailu firmy z Aresu podle zadaneho ICO. */
	private void onAresClick(String ico)
		{
		// Ulozeni ICO
		setValue(R.id.tabObchTable, R.string.labelICO, ico);

		// Kontrola pripojeni k siti
		try
			{
			// The ICO has already been stored above, so it is kept even when the lookup below does
			// not run.
			ConnectivityManager connManager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
			if (activeNetInfo == null || !activeNetInfo.isConnected())
				{
				GM.ShowError(getContext(), R.string.errNetworkNotAvailable);
				return;
				}
			}
		catch (Exception e)
			{
			GM.ShowError(getContext(), e, R.string.errCheckNetAvail);
			return;
			}

		// Spusteni ulohy ARES
		TaskAres taskAres = new TaskAres(getContext(), ico, onAresResult);
		taskAres.execute();
		}

	/**
	 * It opens a single-line editor prefilled with the field's current value from getValue. OK
	 * validates the value and stores it through setValue.
	 */
	private void editValue(final int tableId, final int labelId)
		{
		final EditText etNewValue = new EditText(getContext());
		etNewValue.setText(getValue(tableId, labelId));
		etNewValue.setSelectAllOnFocus(true);
		etNewValue.setMaxLines(1);

		// The length limits are: state code 2, zip 10, street and city 100, ICO/ICDPH/DIC 20, and
		// everything else 50.
		int maxLength = 20;
		switch (labelId)
			{
			case R.string.labelStateCode:
				maxLength = 2;
				break;
					
			case R.string.labelZip:
				maxLength = 10;
				break;

			case R.string.labelStreet:
				maxLength = 100;
				break;

			case R.string.labelICO:
			case R.string.labelICDPH:
			case R.string.labelDIC:
				break;
			
			case R.string.labelCity:
				maxLength = 100;
				break;

			default:
				maxLength = 50;
				break;
			}
		etNewValue.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		
		// ICO and phone use the phone keypad.
		if (labelId == R.string.labelICO || labelId == R.string.labelTel)
			etNewValue.setInputType(InputType.TYPE_CLASS_PHONE);
		else
			etNewValue.setInputType(InputType.TYPE_CLASS_TEXT);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getContext().getString(labelId))
			.setIcon(R.drawable.ic_dialog_edit)
			.setCancelable(true)
			.setView(etNewValue)
			.setPositiveButton(R.string.labelOk, null)
			.setNegativeButton(R.string.labelCancel, null)
			;
		// The neutral button is an ARES lookup for ICO (except when the UI language is "sk"), a
		// call for phone, and a send for e-mail.
		if (labelId == R.string.labelICO && !"sk".equalsIgnoreCase(getContext().getResources().getConfiguration().locale.getLanguage()))
			builder.setNeutralButton("ARES...", null);		// Pouze ICO lze vyhledat v Aresu
		else if (labelId == R.string.labelTel)
			builder.setNeutralButton(R.string.labelCall, null);
		else if (labelId == R.string.labelEmail)
			builder.setNeutralButton(R.string.labelSend, null);
		// The buttons were given null listeners, and real ones are attached after show because
		// getButton returns null until then. A listener set this way does not close the dialog
		// automatically, which lets invalid input keep the editor open.
		final AlertDialog dlg = builder.create();
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);			
		dlg.show();

		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
				{
				// An ICO, e-mail or phone number that fails validation asks whether to continue.
				// Yes stores the value and closes the editor, and No keeps it open.
				if (labelId == R.string.labelICO && !OFirma.checkICO(etNewValue.getText().toString())) // Kontrola spravnosti ICO
					{
					String msg = String.format("%s\n%s", getContext().getString(R.string.errICO), getContext().getString(R.string.confirmContinueAnyway));
					GM.ShowQuestion(getContext(), msg, new DialogInterface.OnClickListener()
						{
						public void onClick(DialogInterface arg0, int arg1)
							{
							setValue(tableId, labelId, etNewValue.getText().toString());
							dlg.dismiss();
							}
						}, null);
					}
				else if (labelId == R.string.labelEmail && !OFirma.checkEmail(etNewValue.getText().toString())) // Kontrola spravnosti EMail
					{
					String msg = String.format("%s\n%s", getContext().getString(R.string.errEmail), getContext().getString(R.string.confirmContinueAnyway));
					GM.ShowQuestion(getContext(), msg, new DialogInterface.OnClickListener()
						{
						public void onClick(DialogInterface arg0, int arg1)
							{
							setValue(tableId, labelId, etNewValue.getText().toString());
							dlg.dismiss();
							}
						}, null);
					}
				else if (labelId == R.string.labelTel && !OFirma.checkTel(etNewValue.getText().toString())) // Kontrola spravnosti telefoniho cisla
					{
					String msg = String.format("%s\n%s", getContext().getString(R.string.errTel), getContext().getString(R.string.confirmContinueAnyway));
					GM.ShowQuestion(getContext(), msg, new DialogInterface.OnClickListener()
						{
						public void onClick(DialogInterface arg0, int arg1)
							{
							setValue(tableId, labelId, etNewValue.getText().toString());
							dlg.dismiss();
							}
						}, null);
					}
				else
					{
					setValue(tableId, labelId, etNewValue.getText().toString());
					dlg.dismiss();
					}
				}
			});

		// The neutral action first requires a non-empty value, hides the keyboard, and then calls,
		// sends or looks up the value.
		if (labelId == R.string.labelICO || labelId == R.string.labelTel || labelId == R.string.labelEmail)
			dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
				{
				public void onClick(View v)
					{
					// Overit, zda je co vyplneno...
					String value = etNewValue.getText().toString();
					if (TextUtils.isEmpty(value))
						{
						GM.ShowInfo(getContext(), String.format("%s %s!", getContext().getString(R.string.errEnter), getContext().getString(labelId)));
						return;
						}

					// Skryt SIP klavesnici
					((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);

					// Zavolat, odeslat EMail nebo hledat v Aresu...
					switch (labelId)
						{
						case R.string.labelTel:		// Zavolat telefonni cislo
							try
								{
								// ACTION_CALL dials directly rather than opening the dialer. A
								// failure to start it is shown as an error.
								Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + value)); 
								getContext().startActivity(callIntent);
								}
							catch (Exception e)
								{
								GM.ShowError(getContext(), e, R.string.errRunCommand);
								}
							break;
		
						case R.string.labelEmail:	// Odeslat mail
							try
								{
								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								// This MIME type targets e-mail clients, and the value becomes the
								// single recipient.
								sendIntent.setType("message/rfc822");
								sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { value });
								getContext().startActivity(sendIntent);
								}
							catch (Exception e)
								{
								GM.ShowError(getContext(), e, R.string.errRunCommand);
								}
							break;
						
						case R.string.labelICO:
							// A valid ICO closes the editor and starts the lookup. An invalid one
							// asks first. In both cases onAresClick, not the OK path, stores the
							// ICO.
							if (OFirma.checkICO(value)) // Kontrola spravnosti ICO
								{
								dlg.dismiss();
								onAresClick(value);
								}
							else
								{
								String msg = String.format("%s\n%s", getContext().getString(R.string.errICO), getContext().getString(R.string.confirmContinueAnyway));
								GM.ShowQuestion(getContext(), msg, new DialogInterface.OnClickListener()
									{
									public void onClick(DialogInterface arg0, int arg1)
										{
										dlg.dismiss();
										onAresClick(etNewValue.getText().toString());
										}
									}, null);
								}
							break;
						}
					}
				});
		}

	/**
	 * It returns the data field for a table and label pair, or "" for an unknown pair. A null
	 * field is returned as null.
	 */
	private String getValue(int tableId, int labelId)
		{
		String value = "";
		switch (tableId)
			{
			case R.id.tabObchTable:	// Obchodni
				switch (labelId)
					{
					case R.string.labelName:			value = data.obchNazev; break;
					case R.string.labelStreet:			value = data.obchUlice; break;
					case R.string.labelCity:			value = data.obchMisto; break;
					case R.string.labelZip:				value = data.obchPsc; break;
					case R.string.labelStateCode:		value = data.obchStatKod; break;
					case R.string.labelTel:				value = data.telCislo; break;
					case R.string.labelEmail:			value = data.email; break;
					case R.string.labelICO:				value = data.ICO; break;
					case R.string.labelICDPH:			value = data.ICDPH; break;
					case R.string.labelDIC:				value = data.DIC; break;
					}
				break;
				
			case R.id.tabFaktTable: // Fakturacni
				switch (labelId)
					{
					case R.string.labelName:			value = data.faktNazev; break;
					case R.string.labelStreet:			value = data.faktUlice; break;
					case R.string.labelCity:			value = data.faktMisto; break;
					case R.string.labelZip:				value = data.faktPsc; break;
					case R.string.labelStateCode:		value = data.faktStatKod; break;
					}
				break;
				
			case R.id.tabProvTable: // Provozovna
				switch (labelId)
					{
					case R.string.labelName:			value = data.provNazev; break;
					case R.string.labelStreet:			value = data.provUlice; break;
					case R.string.labelCity:			value = data.provMisto; break;
					case R.string.labelZip:				value = data.provPsc; break;
					case R.string.labelStateCode:		value = data.provStatKod; break;
					}
			}

		return value;
		}

	/**
	 * An unchanged value returns early, and so does an unknown table or label, both without
	 * setting bModified. Otherwise it writes the field, marks the record modified and updates the
	 * row's text.
	 */
	private void setValue(int tableId, int labelId, String value)
		{
		// Pokud se hodnota nezmenila, nic nedelat
		if (value != null)
			{
			String vPrev = getValue(tableId, labelId);
			// A null value skips this check and is always written.
			if (value.equals(vPrev)) return;
			}

		switch (tableId)
			{
			case R.id.tabObchTable:	// Obchodni
				switch (labelId)
					{
					case R.string.labelName:
						data.obchNazev = value;
						// Both names are in the title, so changing either one rebuilds it.
						this.setTitle(String.format("%s\n%s", data.obchNazev, data.faktNazev));
						// An empty sync name is filled from the business name, and its watcher
						// sets bModified.
						if (TextUtils.isEmpty(etName.getText().toString()))
							etName.setText(data.obchNazev);
						break;

					case R.string.labelStreet:			data.obchUlice = value; break;
					case R.string.labelCity:			data.obchMisto = value; break;
					case R.string.labelZip:				data.obchPsc = value; break;
					case R.string.labelStateCode:		data.obchStatKod = value; break;
					case R.string.labelTel:				data.telCislo = value; break;
					case R.string.labelEmail:			data.email = value; break;
					case R.string.labelICO:				data.ICO = value; break;
					case R.string.labelICDPH:			data.ICDPH = value; break;
					case R.string.labelDIC:				data.DIC = value; break;
					default:
						return; 
					}
				break;
				
			case R.id.tabFaktTable: // Fakturacni
				switch (labelId)
					{
					case R.string.labelName:
						data.faktNazev = value;
						this.setTitle(String.format("%s\n%s", data.obchNazev, data.faktNazev));
						break;

					case R.string.labelStreet:			data.faktUlice = value; break;
					case R.string.labelCity:			data.faktMisto = value; break;
					case R.string.labelZip:				data.faktPsc = value; break;
					case R.string.labelStateCode:		data.faktStatKod = value; break;
					default:
						return; 
					}
				break;
				
			case R.id.tabProvTable: // Provozovna
				switch (labelId)
					{
					case R.string.labelName:			data.provNazev = value; break;
					case R.string.labelStreet:			data.provUlice = value; break;
					case R.string.labelCity:			data.provMisto = value; break;
					case R.string.labelZip:				data.provPsc = value; break;
					case R.string.labelStateCode:		data.provStatKod = value; break;
					default:
						return; 
					}
				break;
				
			default: return;
			}
		
		// Zapamatovat, ze doslo ke zmene
		bModified = true;

		// Nastavit hodnotu
		TableLayout tab = (TableLayout)findViewById(tableId);
		TextView view = (TextView)tab.findViewById(labelId);
		if (view != null)
			view.setText(!TextUtils.isEmpty(value) ? value : " ");
		}
	}
