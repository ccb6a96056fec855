/*
 * Edits the communication settings: server address, download and upload ports, the read-only HHC
 * code and the device serial. A SetupComm is loaded when the dialog is built and shown in the
 * fields. OK copies the fields back through updateData and saves and closes only when every field
 * is valid; otherwise an error is shown and the dialog stays open.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class DlgSetupComm extends AlertDialog {
    SetupComm data = new SetupComm();
    
	public DlgSetupComm(Context context) {
		super(context);
		
		data.load();

        setTitle(R.string.cmdSetupComm);
        setCancelable(true);
        setIcon(R.drawable.ic_dialog_option);

		// The context must be an Activity; any other context makes this cast throw.
		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View v = inflater.inflate(R.layout.setupcomm, null);
        setView(v);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setButton(DialogInterface.BUTTON_POSITIVE, (CharSequence)context.getString(R.string.labelOk), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {} });		
        
    	etIPaddr = (EditText)v.findViewById(R.id.etIPaddr);
    	etIPportDnl = (EditText)v.findViewById(R.id.etIPportDnl);
    	etIPportUpl = (EditText)v.findViewById(R.id.etIPportUpl);
    	etHHC = (EditText)v.findViewById(R.id.etHHC);
    	tvSerial = (TextView)v.findViewById(R.id.tvSerial);

    	// A null or empty stored address is replaced by a default address in the field.
    	etIPaddr.setText(data.addr != null && data.addr.length() > 0 ? data.addr : "192.168.10.1");
    	etIPportDnl.setText(Integer.toString(data.portDnl));
    	etIPportUpl.setText(Integer.toString(data.portUpl));
    	etHHC.setText(!TextUtils.isEmpty(data.hhcCode) ? data.hhcCode : "");
    	// The HHC code is shown but disabled, and updateData never reads it back, so it is saved
    	// unchanged.
    	etHHC.setEnabled(false);				// Kod HHC nelze menit

    	// A serial is derived only when none is stored; it comes from ANDROID_ID, or from a new
    	// GUID with its dashes removed when ANDROID_ID is null or equals the one rejected value.
    	if (data.serial == null || data.serial.length() < 1)
		{
			Context cntxAp = getContext().getApplicationContext();
			data.serial = Settings.Secure.getString(cntxAp.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (data.serial == null || data.serial.equals("9774d56d682e549c")) // Neplatne ANDROID_ID, vygenerujeme vlastni
			{
				data.serial = GM.newGuid().replace("-", "");	// Nezjistili jsme serial...
				// A result longer than 20 characters is cut to its first 19, e.g. 32 characters
				// become 19; exactly 20 are kept.
				if (data.serial.length() > 20) data.serial = data.serial.substring(0, 19);
			}
		}
    	// The serial is shown here and read back in updateData, so a newly derived serial is saved
    	// only when OK succeeds.
    	tvSerial.setText(data.serial);  
	}

	/** Naplnime objekt daty z formulare
	*/
    private boolean updateData()
    {
    	// Fields are written into data in order and the method stops at the first invalid one, so
    	// earlier values stay in data, but save is not called.
    	data.addr = etIPaddr.getText().toString().trim();
    	if (data.addr.length() < 1) { GM.ShowError(getContext(), R.string.errEnterIPaddr); return false; }
    	
    	// Any int is accepted, with no range check; empty or non-numeric text shows an error
    	// naming the download or upload port.
    	try { data.portDnl = Integer.parseInt(etIPportDnl.getText().toString()); }
    	catch (NumberFormatException e) { GM.ShowError(getContext(), e, String.format("%s (%s)", getContext().getString(R.string.errEnterIPport), getContext().getString(R.string.cmdCommDnl))); return false; }

    	try { data.portUpl = Integer.parseInt(etIPportUpl.getText().toString()); }
    	catch (NumberFormatException e) { GM.ShowError(getContext(), e, String.format("%s (%s)", getContext().getString(R.string.errEnterIPport), getContext().getString(R.string.cmdCommUpl))); return false; }

    	data.serial = tvSerial.getText().toString();
    	return true;
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(onBtnClick);
	}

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

	EditText etDocHist;
	EditText etIPaddr;
	EditText etIPportDnl;
	EditText etIPportUpl;
    EditText etHHC;
    TextView tvSerial;
}
