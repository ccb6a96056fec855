/*
 * Holds communication settings in fields. load resets to defaults, then reads the keys from Setup;
 * the address and port keys carry the HHC suffix set by Setup.setHHC. save writes the same keys
 * back, and isValid checks the required text fields.
 */
package cz.zenrario.mobiles5;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SetupComm extends Setup {
    String addr, hhcCode, serial;
    int portUpl, portDnl;

    public SetupComm() {
        super();
        reset();
    }

    void reset() {
        addr = "";
        portDnl = 115;
        portUpl = 115;
        hhcCode = "";
        serial = "";
    }

    public void load() {
        reset();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
        addr = prefs.getString(Setup.COMM_ADDR, addr);
        portDnl = prefs.getInt(Setup.COMM_PORTDNL, portDnl);
        // When no upload port is stored, this falls back to the download port just loaded, not to
        // the upload port's own default.
        portUpl = prefs.getInt(Setup.COMM_PORTUPL, portDnl);
        hhcCode = prefs.getString(Setup.APP_LASTHHC, hhcCode);
        serial = prefs.getString(Setup.COMM_SERIAL, serial);
    }

    public void save() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
        prefs.edit()
                .putString(Setup.COMM_ADDR, this.addr)
                .putInt(Setup.COMM_PORTDNL, this.portDnl)
                .putInt(Setup.COMM_PORTUPL, this.portUpl)
                .putString(Setup.APP_LASTHHC, hhcCode)
                .putString(Setup.COMM_SERIAL, serial)
                .commit();
    }

    /**
     * Ports are not checked; only the address, HHC code and serial must be non-empty.
     */
    public boolean isValid() {
        return addr != null && addr.length() > 0 && hhcCode != null && hhcCode.length() > 0 && serial != null && serial.length() > 0;
    }
}
