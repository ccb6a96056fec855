/*
 * Binds OArtiklSelect items to rowartiklselect rows showing nazev, qty and expQty. getView reuses
 * the recycled row when one is passed and inflates a new one otherwise; a null item yields empty
 * texts.
 */
package cz.zenrario.mobiles5;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class ArtiklSelectAdapter extends ArrayAdapter<OArtiklSelect>
{
    private LayoutInflater mInflater;

    public ArtiklSelectAdapter(Context context, ArrayList<OArtiklSelect> data)
    {
        super(context, R.layout.rowartiklselect, data);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        if( row == null )
        {
            row = mInflater.inflate(R.layout.rowartiklselect, null, true);
        }

        final OArtiklSelect item = getItem(position);
        // The color is set on every call because a recycled row may still be green from an earlier
        // item; all three texts turn green once qty reaches expQty.
        int color = Color.BLACK;
        // splnene mnozstvi zelene:
        if( item != null && item.qty >= item.expQty ) color = Color.rgb(0, 128, 0);

        final TextView name = row.findViewById(R.id.name);
        name.setTextColor(color); name.setText(item == null ? "" : item.nazev);
        final TextView qty = row.findViewById(R.id.qty);
        qty.setTextColor(color); qty.setText(item == null ? "" : GM.formatQty(item.qty));
        final TextView expqty = row.findViewById(R.id.expqty);
        expqty.setTextColor(color); expqty.setText(item == null ? "" : GM.formatQty(item.expQty));

        return row;
    }
}
