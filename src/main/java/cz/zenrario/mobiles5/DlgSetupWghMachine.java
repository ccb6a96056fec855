/*
 * Edits the weighing-machine connection: auto-start flag, IP address, port and weighing period. A
 * SetupWghMachine is loaded when the dialog is built and shown in the fields. OK validates and
 * copies the fields back, then saves and closes; a failed check shows an error and keeps the
 * dialog open. The context must be an Activity, because the layout inflater is taken from it.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

public class DlgSetupWghMachine extends AlertDialog {
    private CheckBox chbAutoStart;
	private EditText etIPaddr;
	private EditText etIPport;
	private EditText etWghPeriod;
    SetupWghMachine data = new SetupWghMachine();
	public DlgSetupWghMachine(Context context) {
		super(context);
		
		data.load();

        setTitle(R.string.cmdSetupWghMachine);
        setCancelable(true);
        setIcon(R.drawable.ic_dialog_option);

		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View v = inflater.inflate(R.layout.setupwghmachine, null);
        setView(v);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setButton(DialogInterface.BUTTON_POSITIVE, (CharSequence)context.getString(R.string.labelOk), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {} });		
        
		chbAutoStart = (CheckBox)v.findViewById(R.id.chbAutoStart);
    	etIPaddr = (EditText)v.findViewById(R.id.etIPaddr);
    	etIPport = (EditText)v.findViewById(R.id.etIPport);
    	etWghPeriod = (EditText)v.findViewById(R.id.etWghPeriod);

    	chbAutoStart.setChecked(data.autoStart);
    	// An empty stored address is replaced by a default address in the field.
    	etIPaddr.setText(TextUtils.isEmpty(data.IPaddr) ? "192.168.10.1" : data.IPaddr);
    	etIPport.setText(Integer.toString(data.IPport));
    	etWghPeriod.setText(String.format("%d", data.wghPeriod));
	}

	/** Naplnime objekt daty z formulare
	*/
    private boolean updateData()
    {
    	// Values are copied field by field; after a failure, earlier fields are already in data
    	// but nothing is saved.
    	data.autoStart = chbAutoStart.isChecked();
    	data.IPaddr = etIPaddr.getText().toString().trim();
    	// An address made only of digits, such as 19216810, is rejected; a dotted address passes
    	// because '.' is not a digit.
    	if (TextUtils.isDigitsOnly(data.IPaddr)) { GM.ShowError(getContext(), R.string.errEnterIPaddr); return false; }
    	
    	// The port and the period accept any int with no range check; non-numeric text shows an
    	// error, and for the period the error names the field.
    	try { data.IPport = Integer.parseInt(etIPport.getText().toString()); }
    	catch (NumberFormatException e) { GM.ShowError(getContext(), e, getContext().getString(R.string.errEnterIPport)); return false; }
    	
    	try { data.wghPeriod = Integer.parseInt(etWghPeriod.getText().toString()); }
    	catch (NumberFormatException e) { GM.ShowError(getContext(), e, String.format("%s (%s)", getContext().getString(R.string.errEnterNumber), getContext().getString(R.string.labelWghPeriod))); return false; }
    	
    	return true;
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(onBtnClick);
	}

	/**
	 * Because this listener replaces the button's default handling, returning without dismiss
	 * keeps the dialog open for correction.
	 */
	private View.OnClickListener onBtnClick = new View.OnClickListener() {
		public void onClick(View v)
		{
			if (v == getButton(BUTTON_POSITIVE))
			{
				if (updateData())
				{
					data.save();
					dismiss();
				}
			}
		}
	};
	
}
