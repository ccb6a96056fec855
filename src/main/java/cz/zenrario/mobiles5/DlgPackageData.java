/*
 * Shows a dialog where the user enters the packages for one document: their count, total weight,
 * dimensions, packaging type, COD amount and extra flags. The selected OCiselnaRadaBaliku in
 * spNumRange drives the dialog. onSelSpinner shows or hides fields for its type, and
 * onRecalculateWeight recomputes the weight and, in per-package list mode, resizes arrPack. The
 * positive button runs onOK, which validates input and writes it into docHdr and docHdr.xmlInfo,
 * then asks CoCommunication or the onFinishAsynch chain for package numbers. Both paths report to
 * onCommResult, which calls onFinish and dismisses. Static last* fields carry entries over to
 * later dialogs.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Acts as its own value, colour and row-click provider for the package list: it passes itself to
 * listPack.init, and onGetValue, onGetColor and onItemClick all read the shared arrPack and the
 * range currently selected in spNumRange.
 */
public class DlgPackageData extends ScannAlertDialog implements OnHeaderListGetValueListener, OnHeaderListGetColorListener, AdapterView.OnItemClickListener {
    /**
     * Package count. Every edit, including text set by the +/- buttons, reruns onRecalculateWeight
     * through the TextWatcher added in the constructor. The field is locked when the packages
     * already carry a number range.
     */
    private EditText etPackQty;
    private Button btnPackQtyUp, btnPackQtyDown;
    private LinearLayout llTextOknoBaleni;
    private TextView tvTextOknoBaleni;
    private EditText etWeight;
    private Button btnWeightUp, btnWeightDown;
    private TextView tvDimensions;
    private EditText etLenght;
    private Button btnLenghtUp, btnLenghtDown;
    private EditText etWidth;
    private Button btnWidthUp, btnWidthDown;
    private EditText etHeight;
    private Button btnHeightUp, btnHeightDown;
    private TextView tvTypObalu;
    private Spinner spTypObalu;
    private TextView tvCOD;
    private EditText etCOD;
    private TextView tvSize;
    private Spinner spSize;
    private CheckBox chbDF;
    private CheckBox chbKrehke;
    private CheckBox chbNeklopit;
    private CheckBox chbDestnik;
    private CheckBox chbADR;
    /**
     * Holds the available number ranges. Its selection decides which fields onSelSpinner shows,
     * how onRecalculateWeight computes the weight, and which checks and numbering path onOK uses.
     */
    private Spinner spNumRange;

