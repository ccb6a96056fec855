package cz.zenrario.mobiles5;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DlgNumpad extends Dialog implements OnHeaderListGetValueListener, OnHeaderListGetColorListener, OnHeaderListUpdateDataListener,
        View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener, AdapterView.OnItemClickListener, OnWghListener {
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
    private static DecimalFormat qtyFormat = new DecimalFormat("#.##");
    private static DecimalFormat priceFormat = new DecimalFormat("#.####");
    private static String decSep = ".";
    private static boolean showQtyIncr = false;

    static {
        qtyFormat.setGroupingUsed(false);
        qtyFormat.setDecimalSeparatorAlwaysShown(false);
        // The decimal separator comes from the default locale's symbols when the class loads. A
        // locale that uses a comma gives ",", not the initial ".". It does not change if the
        // locale changes later.
        decSep = Character.toString(qtyFormat.getDecimalFormatSymbols().getDecimalSeparator());
        priceFormat.setGroupingUsed(false);
        priceFormat.setDecimalSeparatorAlwaysShown(false);
    }

    private boolean firstKeyPress = true;
    private Button btnDecSep = null;
    private TextView labelName = null;
    private TextView labelVATinfo = null;
    private TextView labelStockQtyDescr = null;
    private TextView labelStockQty = null;
    private TextView labelMainMJ = null;
    private TextView labelQty = null;

    // Vstupy do dokladu -------------------------------------
    private TextView tvCurEdit = null;
    private TextView tvQty = null;
    private Spinner spMJ = null;
    private TextView tvPrice = null;
    private Spinner spCenPol = null;        // cenove polozky
    private Spinner spHladina = null;       // cenove hladiny daneho typu
    private TextView tvDetail = null;
    private HeaderList listDetails = null;  // seznam detailu
    private HeaderList listSubLn = null;   // seznam podpolozek vazby
    private CheckBox chbVratka = null;      // vratka
    private EditText etDisc = null;         // zadana sleva
    private TextView tvDtDeliv = null;      // datum dodani
    private EditText etNote = null;         // poznamka k polozce
    private EditText etWghBrutto = null;    // brutto vaha
    private TextView tvWghKorekce = null;   // korekce we vahe
    private ToggleButton btnWghOnOff = null;
    private TextView curTab = null;
    private TextView tabKeyboard = null;
    private TextView tabWeight = null;      // na vahu
    private TextView tabDetail = null;
    private TextView tabSubLn = null;
    private TextView tabOther = null;

    public OnClickListener okListener = null;
    public boolean bEditDetails = false;
    public boolean bReadOnly = false;
    private boolean inclPrice = false, inclPList = false, inclPLevel = false;
    public boolean inclWeight = false;
    double ocekavaneMnozstvi = 0;

    public OZasoba zasoba = new OZasoba();
    public OArtikl artikl = new OArtikl();
    public ODoklad docHdr = null;
    public ODokladPolozka docLine = new ODokladPolozka();
    public ArrayList<ODokladPolozkaDetail> arrDocDetails = null;
    private DlgNumpadDetail numPadDetail = null;
    public double initQty = 0;

    private DlgNumpad numPadSubLn = null;
    public HashMap<String, ArrayList<ODokladPolozkaDetail>> mapSubLnDetail = null;
    public boolean isSubLn = false;

    public ArrayList<ODokladPolozka> arrLnProPrebytecneMnozstvi = null;
    public boolean rozdelitPrebytecneMnozstvi = false;

    private DlgProdDetail dlgDetail = null;

    private SetupWghMachine setupWgh = new SetupWghMachine();
    private TaskWghComm taskWgh = null;
    public OWeightData wghData = new OWeightData();

    public static int LIMIT_FOR_KEYBOARD_REDUCTION = 80;

    public DlgNumpad(Context context, final OnClickListener okListener, final int qtyDecimalPlaces) {
        super(context);
        this.okListener = okListener;
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Order on close: stop the weight task, clear the detail list, then give editing
                // back to a HeaderActivity owner.
                finishTaskWeight();
                clearListDetails();
                if (context instanceof HeaderActivity) ((HeaderActivity) context).enableEDIT(true);
            }
        });
        this.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The check runs each time the dialog is shown. It applies only when the line has
                // no unit price, the document is in a currency other than the default price
                // list's, typProdCen is 0 and the line is not yet valid.
                if (docLine != null && docHdr != null) {
                    if (docLine.cenaJednotkova == 0 && docHdr.vCiziMene(CoApp.vychoziCenik.kodMeny) &&
                            docHdr.typProdCen == 0 && !docLine.isValid()) {
                        String msg = String.format("%s (%s)", getContext().getString(R.string.errNoPriceInCurr), docHdr.kodMeny);
                        // If the price can still be typed, the user is only warned. Otherwise the
                        // dialog shows an error and closes.
                        if (inclPrice && tvPrice != null && tvPrice.isEnabled())
                            GM.ShowInfo(getContext(), msg);
                        else {
                            GM.ShowError(getContext(), msg);
                            dismiss();
                        }

                    }
                }
            }
        });

        // qtyFormat and priceFormat are static, so these limits apply to every DlgNumpad; the
        // dialog built most recently sets the decimal places for all of them.
        qtyFormat.setMaximumFractionDigits(qtyDecimalPlaces);
        priceFormat.setMaximumFractionDigits(CoApp.priceDecPlaces);
    }

    public DlgNumpad(Context context, OnClickListener listener) {
        this(context, listener, CoApp.qtyDecPlaces);
    }

    private boolean isWeightMJ() {
        // A null docLine or empty zadanaMJ falls back to the article's unit. Units are compared
        // ignoring case, so "KG" and "kg" both count as weight.
        String zMJ = docLine != null ? docLine.zadanaMJ : "";
        if (TextUtils.isEmpty(zMJ)) zMJ = artikl.MJ;
        return zMJ.equalsIgnoreCase("kg") || zMJ.equalsIgnoreCase("dkg") || zMJ.equalsIgnoreCase("g") || zMJ.equalsIgnoreCase("oz") || zMJ.equalsIgnoreCase("lb") || zMJ.equalsIgnoreCase("q") || zMJ.equalsIgnoreCase("t");
    }

    private boolean isPrevodSimple() {
        // This is the complement of isPrevodDetailu for typDokladu 8. It is true only when the
        // article has typEvidence 0 and the warehouse has no stock positions. Both are false for
        // any other document type.
        return docHdr.typDokladu == 8 && artikl.typEvidence == 0 && !CoApp.existSkPos(docLine.skladID);
    }

    private boolean isPrevodDetailu() {
        return docHdr.typDokladu == 8 && (artikl.typEvidence != 0 || CoApp.existSkPos(docLine.skladID));
    }

    private boolean isVzorWithDet() {
        // A null or empty list gives false. One detail with a valid detailVzorID is enough for
        // true.
        if (arrDocDetails != null)
            for (ODokladPolozkaDetail d : arrDocDetails) if (GM.isGuidValid(d.detailVzorID)) return true;
        return false;
    }

    /**
     * Lists are emptied, not replaced, so holders of the same list objects see them cleared.
     * docHdr and isSubLn are left as they are.
     */
    public void reset() {
        if (artikl != null) artikl.reset();
        if (zasoba != null) zasoba.reset();
        if (docLine != null) docLine.reset();
        if (arrDocDetails != null) arrDocDetails.clear();
        if (mapSubLnDetail != null) mapSubLnDetail.clear();
        if (arrLnProPrebytecneMnozstvi != null) arrLnProPrebytecneMnozstvi.clear();
        initQty = 0;
        okListener = null;
        bEditDetails = false;
        bReadOnly = false;
        inclPrice = false;
        inclPList = false;
        inclPLevel = false;
        inclWeight = false;
        rozdelitPrebytecneMnozstvi = false;
        ocekavaneMnozstvi = 0;
    }

    private View.OnClickListener onSelEditClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setCurEdit(view);
        }
    };

    private View.OnClickListener onSelTab = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setCurTab(view);
        }
    };

    private View.OnClickListener onBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.labelQty:
                    // updateQty is called with true before showQtyIncr flips and with false after
                    // it. showQtyIncr is static, so the chosen mode carries over to later dialogs.
                    updateQty(true);
                    setQtyIncr(!showQtyIncr);
                    updateQty(false);
                    break;
                case R.id.tvName:
                    if (dlgDetail == null) dlgDetail = new DlgProdDetail(getContext());
                    dlgDetail.data.copyFrom(artikl);
                    if (docLine != null) dlgDetail.curStockID = docLine.skladID;
                    dlgDetail.show();
                    break;
                case R.id.btnRefresh:
                    CoCommunication.CommResultListener clisten = new CoCommunication.CommResultListener() {
                        @Override
                        public void onResult(boolean result, Bundle info) {
                            // This runs whatever the result flag says. Stock is read again from
                            // OZasoba, and the label changes only if the quantity or the expected
                            // quantity differs. The format is "quantity (expected)".
                            OZasoba zs = new OZasoba(docLine.skladID, artikl.id);
                            if (zs.mnozstvi != zasoba.mnozstvi || zs.getPredpokladaneMnozstvi() != zasoba.getPredpokladaneMnozstvi()) {
                                zasoba.copyFrom(zs);
                                labelStockQty.setText(String.format("%s (%s)", GM.formatQty(zasoba.mnozstvi, 0, 4), GM.formatQty(zasoba.getPredpokladaneMnozstvi(), 0, 4)));
                            }
                        }
                    };
                    CoCommunication.loadOnlineZasoba(getContext(), docLine.skladID, artikl.id, clisten);
                    break;
                case R.id.btnSelDetail:
                    onEditDetail(-1, true, "");
                    break;
                case R.id.btnAddDetail:
                    onEditDetail(-1);
                    break;
                case R.id.btnAddSubLn:
                    onAddSubLine();
                    break;
                case R.id.tvDetail:
                    updateListDetails(!showStoreDetails);
                    break;
                case R.id.chbVratka:
                    updateQtyColor(chbVratka.isChecked());
                    if (docLine.hasSubLines()) {
                        // Sub-line quantities change sign only when podpolozkyPotvrzovatMnozstvi
                        // is set. Each is rounded to qtyDecPlaces, e.g. 2.5 becomes -2.5, and
                        // unchecking flips it back.
                        if (CoApp.podpolozkyPotvrzovatMnozstvi)
                            for (ODokladPolozka pol : docLine.arrSubLines)
                                pol.mnozstvi = GM.round((pol.mnozstvi * -1), CoApp.qtyDecPlaces);
                        updateQty(true, true);
                        listSubLn.getListView().invalidateViews();
                    }
                    break;
                default:
                    buttonPressed(view.getId());
                    break;
            }
        }
    };

    private View.OnClickListener onDateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (docLine != null) {
                switch (v.getId()) {
                    case R.id.tvDtDeliv:
                        android.app.DatePickerDialog.OnDateSetListener cl = new android.app.DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker datePicker, int Y, int M, int D) {
                                // DatePicker and Calendar both count months from zero, so M is
                                // passed unchanged. The hour, minute and second are set to 0.
                                docLine.datumDod.set(Y, M, D, 0, 0, 0);
                                tvDtDeliv.setText(GM.formatDate(docLine.datumDod));
                            }
                        };
                        (new DatePickerDialog(getContext(), cl, docLine.datumDod.get(Calendar.YEAR), docLine.datumDod.get(Calendar.MONTH), docLine.datumDod.get(Calendar.DAY_OF_MONTH))).show();
                        break;
                }
            }
        }
    };

    private AdapterView.OnItemSelectedListener onSelSpinner = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (docLine == null) return;
            switch (parent.getId()) {
                case R.id.spMJ:
                    OArtiklMJ nejMJ = (OArtiklMJ) spMJ.getSelectedItem();
                    // This reacts only to a real unit change, ignoring case, so reselecting the
                    // same unit does nothing.
                    if (nejMJ != null && !nejMJ.kod.equalsIgnoreCase(docLine.zadanaMJ)) {
                        if (bEditDetails) { // pokud jsem editoval detaily, musim je pro zmenu MJ soucidat a mnozstvi vypocitat
                            // With edited details, the quantity is the sum of the detail
                            // quantities, rounded to qtyDecPlaces. Nothing is converted from the
                            // old unit.
                            docLine.mnozstvi = 0;
                            for (ODokladPolozkaDetail det : getViewDetails()) docLine.mnozstvi += det.mnozstvi;
                            docLine.mnozstvi = GM.round(docLine.mnozstvi, CoApp.qtyDecPlaces);
                            if (isSubLn) docLine.roundVazbaMnozstvi();
                        } else {
                            // The old unit is looked up in the adapter before zadanaMJ is
                            // overwritten. If no item matches, ejMJ stays null.
                            OArtiklMJ ejMJ = null;
                            ArrayAdapter<OArtiklMJ> ejs = (ArrayAdapter<OArtiklMJ>) spMJ.getAdapter();
                            if (ejs != null)
                                for (int i = 0; i < ejs.getCount(); i++) {
                                    if (ejs.getItem(i).kod.equalsIgnoreCase(docLine.zadanaMJ)) {
                                        ejMJ = ejs.getItem(i);
                                        break;
                                    }
                                }
                            updateQty(true, false, ejMJ);
                        }
                        // The new unit is stored only after the quantity has been taken in the old
                        // one. Then the field is redrawn in the new unit.
                        docLine.zadanaMJ = nejMJ.kod;
                        updateQty(false);
                    }
                    break;
                case R.id.spPriceLevel:
                    if (inclPLevel) {
                        OCenikPolozkaHladina nej = (OCenikPolozkaHladina) spHladina.getSelectedItem();
                        if (nej != null && !nej.id.equalsIgnoreCase(docLine.polozkaCenikuHladinaID)) {
                            docLine.polozkaCenikuHladinaID = nej.id;
                            // A level ID that is not a valid GUID means no level. The price then
                            // falls back to the selected price list item, if that item is valid.
                            if (GM.isGuidValid(docLine.polozkaCenikuHladinaID)) {
                                docLine.cenaJednotkova = nej.cena;
                                docLine.typCeny = nej.typCeny;
                            } else {
                                OCenikPolozka polCen = (OCenikPolozka) spCenPol.getSelectedItem();
                                if (polCen != null && polCen.isValid()) {
                                    docLine.cenaJednotkova = polCen.cena;
                                    docLine.typCeny = polCen.typCeny;
                                }
                            }
                            // An editable price uses priceFormat. A read-only price is shown with
                            // 2 to 4 decimals.
                            tvPrice.setText(tvPrice.isEnabled() ? priceFormat.format(docLine.cenaJednotkova) : GM.formatQty(docLine.cenaJednotkova, 2, 4));
                            updateVATinfo();
                        }
                    }
                    break;
                case R.id.spPriceList:
                    if (inclPList) {
                        OCenikPolozka nej = (OCenikPolozka) spCenPol.getSelectedItem();
                        // Items are matched by ID, ignoring case. The item is copied even when it
                        // is not valid, but the price and type are taken only from a valid item.
                        if (nej != null && !nej.id.equalsIgnoreCase(docLine.polozkaCeniku.id)) {
                            docLine.polozkaCeniku.copyFrom(nej);
                            if (nej.isValid()) {
                                docLine.cenaJednotkova = nej.cena;
                                docLine.typCeny = nej.typCeny;
                                tvPrice.setText(tvPrice.isEnabled() ? priceFormat.format(docLine.cenaJednotkova) : GM.formatQty(docLine.cenaJednotkova, 2, 4));
                                updateVATinfo();
                            }
                            // The level ID is cleared on every price list change, even if the new
                            // item is invalid, so a level from the previous item never stays.
                            docLine.polozkaCenikuHladinaID = "";
                            updateSpHladina();
                        }
                    }
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private boolean inUpdate = false;
    private TextWatcher onWghBrutto = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit of the brutto weight recalculates the quantity at once.
            updateWghQty(true);
        }
    };

    private StringBuilder sbKbScan = new StringBuilder();
    private DialogInterface.OnDismissListener onDismissAndCheckAutoclose = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            checkAutoClose();
        }
    };

    private int prevSortColID = 0;
    private boolean prevSortAsc = true;
    private boolean showStoreDetails = false;
}
