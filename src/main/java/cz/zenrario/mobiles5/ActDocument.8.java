package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Document line editor. It keeps the header, per-line detail lists and a running order number that
 * only ever grows.
 */
public class ActDocument extends ActProdSel implements OnHeaderListGetValueListener, OnHeaderListGetColorListener, AdapterView.OnItemLongClickListener {
    // konfigurace skl. pozic
    private HashMap<String, SkladSkPozConfig> mapCfgSkPoz = new HashMap<String, SkladSkPozConfig>();
    private SkladSkPozConfig cfgSkPozTo = new SkladSkPozConfig();

    // maximální pořadí položky
    private int maxPoradi = 0;

    private ODoklad hdrData = new ODoklad();
    /**
     * Detail lists keyed by document line ID, sub-lines included.
     */
    private HashMap<String, ArrayList<ODokladPolozkaDetail>> mapLnDetail
            = new HashMap<String, ArrayList<ODokladPolozkaDetail>>();

    public DlgNumpad numPad = null;
    private DlgSkPosMove dlgSkPosMove = null;

    // NumPad: identifikace special. rezimu pri scanovani EAN
    private boolean specialniRezim = false;

    private DialogInterface.OnDismissListener onDismissAndCheckAutoclose = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Editing and scanning are re-enabled only when autoclose did not close the activity.
            if (!checkAutoClose()) enableEDITSCANOnDismiss.onDismiss(dialog);
        }
    };

    /**
     * Opens the editor for a list row or a scanned object. Scanned objects come as OSkladovaPozice
     * or OArtikl. AQty is the scanned quantity (0 means 1). setScanOnDismiss makes a scan on a
     * line with quantity open a new line.
     */
    private void onEdit(int iPos, Object obj, double AQty, boolean setScanOnDismiss) {
        if (!isEDITEnabled()) return;
        // A second edit request while either dialog is open is ignored.
        if (numPad != null && numPad.isShowing()) return;
        if (dlgSkPosMove != null && dlgSkPosMove.isShowing()) return;

        // Editing stays disabled while the method runs, including every early return. The finally
        // decides what to re-enable.
        enableEDIT(false);

        String stockID = getSelStockId(); // vybrany sklad ve filtru
        Cursor cur = null;

        try {
            // Without a valid stock selected nothing is edited. The finally still re-enables
            // editing.
            if (!GM.isGuidValid(stockID)) return;

            if (isSkPosView) { // evidence sklad. pozic
                // seskenovaná skladová pozice
                OSkladovaPozice pozice = (obj instanceof OSkladovaPozice) ? (OSkladovaPozice) obj : null;
                OSkladovaPozice poziceFrom;

                if (pozice != null) {
                    // scan EAN kódu sklad. pozice
                    cur = DBase.db.rawQuery(getSql(pozice.id), null); // skl. pozice ve vybranem skl.
                    // On this early return the open cursor is closed by the finally.
                    if (!cur.moveToFirst()) {
                        // sklad. pozice nelistuje ve vybranem skladu
                        GM.ShowError(this, String.format("%s\n(%s)",
                                getString(R.string.errSkPosNotListed), pozice.kod));
                        return;
                    }
                    cur.close();
                    poziceFrom = pozice;
                } else if (hdrData.isPrevodka()) {
                    // volba ze seznamu sklad. pozic
                    if (!bReadOnly
                            && (CoApp.zadavatProduktyPouzeScannerem || CoApp.zadavatMnozstviPouzeScannerem)) {
                        // položky pouze scannerem => není povoleno vybrat položku ze seznamu
                        GM.ShowError(this, R.string.msgScannerRequired);
                        return;
                    }

                    Cursor listCur = this.list.getCursor(iPos);
                    if (listCur == null) return;

                    poziceFrom = new OSkladovaPozice(DBase.getString(listCur, 0));
                } else poziceFrom = null;

                // The position-move dialog serves only transfers; other documents open the detail
                // view.
                if (!bReadOnly && hdrData.isPrevodka()) {
                    if (GM.isGuidValid(hdrData.vzorID)
                            && (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne)) {
                        // zakázán příjem nad rámec vzoru
                        GM.ShowInfo(this, R.string.errDelivMax);
                        return;
                    }

                    // The dialog is created once and reused. Its three objects are reset first so
                    // values from the previous move do not leak in.
                    if (dlgSkPosMove == null)
                        dlgSkPosMove = new DlgSkPosMove(this, new OSklad(hdrData.cilovySkladID));
                    else {
                        dlgSkPosMove.skPosFrom.reset();
                        dlgSkPosMove.stockFrom.reset();
                        dlgSkPosMove.skPosTo.reset();
                    }

                    dlgSkPosMove.skPosFrom.copyFrom(poziceFrom);
                    dlgSkPosMove.stockFrom.load(stockID);

                    final String stockFromID = stockID;
                    final OSkladovaPozice scannedSkPos = pozice;
                    dlgSkPosMove.okListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int iID) {
                            // The document is flagged modified before the query runs, so it counts
                            // as modified even if an exception follows.
                            bModified = true;

                            // ziskani artiklu s danym zustatkem na pozici
                            String sql = String.format("SELECT A.*, ZD.ID AS zdID FROM Artikl AS A" +
                                            " INNER JOIN Zasoba AS Z ON (Z.Artikl=A.ID)" +
                                            " INNER JOIN ZasobaDetail AS ZD ON (ZD.Zasoba=Z.ID AND ZD.SkPozice='%s' AND ZD.Mnozstvi <> 0)" +
                                            " ORDER BY A.ID",
                                    dlgSkPosMove.skPosFrom.id);

                            Cursor cursor = null;

                            try {
                                String curArtiklID = "";
                                OArtikl artiklTmp = new OArtikl();
                                // Checked once per confirmation. It controls both the detail
                                // matching and the target position fields below.
                                boolean bCilovaSkPoz = CoApp.existSkPos(hdrData.cilovySkladID);

                                cursor = DBase.db.rawQuery(sql, null);

                                ODokladPolozka polozka = null;
                                ArrayList<ODokladPolozkaDetail> arrDet = null;

                                // Rows come ordered by A.ID, so all balance details of one article
                                // arrive together. A new line is started when the ID changes. The
                                // previous line is finalised here and the last one after the loop;
                                // without the ORDER BY, one article would be split across several
                                // passes.
                                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                                    artiklTmp.load(cursor); // nacteni polozky (artiklu)
                                    // curArtiklID starts empty, so the first row always opens a
                                    // group.
                                    if (!artiklTmp.id.equalsIgnoreCase(curArtiklID)) {
                                        curArtiklID = artiklTmp.id;

                                        // update mnozstvi na skladovych detailech predchoziho artiklu
                                        if (polozka != null) {
                                            polozka.updateQtyFromDet(arrDet);
                                            polozka.recalculate();
                                        }

                                        // zjistit, zda polozka artiklu jiz existuje
                                        polozka = null;
                                        for (ODokladPolozka poz : mapLines.values())
                                            if (poz.artiklID.equalsIgnoreCase(artiklTmp.id)) {
                                                polozka = poz;
                                                break;
                                            }

                                        if (polozka == null) { // polozka neexistuje, je nutno pridat novou
                                            polozka = new ODokladPolozka();
                                            polozka.init(hdrData, artiklTmp, new OZasoba(stockFromID, artiklTmp.id), stockFromID);
                                            polozka.id = GM.newGuid();
                                            polozka.poradi = ++maxPoradi;
                                            for (ODokladPolozka pozPoli : polozka.arrSubLines) {
                                                pozPoli.poradi = ++maxPoradi;
                                                pozPoli.nadrazenaPolozkaID = polozka.id;
                                            }
                                            // pridat do kolekce a do tabulky TmpTrn
                                            mapLines.put(polozka.id, polozka);

                                            polozka.saveToTempTable();
                                        }

                                        arrDet = mapLnDetail.get(polozka.id);
                                        if (arrDet == null) {
                                            arrDet = new ArrayList<ODokladPolozkaDetail>();
                                            mapLnDetail.put(polozka.id, arrDet);
                                        }
                                    }

                                    String detID = DBase.getString(cursor, "zdID");

                                    ODokladPolozkaDetail det;

                                    // zjistit, zda detail jiz neexistuje
                                    det = null;
                                    // An existing detail is reused only if it has the same source
                                    // ZasobaDetail. When the target stock keeps positions, its
                                    // target position must also match. Moving the same source to
                                    // another target position therefore adds a second detail
                                    // instead of overwriting the first.
                                    for (ODokladPolozkaDetail pozDet : arrDet)
                                        if (pozDet.zasDetail.id.equalsIgnoreCase(detID)) {
                                            // pri evidenci cilovych pozic musi odpovidat i cilova skl. pozice
                                            if (!bCilovaSkPoz
                                                    || pozDet.zasDetailCil.skPozID.equalsIgnoreCase(dlgSkPosMove.skPosTo.id)) {
                                                det = pozDet;
                                                break;
                                            }
                                        }

                                    if (det == null) {
                                        // vytvorit novy detail
                                        det = new ODokladPolozkaDetail();
                                        det.id = GM.newGuid();
                                        arrDet.add(det);

                                        // nastavit parametry zdrojoveho zaznamu z detailu zustatku
                                        det.zasDetail.load(detID);
                                        // nastavit parametry cile
                                        if (hdrData.isPrevodka()) {
                                            // Series takes part in the lookup only for articles
                                            // with typEvidence other than 0. Position takes part
                                            // only when the target stock keeps positions.
                                            det.zasDetailCil.load(polozka.zasobaCilID,
                                                    (bCilovaSkPoz ? dlgSkPosMove.skPosTo.id : null),
                                                    (artiklTmp.typEvidence != 0 ? det.zasDetail.serie : null));
                                            // If no target record matches, the detail prepares a
                                            // new one. It carries the source series and expiry so
                                            // the balance keeps them after the move.
                                            if (!det.zasDetailCil.isValid()) {
                                                // zadny cil neodpovida -> novy zaznam v ZasobaDetail
                                                det.zasDetailCil.zasobaID = polozka.zasobaCilID;
                                                det.zasDetailCil.serie = det.zasDetail.serie;
                                                det.zasDetailCil.dtExpirace.setTimeInMillis(det.zasDetail.dtExpirace.getTimeInMillis());

                                                if (bCilovaSkPoz) det.zasDetailCil.skPozID = dlgSkPosMove.skPosTo.id;
                                            }

                                            if (bCilovaSkPoz) det.zasDetailCil.skPozKod = dlgSkPosMove.skPosTo.kod;
                                        }
                                    }

                                    // nastavit mnozstvi
                                    if (artiklTmp.typEvidence == 1)
                                        det.mnozstvi = 1d;
                                    else {
                                        // The quantity is reset to the stored quantity plus the
                                        // source balance, not added to it. Repeating the move
                                        // refreshes the detail rather than doubling it.
                                        det.mnozstvi = det.mnozstviUlozene + det.zasDetail.mnozstvi;

                                        // omezit mnozstvi zustatkem zasoby
                                        double uberVduchem = 0d;
                                        double uberVModifnikacich = 0d;

                                        for (ODokladPolozkaDetail pozDet : arrDet) {
                                            if (pozDet.zasDetail.id.equalsIgnoreCase(det.zasDetail.id)) {
                                                if (!pozDet.id.equalsIgnoreCase(det.id)) uberVduchem += pozDet.mnozstvi; // zapocitat vse krome editovaneho detailu
                                                uberVModifnikacich += pozDet.mnozstviUlozene;
                                            }
                                        }

                                        uberVduchem = GM.round(uberVduchem, 4);
                                        uberVModifnikacich = GM.round(uberVModifnikacich, 4);

                                        // Only movement types 1 and 3 are capped; other types keep
                                        // the full balance. Example: balance 10, this detail
                                        // stored 2, other unsaved details on the same source 5
                                        // gives 12 + 5 - 2 = 15 > 10, so the quantity becomes 10 -
                                        // 5 + 2 = 7.
                                        if (uberVduchem != 0d || uberVModifnikacich != 0d) {
                                            switch (hdrData.typSklPohybu) {
                                                case 1:
                                                case 3:
                                                    // nesmí dojít k výdeji do mínusu
                                                    if (det.mnozstvi + uberVduchem - uberVModifnikacich > det.zasDetail.mnozstvi)
                                                        det.mnozstvi = GM.round(det.zasDetail.mnozstvi - uberVduchem + uberVModifnikacich, 4);
                                                    break;
                                            }
                                        }
                                    }
                                }

                                if (polozka != null) {
                                    polozka.updateQtyFromDet(arrDet);
                                    polozka.recalculate();
                                }

                                // přepočet hlavičky
                                hdrData.recalculate(mapLines);

                                updateSkPosQty();
                                updateStatus();

                                String curFilterId = getSelFilterId();
                                if (scannedSkPos != null && curFilterId.equalsIgnoreCase(ActProdSel.FILTER_DOC)) {
                                    list.getCursor().requery();
                                    list.getListView().invalidateViews();

                                    // nastavit vyber na naskenovanou pozici
                                    Cursor listCursor = list.getCursor();

                                    ListView listView = list.getListView();

                                    int firstVisible = listView.getFirstVisiblePosition(); // ziskat prvni zobrazenou pozici

                                    // nejprve projit viditelne polozky, pokud neni nalezeno, tak pokracovat na ostatni
                                    boolean chck = false;
                                    if (firstVisible < listCursor.getCount()) {
                                        int lastVisible = listView.getLastVisiblePosition();

                                        listCursor.moveToPosition(firstVisible);
                                        while (!listCursor.isAfterLast() && listCursor.getPosition() <= lastVisible) {
                                            if (scannedSkPos.id.equalsIgnoreCase(DBase.getString(listCursor, 0))) {
                                                listView.setSelection(listCursor.getPosition());
                                                chck = true;
                                                break;
                                            }

                                            listCursor.moveToNext();
                                        }
                                    }

                                    if (!chck)
                                        for (listCursor.moveToFirst(); !listCursor.isAfterLast(); listCursor.moveToNext())
                                            if (scannedSkPos.id.equalsIgnoreCase(DBase.getString(listCursor, 0))) {
                                                listView.setSelection(listCursor.getPosition());
                                                break;
                                            }

                                } else
                                    list.getListView().invalidateViews();

                            } catch (Exception e) {
                                GM.ShowError(ActDocument.this, e, R.string.errDbSave);
                            } finally {
                                try {
                                    if (cursor != null && !cursor.isClosed()) cursor.close();
                                } catch (Exception ex) {
                                }
                            }
                        }
                    };

                    dlgSkPosMove.show();

                } else {
                    // The flag stops the finally from changing edit and scan state, which onDetail
                    // then manages.
                    dlgNOEDITSCANShowing = true;
                    enableEDIT(true);

                    onDetail(iPos, obj);
                }

                return;
            }

            // evidence bez skladových pozic
            if (numPad == null) {
                // The numpad is created once with its collections and the header. Later calls only
                // reset it.
                numPad = new DlgNumpad(this, null);
                numPad.arrDocDetails = new ArrayList<>();
                numPad.mapSubLnDetail = new HashMap<>();
                numPad.arrLnProPrebytecneMnozstvi = new ArrayList<>();
                numPad.docHdr = hdrData;
            } else numPad.reset();

            numPad.bReadOnly = bReadOnly;

            OArtikl artikl = (obj instanceof OArtikl) ? (OArtikl) obj : null;
            String ean; // ID editovaneho radku dokladu (null => novy radek)

            if (artikl == null) {
                // volba ze seznamu
                Cursor listCur = this.list.getCursor(iPos);
                if (listCur == null) return;

                // ID artiklu
                numPad.artikl.load(DBase.getString(listCur, 0));

                // Column 0 of the list cursor is the article ID and column 1 the document line ID,
                // which is the key into mapLines.
                ean = DBase.getString(listCur, 1);

                ODokladPolozka docLine = mapLines.get(ean);

                // With the all-stocks filter, the stock of an existing line is used instead of the
                // filter value.
                if (stockID.equalsIgnoreCase(FILTER_ALL) && docLine != null)
                    stockID = docLine.skladID;

                // When the edit was triggered by a scan and the line already has a quantity, a new
                // line is entered instead.
                if (setScanOnDismiss && docLine != null && docLine.mnozstvi > 0d) ean = null;

            } else {
                // naskenovany artikl
                cur = DBase.db.rawQuery(getSql(artikl.id), null);

                if (!cur.moveToFirst()) {
                    GM.ShowError(this, String.format("%s\n(%s)",
                            getString(R.string.errProdNotListed), artikl.nazev));
                    return;
                }

                numPad.artikl.load(artikl.id);

                // When template coverage is limited, the scan goes to the first line still short
                // of its template quantity.
                if (GM.isGuidValid(hdrData.vzorID) && (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne)
                        || GM.isGuidValid(hdrData.vzorKontrolaID) && (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne)) {
                    // prvni polozka, ktera jeste neni vykryta dle vzoru (jinak posledni)
                    ean = null;
                    while (!cur.isAfterLast()) {
                        ean = DBase.getString(cur, 1);

                        ODokladPolozka ln = mapLines.get(ean);
                        if (ln != null && ln.mnozstvi < ln.mnozstviVzor) break;

                        cur.moveToNext();
                    }
                } else ean = DBase.getString(cur, 1);

                cur.close();

                // docLine also decides below whether the scan must open a new line.
                ODokladPolozka docLine = mapLines.get(ean);
                if (stockID.equalsIgnoreCase(FILTER_ALL) && docLine != null)
                    stockID = docLine.skladID;

                // scan vytvari novou polozku
                if (CoApp.scanNovaPolozka && (!GM.isGuidValid(hdrData.vzorID)
                        || !CoApp.zavozVykrytJenDoVyseObj && !CoApp.zavozVykrytPresne
                        && docLine != null && docLine.mnozstvi > 0d)
                        && (!GM.isGuidValid(hdrData.vzorKontrolaID)
                        || !CoApp.kontrolaJenDoVyseDokl && !CoApp.kontrolaVykrytPresne
                        && docLine != null && docLine.mnozstvi > 0d)) ean = null;
            }

            // List selection is refused in scanner-only mode only for articles that have a
            // barcode. Articles with an empty BC can still be picked from the list.
            if (!bReadOnly && (CoApp.zadavatProduktyPouzeScannerem || CoApp.zadavatMnozstviPouzeScannerem)
                    && (artikl == null || !artikl.isValid())
                    && !TextUtils.isEmpty(numPad.artikl.BC)) {
                // položky pouze scannerem => není povoleno vybrat položku ze seznamu
                GM.ShowError(this, R.string.msgScannerRequired);
                return;
            }

            // The final copy is captured by the OK handler, which reloads it to check stock.
            final OZasoba zasoba = new OZasoba(stockID, numPad.artikl.id);
            numPad.zasoba.copyFrom(zasoba);

            if (!bReadOnly) {
                final OArtikl scannedProd = artikl;
                numPad.okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean autoClose = true;
                        try {
                            DlgNumpad numpad = (DlgNumpad) dialog;
                            ODokladPolozka editLine = numpad.docLine;
                            // The numpad edits a copy; whether the line ID is already in mapLines
                            // decides between new and existing.
                            ODokladPolozka line = mapLines.get(editLine.id);
                            boolean isNew;

                            if (line == null) {
                                // nova polozka s nulovym mnozstvim se neuklada
                                if (hdrData.typDokladu != 12 && editLine.mnozstvi == 0d) return;

                                line = new ODokladPolozka();
                                editLine.id = line.id = GM.newGuid();
                                mapLines.put(line.id, line);
                                isNew = true;
                            } else {
                                // An unchanged line saves nothing, but the finally still checks
                                // autoclose.
                                if (line.equalsContent(editLine)) return;
                                isNew = false;
                            }

                            // Note and discount changes are read before copyFrom overwrites the
                            // line. They decide which TmpTrn columns are updated below.
                            boolean noteChanged = !line.poznamka.equalsIgnoreCase(editLine.poznamka);
                            boolean discChanged = line.sleva != editLine.sleva;
                            boolean orderChanged = false;
                            // Kept so that every rejection further down can restore the quantity
                            // the line had before this confirmation.
                            double origQty = line.mnozstvi;

                            line.copyFrom(editLine);
                            // Special mode stamps the scanned (10) and (17) values on the line.
                            if (specialniRezim) {
                                line.value10 = CoApp.ean.specialValue10;
                                line.value17 = CoApp.ean.specialValue17;
                            }

                            // rozdeleni prebytecneho mnozstvi na dalsi polozky vzoru
                            if (numpad.rozdelitPrebytecneMnozstvi
                                    && numpad.arrLnProPrebytecneMnozstvi.size() > 0
                                    && line.mnozstvi > line.mnozstviVzor) {
                                double surplus = line.mnozstvi - line.mnozstviVzor;
                                ArrayList<ODokladPolozkaDetail> arrDet = new ArrayList<ODokladPolozkaDetail>();

                                // Surplus fills the collected template lines in order, each up to
                                // its own template quantity. Example: line 10 against template 6
                                // gives surplus 4; targets with templates 3 and 5 get 3 and 1, and
                                // surplus ends at 0.
                                for (int i = 0; i < numpad.arrLnProPrebytecneMnozstvi.size() && surplus > 0d; i++) {
                                    ODokladPolozka ln = numpad.arrLnProPrebytecneMnozstvi.get(i);
                                    if (ln.mnozstviVzor > 0d) {
                                        if (ln.poradi <= 0) {
                                            ln.poradi = ++maxPoradi;
                                            orderChanged = true;
                                        }
                                        ln.mnozstvi = surplus > ln.mnozstviVzor ? ln.mnozstviVzor : surplus;
                                        surplus = GM.round(surplus - ln.mnozstvi, 4);

                                        if (numpad.bEditDetails) {
                                            // presunout odpovidajici detaily (od konce)
                                            arrDet.clear();
                                            double qty = ln.mnozstvi;
                                            ODokladPolozkaDetail det;
                                            // Details are moved from the end of arrDocDetails. A
                                            // detail smaller than the remaining qty is moved
                                            // whole. Otherwise it is split: the original keeps the
                                            // rest and a new copy takes qty. The step expression
                                            // reads det after this swap, so a split always brings
                                            // qty to 0 and ends the loop. Example: details 3 and 5
                                            // with qty 6 move the 5 whole, then split the 3 into 2
                                            // (kept) and 1 (moved).
                                            for (int j = numpad.arrDocDetails.size() - 1; j >= 0 && qty > 0d; qty = GM.round(qty - det.mnozstvi, 4), j--) {
                                                det = numpad.arrDocDetails.get(j);
                                                if (det.mnozstvi < qty) numpad.arrDocDetails.remove(j);
                                                else {
                                                    det.mnozstvi = GM.round(det.mnozstvi - qty, 4);
                                                    det = new ODokladPolozkaDetail();
                                                    det.copyFrom(numpad.arrDocDetails.get(j));
                                                    det.id = GM.newGuid();
                                                    det.mnozstvi = qty;
                                                }
                                                arrDet.add(det);
                                            }
                                            DlgNumpad.CopyDetails(arrDet, ln.id, mapLnDetail);
                                        }
                                        ln.recalculate();
                                    }
                                }

                                // The edited line drops back to its template quantity. Any surplus
                                // no target could absorb is added back, so no quantity is lost.
                                line.mnozstvi = line.mnozstviVzor;
                                if (surplus > 0d) line.mnozstvi = GM.round(line.mnozstvi + surplus, 4);
                            }

                            if (!numpad.bEditDetails && !editLine.hasSubLines()) {
                                // expirace dle GS1 (17) snizena o zaruku
                                GregorianCalendar dueDate = null;
                                if (specialniRezim && CoApp.ean.specialValue17 != null && !TextUtils.isEmpty(CoApp.ean.specialValue17)) {
                                    dueDate = new GregorianCalendar();
                                    // GS1 (17) is parsed as YYMMDD: two-digit year plus 2000, and
                                    // the month minus 1 because Calendar months are zero-based. A
                                    // value shorter than six characters or with non-digits throws.
                                    // The listener's catch then shows errDataUpdate and cancels
                                    // autoclose.
                                    dueDate.set(Integer.parseInt(CoApp.ean.specialValue17.substring(0, 2)) + 2000, Integer.parseInt(CoApp.ean.specialValue17.substring(2, 4)) - 1, Integer.parseInt(CoApp.ean.specialValue17.substring(4, 6)));
                                    dueDate.add(GregorianCalendar.MONTH, -line.zarukaVzor);
                                }

                                // A date that is already past after subtracting the warranty
                                // months restores the previous quantity and clears the (10) and
                                // (17) values. The rejection stops no later steps.
                                if (dueDate != null && dueDate.before(new GregorianCalendar())) {
                                    line.mnozstvi = origQty;
                                    line.value10 = "";
                                    line.value17 = "";
                                    GM.ShowInfo(ActDocument.this, R.string.errExpiration, null);
                                } else if (GM.isGuidValid(hdrData.vzorID)
                                        && (specialniRezim ? celkoveMnozstviRozdelenychPolozek(line) : line.mnozstvi) > line.mnozstviVzor) {
                                    // With a coverage limit the quantity is rolled back. Without
                                    // one, only a warning is shown and the over-template quantity
                                    // stays.
                                    if (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne) {
                                        line.mnozstvi = origQty;
                                        if (specialniRezim)
                                            GM.ShowInfo(ActDocument.this, getString(R.string.errDelivMaxLeft,
                                                    String.valueOf((int) (line.mnozstviVzor - celkoveMnozstviRozdelenychPolozek(line)))), null);
                                        else
                                            GM.ShowInfo(ActDocument.this, R.string.errDelivMax, onDismissAndCheckAutoclose);
                                        autoClose = false;
                                    } else if (CoApp.zavozUpozornitMnozstviNad) {
                                        GM.ShowInfo(ActDocument.this,
                                                line.mnozstviVzor == 0d ? R.string.msgZavozLineNew : R.string.msgZavozLineOver,
                                                onDismissAndCheckAutoclose);
                                    }
                                } else if (GM.isGuidValid(hdrData.vzorKontrolaID)
                                        && (specialniRezim ? celkoveMnozstviRozdelenychPolozek(line) : line.mnozstvi) > line.mnozstviVzor
                                        && (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne)) {
                                    line.mnozstvi = origQty;
                                    GM.ShowInfo(ActDocument.this, R.string.errKontrolaMax, onDismissAndCheckAutoclose);
                                    autoClose = false;
                                }

                                // kontrola stavu zasoby
                                zasoba.load(zasoba.skladID, numpad.artikl.id);
                                // Articles of typArtiklu 1 or 5 and stock records allowing
                                // negative issues skip the stock check entirely.
                                if (!zasoba.vydejDoMinusu && numpad.artikl.typArtiklu != 1 && numpad.artikl.typArtiklu != 5) {
                                    // Available stock is the balance corrected by the unsaved
                                    // changes of other lines on the same stock record. Issues (1,
                                    // 3) subtract them; receipts (2) add them.
                                    double available = zasoba.mnozstvi;
                                    for (ODokladPolozka ln : mapLines.values()) {
                                        if (ln.zasobaID.equalsIgnoreCase(line.zasobaID) && !ln.id.equalsIgnoreCase(line.id)) {
                                            switch (hdrData.typSklPohybu) {
                                                case 1:
                                                case 3:
                                                    available -= ln.mnozstvi - ln.mnozstviUlozene;
                                                    break;
                                                case 2:
                                                    available += ln.mnozstvi - ln.mnozstviUlozene;
                                                    break;
                                            }
                                        }
                                    }

                                    switch (hdrData.typSklPohybu) {
                                        case 2:
                                            // For receipts only a reduction is checked. Example: 5
                                            // stored, 1 entered is a reduction of 4; with 3
                                            // available the quantity becomes 5 - 3 = 2.
                                            if (line.mnozstviUlozene - line.mnozstvi > available) {
                                                line.mnozstvi = GM.round(line.mnozstviUlozene - available, 4);
                                                GM.ShowInfo(ActDocument.this, String.format("%s %s %s",
                                                        getResources().getString(R.string.msgMinQty),
                                                        GM.formatQty(line.mnozstvi), numpad.artikl.MJ),
                                                        autoClose ? onDismissAndCheckAutoclose : null);
                                                autoClose = false;
                                            }
                                            break;
                                        case 1:
                                        case 3:
                                            // Example for issues: balance 10, other lines unsaved
                                            // 4, so 6 is available. This line has 1 stored and 9
                                            // entered, a change of 8 > 6, so it is clamped to 1 +
                                            // 6 = 7.
                                            if (line.mnozstvi - line.mnozstviUlozene > available) {
                                                line.mnozstvi = GM.round(line.mnozstviUlozene + available, 4);
                                                GM.ShowInfo(ActDocument.this, String.format("%s %s %s",
                                                        getResources().getString(R.string.msgMaxQty),
                                                        GM.formatQty(line.mnozstvi), numpad.artikl.MJ),
                                                        autoClose ? onDismissAndCheckAutoclose : null);
                                                autoClose = false;
                                            }
                                            break;
                                    }
                                }
                            } else {
                                // Edited details replace the line's entries in mapLnDetail.
                                if (numpad.bEditDetails) {
                                    DlgNumpad.CopyDetails(numpad.arrDocDetails, line.id, mapLnDetail);
                                    if (GM.isGuidValid(hdrData.vzorID)
                                            && (specialniRezim ? celkoveMnozstviRozdelenychPolozek(line) : line.mnozstvi) > line.mnozstviVzor
                                            && CoApp.zavozUpozornitMnozstviNad) {
                                        GM.ShowInfo(ActDocument.this,
                                                line.mnozstviVzor == 0d ? R.string.msgZavozLineNew : R.string.msgZavozLineOver,
                                                onDismissAndCheckAutoclose);
                                        autoClose = false;
                                    }
                                }

                                if (editLine.hasSubLines()) {
                                    boolean evSadaSubModif = false;
                                    for (ODokladPolozka sub : numPad.docLine.arrSubLines) {
                                        if (sub.getArtikl().typEvidence != 0) evSadaSubModif = true;
                                    }

                                    // expirace dle GS1 (17) snizena o zaruku
                                    GregorianCalendar dueDate = null;
                                    if (scannedProd != null && specialniRezim
                                            && CoApp.ean.specialValue17 != null && !TextUtils.isEmpty(CoApp.ean.specialValue17)) {
                                        dueDate = new GregorianCalendar();
                                        dueDate.set(Integer.parseInt(CoApp.ean.specialValue17.substring(0, 2)) + 2000, Integer.parseInt(CoApp.ean.specialValue17.substring(2, 4)) - 1, Integer.parseInt(CoApp.ean.specialValue17.substring(4, 6)));
                                        dueDate.add(GregorianCalendar.MONTH, -line.zarukaVzor);
                                    }

                                    if (dueDate != null && dueDate.before(new GregorianCalendar())) {
                                        line.mnozstvi = origQty;
                                        line.value10 = "";
                                        line.value17 = "";
                                        GM.ShowInfo(ActDocument.this, R.string.errExpiration, null);
                                    } else if (scannedProd != null && CoApp.zadavatProduktyPouzeScannerem
                                            && CoApp.zadavatMnozstviPouzeScannerem && !numPad.bEditDetails
                                            && !CoApp.podpolozkyPotvrzovatMnozstvi && !CoApp.evidovatSkladPozice
                                            && !evSadaSubModif) {
                                        if (GM.isGuidValid(hdrData.vzorID)
                                                && (specialniRezim ? celkoveMnozstviRozdelenychPolozek(line) : line.mnozstvi) > line.mnozstviVzor) {
                                            if (!CoApp.zavozVykrytJenDoVyseObj && !CoApp.zavozVykrytPresne) {
                                                if (CoApp.zavozUpozornitMnozstviNad)
                                                    GM.ShowInfo(ActDocument.this,
                                                            line.mnozstviVzor == 0d ? R.string.msgZavozLineNew : R.string.msgZavozLineOver,
                                                            autoClose ? onDismissAndCheckAutoclose : null);
                                            } else {
                                                line.mnozstvi = origQty;
                                                if (specialniRezim)
                                                    GM.ShowInfo(ActDocument.this, getString(R.string.errDelivMaxLeft,
                                                            String.valueOf((int) (line.mnozstviVzor - celkoveMnozstviRozdelenychPolozek(line)))), null);
                                                else
                                                    GM.ShowInfo(ActDocument.this, R.string.errDelivMax,
                                                            autoClose ? onDismissAndCheckAutoclose : null);
                                                autoClose = false;
                                            }
                                        } else if (GM.isGuidValid(hdrData.vzorKontrolaID)
                                                && (specialniRezim ? celkoveMnozstviRozdelenychPolozek(line) : line.mnozstvi) > line.mnozstviVzor) {
                                            if (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne) {
                                                line.mnozstvi = origQty;
                                                GM.ShowInfo(ActDocument.this, R.string.errKontrolaMax,
                                                        autoClose ? onDismissAndCheckAutoclose : null);
                                                autoClose = false;
                                            }
                                        } else {
                                            // Sub-line details reach mapLnDetail only here and in
                                            // the branch below. The template and check branches
                                            // above leave them out.
                                            for (ODokladPolozka sub : editLine.arrSubLines)
                                                DlgNumpad.CopyDetails(numpad.mapSubLnDetail.get(sub.id), sub.id, mapLnDetail);
                                        }
                                    } else {
                                        for (ODokladPolozka sub : editLine.arrSubLines)
                                            DlgNumpad.CopyDetails(numpad.mapSubLnDetail.get(sub.id), sub.id, mapLnDetail);
                                    }
                                }
                            }

                            // ulozeni polozky
                            bModified = true;

                            // For types 1 and 20 the header delivery date becomes the latest line
                            // delivery date. The size check keeps it from being set to zero time
                            // on an empty document.
                            if ((hdrData.typDokladu == 1 || hdrData.typDokladu == 20) && mapLines.size() > 0) {
                                long maxDatum = 0;
                                for (ODokladPolozka ln : mapLines.values())
                                    maxDatum = Math.max(maxDatum, ln.datumDod.getTimeInMillis());

                                hdrData.datumSplatDod.setTimeInMillis(maxDatum);
                            }

                            // priradit poradi
                            if (line.poradi <= 0) {
                                line.poradi = ++maxPoradi;

                                for (ODokladPolozka pozPoli : line.arrSubLines) {
                                    pozPoli.poradi = ++maxPoradi;
                                    pozPoli.nadrazenaPolozkaID = line.id;
                                }

                                if (GM.isGuidValid(hdrData.vzorID))
                                    for (ODokladPolozka pozPol : mapLines.values()) {
                                        if (GM.isGuidValid(pozPol.nadrazenaPolozkaID) && pozPol.nadrazenaPolozkaID.equalsIgnoreCase(line.id))
                                            pozPol.poradi = ++maxPoradi;
                                    }

                                orderChanged = true;
                            }

                            // A line with zero quantity, zero stored quantity and zero template
                            // quantity leaves the document, except for type 12. The same condition
                            // deletes its TmpTrn row below; the two must stay identical.
                            if (hdrData.typDokladu != 12 && line.mnozstvi == 0d && line.mnozstviUlozene == 0d && line.mnozstviVzor == 0d)
                                mapLines.remove(line.id);
                            else line.recalculate();

                            hdrData.recalculate(mapLines);

                            if (CoApp.existSkPos(zasoba.skladID)) updateSkPosQty();
                            updateStatus();

                            String curFilterId = getSelFilterId();

                            if (hdrData.typDokladu != 12 && line.mnozstvi == 0d && line.mnozstviUlozene == 0d && line.mnozstviVzor == 0d)
                                DBase.db.execSQL(String.format("DELETE FROM TmpTrn WHERE Line='%s'", line.id));
                            else if (isNew || orderChanged || noteChanged || discChanged) {
                                if (isNew) line.saveToTempTable();
                                else {
                                    ContentValues cv = new ContentValues();
                                    if (orderChanged) cv.put("Poradi", Integer.valueOf(line.poradi));
                                    if (noteChanged) cv.put("Pozn", line.poznamka);
                                    if (discChanged) cv.put("Sleva", Double.valueOf(line.sleva));

                                    DBase.db.update("TmpTrn", cv, "Line=? AND Sklad=? AND Artikl=?",
                                            new String[]{line.id, line.skladID, line.artiklID});
                                }
                            }

                            // After a scan in a filter other than the document or last-items
                            // filter, the list switches to the last-items filter.
                            if (scannedProd != null && !curFilterId.equalsIgnoreCase(ActProdSel.FILTER_DOC)
                                    && !curFilterId.equalsIgnoreCase(ActProdSel.FILTER_LAST)) {
                                // prepnout filtr na posledni polozky
                                for (int i = 0; i < spFilter.getCount(); i++)
                                    if (((SpinnerString) spFilter.getItemAtPosition(i)).value.equalsIgnoreCase(ActProdSel.FILTER_LAST)) {
                                        spFilter.setSelection(i);
                                        break;
                                    }

                            } else if (!curFilterId.equalsIgnoreCase(ActProdSel.FILTER_LAST)
                                    && (!curFilterId.equalsIgnoreCase(ActProdSel.FILTER_DIFF) || line.mnozstvi != line.mnozstviVzor)) {
                                // aktualizovat obsah seznamu
                                if (!isNew && (line.mnozstvi != 0d || line.mnozstviUlozene != 0d || GM.isGuidValid(line.polozkaVzorID))
                                        && (!orderChanged || !list.shownColumns.contains(R.string.labelPoradi))
                                        && (!noteChanged || !list.shownColumns.contains(R.string.labelDocPolNote))) {
                                    if (discChanged && list.shownColumns.contains(R.string.labelDiscRate))
                                        list.getCursor().requery();
                                } else list.getCursor().requery();

                                list.getListView().invalidateViews();
                            } else onUpdateData(-1);

                            if (scannedProd != null && curFilterId.equalsIgnoreCase(ActProdSel.FILTER_DOC)) {
                                // nastavit vyber na ulozenou polozku
                                Cursor cursor = list.getCursor();

                                ListView listView = list.getListView();

                                int firstVisible = listView.getFirstVisiblePosition(); // ziskat prvni zobrazenou pozici

                                // nejprve projit viditelne polozky, pokud neni nalezeno, tak pokracovat na ostatni
                                boolean chck = false;
                                // Visible rows are searched first so the selection does not jump
                                // when the line is already on screen; otherwise the whole cursor
                                // is searched. Column 1 of the list holds the line ID.
                                if (firstVisible < cursor.getCount()) {
                                    int lastVisible = listView.getLastVisiblePosition();

                                    cursor.moveToPosition(firstVisible);
                                    while (!cursor.isAfterLast() && cursor.getPosition() <= lastVisible) {
                                        if (line.id.equalsIgnoreCase(DBase.getString(cursor, 1))) {
                                            listView.setSelection(cursor.getPosition());
                                            chck = true;
                                            break;
                                        }

                                        cursor.moveToNext();
                                    }
                                }

                                if (!chck)
                                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                                        if (line.id.equalsIgnoreCase(DBase.getString(cursor, 1))) {
                                            listView.setSelection(cursor.getPosition());
                                            break;
                                        }
                            }

                        } catch (Exception e) {
                            autoClose = false;
                            GM.ShowError(ActDocument.this, e, R.string.errDataUpdate);
                        } finally {
                            // The finally also runs after the early returns above, so saving
                            // nothing still checks autoclose. Any exception has already set
                            // autoClose to false.
                            if (autoClose) checkAutoClose();
                        }
                    }
                };

                // zaporny stav zasoby
                if (numPad.artikl.typArtiklu != 1 && numPad.artikl.typArtiklu != 5
                        && !numPad.artikl.isSadaKomplet()
                        && zasoba.mnozstvi < 0d && !zasoba.vydejDoMinusu
                        && (hdrData.typSklPohybu == 1 || hdrData.typSklPohybu == 3)) {
                    // The numpad does not open at all for an issue from a stock record that is
                    // already negative. Articles of typArtiklu 1 or 5, complete sets and records
                    // allowing negative issues are exempt, and read-only documents are never
                    // checked.
                    GM.ShowError(this, R.string.errStoreQtyNegative);
                    return;
                }
            }

            // detekce nove polozky
            ODokladPolozka docLine = GM.isGuidValid(ean) ? mapLines.get(ean) : null;

            // A new line is refused for type 15, and whenever template or check coverage is
            // limited.
            if (docLine == null) {
                if (hdrData.typDokladu == 15) {
                    GM.ShowInfo(this, R.string.errExpNewLine);
                    return;
                }
                if (GM.isGuidValid(hdrData.vzorID)
                        && (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne)) {
                    GM.ShowInfo(this, R.string.errDelivMax);
                    return;
                }
                if (GM.isGuidValid(hdrData.vzorKontrolaID)
                        && (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne)) {
                    GM.ShowInfo(this, R.string.errKontrolaMax);
                    return;
                }

                // nastavit parametry novemu dokl. radku
                numPad.docLine.init(hdrData, numPad.artikl, zasoba, stockID);

                if (artikl != null)
                    numPad.docLine.zadanaMJ = artikl.MJ;

            } else {
                // kopie existujici polozky
                numPad.initQty = docLine.mnozstvi;
                numPad.docLine.copyFrom(docLine);

                if (artikl != null && !numPad.docLine.zadanaMJ.equals(artikl.MJ))
                    numPad.docLine.zadanaMJ = numPad.artikl.MJ;

                ArrayList<ODokladPolozkaDetail> docDetails = mapLnDetail.get(docLine.id);
                if (docDetails != null) {
                    for (ODokladPolozkaDetail docDetail : docDetails) {
                        // Details with zero quantity and zero template quantity are skipped. The
                        // rest are copied, so cancelling the numpad leaves mapLnDetail unchanged.
                        if (docDetail.mnozstvi == 0d && docDetail.mnozstviVzor == 0d) continue;
                        numPad.arrDocDetails.add(new ODokladPolozkaDetail(docDetail));
                    }
                }

                // kopie podpolozek
                if (numPad.docLine.hasSubLines())
                    for (ODokladPolozka docSubLineFrom : numPad.docLine.arrSubLines) {
                        // Sub-line details are copied only for sub-lines that already have an
                        // entry in mapLnDetail.
                        if (mapLnDetail.containsKey(docSubLineFrom.id)) {
                            ArrayList<ODokladPolozkaDetail> subDetails = new ArrayList<ODokladPolozkaDetail>();
                            numPad.mapSubLnDetail.put(docSubLineFrom.id, subDetails);

                            for (ODokladPolozkaDetail docDetail : mapLnDetail.get(docSubLineFrom.id))
                                if (docDetail.mnozstvi != 0d || docDetail.mnozstviVzor != 0d)
                                    subDetails.add(new ODokladPolozkaDetail(docDetail));
                        }
                    }
            }

            // Any existing detail forces detail editing. Without details, isEditDetails decides,
            // and only when editing is allowed.
            numPad.bEditDetails = numPad.arrDocDetails.size() > 0;

            if (!bReadOnly && !numPad.bEditDetails)
                numPad.bEditDetails = numPad.docLine.isEditDetails(numPad.artikl, hdrData);

            // inventurni soupis s online kontrolou => automaticky vyplnit mnozstvi
            if (!bReadOnly && !numPad.bEditDetails
                    && hdrData.typDokladu == 14 && hdrData.kontrolaOnline
                    && numPad.docLine.mnozstvi == 0d)
                numPad.docLine.mnozstvi = numPad.docLine.mnozstviVzor;

            else if (!bReadOnly && !numPad.bEditDetails) {
                // Example: template 8 with stock 5 on an issue suggests 5, and negative stock
                // suggests 0. Movement type 3 without a template suggests the stock balance.
                if (CoApp.predvyplnovatOcekMnozstvi && numPad.docLine.mnozstvi == 0d
                        && (numPad.docLine.mnozstviVzor > 0d || hdrData.typSklPohybu == 3)) {
                    // návrh množství
                    if (numPad.docLine.mnozstviVzor > 0d) {
                        numPad.docLine.mnozstvi = numPad.docLine.mnozstviVzor;

                        if ((hdrData.typSklPohybu == 1 || hdrData.typSklPohybu == 3)
                                && !zasoba.vydejDoMinusu && zasoba.mnozstvi < numPad.docLine.mnozstvi)
                            numPad.docLine.mnozstvi = (zasoba.mnozstvi < 0d ? 0d : zasoba.mnozstvi);

                    } else
                        // množství zůstatku zásoby
                        numPad.docLine.mnozstvi = (zasoba.mnozstvi < 0d ? 0d : zasoba.mnozstvi);

                } else if (docLine == null || artikl != null) {
                    // In special mode, a scan whose (10) and (17) differ from the line's creates
                    // or updates a separate line for that combination instead of adding to the
                    // edited one.
                    if (specialniRezim
                            && !TextUtils.isEmpty(numPad.docLine.value10)
                            && !TextUtils.isEmpty(numPad.docLine.value17)
                            && (!numPad.docLine.value10.equals(CoApp.ean.specialValue10)
                            || !numPad.docLine.value17.equals(CoApp.ean.specialValue17))) {
                        // vyhledat polozku se stejnym EAN a hodnotami (10) a (17)
                        ODokladPolozka existing = null;
                        // The first line is taken whose article has the scanned code as main or
                        // alternative barcode and whose (10) and (17) both match.
                        for (Map.Entry<String, ODokladPolozka> entry : mapLines.entrySet())
                            if ((CoApp.ean.eanCode.equals(entry.getValue().getArtikl().BC) || alternativeCodesContainEan(CoApp.ean.eanCode, entry.getValue().getArtikl().arrAltBC))
                                    && entry.getValue().value10.equals(CoApp.ean.specialValue10)
                                    && entry.getValue().value17.equals(CoApp.ean.specialValue17)) {
                                existing = entry.getValue();
                                break;
                            }

                        // A scan without an explicit quantity counts as 1.
                        if (AQty == 0d) AQty = 1d;

                        if (existing != null) {
                            // expirace dle GS1 (17) snizena o zaruku
                            GregorianCalendar dueDate = null;

                            if (CoApp.ean.specialValue17 != null && !TextUtils.isEmpty(CoApp.ean.specialValue17)) {
                                dueDate = new GregorianCalendar();
                                dueDate.set(Integer.parseInt(CoApp.ean.specialValue17.substring(0, 2)) + 2000, Integer.parseInt(CoApp.ean.specialValue17.substring(2, 4)) - 1, Integer.parseInt(CoApp.ean.specialValue17.substring(4, 6)));
                                dueDate.add(GregorianCalendar.MONTH, -existing.zarukaVzor);
                            }

                            // Past expiry and, under a coverage limit, exceeding the template with
                            // the lines already split off both leave the line unchanged.
                            if (dueDate != null && dueDate.before(new GregorianCalendar())) {
                                GM.ShowInfo(this, R.string.errExpiration, null);

                            } else if (celkoveMnozstviRozdelenychPolozek(existing) + AQty > existing.mnozstviVzor
                                    && (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne))
                                GM.ShowInfo(this, getString(R.string.errDelivMaxLeft,
                                        String.valueOf((int) (existing.mnozstviVzor - celkoveMnozstviRozdelenychPolozek(existing)))), null);
                            else
                                existing.mnozstvi += AQty;

                        } else {
                            // nova polozka s hodnotami (10) a (17) ze skenu
                            ODokladPolozka editLine = numPad.docLine;

                            GregorianCalendar dueDate = null;

                            if (CoApp.ean.specialValue17 != null && !TextUtils.isEmpty(CoApp.ean.specialValue17)) {
                                dueDate = new GregorianCalendar();
                                dueDate.set(Integer.parseInt(CoApp.ean.specialValue17.substring(0, 2)) + 2000, Integer.parseInt(CoApp.ean.specialValue17.substring(2, 4)) - 1, Integer.parseInt(CoApp.ean.specialValue17.substring(4, 6)));
                                dueDate.add(GregorianCalendar.MONTH, -editLine.zarukaVzor);
                            }

                            if (dueDate != null && dueDate.before(new GregorianCalendar())) {
                                GM.ShowInfo(this, R.string.errExpiration, null);

                            } else if (celkoveMnozstviRozdelenychPolozek(editLine) + AQty > editLine.mnozstviVzor
                                    && (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne)) {
                                GM.ShowInfo(this, getString(R.string.errDelivMaxLeft,
                                        String.valueOf((int) (editLine.mnozstviVzor - celkoveMnozstviRozdelenychPolozek(editLine)))), null);

                            } else {
                                ODokladPolozka ln = new ODokladPolozka();
                                try {
                                    // The checked exception is wrapped so that the outer catch
                                    // reports it as errDbRead.
                                    ln.copyFromExceptValue10And17(editLine, CoApp.ean.specialValue10, CoApp.ean.specialValue17, AQty);
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }

                                ln.id = GM.newGuid();
                                ln.poradi = ++maxPoradi;

                                mapLines.put(ln.id, ln);

                                // zapis do pracovni tabulky
                                ln.saveToTempTable();
                            }
                        }

                        // prepocteni hlavicky
                        try {
                            hdrData.recalculate(mapLines, true, true);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }

                        // zobrazit
                        list.updateContent();
                        ((HeaderListCursorAdapter) list.getListView().getAdapter()).notifyDataSetChanged();

                    } else {
                        // Without special handling, each scan adds its quantity (default 1) to the
                        // line shown in the numpad.
                        numPad.docLine.mnozstvi += (AQty != 0d ? AQty : 1d);
                        if (specialniRezim) {
                            numPad.docLine.value10 = CoApp.ean.specialValue10;
                            numPad.docLine.value17 = CoApp.ean.specialValue17;
                        }
                    }
                }

                // Sub-line quantities are recomputed from the parent after the quantity change.
                if (numPad.docLine.hasSubLines()) // aktualizace mnozstvi na podpolozkach
                    numPad.docLine.updateQtyOnSubLines(hdrData, numPad.mapSubLnDetail);
            }

            // Template lines of the same stock record with no quantity yet, other than the edited
            // one, are the targets for surplus splitting in the OK handler.
            if (GM.isGuidValid(hdrData.vzorID) && numPad.docLine.mnozstviVzor > 0d
                    && !numPad.docLine.hasSubLines()) {
                // seznam položek vzoru téže zásoby pro přebytečné množství
                for (ODokladPolozka poz : mapLines.values()) {
                    if (poz.mnozstviVzor > 0d && poz.mnozstvi == 0d
                            && poz.zasobaID.equalsIgnoreCase(zasoba.id) && !poz.id.equalsIgnoreCase(ean))
                        numPad.arrLnProPrebytecneMnozstvi.add(poz);
                }
            }

            numPad.docLine.updateDefautlSkPoz(hdrData, mapCfgSkPoz, cfgSkPozTo);

            // Special mode confirms at once without showing the numpad.
            if (specialniRezim) {
                // automatické potvrzení položky
                numPad.okListener.onClick(numPad, AlertDialog.BUTTON_POSITIVE);

            } else if (numPad.docLine.hasSubLines()) {
                // A sub-line with typEvidence other than 0 needs its series or expiry entered, so
                // auto-confirm is off.
                boolean evSadaSubModif = false;
                for (ODokladPolozka sub : numPad.docLine.arrSubLines) {
                    if (sub.getArtikl().typEvidence != 0) {
                        evSadaSubModif = true;
                    }
                }

                if (!bReadOnly && artikl != null && CoApp.zadavatProduktyPouzeScannerem && CoApp.zadavatMnozstviPouzeScannerem
                        && !numPad.bEditDetails && !CoApp.podpolozkyPotvrzovatMnozstvi
                        && !CoApp.evidovatSkladPozice && !evSadaSubModif)
                    numPad.okListener.onClick(numPad, AlertDialog.BUTTON_POSITIVE);
                else
                    numPad.show();

            } else if (!bReadOnly && artikl != null && (CoApp.zadavatMnozstviPouzeScannerem || CoApp.scanovatBezPotvrzovani)
                    && !numPad.bEditDetails)
                numPad.okListener.onClick(numPad, AlertDialog.BUTTON_POSITIVE);

            else numPad.show();

            // predat GS1 kod numpadu (serie / expirace)
            if (artikl != null && artikl.typEvidence != 0 && CoApp.ean.isGSCode
                    && CoApp.ean.eanCode.equalsIgnoreCase(artikl.BC))
                numPad.onBarCode(CoApp.ean.eanOrgScanned);

        } catch (Exception e) {
            GM.ShowError(this, e, R.string.errDbRead);
        } finally {
            try {
                if (cur != null && !cur.isClosed()) cur.close();
            } catch (Exception ex) {
            }

            // When onDetail took over, edit and scan state is left to it. An open position-move
            // dialog re-enables only the scanner, and only for transfers into a stock with
            // positions. An open numpad re-enables only the scanner; in every other case editing
            // is re-enabled.
            if (!dlgNOEDITSCANShowing) {
                if (isSkPosView) {
                    if (dlgSkPosMove != null && dlgSkPosMove.isShowing()) {
                        if (hdrData.isPrevodka() && CoApp.existSkPos(hdrData.cilovySkladID))
                            enableSCANNER(true);
                    } else
                        enableEDIT(true);

                } else if (numPad != null && numPad.isShowing()) enableSCANNER(true);
                else enableEDIT(true);
            }
        }
    }
}
