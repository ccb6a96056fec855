/*
 * Shows a fixed set of pickup document items supplied by the caller and narrows them by a typed or
 * scanned value. Matches are items whose article barcode, alternate barcode or, for serial-scanned
 * items, serial equals the value ignoring case, or whose name contains it. arrAvailData holds the
 * full set; arrData is the list bound to the HeaderList and is cleared and refilled in place,
 * followed by notifyDataSetChanged. Each time the dialog starts, the filter is reset to show all
 * items. The dialog also supplies the cell text and row colour to the list through the two
 * listener interfaces.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class DlgPickupSearch extends AlertDialog implements OnHeaderListGetValueListener, OnHeaderListGetColorListener
{

	private HeaderList list = null;
	private EditText etBC = null;
	/**
	 * Kept as the caller passed it and only read.
	 */
	private ArrayList<OPickupDokladPolozka> arrAvailData;
	/**
	 * This same instance is handed to the list's setData, so it is refilled in place and must not
	 * be replaced.
	 */
	private ArrayList<OPickupDokladPolozka> arrData = new ArrayList<>();

	protected DlgPickupSearch(Context context, ArrayList<OPickupDokladPolozka> availData)
	{
		super(context);

		arrAvailData = availData;

		setTitle(R.string.titlePickup);
		setIcon(R.drawable.ic_action_search);

		// The context must be an Activity or the cast throws.
		LayoutInflater li = ((Activity) context).getLayoutInflater();
		View vw = li.inflate(R.layout.exppickupsearch, null);
		setView(vw);

		// set keyboard listener
		etBC = (EditText) vw.findViewById(R.id.etBC);
		etBC.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Search, Done, Next or a hardware Enter key-down, without Shift, runs the filter;
				// true consumes the action even when the text is empty.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH //
						|| actionId == EditorInfo.IME_ACTION_DONE //
						|| event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER //
						|| actionId == EditorInfo.IME_ACTION_NEXT //
				) //
						&& (event == null || !event.isShiftPressed()))
				{
					String bc = etBC.getText().toString();
					if (!TextUtils.isEmpty(bc)) onBarCode(bc);
					return true;
				}

				return false;
			}
		});

		// setting list
		list = (HeaderList) vw.findViewById(R.id.hdrList);
		list.noSort = true;

		// The display-name id in each mapping is the key onGetValue switches on; these five
		// mappings are also reused in the default layout below.
		ColumnMapping mapProd = new ColumnMapping("", 0, R.string.labelProd);
		ColumnMapping mapBox = new ColumnMapping("", 0, R.string.labelBox);
		ColumnMapping mapSerie = new ColumnMapping("", 0, R.string.labelSerie);
		ColumnMapping mapSkPos = new ColumnMapping("", 0, R.string.labelSkPos);
		ColumnMapping mapQty = new ColumnMapping("", 0, R.string.labelQty);

		list.availColumns.add(new ColumnMapping("", 0, R.string.labelDocNo));
		list.availColumns.add(new ColumnMapping("", 0, R.string.labelOrderNo));
		list.availColumns.add(new ColumnMapping("", 0, R.string.labelCustomer));
		list.availColumns.add(mapProd);
		list.availColumns.add(new ColumnMapping("", 0, R.string.labelCatalog));
		list.availColumns.add(new ColumnMapping("", 0, R.string.labelCode));
		list.availColumns.add(new ColumnMapping("", 0, R.string.labelBC));
		list.availColumns.add(new ColumnMapping("", 0, R.string.labelShort12));
		list.availColumns.add(new ColumnMapping("", 0, R.string.labelShort20));
		list.availColumns.add(mapBox);
		list.availColumns.add(mapSerie);
		list.availColumns.add(mapSkPos);
		list.availColumns.add(mapQty);
		list.availColumns.add(new ColumnMapping("", 0, R.string.labelNote));

		// Product name with serial and storage position on a sub-row, and box with quantity
		// beneath it.
		Column colProd = new Column(mapProd, -2, Gravity.LEFT, 20, 0, new Row[] {
				new Row(
						new Column(mapSerie, 120, Gravity.LEFT, 16, 0), //
						new Column(mapSkPos, -2, Gravity.RIGHT, 16, 0) //
				) });
		list.defaultColumns.add(colProd);
		list.defaultColumns.add(new Column(mapBox, 120, Gravity.RIGHT, 20, 0, new Row[] { //
				new Row(new Column(mapQty, -2, Gravity.RIGHT, 16, 0)) //
				})//
		);

		list.init(this);
		list.setData(arrData);

		// A button with an empty listener just closes the dialog.
		setButton(BUTTON_POSITIVE, context.getString(R.string.labelOk), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// fill list data
		etBC.setText("");
		// Restores the full, unfiltered list on each show and clears the previous search text.
		arrData.clear();

		for(int i = 0; i < arrAvailData.size(); i++) arrData.add(arrAvailData.get(i));
		((HeaderListArrayAdapter) list.getListView().getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Puts the value in the field and selects it so the next scan replaces it. Barcodes and serial
	 * need an exact match ignoring case, while the name needs only to contain the value, e.g.
	 * "abc" matches "ABC Box". An empty value leaves the list empty, unlike onStart.
	 */
	public void onBarCode(String value)
	{
		etBC.setText(value);
		etBC.selectAll();
		arrData.clear();

		if (!TextUtils.isEmpty(value))
		{
			for(int i = 0; i < arrAvailData.size(); i++)
			{
				OPickupDokladPolozka item = arrAvailData.get(i);
				if (value.equalsIgnoreCase(item.artiklBC) //
						|| value.equalsIgnoreCase(item.altBC) //
						|| (item.scanSerial && value.equalsIgnoreCase(item.serie)) //
						|| (item.artiklNazev.toLowerCase().contains(value.toLowerCase())) //
				) arrData.add(item);
			}
		}
		((HeaderListArrayAdapter) list.getListView().getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Returns the row's text for the column's display-name id; ids not listed give "", and the box
	 * text is built only when the box is not empty.
	 */
	@Override
	public String onGetValue(TextView v, Object oRow, ColumnMapping mapping)
	{
		OPickupDokladPolozka row = (OPickupDokladPolozka) oRow;
		String s = "";
		switch (mapping.displayNameId)
		{
			case R.string.labelDocNo:
				s = row.docCisloDokladu;
				break;
			case R.string.labelOrderNo:
				s = row.docPrijatyDoklad;
				break;
			case R.string.labelCustomer:
				s = row.docAdrNazev;
				break;
			case R.string.labelNote:
				s = row.docPoznamka;
				break;
			case R.string.labelBox:
				if (!TextUtils.isEmpty(row.docBox)) s = OPickupDoklad.getBoxDisplayString(row.docBox, row.docBoxPoradi);
				break;
			case R.string.labelProd:
				s = row.artiklNazev;
				break;
			case R.string.labelCatalog:
				s = row.artiklKatalog;
				break;
			case R.string.labelCode:
				s = row.artiklKod;
				break;
			case R.string.labelBC:
				s = row.artiklBC;
				break;
			case R.string.labelShort12:
				s = row.artiklZkrat12;
				break;
			case R.string.labelShort20:
				s = row.artiklZkrat20;
				break;
			case R.string.labelSerie:
				s = row.serie;
				break;
			case R.string.labelSkPos:
				s = row.skPozKod;
				break;
			case R.string.labelQty:
				s = GM.formatQty(row.mnozstvi, 0, 2);
				break;
		}
		return s;
	}

	@Override
	public int onGetColor(Object oRow)
	{
		OPickupDokladPolozka row = (OPickupDokladPolozka) oRow;
		// Items not yet done get CoApp.colorMark; done items get 0.
		return !row.done ? CoApp.colorMark : 0;
	}

}
