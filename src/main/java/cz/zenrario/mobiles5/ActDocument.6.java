package cz.zenrario.mobiles5;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * Document editing screen built on the product picker. It routes scanner input to whichever dialog
 * is open and builds the SQL for the product list or the storage-position list from the document
 * header.
 */
public class ActDocument extends ActProdSel implements OnHeaderListGetValueListener, OnHeaderListGetColorListener, AdapterView.OnItemLongClickListener  {
    private ODoklad hdrData = new ODoklad();
    /**
     * Comma-separated list of line IDs, already quoted, placed verbatim inside "TmpTrn.Line IN
     * (...)" for the special filter. When empty, that filter matches no rows.
     */
    private String strSpecLineIN = "";
    public DlgNumpad numPad = null;
    private DlgSkPosMove dlgSkPosMove = null;
    private boolean specialniRezim = false;

    @Override
    protected void onBarCode(String barCode) {
        // An open numpad or position-move dialog takes the scan before the product list. The
        // scanner is turned back on afterwards unless the no-edit scan dialog is showing.
        if (numPad != null && numPad.isShowing()) {
            numPad.onBarCode(barCode);
            if(!dlgNOEDITSCANShowing) enableSCANNER(true);
        } else if (dlgSkPosMove != null && dlgSkPosMove.isShowing()) {
            dlgSkPosMove.onBarCode(barCode);
            if(!dlgNOEDITSCANShowing) enableSCANNER(true);
        } else super.onBarCode(barCode, specialniRezim);
    }

    @Override
    protected boolean joinZasobyForScan() {
        // Stock is joined for a scan only when the movement type is not 2 or 4, the document is
        // not an order or offer while sets exist, and a single stock is selected.
        return hdrData.typSklPohybu != 2 && hdrData.typSklPohybu != 4 && (!(hdrData.isObjednavka() || hdrData.isNabidka()) || !CoApp.existujiSadyKomplety) && !FILTER_ALL.equalsIgnoreCase(getSelStockId());
    }

