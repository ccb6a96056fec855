/*
 * Spinner adapter of warehouse positions that attaches stock quantities. The constructor reads two
 * maps from the database, keyed by position id: total positive quantity per position in the given
 * warehouse, and, for a valid article id, that article's quantity per position. getItem swaps each
 * position that has stock for an OSkladovaPoziceZasoba built from both maps.
 */
package cz.zenrario.mobiles5;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;

class SkPosZasobaAdapter extends ArrayAdapter<OSkladovaPozice> {

    public SkPosZasobaAdapter(Context cont, ArrayList<OSkladovaPozice> objs, String idArtikl, String idSklad) {
        super(cont, R.layout.rowspinner, objs);

        Cursor cur = null;
        try {
            // Runs synchronously on the constructing thread; rows are grouped by position code but
            // keyed by id in the map.
            cur = DBase.db.rawQuery("" +
                    "SELECT SP.ID, SUM(ZD.Mnozstvi) " +
                    "FROM ZasobaDetail AS ZD " +
                    "INNER JOIN SkladPozice AS SP ON (SP.ID = ZD.SkPozice AND SP.Sklad = ? AND ZD.Mnozstvi>0) " +
                    "GROUP BY SP.Kod", new String[]{String.valueOf(idSklad)});
            cur.moveToFirst();
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped.
            while (!cur.isAfterLast()) {
                mapCelkem.put(DBase.getString(cur, 0), DBase.getDouble(cur, 1));

                cur.moveToNext();
            }
            cur.close();

            // Static, so it is shared by all instances and each construction overwrites it.
            inclArtiklZasoba = GM.isGuidValid(idArtikl);
            if (GM.isGuidValid(idArtikl)) {
                cur = DBase.db.rawQuery("" +
                        "SELECT SP.ID, ZD.Mnozstvi " +
                        "FROM ZasobaDetail AS ZD " +
                        "INNER JOIN SkladPozice AS SP ON (SP.ID = ZD.SkPozice AND ZD.Zasoba = ? AND ZD.Mnozstvi>0)", new String[]{idArtikl});
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    mapArtikl.put(DBase.getString(cur, 0), DBase.getDouble(cur, 1));

                    cur.moveToNext();
                }
                cur.close();
            }
        } finally {
            // Closes a cursor left open when a query or read throws.
            try {
                if (cur != null && !cur.isClosed()) cur.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Field initializers run before the constructor body, so these maps exist when it fills them.
     */
    public HashMap<String, Double> mapArtikl = new HashMap<>();
    public HashMap<String, Double> mapCelkem = new HashMap<>();
    public static boolean inclArtiklZasoba;

    private HashMap<String, OSkladovaPozice> mapPozice = new HashMap<>();

    @Override
    public OSkladovaPozice getItem(int position) {
        OSkladovaPozice pJosn = super.getItem(position);
        // Map.get returns null for an id missing from one map, so the wrapper can get a null
        // quantity. Wrappers are cached per id, and positions without stock come back as the
        // original item.
        if (pJosn != null && (mapArtikl.containsKey(pJosn.id) || mapCelkem.containsKey(pJosn.id))) {
            if (mapPozice.containsKey(pJosn.id)) {
                pJosn = mapPozice.get(pJosn.id);
            } else {
                pJosn = new OSkladovaPoziceZasoba(pJosn, mapArtikl.get(pJosn.id), mapCelkem.get(pJosn.id));
                mapPozice.put(pJosn.id, pJosn);
            }
        }
        return pJosn;
    }
}
