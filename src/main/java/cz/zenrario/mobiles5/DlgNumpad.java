/*
 * Edits one document line in a dialog: quantity through an on-screen keypad or hardware keys,
 * unit, unit price with price-list and price-level spinners, discount, delivery date, note, scale
 * weighing, a list of details (store positions, series) and a list of sub-lines. The caller fills
 * the public fields (docHdr, docLine, artikl, zasoba, arrDocDetails, the flags and okListener)
 * before show. onCreate binds views once, and onStart rebuilds every row, spinner and list from
 * those fields on each show. Keys go through buttonPressed into the current field, and updateQty
 * turns the text into docLine.mnozstvi. Details are edited in a DlgNumpadDetail and merged by
 * afterDetailEdited and onDetailsChanged, and sub-lines in a nested DlgNumpad whose okListener
 * writes back into docLine.arrSubLines. OK runs saveData, then okAndClose fills arrDocDetails,
 * calls okListener and dismisses; a reused instance is cleared with reset, while the static
 * formats and increment mode are shared by all instances.
 */
package cz.zenrario.mobiles5;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Keypad dialog for one document line (docLine), with tabs for keyboard, weight, detail, sub-lines
 * and other data.
 *
 * Dialog for entering the quantity, unit, price and other data of one document line. It also acts
 * as the listener for its header lists, context menus and weighing.
 *
 * Quantity numpad for a document line; it opens a nested instance of itself to edit the line's
 * sub-lines.
 */
