/*
 * Holds one printer's settings and page geometry, loaded from and saved to keys built from aCompID
 * and an optional printer id; Setup.loadAvailPrinter and saveAvailPrinter call these per printer.
 * load starts from reset, applies fixed values for aCompID 906 and 907, then overrides them with
 * any stored values. setPageSize maps a size code to dimensions from defPapers. MMtoDot converts
 * millimetres to dots using DPI.
 */
package cz.zenrario.mobiles5;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class SetupPrint extends Setup {
    /**
     * Lookup table searched by size code, not by array index; codes 4 and 5 appear out of order,
     * and no entry has code 7.
     */
    public final static PageData[] defPapers = new PageData[]{
            new PageData(0, 7.25, 10.5),
            new PageData(1, 8.5, 11.0),
            new PageData(2, 8.5, 14.0),
            new PageData(3, 11.0, 17.0),
            new PageData(5, 5.83, 8.27),
            new PageData(4, 8.27, 11.69)};
    public String name, BTaddr, IPaddr;
    public int prnType, portType, IPport, codePage, DPI, LPI;
    public double marginLeft, marginRight, marginTop, marginBottom;
    public boolean hasCutter, BTsecure;
    /**
     * Starts equal to the defPapers entry with code 4, which reset applies again.
     */
    public PageData page = new PageData(4, 8.27, 11.69);

    public SetupPrint() {
        super();
        reset();
    }

    public SetupPrint(int aCompID, String aPrnID) {
        super();
        load(aCompID, aPrnID);
    }

    /**
     * An unknown code updates only page.size and leaves width and height as they were, which keeps
     * custom dimensions for code 7.
     */
    public void setPageSize(int size) {
        page.size = size;
        for (int i = 0; i < defPapers.length; i++)
            if (defPapers[i].size == page.size) {
                page.width = defPapers[i].width;
                page.height = defPapers[i].height;
                break;
            }

    }

    public void reset() {
        name = "";
        prnType = 0;
        portType = 0;
        hasCutter = false;
        IPaddr = "192.168.10.202";
        IPport = 9100;
        BTaddr = "";
        BTsecure = true;
        codePage = 0;
        DPI = 180;
        LPI = 6;
        marginLeft = marginRight = 0.4;
        marginTop = marginBottom = 0.5;
        setPageSize(4);
    }

    /**
     * Page fields are copied into this object's own PageData, so the two instances never share a
     * page.
     */
    public void copyFrom(SetupPrint aSrc) {
        if (aSrc == null)
            reset();
        else {
            this.name = aSrc.name;
            this.prnType = aSrc.prnType;
            this.portType = aSrc.portType;
            this.hasCutter = aSrc.hasCutter;
            this.IPaddr = aSrc.IPaddr;
            this.IPport = aSrc.IPport;
            this.BTaddr = aSrc.BTaddr;
            this.BTsecure = aSrc.BTsecure;
            this.codePage = aSrc.codePage;
            this.DPI = aSrc.DPI;
            this.LPI = aSrc.LPI;
            this.marginLeft = aSrc.marginLeft;
            this.marginRight = aSrc.marginRight;
            this.marginTop = aSrc.marginTop;
            this.marginBottom = aSrc.marginBottom;
            this.page.size = aSrc.page.size;
            this.page.height = aSrc.page.height;
            this.page.width = aSrc.page.width;
        }
    }

    @SuppressLint({"CommitPrefEdits", "DefaultLocale"})
    public void load(int aCompID, String aPrnID) {
        reset();

        // These two ids get 203 DPI, zero margins and size code 7, with 3.0 x 2.0 for 907 or 4.0 x
        // 6.0 for 906. They act only as defaults; stored values read below still override them.
        if (aCompID == 906 || aCompID == 907) {
            DPI = 203;

            marginLeft = marginRight = 0.0;
            marginTop = marginBottom = 0.0;

            page.size = aCompID == 907 ? 7 : 7;
            if (aCompID == 907) {
                page.width = 3.0F;
                page.height = 2.0F;
            } else {
                page.width = 4.0F;
                page.height = 6.0F;
            }
        }

        // Key suffix example: aCompID 12 and aPrnID "0" give "_12_0", so the name is read from
        // "prn_prnName_12_0"; an empty aPrnID gives just "_12".
        String key = String.format("_%d", aCompID);
        if (!TextUtils.isEmpty(aPrnID)) key += String.format("_%s", aPrnID);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
        name = prefs.getString(PRN_PRINTERNAME + key, name);
        // A printer with no stored name is shown under its id, e.g. "0".
        if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(aPrnID)) name = aPrnID;
        prnType = prefs.getInt(PRN_PRINTERTYPE + key, prnType);
        portType = prefs.getInt(PRN_PORTTYPE + key, portType);
        hasCutter = prefs.getBoolean(PRN_HASCUTTER + key, hasCutter);
        IPaddr = prefs.getString(PRN_IPADDR + key, IPaddr);
        IPport = prefs.getInt(PRN_IPPORT + key, IPport);
        BTaddr = prefs.getString(PRN_BT + key, BTaddr);
        BTsecure = prefs.getBoolean(PRN_BTSECURE + key, BTsecure);
        codePage = prefs.getInt(PRN_CODEPAGE + key, codePage);
        DPI = prefs.getInt(PRN_DPI + key, DPI);
        LPI = prefs.getInt(PRN_LPI + key, LPI);

        // Doubles are kept as floats because SharedPreferences has no double type; save casts the
        // same way.
        marginLeft = GM.round(prefs.getFloat(PRN_MARGINLEFT + key, (float) marginLeft), 2);
        marginRight = GM.round(prefs.getFloat(PRN_MARGINRIGHT + key, (float) marginRight), 2);
        marginTop = GM.round(prefs.getFloat(PRN_MARGINTOP + key, (float) marginTop), 2);
        marginBottom = GM.round(prefs.getFloat(PRN_MARGINBOTTOM + key, (float) marginBottom), 2);

        page.width = GM.round(prefs.getFloat(PRN_PAGEWIDTH + key, (float) page.width), 2);
        page.height = GM.round(prefs.getFloat(PRN_PAGEHEIGHT + key, (float) page.height), 2);
        // Size is applied after width and height, so for any code found in defPapers the table
        // dimensions replace the stored ones; only unknown codes such as 7 keep the stored width
        // and height.
        setPageSize(prefs.getInt(PRN_PAGESIZE + key, page.size));
    }

    /**
     * Must be called with the same aCompID and aPrnID as load for the values to be read back.
     * Every field, including page geometry, is written in one commit.
     */
    public void save(int aCompID, String aPrnID) {
        String key = String.format("_%d", aCompID);
        if (!TextUtils.isEmpty(aPrnID)) key += String.format("_%s", aPrnID);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
        prefs.edit()
                .putString(PRN_PRINTERNAME + key, this.name)
                .putInt(PRN_PRINTERTYPE + key, this.prnType)
                .putInt(PRN_PORTTYPE + key, this.portType)
                .putBoolean(PRN_HASCUTTER + key, this.hasCutter)
                .putString(PRN_IPADDR + key, this.IPaddr)
                .putInt(PRN_IPPORT + key, this.IPport)
                .putString(PRN_BT + key, this.BTaddr)
                .putBoolean(PRN_BTSECURE + key, this.BTsecure)
                .putInt(PRN_CODEPAGE + key, this.codePage)
                .putInt(PRN_DPI + key, this.DPI)
                .putInt(PRN_LPI + key, this.LPI)
                .putFloat(Setup.PRN_MARGINLEFT + key, (float) marginLeft)
                .putFloat(Setup.PRN_MARGINRIGHT + key, (float) marginRight)
                .putFloat(Setup.PRN_MARGINTOP + key, (float) marginTop)
                .putFloat(Setup.PRN_MARGINBOTTOM + key, (float) marginBottom)
                .putFloat(Setup.PRN_PAGEWIDTH + key, (float) page.width)
                .putFloat(Setup.PRN_PAGEHEIGHT + key, (float) page.height)
                .putInt(Setup.PRN_PAGESIZE + key, page.size)
                .commit();
    }

    /**
     * dots = round(DPI * mm / 25.4). For example, 10 mm at 180 DPI is 1800 / 25.4 = 70.87, giving
     * 71 dots, and 25.4 mm at 203 DPI gives 203.
     */
    public int MMtoDot(double mm) {
        return (int) Math.round((double) DPI * mm / 25.4);
    }

    public String toString() {
        return name;
    }

    /**
     * Maps a prnType code to a display name; 0 comes from a localized resource, and any code
     * outside 0 to 10 shows "-".
     */
    public static String getPrnTypName(int aTyp) {
        String s;
        switch (aTyp) {
            case 0:
                s = CoApp.instance.getString(R.string.labelNoPrint);
                break;
            case 1:
                s = "ESC/P 9-pin";
                break;
            case 2:
                s = "ESC/P 24/48-pin";
                break;
            case 3:
                s = "ESC/P 2";
                break;
            case 4:
                s = "ESC POS";
                break;
            case 5:
                s = "PCL5 (HP LaserJet)";
                break;
            case 6:
                s = "CPCL (Zebra)";
                break;
            case 7:
                s = "DPL (Datamax)";
                break;
            case 8:
                s = "ZPL (Zebra)";
                break;
            case 9:
                s = "ESim (Intermec)";
                break;
            case 10:
                s = "Money (Auto.akce)";
                break;
            default:
                s = "-";
                break;
        }
        return s;
    }
}
