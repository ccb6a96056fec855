/*
 * Shows a two-tab dialog for editing one printer's settings (printer type, code page, port,
 * Bluetooth device, paper size, resolution and margins) and keeps a SetupPrint object in step with
 * the widgets. The constructor stores the printer group and an optional listener, and onCreate
 * builds the views, fills the port, printer-type and paper-size spinners and attaches one shared
 * selection handler. That handler shows or hides fields, refills the code-page and Bluetooth lists
 * and writes paper dimensions, while text watchers on width and height feed changes back to the
 * paper-size spinner. The OK and Test buttons both run updateData first, which copies and checks
 * every field; OK then saves or hands the result to the listener, and Test prints a test page.
 */
package cz.zenrario.mobiles5;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

public class DlgSetupPrint extends Dialog {
    TabHost tabHost = null;
    FrameLayout tabContent = null;
    EditText etName;
    Button btnTest;
    Spinner spPrnType;
    Spinner spCodePage;
    Spinner spPort;
    Spinner spBT;
    Spinner spPaperSize;
    CheckBox chbHasCutter;
    TableLayout tblIP;
    EditText etIPaddr;
    EditText etIPport;
    CheckBox chbBTsecure;
    EditText etLPI;
    TextView tvLPI;
    EditText etDPI;
    TextView tvDPI;
    TextView tvRes;
    EditText etPaperWidth;
    EditText etPaperHeight;
    EditText etMarginTop;
    EditText etMarginBottom;
    EditText etMarginLeft;
    EditText etMarginRight;
    /**
     * Group code passed to SetupPrint.load and save; it also decides which printer types and paper
     * sizes are offered in onCreate.
     */
    int printerGrp;
    /**
     * Public so that a caller given a listener can read the edited settings after OK; it is
     * written in place by the spinner handler, the dimension watchers and updateData.
     */
    public SetupPrint data = new SetupPrint();
    /**
     * When null the dialog loads and saves the settings itself; when set, loading, saving and the
     * name field are left to this path.
     */
    private DialogInterface.OnClickListener okListener = null;

