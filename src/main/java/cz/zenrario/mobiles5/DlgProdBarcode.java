/*
 * Edits an article's barcode. It shows the current main code and a read-only list of alternative
 * codes, and offers a new-code field and an add-to-alternatives checkbox. Callers construct the
 * dialog, call init with the article and a listener, and then show it; onBarCode can replace the
 * new-code text at any time. On OK, the checkbox state is stored under "bc_addToAlt" in the
 * default shared preferences and both values go to the listener. With a listener set, the dialog
 * stays open, so closing it is up to the listener.
 */
package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class DlgProdBarcode extends AlertDialog {
	public interface OKListener { void onOK(String newBC, boolean addToAlt); }
	private OKListener okListener = null;
	private EditText etNewBC;
	private CheckBox chbAddToAlt;
	private EditText etMainBC;
	private ListView listAltBC;
	
	protected DlgProdBarcode(Context context)
	{
		super(context);
		setTitle(R.string.labelBarCode);
		setIcon(R.drawable.ic_dialog_edit);
		
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.prodbarcode, null);

        setView(v);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        etNewBC = (EditText)v.findViewById(R.id.etNewBC);
        chbAddToAlt = (CheckBox)v.findViewById(R.id.chbAddToAlt);
        etMainBC = (EditText)v.findViewById(R.id.etMainBC);
        listAltBC = (ListView)v.findViewById(R.id.listAltBC);
        
		// The checkbox starts from the remembered preference and is unchecked when none is stored.
		chbAddToAlt.setChecked(PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getBoolean("bc_addToAlt", false));

        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.labelOk), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {} });
        // A null listener on the negative button keeps AlertDialog's default, which just closes
        // the dialog.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.labelCancel), (DialogInterface.OnClickListener)null);
	}

	public void init(OArtikl art, OKListener okListener)
	{
		this.okListener = okListener;
		
		// The new-code field starts as a copy of the main code, so pressing OK without typing
		// returns the unchanged code.
		etNewBC.setText(art.BC);
		etMainBC.setText(art.BC);
		
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
		// Each alternative code becomes one row whose "col1" and "col2" keys, code and unit, map
		// to the views col1 and col2.
		for (OArtiklBC altBC : art.arrAltBC)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("col1",altBC.carovyKod);
			map.put("col2",altBC.MJ);
			list.add(map);
		}
		listAltBC.setAdapter(new SimpleAdapter(getContext(),
				list,R.layout.rowlistitem_2colsmall,
				new String[]{"col1","col2"},
				new int[]{R.id.col1,R.id.col2}));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(onBtnClick);
	}
	
	private View.OnClickListener onBtnClick = new View.OnClickListener() {
		public void onClick(View v)
		{
			if (v == getButton(BUTTON_POSITIVE)) {
				// Without a listener, OK only closes the dialog and does not store the checkbox.
				if (okListener == null) dismiss();
				else 
				{
					// commit writes synchronously, so the preference is stored before the listener
					// runs.
					PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit()
						.putBoolean("bc_addToAlt", chbAddToAlt.isChecked()).commit();
					okListener.onOK(etNewBC.getText().toString(), chbAddToAlt.isChecked());
				}
			}
		}
	};
	
	public void onBarCode(String bc)
	{
		etNewBC.setText(bc);
	}
}
