/*
 * Turns a scanner broadcast into barcode text: a receiver listening for ACTION_SCANNER passes the
 * Intent to endScan, which reads the decoded bytes and their length from the extras named below.
 */
package cz.zenrario.mobiles5;

import android.content.Intent;

public class ScannerPointMobile {
    static final String ACTION_SCANNER = "device.scanner.EVENT";
    static final String EXTRA_EVENT_DECODE_LENGTH = "EXTRA_EVENT_DECODE_LENGTH";
    static final String EXTRA_EVENT_DECODE_LETTER = "EXTRA_EVENT_DECODE_LETTER";
    static final String EXTRA_EVENT_DECODE_MODIFIER = "EXTRA_EVENT_DECODE_MODIFIER";
    static final String EXTRA_EVENT_DECODE_RESULT = "EXTRA_EVENT_DECODE_RESULT";
    static final String EXTRA_EVENT_DECODE_TIME = "EXTRA_EVENT_DECODE_TIME";
    static final String EXTRA_EVENT_DECODE_VALUE = "EXTRA_EVENT_DECODE_VALUE";
    static final String EXTRA_EVENT_SYMBOL_ID = "EXTRA_EVENT_SYMBOL_ID";
    static final String EXTRA_EVENT_SYMBOL_NAME = "EXTRA_EVENT_SYMBOL_NAME";
    static final String EXTRA_EVENT_SYMBOL_TYPE = "EXTRA_EVENT_SYMBOL_TYPE";

    public static String endScan(Intent intent) {
        String str;
        byte[] extras = intent.getByteArrayExtra(EXTRA_EVENT_DECODE_VALUE);
        // The length extra defaults to 0, so if it is missing the result is an empty string even
        // when bytes arrived.
        int len = intent.getIntExtra(EXTRA_EVENT_DECODE_LENGTH, 0);
        if (extras == null || extras.length == 0)
            str = "";
        else {
            // Only the first len bytes are decoded, with the platform default charset; e.g. a
            // 6-byte array with length 5 yields text from 5 bytes.
            str = new String(extras, 0, len);
        }

        return str;
    }
}