    /**
     * docHdr is dereferenced unconditionally further down (getDefaultCOD, getAvailRadaBaliku), so
     * it must be non-null. The context is cast to Activity to get a layout inflater. arrPack is
     * kept by reference, so the caller sees later additions, removals and cleared numbers.
     */
    protected DlgPackageData(Context context, ODoklad docHdr, ArrayList<ODokladBalik> arrPack, double hmotnostZPolozek, boolean uploadOnSave, GM.FinishListener onFinish, String textOknoBaleni) {
        super(context);

        this.docHdr = docHdr;
        this.arrPack = arrPack;
        this.hmotnostZPolozek = hmotnostZPolozek;
        this.onFinish = onFinish;

        // The title carries the document number only when cisloDokladu is non-empty; otherwise the
        // plain package title is used.
        if (docHdr != null && !TextUtils.isEmpty(docHdr.cisloDokladu))
            setTitle(String.format("%s - %s", context.getString(R.string.titlePackage), docHdr.cisloDokladu));
        else
            setTitle(R.string.titlePackage);
        setIcon(R.drawable.ic_dialog_edit);
        // okno
        final View layout = ((Activity) context).getLayoutInflater().inflate(R.layout.packagedata, null);
        setView(layout);
        // Keeps the keyboard hidden when the dialog opens and lets the window resize when it
        // appears, so the lower fields stay reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // An AlertDialog dismisses itself after a button listener registered here returns.
        // onCreate therefore replaces the Button's own click listener with onOK, which lets a
        // failed validation keep the dialog open.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.labelOk), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // obsluhu tlacitka nastavuje onCreate
            }
        });
        // A null listener means Cancel only dismisses the dialog, which then goes through the
        // dismiss listener below.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.labelCancel), (DialogInterface.OnClickListener) null);
        // Runs on every close. After a successful save onCommResult has already set onFinish to
        // null, so onFinished(false) is reported only for a cancel or any other close without
        // success. Swapping in an empty list detaches listPack from arrPack.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (DlgPackageData.this.onFinish != null)
                    DlgPackageData.this.onFinish.onFinished(false);
                if (listPack.getData() != null)
                    listPack.setData(new ArrayList<ODokladBalik>());
            }
        });

        etPackQty = (EditText) layout.findViewById(R.id.etPackQty);
        btnPackQtyDown = (Button) layout.findViewById(R.id.btnPackQtyDown);
        btnPackQtyUp = (Button) layout.findViewById(R.id.btnPackQtyUp);
        btnPackQtyDown.setOnClickListener(onBtnClick);
        btnPackQtyUp.setOnClickListener(onBtnClick);
        llTextOknoBaleni = (LinearLayout) layout.findViewById(R.id.ll_text_okno_baleni);
        tvTextOknoBaleni = (TextView) layout.findViewById(R.id.tv_text_okno_baleni);
        etWeight = (EditText) layout.findViewById(R.id.etWeight);
        btnWeightDown = (Button) layout.findViewById(R.id.btnWeightDown);
        btnWeightUp = (Button) layout.findViewById(R.id.btnWeightUp);
        btnWeightDown.setOnClickListener(onBtnClick);
        btnWeightUp.setOnClickListener(onBtnClick);
        tvDimensions = (TextView) layout.findViewById(R.id.tvSizes);
        etLenght = (EditText) layout.findViewById(R.id.etLenght);
        btnLenghtDown = (Button) layout.findViewById(R.id.btnLenghtDown);
        btnLenghtUp = (Button) layout.findViewById(R.id.btnLenghtUp);
        btnLenghtDown.setOnClickListener(onBtnClick);
        btnLenghtUp.setOnClickListener(onBtnClick);
        // Dimensions start from the static values saved by the last accepted dialog, so they carry
        // over between documents within the same process.
        etLenght.setText(GM.formatQty(lastLenght, 2));
        etWidth = (EditText) layout.findViewById(R.id.etWidth);
        btnWidthDown = (Button) layout.findViewById(R.id.btnWidthDown);
        btnWidthUp = (Button) layout.findViewById(R.id.btnWidthUp);
        btnWidthDown.setOnClickListener(onBtnClick);
        btnWidthUp.setOnClickListener(onBtnClick);
        etWidth.setText(GM.formatQty(lastWidth, 2));
        etHeight = (EditText) layout.findViewById(R.id.etHeight);
        btnHeightDown = (Button) layout.findViewById(R.id.btnHeightDown);
        btnHeightUp = (Button) layout.findViewById(R.id.btnHeightUp);
        btnHeightDown.setOnClickListener(onBtnClick);
        btnHeightUp.setOnClickListener(onBtnClick);
        etHeight.setText(GM.formatQty(lastHeight, 2));
        tvTypObalu = (TextView) layout.findViewById(R.id.tvObal);
        spTypObalu = (Spinner) layout.findViewById(R.id.spObal);
        tvCOD = (TextView) layout.findViewById(R.id.tvCOD);
        etCOD = (EditText) layout.findViewById(R.id.etCOD);
        // The COD field is prefilled from the document's default, whether or not the COD row is
        // visible later.
        etCOD.setText(GM.formatQty(this.docHdr.getDefaultCOD()));
        tvSize = (TextView) layout.findViewById(R.id.tvSize);
        spSize = (Spinner) layout.findViewById(R.id.spSize);
        chbDF = (CheckBox) layout.findViewById(R.id.chbDodanoFirme);
        chbKrehke = (CheckBox) layout.findViewById(R.id.chbKrehke);
        chbNeklopit = (CheckBox) layout.findViewById(R.id.chbNeklopit);
        chbDestnik = (CheckBox) layout.findViewById(R.id.chbDestnik);
        chbADR = (CheckBox) layout.findViewById(R.id.chbADR);
        // A click on a disabled checkbox is ignored. Checking it opens DlgPackageDataADR for the
        // same document. Unchecking calls GM.setXmlValue on docHdr.xmlInfo with section GW, key
        // ADR_USED and value "0".
        chbADR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!chbADR.isEnabled())
                    return;
                if (chbADR.isChecked())
                    new DlgPackageDataADR(DlgPackageData.this.getContext(), DlgPackageData.this.docHdr).show();
                else
                    GM.setXmlValue(DlgPackageData.this.docHdr.xmlInfo, "GW", "ADR_USED", "0");
            }
        });
        // The upload checkbox appears only when the caller asked for it and
        // CoApp.enableOnLineUpload is set. With CoApp.autoUpload it is forced on and disabled;
        // otherwise it starts from CoApp.uploadOnSave. When it is hidden, chbUploadOnSave stays
        // null, and onCommResult relies on that.
        if (uploadOnSave && CoApp.enableOnLineUpload) {
            chbUploadOnSave = (CheckBox) layout.findViewById(R.id.chbUploadOnSave);
            if (CoApp.autoUpload) {
                chbUploadOnSave.setEnabled(false);
                chbUploadOnSave.setChecked(true);
            }
            else
                chbUploadOnSave.setChecked(CoApp.uploadOnSave);
        } else
            layout.findViewById(R.id.chbUploadOnSave).setVisibility(View.GONE);

        /// List s balíky
        listPack = (HeaderList) layout.findViewById(R.id.listPack);
        // Three columns: the package number first, then the packaging column with the weight
        // nested beneath it as an extra row. onGetValue picks the cell text by each mapping's
        // display-name resource id.
        ColumnMapping colPackNo = new ColumnMapping("", 0, R.string.labelPackNo),
                colObal = new ColumnMapping("", 2, R.string.labelTypObal),
                colHmotnost = new ColumnMapping("", 2, R.string.labelWeight);
        listPack.availColumns.add(colPackNo);
        listPack.availColumns.add(colHmotnost);
        listPack.availColumns.add(colObal);
        listPack.defaultColumns.add(new Column(colPackNo, -2, Gravity.LEFT, 22, 0));
        listPack.defaultColumns.add(new Column(colObal, 100, Gravity.RIGHT, 18, 0, new Row[]{new Row(new Column(colHmotnost, -2, Gravity.RIGHT, 12, 0))}));
        // Registers this dialog as the list's provider, so cell texts and colours come from
        // onGetValue and onGetColor.
        listPack.init(this);
        listPack.setData(this.arrPack);
        setListViewHeightBasedOnChildren(listPack.getListView());      // nastavit vysku listu podle poctu radku
        // Counts the packages that have no valid range GUID, and loads the range of the first
        // package that has one; later valid IDs are not loaded because isValid is already true.
        // Example: three packages, two pointing to range R and one without, give expCiselnaRada =
        // R and a count of 1.
        int balikuJednakZadanejCiselneRadyNeredukujci = 0;
        OCiselnaRadaBaliku expCiselnaRada = new OCiselnaRadaBaliku();
        for (ODokladBalik einBalik : this.arrPack) {
            if (GM.isGuidValid(einBalik.ciselnaRadaID)) {
                if (!expCiselnaRada.isValid())
                    expCiselnaRada.load(einBalik.ciselnaRadaID);
            } else
                balikuJednakZadanejCiselneRadyNeredukujci++;
        }
        // For a loaded range of type 1, 7, 12, 6, 8, 11 or 25, every package's range ID and number
        // are blanked, and the count becomes the full list size. The count field below is then
        // locked to the existing number of packages.
        if (expCiselnaRada.isValid() && (expCiselnaRada.typ == 1 ||
                expCiselnaRada.typ == 7 ||
                expCiselnaRada.typ == 12 ||
                expCiselnaRada.typ == 6 || expCiselnaRada.typ == 8 || expCiselnaRada.typ == 11 || expCiselnaRada.typ == 25)) {
            balikuJednakZadanejCiselneRadyNeredukujci = this.arrPack.size();
            for (ODokladBalik einBalik : this.arrPack) {
                einBalik.ciselnaRadaID = "";
                einBalik.cislo = "";
            }
        }
        // A count of zero shows "1" and leaves the field and its buttons editable. Any other count
        // is shown as-is and locks them. Example: no packages gives an editable "1"; three
        // packages under a type-1 range give a locked "3".
        etPackQty.setText(String.format("%d", balikuJednakZadanejCiselneRadyNeredukujci == 0 ? 1 : balikuJednakZadanejCiselneRadyNeredukujci));
        etPackQty.setEnabled(balikuJednakZadanejCiselneRadyNeredukujci == 0);
        btnPackQtyDown.setEnabled(etPackQty.isEnabled());
        btnPackQtyUp.setEnabled(etPackQty.isEnabled());
        ArrayList<OCiselnaRadaBaliku> arrCiselneRady;
        int selIndex;
        // A range found on the packages is offered alone, preselected and not changeable.
        // Otherwise the document's available ranges are listed, and the first one is selected
        // below.
        if (expCiselnaRada.isValid()) {
            arrCiselneRady = new ArrayList<>();
            arrCiselneRady.add(expCiselnaRada);
            selIndex = 0;
        } else {
            arrCiselneRady = this.docHdr.getAvailRadaBaliku(context);
            selIndex = -1;
        }
        ArrayAdapter adapter = new ArrayAdapter<OCiselnaRadaBaliku>(getContext(), R.layout.rowspinner, arrCiselneRady);
        adapter.setNotifyOnChange(false);
        adapter.setDropDownViewResource(R.layout.rowspinner);
        spNumRange = (Spinner) layout.findViewById(R.id.spNumRange);
        spNumRange.setEnabled(!expCiselnaRada.isValid());
        spNumRange.setAdapter(adapter);
        // selIndex of -1 falls back to position 0. An empty list leaves nothing selected, so
        // getSelectedItem returns null and onOK stops with errNoRowNumber.
        if (selIndex >= 0 && selIndex < arrCiselneRady.size())
            spNumRange.setSelection(selIndex);
        else if (arrCiselneRady.size() > 0)
            spNumRange.setSelection(0);
        // With more than one range, the label gets the count appended, e.g. " (3)", and turns
        // CoApp.colorMark to hint that a choice is needed.
        if (arrCiselneRady.size() > 1) {        // zobraz pocet dostupnych ciselnych rad
            TextView item;
            if ((item = (TextView) layout.findViewById(R.id.tvNumRange)) != null) {
                item.setText(item.getText().toString() + String.format(" (%d)", arrCiselneRady.size()));
                item.setTextColor(CoApp.colorMark);
            }
        }
        // The initial setSelection also triggers onItemSelected once the spinner is laid out,
        // which sets up the field visibility for the preselected range.
        spNumRange.setOnItemSelectedListener(onSelSpinner);
        // Any touch marks the spinner as opened; returning false lets the spinner handle the touch
        // normally. onOK refuses to continue when more than one range exists and this flag is
        // still false, so programmatic selection alone never satisfies it.
        spNumRange.setOnTouchListener(new View.OnTouchListener() {
                                          @Override
                                          public boolean onTouch(View v, MotionEvent event) {
                                              numRangeClicked = true;
                                              return false;
                                          }
                                      }
        );
        // Only afterTextChanged does work. It passes false, so a stored non-zero header weight is
        // shown again rather than recomputed, unless list mode is active.
        etPackQty.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onRecalculateWeight(false);
            }
        });
        // A non-empty text passed by the caller takes precedence over docHdr.textOknoBaleni. The
        // info panel is hidden only when both are null or empty.
        if (textOknoBaleni != null && textOknoBaleni.length() > 0) {
            llTextOknoBaleni.setVisibility(View.VISIBLE);
            tvTextOknoBaleni.setText(textOknoBaleni);
        } else {
            llTextOknoBaleni.setVisibility(this.docHdr.textOknoBaleni != null && this.docHdr.textOknoBaleni.length() > 0 ? View.VISIBLE : View.GONE);
            tvTextOknoBaleni.setText(this.docHdr.textOknoBaleni != null && this.docHdr.textOknoBaleni.length() > 0 ? this.docHdr.textOknoBaleni : "");
        }
        // true forces the weight to be computed from the range or the items even when docHdr
        // already holds a non-zero weight.
        onRecalculateWeight(true);        // prvy prepocet hmotnosti
    }

    /**
     * Same dialog with uploadOnSave false, so the upload checkbox is always hidden.
     */
    protected DlgPackageData(Context context, ODoklad docHdr, ArrayList<ODokladBalik> arrPack, double hmotnostZPolozek, GM.FinishListener onFinish, String textOknoBaleni) {
        this(context, docHdr, arrPack, hmotnostZPolozek, false, onFinish, textOknoBaleni);
    }

    // Call this method whenever you want to recalculate the height of the ListView
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // Measures every row the adapter produces with an unspecified size and adds the dividers
        // between rows, so the list is exactly as tall as its content. Example: three rows of 40
        // px and a 1 px divider give 40*3 + 1*2 = 122 px. A missing adapter leaves the height
        // untouched.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View view = listAdapter.getView(i, null, listView);
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Package list shown only in per-package mode (useListPack). onOK checks its visibility to
     * decide whether every package needs a packaging.
     */
    private HeaderList listPack = null;
    /**
     * Stays null unless the upload option is offered.
     */
    private CheckBox chbUploadOnSave = null;
    private ODoklad docHdr = null;
    /**
     * The caller's list, replaced in the constructor. onRecalculateWeight grows or shrinks it in
     * place, and it is handed to the numbering calls.
     */
    private ArrayList<ODokladBalik> arrPack = new ArrayList<>();
    /**
     * Weight derived from the document items. Used as the fallback weight and as the base for the
     * suggested weight of a single package.
     */
    private double hmotnostZPolozek = 0;
    /**
     * Static, so shared by all instances. onOK writes them only when the dimension rows are
     * visible, and the constructor and onSelSpinner read them.
     */
    static private double lastHeight = 0, lastWidth = 0, lastLenght = 0;
    /**
     * Set by the spinner's touch listener and checked by onOK.
     */
    boolean numRangeClicked = false;

    /**
     * Remembered choices, static across dialogs and written only by onOK. lastObal starts as "CLL"
     * and is matched case-insensitively against packaging values in onSelSpinner. lastSize starts
     * empty and is filled from the range's services the first time the size spinner shows.
     */
    private static boolean lastDF = true, lastKrehke = false, lastNeklopit = false, lastDestnik = false;
    private static String lastObal = "CLL", lastSize = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The super call must run first, because AlertDialog creates its buttons there and
        // getButton would return null before it.
        super.onCreate(savedInstanceState);

        // Get the button
        final Button positiveButton = getButton(DialogInterface.BUTTON_POSITIVE);

        // Set the listener
        positiveButton.setOnClickListener(onOK);
    }

