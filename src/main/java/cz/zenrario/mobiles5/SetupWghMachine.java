/*
 * Holds an address, port, autoStart flag and period, stored under the fixed WGH_ keys with no HHC
 * or id suffix. load resets to defaults before reading, so missing keys keep those defaults. save
 * writes all four fields in one commit. copyFrom duplicates another instance, or resets when given
 * null.
 */
package cz.zenrario.mobiles5;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SetupWghMachine extends Setup {
    public boolean autoStart;
    public String IPaddr;
    public int IPport, wghPeriod;


    public SetupWghMachine() {
        super();
        reset();
    }

    public void reset() {
        autoStart = false;
        IPaddr = "192.168.10.1";
        IPport = 1;
        wghPeriod = 500;
    }

    public void copyFrom(SetupWghMachine aSrc) {
        if (aSrc == null)
            reset();
        else {
            this.autoStart = aSrc.autoStart;
            this.IPaddr = aSrc.IPaddr;
            this.IPport = aSrc.IPport;
            this.wghPeriod = aSrc.wghPeriod;
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void load() {
        reset();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
        autoStart = prefs.getBoolean(Setup.WGH_AUTOSTART, autoStart);
        IPaddr = prefs.getString(Setup.WGH_IPADDR, IPaddr);
        IPport = prefs.getInt(Setup.WGH_IPPORT, IPport);
        wghPeriod = prefs.getInt(Setup.WGH_PERIOD, wghPeriod);
        // A stored period of 0, a negative value or anything above 30000 is replaced by the 500
        // default, so wghPeriod is always between 1 and 30000 after load.
        if (wghPeriod <= 0 || wghPeriod > 30000)
            wghPeriod = 500;
    }

    public void save() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
        prefs.edit()
                .putBoolean(Setup.WGH_AUTOSTART, this.autoStart)
                .putString(Setup.WGH_IPADDR, this.IPaddr)
                .putInt(Setup.WGH_IPPORT, this.IPport)
                .putInt(Setup.WGH_PERIOD, this.wghPeriod)
                .commit();
    }

}
