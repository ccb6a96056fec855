/*
 * Binds list items of any type to rows built from the header list's shown columns. getView
 * inflates a row once and tags it with its cell views. On each call it turns that tag back into a
 * list of cells and asks the color listener for a row color. It then fills text cells with the
 * value listener's text, and image cells with a bitmap read from the ArtiklObrazek table by the id
 * the value listener returns.
 */
package cz.zenrario.mobiles5;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class HeaderListArrayAdapter<T> extends ArrayAdapter<T> {

    private HeaderList mList;
    private View.OnClickListener mClickListener;
    /**
     * Same list that is handed to the superclass, kept so callers can read it back through
     * getArrayData.
     */
    private List<T> mData;

    // konstruktor
    public HeaderListArrayAdapter(Context context, List<T> data,
                   HeaderList list, View.OnClickListener click_listener) {
        super(context, 0, data);
        mList = list;
        mClickListener = click_listener;
        mData = data;
    }

    public List<T> getArrayData()
    {
        return mData;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            ArrayList<View> lst_views = new ArrayList<>();
            // Inflation collects the row's cell views into lst_views. A multi-column row is tagged
            // with that list, while a single-column row already carries its Column tag and keeps
            // it.
            v = mList.shownColumns.inflate(getContext(), false,
                                mClickListener, lst_views);
            if (v != null && !(v.getTag() instanceof Column))
                v.setTag(lst_views);
        }

        // Only applied to text when a color listener exists, and then it is overwritten by that
        // listener's result.
        int color = -1;

        Object tag_obj = v.getTag();
        // A single-column row is itself the cell and keeps its Column tag.
        if (tag_obj instanceof Column) {
            ArrayList<View> single = new ArrayList<>();
            single.add(v);
            tag_obj = single;
        }

        // Without a value listener nothing is bound, so a recycled row keeps the content of its
        // previous item.
        if (tag_obj instanceof ArrayList && mList.getColValueListener != null) {
            T item = getItem(position);

            if (mList.getColorListener != null)
                color = mList.getColorListener.onGetColor(item);

            View view;
            ArrayList<View> lst_views = (ArrayList<View>) tag_obj;
            for (int i = 0; i < lst_views.size(); i++) {
                view = lst_views.get(i);
                if (view.getTag() instanceof Column) {
                    Column col = (Column)view.getTag();
                    if (view instanceof ImageView) {
                        // Image cells pass a null view to the value listener and expect an image
                        // id back.
                        String uid = mList.getColValueListener.onGetValue(null, item, col.mapping);
                        // Only a valid GUID triggers a lookup; otherwise the image view is cleared.
                        if (GM.isGuidValid(uid)) {
                            Bitmap bitmap = null;
                            Cursor c = null;
                            try {
                                String fields = "ImageData";
                                String sql = String.format("SELECT %s FROM ArtiklObrazek WHERE id = '%s'", fields, uid);
                                c = DBase.db.rawQuery(sql, null);
                                if (c.moveToFirst()) {
                                    byte[] buff = c.getBlob(0);
                                    if (buff != null && buff.length > 0)
                                        bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length);
                                }
                                // Closed here on success; the finally block closes it on the paths
                                // where an exception skipped this line.
                                c.close();
                            } catch (Exception e) {
                                // no image
                            } finally {
                                // The bitmap is set even after a failure, so a missing or
                                // undecodable image leaves the cell empty instead of showing a
                                // recycled row's image.
                                try {
                                    if (c != null && !c.isClosed())
                                        c.close();
                                } catch (Exception e) {
                                    // nothing
                                }
                                ((ImageView) view).setImageBitmap(bitmap);
                            }
                        } else {
                            ((ImageView) view).setImageBitmap(null);
                        }
                    } else if (view instanceof TextView) {

                        TextView tv = (TextView) view;

                        if (mList.getColorListener != null) {
                            // A color of 0 from the listener falls back to the column's own text
                            // color; any other value, such as -1, is applied as is.
                            if (color != 0)
                                tv.setTextColor(color);
                            else
                                tv.setTextColor(col.textColor);
                        }

                        // The text view itself is passed so the listener can adjust it beyond the
                        // returned text.
                        tv.setText(mList.getColValueListener.onGetValue(
                                            tv, item, col.mapping));
                    }
                }
            }
        }

        return v;
    }

}
