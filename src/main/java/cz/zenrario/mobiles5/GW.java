/*
 * Appends fixed packaging choices, each a Czech label paired with a code, to a spinner adapter.
 */
package cz.zenrario.mobiles5;

import android.widget.ArrayAdapter;

class GW {
    /**
     * Items are appended and the adapter is not cleared first, so calling this twice lists each
     * choice twice.
     */
    public static void FillAvailObal(final ArrayAdapter<SpinnerString> avail) {
        //obaly
        avail.add(new SpinnerString("Karton", "PKT"));
        avail.add(new SpinnerString("Europaleta", "EUP"));
        avail.add(new SpinnerString("Paleta nevratn\u00e1", "EWP"));
        avail.add(new SpinnerString("- nespecifikov\u00e1no - ", "CLL"));
    }

    /**
     * Same pattern as FillAvailObal, but offering a separate set of ten codes.
     */
    public static void FillAvailADRObal(final ArrayAdapter<SpinnerString> avail) {
        //obaly
        avail.add(new SpinnerString("Bedna", "GKST"));
        avail.add(new SpinnerString("D\u0159ev\u011bn\u00FD sud", "GHFA"));
        avail.add(new SpinnerString("IBC kontejner", "GIBC"));
        avail.add(new SpinnerString("Kanistr", "GKNR"));
        avail.add(new SpinnerString("Kombinovan\u00fd obal", "GKOM"));
        avail.add(new SpinnerString("L\u00e1hev", "GFLA"));
        avail.add(new SpinnerString("Obal z tenk\u00e9ho pl", "GFEI"));
        avail.add(new SpinnerString("Rescue pack", "GBER"));
        avail.add(new SpinnerString("Sud", "GFAS"));
        avail.add(new SpinnerString("Velkoobaly", "GGRO"));
    }


}
