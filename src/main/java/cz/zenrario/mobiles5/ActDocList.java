/*
 * Lists the document headers from the tables Doklad and PoklDoklad that belong to the menu named
 * by the "fromMenu" intent extra, in a HeaderList whose columns the user can set up. onCreate
 * builds the column catalogue and default layout, the date-range controls and a type spinner
 * filled from Menu rows. Every change then funnels into onUpdateData: choosing a spinner entry,
 * toggling the date filter, picking a date, returning OK from an edit screen, a connected upload
 * or a delete. onUpdateData rebuilds one UNION ALL query from the shared state (fromMenuID,
 * dtFrom, dtTo, spinner selection, shown columns), swaps the list cursor and refills the count and
 * price footer. The row context menu routes edit, upload and print by TypDokladu, and onGetColor
 * marks rows whose Uploaded value is set.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class ActDocList extends HeaderActivity implements OnHeaderListUpdateDataListener, OnHeaderListGetColorListener, AdapterView.OnItemClickListener
{
    /**
     * Holds the column catalogue, the default and shown columns, and the cursor that onUpdateData
     * replaces on each reload.
     */
    private HeaderList list = null;

    // controls
    private Spinner spDocType = null;

    /**
     * When checked, each half of the UNION in onUpdateData gets its own DatumVytvoreni range built
     * from dtFrom and dtTo.
     */
    private CheckBox chbDateFilter = null;
    private TextView tvDateFrom = null;
    private TextView tvDateSep = null;
    private TextView tvDateTo = null;

    /**
     * Both start at the moment the activity object is created. They are changed only through the
     * date dialogs in onDateClick and are passed to DBase.dbTime when the query is built.
     */
    private GregorianCalendar dtFrom = new GregorianCalendar();
    private GregorianCalendar dtTo = new GregorianCalendar();

    /**
     * Footer fields are set to "-" before each query and then filled with the row count and the
     * summed prices.
     */
    private TextView tvDocCnt = null;
    private TextView tvNetTotPrice = null;
    private TextView tvTotPrice = null;

    // data
    private String fromMenuID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // The base class has to run first, since setContent and bReadOnly below come from
        // HeaderActivity.
        super.onCreate(savedInstanceState);

        // Without an open database nothing can be listed, so the activity finishes before any view
        // lookup happens.
        if (!DBase.isOpen())
        {
            GM.ShowErrorAndFinish(this, R.string.appFinished);
            return;
        }

        // The caller must pass "fromMenu". Its value decides which Menu rows, and so which
        // documents, appear.
        if (!getIntent().hasExtra("fromMenu"))
        {
            GM.ShowErrorAndFinish(this, "Internal ERROR: menu source not specified!");
            return;
        }
        // The value may be any string. Wherever it is used, the SQL compares ParentMenu to it when
        // GM.isGuidValid accepts it, and uses IS NULL otherwise.
        fromMenuID = getIntent().getStringExtra("fromMenu");

        setContent(R.layout.doclist, R.string.titleDocList);

        list = (HeaderList)findViewById(R.id.hdrList);

        {
            // These mappings are kept in locals so the same instances can go both into
            // availColumns and into the default layout columns further down.
            ColumnMapping cmNumber = new ColumnMapping("Cislo", 0, R.string.labelDocNo);
            ColumnMapping cmVarSym = new ColumnMapping("VariabilniSymbol", 0, R.string.labelVarSym);
            ColumnMapping cmPrjDoc = new ColumnMapping("PrijatyDoklad", 0, R.string.labelSrcDocNo);
            ColumnMapping cmTypeName = new ColumnMapping("TypDokladuNazev", 0, R.string.labelType);
            ColumnMapping cmCreate = new ColumnMapping("DatumVytvoreni", 3, R.string.labelDtCreate);
            ColumnMapping cmTotPrice = new ColumnMapping("CenaCelkem", 2, R.string.labelTotPrice);
            ColumnMapping cmNetPrice = new ColumnMapping("CenaZaklad", 2, R.string.labelNetPrice);
            ColumnMapping cmProvName = new ColumnMapping("ProvNazev", 0, R.string.labelProvName);
            ColumnMapping cmProvStreet = new ColumnMapping("ProvUlice", 0, R.string.labelProvStreet);
            ColumnMapping cmProvCity = new ColumnMapping("ProvMisto", 0, R.string.labelProvCity);

            list.availColumns.add(cmNumber);
            list.availColumns.add(cmVarSym);
            list.availColumns.add(cmPrjDoc);
            // Mappings created inline here can be chosen through the header setup, but they are
            // not part of the default layout.
            list.availColumns.add(new ColumnMapping("DokladNazev", 0, R.string.labelPopis));
            list.availColumns.add(cmTypeName);
            list.availColumns.add(cmCreate);
            list.availColumns.add(cmTotPrice);
            list.availColumns.add(cmNetPrice);
            list.availColumns.add(new ColumnMapping("KodMeny", 0, R.string.labelCurrency));
            list.availColumns.add(new ColumnMapping("CilSkladKod", 0, R.string.labelStockTarget));

            // The base query in onUpdateData does not select these Firma-related columns. When
            // they are shown, the switch on displayNameId there adds them, so a new column here
            // that is not in the base SELECT also needs a case in that switch.
            list.availColumns.add(new ColumnMapping("KodAdresy", 0, R.string.labelCode));
            list.availColumns.add(new ColumnMapping("NazevAdresy", 0, R.string.labelAddrName));
            list.availColumns.add(cmProvName);
            list.availColumns.add(cmProvStreet);
            list.availColumns.add(cmProvCity);
            list.availColumns.add(new ColumnMapping("ProvPsc", 0, R.string.labelProvZip));
            list.availColumns.add(new ColumnMapping("ProvStat", 0, R.string.labelProvState));

            list.availColumns.add(new ColumnMapping("FaktNazev", 0, R.string.labelFaktName));
            list.availColumns.add(new ColumnMapping("FaktMisto", 0, R.string.labelFaktCity));
            list.availColumns.add(new ColumnMapping("FaktUlice", 0, R.string.labelFaktStreet));
            list.availColumns.add(new ColumnMapping("FaktPsc", 0, R.string.labelFaktZip));
            list.availColumns.add(new ColumnMapping("FaktStat", 0, R.string.labelFaktState));

            list.availColumns.add(new ColumnMapping("ObchNazev", 0, R.string.labelObchName));
            list.availColumns.add(new ColumnMapping("ObchMisto", 0, R.string.labelObchCity));
            list.availColumns.add(new ColumnMapping("ObchUlice", 0, R.string.labelObchStreet));
            list.availColumns.add(new ColumnMapping("ObchPsc", 0, R.string.labelObchZip));
            list.availColumns.add(new ColumnMapping("ObchStat", 0, R.string.labelObchState));

            list.availColumns.add(new ColumnMapping("ICO", 0, R.string.labelICO));
            list.availColumns.add(new ColumnMapping("DIC", 0, R.string.labelDIC));

            Row r2;
            // Default layout has three top columns, each with nested rows: Cislo above
            // TypDokladuNazev, DatumVytvoreni above CenaCelkem, and ProvNazev above ProvUlice and
            // ProvMisto.
            list.defaultColumns.add(new Column(cmNumber, -2, 3, 20, 0, new Row[]
                            {
                                r2 = new Row(new Column(cmTypeName, -2, 51, 12, 0))
                            }));
            list.defaultColumns.add(new Column(cmCreate, 95, 5, 20, 0, new Row[]
                            {
                                new Row(new Column(cmTotPrice, 100, 5, 20, 0))
                            }));
            list.defaultColumns.add(new Column(cmProvName, 100, 5, 16, 0, new Row[]
                            {
                                new Row(new Column(cmProvStreet, 100, 5, 12, 0)),
                                new Row(new Column(cmProvCity, 100, 5, 12, 0))
                            }));
        }
        // Runs only after both availColumns and defaultColumns are filled.
        list.init();

        chbDateFilter = (CheckBox)findViewById(R.id.chbDateFilter);
        // The filter starts checked, so the first load is already limited to the dtFrom..dtTo
        // range.
        chbDateFilter.setChecked(true);
        // One listener serves the checkbox and both date labels and tells them apart by view id.
        chbDateFilter.setOnClickListener(onDateClick);

        tvDateFrom = (TextView)findViewById(R.id.tvDateFrom);
        tvDateFrom.setText(GM.formatDate(dtFrom));
        tvDateFrom.setOnClickListener(onDateClick);
        tvDateSep = (TextView)findViewById(R.id.tvDateSep);
        tvDateTo = (TextView)findViewById(R.id.tvDateTo);
        tvDateTo.setText(GM.formatDate(dtTo));
        tvDateTo.setOnClickListener(onDateClick);

        tvDocCnt = (TextView)findViewById(R.id.tvDocCnt);
        tvNetTotPrice = (TextView)findViewById(R.id.tvNetTotPrice);
        tvTotPrice = (TextView)findViewById(R.id.tvTotPrice);

        // When CoApp.zobrazovatCeny is false, the totals are hidden and onUpdateData selects NULL
        // in place of the price columns.
        tvNetTotPrice.setVisibility(CoApp.zobrazovatCeny ? View.VISIBLE : View.GONE);
        tvTotPrice.setVisibility(CoApp.zobrazovatCeny ? View.VISIBLE : View.GONE);
        {
            // The first entry is the filterAll choice. onUpdateData compares the selected value
            // against the same literal to decide whether to add a type condition.
            ArrayList<SpinnerString> docList = new ArrayList<SpinnerString>();
            docList.add(new SpinnerString(getString(R.string.filterAll), "00000000-0000-0000-0000-000000000000"));
            Cursor cur = null;
            try
            {
                // Uses the same TypMenu and ParentMenu condition as the main query in
                // onUpdateData, so the spinner offers only the types that the list can show,
                // ordered by Poradi.
                String sql = String.format("SELECT * FROM Menu WHERE TypMenu = %d AND ParentMenu %s ORDER BY Poradi", 
                                    1, 
                                    GM.isGuidValid(fromMenuID) ? String.format("= '%s'", fromMenuID) : "IS NULL");

                cur = DBase.db.rawQuery(sql, null);
                OMenu oMenu = new OMenu();
                // One OMenu instance is reused. load overwrites its fields for each row, and each
                // SpinnerString is built from nazev and id at that moment.
                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
                {
                    oMenu.load(cur);
                    docList.add(new SpinnerString(oMenu.nazev, oMenu.id));
                }
            }
            catch (Exception e)
            {
                // On a read failure the activity finishes and returns before the spinner is set
                // up, while the finally block still closes the cursor.
                GM.ShowErrorAndFinish(this, e, R.string.errDbRead);
                return;
            }
            finally
            {
                // Errors while closing are swallowed so that they cannot replace the original
                // outcome.
                try { if(cur != null && !cur.isClosed()) cur.close(); } catch(Exception e) {};
            }

            ArrayAdapter<SpinnerString> docListAdapter = new ArrayAdapter<SpinnerString>(this, R.layout.rowspinner, docList);
            docListAdapter.setNotifyOnChange(false);
            docListAdapter.setDropDownViewResource(R.layout.rowspinner);

            spDocType = (Spinner)findViewById(R.id.spDocType);
            // bReadOnly comes from HeaderActivity. A disabled spinner keeps the filterAll entry,
            // so the list then shows all types under the menu.
            spDocType.setEnabled(!bReadOnly);
            spDocType.setAdapter(docListAdapter);
            // The listener is attached before the selection is set, so reporting the selected
            // entry goes through onSelDocType into onUpdateData.
            spDocType.setOnItemSelectedListener(onSelDocType);
            if (docList.size() > 0)
                spDocType.setSelection(0);
            else
                onUpdateData(-1);
        }
    }

    /**
     * Spinner on item selected listener.
     */
    private AdapterView.OnItemSelectedListener onSelDocType = new AdapterView.OnItemSelectedListener() 
    {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
        {
            // Any non-null entry, filterAll included, triggers a full reload. onUpdateData reads
            // the chosen value back through getSelectedItem instead of from this argument.
            SpinnerString s = (SpinnerString)arg0.getItemAtPosition(arg2);
            if( s != null )
                onUpdateData(-1);
        }
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {}
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
        // A plain tap opens the same context menu as a long press, so all row actions go through
        // onCreateContextMenu and onContextItemSelected.
        list.getListView().showContextMenuForChild(view);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu is inflated in full first, then items are renamed, disabled or removed
        // depending on the clicked row.
        getMenuInflater().inflate(R.menu.doclist, menu);

        // check to limit information about selected record
        try
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            // Positions outside the list view's count skip the per-row changes and leave the items
            // as inflated.
            if (info.position >= 0 && info.position < list.getListView().getCount())
            {
                Cursor cur = list.getCursor(info.position);
                
                // An uploaded row gets its edit item relabelled as view and its upload item
                // disabled. Otherwise a TypDokladu of 11 loses its edit item when the preference
                // zakaz_editace_prodejky is true (default false).
                if (cur != null && DBase.getBool(cur, "Uploaded"))
                {
                    MenuItem mnuItm = menu.findItem(R.id.mnuEdit);
                    mnuItm.setTitle(R.string.mnuView);
                    
                    mnuItm = menu.findItem(R.id.mnuUpload);
                    mnuItm.setEnabled(false);
                }
                else if (cur != null && 
                            DBase.getInt(cur, "TypDokladu") == 11 &&
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("zakaz_editace_prodejky", false))
                {
                    MenuItem mnuItm = menu.findItem(R.id.mnuEdit);
                    mnuItm.setEnabled(false);
                }
            }
            // Applies to every row: with online upload off, the upload item is removed rather than
            // just disabled.
            if (!CoApp.enableOnLineUpload)
                menu.removeItem(R.id.mnuUpload);
        }
        catch (Exception e)
        {
            // The error is shown, and the menu appears with whatever changes were made before the
            // failure.
            GM.ShowError(this, e, R.string.errDbRead);
            return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        try
        {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

            // Positions outside the list fall through to the base class; a null cursor for a valid
            // position returns false.
            if (menuInfo.position >= 0 && menuInfo.position < list.getListView().getCount())
            {
                Cursor cur = list.getCursor(menuInfo.position);
                if (cur == null)
                    return false;

                // ID and TypDokladu come from the cursor returned for the clicked position. Both
                // halves of the UNION select these columns, so they exist for either table.
                String id = DBase.getString(cur, "ID");
                int typDoc = DBase.getInt(cur, "TypDokladu");

                switch(item.getItemId())
                {
                    case R.id.mnuEdit:
                    {
                        // Types 9 and 10 open ActDocCash and all others open ActDocument. The item
                        // id serves as request code, but onActivityResult ignores it and reloads
                        // on RESULT_OK alone.
                        if (typDoc == 9 || typDoc == 10)
                        {
                            Intent itm = new Intent(getApplicationContext(), ActDocCash.class);
                            itm.putExtra("ID", id);
                            startActivityForResult(itm, item.getItemId());
                        }
                        else
                        {
                            Intent itm = new Intent(getApplicationContext(), ActDocument.class);
                            itm.putExtra("ID", id);
                            startActivityForResult(itm, item.getItemId());
                        }
                        break;
                    }
                    case R.id.mnuUpload:
                    {
                        // Uploaded and the online-upload setting are checked again here, besides
                        // the menu setup, before anything is sent.
                        if (DBase.getBool(cur, "Uploaded"))
                        {
                            GM.ShowInfo(this, "Already uploaded!");
                            break;
                        }
                        if (!CoApp.enableOnLineUpload)
                            break;

                        // The list is reloaded only when the callback reports a connection, so the
                        // row's Uploaded marking can change.
                        CoCommunication.uploadDocument(this, typDoc, id, new CoCommunication.CommResultListener()
                        {
                            @Override
                            public void onResult(boolean bConnected, Bundle data)
                            {
                                if (bConnected)
                                    onUpdateData(-1);
                            }
                        });

                        break;
                    }
                    case R.id.mnuPrint:
                    {
                        // Types 9 and 10 print through printCashDoc, type 12 through
                        // printAuditDoc, and every other type through printTrnDoc.
                        if (typDoc == 9 || typDoc == 10)
                            CoPrint.printCashDoc(this, id, false, null);
                        else if (typDoc == 12)
                            CoPrint.printAuditDoc(this, id, false, null);
                        else
                            CoPrint.printTrnDoc(this, id, false, null);
                        break;
                    }
                    default:
                    {
                        GM.ShowInfo(this, R.string.msgActionNotImplemented);
                        break;
                    }
                }
                // Returns true after any handled item, including the not-implemented default, so
                // the base class is not asked.
                return true;
            }
        }
        catch (Exception e)
        {
            // A failure while reading the row or starting the action shows an error and reports
            // the item as not handled.
            GM.ShowError(this, e, R.string.errDbRead);
            return false;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.doclistoption, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch(item.getItemId())
        {
            case R.id.mnuSetupHdr:
            {
                // The header setup is handled by the list itself; a change of columns is expected
                // to come back through onUpdateData so the query picks up any new Firma columns.
                list.setupHeader();
                return true;
            }
            case R.id.mnuDelete:
            {
                View v;
                // The dialog starts on today. dtHlp is shared by the picker listener, the label
                // and the OK handler.
                final GregorianCalendar dtHlp = new GregorianCalendar();
                final DateFormat dateFormater = DateFormat.getDateInstance(DateFormat.FULL);

                v = getLayoutInflater().inflate(R.layout.docdelete, null);

                final TextView tvDate = (TextView)v.findViewById(R.id.tvDate);
                tvDate.setText(dateFormater.format(dtHlp.getTime()));

                final DatePicker dp = (DatePicker)v.findViewById(R.id.datePicker);
                // Keeps the label, formatted in the locale's FULL date style, in step with the
                // picker as the user scrolls.
                dp.init(dtHlp.get(GregorianCalendar.YEAR), dtHlp.get(GregorianCalendar.MONTH), dtHlp.get(GregorianCalendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() 
                {
                    @Override
                    public void onDateChanged(DatePicker picker, int year, int month, int day) 
                    {
                        dtHlp.set(GregorianCalendar.YEAR, year);
                        dtHlp.set(GregorianCalendar.MONTH, month);
                        dtHlp.set(GregorianCalendar.DAY_OF_MONTH, day);
                        tvDate.setText(dateFormater.format(dtHlp.getTime()));
                    }
                });

                // Not cancelable, so the back key cannot close it. The OK button gets a null
                // listener here and its real handler is attached after show, because getButton
                // returns the button only once the dialog is shown.
                final AlertDialog dlg = new AlertDialog.Builder(ActDocList.this)
                .setIcon(android.R.drawable.ic_delete)
                .setTitle(R.string.titleDocListDelete)
                .setCancelable(false)
                .setView(v)
                .setPositiveButton(R.string.labelOk, null)
                .setNegativeButton(R.string.labelCancel, null)
                .create();

                dlg.show();
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                        // The picker is read again here, so the chosen date does not depend on the
                        // change listener having run.
                        dtHlp.set(GregorianCalendar.YEAR, dp.getYear());
                        dtHlp.set(GregorianCalendar.MONTH, dp.getMonth());
                        dtHlp.set(GregorianCalendar.DAY_OF_MONTH, dp.getDayOfMonth());
                        GM.setTimePart(dtHlp, false);

                        dlg.dismiss();                       
                        // Deletion is delegated to CoApp with the chosen date, and the list is
                        // reloaded afterwards so removed rows disappear.
                        CoApp.deleteUploadedDoc(ActDocList.this, dtHlp);
                        onUpdateData(-1);
                    }
                });
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK reloads, whatever the request code, so a cancelled edit keeps the current
        // cursor.
        if (resultCode == Activity.RESULT_OK)
            // return from document edit -> correct the data
            onUpdateData(-1);
    }

    // date filter click listener
    private View.OnClickListener onDateClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.chbDateFilter:
                {
                    // The date labels follow the checkbox state, and the list reloads either way,
                    // with or without the WHERE clause.
                    tvDateFrom.setEnabled(chbDateFilter.isChecked());
                    tvDateSep.setEnabled(chbDateFilter.isChecked());
                    tvDateTo.setEnabled(chbDateFilter.isChecked());
                    onUpdateData(-1);
                    break;
                }
                case R.id.tvDateFrom:
                case R.id.tvDateTo:
                {
                    // Taps on the date labels do nothing while the filter is off.
                    if (chbDateFilter.isChecked())
                    {
                        final int viewId = v.getId();
                        // dtHlp refers to the field itself, so dtHlp.set changes dtFrom or dtTo
                        // directly.
                        final GregorianCalendar dtHlp = viewId == R.id.tvDateFrom ? dtFrom : dtTo;
                        // The old date is kept so that confirming the same day skips the reload.
                        final int prevYear = dtHlp.get(GregorianCalendar.YEAR);
                        final int prevMonth = dtHlp.get(GregorianCalendar.MONTH);
                        final int prevDay = dtHlp.get(GregorianCalendar.DAY_OF_MONTH);
                        
                        android.app.DatePickerDialog.OnDateSetListener o = new android.app.DatePickerDialog.OnDateSetListener() 
                        {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                            {
                                if (year != prevYear || monthOfYear != prevMonth || dayOfMonth != prevDay)
                                {
                                    dtHlp.set(year, monthOfYear, dayOfMonth);
                                    GM.ensureDtFromTo(dtFrom, dtTo);
                                    // If the range is reversed, the edited end is moved to the
                                    // other one. For example, with to on 10 March, choosing from
                                    // as 15 March sets from to the exact millis of to.
                                    if (dtFrom.getTimeInMillis() > dtTo.getTimeInMillis())
                                    {
                                        GM.ShowInfo(ActDocList.this, R.string.errDtFromTo);
                                        if (viewId == R.id.tvDateFrom)
                                            dtFrom.setTimeInMillis(dtTo.getTimeInMillis());
                                        else
                                            dtTo.setTimeInMillis(dtFrom.getTimeInMillis());
                                    }

                                    // Only the edited label is redrawn; the other end is never
                                    // moved by this handler.
                                    if (viewId == R.id.tvDateFrom)
                                        tvDateFrom.setText(GM.formatDate(dtFrom));
                                    else
                                        tvDateTo.setText(GM.formatDate(dtTo));
                                    
                                    onUpdateData(-1);
                                }
                            }
                        };
                        new DatePickerDialog(ActDocList.this, o, prevYear, prevMonth, prevDay).show();
                    }
                }
            }
        }
    };

    // update data
    public void onUpdateData(int typeOfRefresh)
    {
        try
        {
            // A null spinner or selection adds no type condition, so every type under the menu is
            // listed.
            SpinnerString doctype = spDocType != null ? (SpinnerString)spDocType.getSelectedItem() : null;

            GM.ensureDtFromTo(dtFrom, dtTo);

            // Each fragment begins with a comma and goes right after CilSkladKod in both SELECTs.
            // For example, shown ProvMisto and KodAdresy give ",F.ProvMisto AS ProvMisto,F.Kod AS
            // KodAdresy".
            StringBuilder additionalCols = new StringBuilder();
            ArrayList<ColumnMapping> cols = new ArrayList<ColumnMapping>();
            list.shownColumns.toArray(cols);
            for (ColumnMapping col : cols)
            {
                // Columns with any other label are already in the base select list and add nothing
                // here.
                switch(col.displayNameId)
                {
                    case R.string.labelCode:
                    {
                        additionalCols.append(",F.Kod AS " + col.dbName); break;
                    }
                    case R.string.labelAddrName:
                    {
                        additionalCols.append(",F.Nazev AS " + col.dbName); break;
                    }
                    case R.string.labelICO:
                    case R.string.labelDIC:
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
                    case R.string.labelProvName:
                    case R.string.labelProvCity:
                    case R.string.labelProvStreet:
                    case R.string.labelProvZip:
                    case R.string.labelProvState:
                    {
                        additionalCols.append(",F." + col.dbName + " AS " + col.dbName); break;
                    }
                }
            }

            StringBuilder docQuery = new StringBuilder();
            // The first half reads Doklad. Every row gets the constant _id 0. Prices are real or
            // NULL depending on CoApp.zobrazovatCeny, and a specific spinner choice adds M.ID to
            // the Menu join condition, so non-matching rows drop out of the inner join.
            docQuery.append(String.format("SELECT " + 
                                       "0 as _id, D.Uploaded as Uploaded, D.ID AS ID, M.Nazev AS TypDokladuNazev, D.TypDokladu AS TypDokladu,D.KodMeny, " +
                                       "D.Cislo AS Cislo, D.VariabilniSymbol as VariabilniSymbol, D.PrijatyDoklad as PrijatyDoklad, D.DatumVytvoreni AS DatumVytvoreni, D.DatumDokladu AS DatumDokladu, D.Nazev AS DokladNazev, " +
                                       "%s, S.Kod as CilSkladKod %s FROM Doklad AS D " +
                                       "INNER JOIN Menu M ON (M.TypMenu = %d AND M.ParentMenu %s AND M.ID = D.FromMenu %s) " +
                                       "LEFT OUTER JOIN Firma AS F ON D.Firma = F.ID " +
                                       "LEFT OUTER JOIN Prevodka AS P ON P.ID = D.ID " +
                                       "LEFT OUTER JOIN Sklad AS S ON S.ID = P.CilovySklad", CoApp.zobrazovatCeny ? "D.CenaCelkem AS CenaCelkem, D.CenaZaklad AS CenaZaklad, D.CenaDPH AS CenaDPH" : "NULL AS CenaCelkem, NULL AS CenaZaklad, NULL AS CenaDPH", 
                                       additionalCols.toString(), 
                                       1,
                                       GM.isGuidValid(fromMenuID) ? String.format("= '%s'", fromMenuID) : "IS NULL",
                                       doctype != null && !TextUtils.equals(doctype.value, "00000000-0000-0000-0000-000000000000") ? String.format(" AND M.ID = '%s'", doctype.value) : ""
                                       ));
            // This WHERE belongs only to the first SELECT; the second half gets its own copy
            // below.
            if (chbDateFilter.isChecked())
                docQuery.append(String.format(" WHERE DatumVytvoreni >= '%s' AND DatumVytvoreni <= '%s'", DBase.dbTime(dtFrom), DBase.dbTime(dtTo)));

            // get POKLADNA docs
            docQuery.append(String.format(" UNION ALL SELECT " +
                                       "0 as _id, D.Uploaded as Uploaded, D.ID AS ID, M.Nazev AS TypDokladuNazev, D.TypDokladu AS TypDokladu,'' AS KodMeny, " +
                                       "D.Cislo AS Cislo, '' as VariabilniSymbol, '' as PrijatyDoklad, D.DatumVytvoreni AS DatumVytvoreni, D.DatumDokladu AS DatumDokladu, D.Nazev AS DokladNazev, " +
                                       "%s AS CenaCelkem, NULL AS CenaZaklad, NULL AS CenaDPH, '' as CilSkladKod %s FROM PoklDoklad AS D " +
                                       "INNER JOIN Menu M ON (M.TypMenu = %d AND M.ParentMenu %s AND M.ID = D.FromMenu %s) " +
                                       "LEFT OUTER JOIN Firma AS F ON D.Firma = F.ID " +
                                       "LEFT OUTER JOIN Prevodka AS P ON P.ID = D.ID", CoApp.zobrazovatCeny ? "D.CenaCelkem" : "NULL", 
                                       additionalCols.toString(), 
                                       1,
                                       GM.isGuidValid(fromMenuID) ? String.format("= '%s'", fromMenuID) : "IS NULL",
                                       doctype != null && !TextUtils.equals(doctype.value, "00000000-0000-0000-0000-000000000000") ? String.format(" AND M.ID = '%s'", doctype.value) : ""
                                       ));
            if (chbDateFilter.isChecked())
                docQuery.append(String.format(" WHERE DatumVytvoreni >= '%s' AND DatumVytvoreni <= '%s'", DBase.dbTime(dtFrom), DBase.dbTime(dtTo)));

            // Appended after both halves, so the ORDER BY sorts the combined UNION result.
            String sort = list.getSqlSort();
            if (sort != null && sort.length() > 0)
                docQuery.append(String.format(" ORDER BY %s", sort));

            // The footer shows "-" until totals succeed, so a failing query leaves it
            // blank-looking rather than stale.
            tvDocCnt.setText("-");
            tvNetTotPrice.setText("-");
            tvTotPrice.setText("-");

            if (docQuery.length() == 0)
                return;
            // The old cursor is closed only after the new query returned. If rawQuery throws, the
            // list keeps its previous cursor.
            Cursor oldCur = list.getCursor();
            Cursor cur = DBase.db.rawQuery(docQuery.toString(), null);
            if (oldCur != null)
            {
                stopManagingCursor(oldCur);
                if( !oldCur.isClosed() ) oldCur.close();
            }
            try
            {
                // The count covers the rows from both tables.
                tvDocCnt.setText(String.format("%d", cur.getCount()));

                double fNetPrice = 0;
                double fTotPrice = 0;
                // Walks every row to sum CenaZaklad and CenaCelkem. The list receives the cursor
                // afterwards via setCursor.
                cur.moveToFirst();
                while (cur.isAfterLast() == false)
                {
                    fNetPrice += DBase.getDouble(cur, "CenaZaklad");
                    fTotPrice += DBase.getDouble(cur, "CenaCelkem");
                    cur.moveToNext();
                }

                tvNetTotPrice.setText(GM.formatQty(fNetPrice));
                tvTotPrice.setText(GM.formatQty(fTotPrice));
            }
            catch( Exception ex )
            {
                // A failure while totalling is reported, but the new cursor is still handed to the
                // list below.
                GM.ShowError(this, ex, R.string.errDbRead);
            }
            // The new cursor is tied to the activity lifecycle, matching the stopManagingCursor
            // call on the one it replaces.
            startManagingCursor(cur);

            list.setCursor(cur);
        }
        catch( Exception ex )
        {
            GM.ShowError(this, ex, R.string.errDbRead);
        }
    }

    @Override
    public int onGetColor(Object dataItem)
    {
        try
        {
            // dataItem is taken as a cursor on the row being drawn. A NULL or 0 Uploaded gives no
            // highlight, and any other value gives CoApp.colorMark.
            Cursor cur = (Cursor)dataItem;
            int idUploaded = cur.getColumnIndex("Uploaded");
            return (cur.isNull(idUploaded) || cur.getInt(idUploaded) == 0) ? Color.TRANSPARENT : CoApp.colorMark;
        }
        catch( Exception ex )
        {
            // On any failure the error is shown and the row is drawn without a highlight.
            GM.ShowError(this, ex, R.string.errDbRead);
        }

        return Color.TRANSPARENT;
    }
}
