/*
 * Lists the lines of the current pickup, with their documents, in a header list and records picked
 * quantities from barcode scans or manual edits. onCreate restores the last filter choices from
 * default shared preferences, init checks that the pickup and its lines exist, and setUI builds
 * the columns, the filter spinner, the document spinner and the include-deleted checkbox. Each of
 * those controls calls onUpdateData, which builds a query with getSql and swaps the list cursor.
 * Scans and taps go through onBarCode or onEdit to onEditAsync, which fills a reused DlgNumpad;
 * its OK listener checks the rules and onEditAsynchOK saves the quantity, result code and order
 * number. Once isAllPicked holds, the wizard button calls onOK, which leads on to
 * ActExpPickupObaly.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class ActExpPickupItems extends ActProdSel implements OnHeaderListGetColorListener {

    /**
     * Highest Poradi among lines, read once in init; onEditAsynchOK pre-increments it to give a
     * line with Poradi <= 0 the next number, so newly picked lines are numbered in the order they
     * are confirmed.
     */
    private int maxPoradi = 0;

    /**
     * Loaded in init; its pickupOP flag decides which PickupDoklad columns getSql uses for
     * document and order numbers, and its id is passed to the cancel dialog.
     */
    private OPickup pickup = new OPickup();
    private TextView tvLineCnt = null;
    private TextView tvSpecCnt = null;
    /**
     * Created on the first edit and then reused through reset(); onBarCode forwards scans to it
     * while it is showing, and onConfigurationChanged replaces it.
     */
    private DlgNumpad numPad = null;

    private Button btnObaly;
    private Button btnPrint;
    private Button btnWizard;

    private Spinner spDoc;
    private Spinner spFilterItem;
    private CheckBox chbInclDel;

    /**
     * Defaults for the filter spinner and the checkbox; onCreate overwrites them from preferences,
     * setUI applies them, and onPause writes them back when the user has changed them.
     */
    private int iniFilterItem = R.string.filterItemEmpty;
    private boolean iniInclDel = true;

    /**
     * The activity handles this configuration change itself, so setUI rebuilds the layout, columns
     * and spinners for the new configuration; the spinner selection then reloads the list.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A fresh numpad is built and given the old one's article, line, header, weight flag,
        // initial quantity and OK listener, so an edit in progress goes on; the swap to the new
        // dialog happens only when the old one was on screen.
        if (null != numPad) {
            DlgNumpad old = numPad;
            numPad = new DlgNumpad(this, null);
            numPad.artikl = old.artikl;
            numPad.docLine = old.docLine;
            numPad.docHdr = old.docHdr;
            numPad.inclWeight = old.inclWeight;
            numPad.initQty = old.initQty;
            numPad.okListener = old.okListener;
            numPad.artikl.nazev = old.artikl.nazev;
            numPad.artikl.kod = old.artikl.kod;
            numPad.artikl.katalog = old.artikl.katalog;
            numPad.artikl.MJ = old.artikl.MJ;
            if (old.isShowing()) {
                old.dismiss();
                numPad.show();
            }
        }
        setUI();
    }

    /**
     * The null checks cover an activity whose init failed, where setUI never ran; preferences are
     * written only when the spinner or checkbox differs from the stored values, and commit writes
     * them synchronously before the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (spFilterItem != null && chbInclDel != null) {
            SpinnerInt item = (SpinnerInt) spFilterItem.getSelectedItem();
            if ((item != null && iniFilterItem != item.value) || iniInclDel != chbInclDel.isChecked()) {
                if (item != null) {
                    iniFilterItem = item.value;
                }
                iniInclDel = chbInclDel.isChecked();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                pref.edit().putInt("pick_lastFilter", iniFilterItem).putBoolean("pick_inclDel", iniInclDel).commit();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here stops init and setUI from touching the database when it is not open.
        if (!DBase.isOpen()) {
            GM.ShowErrorAndFinish(this, R.string.appFinished);
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Read before setUI so the spinner and checkbox start with the user's last choice.
        iniFilterItem = pref.getInt("pick_lastFilter", iniFilterItem);
        iniInclDel = pref.getBoolean("pick_inclDel", iniInclDel);

        // When init fails it has already ended the activity, so the UI is not built.
        if (init())
            setUI();
    }
    // ------------------------------------------------------------------------------------------
    private boolean init() {
        // Returns false, after ending the activity, when the pickup is invalid, when it has no
        // lines or when a database read throws; onCreate then skips setUI.
        try {
            maxPoradi = OPickupDokladPolozka.getMaxPoradi();
            // load 
            pickup.load();
            if (!pickup.isValid()) {
                GM.ShowErrorAndFinish(this, "Internal ERROR: no pickup defined!");
                return false;
            }

            // A start time of zero or less marks a pickup never opened; the first opening stamps
            // the current time and saves it.
            if (pickup.dtZacatek.getTimeInMillis() <= 0l) {
                pickup.dtZacatek.setTimeInMillis(System.currentTimeMillis());
                pickup.save(false);
            }

            // Counts every line joined to its document, ignoring the display flag and the filters
            // that getSql applies.
            String sql = "SELECT COUNT(*) FROM PickupDokladPolozka AS P INNER JOIN PickupDoklad D ON (D.ID = P.Doklad)";
            int cnt = DBase.getSqlCount(sql);
            if (cnt <= 0) {
                GM.ShowErrorAndFinish(this, "Internal ERROR: no lines defined for pickup!");
                return false;
            }
        } catch (Exception e) {
            GM.ShowErrorAndFinish(this, e, R.string.errDbRead);
            return false;
        }
        return true;
    }
    // ------------------------------------------------------------------------------------------

    private void setUI() {
        // Called from onCreate and from onConfigurationChanged; setContent inflates a fresh
        // layout, so every view reference and listener is looked up and attached again here.
        CheckBox chb;
        Button btn;
        setContent(R.layout.exppickupitems, R.string.titlePickupItems, false);

        chb = chbInclDel = (CheckBox) findViewById(R.id.chbInclDel);
        chb.setChecked(iniInclDel);
        chb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpdateData(-1);
            }
        });

        btn = btnObaly = (Button) findViewById(R.id.btnObaly);
        btn.setOnClickListener(onBtnClick);

        btn = btnPrint = (Button) findViewById(R.id.btnPrint);
        btn.setOnClickListener(onBtnClick);

        btn = btnWizard = (Button) findViewById(R.id.btnWizard);
        btn.setOnClickListener(onBtnClick);
        // Reflects the state at build time; onEditAsynchOK switches the label to finish when the
        // last open line gets picked.
        btn.setText(isAllPicked() ? R.string.labelFinish : R.string.labelWizard);

        tvLineCnt = (TextView) findViewById(R.id.tvLineCnt);
        tvSpecCnt = (TextView) findViewById(R.id.tvSpecCnt);

        // releases old cursor
        if (null != list) {
            // The old cursor belongs to the list of the layout just replaced; it is taken out of
            // activity management and closed so it does not stay open or get requeried later.
            try {
                Cursor c = list.getCursor();
                if (c != null) {
                    stopManagingCursor(c);
                    if (!c.isClosed())
                        c.close();
                }
                list.setCursor(null);
            } catch (Exception e) {
                GM.ShowError(this, e, R.string.errDbRead);
            }
        }

        list = (HeaderList) findViewById(R.id.hdrList);
        // --- define available columns ------------------
        ColumnMapping dbDocNo = new ColumnMapping("DocNo", 0, R.string.labelDocNo);
        ColumnMapping dbOrderNo = new ColumnMapping("OrderNo", 0, R.string.labelOrderNo);
        ColumnMapping dbDescr = new ColumnMapping("ArNazev", 0, R.string.labelName);
        ColumnMapping dbCatalog = new ColumnMapping("ArKatalog", 0, R.string.labelCatalog);
        ColumnMapping dbMnozstViPickup = new ColumnMapping("MnozstviPickup", 2, R.string.labelQty);
        ColumnMapping dbMnozstvi = new ColumnMapping("Mnozstvi", 2, R.string.labelExpQty);
        ColumnMapping dbSkPozice = new ColumnMapping("SkPoziceKod", 0, R.string.labelSkPos);

        // DocNo and OrderNo are not columns of PickupDokladPolozka; getSql builds them from
        // PickupDoklad under these aliases, while every other mapping is read from the line table
        // under its own name.
        list.availColumns.add(dbDocNo);
        list.availColumns.add(dbOrderNo);
        list.availColumns.add(dbDescr);
        list.availColumns.add(new ColumnMapping("ArZkratka20", 0, R.string.labelShort20));
        list.availColumns.add(new ColumnMapping("ArZkratka12", 0, R.string.labelShort12));
        list.availColumns.add(dbCatalog);
        list.availColumns.add(new ColumnMapping("AltNazev", 0, R.string.labelNameFromCatalog));
        list.availColumns.add(new ColumnMapping("ArKod", 0, R.string.labelCode));
        list.availColumns.add(new ColumnMapping("ArCarovyKod", 0, R.string.labelBarCode));
        list.availColumns.add(new ColumnMapping("Poradi", 1, R.string.labelPoradi));
        list.availColumns.add(dbMnozstViPickup);
        list.availColumns.add(dbMnozstvi);
        list.availColumns.add(dbSkPozice);
        list.availColumns.add(new ColumnMapping("Serie", 0, R.string.labelSerie));
        list.availColumns.add(new ColumnMapping("Poznamka", 0, R.string.labelNote));

        // define default columns
        list.defaultColumns.add(new Column(dbDescr, -2, 3, 20, 0, Color.rgb(255, 255, 192),
                new Row[]{
                    new Row(new Column[]{new Column(dbDocNo, -2, 3, 12, 0)}),
                    new Row(new Column[]{new Column(dbOrderNo, -2, 3, 10, 0)})}));


        list.defaultColumns.add(new Column(dbCatalog, 100, 3, 20, 0,
                new Row[]{
                    new Row(new Column[]{new Column(dbSkPozice, -2, 3, 12, 0)})}));


        // Picked quantity is the main cell with the expected quantity beneath it; the description
        // cell carries document and order number, the catalog cell the storage position.
        list.defaultColumns.add(new Column(dbMnozstViPickup, 95, 21, 22, 0,
                new Row[]{new Row(new Column[]{new Column(dbMnozstvi, 95, 5, 12, 0)})}));

        // -----------------------------------------

        list.init();

        // --- create filter --------------------------------------------
        Spinner spin = null;
        ArrayAdapter<?> adapter = null;
        // String resource ids serve as the spinner label, the value stored in preferences and the
        // key that getSql switches on.
        int[] modifers = new int[]{R.string.filterItemAll, R.string.filterItemEmpty, R.string.filterItemSpecial};
        String txt;
        int itemPos = -1;

        ArrayList<SpinnerInt> lsModifers = new ArrayList<SpinnerInt>();
        // itemPos marks the entry matching the saved filter; when the saved value matches none of
        // the three, the first entry is selected instead.
        for (int filter : modifers) {
            txt = getString(filter);
            lsModifers.add(new SpinnerInt(txt, filter));
            if (iniFilterItem == filter)
                itemPos = lsModifers.size() - 1;
        }
        adapter = new ArrayAdapter<SpinnerInt>(this, R.layout.rowspinner, lsModifers);
        adapter.setNotifyOnChange(false);
        adapter.setDropDownViewResource(R.layout.rowspinner);
        spin = spFilterItem = (Spinner) findViewById(R.id.spFilterItem);
        spin.setAdapter(adapter);
        if (itemPos >= 0 && itemPos < lsModifers.size())
            spin.setSelection(itemPos);
        else if (lsModifers.size() > 0)
            spin.setSelection(0);
        // Both spinners share onSelSpinner, so each selection, including the initial one, reloads
        // the list through onUpdateData.
        spin.setOnItemSelectedListener(onSelSpinner);
        // --------------------------------------

        ArrayList<OPickupDoklad> lsDoc = new ArrayList<OPickupDoklad>();
        // First entry is a placeholder labelled as all documents; getSql restricts to one document
        // only when the selected id passes GM.isGuidValid.
        OPickupDoklad docItem = new OPickupDoklad();

        docItem.box = getString(R.string.filterAll);
        lsDoc.add(docItem);

        // Documents appear in Poradi order after the placeholder; the finally block closes the
        // cursor on the error path too.
        String sql = "SELECT * FROM PickupDoklad ORDER BY Poradi";
        Cursor c = null;
        try {
            c = DBase.db.rawQuery(sql, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                lsDoc.add(new OPickupDoklad(c));
                c.moveToNext();
            }
            c.close();
        } catch (Exception e) {
            GM.ShowErrorAndFinish(this, e, R.string.errDbRead);
            return;
        } finally {
            try {
                if (c != null && !c.isClosed())
                    c.close();
            } catch (Exception e) { /* already closed */ }
        }

        adapter = new ArrayAdapter<OPickupDoklad>(this, R.layout.rowspinner, lsDoc);
        adapter.setNotifyOnChange(false);
        adapter.setDropDownViewResource(R.layout.rowspinner);

        spin = spDoc = (Spinner) findViewById(R.id.spDoc);
        spin.setAdapter(adapter);
        spin.setOnItemSelectedListener(onSelSpinner);
        if (lsDoc.size() > 0)
            spin.setSelection(0);
        else
            onUpdateData(-1);

        updateStatus();
    }

    /**
     * Falls back to the all-items filter when the spinner is missing or has no selection, so
     * getSql adds no line-state condition.
     */
    protected int getFilterItemId() {
        int id = R.string.filterItemAll;
        if (spFilterItem != null) {
            SpinnerInt item = (SpinnerInt) spFilterItem.getSelectedItem();
            if (item != null)
                id = item.value;
        }
        return id;
    }

    /**
     * Returns an empty string when no document spinner or selection exists, which leaves getSql
     * without a document condition.
     */
    private String getDocId() {
        String res = "";
        if (spDoc != null) {
            OPickupDoklad doc = (OPickupDoklad) spDoc.getSelectedItem();
            if (doc != null)
                res = doc.id;
        }
        return res;
    }

    /**
     * Dispatches on the spinner's view id; a non-null selection reloads the list.
     */
    private AdapterView.OnItemSelectedListener onSelSpinner = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            boolean refresh = false;
            switch (parent.getId()) {
                case R.id.spDoc:
                    OPickupDoklad doc = (OPickupDoklad) parent.getItemAtPosition(position);
                    refresh = (doc != null);
                    if (refresh)
                        onUpdateData(-1);
                    // The packaging button is enabled for a valid document, or when the spinner
                    // holds exactly two entries, the placeholder plus one document, so the single
                    // document is meant even with all selected.
                    btnObaly.setEnabled(doc != null && doc.isValid() || parent.getCount() == 2);
                    break;
                case R.id.spFilterItem:
                    SpinnerInt item = (SpinnerInt) parent.getItemAtPosition(position);
                    refresh = (item != null);
                    if (refresh)
                        onUpdateData(-1);
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    };

    /**
     * Fills the two status counters across all documents, independent of the spinner and checkbox
     * filters: the number of lines, and the summed expected Mnozstvi of lines with Special = 1.
     */
    private void updateStatus() {

        String sqllines = "SELECT COUNT(*) FROM PickupDokladPolozka AS P INNER JOIN PickupDoklad D ON (D.ID = P.Doklad)";
        String sqlspec = "SELECT SUM(P.Mnozstvi) FROM PickupDokladPolozka AS P INNER JOIN PickupDoklad D ON (D.ID = P.Doklad) AND P.Special = 1";
        Cursor cLines = null;
        Cursor cSpec = null;

        int line = 0;
        double spec = 0;
        try {
            cLines = DBase.db.rawQuery(sqllines, null);
            if (cLines.moveToFirst())
                line = cLines.getInt(0);
            cLines.close();
            cSpec = DBase.db.rawQuery(sqlspec, null);
            if (cSpec.moveToFirst())
                spec = cSpec.getDouble(0);
            cSpec.close();

            tvLineCnt.setText(String.format("%d", line));
            tvSpecCnt.setText(GM.formatQty(spec));

        } catch (Exception e) {
            GM.ShowError(this, e, R.string.errDbRead);
            return;
        } finally {
            try {
                if (cLines != null && !cLines.isClosed())
                    cLines.close();
                if (cSpec != null && !cSpec.isClosed())
                    cSpec.close();
            } catch (Exception e) { /* already closed */ }
        }
    }

    /**
     * DatumPickup is set whenever a line is confirmed or deleted, so a count of zero open lines
     * means every line was handled; unlike getSql it also counts lines flagged Nezobrazovat.
     */
    private boolean isAllPicked() {
        String cpicked = "SELECT COUNT(P.ID) FROM PickupDokladPolozka AS P " +
                "INNER JOIN PickupDoklad PD ON (PD.ID = P.Doklad AND P.DatumPickup IS NULL)";
        return DBase.getSqlCount(cpicked) == 0;
    }

    private View.OnClickListener onBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i;
            try {
                switch (v.getId()) {
                    // With everything picked the wizard button finishes through onOK; otherwise it
                    // returns to ActExpPickup, clearing the activities above it and passing the
                    // fromMenu extra through.
                    case R.id.btnWizard:
                        if (isAllPicked())
                            onOK();
                        else {
                            i = new Intent(new Intent(ActExpPickupItems.this.getApplicationContext(), ActExpPickup.class));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            if (getIntent().hasExtra("fromMenu"))
                                i.putExtra("fromMenu", getIntent().getStringExtra("fromMenu"));
                            startActivity(i);
                            finish();
                        }
                        break;
                    // Opens packaging for the selected document id, empty for the placeholder;
                    // onActivityResult reloads the list when it returns.
                    case R.id.btnObaly:
                        i = new Intent(new Intent(ActExpPickupItems.this.getApplicationContext(), ActExpPickupObaly.class));
                        if (getIntent().hasExtra("fromMenu"))
                            i.putExtra("fromMenu", getIntent().getStringExtra("fromMenu"));
                        i.putExtra("docID", getDocId());
                        startActivityForResult(i, 0);
                        break;
                    case R.id.btnPrint:
                        CoPrint.printLabelPick(ActExpPickupItems.this, false, null);
                        break;
                }
            } catch (Exception e) {
                GM.ShowError(ActExpPickupItems.this, e, R.string.errDbRead);
            }
        }
    };

    /**
     * Any returning activity may have changed lines, so the list is always reloaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onUpdateData(-1);
    }
    // -------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps only the header setup item from the shared list menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.listoption, menu);
        // Walks backwards so removing an item does not shift the indexes still to be visited.
        for (int i = menu.size() - 1; i >= 0; i--)
            if (menu.getItem(i).getItemId() != R.id.mnuSetupHdr)
                menu.removeItem(menu.getItem(i).getItemId());
        return true;
    }

    // ------------------------------------------------------------------------------------------
    private String getSql(String selection) {
        // Convenience overload without the article identification join.
        return getSql(selection, false);
    }

    /**
     * Two modes: with an empty selection it builds the list query with shown columns and sort
     * order; with a scanned code it selects only P.ID, plus unit fields when joinArticles is set,
     * matching the code with LIKE; onBarCode uses that mode to find a line.
     */
    private String getSql(String selection, boolean joinArticles) {
        StringBuilder sql = new StringBuilder();
        // P.ID comes first because onEdit and onEditAsync read column 0 as the line id.
        sql.append("SELECT P.ID");
        if (TextUtils.isEmpty(selection)) {
            // Fixed fields needed whatever the user shows: onGetColor reads DatumPickup,
            // MnozstviPickup and Special, onDetail reads ArtiklID.
            sql.append(",P.ArtiklID,P.Special,P.DatumPickup,P.MnozstviPickup");

            ArrayList<ColumnMapping> columns = new ArrayList<ColumnMapping>();
            list.shownColumns.toArray(columns);
            for (ColumnMapping col : columns) {
                // The labelQty column is MnozstviPickup, already selected above; adding it again
                // would duplicate the column.
                if (!TextUtils.isEmpty(col.dbName) && col.displayNameId != R.string.labelQty) {
                    sql.append(',');
                    switch (col.displayNameId) {
                        case R.string.labelDocNo:
                            // Document number joins the box or number with the document's Poradi,
                            // so a value X with Poradi 3 is shown as X / 3.
                            sql.append(String.format("(D.%s || ' / ' || D.Poradi) AS %s", pickup.pickupOP ? "Box" : "Cislo", col.dbName));
                            break;
                        case R.string.labelOrderNo:
                            sql.append(String.format("D.%s AS %s", pickup.pickupOP ? "Cislo" : "PrijatyDoklad", col.dbName));
                            break;
                        default:
                            sql.append("P." + col.dbName + " AS " + col.dbName);
                    }
                }
            }
        }

        if (joinArticles)
            sql.append(", AI.Artikl AS MJ_Artikl, AI.MJ AS MJ_MJ");

        // Lines flagged Nezobrazovat are never listed and never matched by a scan.
        sql.append(" FROM PickupDokladPolozka P INNER JOIN PickupDoklad D ON D.ID = P.Doklad AND P.Nezobrazovat <> 1");
        String docID = getDocId();

        if (GM.isGuidValid(docID))
            sql.append(String.format(" AND D.ID = '%s'", docID));

        if (joinArticles)
            sql.append(" INNER JOIN ArtiklIdentifikace AI ON AI.Artikl = P.ArtiklID");

        // Filter conditions are appended as AND to the most recent ON clause; with inner joins
        // this restricts rows as a WHERE would, which leaves WHERE free for the scan match below.
        int filter = getFilterItemId();
        switch (filter) {
            case R.string.filterItemEmpty:
                sql.append(" AND P.DatumPickup IS NULL");
                break;
            case R.string.filterItemSpecial:
                sql.append(" AND P.Special <> 0");
                break;
        }

        // With the checkbox off, deleted lines, those picked with zero quantity, are hidden: a
        // line stays when it is still open or was picked with a non-zero quantity.
        if (chbInclDel != null && !chbInclDel.isChecked())
            sql.append(" AND (P.DatumPickup IS NULL OR P.MnozstviPickup IS NOT NULL AND P.MnozstviPickup <> 0)");

        if (!TextUtils.isEmpty(selection)) {
            // scanned code goes into a string literal, so quotes are doubled
            String escaped = selection.replace("'", "''");
            if (joinArticles)
                sql.append(String.format(" WHERE AI.Kod LIKE '%s'", escaped));
            else
                sql.append(String.format(" WHERE (ArCarovyKod LIKE '%s' OR Serie LIKE '%s')", escaped, escaped));
        } else {
            // Uses the list's sort or a default of document number then line Poradi; P.Poradi is
            // appended as a tie-break unless present, so a list sort of ArNazev ASC becomes
            // ArNazev ASC, P.Poradi ASC.
            String fields = list.getSqlSort();
            if (TextUtils.isEmpty(fields))
                fields = String.format("D.%s ASC, P.Poradi ASC", pickup.pickupOP ? "Cislo" : "PrijatyDoklad");
            else if (!fields.contains("P.Poradi"))
                fields += ", P.Poradi ASC";
            if (!TextUtils.isEmpty(fields))
                sql.append(" ORDER BY ").append(fields);
        }

        return sql.toString();
    }

    /**
     * The position argument is ignored and the whole list is reloaded; before setUI has filled the
     * columns there is nothing to query.
     */
    @Override
    public void onUpdateData(int position) {
        if (null == list || list.availColumns.size() == 0) {
            // init not called yet
            return;
        }

        try {
            // The previous cursor is released before the new one is attached so each reload leaves
            // only one open, activity-managed cursor.
            Cursor oldc = list.getCursor();
            if (oldc != null) {
                stopManagingCursor(oldc);
                if (!oldc.isClosed())
                    oldc.close();
            }

            String sql = getSql(null);
            Cursor c = DBase.db.rawQuery(sql, null);

            startManagingCursor(c);
            list.setCursor(c);
        } catch (Exception e) {
            list.stopDataLoad();
            GM.ShowError(this, e, R.string.errDbRead);
            return;
        }
    }

    /**
     * Deleted lines, with a pickup time and zero picked quantity, get the mark colour first;
     * Special lines otherwise get yellow; 0 is returned for all other rows and on read errors.
     */
    @Override
    public int onGetColor(Object dt) {
        try {
            Cursor c = (Cursor) dt;
            if (DBase.getTime(c, "DatumPickup").getTimeInMillis() > 0 && DBase.getDouble(c, "MnozstviPickup") == 0) {
                return CoApp.colorMark;
            }
            if (DBase.getBool(c, "Special"))
                return Color.rgb(255, 255, 0);
        } catch (Exception e) {
            GM.ShowError(this, e, R.string.errDataRead);
        }
        return 0;
    }

    /**
     * Opens the superclass article detail for the tapped line's ArtiklID.
     */
    @Override
    protected void onDetail(int position, Object dt) {
        try {
            Cursor c = list.getCursor(position);
            if (null != c)
                super.onDetail(position, new OArtikl(DBase.getString(c, "ArtiklID")));
        } catch (Exception e) {
            GM.ShowError(this, e, R.string.errDbRead);
        }
    }

    /**
     * Handles a scan in this order: an open numpad takes it; then handleScanOK with the wizard
     * button; then a document number or box selects that document; otherwise the code is matched
     * to a line and the edit opens with a derived quantity.
     */
    @Override
    protected void onBarCode(String code) {
        if (numPad != null && numPad.isShowing()) {
            numPad.onBarCode(code);
            // The scanner is turned back on after the numpad consumes the code, unless a no-edit
            // scan dialog is showing.
            if (!dlgNOEDITSCANShowing)
                enableSCANNER(true);

            return;
        }

        Cursor c = null;
        try {
            boolean weightFound = false;
            if (handleScanOK(code, btnWizard)) {
                return;
            }

            if (spDoc != null) {
                for (int i = 0; i < spDoc.getCount(); i++) {
                    OPickupDoklad doc = (OPickupDoklad) spDoc.getItemAtPosition(i);
                    // Matching is case-insensitive on either the document number or the box, and
                    // the scan is consumed once a document is selected.
                    if (doc.cisloDokladu.equalsIgnoreCase(code) || doc.box.equalsIgnoreCase(code)) {
                        spDoc.setSelection(i);
                        enableSCANNER(true);
                        return;
                    }
                }
            }

            // The return value says whether the code carried a weight, held in eanWeight; eanCode
            // is the part used for lookup.
            weightFound = CoApp.ean.update(code, false);
            c = DBase.db.rawQuery(getSql(CoApp.ean.eanCode), null);

            OPickupDokladPolozka line = null;
            // Only the first matching row is used, and the current filters apply, so a line hidden
            // by the spinner or checkbox is not found.
            if (c.moveToFirst()) {
                String id = DBase.getString(c, "ID");
                line = new OPickupDokladPolozka(id);
            }
            c.close();
            // Falls back to article identification codes when alternative units are allowed; a
            // valid unit converts the scanned weight through getVychoziMnozstvi.
            if (line == null && CoApp.povolitAltMJ) {
                c = DBase.db.rawQuery(getSql(CoApp.ean.eanCode, true), null);
                if (c.moveToFirst()) {
                    line = new OPickupDokladPolozka(DBase.getString(c, "ID"));
                    OArtiklMJ MJ = new OArtiklMJ(DBase.getString(c, "MJ_Artikl"), DBase.getString(c, "MJ_MJ"));
                    if (MJ.isValid())
                        CoApp.ean.eanWeight = MJ.getVychoziMnozstvi(CoApp.ean.eanWeight);
                }
                c.close();
            }

            // An already picked line keeps its quantity and adds any scanned weight, so 2.5 picked
            // plus a scanned 1.2 gives 3.7; an unpicked line starts from the expected quantity, or
            // from the scanned weight when one was found.
            if (line != null && line.isValid()) {
                double qty = line.mnozstviPickup;
                if (line.mnozstviPickup > 0) {
                    qty = line.mnozstviPickup;
                    if (weightFound)
                        qty += CoApp.ean.eanWeight;
                } else {
                    if (!weightFound)
                        qty = line.mnozstvi;
                    else
                        qty = CoApp.ean.eanWeight;
                }
                onEdit(-1, line, qty);
            } else {
                GM.ShowError(this, String.format("%s\n(%s)", getString(R.string.errProdNotFound), CoApp.ean.eanCode));
            }
        } catch (Exception e) {
            GM.ShowError(this, e, R.string.errDbRead);
        } finally {
            try {
                if (c != null && !c.isClosed())
                    c.close();
            } catch (Exception e1) { /* Already closed */ }
        }
    }
    // -------------------------------------------------------------------------------

    @Override
    protected void onEdit(final int position, final Object odt, final double initPickQty) {
        // enableEDIT(false) blocks a second edit while this one is prepared; a scanned line object
        // is edited directly, while a list tap needs password confirmation unless the line is a
        // weighed item.
        if (!isEDITEnabled())
            return;
        enableEDIT(false);
        if (odt != null)
            onEditAsync(position, odt, initPickQty);
        else {
            try {
                Cursor c = list.getCursor(position);
                if (c != null) {
                    OPickupDokladPolozka di = new OPickupDokladPolozka(DBase.getString(c, 0));
                    if (di.vazenaPolozka) { // weighed item is edited without password
                        // Starts from the expected quantity when nothing is picked yet, otherwise
                        // from the picked one: expected 5 and picked 0 gives 5.
                        double initQty = (di.mnozstviPickup == 0) ? di.mnozstvi : di.mnozstviPickup;
                        onEditAsync(position, null, initQty);
                        return;
                    }
                }
            } catch (Exception e) {
            }

            ShowDialogScanOK(new DlgConfirmQuestion(this, getString(R.string.msgEnterPwdForHandEdit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    enableEDIT(false);
                    onEditAsync(position, odt, initPickQty);
                }
            }), enableEDITSCANOnDismiss);
        }
    }

    private void onEditAsync(final int position, final Object odt, double initPickQty) {
        // In read-only mode nothing is edited; only the scanner or edit state is restored.
        if (bReadOnly) {
            if (!dlgNOEDITSCANShowing) {
                if (numPad != null && numPad.isShowing())
                    enableSCANNER(true);
                else
                    enableEDIT(true);
            }
            return;
        }
        try {
            // The first edit builds the numpad with a document header of type 17; later edits
            // reset and reuse it.
            if (numPad == null) {
                numPad = new DlgNumpad(this, null);
                numPad.docHdr = new ODoklad();
                numPad.docHdr.setType(17);
            } else
                numPad.reset();

            final OPickupDokladPolozka line;
            // A list edit reloads the line by id and replaces the passed quantity with picked or
            // expected quantity.
            if (odt instanceof OPickupDokladPolozka) {
                line = (OPickupDokladPolozka) odt;
            } else {
                Cursor c = list.getCursor(position);
                if (null == c)
                    return;
                line = new OPickupDokladPolozka(DBase.getString(c, 0));
                initPickQty = (line.mnozstviPickup == 0) ? line.mnozstvi : line.mnozstviPickup;
            }

            // The OK listener reloads the line by this id, so its checks see the stored state at
            // confirmation time rather than when the numpad opened.
            final String polID = line.id;

            numPad.inclWeight = line.vazenaPolozka;
            numPad.artikl.nazev = line.artiklNazev;
            numPad.artikl.kod = line.artiklKod;
            numPad.artikl.katalog = line.artiklKatalog;
            numPad.artikl.MJ = line.artiklMJ;
            numPad.artikl.BC = line.artiklBC;

            numPad.docLine.mnozstvi = numPad.initQty = initPickQty;
            numPad.okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        final double qty = ((DlgNumpad) dialog).docLine.mnozstvi;
                        final OPickupDokladPolozka pickup = new OPickupDokladPolozka(polID);
                        // Setting a weighed item to zero asks for a password before onEditAsynchOK
                        // runs.
                        if (qty == 0 && pickup.vazenaPolozka) {
                            // deleting a weighed item needs password confirmation
                            DlgConfirmQuestion q = new DlgConfirmQuestion(ActExpPickupItems.this
                                    , getString(R.string.msgEnterPwdForDelete), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onEditAsynchOK(pickup, qty);
                                }

                            });

                            ActExpPickupItems.this.ShowDialogScanOK(q, enableEDITSCANOnDismiss);
                            return;
                        }
                        // A sub-line deleted earlier, with a pickup time and zero quantity, may
                        // not get a quantity back while its parent line is still at zero.
                        if (qty != 0 && pickup.mnozstviPickup == 0 && pickup.dtPickup.getTimeInMillis() > 0 && GM.isGuidValid(pickup.nadrazenaPolozkaID)) {
                            // sub item cannot be restored while its parent item is deleted
                            OPickupDokladPolozka parent = new OPickupDokladPolozka(pickup.nadrazenaPolozkaID);
                            if (parent.mnozstviPickup == 0) {
                                GM.ShowError(ActExpPickupItems.this, String.format("%s (%s)", getString(R.string.errUndelSubItem), parent.artiklNazev));
                                return;
                            }
                        }

                        // copy weighing data
                        if (pickup.vazenaPolozka)
                            pickup.wghData.copyFrom(((DlgNumpad) dialog).wghData);

                        onEditAsynchOK(pickup, qty);

                    } catch (Exception e) {
                        GM.ShowError(ActExpPickupItems.this, R.string.errDataUpdate);
                    }
                }
            };

            // When quantities come only from the scanner or scans need no confirmation, a scanned
            // line without detail editing or sub-lines is confirmed at once by calling the OK
            // listener with the numpad as dialog, without showing it.
            if (!bReadOnly && odt instanceof OPickupDokladPolozka &&
                    (CoApp.zadavatMnozstviPouzeScannerem || CoApp.scanovatBezPotvrzovani) &&
                    !numPad.bEditDetails && !numPad.docLine.hasSubLines()) {
                numPad.okListener.onClick(numPad, Activity.RESULT_OK);
            } else
                numPad.show();
        } catch (Exception e) {
            GM.ShowError(this, e, R.string.errDbRead);
        } finally {
            // Afterwards the scanner stays on while the numpad is open, otherwise editing is
            // re-enabled, unless a no-edit scan dialog is showing.
            if (!dlgNOEDITSCANShowing) {
                if (numPad != null && numPad.isShowing())
                    enableSCANNER(true);
                else
                    enableEDIT(true);
            }
        }
    }

    /**
     * Stamps the pickup time and quantity and sets the result code: 3 for zero, 1 when
     * evalTolerance returns 0, otherwise 2; a line without Poradi gets the next number.
     */
    private void onEditAsynchOK(OPickupDokladPolozka pickup, double qty) {
        try {
            bModified = true;
            pickup.dtPickup.setTimeInMillis(System.currentTimeMillis());
            pickup.mnozstviPickup = qty;
            // ulozi vysledek pickovani
            if (qty == 0)
                pickup.vysledekPickovani = 3;
            else
                pickup.vysledekPickovani = (pickup.evalTolerance(qty) == 0 ? 1 : 2);

            if (pickup.poradi <= 0)
                pickup.poradi = ++maxPoradi;
            pickup.save(false);

            // deleted item also deletes its sub items
            if (qty == 0) {
                // Deleting a line also marks every line whose NadrazenaPolozka_ID points to it as
                // picked now with zero quantity and result code 3.
                String sql = String.format("UPDATE PickupDokladPolozka SET DatumPickup='%s', MnozstviPickup = 0, VysledekPickovani = %d WHERE NadrazenaPolozka_ID = '%s'"
                        , DBase.dbTime(new GregorianCalendar()), 3, pickup.id);
                DBase.db.execSQL(sql);
            }

            if (isAllPicked())
                btnWizard.setText(R.string.labelFinish);
            // A deletion changes several rows and may drop out under the checkbox filter, so the
            // query is rebuilt; any other change reruns the same cursor query in place.
            if (qty == 0)
                onUpdateData(-1);
            else {
                list.getCursor().requery(); //refresh data
                list.getListView().invalidateViews();
            }
        } catch (Exception e) {
            GM.ShowError(this, R.string.errDataUpdate);
        }

    }

    /**
     * Cancelling goes through a confirmation dialog for this pickup; the superclass cancel runs
     * only when it reports success or in test mode.
     */
    @Override
    protected void onCancel() {
        ShowDialogScanOK(new DlgCancelOnline(this, 11, R.string.msgCancelPickup, pickup.id, new GM.FinishListener() {
            @Override
            public void onFinished(boolean res) {
                if (res || CoApp.TESTMODE)
                    ActExpPickupItems.super.onCancel();
            }
        }), enableEDITSCANOnDismiss);
    }

    /**
     * After confirmation it opens ActExpPickupObaly, clearing the activities above it and passing
     * fromMenu on, then finishes; unlike the packaging button no docID extra is sent.
     */
    @Override
    protected void onOK() {
        GM.ShowQuestion(ActExpPickupItems.this, R.string.msgConfirmPickupWithObaly, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClearDissmissOnDialogScanOK(dialog);
                Intent i = new Intent(new Intent(ActExpPickupItems.this.getApplicationContext(), ActExpPickupObaly.class));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (getIntent().hasExtra("fromMenu"))
                    i.putExtra("fromMenu", getIntent().getStringExtra("fromMenu"));
                startActivity(i);
                finish();
            }
        }, null // cancel
        );

    }

}
