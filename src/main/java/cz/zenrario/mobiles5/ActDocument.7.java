package cz.zenrario.mobiles5;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.HashMap;

public class ActDocument extends ActProdSel implements OnHeaderListGetValueListener, OnHeaderListGetColorListener,
        AdapterView.OnItemLongClickListener {
    private ODoklad hdrData = new ODoklad();

    private HashMap<String, Double> mapSkPos = new HashMap<>();
    private String strSpecLineIN = "";

    private boolean specialniRezim = false;

    @Override
    public void onUpdateData(int gravity) {
        if (list == null ||
            list.availColumns.size() == 0) return;

        String sql;
        try {
            int cnt = -1, skip = 0; list.stopDataLoad();
            ListView listView = list.getListView();
            HeaderListCursorAdapter adapter = (HeaderListCursorAdapter)listView.getAdapter();
            int itemCount = adapter == null ? -1 : adapter.itemCount;
            if (!getSelFilterId().equalsIgnoreCase(FILTER_DOC) &&
                !getSelFilterId().equalsIgnoreCase(FILTER_LAST))
                cnt = gravity == -1 ? DBase.getSqlCount(getSql("CNT")) : itemCount;
            sql = getSql(null);
            if (cnt > 0) {
                int pageSize = Math.max(10, list.getListView().getChildCount());
                if (gravity == -3) {
                    // The window starts 1.5 pages above the first visible row and spans four
                    // pages. For example, 12 child views and first visible row 50 give skip 32,
                    // LIMIT 32,48.
                    skip = Math.max(0, listView.getFirstVisiblePosition() - pageSize * 3 / 2);
                }
                // Only this branch adds a LIMIT. Smaller results load whole, and the document and
                // last-used filters keep cnt at -1, so they never page.
                if (gravity == -3 || cnt > 2000) {
                    sql += String.format(" LIMIT %d,%d", skip, pageSize * 4);
                }
            }
            list.startDataLoad(sql, skip, cnt);
        }
        catch (Exception e) {
            // Loading is stopped before the error is shown.
            list.stopDataLoad();
            GM.ShowError(this, e, R.string.errDbRead);
        }
    }

    // region OnHeaderListGetValueListener Members

    @Override
    public String onGetValue(TextView view, Object item, ColumnMapping col) {
        String val = "";
        try {
            Cursor cursor = (Cursor)item;
            if (isSkPosView) {
                switch (col.displayNameId) {
                case R.string.labelQty:
                    val = DBase.getString(cursor, 0);
                    // A product missing from mapSkPos counts as 0 and is shown as "-".
                    double sum = mapSkPos.containsKey(val) ? mapSkPos.get(val) : 0;
                    if (sum == 0)
                        return "-";
                    val = GM.formatQty(sum);
                    break;
                }
            }
            else {
            String lineId = DBase.getString(cursor, 1);
            ODokladPolozka line = null;
            if (!TextUtils.isEmpty(lineId))
                line = mapLines.get(lineId);
            switch (col.displayNameId) {
            case R.string.labelName:
                // The line's own name wins over the catalogue name unless it is empty.
                val = line == null || TextUtils.isEmpty(line.nazev) ?
                    DBase.getString(cursor, "Nazev") : line.nazev;
                break;
            case R.string.labelUnitPrice:
                if (line == null) {
                    double unitPrice = DBase.getDouble(cursor, "Cena");
                    // Negative prices from the cursor are shown as 0.
                    if (unitPrice < 0) unitPrice = 0;
                    val = GM.formatQty(unitPrice, 2, 4);
                }
                else
                    val = GM.formatQty(line.cenaJednotkova, 2, 4);
                break;
            case R.string.labelQty:
                // Zero is shown as "-" except on document type 12. && binds tighter than ||, so a
                // missing line always gives "-".
                if (line == null || hdrData.typDokladu != 12 && line.mnozstvi == 0) return "-";
                val = GM.formatQty(line.mnozstvi, 2, 4);
                break;
            case R.string.labelExpQty:
                if (line == null || line.mnozstviVzor == 0) return "-";
                val = GM.formatQty(line.mnozstviVzor, 2, 4);
                break;
            case R.string.labelPriceSell:
                double sellPrice = DBase.getDouble(cursor, "VychoziCena");
                if (sellPrice < 0) sellPrice = 0;
                val = GM.formatQty(sellPrice, 2, 4);
                break;
            }
            }
        }
        catch (Exception e) {
            GM.ShowError(this, e, R.string.errDataRead);
        }
        return val;
    }

    @Override
    public int onGetColor(Object item)
    {
        if (isSkPosView)
            return 0;
        try {
            Cursor cursor = (Cursor)item;
            String lineId = DBase.getString(cursor, 1);
            if (TextUtils.isEmpty(lineId))
                return 0;
            ODokladPolozka line = mapLines.get(lineId);
            // This check runs before the done/over colours, so it wins for matching zero-quantity
            // lines.
            if (hdrData.typDokladu == 14 && hdrData.kontrolaOnline && !TextUtils.isEmpty(strSpecLineIN) &&
                strSpecLineIN.contains(lineId) && line.mnozstvi == 0)
                return CoApp.colorMark;
            // Colour applies only to lines tied to a pattern or control line. The comparison is by
            // absolute value, so negative quantities compare by size. In special mode the summed
            // quantity of split lines is used instead.
            if ((GM.isGuidValid(line.polozkaVzorID) || GM.isGuidValid(line.polozkaKontrolaID)) &&
                Math.abs(specialniRezim ? celkoveMnozstviRozdelenychPolozek(line) : line.mnozstvi) >= Math.abs(line.mnozstviVzor))
                return Math.abs(specialniRezim ? celkoveMnozstviRozdelenychPolozek(line) : line.mnozstvi) > Math.abs(line.mnozstviVzor) ? CoApp.colorOver : CoApp.colorDone;
            if (line.mnozstvi < 0)
                return CoApp.colorMark;
        }
        catch (Exception e) {
            GM.ShowError(this, e, R.string.errDbRead);
        }
        return 0;
    }

    // endregion

    // region AdapterView.OnItemLongClickListener Members

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
        try {
            if (isSkPosView || hdrData.typDokladu == 14) {
                onDetail(pos, null); return true;
            }
            Cursor cursor = list.getCursor(pos);
            if (cursor == null) return true;
            String lineId = DBase.getString(cursor, 1);
            // Returning false leaves the long press unhandled, so the list falls through to the
            // context menu for existing lines. Other rows open the detail.
            if (GM.isGuidValid(lineId) &&
                mapLines.containsKey(lineId)) return false;
            onDetail(pos, null);
        }
        catch (Exception e) {
            GM.ShowError(this, e, R.string.errDataRead);
        }
        return true;
    }
    // endregion

    // region OnCreateContextMenuListener Members

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
        ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (isSkPosView) return;
        MenuInflater inflater = getMenuInflater(); inflater.inflate(R.menu.docitem, menu);
        // Document type 14 offers no duplicate action.
        if (hdrData.typDokladu == 14) {
            menu.removeItem(R.id.mnuDuplicate);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (isSkPosView) return super.onContextItemSelected(item);
        try {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            // Positions outside the current list count go to the default handling instead of a row
            // action.
            if (menuInfo.position < 0 || menuInfo.position >= list.getListView().getCount())
                return super.onContextItemSelected(item);
            switch (item.getItemId()) {
            case R.id.mnuInfo:
                onDetail(menuInfo.position, null); break;
            case R.id.mnuDuplicate:
                onEdit(menuInfo.position, null, 1, true); break;
            default:
                // Unknown items still return true after the info message.
                GM.ShowInfo(this, R.string.msgActionNotImplemented); break;
            }
        }
        catch (Exception ex) {
            GM.ShowError(this, ex, R.string.errDataRead);
            return false;
        }
        return true;
    }

    // endregion

    @Override
    protected void onEdit(int pos, Object sender, double qty) {
        // The plain edit path passes false, while the duplicate menu item passes true with
        // quantity 1.
        onEdit(pos, sender, qty, false);
    }

}
