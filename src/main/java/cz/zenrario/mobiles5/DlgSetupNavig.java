/*
 * Lets the user pick a navigation size: one of three presets (18, 26, 44) or "other", with a
 * number field and step buttons. The public navigSize field holds the current choice. The caller's
 * onOk listener is wired straight to the positive button, so it can read that field when OK is
 * pressed. Every typed or stepped value passes through NavigActivity.checkMinMaxSize, and the
 * field is rewritten whenever a value is out of range.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

public class DlgSetupNavig extends AlertDialog 
{
    private RadioButton rbSmall;
    private RadioButton rbMedium;
    private RadioButton rbLarge;
    private RadioButton rbOther;

    private EditText etSize;
    private Button btnSizeDown;
    private Button btnSizeUp;
	/**
	 * Starts at the medium preset; the constructor overwrites it with the caller's value.
	 */
	public int navigSize = 26;

	protected DlgSetupNavig(Context context, int navigSize, DialogInterface.OnClickListener onOk) {
		super(context);
		
		this.navigSize = navigSize;

        setTitle(R.string.titleSetupNavig);
        setIcon(R.drawable.ic_dialog_dialer);

		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View v = inflater.inflate(R.layout.setupnavig, null);
        setView(v);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.labelOk), onOk);
        setButton(DialogInterface.BUTTON_NEGATIVE, (CharSequence)context.getString(R.string.labelCancel), (DialogInterface.OnClickListener)null);

        rbSmall = (RadioButton)v.findViewById(R.id.rbSmall);
        rbSmall.setOnClickListener(onBtnClick);
        rbMedium = (RadioButton)v.findViewById(R.id.rbMedium);
        rbMedium.setOnClickListener(onBtnClick);
        rbLarge = (RadioButton)v.findViewById(R.id.rbLarge);
        rbLarge.setOnClickListener(onBtnClick);
        rbOther = (RadioButton)v.findViewById(R.id.rbOther);
        rbOther.setOnClickListener(onBtnClick);

        etSize = (EditText)v.findViewById(R.id.etSize);
        etSize.addTextChangedListener(onEditSize);
        btnSizeUp = (Button)v.findViewById(R.id.btnSizeDown);
        btnSizeUp.setOnClickListener(onBtnClick);
        btnSizeDown = (Button)v.findViewById(R.id.btnSizeUp);
        btnSizeDown.setOnClickListener(onBtnClick);
        
        // Only the exact preset values check a preset; anything else, e.g. 30, checks "other" and
        // enables the size controls.
        switch (navigSize)
        {
        case 18: rbSmall.setChecked(true); break;
        case 26: rbMedium.setChecked(true); break;
        case 44: rbLarge.setChecked(true); break;
        default: rbOther.setChecked(true); break;
        }
        updateSizeCtrl();
	}
	
	/** PUblikovane handlery
	 * */
	public View.OnClickListener onBtnClick = new View.OnClickListener() {
		public void onClick(View v)
		{
			try
			{
				// A click on "other" matches no case and leaves the size unchanged, but still runs
				// updateSizeCtrl, which enables the manual controls.
				switch(v.getId())
				{
				case R.id.rbSmall: navigSize = 18; break;
				case R.id.rbMedium: navigSize = 26; break;
				case R.id.rbLarge: navigSize = 44; break;
				// Steps change the size by one and are then clamped, so repeated presses stop at
				// the limits.
				case R.id.btnSizeUp: navigSize = NavigActivity.checkMinMaxSize(navigSize + 1); break;
				case R.id.btnSizeDown: navigSize = NavigActivity.checkMinMaxSize(navigSize - 1); break;
				}
				updateSizeCtrl();
			}
			catch (Exception e) { GM.ShowError(getContext(), e, "onBtnClick error"); }
		}
	};

	private void updateSizeCtrl()
	{	
        // setText also fires onEditSize, which parses the number again and clamps it.
        etSize.setText(String.format("%d", navigSize));
        // The field and both step buttons are usable only while "other" is checked.
        etSize.setEnabled(rbOther.isChecked());
        btnSizeDown.setEnabled(rbOther.isChecked());
        btnSizeUp.setEnabled(rbOther.isChecked());
	}
	
    private TextWatcher onEditSize = new TextWatcher() {
    	@Override public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
    	@Override public void onTextChanged(CharSequence s, int start,int before, int count) {}
    	@Override public void afterTextChanged(Editable s)
    	{	// Kontrolovat hodnotu...
    		// Empty text is ignored, so navigSize keeps its last value while the user clears the
    		// field to retype.
    		if(s.length() <= 0) return;
    		try
    		{
    			int val = Integer.parseInt(s.toString());
    			navigSize = NavigActivity.checkMinMaxSize(val);
    			if (val != navigSize)
    			{
    				// Rewriting the text fires this watcher again, but the new text is already the
    				// clamped value, so no further rewrite happens. Text that cannot be parsed,
    				// including a number too large for an int, shows an error instead.
    				s.clear();
    				s.append(String.format("%d", navigSize));
    			}
    		}
    		catch (Exception e) { GM.ShowError(getContext(), e, R.string.errEnterNumber); }
    	}
    };
}
