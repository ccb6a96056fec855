/*
 * Shows the printers of one printer group in a two-column list of name and type, loaded from
 * SetupPrint.loadAvailPrinter when the dialog is built. Tapping a row opens a context menu with
 * add, edit and delete. The neutral button also adds a printer. Every change is made in place on
 * arrPrinter and sets bModified. Edits go through DlgSetupPrint, and the edited entry is put back
 * in name order. The list is written through Setup.saveAvailPrinter only when the positive button
 * is pressed after some change.
 */
package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DlgPrinterList extends AlertDialog implements OnHeaderListGetValueListener, AdapterView.OnItemClickListener {
	private HeaderList list;
	private ArrayList<SetupPrint> arrPrinter;
	private int printerGrp = 0;
	
	/**
	 * grpType is also kept as printerGrp for loading, saving and editing; values 905 to 907 pick a
	 * group-specific title, and any other value keeps the generic available-printers title.
	 */
	protected DlgPrinterList(Context context, int grpType) {
		super(context);
		printerGrp = grpType;
		
		int resID = R.string.titleAvailPrn;
		switch (grpType)
		{
			case 905: resID = R.string.cmdSetupPrintDoc; break;
			case 906: resID = R.string.cmdSetupPrintLabel; break;
			case 907: resID = R.string.cmdSetupPrintArtikl; break;
		}
		setTitle(resID);
		setIcon(R.drawable.ic_tab_printer);

		list = new HeaderList(getContext());
		list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
    	list.setPadding(0, GM.spToPx(5, metrics), 0, GM.spToPx(15, metrics));
		setView(list);
		
		ColumnMapping cm1 = new ColumnMapping("", 0, R.string.labelName);
		ColumnMapping cm2 = new ColumnMapping("", 0, R.string.labelType);
		list.availColumns.add(cm1);
		list.availColumns.add(cm2);
		
		list.defaultColumns.add(new Column(cm1, -2, 19, 26, 0));
		list.defaultColumns.add(new Column(cm2, 180, 21, 18, 0));
		
		// Passing this gives the list the dialog, which implements both the cell-value listener
		// and the item-click listener.
		list.init(this);
		arrPrinter = SetupPrint.loadAvailPrinter(grpType, false);
		// The same ArrayList is later changed in place, and each change calls notifyDataSetChanged
		// on the list's adapter to redraw the rows.
		list.setData(arrPrinter);
		
		// These empty listeners only make the buttons exist; onCreate replaces their click
		// handling so that pressing them does not close the dialog automatically.
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.labelOk), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {} });
		setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.mnuAdd), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {} });
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The buttons can be fetched only after super.onCreate has built them.
		getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(onBtnClick);
	    getButton(Dialog.BUTTON_NEUTRAL).setTextColor(Color.BLUE);
		getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(onBtnClick);
	}
	
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A plain tap opens the same context menu as a long press.
		list.getListView().showContextMenuForChild(view);
	}
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		new MenuInflater(getContext()).inflate(R.menu.list, menu);
	}

	private boolean bModified = false;
	@SuppressWarnings("deprecation")
    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId())
        {
        // Add ignores the row; edit and delete check the menu position against the array so a
        // stale position does nothing.
        case R.id.mnuAdd: editPrinter(-1); break;
        case R.id.mnuEdit:
        	if (info.position >= 0 && info.position < arrPrinter.size())
        	{
	        	final int position = info.position;
	        	editPrinter(position);
        	}
        	break;
        case R.id.mnuDelete: 
        	if (info.position >= 0 && info.position < arrPrinter.size())
        	{
	        	int position = info.position;
	        	arrPrinter.remove(position);
	        	// Marks the list dirty so that the positive button saves the removal.
	        	bModified = true;
	    		((HeaderListArrayAdapter) list.getListView().getAdapter()).notifyDataSetChanged();
        	}
        	break;

        default: return super.onContextItemSelected(item);
        }
		return true;
	}
	
	
	/** Ziskame data pro zobrazeni ve sloupci
	*/
	@Override
	public String onGetValue(TextView itemView, Object data, ColumnMapping mapping)
	{
		// Cells are chosen by the column's display-name resource; any other column renders as an
		// empty string.
		String rc = "";
		SetupPrint item = (SetupPrint)data;
		
		switch (mapping.displayNameId)
		{
		case R.string.labelName: rc = item.name; break;
		case R.string.labelType: rc = SetupPrint.getPrnTypName(item.prnType); break;
		}
		return rc;
	}
	
	private View.OnClickListener onBtnClick = new View.OnClickListener() {
		public void onClick(View v)
		{
			if (v == getButton(BUTTON_NEUTRAL)) editPrinter(-1);
			else if (v == getButton(BUTTON_POSITIVE))
			{
				// When nothing changed, the save is skipped, but the dialog still closes.
				if (bModified) Setup.saveAvailPrinter(printerGrp, arrPrinter);
				dismiss();
			}
		}
	};
	
	/**
	 * A position of -1 means a new printer. On confirm, the old entry is removed first and the
	 * edited data is inserted before the first name that compares greater, ignoring case,
	 * otherwise it is appended. Example: [Alpha, Delta] plus "charlie" gives [Alpha, charlie,
	 * Delta]. An equal name lands after its twin, because 0 is not greater than 0.
	 */
	private void editPrinter(int position)
	{
		final int p = position;
		DlgSetupPrint dlg = new DlgSetupPrint(getContext(), printerGrp, 
				new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog,int which) {
					DlgSetupPrint dlg = (DlgSetupPrint)dialog;
					boolean bFind = false;
					if (p >= 0 && p < arrPrinter.size()) arrPrinter.remove(p);	// Pridame na vhodne misto...
					for (int i = 0; i < arrPrinter.size(); i++)
					{
						if (arrPrinter.get(i).name.compareToIgnoreCase(dlg.data.name) > 0)
						{
							arrPrinter.add(i, dlg.data);
							bFind = true;
							break;
						}
					}
					if (!bFind) arrPrinter.add(dlg.data);
					
					bModified = true;
            		((HeaderListArrayAdapter) list.getListView().getAdapter()).notifyDataSetChanged();
			} });
    	// The existing entry is copied into the editor's data before it is shown; a new printer
    	// starts from the editor's own defaults.
    	if (p >= 0 && p < arrPrinter.size()) dlg.data.copyFrom(arrPrinter.get(p));
    	dlg.show();
	}
}
