/*
 * Asks for a number of copies, prefilled with the count last saved in shared preferences under
 * "exp_copycnt" (10 if none). Four step buttons change the count by 1 or 10 and never let it drop
 * below 1. OK accepts only a positive integer, saves it, dismisses the dialog and passes it to
 * OKListener.onOK. The OK button's listener is replaced in onCreate, so invalid input keeps the
 * dialog open.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

public class DlgExpBalCopy extends ScannAlertDialog {
    EditText etCopyCnt = null;
	
    private OKListener okListener = null;
    View.OnClickListener onBtnClick = new View.OnClickListener() {

        public void onClick(View v) {
            try {
                // OK path: validate, save, close, report.
                if (v == getButton(DialogInterface.BUTTON_POSITIVE)) {
                	String s = etCopyCnt.getText().toString();
                	int iCnt = 0;
                	// Empty text leaves iCnt at 0, which the positive check below rejects.
                	if (!TextUtils.isEmpty(s)) {
                    	try {
                    		iCnt = Integer.parseInt(s);
    					} catch (Exception e) {
    						GM.ShowError(getContext(), e, R.string.errEnterNumber);
    						return;
    					}
                	}
            		if (iCnt <= 0) {
						GM.ShowError(getContext(), R.string.errEnterPositiveQty);
						return;
            		}
            		
                	PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                		.edit().putInt("exp_copycnt", iCnt).commit();

                	// With a listener present, the dismiss listener is cleared first so only onOK
                	// reports this close.
                	if (okListener != null) 
                		setOnDismissListener(null);
                	dismiss();
                	if (okListener != null)
                		okListener.onOK(iCnt);
                	
                	return;
                }

            	// Step buttons; any other view adds 0 and only normalises the text.
            	int iCnt;
            	switch (v.getId()) {
				case R.id.btnUp10:
					iCnt = 10;
					break;
				case R.id.btnUp1:
					iCnt = 1;
					break;
				case R.id.btnDown10:
					iCnt = -10;
					break;
				case R.id.btnDown1:
					iCnt = -1;
					break;
				default:
					iCnt = 0;
					break;
				}
            	
            	String s = etCopyCnt.getText().toString();
            	if (!TextUtils.isEmpty(s)) {
            		try {
            			// Text that does not parse is ignored, so the step applies to 0, e.g.
            			// "abc" plus Up10 gives 10.
            			iCnt += Integer.parseInt(s);
    				} catch (Exception e) {
    				}
            	}
            	// Floor of 1, e.g. 5 with Down10 gives -5, which becomes 1.
            	if (iCnt < 1)
            		iCnt = 1;
            	
            	etCopyCnt.setText(String.format("%d", iCnt));
            }
            catch (Exception e) {
            	GM.ShowError(getContext(), e, "onBtnClick error");
            }
        }
    };

    public DlgExpBalCopy(Context context, OKListener okListener) {
    	super(context);
    	
        this.okListener = okListener;
        
        /* vytvori vzhled okna */
        String sTitle = context.getResources().getString(R.string.labelCopyCnt);
        // Upper-cases only the first character of the label.
        setTitle(sTitle.substring(0, 1).toUpperCase() + sTitle.substring(1)); 
        setIcon(R.drawable.ic_dialog_dialer);
        
        // Inflate the layout for this dialog
        View layout = ((Activity) context).getLayoutInflater().inflate(R.layout.expbalduplicate, null);
        setView(layout);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // set text and listeners for the positive and negative buttons
        setButton(BUTTON_POSITIVE, context.getString(R.string.labelOk), 
        	new DialogInterface.OnClickListener() {
    			// This empty handler only makes the button exist; the real handler is attached in
    			// onCreate.
    			public void onClick(DialogInterface dialog, int which) {}
    		});
        setButton(BUTTON_NEGATIVE, context.getString(R.string.labelCancel), (OnClickListener) null);

        etCopyCnt = (EditText) layout.findViewById(R.id.etCopyCnt);
        
        // nastavi default number of copies
        int val = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
    		.getInt("exp_copycnt", 10);
        etCopyCnt.setText(String.format("%d", val));
        
        layout.findViewById(R.id.btnDown10).setOnClickListener(onBtnClick);
        layout.findViewById(R.id.btnDown1).setOnClickListener(onBtnClick);
        layout.findViewById(R.id.btnUp1).setOnClickListener(onBtnClick);
        layout.findViewById(R.id.btnUp10).setOnClickListener(onBtnClick);
    }
    
    /**
     * Attaching the handler directly to the button replaces the dialog's own handler, which would
     * otherwise close the dialog even when validation fails.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // nastavi na dialog (predtim nejde)
        getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(onBtnClick);
    }

    // pouze pro callback
	public interface OKListener {
		/**
		 * Receives the saved count, which is always at least 1.
		 */
		void onOK(int copies);
	};
}
