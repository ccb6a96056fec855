/*
 * Base activity for scanner-driven screens: it builds a title bar with an optional OK button and
 * gathers barcodes from three sources, which are keyboard key events, device broadcast intents and
 * activity results. Each scanned code first goes to handleScanOK, which may confirm the topmost
 * registered dialog or call onOK. Codes it does not consume go to the subclass hook onBarCode, or
 * produce an error beep. The flags scannerEnabled, editEnabled and dlgNOEDITSCANShowing, together
 * with the arrDlgScanOK stack, decide which of these happens. The first setContent call must come
 * before any other setContentView, because it requests window features.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses react to scans by overriding onBarCode and to confirmation by overriding onOK and
 * onCancel.
 */
public abstract class HeaderActivity extends Activity {

	/**
	 * One tone generator is created at class load and shared by all instances; beepErr plays on it
	 * at volume 100 on the notification stream.
	 */
	static protected ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
	
	/**
	 * isHoneywellOld and isHoneywellNew use the same brand test with opposite model tests, so at
	 * most one is true; for example, a model of "CT40" lowercases to contain "ct40" and counts as
	 * new.
	 */
	static final boolean isHoneywellOld 
		= (Build.BRAND.toLowerCase().startsWith("honeywell") || Build.MANUFACTURER.toLowerCase().startsWith("honeywell")) 
			&& !Build.MODEL.toLowerCase().contains("75e")
			&& !Build.MODEL.toLowerCase().contains("ct40")
			&& !Build.MODEL.toLowerCase().contains("eda");

	static final boolean isHoneywellNew 
		= (Build.BRAND.toLowerCase().startsWith("honeywell") || Build.MANUFACTURER.toLowerCase().startsWith("honeywell")) 
			&& (Build.MODEL.toLowerCase().contains("75e")
				|| Build.MODEL.toLowerCase().contains("ct40")
				|| Build.MODEL.toLowerCase().contains("eda"));
	
	/**
	 * The manufacturer prefix "zebra" also sets this flag; isMotorola is the fallback branch of
	 * the receiver chain in onResume.
	 */
	static final boolean isMotorola 
		= Build.BRAND.toLowerCase().startsWith("motorola") 
			|| Build.MANUFACTURER.toLowerCase().startsWith("motorola") 
			|| Build.MANUFACTURER.toLowerCase().startsWith("zebra");
	
	static final boolean isOpticon 
		= Build.BRAND.toLowerCase().startsWith("opticon") 
			|| Build.MANUFACTURER.toLowerCase().startsWith("opticon");
	
	static final boolean isCaribe = Build.BRAND.toLowerCase().startsWith("alps");

	/**
	 * These device flags can overlap; a brand prefix "qcom" or a model containing "ea6" is enough
	 * here. In onResume the order of precedence is isHoneywellNew, isPointMobile, isUrovo,
	 * isUnitech, isCaribe, isJB, and then the rest.
	 */
	static final boolean isUnitech 
		= ( Build.BRAND.toLowerCase().startsWith("unitech")
				|| Build.BRAND.toLowerCase().startsWith("qcom")
				|| Build.MODEL.toLowerCase().contains("ea6"));

	static final boolean isPointMobile 
		= Build.BRAND.toLowerCase().startsWith("pointmobile")
		|| Build.MANUFACTURER.toLowerCase().startsWith("pointmobile");
	
	static final boolean isUrovo 
		= Build.BRAND.toLowerCase().startsWith("urovo")
		|| Build.MANUFACTURER.toLowerCase().startsWith("urovo")
		|| Build.MANUFACTURER.toLowerCase().startsWith("ubx");
	
	static final boolean isJB = (Build.BRAND.equalsIgnoreCase("JB") || Build.MANUFACTURER.equalsIgnoreCase("JB"));
	

