package cz.zenrario.mobiles5;

import android.app.Dialog;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Dialog for entering the quantity, unit, price and other data of one document line. It also acts
 * as the listener for its header lists, context menus and weighing.
 */
public class DlgNumpad extends Dialog implements OnHeaderListGetValueListener, OnHeaderListGetColorListener,
        OnHeaderListUpdateDataListener,View.OnCreateContextMenuListener,MenuItem.OnMenuItemClickListener,AdapterView.OnItemClickListener,OnWghListener {

    /**
     * Pixel height left free by the dialog root, below which the keypad text is reduced.
     */
    public static int LIMIT_FOR_KEYBOARD_REDUCTION = 80;

    /**
     * Up to 2 decimals without trailing zeros, e.g. 2.50 gives "2.5" and 3.0 gives "3". The
     * decimal separator follows the default locale.
     */
    private static DecimalFormat qtyFormat = new DecimalFormat("#.##");
    /**
     * Up to 4 decimals, e.g. 12.3400 gives "12.34".
     */
    private static DecimalFormat priceFormat = new DecimalFormat("#.####");

    /**
     * Static, so the setting is shared by all instances. It takes effect only when the dialog is
     * not read-only.
     */
    private static boolean showQtyIncr;

    private boolean firstKeyPress = true;

    private TextView labelName = null;
    private TextView labelStockQtyDescr = null;
    private TextView labelStockQty = null;
    private TextView labelMainMJ = null;
    private TextView labelQty = null;
    private TextView tvCurEdit = null;
    private TextView tvQty = null;
    private Spinner spMJ = null;
    private TextView tvPrice = null;
    private Spinner spCenPol = null;
    private TextView tvDetail = null;
    private HeaderList listDetails = null;
    private HeaderList listSubLn = null;
    private CheckBox chbVratka = null;
    private EditText etDisc = null;
    private TextView tvDtDeliv = null;
    private EditText etNote = null;
    private EditText etWghBrutto = null;
    private TextView tvWghKorekce = null;
    private ToggleButton btnWghOnOff = null;

    private TextView tabKeyboard = null;
    private TextView tabWeight = null;
    private TextView tabDetail = null;
    private TextView tabSubLn = null;
    private TextView tabOther = null;

    public boolean bEditDetails = false;
    public boolean bReadOnly = false;

    private boolean inclPrice = false;
    private boolean inclPList = false;
    private boolean inclPLevel = false;
    public boolean inclWeight = false;

    double ocekavaneMnozstvi = 0;
    public OZasoba zasoba = new OZasoba();
    public OArtikl artikl = new OArtikl();
    public ODoklad docHdr = null;
    public ODokladPolozka docLine = new ODokladPolozka();
    public ArrayList<ODokladPolozkaDetail> arrDocDetails = null;
    private DlgProdDetail dlgDetail = null;
    private SetupWghMachine setupWgh = new SetupWghMachine();
    public OWeightData wghData = new OWeightData();
    private boolean showStoreDetails = false;

    /**
     * All controls are refilled each time the dialog is shown, so docHdr, artikl and docLine must
     * be set beforehand. docHdr is read before any of the null checks below.
     */
    @Override
    protected void onStart() {
        super.onStart();

        //nastaveni velikosti okna
        try {
            // In landscape the window is enlarged to 65 % of the screen in both directions, e.g.
            // 1248 x 702 on a 1920 x 1080 screen. This happens only when the decor view is already
            // measured and is smaller than that in both width and height. Any failure leaves the
            // default size.
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

                int limitForLandScape = (int) ((dm.heightPixels * 0.65));
                int widthForLandScape = (int) ((dm.widthPixels * 0.65));

                int height = getWindow().getDecorView().getHeight();
                int width = getWindow().getDecorView().getWidth();

                if (width > 0 && width < widthForLandScape)
                    if (height > 0 && height < limitForLandScape)
                        getWindow().setLayout(widthForLandScape, limitForLandScape);
            }
        }
        catch ( Exception e ) {
            //nepodarilo se upravit okno
        }

        // Re-armed on every showing of the dialog.
        firstKeyPress = true;

        {
            // Prices are shown only if enabled globally, the article type is not 2, and the
            // document type is not 14, 16, 17 or 18. Purchase prices (typProdCen not 0) also need
            // zobrazovatNakupniCeny.
            boolean bAllowPrice = (CoApp.zobrazovatCeny &&
                    artikl.typArtiklu != 2 &&
                    docHdr.typDokladu != 18 &&
                    docHdr.typDokladu != 16 &&
                    docHdr.typDokladu != 17 &&
                    docHdr.typDokladu != 14 &&
                    ((docHdr.typProdCen == 0) || CoApp.zobrazovatNakupniCeny));
            inclPrice = bAllowPrice;
            // The rows nest: the price level row needs the price list row, and the price list row
            // needs the price row.
            inclPList = (inclPrice && CoApp.existujiCeniky && !CoApp.zakazatZmenuCen
                    && docHdr.typProdCen == 0 && !docLine.pevnaCena);
            inclPLevel = (inclPList && CoApp.existujiHladiny);
            findViewById(R.id.rowPrice).setVisibility(inclPrice ? View.VISIBLE : View.GONE);
            findViewById(R.id.rowPriceList).setVisibility(inclPList ? View.VISIBLE : View.GONE);
            findViewById(R.id.rowPriceLevel).setVisibility(inclPLevel ? View.VISIBLE : View.GONE);
            //
            boolean bInvEntry = (docHdr.typDokladu == 17 || docHdr.typDokladu == 16);
            boolean bFirstStage = (docHdr.typDokladu == 12 && !CoApp.povolitInvSkladem);
            findViewById(R.id.rowStockQty).setVisibility((!bInvEntry && !bFirstStage &&
                    docHdr.typDokladu != 18)? View.VISIBLE : View.GONE);
            findViewById(R.id.btnRefresh).setVisibility( (!CoApp.existujiInventury &&
                    !artikl.isSadaKomplet() && artikl.typArtiklu != 1) ? View.VISIBLE : View.GONE);

            // po rozvrzeni se podle zbyvajici vysky obrazovky zmensi pismo tlacitek klavesnice
            findViewById(R.id.root).getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            findViewById(R.id.root).getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                            int rootViewHeight = findViewById(R.id.root).getHeight();

                            DisplayMetrics displaymetrics = new DisplayMetrics();
                            getWindow().getWindowManager().getDefaultDisplay()
                                    .getMetrics(displaymetrics);

                            int screenHeight = displaymetrics.heightPixels;

                            Button btn = findViewById(R.id.btn0);
                            // This is the screen height left over by the dialog root. Below
                            // LIMIT_FOR_KEYBOARD_REDUCTION the key text drops from 30 to 18. For
                            // example, a 1280 px screen with a 1220 px root leaves 60, so the keys
                            // get 18.
                            int availableHeight = screenHeight - rootViewHeight;
                            btn.setTextSize(availableHeight < LIMIT_FOR_KEYBOARD_REDUCTION ?
                                    18f : 30f);

                            btn = findViewById(R.id.btn1);
                            btn.setTextSize(availableHeight < LIMIT_FOR_KEYBOARD_REDUCTION ?
                                    18f : 30f);

                            btn = findViewById(R.id.btn2);
                            btn.setTextSize(availableHeight < LIMIT_FOR_KEYBOARD_REDUCTION ?
                                    18f : 30f);

                            btn = findViewById(R.id.btn3);
                            btn.setTextSize(availableHeight < LIMIT_FOR_KEYBOARD_REDUCTION ?
                                    18f : 30f);

                            btn = findViewById(R.id.btn4);
                            btn.setTextSize(availableHeight < LIMIT_FOR_KEYBOARD_REDUCTION ?
                                    18f : 30f);

                            btn = findViewById(R.id.btn5);
                            btn.setTextSize(availableHeight < LIMIT_FOR_KEYBOARD_REDUCTION ?
                                    18f : 30f);

                            btn = findViewById(R.id.btn6);
                            btn.setTextSize(availableHeight < LIMIT_FOR_KEYBOARD_REDUCTION ?
                                    18f : 30f);

                            btn = findViewById(R.id.btn7);
                            btn.setTextSize(availableHeight < LIMIT_FOR_KEYBOARD_REDUCTION ?
                                    18f : 30f);

                            btn = findViewById(R.id.btn8);
                            btn.setTextSize(availableHeight < LIMIT_FOR_KEYBOARD_REDUCTION ?
                                    18f : 30f);

                            btn = findViewById(R.id.btn9);
                            btn.setTextSize(availableHeight < LIMIT_FOR_KEYBOARD_REDUCTION ?
                                    18f : 30f);

                            btn = findViewById(R.id.btnBack);
                            btn.setTextSize(availableHeight < LIMIT_FOR_KEYBOARD_REDUCTION ?
                                    18f : 30f);

                            btn = findViewById(R.id.btnClear);
                            btn.setTextSize(availableHeight < LIMIT_FOR_KEYBOARD_REDUCTION ?
                                    18f : 30f);

                            btn = findViewById(R.id.btnEsc);
                            btn.setTextSize(availableHeight < LIMIT_FOR_KEYBOARD_REDUCTION ?
                                    18f : 30f);

                            btn = findViewById(R.id.btnDot);
                            btn.setTextSize(availableHeight < LIMIT_FOR_KEYBOARD_REDUCTION ?
                                    18f : 30f);

                            btn = findViewById(R.id.btnEnter);
                            btn.setTextSize(availableHeight < LIMIT_FOR_KEYBOARD_REDUCTION ?
                                    18f : 30f);

                            // This also replaces dlgDetail with the briefly shown instance.
                            if (HeaderActivity.isUrovo) {
                                //dialog detailu se jednou otevre a hned zavre, focus se pak preda na focus_thief
                                dlgDetail = new DlgProdDetail(DlgNumpad.this.getContext());
                                dlgDetail.show();
                                dlgDetail.dismiss();
                                findViewById(R.id.focus_thief).requestFocus();
                            }

                        }
                    });

            // In portrait without a price level row, the name wraps to 3 lines, or 2 when the
            // price list row takes space. Otherwise it is one scrolling line.
            if (!inclPLevel &&
                    getContext().getResources().getConfiguration().orientation ==
                            Configuration.ORIENTATION_PORTRAIT) {
                labelName.setHorizontallyScrolling(false);
                labelName.setMaxLines(inclPList ? 2 : 3);
            } else {
                labelName.setHorizontallyScrolling(true);
                labelName.setMaxLines(1);
            }

            labelName.setText((docLine != null && !TextUtils.isEmpty(docLine.nazev)) ?
                    docLine.nazev : artikl.nazev);

            //zjistit ocekavane mnozstvi
            if (ocekavaneMnozstvi == 0 && docLine != null &&
                    (GM.isGuidValid(docLine.polozkaVzorID) ||
                            GM.isGuidValid(docLine.polozkaKontrolaID))) {
                //k polozce dokladu existuje polozka vzoru
                ocekavaneMnozstvi = docLine.mnozstviVzor;
            }

            if (ocekavaneMnozstvi != 0) {
                labelStockQtyDescr.setText(R.string.labelStockExp);

                // The format is expected / stock(predicted). If the text exceeds 20 characters,
                // the predicted part in parentheses is dropped to fit the label.
                String text = String.format(" %s / %s(%s)",GM.formatQty(ocekavaneMnozstvi,0,4),
                        GM.formatQty(zasoba.mnozstvi,0,4),
                        GM.formatQty(zasoba.getPredpokladaneMnozstvi(),0,4));
                if ( text.length() > 20 )
                    text = String.format(" %s / %s",GM.formatQty(ocekavaneMnozstvi,0,4),
                            GM.formatQty(zasoba.mnozstvi,0,4));

                labelStockQty.setText(text);
            }
            else {
                labelStockQtyDescr.setText(R.string.labelStockQty);
                labelStockQty.setText(
                        String.format("%s (%s)",
                                GM.formatQty(zasoba.mnozstvi,0,4),
                                GM.formatQty(zasoba.getPredpokladaneMnozstvi(),0,4)));
            }

            labelMainMJ.setText(artikl.MJ);

            // Called before tvQty.isEnabled is read below. It is called again at the end, after
            // units and details are loaded.
            enableQty();

            updateQtyColor(docLine.mnozstvi < 0);
            // The keyboard tab appears only if something is editable: not read-only, and the
            // quantity or the price can be entered.
            tabKeyboard.setVisibility((!bReadOnly && (tvQty.isEnabled() || inclPrice)) ? View.VISIBLE: View.GONE);
            tabWeight.setVisibility(inclWeight ? View.VISIBLE : View.GONE);
            tabDetail.setVisibility(bEditDetails ? View.VISIBLE : View.GONE);
            tabSubLn.setVisibility(docLine.hasSubLines() ? View.VISIBLE : View.GONE);
            tabOther.setVisibility((!getContext().getResources().getBoolean(R.bool.isTablet) &&
                    docHdr != null && docHdr.typDokladu != 17 ?
                    View.VISIBLE : View.GONE));

            if (inclPrice) {
                // A price is editable unless the dialog is read-only, price changes are forbidden,
                // the line has a fixed price, or the document is a production document.
                boolean bAllowEdit = (!bReadOnly && !CoApp.zakazatZmenuCen &&
                        !docLine.pevnaCena && !docHdr.isVyrobka());

                // An editable price shows raw up to 4 decimals. A locked price uses formatQty with
                // 2 to 4 decimals.
                tvPrice.setText(bAllowEdit ?
                        priceFormat.format(docLine.cenaJednotkova) : GM.formatQty(docLine.cenaJednotkova, 2, 4));
                tvPrice.setEnabled(bAllowEdit);
                // For a template line of article type 1, a locked price stays enabled so it can be
                // long-pressed, but it is not clickable. If the price is the current edit target,
                // tvCurEdit is cleared so key presses do not go to the locked price.
                if (!bAllowEdit && GM.isGuidValid(docLine.polozkaVzorID) && artikl.typArtiklu == 1){
                    if ( tvCurEdit == tvPrice )
                        tvCurEdit = null;
                    tvPrice.setEnabled(true);
                    tvPrice.setClickable(false);
                    tvPrice.setLongClickable(true);
                    tvPrice.setBackgroundResource(R.drawable.roundedcornerdisabled);
                    tvPrice.setOnLongClickListener(new View.OnLongClickListener() {
                        // The long press unlocks the price once. The long-click handling is then
                        // removed and the price becomes the edit target.
                        @Override
                        public boolean onLongClick(View view) {
                            //dlouhym stiskem se povoli editace ceny
                            tvPrice.setClickable(true);
                            tvPrice.setLongClickable(false);
                            tvPrice.setOnLongClickListener(null);
                            setCurEdit(tvPrice);
                            return true;
                        }
                    });
                }
                else
                    tvPrice.setOnLongClickListener(null);
                updateVATinfo();
            }

            // Type 14 always allows a return. The listed types allow it only when returns are
            // enabled and details are not being edited.
            boolean bAllowVratka = (docHdr.typDokladu == 14);

            if (CoApp.povolitVratky && !bEditDetails && docHdr != null)
                switch (docHdr.typDokladu) {
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 11:
                    case 13:
                    case 20:
                    case 21:
                    case 22:
                        bAllowVratka = true;
                        break;
                }

            findViewById(R.id.rowVratka).setVisibility(bAllowVratka ? View.VISIBLE : View.GONE);
            // The checkbox is checked for a negative quantity, or for a zero quantity on a line
            // marked vazbaVratka.
            chbVratka.setChecked(bAllowVratka && (docLine.mnozstvi < 0 ||(docLine.mnozstvi == 0 && docLine.vazbaVratka)));
            chbVratka.setOnClickListener(bReadOnly || !bAllowVratka ? null: onBtnClick);
            chbVratka.setEnabled(!bReadOnly);

            // The discount row is shown only when prices are shown and the document type is not
            // 12.
            findViewById(R.id.rowDisc).setVisibility(CoApp.zobrazovatCeny && docHdr.typDokladu != 12 ?
                    View.VISIBLE : View.GONE);
            if (CoApp.zobrazovatCeny && docHdr.typDokladu != 12) {
                etDisc.setText(GM.formatQty(docLine.sleva));
                etDisc.setEnabled(!bReadOnly && !CoApp.zakazatZmenuCen && !docLine.pevnaCena);
            }

            // The delivery date is used only for document types 1 and 20.
            findViewById(R.id.rowDtDeliv).setVisibility((docHdr.typDokladu == 1 ||
                    docHdr.typDokladu == 20) ? View.VISIBLE : View.GONE);
            if (docHdr.typDokladu == 1 ||
                    docHdr.typDokladu == 20) {
                tvDtDeliv.setText(GM.formatDate(docLine.datumDod));
                tvDtDeliv.setOnClickListener(bReadOnly ? null : onDateClick);
            }

            etNote.setText(docLine.poznamka);
            etNote.setEnabled(!bReadOnly);

            Cursor cur = null;
            try{
                // This fills docLine.zadanaMJ itself with the article's main unit, not just the
                // display.
                if (TextUtils.isEmpty(docLine.zadanaMJ))
                    docLine.zadanaMJ = artikl.MJ;

                // Adapters survive between showings, so they are cleared and refilled.
                ArrayAdapter<OArtiklMJ> ad = (ArrayAdapter<OArtiklMJ>) spMJ.getAdapter();
                if (ad == null) {
                    ad = new ArrayAdapter<OArtiklMJ>(getContext(), R.layout.rowspinner,
                            new ArrayList<OArtiklMJ>());
                    ad.setDropDownViewResource(R.layout.rowspinner);
                    spMJ.setAdapter(ad);
                }
                ad.clear();

                int iSelPos = -1;
                // Alternative units are offered only when editable and allowed, for non-inventory
                // types (not 16 or 17), and when typEvidence is not 1. Unit codes match
                // case-insensitively. With no match, the selection is left as it was.
                if (!bReadOnly && (CoApp.povolitAltMJ && docHdr.typDokladu != 16 &&
                        docHdr.typDokladu != 17 && artikl.typEvidence != 1)) {
                    String sql = "SELECT * FROM ArtiklJednotka WHERE Artikl = ?";
                    cur = DBase.db.rawQuery(sql, new String[]{String.valueOf(docLine.artiklID)});
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        OArtiklMJ aj = new OArtiklMJ(cur);
                        ad.add(aj);

                        if (aj.kod.equalsIgnoreCase(docLine.zadanaMJ))
                            iSelPos = ad.getCount() - 1;
                        cur.moveToNext();
                    }
                    cur.close();
                    cur = null;
                }

                // Without loaded units, the entered unit is the only entry. In read-only mode its
                // data is loaded from the database.
                if (ad.getCount() == 0) {
                    OArtiklMJ aj = new OArtiklMJ();
                    if (bReadOnly) {
                        aj.load(artikl.id, docLine.zadanaMJ);
                    }
                    aj.kod = docLine.zadanaMJ;
                    ad.add(aj);
                    iSelPos = 0;
                }

                // The item listener is detached while the selection is set and the quantity is
                // refreshed, so these programmatic changes do not reach onSelSpinner. It is
                // attached again afterwards only when the dialog is editable.
                spMJ.setOnItemSelectedListener(null);
                if (iSelPos >= 0 && iSelPos < ad.getCount())
                    spMJ.setSelection(iSelPos);
                setQtyIncr(!bReadOnly && showQtyIncr);
                updateQty(false);
                if (bReadOnly)
                    spMJ.setEnabled(false);
                else
                    spMJ.setOnItemSelectedListener(onSelSpinner);

                if (inclPList) {
                    if (spCenPol == null)
                        spCenPol = findViewById(R.id.spPriceList);

                    ArrayAdapter<OCenikPolozka> adCen = (ArrayAdapter<OCenikPolozka>) spCenPol.getAdapter();
                    if (adCen == null) {
                        adCen = new ArrayAdapter<OCenikPolozka>(getContext(), R.layout.rowspinner,
                                new ArrayList<OCenikPolozka>());
                        adCen.setDropDownViewResource(R.layout.rowspinner);
                        spCenPol.setAdapter(adCen);
                    }
                    adCen.clear();
                    int iSel = -1;

                    // The " - - " entry stands for no price list item. It is added when editing,
                    // or when the line has no valid level ID. It is preselected only when the line
                    // has no valid level ID.
                    if (!bReadOnly || !GM.isGuidValid(docLine.polozkaCenikuHladinaID)) {
                        OCenikPolozka cp = new OCenikPolozka();
                        cp.cenikNazev = " - - ";
                        adCen.add(cp);

                        if (!GM.isGuidValid(docLine.polozkaCenikuHladinaID))
                            iSel = adCen.getCount() - 1;
                    }

                    String sq = null;
                    String[] sqArgs = null;
                    // The IN list gets one placeholder per price list, in the order menu list,
                    // customer lists, default list. The article and currency arguments follow,
                    // matching the remaining placeholders. If no price list is known, sq stays
                    // null and only the " - - " entry remains.
                    if (!bReadOnly) {
                        //nejdriv fromMenu cenik, pak ceniky odberatele a pak vychozi cenik
                        StringBuilder sb = new StringBuilder();
                        ArrayList<String> args = new ArrayList<String>();
                        if (GM.isGuidValid(docHdr.fromMenu.cenikID)) {
                            sb.append('?');
                            args.add(String.valueOf(docHdr.fromMenu.cenikID));
                        }
                        for( OCenik cl : docHdr.odberatel.arrCenik) {
                            if ( sb.length() > 0)
                                sb.append(',');
                            sb.append('?');
                            args.add(String.valueOf(cl.id));
                        }
                        if (CoApp.vychoziCenik.isValid()) {
                            if ( sb.length() > 0)
                                sb.append(',');
                            sb.append('?');
                            args.add(String.valueOf(CoApp.vychoziCenik.id));
                        }

                        if ( sb.length() > 0) {
                            sq = String.format("SELECT PC.*, C.Nazev as cenikNazev FROM " +
                                    "Cenik AS C INNER JOIN PolozkaCeniku AS PC ON (C.ID IN (%s) AND C.ID = PC.Cenik" +
                                    " AND PC.Artikl = ?) WHERE C.KodMeny like ? ORDER BY C.Nazev",
                                    sb.toString());
                            args.add(String.valueOf(docLine.artiklID));
                            // If the document has no currency code, the default currency code is
                            // used to match price lists.
                            args.add(String.valueOf(TextUtils.isEmpty(docHdr.kodMeny) ?
                                    CoApp.vychoziKodMeny : docHdr.kodMeny));
                            sqArgs = args.toArray(new String[0]);
                        }
                    }
                    else if (!GM.isGuidValid(docLine.polozkaCenikuHladinaID)) {
                        sq = "SELECT PC.*, C.Nazev as cenikNazev FROM " +
                                "Cenik AS C INNER JOIN PolozkaCeniku AS PC ON (PC.id = ? AND C.ID = PC.Cenik)";
                        sqArgs = new String[]{String.valueOf(docLine.polozkaCeniku.id)};
                    }

                    if (!TextUtils.isEmpty(sq)) {
                        cur = DBase.db.rawQuery(sq, sqArgs);
                        cur.moveToFirst();
                        while (!cur.isAfterLast()) {
                            OCenikPolozka cp = new OCenikPolozka(cur);
                            cp.cenikNazev = DBase.getString(cur, "cenikNazev");
                            adCen.add(cp);

                            if (cp.id.equalsIgnoreCase(docLine.polozkaCeniku.id))
                                iSel = adCen.getCount() - 1;
                            cur.moveToNext();
                        }
                        cur.close();
                        cur = null;
                    }

                    spCenPol.setOnItemSelectedListener(null);
                    if (iSel >= 0 && iSel < adCen.getCount())
                        spCenPol.setSelection(iSel);

                    // A read-only spinner is disabled only when it has entries. Otherwise it gets
                    // the selection listener like an editable one.
                    if (bReadOnly && adCen.getCount() > 0)
                        spCenPol.setEnabled(false);
                    else
                        spCenPol.setOnItemSelectedListener(onSelSpinner);
                }

                updateSpHladina();

                // The gross weight starts at the current quantity, fully selected so the first
                // input replaces it. Weighing starts automatically only for a weight unit with
                // autoStart set.
                if (inclWeight) {
                    wghData.reset();
                    tvWghKorekce.setText("0");
                    etWghBrutto.setText(qtyFormat.format(docLine.mnozstvi));
                    etWghBrutto.setSelection(0, etWghBrutto.getText().length());

                    btnWghOnOff.setChecked(setupWgh.autoStart && isWeightMJ());
                }

                // Columns are cleared and rebuilt on every showing, so repeated init calls do not
                // duplicate them.
                if ( docLine.hasSubLines()) {
                    if ( listSubLn != null) {
                        listSubLn.availColumns.clear();
                        listSubLn.defaultColumns.clear();
                    }
                    else
                        listSubLn = (HeaderList) findViewById(R.id.listSubLn);

                    listSubLn.prefSuffix = String.format("%d", R.string.labelComponents);
                    ColumnMapping cmName = new ColumnMapping("", 0, R.string.labelName);
                    ColumnMapping cmCatalog = new ColumnMapping("", 0, R.string.labelCatalog);
                    ColumnMapping cmUPrice = new ColumnMapping("", 2, R.string.labelUnitPrice);
                    ColumnMapping cmQty = new ColumnMapping("", 2, R.string.labelQty);
                    ColumnMapping cmQtySt = new ColumnMapping("", 2, R.string.labelStockQty);
                    ColumnMapping cmQtyExp = new ColumnMapping("", 2, R.string.labelExpQty);

                    listSubLn.availColumns.add(cmName);
                    listSubLn.availColumns.add(new ColumnMapping("", 0, R.string.labelShort20));
                    listSubLn.availColumns.add(new ColumnMapping("", 0, R.string.labelShort12));
                    listSubLn.availColumns.add(cmCatalog);
                    listSubLn.availColumns.add(new ColumnMapping("", 0, R.string.labelCode));
                    listSubLn.availColumns.add(new ColumnMapping("", 0, R.string.labelPLU));
                    listSubLn.availColumns.add(new ColumnMapping("", 0, R.string.labelBarCode));
                    listSubLn.availColumns.add(new ColumnMapping("", 0, R.string.labelBaleni));
                    listSubLn.availColumns.add(new ColumnMapping("", 0, R.string.labelZnacka));
                    listSubLn.availColumns.add(new ColumnMapping("", 0, R.string.labelVarianta));
                    listSubLn.availColumns.add(new ColumnMapping("", 0, R.string.labelVyrobce));
                    if (CoApp.zobrazovatCeny && (docHdr.typProdCen == 0 || CoApp.zobrazovatNakupniCeny))
                        listSubLn.availColumns.add(cmUPrice);
                    listSubLn.availColumns.add(cmQty);
                    listSubLn.availColumns.add(cmQtySt);
                    listSubLn.availColumns.add(cmQtyExp);

                    if (!CoApp.zobrazovatCeny || (docHdr.typProdCen != 0 && !CoApp.zobrazovatNakupniCeny))
                        listSubLn.defaultColumns.add(new Column(cmName,
                            -2, 3, 20, 0, Color.rgb(255, 255, 192),
                            new Row[]{new Row(new Column[]{new Column(cmCatalog, -2, 3, 12, 0)})}));
                    else
                        listSubLn.defaultColumns.add( new Column(cmName,
                            -2, 3, 20, 0, Color.rgb(255, 255, 192),
                            new Row[]{new Row(new Column[]{new Column(cmCatalog, -2, 3, 12, 0),
                                    new Column(cmUPrice, 105, 5, 12, 0)})}));

                    listSubLn.defaultColumns.add(new Column(cmQty, 100, 21, 22, 0,
                            new Row[]{new Row(new Column[]{new Column(cmQtySt, -2, 5, 12, 0),
                                    new Column(cmQtyExp, 50, 5, 12, 0)})}));

                    listSubLn.init(DlgNumpad.this);
                    // Data is set only when it is a different list object than the one already
                    // shown.
                    if ( listSubLn.getData() != docLine.arrSubLines)
                        listSubLn.setData(docLine.arrSubLines);
                    listSubLn.getListView().setOnItemClickListener(DlgNumpad.this);
                    listSubLn.getListView().setOnCreateContextMenuListener((bReadOnly || !CoApp.podpolozkyMenitMnozstvi) ? null: DlgNumpad.this);

                    Button btnAdd = findViewById(R.id.btnAddSubLn);
                    // Components can be added only when editable and component quantities may
                    // change. Lines bound to a template or check document with a fulfilment rule
                    // are excluded.
                    boolean mayAddSubLn = !bReadOnly && CoApp.podpolozkyMenitMnozstvi && docHdr != null &&
                            !(GM.isGuidValid(docHdr.vzorID) &&
                                    (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne)) &&
                            !(GM.isGuidValid(docHdr.vzorKontrolaID) &&
                                    (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne));

                    btnAdd.setVisibility(mayAddSubLn ? View.VISIBLE : View.GONE);
                    btnAdd.setOnClickListener(mayAddSubLn ? onBtnClick : null);
                }

                if ( bEditDetails) {
                    int labelId = R.string.labelSkPos;
                    // The label follows typEvidence: 1 serial numbers, 2 batches, 3 expiry,
                    // anything else stock positions.
                    switch ( artikl.typEvidence ) {
                        case 1 : labelId = R.string.labelEvVyrobniCisla; break;
                        case 2 : labelId = R.string.labelEvVyrobniSerie; break;
                        case 3 : labelId = R.string.labelEvExspirace; break;
                    }
                    String detailsLabel = getContext().getString(labelId);
                    if ( getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE )
                        tvDetail.setText( detailsLabel);
                    tabDetail.setText( detailsLabel);

                    if ( listDetails != null) {
                        listDetails.availColumns.clear();
                        listDetails.defaultColumns.clear();
                    }
                    else
                        listDetails = (HeaderList) findViewById(R.id.listDetail);

                    // The suffix is extended below with _P, _SPT or _SP, so each column variant
                    // gets a different prefSuffix.
                    listDetails.prefSuffix = String.format("%d", labelId);
                    boolean mayRegUsedInDetails = docHdr != null && GM.isGuidValid(docHdr.vzorKontrolaID);

                    ColumnMapping cmSP = new ColumnMapping("x",  2, R.string.labelSkPos);
                    ColumnMapping cmQty = new ColumnMapping("",  2, R.string.labelQty);
                    ColumnMapping cmQtySt = new ColumnMapping("",  2, R.string.labelStockQty);
                    ColumnMapping cmQtyExp = new ColumnMapping("",  2, R.string.labelExpQty);

                    if ( labelId == R.string.labelSkPos) {
                        if (CoApp.existSkPos(docLine.skladID)) {
                            listDetails.availColumns.add(cmSP);
                            listDetails.defaultColumns.add(
                                    new Column(cmSP, -2, 3, 18, 0));
                        }
                        if (mayRegUsedInDetails || isVzorWithDet())
                            listDetails.availColumns.add(cmQtyExp);
                    }
                    else {
                        ColumnMapping cmTyp = new ColumnMapping("x",  0, labelId);
                        ColumnMapping cmExp = new ColumnMapping("x", 3, R.string.labelEvDatExsp);

                        listDetails.availColumns.add(cmTyp);
                        listDetails.availColumns.add(cmExp);
                        if (mayRegUsedInDetails || isVzorWithDet())
                            listDetails.availColumns.add(cmQtyExp);

                        Column c = (new Column(cmTyp, -2, 3, 18, 0));

                        if (CoApp.existSkPos(docLine.skladID)) {
                            listDetails.prefSuffix += "_P";
                            listDetails.availColumns.add(cmSP);

                            c.rows.add(new Row(new Column[]{new Column(cmSP, -2, 3, 14, 0),
                                    new Column(cmExp, 90, 5, 14, 0)}));
                        }
                        else {
                            c.rows.add(new Row(new Column[]{new Column(cmExp, -2, 3, 14, 0)}));
                        }
                        listDetails.defaultColumns.add(c);
                    }

                    if ( docHdr.isPrevodka() && CoApp.existSkPos(docHdr.cilovySkladID))
                    {
                        ColumnMapping cmSpTo = new ColumnMapping("", 2,  R.string.labelSkPosTo);
                        ColumnMapping cmSpToQty = new ColumnMapping("", 2, R.string.labelStockToQty);

                        listDetails.prefSuffix += ((artikl.typEvidence == 0 && !CoApp.existSkPos(docLine.skladID)) ? "_SPT" : "_SP");

                        listDetails.availColumns.add(cmSpTo);
                        listDetails.availColumns.add(cmSpToQty);

                        int attrs = (artikl.typEvidence == 0 && !CoApp.existSkPos(docLine.skladID)) ?
                                3 : 5;

                        listDetails.defaultColumns.add(
                                new Column(cmSpTo, -2, attrs, 18, 0,
                                        new Row[]{new Row(new Column[]{new Column(cmSpToQty, 90, attrs, 12, 0)})}));
                    }

                    listDetails.availColumns.add(cmQty);
                    listDetails.availColumns.add(cmQtySt);

                    Row r = new Row(new Column[]{new Column(cmQtySt, -2, 5, 12, 0)});
                    if (mayRegUsedInDetails || isVzorWithDet()) {
                        r.add(new Column(cmQtyExp, 50, 5, 12, 0));
                    }
                    listDetails.defaultColumns.add( new Column(cmQty, 80, 21, 18, 0, new Row[]{r}));

                    listDetails.init(DlgNumpad.this);

                    // The shown details are rebuilt from arrDocDetails on every showing. A null
                    // arrDocDetails gives an empty list.
                    ArrayList<ODokladPolozkaDetail> viewDetails = getViewDetails();
                    viewDetails.clear();
                    if (this.arrDocDetails != null)
                        viewDetails.addAll(this.arrDocDetails);

                    updateListDetails(showStoreDetails);
                    onDetailsChanged(0);
                    listDetails.getListView().setOnItemClickListener(bReadOnly ? null : DlgNumpad.this);
                    listDetails.getListView().setOnCreateContextMenuListener(bReadOnly ? null : DlgNumpad.this);

                    Button addDetail = findViewById(R.id.btnAddDetail);
                    // && binds tighter than ||, so a production document with sub-lines is one
                    // alternative. Template and check fulfilment rules still exclude free entry.
                    boolean mayRegArbitrary = !bReadOnly &&
                            (artikl.typEvidence == 0 ||
                                    docHdr.typSklPohybu == 2 ||
                                    docHdr.typSklPohybu == 4 ||
                                    docHdr.typDokladu == 1 ||
                                    docHdr.typDokladu == 20 ||
                                    docHdr.typDokladu == 18 ||
                                    docHdr.isVyrobka() && docLine.hasSubLines()) &&
                            !(isVzorWithDet() &&
                                    (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne)) &&
                            !(mayRegUsedInDetails &&
                                    (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne));

                    addDetail.setVisibility(mayRegArbitrary ? View.VISIBLE : View.GONE);
                    addDetail.setOnClickListener(mayRegArbitrary ? onBtnClick : null);

                    Button selDetail = findViewById(R.id.btnSelDetail);

                    // Existing details can be selected only for tracked articles (typEvidence not
                    // 0) outside document type 18, under the same fulfilment exclusions.
                    boolean mayRegSelected = !bReadOnly && artikl.typEvidence != 0 &&
                            docHdr.typDokladu != 18 &&
                            !( isVzorWithDet() && (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne)) &&
                            !( mayRegUsedInDetails && (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne));

                    selDetail.setVisibility(mayRegSelected ? View.VISIBLE: View.GONE);
                    selDetail.setOnClickListener(mayRegSelected ? onBtnClick : null);
                }
                else {
                    // Without detail editing, details left from an earlier showing are cleared.
                    clearListDetails();
                }
            }
            catch ( Exception e) {
                GM.ShowError(getContext(),e, R.string.errDbRead);
            }
            finally {
                // This closes a cursor left open when a read loop was interrupted by an exception.
                if ( cur != null )
                    try { if ( !cur.isClosed()) cur.close(); }
                    catch ( Exception e) { }
            }

            //nastaveni aktualni polozky (pro klavesy)
            enableQty();
            // The quantity becomes the key target. The second argument is false when a weight unit
            // will switch to the weighing tab.
            setCurEdit(tvQty, !inclWeight || !isWeightMJ());

            if (inclWeight && isWeightMJ())
                setCurTab(tabWeight);
            else if (!bReadOnly && bEditDetails && CoApp.predvyplnovatOcekMnozstvi &&
                    docLine != null && docLine.mnozstvi == 0 && tvQty.isEnabled()) {
                //jediny editovatelny detail se predvyplni ocekavanym mnozstvim
                ODokladPolozkaDetail detail = docLine.getSingleEditableDetail(docHdr,getViewDetails());
                if (detail != null){
                    double newQty = detail.isValid() ?  detail.mnozstvi :0;
                    detail.mnozstvi = 0;
                    if (initDetailQty(detail))
                        afterDetailEdited(detail,getViewDetails().indexOf(detail),newQty,false);
                }
            }
        }
    }

}
