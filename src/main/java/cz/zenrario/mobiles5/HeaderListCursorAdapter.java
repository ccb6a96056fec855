/*
 * Feeds a list from a database cursor that may cover only a window of the list. cursorOffset gives
 * the list position of the cursor's first row, and itemCount can report a larger total. Rows
 * outside the window are bound with a null cursor and show placeholders. changeCursor swaps the
 * cursor, releases the old one from its activity and closes it, then re-resolves column indexes
 * before notifying the list. bindView fills each cell from its column mapping.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class HeaderListCursorAdapter extends BaseAdapter {

    private Context mContext;
    private HeaderList mList;
    private View.OnClickListener mClickListener;
    private Cursor mCursor = null;

    // list position of the first row of 'mCursor'
    public int cursorOffset = 0;
    // if >= 0, returned by 'getCount()' instead of the cursor row count
    public int itemCount = -1;

    // konstruktor
    public HeaderListCursorAdapter(Context context, Cursor cursor,
                   HeaderList list, View.OnClickListener click_listener) {
        mContext = context;
        mList = list;
        mClickListener = click_listener;
        changeCursor(context, cursor);
    }

    public void changeCursor(Context context, Cursor cursor)
    {
        // Setting the current cursor again does nothing, so a cursor still in use is never closed
        // by this call.
        if (cursor == mCursor)
            return;

        if (mCursor != null) {
            // The old cursor is released from the hosting activity's management before being
            // closed.
            Activity activity = unwrap(context);
            activity.stopManagingCursor(mCursor);
            mCursor.close();
        }

        mCursor = cursor;

        // Column indexes depend on the cursor's column layout, so they are resolved again for each
        // new cursor.
        if (cursor != null)
            mList.shownColumns.updateCursorIdx(cursor);

        notifyDataSetChanged();
    }

    /**
     * Follows getBaseContext through wrappers until an Activity is reached. The context must lead
     * to an Activity, otherwise the final cast throws.
     */
    private static Activity unwrap(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper)context).getBaseContext();
        }
        return (Activity) context;
    }

    public Cursor getCursor()
    {
        return mCursor;
    }

    @Override
    public int getCount() {
        // itemCount lets the list show more rows than the cursor holds. For example, itemCount 500
        // with a 100-row cursor at offset 200 gives 500 rows, of which only positions 200 to 299
        // have data.
        if (itemCount >= 0)
            return itemCount;
        else
            if (mCursor != null)
                return mCursor.getCount();
            else
                return 0;
    }

    @Override
    public Object getItem(int position) {
        Object item = null;

        // Returns the cursor itself, moved to the row, so the result is only valid until the
        // cursor moves again. With offset 200, position 250 moves to cursor row 50; positions
        // outside the window give null.
        if (mCursor != null && position >= cursorOffset && position < cursorOffset + mCursor.getCount())
            item = mCursor.moveToPosition(position - cursorOffset) ? mCursor : null;

        return item;
    }

    @Override
    public long getItemId(int position) {
        // Rows have no database id here; the list position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            ArrayList<View> lst_views = new ArrayList<>();
            v = mList.shownColumns.inflate(mContext, false,
                                mClickListener, lst_views);
            if (v != null && !(v.getTag() instanceof Column))
                v.setTag(lst_views);
        }

        // Rows inside the window are bound to their cursor row, and a failed move there is treated
        // as an error. Rows outside it are bound with a null cursor as placeholders.
        if (mCursor != null && position >= cursorOffset && position < cursorOffset + mCursor.getCount()) {
            if (!mCursor.moveToPosition(position - cursorOffset))
                throw new IllegalStateException("couldn't move cursor to position " + position);
            bindView(v, mCursor);
        } else
            bindView(v, null);

        return v;
    }

    /**
     * A null cursor renders the row as a placeholder: "..." for text cells and no bitmap for image
     * cells.
     */
    public void bindView(View view, Cursor cursor) {
        ArrayList<View> lst_views;
        Object tag_obj = view.getTag();
        // Same tag convention as at inflation: a lone cell carries its Column tag, and a
        // multi-column row carries the list of its cells.
        if (tag_obj instanceof Column) {
            lst_views = new ArrayList<>();
            lst_views.add(view);
        } else if (tag_obj instanceof ArrayList)
            lst_views = (ArrayList<View>)tag_obj;
        else
            return;

        // The color listener is asked only for real rows, so placeholder rows keep -1.
        int color = -1;
        if (mList.getColorListener != null && cursor != null)
            color = mList.getColorListener.onGetColor(cursor);

        View v;
        for (int i = 0; i < lst_views.size(); i++) {
            v = lst_views.get(i);

            if (v == null || !(v.getTag() instanceof Column))
                continue;

            Column col = (Column) v.getTag();
            ColumnMapping mapping = col.mapping;

            // A data row whose image column is unmapped (dbIdx below 0) leaves the image view
            // untouched.
            if (v instanceof ImageView) {
                // Image cells need a data row and a mapped column holding the image id;
                // placeholder rows show no bitmap.
                if (cursor != null && mapping.dbIdx >= 0) {
                    Bitmap bitmap = null;
                    Cursor c = null;
                    try {
                        String fields= "ImageData";
                        String sql = String.format("SELECT %s FROM ArtiklObrazek WHERE id = ?", fields);
                        // The image id is read from the row's mapped column and passed as a bound
                        // query argument.
                        c = DBase.db.rawQuery(sql, new String[] { cursor.getString(mapping.dbIdx) });
                        if (c.moveToFirst()) {
                            byte[] buff = c.getBlob(0);
                            if (buff != null && buff.length > 0)
                                bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length);
                        }
                        // Closed here on success; the finally block closes it when an exception
                        // skipped this line and always sets the bitmap, which is null on failure.
                        c.close();
                    }
                    catch (Exception e) {
                        // no image
                    }
                    finally {
                        try {
                            if (c != null && !c.isClosed())
                                c.close();
                        }
                        catch (Exception e) {
                            // nothing
                        }
                        ((ImageView)v).setImageBitmap(bitmap);
                    }
                } else if (cursor == null)
                    ((ImageView)v).setImageBitmap(null);
            } else if (v instanceof TextView) {

                TextView tv = (TextView) v;

                if (mList.getColorListener != null) {
                    // A color of 0 means the column's own text color is used instead of the row
                    // color.
                    if (color != 0)
                        tv.setTextColor(color);
                    else
                        tv.setTextColor(col.textColor);
                }

                int col_idx = mapping.dbIdx;
                String val = "";

                // Placeholder rows show "...". Unmapped columns take their text from the value
                // listener, or stay empty without one. Mapped columns are formatted by
                // mapping.type.
                if (cursor == null)
                    val = "...";
                else if (col_idx < 0) {
                    if (mList.getColValueListener != null) {
                        val = mList.getColValueListener.onGetValue(tv, cursor,
                                mapping);
                    }
                }
                else {
                    int col_type = mapping.type;

                    // format by column type
                    switch (col_type) {
                        // A non-null number is formatted with GM.formatQty(value, 2, 4); a null
                        // value leaves the text empty.
                        case 2:
                            if (!cursor.isNull(col_idx))
                                val = GM.formatQty(cursor.getDouble(col_idx), 2, 4);
                            break;
                        case 3:
                            // time only
                            val = DBase.timeToString(cursor, col_idx, true, false);
                            break;
                        case 4:
                            // Shows "X" only when the stored value is the string "1", and empty
                            // text otherwise.
                            val = "1".equals(cursor.getString(col_idx)) ? "X" : "";
                            break;
                        case 5:
                            val = DBase.timeToString(cursor, col_idx, true, true);
                            break;
                        case 6:
                            val = DBase.timeToString(cursor, col_idx, false, true);
                            break;
                        case 8:
                            // Unlike case 2, null values are not checked here and go straight to
                            // DBase.getDouble.
                            val = GM.formatQty(DBase.getDouble(cursor, col_idx), 2, 4);
                            break;
                        default:
                            // Any other type shows the raw string from the cursor.
                            val = cursor.getString(col_idx);
                            break;
                    }
                }
                tv.setText(val);
            }
        }
    }

}
