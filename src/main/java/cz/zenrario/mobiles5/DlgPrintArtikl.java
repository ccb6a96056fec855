/*
 * Collects a label copy count and seven field flags for printing an article, then passes them to
 * an OKListener. The flags and count sit in static fields, so each new dialog starts from the last
 * confirmed choice. When CoApp.labelArtiklForm is non-empty, the flags come from that template's
 * placeholders and the checkboxes are locked. The count is also kept to multiples of
 * CoApp.labelArtiklFormCnt. The OK button's listener is swapped in onCreate, so a bad number keeps
 * the dialog open.
 */
package cz.zenrario.mobiles5;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class DlgPrintArtikl extends ScannAlertDialog {
	public static interface OKListener {
		void onOK(int copyCount, boolean printCode, boolean printCatalog, boolean printPLU, boolean printZkrat12, boolean printZkrat20, boolean printName, boolean printPrice);
	}
	
	private static final int MAXCOPYCNT = 100; 
	/**
	 * Static and public, so it keeps the last confirmed count across dialog instances; onBtnClick
	 * writes it only on a successful OK.
	 */
	public static int sCopyCnt = 1; 
	
	/**
	 * Static flags keep the last confirmed selection and seed the checkboxes the next time the
	 * dialog is built.
	 */
	private static boolean sPrnCode=false; 
	private static boolean sPrnCatalog=false; 
	private static boolean sPrnPLU=false; 
	private static boolean sPrnZkrat12=false; 
	private static boolean sPrnZkrat20=false; 
	private static boolean sPrnName=false; 
	private static boolean sPrnPrice=false; 
	
	private OKListener okListener = null;
	
	private CheckBox chbPrnCode;
	private CheckBox chbPrnCatalog;
	private CheckBox chbPrnPLU;
	private CheckBox chbPrnZkrat12;
	private CheckBox chbPrnZkrat20;
	private CheckBox chbPrnName;
	private CheckBox chbPrnPrice;
	private EditText etCopyCnt;
	private Button 
		btnCntUp,
		btnCntDown;
	
	protected DlgPrintArtikl(Context ctx, int nRetID, OKListener _okListner) {
		super(ctx);
		okListener = _okListner;
		setTitle(nRetID);
		
		setCancelable(true);
		setIcon(R.drawable.ic_dialog_dialer);
	    
		try
		{
			LayoutInflater in = getLayoutInflater();
			View vw = in.inflate(R.layout.printartikl, null);
			setView(vw);
			getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN | LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			// Placeholder only: onCreate replaces this button's view listener with onBtnClick,
			// which skips AlertDialog's automatic dismiss so OK can be refused.
			setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(R.string.labelOk), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});		
			setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(R.string.labelCancel), (DialogInterface.OnClickListener) null);

			// odvod ze sablony
			if( !TextUtils.isEmpty( CoApp.labelArtiklForm ) ){
				// A flag is set when the template contains the opening of that placeholder; this
				// overrides any remembered selection.
				sPrnName=CoApp.labelArtiklForm.indexOf("{nazev")>=0;
				sPrnCode=CoApp.labelArtiklForm.indexOf("{kod")>=0;
				sPrnCatalog=CoApp.labelArtiklForm.indexOf("{katalog")>=0;
				sPrnPLU=CoApp.labelArtiklForm.indexOf("{PLU")>=0;
				sPrnZkrat12=CoApp.labelArtiklForm.indexOf("{zkratka12")>=0;
				sPrnZkrat20=CoApp.labelArtiklForm.indexOf("{zkratka20")>=0;
				sPrnPrice=CoApp.labelArtiklForm.indexOf("{cena")>=0;
				
				// Rounds the count up to a multiple of labelArtiklFormCnt, e.g. count 4 with 3 per
				// form: 4 % 3 = 1, so add 2, giving 6.
				if( CoApp.labelArtiklFormCnt>1 && ( sCopyCnt % CoApp.labelArtiklFormCnt != 0 )){
					sCopyCnt += (CoApp.labelArtiklFormCnt-sCopyCnt%CoApp.labelArtiklFormCnt);
				}
			}
			
			chbPrnCode = (CheckBox) vw.findViewById(R.id.chbCode);
			chbPrnCode.setChecked(sPrnCode);
			// Checkboxes can be edited only when no template is set, because otherwise the
			// template decides the fields.
			chbPrnCode.setEnabled( TextUtils.isEmpty( CoApp.labelArtiklForm ) );

			chbPrnCatalog = (CheckBox) vw.findViewById(R.id.chbCatalog);
			chbPrnCatalog.setChecked(sPrnCatalog);
			chbPrnCatalog.setEnabled( TextUtils.isEmpty( CoApp.labelArtiklForm ) );

			chbPrnPLU = (CheckBox) vw.findViewById(R.id.chbPLU);
			chbPrnPLU.setChecked(sPrnPLU);
			chbPrnPLU.setEnabled( TextUtils.isEmpty( CoApp.labelArtiklForm ) );

			chbPrnZkrat12 = (CheckBox) vw.findViewById(R.id.chbZkrat12);
			chbPrnZkrat12.setChecked(sPrnZkrat12);
			chbPrnZkrat12.setEnabled( TextUtils.isEmpty( CoApp.labelArtiklForm ) );

			chbPrnZkrat20 = (CheckBox) vw.findViewById(R.id.chbZkrat20);
			chbPrnZkrat20.setChecked(sPrnZkrat20);
			chbPrnZkrat20.setEnabled( TextUtils.isEmpty( CoApp.labelArtiklForm ) );

			chbPrnName = (CheckBox) vw.findViewById(R.id.chbName);
			chbPrnName.setChecked(sPrnName);
			chbPrnName.setEnabled( TextUtils.isEmpty( CoApp.labelArtiklForm ) );

			chbPrnPrice = (CheckBox) vw.findViewById(R.id.chbPrice);
			chbPrnPrice.setChecked(sPrnPrice);
			chbPrnPrice.setEnabled( TextUtils.isEmpty( CoApp.labelArtiklForm ) );

	    	etCopyCnt = (EditText) vw.findViewById(R.id.etCopyCnt);
	    	etCopyCnt.setText( String.format( "%d", sCopyCnt ));
	    	// Clamps typed values to 1..MAXCOPYCNT as the user edits.
	    	etCopyCnt.addTextChangedListener( onEditCopyCnt );
	    	
	    	// HANDLERY    
	    	btnCntUp=(Button)vw.findViewById(R.id.btnCntDown);
	    	btnCntUp.setOnClickListener( onBtnClick );    	
	    	btnCntDown=(Button)vw.findViewById(R.id.btnCntUp);
	    	btnCntDown.setOnClickListener( onBtnClick );    	
		}
		catch(Exception e)
		{ 
			GM.ShowError(ctx, e.toString()); 
		}
	}
	
	public View.OnClickListener onBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Shared handler: the positive button confirms, and the two count buttons are told
				// apart by view id.
				if (v== getButton(DialogInterface.BUTTON_POSITIVE)) {
					sPrnCode = chbPrnCode.isChecked();
					sPrnCatalog = chbPrnCatalog.isChecked();
					sPrnPLU = chbPrnPLU.isChecked();
					sPrnZkrat12 = chbPrnZkrat12.isChecked();
					sPrnZkrat20 = chbPrnZkrat20.isChecked();
					sPrnName = chbPrnName.isChecked();
					sPrnPrice = chbPrnPrice.isChecked();
					try {
						// Empty or non-numeric text throws here; the error is shown and the return
						// keeps the dialog open with nothing saved to the listener.
						sCopyCnt = Integer.parseInt( etCopyCnt.getText().toString() );
					} catch (Exception e1) {
						GM.ShowError( getContext(), e1, R.string.errEnterNumber );
						return;
					}
					
					// When a listener will get the result, the dismiss listener is cleared first
					// so dismissing on OK does not also fire it.
					if( okListener!=null ) setOnDismissListener( null );
					dismiss();
					
					// Called after dismiss, so the callback runs with the dialog already closed.
					if (okListener != null)
						okListener.onOK( sCopyCnt, sPrnCode, sPrnCatalog, sPrnPLU, sPrnZkrat12, sPrnZkrat20, sPrnName, sPrnPrice);					
				} else 
					switch( v.getId() ){
					case R.id.btnCntUp:
					case R.id.btnCntDown:
					    	etCopyCnt.requestFocus();
					    	
					    	// Empty or unparseable text counts as 1 before stepping.
					    	String snum = etCopyCnt.getText().toString();
					    	int num = 1;
					    	if( !TextUtils.isEmpty( snum ) ){
					    		try{
					    			num = Integer.parseInt( snum );
					    		}
					    		catch( Exception e3 ){
					    			num = 1;
					    		}
					    	} 
					    			
				    		if ( v.getId() == R.id.btnCntDown ){
						    	if( !TextUtils.isEmpty( CoApp.labelArtiklForm ) && CoApp.labelArtiklFormCnt!=1 ){
						    		// Steps down to the previous multiple of the form count, e.g.
						    		// with 3: 7 gives n = 1 → 6, and 6 gives n = 3 → 3.
						    		int n = (num % CoApp.labelArtiklFormCnt == 0 ? CoApp.labelArtiklFormCnt : num % CoApp.labelArtiklFormCnt);
							    	num = num - n;
						    	} else
						    		num = num - 1;
				    		} else { // UP
						    	if( !TextUtils.isEmpty( CoApp.labelArtiklForm ) && CoApp.labelArtiklFormCnt!=1 ){
							    	// Steps up to the next multiple, e.g. with 3: 7 gives n = 2 →
							    	// 9, and 6 gives n = 3 → 9.
							    	int n = (num%CoApp.labelArtiklFormCnt == 0 ? CoApp.labelArtiklFormCnt : CoApp.labelArtiklFormCnt - num%CoApp.labelArtiklFormCnt);
							    	num = num + n;
						    	} else
						    		num = num + 1;
				    		}
					    	
					    	// Stepping below 1, e.g. 3 down to 0 with 3 per form, resets to one
					    	// full form (3), or to 1 without a template.
					    	if( num<1 ){
					    		if( !TextUtils.isEmpty( CoApp.labelArtiklForm ) && CoApp.labelArtiklFormCnt>=2 ) num = CoApp.labelArtiklFormCnt; else num = 1;
					    	}
					    	else 
					    		if( num>MAXCOPYCNT ) num = MAXCOPYCNT;
					    	
					    	// Setting the text also runs onEditCopyCnt, which clamps the value
					    	// again.
					    	etCopyCnt.setText( String.format( "%d", num ));
					    	
					    	break;
	    			}
			} catch (Exception e) {
				GM.ShowError( getContext(), e, "onBtnClick error" );
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // getButton returns the button only once the dialog has been created, so the swap cannot
	    // happen in the constructor.
	    getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(onBtnClick);
	}

	private TextWatcher onEditCopyCnt = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			// An empty field is left alone so the user can clear it while typing; OK rejects it
			// later.
			if( s.length() <= 0 ) return;
			try{
				int num = Integer.parseInt( s.toString() );
				
				// Rewriting the Editable calls afterTextChanged again, but the new value is in
				// range, so the repeat stops there.
				if( num < 1 ){
					s.clear();
					s.append( "1" );
				}
				else if( num > MAXCOPYCNT){
					s.clear();
					s.append( String.format( "%d", MAXCOPYCNT) );
				}
				
			} catch (Exception e) {
				// Reached for text that does not parse, such as a lone minus sign or a number too
				// large for an int.
				GM.ShowError(getContext(), e, R.string.errEnterNumber);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}				
	};
}
