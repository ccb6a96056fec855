/*
 * Holds warehouse-position settings: whether stock positions are used, an alternative position
 * parsed from a string by OSkladovaPozice.load, and whether positions are scanned. Both
 * constructors go through reset or load.
 */
package cz.zenrario.mobiles5;

class SkladSkPozConfig {
    public SkladSkPozConfig() {
        reset();
    }
    public SkladSkPozConfig(boolean pouzitPozice, String altSkPozData, boolean scanovat) {
        load(pouzitPozice, altSkPozData, scanovat);
    }
    public boolean pouzitPoziceZasob;
    public OSkladovaPozice altSkPoz = new OSkladovaPozice();
    public boolean scanovatPozici;

    public void reset() {
        pouzitPoziceZasob = false;
        altSkPoz.reset();
        scanovatPozici = false;
    }

    public void load(boolean pouzitPozice, String altSkPozData, boolean scanovat) {
        pouzitPoziceZasob = pouzitPozice;
        altSkPoz.load(altSkPozData);
        scanovatPozici = scanovat;
    }
}
