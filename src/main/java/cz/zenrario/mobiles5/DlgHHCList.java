/*
 * Shows an editable list of named colour entries loaded from Setup and writes them back only when
 * something changed. A tap on a row opens a context menu. Its Add, Edit and Delete items, like the
 * neutral Add button, either call editHHC or remove a row. Every change is made in place in
 * arrHHC, the list handed to the HeaderList, then sets bModified and refreshes the adapter. OK
 * saves, dismisses and notifies the caller's listener, but only when bModified is set.
 */
package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

//-------------------------------------------------------------------
    public class DlgHHCList extends AlertDialog
        implements OnHeaderListGetValueListener, AdapterView.OnItemClickListener
//-------------------------------------------------------------------
{
//-------------------------------------------------------------------
    public ArrayList<SpinnerInt> arrHHC;
    /**
     * Table view that draws arrHHC; it is also the dialog's whole content view.
     */
    private HeaderList list;
    /**
     * Set by any add, edit or delete and never cleared; it decides both whether OK saves and
     * whether okListener is called.
     */
    private boolean bModified = false;
//-------------------------------------------------------------------
    private OnClickListener okListener = null;
//-------------------------------------------------------------------
    protected DlgHHCList(Context context, OnClickListener okListener)
    {
        super(context);
//-------------------------------------------------------------------
        this.okListener = okListener;

        setTitle(R.string.titleAvailHHC);
        setIcon(R.drawable.ic_dialog_option);
//-------------------------------------------------------------------
        list = new HeaderList(getContext());
        list.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        // Bottom padding of 10 sp, converted to pixels with this context's display metrics.
        list.setPadding(0, 0, 0, GM.spToPx(10,getContext().getResources().getDisplayMetrics()));
        setView(list);
//-------------------------------------------------------------------
        ColumnMapping cmHHC = new ColumnMapping("", 0, R.string.labelHHC);
        ColumnMapping cmColor = new ColumnMapping("", 0, R.string.labelColor);

        list.availColumns.add(cmHHC);
        list.availColumns.add(cmColor);
//-------------------------------------------------------------------
        list.defaultColumns.add(new Column(cmHHC, -2, 19, 26, 0));
        list.defaultColumns.add(new Column(cmColor, 200, 5, 26, 0));
//-------------------------------------------------------------------
        list.init(this);

        // Later changes edit this same list in place and only call notifyDataSetChanged; setData
        // is not called again.
        arrHHC =  Setup.loadAvailHHC(getContext());
        list.setData(arrHHC);
//-------------------------------------------------------------------
        setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.labelOk), new DialogInterface.OnClickListener() {
            // Empty placeholder: registering the button here makes it exist, and onCreate attaches
            // the real handler.
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
//-------------------------------------------------------------------
        setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.mnuAdd), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
//-------------------------------------------------------------------
    }
//-------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Buttons exist only after super.onCreate. Setting the view's own click listener replaces
        // AlertDialog's automatic dismiss, so Add keeps the list open and OK closes it only
        // through onBtnClick.
        getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(onBtnClick);
//-------------------------------------------------------------------
        getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.BLUE);
        getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(onBtnClick);
    }
//-------------------------------------------------------------------
    private View.OnClickListener onBtnClick = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
            if(v == getButton(AlertDialog.BUTTON_NEUTRAL))
            {
                // null tells editHHC to create a new entry instead of editing one.
                editHHC(null);
            }
            else if (v == getButton(AlertDialog.BUTTON_POSITIVE))
            {
//-------------------------------------------------------------------
                if(bModified)
                    Setup.saveAvailHHC(arrHHC);
                // The dismiss is requested before the caller is notified.
                dismiss();
//-------------------------------------------------------------------
            	if(bModified && okListener != null)
                    okListener.onClick(DlgHHCList.this, BUTTON_POSITIVE);
            }
        }
    };
//-------------------------------------------------------------------
	public void onItemClick(AdapterView<?> l, View v, int position, long id)
    {
        // A plain tap opens the same context menu that a long press would, built in
        // onCreateContextMenu.
        list.getListView().showContextMenuForChild(v);
    }
//-------------------------------------------------------------------
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = new MenuInflater(getContext());
        inflater.inflate(R.menu.list, menu);
    }
//-------------------------------------------------------------------
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        // Position of the row the menu was opened for; the Add case does not use it.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) 
        {
            case R.id.mnuAdd:
            {
                editHHC(null);
                break;
            }
            case R.id.mnuDelete:
            {
                // Positions outside 0..size-1 are ignored, so nothing is removed and bModified
                // stays as it was.
                if (info.position >=0 && info.position < arrHHC.size()) 
                {
                    arrHHC.remove(info.position);
                    bModified = true;
                    ((HeaderListArrayAdapter) list.getListView().getAdapter()).notifyDataSetChanged();
                }
                break;	
            }
            case R.id.mnuEdit:
            {
                if (info.position >=0 && info.position < arrHHC.size()) 
                    editHHC(arrHHC.get(info.position));
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
//-------------------------------------------------------------------
    @Override
	public String onGetValue(TextView txt, Object objData, ColumnMapping cm)
	{
		SpinnerInt data = (SpinnerInt)objData;
		switch(cm.displayNameId)
		{
            case R.string.labelHHC:
				return data.name;
            case R.string.labelColor:
				// The colour column shows no text; its int value becomes the cell's background
				// colour.
				txt.setBackgroundColor(data.value);
				return "";
		}
        return "";
	}
//-------------------------------------------------------------------
    private void editHHC(final SpinnerInt hhcData)
    {
    	final DlgHHC dlg =  new DlgHHC(getContext(), hhcData, new OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// For a new entry the list stays sorted by name, ignoring case. A matching name
				// only overwrites the colour; otherwise the entry goes before the first larger
				// name. Example: with [Alpha, Gamma] and new "beta", Alpha is smaller and Gamma
				// larger, so beta lands at index 1.
				if(hhcData == null)
				{
					DlgHHC dlgHHC =  (DlgHHC)dialog; 
					boolean bInsert = true; 
					for(int i=0; i < arrHHC.size(); i++)
					{
						SpinnerInt hhc = arrHHC.get(i);
						if(hhc.name.compareToIgnoreCase(dlgHHC.data.name) == 0)
						{
							hhc.value = dlgHHC.data.value;
							bInsert = false; 
							break;
						}
						if(hhc.name.compareToIgnoreCase(dlgHHC.data.name) > 0)
						{
							arrHHC.add(i, dlgHHC.data);
							bInsert = false; 
							break;
						}
					}
					// No equal or larger name was found, which includes an empty list, so the
					// entry is appended.
					if(bInsert)
						arrHHC.add(dlgHHC.data);
				}
				// Reached for new and existing entries alike, so each confirmed edit marks the
				// list changed and redraws it.
				bModified = true;
				((HeaderListArrayAdapter) list.getListView().getAdapter()).notifyDataSetChanged();
			}
		});
		dlg.show();
	}
//-------------------------------------------------------------------
}
