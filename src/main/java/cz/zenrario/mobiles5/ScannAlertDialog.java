/*
 * An AlertDialog that, when keyboard scanning is on, gathers characters typed by a keyboard-style
 * scanner and hands the finished code to the owning HeaderActivity on Enter. The first character
 * is offered to normal handling, and buffering starts only if nothing consumed it; later
 * characters go straight to the buffer.
 */
package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;

public class ScannAlertDialog extends AlertDialog {
	private StringBuilder sbKbScan = new StringBuilder();

	public ScannAlertDialog(Context context) {
		super(context);
	}

	@Override
	public boolean  dispatchKeyEvent(KeyEvent event){
		if(!CoApp.useKBScanner) 
			return super.dispatchKeyEvent(event);
		final HeaderActivity ha= HeaderActivity.fromContext(getContext());
		final int kCode = event.getKeyCode();
		// Clear, delete and back keys, and isCaribe mode, always keep default handling.
		if(ha==null || !ha.enableKbScanner || kCode==KeyEvent.KEYCODE_CLEAR || kCode==KeyEvent.KEYCODE_DEL || kCode==KeyEvent.KEYCODE_BACK || HeaderActivity.isCaribe) 
			return super.dispatchKeyEvent(event);
				
		final int a = event.getAction();
		boolean blockDefault = false;
		if(a == KeyEvent.ACTION_DOWN || a== KeyEvent.ACTION_MULTIPLE) {
			if(a== KeyEvent.ACTION_MULTIPLE ) {
				final String message = event.getCharacters();
				if(!TextUtils.isEmpty(message)) {
					blockDefault = true;
					if(sbKbScan.length() > 0 || !super.dispatchKeyEvent(event)) sbKbScan.append(message);
				}
			}
			if(!blockDefault && kCode == KeyEvent.KEYCODE_ENTER){
				if(sbKbScan.length() > 0){
					String barcode = sbKbScan.toString();
					// A code the activity does not accept goes to onBarCode with the scanner
					// switched off first, or beeps if the scanner was already off; the buffer is
					// cleared either way.
					if(!ha.handleScanOK(barcode)) {
						if(ha.isSCANNEREnabled()){
							ha.enableSCANNER(false);
							ha.onBarCode(barcode);
						}else
							ha.beepErr();
					}
					sbKbScan.setLength(0);
					return true;
				}
			}else if(!blockDefault){
				final int pressedKey = event.getUnicodeChar();
				if(pressedKey != 0) {
					blockDefault = true;
					if(sbKbScan.length() > 0 || !super.dispatchKeyEvent(event)) sbKbScan.append((char) pressedKey);
				}
			}
		}
		if(blockDefault) return true;
		return super.dispatchKeyEvent(event);
	}
			
}
