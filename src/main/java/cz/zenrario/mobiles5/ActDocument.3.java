package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity for one document. It loads the header, its lines, line details and packages, and can
 * open it as a copy.
 */
public class ActDocument extends ActProdSel implements OnHeaderListGetValueListener, OnHeaderListGetColorListener,
        AdapterView.OnItemLongClickListener {

    private int maxPoradi = 0;
    private ODoklad hdrData = new ODoklad();
    private HashMap<String, ArrayList<ODokladPolozkaDetail>> mapLnDetail = new HashMap<>();
    private ArrayList<ODokladBalik> arrPack = new ArrayList<>();
    private AlertDialog afterInitDlg = null;

    // načte doklad s položkami; při chybě zobrazí hlášku a ukončí aktivitu
    private boolean init(String id) {
        Intent intent;
        Cursor cur = null;
        try {
            // Everything is cleared first so a repeated init never mixes lines of two documents.
            hdrData.reset();
            mapLines.clear();
            mapLnDetail.clear();
            arrPack.clear();

            // nastavím režim
            intent = getIntent();
            boolean bCopy = intent.hasExtra("copy") && intent.getBooleanExtra("copy", false);
            boolean bOpenFromHist = intent.hasExtra("fromhist") && intent.getBooleanExtra("fromhist", false);

            // načtu data
            if (bOpenFromHist) {
                hdrData.loadFromHist(id);
                bReadOnly = true;
            } else {
                hdrData.load(id, arrPack);
                bReadOnly = hdrData.uploaded || GM.isGuidValid(hdrData.EETUctenkaID);
            }

            if (hdrData.isValid()) {
                // The branch below follows where the header was really loaded from, not the intent
                // flag.
                bOpenFromHist = hdrData.fromHist; // opravdu načten z historie?
            } else {
                GM.ShowErrorAndFinish(this, "Internal ERROR: invalid document required");
                return false;
            }

            // kopírování dokladu
            if (bCopy) {
                // A copy is always editable and counts as unsaved, even when the source was
                // read-only. Its packages are not carried over.
                bModified = true;
                bReadOnly = false;
                hdrData.resetAfterCopy();
                arrPack.clear();

                // pokusím se najít menu
                mapLnDetail.clear();
                // Menu checks run only for copies from history whose intent names a menu. A
                // mismatch in VAT state, currency or type aborts the copy.
                if (bOpenFromHist && intent.hasExtra("fromMenu")) {
                    hdrData.fromMenu.load(intent.getStringExtra("fromMenu"));
                    if (!hdrData.dphStatID.equalsIgnoreCase(hdrData.fromMenu.dphStatID)) {
                        GM.ShowErrorAndFinish(this, String.format("Internal ERROR: different DPH state on original (%s) and copied document (%s)", hdrData.dphStatID, hdrData.fromMenu.dphStatID));
                        return false;
                    }
                    if (!hdrData.kodMeny.equalsIgnoreCase(hdrData.fromMenu.kodMeny)) {
                        GM.ShowErrorAndFinish(this, String.format("Internal ERROR: different currency on original (%s) and copied document (%s)", hdrData.kodMeny, hdrData.fromMenu.kodMeny));
                        return false;
                    }
                    if (hdrData.typDokladu != hdrData.fromMenu.typDokladu) {
                        GM.ShowErrorAndFinish(this, String.format("Internal ERROR: different type of original (%d) and copied document (%d)", hdrData.typDokladu, hdrData.fromMenu.typDokladu));
                        return false;
                    }
                    hdrData.setType(hdrData.fromMenu.typDokladu);
                }
                // bez menu to uděláme pro předvybrané
                hdrData.skupinaS5ID = hdrData.fromMenu.skupinaS5ID;
                hdrData.nazev = hdrData.fromMenu.nazev;
            }

            // načtu položky
            ArrayList<ODokladPolozka> arrSubLines = new ArrayList<>();
            ArrayList<Map<String, ?>> arrWarn = new ArrayList<>();
            HashMap<String, Double> storeQty = new HashMap<>();
            if (!bOpenFromHist) {
                cur = DBase.db.rawQuery("SELECT P.*, Z.ID AS ZasID, Z.Sklad as SklID, Z.Mnozstvi AS ZasMnozstvi, Z.VydejDoMinusu, A.ID AS ArID, A.Nazev AS ArNazev, A.Jednotka AS ArMJ, A.VychoziCena AS ArCena, A.VychoziTypCeny AS ArTypCeny, A.TypArtiklu AS ArTypAr, A.TypEvidence AS ArTypEv, A.Hmotnost as ArHmotnost, A.DruhSazbyDPH AS ArDruhDPH, A.PovahaDPH_ID AS ArPovahaDPH, VP.Mnozstvi AS vzorQty FROM DokladPolozka P LEFT OUTER JOIN Artikl AS A ON (A.ID = P.Artikl) LEFT OUTER JOIN Zasoba AS Z ON (Z.ID = P.Zasoba) LEFT OUTER JOIN VzorPolozka VP ON (VP.ID = P.VykryvaPolozku) WHERE P.Doklad = ?", new String[]{String.valueOf(id)});
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    ODokladPolozka ln = new ODokladPolozka(cur);
                    ln.hmotnostJednotkova = DBase.getDouble(cur, "ArHmotnost");
                    ln.typArtiklu = DBase.getInt(cur, "ArTypAr");
                    boolean canInsert = true;
                    // změny při kopírování
                    if (bCopy) {
                        ln.zadanaMJ = DBase.getString(cur, "ArMJ");
                        ln.sleva = hdrData.sleva;
                        ln.setSazbaDPH(hdrData, DBase.getInt(cur, "ArDruhDPH"), DBase.getString(cur, "ArPovahaDPH"), DBase.getString(cur, "ArID"));
                        // Items of type 2 keep their loaded price instead of the article default.
                        if (ln.typArtiklu != 2)
                            ln.setDefaultPrice(hdrData, DBase.getDouble(cur, "ArCena"), DBase.getInt(cur, "ArTypCeny"));
                        // kontrola množství ve skladu
                        if (ln.shouldCheckStoreQty(hdrData, DBase.getBool(cur, "VydejDoMinusu"))) {
                            // The upper-cased key lets lines on the same stock share one running
                            // balance. storeQty holds what is still free after earlier lines.
                            // Example: stock 10 and three lines of 6. The first line leaves 4. The
                            // second is warned as "4 / 6", cut to 4 and leaves 0. The third is
                            // dropped because qty <= 0.
                            String key = ln.zasobaID.toUpperCase();
                            double qty = storeQty.containsKey(key) ? storeQty.get(key) : DBase.getDouble(cur, "ZasMnozstvi");
                            if (qty < ln.mnozstvi) {
                                HashMap<String, Object> hm = new HashMap<>();
                                hm.put("col1", DBase.getString(cur, "ArNazev"));
                                hm.put("col2", String.format("%s / %s", GM.formatQty(qty), GM.formatQty(ln.mnozstvi)));
                                arrWarn.add(hm);
                                if (qty <= 0)
                                    canInsert = false;
                                else
                                    ln.mnozstvi = Math.max(0, qty);
                            }
                            // Only an inserted line uses up stock, so a dropped line leaves the
                            // balance unchanged.
                            if (canInsert)
                                storeQty.put(key, qty - ln.mnozstvi);
                        }
                    }
                    if (canInsert) {
                        // množství ze vzoru
                        if (GM.isGuidValid(ln.polozkaVzorID))
                            ln.mnozstviVzor = ln.mnozstvi + DBase.getDouble(cur, "vzorQty");
                        // do mapy
                        if (GM.isGuidValid(ln.nadrazenaPolozkaID))
                            arrSubLines.add(ln); // podpoložka - vložím jiný map
                        else mapLines.put(ln.id, ln);

                        // maxPoradi counts only lines that were kept.
                        maxPoradi = Math.max(maxPoradi, ln.poradi);
                    }
                    cur.moveToNext();
                }
                cur.close();

                for (ODokladPolozka subLn : arrSubLines) {
                    // A sub-line whose parent is not in mapLines aborts loading. This includes a
                    // parent dropped for lack of stock.
                    if (mapLines.containsKey(subLn.nadrazenaPolozkaID))
                        mapLines.get(subLn.nadrazenaPolozkaID).arrSubLines.add(subLn);
                    else throw new Exception("Internal ERROR: Invalid NadrazenaPolozka_ID");
                }

                // načtu taky detailní info
                cur = DBase.db.rawQuery("SELECT D.* FROM DokladPolozkaDetail D INNER JOIN DokladPolozka P ON (P.ID = D.Polozka) LEFT OUTER JOIN ZasobaDetail ZD ON (ZD.ID = D.ZasDetail) LEFT OUTER JOIN SkladPozice AS SP ON (SP.ID = ZD.SkPozice) WHERE P.Doklad = ? ORDER BY P.ID, ZD.Serie, SP.Kod", new String[]{String.valueOf(id)});
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    String lnId = DBase.getString(cur, "Polozka");
                    ArrayList<ODokladPolozkaDetail> arr = mapLnDetail.get(lnId);
                    if (arr == null) {
                        arr = new ArrayList<>();
                        mapLnDetail.put(lnId, arr);
                    }
                    arr.add(new ODokladPolozkaDetail(cur));
                    cur.moveToNext();
                }
                cur.close();

                // Templates load only when their IDs are valid. If either load fails, init fails.
                if (!((!GM.isGuidValid(hdrData.vzorID) || initOrder(hdrData.vzorID, true)) && (!GM.isGuidValid(hdrData.vzorKontrolaID) || initKontrola(hdrData.vzorKontrolaID, true))))
                    return false;

            } else {
                String typesFrom;
                // Movement type 2 takes receipt stores from the menu. Any other type takes issue
                // stores.
                if (hdrData.typSklPohybu == 2) { // příjem: sklady pro příjem z menu
                    typesFrom = "SELECT SkladyPrijem FROM SkladSkladyPrijem_MenuMenu_SkladyPrijem WHERE Menu_SkladyPrijem = ?";
                } else { // výdej: sklady pro výdej z menu
                    typesFrom = "SELECT SkladyVydej FROM SkladSkladyVydej_MenuMenu_SkladyVydej WHERE Menu_SkladyVydej = ?";
                }
                // Reset here because it is summed over the kept history lines below.
                hdrData.pocetJednotek = 0.0;
                // Parameter order follows the placeholders: the menu ID for the inserted store
                // subquery comes before the history ID. Stock joins only in stores allowed by the
                // menu. Otherwise SklID is null.
                cur = DBase.db.rawQuery(String.format("SELECT P.*, Z.ID AS ZasID, Z.Sklad as SklID, Z.Mnozstvi AS ZasMnozstvi, Z.VydejDoMinusu, A.ID AS ArID, A.Nazev AS ArNazev, A.Jednotka AS ArMJ, A.VychoziCena AS ArCena, A.VychoziTypCeny AS ArTypCeny, A.TypArtiklu AS ArTypAr, A.TypEvidence AS ArTypEv, A.Hmotnost as ArHmotnost, A.DruhSazbyDPH AS ArDruhDPH, A.PovahaDPH_ID AS ArPovahaDPH FROM HistoriePolozka P LEFT OUTER JOIN Artikl AS A ON (A.ID = P.ArtiklID) LEFT OUTER JOIN Zasoba AS Z ON (Z.Artikl = P.ArtiklID AND Z.Sklad = P.SkladID AND Z.Sklad IN (%s)) WHERE Historie = ?", typesFrom), new String[]{String.valueOf(hdrData.fromMenu.id), String.valueOf(id)});
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    ODokladPolozka ln = new ODokladPolozka();
                    ln.loadFromHist(cur);
                    // Discount in percent from the two prices, e.g. 80 after discount on 100 gives
                    // 20. A copy overwrites it with the header discount.
                    ln.sleva = (1 - DBase.getDouble(cur, "CenaPoSleve") / DBase.getDouble(cur, "CenaJednotkova")) * 100d;
                    ln.hmotnostJednotkova = DBase.getDouble(cur, "ArHmotnost");
                    ln.typArtiklu = DBase.getInt(cur, "ArTypAr");
                    // změny při kopírování
                    if (bCopy) {
                        // For type 8 the target stock is looked up in the header's target store.
                        if (hdrData.typDokladu == 8)
                            ln.zasobaCilID = OZasoba.getZasobaID(hdrData.cilovySkladID, ln.artiklID);
                        ln.zadanaMJ = DBase.getString(cur, "ArMJ");
                        ln.sleva = hdrData.sleva;
                        ln.setSazbaDPH(hdrData, DBase.getInt(cur, "ArDruhDPH"), DBase.getString(cur, "ArPovahaDPH"), DBase.getString(cur, "ArID"));
                        if (ln.typArtiklu != 2)
                            ln.setDefaultPrice(hdrData, DBase.getDouble(cur, "ArCena"), DBase.getInt(cur, "ArTypCeny"));
                    }
                    // kontrola množství ve skladu
                    boolean canInsert = true;
                    if (bCopy) {
                        // A history line whose article or allowed store is missing locally is
                        // reported and left out.
                        if (cur.isNull(cur.getColumnIndex("ArID"))) {
                            HashMap<String, Object> hm = new HashMap<>();
                            hm.put("col1", DBase.getString(cur, "ArtiklNazev"));
                            hm.put("col2", "DB-není prod.");
                            arrWarn.add(hm);
                            canInsert = false;
                        } else if (cur.isNull(cur.getColumnIndex("SklID"))) {
                            HashMap<String, Object> hm = new HashMap<>();
                            hm.put("col1", String.format("%s (%s)", DBase.getString(cur, "ArtiklNazev"), DBase.getString(cur, "SkladNazev")));
                            hm.put("col2", "DB-není sklad");
                            arrWarn.add(hm);
                            canInsert = false;
                        } else {
                            // History lines carry no stock ID, so it is taken from the join.
                            ln.zasobaID = DBase.getString(cur, "ZasID"); // id zásoby musíme nastavit
                            if (ln.shouldCheckStoreQty(hdrData, DBase.getBool(cur, "VydejDoMinusu"))) {
                                // Without a stock row the quantity cannot be checked, so the line
                                // is left out.
                                if (!GM.isGuidValid(ln.zasobaID)) {
                                    HashMap<String, Object> hm = new HashMap<>();
                                    hm.put("col1", DBase.getString(cur, "ArNazev"));
                                    hm.put("col2", "-");
                                    arrWarn.add(hm);
                                    canInsert = false;
                                } else {
                                    String key = ln.zasobaID.toUpperCase();
                                    double qty = storeQty.containsKey(key) ? storeQty.get(key) : DBase.getDouble(cur, "ZasMnozstvi");
                                    if (qty < ln.mnozstvi) {
                                        HashMap<String, Object> hm = new HashMap<>();
                                        hm.put("col1", DBase.getString(cur, "ArNazev"));
                                        hm.put("col2", String.format("%s / %s", GM.formatQty(qty), GM.formatQty(ln.mnozstvi)));
                                        arrWarn.add(hm);
                                        if (qty <= 0)
                                            canInsert = false;
                                        else
                                            ln.mnozstvi = Math.max(0, qty);
                                    }
                                    if (canInsert)
                                        storeQty.put(key, qty - ln.mnozstvi);
                                }
                            }
                        }
                    }
                    // do mapy
                    if (canInsert) {
                        hdrData.pocetJednotek += ln.mnozstvi;
                        if (GM.isGuidValid(ln.nadrazenaPolozkaID))
                            arrSubLines.add(ln); // podpoložka - vložím jiný map
                        else mapLines.put(ln.id, ln);
                        maxPoradi = Math.max(maxPoradi, ln.poradi);
                    }
                    cur.moveToNext();
                }
                cur.close();

                for (ODokladPolozka subLn : arrSubLines) {
                    if (mapLines.containsKey(subLn.nadrazenaPolozkaID))
                        mapLines.get(subLn.nadrazenaPolozkaID).arrSubLines.add(subLn);
                    else throw new Exception("Internal ERROR: Invalid NadrazenaPolozka_ID");
                }
            }

            // přegenerovat ID
            if (bCopy) {
                // přemapuji a přegeneruji IDčka pro vložení
                ArrayList<ODokladPolozka> arr = new ArrayList<>();
                // Maps old line IDs to new ones so parent references can be repointed.
                HashMap<String, String> mapID = new HashMap<>();
                // All new IDs are made before any parent is repointed, because HashMap order may
                // put a child before its parent.
                for (ODokladPolozka ln : mapLines.values()) {
                    String oldId = ln.id;
                    ln.resetAfterCopy();
                    mapID.put(oldId, ln.id);
                    arr.add(ln);
                }
                // Cleared because the keys are the old IDs.
                mapLines.clear();

                for (ODokladPolozka ln : arr) {
                    mapLines.put(ln.id, ln);
                    if (mapID.containsKey(ln.nadrazenaPolozkaID)) {
                        ln.nadrazenaPolozkaID = mapID.get(ln.nadrazenaPolozkaID);
                    }
                }

                // Totals are recalculated first because the empty check below reads pocetPolozek.
                hdrData.recalculate(mapLines, true, true);

                // nemá položky
                if (hdrData.pocetPolozek == 0) {
                    GM.ShowErrorAndFinish(this, R.string.errNoDelivGoods);
                    return false;
                }

                // záznamy o chybějících zásobách
                if (arrWarn.size() > 0) {
                    SimpleAdapter adapter = new SimpleAdapter(this, arrWarn, R.layout.rowlistitem_2colsmall, new String[]{"col1", "col2"}, new int[]{R.id.col1, R.id.col2});
                    LayoutInflater inf = getLayoutInflater();
                    View view = inf.inflate(R.layout.execorder_nostore, null);
                    ListView lv = (ListView) view.findViewById(R.id.list);
                    lv.setAdapter(adapter);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(view)
                            .setNeutralButton(R.string.labelOk, null);
                    // The warning dialog is only built here. It is kept in afterInitDlg and not
                    // shown.
                    afterInitDlg = builder.create();
                }
            }

            // artikly z jakéhokoliv skladu jen u dokladů jen ke čtení, kromě typu 8
            allowAllStocks = bReadOnly && hdrData.typDokladu != 8;

            return true;

        } catch (Exception err) {
            // Any exception, including an invalid parent line, ends in an error and finishing.
            GM.ShowErrorAndFinish(this, err, R.string.errDocLoad);
            return false;

        } finally {
            // Closes a cursor left open when an exception skipped its normal close.
            if (cur != null && !cur.isClosed()) cur.close();
        }
    }
}
