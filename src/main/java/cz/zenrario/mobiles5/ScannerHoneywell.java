/*
 * Holds intent names, extras, key codes and result codes for two scanner paths. startScan launches
 * a scan activity that returns a result, and endScan reads the barcode from the returned Intent;
 * d75eEndScan reads the "data" extra from another Intent. The static tone generator is shared by
 * every call.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;

public final class ScannerHoneywell {
	public static final String EXTRA_SCAN_MODE				= "scan_mode";
	public static final int SCAN_MODE_SHOW_NO_RESULT 		= 0;
	public static final int SCAN_MODE_SHOW_RESULT_UI 		= 1;
	public static final int SCAN_MODE_SHARE_BY_SMS 			= 2;
	public static final int SCAN_MODE_SHARE_BY_MMS 			= 3;
	public static final int SCAN_MODE_SHARE_BY_EMAIL 		= 4;
	public static final int SCAN_MODE_RESULT_AS_URI 		= 5;
	public static final String EXTRA_RESULT_BARCODE_FORMAT	= "barcode_format";
	public static final String EXTRA_RESULT_BARCODE_DATA	= "barcode_data";
	
	public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
		
	public static final int LEFTSCANKEY = 0x00000057;
	public static final int RIGHTSCANKEY = 0x00000058;
	
	// returning from Scan activity
	public static final int SCAN_RESULT_SUCCESSED = -9999;
	public static final int SCAN_RESULT_FAILED = -1000;
	
	// Tone Generator for beep
	public static ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
	
	public static void startScan(Activity activity){
		try{
			Intent intent = new Intent(SCAN_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Request code 0 is used, so the result reaches the activity's onActivityResult with
			// that code; failure to start is shown as an error, not thrown.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.putExtra(ScannerHoneywell.EXTRA_SCAN_MODE, ScannerHoneywell.SCAN_MODE_RESULT_AS_URI);
			activity.startActivityForResult(intent, 0);
		}
		catch(Exception e){
			GM.ShowError(activity, e, "Starting scanner failed!");
		}
	}
	public static String endScan(Intent intent){
		// The beep plays even when the extra is absent and null is returned.
		String barcode = intent.getStringExtra(EXTRA_RESULT_BARCODE_DATA);
		tg.startTone(89);
		return barcode;
	}
	public static final String D75E_EXTRA_PROFILE					= "com.honeywell.aidc.extra.EXTRA_PROFILE";
	public static final String D75E_EXTRA_PROPERTIES				= "com.honeywell.aidc.extra.EXTRA_PROPERTIES";
	public static final String D75E_EXTRA_SCANNER					= "com.honeywell.aidc.extra.EXTRA_SCANNER";
	public static final String D75E_ACTION_CLAIM_SCANNER			= "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
	public static final String D75E_ACTION_RELEASE_SCANNER			= "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";
	public static final String D75E_ACTION_SCANNER					= "com.honeywell.sample.action.BARCODE_DATA";
	public static final int SCANKEY = 0x00000094;
	public static String d75eEndScan(Intent intent){
		// Returns null when the intent has no "data" extra.
		return intent.getStringExtra("data");
	}
}
