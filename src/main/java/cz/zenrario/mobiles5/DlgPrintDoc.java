/*
 * Builds and runs a print-options dialog with a form-document section (printer, copy count) and a
 * label section (order labels, pack labels with a start number, label printer). The constructor
 * loads the printer lists and hides whatever is unavailable. It also restores the previous choices
 * from static fields and replays the checkbox handler so the dependent controls start enabled or
 * disabled to match. The positive button is rewired in onCreate so that onBtnClick can validate
 * the inputs and keep the dialog open on error. When the inputs are valid, it writes the choices
 * back to the statics, dismisses the dialog and only then calls OKListener.onOK.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

// *****************************************************************************************************
// DlgPrintDoc
// *****************************************************************************************************
public class DlgPrintDoc extends ScannAlertDialog {

  // -----------------------------------------------------------------------------------------------
  // OKListener   
  // -----------------------------------------------------------------------------------------------
  public static interface OKListener {
    /**
     * Receives the confirmed choices; prnLabelPackFrom is zero-based, so a field showing 3 arrives
     * as 2. The printers are whatever the dialog holds and can be null when that section was not
     * used.
     */
    void onOK(
        boolean prnForm, SetupPrint prnFormEx, int prnFormCnt, 
        SetupPrint prnLabel, boolean prnLabelOrder, boolean prnLabelPack, int  prnLabelPackFrom);
  }
  
  // -----------------------------------------------------------------------------------------------
  // Private
  // ----------------------------------------------------------------------------------------------- 
  private   OKListener    okListener = null;

  /**
   * View references are filled only for the sections that are shown, so spinners and pack or copy
   * controls can stay null; handlers null-check the spinners before use.
   */
  private   CheckBox      chbPrnForm;
  private   Spinner       spFormPrinter;    
  private   EditText      etFormCopyCnt;
  private   Button        btnFormCopyDown;
  private   Button        btnFormCopyUp;
  private   CheckBox      chbPrnLabelOrder;
  private   CheckBox      chbPrnLabelPack;
  private   EditText      etPackFrom;
  private   Button        btnPackFromDown;
  private   Button        btnPackFromUp;
  private   Spinner       spLabelPrinter;
  
  /**
   * Upper bound for the copy count, enforced both by the up/down buttons and by the text watcher.
   */
  private   static final int MAXFORMCOPYCNT = 10;  
  
  // -----------------------------------------------------------------------------------------------
  // Static 
  // ----------------------------------------------------------------------------------------------- 
  //
  public static int     sFormCopyCnt = 1;
  /**
   * The saved printer names and flags are static, so they survive between dialog instances in the
   * same process and preselect the last confirmed choices.
   */
  public static String  sFormPrinterName = "";
  public static String  sLabelPrinterName = "";
  public static boolean sPrnForm = true;
  private static boolean sPrnLabelOrder = true;
  private static boolean sPrnLabelPack = true;
 //
  private SetupPrint formPrinter = null;
  /**
   * Set directly when exactly one label printer exists; otherwise taken from the spinner on OK.
   */
  private SetupPrint labelPrinter = null;
  /**
   * Upper bound for the pack-from field; the second constructor passes 0, but there the pack
   * section is hidden.
   */
  private int        maxPackCnt = 0;
  
  // -----------------------------------------------------------------------------------------------
  // Construction 
  // ----------------------------------------------------------------------------------------------- 
  //
  public DlgPrintDoc(Context     context,
                     boolean     formOnly,
                     boolean     prnFormAvail,
                     boolean     prnLabelOrderAvail, 
                     boolean     prnLabelPackAvail,
                     int         maxPackCnt,
                     OKListener  okListener) {
    super(context);
    // The field initializers for onBtnClick and the text watchers have already run at this point,
    // which is why the body below can call onBtnClick.onClick directly.
    this.maxPackCnt = maxPackCnt; 
    //
    // Save callbacks
    // 
    this.okListener = okListener;
    //
    // Set Title
    // 
    this.setTitle(R.string.mnuPrint);
    //
    // Set Close on touch outside
    // 
    this.setCancelable(true);
    //
    // Set Icon
    // 
    this.setIcon(R.drawable.ic_dialog_dialer);
    //
    // Construct top level layout
    //
    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
    // Inflated without a parent because setView attaches it to the dialog.
    View vwPrintDoc = inflater.inflate(R.layout.printdoc, null);
    this.setView(vwPrintDoc); 
    //
    // Keyboard hidden, layout resized when it shows
    //
    Window wnd = this.getWindow(); 
    // Keeps the keyboard closed when the dialog opens and shrinks the layout when it appears, so
    // the count fields stay reachable.
    int softMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | 
                   WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE ;
    wnd.setSoftInputMode(softMode);
    //
    // Construct the Buttons and attach onClick handler
    // 
    this.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.labelOk), new OnClickListener() {
      // A listener is given so the positive button gets created; its empty body is replaced in
      // onCreate so a click does not auto-dismiss the dialog.
      public void onClick(DialogInterface arg0, int arg1) { } });
    // With a null listener the negative button just dismisses the dialog.
    this.setButton(AlertDialog.BUTTON_NEGATIVE, (CharSequence) context.getString(R.string.labelCancel), (OnClickListener) null);
    //
    // Construct the Form board list
    // 
    chbPrnForm = (CheckBox) vwPrintDoc.findViewById(R.id.chbPrnForm);
    // In form-only mode, only printers of type Money are kept. The loop walks backwards so each
    // remove does not shift entries still to be visited.
    ArrayList<SetupPrint> tabForm = Setup.loadAvailPrinter(905, true);
    if( formOnly && tabForm != null ) {
      for( int ii=tabForm.size()-1; ii >= 0; ii-- ) {
        if( tabForm.get(ii).prnType != PrinterType.Money ) tabForm.remove(ii); }}
    // An empty or missing list forces the form section off regardless of the caller's flag, so
    // tabForm is non-empty whenever prnFormAvail is true below.
    if( tabForm == null || tabForm.size() == 0 ) prnFormAvail = false;
    //
    // Construct the Label list
    // 
    ArrayList<SetupPrint> tabLabel = Setup.loadAvailPrinter(906, true);
    // Without label printers, both label options are disabled, which also hides the label printer
    // row later.
    if( tabLabel == null || tabLabel.size() == 0 ) {
      prnLabelOrderAvail = false;
      prnLabelPackAvail = false; 
    }
    //
    // Form Doc
    // 
    if( prnFormAvail ) {
      //
      // Form Doc only - no CheckBox, always printed
      // 
      if( !prnLabelOrderAvail && !prnLabelPackAvail ) {
        // With no label choice to make, the checkbox is hidden but still checked. The OK handler
        // then reads isChecked() as true, so the form is printed.
        sPrnForm = true;
        chbPrnForm.setVisibility(View.GONE);
      }
      //
      // Form printer 
      // 
      if( tabForm.size() != 1 ) {
        // Defaults to the first printer when the saved name matches none; the comparison ignores
        // case.
        int formPrinterIdx = 0;
        for( int ii=0; ii < tabForm.size(); ii++ ) {
          SetupPrint printer = tabForm.get(ii);
          if( printer.name.equalsIgnoreCase(sFormPrinterName) ) {
            formPrinterIdx = ii;
            break; } }   
        ArrayAdapter<SetupPrint> tabFormDataAdapter = new ArrayAdapter<SetupPrint>(context, R.layout.rowspinner, tabForm);
        tabFormDataAdapter.setNotifyOnChange(false);
        tabFormDataAdapter.setDropDownViewResource(R.layout.rowspinner);
        spFormPrinter = (Spinner) vwPrintDoc.findViewById(R.id.spFormPrinter);
        spFormPrinter.setAdapter(tabFormDataAdapter);
        if( formPrinterIdx >= 0 && formPrinterIdx < tabForm.size() ) {
          spFormPrinter.setSelection(formPrinterIdx);
        }
      }
      else {
        vwPrintDoc.findViewById(R.id.rowFormPrinter).setVisibility(View.GONE);
        // A single printer needs no spinner; spFormPrinter stays null, so the OK handler uses this
        // value as is.
        formPrinter = tabForm.get(0);
      }
      //
      // Form Count
      // 
      etFormCopyCnt = (EditText) vwPrintDoc.findViewById(R.id.etFormCopyCnt);
      // Restores the last confirmed copy count.
      etFormCopyCnt.setText(String.format("%d", sFormCopyCnt));
      etFormCopyCnt.addTextChangedListener(onEditFormCopyCnt);
      //
      // Form Doc count buttons
      // 
      btnFormCopyUp = (Button) vwPrintDoc.findViewById(R.id.btnFormCopyDown);
      btnFormCopyUp.setOnClickListener(onBtnClick);
      btnFormCopyDown = (Button) vwPrintDoc.findViewById(R.id.btnFormCopyUp);
      btnFormCopyDown.setOnClickListener(onBtnClick);
      //        
      // Saved Print Option
      // 
      chbPrnForm.setChecked(sPrnForm);
      chbPrnForm.setOnClickListener(onBtnClick);
      // Replays the checkbox handler so the spinner, field and buttons start enabled only if the
      // restored state is checked.
      onBtnClick.onClick(chbPrnForm);
    } else {
      //
      // Form Doc board unvisible
      // 
      chbPrnForm.setVisibility(View.GONE);
      vwPrintDoc.findViewById(R.id.rowFormPrinter).setVisibility(View.GONE);
      vwPrintDoc.findViewById(R.id.rowFormCopyCnt).setVisibility(View.GONE);
    }
    //
    // Label Order
    // 
    chbPrnLabelOrder = (CheckBox) vwPrintDoc.findViewById(R.id.chbPrnLabelOrder);
    if( prnLabelOrderAvail ) {
      //
      // Label Order board visible - set CheckBox checked
      // 
      chbPrnLabelOrder.setChecked(sPrnLabelOrder);
      chbPrnLabelOrder.setOnClickListener(onBtnClick);
      // spLabelPrinter is still null here, so this call changes nothing yet; the spinner's enabled
      // state is set after it is created.
      onBtnClick.onClick(chbPrnLabelOrder);
    } else {
      //
      // Label Order board unvisible
      // 
      chbPrnLabelOrder.setVisibility(View.GONE);
    }
    //
    // Pack
    // 
    chbPrnLabelPack = (CheckBox) vwPrintDoc.findViewById(R.id.chbPrnLabelPack);
    if( prnLabelPackAvail ) {
      //
      // Pack board visible - set CheckBox checked
      // 
      etPackFrom = (EditText) vwPrintDoc.findViewById(R.id.etPackFrom);
      // The pack start always begins at 1 and, unlike the other options, is not restored from a
      // previous run.
      etPackFrom.setText("1");
      etPackFrom.addTextChangedListener(onEditPackFrom);
      btnPackFromUp = (Button) vwPrintDoc.findViewById(R.id.btnPackFromDown);
      btnPackFromUp.setOnClickListener(onBtnClick);
      btnPackFromDown = (Button) vwPrintDoc.findViewById(R.id.btnPackFromUp);
      btnPackFromDown.setOnClickListener(onBtnClick);
      //        
      // Saved Print Option
      // 
      chbPrnLabelPack.setChecked(sPrnLabelPack);
      chbPrnLabelPack.setOnClickListener(onBtnClick);
      // Sets the pack field and its buttons enabled to match the restored checkbox state.
      onBtnClick.onClick(chbPrnLabelPack);
    } else {
      //
      // Label Pack board unvisible
      // 
      chbPrnLabelPack.setVisibility(View.GONE);
      vwPrintDoc.findViewById(R.id.rowPackFrom).setVisibility(View.GONE);
    }
    //
    // Label printer
    // 
    if( prnLabelOrderAvail || prnLabelPackAvail  ) {
      //
      // Label board visible
      // 
      if( tabLabel.size() != 1 ) {
        int labelPrinterIdx = 0;
        for( int ii=0; ii < tabLabel.size(); ii++ ) {
          SetupPrint printer = tabLabel.get(ii);
          if( printer.name.equalsIgnoreCase(sLabelPrinterName) ) {
            labelPrinterIdx = ii;
            break; } }   
        ArrayAdapter<SetupPrint> tabLabelDataAdapter = new ArrayAdapter<SetupPrint>(context, R.layout.rowspinner, tabLabel);
        tabLabelDataAdapter.setNotifyOnChange(false);
        tabLabelDataAdapter.setDropDownViewResource(R.layout.rowspinner);
        spLabelPrinter = (Spinner) vwPrintDoc.findViewById(R.id.spLabelPrinter);
        spLabelPrinter.setAdapter(tabLabelDataAdapter);
        if( labelPrinterIdx >= 0 && labelPrinterIdx < tabLabel.size() ) {
          spLabelPrinter.setSelection(labelPrinterIdx);
        }
        // Mirrors the checkbox handler, which could not reach the spinner earlier: enabled only if
        // some visible label option is checked.
        spLabelPrinter.setEnabled((prnLabelOrderAvail && chbPrnLabelOrder.isChecked()) || (prnLabelPackAvail && chbPrnLabelPack.isChecked()));
      }
      else {
        vwPrintDoc.findViewById(R.id.rowLabelPrinter).setVisibility(View.GONE);
        labelPrinter = tabLabel.get(0);
      }
    } 
    else {
      //
      // Label board unvisible
      // 
      vwPrintDoc.findViewById(R.id.rowLabelPrinter).setVisibility(View.GONE);      
      // Even with the label section hidden, a single label printer is still handed to the
      // listener.
      if( tabLabel != null && tabLabel.size() == 1 ) labelPrinter = tabLabel.get(0);
    }
  }
  
  /**
   * <br/> Dialog offering form printing only
   * @param context
   * @param okListener
   */
  public DlgPrintDoc(Context     context,
                     OKListener  okListener) {

    // Volam konstruktor
    //    
    this(context, false, true, false, false, 0, okListener);
  }

  /**
   * getButton returns the button only after the dialog is created, so the listener swap has to
   * happen here rather than in the constructor.
   */
  protected void onCreate(Bundle savedInstanceState) {
    // 
    super.onCreate(savedInstanceState);
    // 
    // Override button listeners
    // (do not allow dialog to close automatically)
    // 
    this.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(onBtnClick);
  }
  
  // -----------------------------------------------------------------------------------------------
  // onBtnClick 
  // ----------------------------------------------------------------------------------------------- 
  // 
  public View.OnClickListener onBtnClick = new View.OnClickListener() {
    // Handles the OK button, the section checkboxes and the up/down count buttons. It picks the
    // action by view identity for OK and by view id for the rest, so the field that holds a button
    // does not decide its direction.
    public void onClick(View v) {
      try {
        if( v == getButton(AlertDialog.BUTTON_POSITIVE) ) {  
          //
          // Button OK test form printer empty
          // 
          int formCopyCnt = 1;
          boolean prnForm = false;
          //
          // Label Pack only - print form not available
          // 
          if( chbPrnForm.getVisibility() != View.VISIBLE && (chbPrnLabelOrder.getVisibility() == View.VISIBLE || chbPrnLabelPack.getVisibility() == View.VISIBLE) ) {
            prnForm = false;
          }
          else {
            // 
            // Form print option
            //
            prnForm = chbPrnForm.isChecked();
            sPrnForm = prnForm;
            if( prnForm ) {
              //
              // If we have selected printer spinner - check if empty
              // 
              if( spFormPrinter != null ) {
                formPrinter = (SetupPrint) spFormPrinter.getSelectedItem();
                if( formPrinter == null ) {
                  GM.ShowInfo(getContext(), R.string.errSelPrinter);
                  return;
                }
              }
              //
              // Predani vybrane tiskarny
              // 
              if( formPrinter != null ) {
                sFormPrinterName = formPrinter.name;
              }
              //
              // Kontrola kolik ma byt dokladu vytisknuto
              // 
              try { 
                // The watcher keeps the text within 1..10, but empty text still fails to parse and
                // keeps the dialog open with an error.
                sFormCopyCnt = formCopyCnt =  Integer.parseInt(etFormCopyCnt.getText().toString());
              } 
              catch( Exception e ) { 
                GM.ShowError(getContext(), e, R.string.errEnterNumber);
                return;
              }
            }
          }
          //
          // Label order option
          // 
          boolean prnLabelOrder = false;
          if( chbPrnLabelOrder.getVisibility() == View.VISIBLE ) {
            prnLabelOrder = chbPrnLabelOrder.isChecked();
            sPrnLabelOrder = prnLabelOrder;
          }
          boolean prnLabelPack = false;
          int     prnLabelPackFrom = 1;
          if( chbPrnLabelPack.getVisibility() == View.VISIBLE ) {
            prnLabelPack = chbPrnLabelPack.isChecked();
            sPrnLabelPack = prnLabelPack;  
            if( prnLabelPack ) {
              try { 
                // Converts the one-based number shown to a zero-based start for the listener.
                prnLabelPackFrom = Integer.parseInt(etPackFrom.getText().toString()) - 1;
              } 
              catch( Exception e ) { 
                GM.ShowError(getContext(), e, R.string.errEnterNumber);
                return;
              }
            }
          }
          if( prnLabelOrder || prnLabelPack ) {
            //
            // If we have selected printer spinner - check if empty
            // 
            if( spLabelPrinter != null ) {
              labelPrinter = (SetupPrint) spLabelPrinter.getSelectedItem();
              if( labelPrinter == null ) {
                GM.ShowInfo(getContext(), R.string.errSelPrinter);
                return;
              }
            }
            //
            // Predani vybrane tiskarny
            // 
            if( labelPrinter != null ) {
              sLabelPrinterName = labelPrinter.name;
            }
          }
          //
          // Neni vybrano co tisknout
          // 
          if( !prnForm && !prnLabelOrder && !prnLabelPack ) {
            GM.ShowInfo(getContext(), R.string.errNoPrintChoice);
            return;
          }
          //
          // Zaviru dialog
          // 
          if( okListener != null ) setOnDismissListener(null);
          //
          // Potvrzeno
          // 
          DlgPrintDoc.this.dismiss();
          // The listener runs after dismiss, so it can open further UI without this dialog on top.
          if( okListener != null ) okListener.onOK( prnForm, formPrinter, formCopyCnt, labelPrinter, prnLabelOrder, prnLabelPack, prnLabelPackFrom);
        }
        else {
          //
          // Obsluha zaskrtavacich poli a tlacitek poctu
          // 
          switch( v.getId() ) {
            case R.id.chbPrnForm:
              if( spFormPrinter != null ) {
                spFormPrinter.setEnabled(chbPrnForm.isChecked());
              }
              etFormCopyCnt.setEnabled(chbPrnForm.isChecked());
              btnFormCopyDown.setEnabled(chbPrnForm.isChecked());
              btnFormCopyUp.setEnabled(chbPrnForm.isChecked());
              break;
            case R.id.chbPrnLabelOrder:
            case R.id.chbPrnLabelPack:
              if( v.getId() == R.id.chbPrnLabelPack ) {
                etPackFrom.setEnabled(chbPrnLabelPack.isChecked());
                btnPackFromDown.setEnabled(chbPrnLabelPack.isChecked());
                btnPackFromUp.setEnabled(chbPrnLabelPack.isChecked());
              }
              if( spLabelPrinter != null ) {
                // The shared label printer stays enabled while either label option is checked.
                spLabelPrinter.setEnabled(chbPrnLabelPack.isChecked() || chbPrnLabelOrder.isChecked());
              }
              break;
            case R.id.btnFormCopyUp: 
            case R.id.btnFormCopyDown: {
              etFormCopyCnt.requestFocus();
              String text = etFormCopyCnt.getText().toString();
              // Empty or unparsable text counts as 1 before stepping; for example, empty text with
              // down gives 0 and clamps to 1, and 10 with up gives 11 and clamps to 10.
              int cnt = 1;
              if( !TextUtils.isEmpty(text) ) {
                try {
                  cnt = Integer.parseInt(text); } 
                catch( Exception e ) { 
                  cnt = 1;
                }
              }
              if( v.getId() == R.id.btnFormCopyDown ) cnt--;
              else cnt++;
              if( cnt < 1 ) cnt = 1;
              else if( cnt > MAXFORMCOPYCNT ) cnt = MAXFORMCOPYCNT;
              etFormCopyCnt.setText(String.format("%d", cnt));
              break; }
            case R.id.btnPackFromUp: 
            case R.id.btnPackFromDown: {
              etPackFrom.requestFocus();
              String text = etPackFrom.getText().toString();
              int cnt = 1;
              if( !TextUtils.isEmpty(text) ) {
                try {
                  cnt = Integer.parseInt(text); } 
                catch( Exception e ) { 
                  cnt = 1;
                }
              }
              if( v.getId() == R.id.btnPackFromDown ) cnt--;
              else cnt++;
              if( cnt < 1 ) cnt = 1;
              else if( cnt > maxPackCnt ) cnt = maxPackCnt;
              etPackFrom.setText(String.format("%d", cnt));
              break; }
            }      
          }
        }
        catch( Exception e ) {
          GM.ShowError(getContext(), e, "onBtnClick error");
        }
      }
    };
   
    // ---- FormCopyCnt ----
    // 
    private TextWatcher onEditFormCopyCnt = new TextWatcher() {
      // Clamps typed values into 1..MAXFORMCOPYCNT, so typing 25 becomes 10 and 0 becomes 1.
      // Rewriting the Editable fires this method again, which then stops because the new value is
      // in range.
      public void afterTextChanged(Editable s) {
        // Empty text is left alone so the user can clear the field and type a new number.
        if( s.length() <= 0 ) return;
        try {
          int value = Integer.parseInt(s.toString());
          if( value < 1 ) { s.clear(); s.append("1"); }
          else if( value > MAXFORMCOPYCNT ) { s.clear(); s.append(String.format("%d", MAXFORMCOPYCNT)); } 
          }
        catch( Exception e ) { GM.ShowError(getContext(), e, R.string.errEnterNumber); }
        }
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      public void onTextChanged(CharSequence s, int start, int before, int count) { }
    }; 

    // ---- PackFrom ----
    // 
    private TextWatcher onEditPackFrom = new TextWatcher() {
      // Same clamping as the copy count but between 1 and maxPackCnt; text too long for an int
      // fails to parse and shows an error.
      public void afterTextChanged(Editable s) {
        if( s.length() <= 0 ) return;
        try {
          int value = Integer.parseInt(s.toString());
          if( value < 1 ) { s.clear(); s.append("1"); }
          else if( value > maxPackCnt ) { s.clear(); s.append(String.format("%d", maxPackCnt)); } 
          }
        catch( Exception e ) { GM.ShowError(getContext(), e, R.string.errEnterNumber); }
        }
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      public void onTextChanged(CharSequence s, int start, int before, int count) { }
    };         
}
