/*
 * Shows a dialog for printing pick-up labels, with an optional label-printer spinner and a checked
 * list of every row in the PickupDoklad table, all preselected. The constructor loads the printers
 * and documents. onCreate rewires the positive button to onBtnClick so the dialog stays open until
 * a printer and at least one document are chosen. On success, it saves the printer name, dismisses
 * the dialog and passes the printer and checked documents to OKListener.onOK.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

// *****************************************************************************************************
// DlgPrintLabelPick
// *****************************************************************************************************
public class DlgPrintLabelPick extends AlertDialog {

  // -----------------------------------------------------------------------------------------------
  // OKListener
  // ----------------------------------------------------------------------------------------------- 
  //
  public static interface OKListener {
    /**
     * Receives the chosen label printer, which is null when no label printer exists, and the
     * checked documents in list order.
     */
    void onOK( SetupPrint labelPrinter, List<OPickupDoklad> doklady );
  }
  
  // -----------------------------------------------------------------------------------------------
  // Private
  // ----------------------------------------------------------------------------------------------- 
  //
  private OKListener okListener = null;
  private Spinner    spLabelPrinter = null;
  /**
   * Multi-choice list whose items wrap each OPickupDoklad with its document number as the label.
   */
  private ListView   listDoc = null;

  // -----------------------------------------------------------------------------------------------
  // Static 
  // ----------------------------------------------------------------------------------------------- 
  //
  public static String sLabelPrinterName = "";
  //
  private SetupPrint labelPrinter = null;

  // -----------------------------------------------------------------------------------------------
  // Construction 
  // ----------------------------------------------------------------------------------------------- 
  //
  public DlgPrintLabelPick( Context          context, 
                            OKListener       okListener, 
                            OnClickListener  onCancel ) {
    // The cancel listener is attached to the negative button; the positive button is handled in
    // onBtnClick.
    super(context);
    //
    // Save callbacks
    // 
    this.okListener = okListener;
    //
    // Set Title
    // 
    this.setTitle(R.string.msgConfirmPrintLabelPick);
    //
    // Set Close on touch outside
    // 
    this.setCancelable(true);
    //
    // Set Icon
    // 
    this.setIcon(R.drawable.ic_dialog_question);
    //
    // Construct top level layout
    //
    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
    View vwPrintPick = inflater.inflate(R.layout.printlabelpick, null);
    this.setView(vwPrintPick); 
    //
    // Keyboard hidden, layout resized when it shows
    //
    Window wnd = this.getWindow(); 
    int softMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | 
                   WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE ;
    wnd.setSoftInputMode(softMode);
    //
    // Constructbuttons and attach onClick handler
    // 
    this.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.labelYes), new OnClickListener() {
      // The listener must be given for the button to exist, and its empty body is replaced in
      // onCreate so a click does not auto-dismiss the dialog.
      public void onClick(DialogInterface arg0, int arg1) { } });
    this.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.labelNo), onCancel);
    //
    // Construct the Label list
    // 
    ArrayList<SetupPrint> tabLabel = Setup.loadAvailPrinter(906, true);
    //
    // Label board visible
    // 
    if( tabLabel.size() > 1 ) {
      // With two or more printers, the spinner preselects the saved name or falls back to the
      // first printer.
      int labelPrinterIdx = 0;
      for( int ii=0; ii < tabLabel.size(); ii++ ) {
        SetupPrint printer = tabLabel.get(ii);
        if( printer.name.equalsIgnoreCase(sLabelPrinterName) ) {
          labelPrinterIdx = ii;
          break; } }   
      ArrayAdapter<SetupPrint> tabLabelDataAdapter = new ArrayAdapter<SetupPrint>(context, R.layout.rowspinner, tabLabel);
      tabLabelDataAdapter.setNotifyOnChange(false);
      tabLabelDataAdapter.setDropDownViewResource(R.layout.rowspinner);
      spLabelPrinter = (Spinner) vwPrintPick.findViewById(R.id.spLabelPrinter);
      spLabelPrinter.setAdapter(tabLabelDataAdapter);
      if( labelPrinterIdx >= 0 && labelPrinterIdx < tabLabel.size() ) {
        spLabelPrinter.setSelection(labelPrinterIdx);
      }
    }
    else {
      // With zero or one printer, the row is hidden; one printer is used directly, and with none
      // labelPrinter stays null.
      vwPrintPick.findViewById(R.id.rowLabelPrinter).setVisibility(View.GONE);
      if( tabLabel.size() == 1 ) labelPrinter = tabLabel.get(0);
    }
    //
    // Construct the doc list
    // 
    List<SpinnerObject> tab = new ArrayList<SpinnerObject>();
    Cursor cursor = null;
    try {
      // Every stored document is listed. On an empty table, moveToFirst leaves the cursor after
      // the last row, so the loop adds nothing.
      cursor = DBase.db.rawQuery("SELECT * FROM PickupDoklad", null);
      cursor.moveToFirst();
      while( !cursor.isAfterLast() ) { 
        OPickupDoklad order = new OPickupDoklad(cursor);
        tab.add(new SpinnerObject(order.getDocNo(), order));
        cursor.moveToNext(); 
      }
      cursor.close();
    }
    finally {
      // Closes the cursor if the read loop threw before the explicit close.
      try { if( cursor != null && !cursor.isClosed() ) { cursor.close(); } } catch( Exception e ) { } 
    }
    //  
    // Prepare the rows
    // 
    ArrayAdapter<SpinnerObject> adapterDoc = new ArrayAdapter<SpinnerObject>(context, R.layout.rowlistitem_checked, R.id.text, tab);
    listDoc = (ListView) vwPrintPick.findViewById(R.id.listDoc);
    listDoc.setItemsCanFocus(false);
    listDoc.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    // After the adapter is set, every row is checked, so by default all documents are printed.
    listDoc.setAdapter(adapterDoc);
    // 
    // Select all
    // 
    for( int ii=0; ii < listDoc.getCount(); ii++ ) { listDoc.setItemChecked(ii, true); }
  }
  
  /**
   * getButton only works once the dialog is created, so the positive button is rewired here to
   * keep the dialog open on errors.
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
    public void onClick(View v) {
      try {
        if( v == getButton(AlertDialog.BUTTON_POSITIVE) ) {  
          //
          // Button OK test label printer empty
          // 
          // Pres kterou tiskarnu se poted tiskne label order
          // 
          if( spLabelPrinter != null ) {
            // The spinner exists only with two or more printers; otherwise the printer picked in
            // the constructor is used and the saved name is left unchanged.
            labelPrinter = (SetupPrint) spLabelPrinter.getSelectedItem();
            if( labelPrinter == null ) {
              GM.ShowError(getContext(), R.string.errSelPrinter);
              return;
            }
            //
            // Predani vybrane tiskarny
            // 
            sLabelPrinterName = labelPrinter.name;
          }
          //
          // Vybrane doklady
          // 
          List<OPickupDoklad> doklady = new ArrayList<OPickupDoklad>();
          try {
            // The array also holds positions the user unchecked, with false values, so each entry
            // is tested before its document is added.
            SparseBooleanArray checked = listDoc.getCheckedItemPositions();
            for( int ii = 0; ii < checked.size(); ii++ ) {
              if( checked.valueAt(ii) == true ) { 
                SpinnerObject obj = (SpinnerObject) listDoc.getItemAtPosition(checked.keyAt(ii));
                doklady.add((OPickupDoklad) obj.value);
              }
            }
          } 
          catch( Exception e ) { }
          // A failure while collecting selections also ends here, because the list stays empty and
          // the dialog stays open.
          if( doklady.size() == 0 ) {
            GM.ShowError(getContext(), R.string.errSelDoc);
            return;
          }
          //
          // Zaviru dialog
          // 
          if( okListener != null ) setOnDismissListener(null);
          //
          // Potvrzeno
          // 
          DlgPrintLabelPick.this.dismiss();
          if( okListener != null ) okListener.onOK(labelPrinter, doklady);
        }
      }
      catch( Exception e ) {
        GM.ShowError(getContext(), e, "onBtnClick error");
      }
    }
  };
}
