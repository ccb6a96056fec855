/*
 * Holds string code constants and three static helpers that read OCiselnaRadaBaliku parameters.
 * hasService and getCisloDohody both return a neutral value (false or "") for a null item or an
 * empty parameter, so callers need no null checks.
 */
package cz.zenrario.mobiles5;

import android.text.TextUtils;

import java.util.ArrayList;

class CPOST
{
    public static final String DoVlastnichRukou1 = "1";
    public static final String DoVlastnichRukou8 = "8";
    public static final String Krehce11 = "11";
    public static final String NESKLADNE10 = "10";
    public static final String Komplex24 = "24";
    public static final String Odvoz25 = "25";
    public static final String DORUC_DOP_1A = "1A";
    public static final String DORUC_DOP_1B = "1B";
    public static final String RozmerL = "L";
    public static final String RozmerM = "M";
    public static final String RozmerS = "S";
    public static final String RozmerXL = "XL";
    public static final String RR1K_Ekonomicky = "1K";
    public static final String RR50_Ostatni = "50";
    public static final String RR51_Standard = "51";
    public static final String RR53_Zahranici = "53";
    public static final String RR3U_15dni = "3U";
    public static final String P_NETISKNOUTHMOTNOST = "NW";
    public static final String P_NETISKNOUTCENU = "NC";
    public static final String P_VICEKUSNAJEDNOKUS = "NVKZ";

    public static boolean hasService(final OCiselnaRadaBaliku item, final String svc)
    {
        // Looks for an exact match of svc in the list GM.splitToList builds from param3 with the
        // "+" separator.
        if( item != null && !TextUtils.isEmpty(item.param3) )
        {
            final ArrayList<String> arr = new ArrayList<>();
            GM.splitToList("+", item.param3, arr);
            return arr.contains(svc);
        }
        return false;
    }

    public static String getCisloDohody(final OCiselnaRadaBaliku item)
    {
        if( item != null && !TextUtils.isEmpty(item.param4) )
        {
            final ArrayList<String> arr = new ArrayList<>();
            GM.splitToList("|", item.param4, arr);
            // Returns the second entry of the param4 list built with the "|" separator, or "" when
            // there are fewer than two entries.
            if( arr.size() > 1 ) return arr.get(1);
        }
        return "";
    }

    public static String formatPSC(final String psc)
    {
        if( psc != null )
        {
            // All spaces are removed, and a 5-character value gets one space after its third
            // character, e.g. "12 345" becomes "123 45"; other lengths come back without spaces,
            // and null stays null.
            String xpsc = psc.replace(" ", "");
            if( xpsc.length() == 5) xpsc = String.format("%s %s", xpsc.substring(0, 3), xpsc.substring(3));
            return xpsc;
        }
        return psc;
    }

}
