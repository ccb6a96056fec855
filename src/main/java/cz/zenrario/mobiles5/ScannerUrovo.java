/*
 * Reads the barcode string from a decode broadcast and removes a single trailing newline.
 */
package cz.zenrario.mobiles5;

import android.content.Intent;

public class ScannerUrovo {
    static final String ACTION_SCANNER = "android.intent.ACTION_DECODE_DATA";
    static final String EXTRA_BARCODE = "barcode_string";

    public static String endScan(Intent intent) {
        String str;
        if (intent.hasExtra(EXTRA_BARCODE)) {
            str = intent.getStringExtra(EXTRA_BARCODE);
            if (str.endsWith("\n"))
                str = str.substring(0, str.length() - 1);
        } else
            str = "unknown";
        return str;
    }
}
