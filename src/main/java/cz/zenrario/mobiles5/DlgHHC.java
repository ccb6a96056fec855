/*
 * Edits an HHC entry held as a SpinnerInt: the name as its text and a color as its value. With
 * existing data the name is shown but locked, so only the color can change; without data the color
 * defaults to title_bkgnd and a new SpinnerInt is created on OK. OK runs updateData, and only if
 * it succeeds does it dismiss and call okListener with BUTTON_POSITIVE; the caller reads the
 * result from the public data field.
 */
package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

public class DlgHHC extends AlertDialog {
    /** The public field with entered data. */
    public SpinnerInt data;

    /* fields */
    private DialogInterface.OnClickListener okListener = null;
    
    private EditText etHHC;
    private Spinner spColor;

    protected DlgHHC(Context context, SpinnerInt data, DialogInterface.OnClickListener okListener) {
    	super(context);

    	this.data = data;
    	this.okListener = okListener;

        /* window properties */
        setTitle(R.string.labelHHC);
        setIcon(R.drawable.ic_dialog_option);

        /* content view */
        View layout = getLayoutInflater().inflate(R.layout.hhc, null);
        setView(layout);

        /* buttons */
        setButton(BUTTON_POSITIVE, context.getString(R.string.labelOk), 
        	new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {}
    		});

        /* edit text */
        etHHC = (EditText) layout.findViewById(R.id.etHHC);
        // The name can be typed only when creating a new entry.
        etHHC.setEnabled(data == null);
        if (data != null)
        	etHHC.setText(data.name);
        
        /* color selector */
        spColor = (Spinner) layout.findViewById(R.id.spColor);
        spColor.setAdapter(new ColorSpinnerAdapter(getContext()));
        // Preselects the spinner entry equal to this color; if none matches, the spinner keeps its
        // default position.
        int seldColor = data != null 
        	? data.value
        	: getContext().getResources().getColor(R.color.title_bkgnd);
        for (int i = 0; i < spColor.getCount(); i++) {
			// Spinner items are Integer color values supplied by ColorSpinnerAdapter.
			if (((Integer) spColor.getItemAtPosition(i)).intValue() == seldColor) {
				spColor.setSelection(i);
				break;
			}
		}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attaching the handler directly to the button keeps the dialog open when validation
        // fails.
        getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(onBtnClick);
    }

    private View.OnClickListener onBtnClick = new View.OnClickListener() {
        public void onClick(View v) {
        	// get the form data
            if (v == getButton(DialogInterface.BUTTON_POSITIVE)
                && updateData()) {
            	dismiss();
                if (okListener != null) 
                	okListener.onClick(DlgHHC.this, DialogInterface.BUTTON_POSITIVE);
            }
        }        
    };

    /**
     * Update data (from the form dialog).  Performs validation on input data, shows
     * error message if data is incorrect.
     * @return true if the data are ok, false if incorrect.
     */
    private boolean updateData() {
    	// For a new entry the SpinnerInt is created here, so the caller must read it from data
    	// rather than keep the null it passed in.
    	if (data == null) 
    		data = new SpinnerInt("", 0);
    	
        data.name = etHHC.getText().toString().trim();
	    if (TextUtils.isEmpty(data.name)) {
	        GM.ShowError(getContext(), R.string.errEnterHHC);
	        return false;
	    }
	    
        Object item = spColor.getSelectedItem();
        // If nothing is selected, the color keeps its previous value.
        if (item != null && item instanceof Integer)
        	data.value = (Integer) item;
	    
	    return true;
    }
}