	protected boolean bReadOnly = false;
	protected boolean bModified = false;
	/**
	 * enableEDIT sets both of these flags, while enableSCANNER changes only scannerEnabled.
	 */
	private boolean editEnabled = true;
	private boolean scannerEnabled = true;
	/**
	 * While this is true, isSCANNEREnabled reports false; in this class only
	 * enableEDITSCANOnDismiss and ClearDissmissOnDialogScanOK reset it.
	 */
	protected boolean dlgNOEDITSCANShowing = false;
	/**
	 * This listener restores both flags and pops the dialog from arrDlgScanOK, so ShowDialogScanOK
	 * installs it without wrapping.
	 */
	protected DialogInterface.OnDismissListener enableEDITSCANOnDismiss = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			enableSCANNER(true); //scanner
			enableEDIT(true); //focus
			dlgNOEDITSCANShowing = false;
			RemoveDialogScanOK(dialog);
		}
	};
	
	/**
	 * Stays true until the first setContent finishes; window features can only be requested before
	 * content is first set.
	 */
	boolean firstCall = true;
	private boolean customTitleSupported = false;
	/**
	 * True only while onOK runs because of a scan, so an overriding onOK can tell a scan from a
	 * button press.
	 */
	protected boolean okFromScan = false;
	
	/**
	 * Stack of dialogs that a scanned OK code may confirm; a scan always targets the last element.
	 */
	private List<DialogInterface> arrDlgScanOK = new ArrayList<DialogInterface>();
	private BroadcastReceiver scannerReceiver = null;

	protected void beepErr() {
		 tg.startTone(55, 100);
	}
	protected boolean isEDITEnabled() {
		return editEnabled;
	}
	protected void enableEDIT(boolean state) {
		editEnabled = state;
		scannerEnabled = state;
	}
	protected void enableSCANNER(boolean state) {
		scannerEnabled = state;
	}
	/**
	 * A scan is accepted only if the window has focus, unless isHoneywellOld holds or the activity
	 * is one of the listed subclasses.
	 */
	protected boolean isSCANNEREnabled() {
		return scannerEnabled 
				&& !dlgNOEDITSCANShowing 
				&& (getWindow().getDecorView().hasWindowFocus() 
						|| isHoneywellOld 
						|| this instanceof ActProdSel 
						|| this instanceof ActExpPickup
						|| this instanceof ActExpPickupList
						|| this instanceof ActExecKontrolaList
						|| this instanceof ActExecOrderList);
	}
	
	protected void ShowDialogScanOK(AlertDialog dlg) {
		ShowDialogScanOK(dlg, null);
	}
	protected void ShowDialogScanOK(AlertDialog dlg, DialogInterface.OnDismissListener onDismissListener) {
		ShowDialogScanOK(dlg, onDismissListener, true);
	}
	
	/**
	 * The dialog is pushed onto arrDlgScanOK only when CoApp.scanOKcarovyKod is non-empty or the
	 * dialog takes a password; otherwise only the caller's listener is attached, if one is given.
	 */
	protected void ShowDialogScanOK(
			AlertDialog dlg, 
			final DialogInterface.OnDismissListener onDismissListener, 
			boolean bEnableEDITSCANOnDismiss) 
	{
		if (dlg == null) return;
		// The shorter overloads pass true here, so they block scanning until the flag is reset.
		if (bEnableEDITSCANOnDismiss) dlgNOEDITSCANShowing = true;
		
		final AlertDialog dialog = dlg;
		
		if (!dialog.isShowing())
			dialog.show();
		
		if ( TextUtils.isEmpty(CoApp.scanOKcarovyKod) && 
				!(dialog instanceof DlgConfirmQuestion) && 
				!(dialog instanceof DlgCancelOnline) ) 
		{
			if (onDismissListener != null)
				dialog.setOnDismissListener(onDismissListener);
		}
		else {
			arrDlgScanOK.add(dialog);
			
			// The identity check avoids wrapping enableEDITSCANOnDismiss, which removes the dialog
			// itself; any other listener is wrapped so that the removal runs before it.
			if (onDismissListener == enableEDITSCANOnDismiss)
			{
				dialog.setOnDismissListener(onDismissListener);
			}
			else dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dlg) {
					RemoveDialogScanOK(dlg);
					if (onDismissListener != null) onDismissListener.onDismiss(dlg);
				}
			});
			
			Window w = dialog.getWindow();
			// setFlags(0, mask) clears only this bit, and only when it is set.
			if (w != null && (w.getAttributes().flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM) != 0)
				w.setFlags(0, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			
			// The scanner is re-enabled so that the next scan can confirm this dialog, even if an
			// earlier scan had disabled it.
			enableSCANNER(true); //scanner
		}
	}
	
	/**
	 * A null argument pops the newest entry. When the activity window itself has focus, no
	 * registered dialog is in front of it, so any entries left over are dropped.
	 */
	protected void RemoveDialogScanOK(DialogInterface dlg) {
		if (arrDlgScanOK.size() > 0)
			if (dlg == null) 
				arrDlgScanOK.remove( arrDlgScanOK.size()-1 );
			else 
				arrDlgScanOK.remove(dlg);
		
		if (getWindow().getDecorView().hasWindowFocus())	
			 if (arrDlgScanOK.size() > 0) arrDlgScanOK.clear();
	}
	
	/**
	 * Detaching the listener means a later dismiss runs none of the scan bookkeeping.
	 */
	protected void ClearDissmissOnDialogScanOK(DialogInterface dlg) {
		RemoveDialogScanOK(dlg);
		if (dlg instanceof AlertDialog)
			((AlertDialog) dlg).setOnDismissListener(null);
		dlgNOEDITSCANShowing = false;
	}
	
	/**
	 * Returns true when the code was consumed. If scanning is off or the code is not an OK code,
	 * the method continues only after a system password has been typed into the topmost showing
	 * password dialog. For example, a password scan with an empty stack returns false, and the
	 * caller then treats it as a barcode.
	 */
	protected boolean handleScanOK(String barCode) {
		if (!scannerEnabled || !CoApp.isScannedOK(barCode)) 
		{
			// a scanned system password is filled into the topmost dialog, which is then confirmed below
			boolean bPwdSet = false;
			if (arrDlgScanOK.size() > 0 && CoApp.isScannedSysPwd(barCode)) 
			{
				AlertDialog dialog = (AlertDialog) arrDlgScanOK.get(arrDlgScanOK.size() - 1);
				if (dialog.isShowing()) 
				{
					if (dialog instanceof DlgConfirmQuestion) 
					{
						DlgConfirmQuestion dlg = (DlgConfirmQuestion) dialog;
						if (dlg != null && dlg.etPwd != null) {
							dlg.etPwd.setText(barCode);
							bPwdSet = true;
						}
					}
					else if (dialog instanceof DlgCancelOnline) 
					{
						DlgCancelOnline dlg = (DlgCancelOnline) dialog;
						if (dlg.etPwd != null) {
							dlg.etPwd.setText(barCode);
							bPwdSet = true;
						}
					}
				}
			}
			if (!bPwdSet) return false;
		}
		
		enableSCANNER(false); 
		
		if (arrDlgScanOK.size() > 0) 
		{
			AlertDialog dialog = (AlertDialog) arrDlgScanOK.get(arrDlgScanOK.size() - 1);
			if (dialog.isShowing()) 
			{
				// The button is looked up in order: positive, then neutral, then a layout button
				// with the id btnOK.
				Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				if (btn == null) btn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				if (btn == null) btn = (Button) dialog.findViewById(R.id.btnOK);
				
				if (btn != null) {
					btn.performClick();
					return true;
				}
			}
		}
		else if (hasOK && getWindow().getDecorView().hasWindowFocus() && !(this instanceof ActDocumentHdr)) {
			okFromScan = true;
			onOK();
			okFromScan = false;
			return true;
		}

		// Reached when the top dialog is hidden or has no button, or when no branch applies; the
		// false result lets the caller handle the code.
		enableSCANNER(true); 
		return false;		
	}

	/**
	 * Unlike the one-argument form, this one ignores scannerEnabled and the dialog stack and
	 * clicks the button it is given.
	 */
	protected boolean handleScanOK(String barCode, Button btn) {
		boolean bHandled = false;
		if (btn != null && CoApp.isScannedOK(barCode) && getWindow().getDecorView().hasWindowFocus()) {
			bHandled = true;
			enableSCANNER(false); 
			btn.performClick();
		}
		return bHandled;		
	}

	/**
	 * Buffers characters from a keyboard scanner until Enter arrives.
	 */
	private StringBuilder sbKbScan = new StringBuilder();
	protected boolean hasOK = false;
	
	/**
	 * Key events are buffered only when both this field and CoApp.useKBScanner are true.
	 */
	public boolean enableKbScanner = false;
	
	public boolean isScanData() { 
		return sbKbScan.length() > 0;
	}
	
	/**
	 * For example, key-down events for "1", "2" and "3" followed by Enter deliver "123" and clear
	 * the buffer. Consumed events skip super, so focused text fields never see scanned characters.
	 * Key-up events, and Enter with an empty buffer, go through to super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ( ! CoApp.useKBScanner ) return super.dispatchKeyEvent(event);
		boolean b = false;
		
		// Despite its name, this variable holds the event action, not the key code.
		int keyCode = event.getAction();
		if (enableKbScanner && (keyCode == KeyEvent.ACTION_DOWN || keyCode == KeyEvent.ACTION_MULTIPLE)) 
		{
			if (keyCode == KeyEvent.ACTION_MULTIPLE) { 
				String characters = event.getCharacters();
				if (!TextUtils.isEmpty(characters)) {
					sbKbScan.append( characters );
					b = true;
				}
			}
			
			if (!b) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					if (sbKbScan.length() > 0) {
						b = true;
						String keyScan = sbKbScan.toString();
						if (!handleScanOK(keyScan)) {
							if (isSCANNEREnabled()) {
								enableSCANNER(false);
								onBarCode(keyScan);
							} else beepErr();
						}
						sbKbScan.setLength(0); //clear
					}
				}
				else {
					int ch = event.getUnicodeChar();
					if (ch != 0) {
						sbKbScan.append( (char) ch );
						b = true;
					}
				}
			}
		}
		
		if (!b)
			b = super.dispatchKeyEvent(event);
		
		return b;
	}
	
	@Override
	protected void onResume()
	{
		// The receiver is created once and reused. It is registered on every resume and
		// unregistered in onPause.
		if (isMotorola || isOpticon || isCaribe || isUnitech || isPointMobile || isUrovo || isHoneywellNew || isJB) {
			if (scannerReceiver == null) 
				scannerReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// After the first broadcast arrives, keyboard buffering in
						// dispatchKeyEvent stays off.
						CoApp.useKBScanner = false;
						
						try {
							String barCode;
							// The decoder is chosen in the same precedence order as the intent
							// filter below.
							if (isHoneywellNew) 
								barCode = ScannerHoneywell.d75eEndScan(intent);
							else if (isPointMobile)
								barCode = ScannerPointMobile.endScan(intent);
							else if (isUrovo)
								barCode = ScannerUrovo.endScan(intent);
							else if (isUnitech)
								barCode = ScannerUnitech.endScan(intent);
							else if (isCaribe)
								barCode = ScannerCARIBE.endScan(intent);
							else if (isJB) 
								barCode = intent.getStringExtra("data");
							else barCode = ScannerMotorola.endScan(intent);
						
							if (!handleScanOK(barCode)) {
								// Unlike the keyboard path, this one rejects an empty barcode with
								// a beep.
								if (isSCANNEREnabled() && !TextUtils.isEmpty(barCode)) {
									enableSCANNER(false);
									onBarCode(barCode);
								} else beepErr();
							}
						} catch (Exception ex) {
							GM.ShowError(HeaderActivity.this, ex, "Scanner processing error!");
						}
					}
			}; 
			
			IntentFilter filter = new IntentFilter();
			if (isHoneywellNew) {
				filter.addAction("com.honeywell.sample.action.BARCODE_DATA");
			} else if (isPointMobile) {
				filter.addAction("device.scanner.EVENT");
			} else if (isUrovo) {
				filter.addAction("android.intent.ACTION_DECODE_DATA");
			} else if (isUnitech) {
				filter.addAction("unitech.scanservice.data");
			} else if (isCaribe) {
				filter.addAction("scan.rcv.message");
				filter.addAction("com.action.SCAN_RESULT");
			} else if (isJB) {
				filter.addAction("cz.zenrario.android.scanner");			
			} else {
				filter.addAction("cz.zenrario.android.scanner");			
			}
			filter.addCategory("android.intent.category.DEFAULT");
			registerReceiver(scannerReceiver, filter);

			// The claim asks for scan data to be sent as an intent with the same action that the
			// filter above listens for.
			if (isHoneywellNew) {
				Bundle properties = new Bundle();
				properties.putBoolean("DPR_DATA_INTENT", true);
				properties.putString("DPR_DATA_INTENT_ACTION", "com.honeywell.sample.action.BARCODE_DATA");
	            sendBroadcast(new Intent("com.honeywell.aidc.action.ACTION_CLAIM_SCANNER")
	            	.putExtra("com.honeywell.aidc.extra.EXTRA_PROFILE", "DEFAULT")
	            	.putExtra("com.honeywell.aidc.extra.EXTRA_PROPERTIES", properties));				
			}
			else if (isUnitech) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("close", true);
				// These broadcasts are sent on every resume; onPause sends the matching close
				// broadcast.
				sendBroadcast(new Intent().setAction("unitech.scanservice.start").putExtras(bundle));
				
				Bundle bundleMode = new Bundle();
				bundleMode.putBoolean("scan2key", false);
				sendBroadcast(new Intent().setAction("unitech.scanservice.scan2key_setting").putExtras(bundleMode));			
			}
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Unregistering on every pause balances the registration made on every resume.
		super.onPause();
		if (scannerReceiver != null) 
			unregisterReceiver(scannerReceiver);
		
		if (isHoneywellNew) { 
            sendBroadcast(new Intent("com.honeywell.aidc.action.ACTION_RELEASE_SCANNER"));
        }
		else if (isUnitech) { 
			Bundle bundle = new Bundle();
	        bundle.putBoolean("close", true);
	        sendBroadcast(new Intent().setAction("unitech.scanservice.close").putExtras(bundle));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		try {
			// Only isHoneywellOld devices are handled here; any other result code is ignored.
			if (isHoneywellOld) {
				CoApp.useKBScanner = false;
				if (resultCode == -9999) {
					String barCode = ScannerHoneywell.endScan(data);
					
					if (!handleScanOK(barCode)) {
						if (isSCANNEREnabled() && !TextUtils.isEmpty(barCode)) {
							enableSCANNER(false);
							onBarCode(barCode);
						} else beepErr();
					}
				}
			}
		} catch (Exception ex) {
			GM.ShowError(this, R.string.errBarcodeRead);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For isHoneywellOld, every event with key code 0 is consumed, but only the three listed
		// scan codes start a scan.
		if (isHoneywellOld && keyCode == 0) {
			switch (event.getScanCode()) {
			case 87:
			case 88:
			case 148:
				ScannerHoneywell.startScan(this);
				break;
			}
			return true;
		}
		else return super.onKeyDown(keyCode, event);
	}
	

	/**
	 * Callers disable the scanner before this hook runs, so an override must call
	 * enableSCANNER(true) to accept the next scan.
	 */
	protected void onBarCode(String barCode) { }
	protected void onBarCode(String barCode, boolean manualSelect) { }
	/**
	 * Sends the launching intent back as the result. Both the header OK button and an OK scan
	 * reach this method.
	 */
	protected void onOK() 	{
		setResult(RESULT_OK, getIntent());
		finish();
	}

	protected void onCancel() {
		setResult(RESULT_CANCELED, getIntent());
		finish();
	}

	@Override
	public void onBackPressed() {
		onCancel();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Volume keys adjust the same stream that the beep tone uses.
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
	}
	
	/**
	 * The window title is always set as well; the resource-id overload below falls back to it only
	 * when tvTitle is missing.
	 */
	@Override
	public void setTitle(CharSequence title)
	{
		super.setTitle(title);
		TextView view = (TextView) findViewById(R.id.tvTitle);
		if (view != null) view.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		TextView view = (TextView) findViewById(R.id.tvTitle);
		if (view != null) view.setText(titleId);
		else super.setTitle(titleId);
	}

	@Override 
	public void setTitleColor(int textColor) {
		TextView view = (TextView) findViewById(R.id.tvTitle);
		if (view != null) view.setTextColor(textColor);
	}
	
	protected void setContent(int resIdLayout, int resIdTitle) {
		setContent(resIdLayout, resIdTitle, false);
	}
	
	protected void setContent(int resIdLayout, CharSequence title) {
		setContent(resIdLayout, title, false);
	}
	
	protected void setContent(int resIdLayout, int resIdTitle, boolean bOK) {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(resIdLayout, null); 
		setContent(view, resIdTitle, bOK);
	}

	protected void setContent(int resIdLayout, CharSequence title, boolean bOK) {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(resIdLayout, null); 
		setContent(view, title, bOK);
	}
	
	
	protected void setContent(View content, int resIdTitle) {
		setContent(content, resIdTitle, false);
	}

	protected void setContent(View content, int resIdTitle, boolean bOK) {
		setContent(content, getString(resIdTitle), bOK);
	}
	
	/**
	 * On the first call this requests the custom title feature. If that is refused, it builds its
	 * own bar, a layTitleBar containing tvTitle, in front of the content and rebuilds that bar on
	 * every later call.
	 */
	protected void setContent(View content, CharSequence title, boolean bOK) {
		if (firstCall) customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		if (!customTitleSupported) {
			View customTitle;
			// The system title is hidden so it does not appear alongside the built bar.
			if (firstCall) requestWindowFeature(Window.FEATURE_NO_TITLE);

			//we have to create custom title view
			LinearLayout lt = new LinearLayout(this);
			lt.setId(R.id.layTitleBar);
			lt.setOrientation(LinearLayout.HORIZONTAL);
			lt.setGravity(Gravity.CENTER_VERTICAL);
			lt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			lt.setBackgroundResource(android.R.drawable.title_bar);
			customTitle  = lt;
		
			TextView tvTitle = new TextView(this); 
			tvTitle.setText(title);
			tvTitle.setId(R.id.tvTitle);
			tvTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			tvTitle.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			
			// A pixel unit converts to itself, so the padding is 3 px on every side.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 3f, getResources().getDisplayMetrics());
			tvTitle.setPadding(px, px, px, px);
			lt.addView(tvTitle);
			
			
			// LinearLayout content gets the bar as child 0, whatever its orientation; any other
			// view is detached from its parent and wrapped in a vertical layout under the bar.
			if (content instanceof LinearLayout) 
				((LinearLayout) content).addView(customTitle, 0);
			else {
				ViewGroup parent = (ViewGroup) content.getParent();
				if (parent != null)
					parent.removeView(content);
				
				lt = new LinearLayout(this);
				lt.setOrientation(LinearLayout.VERTICAL);
				lt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				lt.addView(customTitle);
				lt.addView(content);
				
				content = lt; 
			}
		}

		setContentView(content);
		if (customTitleSupported && firstCall) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		}
		
		//default behaviour
		setTitle(title);
		
		// The OK button is added once with the window's custom title, but on every call with the
		// built bar, because each call creates a new bar.
		if (bOK && (firstCall || !customTitleSupported)) { 
			addHeaderButton(R.drawable.ic_dialog_ok, new View.OnClickListener() { public void onClick(View v) { onOK(); } } );	
			hasOK = true;
		}
		
		firstCall = false;
	}
	
	/**
	 * Returns null if there is no title bar or tvTitle. The button and then a separator are both
	 * inserted right after the title, so [title] becomes [title, sep, A], and adding B gives
	 * [title, sep, B, sep, A].
	 */
	public ImageButton addHeaderButton(int resIcon, View.OnClickListener listener) {
		LinearLayout lt = (LinearLayout) findViewById(R.id.layTitleBar); 
		if (lt == null) return null;

		TextView tvTitle = (TextView) lt.findViewById(R.id.tvTitle); 
		if (tvTitle == null) return null;
		
		ImageButton btn = new ImageButton(this);
		btn.setFocusable(false);
		btn.setImageResource(resIcon);
		btn.setBackgroundResource(R.drawable.btn_bkgnd);
		btn.setOnClickListener(listener);
        btn.setPadding(5, 0, 5, 0);
        lt.addView(btn, lt.indexOfChild(tvTitle) + 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));

		View v = new View(this); 
		v.setBackgroundResource(R.drawable.separator_bw);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(3, LinearLayout.LayoutParams.FILL_PARENT);
		lt.addView(v, lt.indexOfChild(tvTitle) + 1, lp);
		
		return btn;
	}
	
	/**
	 * Walks the chain of base contexts until it finds a HeaderActivity; returns null if there is
	 * none.
	 */
	static public HeaderActivity fromContext(Context context) {
		HeaderActivity act = null;
		if (context instanceof HeaderActivity)
			act = (HeaderActivity) context;
		else while (context instanceof ContextWrapper) {
			context = ((ContextWrapper)context).getBaseContext();
			if (context instanceof HeaderActivity) {
				act = (HeaderActivity) context;
				break;
			}
		}
		return act;
	}
	
}
