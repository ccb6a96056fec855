/*
 * Extracts barcode text from scan-service broadcasts: ACTION_SCANNER, equal to RECEIVE_DATA, is
 * the action to listen for, and endScan reads the "text" extra.
 */
package cz.zenrario.mobiles5;

import android.content.Intent;

public class ScannerUnitech {

    public static final String CLOSE_SCANSERVICE = "unitech.scanservice.close";
    public static final String LOAD_SETTING = "unitech.scanservice.load_setting";
    public static final String RECEIVE_DATA = "unitech.scanservice.data";
    public static final String SAVE_SETTING = "unitech.scanservice.save_setting";
    public static final String START_SCANSERVICE = "unitech.scanservice.start";
    public static final String SCAN2KEY_SETTING = "unitech.scanservice.scan2key_setting";
    public static final String SOFTWARE_SCANKEY = "unitech.scanservice.software_scankey";
    static final String EXTRA_BARCODE = "text";
    static final String ACTION_SCANNER = "unitech.scanservice.data";

    public static String endScan(Intent intent) {
        String str = intent.getStringExtra(EXTRA_BARCODE);
        // Strips exactly one trailing newline, so "ABC\n" becomes "ABC" while "ABC\n\n" keeps one
        // newline.
        if (str.endsWith("\n"))
            str = str.substring(0, str.length() - 1);

        return str;
    }
}