    /**
     * One handler serves the printer-type, port and paper-size spinners, told apart by view id, so
     * every view it touches must already be looked up in onCreate before the listeners are
     * attached.
     */
    private AdapterView.OnItemSelectedListener onSpinnerSel = new AdapterView.OnItemSelectedListener() {
        // Handles any spinner selecting

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            SpinnerInt item = (SpinnerInt) parent.getItemAtPosition(position);
            if (item == null)
                return;
            switch (parent.getId()) {
                case R.id.spPrinter: // could be changed by user selection or dialog initialization
                    // Type value 10 turns off almost every other input and forces the port spinner
                    // onto the entry with value 1.
                    boolean isIP = (item.value == 10);
                    spCodePage.setEnabled(!isIP);
                    spPort.setEnabled(!isIP);
                    spPaperSize.setEnabled(!isIP);
                    etIPaddr.setEnabled(!isIP);
                    etIPport.setEnabled(!isIP);
                    etPaperHeight.setEnabled(!isIP);
                    etPaperWidth.setEnabled(!isIP);
                    etMarginLeft.setEnabled(!isIP);
                    etMarginRight.setEnabled(!isIP);
                    etMarginTop.setEnabled(!isIP);
                    etMarginBottom.setEnabled(!isIP);
                    etLPI.setEnabled(!isIP);
                    etDPI.setEnabled(!isIP);
                    btnTest.setEnabled(!isIP);
                    if (isIP) {
                        for (int i = 0; i < spPort.getCount(); i++)
                            if (((SpinnerInt) spPort.getItemAtPosition(i)).value == 1) {
                                spPort.setSelection(i);
                                break;
                            }
                    }
                    // notify need to update codePage automatically (by spinner selection)
                    data.prnType = item.value;
                    // data.prnType was just set because updateCodePages checks it for
                    // PrinterType.Money before reading the spinner's own selection.
                    updateCodePages();
                    chbHasCutter.setVisibility(item.value == 8 ? View.VISIBLE : View.GONE);
                    // Worked cases: 7 hides LPI and DPI, so the resolution label goes; 6 hides LPI
                    // but shows DPI, so the label comes back; 4 shows both; 5 shows LPI only, so
                    // the label stays visible.
                    int showRes = View.VISIBLE;
                    if (item.value == 6 || item.value == 7 || item.value == 8 || item.value == 9) {
                        tvLPI.setVisibility(View.GONE);
                        etLPI.setVisibility(View.GONE);
                        showRes = View.GONE;
                    } else {
                        tvLPI.setVisibility(View.VISIBLE);
                        etLPI.setVisibility(View.VISIBLE);
                    }
                    if (item.value == 6 || item.value == 8 || item.value == 9 || item.value == 4) {
                        tvDPI.setVisibility(View.VISIBLE);
                        etDPI.setVisibility(View.VISIBLE);
                        showRes = View.VISIBLE;
                    } else {
                        tvDPI.setVisibility(View.GONE);
                        etDPI.setVisibility(View.GONE);
                    }
                    tvRes.setVisibility(showRes);
                    break;
                case R.id.spPort:
                    isIP = (item.value == 1);
                    int val = isIP ? View.VISIBLE : View.GONE;
                    tblIP.setVisibility(val);
                    etIPaddr.setVisibility(val);
                    etIPport.setVisibility(val);
                    // For the Money type, a valid saved communication setup fills the address and
                    // its download port; any exception while loading leaves both fields as they
                    // were.
                    if (item.value == 1 && data.prnType == PrinterType.Money) {
                        try {
                            SetupComm comm = new SetupComm();
                            comm.load();
                            if (comm.isValid()) {
                                etIPaddr.setText(comm.addr);
                                etIPport.setText(Integer.toString(comm.portDnl));
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Value 2 shows the Bluetooth list and its secure checkbox, and the
                    // paired-device list is rebuilt each time this entry is chosen.
                    val = item.value == 2 ? View.VISIBLE : View.GONE;
                    spBT.setVisibility(val);
                    chbBTsecure.setVisibility(val);
                    if (item.value == 2)
                        updateBT();
                    break;
                case R.id.spPaperSize:
                    data.page.size = item.value;
                    // setPageSize fills width and height for the chosen size; the text is written
                    // back only when it differs, so the width and height watchers see an unchanged
                    // value and return early instead of reselecting the spinner again.
                    data.setPageSize(item.value);
                    String s = Double.toString(data.page.width);
                    if (s.equalsIgnoreCase(etPaperWidth.getText().toString()) == false)
                        etPaperWidth.setText(s);
                    s = Double.toString(data.page.height);
                    if (s.equalsIgnoreCase(etPaperHeight.getText().toString()) == false) {
                        etPaperHeight.setText(s);
                        // Keeps the cursor at the end of the rewritten height text.
                        etPaperHeight.setSelection(s.length());
                    }
                    break;
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private View.OnClickListener onBtnClick = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {
                // Handles any button click
                case R.id.btnOK: // verify and save all data
                    // updateData stops at the first invalid field and has already shown the error,
                    // so the dialog stays open.
                    if (!updateData())
                        return;
                    // The dialog is dismissed before saving or notifying; the listener receives
                    // this dialog as its source so it can read the data field.
                    dismiss();
                    if (okListener == null) {
                        data.save(printerGrp, "");
                    } else
                        okListener.onClick(DlgSetupPrint.this, DialogInterface.BUTTON_POSITIVE);
                    break;
                case R.id.btnTest:
                    if (!updateData())
                        return;
                    // Type 0 is the entry always placed first in the printer list, so a test page
                    // is refused until a real type is chosen and the first tab gets focus.
                    if (data.prnType == 0) {
                        GM.ShowError(getContext(), R.string.errSelPrinter);
                        tabHost.setCurrentTab(0);
                        spPrnType.requestFocus();
                    } else
                        CoPrint.printTestPage(getContext(), data);
                    break;
            }
        }
    };

    /**
     * Called after every edit of the width or height field; it stores the parsed value in
     * data.page and reselects the paper-size spinner to the matching standard size or to custom.
     */
    private void onDimensionChanged(EditText editText) {
        if (editText == null)
            return;
        double dimension = 0;
        String s = editText.getText().toString();
        // An empty field counts as 0; a value that fails with '.' is retried with the locale
        // decimal separator swapped for '.', so "21,5" becomes 21.5 when that separator is a
        // comma.
        if (TextUtils.isEmpty(s) == false) {
            try {
                dimension = Double.parseDouble(s);
            } catch (Exception e1) {
                try { // when DecimalSeparator differ from '.'
                    dimension = Double.parseDouble(s.replace(GM.getDecimalSeparator(), '.'));
                } catch (Exception e2) {
                    GM.ShowError(getContext(), e2, R.string.errEnterNumber);
                    return;
                }
            }
        }
        if (editText.getId() == R.id.etPaperWidth) {
            // Returning on an unchanged value ends the loop that would otherwise run when the
            // paper-size handler writes its own numbers into these fields.
            if (dimension == data.page.width)
                return;
            data.page.width = dimension;
        } else {
            if (dimension == data.page.height)
                return;
            data.page.height = dimension;
        }
        // Size 6 is left as it is whatever the dimensions are; any other size starts as 7 and is
        // replaced by the first defPapers entry whose width and height both match exactly.
        if (data.page.size == 6)
            return;
        data.page.size = 7;
        for (PageData pdata : SetupPrint.defPapers) {
            if (pdata.width == data.page.width && pdata.height == data.page.height) {
                data.page.size = pdata.size;
                break;
            }
        }
        // Selecting the spinner entry fires the paper-size handler, which rewrites the fields only
        // if its numbers differ from the text.
        for (int i = 0; i < spPaperSize.getCount(); i++) {
            if (((SpinnerInt) spPaperSize.getItemAtPosition(i)).value == data.page.size) {
                spPaperSize.setSelection(i);
                break;
            }
        }
    }

    /**
     * The first call creates an empty adapter; later calls first copy the current selection into
     * data.BTaddr so the same device is selected again after the list is rebuilt.
     */
    private void updateBT() { // fill select box with bonded devices names and
        // values
        ArrayAdapter adapter = (ArrayAdapter) spBT.getAdapter();
        if (adapter == null) {
            adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, new ArrayList<SpinnerString>());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spBT.setAdapter(adapter);
        } else {
            SpinnerString item = (SpinnerString) spBT.getSelectedItem();
            if (item != null)
                data.BTaddr = item.value;
        }
        adapter.clear();
        // With no Bluetooth adapter the list stays empty, and updateData will then refuse a
        // Bluetooth port.
        BluetoothAdapter myBluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        if (myBluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = myBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    SpinnerString item = new SpinnerString(device.getName(), device.getAddress());
                    adapter.add(item);
                    if (data.BTaddr.equalsIgnoreCase(item.value))
                        spBT.setSelection(adapter.getCount() - 1);
                }
            }
        }
    }

