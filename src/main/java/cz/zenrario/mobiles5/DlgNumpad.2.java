package cz.zenrario.mobiles5;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Keypad dialog for one document line (docLine), with tabs for keyboard, weight, detail, sub-lines
 * and other data.
 */
public class DlgNumpad extends Dialog
  implements OnHeaderListGetValueListener, OnHeaderListGetColorListener,
             OnHeaderListUpdateDataListener, View.OnCreateContextMenuListener,
             MenuItem.OnMenuItemClickListener, AdapterView.OnItemClickListener, OnWghListener
{
    private static String decSep;

    private Button btnDecSep = null;
    private TextView labelName = null;
    private TextView labelVATinfo = null;
    private TextView labelStockQtyDescr = null;
    private TextView labelStockQty = null;
    private TextView labelMainMJ = null;
    private TextView labelQty = null;
    private TextView tvQty = null;
    private Spinner spMJ = null;
    private TextView tvPrice = null;
    private TextView tvDetail = null;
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

    /**
     * bEditDetails, bReadOnly, inclWeight and docLine are read in onCreate, so set them before the
     * dialog is first shown. Changing them later does not re-wire listeners or reselect the tab.
     */
    public boolean bEditDetails = false;
    public boolean bReadOnly = false;
    public boolean inclWeight = false;

    public ODokladPolozka docLine = new ODokladPolozka();

    private SetupWghMachine setupWgh = new SetupWghMachine();

    private View.OnClickListener onSelEditClick = new View.OnClickListener() {
        @Override public void onClick(View v) {
            setCurEdit(v);
        }
    };

    private View.OnClickListener onSelTab = new View.OnClickListener() {
        @Override public void onClick(View v) {
            setCurTab(v);
        }
    };

    private boolean showStoreDetails = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Resources res = this.getContext().getResources();

        // Both layouts must contain every id looked up below, because the results are used without
        // null checks.
        if (res.getBoolean(R.bool.isTablet))
            setContentView(R.layout.numpad_tablet);
        else
            setContentView(R.layout.numpad);

        // In read-only mode, editing buttons get a null listener and do nothing. Buttons that
        // close, confirm or refresh always get one, so a read-only dialog can still be left.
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
            // Index 0 maps to btnWgh1, 1 to 8 map to btnWgh2 to btnWgh9, and 9 falls through to
            // btnWgh10. The loop cap of ten matches these ids. With fewer corrections, the
            // remaining buttons keep their layout text and get no listener here.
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

        // The weight clear, escape and enter buttons are wired even in read-only mode.
        findViewById(R.id.btnWghClear).setOnClickListener(onBtnClick);
        findViewById(R.id.btnWghEsc).setOnClickListener(onBtnClick);
        findViewById(R.id.btnWghEnter).setOnClickListener(onBtnClick);

        btnDecSep = (Button)findViewById(R.id.btnDot);
        btnDecSep.setText(decSep);

        labelName = (TextView) findViewById(R.id.tvName);
        // The name label stays clickable in read-only mode.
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
        etWghBrutto.addTextChangedListener(onWghBrutto);
        tvWghKorekce = (TextView) findViewById(R.id.tvWghKorekce);
        btnWghOnOff = (ToggleButton) findViewById(R.id.btnWghOnOff);
        // Both on and off states call runTaskWgh, so it must handle either state.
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

        // The first matching rule picks the starting tab. The weight tab needs inclWeight and a
        // weight unit. The sub-line tab and other tab are only chosen in read-only mode, and the
        // other tab only on non-tablet layouts. Otherwise the keyboard tab is used.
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

        setupWgh.load();

        // A missing key keeps the current value, false. It is loaded last, so everything above in
        // onCreate runs with showStoreDetails still false.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
        showStoreDetails = prefs.getBoolean("det_stored", showStoreDetails);
    }
}
