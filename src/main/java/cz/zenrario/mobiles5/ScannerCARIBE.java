/*
 * Pulls a scanned code out of an Intent that carries either a "barocode" byte array with its
 * length or a "scanContext" byte array in GBK encoding; anything else yields "".
 */
package cz.zenrario.mobiles5;

import android.content.Intent;

public final class ScannerCARIBE {
	public static final String ACTION_SCANNER = "scan.rcv.message";
	public static final String ACTION_SCANNER_PL40L = "com.action.SCAN_RESULT";
	
	public static String endScan(Intent intent) throws Exception{		
		String barcode="";
		if (intent.hasExtra("barocode")) {
			byte[] barocode = intent.getByteArrayExtra("barocode");
			// A missing length extra gives 0 and so an empty string.
			int barocodelen = intent.getIntExtra("length", 0);
			if(barocode != null && barocode.length > 0)
				barcode = new String(barocode, 0, barocodelen);
		}
		else if (intent.hasExtra("scanContext")) {
			byte[] barocode = intent.getByteArrayExtra("scanContext");
			if(barocode != null && barocode.length > 0)
				barcode = new String(barocode,"GBK");
		}
		return barcode;
	}
}