    private String getSql(String prodID) {
        // prodID "CNT" (any case) asks for a row count only. Any other non-empty value asks for
        // that single product's row. Empty asks for the whole filtered and sorted list.
        boolean onlyRecCnt = !TextUtils.isEmpty(prodID) && prodID.equalsIgnoreCase("CNT");
        boolean skipTree = !onlyRecCnt && !TextUtils.isEmpty(prodID);
        String stockID = getSelStockId();
        // A single-product lookup with a specific stock ignores the active filter, so the product
        // is found even when the filter would hide it.
        String filterID = skipTree && !stockID.equalsIgnoreCase(FILTER_ALL) ? FILTER_ALL : getSelFilterId();
        StringBuilder sql = new StringBuilder();
        StringBuilder sqlCond = new StringBuilder();
        if (isSkPosView) {
            // For movement types 2 and 4, positions without any stock detail still appear, with a
            // NULL quantity. The store filter always forces the inner join.
            boolean leftJoinSkPoz = !filterID.equalsIgnoreCase(FILTER_STORE) && (hdrData.typSklPohybu == 2 || hdrData.typSklPohybu == 4);
            // The grouped query yields one row per position, so the count has to be taken over it
            // as a subquery. That is why the closing parenthesis is added after GROUP BY.
            if (onlyRecCnt) sql.append("SELECT COUNT(ID) FROM (");
            sql.append("SELECT SP.ID, SP.Kod, SUM(ZD.Mnozstvi) AS storeQty FROM SkladPozice AS SP");
            if (filterID.equalsIgnoreCase(FILTER_DOC))
                sql.append(String.format(" INNER JOIN TmpSkPos T ON (T.SkPos = SP.ID AND SP.Sklad = '%s')", stockID));
            sql.append(String.format(" %s JOIN ZasobaDetail AS ZD ON (ZD.SkPozice=SP.ID AND SP.Sklad = '%s')", leftJoinSkPoz ? "LEFT OUTER" : "INNER", stockID));
            if (skipTree) sqlCond.append(String.format("SP.ID = '%s'", prodID));
            else sqlCond.append(String.format("SP.Sklad = '%s'", stockID));
            // Movement types 1 and 3 and the store filter list only positions holding stock. The
            // document filter is exempt because its positions come from TmpSkPos.
            if (!filterID.equalsIgnoreCase(FILTER_DOC) && (hdrData.typSklPohybu == 1 || hdrData.typSklPohybu == 3 || filterID.equalsIgnoreCase(FILTER_STORE))) {
                if (sqlCond.length() > 0) sqlCond.append(" AND");
                sqlCond.append(" ZD.Mnozstvi > 0");
            }
            if (filterID.equalsIgnoreCase(FILTER_FULLTEXT) && !TextUtils.isEmpty(filterFullText)) {
                ColumnMapping colSrc = list.getSearchColumn();
                if (colSrc != null && !TextUtils.isEmpty(colSrc.dbName)) {
                    String fldName = colSrc.dbName;
                    if (sqlCond.length() > 0) sqlCond.append(" AND");
                    // Quotes are doubled so the text stays one SQL literal. "%%" emits the LIKE
                    // wildcard, so "ab" becomes LIKE '%ab%'.
                    sqlCond.append(String.format(" %s LIKE '%%%s%%'", fldName, filterFullText.replace("'", "''")));
                }
            }
            if (sqlCond.length() > 0) {
                sql.append(" WHERE ");
                sql.append(sqlCond.toString());
            }
            sql.append(" GROUP BY SP.ID, SP.Kod");
            if (onlyRecCnt) sql.append(")");
        } else {
            boolean joinTmpTrn = false;
            boolean joinZasoba = hdrData.isObjednavka() || hdrData.isNabidka() || filterID != FILTER_ALL || hdrData.typSklPohybu == 1 || hdrData.typSklPohybu == 3;
            boolean joinPriceList = GM.isGuidValid(hdrData.fromMenu.cenikID) && hdrData.fromMenu.cenikOmezujeArtikly;
            boolean joinStock = false;
            boolean joinSkPoz = false;
            if (onlyRecCnt) {
                if (hdrData.fromHist) sql.append("SELECT COUNT(P.ID)");
                else sql.append("SELECT COUNT(A.ID)");
            }else {
                // A.ID and TmpTrn.Line always come first, so every full listing needs TmpTrn
                // joined. The join further down is added whenever onlyRecCnt is false.
                sql.append("SELECT A.ID, TmpTrn.Line");
                if (!skipTree) {
                    ArrayList<ColumnMapping> samples = new ArrayList<ColumnMapping>();
                    list.shownColumns.toArray(samples);
                    for (ColumnMapping col : samples) {
                        // Columns without a database name are skipped. The exceptions are price
                        // and name, which are computed here.
                        if (TextUtils.isEmpty(col.dbName) && col.displayNameId != R.string.labelUnitPrice && col.displayNameId != R.string.labelPriceSell && col.displayNameId != R.string.labelName)
                            continue;
                        sql.append(',');
                        if (col.displayNameId == R.string.labelUnitPrice) {
                            if (!CoApp.zobrazovatCeny) sql.append("NULL");
                            else {
                                // Price type 0 shows the selling price, from the restricting price
                                // list if there is one. Any other type shows the stock purchase
                                // price, but only when purchase prices may be shown.
                                if (hdrData.typProdCen == 0) sql.append(joinPriceList ? "PC.Cena" : "A.VychoziCena");
                                else {
                                    if (CoApp.zobrazovatNakupniCeny) {
                                        sql.append("Z.NakupniCena");
                                        joinZasoba = true;
                                    } else sql.append("NULL");
                                }
                            }
                            sql.append(" AS Cena");
                        } else if (col.displayNameId == R.string.labelPriceSell) sql.append("A.VychoziCena AS VychoziCena");
                        else if (col.displayNameId == R.string.labelName) {
                            // The name comes from the history line, or from the template line when
                            // one is set and non-null, otherwise from the article.
                            String fldNazev = hdrData.fromHist ? "P.ArtiklNazev" : GM.isGuidValid(hdrData.vzorID) ? "(CASE WHEN TmpTrn.Nazev IS NULL THEN A.Nazev ELSE TmpTrn.Nazev END)" : "A.Nazev";
                            sql.append(fldNazev + " AS Nazev");
                        } else if (col.displayNameId == R.string.labelDefSkPos) {
                            sql.append("SP.Kod AS " + col.dbName);
                            joinSkPoz = true;
                            joinZasoba = true;
                        } else if (col.displayNameId == R.string.labelStock) {
                            sql.append("S.Nazev AS " + col.dbName);
                            joinStock = true;
                            joinZasoba = true;
                        } else if (col.dbName.compareToIgnoreCase("storeQty") == 0) {
                            joinZasoba = true;
                            sql.append("Z.Mnozstvi AS " + col.dbName);
                        } else {
                            if (col.dbName.compareToIgnoreCase("nakupniCena") == 0) {
                                if (CoApp.zobrazovatCeny && CoApp.zobrazovatNakupniCeny) joinZasoba = true;
                                // Whether this yields Z.NakupniCena or NULL depends on joinZasoba
                                // at this point. That in turn depends on the flags above and on
                                // columns handled earlier in the loop.
                                sql.append(String.format("%s AS NakupniCena", joinZasoba ? "Z.NakupniCena" : "NULL"));
                            } else if (col.dbName.compareToIgnoreCase("objednano") == 0 || col.dbName.compareToIgnoreCase("rezervovano") == 0) {
                                joinZasoba = true;
                                sql.append("Z." + col.dbName + " AS " + col.dbName);
                            } else if (col.dbName.compareToIgnoreCase("predpqty") == 0) {
                                joinZasoba = true;
                                sql.append("(Z.Mnozstvi-Z.Rezervovano+Z.Objednano) AS " + col.dbName);
                            } else if (col.dbName.compareToIgnoreCase("dostqty") == 0) {
                                joinZasoba = true;
                                sql.append("(Z.Mnozstvi-Z.Rezervovano) AS " + col.dbName);
                            } else if (col.displayNameId == R.string.labelPoradi) {
                                sql.append("TmpTrn." + col.dbName + " AS " + col.dbName);
                            } else if (col.displayNameId == R.string.labelOrderNo) {
                                sql.append("TmpTrn." + col.dbName + " AS " + col.dbName);
                            } else if (col.displayNameId == R.string.labelDocPolNote) {
                                sql.append("TmpTrn.Pozn AS " + col.dbName);
                            } else if (col.displayNameId == R.string.labelDiscRate) {
                                sql.append("TmpTrn.Sleva AS " + col.dbName);
                            } else {
                                if (!hdrData.fromHist) sql.append("A." + col.dbName + " AS " + col.dbName);
                                else {
                                    if (col.displayNameId == R.string.labelCatalog)
                                        sql.append("P.ArtiklKatalog AS " + col.dbName);
                                    else if (col.displayNameId == R.string.labelCode) sql.append("P.ArtiklKod AS " + col.dbName);
                                    else sql.append("A." + col.dbName + " AS " + col.dbName);
                                }
                            }
                        }
                    }
                }
            }
            // The document filter starts from the document's own lines (TmpTrn) rather than from
            // all articles. Without history, only lines of the selected stock are kept.
            if (filterID == FILTER_DOC) {
                sql.append(" FROM TmpTrn");
                if (hdrData.fromHist)
                    sql.append(" LEFT OUTER JOIN HistoriePolozka AS P ON (P.ID = TmpTrn.Line) LEFT JOIN Artikl AS A ON (A.ID = TmpTrn.Artikl)");
                else sql.append(String.format(" INNER JOIN Artikl AS A ON (A.ID = TmpTrn.Artikl %s)", !stockID.equalsIgnoreCase(FILTER_ALL) ? String.format(" AND TmpTrn.Sklad = '%s'", stockID) : ""));
                // A count needs no stock, position or price joins here, because none of them
                // limits rows.
                if (joinZasoba && !onlyRecCnt) {
                    sql.append(" LEFT OUTER JOIN Zasoba AS Z ON (Z.Artikl = TmpTrn.Artikl AND Z.Sklad = TmpTrn.Sklad)");
                    if(joinStock) sql.append(String.format(" LEFT OUTER JOIN Sklad AS S ON (S.ID = Z.Sklad)"));
                    if(joinSkPoz) sql.append(String.format(" LEFT OUTER JOIN SkladPozice AS SP ON (SP.ID = Z.VychoziSkPozice)"));
                }
                if (joinPriceList && !onlyRecCnt) {
                    sql.append(String.format(" LEFT OUTER JOIN PolozkaCeniku AS PC ON A.ID = PC.Artikl AND PC.Cenik = '%s'", hdrData.fromMenu.cenikID));
                }
            } else {
                if (btnDostupne != null && btnDostupne.getVisibility() == View.VISIBLE && btnDostupne.isChecked()) {
                    joinZasoba = true;
                    if (sqlCond.length() > 0) sqlCond.append(" AND");
                    String cond = " (Z.Mnozstvi-Z.Rezervovano)>0";
                    sqlCond.append(String.format(cond, prodID));
                }
                // Outer join keeps articles that have no stock record. The store, no-group and
                // product-group filters later force INNER, since they test Z columns.
                boolean leftJoinZas = ((hdrData.isObjednavka() || hdrData.isNabidka()) && CoApp.existujiSadyKomplety) || ((filterID.equalsIgnoreCase(FILTER_ALL) || filterID.equalsIgnoreCase(FILTER_LAST) || filterID.equalsIgnoreCase(FILTER_DIFF) || filterID.equalsIgnoreCase(FILTER_FULLTEXT)) && (hdrData.typSklPohybu == 2 || hdrData.typSklPohybu == 4));
                {
                    // Negative default prices are hidden unless the article is of type 2.
                    // Transfers, document type 7 and templates with fixed prices skip this check.
                    if (hdrData.typProdCen == 0 && !(hdrData.isPrevodka() || hdrData.typDokladu == 7 || (GM.isGuidValid(hdrData.vzorID) && hdrData.pevneCeny))) {
                        if (sqlCond.length() > 0) sqlCond.append(" AND");
                        sqlCond.append(String.format(" (A.VychoziCena >= 0 OR A.TypArtiklu = %d)", 2));
                    }
                    // Movement type 1 lists stocked items, items allowing negative issue (only
                    // under the all and fulltext filters), and types 1, 5, 2 and 3 regardless of
                    // quantity.
                    if (hdrData.typSklPohybu == 1) {
                        if (sqlCond.length() > 0) sqlCond.append(" AND");
                        sqlCond.append(" (Z.Mnozstvi > 0");
                        if (filterID == FILTER_ALL || filterID == FILTER_FULLTEXT) sqlCond.append(" OR Z.VydejDoMinusu = 1");
                        sqlCond.append(String.format(" OR A.TypArtiklu IN (%d, %d, %d, %d))", 1, 5, 2, 3));
                    } else if (hdrData.typSklPohybu == 3) {
                        if (sqlCond.length() > 0) sqlCond.append(" AND");
                        // Movement type 3 excludes types 1 and 5, then applies the same quantity
                        // rule but exempts only types 2 and 3.
                        sqlCond.append(String.format(" A.TypArtiklu <> %d AND A.TypArtiklu <> %d AND (Z.Mnozstvi > 0", 1, 5));
                        if (filterID == FILTER_ALL || filterID == FILTER_FULLTEXT) sqlCond.append(" OR Z.VydejDoMinusu = 1");
                        sqlCond.append(String.format(" OR A.TypArtiklu IN (%d, %d))", 2, 3));
                    } else {
                        if (hdrData.typSklPohybu == 2 || hdrData.isVyrobka()) {
                            if (sqlCond.length() > 0) sqlCond.append(" AND");
                            if (hdrData.isVyrobka()) sqlCond.append(String.format(" A.TypArtiklu = %d", 4));
                            else sqlCond.append(String.format(" A.TypArtiklu <> %d AND A.TypArtiklu <> %d", 1, 5));
                        }
                        if (filterID == FILTER_STORE) {
                            if (sqlCond.length() > 0) sqlCond.append(" AND");
                            sqlCond.append(String.format(" (Z.Mnozstvi > 0 OR A.TypArtiklu IN (%d, %d))", 2, 3));
                            leftJoinZas = false;
                        }
                    }

                    // For orders and offers while sets exist, an article must have a stock record
                    // unless it is of type 3 or 2.
                    if ((hdrData.isObjednavka() || hdrData.isNabidka()) && CoApp.existujiSadyKomplety) {
                        if (sqlCond.length() > 0) sqlCond.append(" AND");
                        sqlCond.append(String.format(" (Z.Artikl IS NOT NULL OR A.TypArtiklu=%d OR A.TypArtiklu=%d)", 3, 2));
                    }

                    if (filterID == FILTER_ALL) {

                    } else if (filterID == FILTER_DIFF) {
                        // Only document type 14 narrows this filter. It keeps lines whose quantity
                        // differs from the template quantity, compared exactly. With no such line,
                        // "(1=2)" returns nothing.
                        if (hdrData.typDokladu == 14) {
                            StringBuilder lineIDs = new StringBuilder();
                            for (ODokladPolozka pol : mapLines.values()) {
                                if (pol.mnozstviVzor != pol.mnozstvi) {
                                    if (lineIDs.length() > 0) lineIDs.append(',');
                                    lineIDs.append(String.format("'%s'", pol.id));
                                }
                            }
                            if (sqlCond.length() > 0) sqlCond.append(" AND");
                            if (lineIDs.length() == 0) sqlCond.append("(1=2)");
                            else sqlCond.append(String.format("TmpTrn.Line IN (%s)", lineIDs.toString()));
                        }
                    } else if (filterID == FILTER_SPECIAL) {
                        // jen polozky ze specialni_dotazu
                        if (sqlCond.length() > 0) sqlCond.append(" AND");
                        if (TextUtils.isEmpty(strSpecLineIN)) sqlCond.append("(1=2)");
                        else sqlCond.append(String.format("TmpTrn.Line IN (%s)", strSpecLineIN));
                    } else if (filterID == FILTER_NOGRP) {
                        if (sqlCond.length() > 0) sqlCond.append(" AND");
                        sqlCond.append(" (Z.Skupina IS NULL OR LENGTH(Z.Skupina) = 0)");
                        leftJoinZas = false;
                    } else if (filterID == FILTER_LAST) {
                        if (sqlCond.length() > 0) sqlCond.append(" AND");
                        sqlCond.append(String.format(" A.ID = '%s'", lastProdId));
                    } else if (mapFilters.containsKey(filterID)) {
                        if (filterID == FILTER_FULLTEXT && !TextUtils.isEmpty(filterFullText)) {
                            ColumnMapping colSrc = list.getSearchColumn();
                            if (colSrc != null && !TextUtils.isEmpty(colSrc.dbName)) {
                                String fldName = colSrc.dbName;
                                if (colSrc.displayNameId == R.string.labelName) {
                                    if (hdrData.fromHist) fldName = "P.ArtiklNazev";
                                    else fldName = GM.removeDiacritics(filterFullText).equalsIgnoreCase(filterFullText) ? "A.NazevDiacr" : "A.Nazev";
                                }
                                if (colSrc.displayNameId == R.string.labelDiscRate) {
                                    fldName = "TmpTrn.Sleva";
                                    joinTmpTrn = true;
                                }
                                if (colSrc.displayNameId == R.string.labelDocPolNote) {
                                    fldName = "TmpTrn.Pozn";
                                    joinTmpTrn = true;
                                }
                                if (colSrc.displayNameId == R.string.labelPoradi) {
                                    fldName = "TmpTrn.Poradi";
                                    joinTmpTrn = true;
                                }
                                if (colSrc.displayNameId == R.string.labelDefSkPos) {
                                    fldName = "SP.Kod";
                                    joinZasoba = true;
                                    joinSkPoz = true;
                                }
                                if (colSrc.displayNameId == R.string.labelStock) {
                                    fldName = "S.Nazev";
                                    joinZasoba = true;
                                    joinStock = true;
                                }
                                if (sqlCond.length() > 0) sqlCond.append(" AND");
                                sqlCond.append(String.format(" %s LIKE '%%%s%%'", fldName, filterFullText.replace("'", "''")));
                            }
                        }
                    } else {
                        if (sqlCond.length() > 0) sqlCond.append(" AND");
                        sqlCond.append(String.format(" Z.Skupina IN (%s)", getProdGrpIn(filterID)));
                        leftJoinZas = false;
                    }
                }
                sql.append(" FROM Artikl AS A");
                if (joinPriceList) {
                    sql.append(String.format(" INNER JOIN PolozkaCeniku AS PC ON A.ID = PC.Artikl AND PC.Cenik = '%s'", hdrData.fromMenu.cenikID));
                }
                // vyb. vzor kontroly jen na obsah
                if (hdrData.typDokladu == 15) sql.append(String.format(" INNER JOIN VzorKontrolaPolozka AS VP ON Z.ID = VP.Zasoba AND VP.Vzor = '%s'", hdrData.vzorKontrolaID));
                if (joinZasoba) {
                    sql.append(String.format(" %s JOIN Zasoba AS Z ON (Z.Artikl=A.ID %s)", leftJoinZas ? "LEFT OUTER" : "INNER",
                            !stockID.equalsIgnoreCase(FILTER_ALL) ? String.format("AND Z.Sklad='%s'", stockID) : ""));
                    if (joinStock) sql.append(String.format(" LEFT OUTER JOIN Sklad AS S ON (S.ID = Z.Sklad)"));
                }
                if (joinSkPoz) sql.append(String.format(" LEFT OUTER JOIN SkladPozice AS SP ON (SP.ID = Z.VychoziSkPozice)"));
                // TmpTrn is joined for full listings (TmpTrn.Line is selected) and for conditions
                // that test its columns. For document type 14 with exact fulfilment checking, it
                // is an inner join, so only articles already on the document remain.
                if (!onlyRecCnt || filterID == FILTER_DIFF || (hdrData.typDokladu == 14 && CoApp.kontrolaVykrytPresne) || (filterID == FILTER_SPECIAL && !TextUtils.isEmpty(strSpecLineIN))) {
                    sql.append(String.format(" %s JOIN TmpTrn ON (TmpTrn.Artikl = A.ID AND TmpTrn.Sklad='%s')", hdrData.typDokladu == 14 && CoApp.kontrolaVykrytPresne ? "INNER" : "LEFT OUTER", stockID));
                }
                if (hdrData.fromHist) sql.append(" LEFT OUTER JOIN HistoriePolozka AS P ON (P.ArtiklID = TmpTrn.Artikl)");
                // A count with fulltext on a line column needs TmpTrn, which the join above skips
                // for counts.
                if (joinTmpTrn && onlyRecCnt)
                    sql.append(String.format(" %s JOIN TmpTrn ON (TmpTrn.Artikl = A.ID)", hdrData.typDokladu == 14 && CoApp.kontrolaVykrytPresne ? "INNER" : "LEFT OUTER"));
            }
            // jen specificka polozka
            if (skipTree) {
                if (sqlCond.length() > 0) sqlCond.append(" AND");
                sqlCond.append(String.format(" A.ID = '%s'", prodID));
            }

            if (sqlCond.length() > 0) {
                sql.append(" WHERE ");
                sql.append(sqlCond.toString());
            }
        }

        // Counts and single-product lookups are not sorted; only the full list uses the list's
        // sort order.
        if (!onlyRecCnt && !skipTree) {
            String sqlOrder = list.getSqlSort();
            if (!TextUtils.isEmpty(sqlOrder)) {
                sql.append(" ORDER BY ");
                sql.append(sqlOrder);
            }
        }
        return sql.toString();
    }

}
