/*
 * Chooses a barcode module width from the value length and paper width. The normal mode is tried
 * first, and auto mode is used when the width would fall below 3.
 */
package cz.zenrario.mobiles5;

import android.text.TextUtils;

class BarcodeData
{
    public String value;
    public int moduleWidth; // 1 az 4
    public boolean autoMode;

    public BarcodeData(String value, double paperWidth)
    {
        Recalculate(value, paperWidth);
    }

    private void Reset() { value = ""; moduleWidth = 3; autoMode = false; }
    public void Recalculate(String value, double paperWidth)
    {
        // An empty value leaves the reset state: value "", width 3, autoMode false.
        Reset(); if( TextUtils.isEmpty(value) ) return;
        this.value = value;
        // Normal mode needs length*11+35 units, capped at 4: with 10 characters and paper 600,
        // 600/145 gives 4. With 20 characters, 600/255 gives 2, so auto mode computes 600/145 = 4,
        // clamped to 3.
        moduleWidth = (int)(paperWidth / (double)(value.length() * 11 + 35));
        autoMode = false;

        if( moduleWidth > 4 ) moduleWidth = 4;
        else if( moduleWidth < 3 )
        {
            // nevejde se - zkus auto mode s polovicni sirkou znaku:
            autoMode = true;
            moduleWidth = (int)(paperWidth / (value.length() * 5.5 + 35.0));
            if( moduleWidth > 3 ) moduleWidth = 3;
            else if( moduleWidth < 1 ) moduleWidth = 1;
        }
    }
}