public class DlgNumpad extends Dialog implements OnHeaderListGetValueListener, OnHeaderListGetColorListener, OnHeaderListUpdateDataListener,
        View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener, AdapterView.OnItemClickListener, OnWghListener {
    /**
     * Used only to read a scanned code as a day.month.year expiry date, for a new series of an
     * article with typEvidence 3 that no stock row matched; a code that does not parse leaves the
     * date as it was.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Up to 2 decimals without trailing zeros, e.g. 2.50 gives "2.5" and 3.0 gives "3". The
     * decimal separator follows the default locale.
     *
     * Quantities show at most two decimals and prices four, using the default locale's separators.
     */
    private static DecimalFormat qtyFormat = new DecimalFormat("#.##");
    /**
     * The "#.####" pattern only gives the starting value, because each constructor overwrites the
     * maximum fraction digits with CoApp.priceDecPlaces.
     */
    private static DecimalFormat priceFormat = new DecimalFormat("#.####");
    /**
     * Filled by the static block from qtyFormat's symbols, so the decimal key label, the
     * single-separator check and the decimal-digit limit in buttonPressed all use the locale
     * separator. Under a comma locale it is "," and typed quantities look like "2,5".
     */
    private static String decSep = ".";
    /**
     * Static, so the setting is shared by all instances. It takes effect only when the dialog is
     * not read-only.
     *
     * Static, so the increment mode is shared by all instances and stays set for later dialogs.
     */
    private static boolean showQtyIncr = false;

    static {
        // Grouping is switched off so that a value such as 1234.5 is shown without a thousands
        // separator and parses back unchanged in updateQty and updateWghQty.
        qtyFormat.setGroupingUsed(false);
        qtyFormat.setDecimalSeparatorAlwaysShown(false);
        decSep = Character.toString(qtyFormat.getDecimalFormatSymbols().getDecimalSeparator());
        priceFormat.setGroupingUsed(false);
        priceFormat.setDecimalSeparatorAlwaysShown(false);
    }

    /**
     * While true, the next digit replaces the field text instead of appending to it. It is set
     * again whenever another field is selected or the dialog starts, and cleared after any
     * accepted key.
     */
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
    /**
     * Header of the tab now shown. setCurTab compares against it to choose the visible page and to
     * decide whether a keypad field stays current, and the context menu works only while it is the
     * detail or sub-line tab.
     */
    private TextView curTab = null;
    private TextView tabKeyboard = null;
    private TextView tabWeight = null;      // na vahu
    private TextView tabDetail = null;
    private TextView tabSubLn = null;
    private TextView tabOther = null;

    /**
     * Called with this dialog and 0 once saveData has passed. From there the caller reads the
     * changed docLine, the rebuilt arrDocDetails and rozdelitPrebytecneMnozstvi. reset sets it to
     * null, so a reused dialog needs a new listener.
     */
    public OnClickListener okListener = null;
    /**
     * bEditDetails shows the detail tab and makes the line quantity follow the listed details, and
     * bReadOnly turns off input and editing listeners. Both are read in onCreate and onStart, so
     * they must be set before show.
     */
    public boolean bEditDetails = false;
    public boolean bReadOnly = false;
    /**
     * Recomputed in every onStart. inclPList requires inclPrice and inclPLevel requires inclPList,
     * so hiding the price row also hides the price-list and price-level rows.
     */
    private boolean inclPrice = false, inclPList = false, inclPLevel = false;
    public boolean inclWeight = false;
    /**
     * Expected quantity shown beside the stock figure, with 0 meaning none. A parent dialog sets
     * it for a sub-line, and otherwise onStart takes docLine.mnozstviVzor when the line has a
     * valid polozkaVzorID or polozkaKontrolaID.
     */
    double ocekavaneMnozstvi = 0;

    /**
     * The stock record shown in the header. The button handlers and the detail limits read its
     * mnozstvi and vydejDoMinusu.
     */
    public OZasoba zasoba = new OZasoba();
    public OArtikl artikl = new OArtikl();
    /**
     * Must be set before show, because onStart reads typDokladu, typProdCen, kodMeny and the
     * customer's price lists from it.
     */
    public ODoklad docHdr = null;
    public ODokladPolozka docLine = new ODokladPolozka();
    /**
     * Input and output at once. onStart copies its entries into the detail list by reference, and
     * okAndClose clears it and refills it with only the listed entries whose isDocDetail holds.
     * When it is null, nothing is written back.
     */
    public ArrayList<ODokladPolozkaDetail> arrDocDetails = null;
    private DlgNumpadDetail numPadDetail = null;
    /**
     * Base for increment mode. With showQtyIncr set, the field shows docLine.mnozstvi minus
     * initQty and a typed value is added to it. Sub-line dialogs set it to the line's starting
     * quantity.
     */
    public double initQty = 0;

    /**
     * Created on the first sub-line edit and reset for later ones, so its okListener and fields
     * must be set again each time.
     */
    private DlgNumpad numPadSubLn = null;
    /**
     * Sub-line details keyed by sub-line id. CopyDetails writes into it, onEditSubLine seeds the
     * nested dialog from it, and updateQtyOnSubLines receives it.
     */
    public HashMap<String, ArrayList<ODokladPolozkaDetail>> mapSubLnDetail = null;
    /**
     * Set only on the nested instance. It makes typed and detail quantities pass through
     * docLine.roundVazbaMnozstvi.
     */
    public boolean isSubLn = false;

    /**
     * When this list has entries and the line quantity is above mnozstviVzor, okPressed asks
     * whether to split the excess. A yes sets rozdelitPrebytecneMnozstvi before okListener runs.
     */
    public ArrayList<ODokladPolozka> arrLnProPrebytecneMnozstvi = null;
    public boolean rozdelitPrebytecneMnozstvi = false;

    private DlgProdDetail dlgDetail = null;

    /**
     * Scale settings, loaded in onCreate. autoStart decides whether weighing starts by itself for
     * weight units.
     */
    private SetupWghMachine setupWgh = new SetupWghMachine();
    /**
     * Running scale task, or null. runTaskWgh creates it or changes its flags, and
     * finishTaskWeight cancels it. setCurTab only pauses it through bRun.
     */
    private TaskWghComm taskWgh = null;
    /**
     * Holds the last gross weight from the scale and the correction value korekce that
     * updateWghQty adds to the gross weight.
     */
    public OWeightData wghData = new OWeightData();

    /**
     * Free screen height in pixels below which, after layout, the keypad labels shrink from 30 to
     * 18 sp. It is public and static, so one change affects every dialog.
     */
    public static int LIMIT_FOR_KEYBOARD_REDUCTION = 80;

    /**
     * The dismiss listener stops the scale task, empties the detail list and re-enables editing in
     * a HeaderActivity. The show listener warns about a missing foreign-currency price. The
     * fraction digits set here go onto the static formats, so the most recently built dialog
     * decides them for all instances.
     */
    public DlgNumpad(Context context, final OnClickListener okListener, final int qtyDecimalPlaces) {
        super(context);
        this.okListener = okListener;
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishTaskWeight();
                clearListDetails();
                if (context instanceof HeaderActivity) ((HeaderActivity) context).enableEDIT(true);
            }
        });
        this.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Fires only for a zero unit price on a line whose isValid is false, with
                // typProdCen 0 and a document currency that vCiziMene reports as foreign to the
                // default price list. When the price field is shown and enabled, the user only
                // gets a notice and can type a price; otherwise the dialog closes with an error
                // right after opening.
                if (docLine != null && docHdr != null) {
                    if (docLine.cenaJednotkova == 0 && docHdr.vCiziMene(CoApp.vychoziCenik.kodMeny) &&
                            docHdr.typProdCen == 0 && !docLine.isValid()) {
                        String msg = String.format("%s (%s)", getContext().getString(R.string.errNoPriceInCurr), docHdr.kodMeny);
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

        // Quantities use the digits passed in, for example CoApp.qtyDecPlaces from the
        // two-argument constructor, and prices always use CoApp.priceDecPlaces.
        qtyFormat.setMaximumFractionDigits(qtyDecimalPlaces);
        priceFormat.setMaximumFractionDigits(CoApp.priceDecPlaces);
    }

    public DlgNumpad(Context context, OnClickListener listener) {
        this(context, listener, CoApp.qtyDecPlaces);
    }

    /**
     * Falls back to the article's base unit when no unit was entered, and compares without case,
     * so "KG" counts as well. It decides whether the weight tab opens first and whether the scale
     * starts by itself.
     */
    private boolean isWeightMJ() {
        String zMJ = docLine != null ? docLine.zadanaMJ : "";
        if (TextUtils.isEmpty(zMJ)) zMJ = artikl.MJ;
        return zMJ.equalsIgnoreCase("kg") || zMJ.equalsIgnoreCase("dkg") || zMJ.equalsIgnoreCase("g") || zMJ.equalsIgnoreCase("oz") || zMJ.equalsIgnoreCase("lb") || zMJ.equalsIgnoreCase("q") || zMJ.equalsIgnoreCase("t");
    }

    /**
     * For typDokladu 8 exactly one of isPrevodSimple and isPrevodDetailu is true. The simple case
     * is an article with typEvidence 0 in a source store without positions; there the detail stock
     * shows the depot quantity and afterDetailEdited sums all rows.
     */
    private boolean isPrevodSimple() {
        return docHdr.typDokladu == 8 && artikl.typEvidence == 0 && !CoApp.existSkPos(docLine.skladID);
    }

    private boolean isPrevodDetailu() {
        return docHdr.typDokladu == 8 && (artikl.typEvidence != 0 || CoApp.existSkPos(docLine.skladID));
    }

    /**
     * True as soon as one listed detail has a valid detailVzorID. It gates auto-close, the
     * expected-quantity column and the limits on adding details.
     */
    private boolean isVzorWithDet() {
        if (arrDocDetails != null)
            for (ODokladPolozkaDetail d : arrDocDetails) if (GM.isGuidValid(d.detailVzorID)) return true;
        return false;
    }

    /**
     * Prepares a reused instance by emptying the held objects in place rather than replacing them,
     * so references kept by the caller stay valid. docHdr, isSubLn, the static increment mode and
     * the child dialogs are kept, and okListener is dropped.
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

    /**
     * Handles the label and special buttons here and passes every other id, including digits,
     * enter, cancel and the correction buttons, to buttonPressed.
     */
    private View.OnClickListener onBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // The field is parsed under the old mode before the mode flips, and then shown
                // again under the new one. For example, with initQty 2 and 3 typed in "=" mode,
                // mnozstvi becomes 3, and after switching to "+" the field shows 1.
                case R.id.labelQty:
                    updateQty(true);
                    setQtyIncr(!showQtyIncr);
                    updateQty(false);
                    break;
                case R.id.tvName:
                    // The article detail dialog is created once and refreshed from artikl on each
                    // tap, with the line's store passed as the current stock.
                    if (dlgDetail == null) dlgDetail = new DlgProdDetail(getContext());
                    dlgDetail.data.copyFrom(artikl);
                    if (docLine != null) dlgDetail.curStockID = docLine.skladID;
                    dlgDetail.show();
                    break;
                // Asks the server for current stock. The callback builds a fresh OZasoba from
                // docLine.skladID and artikl.id and updates the held record and the label only
                // when mnozstvi or the predicted quantity differ from what is shown.
                case R.id.btnRefresh:
                    CoCommunication.CommResultListener clisten = new CoCommunication.CommResultListener() {
                        @Override
                        public void onResult(boolean result, Bundle info) {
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
                // Tapping the detail caption toggles between listing only document details and
                // also listing stock rows; updateListDetails stores the new state.
                case R.id.tvDetail:
                    updateListDetails(!showStoreDetails);
                    break;
                // Recolors the quantity for the new return state. With sub-lines it may flip each
                // sub-line's sign, and then re-reads the field with the sub-line update so
                // docLine.mnozstvi takes the new sign as well.
                case R.id.chbVratka:
                    updateQtyColor(chbVratka.isChecked());
                    if (docLine.hasSubLines()) {
                        // Sub-line signs are flipped only when sub-line quantities must be
                        // confirmed; otherwise updateQtyOnSubLines recomputes them from the
                        // parent.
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

    /**
     * Opens a date picker on the delivery date. The picked date replaces docLine.datumDod and is
     * shown at once; it is not checked again in saveData.
     */
    private View.OnClickListener onDateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (docLine != null) {
                switch (v.getId()) {
                    case R.id.tvDtDeliv:
                        android.app.DatePickerDialog.OnDateSetListener cl = new android.app.DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker datePicker, int Y, int M, int D) {
                                // The picker's month is zero-based like Calendar's, so it is
                                // passed on unchanged, and the time of day is reset to midnight.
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

    /**
     * Reacts to user changes in the unit, price-list and price-level spinners. onStart and
     * updateSpHladina remove this listener while they set selections.
     */
    private AdapterView.OnItemSelectedListener onSelSpinner = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (docLine == null) return;
            switch (parent.getId()) {
                case R.id.spMJ:
                    OArtiklMJ nejMJ = (OArtiklMJ) spMJ.getSelectedItem();
                    if (nejMJ != null && !nejMJ.kod.equalsIgnoreCase(docLine.zadanaMJ)) {
                        if (bEditDetails) { // pokud jsem editoval detaily, musim je pro zmenu MJ soucidat a mnozstvi vypocitat
                            docLine.mnozstvi = 0;
                            for (ODokladPolozkaDetail det : getViewDetails()) docLine.mnozstvi += det.mnozstvi;
                            docLine.mnozstvi = GM.round(docLine.mnozstvi, CoApp.qtyDecPlaces);
                            if (isSubLn) docLine.roundVazbaMnozstvi();
                        } else {
                            // Looks up the previous unit by code, because the spinner already
                            // shows the new one. The typed value is converted back to base units
                            // through that entry, and a null ejMJ makes updateQty read the value
                            // as base units.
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
                        // Only after the quantity is held in base units does the entered unit
                        // switch; updateQty(false) then shows the same amount in the new unit.
                        docLine.zadanaMJ = nejMJ.kod;
                        updateQty(false);
                    }
                    break;
                // When the selected level has a valid id, its price and price type are used;
                // otherwise the price falls back to the selected price-list item, if that item is
                // valid.
                case R.id.spPriceLevel:
                    if (inclPLevel) {
                        OCenikPolozkaHladina nej = (OCenikPolozkaHladina) spHladina.getSelectedItem();
                        if (nej != null && !nej.id.equalsIgnoreCase(docLine.polozkaCenikuHladinaID)) {
                            docLine.polozkaCenikuHladinaID = nej.id;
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
                            // An editable price shows priceFormat's raw digits, so the keypad can
                            // keep editing them. A locked price shows the display format with 2 to
                            // 4 decimals.
                            tvPrice.setText(tvPrice.isEnabled() ? priceFormat.format(docLine.cenaJednotkova) : GM.formatQty(docLine.cenaJednotkova, 2, 4));
                            updateVATinfo();
                        }
                    }
                    break;
                // Copies the chosen item into docLine.polozkaCeniku and takes its price and price
                // type only when the item is valid. The level is always cleared, so
                // updateSpHladina reloads the levels of the new item.
                case R.id.spPriceList:
                    if (inclPList) {
                        OCenikPolozka nej = (OCenikPolozka) spCenPol.getSelectedItem();
                        if (nej != null && !nej.id.equalsIgnoreCase(docLine.polozkaCeniku.id)) {
                            docLine.polozkaCeniku.copyFrom(nej);
                            if (nej.isValid()) {
                                docLine.cenaJednotkova = nej.cena;
                                docLine.typCeny = nej.typCeny;
                                tvPrice.setText(tvPrice.isEnabled() ? priceFormat.format(docLine.cenaJednotkova) : GM.formatQty(docLine.cenaJednotkova, 2, 4));
                                updateVATinfo();
                            }
                            // Levels belong to one price-list item, so the old level id cannot
                            // stay after the item changes.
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

    /**
     * Re-entry guard for updateQty: a call made while one is running returns without doing
     * anything.
     */
    private boolean inUpdate = false;
    /**
     * Every change of the gross weight field, whether typed, set by onStart or set from a scale
     * reading, recomputes docLine.mnozstvi through updateWghQty(true).
     */
    private TextWatcher onWghBrutto = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateWghQty(true);
        }
    };

    /**
     * Collects the characters of a keyboard scan in dispatchKeyEvent until Enter arrives; it is
     * emptied once the code has been handed on.
     */
    private StringBuilder sbKbScan = new StringBuilder();
    /**
     * Given to info messages so that the auto-close check runs only after the user closes the
     * message, not while it is still shown.
     */
    private DialogInterface.OnDismissListener onDismissAndCheckAutoclose = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            checkAutoClose();
        }
    };

    /**
     * Last sort column and direction applied in updateListDetails. A difference from the list's
     * current values triggers a full re-sort.
     */
    private int prevSortColID = 0;
    private boolean prevSortAsc = true;
    /**
     * When true, the detail list also shows stock rows with positive quantity that are not yet in
     * the document. It is stored as "det_stored" in onStop and read back in onCreate.
     */
    private boolean showStoreDetails = false;

    /**
     * Runs once per instance, on the first show. It loads the tablet or phone layout, binds views
     * and listeners, and picks a first tab, while per-show data is filled in onStart. In read-only
     * mode the listeners of the editing keys are left null, so those keys do nothing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Resources res = this.getContext().getResources();

        if (res.getBoolean(R.bool.isTablet))
            setContentView(R.layout.numpad_tablet);
        else
            setContentView(R.layout.numpad);

        // Clear, backspace, the decimal key and the digits change the field, so they get no
        // listener in read-only mode. Esc, Cancel, Enter, OK and Refresh keep theirs.
        findViewById(R.id.btnClear).setOnClickListener(bReadOnly ? null : onBtnClick);
        findViewById(R.id.btnBack).setOnClickListener(bReadOnly ? null : onBtnClick);
        findViewById(R.id.btnEsc).setOnClickListener(onBtnClick);
        findViewById(R.id.btnCancel).setOnClickListener(onBtnClick);
        findViewById(R.id.btnSubLnCancel).setOnClickListener(onBtnClick);
        findViewById(R.id.btnEnter).setOnClickListener(onBtnClick);
        findViewById(R.id.btnOK).setOnClickListener(onBtnClick);
        findViewById(R.id.btnSubLnOK).setOnClickListener(onBtnClick);
        findViewById(R.id.btnDot).setOnClickListener(bReadOnly ? null : onBtnClick);
        findViewById(R.id.btn0).setOnClickListener(bReadOnly ? null : onBtnClick);
        findViewById(R.id.btn1).setOnClickListener(bReadOnly ? null : onBtnClick);
        findViewById(R.id.btn2).setOnClickListener(bReadOnly ? null : onBtnClick);
        findViewById(R.id.btn3).setOnClickListener(bReadOnly ? null : onBtnClick);
        findViewById(R.id.btn4).setOnClickListener(bReadOnly ? null : onBtnClick);
        findViewById(R.id.btn5).setOnClickListener(bReadOnly ? null : onBtnClick);
        findViewById(R.id.btn6).setOnClickListener(bReadOnly ? null : onBtnClick);
        findViewById(R.id.btn7).setOnClickListener(bReadOnly ? null : onBtnClick);
        findViewById(R.id.btn8).setOnClickListener(bReadOnly ? null : onBtnClick);
        findViewById(R.id.btn9).setOnClickListener(bReadOnly ? null : onBtnClick);
        findViewById(R.id.btnRefresh).setOnClickListener(onBtnClick);

        // weight correction buttons, at most ten
        for (int i = 0; i < CoApp.arrWghKorekce.length && i < 10; i++) {
            // Maps index 0 to btnWgh1 and indexes 1 to 9 to btnWgh2 to btnWgh10; the starting
            // value covers 0 and 9, and the switch covers the rest. Buttons with no matching array
            // entry keep their layout text and get no listener.
            int id = i == 0 ? R.id.btnWgh1 : R.id.btnWgh10;
            switch (i) {
                case 8: id = R.id.btnWgh9; break;
                case 7: id = R.id.btnWgh8; break;
                case 6: id = R.id.btnWgh7; break;
                case 5: id = R.id.btnWgh6; break;
                case 4: id = R.id.btnWgh5; break;
                case 3: id = R.id.btnWgh4; break;
                case 2: id = R.id.btnWgh3; break;
                case 1: id = R.id.btnWgh2; break;
            }
            Button btn = (Button)findViewById(id);
            btn.setText(GM.formatQty(CoApp.arrWghKorekce[i], 0, 4));
            btn.setOnClickListener(bReadOnly ? null : onBtnClick);
        }

        findViewById(R.id.btnWghClear).setOnClickListener(onBtnClick);
        findViewById(R.id.btnWghEsc).setOnClickListener(onBtnClick);
        findViewById(R.id.btnWghEnter).setOnClickListener(onBtnClick);

        // The decimal key shows the locale separator, so it matches what qtyFormat and priceFormat
        // parse.
        btnDecSep = (Button)findViewById(R.id.btnDot);
        btnDecSep.setText(decSep);

        labelName = (TextView) findViewById(R.id.tvName);
        labelName.setOnClickListener(onBtnClick);
        labelVATinfo = (TextView) findViewById(R.id.tvVATinfo);
        labelStockQtyDescr = (TextView) findViewById(R.id.labelStockQty);
        labelStockQty = (TextView) findViewById(R.id.tvStockQty);
        labelMainMJ = (TextView) findViewById(R.id.tvMainMJ);
        labelQty = (TextView) findViewById(R.id.labelQty);
        labelQty.setOnClickListener( bReadOnly ? null : onBtnClick);
        tvQty = (TextView) findViewById(R.id.tvQty);
        tvQty.setOnClickListener(bReadOnly ? null : onSelEditClick);
        spMJ = (Spinner) findViewById(R.id.spMJ);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        tvPrice.setOnClickListener(bReadOnly ? null : onSelEditClick);
        tvDetail = (TextView) findViewById(R.id.tvDetail);
        tvDetail.setOnClickListener(bReadOnly ? null : onBtnClick);
        tvDtDeliv = (TextView) findViewById(R.id.tvDtDeliv);
        tvDtDeliv.setBackgroundResource(R.drawable.roundedcorner);
        tvDtDeliv.setTextColor(Color.BLACK);
        chbVratka = (CheckBox) findViewById(R.id.chbVratka);
        etDisc = (EditText) findViewById(R.id.etDisc);
        etNote = (EditText) findViewById(R.id.etNote);
        etWghBrutto = (EditText) findViewById(R.id.etWghBrutto);
        // Attached before onStart writes the starting weight, so that first write already updates
        // docLine.mnozstvi.
        etWghBrutto.addTextChangedListener(onWghBrutto);
        tvWghKorekce = (TextView) findViewById(R.id.tvWghKorekce);
        btnWghOnOff = (ToggleButton) findViewById(R.id.btnWghOnOff);
        // Switching the scale on or off starts the task or changes its run flag, as set out in
        // runTaskWgh.
        btnWghOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                runTaskWgh();
            }
        });

        tabKeyboard = (TextView) findViewById(R.id.tabKeyboard);
        tabKeyboard.setOnClickListener(onSelTab);
        tabWeight = (TextView) findViewById(R.id.tabWeight);
        tabWeight.setOnClickListener(onSelTab);
        tabDetail = (TextView) findViewById(R.id.tabDetail);
        tabDetail.setOnClickListener(onSelTab);
        tabSubLn = (TextView) findViewById(R.id.tabSubLn);
        tabSubLn.setOnClickListener(onSelTab);
        tabOther = (TextView) findViewById(R.id.tabOther);
        tabOther.setOnClickListener(onSelTab);

        // First tab in order of priority: weight for weight units when weighing is on, then
        // details, then sub-lines when read-only, then the other tab on read-only phones, and the
        // keypad otherwise. onStart chooses again after the data is loaded.
        if (inclWeight && isWeightMJ())
            setCurTab(tabWeight);
        else if (bEditDetails)
            setCurTab(tabDetail);
        else if (bReadOnly && docLine.hasSubLines())
            setCurTab(tabSubLn);
        else if (bReadOnly && !res.getBoolean(R.bool.isTablet))
            setCurTab(tabOther);
        else
            setCurTab(tabKeyboard);

        // Scale settings are read before the first onStart, which uses setupWgh.autoStart.
        setupWgh.load();

        // The store-rows toggle is carried from one dialog to the next through the default shared
        // preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
        showStoreDetails = prefs.getBoolean("det_stored", showStoreDetails);
    }

    /**
     * Runs on every show and rebuilds the whole view from the public fields, so a reused instance
     * shows the new line. The price flags are computed first because later visibility rules read
     * them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        //nastaveni velikosti okna
        try {
            // In landscape the window grows to 65% of the screen on both axes, but only when the
            // decor view already has a size below both limits. For example, a 1920 by 1080 screen
            // gives 1248 by 702, and a zero size, as before the first layout, leaves the window
            // unchanged.
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

                int limitForLandScape = (int) ((dm.heightPixels * 0.65));
                int widthForLandScape = (int) ((dm.widthPixels * 0.65));

                int height = getWindow().getDecorView().getHeight();
                int width = getWindow().getDecorView().getWidth();

                // Both axes must be below the limits, so a window that is already wide enough is
                // not stretched in height.
                if (width > 0 && width < widthForLandScape)
                    if (height > 0 && height < limitForLandScape)
                        getWindow().setLayout(widthForLandScape, limitForLandScape);
            }
        }
        catch ( Exception e ) {
            //nepodarilo se upravit okno
        }

        // A fresh show starts in replace mode, so the first digit overwrites the loaded quantity.
        firstKeyPress = true;

        {
            // Prices are shown only when enabled globally, for articles whose typArtiklu is not 2,
            // outside document types 14, 16, 17 and 18, and only for typProdCen 0 unless purchase
            // prices may be shown.
            boolean bAllowPrice = (CoApp.zobrazovatCeny &&
                    artikl.typArtiklu != 2 &&
                    docHdr.typDokladu != 18 &&
                    docHdr.typDokladu != 16 &&
                    docHdr.typDokladu != 17 &&
                    docHdr.typDokladu != 14 &&
                    ((docHdr.typProdCen == 0) || CoApp.zobrazovatNakupniCeny));
            inclPrice = bAllowPrice;
            // A price list can be chosen only when price lists exist, price changes are allowed,
            // typProdCen is 0 and the line has no fixed price.
            inclPList = (inclPrice && CoApp.existujiCeniky && !CoApp.zakazatZmenuCen
                    && docHdr.typProdCen == 0 && !docLine.pevnaCena);
            inclPLevel = (inclPList && CoApp.existujiHladiny);
            findViewById(R.id.rowPrice).setVisibility(inclPrice ? View.VISIBLE : View.GONE);
            findViewById(R.id.rowPriceList).setVisibility(inclPList ? View.VISIBLE : View.GONE);
            findViewById(R.id.rowPriceLevel).setVisibility(inclPLevel ? View.VISIBLE : View.GONE);
            //
            boolean bInvEntry = (docHdr.typDokladu == 17 || docHdr.typDokladu == 16);
            boolean bFirstStage = (docHdr.typDokladu == 12 && !CoApp.povolitInvSkladem);
            // Hides the stock row for document types 16, 17 and 18, and for type 12 when stock is
            // not allowed in inventory.
            findViewById(R.id.rowStockQty).setVisibility((!bInvEntry && !bFirstStage &&
                    docHdr.typDokladu != 18)? View.VISIBLE : View.GONE);
            // Online refresh is offered only without inventories, for articles that are not sets
            // and whose typArtiklu is not 1.
            findViewById(R.id.btnRefresh).setVisibility( (!CoApp.existujiInventury &&
                    !artikl.isSadaKomplet() && artikl.typArtiklu != 1) ? View.VISIBLE : View.GONE);

            // po rozvrzeni se podle zbyvajici vysky obrazovky zmensi pismo tlacitek klavesnice
            findViewById(R.id.root).getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself on its first call, so resizing runs once
                            // per show after layout; onStart adds a new one each time.
                            findViewById(R.id.root).getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                            int rootViewHeight = findViewById(R.id.root).getHeight();

                            DisplayMetrics displaymetrics = new DisplayMetrics();
                            getWindow().getWindowManager().getDefaultDisplay()
                                    .getMetrics(displaymetrics);

                            int screenHeight = displaymetrics.heightPixels;

                            Button btn = findViewById(R.id.btn0);
                            // Free height is the screen height minus the dialog root's height. For
                            // example, a 1280 px screen and a 1220 px dialog leave 60 px, which is
                            // below 80, so the labels use 18 sp.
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

                            if (HeaderActivity.isUrovo) {
                                //dialog detailu se jednou otevre a hned zavre, focus se pak preda na focus_thief
                                dlgDetail = new DlgProdDetail(DlgNumpad.this.getContext());
                                dlgDetail.show();
                                dlgDetail.dismiss();
                                findViewById(R.id.focus_thief).requestFocus();
                            }

                        }
                    });

            // In portrait without the price-level row, the name may wrap to three lines, or to two
            // when the price-list row takes space; otherwise it is one horizontally scrolling
            // line.
            if (!inclPLevel &&
                    getContext().getResources().getConfiguration().orientation ==
                            Configuration.ORIENTATION_PORTRAIT) {
                labelName.setHorizontallyScrolling(false);
                labelName.setMaxLines(inclPList ? 2 : 3);
            } else {
                labelName.setHorizontallyScrolling(true);
                labelName.setMaxLines(1);
            }

            // The line's own name wins over the article name, so a renamed line keeps its text.
            labelName.setText((docLine != null && !TextUtils.isEmpty(docLine.nazev)) ?
                    docLine.nazev : artikl.nazev);

            //zjistit ocekavane mnozstvi
            if (ocekavaneMnozstvi == 0 && docLine != null &&
                    (GM.isGuidValid(docLine.polozkaVzorID) ||
                            GM.isGuidValid(docLine.polozkaKontrolaID))) {
                //k polozce dokladu existuje polozka vzoru
                ocekavaneMnozstvi = docLine.mnozstviVzor;
            }

            // With an expected quantity the label shows "expected / stock(predicted)", otherwise
            // "stock (predicted)".
            if (ocekavaneMnozstvi != 0) {
                labelStockQtyDescr.setText(R.string.labelStockExp);

                String text = String.format(" %s / %s(%s)",GM.formatQty(ocekavaneMnozstvi,0,4),
                        GM.formatQty(zasoba.mnozstvi,0,4),
                        GM.formatQty(zasoba.getPredpokladaneMnozstvi(),0,4));
                // Drops the predicted part when the text gets longer than 20 characters. For
                // example, " 10 / 2500.5(2480.25)" has 21 characters and becomes " 10 / 2500.5".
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

            // Evaluated before the tabs are set up, because the keypad tab's visibility reads
            // tvQty.isEnabled().
            enableQty();

            updateQtyColor(docLine.mnozstvi < 0);
            // The keypad tab appears only when something can be typed: an editable quantity or a
            // shown price.
            tabKeyboard.setVisibility((!bReadOnly && (tvQty.isEnabled() || inclPrice)) ? View.VISIBLE: View.GONE);
            tabWeight.setVisibility(inclWeight ? View.VISIBLE : View.GONE);
            tabDetail.setVisibility(bEditDetails ? View.VISIBLE : View.GONE);
            tabSubLn.setVisibility(docLine.hasSubLines() ? View.VISIBLE : View.GONE);
            // The other tab exists only on phones, where the other page does not share the screen
            // with the keypad, and not for typDokladu 17.
            tabOther.setVisibility((!getContext().getResources().getBoolean(R.bool.isTablet) &&
                    docHdr != null && docHdr.typDokladu != 17 ?
                    View.VISIBLE : View.GONE));

            if (inclPrice) {
                // The price can be edited unless the dialog is read-only, price changes are locked
                // globally, the line has a fixed price or the document isVyrobka.
                boolean bAllowEdit = (!bReadOnly && !CoApp.zakazatZmenuCen &&
                        !docLine.pevnaCena && !docHdr.isVyrobka());

                tvPrice.setText(bAllowEdit ?
                        priceFormat.format(docLine.cenaJednotkova) : GM.formatQty(docLine.cenaJednotkova, 2, 4));
                tvPrice.setEnabled(bAllowEdit);
                // A locked price on a line with a valid polozkaVzorID and typArtiklu 1 stays
                // enabled but not clickable, and a long press unlocks it for keypad entry. It is
                // taken off the current field first so that keys cannot reach it before the
                // unlock.
                if (!bAllowEdit && GM.isGuidValid(docLine.polozkaVzorID) && artikl.typArtiklu == 1){
                    if ( tvCurEdit == tvPrice )
                        tvCurEdit = null;
                    tvPrice.setEnabled(true);
                    tvPrice.setClickable(false);
                    tvPrice.setLongClickable(true);
                    tvPrice.setBackgroundResource(R.drawable.roundedcornerdisabled);
                    tvPrice.setOnLongClickListener(new View.OnLongClickListener() {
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

            // Return is always offered for document type 14. The listed types offer it only when
            // returns are allowed globally and details are not being edited.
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
            // Checked when the quantity is negative, or when it is zero and the line is marked as
            // a return through vazbaVratka.
            chbVratka.setChecked(bAllowVratka && (docLine.mnozstvi < 0 ||(docLine.mnozstvi == 0 && docLine.vazbaVratka)));
            // A click listener is set only when returns are allowed and the dialog is editable,
            // because the click also changes the sign of the sub-lines.
            chbVratka.setOnClickListener(bReadOnly || !bAllowVratka ? null: onBtnClick);
            chbVratka.setEnabled(!bReadOnly);

            // The discount row follows the price display except for typDokladu 12, and it is
            // locked by the same rules as the price apart from isVyrobka.
            findViewById(R.id.rowDisc).setVisibility(CoApp.zobrazovatCeny && docHdr.typDokladu != 12 ?
                    View.VISIBLE : View.GONE);
            if (CoApp.zobrazovatCeny && docHdr.typDokladu != 12) {
                etDisc.setText(GM.formatQty(docLine.sleva));
                etDisc.setEnabled(!bReadOnly && !CoApp.zakazatZmenuCen && !docLine.pevnaCena);
            }

            // The delivery date is shown and editable only for document types 1 and 20.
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
                // An empty entered unit defaults to the base unit, so the spinner selection and
                // later conversions have a code to match.
                if (TextUtils.isEmpty(docLine.zadanaMJ))
                    docLine.zadanaMJ = artikl.MJ;

                // The adapter is created once and cleared on every show, so a reused dialog does
                // not keep the previous article's units.
                ArrayAdapter<OArtiklMJ> ad = (ArrayAdapter<OArtiklMJ>) spMJ.getAdapter();
                if (ad == null) {
                    ad = new ArrayAdapter<OArtiklMJ>(getContext(), R.layout.rowspinner,
                            new ArrayList<OArtiklMJ>());
                    ad.setDropDownViewResource(R.layout.rowspinner);
                    spMJ.setAdapter(ad);
                }
                ad.clear();

                int iSelPos = -1;
                // Alternative units are loaded only in editable mode, when they are allowed,
                // outside types 16 and 17, and for articles whose typEvidence is not 1.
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

                // When no units are loaded, a single entry with the entered unit code is added and
                // selected. In read-only mode it is first loaded by article and code.
                if (ad.getCount() == 0) {
                    OArtiklMJ aj = new OArtiklMJ();
                    if (bReadOnly) {
                        aj.load(artikl.id, docLine.zadanaMJ);
                    }
                    aj.kod = docLine.zadanaMJ;
                    ad.add(aj);
                    iSelPos = 0;
                }

                // The listener is removed while the selection is set, and the quantity is shown in
                // the selected unit before the listener comes back. In read-only mode the listener
                // stays off and the spinner is disabled.
                spMJ.setOnItemSelectedListener(null);
                if (iSelPos >= 0 && iSelPos < ad.getCount())
                    spMJ.setSelection(iSelPos);
                // Increment mode is shown only when editable. Otherwise the static setting becomes
                // false, so read-only use also turns it off for later dialogs.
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

                    // The " - - " entry stands for no price-list item. It is added when editable
                    // or when no valid level is stored, and it is preselected when the level id is
                    // invalid, though a loaded item matching polozkaCeniku.id takes the selection
                    // afterwards.
                    if (!bReadOnly || !GM.isGuidValid(docLine.polozkaCenikuHladinaID)) {
                        OCenikPolozka cp = new OCenikPolozka();
                        cp.cenikNazev = " - - ";
                        adCen.add(cp);

                        if (!GM.isGuidValid(docLine.polozkaCenikuHladinaID))
                            iSel = adCen.getCount() - 1;
                    }

                    String sq = null;
                    String[] sqArgs = null;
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

                        // The ids are gathered as menu list, customer lists, then default list,
                        // but the rows come back sorted by list name and limited to the document
                        // currency, or to the default currency when kodMeny is empty. For example,
                        // two customer lists and a valid default give "?,?,?", followed by the
                        // article and currency arguments.
                        if ( sb.length() > 0) {
                            sq = String.format("SELECT PC.*, C.Nazev as cenikNazev FROM " +
                                    "Cenik AS C INNER JOIN PolozkaCeniku AS PC ON (C.ID IN (%s) AND C.ID = PC.Cenik" +
                                    " AND PC.Artikl = ?) WHERE C.KodMeny like ? ORDER BY C.Nazev",
                                    sb.toString());
                            args.add(String.valueOf(docLine.artiklID));
                            args.add(String.valueOf(TextUtils.isEmpty(docHdr.kodMeny) ?
                                    CoApp.vychoziKodMeny : docHdr.kodMeny));
                            sqArgs = args.toArray(new String[0]);
                        }
                    }
                    else if (!GM.isGuidValid(docLine.polozkaCenikuHladinaID)) {
                        // In read-only mode only the stored item is loaded, so the spinner can
                        // show it but offers no other choice.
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

                    // The spinner is disabled only when read-only and filled; in the other cases
                    // it listens for user changes.
                    if (bReadOnly && adCen.getCount() > 0)
                        spCenPol.setEnabled(false);
                    else
                        spCenPol.setOnItemSelectedListener(onSelSpinner);
                }

                updateSpHladina();

                // The gross field starts at the line quantity with the correction set to "0", and
                // its text is fully selected so a typed or weighed value replaces it. Setting the
                // text fires onWghBrutto, which reads docLine.mnozstvi back from it.
                if (inclWeight) {
                    wghData.reset();
                    tvWghKorekce.setText("0");
                    etWghBrutto.setText(qtyFormat.format(docLine.mnozstvi));
                    etWghBrutto.setSelection(0, etWghBrutto.getText().length());

                    // Setting the switch fires its listener. The scale starts by itself only for
                    // weight units with autoStart set.
                    btnWghOnOff.setChecked(setupWgh.autoStart && isWeightMJ());
                }

                // Column definitions are cleared and rebuilt on each show, so a reused list does
                // not collect duplicates.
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

                    // The two layouts differ only in the unit-price column, which appears under
                    // the same price-display rule as above.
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
                    // The same list object is not set again, so the sub-line list keeps working on
                    // docLine.arrSubLines itself, and edits made there change the line directly.
                    if ( listSubLn.getData() != docLine.arrSubLines)
                        listSubLn.setData(docLine.arrSubLines);
                    listSubLn.getListView().setOnItemClickListener(DlgNumpad.this);
                    // The context menu for sub-lines exists only when editable and when sub-line
                    // quantities may be changed.
                    listSubLn.getListView().setOnCreateContextMenuListener((bReadOnly || !CoApp.podpolozkyMenitMnozstvi) ? null: DlgNumpad.this);

                    Button btnAdd = findViewById(R.id.btnAddSubLn);
                    // New sub-lines are blocked when a delivery stencil (vzorID) or a check
                    // stencil (vzorKontrolaID) forces quantities up to, or exactly to, the
                    // stencil.
                    boolean mayAddSubLn = !bReadOnly && CoApp.podpolozkyMenitMnozstvi && docHdr != null &&
                            !(GM.isGuidValid(docHdr.vzorID) &&
                                    (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne)) &&
                            !(GM.isGuidValid(docHdr.vzorKontrolaID) &&
                                    (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne));

                    btnAdd.setVisibility(mayAddSubLn ? View.VISIBLE : View.GONE);
                    btnAdd.setOnClickListener(mayAddSubLn ? onBtnClick : null);
                }

                // The caption follows typEvidence: values 1, 2 and 3 have their own labels, and
                // any other value uses the store-position label.
                if ( bEditDetails) {
                    int labelId = R.string.labelSkPos;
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

                    listDetails.prefSuffix = String.format("%d", labelId);
                    // With a check stencil on the header, details may show and carry expected
                    // quantities.
                    boolean mayRegUsedInDetails = docHdr != null && GM.isGuidValid(docHdr.vzorKontrolaID);

                    ColumnMapping cmSP = new ColumnMapping("x",  2, R.string.labelSkPos);
                    ColumnMapping cmQty = new ColumnMapping("",  2, R.string.labelQty);
                    ColumnMapping cmQtySt = new ColumnMapping("",  2, R.string.labelStockQty);
                    ColumnMapping cmQtyExp = new ColumnMapping("",  2, R.string.labelExpQty);

                    // Plain articles list the store position when the store has positions.
                    // Evidence articles list the series or date with the expiry date beneath it,
                    // and the position as well when one exists.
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
                            // The suffix is built from the label and these markers, so each column
                            // layout gets its own prefSuffix.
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

                    // Target store-position columns appear for isPrevodka documents whose target
                    // store has positions.
                    if ( docHdr.isPrevodka() && CoApp.existSkPos(docHdr.cilovySkladID))
                    {
                        ColumnMapping cmSpTo = new ColumnMapping("", 2,  R.string.labelSkPosTo);
                        ColumnMapping cmSpToQty = new ColumnMapping("", 2, R.string.labelStockToQty);

                        // The suffix, like the column attributes below, differs between the simple
                        // case with no source positions and the other cases.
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
                    // The expected-quantity column is added next to the stock only when a check
                    // stencil or a stencil detail exists.
                    if (mayRegUsedInDetails || isVzorWithDet()) {
                        r.add(new Column(cmQtyExp, 50, 5, 12, 0));
                    }
                    listDetails.defaultColumns.add( new Column(cmQty, 80, 21, 18, 0, new Row[]{r}));

                    listDetails.init(DlgNumpad.this);

                    // The view list is refilled with the same objects as arrDocDetails, so edits
                    // change them in place until okAndClose rebuilds that list.
                    ArrayList<ODokladPolozkaDetail> viewDetails = getViewDetails();
                    viewDetails.clear();
                    if (this.arrDocDetails != null)
                        viewDetails.addAll(this.arrDocDetails);

                    // The stored store-rows mode is applied first, and then onDetailsChanged(0)
                    // brings docLine.mnozstvi in line with the listed details.
                    updateListDetails(showStoreDetails);
                    onDetailsChanged(0);
                    listDetails.getListView().setOnItemClickListener(bReadOnly ? null : DlgNumpad.this);
                    listDetails.getListView().setOnCreateContextMenuListener(bReadOnly ? null : DlgNumpad.this);

                    Button addDetail = findViewById(R.id.btnAddDetail);
                    // Free new details are allowed for plain articles, for typSklPohybu 2 or 4,
                    // for document types 1, 20 and 18, and for isVyrobka lines with sub-lines,
                    // unless a stencil with enforced quantities applies.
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

                    // Choosing from existing stock details needs an evidence article outside
                    // typDokladu 18 and the same stencil freedom.
                    boolean mayRegSelected = !bReadOnly && artikl.typEvidence != 0 &&
                            docHdr.typDokladu != 18 &&
                            !( isVzorWithDet() && (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne)) &&
                            !( mayRegUsedInDetails && (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne));

                    selDetail.setVisibility(mayRegSelected ? View.VISIBLE: View.GONE);
                    selDetail.setOnClickListener(mayRegSelected ? onBtnClick : null);
                }
                else {
                    // Without detail editing, any detail rows left from an earlier use of the
                    // dialog are removed.
                    clearListDetails();
                }
            }
            catch ( Exception e) {
                GM.ShowError(getContext(),e, R.string.errDbRead);
            }
            finally {
                if ( cur != null )
                    try { if ( !cur.isClosed()) cur.close(); }
                    catch ( Exception e) { }
            }

            //nastaveni aktualni polozky (pro klavesy)
            enableQty();
            // enableQty runs again just above because the detail list is now filled and
            // getDetailsCnt counts it. The quantity becomes the current field without a tab switch
            // when the weight tab will follow.
            setCurEdit(tvQty, !inclWeight || !isWeightMJ());

            if (inclWeight && isWeightMJ())
                setCurTab(tabWeight);
            else if (!bReadOnly && bEditDetails && CoApp.predvyplnovatOcekMnozstvi &&
                    docLine != null && docLine.mnozstvi == 0 && tvQty.isEnabled()) {
                //jediny editovatelny detail se predvyplni ocekavanym mnozstvim
                ODokladPolozkaDetail detail = docLine.getSingleEditableDetail(docHdr,getViewDetails());
                if (detail != null){
                    // The old quantity, or 0 for a detail whose isValid is false, is kept, and the
                    // detail is zeroed so initDetailQty treats it as new. Only a positive default
                    // is then passed through afterDetailEdited, without auto-close.
                    double newQty = detail.isValid() ?  detail.mnozstvi :0;
                    detail.mnozstvi = 0;
                    if (initDetailQty(detail))
                        afterDetailEdited(detail,getViewDetails().indexOf(detail),newQty,false);
                }
            }
        }
    }

	/**
	 * Stops the scale task and stores the store-rows toggle; commit writes it before the method
	 * returns.
	 */
	@Override
	protected void onStop() {
		finishTaskWeight();
		PreferenceManager.getDefaultSharedPreferences(CoApp.instance).edit().putBoolean("det_stored", showStoreDetails).commit();
		super.onStop();
	}

	//=== NumPad ==============================

	private void updateQtyColor(boolean bEdit) {
		tvQty.setTextColor(bEdit ? CoApp.colorMark : Color.BLACK);
	}

	/**
	 * For example, with details, one listed document detail and typEvidence 2, the quantity can be
	 * typed, but with typEvidence 1 it cannot. When the field becomes disabled while current, its
	 * highlight and the current-field reference are dropped.
	 */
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
		// Keys must not keep going to a field that can no longer be edited.
		if (!tvQty.isEnabled() && tvCurEdit == tvQty) {
			tvCurEdit.setBackgroundResource(R.drawable.roundedcorner);
			tvCurEdit = null;
		}
	}

	/**
	 * Rebuilds the price-level spinner for the current polozkaCeniku, and does nothing unless
	 * levels are shown. In editable mode it lists every level of the item by name; in read-only
	 * mode it lists only the stored level.
	 */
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
		// Follows the same rule for the " - - " entry as the price-list spinner in onStart.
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
			// When a level id is stored, the loaded row with that id replaces the placeholder as
			// the selection.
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

		// The selection is set while the listener is detached, so the code's own selection does
		// not run the level-change handler.
		spHladina.setOnItemSelectedListener(null);
		if (newSel >= 0 && newSel < adHladina.getCount())
			spHladina.setSelection(newSel);
		if (bReadOnly) {
			spHladina.setEnabled(false);
		} else {
			spHladina.setOnItemSelectedListener(onSelSpinner);
		}
	}

	private void setCurEdit(View v) {
		setCurEdit(v, true);
	}

	/**
	 * Takes focus from the text inputs so keys reach the keypad field, moves the highlight and
	 * restarts replace mode. With setTab it also switches to the tab that fits the mode.
	 */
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

		// A disabled target, such as a quantity that cannot be typed with details, ends with no
		// current field.
		if ((tvCurEdit != null) && !tvCurEdit.isEnabled()) {
			tvCurEdit.setBackgroundResource(R.drawable.roundedcorner);
			tvCurEdit = null;
		}

		if (setTab) {
			// The detail tab is chosen when details are edited and the dialog is read-only, the
			// quantity cannot be typed, or store rows are on before the dialog is visible.
			// Read-only sub-lines open their own tab, and read-only phones use the other tab.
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

	/**
	 * Leaving the weight tab pauses the scale task through bRun and the switch but keeps it alive,
	 * and entering it resumes the task. This runs before the same-tab check, so choosing the
	 * weight tab again also resumes.
	 */
	private void setCurTab(View v) {
		if (v == null) return;
		try {
			if (v == tabWeight)
				runTaskWgh();
			else
				if (taskWgh != null) {
					btnWghOnOff.setChecked(false);
					taskWgh.bRun = false;
				}
			// Choosing the tab that is already shown changes nothing more.
			if (curTab == v) return;
			// Leaving the other tab hides the soft keyboard that the discount or note input may
			// have opened.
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

			// Pages are made INVISIBLE rather than GONE. On tablets the other page is shown
			// together with the keypad instead of on its own tab.
			findViewById(R.id.pageKeyboard).setVisibility((!bReadOnly && curTab == tabKeyboard) ? View.VISIBLE : View.INVISIBLE);
			findViewById(R.id.pageWeight).setVisibility((curTab == tabWeight) ? View.VISIBLE : View.INVISIBLE);
			findViewById(R.id.pageDetail).setVisibility((curTab == tabDetail) ? View.VISIBLE : View.INVISIBLE);
			findViewById(R.id.pageSubLn).setVisibility((curTab == tabSubLn) ? View.VISIBLE : View.INVISIBLE);
			// The phone and tablet conditions exclude each other, so the other page is shown at
			// most once.
			findViewById(R.id.pageOther).setVisibility(
					(!getContext().getResources().getBoolean(R.bool.isTablet) && curTab == tabOther) ||
							(getContext().getResources().getBoolean(R.bool.isTablet) && curTab == tabKeyboard) ?
							View.VISIBLE :
							View.INVISIBLE);

			// Tabs without keypad input release the current field. On the weight tab the field is
			// first parsed into docLine, and the gross field then shows the quantity minus the
			// correction, so both views agree.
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
				// Returning to the keypad, detail or sub-line tab selects the quantity again when
				// it can be typed; for the sub-line tab the tab is not switched again.
				if ((tvCurEdit == null) && tvQty.isEnabled())
					setCurEdit(tvQty, (curTab != tabSubLn));
				if ((curTab == tabSubLn) && (listSubLn != null))
					listSubLn.getListView().invalidateViews();
			}
		} catch (Exception ex) {
			GM.ShowError(getContext(), ex, "Tab switching failed!");
		}
	}

	/**
	 * Hardware keys act as keypad buttons only on the keypad tab and while neither the discount
	 * nor the note input has focus. Comma and period both give the decimal key, Back acts as Esc,
	 * and Delete as backspace.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
			case KeyEvent.KEYCODE_BACK: id = R.id.btnEsc; break;
			case KeyEvent.KEYCODE_DEL: id = R.id.btnBack;	break;
			default:
				break;
			}
			if (id > 0) {
				buttonPressed(id);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Central key handler. It edits the current field's text and then pushes the result into
	 * docLine through onPriceChanged or the quantity logic. Without a visible current field, the
	 * quantity is selected without a tab switch.
	 */
	private void buttonPressed(int btn) {
		if ((tvCurEdit == null) || (tvCurEdit.getVisibility() != View.VISIBLE))
			setCurEdit(tvQty, false);
		// a read-only or disabled field accepts only the confirm and cancel buttons
		if ((!bReadOnly && (tvCurEdit != null) && tvCurEdit.isEnabled())
				|| (btn == R.id.btnEsc) || (btn == R.id.btnCancel) || (btn == R.id.btnSubLnCancel)
				|| (btn == R.id.btnEnter) || (btn == R.id.btnOK) || (btn == R.id.btnSubLnOK)) {
			// Empty text stands for no current field, the only case in which Esc, Cancel, Enter or
			// OK arrive without a field.
			String szVal = (tvCurEdit == null) ? "" : tvCurEdit.getText().toString();
			switch (btn) {
			case R.id.btnDot:
				// Only one separator is allowed, and a second press returns without leaving
				// replace mode. The separator is appended even on the first key, so a loaded 5
				// becomes "5." rather than being replaced.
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
				// The first key or a lone "0" replaces the text. Later digits are appended only
				// while the decimals stay within the format's limit.
				if (firstKeyPress || szVal.equals("0")) {
					tvCurEdit.setText(newVal);
				} else {
					// For example, with 2 decimals, "1.2" gives 3 - 1 = 2, which is not above 2,
					// so "1.23" is accepted; "1.23" then gives 3, and further digits are dropped.
					int itm = ((tvCurEdit == tvPrice) ? priceFormat : qtyFormat).getMaximumFractionDigits();
					if (!szVal.contains(decSep) || (((szVal.length() - szVal.indexOf(decSep)) <= itm))) {
						tvCurEdit.append(newVal);
					}
				}
				if (tvCurEdit == tvQty)
					wghData.reset(false);
				}
				break;

			case R.id.btnClear:
				tvCurEdit.setText("0");
				break;

			case R.id.btnBack: {
				// Removing the last character leaves "0" rather than an empty field, so a later
				// parse still yields a number.
				String newVal = (szVal.length() < 2) ? "0" :
					szVal.substring(0, szVal.length() - 1);
				tvCurEdit.setText(newVal);
				wghData.reset(false);
				}
				break;

			// Confirm and cancel return at once, skipping the field update after the switch;
			// okPressed parses the field itself.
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
			// Copies the gross weight text into the quantity field and sets the correction to
			// zero.
			case R.id.btnWghClear:
				tvQty.setText(etWghBrutto.getText());
				tvWghKorekce.setText("0");
				wghData.reset(false);
				break;
			// While the scale task runs, this only sets its bFinish flag instead of confirming;
			// without a running task it confirms at once.
			case R.id.btnWghEnter:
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
				// The correction is re-read from its label before a button's value is added, so
				// presses add up. For example, 0.5 and a 0.25 button give 0.75, and updateWghQty
				// adds that to the gross weight.
				wghData.korekce = 0;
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
				// The index range check covers correction arrays shorter than the button that was
				// pressed.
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

		// Any accepted key ends replace mode, and then the edited field is pushed into docLine.
		firstKeyPress = false;
		if (tvCurEdit == tvPrice) {
			onPriceChanged();
		} else if (tvCurEdit == tvQty) {
			// With sub-lines or details the quantity is parsed here together with the sub-line
			// update, and nothing more happens if it did not change. Without them the typed
			// quantity reaches docLine only in saveData.
			if (docLine.hasSubLines() || bEditDetails) {
				double old = docLine.mnozstvi;
				updateQty(true, true);
				if (docLine.mnozstvi == old) return;
			}
			// The typed line quantity becomes the quantity of the single editable detail, when
			// there is one; otherwise the list is synced again and the field is shown again from
			// docLine.
			if (bEditDetails) {
				ODokladPolozkaDetail det = docLine.getSingleEditableDetail(docHdr, getViewDetails());
				if (det != null) {
					double oldValue = det.isValid() ? det.mnozstvi : 0;
					det.mnozstvi = docLine.mnozstvi;
					int idx = getViewDetails().indexOf(det);
					afterDetailEdited(det, idx, oldValue, false);
				} else
					onDetailsChanged(0);
			}
		}
	}

	/**
	 * Confirms the line: saveData must pass, and then the dialog closes directly or after the
	 * question about splitting the excess.
	 */
	private void okPressed() {
		if (!saveData())
			return;
		
		// The question appears only when rows for the excess were provided and the quantity is
		// above the stencil; both answers close the dialog.
		if (arrLnProPrebytecneMnozstvi != null && arrLnProPrebytecneMnozstvi.size() > 0 &&
				docLine != null && docLine.mnozstvi > docLine.mnozstviVzor) {
			GM.ShowQuestion(getContext(), R.string.msgConfirmDivideQty, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							rozdelitPrebytecneMnozstvi = true;
							okAndClose();
						}
					}
					, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							okAndClose();
						}
					});
		}
		else
			okAndClose();
	}

	/**
	 * Rebuilds arrDocDetails from the view list, keeping only document details so that stock-only
	 * rows are dropped. It calls okListener before dismiss, because the dismiss listener empties
	 * the view list.
	 */
	private void okAndClose() {
		if (arrDocDetails != null) {
			arrDocDetails.clear();
			
			ArrayList<ODokladPolozkaDetail> details = getViewDetails();
			if (details != null) for (ODokladPolozkaDetail detail : details) {
				if (detail.isDocDetail()) {
					arrDocDetails.add(detail);
				}
			}
		}
		
		// Called with which = 0; the listener reads its results from this dialog's fields.
		if (okListener != null) {
			okListener.onClick(DlgNumpad.this, 0);
		}
		dismiss();
	}

	/**
	 * Checks and writes the inputs into docLine in this order: quantity and unit, detail sum,
	 * stencil limits, sub-line ratios, price, list and level selection, discount, minimum price,
	 * note. It returns false at the first failure after showing a message, and read-only always
	 * passes.
	 */
	private boolean saveData() {
		if (bReadOnly)
			return true;
		
		Cursor cursor = null;
		try {
			if (docLine != null) {
				// Weighing does not accept negative quantities; docLine.mnozstvi here is the value
				// from the last field update.
				if (inclWeight && docLine.mnozstvi < 0.0) {
					GM.ShowError(getContext(), R.string.errEnterPositiveQty);
					return false;
				}
				
				// The unit is taken from the spinner before parsing, so updateQty converts with
				// the unit the user sees.
				OArtiklMJ selMJ = (OArtiklMJ)spMJ.getSelectedItem();
				if (selMJ != null)
					docLine.zadanaMJ = selMJ.kod;
				updateQty(true);
				
				// line quantity must match the sum of its details/positions
				if (docLine.mnozstvi > 0.0 && bEditDetails) {
					double sumDetails = 0.0;
					for (ODokladPolozkaDetail detail : getViewDetails())
						sumDetails += detail.mnozstvi;
					// Both sides are rounded to 4 decimals, so a sum such as 0.1 + 0.2 still
					// equals a line quantity of 0.3.
					if (GM.round(docLine.mnozstvi, 4) != GM.round(sumDetails, 4)) {
						GM.ShowInfo(getContext(), String.format("Internal ERROR: Mno\u017estv\u00ed polo\u017eky neodpov\u00edd\u00e1 sou\u010dtu detail\u016f/pozic\nPolo\u017eka: %s\nDetaily: %s", 
								GM.formatQty(docLine.mnozstvi, 4), GM.formatQty(sumDetails, 4)));
						return false;
					}
				}
				
				// Above the stencil quantity, saving is refused when a delivery or check stencil
				// caps quantities at, or exactly to, the stencil.
				if (docLine.mnozstvi > docLine.mnozstviVzor) {
					if (docHdr != null && (GM.isGuidValid(docHdr.vzorID) && (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne)
							|| GM.isGuidValid(docHdr.vzorKontrolaID) && (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne))) {
						GM.ShowInfo(getContext(), GM.isGuidValid(docHdr.vzorID) ? R.string.errDelivMax : R.string.errKontrolaMax);
						return false;
					}
				}
				
				if (docLine.hasSubLines()) {
					for (ODokladPolozka subLn : docLine.arrSubLines) {
						// A sub-line fails when it is above its stencil quantity under an up-to
						// rule, or differs from it under an exact rule. The message gives its
						// quantity, the stencil quantity and the article name.
						if (docHdr != null && (GM.isGuidValid(docHdr.vzorID)
								&& (CoApp.zavozVykrytJenDoVyseObj && subLn.mnozstvi > subLn.mnozstviVzor
									|| CoApp.zavozVykrytPresne && subLn.mnozstvi != subLn.mnozstviVzor)
								|| GM.isGuidValid(docHdr.vzorKontrolaID)
								&& (CoApp.kontrolaJenDoVyseDokl && subLn.mnozstvi > subLn.mnozstviVzor
									|| CoApp.kontrolaVykrytPresne && subLn.mnozstvi != subLn.mnozstviVzor))) {
							int errID = GM.isGuidValid(docHdr.vzorID)
									? (CoApp.zavozVykrytPresne ? R.string.errDelivExact : R.string.errDelivMax)
									: (CoApp.kontrolaVykrytPresne ? R.string.errCheckExact : R.string.errKontrolaMax);
							GM.ShowInfo(getContext(), String.format("%s (%s/%s - %s)", getContext().getResources().getString(errID), 
									subLn.mnozstvi, subLn.mnozstviVzor, subLn.getArtikl().nazev));
							setCurTab(tabSubLn);
							return false;
						}
						
						// For example, a sub-line changed to 3 gets vazbaPocetCelek 1,
						// vazbaPocetPrvek 3 and vazbaIgnorovatPomer set. This is allowed only for
						// a nonzero quantity, and only when changes are allowed or the sub-line
						// has neither a stored quantity nor a link ratio.
						if (subLn.mnozstvi != subLn.getVazbaMnozstvi(docLine.mnozstvi)) {
							// quantity changed by hand: keep it as a fixed ratio to the main line
							if (subLn.mnozstvi != 0.0 && (CoApp.podpolozkyMenitMnozstvi
									|| subLn.mnozstviUlozene == 0.0 && subLn.vazbaPocetCelek == 0.0 && subLn.vazbaPocetPrvek == 0.0)) {
								subLn.vazbaPocetCelek = 1.0;
								subLn.vazbaPocetPrvek = subLn.mnozstvi;
								subLn.vazbaIgnorovatPomer = true;
								continue;
							}
							GM.ShowInfo(getContext(), String.format("%s (%s/%s - %s)", getContext().getResources().getString(R.string.errComponentQty), 
									subLn.mnozstvi, subLn.getVazbaMnozstvi(docLine.mnozstvi), subLn.getArtikl().nazev));
							setCurTab(tabSubLn);
							return false;
						}
					}
				}
				
				// The price is parsed with the locale format and rounded to 4 decimals. A parse
				// error ends in the general catch below with a save error.
				if (inclPrice)
					docLine.cenaJednotkova = GM.round(priceFormat.parse(tvPrice.getText().toString()).doubleValue(), 4);
				
				// An empty selection counts as an error only when the spinner has items.
				if (inclPList && spCenPol.getSelectedItem() == null && spCenPol.getCount() > 0) {
					GM.ShowError(getContext(), R.string.msgNoSelPriceList);
					spCenPol.requestFocus();
					return false;
				}
				
				if (inclPLevel && spHladina.getSelectedItem() == null && spHladina.getCount() > 0) {
					GM.ShowError(getContext(), R.string.msgNoSelPriceLevel);
					spHladina.requestFocus();
					return false;
				}
				
				if (etDisc != null && etDisc.getVisibility() == View.VISIBLE && etDisc.isEnabled()) {
					docLine.sleva = 0.0;
					// Spaces are removed, so "1 000" gives 1000. The first attempt reads "2.5",
					// and the retry with the app separator replaced reads "2,5".
					String s = etDisc.getText().toString().trim().replaceAll(" ", "");
					if (!TextUtils.isEmpty(s)) {
						try {
							docLine.sleva = Double.parseDouble(s);
						} catch (Exception e) {
							try {
								docLine.sleva = Double.parseDouble(s.replace(GM.getDecimalSeparator(), '.'));
							} catch (Exception e1) {
								setCurTab(tabOther);
								GM.ShowError(getContext(), e1, R.string.errEnterNumber);
								return false;
							}
						}
					}
				}
				
				// check against the minimum price list
				if (inclPrice && docHdr != null && docHdr.typProdCen == 0 && docLine.mnozstvi != 0.0
						&& CoApp.minimalniCenik.isValid()
						&& CoApp.minimalniCenik.kodMeny.equalsIgnoreCase(docHdr.kodMeny)) {
					cursor = DBase.db.rawQuery("SELECT * FROM PolozkaCeniku WHERE Cenik = ? AND Artikl = ?", 
							new String[] { String.valueOf(CoApp.minimalniCenik.id), String.valueOf(artikl.id) });
					if (cursor.moveToFirst()) {
						// The minimum is taken in the line's price type and VAT rate and compared
						// with cenaPoSleve after recalculate, so the discount is included.
						double minPrice = new OCenikPolozka(cursor).getCena(docLine.typCeny, docLine.sazbaDPH);
						docLine.recalculate();
						if (docLine.cenaPoSleve < minPrice) {
							GM.ShowError(getContext(), String.format("%s\n%s / %s", getContext().getString(R.string.errMinPrice), 
									priceFormat.format(docLine.cenaPoSleve), priceFormat.format(minPrice)));
							// Users allowed to sell below the minimum only see the message; others
							// must correct the price, which becomes the current field.
							if (!CoApp.user.povolitProdejPodMinCenu) {
								setCurEdit(tvPrice);
								return false;
							}
						}
					}
					cursor.close();
				}
			}
			
			// The note is written only when its input is enabled, which is the case whenever the
			// dialog is editable.
			if (etNote != null && etNote.isEnabled())
				docLine.poznamka = etNote.getText().toString();
		} catch (Exception e) {
			GM.ShowError(getContext(), e, R.string.errDataSave);
			return false;
		}
		finally {
			try {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			} catch (Exception e) {
			}
		}
		return true;
	}

	/**
	 * Runs after every price key and does not parse the field; saveData does that. It refreshes
	 * the VAT text and, through priceLevelChanged, the level selection.
	 */
	private void onPriceChanged() {
		if (docLine == null || !inclPrice)
			return;
		priceLevelChanged();
	}

	/**
	 * Selects the spinner entry whose id matches docLine.polozkaCenikuHladinaID, and leaves the
	 * selection alone when none matches.
	 */
	private void priceLevelChanged() {
		updateVATinfo();
		if (docLine == null || !inclPLevel)
			return;
		OCenikPolozkaHladina phLevel;
		for (int i=0; i<spHladina.getCount(); i++) {
			phLevel = (OCenikPolozkaHladina)spHladina.getItemAtPosition(i);
  			if (phLevel != null && phLevel.id.equalsIgnoreCase(docLine.polozkaCenikuHladinaID)) {
  				spHladina.setSelection(i);
  				return;
  			}
		}
	}

	/**
	 * typCeny 0, 1 and 3 choose a label shown with the VAT rate, and any other value clears the
	 * text.
	 */
	private void updateVATinfo() {
		if (docLine == null)
			return;
		
		String s = "";
  		switch (docLine.typCeny) {
  		case 0:
  			s = String.format("%s %s%%", getContext().getString(R.string.labelWoVAT), GM.formatQty(docLine.sazbaDPH.sazba, 0, 2));
  			break;
  		case 1:
  			s = String.format("%s %s%%", getContext().getString(R.string.labelInclVAT), GM.formatQty(docLine.sazbaDPH.sazba, 0, 2));
  			break;
  		case 3:
  			s = String.format("%s %s%%", getContext().getString(R.string.labelVAT), GM.formatQty(docLine.sazbaDPH.sazba, 0, 2));
  			break;
  		}
  		labelVATinfo.setText(s);
	}

	private void updateQty(boolean fromQtyField) {
		updateQty(fromQtyField, false);
	}

	private void updateQty(boolean fromQtyField, boolean bUpdSubLns) {
		updateQty(fromQtyField, bUpdSubLns, (OArtiklMJ)spMJ.getSelectedItem());
	}

	/**
	 * When reading the field, it parses the text, converts from the selected unit to base units,
	 * applies the return sign, adds initQty in increment mode, rounds for sub-lines and updates
	 * the sub-lines. When writing the field, it shows docLine.mnozstvi minus initQty, as an
	 * absolute value unless weighing, in the selected unit.
	 */
	private void updateQty(boolean fromQtyField, boolean bUpdSubLns, OArtiklMJ selMJ) {
		if (inUpdate)
			return;
		try {
			inUpdate = true;
			if (fromQtyField) {
	  			try {	
	  				docLine.mnozstvi = qtyFormat.parse(tvQty.getText().toString()).doubleValue();
	  				// Conversion happens only for a unit other than the article's base unit; a
	  				// null selMJ leaves the value in base units.
	  				if (selMJ != null && !selMJ.kod.equalsIgnoreCase(artikl.MJ))
	  					docLine.mnozstvi = selMJ.getVychoziMnozstvi(docLine.mnozstvi);
		  		}			
	  			catch (Exception e) {
	  				// Text that cannot be parsed gives 0, the same as an empty field.
	  				docLine.mnozstvi = 0;
	  			}
				// The return sign is applied to the typed part before the increment is added.
				// Typing 3 with initQty -2 and chbVratka checked gives -3+(-2) = -5.
				if (chbVratka.isChecked())
					docLine.mnozstvi = GM.round(docLine.mnozstvi * -1.0, CoApp.qtyDecPlaces);
				if (showQtyIncr)
					docLine.mnozstvi = GM.round(docLine.mnozstvi + initQty, CoApp.qtyDecPlaces);
				if (isSubLn)
					docLine.roundVazbaMnozstvi();
				if (bUpdSubLns)
					docLine.updateQtyOnSubLines(docHdr, mapSubLnDetail);
			}
			else {
				// For example, mnozstvi -5 with initQty -2 in increment mode shows 3, the reverse
				// of the typed example above; the sign itself is shown by the checkbox and the
				// text color.
				double value = showQtyIncr ? docLine.mnozstvi - initQty : docLine.mnozstvi;
				if (!inclWeight)
					value = Math.abs(value);
				if (selMJ != null && !selMJ.kod.equalsIgnoreCase(artikl.MJ))
					tvQty.setText(qtyFormat.format(selMJ.getMnozstvi(value)));
				else
					tvQty.setText(qtyFormat.format(value));
			}
		} catch (Exception e) {
  			GM.ShowError(getContext(), e, R.string.errDataUpdate);
		}
		finally {
			inUpdate = false;
		}
	}

	/**
	 * When keyboard scanning is on, printable keys are collected in sbKbScan unless the views
	 * consume them while the buffer is empty, and Enter with a non-empty buffer hands the code to
	 * the activity. Clear, Delete and Back always take the normal path.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (!CoApp.useKBScanner)
			return super.dispatchKeyEvent(event);
		
		HeaderActivity ha = HeaderActivity.fromContext(getContext());
		int kc = event.getKeyCode();
		if (ha == null || !ha.enableKbScanner || kc == KeyEvent.KEYCODE_CLEAR || kc == KeyEvent.KEYCODE_DEL || 
				kc == KeyEvent.KEYCODE_BACK || HeaderActivity.isCaribe)
			return super.dispatchKeyEvent(event);
		
		final int action = event.getAction();
		if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_MULTIPLE) {
			if (action == KeyEvent.ACTION_MULTIPLE) {
				String s = event.getCharacters();
				if (!TextUtils.isEmpty(s)) {
					// Once a scan has started, every further character goes into the buffer even
					// if a view would take it, so one code is not split between the field and the
					// buffer.
					if (sbKbScan.length() > 0 || !super.dispatchKeyEvent(event)) {
						sbKbScan.append(s);
					}
					return true;
				}
			}
			if (kc == KeyEvent.KEYCODE_ENTER) {
				if (sbKbScan.length() > 0) {
					String cmds = sbKbScan.toString();
					// handleScanOK gets the code first. If it declines, the activity's scanner is
					// turned off and the code goes to its onBarCode, or an error beep sounds when
					// that scanner is already off.
					boolean ff = ha.handleScanOK(cmds);
					if (!ff)
						if (ha.isSCANNEREnabled()) {
							ha.enableSCANNER(false);
							ha.onBarCode(cmds);
						}
						else
							ha.beepErr();
					sbKbScan.setLength(0);
					return true;
				}
			}
			else {
				// Keys without a Unicode character, such as arrows, fall through to normal
				// dispatch.
				int u = event.getUnicodeChar();
				
				if (u != 0) {
					if (sbKbScan.length() > 0 || !super.dispatchKeyEvent(event)) {
						sbKbScan.append((char)u);
					}
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Stores the static mode and shows it in the label as "+" for increment or "=" for an absolute
	 * quantity.
	 */
	private void setQtyIncr(boolean bSetIncr) {
		showQtyIncr = bSetIncr;
		labelQty.setText(String.format("%s%s ", getContext().getString(R.string.labelQtyShort), showQtyIncr ? "+" : "="));
	}

	/**
	 * A live reading writes the gross field, and through onWghBrutto that updates
	 * docLine.mnozstvi. Selecting all lets a typed value replace the reading.
	 */
	@Override
	public void onWghUpdate(OWeightData data) {
		wghData.grossWgh = data.grossWgh;
		etWghBrutto.setText(qtyFormat.format(wghData.grossWgh));
		etWghBrutto.selectAll();
	}

	/**
	 * A final reading is copied, the task ended, the field set, and the line confirmed as if OK
	 * had been pressed.
	 */
	@Override
	public void onWghFinish(OWeightData data) {
		wghData.copyFrom(data, false);
		finishTaskWeight();
		etWghBrutto.setText(qtyFormat.format(wghData.grossWgh));
		okPressed();
	}

	@Override
	public void onWghError() {
		finishTaskWeight();
	}

	/**
	 * Creates a task only when none exists and the switch is on. An existing task is resumed or
	 * paused through bRun, with bFinish cleared.
	 */
	private void runTaskWgh() {
		if (taskWgh == null && btnWghOnOff.isChecked()) {
			taskWgh = new TaskWghComm(getContext(), setupWgh, this);
			taskWgh.execute();
		}
		else if (taskWgh != null) {
			taskWgh.bFinish = false;
			taskWgh.bRun = btnWghOnOff.isChecked();
		}
	}

	/**
	 * Cancels and forgets the task before unchecking the switch.
	 */
	private void finishTaskWeight() {
		if (taskWgh != null) {
			taskWgh.bRun = false;
			taskWgh.cancel(true);
			taskWgh = null;
		}
		// Unchecking fires the switch listener, which finds no task and an unchecked switch and
		// does nothing.
		btnWghOnOff.setChecked(false);
	}

	/**
	 * When reading the field, quantity = gross + correction, rounded to 4 decimals; for example,
	 * gross 1.25 with correction -0.05 gives 1.2. Otherwise the gross field gets the quantity
	 * minus the correction.
	 */
	private void updateWghQty(boolean fromWghField) {
		wghData.korekce = 0.0;
		if (tvWghKorekce.getText().length() > 0) {
			try {
  				wghData.korekce = qtyFormat.parse(tvWghKorekce.getText().toString()).doubleValue();
  			}			
  			catch (Exception e) {
  			}
		}
		if (fromWghField) {
			String s = etWghBrutto.getText().toString();
			if (TextUtils.isEmpty(s))
				docLine.mnozstvi = 0.0;
			else {
				// Three parses are tried in turn: plain Double, Double with the app separator
				// replaced by a period, and qtyFormat. When all fail the quantity is 0.
				try {
					docLine.mnozstvi = Double.parseDouble(s);
				} catch (Exception e) {
					try {
						docLine.mnozstvi = Double.parseDouble(s.replace(GM.getDecimalSeparator(), '.'));
					} catch (Exception e1) {
						try {
							docLine.mnozstvi = qtyFormat.parse(s).doubleValue();
						} catch (Exception e2) {
							docLine.mnozstvi = 0.0;
						}
					}
				}
			}
			// A typed gross weight at least 0.1 away from the last scale reading, with the scale
			// off, resets the scale data.
			if (Math.abs(docLine.mnozstvi - wghData.grossWgh) >= 0.1 && !btnWghOnOff.isChecked())
				wghData.reset(false);
			// The correction is added after the reset check, so the check compares the raw gross
			// weight with the scale reading.
			docLine.mnozstvi += wghData.korekce;
			docLine.mnozstvi = GM.round(docLine.mnozstvi, 4);
			updateQty(false);
			updateQtyColor(docLine.mnozstvi < 0.0);
		}
		else
			etWghBrutto.setText(qtyFormat.format(docLine.mnozstvi - wghData.korekce));
	}

	/**
	 * Routes a scanned code. A match for this article confirms the line when no child dialog is
	 * open, and an open child dialog otherwise receives the code. In detail or sub-line mode the
	 * code selects or creates a detail or sub-line, and any other case beeps.
	 */
	public void onBarCode(String barCode)
    {
        if (CoApp.isScannedOK(barCode, artikl) && ((dlgDetail==null || !dlgDetail.isShowing()) && (numPadSubLn == null || !numPadSubLn.isShowing()) && (numPadDetail == null || !numPadDetail.isShowing())))
            buttonPressed(R.id.btnOK);
        else if ((dlgDetail != null) && dlgDetail.isShowing())
            dlgDetail.onBarCode(barCode);
        else if (bEditDetails || docLine.hasSubLines())
        {
            if (docLine.hasSubLines() && (numPadSubLn != null) && numPadSubLn.isShowing())
                numPadSubLn.onBarCode(barCode);
            else
            {
                CoApp.ean.update(barCode, false);
                // GS codes of articles with evidence carry the batch/serial, otherwise the plain EAN is used
                if (CoApp.ean.isGSCode && (artikl != null) && (artikl.typEvidence != 0)) barCode = CoApp.ean.sarze; else barCode = CoApp.ean.eanCode;
                if (bEditDetails && (numPadDetail != null) && numPadDetail.isShowing())
                    numPadDetail.onBarCode(barCode);
                else if ((docLine != null) && (artikl != null))
                {
                    // Sub-lines take the scan unless details are being edited on the detail tab.
                    // The sub-line search uses the full eanCode, and details use the value chosen
                    // above.
                    if (docLine.hasSubLines() && (!bEditDetails || (curTab != tabDetail)))
                    {
                        setCurTab(tabSubLn);
                        onEditSubLine(-1, CoApp.ean.eanCode);
                    }
                    else
                    {
                        setCurTab(tabDetail);
                        onEditDetail(-1, false, barCode);
                    }
                }
            }
        }
        else
        {
            HeaderActivity activity = HeaderActivity.fromContext(getContext());
            if (activity != null) activity.beepErr();
        }
    }

	/**
	 * Gives the cell text for both lists, chosen by the column's label id. Details supply
	 * position, series, expiry and quantities; sub-lines supply article fields and quantities. An
	 * unknown column gives null.
	 */
	@Override
	public String onGetValue(TextView fieldView, Object data, ColumnMapping column)
	{
		if (data instanceof ODokladPolozkaDetail)
		{
			ODokladPolozkaDetail line = (ODokladPolozkaDetail) data;
			switch (column.displayNameId)
			{
				case R.string.labelSkPosTo:
					return line.zasDetailCil.skPozKod;
				case R.string.labelSkPos:
					return line.zasDetail.skPozKod;
				case R.string.labelStockQty:
					// In the simple case the depot stock zasoba.mnozstvi is shown instead of the
					// detail's own store-detail stock.
					return GM.formatQty((isPrevodSimple() ? zasoba.mnozstvi : line.zasDetail.mnozstvi), 2, 4);
				case R.string.labelQty:
					return GM.formatQty(line.mnozstvi, 2, 4);
				case R.string.labelExpQty:
					return GM.formatQty(line.mnozstviVzor, 2, 4);
				case R.string.labelStockToQty:
					return GM.formatQty(line.zasDetailCil.mnozstvi, 2, 4);
				case R.string.labelEvExspirace:
				case R.string.labelEvVyrobniCisla:
				case R.string.labelEvVyrobniSerie:
					return line.zasDetail.serie;
				case R.string.labelEvDatExsp:
					return GM.formatDate(line.zasDetail.dtExpirace);
			}
		}
		else if (data instanceof ODokladPolozka)
		{
			ODokladPolozka line = (ODokladPolozka) data;
			switch (column.displayNameId)
			{
				case R.string.labelCode:
					return line.getArtikl().kod;
				case R.string.labelName:
					return line.getArtikl().nazev;
				case R.string.labelQty:
					return GM.formatQty(line.mnozstvi, 2, 4);
				case R.string.labelExpQty:
					// The expected quantity of a sub-line is derived from the parent's current
					// quantity, so it changes as the parent is edited.
					return GM.formatQty(line.getSubLnExpQty(docLine.mnozstvi), 2, 4);
				case R.string.labelUnitPrice:
					return GM.formatQty(line.cenaJednotkova, 2, 4);
				case R.string.labelPLU:
					return line.getArtikl().PLU;
				case R.string.labelBarCode:
					return line.getArtikl().BC;
				case R.string.labelBaleni:
					return line.getArtikl().baleni;
				case R.string.labelCatalog:
					return line.getArtikl().katalog;
				case R.string.labelNameFromCatalog:
					return line.getArtikl().altNazev;
				case R.string.labelVyrobce:
					return line.getArtikl().vyrobce;
				case R.string.labelZnacka:
					return line.getArtikl().znacka;
				case R.string.labelVarianta:
					return line.getArtikl().varianta;
				case R.string.labelShort12:
					return line.getArtikl().zkratka12;
				case R.string.labelShort20:
					return line.getArtikl().zkratka20;
				case R.string.labelStockQty:
					return GM.formatQty(line.getZasoba().mnozstvi, 2, 4);
			}
		}
		return null;
	}

	/**
	 * Negative sub-lines get the mark color. A detail with quantity gets the over color above its
	 * stencil quantity and the done color otherwise, when it has a stencil quantity or store rows
	 * are shown; for example, 5 against 4 is over and 4 against 4 is done. 0 means the default
	 * color.
	 */
	@Override
	public int onGetColor(Object data)
	{
		if ((data instanceof ODokladPolozka) && (((ODokladPolozka) data).mnozstvi < 0))
			return CoApp.colorMark;
		else if (data instanceof ODokladPolozkaDetail)
		{
			ODokladPolozkaDetail detail = (ODokladPolozkaDetail) data;
			if ((detail.mnozstvi > 0) && (showStoreDetails || (detail.mnozstviVzor > 0)))
				return ((detail.mnozstvi > detail.mnozstviVzor) ? CoApp.colorOver : CoApp.colorDone);
		}
		return 0;
	}

	/**
	 * The list the tap came from decides between sub-line and detail editing; errors are shown
	 * instead of being passed on.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View arg1, int index, long arg3)
	{
		try
		{
			if ((adapterView != null) && (adapterView instanceof ListView))
			{
				if ((listSubLn != null) && ((ListView) adapterView == listSubLn.getListView()))
					onEditSubLine(index);
				else
					onEditDetail(index); 
			}
		}
		catch (Exception ex)
		{
			GM.ShowError(getContext(), ex, R.string.errDataRead);
		}
	}

	/**
	 * The menu appears only on the detail and sub-line tabs, and every item is handled by this
	 * dialog.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		if ((curTab != tabDetail) && (curTab != tabSubLn)) return;
		new MenuInflater(getContext()).inflate(R.menu.detlist, menu);
		for (int i = 0; i < menu.size(); i++) 
			menu.getItem(i).setOnMenuItemClickListener(this);
	}

	/**
	 * Edit opens the row. Delete removes a sub-line or detail unless exact stencil rules or stock
	 * limits forbid it, and each blocked case shows a message and returns true.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		if ((curTab != tabDetail) && (curTab != tabSubLn)) return false;
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId())
		{
			case R.id.mnuEdit:
				if (curTab == tabSubLn)
					onEditSubLine(menuInfo.position);
				else
					onEditDetail(menuInfo.position);
				// Editing returns false after opening the editor.
				return false;
			case R.id.mnuDelete:
				ArrayList<ODokladPolozkaDetail> details1;
				if (!bReadOnly)
				{
                    ODokladPolozka line;
					// A sub-line can be deleted only on its tab, with a valid position, and when
					// sub-line quantities may be changed.
					if ((curTab == tabSubLn) && (menuInfo.position >= 0) && (menuInfo.position < docLine.arrSubLines.size()) && CoApp.podpolozkyMenitMnozstvi)
					{
                        line = docLine.arrSubLines.get(menuInfo.position);
						if (!(GM.isGuidValid(line.polozkaVzorID) && CoApp.zavozVykrytPresne) && !(GM.isGuidValid(line.polozkaKontrolaID) && CoApp.kontrolaVykrytPresne))
						{
							// an issue from stock must not leave the stock below zero
							if ((docHdr.typSklPohybu == 2) && (docHdr.typDokladu != 19))
							{
								OZasoba zas = new OZasoba(line.zasobaID);
								// Deletion is blocked when the stored quantity is above the
								// current stock, unless issuing into minus is allowed or
								// typArtiklu is 1 or 5. For example, stored 5 with 3 in stock is
								// refused, and the message reports 2.
								if (!zas.vydejDoMinusu && (line.getArtikl().typArtiklu != 1) && (line.getArtikl().typArtiklu != 5)
										&& ((line.mnozstviUlozene - zas.mnozstvi) > 0))
								{
									GM.ShowInfo(getContext(), String.format("%s %s %s", getContext().getString(R.string.errDelItem), getContext().getString(R.string.msgMinQty), GM.formatQty(line.mnozstviUlozene - zas.mnozstvi)));
									return true;
								}
							}
							// The sub-line leaves the list with quantity 0 and is kept in
							// arrSubLinesDeleted.
							docLine.arrSubLines.remove(menuInfo.position);
							line.mnozstvi = 0;
							docLine.arrSubLinesDeleted.add(line);
							((HeaderListArrayAdapter) listSubLn.getListView().getAdapter()).notifyDataSetChanged();
							listSubLn.getListView().invalidateViews();
							return true;
						}
						GM.ShowInfo(getContext(), (GM.isGuidValid(line.polozkaVzorID) ? R.string.errZavozDelItemExact : R.string.errKontrolaDelItem));
						return true;
					}
					else if ((curTab == tabDetail) && (menuInfo.position >= 0) && (menuInfo.position < getViewDetails().size()))
					{
						details1 = getViewDetails();
						ODokladPolozkaDetail detail = details1.get(menuInfo.position);
						if (!(GM.isGuidValid(detail.detailVzorID) && CoApp.zavozVykrytPresne) && !(GM.isGuidValid(detail.detailKontrolaID) && CoApp.kontrolaVykrytPresne))
						{
							if ((docHdr.typSklPohybu == 3) || ((docHdr.typSklPohybu == 2) && (docHdr.typDokladu != 19)))
							{
								// The store detail's stock is checked, except for typSklPohybu 3,
								// where the target position or series stock is checked, or the
								// target depot stock when neither is used.
								double fStyMnozCil = detail.zasDetail.mnozstvi; 
								// for a transfer the quantity on the target side is checked
								if (docHdr.typSklPohybu == 3)
									if (CoApp.existSkPos(docHdr.cilovySkladID) || (artikl.typEvidence != 0))
										fStyMnozCil = detail.zasDetailCil.mnozstvi;
									else
										fStyMnozCil = new OZasoba(docHdr.cilovySkladID, docLine.artiklID).mnozstvi;
								// For example, stored 4 against a stock of 1 refuses the deletion
								// and reports 3.
								if ((detail.mnozstviUlozene - fStyMnozCil) > 0)
								{
									GM.ShowInfo(getContext(), String.format("%s %s %s", getContext().getString(R.string.errDelItem), getContext().getString(R.string.msgMinQty), GM.formatQty(detail.mnozstviUlozene - fStyMnozCil)));
									return true;
								}
							}
							// A detail never stored and with no stencil quantity leaves the list,
							// and the passed position moves back by one; other details stay with
							// quantity 0.
							if ((detail.mnozstviUlozene == 0) && (detail.mnozstviVzor == 0) && !showStoreDetails)
							{
								details1.remove(menuInfo.position);
								onDetailsChanged(menuInfo.position - 1); // pocet detailu je zmenen
							}
							else
							{
								detail.mnozstvi = 0;
								onDetailsChanged(menuInfo.position);
							}
							return true;
						}
						GM.ShowInfo(getContext(), (GM.isGuidValid(detail.detailVzorID) ? R.string.errZavozDelItemExact : R.string.errKontrolaDelItem));
						return true;
					}
				}
				return false;
			default:
				return false;
		}
	}

	/**
	 * Confirms the line by itself once every listed detail's quantity equals its stencil quantity,
	 * provided auto-close after coverage is on and a stencil detail exists.
	 */
	private void checkAutoClose()
	{
		if (CoApp.zavozZavritPoVykryti && isVzorWithDet())
		{
			for (ODokladPolozkaDetail detail : getViewDetails())
				if (detail.mnozstviVzor != detail.mnozstvi)
					return;
			buttonPressed(R.id.btnOK);
		}
	}

	/**
	 * Before show, with no listed details, it counts arrDocDetails; otherwise it counts listed
	 * entries that are document details, so stock-only rows do not count.
	 */
	private int getDetailsCnt()
	{
		int cnt = 0;
		ArrayList<ODokladPolozkaDetail> details = null;
		if (!isShowing() && ((listDetails == null) || (getViewDetails().size() == 0)))
		{
			if (arrDocDetails != null) cnt = arrDocDetails.size();
		}
		else
		{
			details = getViewDetails();
			for (ODokladPolozkaDetail line : details) 
				if (line.isDocDetail())
					cnt++;
		}
		return cnt;
	}

	/**
	 * Gives the list a data array when it has none, so callers can add to it; it returns null only
	 * before the detail list view has been looked up.
	 */
	private ArrayList<ODokladPolozkaDetail> getViewDetails()
	{
		if (listDetails == null)
			return null;
		ArrayList<ODokladPolozkaDetail> details = (ArrayList<ODokladPolozkaDetail>) listDetails.getData();
		if (details == null)
		{
			details = new ArrayList<ODokladPolozkaDetail>();
			listDetails.setData(details);
		}
		return details;
	}

	/**
	 * Called by the list, for example after the sort changes, and applies the current store-rows
	 * mode again.
	 */
	@Override
	public void onUpdateData(int columnID)
	{
		updateListDetails(showStoreDetails);
	}

	/**
	 * Does nothing for plain articles in stores without positions. Without store rows it drops
	 * entries that are not document details; with them it adds every stock detail with positive
	 * quantity in sort order. It re-sorts when the sort changed and then refreshes the adapter.
	 */
	private void updateListDetails(boolean withStores)
	{
		if ((artikl.typEvidence == 0) && !CoApp.existSkPos(docLine.skladID)) return;
		ArrayList<ODokladPolozkaDetail> details = getViewDetails();
		if (details == null) return;
		showStoreDetails = withStores;
		tvDetail.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(withStores ? R.drawable.ic_maximized : R.drawable.ic_minimized), null, null, null); 
		Cursor cur = null;
		int i = 0;
		if (!withStores)
		{
			// keep only the details that belong to the document
			for (i = details.size() - 1; i >= 0; i--)
				if (!details.get(i).isDocDetail())
					details.remove(i);
		}
		else
		{
			try
			{
				String sql = "SELECT ZD.*, SP.Kod as skPosKod" +
						" FROM ZasobaDetail AS ZD INNER JOIN Zasoba AS Z ON (Z.Sklad=? AND Z.Artikl=? AND Z.ID = ZD.Zasoba)" +
						" LEFT OUTER JOIN SkladPozice AS SP ON (SP.ID = ZD.SkPozice)" +
						" WHERE ZD.Mnozstvi > 0";
 				cur = DBase.db.rawQuery(sql, new String[] { String.valueOf(docLine.skladID), String.valueOf(docLine.artiklID) });
				cur.moveToFirst();
				while (!cur.isAfterLast())
				{
					ODokladPolozkaDetail line = new ODokladPolozkaDetail();
					line.zasDetail.load(cur);
					line.zasDetail.skPozKod = DBase.getString(cur, "skPosKod");
					// For typSklPohybu 2 in a store with positions, stock details without a valid
					// position are left out.
					if ((docHdr.typSklPohybu != 2) || (docLine == null) || !CoApp.existSkPos(docLine.skladID) || GM.isGuidValid(line.zasDetail.skPozID))
						line.insertToList(details, line.mnozstvi, null, true, listDetails.sortColId, listDetails.sortAsc);
					cur.moveToNext();
				}
			}
			catch (Exception ex) 
			{
				GM.ShowError(getContext(), ex, R.string.errDbRead);
			}
			finally
			{
				try
				{
					if ((cur != null) && !cur.isClosed()) cur.close(); 
				}
				catch (Exception ex)
				{
					// a failure while closing the cursor is ignored
				}
			}
		}
		// re-sort the list when the sort column or direction has changed
		if ((details.size() > 1) && ((listDetails.sortColId != prevSortColID) || (listDetails.sortAsc != prevSortAsc)))
		{
			try
			{
				ArrayList<ODokladPolozkaDetail> deleted = new ArrayList<ODokladPolozkaDetail>();
				for (ODokladPolozkaDetail item : details)
					deleted.add(item);
				details.clear();
				for (ODokladPolozkaDetail item : deleted)
					item.insertToList(details, item.mnozstvi, null, true, listDetails.sortColId, listDetails.sortAsc);
			}
			catch (Exception ex)
			{
				GM.ShowError(getContext(), ex, R.string.errDataRead);
			}
		}
		// Remembered even when no re-sort was needed, so the next call compares against the
		// current sort.
		prevSortColID = listDetails.sortColId;
		prevSortAsc = listDetails.sortAsc;
		if (listDetails != null)
			((HeaderListArrayAdapter) listDetails.getListView().getAdapter()).notifyDataSetChanged();
	}

	private void onEditDetail(int i)
	{
		onEditDetail(i, false, "");
	}

	/**
	 * Prepares the shared DlgNumpadDetail for one detail: an index edits that row, and -1 creates
	 * a new one. A scan may select a row, a series or a position, and the possible stock details
	 * go into arrAvailDetail. With scan-only or no-confirm settings and at most one candidate, the
	 * result is applied without showing the dialog.
	 */
	private void onEditDetail(int iDetail, boolean bSelectScannedSerial, String scanCode) {
		if (bReadOnly)
			return;
		if (CoApp.zadavatMnozstviPouzeScannerem && TextUtils.isEmpty(scanCode)) {
			GM.ShowError(getContext(), R.string.msgScannerRequired);
			return;
		}
		
		if (numPadDetail == null)
			numPadDetail = new DlgNumpadDetail(getContext(), null);
		else
			numPadDetail.reset();
		
		numPadDetail.bReadOnly = bReadOnly;
		numPadDetail.bSelectSerial = bSelectScannedSerial;
		
		numPadDetail.artikl.copyFrom(artikl);
		numPadDetail.MJ = docLine.zadanaMJ;
		numPadDetail.docHdr = docHdr;
		numPadDetail.docLine = docLine;
		numPadDetail.initQty = 0; 
		
		numPadDetail.defSkPoz.copyFrom(docLine.defSkPoz);
		numPadDetail.scanSkPos = docLine.scanSkPoz;
		numPadDetail.scanSkPosTo = docLine.scanSkPozTo;
		
		ArrayList<ODokladPolozkaDetail> tmpViewDetail = getViewDetails();
		if (!TextUtils.isEmpty(scanCode) && tmpViewDetail != null) {
			// A scan is matched against listed rows only when exactly one kind of code applies:
			// series, source position or target position. For example, a series article in a store
			// without positions and typSklPohybu other than 3 counts 1.
			int cntSkPos = 0;
			if (artikl.typEvidence != 0)
				cntSkPos++;
			if (CoApp.existSkPos(docLine.skladID)) 
				cntSkPos++;
			if (docHdr.typSklPohybu == 3 && CoApp.existSkPos(docHdr.cilovySkladID)) 
				cntSkPos++;
			if (cntSkPos == 1) {
				for (int i = 0; i < tmpViewDetail.size(); i++) {
					if (artikl.typEvidence != 0 && tmpViewDetail.get(i).zasDetail.serie.equalsIgnoreCase(scanCode) || 
							CoApp.existSkPos(docLine.skladID) && tmpViewDetail.get(i).zasDetail.skPozKod.equalsIgnoreCase(scanCode) ||
							tmpViewDetail.get(i).zasDetailCil.skPozKod.equalsIgnoreCase(scanCode)) {
						if (artikl.typEvidence != 0 && tmpViewDetail.get(i).zasDetail.serie.equalsIgnoreCase(scanCode)) {
							numPadDetail.scanSerialDone = true;
						} else if (CoApp.existSkPos(docLine.skladID) && tmpViewDetail.get(i).zasDetail.skPozKod.equalsIgnoreCase(scanCode)) {
							numPadDetail.scanSkPosDone = true;
						} else {
							if (tmpViewDetail.get(i).zasDetailCil.skPozKod.equalsIgnoreCase(scanCode))
								numPadDetail.scanSkPosToDone = true;
						}
						iDetail = i;
						break;
					}
				}
			}
		}
		ArrayList<ODokladPolozkaDetail> viewDetails = tmpViewDetail;

		// An index outside the list, including -1 or a scan with no matching row, goes to the
		// new-detail branch.
		if (iDetail >= 0 && iDetail < viewDetails.size()) {
			numPadDetail.docLineDetail.copyFrom(viewDetails.get(iDetail));
			numPadDetail.initQty = numPadDetail.docLineDetail.mnozstvi;
			// An existing row with quantity 0 gets a default quantity and an id when it has none.
			// A scan on a row that has a quantity adds one unit, or the base amount of one
			// selected alternative unit.
			if (numPadDetail.docLineDetail.mnozstvi == 0) {
				initDetailQty(numPadDetail.docLineDetail);
				if (!GM.isGuidValid(numPadDetail.docLineDetail.id))
					numPadDetail.docLineDetail.id = GM.newGuid();
			} else if (!TextUtils.isEmpty(scanCode) && artikl.typEvidence != 1) { // scan skladovej pozicie
				if (CoApp.povolitAltMJ && docHdr.typDokladu != 16 && docHdr.typDokladu != 17 && artikl.typEvidence != 1) {
					OArtiklMJ itemAltMJ = (OArtiklMJ) spMJ.getSelectedItem();
					if (itemAltMJ != null && !itemAltMJ.kod.equalsIgnoreCase(artikl.MJ)) {
						numPadDetail.docLineDetail.mnozstvi += itemAltMJ.getVychoziMnozstvi(1);
					} else {
						numPadDetail.docLineDetail.mnozstvi++;
					}
				} else {
					numPadDetail.docLineDetail.mnozstvi++;
				}
			}
			numPadDetail.bSelectSerial = false;
		} else { // detail position out of array(s)
			// New details are refused when a stencil detail or a check stencil enforces
			// quantities.
			if (docHdr != null && (isVzorWithDet() && (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne)  || GM.isGuidValid(docHdr.vzorKontrolaID) && (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne))) {
				GM.ShowInfo(getContext(), GM.isGuidValid(docHdr.vzorID) ? R.string.errDelivMax : R.string.errKontrolaMax);
				return;
			}
			if (artikl.typEvidence == 0 && docLine.hasSubLines() && getDetailsCnt() > 0) {
				GM.ShowError(getContext(), R.string.errSkPozWithSublines);
				return;
			}
			// A new detail starts with the default quantity from initDetailQty; with an
			// alternative unit selected, that default is passed through getVychoziMnozstvi and the
			// unit is handed to the detail dialog.
			initDetailQty(numPadDetail.docLineDetail);
			if (CoApp.povolitAltMJ && docHdr.typDokladu != 16 && docHdr.typDokladu != 17 && artikl.typEvidence != 1) {
				OArtiklMJ itemAltMJ = (OArtiklMJ) spMJ.getSelectedItem();
				if (itemAltMJ != null && !itemAltMJ.kod.equalsIgnoreCase(artikl.MJ)) {
					numPadDetail.MJ = itemAltMJ.kod;
					numPadDetail.docLineDetail.mnozstvi = itemAltMJ.getVychoziMnozstvi(numPadDetail.docLineDetail.mnozstvi);
				}
			}
		}

		// These three flags depend only on typDokladu, typZdrojDokladu, sub-lines and the exact
		// check setting, and they decide below which candidates are loaded.
		final boolean keepList = docHdr.typDokladu == 14 && docHdr.typZdrojDokladu == 19 && !CoApp.kontrolaVykrytPresne;
		final boolean noDetailsAvailable = docHdr.typDokladu == 19 && !docLine.hasSubLines();
		final boolean hasPrevDetails = docHdr.typDokladu == 14 && (
			docHdr.typZdrojDokladu == 7 || 
			docHdr.typZdrojDokladu == 2 || 
			docHdr.typZdrojDokladu == 5 || 
			docHdr.typZdrojDokladu == 8 || 
			docHdr.typZdrojDokladu == 11 ||
			docHdr.typZdrojDokladu == 19 && !docLine.hasSubLines()
		);
		// The candidate list is emptied first, because the detail dialog is reused between calls.
		numPadDetail.arrAvailDetail.clear();
		// A valid detail, unless keepList is set, gets only its own store detail as a candidate;
		// so does a new one that has a store detail while store rows are shown.
		if (numPadDetail.docLineDetail.isValid() && !keepList || !numPadDetail.docLineDetail.isValid() && showStoreDetails && numPadDetail.docLineDetail.zasDetail.isValid()) {  // add one possible store detail
			numPadDetail.arrAvailDetail.add(new OZasobaDetail(numPadDetail.docLineDetail.zasDetail));
		} else if (bSelectScannedSerial || hasPrevDetails || noDetailsAvailable || docHdr.typSklPohybu == 1 || !TextUtils.isEmpty(scanCode) || docHdr.typDokladu == 8 && (artikl.typEvidence != 0 || CoApp.existSkPos(docLine.skladID) || CoApp.existSkPos(docHdr.cilovySkladID))) {
			if (bSelectScannedSerial || hasPrevDetails || noDetailsAvailable || docHdr.typSklPohybu == 1 || isPrevodDetailu()) {
				StringBuilder tmpSql = new StringBuilder();
				// scanned code is passed as a query parameter
				ArrayList<String> sqlArgs = new ArrayList<String>();
				tmpSql.append(String.format("SELECT ZD.*, SP.Kod as skPosKod FROM ZasobaDetail AS ZD INNER JOIN Zasoba AS Z ON (Z.Sklad='%s' AND Z.Artikl='%s' AND Z.ID = ZD.Zasoba) LEFT OUTER JOIN SkladPozice AS SP ON (SP.ID = ZD.SkPozice)", docLine.skladID, docLine.artiklID));
				boolean hasWhere = false;
				// For typSklPohybu 2 (unless noDetailsAvailable), for 4, or when issuing into
				// minus is allowed for non-series articles, all stock rows are allowed, except
				// that type 2 with typEvidence 1 takes only rows with zero quantity. All other
				// cases take rows with positive quantity.
				if (docHdr.typSklPohybu == 2 && !noDetailsAvailable || docHdr.typSklPohybu == 4 || zasoba.vydejDoMinusu && artikl.typEvidence != 1) {
					if (docHdr.typSklPohybu == 2 && artikl.typEvidence == 1 && !noDetailsAvailable) {
						tmpSql.append(" WHERE");
						tmpSql.append(" ZD.Mnozstvi = 0");
						hasWhere = true;
					}
				} else {
					tmpSql.append(" WHERE");
					tmpSql.append(" ZD.Mnozstvi > 0");
					hasWhere = true;
				}
				if (!TextUtils.isEmpty(scanCode)) {
					// A plain article in a store without positions can only match a target
					// position, and an unknown target code ends with a message.
					if (artikl.typEvidence == 0 && !CoApp.existSkPos(docLine.skladID)) {
						if (docHdr.typSklPohybu == 3 && CoApp.existSkPos(docHdr.cilovySkladID)) {
							ArrayList<OSkladovaPozice> tmpSkPos = CoApp.getSkPos(docHdr.cilovySkladID);
							for (int i = 0; i < tmpSkPos.size(); i++) {
								if (tmpSkPos.get(i).kod.equalsIgnoreCase(scanCode)) {
									numPadDetail.docLineDetail.zasDetailCil.skPozID = tmpSkPos.get(i).id;
									numPadDetail.docLineDetail.zasDetailCil.skPozKod = tmpSkPos.get(i).kod;
									numPadDetail.scanSkPosToDone = true;
									break;
								}
							}
							if (!GM.isGuidValid(numPadDetail.docLineDetail.zasDetailCil.skPozID)) {
								GM.ShowInfo(getContext(), String.format("%s\n(%s)", getContext().getString(R.string.errSkPosNotFound), scanCode));
								return;
							}
						}
					} else {
						tmpSql.append(hasWhere ? " AND" : " WHERE");
						// Types 1 and 3 match the scan against position code or series, and others
						// against series only; each placeholder gets the scanned code.
						if (docHdr.typSklPohybu == 1 || docHdr.typSklPohybu == 3) {
							tmpSql.append(" (SP.Kod = ? COLLATE NOCASE OR ZD.Serie LIKE ?)");
							sqlArgs.add(scanCode);
							sqlArgs.add(scanCode);
						} else {
							tmpSql.append(" ZD.Serie LIKE ?");
							sqlArgs.add(scanCode);
						}
					}
				}
				// typEvidence 3 sorts by expiry and other values by series, with the position code
				// as the second key.
				tmpSql.append(String.format(" ORDER BY ZD.%s, SP.Kod", artikl.typEvidence == 3 ? "Exspirace" : "Serie"));
				Cursor cursor = null;
				try {
					cursor = DBase.db.rawQuery(tmpSql.toString(), sqlArgs.isEmpty() ? null : sqlArgs.toArray(new String[0]));
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						boolean found = false;
						// For these movement types, a stock row that is already listed is offered
						// as a copy of the listed store detail rather than as a fresh one from the
						// cursor.
						if (docHdr.typSklPohybu == 1 || docHdr.typSklPohybu == 3 && !CoApp.existSkPos(docHdr.cilovySkladID) ||
								docHdr.typSklPohybu == 2 || docHdr.typSklPohybu == 4 && !CoApp.existSkPos(docLine.skladID)) {
							String detailID = DBase.getString(cursor, "ID");
							for (int i = 0; i < viewDetails.size(); i++) {
								if (viewDetails.get(i).zasDetail.id.equalsIgnoreCase(detailID)) {
									numPadDetail.arrAvailDetail.add(new OZasobaDetail(viewDetails.get(i).zasDetail));
									found = true;
									break;
								}
							}
						}
						if (!found) {
							OZasobaDetail tmpZasDet = new OZasobaDetail(cursor);
							// Rows without a valid position show " - - " as their position code.
							tmpZasDet.skPozKod = GM.isGuidValid(tmpZasDet.skPozID) ? DBase.getString(cursor, "skPosKod") : " - - ";
							numPadDetail.arrAvailDetail.add(tmpZasDet);
							// Each new candidate matching the scan sets the position or the series
							// on the detail. Without a scan, the line's default position is preset
							// when it is among the candidates.
							if (!TextUtils.isEmpty(scanCode)) {
								if (scanCode.equalsIgnoreCase(tmpZasDet.skPozKod)) {
									numPadDetail.docLineDetail.zasDetail.skPozID = tmpZasDet.skPozID;
									numPadDetail.docLineDetail.zasDetail.skPozKod = tmpZasDet.skPozKod;
									numPadDetail.scanSkPosDone = true;
								} else if (scanCode.equalsIgnoreCase(tmpZasDet.serie)) {
									numPadDetail.docLineDetail.zasDetail.serie = scanCode;
									numPadDetail.scanSerialDone = true;
								}
							} else if (docLine.defSkPoz.isValid() && docLine.defSkPoz.id.equalsIgnoreCase(tmpZasDet.skPozID)) {
								numPadDetail.docLineDetail.zasDetail.skPozID = tmpZasDet.skPozID;
								numPadDetail.docLineDetail.zasDetail.skPozKod = tmpZasDet.skPozKod;
							}
						}
						cursor.moveToNext();
					}
				} catch (Exception ex) {
					GM.ShowError(getContext(), ex, R.string.errDbRead);
					return;
				} finally {
					if (cursor != null && !cursor.isClosed())
						try { cursor.close(); } catch (Exception ex) { }
				}
			}
			
			// Evidence articles open in series selection, and a single candidate is taken over
			// directly.
			if (numPadDetail.arrAvailDetail.size() > 0) {
				if (artikl.typEvidence != 0) // serial / exspiration
					numPadDetail.bSelectSerial = true;
				if (numPadDetail.arrAvailDetail.size() == 1)
					numPadDetail.docLineDetail.zasDetail.copyFrom(numPadDetail.arrAvailDetail.get(0));
			} else { // no available detail found
				// For selection, typSklPohybu 1 or isPrevodDetailu, having no candidate means the
				// detail cannot be entered.
				if (bSelectScannedSerial || docHdr.typSklPohybu == 1 || isPrevodDetailu()) {
					// no other detail available, show error message and exit
					GM.ShowInfo(getContext(), TextUtils.isEmpty(scanCode) ? getContext().getString(artikl.typEvidence == 0 ? R.string.msgNoFreeSkPos : R.string.msgNoFreeSerial) : String.format("%s\n(%s)", getContext().getString(artikl.typEvidence != 0 ? CoApp.existSkPos(docLine.skladID) ? R.string.errBcNotFound : R.string.errSerialNotFound : R.string.errSkPosNotFound), scanCode));
					return;
				} else if (!TextUtils.isEmpty(scanCode) && (docHdr.typSklPohybu != 3 || artikl.typEvidence != 0 || CoApp.existSkPos(docLine.skladID))) {
					// no other details, does sk.pos. with designated barcode exist ? If so select it.
					ArrayList<OSkladovaPozice> tmpSkPos = CoApp.getSkPos(docLine.skladID);
					// With no candidates, a scan may still name a source position by its code.
					if (tmpSkPos != null)
						for (int i = 0; i < tmpSkPos.size(); i++) { // select sk.pos for designated barcode?
							if (tmpSkPos.get(i).kod.equalsIgnoreCase(scanCode)) {
								numPadDetail.docLineDetail.zasDetail.skPozID = tmpSkPos.get(i).id;
								numPadDetail.docLineDetail.zasDetail.skPozKod = tmpSkPos.get(i).kod;
								numPadDetail.scanSkPosDone = true;
								break;
							}
						}
					if (!GM.isGuidValid(numPadDetail.docLineDetail.zasDetail.skPozID)) { // source sk.pos not found (or it doesn't exist), try with target sk.pos (only for transfer from one stock to another)
						if (docHdr.typSklPohybu == 3) {
							tmpSkPos = CoApp.getSkPos(docHdr.cilovySkladID);
							if (tmpSkPos != null)
								for (int i = 0; i < tmpSkPos.size(); i++) { // select sk.pos for designated barcode?
									if (tmpSkPos.get(i).kod.equalsIgnoreCase(scanCode)) {
										numPadDetail.docLineDetail.zasDetailCil.skPozID = tmpSkPos.get(i).id;
										numPadDetail.docLineDetail.zasDetailCil.skPozKod = tmpSkPos.get(i).kod;
										numPadDetail.scanSkPosToDone = true;
										break;
									}
								}
						}
						if (docHdr.typSklPohybu != 3 || !GM.isGuidValid(numPadDetail.docLineDetail.zasDetailCil.skPozID)) { // not for transfer, or no target sk.pos was found
							if (artikl.typEvidence == 0) { // artikl nema serial ani exspiraci
								GM.ShowInfo(getContext(), String.format("%s\n(%s)", getContext().getString(artikl.typEvidence != 0 ? CoApp.existSkPos(docLine.skladID) ? R.string.errBcNotFound : R.string.errSerialNotFound : R.string.errSkPosNotFound), scanCode));
								return;
							} else {
								if (artikl.typEvidence == 3) { // serial has exspiration
									try { 
										// An unparseable code is ignored here, and the series is
										// still set below.
										numPadDetail.docLineDetail.zasDetail.dtExpirace.setTime(sdf.parse(scanCode));
									} catch (Exception ex) { 
									}
								}
								numPadDetail.docLineDetail.zasDetail.serie = scanCode;
								// A GS code whose batch equals the scan provides the expiry date
								// when it lies between GM.MIN_DATE and GM.MAX_DATE, replacing a
								// date parsed above.
								if (CoApp.ean.isGSCode && CoApp.ean.sarze.equalsIgnoreCase(scanCode)) {
									long dtExp = CoApp.ean.dtExpirace.getTimeInMillis();
									if (dtExp > GM.MIN_DATE && dtExp < GM.MAX_DATE)
										numPadDetail.docLineDetail.zasDetail.dtExpirace.setTimeInMillis(dtExp);
								}
								numPadDetail.scanSerialDone = true;
							}
						}
					}
				}
			}
			if (docHdr.typSklPohybu == 3 && CoApp.existSkPos(docHdr.cilovySkladID) && docLine.defSkPozTo.isValid() && !GM.isGuidValid(numPadDetail.docLineDetail.zasDetailCil.skPozID)) { // stock transfer destination sk.pos not set, use the default one
				ArrayList<OSkladovaPozice> tmpSkPos = CoApp.getSkPos(docHdr.cilovySkladID);
				for (int i = 0; i < tmpSkPos.size(); i++) {
					if (docLine.defSkPozTo.id.equalsIgnoreCase(tmpSkPos.get(i).id)) {
						numPadDetail.docLineDetail.zasDetailCil.skPozID = tmpSkPos.get(i).id;
						numPadDetail.docLineDetail.zasDetailCil.skPozKod = tmpSkPos.get(i).kod;
						break;
					}
				}
			}
		}
		
		// The index is captured after any change by the scan matching above, so the listener
		// updates the row that was actually edited.
		final int detailPosition = iDetail;
		numPadDetail.okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DlgNumpadDetail detailDialog = (DlgNumpadDetail) dialog;
				ODokladPolozkaDetail editedDetail = detailDialog.docLineDetail;
				afterDetailEdited(editedDetail, detailPosition, detailDialog.initQty, true); 
			}
		};

		// Applied without showing when scan-only or no-confirm is on, a code was scanned, the
		// article is plain or the store has no positions, at most one candidate exists, and it is
		// not a new detail on an isPrevodka document.
		if ((CoApp.zadavatMnozstviPouzeScannerem || CoApp.scanovatBezPotvrzovani) && !TextUtils.isEmpty(scanCode) && (artikl.typEvidence == 0 || !CoApp.existSkPos(docLine.skladID)) && numPadDetail.arrAvailDetail.size() < 2 && !(docHdr.isPrevodka() && !numPadDetail.docLineDetail.isValid())) {
			numPadDetail.okListener.onClick(numPadDetail, DialogInterface.BUTTON_POSITIVE);
		} else {
			numPadDetail.show();
		}
	}

    /**
     * Gives a new detail, one with quantity 0, its starting quantity and returns whether that is
     * positive; a nonzero quantity returns false unchanged. It starts at 1, may take the stencil
     * or the remaining amount, and is then capped by stock. For example, mnozstviVzor 10 with 4
     * entered gives 6, and for typSklPohybu 1 with 3 in the store detail it drops to 3.
     */
    private boolean initDetailQty(ODokladPolozkaDetail detail) {
        if (detail.mnozstvi != 0) return false;   //not new record
        detail.mnozstvi = 1;  //default quantity

        if (CoApp.predvyplnovatOcekMnozstvi && artikl.typEvidence != 1)  //not serial numbers
        {
            if (detail.mnozstviVzor > 0) {
                detail.mnozstvi = detail.mnozstviVzor;  //default quantity from stencil
            } else if (detail.mnozstviVzor == 0 && docLine != null) //not initialized yet, quantity from document, set the remaining quantity
            {
                if (docLine.mnozstviVzor > 0 && docLine.mnozstvi < docLine.mnozstviVzor) //set the quantity not delivered by stencil
                {
                    detail.mnozstvi = GM.round(docLine.mnozstviVzor - docLine.mnozstvi, CoApp.qtyDecPlaces);
                } else if (docHdr.typSklPohybu == 3) {
                    if (artikl.typEvidence == 0 && !CoApp.existSkPos(docLine.skladID)) //serials and store positions are not used
                    {
                        if (zasoba.isValid() && docLine.mnozstvi < zasoba.mnozstvi) //set the quantity to quantity on stock that can be moved to target store
                            detail.mnozstvi = GM.round(zasoba.mnozstvi - docLine.mnozstvi, CoApp.qtyDecPlaces);
                    } else if (docLine.mnozstvi < detail.zasDetail.mnozstvi) //set the quantity needed for target store position, serial or store position is used
                        detail.mnozstvi = GM.round(detail.zasDetail.mnozstvi - docLine.mnozstvi, CoApp.qtyDecPlaces);
                }
            }
        }

        // A negative store-detail stock caps at 0, so a new detail is never given a negative
        // default.
        if (docHdr.typSklPohybu == 1 && detail.zasDetail.isValid() && detail.zasDetail.mnozstvi < detail.mnozstvi) //outgoing movement, cannot swap more than exists
        {
            detail.mnozstvi = detail.zasDetail.mnozstvi < 0 ? 0 : detail.zasDetail.mnozstvi;
        } else if (docHdr.typSklPohybu == 3) //balance the depot or store position
        {
            if (artikl.typEvidence == 0 && !CoApp.existSkPos(docLine.skladID)) //serials and store positions are not used
            {
                if (zasoba.isValid() && !zasoba.vydejDoMinusu && zasoba.mnozstvi < detail.mnozstvi)
                    detail.mnozstvi = zasoba.mnozstvi < 0 ? 0 : zasoba.mnozstvi;
            } else //serial or store position is used, balance the store position
            {
                if (detail.zasDetail.isValid() && detail.zasDetail.mnozstvi < detail.mnozstvi)
                    detail.mnozstvi = detail.zasDetail.mnozstvi < 0 ? 0 : detail.zasDetail.mnozstvi;
            }
        }

        return detail.mnozstvi > 0;
    }

    /**
     * Corrects an edited detail and puts it into the list. Series articles hold 0 or 1, and
     * otherwise stencil and stock limits lower only the edited row, with a message. The row is
     * then inserted, updated or removed and the line synced again. A limit message takes over the
     * auto-close check, which then runs when the message is dismissed.
     */
    private void afterDetailEdited(ODokladPolozkaDetail editItem, int editPos, double defaultMnoz, boolean autoclose) {
        try {
            ArrayList<ODokladPolozkaDetail> mainList = getViewDetails();
            // Any nonzero quantity of a series article becomes 1, since one series is one piece.
            if (artikl.typEvidence == 1) //serial evidence
            {
                if (editItem.mnozstvi != 0) {
                    editItem.mnozstvi = 1;
                }
            } else //only quantity evidence
            {
                if (isSubLn) {
                    editItem.mnozstvi = docLine.roundVazbaMnozstvi(editItem.mnozstvi);
                }
                // Above its stencil quantity, an up-to or exact delivery rule for a stencil
                // detail, or a check rule on the header, caps the row at the stencil quantity.
                if (docHdr != null && editItem.mnozstvi > editItem.mnozstviVzor) {
                    if (GM.isGuidValid(editItem.detailVzorID) && CoApp.zavozVykrytJenDoVyseObj) //quantity must not exceed stencil quantity
                    {
                        editItem.mnozstvi = editItem.mnozstviVzor;
                        GM.ShowInfo(getContext(), GM.isGuidValid(editItem.detailVzorID) ? R.string.errDelivMax : R.string.errKontrolaMax, !autoclose ? null : onDismissAndCheckAutoclose);
                        autoclose = false;
                    } else if (GM.isGuidValid(editItem.detailVzorID) && CoApp.zavozVykrytPresne) //quantities must be exactly equal
                    {
                        editItem.mnozstvi = editItem.mnozstviVzor;
                        GM.ShowInfo(getContext(), GM.isGuidValid(editItem.detailVzorID) ? R.string.errDelivMax : R.string.errKontrolaMax, !autoclose ? null : onDismissAndCheckAutoclose);
                        autoclose = false;
                    } else if (GM.isGuidValid(docHdr.vzorKontrolaID) && (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne)) //quantity must not exceed checking stencil quantity
                    {
                        editItem.mnozstvi = editItem.mnozstviVzor;
                        GM.ShowInfo(getContext(), GM.isGuidValid(editItem.detailVzorID) ? R.string.errDelivMax : R.string.errKontrolaMax, !autoclose ? null : onDismissAndCheckAutoclose);
                        autoclose = false;
                    }
                }

                if (artikl.typEvidence != 0 || CoApp.existSkPos(docLine.skladID) || !zasoba.vydejDoMinusu) //serials or store positions are used, or negative issuing is disabled
                {
                    // The edited value and every other listed row with the same store detail, or
                    // every row in the simple case, are summed, so the stock check sees the total
                    // and not only this row.
                    double qtyFromSameDetails = editItem.mnozstvi; // sum of all details for same swap detail
                    double qtyUlozFromSameDet = editItem.mnozstviUlozene;
                    boolean bTransferSum = isPrevodSimple(); // flag for transfer that sums all details
                    if (editItem.zasDetail.isValid() || bTransferSum) // summarize quantities of all details for same swap detail
                    {
                        for (int i = 0; i < mainList.size(); i++) {
                            ODokladPolozkaDetail dp = mainList.get(i);
                            if (dp.id.equalsIgnoreCase(editItem.id))
                                continue; //don't add the currently edited detail
                            if (bTransferSum || dp.zasDetail.id.equalsIgnoreCase(editItem.zasDetail.id)) {
                                qtyFromSameDetails += dp.mnozstvi;
                                qtyUlozFromSameDet += dp.mnozstviUlozene;
                            }
                        }
                        qtyFromSameDetails = GM.round(qtyFromSameDetails, CoApp.qtyDecPlaces);
                        qtyUlozFromSameDet = GM.round(qtyUlozFromSameDet, 4);
                        if (isSubLn) {
                            qtyFromSameDetails = docLine.roundVazbaMnozstvi(qtyFromSameDetails);
                        }
                    }

                    // Type 3 without a store detail checks only the depot and stops. With one, it
                    // runs the case 2 check against the target and then falls through to the case
                    // 1 check against the source.
                    switch (docHdr.typSklPohybu) {
                        case 3:
                            if (!editItem.zasDetail.isValid()) //no store detail, check against depot stock
                            {
                                // For example, a depot stock of 10, nothing stored, this row at 4
                                // and others at 8 give 12, which is 2 too many, so this row drops
                                // to 4 - 12 + 0 + 10 = 2.
                                if (qtyFromSameDetails - qtyUlozFromSameDet > zasoba.mnozstvi) {
                                    editItem.mnozstvi = GM.round(editItem.mnozstvi - qtyFromSameDetails + qtyUlozFromSameDet + zasoba.mnozstvi, CoApp.qtyDecPlaces); //decrease only the edited item
                                    if (isSubLn) {
                                        editItem.mnozstvi = docLine.roundVazbaMnozstvi(editItem.mnozstvi);
                                    }
                                    GM.ShowInfo(getContext(), String.format("%s %s %s", getContext().getResources().getString(R.string.msgMaxQty), GM.formatQty(editItem.mnozstvi), artikl.MJ), !autoclose ? null : onDismissAndCheckAutoclose);
                                    autoclose = false;
                                }
                                break;
                            }
                        case 2:
                            // for document type 19 the check applies only to sets with sub-lines
                            if (docHdr.typDokladu != 19 || docLine.getArtikl().typArtiklu == 4 && docLine.hasSubLines()) {
                                // Here the limit is how much may be taken back, namely the source
                                // stock, or for type 3 the target-side stock.
                                double maxMnoz = editItem.zasDetail.mnozstvi;
                                if (docHdr.typSklPohybu == 3) //check quantity against target
                                {
                                    if (CoApp.existSkPos(docHdr.cilovySkladID) || artikl.typEvidence != 0) //target serial or store position can be used, use quantity of this detail
                                        maxMnoz = editItem.zasDetailCil.mnozstvi;
                                    else //serial or store position cannot be used, use target store depot quantity
                                        maxMnoz = new OZasoba(docHdr.cilovySkladID, docLine.artiklID).mnozstvi;
                                }
                                // For example, stored 8, all rows now 2 with this row at 2, and a
                                // stock of 3: lowering by 6 is more than 3, so the row is raised
                                // to 2 - 2 + 8 - 3 = 5.
                                if (qtyUlozFromSameDet - qtyFromSameDetails > maxMnoz) {
                                    editItem.mnozstvi = GM.round(editItem.mnozstvi - qtyFromSameDetails + qtyUlozFromSameDet - maxMnoz, CoApp.qtyDecPlaces); //change only the edited item
                                    if (isSubLn) {
                                        editItem.mnozstvi = docLine.roundVazbaMnozstvi(editItem.mnozstvi);
                                    }
                                    GM.ShowInfo(getContext(), String.format("%s %s %s", getContext().getResources().getString(R.string.msgMinQty), GM.formatQty(editItem.mnozstvi), artikl.MJ), !autoclose ? null : onDismissAndCheckAutoclose);
                                    autoclose = false;
                                }
                                if (docHdr.typSklPohybu != 3) //only type 3 also checks quantity against source stock
                                    break;
                            }
                        case 1: //outgoing movement
                            // For example, a store detail with 5, nothing stored, and rows
                            // totalling 7 with this one at 4: the row drops to 4 - 7 + 0 + 5 = 2.
                            if (qtyFromSameDetails - qtyUlozFromSameDet > editItem.zasDetail.mnozstvi) {
                                editItem.mnozstvi = GM.round(editItem.mnozstvi - qtyFromSameDetails + qtyUlozFromSameDet + editItem.zasDetail.mnozstvi, CoApp.qtyDecPlaces); //change only the edited item
                                if (isSubLn) {
                                    editItem.mnozstvi = docLine.roundVazbaMnozstvi(editItem.mnozstvi);
                                }
                                GM.ShowInfo(getContext(), String.format("%s %s %s", getContext().getResources().getString(R.string.msgMaxQty), GM.formatQty(editItem.mnozstvi), artikl.MJ), !autoclose ? null : onDismissAndCheckAutoclose);
                                autoclose = false;
                            }
                            break;
                    }
                }
            }

            // insert item
            if (editPos < 0 || editPos >= mainList.size())   //new record
            {
                if (editItem.mnozstvi == 0)  //no quantity entered
                    return; //do not add the item

                // A new row always gets a fresh id, even when it arrived with one.
                editItem.id = GM.newGuid();
                ODokladPolozkaDetail.RoundListener roundListener = isSubLn && docLine != null ? new ODokladPolozkaDetail.RoundListener() {
                    @Override
                    public double onRound(double mnoz) {
                        return docLine.roundVazbaMnozstvi(mnoz);
                    }
                } : null;
                // insertToList places the row by the current sort and returns its position, which
                // onDetailsChanged then scrolls to.
                editPos = editItem.insertToList(mainList, defaultMnoz, roundListener, false, listDetails.sortColId, listDetails.sortAsc);
            } else {
                // An existing row stays when it is a document detail or store rows are shown;
                // otherwise it leaves the list and the position moves back by one.
                if (editItem.isDocDetail() || showStoreDetails) //update the item in list
                    mainList.get(editPos).copyFrom(editItem);
                else //remove the item from list
                    mainList.remove(editPos--);
            }

            onDetailsChanged(editPos);
        } catch (Exception e) {
            autoclose = false;
            GM.ShowError(getContext(), e, R.string.errDataUpdate);
        } finally {
            if (autoclose)
                checkAutoClose();
        }
    }

    /**
     * Only acts when details are edited. It refreshes the list, recomputes docLine from the
     * details, shows the field again, re-evaluates quantity editing, scrolls to pos when it is
     * valid, and updates the sub-lines.
     */
    private void onDetailsChanged(int pos) {
        if (!bEditDetails) return;

        try {
            HeaderListArrayAdapter adapter = (HeaderListArrayAdapter) listDetails.getListView().getAdapter();
            //the adapter is fetching list data directly
            adapter.notifyDataSetChanged();
            //synchronize managed details with document line list
            docLine.updateQtyFromDet(getViewDetails());

            updateQty(false);
            enableQty();

            if (pos >= 0 && pos < getViewDetails().size()) {
                listDetails.getListView().setSelection(pos);
            }

            //update sub-lines quantity
            if (docLine.hasSubLines()) {
                docLine.updateQtyOnSubLines(docHdr, mapSubLnDetail);
            }
        } catch (Exception e) {
            GM.ShowError(getContext(), e, R.string.errDataUpdate);
        }
    }

    /**
     * The dismiss listener and onStart use this to drop detail rows left from an earlier line.
     */
    private void clearListDetails() {
        if (listDetails == null) return;
        getViewDetails().clear();
        ((HeaderListArrayAdapter) listDetails.getListView().getAdapter()).notifyDataSetChanged();
    }

    /**
     * Merges an edited detail list into the map entry of one sub-line. For example, stored A and B
     * with edited A' and a new C give A' and a copy of C, while B stays only if isDocDetail still
     * holds once its quantity is zeroed.
     */
    public static void CopyDetails(ArrayList<ODokladPolozkaDetail> loadDetails, String subLineId, HashMap<String, ArrayList<ODokladPolozkaDetail>> mapSubLnDetail) {
        if (loadDetails == null || mapSubLnDetail == null) return;

        ArrayList<ODokladPolozkaDetail> existDet = mapSubLnDetail.get(subLineId);
        if (loadDetails.size() == 0 && (existDet == null || existDet.size() == 0))
            return; //nothing to store

        if (existDet == null) {
            existDet = new ArrayList<>();
            mapSubLnDetail.put(subLineId, existDet);
        }

        // Works on a copy of the edited list, so matched entries can be removed from it without
        // changing the caller's list.
        ArrayList<ODokladPolozkaDetail> toAddDet = new ArrayList<>();
        toAddDet.addAll(loadDetails);
        //update detail from edited list, remove details that are not document details
        for (int i = existDet.size() - 1; i >= 0; i--) {
            ODokladPolozkaDetail det = existDet.get(i);
            det.mnozstvi = 0;
            if (GM.isGuidValid(det.id)) //stored detail, find equal detail from edited list
            {
                for (int j = 0; j < toAddDet.size(); j++) {
                    ODokladPolozkaDetail newDet = toAddDet.get(j);
                    if (!GM.isGuidValid(newDet.id)) //new detail
                        continue;
                    if (det.id.equalsIgnoreCase(newDet.id)) //same detail, replace all properties with new values
                    {
                        det.copyFrom(newDet);
                        toAddDet.remove(j);
                        break;
                    }
                }
            }
            if (!det.isDocDetail()) //not a document detail
                existDet.remove(i);
        }
        //add document details that were not found as edited
        for (int i = 0; i < toAddDet.size(); i++) {
            ODokladPolozkaDetail newDet = toAddDet.get(i);
            if (newDet.isDocDetail())
                existDet.add(new ODokladPolozkaDetail(newDet));
        }
    }

    /**
     * Opens ActStockView for a result with request code 1, for isVyrobka documents only, after the
     * same stencil restrictions as the add button.
     */
    private void onAddSubLine() {
        if (!CoApp.podpolozkyMenitMnozstvi || bReadOnly) return;

        if (GM.isGuidValid(docLine.polozkaVzorID) && (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne) //stencil exists and exact quantity must be set
                || GM.isGuidValid(docLine.polozkaKontrolaID) && (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne)) //stencil exists and exact quantity must be set
        {
            GM.ShowInfo(getContext(), GM.isGuidValid(docLine.vzorID) ? R.string.errDelivMax : R.string.errKontrolaMax); //end with message
            return;
        }

        // Other document types do nothing here.
        if (docHdr.isVyrobka()) {
            HeaderActivity act = HeaderActivity.fromContext(getContext());
            if (act instanceof ActDocument) {
                Intent i = new Intent(act, ActStockView.class);
                i.putExtra("select", 0);
                i.putExtra("fromMenu", docHdr.fromMenu.id);
                act.startActivityForResult(i, 1);
            }
        }
    }

    /**
     * Builds a new sub-line for the chosen article and store and opens it with longEvent true, so
     * the nested dialog is shown rather than applied at once.
     */
    public void onAddSubLine(String subArtiklID, String subStoreID) {
        if (bReadOnly) return;

        try {
            ODokladPolozka editLine = new ODokladPolozka();
            editLine.init(docHdr, new OArtikl(subArtiklID), new OZasoba(subStoreID, subArtiklID), subStoreID, false);
            onEditSubLine(editLine, editLine.getZasoba(), true);
        } catch (Exception e) {
            GM.ShowError(getContext(), R.string.errDataRead);
        }
    }

    private void onEditSubLine(int pos) {
        onEditSubLine(pos, "");
    }

    /**
     * A tap edits with longEvent true; a scan edits with longEvent false, so without details it
     * steps the quantity by one and may apply it without showing.
     */
    private void onEditSubLine(int pos, String scanned) {
        if (!bReadOnly && CoApp.zadavatMnozstviPouzeScannerem && TextUtils.isEmpty(scanned)) {
            GM.ShowError(getContext(), R.string.msgScannerRequired);
            return;
        }

        if (!TextUtils.isEmpty(scanned)) //find sub-line by barcode
        {
            // A scan selects the first sub-line whose main or alternative barcode equals it. With
            // no match, pos ends at the list size and the code is reported.
            for (pos = 0; pos < docLine.arrSubLines.size(); pos++) {
                List<String> arrBC = new ArrayList<>();
                arrBC.add(docLine.arrSubLines.get(pos).getArtikl().BC);
                if (docLine.arrSubLines.get(pos).getArtikl().arrAltBC != null && !docLine.arrSubLines.get(pos).getArtikl().arrAltBC.isEmpty())
                    for (OArtiklBC bc : docLine.arrSubLines.get(pos).getArtikl().arrAltBC)
                        arrBC.add(bc.carovyKod);
                if (arrBC.contains(scanned))
                    break;
            }
        }

        if (pos >= 0 && pos < docLine.arrSubLines.size()) {
            ODokladPolozka editLine = docLine.arrSubLines.get(pos);
            // An existing sub-line is edited against the stock of the parent's store, not of its
            // own zasobaID.
            onEditSubLine(editLine, new OZasoba(docLine.skladID, editLine.getArtikl().id), TextUtils.isEmpty(scanned));
        } else if (!TextUtils.isEmpty(scanned)) {
            GM.ShowError(getContext(), String.format("%s\n(%s)", getContext().getString(R.string.errProdNotFound), scanned));
        }
    }

    /**
     * Reuses one nested DlgNumpad for sub-lines and fills it with copies of the sub-line and its
     * stock; its okListener writes the results back into editLine within stencil and stock limits.
     * Without details, a scan or a zero line is stepped by one first, and with scan-only or
     * no-confirm a scan is applied without showing.
     */
    private void onEditSubLine(final ODokladPolozka editLine, OZasoba zasoba, boolean longEvent) {
        if (numPadSubLn == null) {                                                // editace podlinie
            (numPadSubLn = new DlgNumpad(getContext(), null)).arrDocDetails =
                    new ArrayList<>();
            numPadSubLn.docHdr = docHdr;
            numPadSubLn.isSubLn = true;
        } else {
            numPadSubLn.reset();
        }
        numPadSubLn.bReadOnly = bReadOnly;
        numPadSubLn.artikl.copyFrom(editLine.getArtikl());
        numPadSubLn.docLine.copyFrom(editLine);
        numPadSubLn.zasoba.copyFrom(zasoba);
        // Gives the nested dialog the expected quantity from the parent's current quantity, and
        // uses the sub-line's own quantity as its base for increment mode.
        numPadSubLn.ocekavaneMnozstvi = editLine.getSubLnExpQty(docLine.mnozstvi);
        numPadSubLn.initQty = numPadSubLn.docLine.mnozstvi;

        if (!bReadOnly) {
            numPadSubLn.okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface du, int i) {
                    try {
                        ODokladPolozka docLine2 = ((DlgNumpad) du).docLine;
                        // A sub-line without a valid id is new; it gets an id and keeps its own
                        // quantity rather than a ratio.
                        boolean insert = !GM.isGuidValid(docLine2.id);
                        if (insert) {
                            docLine2.id = GM.newGuid();
                            docLine2.vazbaIgnorovatPomer = true;
                        }

                        // When the nested dialog changed nothing, the list is left alone.
                        if (editLine.equalsContent(docLine2))
                            return;

                        editLine.copyFrom(docLine2);
                        if (((DlgNumpad) du).bEditDetails) {
                            if (!CoApp.podpolozkyMenitMnozstvi) {        // podpoložky nesmí měnit množství
                                // A sub-line may not go above its linked share in absolute value.
                                // For example, a typed 6 against a share of 4 shows the allowed 4,
                                // and with a single detail both the detail and the sub-line are
                                // set to 4.
                                if (Math.abs(editLine.mnozstvi) > Math.abs(editLine.getVazbaMnozstvi(docLine.mnozstvi))) {
                                    if (((DlgNumpad) du).arrDocDetails.size() == 1)    // jediný detail - nastavit množství i podpoložce
                                        editLine.mnozstvi = ((DlgNumpad) du).arrDocDetails.get(0).mnozstvi = editLine.getVazbaMnozstvi(docLine.mnozstvi);
                                    GM.ShowInfo(getContext(), String.format("%s (%s %s)",
                                            getContext().getResources().getString(R.string.errComponentQty),
                                            GM.formatQty(editLine.getVazbaMnozstvi(docLine.mnozstvi)), artikl.MJ));
                                }
                            }
                            // The edited details are merged into the map under the sub-line id,
                            // which is new when the sub-line was just inserted.
                            CopyDetails(((DlgNumpad) du).arrDocDetails, docLine2.id, mapSubLnDetail);
                        } else {                                    // kontrola zavoz / vykryti kontroly množstvím z dokladu
                            String resMessage = "";
                            // The stencil limits cap the sub-line at its stencil quantity; the
                            // message is collected and shown once at the end.
                            if (editLine.mnozstvi > editLine.mnozstviVzor && docHdr != null &&
                                    (GM.isGuidValid(editLine.polozkaVzorID) && (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne) ||
                                            GM.isGuidValid(editLine.polozkaKontrolaID) && (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne))) {
                                editLine.mnozstvi = editLine.mnozstviVzor;
                                resMessage = getContext().getResources().getString(GM.isGuidValid(editLine.polozkaVzorID) ? R.string.errDelivMax : R.string.errKontrolaMax);
                            }
                            // kontrola množství na skladě, pokud se nesmí jít do mínusu
                            if (!zasoba.vydejDoMinusu
                                    && ((DlgNumpad) du).artikl.typArtiklu != 1
                                    && ((DlgNumpad) du).artikl.typArtiklu != 5) {
                                switch (docHdr.typSklPohybu) {
                                    case 2:
                                        // For example, stored 5, new 1 and a stock of 2: lowering
                                        // by 4 is more than 2, so the sub-line rises to 5 - 2 = 3.
                                        if (docHdr.typDokladu != 19) {
                                            if (editLine.mnozstviUlozene - editLine.mnozstvi > zasoba.mnozstvi) {
                                                editLine.mnozstvi = GM.round(editLine.mnozstviUlozene - zasoba.mnozstvi, CoApp.qtyDecPlaces);
                                                if (isSubLn)
                                                    editLine.roundVazbaMnozstvi();
                                                resMessage = String.format("%s %s %s",
                                                        getContext().getResources().getString(R.string.msgMinQty),
                                                        GM.formatQty(editLine.mnozstvi), artikl.MJ);
                                            }
                                            break;
                                        }
                                        // typ dokladu 19 se kontroluje jako pohyb 1 a 3
                                    case 1:
                                    case 3:
                                        // For example, nothing stored, new 7 and a stock of 5:
                                        // adding 7 is more than 5, so the sub-line is capped at 0
                                        // + 5 = 5.
                                        if (editLine.mnozstvi - editLine.mnozstviUlozene > zasoba.mnozstvi) {
                                            editLine.mnozstvi = GM.round(editLine.mnozstviUlozene + zasoba.mnozstvi, CoApp.qtyDecPlaces);
                                            if (isSubLn)
                                                editLine.roundVazbaMnozstvi();
                                            resMessage = String.format("%s %s %s",
                                                    getContext().getResources().getString(R.string.msgMaxQty),
                                                    GM.formatQty(editLine.mnozstvi), artikl.MJ);
                                        }
                                        break;
                                }
                            }
                            if (!TextUtils.isEmpty(resMessage)) GM.ShowInfo(getContext(), resMessage);
                        }

                        // Totals are recalculated after every change, and a new sub-line is
                        // appended to the parent's list only here.
                        editLine.recalculate();
                        if (insert) {
                            docLine.arrSubLines.add(editLine);
                            ((HeaderListArrayAdapter) listSubLn.getListView().getAdapter()).notifyDataSetChanged();
                        }
                        listSubLn.getListView().invalidateViews();
                    } catch (Exception e) {
                        GM.ShowError(getContext(), R.string.errDataUpdate);
                    }
                }
            };
            // Negative stock without issuing into minus blocks opening for typSklPohybu 1 and 3,
            // except for typArtiklu 1 and 5.
            if (numPadSubLn.artikl.typArtiklu != 1
                    && numPadSubLn.artikl.typArtiklu != 5
                    && zasoba.mnozstvi < 0.0 && !zasoba.vydejDoMinusu
                    && (docHdr.typSklPohybu == 1 || docHdr.typSklPohybu == 3)) {
                GM.ShowError(getContext(), R.string.errStoreQtyNegative);
                return;
            }
       }
       // edit detaily dokladové položky
        if (mapSubLnDetail != null) {
            // The mapped details are copied, so edits stay in the nested dialog until its
            // okListener merges them back.
            ArrayList<ODokladPolozkaDetail> arr = mapSubLnDetail.get(numPadSubLn.docLine.id);
            if (arr != null)
                for (ODokladPolozkaDetail det : arr)
                    numPadSubLn.arrDocDetails.add(new ODokladPolozkaDetail(det));
        }
        // Existing details switch detail mode on; in editable mode, isEditDetails may also switch
        // it on for a sub-line that has none yet.
        numPadSubLn.bEditDetails = numPadSubLn.arrDocDetails.size() > 0;
        if (!bReadOnly && !numPadSubLn.bEditDetails)
            numPadSubLn.bEditDetails = numPadSubLn.docLine.isEditDetails(numPadSubLn.artikl, docHdr);

        // bez detailů: změnit množství o 1 (nahoru, nebo dolů u záporného množství či opačné vratky)
        if (!bReadOnly && !numPadSubLn.bEditDetails && (numPadSubLn.docLine.mnozstvi == 0 || !longEvent))
            if (!(numPadSubLn.docLine.mnozstvi < 0 || numPadSubLn.docLine.mnozstvi == 0 && numPadSubLn.docLine.vazbaVratka != chbVratka.isChecked()))
                numPadSubLn.docLine.mnozstvi++;
            else
                numPadSubLn.docLine.mnozstvi--;

        // A scan with scan-only or no-confirm, and without details, applies the stepped quantity
        // at once; everything else shows the dialog.
        if (!bReadOnly && !longEvent && (CoApp.zadavatMnozstviPouzeScannerem || CoApp.scanovatBezPotvrzovani) && !numPadSubLn.bEditDetails) {
            numPadSubLn.okListener.onClick(numPadSubLn, DialogInterface.BUTTON_POSITIVE);
        } else
            numPadSubLn.show();
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
