package cz.zenrario.mobiles5;

import android.database.Cursor;

/// <summary>
/// Stredisko.
/// </summary>
public class OStredisko {
    public String id;
    public String kod;
    public String nazev;

    public boolean isValid() {
        return GM.isGuidValid(this.id);
    }

    /// <summary>
    /// Constructor
    /// </summary>
    public OStredisko() {
        reset();
    }

    /// <summary>
    /// Constructor
    /// </summary>
    public OStredisko(String id) {
        load(id);
    }

    /// <summary>
    /// Constructor
    /// </summary>
    public OStredisko(Cursor cursor) {
        load(cursor);
    }

    /// <summary>
    /// Vynuluje strukturu
    /// </summary>
    public void reset() {
        id = "";
        kod = "";
        nazev = "";
    }

    /// <summary>
    /// Vrati textovou reprezentaci polozky (kod / nazev, u neplatne polozky jen nazev).
    /// </summary>
    @Override
    public String toString() {
        if (isValid())
            return kod + " / " + nazev;
        else
            return nazev;
    }

    /// <summary>
    /// Kopiruje data z jine tridy
    /// </summary>
    public void copyFrom(OStredisko stredisko) {
        if (stredisko == null)
            reset();
        else {
            id = stredisko.id;
            kod = stredisko.kod;
            nazev = stredisko.nazev;
        }
    }

    /// <summary>
    /// Nacte data ze zaznamu databaze
    /// </summary>
    public void load(String strediskoId) {
        reset();
        if (!GM.isGuidValid(strediskoId))
            return;

        Cursor cursor = null;
        try {
            String sql = String.format("SELECT * FROM Stredisko WHERE ID = '%s'", strediskoId);
            cursor = DBase.db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                load(cursor);
            }
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) cursor.close();
            } catch (Exception ex) {
            }
        }
    }

    /// <summary>
    /// Nacte data ze zaznamu databaze
    /// </summary>
    public void load(Cursor cursor) {
        reset();

        if (cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast())
            return;

        id = DBase.getString(cursor, "ID");
        kod = DBase.getString(cursor, "Kod");
        nazev = DBase.getString(cursor, "Nazev");
    }
}