//----------------------------------------------------------------------------------------------------------------------------------
    private boolean useListPack(OCiselnaRadaBaliku rada) {
        // Per-package list mode: always for types 23 and 16, and for types 20 and 27 only when the
        // range has the PACKDET service according to that type's class. A null range never uses
        // the list.
        return rada != null && (rada.typ == 23 ||
                (rada.typ == 20 && DHLFreightCZ.hasService(rada, "PACKDET")) ||
                (rada.typ == 27 && DHLFreApi.hasService(rada, "PACKDET")) ||
                rada.typ == 16);
    }

    /**
     * Computes the total weight shown in etWeight for the selected range and decides whether it
     * may be edited. In list mode it first resizes arrPack to the count in etPackQty. setPackQty
     * true forces a recomputation even when docHdr already stores a weight.
     */
    private void onRecalculateWeight(boolean setPackQty) {
        OCiselnaRadaBaliku rada;
        double weight = 0;

        // Returns until the constructor has assigned these views, in case the watcher or listener
        // fires earlier.
        if (spNumRange == null || etPackQty == null || etWeight == null) return;
        rada = (OCiselnaRadaBaliku) spNumRange.getSelectedItem();
        // Starts from the stored header weight, which survives unless a branch below replaces it.
        weight = docHdr.hmotnostBalikuCelkem;
        boolean isPPLParcelConnect = false;
        // Any failure reading the PPL config sets the flag, so weighing stays required and the
        // weight can be entered, as onOK expects.
        try {
            isPPLParcelConnect = rada != null && rada.typ == 0 && PPL.getConfig(rada).VazitZasilky;
        } catch (Exception e) {
            isPPLParcelConnect = true;
        }

        try {
            // List mode keeps exactly as many packages as the count says. Example: two packages
            // and a count of "4" append two new ones, created by initNew with indexes 2 and 3. A
            // count of "1" removes from the end down to index 1, and an empty field removes all. A
            // non-numeric count throws, and the catch below reports it with errDataRead.
            if (useListPack(rada)) {
                if (listPack.getData() != arrPack)
                    listPack.setData(arrPack);
                int requiredCount = TextUtils.isEmpty(etPackQty.getText().toString()) ? 0 : Integer.parseInt(etPackQty.getText().toString());
                if (requiredCount != arrPack.size()) {
                    if (requiredCount < arrPack.size())
                        for (int i = arrPack.size() - 1; i >= requiredCount; i--)
                            arrPack.remove(i);
                    else
                        for (int i = arrPack.size(); i < requiredCount; i++) {
                            ODokladBalik newPack = new ODokladBalik();
                            newPack.initNew(docHdr.id, arrPack.size());
                            arrPack.add(newPack);
                        }
                    ((HeaderListArrayAdapter)listPack.getListView().getAdapter()).notifyDataSetChanged();
                    listPack.getListView().invalidateViews();
                    setListViewHeightBasedOnChildren(listPack.getListView());
                }
                // In list mode the total is the sum of the package weights, replacing the stored
                // header weight.
                weight = 0;
                for (ODokladBalik einBalik : arrPack)
                    weight += einBalik.getWeight();
            } else if (weight == 0 || setPackQty) {
                // Types 13 and 26, and type 0 without weighing, start at 0. A missing range, type
                // 11, or a range without a per-package weight uses hmotnostZPolozek passed through
                // GM.round with 4.
                if (rada != null && (rada.typ == 13 || rada.typ == 26 || rada.typ == 0 && !isPPLParcelConnect)) {
                    weight = 0;
                } else if (rada == null || rada.typ == 11 || rada.hmotnostBaliku == 0)
                    weight = GM.round(hmotnostZPolozek, 4);
                else {
                    // Otherwise the weight is the range's per-package weight times the count.
                    // Example: hmotnostBaliku 2.5 with count "3" gives 7.5. An empty count keeps
                    // the starting value.
                    String pocetBalikuStr = etPackQty.getText().toString();
                    if (!TextUtils.isEmpty(pocetBalikuStr))
                        weight = rada.hmotnostBaliku * Integer.parseInt(pocetBalikuStr);
                }
            }
        } catch (final Exception e) {
            // Any failure, such as a non-numeric count, is passed to GM.ShowError, and the code
            // below still runs with the weight reached so far.
            GM.ShowError(getContext(), e, R.string.errDataRead);
        }

        // Weight is locked for a valid range of type 0 without weighing, or of type 13, 11 or 26,
        // or in list mode, because in those cases the code above sets the value. The field is
        // rewritten with the computed weight in every case.
        boolean allowEditWeight = !(rada != null && rada.isValid() && (rada.typ == 0 && !isPPLParcelConnect || rada.typ == 13 || rada.typ == 11 || rada.typ == 26 || useListPack(rada)));
        etWeight.setEnabled(allowEditWeight);
        btnWeightUp.setEnabled(allowEditWeight);
        btnWeightDown.setEnabled(allowEditWeight);
        etWeight.setText(GM.formatQty(weight, 0, 3));
    }

    //---------------------------------------------------------------------------------------------------------------
    private AdapterView.OnItemSelectedListener onSelSpinner = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getId() == R.id.spNumRange) {
                OCiselnaRadaBaliku rada = (OCiselnaRadaBaliku) spNumRange.getSelectedItem();

                DlgPackageData.this.onRecalculateWeight(false);
                // The packaging spinner appears for types 20, 27, 14, 16, 15, 18 and 21, but not
                // in list mode, where packaging is chosen per package in DlgPackageDataBalik.
                boolean enabledObaly = rada != null && (
                        rada.typ == 20 ||
                                rada.typ == 27 ||
                                rada.typ == 14 ||
                                rada.typ == 16 ||
                                rada.typ == 15 ||
                                rada.typ == 18 ||
                                rada.typ == 21
                ) && !DlgPackageData.this.useListPack(rada);
                tvTypObalu.setVisibility(enabledObaly ? View.VISIBLE : View.GONE);
                spTypObalu.setVisibility(enabledObaly ? View.VISIBLE : View.GONE);
                if (enabledObaly) {
                    @SuppressWarnings("unchecked")
                    ArrayAdapter<SpinnerString> adapter = (ArrayAdapter<SpinnerString>) spTypObalu.getAdapter();
                    int indx;
                    // The adapter is created once and reused. It is cleared and refilled on each
                    // selection so packaging values from a previous range never remain.
                    if (adapter == null) {
                        adapter = new ArrayAdapter<SpinnerString>(getContext(), R.layout.rowspinner, new ArrayList<SpinnerString>());
                        adapter.setDropDownViewResource(R.layout.rowspinner);
                        spTypObalu.setAdapter(adapter);
                    }
                    adapter.clear();
                    // Each type's class fills the list, some restricted to the packages chosen on
                    // the range. Another type in the visible set leaves the list empty, and onOK
                    // then stops with errSelObal.
                    switch (rada.typ) {
                        case 18:                                // Dachser
                            Dachser.FillAvailObal(adapter);
                            break;
                        case 27:                                // DHLFreApi
                            DHLFreApi.FillAvailObal(adapter, rada.getChosenPackages());
                            break;
                        case 20:                                // DHLFreightCZ
                            DHLFreightCZ.FillAvailObal(adapter, rada.getChosenPackages());
                            break;
                        case 21:                                // FOFR
                            FOFR.FillAvailObal(adapter);
                            break;
                        case 14:                                // DHLFreightSK
                            DHLFreightSK.FillAvailObal(adapter, rada.getChosenPackages());
                            break;
                        case 15:                                // GW
                            GW.FillAvailObal(adapter);
                            break;
                        case 16:                                // GP Cargo
                            GP_CARGO.FillAvailObal(adapter, rada.getChosenPackages());
                            break;
                    }
                    adapter.notifyDataSetChanged();
                    // Preselects the entry whose value equals lastObal, ignoring case, and falls
                    // back to the first entry. Example: with the default "CLL" absent from the
                    // list, position 0 is chosen.
                    indx = -1;
                    if (!TextUtils.isEmpty(lastObal))
                        for (int i = 0; i < spTypObalu.getCount(); i++)
                            if (((SpinnerString) spTypObalu.getItemAtPosition(i)).value.equalsIgnoreCase(lastObal)) {
                                indx = i;
                                break;
                            }
                    if (indx < 0 || indx >= spTypObalu.getCount()) {
                        if (spTypObalu.getCount() > 0)
                            spTypObalu.setSelection(0);
                    } else
                        spTypObalu.setSelection(indx);
                }

                // pri chybe konfigurace zustava viditelnost podle obalu
                boolean dimensionsVisible = enabledObaly;
                // Dimensions are shown for types 18 and 14, for type 21 only when its config
                // demands dimensions, and hidden for every other range.
                try {
                    dimensionsVisible = rada != null && (rada.typ == 18 || rada.typ == 14 ||
                            rada.typ == 21 && FOFR.getConfig(rada).PovinneRozmery);
                } catch (Exception e) {
                }
                tvDimensions.setVisibility(dimensionsVisible ? View.VISIBLE : View.GONE);
                findViewById(R.id.rowLenght).setVisibility(dimensionsVisible ? View.VISIBLE : View.GONE);
                findViewById(R.id.rowWidth).setVisibility(dimensionsVisible ? View.VISIBLE : View.GONE);
                findViewById(R.id.rowHeight).setVisibility(dimensionsVisible ? View.VISIBLE : View.GONE);
                // For type 14, default dimensions are written only when no dimensions have been
                // remembered yet, so values saved by an earlier OK are not overwritten.
                if (rada.typ == 14 && lastHeight == 0 && lastWidth == 0 && lastLenght == 0) {
                    etLenght.setText(GM.formatQty(0.15, 2));
                    etWidth.setText(GM.formatQty(0.11, 2));
                    etHeight.setText(GM.formatQty(0.03, 2));
                }
                // The COD row follows rada.canEditCOD(); onOK validates COD under the same
                // condition.
                boolean codVisible = rada != null && rada.canEditCOD();
                tvCOD.setVisibility(codVisible ? View.VISIBLE : View.GONE);
                etCOD.setVisibility(codVisible ? View.VISIBLE : View.GONE);
                // The DF checkbox appears only for type 5 ranges whose param3 contains "+40", and
                // starts from the last saved choice.
                boolean airfreightVisible = rada != null && rada.typ == 5 && rada.param3.contains("+40");
                chbDF.setVisibility(airfreightVisible ? View.VISIBLE : View.GONE);
                if (airfreightVisible)
                    chbDF.setChecked(lastDF);

                // The three type-21 flags are shown together and each starts from its own
                // remembered value.
                boolean fofrVisible = rada != null && rada.typ == 21;
                chbKrehke.setVisibility(fofrVisible ? View.VISIBLE : View.GONE);
                if (fofrVisible)
                    chbKrehke.setChecked(lastKrehke);
                chbNeklopit.setVisibility(fofrVisible ? View.VISIBLE : View.GONE);
                if (fofrVisible)
                    chbNeklopit.setChecked(lastNeklopit);
                chbDestnik.setVisibility(fofrVisible ? View.VISIBLE : View.GONE);
                if (fofrVisible)
                    chbDestnik.setChecked(lastDestnik);
                // Vytvor adapter v kode
                boolean sizeVisible = rada != null && rada.typ == 5 && (CPOST.hasService(rada, "S") || CPOST.hasService(rada, "M") || CPOST.hasService(rada, "L") || CPOST.hasService(rada, "XL"));
                tvSize.setVisibility(sizeVisible ? View.VISIBLE : View.GONE);
                spSize.setVisibility(sizeVisible ? View.VISIBLE : View.GONE);
                if (sizeVisible) {
                    @SuppressWarnings("unchecked")
                    ArrayAdapter<String> adapter = (ArrayAdapter<String>) spSize.getAdapter();
                    int indx;
                    // The adapter always holds the four sizes in this order, whichever of them the
                    // range offers.
                    if (adapter == null) {
                        adapter = new ArrayAdapter<String>(getContext(), R.layout.rowspinner, new ArrayList<String>());
                        adapter.setDropDownViewResource(R.layout.rowspinner);
                        adapter.add("S");
                        adapter.add("M");
                        adapter.add("L");
                        adapter.add("XL");
                        spSize.setAdapter(adapter);
                    }
                    // Without a remembered size, the first size the range offers, in the order S,
                    // M, L, XL, becomes lastSize.
                    if (TextUtils.isEmpty(lastSize))
                        for (String each : new String[]{"S", "M", "L", "XL"})
                            if (CPOST.hasService(rada, each)) {
                                lastSize = each;
                                break;
                            }
                    // The loop ends at getCount when nothing matches, which becomes -1 and falls
                    // back to position 0. Example: lastSize "xl" matches "XL" at position 3.
                    for (indx = 0; indx < spSize.getCount(); indx++)
                        if (lastSize.equalsIgnoreCase((String) spSize.getItemAtPosition(indx)))
                            break;
                    if (indx >= spSize.getCount())
                        indx = -1;
                    if (indx < 0 || indx >= spSize.getCount()) {
                        if (spSize.getCount() > 0)
                            spSize.setSelection(0);
                    } else
                        spSize.setSelection(indx);
                }
                // ADR is offered only for type 15.
                boolean adrVisible = rada != null && rada.typ == 15;
                chbADR.setVisibility(adrVisible ? View.VISIBLE : View.GONE);
                // onOK uses this visibility to require a packaging on every package.
                listPack.setVisibility(DlgPackageData.this.useListPack(rada) ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    public String onGetValue(TextView sender, Object data, ColumnMapping column) {
        if (data instanceof ODokladBalik)
            switch (column.displayNameId) {
                case R.string.labelPackNo:
                    return ((ODokladBalik) data).cislo;
                case R.string.labelTypObal:
                    OCiselnaRadaBaliku rada = spNumRange == null ? null : (OCiselnaRadaBaliku) spNumRange.getSelectedItem();
                    if (rada != null) {
                        switch (rada.typ) {
                            case 16:
                                return GP_CARGO.GetObalName(((ODokladBalik) data).getObal());
                            case 20:
                                return DHLFreightCZ.GetObalName(((ODokladBalik) data).getObal());
                            case 23:
                                return Raben.GetObalName(((ODokladBalik) data).getObal());
                            case 27:
                                return DHLFreApi.GetObalName(((ODokladBalik) data).getObal());
                        }
                    }
                    break;
                case R.string.labelWeight:
                    return GM.formatQty(((ODokladBalik) data).getWeight(), 0, 3);
            }
        return "";
    }

    @Override
    public int onGetColor(Object data) {
        // A package with a non-empty packaging is drawn green and any other gets 0. onOK requires
        // a packaging on every package in list mode, so green marks the rows that are complete.
        return data instanceof ODokladBalik && !TextUtils.isEmpty(((ODokladBalik) data).getObal()) ? Color.rgb(0x0, 0xc0, 0x0) : 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (parent != null && parent instanceof ListView) {
                // Guards against header or footer positions outside arrPack.
                if (position < 0 || position >= arrPack.size()) return;
                OCiselnaRadaBaliku rada = (OCiselnaRadaBaliku) spNumRange.getSelectedItem();
                if (!DlgPackageData.this.useListPack(rada)) return;
                double ukazRemainWeight = 0;

                for (ODokladBalik einBalik : arrPack)
                    ukazRemainWeight += einBalik.getWeight();
                DlgPackageDataBalik dlg = new DlgPackageDataBalik(getContext(), arrPack.get(position), rada.typ, rada.getChosenPackages(), rada.hmotnostBaliku != 0 ? rada.hmotnostBaliku : Math.max(0, hmotnostZPolozek - ukazRemainWeight));
                dlg.okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DlgPackageData.this.onRecalculateWeight(false);
                        listPack.getListView().invalidateViews();
                    }
                };
                dlg.show();
            }
        } catch (Exception e) {
            GM.ShowError(getContext(), e, R.string.errDataRead);
        }
    }

    //---------------------------------------------------------------------------------------------------------------
    private View.OnClickListener onBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final double delta = 0.1, deltaKg = 1;
            boolean isInc = true;
            boolean isPack = view.getId() == R.id.btnPackQtyDown || view.getId() == R.id.btnPackQtyUp, isWeight = view.getId() == R.id.btnWeightDown || view.getId() == R.id.btnWeightUp;
            EditText et;

            if (!isPack && !isWeight) {
                switch (view.getId()) {                        // rozmery
                    case R.id.btnLenghtDown:
                    case R.id.btnWidthDown:
                    case R.id.btnHeightDown:
                        // The cases fall through on purpose: any of the three Down buttons means
                        // decrement.
                        isInc = false;
                }
                et = view.getId() == R.id.btnLenghtDown || view.getId() == R.id.btnLenghtUp ? etLenght : (view.getId() == R.id.btnWidthDown || view.getId() == R.id.btnWidthUp ? etWidth : etHeight);
                et.requestFocus();
                String etstr = et.getText().toString();
                double etval = 0;

                if (!TextUtils.isEmpty(etstr))
                    try {
                        // A plain parse is tried first, then a second parse after replacing
                        // GM.getDecimalSeparator() with '.'. If that returns ',', "1,25" becomes
                        // "1.25" and Up gives 1.35.
                        etval = Double.parseDouble(etstr);
                    } catch (Exception e) {
                        try {
                            etval = Double.parseDouble(etstr.replace(GM.getDecimalSeparator(), '.'));
                        } catch (Exception e2) {
                        }
                    }
                etval = !isInc ? Math.max(0, etval - delta) : etval + delta;
                et.setText(GM.formatQty(etval, 0, 3));
            } else {
                double value = 0;
                int intValue = 0;

                isInc = view.getId() == R.id.btnPackQtyUp || view.getId() == R.id.btnWeightUp;
                et = view.getId() == R.id.btnPackQtyDown || view.getId() == R.id.btnPackQtyUp ? etPackQty : etWeight;
                et.requestFocus();
                if (view.getId() == R.id.btnPackQtyDown || view.getId() == R.id.btnPackQtyUp) {
                    if (etPackQty.getText().length() > 0)
                        try {
                            intValue = Integer.parseInt(etPackQty.getText().toString());
                        } catch (Exception e) {
                        }
                    // Writing the count fires the TextWatcher, so the weight is recomputed
                    // immediately. An empty count becomes 1 on either button.
                    intValue = !isInc ? Math.max(1, intValue - 1) : intValue + 1;
                    etPackQty.setText(String.format("%d", intValue));
                } else {
                    String etstr = etWeight.getText().toString();

                    if (!TextUtils.isEmpty(etstr))
                        try {
                            value = Double.parseDouble(etstr);
                        } catch (Exception e) {
                            try {
                                value = Double.parseDouble(etstr.replace(GM.getDecimalSeparator(), '.'));
                            } catch (Exception e2) {
                            }
                        }
                    // Weight changes are not clamped from above; Down on 0.4 gives 0.
                    value = !isInc ? Math.max(0, value - deltaKg) : value + deltaKg;
                    etWeight.setText(GM.formatQty(value, 0, 3));
                }
            }
        }
    };

    //---------------------------------------------------------------------------------------------------------------
    private View.OnClickListener onOK = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Ignores clicks from any view other than the positive button.
            if (view != getButton(DialogInterface.BUTTON_POSITIVE))
                return;

            OCiselnaRadaBaliku rada = (OCiselnaRadaBaliku) spNumRange.getSelectedItem();
            if (rada == null) {
                GM.ShowError(getContext(), R.string.errNoRowNumber);
                spNumRange.requestFocus();
                return;
            } else if (spNumRange.getCount() > 1 && !numRangeClicked) {
                GM.ShowError(getContext(), R.string.errOpenRowNumber);
                spNumRange.requestFocus();
                return;
            }
            int quantity = 0;
            try {
                // An empty or non-numeric count ends here with errEnterNumber.
                quantity = Integer.parseInt(etPackQty.getText().toString());
            } catch (NumberFormatException e) {
                GM.ShowError(getContext(), e, R.string.errEnterNumber);
                etPackQty.selectAll();
                etPackQty.requestFocus();
                return;
            }
            if (quantity < 1) {
                GM.ShowError(getContext(), R.string.errEnterPackQty);
                etPackQty.selectAll();
                etPackQty.requestFocus();
                return;
            } else if (quantity != 1 && (rada.typ == 10 || rada.typ == 12 || rada.typ == 25 || (rada.typ == 26 && rada.param2.equals("0")) || (rada.typ == 4 && GP.getService(rada.param2, 9)) || (rada.typ == 5 && (rada.prefix.toUpperCase().startsWith("RR") || CPOST.hasService(rada, "10"))) || (rada.typ == 19 && SKPOST.getDruhZasilky(rada) != 8))) {
                String typName = "";
                switch (rada.typ) {
                    case 4:
                        typName = "Geis na výdejní místo";
                        break;
                    case 5:
                        typName = "České pošty " + (rada.prefix.toUpperCase().startsWith("RR") ? "typu 'Doporučené psaní'" : " se službou NESKLADNĚ");
                        break;
                    case 10:
                        typName = "GeisPoint";
                        break;
                    case 12:
                        typName = "Zásilkovny";
                        break;
                    case 19:
                        typName = String.format("Slovenské pošty se službou %s", SKPOST.getDruhZasilkyName(rada));
                        break;
                    case 25:
                        typName = "JAPO";
                        break;
                    case 26:
                        typName = "Mall";
                        break;
                }
                GM.ShowError(getContext(), String.format("Zásilka %s může být pouze jednokusová!", typName));
                spNumRange.requestFocus();
                return;
            } else if (quantity > 5 && rada.typ == 5 && !CPOST.hasService(rada, "NVKZ")) {
                GM.ShowError(getContext(), "Zásilka České pošty může mít max. 5 balíků, pokud na číselné řadě není nastavena doplňková volba 'vícekusové zásilky převést na jednokusové'!");
                spNumRange.requestFocus();
                return;
            } else if (rada.typ == 19 && !docHdr.kodMeny.equalsIgnoreCase("EUR")) {
                GM.ShowError(getContext(), "Zásilka Slovenské pošty může být jen v měně EUR!");
                spNumRange.requestFocus();
                return;
            }
            // Pro listPack musi byt obal/rozmery a vaha
            if (listPack.getVisibility() == View.VISIBLE)
                for (ODokladBalik einBalik : arrPack)
                    if (TextUtils.isEmpty(einBalik.getObal())) {
                        // In list mode every package needs a packaging; the message names the
                        // first package without one by its number.
                        GM.ShowError(getContext(), String.format("Balík '%s' nemá zadané rozměry/obal/hmotnost", einBalik.cislo));
                        listPack.requestFocus();
                        return;
                    }

            // The weight is reset first, so an empty field stores 0. A value that fails both
            // parses is reported and stops OK. The result is passed through GM.round with 3 before
            // the checks below.
            docHdr.hmotnostBalikuCelkem = 0;
            String weightstr = etWeight.getText().toString();
            if (!TextUtils.isEmpty(weightstr))
                try {
                    docHdr.hmotnostBalikuCelkem = Double.parseDouble(weightstr);
                } catch (Exception e) {
                    try {
                        docHdr.hmotnostBalikuCelkem = Double.parseDouble(weightstr.replace(GM.getDecimalSeparator(), '.'));
                    } catch (Exception e2) {
                        GM.ShowError(getContext(), e2, R.string.errEnterNumber);
                        etWeight.selectAll();
                        etWeight.requestFocus();
                        return;
                    }
                }
            docHdr.hmotnostBalikuCelkem = GM.round(docHdr.hmotnostBalikuCelkem, 3);

            // A zero or negative weight is rejected for the listed types. For type 0 it is
            // rejected only when the PPL config requires weighing; a config error leaves the
            // requirement in place.
            if (docHdr.hmotnostBalikuCelkem <= 0) {
                if (rada.typ == 0 || rada.typ == 2 || rada.typ == 12 || rada.typ == 18 || rada.typ == 24 || rada.typ == 27
                        || rada.typ == 5 || rada.typ == 6 || rada.typ == 20 || rada.typ == 21
                        || rada.typ == 14 || rada.typ == 15 || rada.typ == 16) {
                    boolean requireWeight = true;
                    if (rada.typ == 0)
                        try {
                            requireWeight = PPL.getConfig(rada).VazitZasilky;
                        } catch (Exception e) {
                        }
                    if (requireWeight) {
                        GM.ShowError(getContext(), R.string.errEnterPackageWeight);
                        etWeight.selectAll();
                        etWeight.requestFocus();
                        return;
                    }
                }
            } else {
                // Upper limits for a positive weight: type 0 rejects when
                // docHdr.getBalikHmotnost(quantity) exceeds 50 unless the range is PPL Sprint;
                // type 5 with an RR prefix needs 0.0025 to 2, and with NB at most 15; type 19 of
                // kind 1 allows at most 2.
                switch (rada.typ) {
                    case 0:
                        if (docHdr.getBalikHmotnost(quantity) > 50.0 && !PPL.IsPPLSprint(rada)) {
                            GM.ShowError(getContext(), R.string.errMaxWghPPL);
                            etWeight.selectAll();
                            etWeight.requestFocus();
                            return;
                        }
                        break;
                    case 5:
                        String prefix = rada.prefix.toUpperCase();
                        if (prefix.startsWith("RR") && (docHdr.hmotnostBalikuCelkem < 0.0025 || docHdr.hmotnostBalikuCelkem > 2)) {
                            GM.ShowError(getContext(), R.string.errWghCPOSTRR);
                            etWeight.selectAll();
                            etWeight.requestFocus();
                            return;
                        } else if (prefix.startsWith("NB") && docHdr.hmotnostBalikuCelkem > 15) {
                            GM.ShowError(getContext(), R.string.errWghCPOSTNB);
                            etWeight.selectAll();
                            etWeight.requestFocus();
                            return;
                        }
                        break;
                    case 19:
                        if (SKPOST.getDruhZasilky(rada) == 1 && docHdr.hmotnostBalikuCelkem > 2) {
                            GM.ShowError(getContext(), R.string.errMaxWghSKPOSTDL);
                            etWeight.selectAll();
                            etWeight.requestFocus();
                            return;
                        }
                        break;
                }
            }

            // Each dimension is stored in its static field before its zero check, so a rejected
            // zero is still remembered. Type 21 accepts zeros. Example for type 21: 1.2 x 0.8 x
            // 0.5 stores Objem 0.48.
            if (tvDimensions.getVisibility() == View.VISIBLE) {
                lastLenght = GM.round(GM.parseDouble(etLenght.getText().toString()), 2);
                if (lastLenght == 0 && rada.typ != 21) {
                    GM.ShowError(getContext(), R.string.errEnterLength);
                    etLenght.selectAll();
                    etLenght.requestFocus();
                    return;
                }
                lastWidth = GM.round(GM.parseDouble(etWidth.getText().toString()), 2);
                if (lastWidth == 0 && rada.typ != 21) {
                    GM.ShowError(getContext(), R.string.errEnterWidth);
                    etWidth.selectAll();
                    etWidth.requestFocus();
                    return;
                }
                lastHeight = GM.round(GM.parseDouble(etHeight.getText().toString()), 2);
                if (lastHeight == 0 && rada.typ != 21) {
                    GM.ShowError(getContext(), R.string.errEnterHeight);
                    etHeight.selectAll();
                    etHeight.requestFocus();
                    return;
                }
                GM.setXmlValue(docHdr.xmlInfo, "Baliky", "Delka", GM.formatQty(lastLenght, 2));
                GM.setXmlValue(docHdr.xmlInfo, "Baliky", "Sirka", GM.formatQty(lastWidth, 2));
                GM.setXmlValue(docHdr.xmlInfo, "Baliky", "Vyska", GM.formatQty(lastHeight, 2));
                if (rada.typ == 21)
                    GM.setXmlValue(docHdr.xmlInfo, "Baliky", "Objem", GM.formatQty(lastLenght * lastWidth * lastHeight, 0, 2));
            }

            // The chosen packaging is remembered for the next dialog, set on the range object, and
            // written to section GW for type 15 or to Baliky for every other type.
            if (spTypObalu != null)
                if (spTypObalu.getVisibility() == View.VISIBLE) {
                    SpinnerString item = (SpinnerString) spTypObalu.getSelectedItem();

                    if (item == null) {
                        GM.ShowError(getContext(), R.string.errSelObal);
                        spTypObalu.requestFocus();
                        return;
                    }
                    lastObal = item.value;
                    rada.typObalu = item.value;
                    if (rada.typ != 15)
                        GM.setXmlValue(docHdr.xmlInfo, "Baliky", "TypObalu", item.value);
                    else
                        GM.setXmlValue(docHdr.xmlInfo, "GW", "TypObalu", item.value);
                }
            // COD is required to be non-zero whenever the range allows editing it. The digit count
            // passed to GM.formatQty is 1 when the currency is empty, CZK or Kč, and 2 otherwise.
            // Type 5 writes to section CPOST and other types to Baliky.
            if (rada.canEditCOD()) {
                String codStr = etCOD.getText().toString();
                double cod = 0;
                int digits = 2;

                if (!TextUtils.isEmpty(codStr))
                    try {
                        cod = Double.parseDouble(codStr);
                    } catch (Exception e) {
                        try {
                            cod = Double.parseDouble(codStr.replace(GM.getDecimalSeparator(), '.'));
                        } catch (Exception e2) {
                            GM.ShowError(getContext(), e2, R.string.errEnterNumber);
                            etCOD.selectAll();
                            etCOD.requestFocus();
                            return;
                        }
                    }
                cod = GM.round(cod, 4);

                if (cod == 0) {
                    GM.ShowError(getContext(), R.string.errEnterCOD);
                    etCOD.selectAll();
                    etCOD.requestFocus();
                    return;
                }
                digits = (TextUtils.isEmpty(docHdr.kodMeny) || docHdr.kodMeny.equalsIgnoreCase("CZK") || docHdr.kodMeny.equalsIgnoreCase("Kč")) ? 1 : 2;
                GM.setXmlValue(docHdr.xmlInfo, rada.typ == 5 ? "CPOST" : "Baliky", "COD", GM.formatQty(cod, digits));
            }
            // Visible flags are saved both as remembered defaults and as "1" or "0" in
            // docHdr.xmlInfo.
            if (chbDF.getVisibility() == View.VISIBLE) {
                lastDF = chbDF.isChecked();
                GM.setXmlValue(docHdr.xmlInfo, "CPOST", "DF", lastDF ? "1" : "0");
            }
            // A visible size spinner with nothing selected stops OK; otherwise the size is
            // remembered and stored under CPOST/Rozmer.
            if (spSize.getVisibility() == View.VISIBLE) {
                lastSize = (String) spSize.getSelectedItem();
                if (lastSize == null) {
                    GM.ShowError(getContext(), R.string.errSelSize);
                    spSize.requestFocus();
                    return;
                }
                GM.setXmlValue(docHdr.xmlInfo, "CPOST", "Rozmer", lastSize);
            }
            if (chbKrehke.getVisibility() == View.VISIBLE) {        // Krehke
                lastKrehke = chbKrehke.isChecked();
                GM.setXmlValue(docHdr.xmlInfo, "Baliky", "Krehke", lastKrehke ? "1" : "0");
            }
            if (chbNeklopit.getVisibility() == View.VISIBLE) {        // Neklopit
                lastNeklopit = chbNeklopit.isChecked();
                GM.setXmlValue(docHdr.xmlInfo, "Baliky", "Neklopit", lastNeklopit ? "1" : "0");
            }
            if (chbDestnik.getVisibility() == View.VISIBLE) {        // Destnik
                lastDestnik = chbDestnik.isChecked();
                GM.setXmlValue(docHdr.xmlInfo, "Baliky", "Destnik", lastDestnik ? "1" : "0");
            }
            // Types 7, 12 and 10, and type 4 with GP service 9, need docHdr.param. Type 7 gets its
            // own message.
            if (TextUtils.isEmpty(docHdr.param) && (rada.typ == 7 || rada.typ == 12 || rada.typ == 10 || rada.typ == 4 && GP.getService(rada.param2, 9))) {
                GM.ShowError(getContext(), rada.typ == 7 ? R.string.errUlozenkaID : R.string.errSpediceParam);
                spNumRange.requestFocus();
                return;
            }
            // For type 0, a document with a parameter needs a PPL type that allows ParcelShop, and
            // PPL types 46 to 49 need a parameter.
            if (rada.typ == 0 && !TextUtils.isEmpty(docHdr.param) &&
                    !PPL.IsParcelShopAllowed(PPL.getType(rada))) {
                GM.ShowError(getContext(), "Zásilka PPL na výdejní místo (ParcelShop) muže být použitá jen pro služby Parcel CZ Private, PPL Parcel Connect, Parcel CZ Smart nebo Parcel Smart Europe!");
                spNumRange.requestFocus();
                return;
            } else if (rada.typ == 0) {
                switch (PPL.getType(rada)) {
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                        if (TextUtils.isEmpty(docHdr.param)) {
                            GM.ShowError(getContext(), String.format("Zásilka PPL s typem %d musí mít zadané výdejní místo", PPL.getType(rada)));
                            spNumRange.requestFocus();
                            return;
                        }
                        break;
                }
            } else if (rada.typ == 4 && GP.getService(rada.param2, 9) && TextUtils.isEmpty(docHdr.getDodAddr().tel)) {
                GM.ShowError(getContext(), "Doklad pro Geis na výdejní místo musí mít vyplněný telefon!");
                spNumRange.requestFocus();
                return;
            } else if (rada.typ == 3 && (rada.GetDPDServiceID(0).equals("337") || rada.GetDPDServiceID(0).equals("341"))) {
                if (quantity != 1) {
                    GM.ShowError(getContext(), String.format("Zásilka DPD na výdejní místo může být pouze jednokusová!"));
                    spNumRange.requestFocus();
                    return;
                } else if (docHdr.param.split("\\|", -5).length < 5) {
                    GM.ShowError(getContext(), String.format("Parametr dokladu (%s) nemá požadadovaný tvar (ID|Název adresy|Ulice|Město|PSČ) pro DPD výdejní místo/ParcelShop", docHdr.param));
                    spNumRange.requestFocus();
                    return;
                } else {
                    SingleAddress adr = docHdr.getDodAddr();

                    if (TextUtils.isEmpty(adr.mail) && TextUtils.isEmpty(adr.tel)) {
                        GM.ShowError(getContext(), "Pro DPD výdejní místo musí být na dokladu/adrese koncového příjemce vyplněn e-mail a/nebo telefon");
                        spNumRange.requestFocus();
                        return;
                    }
                }
            } else if (rada.typ == 11 && !TextUtils.equals(docHdr.kodMeny, "UAH")) {
                GM.ShowError(getContext(), "Doklad pro Meest musí mít měnu UAH!");
                spNumRange.requestFocus();
                return;
            } else if (rada.typ == 5 && (rada.prefix.toUpperCase().startsWith("NP") || rada.prefix.toUpperCase().startsWith("NV") || rada.prefix.toUpperCase().startsWith("NB"))) {      //'Na poštu' alebo 'Balikovna'
                // Passes when the phone is filled and param3 has +34 or +45, or when the e-mail is
                // filled and param3 has +46 or +45. Example: "+45" with only an e-mail passes;
                // "+34" with only an e-mail fails.
                SingleAddress adr = docHdr.getDodAddr();
                boolean telefon = (rada.param3.contains("+34") || rada.param3.contains("+45")) && !TextUtils.isEmpty(adr.tel);
                boolean mail = (rada.param3.contains("+46") || rada.param3.contains("+45")) && !TextUtils.isEmpty(adr.mail);

                if (!telefon && !mail) {
                    GM.ShowError(getContext(), String.format("Zásilka %s vyžaduje vyplněný email příjemce a službu +46 nebo +45 a/nebo vyplněný telefon a službu +34 nebo +45", rada.prefix.toUpperCase().startsWith("NB") ? "do 'Balíkovny'" : "'Na poštu'"));
                    spNumRange.requestFocus();
                    return;
                }
            }

            // Types other than 1, 18, 26, 6, 7 and 8, plus type 1 whose carrier country is not PL,
            // get numbers through CoCommunication.createPackNumbers. The rest check the network
            // and start the onFinishAsynch chain at state 1. Both paths report to onCommResult.
            int typ = rada.typ;
            if (typ != 1 && typ != 18 && typ != 26 && typ != 6 && typ != 7 && typ != 8)
                CoCommunication.createPackNumbers(getContext(), rada, docHdr, arrPack, quantity, onCommResult);
            else if (typ == 1 && !new CountryISO(new OFirma(rada.prepravceID).provStatKod).ISO2.equalsIgnoreCase("PL"))
                CoCommunication.createPackNumbers(getContext(), rada, docHdr, arrPack, quantity, onCommResult);
            else {
                try {
                    if (!CoCommunication.isNetworkAvailable(getContext())) {
                        GM.ShowError(getContext(), R.string.errNetworkNotAvailable);
                        return;
                    }
                } catch (Exception e) {
                    GM.ShowError(getContext(), e, R.string.errCheckNetAvail);
                    return;
                }
                onFinishAsynch(1, rada, quantity, null);
            }
        }
    };

    //---------------------------------------------------------------------------------------------------------------
    private GM.FinishListener onFinish;
    //---------------------------------------------------------------------------------------------------------------
    CoCommunication.CommResultListener onCommResult = new CoCommunication.CommResultListener() {
        @Override
        public void onResult(boolean isSuccess, Bundle params) {
            if (isSuccess) {
                if (onFinish != null) {
                    if (chbUploadOnSave != null)
                        CoApp.setUploadOnSave(chbUploadOnSave.isChecked());
                    onFinish.onFinished(isSuccess);
                    onFinish = null;
                }
                dismiss();
            }
        }
    };

    /**
     * Two-step chain. State 1 optionally requests quantity SSCC codes into a new list and moves to
     * state 2 only if that request succeeds; without generatovatSSCC it moves on with the list it
     * was given, which is null when coming from onOK. State 2 starts TaskParcelOnline, which
     * reports to onCommResult. Any other state does nothing.
     */
    private void onFinishAsynch(int state, final OCiselnaRadaBaliku rada, final int quantity, final ArrayList<String> arrSSCC) {
        switch (state) {
            case 1:        // Generovanie SSCC!
            {
                if (rada.generovatSSCC) {
                    final ArrayList<String> arrSSCCNew = new ArrayList<>();
                    CoCommunication.generateSSCC(DlgPackageData.this.getContext(), arrSSCCNew, quantity, new CoCommunication.CommResultListener() {
                        @Override
                        public void onResult(boolean isSuccess, Bundle params) {
                            if (isSuccess)
                                DlgPackageData.this.onFinishAsynch(2, rada, quantity, arrSSCCNew);
                        }
                    });
                } else
                    DlgPackageData.this.onFinishAsynch(2, rada, quantity, arrSSCC);

                break;
            }
            case 2: {
                TaskParcelOnline task = new TaskParcelOnline(DlgPackageData.this.getContext(), rada, docHdr, arrPack, quantity, arrSSCC, onCommResult);

                task.execute();
                break;
            }
        }
    }
}
