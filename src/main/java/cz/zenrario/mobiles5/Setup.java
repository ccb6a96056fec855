/*
 * Holds the SharedPreferences key names used by the setup classes, plus static helpers that
 * persist two lists. The available HHC entries are stored as one delimited string. The printers
 * are stored as a count plus indexed per-printer keys. Four keys are mutable and take an HHC
 * suffix through setHHC, so that call must come before any load or save that should use per-HHC
 * values. Subclasses read and write the default shared preferences of CoApp.instance.
 */
package cz.zenrario.mobiles5;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Setup {
    public final static String SHARED_PREFS_MAX_POCET_ZOBRAZENYCH_AKTIVIT="max_pocet_zobrazenych_aktivit";
    public final static String SHARED_PREFS_RESPECT_COLUMN_COLORS_ON_ACTIVITIES="respect_column_colors_on_activites";
    public final static String SHARED_PREFS_ZAKAZ_EDITACE_PRODEJKY="zakaz_editace_prodejky";

    public static final String APP_AVAILHHC = "AvailHHC", APP_LASTHHC = "comm_hhcNo";
    public static final String FILTER_DOSTUPNE = "filter_dostupne";

    /**
     * Mutable like COMM_ADDR and the port keys below; setHHC rebuilds it from its default.
     */
    public static  String APP_LASTEMPL = "LastEmpl";

    private final static String DEFAULT_APP_LASTEMPL="LastEmpl";
    private final static String DEFAULT_COMM_ADDR="comm_addr";
    private final static String DEFAULT_COMM_PORTDNL="comm_port";
    private final static String DEFAULT_COMM_PORTUPL="comm_portUpl";


    /**
     * Each key is rebuilt from its constant default, so repeated calls replace the suffix rather
     * than stack it. For example, setHHC("7") sets COMM_ADDR to "comm_addr7", and a later
     * setHHC("8") gives "comm_addr8". An empty hhc restores the plain keys.
     */
    public static void setHHC(String hhc) {
        APP_LASTEMPL=DEFAULT_APP_LASTEMPL+hhc;
        COMM_ADDR=DEFAULT_COMM_ADDR+hhc;
        COMM_PORTDNL=DEFAULT_COMM_PORTDNL+hhc;
        COMM_PORTUPL=DEFAULT_COMM_PORTUPL+hhc;
    }
    public static final String APP_AVAILPRN = "AvailPrn";
    public static String COMM_ADDR = "comm_addr";
    public static String COMM_PORTDNL = "comm_port";
    public static String COMM_PORTUPL = "comm_portUpl";
    public static final String COMM_SERIAL = "comm_ID";
    public static final String PROD_LASTFILTER = "prod_lastFilter";
    public static final String PROD_LASTSTOCK = "prod_lastStock";
    public static final String PROD_LASTVIEWSFX = "prod_viewSfx";
    public static final String PROD_SORTCOL = "prod_sortCol";
    public static final String PROD_SORTASC = "prod_sortAsc";
    public static final String ACT_LASTFILTER = "act_lastFilter";
    public static final String CUST_LASTFILTERTYPE = "cust_lastFilter";
    public static final String CUST_LASTFILTERVALUE = "cust_lastCity";
    public static final String DOC_UPLOADONSAVE = "doc_uplOnSave";
    public static final String PICK_LASTFILTER = "pick_lastFilter";
    public static final String PICK_INCLDEL = "pick_inclDel";
    public static final String LIST_INCLDONE = "list_inclDone";
    public static final String BC_ADDTOALT = "bc_addToAlt";
    public static final String PRN_PRINTERTYPE = "prn_prnType";
    public static final String PRN_PRINTERNAME = "prn_prnName";
    public static final String PRN_PORTTYPE = "prn_portType";
    public static final String PRN_HASCUTTER = "prn_hasCutter";
    public static final String PRN_IPADDR = "prn_IPaddr";
    public static final String PRN_IPPORT = "prn_IPport";
    public static final String PRN_BT = "prn_BT";
    public static final String PRN_BTSECURE = "prn_BTsec";
    public static final String PRN_CODEPAGE = "prn_codePage";
    public static final String PRN_DPI = "prn_dpi";
    public static final String PRN_LPI = "prn_lpi";
    public static final String PRN_MARGINLEFT = "prn_marL";
    public static final String PRN_MARGINRIGHT = "prn_marR";
    public static final String PRN_MARGINTOP = "prn_marT";
    public static final String PRN_MARGINBOTTOM = "prn_marB";
    public static final String PRN_PAGEWIDTH = "prn_pageW";
    public static final String PRN_PAGEHEIGHT = "prn_pageH";
    public static final String PRN_PAGESIZE = "prn_pageSize";
    public static final String WGH_AUTOSTART = "wgh_autoStart";
    public static final String WGH_IPADDR = "wgh_IPaddr";
    public static final String WGH_IPPORT = "wgh_IPport";
    public static final String WGH_PERIOD = "wgh_chkPeriod";
    public static final String DET_STORED = "det_stored";
    public static final String COLOR_DONE = "color_done";
    public static final String COLOR_MARK = "color_mark";
    public static final String COLOR_OVER = "color_over";
    public static final String ADR_OBAL = "adr_obal";
    public static final String ADR_UN = "adr_un";
    public static final String ADR_QTY = "adr_qty";
    public static final String ADR_DESCR = "adr_descr";
    public static final String ADR_WGHBRUTTO = "adr_wghbrutto";
    public static final String ADR_WGHNETTO = "adr_wghnetto";
    public static final String PACK_WGH = "pack_wgh";
    public static final String PACK_OBAL = "pack_obal";
    public static final String PACK_LENGTH = "pack_len";
    public static final String PACK_WIDTH = "pack_width";
    public static final String PACK_HEIGHT = "pack_height";
    public static final String EXPBAL_COPYCNT = "exp_copycnt";
    public static final String LIST_SORTCOL = "SortCol", LIST_SORTASC = "SortAsc", LIST_SHOWNCOL = "ShownCol";
    public static final String NAVIG_SIZE = "navig_size";
    public static final String AUDIT_ONLYDIFF = "audit_onlyDiff";

    /**
     * Parses the string written by saveAvailHHC, such as "A_123;B_456", into name/value pairs.
     */
    public static ArrayList<SpinnerInt> loadAvailHHC(Context context) {
        ArrayList<SpinnerInt> res = new ArrayList<SpinnerInt>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
        String[] items = prefs.getString(APP_AVAILHHC, "").split(";");
        for (int i = 0; i < items.length; i++)
            if (!TextUtils.isEmpty(items[i])) {
                // Entries that do not split on '_' into exactly two non-empty parts are skipped,
                // so a name containing '_' is dropped; a non-numeric value part makes parseInt
                // throw.
                String[] kn = items[i].split("_");
                if (kn.length == 2 && !TextUtils.isEmpty(kn[0]) && !TextUtils.isEmpty(kn[1]))
                    res.add(new SpinnerInt(kn[0], Integer.parseInt(kn[1])));
            }
        // With no stored entries, falls back to the last used HHC code paired with the title
        // background colour, giving at most one item; with neither stored, the list is empty.
        if (res.size() == 0) {
            String hhc = prefs.getString(APP_LASTHHC, "");
            if (!TextUtils.isEmpty(hhc))
                res.add(new SpinnerInt(hhc, context.getResources().getColor(R.color.title_bkgnd)));
        }
        return res;
    }

    /**
     * Writes each entry as name_value and joins them with ';', e.g. names A and B with values 1
     * and 2 become "A_1;B_2". An empty list stores an empty string; null leaves the preference
     * untouched.
     */
    public static void saveAvailHHC(List<SpinnerInt> aHHCs) {
        if (aHHCs == null) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < aHHCs.size(); i++) {
            if (sb.length() > 0) sb.append(';');
            sb.append(String.format("%s_%d", aHHCs.get(i).name, aHHCs.get(i).value));
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
        prefs.edit().putString(APP_AVAILHHC, sb.toString()).commit();
    }

    /**
     * Printers live under a count key "AvailPrn_<aCompID>" plus per-printer keys suffixed with the
     * index; onlyUsable drops entries whose prnType is 0.
     */
    public static ArrayList<SetupPrint> loadAvailPrinter(int aCompID, boolean onlyUsable) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
        ArrayList<SetupPrint> res = new ArrayList<SetupPrint>();
        String key = String.format("%s_%d", APP_AVAILPRN, aCompID);
        int cnt = prefs.getInt(key, 0);
        // Without a count, one printer is loaded from keys with no index suffix. In onlyUsable
        // mode it is kept only if its type is non-zero and no count key exists at all, so a stored
        // count of 0 gives an empty list.
        if (cnt == 0) {
            SetupPrint sp = new SetupPrint(aCompID, "");
            if (!onlyUsable || sp.prnType != 0)
                if (!onlyUsable || !prefs.contains(key))
                    res.add(sp);
        } else
            for (int i = 0; i < cnt; i++) {
                SetupPrint sp = new SetupPrint(aCompID, String.format("%d", i));
                if (!onlyUsable || sp.prnType != 0)
                    res.add(sp);
            }
        return res;
    }

    /**
     * Each printer is saved under its list index before the count is written, so loadAvailPrinter
     * reads them back in the same order. Keys with higher indexes from an earlier, longer list are
     * not removed, but they lie beyond the stored count and are not read.
     */
    public static void saveAvailPrinter(int aCompID, ArrayList<SetupPrint> aPrns) {
        for (int i = 0; i < aPrns.size(); i++) aPrns.get(i).save(aCompID, String.format("%d", i));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
        prefs.edit().putInt(String.format("%s_%d", APP_AVAILPRN, aCompID), aPrns.size()).commit();
    }

}
