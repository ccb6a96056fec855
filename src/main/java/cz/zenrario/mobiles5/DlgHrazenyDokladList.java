/*
 * Lets the user pick one payment document from a list supplied by the caller, optionally narrowed
 * by a scanned code, and returns the choice through OKListener after a yes/no question.
 * arrAvailData holds the full set and arrData is the list bound to the HeaderList. onStart refills
 * arrData with everything and onBarCode replaces it with exact matches; both change it in place
 * and then refresh the adapter. When the dialog closes, a HeaderActivity context gets editing
 * re-enabled.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;

public  class DlgHrazenyDokladList extends ScannAlertDialog implements OnHeaderListGetValueListener, AdapterView.OnItemClickListener
{
	/**
	 * Displayed rows; this same object stays bound to the list, so it is only cleared and
	 * refilled.
	 */
	private ArrayList<OHrazenyDoklad> arrData = new ArrayList<OHrazenyDoklad>();
    /**
     * Full set from the caller; it is read here but never changed.
     */
    private ArrayList<OHrazenyDoklad> arrAvailData;
    private OKListener okListener = null;
    private HeaderList list = null;
	protected DlgHrazenyDokladList(Context context, ArrayList<OHrazenyDoklad> arrData, OKListener okListener)
    {
        super(context);
        //-------------------------------------------------------------------
        this.arrAvailData = arrData;
        this.okListener = okListener;
        setOnDismissListener(new OnDismissListener() 
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Runs however the dialog closes, whether by Cancel or after a selection.
                if(context instanceof HeaderActivity)
            		((HeaderActivity)context).enableEDIT(true);
            }
        });
        //-------------------------------------------------------------------
        setTitle(R.string.titlePaymentSel);
        setIcon(R.drawable.ic_action_search);
        //-------------------------------------------------------------------
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // The context must be an Activity, because its layout inflater is obtained through a cast.
        // The layout must contain the HeaderList with id hdrList.
        View view = inflater.inflate(R.layout.doctopaylist, null);
        setView(view);
        //-------------------------------------------------------------------
        list = (HeaderList) view.findViewById(R.id.hdrList);
		list.noSort = true;
        //-------------------------------------------------------------------
        ColumnMapping cmType = new ColumnMapping("", 0, R.string.labelType);
        ColumnMapping cmDocNo = new ColumnMapping("", 0, R.string.labelDocNo);
        ColumnMapping cmVS = new ColumnMapping("", 0, R.string.labelVarSym);
        // The second argument is 3 for the date mappings, 2 for amounts and 0 for text.
        ColumnMapping cmCreate = new ColumnMapping("", 3, R.string.labelDtCreate);
        ColumnMapping cmPay = new ColumnMapping("", 3, R.string.labelDtPay);
        ColumnMapping cmDue = new ColumnMapping("", 3, R.string.labelDtDue);
        ColumnMapping cmTotal = new ColumnMapping("", 2, R.string.labelTotPrice);
        ColumnMapping cmToPay = new ColumnMapping("", 2, R.string.labelToPay);

        // Columns the user can choose; order number, description and note appear only here, not in
        // the default layout.
        list.availColumns.add(cmDocNo);
        list.availColumns.add(new ColumnMapping("", 0, R.string.labelOrderNo));
        list.availColumns.add(cmVS);
        list.availColumns.add(new ColumnMapping("", 0, R.string.labelPopis));
        list.availColumns.add(cmType);
        list.availColumns.add(cmCreate);
        list.availColumns.add(cmDue);
        list.availColumns.add(cmTotal);
        list.availColumns.add(cmToPay);
        list.availColumns.add(new ColumnMapping("", 0, R.string.labelNote));
        //-------------------------------------------------------------------
        list.defaultColumns.add(new Column(cmDocNo, -2, 3,
            18, 0,
            new Row(new Column(cmVS, -2, 3, 16, 0)),
            new Row(new Column(cmType, -2, 3, 12, 0))
        ));
        //-------------------------------------------------------------------
        list.defaultColumns.add(new Column(cmCreate, 100, 5,
            18, 0, new Row(
            new Column(cmDue, 100, 5, 16, 0)),
            new Row(new Column(cmPay, 100, 5, 16, 0))
        ));
        //-------------------------------------------------------------------
        list.defaultColumns.add(new Column(cmTotal, 100, 5,
            18, 0, new Row(
            new Column(cmToPay, 100, 5, 16, 0))
        ));
        //-------------------------------------------------------------------
        list.init(this);
        // Bound while still empty; onStart fills it when the dialog starts.
        list.setData(this.arrData);
        //-------------------------------------------------------------------
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.labelCancel), (DialogInterface.OnClickListener) null);
    }
    //-------------------------------------------------------------------
    @Override
    protected void onStart()
    {
    	super.onStart();
        // Each start drops any earlier barcode filter and lists all available documents again.
        arrData.clear();
        for(int i=0; i < arrAvailData.size(); i++)
        	arrData.add(arrAvailData.get(i));
        ((HeaderListArrayAdapter) list.getListView().getAdapter()).notifyDataSetChanged();
    }
    //-------------------------------------------------------------------
    public void onBarCode(String barCode)
    {
        arrData.clear();
        // An empty or null code leaves the list empty rather than showing everything. A document
        // matches only when the code equals, ignoring case, its document number, order number or
        // variable symbol. Example: "fv001" matches a document numbered "FV001" but not "FV0012".
        if (!TextUtils.isEmpty(barCode))
        {
            for(int i=0; i < arrAvailData.size(); i++)
            {
            	OHrazenyDoklad data = arrAvailData.get(i);
            	if(barCode.equalsIgnoreCase(data.cisloDokladu) 
                || barCode.equalsIgnoreCase(data.prijatyDoklad) 
                || barCode.equalsIgnoreCase(data.variabilniSymbol)) 
            	{
            		arrData.add(data);
            	}
            }
        }
        ((HeaderListArrayAdapter) list.getListView().getAdapter()).notifyDataSetChanged();
    }
    //-------------------------------------------------------------------
	@Override
	public String onGetValue(TextView txt, Object objData, ColumnMapping cm)
	{
		OHrazenyDoklad data = (OHrazenyDoklad)objData;
		// Amounts go through formatQty, dates through formatDate, and the type code becomes a name
		// through CoApp.getDocName; any other column gives an empty string.
		switch(cm.displayNameId)
		{
			case R.string.labelTotPrice:
				return GM.formatQty(data.cenaCelkem);
			case R.string.labelToPay:
				return GM.formatQty(data.zbyvaKUhrade);
			case R.string.labelType:
				return CoApp.getDocName(data.typDokladu);
			case R.string.labelDocNo:
				return data.cisloDokladu;
			case R.string.labelOrderNo:
				return data.prijatyDoklad;
			case R.string.labelVarSym:
				return data.variabilniSymbol;
			case R.string.labelDtCreate:
				return GM.formatDate(data.datumVystaveni);
			case R.string.labelDtDue:
				return GM.formatDate(data.datumSplatnosti);
			case R.string.labelDtPay:
				return GM.formatDate(data.datumUhrady);
			case R.string.labelNote:
				return data.poznamka;
			case R.string.labelPopis:
				return data.nazev;
		}
		return "";
	}
    //-------------------------------------------------------------------
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
    {
        try
        {
            final OHrazenyDoklad selDoc = (OHrazenyDoklad)list.getData(position);
            // The question is the payment message, then the document number and a question mark.
            String s = String.format("%s %s?", getContext().getString(R.string.msgPayDocument), selDoc.cisloDokladu);
            GM.ShowQuestion(getContext(), s,  new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // On yes, this dialog closes first and then the chosen document goes to the
                    // caller.
                    dismiss();
                    okListener.onOK(selDoc);
                }
            }, null);
        }
        catch(Exception e)
        {
            // Any failure while reading the row or building the question is shown as a data read
            // error and is not rethrown.
            GM.ShowError(getContext(), e, R.string.errDataRead);
        }
    }
    //-------------------------------------------------------------------
    public interface  OKListener
    {
        /**
         * Receives the single document the user confirmed.
         */
        void onOK(OHrazenyDoklad selDoc);
    }
   //-------------------------------------------------------------------
}