    /**
     * The code page to keep selected comes from data.codePage on the first call and from the
     * spinner's current selection afterwards, so changing printer type keeps the chosen page when
     * the new printer also offers it.
     */
    private void updateCodePages() { // fill select box with set of available codePages to printer
        SpinnerInt item = (SpinnerInt) spPrnType.getSelectedItem();
        if (item == null)
            return;
        int codePage = data.codePage; // remember current
        ArrayAdapter adapter = (ArrayAdapter) spCodePage.getAdapter();
        if (adapter == null) { // first time initialize
            adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, new ArrayList<SpinnerInt>());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spCodePage.setAdapter(adapter);
        } else {
            SpinnerInt selItem = (SpinnerInt) spCodePage.getSelectedItem();
            if (selItem != null)
                codePage = selItem.value; // current selection
        }
        adapter.clear();
        // The Money type gets a single placeholder entry with value 1250 instead of the printer's
        // list.
        if (data.prnType == PrinterType.Money) {
            adapter.add(new SpinnerInt("- -", 1250));
            spCodePage.setSelection(0);
        } else {
            // Known pages get fixed labels and page 0 gets the no-diacritics label; the rest are
            // named by range, e.g. 1252 gives "Windows-1252", 28594 gives "ISO-8859-4" (28594 -
            // 28590) and 437 gives "CP437".
            ArrayList<Integer> list = Printer.getAvailCodePage(item.value);
            for (int i = 0; i < list.size(); i++) {
                int page = list.get(i);
                String name;
                switch (page) {
                    case 0:
                        name = getContext().getString(R.string.labelNoDiacritics);
                        break;
                    case 65001:
                        name = "UTF-8";
                        break;
                    case 20127:
                        name = "US-ASCII";
                        break;
                    case 28591:
                        name = "ISO-8859-1, West European,ISO Latin1";
                        break;
                    case 28592:
                        name = "ISO-8859-2, East European,ISO Latin2";
                        break;
                    case 28595:
                        name = "ISO-8859-5, Cyrillic";
                        break;
                    case 28597:
                        name = "ISO-8859-7, Greek";
                        break;
                    case 28605:
                        name = "ISO-8859-15, ISO Latin9";
                        break;
                    case 950:
                        name = "BIG5";
                        break;
                    case 850:
                        name = "IBM850, West European,MS-DOS Latin 1";
                        break;
                    case 852:
                        name = "IBM852, East European,MS-DOS Latin 2";
                        break;
                    case 855:
                        name = "IBM855, Cyrillic";
                        break;
                    case 869:
                        name = "IBM869, Greek";
                        break;
                    default:
                        if (page < 1250 || page > 1258) {
                            if (page > 28591 && page <= 28605)
                                name = String.format("ISO-8859-%d", page - 28590);
                            else
                                name = String.format("CP%d", page);
                        } else
                            name = String.format("Windows-%d", page);
                        break;
                }
                adapter.add(new SpinnerInt(name, page));
                if (page == codePage)
                    spCodePage.setSelection(i);
            }
        }
    }

    /**
     * Only stores its arguments; the views and the loaded data are set up later in onCreate.
     */
    public DlgSetupPrint(Context context, int printerGrp, DialogInterface.OnClickListener listener) {
        super(context, R.style.NoTitleDialog);
        this.printerGrp = printerGrp;
        okListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setupprint);
        // Without a listener the settings are loaded here and the name panel is hidden; with one,
        // the data is not loaded and the name field shows data.name, and updateData later requires
        // a non-empty name.
        if (okListener == null) {
            data.load(printerGrp, "");
            findViewById(R.id.panelName).setVisibility(View.GONE);
        } else
            (etName = (EditText) findViewById(R.id.etName)).setText(data.name);

        btnTest = (Button) findViewById(R.id.btnTest);
        btnTest.setOnClickListener(onBtnClick);
        findViewById(R.id.btnOK).setOnClickListener(onBtnClick);

        // ======TabSpec======
        Resources res = getContext().getResources();
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabContent = (FrameLayout) findViewById(android.R.id.tabcontent);
        // setup must run before tabs are added because this TabHost is inflated from the layout
        // rather than hosted by a TabActivity; tab 0 holds printer inputs and tab 1 the page
        // inputs, which is what updateData's setCurrentTab calls rely on.
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("")//
                .setContent(R.id.tabPrn)//
                .setIndicator(res.getString(R.string.labelPrinter), res.getDrawable(R.drawable.ic_tab_printer)//
                ));
        tabHost.addTab(tabHost.newTabSpec("")//
                .setContent(R.id.tabPage)//
                .setIndicator(res.getString(R.string.labelPrnPage), res.getDrawable(R.drawable.ic_tab_page)//
                ));
        tabHost.setCurrentTab(0);

        //======SPINNERS======
        spPrnType = (Spinner) findViewById(R.id.spPrinter);
        spCodePage = (Spinner) findViewById(R.id.spCodePage);
        spPort = (Spinner) findViewById(R.id.spPort);
        spBT = (Spinner) findViewById(R.id.spBT);
        spPaperSize = (Spinner) findViewById(R.id.spPaperSize);
        chbHasCutter = (CheckBox) findViewById(R.id.chbHasCutter);
        chbHasCutter.setChecked(data.hasCutter);

        // =====TableLayout=====
        tblIP = (TableLayout) findViewById(R.id.tblIP);
        etIPaddr = (EditText) findViewById(R.id.etIPaddr);
        etIPport = (EditText) findViewById(R.id.etIPport);
        chbBTsecure = (CheckBox) findViewById(R.id.chbBTsecure);

        // ======EditText=====
        tvRes = (TextView) findViewById(R.id.tvResolution);
        tvLPI = (TextView) findViewById(R.id.tvLPI);
        etLPI = (EditText) findViewById(R.id.etLPI);
        etLPI.setText(Integer.toString(data.LPI));
        tvDPI = (TextView) findViewById(R.id.tvDPI);
        etDPI = (EditText) findViewById(R.id.etDPI);
        etDPI.setText(Integer.toString(data.DPI));
        etPaperWidth = (EditText) findViewById(R.id.etPaperWidth);
        etPaperWidth.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                onDimensionChanged(etPaperWidth);
            }
        });
        etPaperHeight = (EditText) findViewById(R.id.etPaperHeight);
        etPaperHeight.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                onDimensionChanged(etPaperHeight);
            }
        });
        etMarginTop = (EditText) findViewById(R.id.etMarginTop);
        etMarginBottom = (EditText) findViewById(R.id.etMarginBottom);
        etMarginLeft = (EditText) findViewById(R.id.etMarginLeft);
        etMarginRight = (EditText) findViewById(R.id.etMarginRight);
        etMarginTop.setText(Double.toString(data.marginTop));
        etMarginBottom.setText(Double.toString(data.marginBottom));
        etMarginLeft.setText(Double.toString(data.marginLeft));
        etMarginRight.setText(Double.toString(data.marginRight));

        // An empty saved address is replaced by a fixed default shown in the field.
        etIPaddr.setText(TextUtils.isEmpty(data.IPaddr) ? "192.168.10.1" : data.IPaddr);
        etIPport.setText(Integer.toString(data.IPport));
        chbBTsecure.setChecked(data.BTsecure);

        //========Add values to SPINNERS========

        // add items to Port spinner
        ArrayList<SpinnerInt> ar = new ArrayList<SpinnerInt>();
        // Port values are 0 file, 1 network and 2 Bluetooth; the Bluetooth entry is offered only
        // when the device has a Bluetooth adapter.
        ar.add(new SpinnerInt(getContext().getString(R.string.labelPrintToFile), 0));
        ar.add(new SpinnerInt(getContext().getString(R.string.labelPrintToIP), 1));
        if (BluetoothAdapter.getDefaultAdapter() != null)
            ar.add(new SpinnerInt("Bluetooth", 2));
        int ind = 0;
        // The empty loop advances ind to the entry matching data.portType; with no match ind
        // equals the list size and is reset to the first entry.
        for (; ind < ar.size() && ar.get(ind).value != data.portType; ind++) ;
        if (ind < 0 || ind >= ar.size())
            ind = 0;
        ArrayAdapter<SpinnerInt> adapter = new ArrayAdapter<SpinnerInt>(getContext(), android.R.layout.simple_spinner_item, ar);// display_layout
        adapter.setNotifyOnChange(false);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// dropdown_layout
        spPort.setAdapter(adapter);
        spPort.setSelection(ind);
        // The listener is attached after setSelection, and the spinner still reports the initial
        // selection once laid out, which runs the port branch of the handler for the loaded value.
        spPort.setOnItemSelectedListener(onSpinnerSel);

        // add items to Printer type spinner
        ArrayList<Integer> apt = new ArrayList<Integer>();
        // Type 0 is always first; group 905 adds seven more types, 906 and 907 each add 7 and 8,
        // and any other group offers only type 0.
        apt.add(0);
        switch (printerGrp) {
            case 905:
                apt.add(1);
                apt.add(2);
                apt.add(3);
                apt.add(4);
                apt.add(6);
                apt.add(5);
                apt.add(10);
                break;
            case 906:
                apt.add(7);
                apt.add(8);
                break;
            case 907:
                apt.add(7);
                apt.add(8);
                break;
        }
        // Starting at -1 makes a saved type that is not in this group's list fall back to the
        // first entry.
        ind = -1;
        ArrayList<SpinnerInt> al = new ArrayList<SpinnerInt>();
        for (Integer i : apt) {
            int pi = i;
            al.add(new SpinnerInt(SetupPrint.getPrnTypName(pi), pi));
            if (pi == data.prnType)
                ind = al.size() - 1;
        }
        if (ind < 0 || ind >= al.size())
            ind = 0;
        ArrayAdapter<SpinnerInt> adapter2 = new ArrayAdapter<SpinnerInt>(getContext(), android.R.layout.simple_spinner_item, al);// display_layout
        adapter2.setNotifyOnChange(false);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// dropdown_layout
        spPrnType.setAdapter(adapter2);
        spPrnType.setSelection(ind);
        spPrnType.setOnItemSelectedListener(onSpinnerSel);

        // add item to page size spinner
        ArrayList<SpinnerInt> alb = new ArrayList<SpinnerInt>();
        ind = 0;
        if (printerGrp == 905) {
            // For group 905 values 0 to 7 are tried; value 3 has no label and is skipped, so the
            // list holds 0, 1, 2, 4, 5, 6 and 7 in that order.
            for (int i = 0; i < 8; i++) {
                String s = null;
                switch (i) {
                    case 4:
                        s = "A4";
                        break;
                    case 5:
                        s = "A5";
                        break;
                    case 1:
                        s = "Letter";
                        break;
                    case 2:
                        s = "Legal";
                        break;
                    case 0:
                        s = "Executive";
                        break;
                    case 6:
                        s = getContext().getString(R.string.labelPaperContinuous);
                        break;
                    case 7:
                        s = getContext().getString(R.string.labelPaperCustom);
                        break;
                    default:
                        s = null;
                        break;
                }
                if (s != null) {
                    alb.add(new SpinnerInt(s, i));
                    if (data.page.size == i)
                        ind = alb.size() - 1;
                }
            }
        } else {
            // Other groups offer only the custom size, value 7.
            alb.add(new SpinnerInt(getContext().getString(R.string.labelPaperCustom), 7));
            if (data.page.size == 7)
                ind = alb.size() - 1;
        }
        if (ind < 0 || ind >= alb.size())
            ind = 0;
        ArrayAdapter<SpinnerInt> adapter3 = new ArrayAdapter<SpinnerInt>(getContext(), android.R.layout.simple_spinner_item, alb);// display_layout
        adapter3.setNotifyOnChange(false);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// dropdown_layout
        spPaperSize.setAdapter(adapter3);
        spPaperSize.setSelection(ind);
        spPaperSize.setOnItemSelectedListener(onSpinnerSel);
    }

    /**
     * Copies widget values into data in a fixed order and returns false at the first invalid field
     * after showing an error and focusing it; fields already copied before the failure stay
     * written in data.
     */
    private boolean updateData() {
        if (etName != null) {
            data.name = etName.getText().toString().trim();
            if (TextUtils.isEmpty(data.name)) {
                GM.ShowError(getContext(), R.string.errEnterName);
                etName.requestFocus();
                return false;
            }
        }
        // A null selection means the spinner has no items.
        SpinnerInt item = (SpinnerInt) spPrnType.getSelectedItem();
        if (item == null) {
            GM.ShowError(getContext(), R.string.errSelPrinter);
            return false;
        }
        data.prnType = item.value;
        data.hasCutter =  chbHasCutter.isChecked();

        item = (SpinnerInt) spCodePage.getSelectedItem();
        if (item == null) {
            GM.ShowError(getContext(), R.string.errSelEncoding);
            return false;
        }
        data.codePage = item.value;
        item = (SpinnerInt) spPort.getSelectedItem();
        if (item == null) {
            GM.ShowError(getContext(), R.string.errSelPrnPort);
            return false;
        }
        data.portType = item.value;
        // Port 0 needs no further fields; Bluetooth requires a selected paired device and network
        // requires a non-empty address and an integer port.
        switch (data.portType) {
            case 2:
                SpinnerString addr = (SpinnerString) spBT.getSelectedItem();
                if (addr == null) {
                    GM.ShowError(getContext(), R.string.errSelBluetooth);
                    spBT.requestFocus();
                    return false;
                }
                data.BTaddr = addr.value;
                data.BTsecure = chbBTsecure.isChecked();
                break;
            case 1:
                data.IPaddr = etIPaddr.getText().toString().trim();
                if (data.IPaddr.length() < 1) {
                    GM.ShowError(getContext(), R.string.errEnterIPaddr);
                    tabHost.setCurrentTab(0);
                    etIPaddr.requestFocus();
                    return false;
                }
                try {
                    data.IPport = Integer.parseInt(etIPport.getText().toString());
                } catch (NumberFormatException e) {
                    GM.ShowError(getContext(), e, R.string.errEnterIPport);
                    tabHost.setCurrentTab(0);
                    etIPport.requestFocus();
                    return false;
                }
                break;
        }
        // LPI and DPI are parsed only while visible, so values hidden by the printer type keep
        // whatever data already held.
        if (etLPI != null && etLPI.getVisibility() == View.VISIBLE) {
            try {
                data.LPI = Integer.parseInt(etLPI.getText().toString());
            } catch (NumberFormatException e) {
                GM.ShowError(getContext(), e, R.string.errEnterNumber);
                tabHost.setCurrentTab(1);
                etLPI.requestFocus();
                return false;
            }
        }
        if (etDPI != null && etDPI.getVisibility() == View.VISIBLE) {
            try {
                data.DPI = Integer.parseInt(etDPI.getText().toString());
            } catch (NumberFormatException e) {
                GM.ShowError(getContext(), e, R.string.errEnterNumber);
                tabHost.setCurrentTab(1);
                etDPI.requestFocus();
                return false;
            }
        }
        // Margins are always parsed, and an empty field fails here because, unlike the width and
        // height watchers, no empty check or separator retry is applied.
        try {
            data.marginTop = Double.parseDouble(etMarginTop.getText().toString());
        } catch (NumberFormatException e) {
            GM.ShowError(getContext(), e, R.string.errEnterNumber);
            tabHost.setCurrentTab(1);
            etMarginTop.requestFocus();
            return false;
        }
        try {
            data.marginBottom = Double.parseDouble(etMarginBottom.getText().toString());
        } catch (NumberFormatException e) {
            GM.ShowError(getContext(), e, R.string.errEnterNumber);
            tabHost.setCurrentTab(1);
            etMarginBottom.requestFocus();
            return false;
        }
        try {
            data.marginLeft = Double.parseDouble(etMarginLeft.getText().toString());
        } catch (NumberFormatException e) {
            GM.ShowError(getContext(), e, R.string.errEnterNumber);
            tabHost.setCurrentTab(1);
            etMarginLeft.requestFocus();
            return false;
        }
        try {
            data.marginRight = Double.parseDouble(etMarginRight.getText().toString());
        } catch (NumberFormatException e) {
            GM.ShowError(getContext(), e, R.string.errEnterNumber);
            tabHost.setCurrentTab(1);
            etMarginRight.requestFocus();
            return false;
        }
        return true;
    }
}
