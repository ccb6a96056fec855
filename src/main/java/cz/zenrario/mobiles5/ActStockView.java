/*
 * Shows the stock of one selected stock ID as a scrollable product list, or, when switched, as a
 * list of SkladPozice rows with their summed ZasobaDetail quantity. onCreate registers the
 * filters, narrows strStockFilter from the intent extras, declares the selectable and default
 * columns and then initializes the list. From then on onUpdateData asks getSql for a count query
 * and a list query and hands them to the list loader, paging large results. onEdit re-runs getSql
 * for one ID to confirm the tapped record still belongs to the current selection, then either
 * returns it to the caller or opens its detail.
 */
package cz.zenrario.mobiles5;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public class ActStockView extends ActProdSel
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        // Without an open database every later step would fail, so the activity reports the error
        // and finishes; the return keeps the rest of setup from running.
        if( !DBase.isOpen() )
        {
            GM.ShowErrorAndFinish(ActStockView.this, R.string.appFinished);
            return;
        }

        // DOPLNIT FILTRY:-------------------------
        mapFilters.put( FILTER_ALL, R.string.filterProdAll );
        // getSql treats any filter ID missing from mapFilters as a product group ID, so every
        // fixed filter must be registered here or it would be turned into a Skupina IN clause.
        mapFilters.put( FILTER_STORE, R.string.filterProdStore );
        mapFilters.put( FILTER_LAST, R.string.filterProdLast );
        mapFilters.put( FILTER_FULLTEXT, R.string.labelFulltext );
        // DOPLNIT FILTRY PRO POZICE:-------------
        mapFiltersSkPos.put( FILTER_EMPTY, R.string.labelSkPosEmpty );

        final Intent intent = getIntent();
        // Position view is offered only when the activity was not opened with "select", so a
        // picking caller always gets product rows.
        allowSkPosView = !intent.hasExtra( "select" );

        // An explicit stockID extra wins over the menu-based rule below; escSql doubles any quote
        // so the value stays inside the SQL literal.
        if( intent.hasExtra( "stockID" ) )
        {
            strStockFilter = String.format("ID = '%s'", escSql(intent.getStringExtra("stockID")) );
        }
        else if( intent.hasExtra("fromMenu") )
        {
            // The menu item's document type decides the stock restriction: for typSklPohybu 2 the
            // SkladyPrijem link table is used, or the SkladyVydej one when isVyrobka is true; for
            // 4 only cilovySkladID; any other type uses the SkladyVydej link table of the menu.
            final OMenu itemMenu = new OMenu(); itemMenu.load( intent.getStringExtra("fromMenu") );
            final ODoklad doklad = new ODoklad(); doklad.setType( itemMenu.typDokladu );

            // VEZMI SKLADY PODLE DOKLADU:
            if( doklad.typSklPohybu == 2 )
            {
                if( !doklad.isVyrobka() ) strStockFilter = String.format("ID IN (SELECT SkladyPrijem FROM SkladSkladyPrijem_MenuMenu_SkladyPrijem WHERE Menu_SkladyPrijem = '%s')", escSql(itemMenu.id) );
                else strStockFilter = String.format("ID IN (SELECT SkladyVydej FROM SkladSkladyVydej_MenuMenu_SkladyVydej WHERE Menu_SkladyVydej = '%s')", escSql(itemMenu.id) );
            }
            else if( doklad.typSklPohybu == 4 ) strStockFilter = String.format("ID = '%s'", escSql(doklad.cilovySkladID) );
            else strStockFilter = String.format("ID IN (SELECT SkladyVydej FROM SkladSkladyVydej_MenuMenu_SkladyVydej WHERE Menu_SkladyVydej = '%s')", escSql(itemMenu.id) );
        }

        // VYPLNIT OBSAZENI TABULKY:
        setContent( R.layout.prodlist, R.string.cmdStockView );

        // These four mappings are kept in locals because they are reused below to build the
        // default layout; the other mappings are only offered for selection.
        final ColumnMapping columnMappingNazev = new ColumnMapping("Nazev", 0, R.string.labelName);
        final ColumnMapping columnMappingKatalog = new ColumnMapping("Katalog", 0, R.string.labelCatalog);
        final ColumnMapping columnMappingQty = new ColumnMapping("Mnozstvi", 2, R.string.labelStockQty);
        final ColumnMapping columnMappingImg = new ColumnMapping("Obrazek", 7, R.string.labelImg);

        // The order of availColumns is the order in which columns are offered; each dbName is
        // later placed in the SELECT clause by getSql.
        list.availColumns.add(columnMappingImg);
        list.availColumns.add(columnMappingNazev);
        list.availColumns.add(new ColumnMapping("Zkratka12", 0, R.string.labelShort12));
        list.availColumns.add(new ColumnMapping("Zkratka20", 0, R.string.labelShort20));
        list.availColumns.add(columnMappingKatalog);
        list.availColumns.add(new ColumnMapping("AltNazev", 0, R.string.labelNameFromCatalog));
        list.availColumns.add(new ColumnMapping("Kod", 0, R.string.labelCode));
        list.availColumns.add(new ColumnMapping("PLU", 0, R.string.labelPLU));
        list.availColumns.add(new ColumnMapping("CarovyKod", 0, R.string.labelBarCode));
        list.availColumns.add(new ColumnMapping("Baleni", 0, R.string.labelBaleni));
        list.availColumns.add(new ColumnMapping("Znacka", 0, R.string.labelZnacka));
        list.availColumns.add(new ColumnMapping("Varianta", 0, R.string.labelVarianta));
        list.availColumns.add(new ColumnMapping("Vyrobce", 0, R.string.labelVyrobce));
        list.availColumns.add(new ColumnMapping("Poznamka", 0, R.string.labelNote));
        list.availColumns.add(columnMappingQty);
        list.availColumns.add(new ColumnMapping("PredpQty", 2, R.string.labelPredpokladano));
        list.availColumns.add(new ColumnMapping("DostQty", 2, R.string.labelDostupne));
        list.availColumns.add(new ColumnMapping("Rezervovano", 2, R.string.labelRezervovano));
        list.availColumns.add(new ColumnMapping("Objednano", 2, R.string.labelObjednano));
        list.availColumns.add(new ColumnMapping("VychoziPoziceKod", 0, R.string.labelDefSkPos));
        // Price columns are offered only when CoApp.zobrazovatCeny is set, and the buy price
        // additionally needs zobrazovatNakupniCeny.
        if( CoApp.zobrazovatCeny )
        {
            list.availColumns.add(new ColumnMapping("VychoziCena", 2, R.string.labelPriceSell));
            if( CoApp.zobrazovatNakupniCeny ) list.availColumns.add(new ColumnMapping("NakupniCena", 2, R.string.labelPriceBuy));
        }
        list.availColumns.add(new ColumnMapping("Jednotka", 0, R.string.labelMJ));
        list.availColumns.add(new ColumnMapping("Hmotnost", 2, R.string.labelWeight));
        list.availColumns.add(new ColumnMapping("ProduktoveKlice", 0, R.string.labelProdKeys));
        list.availColumns.add(new ColumnMapping("Cinnosti", 0, R.string.labelActivities));

        // DEFAULT = ZOBRAZ URCITE SLOOUPCE:
        try { if( DBase.getSqlCount("SELECT COUNT(*) FROM ArtiklObrazek") > 0 ) list.defaultColumns.add(new Column(columnMappingImg, 54, 17, 20, 0));
        } catch(Exception ex) {}

        Row row;
        // Default layout: the Nazev column carries a nested Row with the Katalog column beneath
        // it, followed by the quantity column; the image column is added first only when
        // ArtiklObrazek has at least one row.
        list.defaultColumns.add(new Column(columnMappingNazev, -2, 3, 20, 0, Color.rgb(255, 255, 192), new Row[]{row = new Row(new Column(columnMappingKatalog, -2, 3, 12, 0))}));
        list.defaultColumns.add(new Column(columnMappingQty, 95, 5, 20, 0));

        // init has to run after availColumns and defaultColumns are filled.
        list.init();

        // Reopens in position view when iniViewSfx is "SkPoz".
        if( TextUtils.equals(iniViewSfx, "SkPoz") ) setCurrentView( true/*skpoz*/ );
    }

    /**
     * For a non-null record, getSql is run with its ID in single-record mode; an empty result
     * means it is outside the current selection, so an error naming it is shown and nothing else
     * happens.
     */
    @Override
    protected void onEdit(int position, Object selArtikl, double drag)
    {
        if( selArtikl != null )
        {
            // The cursor is closed in the finally block, which also runs after the early returns
            // inside the try.
            Cursor cursor = null;
            try
            {
                try
                {
                    // over, ze zaznam je v aktualnim vyberu:
                    if( selArtikl instanceof OSkladovaPozice )
                    {
                        final OSkladovaPozice sklPoz = (OSkladovaPozice)selArtikl;
                        cursor = DBase.db.rawQuery(getSql(sklPoz.id), null);
                        if( !cursor.moveToFirst() )
                        {
                            GM.ShowError(this, String.format("%s '%s'", getString(R.string.errSkPosNotListed), sklPoz.kod));
                            return;
                        }
                    }
                    else if( selArtikl instanceof OArtikl )
                    {
                        final OArtikl artikl = (OArtikl)selArtikl;
                        cursor = DBase.db.rawQuery(getSql(artikl.id), null);
                        if( !cursor.moveToFirst() )
                        {
                            GM.ShowError(this, String.format("%s '%s'", getString(R.string.errProdNotListed), artikl.nazev));
                            return;
                        }
                    }
                }
                catch(Exception ex) { GM.ShowError(this, ex, R.string.errDbRead); return; }
            }
            finally { try { if( cursor != null && !cursor.isClosed() ) cursor.close(); } catch(Exception ex) {} }
        }
        // In picking mode the ID comes from the OArtikl object, or otherwise from the ID column of
        // the list cursor at that position.
        if( getIntent().hasExtra("select") )
        {
            String artiklId = "";
            if( selArtikl instanceof OArtikl ) artiklId = ((OArtikl)selArtikl).id;
            else
            {
                try
                {
                    final Cursor cursor2 = list.getCursor(position);
                    if( cursor2 != null ) artiklId = DBase.getString(cursor2, "ID");
                }
                catch(Exception ex) { GM.ShowError(this, ex, R.string.errDbRead); return; }
            }
            // An empty or invalid ID, for example when no cursor row was found, stops with an
            // error instead of returning a result.
            if( !GM.isGuidValid(artiklId) ) { GM.ShowError(this, "Internal ERROR: artiklID not found"); return; }
            // The chosen ID and the selected stock ID are stored on the activity's own intent
            // before onOK.
            getIntent().putExtra("artikl", artiklId );
            getIntent().putExtra("stockID", getSelStockId() );
            onOK();
        }
        else onDetail( position, selArtikl ); // klasicky detail
    }

    //####################################################################################################################################################################

    private static String escSql(String value)
    {
        // Doubles single quotes so the value fits inside a '...' SQL literal, e.g. O'Neil becomes
        // O''Neil; null passes through, and String.format then writes it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Three modes follow from whereId: "CNT" in any case gives a count query, any other non-empty
     * value gives a single-record query with the filter forced to FILTER_ALL and no ORDER BY, and
     * null or empty gives the full list with the selected filter and sort.
     */
    private String getSql(String whereId)
    {
        final boolean sqlCnt = !TextUtils.isEmpty(whereId) && whereId.equalsIgnoreCase("CNT");
        final boolean singleRecord = !sqlCnt && !TextUtils.isEmpty(whereId);
        final String filterID = !singleRecord? getSelFilterId() : FILTER_ALL;
        final String skladID = escSql(getSelStockId());

        final StringBuilder sql = new StringBuilder();
        final StringBuilder sqlWhere = new StringBuilder();

        //#################################################
        if( isSkPosView ) //###############################
        //################################################
        {
            // POKUD CO ZOBRAZOVAT VYREZ:
            if( sqlCnt ) sql.append("SELECT COUNT(ID) FROM (");

            // SELECT CLAUSE:
            sql.append("SELECT SP.ID, SP.Kod, SUM(ZD.Mnozstvi) AS storeQty FROM SkladPozice AS SP");
            // FILTER_STORE uses an INNER JOIN so positions without detail rows drop out; other
            // filters use LEFT OUTER JOIN and keep such positions with a NULL storeQty. The stock
            // test sits in the ON clause.
            sql.append(String.format(" %s JOIN ZasobaDetail AS ZD ON (ZD.SkPozice=SP.ID AND SP.Sklad = '%s')", filterID == FILTER_STORE? "INNER" : "LEFT OUTER", skladID ));

            // WHERE CLAUSE:
            if( singleRecord ) sqlWhere.append(String.format("SP.ID = '%s'", escSql(whereId)));
            else sqlWhere.append(String.format("SP.Sklad = '%s'", skladID));

            if( filterID == FILTER_STORE )
            {
                if( sqlWhere.length() > 0 ) sqlWhere.append(" AND"); sqlWhere.append(" ZD.Mnozstvi > 0");
            }
            else if( filterID == FILTER_FULLTEXT && !TextUtils.isEmpty( filterFullText ) )
            {
                // The LIKE pattern wraps the text in % on both sides (%% in the format is a
                // literal %), e.g. ab gives LIKE '%ab%', with quotes doubled.
                final ColumnMapping mapFtx = list.getSearchColumn();
                if( mapFtx != null && !TextUtils.isEmpty(mapFtx.dbName) )
                {
                    if( sqlWhere.length() > 0 ) sqlWhere.append(" AND");
                    sqlWhere.append( String.format(" %s LIKE '%%%s%%'", mapFtx.dbName, filterFullText.replace("'", "''")) );
                }
            }
            if( sqlWhere.length() > 0 ) { sql.append(" WHERE "); sql.append( sqlWhere.toString() ); }
            // WHERE must precede GROUP BY; for FILTER_EMPTY the HAVING then keeps positions whose
            // sum is NULL or 0.
            sql.append( " GROUP BY SP.ID, SP.Kod" );

            // HAVING:
            if( filterID == FILTER_EMPTY ) sql.append( " HAVING storeQty IS NULL OR storeQty = 0" );

            // KONEC:
            if( sqlCnt ) sql.append(")");
        }
        //#################################################
        else { // isSkPosView ##############################
        //################################################

            // SELECT CLAUSE:
            if( sqlCnt ) { sql.append( "SELECT COUNT(Z.ID), SP.Kod AS VychoziPoziceKod" ); }
            else
            {
                // A.ID is always the first column; the shown columns are added only for the full
                // list, since a single-record check needs only the row's existence.
                sql.append("SELECT A.ID");

                // DEFINOVANO MAPPING ?
                if( !singleRecord )
                {
                    final ArrayList<ColumnMapping> mapping = new ArrayList<>(); list.shownColumns.toArray(mapping);
                    for( ColumnMapping map : mapping )
                    {
                        if( !TextUtils.isEmpty(map.dbName) )
                        {
                            sql.append(',');
                            // Columns stored in Zasoba are qualified with Z., and derived ones are
                            // computed: with Mnozstvi 10, Rezervovano 3 and Objednano 5, PredpQty
                            // is 10-3+5 = 12 and DostQty is 10-3 = 7; a negative VychoziCena is
                            // shown as 0, and Kod is qualified as A. because SP is joined too.
                            switch( map.displayNameId )
                            {
                                case R.string.labelStockQty:      sql.append( "Z." + map.dbName ); break;
                                case R.string.labelPriceSell:     sql.append( "CASE WHEN A.VychoziCena<0 THEN 0 ELSE A.VychoziCena END AS VychoziCena" ); break;
                                case R.string.labelPriceBuy:      sql.append( "Z." + map.dbName ); break;
                                case R.string.labelRezervovano:   sql.append( "Z." + map.dbName ); break;
                                case R.string.labelObjednano:     sql.append( "Z." + map.dbName ); break;
                                case R.string.labelPredpokladano: sql.append( "(Z.Mnozstvi-Z.Rezervovano+Z.Objednano) AS " + map.dbName ); break;
                                case R.string.labelDostupne:      sql.append( "(Z.Mnozstvi-Z.Rezervovano) AS " + map.dbName ); break;
                                case R.string.labelDefSkPos:      sql.append( "SP.Kod AS " + map.dbName ); break;
                                case R.string.labelCode:          sql.append( "A." + map.dbName ); break;
                                default:                          sql.append( map.dbName ); break;
                            }
                        }
                    }
                }
            }

            // The stock test in the ON clause limits rows to the selected stock; the LEFT OUTER
            // JOIN to SkladPozice gives the default position code, NULL when a stock row has none.
            sql.append(String.format(" FROM Zasoba AS Z INNER JOIN Artikl AS A ON (Z.Sklad  = '%s' AND A.ID = Z.Artikl)", skladID));
            sql.append(String.format(" LEFT OUTER JOIN SkladPozice AS SP ON (SP.ID = Z.VychoziSkPozice)"));

            // WHERE CLAUSE:
            if( filterID == FILTER_NOGRP )
            {
                // FILTER_NOGRP keeps rows whose Skupina is NULL or empty.
                if( sqlWhere.length() > 0 ) sqlWhere.append(" AND"); sqlWhere.append(" (Z.Skupina IS NULL OR LENGTH(Z.Skupina) = 0)");
            }
            else if( filterID == FILTER_STORE )
            {
                if( sqlWhere.length() > 0 ) sqlWhere.append(" AND"); sqlWhere.append(" (Z.Mnozstvi > 0)");
            }
            else if( filterID == FILTER_LAST ) /* POSLEDNI ZAZNAM */
            {
                // FILTER_LAST shows only the product in lastProdId.
                if( sqlWhere.length() > 0 ) sqlWhere.append(" AND"); sqlWhere.append(String.format(" A.ID = '%s'", escSql(lastProdId)));
            }
            else if( !mapFilters.containsKey(filterID) ) /* DLE skupiny */
            {
                // This check comes after the fixed filters: any filter ID not registered in
                // mapFilters is a product group and is expanded by getProdGrpIn; FILTER_FULLTEXT
                // is registered, so it reaches the next branch.
                if( sqlWhere.length() > 0 ) sqlWhere.append(" AND"); sqlWhere.append(String.format(" Z.Skupina IN (%s)", getProdGrpIn(filterID)));
            }
            else if( filterID == FILTER_FULLTEXT && !TextUtils.isEmpty( filterFullText ) )
            {
                final ColumnMapping mapFtx = list.getSearchColumn();
                if( mapFtx != null && !TextUtils.isEmpty(mapFtx.dbName) )
                {
                    String dbName = mapFtx.dbName;
                    // A name search switches to A.NazevDiacr when removing diacritics leaves the
                    // typed text unchanged (case ignored); a code search is qualified as A.Kod
                    // because SP also has Kod.
                    if( mapFtx.displayNameId == R.string.labelName && GM.removeDiacritics(filterFullText).equalsIgnoreCase(filterFullText) ) dbName = "A.NazevDiacr";
                    if( mapFtx.displayNameId == R.string.labelCode ) dbName = "A.Kod";
                    if( sqlWhere.length() > 0 ) sqlWhere.append(" AND");
                    sqlWhere.append( String.format(" %s LIKE '%%%s%%'", dbName, filterFullText.replace("'", "''")) );
                }
            }
            // Single-record mode narrows the result to the given product ID.
            if( singleRecord ) { if( sqlWhere.length() > 0 ) sqlWhere.append(" AND"); sqlWhere.append( String.format(" A.ID = '%s'", escSql(whereId)) ); }

            // The btnDostupne toggle applies only while visible and checked and keeps rows where
            // Mnozstvi-Rezervovano is positive; it also restricts count and single-record queries.
            if( btnDostupne != null && btnDostupne.getVisibility() == View.VISIBLE && btnDostupne.isChecked() )
            {
                if( sqlWhere.length() > 0 ) sqlWhere.append(" AND");
                sqlWhere.append(String.format(" (Z.Mnozstvi-Z.Rezervovano)>0", whereId));
            }

            if( sqlWhere.length() > 0 ) { sql.append(" WHERE "); sql.append( sqlWhere.toString() ); }
            // KONEC
        }

        //------------------------------------------
        // POKUD NENI POŽADAVEK NA POÈET:
        //------------------------------------------
        if( !sqlCnt && !singleRecord )
        {
            // Sorting applies only to the full list; a sort on Kod is qualified with SP. or A. to
            // match the alias of the current view.
            final String sqlSort = list.getSqlSort();
            if( !TextUtils.isEmpty(sqlSort) )
            {
                sql.append(" ORDER BY ");
                if( sqlSort.startsWith("Kod") ) { if( isSkPosView ) sql.append("SP."); else sql.append("A."); }
                sql.append(sqlSort);
            }
        }

        return sql.toString();
    }

    //####################################################################################################################################################################

    @Override
    public void onUpdateData(int queryType)
    {
        // Nothing is loaded until onCreate has created the list and declared its columns.
        if( list == null || list.availColumns.size() == 0 ) return;
        try
        {
            // Any running load is stopped before the new query starts.
            list.stopDataLoad();

            final ListView listView = list.getListView();
            final HeaderListCursorAdapter adapter = (HeaderListCursorAdapter)listView.getAdapter();

            // The count is the adapter's itemCount, or -1 without an adapter; only queryType -1
            // runs the count query again, and other types reuse the old count.
            int count = adapter == null? -1 : adapter.itemCount;
            if( queryType == -1 )
            {
                count = DBase.getSqlCount(getSql("CNT"));
            }

            String sql = getSql(null);
            int offset = 0;

            // Without a positive count the full query runs with no LIMIT.
            if( count > 0 ) /* has records */
            {
                // Pages are at least 10 rows or the number of visible child views; for -3 the
                // window starts 1.5 pages above the first visible row, e.g. pageSize 12 and first
                // visible 100 give offset 82 and LIMIT 82,48.
                final int pageSize = Math.max(10, list.getListView().getChildCount());

                if( queryType == -3 ) { offset = Math.max(0, listView.getFirstVisiblePosition()- (pageSize*3/2)); }

                // Over 2000 rows, a non-scroll reload fetches only the first four pages from
                // offset 0.
                if( queryType == -3 || count > 2000 )
                {
                    sql += String.format(" LIMIT %d,%d", offset, pageSize *4);
                }
            }

            list.startDataLoad(sql, offset, count);
        }
        catch(Exception ex) { list.stopDataLoad(); GM.ShowError(this, ex, R.string.errDbRead); }
    }

    //####################################################################################################################################################################

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu( menu );
        // Adds a print item to the menu built by the superclass.
        menu.add(65536, R.id.mnuPrint, 1, R.string.mnuPrint).setIcon(R.drawable.ic_tab_printer);
        return true;
    }

    //####################################################################################################################################################################

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    { // Handle item selection
        switch(item.getItemId())
        {
            case R.id.mnuPrint:
                // Prints the stock view for the currently selected stock ID.
                CoPrint.printStockView( ActStockView.this, getSelStockId());
                return true;
        }
        return( super.onOptionsItemSelected(item) );
    }

}
