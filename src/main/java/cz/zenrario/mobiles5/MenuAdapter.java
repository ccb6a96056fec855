/*
 * Adapter that shows the sub-items of one OMenu as list rows inflated from rowmenuitem. Each row's
 * icon and text are sized from the shared static NavigActivity.navigSize, so a size change shows
 * once the list redraws its rows. A ViewHolder stored in each row's tag lets recycled rows skip
 * findViewById.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class MenuAdapter extends ArrayAdapter<OMenu> 
{
	static class ViewHolder
	{
		ImageView viewIcon;
		TextView viewText;
	}

	private final Activity context;
	private final OMenu curMenu;
	
	public MenuAdapter(Activity context, OMenu curMenu)
	{
		// The menu's arrSubItem list backs the adapter, so the row count and the position lookup
		// in getView both come from this list.
		super(context, R.layout.rowmenuitem, curMenu.arrSubItem);
		this.context = context;
		this.curMenu = curMenu;
	}
	
	public OMenu getCurMenu() { return curMenu; }
	
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		ViewHolder row;
		if(view == null)
		{
		    view = context.getLayoutInflater().inflate(R.layout.rowmenuitem, null, true);
			row = new ViewHolder();
			row.viewIcon = (ImageView)view.findViewById(R.id.colIcon);
			row.viewText = (TextView)view.findViewById(R.id.colText);
	    	view.setTag(row);
		} else
			row = (ViewHolder)view.getTag();

		OMenu item = curMenu.arrSubItem.get(position);
		if(item.iconId > 0) row.viewIcon.setImageResource(item.iconId);
		ViewGroup.LayoutParams iconParam = row.viewIcon.getLayoutParams();
		// Icon side is 2 + navigSize*3/2 sp with integer division: 26 gives 2+39 = 41 sp, and 27
		// gives 2+81/2 = 42 sp.
		if(iconParam != null) iconParam.width = iconParam.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2+NavigActivity.navigSize*3/2, getContext().getResources().getDisplayMetrics());

		row.viewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, NavigActivity.navigSize);
		row.viewText.setText(item.nazev);
		row.viewText.setTextColor(Color.WHITE);

		return view;
	}
}
